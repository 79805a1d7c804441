/*
 * The batch request that sends several DestinationJoinResolveDTO1 entries under the key
 * "destination_join_resolve_dtos". Unlike the response classes, the list starts as an empty
 * ArrayList, so items can be appended at once without first calling a setter. The list setters
 * store the caller's list by reference, not a copy.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DestinationJoinResolveRequest1   {
  @SerializedName("destination_join_resolve_dtos")
  private List<DestinationJoinResolveDTO1> destinationJoinResolveDtos = new ArrayList<DestinationJoinResolveDTO1>();

  /**
   * Replaces the whole list with the caller's own instance, so later changes the caller makes to
   * that list show up here.
   */
  public DestinationJoinResolveRequest1 destinationJoinResolveDtos(List<DestinationJoinResolveDTO1> destinationJoinResolveDtos) {
    this.destinationJoinResolveDtos = destinationJoinResolveDtos;
    return this;
  }

  /**
   * Appends to whatever list is currently held. This relies on the field being non-null, which is
   * true from construction unless a null list was set later.
   */
  public DestinationJoinResolveRequest1 addDestinationJoinResolveDtosItem(DestinationJoinResolveDTO1 destinationJoinResolveDtosItem) {
    this.destinationJoinResolveDtos.add(destinationJoinResolveDtosItem);
    return this;
  }

   /**
   * Get destinationJoinResolveDtos
   * @return destinationJoinResolveDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<DestinationJoinResolveDTO1> getDestinationJoinResolveDtos() {
    return destinationJoinResolveDtos;
  }

  public void setDestinationJoinResolveDtos(List<DestinationJoinResolveDTO1> destinationJoinResolveDtos) {
    this.destinationJoinResolveDtos = destinationJoinResolveDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationJoinResolveRequest1 destinationJoinResolveRequest = (DestinationJoinResolveRequest1) o;
    // List.equals compares the elements in order, so the same entries in a different order do not
    // match.
    return Objects.equals(this.destinationJoinResolveDtos, destinationJoinResolveRequest.destinationJoinResolveDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(destinationJoinResolveDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationJoinResolveRequest1 {\n");
    
    sb.append("    destinationJoinResolveDtos: ").append(toIndentedString(destinationJoinResolveDtos)).append("\n");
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
