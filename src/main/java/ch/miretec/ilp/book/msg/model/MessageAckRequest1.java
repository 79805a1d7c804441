/*
 * Wraps a list of acknowledgements under the JSON key message_ack_dtos, so one request body can
 * acknowledge several messages. Items are appended one by one with addMessageAckDtosItem, or the
 * whole list is swapped in with messageAckDtos or setMessageAckDtos.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MessageAckRequest1  {
  
  /**
   * Starts as an empty ArrayList, so adding works on a fresh instance. The setters store the
   * caller's list itself, and later adds go into that same list.
   */
  @SerializedName("message_ack_dtos")
  private List<MessageAckDTO1> messageAckDtos = new ArrayList<MessageAckDTO1>();

  public MessageAckRequest1 messageAckDtos(List<MessageAckDTO1> messageAckDtos) {
    this.messageAckDtos = messageAckDtos;
    return this;
  }

  /**
   * Needs the list to be non-null and mutable. After messageAckDtos(null) this throws
   * NullPointerException, and an unmodifiable list rejects the add.
   */
  public MessageAckRequest1 addMessageAckDtosItem(MessageAckDTO1 messageAckDtosItem) {
    this.messageAckDtos.add(messageAckDtosItem);
    return this;
  }

   /**
   * Get messageAckDtos
   * @return messageAckDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<MessageAckDTO1> getMessageAckDtos() {
    return messageAckDtos;
  }

  public void setMessageAckDtos(List<MessageAckDTO1> messageAckDtos) {
    this.messageAckDtos = messageAckDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageAckRequest1 messageAckRequest = (MessageAckRequest1) o;
    // Compares the lists through List.equals, element by element, so the same items in a different
    // order are not equal.
    return Objects.equals(this.messageAckDtos, messageAckRequest.messageAckDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(messageAckDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageAckRequest1 {\n");
    
    sb.append("    messageAckDtos: ").append(toIndentedString(messageAckDtos)).append("\n");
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
