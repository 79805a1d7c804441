/*
 * Top-level authorization response: a global result plus one ETestingAuthorizationDetail1 per
 * authorization. Each detail pairs a result with its DTO and authorized items. The detail list
 * starts null and is created on the first add, in the same way as the item list inside each
 * detail. Gson maps both fields to snake_case keys.
 */
package ch.miretec.ilp.book.ves.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ETestingAuthorizationResponse1 {
  /**
   * Marked required, but it starts null and nothing here checks that it is set.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Stays null when the JSON has no etesting_authorization_details key and nothing has been added,
   * so callers must check for null before they iterate.
   */
  @SerializedName("etesting_authorization_details")
  private List<ETestingAuthorizationDetail1> etestingAuthorizationDetails = null;

  public ETestingAuthorizationResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  /**
   * Keeps the caller's list reference, so later adds change that caller's list.
   */
  public ETestingAuthorizationResponse1 etestingAuthorizationDetails(List<ETestingAuthorizationDetail1> etestingAuthorizationDetails) {
    this.etestingAuthorizationDetails = etestingAuthorizationDetails;
    return this;
  }

  /**
   * Creates the list on first use, so adding works on a fresh instance. Order of insertion is
   * kept, and duplicates are appended.
   */
  public ETestingAuthorizationResponse1 addEtestingAuthorizationDetailsItem(ETestingAuthorizationDetail1 etestingAuthorizationDetailsItem) {
    if (this.etestingAuthorizationDetails == null) {
      this.etestingAuthorizationDetails = new ArrayList<ETestingAuthorizationDetail1>();
    }
    this.etestingAuthorizationDetails.add(etestingAuthorizationDetailsItem);
    return this;
  }

   /**
   * Get etestingAuthorizationDetails
   * @return etestingAuthorizationDetails
  **/
  @ApiModelProperty(value = "")
  public List<ETestingAuthorizationDetail1> getEtestingAuthorizationDetails() {
    return etestingAuthorizationDetails;
  }

  public void setEtestingAuthorizationDetails(List<ETestingAuthorizationDetail1> etestingAuthorizationDetails) {
    this.etestingAuthorizationDetails = etestingAuthorizationDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses the exact-class check, like the nested model classes.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingAuthorizationResponse1 eTestingAuthorizationResponse1 = (ETestingAuthorizationResponse1) o;
    // Compares the global result and the detail list. The list comparison goes through each
    // detail's own equals and depends on order.
    return Objects.equals(this.globalResponse, eTestingAuthorizationResponse1.globalResponse) &&
        Objects.equals(this.etestingAuthorizationDetails, eTestingAuthorizationResponse1.etestingAuthorizationDetails);
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares.
    return Objects.hash(globalResponse, etestingAuthorizationDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingAuthorizationResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // The indentation adds up at each level: an item field sits four spaces in on its own, eight
    // inside a detail's list, and twelve when printed through this response.
    sb.append("    etestingAuthorizationDetails: ").append(toIndentedString(etestingAuthorizationDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Returns the literal text null for a missing value instead of throwing.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
