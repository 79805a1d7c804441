/*
 * Describes one sharing group in nine fields that Gson maps to snake_case keys. Type and deleted
 * are boxed, so each can be null when the JSON lacks it. The created_at and last_update times stay
 * as the strings received, with no parsing or time zone handling here. The same fields start null
 * and remain so until they are set or read.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A sharing group.
 */
@ApiModel(description = "A sharing group.")
public class GroupDTO1 {
	@SerializedName("group_id")
	private String groupId = null;

	@SerializedName("name")
	private String name = null;

	/**
	 * Set from group_invite_code, the same kind of value that GroupsInspectRequest1 and
	 * GroupsJoinRequest1 send as invite_code.
	 */
	@SerializedName("group_invite_code")
	private String groupInviteCode = null;

	@SerializedName("encryption_key")
	private String encryptionKey = null;

	/**
	 * Free text, not an enum, so any encryption type string is kept unchanged.
	 */
	@SerializedName("encryption_type")
	private String encryptionType = null;

	/**
	 * Boxed Integer, so a missing type reads as null rather than 0.
	 */
	@SerializedName("type")
	private Integer type = null;

	/**
	 * Boxed Boolean, so a missing flag reads as null, not false.
	 */
	@SerializedName("deleted")
	private Boolean deleted = null;

	@SerializedName("created_at")
	private String createdAt = null;

	@SerializedName("last_update")
	private String lastUpdate = null;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupInviteCode() {
		return groupInviteCode;
	}

	public void setGroupInviteCode(String groupInviteCode) {
		this.groupInviteCode = groupInviteCode;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public String getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(String encryptionType) {
		this.encryptionType = encryptionType;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Returns a Boolean that may be null, so using it directly in a condition throws
	 * NullPointerException when the flag was never set.
	 */
	public Boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Returned as the raw string received; callers parse it themselves if they need a time value.
	 */
	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Lists all nine fields in declaration order.
	 */
	@Override
	public String toString() {
		return "GroupDTO1 {groupId=" + groupId + ", name=" + name + ", groupInviteCode=" + groupInviteCode + ", encryptionKey=" + encryptionKey + ", encryptionType=" + encryptionType + ", type=" + type + ", deleted=" + deleted + ", createdAt=" + createdAt + ", lastUpdate=" + lastUpdate + "}";
	}
}
