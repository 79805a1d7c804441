/*
 * Bundles an overall result with a list of per-item detail results, which Gson maps to
 * global_response and detail_responses. Its shape matches GroupsResponseMany1, but the list holds
 * bare DetailResultResponse1 items rather than full group details. The list is either built lazily
 * by addDetailResponsesItem or supplied whole. equals, hashCode and toString all cover both
 * fields.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * the service response for multiple items
 */

public class ServiceResponseMany1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Stays null until set or first added to, so a response with no details serializes without this
   * key, because Gson skips null fields by default.
   */
  @SerializedName("detail_responses")
  private List<DetailResultResponse1> detailResponses = null;

  public ServiceResponseMany1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public ServiceResponseMany1 detailResponses(List<DetailResultResponse1> detailResponses) {
    this.detailResponses = detailResponses;
    return this;
  }

  public ServiceResponseMany1 addDetailResponsesItem(DetailResultResponse1 detailResponsesItem) {
    // The first add on a fresh object creates the list; later adds append in call order, and
    // duplicates are kept.
    if (this.detailResponses == null) {
      this.detailResponses = new ArrayList<DetailResultResponse1>();
    }
    this.detailResponses.add(detailResponsesItem);
    return this;
  }

   /**
   * Get detailResponses
   * @return detailResponses
  **/
  @ApiModelProperty(value = "")
  public List<DetailResultResponse1> getDetailResponses() {
    return detailResponses;
  }

  public void setDetailResponses(List<DetailResultResponse1> detailResponses) {
    this.detailResponses = detailResponses;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ServiceResponseMany1 serviceResponseMany = (ServiceResponseMany1) o;
    // Order matters: the same details in a different order make two responses unequal.
    return Objects.equals(this.globalResponse, serviceResponseMany.globalResponse) &&
        Objects.equals(this.detailResponses, serviceResponseMany.detailResponses);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, detailResponses);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ServiceResponseMany1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // Each detail's own toString output appears inside the list's brackets, indented by four
    // spaces after every line break.
    sb.append("    detailResponses: ").append(toIndentedString(detailResponses)).append("\n");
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
