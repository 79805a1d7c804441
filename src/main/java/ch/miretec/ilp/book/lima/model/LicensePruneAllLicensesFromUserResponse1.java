/*
 * Holds the outcome of a prune-all-from-user request: one GlobalResultResponse1 for the whole call
 * plus a list of LicensePruneAllLicensesFromUserDetail1 entries, one per item. Gson maps them to
 * global_response and license_prune_all_licenses_from_user_details. The detail list is null until
 * the first add call or a setter provides one, and the chaining methods return this so that both
 * fields can be set in one expression. equals, hashCode and toString cover the same two fields.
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
public class LicensePruneAllLicensesFromUserResponse1 {
  /**
   * The getter marks this required for Swagger only; no code here checks it.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Stays null when no details are added, so Gson leaves the key out of the JSON instead of
   * writing an empty array.
   */
  @SerializedName("license_prune_all_licenses_from_user_details")
  private List<LicensePruneAllLicensesFromUserDetail1>
      licensePruneAllLicensesFromUserDetails = null;

  public LicensePruneAllLicensesFromUserResponse1 globalResponse(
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

  public LicensePruneAllLicensesFromUserResponse1 licensePruneAllLicensesFromUserDetails(
      List<LicensePruneAllLicensesFromUserDetail1> licensePruneAllLicensesFromUserDetails) {
    // Keeps the passed list by reference, and any later add call writes into it.
    this.licensePruneAllLicensesFromUserDetails = licensePruneAllLicensesFromUserDetails;
    return this;
  }

  public LicensePruneAllLicensesFromUserResponse1 addLicensePruneAllLicensesFromUserDetailsItem(
      LicensePruneAllLicensesFromUserDetail1 licensePruneAllLicensesFromUserDetailsItem) {
    // Creates the list on the first add; without this check the first add on a new object would
    // call add on null.
    if (this.licensePruneAllLicensesFromUserDetails == null) {
      this.licensePruneAllLicensesFromUserDetails = new ArrayList<LicensePruneAllLicensesFromUserDetail1>();
    }
    this.licensePruneAllLicensesFromUserDetails
        .add(licensePruneAllLicensesFromUserDetailsItem);
    return this;
  }

  /**
   * Get licensePruneAllLicensesFromUserDetails
   *
   * @return licensePruneAllLicensesFromUserDetails
   */
  @ApiModelProperty(value = "")
  public List<LicensePruneAllLicensesFromUserDetail1>
      getLicensePruneAllLicensesFromUserDetails() {
    return licensePruneAllLicensesFromUserDetails;
  }

  public void setLicensePruneAllLicensesFromUserDetails(
      List<LicensePruneAllLicensesFromUserDetail1>
          licensePruneAllLicensesFromUserDetails) {
    this.licensePruneAllLicensesFromUserDetails = licensePruneAllLicensesFromUserDetails;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneAllLicensesFromUserResponse1 licensePruneAllLicensesFromUserResponse =
        (LicensePruneAllLicensesFromUserResponse1) o;
    // Null and an empty detail list compare unequal, so a response built with no add calls differs
    // from one given an empty list through the setter.
    return Objects.equals(this.globalResponse, licensePruneAllLicensesFromUserResponse.globalResponse) &&
        Objects.equals(this.licensePruneAllLicensesFromUserDetails, licensePruneAllLicensesFromUserResponse.licensePruneAllLicensesFromUserDetails);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so a change to either field also changes the hash of
    // a stored instance.
    return Objects.hash(globalResponse, licensePruneAllLicensesFromUserDetails);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneAllLicensesFromUserResponse1 {\n");

    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    licensePruneAllLicensesFromUserDetails: ").append(toIndentedString(licensePruneAllLicensesFromUserDetails)).append("\n");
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
    // Each nested detail's multi-line toString is shifted four spaces, e.g. its
    // "detailResultResponse:" line moves from four to eight spaces.
    return o.toString().replace("\n", "\n    ");
  }
}
