package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.LocalDate;

/**
 * DTO to access license order.
 */
public class LicenseOrderDTO1 {
  /** DTO identifier for correlation. */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Gson reads and writes this field under the snake_case key given here. Renaming the Java field
   * leaves the JSON unchanged, but editing the annotation changes the wire format.
   */
  @SerializedName("license_order_item_identifier")
  private String licenseOrderItemIdentifier = null;

  @SerializedName("subject")
  private String subject = null;

  /**
   * The limits are boxed Integer so an absent value stays null and is not read as 0. Callers that
   * unbox must check for null first.
   */
  @SerializedName("max_devices")
  private Integer maxDevices = null;

  @SerializedName("max_concurrent_usages")
  private Integer maxConcurrentUsages = null;

  @SerializedName("max_groups_members")
  private Integer maxGroupsMembers = null;

  /**
   * Dates are threeten-backport LocalDate, not java.time. Their JSON form depends on the Gson
   * setup in use; the API examples show yyyy-MM-dd, e.g. "2017-04-21".
   */
  @SerializedName("activation_date")
  private LocalDate activationDate = null;

  @SerializedName("valid_from_date")
  private LocalDate validFromDate = null;

  /**
   * Per the API doc, 0 means no time limit, which is not the same as null (not sent). Nothing here
   * turns one into the other or rejects negative values.
   */
  @SerializedName("valid_for_days")
  private Integer validForDays = null;

  @SerializedName("expiration_date")
  private LocalDate expirationDate = null;

  /**
   * This is a plain String, not an enum, so any text is accepted here. The listed
   * LICENSE_STRATEGY_* values are not checked in this class.
   */
  @SerializedName("license_strategy")
  private String licenseStrategy = null;

  @SerializedName("license_policy")
  private String licensePolicy = null;

  @SerializedName("origin_ip_addresses")
  private String originIpAddresses = null;

  @SerializedName("license_order_state")
  private String licenseOrderState = null;

  @SerializedName("comment")
  private String comment = null;

  /**
   * This fluent setter assigns the field and returns this, so calls can be chained. It does no
   * validation, as with every with-style method below.
   */
  public LicenseOrderDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

  /**
   * DTO identifier to correlate.
   *
   * @return dtoId
   */
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public LicenseOrderDTO1 licenseOrderItemIdentifier(String licenseOrderItemIdentifier) {
    this.licenseOrderItemIdentifier = licenseOrderItemIdentifier;
    return this;
  }

  /**
   * Unique item id per order system.
   *
   * @return licenseOrderItemIdentifier
   */
  @ApiModelProperty(example = "f6", required = true, value = "Unique item id per order system")
  public String getLicenseOrderItemIdentifier() {
    return licenseOrderItemIdentifier;
  }

  public void setLicenseOrderItemIdentifier(String licenseOrderItemIdentifier) {
    this.licenseOrderItemIdentifier = licenseOrderItemIdentifier;
  }

  public LicenseOrderDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

  /**
   * uuid of the user.
   *
   * @return subject
   */
  @ApiModelProperty(example = "wusx-2csx-ccff-dfv", value = "uuid of the user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public LicenseOrderDTO1 maxDevices(Integer maxDevices) {
    this.maxDevices = maxDevices;
    return this;
  }

  /**
   *Number of devices the user can install the asset; obtain a license usage.
   *
   * @return maxDevices
   */
  @ApiModelProperty(example = "10", value = "Number of devices the user can install the asset; obtain a license usage.")
  public Integer getMaxDevices() {
    return maxDevices;
  }

  public void setMaxDevices(Integer maxDevices) {
    this.maxDevices = maxDevices;
  }

  public LicenseOrderDTO1 maxConcurrentUsages(Integer maxConcurrentUsages) {
    this.maxConcurrentUsages = maxConcurrentUsages;
    return this;
  }

  /**
   * Only with concurrent license strategy. Max. number of license usages at the same time.
   *
   * @return maxConcurrentUsages
   */
  @ApiModelProperty(example = "10", value = "Only with concurrent license strategy. Max. number of license usages at the same time.")
  public Integer getMaxConcurrentUsages() {
    return maxConcurrentUsages;
  }

  public void setMaxConcurrentUsages(Integer maxConcurrentUsages) {
    this.maxConcurrentUsages = maxConcurrentUsages;
  }

  public LicenseOrderDTO1 maxGroupsMembers(Integer maxGroupsMembers) {
    this.maxGroupsMembers = maxGroupsMembers;
    return this;
  }

  /**
   * Only with concurrent license strategy. Max. number of members in groups for the license.
   *
   * @return maxGroupsMembers
   */
  @ApiModelProperty(example = "10", value = "Only with concurrent license strategy. Max. number of members in groups for the license.")
  public Integer getMaxGroupsMembers() {
    return maxGroupsMembers;
  }

  public void setMaxGroupsMembers(Integer maxGroupsMembers) {
    this.maxGroupsMembers = maxGroupsMembers;
  }

  public LicenseOrderDTO1 activationDate(LocalDate activationDate) {
    this.activationDate = activationDate;
    return this;
  }

  /**
   * Date when the activation code was redeemed or the LicenseOrder was created in an order system.
   *
   * @return activationDate
   */
  @ApiModelProperty(example = "2017-04-21", required = true, value = "Date when the activation code was redeemed or the LicenseOrder was created in an order system.")
  public LocalDate getActivationDate() {
    return activationDate;
  }

  public void setActivationDate(LocalDate activationDate) {
    this.activationDate = activationDate;
  }

  public LicenseOrderDTO1 validFromDate(LocalDate validFromDate) {
    this.validFromDate = validFromDate;
    return this;
  }

  /**
   * If set, the license is only valid from this date. (validFromDate &gt; now) &rarr; the license is not consolidated.
   *
   * @return validFromDate
   */
  @ApiModelProperty(example = "2017-04-21", value = "If set, the license is only valid from this date. (validFromDate > now) → the license is not consolidated.")
  public LocalDate getValidFromDate() {
    return validFromDate;
  }

  public void setValidFromDate(LocalDate validFromDate) {
    this.validFromDate = validFromDate;
  }

  public LicenseOrderDTO1 validForDays(Integer validForDays) {
    this.validForDays = validForDays;
    return this;
  }

  /**
   * Number of days the license is valid from the date of activation. If 0, then there is no limit
   *
   * @return validForDays
   */
  @ApiModelProperty(example = "10", value = "Number of days the license is valid from the date of activation. If 0, then there is no limit")
  public Integer getValidForDays() {
    return validForDays;
  }

  public void setValidForDays(Integer validForDays) {
    this.validForDays = validForDays;
  }

  public LicenseOrderDTO1 expirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
    return this;
  }

  /**
   * If set, then the license expires from that date and is invalid. No licensed products can be used after this date.
   *
   * @return expirationDate
   */
  @ApiModelProperty(example = "2017-04-21", value = "If set, then the license expires from that date and is invalid. No licensed products can be used after this date.")
  public LocalDate getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
  }

  public LicenseOrderDTO1 licenseStrategy(String licenseStrategy) {
    this.licenseStrategy = licenseStrategy;
    return this;
  }

  /**
   * strategy of license. One of: [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]
   *
   * @return licenseStrategy
   */
  @ApiModelProperty(example = "LICENSE_STRATEGY_DEVICE", required = true, value = "strategy of license. One of: [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]")
  public String getLicenseStrategy() {
    return licenseStrategy;
  }

  public void setLicenseStrategy(String licenseStrategy) {
    this.licenseStrategy = licenseStrategy;
  }

  public LicenseOrderDTO1 licensePolicy(String licensePolicy) {
    this.licensePolicy = licensePolicy;
    return this;
  }

  /**
   * Security of license. One of: [LICENSE_POLICY_GRANTED, LICENSE_POLICY_RESTRICTED, LICENSE_POLICY_UNRESTRICTED]
   *
   * @return licensePolicy
   */
  @ApiModelProperty(example = "LICENSE_POLICY_GRANTED", required = true, value = "Security of license. One of: [LICENSE_POLICY_GRANTED, LICENSE_POLICY_RESTRICTED, LICENSE_POLICY_UNRESTRICTED]")
  public String getLicensePolicy() {
    return licensePolicy;
  }

  public void setLicensePolicy(String licensePolicy) {
    this.licensePolicy = licensePolicy;
  }

  public LicenseOrderDTO1 originIpAddresses(String originIpAddresses) {
    this.originIpAddresses = originIpAddresses;
    return this;
  }

  /**
   * Required if the licenseStrategy &#x3D; site. Then it contains a comma-separated list of IP addresses which authorize the use of the site license as external addresses.
   *
   * @return originIpAddresses
   */
  @ApiModelProperty(example = "203.0.113.56", value = "Required if the licenseStrategy = site. Then it contains a comma-separated list of IP addresses which authorize the use of the site license as external addresses.")
  public String getOriginIpAddresses() {
    return originIpAddresses;
  }

  public void setOriginIpAddresses(String originIpAddresses) {
    this.originIpAddresses = originIpAddresses;
  }

  public LicenseOrderDTO1 licenseOrderState(String licenseOrderState) {
    this.licenseOrderState = licenseOrderState;
    return this;
  }

  /**
   * Shows the state of license order, if the license order was properly assigned or has been cancelled, e.g. reason storno. One of: [LICENSE_ORDER_STATE_UNASSIGNED, LICENSE_ORDER_STATE_ASSIGNED, LICENSE_ORDER_STATE_WITHDRAWN]
   *
   * @return licenseOrderState
   */
  @ApiModelProperty(example = "LICENSE_ORDER_STATE_ASSIGNED", required = true, value = "Shows the state of license order, if the license order was properly assigned or has been cancelled, e.g. reason storno. One of: [LICENSE_ORDER_STATE_UNASSIGNED, LICENSE_ORDER_STATE_ASSIGNED, LICENSE_ORDER_STATE_WITHDRAWN]")
  public String getLicenseOrderState() {
    return licenseOrderState;
  }

  public void setLicenseOrderState(String licenseOrderState) {
    this.licenseOrderState = licenseOrderState;
  }

  public LicenseOrderDTO1 comment(String comment) {
    this.comment = comment;
    return this;
  }

  /**
   * Possibility to set comments, e.g. for manually added LicenseOrders (via Helpdesk)
   *
   * @return comment
   */
  @ApiModelProperty(example = "", value = "Possibility to set comments, e.g. for manually added LicenseOrders (via Helpdesk)")
  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }


  /**
   * Equality covers all 15 fields, including dtoId and comment. Two orders that differ only in
   * dtoId are therefore not equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // getClass() rather than instanceof means a subclass instance is never equal to this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderDTO1 licenseOrderDTO1 = (LicenseOrderDTO1) o;
    return Objects.equals(this.dtoId, licenseOrderDTO1.dtoId) &&
            Objects.equals(this.licenseOrderItemIdentifier, licenseOrderDTO1.licenseOrderItemIdentifier) &&
            Objects.equals(this.subject, licenseOrderDTO1.subject) &&
            Objects.equals(this.maxDevices, licenseOrderDTO1.maxDevices) &&
            Objects.equals(this.maxConcurrentUsages, licenseOrderDTO1.maxConcurrentUsages) &&
            Objects.equals(this.maxGroupsMembers, licenseOrderDTO1.maxGroupsMembers) &&
            Objects.equals(this.activationDate, licenseOrderDTO1.activationDate) &&
            Objects.equals(this.validFromDate, licenseOrderDTO1.validFromDate) &&
            Objects.equals(this.validForDays, licenseOrderDTO1.validForDays) &&
            Objects.equals(this.expirationDate, licenseOrderDTO1.expirationDate) &&
            Objects.equals(this.licenseStrategy, licenseOrderDTO1.licenseStrategy) &&
            Objects.equals(this.licensePolicy, licenseOrderDTO1.licensePolicy) &&
            Objects.equals(this.originIpAddresses, licenseOrderDTO1.originIpAddresses) &&
            Objects.equals(this.licenseOrderState, licenseOrderDTO1.licenseOrderState) &&
            Objects.equals(this.comment, licenseOrderDTO1.comment);
  }

  @Override
  public int hashCode() {
    // This must hash exactly the fields equals compares; a new field goes into both. The object is
    // mutable, so changing a field while it sits in a HashSet or HashMap key leaves it unreachable
    // there.
    return Objects.hash(dtoId, licenseOrderItemIdentifier, subject, maxDevices, maxConcurrentUsages, maxGroupsMembers, activationDate, validFromDate, validForDays, expirationDate, licenseStrategy, licensePolicy, originIpAddresses, licenseOrderState, comment);
  }


  @Override
  public String toString() {
    // This prints every field on its own line, and null fields appear as "null". Each value goes
    // through toIndentedString so nested multi-line values stay aligned.
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    licenseOrderItemIdentifier: ").append(toIndentedString(licenseOrderItemIdentifier)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    maxDevices: ").append(toIndentedString(maxDevices)).append("\n");
    sb.append("    maxConcurrentUsages: ").append(toIndentedString(maxConcurrentUsages)).append("\n");
    sb.append("    maxGroupsMembers: ").append(toIndentedString(maxGroupsMembers)).append("\n");
    sb.append("    activationDate: ").append(toIndentedString(activationDate)).append("\n");
    sb.append("    validFromDate: ").append(toIndentedString(validFromDate)).append("\n");
    sb.append("    validForDays: ").append(toIndentedString(validForDays)).append("\n");
    sb.append("    expirationDate: ").append(toIndentedString(expirationDate)).append("\n");
    sb.append("    licenseStrategy: ").append(toIndentedString(licenseStrategy)).append("\n");
    sb.append("    licensePolicy: ").append(toIndentedString(licensePolicy)).append("\n");
    sb.append("    originIpAddresses: ").append(toIndentedString(originIpAddresses)).append("\n");
    sb.append("    licenseOrderState: ").append(toIndentedString(licenseOrderState)).append("\n");
    sb.append("    comment: ").append(toIndentedString(comment)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text "null" instead of throwing on o.toString().
    if (o == null) {
      return "null";
    }
    // Every line after the first gains four spaces, so a nested "class A {\n    x: 1\n}" becomes
    // "class A {\n        x: 1\n    }".
    return o.toString().replace("\n", "\n    ");
  }
}
