/*
 * Sends mail by handing a composed message to an external mail app through an ACTION_SENDTO
 * intent. The single-recipient and showToUser overloads all lead into the
 * recipients-and-attachment-path method. That method builds the intent, optionally attaches one
 * file through a content URI, and starts the activity. Failures are logged and shown to the user
 * as a warning code instead of being thrown.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.AbstractMailHelper;
import ch.miretec.ilp.base.he.MailHelper;
import ch.miretec.ilp.base.he.SendMailException;

import java.io.File;

public class AndroidMailHelper extends AbstractMailHelper {
	private static ILogger logger = ILPLogManager.getLogger(AndroidMailHelper.class);
	private Activity activity;
	
	/**
	 * The activity starts the mail app and is the context for building attachment URIs, so it must
	 * stay valid while mails are sent.
	 */
	public AndroidMailHelper(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void sendMail_subject(String content, String subject, boolean asHTML) throws SendMailException {
	}

	@Override
	public void sendMail_subject(String content, String subject) throws SendMailException {
		// The empty recipient is wrapped into a one-element array, so the intent carries a single
		// empty address.
		sendMail_subject_toRecipient(content, subject, "");
	}

	@Override
	public void sendMail_subject_toRecipient(String content, String subject, String toRecipient, boolean showToUser)
			throws SendMailException {
		// The showToUser flag is not used; the mail app is opened in every case.
		sendMail_subject_toRecipient(content, subject, toRecipient);
	}

	@Override
	public void sendMail_subject_toRecipients_ccRecipients_attachmentPath(String content, String subject,
			String[] toRecipients, String[] ccRecipients, String attachmentPath, boolean showToUser)
					throws SendMailException {
		sendMail_subject_toRecipients_ccRecipients_attachmentPath(content, subject, toRecipients, ccRecipients, attachmentPath);
	}

	@Override
	public void sendMail_subject_toRecipients_ccRecipients_attachmentPath(String content, String subject,
			String[] toRecipients, String[] ccRecipients, String attachmentPath) throws SendMailException {
		try {
			Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a bare mailto: URI limits the choice of apps to those that handle
			// mail.
			sendEmailIntent.setData(Uri.parse("mailto:"));
			sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, toRecipients);
			sendEmailIntent.putExtra(Intent.EXTRA_CC, ccRecipients);
			sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The content is parsed as HTML into styled text, so markup becomes formatting instead
			// of literal tags; a null content fails here and ends in the catch block.
			sendEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content.toString()));
			if (attachmentPath != null) {
				// The file goes as a content URI of the app's file provider. ACTION_SENDTO does not copy
				// EXTRA_STREAM into the clip data, so it is set there for the read grant to cover it.
				Uri attachmentUri = androidx.core.content.FileProvider.getUriForFile(activity, "ch.miretec.ilp." + activity.getPackageName() + ".fileprovider", new File(attachmentPath));
				sendEmailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
				sendEmailIntent.setClipData(ClipData.newRawUri("", attachmentUri));
				sendEmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			activity.startActivity(sendEmailIntent);
		} catch (Exception e) {
			// Any exception, for example when no app handles the intent or the attachment lies
			// outside the provider's configured paths, is logged and shown as a warning code. The
			// method itself never throws SendMailException.
			logger.error("Could not send mail", e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.email.no.activity.found");
		}
	}

	@Override
	public void sendMail_subject_toRecipients_ccRecipients_attachments(String content, String subject,
			String[] toRecipients, String[] ccRecipients, MailHelper.Attachment[] attachments) throws SendMailException {
		sendMail_subject_toRecipients_ccRecipients_attachmentPath(content, subject, toRecipients, ccRecipients, null);
	}

	@Override
	public void sendMail_subject_toRecipient(String content, String subject, String toRecipient)
			throws SendMailException {
		String[] toRecipients = new String[] { toRecipient };
		String[] ccRecipients = new String[0];
		sendMail_subject_toRecipients_ccRecipients_attachmentPath(content, subject, toRecipients, ccRecipients, null);
	}

}
