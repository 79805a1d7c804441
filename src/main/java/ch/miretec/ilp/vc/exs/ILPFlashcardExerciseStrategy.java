/*
 * Shows a flashcard exercise and records the user's self-evaluation of it. Loading fills a
 * flip-card template with the first question's text as the front and its first correct answer as
 * the back, then embeds that card in the outer flashcard template. Updating treats a non-negative
 * self-evaluation as an answer, stores it as the answer text, marks it correct at 1.0 and rates
 * it. The stored number is later parsed back to decide correctness, and the solution is always
 * hidden.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ILPFlashcardExerciseStrategy extends ILPAbstractExerciseStrategy {

	// -------------------------------------------------------------------------

	private static ILogger logger = ILPLogManager.getLogger(ILPFlashcardExerciseStrategy.class);

	// -------------------------------------------------------------------------

	private static final String htmlTemplateFilename = "exerciseFlashcardTemplate.html";
	private static final String htmlTemplateFilenameFlipCard = "exerciseFlashcardFlipCardTemplate.html";

	// -------------------------------------------------------------------------

	public ILPFlashcardExerciseStrategy() {
		super();
	}

	// -------------------------------------------------------------------------
	// Loading Exercise

	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode exerciseAnswerDisplayMode) throws PersistenceException {
		String htmlTemplateStringFlipCard = this.loadTemplateWithName(htmlTemplateFilenameFlipCard);

		String cardFront = exercise.getFirstQuestion().getText();
		// The first question must have at least one correct answer; with an empty list the get(0)
		// call throws.
		String cardBack = exercise.getFirstQuestion().getCorrectAnswers().get(0).getText();

		// The replacements are literal string replacements, so every occurrence of each
		// placeholder is filled.
		String cardFlip = htmlTemplateStringFlipCard.replace("${cardFront}", cardFront);
		cardFlip = cardFlip.replace("${cardBack}", cardBack);

		this.fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, htmlTemplateFilename, new StringBuffer(cardFlip), exerciseAnswerDisplayMode);
	}

	// -------------------------------------------------------------------------
	// Updating user answer

	@Override
	public List<ILPAnswer> updateAnswersWithAnswerText_question_rating_selfEvaluation(String ratingString, ILPQuestion question, ILPExerciseAnswerRating rating, float ratingFloat) {
		List<ILPAnswer> updatedAnswers = new ArrayList<ILPAnswer>();
		boolean userAnswered = true;

		// a negative self evaluation means the card was not answered
		if (ratingFloat >= -0.0001f) {
		} else {
			userAnswered = false;
		}

		// The small tolerance lets 0 and values rounded just below it count as answered; for
		// example -1 counts as not answered and 0 as answered.
		if (userAnswered) {
			try {
				ILPAnswer answer = fetchOrCreateAnswerWithType_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question.getReference(), question.getExercise());

				// The self-evaluation is stored as its decimal string, for example "0.5";
				// isAnswerCorrect parses it back.
				answer.setText(String.valueOf(ratingFloat));
				
				// Only a full self-evaluation of 1.0 (above 0.9999) marks the answer correct; 0.5
				// does not.
				answer.setCorrect(ratingFloat >= 0.9999f);

				// Every answered card is rated here, whether or not the strategy auto-evaluates.
				rateAnswer(answer, rating);

				updatedAnswers.add(answer);
			} catch (PersistenceException e) {
				logger.error("Could not fetch or create answer for question reference: " + question.getReference(), e);
				// If the answer cannot be fetched or created, the card counts as not answered.
				userAnswered = false;
			}
		}

		// Do not set exercise.processed to false if we swipe over the cards
		boolean processed = true;
		// Once an exercise is processed it stays processed, so swiping past cards without
		// answering does not undo earlier work.
		if (question.getExercise().isProcessed() || userAnswered) {
			processed = true;
		} else {
			processed = false;
		}

		question.getExercise().setProcessed(processed);
		// While processed, the processed date is set to the current time on every update.
		question.getExercise().setProcessedDate(processed ? DateTime.now() : null);
		question.setAnswered(userAnswered);

		return updatedAnswers;
	}

	// -------------------------------------------------------------------------

	@Override
	protected Boolean isAnswerCorrect(ILPAnswer answer) {
		// Text that cannot be parsed falls back to -1 and so counts as incorrect.
		return ConverterUtil.convertDecimalStringToFloat_defaultValue(answer.getText(), -1.0f) >= 0.9999f;
	}

	// -------------------------------------------------------------------------

	@Override
	public boolean hideSolutionAlways() {
		// The solution is always hidden, because the card back already holds the answer.
		return true;
	}

	// -------------------------------------------------------------------------

}
