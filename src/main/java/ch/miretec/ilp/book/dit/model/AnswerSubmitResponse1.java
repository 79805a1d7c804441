/*
 * Carries the reply to an answer submit: one overall result and an optional list of per-item
 * details, both mapped by Gson to snake_case keys. Unlike the list in the request types, the
 * detail list starts as null and is created only when the first item is added through
 * addResponseDetailItem. Equality, hashing and text output use both fields.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * AnswerSubmitResponse1
 */
public class AnswerSubmitResponse1   {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Starts null, so code reading it must handle null as well as an empty list.
   */
  @SerializedName("response_detail")
  private List<ResponseDetail1> responseDetail = null;

  public AnswerSubmitResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

   /**
   * Get globalResponse
   * @return globalResponse
  **/
  @Schema(required = true, description = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  public AnswerSubmitResponse1 responseDetail(List<ResponseDetail1> responseDetail) {
    this.responseDetail = responseDetail;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so adding to a fresh instance works; a list set earlier
   * through responseDetail or setResponseDetail is appended to directly and must be modifiable.
   */
  public AnswerSubmitResponse1 addResponseDetailItem(ResponseDetail1 responseDetailItem) {
    if (this.responseDetail == null) {
      this.responseDetail = new ArrayList<ResponseDetail1>();
    }
    this.responseDetail.add(responseDetailItem);
    return this;
  }

   /**
   * Get responseDetail
   * @return responseDetail
  **/
  @Schema(description = "")
  public List<ResponseDetail1> getResponseDetail() {
    return responseDetail;
  }

  public void setResponseDetail(List<ResponseDetail1> responseDetail) {
    this.responseDetail = responseDetail;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AnswerSubmitResponse1 answerSubmitResponse1 = (AnswerSubmitResponse1) o;
    // A null detail list and an empty one compare unequal here, because Objects.equals treats null
    // as equal only to null.
    return Objects.equals(this.globalResponse, answerSubmitResponse1.globalResponse) &&
        Objects.equals(this.responseDetail, answerSubmitResponse1.responseDetail);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, responseDetail);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AnswerSubmitResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // A null list prints as null and an empty one as [], so the two cases stay visible in logs.
    sb.append("    responseDetail: ").append(toIndentedString(responseDetail)).append("\n");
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
