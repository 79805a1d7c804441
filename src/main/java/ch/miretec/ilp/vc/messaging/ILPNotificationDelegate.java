/*
 * Callbacks through which notification handling navigates to other tabs, refreshes licenses,
 * triggers an e-product update or sets notification icons' disabled state.
 */
package ch.miretec.ilp.vc.messaging;

public interface ILPNotificationDelegate {


    void navigateToAboutTab();

    void navigateToHelpTab();

    void navigateToFeedbackTab();

    void navigateToMyEbooks();

    void refreshLicenses();

    void updateEproduct(ILPUpdateCommand command);

    void updateNotificationIcons(boolean disabled);
}
