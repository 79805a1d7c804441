/*
 * Bundles the read DTOs of one request under the Gson key "message_read_dtos". The list starts
 * empty and grows through addMessageReadDtosItem. It can also be replaced as a whole, by
 * reference, through messageReadDtos(...) or setMessageReadDtos(...).
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MessageReadRequest1   {
  
  @SerializedName("message_read_dtos")
  private List<MessageReadDTO1> messageReadDtos = new ArrayList<MessageReadDTO1>();

  public MessageReadRequest1 messageReadDtos(List<MessageReadDTO1> messageReadDtos) {
    this.messageReadDtos = messageReadDtos;
    return this;
  }

  public MessageReadRequest1 addMessageReadDtosItem(MessageReadDTO1 messageReadDtosItem) {
    // Appends to the current list, so it fails if a null or unmodifiable list was set earlier.
    this.messageReadDtos.add(messageReadDtosItem);
    return this;
  }

   /**
   * Get messageReadDtos
   * @return messageReadDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<MessageReadDTO1> getMessageReadDtos() {
    return messageReadDtos;
  }

  public void setMessageReadDtos(List<MessageReadDTO1> messageReadDtos) {
    this.messageReadDtos = messageReadDtos;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageReadRequest1 messageReadRequest1 = (MessageReadRequest1) o;
    // Order matters here: List.equals compares elements by position, so equal DTOs in a different
    // order give unequal requests.
    return Objects.equals(this.messageReadDtos, messageReadRequest1.messageReadDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(messageReadDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageReadRequest1 {\n");
    
    // Each DTO in the list prints over several lines. Their newlines get four extra spaces, so the
    // list nests under this label.
    sb.append("    messageReadDtos: ").append(toIndentedString(messageReadDtos)).append("\n");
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
