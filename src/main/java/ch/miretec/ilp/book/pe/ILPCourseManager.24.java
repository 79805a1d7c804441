package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition_CourseDef;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.scenario.ILPScenarioExerciseSearchManager;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ILPCourseManager {
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();
    
    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    public void deleteElementResultsFromScenarios(List<ILPScenario> scenarios) {
        try {
            // The try wraps the whole loop, so one failing delete also skips every scenario after
            // it. Null entries are skipped.
            for (ILPScenario scenario : scenarios) {
                if(scenario == null) continue;
                // A fresh DeleteBuilder for each scenario, so each delete has only its own
                // ZSCENARIO condition.
                DeleteBuilder<ILPScenarioElementResult, Integer> elementResultIntegerDeleteBuilder = persistenceManager.getScenarioElementResultDao().deleteBuilder();
                elementResultIntegerDeleteBuilder.where().eq("ZSCENARIO", scenario.getPk()).prepare();
                elementResultIntegerDeleteBuilder.delete();
            }
        } catch (Exception e) {
            logger.error("Could not delete scenarios with elementResults. scenarios: " + ArrayUtils.toString(scenarios), e);
        }
    }

    public List<ILPExercise> getExercisesForScenarioFilter(ILPIssueDef issueDef, List<ILPClassification> deepestClassifications, ILPScenarioExerciseSearchManager.ExerciseFilterProcessed exerciseFilterType, ILPScenarioExerciseSearchManager.ExerciseFilterRating exerciseFilterRating, List<Integer> filterDifficulties) throws SQLException {
        return prepareExercisesForScenarioFilter(issueDef, deepestClassifications, exerciseFilterType, exerciseFilterRating, filterDifficulties).query();
    }

    /**
     * Returns 0 when the query fails, which looks the same as no matches.
     */
    public long getExercisesForScenarioFilterCountOf(ILPIssueDef issueDef, List<ILPClassification> deepestClassifications, ILPScenarioExerciseSearchManager.ExerciseFilterProcessed exerciseFilterType, ILPScenarioExerciseSearchManager.ExerciseFilterRating exerciseFilterRating, List<Integer> filterDifficulties) {
        try {
            return prepareExercisesForScenarioFilter(issueDef, deepestClassifications, exerciseFilterType, exerciseFilterRating, filterDifficulties).countOf();
        } catch (SQLException e) {
            logger.error("Could not get countOf for scenario exercises filer", e);

        }
        return 0;
    }

    /**
     * Builds the one Where that both the list query and the count use, so the two always apply the
     * same filters. Each optional block ends with and() so the next clause is joined to it. The
     * difficulty clause has no trailing and() and closes the chain, so it must stay last and must
     * always be added.
     */
    private Where<ILPExercise, Integer> prepareExercisesForScenarioFilter(ILPIssueDef issueDef, List<ILPClassification> deepestClassifications, ILPScenarioExerciseSearchManager.ExerciseFilterProcessed exerciseFilterType, ILPScenarioExerciseSearchManager.ExerciseFilterRating exerciseFilterRating, List<Integer> filterDifficulties) throws SQLException {
        QueryBuilder<ILPExercise, Integer> builder = persistenceManager.getExerciseDao().queryBuilder();
        Where<ILPExercise, Integer> where = builder.where();

        if (issueDef != null) {
            where.eq("ZISSUE", issueDef.getPk()).and();
        }

        // Classifications are turned into exercise primary keys in Java, then matched with IN on
        // Z_PK. A null or empty list adds no classification restriction at all.
        if (deepestClassifications != null && !deepestClassifications.isEmpty()) {
            Set<Integer> classificationPks = getExercisePksWithClassifications(deepestClassifications);
            where.in("Z_PK", classificationPks).and();
        }

        // Unsolved counts a NULL ZPROCESSED as unsolved. A null filter type, or any other value,
        // adds no processed clause.
        if (exerciseFilterType
                == ILPScenarioExerciseSearchManager.ExerciseFilterProcessed.EXERCISE_FILTER_PROCESSED_SOLVED) {
            where.eq("ZPROCESSED", true).and();
        } else if (exerciseFilterType
                == ILPScenarioExerciseSearchManager.ExerciseFilterProcessed.EXERCISE_FILTER_PROCESSED_UNSOLVED) {
            where.or(
                    where.isNull("ZPROCESSED"),
                    where.eq("ZPROCESSED", false)
            ).and();
        }

        // Correct means a rating of exactly 1.0. Wrong means rated but not 1.0; the explicit
        // isNotNull keeps it clear that unrated exercises never count as wrong.
        if (exerciseFilterRating
                == ILPScenarioExerciseSearchManager.ExerciseFilterRating.EXERCISE_FILTER_RATING_CORRECT) {
            where.eq("ZRATING", 1.0).and();
        } else if (exerciseFilterRating
                == ILPScenarioExerciseSearchManager.ExerciseFilterRating.EXERCISE_FILTER_RATING_WRONG) {
            where.ne("ZRATING", 1.0).and().isNotNull("ZRATING").and();
        }

        // filterDifficulties must not be null. If it contains the ALL code, any exercise with a
        // non-null difficulty matches and the other codes are ignored. Otherwise only the listed
        // difficulty codes match.
        if (filterDifficulties.contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL.getCode())) {
            where.isNotNull("ZDIFFICULTY");
        } else {
            where.in("ZDIFFICULTY", filterDifficulties);
        }
        return where;
    }

    private Set<Integer> getExercisePksWithClassifications(List<ILPClassification> deepestClassifications) throws SQLException {
        // A set, so an exercise linked to several of the given classifications is listed only once
        // in the IN clause.
        Set<Integer> result = new HashSet<>();
        for (ILPClassification classification : deepestClassifications) {
            result.addAll(getExercisePksWithClassification(classification));
        }
        return result;
    }

    private List<Integer> getExercisePksWithClassification(ILPClassification classification) throws SQLException {
        List<Integer> result = new ArrayList<>();
        for (ILPExercise exercise : classification.getRelatedExercises(null, null, null)) {
            result.add(exercise.getPk());
        }
        return result;
    }

    public List<ILPIssueDef> fetchAllInstalledIssuesFromCoursesLoaded() {
        try {
            // Only issues of courses loaded and shown in the sidebar, ordered by course. Of those,
            // only issues whose e-product is fully loaded are kept. An issue whose product chain
            // throws is skipped with a warning and does not stop the loop. Returns an empty list
            // if the query fails.
            List<ILPIssueDef> allIssuesQuuery = persistenceManager.getIssueDefDao().queryBuilder().orderBy("ZCOURSE", true).where().in("ZCOURSE", fetchAllCoursesLoadedAndShownInSidebar()).query();
            List<ILPIssueDef> allIssues = new ArrayList<>();
            for (ILPIssueDef issueDef : allIssuesQuuery) {
                try {
                    ILPBookTypes.ContentState contentState = issueDef.getIssueProduct().getEProduct().getContentStateEnum();
                    if (contentState == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
                        allIssues.add(issueDef);
                    }
                } catch (Exception e) {
                    logger.warn("Could check contentState of issue: " + issueDef);
                }
            }
            return allIssues;
        } catch (SQLException e) {
            logger.error("Could not get all installed issue from installed courses", e);
        }
        return new ArrayList<>();
    }

    public void deleteScenarioDefCourseDefRealation(ILPScenarioDefinition scenarioDefinition) {
        try {
            DeleteBuilder<ILPScenarioDefinition_CourseDef, Integer> builder = persistenceManager.getScenarioDefCourseDao().deleteBuilder();
            // Removes every join row that links this definition to courses. A failure is only
            // logged and does not reach the caller.
            builder.where().eq("Z_SCENARIODEFINITIONS", scenarioDefinition.getPk());
            builder.delete();
        } catch (SQLException e) {
            logger.error("Could not delete all relations from courseDef to scenarioDef: " + scenarioDefinition);
        }
    }

    public List<ILPScenarioSpecification> fetchAllModifiedScenarioSpecifications() {
        try {
            Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
            where.gt("ZTOUCHDATE", new ColumnArg("ZLASTSYNC")).or().isNull("ZLASTSYNC");
            List<ILPScenarioSpecification> result = where.query();
            return result;
        } catch (SQLException e) {
            logger.error("Could not fetch all modified scenarioSpecification: ", e);
        }
        return null;
    }

    public ILPScenarioSpecification fetchScenarioSpecificationById(String id) {
        Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
        try {
            where.eq("ZID", id);
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            logger.error("Could not fetch ScenarioSpecification by id: " + id, e);
        }
        return null;
    }

    /**
     * Gives every element with a NULL ZID a random UUID, one update per row. Unlike the fetch
     * methods, SQLException reaches the caller. Rows updated before a failure stay updated.
     */
    public void fixAllScenarioElementsWithEmptyId() throws SQLException {
        Where<ILPScenarioElement, Integer> where = persistenceManager.getScenarioElementDao().queryBuilder().where();
        where.isNull("ZID");
        for (ILPScenarioElement scenarioElement : where.query()) {
            scenarioElement.setId(UUID.randomUUID().toString());
            persistenceManager.getScenarioElementDao().update(scenarioElement);
        }
    }

    public ILPScenarioElement fetchScenarioElementById(String id) {
        try {
            Where<ILPScenarioElement, Integer> where = persistenceManager.getScenarioElementDao().queryBuilder().where();
            where.eq("ZID", id);
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            logger.error("Could not fetch scenarioElement by id: " + id);
        }
        return null;
    }

    public ILPScenarioSpecification fetchScenarioSpecificationByDefinition(ILPScenarioDefinition scenarioDefinition) {
        try {
            Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
            where.eq("ZDEFINITION", scenarioDefinition.getPk());
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            logger.error("Could not fetch scenarioSpecificatio by scenarioDefinition: " + scenarioDefinition, e);
        }
        return null;
    }

    /**
     * Elements come back in ascending ZORDER. Returns null, not an empty list, when the query
     * fails.
     */
    public List<ILPScenarioElement> fetchNotDeletedScenarioElementsOfScenarioDefiniton(ILPScenarioDefinition scenarioDefinition) {
        try {
            Where<ILPScenarioElement, Integer> where = persistenceManager.getScenarioElementDao().queryBuilder().orderBy("ZORDER", true).where();
            where.eq("ZDELETED", false).or().isNull("ZDELETED").and().eq("ZSCENARIODEFINITION", scenarioDefinition.getPk());
            return where.query();
        } catch (SQLException e) {
            logger.error("Could not fetch all scenarioElements of scenarioDefinition: " + scenarioDefinition, e);
        }
        return null;
    }

    /**
     * Specifications that are not deleted and not yet linked to a definition. eq(false) does not
     * match a NULL ZDELETED, so such rows are not returned here.
     */
    public List<ILPScenarioSpecification> fetchAllSpecificationsToImport() {
        try {
            Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
            where.eq("ZDELETED", false).and().isNull("ZDEFINITION");
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get all specifications to import", e);
        }
        return new ArrayList<>();
    }

    public List<ILPScenarioElementResult> fetchAllScenarioElementResults() {
        try {
            Where<ILPScenarioElementResult, Integer> where = persistenceManager.getScenarioElementResultDao().queryBuilder().where();
            where.isNotNull("ZRESULT");
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get all ScenarioElementResults", e);
        }
        return new ArrayList<>();
    }

    public List<ILPScenario> fetchAllScenariosWithoutStatus() {
        try {
            Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
            where.isNull("ZSTATUS");
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get all ILPScenarios", e);
        }
        return new ArrayList<>();
    }

    /**
     * Each scenario is updated in its own try, so one failed update does not stop the rest. When
     * no scenario is current, nothing is written.
     */
    public void resetCurrentScenarios() {
        try {
            Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
            where.eq("ZCURRENT", true);
            List<ILPScenario> result = where.query();
            if (CollectionUtils.isEmpty(result)) {
                return;
            }
            for (ILPScenario scenario : result) {
                try {
                    scenario.setCurrent(false);
                    persistenceManager.getScenarioDao().update(scenario);
                } catch (Exception e) {
                    logger.error("Could not update scenario: " + scenario, e);
                }
            }
        } catch (Exception e) {
            logger.error("Could not reset current scenarios", e);
        }
    }

    /**
     * Works like resetCurrentScenarios, but stores each definition through touchAndStore rather
     * than the DAO.
     */
    public void resetEditingScenarioDefs() {
        try {
            Where<ILPScenarioDefinition, Integer> where = persistenceManager.getScenarioDefinitionDao().queryBuilder().where();
            where.eq("ZEDITING", true);
            List<ILPScenarioDefinition> result = where.query();
            if (CollectionUtils.isEmpty(result)) {
                return;
            }
            for (ILPScenarioDefinition scenarioDefinition : result) {
                try {
                    scenarioDefinition.setEditing(false);
                    scenarioDefinition.touchAndStore();
                } catch (Exception e) {
                    logger.error("Could not update scenarioDef: " + scenarioDefinition, e);
                }
            }
        } catch (Exception e) {
            logger.error("Could not reset editing scenarioDefs", e);
        }
    }

    public List<ILPScenarioDefinition> fetchAllScenarioDefETest() {
        try {
            Where<ILPScenarioDefinition, Integer> where = persistenceManager.getScenarioDefinitionDao().queryBuilder().where();
            where.eq("ZPLAYMODE", ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get all scenarioDefs type etest", e);
        }
        return new ArrayList<>();
    }

    public List<ILPScenario> fetchAllETestScenarios() {
        try {
            Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
            where.eq("ZPLAYMODE", ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get all scenarios type etest", e);
        }
        return new ArrayList<>();
    }

    /**
     * Loads all non-deleted specifications sorted by name, then description, and filters for
     * e-tests in Java. A specification with no definition is kept for any course. One with a
     * definition is kept only if that definition references courseDef.
     */
    public List<ILPScenarioSpecification> fetchAllScenarioSpecificationETestsByCourse(ILPCourseDef courseDef) {
        try {
            Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().orderBy("ZNAME", true).orderBy("ZDESCRIPTION", true).where();
            where.eq("ZDELETED", false);
            List<ILPScenarioSpecification> specs = where.query();
            List<ILPScenarioSpecification> result = new ArrayList<>();
            for (ILPScenarioSpecification specification : specs) {
                if (specification.isETest()) {
                    if (specification.getScenarioDefinition() != null) {
                        if (specification.getScenarioDefinition().hasReferencedCourse(courseDef)) {
                            result.add(specification);
                        }
                    } else {
                        result.add(specification);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            logger.error("Could not get all scenarioSpecifications type etest", e);
        }
        return new ArrayList<>();
    }

    /**
     * courseDef must not be null; a null courseDef is caught and gives an empty list.
     */
    public List<ILPScenarioSpecification> fetchAllScenarioSpecificationsWithIdAndCourse(List<String> ids, ILPCourseDef courseDef) {
        try {
            Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().orderBy("ZNAME", true).orderBy("ZDESCRIPTION", true).where();
            where.eq("ZDELETED", false).and().in("ZID", ids).and().eq("ZCOURSEDEF", courseDef.getPk());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get all scenarioSpecifications with ids: " + ArrayUtils.toString(ids), e);
        }
        return new ArrayList<>();
    }

    public List<ILPScenarioSpecification> fetchAllScenarioSpecificationByCourse(ILPCourseDef courseDef) {
        try {
            Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();
            where.eq("ZCOURSEDEF", courseDef.getPk());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch all scenarioSpecifications of course: " + courseDef, e);
        }
        return new ArrayList<>();
    }

    public List<ILPScenario> fetchScenariosByPlayModeAndState(ILPScenarioDefinition.ScenarioPlayMode scenarioPlayMode, ILPScenario.ScenarioStatus scenarioStatus) {
        try {
            Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
            where.eq("ZPLAYMODE", scenarioPlayMode.getCode()).and().eq("ZSTATUS", scenarioStatus.getCode());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get scenarios with playMode: " + scenarioPlayMode + ". status: " + scenarioStatus, e);
        }
        return new ArrayList<>();
    }

    /**
     * Looks only among elements of the given definition and returns the first element of that
     * type.
     */
    public ILPScenarioElement fetchSingleElementWithType(ILPScenarioDefinition scenarioDefinition, ILPScenarioElement.ScenarioElementType type) {
        try {
            Where<ILPScenarioElement, Integer> where1 = persistenceManager.getScenarioElementDao().queryBuilder().where();
            where1.eq("ZTYPE", type.getCode()).and().eq("ZSCENARIODEFINITION", scenarioDefinition.getPk());
            return firstObjectWithWarning(where1.query());
        } catch (Exception e) {
            logger.error("Could not fetch single element with type: " + type + " from definition: " + scenarioDefinition, e);
        }
        return null;
    }

    /**
     * Sorted by newest start date first, so the first row is the most recently started running
     * scenario. Any failure is swallowed and gives null, the same as when no scenario is running.
     */
    public ILPScenario fetchLatestRunningScenario() {
        try {
            Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().orderBy("ZSTARTDATE", false).where();
            where.eq("ZSTATUS", ILPScenario.ScenarioStatus.SCENARIO_STATUS_RUNNING.getCode());
            return firstObject(where.query());
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * Also false when the lookup failed, because the fetch then returns an empty list.
     */
    public boolean hasPartiallyInstalledEbooks() {
        List<ILPEProduct> products = fetchPartiallyInstalledEbooksNotBeingExcerpts();
        return products != null && !products.isEmpty();
    }

    public List<ILPEProduct> fetchPartiallyInstalledEbooksNotBeingExcerpts() {
        try {
            QueryBuilder<ILPEProduct, Integer> queryBuilder = persistenceManager.getEProductDao().queryBuilder();
            Where where = queryBuilder.where();
            where.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()).and().eq("ZPRODUCTTYPE", ILPEProduct.ProductType.PRODUCT_TYPE_COURSE_PRODUCT.getType());
            List<ILPEProduct> products = where.query();
            // Keeps only products that have a license whose policy is not restricted, and whose
            // course product is not issue based. If any product throws here, the whole call falls
            // into the catch and returns an empty list.
            return products.stream().filter(p -> p.getLicense() != null && !p.getLicense().getLicensePolicyEnum().equals(ILPLicense.LicensePolicy.LICENSE_POLICY_RESTRICTED)).filter(p -> !p.getCourseProduct().isIssueBased()).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Could not get partially installed ebooks", e);
        }
        return new ArrayList<>();
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
