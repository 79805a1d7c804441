/*
 * Gives the name and required courses of a new group; groupsCreateNew posts it. Both fields start
 * null and map to name and required_courses.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * A group to create.
 */
@ApiModel(description = "A group to create.")
public class GroupsCreateNewRequest1 {
	@SerializedName("name")
	private String name = null;

	/**
	 * Takes the same CourseDTO1 elements that replies carry under required_courses.
	 */
	@SerializedName("required_courses")
	private List<CourseDTO1> requiredCourses = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<CourseDTO1> getRequiredCourses() {
		return requiredCourses;
	}

	/**
	 * The list is stored as passed; there is no add-item helper here.
	 */
	public void setRequiredCourses(List<CourseDTO1> requiredCourses) {
		this.requiredCourses = requiredCourses;
	}

	@Override
	public String toString() {
		return "GroupsCreateNewRequest1 {name=" + name + ", requiredCourses=" + requiredCourses + "}";
	}
}
