/*
 * Exposes the exercise view's data access and behaviour switches. Answer lookups and answer
 * creation go to the course manager singleton. Saves write answers, questions and exercises
 * through the persistence manager's DAOs, then touch the exercise's issue through the course
 * manager. The remaining methods are fixed behaviour flags, plus one issue property that decides
 * whether a copy-solution button is shown. The only shared state is the static logger.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class ILPExerciseManagementStrategy extends ILPAbstractDetailViewManagementStrategy {
	
	/**
	 * Shared by every instance; only persistDrawingAnswer and showCopySolutionButton write to it.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPExerciseManagementStrategy.class);

	public ILPAnswer fetchAnswerWithType_question(AnswerType type, ILPQuestion question)	throws PersistenceException {
		return ILPCourseManager.instance().fetchAnswerWithType_question(type, question);
	}
	
	public List<ILPAnswer> fetchAnswersWithType_question(AnswerType type, AbstractCoreDataModel question)	throws PersistenceException {
		return ILPCourseManager.instance().fetchAnswersWithType_question(type, question);
	}
	
	public List<ILPAnswer> fetchAnswersWithType_question_deleted(AnswerType type, ILPQuestion question, boolean deleteFlag) throws PersistenceException {
		return ILPCourseManager.instance().fetchAnswersWithType_question_deleted(type, question, deleteFlag);
	}

	public ILPAnswer fetchAnswerWithType_number_question(AnswerType type, Integer number, ILPQuestion question)	throws PersistenceException {
		return ILPCourseManager.instance().fetchAnswerWithType_number_question(type, number, question);
	}
	
	/**
	 * Unlike the fetch methods, this delegate may return an answer that the course manager has
	 * just created.
	 */
	public ILPAnswer fetchOrCreateAnswerWithType_question(AnswerType type, ILPQuestion question) throws PersistenceException {
		return ILPCourseManager.instance().fetchOrCreateAnswerWithType_question(type, question);
	}
	
	public ILPAnswer fetchOrCreateAnswerWithType_number_question(AnswerType type, Integer number, ILPQuestion question)	throws PersistenceException {
		return ILPCourseManager.instance().fetchOrCreateAnswerWithType_number_question(type, number, question);
	}

	public void updateExerciseRating(ILPExercise exercise) throws SQLException {
		ILPPersistenceManager.instance().getExerciseDao().update(exercise);
	}

	/**
	 * Runs in a fixed order: each answer gets the current time and is updated, then the question,
	 * then the exercise, then the issue is touched. The first exception stops the remaining steps
	 * and reaches the caller. With an empty answer list, only the question, exercise and issue are
	 * written.
	 */
	public void persistAnswersOfQuestion(ILPQuestion question, List<ILPAnswer> answers, ILPExercise exercise) throws Exception {
		for (ILPAnswer answer : answers) {
			answer.setLastUpdate(new Date());
			ILPPersistenceManager.instance().getAnswerDao().update(answer);
		}
		ILPPersistenceManager.instance().getQuestionDao().update(question);
		ILPPersistenceManager.instance().getExerciseDao().update(exercise);
		// The issue comes from the question's own exercise, not from the exercise argument, so the
		// two should refer to the same exercise.
		ILPCourseManager.instance().touchIssue(question.getExercise().getIssue());
	}

	/**
	 * Does nothing unless textChanged is true. Otherwise it stamps the answer, marks the exercise
	 * processed with the current time, and saves the answer and then the exercise. Failures are
	 * logged and swallowed, so the caller gets no signal. The in-memory processed flag stays set
	 * even if the update fails.
	 */
	public void persistDrawingAnswer(ILPAnswer answer, String jsonBeforeSave, boolean textChanged) {
		if (textChanged) {
			answer.setLastUpdate(new Date());
			// set exercise as done
			answer.getQuestion().getExercise().setProcessed(true);
			answer.getQuestion().getExercise().setProcessedDate(DateTime.now());
			try {
				// The text is read before the update so the log can compare sizes. A null text is
				// logged as size 0, and so is a null jsonBeforeSave.
				String json = answer.getText();
				ILPPersistenceManager.instance().getAnswerDao().update(answer);
				ILPPersistenceManager.instance().getExerciseDao().update(answer.getQuestion().getExercise());
				ILPCourseManager.instance().touchIssue(answer.getQuestion().getExercise().getIssue());
				logger.info("Updated answer: " + answer + ", size before: " + (jsonBeforeSave != null ? jsonBeforeSave.length() : 0) + ", size after: "
						+ (json != null ? json.length() : 0));
			} catch (Exception e) {
				logger.error("Could not update answer: " + answer.getQuestion().getReference(), e);
			}
		}		
	}
	
	/**
	 * Returns false for a null issue or when the property read throws. An unset property also
	 * yields false through the default.
	 */
	public boolean showCopySolutionButton(ILPIssueDef issue) {
		if (issue == null) {
			return false;
		}
		try {
			return issue.propertyBooleanWithName_defaultValue("exerciseShowCopySolution", false);
		} catch (Exception e) {
			logger.error("Could not check if property is set: exerciseShowCopySolution return false. ");
			return false;
		}
	}

	public Float getExerciseRating(ILPExercise exercise) {
		return exercise.getRating();
	}

	/**
	 * Fixed values for this strategy: saving an answer is never forced, the sharing button is
	 * always shown, and the exercise is stored on focus out.
	 */
	public boolean forceSaveOfAnswer() {
		return false;
	}

	public boolean showSharingButton() {
		return true;
	}

	/**
	 * Intentionally empty for this mode, so callers may invoke it without effect.
	 */
	public void storeResultAsJSONInScenarioMode(boolean store) {
		// do nothing in normal book mode
	}

	public boolean storeExerciseOnFocusOut() {
		return true;
	}

}
