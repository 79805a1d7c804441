/*
 * Process-wide facade over the cloud sharing connector. It creates the connector from the platform
 * factory and brings the current user's stored cloud id into line with it. It then turns sharing
 * actions into remote keys from ILPSharingRemotePathHelper plus upload, list, download and delete
 * calls on the connector; these actions include publishing invitations and group info, submitting
 * join requests, fetching grants and rejections, and moving transactions. Local staging sits in
 * outbox and inbox subtrees of the connector's temp folder. getConnector creates the connector
 * lazily, unregisterSharing clears it and reset drops the whole singleton.
 */
package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.ia.gres.ILPGresObjectTranslator;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

public class ILPSharingService {

	private static ILogger logger = ILPLogManager.getLogger(ILPSharingService.class);
	private static ILPSharingService sharedInstance = null;
	/**
	 * Stays null while the profile has cloud use off or the factory call failed, so getConnector
	 * can return null.
	 */
	private ILPAmazonS3Connector connector;

	/**
	 * Creates the instance on first call and returns the same one until reset() clears it.
	 */
	public static ILPSharingService instance() {
		ILPSharingService retInst = sharedInstance;
		if (retInst == null) {
			retInst = new ILPSharingService();
			sharedInstance = retInst;
		}
		return retInst;
	}

	/**
	 * The next instance() call builds a fresh service with no connector, so initialisation runs
	 * again on first use.
	 */
	public static void reset() {
		sharedInstance = null;
	}

	public ILPSharingService() {
		super();
	}

	public ILPAmazonS3Connector getConnector() {
		// Retries initialisation on every call while the connector is null; with cloud turned off,
		// each call logs again and returns null.
		if (connector == null) {
			initializeSharingService();
		}
		return connector;
	}

	public void initializeSharingService() {
		// With cloud off, nothing is created and the connector keeps its previous value.
		if (!(ILPProfileManager.instance().getCurrentProfile().isUseCloud())) {
			logger.info("Cloud is turned off. ");
			return;
		}
		try {
			logger.info("Initialize sharing service");
			connector = ILPBookRegistry.instance().getPlatformFactory().getSharingConnector();
		} catch (Throwable e) {
			logger.error("Could not initialze sharing service, reason: " + e);
			return;
		}

		// Two cases update the user. If the user has no cloud id and the connector's id is not
		// blank, the user adopts it. If the user's id differs from a non-null connector id, e.g.
		// "X" versus "Y", it is overwritten with "Y". A failed database update only logs a
		// warning, so the in-memory user keeps the new id.
		ILPUser user = ILPProfileManager.instance().getCurrentProfile().getCurrentUser();
		if (user != null && user.getCloudID() == null && StringHelper.isNotBlank(connector.getMyCloudId())) {
			user.setCloudID(connector.getMyCloudId());
			logger.info("CloudID set to current user from connector: " + user.getCloudIDTruncated());
			try {
				ILPPersistenceManager.instance().getUserDao().update(user);
			} catch (SQLException e) {
				logger.warn("Could not add cloudId to currentUser", e);
			}
		} else if (user != null && user.getCloudID() != null && myCloudId() != null && !(myCloudId().equals(user.getCloudID()))){
			user.setCloudID(connector.getMyCloudId());
			logger.info("Fixed missing or wrong CloudID of currentUser. New CloudID: " + user.getCloudIDTruncated());
			try {
				ILPPersistenceManager.instance().getUserDao().update(user);
			} catch (SQLException e) {
				logger.warn("Could not add cloudId to currentUser", e);
			}
		}
	}

	/**
	 * Unlike getConnector, this never triggers initialisation and returns null until a connector
	 * exists.
	 */
	public String myCloudId() {
		return connector != null ? connector.getMyCloudId() : null;
	}

	// check if there is already an invitation out there with inviteCode
	public boolean inviteCodeExists(String inviteCode) {
		// Checks "global/invites/<code>.xml"; any exception is reported as false, which the caller
		// cannot tell apart from a free code.
		String inviteFilePath = ILPSharingRemotePathHelper.getInviteFilePath(inviteCode + ".xml");
		try {
			return getConnector().remoteFileFragmentExists(inviteFilePath);
		} catch (Exception e) {
			logger.error("Could not check if inviteCode exists: " + inviteCode, e);
			return false;
		}
	}

	// global/invites/UUID.xml
	public boolean publishInvitiationFile(File fileUrl) {
		// The remote name is the local file's own name, and the local file is deleted after the
		// attempt whether or not the upload succeeded.
		if (fileUrl == null) { return false; }
		String inviteFilePath = ILPSharingRemotePathHelper.getInviteFilePath(fileUrl.getName());
		if (getConnector().uploadFile(fileUrl, inviteFilePath)) {
			fileUrl.delete();
			return true;
		} else {
			logger.warn("Could not upload invitation XML. Deleting file.");
			fileUrl.delete();
			return false;
		}
	}

	// user/shared/groups/meta/UUID.xml
	public boolean uploadGroupInfoFile(File fileUrl, String groupId) {
		// Unlike invitations, the remote name comes from groupId rather than the file name; the
		// local file is again deleted either way.
		if (fileUrl == null) { return false; }
		String groupFilePath = ILPSharingRemotePathHelper.getGroupMetaInfoFilePathForGroupId(groupId);
		if (getConnector().uploadFile(fileUrl, groupFilePath)) {
			fileUrl.delete();
			return true;
		} else {
			logger.warn("Could not upload group info XML. Deleting file.");
			fileUrl.delete();
			return false;
		}
	}

	// user/shared/groups/groupId/members/cloudId.xml
	public boolean publishMemberInformationInGroup(String groupId, String cloudId, File fileUrl) {
		String remoteMemberFilePath = ILPSharingRemotePathHelper.getGroupMemberFilePathForUser(groupId, cloudId);
		return getConnector().uploadFile(fileUrl, remoteMemberFilePath);
	}


	// users/adminId/inbox/groups/join_requests/inviteCode/myCloudId.xml
	public boolean submitJoinRequestForGroupCode_andAdminWithCloudId(File fileUrl, String inviteCode, String adminId) {
		// The key ends in this user's own cloud id, so submitting again to the same admin and code
		// targets the same key.
		String myCloudID = myCloudId();
		String joinRequestPath = ILPSharingRemotePathHelper.getJoinRequestsFilePathForAdminId_inviteCode_inviteeId(adminId, inviteCode, myCloudID);
		return getConnector().uploadFile(fileUrl, joinRequestPath);
	}


	public boolean deleteInvitationFile(String inviteCode) {
		String remoteInvitionFilePath = ILPSharingRemotePathHelper.getInviteFilePath(inviteCode + ".xml");
		// Wrapped in a list because the connector deletes by a list of path fragments.
		List<String> urlsToDelete = Arrays.asList(remoteInvitionFilePath);
		return getConnector().deleteFilesWithPathFragment(urlsToDelete);
	}


	public List<File> downloadFiles(List<String> fileNameList) {
		return getConnector().downloadFiles(fileNameList);
	}

	public File downloadInvitationFile(String inviteCode) {
		String remotePath = ILPSharingRemotePathHelper.getInviteFilePath(inviteCode + ".xml");
		try {
			return getConnector().downloadFile(remotePath);
		} catch (Exception e) {
			logger.error("Could not download invitation file, reason: " + e);
			return null;
		}
	}


	// Downloads the join requests for an invite code from the user's inbox
	// <BUCKET>/users/<UUID>/inbox/groups/join_requests/<INVITECODE>/<INVITEEID>.xml
	public List<File> downloadNewInviteesForInvitationCode_since(String inviteCode, Date lastJoinRequestSyncDate) {
		// Lists the invite code's join-request folder without recursion and downloads every key
		// returned.
		String joinRequestsBasePathForInviteCode = ILPSharingRemotePathHelper.getJoinRequestsDirectoryForInviteCode(inviteCode);
		List<String> urlList = getConnector().listFilesInFolder(joinRequestsBasePathForInviteCode, false);
		logger.info("Found total " + urlList.size() + " invitation files for download");
		List<File> documents = getConnector().downloadFiles(urlList);
		return documents;
	}



	// Downloads the invitation grant files from the user's inbox
	// START virtual path
	// <BUCKET>/users/<UUID>/inbox/groups/<GROUPID>/invitation_grant.xml
	// END virtual path
	public List<File> downloadNewInvititationGrants() {
		// Returns null rather than an empty list when the network is unavailable.
		if (!(UIDevice.currentDevice().networkAvailable(false))) { return null; }
		String inboxBasePath = ILPSharingRemotePathHelper.getInviteGrantDirectoryForCurrentUser();
		// A recursive listing of "inbox/groups/" also returns join-request files, rejection files
		// and possibly the folder key itself; the filtering keeps keys such as
		// "users/U/inbox/groups/G/invitation_grant.xml".
		List<String> urlList = getConnector().listFilesInFolder(inboxBasePath, true);

		Iterator<String> iterator = urlList.iterator();
		while (iterator.hasNext()) {
			String str = iterator.next();
			if (str.startsWith(inboxBasePath + ILPSharingTypes.SHARING_GROUP_JOIN_REQUEST_FOLDER_NAME)) {
				iterator.remove();
			}
			if (str.endsWith(ILPSharingTypes.SHARING_GROUP_REJECTION_FILE_NAME)) {
				iterator.remove();
			}
		}
		urlList.remove(inboxBasePath);

		logger.info("Downloading " + urlList.size() + " new invitation grants");
		List<File> documents = getConnector().downloadFiles(urlList);
		return documents;
	}


	// user/inbox/groups/group_ID/....
	public List<File> downloadRejectionFiles() {
		// start virtual path
		// <BUCKET>/users/<UUID>/inbox/groups/<GROUPID>/user_rejection.xml
		// END virtual path
		if (!(UIDevice.currentDevice().networkAvailable(false))) { return null; }
		// Mirrors the grant download but drops grant files instead of rejection files, keeping
		// keys ending in the rejection file name.
		String basePath = ILPSharingRemotePathHelper.getInviteGrantDirectoryForCurrentUser();
		List<String> urlList = getConnector().listFilesInFolder(basePath, true);
		Iterator<String> iterator = urlList.iterator();
		while (iterator.hasNext()) {
			String str = iterator.next();
			if (str.startsWith(basePath + ILPSharingTypes.SHARING_GROUP_JOIN_REQUEST_FOLDER_NAME)) {
				iterator.remove();
			}
			if (str.endsWith(ILPSharingTypes.SHARING_GROUP_INVITE_GRANT_FILE_NAME)) {
				iterator.remove();
			}
		}
		urlList.remove(basePath);

		logger.info("Downloading " + urlList.size() + " new group rejection files.");
		List<File> documents = downloadRejectionFiles(urlList);
		return documents;
	}

	// downloads each rejection file into a temp file named after its group id
	public List<File> downloadRejectionFiles(List<String> fileNameList) {
		List<File> docs = new ArrayList<File>();
		// Takes the text between "groups/" and "/user_rejection", e.g. "G1" from
		// "users/U/inbox/groups/G1/user_rejection.xml", giving a temp name like
		// "rejection<random>_G1_user_rejection.xml". With no match the id is empty and the suffix
		// becomes "__user_rejection.xml". The file name is hard-coded here, not taken from
		// ILPSharingTypes.
		Pattern pattern = Pattern.compile("(?<=groups/)(.*)(?=/user_rejection)");
		for (int i = 0; i < fileNameList.size(); i++) {
			try {
				Matcher matcher = pattern.matcher(fileNameList.get(i));
				String subStr = matcher.find() ? matcher.group() : "";
				docs.add(File.createTempFile("rejection", "_" + subStr + "_" + ILPSharingRemotePathHelper.getUserRejectionFileName()));
			} catch (Exception e) {
				logger.error("Could not download files, reason: " + e);
			}
		}
		// Remote keys and local target files are passed as two lists matched by position.
		return getConnector().downloadFiles(fileNameList, docs);
	}

	public List<String> listAllGroupInformationFiles() {
		String basePath = ILPSharingRemotePathHelper.getGroupMetaInfoDirectory();
		List<String> urlList = getConnector().listFilesInFolder(basePath, false);
		// Drops the folder key itself if the listing includes it.
		urlList.remove(basePath);
		return urlList;
	}

	public List<String> listFilesInFolder_recursive(String url, boolean recursive) {
		List<String> urlList = new ArrayList<String>();
		// Copied into a new ArrayList so callers get a list they can modify.
		urlList.addAll(getConnector().listFilesInFolder(url, recursive));
		return urlList;
	}


	public boolean uploadTransactionsFromOutboxDeleteOnSuccess(String adminId, String groupId, String transactionId, ILPGresObjectTranslator.S3SharingsInfoStruct sharingsInfoStruct) {
		// Source is the local outbox folder for this transaction and group; target is the admin's
		// remote transaction folder.
		String sourcePath = instance().sharingOutboxPathForGroupId_withTransactionId(groupId, transactionId);
		// S3Bucket/users/adminId/shared/groups/groupId/transactions/transactionId/
		String targetPath = ILPSharingRemotePathHelper.getTransactionDirectoryForAdminId_groupId_transactionId(adminId, groupId, transactionId);
		// Set before uploading, so the struct carries the remote path even if the upload fails.
		sharingsInfoStruct.setRemotePath(targetPath);	// set directory of sharingsInfoStruct to the remote transaction dir

		return uploadLocalFolder_toTarget_deleteAfterUpload(sourcePath, targetPath, true);
	}

	public String localOutboxPath() {
		// For temp folder "/tmp/s" this gives "/tmp/s/outbox".
		return String.format("%s/%s", localTempFolder(), ILPSharingTypes.SHARING_OUTBOX_FOLDER_NAME);
	}

	private String localTransactionsOutboxPath() {
		return String.format("%s/%s/", localOutboxPath(), ILPSharingTypes.SHARING_TRANSACTIONS_FOLDER_NAME);
	}

	// tmp/outbox/transactions/<TRANSACTION_UUID>/groups/<GROUP_ID>/
	public String sharingOutboxPathForGroupId_withTransactionId(String groupId, String transactionId) {
		// Laid out as outbox/transactions/<transactionId>/groups/<groupId>/, the transaction id
		// coming before the group, unlike the remote layout.
		return String.format("%s/%s/%s/%s/", localTransactionsOutboxPath(), transactionId, ILPSharingTypes.SHARING_GROUPS_FOLDER_NAME, groupId);
	}

	// tmp/inbox
	private String localInboxPath() {
		return String.format("%s/%s", localTempFolder(), ILPSharingTypes.SHARING_INBOX_FOLDER_NAME);
	}

	// tmp/inbox/transactionImports
	private String localInboxTransactionsPath() {
		return String.format("%s/%s", localInboxPath(), ILPSharingTypes.SHARING_TRANSACTION_IMPORT_FOLDER_NAME);
	}

	private String localTempFolder() {
		return getConnector().getLocalSharingTempFolder();
	}

	public boolean uploadFile(File fileUrl, String remotePath) {
		return getConnector().uploadFile(fileUrl, remotePath);
	}


	private boolean uploadLocalFolder_toTarget_deleteAfterUpload(String sourcePath, String targetPath, boolean deleteAfterUpload) {
		// Lists files recursively, but each target key uses only the file name, so
		// "source/a/x.zip" is uploaded as targetPath + "x.zip".
		List<File> list = (List<File>) FileUtils.listFiles(new File(sourcePath), TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);

		List<String> targetPaths = new ArrayList<String>();
		for (File file : list) {
			targetPaths.add(targetPath.concat(file.getName()));
		}

		boolean uploadSuccessful = getConnector().uploadFiles(list, targetPaths);

		// cleanDirectory empties sourcePath but keeps the folder; if cleaning fails, the method
		// still returns the upload's true result.
		if (uploadSuccessful && deleteAfterUpload) {
			try {

				FileUtils.cleanDirectory(new File(sourcePath));
				return true;
			} catch (IOException e) {
				logger.warn("Could not clean directory, reson: " + e);
			}
		}
		return uploadSuccessful;
	}


	public List<File> downloadTransactions(List<String> urlList) {
		List<File> unzippedFiles = new ArrayList<File>();
		for (String str : urlList) {
			// From "users/A/shared/groups/G/transactions/T/t.zip" this keeps
			// "/groups/G/transactions/T/t.zip", placed under "<temp>/inbox/transactionImports".
			// Without "/shared" in the key, substringAfter returns "" and the target is the import
			// folder itself.
			String relativePath = StringUtils.substringAfter(str, "/shared");
			unzippedFiles.add(new File(localInboxTransactionsPath(), relativePath));
		}
		return getConnector().downloadFiles(urlList, unzippedFiles);
	}


	public boolean deleteJoinRequest(String filePath) {
		List<String> fileArray = new ArrayList<String>();
		fileArray.add(filePath);
		// Deletes by exact path, unlike the two fragment-based deletes below.
		return getConnector().deleteFiles(fileArray);
	}

	public boolean deleteFileWithPathFragment(String filePath) {
		return getConnector().deleteFileWithPathFragment(filePath);
	}

	public boolean deleteFolderWithPathFragment(String folderPath) {
		// Lists every key under the folder recursively, then deletes them all as fragments.
		List<String> fileUrlList = listFilesInFolder_recursive(folderPath, true);
		return getConnector().deleteFilesWithPathFragment(fileUrlList);
	}

	public void unregisterSharing() {
		// The next getConnector call runs initialisation again; the singleton itself is kept.
		this.connector = null;
	}

	public String sharedDataPathForGroupId_withTransactionId(String groupId, String transactionId) {
		// Uses the cloud service's shared data directory, not the connector temp folder;
		// java.io.File drops the trailing slash, so the result looks like
		// "<shared>/groups/G/transactions/T".
		File sharedFolder = ILPBookRegistry.instance().getCloudService().getSharedDataDirectory();
		String formatted = String.format("%s/%s/%s/%s/", ILPSharingTypes.SHARING_GROUPS_FOLDER_NAME, groupId, ILPSharingTypes.SHARING_TRANSACTIONS_FOLDER_NAME, transactionId);
		return new File(sharedFolder, formatted).getAbsolutePath();
	}

}
