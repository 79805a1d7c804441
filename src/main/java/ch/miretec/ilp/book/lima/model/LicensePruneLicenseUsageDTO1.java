/*
 * Carries one item of a request to prune a single license usage: a correlation id, the user
 * subject, the license code and the device identifier. Gson maps these to dto_id, subject,
 * license_code and device_identifier. Chaining methods return this and setters return nothing, and
 * neither checks values, so the three fields the Swagger annotations mark required can still be
 * null. equals, hashCode and toString all use the four fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DTO for pruning license usage with given device, from user, for license
 */
@ApiModel(description = "DTO for pruning license usage with given device, from user, for license")

public class LicensePruneLicenseUsageDTO1 {
  /**
   * Optional per its annotation and used only for correlation; nothing but equals, hashCode and
   * toString reads it here.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("subject")
  private String subject = null;

  /**
   * Identifies the license whose usage is pruned; taken as any string with no format check.
   */
  @SerializedName("license_code")
  private String licenseCode = null;

  /**
   * Per its Swagger text, only the pair of subject and device identifier is unique, so this value
   * alone may match devices of several users.
   */
  @SerializedName("device_identifier")
  private String deviceIdentifier = null;

  public LicensePruneLicenseUsageDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier for correlation
   *
   * @return dtoId
   */
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public LicensePruneLicenseUsageDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

  /**
   * User UUID: subject for license
   *
   * @return subject
   */
  @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public LicensePruneLicenseUsageDTO1 licenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
    return this;
  }

  /**
   * Code of license
   *
   * @return licenseCode
   */
  @ApiModelProperty(example = "AAA-BBB-CCC-DDD", required = true, value = "License code ")
  public String getLicenseCode() {
    return licenseCode;
  }

  public void setLicenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
  }

  public LicensePruneLicenseUsageDTO1 deviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
    return this;
  }

  /**
   * Device identifier: a pair of user and device has to be unique
   *
   * @return deviceIdentifier
   */
  @ApiModelProperty(example = "9910abjk289dev", required = true, value = "Id of device, unique only in combination with user")
  public String getDeviceIdentifier() {
    return deviceIdentifier;
  }

  public void setDeviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneLicenseUsageDTO1 licensePruneLicenseUsageDTO = (LicensePruneLicenseUsageDTO1) o;
    // All four fields must match: items with the same subject, license code and device but dtoIds
    // "a" and "b" are unequal, so deduplicating by equals keeps both.
    return Objects.equals(this.dtoId, licensePruneLicenseUsageDTO.dtoId) &&
        Objects.equals(this.subject, licensePruneLicenseUsageDTO.subject) &&
        Objects.equals(this.licenseCode, licensePruneLicenseUsageDTO.licenseCode) &&
        Objects.equals(this.deviceIdentifier, licensePruneLicenseUsageDTO.deviceIdentifier);
  }

  @Override
  public int hashCode() {
    // Covers the same four fields as equals, keeping the equals and hashCode contract.
    return Objects.hash(dtoId, subject, licenseCode, deviceIdentifier);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneLicenseUsageDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
    // Every field is printed, including null ones, which show up as the text null.
    sb.append("    deviceIdentifier: ").append(toIndentedString(deviceIdentifier)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Only a value that contains line breaks is changed here; plain single-line strings come back
    // unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
