/*
 * Wizard action that starts account linking through the delegate and answers later from callbacks.
 * execute stores the handler and delegate, then performLinkAccounts asks the delegate to link,
 * passing null. Both callbacks put the current profile back into the running state before
 * answering, and getIdentityProviderParameter exposes the first action parameter.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPLinkAccountsAction extends ILPAbstractWizardAction {
	private static ILogger logger = ILPLogManager.getLogger(ILPLinkAccountsAction.class);
	private WizardHandlerDelegate delegate;
	private ILPAbstractWizardHandler wizardHandler;

	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler,
						WizardHandlerDelegate wizardHandlerDelegate) {

		try {
			this.wizardHandler = wizardHandler;
			this.delegate = wizardHandlerDelegate;
			performLinkAccounts();
		} catch (Exception e) {
			logger.error("Could not execute performLoginAction", e);
			wizardHandler.submitAnswerOfAction(this, false);
		}

	}

	/**
	 * Uses the stored delegate, so it depends on execute having run first.
	 */
	public void performLinkAccounts(){
        delegate.performLinkAccounts(null);
	}

	public void handleSuccessCompletionCallback() {
		ILPProfileManager.instance().getCurrentProfile()
				.setProfileState(ILPProfileManager.ProfileState.PROFILE_STATE_RUNNING);

		ILPProfileManager.instance().saveCurrentProfile();
		wizardHandler.submitAnswerOfAction(this, true);
	}

	public void handleFailedCallback() {
		logger.error("Could not finish LinkAccountAction. Submit failed as answer. ");
		ILPProfileManager.instance().getCurrentProfile()
				.setProfileState(ILPProfileManager.ProfileState.PROFILE_STATE_RUNNING);
		wizardHandler.submitAnswerOfAction(this, false);
	}

	/**
	 * Returns null when the parameters are missing or empty, otherwise the first one; e.g. params
	 * ["a", "b"] give "a".
	 */
	public String getIdentityProviderParameter() {

		if (getActionParams() == null || getActionParams().isEmpty()) {
			return null;
		} else {
			return getActionParams().get(0);
		}
	}
}
