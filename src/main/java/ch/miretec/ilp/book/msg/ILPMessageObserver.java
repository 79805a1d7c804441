package ch.miretec.ilp.book.msg;

/**
 * ILPMessageObserver
 * 
 *
 */
public interface ILPMessageObserver {

	/**
	 * This method notifies the listener that a new message has arrived.
	 * 
	 * @param message
	 * @return
	 */
	boolean onMessage(ILPMessage message);
}
