/*
 * Wizard action answering whether the current user has a hep account, as reported by
 * IAUserManager.hasCurrentUserHepAccount. Failures are logged and answered as false.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPHasProviderHep extends ILPAbstractWizardAction {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPHasProviderHep.class);

	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
		try {		
			// Here the answer is passed as text: string concatenation turns the boolean into
			// "true" or "false", while the error path below passes the boolean false.
			wizardHandler.submitAnswerOfAction(this,""+IAUserManager.hasCurrentUserHepAccount());
		} catch (Exception e) {
			logger.error("Could not check if current user has hep account",e);
			wizardHandler.submitAnswerOfAction(this, false);
		}
	}

}
