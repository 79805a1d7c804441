/*
 * Implements the connector for running without a cloud. It keeps only a local root folder and
 * marks the registry's cloud service as having no cloud when a session starts. Remote operations
 * are answered with a constant or the current time, and no service is contacted. The root folder
 * is resolved lazily from the workspace user folder and cached in cloudRootDirectory;
 * getLocalRootFolder and expandLocalPathFromPathFragment both build on it.
 */
package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.he.ILPProgressIndicator;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Class representing a default cloud connector
 */
public class DefaultCloudConnector extends AbstractCloudConnector {

	/**
	 * This is the default implementation for the local root folder
	 */
	protected File cloudRootDirectory;

	/**
	 * Set cloud local root directory. If root directory is null, then the default
	 * recommended file structure is used.
	 */
	@Override
	public void setCloudRootDirectory(File root) {
		// Passing null makes the next getCloudRootDirectory call fall back to the workspace user
		// folder.
		cloudRootDirectory = root;
	}

	@Override
	public String getCloudContainerDirectory() {
		return "";
	}

	/**
	 * Return the location of the cloud local root directory. If cloudRootDirectory
	 * is null, then it is set to the workspace user folder.
	 *
	 * @param defaultRoot
	 * @return
	 */
	@Override
	public File getCloudRootDirectory(File defaultRoot) {
		// defaultRoot is not consulted. The first call with no root set caches the absolute path
		// of the workspace user folder, so later calls return that same File until
		// setCloudRootDirectory replaces it.
		if (cloudRootDirectory == null) {
			File parent = ILPBaseTypes.getWorkspaceUserFolder();
			cloudRootDirectory = new File(parent.getAbsolutePath());
		}
		return cloudRootDirectory;
	}

	@Override
	public File getLocalRootFolder() {
		return new File(getCloudRootDirectory(null), getCloudContainerDirectory());
	}

	@Override
	public boolean startCloudSession(Object progressHandler) {
		// Records the no-cloud state on the shared cloud service and reports the session as
		// started.
		ILPBookRegistry.instance().getCloudService().setCloudState(ILPCloudTypes.CloudState.CLOUD_STATE_NOCLOUD);
		return true;
	}

	@Override
	public Date uploadFileWithPathFragment(String pathFragment) {
		// Nothing is transferred; the current time is returned as the new modified date, as in the
		// list variant below.
		return new Date();
	}

	@Override
	public Date uploadFilesWithPathFragments(List<String> allFiles, ILPProgressIndicator progressIndicator) {
		return new Date();
	}

	@Override
	public String expandLocalPathFromPathFragment(String pathFragment) {
		// Joins the local root folder's path and the fragment with a forward slash, e.g. a local
		// root folder /ws/user and fragment synch/a.pdf give /ws/user/synch/a.pdf.
		return String.format("%s/%s", getLocalRootFolder(), pathFragment);
	}

	@Override
	public String expandRemotePathFromPathFragment(String pathFragment) {
		return null;
	}

	@Override
	public Date dateModifiedForRemotePath(String remotePath) {
		return null;
	}

	@Override
	public long getRemoteFileSize(String remotePath) {
		return 0;
	}

	@Override
	public boolean shouldUpload(String pathFragment) {
		return false;
	}

	@Override
	public boolean shouldDownload(String pathFragment) {
		// Always false, so the base-class check is skipped. That check would report true whenever
		// the local file is missing.
		return false;
	}

	@Override
	public String getLocalSharingTempFolder() {
		return null;
	}

	@Override
	public boolean remoteFileFragmentExists(String pathFragment) {
		// Every fragment is reported as existing, and no exception is thrown despite the base
		// signature allowing one.
		return true;
	}

	@Override
	public boolean isCloudServiceAvailable() {
		return false;
	}

	@Override
	public boolean ensureConsistentCloudPath() {
		return true;
	}

	@Override
	public void clearCloudCache() {

	}

	@Override
	public boolean createRemotePath(String pathFragment) {
		return true;
	}

	@Override
	public boolean createDirectory_atRemotePath(String remotePath, String remoteDirectoryName) {
		return true;
	}

	@Override
	public void uploadFile(String pathFragment, String remotePath) {

	}

	@Override
	public void uploadFile(String pathFragment, File file) {

	}

	@Override
	public boolean deleteFileWithPathFragment(String pathFragment) {
		return true;
	}

	@Override
	public boolean deleteFolderWithPathFragment(String remotePath) {
		return true;
	}

	@Override
	public boolean deleteFilesWithPathFragment(List<String> allFiles) {
		return true;
	}

	@Override
	public boolean downloadFileWithPathFragment(String pathFragment) {
		return true;
	}

	@Override
	public boolean downloadFilesWithPathFragments(List<String> itemsToDownload) {
		return true;
	}

	@Override
	public List<String> getFilePathFragmentsInFolder(String folderPathFragment) {
		// Returns null rather than an empty list, as both listFilesInFolder variants below do.
		return null;
	}

	@Override
	public List<String> listFilesInFolder(String directoryPath, boolean recursive) {
		return null;
	}

	@Override
	public List<String> listFilesInFolderModifiedSince(String directoryPath, boolean recursive,
			DateTime dateContainerLastSeen) {
		return null;
	}

	@Override
	public boolean prepareCloudSessionForFolder(String pathFragment) {
		return true;
	}

	@Override
	public long sizeOfFolder(String directoryPath) {
		return 0;
	}

	@Override
	public void linkCloudService() {

	}

	@Override
	public void unlinkCloudService() {

	}

	@Override
	public boolean isLinked() {
		return false;
	}

	@Override
	public String getMyCloudId() {
		return null;
	}

	@Override
	public InputStream donwloadFile(String pathFragment) {
		return null;
	}

	@Override
	public void downloadFile(String pathFragment, File targetFile) {

	}

}
