package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Request object to register a new user on the message broker. It returns no error if given subject exists already.
 */
@ApiModel(description = "Request object to register a new user on the message broker. It returns no error if given subject exists already.")
public class UserCreateDTO1 {
  /**
   * The annotation fixes the JSON key as dto_id, so renaming the field does not change what is
   * sent or read.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("identity")
  private IdentityDTO1 identity = null;

  public UserCreateDTO1 dtoId(String dtoId) {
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

  public UserCreateDTO1 identity(IdentityDTO1 identity) {
    this.identity = identity;
    return this;
  }

   /**
   * The subject who wants to send/receive messages.
   * @return identity
  **/
  @ApiModelProperty(required = true, value = "The subject who wants to send/receive messages.")
  public IdentityDTO1 getIdentity() {
    return identity;
  }

  /**
   * required = true on the getter is only API metadata. Nothing here rejects a null identity.
   */
  public void setIdentity(IdentityDTO1 identity) {
    this.identity = identity;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserCreateDTO1 userCreateDTO = (UserCreateDTO1) o;
    return Objects.equals(this.dtoId, userCreateDTO.dtoId) &&
        Objects.equals(this.identity, userCreateDTO.identity);
  }

  /**
   * The hash follows both fields. Changing either one after the object is stored in a hash-based
   * set or map leaves it filed under the old hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(dtoId, identity);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserCreateDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    identity: ").append(toIndentedString(identity)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field yields the text "null" instead of an exception, so toString works on a
    // half-filled request.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
