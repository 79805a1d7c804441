/*
 * Holds the five string values of one access check (a correlation id, the user, a license code, a
 * device and a product) and maps each one to its snake_case JSON key through Gson's
 * SerializedName. For example, a JSON object with the key "license_code" fills licenseCode. Each
 * field has a chaining method that sets it and returns this, plus a plain getter and setter, so a
 * caller can write new ProductVerifyUserAccessDTO1().subject(s).licenseCode(c). All fields start
 * null, and nothing here enforces the fields that the Swagger annotations mark as required.
 * Equality, hashing and printing all read the same five fields.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class ProductVerifyUserAccessDTO1 {
  /**
   * The JSON key is separate from the Java name, so renaming the field keeps the wire format,
   * while changing the annotation value changes it.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("subject")
  private String subject = null;

  @SerializedName("license_code")
  private String licenseCode = null;

  @SerializedName("device_identifier")
  private String deviceIdentifier = null;

  @SerializedName("product_reference")
  private String productReference = null;

  /**
   * Returns this same instance rather than a copy, so a chain of these calls changes one object.
   */
  public ProductVerifyUserAccessDTO1 dtoId(String dtoId) {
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

  public ProductVerifyUserAccessDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

   /**
   * UUID of user
   * @return subject
  **/
  @ApiModelProperty(example = "1234-1890-4890-abjk", required = true, value = "UUID of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public ProductVerifyUserAccessDTO1 licenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
    return this;
  }

   /**
   * A generated license code. Must be unique across the entire database. → unique
   * @return licenseCode
  **/
  @ApiModelProperty(example = "fkal-1238-fjka-1789", required = true, value = "A generated license code. Must be unique across the entire database. → unique")
  public String getLicenseCode() {
    return licenseCode;
  }

  public void setLicenseCode(String licenseCode) {
    this.licenseCode = licenseCode;
  }

  public ProductVerifyUserAccessDTO1 deviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
    return this;
  }

   /**
   * Device ID, not unique alone, as multiple users may have the same device ID.
   * @return deviceIdentifier
  **/
  @ApiModelProperty(example = "BBa019109", required = true, value = "Device ID, not unique alone, as multiple users may have the same device ID.")
  public String getDeviceIdentifier() {
    return deviceIdentifier;
  }

  public void setDeviceIdentifier(String deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
  }

  public ProductVerifyUserAccessDTO1 productReference(String productReference) {
    this.productReference = productReference;
    return this;
  }

   /**
   * Unique product reference
   * @return productReference
  **/
  @ApiModelProperty(example = "8ab1", required = true, value = "Unique product reference")
  public String getProductReference() {
    return productReference;
  }

  public void setProductReference(String productReference) {
    this.productReference = productReference;
  }


  /**
   * Compares all five fields with Objects.equals, so two nulls match and a null never matches a
   * set value. The getClass check makes a subclass instance unequal even when every field matches.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProductVerifyUserAccessDTO1 productVerifyUserAccessDTO1 = (ProductVerifyUserAccessDTO1) o;
    return Objects.equals(this.dtoId, productVerifyUserAccessDTO1.dtoId) &&
        Objects.equals(this.subject, productVerifyUserAccessDTO1.subject) &&
        Objects.equals(this.licenseCode, productVerifyUserAccessDTO1.licenseCode) &&
        Objects.equals(this.deviceIdentifier, productVerifyUserAccessDTO1.deviceIdentifier) &&
        Objects.equals(this.productReference, productVerifyUserAccessDTO1.productReference);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal objects always give equal hash
    // codes. Changing a field after the object is stored as a HashMap key or HashSet element
    // leaves it in the wrong bucket.
    return Objects.hash(dtoId, subject, licenseCode, deviceIdentifier, productReference);
  }


  /**
   * Prints one labelled field per line inside braces. With only subject set to u1, the output
   * starts "class ProductVerifyUserAccessDTO1 {\n    dtoId: null\n    subject: u1".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ProductVerifyUserAccessDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    licenseCode: ").append(toIndentedString(licenseCode)).append("\n");
    sb.append("    deviceIdentifier: ").append(toIndentedString(deviceIdentifier)).append("\n");
    sb.append("    productReference: ").append(toIndentedString(productReference)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null instead of throwing. A value "a\nb" comes back as "a\n
    // b", so its later lines stay under the label.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
