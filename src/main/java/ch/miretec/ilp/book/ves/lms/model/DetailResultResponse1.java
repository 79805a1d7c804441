/*
 * Holds one result (state, message, code, attributes and localizable code) that Gson maps to and
 * from snake_case JSON keys through the SerializedName annotations. Each field has three
 * accessors: a fluent setter that returns this for chaining, a getter and a plain setter. equals
 * and hashCode both use all five fields. toString prints one field per line and indents nested
 * lines.
 */
package ch.miretec.ilp.book.ves.lms.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Detail result response for request items
 */
@ApiModel(description = "Detail result response for request items")
public class DetailResultResponse1 {
  /**
   * All five fields start null. Gson keeps that initial null when a key is missing from the JSON,
   * and nothing in this class enforces the required flags, so callers must expect null from any
   * getter.
   */
  @SerializedName("result_state")
  private String resultState = null;

  @SerializedName("result_message")
  private String resultMessage = null;

  @SerializedName("result_code")
  private String resultCode = null;

  /**
   * The attributes stay one opaque string rather than a map. Its annotated example shows JSON-like
   * text that is not parsed here.
   */
  @SerializedName("result_attributes")
  private String resultAttributes = null;

  @SerializedName("localizable_code")
  private String localizableCode = null;

  /**
   * Assigns the field and returns this, so calls chain, e.g. new
   * DetailResultResponse1().resultState("OK").resultCode("IA_OK") sets two fields in one
   * expression.
   */
  public DetailResultResponse1 resultState(String resultState) {
    this.resultState = resultState;
    return this;
  }

   /**
   * One of [OK, WARNING, ERROR]
   * @return resultState
  **/
  @ApiModelProperty(example = "OK", required = true, value = "One of [OK, WARNING, ERROR]")
  public String getResultState() {
    return resultState;
  }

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
  @ApiModelProperty(example = "Everything is O.K.", required = true, value = "Result message as english text for logging purpose.")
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
  @ApiModelProperty(example = "IA_OK", required = true, value = "Result code for detailed result info.")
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
  @ApiModelProperty(example = "{'key1':'value1','key2':'value2'}", value = "Using defined keys to indicate detail to result code. Used for testing and further logging")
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
  @ApiModelProperty(example = "ves.ok.rateETestForUser.success", value = "Localizable code which can be mapped to a message of client.")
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
    // Compares getClass() rather than using instanceof, so an instance of a subclass never equals
    // an instance of this class, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DetailResultResponse1 detailResultResponse1 = (DetailResultResponse1) o;
    // Objects.equals counts two nulls as equal, so two newly constructed instances with every
    // field null compare equal.
    return Objects.equals(this.resultState, detailResultResponse1.resultState) &&
        Objects.equals(this.resultMessage, detailResultResponse1.resultMessage) &&
        Objects.equals(this.resultCode, detailResultResponse1.resultCode) &&
        Objects.equals(this.resultAttributes, detailResultResponse1.resultAttributes) &&
        Objects.equals(this.localizableCode, detailResultResponse1.localizableCode);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal objects get equal hashes. A field
    // added to one method must also be added to the other.
    return Objects.hash(resultState, resultMessage, resultCode, resultAttributes, localizableCode);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DetailResultResponse1 {\n");
    
    // Each value passes through toIndentedString, so a value that spans several lines stays nested
    // under its label.
    sb.append("    resultState: ").append(toIndentedString(resultState)).append("\n");
    sb.append("    resultMessage: ").append(toIndentedString(resultMessage)).append("\n");
    sb.append("    resultCode: ").append(toIndentedString(resultCode)).append("\n");
    sb.append("    resultAttributes: ").append(toIndentedString(resultAttributes)).append("\n");
    sb.append("    localizableCode: ").append(toIndentedString(localizableCode)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the text null instead of causing a NullPointerException on
    // o.toString().
    if (o == null) {
      return "null";
    }
    // Every newline gains four spaces after it, e.g. "a\nb" becomes "a\n    b", and text without
    // newlines comes back unchanged.
    return o.toString().replace("\n", "\n    ");
  }

}
