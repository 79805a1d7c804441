/*
 * Body of the licenseGetForUserAndDevice request: one nested object, which Gson writes under the
 * key license_get_for_user_and_device_dto.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Asks for the licences of the user on this device.
 */
@ApiModel(description = "Asks for the licences of the user on this device.")
public class LicenseGetForUserAndDeviceRequest1 {
	/**
	 * Gson reads and writes this key in place of the Java field name.
	 */
	@SerializedName("license_get_for_user_and_device_dto")
	private LicenseGetForUserAndDeviceDTO1 licenseGetForUserAndDeviceDto = null;

	public LicenseGetForUserAndDeviceDTO1 getLicenseGetForUserAndDeviceDto() {
		return licenseGetForUserAndDeviceDto;
	}

	public void setLicenseGetForUserAndDeviceDto(LicenseGetForUserAndDeviceDTO1 licenseGetForUserAndDeviceDto) {
		this.licenseGetForUserAndDeviceDto = licenseGetForUserAndDeviceDto;
	}

	@Override
	public String toString() {
		// A null nested object prints as null.
		return "LicenseGetForUserAndDeviceRequest1 {licenseGetForUserAndDeviceDto=" + licenseGetForUserAndDeviceDto + "}";
	}
}
