/*
 * One entry in a member-list reply, pairing the per-entry DetailResultResponse1 with a
 * DestinationMembersDetailDTO1 under the key "destination_members_detail_dto". Both parts are null
 * until they are set through the chainable methods or the setters. equals, hashCode and toString
 * use the two fields together, delegating to their own implementations.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class DestinationMembersDetail1   {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * Marked required in the annotation, yet null by default and never checked here.
   */
  @SerializedName("destination_members_detail_dto")
  private DestinationMembersDetailDTO1 destinationMembersDetailDto = null;

  public DestinationMembersDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  /**
   * Replaces the DTO part and returns this so both parts can be set in one chained expression.
   */
  public DestinationMembersDetail1 destinationMembersDetailDto(DestinationMembersDetailDTO1 destinationMembersDetailDto) {
    this.destinationMembersDetailDto = destinationMembersDetailDto;
    return this;
  }

   /**
   * Get destinationMembersDetailDto
   * @return destinationMembersDetailDto
  **/
  @ApiModelProperty(required = true, value = "")
  public DestinationMembersDetailDTO1 getDestinationMembersDetailDto() {
    return destinationMembersDetailDto;
  }

  public void setDestinationMembersDetailDto(DestinationMembersDetailDTO1 destinationMembersDetailDto) {
    this.destinationMembersDetailDto = destinationMembersDetailDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationMembersDetail1 destinationMembersDetail = (DestinationMembersDetail1) o;
    return Objects.equals(this.detailResultResponse, destinationMembersDetail.detailResultResponse) &&
        Objects.equals(this.destinationMembersDetailDto, destinationMembersDetail.destinationMembersDetailDto);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal details always hash alike.
    return Objects.hash(detailResultResponse, destinationMembersDetailDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationMembersDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    destinationMembersDetailDto: ").append(toIndentedString(destinationMembersDetailDto)).append("\n");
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
