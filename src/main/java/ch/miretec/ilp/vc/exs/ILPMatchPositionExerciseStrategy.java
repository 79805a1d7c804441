/*
 * Renders an ordering exercise as the question text followed by an HTML list. A user answer
 * stores, before '=', the number of a correct answer, and the correct answer's text after '=' is
 * what gets shown. The editable form lists the user's saved order when non-deleted user answers
 * exist, otherwise the possibly randomized correct answers of the question. The solution form
 * lists the given correct answers in order. formatHTMLAnswer renders one user answer as the value
 * of its correct answer.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.List;
import java.util.Locale;

public class ILPMatchPositionExerciseStrategy extends ILPMatchExerciseStrategy {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPMatchPositionExerciseStrategy.class);

	// -------------------------------------------------------------------------------
	// Creating

	ILPMatchPositionExerciseStrategy(boolean keyboard) {
		super(keyboard);
		
		// Sets the inherited dragPosition flag; apart from this, construction is the superclass's.
		this.dragPosition = true;
		
	}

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
		ILPCourseManager.instance();
		
		questionBuffer.append(question.getText());
		questionBuffer.append(String.format(Locale.ENGLISH, "<ul class='%s noAnnotationInline'>", answerGroupCssClass));

		int counter = 0;

		// Only user answers not marked deleted are fetched, and their list order is the order
		// shown.
		List<ILPAnswer> alreadyAnswered = this.exerciseDetailViewController.fetchAnswersWithType_question_deleted(
                ILPAnswer.AnswerType.ANSWER_TYPE_USER, question, false);
				
		// user answers already placed keep their order, otherwise the correct answers are listed
		if (alreadyAnswered.size() > 0) {
	        // The text before '=' in each user answer is the number of the correct answer placed
	        // at this position.
	        for (ILPAnswer answer : alreadyAnswered) {
                int userAnswerNumber = StringHelper
                        .parseInt(StringHelper.extractStringFrom_until(answer.getText(), "="));
                ILPAnswer correctAnswer = this
                        .fetchAnswerWithType_number_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,
                                        userAnswerNumber,
                                        question.getReference(),
                                        question.getExercise());

                String rateImgTag = "";

                // The counter advances only when a correct answer is found, so the item ids stay
                // contiguous. For example, the first found item for answer 4 of Q2 gets Q2#4#0.
                // Answers with no match are logged and left out of the list.
                if (correctAnswer != null) {
                    String contentEditableItemId = String.format("%s#%d#%d", question.getReference(), userAnswerNumber,
                            counter++);
                    String contentEditableItem = StringHelper.extractStringFrom_after(correctAnswer.getText(), "=");

                    if (showCorrection) {
                        rateImgTag = formatRateImgTag(answer);
                    }

                    questionBuffer.append(String.format(Locale.ENGLISH, "<li id='%s'>%s%s</li>", contentEditableItemId,
                            contentEditableItem, rateImgTag));
                } else {
                    logger.warn("Exercise has no correct answer: " + question.getExercise().getExerciseId());
                }
	        }
		} else {
	        // With no saved order, the question's own correct answers are listed, possibly
	        // randomized, with ids reference#number#index and no rating images. The correctAnswers
	        // argument is not used on this path.
	        for (ILPAnswer answer : question.getCorrectAnswersPossiblyRandomized()) {
                int correctAnswerNumber = answer.getNumber();
                String contentEditableItemId = String.format("%s#%d#%d", question.getReference(), correctAnswerNumber,
                        counter++);
                String contentEditableItem = StringHelper.extractStringFrom_after(answer.getText(), "=");
                questionBuffer.append(String.format(Locale.ENGLISH, "<li id='%s'>%s</li>", contentEditableItemId,
                        contentEditableItem));
	        }
		}

		questionBuffer.append("</ul>");
	}
	
	@Override
	public void formatSolutionQuestion_withCorrectAnswers_answerFieldClass_answerGroupCssClass_intoQuestionBuffer(
			ILPQuestion question,
	        List<ILPAnswer> correctAnswers,
	        String answerFieldClass,
	        String answerGroupCssClass,
	        StringBuffer questionBuffer) {
		// Solution view: the items carry no ids, and the order is exactly that of correctAnswers.
		questionBuffer.append(question.getText());
		questionBuffer.append(String.format(Locale.ENGLISH, "<ul class='%s noAnnotationInline'>", answerGroupCssClass));
				
		for (ILPAnswer answer : correctAnswers) {
            String contentEditableItem = StringHelper.extractStringFrom_after(answer.getText(), "=");
			questionBuffer.append(String.format(Locale.ENGLISH, "<li>%s</li>", contentEditableItem));
		}

		questionBuffer.append("</ul>");
	}

	/**
	 * Looks up the correct answer whose number the user answer stores before '=', and returns its
	 * value underlined in a paragraph. If none is found, it logs and returns an empty string.
	 */
	@Override
	public String formatHTMLAnswer(ILPAnswer answer) throws PersistenceException {
		ILPQuestion question = answer.getQuestion();
		int correctAnswerNumber = StringHelper.parseInt(StringHelper.extractStringFrom_until(answer.getText(),"="));
		ILPAnswer correctAnswer = fetchAnswerWithType_number_questionReference_exercise( ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT,correctAnswerNumber,question.getReference(), question.getExercise() );
		if (correctAnswer == null) {
			logger.warn("Exercise has no correct answer: " + question.getExercise().getExerciseId());
			return "";
		}
		String correctAnswerText = correctAnswer.getText();
		return String.format("<p><u>%s</u></p>",StringHelper.extractStringFrom_after(correctAnswerText,"="));
	}
	
}
