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

/**
 * Request object used to send a message to a destination.
 */
@ApiModel(description = "Request object used to send a message to a destination.")
public class MessageCreateDTO1  {
  
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("sender_identity")
  private IdentityDTO1 senderIdentity = null;

  @SerializedName("destination_uid")
  private String destinationUid = null;

  /**
   * Integer rather than int, so an unset value stays null and is left out of the JSON under Gson
   * defaults instead of being sent as 0.
   */
  @SerializedName("max_attempts")
  private Integer maxAttempts = null;

  /**
   * Defines whether the message can be read only by current destination members or by new destination members as well. Ignored when destination is not type 'TOPIC'.
   */
  @JsonAdapter(DeliveryPolicyEnum.Adapter.class)
  public enum DeliveryPolicyEnum {
    STATIC("STATIC"),
    
    DYNAMIC("DYNAMIC");

    private String value;

    DeliveryPolicyEnum(String value) {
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
     * The match is exact and case-sensitive. "static" or an unknown policy reads as null rather
     * than failing.
     */
    public static DeliveryPolicyEnum fromValue(String text) {
      for (DeliveryPolicyEnum policy : DeliveryPolicyEnum.values()) {
        if (String.valueOf(policy.value).equals(text)) {
          return policy;
        }
      }
      return null;
    }

    public static class Adapter extends TypeAdapter<DeliveryPolicyEnum> {
      @Override
      public void write(final JsonWriter jsonWriter, final DeliveryPolicyEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public DeliveryPolicyEnum read(final JsonReader jsonReader) throws IOException {
        // nextString also accepts a JSON number. That number matches no constant and becomes null.
        String value =  String.valueOf(jsonReader.nextString());
        return DeliveryPolicyEnum.fromValue(String.valueOf(value));
      }
    }
  }  @SerializedName("delivery_policy")
  private DeliveryPolicyEnum deliveryPolicy = null;

  /**
   * Counted in seconds. For example, 3600 ends delivery after one hour. Like maxAttempts, it is
   * not range-checked here, so null, zero or negative values pass through unchanged.
   */
  @SerializedName("ttl")
  private Integer ttl = null;

  @SerializedName("payload_type")
  private String payloadType = null;

  @SerializedName("version")
  private String version = null;

  /**
   * Typed as Object so any JSON object fits; Gson reads a JSON object here as a Map. The byte
   * limits on keys (1 to 255) and values (1 to 63998) are not checked in this class. The field
   * must be set, even to an empty map, because a null value is omitted from the output.
   */
  @SerializedName("properties")
  private Object properties = null;

  /**
   * Null and empty differ. "" is sent as an empty payload, while null drops this required property
   * from the JSON entirely.
   */
  @SerializedName("payload")
  private String payload = null;

  public MessageCreateDTO1 dtoId(String dtoId) {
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

  public MessageCreateDTO1 senderIdentity(IdentityDTO1 senderIdentity) {
    this.senderIdentity = senderIdentity;
    return this;
  }

   /**
   * Who sends the message.
   * @return senderIdentity
  **/
  @ApiModelProperty(required = true, value = "Who sends the message.")
  public IdentityDTO1 getSenderIdentity() {
    return senderIdentity;
  }

  public void setSenderIdentity(IdentityDTO1 senderIdentity) {
    this.senderIdentity = senderIdentity;
  }

  public MessageCreateDTO1 destinationUid(String destinationUid) {
    this.destinationUid = destinationUid;
    return this;
  }

   /**
   * The destination where this message will be sent to.
   * @return destinationUid
  **/
  @ApiModelProperty(required = true, value = "The destination where this message will be sent to.")
  public String getDestinationUid() {
    return destinationUid;
  }

  public void setDestinationUid(String destinationUid) {
    this.destinationUid = destinationUid;
  }

  /**
   * Counted per user. Nothing here bounds the value, so null, zero or negative numbers pass
   * through unchanged.
   */
  public MessageCreateDTO1 maxAttempts(Integer maxAttempts) {
    this.maxAttempts = maxAttempts;
    return this;
  }

   /**
   * How many times per user this message has to be delivered if the user doesn&#39;t acknowledge it.
   * @return maxAttempts
  **/
  @ApiModelProperty(required = true, value = "How many times per user this message has to be delivered if the user doesn't acknowledge it.")
  public Integer getMaxAttempts() {
    return maxAttempts;
  }

  public void setMaxAttempts(Integer maxAttempts) {
    this.maxAttempts = maxAttempts;
  }

  /**
   * Still required even when the destination is not a TOPIC and the value is ignored.
   */
  public MessageCreateDTO1 deliveryPolicy(DeliveryPolicyEnum deliveryPolicy) {
    this.deliveryPolicy = deliveryPolicy;
    return this;
  }

   /**
   * Defines whether the message can be read only by current destination members or by new destination members as well. Ignored when destination is not type &#39;TOPIC&#39;.
   * @return deliveryPolicy
  **/
  @ApiModelProperty(required = true, value = "Defines whether the message can be read only by current destination members or by new destination members as well. Ignored when destination is not type 'TOPIC'.")
  public DeliveryPolicyEnum getDeliveryPolicy() {
    return deliveryPolicy;
  }

  public void setDeliveryPolicy(DeliveryPolicyEnum deliveryPolicy) {
    this.deliveryPolicy = deliveryPolicy;
  }

  public MessageCreateDTO1 ttl(Integer ttl) {
    this.ttl = ttl;
    return this;
  }

   /**
   * Time-to-live in seconds after which the message won&#39;t be delivered anymore.
   * @return ttl
  **/
  @ApiModelProperty(required = true, value = "Time-to-live in seconds after which the message won't be delivered anymore.")
  public Integer getTtl() {
    return ttl;
  }

  public void setTtl(Integer ttl) {
    this.ttl = ttl;
  }

  public MessageCreateDTO1 payloadType(String payloadType) {
    this.payloadType = payloadType;
    return this;
  }

   /**
   * Defines the type of the payload. Not relevant for the broker.
   * @return payloadType
  **/
  @ApiModelProperty(example = "PAYLOAD_TYPE_XML", required = true, value = "Defines the type of the payload. Not relevant for the broker.")
  public String getPayloadType() {
    return payloadType;
  }

  public void setPayloadType(String payloadType) {
    this.payloadType = payloadType;
  }

  public MessageCreateDTO1 version(String version) {
    this.version = version;
    return this;
  }

   /**
   * Defines the version of the message. Not relevant for the broker.
   * @return version
  **/
  @ApiModelProperty(example = "1.0", required = true, value = "Defines the version of the message. Not relevant for the broker.")
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public MessageCreateDTO1 properties(Object properties) {
    this.properties = properties;
    return this;
  }

   /**
   * An object which can contain arbitrary keys and values:   - Key must be a string with a length between 1 and 255 bytes   - Value must be a string with a length between 1 and 63998 bytes This object has no impact on the broker, it will just be forwarded to the receiver. Can be an empty object but the property itself is required. 
   * @return properties
  **/
  @ApiModelProperty(required = true, value = "An object which can contain arbitrary keys and values:   - Key must be a string with a length between 1 and 255 bytes   - Value must be a string with a length between 1 and 63998 bytes This object has no impact on the broker, it will just be forwarded to the receiver. Can be an empty object but the property itself is required. ")
  public Object getProperties() {
    return properties;
  }

  public void setProperties(Object properties) {
    this.properties = properties;
  }

  public MessageCreateDTO1 payload(String payload) {
    this.payload = payload;
    return this;
  }

   /**
   * The content of the message. Can be empty but the property itself is required.
   * @return payload
  **/
  @ApiModelProperty(required = true, value = "The content of the message. Can be empty but the property itself is required.")
  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageCreateDTO1 messageCreateDTO = (MessageCreateDTO1) o;
    // All ten fields take part. properties compares through its own equals, so two Maps with the
    // same entries match even when they are different instances.
    return Objects.equals(this.dtoId, messageCreateDTO.dtoId) &&
        Objects.equals(this.senderIdentity, messageCreateDTO.senderIdentity) &&
        Objects.equals(this.destinationUid, messageCreateDTO.destinationUid) &&
        Objects.equals(this.maxAttempts, messageCreateDTO.maxAttempts) &&
        Objects.equals(this.deliveryPolicy, messageCreateDTO.deliveryPolicy) &&
        Objects.equals(this.ttl, messageCreateDTO.ttl) &&
        Objects.equals(this.payloadType, messageCreateDTO.payloadType) &&
        Objects.equals(this.version, messageCreateDTO.version) &&
        Objects.equals(this.properties, messageCreateDTO.properties) &&
        Objects.equals(this.payload, messageCreateDTO.payload);
  }

  @Override
  public int hashCode() {
    // Uses the same ten fields as equals. A field added to one must be added to the other.
    return Objects.hash(dtoId, senderIdentity, destinationUid, maxAttempts, deliveryPolicy, ttl, payloadType, version, properties, payload);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageCreateDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    senderIdentity: ").append(toIndentedString(senderIdentity)).append("\n");
    sb.append("    destinationUid: ").append(toIndentedString(destinationUid)).append("\n");
    sb.append("    maxAttempts: ").append(toIndentedString(maxAttempts)).append("\n");
    sb.append("    deliveryPolicy: ").append(toIndentedString(deliveryPolicy)).append("\n");
    sb.append("    ttl: ").append(toIndentedString(ttl)).append("\n");
    sb.append("    payloadType: ").append(toIndentedString(payloadType)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
    // The full payload is written out, so the length of toString output grows with the size of the
    // message.
    sb.append("    payload: ").append(toIndentedString(payload)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }

}
