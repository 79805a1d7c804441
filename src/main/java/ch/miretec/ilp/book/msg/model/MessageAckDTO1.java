/*
 * Holds one acknowledgement of a message as a Gson-mapped bean. Each private field is bound to a
 * snake_case JSON key, and the nested enum carries its own type adapter, so the delivery state
 * travels as its plain string value. Each field has a chaining method that sets it and returns
 * this, plus a getter and a setter, so callers can build an instance in one expression or field by
 * field. equals, hashCode and toString all walk the same six fields, so equal objects hash alike
 * and print nested values indented.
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

import org.threeten.bp.OffsetDateTime;

/**
 * Request object used to acknowledge a message. An acknowledged message won't be delivered anymore.
 */
@ApiModel(description = "Request object used to acknowledge a message. An acknowledged message won't be delivered anymore.")
public class MessageAckDTO1  {
  
  /**
   * JSON key dto_id. Every field starts as null, so a key absent from the input leaves its field
   * null after Gson reads it.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("receiver_identity")
  private IdentityDTO1 receiverIdentity = null;

  @SerializedName("message_uid")
  private String messageUid = null;

  /**
   * Holds a date-time together with its UTC offset, using the ThreeTen backport type rather than
   * java.time.
   */
  @SerializedName("consumed_at")
  private OffsetDateTime consumedAt = null;

  /**
   * Whether the message could be properly processed or not:   - OK: properly processed   - WARNING: properly processed but something was incorrect/unexpected   - ERROR: could not be processed at all (e.g. exception) 
   */
  @JsonAdapter(DeliveryStateEnum.Adapter.class)
  public enum DeliveryStateEnum {
    /**
     * Each constant carries its wire string, which here matches the constant name. fromValue and
     * the adapter compare against this string, not against name().
     */
    OK("OK"),
    
    WARNING("WARNING"),
    
    ERROR("ERROR");

    private String value;

    DeliveryStateEnum(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      // String.valueOf only guards against a null value field. For these constants it returns the
      // same text as getValue.
      return String.valueOf(value);
    }

    /**
     * Linear scan over the constants with an exact, case-sensitive match. "WARNING" gives WARNING,
     * while "warning" or an unknown text such as "PENDING" gives null instead of throwing. A null
     * text also yields null, because equals(null) is false for every constant.
     */
    public static DeliveryStateEnum fromValue(String text) {
      for (DeliveryStateEnum state : DeliveryStateEnum.values()) {
        if (String.valueOf(state.value).equals(text)) {
          return state;
        }
      }
      return null;
    }

    public static class Adapter extends TypeAdapter<DeliveryStateEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final DeliveryStateEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public DeliveryStateEnum read(final JsonReader jsonReader) throws IOException {
        // Reads the token as a string and maps it through fromValue, so an unrecognized string
        // becomes a null field rather than a parse error.
        String value =  String.valueOf(jsonReader.nextString());
        return DeliveryStateEnum.fromValue(String.valueOf(value));
      }
    }
  }  @SerializedName("delivery_state")
  private DeliveryStateEnum deliveryState = null;

  /**
   * Free text. Nothing in this class ties it to deliveryState, so any combination of the two can
   * be set.
   */
  @SerializedName("delivery_reason")
  private String deliveryReason = null;

  /**
   * Chaining form of setDtoId: it sets the field and returns this, as in new
   * MessageAckDTO1().dtoId("a").messageUid("m").
   */
  public MessageAckDTO1 dtoId(String dtoId) {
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

  public MessageAckDTO1 receiverIdentity(IdentityDTO1 receiverIdentity) {
    this.receiverIdentity = receiverIdentity;
    return this;
  }

   /**
   * Who acknowledges the message.
   * @return receiverIdentity
  **/
  @ApiModelProperty(required = true, value = "Who acknowledges the message.")
  public IdentityDTO1 getReceiverIdentity() {
    return receiverIdentity;
  }

  public void setReceiverIdentity(IdentityDTO1 receiverIdentity) {
    this.receiverIdentity = receiverIdentity;
  }

  public MessageAckDTO1 messageUid(String messageUid) {
    this.messageUid = messageUid;
    return this;
  }

   /**
   * The ID of the message to acknowledge.
   * @return messageUid
  **/
  @ApiModelProperty(required = true, value = "The ID of the message to acknowledge.")
  public String getMessageUid() {
    return messageUid;
  }

  public void setMessageUid(String messageUid) {
    this.messageUid = messageUid;
  }

  public MessageAckDTO1 consumedAt(OffsetDateTime consumedAt) {
    this.consumedAt = consumedAt;
    return this;
  }

   /**
   * Datetime when this message was processed.
   * @return consumedAt
  **/
  @ApiModelProperty(required = true, value = "Datetime when this message was processed.")
  public OffsetDateTime getConsumedAt() {
    return consumedAt;
  }

  public void setConsumedAt(OffsetDateTime consumedAt) {
    this.consumedAt = consumedAt;
  }

  public MessageAckDTO1 deliveryState(DeliveryStateEnum deliveryState) {
    this.deliveryState = deliveryState;
    return this;
  }

   /**
   * Whether the message could be properly processed or not:   - OK: properly processed   - WARNING: properly processed but something was incorrect/unexpected   - ERROR: could not be processed at all (e.g. exception) 
   * @return deliveryState
  **/
  @ApiModelProperty(required = true, value = "Whether the message could be properly processed or not:   - OK: properly processed   - WARNING: properly processed but something was incorrect/unexpected   - ERROR: could not be processed at all (e.g. exception) ")
  public DeliveryStateEnum getDeliveryState() {
    return deliveryState;
  }

  public void setDeliveryState(DeliveryStateEnum deliveryState) {
    this.deliveryState = deliveryState;
  }

  public MessageAckDTO1 deliveryReason(String deliveryReason) {
    this.deliveryReason = deliveryReason;
    return this;
  }

   /**
   * The reason behind an unsuccessful processing. Should NOT be set when 'delivery_state' is 'OK'.
   * @return deliveryReason
  **/
  @ApiModelProperty(value = "The reason behind an unsuccessful processing. Should NOT be set when 'delivery_state' is 'OK'.")
  public String getDeliveryReason() {
    return deliveryReason;
  }

  public void setDeliveryReason(String deliveryReason) {
    this.deliveryReason = deliveryReason;
  }


  /**
   * Value equality over all six fields, with two nulls counting as equal. Using getClass instead
   * of instanceof means an instance of a subclass never equals an instance of this class.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageAckDTO1 messageAckDTO = (MessageAckDTO1) o;
    return Objects.equals(this.dtoId, messageAckDTO.dtoId) &&
        Objects.equals(this.receiverIdentity, messageAckDTO.receiverIdentity) &&
        Objects.equals(this.messageUid, messageAckDTO.messageUid) &&
        Objects.equals(this.consumedAt, messageAckDTO.consumedAt) &&
        Objects.equals(this.deliveryState, messageAckDTO.deliveryState) &&
        Objects.equals(this.deliveryReason, messageAckDTO.deliveryReason);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal acknowledgements share a hash code.
    // Changing a field after the object is put in a HashSet changes its hash.
    return Objects.hash(dtoId, receiverIdentity, messageUid, consumedAt, deliveryState, deliveryReason);
  }


  /**
   * Multi-line debug text with one field per line. Nested objects go through toIndentedString, so
   * their own lines stay indented under this block.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageAckDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    receiverIdentity: ").append(toIndentedString(receiverIdentity)).append("\n");
    sb.append("    messageUid: ").append(toIndentedString(messageUid)).append("\n");
    sb.append("    consumedAt: ").append(toIndentedString(consumedAt)).append("\n");
    sb.append("    deliveryState: ").append(toIndentedString(deliveryState)).append("\n");
    sb.append("    deliveryReason: ").append(toIndentedString(deliveryReason)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the word null. Otherwise every newline in the nested text gains four
    // spaces, so "a\nb" becomes "a\n    b" and the first line stays at the caller's indentation.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
