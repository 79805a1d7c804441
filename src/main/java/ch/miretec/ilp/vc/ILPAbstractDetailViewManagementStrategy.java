/*
 * Default detail-view policy: fields stay editable, and markers and annotations are shown.
 */
package ch.miretec.ilp.vc;

public abstract class ILPAbstractDetailViewManagementStrategy {
    public boolean disableEditableField() {
        return false;
    }

    public boolean showMarkersAndAnnotations() {
        return true;
    }
}
