/*
 * Models a sharing group stored in ZILPGROUP and links it to the membership, course and key
 * services around it. Admin and member states are kept as integer codes, which the nested enums
 * map back to localized labels and CSS classes. The group id and the symmetric group key are
 * stored encrypted and pass through ILPBookSettingsHelper in their getters and setters. Members,
 * requesters and granted courses are not fields: each of those getters queries ILPCourseManager,
 * and additions create join rows through ILPPersistenceManager DAOs.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPGroup.TABLE_NAME)
public class ILPGroup extends AbstractCoreDataModel {

	// Admin state of the group
	public static enum GroupAdminState {
		/**
		 * Each constant carries its persisted code, a message key that LocalizedString resolves on
		 * every getLocalizable call, and a CSS class. TRANSITION reuses the closed CSS class, so
		 * it renders like CLOSED.
		 */
		GROUP_ADMIN_STATE_UNKNOWN(0, "sharing.label.group.unknown", "statusGroupUnknown"),
		GROUP_ADMIN_STATE_OPEN(1, "sharing.label.group.open", "statusGroupOpen"),
		GROUP_ADMIN_STATE_CLOSED(2, "sharing.label.group.closed", "statusGroupClosed"),
		GROUP_ADMIN_STATE_TRANSITION(3, "sharing.label.group.transition", "statusGroupClosed");
		
		/**
		 * Reverse index from code to constant, filled once in the static block. Codes must stay
		 * unique, because a duplicate would overwrite the earlier entry.
		 */
		private static final Map<Integer, GroupAdminState> lookup = new HashMap<Integer, GroupAdminState>();
		
		static {
			for(GroupAdminState s : EnumSet.allOf(GroupAdminState.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private int code; 
		private String localizable;
		private String cssClass;
		
		private GroupAdminState(int code, String localizable, String cssClass) {
			this.code = code;
			this.localizable = localizable;
			this.cssClass = cssClass;
			
		}
		
		public String getLocalizable() {
			return LocalizedString.getInstance().lookup(this.localizable);
		}

		public String getCssClass() {
			return cssClass;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Returns null for a code with no constant, for example 7.
		 */
		public static GroupAdminState get(int code) {
			return lookup.get(code);
		}

		/**
		 * Integer.parseInt throws NumberFormatException on non-numeric text and on null. A number
		 * with no constant yields null.
		 */
		public static GroupAdminState get(String code) {
			int c = Integer.parseInt(code);
			return lookup.get(c);
		}
	};
	
	// Membership state of requesting user 
	public static enum GroupMemberState {
		/**
		 * getGroupMemberStateOfUser never returns REQUEST_UNSENT, and it returns UNKNOWN only as
		 * its fallback.
		 */
		GROUP_MEMBER_STATE_PENDING(0, "sharing.label.group.pending", "statusGroupPending"),
		GROUP_MEMBER_STATE_JOINED(1, "sharing.label.group.joined", "statusGroupJoined"),
		GROUP_MEMBER_STATE_LEFT(2, "sharing.label.group.left", "statusGroupLeft"),
		GROUP_MEMBER_STATE_REQUEST_UNSENT(3, "sharing.label.group.request.unsent", "statusGroupRequestUnsent"),
		GROUP_MEMBER_STATE_UNKNOWN(4, "sharing.label.group.unknwon", "statusGroupUnknown"),
		GROUP_MEMBER_STATE_REMOVED(5, "sharing.label.group.removed", "statusGroupRemoved"),
		GROUP_MEMBER_STATE_REJECTED(6, "sharing.label.group.rejected", "statusGroupRejected");
		
		/**
		 * Same reverse index as GroupAdminState, so unmapped codes return null.
		 */
		private static final Map<Integer, GroupMemberState> lookup = new HashMap<Integer, GroupMemberState>();
		
		static {
			for(GroupMemberState s : EnumSet.allOf(GroupMemberState.class)) {
				lookup.put(s.getCode(), s);
			}
		}

		private int code; 
		private String localizable;
		private String cssClass;
		
		private GroupMemberState(int code, String localizable, String cssClass) {
			this.code = code;
			this.localizable = localizable;
			this.cssClass = cssClass;
			
		}
		
		public String getLocalizable() {
			return LocalizedString.getInstance().lookup(this.localizable);
		}

		public String getCssClass() {
			return cssClass;
		}
		
		public int getCode() {
			return code;
		}
		
		public static GroupMemberState get(int code) {
			return lookup.get(code);
		}

		public static GroupMemberState get(String code) {
			int c = Integer.parseInt(code);
			return lookup.get(c);
		}		
	};

	public final static String TABLE_NAME = "ZILPGROUP";
	
	public final static String CREATION_DATE_NAME = "ZCREATIONDATE";
	public final static String GROUP_ID_NAME = "ZGROUPID";
	public final static String INVITE_CODE_NAME = "ZINVITECODE";
	public final static String NAME_NAME = "ZNAME";
	public final static String ADMIN_FK_FIELD_NAME = "ZADMIN";
	// Encryption data for group and content
	public final static String ENCRYPTION_KEY_NAME = "ZENCRYPTIONKEY";
	public final static String PUBLIC_KEY_NAME = "ZPUBLICKEY";
	// Status for admin
	public final static String GROUP_ADMIN_STATE_NAME = "ZGROUPADMINSTATE";
	@Deprecated
	public final static String IS_OPEN_NAME = "ZIOPEN";
	// Status for member
	public final static String GROUP_MEMBER_STATE_NAME = "ZGROUPMEMBERSTATE";
	@Deprecated
	public final static String IS_ACTIVE_NAME = "ZISACTIVE";
	public final static String LASTUPDATE_NAME = "ZLASTUPDATE";
	
	

	private static ILogger logger = ILPLogManager.getLogger(ILPGroup.class);
	
	/**
	 * Defaults to construction time, so a new group always has a value for this non-null column.
	 * ORMLite replaces it with the stored value when it loads the row.
	 */
	@DatabaseField(columnName = CREATION_DATE_NAME, canBeNull = false)
    private DateTime creationDate = new DateTime();
	
	/*
	 * field is encrypted in the database; de/encryption is done in the getter and setter
	 */
	@DatabaseField(columnName = GROUP_ID_NAME, canBeNull = true, index = true)
    private String groupID = UUID.randomUUID().toString().toUpperCase();
	
	@DatabaseField(columnName = INVITE_CODE_NAME, canBeNull = true)
	private String inviteCode;
	
	@DatabaseField(columnName = LASTUPDATE_NAME, canBeNull = true)
	private DateTime lastUpdate;
	
	@DatabaseField(columnName = NAME_NAME, canBeNull = false, index = true)
	private String name;
	
	/**
	 * Loaded eagerly, up to three levels of foreign references, when the group is read. getAdmin
	 * prefers an owner from the membership table over this column.
	 */
	@DatabaseField(foreign = true, columnName = ADMIN_FK_FIELD_NAME, index = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPUser admin;
	
	/**
	 * Raw admin state code; when it is null, getGroupAdminState reports UNKNOWN.
	 */
	@DatabaseField(columnName = GROUP_ADMIN_STATE_NAME, canBeNull = true, index = true)
	private Integer groupAdminStateType;	
	
	/**
	 * Raw member state code; when it is null, getGroupMemberState reports UNKNOWN.
	 */
	@DatabaseField(columnName = GROUP_MEMBER_STATE_NAME, canBeNull = true, index = true)
	private Integer groupMemberStateType;	

	/*
	 * Group-Symmetric-Key used for en-decrypting group-content
	 */
	@DatabaseField(columnName = ENCRYPTION_KEY_NAME, canBeNull = true)
	private String groupEncryptionKey;

	/*
	 * Group public key PEM
	 */
	@DatabaseField(columnName = PUBLIC_KEY_NAME, canBeNull = true)
	private String publicKey;
	
	/**
	 * Used by ORMLite. The field initializers give a new group a creation date and a fresh
	 * upper-case UUID, and that UUID is assigned directly to groupID, not through setGroupID.
	 */
	public ILPGroup() {
		
	}

	/**
	 * Sets only the three given fields and saves nothing, so id, date and states keep their
	 * defaults.
	 */
	public ILPGroup(String inviteCode, String name, ILPUser admin) {
		this();
		this.inviteCode = inviteCode;
		this.name = name;
		this.admin = admin;
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Group id from database is encrypted with DB-secret.
	 * Therefore gained groupID is also encrypted.
	 * Method returns decrypted groupID for app-program use
	 * @return groupID
	 */
	public String getGroupID() {
		return ILPBookSettingsHelper.instance().decryptGroupID_forGroup(groupID, this);
	}

	/**
	 * Set passed groupID in the groupID field and encrypt it with a DB-Secret. 
	 * Encrypted groupID is stored in the database
	 * @param groupID groupID
	 */
	public void setGroupID(String groupID) {
		this.groupID = ILPBookSettingsHelper.instance().encryptGroupID_forGroup(groupID, this);
	}
	
	/**
	 * Returns the truncated decrypted group-id
	 */
	public String getGroupIDTruncated() {
		// Works on the decrypted id from getGroupID, not on the stored column.
		return StringHelper.truncateCIIDsFromString(getGroupID());
	}

	
	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	public DateTime getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(DateTime lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GroupAdminState getGroupAdminState() {
		// A null column yields UNKNOWN, but a stored code with no constant yields null.
		return groupAdminStateType != null ? GroupAdminState.get(groupAdminStateType.intValue()) : GroupAdminState.GROUP_ADMIN_STATE_UNKNOWN;
	}

	public Integer getGroupAdminStateType() {
		return this.groupAdminStateType;
	}

	public void setGroupAdminState(GroupAdminState state) {
		// state must be non-null, or getCode throws NullPointerException.
		this.groupAdminStateType = state.getCode();
	}

	public GroupMemberState getGroupMemberState() {
		return groupMemberStateType != null ? GroupMemberState.get(groupMemberStateType.intValue()) : GroupMemberState.GROUP_MEMBER_STATE_UNKNOWN;
	}

	public GroupMemberState getGroupMemberStateOfUser(ILPUser user) {
		// If there is no join row, or the row has no status, the result is UNKNOWN.
		ILPGroup_User gu = ILPCourseManager.instance().fetchGroupUserByGroupAndUser(this, user);
		if(gu == null || gu.getStatus() == null) {
			return GroupMemberState.GROUP_MEMBER_STATE_UNKNOWN;
		}
		GroupMemberState gmstate = GroupMemberState.GROUP_MEMBER_STATE_UNKNOWN;
		// Invited and requested both map to PENDING, so callers cannot tell the two apart. Any
		// status not listed falls to UNKNOWN.
		switch(gu.getStatus()) {
		case MEMBERSHIP_STATUS_INVITED:
			gmstate = GroupMemberState.GROUP_MEMBER_STATE_PENDING;
			break;
		case MEMBERSHIP_STATUS_JOINED:
			gmstate = GroupMemberState.GROUP_MEMBER_STATE_JOINED;
			break;
		case MEMBERSHIP_STATUS_LEFT:
			gmstate = GroupMemberState.GROUP_MEMBER_STATE_LEFT;
			break;
		case MEMBERSHIP_STATUS_REMOVED:
			gmstate = GroupMemberState.GROUP_MEMBER_STATE_REMOVED;
			break;
		case MEMBERSHIP_STATUS_REQUESTED:
			gmstate = GroupMemberState.GROUP_MEMBER_STATE_PENDING;
			break;
		case MEMBERSHIP_STATUS_REJECTED:
			gmstate = GroupMemberState.GROUP_MEMBER_STATE_REJECTED;
			break;
		default:
			gmstate = GroupMemberState.GROUP_MEMBER_STATE_UNKNOWN;
			break;		
		}
		
		return gmstate;
	}
	
	
	
	public Integer getGroupMemberStateType() {
		return this.groupMemberStateType;
	}

	public void setGroupMemberState(GroupMemberState state) {
		this.groupMemberStateType = state.getCode();
	}

	public DESEncrypter createDESEncrypterForGroup() {
		// Returns null when no key is found in either place or when DESEncrypter construction
		// throws, so callers must check for null.
		DESEncrypter des = null;
		String gk = getGroupEncryptionKey();
		if(gk != null) {
			try {
				des = new DESEncrypter(gk, ILPBookSettingsHelper.instance().getGlobalSharingEncryptionIV());
			} catch (Exception e) {
				logger.error("Could no create DES Encrypter fo group " + this + ", reason: " + e);
			}
		} else {
			logger.warn("Cannot create des encryptor. Empty group-key");
		}
		return des;
	}

	public String getGroupEncryptionKey() {
		String gk = null;
		// A null or empty column skips decryption. A null or empty decryption result is treated
		// the same way, so both cases fall through to the keychain lookup.
		if(this.groupEncryptionKey != null && this.groupEncryptionKey.length() > 0) {
			gk = ILPBookSettingsHelper.instance().decryptGroupString(this.groupEncryptionKey);
		} 
		if(gk == null || gk.length() == 0) {
			logger.info("group encryption key for group: " + this + " in database is not invalid - checking for key in keychain");
			// The keychain lookup gets the raw stored groupID field, not the decrypted value from
			// getGroupID.
			gk = ILPBookSettingsHelper.instance().getGroupEncryptionKey_forGroup(groupID);
		}
		return gk;
	}

	public void setGroupEncryptionKey(String groupEncryptionKey) {
		// The field holds whatever encryptGroupString returns, and getGroupEncryptionKey later
		// passes that value to decryptGroupString.
		this.groupEncryptionKey = ILPBookSettingsHelper.instance().encryptGroupString(groupEncryptionKey);
	}

	public ILPUser getAdmin() {
		// The admin of the group is the owner in the join_table group_user
		List<ILPUser> owners = ILPCourseManager.instance().fetchUsersOfGroup_membershipRole(this, ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_OWNER);
		// With several owners, the first row returned wins. A null or empty list falls back to the
		// admin column.
		if(owners != null && owners.size() != 0) {
			return owners.get(0);
		}
		// Otherwise the initially written admin is returned
		return admin;
	}

	public void setAdmin(ILPUser admin) {
		this.admin = admin;
	}

	public void addUserObject(ILPUser user) throws SQLException {
		ILPUser groupAdmin = this.getAdmin();
		// Adds the row only if the user list could be read, the user is not already in it and the
		// user is not the admin; adding the admin again creates nothing. The check uses
		// List.contains, so it relies on ILPUser.equals, and getUsers runs its query twice.
		if(this.getUsers() != null && !this.getUsers().contains(user) && (groupAdmin == null || !groupAdmin.equals(user))) {
			ILPGroup_User group_user = new ILPGroup_User(this, user);
			// The row is inserted at once, and a database failure reaches the caller as
			// SQLException.
			ILPPersistenceManager.instance().getGroupUserDao().create(group_user);
		}
	}

	@Override
	public String toString() {
		// Shows the groupID as stored in the field, not the decrypted value.
		return "ILPGroup [groupID=" + groupID + ", name=" + name + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the superclass hash with the stored groupID, which matches equals, since equals
		// checks super.equals and then that field.
		int result = super.hashCode();
		result = prime * result + ((groupID == null) ? 0 : groupID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPGroup other = (ILPGroup) obj;
		// Compares groupIDs in their stored form, so groups whose stored ids differ are unequal
		// even if both decrypt to the same value.
		if (groupID == null) {
			if (other.groupID != null)
				return false;
		} else if (!groupID.equals(other.groupID))
			return false;
		return true;
	}
	
	public List<ILPUser> getUsers() {
		return ILPCourseManager.instance().fetchUsersOfGroup(this);
	}
	
	public List<ILPUser> getRequestingUsers() {
		// Only REQUESTED memberships; getJoiningUsers adds INVITED to this filter.
		List<ILPGroup_User.MembershipStatus> status = Arrays.asList(ILPGroup_User.MembershipStatus.MEMBERSHIP_STATUS_REQUESTED);
		return ILPCourseManager.instance().fetchUsersOfGroup_membershipStatus(this, status);
	}

	public List<ILPUser> getJoiningUsers() {
		List<ILPGroup_User.MembershipStatus> status = Arrays.asList(ILPGroup_User.MembershipStatus.MEMBERSHIP_STATUS_INVITED, ILPGroup_User.MembershipStatus.MEMBERSHIP_STATUS_REQUESTED);
		return ILPCourseManager.instance().fetchUsersOfGroup_membershipStatus(this, status);
	}

	public List<ILPUser> getMembers() {
		// Only JOINED memberships, whereas getUsers calls a different query that takes no status
		// list.
		List<ILPGroup_User.MembershipStatus> status = Arrays.asList(ILPGroup_User.MembershipStatus.MEMBERSHIP_STATUS_JOINED);
		return ILPCourseManager.instance().fetchUsersOfGroup_membershipStatus(this, status);
	}

	public List<ILPCourseDef> getGrantedCourses() {
		return ILPCourseManager.instance().fetchGrantedCoursesOfGroup(this);
	}
	
	public void setGrantedCourses(List<ILPCourseDef> grantedCourses) {
		// Adds one join row per course and never removes existing ones. A failing insert is logged
		// and the loop moves on to the next course, and a null list throws NullPointerException.
		for(ILPCourseDef cd : grantedCourses) {
			try {
				ILPCourseDef_Group cdj = new ILPCourseDef_Group(cd, this);
				ILPPersistenceManager.instance().getCourseDefGroupDao().create(cdj);
			} catch (Exception e) {
				logger.warn("Could not create granted courses in group " + this + ", reason: " + e);
			}
		}
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
    
	public int getNumberOfSharedContents() {
		// Not implemented!
		return 0;
	}
	
	
	
}
