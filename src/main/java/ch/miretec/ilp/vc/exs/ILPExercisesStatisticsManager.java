/*
 * Computes summary statistics for the list of exercises currently set on it. Callers set the
 * exercises (and optionally the group and issue), call the calculate method with rating thresholds
 * and a point precision, then read the counts, points, percentages and a linear mark from the
 * getters. Each calculation resets all totals first, so the getters always show the result of the
 * latest run, or zeros before any run.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Calculate statistics on current selected exercise group
 */
public class ILPExercisesStatisticsManager {

	// -------------------------------------------------------------------------

	private static ILogger logger = ILPLogManager.getLogger(ILPExercisesStatisticsManager.class);

	// -------------------------------------------------------------------------

	static String kIssueTitle = "${issueTitle}";
	static String kHintText = "${hintText}";

	// -------------------------------------------------------------------------

	private ILPExercise.ExerciseGroup currentExerciseGroup;
	private ILPIssueDef currentIssue;
	/**
	 * Starts as an empty list, so a calculation on a fresh instance gives all zeros.
	 */
	private List<ILPExercise> currentExercises = new ArrayList<>(); 

	/**
	 * Counts of processed and unprocessed exercises; together they always equal the number of
	 * exercises.
	 */
	private int totalSolved;
	private int totalUnsolved;


	private int totalCorrect;
	private int totalIncorrect;

	/**
	 * Point totals cover only exercises that support auto rating.
	 */
	private float totalMaxPoints;
	private float totalReachedPoints;
	private float percentTotalReachedPoints;


	private float percentSolved;
	private float percentUnsolved;

	private float percentCorrect;
	private float percentIncorrect;

	// -------------------------------------------------------------------------

	private void initStatistics() {
		// The reset keeps repeated calculations from adding up. It also leaves the percentages at
		// 0 when the exercise list is empty.
		this.totalSolved = 0;
		this.totalUnsolved = 0;
		this.totalCorrect = 0;
		this.totalIncorrect = 0;
		this.totalMaxPoints = 0;
		this.totalReachedPoints = 0;
		this.percentTotalReachedPoints = 0;


		this.percentSolved = 0;
		this.percentUnsolved = 0;
		this.percentCorrect = 0;
		this.percentIncorrect = 0;
	}
	// -------------------------------------------------------------------------

	public void calculateStatisticsUsingRatingCorrectThreshold_ratingIncorrectThreshold_precision(float ratingCorrectThreshold, float ratingIncorrectThreshold, float precision) {
		initStatistics();

		Iterator<ILPExercise> iter = currentExercises.iterator();
		while (iter.hasNext()) {
			ILPExercise exercise = iter.next();

			// Get solved/processed/answered
			if (exercise.isProcessed()) {
				this.totalSolved++;
			} else {
				this.totalUnsolved++;
			}

			// Get correct/incorrect via thresholds
			if (exercise.getRating() != null) {
				// Ratings at or above the correct threshold count as correct, and ratings below
				// the incorrect threshold count as incorrect. Anything in between counts as
				// neither, so with thresholds 0.8 and 0.5 a rating of 0.6 adds to no count.
				// Exercises without a rating are skipped too.
				if (exercise.getRating() >= ratingCorrectThreshold) {
					this.totalCorrect++;
				} else if (exercise.getRating() < ratingIncorrectThreshold) {
					this.totalIncorrect++;
				}
			}

			if (exercise.isSupportAutoRating()) {
				// exercises without max points count as one point
				this.totalReachedPoints += exercise.getReachedPointsWithPrecision(precision);
				this.totalMaxPoints += exercise.getMaxPoints() != null ? exercise.getMaxPoints() : 1f;
			}
		}

		// percentages
		float onePercentOfTotal = currentExercises.size() / 100f;
		// The divisor is one percent of the exercise count. For example, 8 exercises give 0.08,
		// and 2 solved give 2 / 0.08 = 25 percent. With an empty list the divisor is 0 and the
		// percentages stay 0.
		if (onePercentOfTotal > 0) {
			this.percentSolved = this.totalSolved / onePercentOfTotal;
			this.percentUnsolved = this.totalUnsolved / onePercentOfTotal;
			this.percentCorrect = this.totalCorrect / onePercentOfTotal;
			this.percentIncorrect = this.totalIncorrect / onePercentOfTotal;
		}
		
		// round total points to a whole number if the fraction is close to .99 or .00
		float tmp = this.totalReachedPoints % (float)1.0;
		// The remainder gives the fractional part; for example 12.995 has fraction 0.995 and
		// becomes 13, and 7.004 becomes 7. The margins absorb float errors from summing rounded
		// per-exercise points.
		if (tmp >= 0.9899 || tmp <= 0.01) {
			this.totalReachedPoints = (float) Math.round(this.totalReachedPoints);
		}

		// percentages by reached points 
		if (totalMaxPoints > 0) {
			// The percentage uses the rounded total, so 13 of 20 gives 65 percent.
			percentTotalReachedPoints = this.totalReachedPoints * 100 / this.totalMaxPoints;
		}
	}

	// -------------------------------------------------------------------------

	public float getSwissLinearScaleMarkWithPrecision(float precision) {
		// Linear mark from 1 (no points) to 6 (all points). For example, 13 of 20 gives 4.25
		// before rounding. Call this after the statistics are calculated; with no auto-rated
		// exercises totalMaxPoints is 0 and the mark is 1.
		float mark = 1;
		if (this.totalMaxPoints > 0) {
			mark = (this.totalReachedPoints * 5 / this.totalMaxPoints) + 1;
		}

		// The mark is rounded by ConverterUtil to the given precision; the result depends on the
		// totals from the latest calculation.
		return ConverterUtil.roundFloatWithPrecision(mark, precision);

	}


	// -------------------------------------------------------------------------

	public int getTotalSolved() {
		return this.totalSolved;
	}

	public int getTotalUnsolved() {
		return this.totalUnsolved;
	}

	// -------------------------------------------------------------------------

	public int getTotalCorrect() {
		return this.totalCorrect;
	}

	public int getTotalIncorrect() {
		return this.totalIncorrect;
	}

	// -------------------------------------------------------------------------

	public float getTotalReachedPoints() {
		return this.totalReachedPoints;
	}
	
	public float getTotalMaxPoints() {
		return this.totalMaxPoints;
	}
	
	public float getPercentTotalReachedPoints() {
		return this.percentTotalReachedPoints;
	}

	// -------------------------------------------------------------------------

	public float getPercentSolved() {
		return this.percentSolved;
	}

	public float getPercentUnsolved() {
		return this.percentUnsolved;
	}

	// -------------------------------------------------------------------------

	public float getPercentCorrect() {
		return this.percentCorrect;
	}

	public float getPercentIncorrect() {
		return this.percentIncorrect;
	}

	// -------------------------------------------------------------------------

	public ILPExercise.ExerciseGroup getCurrentExerciseGroup() {
		return currentExerciseGroup;
	}

	// -------------------------------------------------------------------------

	public void setCurrentExerciseGroup(ILPExercise.ExerciseGroup currentExerciseGroup) {
		this.currentExerciseGroup = currentExerciseGroup;
	}

	// -------------------------------------------------------------------------

	public List<ILPExercise> getCurrentExercises() {
		// The stored list itself is returned, not a copy.
		return currentExercises;
	}

	// -------------------------------------------------------------------------

	public void setCurrentExercises(List<ILPExercise> currentExercises) {
		// Replacing the list does not recompute anything; the getters keep the old values until
		// the calculate method runs again.
		this.currentExercises = currentExercises;
	}

	// -------------------------------------------------------------------------

	public ILPIssueDef getCurrentIssue() {
		return currentIssue;
	}

	// -------------------------------------------------------------------------

	public void setCurrentIssue(ILPIssueDef currentIssue) {
		this.currentIssue = currentIssue;
	}

	// -------------------------------------------------------------------------

}
