/*
 * Holds the result for one requested license usage: a DetailResultResponse1, the request entry it
 * answers and, as optional parts, a license, device info and license usage. Each of the five
 * fields has a getter, a plain setter and a fluent setter that returns this, all acting on that
 * one field only. The annotations mark the first two parts as required, but nothing in the class
 * enforces that and any field may be null. equals, hashCode and toString all cover the same five
 * fields and delegate to the nested objects' own implementations.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseObtainLicenseUsageDetail1 {
  /**
   * Bound by Gson to the JSON key "detail_result_response"; every field in this class starts as
   * null until set or filled from JSON.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * This is the same type as the entries of LicenseObtainLicenseUsageRequest1, so a detail can
   * carry the request entry it answers, and that entry's dtoId is there for matching.
   */
  @SerializedName("license_obtain_license_usage_dto")
  private LicenseObtainLicenseUsageDTO1 licenseObtainLicenseUsageDto = null;

  /**
   * This and the next two fields are marked optional in the annotations, so readers must allow for
   * null here.
   */
  @SerializedName("license_dto")
  private LicenseDTO1 licenseDto = null;

  @SerializedName("device_info_dto")
  private DeviceInfoDTO1 deviceInfoDto = null;

  @SerializedName("license_usage_dto")
  private LicenseUsageDTO1 licenseUsageDto = null;

  /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  /**
   * Get licenseObtainLicenseUsageDto
   * @return licenseObtainLicenseUsageDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseObtainLicenseUsageDTO1 getLicenseObtainLicenseUsageDto() {
    return licenseObtainLicenseUsageDto;
  }

  public void setLicenseObtainLicenseUsageDto(LicenseObtainLicenseUsageDTO1 licenseObtainLicenseUsageDto) {
    this.licenseObtainLicenseUsageDto = licenseObtainLicenseUsageDto;
  }

  /**
   * Get licenseDto
   * @return licenseDto
  **/
  @ApiModelProperty(value = "")
  public LicenseDTO1 getLicenseDto() {
    return licenseDto;
  }

  public void setLicenseDto(LicenseDTO1 licenseDto) {
    this.licenseDto = licenseDto;
  }

  /**
   * Get deviceInfoDto
   * @return deviceInfoDto
  **/
  @ApiModelProperty(value = "")
  public DeviceInfoDTO1 getDeviceInfoDto() {
    return deviceInfoDto;
  }

  public void setDeviceInfoDto(DeviceInfoDTO1 deviceInfoDto) {
    this.deviceInfoDto = deviceInfoDto;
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
   * The fluent setters come after the getters and setters in this class but do the same
   * assignment, then return this so calls can be chained.
   */
  public LicenseObtainLicenseUsageDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

  public LicenseObtainLicenseUsageDetail1 licenseObtainLicenseUsageDto(LicenseObtainLicenseUsageDTO1 licenseObtainLicenseUsageDto) {
    this.licenseObtainLicenseUsageDto = licenseObtainLicenseUsageDto;
    return this;
  }

  public LicenseObtainLicenseUsageDetail1 licenseDto(LicenseDTO1 licenseDto) {
    this.licenseDto = licenseDto;
    return this;
  }

  public LicenseObtainLicenseUsageDetail1 deviceInfoDto(DeviceInfoDTO1 deviceInfoDto) {
    this.deviceInfoDto = deviceInfoDto;
    return this;
  }

  public LicenseObtainLicenseUsageDetail1 licenseUsageDto(LicenseUsageDTO1 licenseUsageDto) {
    this.licenseUsageDto = licenseUsageDto;
    return this;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    // A reference to itself is equal without comparing fields.
    if (this == o) {
      return true;
    }
    // Using getClass means an instance of a subclass never compares equal, which keeps equals
    // symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseObtainLicenseUsageDetail1 licenseObtainLicenseUsageDetail = (LicenseObtainLicenseUsageDetail1) o;
    // Compares all five parts with Objects.equals, so null matches null, and the nested request
    // entry is compared through all five of its own fields.
    return Objects.equals(this.detailResultResponse, licenseObtainLicenseUsageDetail.detailResultResponse) &&
        Objects.equals(this.licenseObtainLicenseUsageDto, licenseObtainLicenseUsageDetail.licenseObtainLicenseUsageDto) &&
        Objects.equals(this.licenseDto, licenseObtainLicenseUsageDetail.licenseDto) &&
        Objects.equals(this.deviceInfoDto, licenseObtainLicenseUsageDetail.deviceInfoDto) &&
        Objects.equals(this.licenseUsageDto, licenseObtainLicenseUsageDetail.licenseUsageDto);
  }

  @Override
  public int hashCode() {
    // Uses the same fields in the same order as equals, so equal details hash alike; mutating a
    // detail held in a hash-based set changes its hash.
    return Objects.hash(detailResultResponse, licenseObtainLicenseUsageDto, licenseDto, deviceInfoDto, licenseUsageDto);
  }


  @Override
  public java.lang.String toString()  {
    // Each nested object is printed through toIndentedString, so its multi-line text is shifted
    // right under the field label.
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class LicenseObtainLicenseUsageDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    licenseObtainLicenseUsageDto: ").append(toIndentedString(licenseObtainLicenseUsageDto)).append("\n");
    sb.append("    licenseDto: ").append(toIndentedString(licenseDto)).append("\n");
    sb.append("    deviceInfoDto: ").append(toIndentedString(deviceInfoDto)).append("\n");
    sb.append("    licenseUsageDto: ").append(toIndentedString(licenseUsageDto)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private java.lang.String toIndentedString(java.lang.Object o) {
    // A missing part prints as the text null.
    if (o == null) {
      return "null";
    }
    // For example, "a\nb" becomes "a" followed by a newline and "    b", one level deeper than the
    // label.
    return o.toString().replace("\n", "\n    ");
  }

}
