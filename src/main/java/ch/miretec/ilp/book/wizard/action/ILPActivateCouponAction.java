/*
 * Wizard action that shows the coupon activation view and answers later. The handler is kept from
 * execute, and one of the two callbacks submits true or false through it, so they must not be
 * called before execute.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPActivateCouponAction extends ILPAbstractWizardAction {

	@SuppressWarnings("unused")
	private static ILogger logger = ILPLogManager.getLogger(ILPActivateCouponAction.class);

	private ILPAbstractWizardHandler handler;

	public ILPActivateCouponAction() {
	}

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		this.handler = handler;
		delegate.showActivateCouponView();
	}

	public void handleCouponActivationSuccessful() {
		handler.submitAnswerOfAction(this, true);
	}

	public void handleCouponActivationFailed() {
		handler.submitAnswerOfAction(this, false);
	}

	/**
	 * Returns the first action parameter, or null when the list is null or empty.
	 */
	public String getOrderSystemParameter() {
		if (getActionParams() != null && !getActionParams().isEmpty()) {
			return getActionParams().get(0);
		}
		return null;
	}
}
