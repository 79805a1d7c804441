/*
 * Renders one exercise into an embedded web view and reads the learner's answers back out of it. A
 * static factory turns an exercise type, adjusted on Android by the draw-editor settings, into a
 * concrete subclass. The instance is then bound to a web view and a detail view controller, and
 * most instance methods depend on both. Loading fills placeholders in HTML templates, injects
 * scripts, stylesheets, toolbar widgets and navigation, and passes the page to the web view.
 * Saving runs page scripts to fetch answer text, compares it with the stored answer and re-rates
 * it through the overridable isAnswerCorrect hook. Static helpers also build an issue statistics
 * page and a printable list of answers.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;

/**
 * Subclasses must implement loadExercise_answerDisplayMode. The stubs at the end are defaults: no
 * correctness rating (null), no sharing, solutions not hidden, answer text passed through
 * undecoded, and no-op answer loading and finalizing.
 */
public abstract class ILPAbstractExerciseStrategy {
	
	private static final String kExerciseAnswerCssFile = "templates/exerciseAnswers.css";
	/**
	 * getUebungenCSS picks one of these two paths from the issue property exerciseCSSVersion: a
	 * value of 2 gives the second one, and any other value or a lookup failure gives the first.
	 */
	private static final String kExerciseCSSVersionV1 = "exercises/uebungen.css" ;
	private static final String kExerciseCSSVersionV2 = "exercisesV2/uebungen.css" ;
	/**
	 * Placeholder in the statistics template that formatStatisticsForIssue_exercises replaces with
	 * the issue title.
	 */
	private static String kIssueTitle = "${issueTitle}";
	private static ILogger logger = ILPLogManager.getLogger(ILPAbstractExerciseStrategy.class);
	
	/**
	 * Each mode has a numeric code, resolved through the lookup map, and a CSS class name. The
	 * detail view controller reports the current mode, which then steers template filling,
	 * toolbars and point display.
	 */
	public static enum ExerciseAnswerDisplayMode {
		EXERCISE_ANSWER_USER(0, "answer"),
		EXERCISE_ANSWER_SOLUTION(1, "solution"),
		EXERCISE_ANSWER_CORRECTED(2, "corrected") ;
		
		private int code ;
		private String cssClass ;
		
		/**
		 * Filled once in the static block from every constant, so codes 0, 1 and 2 resolve and any
		 * other code has no entry.
		 */
		private static final Map<Integer, ExerciseAnswerDisplayMode> lookup = new HashMap<Integer, ExerciseAnswerDisplayMode>();
		static {
			for (ExerciseAnswerDisplayMode d : EnumSet.allOf(ExerciseAnswerDisplayMode.class)) {
				lookup.put(d.getCode(), d);
			}
		}

		ExerciseAnswerDisplayMode(int code, String cssClass) {
			this.code = code ;
			this.cssClass = cssClass ;
		}

		public int getCode() { return code; }
		
		public String getCssClass() { return cssClass; }

		/**
		 * Returns null for a code outside the three defined ones, for example 5.
		 */
		public static ExerciseAnswerDisplayMode get(int code) { 
			return lookup.get(code); 
		}
		
		/**
		 * Parses first, so a non-numeric string such as "x" throws NumberFormatException, while
		 * "1" yields EXERCISE_ANSWER_SOLUTION and "9" yields null.
		 */
		public static ExerciseAnswerDisplayMode get(String code) { 
			int intCode = Integer.parseInt(code);
			
			return lookup.get(intCode); 
		}
		
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------
	// Static methods.
	
	public static ILPAbstractExerciseStrategy createExerciseStrategy_withWebView_exerciseDetailViewController(ExerciseType type, UIWebView webView, ILPExerciseDetailViewController exerciseDetailViewController) {
		// formatUserAnswersAsHtml calls this with null for both arguments, so strategies built
		// that way may only use methods that touch neither the web view nor the controller.
		return ILPAbstractExerciseStrategy.createExerciseStrategy(type).initWithWebView_exerciseDetailViewController(webView, exerciseDetailViewController);
	}
	
	/**
	 * Overwrites any earlier binding and returns the same instance so the factory call can be
	 * chained.
	 */
	private ILPAbstractExerciseStrategy initWithWebView_exerciseDetailViewController(UIWebView webView, ILPExerciseDetailViewController exerciseDetailViewController) {
		this.webView = webView ;
		this.exerciseDetailViewController = exerciseDetailViewController ;
		
		return this;
	}
	

	/**
	 * Returns a new instance on each call and never null, because unknown types fall back to the
	 * short-answer strategy. A caller that needs the web view or controller must go through the
	 * binding factory above.
	 */
	public static ILPAbstractExerciseStrategy createExerciseStrategy(ExerciseType exerciseType) {
		ExerciseType type = exerciseType;
		// With the sketchpad setting on, SVG types become sketchpad types. The SVG setting is
		// applied afterwards, so when both settings are on, SVG_EDIT becomes SKETCHPAD and then
		// SVG_EDIT again, and both kinds end as SVG types.
		if (SystemHelper.isAndroidSystem()) {
			boolean exerciseDrawEditorSketchpad = ILPSettingsHelper.instance().isExerciseDrawEditorSketchpad();
			if (exerciseDrawEditorSketchpad && type == ExerciseType.EXERCISE_TYPE_SVG_EDIT) {
				type = ExerciseType.EXERCISE_TYPE_SKETCHPAD;
			}
			if (exerciseDrawEditorSketchpad && type == ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN) {
				type = ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN;
			}

			boolean exerciseDrawEditorSVG = ILPSettingsHelper.instance().isExerciseDrawEditorSVG();
			if (exerciseDrawEditorSVG && type == ExerciseType.EXERCISE_TYPE_SKETCHPAD) {
				type = ExerciseType.EXERCISE_TYPE_SVG_EDIT;
			}
			if (exerciseDrawEditorSVG && type == ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN) {
				type = ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN;
			}
		}
		// The Android mapping only compares with ==, so a null type survives it and is defaulted
		// to essay here, before the equals calls below would dereference it.
		if (type == null)
			type = ExerciseType.EXERCISE_TYPE_ESSAY;
		
		ILPAbstractExerciseStrategy strategy ;
		
		// Off Android both fullscreen drawing types are caught here first, so the
		// SVG_EDIT_FULLSCREEN and SKETCHPAD_FULLSCREEN branches further down are reached only on
		// Android.
		if (!SystemHelper.isAndroidSystem() && (type.equals(ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN) || type.equals(ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN))) {
			strategy = new ILPDrawingEditAnswerExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_ESSAY)) {
			strategy = new ILPEssayExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_SHORTANSWER)) {
			strategy = new ILPShortAnswerExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_PLAINANSWER)) {
			strategy = new ILPShortAnswerExerciseStrategy() ;
			((ILPShortAnswerExerciseStrategy)strategy).setUsePlainText(true) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_MULTICHOICE)) {
			// Multiple choice passes true and single choice false to the same class, just as
			// MATCH_REUSE passes true and MATCH_SINGLE_USE false below.
			strategy = new ILPMultipleChoiceExerciseStrategy(true) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_SINGLECHOICE)) {
			strategy = new ILPMultipleChoiceExerciseStrategy(false) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_LEARNINGAPPS)) {
			strategy = new ILPLearningAppsExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_LMS)) {
			strategy = new ILPLMSExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_WEBPAGE)) {
			strategy = new ILPWebPageExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_EXTERNAL_WEBPAGE)) {
			strategy = new ILPWebPageExerciseStrategy(true) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_MATCH_POSITION)) {
			strategy = new ILPMatchPositionExerciseStrategy(false) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_MATCH_REUSE)) {
			strategy = new ILPMatchPlaceExerciseStrategy(true) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_MATCH_SINGLE_USE)) {
			strategy = new ILPMatchPlaceExerciseStrategy(false) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_MATCH_KEYBOARD)) {
			strategy = new ILPMatchKeyboardExerciseStrategy(false) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_SVG_EDIT)) {
			strategy = new ILPSVGExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_SVG_EDIT_FULLSCREEN)) {
			strategy = new ILPSVGEditAnswerExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_SKETCHPAD)) {
			strategy = new ILPSketchpadExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_SKETCHPAD_FULLSCREEN)) {
			strategy = new ILPSketchpadEditAnswerExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_CROSSWORD)) {
			strategy = new ILPCrosswordExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_IMAGEMAP_MULTI)) {
			strategy = new ILPImageMapExerciseStrategy(true) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_IMAGEMAP_SINGLE)) {
			strategy = new ILPImageMapExerciseStrategy(false) ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_INSERT_ELEMENT)) {
			strategy = new ILPInsertElementExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_CHANGE_CASE)) {
			strategy = new ILPChangeCaseExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_MARK)) {
			strategy = new ILPMarkExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_INTRODUCTION)) {
			strategy = new ILPIntroductionExerciseStrategy() ;
		} else if (type.equals(ExerciseType.EXERCISE_TYPE_FLASHCARD)) {
			strategy = new ILPFlashcardExerciseStrategy() ;
		}else {
			// Any type without a branch is logged and rendered with the short-answer strategy
			// instead of failing.
			logger.error(String.format(Locale.ENGLISH, "Undefined exercise strategy for exercise of type: %s", type));
			strategy = new ILPShortAnswerExerciseStrategy() ;
		}
		
		return strategy ;
	}

	
	// ----------------------------------------------------------------------------------------------------------------------------------
	
	protected ILPExerciseDetailViewController exerciseDetailViewController ;
	/**
	 * Set together with exerciseDetailViewController only through
	 * initWithWebView_exerciseDetailViewController; both stay null for a strategy made by
	 * createExerciseStrategy alone.
	 */
	protected UIWebView webView ;
	
	// True if answers are rated automatically instead of by self evaluation.
	protected boolean autoEvaluating = false ;

	/**
	 * Read while the page is built: when true, the controller adds its external-window CSS to the
	 * stylesheet links, so a change takes effect on the next load.
	 */
	private boolean externalWindowOpen = false;
	
	// ----------------------------------------------------------------------------------------------------------------------------------
	// Public methods.
	
	public ExerciseAnswerDisplayMode getAnswerDisplayMode() { return exerciseDetailViewController.getAnswerDisplayMode() ; }
	
	public abstract void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode displayMode) throws PersistenceException ;
	
	/**
	 * Flushes the editor for the question, reads its content, cuts out the segment for the
	 * reference, decodes it, and accepts it only if the page belongs to the same exercise. Returns
	 * null when the view is disposed, when a script call throws, when the page returns no content,
	 * or when the exercise pk differs.
	 */
	public String retrieveAnswerTextForQuestionReference(ILPQuestion question) {
		ILPExercise exercise = question.getExercise();
		String questionReference = question.getReference() ;
		
		if (webView.isDisposed()) {
			logger.warn("Could not extract answerText due to webView disposed");

			return null ;
		}
		String answerText;
		try {
			String saveEditorScript = String.format(Locale.ENGLISH, "saveEditor('%s') ;", questionReference) ;
			// saveEditor must run before getContent so that pending editor input reaches the page;
			// a failed save is only logged and the content is read anyway.
			if (!webView.execute(saveEditorScript))
				logger.debug("Could not save editor: " + questionReference);
			String getContentScript = String.format(Locale.ENGLISH, "return getContent('%s') ;", questionReference) ;
			// The result is cast to String; a non-string result throws ClassCastException, which
			// the catch below turns into a null return.
			answerText = (String) webView.evaluate(getContentScript);
			
			if (answerText == null) {
				logger.warn("Got no answerText from question: " + questionReference);

				return answerText;
			}
			// The returned segment keeps its "reference:" prefix; the subclass's decodeAnswerText
			// receives it that way.
			answerText = extractMatchingAnswerTextFrom_forQuestionReference(answerText, questionReference) ;

			
		} catch (Exception exc) {
			logger.error("Could not retrieve answer: " + questionReference + ": " + exc.getMessage());
			
			return null;
		}
		
		String decodedAnswerText = decodeAnswerText(answerText) ;
		
		// The exercise pk stored in the html body must match the exercise, otherwise the answer text is discarded.
		try { Object storedExercisePkValue = webView.evaluate("return getBodyExercisePk();") ;
			// A null pk from the page skips the check and returns the text. A value that does not
			// parse as an integer lands in the catch, which also returns the text. For example, a
			// page pk of "42" with exercise pk 43 logs and discards the text, returning null.
			if (storedExercisePkValue != null) {
	           int storedExercisePk = Integer.valueOf((String) storedExercisePkValue).intValue() ;
	           
	           if (exercise.getPk() == storedExercisePk)
	        	   		return decodedAnswerText ;

	           logger.error("Could not store exercise because the exercise Pk does not match. " + exercise);

	           logger.error("Discarded AnswerText: " + decodedAnswerText) ;

	           return null ;
	        }
		
		} catch (Exception exc) {
		logger.warn("Could not check exercisePk from html body. Try to save the answertext. ", exc) ;

		return decodedAnswerText;
		}
		
		return decodedAnswerText;
		
		
	}
	
	
	/**
	 * -1.0 is the "no self evaluation" value: it is returned for auto-evaluating strategies, when
	 * the script throws, and when the page's string cannot be converted, since -1.0 is also the
	 * conversion default.
	 */
	public float retrieveSelfEvaluation() {
		// Check if we're of autoEvaluation type.
		if (isAutoEvaluating())
			return -1.0f;

		try {
			String script = String.format(Locale.ENGLISH, "return getSelfEvaluation();") ;
			String strRating = (String) webView.evaluate(script);
			
			float selfEvaluation = ConverterUtil.convertDecimalStringToFloat_defaultValue(strRating, -1.0f);
			
			return selfEvaluation ;
		} catch (Exception e) {
			logger.error("Could not retrieve self evaluation.", e);
		}
		
		return -1.0f ;
		
	}
	
	/**
	 * Splits on ';' into parts and each part on ':', returning the first whole part whose text
	 * before the first ':' equals the reference. For "q1:abc;q2:def" and "q2" the result is
	 * "q2:def". With no matching part, for example "hello" and "q1", the full text comes back
	 * unchanged.
	 */
	protected String extractMatchingAnswerTextFrom_forQuestionReference(String fullAnswerText, String questionReference) {
		String[] individualAnswers= fullAnswerText.split(";");
		if (individualAnswers.length > 0) {
			for (String answer : individualAnswers) {
				String[] referenceAndText = answer.split(":");
				// The length test covers a part such as ":" whose split yields an empty array; an
				// empty part "" splits to [""] and simply fails the comparison.
				if (referenceAndText.length > 0 && (questionReference.equals(referenceAndText[0])))
					return answer;
			}
		}
		return fullAnswerText;
	}

	/**
	 * Unlike retrieveAnswerTextForQuestionReference, this reads the page content without cutting a
	 * segment, decoding it or checking the exercise pk. The rating object is created for this call
	 * only, so its counts do not accumulate across calls.
	 */
	public boolean updateAnswer(ILPAnswer answer) {
		String questionReference = answer.getQuestion().getReference();
		boolean hasAnswerChanged = false;
		
		try {
			ILPQuestion question = answer.getQuestion();
			ILPExercise exercise = question.getExercise() ;
			String saveEditorScript = String.format(Locale.ENGLISH, "saveEditor ('%s') ;", questionReference) ;
			webView.execute(saveEditorScript);
			String contentScript = String.format(Locale.ENGLISH, "return getContent ('%s') ;", questionReference) ;
			String htmlText = (String) webView.evaluate(contentScript);
			
			// Returns true only when non-blank text differs from the stored text; the answer's
			// correct flag is recomputed either way.
			hasAnswerChanged = updateAnswer_withAnswerText_rating(answer, htmlText, new ILPExerciseAnswerRating(exercise.getRatingType())) ; 

			// Adjust processed and answered flags if necessary.
			exercise.setProcessed(exercise.isProcessed() || hasAnswerChanged);
			// Runs for every processed exercise, so its processed date moves to now on each call
			// even when nothing changed.
			exercise.setProcessedDate(exercise.isProcessed() ? DateTime.now() : null) ;
			question.setAnswered(question.isAnswered() || hasAnswerChanged);
		
		} catch (SystemException exc) {
			// Only SystemException is caught here; the user sees a warning with the exercise id
			// and the method returns false.
			logger.error("Could not update answer: " + questionReference + ": " + exc.getMessage());
			
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.answer.store.error", answer.getQuestion().getExercise().getExerciseId());
		}
		
		return hasAnswerChanged;
	}

	
	/**
	 * Blank text never replaces stored text, so stored "abc" with new "  " keeps "abc" and reports
	 * no change. isAnswerCorrect is called twice per call, once here and once in rateAnswer, and
	 * each call adds one to the rating's total count.
	 */
	public boolean updateAnswer_withAnswerText_rating(ILPAnswer answer, String answerText, ILPExerciseAnswerRating rating) {
		boolean hasAnswerChanged = false;
		
		// Check any changes from previous version.
		if (StringUtils.isNotBlank(answerText) && !answerText.equals(answer.getText())) {
			// The text is set only after the comparison, so the change flag reflects the value
			// held before this call.
			hasAnswerChanged = true;
			answer.setText(answerText);
		}

		// Always re-calculate correct flag (also if not yet stored)!
		answer.setCorrect(isAnswerCorrect(answer)) ;

		// Runs even when the text did not change, so the rating always counts this answer.
		rateAnswer(answer, rating) ;
		
		return hasAnswerChanged;
	}


	/**
	 * Returns a list holding the user answer when its text changed or the controller's management
	 * strategy forces a save; otherwise the list is empty. A PersistenceException while fetching
	 * the answer is logged and also gives an empty list, but the processed and answered flags are
	 * still recomputed.
	 */
	public List<ILPAnswer> updateAnswersWithAnswerText_question_rating_selfEvaluation(
		String answerText, ILPQuestion question, ILPExerciseAnswerRating rating, float selfEvaluation
	) throws PersistenceException, NumberFormatException, DataException {
		boolean answerTextHasContent = false;
		// Never changes, so the answered expression below reduces to "has content or was already
		// answered".
		boolean questionIsAnswered   = true ;
		List<ILPAnswer> answers = new ArrayList<ILPAnswer>();

		try {
			ILPAnswer answer = fetchOrCreateAnswerWithType_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question.getReference(), question.getExercise()) ;
		
			String oldText = answer.getText() ;
			// The management strategy comes from the controller, so this method needs a bound
			// controller.
			if (updateAnswer_withAnswerText_rating(answer, answerText, rating) || exerciseDetailViewController.getManagementStrategy().forceSaveOfAnswer()) {
				answers.add(answer) ;
			
				// Computed only inside this branch, so an unchanged and unforced answer leaves it
				// false and the flags below depend only on their previous values.
				answerTextHasContent = HTMLUtils.stringByConvertingHTMLToPlainText(answerText).length() > 0;
				
				logger.info("Updated answer: " + answer + ", size before: " + (oldText != null? oldText.length(): "0") + ", size after: " + (answerText != null? answerText.length(): "0"));
				
			}
		} catch (PersistenceException exc){
			logger.error("Could not fetch or create answer with question: " + question.getReference(), exc);
		}
		
		// Adjust processed and answered flags if necessary.
		boolean isExerciseProcessed = question.getExercise().isProcessed() || answerTextHasContent ;
		// Processed can only switch on here, never off; the processed date is reset to now
		// whenever the exercise is processed.
		question.getExercise().setProcessed(isExerciseProcessed) ;
		question.getExercise().setProcessedDate(isExerciseProcessed ? DateTime.now() : null) ;

		// Once a question is answered it stays answered, even if later text has no plain-text
		// content.
		question.setAnswered(answerTextHasContent || (question.isAnswered() ? questionIsAnswered : false)) ;
		
		return answers;
	}
	
	/**
	 * A null verdict counts toward the total only. For example, verdicts true, false and null give
	 * correct 1, wrong 1, total 3.
	 */
	protected void rateAnswer(ILPAnswer answer, ILPExerciseAnswerRating rating) {
		Boolean isCorrect = isAnswerCorrect(answer);
		if (isCorrect != null) {
			if (isCorrect) rating.incrementNumCorrectAnswers();
			else rating.incrementNumWrongAnswers();
		}
		rating.incrementNumTotalAnswers();
	}
	
	/**
	 * A null overall rating leaves the exercise's stored rating untouched; the warning is logged
	 * only when there was a rating to keep.
	 */
	public void rateExercise(ILPExercise exercise, ILPExerciseAnswerRating rating) {
		if (rating.getRating() != null) {
				exercise.setRating(rating.getRating());
			} else if (exercise.getRating() != null) {
				logger.warn("Skipping update of rating, due to null rating. Possibly numTotalAnswers = 0 due to empty answerText retrieved from webView");
			}
	}
	
	/**
	 * False unless a subclass sets the field. It makes retrieveSelfEvaluation return -1 and
	 * selects the "Auto" rather than the "Self" quiz evaluation template.
	 */
	public boolean isAutoEvaluating() { return autoEvaluating; }

	/**
	 * A null answer gives an empty string rather than an empty span.
	 */
	protected String formatRateImgTag(ILPAnswer answer) {
		if (answer == null) return "";
		
		// The wrong flag is true whenever the verdict is null or false, but the helper gives the
		// correct image precedence.
		return formatRateImgTagIsCorrect_isWrong(answer.isCorrectValue(), answer.isCorrect() == null || !answer.isCorrect());
	}
	
	// Formats the correct / wrong indicator image of an answer.
	private String formatRateImgTagIsCorrect_isWrong(boolean isCorrect, boolean isWrong) {
		// The configuration key and its default are the same path, so the path is used as is
		// unless the configuration maps it elsewhere.
		String correctImgUrl = "http://bundle/" + ApplicationConfig.instance().stringForKey_defaultValue("icons/exercises/exercise_correct.png", "icons/exercises/exercise_correct.png") ;
		String wrongImgUrl = "http://bundle/" + ApplicationConfig.instance().stringForKey_defaultValue("icons/exercises/exercise_wrong.png", "icons/exercises/exercise_wrong.png") ;
		// Correct shows the larger image, wrong the smaller one, and with neither set the span is
		// empty.
		String rateImgS = String.format("<span class='rateImg'>%s</span>", isCorrect ? String.format("&nbsp;<img src='%s' height='20px'/>", correctImgUrl) : isWrong ? String.format("&nbsp;<img src='%s' height='16px'/>", wrongImgUrl) : "") ;
		
		return rateImgS ;
	}
	
	/**
	 * Replaces every "${answerBlock}" in the accumulated buffer, since String.replace replaces all
	 * occurrences, and rebuilds the buffer in place; without the placeholder the HTML is appended
	 * at the end.
	 */
	protected void fillAnswerBlock_answerHtml(StringBuffer htmlBuffer, String answerHtml) {
		String html = htmlBuffer.toString();
		if (html.contains("${answerBlock}")) {
			String tempHtml = html.replace("${answerBlock}", answerHtml);
			htmlBuffer.setLength(0);
			htmlBuffer.append(tempHtml);
		} else htmlBuffer.append(answerHtml);
	}
	
	/**
	 * If no answer could be found or created for given parameter, null could be returned.
	 */
	public ILPAnswer fetchOrCreateAnswerWithType_questionReference_exercise(ILPAnswer.AnswerType type, String questionReference, ILPExercise exercise) throws PersistenceException {
		// The question may come back null and is passed on as is; the controller decides what
		// happens then.
		ILPQuestion question = ILPCourseManager.instance().fetchQuestionWithReference_exercise(questionReference, exercise);
		
		return exerciseDetailViewController.fetchOrCreateAnswerWithType_question(type, question);
	}
	
	public ILPAnswer fetchAnswerWithType_questionReference_exercise(ILPAnswer.AnswerType type, String questionReference, ILPExercise exercise) throws PersistenceException {
		ILPQuestion question = ILPCourseManager.instance().fetchQuestionWithReference_exercise(questionReference, exercise);
		
		return exerciseDetailViewController.fetchAnswerWithType_question(type, question);
	}

	protected ILPAnswer fetchAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType type, int number, String questionReference, ILPExercise exercise) throws PersistenceException {
		ILPQuestion question = ILPCourseManager.instance().fetchQuestionWithReference_exercise(questionReference, exercise);
		
		return exerciseDetailViewController.fetchAnswerWithType_number_question(type, number, question);
	}

	/**
	 * Unlike the other fetch helpers, this returns null when no question matches, and it works
	 * without a controller by falling back to the course manager, as strategies made for
	 * formatUserAnswersAsHtml have none.
	 */
	protected ILPAnswer fetchOrCreateAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType type, int number, String questionReference, ILPExercise exercise) throws PersistenceException {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		ILPQuestion question = courseManager.fetchQuestionWithReference_exercise(questionReference, exercise);
		
		if (question == null) {
			logger.error("No question found with questionReference: " + questionReference + " for exercise: " + exercise);
			
			return null;
		}
		
		return exerciseDetailViewController != null? exerciseDetailViewController.fetchOrCreateAnswerWithType_number_question(type, number, question): 
			                                         courseManager.fetchOrCreateAnswerWithType_number_question(type, number, question) ;
	}
	
	private List<ILPAnswer> fetchAnswersWithType_questionReference_exercise(ILPAnswer.AnswerType type, String questionReference, ILPExercise exercise) throws PersistenceException {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		ILPQuestion question = courseManager.fetchQuestionWithReference_exercise(questionReference, exercise) ;
		
		return exerciseDetailViewController.fetchAnswersWithType_question(type, question) ;
	}
	
	/**
	 * Any failure, including one in the fetch, is logged and not rethrown; the loop stops at the
	 * first answer whose deletion fails.
	 */
	protected void removeAnswersWithType_questionReference_exercise(ILPAnswer.AnswerType type, String questionReference, ILPExercise exercise) {
		try {
			List<ILPAnswer> answers = fetchAnswersWithType_questionReference_exercise(type, questionReference, exercise) ;
			
			for (ILPAnswer answer : answers) {
				// The answer is detached from its question before the DAO deletes it.
				answer.setQuestion(null) ;
				ILPPersistenceManager.instance().getAnswerDao().delete(answer) ;
			}
			
		} catch (Exception exc) {
			logger.error("Could not delete answers of question with reference: " + questionReference + ", exercise: " + exercise.getExerciseId(), exc) ;
		}
	}

	/**
	 * A shared answer from the controller's selected transaction takes precedence; only without
	 * one is the stored correct answer used, and only when solution toggling is permitted. May
	 * return null.
	 */
	protected ILPAnswer fetchCorrectOrSharedAnswerForQuestion(ILPQuestion question) throws PersistenceException {
		ILPSharingTransaction answerTransaction = exerciseDetailViewController.getAnswerTransaction() ;
		ILPAnswer answer = answerTransaction != null ? answerTransaction.getSharedAnswerForQuestion(question): null ;
		// No shared answer for question, then retrieve the correct answer if permitted.
		
		if (answer == null && ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(question.getExercise()))
			answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question) ;
		
		return answer ;
	}

	protected String fixYoutubeProblem(String html) {
		// Protocol-relative links get https.
		if (html != null && html.contains("src=\"//www"))
			return html.replace("src=\"//www", "src=\"https://www");
		
		return html;
	}

	protected String loadTemplateWithName(String templateName) {
		String templateHtml = ILPSettingsHelper.instance().loadTemplateWithName(templateName) ;
			   templateHtml = templateHtml.replace("http://bundle", "http://localhost/bundle") ;
		return templateHtml ;
	}
	
	/**
	 * Builds the page in a fixed order: template and header, sharing and solution chooser, quiz
	 * exit button, breadcrumb and title, exercise text, reference, issue pointer, points,
	 * controller rewrites, head scripts and CSS links, toolbar widgets, quiz or navigation markup,
	 * final placeholder cleanup, then loading and marking the exercise accessed. Later steps
	 * replace placeholders in text inserted by earlier ones, so reordering changes the output. The
	 * exercise must be non-null, because the code below dereferences it without a check.
	 */
	protected void fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(
		ILPExercise exercise, String templateFileName, StringBuffer htmlBuffer, ExerciseAnswerDisplayMode answerDisplayMode
	) {
		ILPIssueDef	issue = exercise != null ? exercise.getIssue() : null ;
		
		String htmlTemplate		    = loadTemplateWithName(templateFileName) ;
		String exerciseHeaderHtml   = loadTemplateWithName("exercise/exerciseHeader.html") ;
		
		// With sharing disabled, the solutionList and shareButton placeholders stay in the header
		// and disappear in the final removeLeftOverPlaceholders pass.
		if (ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", false)) {
			// The solution chooser appears only in solution mode outside quiz mode; otherwise the
			// list placeholder is emptied.
			String fillerText = answerDisplayMode != null && answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION && !exerciseDetailViewController.isQuizMode() ? formatExerciseForSolutionsChooser(exerciseHeaderHtml, exercise) : exerciseHeaderHtml.replace("${solutionList}", "") ;
			
			boolean isAllowedToShare = ILPBookRegistry.instance().isAllowedToShare(); 
			// The share button needs all five conditions: a subclass with isSharingSupported,
			// registry permission, user-answer mode, no quiz mode and the controller's
			// showSharingButton.
			exerciseHeaderHtml = isSharingSupported() && isAllowedToShare && answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER && !exerciseDetailViewController.isQuizMode() && exerciseDetailViewController.showSharingButton() ? fillerText.replace("${shareButton}", loadTemplateWithName("exercise/shareSolution.html")) : fillerText.replace("${shareButton}", "") ;
		}
		// From here this variable holds the whole template with the header inserted, not just the
		// header. The quiz exit button is filled only in quiz mode and not in the cards app;
		// otherwise its placeholder is left for cleanup.
		exerciseHeaderHtml = htmlTemplate.replace("${exerciseHeader}", exerciseDetailViewController.isQuizMode() && !ApplicationConfig.instance().getBoolean("ILPBase.application.cardsApp", false) ? exerciseHeaderHtml.replace("${quizExitButton}", loadTemplateWithName("exercise/quizExitButton.html").replace("${quiz.label.exit}", LocalizedString.nls("quiz.label.exit"))) : exerciseHeaderHtml) ;
		
		// Null means no breadcrumb template is configured for the group or formatting failed; the
		// fallback below uses the group name and id, for example group "Unit" and id "3" give
		// "Unit 3".
		String breadcrumb = formatExerciseBreadcumb(exercise) ;
		String html;
		if (breadcrumb != null) {
			html = exerciseHeaderHtml.replace("${exercise.breadcrumb}", breadcrumb) ;
		} else {
			html = exerciseHeaderHtml.replace("${exercise.breadcrumb}", exercise.getExerciseGroup().localizedSingularName() + ' ' + exercise.getExerciseId()) ;
		}
		html = html.replace("${exercise.group}", exercise.getExerciseGroup().localizedSingularName()) ;
		html = html.replace("${exercise.exerciseId}", exercise.getExerciseId()) ;

		String formattedTitle = formatExerciseTitle(exercise) ;
		// When a configured title template exists, ${exercise.title} is not filled here and is
		// removed by the final cleanup.
		if (formattedTitle != null) {
			html = html.replace("${exercise.formattedTitle}", formattedTitle) ;
		} else {
			String title  = StringHelper.extractStringFrom_until(exercise.getTitle() != null ? exercise.getTitle() : "", "\n") ;
			
			// A title ending in "..." whose leading part already occurs in the exercise text is
			// hidden. The replacement relies on the placeholder directly following a tag's '>',
			// turning "<h2>${exercise.formattedTitle}" into "<h2 style='display: none'>".
			if (title.endsWith("...") && htmlBuffer.indexOf(StringHelper.extractStringFrom_until(title, "...")) >= 0) {
				
				html = html.replace(">${exercise.formattedTitle}", " style='display: none'>") ;
			} else {
				html = html.replace("${exercise.formattedTitle}", title) ;
			}
			
			// Filled only in this fallback branch, with the cut title obtained above.
			html = html.replace("${exercise.title}", title) ;
		}
		
		// The exercise text goes in after the header placeholders are filled, but the replacements
		// that follow, and the final cleanup, also act on any placeholders inside that text.
		html = html.replace("${text}", htmlBuffer) ;
		
		// A null reference leaves the placeholder for the final cleanup.
		if (exercise.getReference() != null)
			html = html.replace("${exercise.reference}", exercise.getReference()) ;
		
		// In quiz mode, or when the pointer cannot be formatted, the issue pointer placeholder is
		// removed by the final cleanup.
		if (!exerciseDetailViewController.isQuizMode()) {
			try {
				html = html.replace("${exercise.issue.pointer}", exerciseDetailViewController.formatIssuePointerForExercise(exercise)) ;
			} catch (PersistenceException exc) {
				logger.error("Could not format issuePointer", exc) ;
			}
		}
		
		// An empty string here means no points are shown; see formatMaxPointsForExercise for when
		// that happens.
		html = html.replace("${exercise.maxPoints}", formatMaxPointsForExercise(exercise, answerDisplayMode)) ;

		// The controller's regex rewrites and MathML support run on the filled body before any
		// head content is injected.
		String answerHtml = exerciseDetailViewController.modifyHtmlRegex(issue, html) ;
		answerHtml = exerciseDetailViewController.addMathMLSupport(answerHtml);
		String head = "";
		
		
		// Only on Mac and Windows is a content-type meta added, plus no-cache metas when the
		// course, directly or by inheritance, sets disableResourceEmbedder.
		if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS){
			head = ILPBookHelper.hasPropertyInherited_forCourse("disableResourceEmbedder", exerciseDetailViewController.currentIssue().getCourse(), false) ? "<meta http-equiv='Cache-Control' content='no-cache, no-store, must-revalidate' /><meta http-equiv='Expires' content='-1'/><meta http-equiv='Pragma' content='no-cache' /><meta http-equiv='expires' content='Thu, 01 Dec 1994 16:00:00 GMT' />" : "" ;
			head += "<meta http-equiv='Content-Type' content='application/xhtml+xml charset=UTF-8' />" ;
		}
		
		// Script tags without async execute in the order listed, so the base libraries come before
		// the scripts that follow them.
		head += "<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-2.2.4.min.js'></script> <script type='text/javascript' src='http://localhost/bundle/webBase/jquery-ui.min.js'></script> <script type='text/javascript' src='http://localhost/bundle/webBase/ui-touch-punch.js'></script> <script type='text/javascript' src='http://localhost/bundle/webBase/ILPWebBase.min.js'></script> <script type='text/javascript' src='http://localhost/bundle/exercises/ILPExerciseBase.min.js'></script> <script type='text/javascript' src='http://localhost/bundle/webV2/ILPWebV2Private.min.js'></script> <script type='text/javascript' src='http://localhost/bundle/search/ILPSearchWeb.min.js'></script> <script type='text/javascript' src='http://localhost/bundle/search/ILPWebAdditions.min.js'></script> <script type='text/javascript' src='http://localhost/bundle/exercises/quiz.min.js'></script>";
		head += "<script type='text/javascript' src='" + ILPBookHelper.getAdditionalExerciseJS(issue) + "'></script>";
		head += "<script type='text/javascript' src='http://localhost/bundle/userContent/ILPAnnotationInline.min.js'></script>";
		head += "<link rel='stylesheet' type='text/css' href='http://bundle/webResources/webV2-default.css'/>" ;
		head += "<link rel='stylesheet' type='text/css' href='http://bundle/webResources/editableFields.css'/>" ;
		head += "<link type='text/css' href='http://localhost/bundle/webResources/annotationInline-default.css' rel='stylesheet'/> ";
		head += "<link type='text/css' href='http://localhost/bundle/webBase/jquery-ui.min.css' rel='stylesheet'/>";
		head += "<link type='text/css' href='http://localhost/bundle/webResources/StyleAdditions.css' rel='stylesheet' /> " ;
		
		// Keyboard commands and the context menu script are only added off Android, matching the
		// context menu HTML added near the end.
		if (!SystemHelper.isAndroidSystem()) {
			head += "<script type='text/javascript' src='http://localhost/bundle/webV2/ILPKeyboardCommands.min.js'></script> ";
		}

		if (!SystemHelper.isAndroidSystem()) {
			head += "<script type='text/javascript' src='http://localhost/bundle/webV2/ILPContextMenu.min.js'></script> ";
		}
		
		head = exerciseDetailViewController.addAdditionalCSS(head); 
		// The injected head goes right after the opening head tag, ahead of the template's own
		// head content. If no match is found and the result is null or empty,
		// StringUtils.replaceOnce returns the page unchanged and nothing is injected.
		String headTag = StringHelper.firstMatchingString(answerHtml, "(<head[^>]*?>)") ;
		answerHtml = org.apache.commons.lang3.StringUtils.replaceOnce(answerHtml, headTag, headTag + head) ;
		String additionalExerciseCSS = ILPBookHelper.getAdditionalExerciseCSS(issue);
		String stylesheetUrl = "http://localhost/stylesheet.css";
		String stylesheetEmbeddedUrl = ILPBookHelper.getEmbeddedUrlIfEnabled(stylesheetUrl, issue);
		String uebungenCSS = getUebungenCSS(exercise);
		// These links still contain ${app.code} and ${mode.css}; both are filled only after the
		// whole page is assembled, so those replacements must stay after this point.
		String cssFilesLinks = String.format(Locale.ENGLISH, "<link type='text/css' href='http://localhost/bundle/" + uebungenCSS + "' rel='stylesheet'/>" + "<link type='text/css' href='http://bundle/webResources/${app.code}.css' rel='stylesheet'/> " + "<link type='text/css' href='"+stylesheetEmbeddedUrl+"' rel='stylesheet'/> " + "<link type='text/css' href='" + additionalExerciseCSS + "' rel='stylesheet'/>" + "<link type='text/css' href='http://localhost/bundle/webResources/${mode.css}' rel='stylesheet'/>") ;
		
		// External-window CSS, read-only tags in silent mode, and the node-id tag are each added
		// by the controller to the link string before it enters the head.
		if (isExternalWindowOpen()) cssFilesLinks = exerciseDetailViewController.addExternalWindowCss(cssFilesLinks);
		
		if (isSilentModus()) cssFilesLinks = exerciseDetailViewController.addReadOnlyTags(cssFilesLinks);
		
		cssFilesLinks = exerciseDetailViewController.addDisableNodeIdTag(cssFilesLinks);	
		
		// The links go before the first "</head>", so they follow the scripts injected above; the
		// language code is filled across the whole page at the same time.
		String headComplete = fillLanguageCode(org.apache.commons.lang3.StringUtils.replaceOnce(answerHtml, "</head>", exerciseDetailViewController.getAdditionalViewController().modifyMetaTags_withDetailViewController(cssFilesLinks) + "</head>"), exercise);
		// From here this variable holds the complete document; spellchecking is disabled on the
		// first body tag.
		head = org.apache.commons.lang3.StringUtils.replaceOnce(headComplete, "<body", "<body spellcheck='false'") ;
		// Both neighbours are looked up before the toolbar is built, although they are used only
		// for the navigation links.
		ILPExercise previousExerciseOfGroup = exerciseDetailViewController.previousExerciseOfGroup(exercise.getExerciseGroup()) ;
		ILPExercise nextExerciseOfGroup 	= exerciseDetailViewController.nextExerciseOfGroup(exercise.getExerciseGroup()) ;

		// The control panel is added only when the controller shows the HTML toolbar; inside it
		// the hint, solution and correction widgets appear in that order.
		if (exerciseDetailViewController.shouldShowHtmlToolbar()) {
			// Generate solution and correction widgets.
			boolean shouldDisplayCorrectionItem = ILPBookHelper.isAllowedToggleAnswersForExercise(exercise) ;
			// The solution item starts false. With solution permission it copies the correction
			// allowance; without it, it depends on whether shared answers exist, and a fetch
			// failure leaves it false.
			boolean shouldDisplaySolutionItem = false ;
			
			// check by PERMISSION
				if (ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(exercise)) {
					// Copied before the correction permission check below, so the solution item
					// ignores that extra restriction.
					shouldDisplaySolutionItem = shouldDisplayCorrectionItem;
				} else {
				// 	check if shared answers exist
					try {
						List<ILPAnswer> answers = ILPCourseManager.instance().fetchAnswersWithType_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_SHARED, exercise);
						shouldDisplaySolutionItem = CollectionUtils.isNotEmpty(answers);
					} catch (Exception exc) {
						logger.error("Could not fetch shared answers from exercise: " + exercise, exc);
					}
				}

			String classes = "on";
			// "on" or "off" selects the icon file suffix, and the active class marks the mode
			// currently shown.
			String showSolutionsWidget = (shouldDisplaySolutionItem) ? 
				String.format("<a class='%s' href='http://localhost/toggleAnswerDisplayMode/solution' style='margin-right: 0.3em'><img src='http://bundle/icons/exercises/show_answer_%s.svg' alt='%s' style='margin: 0.1rem; width: 1.5rem; height: 1.5rem;'></a>",
					(exerciseDetailViewController.getAnswerDisplayMode() == ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION ? "solutionWidgetActive" : ""),
					(exerciseDetailViewController.getAnswerDisplayMode() == ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION ? classes : "off"),
					LocalizedString.getInstance().lookup("label.tooltip.showSolution")
				) : "";			
			
			// The correction widget additionally requires the correction-toggle permission; this
			// is applied after the solution item has taken its value.
			if (!ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(exercise))
				shouldDisplayCorrectionItem = false ;
			
			String showCorrectionWidget = (shouldDisplayCorrectionItem) ?
				String.format("<a class='%s' href='http://localhost/toggleAnswerDisplayMode/correction'><img src='http://bundle/icons/exercises/correction_%s.svg' alt='%s' style='margin: 0.1rem; width: 1.5rem; height: 1.5rem;'></a>",
					(exerciseDetailViewController.getAnswerDisplayMode() == ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED ? "correctedWidgetActive" : ""),
					(exerciseDetailViewController.getAnswerDisplayMode() == ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED ? classes : "off"),
					LocalizedString.getInstance().lookup("label.tooltip.showCorrection")
				) : "";  
			
			// The hint widget is only ever placed inside the panel, which is added only when a
			// solution or correction item is shown, so a hint alone produces no panel.
			String showHintWidget = exerciseDetailViewController != null && exerciseDetailViewController.hintElementAvailable() ?
			String.format("<a class='%s' href='http://localhost/toggleAnswerDisplayMode/hint'><img src='http://bundle/icons/exercises/info_%s.svg' alt='%s' style='margin: 0.1rem; width: 1.5rem; height: 1.5rem;'></a>",	"", "off",	LocalizedString.getInstance().lookup("label.tooltip.explanation")
			) : "";  
			
			if (shouldDisplaySolutionItem || shouldDisplayCorrectionItem) {
				// The doubled percent signs in the format produce literal percent signs in the
				// inline style; the panel goes before the first "</body>".
				head = StringHelper.replaceFirstOccurrenceOfString_withString_inString(
										"</body>",
									String.format("%s </body>", 
									String.format("<div style='position: fixed; top: 0.2rem; right: 0.2rem; display:flex; align-items: center; background-color: hsla(0 ,0%%, 82.4%%, .35); padding: .25rem; border-radius: 5px;' data-exercise-element-type='control-panel' class='beook-web_flex beook-web_align-items-center'>%s%s%s</div>",
										showHintWidget, showSolutionsWidget, showCorrectionWidget
										)), head) ;
			}
		}
	
		// In quiz mode the quiz placeholders are filled; with page navigation disabled outside
		// quiz mode nothing is added. Navigation links appear only in the remaining case.
		if (exerciseDetailViewController.isQuizMode() || exerciseDetailViewController.isDisablePageNavigation()) {

			if (exerciseDetailViewController.isQuizMode()) {
				head = head.replace("${quizModeCss}", "quizMode") ;
				head = head.replace("${quizHeader}", formatQuizHeader()) ;
				head = head.replace("${evaluationGroup}", formatQuizEvaluationGroup(exercise)) ;
			}
		} else {
			// add Navigation only if shuffling of exercises is not enabled or tocExercisesShowSections property is false, and no filter is displayed.
			boolean shouldAddNavigation = !exercise.getIssue().shouldRandomizeExercises(exercise.getExerciseGroup()) || !exercise.getIssue().getCourse().propertyBooleanWithName_defaultValue("tocExercisesShowSections", false);
			// Navigation is dropped only when exercises are randomized and
			// tocExercisesShowSections is true, or when a filter is displayed. For example,
			// randomized with the property false still shows the links.
			shouldAddNavigation &= !exerciseDetailViewController.isFilterDisplayed();
			head = org.apache.commons.lang3.StringUtils.replaceOnce(head, "</body>", (shouldAddNavigation ? ILPInitializer.instance().navigationLinksHtmlForExercise(exercise, previousExerciseOfGroup, nextExerciseOfGroup) : "") + "</body>") ;
		}
		
		// Expand self-closed a, div and iframe elements into start and end tags.
		head = head.replaceAll("<(a|div|iframe)([^>]*?)/>", "<$1$2></$1>") ;
		head = exerciseDetailViewController.getAdditionalViewController().modifyHtml_withDetailViewController(head) ;
		// Fills the ${app.code} placeholder from the CSS links and any other occurrence in the
		// page.
		head = head.replace("${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code")) ;


		// User-answer mode uses the edit stylesheet; any other mode, including null, uses the
		// presentation stylesheet.
		String modeCssForAppCode = answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER ? ApplicationConfig.instance().stringForKey("ILPView.exercises.edit.css") : ApplicationConfig.instance().stringForKey("ILPView.exercises.presentation.css") ;
		head = head.replace("${mode.css}", modeCssForAppCode) ;

		
		String bodyDataAttributes = getModelSpecificDataAttributes(exercise) ;
		// Off Android with a view delegate, the body also carries the browser id and the local
		// server port.
		if (!SystemHelper.isAndroidSystem() && exerciseDetailViewController.getViewDelegate() != null) {
			 bodyDataAttributes = bodyDataAttributes + " data-socket-id='" + exerciseDetailViewController.getViewDelegate().getBrowserId() + "'";
			 bodyDataAttributes = bodyDataAttributes + " data-socket-port='" + ILPBaseSettingsHelper.instance().jettyPort() + "'";
		}
		head = exerciseDetailViewController.addAdditionalBodyClassesAndScripts(head, answerDisplayMode, bodyDataAttributes);
		
		// The context menu HTML is added off Android, bundle URLs are encoded for local loading,
		// and only then are unfilled "${...}" placeholders stripped.
		head = removeLeftOverPlaceholders(ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(!SystemHelper.isAndroidSystem() ? exerciseDetailViewController.addContextMenuHtml(head) : head));
		
		// With the "dumpHtml" user default on, the final page is also written out under a name
		// built from the exercise type.
		if (UserDefaults.globalDefaults().booleanForKey("dumpHtml", false))
			ILPInitializer.instance().dumpHtml(head, "exercise-" + exercise.getExerciseType() + ".html") ;
		
		exerciseDetailViewController.checkForVideo(head) ;

		// The page is loaded before the exercise is marked accessed, and a failed mark is only
		// logged.
		webView.loadHTMLString_baseURL(head, ILPBaseTypes.baseUrl()) ;
		
		// Mark exercise as accessed.
		try {
			ILPCourseManager.instance().markExerciseAsAccessed(exercise) ;
		} catch (PersistenceException e) {
			logger.error("Could not mark exercise as accessed: " + exercise.getExerciseId());
		}
	}
	
	/**
	 * Requires an issue with a course. The title is HTML-encoded and double-quoted. The node id is
	 * added only when not blank, and the author id only when both the definition and its author id
	 * exist.
	 */
	private String getModelSpecificDataAttributes(ILPExercise exercise) {
		ILPIssueDef issue = exercise.getIssue();
		String dataAttributes = " data-exercise-pk='" + exercise.getPk() + "'";
		dataAttributes += " data-course-id='" + issue.getCourse().getCourseId() + "'";
		dataAttributes += " data-course-reference='" + issue.getCourse().getReference() + "'";
		dataAttributes += " data-issue-id='" + issue.getIssueId() + "'";
		dataAttributes += " data-issue-reference='" + issue.getReference() + "'";
		dataAttributes += " data-title=\"" + HTMLUtils.stringByEncodingHTMLEntities(exercise.getTitle()) + "\"";
		if (StringHelper.isNotBlank(exercise.getNodeId())) {
			dataAttributes += " data-node-id='" + exercise.getNodeId() + "'";
		}
		if (exercise.getExerciseDefinition() != null && exercise.getExerciseDefinition().getAuthorId() != null) {
			dataAttributes += " data-author-id='" + exercise.getExerciseDefinition().getAuthorId() + "'";
		}
		dataAttributes += " data-exercise-id='" + exercise.getExerciseId() + "'";
		dataAttributes += " data-exercise-reference='" + exercise.getReference() + "'";
		dataAttributes += " data-exercise-group-id='" + exercise.getGroup() + "'";
		dataAttributes += " data-language-code='" + issue.getCourse().getLanguageCode() + "'";
		
		return dataAttributes;
	}
	
	private String getUebungenCSS (ILPExercise exercise) {
		String uebungenCSS = "";
		
		try { 
			// The property defaults to 1, so an issue without it uses the first stylesheet; any
			// exception also falls back to it.
			int exerciseCSSVersion = exercise.getIssue().propertyIntWithName_defaultValue("exerciseCSSVersion", 1);
			
			switch ( exerciseCSSVersion ) {
				case 2: 
					uebungenCSS = ILPAbstractExerciseStrategy.kExerciseCSSVersionV2;
				break ;
				default:
					uebungenCSS = ILPAbstractExerciseStrategy.kExerciseCSSVersionV1 ;
				break ;
			}
		} catch (Exception exc) {
			logger.error("Could not determine exercise css version. Return default version 1. ", exc) ;
			
			uebungenCSS = ILPAbstractExerciseStrategy.kExerciseCSSVersionV1 ;
		}
		
		return uebungenCSS ;
	  }
	
	/**
	 * This and the following toolbar helpers insert the literal ${question.reference} placeholder
	 * rather than a value.
	 */
	protected void addToolbarFullScreenImage(StringBuffer htmlBuffer) {
		htmlBuffer.append(String.format("<a href=\"javascript:fullscreenImage('%s') \"><img src='http://bundle/icons/imageviewer/fullscreen_view@2x.png' class='icon48' alt='%s'/></a>&#160; &#160; ", "${question.reference}", LocalizedString.getInstance().lookup("label.fullscreen"))) ;
	}

	protected void addToolbarFullScreenEdit(StringBuffer htmlBuffer) {
		// Added only with the fullscreen-editor feature access; otherwise nothing is appended.
		if (ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_FULLSCREEN_EDITOR))
			htmlBuffer.append(String.format("<a href=\"javascript:fullscreenEditor('%s') \"><img src='http://bundle/icons/imageviewer/fullscreen_edit@2x.png' class='icon48' alt='%s' /></a>&#160; &#160; ", "${question.reference}", LocalizedString.getInstance().lookup("label.fullscreen.edit"))) ;
	}

	protected void addToolbarResetEditor(StringBuffer htmlBuffer) {
		// The reset button appears only in user-answer mode and with the reset-editor feature
		// access.
		if (getAnswerDisplayMode() != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) return;
		
		if (ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_RESET_EDITOR))
			htmlBuffer.append(String.format("<a href=\"javascript:resetEditor('%s') \"><img src='http://bundle/icons/exercises/release@2x.png' class='icon48'  alt='%s'/></a>&#160; &#160; ", "${question.reference}", LocalizedString.getInstance().lookup("label.reset"))) ;
	}

	protected void addExerciseToolbarResetEditor(StringBuffer htmlBuffer) {
		if (getAnswerDisplayMode() != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) return;
		
		// The same reset button as above, but with an empty reference instead of the question
		// placeholder.
		if (ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_RESET_EDITOR))
			htmlBuffer.append(String.format("<a href=\"javascript:resetEditor('') \"><img src='http://bundle/icons/exercises/release@2x.png' class='icon48'  alt='%s'/></a>&#160; &#160; ", LocalizedString.getInstance().lookup("label.reset"))) ;
	}

	
	protected void addToolbarCopySolution(StringBuffer htmlBuffer, ILPExercise exercise) {
		// The copy button needs solution permission, user-answer mode, no quiz mode, the
		// corrected-toggle feature access and at least one stored correct answer; a failed fetch
		// leaves the list null and no button is added.
		if (!ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(exercise) ||
			getAnswerDisplayMode() != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER || 
			exerciseDetailViewController.isQuizMode()
		) return;
		List<ILPAnswer> answers = null;
		try {
			answers = ILPCourseManager.instance().fetchAnswersWithType_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, exercise);
		} catch (PersistenceException e) {
			logger.error("Could not fetch correct answers of exercise: " + exercise, e);
		}

		if (ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)) {
			if (answers != null && answers.size() > 0) {
				htmlBuffer.append(String.format("<a href=\"javascript:copySolution('%s')\"><img src='http://bundle/icons/common/copy_off@2x.png' class='icon48'  alt='%s'/></a>&#160; &#160; ", "${question.reference}", LocalizedString.getInstance().lookup("label.toolitem.copy.solution")));
			}
		}
	}

	
	protected void addToolbarPrint(StringBuffer htmlBuffer) {
		// Reads the course of the controller's current exercise, not of any exercise passed in;
		// the course property toolbarPrint defaults to true.
		if (ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_PRINT) && this.exerciseDetailViewController.getCurrentExercise().getIssue().getCourse().propertyBooleanWithName_defaultValue("toolbarPrint", true))
			htmlBuffer.append(String.format("<a id='printExerciseId' href=\"javascript:printExercise('%s', 'printExerciseId')\"><img src='http://bundle/icons/common/print@2x.png' class='icon48'  alt='%s'/></a>&nbsp;&nbsp; ", "${question.reference}", LocalizedString.getInstance().lookup("label.print")));
	}
	
	protected String formatQuizHeader() {
		String quizHeader = loadTemplateWithName("exerciseQuizHeaderTemplate.html") ;
		quizHeader = quizHeader.replace("${progressIndication}", getQuizProgressIndicationString()) ;
		
		return quizHeader ;
	}
	
	protected String formatQuizEvaluationGroup(ILPExercise exercise) {
		// Auto-evaluating strategies load the "Auto" template, all others the "Self" template.
		String templateFileName = String.format(Locale.ENGLISH, "exerciseQuizEvaluationGroup%s.html", isAutoEvaluating() ? "Auto" : "Self") ;
		String quizTemplate = loadTemplateWithName(templateFileName) ;

		boolean canToggleSolution   = ILPBookHelper.hasFeatureAccess_forExercise(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE, exercise) ;
		boolean canToggleCorrection = ILPBookHelper.hasFeatureAccess_forExercise(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE, exercise) ;
		boolean showSolution        = getAnswerDisplayMode().equals(ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) ;
		boolean showAnswer          = getAnswerDisplayMode().equals(ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) ;
		// keepSpaceCorrection and actualizeKeepSpaceCorrection always hold the same value. In user
		// mode with correction permission, ${keepSpaceCorrection} gets "gHidden" while
		// ${hideShowCorrection} gets "", and the reverse otherwise.
		boolean keepSpaceCorrection = showAnswer && canToggleCorrection ;
		boolean showSolutionPlaceholder = showAnswer && canToggleSolution ;
		boolean actualizeKeepSpaceCorrection = showAnswer && canToggleCorrection ;
		
		quizTemplate = quizTemplate.replace("${quiz.label.continue}", LocalizedString.nls("quiz.label.continue")) ;
		quizTemplate = quizTemplate.replace("${keepSpaceCorrection}", keepSpaceCorrection ? "gHidden" : "") ;
		// The user answer toggle is visible only in solution mode and the solution toggle only in
		// user mode with permission; hideSolutionAlways hides both.
		quizTemplate = quizTemplate.replace("${hideShowUserAnswer}", ((showSolution) && !hideSolutionAlways()) ? "" : "gHidden" ) ;
		quizTemplate = quizTemplate.replace("${hideShowSolution}",   (showSolutionPlaceholder && !hideSolutionAlways()) ? "" : "gHidden") ;
		quizTemplate = quizTemplate.replace("${hideShowCorrection}", actualizeKeepSpaceCorrection ? "" : "gHidden" ) ;
		
		return quizTemplate ;
	}
	
	public String getQuizProgressIndicationString() {
		int totalQuizExercisesNumber   = exerciseDetailViewController.getSessionContext().intForKey("session.quiz.total.exercises", 0) ;
		int completedQuizExercisesNumber = exerciseDetailViewController.getSessionContext().intForKey("session.quiz.completed.exercises", 0) ;
		// Both counts default to 0 when the session lacks them. For example 10 total and 7
		// completed give 3 left, passed with 10 to the lookup; 0 or fewer left selects the
		// no-exercise-left text.
		int leftQuizExercisesNumber    = totalQuizExercisesNumber - completedQuizExercisesNumber ;
		String indication              = leftQuizExercisesNumber >= 1 ? LocalizedString.getInstance().lookup("quiz.label.indicationExercisesLeft", leftQuizExercisesNumber, totalQuizExercisesNumber) : LocalizedString.getInstance().lookup("quiz.label.indicationNoExerciseLeft") ;

		return indication ;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------
	// Methods to display statistics for issue/exercises and user answers for exercises.
	
	public static String formatStatisticsForIssue_exercises(ILPIssueDef issue, List<ILPExercise> exercises) throws IOException {
		// Statistics use 0.95 as both the correct and the incorrect threshold, with a point
		// precision from the book property ILPETest.pointsPrecision, default 0.01.
		String templateName = ApplicationConfig.instance().stringForKey("ILPView.exercises.statistics.url") ;
		String htmlTemplate = ILPSettingsHelper.instance().loadTemplateWithName(templateName) ;
		
		templateName = ApplicationConfig.instance().stringForKey("ILPView.exercises.statistics.tableContent.url") ;
		String tableContentTemplate = ILPSettingsHelper.instance().loadTemplateWithName(templateName);
		
		ILPExercisesStatisticsManager statisticsManager = new ILPExercisesStatisticsManager() ;
		statisticsManager.setCurrentIssue(issue) ;
		statisticsManager.setCurrentExercises(exercises) ;
		statisticsManager.calculateStatisticsUsingRatingCorrectThreshold_ratingIncorrectThreshold_precision(0.95f, 0.95f, issue.bookPropertyFloatForKey_defaultValue("ILPETest.pointsPrecision", 0.01f)) ;
		
		// Replace issue title.
		String html = htmlTemplate.replace(kIssueTitle, issue.getTitle()) ;
		
		// Each label placeholder is replaced by its localized text, one key per placeholder.
		html = html.replace("${exercise.statistics.title}", LocalizedString.getInstance().lookup("exercise.statistics.title")) ;
		html = html.replace("${exercise.statistics.tag.title}", LocalizedString.getInstance().lookup("exercise.statistics.tag.title")) ;
		html = html.replace("${exercise.statistics.overview}", LocalizedString.getInstance().lookup("exercise.statistics.overview")) ;
		html = html.replace("${exercise.statistics.statistics}", LocalizedString.getInstance().lookup("exercise.statistics.statistics")) ;
		html = html.replace("${exercise.statistics.points}", LocalizedString.getInstance().lookup("label.exercise.points")) ;
		html = html.replace("${exercise.statistics.number}", LocalizedString.getInstance().lookup("exercise.statistics.number")) ;
		html = html.replace("${exercise.statistics.exercise.title}", LocalizedString.getInstance().lookup("exercise.statistics.exercise.title")) ;
		html = html.replace("${exercise.statistics.exercises}", LocalizedString.getInstance().lookup("exercise.statistics.exercises")) ;
		html = html.replace("${exercise.statistics.solved}", LocalizedString.getInstance().lookup("exercise.statistics.solved")) ;
		html = html.replace("${exercise.statistics.unsolved}", LocalizedString.getInstance().lookup("exercise.statistics.unsolved")) ;
		html = html.replace("${exercise.statistics.right}", LocalizedString.getInstance().lookup("exercise.statistics.right")) ;
		html = html.replace("${exercise.statistics.wrong}", LocalizedString.getInstance().lookup("exercise.statistics.wrong")) ;
		html = html.replace("${exercise.statistics.total}", LocalizedString.getInstance().lookup("exercise.statistics.total")) ;
		html = html.replace("${exercise.statistics.reached}", LocalizedString.getInstance().lookup("exercise.statistics.reached")) ;
		html = html.replace("${exercise.statistics.max}", LocalizedString.getInstance().lookup("exercise.statistics.max")) ;
		
		// Replace the number of solved & unsolved exercises.
		html = html.replace("${totalSolved}", String.format(Locale.ENGLISH, "%d", statisticsManager.getTotalSolved())) ;
		// Counts are formatted as integers in English locale.
		html = html.replace("${totalUnsolved}", String.format(Locale.ENGLISH, "%d", statisticsManager.getTotalUnsolved())) ;
		
		// Replace the number of evaluated correct & incorrect exercises.
		html = html.replace("${totalCorrect}", String.format(Locale.ENGLISH, "%d", statisticsManager.getTotalCorrect())) ;
		html = html.replace("${totalIncorrect}", String.format(Locale.ENGLISH, "%d", statisticsManager.getTotalIncorrect()));

		// Replace the percentage of solved and unsolved exercises.
		html = html.replace("${percentSolved}", String.format(Locale.ENGLISH, "%.0f", statisticsManager.getPercentSolved()));
		// Percentages are rounded to whole numbers, for example 66.67 gives "67".
		html = html.replace("${percentUnsolved}", String.format(Locale.ENGLISH, "%.0f", statisticsManager.getPercentUnsolved()));
		
		// Replace the percentage of correctly & incorrectly evaluated exercises.
		html = html.replace("${percentCorrect}", String.format(Locale.ENGLISH, "%.0f", statisticsManager.getPercentCorrect())) ;
		html = html.replace("${percentIncorrect}", String.format(Locale.ENGLISH, "%.0f", statisticsManager.getPercentIncorrect())) ;
		
		// Replace the user's total & max achievable reached points in the issue.
		html = html.replace("${totalReachedPoints}", String.format(Locale.ENGLISH, "%s", ConverterUtil.convertFloatToTrimmedFraction_maxDigits(statisticsManager.getTotalReachedPoints(), 2)));
		// The maximum is rounded to a tenth and shown with one decimal, while reached points are
		// shown as a trimmed fraction with up to two digits.
		html = html.replace("${totalMaxPoints}", String.format(Locale.ENGLISH, "%.1f", ConverterUtil.roundFloatWithPrecision(statisticsManager.getTotalMaxPoints(), 0.1f)));
		
		// Replace value for percentage of actual reached points from max.
		html = html.replace("${percentTotalReachedPoints}", String.format(Locale.ENGLISH, "%.0f", statisticsManager.getPercentTotalReachedPoints()));
		
		// A green check mark and a red cross are used as the per-row correct and wrong markers.
		String correctImage = String.format( "<span style='color:green'>\u2713</span>") ;
		String wrongImage = String.format("<span style='color:red'>\u2717</span>") ;
		
		StringBuffer tableContentBuffer = new StringBuffer(4000) ;
		
		// One copy of the row template is filled per exercise, in the statistics manager's order,
		// and collected in the buffer.
		for (ILPExercise exercise : statisticsManager.getCurrentExercises()) {
			String content = tableContentTemplate ;
				   content = content.replace("${exNumber}", exercise.getExerciseId() != null ? exercise.getExerciseId() : "") ;
				   // Each title links to a local URL built from the exercise group number and the
				   // exercise id.
				   content = content.replace("${exName}",   String.format("<a href='%s'>%s</a>", String.format("http://localhost/exercises/exerciseGroup/%d/exerciseIds/%s", exercise.getGroup(), exercise.getExerciseId()), exercise.getTitle() != null ? exercise.getTitle() : "")) ;
				   
		       String tag = "";
		       if (exercise.getTag() != null) {
		    	   tag = exercise.getTag();
		       }
		       
			   content = content.replace("${exTag}", tag) ;
			   
			   boolean correct   = false ;
			   boolean wrong     = false ;
			   
			   // Only auto-rated exercises with a rating get a marker: 0.95 or more is correct,
			   // anything lower wrong, so 0.94 shows the cross.
			   if (exercise.isSupportAutoRating() && exercise.getRating() != null) {
				   if (exercise.getRating() >= 0.95f)
					   correct = true ;
				   else if (exercise.getRating() < 0.95f) 
					   wrong = true ;
			   }
			   
			   content = content.replace("${exCorrect}",   correct ? correctImage : "&nbsp;") ;
		       content = content.replace("${exIncorrect}", wrong ? wrongImage : "&nbsp;") ;
		       
		       // The rating is shown as a whole percentage, for example 0.875 gives "88"; without
		       // a rating the cell is empty.
		       content = content.replace("${percentCorrect}", exercise.getRating() != null ? String.format(Locale.ENGLISH, "%.0f", exercise.getRating() * 100.0f) : "") ;
		       
		       // Replace the earned points.
		       content = content.replace("${exReachedPoints}", exercise.formatReachedPointsWithMaxDigits(2)) ;
		       content = content.replace("${exMaxPoints}", exercise.formatMaxPointsWithMaxDigits(2)) ;
		       
		       tableContentBuffer.append(content) ;
		}
		
		// All rows are inserted at once at the table placeholder.
		html = html.replace("${tableContentRows}", tableContentBuffer);
		
		return html;
	}
	
	// Display list of exercises with all content and all (solved) answers as html.
	public static String formatUserAnswersAsHtml(List<ILPExercise> exercises, ILPExercise.ExerciseGroup exerciseGroup, ILPIssueDef issue) {
		// Produces a standalone XHTML document: answer CSS only off Android, a headline, an
		// optional owner line, then each exercise in list order.
		StringBuffer htmlBuffer = new StringBuffer(1000) ;
		String exerciseGroupName = exerciseGroup.localizedPluralName() ;
		
		// Load CSS to display answers.
		String cssContent, html ;
		
		htmlBuffer.append("<?xml version='1.0' encoding='utf-8'?> <html xmlns='http://www.w3.org/1999/xhtml'>") ;
		
		if (SystemHelper.isAndroidSystem()) {
			// No answer CSS on Android.
			cssContent = "" ;
			html =  "<head> <meta content='http://www.w3.org/1999/xhtml; charset=utf-8' http-equiv='Content-Type'/> <style type='text/css'>${cssContent}</style></head> <body>" ;
			html = html.replace("${cssContent}", cssContent) ;
		} else {
			// Load file from classPath.
			cssContent = FileHelper.contentsOfBundleResource_classLoader_bundleName(kExerciseAnswerCssFile, ILPAbstractExerciseStrategy.class.getClassLoader(), "ch.miretec.ilp.config");
			// Off Android a missing stylesheet aborts the whole export with an empty string.
			if (cssContent == null) {
				logger.error("Could not load file: " + kExerciseAnswerCssFile) ;
				
				return "";
			}
			html =  "<head> <meta content='http://www.w3.org/1999/xhtml; charset=utf-8' http-equiv='Content-Type'/> <style type='text/css'>${cssContent}</style></head> <body>" ;
			html = html.replace("${cssContent}", cssContent) ;
		}
		
		htmlBuffer.append(html) ;

		// Display heading.
		String headline = String.format(Locale.ENGLISH, "<h2>%s %s: %s, %s </h2>", LocalizedString.getInstance().lookup("label.exercise.answers.for"), exerciseGroupName, issue.getCourse().getTitle(), issue.getTitle()) ;
		// The headline combines the group's plural name with the course and issue titles.
		htmlBuffer.append(headline);
		
		String ownerName = "" ;
		ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser() ;
		
		// The owner line appears only when a current user exists and their full name is non-empty.
		if (currentUser != null) ownerName = currentUser.getFullname() ;
		if (ownerName.length() > 0)
			htmlBuffer.append(String.format(Locale.ENGLISH, "%s: %s<br/>", LocalizedString.getInstance().lookup("label.exercise.answers.owner"), ownerName)) ;

		for (ILPExercise exercise : exercises) {
			// Each exercise gets a fresh strategy of its own type without a view or controller, so
			// subclass overrides of the question and answer formatting apply per exercise.
			ILPAbstractExerciseStrategy exerciseStrategy = createExerciseStrategy_withWebView_exerciseDetailViewController(exercise.getExerciseType(), null, null) ;

			exerciseStrategy.formatHTMLExercise(exercise, htmlBuffer);
		}
		
		htmlBuffer.append("</body></html>");
		
		return htmlBuffer.toString();
	}
	
	private void formatHTMLExercise(ILPExercise exercise, StringBuffer htmlBuffer) {
		htmlBuffer.append(String.format(Locale.ENGLISH, "<div><br/><h3>%s %s</h3>", exercise.getExerciseId(), exercise.getTitle())) ;

		String textExercise = exercise.getText();
		if (textExercise != null && textExercise.trim().length() > 0) {
			// Remove img tags in exercise text.
			textExercise = HTMLUtils.stringByRemovingTags(exercise.getText(), new String[] { "img" }) ;
			
			// The exercise text is shown only when its plain text is non-empty and does not
			// contain the title, which the h3 above already shows; otherwise just a line break is
			// added.
			String plainTextExercise = HTMLUtils.stringByConvertingHTMLToPlainText(textExercise);
			if (plainTextExercise.length() > 0) {
				if (exercise.getTitle() == null || !plainTextExercise.contains(exercise.getTitle()))
					htmlBuffer.append(String.format(Locale.ENGLISH,	"%s<br/>", textExercise));
				else
					htmlBuffer.append("<br/>");
			}
		}
		
		StringBuffer questionsBuffer = new StringBuffer(300) ;
		// Questions are formatted into a separate buffer so their images can be stripped in one
		// pass before insertion.
		formatHTMLExerciseQuestions_intoBuffer(exercise, questionsBuffer) ;
		// The replacement acts on the whole document built so far, so every "${answerBlock}" still
		// present, including one inside this exercise's text, receives this question HTML.
		fillAnswerBlock_answerHtml(htmlBuffer, HTMLUtils.stringByRemovingTags(questionsBuffer.toString(), new String[] { "img" }));

		htmlBuffer.append("</div>") ;
	}

	protected void formatHTMLExerciseQuestions_intoBuffer(ILPExercise exercise, StringBuffer htmlBuffer) {
		// Iterates over a copy of the exercise's question collection.
		List<ILPQuestion> questions = new ArrayList<ILPQuestion>(exercise.getQuestions());
		String questionText;
		
		for (ILPQuestion question : questions) {
			questionText = question.getText();
			if (questionText != null && questionText.trim().length() > 0){
				// Remove img tags in question text.
				 questionText = HTMLUtils.stringByRemovingTags(question.getText(), new String[] { "img" });
				 
				 // Remove answer blocks before querying for empty string.
				 questionText = questionText.replace("${answerBlock}", "");
				
				 // Returns empty string when question is invalid.
				 String plainTextQuestion = HTMLUtils.stringByConvertingHTMLToPlainText(questionText);
				 // ${answerBlock} is removed before the plain-text test, so a question consisting
				 // only of that placeholder prints no text.
				 if (plainTextQuestion.length() > 0) {
					 htmlBuffer.append(String.format(Locale.ENGLISH, "<div class='questionText'>%s</div><br/>", questionText));
				 }
			}
			// Add user answer entries for each question.
			try {
				// The answer block and rule are added for every question, even with no answers,
				// giving an empty block; a failed fetch skips both for that question.
				List<ILPAnswer> answers = ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
				StringBuffer userAnswersBuffer = new StringBuffer();
				userAnswersBuffer.append("<div class='answerBlock'>");
				formatHTMLUserAnswers_intoBuffer(answers, userAnswersBuffer);
				htmlBuffer.append(String.format(Locale.ENGLISH, " %s<hr/>", HTMLUtils.stringByRemovingTags(userAnswersBuffer.append("</div>").toString(), new String[] { "img" })));
							
			} catch (PersistenceException exc) {
				logger.warn("Could not fetch answers for question: " + question.getText(), exc);
			}
		}
	}

	private void formatHTMLUserAnswers_intoBuffer(List<ILPAnswer> answers, StringBuffer htmlBuffer) throws PersistenceException {
		for (ILPAnswer answer : answers) {
			// Null entries in the answer list are skipped.
			if (answer != null)
				htmlBuffer.append(String.format("%s", formatHTMLAnswer(answer))) ;
		}
	}
	
	/**
	 * The base form wraps the raw answer text in a paragraph; subclasses override it for their own
	 * answer format.
	 */
	protected String formatHTMLAnswer(ILPAnswer answer) throws PersistenceException {
		return String.format( "<p>%s</p>", answer.getText()) ;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------
	// Protected methods.

	private String formatMaxPointsForExercise(ILPExercise exercise, ExerciseAnswerDisplayMode answerDisplayMode) {
		// Returns an empty string when not in corrected mode and the maximum is null or zero, or
		// when the exercise type does not support auto rating.
		if (answerDisplayMode != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED && (exercise.getMaxPoints() == null || exercise.getMaxPoints() == 0)) return "";
		if (!exercise.getExerciseType().isSupportsAutoRating()) return "";
		
		// Corrected mode treats a missing or zero maximum as 1 point.
		float maxPoints = exercise.getMaxPoints() != null && exercise.getMaxPoints() != 0 ? exercise.getMaxPoints() : 1.0f;
		String maxPointsS = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(maxPoints, 2);
		
		if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
			// The rating defaults to 0 when the management strategy returns null or throws.
			Float rating = 0.0f;
			try {
				Float managementStrategyRating = exerciseDetailViewController.getManagementStrategy().getExerciseRating(exercise);
				if (managementStrategyRating != null)  
					rating = managementStrategyRating;
			}
			catch (Exception e) {logger.error("Could not get exercise rating from managementstrategy and exercise: " + exercise, e);}

			// Scale rating to reached points.
			rating = maxPoints * rating;
			// Reached points are maximum times rating, for example 4 and 0.5 give "2 points (4)".
			String ratingS = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(rating, 2);
			
			// The singular label is used only when the reached points are exactly 1.
			if (rating == 1.0f) 
				return String.format("<p class='exerciseMaxPoints'>%s %s (%s)</p>", ratingS, LocalizedString.getInstance().lookup("label.exercise.point"), maxPointsS);
			else
				return String.format("<p class='exerciseMaxPoints'>%s %s (%s)</p>", ratingS, LocalizedString.getInstance().lookup("label.exercise.points"), maxPointsS);
		}
		
		// Only reached with a non-null, non-zero maximum; a maximum up to 1 takes the singular
		// label.
		if (exercise.getMaxPoints() <= 1.0f) {
					return String.format("<p class='exerciseMaxPoints'>%s %s</p>", maxPointsS, LocalizedString.getInstance().lookup("label.exercise.point"));
		} else {
					return String.format("<p class='exerciseMaxPoints'>%s %s</p>", maxPointsS, LocalizedString.getInstance().lookup("label.exercise.points"));
		}
	}
	
	/**
	 * The course language code is lowercased before replacing the placeholder.
	 */
	protected String fillLanguageCode(String html, ILPExercise exercise) {
		return html.replace("${language.code}", exercise.getIssue().getCourse().getLanguageCode().toLowerCase()); 
	}
	
	// Returns a formatted string containing the applicable parent exercise title, group and exerciseId, using a configurable template.
	private String formatExerciseBreadcumb (ILPExercise exercise) {
		String html = null;
		
		try {
			int exerciseGroup = exercise.getGroup();
			ILPIssueDef issue = exercise.getIssue();
			// The template key ends with the group number, for example group 3 reads
			// ILPLabel.breadcrumb.exerciseGroup.3; a missing template returns null so the caller
			// uses its fallback.
			String bookPropertyForExerciseGroup = "ILPLabel.breadcrumb.exerciseGroup." + exerciseGroup;
			
			String htmlTemplate = issue.bookPropertyStringForKey_defaultValue(bookPropertyForExerciseGroup, null);
			if (htmlTemplate == null) {
				return null;
			}
			html = htmlTemplate.replace("${issue.number}", "" + issue.getIssueNumber());
			html = html.replace("${issue.title}", issue.getTitle());
			
			List<ILPClassification> classifications = exercise.getClassifications();
			ILPExercise parentExercise = exercise;
			// An exercise without classifications borrows its parent's, and the parent's
			// classification types then decide which placeholders are filled.
			if (classifications.size() == 0 && exercise.getParent() != null) {
				classifications = exercise.getParent().getClassifications();
				parentExercise = exercise.getParent();
			}
			if (classifications.size() > 0) {
				// For each classification type present, the first matching classification fills
				// ${classificationType_<code>}; the labelled continue moves on to the next type
				// after that first match.
				allClassificationTypes:
				for (ILPClassification.ClassificationType classificationType : ILPClassification.ClassificationType.values()) {
					int classificationTypeCode = classificationType.getCode();
					if (parentExercise.hasClassificationType(classificationType)) {
						for (ILPClassification classification : classifications) {
							if (classification.getClassificationType() == classificationType) {
								html = html.replace("${classificationType_" + classificationTypeCode + "}", "" + classification.localizedName());
								continue allClassificationTypes;
							}
						}
					}
					
				}
			}
			ILPExercise parent = exercise.getParent();
			html = html.replace("${parentExercise.exerciseId}", parent != null ? parent.getExerciseId() : "");
			html = html.replace("${parentExercise.title}", parent != null ? parent.getTitle() : "");
			// After trimming, one trailing separator is removed; for example with separator ">"
			// the text "A > B >" becomes "A > B ". Any exception returns null.
			html = org.apache.commons.lang3.StringUtils.trim(html);
			String breadcrumbSeparator = issue.bookPropertyStringForKey_defaultValue("ILPLabel.breadcrumb.separator", "");
			html = org.apache.commons.lang3.StringUtils.removeEnd(html, breadcrumbSeparator);
			html = removeLeftOverPlaceholders(html);
		} catch (Exception exc) {
			logger.warn("Could not create formatted exercise breadcrumb, reason: " + exc);
			
			return null;
		}
		
        return html;
	}
	
	// Returns the exercise id and title formatted with a configurable template, or null if none is configured.
	private String formatExerciseTitle (ILPExercise exercise) {
		String html = null;
		
		try {
			int exerciseGroup = exercise.getGroup();
			ILPIssueDef issue = exercise.getIssue();
			// The key ends with the group number, as for the breadcrumb; no template yields null
			// and the caller falls back to the raw title.
			String bookPropertyForExerciseGroup = "ILPLabel.title.exerciseGroup." + exerciseGroup;
			
			String htmlTemplate = issue.bookPropertyStringForKey_defaultValue(bookPropertyForExerciseGroup, null);
			if (htmlTemplate == null) {
				return null;
			}
			html = htmlTemplate.replace("${exerciseId}", exercise.getExerciseId());
			String title = exercise.getTitle() == null ? "" : exercise.getTitle();
			html = html.replace("${exercise.title}", title);
			html = org.apache.commons.lang3.StringUtils.trim(html);
			// Uses the breadcrumb separator setting for the same trailing cleanup.
			String breadcrumbSeparator = issue.bookPropertyStringForKey_defaultValue("ILPLabel.breadcrumb.separator", "");
			html = org.apache.commons.lang3.StringUtils.removeEnd(html, breadcrumbSeparator);
			html = removeLeftOverPlaceholders(html);
		} catch (Exception exc) {
			logger.warn("Could not create exercise title, reason: " + exc);
			
			return null;
		}
		
        return html;
	}

	// Removes all text that may look like this: ${ilpsettings.exercice.status} So every text beginning with "${" and entailing a closing "}".
	private String removeLeftOverPlaceholders (String htmlString) {
		// Matches "${", then only word characters, dots and hyphens, then "}"; "${a.b-c}" and
		// "${}" are removed, while "${a b}" stays because a space is not allowed.
		String answerHtml = htmlString.replaceAll("\\$\\{[\\w\\d\\.-]*\\}", "");
		
		return answerHtml;
	}

	/**
	 * Fills the solution chooser in the header: a title, an optional solution entry, then one
	 * entry per sharing transaction. Any unexpected exception returns an empty string, which the
	 * caller then uses as the whole header.
	 */
	private String formatExerciseForSolutionsChooser(String text, ILPExercise exercise) {
		try {
			String result = null ;
			boolean canToggleSolution = ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(exercise) ;
			
			result = text.replace("${solutionList}", loadTemplateWithName("exercise/solutions.html")) ;
			result = result.replace("${copyTooltip}", LocalizedString.nls("label.copy"));
			
			List<ILPSharingTransaction> allTransactions = exercise.getTransactionWithAnswersForExercise() ;
			StringBuffer buffer = new StringBuffer() ;
			ILPSharingTransaction selectedTransaction = exerciseDetailViewController.getAnswerTransaction() ;
			
			// With no transaction selected and no solution permission, the first transaction with
			// answers is preselected.
			if (selectedTransaction == null && allTransactions.size() > 0 && !canToggleSolution) selectedTransaction = allTransactions.get(0) ;
			
			// Use activeTransaction name or localized "solution" as title.
			String displayTitle = selectedTransaction != null && (!selectedTransaction.getSharedAnswers(exercise).isEmpty()) ? HTMLUtils.stringByEncodingHTMLEntities(selectedTransaction.displayName()) : LocalizedString.getInstance().lookup("label.tooltip.solution") ;
			
			// The title is the selected transaction's encoded display name when it has shared
			// answers for this exercise, otherwise the localized solution label.
			result = result.replace("${solutionTitle}", displayTitle) ;
			
			// Without transactions the caret and list are hidden; with transactions ${hideCaret}
			// stays and is removed by the final cleanup.
			if (allTransactions.isEmpty()) {
				result = result.replace("${hideCaret}", "gHidden") ;
				result = result.replace("${hideList}", "display:none") ;
			} else {
				result = result.replace("${hideList}", "") ;
			}
			
			try {
				// Offer the solution entry only if correct answers exist and toggling the solution is permitted.
				List<ILPAnswer> correctAnswers = ILPCourseManager.instance().fetchAnswersWithType_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, exercise) ;

				// The solution entry needs stored correct answers, solution permission and answer
				// toggling allowed, and it is marked selected when no transaction is selected.
				if (!correctAnswers.isEmpty() && canToggleSolution && ILPBookHelper.isAllowedToggleAnswersForExercise(exercise)) {
					String answerLink = "solution/";
					
					String itemTitle = LocalizedString.getInstance().lookup("label.tooltip.solution");
					String item = "<li><a href=\"http://localhost/showAnswer/${answerLink}\" class=\"pDropdownListItem pjsCommandDropdown ${cssClass}\">${displayTitle}</a></li>".replace("${displayTitle}", itemTitle).replace("${answerLink}", answerLink);
					
					item = (selectedTransaction == null) ? item.replace("${cssClass}", "dropdown-selected") : item.replace("${cssClass}", "");
					buffer.append(item);
					buffer.append("\n");
				}
            } catch (final PersistenceException exc) {
				logger.warn("Could not fetch user answer for solution dropdown, reason: " + exc);
			}
			
			for (ILPSharingTransaction transaction : allTransactions) {
				try {
					// Each entry links to the shared answers of its transaction pk; a failure on
					// one transaction is logged and the rest are still listed.
					String answerLink = "shared?transaction=" + transaction.getPk() ;
					   
					String item = "<li><a href=\"http://localhost/showAnswer/${answerLink}\" class=\"pDropdownListItem pjsCommandDropdown ${cssClass}\">${displayTitle}</a></li>".replace("${displayTitle}", HTMLUtils.stringByEncodingHTMLEntities(transaction.displayName())).replace("${answerLink}", answerLink);
				 
				   // Selection is matched by reference identity with the selected transaction
				   // object.
				   item = (transaction == selectedTransaction) ? item.replace("${cssClass}", "dropdown-selected") : item.replace("${cssClass}", "");
				   buffer.append(item);
				   buffer.append("\n");
				} catch (Exception exc) {
					logger.warn("Could not add sharing transaction to solution list, reason: ", exc);
				}
			}
			
			result = result.replace("${solutions}", buffer.toString());
			
			return result ;
		} catch (Exception exc) {
			logger.error("Could not format exerciseSolutions for exercise: " + exercise, exc) ;
		}
		
		return "" ;
	}

	// ----------------------------------------------------------------------------------------------------------------------------------
	// Getters and setters.
	public boolean isExternalWindowOpen() { return externalWindowOpen; }
	
	/**
	 * Only read during page building, so it affects the next load.
	 */
	public void setExternalWindow(boolean externalWindow) { this.externalWindowOpen = externalWindow; }
	
	/**
	 * Without a controller, silent mode is off.
	 */
	public boolean isSilentModus() {
		return exerciseDetailViewController != null ?
			   exerciseDetailViewController.isSilentModus() :
				   false;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------------------
	// Stubs to be overridden by subclasses if necessary
	
	protected String decodeAnswerText(String htmlText) {
		// Identity by default; subclasses decode the page's stored answer format here.
		return htmlText ;
	}
	
	/**
	 * No-op by default; subclasses add work to run after the page is loaded.
	 */
	public void finalizeLoadExercise(ILPExercise exercise) throws SystemException {		
	}
	
	/**
	 * When overridden to true, the quiz evaluation group hides both the user-answer and solution
	 * toggles.
	 */
	public boolean hideSolutionAlways() { return false; }
	
	// Called when an answer is updated and rated; null means the answer is not rated as correct or wrong.
	protected Boolean isAnswerCorrect(ILPAnswer answer) { return null; }
	
	/**
	 * With false, the share button is never offered for this strategy.
	 */
	protected boolean isSharingSupported() { return false; }
	
	/**
	 * No-op by default; subclasses push a stored answer into the page here.
	 */
	public void loadAnswer(ILPAnswer answer) throws PersistenceException {		
	}
	
   /************************************************************************************************************  
	* Stubs to be overridden by platform specific subclass							  							        *
	*************************************************************************************************************/
	public void resizeTo(int width, int height) {		
	}
}
