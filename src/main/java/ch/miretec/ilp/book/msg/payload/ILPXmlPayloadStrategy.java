/*
 * Payload strategy that reads the content type from the DTO's payload through
 * ILPTopicMessageImporter rather than from its properties. It then converts with the format
 * strategy that getFormatStrategy returns for that type. Inbound failures in either step surface
 * as ILPMessageReadException with the conversion-error state, while outbound conversion uses the
 * message's own content type.
 */
package ch.miretec.ilp.book.msg.payload;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPDeliveryState;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.msg.ILPMessageDeliveryConfig;
import ch.miretec.ilp.book.msg.ILPMessageFormatStrategy;
import ch.miretec.ilp.book.msg.ILPMessageReadException;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.msg.ILPPayloadStrategy;
import ch.miretec.ilp.book.msg.im.ILPTopicMessageImporter;

public class ILPXmlPayloadStrategy extends ILPPayloadStrategy {

  private static ILogger logger = ILPLogManager.getLogger(ILPXmlPayloadStrategy.class);

  @Override
  public ILPMessageContentType parseAndGetContentType(IAMessage dto) throws ILPMessageReadException {

    try {

      // A new importer is created on each call. Any exception, checked or unchecked, from reading
      // the payload or resolving the name is caught below.
      return ILPMessageContentType.getByName(
          new ILPTopicMessageImporter().getMessageContentType(dto.getPayload()));

    } catch (Exception e) {

      // The DTO's string form is appended to the error text to help diagnosis.
      String err = "Could not convert content type from message payload. message: " + dto;
      throw new ILPMessageReadException(err, e, ILPDeliveryState.DELIVERY_STATE_CONVERSION_ERROR);
    }
  }

  @Override
  public ILPMessage buildILPMessage(IAMessage dto) throws ILPMessageReadException {

    // A read exception thrown here propagates as is, before any format strategy lookup happens.
    ILPMessageContentType type = parseAndGetContentType(dto);
    ILPMessageFormatStrategy strategy = null;

    try {

      strategy = getFormatStrategy(type);

    } catch (ILPMessagingException e) {

      throw new ILPMessageReadException(e.getMessage(), e,
          ILPDeliveryState.DELIVERY_STATE_CONVERSION_ERROR);
    }

    return strategy.convertFromDTO(dto);
  }

  @Override
  public IAMessage buildIAMessage(ILPMessage message, ILPMessageDeliveryConfig deliveryConfig)
      throws ILPMessagingException {

    return getFormatStrategy(message.getContentType()).convertToDTO(message, deliveryConfig);
  }

}
