package ch.miretec.ilp.base.he;

/**
 * Sends mails, either through a mail server (SMTPMailHelper) or through the platform's mail app.
 * The message comes first, then the subject, then the recipients.
 */
public interface MailHelper {

	void sendMail_subject(String message, String subject) throws SendMailException;

	void sendMail_subject(String message, String subject, boolean asHTML) throws SendMailException;

	void sendMail_subject_toRecipient(String message, String subject, String toRecipient) throws SendMailException;

	void sendMail_subject_toRecipient(String message, String subject, String toRecipient, boolean showDebugOutput) throws SendMailException;

	void sendMail_subject_toRecipients_ccRecipients(String message, String subject, String[] toRecipients, String[] ccRecipients) throws SendMailException;

	void sendMail_subject_toRecipients_ccRecipients_attachmentPath(String message, String subject, String[] toRecipients,
			String[] ccRecipients, String attachmentPath) throws SendMailException;

	void sendMail_subject_toRecipients_ccRecipients_attachmentPath(String message, String subject, String[] toRecipients,
			String[] ccRecipients, String attachmentPath, boolean showDebugOutput) throws SendMailException;

	void sendMail_subject_toRecipients_ccRecipients_attachments(String message, String subject, String[] toRecipients,
			String[] ccRecipients, Attachment[] attachments) throws SendMailException;

	/**
	 * A file to attach, with the name shown for it.
	 */
	class Attachment {
		private final String name;
		private final String path;

		public Attachment(String name, String path) {
			this.name = name;
			this.path = path;
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}
	}
}
