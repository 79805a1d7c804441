/*
 * Payload strategy that takes the content type from the DTO's properties map. It hands conversion
 * in both directions to the format strategy that getFormatStrategy returns for that type.
 */
package ch.miretec.ilp.book.msg.payload;

import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPDeliveryState;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.msg.ILPMessageDeliveryConfig;
import ch.miretec.ilp.book.msg.ILPMessageFormatStrategy;
import ch.miretec.ilp.book.msg.ILPMessageReadException;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.msg.ILPPayloadStrategy;

public class ILPRawPayloadStrategy extends ILPPayloadStrategy {

  /**
   * Retrieves the message content type from the properties of the DTO by using
   * the key "contentType"
   */
  @Override
  public ILPMessageContentType parseAndGetContentType(IAMessage dto) {

    return ILPMessageContentType.getByName(
        dto.getProperties().get("contentType"));
  }

  @Override
  public ILPMessage buildILPMessage(IAMessage dto) throws ILPMessageReadException {

    ILPMessageContentType type = parseAndGetContentType(dto);
    ILPMessageFormatStrategy strategy = null;

    try {

      // A failed lookup is rethrown as ILPMessageReadException with the conversion-error delivery
      // state, so inbound callers deal with a single exception type.
      strategy = getFormatStrategy(type);

    } catch (ILPMessagingException e) {

      throw new ILPMessageReadException(e.getMessage(), e,
          ILPDeliveryState.DELIVERY_STATE_CONVERSION_ERROR);
    }

    // The chosen format strategy builds the concrete message subtype from the whole DTO, payload
    // included.
    return strategy.convertFromDTO(dto);
  }

  @Override
  public IAMessage buildIAMessage(ILPMessage message, ILPMessageDeliveryConfig deliveryConfig)
      throws ILPMessagingException {

    // Outbound, the content type comes from the message itself, and lookup failures propagate as
    // ILPMessagingException without wrapping.
    return getFormatStrategy(message.getContentType()).convertToDTO(message, deliveryConfig);
  }

}
