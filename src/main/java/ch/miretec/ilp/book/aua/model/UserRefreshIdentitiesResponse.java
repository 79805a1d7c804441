/*
 * Wraps the reply to an identity refresh: the overall result plus one UserDetailResponse that
 * holds the user and its result.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Reply with the user whose identities were refreshed.
 */
@ApiModel(description = "Reply with the user whose identities were refreshed.")
public class UserRefreshIdentitiesResponse {
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	/**
	 * Shares the JSON key "user_get_detail_response" with UserGetResponse. Here it holds a single
	 * object rather than a list, so JSON written for one type does not fit the other's field.
	 */
	@SerializedName("user_get_detail_response")
	private UserDetailResponse userGetDetailResponse = null;

	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	public UserDetailResponse getUserGetDetailResponse() {
		return userGetDetailResponse;
	}

	public void setUserGetDetailResponse(UserDetailResponse userGetDetailResponse) {
		this.userGetDetailResponse = userGetDetailResponse;
	}

	@Override
	public String toString() {
		return "UserRefreshIdentitiesResponse {globalResponse=" + globalResponse + ", userGetDetailResponse=" + userGetDetailResponse + "}";
	}
}
