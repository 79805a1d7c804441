/*
 * Singleton that serializes every synchronization job on one lock. The public synchronize methods
 * wrap their work in run, which runs it on the calling thread or a daemon thread and logs failures
 * instead of throwing. Per issue, doSynchronizeIssue downloads, then imports through importFolder,
 * then exports through exportIssue, then uploads. Both the import and the export find their files
 * through localFolderForIssue and the content type names. Backups are restored by the same
 * importFolder with restore set, and deletions go to the cloud or to its pending action list.
 */
package ch.miretec.ilp.book.syn;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.book.cl.ILPCloudHelper;
import ch.miretec.ilp.book.cl.ILPCloudService;
import ch.miretec.ilp.book.cl.ILPPendingCloudItem;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.syn.ex.ILPAnswerExporter;
import ch.miretec.ilp.book.syn.ex.ILPNoteExporter;
import ch.miretec.ilp.book.syn.ex.ILPScenarioExporter;
import ch.miretec.ilp.book.syn.ex.ILPTopicAttributeExporter;
import ch.miretec.ilp.book.syn.ex.ILPUserTopicExporter;
import ch.miretec.ilp.book.syn.im.ILPAnswerImporter;
import ch.miretec.ilp.book.syn.im.ILPExerciseQuestionImporter;
import ch.miretec.ilp.book.syn.im.ILPNoteImporter;
import ch.miretec.ilp.book.syn.im.ILPTopicAttributesImporter;
import ch.miretec.ilp.book.syn.im.ILPUserTopicImporter;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;

/**
 * Synchronizes the user data of the installed courses (user topics, topic attributes, notes and the
 * answers of each exercise group) with the local synch folder and the cloud. Each content type of
 * an issue is one XML file "synch/&lt;courseId&gt;/&lt;courseReference&gt;/&lt;issueId&gt;/&lt;contentType&gt;.xml"
 * below the workspace user folder; the same path fragment is its key in the cloud. The exporters
 * (syn.ex) write these files, the importers (syn.im) read them; backups are dated copies of the
 * synch folder (see ILPSynchBackup).
 * <p>
 * A synchronization of an issue downloads the newer cloud files, imports the files, exports the
 * content types changed since the last sync and uploads the newer local files. The flag
 * waitUntilDone runs it on the calling thread, otherwise on a background thread; processFile
 * imports the files even if they are not newer than the last sync of the issue. Synchronizations
 * never run at the same time.
 */
public class ILPSynchronizer {

	private static ILogger logger = ILPLogManager.getLogger(ILPSynchronizer.class);

	/**
	 * These names are also the base names of the XML files and a segment of their cloud keys, so
	 * renaming one orphans existing files.
	 */
	public static final String CONTENT_TYPE_USER_TOPICS = "user_topics";
	public static final String CONTENT_TYPE_TOPIC_ATTRIBUTES = "topic_attributes";
	public static final String CONTENT_TYPE_NOTES_SUMMARIES = "notes_summaries";
	public static final String CONTENT_TYPE_NOTES_SIDENOTES = "notes_sidenotes";
	public static final String CONTENT_TYPE_NOTES_HIGHLIGHT = "notes_highlight";
	public static final String CONTENT_TYPE_NOTES_IMAGE = "notes_image";
	public static final String CONTENT_TYPE_NOTES_EDITABLE_FIELDS = "notes_editable_fields";

	/**
	 * Every cloud key of synchronized data begins with this segment; exportScenarioSpecification
	 * also uses it to tell synch files from book resources.
	 */
	private static final String SYNCH_FOLDER = "synch";
	private static final String MEDIA_EDIT_FOLDER = "mediaEdit";
	private static final String XML = ".xml";
	/** Format of the backup folder names, as written by ConverterUtil.formatDateAsFileBasename. */
	private static final String BACKUP_FOLDER_DATE_FORMAT = "yyyyMMdd_HHmmss";

	/** Note content types in import order, with the note type each file holds. */
	private static final Map<String, NoteType> NOTE_CONTENT_TYPES = new LinkedHashMap<>();
	static {
		// Insertion order of the LinkedHashMap fixes the order in which note files are imported
		// and exported.
		NOTE_CONTENT_TYPES.put(CONTENT_TYPE_NOTES_SUMMARIES, NoteType.NOTE_TYPE_SUMMARY);
		NOTE_CONTENT_TYPES.put(CONTENT_TYPE_NOTES_SIDENOTES, NoteType.NOTE_TYPE_SIDENOTE);
		NOTE_CONTENT_TYPES.put(CONTENT_TYPE_NOTES_HIGHLIGHT, NoteType.NOTE_TYPE_HIGHLIGHT);
		NOTE_CONTENT_TYPES.put(CONTENT_TYPE_NOTES_IMAGE, NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
		NOTE_CONTENT_TYPES.put(CONTENT_TYPE_NOTES_EDITABLE_FIELDS, NoteType.NOTE_TYPE_EDITABLE_FIELD);
	}

	/**
	 * Created lazily inside the synchronized instance(), so concurrent first calls still get one
	 * object.
	 */
	private static ILPSynchronizer instance = null;

	/**
	 * Shared monitor of all jobs: a background job and a waiting job never overlap, and a caller
	 * with waitUntilDone blocks until any running job ends.
	 */
	private final Object lock = new Object();
	/**
	 * Volatile because the caller sets it and the job's thread clears it, while other threads read
	 * it.
	 */
	private volatile boolean synchronizingAllCourses = false;

	private ILPSynchronizer() {
	}

	public static synchronized ILPSynchronizer instance() {
		if (instance == null) {
			instance = new ILPSynchronizer();
		}
		return instance;
	}

	public static String contentTypeForExerciseGroup(ExerciseGroup exerciseGroup) {
		return exerciseGroup.getContentType();
	}

	// ------------------------------------------------------------------ synchronize

	public boolean isSynchronizingAllCoursesRunning() {
		return synchronizingAllCourses;
	}

	public void synchronizeAllCourses(boolean waitUntilDone, final boolean processFile) {
		// Set before run, so the flag is already true while the job waits for the lock or runs in
		// the background; the finally block clears it even when the job throws.
		synchronizingAllCourses = true;
		run(waitUntilDone, new Runnable() {
			@Override
			public void run() {
				try {
					for (ILPCourseDef course : ILPCourseManager.instance().fetchAllCoursesLoaded()) {
						doSynchronizeIssues(course.getIssues(), processFile, false);
					}
					List<ILPScenarioSpecification> specifications = ILPCourseManager.instance().fetchAllModifiedScenarioSpecifications();
					// A null list from the course manager counts as empty.
					for (ILPScenarioSpecification specification : specifications == null ? new ArrayList<ILPScenarioSpecification>() : specifications) {
						exportScenarioSpecification(specification, false);
					}
					// The time of the last full cloud sync is recorded only when transfers were
					// allowed during this run.
					if (allowedCloudService() != null) {
						ILPBaseSettingsHelper.instance().setlastFullCloudSync(new Date());
					}
				} finally {
					synchronizingAllCourses = false;
				}
			}
		});
	}

	public void synchronizeCurrentIssueOfAllCourses(boolean waitUntilDone, final boolean processFile) {
		run(waitUntilDone, new Runnable() {
			@Override
			public void run() {
				ILPProfile profile = ILPProfileManager.instance().getCurrentProfile();
				List<ILPIssueDef> issues = new ArrayList<>();
				for (ILPCourseDef course : ILPCourseManager.instance().fetchAllCoursesLoaded()) {
					// Courses without a current issue are skipped; a null profile throws here, and
					// run catches and logs that.
					ILPIssueDef issue = profile.currentIssueForCourseId_courseReference(course.getCourseId(), course.getReference(), false);
					if (issue != null) {
						issues.add(issue);
					}
				}
				doSynchronizeIssues(issues, processFile, false);
			}
		});
	}

	public void synchronizeCourse(final ILPCourseDef course, boolean waitUntilDone, final boolean processFile) {
		// A null course schedules nothing.
		if (course == null) {
			return;
		}
		run(waitUntilDone, new Runnable() {
			@Override
			public void run() {
				doSynchronizeIssues(course.getIssues(), processFile, false);
			}
		});
	}

	public void synchronizeIssue(ILPIssueDef issue, boolean waitUntilDone, boolean processFile) {
		// Wraps the one issue as a non-deferred list; a null issue does nothing.
		if (issue != null) {
			synchronizeIssues(Collections.singletonList(issue), waitUntilDone, processFile, false);
		}
	}

	/**
	 * @param deferred true only exports the issues into the local synch folder and marks them as
	 *                 deferred; their cloud transfer happens with a later synchronization.
	 */
	public void synchronizeIssues(final List<ILPIssueDef> issues, boolean waitUntilDone, final boolean processFile, final boolean deferred) {
		run(waitUntilDone, new Runnable() {
			@Override
			public void run() {
				doSynchronizeIssues(issues, processFile, deferred);
			}
		});
	}

	/**
	 * Uploads the newer local media-edit files and downloads those only the cloud holds.
	 */
	public void synchronizeMediaEditFiles(boolean waitUntilDone) {
		run(waitUntilDone, new Runnable() {
			@Override
			public void run() {
				// With transfers not allowed, neither uploads nor downloads happen.
				ILPCloudService cloud = allowedCloudService();
				if (cloud == null) {
					return;
				}
				File folder = ILPBaseTypes.getWorkspaceMediaEdit();
				List<String> local = new ArrayList<>();
				if (folder.isDirectory()) {
					for (File file : FileUtils.listFiles(folder, null, true)) {
						// Keys are relative to the media-edit folder and prefixed with it: a file
						// "a/b.png" inside it becomes "mediaEdit/a/b.png".
						local.add(MEDIA_EDIT_FOLDER + "/" + folder.toURI().relativize(file.toURI()).getPath());
					}
				}
				// Upload runs before the remote listing, so every file found locally is already
				// handled and only files absent locally remain to download.
				cloud.uploadFiles_onlyIfNewer(local, true, null);
				List<String> remote = new ArrayList<>();
				for (String key : cloud.listFilesInFolder_recursive(MEDIA_EDIT_FOLDER, true)) {
					// A cloud key may carry text before "mediaEdit/"; cutting from that point
					// gives the local key form, so "x/mediaEdit/c.png" becomes "mediaEdit/c.png".
					// Keys without the segment are ignored.
					int index = key.indexOf(MEDIA_EDIT_FOLDER + "/");
					if (index >= 0 && !local.contains(key.substring(index))) {
						remote.add(key.substring(index));
					}
				}
				cloud.downloadFiles_onlyIfNewer(remote, false);
			}
		});
	}

	/**
	 * Exceptions from the job are logged here and never reach the caller, even with waitUntilDone.
	 */
	private void run(boolean waitUntilDone, final Runnable job) {
		Runnable locked = new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					try {
						job.run();
					} catch (Exception e) {
						logger.error("Synchronization failed", e);
					}
				}
			}
		};
		if (waitUntilDone) {
			locked.run();
		} else {
			// A daemon thread does not keep the JVM alive, so a background job can end unfinished
			// when the application exits.
			Thread thread = new Thread(locked, "ILPSynchronizer");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * An issue of a profile using the cloud is marked deferred when its cloud transfer could not
	 * happen now.
	 */
	private void doSynchronizeIssues(Collection<ILPIssueDef> issues, boolean processFile, boolean deferred) {
		// useCloud comes from the profile setting, while cloud is null when the run is deferred or
		// transfers are not allowed now. An issue is marked deferred only when both hold: a cloud
		// profile whose transfer cannot happen. A profile that does not use the cloud gives false.
		ILPCloudService service = ILPBookRegistry.instance().getCloudService();
		boolean useCloud = service != null && service.isUseCloud();
		ILPCloudService cloud = deferred ? null : allowedCloudService();
		for (ILPIssueDef issue : issues) {
			// Issues whose topics and exercises are not loaded are skipped, since there is nothing
			// to export.
			if (issue == null || !ILPBookHelper.hasIssueTopicsOrExercisesLoaded(issue)) {
				continue;
			}
			// Each issue has its own catch, so one failing issue does not stop the rest.
			try {
				doSynchronizeIssue(issue, cloud, processFile, useCloud && cloud == null);
			} catch (Exception e) {
				logger.error("Could not synchronize issue: " + issue, e);
			}
		}
	}

	private void doSynchronizeIssue(ILPIssueDef issue, ILPCloudService cloud, boolean processFile, boolean deferCloudTransfer) throws Exception {
		logger.info("Synchronizing issue: " + issue.getIssueId() + " of course: " + issue.getCourse().getCourseId());
		// For course id "c1", reference "r" and issue id "7", the fragment is "synch/c1/r/7".
		String fragment = SYNCH_FOLDER + "/" + relativePathFragmentForIssue(issue);
		// changes are counted before the import, which may touch the data
		Map<String, Long> changes = issue.getLastSync() == null ? null : countChanges(issue, issue.getLastSync());

		if (cloud != null) {
			List<String> remote = new ArrayList<>();
			for (String key : cloud.listFilesInFolder_recursive(fragment, false)) {
				// Only XML keys are downloaded; other files in the cloud folder stay untouched.
				if (key.endsWith(XML)) {
					remote.add(ILPCloudHelper.truncateToPathFragment(key));
				}
			}
			cloud.downloadFiles_onlyIfNewer(remote, true);
		}

		File folder = localFolderForIssue(issue);
		// Import comes before export: the exporters write the same files, so exporting first would
		// overwrite downloaded changes before they reach the database. A null changes map (first
		// sync) exports every content type.
		importFolder(issue, folder, null, processFile, false);
		exportIssue(issue, changes);

		// The sync date is stored after the export, so the next countChanges measures from this
		// point; it is persisted right away.
		issue.setLastSync(new DateTime());
		issue.setDeferredSync(deferCloudTransfer);
		ILPPersistenceManager.instance().getIssueDefDao().update(issue);

		if (cloud != null) {
			List<String> local = new ArrayList<>();
			File[] files = folder.listFiles();
			// Only XML files directly in the issue folder are uploaded; subfolders are not.
			for (File file : files == null ? new File[0] : files) {
				if (file.getName().endsWith(XML)) {
					local.add(fragment + "/" + file.getName());
				}
			}
			cloud.uploadFiles_onlyIfNewer(local, true, null);
		}
	}

	/**
	 * Cloud service when transfers are allowed now, else null.
	 */
	private ILPCloudService allowedCloudService() {
		ILPCloudService cloud = ILPBookRegistry.instance().getCloudService();
		// Returns null both when no service is registered and when transfers are not allowed now.
		return cloud != null && cloud.isAllowCloudTransfers() ? cloud : null;
	}

	public void setAllLastSyncDatesToDistantPast() {
		for (ILPCourseDef course : ILPCourseManager.instance().fetchAllCoursesLoaded()) {
			for (ILPIssueDef issue : course.getIssues()) {
				try {
					// The epoch date makes the next countChanges count every entry modified since
					// then, so the next sync re-exports all content types with any data.
					issue.setLastSync(new DateTime(0L));
					ILPPersistenceManager.instance().getIssueDefDao().update(issue);
				} catch (Exception e) {
					logger.error("Could not reset last sync date of issue: " + issue, e);
				}
			}
		}
	}

	// ------------------------------------------------------------------ paths

	public String relativePathFragmentForIssue(ILPIssueDef issue) {
		// Also used for cloud keys and backup folders, so every place resolves an issue to the
		// same courseId/reference/issueId path.
		return relativePathFragmentForCourse(issue.getCourse()) + "/" + issue.getIssueId();
	}

	private String relativePathFragmentForCourse(ILPCourseDef course) {
		return course.getCourseId() + "/" + course.getReference();
	}

	private File localFolderForIssue(ILPIssueDef issue) {
		return new File(ILPBaseTypes.getWorkspaceSynchFolder(), relativePathFragmentForIssue(issue));
	}

	private File localFolderForCourse(ILPCourseDef course) {
		return new File(ILPBaseTypes.getWorkspaceSynchFolder(), relativePathFragmentForCourse(course));
	}

	public boolean hasAnySynchronizedDataForCourse(ILPCourseDef course) {
		File folder = localFolderForCourse(course);
		// A folder tree without any file counts as no local data.
		boolean local = folder.isDirectory() && !FileUtils.listFiles(folder, null, true).isEmpty();
		return local || (course.getCourseProduct() != null && course.getCourseProduct().getHasCloudData());
	}

	// ------------------------------------------------------------------ export

	public void exportAllForAllCourses() {
		for (ILPCourseDef course : ILPCourseManager.instance().fetchAllCoursesLoaded()) {
			exportAllForCourse(course);
		}
	}

	public void exportAllForCourse(ILPCourseDef course) {
		for (ILPIssueDef issue : course.getIssues()) {
			if (ILPBookHelper.hasIssueTopicsOrExercisesLoaded(issue)) {
				exportAllForIssue(issue);
			}
		}
	}

	public void exportAllForIssue(ILPIssueDef issue) {
		try {
			// A null changes map exports every content type; errors are logged rather than thrown.
			exportIssue(issue, null);
		} catch (Exception e) {
			logger.error("Could not export issue: " + issue, e);
		}
	}

	/**
	 * Counts per content type the entries changed since the given date.
	 */
	private Map<String, Long> countChanges(ILPIssueDef issue, DateTime since) throws Exception {
		ILPCourseManager cm = ILPCourseManager.instance();
		Map<String, Long> changes = new HashMap<>();
		changes.put(CONTENT_TYPE_USER_TOPICS, cm.countOwnUserTopicsOfIssueModifiedAfter(issue, since));
		changes.put(CONTENT_TYPE_TOPIC_ATTRIBUTES, cm.countTopicsOfIssueModifiedAfter(issue, since));
		// All note types share one count, so a change to any note re-exports all five note files.
		long notes = cm.countNotesOfIssueModifiedAfter(issue, since);
		for (String contentType : NOTE_CONTENT_TYPES.keySet()) {
			changes.put(contentType, notes);
		}
		for (ExerciseGroup group : cm.fetchExerciseGroupsOfIssue(issue)) {
			// Exercise groups are keyed by content type, which is also the name of their answer
			// file.
			changes.put(group.getContentType(), cm.countUserAnswersOfIssueModifiedAfter(issue, since, group));
		}
		return changes;
	}

	/**
	 * Exports each content type with changes, or whose file is missing; with changes null all of
	 * them.
	 */
	private void exportIssue(ILPIssueDef issue, Map<String, Long> changes) throws Exception {
		File folder = localFolderForIssue(issue);
		// The folder must exist before the exporters write into it.
		FileHelper.createDirectory(folder);
		if (isExportNeeded(folder, CONTENT_TYPE_USER_TOPICS, changes)) {
			new ILPUserTopicExporter().exportUserTopicsOfIssue_contentType_intoFilePath(issue, CONTENT_TYPE_USER_TOPICS, path(folder, CONTENT_TYPE_USER_TOPICS), count(changes, CONTENT_TYPE_USER_TOPICS));
		}
		if (isExportNeeded(folder, CONTENT_TYPE_TOPIC_ATTRIBUTES, changes)) {
			new ILPTopicAttributeExporter().exportTopicAttributesOfIssue_contentType_intoFilePath(issue, CONTENT_TYPE_TOPIC_ATTRIBUTES, path(folder, CONTENT_TYPE_TOPIC_ATTRIBUTES), count(changes, CONTENT_TYPE_TOPIC_ATTRIBUTES));
		}
		for (Map.Entry<String, NoteType> entry : NOTE_CONTENT_TYPES.entrySet()) {
			if (isExportNeeded(folder, entry.getKey(), changes)) {
				new ILPNoteExporter().exportNotesOfIssue_noteType_contentType_intoFilePath(issue, entry.getValue(), entry.getKey(), path(folder, entry.getKey()), count(changes, entry.getKey()));
			}
		}
		for (ExerciseGroup group : ILPCourseManager.instance().fetchExerciseGroupsOfIssue(issue)) {
			String contentType = group.getContentType();
			if (isExportNeeded(folder, contentType, changes)) {
				new ILPAnswerExporter().exportAnswersOfIssue_exerciseGroup_contentType_intoFilePath(issue, group, contentType, path(folder, contentType), count(changes, contentType));
			}
		}
	}

	private boolean isExportNeeded(File folder, String contentType, Map<String, Long> changes) {
		// Example: user_topics counted 0 and its file exists, so it is skipped; once the file is
		// deleted, it is exported even with 0 changes.
		return changes == null || count(changes, contentType) > 0 || !new File(folder, contentType + XML).exists();
	}

	private long count(Map<String, Long> changes, String contentType) {
		// A content type absent from the map counts as 0 changes.
		Long count = changes == null ? null : changes.get(contentType);
		return count == null ? 0 : count;
	}

	private String path(File folder, String contentType) {
		return new File(folder, contentType + XML).getAbsolutePath();
	}

	/**
	 * Writes the specification into its synch file and uploads it. Specifications read from a book
	 * resource are left as they are.
	 */
	public void exportScenarioSpecification(ILPScenarioSpecification scenarioSpecification, boolean justModel) {
		// Null specifications and paths outside "synch/" return at once.
		if (scenarioSpecification == null || !scenarioSpecification.getRelativeFilePath().startsWith(SYNCH_FOLDER + "/")) {
			return;
		}
		File file = new File(scenarioSpecification.getLocalFilePath());
		FileHelper.assureDirectoryExistsForFilePath(file);
		new ILPScenarioExporter().exportScenarioSpecification(scenarioSpecification, file, justModel);
		// The sync date is stored even when the upload below cannot happen.
		scenarioSpecification.setLastSync(new DateTime());
		scenarioSpecification.store();
		ILPCloudService cloud = allowedCloudService();
		if (cloud != null) {
			cloud.uploadFile(scenarioSpecification.getRelativeFilePath(), null);
		}
	}

	// ------------------------------------------------------------------ import

	public void importSynchronizedDataForCourse_processFile(ILPCourseDef course, boolean processFile) {
		importSynchronizedDataForCourse_migratingFromCourse_processFile(course, course, processFile);
	}

	/**
	 * Imports the synchronized data of the issues of fromCourse into the matching issues of
	 * toCourse (another edition of the course, or the same course).
	 */
	public void importSynchronizedDataForCourse_migratingFromCourse_processFile(ILPCourseDef toCourse, ILPCourseDef fromCourse, boolean processFile) {
		// targetCourse is null when importing into the same course; the importers receive a course
		// only when migrating.
		ILPCourseDef targetCourse = toCourse == fromCourse ? null : toCourse;
		for (ILPIssueDef issue : fromCourse.getIssues()) {
			try {
				// A failed issue is logged and the loop goes on to the next one.
				importFolder(issue, localFolderForIssue(issue), targetCourse, processFile, false);
			} catch (Exception e) {
				logger.error("Could not import synchronized data of issue: " + issue + " into course: " + toCourse, e);
			}
		}
	}

	/**
	 * Imports the content files of one issue found in the given folder: user topics first, then
	 * topic attributes, notes and answers. With restore (a backup restored), its notes replace the
	 * local ones even where these were changed or deleted later.
	 */
	private void importFolder(ILPIssueDef issue, File folder, ILPCourseDef targetCourse, boolean processFile, boolean restore) throws DataException {
		File userTopics = new File(folder, CONTENT_TYPE_USER_TOPICS + XML);
		// A missing file skips that content type; the others are still imported.
		if (userTopics.exists()) {
			new ILPUserTopicImporter().importUserTopicsOfIssue_fromFilePath_updateSyncDate_targetCourse_processFile(issue, userTopics.getAbsolutePath(), false, targetCourse, processFile);
		}
		File topicAttributes = new File(folder, CONTENT_TYPE_TOPIC_ATTRIBUTES + XML);
		if (topicAttributes.exists()) {
			new ILPTopicAttributesImporter().importTopicAttributesOfIssue_fromFilePath_updateSyncDate_targetCourse_processFile(issue, topicAttributes.getAbsolutePath(), false, targetCourse, processFile);
		}
		for (Map.Entry<String, NoteType> entry : NOTE_CONTENT_TYPES.entrySet()) {
			File notes = new File(folder, entry.getKey() + XML);
			if (notes.exists()) {
				new ILPNoteImporter(restore).importNotesOfIssue_noteType_fromFilePath_updateSyncDate_targetCourse_processFile(issue, entry.getValue(), notes.getAbsolutePath(), false, targetCourse, processFile);
			}
		}
		File[] answerFiles = folder.listFiles();
		for (File answers : answerFiles == null ? new File[0] : answerFiles) {
			String name = answers.getName();
			if (name.startsWith("exercise_") && name.endsWith(XML)) {
				// The file name without ".xml" must be an ExerciseGroup constant name:
				// "exercise_x.xml" gives valueOf("exercise_x"). An unknown name throws
				// IllegalArgumentException, which stops the remaining answer files of this folder.
				// The round trip with exportIssue relies on getContentType matching that name.
				ExerciseGroup group = ExerciseGroup.valueOf(name.substring(0, name.length() - XML.length()));
				new ILPAnswerImporter().importAnswersOfIssue_exerciseGroup_fromFilePath_updateSyncDate_targetCourse_processFile(issue, group, answers.getAbsolutePath(), false, targetCourse, processFile);
			}
		}
	}

	/**
	 * Imports the exercises and questions of an exercise definition (book content) into the issue.
	 */
	public void importExercisesQuestionsForIssue_exerciseGroup_from(ILPIssueDef issue, ExerciseGroup exerciseGroup, URL url, DESEncrypter desEncrypter, ILPExerciseDefinition exerciseDefinition) throws DataException {
		new ILPExerciseQuestionImporter(desEncrypter).importExercisesQuestionsOfIssue_exerciseGroup_from(exerciseDefinition, issue, exerciseGroup, url);
	}

	// ------------------------------------------------------------------ backup and delete

	public void backupAllSynchronizedDataForCourse(ILPCourseDef course) {
		// Backs up the whole course folder, stamped with the current time.
		ILPCloudHelper.backupIssueIntoLocalSynchBackupFolder(relativePathFragmentForCourse(course), new Date());
	}

	public void backupAndDeleteAllSynchronizedDataForCourse(ILPCourseDef course) {
		// The backup runs first, so the data is copied before its folder is removed.
		backupAllSynchronizedDataForCourse(course);
		deleteAllSynchronizedDataForCourse(course);
	}

	public void backupAndDeleteAllSynchronizedDataForIssue(ILPIssueDef issue, Date date) {
		ILPCloudHelper.backupIssueIntoLocalSynchBackupFolder(relativePathFragmentForIssue(issue), date);
		deleteSynchronizedData(relativePathFragmentForIssue(issue));
	}

	public void deleteAllSynchronizedDataForCourse(ILPCourseDef course) {
		deleteSynchronizedData(relativePathFragmentForCourse(course));
	}

	/**
	 * Deletes the local synch folder below the fragment and its files in the cloud. If the profile
	 * uses the cloud but cannot reach it now, the deletions wait in the pending cloud action list.
	 */
	private void deleteSynchronizedData(String relativeFragment) {
		File folder = new File(ILPBaseTypes.getWorkspaceSynchFolder(), relativeFragment);
		List<String> fragments = new ArrayList<>();
		if (folder.isDirectory()) {
			// The cloud keys are collected before the removal, because the folder cannot be listed
			// afterwards; a missing folder leaves the list empty.
			for (File file : FileUtils.listFiles(folder, null, true)) {
				fragments.add(SYNCH_FOLDER + "/" + relativeFragment + "/" + folder.toURI().relativize(file.toURI()).getPath());
			}
		}
		FileHelper.removeDirectory(folder);
		ILPCloudService cloud = ILPBookRegistry.instance().getCloudService();
		// When the profile uses the cloud and deleteFolder reports failure, each collected key is
		// queued for deletion instead; without cloud use, only local files go.
		if (cloud != null && cloud.isUseCloud() && !cloud.deleteFolder(SYNCH_FOLDER + "/" + relativeFragment)) {
			cloud.appendPathsToPendingCloudActionList_withAction(fragments, ILPPendingCloudItem.PendingAction.CLOUD_ACTION_DELETE);
		}
		logger.info("Deleted synchronized data: " + relativeFragment);
	}

	public List<ILPSynchBackup> getSynchBackups() {
		List<ILPSynchBackup> backups = new ArrayList<>();
		File[] folders = ILPBaseTypes.getWorkspaceSynchBackupFolder().listFiles();
		for (File folder : folders == null ? new File[0] : folders) {
			try {
				if (folder.isDirectory()) {
					// Folder names must match yyyyMMdd_HHmmss; names that fail to parse are
					// skipped by the catch below.
					backups.add(new ILPSynchBackup(new SimpleDateFormat(BACKUP_FOLDER_DATE_FORMAT, Locale.ENGLISH).parse(folder.getName())));
				}
			} catch (Exception e) {
				logger.debug("Not a synch backup folder: " + folder.getName());
			}
		}
		// Sorted by the natural order of ILPSynchBackup.
		Collections.sort(backups);
		return backups;
	}

	/**
	 * Imports the data of the given backups into the database, in the given order.
	 *
	 * @return false if the data of any issue could not be imported
	 */
	public boolean restoreSynchBackups(List<ILPSynchBackup> backups) {
		boolean success = true;
		for (ILPSynchBackup backup : backups) {
			File backupFolder = new File(ILPBaseTypes.getWorkspaceSynchBackupFolder(), backup.getBackupFolderName());
			for (ILPCourseDef course : backup.getCourses()) {
				for (ILPIssueDef issue : course.getIssues()) {
					try {
						// Backups are applied in list order, so a later backup can overwrite notes
						// from an earlier one; restore makes its notes replace local ones.
						importFolder(issue, new File(backupFolder, relativePathFragmentForIssue(issue)), null, true, true);
					} catch (Exception e) {
						logger.error("Could not restore issue: " + issue + " from backup: " + backup.getBackupFolderName(), e);
						// A failure marks the result false, but the remaining issues and backups
						// are still restored.
						success = false;
					}
				}
			}
		}
		return success;
	}

	public void deleteSynchBackup(String backupFolderName) {
		// Removes the folder by name below the backup folder; the cloud is not touched.
		FileHelper.removeDirectory(new File(ILPBaseTypes.getWorkspaceSynchBackupFolder(), backupFolderName));
	}
}
