package ch.miretec.ilp.book.msg;

/**
 * ILPMessageReadException
 * 
 *
 */
public class ILPMessageReadException extends Exception {

	/**
	 * May be null after construction or the setter; the getter substitutes a default.
	 */
	private ILPDeliveryState deliveryState;

	/**
	 * Constructs a ILPMessageReadException with the specified detail message.
	 * 
	 * @param message
	 *            the detail message
	 */
	public ILPMessageReadException(String message, ILPDeliveryState deliveryState) {

		super(message);

		this.deliveryState = deliveryState;

	}

	/**
	 * Constructs a ILPMessageReadException with the specified detail message and
	 * cause.
	 * 
	 * @param message
	 *            the detail message
	 * @param cause
	 */
	public ILPMessageReadException(String message, Throwable cause, ILPDeliveryState deliveryState) {

		super(message, cause);

		this.deliveryState = deliveryState;

	}

	public ILPDeliveryState getDeliveryState() {
		// A null state becomes DELIVERY_STATE_ERROR on first read and is kept, so callers never
		// get null.
		if (this.deliveryState == null) {
			this.deliveryState = ILPDeliveryState.DELIVERY_STATE_ERROR;
		}
		return this.deliveryState;
	}

	public void setDeliveryState(ILPDeliveryState deliveryState) {
		this.deliveryState = deliveryState;
	}

	
}
