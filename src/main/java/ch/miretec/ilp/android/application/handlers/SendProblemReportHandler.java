/*
 * Posts a support ticket through an OTRS ticket view controller on an AsyncTask while a progress
 * dialog is shown, then reports the outcome. Without network it only shows a warning. The
 * background step maps the returned status to a message code, calls the optional success callback
 * on status 1, and, when the wizard's send-support-ticket action is active, tells that action
 * whether sending succeeded. The status field is shared between the background task and the
 * calling method.
 */
package ch.miretec.ilp.android.application.handlers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import ch.miretec.ilp.android.base.helper.AndroidDialogHelper;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.action.ILPSendSupportTicketAction;
import ch.miretec.ilp.vc.OTRSSendTicketViewController;

public class SendProblemReportHandler {

	private static ILogger logger = ILPLogManager.getLogger(SendProblemReportHandler.class);

	/**
	 * Written by the background task of each send; sendProblemReportOTRS returns whatever it holds
	 * when that method reaches its end, and it is 0 until a task has written it.
	 */
	private int status;

	public interface OnProblemReportSendHandler {
		void onReportSendSuccessful();
	}

	/**
	 * May be null; it is called only when the status is 1.
	 */
	private OnProblemReportSendHandler handler;

	private boolean result = false;

	public SendProblemReportHandler(OnProblemReportSendHandler handler) {
		this.handler = handler;
	}

	public int sendProblemReportOTRS(final OTRSSendTicketViewController ticketVC, Activity activity) {
		if (UIDevice.currentDevice().networkAvailable(false)) {
			final ProgressDialog progressDialog = new AndroidDialogHelper().getProgressDialog(activity, null,
					LocalizedString.getInstance().lookup("label.ticket.send"));
			try {
				// AsyncTask runs onPreExecute and onPostExecute on the UI thread, so the dialog is
				// shown and dismissed there, while the ticket post in doInBackground runs on a
				// worker thread.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						progressDialog.show();
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... arg0) {
						status = ticketVC.doPostOTRSTicket();
						// 1: ticket sent, 4: ticket not sent, anything else: unknown
						switch (status) {
						case 1:
							ILPBaseRegistry.instance().getViewHelper().sayCode("message.ticket.sent");
							// This callback is invoked from the worker thread, not from the UI
							// thread.
							if (handler != null)
								handler.onReportSendSuccessful();
							break;

						case 4:
							ILPBaseRegistry.instance().getViewHelper().sayCode("message.ticket.notSent");
							break;

						default:
							ILPBaseRegistry.instance().getViewHelper().sayCode("message.ticket.maybeSent");
							break;
						}
						// A ticket of the wizard's send-ticket step answers that action, so the wizard goes on.
						if (ILPWizardActionFactory.instance().isSendSupportTicketActionActive()) {
							ILPSendSupportTicketAction action = (ILPSendSupportTicketAction) ILPWizardActionFactory.instance().getCurrentAction();
							// Any status other than 1, including unknown codes, is reported to the
							// wizard action as a failure.
							if (status == 1)
								action.handleSupportTicketSendSuccessfully();
							else
								action.handleSupportTicketSendFailed();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						progressDialog.dismiss();
						super.onPostExecute(result);
					}
				}.execute();
			} catch (Exception e) {
				// Only exceptions thrown while creating or starting the task land here; one thrown
				// inside doInBackground is raised on the worker thread and does not reach this
				// catch.
				logger.error("Internal error while sending problem report", e);
				ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
			}
		} else {
			// In this branch no task starts, so the status returned below stays as it was.
			ILPBaseRegistry.instance().getViewHelper().alertWarningCode("message.license.noNetwork");
		}
		return status;
	}

}
