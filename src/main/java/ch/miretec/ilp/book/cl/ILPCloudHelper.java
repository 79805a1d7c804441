/*
 * Collects static helpers for cloud sync. They build and parse pending-action keys, which are a
 * path plus a suffix such as " {#upload}", and they delete and back up local workspace folders.
 * They also cut absolute paths down to fragments starting at a known workspace root folder and
 * read the current profile's CLOUD_AVAILABLE_SERVICES setting. The key builders and
 * cloudActionSuffixFromType share the same suffix strings, which
 * cloudActionFromPathFragmentWithAction reads back. Backups go into a folder named from the given
 * date.
 */
package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Common class for cloud helpers (sync and cloud)
 */
public abstract class ILPCloudHelper {

	private static ILogger logger = ILPLogManager.getLogger(ILPCloudHelper.class);
	protected static String networkNotification = "";

	public static void unregisterCloud() {
		ILPCloudService service = ILPBookRegistry.instance().getCloudService();

		// The connector is cleared and the no-cloud state announced only when the service is
		// available; the pending action list file is removed either way.
		if (service.isCloudServiceAvailable()) {
			service.clearCloudConnector();
			notifyCloudStatus(ILPCloudTypes.CloudState.CLOUD_STATE_NOCLOUD);
		}

		FileHelper.removeFileAtPath(service.pendingCloudActionListFilePath());

	}

	public static void notifyCloudStatus(ILPCloudTypes.CloudState cloudStatus) {

		// Only logs a warning; the given status is not used.
		logger.warn("Method 'notifyCloudStatus' is not yet implemented");
	}

	public static String cloudActionMapKeyForFileUpload(String path) {
		// Keeps the path's case, while the download, create, meta and delete builders lowercase
		// it, e.g. Synch/A.pdf gives Synch/A.pdf {#upload} but synch/a.pdf {#download}.
		return path.concat(" {#upload}");
	}

	public static String cloudActionMapKeyForFileDownload(String path) {
		return path.toLowerCase().concat(" {#download}");
	}

	public static String cloudActionMapKeyForCreatePath(String path) {
		return path.toLowerCase().concat(" {#createFolder}");
	}

	public static String cloudActionMapKeyForMetaData(String path) {
		return path.toLowerCase().concat(" {#meta}");
	}

	public static String cloudActionMapKeyForDeletePath(String path) {
		return path.toLowerCase().concat(" {#delete}");
	}

	public static String cloudActionMapKeyForFolderPath(String pathFragment) {
		// returns 'parent' path for the provided 'path' (dirname part) and appends FolderTransfer key
		return new File(pathFragment).getParent().concat(" {#FolderTransfer}").toLowerCase();
	}

	/**
	 * Returns the key for searching in cloud folder
	 *
	 * @param pathFragment
	 * @return
	 */
	public static String cloudCacheKeyForPath(String pathFragment) {
		return pathFragment.toLowerCase();
	}

	/**
	 * Generates the cloud suffix for the given action type.
	 *
	 * @param action the action to be appended
	 *
	 * @return the suffix
	 */
	public static String cloudActionSuffixFromType(ILPPendingCloudItem.PendingAction action) {
		// Returns the same suffixes the key builders append; CLOUD_ACTION_UNDEFINED and any other
		// value give null.
		switch (action) {
			case CLOUD_ACTION_UPLOAD:
				return " {#upload}";
			case CLOUD_ACTION_DOWNLOAD:
				return " {#download}";
			case CLOUD_ACTION_DELETE:
				return " {#delete}";
			case CLOUD_ACTION_UNDEFINED:
			default:
				return null;
		}
	}

	public static ILPPendingCloudItem.PendingAction cloudActionFromPathFragmentWithAction(String action) {
		// Matches on the key's case-sensitive suffix, with delete checked first. Keys from the
		// create-folder, meta and folder-transfer builders fall through to CLOUD_ACTION_UNDEFINED.
		if (action.endsWith(" {#delete}")) {
			return ILPPendingCloudItem.PendingAction.CLOUD_ACTION_DELETE;
		}
		if (action.endsWith(" {#upload}")) {
			return ILPPendingCloudItem.PendingAction.CLOUD_ACTION_UPLOAD;
		} else if (action.endsWith(" {#download}")) {
			return ILPPendingCloudItem.PendingAction.CLOUD_ACTION_DOWNLOAD;
		}

		return ILPPendingCloudItem.PendingAction.CLOUD_ACTION_UNDEFINED;
	}

	/**
	 * Delete the local synch folder without touching the cloud.
	 */
	public static void deleteLocalSynchFolder() {
		FileHelper.removeDirectory(ILPBaseTypes.getWorkspaceSynchFolder());
	}

	/**
	 * Warning: this can't be undone. We don't sync with the cloud.
	 */
	public static void deleteLocalSharedDataFolder() {
		FileHelper.removeDirectory(ILPBaseTypes.getWorkspaceSharedDataFolder());
	}

	/**
	 * Warning: this can't be undone. We don't sync with the cloud.
	 */
	public static void deleteLocalUserDataFolder() {
		FileHelper.removeDirectory(ILPBaseTypes.getWorkspaceUserDataFolder());
	}

	public static void removeAllFilesFromFolder(File folder) {
		// A path that is not a directory is only logged. Otherwise each direct entry is passed to
		// FileHelper.removeFileAtPath.
		if (!folder.isDirectory()) {
			logger.warn("Given folder is not a directory. Could not remove all files from folder.");
			return;
		}

		for (File file : folder.listFiles()) {
			FileHelper.removeFileAtPath(file.getAbsolutePath());
		}
	}

	public static void backupLocalSynchFolder(Date date) {
		// Any exception is logged and not rethrown, and a missing synch folder returns without
		// copying.
		try {
			// synch -> <synch backup>/synch, then renamed to <synch backup>/<date>
			File synchPath = ILPBaseTypes.getWorkspaceSynchFolder();
			File backupFrom = new File(ILPBaseTypes.getWorkspaceSynchBackupFolder(), "synch");
			File backupTo = localBackupSynchFolderWithDate(date);

			if (!synchPath.exists()) {
				return;
			}

			logger.info("Backup of complete local synch folder into: " + backupTo);
			// Creates the backup folder so the copy has a place to go. The copy keeps file dates
			// (third argument true) and is then renamed to the dated folder.
			FileUtils.forceMkdir(ILPBaseTypes.getWorkspaceSynchBackupFolder());
			FileUtils.copyDirectory(synchPath, backupFrom, true);
			backupFrom.renameTo(backupTo);
		} catch (Exception exception) {
			logger.error("Could not perform a full backup of the local synch folder", exception);
		}
	}

	public static void backupIssueIntoLocalSynchBackupFolder(String issueFragment, Date date) {
		try {
			// issuePath -> <synch backup>/<date>/<issuePath>
			File issuePathFull = new File(ILPBaseTypes.getWorkspaceSynchFolder(), issueFragment);

			// Returns without copying when the issue folder does not exist in the synch folder.
			// The copy keeps the issue's relative path under the dated backup folder.
			if (!issuePathFull.exists()) {
				return;
			}

			File backupTo = localBackupSynchFolderWithDate(date);
			File backupIssuePath = new File(backupTo, issueFragment);
			FileUtils.copyDirectory(issuePathFull, backupIssuePath, true);
			FileHelper.deleteEmptyFoldersRecursive(backupIssuePath.getParentFile());
		} catch (Exception exception) {
			logger.error("Could not perform a backup of the issue folder: " + issueFragment + " in local synch folder",
					exception);
		}
	}

	public static File localBackupSynchFolderWithDate(Date date) {
		// Both backup methods name the folder through this call, so the same date sends a full
		// backup and issue backups to the same place.
		return new File(ILPBaseTypes.getWorkspaceSynchBackupFolder(), ConverterUtil.formatDateAsFileBasename(date));
	}

	/**
	 * Try to extract path fragment from file path. Return original path if we could not find the synch, UserData, shared, outbox or inbox folder markers.
	 */
	public static String truncateToPathFragment(String path) {
		// Component names are matched whole and case-sensitively.
		String rootTokenSynch = "synch";
		String rootTokenUser = "UserData";
		String rootTokenShared = "shared";
		String rootTokenOutbox = "outbox";
		String rootTokenInbox = "inbox";
		boolean delimeterFirstFound = false;

		String delimiter = "/";
		// replaceAll takes a regular expression, so the backslash is quoted; a lone backslash
		// would not be a valid pattern.
		String backslash = Pattern.quote("\\"); // \\

		// Backslashes become slashes before anything else, so even the no-token return at the end
		// gives the converted path.
		path = path.replaceAll(backslash, delimiter);
		String tokenToSearch;

		List<String> pathComponentArray = Arrays.asList(path.split("/"));
		// Tokens are chosen by this priority order, not by position. For example,
		// /x/shared/synch/a gives synch/a because synch is checked before shared.
		if (pathComponentArray.contains(rootTokenSynch)) {
			tokenToSearch = rootTokenSynch;
		} else if (pathComponentArray.contains(rootTokenUser)) {
			tokenToSearch = rootTokenUser;
		} else if (pathComponentArray.contains(rootTokenShared)) {
			tokenToSearch = rootTokenShared;
		} else if (pathComponentArray.contains(rootTokenOutbox)) {
			tokenToSearch = rootTokenOutbox;
		} else if (pathComponentArray.contains(rootTokenInbox)) {
			tokenToSearch = rootTokenInbox;
		} else {
			return path;
		}

		int indexToSearch = pathComponentArray.indexOf(tokenToSearch);
		int size = pathComponentArray.size() - indexToSearch;
		if (size > 0) {
			List<String> subComponents = pathComponentArray.subList(indexToSearch, pathComponentArray.size());
			StringBuffer buffer = new StringBuffer();
			if (subComponents != null && subComponents.size() > 0) {
				for (String pathComponent : subComponents) {
					buffer.append(pathComponent);
					buffer.append("/");
				}

				delimeterFirstFound = true;
				path = StringUtils.removeEnd(buffer.toString(), "/");
			}
		}

		if (!delimeterFirstFound) {
			return delimiter;
		} else {
			return path;
		}
	}

	public static String coursePathFromPathFragment(String pathFragment) {
		// The first component must be exactly synch, and the result is its first two components.
		// For example, synch\C1\a.pdf gives synch/C1, while synch alone, synch/ and /synch/C1 give
		// null, since split drops trailing empty strings but keeps a leading one.
		List<String> pathComponentArray = Arrays.asList(pathFragment.replace("\\", "/").split("/"));
		String rootFolderName = pathComponentArray.get(0);
		if (!rootFolderName.equals("synch")) {
			return null;
		}

		if (pathComponentArray.size() < 2) {
			return null;
		}

		String path = String.format("%s/%s", rootFolderName, pathComponentArray.get(1));

		return path;
	}

	public static boolean isCoursePathFragment(String pathFragment) {
		List<String> pathComponentArray = Arrays.asList(pathFragment.replace("\\", "/").split("/"));
		String rootFolderName = pathComponentArray.get(0);
		if (!rootFolderName.equals("synch")) {
			return false;
		}

		// True only for exactly two components, e.g. synch/C1 or synch/C1/, but not
		// synch/C1/a.pdf.
		return pathComponentArray.size() == 2;
	}

	public static boolean hasInternalCloud() {
		try {
			String services = ILPProfileManager.instance().getCurrentProfile().getEnvironment()
					.propertyStringById("CLOUD_AVAILABLE_SERVICES");
			// A plain substring check. StringUtils.contains returns false for a null property, and
			// any exception while reading the profile is logged and yields false.
			if (StringUtils.contains(services, "CLOUD_SERVICE_AMAZONS3")) {
				return true;
			}
		} catch (Exception e) {
			logger.error("Could not check if hasInternalCloud", e);
		}

		return false;
	}

	public static boolean hasAnyCloud() {
		// A missing environment or a null or blank property means no cloud is configured.
		if (ILPProfileManager.instance().getCurrentProfile().getEnvironment() == null) {
			return false;
		}

		String services = ILPProfileManager.instance().getCurrentProfile().getEnvironment()
				.propertyStringById("CLOUD_AVAILABLE_SERVICES");
		return !StringUtils.isBlank(services);
	}
}
