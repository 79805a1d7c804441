/*
 * Holds only the list of courses a group requires, which Gson maps to required_courses. The list
 * starts null rather than empty.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * The courses a group requires.
 */
@ApiModel(description = "The courses a group requires.")
public class GroupCourseInfoDTO1 {
	@SerializedName("required_courses")
	private List<CourseDTO1> requiredCourses = null;

	/**
	 * Returns the stored list itself, so changes made through it alter this object.
	 */
	public List<CourseDTO1> getRequiredCourses() {
		return requiredCourses;
	}

	public void setRequiredCourses(List<CourseDTO1> requiredCourses) {
		this.requiredCourses = requiredCourses;
	}

	@Override
	public String toString() {
		return "GroupCourseInfoDTO1 {requiredCourses=" + requiredCourses + "}";
	}
}
