/*
 * A Gson-mapped request asking for a destination's member list. It carries the correlating dto_id,
 * the owner's identity and the destination identifier. All three fields start as null and are
 * filled through the chainable methods or the setters. The same three fields drive equals,
 * hashCode and toString.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Request object to get all destination's members. Only the destination owner is allowed to send such request.")


public class DestinationMembersDTO1   {
  /**
   * Correlation id that is echoed back so the reply can be matched to this request; it is null
   * when not supplied.
   */
  @SerializedName("dto_id")
  private String dtoId = null;

  /**
   * The identity of the requester. The annotation says only the owner may ask, but that check is
   * not made in this class.
   */
  @SerializedName("owner_identity")
  private IdentityDTO1 ownerIdentity = null;

  @SerializedName("destination_uid")
  private String destinationUid = null;

  public DestinationMembersDTO1 dtoId(String dtoId) {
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


  /**
   * Stores the IdentityDTO1 by reference and returns this, e.g.
   * .ownerIdentity(id).destinationUid("d1").
   */
  public DestinationMembersDTO1 ownerIdentity(IdentityDTO1 ownerIdentity) {
    this.ownerIdentity = ownerIdentity;
    return this;
  }

   /**
   * The owner of the destination. Must be a registered subject.
   * @return ownerIdentity
  **/
  @ApiModelProperty(required = true, value = "The owner of the destination. Must be a registered subject.")
  public IdentityDTO1 getOwnerIdentity() {
    return ownerIdentity;
  }

  public void setOwnerIdentity(IdentityDTO1 ownerIdentity) {
    this.ownerIdentity = ownerIdentity;
  }


  public DestinationMembersDTO1 destinationUid(String destinationUid) {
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


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DestinationMembersDTO1 destinationMembersDTO = (DestinationMembersDTO1) o;
    // Equal only when all three fields match, with null equal to null. The identity is compared
    // through IdentityDTO1.equals.
    return Objects.equals(this.dtoId, destinationMembersDTO.dtoId) &&
        Objects.equals(this.ownerIdentity, destinationMembersDTO.ownerIdentity) &&
        Objects.equals(this.destinationUid, destinationMembersDTO.destinationUid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dtoId, ownerIdentity, destinationUid);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DestinationMembersDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    ownerIdentity: ").append(toIndentedString(ownerIdentity)).append("\n");
    sb.append("    destinationUid: ").append(toIndentedString(destinationUid)).append("\n");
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
    // Adds four spaces after each newline so a multi-line IdentityDTO1 printout stays indented
    // under "ownerIdentity:".
    return o.toString().replace("\n", "\n    ");
  }
}
