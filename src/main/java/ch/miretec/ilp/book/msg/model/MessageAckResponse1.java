/*
 * Carries the outcome of an acknowledgement request. One overall result sits under
 * global_response, and an optional list of per-item details sits under message_ack_details, both
 * mapped by Gson. The detail list is created lazily, so a response built without adding any item
 * keeps it null. equals, hashCode and toString use both fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MessageAckResponse1  {
  
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts null, unlike the request's list. getMessageAckDetails can therefore return null, and
   * callers must check before iterating.
   */
  @SerializedName("message_ack_details")
  private List<MessageAckDetail1> messageAckDetails = null;

  public MessageAckResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public MessageAckResponse1 messageAckDetails(List<MessageAckDetail1> messageAckDetails) {
    this.messageAckDetails = messageAckDetails;
    return this;
  }

  public MessageAckResponse1 addMessageAckDetailsItem(MessageAckDetail1 messageAckDetailsItem) {
    // Creates the list on the first add. Adding two details to a fresh response yields an
    // ArrayList of size two, while never adding leaves the field null.
    if (this.messageAckDetails == null) {
      this.messageAckDetails = new ArrayList<MessageAckDetail1>();
    }
    this.messageAckDetails.add(messageAckDetailsItem);
    return this;
  }

   /**
   * Get messageAckDetails
   * @return messageAckDetails
  **/
  @ApiModelProperty(value = "")
  public List<MessageAckDetail1> getMessageAckDetails() {
    return messageAckDetails;
  }

  public void setMessageAckDetails(List<MessageAckDetail1> messageAckDetails) {
    this.messageAckDetails = messageAckDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageAckResponse1 messageAckResponse = (MessageAckResponse1) o;
    // A null detail list and an empty one are not equal here, since Objects.equals(null,
    // emptyList) is false. Two responses that differ only in this way compare unequal.
    return Objects.equals(this.globalResponse, messageAckResponse.globalResponse) &&
        Objects.equals(this.messageAckDetails, messageAckResponse.messageAckDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, messageAckDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageAckResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    messageAckDetails: ").append(toIndentedString(messageAckDetails)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as null. A nested multi-line value gains four spaces after each newline.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
