/*
 * Handles a notification message in five steps: it posts an event to update the notification icon,
 * marks unread messages on the platform factory, refreshes the portal icon, calls IAMessage.touch
 * and shows a success notice. Any exception along the way is logged, and the method returns false.
 */
package ch.miretec.ilp.book.msg.ob;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageObserver;

import java.util.HashMap;
import java.util.Map;

public class ILPNotificationObserver implements ILPMessageObserver {

  private static ILogger logger = ILPLogManager.getLogger(ILPNotificationObserver.class);

  @Override
  public boolean onMessage(ILPMessage message) {

    try {

      logger.info("Received notification message");

      Map<String, Object> eventData = new HashMap<String, Object>();
      // The event carries forcePortalIconCheck as false, and false is also passed to
      // updatePortalIcon below.
      eventData.put("forcePortalIconCheck", false);

      ILPBookRegistry
          .instance()
          .getPlatformFactory()
          .postEvent("updateNotificationIcon",
              eventData);
      
      ILPBookRegistry.instance().getPlatformFactory().setHasUnreadMessages(true);
      ILPBookRegistry.instance().getPlatformFactory().updatePortalIcon(false);

      IAMessage.touch();

      ILPBaseRegistry.instance().getViewHelper()
          .displayNoticeCode("messaging.notification.read.success");

      return true;

    } catch (Exception e) {

      // The success notice appears only if every call before it completed without throwing.
      logger.error("Could not process notification message: " + message, e);
      return false;
    }
  }

}
