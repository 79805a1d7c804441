/*
 * Wraps a list of ETestingRatingDTO1 records under the JSON key etesting_rating_dtos. The list
 * starts as an empty ArrayList, so records can be added one at a time with
 * addEtestingRatingDtosItem. equals, hashCode and toString delegate to the list, so two requests
 * match when their lists hold equal records in the same order.
 */
package ch.miretec.ilp.book.ves.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ETestingRatingRequest1 {
  @SerializedName("etesting_rating_dtos")
  private List<ETestingRatingDTO1> etestingRatingDtos = new ArrayList<>();

  public ETestingRatingRequest1 etestingRatingDtos(List<ETestingRatingDTO1> etestingRatingDtos) {
    // Stores the caller's list itself rather than a copy. After passing null, a later
    // addEtestingRatingDtosItem throws NullPointerException.
    this.etestingRatingDtos = etestingRatingDtos;
    return this;
  }

  public ETestingRatingRequest1 addEtestingRatingDtosItem(ETestingRatingDTO1 etestingRatingDtosItem) {
    // Appends to whichever list is current, so a list passed in earlier is changed too.
    this.etestingRatingDtos.add(etestingRatingDtosItem);
    return this;
  }

   /**
   * Get etestingRatingDtos
   * @return etestingRatingDtos
  **/
  @ApiModelProperty(required = true, value = "")
 public List<ETestingRatingDTO1> getEtestingRatingDtos() {
    return etestingRatingDtos;
  }

  public void setEtestingRatingDtos(List<ETestingRatingDTO1> etestingRatingDtos) {
    this.etestingRatingDtos = etestingRatingDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingRatingRequest1 ETestingRatingRequest1 = (ETestingRatingRequest1) o;
    return Objects.equals(this.etestingRatingDtos, ETestingRatingRequest1.etestingRatingDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(etestingRatingDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingRatingRequest1 {\n");

    // The list's own toString is passed through toIndentedString, so nested multi-line record
    // dumps stay indented under this header.
    sb.append("    etestingRatingDtos: ").append(toIndentedString(etestingRatingDtos)).append("\n");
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
