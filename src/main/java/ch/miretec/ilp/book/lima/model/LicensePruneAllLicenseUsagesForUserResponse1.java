/*
 * Holds the outcome of pruning license usages for a user as an object that Gson maps to and from
 * JSON. It has one overall GlobalResultResponse1 plus a list of per-item
 * LicensePruneAllLicenseUsagesForUserDetail1 entries, stored under the keys global_response and
 * license_prune_all_license_usages_for_user_details. Callers fill it either through the chaining
 * methods, which return this, or through the void setters. The detail list stays null until the
 * first add call or a setter supplies one, so a response with no details is not the same as one
 * holding an empty list. equals, hashCode and toString all cover these two fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Responses for pruning of one or more license usages for a user.
 */
public class LicensePruneAllLicenseUsagesForUserResponse1 {
  /**
   * Overall outcome of the call; the required flag on its getter only feeds the Swagger model
   * description, and nothing in this class rejects a null here.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Left null rather than empty, which lets Gson omit the key entirely when no details were added.
   */
  @SerializedName("license_prune_all_license_usages_for_user_details")
  private List<LicensePruneAllLicenseUsagesForUserDetail1>
      licensePruneAllLicenseUsagesForUserDetails = null;

  public LicensePruneAllLicenseUsagesForUserResponse1 globalResponse(
      GlobalResultResponse1 globalResponse) {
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

  public LicensePruneAllLicenseUsagesForUserResponse1 licensePruneAllLicenseUsagesForUserDetails(
      List<LicensePruneAllLicenseUsagesForUserDetail1> licensePruneAllLicenseUsagesForUserDetails) {
    // Stores the caller's list reference as is, so later add calls append to that same list
    // object.
    this.licensePruneAllLicenseUsagesForUserDetails = licensePruneAllLicenseUsagesForUserDetails;
    return this;
  }

  public LicensePruneAllLicenseUsagesForUserResponse1 addLicensePruneAllLicenseUsagesForUserDetailsItem(
      LicensePruneAllLicenseUsagesForUserDetail1 licensePruneAllLicenseUsagesForUserDetailsItem) {
    // Lazily creates the list so the first add on a fresh object works instead of calling add on
    // null.
    if (this.licensePruneAllLicenseUsagesForUserDetails == null) {
      this.licensePruneAllLicenseUsagesForUserDetails = new ArrayList<LicensePruneAllLicenseUsagesForUserDetail1>();
    }
    this.licensePruneAllLicenseUsagesForUserDetails
        .add(licensePruneAllLicenseUsagesForUserDetailsItem);
    return this;
  }

  /**
   * Get licensePruneAllLicenseUsagesForUserDetails
   *
   * @return licensePruneAllLicenseUsagesForUserDetails
   */
  @ApiModelProperty(value = "")
  public List<LicensePruneAllLicenseUsagesForUserDetail1>
      getLicensePruneAllLicenseUsagesForUserDetails() {
    return licensePruneAllLicenseUsagesForUserDetails;
  }

  public void setLicensePruneAllLicenseUsagesForUserDetails(
      List<LicensePruneAllLicenseUsagesForUserDetail1>
          licensePruneAllLicenseUsagesForUserDetails) {
    this.licensePruneAllLicenseUsagesForUserDetails = licensePruneAllLicenseUsagesForUserDetails;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass instead of instanceof, so an instance of a subclass is not equal to an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneAllLicenseUsagesForUserResponse1 licensePruneAllLicenseUsagesForUserResponse =
        (LicensePruneAllLicenseUsagesForUserResponse1) o;
    // Objects.equals treats two nulls as equal, but a null detail list and an empty list are
    // unequal, so two otherwise identical responses can differ only in that.
    return Objects.equals(this.globalResponse, licensePruneAllLicenseUsagesForUserResponse.globalResponse) &&
        Objects.equals(this.licensePruneAllLicenseUsagesForUserDetails, licensePruneAllLicenseUsagesForUserResponse.licensePruneAllLicenseUsagesForUserDetails);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, which keeps equal objects on the same hash.
    return Objects.hash(globalResponse, licensePruneAllLicenseUsagesForUserDetails);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneAllLicenseUsagesForUserResponse1 {\n");

    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    licensePruneAllLicenseUsagesForUserDetails: ").append(toIndentedString(licensePruneAllLicenseUsagesForUserDetails)).append("\n");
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
    // Shifts every line after the first four spaces deeper so that nested toString output lines
    // up, e.g. "class A {\n    x: 1\n}" becomes "class A {\n        x: 1\n    }".
    return o.toString().replace("\n", "\n    ");
  }
}
