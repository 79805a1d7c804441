/*
 * Configures a play mode in which scenario elements are reviewed with their solutions shown. The
 * constructor fixes the inherited flags: models and element results are neither stored nor
 * processed, the solution and correction toggles and annotations are off, and scenario status is
 * not handled. When built for an e-test, it also creates an ILPETestConfiguration, and each answer
 * JSON method hands its call to that object instead of the inherited code.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTransientAnswer;

import java.util.List;

import org.json.ionesoft.JSONObject;

public class ILPScenarioReviewAllConfiguration extends ILPAbstractScenarioPlayModeStrategy {

    private static final boolean STORE_MODELS_VALUE = false;
    private static final boolean PROCESS_ELEMENT_RESULT_VALUE = false;
    private static final boolean SHOW_EXERCISES_WITH_SOLUTION_VALUE = true;
    private static final boolean TOGGLE_SOLUTION_VALUE = false;
    private static final boolean TOGGLE_CORRECTION_VALUE = false;
    private static final boolean ANNOTATION_DEFAULT_VALUE = false;
    private static final boolean HANDLE_SCENARIO_STATUS_VALUE = false;

    /**
     * Created only when isETest is true. Every override checks isETest first, so this field is
     * never used while it is null.
     */
    private ILPETestConfiguration eTestConfig;
    private boolean isETest;

    public ILPScenarioReviewAllConfiguration(boolean isETest) {
        setStoreModels(STORE_MODELS_VALUE);
        setProcessElementResult(PROCESS_ELEMENT_RESULT_VALUE);
        setShowExercisesWithSolution(SHOW_EXERCISES_WITH_SOLUTION_VALUE);
        setToggleSolutionAllowed(TOGGLE_SOLUTION_VALUE);
        setToggleCorrectionAllowed(TOGGLE_CORRECTION_VALUE);
        setAnnotationsAndMarkerAllowed(ANNOTATION_DEFAULT_VALUE);
        setHandleScenarioStatus(HANDLE_SCENARIO_STATUS_VALUE);
        this.isETest = isETest;
        if(isETest) {
            eTestConfig = new ILPETestConfiguration();
        }
    }

    /**
     * Writes answers in the e-test format when the flag is set, otherwise in the inherited format.
     * The readers below branch on the same fixed flag, so the written and parsed formats match for
     * one instance.
     */
    @Override
    protected void formatExerciseAnswersToJSON(List<ILPAnswer> answers, ILPQuestion question, JSONObject jsonObject)
            throws ILPScenarioException {
        if (isETest) {
            eTestConfig.formatExerciseAnswersToJSON(answers, question, jsonObject);
        } else {
            super.formatExerciseAnswersToJSON(answers, question, jsonObject);
        }
    }

    @Override
    protected List<ILPAnswer> getAnswersFromJSON(ILPQuestion question, String answersJSONString) {
        if(isETest) {
            return eTestConfig.getAnswersFromJSON(question, answersJSONString);
        } else {
            return super.getAnswersFromJSON(question, answersJSONString);
        }
    }

    @Override
    protected ILPTransientAnswer getSingleAnswerFromJSON(ILPQuestion question, String answersJSONString) {
        if(isETest) {
            return eTestConfig.getSingleAnswerFromJSON(question, answersJSONString);
        } else {
            return super.getSingleAnswerFromJSON(question, answersJSONString);
        }
    }

    @Override
    protected ILPTransientAnswer getSingleAnswerFromJSONByNumber(Integer number, ILPQuestion question,
                                                                 String answersJSONString) {
        if (isETest) {
            return eTestConfig.getSingleAnswerFromJSONByNumber(number, question, answersJSONString);
        } else {
            return super.getSingleAnswerFromJSONByNumber(number, question, answersJSONString);
        }
    }
}
