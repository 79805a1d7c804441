/*
 * Wraps the list of create DTOs sent in one request, which Gson serializes under
 * "message_create_dtos". The list starts as an empty ArrayList, so items can be appended with
 * addMessageCreateDtosItem straight away. messageCreateDtos(...) and setMessageCreateDtos(...)
 * replace the whole list with the caller's own instance.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MessageCreateRequest1   {
  
  @SerializedName("message_create_dtos")
  private List<MessageCreateDTO1> messageCreateDtos = new ArrayList<MessageCreateDTO1>();

  public MessageCreateRequest1 messageCreateDtos(List<MessageCreateDTO1> messageCreateDtos) {
    // The field keeps the caller's list by reference, so later changes the caller makes to that
    // list show here too.
    this.messageCreateDtos = messageCreateDtos;
    return this;
  }

  public MessageCreateRequest1 addMessageCreateDtosItem(MessageCreateDTO1 messageCreateDtosItem) {
    // Appends to whatever list the field holds, so it needs a non-null, modifiable list. After a
    // null or unmodifiable list has been set, this call throws.
    this.messageCreateDtos.add(messageCreateDtosItem);
    return this;
  }

   /**
   * Get messageCreateDtos
   * @return messageCreateDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<MessageCreateDTO1> getMessageCreateDtos() {
    return messageCreateDtos;
  }

  public void setMessageCreateDtos(List<MessageCreateDTO1> messageCreateDtos) {
    this.messageCreateDtos = messageCreateDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageCreateRequest1 messageCreateRequest1 = (MessageCreateRequest1) o;
    // List equality depends on order, so the same DTOs in a different order make two requests
    // unequal.
    return Objects.equals(this.messageCreateDtos, messageCreateRequest1.messageCreateDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(messageCreateDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageCreateRequest1 {\n");
    
    sb.append("    messageCreateDtos: ").append(toIndentedString(messageCreateDtos)).append("\n");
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
