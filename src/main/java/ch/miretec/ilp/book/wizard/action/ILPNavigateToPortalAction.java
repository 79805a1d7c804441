/*
 * Wizard action that asks the delegate to navigate to the portal, passing true, and answers true
 * once that call returns. An exception from navigating or from submitting is logged and answered
 * as false.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPNavigateToPortalAction extends ILPAbstractWizardAction {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPNavigateToPortalAction.class);

	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		logger.info("Perform action navigateToPortal");
		
		try {
			wizardHandlerDelegate.navigateToPortal(true);
			// The answer is given right after navigateToPortal returns, without waiting for any
			// callback.
			wizardHandler.submitAnswerOfAction(this, true);
		} catch (Exception e) {
			logger.error("Could not submit answer of navigate to portal action: "+this,e);
			wizardHandler.submitAnswerOfAction(this, false);
		}		
	}
}
