/*
 * Pairs a destination uid with a permission enum from DestinationJoinDTO1. It is built either
 * empty and filled through the setters, or in one step through the two-argument constructor.
 * Neither path checks for null, and toString prints both fields.
 */
package ch.miretec.ilp.book.ia.msg;

import ch.miretec.ilp.book.msg.model.DestinationJoinDTO1;

public class IADestinationJoin {

	private String destinationUid;
	private DestinationJoinDTO1.PermissionsEnum permission;

	/**
	 * Leaves both fields null until the setters are called.
	 */
	public IADestinationJoin() {
	}

	public IADestinationJoin(String destinationUid, DestinationJoinDTO1.PermissionsEnum permission) {
		this.destinationUid = destinationUid;
		this.permission = permission;
	}

	/**
	 * @return the destinationUid
	 */
	public String getDestinationUid() {
		return destinationUid;
	}

	/**
	 * @param destinationUid the destinationUid to set
	 */
	public void setDestinationUid(String destinationUid) {
		this.destinationUid = destinationUid;
	}

	/**
	 * @return the permission
	 */
	public DestinationJoinDTO1.PermissionsEnum getPermission() {
		return permission;
	}

	/**
	 * @param permission the permission to set
	 */
	public void setPermission(DestinationJoinDTO1.PermissionsEnum permission) {
		this.permission = permission;
	}

	@Override
	public String toString() {
		return "IADestinationJoin [destinationUid=" + destinationUid + ", permission=" + permission + "]";
	}
}
