/*
 * Carries the list of device-for-user lookup DTOs sent in one request, serialized under
 * device_get_for_user_dtos. Unlike the other list holders here, the list starts as an empty
 * ArrayList, so items can be added right away without a null check. equals, hashCode and toString
 * all read that single list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Request with the dtos of the devices to get for a user.
 */
public class DeviceGetForUserRequest1 {
	/**
	 * Starts non-null because the field is required, but the setter or the fluent method can still
	 * replace it with null.
	 */
	@SerializedName("device_get_for_user_dtos")
	private List<DeviceGetForUserDTO1> deviceGetForUserDtos = new ArrayList<DeviceGetForUserDTO1>();

	public DeviceGetForUserRequest1 deviceGetForUserDtos(List<DeviceGetForUserDTO1> deviceGetForUserDtos) {
		this.deviceGetForUserDtos = deviceGetForUserDtos;
		return this;
	}

	/**
	 * Relies on the list being non-null: after setDeviceGetForUserDtos(null) this call throws
	 * NullPointerException.
	 */
	public DeviceGetForUserRequest1 addDeviceGetForUserDtosItem(DeviceGetForUserDTO1 deviceGetForUserDtosItem) {
		this.deviceGetForUserDtos.add(deviceGetForUserDtosItem);
		return this;
	}

	/**
	 * Serialized in json as {@code device_get_for_user_dtos}.
	 *
	 * @return deviceGetForUserDtos
	 */
	@ApiModelProperty(required = true, value = "")
	public List<DeviceGetForUserDTO1> getDeviceGetForUserDtos() {
		return deviceGetForUserDtos;
	}

	/**
	 * Stores the given list reference directly, so later adds through this object also change the
	 * caller's list.
	 */
	public void setDeviceGetForUserDtos(List<DeviceGetForUserDTO1> deviceGetForUserDtos) {
		this.deviceGetForUserDtos = deviceGetForUserDtos;
	}


	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DeviceGetForUserRequest1 companion = (DeviceGetForUserRequest1) o;
		// Equal only when both lists hold equal DTOs in the same order, or both are null.
		return Objects.equals(this.deviceGetForUserDtos, companion.deviceGetForUserDtos);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceGetForUserDtos);
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DeviceGetForUserRequest1 {\n");
		
		sb.append("    deviceGetForUserDtos: ").append(toIndentedString(deviceGetForUserDtos)).append("\n");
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
