/*
 * Holds topic filter choices on top of ILPBaseSettingsFilter: a read state, a sharing mode, a list
 * of annotation colours and a classification search text, starting as ALL, ALL, an empty list and
 * an empty string. Loading and saving only delegate to the superclass versions.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.book.mo.ILPNote;

import java.util.ArrayList;
import java.util.List;

public class ILPTopicSettingsFilter extends ILPBaseSettingsFilter {

    private ShowTopicProcessed showTopicProcessed = ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL;
    private ShowUserTopicShared showUserTopicShared = ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL;
    private List<ILPNote.AnnotationColor> showBookmarkColors = new ArrayList<>();
    private String classificationSearchText = "";

    public enum ShowTopicProcessed {
        SHOW_TOPIC_PROCESSED_ALL,
        SHOW_TOPIC_PROCESSED_READ,
        SHOW_TOPIC_PROCESSED_UNREAD
    }

    public enum ShowUserTopicShared {
        SHOW_USER_TOPIC_SHARED_ALL,
        SHOW_USER_TOPIC_SHARED_OWN,
        SHOW_USER_TOPIC_SHARED_RECEIVED,
        SHOW_USER_TOPIC_SHARED_SENT
    }

    public ILPTopicSettingsFilter() {
        super();
    }

    /**
     * Adds a colour only when no equal entry is present, so the list stays free of duplicates
     * while it is changed through this method.
     */
    public void addColor(ILPNote.AnnotationColor value) {
        if (!this.showBookmarkColors.contains(value)) {
            this.showBookmarkColors.add(value);
        }
    }

    public void removeColor(ILPNote.AnnotationColor value) {
        if (this.showBookmarkColors.contains(value)) {
            this.showBookmarkColors.remove(value);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip addColor's duplicate
     * check.
     */
    public List<ILPNote.AnnotationColor> getShowColors() {
        return this.showBookmarkColors;
    }

    /**
     * Replaces the list with the caller's own list object; later addColor and removeColor calls
     * change that object.
     */
    public void setShowColors(List<ILPNote.AnnotationColor> value) {
        this.showBookmarkColors = value;
    }

    public ShowTopicProcessed getProcessed() {
        return showTopicProcessed;
    }

    public void setProcessed(ShowTopicProcessed value) {
        this.showTopicProcessed = value;
    }

    public ShowUserTopicShared getUserTopicShared() {
        return showUserTopicShared;
    }

    public void setUserTopicShared(ShowUserTopicShared value) {
        this.showUserTopicShared = value;
    }

    /**
     * Overrides the superclass accessor so the text is kept in this class's own field.
     */
    @Override
    public String getClassificationSearchText() {
        return classificationSearchText;
    }

    @Override
    public void setClassificationSearchText(String classificationSearchText) {
        this.classificationSearchText = classificationSearchText;
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
    }

}
