/*
 * Pairs a per-item result with the DTO that item refers to, as one entry of an acknowledgement
 * response, with both bound to snake_case JSON keys through Gson. Fields are set either through
 * chaining methods that return this or through plain setters. equals, hashCode and toString all
 * use the same two fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class MessageAckDetail1  {
  
  /**
   * Both fields start null and stay null when their key is missing from the JSON, even though the
   * API annotations mark them required.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("message_ack_detail_dto")
  private MessageAckDetailDTO1 messageAckDetailDto = null;

  public MessageAckDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

   /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public MessageAckDetail1 messageAckDetailDto(MessageAckDetailDTO1 messageAckDetailDto) {
    this.messageAckDetailDto = messageAckDetailDto;
    return this;
  }

   /**
   * Get messageAckDetailDto
   * @return messageAckDetailDto
  **/
  @ApiModelProperty(required = true, value = "")
  public MessageAckDetailDTO1 getMessageAckDetailDto() {
    return messageAckDetailDto;
  }

  public void setMessageAckDetailDto(MessageAckDetailDTO1 messageAckDetailDto) {
    this.messageAckDetailDto = messageAckDetailDto;
  }


  /**
   * Equal only when both fields are equal under Objects.equals, which treats two nulls as equal,
   * so two freshly constructed instances compare equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageAckDetail1 messageAckDetail = (MessageAckDetail1) o;
    return Objects.equals(this.detailResultResponse, messageAckDetail.detailResultResponse) &&
        Objects.equals(this.messageAckDetailDto, messageAckDetail.messageAckDetailDto);
  }

  @Override
  public int hashCode() {
    // Combines the hashes of the same two fields equals compares, so equal entries hash alike.
    return Objects.hash(detailResultResponse, messageAckDetailDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageAckDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    messageAckDetailDto: ").append(toIndentedString(messageAckDetailDto)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Indents nested output, such as the multi-line toString of the result object, by four spaces
    // after each newline so it sits under this class's block. A null field prints as null.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
