package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.book.etesting.ILPETestingCredentials;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.io.Serializable;

/**
 * 
 * This class holds context information of a scenario.
 *
 */
public class ILPScenarioContext implements Serializable {
	/**
	 * Keep this value unchanged as long as serialized instances should stay readable.
	 */
	private static final long serialVersionUID = -7360500058171124994L;

	//Context
	private ILPCourseDef contextCourse;
	private ILPExercise contextExercise;
	private ILPIssueDef contextIssue;
	private ILPTopic contextTopic;
	
	//E-testing credentials
	private ILPETestingCredentials credentials;

	//This indicates if the rating has been submitted successfully.  
	private boolean ratingSubmitSuccessful = false;

	// --- Context access methods
	//Course
	public boolean hasContextCourse() {
		// Each has method is a plain null check on its field. The issue has no such method.
		return this.contextCourse != null;
	}

	public void setContextCourse(ILPCourseDef contextCourse) {
		this.contextCourse = contextCourse;
	}

	public ILPCourseDef getContextCourse() {
		return contextCourse;
	}

	//Issue
	public ILPIssueDef getContextIssue() {
		return this.contextIssue;
	}
	
	public void setContextIssue(ILPIssueDef issue)
	{
		this.contextIssue = issue;
	}

	//Topic
	public boolean hasContextTopic() {
		return this.contextTopic != null;
	}

	public void setContextTopic(ILPTopic contextTopic) {
		this.contextTopic = contextTopic;
	}

	public ILPTopic getContextTopic() {
		return contextTopic;
	}

	//Exercise
	public boolean hasContextExercise() {
		return this.contextExercise != null;
	}

	public void setContextExercise(ILPExercise contextExercise) {
		this.contextExercise = contextExercise;
	}

	public ILPExercise getContextExercise() {
		return contextExercise;
	}

	/**
	 * 
	 * @return true if a course, topic or exercise has been defined.
	 */
	public boolean hasAnyContextDefined() {
		// The issue is not checked here, so a context holding only an issue counts as having
		// nothing defined.
		return getContextCourse() != null ||
				getContextTopic() != null ||
				getContextExercise() != null;	
	}

	/**
	 * 
	 * @return true if test credentials are set.
	 */
	public boolean hasCredentials() {
		return this.credentials != null;
	}

	/**
	 * 
	 * @return The test credentials.
	 */
	public ILPETestingCredentials getCredentials() {
		return this.credentials;
	}

	public void setCredentials(ILPETestingCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * 
	 * @return true if the scenario rating was successfully submitted.
	 */
	public boolean isRatingSubmitSuccessful() {
		return this.ratingSubmitSuccessful;
	}

	public void setRatingSubmitSuccessful(boolean ratingSubmitSuccessful) {
		this.ratingSubmitSuccessful = ratingSubmitSuccessful;
	}

	@Override
	public String toString() {
		// Only the credentials and the submit flag appear. Course, issue, topic and exercise are
		// left out of the string.
		return "ILPScenarioContext [" +
				"credentials=" + credentials +
				", ratingSubmitSuccessful=" + ratingSubmitSuccessful +
				']';
	}
}
