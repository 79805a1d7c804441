/*
 * Builds the XML that exports an issue's notes and hands it to the inherited export routine, which
 * writes it to a file. The issue-level method fetches the issue's notes of one type from the
 * course manager and drops received notes. It then builds a "notes" element, exports it, logs, and
 * stores a new sync date on the issue. The list builder resets and increments numOfExports, and
 * the issue-level method reads that count afterwards for its log line, so on a given instance the
 * build must run before that read. Each note becomes one "note" element with attributes and "link"
 * children. When a sharing transaction is given, the note also gets a sharingId, and its links are
 * rewritten through ILPSharingFileWriter.
 */
package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.sh.ILPSharingFileWriter;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPNoteExporter extends ILPAbstractModelExporter {

	private static ILogger logger = ILPLogManager.getLogger(ILPNoteExporter.class);

	/**
	 * Number of note elements added by the most recent list build. It is set to zero at the start
	 * of every build and is read later by the issue export's log line, so it is state shared
	 * between calls on this instance.
	 */
	private int numOfExports = 0;

	/**
	 * Returns without exporting in three cases: the issue is null, nothing is left after
	 * filtering, or the fetch throws PersistenceException (which also logs and shows a warning).
	 * Group and transaction are passed as null, so issue exports never carry a sharingId and never
	 * get link rewriting. countOfAllNotesOfIssue is used only in the log message, where it fills
	 * the "changed" slot.
	 */
	public void exportNotesOfIssue_noteType_contentType_intoFilePath(ILPIssueDef issueDef, NoteType noteType, String contentType,
	                                                                 String xmlFilePath, long countOfAllNotesOfIssue) {

		if (issueDef == null) {
			return;
		}

		ILPCourseManager courseManager = ILPCourseManager.instance();

		List<ILPNote> notes;
		try {
			notes = courseManager.prepareFetchedResultsControllerWithNotesForIssue_type(issueDef, noteType);

			// Uses an explicit iterator because removing through a for-each loop would throw
			// ConcurrentModificationException. This relies on the fetched list supporting
			// remove().
			Iterator<ILPNote> iter = notes.iterator();
			while (iter.hasNext()) {
				ILPNote note = iter.next();
				if (note.isReceived()) {
					iter.remove();
				}
			}
			// If every fetched note was received, or none were fetched, no file is exported and
			// the sync date is left unchanged.
			if (notes.isEmpty()) {
				return;
			}
		} catch (PersistenceException e) {
			logger.error("Could not select notes of issue: " + issueDef.getIssueId() + " for exporting with noteType: " + noteType, e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.synchronize.error");
			return;
		}
		GDataXMLElement element = notesElementForNotes_forGroup_withTransactionp(notes, null, null);
		exportIssue_element_contentType_filePath(issueDef, element, contentType, xmlFilePath);
		logger.info(String.format(Locale.ENGLISH, "Exported %d (%d changed) %s of issue: %s", numOfExports, countOfAllNotesOfIssue,
		        contentType, issueDef.getIssueId()));
		// The sync date is set to the current time and is only reached after at least one note
		// survived filtering and the export call returned.
		storeIssue_updateSyncDate(issueDef, new DateTime());
	}

	/**
	 * Creates the root element stamped with the current time and appends one child per note. A
	 * note whose element build throws is logged and skipped, so the result can hold fewer children
	 * than the input. For example, with 5 notes of which one throws, numOfExports ends at 4. Group
	 * and transaction are only forwarded to the per-note builder.
	 */
	public GDataXMLElement notesElementForNotes_forGroup_withTransactionp(List<ILPNote> notes, ILPGroup group,
	                                                                      ILPSharingTransaction transaction) {
		GDataXMLElement notesElement = GDataXMLNode.elementWithName("notes");
		notesElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("timestamp", ConverterUtil.formatISOTimestamp(new Date())));
		numOfExports = 0;

		for (ILPNote note : notes) {
			try {
				GDataXMLElement noteElement = noteElementForNotes_forGroup_withTransaction(note, group, transaction);
				if (noteElement != null) {
					notesElement.addChild(noteElement);
					numOfExports++;
				}
			} catch (Exception e) {
				logger.error("Could not create note element from note: " + note, e);
			}
		}

		return notesElement;
	}

	/**
	 * Builds one note element. Colour attributes are written only for highlight and sidenote
	 * types, and contentType only for sidenotes. A null content type falls back to the plain-text
	 * code. Numeric fields left null become empty strings, except topicSubOrder and exerciseGroup,
	 * which default to "0". Topic, exercise and deleted attributes are written only when their
	 * source value is non-null.
	 */
	public GDataXMLElement noteElementForNotes_forGroup_withTransaction(ILPNote note, ILPGroup forGroup,
	                                                                    ILPSharingTransaction transaction) {
		GDataXMLElement noteElement = GDataXMLNode.elementWithName("note");
		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("checked", ConverterUtil.convertBooleanToString(note.getChecked())));

		if (note.getNoteType() == NoteType.NOTE_TYPE_HIGHLIGHT || note.getNoteType() == NoteType.NOTE_TYPE_SIDENOTE) {
			// For highlight and sidenote notes, getAnnotationColor() must be non-null. Otherwise
			// the exception leaves this method, and the list builder skips the whole note.
			String colorIndex = ConverterUtil.convertNumberToString_defaultValue(note.getAnnotationColor().getCode(), "");

			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("color", note.getColor()));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("colorIndex", colorIndex));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("alpha",
			        "" + ConverterUtil.convertNumberToString_defaultValue(note.getAlpha(), "")));
		}

		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("nodeIndex",
		        ConverterUtil.convertNumberToString_defaultValue(note.getNodeIndex(), "")));
		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("title", note.getTitle()));
		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("accessPath", note.getAccessPath()));
		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("text", note.getText()));
		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("key", note.getKey()));
		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("type", note.getNoteType().getCode()));
		if (note.getNoteType() == NoteType.NOTE_TYPE_SIDENOTE) {
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("contentType", ConverterUtil
			        .convertNumberToString_defaultValue(note.getContentType(), "" + ContentType.CONTENT_TYPE_PLAIN_TEXT.getCode())));
		}
		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("presentationStyle", note.getPresentationStyle()));
		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("date", ConverterUtil.formatISOTimestamp(note.getDate())));

		noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("lastUpdate", ConverterUtil.formatISOTimestamp(note.getLastUpdate())));

		if (note.getTopic() != null) {
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicAccessPath", note.getTopic().getAccessPath()));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicTitle", note.getTopic().getTitle()));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicTag", note.getTopic().getTag()));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicOrder",
			        ConverterUtil.convertNumberToString_defaultValue(note.getTopic().getOrder(), "")));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicSubOrder",
			        ConverterUtil.convertNumberToString_defaultValue(note.getTopic().getSubOrder(), "0")));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicLevel",
			        ConverterUtil.convertNumberToString_defaultValue(note.getTopic().getLevel(), "")));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicUserTopic",
			        ConverterUtil.convertBooleanToString(note.getTopic().isUserTopic())));

			// topicReference is left out when it is null, empty or whitespace only, whereas the
			// other topic attributes are written as they come.
			if (StringUtils.isNotBlank(note.getTopic().getReference())) {
				noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("topicReference", note.getTopic().getReference()));
			}
		}
		if (note.getExercise() != null) {
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseId", note.getExercise().getExerciseId()));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseReference", note.getExercise().getReference()));
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("exerciseGroup",
			        ConverterUtil.convertNumberToString_defaultValue(note.getExercise().getGroup(), "0")));

		}
		if (note.getNoteDeleted() != null) {
			noteElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("deleted",
			        ConverterUtil.convertBooleanToString(note.getNoteDeleted())));
		}

		// Links
		for (ILPLink link : note.getLinks()) {
			// Each link is built in its own try, so a failing link is logged and dropped while the
			// note and its other links are still exported.
			try {
				GDataXMLElement linkElement = GDataXMLNode.elementWithName("link");
				if (link.getName() != null) {
					linkElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("name", link.getName()));
				}
				if (link.getUrl() != null) {
					linkElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("url", link.getUrl()));
				}
				linkElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("type",
				        ConverterUtil.convertNumberToString_defaultValue(link.getTypeCode(), "")));
				linkElement.addAttribute(GDataXMLNode.attributeWithName_stringValue("creationDate",
				        ConverterUtil.formatISOTimestamp(link.getCreationDate())));
				noteElement.addChild(linkElement);
			} catch (Exception e) {
				logger.warn("Clould not export link for note" + note.getTitle());
			}
		}

		// Without a transaction, neither a sharingId nor link rewriting is applied. With one, a
		// missing sharing only logs a warning, and the note is still returned, just without a
		// sharingId.
		if (transaction != null) {

			ILPSharing sharing = note.sharingInTransaction(transaction);
			if (sharing != null) {
				noteElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("sharingId", sharing.getSharingID()));
			} else {
				logger.warn("Could not find any sharings for note " + note);
			}

			//We have to modify the links according to the transaction
			ILPSharingFileWriter.modifyLinksInElement_forGroup_inTransaction(noteElement, forGroup, transaction);
		}

		return noteElement;
	}

}
