/*
 * Carries only the correlation id, which Gson reads and writes under the "dto_id" key. dtoId(...)
 * and setDtoId(...) write the same field; the former returns this so calls can be chained.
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

public class MessageCreateDetailDTO1   {
  
  /**
   * Starts null and stays null until set. The example on the getter is documentation, not a
   * default.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  public MessageCreateDetailDTO1 dtoId(String dtoId) {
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
    // Objects.equals treats two null ids as equal, so two fresh instances compare equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageCreateDetailDTO1 messageCreateDetailDto1 = (MessageCreateDetailDTO1) o;
    return Objects.equals(this.dtoId, messageCreateDetailDto1.dtoId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dtoId);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageCreateDetailDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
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
    // A null value prints as the text null. Otherwise each newline gains four spaces, so the id
    // nests inside the enclosing toString.
    return o.toString().replace("\n", "\n    ");
  }

}
