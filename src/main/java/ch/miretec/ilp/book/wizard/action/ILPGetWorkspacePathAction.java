/*
 * Wizard action that answers with the working directory held in the base registry. If reading it
 * throws, it answers the string "false" instead of a path.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPGetWorkspacePathAction extends ILPAbstractWizardAction {

	private static ILogger logger = ILPLogManager.getLogger(ILPGetWorkspacePathAction.class);

	public ILPGetWorkspacePathAction() {
	}

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {

		logger.info("Execute GetWorkspacePathAction");
		try {
			handler.submitAnswerOfAction(this, ILPBaseRegistry.instance().getWorkingDirectory());
		} catch (Exception e) {
			logger.error("Could not get working directory in action", e);
			handler.submitAnswerOfAction(this, "false");
		}
	}
}
