/*
 * Pairs a result object with the LicenseOrderSaveDTO1 entry it belongs to, both mapped to JSON
 * keys through Gson. Both fields are marked required in the annotations, yet both start null and
 * nothing in the class checks them. Values are set by setters or by fluent methods that return
 * this for chaining, and equals, hashCode and toString cover both fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseOrderSaveDetail1   {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("license_order_save_dto")
  private LicenseOrderSaveDTO1 licenseOrderSaveDto = null;

  public LicenseOrderSaveDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  public LicenseOrderSaveDetail1 licenseOrderSaveDto(LicenseOrderSaveDTO1 licenseOrderSaveDto) {
    // Stores the reference passed in, so later changes to that save entry show through this detail
    // as well.
    this.licenseOrderSaveDto = licenseOrderSaveDto;
    return this;
  }

   /**
   * Get licenseOrderSaveDto
   * @return licenseOrderSaveDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseOrderSaveDTO1 getLicenseOrderSaveDto() {
    return licenseOrderSaveDto;
  }

  public void setLicenseOrderSaveDto(LicenseOrderSaveDTO1 licenseOrderSaveDto) {
    this.licenseOrderSaveDto = licenseOrderSaveDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderSaveDetail1 licenseOrderSaveDetail1 = (LicenseOrderSaveDetail1) o;
    // Equal only when both the result object and the save entry match under Objects.equals, with
    // null matching null field by field.
    return Objects.equals(this.detailResultResponse, licenseOrderSaveDetail1.detailResultResponse) &&
        Objects.equals(this.licenseOrderSaveDto, licenseOrderSaveDetail1.licenseOrderSaveDto);
  }

  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, licenseOrderSaveDto);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderSaveDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    // The save entry prints its own fields on separate lines; the replacement below adds four
    // spaces to each, so they nest one level under this label.
    sb.append("    licenseOrderSaveDto: ").append(toIndentedString(licenseOrderSaveDto)).append("\n");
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
