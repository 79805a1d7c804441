package ch.miretec.ilp.book.ia.msg;

/**
 * Names the destination whose members are asked for, together with its owner subject. Both values
 * are given at construction and can be replaced later through the setters.
 */
public class IADestinationMembers {
	
	private String ownerSubject;
	private String destinationUid;
	
	public IADestinationMembers(String ownerSubject, String destinationUid) {
		this.ownerSubject = ownerSubject;
		this.destinationUid = destinationUid;
	}
	
	/**
	 * @return the ownerSubject
	 */
	public String getOwnerSubject() {
		return ownerSubject;
	}
	/**
	 * @param ownerSubject the ownerSubject to set
	 */
	public void setOwnerSubject(String ownerSubject) {
		this.ownerSubject = ownerSubject;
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

}
