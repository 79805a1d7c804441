package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ILPBookTypes
{
    public static String TOPIC_MARKER_PART = "{PART}";
    public static String TOPIC_MARKER_LEVEL_4 = "{LEVEL_4}";
    public static String TOPIC_MARKER_PREFACE = "{PREFACE}";
    /**
     * Markers and keys declared without public are visible only inside this package.
     */
    static String TOPIC_MARKER_NO_ACCESSPATH = "{NO_ACCESSPATH}";
    static String TOPIC_PREFACE_TAG = "Einleitung";
    public static String COURSE_ID_TAG = "${courseId}";
    public static String COURSE_REFERENCE_TAG = "${courseReference}";
    public static String ISSUE_ID_TAG = "${issueId}";
    public static String ISSUE_REFERENCE_TAG = "${issueReference}";
    public static final String kBookPropertyDeactivateSwipeNavigation = "ILPView.swipe.deactivate";
    static final String kBookPropertyExercisePageNavigationNext = "ILPView.exercise.pageNavigation.next";
    static final String kBookPropertyExercisePageNavigationPrevious = "ILPView.exercise.pageNavigation.previous";
    /**
     * Book assets live under the assets path and exercise assets under the separate xassets path.
     */
    public static final String BOOK_ADDITIONS_CSS_URL = "http://localhost/assets/ILPBookAdditions.css";
    public static final String BOOK_ADDITIONS_JS_URL = "http://localhost/assets/ILPBookAdditions.js";
    public static final String EXERCISE_ADDITIONS_CSS_URL = "http://localhost/xassets/ILPExerciseAdditions.css";
    public static final String EXERCISE_ADDITIONS_JS_URL = "http://localhost/xassets/ILPExerciseAdditions.js";
    public static String kApplicationConfigDatabasePreloadedIssues = "ILPBook.database.preloaded.courses";
    public static String kApplicationConfigCloudProfile = "ILPBook.cloudProfile";
    public static String kApplicationConfigDatabaseFile = "ILPBook.database.file";
    public static String kApplicationConfigDatabaseURL = "ILPBook.database.url";
    public static String kApplicationConfigTextResourcesContainTitle = "ILPBook.textResourcesContainTitle";
    public static final String kApplicationConfigAnnotationColor1Hex = "ILPBook.annotation.color.1.hex";
    public static final String kApplicationConfigAnnotationColor2Hex = "ILPBook.annotation.color.2.hex";
    public static final String kApplicationConfigAnnotationColor3Hex = "ILPBook.annotation.color.3.hex";
    public static final String kApplicationConfigAnnotationColor4Hex = "ILPBook.annotation.color.4.hex";
    public static final String kApplicationConfigMarkerHtmlColorNames = "ILPBook.marker.html.colorNames";
    public static final String kApplicationConfigNoteHtmlColorNames = "ILPBook.note.html.colorNames";
    static String kApplicationConfigDatabaseFilesPrefix = "ILPBook.database.files.prefix";
    static String kApplicationConfigDatabaseVersion = "ILPBook.database.version";

    /**
     * Each state carries an integer code, 0 to 3, for storage. getType writes it out, and get
     * reads it back.
     */
    public enum ContentState
    {
        CONTENT_STATE_UNDEFINED(0),
        CONTENT_STATE_NOT_LOADED(1),
        CONTENT_STATE_PARTIALLY_LOADED(2),
        CONTENT_STATE_FULLY_LOADED(3);

        /**
         * Filled in the static block rather than the constructor, because enum constants are
         * created before the enum's other static fields are initialized.
         */
        private static final Map<Integer, ContentState> lookupType = new HashMap<Integer, ContentState>();

        static
        {
            for (ContentState s : EnumSet.allOf(ContentState.class)) lookupType.put(s.getType(), s);
        }

        private int type;

        private ContentState(int type)
        {
            this.type = type;
        }

        public int getType()
        {
            return type;
        }

        public static ContentState get(int type)
        {
            // For example, get(2) yields CONTENT_STATE_PARTIALLY_LOADED, while get(7) or get(-1)
            // finds no entry and yields CONTENT_STATE_UNDEFINED instead of null.
            ContentState res = lookupType.get(type);
            return res == null ? CONTENT_STATE_UNDEFINED : res;
        }

        @Override
        public String toString()
        {
            // Produces text such as "ContentState CONTENT_STATE_FULLY_LOADED", so code that needs
            // the bare constant name should use name().
            return "ContentState " + this.name();
        }
    }

    //************************************************
    //*********************HELPERS*********************
    //************************************************

    private static File getSharedDataDirectory()
    {
	// If setCloudService was never called, getCloudService returns null and this line throws
	// NullPointerException.
	return ILPBookRegistry.instance().getCloudService().getSharedDataDirectory();
    }

    public static File getUserDataDirectory()
    {
	return ILPBookRegistry.instance().getCloudService().getUserDataDirectory();
    }

    /**
     * Both sides pass through FileHelper.convertToLocalFile before comparison so they are in the
     * same form. A separator is appended to the directory only when it lacks one, so with
     * directory /data/user the path /data/user/a.pdf matches but /data/username/a.pdf does not.
     */
    private static boolean isUserDataContentURLString(String contentURLString)
    {
	File userDataDir = FileHelper.convertToLocalFile(getUserDataDirectory().toString());
	File contentURLFile = FileHelper.convertToLocalFile(contentURLString);
	String sDir = userDataDir.toString();
	String sPath = contentURLFile.toString();
	return sPath.equals(sDir) || sPath.startsWith(sDir.endsWith(File.separator) ? sDir : sDir + File.separator);
    }

    /**
     * Paths outside the user data directory come back unchanged. For paths inside it, the text
     * after the directory string replaces the directory and is prefixed with the userData scheme.
     */
    public static String encodeUserDataURLString(String contentURLString)
    {
	if (isUserDataContentURLString(contentURLString))
	{
	    File userDataDir = FileHelper.convertToLocalFile(getUserDataDirectory().toString());
	    File contentURLFile = FileHelper.convertToLocalFile(contentURLString);
	    String sSuffix = StringHelper.extractString_after(contentURLFile.toString(), userDataDir.toString());
	    contentURLString = "userData://" + sSuffix;
	}
	return contentURLString;
    }

    /**
     * Null and strings without the userData scheme pass through unchanged. Otherwise the suffix is
     * joined with new File(parent, child) to the current user data directory, so the result
     * depends on that directory at decode time.
     */
    public static String decodeUserDataURLString(String urlString)
    {
	if (urlString != null && urlString.startsWith("userData://"))
	{
	    String sSuffix = StringHelper.extractString_after(urlString, "userData://");
	    urlString = new File(getUserDataDirectory(), sSuffix).toString();
	}
	return urlString;
    }

    /**
     * Uses the same equal-or-separator-prefix rule as the user data check, but against the shared
     * data directory.
     */
    private static boolean isSharedDataContentURLString(String contentURLString)
    {
	File sharedDataDir = FileHelper.convertToLocalFile(getSharedDataDirectory().toString());
	File contentURLFile = FileHelper.convertToLocalFile(contentURLString);
	String sDir = sharedDataDir.toString();
	String sPath = contentURLFile.toString();
	return sPath.equals(sDir) || sPath.startsWith(sDir.endsWith(File.separator) ? sDir : sDir + File.separator);
    }

    /**
     * Mirror of encodeUserDataURLString for the shared data directory; non-matching strings are
     * returned unchanged.
     */
    public static String encodeSharedDataURLString(String contentURLString)
    {
	if (isSharedDataContentURLString(contentURLString))
	{
	    File sharedDataDir = FileHelper.convertToLocalFile(getSharedDataDirectory().toString());
	    File contentURLFile = FileHelper.convertToLocalFile(contentURLString);
	    String sSuffix = StringHelper.extractString_after(contentURLFile.toString(), sharedDataDir.toString());
	    contentURLString = "sharedData://" + sSuffix;
	}
	return contentURLString;
    }

    /**
     * Null and strings without the sharedData scheme pass through unchanged; matching ones are
     * rebuilt under the current shared data directory.
     */
    public static String decodeSharedDataURLString(String urlString)
    {
	if (urlString != null && urlString.startsWith("sharedData://"))
	{
	    String sSuffix = StringHelper.extractString_after(urlString, "sharedData://");
	    urlString = new File(getSharedDataDirectory(), sSuffix).toString();
	}
	return urlString;
    }

    /**
     * The prefix here is a plain relative folder name, not a scheme, and the suffix comes from
     * extractStringFrom_after rather than extractString_after. The base folder comes from
     * ILPBaseTypes, so this decoder does not need the cloud service.
     */
    public static String decodeAssetExchangeURLString(String urlString)
    {
	if (urlString != null && urlString.startsWith("assetExchange/"))
	{
	    String sSuffix = StringHelper.extractStringFrom_after(urlString, "assetExchange/");
	    urlString = new File(ILPBaseTypes.getWorkspaceAssetExchangeFolder(), sSuffix).toString();
	}
	return urlString;
    }
}
