/*
 * Models one license usage record: the subject, the device and the license code, plus activation
 * and expiration dates, the time of the last verification, and the license's strategy and policy
 * strings. Every field starts as null and is filled through either the fluent method, which
 * returns this for chaining, or the plain setter. Neither one validates its input. equals and
 * hashCode compare all nine fields, and toString lists them one per line. Gson reads and writes
 * each field under the snake_case key in its SerializedName annotation, while the Java names use
 * camelCase.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.LocalDate;
import org.threeten.bp.OffsetDateTime;

public class LicenseUsageDTO1 {
  /**
   * Not marked required, unlike subject, device identifier and license code, so it may stay null.
   * It still takes part in equals, so two records that differ only in dtoId are unequal.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("subject")
  private String subject = null;

  @SerializedName("device_identifier")
  private String deviceIdentifier = null;

  @SerializedName("license_code")
  private String licenseCode = null;

  /**
   * A date with no time or zone, unlike lastVerificationDate. The type comes from the ThreeTen
   * backport, not java.time, so callers holding java.time values must convert them before passing
   * them in.
   */
  @SerializedName("activation_date")
  private LocalDate activationDate = null;

  /**
   * Optional and not marked required, so null means no expiration is recorded in this object.
   */
  @SerializedName("expiration_date")
  private LocalDate expirationDate = null;

  /**
   * Unlike the two LocalDate fields, this holds a time and a UTC offset, so isBefore and isAfter
   * compare it as an instant whatever offsets the two values use.
   */
  @SerializedName("last_verification_date")
  private OffsetDateTime lastVerificationDate = null;

  /**
   * A plain String, so the listed strategy values are not enforced; the setter and the fluent
   * method accept any string, including null or a misspelled constant.
   */
  @SerializedName("license_strategy")
  private String licenseStrategy = null;

  /**
   * Also a free-form String and, unlike strategy, not marked required, so null is a normal value
   * here.
   */
  @SerializedName("license_policy")
  private String licensePolicy = null;

  /**
   * Each fluent method assigns its field and returns this. A record can therefore be built in one
   * expression, for example new LicenseUsageDTO1().subject(s).deviceIdentifier(d).licenseCode(c).
   */
  public LicenseUsageDTO1 dtoId(String dtoId) {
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

  public LicenseUsageDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

   /**
   * User subject, part of identifying key
   * @return subject
  **/
  @ApiModelProperty(example = "abab-ajkl-ajkl-afml", required = true, value = "User subject, part of identifying key")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public LicenseUsageDTO1 deviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
    return this;
  }

   /**
   * Unique device identifier, part of identifying key
   * @return deviceIdentifier
  **/
  @ApiModelProperty(example = "device-ajvl12893", required = true, value = "Unique device identifier, part of identifying key")
  public String getDeviceIdentifier() {
    return deviceIdentifier;
  }

  public void setDeviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
  }

  public LicenseUsageDTO1 licenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
    return this;
  }

   /**
   * License code, part of identifying key
   * @return licenseCode
  **/
  @ApiModelProperty(example = "1234-1234-1234", required = true, value = "License code, part of identifying key")
  public String getLicenseCode() {
    return licenseCode;
  }

  public void setLicenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
  }

  public LicenseUsageDTO1 activationDate(LocalDate activationDate) {
    this.activationDate = activationDate;
    return this;
  }

   /**
   * Date when license usage was activated.
   * @return activationDate
  **/
  @ApiModelProperty(example = "2017-04-21", required = true, value = "Date when license usage was activated.")
  public LocalDate getActivationDate() {
    return activationDate;
  }

  public void setActivationDate(LocalDate activationDate) {
    this.activationDate = activationDate;
  }

  public LicenseUsageDTO1 expirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
    return this;
  }

   /**
   * If set, then the license usage expires from that date and is deleted. Adopts the expirationDate of the license. If the date is exceeded, the LicenseUsage is deleted.
   * @return expirationDate
  **/
  @ApiModelProperty(example = "2017-04-21", value = "If set, then the license usage expires from that date and is deleted. Adopts the expirationDate of the license. If the date is exceeded, the LicenseUsage is deleted.")
  public LocalDate getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
  }

  public LicenseUsageDTO1 lastVerificationDate(OffsetDateTime lastVerificationDate) {
    this.lastVerificationDate = lastVerificationDate;
    return this;
  }

   /**
   * Last date and time when license usage was verified. This timestamp measures the heartbeat of Concurrent License Usages. It is used to decide whether a concurrent can be released again. The license usage is deleted for release.
   * @return lastVerificationDate
  **/
  @ApiModelProperty(example = "2017-04-21 11:54:41", required = true, value = "Last date and time when license usage was verified. This timestamp measures the heartbeat of Concurrent License Usages. It is used to decide whether a concurrent can be released again. The license usage is deleted for release.")
  public OffsetDateTime getLastVerificationDate() {
    return lastVerificationDate;
  }

  public void setLastVerificationDate(OffsetDateTime lastVerificationDate) {
    this.lastVerificationDate = lastVerificationDate;
  }

  public LicenseUsageDTO1 licenseStrategy(String licenseStrategy) {
    this.licenseStrategy = licenseStrategy;
    return this;
  }

   /**
   * strategy of license. One of: [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]
   * @return licenseStrategy
  **/
  @ApiModelProperty(example = "LICENSE_STRATEGY_DEVICE", required = true, value = "strategy of license. One of: [LICENSE_STRATEGY_DEVICE, LICENSE_STRATEGY_FLOATING, LICENSE_STRATEGY_SITE, LICENSE_STRATEGY_USER, LICENSE_STRATEGY_CONCURRENT]")
  public String getLicenseStrategy() {
    return licenseStrategy;
  }

  public void setLicenseStrategy(String licenseStrategy) {
    this.licenseStrategy = licenseStrategy;
  }

  public LicenseUsageDTO1 licensePolicy(String licensePolicy) {
    this.licensePolicy = licensePolicy;
    return this;
  }

   /**
   * Security of license. One of: [LICENSE_POLICY_GRANTED, LICENSE_POLICY_RESTRICTED, LICENSE_POLICY_UNRESTRICTED]
   * @return licensePolicy
  **/
  @ApiModelProperty(example = "LICENSE_POLICY_GRANTED", value = "Security of license. One of: [LICENSE_POLICY_GRANTED, LICENSE_POLICY_RESTRICTED, LICENSE_POLICY_UNRESTRICTED]")
  public String getLicensePolicy() {
    return licensePolicy;
  }

  public void setLicensePolicy(String licensePolicy) {
    this.licensePolicy = licensePolicy;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
    return true;
    }
    if (o == null || getClass() != o.getClass()) {
    return false;
    }
    LicenseUsageDTO1 licenseUsage = (LicenseUsageDTO1) o;
    // Compares all nine fields with Objects.equals, so two nulls count as equal. OffsetDateTime
    // equality also needs the same offset: 10:00+01:00 and 09:00Z are the same instant but make
    // two records unequal here.
    return Objects.equals(this.dtoId, licenseUsage.dtoId) &&
        Objects.equals(this.subject, licenseUsage.subject) &&
        Objects.equals(this.deviceIdentifier, licenseUsage.deviceIdentifier) &&
        Objects.equals(this.licenseCode, licenseUsage.licenseCode) &&
        Objects.equals(this.activationDate, licenseUsage.activationDate) &&
        Objects.equals(this.expirationDate, licenseUsage.expirationDate) &&
        Objects.equals(this.lastVerificationDate, licenseUsage.lastVerificationDate) &&
        Objects.equals(this.licenseStrategy, licenseUsage.licenseStrategy) &&
        Objects.equals(this.licensePolicy, licenseUsage.licensePolicy);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares, so equal objects get equal hashes.
    // Changing any field after the object is stored in a hash-based collection makes it impossible
    // to find there.
    return Objects.hash(dtoId, subject, deviceIdentifier, licenseCode, activationDate, expirationDate, lastVerificationDate, licenseStrategy, licensePolicy);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    // Puts each field on its own line, indented by four spaces, and prints a null field as the
    // word null.
    sb.append("class LicenseUsageDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    deviceIdentifier: ").append(toIndentedString(deviceIdentifier)).append("\n");
    sb.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
    sb.append("    activationDate: ").append(toIndentedString(activationDate)).append("\n");
    sb.append("    expirationDate: ").append(toIndentedString(expirationDate)).append("\n");
    sb.append("    lastVerificationDate: ").append(toIndentedString(lastVerificationDate)).append("\n");
    sb.append("    licenseStrategy: ").append(toIndentedString(licenseStrategy)).append("\n");
    sb.append("    licensePolicy: ").append(toIndentedString(licensePolicy)).append("\n");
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
    // Dates and strings have single-line text, so for this class the replace changes nothing
    // unless a string value itself contains a line break.
    return o.toString().replace("\n", "\n    ");
  }

}
