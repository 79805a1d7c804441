/*
 * Wraps the list of authorization DTOs that goes out in one request, serialized under
 * etesting_authorization_dtos. This list starts as an empty ArrayList, unlike the lists on the
 * response side. As a result, add works at once, and with Gson's default of omitting nulls an
 * untouched request still writes an empty array.
 */
package ch.miretec.ilp.book.ves.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ETestingAuthorizationRequest1 {
  /**
   * Starts as an empty, mutable ArrayList so that addEtestingAuthorizationDtosItem can append
   * without a null check.
   */
  @SerializedName("etesting_authorization_dtos")
  private List<ETestingAuthorizationDTO1> etestingAuthorizationDtos = new ArrayList<ETestingAuthorizationDTO1>();

  /**
   * Replaces the initial list with the caller's reference as it is. Passing null here leaves the
   * field null.
   */
  public ETestingAuthorizationRequest1 etestingAuthorizationDtos(List<ETestingAuthorizationDTO1> etestingAuthorizationDtos) {
    this.etestingAuthorizationDtos = etestingAuthorizationDtos;
    return this;
  }

  /**
   * Has no null guard. After the list has been set to null this add throws NullPointerException,
   * and on an unmodifiable list it throws UnsupportedOperationException. Duplicate items are kept.
   */
  public ETestingAuthorizationRequest1 addEtestingAuthorizationDtosItem(ETestingAuthorizationDTO1 etestingAuthorizationDtosItem) {
    this.etestingAuthorizationDtos.add(etestingAuthorizationDtosItem);
    return this;
  }

   /**
   * Get etestingAuthorizationDtos
   * @return etestingAuthorizationDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<ETestingAuthorizationDTO1> getEtestingAuthorizationDtos() {
    return etestingAuthorizationDtos;
  }

  public void setEtestingAuthorizationDtos(List<ETestingAuthorizationDTO1> etestingAuthorizationDtos) {
    this.etestingAuthorizationDtos = etestingAuthorizationDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingAuthorizationRequest1 eTestingAuthorizationRequest1 = (ETestingAuthorizationRequest1) o;
    // Equality depends only on the list, element by element in order, so two new requests with
    // empty lists compare equal.
    return Objects.equals(this.etestingAuthorizationDtos, eTestingAuthorizationRequest1.etestingAuthorizationDtos);
  }

  @Override
  public int hashCode() {
    // Objects.hash over the single list, which matches what equals compares.
    return Objects.hash(etestingAuthorizationDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingAuthorizationRequest1 {\n");
    
    // The list prints in bracketed form, and each DTO's lines get four extra spaces of indent.
    sb.append("    etestingAuthorizationDtos: ").append(toIndentedString(etestingAuthorizationDtos)).append("\n");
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
