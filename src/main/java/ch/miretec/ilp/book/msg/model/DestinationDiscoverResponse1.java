/*
 * Reply of discoverDestination as read by Gson. global_response holds the result for the call as a
 * whole, and destination_discover_details holds the entries found. Both fields start null and stay
 * null when the JSON lacks their key, so a caller has to check them before use.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Reply with the destinations found.
 */
@ApiModel(description = "Reply with the destinations found.")
public class DestinationDiscoverResponse1 {
	@SerializedName("global_response")
	private GlobalResultResponse1 globalResponse = null;

	@SerializedName("destination_discover_details")
	private List<DestinationDiscoverDetail1> destinationDiscoverDetails = null;

	public GlobalResultResponse1 getGlobalResponse() {
		return globalResponse;
	}

	public void setGlobalResponse(GlobalResultResponse1 globalResponse) {
		this.globalResponse = globalResponse;
	}

	public List<DestinationDiscoverDetail1> getDestinationDiscoverDetails() {
		return destinationDiscoverDetails;
	}

	public void setDestinationDiscoverDetails(List<DestinationDiscoverDetail1> destinationDiscoverDetails) {
		this.destinationDiscoverDetails = destinationDiscoverDetails;
	}

	@Override
	public String toString() {
		// Nested objects and the list are printed through their own toString.
		return "DestinationDiscoverResponse1 {globalResponse=" + globalResponse + ", destinationDiscoverDetails=" + destinationDiscoverDetails + "}";
	}
}
