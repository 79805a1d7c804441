/*
 * Configures a review mode with the same fixed flags as the review-all configuration. Stepping
 * forwards or backwards between element results goes through the course manager's incorrect-result
 * lookups instead of the inherited ones. Both overrides pass the scenario and start index straight
 * through.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.pe.ILPCourseManager;

public class ILPScenarioReviewIncorrectConfiguration extends ILPAbstractScenarioPlayModeStrategy {

    private static final boolean STORE_MODELS_VALUE = false;
    private static final boolean PROCESS_ELEMENT_RESULT_VALUE = false;
    private static final boolean SHOW_EXERCISES_WITH_SOLUTION_VALUE = true;
    private static final boolean TOGGLE_SOLUTION_VALUE = false;
    private static final boolean TOGGLE_CORRECTION_VALUE = false;
    private static final boolean ANNOTATION_DEFAULT_VALUE = false;
    private static final boolean HANDLE_SCENARIO_STATUS_VALUE = false;

    public ILPScenarioReviewIncorrectConfiguration() {
        setStoreModels(STORE_MODELS_VALUE);
        setProcessElementResult(PROCESS_ELEMENT_RESULT_VALUE);
        setShowExercisesWithSolution(SHOW_EXERCISES_WITH_SOLUTION_VALUE);
        setToggleSolutionAllowed(TOGGLE_SOLUTION_VALUE);
        setToggleCorrectionAllowed(TOGGLE_CORRECTION_VALUE);
        setAnnotationsAndMarkerAllowed(ANNOTATION_DEFAULT_VALUE);
        setHandleScenarioStatus(HANDLE_SCENARIO_STATUS_VALUE);
    }

    /**
     * Whatever the course manager returns is passed on unchanged, including null, and the start
     * index is not adjusted here.
     */
    @Override
    protected ILPScenarioElementResult fetchFollowingElementResult(ILPScenario scenario, int startIndex) {
        return ILPCourseManager.instance().fetchFollowingIncorrectElementResultFromScenario(scenario, startIndex);
    }

    @Override
    protected ILPScenarioElementResult fetchPrecedingElementResult(ILPScenario scenario, int startIndex) {
        return ILPCourseManager.instance().fetchPrecedingIncorrectElementResultFromScenario(scenario, startIndex);
    }
}
