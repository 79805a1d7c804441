/*
 * Checked exception that carries a message together with the exception that caused it.
 */
package ch.miretec.ilp.book.ep;

public class ILPEpubManagerException extends Exception {
	public ILPEpubManagerException(String message, Exception original) {
		super(message, original);
	}
}
