/*
 * Describes one authorized item as a Gson-mapped bean: a reference, a LocalDate, a scenario
 * reference, an optional correlation id and a state. The nested StateEnum carries the wire text
 * for each state, and its Adapter, attached with @JsonAdapter, makes Gson write and read that text
 * instead of the constant name. Properties follow the usual trio of getter, void setter and
 * chaining setter, and equals, hashCode and toString cover all five fields.
 */
package ch.miretec.ilp.book.etesting.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.Objects;

import org.threeten.bp.LocalDate;

public class ETestingAuthorizedItemDTO1 {

    /**
     * State of the authorized item. One of STATE_UNDEFINED,
     * STATE_RATING_PENDING, STATE_RATING_ALREADY_SUBMITTED
     */
    @JsonAdapter(StateEnum.Adapter.class)
    public enum StateEnum {

        /**
         * Each constant holds its wire text; for example, RATING_PENDING is written as
         * STATE_RATING_PENDING, so the JSON text never equals the Java constant name.
         */
        UNDEFINED("STATE_UNDEFINED"), RATING_PENDING("STATE_RATING_PENDING"), RATING_ALREADY_SUBMITTED("STATE_RATING_ALREADY_SUBMITTED");

        private String value;

        StateEnum(final String value) {

            this.value = value;
        }

        public String getValue() {

            return this.value;
        }

        @Override
        public String toString() {

            // Returns the wire text, so an item's toString shows state: STATE_RATING_PENDING
            // rather than RATING_PENDING.
            return String.valueOf(this.value);
        }

        /**
         * Searches the three constants one by one, comparing wire text exactly and
         * case-sensitively; text with no match, including null, returns null instead of throwing.
         */
        public static StateEnum fromValue(final String text) {

            for (final StateEnum b : StateEnum.values()) {
                // Matches on the wire value, not the constant name: fromValue("STATE_UNDEFINED")
                // gives UNDEFINED, while fromValue("UNDEFINED") finds nothing and yields null.
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }

        /**
         * Gson type adapter that maps a StateEnum to and from a JSON string holding its wire text.
         */
        public static class Adapter extends TypeAdapter<StateEnum> {

            @Override
            public void write(final JsonWriter jsonWriter, final StateEnum enumeration) throws IOException {

                // Writes the wire text, so RATING_ALREADY_SUBMITTED becomes the JSON string
                // "STATE_RATING_ALREADY_SUBMITTED".
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public StateEnum read(final JsonReader jsonReader) throws IOException {

                // Reads the next token as a string and resolves it through fromValue, so an
                // unrecognised state in incoming JSON becomes a null field rather than a parse
                // error.
                final String value = jsonReader.nextString();
                return StateEnum.fromValue(String.valueOf(value));
            }
        }
    }

    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("item_reference")
    private String itemReference = null;

    @SerializedName("date")
    private LocalDate date = null;

    @SerializedName("scenario_reference")
    private String scenarioReference = null;

    /**
     * Starts as null, and stays null when the JSON holds an unknown state text.
     */
    @SerializedName("state")
    private StateEnum state = null;

    public ETestingAuthorizedItemDTO1() {

        super();
    }

    /**
     * DTO identifier to correlate
     *
     * @return dtoId
     **/
    @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
    public String getDtoId() {

        return this.dtoId;
    }

    public void setDtoId(final String dtoId) {

        this.dtoId = dtoId;
    }

    public ETestingAuthorizedItemDTO1 dtoId(final String dtoId) {

        this.dtoId = dtoId;
        return this;
    }

    /**
     * e.g. reference of course event from lms
     *
     * @return itemReference
     **/
    @ApiModelProperty(example = "16/Z1-10-01", required = true, value = "e.g. reference of course event from lms")
    public String getItemReference() {

        return this.itemReference;
    }

    public void setItemReference(final String itemReference) {

        this.itemReference = itemReference;
    }

    public ETestingAuthorizedItemDTO1 itemReference(final String itemReference) {

        this.itemReference = itemReference;
        return this;
    }

    /**
     * date of course event
     *
     * @return date
     **/
    @ApiModelProperty(example = "2017-08-19", required = true, value = "date of course event")
    public LocalDate getDate() {

        return this.date;
    }

    public void setDate(final LocalDate date) {

        this.date = date;
    }

    /**
     * Chaining setter; together with the others it allows new
     * ETestingAuthorizedItemDTO1().itemReference(ref).date(day).state(StateEnum.RATING_PENDING) in
     * one expression.
     */
    public ETestingAuthorizedItemDTO1 date(final LocalDate date) {

        this.date = date;
        return this;
    }

    /**
     * reference of scenario
     *
     * @return scenarioReference
     **/
    @ApiModelProperty(example = "A3939bc9-4ba5-40c9-8429-26be390f0b85", required = true, value = "reference of scenario")
    public String getScenarioReference() {

        return this.scenarioReference;
    }

    public void setScenarioReference(final String scenarioReference) {

        this.scenarioReference = scenarioReference;
    }

    public ETestingAuthorizedItemDTO1 scenarioReference(final String scenarioReference) {

        this.scenarioReference = scenarioReference;
        return this;
    }

    /**
     * State of the authorized item. One of STATE_UNDEFINED,
     * STATE_RATING_PENDING, STATE_RATING_ALREADY_SUBMITTED
     *
     * @return state
     **/
    @ApiModelProperty(example = "STATE_RATING_PENDING", value = "State of the authorized item. One of STATE_UNDEFINED, STATE_RATING_PENDING, STATE_RATING_ALREADY_SUBMITTED")
    public StateEnum getState() {

        return this.state;
    }

    public void setState(final StateEnum state) {

        this.state = state;
    }

    public ETestingAuthorizedItemDTO1 state(final StateEnum state) {

        this.state = state;
        return this;
    }

    /**
     * Value equality across all five fields; enum states compare by identity through
     * Objects.equals, and a subclass instance never matches.
     */
    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        final ETestingAuthorizedItemDTO1 ETestingAuthorizedItemDTO1 = (ETestingAuthorizedItemDTO1) o;
        if (!Objects.equals(this.dtoId,
                ETestingAuthorizedItemDTO1.dtoId) || !Objects.equals(this.itemReference,
                        ETestingAuthorizedItemDTO1.itemReference) || !Objects.equals(this.date,
                                ETestingAuthorizedItemDTO1.date) || !Objects.equals(this.scenarioReference,
                                        ETestingAuthorizedItemDTO1.scenarioReference) || !Objects.equals(this.state,
                                                ETestingAuthorizedItemDTO1.state)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {

        // Uses exactly the fields that equals reads, so equal items produce equal hash codes.
        return Objects.hash(this.dtoId, this.itemReference, this.date, this.scenarioReference, this.state);
    }

    /**
     * Dumps each field on its own line, and the state appears as its wire text through
     * StateEnum.toString.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("class ETestingAuthorizedItemDTO1 {\n");

        sb.append("    dtoId: ").append(this.toIndentedString(this.dtoId)).append("\n");
        sb.append("    itemReference: ").append(this.toIndentedString(this.itemReference)).append("\n");
        sb.append("    date: ").append(this.toIndentedString(this.date)).append("\n");
        sb.append("    scenarioReference: ").append(this.toIndentedString(this.scenarioReference)).append("\n");
        sb.append("    state: ").append(this.toIndentedString(this.state)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(final Object o) {

        if (o == null) {
            return "null";
        }
        // Shifts every line after the first right by four spaces; single-line values such as the
        // date pass through unchanged.
        return o.toString().replace("\n", "\n    ");
    }
}
