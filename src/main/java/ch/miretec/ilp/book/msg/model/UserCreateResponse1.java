/*
 * Holds the reply to a user-creation request. Gson maps an overall result to global_response and
 * an optional list of per-user details to user_create_details. Fluent methods return this for
 * chaining, and addUserCreateDetailsItem builds the list lazily. Equality, hashing and the printed
 * form all come from these two fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * UserCreateResponse
 */
public class UserCreateResponse1 {
  @SerializedName("global_response")
  private GlobalResultResponse1 globalResponse = null;

  /**
   * Null until details are set or added, and a null list is not equal to an empty one.
   */
  @SerializedName("user_create_details")
  private List<UserCreateDetail1> userCreateDetails = null;

  public UserCreateResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
    return this;
  }

   /**
   * Get globalResponse
   * @return globalResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public GlobalResultResponse1 getGlobalResponse() {
    return globalResponse;
  }

  public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
    this.globalResponse = globalResponse;
  }

  /**
   * Keeps the caller's list reference, so the caller and this response share one list.
   */
  public UserCreateResponse1 userCreateDetails(List<UserCreateDetail1> userCreateDetails) {
    this.userCreateDetails = userCreateDetails;
    return this;
  }

  /**
   * Creates the list on the first add, so items can be added without setting a list first; later
   * adds append in call order.
   */
  public UserCreateResponse1 addUserCreateDetailsItem(UserCreateDetail1 userCreateDetailsItem) {
    if (this.userCreateDetails == null) {
      this.userCreateDetails = new ArrayList<UserCreateDetail1>();
    }
    this.userCreateDetails.add(userCreateDetailsItem);
    return this;
  }

   /**
   * Get userCreateDetails
   * @return userCreateDetails
  **/
  @ApiModelProperty(value = "")
  public List<UserCreateDetail1> getUserCreateDetails() {
    // Hands back the live list, so changes made through it change this response's equals and
    // hashCode results.
    return userCreateDetails;
  }

  public void setUserCreateDetails(List<UserCreateDetail1> userCreateDetails) {
    this.userCreateDetails = userCreateDetails;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserCreateResponse1 userCreateResponse = (UserCreateResponse1) o;
    // Lists compare element by element in order through each UserCreateDetail1's equals.
    return Objects.equals(this.globalResponse, userCreateResponse.globalResponse) &&
        Objects.equals(this.userCreateDetails, userCreateResponse.userCreateDetails);
  }

  @Override
  public int hashCode() {
    return Objects.hash(globalResponse, userCreateDetails);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserCreateResponse1 {\n");
    
    sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
    sb.append("    userCreateDetails: ").append(toIndentedString(userCreateDetails)).append("\n");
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
    // Adds four spaces after each newline so a multi-line value nests under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
