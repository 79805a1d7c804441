/*
 * Holds a license order together with a correlation id and a product reference, with JSON keys
 * taken from the Gson SerializedName annotations. Fields are filled either through the chaining
 * methods, which set a value and return the same instance, or through the plain setters. Equality,
 * hashing and the text form cover the same three fields, and the nested license order is compared
 * and printed through its own equals and toString.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Used by coupon activate &amp; order get by sku.
 */
@ApiModel(description = "Used by coupon activate & order get by sku")
public class LicenseOrderDetailDTO1 {
  /** DTO identifier for correlation. */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Stored by reference: the fluent method, the setter and the getter all pass the same instance,
   * so a change made through one holder is seen by every other holder.
   */
  @SerializedName("license_order_dto")
  private LicenseOrderDTO1 licenseOrderDto = null;

  @SerializedName("product_reference")
  private String productReference = null;

  public LicenseOrderDetailDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier to correlate.
   *
   * @return dtoId
   */
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public LicenseOrderDetailDTO1 licenseOrderDto(LicenseOrderDTO1 licenseOrderDto) {
    this.licenseOrderDto = licenseOrderDto;
    return this;
  }

  /**
   * Get licenseOrderDto.
   *
   * @return licenseOrderDto
   */
  @ApiModelProperty(value = "")
  public LicenseOrderDTO1 getLicenseOrderDto() {
    return licenseOrderDto;
  }

  public void setLicenseOrderDto(LicenseOrderDTO1 licenseOrderDto) {
    this.licenseOrderDto = licenseOrderDto;
  }

  public LicenseOrderDetailDTO1 productReference(String productReference) {
    this.productReference = productReference;
    return this;
  }

  /**
   * Unique reference of eproduct.
   *
   * @return productReference
   */
  @ApiModelProperty(example = "nvo4t-vq54-v3t4-tv45", value = "Unique reference of eproduct")
  public String getProductReference() {
    return productReference;
  }

  public void setProductReference(String productReference) {
    this.productReference = productReference;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // an instance of this class, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderDetailDTO1 licenseOrderDetailDTO1 = (LicenseOrderDetailDTO1) o;
    // Objects.equals treats two nulls as equal, so two fresh instances with no fields set compare
    // equal.
    return Objects.equals(this.dtoId, licenseOrderDetailDTO1.dtoId) &&
            Objects.equals(this.licenseOrderDto, licenseOrderDetailDTO1.licenseOrderDto) &&
            Objects.equals(this.productReference, licenseOrderDetailDTO1.productReference);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal instances get equal hash codes;
    // null fields are allowed.
    return Objects.hash(dtoId, licenseOrderDto, productReference);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderDetailDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    // The nested order prints a multi-line block of its own, and toIndentedString shifts its inner
    // lines, so its dtoId line ends up indented eight spaces under this block's four.
    sb.append("    licenseOrderDto: ").append(toIndentedString(licenseOrderDto)).append("\n");
    sb.append("    productReference: ").append(toIndentedString(productReference)).append("\n");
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
    // Only line breaks inside the value get extra indentation: the first line stays on the label's
    // line, and a null field prints as the word null.
    return o.toString().replace("\n", "\n    ");
  }
}
