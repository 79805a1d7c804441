/*
 * Runs one quiz over an ordered list of exercise primary keys. A configure overload fills the
 * series, launchQuiz resets the counters, may shuffle the series, writes progress values into the
 * detail view controller's session context and loads the first exercise through the quiz
 * initializer. runIndex is the shared cursor: nextExercise and previousExercise move it and
 * publish the completed count, getCurrentExercise fetches the key at it, and
 * getSolvedExercisesFromSeries reads the keys up to it. Answer statistics build up in counter
 * fields, and each correct, unsure or failed increment turns the three counts into percentages in
 * the session.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class ILPQuizMasterViewController {

	private static ILogger logger = ILPLogManager.getLogger(ILPQuizMasterViewController.class);

	
	// Persistence:
	
	private ILPCourseManager courseManager = ILPCourseManager.instance();

	
	// Employed helper controllers and initializers:

	private ILPQuizInitializer quizInitializer;


	// Quiz variables:
	
	
	private List<Integer> exerciseSeriesPks = new ArrayList<>();
	/**
	 * Zero-based position of the current exercise in exerciseSeriesPks; launchQuiz sets it to 0
	 * and the next/previous methods keep it between 0 and size - 1.
	 */
	private int runIndex;
	/**
	 * Assigned only in makeCurrentExerciseLoad, so getTimeInSecsSinceLoad needs at least one load
	 * before it is called.
	 */
	private DateTime dateTimeLoadExercise;
	

	// Statistics:
	
	private int countSuccessiveCorrectAnswers;
	/**
	 * Together with countTotalScore this forms a running mean: both grow only in addToTotalScore
	 * and are zeroed in launchQuiz.
	 */
	private int countExercisesWithScore;
	private float countTotalScore;
	/**
	 * These three counts feed the percentages written to the session.
	 */
	private int countExercisesCorrect;
	private int countExercisesUnsure;
	private int countExercisesFailed;
	

	
	
	// **********************************
	// ************ METHODS *************
	// **********************************
	
	
	// INIT
	
	public ILPQuizMasterViewController(ILPQuizInitializer qi) {
		this.quizInitializer = qi;
	}
	
	
	// CONFIGURE & LAUNCH QUIZ
	
	public void configure(List<ILPIssueDef> currentIssueList, 
						  ILPQuizInitializer.QuizRepetitionModeType quizRepetitionType, 
			   			  ILPExercise.ExerciseSubGroup currentExerciseSubGroup) {

		// Clearing first makes each configure call replace the series instead of appending to it.
		exerciseSeriesPks.clear();


		// General quiz mode:
		
		List<Integer> exercisePksForIssuesWithRepetitionType = 
			ILPQuizHelper.getExercisePksForIssues_repetitionType_exerciseSubGroup(currentIssueList, 
				 																  quizRepetitionType, 
				 																  currentExerciseSubGroup);
	
		// Keeps the order returned by ILPQuizHelper; launchQuiz may still shuffle it.
		exerciseSeriesPks.addAll(exercisePksForIssuesWithRepetitionType);
		
		
		// Learning mode:

		if (ILPSettingsHelper.instance().getQuizRepetitionMode().equals(
				ILPQuizInitializer.QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX)) {

			// The check uses the app-wide setting, not the quizRepetitionType argument, so the
			// learning box is stored only when the saved setting is the learning box mode.
			quizInitializer.setCurrentLearningBox(currentExerciseSubGroup);
		}	

	}
	
	/**
	 * Copies the given keys into the series this controller holds, so later changes to the
	 * caller's list do not change the series.
	 */
	public void configure(List<Integer> exerciseSeriesPks) {
		this.exerciseSeriesPks.clear();
		this.exerciseSeriesPks.addAll(exerciseSeriesPks);
	}
	
	
	public void launchQuiz(ILPQuizInitializer.QuizExerciseOrderType exerciseQuizOrderType) {

		// RESET QUIZ VARIABLES:
		
		runIndex = 0;
		// All statistics restart from zero, so launching again never carries counts over from an
		// earlier run.
		countSuccessiveCorrectAnswers = 0;
		countExercisesWithScore = 0;
		countTotalScore = 0;
		
		countExercisesCorrect = 0;
		countExercisesUnsure = 0;
		countExercisesFailed = 0;
		
		
		// IN DEPENDENCY OF ORDER MODE: sort, shuffle etc. exercise series:
		
		if (exerciseQuizOrderType.equals(ILPQuizInitializer.QuizExerciseOrderType.QUIZ_EXERCISE_ORDER_TYPE_RANDOM))
			Collections.shuffle(exerciseSeriesPks);
		

		// SET SESSION OBJECTS FOR QUIZ PROGRESS BAR:
		
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.total.exercises", exerciseSeriesPks.size());
		// The progress bar starts at 0 completed out of the series size, which is read after the
		// optional shuffle.
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.completed.exercises", 0);
		
		// Percentages stay at 0 until the first increment method rewrites all three.
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.percent.correct", 0);
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.percent.unsure", 0);
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.percent.failed", 0);
		
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.completed.exercises", 0);
		// Stored after the shuffle, so the session holds the same order the quiz runs in.
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.exercise.seriesPks", exerciseSeriesPks);
		
		
		// LAUNCH FIRST EXERCISE OF SERIES:
		
		makeCurrentExerciseLoad();
	}
	
	/**
	 * Returns null on an empty series or a failed fetch, logging either case;
	 * makeCurrentExerciseLoad checks for that null.
	 */
	public ILPExercise getCurrentExercise() {
		
		// Check if exerciseSeriesPks has been initialized:
		
		if (exerciseSeriesPks == null || exerciseSeriesPks.size() == 0) {
			logger.error("Could not get current exercise. ExerciseSeriesPks array is null or empty.");
			return null;
		}
		
		// Current Exercise PK:
		
		int currentPk = exerciseSeriesPks.get(runIndex);
		
		// Fetch exercise for recent PK:
		
		ILPExercise exercise = null;

		try {
			// On PersistenceException, exercise stays null and that null is returned.
			exercise = courseManager.fetchExerciseWithPk(currentPk);
			
		} catch (PersistenceException e) {
			logger.error(String.format("Could not fetch exercise with pk: %d", currentPk),
						 e);
		}
				
		return exercise;
	}
	
	/**
	 * The load time is taken before the fetch, so it is recorded even when no exercise can be
	 * loaded.
	 */
	public void makeCurrentExerciseLoad() {
		
		// REGISTER LOAD DATE/TIME:
		
		dateTimeLoadExercise = new DateTime();
		
		// CURRENT EXERCISE:
		
		ILPExercise exercise = getCurrentExercise();
		
		// Load current exercise:
		
		if (exercise != null) {
			quizInitializer.loadExercise(exercise);
			
		} else {
			logger.error("Coulc not make current exercise load: no current exercise.");
		}
	}
	

	// **********************************
	// ******** QUIZ PROCESS INFO *******
	// **********************************

	// TIME ELAPSED SINCE EXERCISE LOAD:
	
	public float getTimeInSecsSinceLoad() {
		
		DateTime nowDateTime = new DateTime();
		long start = dateTimeLoadExercise.getMillis();
		long now = nowDateTime.getMillis();
		
		// Dividing by 1000f keeps fractions: a load at 10000 ms read at 12500 ms gives 2.5
		// seconds.
		return (now - start) / 1000f;
	}
	
	
	// EXERCISES COUNT INFOS:
	
	public int countExercisesLeft() {
		// Includes the current exercise: with 10 keys and runIndex 3 this gives 7.
		return exerciseSeriesPks.size() - runIndex;
	}
	
	public int countExercisesDone() {
		// Equals the number of exercises before the current one.
		return runIndex;
	}
	
	
	// NEXT & PREVIOUS EXERCISE:
	
	public boolean nextExercise() {
		
		// Check exercise series:
		
		if (exerciseSeriesPks == null || exerciseSeriesPks.size() == 0) {
			return false;
		}
		
		// Check runIndex validity:
		
		if (runIndex < 0 || runIndex >= exerciseSeriesPks.size() - 1) {
			// Fails on the last index, size - 1, so runIndex never leaves the list; false tells
			// the caller the series is over.
			return false;
		}
		
		int totalExercises = exerciseSeriesPks.size();
		// This is the value runIndex will have: with runIndex 2 the session shows 3 completed and
		// the cursor moves to 3.
		int doneExercises = runIndex + 1;

		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.total.exercises", totalExercises);
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.completed.exercises", doneExercises);
	
		runIndex++;
		return true;
	}
	
	public boolean previousExercise() {
		
		// Check exercise series:
		
		if (exerciseSeriesPks == null || exerciseSeriesPks.size() == 0) {
			return false;
		}
		
		// Check runIndex validity:
		
		if (1 > runIndex || runIndex >= exerciseSeriesPks.size()) {
			// Fails at index 0, since there is nothing before the first exercise.
			return false;
		}

		int totalExercises = exerciseSeriesPks.size();
		// Again the new index: runIndex 3 publishes 2 completed and moves to 2.
		int doneExercises = runIndex - 1;
		
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.total.exercises", totalExercises);
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.completed.exercises", doneExercises);
		
		runIndex--;
		return true;
	}


	// EXERCISES
	
	public List<Integer> getExerciseSeriesPks() {
		// Returns the list this controller holds, not a copy, so changes made by the caller change
		// the quiz series.
		return exerciseSeriesPks;
	}

	public List<ILPExercise> getExercisesFromSeries() {
		
		ILPCourseManager courseManager = ILPCourseManager.instance();
		// Fetches every key in the series, whatever the current progress.
		List<ILPExercise> exercises = courseManager.fetchExercisesWithPks(exerciseSeriesPks);
		
		return exercises;
	}

	public List<ILPExercise> getSolvedExercisesFromSeries() {
		
		if (exerciseSeriesPks.isEmpty()) {
			return new ArrayList<>();
		} else {
			
			// Exercises up to and including the current one: a round ends on its last exercise, answered.
			// subList is a view backed by the series.
			List<Integer> subList = exerciseSeriesPks.subList(0, runIndex + 1);
			ILPCourseManager courseManager = ILPCourseManager.instance();
			// With runIndex 2 the keys at positions 0 to 2 are passed, so up to three exercises.
			List<ILPExercise> exercises = courseManager.fetchExercisesWithPks(subList);
			
			return exercises;
		}
	}
	
	
	// STATISTIC
	
	public int getCountSuccessiveCorrectAnswers() {
		return countSuccessiveCorrectAnswers;
	}

	public void setCountSuccessiveCorrectAnswers(int countSuccessiveCorrectAnswers) {
		this.countSuccessiveCorrectAnswers = countSuccessiveCorrectAnswers;
	}
	
	/**
	 * Pre-increment returns the new value, for example 2 becomes and returns 3; only the setter
	 * and launchQuiz lower it.
	 */
	public int incrementCountSuccessiveCorrectAnswers() {
		return ++countSuccessiveCorrectAnswers;
	}

	public float getAverageScore() {
		if (countExercisesWithScore == 0)
			return 0.0f;
		else {
			// The zero guard matters because float 0 / 0 gives NaN; for example, a total of 2.5
			// over 2 scored exercises gives 1.25.
			return countTotalScore / countExercisesWithScore;
		}
	}
	
	
	/**
	 * Each call counts one scored exercise, whatever the score.
	 */
	public void addToTotalScore(float score) {
		countExercisesWithScore++;
		countTotalScore += score;
	}
	
	
	/**
	 * Each of the three increments republishes all three percentages, so the session always
	 * matches the current counts.
	 */
	public void incrementCountCorrect() {
		countExercisesCorrect++;
		setStatisticValuesCorrectFailedUnsureIntoSession();
	}
	
	public void incrementCountUnsure() {
		countExercisesUnsure++;
		setStatisticValuesCorrectFailedUnsureIntoSession();
	}
	
	public void incrementCountFailed() {
		countExercisesFailed++;
		setStatisticValuesCorrectFailedUnsureIntoSession();
	}

	
	private void setStatisticValuesCorrectFailedUnsureIntoSession() {
		
		// The returned list is read by position 0, 1 and 2 in the same order the counts are
		// passed: correct, unsure, failed.
		List<Integer> percentCorrectUnsureFailed = ILPQuizHelper.getPercentCorrectUnsureFailed(countExercisesCorrect, 
																							  countExercisesUnsure, 
																							  countExercisesFailed);
		
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.percent.correct", percentCorrectUnsureFailed.get(0));
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.percent.unsure", percentCorrectUnsureFailed.get(1));
		quizInitializer.exerciseDetailViewController.getSessionContext().setObjectForKey("session.quiz.percent.failed", percentCorrectUnsureFailed.get(2));
	}
	
}
