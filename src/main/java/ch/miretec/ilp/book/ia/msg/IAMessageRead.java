package ch.miretec.ilp.book.ia.msg;

public class IAMessageRead  {
	
	private String destinationUid;
	
	/** The selector param. */
	private String selector;

	/** Hash code of the related message observer config. */
	private int observerHashCode;

	/**
	 * @return the destinationUid
	 */
	public String getDestinationUid() {
		return destinationUid;
	}

	/**
	 * @param destinationUid the destinationUid to set
	 */
	public void setDestinationUid(String destinationUid) {
		this.destinationUid = destinationUid;
	}

	/**
	 * @return the selector
	 */
	public String getSelector() {
		// Never returns null: an unset selector is replaced by "" and stored. toString reads the
		// field directly, so it shows null until this getter has run once.
		if (null == this.selector) {
			this.selector = "";
		}

		return selector;
	}

	/**
	 * @param selector the selector to set
	 */
	public void setSelector(String selector) {
		this.selector = selector;
	}

	/**
	 * @return the observerHashCode
	 */
	public int getObserverHashCode() {
		return observerHashCode;
	}

	/**
	 * @param observerHashCode the observerHashCode to set
	 */
	public void setObserverHashCode(int observerHashCode) {
		this.observerHashCode = observerHashCode;
	}

	@Override
	public String toString() {
		return "IAMessageRead [destinationUid=" + destinationUid + ", selector=" + selector + ", observerHashCode=" + observerHashCode + "]";
	}

	
}
