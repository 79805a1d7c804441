package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceLocation;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic.TopicType;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;


/**
 * Queries resources, resource groups and counts over the ZILPRESOURCE table and its link tables
 * through ORMLite. Failure handling differs by method: some wrap the error in
 * PersistenceException, some log it and return null, and some return 0 or the list collected so
 * far.
 */
public class ILPCourseManager {

    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);
    private static ILPCourseManager instance = new ILPCourseManager();
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    public ILPResource fetchResourceWithIdentifier_issue(String resourceIdentifier, ILPIssueDef issueDef) throws PersistenceException {
        try {
            SelectArg selectArg = new SelectArg();
            Where<ILPResource,Integer> where;
            where = persistenceManager.getResourceDao().queryBuilder()
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZIDENTIFIER", selectArg);
            // Bound at query time, as with every SelectArg here. The identifier is passed as a
            // parameter rather than inlined into the SQL.
            selectArg.setValue(resourceIdentifier);
            return firstObject(where.query());
        } catch (SQLException e) {
            final String msg = ExceptionFormatter.formatMultiLine(
                    "Could not get resource with identifier: " +
                            resourceIdentifier + " of issue: " +
                            issueDef.getIssueId(), e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

    /**
     * Restricts the search to the issues returned by getIssueQueryBuilder for the course. That
     * list is fetched first, and its result is used in an IN clause.
     */
    public ILPResource fetchResourceWithIdentifier_course(String resourceIdentifier, ILPCourseDef courseDef) throws PersistenceException {
        try {
            SelectArg selectArg = new SelectArg();
            QueryBuilder<ILPIssueDef,Integer>
                issueQueryBuilder = getIssueQueryBuilder(courseDef);
            Where<ILPResource,Integer> where = persistenceManager.getResourceDao().queryBuilder()
                    .where()
                    .eq("ZIDENTIFIER", selectArg);
            selectArg.setValue(resourceIdentifier);
            where.and().in("ZISSUE", issueQueryBuilder.query());
            List<ILPResource> resources = where.query();
            return firstObjectWithWarning(resources);
        } catch (SQLException e) {
            final String msg = ExceptionFormatter.formatMultiLine(
                    "Could not get resource with identifier: " +
                            resourceIdentifier + " of course: " +
                            courseDef.getCourseId(), e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

    /**
     * A null issueDef returns null without querying. No match also returns null. Any exception,
     * not only SQLException, is wrapped in PersistenceException.
     */
    public ILPResource fetchResourceWithHRef_issue(String href, ILPIssueDef issueDef) throws PersistenceException {
        if (issueDef != null) {
            try {
                SelectArg selectArg = new SelectArg();
                Where<ILPResource,Integer> where;
                where = persistenceManager.getResourceDao().queryBuilder()
                        .where()
                        .eq("ZISSUE", issueDef.getPk())
                    .and()
                        .eq("ZHREF", selectArg);
                // SelectArg is bound when the query runs, so setting the value after building the
                // Where is enough. The href is sent as a parameter, so quotes in it need no
                // escaping.
                selectArg.setValue(href);
                List<ILPResource> resources = where.query();
                if (resources.size() > 0) {
                    return firstResourceObjectHavingTopic(resources);
                }
            } catch (Exception e) {
                final String msg = ExceptionFormatter.formatMultiLine(
                        "Could not get resource with href: " + href +
                                " for issue: " + issueDef, e);
                logger.error(msg);
                throw new PersistenceException(msg, e);
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty list, when issueDef is null. A null or empty resourceGroups array
     * adds no group filter, so rows of every group match, including ungrouped ones.
     */
    public List<ILPResource> fetchResourcesWithHRef_issue_resourceGroups (
            String href, ILPIssueDef issueDef, ResourceGroup[] resourceGroups)
            throws PersistenceException {
        List<ILPResource> resources = null;
        if (issueDef != null) {
            try {
                Where<ILPResource,Integer> where;
                where = persistenceManager.getResourceDao().queryBuilder()
                                .where()
                                .eq("ZISSUE", issueDef.getPk());
                if (resourceGroups != null &&
                        resourceGroups.length > 0) {
                    List<Integer> groups = new ArrayList<>();
                    for (ResourceGroup group : resourceGroups) {
                        groups.add(group.getCode());
                    }
                    where.and().in("ZGROUP", groups);
                }
                SelectArg selectArg = new SelectArg();
                where.and().eq("ZHREF", selectArg);
                selectArg.setValue(href);
                resources = where.query();
            } catch (Exception e) {
                final String msg = ExceptionFormatter.formatMultiLine(
                        "Could not get resources with href: "
                                + href + " for issue: " + issueDef, e);
                logger.error(msg);
                throw new PersistenceException(msg, e);
            }
        }
        return resources;
    }

    public List<ILPResource> fetchResourcesWithIdentifier_issue_resourceGroups(
                String identifier, ILPIssueDef issueDef, ResourceGroup[] groups)
                throws PersistenceException {
        List<ILPResource> resources = null;
        if (issueDef != null) {
            try {
                Where<ILPResource,Integer> where;
                where = persistenceManager.getResourceDao().queryBuilder()
                        .where()
                        .eq("ZISSUE", issueDef.getPk());
                if (groups != null &&
                        groups.length > 0) {
                    List<Integer> resourceGroups = new ArrayList<>();
                    for (ResourceGroup group : groups) {
                        resourceGroups.add(group.getCode());
                    }
                    where.and().in("ZGROUP", resourceGroups);
                }
                where.and().eq("ZIDENTIFIER", identifier);
                resources = where.query();
            } catch (Exception e) {
                final String msg = ExceptionFormatter.formatMultiLine(
                        "Could not get resources with identifier: "
                                + identifier + " for issue: " + issueDef, e);
                logger.error(msg);
                throw new PersistenceException(msg, e);
            }
        }
        return resources;
    }

    /**
     * Among several rows with the same href, a resource attached to a topic is preferred. Only if
     * none has a topic does the choice fall back to firstObjectWithWarning.
     */
    private ILPResource firstResourceObjectHavingTopic
                                                (List<ILPResource> resources) {
        for (ILPResource resource : resources) {
            if (resource.getTopic() != null) {
                return resource;
            }
        }
        return firstObjectWithWarning(resources);
    }

    public ILPResource fetchResourceWithHRef_course(String href, ILPCourseDef courseDef) throws PersistenceException {
        try {
            QueryBuilder<ILPIssueDef,Integer>
                    issueQueryBuilder = getIssueQueryBuilder(courseDef);
            List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
                    .where()
                        .eq("ZHREF", href)
                        .and()
                        .in("ZISSUE", issueQueryBuilder.query())
                    .query();
            return firstObjectWithWarning(ilpResources);
        } catch (SQLException e) {
            final String msg = ExceptionFormatter.formatMultiLine(
                    "Could not get resource with href: " + href +
                            " for course: " + courseDef, e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

    public List<ILPResource> fetchResourcesWithMediaType_issue(String mediaType, ILPIssueDef issueDef) throws PersistenceException {
        try {
            List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZMEDIATYPE", mediaType)
                    .query();
            return ilpResources;
        } catch (SQLException e) {
            final String msg = ExceptionFormatter.formatMultiLine(
                    "Could not get resources with mediaType: "
                            + mediaType + " for issue: " + issueDef,
                                e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

    /**
     * Returns null, not an empty list, when the query fails. The error is only logged.
     */
    public List<ILPResource> fetchResourcesWithResourceLocation(
            ResourceLocation resourceLocation) {
        try {
            List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
                    .where()
                    .eq("ZRESOURCELOCATION", resourceLocation.getCode())
                    .query();
            return ilpResources;
        } catch (SQLException e) {
            logger.error("Could not get resources with resourceLocation: " +
                            resourceLocation, e);
        }
        return null;
    }

    public List<ILPResource> fetchAllResourcesOrderedByIdentifier_issue(
            ILPIssueDef issueDef) throws PersistenceException {
        try {
            List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
                    .orderBy("ZIDENTIFIER", true)
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .query();
            return ilpResources;
        } catch (SQLException e) {
            final String msg = ExceptionFormatter.formatMultiLine(
                    "Could not get resources with of issue: " + issueDef, e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

    private List<ILPResource> fetchAllResourcesWithMediaTypeOrderedByIdentifier_issue(ILPIssueDef issueDef, String mediaType) throws PersistenceException {
        try {
            List<ILPResource> ilpResources = persistenceManager.getResourceDao().queryBuilder()
                    .orderBy("ZIDENTIFIER", true)
                    .where()
                    .eq("ZISSUE", issueDef.getPk())
                    .and()
                    .eq("ZMEDIATYPE", mediaType)
                    .query();
            return ilpResources;
        } catch (SQLException e) {
            final String msg = ExceptionFormatter.formatMultiLine(
                    "Could not get resources with of issue: " + issueDef, e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

    /**
     * Tries the exact href, then the lower-cased href, in the given issue. It then tries both in
     * the first issue of the course. Unlike the incremental variant, it does no percent-decoding
     * and does not skip the first issue when it equals issue_def.
     */
    public ILPResource fetchResourceWithHRefIgnoreCase_issueOrFirstIssue
            (String href, ILPIssueDef issue_def) throws PersistenceException {
        ILPResource resource;
        resource = instance().fetchResourceWithHRef_issue(href, issue_def);
        if (resource == null) {
            resource = instance().fetchResourceWithHRef_issue
                                            (href.toLowerCase(), issue_def);
        }
        // Looking up the first issue dereferences issue_def.getCourse(). A null issue_def
        // therefore fails here rather than returning null.
        if (resource == null) {
            ILPIssueDef firstIssueDef =
                    fetchFirstIssueInCourse_courseReference
                            (issue_def.getCourse().getCourseId(),
                                    issue_def.getCourse().getReference());
            resource = instance().fetchResourceWithHRef_issue
                            (href, firstIssueDef);
            if (resource == null) {
                resource = fetchResourceWithHRef_issue
                        (href.toLowerCase(), firstIssueDef);
            }
        }
        return resource;
    }

    /**
     * Finds a resource by href, widening the search step by step until one matches. Within one
     * issue it tries four forms in this order: percent-decoded, raw, decoded lower-cased, then raw
     * lower-cased. It searches the given issue first, then the course's first issue, then every
     * issue of the course. A null issueDef or null href returns null.
     */
    public ILPResource fetchResourceIncrementallyWithHRef_issue
                (String href, ILPIssueDef issueDef) throws PersistenceException {
        ILPResource resource = null;
        if (issueDef != null && href != null) {
            String hrefDecoded =
                    StringHelper.decodeFromPercentEscapeString(href);
            // The blank check is on the raw href, not the decoded one. It runs after decoding, so
            // decoding happens even when the result is then discarded.
            if (StringUtils.isBlank(href)) return null;
            resource = fetchResourceWithHRef_issue
                    (hrefDecoded, issueDef);
            if (resource == null) {
                resource = fetchResourceWithHRef_issue
                        (href, issueDef);
            }
            if (resource == null) {
                resource = fetchResourceWithHRef_issue
                        (hrefDecoded.toLowerCase(), issueDef);
            }
            if (resource == null) {
                resource = fetchResourceWithHRef_issue
                        (href.toLowerCase(), issueDef);
            }
            // Decoded and raw forms are both tried because stored hrefs may be kept either way.
            // For example, "a%20b.html" matches a row stored as "a b.html" in the first step, or a
            // row stored with the escape in the second.
            if (resource == null) {
                ILPIssueDef firstIssueDef =
                        fetchFirstIssueInCourse_courseReference
                                (issueDef.getCourse().getCourseId(),
                                        issueDef.getCourse().getReference());
                // The first issue is skipped when it is the issue already searched. That avoids
                // repeating the same four queries.
                if (firstIssueDef != null && !firstIssueDef.equals(issueDef)) {
                    resource = fetchResourceWithHRef_issue
                            (hrefDecoded, firstIssueDef);
                    if (resource == null) {
                        resource = fetchResourceWithHRef_issue
                                (href, firstIssueDef);
                    }
                    if (resource == null) {
                        resource = fetchResourceWithHRef_issue
                                (hrefDecoded.toLowerCase(), firstIssueDef);
                    }
                    if (resource == null) {
                        resource = fetchResourceWithHRef_issue
                                (href.toLowerCase(), firstIssueDef);
                    }
                }
                // The loop keeps running over the remaining issues after a match, but every
                // further query is guarded by resource == null. So the first issue in getIssues()
                // order that matches wins.
                if (resource == null) {
                    List<ILPIssueDef> issues
                            = issueDef.getCourse().getIssues();
                    for (ILPIssueDef issue : issues) {
                        if (resource == null) {
                            resource = fetchResourceWithHRef_issue
                                    (hrefDecoded, issue);
                        }
                        if (resource == null) {
                            resource = fetchResourceWithHRef_issue
                                    (href, issue);
                        }
                        if (resource == null) {
                            resource = fetchResourceWithHRef_issue
                                    (hrefDecoded.toLowerCase(), issue);
                        }
                        if (resource == null) {
                            resource = fetchResourceWithHRef_issue
                                    (href.toLowerCase(), issue);
                        }
                    }
                }
            }
        }
        return resource;
    }

    /**
     * A null resourceGroup selects only ungrouped resources (ZGROUP IS NULL), not all groups. The
     * sort column is used only when it is non-blank.
     */
    public List<ILPResource> fetchResourcesOfCourse_resourceGroup_sortBy
                        (ILPCourseDef courseDef, ResourceGroup resourceGroup,
                         String sortByDbFieldName)
                         throws SQLException, PersistenceException {
        try {
            QueryBuilder<ILPIssueDef,Integer>
                issueQueryBuilder = getIssueQueryBuilder(courseDef);
            QueryBuilder<ILPResource,Integer> resourceQueryBuilder =
                    persistenceManager.getResourceDao().queryBuilder();
            if (StringUtils.isNotBlank(sortByDbFieldName)) {
                resourceQueryBuilder.orderBy(sortByDbFieldName,true);
            }
            Where<ILPResource, Integer> where =
                    resourceQueryBuilder.where()
                            .in("ZISSUE", issueQueryBuilder.query());
            if (resourceGroup != null) {
                where.and().eq("ZGROUP", resourceGroup.getCode());
            } else {
                where.and().isNull("ZGROUP");
            }
            return where.query();
        } catch (SQLException e) {
            final String msg = ExceptionFormatter.formatMultiLine(
                            "Could not get resources from course: " +
                                    courseDef, e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

    public List<ILPResource> fetchResourcesOfIssue_resourceGroups_sortBy(
                        ILPIssueDef issueDef,
                        ResourceGroup[] resourceGroups,
                        String sortByDBFieldName) throws SQLException {
        QueryBuilder<ILPResource,Integer> resourceQueryBuilder =
                                                    persistenceManager.getResourceDao().queryBuilder();
        if (StringUtils.isNotBlank(sortByDBFieldName)) {
            resourceQueryBuilder.orderBy(sortByDBFieldName, true);
        }
        Where<ILPResource, Integer> where =
                resourceQueryBuilder.where()
                        .eq("ZISSUE", issueDef.getPk());
        limitByResourceGroupsAndReferences
                ( resourceGroups, null, where);
        return where.query();
    }

    /**
     * Returns resources linked through the ILPTopic_Resource join table to the issue's topics of
     * the given type. It also returns resources of the issue that have a local path. Any exception
     * is logged and yields null.
     */
    public List<ILPResource> fetchResourcesReferencedByTopicsOfIssue_resourceGroups_resourceReferences_topicType_sortBy
            (ILPIssueDef issueDef,
             ResourceGroup[] resourceGroups,
             ResourceReference[] resourceReferences,
             TopicType topicType,
             String sortByDBFieldName) throws SQLException {
        try {
            QueryBuilder<ILPTopic,Integer>
                topicQueryBuilder = getTopicQueryBuilderForIssue
                                            (issueDef, topicType);
            QueryBuilder<ILPTopic_Resource,Integer>
                topicResourceQueryBuilder = persistenceManager.getTopicResourceDao().queryBuilder();
            topicResourceQueryBuilder.selectColumns("Z_RESOURCES");
            topicResourceQueryBuilder.where().in("Z_TOPICS",topicQueryBuilder);
            QueryBuilder<ILPResource,Integer> resourceQueryBuilder =
                    persistenceManager.getResourceDao().queryBuilder();
            if (StringUtils.isNotBlank(sortByDBFieldName)) {
                resourceQueryBuilder.orderBy(sortByDBFieldName, true);

            }
            // The OR is built first so the group and reference filters appended afterwards apply
            // to both alternatives.
            Where<ILPResource, Integer> where =
                    resourceQueryBuilder.where();
            where
                .or(
                    where
                        .in("Z_PK", topicResourceQueryBuilder)
                    ,
                    where
                        .and(
                            where
                                .isNotNull("ZLOCALPATH")
                            ,
                            where
                                .in("ZISSUE", issueDef)
                        )
                );
            limitByResourceGroupsAndReferences
                    ( resourceGroups, resourceReferences, where);
            return where.query();
        } catch (Exception e) {
            logger.error("Could not query referenced resources by topics of issue: " +
                            issueDef, e);
            return null;
        }
    }

    /**
     * Selects resources linked to the issue's exercises of the given group through the
     * ILPExercise_Resource join table. Any exception is logged and yields null.
     */
    public List<ILPResource> fetchResourcesReferencedByExercisesOfIssue_resourceGroups_resourceReferences_exerciseGroup_sortBy
            (ILPIssueDef issueDef,
             ResourceGroup[] resourceGroups,
             ResourceReference[] resourceReferences,
             ExerciseGroup exerciseGroup,
             String sortByFieldName) throws SQLException {
        try {
            QueryBuilder<ILPExercise,Integer> exerciseQueryBuilder =
                    getExerciseQueryBuilderForIssue(issueDef, exerciseGroup);
            QueryBuilder<ILPExercise_Resource,Integer>
                exerciseResourceQueryBuilder = persistenceManager.getExerciseResourceDao().queryBuilder();
            exerciseResourceQueryBuilder.selectColumns("Z_RESOURCES");
            exerciseResourceQueryBuilder.where().in("Z_EXERCISES",exerciseQueryBuilder);
            QueryBuilder<ILPResource,Integer> resourceQueryBuilder =
                    persistenceManager.getResourceDao().queryBuilder();
            if (StringUtils.isNotBlank(sortByFieldName)) {
                resourceQueryBuilder.orderBy("ZORDER", true);
            }
            Where<ILPResource, Integer> where =
                    resourceQueryBuilder.where()
                            .in("Z_PK", exerciseResourceQueryBuilder);
            limitByResourceGroupsAndReferences
                    ( resourceGroups, resourceReferences, where);
            return where.query();
        } catch (Exception e) {
            logger.error("Could not query referenced resources by exercises of issue: " +
                    issueDef, e);
            return null;
        }
    }

    /**
     * Shared filter appended with AND. A null resourceGroups restricts to rows with ZGROUP IS
     * NULL, while an empty array adds no group filter at all. This null rule is the opposite of
     * the fetchResourcesWith*_issue_resourceGroups methods, where null means no filter.
     */
    private void limitByResourceGroupsAndReferences(
                ResourceGroup[] resourceGroups,
                ResourceReference[] resourceReferences,
                Where<ILPResource, Integer> where) throws SQLException {
        if (resourceGroups != null) {
            List<Integer> resourceGroupIds = new ArrayList<>();
            for (ResourceGroup group : resourceGroups) {
                resourceGroupIds.add(group.getCode());
            }
            if (resourceGroupIds.size() > 0) {
                where.and().in("ZGROUP", resourceGroupIds);
            }
        } else {
            where.and().isNull("ZGROUP");
        }
        // filter by resourceReferences
        if (resourceReferences != null) {
            // Null or empty resourceReferences leaves ZREFERENCETYPE unfiltered.
            List<Integer> resourceReferenceIds = new ArrayList<>();
            for (ResourceReference reference : resourceReferences) {
                resourceReferenceIds.add(reference.getCode());
            }
            if (resourceReferenceIds.size() > 0) {
                where.and().in("ZREFERENCETYPE", resourceReferenceIds);
            }
        }
    }

    /**
     * Filters in memory over topic.getReferencedResources(), so the result keeps that list's
     * order.
     */
    public List<ILPResource> fetchResourcesOfTopic_resourceGroups_sortBy(ILPTopic topic,
                                                                  ResourceGroup[] resourceGroups,
                                                                  String sortBy) {
        List<ILPResource> result = new ArrayList<>();
        List<ILPResource> resources = topic.getReferencedResources();
        for (ILPResource resource : resources) {
            // A null resourceGroups keeps every resource. An empty array keeps none, since
            // contains is false for every element.
            if (resourceGroups == null) {
                result.add(resource);
            } else {
                if (ArrayUtils.contains(resourceGroups, resource.getResourceGroup())) {
                    result.add(resource);
                }
            }
        }
        return result;
    }

    /**
     * Same group rule as for topics: null keeps all, and an empty array keeps none. The reference
     * filtering is left to exercise.getReferencedResources.
     */
    public List<ILPResource> fetchResourcesOfExercise_resourceGroups_resourceReferences_sortBy(ILPExercise exercise,
                                                                  ResourceGroup[] resourceGroups,
                                                                  ResourceReference[] resourceReferences,
                                                                  String sortBy) {
        List<ILPResource> result = new ArrayList<>();
        List<ILPResource> resources = exercise.getReferencedResources(resourceReferences);
        for (ILPResource resource : resources) {
            if (resourceGroups == null) {
                result.add(resource);
            } else {
                if (ArrayUtils.contains(resourceGroups, resource.getResourceGroup())) {
                    result.add(resource);
                }
            }
        }
        return result;
    }

    /**
     * issueDef takes precedence when both are given. When both are null, the method throws
     * PersistenceException before any SQL runs.
     */
    public List<ResourceGroup> fetchResourceGroupsOfIssue_orCourse(ILPIssueDef issueDef, ILPCourseDef courseDef) throws PersistenceException {
        String sql = null;
        final List<ResourceGroup> resourceGroups = new ArrayList<>();
        try {
            // The primary key is formatted straight into the raw SQL. Only the pk value is
            // variable; the table and column names are fixed literals.
            if (issueDef != null) {
                sql = String.format(Locale.ENGLISH,
                        "SELECT DISTINCT %s.%s FROM %s where %s.%s = %s",
                                "ZILPRESOURCE", "ZGROUP", "ZILPRESOURCE",
                                "ZILPRESOURCE", "ZISSUE", issueDef.getPk());
            } else if (courseDef != null){
                // The query joins resources to their issue and the issue to its course, then keeps
                // rows of the given course pk. It yields the distinct groups used anywhere in the
                // course.
                sql = String.format(Locale.ENGLISH,
                        "SELECT DISTINCT %s.%s FROM %s INNER JOIN %s ON %s.%s = %s.%s INNER JOIN %s ON %s.%s = %s.%s where %s.%s = %s",
                                "ZILPRESOURCE", "ZGROUP", "ZILPRESOURCE",
                                "ZILPISSUEDEF", "ZILPRESOURCE", "ZISSUE",
                                "ZILPISSUEDEF", "Z_PK",
                                "ZILPCOURSEDEF", "ZILPISSUEDEF", "ZCOURSE",
                                "ZILPCOURSEDEF", "Z_PK",
                                "ZILPCOURSEDEF", "Z_PK", courseDef.getPk());

            } else {
                throw new PersistenceException("Neither issue nor course provided to query resourceGroups");
            }
            // Raw results come back as strings. The group code is in column 0 and is parsed back
            // to an int for ResourceGroup.getByCode.
            GenericRawResults<String[]> rawResults = persistenceManager.getResourceDao().queryRaw(sql);
            for (String[] result : rawResults) {
                String resourceGroupCode = result[0];
                // Ungrouped resources produce a NULL row, which is skipped, so "no group" never
                // appears in the list.
                if (resourceGroupCode != null) {
                    ResourceGroup resourceGroup = ResourceGroup.getByCode(Integer.parseInt(resourceGroupCode));
                    resourceGroups.add(resourceGroup);
                }
            }
            // now sort the list by name
            Collections.sort(resourceGroups, new Comparator<ResourceGroup>() {
                @Override
                public int compare(ResourceGroup o1, ResourceGroup o2) {
                    // Ordered by the localized plural name. The order can change with the current
                    // locale.
                    return o1.localizedPluralName().compareTo(o2.localizedPluralName());
                }
            });
        } catch (SQLException e) {
            // On SQLException the error is only logged. The groups collected so far are returned,
            // possibly unsorted if the failure came before sorting.
            String msg = ExceptionFormatter.formatMultiLine("Could not select distinct resourcGroups on issue: " + issueDef, e);
            logger.error(msg, e);
        }
        return resourceGroups;
    }

    /**
     * Keeps the order of resourceGroups and drops any group not in onlyThese. A null
     * resourceGroups gives an empty list.
     */
    public List<ILPResource.ResourceGroup> filterResourceGroups(List<ILPResource.ResourceGroup> resourceGroups, ILPResource.ResourceGroup[] onlyThese) {
        List<ILPResource.ResourceGroup> result = new ArrayList<>();
        if (resourceGroups == null) return result;
        // A null onlyThese makes Arrays.asList throw NullPointerException.
        List<ILPResource.ResourceGroup> filterList = Arrays.asList(onlyThese);
        for (ILPResource.ResourceGroup group : resourceGroups) {
            if (filterList.contains(group)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Counts over all issues and courses. A failure is logged and reported as 0, so an error
     * cannot be told apart from no matches.
     */
    public long countResourcesHavingNoResourceGroups() {
        try {
            long count = persistenceManager.getResourceDao().countOf(
                    persistenceManager.getResourceDao().queryBuilder()
                        .setCountOf(true)
                        .where()
                            .isNull("ZGROUP")
                        .prepare());
            return count;
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatMultiLine(
                            "Could not count empty resourceGroups", e);
            logger.error(msg, e);
        }
        return 0;
    }

    /**
     * A null course or any failure yields 0. Here the issue query builder is passed as a subquery
     * rather than executed first.
     */
    public long countResourcesHavingNoResourceGroupsOfCourse(ILPCourseDef courseDef) {
        if (courseDef == null) return 0;
        try {
            QueryBuilder<ILPIssueDef,Integer>
                    issueQueryBuilder = getIssueQueryBuilder(courseDef);
            long count = persistenceManager.getResourceDao().countOf(
                    persistenceManager.getResourceDao().queryBuilder()
                            .setCountOf(true)
                            .where()
                            .in("ZISSUE", issueQueryBuilder)
                            .and()
                            .isNull("ZGROUP")
                            .prepare());
            return count;
        } catch (Exception e) {
            String msg = ExceptionFormatter.formatMultiLine(
                    "Could not count resources having no resource group of course: " +
                courseDef, e);
            logger.error(msg, e);
        }
        return 0;
    }

    /**
     * Downloadable means ZLOCALPATH is set. A null issue counts as 0, but a query failure is
     * thrown as PersistenceException.
     */
    public long countDownloadableResourcesOfIssue(ILPIssueDef issueDef) throws PersistenceException {
        if (issueDef == null) return 0;
        try {
            long count = persistenceManager.getResourceDao().countOf(
                    persistenceManager.getResourceDao().queryBuilder()
                            .setCountOf(true)
                            .where()
                            .eq("ZISSUE", issueDef.getPk())
                            .and()
                            .isNotNull("ZLOCALPATH")
                            .prepare());
            return count;
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatMultiLine(
                    "Could not count downloadable resources of issue: " +
                            issueDef.getIssueId(), e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

    /**
     * Executes the course's issue query first and uses its result in the IN clause. A null course
     * counts as 0, and failures are thrown.
     */
    public long countDownloadableResourcesOfCourse(ILPCourseDef courseDef) throws PersistenceException {
        if (courseDef == null) return 0;
        try {
            QueryBuilder<ILPIssueDef,Integer>
                    issueQueryBuilder
                    = getIssueQueryBuilder(courseDef);
            long count = persistenceManager.getResourceDao().countOf(
                    persistenceManager.getResourceDao().queryBuilder()
                            .setCountOf(true)
                            .where()
                            .in("ZISSUE", issueQueryBuilder.query())
                            .and()
                            .isNotNull("ZLOCALPATH")
                            .prepare());
            return count;
        } catch (SQLException e) {
            String msg = ExceptionFormatter.formatMultiLine(
                    "Could not count downloadable resources of course: " +
                            courseDef.getCourseId(), e);
            logger.error(msg, e);
            throw new PersistenceException(msg, e);
        }
    }

}
