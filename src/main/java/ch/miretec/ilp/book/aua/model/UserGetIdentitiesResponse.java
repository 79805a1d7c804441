/*
 * Wraps a reply that reports the overall result in globalResponse. The identity details come in
 * one nested object, not a list, read from "user_get_identity_detail_response".
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Reply with the identities of a user.
 */
@ApiModel(description = "Reply with the identities of a user.")
public class UserGetIdentitiesResponse {
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	/**
	 * The JSON key and the field name say "Identity" in the singular, while the type is
	 * GetUserIdentitiesDetailResponse. The getter and setter follow the field name.
	 */
	@SerializedName("user_get_identity_detail_response")
	private GetUserIdentitiesDetailResponse userGetIdentityDetailResponse = null;

	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	public GetUserIdentitiesDetailResponse getUserGetIdentityDetailResponse() {
		return userGetIdentityDetailResponse;
	}

	public void setUserGetIdentityDetailResponse(GetUserIdentitiesDetailResponse userGetIdentityDetailResponse) {
		this.userGetIdentityDetailResponse = userGetIdentityDetailResponse;
	}

	@Override
	public String toString() {
		return "UserGetIdentitiesResponse {globalResponse=" + globalResponse + ", userGetIdentityDetailResponse=" + userGetIdentityDetailResponse + "}";
	}
}
