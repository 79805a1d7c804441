package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.search.ILPAnnotationAggregator;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.book.search.ILPTopicSettingsFilter;

import com.j256.ormlite.dao.CloseableIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Course manager
 */
public class ILPCourseManager {

    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    private static ILPCourseManager instance = new ILPCourseManager();
									   
    /**
     * Returns all issue inclusive aspect classifications (if available) of the issue that gives a path to an exercise with a note on its path
     **/
	public List<ILPIssueDef> prunedIssuesWithNotesInBranch_exercise(List<ILPIssueDef> issues, ILPAnnotationAggregator annotationAggregator) {
        // Issues keep their input order. An issue is added at most once, because each branch ends
        // with a single add or a continue.
        List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
        ILPExercise.ExerciseGroup exerciseGroup = annotationAggregator.getAnnotationFilter().getSelectedExerciseGroup();
        for (ILPIssueDef issue : issues) {
            // Defaults to false, so without the property an issue goes straight to the
            // exercise-based check below.
            boolean tocExercisesShowSections = issue.propertyBooleanWithName_defaultValue("tocExercisesShowSections", false);
			Collection<ILPClassification> aspectClassifications = null;
			try {
				aspectClassifications = fetchClassificationsOnExercisesOfType_issue_exerciseGroup(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY, issue, exerciseGroup);
			} catch (PersistenceException e) {
				logger.error("Could not fetch classifications of issue: " + issue, e);
			}
            // Aspect classifications are only consulted when some exist and the issue has
            // tocExercisesShowSections set. In that case the result is decided here and the
            // exercise-based check below is skipped. If the fetch fails, aspectClassifications
            // stays null and the issue takes the exercise-based path.
            if (aspectClassifications != null && aspectClassifications.size() > 0) {
                // Fetch exercises of classifications with property "tocExercisesShowSections"
                if (tocExercisesShowSections) {
                    List<ILPClassification> classificationsWithExercisesContainingNotes = this.prunedClassificationsOfExercisesWithNotesInBranch(aspectClassifications, annotationAggregator, exerciseGroup, issue);
                    if (!classificationsWithExercisesContainingNotes.isEmpty()) {
                        prunedIssues.add(issue);
                    }
                    continue;
            	}
			}
            String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
			List<ILPExercise> exercises = null;
			try {
				// A null level is passed, and the exercises are sorted by the field chosen for
				// this issue and exercise group.
				exercises = instance().prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(issue, exerciseGroup, null, sortField);
			}
			catch (Exception e) {
				logger.error("Could not fetch exercises of issue: " + issue, e);
			}
            List<ILPExercise> prunedExercises = instance().prunedExercisesWithNotesInBranch(exercises, annotationAggregator);
            if (!(prunedExercises == null || prunedExercises.isEmpty())) {
                prunedIssues.add(issue);
            }
        }
        return prunedIssues;
    }
	/**
	 * Returns all issues from which a level topic exists containing notes in it's branch tree
	 */
	public List<ILPIssueDef> prunedIssuesWithNotesInBranch(List<ILPIssueDef> issues, ILPAnnotationAggregator annotationAggregator) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : issues) {
			// Topics are read from this level downward, which is 1 when the product does not
			// define tocContentProviderTopLevel.
			int tocContentProviderTopLevel = issue.getCourse().getEProduct().propertyIntWithName_defaultValue("tocContentProviderTopLevel", 1);
			List<ILPTopic> topLevelTopics = new ArrayList<ILPTopic>();
			try {
				topLevelTopics.addAll(instance().fetchTopicsFromIssue_level(issue, tocContentProviderTopLevel));
			}
			catch (Exception e) {
				logger.error("Could not topc level topics of isseu: " + issue + " and level: " + tocContentProviderTopLevel);
			}
			for (ILPTopic topic : topLevelTopics) {
				if (this.hasTopicNotesInBranch(topic, annotationAggregator)) {
					prunedIssues.add(issue);
					// One matching top-level topic is enough, so each issue is added at most once.
					break;
				}
			}
		}
		return prunedIssues;
	}
	/**
	 * Returns all topics containing notes in it's branch tree
	 */
	public List<ILPTopic> prunedTopicsWithNotesInBranch(Collection<ILPTopic> topics, ILPAnnotationAggregator annotationAggregator) {
		List<ILPTopic> prunedTopics = new ArrayList<ILPTopic>();
		for (ILPTopic topic : topics) {
			if (hasTopicNotesInBranch(topic, annotationAggregator)) {
				prunedTopics.add(topic);
			}
		}
		return prunedTopics;
	}
	/**
	 * Returns true if notes exists in the topic branch tree for the given topic.
	 * 
	 * @param topic
	 * @param annotationAggregator
	 * @return
	 */
	private boolean hasTopicNotesInBranch(ILPTopic topic, ILPAnnotationAggregator annotationAggregator) {
		List<ILPNote.NoteType> showNoteTypes = annotationAggregator.getAnnotationFilter().getShowNoteTypes();
		List<ILPNote.AnnotationColor> showAnnotationColors = annotationAggregator.getAnnotationFilter().getShowColors();
		List<ILPNote.ContentType> showContentTypes = annotationAggregator.getAnnotationFilter().getShowContentTypes();
		// Notes are only requested for topics the aggregator reports as having notes. Children are
		// searched afterwards whether or not this topic had any.
		if (annotationAggregator.hasTopicNotes(topic)) {
			List<ILPTransientAggregatedNote> notes = annotationAggregator.getNotesForTopic(topic);
			for (ILPTransientAggregatedNote note : notes) {
				if (showNoteTypes.contains(note.getType())) {
					// Notes without a colour pass the colour filter no matter which colours are
					// selected. The note type must always be among the shown types.
					if (note.getAnnotationColor() == null || showAnnotationColors.contains(note.getAnnotationColor())) {
						if (note.getType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE)) {
							return showContentTypes.contains(note.getContentType());
						}
						else {
							return true;
						}
					}
				}
			}
		}
		// recursion
		CloseableIterator<ILPTopic> iterator = topic.getChildren().closeableIterator();
		try {
			while (iterator.hasNext()) {
				ILPTopic childTopic = iterator.next();
				if (hasTopicNotesInBranch(childTopic, annotationAggregator)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		// found nothing: return false
		return false;
	}
	/**
	 * Returns all topics containing search results in it's branch tree
	 * @param collection
	 * @param annotationAggregator
	 * @return
	 */
	public List<ILPTopic> prunedTopicsWithSearchResultsInBranch(Collection<ILPTopic> collection, ILPSearchItemAggregator annotationAggregator) {
		List<ILPTopic> prunedTopics = new ArrayList<ILPTopic>();
		for (ILPTopic topic : collection) {
			if (hasSearchItemsInBranch_topic(topic, annotationAggregator)) {
				prunedTopics.add(topic);
			}
		}
		return prunedTopics;
	}
	/**
	 * Returns all issues having topics with search results in it's branch tree
	 * @param collection
	 * @param annotationAggregator
	 * @return
	 */
	public List<ILPIssueDef> prunedIssuesWithSearchResultsInBranch_topics(Collection<ILPIssueDef> collection, ILPSearchItemAggregator annotationAggregator) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : collection) {
			int levelFrom = issue.getCourse().getEProduct().propertyIntWithName_defaultValue("tocContentProviderTopLevel", 1);
			List<ILPTopic> topLevelTopics = null;
			try {
				topLevelTopics = instance().fetchTopicsFromIssue_level(issue, levelFrom);
			}
			catch (PersistenceException ex) {
				logger.error("Could not fetch topics from issue: " + issue + " and level: " + levelFrom, ex);
			}
			// A topic is kept when it or any descendant has search items in the aggregator.
			List<ILPTopic> filteredTopics = this.prunedTopicsWithSearchResultsInBranch(topLevelTopics, annotationAggregator);
			if (!filteredTopics.isEmpty()) {
				prunedIssues.add(issue);
			}
		}
		return prunedIssues;
	}
	/**
	 * Returns true if search items are within the given topic branch tree.
	 * 
	 * @param topic
	 * @param annotationAggregator
	 * @return
	 */
	private boolean hasSearchItemsInBranch_topic(ILPTopic topic, ILPSearchItemAggregator annotationAggregator) {
		if (annotationAggregator.hasSearchItems(topic)) {
			return true;
		}
		// recursion
		CloseableIterator<ILPTopic> iterator = topic.getChildren().closeableIterator();
		try {
			while (iterator.hasNext()) {
				ILPTopic childTopic = iterator.next();
				if (hasSearchItemsInBranch_topic(childTopic, annotationAggregator)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		// found nothing: return false
		return false;
	}
	/**
	 * Returns all issues having topics with search items in their tree containing the given content filter
	 * @param collection
	 * @param contentFilter
	 * @return
	 */
	public List<ILPIssueDef> prunedIssuesWithContentFilter_topic(Collection<ILPIssueDef> collection, ILPTopicSettingsFilter contentFilter) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : collection) {
			int levelFrom = issue.getCourse().getEProduct().propertyIntWithName_defaultValue("tocContentProviderTopLevel", 1);
			List<ILPTopic> topLevelTopics = null;
			try {
				topLevelTopics = instance().fetchTopicsFromIssue_level(issue, levelFrom);
			}
			catch (PersistenceException ex) {
				logger.error("Could not fetch topics from issue: " + issue + " and level: " + levelFrom, ex);
			}
			// An issue is kept when one of its top-level topics, or a descendant of one, passes
			// the content filter.
			List<ILPTopic> filteredTopics = this.prunedTopicsWithContentFilter_topic(topLevelTopics, contentFilter);
			if (!filteredTopics.isEmpty()) {
				prunedIssues.add(issue);
			}
		}
		return prunedIssues;
	}
	/**
	 * Filter all topics containing search items in it's branch trees matching the given content filter
	 * @param collection
	 * @param contentFilter
	 * @return
	 */
	public List<ILPTopic> prunedTopicsWithContentFilter_topic(Collection<ILPTopic> collection, ILPTopicSettingsFilter contentFilter) {
		List<ILPTopic> prunedTopics = new ArrayList<ILPTopic>();
		for (ILPTopic topic : collection) {
			if (hasSearchItemInBranchWithContentFilter_topic(topic, contentFilter)) {
				prunedTopics.add(topic);
			}
		}
		return prunedTopics;
	}
	/**
	 * Returns true if the specified topic or a topic in its branch matches the specified content filter.
	 * 
	 * @param topic
	 * @param contentFilter
	 * @return
	 */
	private boolean hasSearchItemInBranchWithContentFilter_topic(ILPTopic topic, ILPTopicSettingsFilter contentFilter) {
		boolean retval = false;
		// check processed filter
		boolean matchesSettingsFilter = (contentFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL) || (contentFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ ? (topic.getProcessed() != null && topic.getProcessed().booleanValue()) : (contentFilter.getProcessed() != ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD || topic.getProcessed() == null || !topic.getProcessed().booleanValue()));
		// check shared filter
		if (contentFilter.getUserTopicShared() != ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL && (contentFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED ? topic.getSharingTypeEnum() != SharingModel.SharingType.SHARING_TYPE_RECEIVED : (contentFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT ? topic.getSharingTypeEnum() != SharingModel.SharingType.SHARING_TYPE_SENT : (contentFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN && (topic.getUserTopic() == null || !topic.getUserTopic().booleanValue()))))) {
			matchesSettingsFilter = false;
		}
		if (contentFilter.isBookmarkedSelected() && !topic.isBookmarked()) {
			matchesSettingsFilter = false;
		}
		// check classification filter
		if (contentFilter.getSelectedClassifications() != null && !contentFilter.getSelectedClassifications().isEmpty()) {
			for (ILPClassification classification : topic.getClassifications()) {
				if (contentFilter.getSelectedClassifications().contains(classification)) {
					retval = matchesSettingsFilter;
					break;
				}
			}
		}
		else {
			retval = matchesSettingsFilter;
		}
		// iterate through children
		CloseableIterator<ILPTopic> iterator = topic.getChildren().closeableIterator();
		try {
			while (iterator.hasNext()) {
				ILPTopic childTopic = iterator.next();
				if (hasSearchItemInBranchWithContentFilter_topic(childTopic, contentFilter)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		return retval;
	}
    /**
     * Returns a list of ILPClassification instances containing notes in their exercise branches
     */
    public List<ILPClassification> prunedClassificationsOfExercisesWithNotesInBranch(Collection<ILPClassification> classifications, ILPAnnotationAggregator annotationAggregator, ILPExercise.ExerciseGroup exerciseGroup, ILPIssueDef issue) {
        List<ILPClassification> prunedClassifications = new ArrayList<ILPClassification>();
        // A null aggregator means no note filtering, so every classification is returned
        // unchanged. Compare prunedClassificationsWithSearchResultsInBranch_classifications, which
        // returns an empty list for a null aggregator.
        if (annotationAggregator != null) {
            for (ILPClassification classification : classifications) {
				ILPPersistenceManager.instance().refreshClassification(classification);
                List<ILPExercise> exercisesOfClassification = classification.getRelatedExercises("ZSORTKEY", exerciseGroup, issue);
                if (exercisesOfClassification != null && this.prunedExercisesWithNotesInBranch(exercisesOfClassification, annotationAggregator).size() > 0) {
                    prunedClassifications.add(classification);
                }
            }
        } else {
            prunedClassifications.addAll(classifications);
        }
        return prunedClassifications;
    }
    /**
     * Returns a list of ILPExercise instances containing notes in their branches
     */
    public List<ILPExercise> prunedExercisesWithNotesInBranch(Collection<ILPExercise> exercises, ILPAnnotationAggregator annotationAggregator) {
        List<ILPExercise> prunedExercises = new ArrayList<ILPExercise>();
        for (ILPExercise exercise : exercises) {
            if (hasExerciseNotesInBranch(exercise, annotationAggregator)) {
                prunedExercises.add(exercise);
            }
        }
        return prunedExercises;
    }
    /**
     * Returns true if there are notes within the branch of the specified exercise
     *
     * @param exercise                The leading exercise in whose branch to check for notes
     * @param annotationAggregator    The aggregator object
     * @return  true if a note is found, false otherwise
     */
    private boolean hasExerciseNotesInBranch(ILPExercise exercise,
											 ILPAnnotationAggregator annotationAggregator) {
        List<ILPNote.NoteType> showNoteTypes = annotationAggregator.getAnnotationFilter().getShowNoteTypes();
        List<ILPNote.AnnotationColor> showAnnotationColors = annotationAggregator.getAnnotationFilter().getShowColors();
        List<ILPNote.ContentType> showContentTypes = annotationAggregator.getAnnotationFilter().getShowContentTypes();
        if (annotationAggregator.hasExerciseNotes(exercise)) {
            List<ILPTransientAggregatedNote> notes = annotationAggregator.getNotesForExercise(exercise);
            for (ILPTransientAggregatedNote note : notes) {
                // Same rule as for topics: the type must be shown, colourless notes skip the
                // colour check, and sidenotes also need a shown content type.
                if (showNoteTypes.contains(note.getType()) && (note.getAnnotationColor() == null || showAnnotationColors.contains(note.getAnnotationColor()))) {
                    if (note.getType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE)) {
                        return showContentTypes.contains(note.getContentType());
                    } else {
                        return true;
                    }
                }
            }
        }
		CloseableIterator<ILPExercise> iterator = exercise.getChildren().closeableIterator();
		try {
			Iterator<ILPExercise> iter = exercise.getChildren().iterator();
			while (iter.hasNext()) {
				ILPExercise childExercise = iter.next();
				if (this.hasExerciseNotesInBranch(childExercise, annotationAggregator)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
        return false;
    }
	/**
	 * Returns a list of ILPClassification instances containing search results in it's exercise branches given by the specified ILPIssueDef.
	 * 
	 * @param classifications
	 * @param annotationAggregator
	 * @param issue
	 * @return
	 */
	public List<ILPClassification> prunedClassificationsWithSearchResultsInBranch_classifications(Collection<ILPClassification> classifications, ILPSearchItemAggregator annotationAggregator, ILPIssueDef issue) {
		List<ILPClassification> prunedClassifications = new ArrayList<ILPClassification>();
		// A null aggregator yields no classifications at all, unlike the note-based variant, which
		// then keeps them all.
		if (annotationAggregator == null) {
			return prunedClassifications;
		}
		for (ILPClassification classification : classifications) {
			// The exercise group comes from the aggregator's own settings filter, not from a
			// parameter.
			List<ILPExercise> exercisesOfClassification = classification.getRelatedExercises("ZSORTKEY", annotationAggregator.getExerciseSettingsFilter().getExerciseGroup(), issue);
			if (exercisesOfClassification != null && this.prunedExercisesWithSearchResultsInBranch_exercises(exercisesOfClassification, annotationAggregator).size() > 0) {
				prunedClassifications.add(classification);
			}
		}
		return prunedClassifications;
	}
	/**
	 * Returns a list of ILPIssueDef instances containing search results in its exercise branches
	 * 
	 * @param issues
	 * @param annotationAggregator
	 * @return
	 */
	public List<ILPIssueDef> prunedIssuesWithSearchResultsInBranch_exercises(Collection<ILPIssueDef> issues, ILPSearchItemAggregator annotationAggregator) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : issues) {
			try {
				List<ILPExercise> exercises = this.fetchExercisesFromIssue(issue);
				if (this.prunedExercisesWithSearchResultsInBranch_exercises(exercises, annotationAggregator).size() > 0) {
					prunedIssues.add(issue);
				}
			}
			catch (PersistenceException exc) {
				logger.error("Could not fetch exercises from issue: " + issue, exc);
			}
		}
		return prunedIssues;
	}
	/**
	 * Returns a list of ILPExercise instances containing search results in their branches.
	 * 
	 * @param exercises
	 * @param annotationAggregator
	 * @return
	 */
	public List<ILPExercise> prunedExercisesWithSearchResultsInBranch_exercises(Collection<ILPExercise> exercises, ILPSearchItemAggregator annotationAggregator) {
		List<ILPExercise> prunedExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : exercises) {
			if (hasSearchItemsInBranch_exercise(exercise, annotationAggregator)) {
				prunedExercises.add(exercise);
			}
		}
		return prunedExercises;
	}
	public List<ILPClassification> prunedExerciseCategoryClassificationsBySelectedAspectClassifications(List<ILPClassification> exerciseCategoryClassifications, List<ILPClassification> selectedAspectClassifications, ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup){
		List<ILPClassification> prunedExerciseCategoryClassifications = new ArrayList<ILPClassification>();
		for(ILPClassification classification: selectedAspectClassifications){
			List<ILPExercise> relatedExercises = classification.getRelatedExercises(null, exerciseGroup, issue);
			// Ancestors are included, so an exercise-category classification on any parent of a
			// related exercise also counts.
			List<ILPExercise> expandedExercises = expandParentExercises(relatedExercises);
			for(ILPExercise exercise: expandedExercises){
				for(ILPClassification cl: exercise.getClassifications()){
					// Only exercise-category classifications that are also in
					// exerciseCategoryClassifications are kept. The contains check drops
					// duplicates, and the result follows the order in which they are first reached
					// through the selected aspect classifications.
					if(cl.getClassificationType().equals(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY) && exerciseCategoryClassifications.contains(cl) && prunedExerciseCategoryClassifications.contains(cl) == false){
						prunedExerciseCategoryClassifications.add(cl);
					}
				}
			}			
		}
		
		return prunedExerciseCategoryClassifications;
	}
	private List<ILPExercise> expandParentExercises(List<ILPExercise> exercises){
		List<ILPExercise> expandedList = new ArrayList<ILPExercise>();
		for(ILPExercise exercise: exercises){
			// The expanded list can hold the same ancestor several times when exercises share
			// parents. The caller drops duplicates, so no uniqueness is enforced here.
			for(ILPExercise e:  exercise.getAncestorsAndSelf()){
				expandedList.add(e);
			}
		}
		return expandedList;
	}
	/**
	 * Returns true if search results exist in the given exercise or any of it's children.
	 * 
	 * @param exercise
	 * @param annotationAggregator
	 * @return
	 */

	private boolean hasSearchItemsInBranch_exercise(ILPExercise exercise, ILPSearchItemAggregator annotationAggregator) {
		// refresh the exercise from the persistence layer
		ILPPersistenceManager.instance().refreshExercise(exercise);
		if (annotationAggregator.hasSearchItems(exercise)) {
			return true;
		}
		// recursion (get children of children)
		CloseableIterator<ILPExercise> iterator = exercise.getChildren().closeableIterator();
		try {
			while (iterator.hasNext()) {
				ILPExercise childExercise = iterator.next();
				if (hasSearchItemsInBranch_exercise(childExercise, annotationAggregator)) {
					return true;
				}
			}
		}
		finally {
			try {
				iterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		// found nothing: return false
		return false;
	}
	/**
	 * A classification is kept when at least one of its related exercises, or a descendant of one,
	 * matches the content filter.
	 */
	public List<ILPClassification> prunedClassificationsWithContentFilter_topic(Collection<ILPClassification> collection, ILPExerciseSettingsFilter contentFilter, ILPExercise.ExerciseGroup exerciseGroup, ILPIssueDef issue) {
		List<ILPClassification> prunedClassifications = new ArrayList<ILPClassification>();
		for (ILPClassification classification : collection) {
			List<ILPExercise> relatedExercises = classification.getRelatedExercises("ZSORTKEY", exerciseGroup, issue);
			List<ILPExercise> prunedExercises = this.prunedExerciseWithContentFilter_exercises(relatedExercises, contentFilter);
			if(!prunedExercises.isEmpty()){
				prunedClassifications.add(classification);
			}
			
		}
		return prunedClassifications;
	}
	/**
	 * Returns all issues having exercises with sub-exercises matching the given content filter
     *
	 * @param issues
	 * @param contentFilter
	 * @return
	 */
	public List<ILPIssueDef> prunedIssuesWithContentFilter_exercises(Collection<ILPIssueDef> issues, ILPExerciseSettingsFilter contentFilter) {
		List<ILPIssueDef> prunedIssues = new ArrayList<ILPIssueDef>();
		for (ILPIssueDef issue : issues) {
			List<ILPExercise> exercises;
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, contentFilter.getExerciseGroup());
			try {
				exercises = this.prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(issue, contentFilter.getExerciseGroup(), null, sortField);
			} catch (PersistenceException ex) {
				logger.error("Could not fetch exercises from issue: " + issue, ex);
				// An issue whose exercises cannot be fetched is logged and left out, instead of
				// passing null on to the filter.
				continue;
			}
			List<ILPExercise> filteredExercises = this.prunedExerciseWithContentFilter_exercises(exercises, contentFilter);
			if (!filteredExercises.isEmpty()) {
				prunedIssues.add(issue);
			}
		}
		return prunedIssues;
	}
	/**
	 * Filter all exercises containing their sub-exercises matching the given content filter
     *
	 * @param exercises
	 * @param contentFilter
	 * @return
	 */
	public List<ILPExercise> prunedExerciseWithContentFilter_exercises(Collection<ILPExercise> exercises, ILPExerciseSettingsFilter contentFilter) {
		List<ILPExercise> prunedExercises = new ArrayList<ILPExercise>();
		for (ILPExercise exercise : exercises) {
			if (this.hasSearchItemsInBranchWithContentFilter_exercise(exercise, contentFilter)) {
				prunedExercises.add(exercise);
			}
		}
		return prunedExercises;
	}
	/**
	 * Returns true if the specified exercise or an exercise in its branch matches the specified content filter.
     *
	 * @param exercise
	 * @param contentFilter
	 * @return
	 */
	public boolean hasSearchItemsInBranchWithContentFilter_exercise(ILPExercise exercise, ILPExerciseSettingsFilter contentFilter) {
		boolean retval = false;
		// check classification filter
		boolean matchesSettingsFilter = false;
		if (contentFilter.getSelectedClassifications() != null && contentFilter.getSelectedClassifications().size() > 0) {
			for (ILPClassification classification : exercise.getClassifications()) {
				if (contentFilter.getSelectedClassifications().contains(classification)) {
					matchesSettingsFilter = true;
					break;
				}
			}
		} else {
			matchesSettingsFilter = true;
		}
		// check processed filter
		if (!(contentFilter.getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL || (contentFilter.getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED ? (exercise.getProcessed() != null && exercise.getProcessed().booleanValue()) : (contentFilter.getProcessed() != ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED || exercise.getProcessed() == null || !exercise.getProcessed().booleanValue())))) {
			matchesSettingsFilter = false;
		}
		// check evaluation filter (rating)
        Float exerciseRating = exercise.getRating();
		// With any rating filter other than ALL, an exercise with no rating never matches. The
		// Float is widened to double for the comparisons. WRONG keeps ratings not above 0.45,
		// ALMOST keeps 0.45 to 0.95 inclusive, and CORRECT keeps 0.95 and up. For example, 0.2
		// passes only WRONG and 0.7 passes only ALMOST.
		if (!(contentFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALL)) {
			if (exerciseRating == null) {
				matchesSettingsFilter = false;
			}
			if (contentFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG) {
                if (exerciseRating != null) {
                    if (exerciseRating > 0.45) {
					    matchesSettingsFilter = false;
                    }
				}
			}
			if (contentFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST) {
                if (exerciseRating != null) {
                    if (exerciseRating > 0.95 || exerciseRating < 0.45) {
					    matchesSettingsFilter = false;
                    }
				}
			}
			if (contentFilter.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT) {
                if (exerciseRating != null) {
                    if (exerciseRating < 0.95) {
					    matchesSettingsFilter = false;
                    }
				}
			}
		}
        // Deliberately empty branch: the difficulty check is skipped when no difficulty is
        // selected, or when the exercise has no difficulty or an undefined one. Such exercises are
        // never excluded by difficulty. getExerciseDifficulty() must not return null.
        if(contentFilter.getExerciseDifficulty().isEmpty() || exercise.getExerciseDifficultyType() == null || exercise.getExerciseDifficultyType().equals(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED)) {
        }
        else {
            ILPExercise.ExerciseDifficultyType exerciseDifficulty = exercise.getExerciseDifficultyType();
            if (contentFilter.getExerciseDifficulty().contains(exerciseDifficulty) == false) {
                matchesSettingsFilter = false;
            }
        }
		if (contentFilter.isBookmarkedSelected() && !exercise.isBookmarked()) {
			matchesSettingsFilter = false;
		}
		retval = matchesSettingsFilter;
		// iterate through children
		CloseableIterator<ILPExercise> childIterator = exercise.getChildren().closeableIterator();
		try {
			while (childIterator.hasNext()) {
				ILPExercise childExercise = childIterator.next();
				if (this.hasSearchItemsInBranchWithContentFilter_exercise(childExercise, contentFilter)) {
					return true;
				}
			}
		}
		finally {
			try {
				childIterator.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
		return retval;
	}

}
