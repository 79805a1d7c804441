/*
 * Carries the outcome of a delete request: a GlobalResultResponse1 under global_response and an
 * optional list of LicenseOrderDeleteDetail1 entries under license_order_delete_details. Unlike
 * the request, the detail list starts as null and is created only when the first item is added.
 * Swagger marks only globalResponse as required. The equals, hashCode and toString methods cover
 * both fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOrderDeleteResponse1 {
    @SerializedName("global_response")
    private GlobalResultResponse1 globalResponse = null;

    /**
     * Null by default, so getLicenseOrderDeleteDetails() returns null on a fresh instance until a
     * list is set or an item is added; callers must check for null before iterating.
     */
    @SerializedName("license_order_delete_details")
    private List<LicenseOrderDeleteDetail1> licenseOrderDeleteDetails = null;

    public LicenseOrderDeleteResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
        return this;
    }

    /**
     * Get globalResponse
     * @return globalResponse
    */
    @ApiModelProperty(required = true, value = "")
    public GlobalResultResponse1 getGlobalResponse() {
        return globalResponse;
    }

    public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
        this.globalResponse = globalResponse;
    }

    public LicenseOrderDeleteResponse1 licenseOrderDeleteDetails(List<LicenseOrderDeleteDetail1> licenseOrderDeleteDetails) {
        this.licenseOrderDeleteDetails = licenseOrderDeleteDetails;
        return this;
    }

    public LicenseOrderDeleteResponse1 addLicenseOrderDeleteDetailsItem(LicenseOrderDeleteDetail1 licenseOrderDeleteDetailsItem) {
        // Creates the list lazily: on a fresh instance, the first add creates an ArrayList and
        // leaves it holding one element; later calls reuse that list.
        if (this.licenseOrderDeleteDetails == null) {
            this.licenseOrderDeleteDetails = new ArrayList<LicenseOrderDeleteDetail1>();
        }
        this.licenseOrderDeleteDetails.add(licenseOrderDeleteDetailsItem);
        return this;
    }

    /**
     * Get licenseOrderDeleteDetails
     * @return licenseOrderDeleteDetails
    */
    @ApiModelProperty(value = "")
    public List<LicenseOrderDeleteDetail1> getLicenseOrderDeleteDetails() {
        return licenseOrderDeleteDetails;
    }

    public void setLicenseOrderDeleteDetails(List<LicenseOrderDeleteDetail1> licenseOrderDeleteDetails) {
        this.licenseOrderDeleteDetails = licenseOrderDeleteDetails;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LicenseOrderDeleteResponse1 licenseOrderDeleteResponse1 = (LicenseOrderDeleteResponse1) o;
        // A null detail list and an empty one are not equal: a fresh instance differs from one
        // given an empty ArrayList, and their hash codes also differ, because a null list hashes
        // to 0 and an empty ArrayList to 1.
        return Objects.equals(this.globalResponse, licenseOrderDeleteResponse1.globalResponse) &&
                Objects.equals(this.licenseOrderDeleteDetails, licenseOrderDeleteResponse1.licenseOrderDeleteDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalResponse, licenseOrderDeleteDetails);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class LicenseOrderDeleteResponse1 {\n");

        sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
        // A null list prints as "null"; otherwise the List's toString yields "[...]" with each
        // element's multi-line printout, and every line after the first is indented four more
        // spaces.
        sb.append("    licenseOrderDeleteDetails: ").append(toIndentedString(licenseOrderDeleteDetails)).append("\n");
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
