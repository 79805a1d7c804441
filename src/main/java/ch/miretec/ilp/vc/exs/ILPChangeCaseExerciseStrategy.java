/*
 * Builds the page for an exercise where each question gets one rich-text entry area, choosing for
 * each question a user, template or correct answer according to the display mode. The HTML is
 * gathered question by question, then merged into a template file and loaded into the web view.
 * finalizeLoadExercise then sends one setupEditor call per question reference, matching the
 * content-<reference> ids written during loading. Saved text is compared with the stored and
 * template text, and correctness is judged by comparing plain-text forms of the user and correct
 * answers.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPChangeCaseExerciseStrategy extends ILPAbstractExerciseStrategy {
	private static ILogger logger = ILPLogManager.getLogger(ILPChangeCaseExerciseStrategy.class);

	private static String htmlTemplateFilename = "exerciseChangeCaseTemplate.html";

	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode answerDisplayMode) {
		StringBuffer htmlExercise = new StringBuffer(400);
		StringBuffer questionBuffer = new StringBuffer(400);

		// A blank exercise text adds no wrapper div at all.
		if (!StringUtils.isBlank(exercise.getText()))
			htmlExercise.append(String.format(Locale.ENGLISH, "<div class='frage exerciseText'>%s</div>", exercise.getText()));

		for (ILPQuestion question : exercise.getQuestions()) {
			ILPAnswer answer;
			// In user mode the user's answer is shown, falling back to the template when there is
			// no answer, or when it has neither text nor links.
			if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
				try {
					answer = exerciseDetailViewController.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_USER, question);
				} catch (PersistenceException e) {
					logger.error("Could not fetch Answer for question: " + question);
					answer = null;
				}
				// Silent mode throws the user answer away, so the template is shown instead.
				if (isSilentModus())
					answer = null;

				// If fetching the template fails, answer keeps its earlier value, which may be
				// null or the empty user answer.
				if (answer == null || (StringUtils.isEmpty(answer.getText()) && answer.getLinks().isEmpty()))
					try {
						answer = exerciseDetailViewController.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_TEMPLATE, question);
					} catch (PersistenceException e) {
						logger.error("Could not fetch Answer for question: " + question);
					}
			} else {
				try {
					// Every mode other than user mode shows the correct answer.
					answer = exerciseDetailViewController.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_CORRECT, question);
				} catch (PersistenceException e) {
					logger.error("Could not fetch Answer for question: " + question);
					answer = null;
				}
			}
			// questionBuffer holds the HTML of all questions handled so far, not only the current
			// one.
			if (question.getText() != null)
				questionBuffer.append(String.format(
						Locale.ENGLISH,
						"<p class='questionText'>%s</p>", question.getText()));

			StringBuffer formattedAnswerBlock = new StringBuffer();
			// "<br/>" keeps an empty entry div from collapsing when there is no answer text.
			String answerText = (answer != null && StringUtils.isNotEmpty(answer.getText())) ? answer.getText() : "<br/>";
			String modeClass = answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER ? "grammatic-zone ihave" : "";
			// The area is editable only when the question's ContentEditable property is true and
			// silent mode is off. The non-short-circuit & evaluates both sides.
			String contentEditable = String.format(Locale.ENGLISH, "<form id='form-${question.reference}' class='exercise noAnnotationInside' method='post' action=''><div id='content-${question.reference}' contenteditable='%s' class='%s textEntry' >${answer.text}</div><br/></form>", ConverterUtil.convertBooleanToString(question.propertyBoolean_defaultValue("ContentEditable", false) & !isSilentModus()), modeClass);
			formattedAnswerBlock.append(contentEditable);
			fillAnswerBlock_answerHtml(questionBuffer, formattedAnswerBlock.toString());
			// The replacement runs over the whole accumulated buffer. This works because earlier
			// questions had their placeholders replaced in their own iterations, so only the
			// current question's ${question.reference} and ${answer.text} are left.
			String formattedAnswers = questionBuffer.toString().replace("${question.reference}", question.getReference()).replace("${answer.text}", answerText);
			// The buffer is emptied and refilled with the resolved HTML, so the next iteration
			// starts from text with no placeholders left.
			questionBuffer.setLength(0);
			questionBuffer.append(formattedAnswers);
		}
		fillAnswerBlock_answerHtml(htmlExercise, questionBuffer.toString());
		fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, htmlTemplateFilename, htmlExercise, answerDisplayMode);
	}

	@Override
	public void finalizeLoadExercise(ILPExercise exercise) {
		for (ILPQuestion question : exercise.getQuestions()) {
			// Escaping keeps a reference that contains quotes or backslashes from breaking the
			// single-quoted script literal.
			String cmd = String.format("setupEditor ('%s') ;", StringEscapeUtils.escapeEcmaScript(question.getReference()));
			webView.execute(cmd);
		}
	}

	@Override
	public boolean updateAnswer_withAnswerText_rating(ILPAnswer answer, final String theText, ILPExerciseAnswerRating rating) {
		// Returns true only when the stored text was changed. Correctness and rating still run
		// when nothing changed, including for empty input.
		boolean didUpdate = false;
		String theNewText = theText;
		if (theNewText.length() > 0) {
			String text = answer.getText();
			if (!theNewText.equals(text)) {
				// A null stored text means nothing was saved yet. If the editor then sends back
				// exactly the template text (e.g. template "Hello", incoming "Hello"), the method
				// returns false at once and skips correctness and rating.
				if (text == null) {
					try {
						ILPAnswer templateAnswer = fetchAnswerWithType_questionReference_exercise(AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion().getReference(), answer.getQuestion().getExercise());
						if ((templateAnswer != null) && theNewText.equals(templateAnswer.getText()))
							return false;
					} catch (Exception e) {
						// A failed template lookup is only logged, and the new text is still
						// saved.
						logger.error(String.format(Locale.ENGLISH, "Could not get templateAnswer for answer: %s", e));
					}
				}
				answer.setText(theNewText);
				didUpdate = true;
			}
		}
		// Correctness is recomputed from the current text on every call, even when the text did
		// not change.
		Boolean isCorrect = isAnswerCorrect(answer);
		answer.setCorrect(isCorrect);
		rateAnswer(answer, rating);

		return didUpdate;
	}

	@Override
	public Boolean isAnswerCorrect(ILPAnswer answer) {
		Boolean isCorrect = null;
		ILPCourseManager courseManager = ILPCourseManager.instance();
		ILPQuestion question = answer.getQuestion();
		ILPAnswer correctAnswer = null;
		try {
			correctAnswer = courseManager.fetchAnswerWithType_number_question(AnswerType.ANSWER_TYPE_CORRECT, answer.getNumber(), question);
		} catch (PersistenceException e) {
			logger.error("Could not fetch answer type");
		}
		if (correctAnswer != null) {
			String resultQuery = StringHelper.trim(answer.getText());
			String correctResultQuery = StringHelper.trim(correctAnswer.getText());
			isCorrect = HTMLUtils.stringByConvertingHTMLToPlainText(resultQuery).equals(HTMLUtils.stringByConvertingHTMLToPlainText(correctResultQuery)) ? true : false;
		}
		return isCorrect;
	}

	/**
	 * Writes a printable summary: a heading with exercise id and title, then for each question its
	 * text without images and the user's answers, followed by a rule.
	 */
	public void formatHTMLExercise_intoBuffer(ILPExercise exercise, StringBuffer buffer) {
		buffer.append(String.format(Locale.ENGLISH, "<div><br/><h3>%s %s</h3>", exercise.getExerciseId(), exercise.getTitle()));
		for (ILPQuestion question : exercise.getQuestions()) {
			String questionText = question.getText();
			if (questionText.length() > 0) { // Remove images
				// Image tags and the ${answerBlock} placeholder are stripped. The question block
				// is written only if some plain text remains afterwards.
				String questionBlock = StringHelper.removeSimilarPattern_fromString("img", questionText);
				questionBlock = questionBlock.replace("${answerBlock}", "");
				if (HTMLUtils.stringByConvertingHTMLToPlainText(questionBlock).length() > 0)
					buffer.append(String.format(Locale.ENGLISH, "<div class='questionText'>%s</div><br/>", questionBlock));
			}
			List<ILPAnswer> userAnswers;
			try {
				userAnswers = ILPCourseManager.instance().fetchAnswersWithType_question(AnswerType.ANSWER_TYPE_USER, question);
			} catch (PersistenceException e) {
				logger.error("Could not fetch Answer for question: " + question);
				// A failed fetch gives an empty but still present answer block for that question.
				userAnswers = Collections.emptyList();
			}
			StringBuffer answerBuffer = new StringBuffer();
			answerBuffer.append("<div class='answerBlock'>");
			for (ILPAnswer answer : userAnswers) {
				try {
					answerBuffer.append(String.format(Locale.ENGLISH, "<p>%s</p>", formatHTMLAnswer(answer)));
				} catch (PersistenceException e) {
					// A failed answer is left out, and the rest of the block is still written.
					logger.error("Could not format html: " + answer);
				}
			}
			answerBuffer.append("</div>");
			buffer.append(String.format(Locale.ENGLISH, "%s<hr/>", answerBuffer));
		}
		buffer.append("</div>");
	}
}
