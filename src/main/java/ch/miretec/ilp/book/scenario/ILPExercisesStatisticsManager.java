/*
 * Counts the exercise elements of one scenario as solved, unsolved, correct or incorrect, sums
 * their points, and derives percentages and a linear mark from 1 to 6. The calculation method
 * resets and fills every field. The getters and the mark method only read what it left, so before
 * it runs everything reads as zero.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;

import java.util.Iterator;

/**
 * Utility class to get statistics of the exercises of a scenario.
 * 
 *
 */
public class ILPExercisesStatisticsManager {

	private static ILogger logger = ILPLogManager.getLogger(ILPExercisesStatisticsManager.class);


	static String kIssueTitle = "${issueTitle}";
	static String kHintText = "${hintText}";

	private int totalSolved;
	private int totalUnsolved;
	private int totalCorrect;
	private int totalIncorrect;
	private float totalReachedPoints;
	private float totalMaxPoints;
	private float percentTotalReachedPoints;
	private float percentSolved;
	private float percentUnsolved;
	private float percentCorrect;
	private float percentIncorrect;

	private ILPScenario scenario;

	public ILPExercisesStatisticsManager(ILPScenario scenario) {
		this.scenario = scenario;
	}

	/**
	 * Resetting first keeps a repeated calculation from adding onto the previous run's totals.
	 */
	private void initStatistics() {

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

	public void calculateStatisticsUsingRatingCorrectThreshold_ratingIncorrectThreshold_precision(
			float ratingCorrectThreshold, float ratingIncorrectThreshold, float reachedPointsPrecision)
	{
		initStatistics();

		for (ILPScenarioElementResult element : this.scenario.getScenarioElementResults()) {
			if (element.getScenarioElement().getModel() instanceof ILPExercise) {	
				if (element.isProcessed()) totalSolved++;
				else totalUnsolved++;

				
				ILPExercise exercise = (ILPExercise)element.getScenarioElement().getModel();
				
				Float mark = element.getRating();
				
				// A null rating counts as incorrect. A rating between the two thresholds counts as
				// neither, such as 0.6 with thresholds 0.8 and 0.5.
				if (mark != null)
				{
					if (mark >= ratingCorrectThreshold) 
						this.totalCorrect++;
					else 
					{
						if (mark < ratingIncorrectThreshold)
							this.totalIncorrect++;
					}
				}
				else
					this.totalIncorrect++;
					
				// Only auto-rated exercises add points, and one without max points adds 1 to the
				// maximum.
				if (exercise.isSupportAutoRating())
				{
					totalReachedPoints += element.getReachedPointsWithPrecision(reachedPointsPrecision);
					totalMaxPoints += (exercise.getMaxPoints()!=null)? exercise.getMaxPoints() :1f; 
				}
				
			}
		}

		// Percentages are based on the scenario's own exercise count. With 4 exercises unit is
		// 0.04, so 3 solved gives 75, and with none the percentages stay zero.
		float unit = this.scenario.getNumberOfExercises() / 100f;
		if (unit > 0)
		{
			this.percentSolved = this.totalSolved / unit;
			this.percentUnsolved = this.totalUnsolved / unit;
			this.percentCorrect = this.totalCorrect / unit;
			this.percentIncorrect = this.totalIncorrect / unit;			
		}
		
		/*
		 * 1 = 1.010 beh als 1.0
		 * 6 = 5.990 beh auch als 6.0
		 */
		double reminder = totalReachedPoints % 1F;
		// Sums within about 0.01 of a whole number snap to it: 5.995 becomes 6 and 3.004 becomes
		// 3, while 2.5 stays.
		if (reminder >= 0.9899 || reminder <= 0.01)
			totalReachedPoints = Math.round(totalReachedPoints);
			
		// Zero maximum points leaves the percentage at zero.
		if (totalMaxPoints > 0)
			this.percentTotalReachedPoints = this.totalReachedPoints * 100/totalMaxPoints;
	}

	/**
	 * Maps the share of points linearly onto 1 to 6, so 12 of 16 points gives 5 * 0.75 + 1 = 4.75
	 * before rounding. With no maximum points it rounds 1 instead.
	 */
	public float getSwissLinearScaleMarkWithPrecision(float precision)
	{
		float s = 1.0f;
		if (this.totalMaxPoints > 0)
			s = (5.0f * this.totalReachedPoints / this.totalMaxPoints) + 1.0f;
		return ConverterUtil.roundFloatWithPrecision(s, precision);
	}
	

	/* getters */
	public int getTotalSolved() {
		return totalSolved;
	}

	public int getTotalUnsolved() {
		return totalUnsolved;
	}

	public int getTotalCorrect() {
		return totalCorrect;
	}

	public int getTotalIncorrect() {
		return totalIncorrect;
	}

	public float getTotalReachedPoints() {
		return totalReachedPoints;
	}
	
	public float getTotalMaxPoints() {
		return totalMaxPoints;
	}

	public float getPercentTotalReachedPoints() {
		return percentTotalReachedPoints;
	}

	public float getPercentSolved() {
		return percentSolved;
	}

	public float getPercentUnsolved() {
		return percentUnsolved;
	}

	public float getPercentCorrect() {
		return percentCorrect;
	}

	public float getPercentIncorrect() {
		return percentIncorrect;
	}
}
