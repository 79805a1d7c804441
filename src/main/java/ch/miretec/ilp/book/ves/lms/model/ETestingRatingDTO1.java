/*
 * Holds one e-test rating record that Gson reads from or writes to JSON, mapping snake_case keys
 * to six String fields. Each field can be set through a fluent method that returns the same
 * instance for chaining, or through a plain setter. Each field is read through a getter whose
 * Swagger annotation documents it for the API model. equals and hashCode both use all six fields,
 * so records with the same values match in hash-based collections. toString builds a multi-line
 * dump with the help of toIndentedString.
 */
package ch.miretec.ilp.book.ves.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class ETestingRatingDTO1 {
  /**
   * Every field starts as null, so after Gson parses a JSON input, any field whose key is absent
   * from that input stays null.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("login")
  private String login = null;

  @SerializedName("password")
  private String password = null;

  @SerializedName("course_event_id")
  private String courseEventId = null;

  /**
   * The rating is kept as text such as 5.5, so no numeric parsing or range check happens here.
   */
  @SerializedName("rating")
  private String rating = null;

  /**
   * Holds the file content as a base64 string, and nothing in this class decodes or validates it.
   */
  @SerializedName("scenario_sync_file")
  private String scenarioSyncFile = null;

  /**
   * Stores the value and returns this so that calls can chain, e.g. new
   * ETestingRatingDTO1().dtoId("a").login("b") sets both fields in one expression.
   */
  public ETestingRatingDTO1 dtoId(String dtoId) {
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

  public ETestingRatingDTO1 login(String login) {
    this.login = login;
    return this;
  }

   /**
   * login of user
   * @return login
  **/
  @ApiModelProperty(example = "max.muster", required = true, value = "login of user")
 public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public ETestingRatingDTO1 password(String password) {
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

  public ETestingRatingDTO1 courseEventId(String courseEventId) {
    this.courseEventId = courseEventId;
    return this;
  }

   /**
   * Name of order system
   * @return courseEventId
  **/
  @ApiModelProperty(example = "16/Z1-10-01", required = true, value = "Name of order system")
 public String getCourseEventId() {
    return courseEventId;
  }

  public void setCourseEventId(String courseEventId) {
    this.courseEventId = courseEventId;
  }

  public ETestingRatingDTO1 rating(String rating) {
    this.rating = rating;
    return this;
  }

   /**
   * rating for the e-test
   * @return rating
  **/
  @ApiModelProperty(example = "5.5", required = true, value = "rating for the e-test")
 public String getRating() {
    return rating;
  }

  public void setRating(String rating) {
    this.rating = rating;
  }

  public ETestingRatingDTO1 scenarioSyncFile(String scenarioSyncFile) {
    this.scenarioSyncFile = scenarioSyncFile;
    return this;
  }

   /**
   * base64 encoded file content
   * @return scenarioSyncFile
  **/
  @ApiModelProperty(example = "PD94bWwgdmVyc2lvbj0iMS4wIiBlbmNvZGluZz0iVVRGLTgiIHN0YW5kYWxvbmU9InllcyI/Pgo8dmVyemVpY2huaXM+CiAgICAgPHRpdGVsPldpa2lwZWRpYSBTdMOkZHRldmVyemVpY2huaXM8L3RpdGVsPgogICAgIDxlaW50cmFnPgogICAgICAgICAgPHN0aWNod29ydD5HZW5mPC9zdGljaHdvcnQ+CiAgICAgICAgICA8ZWludHJhZ3N0ZXh0PkdlbmYgaXN0IGRlciBTaXR6IHZvbiAuLi48L2VpbnRyYWdzdGV4dD4KICAgICA8L2VpbnRyYWc+CiAgICAgPGVpbnRyYWc+CiAgICAgICAgICA8c3RpY2h3b3J0PkvDtmxuPC9zdGljaHdvcnQ+CiAgICAgICAgICA8ZWludHJhZ3N0ZXh0PkvDtmxuIGlzdCBlaW5lIFN0YWR0LCBkaWUgLi4uPC9laW50cmFnc3RleHQ+CiAgICAgPC9laW50cmFnPgo8L3ZlcnplaWNobmlzPg==", required = true, value = "base64 encoded file content")
 public String getScenarioSyncFile() {
    return scenarioSyncFile;
  }

  public void setScenarioSyncFile(String scenarioSyncFile) {
    this.scenarioSyncFile = scenarioSyncFile;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a
    // plain ETestingRatingDTO1, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingRatingDTO1 ETestingRatingDTO1 = (ETestingRatingDTO1) o;
    // Objects.equals treats two nulls as equal, so unset fields compare equal without an explicit
    // null check.
    return Objects.equals(this.dtoId, ETestingRatingDTO1.dtoId) &&
        Objects.equals(this.login, ETestingRatingDTO1.login) &&
        Objects.equals(this.password, ETestingRatingDTO1.password) &&
        Objects.equals(this.courseEventId, ETestingRatingDTO1.courseEventId) &&
        Objects.equals(this.rating, ETestingRatingDTO1.rating) &&
        Objects.equals(this.scenarioSyncFile, ETestingRatingDTO1.scenarioSyncFile);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal objects get equal hashes. Changing
    // a field after the object is put into a HashSet changes its hash, and the set can then no
    // longer find it.
    return Objects.hash(dtoId, login, password, courseEventId, rating, scenarioSyncFile);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingRatingDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    login: ").append(toIndentedString(login)).append("\n");
    sb.append("    password: ").append(toIndentedString(password)).append("\n");
    sb.append("    courseEventId: ").append(toIndentedString(courseEventId)).append("\n");
    sb.append("    rating: ").append(toIndentedString(rating)).append("\n");
    sb.append("    scenarioSyncFile: ").append(toIndentedString(scenarioSyncFile)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Replacing each newline with a newline plus four spaces indents every line after the first,
    // e.g. "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
 }
