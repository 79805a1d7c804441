package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Manages courses.
 */
public class ILPCourseManager {
    /** Class logger */
    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    /** Just a pointer to the shared persistence manager of the library */
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    /**
     * The topics to download for the specified issue (to synchronize).
     *
     * @param issueDef Issue for which to fetch the topics to download.
     * @return The topics to download for the issue (to synchronize) (never <code>null</code>).
     */
    public List<ILPTopic> prepareFetchedResultsControllerWithTopicsToSynchronizeOfIssue(ILPIssueDef issueDef) throws PersistenceException {
        try {
            // The four isNotNull clauses are joined by or(4), and that group is ANDed with the
            // issue match. A topic is returned if any one of the bookmarked, selected, processed
            // or deleted columns is set, which includes deleted topics. Results are ordered by
            // ZORDER.
            return this.persistenceManager.getTopicDao().queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .isNotNull("ZBOOKMARKED")
                    .isNotNull("ZSELECTED")
                    .isNotNull("ZPROCESSED")
                    .isNotNull("ZTOPICDELETED")
                    .or(4)
                    .and()
                    .eq("ZISSUE", issueDef.getPk())
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get user topics of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * The issues of the course which are downloadable.
     *
     * @param courseReference The course reference of the courseId.
     * @param courseId The course to download issues from.
     * @return The downloadable issues of the course: <code>ILPIssueDef</code> objects.
     */
    public List<ILPIssueDef> prepareFetchedResultsControllerWithDownloadabledIssuesOfCourseId_courseReference(String courseId, String courseReference) throws PersistenceException {
        try {
            ILPCourseDef courseDef = this.fetchCourseWithId_reference(courseId, courseReference);
            return this.persistenceManager.getIssueDefDao().queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .eq("ZCOURSE", courseDef.getPk())
                    .and()
                    .eq("ZAVAILABLEFORDOWNLOAD", true)
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get downloadable issues of course: " + courseId, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Downloadable resources of the specified issue (to synchronize).
     *
     * @param issueDef Issue for which to fetch the resources to download.
     * @return The downloadable resources of the specified issue: <code>ILPResource</code> objects (never <code>null</code>).
     */
    private List<ILPResource> prepareFetchedResultsControllerWithDownloadableResourcesOfIssue(ILPIssueDef issueDef) throws PersistenceException {
        try {
            // Each q.eq/q.or call adds a clause to the Where, and and/or combine the clauses given
            // to them. The result is: this issue, AND a location equal to one of the four listed
            // codes. Rows are sorted by media type.
            Where<ILPResource, Integer> q = this.persistenceManager.getResourceDao().queryBuilder()
                    .orderBy("ZMEDIATYPE", true)
                    .where();
            q.and(q.eq("ZISSUE", issueDef.getPk()),
                    q.or(q.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL.getCode()),
                            q.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER.getCode()),
                            q.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_LOCAL.getCode()),
                            q.eq("ZRESOURCELOCATION", ILPResource.ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_SERVER.getCode())
                    ));
            return q.query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get downloadable resources of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Downloadable resources of issues of the specified COURSE (to synchronize).
     *
     * @param courseDef Course for which to fetch the resources to download.
     * @return The downloadable resources of the course: <code>ILPResource</code> objects (never <code>null</code>).
     */
    public List<ILPResource> prepareFetchedResultsControllerWithDownloadableResourcesOfCourse(ILPCourseDef courseDef) throws PersistenceException, SQLException {
        // This runs one resource query per issue of the course and appends the results in the
        // order the issues are iterated. Within each issue, the rows keep the media-type order
        // from the query above.
        try {
            Collection<ILPIssueDef> issues = courseDef.getIssues();
            List<ILPResource> resourcesToDownload = new ArrayList<ILPResource>();
            for (ILPIssueDef issueDef : issues) {
                resourcesToDownload.addAll(this.prepareFetchedResultsControllerWithDownloadableResourcesOfIssue(issueDef));
            }
            return resourcesToDownload;
        } catch (PersistenceException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get downloadable resources of course: " + courseDef.getCourseId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Returns null both for a missing pk and for a failed query; the failure is only logged.
     */
    public ILPTopic fetchTopicWithPk(int pk) {
        try {
            return this.persistenceManager.getTopicDao().queryForId(pk);
        } catch (Exception e) {
            logger.error("Could not fetch topic with pk: " + pk, e);
        }
        return null;
    }

    /**
     * This finds a topic that is not deleted (NULL or false), has the given node id, and belongs
     * to any issue of the course. Returns null both when nothing matches and when the query fails;
     * failures are only logged.
     */
    public ILPTopic fetchTopicWithNodeId(String nodeId, ILPCourseDef curCourse) {
        try {
            return this.firstObject(this.persistenceManager.getTopicDao().queryBuilder()
                    .where()
                    .isNull("ZTOPICDELETED")
                    .eq("ZTOPICDELETED", false)
                    .or(2)
                    .and()
                    .eq("ZNODEID", nodeId)
                    .and()
                    .in("ZISSUE", this.getIssueQueryBuilder(curCourse).query())
                    .query());
        } catch (Exception e) {
            logger.error("Could not fetch topic with nodeId: " + nodeId, e);
        }
        return null;
    }

    /**
     * This searches across all issues and includes deleted topics. It returns an empty list on
     * failure, so an empty result does not mean there is no match.
     */
    public List<ILPTopic> fetchTopicsWithNodeId(String nodeId) {
        try {
            return this.persistenceManager.getTopicDao().queryBuilder()
                    .where()
                    .eq("ZNODEID", nodeId)
                    .query();
        } catch (Exception e) {
            logger.error("Could not fetch topics with nodeId: " + nodeId, e);
        }
        return new ArrayList<ILPTopic>();
    }

    public List<ILPTopic> fetchAllTopicsHavingNodeIdsFromIssue(ILPIssueDef issue) {
        try {
            return this.persistenceManager.getTopicDao().queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .eq("ZISSUE", issue.getPk())
                    .and()
                    .isNotNull("ZNODEID")
                    .query();
        } catch (Exception e) {
            logger.error("Could not fetch exercises with not empty nodeIds from issue: " + issue, e);
        }
        return new ArrayList<ILPTopic>();
    }

    public ILPTopic fetchAnyTopicWithNodeId(String nodeId) {
        try {
            // fetchTopicsWithNodeId already catches its own failures, so this catch only covers
            // firstObject.
            return this.firstObject(this.fetchTopicsWithNodeId(nodeId));
        } catch (Exception e) {
            logger.error("Could not fetch topic with nodeId: " + nodeId, e);
        }
        return null;
    }

    /**
     * Of the selected topics in the issue, this returns the one with the lowest ZORDER. Any
     * exception, not only SQLException, becomes a PersistenceException.
     */
    public ILPTopic fetchSelectedTopicFromIssue(ILPIssueDef issueDef) throws PersistenceException {
        try {
            return this.firstObject(this.persistenceManager.getTopicDao().queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZSELECTED", true)
                    .query());
        } catch (Exception e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get selected topic of issue: " + issueDef, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    private List<ILPTopic> fetchAllSelectedTopicsFromIssue(ILPIssueDef issueDef) throws PersistenceException {
        try {
            return this.persistenceManager.getTopicDao().queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZSELECTED", true)
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get selected topics of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public List<ILPTopic> fetchTopicsWithTitle_level_issue(String title, int level, ILPIssueDef issueDef) throws PersistenceException {
        try {
            // The title is bound through a SelectArg so it goes to the database as a parameter and
            // is not written into the SQL text. Quotes in titles therefore need no escaping. The
            // value only has to be set before query() runs.
            SelectArg reference = new SelectArg();
            Where<ILPTopic, Integer> where = this.persistenceManager.getTopicDao()
                    .queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZTITLE", reference)
                    .and()
                    .eq("ZLEVEL", level);
            reference.setValue(title);
            return where.query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + issueDef.getIssueId() + " with title: " + title + " and level: " + level, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public List<ILPTopic> fetchTopicsWithTitle_issue(String title, ILPIssueDef issueDef) throws PersistenceException {
        try {
            SelectArg reference = new SelectArg();
            // Unlike fetchTopicsWithTitle_level_issue, this excludes deleted topics: ZTOPICDELETED
            // must be NULL or false.
            Where<ILPTopic, Integer> where = this.persistenceManager.getTopicDao()
                    .queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .isNull("ZTOPICDELETED")
                    .eq("ZTOPICDELETED", false)
                    .or(2)
                    .and()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZTITLE", reference);
            reference.setValue(title);
            return where.query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topics of issue: " + issueDef.getIssueId() + " with title: " + title, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchTopicWithTitle_issue(String title, ILPIssueDef issueDef) throws PersistenceException {
        return this.firstObjectWithWarning(this.fetchTopicsWithTitle_issue(title, issueDef));
    }

    private List<ILPTopic> fetchAllLastAccessTopicsFromIssue(ILPIssueDef issueDef) throws PersistenceException {
        return this.prepareFetchedResultsControllerWithLastAccessedTopicsOfIssue_maxNumbers(issueDef, null);
    }

    /**
     * All topics sharing one ZORDER, sorted by ZSUBORDER. Callers that take the first row get the
     * lowest sub-order.
     */
    public List<ILPTopic> fetchTopicsWithOrder_issue(Integer order, ILPIssueDef issueDef) throws PersistenceException {
        try {
            return this.persistenceManager.getTopicDao().queryBuilder()
                    .orderBy("ZSUBORDER", true)
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZORDER", order)
                    .query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topic with order: " + order + " of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchFirstTopicWithOrder_issue(Integer order, ILPIssueDef issueDef) throws PersistenceException {
        return this.firstObject(this.fetchTopicsWithOrder_issue(order, issueDef));
    }

    /**
     * Get a topic by order and corresponding subOrder.
     *
     * @param order     Order of topic.
     * @param subOrder  SubOrder of topic.
     * @param issueDef  Issue of topic.
     * @param testValue If there are more than 1 topic found, prefers the topic with empty reference.
     * @return Topic if found, <code>null</code> otherwise.
     */
    public ILPTopic fetchTopicWithOrder_subOrder_issue_preferEmptyReference(Integer order, Integer subOrder, ILPIssueDef issueDef, boolean testValue) throws PersistenceException {
        // A null or 0 subOrder means the topic itself, so the lookup falls back to the first topic
        // with that order, sorted by sub-order. testValue plays no part in that case.
        try {
            if (subOrder != null && subOrder != 0) {
                List<ILPTopic> topics = this.persistenceManager.getTopicDao().queryBuilder()
                        .where()
                        .eq("ZISSUE", issueDef.getPk())
                        .and()
                        .eq("ZORDER", order)
                        .and()
                        .eq("ZSUBORDER", subOrder)
                        .query();
                if (topics != null && topics.size() == 1) {
                    return topics.get(0);
                } else {
                    // This query has no orderBy, so "first" means the order in which the database
                    // returns the rows. StringUtils.isEmpty treats both null and "" as an empty
                    // reference.
                    if (topics.size() > 1 && testValue) {
                        for (ILPTopic topic : topics) {
                            if (StringUtils.isEmpty(topic.getReference())) {
                                logger.warn("More than one object found (" + topics.size() + "), returning first with empty reference: " + topic);
                                return topic;
                            }
                        }
                        return topics.get(0); // just return first
                    } else {
                        return this.firstObjectWithWarning(topics);
                    }
                }
            } else {
                return this.fetchFirstTopicWithOrder_issue(order, issueDef);
            }
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topic with order: " + order + " of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchTopicWithOrder_subOrder_level_issue(Integer order, Integer subOrder, Integer level, ILPIssueDef issueDef) throws PersistenceException {
        try {
            // The fallback for a missing sub-order ignores level as well as subOrder.
            if (subOrder != null && subOrder != 0) {
                List<ILPTopic> topics = this.persistenceManager.getTopicDao().queryBuilder()
                        .where()
                        .eq("ZISSUE", issueDef.getPk())
                        .and()
                        .eq("ZORDER", order)
                        .and()
                        .eq("ZSUBORDER", subOrder)
                        .and()
                        .eq("ZLEVEL", level)
                        .query();
                if (topics != null && topics.size() == 1) {
                    return topics.get(0);
                } else {
                    return this.firstObjectWithWarning(topics);
                }
            } else {
                return this.fetchFirstTopicWithOrder_issue(order, issueDef);
            }
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topic with order: " + order + ", level + " + level + " of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchTopicWithOrder_subOrder_accessPath_issue(Integer order, Integer subOrder, String accessPath, ILPIssueDef issueDef) throws PersistenceException {
        try {
            // The fallback for a missing sub-order ignores accessPath as well as subOrder.
            if (subOrder != null && subOrder != 0) {
                List<ILPTopic> topics = this.persistenceManager.getTopicDao().queryBuilder()
                        .where()
                        .eq("ZISSUE", issueDef.getPk())
                        .and()
                        .eq("ZORDER", order)
                        .and()
                        .eq("ZSUBORDER", subOrder)
                        .and()
                        .eq("ZACCESSPATH", accessPath)
                        .query();
                if (topics != null && topics.size() == 1) {
                    return topics.get(0);
                } else {
                    return this.firstObjectWithWarning(topics);
                }
            } else {
                return this.fetchFirstTopicWithOrder_issue(order, issueDef);
            }
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topic with order: " + order + ", accessPath + " + accessPath + " of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * With ascending true this returns the next topic in reading order; with false it returns the
     * previous one. A null subOrder on the given topic counts as 0.
     */
    public ILPTopic fetchSuccessorOfTopic_ascending(ILPTopic topic, boolean ascending) throws PersistenceException {
        try {
            try {
                Where<ILPTopic, Integer> where = this.persistenceManager.getTopicDao()
                        .queryBuilder()
                        .orderBy("ZORDER", ascending)
                        .orderBy("ZSUBORDER", ascending)
                        .where();
                Integer subOrder = topic.getSubOrder();
                if (subOrder == null) {
                    subOrder = 0;
                }
                // Forward step: either the same ZORDER with a larger ZSUBORDER, or any larger
                // ZORDER. A row with a NULL ZSUBORDER never satisfies the gt comparison, so from
                // order 3 with subOrder 0 the next row is 3/1 if it exists, otherwise the first
                // row of order 4 or above.
                if (ascending) {
                    where.or(
                            where.and(where.eq("ZORDER", topic.getOrder()),
                                    where.gt("ZSUBORDER", subOrder)),
                            where.gt("ZORDER", topic.getOrder()));
                } else {
                    // When the topic has no sub-order or is an alias, the step back skips the rest
                    // of its own ZORDER and goes to a strictly lower order. Otherwise a lower
                    // sub-order in the same order qualifies, and so does the NULL-sub-order row of
                    // that order. For example, from 3/2 the candidates are 3/1, then the head row
                    // of order 3, then orders below 3.
                    if (subOrder == 0 || topic.getAliasFor() != null) {
                        where.lt("ZORDER", topic.getOrder());
                    } else {
                        where.or(
                                where.and(where.eq("ZORDER", topic.getOrder()),
                                        where.or(
                                                where.lt("ZSUBORDER", subOrder),
                                                where.isNull("ZSUBORDER"))),
                                where.lt("ZORDER", topic.getOrder()));
                    }
                }
                where.and(where,
                        where.and(
                                where.eq("ZISSUE",
                                        topic.getIssue().getPk()),
                                where.isNotNull("ZTITLE"),
                                where.or(
                                        where.isNull("ZTOPICDELETED"),
                                        where.eq("ZTOPICDELETED", false)),
                                where.isNull("ZALIASFOR")));
                return where.queryForFirst();
            } catch (SQLException e) {
                String message = ExceptionFormatter.formatMultiLine("Could not get successor of topic " + topic, e);
                logger.error(message, e);
                throw new PersistenceException(message, e);
            }
        } catch (Throwable e) {
            // unknown error
            return null;
        }
    }

    public ILPTopic fetchTopicWithReference_issue(String reference, ILPIssueDef issueDef) throws PersistenceException {
        try {
            // Deleted topics are excluded before alias topics are pruned. An alias is returned
            // only when no other topic carries the reference.
            List<ILPTopic> topics = this.persistenceManager.getTopicDao().queryBuilder()
                    .where()
                    .isNull("ZTOPICDELETED")
                    .eq("ZTOPICDELETED", false)
                    .or(2)
                    .and()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZREFERENCE", reference)
                    .query();
            return this.firstObjectWithWarning(this.pruneAliasTopics(topics));
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not fetch topic with reference: " + reference + " of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    private List<ILPTopic> pruneAliasTopics(List<ILPTopic> list) {
        List<ILPTopic> prunedList = new ArrayList<ILPTopic>();
        // The input list is never modified; when non-alias topics exist, a new list is returned.
        for (ILPTopic t : list) {
            if (!t.isAliasTopic()) {
                prunedList.add(t);
            }
        }
        if (prunedList.isEmpty()) {
            return list; // only alias topics found: keep them rather than return none
        }
        return prunedList;
    }

    public ILPTopic fetchTopicWithReference_course(String reference, ILPCourseDef courseDef) throws PersistenceException {
        try {
            // Unlike the issue-level lookup, this matches deleted and alias topics too.
            return this.firstObjectWithWarning(this.persistenceManager.getTopicDao().queryBuilder()
                    .where()
                    .eq("ZREFERENCE", reference)
                    .and()
                    .in("ZISSUE", this.getIssueQueryBuilder(courseDef).query())
                    .query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not fetch topic with reference: " + reference + " of course: " + courseDef, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchTopicWithReferenceLike_issue(String reference, ILPIssueDef issueDef) throws PersistenceException {
        try {
            // The reference is used as a raw LIKE pattern, so any % or _ wildcards come from the
            // caller. Without them the query behaves like an equality test.
            SelectArg referenceArg = new SelectArg();
            referenceArg.setValue(reference);
            List<ILPTopic> list = this.persistenceManager.getTopicDao().queryBuilder()
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .like("ZREFERENCE", referenceArg)
                    .query();
            return this.firstObjectWithWarning(list);
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not fetch topic with reference like: " + reference + " of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchTopicWithReferenceLike_course(String reference, ILPCourseDef courseDef) throws PersistenceException {
        try {
            SelectArg referenceArg = new SelectArg();
            referenceArg.setValue(reference);
            List<ILPTopic> list = this.persistenceManager.getTopicDao().queryBuilder()
                    .where()
                    .like("ZREFERENCE", referenceArg)
                    .and()
                    .in("ZISSUE", this.getIssueQueryBuilder(courseDef).query())
                    .query();
            return this.firstObjectWithWarning(list);
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not fetch topic with reference like: " + reference + " of course: " + courseDef, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchFirstTopicInIssue(ILPIssueDef inIssue) throws PersistenceException {
        return (ILPTopic) this.getFirstItem(inIssue.getTopics());
    }

    private Object getFirstItem(ForeignCollection<?> collection) {
        // Iterating a foreign collection this way reads rows from the database. The iterator must
        // be closed even when no element is read, which is why close is in finally.
        CloseableIterator<?> iterator = collection.closeableIterator();
        try {
            Object retVal = null;
            if (iterator != null) {
                if (iterator.hasNext()) {
                    retVal = iterator.next();
                }
            }
            // Null for an empty collection; otherwise the first element in iteration order.
            return retVal;
        } finally {
            // to avoid connection leaks
            if (iterator != null) {
                try {
                    iterator.close();
                } catch (IOException e) {
                    // A close failure is only logged, so the element already read is still
                    // returned.
                    logger.warn("Could not close iterator of items: " + e.getMessage());
                }
            }
        }
    }

    public ILPTopic fetchTopicWithResourceHavingHRefIgnoreCase_issueOrFirstIssue(String reference, ILPIssueDef issue) throws PersistenceException {
        ILPResource fetchedResource = this.fetchResourceWithHRefIgnoreCase_issueOrFirstIssue(reference, issue);
        // Returns null when no resource matches the href in the issue or the first issue.
        if (fetchedResource != null) {
            ILPTopic topic = fetchedResource.getTopic();
            this.persistenceManager.refreshTopic(topic);
            return fetchedResource.getTopic();
        }
        return null;
    }

    /**
     * The exact tag match runs first and ignores deleted topics. Only if it finds nothing, and the
     * tag does not start with "|", is the tag searched as one entry of a pipe-delimited list.
     */
    public ILPTopic fetchTopicWithTag_issue(String tag, ILPIssueDef issueDef) throws PersistenceException {
        try {
            SelectArg reference = new SelectArg();
            Where<ILPTopic, Integer> where = this.persistenceManager.getTopicDao()
                    .queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .isNull("ZTOPICDELETED")
                    .eq("ZTOPICDELETED", false)
                    .or(2)
                    .and()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZTAG", reference);
            reference.setValue(tag);
            List<ILPTopic> topics = where.query();
            if (topics.size() == 0) {
                if (!tag.startsWith("|")) {
                    // "%%" in the format string yields a literal "%". So "intro" becomes
                    // "%|intro|%", which matches a stored tag such as "|basics|intro|". This LIKE
                    // query does not exclude deleted topics. From here on, the error message shows
                    // the rewritten pattern.
                    tag = String.format("%%|%s|%%", tag);
                    SelectArg likeReference = new SelectArg();
                    Where<ILPTopic, Integer> whereLike = this.persistenceManager.getTopicDao()
                            .queryBuilder()
                            .orderBy("ZORDER", true)
                            .where()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .like("ZTAG", likeReference);
                    likeReference.setValue(tag);
                    topics = whereLike.query();
                }
            }

            return this.firstObject(topics);
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topic with tag: " + tag + " of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchTopicMatchingAnyTag_course(String tag, ILPCourseDef courseDef) throws PersistenceException {
        ILPPersistenceManager persistenceManager = this.persistenceManager;
        try {
            // A tag that already starts with "|" is used as the LIKE pattern unchanged. Any other
            // tag is wrapped to match one entry of a pipe-delimited list. A null tag fails here,
            // and the broad catch below turns that into a PersistenceException.
            if (!tag.startsWith("|")) {
                tag = String.format("%%|%s|%%", tag);
            }
            QueryBuilder<ILPIssueDef, Integer> issueQB = this.getIssueQueryBuilder(courseDef);
            SelectArg courseTag = new SelectArg();
            Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().like("ZTAG", courseTag).and().in("ZISSUE", issueQB.query());
            courseTag.setValue(tag);
            List<ILPTopic> topics = where.query();
            return this.firstObject(topics);
        } catch (Exception e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topic matching tag: " + tag + " of course: " + courseDef.getCourseId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    public ILPTopic fetchTopicMatchingAnyTag_issue(String tag, ILPIssueDef issueDef) throws PersistenceException {
        ILPPersistenceManager persistenceManager = this.persistenceManager;
        try {
            if (!tag.startsWith("|")) {
                tag = String.format("%%|%s|%%", tag);
            }
            SelectArg courseTag = new SelectArg();
            Where<ILPTopic, Integer> where = persistenceManager.getTopicDao().queryBuilder().orderBy("ZORDER", true).where().like("ZTAG", courseTag).and().eq("ZISSUE", issueDef.getPk());
            courseTag.setValue(tag);
            List<ILPTopic> topics = where.query();
            return this.firstObject(topics);
        } catch (Exception e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get topic matching tag: " + tag + " of issue: " + issueDef.getIssueId(), e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    private ILPTopic fetchFirstTopicWithPageNumber_issue(String pageNumber, ILPIssueDef issue) throws PersistenceException {
        return this.fetchTopicWithPageNumber_issue(pageNumber, issue, true);
    }

    private ILPTopic fetchLastTopicWithPageNumber_issue(String pageNumber, ILPIssueDef issue) throws PersistenceException {
        return this.fetchTopicWithPageNumber_issue(pageNumber, issue, false);
    }

}
