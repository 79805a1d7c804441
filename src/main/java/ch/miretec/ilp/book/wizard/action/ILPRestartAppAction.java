/*
 * Wizard action whose execute has an empty body: it neither calls the delegate nor submits an
 * answer to the handler.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPRestartAppAction extends ILPAbstractWizardAction {

	@Override
	public void execute(ILPAbstractWizardHandler wizardHandler, WizardHandlerDelegate wizardHandlerDelegate) {
	}
}
