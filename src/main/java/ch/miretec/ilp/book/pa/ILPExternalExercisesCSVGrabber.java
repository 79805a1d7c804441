/*
 * Reads CSV rows describing external exercises and turns each row into a persisted exercise with
 * one question. The inherited CSV reader drives parsing from grabURL and calls buildObject per
 * row; each call resolves course and issue, finds or creates the exercise and its first question,
 * sets the question text from a localized template or the row's text, and updates both records. A
 * row yields null, and is skipped, when it has too few columns, no exercise id can be formed, or
 * the course or issue is not found.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.pa.ParserException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.net.URL;
import java.util.Locale;

public class ILPExternalExercisesCSVGrabber extends AbstractPersistentCSVReader {

	static final int kEstimatedObjectsToParse = 300;
	static final double kLifetimeCacheHours = 0.01;
	static final int kMaxObjectsToParse = 1000;
	/**
	 * Added to each new exercise's order and used as the number of a new question, which is
	 * therefore 0.
	 */
	static final int kOrderValueBase = 0;

	/**
	 * Minimum column count a row needs before any of its values is parsed.
	 */
	private static final int kNumColumns = 10;

	private static ILogger logger = ILPLogManager.getLogger(ILPExternalExercisesCSVGrabber.class);

	private ILPExerciseDefinition exerciseDefinition;

	public ILPExternalExercisesCSVGrabber() {
	}

	@Override
	public AbstractCoreDataModel buildObject() throws DataException {
		ILPExercise exercise = null; 
		ILPQuestion question = null;
		
		try {
			if (this.getCsvReader().getColumnCount() < kNumColumns) {
				logger.info("Not enough columns in ILPExercisesCSVGrabber. Skipping");
				return null;
			}
						
			ILPCourseManager courseManager = ILPCourseManager.instance();
			
			// Parsing data
			String courseId = this.parsedValueAtColumn("A");
			String courseReference = this.parsedValueAtColumn("B");
			String issueId = this.parsedValueAtColumn("C");
			String issueReference = this.parsedValueAtColumn("D");
			String exerciseId = this.parsedValueAtColumn("F");
			Integer type = this.parsedIntAtColumn("G");
			Integer group = this.parsedIntAtColumn("H");
			String title = this.parsedValueAtColumn("I");
			String externalExerciseId = this.parsedValueAtColumn("J");
			String text = this.parsedValueAtColumn("K");
			
			// Example: issueId "I1", type 5 and external id "abc" with column F empty give
			// exerciseId "I1-5-abc"; a non-empty column F is kept as is.
			if (externalExerciseId != null && externalExerciseId.length() > 0 && (exerciseId == null || exerciseId.length() == 0)) {
				// Create an exerciseId. Will be prefixed with issueId
				exerciseId = String.format(Locale.ENGLISH, "%s-%s-%s", issueId, type, externalExerciseId);
			}
			// A title that begins with the exercise id is replaced by what
			// StringHelper.extractStringFrom_after returns for that id.
			if (title != null && exerciseId != null && title.startsWith(exerciseId)) {
				title = StringHelper.extractStringFrom_after(title, exerciseId);
			}

			if (exerciseId == null || exerciseId.length() == 0) {
				logger.warn("No exerciseId, skipping");
				return null;
			}
			
			// Fetching course
			ILPCourseDef course = null; 
			// With a course reference the course is fetched by id and reference; otherwise the
			// manager picks the most appropriate course for the id.
			if (courseReference != null && courseReference.length() > 0) 
				course = courseManager.fetchCourseWithId_reference(courseId, courseReference);
			else 
				course = courseManager.fetchMostAppropriateCourseWithId(courseId);
			if (course == null) {
				logger.warn(String.format(Locale.ENGLISH, "No course found with courseId: %s, courseReference: %s", courseId, courseReference));
				return null;
			}
			
			// Fetching issue
			ILPIssueDef issue = null;
			// Likewise for the issue: by id and issue reference when both are non-empty, else by
			// id alone, always within the course found above.
			if (issueId.length() > 0 && issueReference.length() > 0) 
				issue = courseManager.fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueReference, course.getCourseId(), course.getReference());
			else
				issue = courseManager.fetchIssueWithId_courseId_courseReference(issueId, course.getCourseId(), course.getReference());
			if (issue == null) {
				logger.warn(String.format(Locale.ENGLISH, "No issue found with issueId: %s, issueReference: %s", issueId, issueReference));
				return null;
			}
			
			// Fetching exercise
			exercise = courseManager.fetchExerciseWithId_issue_exerciseGroup(exerciseId, issue, ILPExercise.ExerciseGroup.get(group));
			if (exercise == null) {
				exercise = new ILPExercise();
				exercise.setExerciseId(exerciseId);
				exercise.setGroup(group);
				exercise.setIssue(issue);
				exercise.setExerciseDefinition(this.getExerciseDefinition());
				exercise.setReferenceNormalized(exerciseId);
				exercise.setType(type);
				exercise.setTitle(title);
				// Appends after the issue's current exercises of this group: with 4 existing,
				// order is 0 + 4 + 1 = 5.
				exercise.setOrder((int)(kOrderValueBase + courseManager.countExercisesOfIssue_exerciseGroup(issue, ILPExercise.ExerciseGroup.get(group))) + 1);
				// The resource row is created before the exercise so the exercise refers to a
				// persisted resource.
				ILPResource resource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
				ILPPersistenceManager.instance().getResourceDao().create(resource);		
				exercise.setResource(resource);
				exercise.setExerciseDefinition(this.getExerciseDefinition());
				ILPPersistenceManager.instance().getExerciseDao().create(exercise);

			} else {
				exercise.setType(type);
				exercise.setTitle(title);
			}
			
			// Fetching the question
			if (exercise.getQuestions() != null) {
				Object[] questions = exercise.getQuestions().toArray();
				if (questions != null && questions.length > 0) {	
					question = (ILPQuestion)questions[0];
				}	
			}
			if (question == null) {
				question = new ILPQuestion();
				question.setExercise(exercise);

				// The reference is the exercise's reference with the suffix "-0".
				question.setReferenceNormalized(String.format(Locale.ENGLISH, "%s-%d", exercise.getReference(), 0));
				question.setNumber(kOrderValueBase);
				ILPPersistenceManager.instance().getQuestionDao().create(question);
			}
			
			// Question text
			if (type == ILPExercise.ExerciseType.EXERCISE_TYPE_LEARNINGAPPS.getCode()) {
				String template = LocalizedString.getInstance().lookup("html.learningapps.template");
				if (template != null)
					question.setText(String.format(Locale.ENGLISH, template, externalExerciseId));
				else
					logger.error("Template not found: " + "html.learningapps.template");
			} else if (type == ILPExercise.ExerciseType.EXERCISE_TYPE_LMS.getCode()) {
				String template = LocalizedString.getInstance().lookup("html.lms.template");
				if (template != null)
					question.setText(String.format(Locale.ENGLISH, template, externalExerciseId));
				else
					logger.error("Template not found: " + "html.lms.template");
			} else if (type == ILPExercise.ExerciseType.EXERCISE_TYPE_WEBPAGE.getCode() ||
					   type == ILPExercise.ExerciseType.EXERCISE_TYPE_EXTERNAL_WEBPAGE.getCode()) {
				question.setText(text);
			} else {
				question.setText(text);
			}

			// Both updates run for new and existing records, so refreshed text, type and title are
			// saved.
			ILPPersistenceManager.instance().getQuestionDao().update(question);
			ILPPersistenceManager.instance().getExerciseDao().update(exercise);

		} catch (Exception e) {
			// Every failure is rethrown as DataException, leaving it to the inherited reader
			// whether parsing goes on.
			logger.error("Could not build object of line " + this.getLineNumber() + ": " + e);
			throw new DataException(e);
		}	
		
		// The question, not the exercise, is the object handed back to the inherited reader.
		return question;
	}

	/**
	 * Parses from a URL string without setting an exercise definition, so new exercises get
	 * whatever definition was set before.
	 */
	public void grabURL(String URLString) throws ParserException {
		super.grabWithUrlString_estimatedObjectsToParse_deleteOutdatedObjects(URLString, kEstimatedObjectsToParse, false);
	}		
	
	/**
	 * The definition is set before parsing because buildObject assigns it to every new exercise;
	 * false keeps outdated objects from being deleted.
	 */
	public void grabURL(ILPExerciseDefinition exerciseDefinition, URL url) throws ParserException {
		this.setExerciseDefinition(exerciseDefinition);
		super.grabWithUrl_estimatedObjectsToParse_deleteOutdatedObjects(url, kEstimatedObjectsToParse, false);
	}		

	public ILPExerciseDefinition getExerciseDefinition() {
		return exerciseDefinition;
	}

	public void setExerciseDefinition(ILPExerciseDefinition exerciseDefinition) {
		this.exerciseDefinition = exerciseDefinition;
	}
	
}
