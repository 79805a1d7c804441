/*
 * Describes one license entry of the lookup by user: a correlation id, a license DTO, an override
 * DTO and a list of usage DTOs, each bound by Gson to a snake_case JSON key. Unlike
 * LicenseGetForUserAndDeviceDetailDTO1, it holds a list of usages rather than a single one, and it
 * adds the override. The list can be set whole or grown item by item. equals, hashCode and
 * toString cover all four fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A detail DTO. */
public class LicenseGetForUserDetailDTO1 {
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("license_dto")
  private LicenseDTO1 licenseDto = null;

  /**
   * Documented as not required, so it may be null when the JSON has no license_override_dto key.
   */
  @SerializedName("license_override_dto")
  private LicenseOverrideDTO1 licenseOverrideDto = null;

  /**
   * Null until it is set or until addLicenseUsageDtosItem creates it, so callers must handle both
   * null and empty.
   */
  @SerializedName("license_usage_dtos")
  private List<LicenseUsageDTO1> licenseUsageDtos = null;

  /**
   * Returns this so the id and the other fields can be set in one chain.
   */
  public LicenseGetForUserDetailDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public LicenseGetForUserDetailDTO1 licenseDto(LicenseDTO1 licenseDto) {
    this.licenseDto = licenseDto;
    return this;
  }

   /**
   * Get licenseDto
   * @return licenseDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseDTO1 getLicenseDto() {
    return licenseDto;
  }

  public void setLicenseDto(LicenseDTO1 licenseDto) {
    this.licenseDto = licenseDto;
  }

  public LicenseGetForUserDetailDTO1 licenseOverrideDto(LicenseOverrideDTO1 licenseOverrideDto) {
    this.licenseOverrideDto = licenseOverrideDto;
    return this;
  }

   /**
   * Get licenseOverrideDto
   * @return licenseOverrideDto
  **/
  @ApiModelProperty(value = "")
  public LicenseOverrideDTO1 getLicenseOverrideDto() {
    return licenseOverrideDto;
  }

  public void setLicenseOverrideDto(LicenseOverrideDTO1 licenseOverrideDto) {
    this.licenseOverrideDto = licenseOverrideDto;
  }

  /**
   * Keeps the given list reference without copying, so it is shared with the caller.
   */
  public LicenseGetForUserDetailDTO1 licenseUsageDtos(List<LicenseUsageDTO1> licenseUsageDtos) {
    this.licenseUsageDtos = licenseUsageDtos;
    return this;
  }

  /**
   * Creates the ArrayList on first use, then appends; items keep the order in which they were
   * added. If a list without add support was set earlier, the add call throws
   * UnsupportedOperationException.
   */
  public LicenseGetForUserDetailDTO1 addLicenseUsageDtosItem(LicenseUsageDTO1 licenseUsageDtosItem) {
    if (this.licenseUsageDtos == null) {
      this.licenseUsageDtos = new ArrayList<LicenseUsageDTO1>();
    }
    this.licenseUsageDtos.add(licenseUsageDtosItem);
    return this;
  }

   /**
   * Get licenseUsageDtos
   * @return licenseUsageDtos
  **/
  @ApiModelProperty(value = "")
  public List<LicenseUsageDTO1> getLicenseUsageDtos() {
    return licenseUsageDtos;
  }

  public void setLicenseUsageDtos(List<LicenseUsageDTO1> licenseUsageDtos) {
    this.licenseUsageDtos = licenseUsageDtos;
  }


  /**
   * Equal only for the same class with all four fields matching through Objects.equals, including
   * the usage list element by element in order.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseGetForUserDetailDTO1 licenseGetForUserDetailDto = (LicenseGetForUserDetailDTO1) o;
    return Objects.equals(this.dtoId, licenseGetForUserDetailDto.dtoId) &&
        Objects.equals(this.licenseDto, licenseGetForUserDetailDto.licenseDto) &&
        Objects.equals(this.licenseOverrideDto, licenseGetForUserDetailDto.licenseOverrideDto) &&
        Objects.equals(this.licenseUsageDtos, licenseGetForUserDetailDto.licenseUsageDtos);
  }

  /**
   * Hashes exactly the four fields that equals compares.
   */
  @Override
  public int hashCode() {
    return Objects.hash(dtoId, licenseDto, licenseOverrideDto, licenseUsageDtos);
  }


  /**
   * Prints the four fields one per line, with nested text indented one level deeper.
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseGetForUserDetailDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    licenseDto: ").append(toIndentedString(licenseDto)).append("\n");
    sb.append("    licenseOverrideDto: ").append(toIndentedString(licenseOverrideDto)).append("\n");
    // The list prints through its own toString, and toIndentedString then shifts every embedded
    // line break of the list's text four spaces right.
    sb.append("    licenseUsageDtos: ").append(toIndentedString(licenseUsageDtos)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null prints as the text null, so an unset field still gets its line.
    if (o == null) {
      return "null";
    }
    // Four spaces follow each newline, which indents every line of the nested text except the
    // first.
    return o.toString().replace("\n", "\n    ");
  }
}
