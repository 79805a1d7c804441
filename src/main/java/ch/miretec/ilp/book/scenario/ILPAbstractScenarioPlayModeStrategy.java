/*
 * Holds the boolean switches that control how a scenario is played, each exposed through a public
 * getter. The constructor first sets every switch to its class default. A subclass constructor may
 * then overwrite some of them, and parsePropertyJson lets a property JSON string overwrite most of
 * them last. The second half writes a question's answers into a JSON object under the question's
 * reference and reads them back as ILPTransientAnswer objects. Subclasses can replace that JSON
 * layout by overriding the protected format and read methods.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPTransientAnswer;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

public abstract class ILPAbstractScenarioPlayModeStrategy {

	public enum ScenarioMode {
		SCENARIO_MODE_USER, SCENARIO_MODE_SOLUTION, SCENARIO_MODE_CORRECTED
	}

	// store results
	private static final boolean STORE_MODELS_DEFAULT_VALUE = true;
	/**
	 * storeModels, processElementResult and handleScenarioStatus have no property JSON key, so
	 * only the constructor defaults or setter calls from a subclass decide them.
	 */
	private boolean storeModels;
	private static final boolean PROCESS_ELEMENT_RESULT_DEFAULT_VALUE = true;
	private boolean processElementResult;
	private static final boolean SHOW_SOLUTION_BEFORE_NAV_DEFAULT_VALUE = false;
	private boolean showSolutionBeforeNavigation;
	private static final boolean SHOW_EXERCISES_WITH_SOLUTION_DEFAULT_VALUE = false;
	private boolean showExercisesWithSolution;
	private static final boolean TOGGLE_SOLUTION_DEFAULT_VALUE = true;
	private boolean toggleSolutionAllowed;
	private static final boolean TOGGLE_CORRECTION_DEFAULT_VALUE = true;
	private boolean toggleCorrectionAllowed;
	private static final boolean ANNOTATION_DEFAULT_VALUE = true;
	private boolean annotationsAndMarkerAllowed;
	private static final boolean BLOCK_LINKS_DEFAULT_VALUE = true;
	private boolean blockExternalLinks;
	private static final boolean ABORT_SCENARIO_MAX_DURATION_DEFAULT_VALUE = false;
	private boolean abortScenarioAtMaxDuration;
	private static final boolean BLOCK_TOOLBAR_DEFAULT_VALUE = false;
	private boolean blockToolbar;
	private static final boolean SHOW_RESULTS_DEFAULT_VALUE = true;
	private boolean showResults;
	private static final boolean REVIEW_ANSWERS_DEFAULT_VALUE = true;
	private boolean allowReviewAnswers;
	private static final boolean REPEAT_DEFAULT_VALUE = true;
	private boolean allowRepeat;
	private static final boolean SINGLE_EXECUTION_DEFAULT_VALUE = false;
	private boolean singleExecution;
	private static final boolean SHOW_CORRECTNESS_OVERLAY_DEFAULT_VALUE = true;
	private boolean showCorrectnessInOverlay;
	private static final boolean HANDLE_SCENARIO_STATUS_DEFAULT_VALUE = true;
	private boolean handleScenarioStatus;

	/**
	 * Keys read by parsePropertyJson; renaming one makes stored properties fall back to the
	 * current value, because optBoolean returns the supplied default when a key is absent.
	 */
	private static final String PROPERTY_JSON_KEY_SHOW_SOLUTION_BEFORE_NAV = "showSolutionBeforeNav";
	private static final String PROPERTY_JSON_KEY_SHOW_EXERCISES_WITH_SOLUTION = "showExercisesWithSolution";
	private static final String PROPERTY_JSON_KEY_SOLUTION = "toggleSolution";
	private static final String PROPERTY_JSON_KEY_CORRECTION = "toggleCorrection";
	private static final String PROPERTY_JSON_KEY_ANNOTATION = "annotationsAndMarker";
	private static final String PROPERTY_JSON_KEY_EXT_LINKS = "blockExternalLinks";
	private static final String PROPERTY_JSON_KEY_ABORT_MAX_DURATION = "abortScenarioAtMaxDuration";
	private static final String PROPERTY_JSON_KEY_BLOCK_TOOLBAR = "blockToolbar";
	private static final String PROPERTY_JSON_KEY_SHOW_RESULTS = "showResults";
	private static final String PROPERTY_JSON_KEY_REVIEW_ANSWERS = "reviewAnswers";
	private static final String PROPERTY_JSON_KEY_REPEAT = "allowRepeat";
	private static final String PROPERTY_JSON_KEY_SHOW_CORRECTNESS_OVERLAY = "showCorrectnessInOverlay";
	private static final String PROPERTY_JSON_KEY_SINGLE_EXECUTION = "singleExecution";

	/**
	 * Field names of one serialized answer; the base layout and ILPETestConfiguration both write
	 * and read these keys, so changing one stops answers stored under the old name from being
	 * read.
	 */
	protected static final String ANSWER_JSON_KEY_CORRECT = "correct";
	protected static final String ANSWER_JSON_KEY_FEEDBACK_TEXT = "feedbackText";
	protected static final String ANSWER_JSON_KEY_REFERENCE = "reference";
	protected static final String ANSWER_JSON_KEY_TEXT = "text";
	protected static final String ANSWER_JSON_KEY_TYPE = "type";
	protected static final String ANSWER_JSON_KEY_NUMBER = "number";
	protected static final String ANSWER_JSON_KEY_EASYNESS = "easyness";

	private static ILogger logger = ILPLogManager.getLogger(ILPAbstractScenarioPlayModeStrategy.class);

	/**
	 * Every switch goes through its setter so all fields start from the class defaults; a subclass
	 * constructor runs after this and may overwrite them before parsePropertyJson is applied.
	 */
	protected ILPAbstractScenarioPlayModeStrategy() {
		// default values
		setStoreModels(STORE_MODELS_DEFAULT_VALUE);
		setProcessElementResult(PROCESS_ELEMENT_RESULT_DEFAULT_VALUE);
		setShowSolutionBeforeNavigation(SHOW_SOLUTION_BEFORE_NAV_DEFAULT_VALUE);
		setShowExercisesWithSolution(SHOW_EXERCISES_WITH_SOLUTION_DEFAULT_VALUE);
		setToggleSolutionAllowed(TOGGLE_SOLUTION_DEFAULT_VALUE);
		setToggleCorrectionAllowed(TOGGLE_CORRECTION_DEFAULT_VALUE);
		setAnnotationsAndMarkerAllowed(ANNOTATION_DEFAULT_VALUE);
		setBlockExternalLinks(BLOCK_LINKS_DEFAULT_VALUE);
		setAbortScenarioAtMaxDuration(ABORT_SCENARIO_MAX_DURATION_DEFAULT_VALUE);
		setBlockToolbar(BLOCK_TOOLBAR_DEFAULT_VALUE);
		setShowResults(SHOW_RESULTS_DEFAULT_VALUE);
		setAllowReviewAnswers(REVIEW_ANSWERS_DEFAULT_VALUE);
		setAllowRepeat(REPEAT_DEFAULT_VALUE);
		setSingleExecution(SINGLE_EXECUTION_DEFAULT_VALUE);
		setShowCorrectnessInOverlay(SHOW_CORRECTNESS_OVERLAY_DEFAULT_VALUE);
		setHandleScenarioStatus(HANDLE_SCENARIO_STATUS_DEFAULT_VALUE);
	}

	/**
	 * Each lookup passes the field's current value as the default, so an absent key or a
	 * non-boolean value leaves that switch as it is. For example, {"blockToolbar":true} changes
	 * only blockToolbar.
	 */
	protected void parsePropertyJson(String propertyJson) {
		try {

			// A null, empty or whitespace-only string keeps every current value.
			if (StringUtils.isBlank(propertyJson)) {
				return;
			}
			JSONObject json = new JSONObject(propertyJson);

			setShowSolutionBeforeNavigation(json.optBoolean(PROPERTY_JSON_KEY_SHOW_SOLUTION_BEFORE_NAV,
					showSolutionBeforeNavigation));

			setShowExercisesWithSolution(
					json.optBoolean(PROPERTY_JSON_KEY_SHOW_EXERCISES_WITH_SOLUTION, showExercisesWithSolution));

			setToggleSolutionAllowed(json.optBoolean(PROPERTY_JSON_KEY_SOLUTION, toggleSolutionAllowed));

			setToggleCorrectionAllowed(json.optBoolean(PROPERTY_JSON_KEY_CORRECTION, toggleCorrectionAllowed));

			setAnnotationsAndMarkerAllowed(json.optBoolean(PROPERTY_JSON_KEY_ANNOTATION, annotationsAndMarkerAllowed));

			setBlockExternalLinks(json.optBoolean(PROPERTY_JSON_KEY_EXT_LINKS, blockExternalLinks));

			setAbortScenarioAtMaxDuration(json.optBoolean(PROPERTY_JSON_KEY_ABORT_MAX_DURATION, abortScenarioAtMaxDuration));

			setBlockToolbar(json.optBoolean(PROPERTY_JSON_KEY_BLOCK_TOOLBAR, blockToolbar));

			setShowResults(json.optBoolean(PROPERTY_JSON_KEY_SHOW_RESULTS, showResults));

			setAllowReviewAnswers(json.optBoolean(PROPERTY_JSON_KEY_REVIEW_ANSWERS, allowReviewAnswers));

			setAllowRepeat(json.optBoolean(PROPERTY_JSON_KEY_REPEAT, allowRepeat));

			setSingleExecution(json.optBoolean(PROPERTY_JSON_KEY_SINGLE_EXECUTION, singleExecution));

			setShowCorrectnessInOverlay(json.optBoolean(PROPERTY_JSON_KEY_SHOW_CORRECTNESS_OVERLAY,
					showCorrectnessInOverlay));

		} catch (Exception ex) {
			// Malformed JSON throws in the JSONObject constructor before any setter runs, so it is
			// only logged and every switch keeps its value.
			logger.error("Could not parse property json: " + propertyJson, ex);
		}
	}

	public boolean storeModels() {
		return storeModels;
	}

	protected void setStoreModels(boolean storeModels) {
		this.storeModels = storeModels;
	}

	public boolean processElementResult() {
		return processElementResult;
	}

	protected void setProcessElementResult(boolean processElementResult) {
		this.processElementResult = processElementResult;
	}

	public boolean showSolutionBeforeNavigation() {
		return showSolutionBeforeNavigation;
	}

	protected void setShowSolutionBeforeNavigation(boolean showSolutionBeforeNavigation) {
		this.showSolutionBeforeNavigation = showSolutionBeforeNavigation;
	}

	public boolean showExercisesWithSolution() {
		return showExercisesWithSolution;
	}

	protected void setShowExercisesWithSolution(boolean showExercisesWithSolution) {
		this.showExercisesWithSolution = showExercisesWithSolution;
	}

	public boolean toggleSolutionAllowed() {
		return toggleSolutionAllowed;
	}

	protected void setToggleSolutionAllowed(boolean toggleSolutionAllowed) {
		this.toggleSolutionAllowed = toggleSolutionAllowed;
	}

	public boolean toggleCorrectionAllowed() {
		return toggleCorrectionAllowed;
	}

	protected void setToggleCorrectionAllowed(boolean toggleCorrectionAllowed) {
		this.toggleCorrectionAllowed = toggleCorrectionAllowed;
	}

	public boolean annotationsAndMarkerAllowed() {
		return annotationsAndMarkerAllowed;
	}

	protected void setAnnotationsAndMarkerAllowed(boolean annotationsAndMarkerAllowed) {
		this.annotationsAndMarkerAllowed = annotationsAndMarkerAllowed;
	}

	public boolean blockExternalLinks() {
		return blockExternalLinks;
	}

	protected void setBlockExternalLinks(boolean blockExternalLinks) {
		this.blockExternalLinks = blockExternalLinks;
	}

	public boolean abortScenarioAtMaxDuration() {
		return abortScenarioAtMaxDuration;
	}

	protected void setAbortScenarioAtMaxDuration(boolean abortScenarioAtMaxDuration) {
		this.abortScenarioAtMaxDuration = abortScenarioAtMaxDuration;
	}

	public boolean blockToolbar() {
		return blockToolbar;
	}

	protected void setBlockToolbar(boolean blockToolbar) {
		this.blockToolbar = blockToolbar;
	}

	public boolean showResults() {
		return showResults;
	}

	protected void setShowResults(boolean showResults) {
		this.showResults = showResults;
	}

	public boolean allowReviewAnswers() {
		return allowReviewAnswers;
	}

	protected void setAllowReviewAnswers(boolean allowReviewAnswers) {
		this.allowReviewAnswers = allowReviewAnswers;
	}

	public boolean allowRepeat() {
		return allowRepeat;
	}

	protected void setAllowRepeat(boolean allowRepeat) {
		this.allowRepeat = allowRepeat;
	}

	public boolean isSingleExecution() {
		return singleExecution;
	}

	protected void setSingleExecution(boolean singleExecution) {
		this.singleExecution = singleExecution;
	}

	public boolean showCorrectnessInOverlay() {
		return showCorrectnessInOverlay;
	}

	protected void setShowCorrectnessInOverlay(boolean showCorrectnessInOverlay) {
		this.showCorrectnessInOverlay = showCorrectnessInOverlay;
	}

	/**
	 * if should take care of the scenario status
	 * 
	 * @return
	 */
	public boolean handleScenarioStatus() {
		return handleScenarioStatus;
	}

	protected void setHandleScenarioStatus(boolean handleScenarioStatus) {
		this.handleScenarioStatus = handleScenarioStatus;
	}

	/**
	 * Both lookups delegate to the ILPCourseManager singleton with the scenario and the current
	 * element number; that class decides which result counts as following or preceding.
	 */
	protected ILPScenarioElementResult fetchFollowingElementResult(ILPScenario scenario, int currentElementNumber) {
		return ILPCourseManager.instance().fetchFollowingElementResultFromScenario(scenario, currentElementNumber);
	}

	protected ILPScenarioElementResult fetchPrecedingElementResult(ILPScenario scenario, int currentElementNumber) {
		return ILPCourseManager.instance().fetchPrecedingElementResultFromScenario(scenario, currentElementNumber);
	}

	/**
	 * Puts each answer as an object under the question's reference with json.append, which creates
	 * an array for the key on first use and adds to it afterwards. Calling this twice for one
	 * question therefore adds more entries instead of replacing the earlier ones. A null json does
	 * nothing, and any failure, including a null answer list, is wrapped in ILPScenarioException.
	 */
	protected void formatExerciseAnswersToJSON(List<ILPAnswer> answerList, ILPQuestion question, JSONObject json)
			throws ILPScenarioException {

		if (json == null) {
			return;
		}
		try {
			for (ILPAnswer answer : answerList) {
				JSONObject answerJson = new JSONObject();
				answerJson.put(ANSWER_JSON_KEY_CORRECT, answer.isCorrect());
				answerJson.put(ANSWER_JSON_KEY_FEEDBACK_TEXT, answer.getFeedbackText());
				answerJson.put(ANSWER_JSON_KEY_REFERENCE, answer.getReference());
				// The encrypted text is stored rather than the plain text;
				// createTransientAnswerFromJSONObject sorts it back by checking for Base64.
				answerJson.put(ANSWER_JSON_KEY_TEXT, answer.getEncryptedText());
				answerJson.put(ANSWER_JSON_KEY_TYPE, answer.getType());
				answerJson.put(ANSWER_JSON_KEY_NUMBER, answer.getNumber());
				answerJson.put(ANSWER_JSON_KEY_EASYNESS, answer.getEasyness());

				// String.valueOf builds the same key that getValuesByQuestion later looks up with
				// question.getReference().
				json.append(String.valueOf(question.getReference()), answerJson);
			}

			return;
		} catch (Exception ex) {
			throw new ILPScenarioException(
					"Could not store answers: " + ArrayUtils.toString(answerList) + " of question: " + question
							+ " as JSON",
					ex);
		}

	}

	/**
	 * Returns the question's answers in stored order and never returns null. Missing JSON or a
	 * missing key gives an empty list, and a parse failure is logged and also gives an empty list.
	 */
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
					// An entry that throws while converting is dropped without logging, so the
					// remaining answers are still returned. A non-object entry is one example:
					// optJSONObject yields null for it, and reading from null throws.
					answerList.add(createTransientAnswerFromJSONObject(answerJson, question));
				} catch (Exception ex) {
				}
			}
			return answerList;
		} catch (Exception ex) {
			logger.error("Could not parse json from active scenario element result json: " + propertyJson, ex);
		}
		return new ArrayList<>();
	}

	/**
	 * returns single answer from JSON
	 * 
	 * @param question
	 * @param propertyJson
	 * @return
	 */
	protected ILPTransientAnswer getSingleAnswerFromJSON(ILPQuestion question, String propertyJson) {
		try {
			List<ILPAnswer> answersFromJSON = getAnswersFromJSON(question, propertyJson);
			if (answersFromJSON == null || answersFromJSON.isEmpty()) {
				return null;
			}
			// The cast holds because getAnswersFromJSON fills its list only through
			// createTransientAnswerFromJSONObject. An override that returned other ILPAnswer types
			// would make it throw; that is logged and null is returned.
			return (ILPTransientAnswer) answersFromJSON.get(0);
		} catch (Exception ex) {
			logger.error("Could not parse single answer json from active scenario element result json: " + propertyJson,
					ex);
		}
		return null;
	}

	/**
	 * returns answer by number
	 * 
	 * @param answerNumber
	 * @param question
	 * @param propertyJson
	 * @return
	 */
	protected ILPTransientAnswer getSingleAnswerFromJSONByNumber(Integer answerNumber, ILPQuestion question,
			String propertyJson) {
		try {
			JSONArray jsonArray = getValuesByQuestion(question, propertyJson);
			if (jsonArray == null) {
				return null;
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject answerJson = jsonArray.optJSONObject(i);

				// The search throws in two cases: answerNumber is null, or the stored number does
				// not come back as an Integer. Either way the exception is logged and null is
				// returned, the same result as when no entry matches.
				if (answerNumber.equals((Integer) answerJson.opt(ANSWER_JSON_KEY_NUMBER))) {
					return createTransientAnswerFromJSONObject(answerJson, question);
				}
			}
		} catch (Exception ex) {
			logger.error("Could not parse json from active scenario element result json: " + propertyJson, ex);
		}
		return null;
	}

	/**
	 * An empty or null string returns null instead of failing. A key missing for the question is
	 * logged as a warning and also gives null, which callers treat as no answers. Malformed JSON
	 * throws JSONException to the caller's catch.
	 */
	private JSONArray getValuesByQuestion(ILPQuestion question, String propertyJson) throws JSONException {
		if (propertyJson == null || propertyJson.isEmpty()) {
			return null;
		}
		JSONObject json = new JSONObject(propertyJson);

		if (json.has(question.getReference())) {
			return json.getJSONArray(question.getReference());
		} else {
			logger.warn("Could not find Answer JSONObject for question: " + question + " as key");
			return null;
		}
	}

	/**
	 * Rebuilds one answer; the model must be an ILPQuestion or the cast throws. Absent string keys
	 * become null through optString's null default, and absent boolean or integer keys become null
	 * through opt.
	 */
	protected ILPTransientAnswer createTransientAnswerFromJSONObject(JSONObject answerJson, AbstractCoreDataModel model) {
		ILPTransientAnswer answer = new ILPTransientAnswer();
		answer.setQuestion((ILPQuestion) model);
		answer.setCorrect((Boolean) answerJson.opt(ANSWER_JSON_KEY_CORRECT));
		answer.setFeedbackText(answerJson.optString(ANSWER_JSON_KEY_FEEDBACK_TEXT, null));
		answer.setReference(answerJson.optString(ANSWER_JSON_KEY_REFERENCE, null));
		answer.setType((Integer) answerJson.opt(ANSWER_JSON_KEY_TYPE));
		answer.setNumber((Integer) answerJson.opt(ANSWER_JSON_KEY_NUMBER));
		// Parsed JSON numbers arrive as Double or Integer, so any Number is narrowed to Float. For
		// example, a stored 0.75 comes back as 0.75f and a stored 1 as 1.0f, while an absent key
		// stays null.
		Object easyness = answerJson.opt(ANSWER_JSON_KEY_EASYNESS);
		answer.setEasyness(easyness instanceof Number ? Float.valueOf(((Number) easyness).floatValue())
				: (Float) easyness);

		String text = answerJson.optString(ANSWER_JSON_KEY_TEXT, null);
		// Base64 text goes back into the encrypted field, matching what
		// formatExerciseAnswersToJSON writes from getEncryptedText; any other text is set as plain
		// text.
		if (StringHelper.isBase64Encoded(text)) {
			answer.setEncryptedText(text);
		} else {
			answer.setText(text);
		}

		return answer;
	}

}
