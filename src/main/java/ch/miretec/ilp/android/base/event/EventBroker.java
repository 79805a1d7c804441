/*
 * Dispatches named events to subscribed handlers synchronously on the caller's thread. Handlers
 * are grouped by event name in a map guarded by locking on itself, and each group is a
 * copy-on-write list, so dispatch can iterate without holding the lock while other threads
 * subscribe or unregister.
 */
package ch.miretec.ilp.android.base.event;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBroker {

	private static ILogger logger = ILPLogManager.getLogger(EventBroker.class);

	private Map<String, List<EventHandler>> registrations;

	/**
	 * Instantiates a new event broker.
	 */
	public EventBroker() {
		super();
		registrations = new HashMap<String, List<EventHandler>>();
	}

	public void post(Runnable runnable) {
	}

	public boolean post(String name, Map<String, Object> params) {
		return send(name, params);
	}

	public boolean post(String name) {
		return post(name, new HashMap<String, Object>());
	}

	public boolean send(String name, Map<String, Object> params) {
		List<EventHandler> listeners;
		synchronized (registrations) {
			listeners = registrations.get(name);
		}
		// Handlers run in subscription order, each getting its own Event sharing the same params
		// map; one handler's exception is logged and the rest still run, and true is returned even
		// when nobody is subscribed.
		if (listeners != null) {
			for (EventHandler eventHandler : listeners) {
				Event event = new Event(name, params);
				try {
					eventHandler.handleEvent(event);
				}
				catch (Exception e) {
					logger.warn("Could not handle event: " + event.toString(), e);
				}
			}
		}
		return true;
	}

	public boolean send(String name) {
		return send(name, new HashMap<String, Object>());
	}

	public boolean subscribe(String name, EventHandler eventHandler) {
		List<EventHandler> listeners;
		synchronized (registrations) {
			listeners = registrations.get(name);
			if (listeners == null) {
				listeners = new CopyOnWriteArrayList<EventHandler>();
				registrations.put(name, listeners);
			}
		}
		// A handler is added only once per name, and subscribing it again still returns true.
		if (!listeners.contains(eventHandler)) {
			listeners.add(eventHandler);
		}
		return true;
	}

	public void unregisterAll(List<EventHandler> continuationList) {
		synchronized (registrations) {
			for (List<EventHandler> eventHandlers : registrations.values()) {
				// Each listed handler is removed under every name; names left with no handlers
				// keep their empty list in the map.
				eventHandlers.removeAll(continuationList);
			}
		}
	}
}
