/*
 * Pairs one LicenseOrderDeleteDTO1 with a DetailResultResponse1, stored under the JSON keys
 * detail_result_response and license_order_delete_dto. LicenseOrderDeleteResponse1 holds a list of
 * these. Both fields start as null; Swagger marks them required, but nothing here checks that. The
 * equals, hashCode and toString methods delegate to the two nested objects.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseOrderDeleteDetail1 {
    /**
     * Holds a reference to the nested object as given; changes made to that object through other
     * references show up here and in equals and hashCode.
     */
    @SerializedName("detail_result_response")
    private DetailResultResponse1 detailResultResponse = null;

    @SerializedName("license_order_delete_dto")
    private LicenseOrderDeleteDTO1 licenseOrderDeleteDto = null;

    /**
     * Get detailResultResponse
     * @return detailResultResponse
    */
    @ApiModelProperty(required = true, value = "")
    public DetailResultResponse1 getDetailResultResponse() {
        return detailResultResponse;
    }

    public LicenseOrderDeleteDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
        return this;
    }

    public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
        this.detailResultResponse = detailResultResponse;
    }

    /**
     * Get licenseOrderDeleteDto
     * @return licenseOrderDeleteDto
    */
    @ApiModelProperty(required = true, value = "")
    public LicenseOrderDeleteDTO1 getLicenseOrderDeleteDto() {
        return licenseOrderDeleteDto;
    }

    public LicenseOrderDeleteDetail1 licenseOrderDeleteDto(LicenseOrderDeleteDTO1 licenseOrderDeleteDto) {
        this.licenseOrderDeleteDto = licenseOrderDeleteDto;
        return this;
    }

    public void setLicenseOrderDeleteDto(LicenseOrderDeleteDTO1 licenseOrderDeleteDto) {
        this.licenseOrderDeleteDto = licenseOrderDeleteDto;
    }


    /**
     * Equality is as deep as the nested types' own equals methods, because Objects.equals
     * delegates to them.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LicenseOrderDeleteDetail1 licenseOrderDeleteDetail1 = (LicenseOrderDeleteDetail1) o;
        // Two details with equal delete DTOs but different result objects are not equal.
        return Objects.equals(this.detailResultResponse, licenseOrderDeleteDetail1.detailResultResponse) &&
                Objects.equals(this.licenseOrderDeleteDto, licenseOrderDeleteDetail1.licenseOrderDeleteDto);
    }

    @Override
    public int hashCode() {
        // Combines the nested objects' hash codes, so a change inside either nested object changes
        // this hash too.
        return Objects.hash(detailResultResponse, licenseOrderDeleteDto);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class LicenseOrderDeleteDetail1 {\n");

        // A nested multi-line printout is indented one level, e.g. the DTO line reads "
        // licenseOrderDeleteDto: class LicenseOrderDeleteDTO1 {" followed by its fields at eight
        // spaces and its closing brace at four.
        sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
        sb.append("    licenseOrderDeleteDto: ").append(toIndentedString(licenseOrderDeleteDto)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // Either nested field may still be null, since neither is set by default; it then prints
        // as "null".
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }

}
