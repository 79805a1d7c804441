/*
 * Checked exception for scenario failures, carrying a message and optionally the underlying cause.
 */
package ch.miretec.ilp.book.scenario;

public class ILPScenarioException extends Exception {

	public ILPScenarioException(String message) {
		super(message);
	}

	public ILPScenarioException(String message, Throwable cause) {
		super(message, cause);
	}
}
