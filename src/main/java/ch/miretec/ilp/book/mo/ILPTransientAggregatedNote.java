/*
 * Groups notes of one type into a single in-memory entry. The entry stores only the notes' primary
 * keys, the primary key of the first note's topic (or its exercise if it has no topic) and, for
 * sidenotes, a color, plain-text title and content type. The constructor takes the first note, and
 * aggregateNote adds more after checking only the note type. loadFirstNote and loadNotes fetch the
 * notes back by key through ILPCourseManager, and getTocTitle builds the label shown for the
 * group.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.ArrayList;
import java.util.List;

public class ILPTransientAggregatedNote extends AbstractCoreDataModel {
    private static ILogger logger = ILPLogManager.getLogger(ILPTransientAggregatedNote.class);

    private List<Integer> notePks = new ArrayList<>();
    private int modelPk;
    private Integer colorIndex;
    private String title;
    private ILPNote.ContentType contentType;
    private ILPNote.NoteType type;

    public ILPTransientAggregatedNote(ILPNote note) {
        super();
        notePks.add(note.getPk());

        if (note.getTopic() != null) {
            modelPk = note.getTopic().getPk();
        }
        else {
            modelPk = note.getExercise().getPk();
        }

        // Color, title and content type are taken only from a sidenote, so for every other type
        // they stay null.
        if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {

            this.colorIndex = note.getColorIndex();

            // The title is cleaned in three steps: encoded apostrophes become single quotes, HTML
            // is turned into plain text, and the result is cut to at most 50 characters.
            this.title = StringHelper.truncate_toLength(HTMLUtils.stringByConvertingHTMLToPlainText(StringHelper.replaceHtmlEncodedAposWithSingleQuote(note.getTitle())), 50);
            this.contentType = note.getContentTypeEnum();
        }
        this.type = note.getNoteType();
    }

    public int getColorIndex() {
        // Without a color index (a group of any type but sidenotes) this is 0, which no color uses.
        return colorIndex == null ? 0 : colorIndex;
    }

    public ILPNote.AnnotationColor getAnnotationColor() {
        if (colorIndex != null) {
            return ILPNote.AnnotationColor.get(colorIndex);
        }
        return null;
    }

    public ILPNote.NoteType getType() {
        return type;
    }

    public void aggregateNote(ILPNote note) throws Exception {
        // Only the type is compared. The note's topic, exercise and color are not checked, and a
        // key already in the list is added again.
        if (note == null || note.getNoteType() != type) {
            throw new Exception("Note type does not match! Expected " + type + ", got " + (note == null ? null : note.getNoteType()));
        }

        notePks.add(note.getPk());

    }

    public int getModelPk() {
        return modelPk;
    }

    public String getTitle() {
        return title;
    }

    public int getNumberOfNotes() {
        return notePks.size();
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this group.
     */
    public List<Integer> getNotePks() {
        return notePks;
    }

    public ILPNote.ContentType getContentType() {
        return contentType;
    }

    /**
     * Only the first key is fetched. Any exception is logged and null is returned, as it is when
     * the list is empty.
     */
    public SharingModel loadFirstNote() {
        try {
            if (notePks.size() > 0) {
                Integer integer = notePks.get(0);
                return ILPCourseManager.instance().fetchNoteWithPk(integer);
            }
        } catch (Exception e) {
            logger.error("Could not fetch note from notePks: " + notePks, e);
        }

        return null;
    }

    public List<ILPNote> loadNotes() {
        List<ILPNote> list = new ArrayList<>();
        try {
            if (notePks.size() > 0) {
                // Notes are fetched one at a time. If a fetch throws, the loop stops and the notes
                // fetched so far are returned.
                for (int i : notePks) {
                    list.add(ILPCourseManager.instance().fetchNoteWithPk(i));
                }
            }
        } catch (Exception e) {
            logger.error("Could not fetch note from notePks: " + notePks, e);
        }

        return list;
    }

    public String getTocTitle() {
        String marker;
        ILPNote.NoteType type = getType();

        if (type == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
            marker = getTitle();
        }
        else {
            String noteLabel;
            if (type == ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT) {
                noteLabel = "label.noteMarkers";
            }
            else if (type == ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE) {
                noteLabel = "label.noteImages";
            }
            else if (type == ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD) {
                noteLabel = "label.noteEditableFields";
            }
            else {
                noteLabel = "";
            }
            // For non-sidenote types, the label key is looked up and followed by the note count in
            // brackets. For example, a highlight group of 3 notes gives the localized text of
            // label.noteMarkers followed by " (3)". A type without a key here looks up the empty
            // string.
            String text = LocalizedString.getInstance().lookup(noteLabel);
            marker = String.format("%s (%d)", text, getNotePks().size());

        }
        return marker;
    }

    @Override
    public String toString() {
        return "ILPTransientAggregatedNote{" +
            "notePk=" + notePks +
            ", modelPk=" + modelPk +
            ", colorIndex='" + colorIndex + '\'' +
            ", type=" + type +
            ", title='" + title + '\'' +
            '}';
    }
}
