/*
 * Shows a web-page exercise by loading a URL built from the exercise's first question text. On
 * first use the user is asked to consent, and a yes is stored in settings. Placeholders in the
 * text are then replaced with the local host URL and course and issue values. The result is opened
 * either in an external browser, after confirmation, or in the embedded web view.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

public class ILPWebPageExerciseStrategy extends ILPAbstractExerciseStrategy {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPWebPageExerciseStrategy.class);
	private boolean loadExternal;
	
	
	public ILPWebPageExerciseStrategy() {
		this(false);
	}
	
	ILPWebPageExerciseStrategy(boolean loadExternal) {
		this.loadExternal = loadExternal;
	}
	
	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode answerDisplayMode) {
		
		// When the user declines, the method returns without saving the flag, so the question is
		// asked again next time.
		if (!ILPBaseSettingsHelper.instance().exerciseWebPageUsed()) {
			boolean answer = ILPBaseRegistry.instance().getViewHelper().askCode("message.exerciseWebPage.firstUsage");
			if (!answer) {
				return;
			}
			ILPBaseSettingsHelper.instance().setExerciseWebPageUsed(true);
		}
		
		ILPQuestion firstQuestion = exercise.getFirstQuestion();
		if (firstQuestion!=null) {
			String text = firstQuestion.getText(); 
			// The fixed localhost prefix is replaced first, so a question can point to the local
			// server whatever its real address.
			text = text.replace("http://localhost/", ILPBaseTypes.localhostUrlString());
			text = text.replace(ILPBookTypes.COURSE_ID_TAG, exercise.getIssue().getCourse().getCourseId());
			text = text.replace(ILPBookTypes.COURSE_REFERENCE_TAG, exercise.getIssue().getCourse().getReference());
			text = text.replace(ILPBookTypes.ISSUE_ID_TAG, exercise.getIssue().getIssueId());
			text = text.replace(ILPBookTypes.ISSUE_REFERENCE_TAG, exercise.getIssue().getReference());
			// The default constructor sets this to false, so only the package-private constructor
			// can select external opening.
			if (loadExternal) {
				boolean answer = ILPBaseRegistry.instance().getViewHelper().askCode("message.callExternal");
				if (answer) ILPBaseRegistry.instance().getResourceHelper().openURLStringExternally(text);
			} else {
				webView.setUrl(text);
			}
		}
	}
	
	@Override
	public String retrieveAnswerTextForQuestionReference(ILPQuestion question) {
		// Web-page exercises keep no answer, so every question yields an empty string.
		return "";
	}


	


}
