/*
 * Wizard action that has the delegate show the profile management view and then answers true; a
 * failure is logged together with this action's text and answered as false.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPNavigateToPortalManageProfiles extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPNavigateToPortalManageProfiles.class);

	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		logger.info("Perform action navigateToPortal show manage profiles");
		
		try {
			wizardHandlerDelegate.showManageProfile();
			// showManageProfile counts as done once it returns, so no callback is awaited.
			wizardHandler.submitAnswerOfAction(this, true);
		} catch (Exception e) {
			logger.error("Could not submit answer of navigate to portal show manage profiles action: "+this,e);
			wizardHandler.submitAnswerOfAction(this, false);
		}		
	}
}
