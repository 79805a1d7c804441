/*
 * Wizard action that answers with the number of existing profiles from the profile manager. If
 * counting throws, it answers the string "false", so the receiver may get either a count or that
 * string.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPGetNumberOfProfilesAction extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPGetNumberOfProfilesAction.class);

	public ILPGetNumberOfProfilesAction() {
	}

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {

		logger.info("Execute GetNumberOfProfilesAction");
		try {
			handler.submitAnswerOfAction(this, ILPProfileManager.instance().countExistingProfiles());
		} catch (Exception e) {
			logger.error("Could not get number of profiles in workspace for action", e);
			handler.submitAnswerOfAction(this, "false");
		}
	}
}
