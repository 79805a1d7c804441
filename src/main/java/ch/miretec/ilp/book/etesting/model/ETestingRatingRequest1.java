/*
 * Wraps the list of rating records sent in one request, serialized by Gson under
 * etesting_rating_dtos. The list starts as an empty ArrayList, so addEtestingRatingDtosItem can
 * append right away. The fluent and plain setters replace the list reference with whatever is
 * passed, and the getter returns the held list itself, so changes made through it alter this
 * request.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Request holding a list of e-testing rating DTOs.
 */

public class ETestingRatingRequest1 {
  @SerializedName("etesting_rating_dtos")
  private List<ETestingRatingDTO1> etestingRatingDtos = new ArrayList<ETestingRatingDTO1>();

  public ETestingRatingRequest1 etestingRatingDtos(List<ETestingRatingDTO1> etestingRatingDtos) {
    // If null is passed here, a later addEtestingRatingDtosItem call throws NullPointerException
    // because it calls add on the field.
    this.etestingRatingDtos = etestingRatingDtos;
    return this;
  }

  public ETestingRatingRequest1 addEtestingRatingDtosItem(ETestingRatingDTO1 etestingRatingDtosItem) {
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
    ETestingRatingRequest1 eTestingRatingRequest = (ETestingRatingRequest1) o;
    // List equality compares elements pairwise in order, so the same records in a different order
    // make two requests unequal.
    return Objects.equals(this.etestingRatingDtos, eTestingRatingRequest.etestingRatingDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(etestingRatingDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingRatingRequest1 {\n");

    sb.append("    etestingRatingDtos: ").append(toIndentedString(etestingRatingDtos)).append("\n");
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
