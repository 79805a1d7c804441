/*
 * Shows one image-annotation answer in an embedded SVG editor page and then feeds the answer into
 * that page through JavaScript calls. loadAnswer works out the background image URL and the image
 * size, builds or converts the answer SVG, stores the question reference, escaped answer text and
 * URL in three parallel lists, and loads the page template for the current platform.
 * finalizeLoadExercise must run after loadAnswer has filled those lists, because it reads the
 * lists index by index to set up the editor and load each SVG.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.he.ImageHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.vc.img.ILPImageAnnotationHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

@Deprecated
public class ILPSVGEditAnswerExerciseStrategy extends ILPAbstractExerciseStrategy {

	private static ILogger logger = ILPLogManager
			.getLogger(ILPSVGEditAnswerExerciseStrategy.class);

	private static final String htmlTemplateFilenameMethodDraw = "templates/img/imageAnnotationMethodDrawTemplate.html";
	private static final String htmlTemplateFilenameSVGEdit = "svgedit/ilp-svg-editor.html";
	private static final String htmlTemplateFilenameSVGEditMac = "svgedit/ilp-svg-editor-images-set.html";

	private String htmlTemplateFilename = null;

	{
		if (SystemHelper.isAndroidSystem()) {
			htmlTemplateFilename = htmlTemplateFilenameMethodDraw;

		} else if (SystemUtils.IS_OS_MAC) {
			htmlTemplateFilename = htmlTemplateFilenameSVGEditMac;

		} else {
			htmlTemplateFilename = htmlTemplateFilenameSVGEdit;
		}
	}

	/**
	 * The three lists are parallel: entry i of each belongs to the same question, and
	 * finalizeLoadExercise reads them by the same index.
	 */
	private List<String> questionReferences;
	private List<String> answerTexts;
	private List<String> backgroundUrls;

	@Override
	public void loadAnswer(ILPAnswer answer) throws PersistenceException {

		ILPCourseManager.instance();

		StringBuffer html = new StringBuffer(400);

		// The lists are recreated before the null check, so a null answer leaves them empty and
		// finalizeLoadExercise then runs no scripts.
		this.questionReferences = new ArrayList<String>(3);
		this.answerTexts = new ArrayList<String>(3);
		this.backgroundUrls = new ArrayList<String>(3);

		if (answer == null) {
			return;
		}

		ILPAnswer templateAnswer = exerciseDetailViewController.fetchAnswerWithType_question(
				ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion());
		// The background URL is the first src="..." value in the template answer's text; a missing
		// template or no match gives an empty string before encoding.
		String urlCorrectAnswer = templateAnswer != null ? StringHelper.extractStringFrom_after_until(
				templateAnswer.getText(), "src=\"", "\"") : null;
		urlCorrectAnswer = ILPBaseTypes
				.encodePageWithBundleUrl2LocalResourceLoadingPage(urlCorrectAnswer != null ? urlCorrectAnswer
						: "");
		this.backgroundUrls.add(urlCorrectAnswer);

		// determine image size
		float origImageScaledWidth = 0, origImageScaledHeight = 0;
		float imageScaledWidth = 0, imageScaledHeight = 0;
		// When the size is known, the image is first forced into the web view size and then fitted
		// into it; the unscaled size is kept apart for converting sketchpad coordinates.
		CGSize origImageSize = ImageHelper
				.imageSizeOfImageWithUrlString(urlCorrectAnswer);
		if (origImageSize != null) {
			origImageScaledWidth = origImageSize.width;
			origImageScaledHeight = origImageSize.height;
			CGSize windowSize = this.webView.getSize();
			CGSize imageSize = ImageHelper.fitSize_inSize(
					ImageHelper.forceFitSize_inSize(origImageSize, windowSize),
					windowSize);
			imageScaledWidth = imageSize.width;
			imageScaledHeight = imageSize.height;
		} else {
			// Without a readable image size, both the original and the scaled size fall back to
			// 800 x 600.
			origImageScaledWidth = imageScaledWidth = 800;
			origImageScaledHeight = imageScaledHeight = 600;
		}

		String answerText = answer.getText();
		if (StringUtils.isBlank(answerText)) {
			// On macOS an empty answer gets two invisible rectangles outside the canvas; for an
			// 800 x 600 image each is 1200 high, one at x = -800 and one at x = 1600.
			if (SystemUtils.IS_OS_MAC) {
			answerText = String.format(
					"<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title>"
							+ "<rect id=\"svg_2\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/>"
							+ "<rect id=\"svg_1\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/>"
							+ "</g></svg>", (int) imageScaledWidth, (int) imageScaledHeight,
							(int) imageScaledHeight * 2, (int) imageScaledWidth * -1,
							(int) imageScaledHeight * 2, (int) imageScaledWidth * 2);
			} else {
				answerText = String.format(
						"<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title>"
						+ "</g></svg>", (int) imageScaledWidth, (int) imageScaledHeight);
			}
		}
		// Sketchpad-only JSON is converted to SVG with both the scaled and the original size; if
		// the conversion throws, the warning is logged and the raw text is kept.
		if (ILPImageAnnotationHelper.isOnlySketchpadJson(answerText)) {
			try {
				answerText = ILPSketchpadExerciseStrategy.convertAnswerTextToSvg_scaledWidth_scaledHeight_originalWidth_originalHeight(answerText, imageScaledWidth, imageScaledHeight, origImageScaledWidth, origImageScaledHeight);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.exercise.sketchpad.preview.svg");

			} catch (Exception e) {
				logger.warn(String.format("Could get convert sketchpad answer to svg. Reason: %s", e), e);
			}
		} else if (ILPImageAnnotationHelper.isCombinedSvgJsonText(answerText)) {
			try {
				answerText = ILPImageAnnotationHelper.cleanSvgJsonComment(answerText);
				// String.replace acts on every "</svg>", so each closing tag gets the two hidden
				// rectangles; for 800 x 600 they are 3000 high at x = -800 and x = 3200.
				if (SystemUtils.IS_OS_MAC) {
					answerText = answerText.replace("</svg>", String.format(
							"<rect id=\"svg_2\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/>"
									+ "<rect id=\"svg_1\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/>"
									+ "</svg>", (int) imageScaledHeight * 5,
									(int) imageScaledWidth * -1,
									(int) imageScaledHeight * 5, (int) imageScaledWidth * 4));
				}
			} catch (Exception e) {
				logger.warn(String.format("Could not edit answer-svg with Json comment. Reason: %s", e), e);
			}
		}

		html = new StringBuffer(html.toString().replace("${question.reference}",
				answer.getQuestion().getReference()));
		html = new StringBuffer(html.toString().replace("${answer.text}", answerText));
		html = new StringBuffer(html.toString().replace("${exercise.image.url}", urlCorrectAnswer));

		this.questionReferences.add(answer.getQuestion().getReference());
		// The answer text is later placed inside a single-quoted JavaScript argument of loadSvg,
		// so it is prepared for script execution here.
		String answerTextString = StringHelper.prepareStringForJavaScriptExecution(answerText);
		this.answerTexts.add(answerTextString);

		// The platform template from the config bundle gets ${text} replaced by the buffer, and
		// the whole page is then encoded for loading local bundle resources.
		html = new StringBuffer(ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(ILPBaseRegistry.instance().
				getResourceHelper().contentOfBundleResource(this.htmlTemplateFilename,"ch.miretec.ilp.config")
				.replace("${text}", html)));

		try {
			this.webView.loadHTMLString_baseURL(html.toString(), new URL("http://bundle/"));
		} catch (MalformedURLException e1) {
			logger.error("Malformed url");
		}

	}

	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode displayMode)
			throws PersistenceException {
		// not used here, the answer is loaded by loadAnswer
		
	}

	@Override
	public void finalizeLoadExercise(final ILPExercise exercise) throws SystemException {

		for (int i = 0; i < this.questionReferences.size(); i++) {

			String questionReference = this.questionReferences.get(i);
			String answerText = this.answerTexts.get(i);
			String imageUrl = this.backgroundUrls.get(i);
			// For each stored entry the calls run in this order: setupEditor, then the usage-info
			// text (not on Android), then loadSvg; a failed call is logged and the following calls
			// still run.
			String script = "setupEditor();";
			if (!this.webView.execute(script)) {
				logger.error("Could not setupEditor: " + script);
			}

			if (!SystemHelper.isAndroidSystem()) {
				// Apostrophes in the localized text are escaped because the text is wrapped in
				// single quotes in the script.
				script = String.format("setUsageInfoDialogText('%s');",
						StringHelper.replaceAposWithEscapedApos(LocalizedString.getInstance().lookup("message.dialog.svgeditor.usage.info")));
				if (!this.webView.execute(script)) {
					logger.error("Could not setUsageInfoDialogText(): " + script);
				}
			}

			script = String.format(Locale.ENGLISH, "loadSvg ('%s', '%s', '%s') ;",
					questionReference, answerText, imageUrl);
			if (!this.webView.execute(script)) {
				logger.error("Could not loadSvg: " + script);
			}
		}
	}
}
