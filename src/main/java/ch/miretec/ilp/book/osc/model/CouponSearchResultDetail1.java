/*
 * Carries one coupon search hit as Gson maps it: coupon_code and coupon_state are kept as raw
 * strings, and license_order_detail_dtos is kept as a list of LicenseOrderDetailDTO1. The state is
 * a free string, so any value from JSON is accepted; nothing here checks it against the states
 * named in the getter's documentation. Fluent methods return this for chaining, the add method
 * builds the list lazily, and equals, hashCode and toString all cover the same three fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CouponSearchResultDetail
 */

public class CouponSearchResultDetail1 {
  @SerializedName("coupon_code")
  private String couponCode = null;

  @SerializedName("coupon_state")
  private String couponState = null;

  @SerializedName("license_order_detail_dtos")
  private List<LicenseOrderDetailDTO1> licenseOrderDetailDtos = null;

  public CouponSearchResultDetail1 couponCode(String couponCode) {
    this.couponCode = couponCode;
    return this;
  }

   /**
   * coupon code
   * @return couponCode
  **/
  @ApiModelProperty(example = "jrvq-u4s4-kb82", value = "coupon code")
  public String getCouponCode() {
    return couponCode;
  }

  public void setCouponCode(String couponCode) {
    this.couponCode = couponCode;
  }

  public CouponSearchResultDetail1 couponState(String couponState) {
    this.couponState = couponState;
    return this;
  }

   /**
   * One of COUPON_STATE_VALID, COUPON_STATE_ACTIVE, COUPON_STATE_ASSIGNED, COUPON_STATE_WITHDRAWN
   * @return couponState
  **/
  @ApiModelProperty(example = "COUPON_STATE_VALID", value = "One of COUPON_STATE_VALID, COUPON_STATE_ACTIVE, COUPON_STATE_ASSIGNED, COUPON_STATE_WITHDRAWN")
  public String getCouponState() {
    return couponState;
  }

  public void setCouponState(String couponState) {
    this.couponState = couponState;
  }

  public CouponSearchResultDetail1 licenseOrderDetailDtos(List<LicenseOrderDetailDTO1> licenseOrderDetailDtos) {
    this.licenseOrderDetailDtos = licenseOrderDetailDtos;
    return this;
  }

  /**
   * Lazily creates an ArrayList because the field starts null; after that, or after a list is
   * supplied through the setter, items go onto the stored list itself, so a list that rejects add
   * makes this call throw.
   */
  public CouponSearchResultDetail1 addLicenseOrderDetailDtosItem(LicenseOrderDetailDTO1 licenseOrderDetailDtosItem) {
    if (this.licenseOrderDetailDtos == null) {
      this.licenseOrderDetailDtos = new ArrayList<LicenseOrderDetailDTO1>();
    }
    this.licenseOrderDetailDtos.add(licenseOrderDetailDtosItem);
    return this;
  }

   /**
   * Get licenseOrderDetailDtos
   * @return licenseOrderDetailDtos
  **/
  @ApiModelProperty("")
  public List<LicenseOrderDetailDTO1> getLicenseOrderDetailDtos() {
    return licenseOrderDetailDtos;
  }

  public void setLicenseOrderDetailDtos(List<LicenseOrderDetailDTO1> licenseOrderDetailDtos) {
    this.licenseOrderDetailDtos = licenseOrderDetailDtos;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CouponSearchResultDetail1 couponFilters = (CouponSearchResultDetail1) o;
    // Fields are compared one by one with Objects.equals, so two nulls match while a null list and
    // an empty list do not; the list comparison also depends on element order.
    return Objects.equals(this.couponCode, couponFilters.couponCode) &&
        Objects.equals(this.couponState, couponFilters.couponState) &&
        Objects.equals(this.licenseOrderDetailDtos, couponFilters.licenseOrderDetailDtos);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal objects always get equal hash
    // codes.
    return Objects.hash(couponCode, couponState, licenseOrderDetailDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CouponSearchResultDetail1 {\n");
    
    sb.append("    couponCode: ").append(toIndentedString(couponCode)).append("\n");
    sb.append("    couponState: ").append(toIndentedString(couponState)).append("\n");
    sb.append("    licenseOrderDetailDtos: ").append(toIndentedString(licenseOrderDetailDtos)).append("\n");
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
    // Indents every line after the first by four spaces; for the license list this applies to each
    // element's own multi-line toString output, which List.toString joins inside brackets.
    return o.toString().replace("\n", "\n    ");
  }

}
