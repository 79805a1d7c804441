/*
 * Builds relative remote storage keys for sharing by joining fixed folder segments, cloud ids,
 * group ids, invite codes and file names, and every method that returns a folder ends it with "/".
 * Everything grows from two roots: "global/invites/" for published invitations and
 * "users/<cloudId>/" for each user's synch, shared and inbox trees. Methods without a cloud id
 * parameter read the current user's id from ILPSharingService's connector on each call, so their
 * result follows whichever connector is current. The variants taking a cloud or admin id build
 * paths for other users without touching the connector.
 */
package ch.miretec.ilp.book.cl;

public class ILPSharingRemotePathHelper {

	private static final String INVITES_DIR = ILPSharingTypes.SHARING_INVITES_FOLDER_NAME +  "/";
	private static final String GLOBAL_DIR = "global/";
	private static final String USER_DATA_DIR = "UserData/";
	private static final String SYNCH_DIR = "synch/";
	private static final String SHARED_DIR = "shared/";
	private static final String GROUPS_DIR = "groups/";
	private static final String META_DIR = ILPSharingTypes.SHARING_GROUPS_METAFOLDER_NAME + "/";
	private static final String INBOX_DIR = ILPSharingTypes.SHARING_INBOX_FOLDER_NAME + "/";
	private static final String JOINREQUESTS_DIR = ILPSharingTypes.SHARING_GROUP_JOIN_REQUEST_FOLDER_NAME + "/";
	private static final String USERS_DIR = "users/";
	private static final String TRANSACTIONS_DIR = "transactions/";
	private static final String MEMBERS_DIR = "members/";


	/**
	 * Always "global/invites/", shared by all users rather than placed under any one user's
	 * folder.
	 */
	public static String getInvitesDirectory() {
		return GLOBAL_DIR + INVITES_DIR;
	}

	/**
	 * The caller supplies the extension, e.g. "ABC123.xml" gives "global/invites/ABC123.xml".
	 */
	public static String getInviteFilePath(String inviteFileName) {
		return getInvitesDirectory() + inviteFileName;
	}

	/**
	 * Returns only the bare file name, not a path; the service uses it to name local temp files.
	 */
	public static String getUserRejectionFileName() {
		return ILPSharingTypes.SHARING_GROUP_REJECTION_FILE_NAME;
	}


	/// base user folder
	public static String getUserDirectory() {
		// For a current id "U" this gives "users/U/", the prefix of every current-user path below.
		return USERS_DIR + ILPSharingService.instance().getConnector().getMyCloudId() + "/";
	}

	public static String getUserDirectoryForCloudId(String cloudID) {
		return USERS_DIR + cloudID + "/";
	}


	/// user data folder
	public static String getUserDataDirectory() {
		return getUserDirectory() + USER_DATA_DIR;
	}


	public static String getSynchDirectory() {
		return getUserDirectory() + SYNCH_DIR;
	}

	/// shared directory
	public static String getSharedDirectory() {
		return getUserDirectory() +  SHARED_DIR;
	}

	public static String getSharedDirectoryForCloudId(String cloudId) {
		return getUserDirectoryForCloudId(cloudId) + SHARED_DIR;
	}

	// inbox/groups/join_requests/inviteCode
	public static String getJoinRequestsDirectoryForInviteCode(String inviteCode) {
		// For user "U" and code "ABC123" this gives "users/U/inbox/groups/join_requests/ABC123/".
		return getUserDirectory() + INBOX_DIR + GROUPS_DIR + JOINREQUESTS_DIR + inviteCode + "/";
	}

	public static String getJoinRequestsDirectoryForUser_withInviteCode(String cloudId, String inviteCode) {
		return getUserDirectoryForCloudId(cloudId) + INBOX_DIR + GROUPS_DIR + JOINREQUESTS_DIR + inviteCode + "/";
	}

	//return inbox/groups/join_requests/inviteCode/inviteeId.xml
	public static String getJoinRequestsFilePathForAdminId_inviteCode_inviteeId(String adminId, String inviteCode, String inviteeId) {
		// With ("A", "ABC123", "B") this gives "users/A/inbox/groups/join_requests/ABC123/B.xml",
		// so each invitee has one request file per admin and code.
		return getUserDirectoryForCloudId(adminId) + INBOX_DIR + GROUPS_DIR + JOINREQUESTS_DIR + inviteCode + "/" + inviteeId + ".xml";
	}


	public static String getInviteGrantDirectoryForCurrentUser() {
		return getInviteGrantDirectory_forCloudId(ILPSharingService.instance().getConnector().getMyCloudId());
	}

	public static String getInviteGrantDirectory_forCloudId(String cloudId) {
		// Returns "users/<id>/inbox/groups/", the parent of both the join_requests folder and the
		// per-group folders holding grant and rejection files. The service therefore filters
		// listings of it by name.
		return getUserDirectoryForCloudId(cloudId) + INBOX_DIR + GROUPS_DIR;
	}


	public static String getInviteGrantFilePathForCurrentUser_inGroupWithId(String groupId) {
		return getInviteGrantFilePathForUser_inGroupWithId(ILPSharingService.instance().getConnector().getMyCloudId(), groupId);
	}
	public static String getInviteGrantFilePathForUser_inGroupWithId(String cloudId, String groupId) {
		// Grant and rejection files for a group share the folder "inbox/groups/<groupId>/" and
		// differ only by file name.
		return getUserDirectoryForCloudId(cloudId) + INBOX_DIR + GROUPS_DIR + groupId + "/" + ILPSharingTypes.SHARING_GROUP_INVITE_GRANT_FILE_NAME;
	}

	public static String getUserRejectionFilePathForUser_inGroupWithId(String cloudId, String groupId) {
		return getUserDirectoryForCloudId(cloudId) + INBOX_DIR + GROUPS_DIR + groupId + "/" + ILPSharingTypes.SHARING_GROUP_REJECTION_FILE_NAME;
	}

	// user/shared/groups/meta
	public static String getGroupMetaInfoDirectory() {
		// The meta folder sits under "shared/groups/" beside the per-group folders, e.g.
		// "users/U/shared/groups/meta/".
		return getSharedDirectory() +  GROUPS_DIR + META_DIR;
	}

	public static String getGroupMetaInfoFilePathForGroupId(String groupId) {
		return getGroupMetaInfoDirectory() + groupId + ".xml";
	}

	//user/shared/groups/groupId
	public static String getGroupDirectoryForCurrentUserWithGroupId(String groupId) {
		// Resolves the current id and delegates, so the result matches
		// getGroupDirectoryForCloudId_groupId for that id.
		return getGroupDirectoryForCloudId_groupId(ILPSharingService.instance().getConnector().getMyCloudId(), groupId);
	}

	public static String getGroupDirectoryForCloudId_groupId(String cloudId, String groupId) {
		return getSharedDirectoryForCloudId(cloudId) +  GROUPS_DIR + groupId + "/";
	}


	public static String getTransactionsDirectoryForAdminId_groupId(String adminId, String groupId) {
		return getGroupDirectoryForCloudId_groupId(adminId, groupId) + TRANSACTIONS_DIR;
	}

	// user/shared/groups/groupId/transactions/transactionId
	public static String getTransactionDirectoryForAdminId_groupId_transactionId(String adminId, String groupId, String transactionId) {
		// With ("A", "G", "T") this gives "users/A/shared/groups/G/transactions/T/".
		return getTransactionsDirectoryForAdminId_groupId(adminId, groupId) + transactionId + "/";
	}

	// user/shared/groups/groupId/members
	public static String getGroupMemberDirectoryForGroupId(String groupId) {
		return getGroupDirectoryForCurrentUserWithGroupId(groupId) + MEMBERS_DIR;
	}

	// user/shared/groups/groupId/members/memberId.xml
	public static String getGroupMemberFilePathForUser(String groupId, String memberId) {
		// The folder is always taken from the current user's group tree; memberId only picks the
		// file, e.g. "users/U/shared/groups/G/members/M.xml".
		return getGroupDirectoryForCurrentUserWithGroupId(groupId) + MEMBERS_DIR + memberId + ".xml";
	}
}
