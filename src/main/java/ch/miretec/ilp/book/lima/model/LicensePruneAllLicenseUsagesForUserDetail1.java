/*
 * Couples a DetailResultResponse1 with a LicensePruneAllLicenseUsagesForUserDTO1 under the keys
 * "detail_result_response" and "license_prune_all_license_usages_for_user_dto". Both fields are
 * set through fluent methods or setters and are stored as given. equals and hashCode delegate to
 * the two nested objects. toString embeds their text with extra indentation, so the prune DTO's
 * fields appear one level deeper than this object's.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * LicensePruneAllLicenseUsagesForUserDetail1
 */

public class LicensePruneAllLicenseUsagesForUserDetail1 {
  /**
   * Null until set. The API annotation marks it as required, but nothing here checks that.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * Holds the same type that the prune request batches. Its equality depends on that type's dtoId
   * and subject.
   */
  @SerializedName("license_prune_all_license_usages_for_user_dto")
  private LicensePruneAllLicenseUsagesForUserDTO1 licensePruneAllLicenseUsagesForUserDto = null;

  /**
   * Writes the field and returns this instance for chaining with the DTO setter.
   */
  public LicensePruneAllLicenseUsagesForUserDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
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

  /**
   * Stores the given DTO reference directly, so later changes to that DTO's fields through its
   * setters are visible from this object.
   */
  public LicensePruneAllLicenseUsagesForUserDetail1 licensePruneAllLicenseUsagesForUserDto(LicensePruneAllLicenseUsagesForUserDTO1 licensePruneAllLicenseUsagesForUserDto) {
    this.licensePruneAllLicenseUsagesForUserDto = licensePruneAllLicenseUsagesForUserDto;
    return this;
  }

   /**
   * Get licensePruneAllLicenseUsagesForUserDto
   * @return licensePruneAllLicenseUsagesForUserDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicensePruneAllLicenseUsagesForUserDTO1 getLicensePruneAllLicenseUsagesForUserDto() {
    return licensePruneAllLicenseUsagesForUserDto;
  }

  public void setLicensePruneAllLicenseUsagesForUserDto(LicensePruneAllLicenseUsagesForUserDTO1 licensePruneAllLicenseUsagesForUserDto) {
    this.licensePruneAllLicenseUsagesForUserDto = licensePruneAllLicenseUsagesForUserDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneAllLicenseUsagesForUserDetail1 licensePruneAllLicenseUsagesForUserDetail1 = (LicensePruneAllLicenseUsagesForUserDetail1) o;
    // Equal only when both nested objects are equal under their own equals. For the prune DTO,
    // that means its dtoId and subject must match as well.
    return Objects.equals(this.detailResultResponse, licensePruneAllLicenseUsagesForUserDetail1.detailResultResponse) &&
        Objects.equals(this.licensePruneAllLicenseUsagesForUserDto, licensePruneAllLicenseUsagesForUserDetail1.licensePruneAllLicenseUsagesForUserDto);
  }

  @Override
  public int hashCode() {
    // Combines the nested hash codes. A missing object contributes 0, so a detail with both fields
    // null hashes to 961.
    return Objects.hash(detailResultResponse, licensePruneAllLicenseUsagesForUserDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneAllLicenseUsagesForUserDetail1 {\n");
    
    // Nested toString output is indented four extra spaces per level. The prune DTO's "dtoId" line
    // therefore prints eight spaces deep here.
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    licensePruneAllLicenseUsagesForUserDto: ").append(toIndentedString(licensePruneAllLicenseUsagesForUserDto)).append("\n");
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
    // Every newline in the nested text, including ones from deeper levels, gets four more spaces,
    // so indentation grows with each level of nesting.
    return o.toString().replace("\n", "\n    ");
  }

}
