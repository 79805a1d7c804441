/*
 * Bundles the outcome of one activation: a per-entry result object, the activation entry it
 * answers, and an optional list of license order details. The two single-object fields are set
 * wholesale, while the list can be replaced or grown one item at a time through the add method,
 * which creates it on first use. Gson maps each field to the snake_case key in its annotation, and
 * equals, hashCode and toString all walk the same three fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CouponActivateDetail
 */
public class CouponActivateDetail1 {
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("coupon_activate_dto")
    private CouponActivateDTO1 couponActivateDto = null;

    /**
     * Starts null rather than empty, so a reader must handle null when no item was ever added or
     * the JSON lacked the key; the getter returns this same list, not a copy.
     */
    @SerializedName("license_order_detail_dtos")
    private List<LicenseOrderDetailDTO1> licenseOrderDetailDtos = null;

    public CouponActivateDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

    public CouponActivateDetail1 couponActivateDto(CouponActivateDTO1 couponActivateDto) {
        this.couponActivateDto = couponActivateDto;
        return this;
    }

   /**
    * Get couponActivateDto
    * @return couponActivateDto
   **/
    @ApiModelProperty(required = true, value = "")
    public CouponActivateDTO1 getCouponActivateDto() {
        return couponActivateDto;
    }

    public void setCouponActivateDto(CouponActivateDTO1 couponActivateDto) {
        this.couponActivateDto = couponActivateDto;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up here and in
     * equals.
     */
    public CouponActivateDetail1 licenseOrderDetailDtos(List<LicenseOrderDetailDTO1> licenseOrderDetailDtos) {
        this.licenseOrderDetailDtos = licenseOrderDetailDtos;
        return this;
    }

    public CouponActivateDetail1 addLicenseOrderDetailDtosItem(LicenseOrderDetailDTO1 licenseOrderDetailDtosItem) {
        // Lazily creates the list so the first add works on a fresh instance; after that, items
        // append in call order and duplicates are kept.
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
    @ApiModelProperty(value = "")
    public List<LicenseOrderDetailDTO1> getLicenseOrderDetailDtos() {
        return licenseOrderDetailDtos;
    }

    public void setLicenseOrderDetailDtos(List<LicenseOrderDetailDTO1> licenseOrderDetailDtos) {
        this.licenseOrderDetailDtos = licenseOrderDetailDtos;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CouponActivateDetail1 couponActivateDetail = (CouponActivateDetail1) o;
        // List fields compare element by element in order, so the same details in a different
        // order make the objects unequal.
        return Objects.equals(this.detailResultResponse, couponActivateDetail.detailResultResponse) &&
                Objects.equals(this.couponActivateDto, couponActivateDetail.couponActivateDto) &&
                Objects.equals(this.licenseOrderDetailDtos, couponActivateDetail.licenseOrderDetailDtos);
    }

    @Override
    public int hashCode() {
        return Objects.hash(detailResultResponse, couponActivateDto, licenseOrderDetailDtos);
    }


    @Override
    public String toString()  {
        StringBuilder sb = new StringBuilder();
        sb.append("class CouponActivateDetail1 {\n");
        
        sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
        sb.append("    couponActivateDto: ").append(toIndentedString(couponActivateDto)).append("\n");
        sb.append("    licenseOrderDetailDtos: ").append(toIndentedString(licenseOrderDetailDtos)).append("\n");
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
        // Pushes every line after the first four spaces to the right, so a nested object's own
        // indented fields end up eight spaces in, under its label.
        return o.toString().replace("\n", "\n    ");
    }

}
