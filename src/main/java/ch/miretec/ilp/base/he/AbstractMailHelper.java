package ch.miretec.ilp.base.he;

/**
 * Base of the mail helpers: a mail to several recipients with CC and without attachment is sent
 * as one with a null attachment path.
 */
public abstract class AbstractMailHelper implements MailHelper {

	@Override
	public void sendMail_subject_toRecipients_ccRecipients(String message, String subject, String[] toRecipients,
			String[] ccRecipients) throws SendMailException {
		sendMail_subject_toRecipients_ccRecipients_attachmentPath(message, subject, toRecipients, ccRecipients, null);
	}
}
