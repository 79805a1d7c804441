package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseDifficultyType;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseType;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Manager that provides access to entities related to courses, issues,
 * exercises and assessements.
 *
 */
public class ILPCourseManager {

    /**
     * Persistence manager instance.
     */
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    /**
     * Fetches the exercises of issue with exerciseGroup and level, sorted by sortBy.
     * Returns null if issue is null.
     * @param issue ILPIssueDef
     * @param exerciseGroup ExerciseGroup
     * @param level Integer
     * @param sortBy String
     * @return the exercises
     * @throws PersistenceException 
     */
    public List<ILPExercise> prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(ILPIssueDef issue, final ExerciseGroup exerciseGroup,
            final Integer level, final String sortBy) throws PersistenceException {
        try {
            String sortKey_ = ILPExercise.sqlFieldForName(sortBy);            
            if (issue == null) {
                return null;
            }
            // The issue filter is always present, and level and group add optional AND clauses.
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
                .orderBy(sortKey_, true).where().eq("ZISSUE", issue.getPk());
            // A null level matches all levels.
            if (level != null) {
                where.and().eq("ZLEVEL", level);
            }
            // A null group and ANY both skip the group filter.
            if (exerciseGroup != null && !exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            return where.query();
        } catch (SQLException e) {
            // Only a SQLException is logged and wrapped. Other runtime exceptions pass through
            // unchanged.
            String message = ExceptionFormatter.formatMultiLine("Could not get exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

     
    /**
     * Fetches the exercises of an issue or, if issue is null, of a course, sorted by sortBy and
     * filtered by processed state, difficulty, group, rating and tag.
     * With filterExclusive the difficulty must match exactly, otherwise it must be at most difficultyMax.
     * Returns null if both issue and course are null.
     * @param issue ILPIssueDef
     * @param course ILPCourseDef
     * @param exerciseGroup ExerciseGroup
     * @param sortBy String
     * @param difficultyMax ExerciseDifficultyType
     * @param filterExclusive boolean
     * @param tag String
     * @param onlyProcessed Boolean
     * @param rateMin Float
     * @param rateMax Float
     * @return the exercises
     * @throws PersistenceException 
     */
    public List<ILPExercise> prepareFetchedResultsControllerWithExercisesOfIssue_orCourse_exerciseGroup_sortBy_difficulty_filterExclusive_tag_processed_ratingGTE_ratingLTE(
            ILPIssueDef issue, ILPCourseDef course, final ExerciseGroup exerciseGroup,
            final String sortBy, final ExerciseDifficultyType difficultyMax, final boolean filterExclusive,
            final String tag, final Boolean onlyProcessed, final Float rateMin,
            final Float rateMax) throws PersistenceException {
        try {
            String sortKey_ = ILPExercise.sqlFieldForName(sortBy);            
            // Returns null, not an empty list, when both issue and course are null, so callers
            // must check for null.
            if (issue == null && course == null) {
                return null;
            }
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy(sortKey_, true).where();
            // Each optional filter in this method ends with a trailing and(), which leaves an AND
            // open for the next clause. The issue or course clause below always supplies it, so it
            // must stay after these filters and must always push a clause. A null onlyProcessed
            // adds no filter, and false also matches NULL ZPROCESSED.
            if (onlyProcessed != null) {
                if (onlyProcessed) {
                    where.eq("ZPROCESSED", true).and();
                } else {
                    where.or(where.isNull("ZPROCESSED"), where.eq("ZPROCESSED", false)).and();
                }
            }
            // Exclusive mode keeps only rows with exactly difficultyMax, plus rows with a NULL
            // difficulty. A null difficultyMax, UNDEFINED or ALL adds no clause.
            if (filterExclusive) {
                if (difficultyMax != null && difficultyMax != ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED
                        && difficultyMax != ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL) {
                    where.or(where.isNull("ZDIFFICULTY"), where.eq("ZDIFFICULTY", difficultyMax.getCode())).and();
                }
            } else {
                // Non-exclusive mode keeps rows with codes up to difficultyMax.getCode(), plus
                // NULL. A null difficultyMax, UNDEFINED or HEAVY adds no clause, so every
                // difficulty passes.
                if (difficultyMax != null && difficultyMax != ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED
                        && difficultyMax != ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY) {
                    where.or(where.isNull("ZDIFFICULTY"), where.le("ZDIFFICULTY", difficultyMax.getCode())).and();
                }
            }
            // An issue takes precedence over a course when both are given. In the course case the
            // course's issues are loaded first, then ZISSUE is matched against that list.
            if (issue != null) {
                where.eq("ZISSUE", issue.getPk());
            } else if (course != null) {
                QueryBuilder<ILPIssueDef, Integer> issueFetch = getIssueQueryBuilder(course);
                where.in("ZISSUE", issueFetch.query());
            } else {
                throw new PersistenceException("Either course or issue must be set to query exercises");
            }
            // A clause is already present from here on, so each optional filter carries a leading
            // and().
            if (exerciseGroup != null && !exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            if (rateMin != null) {
                where.and().ge("ZRATING", rateMin);
            }
            if (rateMax != null) {
                where.and().le("ZRATING", rateMax);
            }
            if (tag != null) {
                where.and().eq("ZTAG", tag);
            }
            return where.query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercises with exerciseGroup: " + exerciseGroup + " and filter for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Fetches the exercises of an issue, a course or the given courses, sorted by sortBy and
     * filtered by processed state, difficulties, group, rating, classifications and bookmark.
     * Returns an empty list if courses is empty or does not contain the course of the issue or course.
     * @param issue ILPIssueDef
     * @param course ILPCourseDef
     * @param exerciseGroup ExerciseGroup
     * @param sortBy String
     * @param difficulties List<ExerciseDifficultyType>
     * @param classifications List<ILPClassification>
     * @param onlyProcessed Boolean
     * @param rateMin Float
     * @param rateMax Float
     * @param onlySelected boolean - only exercises with a bookmark color
     * @param courses List<ILPCourseDef>
     * @return the exercises
     * @throws PersistenceException 
     */
    public List<ILPExercise> prepareFetchedResultsControllerWithExercisesOfIssue_orCourse_exerciseGroup_sortBy_difficulty_filterExclusive_classifications_processed_ratingGTE_ratingLTE(
            final ILPIssueDef issue, 
            final ILPCourseDef course, 
            final ExerciseGroup exerciseGroup,
            final String sortBy, 
            final List<ExerciseDifficultyType> difficulties, 
            final List<ILPClassification> classifications,
            final Boolean onlyProcessed, 
            final Float rateMin,
            final Float rateMax, 
            final boolean onlySelected,
            List<ILPCourseDef> courses) throws PersistenceException{
        ILPCourseDef usedCourse = course;
        try {
            // A null courses means no course restriction. A non-null empty list allows no course,
            // so nothing matches.
            if (courses != null && courses.isEmpty()) {
                // An empty course filter matches nothing
                return new ArrayList<>();
            }
            String sortKey_ = ILPExercise.sqlFieldForName(sortBy);
            // Filled only when courses is given and neither issue nor course is, so that exercises
            // are limited to the issues of those courses.
            List<ILPIssueDef> issues_ = null;                    
            if (courses != null) {
                // With an issue or a course, courses only gates the call. The issue's own course
                // replaces course for the check, and if it is not in courses the result is empty.
                // When it is allowed, the query filters by the issue or course alone. An issue
                // without a course skips the check.
                if (issue != null || course != null) {
                    if (issue != null) {
                        usedCourse = issue.getCourse();
                    }
                    if (usedCourse != null) {
                        if (!courses.contains(usedCourse)) {
                            return new ArrayList<>();
                        }
                    }
                } else {
                    // Select all course issues
                    issues_ = persistenceManager.getIssueDefDao().queryBuilder().where().in("ZCOURSE", courses).query();
                }
            }
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy(sortKey_, true).where();
            // Number of top-level clauses pushed so far; every filter below adds exactly one.
            int index = 0;
            // A null onlyProcessed adds no processed filter. With false, rows whose ZPROCESSED is
            // NULL match as well, because an SQL equality never matches NULL. The or(...) is a
            // single clause, hence index 1.
            if (onlyProcessed != null) {
                if (onlyProcessed) {
                    where.eq("ZPROCESSED", true);
                } else {
                    where.or(where.isNull("ZPROCESSED"), where.eq("ZPROCESSED", false));
                }
                index = 1;
            }
            if (difficulties != null && !difficulties.isEmpty() 
                    && !difficulties.contains(ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL)) {
                // A null or empty list, or one containing ALL, turns the difficulty filter off.
                // The in() and the two or() calls below fold into one clause, (in OR null) OR
                // undefined, so the whole block counts once in index. Rows without a difficulty or
                // with UNDEFINED always pass.
                List<Integer> difficultyCodes = new ArrayList<>();
                for (ExerciseDifficultyType diff : difficulties) {
                    difficultyCodes.add(diff.getCode());
                }
                where.in("ZDIFFICULTY", difficultyCodes);
                // Also select exercises without a defined difficulty
                where.or().isNull("ZDIFFICULTY");
                where.or().eq("ZDIFFICULTY", ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED.getCode());
                index++;
            }
            // The issue clause uses issue first, then course, then issues_. With none of them set,
            // no issue clause is added.
            if (issue != null) {
                where.eq("ZISSUE", issue.getPk());
                index++;
            } else if (course != null) {
                QueryBuilder<ILPIssueDef, Integer> issueFetch = getIssueQueryBuilder(course);
                where.in("ZISSUE", issueFetch.query());
                index++;
            } else if (issues_ != null) {
                where.in("ZISSUE", issues_);
                index++;
            }
            if (exerciseGroup != null && !exerciseGroup.equals(ExerciseGroup.EXERCISE_GROUP_ANY)) {
                where.eq("ZGROUP", exerciseGroup.getCode());
                index++;
            }
            if (rateMin != null) {
                where.ge("ZRATING", rateMin);
                index++;
            }
            if (rateMax != null) {
                where.le("ZRATING", rateMax);
                index++;
            }
            // Exercises of all classifications are pooled, so a match in any one classification
            // passes. The lookup is also narrowed by exerciseGroup and issue. A pk found twice is
            // harmless inside IN.
            if (classifications != null && !classifications.isEmpty()) {
                List<Integer> filterPks_ = new ArrayList<>();
                for (ILPClassification classification : classifications) {
                    // The sort key only affects lookup order, because only the pks are kept.
                    for (ILPExercise exercise : persistenceManager.lookupExercisesForClassification(classification, "ZSORTKEY", exerciseGroup, issue)) {
                        filterPks_.add(exercise.getPk());
                    }
                }
                where.in("Z_PK", filterPks_);
                index++;
            }
            // Keeps only exercises that have a bookmark color index set.
            if (onlySelected) {
                where.isNotNull("ZBOOKMARKCOLORINDEX");
                index++;
            }
            List<ILPExercise> fetchedExercises;
            // Where.and(index) takes the last index clauses off the builder's stack and joins them
            // with AND, so index must equal exactly the number of top-level clauses pushed above.
            // Each filter block pushes one clause and increments once. A filter that pushes a
            // clause without counting it, or counts without pushing, breaks the query. Example:
            // onlyProcessed true, an issue and rateMin set give index 3, so the query is processed
            // AND issue AND rating >= rateMin.
            if (index > 0) {
                // Combine all collected clauses with AND
                where.and(index);
                fetchedExercises = where.query();
            } else {
                // With no filter the Where holds no clause, and ORMLite accepts neither and(0) nor
                // an empty Where, so a fresh builder without a WHERE is queried. It returns every
                // exercise in the store, sorted.
                fetchedExercises = persistenceManager.getExerciseDao().queryBuilder().orderBy(sortKey_, true).query();
            }
            return fetchedExercises;
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercises with exerciseGroup: " + exerciseGroup + " and filter for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }
    
    // Basic fetch support for exercises
    
    /**
     * Gets the number of exercises in the the persistent store.
     * @return the number of exercises, 0 on error
     */
    public long countExercises() {
        long count_ = 0;
        try {
            // Errors leave count_ at 0, which cannot be told apart from an empty store.
            count_ = persistenceManager.getExerciseDao().queryBuilder().countOf();
        } catch (Exception e) {
            logger.error("Could not count exercises", e);
        }
        return count_;
    }


    /**
     * Gets the persisted Exercise entity for the primary key or returns
     * null if no object exists.
     *
     * @param pk Primary key for the entity.
     * @return The Exercise entity for the primary key or null if no object exists.
     * @throws PersistenceException 
     */
    public ILPExercise fetchExerciseWithPk(int pk) throws PersistenceException {
        try {      
            return persistenceManager.getExerciseDao().queryForId(pk);
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercise with pk: " + pk, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Gets the persistent Exercise entities with nodeId.
     * Warning, some exercise nodeIds may be duplicate !
     *
     * @param nodeId String which is the value of nodeId.
     * @return The list of Exercise entities with nodeId, empty list on error.
     */
    public List<ILPExercise> fetchExercisesWithNodeId(final String nodeId) {
        List<ILPExercise> exercises_ = null;
        try {
            // Errors give an empty list, the same as no match. A nodeId may occur on several
            // exercises.
            exercises_ = persistenceManager.getExerciseDao().queryBuilder().where()
                    .eq("ZNODEID", nodeId).query();
        } catch (Exception e) {
            logger.error("Could not fetch exercises with nodeId: " + nodeId, e);
            exercises_ = new ArrayList<>();
        }
        return exercises_;
    }

    /**
     * Gets the persistent exercises from an issue which has nodeIds defined.
     *
     * @param issue ILPIssueDef - Issue from which to fetch exercises.
     * @return All the exercises from an issue which have nodeId fields not null, empty list on error.
     */
    public List<ILPExercise> fetchAllExercisesHavingNodeIdsFromIssue(final ILPIssueDef issue) {
        List<ILPExercise> exercises_ = null;
        try {         
            // Any exception, including one from a null issue, is caught and gives an empty list,
            // so an empty result can mean no match or a failure.
            exercises_ = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true)
                .where().eq("ZISSUE", issue.getPk()).and().isNotNull("ZNODEID").query();
        } catch (Exception e) {
            logger.error("Could not fetch exercises with not empty nodeIds from issue: " + issue, e);
            exercises_ = new ArrayList<>();
        }
        return exercises_;
    }

    /**
     * Gets the first persisted Exercise entity with nodeId or null if no object exists.
     *
     * @param nodeId String which is the value of nodeId.
     * @return The first Exercise entity with nodeId or null if no object exists.
     */
    public ILPExercise fetchAnyExerciseWithNodeId(final String nodeId) {
        ILPExercise exercise_ = null;
        try {         
            // fetchExercisesWithNodeId returns an empty list on error, so a failed lookup arrives
            // here the same way as no match.
            exercise_ = firstObject(fetchExercisesWithNodeId(nodeId));
        } catch (Exception e) {
            logger.error("Could not fetch exercise with nodeId: " + nodeId, e);
        }
        return exercise_;
    }

    /**
     * Gets the persisted Exercise entity in course with nodeId or null if no object exists.
     *
     * @param nodeId String which is the value of nodeId.
     * @param course ILPCourseDef - Course where to search exercise, or null for all courses.
     * @return The first Exercise entity with nodeId in course or null if no object exists.
     */
    public ILPExercise fetchExerciseWithNodeId(final String nodeId, final ILPCourseDef course) {
        ILPExercise exercise_ = null;
        try {
            // Passing the QueryBuilder itself to in() runs the issue lookup as a subquery in the
            // same statement. The other methods load the issues first with query(). A null course
            // searches all courses.
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().where().eq("ZNODEID", nodeId);
            if (course != null) {
                where.and().in("ZISSUE", getIssueQueryBuilder(course));
            }
            exercise_ = firstObject(where.query());
        } catch (Exception e) {
            logger.error("Could not fetch exercise with nodeId: " + nodeId, e);
        }
        return exercise_;
    }

    /**
     * Gets the first persisted Exercise entity of the issue with the given reference,
     * or null if reference is null or no object exists.
     *
     * @param reference String with the reference for the entity.
     * @param issue ILPIssueDef
     * @param exerciseGroup ExerciseGroup
     * @return The Exercise entity with the given filter or null if no object exists.
     * @throws PersistenceException 
     */
    public ILPExercise fetchExerciseWithReference_issue_exerciseGroup(String reference, ILPIssueDef issue, ExerciseGroup exerciseGroup)
            throws PersistenceException {
        if (reference == null) {
            return null;
        }
        try {
            // issue must not be null. The NullPointerException from getPk() is not a SQLException,
            // so it escapes uncaught.
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
                .orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().eq("ZREFERENCE", reference);
            // ANY is tested with ANY.equals, so a null group is not ANY and reaches getCode().
            // Callers pass ANY, not null, to match every group.
            if (!ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }

            // The list is sorted ascending by ZORDER, so its first element has the lowest order.
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
                    + ", reference: " + reference + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Gets the first persisted Exercise entity of the course with the given reference,
     * or null if reference is null or no object exists.
     *
     * @param reference String with the reference for the entity.
     * @param course ILPCourseDef
     * @param exerciseGroup ExerciseGroup
     * @return The Exercise entity with the given filter or null if no object exists.
     * @throws PersistenceException 
     */
    public ILPExercise fetchExerciseWithReference_course_exerciseGroup(String reference, ILPCourseDef course, ExerciseGroup exerciseGroup) throws PersistenceException {
        if (reference == null) {
            return null;
        }
        try {
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
                .orderBy("ZORDER", true).where().eq("ZREFERENCE", reference);
            // Callers pass ANY, not null, to match every group. The course's issues are loaded in
            // a separate query before the exercises.
            if (!ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            where.and().in("ZISSUE", getIssueQueryBuilder(course).query());
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
                    + ", reference: " + reference + " for course: " + course, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Gets the first persisted Exercise entity of the course whose reference matches the
     * given LIKE pattern, or null if reference is null or no object exists.
     *
     * @param reference String with the LIKE pattern of the reference for the entity.
     * @param course ILPCourseDef
     * @param exerciseGroup ExerciseGroup
     * @return The Exercise entity with the given filter or null if no object exists.
     * @throws PersistenceException 
     */
    public ILPExercise fetchExerciseWithReferenceLike_course_exerciseGroup(String reference, ILPCourseDef course, ExerciseGroup exerciseGroup) throws PersistenceException {
        if (reference == null) {
            return null;
        }
        try {
            // SelectArg binds the reference as a statement parameter rather than SQL text, so its
            // value must be set before query() runs. The % and _ characters in reference act as
            // LIKE wildcards.
            SelectArg referenceSelectArg = new SelectArg();
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
                .orderBy("ZORDER", true).where().like("ZREFERENCE", referenceSelectArg);
            if (!ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            where.and().in("ZISSUE", getIssueQueryBuilder(course).query());
            referenceSelectArg.setValue(reference);
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
                    + ", reference: " + reference + " for course: " + course, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Gets the first persisted Exercise entity of the issue whose reference matches the
     * given LIKE pattern, or null if reference is null or no object exists.
     *
     * @param reference String with the LIKE pattern of the reference for the entity.
     * @param issue ILPIssueDef
     * @param exerciseGroup ExerciseGroup
     * @return The Exercise entity with the given filter or null if no object exists.
     * @throws PersistenceException 
     */
    public ILPExercise fetchExerciseWithReferenceLike_issue_exerciseGroup(String reference, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
        if (reference == null) {
            return null;
        }
        try {

            // The reference is bound as a SelectArg parameter and set just before query(); % and _
            // act as LIKE wildcards.
            SelectArg referenceSelectArg = new SelectArg();
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
                .orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk()).and().like("ZREFERENCE", referenceSelectArg);
            if (!ExerciseGroup.EXERCISE_GROUP_ANY.equals(exerciseGroup)) {
                where.and().eq("ZGROUP", exerciseGroup.getCode());
            }
            referenceSelectArg.setValue(reference);
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
                    + ", reference: " + reference + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Gets the persisted Exercise entity with the given exerciseId or returns null if
     * id is null or the object does not exist.
     *
     * @param id String with the id for the entity.
     * @param issue ILPIssueDef
     * @param exerciseGroup ExerciseGroup
     * @return The Exercise entity with the given filter or null if the object does not exists.
     * @throws PersistenceException 
     */
    public ILPExercise fetchExerciseWithId_issue_exerciseGroup(String id, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
        if (id == null) {
            return null;
        }
        try {
            // The group is always filtered here. ANY gets no special handling and is compared by
            // its code.
            return firstObjectWithWarning(persistenceManager.getExerciseDao().queryBuilder()
                .orderBy("ZORDER", true).where()
                .eq("ZISSUE", issue.getPk()).and().eq("ZGROUP", exerciseGroup.getCode()).and().eq("ZEXERCISEID", id).query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
                    + ", exerciseId: " + id + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Gets the persisted Exercise entity with the given order or returns null if
     * the object does not exist.
     *
     * @param order int with the order for the entity.
     * @param exerciseGroup ExerciseGroup
     * @param issue ILPIssueDef
     * @return The Exercise entity with the given filter or null if the object does not exists.
     * @throws PersistenceException 
     */
    public ILPExercise fetchExerciseWithOrder_exerciseGroup_issue(int order, ExerciseGroup exerciseGroup, ILPIssueDef issue) throws PersistenceException {
        try {
            return firstObjectWithWarning(persistenceManager.getExerciseDao().queryBuilder()
                .orderBy("ZORDER", true).where()
                .eq("ZISSUE", issue.getPk()).and().eq("ZGROUP", exerciseGroup.getCode()).and().eq("ZORDER", order).query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
                    + ", order: " + order + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Gets first persisted Exercise entity with the given title or returns null if
     * no object exists.
     *
     * @param title String with the title for the entity.
     * @param issue ILPIssueDef
     * @param exerciseGroup ExerciseGroup
     * @param exerciseType ExerciseType
     * @return ILPExercise - First Exercise entity with the given filter or null if no object exists.
     * @throws PersistenceException 
     */
    public ILPExercise fetchExerciseWithTitle_issue_exerciseGroup_exerciseType(String title, ILPIssueDef issue,
            ExerciseGroup exerciseGroup, ExerciseType exerciseType) throws PersistenceException {
        try {
            // The title is bound as a SelectArg parameter, and its value must be set before
            // query() runs.
            SelectArg titleSelectArg = new SelectArg();
            Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true)
                .where().eq("ZISSUE", issue.getPk()).and().eq("ZGROUP", exerciseGroup.getCode()).and().eq("ZTITLE", titleSelectArg);
            if ((exerciseType != null) && (exerciseType != ExerciseType.EXERCISE_TYPE_UNDEFINED)) {
                where.and().eq("ZTYPE", exerciseType.getCode());
            }
            titleSelectArg.setValue(title);
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercise with exerciseGroup: " + exerciseGroup
                    + ", exerciseType: " + exerciseType + ", exerciseTitle: " + title + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }
    }

    /**
     * Gets persisted Exercise entities with a given topic reference or
     * returns empty list if no exercise exists.
     *
     * @param reference String with the topic reference of the requested exercises
     * @param issue ILPIssueDef
     * @param exerciseGroup ExerciseGroup
     * @return The list of Exercise entity with the given filter or empty list if no exercise exists.
     * @throws PersistenceException 
     */
    public List<ILPExercise> fetchExercisesWithTopicReference_issue_exerciseGroup(String reference, ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
        try {                  
            return persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where().eq("ZISSUE", issue.getPk())
                    .and().eq("ZTOPICREFERENCE", reference).and().eq("ZGROUP", exerciseGroup.getCode()).query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get exercises with topicReference: " + reference
                    + ", exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }  
    }

    /**
     * Gets all persisted Exercise entity marked as selected.
     *
     * @param issue ILPIssueDef
     * @param exerciseGroup ExerciseGroup
     * @return The list of Exercise entity marked as selected or empty list if none exists.
     * @throws PersistenceException 
     */
    private List<ILPExercise> fetchAllSelectedExercisesFromIssue_exerciseGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
        try {                  
            return persistenceManager.getExerciseDao().queryBuilder().orderBy("ZORDER", true).where()
                    .eq("ZISSUE", issue.getPk()).and().eq("ZSELECTED", true).and().eq("ZGROUP", exerciseGroup.getCode()).query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get selected exercises with exerciseGroup: " 
        + exerciseGroup + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }  
    }

    /**
     * Gets all persisted Exercise entity processed or empty list if none exists.
     *
     * @param issue ILPIssueDef
     * @param exerciseGroup ExerciseGroup
     * @return List of processed Exercise entity or empty list if none exists.
     * @throws PersistenceException when exercises could not be accessed
     */
    public List<ILPExercise> fetchAllProcessedExercisesFromIssue_exerciseGroup(ILPIssueDef issue, ExerciseGroup exerciseGroup) throws PersistenceException {
        try {                  
            // The sort field depends on the issue and the group, and it is converted from a field
            // name to a column name before ordering.
            String sortKey_ = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
            sortKey_ = ILPExercise.sqlFieldForName(sortKey_);
            return persistenceManager.getExerciseDao().queryBuilder().orderBy(sortKey_, true).where().eq("ZISSUE", issue.getPk())
                    .and().eq("ZPROCESSED", true).and().eq("ZGROUP", exerciseGroup.getCode()).query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get processed exercises with exerciseGroup: " 
        + exerciseGroup + " for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        }  
    }

    /**
     * Gets all persisted Exercise entity with a last access, most recent first, or empty list if none exists.
     *
     * @param issue ILPIssueDef
     * @return The list of more recent Exercise entity or empty list if none exists
     * @throws PersistenceException when last access exercises could not be fetched
     */
    private List<ILPExercise> fetchAllLastAccessExercisesFromIssue(final ILPIssueDef issue) throws PersistenceException {
        try {                  
            // Passing false sorts descending, so the latest ZLASTACCESS comes first. Rows with a
            // NULL last access are excluded.
            return persistenceManager.getExerciseDao().queryBuilder().orderBy("ZLASTACCESS", false).where()
        .eq("ZISSUE", issue.getPk()).and().isNotNull("ZLASTACCESS").query();
        } catch (SQLException e) {
            String message = ExceptionFormatter.formatMultiLine("Could not get lastAccess exercises for issue: " + issue, e);
            logger.error(message, e);
            throw new PersistenceException(message, e);
        } 
    }

}
