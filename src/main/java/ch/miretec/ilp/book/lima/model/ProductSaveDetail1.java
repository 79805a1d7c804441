/*
 * Pairs the per-item result of a save with the save input it belongs to, as one Gson-mapped model
 * that fills the details list of a save response. Both fields are plain references set through the
 * fluent methods or the setters. equals, hashCode and toString cover the pair.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class ProductSaveDetail1 {
	
	/**
	 * Declared required in the Swagger metadata only; a newly constructed detail holds null here
	 * until the field is set.
	 */
	@SerializedName("detail_result_response")
	private DetailResultResponse1 detailResultResponse = null;

	@SerializedName("product_save_dto")
	private ProductSaveDTO1 productSaveDto = null;
	
	public ProductSaveDetail1 detailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
		return this;
	}

	@ApiModelProperty(required = true, value = "")
	public DetailResultResponse1 getDetailResultResponse() {
		return detailResultResponse;
	}

	public void setDetailResultResponse(DetailResultResponse1 detailResultResponse) {
		this.detailResultResponse = detailResultResponse;
	}

	public ProductSaveDetail1 productSaveDto(ProductSaveDTO1 productSaveDto) {
		this.productSaveDto = productSaveDto;
		return this;
	}

	@ApiModelProperty(required = true, value = "")
	public ProductSaveDTO1 getProductSaveDto() {
		return productSaveDto;
	}

	public void setProductSaveDto(ProductSaveDTO1 productSaveDto) {
		this.productSaveDto = productSaveDto;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ProductSaveDetail1 detail = (ProductSaveDetail1) o;
		// Equality reaches into ProductSaveDTO1.equals, so the whole nested save input is compared
		// field by field.
		return Objects.equals(this.detailResultResponse, detail.detailResultResponse) &&
				Objects.equals(this.productSaveDto, detail.productSaveDto);
	}

	@Override
	public int hashCode() {
		return Objects.hash(detailResultResponse, productSaveDto);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ProductSaveDetail1 {\n");
		sb.append("    detailResultResponse: ").append(toIndentedString(detailResultResponse)).append("\n");
		// The nested save input prints its own multi-line block, which toIndentedString shifts
		// four spaces so it nests under this label.
		sb.append("    productSaveDto: ").append(toIndentedString(productSaveDto)).append("\n");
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
