/*
 * Returns the messages read for one read request, tied to that request by the dto_id correlation
 * id. Gson maps the fields to "dto_id" and "messages". The messages list starts as an empty
 * ArrayList, so addMessagesItem can append at once. messages(...) and setMessages(...) replace it
 * with the caller's list instance, which is then shared with the caller.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Response object used to return messages from a destination.
 */
@ApiModel(description = "Response object used to return messages from a destination.")

public class MessageReadDetailDTO1   {
  
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * An empty list rather than null by default, so a response with no messages still has a list.
   * The getter returns this same instance, so changes made through it alter the object.
   */
  @SerializedName("messages")
  private List<MessageReadDetailDTO1Messages> messages = new ArrayList<MessageReadDetailDTO1Messages>();

  public MessageReadDetailDTO1 dtoId(String dtoId) {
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

  public MessageReadDetailDTO1 messages(List<MessageReadDetailDTO1Messages> messages) {
    this.messages = messages;
    return this;
  }

  public MessageReadDetailDTO1 addMessagesItem(MessageReadDetailDTO1Messages messagesItem) {
    // Needs a non-null, modifiable list in the field; appending after a null list has been set
    // throws NullPointerException.
    this.messages.add(messagesItem);
    return this;
  }

   /**
   * The messages contained in the destination.
   * @return messages
  **/
  @ApiModelProperty(required = true, value = "The messages contained in the destination.")
  public List<MessageReadDetailDTO1Messages> getMessages() {
    return messages;
  }

  public void setMessages(List<MessageReadDetailDTO1Messages> messages) {
    this.messages = messages;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageReadDetailDTO1 messageReadDetailDto1 = (MessageReadDetailDTO1) o;
    // List.equals compares by position, so two objects holding the same messages in a different
    // order compare unequal.
    return Objects.equals(this.dtoId, messageReadDetailDto1.dtoId) &&
        Objects.equals(this.messages, messageReadDetailDto1.messages);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dtoId, messages);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageReadDetailDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    messages: ").append(toIndentedString(messages)).append("\n");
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
    // Each message prints over several lines, and this indenting keeps them inside the messages
    // entry.
    return o.toString().replace("\n", "\n    ");
  }

}
