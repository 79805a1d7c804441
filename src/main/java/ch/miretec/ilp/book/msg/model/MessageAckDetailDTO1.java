/*
 * Carries a single correlation identifier, bound to the JSON key dto_id, with a chaining setter, a
 * getter and setter, value equality over that one field, and an indented toString.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Response object which contains only the DTO id.
 */
@ApiModel(description = "Response object which contains only the DTO id.")
public class MessageAckDetailDTO1  {
  
  @SerializedName("dto_id")
  private String dtoId = null;

  public MessageAckDetailDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate.
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate.")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageAckDetailDTO1 messageAckDetailDTO = (MessageAckDetailDTO1) o;
    // Equality rests on dtoId alone, so two instances with null ids are equal.
    return Objects.equals(this.dtoId, messageAckDetailDTO.dtoId);
  }

  @Override
  public int hashCode() {
    // Objects.hash over one element is 31 plus that element's hash code, or just 31 when dtoId is
    // null.
    return Objects.hash(dtoId);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageAckDetailDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null id prints as the word null. Any newline inside the text gains four spaces of
    // indentation.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
