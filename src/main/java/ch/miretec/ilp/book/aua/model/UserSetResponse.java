/*
 * Wraps the reply to storing users: the overall result in globalResponse and a list of
 * UserDetailResponse. Each entry holds a UserDTO and its own result.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Reply with the users as stored.
 */
@ApiModel(description = "Reply with the users as stored.")
public class UserSetResponse {
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	/**
	 * Uses the same element type as UserGetResponse's list, but under the key
	 * "user_set_detail_response". It is null when that key is absent.
	 */
	@SerializedName("user_set_detail_response")
	private List<UserDetailResponse> userSetDetailResponse = null;

	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	public List<UserDetailResponse> getUserSetDetailResponse() {
		return userSetDetailResponse;
	}

	public void setUserSetDetailResponse(List<UserDetailResponse> userSetDetailResponse) {
		this.userSetDetailResponse = userSetDetailResponse;
	}

	@Override
	public String toString() {
		return "UserSetResponse {globalResponse=" + globalResponse + ", userSetDetailResponse=" + userSetDetailResponse + "}";
	}
}
