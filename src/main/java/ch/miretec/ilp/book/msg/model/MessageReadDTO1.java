package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Request object used to read a message from a destination.
 */
@ApiModel(description = "Request object used to read a message from a destination.")

public class MessageReadDTO1   {
  
  /**
   * Optional here, while receiverIdentity and destinationUid are marked required. All five fields
   * start null and no setter checks its argument.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * Nested object written under "receiver_identity". Equality depends on IdentityDTO1's own
   * equals.
   */
  @SerializedName("receiver_identity")
  private IdentityDTO1 receiverIdentity = null;

  @SerializedName("destination_uid")
  private String destinationUid = null;

  /**
   * A default Gson instance omits null fields, so an unset selector leaves no "selector" key in
   * the JSON.
   */
  @SerializedName("selector")
  private String selector = null;

  /**
   * Held as plain text; nothing here checks that it names a known IDP.
   */
  @SerializedName("map_subject_to_idp")
  private String mapSubjectToIdp = null;

  /**
   * Chainable setter; each such method returns this and overwrites the field even with null.
   */
  public MessageReadDTO1 dtoId(String dtoId) {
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

  public MessageReadDTO1 receiverIdentity(IdentityDTO1 receiverIdentity) {
    this.receiverIdentity = receiverIdentity;
    return this;
  }

   /**
   * Who receives the messages.
   * @return receiverIdentity
  **/
  @ApiModelProperty(required = true, value = "Who receives the messages.")
  public IdentityDTO1 getReceiverIdentity() {
    return receiverIdentity;
  }

  public void setReceiverIdentity(IdentityDTO1 receiverIdentity) {
    this.receiverIdentity = receiverIdentity;
  }

  public MessageReadDTO1 destinationUid(String destinationUid) {
    this.destinationUid = destinationUid;
    return this;
  }

   /**
   * The destination where we want to read messages from.
   * @return destinationUid
  **/
  @ApiModelProperty(required = true, value = "The destination where we want to read messages from.")
  public String getDestinationUid() {
    return destinationUid;
  }

  public void setDestinationUid(String destinationUid) {
    this.destinationUid = destinationUid;
  }

  public MessageReadDTO1 selector(String selector) {
    this.selector = selector;
    return this;
  }

   /**
   * Can be used to fetch only specific messages. Not yet implemented!
   * @return selector
  **/
  @ApiModelProperty(value = "Can be used to fetch only specific messages. Not yet implemented!")
  public String getSelector() {
    return selector;
  }

  public void setSelector(String selector) {
    this.selector = selector;
  }

  public MessageReadDTO1 mapSubjectToIdp(String mapSubjectToIdp) {
    this.mapSubjectToIdp = mapSubjectToIdp;
    return this;
  }

   /**
   * Can be used to let the broker convert the IA subject of the message sender to a specific IDP subject. When not specified, the message sender will always be an IA subject. 
   * @return mapSubjectToIdp
  **/
  @ApiModelProperty(value = "Can be used to let the broker convert the IA subject of the message sender to a specific IDP subject. When not specified, the message sender will always be an IA subject. ")
  public String getMapSubjectToIdp() {
    return mapSubjectToIdp;
  }

  public void setMapSubjectToIdp(String mapSubjectToIdp) {
    this.mapSubjectToIdp = mapSubjectToIdp;
  }

  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MessageReadDTO1 messageReadDto1 = (MessageReadDTO1) o;
    // Compares all five fields, including the optional ones, so two reads differing only in
    // selector are not equal.
    return Objects.equals(this.dtoId, messageReadDto1.dtoId) &&
        Objects.equals(this.receiverIdentity, messageReadDto1.receiverIdentity) &&
        Objects.equals(this.destinationUid, messageReadDto1.destinationUid) &&
        Objects.equals(this.selector, messageReadDto1.selector) &&
        Objects.equals(this.mapSubjectToIdp, messageReadDto1.mapSubjectToIdp);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals; changing a field after insertion into a HashSet moves
    // its hash.
    return Objects.hash(dtoId, receiverIdentity, destinationUid, selector, mapSubjectToIdp);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MessageReadDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    // A multi-line identity string is indented one more level by toIndentedString.
    sb.append("    receiverIdentity: ").append(toIndentedString(receiverIdentity)).append("\n");
    sb.append("    destinationUid: ").append(toIndentedString(destinationUid)).append("\n");
    sb.append("    selector: ").append(toIndentedString(selector)).append("\n");
    sb.append("    mapSubjectToIdp: ").append(toIndentedString(mapSubjectToIdp)).append("\n");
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
