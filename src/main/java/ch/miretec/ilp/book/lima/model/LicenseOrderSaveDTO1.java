/*
 * Describes one license order to save: a correlation id, the order itself, its order system, a
 * product reference, an optional subject and an optional list of groups, each mapped to a
 * snake_case JSON key through Gson. Fields are filled one by one through setters or chained
 * through fluent methods that assign and return this. The group list is null until the first
 * addGroupDtosItem call creates it. All six fields take part in equals, hashCode and toString, so
 * a new field has to be added to all three to keep them consistent.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseOrderSaveDTO1   {
  @SerializedName("dto_id")
  private String dtoId = null;

  @SerializedName("license_order_dto")
  private LicenseOrderDTO1 licenseOrderDto = null;

  @SerializedName("order_system_dto")
  private OrderSystemDTO1 orderSystemDto = null;

  @SerializedName("product_reference")
  private String productReference = null;

  @SerializedName("subject")
  private String subject = null;

  @SerializedName("group_dtos")
  private List<GroupDTO1> groupDtos = null;

  public LicenseOrderSaveDTO1 dtoId(String dtoId) {
    this.dtoId = dtoId;
    return this;
  }

   /**
   * DTO identifier to correlate
   * @return dtoId
  **/
  @ApiModelProperty(example = "1o38id", value = "DTO identifier to correlate")
  public String getDtoId() {
    return dtoId;
  }

  public void setDtoId(String dtoId) {
    this.dtoId = dtoId;
  }

  public LicenseOrderSaveDTO1 licenseOrderDto(LicenseOrderDTO1 licenseOrderDto) {
    this.licenseOrderDto = licenseOrderDto;
    return this;
  }

   /**
   * Get licenseOrderDto
   * @return licenseOrderDto
  **/
  @ApiModelProperty(required = true, value = "")
  public LicenseOrderDTO1 getLicenseOrderDto() {
    return licenseOrderDto;
  }

  public void setLicenseOrderDto(LicenseOrderDTO1 licenseOrderDto) {
    this.licenseOrderDto = licenseOrderDto;
  }

  public LicenseOrderSaveDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
    this.orderSystemDto = orderSystemDto;
    return this;
  }

   /**
   * Get orderSystemDto
   * @return orderSystemDto
  **/
  @ApiModelProperty(required = true, value = "")
  public OrderSystemDTO1 getOrderSystemDto() {
    return orderSystemDto;
  }

  public void setOrderSystemDto(OrderSystemDTO1 orderSystemDto) {
    this.orderSystemDto = orderSystemDto;
  }

  public LicenseOrderSaveDTO1 productReference(String productReference) {
    this.productReference = productReference;
    return this;
  }

   /**
   * Get productReference
   * @return productReference
  **/
  @ApiModelProperty(example = "nvo4t-vq54-v3t4-tv45", required = true, value = "")
  public String getProductReference() {
    // Marked required in the annotation but stored and returned unchecked, so it stays null until
    // a caller sets it.
    return productReference;
  }

  public void setProductReference(String productReference) {
    this.productReference = productReference;
  }

  public LicenseOrderSaveDTO1 subject(String subject) {
    this.subject = subject;
    return this;
  }

   /**
   * UUID of user. Can be empty string.
   * @return subject
  **/
  @ApiModelProperty(example = "ABAA-BCBB-CDCC-DEDD", value = "UUID of user. Can be empty string.")
  public String getSubject() {
    // Here the annotation treats the subject as optional, whereas in LicenseOrderGetForUserDTO1 it
    // is required; in both, null, empty and other values pass through unchecked.
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public LicenseOrderSaveDTO1 groupDtos(List<GroupDTO1> groupDtos) {
    this.groupDtos = groupDtos;
    return this;
  }

  public LicenseOrderSaveDTO1 addGroupDtosItem(GroupDTO1 groupDtosItem) {
    // Creates the group list on first add since it starts null; a list set earlier through
    // groupDtos or the setter is appended to in place, so the caller's list changes too.
    if (this.groupDtos == null) {
      this.groupDtos = new ArrayList<GroupDTO1>();
    }
    this.groupDtos.add(groupDtosItem);
    return this;
  }

   /**
   * Get groupDtos
   * @return groupDtos
  **/
  @ApiModelProperty(value = "")
  public List<GroupDTO1> getGroupDtos() {
    // Returns the live list, not a copy, or null when no group was set or added; callers have to
    // handle both cases.
    return groupDtos;
  }

  public void setGroupDtos(List<GroupDTO1> groupDtos) {
    this.groupDtos = groupDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseOrderSaveDTO1 licenseOrderSaveDTO1 = (LicenseOrderSaveDTO1) o;
    // All six fields must match; the nested order, order system and group list compare through
    // their own equals, so group order matters and a null list never equals an empty one.
    return Objects.equals(this.dtoId, licenseOrderSaveDTO1.dtoId) &&
        Objects.equals(this.licenseOrderDto, licenseOrderSaveDTO1.licenseOrderDto) &&
        Objects.equals(this.orderSystemDto, licenseOrderSaveDTO1.orderSystemDto) &&
        Objects.equals(this.productReference, licenseOrderSaveDTO1.productReference) &&
        Objects.equals(this.subject, licenseOrderSaveDTO1.subject) &&
        Objects.equals(this.groupDtos, licenseOrderSaveDTO1.groupDtos);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields equals compares, so two equal save entries always produce the
    // same hash code.
    return Objects.hash(dtoId, licenseOrderDto, orderSystemDto, productReference, subject, groupDtos);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseOrderSaveDTO1 {\n");
    
    sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
    sb.append("    licenseOrderDto: ").append(toIndentedString(licenseOrderDto)).append("\n");
    sb.append("    orderSystemDto: ").append(toIndentedString(orderSystemDto)).append("\n");
    sb.append("    productReference: ").append(toIndentedString(productReference)).append("\n");
    sb.append("    subject: ").append(toIndentedString(subject)).append("\n");
    // A null group list prints as "null", while an empty one prints as "[]", so the output tells
    // the two cases apart.
    sb.append("    groupDtos: ").append(toIndentedString(groupDtos)).append("\n");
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
