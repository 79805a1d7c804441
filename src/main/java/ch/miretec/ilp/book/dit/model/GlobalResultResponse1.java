/*
 * Describes the result of a request as a whole through five text fields: a state, a message, a
 * code, free-form attributes and a localizable code, each mapped by Gson to a snake_case key.
 * AnswerSubmitResponse1 holds one instance of it as its overall result. Every field has a chaining
 * method that returns this, plus a void setter, and the getters carry OpenAPI schema annotations.
 * Equality, hashing and the text form all use all five fields. Because equals checks getClass, an
 * instance never equals a DetailResultResponse1 with the same values.
 */
package ch.miretec.ilp.book.dit.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Global result response for the request itself
 */
@Schema(description = "Global result response for the request itself")
public class GlobalResultResponse1   {
  /**
   * Stored as free text; these setters accept any value, not only the documented OK, WARNING or
   * ERROR.
   */
  @SerializedName("result_state")
  private String resultState = null;

  @SerializedName("result_message")
  private String resultMessage = null;

  @SerializedName("result_code")
  private String resultCode = null;

  /**
   * A single String that Gson writes as a quoted JSON string even when it holds object-like text
   * such as {'key1':'value1'}; it is never parsed here.
   */
  @SerializedName("result_attributes")
  private String resultAttributes = null;

  @SerializedName("localizable_code")
  private String localizableCode = null;

  /**
   * Chaining form, e.g. new GlobalResultResponse1().resultState("OK").resultMessage("Everything is
   * O.K.") sets both fields in one expression.
   */
  public GlobalResultResponse1 resultState(String resultState) {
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
   * Void variant of resultState for plain setter-style code that does not chain.
   */
  public void setResultState(String resultState) {
    this.resultState = resultState;
  }

  public GlobalResultResponse1 resultMessage(String resultMessage) {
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

  public GlobalResultResponse1 resultCode(String resultCode) {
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

  public GlobalResultResponse1 resultAttributes(String resultAttributes) {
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

  public GlobalResultResponse1 localizableCode(String localizableCode) {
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
    GlobalResultResponse1 globalResultResponse1 = (GlobalResultResponse1) o;
    // Objects.equals on each field means two null values match, while null against "" does not.
    return Objects.equals(this.resultState, globalResultResponse1.resultState) &&
        Objects.equals(this.resultMessage, globalResultResponse1.resultMessage) &&
        Objects.equals(this.resultCode, globalResultResponse1.resultCode) &&
        Objects.equals(this.resultAttributes, globalResultResponse1.resultAttributes) &&
        Objects.equals(this.localizableCode, globalResultResponse1.localizableCode);
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields compared in equals, keeping hash codes equal for equal objects;
    // mutating a field while the instance is a key in a hash map changes the hash and can make the
    // entry unreachable.
    return Objects.hash(resultState, resultMessage, resultCode, resultAttributes, localizableCode);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GlobalResultResponse1 {\n");
    
    sb.append("    resultState: ").append(toIndentedString(resultState)).append("\n");
    sb.append("    resultMessage: ").append(toIndentedString(resultMessage)).append("\n");
    sb.append("    resultCode: ").append(toIndentedString(resultCode)).append("\n");
    sb.append("    resultAttributes: ").append(toIndentedString(resultAttributes)).append("\n");
    // The last field line also ends in a newline, so the closing brace always stands on its own
    // line.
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
    // Shifts every line after the first four spaces right, e.g. "x\ny" becomes "x\n    y", so
    // multi-line values stay under their labels.
    return o.toString().replace("\n", "\n    ");
  }

}
