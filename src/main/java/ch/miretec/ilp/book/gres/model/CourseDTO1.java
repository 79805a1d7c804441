/*
 * Describes one course through three string fields that Gson maps to course_id, course_reference
 * and mandant_id. Each field starts null and stays null until it is set or read from JSON.
 */
package ch.miretec.ilp.book.gres.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * A course a group requires.
 */
@ApiModel(description = "A course a group requires.")
public class CourseDTO1 {
	@SerializedName("course_id")
	private String courseId = null;

	@SerializedName("course_reference")
	private String courseReference = null;

	@SerializedName("mandant_id")
	private String mandantId = null;

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getCourseReference() {
		return courseReference;
	}

	public void setCourseReference(String courseReference) {
		this.courseReference = courseReference;
	}

	public String getMandantId() {
		return mandantId;
	}

	public void setMandantId(String mandantId) {
		this.mandantId = mandantId;
	}

	/**
	 * The string names all three fields, and concatenation shows an unset one as the word null.
	 */
	@Override
	public String toString() {
		return "CourseDTO1 {courseId=" + courseId + ", courseReference=" + courseReference + ", mandantId=" + mandantId + "}";
	}
}
