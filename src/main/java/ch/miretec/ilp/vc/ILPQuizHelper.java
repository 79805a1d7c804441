package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseSubGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.ILPQuizInitializer.QuizRepetitionModeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Helper for quiz functionality. For example convenience for quiz related
 * data selection.
 * 
 * @see ILPQuizInitializer
 *
 */
public class ILPQuizHelper {

	public static ILogger logger = ILPLogManager.getLogger(ILPQuizHelper.class);

	/**
	 * Fetches those, from user settings denoted, courses, which hold quiz issues.
	 * Only courses, which are still installed and open properly, are gathered.
	 * 
	 * @return			list of courses for quiz mode
	 */
	public static List<ILPCourseDef> getQuizCourses() {
		List<ILPCourseDef> courses = new ArrayList<ILPCourseDef>();
		String[] quizCourseIdRefs = ILPSettingsHelper.instance().getQuizCourseIdRefs();
		if (quizCourseIdRefs.length == 0) {
			return courses;
		}
		for (String quizCourseIdRef : quizCourseIdRefs) {
			// Each entry is read as "id:reference", and only the first two colon-separated parts
			// are used.
			String id = quizCourseIdRef.split(":")[0];
			String reference = quizCourseIdRef.split(":")[1];
			try {
				// A course that cannot be fetched is left out, so the result can be shorter than
				// the stored list.
				courses.add(ILPCourseManager.instance().fetchCourseWithId_reference(id, reference));
			} catch (PersistenceException e) {
				/* Got to simply skip this course, if it could not be fetched */
			}
		}
		return courses;
	}

	/**
	 * Gathers quiz issues from all quiz courses. 
	 * 
	 * @see		#getQuizCourses()
	 * 
	 * @return	list of current quiz course issues
	 */
	public static List<ILPIssueDef> getQuizIssues() {
		List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
		for (ILPCourseDef quizCourse : getQuizCourses()) {
			// Issues are gathered course by course, in the order the courses were fetched.
			issues.addAll(getQuizIssuesForCourse(quizCourse));
		}
		return issues;
	}

	/**
	 * Fetches for given quiz course only those issues, which were denoted as being part of the 
	 * quiz for that course.
	 * 
	 * @param course				course to query issues from
	 * @return						list of issues for quiz
	 */
	public static List<ILPIssueDef> getQuizIssuesForCourse(ILPCourseDef course) {
		List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
		for (String issueId : ILPSettingsHelper.instance().getQuizIssueIdsForCourse(course)) {
			try {
				// Issues that cannot be fetched are skipped, so the result can be shorter than the
				// stored issue ids.
				issues.add(ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issueId, course.getCourseId(), course.getReference()));
			} catch (PersistenceException e) {
				/* Got to simply skip this issue if it could not be fetched */
			}
		}
		return issues;
	}

	/**
	 * @see #getExerciseSubGroupPropositionForIssues(List)
	 * @return						exercise subgroup proposition
	 */
	public static ExerciseSubGroup getExerciseSubGroupPropositionForCurrentQuizIssues() {
		return getExerciseSubGroupPropositionForIssues(getQuizIssues());
	}
	
	/**
	 * Fetches the to be used learning box for manual repetition of exercises 
	 * (quiz mode: {@link QuizRepetitionModeType#QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX}). 
	 * Note, that the learning box mode only works, if the exercise are sub grouped accordingly 
	 * and only from within quiz course issues.
	 * Priority is given on boxes with higher order with available exercises to process. 
	 * If none exists, the last finished learning box is determined and the next should be used.
	 * 
	 * @see ILPSettingsHelper#getQuizLearningBoxPreviousFinishedExerciseSubGroup()
	 * 
	 * @return	subgroup to be used to fetched manual repeatable exercises.
	 */
	public static ExerciseSubGroup getExerciseSubGroupPropositionForIssues(List<ILPIssueDef> quizIssues) {
		ILPCourseManager courseManager	= ILPCourseManager.instance();
		List<ILPIssueDef> issues		= new ArrayList<ILPIssueDef>();
		ExerciseSubGroup exerciseSubGroupProposition = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
		Map<ExerciseSubGroup, Integer> boxCountsMap = new HashMap<>();
		boxCountsMap.put(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0, 0);
		boxCountsMap.put(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1, 0);
		boxCountsMap.put(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2, 0);
		boxCountsMap.put(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3, 0);
		// The given list is copied, and only the copy is iterated.
		issues.addAll(quizIssues);

		/* Scan all exercises of denoted quiz issues and test on these defined learning box subgroups. */
		for (ILPIssueDef issue : issues) {
			List<ILPExercise> quizBoxExercises = null;
			try {
				quizBoxExercises = courseManager.fetchExercisesFromIssue(issue);
			} catch (PersistenceException e) {
				/* Could not fetch exercises of this issue: continue. */
				continue;
			}
			for (ILPExercise ex : quizBoxExercises) {
				ExerciseSubGroup subGroup = ex.getSubGroup();
				/* If no specific quiz box derivative subgroup was denoted ... */
				if (subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
					/* ... we use default as initial quiz box. */
					subGroup = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
				}
				/* If learning box was defined. */
				if ( subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0 
						|| subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1
						|| subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2
						|| subGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3) {
					boxCountsMap.put(subGroup, boxCountsMap.get(subGroup)+1);
					// The proposition tracks the highest box index that holds at least one
					// exercise. It starts at BOX0, so BOX0 is kept even when no exercise is found
					// at all.
					if (learningBoxIndexForExerciseSubGroup(subGroup) > learningBoxIndexForExerciseSubGroup(exerciseSubGroupProposition)) {
						exerciseSubGroupProposition = subGroup;
					}
				}
			}
		}
		ExerciseSubGroup previouslyActiveLearningBoxSubGroup = ILPSettingsHelper.instance().getQuizLearningBoxPreviousFinishedExerciseSubGroup();
		if (previouslyActiveLearningBoxSubGroup != ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
			ExerciseSubGroup subGroupAfterPreviouslyActiveLearningBox = getNextExerciseSubGroupAfter(previouslyActiveLearningBoxSubGroup);
			// The walk moves downward from the box after the previously finished one (BOX2 to BOX1
			// to BOX0, then wrapping to BOX3) until it finds a box holding exercises. It stops at
			// the latest on returning to the previously finished box, so it runs at most four
			// steps. Example: previous BOX2 with counts BOX0=3, BOX1=0, BOX2=5, BOX3=0 walks BOX1
			// (empty) and stops at BOX0.
			while (boxCountsMap.get(subGroupAfterPreviouslyActiveLearningBox) == 0
					&& subGroupAfterPreviouslyActiveLearningBox != previouslyActiveLearningBoxSubGroup) {
				subGroupAfterPreviouslyActiveLearningBox = getNextExerciseSubGroupAfter(subGroupAfterPreviouslyActiveLearningBox);
			}
			// The box found by the walk is used only if it is not higher than the highest box
			// holding exercises. In the example above, BOX0 (index 0) is not higher than BOX2
			// (index 2), so BOX0 is proposed. If every box is empty, the walk ends on the previous
			// box, which is kept only when it is BOX0.
			if (learningBoxIndexForExerciseSubGroup(subGroupAfterPreviouslyActiveLearningBox) <= learningBoxIndexForExerciseSubGroup(exerciseSubGroupProposition)) {
				exerciseSubGroupProposition = subGroupAfterPreviouslyActiveLearningBox;
			}
		} else {
			/* Take the highest learning box holding exercises and process it first. */
			if (boxCountsMap.get(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3) > 0) {
				exerciseSubGroupProposition = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3;
			} else if (boxCountsMap.get(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2) > 0) {
				exerciseSubGroupProposition = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2;
			} else if (boxCountsMap.get(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1) > 0) {
				exerciseSubGroupProposition = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1;
			} else if (boxCountsMap.get(ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0) > 0) {
				exerciseSubGroupProposition = ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
			} else {
				/* All exercises are done. */
				exerciseSubGroupProposition = ExerciseSubGroup.EXERCISE_SUBGROUP_ANY;
			}
		}
		return exerciseSubGroupProposition;
	}

	/**
	 * Fetches the next (upcoming) exercise due date time, which is exercise process ready for 
	 * given future period and given quiz issues. Quiz issues for the current quiz will be used.
	 * @param period		future period to get exercise due date for
	 * @return				due date time, when next exercises of given quiz course issues would be due,
	 * 						or <code>null</code> if it could not be fetched
	 */
	public static DateTime getDueDateWhenNextExercisesReadyOfCurrentIssues(int period) {
		try {
			return ILPCourseManager.instance().fetchExerciseDueDateWhenNextExercisesReady_ofIssues(period, getQuizIssues());
		} catch (PersistenceException e) {
			return null;
		}
	}

	/**
	 * Fetches those exercises, which correspond to given issues, quiz learning box type and 
	 * quiz learning box sub group, if for learning box repetition mode.
	 * 
	 * @param issues
	 * @param repetitionType
	 * @param exerciseSubGroup
	 * @return
	 */
	public static List<ILPExercise> getExercisesForIssues_repetitionType_exerciseSubGroup(List<ILPIssueDef> issues, QuizRepetitionModeType repetitionType, ExerciseSubGroup exerciseSubGroup) {
		ILPCourseManager	courseManager				= ILPCourseManager.instance();
		List<ILPExercise>	quizExercisesCollectedList	= new ArrayList<ILPExercise>();
		if (repetitionType == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO) {
			/* Due date supermemo algorithm wise: No learning box sub group limits will be used. */
			for (ILPIssueDef issue : issues) {
				try {
					// In supermemo mode the passed subgroup is ignored. Only exercises with a due
					// date after the current time are collected.
					quizExercisesCollectedList.addAll(courseManager.fetchAllExercisesFromIssue_classificationType_classificationName_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter(issue, null, "", null, null, ExerciseSubGroup.EXERCISE_SUBGROUP_ANY, new DateTime()));
				} catch (PersistenceException e) {
					/* Did not find an exercise for given repetition parameters: continue. */
					continue;
				}
			}
		} else if (repetitionType == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX) {
			/* Will be set to the next learning box as defined by active exercises. */
			exerciseSubGroup = getExerciseSubGroupPropositionForIssues(issues);
			/* Processor for manually repeated exercises: exercises of any passed issue
			 * of the proposed learning box sub group. */
			for (ILPIssueDef issue : issues) {
				try {
					quizExercisesCollectedList.addAll(courseManager.fetchAllExercisesFromIssue_classificationType_classificationName_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter(issue, null, "", null, null, exerciseSubGroup, null));
				} catch (PersistenceException e) {
					/* Did not find an exercise for given repetition parameters: continue. */
					continue;
				}
			}
		} else if (repetitionType == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_USER) {
			for (ILPIssueDef issue : issues) {
				try {
					// In user mode the subgroup is used exactly as passed.
					quizExercisesCollectedList.addAll(courseManager.fetchAllExercisesFromIssue_classificationType_classificationName_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter(issue, null, "", null, null, exerciseSubGroup, null));
				} catch (PersistenceException e) {
					/* Did not find an exercise for given repetition parameters: continue. */
					continue;
				}
			}
		} else {
			ILPQuizInitializer.logger.error(String.format(Locale.ENGLISH, "Undefined repetitionType: %d", repetitionType));
		}
		
		// The result is an empty list for an unknown mode or when every fetch fails.
		return quizExercisesCollectedList;
	}

	/**
	 * Solely provides list of pks of exercises which correspond to given issues, quiz learning box type and 
	 * quiz learning box sub group, if for learning box repetition mode.
	 * 
	 * @see #getExercisesForIssues_repetitionType_exerciseSubGroup(List, QuizRepetitionModeType, ExerciseSubGroup)
	 * @param issues
	 * @param repetitionType
	 * @param exerciseSubGroup
	 * @return						list of exercise pks
	 */
	public static List<Integer> getExercisePksForIssues_repetitionType_exerciseSubGroup(List<ILPIssueDef> issues, QuizRepetitionModeType repetitionType, ExerciseSubGroup exerciseSubGroup) {
		List<ILPExercise> exercisesOfIssues = getExercisesForIssues_repetitionType_exerciseSubGroup(issues, repetitionType, exerciseSubGroup);
		// The pks are returned in the same order as the exercises.
		List<Integer> exercisePksOfIssues = new ArrayList<>(exercisesOfIssues.size());
		for (ILPExercise ex : exercisesOfIssues) {
			exercisePksOfIssues.add(ex.getPk());
		}
		return exercisePksOfIssues;
	}

	/**
	 * Fetches exercise pks for given issues of given exercise groups of any type. 
	 * 
	 * @see		#getExercisesForCurrentQuizIssuesWithExerciseSubGroup(ExerciseSubGroup)
	 * @param issues
	 * @param exerciseGroups
	 * @return
	 */
	public static List<Integer> getExercisePksForIssues_exerciseGroup(List<ILPIssueDef> issues, List<ExerciseGroup> exerciseGroups) {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		List<Integer> exercsesPks = new ArrayList<Integer>();
		for (ILPIssueDef issue : issues) {
			try {
				exercsesPks.addAll(courseManager.fetchExercisePksFromIssue_exerciseTypes_exerciseGroups_exerciseSubGroups(issue, null, exerciseGroups, null));
			} catch (PersistenceException e) {
				// Unlike the other fetch loops, failures here are logged before the issue is
				// skipped.
				logger.warn("Could not fetch exercise pks from issue: " + issue.getTitle(), e);
			}
		}
		return exercsesPks;
	}

	/**
	 * Solely provides list of exercises which correspond to current quiz course issues 
	 * and the given parameters.
	 * @param exerciseSubGroup
	 * @return							list of exercises
	 */
	public static List<ILPExercise> getExercisesForCurrentQuizIssuesWithExerciseSubGroup(ExerciseSubGroup exerciseSubGroup) {
		ILPCourseManager	courseManager				= ILPCourseManager.instance();
		List<ILPExercise>	quizExercisesCollectedList	= new ArrayList<ILPExercise>();
		for (ILPIssueDef issue : getQuizIssues()) {
			try {
				quizExercisesCollectedList.addAll(courseManager.fetchAllExercisesFromIssue_classificationType_classificationName_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter(issue, null, "", null, null, exerciseSubGroup, null));
			} catch (PersistenceException e) {
				/* Did not find an exercise for given repetition parameters: continue. */
				continue;
			}
		}
		return quizExercisesCollectedList;
	}

	/**
	 * Fetches for all current quiz selected issues all exercises, 
	 * which are ready for the vary of the super memo algorithm. 
	 * 
	 * @return				only exercises, which are ready for super memo repetition quiz
	 */
	public static List<ILPExercise> getExercisesForCurrentQuizIssuesReadyForSuperMemo() {
		return getExercisesForIssues_repetitionType_exerciseSubGroup(getQuizIssues(), QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO, ExerciseSubGroup.EXERCISE_SUBGROUP_ANY);
	}


	/**
	 * Provides nicely formatted mode indication information about 
	 * currently active quiz process (mode), amount of exercises ready to process 
	 * and time when next exercises would be due.
	 * 
	 * @param	html		format for html output; if <code>false</code> plain text will be produced
	 * @return				html or plain text formatted information string
	 */
	public static String getModeIndicationInformation(boolean html) {
		StringBuilder sb = new StringBuilder(200);
		String newLine = "\n\r";
		if (html) {
			newLine = "<br />";
		}
		QuizRepetitionModeType quizMode = ILPSettingsHelper.instance().getQuizRepetitionMode();
		if (quizMode == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO) {
			String answeredQuestionsCount = "";
			List<ILPExercise> readyExercisesForCurrentQuizCourses = getExercisesForCurrentQuizIssuesReadyForSuperMemo();
			if (readyExercisesForCurrentQuizCourses.size() > 0) {
				answeredQuestionsCount = String.format("%s: %d", LocalizedString.nls("quiz.label.readyToProcessNow"), readyExercisesForCurrentQuizCourses.size());
			} else {
				// This line is reached only when no exercise is ready now.
				DateTime nextDueDate = getDueDateWhenNextExercisesReadyOfCurrentIssues(3);
				String readyWhenFuturesExercises = nextDueDate != null ? ConverterUtil.formatTimestampNicely(nextDueDate.toDate()) : "";
				answeredQuestionsCount = String.format("%s: %s", LocalizedString.nls("quiz.label.nextExercisesDue"), readyWhenFuturesExercises);
			}
			sb.append(LocalizedString.nls("quiz.label.mode.time"));
			sb.append(newLine);
			sb.append(answeredQuestionsCount);
		} else if (quizMode == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX) {
			String answeredQuestionsCount;
			ExerciseSubGroup activeSubGroup = getExerciseSubGroupPropositionForCurrentQuizIssues();
			List<ILPExercise> exercisesOfGroup = getExercisesForCurrentQuizIssuesWithExerciseSubGroup(activeSubGroup);
			answeredQuestionsCount = String.format("%s: %s (%d)",LocalizedString.nls("quiz.label.plannedSeries"), getExerciseSubGroupLabel(activeSubGroup), exercisesOfGroup.size());
			sb.append(LocalizedString.nls("quiz.label.mode.repeat"));
			sb.append(newLine);
			sb.append(answeredQuestionsCount);
		} else if (quizMode == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_USER) {
			sb.append(LocalizedString.nls("quiz.label.mode.custom"));
		}
		// The result is an empty string when the stored mode is none of the three handled modes.
		return sb.toString();
	}

	/**
	 * Checks if there are any exercises available for given (already set) quiz repetition 
	 * mode (so it has to be set prior calling this method) and for current quiz course 
	 * issues.
	 * 
	 * @return				<code>true</code> if exercises for denoted repetition mode 
	 * 						with current quiz issues are available for being repeated.
	 */
	public static boolean isExerciseAvailableForCurrentSetting() {
		QuizRepetitionModeType quizMode = ILPSettingsHelper.instance().getQuizRepetitionMode();
		if (quizMode == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO) {
			return getExercisesForCurrentQuizIssuesReadyForSuperMemo().size() > 0 ? true : false;
		} else if (quizMode == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_LEARNING_BOX) {
			/* Fetches first exercises ready to process: If none are found, exercises to process are done. */
			ExerciseSubGroup proposedSubGroup = getExerciseSubGroupPropositionForCurrentQuizIssues();
			if (proposedSubGroup == ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
				/* All exercises are done. */
				return false;
			}
			return getExercisesForCurrentQuizIssuesWithExerciseSubGroup(proposedSubGroup).size() > 0 ? true : false;
		} else if (quizMode == QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_USER) {
			// User mode reports exercises as available without querying any.
			return true;
		}
		// Any other mode, including none being set, reports nothing available.
		return false;
	}

	/**
	 * Retrieves the lowest answer time (in seconds) among all user answers of given 
	 * exercises.
	 * 
	 * @param exercises		list of exercises to be analysed for quickest answer
	 * @return				quickest exercise answering time in seconds
	 */
	public static float getQuickestAnswerTime(List<ILPExercise> exercises) {
		float answerTimeQuickest = 0;
		for (ILPExercise ex : exercises) {
			List<ILPAnswer> answers = null;
			try {
				answers = ILPCourseManager.instance().fetchAnswersWithType_exercise(AnswerType.ANSWER_TYPE_USER, ex);
			} catch (PersistenceException e) { answers = new ArrayList<ILPAnswer>(); }
			/* For each answer successively determine quickest. */
			for (ILPAnswer a : answers) {
				float answerTime = 0;
				if (null != a.getAnswerTimeSecs()) {
					answerTime = a.getAnswerTimeSecs();
				}
				// Only positive times count. A null time, a time of 0 and a failed fetch are all
				// ignored. For example, times 4.5, 0 and 2.0 give 2.0. A result of 0 means no
				// positive time was found.
				if (answerTime > 0 && (answerTimeQuickest == 0 || answerTimeQuickest > answerTime)) {
					answerTimeQuickest = answerTime;
				}
			}
		}
		return answerTimeQuickest;
	}

	/**
	 * Wraps {@link #getPercentCorrectUnsureFailed(int, int, int)} to take 
	 * directly exercises as parameter and count the rating data for percentage calculations. 
	 *
	 * @param exercises
	 * @return
	 */
	public static List<Integer> getPercentCorrectUnsureFailedFromExercises(List<ILPExercise> exercises) {
		int countExercisesRatingCorrect = 0;
		int countExercisesRatingUnsure = 0;
		int countExercisesRatingFailed = 0;
		for (ILPExercise ex : exercises) {
			float rating = 0;
			if (null != ex.getRating()) {
				rating = ex.getRating();
			}
			// A rating within 0.001 of 1 counts as correct, and within 0.001 of 0 as failed.
			// Anything else, such as 0.5, counts as unsure. A null rating is treated as 0, so it
			// counts as failed.
			if (Math.abs(1.0F-rating) < 0.001) {
				countExercisesRatingCorrect += 1;
			} else if (Math.abs(rating) < 0.001) {
				countExercisesRatingFailed += 1;
			} else {
				countExercisesRatingUnsure += 1;
			}
		}
		return getPercentCorrectUnsureFailed(countExercisesRatingCorrect, countExercisesRatingUnsure, countExercisesRatingFailed);
	}

	/**
	 * Provides percentage composition of given amount of rating buckets.
	 * These percentages will be exactly 100% (up to +/- 1% rounding uncertainty). 
	 * 
	 * @param countCorrect
	 * @param countUnsure
	 * @param countFailed
	 * @return
	 */
	public static List<Integer> getPercentCorrectUnsureFailed(int countCorrect, int countUnsure, int countFailed) {
		// Percentages are computed from the sum of the three counts.
		int total = countCorrect+countUnsure+countFailed;
		float percentCorrect = 0;
		float percentUnsure = 0;
		float percentFailed = 0;
		List<Integer> correctUnsureFailedSegmentsPercent = new ArrayList<Integer>();
		if (total != 0) {
			/* Present data as ratio. */
			percentCorrect = countCorrect * 100.0F / total;
			percentUnsure = countUnsure * 100.0F / total;
			percentFailed = countFailed * 100.0F / total;
		} else {
			// With no counts at all, [0, 0, 0] is returned, and the warning goes to the
			// ILPQuizInitializer logger.
			ILPQuizInitializer.logger.warn("Total of given correct, unsure and failed exercises is 0.");
			correctUnsureFailedSegmentsPercent.add(0); /* Rating correct exercises value */
			correctUnsureFailedSegmentsPercent.add(0); /* Rating unsure exercises value */
			correctUnsureFailedSegmentsPercent.add(0); /* Rating failed exercises value */
			return correctUnsureFailedSegmentsPercent;
		}
		/* Rounding could yield results not totalling up to 100%, thus balance the percentages. */
		correctUnsureFailedSegmentsPercent.addAll(determineBalancedPercentages(percentCorrect, percentUnsure, percentFailed));
		return correctUnsureFailedSegmentsPercent;
	}
	
	
	/**
	 * Adjusts the given percentages to be the most balanced one again. 
	 * There are special cases, where these values would not total up to 100%.
	 * These percentages will exactly 100% (up to +/- 1% rounding uncertainty). 
	 * 
	 * @param percentCorrect
	 * @param percentUnsure
	 * @param percentFailed
	 * @return
	 */
	public static List<Integer> determineBalancedPercentages(float percentCorrect, float percentUnsure, float percentFailed) {
		List<Integer> result = new ArrayList<Integer>();
		int	correctUnsureFailed_check = Math.round(percentCorrect);
		int	unsure_check = Math.round(percentUnsure);
		int	failed_check = Math.round(percentFailed);
		// Rounded values that are all equal are returned as they are, even though they may not
		// total 100. For example, counts 1/1/1 give 33/33/33, which totals 99.
		if (correctUnsureFailed_check == unsure_check && unsure_check == failed_check) {
			/* nothing to change: straight percent numbers reported */
		} else {
			/* correct + unsure are the same */
			if (correctUnsureFailed_check == unsure_check && unsure_check != failed_check) {
				failed_check = 100-correctUnsureFailed_check-unsure_check;
			} else
			/* correct + failed are the same */
			if (correctUnsureFailed_check == failed_check && correctUnsureFailed_check != unsure_check) {
				unsure_check = 100-correctUnsureFailed_check-failed_check;
			} else
			/* unsure + failed are the same */
			if (unsure_check == failed_check && correctUnsureFailed_check != unsure_check) {
				correctUnsureFailed_check = 100-unsure_check-failed_check;
			} else {
				/* total will not match 100%: re-adjust concerning declared undecided precedence first and approved after */
				int diff = 100 - (correctUnsureFailed_check+unsure_check+failed_check);
				/* Decline some more percent of pie for undecided */
				if (unsure_check != 0 && diff != 0) {
					/* Note diff of +1 could be yielded! */
					unsure_check += diff;
				}
				/* Asymptotically approve some more percent of pie for decided/loaded concerning different failed/correct orders */
				else if (diff > 0 && correctUnsureFailed_check < 100) {
					correctUnsureFailed_check += diff;
				} else if (diff < 0 && failed_check > 0 || diff > 0 && failed_check < 100) {
					failed_check += diff;
				} else if (diff < 0 && correctUnsureFailed_check > 0) {
					correctUnsureFailed_check += diff;
				}
			}
		}
		result.add(correctUnsureFailed_check);
		result.add(unsure_check);
		result.add(failed_check);
		return result;
	}
	

	/**
	 * Converts supermemo learning box index to exercise subgroup used to mark within 
	 * learning box repetition mode.
	 * 
	 * @return		exercise subgroup belonging to this learning box index
	 */
	public static ExerciseSubGroup exerciseSubGroupForLearningBoxIndex(int learningBoxIndex) {
		switch (learningBoxIndex) {
			case -1	: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_DONE;
			case 0	: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
			case 1	: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1;
			case 2	: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2;
			case 3	: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3;
		}
		// Indexes other than -1 to 3 map to ANY.
		return ExerciseSubGroup.EXERCISE_SUBGROUP_ANY;
	}

	/**
	 * Provides exercise sub group label. 
	 * @param exerciseSubGroup
	 * @return
	 */
	public static String getExerciseSubGroupLabel(ExerciseSubGroup exerciseSubGroup) {
		// A null subgroup makes this switch throw a NullPointerException.
		switch (exerciseSubGroup) {
			case EXERCISE_SUBGROUP_ANY					: return LocalizedString.nls("quiz.label.repetition.quizBox.any");
			case EXERCISE_SUBGROUP_QUIZ_BOX0			: return LocalizedString.nls("quiz.label.repetition.quizBox.0");
			case EXERCISE_SUBGROUP_QUIZ_BOX1			: return LocalizedString.nls("quiz.label.repetition.quizBox.1");
			case EXERCISE_SUBGROUP_QUIZ_BOX2			: return LocalizedString.nls("quiz.label.repetition.quizBox.2");
			case EXERCISE_SUBGROUP_QUIZ_BOX3			: return LocalizedString.nls("quiz.label.repetition.quizBox.3");
			case EXERCISE_SUBGROUP_QUIZ_DONE			: return LocalizedString.nls("quiz.label.repetition.quizBox.done");
		}
		// Subgroups without a label case get an empty string.
		return "";
	}

	/**
	 * Retrieves learning box index for referred exercise subgroup. 
	 * @param exerciseSubGroup
	 * @return
	 */
	public static int learningBoxIndexForExerciseSubGroup(ExerciseSubGroup exerciseSubGroup) {
		switch (exerciseSubGroup) {
			case EXERCISE_SUBGROUP_QUIZ_DONE		: return -1;
			case EXERCISE_SUBGROUP_QUIZ_BOX0		: return 0;
			case EXERCISE_SUBGROUP_QUIZ_BOX1		: return 1;
			case EXERCISE_SUBGROUP_QUIZ_BOX2		: return 2;
			case EXERCISE_SUBGROUP_QUIZ_BOX3		: return 3;
		}
		// ANY and every other subgroup that is not a box return 0, the same index as BOX0.
		// Comparisons at the proposition steps therefore treat them like BOX0. This is not the
		// inverse of exerciseSubGroupForLearningBoxIndex, which maps 0 to BOX0 only.
		return 0;
	}
	
	/**
	 * Converts box exercise sub group to the next lower box sub group to be used; 
	 * the lowest box wraps around to the highest one.
	 * @param exerciseSubGroup
	 * @return		exercise sub group of the next learning box
	 */
	public static ExerciseSubGroup getNextExerciseSubGroupAfter(ExerciseSubGroup exerciseSubGroup) {
		switch (exerciseSubGroup) {
			case EXERCISE_SUBGROUP_QUIZ_BOX1		: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0;
			case EXERCISE_SUBGROUP_QUIZ_BOX2		: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX1;
			case EXERCISE_SUBGROUP_QUIZ_BOX3		: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX2;
			case EXERCISE_SUBGROUP_QUIZ_BOX0		: return ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX3;
			// The boxes form the cycle BOX3, BOX2, BOX1, BOX0, BOX3. Any other subgroup is
			// returned unchanged.
			default									: return exerciseSubGroup;
		}
	}

	/**
	 * Deletes quiz user settings and resets quiz state. After all specific quiz user 
	 * settings were removed, default will be applied.
	 * 
	 * @see			ILPSettingsHelper
	 */
	public static void resetQuizUserSettings() {
		// Per-course issue settings must be cleared before the course list is emptied, because
		// getQuizCourses reads that list. Courses that can no longer be fetched are not visited by
		// this loop.
		for (ILPCourseDef quizCourse : getQuizCourses()) {
			ILPSettingsHelper.instance().setQuizIssuesForCourse(new ArrayList<>(), quizCourse);
		}
		ILPSettingsHelper.instance().setQuizCourses(new ArrayList<>());
		ILPSettingsHelper.instance().removeQuizUserSettings();
	}

	/**
	 * Fetches exercise groups, of which exercises should be handled in quiz mode.
	 * 
	 * @param course
	 * @return				exercise groups to be used for quiz mode
	 */
	public static List<ILPExercise.ExerciseGroup> getExerciseGroupsForQuizOfCourse(ILPCourseDef course) {
		ILPSettingsHelper.instance().getDashboardWidgetsForCourse(course);
		String exerciseGroupPksStringlist = course.propertyStringWithName_defaultValue("exerciseGroupsForQuiz", "");
		List<ExerciseGroup> exerciseGroups = new ArrayList<ILPExercise.ExerciseGroup>();
		// An empty property gives one empty entry, and that entry is dropped by the -1 default
		// below.
		String[] pksStrings = exerciseGroupPksStringlist.split(",");
		for (String pksString : pksStrings) {
			int pk = ConverterUtil.convertToInteger_defaultValue(pksString, -1);
			// Negative or non-numeric entries are skipped. For example, "2,x,5" yields groups 2
			// and 5. Duplicates are kept.
			if (pk >= 0) {
				exerciseGroups.add(ExerciseGroup.get(pk));
			}
		}
		return exerciseGroups;
	}

	/**
	 * Determines the issue, which was touched (=worked) last and has exercises of any given group.
	 * May be <code>null</code> if no issue of any course group is found at all.
	 * 
	 * @param course		course to be used to search last exercise issue
	 * @param exerciseGroups
	 * @return				last touched issue
	 */
	public static ILPIssueDef getLastTouchedIssueWithExerciseOfGroup(ILPCourseDef course, List<ExerciseGroup> exerciseGroups) {
		ILPCourseManager courseManager = ILPCourseManager.instance();
		// The false argument requests a descending sort, so the first match found is the most
		// recently touched issue.
		List<ILPIssueDef> foundIssues = courseManager.fetchIssuesOfCourse_sortBy_sortAscending(course, "ZTOUCHDATE", false, null);
		ILPIssueDef resultIssue = null;
		/* Issues are sorted with touch date descending */
		for (ILPIssueDef issueDef : foundIssues) {
			if (issueHasExerciseOfGroup(issueDef, exerciseGroups)) {
				resultIssue = issueDef;
				break;
			}
		}
		// The result is null when no issue holds an exercise of the given groups.
		return resultIssue;
	}
		
	/**
	 * Determines if given issue holds anywhere one of the given exercise groups within its exercises.
	 * 
	 * @param issueDef
	 * @param exerciseGroups
	 * @return				<code>true</code> if the given issue holds any exercise of given group
	 */
	public static boolean issueHasExerciseOfGroup(ILPIssueDef issueDef, List<ExerciseGroup> exerciseGroups) {
		List<ILPExercise> exercises = new ArrayList<ILPExercise>(issueDef.getExercises());
		for (ILPExercise ex : exercises) {
			// An empty group list never matches, so the method returns false.
			if (exerciseGroups.contains(ex.getExerciseGroup())) {
				return true;
			}
		}
		return false;
	}

}
