package ch.miretec.ilp.base.he;

/**
 * Thrown by a {@link MailHelper} when a mail could not be sent or handed to the mail app.
 */
public class SendMailException extends Exception {

	private static final long serialVersionUID = -2496042870318263350L;

	public SendMailException(String message) {
		super(message);
	}

	public SendMailException(String message, Throwable cause) {
		super(message, cause);
	}
}
