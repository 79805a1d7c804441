/*
 * Wizard action that has the delegate log out and answers true once performLogout returns; an
 * exception there or while answering is logged and answered as false.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPPerformLogoutAction extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPPerformLogoutAction.class);
	
	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		try {		
			wizardHandlerDelegate.performLogout();
			// Reached only when performLogout returned without throwing.
			wizardHandler.submitAnswerOfAction(this,true);
		} catch (Exception e) {
			logger.error("Could not execute performLogoutAction",e);
			wizardHandler.submitAnswerOfAction(this, false);
		}
	}
}
