/*
 * Makes the base exercise strategy also write ratings and answers to the active scenario element
 * result, always after the base persistence has run. Answers from persistAnswersOfQuestion are
 * formatted into one lazily created JSON object that is shared across calls. They reach the
 * scenario only when storeResultAsJSONInScenarioMode is called, which also clears that object.
 * persistDrawingAnswer runs both steps itself. Rating reads come only from the scenario manager.
 */
package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.vc.ILPExerciseManagementStrategy;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.json.ionesoft.JSONObject;

public class ILPExerciseScenarioLoadSaveAnswerStrategy extends ILPExerciseManagementStrategy {

	private static ILogger logger = ILPLogManager.getLogger(ILPExerciseScenarioLoadSaveAnswerStrategy.class);

	private JSONObject jsonObj;

	/**
	 * The default constructor.
	 */
	public ILPExerciseScenarioLoadSaveAnswerStrategy() {
	}

	@Override
	public void updateExerciseRating(ILPExercise exercise) throws SQLException {
		super.updateExerciseRating(exercise);
		// Runs only if the base update returned normally; an SQLException there skips the scenario
		// rating.
		ILPScenarioManager.getInstance().storeRatingOnActiveElementResult(exercise.getRating());
	}

	@Override
	public Float getExerciseRating(ILPExercise exercise) {
		// The exercise argument is not used; the value is whatever rating the active element
		// result holds.
		return ILPScenarioManager.getInstance().getRatingOnActiveElementResult();
	}


	@Override
	public void persistAnswersOfQuestion(ILPQuestion question,
			List<ILPAnswer> answers, ILPExercise exercise) throws Exception {

		// If the base persistence throws, nothing is added to the cached JSON for this question.
		super.persistAnswersOfQuestion(question, answers, exercise);
		
		//format all given answersList in q
		ILPScenarioManager.getInstance().formatExerciseAnswersToJSON(
				answers,
				question,
				getJsonObject());

	}

	@Override
	public void persistDrawingAnswer(ILPAnswer answer, String imageAsBase64, boolean showCorrection){

		super.persistDrawingAnswer(answer, imageAsBase64, showCorrection);

		// Formatting and storing errors are logged and swallowed, since this method declares no
		// checked exception.
		try {
			
			//format all given answersList in q
			ILPScenarioManager.getInstance().formatExerciseAnswersToJSON(
					Arrays.asList(answer), //this creates a fixed-size list
					answer.getQuestion(),
					getJsonObject());
			
			//store unformattedString on ScenarioElementResult
			storeResultAsJSONInScenarioMode(true);
		} catch (Exception e) {
			logger.error("Could not store answer from answer edit window. answer: "+answer, e);
		}
	}


	/**
	 * @param isActiveScenarioElement can be set true if result refers to active scenario element
	 */
	public void storeResultAsJSONInScenarioMode(boolean isActiveScenarioElement) {

		// If no answers were formatted since the last store, jsonObj is null and nothing is
		// written. The finally block clears the cache even after a failure, so the next call
		// starts a fresh object instead of resending old answers.
		try {
			//write JSON-merged string answers to scenarioElementResult
			if(jsonObj!=null) {

				ILPScenarioManager.getInstance()
				.storeResultOnActiveElementResult(jsonObj.toString(), isActiveScenarioElement);
			}

		} catch (Exception e) {
			logger.error("Could not store answers as JSON "+ jsonObj+" for Scenario", e);

		} finally {
			//delete cached "jsonObj"	
			jsonObj=null;
		}
	}


	private JSONObject getJsonObject() {
		// Created on first use after each store, so several questions can be merged into one
		// object before it is written.
		if(jsonObj==null){
			jsonObj=new JSONObject();
		}
		return jsonObj;
	}




	@Override
	public boolean showMarkersAndAnnotations() {
		return ILPScenarioManager.getInstance().markersAndAnnotationsAllowed();
	} 

	@Override
	public boolean forceSaveOfAnswer() {
		// Always true in scenario mode.
		return true;
	}

	@Override
	public boolean showCopySolutionButton(ILPIssueDef lastIssueDef) {
		return false;
	}

	@Override
	public boolean showSharingButton() {
		return false;
	}

	@Override
	public boolean storeExerciseOnFocusOut() {
		return false;
	}
}
