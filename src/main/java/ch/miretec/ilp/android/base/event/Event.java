package ch.miretec.ilp.android.base.event;

import java.util.HashMap;
import java.util.Map;

/**
 * What the EventBroker carries to its handlers: the event name (topic) and the properties the
 * sender posted with it.
 */
public class Event {

	private final String topic;
	private final Map<String, Object> properties;

	public Event(String topic, Map<String, Object> properties) {
		this.topic = topic;
		this.properties = properties != null ? properties : new HashMap<String, Object>();
	}

	public String getTopic() {
		return topic;
	}

	/**
	 * Returns null for a name that was not posted.
	 */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "Event[" + topic + ", " + properties.keySet() + "]";
	}
}
