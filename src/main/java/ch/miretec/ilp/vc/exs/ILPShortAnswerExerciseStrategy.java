/*
 * Renders a short-answer exercise as HTML and checks a typed answer against a stored correct
 * answer. The load method picks one answer per question according to the display mode. Depending
 * on usePlainText, it either escapes the answer as plain text or passes its HTML through
 * unchanged, wraps it in an editable textarea or div, and hands the assembled markup to the
 * inherited template-filling routine. isAnswerCorrect strips markup and all whitespace from both
 * texts before delegating the comparison to the question's correction strategy. Set usePlainText
 * before loading, since it selects both the template file and how answers are encoded.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.exs.corr.ILPAbstractCorrectionStrategy;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPShortAnswerExerciseStrategy extends ILPAbstractExerciseStrategy {

	private static ILogger logger = ILPLogManager.getLogger(ILPShortAnswerExerciseStrategy.class) ;
		
	
	/**
	 * When true, answers appear as escaped plain text in a textarea using the plain-text template;
	 * otherwise the raw answer HTML goes into a contenteditable div.
	 */
	private boolean usePlainText ;
	
	
	private static final String htmlTemplateFilenamePlainText = "exercisePlainAnswerTemplate.html" ;
	private static final String htmlTemplateFilenameShortAnswer = "exerciseShortAnswerTemplate.html" ;

	@Override
	protected boolean isSharingSupported() {
		return true;
	}
	

	@Override
	public void loadExercise_answerDisplayMode (ILPExercise exercise, ExerciseAnswerDisplayMode displayMode) throws PersistenceException {
        
        String templateFilename = usePlainText?htmlTemplateFilenamePlainText:htmlTemplateFilenameShortAnswer ;
        
        // This class is only used in the non-plain solution view, where the answer is wrapped in a
        // paragraph carrying it.
        String answerClass = displayMode==ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER?"":"Loesung" ;

        StringBuffer buffer = new StringBuffer(400) ;
        // tempBuffer gathers the blocks of all questions across loop iterations; buffer starts
        // with the exercise text and finally receives everything.
        StringBuffer tempBuffer = new StringBuffer(400);

        if ((exercise.getText() != null) && exercise.getText().length() > 0) {
            String innerHtml = String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", exercise.getText()) ;
            buffer.append(innerHtml);
        }
        
        for (ILPQuestion question: exercise.getQuestions()) {
        	
			ILPAnswer answer = null;
        	// In silent mode, or without a display mode, no answer is fetched, so every question
        	// shows an empty field.
        	if (!isSilentModus() && displayMode != null) {
				switch (displayMode) {
					case EXERCISE_ANSWER_USER:
						answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER,
								question);
						/*
						 * If the user has not yet filled in an answer, show the template answer.
						 */
						if (answer == null || answer.getText() == null || StringUtils.isEmpty(answer.getText())) {
							answer = exerciseDetailViewController
									.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, question);
							if (answer != null) {
								// Clears the deleted flag on the template answer shown in place of
								// the missing user answer.
								answer.setAnswerDeleted(false);
							}
						}
						break;

					case EXERCISE_ANSWER_SOLUTION:
						answer = fetchCorrectOrSharedAnswerForQuestion(question);
						break;

					case EXERCISE_ANSWER_CORRECTED:
						answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER,
								question);
						break;

					default:
						break;
				}
        	}
        		
			if (question.getText() != null) {
				String questionHtml = String.format(Locale.ENGLISH, "<div class='questionText'>%s</div>", question.getText());
				tempBuffer.append(questionHtml);
			}
        	
			StringBuffer answerBuffer = new StringBuffer(400);
				
			String answerHtml = "" ;
			if ((answer != null) && StringUtils.isNotEmpty(answer.getText())) {
				if (usePlainText) {
					// Converts the HTML to plain text, then escapes it so characters such as < or
					// & display literally inside the textarea instead of being parsed.
					answerHtml = StringEscapeUtils.escapeHtml4(HTMLUtils.stringByConvertingHTMLToPlainText(answer.getText()));
				} else {
					answerHtml = answer.getText() ;
				}
			}

			String answerSuffixHtml = "" ;
			if (displayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
				// In the corrected view a rating image follows the answer; the solution paragraph
				// wrapping below is not applied in this mode.
				answerSuffixHtml = formatRateImgTag(answer) ;
			} else if (displayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION && !usePlainText){
				answerHtml = String.format("<p class='%s'>%s</p>", answerClass, answerHtml);
			}

			answerBuffer.append("<div>");

			boolean contentEditable = question.propertyBoolean_defaultValue("ContentEditable", true) ;
			// Editing is allowed only in the user's own view, when the question's ContentEditable
			// property (default true) holds, and outside silent mode.
			boolean userMayEdit = (displayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) & contentEditable & !isSilentModus() ;
			String editableFieldStyleClassString = userMayEdit?"editableField":"" ;

			if (usePlainText) {
				// The id keeps the literal ${question.reference} placeholder, which is substituted
				// once the block has been added to tempBuffer.
				answerBuffer.append(String.format("<textarea id='content-${question.reference}' contenteditable='%s' autocomplete='off' autocorrect='off' autocapitalize='off' spellcheck='false' class='shortTextEntry noAnnotationInside %s'>%s</textarea>%s",
						ConverterUtil.convertBooleanToString(userMayEdit), editableFieldStyleClassString, answerHtml, answerSuffixHtml));
			} else {
				answerBuffer.append(String.format("<div id='content-${question.reference}' contenteditable='%s' class='shortTextEntry noAnnotationInside %s'>%s%s</div>",
						ConverterUtil.convertBooleanToString(userMayEdit), editableFieldStyleClassString, answerHtml, answerSuffixHtml));
			}

			if (exerciseDetailViewController.shouldShowCopySolutionButton()) {
				answerBuffer.append("<div class='right'>");
				addToolbarCopySolution(answerBuffer, exercise);
				answerBuffer.append("</div>");
			}
			answerBuffer.append("</div>");

        	this.fillAnswerBlock_answerHtml(tempBuffer, answerBuffer.toString());
            
            // Substitutes the placeholder across the whole accumulated buffer; earlier questions
            // were already substituted, so only the current question's occurrences remain.
            String tempBufferString = tempBuffer.toString().replace("${question.reference}", question.getReference()) ;
            tempBuffer.setLength(0);
            tempBuffer.append(tempBufferString) ;
            
        } //  for (ILPQuestion question ...

        this.fillAnswerBlock_answerHtml(buffer, tempBuffer.toString());
        
        // Hands the assembled HTML and chosen template to the inherited routine that fills the
        // placeholders and loads the web view.
        this.fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, templateFilename, buffer, displayMode) ;
		
	} // loadExercise_answerDisplayMode
	
	
	@Override
	public Boolean isAnswerCorrect (ILPAnswer answer) {

        ILPCourseManager courseManager  = ILPCourseManager.instance() ;
    	ILPQuestion question = answer.getQuestion() ;

        ILPAnswer correctAnswer = null ;
        try {
        	// Looks up the correct answer carrying the same number as the given answer under its
        	// question; a persistence failure is only logged and then treated as no correct
        	// answer.
        	correctAnswer = courseManager.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, answer.getNumber(), question);
        } catch (PersistenceException persistenceException) {
        	logger.error("Could not fetch solution answer from question: " + question) ;
        }

        if (correctAnswer != null) {

        	String answerText = StringHelper.trim(answer.getText());
            String correctAnswerText = StringHelper.trim(correctAnswer.getText());

        	String answerPlain = HTMLUtils.stringByConvertingHTMLToPlainText(answerText);
        	String correctAnswerPlain = HTMLUtils.stringByConvertingHTMLToPlainText(correctAnswerText);
        	
            // Whitespace and newlines are removed from both sides, so "4 2" and "42" reach the
            // strategy as the same string; the question's correction argument configures the
            // comparison.
            ILPAbstractCorrectionStrategy correctionStrategy = question.createCorrectionStrategy(StringHelper.removeAllWhitespaceAndNewlines(answerPlain), StringHelper.removeAllWhitespaceAndNewlines(correctAnswerPlain), question.getCorrectionArgument());

        	return correctionStrategy.isAnswerCorrect() ;
        	
        } else {
        	
        	// null means correctness cannot be judged because no correct answer exists.
        	return null ;
        	
        }

	}
	
	
	@Override
	protected  String extractMatchingAnswerTextFrom_forQuestionReference(String answerText, String questionReference) {
		// The whole answer text belongs to the one question, so nothing needs extracting.
		return answerText ;
	}
	
	

	// Getter / Setter
	// ---------------
	public boolean isUsePlainText() {
		return usePlainText;
	}

	
	public void setUsePlainText(boolean usePlainText) {
		this.usePlainText = usePlainText;
	}

	
	// Constructor
	// -----------
	public ILPShortAnswerExerciseStrategy() {
		// Marks this exercise type as evaluated automatically.
		autoEvaluating = true ;
	}
}
