/*
 * Identifies one license usage to verify by subject, device identifier and license code, plus an
 * optional dtoId. Gson maps the four strings to the keys in their SerializedName annotations.
 * Instances are built with the chaining methods or the setters, and neither checks its input.
 * Objects of this type are collected in the list of LicenseVerifyLicenseUsageRequest1 and are also
 * held by LicenseVerifyLicenseUsageDetail1. equals, hashCode and toString cover all four fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DTO for verifying a license usage
 */
@ApiModel(description = "DTO for verifying a license usage")
public class LicenseVerifyLicenseUsageDTO1 {
  /**
   * Not marked required, unlike the other three fields, so it may stay null without affecting the
   * JSON mapping of the rest.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("subject")
  private String subject = null;

  @SerializedName("device_identifier")
  private String deviceIdentifier = null;

  /**
   * The uniqueness given in the description is not checked in this class, which stores any string,
   * null included.
   */
  @SerializedName("license_code")
  private String licenseCode = null;

  public LicenseVerifyLicenseUsageDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public LicenseVerifyLicenseUsageDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

   /**
   * UUID of user
   * @return subject
  **/
  @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", required = true, value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public LicenseVerifyLicenseUsageDTO1 deviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
    return this;
  }

   /**
   * Device ID, not unique alone, as multiple users may have the same device ID.
   * @return deviceIdentifier
  **/
  @ApiModelProperty(example = "84sf984qf8", required = true, value = "Device ID, not unique alone, as multiple users may have the same device ID.")
  public String getDeviceIdentifier() {
    return deviceIdentifier;
  }

  public void setDeviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
  }

  public LicenseVerifyLicenseUsageDTO1 licenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
    return this;
  }

   /**
   * A generated license code. Must be unique across the entire database.
   * @return licenseCode
  **/
  @ApiModelProperty(example = "kat1-gtta-zz95-qe49-nqh6", required = true, value = "A generated license code. Must be unique across the entire database. \u2192 unique")
  public String getLicenseCode() {
    return licenseCode;
  }

  public void setLicenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
    return true;
    }
    if (o == null || getClass() != o.getClass()) {
    return false;
    }
    LicenseVerifyLicenseUsageDTO1 licenseVerifyLicenseUsage = (LicenseVerifyLicenseUsageDTO1) o;
    // Compares field by field with Objects.equals. Two objects with the same subject, device and
    // code are still unequal if one has dtoId null and the other has it set.
    return Objects.equals(this.dtoId, licenseVerifyLicenseUsage.dtoId) &&
        Objects.equals(this.subject, licenseVerifyLicenseUsage.subject) &&
        Objects.equals(this.deviceIdentifier, licenseVerifyLicenseUsage.deviceIdentifier) &&
        Objects.equals(this.licenseCode, licenseVerifyLicenseUsage.licenseCode);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, which keeps the two consistent when these
    // objects are used as keys.
    return Objects.hash(dtoId, subject, deviceIdentifier, licenseCode);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseVerifyLicenseUsageDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    deviceIdentifier: ").append(toIndentedString(deviceIdentifier)).append("\n");
    sb.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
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
    // A null field prints as null, and strings with line breaks continue four spaces in, under the
    // field label.
    return o.toString().replace("\n", "\n    ");
  }

}
