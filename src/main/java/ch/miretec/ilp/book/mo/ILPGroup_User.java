/*
 * Maps one row of a join table linking a group to a user, with the membership status and role kept
 * as integer codes. The two nested enums turn those codes into constants and back, each through a
 * code-to-constant map built once when the enum loads. The group and user getters reload their
 * entity through the persistence manager before returning it. A static helper turns the older
 * group member state into the new status enum.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = ILPGroup_User.TABLE_NAME)
public class ILPGroup_User
{
	public static final String TABLE_NAME = "Z_GROUP_USER";

	public static final String PK_FIELD_NAME = "Z_PK";

	public static final String GROUP_FK_FIELD_NAME = "Z_GROUPS";

	public static final String USER_FK_FIELD_NAME = "Z_USERS";

	public static final String STATUS_FIELD_NAME = "ZSTATUS";

	public static final String ROLE_FIELD_NAME = "ZROLE";

	private static ILogger logger = ILPLogManager.getLogger(ILPGroup_User.class);

	/**
	 * Generated by the database on insert, so it stays null until the row has been created.
	 */
	@DatabaseField(generatedId = true, index = true, columnName = PK_FIELD_NAME)
	private Integer pk;

	/**
	 * A plain foreign field without auto-refresh, so after a query it may hold only the key;
	 * getILPGroup refreshes it before handing it out.
	 */
	@DatabaseField(foreign = true, index = true, columnName = GROUP_FK_FIELD_NAME)
	private ILPGroup group;

	@DatabaseField(foreign = true, index = true, columnName = USER_FK_FIELD_NAME)
	private ILPUser user;

	/**
	 * Holds MembershipStatus.getCode(), or null when no status was ever set.
	 */
	@DatabaseField(canBeNull = true, index = true, columnName = STATUS_FIELD_NAME)
	private Integer status;

	/**
	 * Holds MembershipRole.getCode(), or null when no role was ever set.
	 */
	@DatabaseField(canBeNull = true, index = true, columnName = ROLE_FIELD_NAME)
	private Integer role;

	/**
	 * ORMLite builds rows read from the table through this no-argument constructor.
	 */
	public ILPGroup_User()
	{

	}

	/**
	 * Sets only the two links; status and role stay null until their setters run.
	 */
	public ILPGroup_User(ILPGroup group, ILPUser user)
	{
		this.group = group;
		this.user = user;
	}

	/**
	 * Refreshes the linked group on every call, which costs a database read each time.
	 */
	public ILPGroup getILPGroup()
	{
		ILPPersistenceManager.instance().refreshGroup(this.group);
		return this.group;
	}

	public ILPUser getUser()
	{
		ILPPersistenceManager.instance().refreshUser(this.user);
		return this.user;
	}

	/**
	 * Converts the stored code through the Integer lookup; a null or unmapped code comes back as
	 * null.
	 */
	public MembershipStatus getStatus()
	{
		return MembershipStatus.get(this.status);
	}

	public MembershipRole getRole()
	{
		return MembershipRole.get(this.role);
	}

	public void setGroup(ILPGroup group)
	{
		this.group = group;
	}

	public void setUser(ILPUser user)
	{
		this.user = user;
	}

	/**
	 * Requires a non-null status, since the code is read from it directly.
	 */
	public void setStatus(MembershipStatus status)
	{
		this.status = status.getCode();
	}

	public void setRole(MembershipRole role)
	{
		this.role = role.getCode();
	}

	/**
	 * For example, (GROUP_MEMBER_STATE_REMOVED, true) gives MEMBERSHIP_STATUS_LEFT (code 4), and
	 * with false it gives MEMBERSHIP_STATUS_REMOVED (code 5). MEMBERSHIP_STATUS_INVITED is never
	 * produced here.
	 */
	public static MembershipStatus statusForOldGroupMemberState(ILPGroup.GroupMemberState state, boolean goLeft)
	{
		MembershipStatus status;
		switch (state) {
			case GROUP_MEMBER_STATE_JOINED:
				status = MembershipStatus.MEMBERSHIP_STATUS_JOINED;
				break;
			case GROUP_MEMBER_STATE_LEFT:
				status = MembershipStatus.MEMBERSHIP_STATUS_LEFT;
				break;
			case GROUP_MEMBER_STATE_PENDING:
				status = MembershipStatus.MEMBERSHIP_STATUS_REQUESTED;
				break;
			case GROUP_MEMBER_STATE_REJECTED:
				status = MembershipStatus.MEMBERSHIP_STATUS_REJECTED;
				break;
			case GROUP_MEMBER_STATE_REMOVED:
				status = goLeft ? MembershipStatus.MEMBERSHIP_STATUS_LEFT : MembershipStatus.MEMBERSHIP_STATUS_REMOVED;
				break;
			default:
				status = MembershipStatus.MEMBERSHIP_STATUS_UNDEFINED;
				break;
		}
		return status;
	}

	public enum MembershipStatus
	{
		MEMBERSHIP_STATUS_UNDEFINED(0), MEMBERSHIP_STATUS_JOINED(1), MEMBERSHIP_STATUS_REQUESTED(2), MEMBERSHIP_STATUS_INVITED(
				3), MEMBERSHIP_STATUS_LEFT(
						4), MEMBERSHIP_STATUS_REMOVED(5), MEMBERSHIP_STATUS_REJECTED(6);

		/**
		 * Filled once, in the static block below. Codes must stay unique, or a later constant
		 * would replace an earlier one.
		 */
		private static final Map<Integer, MembershipStatus> lookup = new HashMap<Integer, MembershipStatus>();

		static {
			for (MembershipStatus s : EnumSet.allOf(MembershipStatus.class))
				lookup.put(s.getCode(), s);
		}

		private int code;

		private MembershipStatus(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		public static MembershipStatus get(Integer code)
		{
			try {
				return lookup.get(code);
			}
			catch (Exception e) {
				return MembershipStatus.MEMBERSHIP_STATUS_UNDEFINED;
			}
		}

		/**
		 * Parses text such as "4" to MEMBERSHIP_STATUS_LEFT. A number with no entry, such as "9",
		 * quietly gives UNDEFINED. Non-numeric or null text throws NumberFormatException, which is
		 * logged before returning UNDEFINED.
		 */
		public static MembershipStatus get(String code)
		{
			try {
				int ic = Integer.parseInt(code);
				MembershipStatus status = lookup.get(ic);
				return status == null ? MEMBERSHIP_STATUS_UNDEFINED : status;
			}
			catch (Exception e) {
				logger.error("Undefined MembershipStatus code: " + code + ", defaulting to " + MEMBERSHIP_STATUS_UNDEFINED.name());
				return MEMBERSHIP_STATUS_UNDEFINED;
			}
		}
	};

	public enum MembershipRole
	{
		MEMBERSHIP_ROLE_UNDEFINED(0), MEMBERSHIP_ROLE_OWNER(1), MEMBERSHIP_ROLE_ADMINISTRATOR(2), MEMBERSHIP_ROLE_MEMBER(3);

		private static final Map<Integer, MembershipRole> lookup = new HashMap<Integer, MembershipRole>();

		static {
			for (MembershipRole r : EnumSet.allOf(MembershipRole.class))
				lookup.put(r.getCode(), r);
		}

		private int code;

		private MembershipRole(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return code;
		}

		/**
		 * Like the status lookup, a null or unmapped code returns null from the map rather than
		 * UNDEFINED.
		 */
		public static MembershipRole get(Integer code)
		{
			try {
				return lookup.get(code);
			}
			catch (Exception e) {
				return MembershipRole.MEMBERSHIP_ROLE_UNDEFINED;
			}
		}

		/**
		 * "1" gives MEMBERSHIP_ROLE_OWNER, "7" gives UNDEFINED without a log entry, and unparsable
		 * text is logged and also gives UNDEFINED.
		 */
		public static MembershipRole get(String code)
		{
			try {
				int ic = Integer.parseInt(code);
				MembershipRole role = lookup.get(ic);
				return role == null ? MEMBERSHIP_ROLE_UNDEFINED : role;
			}
			catch (Exception e) {
				logger.error("Undefined MembershipRole code: " + code + ", defaulting to " + MEMBERSHIP_ROLE_UNDEFINED.name());
				return MEMBERSHIP_ROLE_UNDEFINED;
			}
		}
	};

}
