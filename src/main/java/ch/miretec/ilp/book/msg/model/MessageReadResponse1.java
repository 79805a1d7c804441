/*
 * Holds the outcome of a message-read call. Gson maps an overall result object to the JSON key
 * global_response and an optional list of per-message details to message_read_details. Each fluent
 * method stores its value and returns this, so a response can be built in one chain.
 * addMessageReadDetailsItem creates the list on first use. equals, hashCode and toString all read
 * the same two fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * MessageReadResponse
 */
public class MessageReadResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts as null rather than empty, so a response with no details and one holding an empty list
   * are not equal under equals.
   */
  @SerializedName("message_read_details")
  private List<MessageReadDetail1> messageReadDetails = null;

  public MessageReadResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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
   * Stores the caller's list reference as is, so later changes the caller makes to that list show
   * up in this response.
   */
  public MessageReadResponse1 messageReadDetails(List<MessageReadDetail1> messageReadDetails) {
    this.messageReadDetails = messageReadDetails;
    return this;
  }

  /**
   * Creates an ArrayList the first time an item is added, so adding works from the null starting
   * state; items keep the order they were added in.
   */
  public MessageReadResponse1 addMessageReadDetailsItem(MessageReadDetail1 messageReadDetailsItem) {
    if (this.messageReadDetails == null) {
      this.messageReadDetails = new ArrayList<MessageReadDetail1>();
    }
    this.messageReadDetails.add(messageReadDetailsItem);
    return this;
  }

   /**
   * Get messageReadDetails
   * @return messageReadDetails
  **/
  @ApiModelProperty(value = "")
  public List<MessageReadDetail1> getMessageReadDetails() {
    // Returns the stored list itself, so a caller who mutates it changes this response and its
    // hash code.
    return messageReadDetails;
  }

  public void setMessageReadDetails(List<MessageReadDetail1> messageReadDetails) {
    this.messageReadDetails = messageReadDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes instead of using instanceof keeps a subclass instance from equalling
    // this type, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageReadResponse1 messageReadResponse = (MessageReadResponse1) o;
    return Objects.equals(this.globalResponse, messageReadResponse.globalResponse) &&
        Objects.equals(this.messageReadDetails, messageReadResponse.messageReadDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, messageReadDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageReadResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    messageReadDetails: ").append(toIndentedString(messageReadDetails)).append("\n");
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
    // Indents every line after the first by four spaces so nested objects line up inside the outer
    // block; text with one newline gets four spaces after that newline.
    return o.toString().replace("\n", "\n    ");
  }

}
