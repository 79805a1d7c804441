package ch.miretec.ilp.book.wizard;

import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.WebHelper;

import java.util.List;

/**
 * Contract the wizard client calls back into. The delegate must be set before any question or
 * action is handled.
 */
public interface ILPWizardHandler {

	public void setHandlerDelegate(WizardHandlerDelegate delegate);
	
	/**
	 * Get the current state/status of the handler.
	 * 
	 * @return boolean Indicates if the current handler is active or not.
	 */
	public boolean isActive();

	public void startSession() throws WizardApiException;

	public void submitAnswer(String identifier, List<ILPWizardAnswer> answer);

	public void submitAnswerOfAction(ILPAbstractWizardAction action, Object result);

	public void endSession(String identifier);
	
	/**
	 * Handle the given question object.
	 * 
	 * @param question The ILPWizardQuestion question object.
	 */
	public void handleQuestion(ILPWizardQuestion question);
	
	/**
	 * Handle the given action object.
	 * 
	 * @param action The ILPAbstractWizardAction object
	 */
	public void handleAction(ILPAbstractWizardAction action);
	
	/**
	 * The return value decides whether the web view loads the request; the abstract handler always
	 * returns true.
	 */
	public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType);

}
