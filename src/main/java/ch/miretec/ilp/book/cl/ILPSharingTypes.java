/*
 * Holds the constants the sharing code builds its paths from: folder and file names that
 * ILPSharingRemotePathHelper and ILPSharingService join into remote keys and local temp paths. It
 * also holds XML element names and two fixed lengths. Being compile-time String and int constants,
 * they are inlined into the classes that use them, so changing one needs those classes recompiled.
 */
package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

public class ILPSharingTypes {

	private static ILogger logger = ILPLogManager.getLogger(ILPSharingTypes.class);
	
	/**
	 * The path helper and service also hard-code "shared/" and "/shared", so changing this
	 * constant does not move those paths.
	 */
	public static final String SHARING_FOLDER_NAME = "shared";
	public static final String SHARING_GROUPS_FOLDER_NAME = "groups";
	public static final String SHARING_GROUPS_LIST_FILE_NAME = "member_in_groups.xml";
	public static final String SHARING_GROUPS_METAFOLDER_NAME = "meta";
	public static final String SHARING_USER_TOPICS_FILE_NAME = "userTopics.xml";
	public static final String SHARING_MEMBERS_LIST_FILE_NAME = "members.xml";
	public static final String SHARING_ANSWERS_FILE_NAME = "answers.xml";
	public static final String SHARING_NOTES_FILE_NAME = "notes.xml";
	public static final String SHARING_PERMISSIONS_FILE_NAME = "permissions.xml";
	public static final String SHARING_SCENARIOS_FILE_NAME = "scenarios.xml";
	public static final String SHARING_INVITES_FOLDER_NAME = "invites";
	public static final int SHARING_GROUP_INVITATION_CODE_LENGTH = 6;
	public static final int SHARING_GROUP_ENCRYPTION_KEY_LENGTH = 12;
	public static final String SHARING_INBOX_FOLDER_NAME = "inbox";
	/**
	 * Also used as the name suffix that separates grant files from rejection files in inbox
	 * listings.
	 */
	public static final String SHARING_GROUP_INVITE_GRANT_FILE_NAME = "invitation_grant.xml";
	/**
	 * The service's rejection regex hard-codes "user_rejection", so a new name here must be
	 * matched there.
	 */
	public static final String SHARING_GROUP_REJECTION_FILE_NAME = "user_rejection.xml";
	public static final String SHARING_BUCKET_PATH_PREFIX = "${bucket}";
	public static final String SHARING_HOME_PATH_PREFIX = "~";
	public static final String SHARING_FULL_PATH_PREFIX = "${fullPath}";
	public static final String SHARING_ANNOUCEMENT_FILE_NAME = "announcement";

	/**
	 * Used both in join-request paths and as the prefix filter that keeps join requests out of
	 * grant and rejection downloads.
	 */
	public static final String SHARING_GROUP_JOIN_REQUEST_FOLDER_NAME = "join_requests";
	public static final String SHARING_GROUP_JOIN_REQUEST_FILE_NAME = "join_request.xml";
	public static final String SHARING_GROUP_INVITE_EXPIRE_ELEMENT_NAME = "expirationDate";
	public static final String SHARING_GROUP_INVITATION_ELEMENT_NAME = "groupInvitation";
	public static final String SHARING_GROUP_INVITE_GRANT_ELEMENT_NAME = "invitationGrant";
	public static final String SHARING_GROUP_REJECTION_ELEMENT_NAME = "iuserRejection";
	public static final String SHARING_GROUP_INFORMATION_ELEMENT_NAME = "groupInformation";
	public static final String SHARING_GROUP_MEMEBERS_ELEMENT_NAME = "groupMembers";
	public static final String SHARING_MEMBER_OF_GROUPS_ELEMENT_NAME = "memberOfGroups";
	public static final String SHARING_JOIN_GROUP_REQUEST_ELEMENT_NAME = "joinGroupRequest";


	public static final String SHARING_TRANSACTION_IMPORT_FOLDER_NAME = "transactionImports";

	/**
	 * Both transaction constants are "transactions"; this one drives the local outbox and
	 * shared-data paths, while remote transaction keys use the path helper's own literal.
	 */
	public static final String SHARING_TRANSACTIONS_FOLDER_NAME = "transactions";
	public static final String SHARING_TRANSACTION_FOLDER_NAME = "transactions";
	public static final String SHARING_OUTBOX_FOLDER_NAME = "outbox";

}
