package ch.miretec.ilp.book.ves.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import org.threeten.bp.LocalDate;

/**
 * Describes one authorized item, made up of a correlation id, a course event id and date, and a
 * scenario reference. Items of this type appear in the list held by an authorization detail. Gson
 * maps each field to its snake_case key. Every field starts null, and nothing here checks the
 * required flags. equals and hashCode both use all four fields, and toString prints one field per
 * line.
 */
public class ETestingAuthorizedItemDTO1 {
  /**
   * Uses the same dto_id key as ETestingAuthorizationDTO1. This class does not check that the two
   * values match.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("course_event_id")
  private String courseEventId = null;

  /**
   * A threeten backport LocalDate, the same date type used for the authorization date range.
   */
  @SerializedName("course_event_date")
  private LocalDate courseEventDate = null;

  /**
   * The scenario reference is stored as a plain string and its format is not checked.
   */
  @SerializedName("scenario_reference")
  private String scenarioReference = null;

  /**
   * Fluent setter that returns this, so an item can be built in one chain, e.g.
   * dtoId(...).courseEventId(...).scenarioReference(...).
   */
  public ETestingAuthorizedItemDTO1 dtoId(String dtoId) {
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

  public ETestingAuthorizedItemDTO1 courseEventId(String courseEventId) {
    this.courseEventId = courseEventId;
    return this;
  }

   /**
   * reference of course
   * @return courseEventId
  **/
  @ApiModelProperty(example = "16/Z1-10-01", required = true, value = "reference of course")
  public String getCourseEventId() {
    return courseEventId;
  }

  public void setCourseEventId(String courseEventId) {
    this.courseEventId = courseEventId;
  }

  public ETestingAuthorizedItemDTO1 courseEventDate(LocalDate courseEventDate) {
    this.courseEventDate = courseEventDate;
    return this;
  }

   /**
   * date ofcourse event
   * @return courseEventDate
  **/
  @ApiModelProperty(example = "2017-08-19", required = true, value = "date ofcourse event")
  public LocalDate getCourseEventDate() {
    return courseEventDate;
  }

  public void setCourseEventDate(LocalDate courseEventDate) {
    this.courseEventDate = courseEventDate;
  }

  public ETestingAuthorizedItemDTO1 scenarioReference(String scenarioReference) {
    this.scenarioReference = scenarioReference;
    return this;
  }

   /**
   * reference of scenario
   * @return scenarioReference
  **/
  @ApiModelProperty(example = "A3939bc9-4ba5-40c9-8429-26be390f0b85", required = true, value = "reference of scenario")
  public String getScenarioReference() {
    return scenarioReference;
  }

  public void setScenarioReference(String scenarioReference) {
    this.scenarioReference = scenarioReference;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Instances of other classes, subclasses included, are never equal to this one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ETestingAuthorizedItemDTO1 eTestingAuthorizedItemDTO1 = (ETestingAuthorizedItemDTO1) o;
    // All four fields must match, with two null values counted as equal, so two blank items
    // compare equal.
    return Objects.equals(this.dtoId, eTestingAuthorizedItemDTO1.dtoId) &&
        Objects.equals(this.courseEventId, eTestingAuthorizedItemDTO1.courseEventId) &&
        Objects.equals(this.courseEventDate, eTestingAuthorizedItemDTO1.courseEventDate) &&
        Objects.equals(this.scenarioReference, eTestingAuthorizedItemDTO1.scenarioReference);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal items hash the same inside the
    // lists that hold them.
    return Objects.hash(dtoId, courseEventId, courseEventDate, scenarioReference);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ETestingAuthorizedItemDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    courseEventId: ").append(toIndentedString(courseEventId)).append("\n");
    // The date prints in ISO yyyy-MM-dd form, or as null when it is unset.
    sb.append("    courseEventDate: ").append(toIndentedString(courseEventDate)).append("\n");
    sb.append("    scenarioReference: ").append(toIndentedString(scenarioReference)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Gives the literal text null for an unset field, which avoids a NullPointerException.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after each newline, e.g. "x\ny" becomes "x\n    y", and single-line values
    // pass through unchanged.
    return o.toString().replace("\n", "\n    ");
  }

}
