/*
 * Carries the payload for one created user: a dto_id correlation string and the ia_subject string
 * of the new user, both mapped to JSON by Gson. Fluent methods and setters write these two fields,
 * and equals, hashCode and toString read them.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Response object which contains the IA subject of the created user.
 */
@ApiModel(description = "Response object which contains the IA subject of the created user.")
public class UserCreateDetailDTO1 {
  /**
   * Stored as given with no checks; it stays null when never set, and Gson then leaves the key out
   * by default.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("ia_subject")
  private String iaSubject = null;

  public UserCreateDetailDTO1 dtoId(String dtoId) {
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
   * Returns this, so both values can be set in one chain such as dtoId(a).iaSubject(b).
   */
  public UserCreateDetailDTO1 iaSubject(String iaSubject) {
    this.iaSubject = iaSubject;
    return this;
  }

   /**
   * The IA subject of the new user.
   * @return iaSubject
  **/
  @ApiModelProperty(required = true, value = "The IA subject of the new user.")
  public String getIaSubject() {
    return iaSubject;
  }

  public void setIaSubject(String iaSubject) {
    this.iaSubject = iaSubject;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserCreateDetailDTO1 userCreateDetailDTO = (UserCreateDetailDTO1) o;
    // Strings are compared by value, and a null field equals only another null field.
    return Objects.equals(this.dtoId, userCreateDetailDTO.dtoId) &&
        Objects.equals(this.iaSubject, userCreateDetailDTO.iaSubject);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal payloads always give the same hash.
    return Objects.hash(dtoId, iaSubject);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserCreateDetailDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    iaSubject: ").append(toIndentedString(iaSubject)).append("\n");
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
    // Indents every line after the first so the value nests under its field name in toString.
    return o.toString().replace("\n", "\n    ");
  }

}
