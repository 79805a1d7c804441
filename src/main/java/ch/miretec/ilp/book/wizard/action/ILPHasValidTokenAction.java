/*
 * Wizard action answering with the isLoggedIn result of ILPBookSettingsHelper; an exception while
 * checking is logged and answered as false.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPHasValidTokenAction extends ILPAbstractWizardAction {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPGetWorkspacePathAction.class);

	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		try {		
			// The login state is read synchronously, so the answer is submitted before execute
			// returns and no callback is involved.
			wizardHandler.submitAnswerOfAction(this,ILPBookSettingsHelper.instance().isLoggedIn());
		} catch (Exception e) {
			logger.error("Could not check if user is logged in",e);
			wizardHandler.submitAnswerOfAction(this, false);
		}
	}
}
