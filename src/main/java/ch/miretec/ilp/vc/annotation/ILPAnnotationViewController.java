package ch.miretec.ilp.vc.annotation;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewAnnotation;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPAnnotationPresentationStyle;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPExternalEditorAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPImageAnnotationViewController;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONObject;

/**
 * Holds a single note as mutable state that the page-command handlers share. Handlers that receive
 * a note key fetch that note, while the others work on the field.
 */
public class ILPAnnotationViewController extends ILPAbstractWebV2ViewController {

    protected static ILogger logger = ILPLogManager.getLogger(ILPAnnotationViewController.class);

    /**
     * Kind of dialog the host should open. getDialogType chooses it using the same rules that init
     * uses to choose the first page.
     */
    public enum AnnotationDialogType {
        ANNOTATION_DIALOG_TYPE_SELECTION(0),
        ANNOTATION_DIALOG_TYPE_SIMPLE(1),
        ANNOTATION_DIALOG_TYPE_EDITOR(2);

        /**
         * Numeric form of the type: 0 for selection, 1 for simple, 2 for editor.
         */
        private int code;

        AnnotationDialogType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The note being shown. Any handler without a note key works on this field, and both setNote
     * and the pickFile command can replace it.
     */
    protected ILPNote note;
    /**
     * Supplies file picking and photo taking. It may be null, in which case both pick helpers
     * return false.
     */
    protected PickPictureDelegate pictureDelegate;
    /**
     * Built only when a drawing note is rendered and null otherwise, so the strategy lookups
     * return null for every other content type.
     */
    private ILPImageAnnotationViewController imageAnnotationViewController;

    /**
     * Installs the annotation HTML builder before anything is rendered and marks the note busy in
     * the view registry. That mark stays until dispose or a clipboard save path removes it.
     */
    public ILPAnnotationViewController(UIWebViewV2 webView, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate, PickPictureDelegate pictureDelegate, ILPNote note) {
        super(webView, delegate);
        this.note = note;
        this.pictureDelegate = pictureDelegate;
        this.setHtmlBuilder(new ILPAnnotationHTMLBuilder(this));
        addToActiveViewController(note);
    }

    /**
     * Narrows the builder type. The cast holds because the constructor installs an
     * ILPAnnotationHTMLBuilder.
     */
    @Override
    public ILPAnnotationHTMLBuilder getHtmlBuilder() {
        return (ILPAnnotationHTMLBuilder) super.getHtmlBuilder();
    }

    /**
     * Chooses the first page. A note without a content type shows the type-selection page when the
     * extended notes feature is granted and both its title and text are empty. Otherwise the note
     * becomes plain text in memory, and the editor page is rendered. That plain-text type reaches
     * the database only when the note is saved later.
     */
    public void init() {
        if (note.getContentTypeEnum() == ILPNote.ContentType.CONTENT_TYPE_NONE) {
            if (hasExtendedNotesFeatureButNoteIsEmpty()) {
                showContentTypeSelection();
                return;
            } else {
                note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
            }
        }

        showAnnotation();
    }

    public ILPNote getNote() {
        return note;
    }

    public void setNote(ILPNote note) {
        this.note = note;
    }

    public void saveNote() {
        saveNote(note);
    }

    /**
     * A note that still has no content type counts as abandoned: it is flagged deleted, announced,
     * removed through the DAO, and the method returns before the final event. Otherwise the title,
     * flags, style and text are taken from this controller's web view, even when the passed note
     * is a different one. The timestamp is then refreshed and the note and its issue are written.
     * A failure is logged and shown as a warning, but noteUpdated is still posted.
     */
    public void saveNote(ILPNote note) {

        try {
            if (note.getContentTypeEnum().equals(ILPNote.ContentType.CONTENT_TYPE_NONE)) {
                note.setNoteDeleted(true);
                sendNoteUpdatedEvent(note);
                ILPPersistenceManager.instance().getNoteDao().delete(note);
                return;
            }

            updateNoteContent(note);
            note.setLastUpdate(new DateTime());

            ILPPersistenceManager.instance().getNoteDao().update(note);

            ILPCourseManager.instance().touchIssue(note.getIssue());


        } catch (Exception e) {
            logger.error(String.format("Could not store note %s, reason: %s", note.getTitle(), e));
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.store.error");
        }
        sendNoteUpdatedEvent(note);

    }

    /**
     * Null clipboard text only shows a warning and returns before any event, so the window stays
     * open. Otherwise the note gets the current date as its title, in the pattern dd.MM.yyyy, and
     * is saved. Whether that save succeeds or fails, the note is then announced, the current note
     * reloaded, the view window closed and the busy mark cleared.
     */
    private void saveNoteWithClipboardText(ILPNote note, String clipboardText) {

        try {
            if (clipboardText == null) {
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.store.error");
                return;
            }

            String title = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(LocalDateTime.now());
            saveNoteWithTitleAndText(note, title, clipboardText);
        } catch (Exception e) {
            logger.error("Could not save note with clipboardText, note: " + note + ", clipboardText: " + clipboardText, e);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.store.error");
        }

        sendNoteUpdatedEvent(note);
        ILPViewRegistry.instance().getViewMediator().postEvent("reloadCurrentNote", new HashMap<>());
        ILPViewRegistry.instance().getViewMediator().postEvent("closeViewWindow", new HashMap<>());
        ILPViewRegistry.instance().removeBusyNote(note);
    }

    /**
     * Writes the given title and text directly without reading the web view, unlike saveNote.
     * Database errors propagate to the caller, which reports them.
     */
    private void saveNoteWithTitleAndText(ILPNote note, String title, String text) throws SQLException, PersistenceException {
        note.setTitle(title);
        note.setText(text);
        note.setLastUpdate(new DateTime());

        ILPPersistenceManager.instance().getNoteDao().update(note);

        ILPCourseManager.instance().touchIssue(note.getIssue());
    }

    /**
     * A missing file, or one that handlePictureFilePath rejects, shows a warning and returns
     * without any event. An accepted file is already attached as a local image link by then, so
     * only the switch to the link content type and the note update remain. The closing events then
     * follow as in the clipboard text path.
     */
    private void saveNoteWithFile(ILPNote note, File file) {

        try {
            if (file == null || !file.exists()) {
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.clipboard.file.invalid");
                return;
            }

            boolean fileAccepted = handlePictureFilePath(file.getAbsolutePath());
            if (!fileAccepted) {
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.clipboard.file.invalid");
                return;
            }

            note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_LINK);

            ILPPersistenceManager.instance().getNoteDao().update(note);

            ILPCourseManager.instance().touchIssue(note.getIssue());
        } catch (Exception e) {
            logger.error("Could not create note with clipboard file", e);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.store.error");
        }

        sendNoteUpdatedEvent(note);
        ILPViewRegistry.instance().getViewMediator().postEvent("reloadCurrentNote", new HashMap<>());
        ILPViewRegistry.instance().getViewMediator().postEvent("closeViewWindow", new HashMap<>());
        ILPViewRegistry.instance().removeBusyNote(note);
    }

    public void deleteNote() {
        deleteNote(note);
    }

    /**
     * The course manager marks the note deleted, then noteUpdated lets listeners react. Nothing is
     * read back from the web view.
     */
    public void deleteNote(ILPNote note) {
        ILPCourseManager.instance().makeNoteDeleted(note);
        sendNoteUpdatedEvent(note);
    }

    /**
     * Loads the note by key and asks the browser delegate to open its popover. A failed lookup is
     * only logged, and no dialog opens.
     */
    protected void editNoteWithPk(int pk) {
        try {
            ILPNote note = ILPCourseManager.instance().fetchNoteWithPk(pk);
            browserDelegate.displayAnnotationPopoverViewForNote(note, false);
        } catch (PersistenceException e) {
            logger.warn("Could not edit note with pk: " + pk, e);
        }
    }

    /**
     * Saves the current models first, then fetches the note by key and deletes it. A failed lookup
     * is only logged.
     */
    protected void deleteNoteWithPk(int pk) {
        try {
            ILPViewRegistry.instance().getViewMediator().saveCurrentModels(true);
            deleteNote(ILPCourseManager.instance().fetchNoteWithPk(pk));
        } catch (PersistenceException e) {
            logger.warn("Could not save note with pk: " + pk, e);
        }
    }

    /**
     * The fetched note gets its content from this controller's web view, as described for
     * saveNote.
     */
    protected void saveNoteWithPk(int pk) {
        try {
            saveNote(ILPCourseManager.instance().fetchNoteWithPk(pk));
        } catch (PersistenceException e) {
            logger.warn("Could not save note with pk: " + pk, e);
        }
    }

    /**
     * Copies the drawing returned by the image annotation strategy into the note text in memory
     * only; nothing is persisted here. A missing strategy, a blank result or a result starting
     * with ERROR: leaves the text unchanged. Any exception is logged as a warning.
     */
    private void retrieveExternalEditorSvg() {
        try {
            if (getImageAnnotationStrategy() == null) return;

            String annotation = getImageAnnotationStrategy().retrieveAnnotation();
            if (StringUtils.isBlank(annotation) || annotation.startsWith("ERROR:")) {
                logger.warn("Could not get content from image annotation editor: " + annotation);
                return;
            }

            getNote().setText(annotation);

        } catch (Exception e) {
            logger.warn("Could not get content from external editor svg.", e);
        }
    }

    /**
     * Every save and delete path posts this event, carrying both the note and its issue under the
     * keys note and issue.
     */
    private void sendNoteUpdatedEvent(ILPNote note) {
        Map<String, Object> map = new HashMap<>();
        map.put("issue", note.getIssue());
        map.put("note", note);
        ILPViewRegistry.instance().getViewMediator().postEvent("noteUpdated", map);
    }

    /**
     * Requires the web view to be a UIWebViewAnnotation. A null or unparsable JSON string leaves
     * the note unchanged. The keys read are title, checked, color and text, plus linkOneNote,
     * linkWeb and openInOnenote for external links. The opt accessors supply defaults for any key
     * that is missing.
     */
    private void updateNoteContent(ILPNote note) {
        String noteContent = ((UIWebViewAnnotation) getWebView()).getNoteContent();

        if (noteContent == null) {
            logger.warn("Could not parse noteContentJson from webView. String is null. Note will not be updated.");
            return;
        }

        JSONObject j;
        try {
            j = new JSONObject(noteContent);
        } catch (Exception e) {
            logger.warn("Could not parse noteContentJson from webView. Note will not be updated.", e);
            return;
        }

        note.setTitle(j.optString("title"));
        note.setChecked(j.optBoolean("checked"));
        note.setColorIndex(j.optInt("color"));

        // The style object is updated from the same JSON and then set back, so the note stores the
        // changed style.
        ILPAnnotationPresentationStyle style = note.getAnnotationPresentationStyle();
        style.updateFromJson(j);
        note.setAnnotationPresentationStyle(style);

        // External-link notes keep their text and get a link built from the JSON instead. The text
        // is also skipped while an external editor strategy is active, because
        // retrieveExternalEditorSvg fills it from that editor.
        if (note.getContentTypeEnum() == ILPNote.ContentType.CONTENT_TYPE_EXTERNAL_LINK) {
            createExternalLinkFromNoteContent(note, j.optString("linkOneNote"), j.optString("linkWeb"), j.optBoolean("openInOnenote", false));
        } else if (getImageAnnotationStrategy() == null || !(getImageAnnotationStrategy() instanceof ILPExternalEditorAnnotationStrategy)) {
            note.setText(j.optString("text"));
        }
    }

    private void createExternalLinkFromNoteContent(ILPNote note, String oneNoteLink, String webLink, boolean openInOneNote) {
        ILPLink link;

        if (StringUtils.isNotBlank(oneNoteLink)) {
            try {
                link = ILPCourseManager.instance().createLink(ILPLink.LinkType.LINK_TYPE_ONENOTE, "");
            } catch (SQLException e) {
                logger.error("Could not create persistent link. Abort set link to note.", e);
                return;
            }
            if (openInOneNote && !oneNoteLink.startsWith("onenote://")) {
                oneNoteLink = "onenote://" + oneNoteLink;
            }
        } else if (StringUtils.isNotBlank(webLink)) {

            try {
                link = ILPCourseManager.instance().createLink(ILPLink.LinkType.LINK_TYPE_WEBSITE, "");
                oneNoteLink = webLink;
            } catch (SQLException e) {
                logger.error("Could not create persistent link. Abort set link to note.", e);
                return;
            }

        } else {
            return;
        }

        if (!oneNoteLink.contains("://")) {
            oneNoteLink = "https://" + oneNoteLink;
        }

        // Existing links are dropped so that the new link becomes the note's first link, which
        // getAnnotationHtml and finalizeAnnotationPresentation read.
        note.removeAllLinksObjects();

        link.setUrl(oneNoteLink);
        link.setNote(note);

        // The issue is touched before the link is stored. A failure in either step is logged only,
        // and the in-memory link stays attached.
        try {
            ILPCourseManager.instance().touchIssue(note.getIssue());
            ILPPersistenceManager.instance().getLinkDao().update(link);
        } catch (Exception e) {
            logger.error("Could not update issue or link after setting link to note.", e);
        }

    }

    /**
     * Uses the same test as init for notes without a content type. Rich text and drawing notes
     * need the editor dialog; every other type, links included, uses the simple dialog.
     */
    public AnnotationDialogType getDialogType() {

        if (note.getContentTypeEnum() == ILPNote.ContentType.CONTENT_TYPE_NONE) {
            if (hasExtendedNotesFeatureButNoteIsEmpty()) {
                return AnnotationDialogType.ANNOTATION_DIALOG_TYPE_SELECTION;
            } else {
                return AnnotationDialogType.ANNOTATION_DIALOG_TYPE_SIMPLE;
            }
        }

        switch (note.getContentTypeEnum()) {
            case CONTENT_TYPE_RICH_TEXT:
            case CONTENT_TYPE_DRAWING_TEXT:
                return AnnotationDialogType.ANNOTATION_DIALOG_TYPE_EDITOR;
            default:
                break;
        }

        return AnnotationDialogType.ANNOTATION_DIALOG_TYPE_SIMPLE;

    }

    /**
     * Loads the type-selection page without calling willStartLoadingPage, unlike showAnnotation.
     */
    private void showContentTypeSelection() {
        String content = getHtmlBuilder().getContentTypeSelection();
        webView.setText(content);
    }

    /**
     * Builds the HTML first, which for drawings also creates the image annotation controller, then
     * notifies the delegate and loads the page. The page's loaded command later triggers
     * finalizeAnnotationPresentation.
     */
    public void showAnnotation() {
        String content = getAnnotationHtml();
        browserDelegate.willStartLoadingPage();
        webView.setText(content);
    }

    /**
     * A link note with a local image link gets the local page, and one with a web image link gets
     * the external page; any other link type falls back to the plain page. A link note with no
     * link leaves the switch and also ends at the plain page. An external-link note with no link
     * gets the external application page, and a missing content type yields an empty string.
     */
    protected String getAnnotationHtml() {

        switch (note.getContentTypeEnum()) {

            case CONTENT_TYPE_PLAIN_TEXT:
                return this.getHtmlBuilder().getNotePlain(note, this);

            case CONTENT_TYPE_RICH_TEXT:
                return this.getHtmlBuilder().getNoteRichText(note, this);

            case CONTENT_TYPE_DRAWING_TEXT:
                // Must run before finalizeAnnotationPresentation, which calls finalizeLoadEditor
                // on the controller created here.
                configureImageAnnotationViewController();
                return this.getHtmlBuilder().getNoteDrawing(note, this);

            case CONTENT_TYPE_LINK:
                ILPLink link = note.getFirstLink();
                if (link != null) {
                    ILPLink.LinkType linkType = link.getLinkType();

                    if (linkType.equals(ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL)) {
                        return this.getHtmlBuilder().getNoteLocalLink(note, this);
                    } else if (linkType.equals(ILPLink.LinkType.LINK_TYPE_IMAGE_WEB)) {
                        return this.getHtmlBuilder().getNoteExternalLink(note, this);
                    } else {
                        logger.warn("No local or external link type set to note. Returning notePlain html.");
                        return this.getHtmlBuilder().getNotePlain(note, this);
                    }
                }
                break;
            case CONTENT_TYPE_EXTERNAL_LINK:
                link = note.getFirstLink();
                if (link != null) {
                    ILPLink.LinkType linkType = link.getLinkType();
                    if (linkType.equals(ILPLink.LinkType.LINK_TYPE_WEBSITE) || linkType.equals(ILPLink.LinkType.LINK_TYPE_ONENOTE)) {
                        return this.getHtmlBuilder().getNoteExternalLink(note, this);
                    } else {
                        logger.warn("No local or external link type set to note. Returning notePlain html.");
                        return this.getHtmlBuilder().getNotePlain(note, this);
                    }
                } else {
                    return this.getHtmlBuilder().getNoteExternalApplicationLink(note, this);
                }
            case CONTENT_TYPE_NONE:
                logger.warn("Note has no content type, no html generated nor shown");
                return "";
        }

        return this.getHtmlBuilder().getNotePlain(note, this);
    }

    /**
     * Runs after the page reports loaded. Rich text is set up through a script, and a drawing
     * finishes loading its editor, plus external content when the external editor strategy is
     * active. An external-link note with a website or OneNote link is opened on the UI thread; the
     * remaining types need no further step.
     */
    public void finalizeAnnotationPresentation() {

        switch (note.getContentTypeEnum()) {

            case CONTENT_TYPE_PLAIN_TEXT:
                // Nothing to do
                break;

            case CONTENT_TYPE_RICH_TEXT:
                finalizeRichTextEditor();
                break;

            case CONTENT_TYPE_DRAWING_TEXT:
                getImageAnnotationViewController().finalizeLoadEditor();
                if (getImageAnnotationStrategy() instanceof ILPExternalEditorAnnotationStrategy)
                    ((ILPExternalEditorAnnotationStrategy) getImageAnnotationStrategy()).loadExternal();
                break;

            case CONTENT_TYPE_LINK:
                // nothing to do
                break;

            case CONTENT_TYPE_EXTERNAL_LINK:
                final ILPLink link = note.getFirstLink();
                if (link != null && (link.getLinkType().equals(ILPLink.LinkType.LINK_TYPE_WEBSITE) || link.getLinkType().equals(ILPLink.LinkType.LINK_TYPE_ONENOTE))) {

                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An application URL scheme closes the dialog instead of loading
                                // anything; any other URL is loaded into this web view. A
                                // malformed URL is only logged.
                                if (StringHelper.isAnyApplicationUrlScheme(link.getUrl())) {
                                    browserDelegate.close();
                                } else {
                                    webView.loadRequest(new NSURLRequest(link.getUrl()));
                                }
                            } catch (MalformedURLException e) {
                                logger.error("Could not open link: " + link.getUrl(), e);
                            }
                        }
                    });

                }
                break;
            // After the warning, this case falls through to default.
            case CONTENT_TYPE_NONE:
                logger.warn("Note has no content type, no html generated nor shown");
            default:
                break;
        }
    }

    /**
     * Null unless a drawing note has been rendered through configureImageAnnotationViewController.
     */
    private ILPAbstractImageAnnotationStrategy getImageAnnotationStrategy() {
        if (getImageAnnotationViewController() != null) {
            return getImageAnnotationViewController().getImageAnnotationStrategy();
        }
        return null;
    }

    /**
     * Replaces any earlier controller each time it is called. The strategy is created for this web
     * view from the note's text and key, using the editor kind from detectImageAnnotationType. The
     * controller is then bound to the same web view.
     */
    private void configureImageAnnotationViewController() {
        imageAnnotationViewController = new ILPImageAnnotationViewController(null, "");
        ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType type = detectImageAnnotationType();
        ILPAbstractImageAnnotationStrategy strategy = ILPAbstractImageAnnotationStrategy.createImageAnnotationEditor_inWebView(getWebView(), null, note.getText(), note.getKey(), true, imageAnnotationViewController, type);

        imageAnnotationViewController.setImageAnnotationStrategy(strategy);
        imageAnnotationViewController.setWebView(getWebView());
    }

    /**
     * Settings are checked in this order: sketchpad, SVG, SVG with stylus. The external file and
     * external app settings, and the case where no setting is chosen, all give the sketchpad
     * editor.
     */
    public ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType detectImageAnnotationType() {
        if (ILPSettingsHelper.instance().isExerciseDrawEditorSketchpad()) {
            return ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD;
        } else if (ILPSettingsHelper.instance().isExerciseDrawEditorSVG()) {
            return ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR;
        } else if (ILPSettingsHelper.instance().isExerciseDrawEditorSVGStylus()) {
            return ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR_STYLUS;
        } else if (ILPSettingsHelper.instance().isExerciseDrawEditorExternalFile() || ILPSettingsHelper.instance().isExerciseDrawEditorExternalApp()) {
            return ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD;
        } else {
            return ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD;
        }
    }

    /**
     * True only when the feature is granted and both title and text are empty. A note with either
     * field filled skips the selection page and becomes plain text.
     */
    private boolean hasExtendedNotesFeatureButNoteIsEmpty() {
        return ILPBookRegistry.instance()
                .authorizationManager()
                .hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_ANNOTATION_EXTENDED_NOTES) &&
                StringHelper.isEmpty(note.getTitle()) && StringHelper.isEmpty(note.getText());
    }

    @Override
    public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {
        // The pruned string is used for prefix matching and command parsing. The raw external form
        // is used for the about:blank test and for extracting the logger level and message.
        String urlString = pruneURLString(request.getUrl().toExternalForm());

        if (request.getUrl().toExternalForm().startsWith("about:blank")) {
            return false;
        }

        if (!(urlString.startsWith("http://#")
                || urlString.startsWith("http://bundle/#")
                || urlString.startsWith("http://bundle/webResources/#"))) {

            if (urlString.startsWith("http://logger")) {
                String level = StringHelper.extractStringFrom_after_until(request.getUrl().toExternalForm(), "logger/", "?");
                String message = StringHelper.extractStringFrom_after(request.getUrl().toExternalForm(), "message=");
                message = StringHelper.removeURLParams(message);
                if (level.equals("info")) {
                    logger.info(String.format(Locale.ENGLISH, "JS: %s", message));
                } else if (level.equals("warn")) {
                    logger.warn(String.format(Locale.ENGLISH, "JS: %s", message));
                } else if (level.equals("error")) {
                    logger.error(String.format(Locale.ENGLISH, "JS: %s", message));
                } else {
                    logger.debug("JS: " + message);
                }
                return false;
            } else if (urlString.startsWith("http://annotation/")) {
                String command = StringHelper.extractCommandFromUrl_after(urlString, "http://annotation/");

                if (command.equals("loaded")) {
                    // finalize AFTER the editor is rendered
                    ILPViewRegistry.instance().getViewMediator().runInBackgroundThread_afterDelay(new Runnable() {
                        @Override
                        public void run() {
                            finalizeAnnotationPresentation();
                        }
                    }, 20);
                    return false;
                } else if (command.equals("deleteNote")) {

                    ExtendedHashMap parameters = StringHelper.extractURLParametersFromURL(urlString);

                    ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                        @Override
                        public void run() {

                            if (parameters.containsKey("note")) {

                                int notePk = getNotePkFromParameters(parameters);
                                if (note != null && notePk == note.getPk()) {
                                    deleteNote();
                                } else {
                                    deleteNoteWithPk(notePk);
                                }
                            } else {
                                deleteNote();
                            }

                            browserDelegate.close();

                            if(note.getExercise() == null) {
                                ILPViewRegistry.instance().getViewMediator().reloadCurrentTopic(note.getIssue(), false);
                            }else {
                                ILPViewRegistry.instance().getViewMediator().reloadCurrentExercise(note.getIssue());
                            }
                        }
                    }, 100);
                    return false;
                } else if (command.equals("shareNote")) {

                    ExtendedHashMap parameters = StringHelper.extractURLParametersFromURL(urlString);
                    ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                        @Override
                        public void run() {

                            if (parameters.containsKey("note")) {

                                int notePk = getNotePkFromParameters(parameters);
                                saveNoteWithPk(notePk);

                                try {
                                    ILPNote note = ILPCourseManager.instance().fetchNoteWithPk(notePk);
                                    ILPSharingManagerV2.instance().prepareNoteSharings(Arrays.asList(note));
                                } catch (Exception e) {
                                    logger.warn("Could not fetch note with pk for sharing note.", e);
                                }

                            } else {

                                saveNote();

                                ILPSharingManagerV2.instance().prepareNoteSharings(Arrays.asList(note));

                            }

                            ILPViewRegistry.instance().getViewMediator().navigateAndRefreshToPrepareTransaction();
                        }
                    }, 200);

                    return false;
                } else if (command.equals("selectTypeOfNote")) {
                    String type = StringUtils.substringAfterLast(urlString, "/");
                    if (type.equals("plain")) {
                        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
                    } else if (type.equals("richText")) {
                        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_RICH_TEXT);
                    } else if (type.equals("drawing")) {
                        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_DRAWING_TEXT);
                    } else if (type.equals("filePick")) {
                        boolean linkSet = pickFileAndSetLinkToNote();
                        if (linkSet) {
                            note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_LINK);
                        } else {
                            deleteNote();
                            return false;
                        }
                    } else if (type.equals("externalLink")) {
                        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_EXTERNAL_LINK);
                    } else if (type.equals("takePhoto")) {
                        if (SystemHelper.isAndroidSystem()) {
                            takePhotoAndSetLinkToNote();
                        }
                        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_LINK);
                    } else {
                        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
                    }

                    try {
                        ILPPersistenceManager.instance().getNoteDao().update(note);
                    } catch (SQLException e) {
                        logger.error("Could not store note type for note: " + note, e);
                        ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.store.error");
                    }

                    this.getBrowserDelegate().changeDelegateSize();

                    showAnnotation();
                    return false;
                } else if (command.equals("createNoteFromClipboard")) {
                    String type = StringUtils.substringAfterLast(urlString, "/");
                    if (type.equals("plain")) {
                        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
                        String clipboardText = ILPBaseRegistry.instance().getResourceHelper().readTextFromClipboard(true);
                        saveNoteWithClipboardText(note, clipboardText);
                    } else if (type.equals("richText")) {
                        note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_RICH_TEXT);
                        String clipboardText = ILPBaseRegistry.instance().getResourceHelper().readTextFromClipboard(false);
                        saveNoteWithClipboardText(note, clipboardText);
                    } else if (type.equals("filePick")) {
                        File file = ILPBaseRegistry.instance().getResourceHelper().readImageFromClipboard();
                        saveNoteWithFile(note, file);
                    } else {
                        logger.error("Unsupported note type to create note from clipboard, type: " + type);
                        return false;
                    }
                    return false;
                } else if (command.equals("pickFile")) {

                    ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);

                    if (parameters.containsKey("note")) {
                        int notePk = getNotePkFromParameters(parameters);
                        try {
                            note = ILPCourseManager.instance().fetchNoteWithPk(notePk);
                        } catch (PersistenceException e) {
                            logger.error("Could not load note with pk: " + notePk, e);
                        }
                    }

                    if (!note.getContentTypeEnum().equals(ILPNote.ContentType.CONTENT_TYPE_LINK)) {
                        logger.warn("Note has wrong type to pickFile");
                        return false;
                    }

                    boolean linkSet = pickFileAndSetLinkToNote();
                    if (linkSet)
                        showAnnotation();
                    return false;
                } else if (command.equals("retrieveExternalEditorSvg")) {
                    retrieveExternalEditorSvg();
                    this.getBrowserDelegate().close();
                    return false;
                } else if (command.equals("closeDialog")) {
                    if (browserDelegate != null) {
                        browserDelegate.close();
                    }
                    return false;
                } else if (command.equals("openLink")) {

                    handleOpenLink(getNotePkFromParameters(StringHelper.extractURLParametersFromURL(urlString)),
                            StringHelper.extractStringFrom_after_until(urlString, "/openLink/", "?").equals("externally"));
                }

                return false;
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns false when there is no picture delegate; selectTypeOfNote treats false as no file
     * chosen and deletes the note.
     */
    protected boolean pickFileAndSetLinkToNote() {

        if (pictureDelegate != null)
            return pictureDelegate.pickPictureUsingCallback();
        else
            return false;

    }

    private boolean pickUrlAndSetLinkToNote() {
        String urlString = ILPBaseRegistry.instance().getViewHelper().askTextCode("annotation.label.externalLink.title", "annotation.label.externalLink.text");

        if (StringUtils.isNotBlank(urlString)) {
            if (!urlString.contains("://")) {
                urlString = "https://" + urlString;
            }

            ILPLink link;

            try {
                link = ILPCourseManager.instance().createLink(ILPLink.LinkType.LINK_TYPE_WEBSITE, "");
            } catch (SQLException e) {
                logger.error("Could not create persistent link. Abort set link to note.", e);
                return false;
            }

            ILPAnnotationPresentationStyle style = note.getAnnotationPresentationStyle();
            style.resetWidthAndHeight();
            style.setPinned(false);
            note.setPresentationStyle(style.getJsonString());
            String annotationTitle = urlString;

            annotationTitle = annotationTitle.replace("https://", "");
            annotationTitle = annotationTitle.replace("http://", "");

            annotationTitle = StringHelper.truncate_toLength(annotationTitle, 32);

            note.setTitle(annotationTitle);
            note.removeAllLinksObjects();

            link.setUrl(urlString);
            link.setNote(note);

            try {
                ILPCourseManager.instance().touchIssue(note.getIssue());
                ILPPersistenceManager.instance().getLinkDao().update(link);
                return true;
            } catch (Exception e) {
                logger.error("Could not update issue or link after setting link to note.", e);
                return false;
            }
        }

        return false;
    }

    /**
     * Returns false when there is no picture delegate; otherwise it returns the delegate's photo
     * callback result.
     */
    private boolean takePhotoAndSetLinkToNote() {
        if (pictureDelegate != null)
            return pictureDelegate.takePhotoUsingCallback();
        else
            return false;
    }

    /**
     * Copies the file into user data for the note's issue and rewrites paths inside the user data
     * directory into the user-data URL form. The result is attached as the note's only local image
     * link. Picture files, recognised by the MIME type derived from the file name, are pinned with
     * their size reset, and other files are unpinned. Returns true only when the link was created
     * and stored after the issue was touched; an empty path returns false.
     */
    public boolean handlePictureFilePath(String path) {
        File linkDirectory = ILPBookRegistry.instance().getCloudService().getUserDataDirectory();
        ILPLink link = null;

        try {
            path = ILPViewRegistry.instance().getViewMediator().copyResourceToUserData(path, note.getIssue(), null, false);
        } catch (IOException e) {
            logger.error("Could not handle copy resource to user data, filePath: " + path, e);
        }

        // Only paths under the user data directory are encoded; any other path keeps its plain
        // form.
        if (path.startsWith(linkDirectory.toString())) {
            path = ILPBookTypes.encodeUserDataURLString(path);
        }

        if (StringHelper.isEmpty(path))
            return false;

        try {
            link = ILPCourseManager.instance().createLink(ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL, "");
        } catch (SQLException e) {
            logger.error("Could not create persistent link. Abort set link to note.", e);
            return false;
        }

        ILPAnnotationPresentationStyle style = note.getAnnotationPresentationStyle();
        if (SystemHelper.isPictureFormat(ConverterUtil.mimeTypeForFilename(path))) {
            style.resetWidthAndHeight();
            style.setPinned(true);
        } else {
            style.setPinned(false);
        }


        note.setPresentationStyle(style.getJsonString());
        // Removes the existing links so the new link becomes the first one, which
        // getAnnotationHtml reads when choosing the page.
        note.removeAllLinksObjects();

        link.setUrl(path);
        link.setNote(note);

        try {
            ILPCourseManager.instance().touchIssue(note.getIssue());
            ILPPersistenceManager.instance().getLinkDao().update(link);
            return true;
        } catch (Exception e) {
            logger.error("Could not update issue or link after setting link to note.", e);
            return false;
        }
    }

    /**
     * Application URL schemes, or an explicit external request, open outside the dialog. The
     * user-data and shared-data encodings are decoded first, file URIs open the local file, and
     * other URIs open through the resource helper. If that fails, the decoded path is loaded into
     * this web view. Otherwise the view mediator shows the link inside this web view.
     */
    protected void handleOpenLink(ILPNote note, boolean openExternally) {

        ILPLink link = note.getFirstLink();

        if (link == null) {
            logger.error("Could not open link of note. No link set on note with pk: " + note.getPk());
            return;
        }

        try {
            String urlString = link.getUrl();
            boolean openResourceExternally = StringHelper.isAnyApplicationUrlScheme(urlString);
            if (openResourceExternally || openExternally) {

                String path = urlString;
                try {
                    URI resourceURI;
                    if (urlString != null) {
                        path = ILPBookTypes.decodeUserDataURLString(urlString);
                        path = ILPBookTypes.decodeSharedDataURLString(path);
                    }
                    resourceURI = StringHelper.encodeURLStringToURI(path);
                    if (resourceURI.getScheme().equals("file")) {
                        File file = FileHelper.convertToLocalFile(path);
                        ILPBaseRegistry.instance().getResourceHelper().openFileExternally(file);
                    } else {
                        ILPBaseRegistry.instance().getResourceHelper().openURIExternally(resourceURI);
                    }

                } catch (Exception e) {
                    logger.error("Could not open file: " + path + ": " + e.getMessage());
                    webView.loadRequest(NSURLRequest.requestWithURL(new URL(path)));
                }


            } else {
                ILPViewRegistry.instance().getViewMediator().showResourceFromLink(link, null, webView);
            }

        } catch (Exception e) {
            logger.error("Could not show resource from link with url: " + link.getUrl(), e);
        }
    }

    /**
     * Fetches the note by key first; a failed lookup is only logged, and nothing opens.
     */
    protected void handleOpenLink(int notePk, boolean openExternally) {
        try {
            handleOpenLink(ILPCourseManager.instance().fetchNoteWithPk(notePk), openExternally);
        } catch (PersistenceException e) {
            logger.error("Could not fetch not with pk: " + notePk, e);
        }
    }

    /**
     * Asks the view registry whether a dialog currently holds the note. The constructor registers
     * each note, and dispose or a clipboard save clears the mark.
     */
    public static boolean isNoteBusy(SharingModel model) {
        return ILPViewRegistry.instance().isNoteBusy(model);
    }

    /**
     * Static helper that opens a note's first link without a dialog. Website links with an
     * application scheme open externally, and all other website links open in the dynamic web
     * view. OneNote links also open externally whenever the system is Windows. Returns true for
     * these two link types even when the URL is malformed; any other type, or no links at all,
     * returns false.
     */
    public static boolean handleOpenLinkNote(ILPNote note) {
        if (note.hasLinks()) {
            ILPLink link = note.getFirstLink();

            if (link.getLinkType().equals(ILPLink.LinkType.LINK_TYPE_WEBSITE)) {

                String urlString = link.getUrl();
                if (StringHelper.isAnyApplicationUrlScheme(urlString)) {
                    URI uri = StringHelper.encodeURLStringToURI(urlString);
                    ILPBaseRegistry.instance().getResourceHelper().openURIExternally(uri);
                } else {
                    try {
                        ILPViewRegistry.instance().getViewMediator().navigateToDynamicWebView(new NSURLRequest(urlString));
                    } catch (MalformedURLException e) {
                        logger.warn("Note contains bad url: " + note, e);
                    }

                }

                return true;

            } else if (link.getLinkType().equals(ILPLink.LinkType.LINK_TYPE_ONENOTE)) {

                String urlString = link.getUrl();
                if (StringHelper.isAnyApplicationUrlScheme(urlString) || SystemUtils.IS_OS_WINDOWS) {
                    URI uri = StringHelper.encodeURLStringToURI(urlString);
                    ILPBaseRegistry.instance().getResourceHelper().openURIExternally(uri);
                } else {
                    try {
                        ILPViewRegistry.instance().getViewMediator().navigateToDynamicWebView(new NSURLRequest(urlString));
                    } catch (MalformedURLException e) {
                        logger.warn("Note contains bad url: " + note, e);
                    }
                }


                return true;

            }
        }

        return false;
    }

    /**
     * Example: with the app language code de, the script is setupEditor('annotation','de').
     * Locale.ENGLISH makes the formatting independent of the default locale. A failed execute is
     * only logged as a warning.
     */
    private void finalizeRichTextEditor() {
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                String appContext = "annotation";
                String languageCode = ILPBaseSettingsHelper.instance().appLanguageCode();
                String tmpl = "setupEditor('%s','%s')";
                String script = String.format(Locale.ENGLISH, tmpl, appContext, languageCode);

                boolean execSuccess = getWebView().execute(script);
                if (!execSuccess) {
                    logger.warn("Could not finalize rich text editor.");
                }
            }
        });
    }

    /**
     * Example: a URL ending in ?note=42 gives 42, and a missing or non-numeric value gives -1.
     */
    protected int getNotePkFromParameters(ExtendedHashMap<String, String> parameters) {
        return ConverterUtil.convertToInteger_defaultValue(parameters.get("note", "-1"), -1);
    }

    public ILPImageAnnotationViewController getImageAnnotationViewController() {
        return imageAnnotationViewController;
    }

    public void setImageAnnotationViewController(ILPImageAnnotationViewController imageAnnotationViewController) {
        this.imageAnnotationViewController = imageAnnotationViewController;
    }

    /**
     * Called from the constructor; isNoteBusy later reports this mark until dispose clears it.
     */
    private static void addToActiveViewController(ILPNote note) {
        ILPViewRegistry.instance().addBusyNote(note);
    }

    /**
     * Clears the busy mark for whichever note the field holds now, which may be a note fetched by
     * the pickFile command.
     */
    public void dispose() {
        ILPViewRegistry.instance().removeBusyNote(note);
    }

    /**
     * Implemented by the host to run the pickers; each method returns whether it succeeded.
     */
    public interface PickPictureDelegate {
        boolean pickPictureUsingCallback();

        boolean takePhotoUsingCallback();

    }

}
