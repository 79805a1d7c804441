/*
 * Carries the result of one access-check call: an overall result object under "global_response"
 * and a list of details, one per checked DTO, under "product_verify_user_access_details". Unlike
 * the request's list, this list starts null and is created only on the first
 * addProductVerifyUserAccessDetailsItem call. A response with no details therefore keeps the field
 * null, and Gson by default leaves a null field out of its JSON.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProductVerifyUserAccessResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("product_verify_user_access_details")
  private List<ProductVerifyUserAccessDetail1> productVerifyUserAccessDetails = null;

  public ProductVerifyUserAccessResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public ProductVerifyUserAccessResponse1 productVerifyUserAccessDetails(List<ProductVerifyUserAccessDetail1> productVerifyUserAccessDetails) {
    this.productVerifyUserAccessDetails = productVerifyUserAccessDetails;
    return this;
  }

  public ProductVerifyUserAccessResponse1 addProductVerifyUserAccessDetailsItem(ProductVerifyUserAccessDetail1 productVerifyUserAccessDetailsItem) {
    // Creates the list on the first add so that adding works while the field is still null; later
    // adds reuse that list.
    if (this.productVerifyUserAccessDetails == null) {
      this.productVerifyUserAccessDetails = new ArrayList<ProductVerifyUserAccessDetail1>();
    }
    this.productVerifyUserAccessDetails.add(productVerifyUserAccessDetailsItem);
    return this;
  }

   /**
   * Get productVerifyUserAccessDetails
   * @return productVerifyUserAccessDetails
  **/
  @ApiModelProperty(value = "")
  public List<ProductVerifyUserAccessDetail1> getProductVerifyUserAccessDetails() {
    return productVerifyUserAccessDetails;
  }

  public void setProductVerifyUserAccessDetails(List<ProductVerifyUserAccessDetail1> productVerifyUserAccessDetails) {
    this.productVerifyUserAccessDetails = productVerifyUserAccessDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProductVerifyUserAccessResponse1 productVerifyUserAccessResponse1 = (ProductVerifyUserAccessResponse1) o;
    // A response with null details and one with an empty list are unequal, because
    // Objects.equals(null, emptyList) is false, even though neither holds any detail.
    return Objects.equals(this.globalResponse, productVerifyUserAccessResponse1.globalResponse) &&
        Objects.equals(this.productVerifyUserAccessDetails, productVerifyUserAccessResponse1.productVerifyUserAccessDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, productVerifyUserAccessDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ProductVerifyUserAccessResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    // A null list prints as null, and an empty ArrayList prints as []. Entries print through their
    // own toString with inner newlines indented four more spaces.
    sb.append("    productVerifyUserAccessDetails: ").append(toIndentedString(productVerifyUserAccessDetails)).append("\n");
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
