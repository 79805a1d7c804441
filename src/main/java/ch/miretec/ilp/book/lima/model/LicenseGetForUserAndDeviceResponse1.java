/*
 * Top-level response for the user-and-device license lookup. It wraps a global result object and
 * one LicenseGetForUserAndDeviceDetail1 block, both mapped by Gson under snake_case keys. There is
 * no logic beyond fluent setters, bean accessors, and value-style equals, hashCode and toString.
 * toString embeds the detail block's own multi-line dump one level deeper.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseGetForUserAndDeviceResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Only the global response is annotated as required; this detail block is not, and it keeps its
   * null default when the JSON key is missing.
   */
  @SerializedName("license_get_for_user_and_device_detail")
  private LicenseGetForUserAndDeviceDetail1 licenseGetForUserAndDeviceDetail =
      null;

  /**
   * Assigns the field and returns this, so both fields can be set in a single expression.
   */
  public LicenseGetForUserAndDeviceResponse1 globalResponse(
      GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

   /**
   * Get globalResponse
   * @return globalResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  public LicenseGetForUserAndDeviceResponse1 licenseGetForUserAndDeviceDetail(
      LicenseGetForUserAndDeviceDetail1 licenseGetForUserAndDeviceDetail) {
    this.licenseGetForUserAndDeviceDetail = licenseGetForUserAndDeviceDetail;
    return this;
  }

   /**
   * Get licenseGetForUserAndDeviceDetail
   * @return licenseGetForUserAndDeviceDetail
  **/
  @ApiModelProperty(value = "")
  public LicenseGetForUserAndDeviceDetail1 getLicenseGetForUserAndDeviceDetail() {
    return licenseGetForUserAndDeviceDetail;
  }

  public void setLicenseGetForUserAndDeviceDetail(
      LicenseGetForUserAndDeviceDetail1 licenseGetForUserAndDeviceDetail) {
    this.licenseGetForUserAndDeviceDetail = licenseGetForUserAndDeviceDetail;
  }


  /**
   * Exact class match first, then a field-by-field comparison with Objects.equals.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseGetForUserAndDeviceResponse1 licenseGetForUserAndDeviceResponse = (LicenseGetForUserAndDeviceResponse1) o;
    // Comparing the detail block calls that block's own equals, which in turn compares its list of
    // detail DTOs element by element.
    return Objects.equals(this.globalResponse, licenseGetForUserAndDeviceResponse.globalResponse) &&
        Objects.equals(this.licenseGetForUserAndDeviceDetail, licenseGetForUserAndDeviceResponse.licenseGetForUserAndDeviceDetail);
  }

  @Override
  public int hashCode() {
    // Hash over the same two fields used by equals.
    return Objects.hash(globalResponse, licenseGetForUserAndDeviceDetail);
  }


  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseGetForUserAndDeviceResponse1 {\n");

    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // The detail block's multi-line text is indented here, so its fields appear one level deeper
    // than globalResponse.
    sb.append("    licenseGetForUserAndDeviceDetail: ").append(toIndentedString(licenseGetForUserAndDeviceDetail)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      // A missing field prints as null instead of throwing.
      return "null";
    }
    // Adds four spaces after each newline, so nesting depth shows as indentation.
    return o.toString().replace("\n", "\n    ");
  }
}
