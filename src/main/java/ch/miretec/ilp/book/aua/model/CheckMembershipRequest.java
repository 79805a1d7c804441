/*
 * Carries a membership check: the calling subject, a membership type string and the list of
 * subjects the action targets, each mapped to a snake_case JSON key for Gson. Unlike the other
 * fields, the subject list starts as an empty ArrayList, so addActionOnSubjectsItem can append
 * straight away. Fluent methods return this for chaining, and equals, hashCode and toString cover
 * all three fields.
 */
package ch.miretec.ilp.book.aua.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * request for checkSupportedSubjects
 **/
public class CheckMembershipRequest {

	@SerializedName("calling_subject")
	private String callingSubject = null;

	@SerializedName("membership_type")
	private String membershipType = null;

	/**
	 * Starts as an empty list rather than null, so reading or appending works before anything is
	 * assigned.
	 */
	@SerializedName("action_on_subjects")
	private List<String> actionOnSubjects = new ArrayList<String>();

	public CheckMembershipRequest callingSubject(String callingSubject) {
		this.callingSubject = callingSubject;
		return this;
	}


	/**
	 * Get callingSubject
	 * @return callingSubject
	 **/
	@ApiModelProperty(example = "AAAA-BBBB-CCCC-DDDD", required = true, value = "")
	public String getCallingSubject() {
		return callingSubject;
	}

	public void setCallingSubject(String callingSubject) {
		this.callingSubject = callingSubject;
	}

	public CheckMembershipRequest membershipType(String membershipType) {
		this.membershipType = membershipType;
		return this;
	}


	/**
	 * set membship types (publisher/vendor) to determine permission
	 * @return membershipType
	 **/
	@ApiModelProperty(example = "MaySupportVendor", required = true, value = "set membship types (publisher/vendor) to determine permission")
	public String getMembershipType() {
		return membershipType;
	}

	public void setMembershipType(String membershipType) {
		this.membershipType = membershipType;
	}

	/**
	 * Replaces the list reference outright. The caller's list is stored as given, so later changes
	 * the caller makes to it show up here.
	 */
	public CheckMembershipRequest actionOnSubjects(List<String> actionOnSubjects) {
		this.actionOnSubjects = actionOnSubjects;
		return this;
	}

	public CheckMembershipRequest addActionOnSubjectsItem(String actionOnSubjectsItem) {
		// Appends to whatever list is currently held. If actionOnSubjects or setActionOnSubjects
		// has put null here, this call throws NullPointerException, and an unmodifiable list would
		// reject the add.
		this.actionOnSubjects.add(actionOnSubjectsItem);
		return this;
	}


	/**
	 * Get actionOnSubjects
	 * @return actionOnSubjects
	 **/
	@ApiModelProperty(required = true, value = "")
	public List<String> getActionOnSubjects() {
		return actionOnSubjects;
	}

	public void setActionOnSubjects(List<String> actionOnSubjects) {
		this.actionOnSubjects = actionOnSubjects;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CheckMembershipRequest checkMembershipRequest = (CheckMembershipRequest) o;
		// Lists compare element by element in order, so subjects [a, b] and [b, a] make otherwise
		// identical requests unequal. A null field matches only null.
		return Objects.equals(this.callingSubject, checkMembershipRequest.callingSubject) &&
				Objects.equals(this.membershipType, checkMembershipRequest.membershipType) &&
				Objects.equals(this.actionOnSubjects, checkMembershipRequest.actionOnSubjects);
	}

	@Override
	public int hashCode() {
		return Objects.hash(callingSubject, membershipType, actionOnSubjects);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class CheckMembershipRequest {\n");

		sb.append("    callingSubject: ").append(toIndentedString(callingSubject)).append("\n");
		sb.append("    membershipType: ").append(toIndentedString(membershipType)).append("\n");
		sb.append("    actionOnSubjects: ").append(toIndentedString(actionOnSubjects)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces
	 * (except the first line).
	 */
	private String toIndentedString(Object o) {
		if (o == null) {
			return "null";
		}
		// Indents continuation lines by four spaces. A list of strings prints on one line as [x,
		// y], so only multi-line values change.
		return o.toString().replace("\n", "\n    ");
	}
}
