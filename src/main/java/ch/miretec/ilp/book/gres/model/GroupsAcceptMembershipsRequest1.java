/*
 * Names one group and the subjects to accept into it; groupsAcceptMemberships posts it. Both
 * fields start null and are sent as group_id and subjects.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Subjects to accept into a group.
 */
@ApiModel(description = "Subjects to accept into a group.")
public class GroupsAcceptMembershipsRequest1 {
	@SerializedName("group_id")
	private String groupId = null;

	/**
	 * Holds plain subject strings, not membership objects. For example, two entries ask to accept
	 * two subjects into the one group.
	 */
	@SerializedName("subjects")
	private List<String> subjects = null;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public List<String> getSubjects() {
		return subjects;
	}

	public void setSubjects(List<String> subjects) {
		this.subjects = subjects;
	}

	@Override
	public String toString() {
		return "GroupsAcceptMembershipsRequest1 {groupId=" + groupId + ", subjects=" + subjects + "}";
	}
}
