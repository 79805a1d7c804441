/*
 * Wizard action that creates a profile and logs in through the delegate, unless an identity
 * provider check answers first. When the check is on, a provider parameter is given and the
 * initial profile is not active, a user who already has that provider gets an answer of true.
 * Otherwise a link-account action is built and run in this action's place. Handler and delegate
 * are stored in execute and used by the later callbacks, so execute must run first. Completion
 * sets the profile running and answers true; failure answers false.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ILPCreateProfileAction extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPCreateProfileAction.class);
	private WizardHandlerDelegate delegate;
	/**
	 * Only setEnableSideAndToolbarAfterCompletation can turn this on.
	 */
	private boolean enableSideAndToolbarAfterCompletation = false;
	private ILPAbstractWizardHandler handler;
	/**
	 * True skips the provider check and goes straight to profile creation and login.
	 */
	private boolean skipLinkAccountNeededCheck;

	public ILPCreateProfileAction(boolean skipLinkAccountNeededCheck) {
		this.skipLinkAccountNeededCheck = skipLinkAccountNeededCheck;
	}

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		try {
			this.handler = handler;
			this.delegate = delegate;

			if (skipLinkAccountNeededCheck) {
				delegate.createProfileAndPerformLogin();
			} else {
				handleCreateProfileWithLinkAccountCheck();
			}
		} catch (Exception e) {
			logger.error("Could not execute performLoginAction", e);
			// Any exception in either path is answered as false instead of leaving the wizard
			// without an answer.
			handler.submitAnswerOfAction(ILPCreateProfileAction.this, false);
		}
	}

	protected void handleCreateProfileWithLinkAccountCheck() {
		String identityProviderParameter = getIdentityProviderParameter();
		// No provider parameter means plain creation: empty params give null, which
		// StringUtils.isEmpty treats as empty.
		if (ILPProfileManager.isInitialProfileActive() //
				|| StringUtils.isEmpty(identityProviderParameter)) {

			delegate.createProfileAndPerformLogin();

		} else {

			// For example, params ["x"] with a user who already has provider "x" answers true
			// without creating a profile.
			if (IAUserManager.hasCurrentUserIdentityProvider(identityProviderParameter)) {

				handler.submitAnswerOfAction(this, true);
			} else {
				logger.info("Link account needed. create and start local linkAccountAction");
				createAndStartLocalLinkAccountAction();

			}
		}
	}

	private void createAndStartLocalLinkAccountAction() {
		ILPAbstractWizardAction localLinkAccountAction = ILPWizardActionFactory.instance()
				.createWizardAction("executeLinkAccount");
		// The new action copies this action's id, params and display text and runs with the same
		// handler and delegate, so it stands in for this step.
		localLinkAccountAction.setId(getId());
		localLinkAccountAction.setAction("executeLinkAccount");
		localLinkAccountAction.setActionParams(getActionParams());
		localLinkAccountAction.setDisplayText(getDisplayText());
		localLinkAccountAction.execute(handler, delegate);
	}

	/**
	 * Only finalizes the login; the answer comes from handleSuccessCompletionCallback or
	 * handleFailedCallback.
	 */
	public void handleSuccessLoginCallback(Map<String, Object> data) {
		delegate.finalizeLogin();
	}

	/**
	 * Expects a current profile to exist; it is marked running before the answer is submitted.
	 */
	public void handleSuccessCompletionCallback() {
		// Set State
		ILPProfileManager.instance().getCurrentProfile()
				.setProfileState(ILPProfileManager.ProfileState.PROFILE_STATE_RUNNING);

		// The flag defaults to false, so unless a caller opted in the toolbar stays disabled until
		// the session ends.
		if (enableSideAndToolbarAfterCompletation) {
			delegate.enableSideAndToolbar();
		}
		handler.submitAnswerOfAction(this, true);
	}

	public void handleFailedCallback() {
		logger.error("Could not finish LoginAction. Submit failed as answer. ");
		handler.submitAnswerOfAction(this, false);
	}

	/**
	 * The first action parameter is read as the identity provider; null when none is given.
	 */
	public String getIdentityProviderParameter() {
		if (getActionParams() != null && !getActionParams().isEmpty()) {
			return getActionParams().get(0);
		}
		return null;
	}

	public void setEnableSideAndToolbarAfterCompletation(boolean enableSideAndToolbarAfterCompletation) {
		this.enableSideAndToolbarAfterCompletation = enableSideAndToolbarAfterCompletation;
	}

}
