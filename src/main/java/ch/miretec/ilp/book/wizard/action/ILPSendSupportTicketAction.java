/*
 * Wizard step that asks the delegate to send a support ticket and answers later: on a normal
 * return execute submits nothing, and the result reaches the handler through the success or
 * failure callback. Execute answers false itself only when starting the send throws.
 */
package ch.miretec.ilp.book.wizard.action;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardAction;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;

public class ILPSendSupportTicketAction extends ILPAbstractWizardAction {

    private static ILogger logger = ILPLogManager.getLogger(ILPSendSupportTicketAction.class);
    ILPAbstractWizardHandler handler;

    @Override
    public void execute(ILPAbstractWizardHandler handler, WizardHandlerDelegate delegate) {
        try {
            // Stored before the send so the callbacks, which may run after execute returns, can
            // reach it.
            this.handler = handler;
            delegate.sendSupportTicket();

        } catch (Exception e) {
            logger.error("Could not execute sendSupportTicketAction", e);
            handler.submitAnswerOfAction(this, false);
        }
    }

    public void handleSupportTicketSendSuccessfully() {
        handler.submitAnswerOfAction(this, true);
    }

    public void handleSupportTicketSendFailed() {
        handler.submitAnswerOfAction(this, false);
    }


}
