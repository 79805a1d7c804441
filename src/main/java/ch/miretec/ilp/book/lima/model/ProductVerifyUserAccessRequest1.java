/*
 * Wraps the list of DTOs sent in one access-check request under the JSON key
 * "product_verify_user_access_dtos". The list starts as an empty ArrayList, so
 * addProductVerifyUserAccessDtosItem can append at once without a null check. The chaining setter
 * and the plain setter both keep the caller's list itself rather than a copy.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A list of DTO&#39;s
 */
public class ProductVerifyUserAccessRequest1 {
  @SerializedName("product_verify_user_access_dtos")
  private List<ProductVerifyUserAccessDTO1> productVerifyUserAccessDtos = new ArrayList<ProductVerifyUserAccessDTO1>();

  /**
   * Stores the caller's list by reference. If null is passed, a later
   * addProductVerifyUserAccessDtosItem throws NullPointerException; if an unmodifiable list is
   * passed, that call throws UnsupportedOperationException.
   */
  public ProductVerifyUserAccessRequest1 productVerifyUserAccessDtos(List<ProductVerifyUserAccessDTO1> productVerifyUserAccessDtos) {
    this.productVerifyUserAccessDtos = productVerifyUserAccessDtos;
    return this;
  }

  public ProductVerifyUserAccessRequest1 addProductVerifyUserAccessDtosItem(ProductVerifyUserAccessDTO1 productVerifyUserAccessDtosItem) {
    this.productVerifyUserAccessDtos.add(productVerifyUserAccessDtosItem);
    return this;
  }

   /**
   * Get productVerifyUserAccessDtos
   * @return productVerifyUserAccessDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<ProductVerifyUserAccessDTO1> getProductVerifyUserAccessDtos() {
    // Returns the live list, so adding to the result changes this request and its hash code.
    return productVerifyUserAccessDtos;
  }

  public void setProductVerifyUserAccessDtos(List<ProductVerifyUserAccessDTO1> productVerifyUserAccessDtos) {
    this.productVerifyUserAccessDtos = productVerifyUserAccessDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProductVerifyUserAccessRequest1 productVerifyUserAccessRequest1 = (ProductVerifyUserAccessRequest1) o;
    // Uses List.equals, which compares elements pairwise in order, so the same DTOs in a different
    // order make two requests unequal.
    return Objects.equals(this.productVerifyUserAccessDtos, productVerifyUserAccessRequest1.productVerifyUserAccessDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(productVerifyUserAccessDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ProductVerifyUserAccessRequest1 {\n");
    
    // The list prints through its own toString, and any newlines in each DTO's output are indented
    // four more spaces.
    sb.append("    productVerifyUserAccessDtos: ").append(toIndentedString(productVerifyUserAccessDtos)).append("\n");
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
