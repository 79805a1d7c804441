/*
 * Carries one authorization entry: a correlation id, login credentials and a from/until date
 * range, mapped by Gson to snake_case JSON keys. Requests send a list of these entries, and each
 * response detail carries one of them back beside its result. The dates use the threeten backport
 * LocalDate rather than java.time. Every field starts null.
 */
package ch.miretec.ilp.book.ves.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.LocalDate;

public class ETestingAuthorizationDTO1 {
  /**
   * Correlation id; the authorized items use the same dto_id key.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("login")
  private String login = null;

  @SerializedName("password")
  private String password = null;

  /**
   * Nothing in this class checks that dateFrom comes before dateUntil or that either date is set.
   * The range is stored exactly as it is given.
   */
  @SerializedName("date_from")
  private LocalDate dateFrom = null;

  @SerializedName("date_until")
  private LocalDate dateUntil = null;

  /**
   * Fluent setter that returns this, so a whole entry can be built in one chain of calls such as
   * dtoId(...).login(...).dateFrom(...).
   */
  public ETestingAuthorizationDTO1 dtoId(String dtoId) {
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

  public ETestingAuthorizationDTO1 login(String login) {
    this.login = login;
    return this;
  }

   /**
   * login of user
   * @return login
  **/
  @ApiModelProperty(example = "jane.doe", required = true, value = "login of user")
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public ETestingAuthorizationDTO1 password(String password) {
    this.password = password;
    return this;
  }

   /**
   * password of user
   * @return password
  **/
  @ApiModelProperty(example = "abc$23", required = true, value = "password of user")
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public ETestingAuthorizationDTO1 dateFrom(LocalDate dateFrom) {
    this.dateFrom = dateFrom;
    return this;
  }

   /**
   * Date of start of period
   * @return dateFrom
  **/
  @ApiModelProperty(example = "2016-01-01", required = true, value = "Date of start of period")
  public LocalDate getDateFrom() {
    return dateFrom;
  }

  public void setDateFrom(LocalDate dateFrom) {
    this.dateFrom = dateFrom;
  }

  public ETestingAuthorizationDTO1 dateUntil(LocalDate dateUntil) {
    this.dateUntil = dateUntil;
    return this;
  }

   /**
   * Date of end of period
   * @return dateUntil
  **/
  @ApiModelProperty(example = "2016-08-01", required = true, value = "Date of end of period")
  public LocalDate getDateUntil() {
    return dateUntil;
  }

  public void setDateUntil(LocalDate dateUntil) {
    this.dateUntil = dateUntil;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass() equality, so only exact ETestingAuthorizationDTO1 instances can compare
    // equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingAuthorizationDTO1 eTestingAuthorizationDTO1 = (ETestingAuthorizationDTO1) o;
    // All five fields take part, including both dates, which LocalDate.equals compares by calendar
    // value.
    return Objects.equals(this.dtoId, eTestingAuthorizationDTO1.dtoId) &&
        Objects.equals(this.login, eTestingAuthorizationDTO1.login) &&
        Objects.equals(this.password, eTestingAuthorizationDTO1.password) &&
        Objects.equals(this.dateFrom, eTestingAuthorizationDTO1.dateFrom) &&
        Objects.equals(this.dateUntil, eTestingAuthorizationDTO1.dateUntil);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, so instances that are equal also hash equally.
    return Objects.hash(dtoId, login, password, dateFrom, dateUntil);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingAuthorizationDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    login: ").append(toIndentedString(login)).append("\n");
    sb.append("    password: ").append(toIndentedString(password)).append("\n");
    // LocalDate.toString produces ISO yyyy-MM-dd text, which has no newlines, so the indent step
    // leaves it unchanged.
    sb.append("    dateFrom: ").append(toIndentedString(dateFrom)).append("\n");
    sb.append("    dateUntil: ").append(toIndentedString(dateUntil)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null prints as the literal text null, which keeps toString from throwing.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
