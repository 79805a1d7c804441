/*
 * Creates, edits and deletes learning-scenario definitions with their specifications and elements.
 * It turns a definition into a playable scenario with one element result per element, then steps
 * the user through those results while storing answers, ratings and time spent. One shared
 * instance caches the definition being edited, the current scenario, its active element result and
 * a play-mode strategy; the first three mirror database flags and are re-read after writes that
 * change them. Multi-step writes run in an ORMLite transaction under the connection source's
 * monitor, and a failure re-fetches the cached state. It can also batch-export e-test
 * specifications as XML files plus a YAML index.
 */
package ch.miretec.ilp.book.scenario;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager.FeatureAccess;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenario.ScenarioStatus;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioModelContent;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioPlayMode;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioType;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElement.ScenarioElementType;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic.TopicType;
import ch.miretec.ilp.book.mo.ILPTransientAnswer;
import ch.miretec.ilp.book.mo.SharingModel.SharingType;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPAbstractScenarioElementStrategy.ScenarioElementController;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.syn.ex.ILPScenarioExporter;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONObject;
import org.yaml.snakeyaml.Yaml;

public class ILPScenarioManager {

    private static ILogger logger = ILPLogManager.getLogger(ILPScenarioManager.class);

    /**
     * Created lazily by getInstance; reset keeps this same object and only reloads its state.
     */
    private static ILPScenarioManager instance = null;
    /**
     * Cached copy of the definition whose editing flag is set in the database, or null when there
     * is none; setScenarioDefAsEditing and fetchEditingScenarioDef keep it in step.
     */
    private ILPScenarioDefinition currentEditingScenarioDef;
    /**
     * Cached scenario whose current flag is set in the database; the navigation and play methods
     * read it and expect it to be non-null.
     */
    private ILPScenario currentScenario;
    /**
     * Element result the user is on. Its order drives the following and preceding lookups, and its
     * result text holds the stored answers that the JSON methods parse.
     */
    private ILPScenarioElementResult activeElementResult;
    /**
     * Play-mode strategy of the scenario being played or reviewed; null while nothing is played,
     * which the permission checks below treat as no restriction.
     */
    private ILPAbstractScenarioPlayModeStrategy playConfig;

    /**
     * Loads the cached state on first use, so callers see any editing definition or current
     * scenario already flagged in the database.
     */
    private ILPScenarioManager() {
        initializeScenarioManager();
    }

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public synchronized static ILPScenarioManager getInstance() {
        if (instance == null) {
            instance = new ILPScenarioManager();
        }
        return instance;
    }

    /**
     * Clears all four cached fields, including the play configuration that
     * initializeScenarioManager does not reload, then re-reads the other three from the database.
     * Does nothing if no instance exists yet.
     */
    public static void reset() {
        if (instance != null) {
            instance.setCurrentScenario(null);
            instance.setCurrentEditingScenarioDef(null);
            instance.setActiveElementResult(null);
            instance.setPlayConfiguration(null);
            instance.initializeScenarioManager();
        }
    }

    /**
     * Order matters: the active element result is looked up from the current scenario, so
     * fetchCurrentScenario must run before fetchActiveElementResult.
     */
    private void initializeScenarioManager() {
        fetchEditingScenarioDef();
        fetchCurrentScenario();
        fetchActiveElementResult();
    }

    private void fetchCurrentScenario() {
        setCurrentScenario(ILPCourseManager.instance().fetchScenarioByCurrentKey(true));
    }

    private void fetchEditingScenarioDef() {
        setCurrentEditingScenarioDef(ILPCourseManager.instance().fetchScenarioDefByEditingKey(true));
    }

    /**
     * Only updates the field when a current scenario exists; otherwise the field keeps whatever
     * value it had.
     */
    private void fetchActiveElementResult() {
        if (getCurrentScenario() != null) {
            setActiveElementResult(ILPCourseManager.instance().fetchCurrentElementResultFromScenario(getCurrentScenario()));
        }
    }

    /**
     * Passes order 0 so the search for a following incorrect result starts before the first
     * element and yields the first incorrect one; used when reviewing incorrect answers.
     */
    private void fetchFirstIncorrectElementResultAsActiveElement() {
        setActiveElementResult(ILPCourseManager.instance().fetchFollowingIncorrectElementResultFromScenario(getCurrentScenario(), 0));
    }

    /**
     * Element result orders start at 1, as createScenarioElementResults and copyScenario number
     * them, so order 1 selects the first element.
     */
    private void fetchFirstElementResultAsActiveElement() {
        setActiveElementResult(ILPCourseManager.instance().fetchElementResultFromScenarioByOrder(getCurrentScenario(), 1));
    }


    public void setCurrentEditingScenarioDef(ILPScenarioDefinition currentEditingScenarioDef) {
        this.currentEditingScenarioDef = currentEditingScenarioDef;
    }

    public ILPScenarioDefinition getCurrentEditingScenarioDef() {
        return currentEditingScenarioDef;
    }

    public void setCurrentScenario(ILPScenario currentScenario) {
        this.currentScenario = currentScenario;
    }

    public ILPScenario getCurrentScenario() {
        return this.currentScenario;
    }

    public void setActiveElementResult(ILPScenarioElementResult activeElementResult) {
        this.activeElementResult = activeElementResult;
    }

    public ILPScenarioElementResult getActiveElementResult() {
        return activeElementResult;
    }

    public boolean hasEditingScenario() {
        return getCurrentEditingScenarioDef() != null;
    }

    public boolean hasActiveElementResult() {
        return getActiveElementResult() != null;
    }

    /**
     * Any failure is logged and becomes an empty list, so callers see an error the same way as no
     * running e-tests.
     */
    public List<ILPScenario> getRunningETests() {
        try {
            return ILPCourseManager.instance().fetchScenariosByPlayModeAndState(ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST, ScenarioStatus.SCENARIO_STATUS_RUNNING);
        } catch (Exception ex) {
            logger.error("Could not get running eTests", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Clears the current flag on every scenario in the database before the caller flags a new one,
     * which keeps at most one scenario current.
     */
    private void resetCurrentScenario() throws SQLException {
        ILPCourseManager.instance().resetCurrentScenarios();
        setCurrentScenario(null);
    }

    /**
     * Clears the editing flag on every definition in the database, the same way
     * resetCurrentScenario clears the current flag, so a single definition can be flagged
     * afterwards.
     */
    private void resetEditingScenarioDef() throws SQLException {
        ILPCourseManager.instance().resetEditingScenarioDefs();
        setCurrentEditingScenarioDef(null);
    }

    // PUBLIC Scenario Management Methods
    public void setScenarioDefAsEditing(ILPScenarioDefinition scenarioDef) throws SQLException {
        // Clears all editing flags first so only this definition ends up flagged, then stores it
        // and re-reads it so the cached field is the persisted instance. The create methods call
        // this inside their transactions, which is why they re-fetch the cache when the
        // transaction fails.
        resetEditingScenarioDef();
        scenarioDef.setEditing(true);
        scenarioDef.touchAndStore();
        fetchEditingScenarioDef();
    }

    /**
     * Same pattern as setScenarioDefAsEditing for the current flag, but the scenario is written
     * through its DAO directly instead of touchAndStore.
     */
    public void setScenarioAsCurrent(ILPScenario scenario) throws SQLException {
        resetCurrentScenario();
        scenario.setCurrent(true);
        ILPPersistenceManager.instance().getScenarioDao().update(scenario);
        fetchCurrentScenario();
    }

    /**
     * Follows StringUtils.abbreviate: a 30-character title with length 10 gives its first seven
     * characters plus an ellipsis. Empty when nothing is being edited.
     */
    public String getAbbreviatedTitleOfEditingScenarioDef(int length) {
        return StringUtils.abbreviate(getTitleOfEditingScenarioDef(), length);
    }

    /**
     * Returns an empty string both when no definition is being edited and when reading the name
     * fails.
     */
    public String getTitleOfEditingScenarioDef() {
        try {
            if (!hasEditingScenario()) {
                return "";
            }
            return getCurrentEditingScenarioDef().getName();
        } catch (Exception e) {
            logger.error("Could not get title of editing scenarioDef: " + currentEditingScenarioDef, e);
        }
        return "";
    }

    /**
     * True only when the definition has at least one element without the deleted flag; null input
     * or a lookup error gives false.
     */
    public boolean hasScenarioDefReferencedElements(ILPScenarioDefinition scenarioDef) {
        if (scenarioDef == null) {
            return false;
        }
        try {
            Collection<ILPScenarioElement> elements = scenarioDef.getScenarioElementsNotDeleted();
            return elements != null && !elements.isEmpty();
        } catch (Exception e) {
            logger.error("Could not check if scenarioDef has elements. scenarioDef: " + scenarioDef, e);
        }
        return false;
    }

    /**
     * Collects definitions from owned specifications that accept the given model content, skipping
     * specifications received through sharing and any without a definition. A failing
     * specification is logged and skipped; a failure of the whole query gives an empty list.
     */
    public List<ILPScenarioDefinition> getStaticDefinitionsWithModelContent(ScenarioModelContent modelContent) {
        try {
            List<ILPScenarioSpecification> specifications = ILPCourseManager.instance().fetchAllOwnedSpecificationsWithStaticDefinitionsRelated();
            List<ILPScenarioDefinition> scenarioDefs = new ArrayList<>();
            if (CollectionUtils.isEmpty(specifications)) {
                return scenarioDefs;
            }
            for (ILPScenarioSpecification spec : specifications) {
                try {
                    if (spec == null || spec.getSharingTypeEnum() == SharingType.SHARING_TYPE_RECEIVED) {
                        continue;
                    }
                    ILPScenarioDefinition scenarioDefinition = spec.getScenarioDefinition();
                    if (scenarioDefinition != null && scenarioDefinition.isAllowedToAddElementsWithModelContent(modelContent)) {
                        scenarioDefs.add(scenarioDefinition);
                    }
                } catch (Exception e) {
                    logger.error("Could not check if specification is allowed to modelContent: " + modelContent, e);
                }
            }
            return scenarioDefs;
        } catch (Exception e) {
            logger.error("Could not get static definition with modelContent: " + modelContent, e);
        }
        return new ArrayList<>();
    }

    /**
     * Goes through the singleton, which is this same object, so it behaves exactly like calling
     * getStaticDefinitionsWithModelContent directly.
     */
    public boolean staticScenarioDefWithModelContentExists(ScenarioModelContent modelContent) {
        List<ILPScenarioDefinition> scenarioDefs = ILPScenarioManager.getInstance().getStaticDefinitionsWithModelContent(modelContent);
        return !CollectionUtils.isEmpty(scenarioDefs);
    }

    /**
     * Loads the definition by primary key and delegates to the array variant. A null key or any
     * error is logged and shown to the user as a warning instead of being thrown.
     */
    public void addModelsArrayToScenarioDef(Integer definitionPk, final Object[] models) {
        try {
            if (definitionPk == null) {
                throw new ILPScenarioException("Could not add models to scenarioDef. DefinitonPk is null");
            }
            ILPScenarioDefinition definition = ILPCourseManager.instance().fetchScenarioDefByPK(definitionPk);
            addModelsArrayToScenarioDef(definition, models);
        } catch (Exception e) {
            logger.error("Could not add models to definition with pk: " + definitionPk + ". models: " + ArrayUtils.toString(models), e);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.addModels.error");
        }
    }

    /**
     * Appends the allowed models after the definition's existing elements and inserts all new
     * elements in one batch. The logged count is the number of models offered, which can exceed
     * the number added; the success notice reports the elements actually created, and no notice
     * appears when none were. Errors never propagate: they are logged and shown as a warning.
     */
    public void addModelsArrayToScenarioDef(final ILPScenarioDefinition scenarioDef, final Object[] models) {
        try {
            if (models == null) {
                throw new ILPScenarioException("Could not add models to scenarioDef. models are null");
            }
            int count = models.length;
            logger.info("Adding " + count + " element(s) to editing scenario definition");
            if (scenarioDef == null) {
                throw new ILPScenarioException("Could not add models to scenarioDef. scenarioDef is null");
            }
            // Example: if ILPCourseManager returns 5 because existing elements use orders up to 4,
            // the first new element gets order 5.
            final Integer nextFreeOrder = ILPCourseManager.instance().fetchNextFreeOrderIntegerForScenarioElement(scenarioDef);
            final List<ILPScenarioElement> scenarioElements = new ArrayList<>();
            createScenarioElementListFromModels(models, scenarioDef, nextFreeOrder, scenarioElements);
            if (CollectionUtils.isNotEmpty(scenarioElements)) {
                ILPPersistenceManager.instance().getScenarioElementDao().create(scenarioElements);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.scenario.addModels.success", scenarioElements.size(), scenarioDef.getName());
            }
        } catch (Exception e) {
            logger.error("Could not add models to scenarioDefinition: " + scenarioDef + ". models: " + models, e);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.scenario.addModels.error");
        }
    }

    /**
     * Fills scenarioElements in model order and returns the next unused order, so that the
     * recursive calls for hidden topics continue the numbering. A topic is followed directly by
     * its hidden child topics: starting at order 5 with topic A, which has two hidden topics, and
     * then exercise B gives A=5, the hidden topics 6 and 7, and B=8. An error on one model is
     * logged and only that model is skipped.
     */
    private int createScenarioElementListFromModels(final Object[] models, final ILPScenarioDefinition scenarioDef, int order, final List<ILPScenarioElement> scenarioElements) {
        for (int index = 0; index < models.length; index++) {
            Object model = models[index];
            try {
                // Only topics, exercises and resources become elements; anything else, including
                // null, is skipped without a message.
                if (!isModelAllowedForScenario(model)) {
                    continue;
                }
                // The duplicate check looks only at the immediately preceding element. For the
                // first new element, that is the element ILPCourseManager reports as last added to
                // the definition; after that, it is the last element built in this call. The same
                // model separated by another element is accepted.
                if (CollectionUtils.isEmpty(scenarioElements)) {
                    ILPScenarioElement lastAddedElem = ILPCourseManager.instance().fetchLastAddedScenarioElement(scenarioDef);
                    if (lastAddedElem != null && lastAddedElem.getModel().equals(model)) {
                        ILPBaseRegistry.instance().getViewHelper().displayWarning(LocalizedString.getInstance().lookup("message.scenario.addModels.alreadyExists"));
                        continue;
                    }
                } else {
                    ILPScenarioElement lastAddedElem = scenarioElements.size() > 0 ? scenarioElements.get(scenarioElements.size() - 1) : null;
                    if (lastAddedElem != null && lastAddedElem.getModel().equals(model)) {
                        ILPBaseRegistry.instance().getViewHelper().displayWarning(LocalizedString.getInstance().lookup("message.scenario.addModels.alreadyExists"));
                        continue;
                    }
                }

                // Link topics created by the user are rejected with a warning and get no element.
                boolean isTopic = model instanceof ILPTopic;
                if (isTopic) {
                    ILPTopic topic = (ILPTopic) model;
                    if (topic.isUserTopic() && topic.getTopicType() == TopicType.TOPIC_TYPE_LINK) {
                        ILPBaseRegistry.instance().getViewHelper().displayWarning(LocalizedString.getInstance().lookup("message.scenario.addModels.userTopicLink"));
                        continue;
                    }
                }

                // The order only advances for models that are actually added, so skipped models
                // leave no gaps in the numbering.
                scenarioElements.add(createScenarioElement(model, order, scenarioDef));
                order++;
                // Hidden topics are fetched for every added topic and processed recursively, so
                // hidden topics of hidden topics are added as well, each right after its parent.
                if (isTopic) {
                    List<ILPTopic> hiddenTopics = ILPCourseManager.instance().fetchHiddenTopicsFromParentTopic((ILPTopic) model);
                    if (CollectionUtils.isNotEmpty(hiddenTopics)) {
                        logger.info("Adding " + hiddenTopics.size() + " hidden topic(s) as scenarioElements from parentTopic: " + (ILPTopic) model);
                        order = createScenarioElementListFromModels(hiddenTopics.toArray(), scenarioDef, order, scenarioElements);
                    }
                }

            } catch (Exception e) {
                logger.error("Could not add model as element to scenarioDef", e);
            }
        }
        return order;
    }

    private boolean isModelAllowedForScenario(Object model) {
        return model instanceof ILPTopic || model instanceof ILPExercise || model instanceof ILPResource;
    }

    /**
     * Builds a dynamic definition restricted to exercise content, whose rule holds the filter that
     * buildDynamicScenarioElements later applies. The definition, its specification and its
     * elements are written in one transaction, and the definition becomes the editing one. On
     * failure, the cached editing definition is re-read and an ILPScenarioException listing the
     * attributes is thrown.
     */
    public void createDynamicDefinition(final String name, final String description, final boolean playModeChangeable, final String duration, final String playMode,
                                        final boolean annotatable, final List<ILPExercise> exerciseList, final String rule) throws ILPScenarioException {
        try {
            logger.info("Creating dynamic scenario definition");

            final ILPScenarioDefinition scenarioDef = new ILPScenarioDefinition();
            scenarioDef.setType(ScenarioType.SCENARIO_TYPE_DYNAMIC);
            scenarioDef.addModelContent(ScenarioModelContent.SCENARIO_MODELCONTENT_EXERCISE);
            scenarioDef.setRule(rule);

            // Holding the connection source's monitor serialises this transaction with the other
            // transactional methods here, which lock the same object. An exception thrown from
            // call makes callInTransaction roll the changes back.
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        try {
                            createNewDefinition(scenarioDef, name, description, playModeChangeable, duration, playMode, annotatable, true);
                            createScenarioElementsForDynamicDefinition(scenarioDef, exerciseList);
                            setScenarioDefAsEditing(scenarioDef);
                        } catch (Exception e) {
                            logger.error("Could not create dynamic definition in db", e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            String errorMessage = String.format(Locale.ENGLISH, "Could not create dynamic scenario definition with provided attributes. " +
                            "name %s. description %s. playModeChangeable %b. duration %s. playMode %s", name, description, playModeChangeable,
                    duration, playMode);
            // Re-read because setScenarioDefAsEditing may already have updated the cached field
            // inside the transaction that was rolled back.
            fetchEditingScenarioDef();
            throw new ILPScenarioException(errorMessage, e);
        }
    }

    /**
     * Numbers the exercises 1 to n in list order, regardless of any elements already on the
     * definition, and inserts them in a single batch.
     */
    private void createScenarioElementsForDynamicDefinition(final ILPScenarioDefinition scenarioDef, List<ILPExercise> exerciseList) throws SQLException {
        List<ILPScenarioElement> scenarioElements = new ArrayList<>();
        int exOrder = 1;
        for (ILPExercise exercise : exerciseList) {
            scenarioElements.add(createScenarioElement(exercise, exOrder, scenarioDef));
            exOrder++;
        }
        ILPPersistenceManager.instance().getScenarioElementDao().create(scenarioElements);
    }

    /**
     * Replaces all elements of a dynamic definition. Existing elements are removed, the attributes
     * and rule are rewritten, the exercises become new elements numbered from 1, and the course
     * relations are rebuilt. The answer-saving option is always stored as true. Everything runs in
     * one transaction, and any failure is wrapped in ILPScenarioException.
     */
    public void updateDynamicScenario(final ILPScenarioDefinition scenarioDef, final String name, final String description, final boolean playModeChangeable, final String duration,
                                      final String playMode, final boolean annotatable, final List<ILPExercise> elements, final String rulesJSON) throws ILPScenarioException {
        try {
            if (scenarioDef == null) {
                throw new ILPScenarioException("Could not update dynamic scenarioDef. given scenarioDef is null");
            }
            logger.info("Update dynamic scenario definition: " + scenarioDef);

            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        try {
                            ILPCourseManager.instance().deleteElementsFromScenarioDefinition(scenarioDef);
                            // Refreshed so the definition object matches the database after the
                            // removal, before updateDefinition stores it again.
                            ILPPersistenceManager.instance().getScenarioDefinitionDao().refresh(scenarioDef);

                            updateDefinition(scenarioDef, name, description, playModeChangeable, duration, playMode, annotatable, rulesJSON, true);
                            createScenarioElementsForDynamicDefinitionAndRebuildDependentRelations(scenarioDef, elements);
                        } catch (Exception e) {
                            logger.error("Could not update definition and elements in db", e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            String errorMsg = "Could not update dynamic scenarioDefinition: " + scenarioDef + ". with name: " + name + ". description: " + description
                    + ". playMode: " + playMode + ". elements: " + ArrayUtils.toString(elements);
            throw new ILPScenarioException(errorMsg, e);
        }
    }

    /**
     * Keeps every attribute of the definition and only swaps the exercise list, by feeding its
     * current values back into updateDynamicScenario. The stored duration is in seconds, so it is
     * divided by 60 to match the minute input: 1800 seconds becomes "30.0", which
     * convertDurationFromString turns back into 1800. Without a maximum duration null is passed,
     * which becomes 0.
     */
    public void updateDynamicScenarioExercises(ILPScenarioDefinition scenarioDef, List<ILPExercise> elements) throws ILPScenarioException {
        try {
            if (scenarioDef == null) {
                throw new ILPScenarioException("Could not update exercises of dynamic scenarioDef. given scenarioDef is null");
            }
            updateDynamicScenario(scenarioDef,
                    scenarioDef.getName(),
                    scenarioDef.getDescription(),
                    scenarioDef.isPlayModeChangeable(),
                    scenarioDef.hasMaxDuration() ? String.valueOf((scenarioDef.getMaxDuration() / 60f)) : null,
                    String.valueOf(scenarioDef.getPlayMode().getCode()),
                    scenarioDef.isAnnotatable(),
                    elements,
                    scenarioDef.getRule());
        } catch (Exception e) {
            String errorMsg = "Could not update exercises of dynamic scenarioDefinition: " + scenarioDef;
            throw new ILPScenarioException(errorMsg, e);
        }
    }

    /**
     * Regenerates the elements of a loaded dynamic specification by running its stored rule JSON
     * as an exercise filter. A specification that is not loaded, or a filter that matches nothing,
     * leaves the definition untouched; errors are only logged.
     */
    public void buildDynamicScenarioElements(final ILPScenarioSpecification spec) {
        try {
            if (!spec.isLoaded()) {
                return;
            }
            ILPScenarioDefinition scenarioDef = spec.getScenarioDefinition();
            ILPExerciseSettingsFilter filter = new ILPExerciseSettingsFilter();
            filter.loadSettingsFromJSON(scenarioDef.getRule());
            List<ILPExercise> exercises = ILPCourseManager.instance().fetchAllExercises_exerciseSettingsFilter_issueDefList(filter);
            if (exercises == null || exercises.isEmpty()) {
                return;
            }
            ILPScenarioManager.getInstance().createScenarioElementsForDynamicDefinitionAndRebuildDependentRelations(scenarioDef, exercises);
        } catch (Exception e) {
            logger.error("Could not buily dynamic scenario elements for scenarioSpecification: " + spec);
        }
    }

    /**
     * The refresh after creating the elements makes the definition reflect them before its course
     * relations are rebuilt from them.
     */
    public void createScenarioElementsForDynamicDefinitionAndRebuildDependentRelations(ILPScenarioDefinition scenarioDef, List<ILPExercise> exercises) throws SQLException {
        createScenarioElementsForDynamicDefinition(scenarioDef, exercises);
        ILPPersistenceManager.instance().getScenarioDefinitionDao().refresh(scenarioDef);
        rebuildDependentRelation(scenarioDef);
    }

    /**
     * Creates an empty static definition with undefined model content, together with its
     * specification, and makes it the editing definition, all in one transaction. On failure the
     * cached editing definition is re-read and the error is wrapped.
     */
    public void createStaticDefinition(final String name, final String description, final boolean playModeChangeable, final String duration, final String playMode,
                                       final boolean annotatable, final boolean loadSaveOnScenario) throws ILPScenarioException {
        try {
            logger.info("Creating static scenario definition. name: " + name + ". playMode: " + playMode + ". annotatable: " + annotatable);

            final ILPScenarioDefinition scenarioDef = new ILPScenarioDefinition();
            scenarioDef.setType(ScenarioType.SCENARIO_TYPE_STATIC);
            scenarioDef.addModelContent(ScenarioModelContent.SCENARIO_MODELCONTENT_UNDEFINED);

            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        try {
                            createNewDefinition(scenarioDef, name, description, playModeChangeable, duration, playMode, annotatable, loadSaveOnScenario);
                            setScenarioDefAsEditing(scenarioDef);
                        } catch (Exception e) {
                            logger.error("Could not create scenario: " + scenarioDef, e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            String errorMsg = String.format(Locale.ENGLISH, "Could not create static scenario definition with provided attributes. " +
                            "name %s. description %s. playModeChangeable %b. duration %s. playMode %s", name, description, playModeChangeable,
                    duration, playMode);
            fetchEditingScenarioDef();
            throw new ILPScenarioException(errorMsg, e);
        }
    }

    /**
     * Fills in the definition's settings and stores it, then creates a specification that points
     * to it, with the name, the description and the current time. The definition is stored first
     * so the specification can reference its key. The duration is read as minutes and kept in
     * seconds. New definitions start active and not editing; callers that want editing call
     * setScenarioDefAsEditing afterwards.
     */
    private void createNewDefinition(ILPScenarioDefinition scenarioDef, final String name, final String description, final boolean playModeChangeable, final String duration,
                                     final String playMode, final boolean annotatable, final boolean loadSaveOnScenario) throws Exception {
        scenarioDef.setPlayMode(ScenarioPlayMode.get(playMode));
        scenarioDef.setPlayModeChangeable(playModeChangeable);
        scenarioDef.setMaxDuration(convertDurationFromString(duration));

        scenarioDef.setActive(true);
        scenarioDef.setEditing(false);

        scenarioDef.setAnnotatable(annotatable);
        scenarioDef.setLoadSaveAnswersOnScenario(loadSaveOnScenario);

        if (!validateScenarioDefinition(scenarioDef)) {
            throw new ILPScenarioException("ScenarioDefinition Validation failed. scenarioDef: " + scenarioDef);
        }
        scenarioDef.touchAndStore();

        ILPScenarioSpecification spec = new ILPScenarioSpecification();
        spec.setName(name);
        spec.setDescription(description);
        spec.setScenarioDefinition(scenarioDef);
        spec.setCreationDate(DateTime.now());
        ILPPersistenceManager.instance().getScenarioSpecificationDao().create(spec);
    }

    /**
     * Applies a full edit form in one transaction and in this order: attributes, prolog, epilog,
     * then the kept elements with their new order. Prolog and epilog failures are only logged, so
     * they do not roll back the rest.
     */
    public void updateDefinitionAndElements(final ILPScenarioDefinition scenarioDef, final String name, final String description, final boolean playModeChangeable, final String duration,
                                            final String playMode, final boolean annotatable, final List<Integer> elements, final Integer prologPk, final Integer epilogPk, final String rulesJSON,
                                            final boolean loadSaveOnScenario) throws ILPScenarioException {
        try {
            if (scenarioDef == null) {
                throw new ILPScenarioException("Could not update scenarioDef. given scenarioDef is null");
            }
            logger.info("Update scenario definition: " + scenarioDef);
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        try {
                            updateDefinition(scenarioDef, name, description, playModeChangeable, duration, playMode, annotatable, rulesJSON, loadSaveOnScenario);
                            updateDefinitionProlog(scenarioDef, prologPk);
                            updateDefinitionEpilog(scenarioDef, epilogPk);
                            updateDefinitionElements(scenarioDef, elements);
                        } catch (Exception e) {
                            logger.error("Could not update definition and elements in db", e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            String errorMsg = "Could not update scenarioDefinition: " + scenarioDef + ". with name: " + name + ". description: " + description
                    + ". playMode: " + playMode + ". elements: " + ArrayUtils.toString(elements);
            throw new ILPScenarioException(errorMsg, e);
        }
    }

    /**
     * Converts the form strings before delegating. Blank or null element entries are dropped, so
     * ["4", "", "9"] becomes [4, 9], and blank prolog or epilog keys become null. A non-numeric
     * entry throws NumberFormatException here, before anything is written.
     */
    public void updateDefinitionAndElements(ILPScenarioDefinition scenarioDef, String name, String description, boolean playModeChangeable, String duration, String playMode, boolean annotatable,
                                            String[] elements, String prologPk, String epilogPk, String rulesJSON, boolean loadSaveOnScenario) throws ILPScenarioException {
        List<Integer> intElements = Arrays.asList(elements).stream().filter(e -> e != null && !e.isEmpty()).map(e -> Integer.parseInt(e)).collect(Collectors.toList());
        Integer intProlog = StringUtils.isBlank(prologPk) ? null : Integer.valueOf(prologPk);
        Integer intEpilog = StringUtils.isBlank(epilogPk) ? null : Integer.valueOf(epilogPk);
        updateDefinitionAndElements(scenarioDef, name, description, playModeChangeable, duration, playMode, annotatable, intElements, intProlog, intEpilog, rulesJSON, loadSaveOnScenario);
    }

    /**
     * Shared by static and dynamic edits. The definition holds the play settings and the rule,
     * while the name and description are written to its specification after the definition has
     * been stored and refreshed.
     */
    private void updateDefinition(ILPScenarioDefinition scenarioDef, final String name, final String description, final boolean playModeChangeable, final String duration,
                                  final String playMode, final boolean annotatable, final String rulesJSON, final boolean loadSaveOnScenario) throws Exception {
        scenarioDef.setPlayMode(ScenarioPlayMode.get(playMode));
        scenarioDef.setPlayModeChangeable(playModeChangeable);
        scenarioDef.setMaxDuration(convertDurationFromString(duration));

        scenarioDef.setAnnotatable(annotatable);
        scenarioDef.setRule(rulesJSON);
        scenarioDef.setLoadSaveAnswersOnScenario(loadSaveOnScenario);

        if (!validateScenarioDefinition(scenarioDef)) {
            throw new Exception("ScenarioDefinition Validation failed. scenarioDef: " + scenarioDef);
        }
        scenarioDef.touchAndStore();
        ILPPersistenceManager.instance().getScenarioDefinitionDao().refresh(scenarioDef);

        ILPScenarioSpecification spec = scenarioDef.getScenarioSpecification();
        spec.setName(name);
        spec.setDescription(description);
        spec.touchAndStore();
    }

    /**
     * Moves the prolog role. An existing prolog that is being replaced or removed turns back into
     * an ordinary, undeleted model element, so it returns to the element list. The element with
     * prologPk becomes the prolog only if it references a topic. The definition is refreshed so
     * getProlog reports the new state, and errors are logged and swallowed.
     */
    private void updateDefinitionProlog(final ILPScenarioDefinition scenarioDef, final Integer prologPk) {
        try {
            ILPScenarioElement prolog = scenarioDef.getProlog();
            if (prolog != null && (prologPk == null || prolog.getPk() != prologPk)) {
                prolog.setDeleted(false);
                prolog.setType(ScenarioElementType.SCENARIO_ELEMENT_TYPE_MODEL);
                ILPPersistenceManager.instance().getScenarioElementDao().update(prolog);
            }
            if (prologPk != null) {
                ILPScenarioElement prologSelection = ILPCourseManager.instance().fetchScenarioElementByPK(prologPk);
                // A selected element without a topic is not promoted; because the previous prolog
                // has already been demoted, the definition is then left without a prolog.
                if (prologSelection.hasTopic()) {
                    prologSelection.setType(ScenarioElementType.SCENARIO_ELEMENT_TYPE_PROLOG);
                    ILPPersistenceManager.instance().getScenarioElementDao().update(prologSelection);
                }
            }
            ILPPersistenceManager.instance().getScenarioDefinitionDao().refresh(scenarioDef);
        } catch (Exception e) {
            logger.error("Could not update definition prolog", e);
        }
    }

    /**
     * Same steps as updateDefinitionProlog, applied to the epilog role and the epilog element
     * type.
     */
    private void updateDefinitionEpilog(final ILPScenarioDefinition scenarioDef, final Integer epilogPk) {
        try {
            ILPScenarioElement epilog = scenarioDef.getEpilog();
            if (epilog != null && (epilogPk == null || epilog.getPk() != epilogPk)) {
                epilog.setDeleted(false);
                epilog.setType(ScenarioElementType.SCENARIO_ELEMENT_TYPE_MODEL);
                ILPPersistenceManager.instance().getScenarioElementDao().update(epilog);
            }
            if (epilogPk != null) {
                ILPScenarioElement epilogSelection = ILPCourseManager.instance().fetchScenarioElementByPK(epilogPk);
                if (epilogSelection.hasTopic()) {
                    epilogSelection.setType(ScenarioElementType.SCENARIO_ELEMENT_TYPE_EPILOG);
                    ILPPersistenceManager.instance().getScenarioElementDao().update(epilogSelection);
                }
            }
            ILPPersistenceManager.instance().getScenarioDefinitionDao().refresh(scenarioDef);
        } catch (Exception e) {
            logger.error("Could not update definition prolog", e);
        }
    }

    /**
     * Each element's new order is its position in elements plus one, and elements that are not
     * listed get the deleted flag. Example: elements [7, 3] gives key 7 order 1 and key 3 order 2,
     * and every other element is flagged deleted. Keys in the list that match no element are
     * ignored. Course relations are rebuilt afterwards because deleting elements can drop courses.
     */
    private void updateDefinitionElements(final ILPScenarioDefinition scenarioDef, final List<Integer> elements) throws SQLException {
        for (ILPScenarioElement scenarioElem : scenarioDef.getScenarioElementsNotDeleted()) {
            int index = elements.indexOf(scenarioElem.getPk());
            if (index != -1) {
                scenarioElem.setOrder(index + 1);
                ILPPersistenceManager.instance().getScenarioElementDao().update(scenarioElem);
            } else {
                deleteScenarioElement(scenarioElem);
            }
        }

        scenarioDef.touchAndStore();
        rebuildDependentRelation(scenarioDef);
    }

    /**
     * Recomputes the links between definition and courses from scratch: all existing links are
     * removed, then one link is added per course referenced by the definition's elements. A link
     * that fails is logged and skipped.
     */
    public void rebuildDependentRelation(ILPScenarioDefinition scenarioDef) {
        if (scenarioDef == null) {
            return;
        }
        ILPCourseManager.instance().deleteScenarioDefCourseDefRealation(scenarioDef);
        for (ILPCourseDef courseDef : scenarioDef.getRelatedCoursesOfElements()) {
            try {
                scenarioDef.addCourseObject(courseDef);
            } catch (SQLException e) {
                logger.error("Could not create relation between course: " + courseDef + " and scenarioDef: " + scenarioDef, e);
            }
        }
        scenarioDef.touchAndStore();
    }

    /**
     * Reads the input as minutes and returns seconds. Null, empty or unparsable text gives 0,
     * "2.5" gives 150, and negative values are clamped to 0.
     */
    private Float convertDurationFromString(String duration) {
        Float durationSeconds = 0.0f;
        if (StringUtils.isNotEmpty(duration) && NumberUtils.isParsable(duration)) {
            durationSeconds = Float.valueOf(getDurationFromUserInput(Float.valueOf(duration)));
        }
        return durationSeconds;
    }

    /**
     * Converts minutes to seconds and never returns less than 0: 8 gives 480.
     */
    public float getDurationFromUserInput(float duration) {
        return Math.max(0f, duration * 60f);
    }

    /**
     * Converts seconds to whole minutes, rounded to nearest: 90 seconds gives "2". Anything under
     * 30 seconds rounds to 0, which is shown as "<1" unless emptyOnError is set; in that case the
     * 0 is passed to ConverterUtil with an empty default.
     */
    public String getDurationForUserOutput(float duration, boolean emptyOnError) {
        int durationInMins = Math.round(duration / 60f);
        if (!emptyOnError && durationInMins == 0) {
            return "<1";
        }
        return ConverterUtil.convertNumberToString_defaultValue(durationInMins, "");
    }

    /**
     * Soft delete: the element is flagged and stored, so it drops out of
     * getScenarioElementsNotDeleted while its row stays in place for any results that refer to it.
     * Database errors are logged, not thrown.
     */
    public void deleteScenarioElement(ILPScenarioElement elem) {
        try {
            elem.setDeleted(true);
            ILPPersistenceManager.instance().getScenarioElementDao().update(elem);
            elem.getScenarioDefinition().touchAndStore();
            logger.info("Successfully set deleted flag on scenarioElement: " + elem);
        } catch (SQLException e) {
            logger.error("Could not delete scenarioElement: " + elem);
        }
    }

    /**
     * Hard-deletes a definition and everything played from it, in one transaction and in this
     * order: element results of its scenarios, the scenarios, its elements, and finally the
     * definition row. The specification is kept but unlinked. Failures are logged, the editing
     * cache is re-read, and an ILPScenarioException is thrown.
     */
    public void deleteScenarioDefinitionFromDatabase(final ILPScenarioDefinition scenarioDef) throws ILPScenarioException {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        try {
                            List<ILPScenario> scenarios = ILPCourseManager.instance().fetchAllScenariosFromDefinition(scenarioDef);
                            if (scenarios != null && !scenarios.isEmpty()) {
                                ILPCourseManager.instance().deleteElementResultsFromScenarios(scenarios);
                                try {
                                    ILPPersistenceManager.instance().getScenarioDao().delete(scenarios);
                                } catch (Exception e) {
                                    logger.error("Could not delete scenarios", e);
                                }
                            }
                            ILPCourseManager.instance().deleteElementsFromScenarioDefinition(scenarioDef);
                            ILPPersistenceManager.instance().getScenarioDefinitionDao().delete(scenarioDef);
                            // Re-read right after the delete so the cache cannot keep pointing at
                            // the removed definition if it was the editing one.
                            fetchEditingScenarioDef();
                            ILPScenarioSpecification scenarioSpec = scenarioDef.getScenarioSpecification();
                            // The specification survives with no definition attached;
                            // generateScenarioSpecificationsByGroupAndCourse deletes it separately
                            // afterwards.
                            scenarioSpec.setScenarioDefinition(null);
                            ILPPersistenceManager.instance().getScenarioSpecificationDao().update(scenarioSpec);
                        } catch (Exception e) {
                            logger.error("Could not delete scenarioDef with relations in db", e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Could not delete scenarioDef " + scenarioDef + " from database. ", e);
            fetchEditingScenarioDef();
            throw new ILPScenarioException("Could not delete scenarioDef " + scenarioDef + " from database. ", e);
        }
    }


    /**
     * With markAsDeletedOnly the specification only gets its deleted flag and all rows stay;
     * otherwise everything is removed through deleteScenarioDefinitionFromDatabase. A null
     * definition, or one without a specification, is ignored. Failures re-read the editing cache
     * and are rethrown wrapped.
     */
    public void deleteScenarioDefinitionWithReferences(ILPScenarioDefinition scenarioDef, boolean markAsDeletedOnly) throws ILPScenarioException {
        if (scenarioDef == null) {
            return;
        }
        try {
            ILPScenarioSpecification spec = scenarioDef.getScenarioSpecification();
            if (spec == null) {
                return;
            }
            if (markAsDeletedOnly) {
                spec.setDeleted(markAsDeletedOnly);
                spec.touchAndStore();
            } else {
                deleteScenarioDefinitionFromDatabase(scenarioDef);
            }
            logger.info("Successfully set deleted flag on scenarioSpecification to deleted: " + spec);
        } catch (Exception e) {
            fetchEditingScenarioDef();
            throw new ILPScenarioException("Could not delete scenarioDef: " + scenarioDef, e);
        }
    }

    /**
     * Instantiates a definition as a new scenario with one unprocessed element result per
     * non-deleted element, and makes it current, all in one transaction. shuffleElements
     * randomises the order of the results. A null definition or any failure throws
     * ILPScenarioException after the cached current scenario is re-read.
     */
    public void createScenarioFromDefinition(final ILPScenarioDefinition scenarioDef, final ScenarioPlayMode playMode, final boolean shuffleElements)
            throws ILPScenarioException {
        try {
            logger.info("Create and starting scenario from definition");
            if (scenarioDef != null) {
                synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                    TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                        public Void call() throws Exception {
                            try {
                                ILPScenario scenario = createScenario(scenarioDef, playMode);
                                ILPCourseManager.instance().deleteElementResultsFromScenarios(Arrays.asList(scenario));
                                createScenarioElementResults(scenarioDef, scenario, shuffleElements);
                                // Made current last, so the cached current scenario is only
                                // replaced once the scenario and its results have been written.
                                setScenarioAsCurrent(scenario);
                            } catch (Exception e) {
                                logger.error("Could not create scenario in db", e);
                                throw e;
                            }
                            return null;
                        }
                    });
                }
            } else {
                throw new ILPScenarioException("Could not create scenario from definition. defintion is null");
            }
        } catch (Exception e) {
            fetchCurrentScenario();
            String errorMsg = "Could not create scenario from scenario definition: " + scenarioDef + ". with playMode: " + playMode;
            throw new ILPScenarioException(errorMsg, e);
        }
    }

    /**
     * Copies the name, duration, prolog, epilog and answer-saving option from the definition. The
     * requested play mode wins if the definition allows changes and the request is not undefined.
     * Otherwise the definition's mode is used, except that free choice becomes edit-only, because
     * getPlayConfigurationByModeWithProperty rejects free choice.
     */
    private ILPScenario createScenario(ILPScenarioDefinition scenarioDef, ScenarioPlayMode scenarioPlayMode) throws SQLException {
        ILPScenario scenario = new ILPScenario();
        scenario.setScenarioDefinition(scenarioDef);
        scenario.setName(scenarioDef.getName());
        scenario.setCreationDate(new Date());
        scenario.setStartDate(new Date());
        scenario.setDuration(scenarioDef.getMaxDuration());
        scenario.setCurrent(false);
        scenario.setStatus(ScenarioStatus.SCENARIO_STATUS_CREATED);
        scenario.setProlog(scenarioDef.getProlog());
        scenario.setEpilog(scenarioDef.getEpilog());
        scenario.setLoadSaveAnswersOnScenario(scenarioDef.isLoadSaveAnswersOnScenario());
        if (scenarioDef.isPlayModeChangeable() && scenarioPlayMode != ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED) {
            scenario.setPlayMode(scenarioPlayMode);
        } else if (scenarioDef.getPlayMode() != ScenarioPlayMode.SCENARIO_PLAYMODE_FREE_CHOICE) {
            scenario.setPlayMode(scenarioDef.getPlayMode());
        } else {
            scenario.setPlayMode(ScenarioPlayMode.SCENARIO_PLAYMODE_EDITONLY);
        }
        // Created and refreshed before any results are built, so the scenario already has its key
        // and database state.
        ILPPersistenceManager.instance().getScenarioDao().create(scenario);
        ILPPersistenceManager.instance().getScenarioDao().refresh(scenario);

        scenarioDef.touchAndStore();
        return scenario;
    }

    /**
     * Results are numbered 1 to n in list order, and only the first is flagged current, which
     * startScenario later picks up. Example: shuffled elements [C, A, B] give C order 1 and
     * current, A order 2 and B order 3. All results are inserted in one batch.
     */
    private void createScenarioElementResults(ILPScenarioDefinition scenarioDef, ILPScenario scenario, boolean shuffleElements) throws SQLException {
        List<ILPScenarioElementResult> scenarioElementResults = new ArrayList<>();
        List<ILPScenarioElement> scenarioElements = scenarioDef.getScenarioElementsNotDeleted();
        if (shuffleElements) {
            Collections.shuffle(scenarioElements);
        }

        int order = 1;
        boolean isFirstElement = true;
        for (ILPScenarioElement elem : scenarioElements) {
            try {
                ILPScenarioElementResult elemRes = new ILPScenarioElementResult();
                elemRes.setOrder(order);
                elemRes.setScenario(scenario);
                elemRes.setScenarioElement(elem);
                elemRes.setProcessed(false);
                if (isFirstElement) {
                    elemRes.setCurrent(true);
                    isFirstElement = false;
                }
                scenarioElementResults.add(elemRes);
                order++;
            } catch (Exception e) {
                logger.error("Could not create ILPScenarioElementResult from ILPScenarioElement: " + elem, e);
            }
        }
        ILPPersistenceManager.instance().getScenarioElementResultDao().create(scenarioElementResults);
    }

    /**
     * Builds the element but does not store it; callers insert it. If the model's course is
     * missing from the definition's referenced courses it is added, and the definition is touched
     * and stored on every call. The configuration starts empty and the type is a plain model
     * element.
     */
    public ILPScenarioElement createScenarioElement(Object model, int order, ILPScenarioDefinition scenarioDef) {
        ILPScenarioElement elem = new ILPScenarioElement();
        elem.setModel(model);
        elem.setOrder(order);
        elem.setType(ScenarioElementType.SCENARIO_ELEMENT_TYPE_MODEL);
        elem.setConfiguration("");
        elem.setScenarioDefinition(scenarioDef);
        ILPCourseDef relatedCourse = elem.getCourseOfModel();

        if (relatedCourse != null && !scenarioDef.getReferencedCourses().contains(relatedCourse)) {
            try {
                scenarioDef.addCourseObject(relatedCourse);
            } catch (SQLException e) {
                logger.error("Could not add course to scenarioDef: ", e);
            }
        }
        scenarioDef.touchAndStore();
        return elem;
    }

    /**
     * Order matters: the play strategy is set first, the scenario must be current before
     * fetchActiveElementResult reads it, and the active result must exist before
     * setupNextActiveElementResult stamps its entry time. Normally that result is the first one,
     * flagged current when the scenario was created.
     */
    private void startScenario(ILPScenario scenario) throws SQLException, ILPScenarioException {
        setPlayConfigurationByMode(scenario);
        updateScenarioStatus(scenario, ScenarioStatus.SCENARIO_STATUS_RUNNING);
        setScenarioAsCurrent(scenario);
        fetchActiveElementResult();
        setupNextActiveElementResult(getActiveElementResult());
    }

    /**
     * Starts whichever scenario is cached as current, as set by create, copy or continue.
     */
    public void startCurrentScenario() throws SQLException, ILPScenarioException {
        startScenario(currentScenario);
    }

    public void updateScenarioStatus(ILPScenario scenario, ScenarioStatus scenarioStatus) throws SQLException {
        scenario.setStatus(scenarioStatus);
        ILPPersistenceManager.instance().getScenarioDao().update(scenario);
    }

    /**
     * Only makes the scenario current, inside a transaction; the play strategy and the active
     * element are not touched here. On failure the cached current scenario is re-read.
     */
    public void continueScenario(final ILPScenario scenario) throws ILPScenarioException {
        try {
            if (scenario == null) {
                throw new ILPScenarioException("Could not continue scenario. scenario is null");
            }
            logger.info("Continue scenario: " + scenario);
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    public Void call() throws Exception {
                        try {
                            setScenarioAsCurrent(scenario);
                        } catch (Exception e) {
                            logger.error("Could not continue scenario", e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            fetchCurrentScenario();
            String error = "Could not continue scenario: " + scenario;
            throw new ILPScenarioException(error, e);
        }
    }
    /**
     * Creates a new scenario over the same definition from the given element results, which are
     * sorted by order in place. The copies point at the same scenario elements and get fresh
     * orders from 1 in source order, so results with orders [2, 5, 9] become 1, 2 and 3; none is
     * processed and only the first is current. An undefined play mode inherits the source's, with
     * free choice turned into edit-only. The new scenario becomes current.
     */
    public void copyScenario(final ILPScenario scenario, ScenarioPlayMode playMode, final List<ILPScenarioElementResult> copyScenarioElements) throws ILPScenarioException {
        try {
            if (scenario == null) {
                throw new ILPScenarioException("Could not copy/repeat scenario. scenario is null");
            }
            logger.info("Copy/Repeat scenario: " + scenario);
            Collections.sort(copyScenarioElements, new Comparator<ILPScenarioElementResult>() {
                public int compare(final ILPScenarioElementResult object1, final ILPScenarioElementResult object2) {
                    return Integer.compare(object1.getOrder(), object2.getOrder());
                }
            });
            final ILPScenario copyScenario = new ILPScenario();
            copyScenario.setScenarioDefinition(scenario.getScenarioDefinition());
            copyScenario.setName(scenario.getName());
            copyScenario.setCreationDate(new Date());
            copyScenario.setStartDate(new Date());
            copyScenario.setDuration(scenario.getDuration());
            copyScenario.setStatus(ScenarioStatus.SCENARIO_STATUS_CREATED);
            if (playMode == ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED) {
                playMode = scenario.getPlayMode();
                if (playMode == ScenarioPlayMode.SCENARIO_PLAYMODE_FREE_CHOICE) {
                    playMode = ScenarioPlayMode.SCENARIO_PLAYMODE_EDITONLY;
                }
            }
            copyScenario.setPlayMode(playMode);

            final List<ILPScenarioElementResult> scenarioElementResults = new ArrayList<>();
            int order = 1;
            boolean isFirstElement = true;
            for (final ILPScenarioElementResult elemRes : copyScenarioElements) {
                final ILPScenarioElementResult copyElemRes = new ILPScenarioElementResult();
                copyElemRes.setOrder(order);
                copyElemRes.setScenario(copyScenario);
                copyElemRes.setScenarioElement(elemRes.getScenarioElement());
                copyElemRes.setProcessed(false);
                if (isFirstElement) {
                    copyElemRes.setCurrent(true);
                    isFirstElement = false;
                }
                scenarioElementResults.add(copyElemRes);
                ++order;
            }
            // The scenario row is created and refreshed before its results are inserted, so the
            // results can refer to its key.
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            ILPPersistenceManager.instance().getScenarioDao().create(copyScenario);
                            ILPPersistenceManager.instance().getScenarioDao().refresh(copyScenario);
                            ILPPersistenceManager.instance().getScenarioElementResultDao().create(scenarioElementResults);
                            setScenarioAsCurrent(copyScenario);
                        } catch (Exception e) {
                            logger.error("Could not copy scenario from db", e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            fetchCurrentScenario();
            String error = "Could not copy scenario: " + scenario;
            throw new ILPScenarioException(error, e);
        }
    }

    /**
     * Repeats a scenario with all of its element results, loaded from the database.
     */
    public void copyFullScenario(final ILPScenario scenario, ScenarioPlayMode playMode) throws ILPScenarioException {
        copyScenario(scenario, playMode, ILPCourseManager.instance().fetchAllElementResultsFromScenario(scenario));
    }

    /**
     * Makes the scenario current under the review-incorrect strategy and opens its first incorrect
     * result. Unlike startScenario, this changes neither the status nor any entry times.
     */
    public void reviewIncorrectFromScenario(final ILPScenario scenario) throws ILPScenarioException {
        try {
            if (scenario == null) {
                throw new ILPScenarioException("Could not review incorrect answers from scenario. scenario is null");
            }
            logger.info("Review incorrect answers from scenario: " + scenario);
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            reviewScenario(scenario, new ILPScenarioReviewIncorrectConfiguration());
                            fetchFirstIncorrectElementResultAsActiveElement();
                        } catch (Exception e) {
                            logger.error("Could not review scenario", e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            fetchCurrentScenario();
            String error = "Could not review incorrect answers from scenario: " + scenario;
            throw new ILPScenarioException(error, e);
        }
    }

    /**
     * Same as reviewIncorrectFromScenario, but with the review-all strategy, which is told whether
     * the scenario is an e-test, and starting at the result with order 1.
     */
    public void reviewAllFromScenario(final ILPScenario scenario) throws ILPScenarioException {
        try {
            if (scenario == null) {
                throw new ILPScenarioException("Could not review all answers from scenario. scenario is null");
            }
            logger.info("Review all answers from scenario: " + scenario);
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        try {
                            reviewScenario(scenario, new ILPScenarioReviewAllConfiguration(scenario.isETest()));
                            fetchFirstElementResultAsActiveElement();
                        } catch (Exception e) {
                            logger.error("Could not review all from scenario", e);
                            throw e;
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            fetchCurrentScenario();
            String error = "Could not review all answers from scenario: " + scenario;
            throw new ILPScenarioException(error, e);
        }
    }

    private void reviewScenario(ILPScenario scenario, ILPAbstractScenarioPlayModeStrategy playConfig) throws SQLException {
        setPlayConfiguration(playConfig);
        setScenarioAsCurrent(scenario);
    }

    /**
     * Ends play. If the strategy processes results, the last active result gets its processed flag
     * and the remaining time; if status handling applies, the scenario status is updated. Then the
     * active result and the strategy are cleared, and the profile's e-testing time is reset for
     * this scenario. Expects a strategy to be set, and errors are logged rather than thrown.
     */
    public void finishCurrentScenario(float additionalDuration, ScenarioStatus stateOnCompletion) {
        try {
            logger.info("Finish current scenario: " + getCurrentScenario());
            if (getPlayConfiguration().processElementResult()) {
                updateLastElement(getActiveElementResult(), additionalDuration);
            }
            if (handleScenarioStatus()) {
                updateFinishedScenarioStatus(getCurrentScenario(), stateOnCompletion);
            }
            setActiveElementResult(null);
            setPlayConfiguration(null);
            ILPProfileManager.instance().getCurrentProfile().setCurrentETestingTime(0, currentScenario);
        } catch (Exception e) {
            logger.error("Could not finish current scenario: " + getCurrentScenario(), e);
        }
    }

    /**
     * A scenario that reports isFinished gets a completion date and the finished status; otherwise
     * stateOnCompletion is used, or the running status when that is null.
     */
    private void updateFinishedScenarioStatus(final ILPScenario scenario, ScenarioStatus stateOnCompletion) {
        try {
            if (scenario == null) {
                throw new ILPScenarioException("Could not update scenario status. scenario is null");
            }
            if (scenario.isFinished()) {
                scenario.setCompletionDate(new Date());
                scenario.setStatus(ScenarioStatus.SCENARIO_STATUS_FINISHED);
            } else if (stateOnCompletion != null) {
                scenario.setStatus(stateOnCompletion);
            } else {
                scenario.setStatus(ScenarioStatus.SCENARIO_STATUS_RUNNING);
            }
            ILPPersistenceManager.instance().getScenarioDao().update(scenario);
        } catch (Exception e) {
            logger.error("Could not update scenario to finished state: " + scenario, e);
        }
    }

    /**
     * This and the two checks below return false when there is no active result or when reading
     * its element fails.
     */
    public boolean activeElementHasTopic() {
        try {
            if (hasActiveElementResult()) {
                return getActiveElementResult().getScenarioElement().hasTopic();
            }
        } catch (Exception e) {
            logger.warn("Could not check if active scenarioElementResult has a topic referenced: " + activeElementResult);
        }
        return false;
    }

    public boolean activeElementHasExercise() {
        try {
            if (hasActiveElementResult()) {
                return getActiveElementResult().getScenarioElement().hasExercise();
            }
        } catch (Exception e) {
            logger.warn("Could not check if active scenarioElementResult has an exercise referenced: " + activeElementResult);
        }
        return false;
    }

    public boolean activeElementHasResource() {
        try {
            if (hasActiveElementResult()) {
                return getActiveElementResult().getScenarioElement().hasResource();
            }
        } catch (Exception e) {
            logger.warn("Could not check if active scenarioElementResult has a resource referenced: " + activeElementResult);
        }
        return false;
    }

    /**
     * Null unless the active element references a topic; the exercise getter below works the same
     * way.
     */
    public ILPTopic getTopicOfActiveElementResult() {
        if (activeElementHasTopic()) {
            return getActiveElementResult().getScenarioElement().getTopic();
        }
        return null;
    }

    public ILPExercise getExerciseOfActiveElementResult() {
        if (activeElementHasExercise()) {
            return getActiveElementResult().getScenarioElement().getExercise();
        }
        return null;
    }

    /**
     * Both checks ask the play strategy for a neighbour of the active result's order, so they need
     * a strategy and an active result.
     */
    public boolean hasNextElementResult() {
        return fetchFollowingElementResult() != null;
    }

    public boolean hasPreviousElementResult() {
        return fetchPrecedingElementResult() != null;
    }

    /**
     * Navigation calls pass the seconds spent on the element being left; those seconds are added
     * to its result.
     */
    public ILPScenarioElementResult getNextElementResult(float additionalDuration) {
        ILPScenarioElementResult nextElementResult = fetchFollowingElementResult();
        return navigateToElementResult(nextElementResult, additionalDuration);
    }

    private ILPScenarioElementResult fetchFollowingElementResult() {
        return getPlayConfiguration().fetchFollowingElementResult(getCurrentScenario(), getActiveElementResult().getOrder());
    }

    public ILPScenarioElementResult getPreviousElementResult(float additionalDuration) {
        ILPScenarioElementResult previousElementResult = fetchPrecedingElementResult();
        return navigateToElementResult(previousElementResult, additionalDuration);
    }

    private ILPScenarioElementResult fetchPrecedingElementResult() {
        return getPlayConfiguration().fetchPrecedingElementResult(getCurrentScenario(), getActiveElementResult().getOrder());
    }

    /**
     * Moves to elementToShow and returns it, or returns null and stays put when there is no
     * target. When the strategy processes results, the result being left is closed and saved with
     * additionalDuration, and the target is flagged current with its first entry time. Otherwise,
     * as in reviews, only the cached pointer moves. On an error the previous active result is
     * returned.
     */
    public ILPScenarioElementResult navigateToElementResult(ILPScenarioElementResult elementToShow, float additionalDuration) {
        if (elementToShow == null) {
            return null;
        }
        try {
            if (getPlayConfiguration().processElementResult()) {
                processPreviousElementResult(getActiveElementResult(), additionalDuration);
                setupNextActiveElementResult(elementToShow);
            }
            // Set in both cases, so reviews can still move between results without writing to the
            // database.
            setActiveElementResult(elementToShow);
            return elementToShow;
        } catch (Exception e) {
            logger.error("Could not get navigate to element result from current scenario. elementToShow: " + elementToShow, e);
        }
        return getActiveElementResult();
    }

    /**
     * Unlike updateLastElement, this also clears the current flag, because another result becomes
     * current right afterwards.
     */
    private void processPreviousElementResult(ILPScenarioElementResult elemResult, float timeSpentOnElementInSeconds) {
        if (elemResult == null) {
            return;
        }
        handleElementProccessed(elemResult);
        elemResult.setCurrent(false);
        elemResult.increaseDuration(timeSpentOnElementInSeconds);
        persistProcessedElementResult(elemResult, timeSpentOnElementInSeconds);
    }

    /**
     * Same as processPreviousElementResult, but the current flag stays set.
     */
    private void updateLastElement(ILPScenarioElementResult elemResult, float timeSpentOnElementInSeconds) {
        if (elemResult == null) {
            return;
        }
        handleElementProccessed(elemResult);
        elemResult.increaseDuration(timeSpentOnElementInSeconds);
        persistProcessedElementResult(elemResult, timeSpentOnElementInSeconds);
    }

    /**
     * Elements without an exercise count as processed once they are left; exercise elements only
     * get the flag through storeResultOnActiveElementResult.
     */
    private void handleElementProccessed(ILPScenarioElementResult elemResult) {
        try {
            if (!elemResult.getScenarioElement().hasExercise()) {
                elemResult.setProcessed(true);
            }
        } catch (Exception e) {
            logger.error("Could not handle element processed", e);
        }
    }

    private void persistProcessedElementResult(ILPScenarioElementResult scenarioElementResult, float chosenTime) {
        try {
            ILPPersistenceManager.instance().getScenarioElementResultDao().update(scenarioElementResult);
            scenarioElementResult.getScenario().getScenarioDefinition().touchAndStore();
        } catch (SQLException e) {
            logger.error("Could not update current scenarioElementResult: " + scenarioElementResult);
        }
    }

    /**
     * The entry time is set only on the first visit, so returning to a result keeps its original
     * time. The result is stored and refreshed so the cached object matches the database.
     */
    private ILPScenarioElementResult setupNextActiveElementResult(ILPScenarioElementResult nextScenarioElementResult) throws SQLException {
        nextScenarioElementResult.setCurrent(true);
        if (nextScenarioElementResult.getEntryTime() == null) {
            nextScenarioElementResult.setEntryTime(new Date());
        }
        ILPPersistenceManager.instance().getScenarioElementResultDao().update(nextScenarioElementResult);
        ILPPersistenceManager.instance().getScenarioElementResultDao().refresh(nextScenarioElementResult);
        return nextScenarioElementResult;
    }

    /**
     * Requires a non-null definition; the lookup uses its key.
     */
    public ILPScenario getLatestScenario(ILPScenarioDefinition scenarioDefinition) {
        return getLatestScenarioWithDefinitionPK(scenarioDefinition.getPk());
    }

    public ILPScenario getLatestScenarioWithDefinitionPK(int pk) {
        return ILPCourseManager.instance().fetchLatestScenarioOfDefinitionByPk(pk);
    }

    /**
     * Writes the answer text and the processed flag onto the active result and refreshes it; the
     * answer-reading methods below parse this same text through the play strategy. Requires an
     * active result.
     */
    public void storeResultOnActiveElementResult(String result, boolean elementProcessed) throws SQLException {
        ILPScenarioElementResult scenarioElementResult = getActiveElementResult();
        scenarioElementResult.setResult(result);
        scenarioElementResult.setProcessed(elementProcessed);
        ILPPersistenceManager.instance().getScenarioElementResultDao().update(scenarioElementResult);
        ILPPersistenceManager.instance().getScenarioElementResultDao().refresh(getActiveElementResult());
    }

    public void storeRatingOnActiveElementResult(Float rating) throws SQLException {
        ILPScenarioElementResult scenarioElementResult = getActiveElementResult();
        scenarioElementResult.setRating(rating);
        ILPPersistenceManager.instance().getScenarioElementResultDao().update(scenarioElementResult);
        ILPPersistenceManager.instance().getScenarioElementResultDao().refresh(getActiveElementResult());
    }

    /**
     * The stored Float is unboxed, so a rating must exist; isActiveElementResultCorrect handles
     * the case where it does not.
     */
    public float getRatingOnActiveElementResult() {
        return getActiveElementResult().getRating();
    }

    /**
     * A missing rating counts as correct; otherwise only exactly 1 does, so 0.5 counts as
     * incorrect.
     */
    public boolean isActiveElementResultCorrect() {
        Float rating = getActiveElementResult().getRating();
        if (rating == null) {
            return true;
        }
        return rating == 1;
    }

    /**
     * Formatting and parsing of answers depend on the play strategy, which must be set.
     */
    public void formatExerciseAnswersToJSON(List<ILPAnswer> answers, ILPQuestion currentQuestion, JSONObject elementJsonAnswers) throws ILPScenarioException {
        getPlayConfiguration().formatExerciseAnswersToJSON(answers, currentQuestion, elementJsonAnswers);
    }

    public List<ILPAnswer> getAnswersFromJSON(ILPQuestion givenQuestion) {
        return getPlayConfiguration().getAnswersFromJSON(givenQuestion, getActiveElementResult().getResult());
    }

    public ILPTransientAnswer getSingleAnswerFromJSON(ILPQuestion question) {
        return getPlayConfiguration().getSingleAnswerFromJSON(question, getActiveElementResult().getResult());
    }

    public ILPTransientAnswer getSingleAnswerFromJSONByNumber(Integer answerNumber, ILPQuestion question) {
        return getPlayConfiguration().getSingleAnswerFromJSONByNumber(answerNumber, question, getActiveElementResult().getResult());
    }

    /**
     * The element's strategy does the loading. Unlike the other model methods here, which only
     * log, failures are logged and rethrown wrapped.
     */
    public void loadModelOfActiveElementResult(ScenarioElementController elemController) throws ILPScenarioException {
        try {
            if (hasActiveElementResult() && getActiveElementResult().getScenarioElement() != null) {
                getActiveElementResult().getScenarioElement().getElementStrategy().loadModel(elemController);
            }
        } catch (Exception e) {
            String error = "Could not load model of active element result: " + getActiveElementResult();
            logger.error(error, e);
            throw new ILPScenarioException(error, e);
        }
    }

    /**
     * Skipped when nothing is active or when the play strategy disables storing models.
     */
    public void storeModelOfActiveElementResult(ScenarioElementController elemController) {
        try {
            if (!hasActiveElementResult() || !getPlayConfiguration().storeModels()) {
                return;
            }
            getActiveElementResult().getScenarioElement().getElementStrategy().storeModel(elemController);
        } catch (Exception e) {
            logger.error("Could not store model of active element result: " + getActiveElementResult(), e);
        }
    }

    /**
     * Errors are logged, not thrown, even though the signature allows SystemException.
     */
    public void modelOfActiveElementResultDidFinishLoad(ScenarioElementController elemController) throws SystemException {
        try {
            if (!hasActiveElementResult()) {
                return;
            }
            getActiveElementResult().getScenarioElement().getElementStrategy().setupJS(elemController);
        } catch (Exception e) {
            logger.error("Could not setup js for model of active element result: " + getActiveElementResult(), e);
        }
    }

    /**
     * This and the following getters delegate to the element strategy and fall back to null, false
     * or an empty map when nothing is active or the call fails.
     */
    public AbstractCoreDataModel getModelOfActiveElementResult() {
        try {
            if (!hasActiveElementResult()) {
                return null;
            }
            return getActiveElementResult().getScenarioElement().getElementStrategy().getModel();
        } catch (Exception e) {
            logger.error("Could not get model of active element result: " + getActiveElementResult(), e);
        }
        return null;
    }

    public boolean isModelOfActiveElementResultFixedLayout() {
        try {
            if (!hasActiveElementResult()) {
                return false;
            }
            return getActiveElementResult().getScenarioElement().getElementStrategy().isModelFixedLayout();
        } catch (Exception e) {
            logger.error("Could not check if model of active element result is fixed Layout. elemRes: " + getActiveElementResult(), e);
        }
        return false;
    }

    public Map<String, Object> getEventRequestForActiveModel() {
        try {
            if (!hasActiveElementResult()) {
                return new HashMap<>();
            }
            return getActiveElementResult().getScenarioElement().getElementStrategy().getModelMapForEvent();
        } catch (Exception e) {
            logger.error("Could not get event request for model of active element result: " + getActiveElementResult(), e);
        }
        return new HashMap<>();
    }

    public ILPCourseDef getCourseDefOfActiveElementResult() {
        try {
            if (!hasActiveElementResult()) {
                return null;
            }
            return getActiveElementResult().getScenarioElement().getElementStrategy().getCourse();
        } catch (Exception e) {
            logger.error("Could not get courseDef for model of active element result: " + getActiveElementResult(), e);
        }
        return null;
    }

    public ILPIssueDef getIssueDefOfActiveElementResult() {
        try {
            if (!hasActiveElementResult()) {
                return null;
            }
            return getActiveElementResult().getScenarioElement().getElementStrategy().getIssue();
        } catch (Exception e) {
            logger.error("Could not get issueDef for model of active element result: " + getActiveElementResult(), e);
        }
        return null;
    }

    /**
     * Divides the active order by the number of results, clamps the ratio to 0 to 1 and returns it
     * as a percentage: order 3 of 10 gives 30. Errors give 0.
     */
    public float getRelativePositionOfActiveScenarioElement() {
        float percentage = 0;
        try {
            percentage = activeElementResult.getOrder() / (float) getCurrentScenario().getScenarioElementResults().size();
            percentage = Math.min(percentage, 1);
            percentage = Math.max(percentage, 0);
        } catch (Exception e) {
            logger.error("Could not calculate relative position of active element result: " + activeElementResult);
        }
        return percentage * 100f;
    }

    /**
     * Only the e-test strategy asks for an exit confirmation.
     */
    public boolean showExitDialog() {
        try {
            if (getPlayConfiguration() != null) {
                if (getPlayConfiguration() instanceof ILPETestConfiguration) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Could not check if exit dialog should be shown", e);
        }
        return false;
    }

    // Play Menu
    public ILPAbstractScenarioPlayModeStrategy getPlayConfiguration(ILPScenarioDefinition scenarioDef) throws ILPScenarioException {
        // The property text comes from the specification; if reading it fails, the strategy is
        // built with null.
        String prop = null;
        try {
            prop = scenarioDef.getScenarioSpecification().getProperty();
        } catch (Exception e) {
            logger.error("Could not get propertyJson from specification of scenarioDef: " + scenarioDef, e);
        }
        return getPlayConfigurationByModeWithProperty(scenarioDef.getPlayMode(), prop);
    }

    /**
     * Same as the definition variant, but uses the scenario's own play mode, which may differ from
     * the definition's.
     */
    public ILPAbstractScenarioPlayModeStrategy getPlayConfiguration(ILPScenario scenario) throws ILPScenarioException {
        String prop = null;
        try {
            prop = scenario.getScenarioDefinition().getScenarioSpecification().getProperty();
        } catch (Exception e) {
            logger.error("Could not get propertyJson from specification of scenario: " + scenario, e);
        }
        return getPlayConfigurationByModeWithProperty(scenario.getPlayMode(), prop);
    }

    /**
     * Maps a play mode to a new strategy built from the property text. Free choice, undefined and
     * any other mode without a case throw ILPScenarioException.
     */
    private ILPAbstractScenarioPlayModeStrategy getPlayConfigurationByModeWithProperty(ScenarioPlayMode scenarioPlayMode, String property) throws ILPScenarioException {
        switch (scenarioPlayMode) {
            case SCENARIO_PLAYMODE_FREE_CHOICE:
                break;
            case SCENARIO_PLAYMODE_EXAM:
                return new ILPScenarioExamConfiguration(property);
            case SCENARIO_PLAYMODE_EDITONLY:
                return new ILPScenarioEditOnlyConfiguration(property);
            case SCENARIO_PLAYMODE_CORRECTION:
                return new ILPScenarioCorrectionConfiguration(property);
            case SCENARIO_PLAYMODE_UNDEFINED:
                break;
            case SCENARIO_PLAYMODE_ETEST:
                return new ILPETestConfiguration(property);
            default:
                break;
        }
        throw new ILPScenarioException("Could not set PlayConfig based on received ScenarioPlayMode. playmode: " + scenarioPlayMode + " not supported for this operation");
    }

    private void setPlayConfigurationByMode(ILPScenario currentScenario) throws ILPScenarioException {
        setPlayConfiguration(getPlayConfiguration(currentScenario));
    }

    private ILPAbstractScenarioPlayModeStrategy getPlayConfiguration() {
        return playConfig;
    }

    public void setPlayConfiguration(ILPAbstractScenarioPlayModeStrategy playConfig) {
        this.playConfig = playConfig;
    }

    /**
     * True while any strategy is set, including during reviews.
     */
    public boolean isScenarioRunning() {
        return playConfig != null;
    }

    /**
     * Without a current scenario annotations are unrestricted; otherwise the current scenario's
     * definition decides.
     */
    public boolean markersAndAnnotationsAllowed() {
        if (getCurrentScenario() == null) {
            return true;
        }
        return getCurrentScenario().getScenarioDefinition().isAnnotatable();
    }

    /**
     * Each toggle needs both a strategy and the matching application feature. The solution toggle
     * has its own feature, while the correction-related checks share one.
     */
    public boolean loadExerciseWithCorrection() {
        if (getPlayConfiguration() != null && ILPBookHelper.hasApplicationFeatureAccess(FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)) {
            return getPlayConfiguration().showExercisesWithSolution();
        }
        return false;
    }

    public boolean solutionModeAllowed() {
        if (getPlayConfiguration() != null && ILPBookHelper.hasApplicationFeatureAccess(FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE)) {
            return getPlayConfiguration().toggleSolutionAllowed();
        }
        return false;
    }

    public boolean correctionModeAllowed() {
        if (getPlayConfiguration() != null && ILPBookHelper.hasApplicationFeatureAccess(FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)) {
            return getPlayConfiguration().toggleCorrectionAllowed();
        }
        return false;
    }

    /**
     * This and the similar checks below return false when nothing is being played.
     */
    public boolean showCorrectnessInOverlay() {
        if (getPlayConfiguration() == null) {
            return false;
        }
        return getPlayConfiguration().showCorrectnessInOverlay();
    }

    public boolean blockExternalLinks() {
        if (getPlayConfiguration() == null) {
            return false;
        }
        return getPlayConfiguration().blockExternalLinks();
    }

    public boolean showSolutionPriorToNavigation() {
        if (getPlayConfiguration() != null && ILPBookHelper.hasApplicationFeatureAccess(FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)) {
            return getPlayConfiguration().showSolutionBeforeNavigation();
        }
        return false;
    }

    public boolean abortScenarioWhenMaxDurationReached() {
        if (getPlayConfiguration() == null) {
            return false;
        }
        return getPlayConfiguration().abortScenarioAtMaxDuration();
    }

    public boolean blockToolbar() {
        if (getPlayConfiguration() == null) {
            return false;
        }
        return getPlayConfiguration().blockToolbar();
    }

    /**
     * Without a strategy the scenario status is handled; an error disables status handling.
     */
    public boolean handleScenarioStatus() {
        try {
            if (getPlayConfiguration() == null) {
                return true;
            }
            return getPlayConfiguration().handleScenarioStatus();
        } catch (Exception e) {
            logger.error("Could not check if scenario is in review mode", e);
        }
        return false;
    }

    /**
     * E-testing mode is taken to be on whenever the strategy blocks the toolbar.
     */
    public boolean isETestingMode() {
        return blockToolbar();
    }

    /**
     * Handles every issue of the course product that has exercise groups. For each group it builds
     * one temporary static e-test definition, exports its specification as XML to the course's
     * e-test folder, and deletes the temporary rows again. A YAML file describing all issues and
     * variants is written to the same folder at the end, and a report of the successful exports is
     * logged. A failing group is logged and skipped; other failures end the run.
     */
    public void generateScenarioSpecificationsByGroupAndCourse(ILPCourseProduct courseProduct) {
        // The iterator holds a database cursor and is closed in the outer finally.
        CloseableIterator<ILPIssueProduct> closableIssProdIterator = courseProduct.getIssueProducts().closeableIterator();
        List<String> scenarioDescriptions = new ArrayList<>();
        File filePathForExport = new File(ILPBaseTypes.getWorkspaceScenarioExportFolder() + "/etests/" + courseProduct.getCourseReference());
        try {
            // YAML layout: scenario_map holds a list with one map carrying language, course_id,
            // the optional prolog keys and etests, and each etest entry lists its variants.
            Map<String, Object> mapForYamlFile = new HashMap<>();
            List<Map<String, Object>> listForYamlFile = new ArrayList<>();
            mapForYamlFile.put("scenario_map", listForYamlFile);
            Map<String, Object> scenarioSpecMap = new LinkedHashMap<>();
            listForYamlFile.add(scenarioSpecMap);
            List<Map<String, Object>> issueSpecificationList = new ArrayList<>();
            scenarioSpecMap.put("etests", issueSpecificationList);
            String lang = courseProduct.getLanguageCode().toLowerCase();
            scenarioSpecMap.put("language", lang);
            scenarioSpecMap.put("course_id", courseProduct.getCourseIdentifier());
            while (closableIssProdIterator.hasNext()) {
                ILPIssueProduct issueProduct = closableIssProdIterator.next();
                List<ExerciseGroup> exerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(issueProduct.getIssue());
                if (exerciseGroups != null && !exerciseGroups.isEmpty()) {
                    Map<String, Object> issueSpecificationMap = new LinkedHashMap<>();
                    issueSpecificationList.add(issueSpecificationMap);
                    List<Map<String, Object>> scenarioSpecificationList = new ArrayList<>();
                    issueSpecificationMap.put("variants", scenarioSpecificationList);
                    String title = issueProduct.getTitle();
                    // etest_id is the number at the end of the title when there is one, otherwise
                    // the whole title.
                    String lastNumber = StringHelper.extractPostfixNumber(title);
                    if (StringUtils.isNotBlank(lastNumber)) {
                        issueSpecificationMap.put("etest_id", lastNumber);
                    } else {
                        issueSpecificationMap.put("etest_id", title);
                    }
                    // The table value is in minutes and is stored here in seconds: 8 minutes gives
                    // 480. An issue missing from the table yields the text "null", which is not
                    // parsable, so the value becomes 0.
                    Float durationCE = convertDurationFromString(String.valueOf(getDuration(issueProduct.getIssueIdentifier())));
                    issueSpecificationMap.put("max_duration", Math.round(durationCE));
                    issueSpecificationMap.put("issue_id", issueProduct.getIssueIdentifier());
                    String prologName = ILPBaseSettingsHelper.instance().getExportScenarioSpecificationByGroupPrologName();
                    ILPTopic prolog = getPrologTopic(issueProduct.getIssue(), prologName);
                    // The prolog keys are written only once, from the first issue whose course
                    // yields a prolog topic.
                    if (prolog != null && scenarioSpecMap.get("prolog_issue_id") == null) {
                        scenarioSpecMap.put("prolog_issue_id", prolog.getIssue().getIssueId());
                        scenarioSpecMap.put("prolog_issue_reference", prolog.getIssue().getReference());
                        scenarioSpecMap.put("prolog_topic_access_path", prolog.getAccessPath());
                        scenarioSpecMap.put("prolog_topic_title", prolog.getTitle());
                        scenarioSpecMap.put("prolog_topic_order", prolog.getOrder());
                        scenarioSpecMap.put("prolog_topic_level", prolog.getLevel());
                    }

                    // Variant numbers restart at 1 for each issue and advance only for groups that
                    // get as far as setting the description.
                    int variantNumber = 1;
                    for (ExerciseGroup group : exerciseGroups) {
                        try {
                            logger.info("Generate ScenarioSpecification for Issue: " + issueProduct.getIssueIdentifier() + ", ExerciseGroup: " + group);
                            Map<String, Object> scenarioSpecMapSaved = new HashMap<>();
                            ILPScenarioDefinition scenarioDefinition = new ILPScenarioDefinition();
                            scenarioDefinition.setType(ScenarioType.SCENARIO_TYPE_STATIC);
                            ScenarioModelContent exerciseModelContent = ScenarioModelContent.SCENARIO_MODELCONTENT_EXERCISE;
                            scenarioDefinition.addModelContent(exerciseModelContent);
                            String scenarioName = issueProduct.getTitle();
                            String scenarioDescription = issueProduct.getTitle();
                            Float intDuration = getDuration(issueProduct.getIssueIdentifier());
                            String strDuration = String.valueOf(intDuration);
                            String scenarioPlayMode = String.valueOf(ScenarioPlayMode.SCENARIO_PLAYMODE_ETEST.getCode());
                            boolean scenarioAnnotatable = false;
                            boolean loadSaveOnScenario = true;
                            // Both play-mode-changeable and annotatable are passed false, and the
                            // duration is the minute value from the table.
                            createNewDefinition(scenarioDefinition, scenarioName, scenarioDescription, scenarioAnnotatable,
                                    strDuration, scenarioPlayMode, scenarioAnnotatable, loadSaveOnScenario);
                            scenarioDefinition.addCourseObject(courseProduct.getCourse());
                            Object[] exercises = ILPCourseManager.instance().fetchAllExercisesFromIssueAndExerciseGroup(issueProduct.getIssue(), group).toArray();
                            // Adds the group's exercises; failures inside are shown as warnings
                            // rather than thrown.
                            addModelsArrayToScenarioDef(scenarioDefinition, exercises);
                            if (prolog != null) {
                                Object[] prologTopic = new Object[1];
                                prologTopic[0] = prolog;
                                // The prolog topic, with any hidden topics under it, is added
                                // after the exercises. The first topic element in the definition's
                                // element collection is then flagged deleted, so it leaves the
                                // element list, and is promoted to prolog.
                                addModelsArrayToScenarioDef(scenarioDefinition, prologTopic);
                                Collection<ILPScenarioElement> elements = scenarioDefinition.getScenarioElements();
                                // get first element of type topic and set it as prolog
                                ILPScenarioElement prologScenarioElement = null;
                                for (ILPScenarioElement scenarioElement : elements) {
                                    if (scenarioElement.hasTopic()) {
                                        prologScenarioElement = scenarioElement;
                                        prologScenarioElement.setDeleted(true);
                                        ILPPersistenceManager.instance().getScenarioElementDao().update(prologScenarioElement);
                                        break;
                                    }
                                }
                                updateDefinitionProlog(scenarioDefinition, prologScenarioElement.getPk());
                            }
                            // The description is the language prefix followed by the variant
                            // number, so the second group of an issue gets the prefix and 2.
                            ILPScenarioSpecification scenarioSpecification = scenarioDefinition.getScenarioSpecification();
                            String langPrefix = getVarianPrefix(lang);
                            String scenarioSpecDescription = new StringBuilder().append(langPrefix).append(variantNumber++).toString();
                            scenarioSpecification.setDescription(scenarioSpecDescription);
                            // Identifiers containing CE are built from the issue identifier, the
                            // last character of the group's localized plural name, and the
                            // language code: issue I, a plural name ending in A and language de
                            // give IA_de. All others combine the course identifier, course
                            // reference, issue identifier, etest id and group code.
                            if (issueProduct.getIssueIdentifier().contains("CE")) {
                                String scenarioSpecId = new StringBuilder()
                                        .append(issueProduct.getIssueIdentifier())
                                        .append(group.localizedPluralName().substring(group.localizedPluralName().length() - 1))
                                        .append('_').append(issueProduct.getCourseProduct().getLanguageCode()).toString();
                                logger.info("new identifier: " + scenarioSpecId);
                                scenarioSpecification.setId(scenarioSpecId);
                            } else {
                                String tempId = String.format("%s_%s_%s_scenario-%s_%s", courseProduct.getCourseIdentifier(),
                                        courseProduct.getCourseReference(),
                                        issueProduct.getIssueIdentifier(),
                                        StringUtils.isNotBlank(lastNumber) ? lastNumber : title, group.getCode());
                                logger.info("scenario identifier: " + tempId);
                                scenarioSpecification.setId(tempId);
                            }
                            // The file name joins the course reference, the issue key and the
                            // group name with underscores and ends in .xml.
                            String fileName = courseProduct.getCourseReference() + "_" + issueProduct.getIssue().getIssueId() + "_" + group.name() + ".xml";
                            File file = new File(filePathForExport, fileName);
                            ILPScenarioExporter xmlExporter = new ILPScenarioExporter();
                            // Encryption is skipped for these exports.
                            xmlExporter.setSkipEncryption(true);
                            xmlExporter.exportScenarioSpecification(scenarioSpecification, file, true);
                            scenarioSpecMapSaved.put("etest_variant", group.getCode());
                            scenarioSpecMapSaved.put("scenario_reference", scenarioSpecification.getId());
                            scenarioSpecificationList.add(scenarioSpecMapSaved);
                            scenarioDescriptions.add("Successfully create ScenarioSpecification: " + scenarioSpecification.getId() + ", exported to: " + file);
                            // deleteScenarioDefinitionFromDatabase keeps the specification, so it
                            // is deleted separately right after.
                            deleteScenarioDefinitionFromDatabase(scenarioDefinition);
                            ILPPersistenceManager.instance().getScenarioSpecificationDao().delete(scenarioSpecification);
                        } catch (Exception scenarioSpecCreationError) {
                            logger.error("Could not create and export scenario specification for issue: " + issueProduct.getIssue() + ", and exerciseGroup: " + group, scenarioSpecCreationError);
                        }
                    }
                }
            }

            // Written even when no group succeeded; an IO error is logged and the writer is closed
            // in the finally block.
            Yaml yaml = new Yaml();
            FileWriter writerToYaml = null;
            String pathToYaml = null;
            try {
                pathToYaml = "scenario_map.yaml";
                writerToYaml = new FileWriter(new File(filePathForExport, pathToYaml));
                yaml.dump(mapForYamlFile, writerToYaml);
                logger.info("Successfully created yaml file.. ");
            } catch (IOException e) {
                logger.error("Could not write yaml file to: " + pathToYaml, e);
            } finally {
                if (writerToYaml != null) {
                     writerToYaml.close();
                }
            }
        } catch (Exception e) {
            logger.error("Could not export generated scenarioSpecifications for courseProduct: " + courseProduct, e);
        } finally {
            if (closableIssProdIterator != null) {
                closableIssProdIterator.closeQuietly();
            }
        }
        if (!scenarioDescriptions.isEmpty()) {
            logger.info("========================== EXPORT REPORT ================================");
            for (String desc : scenarioDescriptions) {
                logger.info(desc);
            }
            logger.info("=========================================================================");
        }
    }

    /**
     * Searches every issue of the given issue's course, matched by course id and reference, for a
     * topic with the configured title, and returns the first hit. Returns null with a warning when
     * none is found.
     */
    private ILPTopic getPrologTopic(ILPIssueDef issueDef, String topicName) {
        ILPTopic prologTopic = null;
        try {
            List<ILPIssueDef> issueList = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference());
            for (ILPIssueDef issue : issueList) {
                prologTopic = ILPCourseManager.instance().fetchTopicWithTitle_issue(topicName, issue);
                if (prologTopic != null) {
                    break;
                }
            }
        } catch (PersistenceException pe) {
            logger.error("Could not fetch prolog topic with name: " + topicName, pe);
        }
        if (prologTopic == null) {
            logger.warn("Could not find prolog topic with name: " + topicName);
        }
        return prologTopic;
    }

    /**
     * Fixed table of durations in minutes, keyed by issue identifier; unknown identifiers return
     * null.
     */
    private Float getDuration(String issue) {
        try {
            Map<String, Float> issueDuration = new HashMap<>();
            issueDuration.put("SBKT00", 8f);
            issueDuration.put("SBKT02", 8f);
            issueDuration.put("SBKT03", 8f);
            issueDuration.put("CE100", 15f);
            issueDuration.put("CE101", 30f);
            issueDuration.put("CE102", 15f);
            issueDuration.put("CE103", 15f);
            issueDuration.put("CE104", 30f);
            issueDuration.put("CE105", 30f);
            issueDuration.put("CE106", 15f);
            issueDuration.put("CE107", 30f);
            issueDuration.put("CE108", 15f);
            issueDuration.put("CE109", 15f);
            issueDuration.put("CE110", 30f);

            return issueDuration.get(issue);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * French courses get one prefix, and every other language gets the other.
     */
    private String getVarianPrefix(String lang) {
        if ("fr".equals(lang)) {
            return "Questions ";
        } else {
            return "Aufgaben ";
        }
    }

    private boolean validateScenarioDefinition(ILPScenarioDefinition scenarioDef) {
        return true;
    }

}
