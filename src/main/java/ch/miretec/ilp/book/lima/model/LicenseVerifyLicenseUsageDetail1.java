/*
 * Reports the outcome for one verification item: a result object, the verify DTO it refers to, and
 * a Boolean flag. All three start as null and are set through the chaining methods or the setters.
 * equals, hashCode and toString compare or print all three, and the nested DTO's text is indented
 * under its field name through toIndentedString.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicenseVerifyLicenseUsageDetail1 {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("license_verify_license_usage_dto")
  private LicenseVerifyLicenseUsageDTO1 licenseVerifyLicenseUsageDto = null;

  /**
   * A boxed Boolean has three states: true, false, or null when never set. Unboxing null, as in if
   * (d.isLicenseUsageVerified()), throws NullPointerException, so compare with Boolean.TRUE.equals
   * instead.
   */
  @SerializedName("license_usage_verified")
  private Boolean licenseUsageVerified = null;

  public LicenseVerifyLicenseUsageDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public LicenseVerifyLicenseUsageDetail1 licenseVerifyLicenseUsageDto(LicenseVerifyLicenseUsageDTO1 licenseVerifyLicenseUsageDto) {
    this.licenseVerifyLicenseUsageDto = licenseVerifyLicenseUsageDto;
    return this;
  }

  @ApiModelProperty(required = true, value = "")
  public LicenseVerifyLicenseUsageDTO1 getLicenseVerifyLicenseUsageDto() {
    return licenseVerifyLicenseUsageDto;
  }

  public void setLicenseVerifyLicenseUsageDto(LicenseVerifyLicenseUsageDTO1 licenseVerifyLicenseUsageDto) {
    this.licenseVerifyLicenseUsageDto = licenseVerifyLicenseUsageDto;
  }

  public LicenseVerifyLicenseUsageDetail1 licenseUsageVerified(Boolean licenseUsageVerified) {
    this.licenseUsageVerified = licenseUsageVerified;
    return this;
  }

   /**
   * if license usage is verified or not
   * @return licenseUsageVerified
  **/
  @ApiModelProperty(example = "true", value = "if license usage is verified or not")
  public Boolean isLicenseUsageVerified() {
    return licenseUsageVerified;
  }

  public void setLicenseUsageVerified(Boolean licenseUsageVerified) {
    this.licenseUsageVerified = licenseUsageVerified;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
    return true;
    }
    if (o == null || getClass() != o.getClass()) {
    return false;
    }
    LicenseVerifyLicenseUsageDetail1 licenseVerifyLicenseUsageDetail = (LicenseVerifyLicenseUsageDetail1) o;
    // The nested DTO is compared through its own equals, so equality here also depends on all four
    // fields of that DTO.
    return Objects.equals(this.detailResultResponse, licenseVerifyLicenseUsageDetail.detailResultResponse) &&
        Objects.equals(this.licenseVerifyLicenseUsageDto, licenseVerifyLicenseUsageDetail.licenseVerifyLicenseUsageDto) &&
        Objects.equals(this.licenseUsageVerified, licenseVerifyLicenseUsageDetail.licenseUsageVerified);
  }

  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, licenseVerifyLicenseUsageDto, licenseUsageVerified);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseVerifyLicenseUsageDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    // The DTO's text starts on this line after the label. Its field lines move from four to eight
    // spaces and its closing brace from column zero to four, one level under this object's fields.
    sb.append("    licenseVerifyLicenseUsageDto: ").append(toIndentedString(licenseVerifyLicenseUsageDto)).append("\n");
    sb.append("    licenseUsageVerified: ").append(toIndentedString(licenseUsageVerified)).append("\n");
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
