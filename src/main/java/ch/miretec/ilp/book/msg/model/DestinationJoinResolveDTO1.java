/*
 * A Gson-mapped record of one owner's decision on one member's join request for one destination.
 * Callers fill it through the chainable methods, which return this, or through the plain setters,
 * and Gson reads and writes the fields under the snake_case keys given by @SerializedName. The
 * nested ResultEnum has its own TypeAdapter, so the decision travels as its string value rather
 * than through Gson's default enum handling. equals, hashCode and toString all cover the same five
 * fields, and toString indents any nested object's lines under its field label.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.Objects;

@ApiModel(description = "Request object to resolve a destination join request. Ignored when given member never sent a join request.")


public class DestinationJoinResolveDTO1   {

    /**
     * Gets or Sets result
     */
    @JsonAdapter(ResultEnum.Adapter.class)
    public enum ResultEnum {
        /**
         * Each constant stores its exact wire string. fromValue compares against that string
         * case-sensitively, so "allow" does not map to ALLOW.
         */
        ALLOW("ALLOW"),
        
        REJECT("REJECT"),
        
        BAN("BAN"),
        
        UNBAN("UNBAN");

        /**
         * The JSON text for the constant. Both getValue and toString return it, so the wire form
         * and the printed form are the same.
         */
        private String value;

        ResultEnum(String value) {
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
         * Scans the four constants in declaration order and returns the first whose value equals
         * text. It returns null when nothing matches, including when text is null. An unrecognised
         * decision therefore becomes a null result instead of an exception.
         */
        public static ResultEnum fromValue(String text) {
            for (ResultEnum b : ResultEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }

      public static class Adapter extends TypeAdapter<ResultEnum> {
          @Override
          public void write(final JsonWriter jsonWriter, final ResultEnum enumeration) throws IOException {
            // Emits the constant's wire string as a JSON string value; for example BAN is written
            // as "BAN".
            jsonWriter.value(enumeration.getValue());
          }

          @Override
          public ResultEnum read(final JsonReader jsonReader) throws IOException {
            // Reads the current token as a string and resolves it through fromValue. For example
            // "UNBAN" yields UNBAN, while "KICK" yields null.
            String value = jsonReader.nextString();
            return ResultEnum.fromValue(String.valueOf(value));
          }
      }
    }
  
    /**
     * Every field starts as null. A key that is absent from the incoming JSON leaves its field
     * null, so the required flags in the annotations are not enforced here.
     */
    @SerializedName("dto_id")
    private String dtoId = null;

    @SerializedName("owner_identity")
    private IdentityDTO1 ownerIdentity = null;

    @SerializedName("member_identity")
    private IdentityDTO1 memberIdentity = null;

    @SerializedName("destination_uid")
    private String destinationUid = null;

    @SerializedName("result")
    private ResultEnum result = null;

    /**
     * Sets the field and returns this so calls can be chained, e.g. new
     * DestinationJoinResolveDTO1().dtoId("1o38id").result(ResultEnum.ALLOW).
     */
    public DestinationJoinResolveDTO1 dtoId(String dtoId) {
        this.dtoId = dtoId;
        return this;
    }

     /**
     * DTO identifier to correlate.
     * @return dtoId
    **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate.")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }


  public DestinationJoinResolveDTO1 ownerIdentity(IdentityDTO1 ownerIdentity) {
    this.ownerIdentity = ownerIdentity;
    return this;
  }

   /**
   * Destination owner. Must be a registered subject.
   * @return ownerIdentity
  **/
  @ApiModelProperty(value = "Destination owner. Must be a registered subject.")
  public IdentityDTO1 getOwnerIdentity() {
    return ownerIdentity;
  }

  public void setOwnerIdentity(IdentityDTO1 ownerIdentity) {
    this.ownerIdentity = ownerIdentity;
  }


  public DestinationJoinResolveDTO1 memberIdentity(IdentityDTO1 memberIdentity) {
    this.memberIdentity = memberIdentity;
    return this;
  }

   /**
   * The user involved in the join resolution. Must be a registered subject.
   * @return memberIdentity
  **/
  @ApiModelProperty(required = true, value = "The user involved in the join resolution. Must be a registered subject.")
  public IdentityDTO1 getMemberIdentity() {
    return memberIdentity;
  }

  public void setMemberIdentity(IdentityDTO1 memberIdentity) {
    this.memberIdentity = memberIdentity;
  }


  public DestinationJoinResolveDTO1 destinationUid(String destinationUid) {
    this.destinationUid = destinationUid;
    return this;
  }

   /**
   * Destination identifier.
   * @return destinationUid
  **/
  @ApiModelProperty(required = true, value = "Destination identifier.")
  public String getDestinationUid() {
    return destinationUid;
  }

  public void setDestinationUid(String destinationUid) {
    this.destinationUid = destinationUid;
  }


  public DestinationJoinResolveDTO1 result(ResultEnum result) {
    this.result = result;
    return this;
  }

   /**
   * The decision taken by the owner for the join request. <br>  ALLOW = the user is a member <br>  REJECT = the request is rejected, the user is not a member - if already a member, he is kicked out <br>  BAN = the user won&#39;t be able to sent further join requests anymore <br>  UNBAN = the user will be able to sent new join requests again <br>
   * @return result
  **/
  @ApiModelProperty(required = true, value = "The decision taken by the owner for the join request.   ALLOW = the user is a member   REJECT = the request is rejected, the user is not a member - if already a member, he is kicked out   BAN = the user won't be able to sent further join requests anymore   UNBAN = the user will be able to sent new join requests again ")
  public ResultEnum getResult() {
    return result;
  }

  public void setResult(ResultEnum result) {
    this.result = result;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison means an instance of a subclass never equals an instance of this
    // class, even with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationJoinResolveDTO1 destinationJoinResolveDTO = (DestinationJoinResolveDTO1) o;
    // Compares the fields one by one with Objects.equals, so two null fields count as equal. The
    // two identity comparisons depend on IdentityDTO1's own equals.
    return Objects.equals(this.dtoId, destinationJoinResolveDTO.dtoId) &&
            Objects.equals(this.ownerIdentity, destinationJoinResolveDTO.ownerIdentity) &&
            Objects.equals(this.memberIdentity, destinationJoinResolveDTO.memberIdentity) &&
            Objects.equals(this.destinationUid, destinationJoinResolveDTO.destinationUid) &&
            Objects.equals(this.result, destinationJoinResolveDTO.result);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so two equal objects always produce the
    // same hash.
    return Objects.hash(dtoId, ownerIdentity, memberIdentity, destinationUid, result);
  }


  @Override
  public String toString() {
    // Builds one line per field inside "class DestinationJoinResolveDTO1 { ... }". The result
    // constant prints as its wire string, e.g. "result: BAN".
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationJoinResolveDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    ownerIdentity: ").append(toIndentedString(ownerIdentity)).append("\n");
    sb.append("    memberIdentity: ").append(toIndentedString(memberIdentity)).append("\n");
    sb.append("    destinationUid: ").append(toIndentedString(destinationUid)).append("\n");
    sb.append("    result: ").append(toIndentedString(result)).append("\n");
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
    // Inserts four spaces after every newline, so a nested object's own lines sit indented under
    // the field label. A null field prints as the text "null".
    return o.toString().replace("\n", "\n    ");
  }
}
