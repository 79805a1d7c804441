/*
 * Carries one outcome record for a request item as a plain bean that Gson maps to and from JSON,
 * with each field bound to a snake_case key through its @SerializedName. Every property has a
 * getter, a void setter and a fluent setter that assigns and returns this, so a caller can chain
 * new DetailResultResponse1().resultState("OK").resultCode("IA_OK"). equals, hashCode and toString
 * each read all five fields, so adding a field means updating all three.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Detail result response for request items")
public class DetailResultResponse1 {

    /**
     * Fields start as null and stay null when never set; the required flags on the getters'
     * annotations only describe the API, and no method here rejects a null value.
     */
    @SerializedName("result_state")
    private String resultState = null;

    @SerializedName("result_message")
    private String resultMessage = null;

    @SerializedName("result_code")
    private String resultCode = null;

    /**
     * Kept as one opaque string; nothing here parses the key-value text that the annotation
     * example shows.
     */
    @SerializedName("result_attributes")
    private String resultAttributes = null;

    @SerializedName("localizable_code")
    private String localizableCode = null;

    public DetailResultResponse1() {

        super();
    }

    /**
     * One of [OK, WARNING, ERROR]
     *
     * @return resultState
     **/
    @ApiModelProperty(example = "OK", required = true, value = "One of [OK, WARNING, ERROR]")
    public String getResultState() {

        return this.resultState;
    }

    public void setResultState(final String resultState) {

        this.resultState = resultState;
    }

    /**
     * Fluent variant of setResultState: the same assignment, but it returns this so further
     * property calls can follow in one expression.
     */
    public DetailResultResponse1 resultState(final String resultState) {

        this.resultState = resultState;
        return this;
    }

    /**
     * Result message as english text for logging purpose.
     *
     * @return resultMessage
     **/
    @ApiModelProperty(example = "Everything is O.K.", required = true, value = "Result message as english text for logging purpose.")
    public String getResultMessage() {

        return this.resultMessage;
    }

    public void setResultMessage(final String resultMessage) {

        this.resultMessage = resultMessage;
    }

    public DetailResultResponse1 resultMessage(final String resultMessage) {

        this.resultMessage = resultMessage;
        return this;
    }

    /**
     * Result code for detailed result info.
     *
     * @return resultCode
     **/
    @ApiModelProperty(example = "IA_OK", required = true, value = "Result code for detailed result info.")
    public String getResultCode() {

        return this.resultCode;
    }

    public void setResultCode(final String resultCode) {

        this.resultCode = resultCode;
    }

    public DetailResultResponse1 resultCode(final String resultCode) {

        this.resultCode = resultCode;
        return this;
    }

    /**
     * Using defined keys to indicate detail to result code. Used for testing and further logging
     *
     * @return resultAttributes
     **/
    @ApiModelProperty(example = "{'key1':'value1','key2':'value2'}", value = "Using defined keys to indicate detail to result code. Used for testing and further logging")
    public String getResultAttributes() {

        return this.resultAttributes;
    }

    public void setResultAttributes(final String resultAttributes) {

        this.resultAttributes = resultAttributes;
    }

    public DetailResultResponse1 resultAttributes(final String resultAttributes) {

        this.resultAttributes = resultAttributes;
        return this;
    }

    /**
     * Localizable code which can be mapped to a message of client.
     *
     * @return localizableCode
     **/
    @ApiModelProperty(example = "ok.rateETestForUser.success", value = "Localizable code which can be mapped to a message of client.")
    public String getLocalizableCode() {

        return this.localizableCode;
    }

    public void setLocalizableCode(final String localizableCode) {

        this.localizableCode = localizableCode;
    }

    public DetailResultResponse1 localizableCode(final String localizableCode) {

        this.localizableCode = localizableCode;
        return this;
    }

    /**
     * Compares by value. The getClass check means a subclass instance never equals a
     * DetailResultResponse1, and Objects.equals treats two null fields as equal, so two freshly
     * constructed instances are equal.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final DetailResultResponse1 detailResultResponse = (DetailResultResponse1) o;
        if (!Objects.equals(this.resultState, detailResultResponse.resultState) || !Objects.equals(this.resultMessage,
                detailResultResponse.resultMessage) || !Objects.equals(this.resultCode,
                        detailResultResponse.resultCode) || !Objects.equals(this.resultAttributes,
                                detailResultResponse.resultAttributes) || !Objects.equals(this.localizableCode,
                                        detailResultResponse.localizableCode)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects give equal hash codes;
     * Objects.hash accepts null fields.
     */
    @Override
    public int hashCode() {

        return Objects.hash(this.resultState, this.resultMessage, this.resultCode, this.resultAttributes,
                this.localizableCode);
    }

    /**
     * Builds a multi-line dump with one "name: value" line per field, between a "class
     * DetailResultResponse1 {" line and a closing brace.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class DetailResultResponse1 {\n");

        sb.append("    resultState: ").append(this.toIndentedString(this.resultState)).append("\n");
        sb.append("    resultMessage: ").append(this.toIndentedString(this.resultMessage)).append("\n");
        sb.append("    resultCode: ").append(this.toIndentedString(this.resultCode)).append("\n");
        sb.append("    resultAttributes: ").append(this.toIndentedString(this.resultAttributes)).append("\n");
        sb.append("    localizableCode: ").append(this.toIndentedString(this.localizableCode)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {

        // A null field prints as the text null instead of causing a call on null.
        if (o == null) {
            return "null";
        }
        // Indents every line after the first, so a value "a\nb" becomes "a\n    b" and lines up
        // under its field name inside an enclosing dump.
        return o.toString().replace("\n", "\n    ");
    }
}
