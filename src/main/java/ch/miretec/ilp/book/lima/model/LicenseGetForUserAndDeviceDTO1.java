/*
 * Holds three strings, dtoId, subject and deviceIdentifier, as a mutable bean that Gson maps to
 * and from JSON through the snake_case keys in @SerializedName. Each field has a chaining setter
 * that returns this, a getter and a void setter. equals, hashCode and toString cover all three
 * fields, and no field is validated.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Request object for license get for user.
 */

@ApiModel(description = "Request object for license get for user")
public class LicenseGetForUserAndDeviceDTO1 {
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Marked required only in the Swagger annotation; nothing here rejects a null subject or device
   * identifier.
   */
  @SerializedName("subject")
  private String subject = null;

  @SerializedName("device_identifier")
  private String deviceIdentifier = null;

  public LicenseGetForUserAndDeviceDTO1 dtoId(String dtoId) {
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

  /**
   * Example: new LicenseGetForUserAndDeviceDTO1().subject("s").deviceIdentifier("d") returns one
   * object with dtoId still null.
   */
  public LicenseGetForUserAndDeviceDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

   /**
   * UUID of user
   * @return subject
  **/
  @ApiModelProperty(example = "BPSGP-jxJ7W-fX9oL-8OV4W", required = true, value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public LicenseGetForUserAndDeviceDTO1 deviceIdentifier(String deviceIdentifier) {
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


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof keeps subclass instances from ever comparing equal to this
    // type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseGetForUserAndDeviceDTO1 licenseGetForUserAndDeviceDTO1 = (LicenseGetForUserAndDeviceDTO1) o;
    // Null fields compare equal to null fields, so two empty requests are equal.
    return Objects.equals(this.dtoId, licenseGetForUserAndDeviceDTO1.dtoId) &&
        Objects.equals(this.subject, licenseGetForUserAndDeviceDTO1.subject) &&
        Objects.equals(this.deviceIdentifier, licenseGetForUserAndDeviceDTO1.deviceIdentifier);
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals; changing a field after storing the object in a
    // hash-based collection breaks later lookups.
    return Objects.hash(dtoId, subject, deviceIdentifier);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseGetForUserAndDeviceDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    deviceIdentifier: ").append(toIndentedString(deviceIdentifier)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Prints null literally for unset fields; other values have each line break followed by four
    // spaces.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
