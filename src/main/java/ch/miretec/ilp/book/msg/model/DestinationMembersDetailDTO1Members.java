/*
 * Describes one member of a destination as a subject string plus a membership state and a
 * permission level, each taken from a nested enum. Both enums keep the exact JSON text for each
 * constant, and each is read and written by its own Gson TypeAdapter, which the JsonAdapter
 * annotation selects. JSON text that an adapter does not recognise becomes null instead of raising
 * an error. The chaining methods return this same instance, and equals, hashCode and toString
 * cover all three fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.Objects;

public class DestinationMembersDetailDTO1Members {
    
    @SerializedName("ia_subject")
    private String iaSubject = null;
    
    /**
     * Null until set; equals treats two members with unset states as matching on this field.
     */
    @SerializedName("state")
    private StateEnum state = null;
    
    @SerializedName("permissions")
    private PermissionsEnum permissions = null;

    public DestinationMembersDetailDTO1Members iaSubject(String iaSubject) {
        this.iaSubject = iaSubject;
        return this;
    }

    /**
     * The IA subject of the destination member.
     * @return iaSubject
     **/
    @ApiModelProperty(required = true, value = "The IA subject of the destination member.")
    public String getIaSubject() {
        return iaSubject;
    }

    public void setIaSubject(String iaSubject) {
        this.iaSubject = iaSubject;
    }

    public DestinationMembersDetailDTO1Members state(StateEnum state) {
        this.state = state;
        return this;
    }

    /**
     * Whether the member&#x27;s state is pending (join sent - not yet accepted), allowed or banned
     * @return state
     **/
    @ApiModelProperty(required = true, value = "Whether the member's state is pending (join sent - not yet accepted), allowed or banned")
    public StateEnum getState() {
        return state;
    }

    public void setState(StateEnum state) {
        this.state = state;
    }

    public DestinationMembersDetailDTO1Members permissions(PermissionsEnum permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Defines what a member can do.   READ &#x3D; the member can only read messages   WRITE &#x3D; the member can only write messages   READWRITE &#x3D; the member can read and write messages This property is always &#39;WRITE&#39; when the destination is of type &#39;QUEUE&#39;. 
     * @return permissions
     **/
    @ApiModelProperty(required = true, value = "Defines what a member can do.   READ = the member can only read messages   WRITE = the member can only write messages   READWRITE = the member can read and write messages This property is always 'WRITE' when the destination is of type 'QUEUE'. ")
    public PermissionsEnum getPermissions() {
        return permissions;
    }

    public void setPermissions(PermissionsEnum permissions) {
        this.permissions = permissions;
    }

  
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DestinationMembersDetailDTO1Members destinationMembersDetailDTO1Members = (DestinationMembersDetailDTO1Members) o;
        // Two members match only when subject, state and permissions are pairwise equal or
        // pairwise null; the enum values compare by identity through Objects.equals.
        return Objects.equals(this.iaSubject, destinationMembersDetailDTO1Members.iaSubject) &&
            Objects.equals(this.state, destinationMembersDetailDTO1Members.state) &&
            Objects.equals(this.permissions, destinationMembersDetailDTO1Members.permissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(iaSubject, state, permissions);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class DestinationMembersDetailDTO1Members {\n");
        
        sb.append("    iaSubject: ").append(toIndentedString(iaSubject)).append("\n");
        // Enum values print through their overridden toString, which gives the wire text, for
        // example PENDING.
        sb.append("    state: ").append(toIndentedString(state)).append("\n");
        sb.append("    permissions: ").append(toIndentedString(permissions)).append("\n");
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
        return o.toString().replace("\n", "\n    ");
    }
    
    /**
     * The annotation makes Gson use StateEnum.Adapter for this type wherever it appears, so the
     * JSON holds the plain value string.
     */
    @JsonAdapter(StateEnum.Adapter.class)
    public enum StateEnum {
        PENDING("PENDING"),
        
        ALLOWED("ALLOWED"),
        
        BANNED("BANNED");

        /**
         * The JSON text for the constant; in every case here it is the same as the constant's
         * name.
         */
        private String value;

        StateEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        
        /**
         * Scans the constants in declaration order and returns the first whose text equals the
         * argument exactly. The match is case-sensitive, so "allowed" or a null argument yields
         * null rather than ALLOWED.
         */
        public static StateEnum fromValue(String text) {
            for (StateEnum b : StateEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }
        
        public static class Adapter extends TypeAdapter<StateEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final StateEnum enumeration) throws IOException {
                // Writes the constant's value string; for example BANNED becomes the JSON string
                // "BANNED".
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public StateEnum read(final JsonReader jsonReader) throws IOException {
                // Reads the next token as text and maps it through fromValue, so an unrecognised
                // string leaves the state null.
                String value = String.valueOf(jsonReader.nextString());
                return StateEnum.fromValue(value);
            }
        }
    }
    
    /**
     * Follows the same pattern as StateEnum: Gson uses the nested Adapter, so permissions travel
     * as their value strings.
     */
    @JsonAdapter(PermissionsEnum.Adapter.class)
    public enum PermissionsEnum {
        READ("READ"),
        
        WRITE("WRITE"),
        
        READWRITE("READWRITE");

        private String value;

        PermissionsEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        
        /**
         * Exact, case-sensitive lookup: "READWRITE" maps to READWRITE, while "ReadWrite" or null
         * gives null.
         */
        public static PermissionsEnum fromValue(String text) {
            for (PermissionsEnum b : PermissionsEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }
        
        public static class Adapter extends TypeAdapter<PermissionsEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final PermissionsEnum enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public PermissionsEnum read(final JsonReader jsonReader) throws IOException {
                // As with state, text that fromValue does not know becomes a null permission
                // rather than an error.
                String value = String.valueOf(jsonReader.nextString());
                return PermissionsEnum.fromValue(value);
            }
        }
    }
}
