/*
 * Holds the reply to a license-usage request: a GlobalResultResponse1 for the call as a whole and
 * a list of per-entry details, bound by Gson to "global_response" and
 * "license_obtain_license_usage_details". Each field has a getter, a plain setter and a fluent
 * setter, and addLicenseObtainLicenseUsageDetailsItem appends one detail at a time. equals,
 * hashCode and toString all cover the two fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseObtainLicenseUsageResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("license_obtain_license_usage_details")
  private List<LicenseObtainLicenseUsageDetail1> licenseObtainLicenseUsageDetails = null;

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

  /**
   * Get licenseObtainLicenseUsageDetails
   * @return licenseObtainLicenseUsageDetails
  **/
  @ApiModelProperty(value = "")
  public List<LicenseObtainLicenseUsageDetail1> getLicenseObtainLicenseUsageDetails() {
    return licenseObtainLicenseUsageDetails;
  }

  public void setLicenseObtainLicenseUsageDetails(List<LicenseObtainLicenseUsageDetail1> licenseObtainLicenseUsageDetails) {
    this.licenseObtainLicenseUsageDetails = licenseObtainLicenseUsageDetails;
  }

  public LicenseObtainLicenseUsageResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

  public LicenseObtainLicenseUsageResponse1 licenseObtainLicenseUsageDetails(List<LicenseObtainLicenseUsageDetail1> licenseObtainLicenseUsageDetails) {
    this.licenseObtainLicenseUsageDetails = licenseObtainLicenseUsageDetails;
    return this;
  }

  public LicenseObtainLicenseUsageResponse1 addLicenseObtainLicenseUsageDetailsItem(LicenseObtainLicenseUsageDetail1 licenseObtainLicenseUsageDetailsItem) {
    // The list is created only on the first add, so building a response item by item needs no
    // setup; after the first add the getter returns a list holding that one item.
    if (this.licenseObtainLicenseUsageDetails == null) {
      this.licenseObtainLicenseUsageDetails = new ArrayList<>();
    }
    // If a list was set earlier through the setter, the item goes into that same list object.
    this.licenseObtainLicenseUsageDetails.add(licenseObtainLicenseUsageDetailsItem);
    return this;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseObtainLicenseUsageResponse1 licenseObtainLicenseUsageResponse = (LicenseObtainLicenseUsageResponse1) o;
    // A null details list and an empty one are not equal here, so a response that never got an
    // item differs from one that was given an empty list.
    return Objects.equals(this.globalResponse, licenseObtainLicenseUsageResponse.globalResponse) &&
        Objects.equals(this.licenseObtainLicenseUsageDetails, licenseObtainLicenseUsageResponse.licenseObtainLicenseUsageDetails);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields as equals, so it also separates a null list from an empty one.
    return Objects.hash(globalResponse, licenseObtainLicenseUsageDetails);
  }


  @Override
  public java.lang.String toString()  {
    java.lang.StringBuilder sb = new java.lang.StringBuilder();
    sb.append("class LicenseObtainLicenseUsageResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // A null details list prints as null, while an empty list prints as [].
    sb.append("    licenseObtainLicenseUsageDetails: ").append(toIndentedString(licenseObtainLicenseUsageDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private java.lang.String toIndentedString(java.lang.Object o) {
    // Returning the text null avoids calling toString on a missing value.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
