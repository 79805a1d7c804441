/*
 * Holds one license record as a mutable bean that Gson maps to and from JSON through the
 * snake_case keys in the @SerializedName annotations, while the Swagger annotations on the getters
 * only describe each property. Each property has a fluent setter that assigns the field and
 * returns this so calls can be chained, a getter, and a plain void setter, and the list of
 * properties also has an add method that creates the list on first use. All twenty fields start as
 * null, so an unset property reads back as null rather than zero, false or a date. No value is
 * validated or cross-checked on the way in. equals, hashCode and toString each cover all twenty
 * fields in the same order.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.threeten.bp.LocalDate;
import org.threeten.bp.OffsetDateTime;

/**
 * Instances are not thread-safe: every setter writes a plain field with no synchronization, so one
 * thread should fill an object before others read it.
 */
public class LicenseDTO1 {
  /**
   * Gson reads and writes this field under the key dto_id, so renaming the Java field does not
   * change the JSON, but changing the annotation string does.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("license_code")
  private String licenseCode = null;

  @SerializedName("license_state")
  private String licenseState = null;

  /**
   * Boxed Integer rather than int, so an absent value stays null and is distinguishable from an
   * explicit zero; callers unboxing it must check for null first.
   */
  @SerializedName("max_devices")
  private Integer maxDevices = null;

  @SerializedName("max_concurrent_usages")
  private Integer maxConcurrentUsages = null;

  @SerializedName("max_groups_members")
  private Integer maxGroupsMembers = null;

  /**
   * A threetenbp LocalDate holds only a calendar day with no time or offset, unlike
   * lastConsolidationDate below, which is an OffsetDateTime.
   */
  @SerializedName("activation_date")
  private LocalDate activationDate = null;

  @SerializedName("valid_from_date")
  private LocalDate validFromDate = null;

  @SerializedName("expiration_date")
  private LocalDate expirationDate = null;

  /**
   * OffsetDateTime keeps the offset it was built or parsed with, so two instants that are the same
   * moment but have different offsets are not equal under equals.
   */
  @SerializedName("last_consolidation_date")
  private OffsetDateTime lastConsolidationDate = null;

  @SerializedName("license_strategy")
  private String licenseStrategy = null;

  /**
   * Kept as one comma-separated string; nothing in this class splits, trims or checks the entries.
   */
  @SerializedName("origin_ip_addresses")
  private String originIpAddresses = null;

  /**
   * Boxed Boolean, so the flag has three states: true, false and null when never set.
   */
  @SerializedName("withdrawn")
  private Boolean withdrawn = null;

  /**
   * Stays null until properties, setProperties or addPropertiesItem assigns it, so readers of
   * getProperties must handle null as well as an empty list.
   */
  @SerializedName("properties")
  private List<LicensePropertyDTO1> properties = null;

  @SerializedName("product_reference")
  private String productReference = null;

  @SerializedName("product_title")
  private String productTitle = null;

  @SerializedName("mandant_identifier")
  private String mandantIdentifier = null;

  @SerializedName("mandant_config_file_reference")
  private String mandantConfigFileReference = null;

  @SerializedName("license_policy")
  private String licensePolicy = null;

  @SerializedName("used_devices")
  private Integer usedDevices = null;

  /**
   * Chaining example: new LicenseDTO1().dtoId("a").licenseCode("b") returns the same object with
   * both fields set and every other field still null.
   */
  public LicenseDTO1 dtoId(String dtoId) {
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

  /**
   * Only assigns; uniqueness of the code is not checked anywhere in this class.
   */
  public LicenseDTO1 licenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
    return this;
  }

   /**
   * A generated license code. Must be unique across the entire database. -&gt; unique
   * @return licenseCode
  **/
  @ApiModelProperty(example = "kat1-gtta-zz95-qe49-nqh6", required = true, value = "A generated license code. Must be unique across the entire database. → unique")
  public String getLicenseCode() {
    return licenseCode;
  }

  public void setLicenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
  }

  /**
   * Any string is accepted, including values outside the listed states and null; equality with
   * another object compares the raw string case-sensitively.
   */
  public LicenseDTO1 licenseState(String licenseState) {
    this.licenseState = licenseState;
    return this;
  }

   /**
   * status of license. One of: [LICENSE_STATE_VALID, LICENSE_STATE_EXPIRED, LICENSE_STATE_WITHDRAWN, LICENSE_STATE_EXCEEDED, LICENSE_STATE_NOT_YET_AVAILABLE]
   * @return licenseState
  **/
  @ApiModelProperty(example = "LICENSE_STATE_VALID", required = true, value = "status of license. One of: [LICENSE_STATE_VALID, LICENSE_STATE_EXPIRED, LICENSE_STATE_WITHDRAWN, LICENSE_STATE_EXCEEDED, LICENSE_STATE_NOT_YET_AVAILABLE]")
  public String getLicenseState() {
    return licenseState;
  }

  public void setLicenseState(String licenseState) {
    this.licenseState = licenseState;
  }

  /**
   * No range check, so negative values and values below usedDevices are stored as given.
   */
  public LicenseDTO1 maxDevices(Integer maxDevices) {
    this.maxDevices = maxDevices;
    return this;
  }

   /**
   * Number of devices the user can install the asset; obtain a license usage.
   * @return maxDevices
  **/
  @ApiModelProperty(example = "2", value = "Number of devices the user can install the asset; obtain a license usage.")
  public Integer getMaxDevices() {
    return maxDevices;
  }

  public void setMaxDevices(Integer maxDevices) {
    this.maxDevices = maxDevices;
  }

  public LicenseDTO1 maxConcurrentUsages(Integer maxConcurrentUsages) {
    this.maxConcurrentUsages = maxConcurrentUsages;
    return this;
  }

   /**
   * Number of concurrent users.
   * @return maxConcurrentUsages
  **/
  @ApiModelProperty(example = "5", value = "Number of concurrent users.")
  public Integer getMaxConcurrentUsages() {
    return maxConcurrentUsages;
  }

  public void setMaxConcurrentUsages(Integer maxConcurrentUsages) {
    this.maxConcurrentUsages = maxConcurrentUsages;
  }

  public LicenseDTO1 maxGroupsMembers(Integer maxGroupsMembers) {
    this.maxGroupsMembers = maxGroupsMembers;
    return this;
  }

   /**
   * Number of group members.
   * @return maxGroupsMembers
  **/
  @ApiModelProperty(example = "50", value = "Number of group members.")
  public Integer getMaxGroupsMembers() {
    return maxGroupsMembers;
  }

  public void setMaxGroupsMembers(Integer maxGroupsMembers) {
    this.maxGroupsMembers = maxGroupsMembers;
  }

  public LicenseDTO1 activationDate(LocalDate activationDate) {
    this.activationDate = activationDate;
    return this;
  }

   /**
   * Date of first consolidation.
   * @return activationDate
  **/
  @ApiModelProperty(example = "2017-04-19", required = true, value = "Date of first consolidation.")
  public LocalDate getActivationDate() {
    return activationDate;
  }

  public void setActivationDate(LocalDate activationDate) {
    this.activationDate = activationDate;
  }

  /**
   * No check relates this date to expirationDate or activationDate, so a start date after the
   * expiration date is kept unchanged.
   */
  public LicenseDTO1 validFromDate(LocalDate validFromDate) {
    this.validFromDate = validFromDate;
    return this;
  }

   /**
   * If set, the license is only valid from this date. (validFromDate &gt; now) → the license is not consolidated.
   * @return validFromDate
  **/
  @ApiModelProperty(example = "2017-04-20", value = "If set, the license is only valid from this date. (validFromDate > now) → the license is not consolidated.")
  public LocalDate getValidFromDate() {
    return validFromDate;
  }

  public void setValidFromDate(LocalDate validFromDate) {
    this.validFromDate = validFromDate;
  }

  public LicenseDTO1 expirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
    return this;
  }

   /**
   * If set, then the license expires from that date and is invalid. No licensed products can be used after this date.
   * @return expirationDate
  **/
  @ApiModelProperty(example = "2017-04-21", value = "If set, then the license expires from that date and is invalid. No licensed products can be used after this date.")
  public LocalDate getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
  }

  public LicenseDTO1 lastConsolidationDate(OffsetDateTime lastConsolidationDate) {
    this.lastConsolidationDate = lastConsolidationDate;
    return this;
  }

   /**
   * Date of last consolidation.
   * @return lastConsolidationDate
  **/
  @ApiModelProperty(example = "2017-04-21 11:54:41", required = true, value = "Date of last consolidation.")
  public OffsetDateTime getLastConsolidationDate() {
    return lastConsolidationDate;
  }

  public void setLastConsolidationDate(OffsetDateTime lastConsolidationDate) {
    this.lastConsolidationDate = lastConsolidationDate;
  }

  public LicenseDTO1 licenseStrategy(String licenseStrategy) {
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

  public LicenseDTO1 originIpAddresses(String originIpAddresses) {
    this.originIpAddresses = originIpAddresses;
    return this;
  }

   /**
   * Required if the licenseStrategy &#x3D; site. Then it contains a comma-separated list of IP addresses which authorize the use of the site license as external addresses.
   * @return originIpAddresses
  **/
  @ApiModelProperty(example = "203.0.113.5,203.0.113.2", value = "Required if the licenseStrategy = site. Then it contains a comma-separated list of IP addresses which authorize the use of the site license as external addresses.")
  public String getOriginIpAddresses() {
    return originIpAddresses;
  }

  public void setOriginIpAddresses(String originIpAddresses) {
    this.originIpAddresses = originIpAddresses;
  }

  /**
   * Stored independently of licenseState; setting withdrawn to true does not change the state
   * string, and keeping the two in line is up to the caller.
   */
  public LicenseDTO1 withdrawn(Boolean withdrawn) {
    this.withdrawn = withdrawn;
    return this;
  }

   /**
   * indicator of license if license was withdrawn by setting all its licenseOrders to «withdrawn» (storno, or other reason)
   * @return withdrawn
  **/
  @ApiModelProperty(example = "false", required = true, value = "indicator of license if license was withdrawn by setting all its licenseOrders to «withdrawn» (storno, or other reason)")
  public Boolean isWithdrawn() {
    // Returns the boxed value, so assigning the result to a primitive boolean throws
    // NullPointerException when the field was never set.
    return withdrawn;
  }

  public void setWithdrawn(Boolean withdrawn) {
    this.withdrawn = withdrawn;
  }

  /**
   * Stores the caller's list reference itself, so later changes the caller makes to that list show
   * up in this object and in its equals and hashCode.
   */
  public LicenseDTO1 properties(List<LicensePropertyDTO1> properties) {
    this.properties = properties;
    return this;
  }

  /**
   * Creates an ArrayList only when the field is null, then appends; for example two calls on a
   * fresh object leave a list of size 2 in call order. A null item is appended like any other. If
   * the field already holds a fixed-size or unmodifiable list passed in through properties or
   * setProperties, add throws UnsupportedOperationException.
   */
  public LicenseDTO1 addPropertiesItem(LicensePropertyDTO1 propertiesItem) {
    if (this.properties == null) {
      this.properties = new ArrayList<LicensePropertyDTO1>();
    }
    this.properties.add(propertiesItem);
    return this;
  }

   /**
   * license properties
   * @return properties
  **/
  @ApiModelProperty(value = "license properties")
  public List<LicensePropertyDTO1> getProperties() {
    // Returns the internal list, not a copy, so adding to or removing from the result changes this
    // object.
    return properties;
  }

  /**
   * Passing null here resets the list, and the next addPropertiesItem call starts a new ArrayList.
   */
  public void setProperties(List<LicensePropertyDTO1> properties) {
    this.properties = properties;
  }

  public LicenseDTO1 productReference(String productReference) {
    this.productReference = productReference;
    return this;
  }

   /**
   * UUID of product
   * @return productReference
  **/
  @ApiModelProperty(example = "P3ac", required = true, value = "UUID of product")
  public String getProductReference() {
    return productReference;
  }

  public void setProductReference(String productReference) {
    this.productReference = productReference;
  }

  public LicenseDTO1 productTitle(String productTitle) {
    this.productTitle = productTitle;
    return this;
  }

   /**
   * Title of product
   * @return productTitle
  **/
  @ApiModelProperty(example = "Die Profitipps", value = "Title of product")
  public String getProductTitle() {
    return productTitle;
  }

  public void setProductTitle(String productTitle) {
    this.productTitle = productTitle;
  }

  public LicenseDTO1 mandantIdentifier(String mandantIdentifier) {
    this.mandantIdentifier = mandantIdentifier;
    return this;
  }

   /**
   * Identifier of the mandant/publisher of product.
   * @return mandantIdentifier
  **/
  @ApiModelProperty(example = "SVBA-etc", required = true, value = "Identifier of the mandant/publisher of product.")
  public String getMandantIdentifier() {
    return mandantIdentifier;
  }

  public void setMandantIdentifier(String mandantIdentifier) {
    this.mandantIdentifier = mandantIdentifier;
  }

  public LicenseDTO1 mandantConfigFileReference(String mandantConfigFileReference) {
    this.mandantConfigFileReference = mandantConfigFileReference;
    return this;
  }

   /**
   * File identifier for mandant configuration belonging to this product.
   * @return mandantConfigFileReference
  **/
  @ApiModelProperty(example = "Fcca3a1b", value = "File identifier for mandant configuration belonging to this product.")
  public String getMandantConfigFileReference() {
    return mandantConfigFileReference;
  }

  public void setMandantConfigFileReference(String mandantConfigFileReference) {
    this.mandantConfigFileReference = mandantConfigFileReference;
  }

  public LicenseDTO1 licensePolicy(String licensePolicy) {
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

  public LicenseDTO1 usedDevices(Integer usedDevices) {
    this.usedDevices = usedDevices;
    return this;
  }

   /**
   * Number of devices which are paired via license usages to this license.
   * @return usedDevices
  **/
  @ApiModelProperty(example = "3", value = "Number of devices which are paired via license usages to this license.")
  public Integer getUsedDevices() {
    return usedDevices;
  }

  public void setUsedDevices(Integer usedDevices) {
    this.usedDevices = usedDevices;
  }


  /**
   * Value equality over all twenty fields; getClass is used instead of instanceof, so an instance
   * of a subclass is never equal to a plain LicenseDTO1.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Objects.equals treats two null fields as equal and a null against a non-null as unequal, so
    // partly filled objects compare without throwing; properties is compared with List.equals,
    // which is order-sensitive, so the same items in another order are unequal.
    LicenseDTO1 licenseDTO1 = (LicenseDTO1) o;
    return Objects.equals(this.dtoId, licenseDTO1.dtoId) &&
        Objects.equals(this.licenseCode, licenseDTO1.licenseCode) &&
        Objects.equals(this.licenseState, licenseDTO1.licenseState) &&
        Objects.equals(this.maxDevices, licenseDTO1.maxDevices) &&
        Objects.equals(this.maxConcurrentUsages, licenseDTO1.maxConcurrentUsages) &&
        Objects.equals(this.maxGroupsMembers, licenseDTO1.maxGroupsMembers) &&
        Objects.equals(this.activationDate, licenseDTO1.activationDate) &&
        Objects.equals(this.validFromDate, licenseDTO1.validFromDate) &&
        Objects.equals(this.expirationDate, licenseDTO1.expirationDate) &&
        Objects.equals(this.lastConsolidationDate, licenseDTO1.lastConsolidationDate) &&
        Objects.equals(this.licenseStrategy, licenseDTO1.licenseStrategy) &&
        Objects.equals(this.originIpAddresses, licenseDTO1.originIpAddresses) &&
        Objects.equals(this.withdrawn, licenseDTO1.withdrawn) &&
        Objects.equals(this.properties, licenseDTO1.properties) &&
        Objects.equals(this.productReference, licenseDTO1.productReference) &&
        Objects.equals(this.productTitle, licenseDTO1.productTitle) &&
        Objects.equals(this.mandantIdentifier, licenseDTO1.mandantIdentifier) &&
        Objects.equals(this.mandantConfigFileReference, licenseDTO1.mandantConfigFileReference) &&
        Objects.equals(this.licensePolicy, licenseDTO1.licensePolicy) &&
        Objects.equals(this.usedDevices, licenseDTO1.usedDevices);
  }

  @Override
  public int hashCode() {
    // Hashes the same twenty fields that equals compares, keeping equal objects at equal hash
    // codes; because every field is mutable, changing one after the object is used as a HashMap
    // key or HashSet member leaves it in the wrong bucket.
    return Objects.hash(dtoId, licenseCode, licenseState, maxDevices, maxConcurrentUsages, maxGroupsMembers, activationDate, validFromDate, expirationDate, lastConsolidationDate, licenseStrategy, originIpAddresses, withdrawn, properties, productReference, productTitle, mandantIdentifier, mandantConfigFileReference, licensePolicy, usedDevices);
  }

  @Override
  public String toString() {

    // Builds one line per field in declaration order, each indented four spaces, for example a
    // line reading "    licenseCode: null" when that field is unset, and ends with a closing brace
    // on its own line.
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
    sb.append("    licenseState: ").append(toIndentedString(licenseState)).append("\n");
    sb.append("    maxDevices: ").append(toIndentedString(maxDevices)).append("\n");
    sb.append("    maxConcurrentUsages: ").append(toIndentedString(maxConcurrentUsages)).append("\n");
    sb.append("    maxGroupsMembers: ").append(toIndentedString(maxGroupsMembers)).append("\n");
    sb.append("    activationDate: ").append(toIndentedString(activationDate)).append("\n");
    sb.append("    validFromDate: ").append(toIndentedString(validFromDate)).append("\n");
    sb.append("    expirationDate: ").append(toIndentedString(expirationDate)).append("\n");
    sb.append("    lastConsolidationDate: ").append(toIndentedString(lastConsolidationDate)).append("\n");
    sb.append("    licenseStrategy: ").append(toIndentedString(licenseStrategy)).append("\n");
    sb.append("    originIpAddresses: ").append(toIndentedString(originIpAddresses)).append("\n");
    sb.append("    withdrawn: ").append(toIndentedString(withdrawn)).append("\n");
    // The list's own toString is passed through toIndentedString, so any line breaks in the
    // element output are shifted right to sit under this field.
    sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
    sb.append("    productReference: ").append(toIndentedString(productReference)).append("\n");
    sb.append("    productTitle: ").append(toIndentedString(productTitle)).append("\n");
    sb.append("    mandantIdentifier: ").append(toIndentedString(mandantIdentifier)).append("\n");
    sb.append("    mandantConfigFileReference: ").append(toIndentedString(mandantConfigFileReference)).append("\n");
    sb.append("    licensePolicy: ").append(toIndentedString(licensePolicy)).append("\n");
    sb.append("    usedDevices: ").append(toIndentedString(usedDevices)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null maps to the literal text null, so unset fields still appear in the output instead of
    // causing a NullPointerException.
    if (o == null) {
      return "null";
    }
    // Every line break gains four spaces, so a nested value printing "class X {\n    a: 1\n}"
    // becomes "class X {\n        a: 1\n    }" and lines up under its field label; the first line
    // is not indented because the label already precedes it.
    return o.toString().replace("\n", "\n    ");
  }
}
