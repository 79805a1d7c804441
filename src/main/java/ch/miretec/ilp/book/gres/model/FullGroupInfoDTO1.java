/*
 * Bundles a group with its required courses, its memberships and its transactions, each of those
 * paired with sharing data, into one object. Gson maps each part to its snake_case key. Every part
 * starts null, so on a read a key missing from the JSON stays null rather than becoming an empty
 * list, and callers must check for null before looping.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * A group with courses, memberships and transactions, for the migration.
 */
@ApiModel(description = "A group with courses, memberships and transactions, for the migration.")
public class FullGroupInfoDTO1 {
	/**
	 * A nested GroupDTO1 that Gson reads and writes as the object under group_dto.
	 */
	@SerializedName("group_dto")
	private GroupDTO1 groupDto = null;

	/**
	 * Uses the same CourseDTO1 element type as GroupCourseInfoDTO1 and GroupsCreateNewRequest1.
	 */
	@SerializedName("required_courses")
	private List<CourseDTO1> requiredCourses = null;

	@SerializedName("memberships")
	private List<MembershipDTO1> memberships = null;

	/**
	 * Each entry pairs one transaction with its sharing information through
	 * TransactionSharingsCompoundDTO1.
	 */
	@SerializedName("transaction_infos")
	private List<TransactionSharingsCompoundDTO1> transactionInfos = null;

	public GroupDTO1 getGroupDto() {
		return groupDto;
	}

	public void setGroupDto(GroupDTO1 groupDto) {
		this.groupDto = groupDto;
	}

	public List<CourseDTO1> getRequiredCourses() {
		return requiredCourses;
	}

	/**
	 * The caller's list is stored itself, not copied, so later changes to that list show up in
	 * this object.
	 */
	public void setRequiredCourses(List<CourseDTO1> requiredCourses) {
		this.requiredCourses = requiredCourses;
	}

	public List<MembershipDTO1> getMemberships() {
		return memberships;
	}

	public void setMemberships(List<MembershipDTO1> memberships) {
		this.memberships = memberships;
	}

	public List<TransactionSharingsCompoundDTO1> getTransactionInfos() {
		return transactionInfos;
	}

	public void setTransactionInfos(List<TransactionSharingsCompoundDTO1> transactionInfos) {
		this.transactionInfos = transactionInfos;
	}

	/**
	 * Nested objects and lists print through their own toString, so the whole tree appears in one
	 * string.
	 */
	@Override
	public String toString() {
		return "FullGroupInfoDTO1 {groupDto=" + groupDto + ", requiredCourses=" + requiredCourses + ", memberships=" + memberships + ", transactionInfos=" + transactionInfos + "}";
	}
}
