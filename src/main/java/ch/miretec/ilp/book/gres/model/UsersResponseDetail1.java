/*
 * A Gson-mapped pair made of a detail result and an optional user under the JSON keys
 * "detail_result_response" and "user_dto". The fluent setters return this and the plain setters
 * return nothing. The required mark on the detail result is documentation only. equals, hashCode
 * and toString all go over both fields. toString delegates to each child's own toString and
 * indents it, so a nested user prints inside this block.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "")
public class UsersResponseDetail1   {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  /**
   * Gson leaves this null when the key is absent from the JSON, which the Swagger metadata allows
   * because it does not mark the user as required.
   */
  @SerializedName("user_dto")
  private UserDTO1 userDto = null;

  public UsersResponseDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

   /**
   * Get detailResultResponse
   * @return detailResultResponse
  **/
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public UsersResponseDetail1 userDto(UserDTO1 userDto) {
    this.userDto = userDto;
    return this;
  }

   /**
   * Get userDto
   * @return userDto
  **/
  @ApiModelProperty(value = "")
  public UserDTO1 getUserDto() {
    return userDto;
  }

  public void setUserDto(UserDTO1 userDto) {
    this.userDto = userDto;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UsersResponseDetail1 usersResponseDetail1 = (UsersResponseDetail1) o;
    // Equality goes down into the children's own equals, so two details match only if their nested
    // result and user objects match field by field.
    return Objects.equals(this.detailResultResponse, usersResponseDetail1.detailResultResponse) &&
        Objects.equals(this.userDto, usersResponseDetail1.userDto);
  }

  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, userDto);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UsersResponseDetail1 {\n");
    
    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    // A null user prints as "null" instead of throwing, because toIndentedString handles null
    // before it calls toString.
    sb.append("    userDto: ").append(toIndentedString(userDto)).append("\n");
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
