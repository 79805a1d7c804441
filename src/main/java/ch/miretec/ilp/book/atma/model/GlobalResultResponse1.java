/*
 * Carries the request-wide outcome that the response classes here store under their
 * global_response key: a state, a message, a code, an attribute string and a localizable key, all
 * plain strings. Each field has a fluent method that sets it and returns the instance, plus a
 * plain setter, so a whole result can be built in one chained expression. No value is checked or
 * parsed; for example, resultState accepts any string, although its description names only OK,
 * WARNING and ERROR. equals, hashCode and toString each cover all five fields.
 */
package ch.miretec.ilp.book.atma.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Global result response for the request itself")
public class GlobalResultResponse1 {

    /**
     * Compared as an exact, case-sensitive string by equals, so results holding "ok" and "OK" are
     * unequal.
     */
    @SerializedName("result_state")
    private String resultState = null;

    @SerializedName("result_message")
    private String resultMessage = null;

    @SerializedName("result_code")
    private String resultCode = null;

    /**
     * Held as one opaque string and never split into keys and values here, so a caller that needs
     * the pairs must parse the text itself.
     */
    @SerializedName("result_attributes")
    private String resultAttributes = null;

    /**
     * Optional in the API model, like resultAttributes, while the other three fields are marked
     * required; nothing in the class enforces either.
     */
    @SerializedName("localizable_code")
    private String localizableCode = null;

    /**
     * Returns this so calls can be chained, for example new
     * GlobalResultResponse1().resultState("OK").resultCode("IA_OK").
     */
    public GlobalResultResponse1 resultState(String resultState) {
        this.resultState = resultState;
        return this;
    }

    /**
     * One of [OK, WARNING, ERROR]
     *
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
     *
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
     *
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
     *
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
     *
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
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never compares equal to this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlobalResultResponse1 globalResultResponse = (GlobalResultResponse1) o;
        // All five fields must match under null-safe Objects.equals, so two results that differ
        // only in resultMessage are unequal.
        return Objects.equals(this.resultState, globalResultResponse.resultState) && Objects.equals(this.resultMessage, globalResultResponse.resultMessage) && Objects.equals(this.resultCode, globalResultResponse.resultCode) && Objects.equals(this.resultAttributes, globalResultResponse.resultAttributes) && Objects.equals(this.localizableCode, globalResultResponse.localizableCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal results get equal hash codes
        // as map keys or set members.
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
        // Each field is written even when it is unset, and toIndentedString prints the text null
        // for it.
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
        // A multi-line value such as "a\nb" prints as a, then a newline and four spaces, then b,
        // which keeps it inside this object's braces.
        return o.toString().replace("\n", "\n    ");
    }
}
