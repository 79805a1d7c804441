/*
 * Holds the outcome of creating destinations as a Gson-mapped object: one overall result and an
 * optional list of per-destination details, each bound to its snake_case JSON key. Fluent methods
 * set a field and return the same instance so calls can be chained, while plain setters do the
 * same without returning. equals, hashCode and toString all cover exactly the two fields, so they
 * stay consistent with each other.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Result of a destination creation: global result plus per-destination details.
 */
public class DestinationCreateResponse1   {
	
	@SerializedName("global_response")
	private GlobalResultResponse1 globalResponse = null;

	/**
	 * The list passed to destinationCreateDetails or setDestinationCreateDetails is stored as that
	 * same reference, so later calls to addDestinationCreateDetailsItem also change the caller's
	 * list.
	 */
	@SerializedName("destination_create_details")
	private List<DestinationCreateDetail1> destinationCreateDetails = null;

	public DestinationCreateResponse1 globalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
		return this;
	}

	/**
	 * Get globalResponse
	 * @return globalResponse
	 **/
	@ApiModelProperty(required = true, value = "")
	public GlobalResultResponse1 getGlobalResponse() {
		return globalResponse;
	}
	public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
	}

	public DestinationCreateResponse1 destinationCreateDetails(List<DestinationCreateDetail1> destinationCreateDetails) {
		this.destinationCreateDetails = destinationCreateDetails;
		return this;
	}

	public DestinationCreateResponse1 addDestinationCreateDetailsItem(DestinationCreateDetail1 destinationCreateDetailsItem) {
		// Creates the list lazily on the first add, so a fresh response can be filled item by item
		// without setting a list first; duplicates and null items are appended as given.
		if (this.destinationCreateDetails == null) {
			this.destinationCreateDetails = new ArrayList<DestinationCreateDetail1>();
		}
		this.destinationCreateDetails.add(destinationCreateDetailsItem);
		return this;
	}

	/**
	 * Get destinationCreateDetails
	 * @return destinationCreateDetails
	 **/
	@ApiModelProperty(value = "")
	public List<DestinationCreateDetail1> getDestinationCreateDetails() {
		return destinationCreateDetails;
	}
	public void setDestinationCreateDetails(List<DestinationCreateDetail1> destinationCreateDetails) {
		this.destinationCreateDetails = destinationCreateDetails;
	}


	@Override
	public boolean equals(java.lang.Object o) {
		if (this == o) {
			return true;
		}
		// Compares with getClass rather than instanceof, so an instance of a subclass is never
		// equal to an instance of this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DestinationCreateResponse1 destinationCreateResponse1 = (DestinationCreateResponse1) o;
		return Objects.equals(this.globalResponse, destinationCreateResponse1.globalResponse) &&
				Objects.equals(this.destinationCreateDetails, destinationCreateResponse1.destinationCreateDetails);
	}

	@Override
	public int hashCode() {
		return Objects.hash(globalResponse, destinationCreateDetails);
	}


	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class DestinationCreateResponse1 {\n");

		sb.append("    globalResponse: ").append(toIndentedString(globalResponse)).append("\n");
		sb.append("    destinationCreateDetails: ").append(toIndentedString(destinationCreateDetails)).append("\n");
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
		// Adds four spaces after each newline of a nested value's text, so for example "class A
		// {\n    x: 1\n}" becomes "class A {\n        x: 1\n    }" and sits under the parent's
		// field label.
		return o.toString().replace("\n", "\n    ");
	}
}
