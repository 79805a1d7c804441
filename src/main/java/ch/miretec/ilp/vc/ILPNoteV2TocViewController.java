/*
 * Builds an HTML email of the loaded notes and hands it to a delegate, and deletes notes while
 * announcing the change to the view mediator. mailNotes fetches the notes from the aggregator,
 * writes a document header, then the side notes, then the highlight markers, and closes the body.
 * The layout differs on Android, where side notes become stacked div blocks instead of table rows.
 * The finished body and a localized subject go to one of the two delegate methods, chosen by the
 * email setting. The public type checks are also what the writers use to split side notes from
 * markers.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.search.ILPAnnotationAggregator;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is the toc view controller for the notes view.
 *
 */
public class ILPNoteV2TocViewController extends ILPMasterViewController {

	private static ILogger logger = ILPLogManager.getLogger(ILPNoteV2TocViewController.class);

   private static final String BR_TAG="%0D%0A";

   private static final String BR_FORMAT_TAG = "%%0D%%0A";

   /**
    * Receiver of the finished mail; set once in the constructor and used only by mailNotes.
    */
   private ILPNoteTocViewControllerDelegate delegate;

   public ILPNoteV2TocViewController(ILPNoteTocViewControllerDelegate delegate) {
      this.delegate = delegate;
}

   public void mailNotes(ILPAnnotationAggregator annotationAggregator) {
      List<ILPNote> allNotes = annotationAggregator.fetchLoadedNotes();

      StringBuffer mailBodyBuffer = new StringBuffer(300);

      // With no loaded notes the method returns before building anything, so the delegate is not
      // called at all.
      if (allNotes.isEmpty()) {
         // Ensure that there are notes
         return;
      }

      // Non-Android bodies get a full XHTML prologue with table border and padding styles; Android
      // gets a bare html and body opening.
      if (!SystemHelper.isAndroidSystem()) mailBodyBuffer.append("<?xml version='1.0' encoding='utf-8'?>"
            + " <html xmlns='http://www.w3.org/1999/xhtml'>" + " <head>"
            + " <meta content='http://www.w3.org/1999/xhtml; charset=utf-8' http-equiv='Content-Type'/>"
            + " <style>table {"
            + "border-spacing: 0; border-collapse: collapse; }"
            + " table, th, td {"
            + " border: 1px solid darkgray;" + " font-family:Helvetica, sans-serif;"
            + " padding: 1em;"
            + " text-align: left; }" + "</style>"
            + "</head><body style='font-family:Helvetica, sans-serif;'>");
      
      else mailBodyBuffer.append(String.format("<html><head></head><body>"));

      // Write notes first
      writeNotes_intoHTMLBuffer(allNotes, mailBodyBuffer);
      // The subject is the localized "label.send.notes" text followed by the current issue title,
      // joined by one space.
      String subject = String.format(Locale.ENGLISH, "%s %s", LocalizedString.getInstance().lookup("label.send.notes"),
            getCurrentIssue().getTitle());

      // Write markers after
      writeMarkers_intoHTMLBuffer(allNotes, mailBodyBuffer);
      mailBodyBuffer.append("</body></html>");

      // The email setting decides the route: true passes subject and body to the mailto path,
      // false to the HTML path.
      if (ILPSettingsHelper.instance().emailUsingClient()) {
         delegate.sendNotesByMailto(subject, mailBodyBuffer.toString());
      }
      else {
         delegate.sendNotesAsHtml(subject, mailBodyBuffer.toString());
      }
   }

   /**
    * Writes only highlight markers, grouping them under a heading each time the title changes and
    * into paragraphs by the paragraph taken from the access path. For example, markers A and B in
    * paragraph p1 and C in p2, all with title T, produce a heading and then <p>A ...
    * B</p><p>C</p>, with each marker text wrapped in a span coloured with its marker colour. The
    * opened flag tracks whether a <p> still needs closing.
    */
   private void writeMarkers_intoHTMLBuffer(List<ILPNote> allMarkers, StringBuffer mailBodyBuffer) {

      String lastTitle = "";
      String lastParagraph = "";
      Integer level;
      boolean opened = false;

      for (ILPNote marker : allMarkers) {

         if (!isNoteTypeMarker(marker)) {
            // Dont send side notes in the markers section
            continue;
         }

         // Convert the marker colour to an RGB string without the alpha channel
         String markerColorString = marker.uiColor().asRGBWithoutAlpha().asRGBString();

         if (!lastTitle.equals(marker.getTitle())) {

            lastTitle = marker.getTitle() == null ? "" : marker.getTitle();
            level = marker.getLevel();
            // Missing or non-positive levels fall back to 1, so level 0 gives an h1 and level 3 an
            // h3.
            level = (level == null || level < 1) ? 1 : level;

            if (opened) mailBodyBuffer.append("</p>");
            // Resetting lastParagraph makes the first marker under a new heading start its own
            // paragraph instead of being joined with " ... ".
            lastParagraph = "";

            // Write title with the level where the marker is in the toc (like a headline with
            // level).
            mailBodyBuffer.append(String.format(Locale.ENGLISH, "<h%d>%s %s</h%d>", level, marker.getReferencingModelId(),
                  marker.getReferencingModelTitle(), level));
            // New headline, so no paragraph is open
            opened = false;
         }

         String paragraph = marker.extractParagraphFromAccessPath();
         if (lastParagraph.equals(paragraph)) {
            // Same paragraph: separate the markers
            mailBodyBuffer.append(" ... ");
         }

         else {
            // A new paragraph: close the open one
            if (opened) mailBodyBuffer.append("</p>");

            lastParagraph = paragraph;

            // Create a new paragraph
            mailBodyBuffer.append("<p>");
            opened = true;
         }

         // background-color in style for marker value
         mailBodyBuffer.append(
               String.format(Locale.ENGLISH, "<span style='background-color: %s;'>%s</span>", markerColorString, marker.getText()));
      }
      // Closes the paragraph left open by the last marker.
      if (opened) mailBodyBuffer.append("</p>");
   }

   /**
    * Only side notes are written here; markers are skipped. Outside Android they become rows of
    * one table whose five localized headers fall back to German labels when no translation is
    * found.
    */
   private void writeNotes_intoHTMLBuffer(List<ILPNote> allNotes, StringBuffer mailBodyBuffer) {
      if (SystemHelper.isAndroidSystem()) {
         for (ILPNote note : allNotes) {
            if (isNoteTypeSidenote(note)) {
               // The helper appends to and returns the same buffer, so the reassignment keeps the
               // reference unchanged.
               mailBodyBuffer = writeAndroidSidenotes_intoHTMLBuffer(mailBodyBuffer, note);
            }
         }
      }
      else {
         // Write header row
         mailBodyBuffer.append(String.format("<table border='1' rules='all' cellpadding='5px'><tr>"
               + "<th>%s</th>" + "<th>%s</th>" + "<th>%s</th>" + "<th>%s</th>" + "<th>%s</th>" + "</tr>",
               LocalizedString.getInstance().lookup("label.chapter", "Kapitel"), LocalizedString.getInstance().lookup("label.title", "Titel"),
               LocalizedString.getInstance().lookup("label.note", "Notiz"), LocalizedString.getInstance().lookup("label.date", "Datum"),
               LocalizedString.getInstance().lookup("label.done", "Erledigt")));

         for (ILPNote note : allNotes) {
            if (isNoteTypeSidenote(note)) {
               writeSidenotes_intoHTMLBuffer(mailBodyBuffer, note);
            }
         }

         mailBodyBuffer.append("</table>");
      }
   }

   private void writeSidenotes_intoHTMLBuffer(StringBuffer mailBodyBuffer, ILPNote note) {

      // Sets the note colour's alpha to 0.5 and then drops the alpha channel to get the row
      // background as an RGB string.
      String noteColorString = UIColor.colorFromString(note.getColor()).colorWithAlphaComponent(0.5f).asRGBWithoutAlpha().asRGBString();

      // A null text becomes empty, and each newline becomes a <br/> so multi-line notes keep their
      // breaks in HTML.
      String noteText = note.getText() != null ? note.getText() : "";
      // Transforms line break symbol into <br/> tag
      noteText = noteText.replace("\n", "<br/>");

      // Use background color to style table row
      mailBodyBuffer.append(String.format(Locale.ENGLISH,
            "<tr style='background-color: %s;'><td>%s %s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>",
            noteColorString, note.getReferencingModelId(), note.getReferencingModelTitle(),
            StringUtils.isNotEmpty(note.getTitle()) ? note.getTitle() : "", noteText,
            ConverterUtil.formatShortDate(note.getDate().toDate()), note.isChecked() ? "x" : ""));
   }

   /**
    * Android variant: one block of divs per note with chapter, title, date, an optional done line
    * and the text, followed by an empty line that separates it from the next note.
    */
   private StringBuffer writeAndroidSidenotes_intoHTMLBuffer(StringBuffer mailBodyBuffer, ILPNote note) {

      mailBodyBuffer.append(String.format("<div><b>%s: </b>%s %s</div>", LocalizedString.getInstance().lookup("label.chapter", "Kapitel"),
            note.getReferencingModelId(), note.getReferencingModelTitle()));
      mailBodyBuffer.append(String.format("<div><b>%s: </b>%s</div>", LocalizedString.getInstance().lookup("label.title", "Titel"),
            note.getTitle() != null ? note.getTitle() : ""));
      mailBodyBuffer.append(String.format("<div><b>%s: </b>%s</div>", LocalizedString.getInstance().lookup("label.date", "Datum"),
            ConverterUtil.formatShortDate(note.getDate().toDate())));
      // The done label is written only for checked notes; unchecked notes get no line.
      if (note.isChecked()) mailBodyBuffer.append(String.format("<div><b>%s</b></div>",
            LocalizedString.getInstance().lookup("label.done", "Erledigt")));
      mailBodyBuffer.append(String.format("<div>%s</div>",
            (note.getText() != null ? note.getText() : "").replace("\n", "<br/>")));
      mailBodyBuffer.append("<div><br/></div>"); // Empty line

      return mailBodyBuffer;
   }

   /**
    * Delete a note.
    *
    * @param note the note to delete
    */
   public void deleteNote(ILPNote note) {
      // Marks the note deleted in the course manager first and then posts the event, so listeners
      // see the update after the deletion.
      ILPCourseManager.instance().makeNoteDeleted(note);
      sendNoteUpdatedEvent(note);
   }

   /**
    * Returns true if the note is a side note.
    *
    * @param note the note to check
    * @return true if the note is a side note
    */
   public boolean isNoteTypeSidenote(ILPNote note) {
      return note.getNoteType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE);
   }

   public boolean isNoteTypeMarker(ILPNote note) {
      // Highlight notes count as markers and go to the marker section of the mail.
      return note.getNoteType().equals(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
   }

   public interface ILPNoteTocViewControllerDelegate {

      void sendNotesAsHtml(String subject, String mailBody);

      void sendNotesByMailto(String subject, String mailBody);
   }

   private void sendNoteUpdatedEvent(ILPNote note) {
      // The event payload holds the note's issue under "issue" and the note itself under "note",
      // and is posted as "noteUpdated".
      Map<String, Object> userInfo = new HashMap<>();
      userInfo.put("issue", note.getIssue());
      userInfo.put("note", note);

      ILPViewRegistry.instance().getViewMediator().postEvent("noteUpdated", userInfo);
   }
}
