/*
 * Wizard action that switches on cloud use for the current profile and answers the handler with
 * the string "true" or "false".
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPActivateCloudAction extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPActivateCloudAction.class);

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		logger.info("Execute ActivateCloudAction");
		try {
			// Both checks must pass. If the initial profile is active, or there is no current
			// profile, or activateCloud throws, control reaches the "false" answer below.
			if (!ILPProfileManager.isInitialProfileActive() // no offline
					&& ILPProfileManager.instance().getCurrentProfile() != null) {
				delegate.activateCloud();
				handler.submitAnswerOfAction(ILPActivateCloudAction.this, "true");
				// Returning here keeps the "false" answer from being submitted as well.
				return;
			}
		} catch (Exception e) {
			logger.error("Could not execute activateCloudAction", e);
		}
		handler.submitAnswerOfAction(ILPActivateCloudAction.this, "false");
	}

}
