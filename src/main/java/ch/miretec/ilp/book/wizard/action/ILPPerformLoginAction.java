/*
 * Starts the login flow in one of three ways, chosen by the profile count and by whether the
 * initial profile is active, and answers from callbacks. handleSuccessLoginCallback asks the
 * delegate to finalize the login; the completion and failure callbacks set the current profile
 * running and answer true or false. The handler and delegate are stored first because every branch
 * and callback uses them.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPPerformLoginAction extends ILPAbstractWizardAction {
	private WizardHandlerDelegate delegate;
	private ILPAbstractWizardHandler wizardHandler;
	
	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		
		this.wizardHandler = wizardHandler;
		this.delegate = wizardHandlerDelegate;
		
		int anz = ILPProfileManager.instance().getAllProfiles().size();
		// Exactly one profile with the initial profile inactive goes straight to login; e.g. anz 1
		// and inactive logs in, anz 0 with the initial profile active creates a profile, and any
		// other mix, such as anz 2, shows profile management.
		if(!ILPProfileManager.isInitialProfileActive() && anz == 1){
			this.delegate.performLogin();
		}
		else if(ILPProfileManager.isInitialProfileActive() && anz == 0){
			createAndStartLocalCreateProfileAction();
		}
		else{
			this.delegate.showManageProfile();
		}
	}
	
	public void handleSuccessLoginCallback() {
		this.delegate.finalizeLogin();
	}
	
	public void handleSuccessCompletionCallback() {
		ILPProfileManager.instance().getCurrentProfile()
			.setProfileState(ILPProfileManager.ProfileState.PROFILE_STATE_RUNNING);
		this.wizardHandler.submitAnswerOfAction(this, true);
	}

	public void handleFailedCallback() {
		ILPProfileManager.instance().getCurrentProfile()
			.setProfileState(ILPProfileManager.ProfileState.PROFILE_STATE_RUNNING);
		this.wizardHandler.submitAnswerOfAction(this, false);
	}
	
	/** Runs a create-profile action in place of this one when no profile exists yet. **/
	private void createAndStartLocalCreateProfileAction() {
		ILPAbstractWizardAction wizAction = ILPWizardActionFactory.instance().createWizardAction("executeCreateProfile");
		wizAction.setId(this.getId());
		wizAction.setAction("executeCreateProfile");
		wizAction.setActionParams(getActionParams());
		wizAction.setDisplayText(this.getDisplayText());
		((ILPCreateProfileAction)wizAction).setEnableSideAndToolbarAfterCompletation(true);
		wizAction.execute(wizardHandler, delegate);
	}
}
