/*
 * Sends one invite code under invite_code for groupsInspect. It starts null.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * The invite code of the group to look up.
 */
@ApiModel(description = "The invite code of the group to look up.")
public class GroupsInspectRequest1 {
	/**
	 * Same key and type as GroupsJoinRequest1; only the endpoint it is posted to differs.
	 */
	@SerializedName("invite_code")
	private String inviteCode = null;

	public String getInviteCode() {
		return inviteCode;
	}

	public void setInviteCode(String inviteCode) {
		this.inviteCode = inviteCode;
	}

	@Override
	public String toString() {
		return "GroupsInspectRequest1 {inviteCode=" + inviteCode + "}";
	}
}
