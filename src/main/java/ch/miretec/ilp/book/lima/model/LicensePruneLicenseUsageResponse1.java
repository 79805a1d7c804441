/*
 * Carries the reply to a prune request: a global result and an optional list of per-item details,
 * which Gson maps to the keys global_response and license_prune_license_usage_details. Unlike the
 * request, the detail list starts as null and is created only when the first item is added. As a
 * result, getLicensePruneLicenseUsageDetails returns null, not an empty list, until details are
 * set or added. equals, hashCode and toString all cover both fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicensePruneLicenseUsageResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("license_prune_license_usage_details")
  private List<LicensePruneLicenseUsageDetail1> licensePruneLicenseUsageDetails = null;

  public LicensePruneLicenseUsageResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  public LicensePruneLicenseUsageResponse1 licensePruneLicenseUsageDetails(List<LicensePruneLicenseUsageDetail1> licensePruneLicenseUsageDetails) {
    this.licensePruneLicenseUsageDetails = licensePruneLicenseUsageDetails;
    return this;
  }

  /**
   * Creates the list on the first call, so two chained calls with items a and b on a new instance
   * end with the list [a, b]. A list passed in earlier through the setter is appended to in place,
   * so it must be modifiable.
   */
  public LicensePruneLicenseUsageResponse1 addLicensePruneLicenseUsageDetailsItem(LicensePruneLicenseUsageDetail1 licensePruneLicenseUsageDetailsItem) {
    if (this.licensePruneLicenseUsageDetails == null) {
      this.licensePruneLicenseUsageDetails = new ArrayList<LicensePruneLicenseUsageDetail1>();
    }
    this.licensePruneLicenseUsageDetails.add(licensePruneLicenseUsageDetailsItem);
    return this;
  }

  @ApiModelProperty(value = "")
  public List<LicensePruneLicenseUsageDetail1> getLicensePruneLicenseUsageDetails() {
    return licensePruneLicenseUsageDetails;
  }

  public void setLicensePruneLicenseUsageDetails(List<LicensePruneLicenseUsageDetail1> licensePruneLicenseUsageDetails) {
    this.licensePruneLicenseUsageDetails = licensePruneLicenseUsageDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
    return true;
    }
    if (o == null || getClass() != o.getClass()) {
    return false;
    }
    LicensePruneLicenseUsageResponse1 licensePruneLicenseUsageResponse = (LicensePruneLicenseUsageResponse1) o;
    // Objects.equals treats null and an empty list as different. A response whose details were
    // never set is therefore not equal to one whose details were set to an empty list, even when
    // the global results match.
    return Objects.equals(this.globalResponse, licensePruneLicenseUsageResponse.globalResponse) &&
        Objects.equals(this.licensePruneLicenseUsageDetails, licensePruneLicenseUsageResponse.licensePruneLicenseUsageDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, licensePruneLicenseUsageDetails);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneLicenseUsageResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    licensePruneLicenseUsageDetails: ").append(toIndentedString(licensePruneLicenseUsageDetails)).append("\n");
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
    // A nested value whose text has its fields at four spaces and its closing brace at column zero
    // ends up with fields at eight spaces and the brace at four, so it sits one level under this
    // object's own fields.
    return o.toString().replace("\n", "\n    ");
  }

}
