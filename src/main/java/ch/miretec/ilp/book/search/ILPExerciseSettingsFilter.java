/*
 * Holds the exercise-specific search filter settings on top of the base filter: processed state,
 * rating, difficulty levels, bookmark colours, sharing mode, result ordering, allowed courses and
 * a list of specified issues. toJSON writes a subset of these (issues, selected classifications,
 * ordering, processed and rating codes, difficulty flags) to a JSON string, and
 * loadSettingsFromJSON reads the same keys back. While loading, issues and classifications are
 * resolved through the ILPCourseManager singleton. Each JSON section is parsed by its own helper
 * with its own try/catch, so a bad section is logged and skipped without stopping the others. The
 * remaining fields live in memory only.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

public class ILPExerciseSettingsFilter extends ILPBaseSettingsFilter
{
	/**
	 * Shared by the instance methods and by the nested enums' get(int) fallbacks, which log
	 * unknown codes through it.
	 */
	private static ILogger						logger									= ILPLogManager.getLogger(ILPExerciseSettingsFilter.class);

	/**
	 * These keys are used both for writing in toJSON and for reading in the load helpers, so
	 * renaming one makes previously stored strings lose that setting on load.
	 */
	private static final String					RULE_JSON_ISSUE_TITLE					= "issueTitle";
	private static final String					RULE_JSON_ISSUE_REFERENCE				= "issueReference";
	private static final String					RULE_JSON_ISSUE_ID						= "issueId";
	private static final String					RULE_JSON_COURSE_REFERENCE				= "courseReference";
	private static final String					RULE_JSON_COURSE_ID						= "courseId";
	private static final String					RULE_JSON_CLASSIFICATIONS_NAME			= "name";
	private static final String					RULE_JSON_CLASSIFICATIONS_TYPE			= "type";
	private static final String					RULE_JSON_ORDERED_KEY					= "resultsOrdered";
	private static final String					RULE_JSON_PROCESSED_KEY					= "processed";
	private static final String					RULE_JSON_RATING_KEY					= "rating";
	private static final String					RULE_JSON_DIFFICULTY_ALL_KEY			= "difficultyAll";
	private static final String					RULE_JSON_DIFFICULTY_EASY_KEY			= "difficultyEasy";
	private static final String					RULE_JSON_DIFFICULTY_MODERATE_KEY		= "difficultyModerate";
	private static final String					RULE_JSON_DIFFICULTY_HEAVY_KEY			= "difficultyHeavy";
	private static final String					RULE_JSON_CLASSIFICATIONS				= "classifications";
	private static final String					RULE_JSON_EXERCISE_GROUP_CODE			= "exerciseGroupCode";

	/**
	 * ALL is the state that isShowExericseProcessed reports as null.
	 */
	private ShowExerciseProcessed				showExerciseProcessed					= ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL;

	private ShowExerciseRating					exerciseRating							= ShowExerciseRating.SHOW_EXERCISE_RATING_ALL;

	private ExerciseGroup						exerciseGroup;

	/**
	 * Defaults to the three explicit levels rather than EXERCISE_DIFFICULTY_ALL, so a fresh filter
	 * serializes as difficultyEasy, difficultyModerate and difficultyHeavy all true.
	 */
	private List<ExerciseDifficultyType>		exerciseDifficulty						= new ArrayList<>(
			Arrays.asList(
			        ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY, ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE, ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY
		        ));

	private List<AnnotationColor>				showBookmarkColors						= new ArrayList<>();

	private ShowExerciseShared					showExerciseShared						= ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL;

	private boolean								resultsOrdered							= true;

	/**
	 * Stays null until setAllowedCourses is called.
	 */
	private List<ILPCourseDef>					allowedCourses							= null;

	private ILPIssueDef							specifiedIssue;

	/**
	 * Created lazily by addSpecifiedIssueToList, which the JSON loader uses for each issue it
	 * resolves.
	 */
	private List<ILPIssueDef>					specifiedIssues;

	/**
	 * Maps the three-way setting to a nullable Boolean: SOLVED gives true, UNSOLVED gives false,
	 * and ALL gives null. showExerciseProcessed must not be null, because a switch on a null enum
	 * throws NullPointerException.
	 */
	public Boolean isShowExericseProcessed()
	{
		switch (showExerciseProcessed)
		{
			case SHOW_EXERCISE_PROCESSED_SOLVED:
			{
				return true;
			}
			case SHOW_EXERCISE_PROCESSED_UNSOLVED:
			{
				return false;
			}
			case SHOW_EXERCISE_PROCESSED_ALL:
			default:
			{
				return null;
			}
		}
	}

	public List<AnnotationColor> getShowColors()
	{
		return showBookmarkColors;
	}

	public void setShowColors(List<AnnotationColor> showBookmarkColors)
	{
		this.showBookmarkColors = showBookmarkColors;
	}

	public ShowExerciseProcessed getProcessed()
	{
		return showExerciseProcessed;
	}

	public void setProcessed(ShowExerciseProcessed showExerciseProcessed)
	{
		this.showExerciseProcessed = showExerciseProcessed;
	}

	public ShowExerciseRating getExerciseRating()
	{
		return exerciseRating;
	}

	public void setExerciseRating(ShowExerciseRating exerciseRating)
	{
		this.exerciseRating = exerciseRating;
	}

	public ExerciseGroup getExerciseGroup()
	{
		return exerciseGroup;
	}

	public void setExerciseGroup(ExerciseGroup exerciseGroup)
	{
		this.exerciseGroup = exerciseGroup;
	}

	public List<ExerciseDifficultyType> getExerciseDifficulty()
	{
		return exerciseDifficulty;
	}

	/**
	 * Stores the given list itself. If it is null, the loop in toJSON throws, and toJSON catches
	 * that and returns an empty string.
	 */
	public void setExerciseDifficulty(List<ExerciseDifficultyType> exerciseDifficulty)
	{
		this.exerciseDifficulty = exerciseDifficulty;
	}

	public List<ILPCourseDef> getAllowedCourses()
	{
		return allowedCourses;
	}

	public void setAllowedCourses(List<ILPCourseDef> allowedCourses)
	{
		this.allowedCourses = allowedCourses;
	}

	/**
	 * Compares the inherited search text, classification search text, matched and selected
	 * classifications, showFullToc and bookmarked flags together with this class's difficulty
	 * list, group, rating, processed state and bookmark colours. The enums are compared by
	 * identity and the lists with List.equals, so difficulty order matters: [EASY, HEAVY] is not
	 * equal to [HEAVY, EASY].
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPExerciseSettingsFilter other = (ILPExerciseSettingsFilter) obj;
		if (classificationSearchText == null)
		{
			if (other.classificationSearchText != null)
				return false;
		}
		else if (!classificationSearchText.equals(other.classificationSearchText))
			return false;
		if (exerciseDifficulty == null)
		{
			if (other.exerciseDifficulty != null)
				return false;
		}
		else if (!exerciseDifficulty.equals(other.exerciseDifficulty))
			return false;
		if (exerciseGroup == null)
		{
			if (other.exerciseGroup != null)
				return false;
		}
		else if (!exerciseGroup.equals(other.exerciseGroup))
			return false;
		if (exerciseRating != other.exerciseRating)
			return false;
		if (matchedClassifications == null)
		{
			if (other.matchedClassifications != null)
				return false;
		}
		else if (!matchedClassifications.equals(other.matchedClassifications))
			return false;
		if (selectedClassifications == null)
		{
			if (other.selectedClassifications != null)
				return false;
		}
		else if (!selectedClassifications.equals(other.selectedClassifications))
			return false;
		if (showBookmarkColors == null)
		{
			if (other.showBookmarkColors != null)
				return false;
		}
		else if (!showBookmarkColors.equals(other.showBookmarkColors))
			return false;
		if (showExerciseProcessed != other.showExerciseProcessed)
			return false;
		if (searchText == null)
		{
			if (other.searchText != null)
				return false;
		}
		else if (!searchText.equals(other.getSearchText()))
			return false;
		// Two booleans match only when both are true or both are false.
		if (showFullToc)
		{
			if (!other.showFullToc)
				return false;
		}
		else if (other.showFullToc)
			return false;

		if (bookmarked)
		{
			if (!other.bookmarked)
				return false;
		}
		else if (other.bookmarked)
			return false;

		return true;
	}

	public ShowExerciseShared getShowExerciseShared()
	{
		return showExerciseShared;
	}

	public void setShowExerciseShared(ShowExerciseShared showExerciseShared)
	{
		this.showExerciseShared = showExerciseShared;
	}

	/**
	 * True only when the base class's selected word has at least one non-whitespace character;
	 * null, "" and "  " all give false.
	 */
	public boolean hasSelectedWord()
	{
		return StringUtils.isNotBlank(getSelectedWord());
	}

	public ILPIssueDef getSpecifiedIssue()
	{
		return specifiedIssue;
	}

	public void setSpecifiedIssue(ILPIssueDef specifiedIssue)
	{
		this.specifiedIssue = specifiedIssue;
	}

	public List<ILPIssueDef> getSpecifiedIssues()
	{
		return specifiedIssues;
	}

	public void setSpecifiedIssues(List<ILPIssueDef> specifiedIssues)
	{
		this.specifiedIssues = specifiedIssues;
	}

	/**
	 * Creates the list on the first add. Later calls append, with no check for duplicates.
	 */
	public void addSpecifiedIssueToList(ILPIssueDef issueDef)
	{
		if (this.specifiedIssues == null)
			this.specifiedIssues = new ArrayList<>();

		this.specifiedIssues.add(issueDef);
	}

	public boolean isResultsOrdered()
	{
		return resultsOrdered;
	}

	public void setResultsOrdered(boolean resultsOrdered)
	{
		this.resultsOrdered = resultsOrdered;
	}

	/**
	 * Builds one JSONObject step by step and returns its string form. For example, a filter with
	 * default settings and no issues or classifications yields resultsOrdered true, processed 0,
	 * rating 0 and the three difficulty flags.
	 */
	public String toJSON()
	{
		try
		{
			JSONObject filterObject = new JSONObject();

			// A null or empty list writes no "issues" key. On load, an absent key leaves
			// specifiedIssues as it was.
			if (specifiedIssues != null && !specifiedIssues.isEmpty())
			{
				JSONArray issueArray = new JSONArray();

				for (ILPIssueDef issue: specifiedIssues)
				{
					// Each issue must have a course. If getCourse returns null, the exception is
					// caught by the outer handler and the whole result becomes "".
					ILPCourseDef courseDef = issue.getCourse();
					JSONObject issueObject = new JSONObject();
					issueObject.put(RULE_JSON_COURSE_ID, courseDef.getCourseId());
					issueObject.put(RULE_JSON_COURSE_REFERENCE, courseDef.getReference());

					issueObject.put(RULE_JSON_ISSUE_ID, issue.getIssueId());
					issueObject.put(RULE_JSON_ISSUE_REFERENCE, issue.getReference());
					issueObject.put(RULE_JSON_ISSUE_TITLE, issue.getTitle());

					issueArray.put(issueObject);
				}

				filterObject.put("issues", issueArray);
			}

			// A null selection writes no key, but an empty selection writes an empty array. The
			// loader reads type back with optString and resolves it through
			// ClassificationType.get, so the value written here must be one that get accepts.
			if (getSelectedClassifications() != null)
			{
				List<JSONObject> classificationJSON = new ArrayList<>();

				for (ILPClassification classification: getSelectedClassifications())
				{
					JSONObject classificationObject = new JSONObject();
					classificationObject.put(RULE_JSON_CLASSIFICATIONS_NAME, classification.getName());
					classificationObject.put(RULE_JSON_CLASSIFICATIONS_TYPE, classification.getType());
					classificationJSON.add(classificationObject);
				}

				filterObject.put(RULE_JSON_CLASSIFICATIONS, classificationJSON);
			}

			// processed and rating are stored as their integer codes and are mapped back on load
			// through the enums' get(int).
			filterObject.put(RULE_JSON_ORDERED_KEY, isResultsOrdered());

			filterObject.put(RULE_JSON_PROCESSED_KEY, getProcessed().getCode());

			filterObject.put(RULE_JSON_RATING_KEY, getExerciseRating().getCode());

			// Each selected level sets its own key to true, and unselected levels are simply
			// absent. For example, [EASY, HEAVY] produces difficultyEasy:true and
			// difficultyHeavy:true, and loading reads the missing keys as false.
			for (ExerciseDifficultyType exerciseDifficultyType: getExerciseDifficulty())
			{
				switch (exerciseDifficultyType)
				{
					case EXERCISE_DIFFICULTY_ALL:
					{
						filterObject.put(RULE_JSON_DIFFICULTY_ALL_KEY, true);
						break;
					}
					case EXERCISE_DIFFICULTY_EASY:
					{
						filterObject.put(RULE_JSON_DIFFICULTY_EASY_KEY, true);
						break;
					}
					case EXERCISE_DIFFICULTY_HEAVY:
					{
						filterObject.put(RULE_JSON_DIFFICULTY_HEAVY_KEY, true);
						break;
					}
					case EXERCISE_DIFFICULTY_MODERATE:
					{
						filterObject.put(RULE_JSON_DIFFICULTY_MODERATE_KEY, true);
						break;
					}
					default:
					{
						logger.warn("Non-handled difficuly received in ILPExerciseSettingsFilter. difficulty: " + exerciseDifficultyType);
						break;
					}
				}
			}

			return filterObject.toString();
		} catch (Exception e)
		{
			logger.error("Could not format filter settings to JSON", e);
			return "";
		}
	}

	/**
	 * A null string leaves every setting untouched. Malformed JSON makes the JSONObject
	 * constructor throw, which is logged with no setting changed. After a successful parse, the
	 * helpers run in a fixed order and each one catches its own failures.
	 */
	public void loadSettingsFromJSON(String string)
	{
		if (string == null)
		{
			return;
		}

		try
		{
			JSONObject obj = new JSONObject(string);

			// Appends to any existing specifiedIssues instead of replacing them, so loading the
			// same string twice lists each issue twice.
			setSpecifiedIssueFromJSON(obj);

			setProcessedFromJSON(obj);

			setExerciseRatingFromJSON(obj);

			setExerciseDifficultyFromJSON(obj);

			setSelectedAspectClassificationsFromJSON(obj);

			setResultsOrderedFromJSON(obj);

		} catch (Exception e)
		{
			logger.error("Could not set search filter from json: " + string, e);
		}
	}

	private void setSpecifiedIssueFromJSON(JSONObject obj)
	{
		try
		{
			// optJSONArray returns null when the key is missing or is not an array, and both cases
			// are treated as "no issues".
			JSONArray issueArray = obj.optJSONArray("issues");

			if (issueArray == null)
			{
				return;
			}

			// The inner try skips only the failing entry, so one unresolvable issue does not drop
			// the rest.
			for (int index = 0; index < issueArray.length(); index++)
			{
				try
				{
					JSONObject issueObject = issueArray.getJSONObject(index);
					// Missing identifiers default to "", and all four values are passed to the
					// course manager lookup.
					String courseId = issueObject.optString(RULE_JSON_COURSE_ID, "");
					String courseReference = issueObject.optString(RULE_JSON_COURSE_REFERENCE, "");
					String issueId = issueObject.optString(RULE_JSON_ISSUE_ID, "");
					String issueReference = issueObject.optString(RULE_JSON_ISSUE_REFERENCE, "");

					this.addSpecifiedIssueToList(ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueReference, courseId, courseReference));
				} catch (Exception e)
				{
					logger.error("Could not parse issue from json array", e);
				}

			}
		} catch (Exception e)
		{
			logger.error("Could not get and set issueDef from JSONObject: " + obj, e);
			this.setSpecifiedIssue(null);
		}
	}

	private void setProcessedFromJSON(JSONObject obj)
	{
		try
		{
			// A missing key gives code 0, which is ALL. An unknown code, such as 9, is logged by
			// ShowExerciseProcessed.get and also falls back to ALL.
			setProcessed(ShowExerciseProcessed.get(obj.optInt(RULE_JSON_PROCESSED_KEY, 0)));
		} catch (Exception e)
		{
			logger.error("Could not set processed filter from JSONObject: " + obj, e);
			setProcessed(ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL);
		}
	}

	private void setExerciseRatingFromJSON(JSONObject obj)
	{
		try
		{
			// Same as processed: a missing key gives 0, which is ALL, and an unknown code falls
			// back to ALL through ShowExerciseRating.get.
			setExerciseRating(ShowExerciseRating.get(obj.optInt(RULE_JSON_RATING_KEY, 0)));
		} catch (Exception e)
		{
			logger.error("Could not set rating filter from JSONObject: " + obj, e);
			setExerciseRating(ShowExerciseRating.SHOW_EXERCISE_RATING_ALL);
		}
	}

	private void setExerciseDifficultyFromJSON(JSONObject obj)
	{
		try
		{
			// The difficulty list is always rebuilt from the flags. A JSON object with no
			// difficulty keys sets an empty list, replacing the three-level default.
			List<ExerciseDifficultyType> difficulty = new ArrayList<>();

			if (obj.optBoolean(RULE_JSON_DIFFICULTY_ALL_KEY, false))
			{
				difficulty.add(ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL);
			}

			if (obj.optBoolean(RULE_JSON_DIFFICULTY_EASY_KEY, false))
			{
				difficulty.add(ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY);
			}

			if (obj.optBoolean(RULE_JSON_DIFFICULTY_MODERATE_KEY, false))
			{
				difficulty.add(ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE);
			}

			if (obj.optBoolean(RULE_JSON_DIFFICULTY_HEAVY_KEY, false))
			{
				difficulty.add(ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY);
			}

			// Only reached if building the list did not throw. On failure, the previous difficulty
			// list is kept.
			setExerciseDifficulty(difficulty);
		} catch (Exception e)
		{
			logger.error("Could not set exercise difficulty from JSONObject: " + obj, e);
		}
	}

	private void setSelectedAspectClassificationsFromJSON(JSONObject obj)
	{
		try
		{
			// A missing or non-array key sets the selection to null rather than to an empty list,
			// so a later toJSON again omits the key.
			JSONArray classificationArray = obj.optJSONArray(RULE_JSON_CLASSIFICATIONS);

			if (classificationArray == null)
			{
				this.setSelectedClassifications(null);
				return;
			}

			List<ILPClassification> preselectedClassifications = new ArrayList<>();

			for (int index = 0; index < classificationArray.length(); index++)
			{
				try
				{
					JSONObject classificationObject = classificationArray.getJSONObject(index);
					String name = classificationObject.optString(RULE_JSON_CLASSIFICATIONS_NAME, "");
					String type = classificationObject.optString(RULE_JSON_CLASSIFICATIONS_TYPE, "");

					// Entries with an empty or missing name or type are skipped silently, without
					// logging.
					if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(type))
					{
						// Exceptions from ClassificationType.get or from the manager lookup are
						// caught per entry, so other classifications still load.
						ILPClassification preselectedClassification = ILPCourseManager.instance().fetchClassificationForType_name(ClassificationType.get(type), name);
						preselectedClassifications.add(preselectedClassification);
					}

				} catch (Exception e)
				{
					logger.error("Could not get classification from JSONArray: " + classificationArray + ". with index: " + index, e);
				}

			}

			this.setSelectedClassifications(preselectedClassifications);

		} catch (Exception e)
		{
			logger.error("Could not get and set classification from JSONObject: " + obj, e);
			this.setSelectedClassifications(null);
		}
	}

	private void setResultsOrderedFromJSON(JSONObject obj)
	{
		try
		{
			// A missing key yields false even though a new filter starts with resultsOrdered true.
			// For example, loading "{}" turns ordering off.
			setResultsOrdered(obj.optBoolean(RULE_JSON_ORDERED_KEY, false));
		} catch (Exception e)
		{
			logger.error("Could not get resultsOrdered from JSONObject: " + obj, e);
			setResultsOrdered(false);
		}
	}

	/**
	 * Integer codes 0 to 3 are the values stored under the rating key. The lookup map is filled
	 * once in the static block from each constant's code, so codes must stay unique: a duplicate
	 * would overwrite the earlier constant in the map.
	 */
	public enum ShowExerciseRating
	{
		SHOW_EXERCISE_RATING_ALL(0),
		SHOW_EXERCISE_RATING_WRONG(1),
		SHOW_EXERCISE_RATING_ALMOST(2),
		SHOW_EXERCISE_RATING_CORRECT(3);

		private int																						code;

		private static final Map<Integer, ShowExerciseRating>	lookup	= new HashMap<Integer, ShowExerciseRating>();

		static
		{
			for (ShowExerciseRating s: EnumSet.allOf(ShowExerciseRating.class))
			{
				lookup.put(s.getCode(), s);
			}
		}

		private ShowExerciseRating(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return this.code;
		}

		/**
		 * Unknown codes are logged and mapped to ALL, so get(7) returns SHOW_EXERCISE_RATING_ALL
		 * instead of null.
		 */
		public static ShowExerciseRating get(int code)
		{
			ShowExerciseRating rating = lookup.get(code);
			if (rating != null)
			{
				return rating;
			}

			ShowExerciseRating defaultCode = ShowExerciseRating.SHOW_EXERCISE_RATING_ALL;
			logger.error("Undefined ShowExerciseRating code: " + code + ", defaulting to " + defaultCode.name());
			return defaultCode;
		}

		/**
		 * Unlike get(int), an unknown numeric code returns null with no logging, and non-numeric
		 * text throws NumberFormatException.
		 */
		public static ShowExerciseRating get(String code)
		{
			return lookup.get(Integer.parseInt(code));
		}
	}

	/**
	 * Integer codes 0 to 2 are the values stored under the processed key. The lookup map is built
	 * the same way as in ShowExerciseRating.
	 */
	public enum ShowExerciseProcessed
	{
		SHOW_EXERCISE_PROCESSED_ALL(0),
		SHOW_EXERCISE_PROCESSED_SOLVED(1),
		SHOW_EXERCISE_PROCESSED_UNSOLVED(2);

		private int																									code;

		private static final Map<Integer, ShowExerciseProcessed>	lookup	= new HashMap<Integer, ShowExerciseProcessed>();

		static
		{
			for (ShowExerciseProcessed s: EnumSet.allOf(ShowExerciseProcessed.class))
			{
				lookup.put(s.getCode(), s);
			}
		}

		private ShowExerciseProcessed(int code)
		{
			this.code = code;
		}

		public int getCode()
		{
			return this.code;
		}

		/**
		 * An unknown code is logged and mapped to ALL; for example, get(5) returns
		 * SHOW_EXERCISE_PROCESSED_ALL.
		 */
		public static ShowExerciseProcessed get(int code)
		{
			ShowExerciseProcessed processed = lookup.get(code);
			if (processed != null)
			{
				return processed;
			}

			ShowExerciseProcessed defaultCode = ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL;
			logger.error("Undefined ShowExerciseProcessed code: " + code + ", defaulting to " + defaultCode.name());
			return defaultCode;
		}

		/**
		 * Returns null for an unknown code with no default, and throws NumberFormatException for
		 * non-numeric text.
		 */
		public static ShowExerciseProcessed get(String code)
		{
			return lookup.get(Integer.parseInt(code));
		}
	}

	/**
	 * This enum has no codes and is not written by toJSON, so the sharing mode is lost across a
	 * JSON save and load.
	 */
	public enum ShowExerciseShared
	{
		SHOW_EXERCISE_SHARED_ALL,
		SHOW_EXERCISE_SHARED_OWN,
		SHOW_EXERCISE_SHARED_RECEIVED,
		SHOW_EXERCISE_SHARED_SENT;
	}
}
