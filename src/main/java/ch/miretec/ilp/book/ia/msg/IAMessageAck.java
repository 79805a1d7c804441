package ch.miretec.ilp.book.ia.msg;

import ch.miretec.ilp.book.msg.model.MessageAckDTO1;

import org.threeten.bp.OffsetDateTime;

/**
 * Acknowledges one message by uid. consumedAt is a threetenbp OffsetDateTime, so it keeps the UTC
 * offset as well as the instant. deliveryReason is free text carried next to the delivery state
 * enum and may be null.
 */
public class IAMessageAck {

	private String messageUid;
	private OffsetDateTime consumedAt;
	private MessageAckDTO1.DeliveryStateEnum deliveryState;
	private String deliveryReason;

	public IAMessageAck(String messageUid, OffsetDateTime consumedAt, MessageAckDTO1.DeliveryStateEnum deliveryState, String deliveryReason) {
		this.messageUid = messageUid;
		this.consumedAt = consumedAt;
		this.deliveryState = deliveryState;
		this.deliveryReason = deliveryReason;
	}

	/**
	 * @return the messageUid
	 */
	public String getMessageUid() {
		return messageUid;
	}

	/**
	 * @param messageUid the messageUid to set
	 */
	public void setMessageUid(String messageUid) {
		this.messageUid = messageUid;
	}

	/**
	 * @return the consumedAt
	 */
	public OffsetDateTime getConsumedAt() {
		return consumedAt;
	}

	/**
	 * @param consumedAt the consumedAt to set
	 */
	public void setConsumedAt(OffsetDateTime consumedAt) {
		this.consumedAt = consumedAt;
	}

	/**
	 * @return the deliveryState
	 */
	public MessageAckDTO1.DeliveryStateEnum getDeliveryState() {
		return deliveryState;
	}

	/**
	 * @param deliveryState the deliveryState to set
	 */
	public void setDeliveryState(MessageAckDTO1.DeliveryStateEnum deliveryState) {
		this.deliveryState = deliveryState;
	}

	/**
	 * @return the deliveryReason
	 */
	public String getDeliveryReason() {
		return deliveryReason;
	}

	/**
	 * @param deliveryReason the deliveryReason to set
	 */
	public void setDeliveryReason(String deliveryReason) {
		this.deliveryReason = deliveryReason;
	}

	@Override
	public String toString() {
		// Prints all four fields; a missing reason or time shows as "null".
		return "IAMessageAck [messageUid=" + messageUid + ", consumedAt=" + consumedAt + ", deliveryState=" + deliveryState + ", deliveryReason=" + deliveryReason + "]";
	}

}
