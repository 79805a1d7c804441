/*
 * Implemented by activities that share an EventBroker, which TopicPopupDialog picks up on attach.
 */
package ch.miretec.ilp.android.base.event;

public interface EventBrokerInterface {

	public EventBroker getEventBroker();
}
