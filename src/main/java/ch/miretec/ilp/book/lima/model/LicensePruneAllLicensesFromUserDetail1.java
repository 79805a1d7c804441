/*
 * Pairs one prune-all-from-user input item with its own outcome, so each entry of a response
 * carries the DTO it reports on. Gson maps the two fields to detail_result_response and
 * license_prune_all_licenses_from_user_dto. The chaining methods and setters store references
 * only, so changes made to the DTO object after it is set are visible through this detail. equals,
 * hashCode and toString use both fields and delegate to the nested objects' own methods.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class LicensePruneAllLicensesFromUserDetail1 {
  /**
   * Result for this single item, separate from the global result held by the enclosing response.
   */
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * Holding the whole DTO keeps its dtoId at hand, so a caller can match this outcome to the
   * request item that produced it.
   */
  @SerializedName("license_prune_all_licenses_from_user_dto")
  private LicensePruneAllLicensesFromUserDTO1 licensePruneAllLicensesFromUserDto = null;

  public LicensePruneAllLicensesFromUserDetail1 detailResultResponse(
      DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

  /**
   * Get detailResultResponse
   *
   * @return detailResultResponse
   */
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public LicensePruneAllLicensesFromUserDetail1 licensePruneAllLicensesFromUserDto(
      LicensePruneAllLicensesFromUserDTO1 licensePruneAllLicensesFromUserDto) {
    this.licensePruneAllLicensesFromUserDto = licensePruneAllLicensesFromUserDto;
    return this;
  }

  /**
   * Get licensePruneAllLicensesFromUserDto
   *
   * @return licensePruneAllLicensesFromUserDto
   */
  @ApiModelProperty(required = true, value = "")
  public LicensePruneAllLicensesFromUserDTO1 getLicensePruneAllLicensesFromUserDto() {
    return licensePruneAllLicensesFromUserDto;
  }

  public void setLicensePruneAllLicensesFromUserDto(
      LicensePruneAllLicensesFromUserDTO1 licensePruneAllLicensesFromUserDto) {
    this.licensePruneAllLicensesFromUserDto = licensePruneAllLicensesFromUserDto;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison keeps subclass instances unequal to this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePruneAllLicensesFromUserDetail1 licensePruneAllLicensesFromUserDetail =
        (LicensePruneAllLicensesFromUserDetail1) o;
    // Equality goes as deep as the equals of DetailResultResponse1 and
    // LicensePruneAllLicensesFromUserDTO1, so two details match only if both nested objects match
    // by their own rules.
    return Objects.equals(this.detailResultResponse, licensePruneAllLicensesFromUserDetail.detailResultResponse) &&
        Objects.equals(this.licensePruneAllLicensesFromUserDto, licensePruneAllLicensesFromUserDetail.licensePruneAllLicensesFromUserDto);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so the hash relies on the nested objects' hashCode as
    // well.
    return Objects.hash(detailResultResponse, licensePruneAllLicensesFromUserDto);
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePruneAllLicensesFromUserDetail1 {\n");

    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    licensePruneAllLicensesFromUserDto: ").append(toIndentedString(licensePruneAllLicensesFromUserDto)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents nested output, e.g. the DTO's "dtoId: x" line moves from four to eight spaces when
    // printed inside this detail.
    return o.toString().replace("\n", "\n    ");
  }
}
