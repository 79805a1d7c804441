package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.search.ILPTopicSettingsFilter;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import org.joda.time.DateTime;

/**
 * Query and deinstall helpers for courses, issues, topics and exercises, all going through the
 * shared persistence manager's DAOs. Methods that throw wrap the SQLException in
 * PersistenceException after logging it. The set, check and count methods below log and fall back
 * instead.
 */
public class ILPCourseManager {
    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    private static ILPCourseManager instance = new ILPCourseManager();
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    public List<ILPIssueDef> fetchAllDeferredSyncIssues() throws PersistenceException {
        try {
            return persistenceManager.getIssueDefDao().queryBuilder().where().eq("ZDEFERREDSYNC", true).query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get deferredSync issues", e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public void setAllIssuesDeferredOfCourse(final ILPCourseDef course, final boolean value) {
        try {
            UpdateBuilder<ILPIssueDef, Integer> builder = persistenceManager.getIssueDefDao().updateBuilder();
            builder.where().eq("ZCOURSE", course.getPk());
            // One UPDATE covers every issue of the course. On failure it is only logged, so the
            // caller is not told and issues keep their old value.
            builder.updateColumnValue("ZDEFERREDSYNC", value);
            int result = builder.update();
            logger.info("Set all issues of course: " + course + ", to deferred: " + value + ". Totally " + result + " issues updated.");
        } catch (SQLException e) {
            logger.error("Could not set all deferred fields of course: " + course + ", to value: " + value, e);
        }
    }

    public boolean hasCourseDeferredIssues(final ILPCourseDef course) {
        boolean result = false;
        try {
            // Returns false both when no deferred issue exists and when the count query fails.
            Where<ILPIssueDef, Integer> where = persistenceManager.getIssueDefDao().queryBuilder().where();
            where.eq("ZCOURSE", course.getPk()).and().eq("ZDEFERREDSYNC", true);
            long count = where.countOf();
            result = (count > 0);
        } catch (SQLException e) {
            logger.error("Could not check if course has deferred issues: " + course, e);
        }
        return result;
    }

    public ILPResource fetchFirstResourceInIssue(final ILPIssueDef issue) throws PersistenceException {
        ILPTopic topic = this.fetchFirstTopicInIssue(issue);
        return topic.getResource();
    }

    // MARK: Touch Methods

    /**
     * Updates the touch date for this issue to the current time.
     */
    public void touchIssue(final ILPIssueDef issue) throws PersistenceException {
        // The touch date is set in memory first, so if the update fails the object keeps the new
        // date while the stored row does not.
        issue.setTouchDate(new DateTime());
        try {
            persistenceManager.getIssueDefDao().update(issue);
        } catch (SQLException e) {
            String message = "Could not update touchDate of issue: " + issue;
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    // MARK: Deinstall Course Methods

    public void deinstallAllCourses(final ILPProgressIndicator indicator) throws PersistenceException {
        List<ILPCourseDef> courses = this.fetchAllCourses();
        // Stops at the first course whose deinstall throws. Later courses are left installed.
        for (ILPCourseDef course : courses) {
            this.deinstallCourse(course, indicator);
        }
    }

    public void deinstallCourse(final ILPCourseDef course, final ILPProgressIndicator indicator) throws PersistenceException {
        CloseableIterator<ILPIssueDef> iterator = course.getIssues().closeableIterator();
        try {
            logger.info(String.format(Locale.ENGLISH, "Deinstalling course: %s, %s, %s", course.getCourseId(), course.getReference(), course.getLanguageCode()));

            int count = course.getIssues().size();
            int i = 0;
            // A failing issue is logged and skipped, so one broken issue does not stop the rest of
            // the course from being removed.
            while (iterator.hasNext()) {
                ILPIssueDef issue = iterator.next();
                try {
                    this.deinstallIssue(issue);
                } catch (Exception e) {
                    logger.error("Could not deinstall issue: " + issue);
                }
                if (indicator != null) {
                    // Progress is reported before i advances. With 4 issues it reports 0, 0.25,
                    // 0.5 and 0.75. When no indicator is given, i is not advanced at all.
                    indicator.setProgress(i * (1.0f / count));
                    i++;
                }
            }

            // remove the course's tmp files
            logger.info("Cleaning tmp folder");
            String booksTmpDirectory = SystemHelper.tmpDirectory() + "/" + course.getCourseId();
            FileHelper.removeFileAtPath(booksTmpDirectory);

            logger.info("Cleaning resourceSynch folder");
            String resourceSyncForCourseDirectory = ILPBookSettingsHelper.instance().resourceSynchDirForCourse(course);
            FileHelper.removeFileAtPath(resourceSyncForCourseDirectory);

            ILPMigrationManager.instance().removeMappingsForTargetCourse(course.getCourseProduct());

            course.getEProduct().setContentState(ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);
            persistenceManager.getCourseDefDao().update(course);
        } catch (Exception e) {
            String message = ExceptionFormatter.formatMultiLine("Could not deinstall course: " + course.getCourseId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        } finally {
            if (iterator != null) {
                try {
                    iterator.close();
                } catch (Exception e) {
                    logger.error("Could not close iterator: " + e.getMessage());
                }
            }
        }
    }

    /**
     * The order is notes, topics, resources, answers with exercises, blobs, then the issue row
     * reset to not loaded. Only the topic and answer/exercise steps are transactional, so a
     * failure in between leaves earlier steps applied.
     */
    public void deinstallIssue(final ILPIssueDef issue) throws PersistenceException {
        try {
            this.deleteAllNotesOfIssue(issue);

            // Each transaction runs while holding the connection source's monitor, serialising it
            // with other code that locks the same object. Topic deletion is all or nothing.
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(persistenceManager.getConnectionSource(),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                deleteAllTopicsOfIssue(issue);
                                return null;
                            }
                        });
            }

            this.deleteAllResourcesOfIssue(issue);

            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                // Answers and exercises are deleted in one transaction, so a failure rolls back
                // both.
                TransactionManager.callInTransaction(persistenceManager.getConnectionSource(),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                deleteAllAnswersOfIssue_answerType_exerciseGroup(issue, ILPAnswer.AnswerType.ANSWER_TYPE_ANY, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);

                                deleteRecursivelyAllExercisesOfIssue(issue);

                                return null;
                            }
                        });
            }

            this.deleteBlobsOfIssue(issue);

            issue.setLastUpdate((DateTime) null);
            issue.setLastSync((DateTime) null);

            issue.getEProduct().setContentState(ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);

            persistenceManager.getIssueDefDao().update(issue);
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not deinstall issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        } finally {
            // This runs on success and on failure, so the in-memory issue is reloaded from the
            // database either way.
            ILPPersistenceManager.instance().refreshIssue(issue);
        }
    }

    public void conditionallyCommit(int i, DatabaseConnection connection) {
        // Commits when i is a multiple of 50, including 0, so i = 0, 50, 100 commit and 1 to 49 do
        // not. Commit failures are logged and not rethrown.
        if ((i % 50) == 0) {
            try {
                connection.commit(null);
            } catch (SQLException e) {
                logger.error("Could not commit database connection", e);
            }
        }
    }

    // MARK: Processed Topic Methods

    public float percentProcessedTopicsOfIssue(ILPIssueDef issue) throws PersistenceException {
        // The result is a fraction from 0 to 1, not a percentage. For example, 3 processed of 12
        // gives 0.25. An issue with no topics gives 0 rather than dividing by zero.
        float topicsCount = this.countTopicsOfIssue(issue);
        float processedTopicsCount = this.countProcessedTopicsOfIssue(issue);
        if (topicsCount > 0) {
            return (processedTopicsCount / topicsCount);
        } else {
            return 0.0f;
        }
    }

    private QueryBuilder<ILPTopic, Integer> getTopicQueryBuilderForIssue(final ILPIssueDef issue, final ILPTopic.TopicType type) throws PersistenceException {
        Where<ILPTopic, Integer> where;
        QueryBuilder<ILPTopic, Integer> queryBuilder = persistenceManager.getTopicDao().queryBuilder();

        // Only the primary key column is selected, so entities read from this builder carry just
        // their key. It suits subqueries and counts.
        queryBuilder.selectColumns("Z_PK");

        try {
            where = queryBuilder.where();

            where.eq("ZISSUE", issue.getPk());

            // A null type means topics of every type.
            if (type != null) {
                where.and().eq("ZTYPE", type.getCode());
            }

        } catch (SQLException e) {
            logger.error("Could not query for topics of issue: " + issue, e);
            throw new PersistenceException(e);
        }

        return queryBuilder;
    }

    private QueryBuilder<ILPTopic, Integer> getTopicQueryBuilderForCourse(ILPCourseDef course, final ILPTopic.TopicType type) throws PersistenceException {
        Where<ILPTopic, Integer> where;
        // The issue query runs immediately while the builder is assembled, not when the returned
        // topic query executes.
        QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(course);
        QueryBuilder<ILPTopic, Integer> topicQueryBuilder = persistenceManager.getTopicDao().queryBuilder();

        topicQueryBuilder.selectColumns("Z_PK");

        try {
            where = topicQueryBuilder.where();
            where.in("ZISSUE", issueQueryBuilder.query());

            if (type != null) {
                where.and().eq("ZTYPE", type.getCode());
            }

        } catch (SQLException e) {
            logger.error("Could not query for topics of course: " + course, e);
            throw new PersistenceException(e);
        }

        return topicQueryBuilder;
    }

    // MARK: ILPTopic Methods

    public List<ILPTopic> fetchAllTopicsOfIssue(final ILPIssueDef issue) throws PersistenceException {
        List<ILPTopic> items;
        try {
            items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where()
                    .eq("ZISSUE", issue.getPk())
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public List<ILPExercise> fetchAllExercisesOfIssue(final ILPIssueDef issue) throws PersistenceException {
        List<ILPExercise> items;
        try {
            items = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where()
                    .eq("ZISSUE", issue.getPk())
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercises of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public List<ILPTopic> fetchAllVisibleTopicsOfIssue(final ILPIssueDef issue) throws PersistenceException {
        List<ILPTopic> items;
        try {
            // or(2) turns each null-or-false pair into one clause. The isNull half is needed
            // because an SQL comparison with NULL is never true, so rows never flagged deleted or
            // hidden would otherwise drop out. Topics without a title are left out too.
            items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where()
                    .isNull("ZTOPICDELETED").eq("ZTOPICDELETED", false).or(2)
                    .and().isNull("ZHIDDEN").eq("ZHIDDEN", false).or(2)
                    .and().eq("ZISSUE", issue.getPk())
                    .and().isNotNull("ZTITLE")
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public List<ILPTopic> prepareFetchedResultsControllerWithTopicIndexOfIssue(final ILPIssueDef issue) throws PersistenceException {
        List<ILPTopic> items;
        try {
            items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where()
                    .eq("ZISSUE", issue.getPk())
                    .and().isNotNull("ZTITLE")
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get not-empty topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    /**
     * This method returns the already processed topics of the issue that have a title.
     */
    public List<ILPTopic> fetchAllProcessedTopicsFromIssue(final ILPIssueDef issue) throws PersistenceException {
        return fetchTopicsFromIssue_processed(issue, true);
    }


    public List<ILPTopic> fetchTopicsFromIssue_topicFilter(final ILPIssueDef issue, final ILPTopicSettingsFilter topicFilter) throws PersistenceException {
        List<ILPTopic> items;
        try {
            Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where();
            // ORMLite's where.and(n) joins the last n clauses, so every clause added below must
            // bump clauseCount exactly once. A miscount silently drops filters or fails the query.
            // An or() pair counts as one, because or() merges the clause before it with the one
            // after it.
            int clauseCount = 0;

            where.eq("ZISSUE", issue.getPk());
            clauseCount++;
            where.isNotNull("ZTITLE");
            clauseCount++;

            // The processed filter adds one clause or none. SHOW_TOPIC_PROCESSED_ALL leaves
            // processed state unfiltered.
            if (topicFilter.getProcessed() != ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL) {
                if (topicFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ) {
                    where.eq("ZPROCESSED", true);
                    clauseCount++;
                } else if (topicFilter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD) {
                    // "not processed" or "null" count as a single clause
                    where.eq("ZPROCESSED", false);
                    where.or().isNull("ZPROCESSED");
                    clauseCount++;
                }
            }

            if (topicFilter.getUserTopicShared() != ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL) {
                if (topicFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN) {
                    where.eq("ZUSERTOPIC", true);
                    clauseCount++;
                } else if (topicFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED) {
                    where.eq("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode());
                    clauseCount++;
                } else if (topicFilter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT) {
                    where.eq("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_SENT.getCode());
                    clauseCount++;
                }
            }

            // Bookmark filtering applies only when selected. An unselected bookmark filter shows
            // bookmarked and unbookmarked topics alike.
            if (topicFilter.isBookmarkedSelected()) {
                where.eq("ZBOOKMARKED", true);
                clauseCount++;
            }

            // Classification filter predicates
            List<ILPClassification> selectedClassifications = topicFilter.getSelectedClassifications();
            // Topic keys are gathered across all selected classifications, so a topic in any of
            // them passes. Duplicates are harmless inside IN.
            if (selectedClassifications != null && !selectedClassifications.isEmpty()) {
                List<Integer> topicIds = new ArrayList<>();
                for (ILPClassification classification : selectedClassifications) {
                    List<ILPTopic> topics = persistenceManager.lookupTopicsForClassification(classification, issue);
                    for (ILPTopic topic : topics) {
                        topicIds.add(topic.getPk());
                    }
                }

                where.in("Z_PK", topicIds);
                clauseCount++;
            }

            // combine all collected clauses with AND
            where.and(clauseCount);
            items = where.query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get unprocessed topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    /**
     * This method returns the processed or the not processed topics of the issue that have a title.
     */
    public List<ILPTopic> fetchTopicsFromIssue_processed(final ILPIssueDef issue, final boolean processed) throws PersistenceException {
        List<ILPTopic> items;
        try {
            Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where();
            // Both branches add exactly three top-level clauses, matching where.and(3) below. In
            // the unprocessed branch, the false-or-null pair merges into one clause, so topics
            // never marked processed are included.
            if (processed == true) {
                where.eq("ZISSUE", issue.getPk());
                where.isNotNull("ZTITLE");
                where.eq("ZPROCESSED", true);

            } else {
                where.eq("ZISSUE", issue.getPk());
                where.isNotNull("ZTITLE");
                where.eq("ZPROCESSED", false).or().isNull("ZPROCESSED");
            }

            where.and(3);
            items = where.query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get unprocessed topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public long countAliasesForTopic(final ILPTopic topic) {
        long count;
        try {
            count = persistenceManager.getTopicDao().queryBuilder().where()
                    .eq("ZALIASFOR", topic.getPk())
                    .countOf();
        } catch (SQLException e) {
            // A failed count is reported as 0 aliases.
            logger.error("Could not count aliasTopics for topic: " + topic, e);
            count = 0;
        }
        return count;
    }

    /**
     * This matches ZPROCESSED = 0 only. Rows where ZPROCESSED is null are not returned, unlike
     * fetchTopicsFromIssue_processed(issue, false).
     */
    public List<ILPTopic> prepareFetchedResultsControllerWithUnprocessedTopicIndexOfIssue(final ILPIssueDef issue) throws PersistenceException {
        List<ILPTopic> items;
        try {
            items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where()
                    .eq("ZISSUE", issue.getPk())
                    .and().isNotNull("ZTITLE")
                    .and().eq("ZPROCESSED", 0)
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get unprocessed topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public List<ILPTopic> prepareFetchedResultsControllerWithTopicIndexNotEmptyOfIssue_sectionKeyPath(final ILPIssueDef issue, String sectionKeyPath) throws PersistenceException {
        List<ILPTopic> items;
        try {
            items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where()
                    .eq("ZISSUE", issue.getPk())
                    .and().isNotNull("ZTITLE")
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get not-empty topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public List<ILPTopic> prepareFetchedResultsControllerWithTopicBookmarksOfIssue(final ILPIssueDef issue) throws PersistenceException {
        List<ILPTopic> items;
        try {
            items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where()
                    .eq("ZISSUE", issue.getPk())
                    .and().isNotNull("ZTITLE")
                    .and().eq("ZBOOKMARKED", true)
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get bookmarked topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public List<ILPTopic> prepareFetchedResultsControllerWithTopicBookmarksOfCourse(final ILPCourseDef course) throws PersistenceException {
        return prepareFetchedResultsControllerWithTopicBookmarksOfCourseOrderBy(course, "ZORDER", true);
    }

    public List<ILPTopic> prepareFetchedResultsControllerWithTopicBookmarksOfCourseOrderBy(final ILPCourseDef course, String order, boolean ascending) throws PersistenceException {
        List<ILPTopic> items;
        try {
            items = new ArrayList<>();
            List<Integer> courseIds = new ArrayList<Integer>();
            // Issue keys of the course are collected first, and topics are then matched with IN on
            // ZISSUE. The order column name is passed straight into ORDER BY.
            for (ILPIssueDef issue : course.getIssues()) {
                courseIds.add(issue.getPk());
            }
            items.addAll(persistenceManager.getTopicDao().queryBuilder().orderBy(order, ascending).where()
                    .in("ZISSUE", courseIds)
                    .and().isNotNull("ZTITLE")
                    .and().eq("ZBOOKMARKED", true)
                    .query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get bookmarked topics of course: " + course.getCourseId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public List<ILPExercise> prepareFetchedResultsControllerWithExerciseBookmarksOfCourse(final ILPCourseDef course) throws PersistenceException {
        return prepareFetchedResultsControllerWithExerciseBookmarksOfCourseOrderBy(course, "ZORDER", true);
    }

    public List<ILPExercise> prepareFetchedResultsControllerWithExerciseBookmarksOfCourseOrderBy(final ILPCourseDef course, String order, boolean ascending) throws PersistenceException {
        List<ILPExercise> items;
        try {
            items = new ArrayList<>();
            List<Integer> courseIds = new ArrayList<Integer>();
            for (ILPIssueDef issue : course.getIssues()) {
                courseIds.add(issue.getPk());
            }
            // An exercise counts as bookmarked when it has any bookmark colour index. This catches
            // every exception, not only SQLException.
            items.addAll(persistenceManager.getExerciseDao().queryBuilder().orderBy(order, ascending).where()
                    .in("ZISSUE", courseIds)
                    .and().isNotNull("ZTITLE")
                    .and().isNotNull("ZBOOKMARKCOLORINDEX")
                    .query());
        } catch (Exception e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get bookmarked exercises of course: " + course.getCourseId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    private List<ILPTopic> prepareFetchedResultsControllerWithLastAccessedTopicsOfIssue_maxNumbers(final ILPIssueDef issue, Long maxNumbers) throws PersistenceException {
        List<ILPTopic> items;
        try {
            // Newest access first, capped at maxNumbers. Topics never accessed (null ZLASTACCESS)
            // are excluded.
            items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZLASTACCESS", false).limit(maxNumbers).where()
                    .eq("ZISSUE", issue.getPk())
                    .and().isNotNull("ZLASTACCESS")
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get last accessed topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

    public List<ILPTopic> prepareFetchedResultsControllerWithOwnUserTopicsOfIssue(final ILPIssueDef issue) throws PersistenceException {
        List<ILPTopic> items;
        try {
            // SQL ne() is not true for NULL, so isNull is needed to keep topics with no sharing
            // type. The result is own user topics that are unshared or sent, excluding received
            // ones.
            items = persistenceManager.getTopicDao().queryBuilder().orderBy("ZTITLE", true).where()
                    .isNull("ZSHARINGTYPE").ne("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode()).or(2)
                    .and().eq("ZISSUE", issue.getPk())
                    .and().eq("ZUSERTOPIC", true)
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get user topics of issue: " + issue.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
        return items;
    }

}
