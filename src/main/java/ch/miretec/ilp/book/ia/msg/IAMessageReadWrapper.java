/*
 * Bundles a read request DTO with the observer config it belongs to and a dto id, all set through
 * setters and null until then.
 */
package ch.miretec.ilp.book.ia.msg;

import ch.miretec.ilp.book.msg.ILPMessageObserverConfig;
import ch.miretec.ilp.book.msg.model.MessageReadDTO1;

public class IAMessageReadWrapper {
	
	/**
	 * No value is generated here, so it stays null unless setDtoId is called.
	 */
	private String dtoId;

	/** Message Observer Config. */
	private ILPMessageObserverConfig observerConfig;
	
	private MessageReadDTO1 readRequest;

	public String getDtoId() {
		return dtoId;
	}

	public void setDtoId(String dtoId) {
		this.dtoId = dtoId;
	}

	public ILPMessageObserverConfig getObserverConfig() {
		return observerConfig;
	}

	public void setObserverConfig(ILPMessageObserverConfig observerConfig) {
		this.observerConfig = observerConfig;
	}

	public MessageReadDTO1 getReadRequest() {
		return readRequest;
	}

	public void setReadRequest(MessageReadDTO1 readRequest) {
		this.readRequest = readRequest;
	}

	@Override
	public String toString() {
		// Embeds observerConfig and readRequest through their own toString output, or prints null
		// when they are unset.
		return "IAMessageRead [dtoId=" + dtoId + ", observerConfig=" + observerConfig + ", readRequest=" + readRequest + "]";
	}

	
}
