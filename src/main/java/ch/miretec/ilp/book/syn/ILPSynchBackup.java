package ch.miretec.ilp.book.syn;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Synchronization backup, for each synchronization the "backupSynchronization" contains
 * all data synchronized at the given time.
 */
public class ILPSynchBackup implements Comparable<ILPSynchBackup> {

    private static ILogger logger = ILPLogManager.getLogger(ILPSynchBackup.class);

    private Date backupDate;
    private List<ILPCourseDef> courses;
    /**
     * The inner key is the content-type code, so each type appears at most once per course.
     * Putting a course pk again replaces its earlier map.
     */
    private Map<Integer, Map<Integer, SynchBackupContentType>> contentTypes; //Key = course pk

    /**
     * Only constructor is called to create a synch-backup.
     *
     * @param backupDate The date of the backup (see getBackupFolderName() for the folder name derived from it)
     */
    public ILPSynchBackup(Date backupDate) {
        this.backupDate = backupDate;
        this.courses = new ArrayList<>();
        this.contentTypes = new HashMap<>();
        // Construction reads the file system, so every new instance scans the backup folder.
        initCourses();
    }

    /**
     * Initializes the courses included in the synch-backup.
     */
    private void initCourses() {
        ILPCourseManager courseManager = ILPCourseManager.instance();

        File backupFolderPath = ILPBaseTypes.getWorkspaceSynchBackupFolder();
        File backupFolder = new File(backupFolderPath, getBackupFolderName());
        // Expected layout: <synch backup folder>/<backup folder name>/<course id>/<course
        // reference>/content files. A missing or empty folder leaves the backup without courses.
        File[] courseIdFolders = backupFolder.listFiles();

        if (courseIdFolders == null || courseIdFolders.length < 1) {
            return;
        }

        for (File courseIdFolder : courseIdFolders) {
            String courseId = courseIdFolder.getName();
            //the folder name corresponds to the underlying course id
            //can contain a folder for each course-reference of the given course
            File[] courseRefFolders = courseIdFolder.listFiles();

            if (courseRefFolders == null || courseRefFolders.length < 1) {
                continue;
            }
            for (File courseRefFolder : courseRefFolders) {
                String courseRef = courseRefFolder.getName();

                ILPCourseDef course = null;
                // A course that cannot be fetched is logged and skipped along with its content
                // files. A null result is dropped by addCourse and addContentTypesForCourse.
                try {
                    course = courseManager.fetchCourseWithId_reference(courseId, courseRef);
                } catch (PersistenceException e) {
                    logger.warn(String.format(Locale.ENGLISH, "Could not fetch course with id %s and ref %s. Course not set to SynchBackup", courseId, courseRef));
                    continue;
                }

                addCourse(course);

                Map<Integer, SynchBackupContentType> mapCourseRefContenttypes = getContentTypesFrom(courseRefFolder);
                addContentTypesForCourse(mapCourseRefContenttypes, course);
            }
        }
    }

    /**
     * Adds the given content types for the given course, unless there are none or the course is null.
     */
    private void addContentTypesForCourse(Map<Integer, SynchBackupContentType> mapCourseRefContenttypes, ILPCourseDef course) {
        // Courses with no recognised content file get no entry, so getContentTypes only lists
        // courses with at least one type.
        if (mapCourseRefContenttypes.isEmpty() || course == null) {
            return;
        }
        contentTypes.put(course.getPk(), mapCourseRefContenttypes);
    }

    /**
     * Collects the content types of all files below the given folder, recursively. Each file name (without
     * extension) is the filename of a content type; files starting with the "other exercise" filename count as such.
     *
     * @param parentDir The folder, where the content-files are included
     */
    private Map<Integer, SynchBackupContentType> getContentTypesFrom(File parentDir) {
        Map<Integer, SynchBackupContentType> listContentTypes = new HashMap<>();

        if (parentDir.isDirectory()) {
            // Walks the whole subtree, so content files may sit in nested folders below the
            // reference folder.
            for (File child : parentDir.listFiles()) {
                listContentTypes.putAll(getContentTypesFrom(child));
            }
        } else if (parentDir.exists()) {
            String fileName = parentDir.getName();
            // Prefix match done before extension stripping, so "exercise_group_3.xml" counts as
            // the "exercise_group" type.
            boolean isContentTypeForOtherExercise = fileName.startsWith(SynchBackupContentType.SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_OTHER.getFilename());
            if (isContentTypeForOtherExercise) {
                fileName = SynchBackupContentType.SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_OTHER.getFilename();
            } else {
                // Only the last extension is removed: "exercise_flashcards.xml" becomes
                // "exercise_flashcards". A name without a dot is kept whole.
                int extensionIndex = fileName.lastIndexOf(".");
                if (extensionIndex >= 0) {
                    fileName = fileName.substring(0, extensionIndex);
                }
            }
            // An unknown name gives null and is skipped. A name like ".xml" strips to empty and
            // maps to the "other type" constant.
            SynchBackupContentType contentType = SynchBackupContentType.getFromFilename(fileName);
            if (contentType != null) {
                listContentTypes.put(contentType.getCode(), contentType);
            }
        }

        return listContentTypes;
    }

    /**
     * Gets the backup date's time in milliseconds, or 0 if no backup date is set.
     */
    public long getTimeOfBackupDate() {
        // Backups without a date report 0, so a timestamp of "0" matches them in
        // getSynchBackupWithTimestamp.
        if (backupDate == null) {
            return 0;
        }
        return backupDate.getTime();
    }

    /**
     * Gets the synch backup folder's name, based on the synch-backup's backup date.
     *
     * @return The name of the folder to identify the synch-backup, or empty string if the backupDate is null
     */
    public String getBackupFolderName() {
        if (backupDate == null) {
            return "";
        }

        // The folder read by initCourses is named from this date, so changing the date afterwards
        // does not reload courses.
        return ConverterUtil.formatDateAsFileBasename(backupDate);
    }

    public Date getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(Date backupDate) {
        this.backupDate = backupDate;
    }

    public List<ILPCourseDef> getCourses() {
        // Returns the internal list, so changes made by callers affect this backup.
        return courses;
    }

    public void addCourse(ILPCourseDef course) {
        if (course == null) {
            return;
        }
        this.courses.add(course);
    }

    public Map<Integer, Map<Integer, SynchBackupContentType>> getContentTypes() {
        return contentTypes;
    }

    /**
     * Orders synch-backups by their backup date, oldest first.
     */
    @Override
    public int compareTo(ILPSynchBackup synchBackup2) {
        // Both backup dates must be non-null.
        Date backupDate2 = synchBackup2.getBackupDate();
        return this.getBackupDate().compareTo(backupDate2);
    }

    /**
     * Gets the synch-backup with the given timestamp in list-object
     *
     * @param timestamp The timestamp to get the list-object
     * @return The synch-backup object, or null if no backup with the given timestamp is found
     */
    public static ILPSynchBackup getSynchBackupWithTimestamp(String timestamp, List<ILPSynchBackup> synchBackups) {
        if (synchBackups == null || synchBackups.size() < 1) {
            return null;
        }

        for (ILPSynchBackup synchBackup : synchBackups) {
            // Compares against the decimal milliseconds, e.g. "1500000000000". The timestamp must
            // be non-null whenever the list is non-empty.
            if (timestamp.equalsIgnoreCase(synchBackup.getTimeOfBackupDate() + "")) {
                return synchBackup;
            }
        }
        return null;
    }

    /**
     * Converts the given string into a synch-backup-folder-name.
     *
     * @param timestampInMs The timestamp, which will be converted (in milliseconds)
     * @return The synch-backup-folder name, or null if the timestamp can't be parsed or is negative
     */
    public static String formatSynchBackupFolderName(String timestampInMs) {
        // -1 marks a parse failure, so unparseable input is caught by the negative check and
        // returns null. "0" is valid and gives the epoch.
        long timestamp = -1;
        try {
            timestamp = Long.parseLong(timestampInMs);
        } catch (Exception pe) {
            logger.warn("Could not parse long from given timestampInMs: " + timestampInMs);
        }

        if (timestamp < 0) {
            logger.info("Given timestamp is < 0, return null for synch backup folder name.");
            return null;
        }

        Date date = new Date(timestamp);
        return ConverterUtil.formatDateAsFileBasename(date);
    }

    public enum SynchBackupContentType {
        /**
         * Codes are the inner map keys and are parsed back by get(String). Filenames must match
         * content file base names in backup folders.
         */
        SYNCH_BACKUP_CONTENT_TYPE_USER_TOPICS(0, "sharing.label.userTopics", ILPSynchronizer.CONTENT_TYPE_USER_TOPICS),
        SYNCH_BACKUP_CONTENT_TYPE_TOPIC_ATTRIBUTES(1, "sharing.label.topicAttributes", ILPSynchronizer.CONTENT_TYPE_TOPIC_ATTRIBUTES),
        SYNCH_BACKUP_CONTENT_TYPE_NOTES_SUMMARIES(2, "label.noteSummaries", ILPSynchronizer.CONTENT_TYPE_NOTES_SUMMARIES),
        SYNCH_BACKUP_CONTENT_TYPE_NOTES_SIDENOTES(3, "label.noteSidenotes", ILPSynchronizer.CONTENT_TYPE_NOTES_SIDENOTES),
        SYNCH_BACKUP_CONTENT_TYPE_NOTES_HIGHLIGHT(4, "label.noteMarkers", ILPSynchronizer.CONTENT_TYPE_NOTES_HIGHLIGHT),
        SYNCH_BACKUP_CONTENT_TYPE_NOTES_IMAGE(5, "label.noteImages", ILPSynchronizer.CONTENT_TYPE_NOTES_IMAGE),
        SYNCH_BACKUP_CONTENT_TYPE_NOTES_EDITABLE_FIELDS(6, "label.noteEditableFields", ILPSynchronizer.CONTENT_TYPE_NOTES_EDITABLE_FIELDS),
        SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_COMPREHENSION(7, "sharing.label.exerciseComprehension", "exercise_comprehension"),
        SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_KNOWLEDGE_USE(8, "sharing.label.exerciseKnowledgeUse", "exercise_knowledge_use"),
        SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_INTERACTIVE(9, "sharing.label.exerciseInteractive", "exercise_interactive"),
        SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_FLASHCARDS(10, "sharing.label.exerciseFlashcards", "exercise_flashcards"),
        SYNCH_BACKUP_CONTENT_TYPE_EXERCISE_OTHER(11, "sharing.label.exerciseOtherGroup", "exercise_group"),
        SYNCH_BACKUP_CONTENT_TYPE_OTHER(12, "sharing.label.otherType", ""),;

        private static final Map<Integer, SynchBackupContentType> lookup = new HashMap<Integer, SynchBackupContentType>();
        private static final Map<String, SynchBackupContentType> lookupFilename = new HashMap<String, SynchBackupContentType>();

        static {
            for (SynchBackupContentType s : EnumSet.allOf(SynchBackupContentType.class)) {
                lookup.put(s.getCode(), s);
                // Filenames must be unique, or a later constant silently replaces an earlier one
                // in lookupFilename.
                lookupFilename.put(s.getFilename(), s);
            }
        }

        private int code;
        private String labelCode;
        private String filename;

        private SynchBackupContentType(int code, String labelCode, String filename) {
            this.code = code;
            this.labelCode = labelCode;
            this.filename = filename;
        }

        public int getCode() {
            return code;
        }

        public String getLabelCode() {
            return labelCode;
        }

        public String getFilename() {
            return filename;
        }

        public static SynchBackupContentType get(int code) {
            return lookup.get(code);
        }

        public static SynchBackupContentType get(String strCode) {
            // A non-numeric string falls back to code 12, the "other type" constant. A number
            // outside 0–12 gives null.
            int code = ConverterUtil.convertToInteger_defaultValue(strCode, SYNCH_BACKUP_CONTENT_TYPE_OTHER.getCode());
            return lookup.get(code);
        }

        public static SynchBackupContentType getFromFilename(String filename) {
            if (StringHelper.isEmpty(filename)) {
                // Null or empty maps to the "other type" constant; an unknown non-empty name gives
                // null.
                return SYNCH_BACKUP_CONTENT_TYPE_OTHER;
            }

            return lookupFilename.get(filename);
        }
    }

}
