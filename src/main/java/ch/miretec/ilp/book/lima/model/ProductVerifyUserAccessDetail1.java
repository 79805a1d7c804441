/*
 * Pairs one checked input with its outcome: the DTO that was checked, a per-item result object,
 * and a Boolean telling whether user access was verified, each bound to its snake_case JSON key by
 * Gson. The chaining setters return this. The getters return the stored references unchanged, so
 * edits made through a returned DTO show up in this detail too. equals, hashCode and toString read
 * the same three fields and pass the nested objects to those objects' own methods.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class ProductVerifyUserAccessDetail1 {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("product_verify_user_access_dto")
  private ProductVerifyUserAccessDTO1 productVerifyUserAccessDto = null;

  /**
   * Boxed Boolean, so it has three states: true, false, or null when the JSON omits the key or
   * nothing has set it. Unboxing it into a boolean while it is null throws NullPointerException.
   */
  @SerializedName("product_user_access_verified")
  private Boolean productUserAccessVerified = null;

  public ProductVerifyUserAccessDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public ProductVerifyUserAccessDetail1 productVerifyUserAccessDto(ProductVerifyUserAccessDTO1 productVerifyUserAccessDto) {
    this.productVerifyUserAccessDto = productVerifyUserAccessDto;
    return this;
  }

   /**
   * Get productVerifyUserAccessDto
   * @return productVerifyUserAccessDto
  **/
  @ApiModelProperty(required = true, value = "")
  public ProductVerifyUserAccessDTO1 getProductVerifyUserAccessDto() {
    return productVerifyUserAccessDto;
  }

  public void setProductVerifyUserAccessDto(ProductVerifyUserAccessDTO1 productVerifyUserAccessDto) {
    this.productVerifyUserAccessDto = productVerifyUserAccessDto;
  }

  public ProductVerifyUserAccessDetail1 productUserAccessVerified(Boolean productUserAccessVerified) {
    this.productUserAccessVerified = productUserAccessVerified;
    return this;
  }

   /**
   * if user access on product is verified or not
   * @return productUserAccessVerified
  **/
  @ApiModelProperty(example = "true", value = "if user access on product is verified or not")
  public Boolean isProductUserAccessVerified() {
    // May return null because the field is not required. Boolean.TRUE.equals(result) tests it
    // without risking a NullPointerException from unboxing.
    return productUserAccessVerified;
  }

  public void setProductUserAccessVerified(Boolean productUserAccessVerified) {
    this.productUserAccessVerified = productUserAccessVerified;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProductVerifyUserAccessDetail1 productVerifyUserAccessDetail1 = (ProductVerifyUserAccessDetail1) o;
    // Two details match only when the nested result objects and DTOs compare equal under their own
    // equals and the flags match. A null on both sides counts as a match.
    return Objects.equals(this.detailResultResponse, productVerifyUserAccessDetail1.detailResultResponse) &&
        Objects.equals(this.productVerifyUserAccessDto, productVerifyUserAccessDetail1.productVerifyUserAccessDto) &&
        Objects.equals(this.productUserAccessVerified, productVerifyUserAccessDetail1.productUserAccessVerified);
  }

  @Override
  public int hashCode() {
    // Combines the nested objects' own hash codes, so it stays in step with equals only while
    // those classes keep their equals and hashCode consistent.
    return Objects.hash(detailResultResponse, productVerifyUserAccessDto, productUserAccessVerified);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ProductVerifyUserAccessDetail1 {\n");
    
    // A nested object's multi-line toString is shifted by toIndentedString. The DTO's field lines,
    // already indented four spaces by its own toString, print eight spaces in here, for example "
    // dtoId: null".
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    productVerifyUserAccessDto: ").append(toIndentedString(productVerifyUserAccessDto)).append("\n");
    sb.append("    productUserAccessVerified: ").append(toIndentedString(productUserAccessVerified)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Prints the text null for a missing part. Otherwise every newline in the nested text gains
    // four spaces of indent.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
