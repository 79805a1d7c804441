/*
 * Holds the delivery settings for one outgoing message: its destination, how many delivery
 * attempts are allowed, the routing policy, its lifetime and its quality of service. The
 * one-argument constructor fills the other four values from fixed defaults. The full constructor
 * takes every value as given and checks none of them, so only isValid tells whether a config is
 * usable. ILPMessageFormatStrategy.convertToDTO copies the destination, attempt count, policy and
 * TTL into the IAMessage header.
 */
package ch.miretec.ilp.book.msg;

/**
 * ILPMessageDeliveryConfig
 * 
 *
 */
public class ILPMessageDeliveryConfig {

	private ILPDestination destination;
	private int maxAttempts;
	private ILPDeliveryPolicy deliveryPolicy;
	private int ttlSeconds;
	private ILPQualityOfService qualityOfService;

	public ILPMessageDeliveryConfig(ILPDestination destination) {
		super();

		this.destination = destination;

		// Fills 5 attempts, STATIC policy, the TTL and FIRE_AND_FORGET, and leaves the destination
		// untouched; the full constructor skips this, so zero or null values pass straight
		// through.
		initializeDefaultValues();
	}
	
	public ILPMessageDeliveryConfig(ILPDestination destination, int maxAttempts, ILPDeliveryPolicy deliveryPolicy, int ttlSeconds, ILPQualityOfService qualityOfService) {
		super();

		this.destination = destination;
		this.maxAttempts = maxAttempts;
		this.deliveryPolicy = deliveryPolicy;
		this.ttlSeconds = ttlSeconds;
		this.qualityOfService = qualityOfService;
	}

	private void initializeDefaultValues() {

		this.maxAttempts = 5;
		this.deliveryPolicy = ILPDeliveryPolicy.STATIC;
		this.ttlSeconds = 31536000; // 1 year
		this.qualityOfService = ILPQualityOfService.FIRE_AND_FORGET;
	}
	
	public boolean isValid() {

		// A destination counts if it has a UID or both alias and domain; a one-argument config
		// passes the other checks through its defaults, so it is valid whenever its destination
		// is.
		return this.destination != null && (this.destination.hasUid() || this.destination.hasAliasAndDomain())
				&& this.maxAttempts > 0 && this.deliveryPolicy != null && this.ttlSeconds > 0
				&& this.qualityOfService != null;
	}

	
	// Getter and setter
	
	public ILPDestination getDestination() {
		return destination;
	}

	public void setDestination(ILPDestination destination) {
		this.destination = destination;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public ILPDeliveryPolicy getDeliveryPolicy() {
		return deliveryPolicy;
	}

	public void setDeliveryPolicy(ILPDeliveryPolicy deliveryPolicy) {
		this.deliveryPolicy = deliveryPolicy;
	}

	public int getTtlSeconds() {
		return ttlSeconds;
	}

	public void setTtlSeconds(int ttlSeconds) {
		this.ttlSeconds = ttlSeconds;
	}

	public ILPQualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public void setQualityOfService(ILPQualityOfService qualityOfService) {
		this.qualityOfService = qualityOfService;
	}



	@Override
	public String toString() {
		return "ILPMessageDeliveryConfig [destination=" + destination + ", maxAttempts=" + maxAttempts
				+ ", deliveryPolicy=" + deliveryPolicy + ", ttlSeconds=" + ttlSeconds + ", qualityOfService="
				+ qualityOfService + "]";
	}

	
}
