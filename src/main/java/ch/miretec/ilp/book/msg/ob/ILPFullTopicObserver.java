/*
 * Reacts to a received full-topic message by showing a view notice with the topic's title and
 * returning true. When the message has no topic, it shows a warning instead and returns false.
 */
package ch.miretec.ilp.book.msg.ob;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageObserver;
import ch.miretec.ilp.book.msg.fulltopic.ILPFullTopicMessage;

public class ILPFullTopicObserver implements ILPMessageObserver {

  private static ILogger logger = ILPLogManager.getLogger(ILPFullTopicObserver.class);

  @Override
  public boolean onMessage(ILPMessage message) {

    // Unchecked cast: any other ILPMessage subtype passed to this observer throws
    // ClassCastException here.
    ILPFullTopicMessage ftMessage = (ILPFullTopicMessage) message;

    if (ftMessage.getTopic() == null) {
      ILPBaseRegistry.instance().getViewHelper().displayWarningCode(
          "message.messaging.error.read.unknown.topic", (String) null);
      return false;
    }

    ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(
        "message.messaging.received.fulltopic", ftMessage.getTopic().getTitle());

    return true;
  }
}
