/*
 * Collects filtered notes from the course manager and groups them under the topics or exercises
 * they belong to, so a view can list each heading followed by its notes. A query method stores the
 * issue (and in exercise mode the course), fetches the notes matching annotationFilter, and builds
 * a map from each topic or exercise pk to its notes. The list, has and get methods then read that
 * map. For querying and listing, the filter's show-topics flag picks topic or exercise mode, and
 * its show-all-issues flag widens each step from the stored issue to every issue of its course.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Helper class for aggregating annotations
 */
public class ILPAnnotationAggregator {
    /* ***************************************************************************************** */
    /* Member attributes                                                                         */
    /* ***************************************************************************************** */
    private static ILogger logger = ILPLogManager.getLogger(ILPAnnotationAggregator.class);
    /**
     * Only queryForExerciseNotes assigns this course; the exercise methods use it when no issue is
     * stored.
     */
    private ILPCourseDef course;
    /**
     * Issue of the latest query. The topic branch of queryForNotes(course) reuses it, and with
     * show-all-issues its course supplies the issue list.
     */
    private ILPIssueDef issue;
    /**
     * Built by the latest topic query: each topic pk maps to its notes, with an empty list for
     * topics without notes. It stays null until a topic tree is built.
     */
    private Map<Integer, List<ILPTransientAggregatedNote>> topicNoteMap;

    /**
     * Same layout as topicNoteMap, keyed by exercise pk and built by exercise queries.
     */
    private Map<Integer, List<ILPTransientAggregatedNote>> exerciseNoteMap;
    /**
     * Read by both the query and the list methods, and its flags are checked anew on each call.
     */
    private ILPAnnotationSettingsFilter annotationFilter = new ILPAnnotationSettingsFilter();

    /* ***************************************************************************************** */
    /* Data access                                                                               */
    /* ***************************************************************************************** */

    public void queryForNotes(ILPIssueDef issue) {
        // The issue's own course is passed along, for the show-all-issues fetch across the whole
        // course.
        if (annotationFilter.isShowTopics()) {
            queryForTopicNotes(issue, issue.getCourse());
        } else {
            queryForExerciseNotes(issue, issue.getCourse());
        }
    }

    /**
     * In topic mode the issue stored by an earlier query is kept. With show-all-issues, the notes
     * are fetched from the argument course, but the stored issue's course decides which topics
     * form the tree. Exercise mode clears the issue, so later steps fall back to this course.
     */
    public void queryForNotes(ILPCourseDef course) {
        if (annotationFilter.isShowTopics()) {
            queryForTopicNotes(this.issue, course);
        } else {
            queryForExerciseNotes(null, course);
        }
    }

    /**
     * The issue is stored before fetching because buildTopicNoteTree reads this.issue; the course
     * argument is used only for the show-all-issues fetch.
     */
    private void queryForTopicNotes(ILPIssueDef issue, ILPCourseDef course) {
        try {
            this.issue = issue;
            if (annotationFilter.isShowAllIssues()) {
                buildTopicNoteTree(
                        ILPCourseManager.instance()
                                .fetchTransientTopicNotesFromCourseWithFilter(course, annotationFilter));
            } else {
                // The single-issue fetch passes the filter's settings one by one rather than the
                // filter object.
                buildTopicNoteTree(ILPCourseManager.instance()
                        .fetchTransientTopicNotesFromIssueWithFilter(this.issue,
                                annotationFilter.getShowColors(),
                                annotationFilter.getShowContentTypes(), annotationFilter.getShowNoteTypes(),
                                annotationFilter.isShowChecked(), annotationFilter.isShowUnchecked(),
                                annotationFilter.isShowShared(), annotationFilter.isShowReceived(),
                                annotationFilter.getSearchText()));
            }
        } catch (Exception exception) {
            // Any exception is only logged, and topicNoteMap keeps its previous value because
            // buildTopicNoteTree never assigns it.
            logger.error("Could not select notes of issue: " + (issue != null ? issue.getIssueId() : null),
                    exception);
        }
    }

    private void queryForExerciseNotes(ILPIssueDef issue, ILPCourseDef course) {
        try {
            this.issue = issue;
            this.course = course;

            // Available exercise groups come from the issue when one is set, otherwise from the
            // course; with neither, the filter keeps its previous groups.
            if (issue != null) {
                annotationFilter.setAvailableExerciseGroups(
                        ILPCourseManager.instance().fetchExerciseGroupsOfIssue(issue));
            } else if (course != null) {
                annotationFilter.setAvailableExerciseGroups(
                        ILPCourseManager.instance().fetchExerciseGroupsOfCourse(course));
            }

            if (annotationFilter.isShowAllIssues()) {
                buildExerciseNoteTree(
                        ILPCourseManager.instance()
                                .fetchTransientExerciseNotesFromCourseWithFilter(course, annotationFilter));
            } else {
                // Unlike the topic fetch, this one also narrows by the selected exercise group.
                buildExerciseNoteTree(ILPCourseManager.instance()
                        .fetchTransientExerciseNotesFromIssueWithFilter(this.issue,
                                annotationFilter.getShowColors(),
                                annotationFilter.getShowContentTypes(), annotationFilter.getShowNoteTypes(),
                                annotationFilter.isShowChecked(), annotationFilter.isShowUnchecked(),
                                annotationFilter.isShowShared(), annotationFilter.isShowReceived(),
                                annotationFilter.getSelectedExerciseGroup(), annotationFilter.getSearchText()
                        ));
            }
        } catch (Exception exception) {
            logger.error("Could not select notes of issue: " + (issue != null ? issue.getIssueId() : null),
                    exception);
        }
    }

    /**
     * Flat list for display: each topic or exercise is followed directly by its notes, as
     * assembled by getTopicNoteList or getExerciseNoteList.
     */
    public List<AbstractCoreDataModel> getTransientNotes() {
        if (annotationFilter.isShowTopics()) {
            return getTopicNoteList();
        } else {
            return getExerciseNoteList();
        }
    }

    /**
     * Rebuilds the flat list, keeps only its aggregated notes and expands each into its underlying
     * notes through loadNotes, keeping display order.
     */
    public List<ILPNote> fetchLoadedNotes() {
        List<ILPTransientAggregatedNote> aggregatedNotes = new ArrayList<>();
        if (annotationFilter.isShowTopics()) {
            for (AbstractCoreDataModel model : getTopicNoteList()) {
                if (model instanceof ILPTransientAggregatedNote) {
                    aggregatedNotes.add((ILPTransientAggregatedNote) model);
                }
            }
        } else {
            for (AbstractCoreDataModel model : getExerciseNoteList()) {
                if (model instanceof ILPTransientAggregatedNote) {
                    aggregatedNotes.add((ILPTransientAggregatedNote) model);
                }
            }
        }

        List<ILPNote> noteList = new ArrayList<>();
        for (ILPTransientAggregatedNote aggregatedNote : aggregatedNotes) {
            noteList.addAll(aggregatedNote.loadNotes());
        }

        return noteList;
    }

    /**
     * Topic headings come from a fresh fetch, not from the topics used to build the tree; their
     * notes are matched by pk through getNotesForTopic.
     */
    private List<AbstractCoreDataModel> getTopicNoteList() {
        List<AbstractCoreDataModel> topicNoteList = new ArrayList<>();
        try {
            List<ILPTopic> topicList = new ArrayList<>();
            // With show-all-issues, the topics of every issue in the stored issue's course are
            // concatenated in the course's issue order.
            if (annotationFilter.isShowAllIssues()) {
                for (ILPIssueDef issue : issue.getCourse().getIssues()) {
                    topicList.addAll(ILPCourseManager.instance().fetchAllTopicsOfIssue(issue));
                }
            } else {
                topicList = ILPCourseManager.instance().fetchAllTopicsOfIssue(this.issue);
            }
            for (ILPTopic topic : topicList) {
                List<ILPTransientAggregatedNote> noteList = getNotesForTopic(topic);
                // A topic without notes is kept only when the full table of contents is requested.
                // Example: topics A with notes a1 and a2 and B without notes give [A, a1, a2], or
                // [A, a1, a2, B] with full TOC.
                if (annotationFilter.isShowFullToc() || !noteList.isEmpty()) {
                    // add the topic itself
                    topicNoteList.add(topic);

                    // add all their notes underneath
                    for (ILPTransientAggregatedNote aggregatedNote : noteList) {
                        topicNoteList.add(aggregatedNote);
                    }
                }
            }
        } catch (Exception exception) {
            // An error returns the items gathered so far and logs the exception as text only,
            // without its stack trace.
            logger.error("Could not build topic note list, reason: " + exception);
        }
        return topicNoteList;
    }

    /**
     * Exercise counterpart of getTopicNoteList, except that with no stored issue the course from
     * queryForExerciseNotes supplies the issues.
     */
    private List<AbstractCoreDataModel> getExerciseNoteList() {
        List<AbstractCoreDataModel> exerciseNoteList = new ArrayList<>();
        try {
            List<ILPExercise> exerciseList = new ArrayList<>();
            if (annotationFilter.isShowAllIssues()) {
                for (ILPIssueDef issue : issue != null ? issue.getCourse().getIssues() : course.getIssues()) {
                    exerciseList.addAll(ILPCourseManager.instance().fetchExercisesFromIssue(issue));
                }
            } else {
                exerciseList = ILPCourseManager.instance().fetchExercisesFromIssue(issue);
            }
            for (ILPExercise exercise : exerciseList) {
                List<ILPTransientAggregatedNote> noteList = getNotesForExercise(exercise);
                if (annotationFilter.isShowFullToc() || !noteList.isEmpty()) {
                    // add the exercise itself
                    exerciseNoteList.add(exercise);

                    // add all their notes underneath
                    for (ILPTransientAggregatedNote aggregatedNote : noteList) {
                        exerciseNoteList.add(aggregatedNote);
                    }
                }
            }
        } catch (Exception exception) {
            logger.error("Could not build exercise note list, reason: " + exception);
        }
        return exerciseNoteList;
    }

    /**
     * Candidate topics come from the issue models' own getTopics, not from the course manager. An
     * error while collecting them leaves the previous map in place.
     */
    private void buildTopicNoteTree(List<ILPTransientAggregatedNote> aggregatedNotes) {
        try {
            List<AbstractCoreDataModel> topicList = new ArrayList<>();
            if (annotationFilter.isShowAllIssues()) {
                for (ILPIssueDef issue : issue.getCourse().getIssues()) {
                    topicList.addAll(issue.getTopics());
                }
            } else {
                topicList.addAll(this.issue.getTopics());
            }
            this.topicNoteMap = buildNoteTree(topicList, aggregatedNotes);
        } catch (Exception exception) {
            logger.error("Could not build note tree, reason: " + exception);
        }
    }

    /**
     * Exercise counterpart of buildTopicNoteTree; it falls back to the stored course's issues when
     * no issue is set.
     */
    private void buildExerciseNoteTree(List<ILPTransientAggregatedNote> aggregatedNotes) {
        try {
            List<AbstractCoreDataModel> exerciseList = new ArrayList<>();
            if (annotationFilter.isShowAllIssues()) {
                for (ILPIssueDef issue : issue != null ? issue.getCourse().getIssues() : course.getIssues()) {
                    exerciseList.addAll(issue.getExercises());
                }
            } else {
                exerciseList.addAll(this.issue.getExercises());
            }
            this.exerciseNoteMap = buildNoteTree(exerciseList, aggregatedNotes);
        } catch (Exception exception) {
            logger.error("Could not build note tree, reason: " + exception);
        }
    }

    /**
     * Moves each note into the list of the first model whose pk equals the note's model pk, and
     * removes it from aggregatedNotes. The caller's list is therefore consumed and ends up holding
     * only unmatched notes. Example: models 1 and 2 with notes for pks 2, 1, 2 and 9 give
     * {1:[second], 2:[first, third]} and leave the note for 9 behind.
     */
    private Map<Integer, List<ILPTransientAggregatedNote>> buildNoteTree(List<AbstractCoreDataModel> topicList,
                                                                         List<ILPTransientAggregatedNote> aggregatedNotes) {
        Map<Integer, List<ILPTransientAggregatedNote>> noteTree = new HashMap<>();
        try {
            for (AbstractCoreDataModel topic : topicList) {
                List<ILPTransientAggregatedNote> noteList = new ArrayList<>();
                // The list goes into the map before it is filled, so a failure partway still
                // returns every model handled so far. A pk seen twice gets a new, empty list that
                // replaces the earlier entry.
                noteTree.put(topic.getPk(), noteList);

                for (ListIterator<ILPTransientAggregatedNote> noteIterator = aggregatedNotes.listIterator();
                     noteIterator.hasNext(); ) {
                    ILPTransientAggregatedNote note = noteIterator.next();
                    if (note.getModelPk() == topic.getPk()) {
                        noteList.add(note);
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // and shortens the scan for later models.
                        noteIterator.remove();
                    }
                }
            }
        } catch (Exception exception) {
            logger.error("Could not build note tree, reason: " + exception);
        }
        return noteTree;
    }

    /* ***************************************************************************************** */
    /* Methods                                                                                   */
    /* ***************************************************************************************** */

    /**
     * Checks whether any topic of the issue has notes
     *
     * @param issue The issue to check
     * @return True if any topic of the issue has notes
     */
    public boolean hasIssueNotes(ILPIssueDef issue) {
        //TODO does this perform well?
        try {
            // Topics come from the course manager, but their notes are looked up in topicNoteMap,
            // so the answer reflects the last topic query. The map must already exist, because
            // hasTopicNotes dereferences it directly.
            List<ILPTopic> topicList = ILPCourseManager.instance().fetchAllTopicsOfIssue(issue);
            for (ILPTopic topic : topicList) {
                if (hasTopicNotes(topic)) return true;
            }
        } catch (PersistenceException exception) {
            // Only persistence failures are caught here, and they are reported as false.
            logger.error("Could not fetch topics from issue: " + issue, exception);
        }
        return false;
    }

    /**
     * Checks whether the topic has any notes
     *
     * @param topic The topic to check
     * @return True if the topic has notes
     */
    public boolean hasTopicNotes(ILPTopic topic) {
        // Unlike getNotesForTopic, this needs topicNoteMap to be set; a topic missing from it
        // counts as having no notes.
        List<ILPTransientAggregatedNote> noteList = topicNoteMap.get(topic.getPk());
        return noteList != null && !noteList.isEmpty();
    }

    public boolean hasExerciseNotes(ILPExercise exercise) {
        // Needs exerciseNoteMap to be set, like hasTopicNotes.
        List<ILPTransientAggregatedNote> noteList = exerciseNoteMap.get(exercise.getPk());
        return noteList != null && !noteList.isEmpty();
    }

    public List<ILPTransientAggregatedNote> getNotesForTopic(ILPTopic topic) {
        // The list held in the map; an empty list for a topic absent from the last tree, or when
        // no tree has been built.
        List<ILPTransientAggregatedNote> notes = topicNoteMap != null ? topicNoteMap.get(topic.getPk()) : null;
        // Changes to a returned map list show up in later lookups, while the fallback is a new
        // list on each call.
        return notes != null ? notes : new ArrayList<>();
    }

    public List<ILPTransientAggregatedNote> getNotesForExercise(ILPExercise exercise) {
        // Same lookup as getNotesForTopic, against exerciseNoteMap.
        List<ILPTransientAggregatedNote> notes = exerciseNoteMap != null ? exerciseNoteMap.get(exercise.getPk()) : null;
        return notes != null ? notes : new ArrayList<>();
    }

    /* ***************************************************************************************** */
    /* Getters and Setters                                                                       */
    /* ***************************************************************************************** */

    public ILPAnnotationSettingsFilter getAnnotationFilter() {
        // Returns the live filter, so changes made through it apply to the next query or list
        // call.
        return annotationFilter;
    }

    public void setAnnotationFilter(ILPAnnotationSettingsFilter annotationFilter) {
        // Replacing the filter does not rebuild the note maps; they keep the result of the last
        // query until another one runs.
        this.annotationFilter = annotationFilter;
    }

}
