/*
 * Pairs a per-item result with the read DTO that carries the returned messages; Gson reads and
 * writes these under "detail_result_response" and "message_read_detail_dto". Each fluent method
 * sets one field and returns the same instance, and it shares that field with the matching setter,
 * so chained and setter-style building produce the same object. equals, hashCode and toString all
 * read both fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class MessageReadDetail1   {
  
  /**
   * Both fields begin null. required = true on the getters documents the API model and is not
   * checked here.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("message_read_detail_dto")
  private MessageReadDetailDTO1 messageReadDetailDto = null;

  public MessageReadDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public MessageReadDetail1 messageReadDetailDto(MessageReadDetailDTO1 messageReadDetailDto) {
    this.messageReadDetailDto = messageReadDetailDto;
    return this;
  }

  /**
   * Get messageReadDetailDto
   * @return messageReadDetailDto
  **/
  @ApiModelProperty(required = true, value = "")
  public MessageReadDetailDTO1 getMessageReadDetailDto() {
    return messageReadDetailDto;
  }

  public void setMessageReadDetailDto(MessageReadDetailDTO1 messageReadDetailDto) {
    this.messageReadDetailDto = messageReadDetailDto;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // A subclass instance never matches, because the classes are compared exactly.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageReadDetail1 messageReadDetail1 = (MessageReadDetail1) o;
    return Objects.equals(this.detailResultResponse, messageReadDetail1.detailResultResponse) &&
        Objects.equals(this.messageReadDetailDto, messageReadDetail1.messageReadDetailDto);
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equals, which keeps equal objects at equal hashes even when
    // fields are null.
    return Objects.hash(detailResultResponse, messageReadDetailDto);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageReadDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    // The nested DTO's toString spans several lines. toIndentedString shifts every line after the
    // first by four spaces, so the closing brace sits under this field's label.
    sb.append("    messageReadDetailDto: ").append(toIndentedString(messageReadDetailDto)).append("\n");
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
