package ch.miretec.ilp.book.wizard;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.dit.model.SessionStartRequest1;
import ch.miretec.ilp.book.ia.wizard.IAWizardClient;
import ch.miretec.ilp.book.mo.ILPMandant;

import java.util.Arrays;
import java.util.List;

/**
 * Base class for all handlers of wizard questions. Specific handlers are derived from this abstract class.
 * 
 */
public abstract class ILPAbstractWizardHandler implements ILPWizardHandler {

	private static ILogger logger = ILPLogManager.getLogger(ILPAbstractWizardHandler.class);

	/**
	 * Must be set through setHandlerDelegate before handleQuestion, handleAction or reloadQuestion
	 * runs, because those methods call the delegate without a null check.
	 */
	private WizardHandlerDelegate delegate;
	private boolean active = false; // tracks if the current handler is active.

	private ILPWizardQuestion currentQuestion = null;

	private final SessionStartRequest1.ProcedureEnum procedure;

	private final int procedureVersion;

	private IAWizardClient wizardClient;

	/**
	 * Each handler owns its own wizard client, and the client gets this handler on start and
	 * submit so it can call back with questions and actions.
	 */
	public ILPAbstractWizardHandler(SessionStartRequest1.ProcedureEnum procedure, int procedureVersion) {
		this.procedure = procedure;
		this.procedureVersion = procedureVersion;
		this.wizardClient = new IAWizardClient();
	}

	@Override
	public void setHandlerDelegate(WizardHandlerDelegate delegate) {
		this.delegate = delegate;
	}

	public WizardHandlerDelegate getDelegate() {
		return delegate;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public void startSession() throws WizardApiException {
		// The active flag is set only after startSession returns. If it throws WizardApiException,
		// active keeps its previous value.
		this.wizardClient.startSession(this);
		this.active = true;
	}

	@Override
	public void submitAnswer(String identifier, List<ILPWizardAnswer> answers) {
		try {
			// Failures are logged and handed to handleQuestionAnswerSubmitError instead of being
			// thrown, so callers never see the exception.
			this.wizardClient.submitAnswer(identifier, answers, this);
		} catch (Exception ex) {
			logger.error("Could not submit answer with identifier: " + identifier, ex);
			this.handleQuestionAnswerSubmitError(ex);
		}
	}

	@Override
	public void submitAnswerOfAction(ILPAbstractWizardAction action, Object result) {
		try {
			logger.info("Submit answer of action: " + action.getId() + ", with result: " + result);
			ILPWizardAnswer answer = new ILPWizardAnswer();
			answer.setKeyDtoId(action.getId());
			answer.setAnswerType("String");
			// String.valueOf turns a null result into the text "null", and the answer is keyed by
			// the action id.
			answer.setValue(String.valueOf(result));

			// since we're finishing this action, we clear the current action in the wizard
			ILPWizardActionFactory.instance().resetCurrentAction();

			this.wizardClient.submitAnswer(action.getId(), Arrays.asList(answer), this);
		} catch (Exception ex) {
			logger.error("Could not submit answer of action: " + action + ", with result: " + result, ex);
			this.handleActionAnswerSubmitError(ex);
		}
	}

	@Override
	public void endSession(String identifier) {
		// The return value is only logged, and active is cleared whatever the client reports; the
		// side and toolbar the wizard's starting page hid are shown again.
		boolean endSession = this.wizardClient.endSession();
		this.active = false;
		this.delegate.enableSideAndToolbar();
		logger.info("Session ended: " + endSession);
	}

	public void abortSession() {
		logger.info("aborting session");

		// Only the local flag is cleared; the wizard client is not told to end the session.
		this.active = false;
	}

	public void restartSession() throws WizardApiException {
		// The session is ended, then started again, and the active flag is left unchanged.
		this.wizardClient.endSession();
		this.wizardClient.startSession(this);
	}

	/**
	 * This method reloads the current question, or starts a new session if there is no current question.
	 */
	public void reloadQuestion() {
		logger.info("reload current question");

		// Any failure here, including a failed startSession, ends in abortSession, so this method
		// never throws.
		try {
			if (this.getCurrentQuestion() != null) {
				this.getDelegate().loadQuestion(this.getCurrentQuestion());
			} else {
				this.startSession();
			}
		} catch (Exception ex) {
			logger.error("Could not reload current wizard question", ex);
			this.abortSession();
		}
	}

	@Override
	public void handleQuestion(ILPWizardQuestion currentQuestion) {
		// The question is stored before it is shown so reloadQuestion can display it again later.
		this.currentQuestion = currentQuestion;
		this.getDelegate().loadQuestion(currentQuestion);
	}

	@Override
	public void handleAction(ILPAbstractWizardAction action) {
		try {
			logger.info("Execute action:" + action.getId());
			action.execute(this, this.getDelegate());
		} catch (Exception e) {
			logger.error("Could not handle action", e);
			// A failing action sends the user to the fallback page instead of leaving the wizard
			// without a page.
			this.getDelegate().navigateToFallbackPage(true);
		}
	}

	/**
	 * @return the procedure of this handler.
	 */
	public SessionStartRequest1.ProcedureEnum getProcedure() {
		return this.procedure;
	}

	/**
	 * The version of the procedure.
	 * 
	 * @return int version of the procedure
	 */
	public int getProcedureVersion() {
		return this.procedureVersion;
	}

	protected ILPWizardQuestion getCurrentQuestion() {
		return currentQuestion;
	}

	public abstract String getErrorFallbackPage();

	public abstract String getTimeoutFallbackPage();

	/**
	 * Checks if the given request should be handled by the app.
	 * 
	 * @param path String which is beeing checked
	 * @return boolean if request should be handled by app
	 */
	public abstract boolean shouldHandleRequest(String path);

	@Override
	public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request,
			WebHelper.UIWebViewNavigationType navigationType) {
		// The base implementation allows every load; subclasses override this to intercept
		// requests.
		return true;
	}

	/**
	 * Get the selected mandant.
	 * 
	 * @return The selected mandant.
	 */
	public abstract ILPMandant getSelectedMandant();

	/**
	 * This method handles error cases where the submit answer fails.
	 */
	public abstract void handleQuestionAnswerSubmitError(Exception error);

	/**
	 * @param error Error which occurred while sending the answer of an execute action back to the backend.
	 */
	public abstract void handleActionAnswerSubmitError(Exception error);

	public abstract String getCommandFromUrlString(String urlString);

	public abstract String getStartingPageTemplateName();

	public abstract String getStructureTemplateName();

	/**
	 * Indicates if the abort button should be shown.
	 * 
	 * @return boolean Indicates if the abort button should be shown.
	 */
	public abstract boolean showAbortButton();

}
