/*
 * Pairs a per-item result with the DTO it refers to, forming one entry of a create response. Gson
 * reads and writes the two fields under the snake_case keys given in their annotations. Callers
 * can either chain the fluent methods, each of which sets one field and returns the same instance,
 * or call the plain setters; both write the same field. equals, hashCode and toString all read
 * both fields, and toString nests each field's own text through toIndentedString.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class MessageCreateDetail1   {
  
  /**
   * Both fields start null. The required flag on the getters is documentation only, and nothing in
   * this class rejects a null value.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("message_create_detail_dto")
  private MessageCreateDetailDTO1 messageCreateDetailDto = null;

  public MessageCreateDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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
  
  public MessageCreateDetail1 messageCreateDetailDto(MessageCreateDetailDTO1 messageCreateDetailDto) {
    this.messageCreateDetailDto = messageCreateDetailDto;
    return this;
  }

  /**
   * Get messageCreateDetailDto
   * @return messageCreateDetailDto
  **/
  @ApiModelProperty(required = true, value = "")
  public MessageCreateDetailDTO1 getMessageCreateDetailDto() {
    return messageCreateDetailDto;
  }

  public void setMessageCreateDetailDto(MessageCreateDetailDTO1 messageCreateDetailDto) {
    this.messageCreateDetailDto = messageCreateDetailDto;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass rather than instanceof means a subclass instance never equals an
    // instance of this class, even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageCreateDetail1 messageCreateDetail1 = (MessageCreateDetail1) o;
    return Objects.equals(this.detailResultResponse, messageCreateDetail1.detailResultResponse) &&
        Objects.equals(this.messageCreateDetailDto, messageCreateDetail1.messageCreateDetailDto);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal objects get equal hashes; null
    // fields are allowed.
    return Objects.hash(detailResultResponse, messageCreateDetailDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageCreateDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    messageCreateDetailDto: ").append(toIndentedString(messageCreateDetailDto)).append("\n");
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
    // Indents every line after the first by four spaces, so a nested object's multi-line toString
    // lines up under its label. For example "class A {\n    x: 1\n}" becomes "class A {\n
    // x: 1\n    }".
    return o.toString().replace("\n", "\n    ");
  }

}
