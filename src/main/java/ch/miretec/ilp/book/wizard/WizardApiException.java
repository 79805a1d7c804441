/*
 * Checked exception for wizard API failures, built with a message and cause.
 */
package ch.miretec.ilp.book.wizard;

public class WizardApiException extends Exception {
	private static final long serialVersionUID = 1282217990056299865L;

	public WizardApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
