/*
 * Top-level reply to a device-for-user request: a GlobalResultResponse1 status plus a list of
 * DeviceGetForUserDetail1 entries. Each entry in turn holds its own result status, the DTO it
 * answers and its device details, so the reply forms a tree. Gson maps the fields to
 * global_response and device_get_for_user_details. The details list starts null and is created
 * when the first item goes through the fluent adder.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Response according to device get for user request.
 */
public class DeviceGetForUserResponse1 {
	/**
	 * Overall status for the whole reply, marked required in the API model, as opposed to the
	 * per-entry status inside each detail.
	 */
	@SerializedName("global_response")
	private GlobalResultResponse1 globalResponse = null;

	/**
	 * Optional in the API model and null until filled, so a reply carrying only a global status
	 * leaves it null.
	 */
	@SerializedName("device_get_for_user_details")
	private List<DeviceGetForUserDetail1> deviceGetForUserDetails = null;

	public DeviceGetForUserResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
		return this;
	}

	/**
	 * Serialized in json as {@code global_response}.
	 *
	 * @return globalResponse
	 */
	@ApiModelProperty(required = true, value = "")
	public GlobalResultResponse1 getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
	}

	public DeviceGetForUserResponse1 deviceGetForUserDetails(List<DeviceGetForUserDetail1> deviceGetForUserDetails) {
		this.deviceGetForUserDetails = deviceGetForUserDetails;
		return this;
	}

	/**
	 * Allocates the list on the first call; for example, adding one detail to a fresh response
	 * yields a one-element ArrayList.
	 */
	public DeviceGetForUserResponse1 addDeviceGetForUserDetailsItem(DeviceGetForUserDetail1 deviceGetForUserDetailsItem) {
		if (this.deviceGetForUserDetails == null) {
			this.deviceGetForUserDetails = new ArrayList<DeviceGetForUserDetail1>();
		}
		this.deviceGetForUserDetails.add(deviceGetForUserDetailsItem);
		return this;
	}

	/**
	 * Serialized in json as {@code device_get_for_user_details}.
	 *
	 * @return deviceGetForUserDetails
	 */
	@ApiModelProperty(value = "")
	public List<DeviceGetForUserDetail1> getDeviceGetForUserDetails() {
		return deviceGetForUserDetails;
	}

	public void setDeviceGetForUserDetails(List<DeviceGetForUserDetail1> deviceGetForUserDetails) {
		this.deviceGetForUserDetails = deviceGetForUserDetails;
	}


	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DeviceGetForUserResponse1 companion = (DeviceGetForUserResponse1) o;
		// Both the global status and the detail list must match, and the list is compared element
		// by element in order.
		return Objects.equals(this.globalResponse, companion.globalResponse) &&
				Objects.equals(this.deviceGetForUserDetails, companion.deviceGetForUserDetails);
	}

	@Override
	public int hashCode() {
		return Objects.hash(globalResponse, deviceGetForUserDetails);
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DeviceGetForUserResponse1 {\n");
		
		sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
		// Each nested detail prints through its own toString, and toIndentedString adds four
		// spaces to its inner lines so the dump reads as a tree.
		sb.append("    deviceGetForUserDetails: ").append(toIndentedString(deviceGetForUserDetails)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(java.lang.Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}

}
