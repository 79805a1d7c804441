/*
 * Links an image shown in a web view to one annotated-image note owned by a topic or an exercise,
 * and drives an annotation strategy that renders and edits it. A constructor fetches the note by
 * owner, access path and note type, or builds an unsaved one. loadImage then creates the strategy
 * from the web view and note, and finalizeLoadEditor completes editor setup once the page has
 * loaded. storeAnnotation reads the editor content back, persists it, touches the issue and posts
 * an update event, while noteHasChanged compares the web view content with the stored text.
 * setWebView and isImageFromFileSystem must be called before loadImage, and the zoom, store and
 * finish-check methods need loadImage to have run first.
 */
package ch.miretec.ilp.vc.img;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.DateHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPImageAnnotationViewController {

    private static ILogger logger = ILPLogManager.getLogger(ILPImageAnnotationViewController.class);

    /**
     * Null until loadImage runs; zoom, zoomFit, storeAnnotation, isFinalizeLoadEditorFinished and
     * finalizeLoadEditor all dereference it.
     */
    protected ILPAbstractImageAnnotationStrategy imageAnnotationStrategy;

    private ILPTopic topic;

    /**
     * Copied into the strategy only when the strategy is created, so a change after loadImage does
     * not reach the current strategy.
     */
    private boolean fromFileSystem = false;
    private UIImage image;
    private String accessPath;
    private ILPExercise exercise;
    private ILPIssueDef issue;
    private UIWebView webView;
    // enum for dealing with different annotation editor strategies
    private ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType imageAnnotationDirectType;
    /**
     * Stays null with the two-argument constructor or when the constructor's lookup throws;
     * storeAnnotation then creates one lazily, while deleteAnnotation expects one to be set.
     */
    private ILPNote note;


    /**
     * Leaves topic, exercise, issue, note and direct type unset, so getIdentificationBasename
     * falls back to the image name alone and getimageAnnotationDirectType returns the default.
     */
    public ILPImageAnnotationViewController(UIImage image, String accessPath){
        this.image = image;
        this.accessPath = accessPath;
    }

    /**
     * The issue is read from the topic as passed, while the note is looked up with the
     * alias-resolved topic that setTopic stores. Any exception from the lookup is logged and
     * leaves the note null.
     */
    public ILPImageAnnotationViewController(ILPTopic inTopic, UIImage inImage, String accessPath, ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType imageAnnotationDirectType) {
        this(inImage, accessPath);
        this.setTopic(inTopic);
        this.issue = inTopic.getIssue();
        this.imageAnnotationDirectType = imageAnnotationDirectType;

        try {
            this.note = ILPCourseManager.instance().fetchNoteFromTopic_accessPath_type(this.topic, accessPath, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
            if (this.note == null) {
                // The new note exists only in memory until storeAnnotation persists it.
                this.note = this.createNewAnnotationNote();
            }
        } catch (Exception e) {
            logger.error("Could not initialize ImageAnnotationViewController with image: " + inImage + ", xpath: " + accessPath + ", topic: " + inTopic, e);
        }
    }

    /**
     * Works like the topic constructor, with no alias resolution for the exercise.
     */
    public ILPImageAnnotationViewController(ILPExercise inExercise, UIImage inImage, String accessPath, ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType imageAnnotationDirectType) {
        this(inImage, accessPath);
        this.exercise = inExercise;
        this.issue = inExercise.getIssue();
        this.imageAnnotationDirectType = imageAnnotationDirectType;

        try {
            this.note = ILPCourseManager.instance().fetchNoteFromExercise_accessPath_type(exercise, accessPath, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
            if (this.note == null) {
                this.note = this.createNewAnnotationNote();
            }
        } catch (Exception e) {
            logger.error("Could not initialize ImageAnnotationViewController with image: " + inImage + ", accessPath: " + accessPath + ", exercise: " + exercise, e);
        }
    }

    private void initImageAnnotationEditor(boolean with_annotation) {
        String annotation = this.note != null ? this.note.getText() : null;
        String noteKey = this.note != null ? this.note.getKey() : null;
        // A null note passes null text and key to the factory; the direct type may still be null
        // here because loadImage fills in the default only afterwards.
        this.imageAnnotationStrategy = ILPAbstractImageAnnotationStrategy.createImageAnnotationEditor_inWebView(this.webView, this.image, annotation, noteKey, with_annotation, this, this.imageAnnotationDirectType);
        this.imageAnnotationStrategy.setFromFileSystem(this.fromFileSystem);
    }

    /**
     * Always returns true. The default direct type is substituted after the strategy is built, so
     * it affects the log line and later getters but not the strategy's creation.
     */
    public boolean loadImage(boolean with_annotation) {
        this.initImageAnnotationEditor(with_annotation);

        if (this.imageAnnotationDirectType == null) {
            this.imageAnnotationDirectType = ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_DEFAULT;
        }
        logger.info(String.format(Locale.ENGLISH, "Open image %s with strategy %s(%s)", this.imageAnnotationStrategy.image.getName(), this.imageAnnotationStrategy.getStrategyName(), this.imageAnnotationDirectType.getCode()));

        this.imageAnnotationStrategy.loadHTML();

        return true;
    }

    /**
     * On Android the strategy is finalized at once on the calling thread. Elsewhere a background
     * thread asks the UI thread up to 100 times, 100 ms apart, whether the document is loaded,
     * giving up after about 10 seconds, and then finalizes on the UI thread whether or not loading
     * completed.
     */
    public void finalizeLoadEditor() {
        Runnable completeLoadEditor = new Runnable() {

            @Override
            public void run() {

                // A list serves as the flag because the inner runnable can only capture an
                // effectively final variable, but it may still add to it.
                final List<String> isEditorFinished = new ArrayList<>();
                int counter = 0;
                // poll on the UI thread until the document is loaded, then finalize the editor there
                while (counter < 100 && isEditorFinished.isEmpty()) {
                    try {
                        ILPBaseRegistry.instance().getResourceHelper().synchExecute(new Runnable() {
                            @Override
                            public void run() {
                                if (imageAnnotationStrategy.webView.isDocumentLoaded()) {

                                    isEditorFinished.add("finished");
                                }
                            }
                        });
                        Thread.sleep(100);
                    } catch (Exception e1) {
                        logger.error("Execution of encapsulated runnable failed when waiting for isDocumentLoaded().", e1);
                    }
                    counter++;
                }

                ILPBaseRegistry.instance().getResourceHelper().synchExecute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            imageAnnotationStrategy.finalizeLoadEditor();
                        } catch (Exception e) {
                            logger.error("Could not finalize image annotation editor", e);
                        }
                    }
                });
            }
        };

        if (SystemHelper.isAndroidSystem()) {
            try {
                this.imageAnnotationStrategy.finalizeLoadEditor();
            } catch (Exception e) {
                logger.error("Could not finalize image annotation editor", e);
            }
        } else {
            Thread threadFinalizeLoadEditor = new Thread(completeLoadEditor);
            threadFinalizeLoadEditor.start();
        }
    }

    /**
     * The note is undeleted before the editor content is checked, so this holds even when the
     * content is rejected. Blank content, or content starting with "ERROR:", keeps the previously
     * stored text and shows a warning.
     */
    public void storeAnnotation() {
        if (this.note == null) {
            // The helper assigns this.note itself, so its return value is not needed.
            this.createNewAnnotationNote();
        } else {
            this.note.setNoteDeleted(false);  // setNoteDeleted false
        }
        String svg_str = this.imageAnnotationStrategy.retrieveAnnotation();

        if (StringUtils.isBlank(svg_str) || svg_str.startsWith("ERROR:")) {
            logger.warn("Could not get content from image annotation editor: " + svg_str);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.imageAnnotation.couldNotSaveKeepPrevious");
        } else {
            this.note.setText(svg_str);
            this.note.setLastUpdate(new DateTime());

            // A failed write shows the keep-previous warning and posts no change event.
            try {
                ILPPersistenceManager.instance().getNoteDao().createOrUpdate(this.note);
                // Runs only after the note write succeeds; a failure in either call takes the
                // catch path.
                ILPCourseManager.instance().touchIssue(this.issue);
            } catch (Exception e) {
                logger.error("Could not update note with reference: " + this.note.getKey(), e);
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.imageAnnotation.couldNotSaveKeepPrevious");
                return;
            }

            this.sendImageAnnotationChangedEvent();
        }
    }

    public void sendImageAnnotationChangedEvent() {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("note", this.note);
        userInfo.put("issue", this.issue);
        ILPViewRegistry.instance().getViewMediator().postEvent("updateImageAnnotation", userInfo);
    }

    /**
     * Expects a note: its text is cleared in memory before makeNoteDeleted is called with it.
     */
    public void deleteAnnotation() {
        // delete associated note
        this.note.setText("");
        ILPCourseManager.instance().makeNoteDeleted(this.note);
    }

    /**
     * Toggle visibility of source-image and annotation
     */
    public void toggleVisibilityAnnotation() {
        // Runs the script on this controller's web view directly rather than through the strategy;
        // a false result is only logged.
        if (this.webView.execute("toggleVisibilityAnnotation()") != true) {
            logger.error("Could not toggleVisiblityAnnotation: toggleVisibilityAnnotation()");
        }
    }

    public void zoomFit(boolean enlarge) {
        this.imageAnnotationStrategy.zoomFit(enlarge);
    }

    public void zoom(float scaleValue) {
        this.imageAnnotationStrategy.zoom(scaleValue);
    }

    public boolean isFinalizeLoadEditorFinished() {
        return this.imageAnnotationStrategy.isFinalizeLoadEditorFinished();
    }

    /**
     * Checks if the note has changed it's content. This is done by retrieving the
     * annotation data from the image annotation editor and comparing it with
     * the persisted annotation data in the note.
     *
     * @return true if the note has changed, false if the note was not changed.
     */
    public boolean noteHasChanged() {
        // Without a note there is nothing to compare, so no change is reported.
        if (this.note == null) return false;

        // retrieve annotation data from the individual image annotation editor
        String annotationViewContent = "";
        try {
            // If the web view is not a UIWebViewSearchWeb, the cast fails, the content stays
            // empty, and the comparison below uses an empty view.
            UIWebViewSearchWeb webview = (UIWebViewSearchWeb) this.webView;
            annotationViewContent = webview.getContent(this.note.getKey());
        } catch (Exception e) {
            logger.debug("Could not cast webView into UIWebViewSearchWeb.", e);
        }

        ILPNote anotherNote = null;
        try {
            anotherNote = ILPCourseManager.instance().fetchNoteWithKey(this.note.getKey());
        } catch (Exception e) {
            logger.warn("Exception when fetchingNoteWithKey: " + this.note + ", " + e);
        }

        // A missing note or empty stored text always counts as changed, even when the editor is
        // empty too, as for a new note not yet saved.
        if (anotherNote != null && !StringHelper.isEmpty(anotherNote.getText())) {

            // Both sides go through the same cleanup so that they are compared in the same form.
            annotationViewContent = ILPImageAnnotationHelper.cleanSvgJsonComment(annotationViewContent);
            String annotationStoreContent = ILPImageAnnotationHelper.cleanSvgJsonComment(anotherNote.getText());

            if (annotationStoreContent.equals(annotationViewContent)) {
                return false;
            }
            return true;

        }
        // the note has no stored annotation
        return true;
    }

    /* NOTES */
    private ILPNote createNewAnnotationNote() {
        // A new note gets its key from DateHelper.timeIntervalSinceReferenceDate() as a string,
        // and carries whichever of topic or exercise the constructor set, the other being null.
        if (this.note == null) {
            this.note = new ILPNote();
            this.note.setDate(DateTime.now());
            this.note.setTopic(topic);
            this.note.setExercise(exercise);
            this.note.setNoteType(ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
            this.note.setColorIndex(null);
            this.note.setAccessPath(accessPath);
            this.note.setKey(DateHelper.timeIntervalSinceReferenceDate() + "");
        } else if (this.note.getNoteDeleted()) {
            this.note.setColorIndex(null);
            this.note.setNoteDeleted(false);
            this.note.setText("");
            this.note.setLastUpdate(new Date());
        }

        return this.note;
    }

    public ILPTopic getTopic() {
        return this.topic;
    }

    public void setTopic(ILPTopic topic) {
        // An alias topic is replaced by the topic it points to, so notes attach to the target
        // topic.
        this.topic = topic != null && topic.isAliasTopic() ? topic.getAliasFor() : topic;
    }

    public ILPExercise getExercise() {
        return this.exercise;
    }

    public void setExercise(ILPExercise exercise) {
        this.exercise = exercise;
    }

    public SharingModel getNote() {
        return this.note;
    }

    public void setNote(ILPNote note) {
        this.note = note;
    }

    /**
     * Prefers the topic, then the exercise, then the note key, and then appends the image's base
     * name without path or extension. For issue id 42, topic title Intro and image dir/scan.png
     * the result is 42_Intro_scan; with no owner and no key it is _scan.
     */
    public String getIdentificationBasename() {
        String basename = "";
        if (this.getTopic() != null) {
            basename = this.getTopic().getIssue().getIssueId() + "_" + this.getTopic().getTitle();
        } else if (this.getExercise() != null) {
            basename = this.getExercise().getIssue().getIssueId() + "_" + this.getExercise().getTitle();
        } else if (this.note != null && this.note.getKey() != null) {
            basename = this.note.getKey();
        }

        if (this.image != null && this.image.getName() != null) {
            basename += "_" + FilenameUtils.getBaseName(this.image.getName());
        }

        return basename;
    }

    public UIWebView getWebView() {
        return webView;
    }

    public void setWebView(UIWebView webView) {
        this.webView = webView;
    }

    public ILPAbstractImageAnnotationStrategy getImageAnnotationStrategy() {
        return imageAnnotationStrategy;
    }

    public void setImageAnnotationStrategy(ILPAbstractImageAnnotationStrategy imageAnnotationStrategy) {
        this.imageAnnotationStrategy = imageAnnotationStrategy;
    }

    public ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType getimageAnnotationDirectType() {
        if (this.imageAnnotationDirectType != null) {
            return this.imageAnnotationDirectType;
        }
        return ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_DEFAULT;
    }

    public void isImageFromFileSystem(boolean fromFileSystem) {
        this.fromFileSystem = fromFileSystem;
    }

}
