package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.he.ILPProgressIndicator;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Base contract for cloud storage back-ends. Callers pass path fragments relative to the local
 * root or the remote container, and subclasses expand them. Only the upload and download decisions
 * and the temp folder are implemented here.
 */
public abstract class AbstractCloudConnector {

	private static ILogger logger = ILPLogManager.getLogger(AbstractCloudConnector.class);

	/**
	 * Return an absolute local path URL that can be used to access the local file.
	 * The path fragment corresponds to the relative local path starting after the
	 * root folder.
	 */
	abstract public String expandLocalPathFromPathFragment(String pathFragment);

	/**
	 * Return a reference to the local root folder. Create it first if necessary.
	 */
	abstract public File getLocalRootFolder();

	/**
	 * Return a relative remote path URL that can be used to access the local file
	 * within the cloud service. Path fragment corresponds to the relative remote
	 * path string without the container root.
	 */
	abstract public String expandRemotePathFromPathFragment(String pathFragment);

	/**
	 * Return the date the remote path was last modified.
	 *
	 * @param remotePath
	 * @return
	 */
	abstract public Date dateModifiedForRemotePath(String remotePath);

	/**
	 * Return the size in bytes off the remote path.
	 *
	 * @param remotePath
	 * @return
	 */
	abstract public long getRemoteFileSize(String remotePath);

	/**
	 * Return true if we need to upload the file. This is the case is:
	 * <ul>
	 * <li>the local file and the remote file are different</li>
	 * <li>and the date modified of the local file is more recent that the remote
	 * file</li>.
	 * </ul>
	 */
	public boolean shouldUpload(String pathFragment) {
		// This stays false when the remote date is unknown, so a file with no remote date is never
		// reported as needing upload here.
		boolean doUpload = false;
		String localPath = expandLocalPathFromPathFragment(pathFragment);
		String remotePath = expandRemotePathFromPathFragment(pathFragment);
		File f = new File(localPath);
		// A missing local file is logged and reported as nothing to upload.
		if (!f.exists()) {
			logger.error("Local file " + localPath + " doesn't exists!");
			return false;
		}
		// File.lastModified returns 0 when the time can't be read, which gives a 1970 date that
		// never counts as newer than the remote copy.
		Date localCreationDate = new Date(f.lastModified());
		Date remoteCreationDate = dateModifiedForRemotePath(remotePath);
		if (remoteCreationDate != null) {
			// Equal timestamps are taken to mean equal content; no size or checksum is compared.
			boolean filesAreDifferent = !localCreationDate.equals(remoteCreationDate);
			if (filesAreDifferent) { // only compare modification date if files are different
				// An upload happens only when the local copy is strictly newer. An older local
				// copy is left to shouldDownload.
				doUpload = localCreationDate.after(remoteCreationDate);
			}
		}
		return doUpload;
	}

	/**
	 * Return true if the local file is missing or older than the remote file.
	 */
	public boolean shouldDownload(String pathFragment) {
		String localPath = expandLocalPathFromPathFragment(pathFragment);
		String remotePath = expandRemotePathFromPathFragment(pathFragment);
		File f = new File(localPath);
		// A missing local file always needs a download, and the remote date is not looked up for
		// it.
		if (!f.exists()) {
			return true;
		}
		Date localCreationDate = new Date(f.lastModified());
		Date remoteCreationDate = dateModifiedForRemotePath(remotePath);
		// With no remote date nothing is downloaded. Equal dates also give false, because before
		// is strict.
		if (remoteCreationDate != null) {
			return localCreationDate.before(remoteCreationDate);
		}
		return false;
	}

	public String getLocalSharingTempFolder() {
		// The temp folder is a folder named "S3" directly under the system temp directory.
		String ret = StringHelper.stringByAppendingPathComponent(SystemHelper.tmpDirectory(), "S3");
		return ret;
	}

	/**
	 * Returns true if the file or the directory in the remote path exists.
	 *
	 * @param pathFragment
	 * @return
	 */
	abstract public boolean remoteFileFragmentExists(String pathFragment) throws Exception;

	/**
	 * Returns true if we are logged-in the cloud service.
	 *
	 * @return
	 */
	abstract public boolean isCloudServiceAvailable();

	/**
	 * Try to ensure that the cloud path of this user is consistent between PCs.
	 *
	 * @return True if the cloud path was reparented.
	 */
	abstract public boolean ensureConsistentCloudPath();

	/**
	 * Set cloud local root directory. If root directory is null, then the default
	 * recommended file structure is used.
	 */
	abstract public void setCloudRootDirectory(File root);

	/**
	 * Return the location of the cloud local root directory. If cloudRootDirectory
	 * is null, then creates the cloudRootDirectory at the default file location.
	 *
	 * @return
	 */
	abstract public File getCloudRootDirectory(File defaultRoot);

	/**
	 * Return the string of the container root path. ContainerRoot differentiates
	 * the data in the cloud for each profile. By default the container is
	 * the same in all profiles. If required we can specify a specific machine
	 * container string.
	 *
	 * @return
	 */
	abstract public String getCloudContainerDirectory();

	/**
	 * Initialize a cloud session
	 *
	 * @param jobRunner. Returns true if the cloud session has terminated
	 */
	abstract public boolean startCloudSession(Object jobRunner);

	/**
	 * Create a remote directory structure at the provided path.
	 *
	 * @return true on success
	 */
	abstract public boolean createRemotePath(String pathFragment);

	/**
	 * Create an empty directory at remotePath, but not as a file in remotePath.
	 *
	 * @param remotePath
	 * @param remoteDirectoryName
	 */
	abstract public boolean createDirectory_atRemotePath(String remotePath, String remoteDirectoryName);

	/**
	 * Upload a file from the local folder [ROOT]/pathFragment to the remote folder
	 * [ROOT]/pathFragment. The local root is the on-disk path. In the case of S3,
	 * the remote root is a container string.
	 */
	abstract public void uploadFile(String pathFragment, String remotePath);

	/**
	 * Upload the file to the provided path fragment
	 *
	 * @return the new modified date for cloud item
	 */
	abstract public Date uploadFileWithPathFragment(String pathFragment);

	/**
	 * Upload all new & modified files at once keeping the indicator uptodate with
	 * the current transfer progress
	 *
	 * @param allFiles          the pathFragment of all the files to upload
	 * @param progressIndicator progressIndicator to be updated with progress values
	 *                          between 0 and 1 (can be null)
	 */
	abstract public Date uploadFilesWithPathFragments(List<String> allFiles, ILPProgressIndicator progressIndicator);

	public abstract void uploadFile(String pathFragment, File file);

	/**
	 * Returns an InputStream containing the file at the pathFragment. Returns null
	 * if we could not download the file.
	 *
	 * @param pathFragment
	 * @return null on failure.
	 */
	public abstract InputStream donwloadFile(String pathFragment);

	/**
	 * Download the file at the path fragment into the target file.
	 */
	public abstract void downloadFile(String pathFragment, File targetFile);

	/**
	 * Remove file using provided path fragment
	 *
	 * @param pathFragment of the file to delete
	 * @return true on success
	 */
	abstract public boolean deleteFileWithPathFragment(String pathFragment);

	/**
	 * Remove the folder at remotePath
	 *
	 * @param remotePath
	 * @return true on success
	 */
	abstract public boolean deleteFolderWithPathFragment(String remotePath);

	/**
	 * Remove all files in the list.
	 *
	 * @param itemsToDelete path fragments of the files to delete
	 * @return true on success
	 */
	abstract public boolean deleteFilesWithPathFragment(List<String> itemsToDelete);

	abstract public boolean downloadFileWithPathFragment(String pathFragment);

	abstract public boolean downloadFilesWithPathFragments(List<String> itemsToDownload);

	/**
	 * Get file name string for each file at the provided file path from the cloud
	 * root directory. Directories are not included in the result.
	 *
	 * @return the list of absolute path to each file in given folder attribute
	 */
	abstract public List<String> getFilePathFragmentsInFolder(String folderPathFragment);

	/**
	 * Return a list of all cloud items at path fragment. Set recursive to true to
	 * list files in subfolders as well.
	 *
	 * @param pathFragment relative path fragment
	 * @param recursive    the boolean value for the recursive option
	 * @return the list of absolute path to each file at given pathFragment
	 */
	abstract public List<String> listFilesInFolder(String pathFragment, boolean recursive);

	/**
	 * Return a list of all cloud items at path fragment that were modified after the
	 * provided date.
	 *
	 * @param folderFragment        relative path fragment
	 * @param recursive             the boolean value for the recursive option
	 * @param dateContainerLastSeen the date
	 * @return the list of absolute path to each file at given path fragment
	 */
	abstract public List<String> listFilesInFolderModifiedSince(String folderFragment, boolean recursive,
			DateTime dateContainerLastSeen);

	/**
	 * Called before a download job of the assets pane. Provides an opportunity for
	 * implementation to prepare or clean the folder as needed.
	 *
	 * @param pathFragment
	 * @return
	 */
	public abstract boolean prepareCloudSessionForFolder(String pathFragment);

	/**
	 * Re-initialize the cloud context (e.g., for logout=>login transition)
	 */
	abstract public void clearCloudCache();

	/**
	 * Return the sum of file size in bytes for all files in folder and subfolders.
	 * Return 0 if the folder doesn't exists or if there are no files in the folder.
	 *
	 * @param directoryPath
	 * @return
	 */
	abstract public long sizeOfFolder(String directoryPath);

	/**
	 * Open a login/registration dialog using the cloud connectors platform
	 * conventions
	 */
	abstract public void linkCloudService();

	/**
	 * Disconnect using the cloud connector platform mechanism
	 */
	abstract public void unlinkCloudService();

	/**
	 * Check if cloud service is linked already
	 *
	 * @return cloud state
	 */
	abstract public boolean isLinked();

	/**
	 * Return a string that can be used by the users to identify them with the
	 * cloud. In the case of Dropbox, the cloud account identifier is the dropbox
	 * user email.
	 *
	 * @return
	 */
	abstract public String getMyCloudId();

}
