package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Product as exchanged with the API. Every field is a plain string, including those holding fixed
 * codes, so values outside the listed sets are kept unchanged on assignment. All comparisons in
 * equals are case-sensitive.
 */
public class ProductDTO1 {
	
	/**
	 * DTO identifier to correlate
	**/
	@SerializedName("dto_id")
	private String dtoId = null;

	/**
	 * UUID of product
	**/
	@SerializedName("product_reference")
	private String productReference = null;

	/**
	 * Type of the product.
	**/
	@SerializedName("product_type")
	private String productType = null;

	/**
	 * Title of product
	**/
	@SerializedName("title")
	private String title = null;

	/**
	 * Identifier of the mandant/publisher of product.
	**/
	@SerializedName("mandant_identifier")
	private String mandantIdentifier = null;

	/**
	 * File identifier for mandant configuration belonging to this product.
	**/
	@SerializedName("mandant_config_file_reference")
	private String mandantConfigFileReference = null;

	/**
	 * Security of license.
	**/
	@SerializedName("license_policy")
	private String licensePolicy = null;

	/**
	 * State of the product.
	**/
	@SerializedName("product_state")
	private String productState = null;

	/**
	 * Refers to the parent product. As for the API, 'parent' contains a string similar to the 'productReference'. In the database of LIMA it will be a primary key of the parent product
	**/
	@SerializedName("parent")
	private String parent = null;
	
	/**
	 * The dtoId takes part in equals and hashCode. Two products with identical data but different
	 * dtoIds are therefore not equal.
	 */
	public ProductDTO1 dtoId(String dtoId) {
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
	 * Marked required for the API, but the setter accepts null.
	 */
	public ProductDTO1 productReference(String productReference) {
		this.productReference = productReference;
		return this;
	}

	/**
	 * UUID of product
	 * @return productReference
	**/
	@ApiModelProperty(example = "P31fd12e", required = true, value = "UUID of product")
	public String getProductReference() {
		return productReference;
	}

	public void setProductReference(String productReference) {
		this.productReference = productReference;
	}

	/**
	 * Expected to be one of the six EPRODUCT_TYPE_ codes listed on the getter. Any other string,
	 * including a different spelling or case, is stored unchanged.
	 */
	public ProductDTO1 productType(String productType) {
		this.productType = productType;
		return this;
	}

	/**
	 * Type of the product.
	 * @return productType
	**/
	@ApiModelProperty(example = "EPRODUCT_TYPE_COURSE", required = true, value = "Type of the product. One of: [EPRODUCT_TYPE_COURSE, EPRODUCT_TYPE_ISSUE, EPRODUCT_TYPE_TOPIC, EPRODUCT_TYPE_EXERCISE, EPRODUCT_TYPE_ASSET, EPRODUCT_TYPE_PERMISSION]")
	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public ProductDTO1 title(String title) {
		this.title = title;
		return this;
	}

	/**
	 * Title of product
	 * @return title
	**/
	@ApiModelProperty(example = "Communication 1", value = "Title of product")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The mandant identifier is marked required, yet nothing here enforces it.
	 */
	public ProductDTO1 mandantIdentifier(String mandantIdentifier) {
		this.mandantIdentifier = mandantIdentifier;
		return this;
	}

	/**
	 * Identifier of the mandant/publisher of product.
	 * @return mandantIdentifier
	**/
	@ApiModelProperty(example = "EXMP-etc", required = true, value = "Identifier of the mandant/publisher of product.")
	public String getMandantIdentifier() {
		return mandantIdentifier;
	}

	public void setMandantIdentifier(String mandantIdentifier) {
		this.mandantIdentifier = mandantIdentifier;
	}

	public ProductDTO1 mandantConfigFileReference(String mandantConfigFileReference) {
		this.mandantConfigFileReference = mandantConfigFileReference;
		return this;
	}

	/**
	 * File identifier for mandant configuration belonging to this product.
	 * @return mandantConfigFileReference
	**/
	@ApiModelProperty(example = "F221a", value = "File identifier for mandant configuration belonging to this product.")
	public String getMandantConfigFileReference() {
		return mandantConfigFileReference;
	}

	public void setMandantConfigFileReference(String mandantConfigFileReference) {
		this.mandantConfigFileReference = mandantConfigFileReference;
	}

	/**
	 * Expected to be LICENSE_POLICY_GRANTED, LICENSE_POLICY_RESTRICTED or
	 * LICENSE_POLICY_UNRESTRICTED. The value is not checked.
	 */
	public ProductDTO1 licensePolicy(String licensePolicy) {
		this.licensePolicy = licensePolicy;
		return this;
	}

	/**
	 * Security of license.
	 * @return licensePolicy
	**/
	@ApiModelProperty(example = "LICENSE_POLICY_GRANTED", required = true, value = "Security of license. One of: [LICENSE_POLICY_GRANTED, LICENSE_POLICY_RESTRICTED, LICENSE_POLICY_UNRESTRICTED]")
	public String getLicensePolicy() {
		return licensePolicy;
	}

	public void setLicensePolicy(String licensePolicy) {
		this.licensePolicy = licensePolicy;
	}

	/**
	 * Expected to be PRODUCT_STATE_ACTIVE or PRODUCT_STATE_INACTIVE. The value is not checked.
	 */
	public ProductDTO1 productState(String productState) {
		this.productState = productState;
		return this;
	}

	/**
	 * State of the product.
	 * @return productState
	**/
	@ApiModelProperty(example = "PRODUCT_STATE_ACTIVE", required = true, value = "State of the product. One of: [PRODUCT_STATE_ACTIVE, PRODUCT_STATE_INACTIVE]")
	public String getProductState() {
		return productState;
	}

	public void setProductState(String productState) {
		this.productState = productState;
	}

	/**
	 * Holds a reference string in the form of productReference, not a nested ProductDTO1. Because
	 * of this, equals, hashCode and toString never walk up to the parent product.
	 */
	public ProductDTO1 parent(String parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * Refers to the parent product. As for the API, 'parent' contains a string similar to the 'productReference'. In the database of LIMA it will be a primary key of the parent product
	 * @return parent
	**/
	@ApiModelProperty(example = "Pc14", value = "Refers to the parent product. As for the API, 'parent' contains a string similar to the 'productReference'. In the database of LIMA it will be a primary key of the parent product")
	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ProductDTO1 productDto = (ProductDTO1) o;
		// All nine fields take part here, in the same order as in hashCode. A new field has to be
		// added to equals, hashCode and toString together, or equal objects may hash differently.
		return Objects.equals(this.dtoId, productDto.dtoId) &&
				Objects.equals(this.productReference, productDto.productReference) &&
				Objects.equals(this.productType, productDto.productType) &&
				Objects.equals(this.title, productDto.title) &&
				Objects.equals(this.mandantIdentifier, productDto.mandantIdentifier) &&
				Objects.equals(this.mandantConfigFileReference, productDto.mandantConfigFileReference) &&
				Objects.equals(this.licensePolicy, productDto.licensePolicy) &&
				Objects.equals(this.productState, productDto.productState) &&
				Objects.equals(this.parent, productDto.parent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dtoId, productReference, productType, title, mandantIdentifier, mandantConfigFileReference, licensePolicy, productState, parent);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class ProductDTO1 {\n");
		sb.append("    dtoId: ").append(toIndentedString(dtoId)).append("\n");
		sb.append("    productReference: ").append(toIndentedString(productReference)).append("\n");
		sb.append("    productType: ").append(toIndentedString(productType)).append("\n");
		sb.append("    title: ").append(toIndentedString(title)).append("\n");
		sb.append("    mandantIdentifier: ").append(toIndentedString(mandantIdentifier)).append("\n");
		sb.append("    mandantConfigFileReference: ").append(toIndentedString(mandantConfigFileReference)).append("\n");
		sb.append("    licensePolicy: ").append(toIndentedString(licensePolicy)).append("\n");
		sb.append("    productState: ").append(toIndentedString(productState)).append("\n");
		sb.append("    parent: ").append(toIndentedString(parent)).append("\n");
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
		// A string field containing line breaks, such as a title, gets its continuation lines
		// indented under the field name.
		return o.toString().replace("\n", "\n    ");
	}
	
}
