/*
 * Base for strategies that fetch an exercise definition's resource and turn its content into
 * objects. createStrategyFrom picks the subclass from the format string of the definition's type,
 * and each subclass implements process. Subclasses share several helpers: getIssue and getCourse
 * resolve the owning issue or course through the exercise product, grabURL_intoFile downloads a
 * resource while driving a progress indicator, and getDesEncrypter supplies a decrypter for
 * DES64-content encryption. The download timeout is derived once from the definition's file size
 * and cached in the instance.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.he.HttpDownloadUtility;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseTypeDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Each instance of this Strategy knows how to fetch an exercise definition
 * and read its content into objects.
 */
public abstract class ILPAbstractExerciseDefinitionStrategy {

    // ============================================================================================
    // Constants

    protected static final ILogger logger = ILPLogManager.getLogger(ILPAbstractExerciseDefinitionStrategy.class);
    // ============================================================================================
    // Attributes

    private ILPExerciseDefinition exerciseDefinition;
    /**
     * Cached timeout in seconds; zero means not yet computed, and getDownloadTimeoutSecs fills it
     * on first use.
     */
    private int downloadTimeoutSecs;

    public ILPAbstractExerciseDefinitionStrategy(ILPExerciseDefinition pExerciseDefinition) {
        super();
        this.exerciseDefinition = pExerciseDefinition;
    }


    /**
     * Both FORMAT_CSV and FORMAT_CSV_EXTERNAL map to the CSV external strategy. Any other format,
     * including a null one, logs a warning and returns null, so callers must check the result.
     */
    public static ILPAbstractExerciseDefinitionStrategy createStrategyFrom(ILPExerciseDefinition exerciseDefinition) {
        ILPExerciseTypeDefinition typeDef = exerciseDefinition.getExerciseTypeDefinition();

        if ("FORMAT_XML".equals(typeDef.getFormat())) {
            return new ILPExerciseDefinitionXMLStrategy(exerciseDefinition);
        } else if ("FORMAT_CSV".equals(typeDef.getFormat())) {
            return new ILPExerciseDefinitionCSVExternalStrategy(exerciseDefinition);
        } else if ("FORMAT_CSV_EXTERNAL".equals(typeDef.getFormat())) {
            return new ILPExerciseDefinitionCSVExternalStrategy(exerciseDefinition);
        } else if ("FORMAT_IMG".equals(typeDef.getFormat())) {
            return new ILPExerciseDefinitionIMGStrategy(exerciseDefinition);
        } else if ("FORMAT_XPUB".equals(typeDef.getFormat())) {
            return new ILPExerciseDefinitionXPUBStrategy(exerciseDefinition);
        } else {
            logger.warn("Could not create an exerciseDefinitionStrategy for exerciseDefinition: " + exerciseDefinition); //$NON-NLS-1$
        }
        return null;
    }


    /**
     * Each format reads the resource at resourceURL here and reports progress through the
     * indicator; implementations may throw SQLException.
     */
    public abstract void process(URL resourceURL, ILPProgressIndicator progressIndicator) throws SQLException;


    public ILPExerciseDefinition getExerciseDefinition() {
        return exerciseDefinition;
    }


    public void setExerciseDefinition(ILPExerciseDefinition exerciseDefinition) {
        this.exerciseDefinition = exerciseDefinition;
    }


    /**
     * An issue product wins and its issue is returned; otherwise a course product yields its
     * course's first issue; with neither, the result is null. The exercise product itself is
     * dereferenced unguarded, so it must be non-null.
     */
    protected ILPIssueDef getIssue() {
        if (exerciseDefinition.getExerciseProduct().getIssueProduct() != null) {
            return getExerciseDefinition().getExerciseProduct().getIssueProduct().getIssue();
        } else if (exerciseDefinition.getExerciseProduct().getCourseProduct() != null) {
            return getExerciseDefinition().getExerciseProduct().getCourseProduct().getCourse().firstIssue();
        }
        return null;
    }

    /**
     * Uses the same precedence as getIssue: an issue product gives that issue's course, else the
     * course product's course, else null.
     */
    protected ILPCourseDef getCourse() {
        if (exerciseDefinition.getExerciseProduct().getIssueProduct() != null) {
            return getExerciseDefinition().getExerciseProduct().getIssueProduct().getIssue().getCourse();
        } else if (exerciseDefinition.getExerciseProduct().getCourseProduct() != null) {
            return getExerciseDefinition().getExerciseProduct().getCourseProduct().getCourse();
        }
        return null;
    }

    /**
     * Sets the activity to the localized loading label plus labelForProgress (empty when null),
     * resets progress to zero, then downloads url into fileName using the size-based timeout. An
     * IOException is logged and rethrown as an unchecked IllegalStateException, with the URL and
     * message passed through StringHelper.removeURLParams first.
     */
    protected void grabURL_intoFile(URL url, String fileName, String labelForProgress, ILPProgressIndicator progressIndicator) {
        String theLabelForProgress = labelForProgress != null ? labelForProgress : ""; //$NON-NLS-1$
        progressIndicator.setActivity(String.format(Locale.ENGLISH, "%s %s", LocalizedString.getInstance().lookup("label.progress.loading"), theLabelForProgress)); //$NON-NLS-1$
        progressIndicator.setProgress(0.00F);

        try {
            HttpDownloadUtility httpDownloadUtility = new HttpDownloadUtility();
            httpDownloadUtility.downloadFile(url, fileName, progressIndicator, getDownloadTimeoutSecs());
        } catch (IOException e) {
            logger.error("Failed to download file: " + StringHelper.removeURLParams(url) + " Exception: " + StringHelper.removeURLParams(e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
            progressIndicator.setProgress(0.00F);
            throw new IllegalStateException("Failed to download file: " + StringHelper.removeURLParams(url)); //$NON-NLS-1$
        }

        // Progress also returns to zero after a successful download, so the indicator ends at its
        // start value either way.
        progressIndicator.setProgress(0.00F);
    }

    /**
     * On the first call the definition's file size in bytes is converted to seconds by the
     * settings helper and cached. getFileSizeBytes must be non-null because longValue is called on
     * it. If the helper returns zero, the calculation repeats on every call.
     */
    protected int getDownloadTimeoutSecs() {
        if (downloadTimeoutSecs == 0) {
            long size = this.exerciseDefinition.getFileSizeBytes().longValue();
            int calcSize = ILPBaseSettingsHelper.instance().calculateDownloadTimeoutSecsForFileSize(size);
            downloadTimeoutSecs = calcSize;
        }
        return downloadTimeoutSecs;
    }

    /**
     * Returns a new asset encrypter only when the type's encryption is
     * ENCRYPTION_TYPE_DES64Content; a null definition or any other encryption type yields null.
     */
    public DESEncrypter getDesEncrypter() {
        DESEncrypter result = null;

        if (exerciseDefinition != null &&
                exerciseDefinition.getExerciseTypeDefinition().getEncryptionTypeEnum() == ILPBaseTypes.EncryptionType.ENCRYPTION_TYPE_DES64Content) {
            result = ILPBaseTypes.createAssetEncrypter();
        }

        return result;
    }

}
