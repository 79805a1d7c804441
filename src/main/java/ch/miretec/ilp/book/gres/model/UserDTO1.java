/*
 * A Gson-mapped user record with four string fields: subject, firstname, lastname and email. Each
 * field has a fluent setter, which returns this for chaining, and a plain setter. The Swagger
 * metadata marks only subject as required, but nothing here checks for it, so any field can stay
 * null. equals and hashCode both cover all four fields, and a null field matches another null.
 * toString prints "null" for unset fields, so a partly filled user is still readable in logs.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class UserDTO1   {
  /**
   * Gson fills this field from the JSON key "subject" when it parses a response, and writes it
   * back under the same key.
   */
  @SerializedName("subject")
  private String subject = null;

  @SerializedName("firstname")
  private String firstname = null;

  @SerializedName("lastname")
  private String lastname = null;

  @SerializedName("email")
  private String email = null;

  /**
   * Chained calls, for example new UserDTO1().subject(s).email(e), build a complete instance in
   * one expression.
   */
  public UserDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

   /**
   * subject of user
   * @return subject
  **/
  @ApiModelProperty(required = true, value = "subject of user")
  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public UserDTO1 firstname(String firstname) {
    this.firstname = firstname;
    return this;
  }

   /**
   * firstname of user
   * @return firstname
  **/
  @ApiModelProperty(value = "firstname of user")
  public String getFirstname() {
    return firstname;
  }

  public void setFirstname(String firstname) {
    this.firstname = firstname;
  }

  public UserDTO1 lastname(String lastname) {
    this.lastname = lastname;
    return this;
  }

   /**
   * lastname of user
   * @return lastname
  **/
  @ApiModelProperty(value = "lastname of user")
  public String getLastname() {
    return lastname;
  }

  public void setLastname(String lastname) {
    this.lastname = lastname;
  }

  public UserDTO1 email(String email) {
    this.email = email;
    return this;
  }

   /**
   * email of user
   * @return email
  **/
  @ApiModelProperty(value = "email of user")
  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserDTO1 userDTO1 = (UserDTO1) o;
    // All four fields must match; two users with the same subject but different emails are not
    // equal.
    return Objects.equals(this.subject, userDTO1.subject) &&
        Objects.equals(this.firstname, userDTO1.firstname) &&
        Objects.equals(this.lastname, userDTO1.lastname) &&
        Objects.equals(this.email, userDTO1.email);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so objects that are equal get the same hash.
    return Objects.hash(subject, firstname, lastname, email);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UserDTO1 {\n");
    
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    sb.append("    firstname: ").append(toIndentedString(firstname)).append("\n");
    sb.append("    lastname: ").append(toIndentedString(lastname)).append("\n");
    sb.append("    email: ").append(toIndentedString(email)).append("\n");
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
