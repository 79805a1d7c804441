package ch.miretec.ilp.base.fo;

/**
 * Script calls of the portal page.
 */
public interface UIWebViewPortalV2 extends UIWebViewV2 {

    /**
     * Sets status class and label of the eProduct with the given pk (ILP_SetEProductStatus).
     */
    void setEProductStatus(int trainingId, String cssClass, String label);

    /**
     * Passes the foot note labels of the course action buttons (ILP_UpdateCourseActionButtonStates).
     */
    void updateCourseActionButtonStates(String notStartedSubscribedFootNoteLabels, String inProgressSubscribedFootNoteLabels,
            String enrolledSubscribedFootNoteLabels, String attendedSubscribedFootNoteLabels, String completionPendingSubscribedFootNoteLabels,
            String completedSubscribedFootNoteLabels, String notStartedUnsubscribeFootNoteLabels, String inProgressUnsubscribeFootNoteLabels,
            String enrolledUnsubscribeFootNoteLabels, String attendedUnsubscribeFootNoteLabels, String completionPendingUnsubscribeFootNoteLabels);
}
