/*
 * Wizard step that asks the delegate to send a mail and reports to the handler before execute
 * returns. It answers true when sendMail returns normally, and false when sendMail throws any
 * exception, which is logged, not rethrown.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPSendMailAction extends ILPAbstractWizardAction {

    private static ILogger logger = ILPLogManager.getLogger(ILPSendMailAction.class);

    @Override
    public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
        try {
            delegate.sendMail("subject", "recipient");
            // The catch also covers a throw from this submit, which would lead to a second, false
            // answer.
            handler.submitAnswerOfAction(this, true);
        } catch (Exception e) {
            logger.error("Could not execute sendMail action", e);
            handler.submitAnswerOfAction(this, false);
        }
    }
}
