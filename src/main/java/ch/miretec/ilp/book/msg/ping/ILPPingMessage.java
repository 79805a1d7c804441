/*
 * Message type carrying one ping string; both constructors fix the ping content type, and the
 * no-argument one uses version 1.0 with a raw payload.
 */
package ch.miretec.ilp.book.msg.ping;

import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.msg.ILPMessagePayloadType;

public class ILPPingMessage extends ILPMessage {

  private String ping;

  public ILPPingMessage() {
    this(1.0f, ILPMessagePayloadType.PAYLOAD_TYPE_RAW);
  }

  public ILPPingMessage(float version, ILPMessagePayloadType payloadType) {
    super(version, payloadType, ILPMessageContentType.CONTENT_TYPE_PING_1);
  }

  public String getPing() {
    return ping;
  }

  public void setPing(String ping) {
    this.ping = ping;
  }

}
