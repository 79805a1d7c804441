/*
 * The batch reply to a join request, with the same layout as the resolve reply. It holds a
 * required GlobalResultResponse1 plus a lazily created list of DestinationJoinDetail1 under
 * "destination_join_details". The list is null until the add method or a setter supplies one, and
 * equals, hashCode and toString include both fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DestinationJoinResponse1   {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("destination_join_details")
  private List<DestinationJoinDetail1> destinationJoinDetails = null;

  public DestinationJoinResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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
   * Stores the given list by reference, and a null argument puts the field back in its unset
   * state.
   */
  public DestinationJoinResponse1 destinationJoinDetails(List<DestinationJoinDetail1> destinationJoinDetails) {
    this.destinationJoinDetails = destinationJoinDetails;
    return this;
  }

  /**
   * Creates the backing ArrayList on first call and then appends, e.g. two adds on a new object
   * leave a list of size 2.
   */
  public DestinationJoinResponse1 addDestinationJoinDetailsItem(DestinationJoinDetail1 destinationJoinDetailsItem) {
    if (this.destinationJoinDetails == null) {
      this.destinationJoinDetails = new ArrayList<DestinationJoinDetail1>();
    }
    this.destinationJoinDetails.add(destinationJoinDetailsItem);
    return this;
  }

   /**
   * Get destinationJoinDetails
   * @return destinationJoinDetails
  **/
  @ApiModelProperty(value = "")
  public List<DestinationJoinDetail1> getDestinationJoinDetails() {
    return destinationJoinDetails;
  }

  public void setDestinationJoinDetails(List<DestinationJoinDetail1> destinationJoinDetails) {
    this.destinationJoinDetails = destinationJoinDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationJoinResponse1 destinationJoinResponse = (DestinationJoinResponse1) o;
    // The detail lists compare by element order through List.equals, after the global results
    // compare equal.
    return Objects.equals(this.globalResponse, destinationJoinResponse.globalResponse) &&
        Objects.equals(this.destinationJoinDetails, destinationJoinResponse.destinationJoinDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, destinationJoinDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationJoinResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    destinationJoinDetails: ").append(toIndentedString(destinationJoinDetails)).append("\n");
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
