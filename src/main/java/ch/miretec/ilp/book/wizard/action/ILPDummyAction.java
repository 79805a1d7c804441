/*
 * Wizard action that does nothing but answer true at once, letting a step pass.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPDummyAction extends ILPAbstractWizardAction {

	public ILPDummyAction() {
	}

	@Override
	public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
		handler.submitAnswerOfAction(this, true);
	}
}
