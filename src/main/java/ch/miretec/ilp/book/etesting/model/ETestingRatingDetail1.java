/*
 * Pairs one sent rating record, an ETestingRatingDTO1, with the DetailResultResponse1 that reports
 * on it, so a caller can tell which result belongs to which rating. Gson maps the two fields to
 * detail_result_response and etesting_rating_dto. Fluent setters return this for chaining, and
 * plain getters and setters expose the same fields without checks. equals and hashCode delegate to
 * the two nested objects, so equality here depends on those classes' own equals and hashCode.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Class combining the detail result response for one particular rating sent and their result DTO (for correlation)
 */
@ApiModel(description = "")
public class ETestingRatingDetail1 {
  /**
   * Starts null; both fields are marked required in the API model, but nothing in this class
   * enforces it.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("etesting_rating_dto")
  private ETestingRatingDTO1 etestingRatingDto = null;

  public ETestingRatingDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public ETestingRatingDetail1 etestingRatingDto(ETestingRatingDTO1 etestingRatingDto) {
    this.etestingRatingDto = etestingRatingDto;
    return this;
  }

   /**
   * Get etestingRatingDto
   * @return etestingRatingDto
  **/
  @ApiModelProperty(required = true, value = "")
  public ETestingRatingDTO1 getEtestingRatingDto() {
    return etestingRatingDto;
  }

  public void setEtestingRatingDto(ETestingRatingDTO1 etestingRatingDto) {
    this.etestingRatingDto = etestingRatingDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingRatingDetail1 eTestingRatingDetail = (ETestingRatingDetail1) o;
    // Two details match only when both nested objects are equal, with two nulls counting as equal.
    return Objects.equals(this.detailResultResponse, eTestingRatingDetail.detailResultResponse) &&
        Objects.equals(this.etestingRatingDto, eTestingRatingDetail.etestingRatingDto);
  }

  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, etestingRatingDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingRatingDetail1 {\n");

    // A nested object's toString may span several lines; toIndentedString indents those lines so
    // they nest under this label.
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    etestingRatingDto: ").append(toIndentedString(etestingRatingDto)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
