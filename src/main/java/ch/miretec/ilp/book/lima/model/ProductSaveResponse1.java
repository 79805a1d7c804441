/*
 * Reports the outcome of a batch product save as a Gson-mapped model: one overall result plus an
 * optional list of per-product details, each pairing a result with its save input. The details
 * list is created on the first added item. equals, hashCode and toString cover both fields and
 * reach into the details' own implementations.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProductSaveResponse1 {
	
	@SerializedName("global_response")
	private GlobalResultResponse1 globalResponse = null;

	/**
	 * Null until set or first appended to. A response with no details returns null from the getter
	 * and does not equal one holding an empty list.
	 */
	@SerializedName("product_save_details")
	private List<ProductSaveDetail1> productSaveDetails = null;
	
	public ProductSaveResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
		return this;
	}

	@ApiModelProperty(required = true, value = "")
	public GlobalResultResponse1 getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
	}

	public ProductSaveResponse1 productSaveDetails(List<ProductSaveDetail1> productSaveDetails) {
		this.productSaveDetails = productSaveDetails;
		return this;
	}

	public ProductSaveResponse1 addProductSaveDetailsItem(ProductSaveDetail1 productSaveDetailsItem) {
		// Creating the list here lets callers append without calling the setter first; after that
		// the same ArrayList keeps growing in call order.
		if (this.productSaveDetails == null) {
			this.productSaveDetails = new ArrayList<ProductSaveDetail1>();
		}
		this.productSaveDetails.add(productSaveDetailsItem);
		return this;
	}

	@ApiModelProperty("")
	public List<ProductSaveDetail1> getProductSaveDetails() {
		return productSaveDetails;
	}

	public void setProductSaveDetails(List<ProductSaveDetail1> productSaveDetails) {
		this.productSaveDetails = productSaveDetails;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ProductSaveResponse1 productSaveResponse = (ProductSaveResponse1) o;
		return Objects.equals(this.globalResponse, productSaveResponse.globalResponse) &&
				Objects.equals(this.productSaveDetails, productSaveResponse.productSaveDetails);
	}

	@Override
	public int hashCode() {
		return Objects.hash(globalResponse, productSaveDetails);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ProductSaveResponse1 {\n");
		sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
		// A List's toString joins its items as [a, b]. toIndentedString then shifts each item's
		// multi-line text four spaces.
		sb.append("    productSaveDetails: ").append(toIndentedString(productSaveDetails)).append("\n");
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
