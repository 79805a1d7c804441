/*
 * Carries one license override item: a license code plus optional limits, validity dates,
 * strategy, policy, origin addresses, a withdrawn flag and a comment, each bound to a snake_case
 * JSON key. Every field starts null, and the boxed Integer and Boolean types let null mean the
 * value was not given, which a primitive could not express. Each field has a fluent method that
 * returns this for chaining and a void setter; both assign the field directly, with no validation.
 * Equality, hashing and toString all cover the same twelve fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.LocalDate;

public class LicenseOverrideDTO1   {
  /**
   * Correlation identifier per its API description. This class neither generates nor checks it.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Marked required only in the Swagger metadata. No code here rejects a null code, so callers
   * must set it before the object is sent.
   */
  @SerializedName("license_code")
  private String licenseCode = null;

  /**
   * Boxed so that null means not given. No range check is made, so zero or negative counts are
   * stored unchanged.
   */
  @SerializedName("max_devices")
  private Integer maxDevices = null;

  /**
   * Same null-for-absent rule as maxDevices, and likewise unchecked.
   */
  @SerializedName("max_concurrent_usages")
  private Integer maxConcurrentUsages = null;

  @SerializedName("max_groups_members")
  private Integer maxGroupsMembers = null;

  /**
   * A date without time or zone from the ThreeTen backport. Nothing here checks it against the
   * expiration date, so a start after the end is kept as given.
   */
  @SerializedName("valid_from_date")
  private LocalDate validFromDate = null;

  @SerializedName("expiration_date")
  private LocalDate expirationDate = null;

  /**
   * Plain String, not an enum, so any text is accepted. The allowed names appear only in the
   * getter's documentation.
   */
  @SerializedName("license_strategy")
  private String licenseStrategy = null;

  /**
   * Like the strategy, any string is stored. The three listed policy names are documented but not
   * enforced here.
   */
  @SerializedName("license_policy")
  private String licensePolicy = null;

  /**
   * A single String despite the plural name. Its content is neither parsed nor validated.
   */
  @SerializedName("origin_ip_addresses")
  private String originIpAddresses = null;

  /**
   * Has three states: true, false, or null for not given.
   */
  @SerializedName("withdrawn")
  private Boolean withdrawn = null;

  @SerializedName("comment")
  private String comment = null;

  /**
   * Same assignment as setDtoId, but it returns this so calls can chain, for example new
   * LicenseOverrideDTO1().licenseCode(c).maxDevices(10). Every later fluent method follows this
   * pattern.
   */
  public LicenseOverrideDTO1 dtoId(String dtoId) {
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

  public LicenseOverrideDTO1 licenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
    return this;
  }

   /**
   * Unique license code, license identifier
   * @return licenseCode
  **/
  @ApiModelProperty(example = "maio-89af-190f-1901", required = true, value = "Unique license code, license identifier")
  public String getLicenseCode() {
    return licenseCode;
  }

  public void setLicenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
  }

  public LicenseOverrideDTO1 maxDevices(Integer maxDevices) {
    this.maxDevices = maxDevices;
    return this;
  }

   /**
   * Optional value
   * @return maxDevices
  **/
  @ApiModelProperty(example = "10", value = "Optional value")
  public Integer getMaxDevices() {
    return maxDevices;
  }

  public void setMaxDevices(Integer maxDevices) {
    this.maxDevices = maxDevices;
  }

  public LicenseOverrideDTO1 maxConcurrentUsages(Integer maxConcurrentUsages) {
    this.maxConcurrentUsages = maxConcurrentUsages;
    return this;
  }

   /**
   * Optional value
   * @return maxConcurrentUsages
  **/
  @ApiModelProperty(example = "4", value = "Optional value")
  public Integer getMaxConcurrentUsages() {
    return maxConcurrentUsages;
  }

  public void setMaxConcurrentUsages(Integer maxConcurrentUsages) {
    this.maxConcurrentUsages = maxConcurrentUsages;
  }

  public LicenseOverrideDTO1 maxGroupsMembers(Integer maxGroupsMembers) {
    this.maxGroupsMembers = maxGroupsMembers;
    return this;
  }

   /**
   * Optional value
   * @return maxGroupsMembers
  **/
  @ApiModelProperty(example = "4", value = "Optional value")
  public Integer getMaxGroupsMembers() {
    return maxGroupsMembers;
  }

  public void setMaxGroupsMembers(Integer maxGroupsMembers) {
    this.maxGroupsMembers = maxGroupsMembers;
  }

  public LicenseOverrideDTO1 validFromDate(LocalDate validFromDate) {
    this.validFromDate = validFromDate;
    return this;
  }

   /**
   * Optional value
   * @return validFromDate
  **/
  @ApiModelProperty(example = "2018-08-02", value = "Optional value")
  public LocalDate getValidFromDate() {
    return validFromDate;
  }

  public void setValidFromDate(LocalDate validFromDate) {
    this.validFromDate = validFromDate;
  }

  public LicenseOverrideDTO1 expirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
    return this;
  }

   /**
   * Optional value
   * @return expirationDate
  **/
  @ApiModelProperty(example = "2020-01-31", value = "Optional value")
  public LocalDate getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
  }

  public LicenseOverrideDTO1 licenseStrategy(String licenseStrategy) {
    this.licenseStrategy = licenseStrategy;
    return this;
  }

   /**
   * Optional value, one of [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]
   * @return licenseStrategy
  **/
  @ApiModelProperty(example = "LICENSE_STRATEGY_FLOATING", value = "Optional value, one of [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]")
  public String getLicenseStrategy() {
    return licenseStrategy;
  }

  public void setLicenseStrategy(String licenseStrategy) {
    this.licenseStrategy = licenseStrategy;
  }

  public LicenseOverrideDTO1 licensePolicy(String licensePolicy) {
    this.licensePolicy = licensePolicy;
    return this;
  }

   /**
   * Optional value, one of [LICENSE_POLICY_GRANTED, LICENSE_POLICY_RESTRICTED, LICENSE_POLICY_UNRESTRICTED]
   * @return licensePolicy
  **/
  @ApiModelProperty(example = "LICENSE_POLICY_UNRESTRICTED", value = "Optional value, one of [LICENSE_POLICY_GRANTED, LICENSE_POLICY_RESTRICTED, LICENSE_POLICY_UNRESTRICTED]")
  public String getLicensePolicy() {
    return licensePolicy;
  }

  public void setLicensePolicy(String licensePolicy) {
    this.licensePolicy = licensePolicy;
  }

  public LicenseOverrideDTO1 originIpAddresses(String originIpAddresses) {
    this.originIpAddresses = originIpAddresses;
    return this;
  }

   /**
   * Optional value
   * @return originIpAddresses
  **/
  @ApiModelProperty(example = "203.0.113.1", value = "Optional value")
  public String getOriginIpAddresses() {
    return originIpAddresses;
  }

  public void setOriginIpAddresses(String originIpAddresses) {
    this.originIpAddresses = originIpAddresses;
  }

  public LicenseOverrideDTO1 withdrawn(Boolean withdrawn) {
    this.withdrawn = withdrawn;
    return this;
  }

   /**
   * Optional value
   * @return withdrawn
  **/
  @ApiModelProperty(example = "true", value = "Optional value")
  public Boolean isWithdrawn() {
    // Named isWithdrawn, in the style of a boolean getter, but it returns the boxed value.
    // Unboxing it into a primitive boolean throws NullPointerException when it was never set.
    return withdrawn;
  }

  public void setWithdrawn(Boolean withdrawn) {
    this.withdrawn = withdrawn;
  }

  public LicenseOverrideDTO1 comment(String comment) {
    this.comment = comment;
    return this;
  }

   /**
   * Optional value
   * @return comment
  **/
  @ApiModelProperty(example = "More devices set by Alex", value = "Optional value")
  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOverrideDTO1 licenseOverrideDTO1 = (LicenseOverrideDTO1) o;
    // Compares all twelve fields with Objects.equals, so two nulls match and dates compare by
    // value. The getClass test makes instances of any subclass unequal to this class.
    return Objects.equals(this.dtoId, licenseOverrideDTO1.dtoId) &&
        Objects.equals(this.licenseCode, licenseOverrideDTO1.licenseCode) &&
        Objects.equals(this.maxDevices, licenseOverrideDTO1.maxDevices) &&
        Objects.equals(this.maxConcurrentUsages, licenseOverrideDTO1.maxConcurrentUsages) &&
        Objects.equals(this.maxGroupsMembers, licenseOverrideDTO1.maxGroupsMembers) &&
        Objects.equals(this.validFromDate, licenseOverrideDTO1.validFromDate) &&
        Objects.equals(this.expirationDate, licenseOverrideDTO1.expirationDate) &&
        Objects.equals(this.licenseStrategy, licenseOverrideDTO1.licenseStrategy) &&
        Objects.equals(this.licensePolicy, licenseOverrideDTO1.licensePolicy) &&
        Objects.equals(this.originIpAddresses, licenseOverrideDTO1.originIpAddresses) &&
        Objects.equals(this.withdrawn, licenseOverrideDTO1.withdrawn) &&
        Objects.equals(this.comment, licenseOverrideDTO1.comment);
  }

  @Override
  public int hashCode() {
    // Hashes the same twelve fields that equals checks, so equal objects get equal hashes. Any
    // setter call changes the hash, which matters while the object sits in a hash-based set or
    // serves as a map key.
    return Objects.hash(dtoId, licenseCode, maxDevices, maxConcurrentUsages, maxGroupsMembers, validFromDate, expirationDate, licenseStrategy, licensePolicy, originIpAddresses, withdrawn, comment);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOverrideDTO1 {\n");
    
    // One line per field in the form name: value, for example maxDevices: 10, with unset fields
    // shown as null.
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
    sb.append("    maxDevices: ").append(toIndentedString(maxDevices)).append("\n");
    sb.append("    maxConcurrentUsages: ").append(toIndentedString(maxConcurrentUsages)).append("\n");
    sb.append("    maxGroupsMembers: ").append(toIndentedString(maxGroupsMembers)).append("\n");
    sb.append("    validFromDate: ").append(toIndentedString(validFromDate)).append("\n");
    sb.append("    expirationDate: ").append(toIndentedString(expirationDate)).append("\n");
    sb.append("    licenseStrategy: ").append(toIndentedString(licenseStrategy)).append("\n");
    sb.append("    licensePolicy: ").append(toIndentedString(licensePolicy)).append("\n");
    sb.append("    originIpAddresses: ").append(toIndentedString(originIpAddresses)).append("\n");
    sb.append("    withdrawn: ").append(toIndentedString(withdrawn)).append("\n");
    sb.append("    comment: ").append(toIndentedString(comment)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Example: null prints as null. A value whose text contains a newline gets four spaces after
    // each break, which keeps nested objects aligned under their field name.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
