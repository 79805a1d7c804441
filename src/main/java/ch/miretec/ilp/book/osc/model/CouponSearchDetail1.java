/*
 * Bundles the outcome for one search entry: a per-entry result object, the search entry it
 * answers, and an optional list of result details. The list is created on the first add or
 * assigned wholesale and stays null otherwise, while the other two fields are plain references.
 * Gson maps each field to its annotated key, and equals, hashCode and toString all cover the same
 * three fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CouponSearchDetail
 */
public class CouponSearchDetail1 {
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("coupon_search_dto")
    private CouponSearchDTO1 couponSearchDto = null;

    /**
     * Null rather than empty by default, so a detail whose JSON omits
     * coupon_search_result_details, or that never had items added, returns null from the getter.
     */
    @SerializedName("coupon_search_result_details")
    private List<CouponSearchResultDetail1> couponSearchResultDetails = null;

    public CouponSearchDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

    public CouponSearchDetail1 couponSearchDto(CouponSearchDTO1 couponSearchDto) {
        this.couponSearchDto = couponSearchDto;
        return this;
    }

   /**
    * Get couponSearchDto
    * @return couponSearchDto
   **/
    @ApiModelProperty(required = true, value = "")
    public CouponSearchDTO1 getCouponSearchDto() {
        return couponSearchDto;
    }

    public void setCouponSearchDto(CouponSearchDTO1 couponSearchDto) {
        this.couponSearchDto = couponSearchDto;
    }

    /**
     * Keeps the given list itself, not a copy, so adding through this object also adds to the
     * caller's list, and the reverse.
     */
    public CouponSearchDetail1 couponSearchResultDetails(List<CouponSearchResultDetail1> couponSearchResultDetails) {
        this.couponSearchResultDetails = couponSearchResultDetails;
        return this;
    }

    public CouponSearchDetail1 addCouponSearchResultDetailsItem(CouponSearchResultDetail1 couponSearchResultDetailsItem) {
        // The first add creates the ArrayList; each later call appends, so items keep call order
        // and the same item can appear twice.
        if (this.couponSearchResultDetails == null) {
            this.couponSearchResultDetails = new ArrayList<CouponSearchResultDetail1>();
        }
        this.couponSearchResultDetails.add(couponSearchResultDetailsItem);
        return this;
    }

   /**
    * Get couponSearchResultDetails
    * @return couponSearchResultDetails
   **/
    @ApiModelProperty(value = "")
    public List<CouponSearchResultDetail1> getCouponSearchResultDetails() {
        return couponSearchResultDetails;
    }

    public void setCouponSearchResultDetails(List<CouponSearchResultDetail1> couponSearchResultDetails) {
        this.couponSearchResultDetails = couponSearchResultDetails;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CouponSearchDetail1 couponSearchDetail = (CouponSearchDetail1) o;
        // Lists compare element by element in order, and a null list differs from an empty one, so
        // an instance whose list was created and left empty never equals one whose list is still
        // null.
        return Objects.equals(this.detailResultResponse, couponSearchDetail.detailResultResponse) &&
                Objects.equals(this.couponSearchDto, couponSearchDetail.couponSearchDto) &&
                Objects.equals(this.couponSearchResultDetails, couponSearchDetail.couponSearchResultDetails);
    }

    @Override
    public int hashCode() {
        // With all three fields null this is 29791; an empty list contributes 1 instead of 0, so
        // the result becomes 29792.
        return Objects.hash(detailResultResponse, couponSearchDto, couponSearchResultDetails);
    }


    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class CouponSearchDetail1 {\n");
        
        sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
        sb.append("    couponSearchDto: ").append(toIndentedString(couponSearchDto)).append("\n");
        sb.append("    couponSearchResultDetails: ").append(toIndentedString(couponSearchResultDetails)).append("\n");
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
