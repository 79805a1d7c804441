/*
 * Request body of joinDestination: DestinationJoinDTO1 entries under destination_join_dtos, so one
 * request can join several destinations. The list starts null, and the setter keeps the caller's
 * reference.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Destinations to join.
 */
@ApiModel(description = "Destinations to join.")
public class DestinationJoinRequest1 {
	@SerializedName("destination_join_dtos")
	private List<DestinationJoinDTO1> destinationJoinDtos = null;

	public List<DestinationJoinDTO1> getDestinationJoinDtos() {
		return destinationJoinDtos;
	}

	public void setDestinationJoinDtos(List<DestinationJoinDTO1> destinationJoinDtos) {
		this.destinationJoinDtos = destinationJoinDtos;
	}

	@Override
	public String toString() {
		return "DestinationJoinRequest1 {destinationJoinDtos=" + destinationJoinDtos + "}";
	}
}
