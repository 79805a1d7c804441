/*
 * Holds one test entry for display: a course, an issue, an exercise group and an event text, plus
 * score figures (maximum and achieved points, mark, solved and unsolved exercise counts). Callers
 * fill the score figures through setters after construction. Titles are rebuilt from the issue,
 * group and event on each call, so they follow any later setter change.
 */
package ch.miretec.ilp.book.dto;

import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;

public class ILPETestDescription {
	// -------------------------------------------
	// ATTRIBUTES
	// -------------------------------------------
	private ILPCourseDef course;
	private ILPIssueDef issue;
	private ExerciseGroup exerciseGroup;
	private String event;
	// Points
	private float maxPoints;
	private float achievedPoints;
	private float achievedMark;
	private int solvedExercises;
	private int unsolvedExercises;

	// -------------------------------------------
	// CONSTRUCTORS
	// -------------------------------------------
	public ILPETestDescription(ILPCourseDef course, ILPIssueDef issue, ExerciseGroup exerciseGroup, String eventString){
		// Only the four identifying values are set here; every score field keeps its default 0
		// until a setter is called.
		this.setCourse(course);
		this.setIssue(issue);
		this.setExerciseGroup(exerciseGroup);
		this.setEvent(eventString);
	}
	
	
	// -------------------------------------------
	// TITLE
	// -------------------------------------------
	public String getTitle(){
		// Needs a non-null issue, otherwise this throws NullPointerException.
		return this.issue.getTitle();
	}
	
	public String getFullTitle(){
		// Example: issue title "Algebra", group plural "Tests" and event "Spring" give "Algebra
		// (Tests) - Spring". A null event appears as the text "null", while a null issue or group
		// throws NullPointerException.
		return this.issue.getTitle() + " (" + this.exerciseGroup.localizedPluralName() + ") - " + this.event; 
	}
	// -------------------------------------------
	// GETTERS / SETTERS
	// -------------------------------------------
	
	public ILPCourseDef getCourse() {
		return course;
	}
	public void setCourse(ILPCourseDef course) {
		this.course = course;
	}
	public ILPIssueDef getIssue() {
		return issue;
	}
	public void setIssue(ILPIssueDef issue) {
		this.issue = issue;
	}
	public ExerciseGroup getExerciseGroup() {
		return exerciseGroup;
	}
	public void setExerciseGroup(ExerciseGroup exerciseGroup) {
		this.exerciseGroup = exerciseGroup;
	}
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public float getMaxPoints() {
		return maxPoints;
	}
	public void setMaxPoints(float maxPoints) {
		this.maxPoints = maxPoints;
	}
	public float getAchievedPoints() {
		return achievedPoints;
	}
	public void setAchievedPoints(float achievedPoints) {
		this.achievedPoints = achievedPoints;
	}
	public float getAchievedMark() {
		return achievedMark;
	}
	public void setAchievedMark(float achievedMark) {
		this.achievedMark = achievedMark;
	}

	public int getSolvedExercises() {
		return solvedExercises;
	}

	public void setSolvedExercises(int solvedExercises) {
		this.solvedExercises = solvedExercises;
	}

	public int getUnsolvedExercises() {
		return unsolvedExercises;
	}

	public void setUnsolvedExercises(int unsolvedExercises) {
		this.unsolvedExercises = unsolvedExercises;
	}
	
	@Override
	public String toString(){
		// Builds on the full title, so printing an instance whose issue or exercise group is unset
		// throws NullPointerException.
		return "ILPETestDescription: " + this.getFullTitle();
	}
}
