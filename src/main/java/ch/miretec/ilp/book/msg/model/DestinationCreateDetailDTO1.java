/*
 * Carries the details returned for one newly created destination: the correlating dto_id, the
 * destination UID, the domain and the alias. Gson maps each private field to the snake_case JSON
 * key named in its annotation, and Swagger annotations describe the fields for the API model. Each
 * field has a chaining method that returns this and a plain getter and setter. equals and hashCode
 * compare all four fields with Objects.equals, and toString prints them one per line.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Response object which contains details about new created destination.")
public class DestinationCreateDetailDTO1 {
  /**
   * Serialized as dto_id; per its description it lets the caller match this response to the
   * request DTO that carried the same id.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * The JSON key is destination_uid, not the camel-case Java name, so renaming the field does not
   * change the wire format.
   */
  @SerializedName("destination_uid")
  private String destinationUid = null;

  @SerializedName("domain")
  private String domain = null;

  @SerializedName("alias")
  private String alias = null;

  /**
   * Sets the field and returns this, e.g. new DestinationCreateDetailDTO1().dtoId("a").alias("b")
   * builds the object in one expression.
   */
  public DestinationCreateDetailDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate.
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate.")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  /**
   * Like the other chaining methods, this performs no validation; a null simply leaves the field
   * null.
   */
  public DestinationCreateDetailDTO1 destinationUid(String destinationUid) {
    this.destinationUid = destinationUid;
    return this;
  }

   /**
   * The destination identifier needed to send/receive messages to/from the destination.
   * @return destinationUid
  **/
  @ApiModelProperty(required = true, value = "The destination identifier needed to send/receive messages to/from the destination.")
  public String getDestinationUid() {
    return destinationUid;
  }

  public void setDestinationUid(String destinationUid) {
    this.destinationUid = destinationUid;
  }

  public DestinationCreateDetailDTO1 domain(String domain) {
    this.domain = domain;
    return this;
  }

   /**
   * This works as a namespace for a destination alias. An alias is unique within the same domain.
   * @return domain
  **/
  @ApiModelProperty(required = true, value = "This works as a namespace for a destination alias. An alias is unique within the same domain.")
  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public DestinationCreateDetailDTO1 alias(String alias) {
    this.alias = alias;
    return this;
  }

   /**
   * Can be used to discover the destination UID. Mostly used to share a destination with other users.
   * @return alias
  **/
  @ApiModelProperty(required = true, value = "Can be used to discover the destination UID. Mostly used to share a destination with other users.")
  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The getClass check above makes the cast safe: only an object of exactly this class reaches
    // it, not a subclass.
    DestinationCreateDetailDTO1 destinationCreateDetailDTO1 = (DestinationCreateDetailDTO1) o;
    // All four fields must match; a null field equals only another null field.
    return Objects.equals(this.dtoId, destinationCreateDetailDTO1.dtoId) &&
        Objects.equals(this.destinationUid, destinationCreateDetailDTO1.destinationUid) &&
        Objects.equals(this.domain, destinationCreateDetailDTO1.domain) &&
        Objects.equals(this.alias, destinationCreateDetailDTO1.alias);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping the two consistent when instances
    // are used as map keys.
    return Objects.hash(dtoId, destinationUid, domain, alias);
  }


  @Override
  public String toString() {
    // Each field goes on its own line, e.g. "    dtoId: 1o38id"; a null field prints as null.
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationCreateDetailDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    destinationUid: ").append(toIndentedString(destinationUid)).append("\n");
    sb.append("    domain: ").append(toIndentedString(domain)).append("\n");
    sb.append("    alias: ").append(toIndentedString(alias)).append("\n");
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
    // Each line break in the nested text gets four spaces added after it, so for "a\nb" the result
    // is "a\n    b"; the first line is left as is.
    return o.toString().replace("\n", "\n    ");
  }
}
