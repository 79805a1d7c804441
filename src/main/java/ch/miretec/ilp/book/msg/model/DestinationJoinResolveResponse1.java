/*
 * The batch reply to a join-resolve request. It carries one GlobalResultResponse1 for the whole
 * call and an optional list of DestinationJoinResolveDetail1, one per processed entry. The list
 * starts as null and is created lazily by the add method, so the getter returns null until an item
 * is added or a list is set. equals, hashCode and toString cover both fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DestinationJoinResolveResponse1   {
  /**
   * The overall result of the call, marked required, as opposed to the per-entry results held in
   * each detail.
   */
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("destination_join_resolve_details")
  private List<DestinationJoinResolveDetail1> destinationJoinResolveDetails = null;

  public DestinationJoinResolveResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public DestinationJoinResolveResponse1 destinationJoinResolveDetails(List<DestinationJoinResolveDetail1> destinationJoinResolveDetails) {
    this.destinationJoinResolveDetails = destinationJoinResolveDetails;
    return this;
  }

  /**
   * Creates the ArrayList on first use, so the first add works even when no list has been set. The
   * call then returns this for chaining.
   */
  public DestinationJoinResolveResponse1 addDestinationJoinResolveDetailsItem(DestinationJoinResolveDetail1 destinationJoinResolveDetailsItem) {
    if (this.destinationJoinResolveDetails == null) {
      this.destinationJoinResolveDetails = new ArrayList<DestinationJoinResolveDetail1>();
    }
    this.destinationJoinResolveDetails.add(destinationJoinResolveDetailsItem);
    return this;
  }

   /**
   * Get destinationJoinResolveDetails
   * @return destinationJoinResolveDetails
  **/
  @ApiModelProperty(value = "")
  public List<DestinationJoinResolveDetail1> getDestinationJoinResolveDetails() {
    // May return null; callers should check before iterating.
    return destinationJoinResolveDetails;
  }

  public void setDestinationJoinResolveDetails(List<DestinationJoinResolveDetail1> destinationJoinResolveDetails) {
    this.destinationJoinResolveDetails = destinationJoinResolveDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationJoinResolveResponse1 destinationJoinResolveResponse = (DestinationJoinResolveResponse1) o;
    // A null detail list and an empty list are not equal under Objects.equals.
    return Objects.equals(this.globalResponse, destinationJoinResolveResponse.globalResponse) &&
        Objects.equals(this.destinationJoinResolveDetails, destinationJoinResolveResponse.destinationJoinResolveDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, destinationJoinResolveDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationJoinResolveResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // A null list prints as "null", and an empty list prints as "[]".
    sb.append("    destinationJoinResolveDetails: ").append(toIndentedString(destinationJoinResolveDetails)).append("\n");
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
