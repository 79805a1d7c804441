/*
 * Builds the HTML for an SVG drawing exercise in which each question shows a toolbar, image links
 * and a preview of the answer SVG over a background image. loadExercise_answerDisplayMode picks
 * the user answer and background image for each question according to the display mode and silent
 * mode, adds the question's blocks, fills that question's placeholders, and passes the result to
 * the shared template loader. formatAnswerPreview_backgroundUrl scales the preview to the web view
 * width, and processAnswerText... and transformAnswerText... turn the stored answer, whether SVG,
 * SVG with a JSON comment, or sketchpad JSON, into SVG of that size.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.he.ImageHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.vc.img.ILPImageAnnotationHelper;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ILPSVGExerciseStrategy extends ILPAbstractExerciseStrategy {

	private static ILogger logger = ILPLogManager
			.getLogger(ILPSVGExerciseStrategy.class);

	static final String kHtmlTemplateFilename = "exerciseSVGTemplate.html";

	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode displayMode)
			throws PersistenceException {

		ILPCourseManager.instance();

		StringBuffer html = new StringBuffer(400);
		if (exercise.getText() != null && exercise.getText().length() > 0) {
			html.append(String.format(Locale.ENGLISH,
					"<div class='exerciseText'>%s</div>", exercise.getText()));
		}

		for (ILPQuestion question : exercise.getQuestions()) {
			ILPAnswer userAnswer = exerciseDetailViewController.fetchAnswerWithType_question(
					ILPAnswer.AnswerType.ANSWER_TYPE_USER, question);
			ILPAnswer correctAnswer = exerciseDetailViewController.fetchAnswerWithType_question(
					ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, question);
			ILPAnswer templateImage = exerciseDetailViewController.fetchAnswerWithType_question(
					ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, question);

			// In silent mode the user answer is dropped, so the preview is empty and the
			// picked-picture count is zero.
			if (isSilentModus())
				userAnswer = null;

			String answerText;
			// The solution display mode never shows the user's drawing, even if one exists.
			if (displayMode != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_SOLUTION && userAnswer != null
					&& userAnswer.getText() != null) {
				answerText = userAnswer.getText();
			} else {
				answerText = "";
			}

			String correctImageUrl = "";
			// The correct answer's image is skipped in the user display mode; whenever no URL is
			// found, the template answer's src value is used, and null becomes "".
			if (correctAnswer != null
					&& displayMode != ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER) {
				correctImageUrl = StringHelper.extractStringFrom_after_until(
						correctAnswer.getText(), "src=\"", "\"");
			}
			if ((correctImageUrl == null || correctImageUrl.length() == 0) && templateImage != null) {
				correctImageUrl = StringHelper.extractStringFrom_after_until(
						templateImage.getText(), "src=\"", "\"");
			}
			if (correctImageUrl == null) {
				correctImageUrl = "";
			}

			// question
			if (question.getText() != null) {
				html.append(String.format(Locale.ENGLISH,
						"<div class='questionText'>%s</div>", question.getText()));
			}

			// image buttons
			html.append("<div class='toolbar noAnnotationInside'>");
			addToolbarFullScreenEdit(html);
			if (correctImageUrl.length() > 0)
				addToolbarFullScreenImage(html);
			exerciseDetailViewController.addToolbarCopyPicture(html);
			if (!exerciseDetailViewController.isQuizMode()) {
				// The count of picked files is the number of links on the user answer, or 0
				// without a user answer.
				final int nrFiles = userAnswer != null ? userAnswer.getLinks().size() : 0;
				exerciseDetailViewController.addToolbarPickPicture(nrFiles, html);
				exerciseDetailViewController.addToolbarTakePicture(html);
			}
			addToolbarPrint(html);
			html.append("</div>");

			exerciseDetailViewController.addImageLinks_htmlText(
					userAnswer != null ? userAnswer.getLinks() : null, html);

			// The preview markup holds the ${exercise.image.url} placeholder and the div holds
			// ${question.reference}, and both are filled a few lines below.
			String backgroundUrl = formatAnswerPreview_backgroundUrl(answerText, correctImageUrl);
			html.append(String
					.format(Locale.ENGLISH,
							"<div class='noAnnotationInside fullscreenDrawing mode%d' data-question-reference='%s' alt='%s'>%s</div>&nbsp;&nbsp;",
							displayMode.getCode(), "${question.reference}",
							LocalizedString.getInstance().lookup("label.fullscreen.edit"),
							backgroundUrl));

			// Placeholders are resolved on the whole buffer in each pass, so only the current
			// question's markup still holds them; resolving them once after the loop would give
			// every question the same reference and image URL.
			String questionReferenceHTML = html.toString().replace("${question.reference}",
					question.getReference());
			// Any ${mode.css} placeholder hides its element when there is no background image.
			String displayModeStyle = StringUtils.isBlank(correctImageUrl) ? "display:none;" : "";
			questionReferenceHTML = questionReferenceHTML.replace("${mode.css}", displayModeStyle);
			questionReferenceHTML = questionReferenceHTML.replace("${exercise.image.url}",
					correctImageUrl);
			html.setLength(0);
			html.append(questionReferenceHTML);
		}

		// The built buffer and the SVG template file name go to the inherited fill-and-load step
		// together with the display mode.
		fillPlaceholdersAndLoadWebViewWithExercise_templateFile_text_answerDisplayMode(exercise,
				kHtmlTemplateFilename, html, displayMode);
	}

	private String formatAnswerPreview_backgroundUrl(String answerText, String correctImageUrl) {

		// The preview width is 1024 without a web view or size, the view width minus 40 when that
		// width is positive, and 600 otherwise.
		float scaledWidth = 1024;
		if (this.webView != null && this.webView.getSize() != null) {
			CGSize windowSize = this.webView.getSize();
			if (webView.getSize().width > 0)
				scaledWidth = windowSize.width - 40;
			else
				scaledWidth = 600;
		}

		// The answer SVG's own size is the fallback for the aspect ratio; a readable background
		// image size replaces it, and failures are only logged.
		CGSize svgSize = ILPImageAnnotationHelper.getSVGSize(answerText);
		float origImageScaledWidth = svgSize.width, origImageScaledHeight = svgSize.height;
		if (correctImageUrl.length() > 0) {
			try {
				CGSize origImageSize = ImageHelper.imageSizeOfImageWithUrlString(correctImageUrl);
				if (origImageSize != null) {
					origImageScaledWidth = origImageSize.width;
					origImageScaledHeight = origImageSize.height;
				} else {
					logger.warn(String
							.format(Locale.ENGLISH,
									"Could not get image size with url: %s. Might be an invalid grafic format.",
									correctImageUrl));
				}
			} catch (Exception e) {
				logger.warn(String.format(Locale.ENGLISH,
						"Could not get scaled image size with url: %s. Reason: %s", correctImageUrl,
						e.getMessage()));
			}
		}

		// The height keeps the aspect ratio: a 2048 x 1536 image with a 1064-wide view gives width
		// 1024 and height 1536 * 1024 / 2048 = 768, and %.0f rounds both for the CSS background
		// size.
		String backgroundUrl = String
				.format(Locale.ENGLISH,
						"<div class='svgPreview' style='background: url(%s) no-repeat; background-size: %.0fpx %.0fpx;'>%s</div>",
						"${exercise.image.url}",
						scaledWidth,
						(origImageScaledHeight * scaledWidth) / origImageScaledWidth,
						processAnswerTextForPreview_scaledWidth_scaledHeight_originalWidth_originalHeight(
								answerText, scaledWidth, (origImageScaledHeight * scaledWidth)
										/ origImageScaledWidth, origImageScaledWidth,
								origImageScaledHeight));
		return backgroundUrl;
	}

	/**
	 * An empty or null answer gives an empty single-layer SVG of the scaled size; %f writes the
	 * sizes with six decimals, such as 1024.000000.
	 */
	private String processAnswerTextForPreview_scaledWidth_scaledHeight_originalWidth_originalHeight(
			String answerText, float pScaledWidth, float pScaledHeight, float pOriginalWidth,
			float pOriginalHeight) {

		// drawable is image with answersvg
		if (!(answerText == null || answerText.length() == 0)) {
			return transformAnswerTextToSvg_scaledWidth_scaledHeight_originalWidth_originalHeight(answerText, pScaledWidth, pScaledHeight,
					pOriginalWidth, pOriginalHeight);

		} else {
			return String
					.format(Locale.ENGLISH,
							"<svg width=\"%f\" height=\"%f\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title></g></svg>",
							pScaledWidth, pScaledHeight);
		}
	}

	@Override
	public void finalizeLoadExercise(ILPExercise exercise) throws SystemException {
		// nothing todo
		
	}

	/**
	 * An SVG with a JSON comment is either sketchpad-only JSON, which is converted to SVG and
	 * triggers a notice, or SVG whose comment is stripped before scaling; any other text is scaled
	 * as plain SVG. All branches map from the original size to the scaled size.
	 */
	public String transformAnswerTextToSvg_scaledWidth_scaledHeight_originalWidth_originalHeight(
			String answerText, float pScaledWidth, float pScaledHeight, float pOriginalWidth,
			float pOriginalHeight) {
		String svgText = answerText;
		if (ILPImageAnnotationHelper.isCombinedSvgJsonText(answerText)) {
			if (ILPImageAnnotationHelper.isOnlySketchpadJson(svgText)) {
				// Sketchpad: converts the sketchpad json of answerText to svg

				svgText = ILPSketchpadExerciseStrategy
						.convertAnswerTextToSvg_scaledWidth_scaledHeight_originalWidth_originalHeight(answerText, pScaledWidth, pScaledHeight,
								pOriginalWidth, pOriginalHeight);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.exercise.sketchpad.preview.svg");
				return svgText;

			} else {
				svgText = ILPImageAnnotationHelper.cleanSvgJsonComment(answerText);
				svgText = ILPImageAnnotationHelper
						.adaptSizeOfSvgText_scaledWidth_scaledHeight_originalWidth_originalHeight(svgText, pScaledWidth, pScaledHeight,
								pOriginalWidth, pOriginalHeight);
				return svgText;
			}
		}

		svgText = ILPImageAnnotationHelper
				.adaptSizeOfSvgText_scaledWidth_scaledHeight_originalWidth_originalHeight(svgText, pScaledWidth, pScaledHeight, pOriginalWidth,
						pOriginalHeight);

		return svgText;
	}

	@Override
	protected void formatHTMLExerciseQuestions_intoBuffer(ILPExercise exercise,
			StringBuffer html) {
		html.append("<div class='answerBlock'>");
		html.append(exercise.isProcessed() ? LocalizedString.getInstance().lookup(
				"label.exercisesFilter.solved.solved") : LocalizedString.getInstance().lookup(
				"label.exercisesFilter.solved.unsolved"));
		html.append("</div>");
	}
}
