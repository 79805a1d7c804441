/*
 * Holds the answer for one created destination: a result response paired with a details DTO. Gson
 * maps each field to a snake_case JSON key. Each field can be set through a chaining method that
 * returns this or through a plain setter. equals, hashCode and toString cover both fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class DestinationCreateDetail1 {
  /**
   * Gson reads and writes this field under the key detail_result_response; the Java name only
   * matters to callers.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("destination_create_detail_dto")
  private DestinationCreateDetailDTO1 destinationCreateDetailDto = null;

  /**
   * Returns this so calls can be chained, e.g. new
   * DestinationCreateDetail1().detailResultResponse(r).destinationCreateDetailDto(d).
   */
  public DestinationCreateDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public DestinationCreateDetail1 destinationCreateDetailDto(DestinationCreateDetailDTO1 destinationCreateDetailDto) {
    this.destinationCreateDetailDto = destinationCreateDetailDto;
    return this;
  }

   /**
   * Get destinationCreateDetailDto
   * @return destinationCreateDetailDto
  **/
  @ApiModelProperty(required = true, value = "")
  public DestinationCreateDetailDTO1 getDestinationCreateDetailDto() {
    return destinationCreateDetailDto;
  }

  public void setDestinationCreateDetailDto(DestinationCreateDetailDTO1 destinationCreateDetailDto) {
    this.destinationCreateDetailDto = destinationCreateDetailDto;
  }


  /**
   * Two instances are equal only if they have the same runtime class and both fields match under
   * Objects.equals, so two nulls count as equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationCreateDetail1 destinationCreateDetail1 = (DestinationCreateDetail1) o;
    return Objects.equals(this.detailResultResponse, destinationCreateDetail1.detailResultResponse) &&
        Objects.equals(this.destinationCreateDetailDto, destinationCreateDetail1.destinationCreateDetailDto);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal instances always give the same hash.
    return Objects.hash(detailResultResponse, destinationCreateDetailDto);
  }


  /**
   * Nested objects are printed through toIndentedString, so a multi-line nested toString keeps its
   * inner lines shifted under this object's field label.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationCreateDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    destinationCreateDetailDto: ").append(toIndentedString(destinationCreateDetailDto)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Prints a missing field as the text null instead of throwing.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
