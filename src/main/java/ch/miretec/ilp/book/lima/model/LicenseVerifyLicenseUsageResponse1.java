/*
 * Holds the result of a license-usage verification as a Gson-mapped model: one global result plus
 * an optional list of per-item details. Callers build it in one of two ways. The fluent methods
 * set a field and return the same object for chaining, and the plain setters do the same without
 * chaining; Gson fills the fields directly by their serialized names. equals, hashCode and
 * toString all cover both fields, and toString nests each field's own text one indentation level
 * deeper.
 */
package ch.miretec.ilp.book.lima.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LicenseVerifyLicenseUsageResponse1 {
	
	@SerializedName("global_response")
	private GlobalResultResponse1 globalResponse = null;

	@SerializedName("license_verify_license_usage_details")
	private List<LicenseVerifyLicenseUsageDetail1> licenseVerifyLicenseUsageDetails = null;
	
	public LicenseVerifyLicenseUsageResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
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

	public LicenseVerifyLicenseUsageResponse1 licenseVerifyLicenseUsageDetails(List<LicenseVerifyLicenseUsageDetail1> licenseVerifyLicenseUsageDetails) {
		this.licenseVerifyLicenseUsageDetails = licenseVerifyLicenseUsageDetails;
		return this;
	}

	public LicenseVerifyLicenseUsageResponse1 addLicenseVerifyLicenseUsageDetailsItem(LicenseVerifyLicenseUsageDetail1 licenseVerifyLicenseUsageDetailsItem) {
		// Creates the list on the first add, so appending to a fresh object works without calling
		// the setter first.
		if (this.licenseVerifyLicenseUsageDetails == null) {
			this.licenseVerifyLicenseUsageDetails = new ArrayList<LicenseVerifyLicenseUsageDetail1>();
		}
		this.licenseVerifyLicenseUsageDetails.add(licenseVerifyLicenseUsageDetailsItem);
		return this;
	}

	@ApiModelProperty("")
	public List<LicenseVerifyLicenseUsageDetail1> getLicenseVerifyLicenseUsageDetails() {
		return licenseVerifyLicenseUsageDetails;
	}

	public void setLicenseVerifyLicenseUsageDetails(List<LicenseVerifyLicenseUsageDetail1> licenseVerifyLicenseUsageDetails) {
		this.licenseVerifyLicenseUsageDetails = licenseVerifyLicenseUsageDetails;
	}

	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		// Compares exact classes rather than using instanceof, so an instance of a subclass never
		// equals an instance of this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		LicenseVerifyLicenseUsageResponse1 licenseVerifyLicenseUsageResponse = (LicenseVerifyLicenseUsageResponse1) o;
		return Objects.equals(this.globalResponse, licenseVerifyLicenseUsageResponse.globalResponse) &&
				Objects.equals(this.licenseVerifyLicenseUsageDetails, licenseVerifyLicenseUsageResponse.licenseVerifyLicenseUsageDetails);
	}

	@Override
	public int hashCode() {
		return Objects.hash(globalResponse, licenseVerifyLicenseUsageDetails);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class LicenseVerifyLicenseUsageResponse1 {\n");
		sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
		sb.append("    licenseVerifyLicenseUsageDetails: ").append(toIndentedString(licenseVerifyLicenseUsageDetails)).append("\n");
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
		// Re-indents nested text so "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n
		// }", which places the inner block one level under its field label.
		return o.toString().replace("\n", "\n    ");
	}
	
}
