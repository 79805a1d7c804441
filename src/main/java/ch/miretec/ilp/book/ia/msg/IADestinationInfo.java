/*
 * Holds the details of one messaging destination: its identifiers and names, the type and join
 * policy enums taken from DestinationDiscoverDetailDTO1, the owner subject and two intervals.
 * Every field is filled only through setters, and isValid then reports whether each reference
 * field is set. The two int intervals and the discovered flag are never checked there. toString
 * prints every field for logging.
 */
package ch.miretec.ilp.book.ia.msg;

import ch.miretec.ilp.book.msg.model.DestinationDiscoverDetailDTO1;

public class IADestinationInfo {

	private String uid;
	private String title;
	private String alias;
	private String domain;
	private String name;
	private DestinationDiscoverDetailDTO1.DestTypeEnum type;
	private DestinationDiscoverDetailDTO1.JoinPolicyEnum joinPolicy;
	private String ownerSubject;
	/**
	 * Defaults to 0 until set, and this class enforces no range on it.
	 */
	private int receiveInterval;
	private int sendInterval;

	/**
	 * Starts false and changes only through setDiscovered, and isValid does not look at it.
	 */
	private boolean discovered;

	/**
	 * Null check.
	 *
	 * @return true, if is valid
	 */
	public boolean isValid() {
		// Returns true only when all eight reference fields are non-null, so empty strings still
		// pass, while receiveInterval, sendInterval and discovered are skipped because primitives
		// cannot be null. For example, a destination with every string set but joinPolicy null
		// yields false.
		return this.uid != null &&
				this.title != null && this.alias != null && this.domain != null &&
				this.name != null && this.type != null &&
				this.joinPolicy != null &&
				this.ownerSubject != null;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DestinationDiscoverDetailDTO1.DestTypeEnum getType() {
		return type;
	}

	public void setType(DestinationDiscoverDetailDTO1.DestTypeEnum type) {
		this.type = type;
	}

	public DestinationDiscoverDetailDTO1.JoinPolicyEnum getJoinPolicy() {
		return joinPolicy;
	}

	public void setJoinPolicy(DestinationDiscoverDetailDTO1.JoinPolicyEnum joinPolicy) {
		this.joinPolicy = joinPolicy;
	}

	public String getOwnerSubject() {
		return ownerSubject;
	}

	public void setOwnerSubject(String ownerSubject) {
		this.ownerSubject = ownerSubject;
	}

	public int getReceiveInterval() {
		return receiveInterval;
	}

	public void setReceiveInterval(int receiveInterval) {
		this.receiveInterval = receiveInterval;
	}

	public int getSendInterval() {
		return sendInterval;
	}

	public void setSendInterval(int sendInterval) {
		this.sendInterval = sendInterval;
	}

	public boolean isDiscovered() {
		return discovered;
	}

	public void setDiscovered(boolean discovered) {
		this.discovered = discovered;
	}

	@Override
	public String toString() {
		return "IADestinationInfo [uid=" + uid + ", title=" + title + ", alias=" + alias + ", domain=" + domain
				+ ", name=" + name + ", type=" + type + ", joinPolicy=" + joinPolicy + ", ownerSubject="
				+ ownerSubject + ", receiveInterval=" + receiveInterval + ", sendInterval=" + sendInterval
				+ ", discovered=" + discovered + "]";
	}

}
