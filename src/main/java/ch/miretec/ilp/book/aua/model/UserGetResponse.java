/*
 * Wraps the reply to a user lookup: the overall result in globalResponse and a list of
 * UserDetailResponse. Each entry pairs a UserDTO with its own result.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Reply with the users asked for.
 */
@ApiModel(description = "Reply with the users asked for.")
public class UserGetResponse {
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	/**
	 * This is a list even though UserGetRequest names one subject. It is null, not empty, when the
	 * key is missing from the JSON.
	 */
	@SerializedName("user_get_detail_response")
	private List<UserDetailResponse> userGetDetailResponse = null;

	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	public List<UserDetailResponse> getUserGetDetailResponse() {
		return userGetDetailResponse;
	}

	public void setUserGetDetailResponse(List<UserDetailResponse> userGetDetailResponse) {
		this.userGetDetailResponse = userGetDetailResponse;
	}

	@Override
	public String toString() {
		return "UserGetResponse {globalResponse=" + globalResponse + ", userGetDetailResponse=" + userGetDetailResponse + "}";
	}
}
