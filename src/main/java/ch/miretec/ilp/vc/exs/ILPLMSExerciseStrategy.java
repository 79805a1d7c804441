/*
 * Loads an LMS page for an exercise whose first question text holds the URL. A basic-auth facade
 * named for the LMS logs in if needed. On success, the facade loads the URL into the web view. On
 * failure, a setup page is shown when the username or password is empty, otherwise an invalid-user
 * warning is shown.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.HTTPBasicAuthFacade;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPQuestion;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ILPLMSExerciseStrategy extends ILPAbstractExerciseStrategy 
{
	private static ILogger logger = ILPLogManager.getLogger(ILPLMSExerciseStrategy.class);
	
	@Override
	public void loadExercise_answerDisplayMode(ILPExercise exercise, ExerciseAnswerDisplayMode mode)
	{
		ILPQuestion firstQuestion = exercise.getFirstQuestion();
		if (firstQuestion == null)
		{
			logger.error("Exercise has no question, nothing to load");
			return;
		}
		
		String questionText = firstQuestion.getText();
		URL		loadUrl;
		
		try {
			// The question text must be a complete URL. A malformed one is logged and nothing is
			// loaded.
			loadUrl = new URL(questionText);
		} catch (MalformedURLException e) {
			logger.error("Could not convert question: " + firstQuestion.getReference() + " text: " + questionText + " to url, returning: " + e.getLocalizedMessage());
			return;
		}

		HTTPBasicAuthFacade	httpAuthenticationFacade = ILPBookRegistry.instance().httpAuthenticationFacadeNamed("HttpAuthenticationFacade.Lms");

		// Without the named facade nothing is loaded at all, not even without authentication.
		if (httpAuthenticationFacade != null)
		{
			httpAuthenticationFacade.setWebView(webView);
			if (httpAuthenticationFacade.loginIfRequired() == false)
			{
				if (httpAuthenticationFacade.getUsername().length() == 0 || httpAuthenticationFacade.getPassword().length() == 0)
					showSetupOnlineToolInfo();
				else
					ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.login.lms.invalidUser");
			}
			else
				httpAuthenticationFacade.loadURL_usingWebView(loadUrl, this.webView, true);
		}
	}
	
	/**
	 * Reads the bundled setupOnlineTool.html, encodes it for local resource loading and sets it as
	 * the web view text. Any failure is only logged.
	 */
	private void showSetupOnlineToolInfo()
	{
		try {
			String	url = ILPBaseRegistry.instance().getResourceHelper().contentOfBundleResource("setupOnlineTool.html");
			
			String encodedUrl = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(url);
			
			webView.setText(encodedUrl, true); 
		} catch (Exception e){
			logger.error("Could not load url: setupOnlineTool.html", e);
		}
	}
}
