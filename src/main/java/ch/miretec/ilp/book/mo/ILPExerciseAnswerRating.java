/*
 * Tallies the answers to one exercise question as float counts and turns them into a score
 * fraction according to a chosen rating mode. Callers raise the total, correct and wrong counters
 * through the increment methods or set them directly. getRating then derives a raw score by mode,
 * clamps it at zero and divides it by the total.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

/**
 * Pojo, rating of an exercise question, includes the number of correct and wrong answers
 * and the total number of questions asked.
 */
public class ILPExerciseAnswerRating {
	private static ILogger logger = ILPLogManager.getLogger(ILPExerciseAnswerRating.class);

	public enum ExerciseRatingType {
		ExerciseRatingTypeBonus,
		ExerciseRatingTypeMalus,
		ExerciseRatingTypeAllIn
		;
		/**
		 * Fallback mode used when the String constructor gets a name that valueOf rejects.
		 */
		public static ExerciseRatingType kExerciseRatingTypeDefault=ExerciseRatingTypeBonus;
	}
	
	private float numCorrectAnswers;
	private float numTotalAnswers;
	private float numWrongAnswers;
	private ExerciseRatingType ratingType;
	
	public ILPExerciseAnswerRating(ExerciseRatingType ratingType) {
		this.ratingType=ratingType;
	}
	
	public ILPExerciseAnswerRating(String ratingTypeName) {
		try {
			// valueOf needs the exact constant name, so a null or unknown name throws; the catch
			// logs the name and falls back to the default mode.
			ratingType=ExerciseRatingType.valueOf(ratingTypeName);
		} catch (Exception e) {
			logger.error("Undefined ExerciseRatingType: " + ratingTypeName + ", defaulting to " + ExerciseRatingType.kExerciseRatingTypeDefault);
			ratingType=ExerciseRatingType.kExerciseRatingTypeDefault;
		}
	}
	
	/**
	 * Return the rating of the exercise as a fraction of the total answers or null if there is no rating.
	 */
	public Float getRating() {
		float score;
		// Worked example with 3 correct, 2 wrong and 5 total: AllIn gives 0/5 = 0, Malus gives 1/5
		// = 0.2 and Bonus gives 3/5 = 0.6.
		switch (ratingType) {
		case ExerciseRatingTypeAllIn:
			if (numWrongAnswers==0) {
				score=numCorrectAnswers;
			} else {
				score=0;
			}
			break;
		case ExerciseRatingTypeMalus:
			score=numCorrectAnswers-numWrongAnswers;
			break;
		case ExerciseRatingTypeBonus:
			score=numCorrectAnswers;
			break;
		default:
			logger.error("Undefined rating type, using ExerciseRatingTypeBonus");
			score=numCorrectAnswers;
		}
		// Malus can go negative, for example 1 correct and 3 wrong gives -2, which is clamped to 0
		// here so the rating is never below zero.
		if (score<0) {
			score=0;
		}
		// With no total answers the method returns null instead of dividing by zero, which is why
		// the return type is the boxed Float.
		if (numTotalAnswers>0) {
			return score/numTotalAnswers;
		}
		return null;
	}
	
	
	public void incrementNumTotalAnswers() {
		incrementNumTotalAnswers(1f);
	}
	public void incrementNumTotalAnswers(float fNum) {
		setNumTotalAnswers(getNumTotalAnswers() + fNum);
	}
	public void incrementNumCorrectAnswers() {
		incrementNumCorrectAnswers(1f);
	}
	private void incrementNumCorrectAnswers(float fNum) {
		setNumCorrectAnswers(getNumCorrectAnswers() + fNum);
	}
	public void incrementNumWrongAnswers() {
		incrementNumWrongAnswers(1f);
	}
	private void incrementNumWrongAnswers(float fNum) {
		setNumWrongAnswers(getNumWrongAnswers() + fNum);
	}
	
	public float getNumTotalAnswers() {
		return numTotalAnswers;
	}
	public void setNumTotalAnswers(float numTotalAnswers) {
		this.numTotalAnswers=numTotalAnswers;
	}
	public float getNumCorrectAnswers() {
		return numCorrectAnswers;
	}
	public void setNumCorrectAnswers(float numCorrectAnswers) {
		this.numCorrectAnswers=numCorrectAnswers;
	}
	
	@Override
	public String toString() {
		// Prints only the correct and total counts, and the rating shown is null when the total is
		// zero.
		return "ILPExerciseAnswerRating (" + numCorrectAnswers + "/" + numTotalAnswers + ") = " + getRating();
	}

	public float getNumWrongAnswers() {
		return numWrongAnswers;
	}

	public void setNumWrongAnswers(float numWrongAnswers) {
		this.numWrongAnswers = numWrongAnswers;
	}
}
