package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * <p>Die Controller-Klasse für ILPSearchItemAggreagator.</p>
 */
public class ILPSearchItemAggregator {

    private static ILogger logger = ILPLogManager.getLogger(ILPSearchItemAggregator.class);

    private ILPBaseSettingsFilter baseSettingsFilter;
    private List<ILPClassification> courseClassifications;
    private Map<String, List<ILPClassification>> exerciseIssueClassifications;
    private Map<ILPIssueDef, List<ILPClassification>> topicIssueClassifications;
    private Map<String, List<ILPSearchItem>> resultWords;
    private Map<Integer, List<ILPSearchItem>> searchResultsByPk;


    /**
     * Contructor
     */
    public ILPSearchItemAggregator(){
        // courseClassifications, resultWords and searchResultsByPk stay null until their build or
        // fetch methods run.
        exerciseIssueClassifications = new HashMap<String, List<ILPClassification>>();
        topicIssueClassifications = new HashMap<ILPIssueDef, List<ILPClassification>>();

    }


    /**
     * Build word list given a list of search results
     * 
     * @param searchItems
     */
    public void buildSearchWords(List<ILPSearchItem> searchItems){

        resultWords = new LinkedHashMap<String, List<ILPSearchItem>>();

        // sort results by likelihood
        List<ILPSearchItem> sortedResults = new ArrayList<ILPSearchItem>(searchItems);
        // Float.compare sorts ascending, so the lowest likelihood comes first. Because resultWords
        // is a LinkedHashMap, words keep the order in which they first appear in this sorted list,
        // and each word's items stay in ascending likelihood.
        Collections.sort(sortedResults, new Comparator<ILPSearchItem>() {
            @Override
            public int compare(ILPSearchItem o1, ILPSearchItem o2) {
                return Float.compare(o1.getLikelihood(), o2.getLikelihood());
            }
        });

        for(ILPSearchItem item : sortedResults) {

            String word = item.getMatchingWord();

            if(resultWords.containsKey(word))
                resultWords.get(word).add(item);

            else {
                List<ILPSearchItem> list = new ArrayList<ILPSearchItem>();
                list.add(item);
                resultWords.put(word, list);
            }
        }
    }


    /**
     * Return list of words.
     *
     * @return List<String>
     */
    public List<String> searchWords(){

        // Returns a copy, so callers cannot change resultWords. Before buildSearchWords, or after
        // resetWordList, the result is empty.
        if(resultWords != null)
            return new ArrayList<String>(resultWords.keySet());
        else
            return new ArrayList<String>();
    }


    /**
     * Build the search results by primary key for faster lookup.
     */
    public void buildSearchResultsByPk(){

        // The map is recreated on every call, so hits from an earlier selected word are dropped
        // even when this returns early.
        searchResultsByPk = new HashMap<Integer, List<ILPSearchItem>>();

        // no selected word
        if(StringUtils.isEmpty(getBaseSettingsFilter().getSelectedWord()))
            return;

        // no search results
        if(resultWords == null)
            return;

        // Only hits of the selected word are indexed. Hits of the other words in resultWords are
        // ignored.
        List<ILPSearchItem> searchItems = resultWords.get(getBaseSettingsFilter().getSelectedWord());

        if(searchItems == null) {
            logger.info("No search results found for selected word: " + getBaseSettingsFilter().getSelectedWord());
            return;
        }

        // add to searchResultsByPk hash
        for(ILPSearchItem item : searchItems) {

           // Topic hits and exercise hits are stored in the same map, keyed by their own pk.
           if(item.getLocation() == ILPSearchItem.SearchResultLocation.SearchResultLocationTopicText) {
                addSearchItemToList(item, item.getPk());
            }

           if(item.getLocation() == ILPSearchItem.SearchResultLocation.SearchResultLocationExerciseText) {
                addSearchItemToList(item, item.getPk());
            }

           if(item.getLocation() == ILPSearchItem.SearchResultLocation.SearchResultLocationAnswerSharedText ||
                    item.getLocation() == ILPSearchItem.SearchResultLocation.SearchResultLocationAnswerUserText) {
                
                // set the exercise as key, the answer and question can both be found there
                ILPAnswer answer = (ILPAnswer) item.getModel();
                Integer pk = answer.getQuestion().getExercise().getPk();
                addSearchItemToList(item, pk);
            }
        }
    }


    /**
     * Returns the list of all exercises along with their search results.
     * Returns all pruned exercise branches based on the ExerciseSettingsFilters.
     *
     * @param issueDef
     * @return List<Object>
     */
    public List<Object> getExerciseList(ILPIssueDef issueDef){

        List<Object> exercises = new ArrayList<Object>();

        boolean showAllIssues = getExerciseSettingsFilter().isShowAllIssues();
        boolean hasFilterText = getExerciseSettingsFilter().hasFilterText();
        String fieldName = ILPExercise.sortFieldForIssue_exerciseGroup(issueDef, getExerciseSettingsFilter().getExerciseGroup());
        ExerciseGroup exerciseGroup = getExerciseSettingsFilter().getExerciseGroup();

        // fetch the issues of the course
        try {

            List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
            List<ILPExercise> children;

            // add all issues of the course by course reference
            if(showAllIssues)
                issues.addAll(ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference()));

            else
                issues.add(issueDef);

            // prune exercise branches without any search results
            List<ILPIssueDef> prunedIssues;
            if(hasFilterText)
                prunedIssues = ILPCourseManager.instance().prunedIssuesWithSearchResultsInBranch_exercises(issues, this);

            // only prune by contentFilter
            else
                prunedIssues = ILPCourseManager.instance().prunedIssuesWithContentFilter_exercises(issues, getExerciseSettingsFilter());

            // add the pruned exercise branches to the result
            for(ILPIssueDef tempIssue : prunedIssues) {

                // With all issues shown, each issue is inserted as a heading ahead of its
                // classifications and exercises.
                if(showAllIssues)
                    exercises.add(tempIssue);

                ClassificationType classificationTypeCategory = ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY;
                List<ILPClassification> categoryClassifications;

                // add by CategoryClassifications of (all) exercises
                if(showAllIssues) {
                    categoryClassifications = ILPCourseManager.instance().fetchClassificationsOnExercisesOfType_course_exerciseGroup(classificationTypeCategory,
                            ILPBookRegistry.instance().getCurrentCourse(), exerciseGroup);
                }
                else {
                    categoryClassifications = ILPCourseManager.instance().fetchClassificationsOnExercisesOfType_issue_exerciseGroup(classificationTypeCategory,
                            ILPBookRegistry.instance().getCurrentIssue(), exerciseGroup);
                }

                // When the issue has category classifications, exercises are grouped under each
                // classification. Otherwise they are listed directly by issue.
                if(categoryClassifications.size() > 0) {

                    List<ILPClassification> filteredClassifications;
                    if(hasFilterText)
                        // filter classifications by container search result
                        filteredClassifications = ILPCourseManager.instance().prunedClassificationsWithSearchResultsInBranch_classifications(categoryClassifications, this, tempIssue);

                    else
                        // filter classifications by contentFilter
                        filteredClassifications = ILPCourseManager.instance().prunedClassificationsWithContentFilter_topic(categoryClassifications, getExerciseSettingsFilter(), exerciseGroup, tempIssue);

                    for(ILPClassification classification : filteredClassifications) {

                        exercises.add(classification);

                        List<ILPExercise> relatedExercises = classification.getRelatedExercises(ILPExercise.sqlFieldForName(fieldName), exerciseGroup, tempIssue);

                        for(ILPExercise exercise : relatedExercises) {

                            exercises.add(exercise);

                            // getSearchItemsForExercises returns null when the pk has no entry,
                            // and addAll(null) throws, so the hasSearchItems check must stay in
                            // front of it.
                            if(hasSearchItems(exercise))
                                exercises.addAll(getSearchItemsForExercises(exercise));

                            // add Children
                            addExerciseChildrenToList(exercise, exercises, hasFilterText);
                        }
                    }
                }
                // by all exercises of the tempIssue
                else {
                    children = ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(tempIssue, exerciseGroup, null, fieldName);

                    for(ILPExercise exercise : children) {

                        exercises.add(exercise);

                        if(hasSearchItems(exercise))
                           exercises.addAll(getSearchItemsForExercises(exercise));

                        // add Children
                        addExerciseChildrenToList(exercise, exercises, hasFilterText);
                    }
                }
            }

            // only keep ILPExercise objects that have searchItems, or in case of the ContentFilter, only keep those children that should be shown
            Iterator<Object> iterator = exercises.iterator();
            while(iterator.hasNext()) {

                Object o = iterator.next();
                if(o instanceof ILPExercise) {

                    ILPExercise currentExercise = (ILPExercise) o;

                    boolean delete = false;

                    // delete exercise without search items
                    if(hasFilterText && !hasSearchItems(currentExercise))
                        delete = true;

                    // delete exercise that should not be shown
                    else if(!hasFilterText && !ILPCourseManager.instance().hasSearchItemsInBranchWithContentFilter_exercise(currentExercise, getExerciseSettingsFilter()))
                        delete = true;

                    if(delete)
                        iterator.remove();                    
                }
            }
        }
        catch(Exception ex) {
            // On failure, an empty list is returned.
            logger.error("Could not build exercise list with search items: ", ex);
            exercises.clear();
        }

        return exercises;
    }


    /**
     * Recursive function for getExerciseList().
     *
     * @param exercise
     * @param exercises
     * @param hasFilterText
     */
    private void addExerciseChildrenToList(ILPExercise exercise, List<Object> exercises, boolean hasFilterText) {

        // Every descendant is added regardless of hits. Filtering happens afterwards in
        // getExerciseList's removal pass.
        for(ILPExercise child : exercise.getChildren()) {

            exercises.add(child);

            if(hasSearchItems(child))
                exercises.addAll(getSearchItemsForExercises(child));

            addExerciseChildrenToList(child, exercises, hasFilterText);
        }
    }


    /**
     * Returns the list of all topics along with their search results.
     * Returns all pruned topic branches based on the TopicSettingsFilters.
     *
     * @param issueDef
     * @return List<Object>
     */
    public List<Object> getTopicList(ILPIssueDef issueDef){

        List<Object> topics = new ArrayList<Object>();

        try {

            // add all topics
            boolean showAllIssues = getTopicSettingsFilter().isShowAllIssues();

            List<ILPIssueDef> allIssues = new ArrayList<ILPIssueDef>();
            List<ILPTopic> childTopics;

            // add all issues of the course by course reference
            if(showAllIssues)
                allIssues.addAll(ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference()));

            else
                allIssues.add(issueDef);

            for(ILPIssueDef tempIssue : allIssues) {

                // fetch the topics of the current issue
                childTopics = ILPCourseManager.instance().fetchTopicsFromIssue_topicFilter(tempIssue, getTopicSettingsFilter());

                // in case of showAll issues, add the issue as a heading to the view but only if there are topics that could match the search
                if(showAllIssues && !childTopics.isEmpty())
                    topics.add(tempIssue);

                boolean remove = true; // remove issues from the result when none of their topics was added
                for(ILPTopic child : childTopics) {

                    // Topics without hits are skipped only when there is filter text and a
                    // selected word. Otherwise every topic the topic filter returned is listed.
                    if(getTopicSettingsFilter().hasFilterText() && getTopicSettingsFilter().isWordSelected()) {

                        // only add leafs with searchItems
                        if(hasSearchItems(child)) {

                            // Guarded by hasSearchItems because getSearchItemsForTopic returns
                            // null for a pk without hits.
                            topics.add(child);
                            topics.addAll(getSearchItemsForTopic(child));
                        }
                        // do not add leafs that have no searchItems
                        else
                            continue;
                    }
                    else
                        topics.add(child);

                    remove = false;
                }
                if(remove)
                    topics.remove(tempIssue);
            }
        }
        catch(Exception ex) {
            logger.error("Could not build topic list with search items: ", ex);
        }

        return topics;
    }


    /**
     *  For a given 'pk' add a search result ('ILPSearchItem').
     *  The 'pk' could refer to either an ILPTopic or ILPExercise instance.
     *
     * @param item
     * @param pk 
     */
    private void addSearchItemToList(ILPSearchItem item, Integer pk) {

        if(searchResultsByPk.containsKey(pk))
            searchResultsByPk.get(pk).add(item);

        else {
            List<ILPSearchItem> list = new ArrayList<ILPSearchItem>();
            list.add(item);
            searchResultsByPk.put(pk, list);
        }  
    }


    /**
     * Returns all ILPSearchItems which exist for a given ILPTopic.
     *
     * @param topic
     * @return List<ILPSearchItem>
     */
    public List<ILPSearchItem> getSearchItemsForTopic(ILPTopic topic){

        // Returns null before buildSearchResultsByPk has run and for a topic without hits, so
        // callers check hasSearchItems first.
        return searchResultsByPk.get(topic.getPk());
    }


    /**
     * Returns all ILPSearchItems which exist for a given ILPExercise.
     *
     * @param exercise
     * @return List<ILPSearchItem>
     */
    public List<ILPSearchItem> getSearchItemsForExercises(ILPExercise exercise){

        return searchResultsByPk.get(exercise.getPk());
    }


    /**
     * Returns if this ILPTopic has any associated search results.
     *
     * @param topic
     * @return boolean
     */
    public boolean hasSearchItems(ILPTopic topic){
        
        // Returns false before buildSearchResultsByPk has run instead of failing.
        if(searchResultsByPk != null)
            return searchResultsByPk.containsKey(topic.getPk());

        return false;
    }


    /**
     * Returns all ILPSearchItems which exist for a given ILPExercise.
     *
     * @param exercise
     * @return List<ILPSearchItem>
     */
    public List<ILPSearchItem> getSearchItemsForTopic(ILPExercise exercise){

        return searchResultsByPk.get(exercise.getPk());
    }


    /**
     * Returns if this ILPExercise has any associated search results.
     *
     * @param exercise
     * @return boolean
     */
    public boolean hasSearchItems(ILPExercise exercise){

        if(searchResultsByPk != null)
            return searchResultsByPk.containsKey(exercise.getPk());

        return false;
    }


    public Map<Integer, List<ILPSearchItem>> getSearchResultsByPk(){

        return searchResultsByPk;
    }


    /**
     *  Returns a list of ILPClassification's that can be assigned to ILPExercise's of the given ILPIssueDef or are already assigned to it.
     *
     * @param issueDef
     * @return List<ILPClassification>
     */
    public List<ILPClassification> getExerciseClassificationsOfIssue(ILPIssueDef issueDef){

        // The cache key joins the issue pk and the exercise group, e.g. pk 42 gives "42_" followed
        // by the group. The same issue therefore has one cached entry per group.
        String key = issueDef.getPk() + "_" + getExerciseSettingsFilter().getExerciseGroup();

        // return the cached classifications for this issue and exerciseGroup
		if(exerciseIssueClassifications.containsKey(key))
            return exerciseIssueClassifications.get(key);

        // no classifications for the issue in the map, fetch them
        try {
            List<ILPClassification> classifications = ILPCourseManager.instance().fetchClassificationsOnExercisesOfType_issue_exerciseGroup(ClassificationType.CLASSIFICATION_TYPE_ASPECT, issueDef, getExerciseSettingsFilter().getExerciseGroup());

            // add to map
            exerciseIssueClassifications.put(key, classifications);
        }
		catch(PersistenceException ex) {
            logger.error("Could not build classification list for issue: " + issueDef, ex);
        }

        // When the fetch threw, nothing was cached, so this returns null and the next call tries
        // the fetch again.
        return exerciseIssueClassifications.get(key);
    }


    /**
     *  Returns a list of ILPClassification's that can be assigned to ILPExercise's of the given ILPCourseDef or are already assigned to it.
     *
     * @param courseDef
     * @return List<ILPClassification>
     */
    public List<ILPClassification> getExerciseClassificationsOfCourse(ILPCourseDef courseDef){

        try {
            
            // Not cached: the classifications are fetched again on every call, including every
            // call to hasCourseExerciseClassifications.
            courseClassifications = ILPCourseManager.instance().fetchClassificationsOnExercisesOfType_course_exerciseGroup(ClassificationType.CLASSIFICATION_TYPE_ASPECT, courseDef, getExerciseSettingsFilter().getExerciseGroup());
        }
		catch(Exception ex) {
            // courseClassifications is shared with getTopicClassificationsOfCourse. After a
            // failure, the value from the last successful call of either method is returned, or
            // null if neither has succeeded.
            logger.error("Could not build classification list for course: " + courseDef, ex);
        }

        return courseClassifications;
    }


    /**
     *  Returns true in case this course has any ExerciseClassifications.
     *
     * @param courseDef
     * @return boolean
     */
    public boolean hasCourseExerciseClassifications(ILPCourseDef courseDef) {

        return !getExerciseClassificationsOfCourse(courseDef).isEmpty();
    }


    /**
     *  Returns amount of classifications of the exercises within this issue.
     *
     * @param issueDef
     * @return int
     */
    public int getAmountOfExercsieClassifications(ILPIssueDef issueDef){

        if(getExerciseSettingsFilter().isShowAllIssues()) {

            int size = 0;
            // With all issues shown, this sums every entry cached so far for any issue and group,
            // not only issueDef's entries. The cache is never cleared in this class, so the total
            // depends on which issues were requested earlier.
            for (List<ILPClassification> list : exerciseIssueClassifications.values()) {

                size += list.size();
            }

            return size;
        }
        else
            return getExerciseClassificationsOfIssue(issueDef).size();
    }


    /**
     *  Returns a list of ILPClassification's that can be assigned to ILPTopic's of the given ILPIssueDef or are already assigned to it.
     *
     * @param issueDef
     * @return List<ILPClassification>
     */
    public List<ILPClassification> getTopicClassificationsOfIssue(ILPIssueDef issueDef){

		// Keyed by the ILPIssueDef object itself, so cache hits depend on that class's equals and
		// hashCode.
		if(topicIssueClassifications.containsKey(issueDef))
            return topicIssueClassifications.get(issueDef);

        try {
            List<ILPClassification> classifications = ILPCourseManager.instance().fetchClassificationsOnTopicOfType_issue(ClassificationType.CLASSIFICATION_TYPE_ASPECT, issueDef);

            // add to map
            topicIssueClassifications.put(issueDef, classifications);
        }
		catch(PersistenceException ex) {
            logger.error("Could not build topic classification list for issue: " + issueDef, ex);
        }

        return topicIssueClassifications.get(issueDef);
    }


    /**
     *  Returns a list of ILPClassification's that can be assigned to ILPTopic's of the given ILPCourseDef or are already assigned to it.
     *
     * @param courseDef
     * @return List<ILPClassification>
     */
    public List<ILPClassification> getTopicClassificationsOfCourse(ILPCourseDef courseDef){

        try {
            courseClassifications = ILPCourseManager.instance().fetchClassificationsOnTopicsOfType_courses_languageCode(ClassificationType.CLASSIFICATION_TYPE_ASPECT, Arrays.asList(courseDef), null);
        }
		catch(Exception ex) {
            // After a failure, the value left by the last successful course fetch is returned,
            // which may be exercise classifications.
            logger.error("Could not build topic classification list for course: " + courseDef, ex);
        }

        return courseClassifications;
    }


    /**
     *  Returns true in case this course has any TopicClassifications.
     *
     * @param courseDef
     * @return boolean
     */
    public boolean hasCourseTopicClassifications(ILPCourseDef courseDef){

        return !getTopicClassificationsOfCourse(courseDef).isEmpty();
    }


    /**
     *  Returns amount of classifications of the topics associated with a given ILPIssueDef.
     *
     * @param issueDef
     * @return int
     */
    public int getAmountOfTopicClassifications(ILPIssueDef issueDef){

        if(getTopicSettingsFilter().isShowAllIssues()) {

            int size = 0;
            // As with exercises, this sums every cached issue. The count covers only the issues
            // fetched through getTopicClassificationsOfIssue so far.
            for (List<ILPClassification> list : topicIssueClassifications.values()) {

                size += list.size();
            }

            return size;
        }
        else
            return getTopicClassificationsOfIssue(issueDef).size();
    }


    /**
     * Returns the ILPTopicSettingsFilter instance and creates a new one if necessary.
     *
     * @return ILPTopicSettingsFilter
     */
    public ILPTopicSettingsFilter getTopicSettingsFilter(){

        // The same single filter slot is shared with the exercise and dashboard filters, so
        // requesting this type discards any filter of another type.
        if(baseSettingsFilter != null && baseSettingsFilter instanceof ILPTopicSettingsFilter)
            return (ILPTopicSettingsFilter) baseSettingsFilter;

        else {
            baseSettingsFilter = new ILPTopicSettingsFilter();
            return (ILPTopicSettingsFilter) baseSettingsFilter;
        }
    }


    /**
     * Returns the ILPExerciseSettingsFilter instance and creates a new one if necessary.
     *
     * @return ILPExerciseSettingsFilter
     */
    public ILPExerciseSettingsFilter getExerciseSettingsFilter(){

        // Only one settings filter is held at a time. Asking for the exercise filter while a topic
        // or dashboard filter is stored replaces it with a new, empty filter, so that filter's
        // state is lost.
        if(baseSettingsFilter != null && baseSettingsFilter instanceof ILPExerciseSettingsFilter)
            return (ILPExerciseSettingsFilter) baseSettingsFilter;

        else {
            baseSettingsFilter = new ILPExerciseSettingsFilter();
            return (ILPExerciseSettingsFilter) baseSettingsFilter;
        }
    }


    /**
     * Returns if there is a ILPDashboardSettingsFilter in the baseFilter.
     *
     * @return boolean
     */
    public boolean hasDashboardSettingsFilter(){

        // Unlike getDashboardSettingsFilter, this check never creates or replaces the stored
        // filter.
        if(baseSettingsFilter != null && baseSettingsFilter instanceof ILPDashboardSettingsFilter)
            return true;
        else
            return false;
    }


    /**
     * Returns the ILPDashboardSettingsFilter instance and creates a new one if necessary.
     *
     * @return ILPDashboardSettingsFilter
     */
    public ILPDashboardSettingsFilter getDashboardSettingsFilter(){

        // Creating the dashboard filter here replaces a stored topic or exercise filter.
        // getTopicFilterFromDashboardFilter and getExerciseFilterFromDashboardFilter have the same
        // effect.
        if(baseSettingsFilter != null && baseSettingsFilter instanceof ILPDashboardSettingsFilter)
            return (ILPDashboardSettingsFilter) baseSettingsFilter;

        else {
            baseSettingsFilter = new ILPDashboardSettingsFilter();
            return (ILPDashboardSettingsFilter) baseSettingsFilter;
        }
    }


    /**
     * Returns the ILPTopicSettingsFilter built from the ILPDashboardSettingsFilter.
     *
     * @return ILPTopicSettingsFilter
     */
    public ILPTopicSettingsFilter getTopicFilterFromDashboardFilter(){

        ILPTopicSettingsFilter filter = new ILPTopicSettingsFilter();
        // The dashboard search always spans all issues of the course. Only the search text and the
        // selected word are carried over.
        filter.setShowAllIssues(true);
        filter.setSearchText(getDashboardSettingsFilter().getSearchText());
        filter.setSelectedWord(getDashboardSettingsFilter().getSelectedWord());

        return filter;
    }


    /**
     * Returns the ILPExerciseSettingsFilter built from the ILPDashboardSettingsFilter.
     *
     * @return ILPExerciseSettingsFilter
     */
    public ILPExerciseSettingsFilter getExerciseFilterFromDashboardFilter(){

        ILPExerciseSettingsFilter filter = new ILPExerciseSettingsFilter();
        filter.setShowAllIssues(true);
        filter.setSearchText(getDashboardSettingsFilter().getSearchText());
        filter.setSelectedWord(getDashboardSettingsFilter().getSelectedWord());

        return filter;
    }


    /**
     * Returns the current baseSettingsFilter instance.
     *
     * @return ILPBaseSettingsFilter
     */
    public ILPBaseSettingsFilter getBaseSettingsFilter(){

        return baseSettingsFilter;
    }


    /**
     * Resets the baseSettingsFilter instance.
     */
    public void resetFilter(){

        // The next getter call of any filter type creates a new, empty filter.
        baseSettingsFilter = null;
    }


    /**
     * Resets the resultWords instance.
     */
    public void resetWordList(){

        // buildSearchResultsByPk then returns without indexing, and searchWords returns an empty
        // list.
        resultWords = null;
    }
}
