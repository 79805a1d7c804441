package ch.miretec.ilp.android.base.event;

/**
 * The Interface EventHandler.
 */
public interface EventHandler {

	/**
	 * Handle event.
	 * 
	 * @param event the event
	 */
	void handleEvent(Event event);
}
