/*
 * Holds the filter settings for choosing a scenario's exercises and runs the search through the
 * shared course manager. Settings come from the setters, from
 * initializeSearchManagerWithDefaultValues, or from a JSON rules string. toJSON writes the same
 * keys back, so a settings string can be reloaded. doSearch and doSearchForNumberOfResults read
 * the same fields and share one validity check: processed and rating filters set and at least one
 * difficulty chosen. The two nested enums map the integer codes kept in JSON to filter values and
 * back.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

public class ILPScenarioExerciseSearchManager {

    /**
     * Static, so the nested enums log through it as well.
     */
    private static ILogger logger =
            ILPLogManager.getLogger(ILPScenarioExerciseSearchManager.class);

    /**
     * These keys are read by setSearchSettingsFromJSON and written by toJSON, so both sides must
     * keep using the same names for a settings string to load back.
     */
    private static final String RULE_JSON_ISSUE_KEY = "issue";
    private static final String RULE_JSON_CLASSIFICATIONS_KEY = "classifications";
    private static final String RULE_JSON_RANDOMIZE_KEY = "randomizeResults";
    private static final String RULE_JSON_PROCESSED_KEY = "processed";
    private static final String RULE_JSON_RATING_KEY = "rating";
    /**
     * Each difficulty has its own boolean key. Only chosen levels are written, and a missing key
     * reads as false.
     */
    private static final String RULE_JSON_DIFFICULTY_ALL_KEY = "difficultyAll";
    private static final String RULE_JSON_DIFFICULTY_EASY_KEY = "difficultyEasy";
    private static final String RULE_JSON_DIFFICULTY_MODERATE_KEY = "difficultyModerate";
    private static final String RULE_JSON_DIFFICULTY_HEAVY_KEY = "difficultyHeavy";

    /**
     * May be null. It is passed unchanged to the course manager as part of the filter.
     */
    private ILPIssueDef issueDef;

    /**
     * May be null, for example after a failed JSON load. A JSON round trip turns null into an
     * empty list, because toJSON writes an empty array for it.
     */
    private List<ILPClassification> classificationList;

    private ExerciseFilterProcessed processedFilter;

    private ExerciseFilterRating ratingFilter;

    /**
     * Must be non-null and non-empty for a search to run. setDifficultyFilter stores the caller's
     * list object itself, so later changes the caller makes to that list show up here.
     */
    private List<ILPExercise.ExerciseDifficultyType> difficultyFilter;

    private boolean randomizeResults;

    /**
     * The codes are what toJSON writes under the processed key and what the JSON loader turns back
     * into a constant.
     */
    public enum ExerciseFilterProcessed {

        EXERCISE_FILTER_PROCESSED_ALL(0),
        EXERCISE_FILTER_PROCESSED_SOLVED(1),
        EXERCISE_FILTER_PROCESSED_UNSOLVED(2);

        private int code;

        /**
         * Filled once in the static block from every constant. Codes must stay unique, or a later
         * constant would replace an earlier one in the map.
         */
        private static final Map<Integer, ExerciseFilterProcessed> lookup =
                new HashMap<Integer, ExerciseFilterProcessed>();


        static {
            for (ExerciseFilterProcessed filter : EnumSet.allOf(ExerciseFilterProcessed.class)) {
                lookup.put(filter.getCode(), filter);
            }
        }

        ExerciseFilterProcessed(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Looks the code up in the map. A code with no constant, such as 5, gives null.
         */
        public static ExerciseFilterProcessed get(int processedCode) {
            ExerciseFilterProcessed filter = null;
            try {
                filter = lookup.get(processedCode);
            } catch (Exception e) {
                filter = EXERCISE_FILTER_PROCESSED_ALL;
                logger.error("Undefined ExerciseFilterProcessed code: " + processedCode + ", defaulting to " + filter.name());
            }
            return filter;
        }

        /**
         * Parses the text first, so non-numeric input throws NumberFormatException. A parsed code
         * with no constant gives null.
         */
        public static ExerciseFilterProcessed get(String processedCodeStr) {
            int processedCode = Integer.parseInt(processedCodeStr);
            ExerciseFilterProcessed filter = lookup.get(processedCode);
            return filter;
        }

    }

    /**
     * Uses the same scheme as the processed filter: codes 0 to 2 are the values stored under the
     * rating key.
     */
    public enum ExerciseFilterRating {

        EXERCISE_FILTER_RATING_ALL(0),
        EXERCISE_FILTER_RATING_WRONG(1),
        EXERCISE_FILTER_RATING_CORRECT(2);

        private int code;

        private static final Map<Integer, ExerciseFilterRating> lookup =
                new HashMap<Integer, ExerciseFilterRating>();


        static {
            for (ExerciseFilterRating filter : EnumSet.allOf(ExerciseFilterRating.class)) {
                lookup.put(filter.getCode(), filter);
            }
        }

        ExerciseFilterRating(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * A code outside 0 to 2 gives null from the map lookup.
         */
        public static ExerciseFilterRating get(int ratingCode) {
            ExerciseFilterRating filter = null;
            try {
                filter = lookup.get(ratingCode);
            } catch (Exception e) {
                filter = EXERCISE_FILTER_RATING_ALL;
                logger.error("Undefined ExerciseFilterRating code: " + ratingCode + ", defaulting to " + filter.name());
            }
            return filter;
        }

        /**
         * Non-numeric text throws NumberFormatException from parseInt before the lookup is
         * reached.
         */
        public static ExerciseFilterRating get(String ratingCodeStr) {
            int ratingCode = Integer.parseInt(ratingCodeStr);
            ExerciseFilterRating filter = lookup.get(ratingCode);
            return filter;
        }

    }

    /**
     * Resets to a state that passes the search validity check: no issue, no classifications,
     * processed and rating set to ALL, difficulty holding only ALL, and no shuffling. A fresh
     * difficulty list is built on each call, so a list set earlier is not modified.
     */
    public void initializeSearchManagerWithDefaultValues() {
        setIssueDef(null);
        setClassificationList(null);

        setProcessedFilter(ExerciseFilterProcessed.EXERCISE_FILTER_PROCESSED_ALL);
        setRatingFilter(ExerciseFilterRating.EXERCISE_FILTER_RATING_ALL);

        List<ILPExercise.ExerciseDifficultyType> difficultyFilter =
                new ArrayList<ILPExercise.ExerciseDifficultyType>();
        difficultyFilter.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL);
        setDifficultyFilter(difficultyFilter);

        setRandomizeResults(false);
    }

    /**
     * Rejects a filter that lacks a processed or rating value or has no difficulty. Otherwise it
     * asks the course manager for matching exercises, passing difficulties as their integer codes.
     */
    public List<ILPExercise> doSearch() throws ILPScenarioException {
        try {
            if(processedFilter == null ||
                    ratingFilter == null ||
                    difficultyFilter == null ||
                    difficultyFilter.isEmpty()) {
                // The catch below catches this too and rethrows it wrapped, so callers get the
                // outer message with this one as its cause.
                throw new ILPScenarioException("Could not search exercises. filter not valid");
            } else {
                List<ILPExercise> exercises = ILPCourseManager.instance().getExercisesForScenarioFilter(
                        getIssueDef(),
                        getClassificationList(),
                        getProcessedFilter(),
                        getRatingFilter(),
                        getDifficultyCodeAsList());
                if(isRandomizeResults()) {
                    // Shuffles the returned list in place, so the order can differ between calls
                    // while the set of exercises stays the same.
                    Collections.shuffle(exercises);
                }
                return exercises;
            }

        } catch (Exception e) {
            // Wraps any failure from the check or from the course manager in one scenario
            // exception.
            throw new ILPScenarioException("Could not search exercises for dynamic scenario", e);
        }
    }

    /**
     * Uses the same validity check and filter arguments as doSearch, and randomization plays no
     * part. An invalid filter yields 0 instead of an exception. Nothing is wrapped here, so
     * runtime errors from the course manager reach the caller directly.
     */
    public long doSearchForNumberOfResults()  {
            if(processedFilter == null ||
                    ratingFilter == null ||
                    difficultyFilter == null ||
                    difficultyFilter.isEmpty()) {
                return 0;
            } else {
                long count = ILPCourseManager.instance().getExercisesForScenarioFilterCountOf(
                        getIssueDef(),
                        getClassificationList(),
                        getProcessedFilter(),
                        getRatingFilter(),
                        getDifficultyCodeAsList());
                return count;
            }
    }

    /**
     * Parses the rules string, then applies each part in turn. If the string is not valid JSON,
     * the constructor throws before any setter runs, so all current settings are kept and only an
     * error is logged. Most part setters catch their own errors and fall back to null, so one bad
     * value does not stop the rest from loading.
     */
    public void setSearchSettingsFromJSON(String searchRulesJSON) {
        try {
            JSONObject jsonObject = new JSONObject(searchRulesJSON);
            this.setIssueDefFromJSON(jsonObject);
            this.setClassificationListFromJSON(jsonObject);
            this.setRandomizeResultsFromJSON(jsonObject);
            this.setProcessedFilterFromJSON(jsonObject);
            this.setRatingFilterFromJSON(jsonObject);
            this.setDifficultyFilterFromJSON(jsonObject);
        } catch (Exception e) {
            logger.error("Could not set search filter from json: " + searchRulesJSON, e);
        }
    }

    /**
     * Writes the current settings under the keys the loader reads: the issue key as a string or
     * null, classification keys as integers, processed and rating as codes, and one true flag per
     * chosen difficulty. For example, a list of EASY and HEAVY writes difficultyEasy and
     * difficultyHeavy as true and omits the other two keys.
     */
    public String toJSON() {
        try {
            JSONObject object = new JSONObject();
            object.put(RULE_JSON_ISSUE_KEY, this.getIssueDef() != null ?
                    String.valueOf(this.getIssueDef().getPk()) : null);
            object.put(RULE_JSON_CLASSIFICATIONS_KEY,
                    this.getClassificationsPkList());
            object.put(RULE_JSON_RANDOMIZE_KEY, this.isRandomizeResults());
            // A null processed or rating filter makes getCode throw here, and the catch then
            // returns an empty string.
            object.put(RULE_JSON_PROCESSED_KEY, this.getProcessedFilter().getCode());
            object.put(RULE_JSON_RATING_KEY, this.getRatingFilter().getCode());
            for(ILPExercise.ExerciseDifficultyType filter: difficultyFilter) {
                switch (filter) {
                    case EXERCISE_DIFFICULTY_ALL:
                        object.put(RULE_JSON_DIFFICULTY_ALL_KEY, true);
                        break;
                    case EXERCISE_DIFFICULTY_EASY:
                        object.put(RULE_JSON_DIFFICULTY_EASY_KEY, true);
                        break;
                    case EXERCISE_DIFFICULTY_MODERATE:
                        object.put(RULE_JSON_DIFFICULTY_MODERATE_KEY, true);
                        break;
                    case EXERCISE_DIFFICULTY_HEAVY:
                        object.put(RULE_JSON_DIFFICULTY_HEAVY_KEY, true);
                        break;
                    default:
                        logger.warn("Non-handled difficuly received in ScenarioExerciseSearchManager. difficulty: " + filter);
                }
            }
            return object.toString();
        } catch (Exception e) {
            logger.error("Could not format filter settings to JSON", e);
            return "";
        }
    }

    public ExerciseFilterProcessed getProcessedFilter() {
        return processedFilter;
    }

    public void setProcessedFilter(ExerciseFilterProcessed processedFilter) {
        this.processedFilter = processedFilter;
    }

    /**
     * A missing key gives code 0, which is ALL. An unknown code such as 9 leaves the filter null,
     * so doSearch then refuses the search and the count returns 0.
     */
    private void setProcessedFilterFromJSON(JSONObject jsonObject){
        int processedCode = 0;
        try {
            processedCode = jsonObject.optInt(RULE_JSON_PROCESSED_KEY, 0);
            setProcessedFilter(ExerciseFilterProcessed.get(processedCode));
        } catch (Exception e) {
            logger.error("Could not set processed filter from JSON: " + jsonObject);
            setProcessedFilter(null);
        }
    }

    public ExerciseFilterRating getRatingFilter() {
        return ratingFilter;
    }

    public void setRatingFilter(ExerciseFilterRating ratingFilter) {
        this.ratingFilter = ratingFilter;
    }

    /**
     * Follows the same rules as the processed loader: a missing key means ALL, and an unknown code
     * leaves the filter null.
     */
    private void setRatingFilterFromJSON(JSONObject jsonObject){
        int ratingCode = 0;
        try {
            ratingCode = jsonObject.optInt(RULE_JSON_RATING_KEY, 0);
            setRatingFilter(ExerciseFilterRating.get(ratingCode));
        } catch (Exception e) {
            logger.error("Could not set rating filter from JSON: " + jsonObject, e);
            setRatingFilter(null);
        }
    }

    public List<ILPExercise.ExerciseDifficultyType> getDifficultyFilter() {
        return difficultyFilter;
    }

    /**
     * Maps each chosen difficulty to its integer code in list order. For example, a list holding
     * only ALL becomes a one-element list with ALL's code. Null or empty input gives a new empty
     * list.
     */
    public List<Integer> getDifficultyCodeAsList() {
        if(difficultyFilter == null || difficultyFilter.isEmpty()) {
            return new ArrayList<Integer>();
        }
        List<Integer> difficultiesCodeList = new ArrayList<Integer>();
        for(ILPExercise.ExerciseDifficultyType difficulty: difficultyFilter) {
            difficultiesCodeList.add(difficulty.getCode());
        }
        return difficultiesCodeList;
    }

    public void setDifficultyFilter(List<ILPExercise.ExerciseDifficultyType> difficultyFilter) {
        this.difficultyFilter = difficultyFilter;
    }

    /**
     * Builds a new list from the four boolean keys, always in the order ALL, EASY, MODERATE,
     * HEAVY, whatever order the keys have in the JSON. If no key is true, the list is empty and
     * fails the search validity check. ALL and specific levels may be set together, and both are
     * added.
     */
    private void setDifficultyFilterFromJSON(JSONObject jsonObject){
        List<ILPExercise.ExerciseDifficultyType> difficultyFilter =
                new ArrayList<ILPExercise.ExerciseDifficultyType>();
        boolean difficultyAll = false;
        boolean difficultyEasy = false;
        boolean difficultyModerate = false;
        boolean difficultyHeavy = false;

        difficultyAll = jsonObject.optBoolean(RULE_JSON_DIFFICULTY_ALL_KEY, false);
        if(difficultyAll) {
            difficultyFilter.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL);
        }
        difficultyEasy = jsonObject.optBoolean(RULE_JSON_DIFFICULTY_EASY_KEY, false);
        if(difficultyEasy) {
            difficultyFilter.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY);
        }
        difficultyModerate = jsonObject.optBoolean(RULE_JSON_DIFFICULTY_MODERATE_KEY, false);
        if(difficultyModerate) {
            difficultyFilter.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE);
        }
        difficultyHeavy = jsonObject.optBoolean(RULE_JSON_DIFFICULTY_HEAVY_KEY, false);
        if(difficultyHeavy) {
            difficultyFilter.add(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY);
        }

        setDifficultyFilter(difficultyFilter);

    }

    public ILPIssueDef getIssueDef() {
        return issueDef;
    }

    public void setIssueDef(ILPIssueDef issueDef) {
        this.issueDef = issueDef;
    }

    /**
     * A missing issue key yields null, which setIssueDefByPk treats as unparsable, so the issue is
     * cleared.
     */
    private void setIssueDefFromJSON(JSONObject jsonObject){
        try {
            String issuePkStr = jsonObject.optString(RULE_JSON_ISSUE_KEY, null);
            setIssueDefByPk(issuePkStr);
        } catch (Exception e) {
            logger.error("Could not get and set issueDef from JSONObject: " + jsonObject);
            setIssueDef(null);
        }
    }

    /**
     * Only text that NumberUtils accepts as a number triggers a fetch; null, blank or non-numeric
     * text clears the issue. For example, "12" fetches issue 12 from the course manager, while
     * "abc" sets null.
     */
    public void setIssueDefByPk(String pkStr) throws NumberFormatException, PersistenceException {
        if(NumberUtils.isParsable(pkStr)) {
            setIssueDef(ILPCourseManager.instance().fetchIssueWithPk(Integer.valueOf(pkStr)));
        } else {
            setIssueDef(null);
        }
    }

    /**
     * Returns a new list of primary keys in list order, or an empty list when no classification
     * list is set.
     */
    public List<Integer> getClassificationsPkList() {
        if(getClassificationList() == null) {
            return new ArrayList<Integer>();
        } else {
            return getClassificationList().stream().map(classification -> classification.getPk()).collect(Collectors.toList());
        }
    }

    public List<ILPClassification> getClassificationList() {
        return classificationList;
    }

    public void setClassificationList(List<ILPClassification> classificationList) {
        this.classificationList = classificationList;
    }

    /**
     * A missing classifications key or a non-array value makes getJSONArray throw, and the list is
     * then cleared to null. Blank or null entries are skipped. The remaining strings are passed on
     * without being parsed.
     */
    private void setClassificationListFromJSON(JSONObject jsonObject){
        try {
            JSONArray pkJSONArray = jsonObject.getJSONArray(RULE_JSON_CLASSIFICATIONS_KEY);
            List<String> pkAsStringList = new ArrayList<String>();
            for(int i=0; i < pkJSONArray.length(); i++) {
                try {
                    String classificationPkStr = pkJSONArray.optString(i, null);
                    if(!StringUtils.isBlank(classificationPkStr)) {
                        pkAsStringList.add(classificationPkStr);
                    }
                } catch (Exception e) {
                    logger.error("Could not get classification from JSONArray: " + pkJSONArray + ". with index: " + i, e);
                }
            }
            setClassificationListByPkList(pkAsStringList);
        } catch (Exception e) {
            logger.error("Could not get and set classification from JSONObject: " + jsonObject, e);
            setClassificationList(null);
        }
    }

    /**
     * A null argument returns early and keeps the current list. Otherwise every key is fetched and
     * keys with no classification are dropped. Any exception discards the partly built list and
     * sets null instead of a partial result.
     */
    public void setClassificationListByPkList(List<String> classificationPkList) {
        if (classificationPkList == null) {
            return;
        } else {
            try {
                List<ILPClassification> classificationList = new ArrayList<ILPClassification>();
                for(String pkStr: classificationPkList) {
                    ILPClassification classification = ILPCourseManager.instance().
                            fetchClassicifactionWithPk(pkStr);
                    if(classification != null) {
                        classificationList.add(classification);
                    }
                }
                setClassificationList(classificationList);
            } catch (Exception e) {
                logger.error("Could not fetch and set classifications by pkList: " + ArrayUtils.toString(classificationPkList));
                setClassificationList(null);
            }
        }
    }

    public boolean isRandomizeResults() {
        return randomizeResults;
    }

    public void setRandomizeResults(boolean randomizeResults) {
        this.randomizeResults = randomizeResults;
    }

    /**
     * A missing key reads as false.
     */
    private void setRandomizeResultsFromJSON(JSONObject jsonObject){
        boolean randomize = jsonObject.optBoolean(RULE_JSON_RANDOMIZE_KEY, false);
        setRandomizeResults(randomize);
    }

}
