/*
 * Carries one license property as six strings that Gson maps to the JSON keys "dto_id", "type",
 * "scope", "scope_value", "property_key" and "property_value". Every field has a fluent method
 * that returns this instance for chaining, plus a getter and a setter. equals and hashCode both
 * cover all six fields, and toString prints each field on its own line in declaration order.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * LicensePropertyDTO1
 */

public class LicensePropertyDTO1 {
  /**
   * Every field here starts null, and Gson fills only the keys it finds in the incoming JSON.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("type")
  private String type = null;

  /**
   * Scope and scope value are two separate fields, and nothing in this class makes one depend on
   * the other. Either can be set while the other stays null.
   */
  @SerializedName("scope")
  private String scope = null;

  @SerializedName("scope_value")
  private String scopeValue = null;

  /**
   * The key/value pair below is stored as plain strings, with no check on format or emptiness.
   */
  @SerializedName("property_key")
  private String propertyKey = null;

  @SerializedName("property_value")
  private String propertyValue = null;

  /**
   * Each fluent method writes its field and returns this instance. The six calls can be chained in
   * any order, and the last write to a given field wins.
   */
  public LicensePropertyDTO1 dtoId(String dtoId) {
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

  public LicensePropertyDTO1 type(String type) {
    this.type = type;
    return this;
  }

   /**
   * Type of license property
   * @return type
  **/
  @ApiModelProperty(example = "AAA-BBB-CCC-DDD", value = "Type of license property")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public LicensePropertyDTO1 scope(String scope) {
    this.scope = scope;
    return this;
  }

   /**
   * Scope key of lincense property
   * @return scope
  **/
  @ApiModelProperty(example = "license_scope_key_01", value = "Scope key of lincense property")
  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public LicensePropertyDTO1 scopeValue(String scopeValue) {
    this.scopeValue = scopeValue;
    return this;
  }

   /**
   * Scope value of property
   * @return scopeValue
  **/
  @ApiModelProperty(example = "license_scope_value_01", value = "Scope value of property")
  public String getScopeValue() {
    return scopeValue;
  }

  public void setScopeValue(String scopeValue) {
    this.scopeValue = scopeValue;
  }

  public LicensePropertyDTO1 propertyKey(String propertyKey) {
    this.propertyKey = propertyKey;
    return this;
  }

   /**
   * Property key
   * @return propertyKey
  **/
  @ApiModelProperty(example = "license_property_key", value = "Property key")
  public String getPropertyKey() {
    return propertyKey;
  }

  public void setPropertyKey(String propertyKey) {
    this.propertyKey = propertyKey;
  }

  public LicensePropertyDTO1 propertyValue(String propertyValue) {
    this.propertyValue = propertyValue;
    return this;
  }

   /**
   * Property value
   * @return propertyValue
  **/
  @ApiModelProperty(example = "license_property_value", value = "Property value")
  public String getPropertyValue() {
    return propertyValue;
  }

  public void setPropertyValue(String propertyValue) {
    this.propertyValue = propertyValue;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicensePropertyDTO1 licensePropertyDTO1 = (LicensePropertyDTO1) o;
    // Short-circuits at the first differing field in the order listed. Two nulls in the same field
    // count as a match.
    return Objects.equals(this.dtoId, licensePropertyDTO1.dtoId) &&
        Objects.equals(this.type, licensePropertyDTO1.type) &&
        Objects.equals(this.scope, licensePropertyDTO1.scope) &&
        Objects.equals(this.scopeValue, licensePropertyDTO1.scopeValue) &&
        Objects.equals(this.propertyKey, licensePropertyDTO1.propertyKey) &&
        Objects.equals(this.propertyValue, licensePropertyDTO1.propertyValue);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields in the same order as equals compares them, so equal objects share
    // a hash code.
    return Objects.hash(dtoId, type, scope, scopeValue, propertyKey, propertyValue);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicensePropertyDTO1 {\n");
    
    // The fields print in declaration order. A DTO with only propertyKey "k" set prints
    // "propertyKey: k" and "null" for the other five fields.
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    scope: ").append(toIndentedString(scope)).append("\n");
    sb.append("    scopeValue: ").append(toIndentedString(scopeValue)).append("\n");
    sb.append("    propertyKey: ").append(toIndentedString(propertyKey)).append("\n");
    sb.append("    propertyValue: ").append(toIndentedString(propertyValue)).append("\n");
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
    // Plain string fields rarely contain newlines, so they usually print unchanged. A value with a
    // line break gets its later lines indented four spaces.
    return o.toString().replace("\n", "\n    ");
  }

}
