/*
 * Wraps the user-creation items sent in one request under the JSON key user_create_dtos. The list
 * starts as an empty ArrayList and addUserCreateDtosItem appends to it. equals, hashCode and
 * toString all derive from that single list.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * UserCreateRequest
 */
public class UserCreateRequest1 {
  /**
   * Begins empty rather than null, so items can be added to a new request at once and an untouched
   * request serializes the key as an empty array.
   */
  @SerializedName("user_create_dtos")
  private List<UserCreateDTO1> userCreateDtos = new ArrayList<UserCreateDTO1>();

  public UserCreateRequest1 userCreateDtos(List<UserCreateDTO1> userCreateDtos) {
    this.userCreateDtos = userCreateDtos;
    return this;
  }

  /**
   * Requires a non-null list: after userCreateDtos(null) or setUserCreateDtos(null), this call
   * throws NullPointerException.
   */
  public UserCreateRequest1 addUserCreateDtosItem(UserCreateDTO1 userCreateDtosItem) {
    this.userCreateDtos.add(userCreateDtosItem);
    return this;
  }

   /**
   * Get userCreateDtos
   * @return userCreateDtos
  **/
  @ApiModelProperty(required = true, value = "")
  public List<UserCreateDTO1> getUserCreateDtos() {
    return userCreateDtos;
  }

  public void setUserCreateDtos(List<UserCreateDTO1> userCreateDtos) {
    this.userCreateDtos = userCreateDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserCreateRequest1 userCreateRequest = (UserCreateRequest1) o;
    // List equality compares elements in order, so the same items in a different order make two
    // requests unequal.
    return Objects.equals(this.userCreateDtos, userCreateRequest.userCreateDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(userCreateDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserCreateRequest1 {\n");
    
    sb.append("    userCreateDtos: ").append(toIndentedString(userCreateDtos)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }

}
