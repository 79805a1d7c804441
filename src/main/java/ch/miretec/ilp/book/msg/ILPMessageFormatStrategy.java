/*
 * Base for content-specific converters between ILPMessage and the IAMessage transfer object.
 * convertToDTO is a template method: it fills the delivery header from the config, then hands the
 * prefilled object to the subclass's convertMessageData, which adds the content. Subclasses handle
 * reading back, and supply the title, sender, lead, HTML and notification decisions.
 */
package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.book.mo.IAMessage;

/**
 * ILPMessageFormatStrategy
 * 
 *
 */
public abstract class ILPMessageFormatStrategy {

	protected abstract void convertFromPayload(String payload, ILPMessage message);

	protected abstract String formatPayload(ILPMessage message) throws ILPMessagingException;

	protected abstract IAMessage convertMessageData(ILPMessage message, IAMessage dto)
			throws ILPMessagingException;

	/**
	 * Returns the Title of the given IAMessage.
	 * 
	 * @param dto
	 * @return
	 * @throws ILPMessagingException
	 */
	public abstract String getTitle(IAMessage dto) throws ILPMessagingException;

	/**
	 * Returns the Sender of the given IAMessage.
	 * 
	 * @param dto
	 * @return
	 * @throws ILPMessagingException
	 */
	public abstract String getSender(IAMessage dto) throws ILPMessagingException;

	public IAMessage convertToDTO(ILPMessage message, ILPMessageDeliveryConfig config)
			throws ILPMessagingException {

		IAMessage dto = new IAMessage();

		dto.setDestinationUid(config.getDestination().getUid());
		dto.setAlias(config.getDestination().getAlias());
		dto.setDomain(config.getDestination().getDomain());
		dto.setMaxAttempts(config.getMaxAttempts());
		// Any policy other than STATIC, including null, maps to the dynamic transfer policy.
		if (config.getDeliveryPolicy() == ILPDeliveryPolicy.STATIC) {
			dto.setDeliveryPolicy(IAMessage.DeliveryPolicy.DELIVERY_POLICY_STATIC);
		} else {
			dto.setDeliveryPolicy(IAMessage.DeliveryPolicy.DELIVERY_POLICY_DYNAMIC);
		}
		dto.setTtl(config.getTtlSeconds());

		// The subclass may return this dto or another object, and its return value is what callers
		// receive.
		return convertMessageData(message, dto);
	}

	public abstract ILPMessage convertFromDTO(IAMessage dto) throws ILPMessageReadException;

	public abstract boolean showMessageInNotifications(IAMessage dto);

	public abstract String getContentAsHtml(IAMessage iaMessage);

	public abstract String getLead(IAMessage iaMessage);
}
