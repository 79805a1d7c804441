/*
 * Describes the outcome of a request as a whole with five nullable strings, mapped by Gson to
 * snake_case keys such as result_state and localizable_code. Nothing here validates them:
 * resultState is documented as one of OK, WARNING or ERROR, yet any string or null is stored as
 * given. Fluent setters return this for chaining alongside plain getters and setters. equals,
 * hashCode and toString each cover all five fields in the same order.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Global result response for the request itself
 */
@ApiModel(description = "Global result response for the request itself")
public class GlobalResultResponse1 {
  /**
   * A plain String, not an enum, so any text, such as a lower-case ok, is kept as is, and equals
   * compares it by exact, case-sensitive text.
   */
  @SerializedName("result_state")
  private String resultState = null;

  /**
   * Free text per its API description; localizableCode is the field described as mappable to a
   * client message.
   */
  @SerializedName("result_message")
  private String resultMessage = null;

  /**
   * Finer-grained than resultState; the API examples pair state OK with code IA_OK.
   */
  @SerializedName("result_code")
  private String resultCode = null;

  /**
   * Holds key/value detail as one unparsed String; the API example shows map-like text, which is
   * stored and compared verbatim, so a different key order or spacing makes two otherwise equal
   * responses unequal.
   */
  @SerializedName("result_attributes")
  private String resultAttributes = null;

  /**
   * Optional, like resultAttributes: these are the only two fields here without required = true in
   * the API model.
   */
  @SerializedName("localizable_code")
  private String localizableCode = null;

  /**
   * Returns this so a response can be built in one chain, e.g. new
   * GlobalResultResponse1().resultState("OK").resultCode("IA_OK"); the other fluent setters work
   * the same way.
   */
  public GlobalResultResponse1 resultState(String resultState) {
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

  public GlobalResultResponse1 resultMessage(String resultMessage) {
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

  public GlobalResultResponse1 resultCode(String resultCode) {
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

  public GlobalResultResponse1 resultAttributes(String resultAttributes) {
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

  public GlobalResultResponse1 localizableCode(String localizableCode) {
    this.localizableCode = localizableCode;
    return this;
  }

   /**
   * Localizable code which can be mapped to a message of client.
   * @return localizableCode
  **/
  @ApiModelProperty(example = "ok.rateETestForUser.success", value = "Localizable code which can be mapped to a message of client.")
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
    GlobalResultResponse1 globalResultResponse = (GlobalResultResponse1) o;
    // Compares field by field with Objects.equals, so null matches only null and strings match
    // only on exact text.
    return Objects.equals(this.resultState, globalResultResponse.resultState) &&
        Objects.equals(this.resultMessage, globalResultResponse.resultMessage) &&
        Objects.equals(this.resultCode, globalResultResponse.resultCode) &&
        Objects.equals(this.resultAttributes, globalResultResponse.resultAttributes) &&
        Objects.equals(this.localizableCode, globalResultResponse.localizableCode);
  }

  @Override
  public int hashCode() {
    // Must hash exactly the fields that equals compares, so equal objects get equal hash codes
    // when used as keys in hash-based collections.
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
    sb.append("    localizableCode: ").append(toIndentedString(localizableCode)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces; a null field yields the text null
    // instead, from the check above.
    return o.toString().replace("\n", "\n    ");
  }
}
