/*
 * Wraps a list of destination create DTOs under the JSON key destination_create_dtos. The list
 * starts as an empty ArrayList, so items can be added at once, while the setter and the chaining
 * method replace the list object itself.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DestinationCreateRequest1 {
  @SerializedName("destination_create_dtos")
  private List<DestinationCreateDTO1> destinationCreateDtos = new ArrayList<DestinationCreateDTO1>();

  public DestinationCreateRequest1 destinationCreateDtos(List<DestinationCreateDTO1> destinationCreateDtos) {
    this.destinationCreateDtos = destinationCreateDtos;
    return this;
  }

  /**
   * Adds to whatever list is currently held; after the list is replaced, the item goes into the
   * list the caller passed in.
   */
  public DestinationCreateRequest1 addDestinationCreateDtosItem(DestinationCreateDTO1 destinationCreateDtosItem) {
    this.destinationCreateDtos.add(destinationCreateDtosItem);
    return this;
  }

   /**
   * Get destinationCreateDtos
   * @return destinationCreateDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<DestinationCreateDTO1> getDestinationCreateDtos() {
    return destinationCreateDtos;
  }

  /**
   * Stores the given list itself, so later changes through either reference are seen by both.
   */
  public void setDestinationCreateDtos(List<DestinationCreateDTO1> destinationCreateDtos) {
    this.destinationCreateDtos = destinationCreateDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationCreateRequest1 destinationCreateRequest1 = (DestinationCreateRequest1) o;
    // Relies on List.equals, so order and each element's equals decide the result.
    return Objects.equals(this.destinationCreateDtos, destinationCreateRequest1.destinationCreateDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(destinationCreateDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationCreateRequest1 {\n");
    
    sb.append("    destinationCreateDtos: ").append(toIndentedString(destinationCreateDtos)).append("\n");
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
    // For the list, this indents every line that the elements' multi-line toString produces.
    return o.toString().replace("\n", "\n    ");
  }
}
