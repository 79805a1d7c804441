package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTransientAnswer;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPScenarioException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.vc.ILPExerciseManagementStrategy;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.json.ionesoft.JSONObject;

/**
 * The ILPExerciseScenarioManagementStrategy is a specific implementation of the ILPExerciseManagementStrategy
 * for the scenario related view controller. User answers are read from and written to the ILPScenarioManager
 * instead of the default strategy. The ILPExerciseScenarioManagementStrategy is used to store the rating or
 * user answer for an exercise in a JSON format on the active ScenarioElementResult.
 *
 */
public class ILPExerciseScenarioManagementStrategy extends ILPExerciseManagementStrategy {

	/**
	 * Unlike ILPExerciseScenarioLoadSaveAnswerStrategy, this strategy never calls the default
	 * persistence for user answers or ratings.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPExerciseScenarioManagementStrategy.class);

	/**
	 * Accumulates formatted answers across persistAnswersOfQuestion calls;
	 * storeResultAsJSONInScenarioMode writes it and sets it back to null.
	 */
	private JSONObject jsonObj;

	/**
	 * The default constructor.
	 */
	public ILPExerciseScenarioManagementStrategy() {
	}

	/**
	 * Fetches the user answer or correct answer for the provided question. In case
	 * of a user answer, the saved answer JSON String of the scenario will be parsed.
	 * Other answer types are fetched by the default strategy.
	 */
	@Override
	public ILPAnswer fetchAnswerWithType_question(ILPAnswer.AnswerType type, ILPQuestion question) 
			throws PersistenceException {
		// Only user answers come from the scenario JSON; correct answers and other types still use
		// the default strategy.
		if(type==ILPAnswer.AnswerType.ANSWER_TYPE_USER){
			return ILPScenarioManager.getInstance().getSingleAnswerFromJSON(question);
		}
		return super.fetchAnswerWithType_question(type, question);
	}

	/**
	 * Fetches the user answers or correct answers for the provided question. In case
	 * of user answers, the saved answer JSON String of the scenario will be parsed.
	 * Other answer types are fetched by the default strategy.
	 */
	@Override
	public List<ILPAnswer> fetchAnswersWithType_question(ILPAnswer.AnswerType type, AbstractCoreDataModel question) 
			throws PersistenceException {
		// For user answers the argument must be an ILPQuestion, or the cast throws
		// ClassCastException.
		if(type==ILPAnswer.AnswerType.ANSWER_TYPE_USER){
			//fetch all answerList
			return ILPScenarioManager.getInstance().getAnswersFromJSON((ILPQuestion)question);
		}
		return super.fetchAnswersWithType_question(type, question);
	}

	/**
	 * {@inheritDoc }
	 * User answers are parsed from the saved answer JSON String of the scenario.
	 */
	@Override
	public List<ILPAnswer> fetchAnswersWithType_question_deleted(ILPAnswer.AnswerType type, 
			ILPQuestion question, boolean fetchDeleted) throws PersistenceException {
		// fetchDeleted has no effect on user answers; the JSON gives the same list either way.
		if(type==ILPAnswer.AnswerType.ANSWER_TYPE_USER){
			//fetch all answerList
			return ILPScenarioManager.getInstance().getAnswersFromJSON(question);
		}
		return super.fetchAnswersWithType_question_deleted(type, question, fetchDeleted);
	}

	/**
	 * Fetches the user answer or correct answer for the provided question and
	 * answer number. In case of a user answer, the saved answer JSON String of the
	 * scenario will be parsed.
	 * Other answer types are fetched by the default strategy.
	 */
	@Override
	public ILPAnswer fetchAnswerWithType_number_question(ILPAnswer.AnswerType type, Integer number, ILPQuestion question) 
			throws PersistenceException {
		if(type==ILPAnswer.AnswerType.ANSWER_TYPE_USER){
			// Without a number this behaves like fetchAnswerWithType_question, returning the
			// single answer for the question.
			if(number==null){
				return fetchAnswerWithType_question(type, question);
			}
			return ILPScenarioManager.getInstance()
					.getSingleAnswerFromJSONByNumber(number, question);
		}
		return super.fetchAnswerWithType_number_question(type, number, question);
	}

	/**
	 * Fetches the user answer or correct answer for the provided question. In the case
	 * the answer couldn't retrieved successfully, an ILPTransientAnswer will be created 
	 */
	@Override
	public ILPAnswer fetchOrCreateAnswerWithType_question(ILPAnswer.AnswerType type, ILPQuestion question) 
			throws PersistenceException {
		if(type==ILPAnswer.AnswerType.ANSWER_TYPE_USER){
			ILPAnswer answer = fetchAnswerWithType_question(type, question);
			// Nothing stored yet: a transient answer with number 0 is returned, so callers always
			// get an answer for user types.
			if(answer==null){
				answer = new ILPTransientAnswer();
				answer.setNumber(0);
				answer.setQuestion(question);
				answer.setType(type.getCode());
				answer.setReference(question.getReference());
			}
			return answer;
		}
		return super.fetchOrCreateAnswerWithType_question(type, question);
	}

	/**
	 * Fetches the user answer or correct answer for the provided question. In the case
	 * the answer couldn't retrieved successfully, an ILPTransientAnswer will be created 
	 */
	@Override
	public ILPAnswer fetchOrCreateAnswerWithType_number_question(ILPAnswer.AnswerType type, Integer number, ILPQuestion question) 
			throws PersistenceException {
		if(type==ILPAnswer.AnswerType.ANSWER_TYPE_USER){
			ILPAnswer answer = fetchAnswerWithType_number_question(type, number, question);
			// The new transient answer takes the requested number unchanged.
			if(answer==null){
				answer = new ILPTransientAnswer();
				answer.setNumber(number);
				answer.setQuestion(question);
				answer.setType(type.getCode());
				answer.setReference(question.getReference());
			}
			return answer;
		}
		return super.fetchOrCreateAnswerWithType_number_question(type, number, question);
	}

	/**
	 * Stores only the rating of the exercise on the active ScenarioElementResult.
	 */
	@Override
	public void updateExerciseRating(ILPExercise exercise) throws SQLException {
		// The default rating update is not called; the rating exists only on the active element
		// result.
		ILPScenarioManager.getInstance().storeRatingOnActiveElementResult(exercise.getRating());
	}

	@Override
	public Float getExerciseRating(ILPExercise exercise) {
		return ILPScenarioManager.getInstance().getRatingOnActiveElementResult();
	}

	/**
	 * Formats the provided answer list into the cached JSON object.
	 * The values are stored on the active ScenarioElementResult by
	 * storeResultAsJSONInScenarioMode.
	 */
	@Override
	public void persistAnswersOfQuestion(ILPQuestion question,
			List<ILPAnswer> answers, ILPExercise exercise) throws ILPScenarioException {

		//format all given answersList in q
		ILPScenarioManager.getInstance().formatExerciseAnswersToJSON(
				answers,
				question,
				getJsonObject());
	}

	/**
	 * Saves the provided drawing answer synchronously.
	 * The values will be saved on the active ScenarioElementResult.
	 */
	@Override
	public void persistDrawingAnswer(ILPAnswer answer, String imageAsBase64, boolean showCorrection){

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
	 * Stores the cached user answers as JSON on the active ScenarioElementResult.
	 * 
	 * @param isActiveScenarioElement can be set true if result refers to active scenario element
	 */
	public void storeResultAsJSONInScenarioMode(boolean isActiveScenarioElement) {

		try {
			//write JSON-merged string answers to scenarioElementResult
			if(jsonObj!=null) {

				// Writes all answers cached since the last store as one JSON string.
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


	/**
	 * Creates the cache lazily, so answers from several questions merge into one object.
	 */
	private JSONObject getJsonObject() {
		if(jsonObj==null){
			jsonObj=new JSONObject();
		}
		return jsonObj;
	}




	/**
	 * Returns if interactive markers and annotation should be shown,
	 * as decided by the ILPScenarioManager.
	 */
	@Override
	public boolean showMarkersAndAnnotations() {
		return ILPScenarioManager.getInstance().markersAndAnnotationsAllowed();
	} 


	@Override
	public boolean showCopySolutionButton(ILPIssueDef lastIssueDef) {
		// Copy-solution and sharing buttons are always hidden in scenario mode.
		return false;
	}

	@Override
	public boolean showSharingButton() {
		return false;
	}

	@Override
	public boolean storeExerciseOnFocusOut() {
		// Answers are not stored on focus out; they are written only through the store calls
		// above.
		return false;
	}
}
