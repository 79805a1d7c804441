/*
 * Describes one observer subscription: the content type and destination it watches, how often it
 * may wake, an optional selector and whether messages are consumed. isObserverAwake and
 * setAwakeTimestamp form a throttle: a caller checks whether intervalSeconds have passed since the
 * last recorded wake, then stamps the current time. Equality and hashing use content type,
 * destination, interval and selector. Two configs that differ only in wake time or consume flag
 * therefore count as equal.
 */
package ch.miretec.ilp.book.msg;

import org.joda.time.DateTime;

/**
 * ILPMessageObserverConfig
 * 
 *
 */
public class ILPMessageObserverConfig {

	private ILPMessageContentType contentType;
	private ILPDestination destination;
	private long intervalSeconds;
	private DateTime lastAwakeCall;
	private String selector;
	private boolean consumeMessages;

	public ILPMessageObserverConfig() {
		super();
	}

	public ILPMessageObserverConfig(ILPMessageContentType messageContentType, ILPDestination destination,
			long intervalSeconds, DateTime lastAwakeCall) {
		super();

		this.contentType = messageContentType;
		this.destination = destination;
		this.intervalSeconds = intervalSeconds;
		this.lastAwakeCall = lastAwakeCall;
	}

	/**
	 * Checks messageContentType is the same as the one in this config
	 * 
	 * @param messageContentType
	 * @return true or false
	 */
	public boolean match(ILPMessageContentType messageContentType) {
		// Uses reference comparison, so a null content type in this config matches only a null
		// argument.
		return this.contentType == messageContentType;
	}

	/**
	 * Check if interval time since lastAwakeCall is reached.
	 * 
	 * @return true or false
	 */
	public boolean isObserverAwake() {

		if (lastAwakeCall == null) {
			return true; // observer is awake on initialization
		}

		long currentTimeMillis = DateTime.now().getMillis();
		long lastAwakeMillis = lastAwakeCall.getMillis();

		long diff = currentTimeMillis - lastAwakeMillis;
		// Integer division drops partial seconds: with intervalSeconds 60, a wake 59.9 s ago gives
		// 59900 ms, which becomes 59 s, so the observer stays asleep until a full 60 s have
		// passed.
		long secondsDiff = diff / 1000;

		return secondsDiff >= intervalSeconds;
	}

	/**
	 * set lastAwakeCall to current time
	 */
	public void setAwakeTimestamp() {
		// Call this after acting on an awake result; otherwise the next isObserverAwake check
		// still measures from the older time.
		this.lastAwakeCall = DateTime.now();
	}
	
	public boolean isValid() {

		// The selector and consume flag are optional and not checked; the no-arg constructor
		// leaves this false until a destination, content type and positive interval are set.
		return this.destination != null
				&& (this.destination.hasUid() || this.destination.hasAliasAndDomain()) && this.contentType != null
				&& this.intervalSeconds > 0;
	}


	// Getter and setter
	
	public ILPMessageContentType getMessageContentType() {
		return contentType;
	}

	public void setMessageContentType(ILPMessageContentType messageContentType) {
		this.contentType = messageContentType;
	}

	public ILPDestination getDestination() {
		return destination;
	}

	public void setDestination(ILPDestination destination) {
		this.destination = destination;
	}

	public long getIntervalSeconds() {
		return intervalSeconds;
	}

	public void setIntervalSeconds(int intervalSeconds) {
		this.intervalSeconds = intervalSeconds;
	}

	public String getSelector() {
		// A null selector is stored back as an empty string, so getSelector never returns null.
		if (selector == null) {
			selector = "";
		}
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public boolean isConsumeMessages() {
		return consumeMessages;
	}

	public void setConsumeMessages(boolean consumeMessages) {
		this.consumeMessages = consumeMessages;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
		result = prime * result + ((destination == null) ? 0 : destination.hashCode());
		// Folds the 64-bit interval into 32 bits by XOR of its high and low halves, the same way
		// Long.hashCode does.
		result = prime * result + (int) (intervalSeconds ^ (intervalSeconds >>> 32));
		result = prime * result + ((selector == null) ? 0 : selector.hashCode());
		return result;
	}

	/**
	 * Compares exactly the fields hashCode uses, keeping the two consistent; lastAwakeCall and
	 * consumeMessages are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPMessageObserverConfig other = (ILPMessageObserverConfig) obj;
		if (contentType != other.contentType)
			return false;
		if (destination == null) {
			if (other.destination != null)
				return false;
		} else if (!destination.equals(other.destination))
			return false;
		if (intervalSeconds != other.intervalSeconds)
			return false;
		if (selector == null) {
			if (other.selector != null)
				return false;
		} else if (!selector.equals(other.selector))
			return false;
		
		return true;
	}

	@Override
	public String toString() {
		return "ILPMessageObserverConfig [contentType=" + contentType + ", destination=" + destination
				+ ", intervalSeconds=" + intervalSeconds + ", lastAwakeCall=" + lastAwakeCall + ", selector="
				+ selector + "]";
	}


}
