/*
 * Holds one entry of the back and forward page history: a topic primary key and the scroll
 * position to restore. Equality and hashCode use only objectId, so two entries for the same topic
 * with different scroll positions are equal.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

/**
 * This class represents the navigation objects that the back and forward buttons uses.
 *
 */
public class ILPPageNavigationObject {
   private static ILogger logger = ILPLogManager.getLogger(ILPPageNavigationObject.class);

   private Integer objectId;

   /**
    * Scroll position to restore when this entry is navigated to; not part of equality.
    */
   private Integer scrollPosition;


   /**
    * Generates a navigation object with the corresponding parameters.
    *
    * @param objectId     ILPTopic PK
    * @param scrollPosition the scroll position
    */
   static ILPPageNavigationObject navigationObjectWithObjectID_scrollPosition(Integer objectId,
                                                                              Integer scrollPosition) {
      // Factory used by the page navigation controller; no check is made on either value.
      ILPPageNavigationObject navigationObject = new ILPPageNavigationObject();
      navigationObject.setObjectId(objectId);
      navigationObject.scrollPosition = scrollPosition;
      return navigationObject;
   }

   public Integer getScrollPosition() {
      return scrollPosition;
   }

   public void setScrollPosition(Integer scrollPosition) {
      this.scrollPosition = scrollPosition;
   }

   public Integer getObjectId() {
      return objectId;
   }

   public void setObjectId(Integer objectId) {
      this.objectId = objectId;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Only objectId feeds the hash, matching equals; a null id gives 31 * 1 + 0 = 31.
      result = prime * result + ((objectId == null) ? 0 : objectId.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      ILPPageNavigationObject other = (ILPPageNavigationObject) obj;
      // Two null ids count as equal, while a null id never equals a non-null one.
      if (objectId == null) {
         if (other.objectId != null) return false;
      }
      else
         if (!objectId.equals(other.objectId)) return false;
      return true;
   }

   @Override
   public String toString() {
      return "ILPNavigationObject: " + objectId;
   }
}
