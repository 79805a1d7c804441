/*
 * Wizard action that answers whether the current profile uses the cloud, as a boolean.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPHasCloudActivatedAction extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPHasCloudActivatedAction.class);

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		logger.info("Execute HasCloudActivatedAction");
		try {
			// The initial profile, or no current profile, counts as false without asking about
			// cloud use; any exception is also answered false.
			if (!ILPProfileManager.isInitialProfileActive() // no offline
					&& ILPProfileManager.instance().getCurrentProfile() != null) {
				handler.submitAnswerOfAction(ILPHasCloudActivatedAction.this,
						ILPProfileManager.instance().getCurrentProfile().isUseCloud());
			} else {
				handler.submitAnswerOfAction(ILPHasCloudActivatedAction.this, false);
			}
		} catch (Exception e) {
			logger.error("Could not execute HasCloudActivatedAction", e);
			handler.submitAnswerOfAction(ILPHasCloudActivatedAction.this, false);
		}
	}

}
