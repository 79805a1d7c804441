/*
 * Abstract helper for per-course perspectives: static methods build identifiers, and subclasses
 * control the sidebar, tab bar, perspective selection and portal icon. A course is keyed by its id
 * and reference joined with an underscore, so id 12 and reference A give "12_A". Its perspective
 * id is the application id, then ".perspective.", then that key.
 */
package ch.miretec.ilp.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.view.ILPTabBarHolder;

public abstract class AbstractPerspectiveHelper {

    private boolean hasUnreadMessages;

    public AbstractPerspectiveHelper(){
        hasUnreadMessages = false;
    }

    public static String courseIdReference(ILPCourseDef courseDef) {
        return courseDef.getCourseId() + "_" + courseDef.getReference();
    }

    /**
     * Builds the same form as the course overload, so a tab holder and a course definition with
     * equal id and reference give equal strings.
     */
    public static String courseIdReference(ILPTabBarHolder tabHolder) {
        return tabHolder.getCourseId() + "_" + tabHolder.getCourseReference();
    }

    public static String perspectiveIdForCourse(ILPCourseDef courseDef) {
        return ILPBaseRegistry.instance().getApplicationId() + ".perspective." + AbstractPerspectiveHelper.courseIdReference
                (courseDef);
    }


    public boolean hasUnreadMessages() {
        return hasUnreadMessages;
    }

    public void setHasUnreadMessages(boolean hasUnreadMessages) {
        this.hasUnreadMessages = hasUnreadMessages;
    }

    public abstract void disableSidebar(boolean forMenuItemProject);

    public abstract void enableSidebar();

    public abstract void selectPerspectiveWithId(String idReference);

    public abstract void deselectAllTabbarItems();

    public abstract void releaseHelper();

    public abstract void updatePortalIcon(boolean show);
}
