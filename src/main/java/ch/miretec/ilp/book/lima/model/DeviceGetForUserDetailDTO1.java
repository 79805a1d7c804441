/*
 * Pairs one device's info DTO with the list of license usage DTOs for that device, mapped to
 * snake_case JSON keys through Gson annotations. The fluent methods return this, and the list is
 * created only when the first usage item is added. equals, hashCode and toString all read both
 * fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Device detail dto with the license usages of the device.
 */
public class DeviceGetForUserDetailDTO1 {
	/**
	 * Marked required in the API model, unlike the usage list below.
	 */
	@SerializedName("device_info_dto")
	private DeviceInfoDTO1 deviceInfoDto = null;

	/**
	 * Null until it is set or until an item is first added, so JSON without this key leaves it
	 * null.
	 */
	@SerializedName("license_usage_dtos")
	private List<LicenseUsageDTO1> licenseUsageDtos = null;

	public DeviceGetForUserDetailDTO1 deviceInfoDto(DeviceInfoDTO1 deviceInfoDto) {
		this.deviceInfoDto = deviceInfoDto;
		return this;
	}

	/**
	 * Serialized in json as {@code device_info_dto}.
	 *
	 * @return deviceInfoDto
	 */
	@ApiModelProperty(required = true, value = "")
	public DeviceInfoDTO1 getDeviceInfoDto() {
		return deviceInfoDto;
	}

	public void setDeviceInfoDto(DeviceInfoDTO1 deviceInfoDto) {
		this.deviceInfoDto = deviceInfoDto;
	}

	public DeviceGetForUserDetailDTO1 licenseUsageDtos(List<LicenseUsageDTO1> licenseUsageDtos) {
		this.licenseUsageDtos = licenseUsageDtos;
		return this;
	}

	/**
	 * Allocates the list lazily so a fresh object can take items; the item is added even when it
	 * is null, because ArrayList accepts null.
	 */
	public DeviceGetForUserDetailDTO1 addLicenseUsageDtosItem(LicenseUsageDTO1 licenseUsageDtosItem) {
		if (this.licenseUsageDtos == null) {
			this.licenseUsageDtos = new ArrayList<LicenseUsageDTO1>();
		}
		this.licenseUsageDtos.add(licenseUsageDtosItem);
		return this;
	}

	/**
	 * Serialized in json as {@code license_usage_dtos}.
	 *
	 * @return licenseUsageDtos
	 */
	@ApiModelProperty(value = "")
	public List<LicenseUsageDTO1> getLicenseUsageDtos() {
		return licenseUsageDtos;
	}

	public void setLicenseUsageDtos(List<LicenseUsageDTO1> licenseUsageDtos) {
		this.licenseUsageDtos = licenseUsageDtos;
	}


	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DeviceGetForUserDetailDTO1 companion = (DeviceGetForUserDetailDTO1) o;
		// Both fields must match by Objects.equals, and the usage list comparison depends on
		// element order.
		return Objects.equals(this.deviceInfoDto, companion.deviceInfoDto) &&
				Objects.equals(this.licenseUsageDtos, companion.licenseUsageDtos);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deviceInfoDto, licenseUsageDtos);
	}

	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DeviceGetForUserDetailDTO1 {\n");
		
		sb.append("    deviceInfoDto: ").append(toIndentedString(deviceInfoDto)).append("\n");
		// A null list prints as null, while an empty ArrayList prints as [], so the dump tells the
		// two apart.
		sb.append("    licenseUsageDtos: ").append(toIndentedString(licenseUsageDtos)).append("\n");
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
