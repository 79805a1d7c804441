/*
 * Wraps a reply with the overall result in globalResponse. The property details of one user come
 * in a single nested object, not a list, under "user_get_property_detail_response".
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Reply with the properties of a user.
 */
@ApiModel(description = "Reply with the properties of a user.")
public class UserGetPropertiesResponse {
	@SerializedName("global_response")
	private GlobalResultResponse globalResponse = null;

	/**
	 * The key and field say "Property" in the singular, while the type
	 * GetUserPropertiesDetailResponse uses the plural. The accessors take the field's name, as in
	 * getUserGetPropertyDetailResponse.
	 */
	@SerializedName("user_get_property_detail_response")
	private GetUserPropertiesDetailResponse userGetPropertyDetailResponse = null;

	public GlobalResultResponse getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse globalResponse) {
		this.globalResponse = globalResponse;
	}

	public GetUserPropertiesDetailResponse getUserGetPropertyDetailResponse() {
		return userGetPropertyDetailResponse;
	}

	public void setUserGetPropertyDetailResponse(GetUserPropertiesDetailResponse userGetPropertyDetailResponse) {
		this.userGetPropertyDetailResponse = userGetPropertyDetailResponse;
	}

	@Override
	public String toString() {
		return "UserGetPropertiesResponse {globalResponse=" + globalResponse + ", userGetPropertyDetailResponse=" + userGetPropertyDetailResponse + "}";
	}
}
