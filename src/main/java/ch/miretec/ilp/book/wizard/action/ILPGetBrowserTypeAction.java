/*
 * Wizard action that answers with the browser type the delegate reports, or with the string
 * "false" if that call throws.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPGetBrowserTypeAction extends ILPAbstractWizardAction {
	private static ILogger logger = ILPLogManager.getLogger(ILPGetBrowserTypeAction.class);

	public ILPGetBrowserTypeAction() {
	}

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		logger.info("Execute GetBrowserTypeAction");
		try {
			// The delegate's string is passed on unchanged, null included.
			handler.submitAnswerOfAction(this, delegate.getBrowserType());
		} catch (Exception e) {
			logger.error("Could not get browserType", e);
			handler.submitAnswerOfAction(this, "false");
		}
	}
}
