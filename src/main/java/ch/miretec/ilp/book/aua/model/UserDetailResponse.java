/*
 * Pairs one UserDTO with its per-user result. UserGetResponse and UserSetResponse hold lists of
 * these, and UserRefreshIdentitiesResponse holds a single one.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * One user and its result.
 */
@ApiModel(description = "One user and its result.")
public class UserDetailResponse {
	@SerializedName("detail_result_response")
	private DetailResultResponse detailResultResponse = null;

	/**
	 * Stays null when the reply has no "user" key, so check it before calling its getters.
	 */
	@SerializedName("user")
	private UserDTO user = null;

	public DetailResultResponse getDetailResultResponse() {
		return detailResultResponse;
	}

	public void setDetailResultResponse(DetailResultResponse detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	public UserDTO getUser() {
		return user;
	}

	public void setUser(UserDTO user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return "UserDetailResponse {detailResultResponse=" + detailResultResponse + ", user=" + user + "}";
	}
}
