/*
 * Holds the overall result of a create request together with optional per-item details, each
 * detail pairing a result with a DTO id. Gson maps the fields to "global_response" and
 * "message_create_details". Unlike the request list, the details list starts null and is created
 * only on the first addMessageCreateDetailsItem call. Readers must therefore allow for a null list
 * when no details were set.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MessageCreateResponse1   {
  
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Null by default, not empty, and the getter's property is not marked required.
   */
  @SerializedName("message_create_details")
  private List<MessageCreateDetail1> messageCreateDetails = null;

  public MessageCreateResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public MessageCreateResponse1 messageCreateDetails(List<MessageCreateDetail1> messageCreateDetails) {
    this.messageCreateDetails = messageCreateDetails;
    return this;
  }

  public MessageCreateResponse1 addMessageCreateDetailsItem(MessageCreateDetail1 messageCreateDetailsItem) {
    // Creates the list lazily so the first add works on a fresh instance. A list passed in earlier
    // is kept and appended to.
    if (this.messageCreateDetails == null) {
      this.messageCreateDetails = new ArrayList<MessageCreateDetail1>();
    }
    this.messageCreateDetails.add(messageCreateDetailsItem);
    return this;
  }

   /**
   * Get messageCreateDetails
   * @return messageCreateDetails
  **/
  @ApiModelProperty(value = "")
  public List<MessageCreateDetail1> getMessageCreateDetails() {
    return messageCreateDetails;
  }

  public void setMessageCreateDetails(List<MessageCreateDetail1> messageCreateDetails) {
    this.messageCreateDetails = messageCreateDetails;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageCreateResponse1 messageCreateResponse1 = (MessageCreateResponse1) o;
    // A null details list and an empty one compare unequal, because Objects.equals only matches
    // null with null.
    return Objects.equals(this.globalResponse, messageCreateResponse1.globalResponse) &&
        Objects.equals(this.messageCreateDetails, messageCreateResponse1.messageCreateDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, messageCreateDetails);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageCreateResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // A null list prints as null. A non-null list prints through its own toString, with any
    // newlines inside its elements indented.
    sb.append("    messageCreateDetails: ").append(toIndentedString(messageCreateDetails)).append("\n");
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
