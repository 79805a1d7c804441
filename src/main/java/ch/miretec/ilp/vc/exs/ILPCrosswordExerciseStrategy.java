/*
 * Loads a crossword exercise. Each question's answer text (such as "a#v=HAUS") decides whether it
 * is listed under vertical or horizontal clues, and is appended to a grid description kept in
 * crosswordBuffer. finalizeLoadExercise passes that description to the page's createCrossword
 * script, so it must run after loadExercise_answerDisplayMode on the same instance. Saving takes
 * one question's letters out of a submitted "reference=letters&" string, stores them behind the
 * correct answer's prefix, and marks the answer correct by case-insensitive comparison.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;

public class ILPCrosswordExerciseStrategy extends ILPAbstractExerciseStrategy {
	private static ILogger logger = ILPLogManager.getLogger(ILPCrosswordExerciseStrategy.class);

	private static String htmlTemplateFilename = "exerciseCrosswordTemplate.html";
	static String solutionAnswerStyle = "disabled='disabled'";
	private StringBuffer crosswordBuffer;

	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode answerDisplayMode)
			throws PersistenceException {
		// Corrected and solution modes put "loesung" into the content template. User mode puts in
		// an empty string.
		String crosswordContentTemplate = loadTemplateWithName("exerciseCrosswordContentTemplate.html")
				.replace("${answerDisplayMode}", answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED
						|| answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION ? "loesung" : "");
		StringBuffer contentBuffer = new StringBuffer(400);
		if (exercise.getText() != null && exercise.getText().length() > 0)
			contentBuffer.append(String.format("<div class='frage exerciseText'><p>%s</p></div>", exercise.getText()));
		crosswordContentTemplate = crosswordContentTemplate.replace("${text}", contentBuffer.toString());

		List<ILPQuestion> verticalQuestions = new ArrayList<ILPQuestion>();
		List<ILPQuestion> horizontalQuestions = new ArrayList<ILPQuestion>();
		// Height and width default to 0 when the exercise lacks these properties.
		int crosswordHeight = exercise.propertyInt_defaultValue("CrosswordHeight", 0);
		int crosswordWidth = exercise.propertyInt_defaultValue("CrosswordWidth", 0);
		crosswordBuffer = new StringBuffer();
		// The description starts with "reference#height#width:", e.g. "R#10#12:". Then comes one
		// "answer;" entry per question.
		crosswordBuffer.append(String.format("%s#%d#%d:", exercise.getReference(), crosswordHeight, crosswordWidth));
		for (ILPQuestion question : exercise.getQuestions()) {
			ILPAnswer answer;
			if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
				answer = exerciseDetailViewController.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_USER,
						question);
				// A missing or deleted user answer is replaced by a blank one built from the
				// correct answer.
				if (answer == null || answer.isAnswerDeleted()) {
					answer = createOrInitializeUserAnswerUsingQuestion(question);
				}
				answer.migrateAnswerReferenceInText("#");
			} else if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION) {
				answer = exerciseDetailViewController.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_CORRECT,
						question);
			} else if (answerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_CORRECTED) {
				answer = exerciseDetailViewController.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_CORRECT,
						question);
			} else
				answer = null;
			// A null text counts as empty, which falls through to the horizontal list.
			String verticalHorizontal = answer.getText();
			if (verticalHorizontal == null)
				verticalHorizontal = "";
			String formattedAnswerText = verticalHorizontal;
			// Takes the part after "#" up to "=". "a#v=HAUS" yields "v". Any other result,
			// including empty, is treated as horizontal.
			verticalHorizontal = StringHelper
					.extractStringFrom_until(StringHelper.extractTrailingString_after(verticalHorizontal, "#"), "=");
			if (verticalHorizontal.equals("v"))
				verticalQuestions.add(question);
			else
				horizontalQuestions.add(question);
			// Silent mode hides the letters. For "a#v=HAUS", len is 4 and "a#v=" is padded to
			// length 8.
			if (isSilentModus()) {
				int len = StringHelper.extractTrailingString_after(formattedAnswerText, "=").length();
				String editablePart = StringHelper.extractLeadingString_beforeLast(formattedAnswerText, "=") + "=";
				formattedAnswerText = StringHelper.rightPad_length(editablePart, editablePart.length() + len);
			}
			// After two questions the buffer reads like "R#10#12:a#v=HAUS;b#h=MAUS;".
			crosswordBuffer.append(String.format("%s;", formattedAnswerText));
		}

		StringBuffer questionBuffer = new StringBuffer(400);
		formatQuestions_title_intoQuestionBuffer(verticalQuestions,
				LocalizedString.getInstance().lookup("exercise.crossword.vertical"), questionBuffer);
		formatQuestions_title_intoQuestionBuffer(horizontalQuestions,
				LocalizedString.getInstance().lookup("exercise.crossword.horizontal"), questionBuffer);
		crosswordContentTemplate = crosswordContentTemplate.replace("${verticalHorizontalQuestions}",
				questionBuffer.toString());
		crosswordContentTemplate = crosswordContentTemplate.replace("${answerBlock}", "");
		StringBuffer htmlExercise = new StringBuffer(crosswordContentTemplate);
		fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, htmlTemplateFilename,
				htmlExercise, answerDisplayMode);
	}

	/**
	 * Builds the blank user answer from the correct answer. It keeps the part before "=" and pads
	 * the letters to the same length, so "a#v=HAUS" becomes "a#v=" followed by four pad
	 * characters. Using the correct answer's number pairs the two answers. Returns null if
	 * persistence fails.
	 */
	private ILPAnswer createOrInitializeUserAnswerUsingQuestion(ILPQuestion question) {
		ILPCourseManager courseManager = ILPCourseManager.instance();

		ILPAnswer userAnswer;
		try {
			ILPAnswer correctAnswer = exerciseDetailViewController
					.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_CORRECT, question);
			userAnswer = courseManager.fetchOrCreateAnswerWithType_number_question(AnswerType.ANSWER_TYPE_USER,
					correctAnswer.getNumber(), question);
			String formattedAnswerText = String.format("%s=%s",
					StringHelper.extractStringFrom_until(correctAnswer.getText(), "="),
					StringHelper.leftPad_length("",
							StringHelper.extractStringFrom_after(correctAnswer.getText(), "=").length()));
			userAnswer.setText(formattedAnswerText);
			// Reusing a deleted answer clears its deleted flag so it counts again.
			if (userAnswer.isAnswerDeleted())
				userAnswer.setAnswerDeleted(false);
			return userAnswer;
		} catch (PersistenceException e) {
			logger.error("Could not create user answer", e);
			return null;
		}
	}

	@Override
	public void finalizeLoadExercise(ILPExercise exercise) {
		// The whole grid description is escaped so that it fits inside one single-quoted script
		// argument.
		String cmd = String.format("createCrossword ('%s') ;",
				StringEscapeUtils.escapeEcmaScript(crosswordBuffer.toString()));
		webView.execute(cmd);
	}

	/**
	 * Skips an empty group entirely. Otherwise writes the title and a definition list with one
	 * term per question: id "<reference>-question", showing the question number, followed by the
	 * question text.
	 */
	private void formatQuestions_title_intoQuestionBuffer(List<ILPQuestion> questions, String title, StringBuffer buffer) {
		if (questions.isEmpty())
			return;
		buffer.append(String.format("<h3>%s</h3>", title));
		buffer.append("<dl>");
		for (ILPQuestion question : questions) {
			buffer.append(String.format("<dt id='%s'>%s</dt>",
					String.format("%s-question", question.getReference()),
					question.getNumber()));
			buffer.append(String.format("<dd>%s</dd>", question.getText()));
		}
		buffer.append("</dl>");
	}

	@Override
	public List<ILPAnswer> updateAnswersWithAnswerText_question_rating_selfEvaluation(String answerText,
			ILPQuestion question, ILPExerciseAnswerRating rating, float selfEvaluation)
			throws PersistenceException, DataException {
		List<ILPAnswer> answers = new ArrayList<ILPAnswer>();
		ILPCourseManager.instance();

		// Takes the value between "<reference>=" and the next "&". For "q1=HAUS;&q2=MAUS;" and
		// reference q1, this gives "HAUS;", which becomes "HAUS" once the trailing ";" is removed.
		String userAnswerText = StringHelper.extractStringFrom_after_until(answerText,
				question.getReference() + "=", "&");
		if (userAnswerText == null) {
			logger.error(String.format(Locale.ENGLISH,
					"CrosswordExercise: answerText: %s does not match questionReference: %s", answerText,
					question.getReference()));
			throw new DataException("Could not update crossword answers for question: " + question
					+ " with answerText: " + answerText);
		} else {
			if (userAnswerText.endsWith(";"))
				userAnswerText = userAnswerText.substring(0, userAnswerText.length() - 1);
		}
		ILPAnswer correctAnswer = exerciseDetailViewController
				.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_CORRECT, question);
		ILPAnswer userAnswer = fetchOrCreateAnswerWithType_number_questionReference_exercise(AnswerType.ANSWER_TYPE_USER,
				correctAnswer.getNumber(), question.getReference(), question.getExercise());
		// The stored text keeps the correct answer's prefix (e.g. "a#v") followed by the submitted
		// letters.
		String formattedAnswerText = String.format("%s=%s",
				StringHelper.extractStringFrom_until(correctAnswer.getText(), "="),
				userAnswerText);
		String correctAnswerText = StringHelper.extractStringFrom_after(correctAnswer.getText(), "=");
		userAnswer.setText(formattedAnswerText);
		// Comparison ignores case, so "haus" matches "HAUS". The result is stored and later
		// returned by isAnswerCorrect.
		userAnswer.setCorrect(correctAnswerText.toUpperCase().equals(userAnswerText.toUpperCase()));
		if (userAnswer.isAnswerDeleted()) {
			userAnswer.setAnswerDeleted(false);
		}
		rateAnswer(userAnswer, rating);
		answers.add(userAnswer);

		// Letters that are all blank after trimming leave the question unanswered.
		boolean isQuestionAnswered = StringHelper.trim(userAnswerText).length() > 0;
		// Once processed, an exercise stays processed. The processed date is reset to now on every
		// save while processed, and cleared only when it is not processed.
		boolean isExerciseProcessed = question.getExercise().isProcessed()
				|| isQuestionAnswered;
		question.getExercise().setProcessed(isExerciseProcessed);
		question.getExercise().setProcessedDate(isExerciseProcessed ? DateTime.now() : null);
		question.setAnswered(isQuestionAnswered);
		return answers;
	}

	@Override
	public Boolean isAnswerCorrect(ILPAnswer answer) {
		// Returns the flag stored when the answer was saved, without comparing again.
		return answer.isCorrect();
	}

	@Override
	public String formatHTMLAnswer(ILPAnswer answer) {
		// Shows only the letters after "=", percent-decoded and HTML-escaped inside an underlined
		// paragraph. A null decode result gives an empty string.
		String rightPart = StringHelper.extractStringFrom_after(answer.getText(), "=");
		String decodedAnswerText = StringHelper.decodeFromPercentEscapeString(rightPart);
		return decodedAnswerText != null
				? String.format("<p><u>%s</u></p> ", StringEscapeUtils.escapeHtml4(decodedAnswerText))
				: "";
	}

}
