/*
 * Base for per-payload-type converters that read an IAMessage's content type and build ILPMessage
 * and IAMessage objects in either direction. The shared getFormatStrategy takes the format
 * strategy class from the content type and creates a new instance of it by reflection on each
 * call.
 */
package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.book.mo.IAMessage;

import java.lang.reflect.InvocationTargetException;

/**
 * ILPPayloadStrategy
 * 
 *
 */
public abstract class ILPPayloadStrategy {

	public abstract ILPMessageContentType parseAndGetContentType(IAMessage iaMessage) throws ILPMessageReadException;

	public abstract ILPMessage buildILPMessage(IAMessage iaMessage) throws ILPMessageReadException;
	
	public abstract IAMessage buildIAMessage(ILPMessage genericMessage, ILPMessageDeliveryConfig config) throws ILPMessagingException;
		
	public ILPMessageFormatStrategy getFormatStrategy(ILPMessageContentType contentType) throws ILPMessagingException {
		
		ILPMessageFormatStrategy formatStrategyInstance;
		
		// Rejected up front so the undefined type gets its own message instead of failing inside
		// reflection.
		if (contentType == ILPMessageContentType.CONTENT_TYPE_UNDEFINED) {
			throw new ILPMessagingException("ILPMessageContentType is CONTENT_TYPE_UNDEFINED");
		}

		// A null format strategy class surfaces as NullPointerException and is caught with the
		// reflective errors, so callers only ever see ILPMessagingException.
		try {
			formatStrategyInstance = (ILPMessageFormatStrategy) contentType.getFormatStrategy().getConstructor()
					.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException | NullPointerException e) {
			String message = "Could not create an instance of ILPMessageFormatStrategy based on provided ILPMessageContentType: "
					+ contentType;
			throw new ILPMessagingException(message, e);
		}
		
		return formatStrategyInstance;
		
	}
	
}
