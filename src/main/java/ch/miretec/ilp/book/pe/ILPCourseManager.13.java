package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPQuestion;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPCourseManager {

	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

	private static ILPCourseManager instance = new ILPCourseManager();

	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

	/**
	 * Deletes answers first, then questions and classifications, then the exercises. Questions and
	 * classifications are matched through a subquery on this issue's exercises, so they must go
	 * before the exercise rows or that subquery finds nothing and they stay behind. Any failure is
	 * only logged, so a partial delete is possible. The returned count covers exercise rows only.
	 */
	private long deleteRecursivelyAllExercisesOfIssue(final ILPIssueDef issue) {

		// Answers hang off questions, so they are removed before any question row is deleted.
		deleteAllAnswersOfIssue_answerType_exerciseGroup(
				issue, AnswerType.ANSWER_TYPE_ANY, ExerciseGroup.EXERCISE_GROUP_ANY);

		long deleteCount = 0;
		try {
			QueryBuilder<ILPExercise, Integer> queryBuilder =
					getExerciseQueryBuilder(issue, null);

			DeleteBuilder<ILPQuestion, Integer> deleteQuestionBuilder = 
				persistenceManager.getQuestionDao().deleteBuilder();
			deleteQuestionBuilder.where().
				in("ZEXERCISE", queryBuilder).prepare();
			deleteQuestionBuilder.delete();

			DeleteBuilder<ILPExercise_Classification, Integer> deleteClassificationBuilder = 
				persistenceManager.getExerciseClassificationDao().deleteBuilder();
			deleteClassificationBuilder.where().
				in("Z_EXERCISES", queryBuilder).prepare();
			deleteClassificationBuilder.delete();

			DeleteBuilder<ILPExercise, Integer> deleteBuilder = 
				persistenceManager.getExerciseDao().deleteBuilder();
			deleteBuilder.where().
				eq("ZISSUE", issue.getPk()).prepare();
			// Stays 0 if an earlier step threw, since the exception skips this assignment.
			deleteCount = deleteBuilder.delete();

		} catch (Exception e) {
			logger.warn("Could not delete all exercises of issue: " + issue, e);
		}
		return deleteCount;
	}

	/**
	 * Returns distinct group codes of the issue in ascending code order, and an empty list for a
	 * null issue.
	 */
	public List<ExerciseGroup> fetchExerciseGroupsOfIssue(
			final ILPIssueDef issue) 
			throws PersistenceException {
		List<ILPExercise.ExerciseGroup> result = 
				new ArrayList<ILPExercise.ExerciseGroup>();
		try {
			if (issue == null) {
				return new ArrayList<ILPExercise.ExerciseGroup>();
			}

			// Locale.ENGLISH keeps the key formatted with plain ASCII digits whatever the default
			// locale is.
			String sql = String.format(Locale.ENGLISH, 
					"SELECT DISTINCT %s FROM %s WHERE %s = %s ORDER BY %s",
					"ZGROUP", "ZILPEXERCISE",
					"ZISSUE" ,issue.getPk(),
					"ZGROUP");

			for(String[] row : persistenceManager.getExerciseDao().queryRaw(sql)) {
				String group = row[0];
				// Rows with a NULL or blank group are skipped instead of being parsed.
				if (StringUtils.isNotBlank(group))
					result.add(ILPExercise.ExerciseGroup.get(Integer.parseInt(group)));
			}
		} catch (SQLException e) {
			String txt = "Could not select distinct exerciseGroups from issue: " + 
					issue.getIssueId();
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	/**
	 * Same as the issue variant, but across every issue of the course via the issue's course key.
	 */
	public List<ExerciseGroup> fetchExerciseGroupsOfCourse(
			final ILPCourseDef course) 
			throws PersistenceException {
		List<ILPExercise.ExerciseGroup> result =
				new ArrayList<ILPExercise.ExerciseGroup>();
		try {
			String sql = String.format(Locale.ENGLISH, 
					"SELECT DISTINCT %s FROM %s AS ex JOIN %s AS iss ON iss.%s = ex.%s WHERE iss.%s = %s" +
					" ORDER BY %s", 
					"ZGROUP", "ZILPEXERCISE", 
					"ZILPISSUEDEF", "Z_PK", "ZISSUE",
					"ZCOURSE", course.getPk(), "ZGROUP");

			for(String[] row : persistenceManager.getExerciseDao().queryRaw(sql)) {
				String group = row[0];
				if (StringUtils.isNotBlank(group))
					result.add(ILPExercise.ExerciseGroup.get(Integer.parseInt(group)));
			}
		} catch (SQLException e) {
			String txt = "Could not select distinct exerciseGroups from course: " + 
					course.getCourseId() + " ref: " + course.getReference();
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	/**
	 * Returns null when both arguments are null. When both are given, only the issue is queried.
	 */
	public String[] fetchExerciseTagsOfIssue_orCourse(
			final ILPIssueDef issue, 
			final ILPCourseDef course) 
			throws PersistenceException {
		if (issue == null && course == null) 
			return null;

		List<String> result = new ArrayList<String>();
		try {
			String sql = null;
			if (issue != null) {
				sql = String.format(Locale.ENGLISH, "SELECT DISTINCT %s FROM %s where %s = %s ORDER BY %s",
						"ZTAG", "ZILPEXERCISE",
						"ZISSUE", issue.getPk(),
						"ZTAG");
			} else if (course != null) {
				sql = String.format(Locale.ENGLISH, 
						"SELECT DISTINCT %s.%s " +
						"FROM %s INNER JOIN %s ON %s.%s = %s.%s " +
						"INNER JOIN %s ON %s.%s = %s.%s " +
						"where %s.%s = %s " +
						"ORDER BY %s.%s",
						"ZILPEXERCISE", "ZTAG",
						"ZILPEXERCISE", "ZILPISSUEDEF", "ZILPEXERCISE", "ZISSUE", "ZILPISSUEDEF", "Z_PK",
						"ZILPCOURSEDEF", "ZILPISSUEDEF", "ZCOURSE", "ZILPCOURSEDEF", "Z_PK",  
						"ZILPCOURSEDEF", "Z_PK", course.getPk(),
						"ZILPEXERCISE", "ZTAG");
			} else {
				throw new PersistenceException("Either course or issue must be set to query exercises");
			}
			for (String[] row : persistenceManager.getExerciseDao().queryRaw(sql)) {
				String tag = row[0];
				// A NULL tag column is skipped, so the array may be shorter than the number of
				// distinct rows.
				if (tag != null) 
					result.add(tag);
			}
		} catch (SQLException e) {
			String txt = "Could not select distinct exerciseGroups from: " +
					(issue != null ? issue : course);
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Sorts the exercises of all given issues by due date and returns the due date at position
	 * numberOfPastExercises. For example, 3 gives OFFSET 2, the third-earliest due date. Returns
	 * null when the list is empty or no row is at that position.
	 */
	public DateTime fetchExerciseDueDateWhenNextExercisesReady_ofIssues(
			final int numberOfPastExercises, final List<ILPIssueDef> issues) 
					throws PersistenceException {
		if (issues.isEmpty())
			return null;

		DateTime result = null;
		int offset = numberOfPastExercises - 1;

		StringBuilder whereBuilder = new StringBuilder(80);
		for (ILPIssueDef next : issues) {
			// Builds "iss.Z_PK = a OR iss.Z_PK = b ", with OR appended after every issue but the
			// last.
			whereBuilder.append(String.format(Locale.ENGLISH, "iss.%s = %d ", "Z_PK", next.getPk()));
			if (issues.lastIndexOf(next) < issues.size() - 1)
				whereBuilder.append("OR ");
		}

		String sql = String.format(Locale.ENGLISH,
				"SELECT exe.%s "+
				"FROM %s AS exe JOIN %s AS iss ON iss.%s = exe.%s " + 
				"WHERE %s " +
				"ORDER BY exe.%s LIMIT 1 OFFSET %d",
				"Z_PK", 
				"ZILPEXERCISE",
				"ZILPISSUEDEF", "Z_PK", "ZISSUE", 
				whereBuilder, 
				"ZDUEDATE", offset);
		try {
			// LIMIT 1 means this loop runs at most once.
			for (String[] row : persistenceManager.getExerciseDao().queryRaw(sql)) {
				String pk = row[0];
				if (pk != null) {
					// A key that cannot be parsed becomes 0.
					int pkInt = ConverterUtil.convertToInteger_defaultValue(pk,0);
					ILPExercise exe = instance().fetchExerciseWithPk(pkInt);
					result = exe.getDueDate();
				}
			}
		} catch (SQLException e) {
			String txt = "Could not fetch due date of exercises from given issues.";
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public void markExerciseAsAccessed(
			final ILPExercise exercise) throws PersistenceException {
		exercise.setLastAccess(new DateTime());
		try {
			persistenceManager.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update exercise", e);
		}
	}

	/**
	 * Clears the flag on every selected exercise of the issue within the given group. Each
	 * exercise is written separately.
	 */
	public void markAllExercisesAsUnselected(
			final ILPIssueDef issue, 
			final ExerciseGroup exerciseGroup) throws PersistenceException {
		try {
			List<ILPExercise> exercises = 
				fetchAllSelectedExercisesFromIssue_exerciseGroup(issue, exerciseGroup);

			for (ILPExercise exe : exercises) {
				exe.setSelected(false);
				persistenceManager.getExerciseDao().update(exe);
			}
		} catch (SQLException e) {
			throw new PersistenceException("Could not mark all exercises as unselected", e);
		}
	}

	/**
	 * Unselects the others first, so after this at most one exercise per issue and group is stored
	 * as selected, and the last write for this one sets it to true.
	 */
	public void markAsSelectedExercise(
			final ILPExercise exercise) throws PersistenceException {
		try {
			markAllExercisesAsUnselected(exercise.getIssue(), exercise.getExerciseGroup());
			exercise.setSelected(true);
			persistenceManager.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update exercise", e);
		}
	}

	public void markExercise_processed(
			final ILPExercise exercise,
			final boolean isProcessed) throws PersistenceException {
		exercise.setProcessed(isProcessed);
		// The date is stamped whether the exercise is being marked processed or unprocessed.
		exercise.setProcessedDate(DateTime.now());
		try {
			persistenceManager.getExerciseDao().update(exercise);
		} catch (SQLException e) {
			throw new PersistenceException("Could not update exercise", e);
		}
	}

	/**
	 * Returns a fraction from 0 to 1, not a percentage. For example, 3 processed of 12 gives 0.25.
	 */
	public float percentProcessedExercisesOfIssue_exerciseGroup(
			final ILPIssueDef issue, 
			final ExerciseGroup exerciseGroup) throws PersistenceException {
		float allExercisesCount = countExercisesOfIssue_exerciseGroup(issue, exerciseGroup);
		float processedExercisesCount = countProcessedExercisesOfIssue_exerciseGroup(issue, exerciseGroup); 
		// With no exercises it returns 0 instead of dividing by zero, which for floats would give
		// NaN.
		if (allExercisesCount > 0)
			return (float) processedExercisesCount/allExercisesCount;
		else
			return 0;
	}

	// Queries on Questions

	public ILPQuestion fetchQuestionFromPk(int questionPk) throws PersistenceException {
		ILPQuestion result = null;
		try {
			List<ILPQuestion> questions =
					persistenceManager.getQuestionDao().queryBuilder().where().
					eq("Z_PK", questionPk).query();

			result = firstObjectWithWarning(questions);
		} catch (SQLException e) {
			String txt = "Could not get question with pk: " + 
					questionPk + ", reason: ";
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPQuestion fetchQuestionWithReference_exercise(
			final String reference,
			final ILPExercise exercise) throws PersistenceException {
		ILPQuestion result = null;
		try {
			QueryBuilder<ILPQuestion, Integer> builder = 
					persistenceManager.getQuestionDao().queryBuilder();
			List<ILPQuestion> questions = builder.
					where().eq("ZEXERCISE", exercise.getPk()).
					and().eq("ZREFERENCE", reference).query();

			result = firstObjectWithWarning(questions);
		} catch (SQLException e) {
			String txt = "Could not get question with reference: " + 
					reference + " for exercise: " + exercise;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPQuestion fetchQuestionWithLikewiseReference_exercise(
			final String reference,
			final ILPExercise exercise) throws PersistenceException {
		ILPQuestion result = null;

		// The normalized reference is used as a LIKE pattern, so any wildcard characters in it
		// match patterns, not literal text.
		String normalizedReference = StringHelper.normalizeForJQuery(reference);
		try {
			QueryBuilder<ILPQuestion, Integer> builder = 
					persistenceManager.getQuestionDao().queryBuilder();
			List<ILPQuestion> questions = builder.
					where().eq("ZEXERCISE", exercise.getPk()).
					and().like("ZREFERENCE", normalizedReference).query();

			result = firstObjectWithWarning(questions);
		} catch (SQLException e) {
			String txt = "Could not get question with reference: " + 
					reference + " for exercise: " + exercise;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPQuestion fetchQuestionWithNumber_exercise(
			final int number,
			final ILPExercise exercise) throws PersistenceException {
		ILPQuestion result = null;
		try {
			QueryBuilder<ILPQuestion, Integer> builder = 
					persistenceManager.getQuestionDao().queryBuilder();
			List<ILPQuestion> questions = builder.
					where().eq("ZEXERCISE", exercise.getPk()).
					and().eq("ZNUMBER", number).query();

			result = firstObjectWithWarning(questions);
		} catch (SQLException e) {
			String txt = "Could not get question with number: " + 
					number + " for exercise: " + exercise;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPAnswer fetchAnswerWithType_number_question(
			final AnswerType answerType, 
			final Integer number, 
			final ILPQuestion question) throws PersistenceException {
		// Without a number, the answer of that type with the lowest ZNUMBER is returned.
		if (number == null)
			return fetchAnswerWithType_question(answerType, question);

		ILPAnswer result = null;
		try {
			List<ILPAnswer> answers =
					persistenceManager.getAnswerDao().queryBuilder().
					where().eq("ZQUESTION", question.getPk()).and().
					eq("ZTYPE", answerType.getCode()).and().
					eq("ZNUMBER", number).query();

			result = firstObjectWithWarning(answers);

		} catch (Exception e) {
			String txt = "Could not get answer with type: " + 
					answerType + " for question: " + question;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	public ILPAnswer fetchAnswerWithType_question(
			final AnswerType type,
			final ILPQuestion question) throws PersistenceException {
		ILPAnswer result = null;
		try {
			List<ILPAnswer> answers = 
					persistenceManager.getAnswerDao().queryBuilder().
					orderBy("ZNUMBER", true).
					where().eq("ZQUESTION", question.getPk()).and().
					eq("ZTYPE", type.getCode()).query();

			result = firstObjectWithWarning(answers);
		} catch (SQLException e) {
			String txt = "Could not get answer with type: " + 
					type + " for question: " + question;
			txt = ExceptionFormatter.formatMultiLine(txt, e);
			logger.error(txt, e);
			throw new PersistenceException(txt, e);
		}
		return result;
	}

	/**
	 * Questions, answers and notes are removed before the exercise row, so none of them point at a
	 * deleted exercise. A failed delete is logged, not thrown.
	 */
	public void deleteExercise(final ILPExercise exercise) {
		deleteQuestionsAnswersOfExercise(exercise);
		try {
			persistenceManager.getExerciseDao().delete(exercise);
 		} catch (SQLException e) {
 			logger.warn("Could not delete exercise: " + (exercise != null ? exercise.getExerciseId() : "null"));
		}
	}

	/**
	 * Deletes the answers, questions and notes of the exercise, but not the exercise itself. The
	 * progress fields are reset only on the object; this method does not write the exercise back.
	 */
	public void deleteQuestionsAnswersOfExercise(final ILPExercise exercise) {
		CloseableIterator<ILPQuestion> questionsValues = null;

		try {
			questionsValues = exercise.getQuestions().closeableIterator();
			while (questionsValues.hasNext()) {
				CloseableIterator<ILPAnswer> answersValues = null;
				// Each question has its own try, so one failing question does not stop the rest.
				try {
					ILPQuestion question = questionsValues.next();
					if (question.getAnswers() != null) {
						answersValues = question.getAnswers().closeableIterator();
						while (answersValues.hasNext()) {
							ILPAnswer answer = answersValues.next();
							if (answer != null) 
								persistenceManager.getAnswerDao().delete(answer);
						}
					}
					question.setAnswers(null);
					persistenceManager.getQuestionDao().delete(question);
				} catch (Exception e) {
					logger.warn("Could not delete questions and answers of exercise: " +
							(exercise != null ? exercise.getExerciseId() : "null") + " of issue " + exercise.getIssue().getIssueId());
				} finally {
					// Closing the answer iterator releases its database cursor even when a delete
					// failed.
					if (answersValues != null)
						answersValues.close();
				} 
			}
			// with all questions gone, the exercise's progress is reset as well
			exercise.setProcessed(null);
			exercise.setProcessedDate((DateTime) null);
			exercise.setLastAccess((DateTime) null);
			exercise.setRating(null);
			exercise.setDueDate((DateTime) null);
		} catch (Exception e) {
			logger.warn("Could not delete questions and answers of exercise: " +
					(exercise != null ? exercise.getExerciseId() : "null") + " of issue " +  exercise.getIssue().getIssueId());
		} finally {
			if (questionsValues != null)
				try {
					questionsValues.close();
				} catch (Exception e) {}
			// Runs even after a failure, so the object no longer holds its question collection.
			exercise.setQuestions(null);
		}

		CloseableIterator<ILPNote> notesValues = null;
		try {
			if (exercise.getNotes() != null) {
				notesValues = exercise.getNotes().closeableIterator();
				while (notesValues.hasNext()) {
					ILPNote note = null;
					// Each note has its own try, so one failing note does not stop the remaining
					// notes.
					try {
						note = notesValues.next();
						if (note != null)
							persistenceManager.getNoteDao().delete(note);
					} catch (Exception e) {
						logger.warn("Could not delete note: " + (note != null ? note.getTitle() : "null") + " of exercie " + exercise.getTitle());
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Could not delete notes on exercise: " +
					(exercise != null ? exercise.getTitle() : "null") + " of issue " + exercise.getIssue().getIssueId() );
		} finally {
			if (notesValues != null)
				try {
					notesValues.close();
				} catch (IOException e) {}
			exercise.setNotes(null);
		}
	}

}
