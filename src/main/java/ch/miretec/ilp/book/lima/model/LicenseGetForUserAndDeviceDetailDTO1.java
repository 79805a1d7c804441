/*
 * Describes one license entry in the user-and-device lookup result: a correlation id string, a
 * license DTO and a single usage DTO, each bound to a snake_case JSON key through Gson. Fields are
 * filled by chaining methods or setters. equals, hashCode and toString all cover the same three
 * fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/** A detail DTO. */
public class LicenseGetForUserAndDeviceDetailDTO1 {
  /**
   * A plain string with no format check here; the getter's annotation describes it as an
   * identifier used to correlate DTOs.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("license_dto")
  private LicenseDTO1 licenseDto = null;

  /**
   * Documented as not required, unlike the license DTO, so it may stay null after deserialization.
   */
  @SerializedName("license_usage_dto")
  private LicenseUsageDTO1 licenseUsageDto = null;

  /**
   * Returns this so the id can be set in one chain together with the other fields.
   */
  public LicenseGetForUserAndDeviceDetailDTO1 dtoId(String dtoId) {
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

  public LicenseGetForUserAndDeviceDetailDTO1 licenseDto(LicenseDTO1 licenseDto) {
    this.licenseDto = licenseDto;
    return this;
  }

   /**
   * Get licenseDto
   * @return licenseDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseDTO1 getLicenseDto() {
    return licenseDto;
  }

  public void setLicenseDto(LicenseDTO1 licenseDto) {
    this.licenseDto = licenseDto;
  }

  public LicenseGetForUserAndDeviceDetailDTO1 licenseUsageDto(LicenseUsageDTO1 licenseUsageDto) {
    this.licenseUsageDto = licenseUsageDto;
    return this;
  }

   /**
   * Get licenseUsageDto
   * @return licenseUsageDto
  **/
  @ApiModelProperty(value = "")
  public LicenseUsageDTO1 getLicenseUsageDto() {
    return licenseUsageDto;
  }

  public void setLicenseUsageDto(LicenseUsageDTO1 licenseUsageDto) {
    this.licenseUsageDto = licenseUsageDto;
  }


  /**
   * Requires an exact class match and compares the three fields with the null-safe Objects.equals.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseGetForUserAndDeviceDetailDTO1 licenseGetForUserAndDeviceDetailDto = (LicenseGetForUserAndDeviceDetailDTO1) o;
    return Objects.equals(this.dtoId, licenseGetForUserAndDeviceDetailDto.dtoId) &&
        Objects.equals(this.licenseDto, licenseGetForUserAndDeviceDetailDto.licenseDto) &&
        Objects.equals(this.licenseUsageDto, licenseGetForUserAndDeviceDetailDto.licenseUsageDto);
  }

  /**
   * Uses exactly the fields that equals compares, which keeps the object usable as a key in
   * hash-based collections.
   */
  @Override
  public int hashCode() {
    return Objects.hash(dtoId, licenseDto, licenseUsageDto);
  }


  /**
   * Each field goes on its own line, four spaces in, and nested output is shifted right by
   * toIndentedString.
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseGetForUserAndDeviceDetailDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    licenseDto: ").append(toIndentedString(licenseDto)).append("\n");
    sb.append("    licenseUsageDto: ").append(toIndentedString(licenseUsageDto)).append("\n");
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
    // Replacing each newline with a newline plus four spaces moves every line after the first of a
    // nested dump one level deeper.
    return o.toString().replace("\n", "\n    ");
  }
}
