package ch.miretec.ilp.book.ia.msg;

import ch.miretec.ilp.book.msg.model.DestinationMembersDetailDTO1Members;

/**
 * Describes one member of a destination: its subject, permission and state. Both enum types come
 * from DestinationMembersDetailDTO1Members. Only the full constructor exists, so all three values
 * are supplied together when an entry is made.
 */
public class IADestinationMembersResult {

	private String iaSubject;
	private DestinationMembersDetailDTO1Members.PermissionsEnum permission;
	private DestinationMembersDetailDTO1Members.StateEnum state;

	public IADestinationMembersResult(String iaSubject, DestinationMembersDetailDTO1Members.PermissionsEnum permission, DestinationMembersDetailDTO1Members.StateEnum state) {
		this.iaSubject = iaSubject;
		this.permission = permission;
		this.state = state;
	}

	/**
	 * @return the iaSubject
	 */
	public String getIaSubject() {
		return iaSubject;
	}

	/**
	 * @param iaSubject the iaSubject to set
	 */
	public void setIaSubject(String iaSubject) {
		this.iaSubject = iaSubject;
	}

	/**
	 * @return the permission
	 */
	public DestinationMembersDetailDTO1Members.PermissionsEnum getPermission() {
		return permission;
	}

	/**
	 * @param permission the permission to set
	 */
	public void setPermission(DestinationMembersDetailDTO1Members.PermissionsEnum permission) {
		this.permission = permission;
	}

	/**
	 * @return the state
	 */
	public DestinationMembersDetailDTO1Members.StateEnum getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(DestinationMembersDetailDTO1Members.StateEnum state) {
		this.state = state;
	}

}
