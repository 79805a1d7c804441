package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Manages access to the persistence layer of the courses. CRUD-Operations are provided here.
 */
public class ILPCourseManager {

    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    /**
     * Returns the non-deleted specifications whose definition matches the filters; any UNDEFINED
     * argument means "no filter on this attribute". Type and play mode are filtered in SQL, while
     * owner and status are filtered in memory on the fetched list. E-test definitions are always
     * excluded, so passing SCENARIO_PLAYMODE_ETEST as mode yields an empty list. On SQLException
     * an empty list is returned, never null.
     */
    public List<ILPScenarioSpecification> fetchScenarioSpecificationsByOwnerTypeModeStatus(ILPScenarioDefinition.ScenarioOwner owner, ILPScenarioDefinition.ScenarioType type, ILPScenarioDefinition.ScenarioPlayMode mode, ILPScenarioDefinition.ScenarioDefinitionStatus status) {
        try {

            Where<ILPScenarioSpecification, Integer> where = persistenceManager.getScenarioSpecificationDao().queryBuilder().where();

            // exlude Etest-Scenarios always
            Where<ILPScenarioDefinition, Integer> defWhere = persistenceManager.getScenarioDefinitionDao()
                    .queryBuilder()
                    .where();

            // This condition is always present, so later clauses are joined with and(). A mode of
            // ETEST gives both ZPLAYMODE <> ETEST and ZPLAYMODE = ETEST, which no row can satisfy.
            defWhere.ne("ZPLAYMODE", ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode());

            if (type != ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_UNDEFINED ||
                    mode != ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED) {
                if (type != ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_UNDEFINED) {
                    defWhere = defWhere.and()
                            .eq("ZTYPE", type.getCode());
                }
                if (mode != ILPScenarioDefinition.ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED) {
                    defWhere = defWhere.and()
                            .eq("ZPLAYMODE", mode.getCode());
                }
            }

            // The definitions are fetched now and their rows are passed as the IN list below; they
            // are not sent as an SQL sub-query.
            List<ILPScenarioDefinition> definitions = defWhere.query();
            // keep scenarios that are not deleted or have deleted = null
            where.eq("ZDELETED", false)
                    .or()
                    .isNull("ZDELETED")
                    .and()
                    .in("ZDEFINITION", definitions);

            List<ILPScenarioSpecification> specs = where.query();

            Iterator<ILPScenarioSpecification> itr = specs.iterator();
            while (itr.hasNext()) {
                ILPScenarioSpecification spec = itr.next();

                // This check does not depend on the element, so with both filters UNDEFINED the
                // first pass returns the full list unchanged. An empty list skips the loop and is
                // returned at the end.
                if (status == ILPScenarioDefinition.ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_UNDEFINED && owner == ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_UNDEFINED) {
                    return specs;
                } else {
                    // The owner check runs first, so a spec with the wrong owner is removed before
                    // its definition is looked at.
                    if (owner != ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_UNDEFINED) {
                        if (spec.getOwnedBy() != owner) {
                            // Removing through the iterator edits the returned list in place
                            // without a ConcurrentModificationException.
                            itr.remove();
                            continue;
                        }
                    }
                    ILPScenarioDefinition scd = spec.getScenarioDefinition();
                    if (status != ILPScenarioDefinition.ScenarioDefinitionStatus.SCENARIO_DEF_STATUS_UNDEFINED) {
                        // A spec without a definition is kept even when a status filter is set.
                        if (scd != null && status != scd.getScenarioStatus()) {
                            itr.remove();
                        }

                    }
                }
            }

            return specs;
        } catch (SQLException ex) {
            logger.error("Could not get all ILPScenarioDefinitions", ex);
        }

        //
        // retrieval operation went wrong.
        //
        return new ArrayList<>();
    }

    /**
     * Gets all the owned specifications that have been extracted from static Definitions (and these are <b>not</b> deleted).
     *
     * @return <code>List</code> with <code>ILPScenarioSpecification</code>, never <code>null</code>.
     */
    public List<ILPScenarioSpecification> fetchAllOwnedSpecificationsWithStaticDefinitionsRelated() {
        try {
            // A PersistenceException from the builder is caught by the Exception handler below, so
            // this method still returns an empty list.
            QueryBuilder<ILPScenarioSpecification, Integer> specificationQueryBuilder = getOwnedSpecificationsWithStaticDefinition();
            List<ILPScenarioSpecification> staticSpecifications = specificationQueryBuilder.query();

            return staticSpecifications;
        } catch (Exception e) {
            logger.error("Could not get all static definitions", e);
        }

        //
        // retrieval operation went wrong.
        //
        return new ArrayList<>();
    }

    /**
     * Fetches the static definition of the most current specification that has been extracted from a static definition.
     *
     * @return <code>ILPScenarioDefinition</code> if there is one, otherwise <code>null</code>.
     */
    public ILPScenarioDefinition fetchStaticDefinitionFromMostCurrentSpecification() {

        try {
            QueryBuilder<ILPScenarioSpecification, Integer> specificationQueryBuilder = getOwnedSpecificationsWithStaticDefinition();
            // The builder sorts by ZTOUCHDATE descending, so this is the newest static spec. If
            // there is none, the method falls through to return null.
            ILPScenarioSpecification spec = specificationQueryBuilder.queryForFirst();
            if (spec != null) {
                return spec.getScenarioDefinition();
            }
        } catch (Exception e) {
            logger.error("Could not get newest static definition", e);
        }
        return null;
    }

    /**
     * Gets all scenarios that have no related id.
     *
     * @return <code>List</code> with <code>ILPScenario</code> with <code>id=null</code>, <code>null</code> if an error occurred.
     */
    public List<ILPScenario> fetchAllScenarioWhereIdIsNull(){
        try {
            // Unlike most fetch methods here, an error yields null rather than an empty list, so
            // callers must check for both.
            Where<ILPScenario, Integer> where = persistenceManager.getScenarioDao().queryBuilder().where();
            where.isNull("ZID");
            return where.query();
        } catch (SQLException e) {
            logger.error("Could not fetch scenarios where id is null.", e);
        }
        // something went wrong
        return null;
    }

    /**
     * Gets all element results that have no related id.
     *
     * @return <code>List</code> with <code>ILPScenarioElementResult</code> with <code>id=null</code>, <code>null</code> if an error occurred.
     */
    public List<ILPScenarioElementResult> fetchAllScenarioResultsWhereIdIsNull(){
        try {
            // Same contract as fetchAllScenarioWhereIdIsNull: null on error, possibly an empty
            // list otherwise.
            Where<ILPScenarioElementResult, Integer> where = persistenceManager.getScenarioElementResultDao().queryBuilder().where();
            where.isNull("ZID");
            return where.query();
        } catch (SQLException e) {
            logger.error("Could not fetch scenarios where id is null.", e);
        }
        // something went wrong
        return null;
    }

    /**
     * Build a query builder that retrieves all specs that are not deleted and own a ILPScenarioDefinition that is static definition.
     *
     * @return <code>QueryBuilder</code> for <code>ILPScenarioSpecification</code> with not deleted and static specifications.
     * @throws PersistenceException if the builder could not be created. In this case it is not useable.
     */
    private QueryBuilder<ILPScenarioSpecification, Integer> getOwnedSpecificationsWithStaticDefinition() throws PersistenceException {

        try {
            QueryBuilder<ILPScenarioSpecification, Integer> statments = persistenceManager
                    .getScenarioSpecificationDao()
                    .queryBuilder();

            // Newest ZTOUCHDATE comes first, so queryForFirst on this builder returns the most
            // recently touched spec.
            statments.orderBy("ZTOUCHDATE", false); // order desc

            // Unlike fetchScenarioSpecificationsByOwnerTypeModeStatus, only ZDELETED = false
            // matches here; rows with ZDELETED NULL are left out.
            statments.where()
                    .eq("ZDELETED", false)
                    .and()
                    .in("ZDEFINITION", getAllStaticDefinitions().query());

            return statments;

        } catch (Exception e) {
            // Any failure, including one from the inner query, is rethrown as
            // PersistenceException, so callers never receive a half-built builder.
            logger.error("Could not create queryBuilder to get all specification with static definitions", e);
            throw new PersistenceException(e);
        }

    }


    /**
     * Create a query that only selects the OIDs of all the static ILPScenarioDefinitions
     *
     * @return QueryBuilder , never null.
     */
    private QueryBuilder<ILPScenarioDefinition, Integer> getAllStaticDefinitions() throws PersistenceException {
        QueryBuilder<ILPScenarioDefinition, Integer> statments = persistenceManager
                .getScenarioDefinitionDao()
                .queryBuilder();

        // Only the primary key is selected, so the returned definitions have every other field
        // unset. Use them for IN lists only.
        statments.selectColumns("Z_PK");
        try {
            statments.where().eq("ZTYPE", ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_STATIC.getCode());


            return statments;
        } catch (SQLException e) {
            logger.error("Could not create queryBuilder to get all static scenarioDefinitions", e);
            throw new PersistenceException(e);
        }
    }

    /**
     * Look for an active ILPScenarioDefinition with the given editing flag.
     *
     * @return <code>ILPScenarioDefinition</code> with the given editing flag, <code>null</code> if there is none.
     */
    public ILPScenarioDefinition fetchScenarioDefByEditingKey(boolean editing) {
        try {
            Where<ILPScenarioDefinition, Integer> where = persistenceManager
                    .getScenarioDefinitionDao()
                    .queryBuilder()
                    .where();

            where.eq("ZEDITING", editing)
                    .and()
                    .eq("ZACTIVE", true);

            // Only active definitions are considered. More than one row can match the flag, and a
            // single object is picked from the list.
            List<ILPScenarioDefinition> coursesDefs = where.query();

            return firstObjectWithWarning(coursesDefs);

        } catch (Exception ex) {
            // global exception handling
            String msg = "Could not get ILPScenarioDefinition with ZEDITING = " + editing;
            logger.error(msg, ex);
        }

        //
        // something went wrong
        //
        return null;
    }

    /**
     * Look for a ILPScenarioDefinition with the given pk.
     *
     * @return <code>ILPScenarioDefinition</code> with this pk, <code>null</code> if there is none.
     */
    public ILPScenarioDefinition fetchScenarioDefByPK(int pk) {
        try {

            List<ILPScenarioDefinition> definitions = persistenceManager
                    .getScenarioDefinitionDao()
                    .queryBuilder()
                    .where()
                    .eq("Z_PK", pk)
                    .query();

            return firstObjectWithWarning(definitions);
        } catch (SQLException sqle) {
            String msg = "Could not get ILPScenarioDefinition with Z_PK = " + pk;
            logger.error(msg, sqle);
        }

        //
        // something went wrong
        //
        return null;
    }

    /**
     * Look for the ILPScenarioDefinition with the related name.
     *
     * @return <code>ILPScenarioDefinition</code> with this Name, <code>null</code> if there is none.
     */
    public ILPScenarioDefinition fetchScenarioDefByName(String name) {
        try {
            // The lookup goes through the specification's ZNAME rather than the definition table.
            // The definition returned is that of the first non-deleted spec, and it is null if
            // that spec has none.
            Where<ILPScenarioSpecification, Integer> where = persistenceManager
                    .getScenarioSpecificationDao()
                    .queryBuilder()
                    .where();
            where.eq("ZNAME", name)
                    .and()
                    .eq("ZDELETED", false);
            List<ILPScenarioSpecification> list = where.query();
            if (list != null) {
                // Several specs may share a name; the first one in query order wins.
                if (list.size() > 0)
                    return list.get(0).getScenarioDefinition();
            }
        } catch (SQLException sqle) {
            String msg = "Could not get ILPScenarioDefinition with ZNAME = " + name;
            logger.error(msg, sqle);
        }
        return null;
    }


    /**
     * Look for a ILPScenario  with the given pk.
     *
     * @return <code>ILPScenario</code> with this pk, <code>null</code> if there is none.
     */
    public ILPScenario fetchScenarioByPK(int pk) {
        try {

            List<ILPScenario> definitions = persistenceManager.getScenarioDao()
                    .queryBuilder()
                    .where()
                    .eq("Z_PK", pk)
                    .query();

            return firstObjectWithWarning(definitions);
        } catch (SQLException sqle) {
            String msg = "Could not get ILPScenario with Z_PK = " + pk;
            logger.error(msg, sqle);

        }
        //
        // something went wrong
        //
        return null;
    }

    /**
     * Look for a ILPScenarioElement  with the given pk.
     *
     * @return <code>ILPScenarioElement</code> with this pk, <code>null</code> if there is none.
     */
    public ILPScenarioElement fetchScenarioElementByPK(int pk) {
        try {

            List<ILPScenarioElement> courseDef = persistenceManager.getScenarioElementDao()
                    .queryBuilder()
                    .where()
                    .eq("Z_PK", pk)
                    .query();
            return firstObjectWithWarning(courseDef);
        } catch (SQLException sqle) {
            String msg = "Could not get ILPScenarioElement with Z_PK = " + pk;
            logger.error(msg, sqle);

        }
        //
        // something went wrong
        //
        return null;
    }

    /**
     * Look for a ILPScenarioElement with the highest order in the definition.
     *
     * @return <code>ILPScenarioElement</code> with the highest order, <code>null</code> if there is none.
     */
    public ILPScenarioElement fetchLastAddedScenarioElement(ILPScenarioDefinition scenarioDef) {
        try {
            QueryBuilder<ILPScenarioElement, Integer> builder = persistenceManager.getScenarioElementDao()
                    .queryBuilder();
            // Highest ZORDER first, so queryForFirst gives the element with the largest order.
            // Deleted elements are skipped even when their order is higher.
            builder.orderBy("ZORDER", false); // order desc
            Where<ILPScenarioElement, Integer> where = builder
                    .where()
                    .eq("ZSCENARIODEFINITION", scenarioDef.getPk())
                    .and()
                    .eq("ZDELETED", false);

            return where.queryForFirst();
        } catch (SQLException sqle) {
            String msg = "Could not fetch last added scenarioElement of scenarioDefinition: " + scenarioDef;
            logger.error(msg, sqle);
        }
        // something went wrong
        return null;
    }

    /**
     * Get all ILPScenarios with related pk of ILPScenarioDefinition. Tries to get all even if both are set to deleted.
     *
     * @return <code>List</code> with ILPScenario, may be empty, <code>null</code> if an error occurred.
     */
    public List<ILPScenario> fetchAllScenariosFromDefinition(ILPScenarioDefinition scenarioDef) {
        try {
            // No ZDELETED filter is applied, so scenarios are returned whatever their own or their
            // definition's deleted state.
            List<ILPScenario> scenarios = persistenceManager.getScenarioDao()
                    .queryBuilder()
                    .where()
                    .eq("ZSCENARIODEFINITION", scenarioDef.getPk())
                    .query();
            return scenarios;
        } catch (Exception e) {
            String msg = "Could not get Scenario from definition: " + scenarioDef;
            logger.error(msg, e);
        }
        return null;
    }

    /**
     * Get all active and not autocreate ILPScenarioSpecification.
     *
     * @return <code>List</code> with ILPScenarioSpecification, may be empty, <code>null</code> if an error occurred.
     */
    public List<ILPScenarioSpecification> fetchAllActiveScenarioSpecifications() {
        try {
            // Rows with ZACTIVE or ZAUTOCREATE stored as NULL do not match either equality and are
            // left out.
            List<ILPScenarioSpecification> scenarios = persistenceManager.getScenarioSpecificationDao()
                    .queryBuilder()
                    .where()
                    .eq("ZACTIVE", true)
                    .and()
                    .eq("ZAUTOCREATE", false)
                    .query();

            return scenarios;
        } catch (SQLException sqle) {
            String msg = "Could not get all active, not auto created ILPScenarioSpecifications";
            logger.error(msg, sqle);

            // something went wrong
            return null;
        }
    }

    /**
     * Find the highest order and increment it by 1. The next free integer for order is this value then.
     *
     * @return Integer of next free order, <code>null</code> if the query failed.
     */
    public Integer fetchNextFreeOrderIntegerForScenarioElement(ILPScenarioDefinition scenarioDef) {
        // MAX(ZORDER) over all elements of the definition, deleted ones included, so a deleted
        // element's order is never handed out again. Example: orders 1, 2 and 5 give 5 + 1 = 6.
        String sql = String.format(Locale.ENGLISH, "SELECT MAX(%s) FROM %s WHERE %s = %s",
                "ZORDER",
                "ZILPSCENARIOELEMENT",
                "ZSCENARIODEFINITION",
                scenarioDef.getPk());

        try {
            // queryRawValue returns a long. Adding 1L before the cast keeps the sum in long, and
            // the (int) cast then truncates it.
            return (int) (persistenceManager.getScenarioElementDao().queryRawValue(sql) + 1L);
        } catch (SQLException sqle) {
            String msg = "Could not fetch order from ILPScenarioElement with FK_ScenarioDef: " + scenarioDef;
            logger.error(msg, sqle);
            return null;
        }
    }


    /**
     * Method for getting the Courses that are related to the modelObject. Since there can be many courses for one
     * definition a <code>List</code> is returned.
     *
     * @return the fetched <code>List</code> of courses. This may be <code>null</code> or empty, if there is no related course.
     */
    public List<ILPCourseDef> fetchReferencedCoursesOfScenarioDefinition(ILPScenarioDefinition scenarioDef) throws PersistenceException {
        try {
            // Unlike the fetch methods above, a failure here is rethrown as PersistenceException
            // rather than turned into null.
            return persistenceManager.lookupCoursesForScenarioDef(scenarioDef);

        } catch (SQLException ex) {
            String msg = ExceptionFormatter.formatMultiLine("Could not get referenced courses of scenario definition: " + scenarioDef, ex);
            logger.error(msg, ex);
            throw new PersistenceException(msg, ex);
        }
    }

    /** ----------------- **/
    /** ScenariosResults **/
    /** ------------------------------------------------------------------------------------------------------------- **/

    /**
     * Query for <code>Scenario</code> and then search for the current <code>ScenarioElementResult</code> of it.
     *
     * @param scenario <code>ILPScenario</code> to look in.
     * @return current <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
     */
    public ILPScenarioElementResult fetchCurrentElementResultFromScenario(ILPScenario scenario) {
        try {
            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .eq("ZCURRENT", true)
                    .query();

            // only take first and warn if multiple are found
            ILPScenarioElementResult result = firstObjectWithWarning(results);
            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get current scenarioElementResult from scenario: " + scenario, sqle);
        }
        return null;
    }

    /**
     * Query for preceding <code>ScenarioElementResult</code> in <code>Scenario</code>.
     *
     * @param scenario       <code>ILPScenario</code> to look in.
     * @param referenceOrder order of the element that the preceding element is needed of.
     * @return preceding <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
     */
    public ILPScenarioElementResult fetchPrecedingElementResultFromScenario(ILPScenario scenario, int referenceOrder) {
        try {
            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .orderBy("ZORDER", false)
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .lt("ZORDER", referenceOrder)
                    .query();

            // only take first (greatest order)
            ILPScenarioElementResult result = firstObject(results);

            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get preceding scenarioElementResult from scenario: " + scenario + ". referenceOrder: " + referenceOrder, sqle);
        }
        return null;
    }

    /**
     * Query for following <code>ScenarioElementResult</code> in <code>Scenario</code>.
     *
     * @param scenario       <code>ILPScenario</code> to look in.
     * @param referenceOrder order of the element that the following element is needed of.
     * @return following <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
     */
    public ILPScenarioElementResult fetchFollowingElementResultFromScenario(ILPScenario scenario, int referenceOrder) {
        try {
            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .gt("ZORDER", referenceOrder)
                    .query();

            // only take the smallest order
            ILPScenarioElementResult result = firstObject(results);

            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get following scenarioElementResult from scenario: " + scenario + ". referenceOrder: " + referenceOrder, sqle);
        }

        //
        // an error occured
        //
        return null;
    }

    /**
     * Query for the <code>ScenarioElementResult</code> in <code>Scenario</code> at the element with the given order
     *
     * @param scenario <code>ILPScenario</code> to look in.
     * @param order    order of the element result.
     * @return <code>ILPScenarioElementResult</code> with this order or <code>null</code> if there is none/something went wrong.
     */
    public ILPScenarioElementResult fetchElementResultFromScenarioByOrder(ILPScenario scenario, int order) {
        try {
            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .eq("ZORDER", order)
                    .query();

            // only take first and warn if multiple are found
            ILPScenarioElementResult result = firstObjectWithWarning(results);

            return result;
        } catch (SQLException sqle) {
            logger.error("Could not get current scenarioElementResult from scenario: " + scenario, sqle);
        }

        //
        // something went wrong
        //
        return null;
    }

    /**
     * Query for preceding incorrect <code>ScenarioElementResult</code> in <code>Scenario</code>.
     *
     * @param scenario       <code>ILPScenario</code> to look in.
     * @param referenceOrder order of the element that the preceding element is needed of.
     * @return preceding incorrect <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
     */
    public ILPScenarioElementResult fetchPrecedingIncorrectElementResultFromScenario(ILPScenario scenario, int referenceOrder) {
        try {
            // If the scenario has no definition, the sub-query covers elements with exercises
            // across all definitions.
            QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .orderBy("ZORDER", false)
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .ne("ZRATING", 1.0)
                    .and()
                    .isNotNull("ZRATING")
                    .and()
                    .lt("ZORDER", referenceOrder)
                    .and()
                    .in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
                    .query();

            // only take first (greatest order)
            ILPScenarioElementResult result = firstObject(results);
            return result;
        } catch (Exception e) {
            logger.error("Could not get preceding incorrect scenarioElementResult from scenario: " + scenario + ". referenceOrder: " + referenceOrder, e);
        }

        //
        // an error occured
        //
        return null;
    }

    /**
     * Query for following incorrect <code>ScenarioElementResult</code> in <code>Scenario</code>.
     *
     * @param scenario       <code>ILPScenario</code> to look in.
     * @param referenceOrder order of the element that the following element is needed of.
     * @return following incorrect <code>ILPScenarioElementResult</code> of the scenario or <code>null</code> if there is none/something went wrong.
     */
    public ILPScenarioElementResult fetchFollowingIncorrectElementResultFromScenario(ILPScenario scenario, int referenceOrder) {
        try {
            QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .orderBy("ZORDER", true)
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .ne("ZRATING", 1.0)
                    .and()
                    .isNotNull("ZRATING")
                    .and()
                    .gt("ZORDER", referenceOrder)
                    .and()
                    .in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
                    .query();

            // only take the smallest order number
            ILPScenarioElementResult result = firstObject(results);
            return result;
        } catch (Exception e) {
            logger.error("Could not get following incorrect scenarioElementResult from scenario: " + scenario + ". referenceOrder: " + referenceOrder, e);
        }

        //
        // an error occured
        //
        return null;
    }


    /**
     * Fetches the latest <code>ILPScenario</code> (ordered by creation date) which matches the given <code>ILPScenarioDefinition</code>
     *
     * @param pk Of the <code>ILPScenarioDefinition</code>
     * @return Found <code>ILPScenario</code> or <code>null</code>
     */
    public ILPScenario fetchLatestScenarioOfDefinitionByPk(int pk) {
        try {
            List<ILPScenario> scenarios = persistenceManager.getScenarioDao()
                    .queryBuilder()
                    .orderBy("ZCREATIONDATE", false)
                    .where()
                    .eq("ZSCENARIODEFINITION", pk)
                    .query();
            return firstObject(scenarios);
        } catch (SQLException sqle) {
            logger.error("Could not fetch latest Scenario of scenario definition with pk: " + pk, sqle);
        }
        // something went wrong
        return null;
    }


    /**
     * Fetch the latest Scenario Specifications no matter if static or dynamic.
     *
     * @param amount of results to return
     * @return List of Specifications with link to Definition, never <code>null</code>.
     */
    public List<ILPScenarioSpecification> fetchLatestScenarioSpecifications(long amount) {
        try {
            QueryBuilder<ILPScenarioSpecification, Integer> qb = persistenceManager.getScenarioSpecificationDao().queryBuilder();
            // The limit applies after ordering, so this returns the amount most recently touched
            // specs. Deleted specs and specs without a definition are excluded in SQL, before the
            // limit counts.
            qb.orderBy("ZTOUCHDATE", false)
                    .limit(amount);

            Where<ILPScenarioSpecification, Integer> where = qb.where();
            where.eq("ZDELETED", false)
                    .and().isNotNull("ZDEFINITION");

            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch latest scenario definitions with limit: " + amount, e);
        }

        // something went wrong.
        return new ArrayList<>();
    }

    /**
     * Query for all incorrect <code>ScenarioElementResult</code> in <code>Scenario</code>.
     *
     * @param scenario <code>ILPScenario</code> to look in.
     * @return <code>List</code> of <code>ScenarioElementResult</code> with incorrect results, never <code>null</code>.
     */
    public List<ILPScenarioElementResult> fetchAllIncorrectElementResultsFromScenario(ILPScenario scenario) {
        try {
            QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .ne("ZRATING", 1.0)
                    .and()
                    .isNotNull("ZRATING")
                    .and()
                    .eq("ZPROCESSED", true)
                    .and()
                    .in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
                    .query();

            return results;
        } catch (Exception e) {
            logger.error("Could not get all incorrect exercise element results from scenario: " + scenario, e);
        }

        //
        // an error occurred
        //
        return new ArrayList<>();
    }

    /**
     * Query for number of all correct <code>ScenarioElementResult</code> in <code>Scenario</code>. Errors will be logged.
     *
     * @param scenario <code>ILPScenario</code> to look in
     * @return number of correct results, 0 if none found or an error occurred.
     */
    public long getNumberOfCorrectElementResultsFromScenario(ILPScenario scenario) {
        try {

            Where<ILPScenarioElementResult, Integer> correctResultsBuilder = getCorrectElementResultsQueryBuilder(scenario);
            // countOf on the Where issues a COUNT query with the same clauses, so the count and
            // the list from fetchAllCorrectElementResultsFromScenario always agree.
            long number = correctResultsBuilder
                    .countOf();
            return number;
        } catch (Exception e) {
            logger.error("Could not get number of correct exercise element results from scenario: " + scenario, e);
        }

        //
        // an error occurred
        //
        return 0;
    }

    /**
     * Query for all correct <code>ScenarioElementResult</code> in <code>Scenario</code>.
     *
     * @param scenario <code>ILPScenario</code> to look in
     * @return all correct <code>ScenarioElementResult</code>, never <code>null</code>
     */
    public List<ILPScenarioElementResult> fetchAllCorrectElementResultsFromScenario(ILPScenario scenario) {
        try {

            Where<ILPScenarioElementResult, Integer> correctResultsBuilder = getCorrectElementResultsQueryBuilder(scenario);
            List<ILPScenarioElementResult> results = correctResultsBuilder
                    .query();
            return results;
        } catch (Exception e) {
            logger.error("Could not get all correct exercise element results from scenario: " + scenario, e);
        }

        //
        // an error occurred
        //
        return new ArrayList<>();
    }

    /**
     * Get the <code>Where</code> used to fetch all correct element results. Use
     * it to get the <code>long</code> or the <code>List</code> of the result.
     *
     * @param scenario <code>ILPScenario</code> to look in
     * @return <code>Where</code> which can be used to get the results or number of results.
     * @throws PersistenceException if the query could not be built or an error occurred
     */
    public Where<ILPScenarioElementResult, Integer> getCorrectElementResultsQueryBuilder(ILPScenario scenario) throws PersistenceException {

        try {
            QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

            // correct results are processed and have a rating of 1.0 or no rating at all
            Where<ILPScenarioElementResult, Integer> correctResultsBuilder = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where();
            // ORMLite's and(...) combines the clauses just pushed by the nested calls. The
            // arguments must stay in evaluation order and inside this call, or they would become
            // separate top-level clauses.
            correctResultsBuilder.and(
                    correctResultsBuilder.eq("ZSCENARIO", scenario.getPk()),
                    correctResultsBuilder.in("ZSCENARIOELEMENT", relatedScenarioElements.query()), // sub-query for getting all element with related exercises
                    correctResultsBuilder.or(
                            correctResultsBuilder.eq("ZRATING", 1.0),
                            correctResultsBuilder.isNull("ZRATING")
                    ),
                    correctResultsBuilder.eq("ZPROCESSED", true)
            );
            // Running the query here means a query that fails surfaces as PersistenceException
            // from this method. The returned Where is queried again by the caller.
            correctResultsBuilder.query();

            return correctResultsBuilder;
        } catch (Exception e) {
            logger.error("Could not get all correct exercise element results from scenario: " + scenario, e);
            throw new PersistenceException(e);
        }
    }

    /**
     * Query for all unanswered <code>ScenarioElementResult</code> in <code>Scenario</code>.
     *
     * @param scenario <code>ILPScenario</code> to look in.
     * @return <code>List</code> of <code>ScenarioElementResult</code> with unanswered results, never <code>null</code>.
     */
    public List<ILPScenarioElementResult> fetchAllUnansweredElementResultsFromScenario(ILPScenario scenario) {
        try {
            QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .eq("ZPROCESSED", false)
                    .and()
                    .in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
                    .query();

            return results;
        } catch (Exception e) {
            logger.error("Could not get all unanswered exercise element results from scenario: " + scenario, e);
        }

        //
        // an error occurred
        //
        return new ArrayList<>();
    }

    /**
     * Query for number of all <code>ScenarioElementResult</code> in <code>Scenario</code> with related exercises.
     *
     * @param scenario <code>ILPScenario</code> to look in.
     * @return number of results with related exercise.
     */
    public long getNumberOfElementResultsFromScenarioWithRelatedExercises(ILPScenario scenario) {
        try {
            QueryBuilder<ILPScenarioElement, Integer> relatedScenarioElements = getScenarioElementsWithRelatedExercises(scenario.getScenarioDefinition());

            // Counts every result that has an exercise element, whatever its processed state or
            // rating. It is the total the correct, incorrect and unanswered counts are measured
            // against.
            long number = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .and()
                    .in("ZSCENARIOELEMENT", relatedScenarioElements.query()) // sub-query for getting all element with related exercises
                    .countOf();

            return number;
        } catch (Exception e) {
            logger.error("Could not get all exercise element results from scenario: " + scenario, e);
        }

        //
        // an error occurred
        //
        return 0;
    }

    /**
     * Query for all <code>ScenarioElementResult</code> in <code>Scenario</code>.
     *
     * @param scenario <code>ILPScenario</code> to look in.
     * @return List of results of the scenario, never <code>null</code>
     */
    public List<ILPScenarioElementResult> fetchAllElementResultsFromScenario(ILPScenario scenario) {
        try {
            // Includes results for elements without an exercise, unlike the exercise-filtered
            // queries above.
            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where()
                    .eq("ZSCENARIO", scenario.getPk())
                    .query();

            return results;
        } catch (Exception e) {
            logger.error("Could not get all exercise element results from scenario: " + scenario, e);
        }

        //
        // an error occurred
        //
        return new ArrayList<>();
    }

    /**
     * Query related <code>ScenarioElementResult</code> by pk.
     *
     * @param pk
     * @return fetched <code>ScenarioElementResult</code>, <code>null</code> if none was found or an error occurred.
     */
    public ILPScenarioElementResult fetchScenarioElementResultByPk(int pk) {
        try {
            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where()
                    .eq("Z_PK", pk)
                    .query();
            return firstObjectWithWarning(results);
        } catch (Exception e) {
            logger.error("Could not get element result by pk: " + pk, e);
        }
        // something went wrong
        return null;
    }

    /**
     * Query related <code>ScenarioElementResult</code> by id.
     *
     * @param id
     * @return fetched <code>ScenarioElementResult</code>, <code>null</code> if none was found or an error occurred.
     */
    public ILPScenarioElementResult fetchScenarioElementResultById(String id) {
        try {
            // ZID is the string identifier, separate from the integer Z_PK used by
            // fetchScenarioElementResultByPk.
            List<ILPScenarioElementResult> results = persistenceManager.getScenarioElementResultDao()
                    .queryBuilder()
                    .where()
                    .eq("ZID", id)
                    .query();

            return firstObjectWithWarning(results);
        } catch (Exception e) {
            logger.error("Could not get element result by id: " + id, e);
        }
        // something went wrong
        return null;
    }

    /**
     * The <code>QueryBuilder</code> for a <code>QueryBuilder&lt;ILPScenarioElement&gt;</code> which contains all elements from the
     * definition that hold a related exercise. The parameter <code>def</code> may be null, then all elements over all definition are looked through.
     *
     * @param def
     * @return <code>QueryBuilder</code> selecting the pks of the ILPScenarioElements with related Exercises, never <code>null</code>.
     * @throws PersistenceException if there was an error during query creation
     */
    private QueryBuilder<ILPScenarioElement, Integer> getScenarioElementsWithRelatedExercises(ILPScenarioDefinition def) throws PersistenceException {
        QueryBuilder<ILPScenarioElement, Integer> scenarioElementQueryBuilder = persistenceManager.getScenarioElementDao().queryBuilder();
        // only select OID
        scenarioElementQueryBuilder.selectColumns("Z_PK");

        try {
            // Elements without an exercise are never selected. Only Z_PK is filled in, so the rows
            // serve only as IN lists.
            Where<ILPScenarioElement, Integer> where = scenarioElementQueryBuilder.where().isNotNull("ZEXERCISE");
            // A null def leaves the definition unrestricted, matching elements of every
            // definition.
            if (def != null) {
                where.and().eq("ZSCENARIODEFINITION", def.getPk());
            }
            return scenarioElementQueryBuilder;
        } catch (SQLException sqle) {
            String msg = "Could not create queryBuilder to get all scenario elements from defintion with related exercise. def: " + def;
            logger.error(msg, sqle);
            throw new PersistenceException(sqle);
        }
    }

    /**
     * Deletes all <code>ILPScenarioElements</code> of the Definition in table.
     *
     * @param definition to get elements from table
     */
    public void deleteElementsFromScenarioDefinition(ILPScenarioDefinition definition) throws SQLException {
        try {
            // This is a physical delete of every element of the definition, including those
            // already flagged ZDELETED. It is not a soft delete.
            DeleteBuilder<ILPScenarioElement, Integer> deleteBuilder = persistenceManager.getScenarioElementDao().deleteBuilder();
            deleteBuilder.where().eq("ZSCENARIODEFINITION", definition.getPk()).prepare();
            deleteBuilder.delete();
        } catch (Exception e) {
            String msg = "Could not delete ScenarioElements from Definition: " + definition;
            logger.error(msg, e);
        }
    }

}
