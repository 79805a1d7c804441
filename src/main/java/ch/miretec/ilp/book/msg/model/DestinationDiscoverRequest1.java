/*
 * Request body of discoverDestination: DestinationDiscoverDTO1 entries listed under
 * destination_discover_dtos. The list starts null. The setter keeps the caller's reference, so
 * later changes to that list show up in this request.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Destinations to look up.
 */
@ApiModel(description = "Destinations to look up.")
public class DestinationDiscoverRequest1 {
	@SerializedName("destination_discover_dtos")
	private List<DestinationDiscoverDTO1> destinationDiscoverDtos = null;

	public List<DestinationDiscoverDTO1> getDestinationDiscoverDtos() {
		return destinationDiscoverDtos;
	}

	public void setDestinationDiscoverDtos(List<DestinationDiscoverDTO1> destinationDiscoverDtos) {
		this.destinationDiscoverDtos = destinationDiscoverDtos;
	}

	@Override
	public String toString() {
		return "DestinationDiscoverRequest1 {destinationDiscoverDtos=" + destinationDiscoverDtos + "}";
	}
}
