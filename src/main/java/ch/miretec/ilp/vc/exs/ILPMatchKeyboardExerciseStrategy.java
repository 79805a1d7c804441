/*
 * Renders keyboard match questions, in which each "{placeholder}" in the question text becomes an
 * editable span for typed answers. The editable formatter gives each span an id of the form
 * reference#correctAnswerNumber#placeholder#marker and then numbers the markers 0, 1, 2... in text
 * order. It then writes each stored user answer, plus an optional rating image, into the span
 * whose id ends in that answer's number. formatHTMLExerciseQuestions_intoBuffer reuses the
 * formatter with correct answers, non-editable fields and padded empty spans, and joins the
 * questions with rules.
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
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets keyboard on construction, so the base class picks the fill-in-the-gap classes and parses
 * answers as typed text.
 */
public class ILPMatchKeyboardExerciseStrategy extends ILPMatchExerciseStrategy {

    // ------------------------------------------------------------------------------------------
    // - Static Properties
    // ------------------------------------------------------------------------------------------

    private static ILogger logger = ILPLogManager.getLogger(ILPMatchKeyboardExerciseStrategy.class);

    // ------------------------------------------------------------------------------------------
    // - Constructor
    // ------------------------------------------------------------------------------------------

    ILPMatchKeyboardExerciseStrategy(boolean reusable) {
        super(reusable);
        this.keyboard = true;
    }

    // ------------------------------------------------------------------------------------------
    // - ILPMatchExerciseStrategy overrides
    // ------------------------------------------------------------------------------------------

    @Override
    public void formatEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_placeholderMulti_showCorrection_fillEmptyPlaceholders(ILPQuestion question, List<ILPAnswer> answers, StringBuffer questionBuffer, StringBuffer answerPoolBuffer, String answerItemCssClass, String answerFieldCssClass, String answerGroupCssClass, boolean contenteditable, boolean randomized, boolean placeholderMulti, boolean showCorrection, boolean fillEmptyPlaceholders) throws PersistenceException {

        String questionText = question.getText();
        // A null question text is treated as empty, so the placeholder loop and the user-answer
        // fill run on an empty string.
        questionText = questionText != null ? questionText : "";

        // User answers come from the detail view controller when one is attached, and otherwise
        // from the course manager.
        List<ILPAnswer> userAnswers = this.exerciseDetailViewController != null ? this.exerciseDetailViewController.fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question) : ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
        // In silent mode no user answers are written into the fields.
        if (this.isSilentModus()) {
            userAnswers = new ArrayList<>();
        }

        // - Replace placeholders
        for (ILPAnswer answer : answers) {

            String placeholder = StringHelper.extractStringFrom_until(answer.getText(), "=");
            int correctAnswerNumber = answer.getNumber();
            // The trailing marker is a temporary token. It is numbered 0, 1, 2... by
            // replaceText_placeholder_bySequenceStartingAt below, and that number is the position
            // the user answer's number is matched against.
            String editableId = String.format("%s#%d#%s#%s", question.getReference(), correctAnswerNumber, placeholder, "\u00a3\u00a3\u00a3\u00a3");
            String replacement = String.format("<span id='%s' class='%s noAnnotationInside %s' contenteditable='%s' autocomplete='off' autocorrect='off' autocapitalize='off' spellcheck='false'></span>", editableId, answerFieldCssClass, contenteditable ? "editableField" : "", contenteditable + "");
            questionText = questionText.replace(String.format("{%s}", placeholder), replacement);
        }

        // This must run before user answers are filled, because their ids end in the sequence
        // number and not in the marker.
        questionText = this.replaceText_placeholder_bySequenceStartingAt(questionText, "\u00a3\u00a3\u00a3\u00a3", 0);
        for (ILPAnswer userAnswer : userAnswers) {
            questionText = this.fillUserAnswer_answerFieldClass_answerItemClass_withQuestionText(userAnswer, answerFieldCssClass, answerItemCssClass, questionText, showCorrection);
        }
        if (fillEmptyPlaceholders) {
            // Only spans that are still empty get non-breaking spaces. Filled spans no longer end
            // in "'></span>" right after spellcheck.
            questionText = questionText.replace("spellcheck='false'></span>", "spellcheck='false'>&nbsp;&nbsp;&nbsp;&nbsp;</span>");
        }
        questionBuffer.append(questionText);
    }

    /**
     * The text before '=' in the user answer is read as the correct answer's number, and its
     * number field is read as the field's sequence index. These values rebuild the span id, and
     * the typed text after '=' is appended inside the matching span. If no correct answer has that
     * number, the text is returned unchanged.
     */
    private String fillUserAnswer_answerFieldClass_answerItemClass_withQuestionText(ILPAnswer userAnswer, String answerFieldCssClass, String answerItemCssClass, String questionText, boolean showCorrection) throws PersistenceException {

        // - Init CourseManager
        ILPCourseManager courseManager = ILPCourseManager.instance();

        // - Fetch 'correctAnswer'
        ILPQuestion question = userAnswer.getQuestion();
        String placeholder = StringHelper.extractStringFrom_until(userAnswer.getText(),"=");
        String userAnswerText = userAnswer.getText();
        userAnswerText = userAnswerText != null ? userAnswer.getText() : "";
        String correctAnswerText_user = StringHelper.extractStringFrom_after(userAnswerText,"=");
        int userAnswerNumber = StringHelper.parseInt(placeholder);
        ILPAnswer correctAnswer = courseManager.fetchAnswerWithType_number_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, userAnswerNumber, question);

        if (correctAnswer == null) {
            return questionText;
        }
        // - Format new ID
        String correct_placeHolder = StringHelper.extractStringFrom_until(correctAnswer.getText(), "=");
        int correctAnswerNumber = userAnswer.getNumber();
        String fieldId = String.format("%s#%s#%s#%s", question.getReference(), userAnswerNumber, correct_placeHolder, correctAnswerNumber);

        String rateImgTag = "";
        // The rating image is added only when correction is shown.
        if (showCorrection) {
            rateImgTag = this.formatRateImgTag(userAnswer);
        }

        // - Replace answer in html
        Pattern pattern = Pattern.compile(String.format("<span id='%s[^']*?' class='%s noAnnotationInside [^']*?'[^>]*?>([^\n]*?)</span>", fieldId, answerFieldCssClass));
        Matcher matcher = pattern.matcher(questionText);
        if (matcher.find()) {

            int startIndex = matcher.start(1);
            int endIndex = matcher.end(1);
            // The user's text and the image are appended after any existing content. Only the
            // first matching span changes.
            String replacementString = StringHelper.substringWithRange(questionText, startIndex, endIndex).concat(correctAnswerText_user).concat(rateImgTag);
            questionText = StringHelper.stringByReplacingCharactersInRange_withString(questionText, startIndex, endIndex, replacementString);
        }
        return questionText;
    }

    // ------------------------------------------------------------------------------------------
    // - Protected
    // ------------------------------------------------------------------------------------------

    @Override
    protected void formatHTMLExerciseQuestions_intoBuffer(ILPExercise exercise, StringBuffer html_buffer) {

        // Builds static HTML with the correct answers. Fields are not editable, no user answers
        // are shown, and no randomization is applied. Empty fields are padded, so every
        // placeholder stays visible.
        for (ILPQuestion question : exercise.getQuestions()) {

            StringBuffer answerBlockBuffer = new StringBuffer();
            answerBlockBuffer.append("<div class='answerBlock'>");
            try {
                this.formatEditableQuestion_withCorrectAnswers_intoQuestionBuffer_answerPoolText_answerItemClass_answerFieldClass_answerGroupCssClass_contenteditable_randomized_placeholderMulti_showCorrection_fillEmptyPlaceholders(question, ILPCourseManager.instance().fetchAnswersWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question), answerBlockBuffer, new StringBuffer(), "answer-keyboard", "answer-keyboard", "answer-keyboard", false, false, false, false, true);
            } catch (PersistenceException e) {
                // On a persistence failure the error is logged and the question is still emitted,
                // with whatever the buffer holds.
                logger.error("Could not format questions as html", e);
            }
            String answerBlockString = answerBlockBuffer.append("</div>").toString();
            // Any "${answerBlock}" token in the result is removed.
            answerBlockString = answerBlockString.replace("${answerBlock}", "");
            // Each question is preceded by a space and followed by a horizontal rule.
            html_buffer.append(String.format(Locale.ENGLISH, " %s<hr/>", answerBlockString));
        }
    }
}
