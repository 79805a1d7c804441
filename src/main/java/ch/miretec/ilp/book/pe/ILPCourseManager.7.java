package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import ch.miretec.ilp.book.mo.SharingModel;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Query and update helpers for courses, issues, topics, exercises and resources. Every filter uses
 * raw column names, so a renamed column breaks these queries only at runtime.
 */
public class ILPCourseManager {

    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    /**
     * Eagerly built shared instance. The transaction callback in clearAllProcessedOfIssue reads
     * this field directly.
     */
    private static ILPCourseManager instance = new ILPCourseManager();

    /**
     * Captured once when this object is built, so every DAO below comes from the same persistence
     * manager.
     */
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    public List<ILPTopic> fetchTopicsFromIssue_sortKey(ILPIssueDef issue, String sortKey, long limit) throws PersistenceException {
        try {
            QueryBuilder<ILPTopic, Integer> topicQueryBuilder = persistenceManager.getTopicDao().queryBuilder();

            // A limit of 0 or less means no limit.
            if (limit > 0) {
                topicQueryBuilder.limit(limit);
            }

            // sortKey goes straight to orderBy as a column name and is always ascending.
            return topicQueryBuilder
                    .orderBy(sortKey, true)
                    .where()
                    .eq("ZISSUE", issue.getPk())
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topics from issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public List<ILPTopic> fetchTopicsFromCourse_sortKey(ILPCourseDef course, String sortKey, long limit) throws PersistenceException {
        try {
            // The issues are fetched as a list first and passed as IN values. That costs one extra
            // query, and the IN list grows with the number of issues in the course.
            QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(course);

            QueryBuilder<ILPTopic, Integer> topicQueryBuilder = persistenceManager.getTopicDao().queryBuilder();
            if (limit > 0) {
                topicQueryBuilder.limit(limit);
            }
            List<ILPTopic> result = topicQueryBuilder
                    .orderBy(sortKey, true)
                    .where()
                    .in("ZISSUE", issueQueryBuilder.query())
                    .query();
            return result;
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topics from course: " + course, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public List<ILPResource> fetchReferencedResourcesOfTopic(ILPTopic topic) throws PersistenceException {
        try {
            return persistenceManager.lookupReferencedResourcesForTopic(topic);
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not get referenced resources of topic: " + topic, e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * Loads the full bookmark result just to take its size. Any failure returns 0, so 0 does not
     * prove the course has no bookmarks.
     */
    public int countBookmarksOfCourse(ILPCourseDef course) {
        try {
            return prepareFetchedResultsControllerWithTopicBookmarksOfCourse(course).size();
        } catch (PersistenceException e) {
            logger.warn("Could not count bookmarks of course. Returning 0", e);
            return 0;
        }
    }

    /**
     * A null issue counts as 0. Topics with a NULL ZTITLE are not counted.
     */
    public long countTopicsOfIssue(ILPIssueDef issueDef) throws PersistenceException {
        if (issueDef == null) {
            return 0;
        }
        try {
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .isNotNull("ZTITLE")
                            .prepare()
            );
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * Counts every exercise of the issue, with no title filter.
     */
    public long countExercisesOfIssue(ILPIssueDef issue) throws PersistenceException {
        if (issue == null) {
            return 0;
        }
        try {
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao()
                    .queryBuilder().where();

            where.eq("ZISSUE", issue.getPk());
            return where.countOf();
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issue.getIssueId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * Non-user means ZUSERTOPIC is NULL or false. A bare eq(false) would miss NULL rows. or(2)
     * groups the two preceding clauses, so the filter reads (NULL or false) and issue and titled.
     */
    public long countNonUserTopicsOfIssue(ILPIssueDef issueDef) throws PersistenceException {
        if (issueDef == null) {
            return 0;
        }
        try {
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .isNull("ZUSERTOPIC")
                            .eq("ZUSERTOPIC", false)
                            .or(2)
                            .and()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .isNotNull("ZTITLE")
                            .prepare()
            );
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * gt is strict, so a topic updated exactly at the given date is not counted. Untitled topics
     * are included here.
     */
    public long countTopicsOfIssueModifiedAfter(ILPIssueDef issueDef, DateTime date) throws PersistenceException {
        if (issueDef == null || date == null) {
            return 0;
        }
        try {
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .gt("ZLASTUPDATE", date)
                            .prepare());
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * The isNull alternative is needed because in SQL a NULL ZSHARINGTYPE fails the ne test, so a
     * bare ne would drop topics whose sharing type was never set. Counts user topics that were not
     * received from someone else.
     */
    public long countOwnUserTopicsOfIssueModifiedAfter(ILPIssueDef issueDef, DateTime date) throws PersistenceException {
        if (issueDef == null || date == null) {
            return 0;
        }
        try {
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .isNull("ZSHARINGTYPE")
                            .ne("ZSHARINGTYPE", SharingModel.SharingType.SHARING_TYPE_RECEIVED.getCode())
                            .or(2)
                            .and()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .eq("ZUSERTOPIC", true)
                            .and()
                            .gt("ZLASTUPDATE", date)
                            .prepare());
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * Unlike its siblings, this catches every exception and returns 0 instead of throwing.
     */
    public long countTopicsOfCourse(ILPCourseDef courseDef) {
        if (courseDef == null) {
            return 0;
        }
        try {
            QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(courseDef);
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .isNotNull("ZTITLE")
                            .and()
                            .in("ZISSUE", issueQueryBuilder.query())
                            .prepare());
        } catch (Exception e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of course: " + courseDef.getCourseId(), e);
            logger.error(s, e);
            return 0;
        }
    }

    /**
     * Counts titled topics in the issue whose ZORDER equals the given order.
     */
    public long countTopicsWithOrder_issue(int order, ILPIssueDef issueDef) throws PersistenceException {
        if (issueDef == null) {
            return 0;
        }
        try {
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .eq("ZORDER", order)
                            .and()
                            .isNotNull("ZTITLE")
                            .prepare());
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of issue: " + issueDef.getIssueId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * Processed means ZPROCESSED is true. Untitled topics are included.
     */
    private long countProcessedTopicsOfIssue(ILPIssueDef issueDef) throws PersistenceException {
        if (issueDef == null) {
            return 0;
        }
        try {
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .eq("ZPROCESSED", true)
                            .prepare());
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count processed topics of issue: " + issueDef.getIssueId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * Accessed means ZLASTACCESS is not NULL.
     */
    public long countAccessedTopicsOfIssue(ILPIssueDef issueDef) throws PersistenceException {
        if (issueDef == null) {
            return 0;
        }
        try {
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .isNotNull("ZLASTACCESS")
                            .prepare());
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count accessed topics of issue: " + issueDef.getIssueId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    public long countAccessedTopicsOfCourse(ILPCourseDef courseDef) throws PersistenceException {
        if (courseDef == null) {
            return 0;
        }
        try {
            QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(courseDef);
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .isNotNull("ZLASTACCESS")
                            .and()
                            .in("ZISSUE", issueQueryBuilder.query())
                            .prepare());
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count accessed topics of course: " + courseDef.getCourseId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    // Doesn't count empty topics
    public long countNonUserTopicsOfCourse(ILPCourseDef courseDef) throws PersistenceException {
        if (courseDef == null) {
            return 0;
        }
        try {
            QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(courseDef);
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .isNull("ZUSERTOPIC")
                            .eq("ZUSERTOPIC", false)
                            .or(2)
                            .and()
                            .isNotNull("ZTITLE")
                            .and()
                            .in("ZISSUE", issueQueryBuilder.query())
                            .prepare());
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of course: " + courseDef.getCourseId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    public long countUserTopicsOfCourse(ILPCourseDef courseDef) throws PersistenceException {
        if (courseDef == null) {
            return 0;
        }
        try {
            QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = getIssueQueryBuilder(courseDef);
            return persistenceManager.getTopicDao().countOf(
                    persistenceManager.getTopicDao()
                            .queryBuilder()
                            .setCountOf(true)
                            .where()
                            .isNotNull("ZTITLE")
                            .and()
                            .isNotNull("ZUSERTOPIC")
                            .and()
                            .eq("ZUSERTOPIC", true)
                            .and()
                            .in("ZISSUE", issueQueryBuilder.query())
                            .prepare());
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not count topics of course: " + courseDef.getCourseId(), e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    private long deleteAllTopicsOfIssue(ILPIssueDef issue) {
        return deleteAllTopicsOfIssue_type(issue, null);
    }

    @SuppressWarnings("null")
    private long deleteAllTopicsOfIssue_type(ILPIssueDef issue, ILPTopic.TopicType type) {
        // No transaction wraps these steps. An exception after some deletes keeps those deletes,
        // and the method then returns 0.
        long deleteCount;
        try {
            QueryBuilder<ILPTopic, Integer> topicQueryBuilder;
            if (type != null) {
                topicQueryBuilder = getTopicQueryBuilderForIssue(issue, type);
            } else {
                topicQueryBuilder = getTopicQueryBuilderForIssue(issue, null);
            }

            // Delete references to topic
            DeleteBuilder<ILPLink, Integer> linkBuilder = persistenceManager.getLinkDao().deleteBuilder();
            linkBuilder.
                    where().
                    in("ZTOPIC", topicQueryBuilder).
                    prepare();
            linkBuilder.delete();

            // Delete sharings of topic
            DeleteBuilder<ILPSharing, Integer> sharingBuilder = persistenceManager.getSharingDao().deleteBuilder();
            sharingBuilder.
                    where().
                    in("ZTOPIC", topicQueryBuilder).
                    prepare();
            sharingBuilder.delete();

            // Delete classifications of topic
            DeleteBuilder<ILPTopic_Classification, Integer> classificationBuilder = persistenceManager.getTopicClassificationDao().deleteBuilder();
            classificationBuilder.
                    where().
                    in("Z_13TOPICS", topicQueryBuilder).
                    prepare();
            classificationBuilder.delete();

            // Delete topic
            DeleteBuilder<ILPTopic, Integer> builder = persistenceManager.getTopicDao().deleteBuilder();
            if (type != null) {
                builder.
                        where().
                        eq("ZISSUE", issue.getPk()).
                        and().
                        eq("ZTYPE", type.getCode()).
                        prepare();
            } else {
                builder.
                        where().
                        eq("ZISSUE", issue.getPk()).
                        prepare();
            }
            // Counts only the deleted topic rows, not the dependent rows removed above.
            deleteCount = builder.delete();
        } catch (Exception e) {
            logger.warn("Could not delete all topics of issue: " + issue.getIssueId() + ", type: " + type + ". Reason: " + e.getMessage());
            deleteCount = 0;
        }
        return deleteCount;
    }

    /**
     * Resets selection, update and access times, processed and bookmark to null rather than false.
     * This issues one UPDATE per topic of the issue.
     */
    private void removeAllTopicAttributesOfIssue(ILPIssueDef issue) throws PersistenceException {
        try {
            List<ILPTopic> allTopics = fetchAllTopicsOfIssue(issue);
            for (Iterator<ILPTopic> it = allTopics.iterator(); it.hasNext();) {
                ILPTopic topics = it.next();
                topics.setSelected(null);
                topics.setLastUpdate((DateTime) null);
                topics.setLastAccess((DateTime) null);
                topics.setProcessed(null);
                topics.setBookmarked(null);

                persistenceManager.getTopicDao().update(topics);
            }
        } catch (SQLException e) {
            throw new PersistenceException("Could not remove topic attributes of issue: " + issue, e);
        }
    }

    /**
     * Only currently selected topics are fetched. Setting lastUpdate makes them show up in
     * modified-after counts.
     */
    private void markAllTopicsAsUnselected(ILPIssueDef issue) throws PersistenceException {
        try {
            // Fetch currently selected topics
            List<ILPTopic> allTopics = fetchAllSelectedTopicsFromIssue(issue);
            for (Iterator<ILPTopic> it = allTopics.iterator(); it.hasNext();) {
                ILPTopic topics = it.next();
                topics.setSelected(false);
                topics.setLastUpdate(new Date());
                persistenceManager.getTopicDao().update(topics);
            }
        } catch (SQLException e) {
            throw new PersistenceException("Could not mark all exercises as unselected", e);
        }
    }

    /**
     * Already-selected topics return early, so neither the topic nor its issue is touched again.
     * The others are unselected before this one is saved. Saving it first would let the fetch of
     * selected topics return it and clear it again.
     */
    public void markAsSelectedTopic(ILPTopic topic) throws PersistenceException {
        if (topic == null || topic.isSelected()) {
            return;
        }
        try {
            markAllTopicsAsUnselected(topic.getIssue());

            topic.setSelected(true);
            topic.setLastUpdate(new Date());
            persistenceManager.getTopicDao().update(topic);

            // Update issue because of update to lastUpdate of topic
            instance().touchIssue(topic.getIssue());
        } catch (SQLException e) {
            throw new PersistenceException("Could not update topic as selected", e);
        }
    }

    /**
     * A null topic is ignored. Fields are set before the update so they are persisted with it.
     */
    public void markTopic_processed(ILPTopic topic, boolean processed) throws PersistenceException {
        if (topic == null) {
            return;
        }
        topic.setProcessed(processed);
        topic.setLastUpdate(new Date());

        try {
            persistenceManager.getTopicDao().update(topic);
        } catch (SQLException e) {
            throw new PersistenceException("Could not update topic as processed", e);
        }

        // Update issue because of update to lastUpdate of topic
        instance().touchIssue(topic.getIssue());
    }

    /**
     * Sets lastUpdate, so the change is seen by modified-after counts, then touches the issue.
     */
    public void markTopic_bookmarked(ILPTopic topic, boolean bookmarked) throws PersistenceException {
        topic.setBookmarked(bookmarked);
        topic.setLastUpdate(new Date());

        try {
            persistenceManager.getTopicDao().update(topic);
        } catch (SQLException e) {
            throw new PersistenceException("Could not update topic as bookmarked", e);
        }

        // Update issue because of update to lastUpdate of topic
        instance().touchIssue(topic.getIssue());
    }

    /**
     * Unlike topics, exercises record the change in lastAccess.
     */
    public void markExercise_bookmarked(ILPExercise exercise, boolean bookmarked) throws PersistenceException {
        exercise.setBookmarked(bookmarked);
        exercise.setLastAccess(new Date());

        try {
            persistenceManager.getExerciseDao().update(exercise);
        } catch (SQLException e) {
            throw new PersistenceException("Could not update exercise as bookmarked", e);
        }
        // Update issue because of update to lastAccess of exercise
        instance().touchIssue(exercise.getIssue());
    }

    /**
     * Locks the connection source object to serialise with other code that locks it, then runs all
     * updates in one transaction. Any failure is logged and swallowed, so this never throws
     * despite its signature. Each topic also touches its issue.
     */
    public void clearAllProcessedOfIssue(final ILPIssueDef issue) throws PersistenceException {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(persistenceManager.getConnectionSource(),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                List<ILPTopic> topics = fetchAllProcessedTopicsFromIssue(issue);
                                for (Iterator<ILPTopic> it = topics.iterator(); it.hasNext();) {
                                    ILPTopic topic = it.next();
                                    instance.markTopic_processed(topic, false);
                                }
                                return null;
                            }
                        });
            }
        } catch (Exception e) {
            logger.error("Could not clear processed of issue: " + issue.getIssueId(), e);
        }
    }

    /**
     * lastUpdate changes only on the first access, while lastAccess is null. Later accesses move
     * only lastAccess, so counts of topics modified after a date see the first access alone.
     */
    public void markTopicAsAccessed(ILPTopic topic) throws PersistenceException {
        if (topic.getLastAccess() == null) {
            topic.setLastUpdate(new DateTime());
        }
        topic.setLastAccess(new DateTime());

        try {
            persistenceManager.getTopicDao().update(topic);
        } catch (SQLException e) {
            throw new PersistenceException("Could not update topic", e);
        }

        // Update issue because of update to lastAccess of topic
        instance().touchIssue(topic.getIssue());
    }

    /**
     * A null issue collection is skipped. Each issue is cleared on its own, and a failure in one
     * is logged without stopping the rest.
     */
    public void clearAllLastAccessedOfCourse(ILPCourseDef courseDef) throws PersistenceException {
        ForeignCollection<ILPIssueDef> issues = courseDef.getIssues();
        if (issues != null) {
            for (ILPIssueDef issue : issues) {
                clearAllLastAccessedOfIssue(issue);
            }
        }
    }

    /**
     * The catch takes Exception, so the PersistenceException thrown inside a loop ends up here and
     * is only logged. The issue is touched only when both loops complete.
     */
    private void clearAllLastAccessedOfIssue(ILPIssueDef issue) throws PersistenceException {
        try {
            List<ILPTopic> lastAccessTopics = fetchAllLastAccessTopicsFromIssue(issue);
            for (Iterator<ILPTopic> it = lastAccessTopics.iterator(); it.hasNext();) {
                ILPTopic topic = it.next();
                topic.setLastAccess((DateTime) null);
                try {
                    persistenceManager.getTopicDao().update(topic);
                } catch (SQLException e) {
                    throw new PersistenceException("Could not update topic", e);
                }
            }

            List<ILPExercise> lastAccessExercises = fetchAllLastAccessExercisesFromIssue(issue);
            for (Iterator<ILPExercise> it = lastAccessExercises.iterator(); it.hasNext();) {
                ILPExercise exercise = it.next();
                exercise.setLastAccess((DateTime) null);
                try {
                    persistenceManager.getExerciseDao().update(exercise);
                } catch (SQLException e) {
                    throw new PersistenceException("Could not update topic", e);
                }
            }
            instance().touchIssue(issue);
        } catch (Exception e) {
            logger.error("Could not clear last accessed of issue: " + issue.getIssueId(), e);
        }
    }

    /**
     * The minimum length is the tag length minus 4, so a 10-character tag gives 6. Search order is
     * the own issue without LIKE, then the whole course without LIKE, then LIKE in the own issue
     * with a minimum of 3.
     */
    public ILPTopic detectReferencedTopicFrom_matchingTitle(ILPTopic fromTopic, String tag) throws PersistenceException {
        // First look in own issue
        ILPTopic topic = fetchTopicWithSimilarTitle_minLength_searchWithLike_issue(tag, tag.length() - 4, false, fromTopic.getIssue());
        if (topic == null) {
            // Look in complete book
            topic = fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(tag, tag.length() - 4, false, false, null, fromTopic.getIssue().getCourse());
        }
        if (topic == null) {
            // Look for some similar topic in issue
            topic = fetchTopicWithSimilarTitle_minLength_searchWithLike_issue(tag, 3, true, fromTopic.getIssue());
        }
        return topic;
    }

    /**
     * The own issue is tried first, and only on no match is any tag in the whole course accepted.
     */
    public ILPTopic detectReferencedTopicFrom_matchingTag(ILPTopic fromTopic, String tag) throws PersistenceException {
        // First look in own issue
        ILPTopic topic = fetchTopicWithTag_issue(tag, fromTopic.getIssue());
        if (topic == null) {
            // Look in complete book
            topic = fetchTopicMatchingAnyTag_course(tag, fromTopic.getIssue().getCourse());
        }
        return topic;
    }

    /**
     * A blank page number or a null issue yields null.
     */
    public ILPTopic detectReferencedTopicFromIssue_pageNumber(ILPIssueDef issue, String pageNumber) throws PersistenceException {
        if (StringUtils.isBlank(pageNumber) || issue == null) {
            return null;
        }
        // Look up the reference up to 20 pages back
        ILPTopic topic = instance().fetchFirstTopicWithPageNumber_issue(pageNumber, issue);

        // Courses not based on issues fall back to the whole course: first the exact page, then up
        // to 20 earlier pages. The last topic found on an earlier page is the nearest one before
        // the requested page.
        if (topic == null && !issue.getCourse().isIssueBased()) {
            topic = instance().fetchLastTopicWithPageNumber_course(pageNumber, issue.getCourse());

            if (topic == null) {
                String tmpPageNumber = pageNumber;
                for (int i = 0; i < 20; i++) {
                    tmpPageNumber = StringHelper.previousPageNumber(tmpPageNumber);
                    // A null previous page number means there is nothing further back to try.
                    if (tmpPageNumber == null) {
                        break;
                    }
                    topic = instance().fetchLastTopicWithPageNumber_course(tmpPageNumber, issue.getCourse());
                    if (topic != null) {
                        break;
                    }
                }
            }
        }
        // Issue-based courses walk back only within the given issue.
        if (topic == null && issue.getCourse().isIssueBased()) {
            for (int i = 0; i < 20; i++) {
                // The parameter itself is stepped back, so after this loop it no longer holds the
                // requested page.
                pageNumber = StringHelper.previousPageNumber(pageNumber);
                if (pageNumber == null) {
                    return topic;
                }
                topic = instance().fetchLastTopicWithPageNumber_issue(pageNumber, issue);
                if (topic != null) {
                    return topic;
                }
            }
        }
        return topic;
    }

    /**
     * Only Z_PK is selected, so this builder can serve as a one-column IN subquery.
     */
    private QueryBuilder<ILPResource, Integer> getResourceQueryBuilderForIssue(ILPIssueDef issueDef) throws PersistenceException {
        QueryBuilder<ILPResource, Integer> builder = persistenceManager.getResourceDao().queryBuilder();
        builder.selectColumns("Z_PK");
        try {
            builder.where().eq("ZISSUE", issueDef.getPk());
        } catch (SQLException e) {
            logger.error("Could not query for resources of issue: " + issueDef, e);
            throw new PersistenceException(e);
        }
        return builder;
    }

    public ILPResource fetchResourceWithPk(int pk) throws PersistenceException {
        try {
            List<ILPResource> resources = persistenceManager.getResourceDao().queryBuilder().where().eq("Z_PK", pk).query();
            return firstObject(resources);
        } catch (SQLException e) {
            String s = ExceptionFormatter.formatMultiLine("Could not get resource with pk: " + pk, e);
            logger.error(s, e);
            throw new PersistenceException(s, e);
        }
    }

    /**
     * On an SQL error this logs without the exception and returns null, so callers must check for
     * null.
     */
    public List<ILPResource> fetchAllResourceWithResourceLocation(ILPResource.ResourceLocation location) {
        try {
            return persistenceManager.getResourceDao().queryBuilder().where().eq("ZRESOURCELOCATION", location.getCode()).query();
        } catch (SQLException e) {
            logger.error("Could not fetch all reosurces with location: " + location);
            return null;
        }
    }
}
