/*
 * Holds one external-account identity of a user (provider, email and external id) as a JSON model.
 * Gson maps each field to the snake_case name in its @SerializedName. Each property has a chaining
 * setter and a plain getter/setter pair, and equals, hashCode and toString all cover the same
 * three fields.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class UserSmallDTOIdentities {
  /**
   * All three fields start as null until a setter or deserialization fills them.
   */
  @SerializedName("provider")
  private String provider = null;

  @SerializedName("email")
  private String email = null;

  @SerializedName("external_id")
  private String externalId = null;

  /**
   * Returns this so calls can be chained, e.g. new UserSmallDTOIdentities().provider(p).email(e);
   * email and externalId work the same way.
   */
  public UserSmallDTOIdentities provider(String provider) {
    this.provider = provider;
    return this;
  }

   /**
   * The provider identifier.
   * @return provider
  **/
  @ApiModelProperty(example = "BEOOK_1", required = true, value = "The provider identifier.")
  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public UserSmallDTOIdentities email(String email) {
    this.email = email;
    return this;
  }

   /**
   * The email address of the external account.
   * @return email
  **/
  @ApiModelProperty(value = "The email address of the external account.")
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public UserSmallDTOIdentities externalId(String externalId) {
    this.externalId = externalId;
    return this;
  }

   /**
   * The external identifier of the external account.
   * @return externalId
  **/
  @ApiModelProperty(value = "The external identifier of the external account.")
  public String getExternalId() {
    return externalId;
  }

  public void setExternalId(String externalId) {
    this.externalId = externalId;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Because exact classes are compared with getClass, an instance never equals a subclass
    // instance, even with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserSmallDTOIdentities userSmallDTOIdentities = (UserSmallDTOIdentities) o;
    // Objects.equals treats two null fields as equal, so two freshly created instances compare
    // equal.
    return Objects.equals(this.provider, userSmallDTOIdentities.provider) &&
        Objects.equals(this.email, userSmallDTOIdentities.email) &&
        Objects.equals(this.externalId, userSmallDTOIdentities.externalId);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal objects get equal hash codes.
    return Objects.hash(provider, email, externalId);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserSmallDTOIdentities {\n");
    
    sb.append("    provider: ").append(toIndentedString(provider)).append("\n");
    sb.append("    email: ").append(toIndentedString(email)).append("\n");
    sb.append("    externalId: ").append(toIndentedString(externalId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null value prints as the text null instead of throwing; otherwise each line break gets
    // four spaces after it so a multi-line value stays indented inside the block, e.g. a\nb
    // becomes a\n    b.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
