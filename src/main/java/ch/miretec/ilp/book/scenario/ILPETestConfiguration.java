/*
 * Play-mode strategy for eTests that tightens the inherited switches and stores answers in its own
 * JSON layout. Solution and correction toggling, annotations, repeat and the correctness overlay
 * are turned off; the toolbar is blocked, execution is single and the scenario aborts at its
 * maximum duration. Answers are kept as {"question": [{"reference", "text", "answers": [...]},
 * ...]} instead of one array per reference key, and the read methods are overridden to search that
 * array. The answer keys and createTransientAnswerFromJSONObject come unchanged from the base
 * class.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTransientAnswer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

public class ILPETestConfiguration extends ILPAbstractScenarioPlayModeStrategy {

	private static ILogger logger = ILPLogManager.getLogger(ILPETestConfiguration.class);

	private static final boolean TOGGLE_SOLUTION_VALUE = false;
	private static final boolean TOGGLE_CORRECTION_VALUE = false;
	private static final boolean ANNOTATION_VALUE = false;
	private static final boolean ABORT_SCENARIO_MAX_DURATION_VALUE = true;
	private static final boolean BLOCK_TOOLBAR_VALUE = true;
	private static final boolean REPEAT_VALUE = false;
	private static final boolean SINGLE_EXECUTION_VALUE = true;
	private static final boolean SHOW_CORRECTNESS_OVERLAY_VALUE = false;

	protected static final String ANSWER_JSON_KEY = "answers";
	protected static final String QUESTION_JSON_KEY = "question";
	protected static final String QUESTION_JSON_KEY_REFERENCE = "reference";
	protected static final String QUESTION_JSON_KEY_TEXT = "text";

	public ILPETestConfiguration() {
		setToggleSolutionAllowed(TOGGLE_SOLUTION_VALUE);
		setToggleCorrectionAllowed(TOGGLE_CORRECTION_VALUE);
		setAnnotationsAndMarkerAllowed(ANNOTATION_VALUE);
		setAbortScenarioAtMaxDuration(ABORT_SCENARIO_MAX_DURATION_VALUE);
		setBlockToolbar(BLOCK_TOOLBAR_VALUE);
		setAllowRepeat(REPEAT_VALUE);
		setSingleExecution(SINGLE_EXECUTION_VALUE);
		setShowCorrectnessInOverlay(SHOW_CORRECTNESS_OVERLAY_VALUE);
	}

	/**
	 * The order matters: the no-arg constructor sets the eTest values first, then the property
	 * JSON may still overwrite any switch that has a key, including the ones just set.
	 * storeModels, processElementResult and handleScenarioStatus have no key and keep the base
	 * defaults.
	 */
	public ILPETestConfiguration(String propertyJson) {
		this();

		// some values can be overwritten from the property json and others are ignored
		parsePropertyJson(propertyJson);
	}

	/**
	 * Each call appends one question object, holding the reference, text and answers, to the array
	 * under "question". Unlike the base version, a null json is not skipped but ends in
	 * ILPScenarioException like any other failure.
	 */
	@Override
	protected void formatExerciseAnswersToJSON(List<ILPAnswer> answerList, ILPQuestion question, JSONObject json)
			throws ILPScenarioException {

		try {
			JSONArray answerArray = formatAnswersToJSONArray(answerList, json);

			JSONObject questionJson = formatQuestionToJSON(question, json);
			questionJson.put(ANSWER_JSON_KEY, answerArray);

			// append the question to the global json
			json.append(QUESTION_JSON_KEY, questionJson);

		} catch (Exception ex) {
			throw new ILPScenarioException(
					"Could not store answers for eTest, answers: " + ArrayUtils.toString(answerList) + " of question: "
							+ question + " as JSON",
					ex);
		}

	}

	private JSONArray formatAnswersToJSONArray(List<ILPAnswer> answerList, JSONObject json) throws JSONException {
		JSONArray answerArray = new JSONArray();

		for (ILPAnswer answer : answerList) {
			JSONObject answerJson = new JSONObject();
			answerJson.put(ANSWER_JSON_KEY_CORRECT, answer.isCorrect());
			answerJson.put(ANSWER_JSON_KEY_FEEDBACK_TEXT, answer.getFeedbackText());
			answerJson.put(ANSWER_JSON_KEY_REFERENCE, answer.getReference());
			answerJson.put(ANSWER_JSON_KEY_TEXT, answer.getEncryptedText());
			answerJson.put(ANSWER_JSON_KEY_TYPE, answer.getType());
			answerJson.put(ANSWER_JSON_KEY_NUMBER, answer.getNumber());
			answerJson.put(ANSWER_JSON_KEY_EASYNESS, answer.getEasyness());

			answerArray.put(answerJson);
		}
		return answerArray;
	}

	private JSONObject formatQuestionToJSON(ILPQuestion question, JSONObject json) throws JSONException {
		JSONObject questionJson = new JSONObject();
		questionJson.put(QUESTION_JSON_KEY_REFERENCE, question.getReference());
		questionJson.put(QUESTION_JSON_KEY_TEXT, question.getText());
		return questionJson;
	}

	/**
	 * This is the same conversion loop as in the base class. It is redefined because the base
	 * version calls its own private lookup, which expects the reference-keyed layout instead of
	 * this one.
	 */
	@Override
	protected List<ILPAnswer> getAnswersFromJSON(ILPQuestion question, String propertyJson) {

		try {
			List<ILPAnswer> answerList = new ArrayList<>();

			JSONArray jsonArray = getValuesByQuestion(question, propertyJson);
			if (jsonArray == null) {
				return answerList;
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject answerJson = jsonArray.optJSONObject(i);
					answerList.add(createTransientAnswerFromJSONObject(answerJson, question));
				} catch (Exception ex) {
					// do nothing
				}
			}
			return answerList;
		} catch (Exception ex) {
			logger.error("Could not parse json from active scenario element result json: " + propertyJson, ex);
		}
		return new ArrayList<>();
	}

	/**
	 * Scans the question array in order and returns the answers of the first entry whose reference
	 * equals the question's. Entries that throw, for example one without a reference, are logged
	 * and skipped. A missing "question" key makes getJSONArray throw to the caller, which logs it.
	 */
	private JSONArray getValuesByQuestion(ILPQuestion question, String propertyJson) throws JSONException {
		if (propertyJson == null || propertyJson.isEmpty()) {
			return null;
		}
		JSONObject json = new JSONObject(propertyJson);
		JSONArray jsonArray = json.getJSONArray(QUESTION_JSON_KEY);
		// iterate over all entries in the question json, to find the right one belonging to the given question
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject questionJson = jsonArray.optJSONObject(i);
				// check reference
				if (questionJson != null && question.getReference().equals(questionJson.getString(QUESTION_JSON_KEY_REFERENCE))) {
					return questionJson.getJSONArray(ANSWER_JSON_KEY);
				}
			} catch (Exception ex) {
				logger.error("Could not get answer from question JSON array", ex);
			}
		}

		return null;
	}

	/**
	 * returns single answer from JSON
	 * 
	 * @param question
	 * @param propertyJson
	 * @return
	 */
	@Override
	protected ILPTransientAnswer getSingleAnswerFromJSON(ILPQuestion question, String propertyJson) {
		try {
			// This calls the overridden getAnswersFromJSON, so the first answer is taken from the
			// eTest layout.
			List<ILPAnswer> answersFromJSON = getAnswersFromJSON(question, propertyJson);
			if (answersFromJSON == null || answersFromJSON.isEmpty()) {
				return null;
			}
			return (ILPTransientAnswer) answersFromJSON.get(0);
		} catch (Exception ex) {
			logger.error("Could not parse single answer json from active scenario element result json: " + propertyJson,
					ex);
		}
		return null;
	}

	@Override
	protected ILPTransientAnswer getSingleAnswerFromJSONByNumber(Integer answerNumber, ILPQuestion question,
			String propertyJson) {
		try {
			JSONArray jsonArray = getValuesByQuestion(question, propertyJson);
			if (jsonArray == null) {
				return null;
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject answerJson = jsonArray.optJSONObject(i);

				// Unlike the base's opt, get throws when an entry lacks a number. That ends the
				// whole search with a logged error and null instead of checking the later entries.
				if (answerNumber.equals((Integer) answerJson.get(ANSWER_JSON_KEY_NUMBER))) {
					return createTransientAnswerFromJSONObject(answerJson, question);
				}
			}
		} catch (Exception ex) {
			logger.error("Could not parse json from active scenario element result json: " + propertyJson, ex);
		}
		return null;
	}
}
