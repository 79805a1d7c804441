/*
 * Shows a drawing exercise by opening an image annotation editor on the template answer's image.
 * loadExercise_answerDisplayMode builds nothing; the work happens in loadAnswer. It takes the
 * image URL from the template answer, builds the annotation view controller, picks the editor kind
 * from the session value "directType", and creates and loads the editor strategy in the web view.
 * finalizeLoadExercise and externalEditing rely on the imageAnnotationStrategy that loadAnswer
 * stores.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.ImageHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType;
import ch.miretec.ilp.vc.img.ILPDrawingExerciseImageAnnotationViewController;
import ch.miretec.ilp.vc.img.ILPExternalEditorAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPImageAnnotationViewController;

public class ILPDrawingEditAnswerExerciseStrategy extends ILPAbstractExerciseStrategy {
	private static ILogger logger = ILPLogManager.getLogger(ILPDrawingEditAnswerExerciseStrategy.class);
	private UIImage image;
	private ILPAbstractImageAnnotationStrategy imageAnnotationStrategy;

	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode answerDisplayMode)
			throws PersistenceException {
	}

	@Override
	public void loadAnswer(ILPAnswer answer) throws PersistenceException {
		ILPCourseManager.instance();

		ILPAnswer templateAnswer = exerciseDetailViewController
				.fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_TEMPLATE, answer.getQuestion());
		String imageSource = null;
		if (templateAnswer != null) {
			// Takes the first src attribute value, e.g. <img src="a.png"/> gives "a.png".
			imageSource = StringHelper.extractStringFrom_after_until(templateAnswer.getText(), "src=\"", "\"");
		}
		// When there is no template or no src attribute, the image is created from an empty URL
		// string.
		this.image = ImageHelper.imageWithUrlString(imageSource == null ? "" : imageSource);
		// An empty stencil set string is passed to both the view controller and the editor.
		String commaSeparatedStencilSetString = "";

		String answerText = answer.getText();
		ILPImageAnnotationViewController imageAnnotationViewController = new ILPDrawingExerciseImageAnnotationViewController(
				image, commaSeparatedStencilSetString, answer);
		imageAnnotationViewController.setExercise(answer.getQuestion().getExercise());

		// "sketchpad", "svg" and "svg-stylus" are matched ignoring case. A matched value is
		// cleared so it applies to one load only. Any other value keeps the default editor and
		// stays in the session.
		String directType = exerciseDetailViewController.getSessionContext().stringForKey("directType");
		ImageAnnotationDirectType dt = ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_DEFAULT;
		if (!StringHelper.isBlank(directType) && directType.equalsIgnoreCase("sketchpad")) {
			dt = ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD;
			exerciseDetailViewController.getSessionContext().setObjectForKey("directType", "");
		} else if (!StringHelper.isBlank(directType) && directType.equalsIgnoreCase("svg")) {
			dt = ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR;
			exerciseDetailViewController.getSessionContext().setObjectForKey("directType", "");
		} else if (!StringHelper.isBlank(directType) && directType.equalsIgnoreCase("svg-stylus")) {
			dt = ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR_STYLUS;
			exerciseDetailViewController.getSessionContext().setObjectForKey("directType", "");
		}

		imageAnnotationStrategy = ILPAbstractImageAnnotationStrategy.createImageAnnotationEditor_inWebView(webView, image,
				answerText, commaSeparatedStencilSetString, true,
				imageAnnotationViewController, dt);
		// The controller and strategy reference each other, so the controller can reach the editor
		// it belongs to.
		imageAnnotationViewController.setImageAnnotationStrategy(imageAnnotationStrategy);
		logger.info(
				"Open drawing exercise with: " + imageAnnotationStrategy.getStrategyName() + "(" + dt.getCode() + ")");
		imageAnnotationStrategy.loadHTML();
	}

	@Override
	public void finalizeLoadExercise(ILPExercise exercise) throws SystemException {
		// Depends on loadAnswer having set imageAnnotationStrategy first.
		imageAnnotationStrategy.finalizeLoadEditor();
	}

	public boolean externalEditing() {
		// True only when loadAnswer picked the external editor strategy.
		return (imageAnnotationStrategy instanceof ILPExternalEditorAnnotationStrategy);
	}

}
