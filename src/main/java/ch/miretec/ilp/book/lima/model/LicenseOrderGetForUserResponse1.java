/*
 * Carries the answer to a query: one overall result object plus a list of
 * LicenseOrderGetForUserDetail1 entries, both mapped to JSON keys through Gson. The overall result
 * is marked required in the annotation and the detail list is optional; neither is checked here.
 * The detail list starts null and is created only by the first
 * addLicenseOrderGetForUserDetailsItem call, so a response with no details may hold null rather
 * than an empty list, and readers have to handle both.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOrderGetForUserResponse1   {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("license_order_get_for_user_details")
  private List<LicenseOrderGetForUserDetail1> licenseOrderGetForUserDetails = null;

  public LicenseOrderGetForUserResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public LicenseOrderGetForUserResponse1 licenseOrderGetForUserDetails(List<LicenseOrderGetForUserDetail1> licenseOrderGetForUserDetails) {
    this.licenseOrderGetForUserDetails = licenseOrderGetForUserDetails;
    return this;
  }

  public LicenseOrderGetForUserResponse1 addLicenseOrderGetForUserDetailsItem(LicenseOrderGetForUserDetail1 licenseOrderGetForUserDetailsItem) {
    // Creates the list lazily because it starts null; after that, each call appends to the same
    // list, including a list handed in earlier through the setter.
    if (this.licenseOrderGetForUserDetails == null) {
      this.licenseOrderGetForUserDetails = new ArrayList<LicenseOrderGetForUserDetail1>();
    }
    this.licenseOrderGetForUserDetails.add(licenseOrderGetForUserDetailsItem);
    return this;
  }

   /**
   * Get licenseOrderGetForUserDetails
   * @return licenseOrderGetForUserDetails
  **/
  @ApiModelProperty(value = "")
  public List<LicenseOrderGetForUserDetail1> getLicenseOrderGetForUserDetails() {
    // Returns null when no details were added or set; otherwise the live list, so edits through it
    // change this response.
    return licenseOrderGetForUserDetails;
  }

  public void setLicenseOrderGetForUserDetails(List<LicenseOrderGetForUserDetail1> licenseOrderGetForUserDetails) {
    this.licenseOrderGetForUserDetails = licenseOrderGetForUserDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderGetForUserResponse1 licenseOrderGetForUserResponse1 = (LicenseOrderGetForUserResponse1) o;
    // Both fields must match under Objects.equals; the detail lists compare element by element in
    // order, and null only equals null, never an empty list.
    return Objects.equals(this.globalResponse, licenseOrderGetForUserResponse1.globalResponse) &&
        Objects.equals(this.licenseOrderGetForUserDetails, licenseOrderGetForUserResponse1.licenseOrderGetForUserDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, licenseOrderGetForUserDetails);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderGetForUserResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // Each nesting level adds four spaces: a detail's own toString already indents its fields by
    // four, and this replacement shifts them by four more inside the response.
    sb.append("    licenseOrderGetForUserDetails: ").append(toIndentedString(licenseOrderGetForUserDetails)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
