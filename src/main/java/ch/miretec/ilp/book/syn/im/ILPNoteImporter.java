/*
 * Imports a user's notes for one issue from a possibly encrypted XML file into the local database.
 * importNotesOf... loads and checks the document, decides whether a sync is due, runs
 * createNoteFromNoteElement for each note element of the issue inside one ORMLite transaction, and
 * finally records the sync on the issue mapped into the target course. createNoteFromNoteElement
 * maps the note's topic or exercise into the target course product and finds the local note by key
 * or access path, creating it if needed. It then overwrites the note's content when the timestamps
 * or a restore allow it, and replaces its links. The target course, set first, is shared state
 * that both methods read.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ILPNoteImporter extends ILPAbstractModelImporter {

    private static ILogger logger = ILPLogManager.getLogger(ILPNoteImporter.class);

    /**
     * Set when a backup is restored: the document's notes then replace the local ones, even where
     * these were changed or deleted later.
     */
    private final boolean restore;

    /**
     * Default importer for normal syncs, where content is overwritten only when
     * isSyncRequiredForNote accepts the incoming lastUpdate.
     */
    public ILPNoteImporter() {
        this(false);
    }

    public ILPNoteImporter(boolean restore) {
        this.restore = restore;
    }

    /**
     * Returns without error when the file cannot be parsed or lacks a valid header. It throws
     * DataException only when the transactional import itself fails, and then the issue's sync
     * date is not stored. setTargetCourse must run first because the issue mapping here and the
     * topic and exercise mapping in createNoteFromNoteElement both read getTargetCourse().
     */
    public void importNotesOfIssue_noteType_fromFilePath_updateSyncDate_targetCourse_processFile(final ILPIssueDef issue, final ILPNote.NoteType noteType, String filePath, final boolean isUpdateSyncDate, final ILPCourseDef targetCourse, final boolean forceImport) throws DataException {
        setTargetCourse(targetCourse);
        final GDataXMLDocument doc = super.loadDocumentFromPath(filePath, ILPBookSettingsHelper.instance().cloudDESEncrypter());

        if(doc == null) {
            logger.warn("Could not parse xml from path " + filePath);
            return;
        }

        if(!parseHeaderFromDocument(doc) ) {
            logger.warn("Could not parse header xml from path" + filePath);
            return;
        }

        // forceImport skips the isSyncRequiredForIssue check, so the document is imported even
        // when the issue counts as up to date.
        if(forceImport || isSyncRequiredForIssue(issue)) {
            logger.info(String.format(Locale.ENGLISH, "Importing %s for issue: %s", contentType, issue.getIssueId()));

            /**
             * determines the issue that we import into based on the issue of the imported document (source) and the
             * currently targeted course product.
             */
            ILPCourseProduct targetCourseProduct = getTargetCourse() == null ? null:getTargetCourse().getCourseProduct();
            // targetIssue is used only for storing the sync date at the end. The notes are read
            // for the source issue and mapped one topic or exercise at a time.
            final ILPIssueDef targetIssue = ILPMigrationManager.instance().determineIssueForImportIntoCourse(targetCourseProduct, issue);

            // embed all creations and updates in one transaction
            try {
                // Holding the connection source's monitor serializes this transaction with other
                // code that synchronizes on the same object. callInTransaction commits when call
                // returns and rolls back when it throws.
                synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                    TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            int notesImported = 0;
                            List<GDataXMLElement> nodes = fetchNotesFromElement_forIssue(doc.getRootElement(), issue);
                            for (GDataXMLElement noteElement : nodes) {

                                // Each note is guarded on its own, so a failing element is logged
                                // and skipped while the rest of the transaction still commits.
                                // Only failures outside this loop roll back the import.
                                try {
                                    ILPNote note = createNoteFromNoteElement(noteElement, issue, noteType);
                                    if (note != null) notesImported++;
                                } catch (Exception e) {
                                    logger.error("Could not create note from noteElement: " + noteElement, e);
                                }
                            }
                            logger.info(String.format(Locale.ENGLISH, "Imported %d notes %s of issue: %s", notesImported, contentType, issue.getIssueId()));

                            return null;
                        }
                    });
                }
            } catch (Exception e) {
                String msg = ExceptionFormatter.formatMultiLine("Could not parse notes of issue " + issue.getIssueId() + ": " + e.getMessage(), e);
                logger.error(msg);
                throw new DataException("Error importing notes", e);
            }
            // Reached only after the transaction has committed.
            storeIssue_updateSyncDate(targetIssue, isUpdateSyncDate);
        }
    }





    /**
     * Returns the stored note, or null when the element is skipped. That happens when it has no
     * topic or exercise, a type other than filterForNoteType, no key, or no mapping into the
     * target course, or when it is a deleted note with no local copy. Persistence errors propagate
     * to the caller. A topic takes precedence over an exercise when the element resolves to both.
     */
    public ILPNote createNoteFromNoteElement(final GDataXMLElement noteElement, ILPIssueDef issue, final ILPNote.NoteType filterForNoteType) throws PersistenceException, SQLException, IOException {


        ILPCourseManager cm = ILPCourseManager.instance();


        ILPTopic topic = fetchTopicUsingNoteElement_issue(noteElement, issue);
        ILPExercise exercise = fetchExerciseUsingNoteElement_issue(noteElement, issue);

        if(topic == null && exercise == null) {
            logger.warn("Could not import note. Neither topic nor exercise found in: " + StringHelper.truncate_toLength(noteElement.toString(), 100));
            return null;
        }

        final String title = noteElement.attributeForName_defaultValue("title", null);
        final String accessPath = noteElement.attributeForName_defaultValue("accessPath", null);
        final String noteKey = noteElement.attributeForName_defaultValue("key", null);
        final String typeString = noteElement.attributeForName_defaultValue("type", null);


        /** target course product used to map topics and exercises of the source document
         */
        ILPCourseProduct targetCourseProduct = getTargetCourse() == null ? null:getTargetCourse().getCourseProduct();

        // A null filter accepts every type. Otherwise any element whose mapped type differs from
        // the filter is skipped.
        if(filterForNoteType != null && ILPNote.NoteType.get(typeString) != filterForNoteType) {
            logger.warn("Invalid noteType: " + typeString + " read for note: " + title + ". Expected: " + filterForNoteType.getCode() + ". Ignoring");
            return null;
        }

        if(noteKey == null) {
            logger.warn("Invalid note, has no key. noteType: " + typeString + ", title: " + title + ". Ignoring");
            return null;
        }

        final Date lastUpdate = noteElement.attributeDateForName_defaultValue("lastUpdate", null);
        final Boolean deleted = noteElement.attributeBooleanNumberForName_defaultValue("deleted", null);
        ILPNote note = null;

        /**
         * maps the topic or exercise into the targeted course product and looks up an existing note there
         */
        if(topic != null) {
            topic = ILPMigrationManager.instance().determineTopicForImportIntoCourse(targetCourseProduct, topic);

            if (topic == null) {
                // The topic variable now holds null, so the source topic is fetched again just for
                // the log message.
                logger.warn("Could not find a mapping for topic: " + fetchTopicUsingNoteElement_issue(noteElement, issue));
                return null;
            }

            // Lookup by key comes first. For topics, the fallback by access path, type and title
            // is tried only when an access path is present.
            note = cm.fetchNoteFromTopic_key(topic, noteKey);

            if(note == null && accessPath != null) {
                note = cm.fetchNoteFromTopic_accessPath_type_title(topic, accessPath, ILPNote.NoteType.get(typeString), title);
            }
        } else if(exercise != null) {
            exercise = ILPMigrationManager.instance().determineExerciseForImportIntoCourse(targetCourseProduct, exercise);

            if (exercise == null) {
                logger.warn("Could not find a mapping for exercise: " + fetchExerciseUsingNoteElement_issue(noteElement, issue));
                return null;
            }

            note = cm.fetchNoteFromExercise_key(exercise, noteKey);

            if(note == null) {
                // For exercises, the fallback by access path and type runs even when accessPath is
                // null.
                note = cm.fetchNoteFromExercise_accessPath_type(exercise, accessPath, ILPNote.NoteType.get(typeString));
            }
        }

        // A deletion marker for a note that does not exist locally is dropped instead of creating
        // a deleted row.
        if(note == null && deleted != null && deleted) {
            logger.info(String.format(Locale.ENGLISH, "Skipping import of deleted note"));
            return null;
        }

        // The new row holds only identity fields: key, access path, type, and topic or exercise.
        // Its content is written by the update block below.
        if(note == null) {
            note = new ILPNote();
            note.setAccessPath(accessPath);
            note.setKey(noteKey);
            note.setNoteType(ILPNote.NoteType.get(typeString));
            note.setTopic(topic);
            note.setExercise(exercise);

            ILPPersistenceManager.instance().getNoteDao().create(note);
        }

        // Content is overwritten only when isSyncRequiredForNote accepts lastUpdate, or on a
        // restore. The links below are replaced either way.
        if(restore || isSyncRequiredForNote( note, lastUpdate)) {

            note.setTitle(title);
            note.setChecked(noteElement.attributeBooleanNumberForName_defaultValue("checked", null));

            // Colour and alpha are read only for sidenotes and highlights. The colour comes from
            // colorIndex first and falls back to the color string when the index is absent or
            // AnnotationColor.get yields null.
            if (note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE || note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT) {
                Integer colorIndex = noteElement.attributeIntegerNumberForName_defaultValue("colorIndex", null);
                Float alpha = noteElement.attributeFloatForName_defaultValue("alpha", null);
                ILPNote.AnnotationColor noteColor = colorIndex != null ? ILPNote.AnnotationColor.get(colorIndex) : null;

                if(noteColor == null) {
                    String colorString = noteElement.attributeForName_defaultValue("color", null);
                    if (colorString != null) {
                        noteColor = ILPNote.AnnotationColor.annotationColorFromColorString(colorString);
                    }
                }

                note.setAnnotationColor(noteColor);

                note.setAlpha(alpha);
            }

            // These attributes are copied as they are, so an attribute missing from the element
            // sets the stored field to null.
            note.setNodeIndex(noteElement.attributeIntegerNumberForName_defaultValue("nodeIndex", null));
            note.setDate(noteElement.attributeDateForName_defaultValue("date", null));
            note.setText(noteElement.attributeForName_defaultValue("text", null));
            note.setAccessPath(accessPath);

            if(note.getNoteType() == ILPNote.NoteType.NOTE_TYPE_SIDENOTE) {
                // Only sidenotes get a content type, which defaults to the plain-text code when
                // the attribute is missing.
                note.setContentType(noteElement.attributeIntegerNumberForName_defaultValue("contentType", ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT.getCode()));
            }
            note.setPresentationStyle(noteElement.attributeForName_defaultValue("presentationStyle", null));
            // The deleted flag is stored on the row instead of removing it, so a deletion in the
            // document is kept as a marked note.
            note.setNoteDeleted(deleted);
            note.setLastUpdate(lastUpdate);

            ILPPersistenceManager.instance().getNoteDao().update(note);
        }



        List<GDataXMLElement> noteLinks = fetchLinksFromNoteElement(noteElement);

        /**
         * 1. Erst werden alle Links geloescht die vorhanden sind
         * 2. Danach werden alle Links aus dem Element hinzugefuegt
         */
        if(note.getLinks() != null) {
            // Each existing link is removed from the note and the note is updated once per link,
            // before the element's links are added in the loop below.
            CloseableIterator<ILPLink> iterator = note.getLinks().closeableIterator();
            try {
                while (iterator.hasNext()) {
                    ILPLink link = iterator.next();
                    note.removeLinksObject(link);
                    ILPPersistenceManager.instance().getNoteDao().update(note);
                }
            } finally {
                // Closing in finally releases the database cursor behind ORMLite's
                // CloseableIterator even when a removal throws.
                iterator.close();
            }
        }

        // Missing attributes fall back to an empty name and url, a null creation date and the
        // local-image link type. Each link is created pointing to the note.
        for (GDataXMLElement link : noteLinks) {
            ILPLink note_link = new ILPLink();
            note_link.setName(link.attributeForName_defaultValue("name", ""));
            note_link.setLinkType(ILPLink.LinkType.get(link.attributeIntForName_defaultValue("type", ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL.getCode())));
            note_link.setUrl(link.attributeForName_defaultValue("url", ""));
            note_link.setCreationDate(link.attributeDateForName_defaultValue("creationDate", null));
            note_link.setNote(note);
            ILPPersistenceManager.instance().getLinkDao().create(note_link);
        }

        return note;
    }
}
