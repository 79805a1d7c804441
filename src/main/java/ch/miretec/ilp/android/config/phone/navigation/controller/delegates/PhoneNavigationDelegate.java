/*
 * Callbacks that the phone segmented tab menus invoke when a segment is picked. The media and
 * notes menus fetch the implementation from PhoneNavigationRegistry on each selection.
 */
package ch.miretec.ilp.android.config.phone.navigation.controller.delegates;

public interface PhoneNavigationDelegate {
    void sidenoteSegmentSelected();
    void highlightSegmentSelected();
    void imageAnnotationSelected();
    void notesTabSelected();
    void mediaTabSelected();
    void exerciseTabSelected();
    void searchTabSelected();
    void topicTabSelected();

    void mediaVideoSegmentSelected();
    void mediaAudioSegmentSelected();
    void mediaDocumentSegmentSelected();

    boolean isMediaAllIssuesSelected();
    boolean isNotesAllIssuesSelected();
}
