/*
 * Carries a batch of product save inputs as one Gson-mapped request with a single list, serialized
 * as product_save_dtos. Items can be appended one at a time or the whole list can be replaced.
 * equals, hashCode and toString depend only on that list.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProductSaveRequest1 {
	
	@SerializedName("product_save_dtos")
	private List<ProductSaveDTO1> productSaveDtos = new ArrayList<ProductSaveDTO1>();
	
	public ProductSaveRequest1 productSaveDtos(List<ProductSaveDTO1> productSaveDtos) {
		this.productSaveDtos = productSaveDtos;
		return this;
	}

	public ProductSaveRequest1 addProductSaveDtosItem(ProductSaveDTO1 productSaveDtosItem) {
		// Appends to whatever list is currently held, so a list passed in by the caller grows too.
		// The list must be non-null and modifiable, or add throws.
		this.productSaveDtos.add(productSaveDtosItem);
		return this;
	}

	@ApiModelProperty(required = true, value = "")
	public List<ProductSaveDTO1> getProductSaveDtos() {
		return productSaveDtos;
	}

	public void setProductSaveDtos(List<ProductSaveDTO1> productSaveDtos) {
		this.productSaveDtos = productSaveDtos;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ProductSaveRequest1 productSaveRequest = (ProductSaveRequest1) o;
		return Objects.equals(this.productSaveDtos, productSaveRequest.productSaveDtos);
	}

	@Override
	public int hashCode() {
		return Objects.hash(productSaveDtos);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ProductSaveRequest1 {\n");
		sb.append("    productSaveDtos: ").append(toIndentedString(productSaveDtos)).append("\n");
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
