/*
 * Subclass of ILPPayloadStrategy that overrides the same three hooks as the other payload
 * strategies: reading a content type from an inbound IAMessage, building an ILPMessage from it,
 * and building an IAMessage from an outbound ILPMessage and delivery config.
 */
package ch.miretec.ilp.book.msg.payload;

import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.msg.ILPMessageDeliveryConfig;
import ch.miretec.ilp.book.msg.ILPPayloadStrategy;

public class ILPJsonPayloadStrategy extends ILPPayloadStrategy {

  @Override
  public ILPMessageContentType parseAndGetContentType(IAMessage dto) {
    // TODO Implement
    return null;
  }

  @Override
  public ILPMessage buildILPMessage(IAMessage dto) {
    // TODO Implement
    return null;
  }

  @Override
  public IAMessage buildIAMessage(ILPMessage message, ILPMessageDeliveryConfig deliveryConfig) {
    // TODO Implement
    return null;
  }

}
