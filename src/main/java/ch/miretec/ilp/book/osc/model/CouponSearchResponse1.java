/*
 * Holds the body of a coupon search response as Gson maps it: the JSON key global_response binds
 * to a GlobalResultResponse1 and coupon_search_details binds to a list of CouponSearchDetail1
 * entries. Values arrive through Gson field binding, the plain setters, or the fluent methods that
 * return this so calls can be chained. equals, hashCode and toString all read the same two fields,
 * and toString uses each field's own toString, indenting nested output through toIndentedString.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CouponSearchResponse
 */

public class CouponSearchResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  @SerializedName("coupon_search_details")
  private List<CouponSearchDetail1> couponSearchDetails = null;

  public CouponSearchResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

  public CouponSearchResponse1 couponSearchDetails(List<CouponSearchDetail1> couponSearchDetails) {
    this.couponSearchDetails = couponSearchDetails;
    return this;
  }

  /**
   * Creates the list on first use because the field starts null; a list supplied through
   * couponSearchDetails or the setter is stored by reference, so items are appended to that
   * caller's list.
   */
  public CouponSearchResponse1 addCouponSearchDetailsItem(CouponSearchDetail1 couponSearchDetailsItem) {
    if (this.couponSearchDetails == null) {
      this.couponSearchDetails = new ArrayList<CouponSearchDetail1>();
    }
    this.couponSearchDetails.add(couponSearchDetailsItem);
    return this;
  }

   /**
   * Get couponSearchDetails
   * @return couponSearchDetails
  **/
  @ApiModelProperty("")
  public List<CouponSearchDetail1> getCouponSearchDetails() {
    return couponSearchDetails;
  }

  public void setCouponSearchDetails(List<CouponSearchDetail1> couponSearchDetails) {
    this.couponSearchDetails = couponSearchDetails;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CouponSearchResponse1 couponSearchResponse = (CouponSearchResponse1) o;
    return Objects.equals(this.globalResponse, couponSearchResponse.globalResponse) &&
        Objects.equals(this.couponSearchDetails, couponSearchResponse.couponSearchDetails);
  }

  @Override
  public int hashCode() {
    // Objects.hash combines the two fields as 31*(31+h1)+h2 and counts null as 0, so an object
    // with both fields null hashes to 961.
    return Objects.hash(globalResponse, couponSearchDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CouponSearchResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    couponSearchDetails: ").append(toIndentedString(couponSearchDetails)).append("\n");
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
    // Every newline in nested output gains four spaces, so a child's closing brace lines up under
    // its field name instead of at column zero.
    return o.toString().replace("\n", "\n    ");
  }

}
