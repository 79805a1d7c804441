/*
 * Lists the ids of groups to delete under group_ids; groupsDelete posts it. The list starts null.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Groups to delete.
 */
@ApiModel(description = "Groups to delete.")
public class GroupsDeleteRequest1 {
	/**
	 * Allows several ids in one request, which matches the many-group reply type of groupsDelete.
	 */
	@SerializedName("group_ids")
	private List<String> groupIds = null;

	public List<String> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(List<String> groupIds) {
		this.groupIds = groupIds;
	}

	@Override
	public String toString() {
		return "GroupsDeleteRequest1 {groupIds=" + groupIds + "}";
	}
}
