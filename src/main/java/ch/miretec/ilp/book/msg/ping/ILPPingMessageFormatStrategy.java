/*
 * Converts ping messages to and from IAMessage DTOs, carrying over version, payload type and
 * properties one field at a time and using the ping string itself as the payload text. The display
 * hooks return null, and showMessageInNotifications returns false, so ping DTOs are kept out of
 * notifications.
 */
package ch.miretec.ilp.book.msg.ping;

import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageFormatStrategy;
import ch.miretec.ilp.book.msg.ILPMessagePayloadType;
import ch.miretec.ilp.book.msg.ILPMessagingException;

import java.util.Map;

public class ILPPingMessageFormatStrategy extends ILPMessageFormatStrategy {

  @Override
  protected IAMessage convertMessageData(ILPMessage message, IAMessage dto) {

    Map<String, String> properties = message.getProperties();

    // The float version becomes text; for example, 1.0f gives "1.0".
    dto.setVersion(String.valueOf(message.getVersion()));
    dto.setPayloadType(message.getPayloadType().name());
    dto.setProperties(properties);
    dto.setPayload(formatPayload(message));

    return dto;
  }

  @Override
  public ILPMessage convertFromDTO(IAMessage dto) {

    // The default constructor fixes version 1.0. The DTO's payload type replaces the raw default
    // below, but the DTO's version is never read here, so a ping with any other version comes back
    // as 1.0.
    ILPPingMessage message = new ILPPingMessage();

    message.setProperties(dto.getProperties());
    message.setPayloadType(ILPMessagePayloadType.getByName(dto.getPayloadType()));

    convertFromPayload(dto.getPayload(), message);
    return message;
  }

  /* Formatting */
  @Override
  protected String formatPayload(ILPMessage message) {
    return ((ILPPingMessage) message).getPing();
  }

  @Override
  protected void convertFromPayload(String payload, ILPMessage message) {
    ((ILPPingMessage) message).setPing(payload);
  }

  @Override
  public String getContentAsHtml(IAMessage dto) {
    return null;
  }

  @Override
  public String getSender(IAMessage dto) throws ILPMessagingException {
    return null;
  }

  @Override
  public String getTitle(IAMessage dto) throws ILPMessagingException {
    return null;
  }

  @Override
  public String getLead(IAMessage dto) {
    return null;
  }

  @Override
  public boolean showMessageInNotifications(IAMessage dto) {
    return false;
  }

}
