/*
 * Reports the outcome of pruning one license usage: the per-item DetailResultResponse1, the
 * LicensePruneLicenseUsageDTO1 it refers to, and a count of devices still paired with the license.
 * Gson maps these to detail_result_response, license_prune_license_usage_dto and used_devices. The
 * chaining methods return this and the setters store references, so the held DTO is the caller's
 * own object. equals, hashCode and toString all use the three fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicensePruneLicenseUsageDetail1 {
  /**
   * Outcome for this one item, separate from any global result of the enclosing response.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * Keeps the input DTO, so its dtoId, subject, license code and device identifier can be matched
   * against the request.
   */
  @SerializedName("license_prune_license_usage_dto")
  private LicensePruneLicenseUsageDTO1 licensePruneLicenseUsageDto = null;

  /**
   * Boxed Integer, so a missing value stays null instead of turning into 0; its annotation gives 3
   * as an example count.
   */
  @SerializedName("used_devices")
  private Integer usedDevices = null;

  public LicensePruneLicenseUsageDetail1 detailResultResponse(
      DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

  /**
   * Get detailResultResponse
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

  public LicensePruneLicenseUsageDetail1 licensePruneLicenseUsageDto(
      LicensePruneLicenseUsageDTO1 licensePruneLicenseUsageDto) {
    this.licensePruneLicenseUsageDto = licensePruneLicenseUsageDto;
    return this;
  }

  /**
   * Get licensePruneLicenseUsageDto
   *
   * @return licensePruneLicenseUsageDto
   */
  @ApiModelProperty(required = true, value = "")
  public LicensePruneLicenseUsageDTO1 getLicensePruneLicenseUsageDto() {
    return licensePruneLicenseUsageDto;
  }

  public void setLicensePruneLicenseUsageDto(LicensePruneLicenseUsageDTO1 licensePruneLicenseUsageDto) {
    this.licensePruneLicenseUsageDto = licensePruneLicenseUsageDto;
  }

  /**
   * Accepts any Integer, including null or a negative number, without checks.
   */
  public LicensePruneLicenseUsageDetail1 usedDevices(Integer usedDevices) {
    this.usedDevices = usedDevices;
    return this;
  }

  /**
   * Number of devices which are paired via license usages to this license.
   *
   * @return usedDevices
   */
  @ApiModelProperty(example = "3", value = "Number of devices which are paired via license usages to this license.")
  public Integer getUsedDevices() {
    return usedDevices;
  }

  public void setUsedDevices(Integer usedDevices) {
    this.usedDevices = usedDevices;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneLicenseUsageDetail1 licensePruneLicenseUsageDetail =
        (LicensePruneLicenseUsageDetail1) o;
    // usedDevices is compared with Objects.equals, so two details that are otherwise alike but
    // hold null and 0 are unequal.
    return Objects.equals(this.detailResultResponse, licensePruneLicenseUsageDetail.detailResultResponse) &&
        Objects.equals(this.licensePruneLicenseUsageDto, licensePruneLicenseUsageDetail.licensePruneLicenseUsageDto) &&
        Objects.equals(this.usedDevices, licensePruneLicenseUsageDetail.usedDevices);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, including a null usedDevices.
    return Objects.hash(detailResultResponse, licensePruneLicenseUsageDto, usedDevices);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneLicenseUsageDetail1 {\n");

    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    licensePruneLicenseUsageDto: ").append(toIndentedString(licensePruneLicenseUsageDto)).append("\n");
    // The count goes through toIndentedString, so 3 prints as 3 and an unset value prints as null.
    sb.append("    usedDevices: ").append(toIndentedString(usedDevices)).append("\n");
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
    // Nested output from the detail result and the DTO is shifted four spaces so that it lines up
    // under its field name.
    return o.toString().replace("\n", "\n    ");
  }
}
