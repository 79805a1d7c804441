/*
 * Top-level response for the license lookup by user. It holds a global result and a
 * LicenseGetForUserDetail1 block, both mapped by Gson under snake_case keys. The class has only
 * fluent setters, bean accessors, and value-based equals, hashCode and toString. Comparing or
 * printing it goes down into the detail block and from there into its list of entries.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseGetForUserResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Not marked as required, unlike globalResponse, so it may stay null when the JSON key
   * license_get_for_user_detail is missing.
   */
  @SerializedName("license_get_for_user_detail")
  private LicenseGetForUserDetail1 licenseGetForUserDetail = null;

  /**
   * Assigns the field and returns this for chaining.
   */
  public LicenseGetForUserResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

  /**
   * Get globalResponse
   *
   * @return globalResponse
   */
  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  public LicenseGetForUserResponse1 licenseGetForUserDetail(
      LicenseGetForUserDetail1 licenseGetForUserDetail) {
    this.licenseGetForUserDetail = licenseGetForUserDetail;
    return this;
  }

  /**
   * Get licenseGetForUserDetail
   *
   * @return licenseGetForUserDetail
   */
  @ApiModelProperty(value = "")
  public LicenseGetForUserDetail1 getLicenseGetForUserDetail() {
    return licenseGetForUserDetail;
  }

  public void setLicenseGetForUserDetail(LicenseGetForUserDetail1 licenseGetForUserDetail) {
    this.licenseGetForUserDetail = licenseGetForUserDetail;
  }

  /**
   * Exact class match, then both fields compared with Objects.equals, where null equals null.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseGetForUserResponse1 licenseGetForUserResponse = (LicenseGetForUserResponse1) o;
    // The detail comparison calls LicenseGetForUserDetail1.equals, which compares its three fields
    // in turn.
    return Objects.equals(this.globalResponse, licenseGetForUserResponse.globalResponse)
        && Objects.equals(
            this.licenseGetForUserDetail, licenseGetForUserResponse.licenseGetForUserDetail);
  }

  @Override
  public int hashCode() {
    // Combines the two fields that equals uses.
    return Objects.hash(globalResponse, licenseGetForUserDetail);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseGetForUserResponse1 {\n");

    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // The detail block prints several lines, so it is passed through toIndentedString to sit one
    // level deeper than this block's own fields.
    sb.append("    licenseGetForUserDetail: ")
        .append(toIndentedString(licenseGetForUserDetail))
        .append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Adds four spaces after each newline, so nested blocks indent by one level for each level of
    // nesting.
    return o.toString().replace("\n", "\n    ");
  }
}
