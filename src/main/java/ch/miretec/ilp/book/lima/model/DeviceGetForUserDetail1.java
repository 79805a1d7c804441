/*
 * Bundles a DetailResultResponse1 status, the DeviceGetForUserDTO1 it is paired with, and a list
 * of DeviceGetForUserDetailDTO1 entries into one entry of a device lookup. Gson maps each field to
 * the snake_case JSON key given in its SerializedName annotation. The fluent methods return this
 * so calls can be chained, and the list adder creates its backing list on the first added item.
 * equals, hashCode and toString all cover the same three fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Device details according to a device get for user dto.
 */
public class DeviceGetForUserDetail1 {
	/**
	 * Result status for this entry, marked required in the API model.
	 */
	@SerializedName("detail_result_response")
	private DetailResultResponse1 detailResultResponse = null;

	/**
	 * The request-side DTO held with this result; its dto_id is documented as the key that ties a
	 * request item to its response.
	 */
	@SerializedName("device_get_for_user_dto")
	private DeviceGetForUserDTO1 deviceGetForUserDto = null;

	/**
	 * Starts null rather than empty, so JSON without this key leaves it null and callers must
	 * null-check before iterating.
	 */
	@SerializedName("device_get_for_user_detail_dtos")
	private List<DeviceGetForUserDetailDTO1> deviceGetForUserDetailDtos = null;

	public DeviceGetForUserDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
		return this;
	}

	/**
	 * Serialized in json as {@code detail_result_response}.
	 *
	 * @return detailResultResponse
	 */
	@ApiModelProperty(required = true, value = "")
	public DetailResultResponse1 getDetailResultResponse() {
		return detailResultResponse;
	}

	public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	public DeviceGetForUserDetail1 deviceGetForUserDto(DeviceGetForUserDTO1 deviceGetForUserDto) {
		this.deviceGetForUserDto = deviceGetForUserDto;
		return this;
	}

	/**
	 * Serialized in json as {@code device_get_for_user_dto}.
	 *
	 * @return deviceGetForUserDto
	 */
	@ApiModelProperty(required = true, value = "")
	public DeviceGetForUserDTO1 getDeviceGetForUserDto() {
		return deviceGetForUserDto;
	}

	public void setDeviceGetForUserDto(DeviceGetForUserDTO1 deviceGetForUserDto) {
		this.deviceGetForUserDto = deviceGetForUserDto;
	}

	/**
	 * Replaces the whole list reference with the given list as is, so later changes to that list
	 * show through this object.
	 */
	public DeviceGetForUserDetail1 deviceGetForUserDetailDtos(List<DeviceGetForUserDetailDTO1> deviceGetForUserDetailDtos) {
		this.deviceGetForUserDetailDtos = deviceGetForUserDetailDtos;
		return this;
	}

	/**
	 * Creates an ArrayList on first use because the field starts null; for example, two calls on a
	 * fresh object leave a list of size 2.
	 */
	public DeviceGetForUserDetail1 addDeviceGetForUserDetailDtosItem(DeviceGetForUserDetailDTO1 deviceGetForUserDetailDtosItem) {
		if (this.deviceGetForUserDetailDtos == null) {
			this.deviceGetForUserDetailDtos = new ArrayList<DeviceGetForUserDetailDTO1>();
		}
		this.deviceGetForUserDetailDtos.add(deviceGetForUserDetailDtosItem);
		return this;
	}

	/**
	 * Serialized in json as {@code device_get_for_user_detail_dtos}.
	 *
	 * @return deviceGetForUserDetailDtos
	 */
	@ApiModelProperty(value = "")
	public List<DeviceGetForUserDetailDTO1> getDeviceGetForUserDetailDtos() {
		return deviceGetForUserDetailDtos;
	}

	public void setDeviceGetForUserDetailDtos(List<DeviceGetForUserDetailDTO1> deviceGetForUserDetailDtos) {
		this.deviceGetForUserDetailDtos = deviceGetForUserDetailDtos;
	}


	/**
	 * Compares field by field with Objects.equals, so a null field matches only null and the lists
	 * compare element by element in order.
	 */
	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DeviceGetForUserDetail1 companion = (DeviceGetForUserDetail1) o;
		return Objects.equals(this.detailResultResponse, companion.detailResultResponse) &&
				Objects.equals(this.deviceGetForUserDto, companion.deviceGetForUserDto) &&
				Objects.equals(this.deviceGetForUserDetailDtos, companion.deviceGetForUserDetailDtos);
	}

	/**
	 * Hashes the same three fields that equals reads, so equal objects get equal hash codes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(detailResultResponse, deviceGetForUserDto, deviceGetForUserDetailDtos);
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DeviceGetForUserDetail1 {\n");
		
		sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
		sb.append("    deviceGetForUserDto: ").append(toIndentedString(deviceGetForUserDto)).append("\n");
		// A null list prints as the text null, while a non-null list uses its own toString with
		// nested line breaks indented.
		sb.append("    deviceGetForUserDetailDtos: ").append(toIndentedString(deviceGetForUserDetailDtos)).append("\n");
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
		// Shifts every line after the first right by four spaces, so "a\nb" becomes "a\n    b" and
		// nested objects show their depth.
		return o.toString().replace("\n", "\n    ");
	}

}
