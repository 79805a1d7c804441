/*
 * Holds the list of memberships of a group under the JSON key members. The list starts null, so a
 * reply without the key gives null, not an empty list.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * The memberships of a group.
 */
@ApiModel(description = "The memberships of a group.")
public class GroupMemberInfoDTO1 {
	/**
	 * Its key is members, whereas FullGroupInfoDTO1 uses memberships for a list of the same
	 * element type.
	 */
	@SerializedName("members")
	private List<MembershipDTO1> members = null;

	public List<MembershipDTO1> getMembers() {
		return members;
	}

	public void setMembers(List<MembershipDTO1> members) {
		this.members = members;
	}

	@Override
	public String toString() {
		return "GroupMemberInfoDTO1 {members=" + members + "}";
	}
}
