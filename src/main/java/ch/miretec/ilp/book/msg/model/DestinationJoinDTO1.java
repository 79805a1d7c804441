/*
 * One entry of a join request: the destination uid, the member's identity and the permissions to
 * grant, each under a snake_case JSON name. Every field starts null.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Joins a member to a destination.
 */
@ApiModel(description = "Joins a member to a destination.")
public class DestinationJoinDTO1 {
	/**
	 * No SerializedName renames these constants, so their JSON text is the constant name itself:
	 * READ, WRITE or READWRITE.
	 */
	public enum PermissionsEnum {
		READ, WRITE, READWRITE;

		/** @return the constant of that name, null for an unknown one */
		public static PermissionsEnum fromValue(String text) {
			// The match is exact and case-sensitive, so "read" gives null. A null text also gives
			// null, because name().equals(null) is false.
			for (PermissionsEnum b : values()) {
				if (b.name().equals(text)) {
					return b;
				}
			}
			return null;
		}
	}

	@SerializedName("destination_uid")
	private String destinationUid = null;

	@SerializedName("permissions")
	private PermissionsEnum permissions = null;

	@SerializedName("member_identity")
	private IdentityDTO1 memberIdentity = null;

	public String getDestinationUid() {
		return destinationUid;
	}

	public void setDestinationUid(String destinationUid) {
		this.destinationUid = destinationUid;
	}

	public PermissionsEnum getPermissions() {
		return permissions;
	}

	public void setPermissions(PermissionsEnum permissions) {
		this.permissions = permissions;
	}

	public IdentityDTO1 getMemberIdentity() {
		return memberIdentity;
	}

	public void setMemberIdentity(IdentityDTO1 memberIdentity) {
		this.memberIdentity = memberIdentity;
	}

	@Override
	public String toString() {
		return "DestinationJoinDTO1 {destinationUid=" + destinationUid + ", permissions=" + permissions + ", memberIdentity=" + memberIdentity + "}";
	}
}
