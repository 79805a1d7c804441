package ch.miretec.ilp.book.ia.msg;

import ch.miretec.ilp.book.msg.model.DestinationJoinResolveDTO1;

/**
 * Holds the answer to one join request: the owner, the member, the destination and the result,
 * typed with the resolve DTO's enum. There is no empty constructor, so all four values are handed
 * in at creation. Any of them may still be null if the caller passes null.
 */
public class IADestinationJoinResolve {

	private String ownerSubject;
	private String memberSubject;
	private String destinationUid;
	private DestinationJoinResolveDTO1.ResultEnum requestResult;

	public IADestinationJoinResolve(String ownerSubject, String memberSubject, String destinationUid, DestinationJoinResolveDTO1.ResultEnum requestResult) {
		this.ownerSubject = ownerSubject;
		this.memberSubject = memberSubject;
		this.destinationUid = destinationUid;
		this.requestResult = requestResult;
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
	 * @return the memberSubject
	 */
	public String getMemberSubject() {
		return memberSubject;
	}

	/**
	 * @param memberSubject the memberSubject to set
	 */
	public void setMemberSubject(String memberSubject) {
		this.memberSubject = memberSubject;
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
	 * @return the requestResult
	 */
	public DestinationJoinResolveDTO1.ResultEnum getRequestResult() {
		return requestResult;
	}

	/**
	 * @param requestResult the requestResult to set
	 */
	public void setRequestResult(DestinationJoinResolveDTO1.ResultEnum requestResult) {
		this.requestResult = requestResult;
	}

}
