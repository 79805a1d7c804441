/*
 * Gson model with a single field: the uid of a destination to look up, sent as destination_uid.
 * The field starts null, and toString prints it as it is.
 */
package ch.miretec.ilp.book.msg.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Looks a destination up by its uid.
 */
@ApiModel(description = "Looks a destination up by its uid.")
public class DestinationDiscoverDTO1Uid {
	@SerializedName("destination_uid")
	private String destinationUid = null;

	public String getDestinationUid() {
		return destinationUid;
	}

	public void setDestinationUid(String destinationUid) {
		this.destinationUid = destinationUid;
	}

	@Override
	public String toString() {
		return "DestinationDiscoverDTO1Uid {destinationUid=" + destinationUid + "}";
	}
}
