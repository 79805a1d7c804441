/*
 * Groups the result of one product order creation: a DetailResultResponse1, an
 * OrderCreateForProductDTO1 and a list of license order details. The list starts null and is
 * created on the first addLicenseOrderDetailDtosItem call, or it is replaced as a whole by the
 * fluent method or the setter. equals, hashCode and toString cover all three fields and delegate
 * to the nested objects and to the list's own equality and text form.
 */
package ch.miretec.ilp.book.osc.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Detail responses for /order/createForProduct.
 */
@ApiModel(description = "Detail responses for /order/createForProduct")
public class OrderCreateForProductDetail1 {
  @SerializedName("detail_result_response")
  private DetailResultResponse1 detailResultResponse = null;

  @SerializedName("order_create_for_product_dto")
  private OrderCreateForProductDTO1 orderCreateForProductDto = null;

  /**
   * Null until it is set or first added to, so readers must allow for null as well as an empty
   * list; in equals, null does not match an empty list.
   */
  @SerializedName("license_order_detail_dtos")
  private List<LicenseOrderDetailDTO1> licenseOrderDetailDtos = null;

  public OrderCreateForProductDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
    return this;
  }

  /**
   * Get detailResultResponse.
   *
   * @return detailResultResponse
   */
  @ApiModelProperty(required = true, value = "")
  public DetailResultResponse1 getDetailResultResponse() {
    return detailResultResponse;
  }

  public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
    this.detailResultResponse = detailResultResponse;
  }

  public OrderCreateForProductDetail1 orderCreateForProductDto(OrderCreateForProductDTO1 orderCreateForProductDto) {
    this.orderCreateForProductDto = orderCreateForProductDto;
    return this;
  }

  /**
   * Get orderCreateForProductDto.
   *
   * @return orderCreateForProductDto
   */
  @ApiModelProperty(required = true, value = "")
  public OrderCreateForProductDTO1 getOrderCreateForProductDto() {
    return orderCreateForProductDto;
  }

  public void setOrderCreateForProductDto(OrderCreateForProductDTO1 orderCreateForProductDto) {
    this.orderCreateForProductDto = orderCreateForProductDto;
  }

  /**
   * Stores the caller's list itself, not a copy, so later calls to addLicenseOrderDetailDtosItem
   * also change that caller-held list.
   */
  public OrderCreateForProductDetail1 licenseOrderDetailDtos(List<LicenseOrderDetailDTO1> licenseOrderDetailDtos) {
    this.licenseOrderDetailDtos = licenseOrderDetailDtos;
    return this;
  }

  public OrderCreateForProductDetail1 addLicenseOrderDetailDtosItem(LicenseOrderDetailDTO1 licenseOrderDetailDtosItem) {
    // Lazy creation lets items be added without calling the setter first; after two calls on a
    // fresh instance, the list holds those two items in call order.
    if (this.licenseOrderDetailDtos == null) {
      this.licenseOrderDetailDtos = new ArrayList<LicenseOrderDetailDTO1>();
    }
    // If a fixed-size or unmodifiable list was set earlier, this add throws
    // UnsupportedOperationException.
    this.licenseOrderDetailDtos.add(licenseOrderDetailDtosItem);
    return this;
  }

  /**
   * Get licenseOrderDetailDtos.
   *
   * @return licenseOrderDetailDtos
   */
  @ApiModelProperty(value = "")
  public List<LicenseOrderDetailDTO1> getLicenseOrderDetailDtos() {
    // Returns the live list, so changing it changes this object's equals and hashCode results.
    return licenseOrderDetailDtos;
  }

  public void setLicenseOrderDetailDtos(List<LicenseOrderDetailDTO1> licenseOrderDetailDtos) {
    this.licenseOrderDetailDtos = licenseOrderDetailDtos;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OrderCreateForProductDetail1 orderCreateForProductDetail1 = (OrderCreateForProductDetail1) o;
    // List equality depends on order, so the same details in a different order make two instances
    // unequal.
    return Objects.equals(this.detailResultResponse, orderCreateForProductDetail1.detailResultResponse) &&
            Objects.equals(this.orderCreateForProductDto, orderCreateForProductDetail1.orderCreateForProductDto) &&
            Objects.equals(this.licenseOrderDetailDtos, orderCreateForProductDetail1.licenseOrderDetailDtos);
  }

  @Override
  public int hashCode() {
    return Objects.hash(detailResultResponse, orderCreateForProductDto, licenseOrderDetailDtos);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OrderCreateForProductDetail1 {\n");

    sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
    sb.append("    orderCreateForProductDto: ").append(toIndentedString(orderCreateForProductDto)).append("\n");
    // When the list is an ArrayList, it prints in brackets with its elements separated by commas;
    // each element's inner line breaks are then indented by four more spaces.
    sb.append("    licenseOrderDetailDtos: ").append(toIndentedString(licenseOrderDetailDtos)).append("\n");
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
