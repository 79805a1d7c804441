/*
 * Holds the outcome of a request as a whole. It uses the same five string fields as the per-item
 * result type: state, English message, code, attribute text and localizable key, each under a
 * snake_case Gson name. DestinationMembersResponse1 embeds one of these as its global_response.
 * Nothing is validated or parsed, so any text may go into any field, and every field defaults to
 * null. It is built through chaining calls that return this same instance or through setters.
 * equals, hashCode and toString each take in all five fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Global result response for the request itself")
public class GlobalResultResponse1 {
    
    /**
     * Free text: the documented values OK, WARNING and ERROR are not enforced by this class.
     */
    @SerializedName("result_state")
    private String resultState = null;
    
    @SerializedName("result_message")
    private String resultMessage = null;
    
    @SerializedName("result_code")
    private String resultCode = null;
    /**
     * The blank line after the annotation does not detach it; it still sets the JSON key for
     * resultAttributes.
     */
    @SerializedName("result_attributes")

    private String resultAttributes = null;
    
    @SerializedName("localizable_code")
    private String localizableCode = null;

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

    /**
     * Stores only the key; turning it into displayed text is left to whoever reads the response.
     */
    public GlobalResultResponse1 localizableCode(String localizableCode) {
        this.localizableCode = localizableCode;
        return this;
    }

    /**
     * Localizable code which can be mapped to a message of client.
     * @return localizableCode
     **/
    @ApiModelProperty(example = "msg.ok.createDestination.success", value = "Localizable code which can be mapped to a message of client.")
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
            return false;
        }
        GlobalResultResponse1 globalResultResponse1 = (GlobalResultResponse1) o;
        // Fields are compared in order with short-circuit &&, so the first mismatching field ends
        // the check; null matches only null.
        return Objects.equals(this.resultState, globalResultResponse1.resultState) &&
            Objects.equals(this.resultMessage, globalResultResponse1.resultMessage) &&
            Objects.equals(this.resultCode, globalResultResponse1.resultCode) &&
            Objects.equals(this.resultAttributes, globalResultResponse1.resultAttributes) &&
            Objects.equals(this.localizableCode, globalResultResponse1.localizableCode);
    }

    @Override
    public int hashCode() {
        // Uses the same set of fields as equals, keeping hash codes consistent for hash-based
        // collections.
        return Objects.hash(resultState, resultMessage, resultCode, resultAttributes, localizableCode);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class GlobalResultResponse1 {\n");
        
        sb.append("    resultState: ").append(toIndentedString(resultState)).append("\n");
        sb.append("    resultMessage: ").append(toIndentedString(resultMessage)).append("\n");
        sb.append("    resultCode: ").append(toIndentedString(resultCode)).append("\n");
        // The attribute text is included word for word; only its line breaks are changed, by
        // toIndentedString.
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
        // For example, "a\nb" becomes "a\n    b", so continuation lines sit four spaces further in
        // than the first line.
        return o.toString().replace("\n", "\n    ");
    }
}
