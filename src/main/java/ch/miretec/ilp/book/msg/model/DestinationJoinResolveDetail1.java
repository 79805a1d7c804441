/*
 * Pairs, for one resolve entry, a DetailResultResponse1 with a DestinationJoinResolveDetailDTO1
 * carrying that entry's dto_id. DestinationJoinResolveResponse1 holds a list of these objects.
 * Both fields start as null and are set through the chainable methods or the setters. equals,
 * hashCode and toString use the two fields together.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class DestinationJoinResolveDetail1   {
  /**
   * Maps the "detail_result_response" key. The annotation marks it required, but nothing in this
   * class checks that it is non-null.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("destination_join_resolve_detail_dto")
  private DestinationJoinResolveDetailDTO1 destinationJoinResolveDetailDto = null;

  /**
   * Stores the given object by reference and returns this for chaining.
   */
  public DestinationJoinResolveDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public DestinationJoinResolveDetail1 destinationJoinResolveDetailDto(DestinationJoinResolveDetailDTO1 destinationJoinResolveDetailDto) {
    this.destinationJoinResolveDetailDto = destinationJoinResolveDetailDto;
    return this;
  }

   /**
   * Get destinationJoinResolveDetailDto
   * @return destinationJoinResolveDetailDto
  **/
  @ApiModelProperty(required = true, value = "")
  public DestinationJoinResolveDetailDTO1 getDestinationJoinResolveDetailDto() {
    return destinationJoinResolveDetailDto;
  }

  public void setDestinationJoinResolveDetailDto(DestinationJoinResolveDetailDTO1 destinationJoinResolveDetailDto) {
    this.destinationJoinResolveDetailDto = destinationJoinResolveDetailDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationJoinResolveDetail1 destinationJoinResolveDetail = (DestinationJoinResolveDetail1) o;
    // Two details are equal only when both the result and the DTO part match, compared through
    // those classes' own equals; two nulls count as equal.
    return Objects.equals(this.detailResultResponse, destinationJoinResolveDetail.detailResultResponse) &&
        Objects.equals(this.destinationJoinResolveDetailDto, destinationJoinResolveDetail.destinationJoinResolveDetailDto);
  }

  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, destinationJoinResolveDetailDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationJoinResolveDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    destinationJoinResolveDetailDto: ").append(toIndentedString(destinationJoinResolveDetailDto)).append("\n");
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
    // Indents nested lines by four spaces, so a multi-line DetailResultResponse1 stays aligned
    // under its label.
    return o.toString().replace("\n", "\n    ");
  }
}
