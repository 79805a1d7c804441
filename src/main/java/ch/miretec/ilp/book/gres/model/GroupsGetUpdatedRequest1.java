/*
 * Carries the last synchronisation time under last_synch for groupsGetUpdated. The value starts
 * null.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Asks for the groups changed since the last synchronisation (ISO-8601).
 */
@ApiModel(description = "Asks for the groups changed since the last synchronisation (ISO-8601).")
public class GroupsGetUpdatedRequest1 {
	/**
	 * A plain string that is not checked here, so its ISO-8601 format rests on the caller.
	 */
	@SerializedName("last_synch")
	private String lastSynch = null;

	public String getLastSynch() {
		return lastSynch;
	}

	public void setLastSynch(String lastSynch) {
		this.lastSynch = lastSynch;
	}

	@Override
	public String toString() {
		return "GroupsGetUpdatedRequest1 {lastSynch=" + lastSynch + "}";
	}
}
