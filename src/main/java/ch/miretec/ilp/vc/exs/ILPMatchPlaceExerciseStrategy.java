/*
 * Renders a place-matching question as HTML. Each {key} in the question text becomes an empty
 * target span, and each correct answer of the form key=value gives a draggable pool span. The
 * user's saved answers are then put into the matching targets. User answers come from the detail
 * view controller when one is set, otherwise from the course manager, and are dropped in silent
 * mode. Targets close with an uppercase </SPAN> so the fill regexes can tell them apart from
 * inserted spans. That tag is lowercased as the last step. The exercise-level method runs this for
 * every question and keeps only the question part.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Place-matching strategy: the keyboard flag goes to the superclass, and keyboard, reusable and
 * exerciseDetailViewController are inherited state read here.
 */
public class ILPMatchPlaceExerciseStrategy extends ILPMatchExerciseStrategy {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPMatchPlaceExerciseStrategy.class);

	// -------------------------------------------------------------------------------
	// Creating

	ILPMatchPlaceExerciseStrategy(boolean keyboard) {		
		super(keyboard);
	}

	// -------------------------------------------------------------------------------
	// Formating the Exercise

    @Override
    public void formatEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_placeholderMulti_showCorrection_fillEmptyPlaceholders(ILPQuestion question,
                                                                                                                                                                                                                           List<ILPAnswer> correctAnswers,
                                                                                                                                                                                                                           StringBuffer questionBuffer,
                                                                                                                                                                                                                           StringBuffer answerBuffer,
                                                                                                                                                                                                                           String answerItemClass,
                                                                                                                                                                                                                           String answerFieldClass,
                                                                                                                                                                                                                           String answerGroupCssClass,
                                                                                                                                                                                                                           boolean contenteditable,
                                                                                                                                                                                                                           boolean randomized,
                                                                                                                                                                                                                           boolean placeholderMulti,
                                                                                                                                                                                                                           boolean showCorrection,
                                                                                                                                                                                                                           boolean fillEmptyPlaceholders) throws PersistenceException {
		// The multi variant puts a running index into each id while building it. The single
		// variant writes a marker and renumbers it afterwards, and each of its user answers
		// matches only the target carrying that answer's number.
		if (placeholderMulti) {
            this.formatMultiEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_showCorrection_fillEmptyPlaceholders(question,
                    correctAnswers,
                    questionBuffer,
                    answerBuffer,
                    answerItemClass,
                    answerFieldClass,
                    answerGroupCssClass,
                    contenteditable,
                    randomized,
                    showCorrection,
                    fillEmptyPlaceholders);
		} else {
		    this.formatSingleEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_fillEmptyPlaceholders(question,
		            correctAnswers,
		            questionBuffer,
		            answerBuffer,
		            answerItemClass,
		            answerFieldClass,
		            answerGroupCssClass,
		            contenteditable,
		            randomized,
		            showCorrection,
		            fillEmptyPlaceholders);
		}
	}
	
	/**
	 * Multi variant: several correct answers may share a key, and several user answers can be
	 * appended into one target of that key.
	 */
	private void formatMultiEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_showCorrection_fillEmptyPlaceholders(ILPQuestion question,
            List<ILPAnswer> correctAnswers,
            StringBuffer questionBuffer,
            StringBuffer answerBuffer,
            String answerItemClass,
            String answerFieldClass,
            String answerGroupCssClass,
            boolean contenteditable,
            boolean randomized,
            boolean showCorrection,
            boolean fillEmptyPlaceholders) throws PersistenceException {

        String text = question.getText();

        if (text == null) {
            text = "";
        }

        List<ILPAnswer> userAnswers = this.exerciseDetailViewController != null ?
                this.exerciseDetailViewController
                        .fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question) :
                ILPCourseManager.instance()
                        .fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);

        // In silent mode user answers are ignored, so all targets stay empty and usedInUser is
        // false for every answer when the pool is built.
        if (this.isSilentModus()) {
            userAnswers = new ArrayList<>();
        }

        // Counts correct answers per key. For example, answers A=x, A=y and B=z give A→2 and B→1.
        // That count becomes data-max-answers on the target when the controller uses bonus rating.
        final Map<String, Integer> countInQuestionMap = new HashMap<>();

        for (ILPAnswer answer : correctAnswers) {
            String key = StringHelper.extractStringFrom_until(answer.getText(), "=");

            if (countInQuestionMap.containsKey(key)) {
                countInQuestionMap.put(key, countInQuestionMap.get(key) + 1);
            } else {
                countInQuestionMap.put(key, 1);
            }
        }

        // answerCounter is the position of the answer in correctAnswers and forms the last segment
        // of its ids.
        int answerCounter = 0;
		for (ILPAnswer answer : correctAnswers) {
			String key = StringHelper.extractStringFrom_until(answer.getText(),"=");
			String value = StringHelper.extractStringFrom_after(answer.getText(),"=");
			
			if (value == null) {
                value = "";
            }

            int correctAnswerNumber = answer.getNumber();
			// The id layout is reference#number#key#index, for example Q1#3#A#0 for correct answer
			// 3 with key A at position 0. The fill regex depends on this layout.
			String contentEditableAnswerId = String.format("%s#%d#%s#%d", question.getReference(), correctAnswerNumber, key, answerCounter);
			String regexForSearchForContentEditable = String.format("{%s}", key);
			String contentEditable = String.format("<span id='%s' class='%s noAnnotationInside' contenteditable='false'%s></SPAN>",
                    contentEditableAnswerId,
                    answerFieldClass,
                    this.exerciseDetailViewController != null && this.exerciseDetailViewController.isBonusRatingType() ?
                                String.format(Locale.ENGLISH, " data-max-answers='%d'", countInQuestionMap.get(key)) :
                                "");
			// String.replace swaps every literal {key} occurrence, not a regex. With duplicate
			// keys, the first answer for a key takes all of that key's placeholders, so the ids
			// carry its number and index. Later answers with the same key replace nothing but can
			// still add pool items.
			text = text.replace(regexForSearchForContentEditable, contentEditable);

			// Looked up with the inherited check of whether some user answer already refers to
			// this correct answer number.
			boolean usedInUser = userAnswers_containCorrectAnswerNumber(userAnswers, correctAnswerNumber);
			
			// A pool item is offered only in drag mode, not keyboard mode, and only if answers are
			// reusable or this one is not yet used by the user.
			if (!this.keyboard && (this.reusable || !usedInUser)) {
                String answerDraggableId = String.format("%s#%d#%s#%d", question.getReference(), correctAnswerNumber, key, answerCounter);

				// An answer with nothing after '=' got value "" above and gets no pool item.
				if (value.length() > 0) {
                    String answerDraggable = String.format("<span id='%s' class='%s noAnnotationInside'>%s</span>",
                            answerDraggableId, answerItemClass, value);
					answerBuffer.append(String.format(Locale.ENGLISH, "\n\t%s", answerDraggable));
				}
			}

			answerCounter++;
		}

		// Each saved user answer is merged into the text in list order. Answers with null text are
		// skipped before any parsing.
		for (ILPAnswer answer : userAnswers) {
            if (answer.getText() == null) {
                continue;
            }

			String value = StringHelper.extractStringFrom_after(answer.getText(),"=");
			// A blank or -1 value means nothing was chosen and is skipped. The exception is a
			// wrong answer while correction is shown: it is still inserted, so its rating image
			// appears.
			if (!showCorrection || answer.isCorrect()) {
                if (StringUtils.isBlank(value) || "-1".equals(value)) {
                    continue;
                }
			}

			text = fillMultiUserAnswer_answerFieldClass_answerItemClass_withQuestionText(answer, answerFieldClass, answerItemClass, text, showCorrection);
		}

		// Only targets with no content end exactly in '></SPAN>, with the tag's last attribute
		// quote right before it. They get four non-breaking spaces. Filled targets have content
		// before </SPAN> and stay as they are.
		if (fillEmptyPlaceholders) {
			text = text.replace("'></SPAN>","'>&nbsp;&nbsp;&nbsp;&nbsp;</span>");
		}
        // After all regex work is done, the remaining uppercase closing tags of the targets are
        // normalized.
        text = text.replace("</SPAN>","</span>");
		questionBuffer.append(text);
		
	}

	/**
	 * Single variant: ids end with a marker that is later turned into a running sequence instead
	 * of an index.
	 */
	private void formatSingleEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_fillEmptyPlaceholders(ILPQuestion question,
            List<ILPAnswer> correctAnswers,
            StringBuffer questionBuffer,
            StringBuffer answerBuffer,
            String answerItemClass,
            String answerFieldClass,
            String answerGroupCssClass,
            boolean contenteditable,
            boolean randomized,
            boolean showCorrection,
            boolean fillEmptyPlaceholders) throws PersistenceException {
		String text = question.getText();

        if (text == null) {
            text = "";
        }

        String answerPoolText = "";

		List<ILPAnswer> userAnswers = this.exerciseDetailViewController != null ?
                this.exerciseDetailViewController
                        .fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question) :
                ILPCourseManager.instance()
                        .fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);

		if (this.isSilentModus()) {
            userAnswers = new ArrayList<>();
        }

		// the placeholder is replaced by a running sequence once all answers are formatted
		for (ILPAnswer answer : correctAnswers) {
			String key = StringHelper.extractStringFrom_until(answer.getText(), "=");
			String value = StringHelper.extractStringFrom_after(answer.getText(), "=");
			
			int correctAnswerNumber = answer.getNumber();
			// Four pound signs hold the place of the index segment in both the target and pool ids
			// until renumbering.
			String formatPlaceholder = "\u00A3\u00A3\u00A3\u00A3";
			String contentEditableAnswerId = String.format("%s#%d#%s#%s", question.getReference(), correctAnswerNumber,
                    key, formatPlaceholder);
			String regexForSearchForContentEditable = String.format("{%s}", key);
			String contentEditable = String.format("<span id='%s' class='%s noAnnotationInside' contenteditable='false'></SPAN>", contentEditableAnswerId, answerFieldClass);
			text = text.replace(regexForSearchForContentEditable, contentEditable);

			boolean usedInUser = userAnswers_containCorrectAnswerNumber(userAnswers, correctAnswerNumber);
			
			if (!this.keyboard && (this.reusable || !usedInUser)) {
                String answerDraggableId = String.format("%s#%d#%s#%s", question.getReference(), correctAnswerNumber, key, formatPlaceholder);
				
				if (value.length() > 0) {
                    String answerDraggable = String.format("<span id='%s' class='%s noAnnotationInside'>%s</span>",
                            answerDraggableId, answerItemClass, value);
                    // Pool items are collected in a local string and not in answerBuffer, because
                    // their markers must be renumbered first.
                    answerPoolText+= String.format("\n\t%s", answerDraggable);
				}
			}
		}
		
		// The question text and the pool string are numbered separately, each sequence starting at
		// 0.
		text = replaceText_placeholder_bySequenceStartingAt(text, "\u00A3\u00A3\u00A3\u00A3", 0);
		answerPoolText = replaceText_placeholder_bySequenceStartingAt(answerPoolText, "\u00A3\u00A3\u00A3\u00A3", 0);

		for (ILPAnswer answer : userAnswers) {
			String value = StringHelper.extractStringFrom_after(answer.getText(),"=");
			
			// This uses the same skip rule as the multi variant: blank or -1 values are dropped
			// unless a wrong answer is shown with correction.
			if (!showCorrection || answer.isCorrect()) {
                if (StringUtils.isBlank(value) || "-1".equals(value)) {
                    continue;
                }
			}

			text = fillSingleUserAnswer_answerFieldClass_answerItemClass_withQuestionText(answer, answerFieldClass, answerItemClass, text, showCorrection);
		}
		
		// The pool reaches answerBuffer only after its markers are numbered.
		answerBuffer.append(answerPoolText);

		if (fillEmptyPlaceholders) {
			text = text.replace("'></SPAN>","'>&nbsp;&nbsp;&nbsp;&nbsp;</span>");
		}
        text = text.replace("</SPAN>","</span>");
        questionBuffer.append(text);

	}

    /**
     * Parses the user answer as key=number and fetches the correct answer with that number from
     * the course manager. It builds a span with that answer's value, plus a rating image when
     * showCorrection is set. The span goes into the first target whose id has the user's key. If
     * no correct answer exists, the span is inserted with an empty key and value.
     */
    private String fillMultiUserAnswer_answerFieldClass_answerItemClass_withQuestionText(ILPAnswer userAnswer,
                                                                                         String answerFieldClass,
                                                                                         String answerItemClass,
                                                                                         String text,
                                                                                         boolean showCorrection) throws PersistenceException {

		ILPCourseManager courseManager = ILPCourseManager.instance();
		ILPQuestion question = userAnswer.getQuestion();

		String userAnswerKey = StringHelper.extractStringFrom_until(userAnswer.getText(),"=");
		String userValue = StringHelper.extractStringFrom_after(userAnswer.getText(),"=");
		// A blank number becomes -1 and is still used for the lookup.
		int userAnswerNumber = StringUtils.isNotBlank(userValue) ? StringHelper.parseInt(userValue) : -1;
		ILPAnswer correctAnswer = courseManager.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, userAnswerNumber , question);

		String correctKey = "";
		String correctValue = "";
		
		if (correctAnswer != null) {
			correctKey = StringHelper.extractStringFrom_until(correctAnswer.getText(),"=");
			correctValue = StringHelper.extractStringFrom_after(correctAnswer.getText(),"=");
		}

		int counter = 0;
		String result;
		
		// The index segment of the inserted span's id is always 0, unlike the target ids.
		String userContenteditableId = String.format("%s#%d#%s#%d", question.getReference(), userAnswerNumber, correctKey,counter);
		
		String rateImgTag = "";
		if (showCorrection) {
			rateImgTag = formatRateImgTag(userAnswer);
		}
		
		String userAnswerContentEditable = String.format("<span id='%s' class='%s noAnnotationInside'>%s%s</span>", userContenteditableId,  answerFieldClass, correctValue, rateImgTag);

		// update Question
		String placeholdersId =  String.format("%s#%s#%s#", question.getReference(), "[^#]+?", userAnswerKey);
		// The id part matches the reference, any number segment, the user's key and any suffix.
		// For example, user answer A=3 on question Q1 matches target Q1#5#A#0. Group 1 lazily
		// captures the target's content up to the first uppercase </SPAN>. Inserted spans close
		// with a lowercase </span>, which this case-sensitive regex does not stop at, so a second
		// answer for key A is appended after the first.
		String placeHolderRegex =
				String.format("<span id='%s[^']*?' class='%s noAnnotationInside'[^>]*?>([^\n]*?)<\\/SPAN>",
						placeholdersId,
						answerFieldClass);
		final Pattern placeHolderRegexPattern = Pattern.compile(placeHolderRegex);
		final Matcher placeHolderRegexMatcher = placeHolderRegexPattern.matcher(text);

		// only the first matching placeholder gets the user answer
		if (placeHolderRegexMatcher.find()) {
			// find() stops at the first target of this key, so further targets with the same key
			// do not receive this answer.
			final int startIndex = placeHolderRegexMatcher.start(1);
			final int endIndex = placeHolderRegexMatcher.end(1);
			final String matchedString = StringHelper.substringWithRange(text, startIndex,endIndex);
			// The target's existing content is kept, and the new span is added after it.
			final String replaceString = matchedString.concat( userAnswerContentEditable );
			text = StringHelper.stringByReplacingCharactersInRange_withString(text, startIndex, endIndex, replaceString);
		}
		
		result = text;

		return result;
	}
	
	/**
	 * Works like the multi fill, except that the target id must end with this user answer's own
	 * number. For example, user answer 2 with key A matches Q1#5#A#2 and not Q1#5#A#0.
	 */
	private String fillSingleUserAnswer_answerFieldClass_answerItemClass_withQuestionText(ILPAnswer userAnswer,
                                                                                          String answerFieldClass,
                                                                                          String answerItemClass,
                                                                                          String text,
                                                                                          boolean showCorrection) throws PersistenceException {

		ILPCourseManager courseManager = ILPCourseManager.instance();
		ILPQuestion question = userAnswer.getQuestion();

		String userAnswerKey = StringHelper.extractStringFrom_until(userAnswer.getText(),"=");
		String userValue = StringHelper.extractStringFrom_after(userAnswer.getText(),"=");
		int userAnswerNumber = StringUtils.isNotBlank(userValue) ? StringHelper.parseInt(userValue) : -1;
		ILPAnswer correctAnswer = courseManager.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, userAnswerNumber , question);

		String correctKey = "";
		String correctValue = "";
		
		if (correctAnswer != null) {
			correctKey = StringHelper.extractStringFrom_until(correctAnswer.getText(),"=");
			correctValue = StringHelper.extractStringFrom_after(correctAnswer.getText(),"=");
		}

		// This is the user answer's own number, compared with the sequence segment that the single
		// variant wrote into target ids.
		int answerNumber = userAnswer.getNumber();
		int counter = 0;
		String result;
		
		String userContenteditableId = String.format("%s#%d#%s#%d", question.getReference(), userAnswerNumber, correctKey,counter);
		
		String rateImgTag = "";
		if (showCorrection) {
			rateImgTag = formatRateImgTag(userAnswer);
		}
		
		String userAnswerContentEditable = String.format("<span id='%s' class='%s noAnnotationInside'>%s%s</span>", userContenteditableId,  answerFieldClass, correctValue, rateImgTag);

		// update Question
		String placeholdersId =  String.format("%s#%s#%s#%s", question.getReference(), "[^#]+?", userAnswerKey, answerNumber);
		// Here the id must match exactly up to the closing quote, with no [^'] suffix allowed.
		String placeHolderRegex =
				String.format("<span id='%s' class='%s noAnnotationInside'[^>]*?>([^\n]*?)<\\/SPAN>",
						placeholdersId,
						answerFieldClass);
		final Pattern placeHolderRegexPattern = Pattern.compile(placeHolderRegex);
		final Matcher placeHolderRegexMatcher = placeHolderRegexPattern.matcher(text);

		// only the first matching placeholder gets the user answer
		if (placeHolderRegexMatcher.find()) {
			final int startIndex = placeHolderRegexMatcher.start(1);
			final int endIndex = placeHolderRegexMatcher.end(1);
			final String matchedString = StringHelper.substringWithRange(text, startIndex,endIndex);
			final String replaceString = matchedString.concat( userAnswerContentEditable );
			text = StringHelper.stringByReplacingCharactersInRange_withString(text, startIndex, endIndex, replaceString);
		}
		
		result = text;

		return result;
	}

	/**
	 * Writes each question of the exercise into result inside an answerBlock div followed by
	 * <hr/>. The answer pool goes to a throwaway buffer, so only the question text with its
	 * targets is kept.
	 */
	@Override
	protected void formatHTMLExerciseQuestions_intoBuffer(ILPExercise exercise, StringBuffer result) {
		for (ILPQuestion question : exercise.getQuestions()){
			StringBuffer itemBuffer = new StringBuffer();
		   	itemBuffer.append("<div class='answerBlock'>");
		   	try {
	   		    List<ILPAnswer> correctAnswers = question.getCorrectAnswersPossiblyRandomized();
	   		    // The target class is placeholder-multi when hasMultipleAnswerKeys reports shared
	   		    // keys, and the same flag picks the multi variant.
	   		    boolean placeholderMulti = hasMultipleAnswerKeys(correctAnswers);
	   		    String answerFieldClass = placeholderMulti?"placeholder-multi":"placeholder";

	   		    boolean contenteditable = !isSilentModus(); 
			    // The fixed arguments are: no randomizing, no correction images, and empty targets
			    // padded with spaces.
			    formatEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_placeholderMulti_showCorrection_fillEmptyPlaceholders(question,
			    		correctAnswers,
			    		itemBuffer,
			    		new StringBuffer(),
                        "answer-place",
                        answerFieldClass,
                        "answer-place",
			    		contenteditable,
			    		false,
			    		placeholderMulti,
			    		false,
			    		true);
		   	} catch (PersistenceException e) {
		   		// On a persistence error the question is only logged. Its div is still closed and
		   		// appended, possibly empty.
		   		logger.error("Could not format questions as html",e);
		   	}
		   	itemBuffer.append("</div>");
		   	String itemContent = itemBuffer.toString();
			// Removes any ${answerBlock} token that is still in the rendered question.
			itemContent = itemContent.replace("${answerBlock}", "");
	   		result.append(String.format(Locale.ENGLISH, " %s<hr/>", itemContent));
		}

	}

}
