/*
 * Groups everything needed to save one product into a single Gson-mapped model: a correlation id,
 * the product itself, optional license configuration defaults and optional order system details.
 * The nested objects are stored by reference, so later changes to them show through this wrapper.
 * equals and hashCode delegate to the nested objects' own implementations, which makes comparison
 * deep across the product tree. toString embeds each nested object's text one level indented.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class ProductSaveDTO1 {
	
	/**
	 * DTO identifier to correlate
	**/
	@SerializedName("dto_id")
	private String dtoId = null;

	/**
	 * Declared required in the Swagger metadata, yet it starts null until a product is assigned or
	 * deserialized.
	 */
	@SerializedName("product_dto")
	private ProductDTO1 productDto = null;

	@SerializedName("license_config_defaults_dto")
	private LicenseConfigDefaultsDTO1 licenseConfigDefaultsDto = null;

	@SerializedName("order_system_dto")
	private OrderSystemDTO1 orderSystemDto = null;
	
	public ProductSaveDTO1 dtoId(String dtoId) {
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

	/**
	 * Stores the given reference without copying it and returns this, so the call can chain with
	 * the other fluent setters.
	 */
	public ProductSaveDTO1 productDto(ProductDTO1 productDto) {
		this.productDto = productDto;
		return this;
	}

	@ApiModelProperty(required = true, value = "")
	public ProductDTO1 getProductDto() {
		return productDto;
	}

	public void setProductDto(ProductDTO1 productDto) {
		this.productDto = productDto;
	}

	public ProductSaveDTO1 licenseConfigDefaultsDto(LicenseConfigDefaultsDTO1 licenseConfigDefaultsDto) {
		this.licenseConfigDefaultsDto = licenseConfigDefaultsDto;
		return this;
	}

	@ApiModelProperty("")
	public LicenseConfigDefaultsDTO1 getLicenseConfigDefaultsDto() {
		return licenseConfigDefaultsDto;
	}

	public void setLicenseConfigDefaultsDto(LicenseConfigDefaultsDTO1 licenseConfigDefaultsDto) {
		this.licenseConfigDefaultsDto = licenseConfigDefaultsDto;
	}

	public ProductSaveDTO1 orderSystemDto(OrderSystemDTO1 orderSystemDto) {
		this.orderSystemDto = orderSystemDto;
		return this;
	}

	/**
	 * Details of the order system
	 * @return orderSystemDto
	**/
	@ApiModelProperty("")
	public OrderSystemDTO1 getOrderSystemDto() {
		return orderSystemDto;
	}

	public void setOrderSystemDto(OrderSystemDTO1 orderSystemDto) {
		this.orderSystemDto = orderSystemDto;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ProductSaveDTO1 productSaveDto = (ProductSaveDTO1) o;
		// Compares nested objects with their own equals, so two wrappers holding distinct but
		// field-equal ProductDTO1 instances count as equal.
		return Objects.equals(this.dtoId, productSaveDto.dtoId) &&
				Objects.equals(this.productDto, productSaveDto.productDto) &&
				Objects.equals(this.licenseConfigDefaultsDto, productSaveDto.licenseConfigDefaultsDto) &&
				Objects.equals(this.orderSystemDto, productSaveDto.orderSystemDto);
	}

	@Override
	public int hashCode() {
		// The hash combines the nested objects' hashCodes. Changing a nested product after this
		// wrapper goes into a HashSet or HashMap key therefore changes its hash.
		return Objects.hash(dtoId, productDto, licenseConfigDefaultsDto, orderSystemDto);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ProductSaveDTO1 {\n");
		sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
		// The product's own field lines gain four extra spaces here, so they print nested under
		// the productDto label.
		sb.append("    productDto: ").append(toIndentedString(productDto)).append("\n");
		sb.append("    licenseConfigDefaultsDto: ").append(toIndentedString(licenseConfigDefaultsDto)).append("\n");
		sb.append("    orderSystemDto: ").append(toIndentedString(orderSystemDto)).append("\n");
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
