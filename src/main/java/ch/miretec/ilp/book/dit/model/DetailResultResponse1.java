/*
 * Holds the outcome of one request item in five text fields: a state, a message, a code, free-form
 * attributes and a localizable code, mapped by Gson to snake_case keys. Each field has a fluent
 * method that returns this for chaining and a void setter, and the getters carry OpenAPI schema
 * annotations with example values. Equality, hashing and the multi-line text form all cover the
 * same five fields. Its fields match those of GlobalResultResponse1, but the getClass check in
 * equals means an instance of one type is never equal to an instance of the other.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Detail result response for request items
 */
@Schema(description = "Detail result response for request items")
public class DetailResultResponse1   {
  /**
   * Plain String, so any text is accepted; nothing in this class limits it to the documented
   * states OK, WARNING or ERROR.
   */
  @SerializedName("result_state")
  private String resultState = null;

  @SerializedName("result_message")
  private String resultMessage = null;

  @SerializedName("result_code")
  private String resultCode = null;

  /**
   * Held as one String, not a map, so Gson writes it as a quoted JSON string even when its content
   * looks like an object, and readers must parse that content themselves.
   */
  @SerializedName("result_attributes")
  private String resultAttributes = null;

  @SerializedName("localizable_code")
  private String localizableCode = null;

  /**
   * Returns this so fields can be set in one chain, e.g. new
   * DetailResultResponse1().resultState("OK").resultCode("RESULT_STATE_OK").
   */
  public DetailResultResponse1 resultState(String resultState) {
    this.resultState = resultState;
    return this;
  }

   /**
   * One of [OK, WARNING, ERROR]
   * @return resultState
  **/
  @Schema(example = "OK", required = true, description = "One of [OK, WARNING, ERROR]")
  public String getResultState() {
    return resultState;
  }

  /**
   * Replaces the value and returns nothing; use resultState(...) when a chained call is needed.
   */
  public void setResultState(String resultState) {
    this.resultState = resultState;
  }

  public DetailResultResponse1 resultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
    return this;
  }

   /**
   * Result message as english text for logging purpose.
   * @return resultMessage
  **/
  @Schema(example = "Everything is O.K.", required = true, description = "Result message as english text for logging purpose.")
  public String getResultMessage() {
    return resultMessage;
  }

  public void setResultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
  }

  public DetailResultResponse1 resultCode(String resultCode) {
    this.resultCode = resultCode;
    return this;
  }

   /**
   * Result code for detailed result info.
   * @return resultCode
  **/
  @Schema(example = "RESULT_STATE_OK", required = true, description = "Result code for detailed result info.")
  public String getResultCode() {
    return resultCode;
  }

  public void setResultCode(String resultCode) {
    this.resultCode = resultCode;
  }

  public DetailResultResponse1 resultAttributes(String resultAttributes) {
    this.resultAttributes = resultAttributes;
    return this;
  }

   /**
   * Using defined keys to indicate detail to result code. Used for testing and further logging
   * @return resultAttributes
  **/
  @Schema(example = "{'key1':'value1','key2':'value2'}", description = "Using defined keys to indicate detail to result code. Used for testing and further logging")
  public String getResultAttributes() {
    return resultAttributes;
  }

  public void setResultAttributes(String resultAttributes) {
    this.resultAttributes = resultAttributes;
  }

  public DetailResultResponse1 localizableCode(String localizableCode) {
    this.localizableCode = localizableCode;
    return this;
  }

   /**
   * Localizable code which can be mapped to a message of client.
   * @return localizableCode
  **/
  @Schema(example = "ok.rateETestForUser.success", description = "Localizable code which can be mapped to a message of client.")
  public String getLocalizableCode() {
    return localizableCode;
  }

  public void setLocalizableCode(String localizableCode) {
    this.localizableCode = localizableCode;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DetailResultResponse1 detailResultResponse1 = (DetailResultResponse1) o;
    // Every field is compared with Objects.equals, so two nulls match, while null and an empty
    // string do not.
    return Objects.equals(this.resultState, detailResultResponse1.resultState) &&
        Objects.equals(this.resultMessage, detailResultResponse1.resultMessage) &&
        Objects.equals(this.resultCode, detailResultResponse1.resultCode) &&
        Objects.equals(this.resultAttributes, detailResultResponse1.resultAttributes) &&
        Objects.equals(this.localizableCode, detailResultResponse1.localizableCode);
  }

  @Override
  public int hashCode() {
    // Built from the same five fields as equals, so equal objects share a hash code; changing any
    // field after the instance is placed in a hash-based set or map changes its hash and can make
    // it unfindable there.
    return Objects.hash(resultState, resultMessage, resultCode, resultAttributes, localizableCode);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DetailResultResponse1 {\n");
    
    sb.append("    resultState: ").append(toIndentedString(resultState)).append("\n");
    sb.append("    resultMessage: ").append(toIndentedString(resultMessage)).append("\n");
    sb.append("    resultCode: ").append(toIndentedString(resultCode)).append("\n");
    sb.append("    resultAttributes: ").append(toIndentedString(resultAttributes)).append("\n");
    // The last field is followed by a newline before the closing brace, so the output always ends
    // with a line holding only }.
    sb.append("    localizableCode: ").append(toIndentedString(localizableCode)).append("\n");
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
    // Indents lines after the first by four spaces, e.g. a message "a\nb" prints as "a\n    b",
    // keeping it under its field label.
    return o.toString().replace("\n", "\n    ");
  }

}
