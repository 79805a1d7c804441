/*
 * Describes one message returned by a read: its identifier, the sender subject, payload type and
 * version labels, an open-ended properties object and the payload text. Gson reads and writes each
 * field under the snake_case key in its annotation. Every field has a fluent method that sets it
 * and returns the same instance, plus a setter that writes the same field. equals, hashCode and
 * toString all cover the six fields.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class MessageReadDetailDTO1Messages   {
  
  /**
   * All six fields start null. The required flags and examples on the getters are documentation
   * only, so nothing here stops a null or empty value.
   */
  @SerializedName("uid")
  private String uid = null;

  @SerializedName("sender")
  private String sender = null;

  @SerializedName("payload_type")
  private String payloadType = null;

  @SerializedName("version")
  private String version = null;

  /**
   * Declared as Object so any JSON value fits. When Gson reads a JSON object into it, the value
   * comes back as a map of keys to values rather than as a typed class.
   */
  @SerializedName("properties")
  private Object properties = null;

  @SerializedName("payload")
  private String payload = null;

  public MessageReadDetailDTO1Messages uid(String uid) {
    this.uid = uid;
    return this;
  }

  /**
   * Message identifier.
   * @return uid
  **/
  @ApiModelProperty(required = true, value = "Message identifier.")
  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public MessageReadDetailDTO1Messages sender(String sender) {
    this.sender = sender;
    return this;
  }

  /**
   * Subject of the sender.
   * @return sender
  **/
  @ApiModelProperty(required = true, value = "Subject of the sender.")
  public String getSender() {
    return sender;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public MessageReadDetailDTO1Messages payloadType(String payloadType) {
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

  public MessageReadDetailDTO1Messages version(String version) {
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

  public MessageReadDetailDTO1Messages properties(Object properties) {
    this.properties = properties;
    return this;
  }

  /**
   * Arbitrary key-value object attached by the sender.
   * @return properties
  **/
  @ApiModelProperty(required = true, value = "Arbitrary key-value object attached by the sender.")
  public Object getProperties() {
    return properties;
  }

  public void setProperties(Object properties) {
    this.properties = properties;
  }

  public MessageReadDetailDTO1Messages payload(String payload) {
    this.payload = payload;
    return this;
  }

  /**
   * Message content.
   * @return payload
  **/
  @ApiModelProperty(required = true, value = "Message content.")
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
    MessageReadDetailDTO1Messages messageReadDetailDto1Messages = (MessageReadDetailDTO1Messages) o;
    // Compares all six fields. properties is compared with its own equals, so two maps with the
    // same entries match, while two distinct objects of a class without its own equals do not.
    return Objects.equals(this.uid, messageReadDetailDto1Messages.uid) &&
        Objects.equals(this.sender, messageReadDetailDto1Messages.sender) &&
        Objects.equals(this.payloadType, messageReadDetailDto1Messages.payloadType) &&
        Objects.equals(this.version, messageReadDetailDto1Messages.version) &&
        Objects.equals(this.properties, messageReadDetailDto1Messages.properties) &&
        Objects.equals(this.payload, messageReadDetailDto1Messages.payload);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal messages share a hash.
    return Objects.hash(uid, sender, payloadType, version, properties, payload);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageReadDetailDTO1Messages {\n");
    
    sb.append("    uid: ").append(toIndentedString(uid)).append("\n");
    sb.append("    sender: ").append(toIndentedString(sender)).append("\n");
    sb.append("    payloadType: ").append(toIndentedString(payloadType)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    // A properties map prints through its own toString. Any newline inside it, or inside the
    // payload below, is pushed four spaces in by toIndentedString.
    sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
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
    // For a payload such as "a\nb" this yields "a\n    b", so a multi-line payload stays visually
    // inside the enclosing braces.
    return o.toString().replace("\n", "\n    ");
  }

}
