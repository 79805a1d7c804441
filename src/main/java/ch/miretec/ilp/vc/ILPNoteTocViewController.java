/*
 * Loads the notes for a notes table of contents, filtered by annotation colour, marked state and
 * note type. The scope is either the current issue or, when show-all-issues is set, its whole
 * course. The result is stored in notes for the view to read. Neither query method returns
 * anything, and on failure both leave notes unchanged. The inherited currentIssue must be set
 * before querying. Deleting a note marks it deleted and posts a noteUpdated event.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class ILPNoteTocViewController extends ILPMasterViewController {

    private static ILogger logger = ILPLogManager.getLogger(ILPNoteTocViewController.class);

    private ILPNoteV2TocViewController.ILPNoteTocViewControllerDelegate delegate;

    private List<ILPNote> notes;
    /**
     * Defaults to side notes. isNoteTypeSidenote and isNoteTypeMarker compare against this value,
     * so it must stay non-null.
     */
    private ILPNote.NoteType currentNoteType = ILPNote.NoteType.NOTE_TYPE_SIDENOTE;

    private static final String BR_TAG = "%0D%0A";
    private static final String BR_FORMAT_TAG = "%%0D%%0A";

    public ILPNoteTocViewController(ILPNoteV2TocViewController.ILPNoteTocViewControllerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Each index i of colorSelectionArray maps to AnnotationColor.get(i). For example, {true,
     * false, true} selects colours 0 and 2, but only for side notes or highlights; for any other
     * note type the colour list stays empty.
     */
    public void queryForNotes(boolean[] colorSelectionArray, boolean showOnlyMarked) {
        ILPSettingsHelper.instance();

        List<ILPNote.AnnotationColor> annotations = new ArrayList<ILPNote.AnnotationColor>(4);
        try {
            for (int i = 0; i < colorSelectionArray.length; i++) {
                // add annotation colors if:
                // - color is checked
                // - and
                // (
                // - note type is side-note
                // or
                // - note type is highlight (an annotation color is 'abused' to assign a highlight type)
                // )
                if (colorSelectionArray[i] && (isNoteTypeSidenote() || isNoteTypeMarker())) {
                    annotations.add(ILPNote.AnnotationColor.get(i));
                }
            }

            // Changes only the local parameter; the caller's value is untouched.
            if (isNoteTypeMarker()) {
                // always clear show only marked when user want to get
                // notes of type 'Markierungen'
                showOnlyMarked = false;
            }

            // The inherited showAllIssues flag chooses the scope: the whole course, or only
            // currentIssue.
            if (isShowAllIssues()) {
                // get notes of course for the current note type
                notes = ILPCourseManager.instance().prepareFetchedResultsControllerWithNotesForCourse_colors_checked_type(currentIssue.getCourse(), annotations, showOnlyMarked, getCurrentNoteType(),
                        true);
            } else {
                notes = ILPCourseManager.instance().prepareFetchedResultsControllerWithNotesForIssue_colors_checked_type(currentIssue, annotations, showOnlyMarked, getCurrentNoteType(),
                        true);
            }
        } catch (Exception e) {
            logger.error("Could not select notes of issue: " + currentIssue.getIssueId(), e);
        }
    }

    public void queryForCurrentNoteType() {
        try {
            // Uses only the issue and the current note type, ignoring the colour and marked
            // filters. notes is replaced on success.
            notes = ILPCourseManager.instance().prepareFetchedResultsControllerWithPrunedNotesForIssue_type(currentIssue, currentNoteType);
        } catch (PersistenceException e) {
            logger.error("Could not select notes of issue: " + currentIssue.getIssueId(), e);
        }
    }

    public boolean isNoteTypeSidenote() {
        return getCurrentNoteType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE);
    }

    public boolean isNoteTypeMarker() {
        return getCurrentNoteType().equals(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
    }

    public List<ILPNote> getNotes() {
        return notes;
    }

    public void setNotes(List<ILPNote> notes) {
        this.notes = notes;
    }

    public ILPNote.NoteType getCurrentNoteType() {
        return currentNoteType;
    }

    public void setCurrentNoteType(ILPNote.NoteType currentNoteType) {
        this.currentNoteType = currentNoteType;
    }

    /**
     * Marks the note deleted through the course manager, then posts noteUpdated. notes is not
     * re-queried here, so the list may still hold the note until the next query.
     */
    public void deleteNote(ILPNote currentNote) {
        ILPCourseManager.instance().makeNoteDeleted(currentNote);
        sendNoteUpdatedEvent(currentNote);
    }

    /**
     * Listeners receive the note and its issue under the keys "note" and "issue".
     */
    private void sendNoteUpdatedEvent(ILPNote currentNote) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("issue", currentNote.getIssue());
        params.put("note", currentNote);
        ILPViewRegistry.instance().getViewMediator().postEvent("noteUpdated", params);
    }

}
