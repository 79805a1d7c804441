/*
 * Holds one rating record as six nullable strings that Gson maps to and from JSON under the
 * snake_case keys given by @SerializedName, such as dto_id and item_reference. Each field has a
 * fluent setter that returns this, so calls can be chained, alongside a plain getter and setter;
 * none of them checks its argument. equals and hashCode both cover all six fields, so two
 * instances whose strings match, nulls included, compare equal and hash alike. toString prints
 * each field on its own line, passing it through toIndentedString.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class ETestingRatingDTO1 {
  /**
   * Correlation identifier for this record; ETestingRatingDetail1 later pairs a whole instance of
   * this class with its result.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("login")
  private String login = null;

  @SerializedName("password")
  private String password = null;

  @SerializedName("item_reference")
  private String itemReference = null;

  /**
   * Kept as a String rather than a number, so it is never parsed or range-checked here; a value
   * such as "5.5" passes through unchanged.
   */
  @SerializedName("rating")
  private String rating = null;

  /**
   * Carries file content as text; the API description calls it base64 encoded, but nothing in this
   * class encodes or decodes it.
   */
  @SerializedName("scenario_sync_file")
  private String scenarioSyncFile = null;

  /**
   * Fluent form of setDtoId: it assigns and returns this so calls chain, e.g. new
   * ETestingRatingDTO1().dtoId(a).login(b); the other fluent setters below follow the same
   * pattern.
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
  @ApiModelProperty(example = "jane.doe", required = true, value = "login of user")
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

  public ETestingRatingDTO1 itemReference(String itemReference) {
    this.itemReference = itemReference;
    return this;
  }

   /**
   * reference for receiver to know where the given rating shall be attributed
   * @return itemReference
  **/
  @ApiModelProperty(example = "16/Z1-10-01", required = true, value = "reference for receiver to know where the given rating shall be attributed")
  public String getItemReference() {
    return itemReference;
  }

  public void setItemReference(String itemReference) {
    this.itemReference = itemReference;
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
    // Comparing getClass instead of using instanceof means an instance of a subclass never equals
    // an instance of this class, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingRatingDTO1 eTestingRatingDTO = (ETestingRatingDTO1) o;
    // Objects.equals treats two nulls as equal, so two freshly constructed instances, with every
    // field still null, compare equal.
    return Objects.equals(this.dtoId, eTestingRatingDTO.dtoId) &&
        Objects.equals(this.login, eTestingRatingDTO.login) &&
        Objects.equals(this.password, eTestingRatingDTO.password) &&
        Objects.equals(this.itemReference, eTestingRatingDTO.itemReference) &&
        Objects.equals(this.rating, eTestingRatingDTO.rating) &&
        Objects.equals(this.scenarioSyncFile, eTestingRatingDTO.scenarioSyncFile);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, which keeps equal objects on equal hash
    // codes; adding a field to one of the two methods means adding it to the other.
    return Objects.hash(dtoId, login, password, itemReference, rating, scenarioSyncFile);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingRatingDTO1 {\n");

    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    login: ").append(toIndentedString(login)).append("\n");
    sb.append("    password: ").append(toIndentedString(password)).append("\n");
    sb.append("    itemReference: ").append(toIndentedString(itemReference)).append("\n");
    sb.append("    rating: ").append(toIndentedString(rating)).append("\n");
    sb.append("    scenarioSyncFile: ").append(toIndentedString(scenarioSyncFile)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null instead of causing a NullPointerException.
    if (o == null) {
      return "null";
    }
    // Indents continuation lines of multi-line values by four spaces so nested output lines up
    // under its field label; for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
