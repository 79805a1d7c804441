/*
 * Sends one invite code under invite_code for groupsJoin. It starts null.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * The invite code of the group to join.
 */
@ApiModel(description = "The invite code of the group to join.")
public class GroupsJoinRequest1 {
	/**
	 * Same key as in GroupsInspectRequest1, so one value can be used to inspect a group and then
	 * join it.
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
		return "GroupsJoinRequest1 {inviteCode=" + inviteCode + "}";
	}
}
