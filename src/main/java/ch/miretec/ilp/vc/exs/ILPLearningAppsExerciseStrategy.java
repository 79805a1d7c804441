/*
 * Shows a LearningApps exercise. On first use the user is asked to confirm, and the answer is
 * recorded in the settings. The first question's text is then set directly as the web view
 * content. A failed login is only warned about.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.HTTPBasicAuthFacade;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

public class ILPLearningAppsExerciseStrategy extends ILPAbstractExerciseStrategy 
{
	private static ILogger logger = ILPLogManager.getLogger(ILPLearningAppsExerciseStrategy.class);
	
	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode mode)
	{
		// The prompt appears only while this setting reads false; declining it ends the load
		// without showing anything.
		if (ILPBaseSettingsHelper.instance().exerciseLearningAppsUsed() == false)
		{
			if (ILPBaseRegistry.instance().getViewHelper().askCode("message.exerciseLearningApps.firstUsage") == false)
				return;
			
			// The flag is saved only after the user agrees, so declining asks again on the next
			// load.
			ILPBaseSettingsHelper.instance().setExerciseLearningAppsUsed(true);
		}
		
		ILPQuestion firstQuestion = exercise.getFirstQuestion();
		
		if (firstQuestion != null)
		{
			String questionText = firstQuestion.getText();

			HTTPBasicAuthFacade	httpAuthenticationFacade = ILPBookRegistry.instance().httpAuthenticationFacadeNamed("HttpAuthenticationFacade.Learningapps.org");
			// Login is attempted when the facade exists, but a failure does not stop the content
			// from being shown.
			if (httpAuthenticationFacade != null && httpAuthenticationFacade.loginIfRequired() == false)
				logger.warn("Could not login to learning apps. Continuing anyway");
			
			this.webView.setText(questionText, false);
		}
		else
			logger.warn("Empty question for LearningAppsExerciseStrategy: " + exercise.getExerciseId());
	}
}
