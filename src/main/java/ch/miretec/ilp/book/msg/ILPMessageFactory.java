/*
 * Routes conversion between the transfer IAMessage and ILPMessage through a payload strategy
 * chosen by payload type. Each call resolves the type, from the IAMessage's payload type name when
 * reading and from the ILPMessage when writing. It then builds a fresh strategy by reflection in
 * getPayloadStrategy and delegates to it. The reading paths wrap strategy-creation failures in
 * ILPMessageReadException with the conversion-error delivery state. getFormatStrategy logs every
 * failure and returns null instead of throwing.
 */
package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.IAMessage;

/**
 * ILPMessageFactory
 * 
 *
 */
public class ILPMessageFactory {

	private static ILogger logger = ILPLogManager.getLogger(ILPMessageFactory.class);

	public ILPMessageFactory() {
		// empty
	}

	/**
	 * An unknown payload type name resolves to PAYLOAD_TYPE_UNDEFINED, whose strategy class is
	 * null, so instantiation fails and the caller gets an ILPMessageReadException rather than a
	 * message.
	 */
	public ILPMessage createILPMessage(IAMessage iaMessage) throws ILPMessageReadException {

		ILPPayloadStrategy payloadStrategy;
		try {
			ILPMessagePayloadType messagePayloadType = ILPMessagePayloadType.getByName(iaMessage.getPayloadType());
			payloadStrategy = getPayloadStrategy(messagePayloadType);
		} catch (ILPMessagingException e) {
			throw new ILPMessageReadException(e.getMessage(), e, ILPDeliveryState.DELIVERY_STATE_CONVERSION_ERROR);
		}

		return payloadStrategy.buildILPMessage(iaMessage);
	}

	/**
	 * Strategy creation failures propagate unchanged as ILPMessagingException; the chosen strategy
	 * builds the IAMessage from both message and config.
	 */
	public IAMessage createIAMessage(ILPMessage message, ILPMessageDeliveryConfig config) throws ILPMessagingException {

		ILPMessagePayloadType messagePayloadType = message.getPayloadType();
		ILPPayloadStrategy payloadStrategy = getPayloadStrategy(messagePayloadType);

		return payloadStrategy.buildIAMessage(message, config);
	}

	public ILPMessageContentType getContentTypeFromIAMessage(IAMessage iaMessage) throws ILPMessageReadException {

		ILPPayloadStrategy payloadStrategy;
		ILPMessagePayloadType messagePayloadType = ILPMessagePayloadType.getByName(iaMessage.getPayloadType());

		try {
			payloadStrategy = getPayloadStrategy(messagePayloadType);
		} catch (ILPMessagingException e) {
			throw new ILPMessageReadException(e.getMessage(), e, ILPDeliveryState.DELIVERY_STATE_CONVERSION_ERROR);
		}

		return payloadStrategy.parseAndGetContentType(iaMessage);
	}

	/**
	 * Returns null, never an exception, when the payload type, content type or format strategy
	 * cannot be resolved, so callers must check for null.
	 */
	public ILPMessageFormatStrategy getFormatStrategy(IAMessage iaMessage) {
		ILPMessageFormatStrategy formatStrategy = null;

		ILPPayloadStrategy payloadStrategy;
		try {
			ILPMessagePayloadType messagePayloadType = ILPMessagePayloadType.getByName(iaMessage.getPayloadType());
			payloadStrategy = getPayloadStrategy(messagePayloadType);
			ILPMessageContentType messageContentType = payloadStrategy.parseAndGetContentType(iaMessage);
			formatStrategy = payloadStrategy.getFormatStrategy(messageContentType);
		} catch (Exception e) {
			String message = "Could not get format strategy for IAMessage: " + iaMessage;
			logger.error(message, e);
		}
		return formatStrategy;
	}

	/**
	 * Creates a new instance on every call through the class's public no-arg constructor; any
	 * failure, including the NullPointerException for PAYLOAD_TYPE_UNDEFINED's null class, becomes
	 * an ILPMessagingException.
	 */
	private ILPPayloadStrategy getPayloadStrategy(ILPMessagePayloadType messagePayloadType) throws ILPMessagingException {
		ILPPayloadStrategy payloadStrategyInstance;
		try {
			payloadStrategyInstance = (ILPPayloadStrategy) messagePayloadType.getPayloadStrategy().getConstructor()
					.newInstance();
		} catch (Exception e) {
			String message = "Could not create an instance of ILPPayloadStrategy based on provided ILPMessagePayloadType: "
					+ messagePayloadType;
			throw new ILPMessagingException(message, e);
		}
		return payloadStrategyInstance;
	}
}
