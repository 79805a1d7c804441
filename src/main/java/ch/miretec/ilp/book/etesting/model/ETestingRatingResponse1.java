/*
 * Carries the answer to a rating request: one GlobalResultResponse1 for the request as a whole,
 * plus a list of ETestingRatingDetail1 entries, each pairing a sent rating with its own result.
 * Gson maps them to global_response and etesting_rating_details. The details list starts empty so
 * items can be appended without setup; the setters replace the list reference, and the getter
 * returns the held list itself rather than a copy.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Response holding the global result and the per-rating details.
 */

public class ETestingRatingResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("etesting_rating_details")
  private List<ETestingRatingDetail1> etestingRatingDetails = new ArrayList<ETestingRatingDetail1>();

  public ETestingRatingResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public ETestingRatingResponse1 etestingRatingDetails(List<ETestingRatingDetail1> etestingRatingDetails) {
    this.etestingRatingDetails = etestingRatingDetails;
    return this;
  }

  public ETestingRatingResponse1 addEtestingRatingDetailsItem(ETestingRatingDetail1 etestingRatingDetailsItem) {
    // Appends to whichever list is currently held; after etestingRatingDetails(null) or
    // setEtestingRatingDetails(null), this call throws NullPointerException.
    this.etestingRatingDetails.add(etestingRatingDetailsItem);
    return this;
  }

   /**
   * Get etestingRatingDetails
   * @return etestingRatingDetails
  **/
  @ApiModelProperty(required = true, value = "")
  public List<ETestingRatingDetail1> getEtestingRatingDetails() {
    return etestingRatingDetails;
  }

  public void setEtestingRatingDetails(List<ETestingRatingDetail1> etestingRatingDetails) {
    this.etestingRatingDetails = etestingRatingDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingRatingResponse1 eTestingRatingResponse = (ETestingRatingResponse1) o;
    // Requires both the global result and the details list to be equal, the list element by
    // element in order.
    return Objects.equals(this.globalResponse, eTestingRatingResponse.globalResponse) &&
        Objects.equals(this.etestingRatingDetails, eTestingRatingResponse.etestingRatingDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, etestingRatingDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingRatingResponse1 {\n");

    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // The list's toString output goes through toIndentedString, so line breaks inside the element
    // strings get a four-space indent.
    sb.append("    etestingRatingDetails: ").append(toIndentedString(etestingRatingDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
