/*
 * Describes the outcome for a single item of a request with five strings that Gson binds to
 * snake_case JSON keys: result_state, result_message, result_code, result_attributes and
 * localizable_code. Every field is a plain String that starts null; the required flags on the
 * getters only feed the Swagger model description, and no code in the class checks them.
 * result_attributes stays a string even when it holds key-value text, so Gson writes it as one
 * quoted JSON string rather than a nested object. Fluent setters return this for chaining, and
 * equals, hashCode and toString all cover the five fields.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Result request response object used for detailed result responses.
 */
@ApiModel(description = "Detail result response for request items")
public class DetailResultResponse1 {
  /**
   * The getter's documentation names OK, WARNING or ERROR as the values, but any string is stored
   * as given.
   */
  @SerializedName("result_state")
  private String resultState = null;

  @SerializedName("result_message")
  private String resultMessage = null;

  @SerializedName("result_code")
  private String resultCode = null;

  @SerializedName("result_attributes")
  private String resultAttributes = null;

  @SerializedName("localizable_code")
  private String localizableCode = null;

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

  /**
   * The attributes arrive and leave as text; reading individual keys means parsing the string,
   * which this class does not do.
   */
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
  @ApiModelProperty(example = "lima.ok.licenseGetForUser.success", value = "Localizable code which can be mapped to a message of client.")
  public String getLocalizableCode() {
    return localizableCode;
  }

  public void setLocalizableCode(String localizableCode) {
    this.localizableCode = localizableCode;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // Using getClass rather than instanceof means a subclass instance never equals a
      // DetailResultResponse1, even when its fields match.
      return false;
    }
    DetailResultResponse1 detailResultResponse1 = (DetailResultResponse1) o;
    // All five fields must match under Objects.equals, where two nulls count as equal; two
    // otherwise identical results are unequal if only their message text differs.
    return Objects.equals(this.resultState, detailResultResponse1.resultState) &&
        Objects.equals(this.resultMessage, detailResultResponse1.resultMessage) &&
        Objects.equals(this.resultCode, detailResultResponse1.resultCode) &&
        Objects.equals(this.resultAttributes, detailResultResponse1.resultAttributes) &&
        Objects.equals(this.localizableCode, detailResultResponse1.localizableCode);
  }

  @Override
  public int hashCode() {
    // Objects.hash runs over the same five fields as equals; with all of them null the result is
    // 31 to the fifth power, 28629151.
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
    // A one-line value such as OK comes back unchanged; only embedded newlines, for example in
    // result_attributes, get the four-space indent.
    return o.toString().replace("\n", "\n    ");
  }

}
