package ch.miretec.ilp.book.msg;

/**
 * ILPMessagingException
 * 
 *
 */
public class ILPMessagingException extends Exception {

	
	/**
	 * Constructs a ILPMessagingException with the specified detail message.
	 * 
	 * @param message
	 *            the detail message
	 */
	public ILPMessagingException(String message) {
		
		super(message);
		
	}
	
	/**
	 * Constructs a ILPMessagingException with the specified detail message and
	 * cause.
	 * 
	 * @param message
	 *            the detail message
	 * @param cause
	 */
	public ILPMessagingException(String message, Throwable cause) {

		// Keeps the original cause, such as a reflection error from strategy creation.
		super(message, cause);

	}
	
}
