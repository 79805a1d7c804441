/*
 * Builds the HTML page for an essay exercise and saves the user's essay answers. Loading works in
 * three steps: an optional exercise text block gets media resources embedded, then one block per
 * question is added with its question text, editor toolbar, attached images and an inline editable
 * form, and finally the result is passed to the shared template loader. Per-question placeholders
 * are replaced right after each question's block is added, so every block carries its own question
 * reference and answer text. Saving stores changed HTML unless it only repeats the template
 * answer, and rates the answer when auto-evaluation is on.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPResourceHtmlEmbedder;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseAnswerRating;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ILPEssayExerciseStrategy extends ILPAbstractExerciseStrategy {

	// -------------------------------------------------------------------------

	private static ILogger logger = ILPLogManager.getLogger(ILPEssayExerciseStrategy.class);

	// -------------------------------------------------------------------------

	private static final String kHtmlTemplateFilenameCKEditor = "exerciseEssayTemplate.html";

	// -------------------------------------------------------------------------

	private final boolean rateAnswers;

	// -------------------------------------------------------------------------

	public ILPEssayExerciseStrategy() {
		super();

		rateAnswers = false;
	}

	// -------------------------------------------------------------------------
	// Loading Exercise

	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode exerciseAnswerDisplayMode) throws PersistenceException {
		ILPCourseManager.instance();

		StringBuffer text = new StringBuffer(400);
		StringBuffer exerciseText = new StringBuffer(400);

		// question text block
		if ((exercise.getText() != null) && (exercise.getText().length() > 0)) {
			// The exercise-level text block is added only when the exercise has non-empty text;
			// otherwise the page starts directly with the question blocks.
			text.append(String.format(Locale.ENGLISH, "<br/><div class='frage exerciseText'>%s</div>", exercise.getText()));
		}

		// Embedd video / audio etc (prepareText)
		try {
			// Only the exercise text built so far goes through the embedder; question blocks are
			// added later and are never embedded. If embedding throws, the error is logged and the
			// unembedded text is kept, because text is reassigned only on success.
			if (!ILPBookHelper.hasPropertyInherited_forCourse("disableResourceEmbedder", exercise.getIssue().getCourse(), false)) {
				ILPResourceHtmlEmbedder rhe = new ILPResourceHtmlEmbedder();
				text = new StringBuffer(rhe.embeddResourcesInHtml(text.toString(), exercise.getIssue()));
			}
		} catch (Exception e) {
			logger.error("Could not embed text from essay exercise: " + exercise, e);
		}

		// question block
		for (ILPQuestion question : exercise.getQuestions()) {
			ILPAnswer answer = null;
			// In silent mode no answer is fetched, so answer stays null: the block shows "<br/>",
			// has no toolbar, lists no images and is not editable.
			if (!isSilentModus()) {
				if (exerciseAnswerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
					answer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);

					// fall back to the template answer if the user has neither text nor links
					if ((answer == null || answer.getText() == null || StringUtils.isEmpty(answer.getText())) && ((answer == null || !answer.hasLinks()))) {
						// Falls back only when the user answer is missing or has empty text and
						// also has no links. The template answer may itself be null.
						ILPAnswer templateAnswer = exerciseDetailViewController.fetchAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, question);
						answer = templateAnswer; 
					}

				} else {
					// LOESUNG etc. -> includes Shared
					answer = fetchCorrectOrSharedAnswerForQuestion(question);
				}
			}

			// Load question text and image
			if (question.getText() != null) {
				exerciseText.append(String.format(Locale.ENGLISH, "<div class='questionText'>%s</div>", question.getText()));
			}

			// Load answer block
			String kBorderStyle = "";
			StringBuffer answerBuffer = new StringBuffer(400);

			// "<br/>" is the default shown when there is no answer or its text is empty, including
			// after the template fallback.
			String answerText = "<br/>";
			if (answer != null && StringUtils.isNotEmpty(answer.getText())) {
				answerText = answer.getText();
			}

			if (!isSilentModus()) {
				answerBuffer.append("<div class='toolbar noAnnotationInside'>");
				answerBuffer.append(String.format("<a href=\"javascript:setupEditor('${question.reference}') \"><img src='http://bundle/%s' class='icon48'/></a>", ApplicationConfig.instance().getString("icons/exercises/text_editor@2x.png", "icons/exercises/text_editor@2x.png")));
				if (!exerciseDetailViewController.isQuizMode() && !exerciseDetailViewController.isInScenarioMode()) {
					// The picture toolbar gets the number of images already linked to the answer,
					// or 0 when there is no answer.
					exerciseDetailViewController.addToolbarPickPicture(answer != null ? answer.getLinks().size() : 0, answerBuffer);
					exerciseDetailViewController.addToolbarTakePicture(answerBuffer);
				}

				if (exerciseDetailViewController.shouldShowCopySolutionButton()) {
					answerBuffer.append("<div class='right'>");
					addToolbarCopySolution(answerBuffer, exercise);
					answerBuffer.append("</div>");
				}
				answerBuffer.append("</div>");
			}

			// images attached to the answer
			exerciseDetailViewController.addImageLinks_htmlText(answer != null ? answer.getLinks() : null, answerBuffer);

			// The form is editable only when the question's ContentEditable property holds
			// (default true), the mode is the user's own answer, and silent mode is off.
			boolean editable = question.propertyBoolean_defaultValue("ContentEditable", true) & (exerciseAnswerDisplayMode == ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) & !isSilentModus();

			// In solution modes the answer text is wrapped in a paragraph with the Loesung class;
			// in user mode it goes straight into the editable div.
			String answerPlaceholder = exerciseAnswerDisplayMode.equals(ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) ? "${answer.text}" : "<p class='Loesung'>${answer.text}</p>";

			// Question form
			answerBuffer.append(String.format("<form id='form-${question.reference}' ${borderStyle} class='exercise noAnnotationInside' method='post' action=''  >  <div id='content-${question.reference}' contenteditable='%s' class='textEntry'>%s</div><br/>  </form><script>CKEDITOR.disableAutoInline = true; CKEDITOR.config.language='%s';</script>", ConverterUtil.convertBooleanToString(editable), answerPlaceholder, exercise.getIssue().getCourse().getLanguageCode()));

			// The replacements below run over the whole accumulated buffer. This works because
			// earlier question blocks had their placeholders replaced in earlier passes, so only
			// this question's placeholders are left.
			fillAnswerBlock_answerHtml(exerciseText, answerBuffer.toString());
			String tmp = exerciseText.toString();

			tmp = tmp.replace("${borderStyle}", kBorderStyle);
			tmp = tmp.replace("${question.reference}", question.getReference());
			tmp = tmp.replace("${answer.text}", answerText);

			// The buffer is cleared and refilled so the next question appends to the already
			// substituted text.
			exerciseText.setLength(0);
			exerciseText.append(tmp);
		}

		// All question blocks are attached to the page text after embedding, so resource embedding
		// covers only the exercise text.
		fillAnswerBlock_answerHtml(text, exerciseText.toString());

		this.fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise, kHtmlTemplateFilenameCKEditor, text, exerciseAnswerDisplayMode);
	}

	// -------------------------------------------------------------------------
	// Updating user answer

	@Override
	public boolean updateAnswer_withAnswerText_rating(ILPAnswer answer, String htmlstring, ILPExerciseAnswerRating rating) {
		boolean answerOrRatingUpdated = false;

		// Answer html string 
		// Attention: call fixYoutubeProblem before setting the text in the common html-string.
		htmlstring = this.fixYoutubeProblem(htmlstring);

		// Only update answer text if different; an unchanged template answer is not stored
		if (htmlstring.length() > 0) {
			String newText = htmlstring;

			String originalText = answer.getText();
			if (!newText.equals(originalText)) {
				// The template is checked only when nothing is stored yet. If the submitted text
				// equals the template, the method returns false at once and skips the rating step
				// as well.
				if (StringUtils.isEmpty(originalText)) {
					// check if template answer

					try {
						ILPAnswer templateAnswer = fetchAnswerWithType_questionReference_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion().getReference(), answer.getQuestion().getExercise());
						if (templateAnswer != null && newText.equals(templateAnswer.getText())) {
							return false;
						}
					} catch (PersistenceException e) {
						// If the template lookup fails, the error is logged and the new text is
						// stored anyway.
						logger.error("Could not get templateAnswer for answer: " + answer, e);
					}
				}
				
				answer.setText(newText);

				answerOrRatingUpdated = true;
			}
		}

		// Rating runs even when the text did not change; the return value reflects only a text
		// change, never a rating change.
		if (isAutoEvaluating()) {
			rateAnswer(answer, rating);
		}

		return answerOrRatingUpdated;
	}

	// -------------------------------------------------------------------------

	@Override
	public boolean isAutoEvaluating() {
		// The flag is inherited from the base strategy and is read here without change.
		return this.autoEvaluating;
	}

	@Override
	protected String extractMatchingAnswerTextFrom_forQuestionReference(String answerText, String questionReference) {
		// The full answer text is returned unchanged for any question reference.
		return answerText;
	}

	@Override
	public Boolean isAnswerCorrect(ILPAnswer answer) {
		// Essays get no automatic correct or incorrect verdict, so null is returned.
		return null;
	}

	@Override
	protected boolean isSharingSupported() {
		return true;
	}
	// -------------------------------------------------------------------------
}
