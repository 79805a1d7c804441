/*
 * Imports scenario XML into the persistence layer: one specification, plus an optional definition
 * with its rule, elements, scenarios, prologs, epilogs and element results. Input can be raw
 * bytes, a file loaded through the base importer with optional DES decryption, or a zip archive
 * holding a scenario_ entry and userTopic_ folders. Each path loads the root element, checks that
 * the required courses and issues are fully loaded, and parses and persists the specification. The
 * definition subtree is parsed only when the specification asks for auto creation or the caller
 * requests it. The encrypter, user and course fields are per-instance settings, so set them before
 * importing.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes.ContentState;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenario.ScenarioStatus;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioPlayMode;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioType;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElement.ScenarioElementType;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification.ILPScenarioRequirement;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Records are looked up by id before they are created, so importing the same XML again updates the
 * existing rows rather than adding new ones. The user field can be filled in during an import and
 * is then reused by later imports on the same instance.
 */
public class ILPScenarioImporter extends ILPAbstractModelImporter {
    private static ILogger logger = ILPLogManager.getLogger(ILPScenarioImporter.class);

    /**
     * Passed to loadDocumentFromPath for file input only; byte input is parsed as plain UTF-8 and
     * never uses it. It is null until set, or until the first file load fetches the cloud
     * encrypter.
     */
    private DESEncrypter desEncrypter;
    /**
     * Owner for newly created specifications, used only when user is null.
     */
    private ILPCourseDef course;
    /**
     * Preferred owner for newly created specifications. If both user and course are null,
     * parseSpecificationElement stores the current profile's user here.
     */
    private ILPUser user;
    /**
     * When true, file loading does not fetch the cloud encrypter, so whatever desEncrypter holds,
     * even null, is passed on unchanged.
     */
    private boolean skipCloudEncryption = false;

    /**
     * Bytes are decoded as UTF-8 without decryption. forceImport becomes
     * forceScenarioDefinitionImport, so the definition can be parsed even when requirements are
     * missing.
     */
    public ILPScenarioSpecification importScenarioSpecification(byte[] scenarioData, boolean createScenarioDefinition,
            boolean forceImport) {
        GDataXMLElement scenarioRootElement = loadScenarioRootElement(scenarioData);
        return importScenarioSpecification(scenarioRootElement, createScenarioDefinition, forceImport);
    }

    /**
     * File variant; it never forces the definition import past missing requirements.
     */
    public ILPScenarioSpecification importScenarioSpecification(File scenarioFile, boolean createScenarioDefinition) {
        GDataXMLElement scenarioRootElement = loadScenarioRootElement(scenarioFile);
        return importScenarioSpecification(scenarioRootElement, createScenarioDefinition, false);
    }

    /**
     * Returns false when the file is missing or cannot be parsed, because requirementsInstalled
     * treats a null root as not installed.
     */
    public boolean hasRequirementsInstalled(File scenarioFile) {
        GDataXMLElement scenarioRootElement = loadScenarioRootElement(scenarioFile);
        return requirementsInstalled(scenarioRootElement);
    }

    /**
     * Returns false for unparseable bytes, for the same reason as the file variant.
     */
    public boolean hasRequirementsInstalled(byte[] scenarioData) {
        GDataXMLElement scenarioRootElement = loadScenarioRootElement(scenarioData);
        return requirementsInstalled(scenarioRootElement);
    }

    /**
     * Returns an empty list, not null, when the file cannot be loaded.
     */
    public List<ILPScenarioRequirement> getRequirements(File scenarioFile) {
        GDataXMLElement scenarioRootElement = loadScenarioRootElement(scenarioFile);
        return getRequirements(scenarioRootElement);
    }

    /**
     * Returns an empty list when the bytes cannot be parsed as XML.
     */
    public List<ILPScenarioRequirement> getRequirements(byte[] scenarioData) {
        GDataXMLElement scenarioRootElement = loadScenarioRootElement(scenarioData);
        return getRequirements(scenarioRootElement);
    }

    /**
     * Import scenario defintion, scenario and scenario element
     */
    public ILPScenarioSpecification importScenarioSpecification(GDataXMLElement scenarioRootElement,
            boolean createScenarioDefinition, boolean forceScenarioDefinitionImport) {

        // A null root means loading failed and was already logged by the loader.
        if (scenarioRootElement == null) {
            return null;
        }

        // Requirements are evaluated first, but the specification is still parsed and persisted
        // below even when they are missing; only the definition step depends on this flag.
        boolean hasAllRequiredEBooksInstalled = requirementsInstalled(scenarioRootElement);

        // parse specification
        GDataXMLElement scenarioSpecificationNode = null;
        ILPScenarioSpecification scenarioSpecification = null;
        try {
            // Any exception is caught here, including a root with no specification child, and the
            // whole import returns null. A null from parseSpecificationElement, for a blank id or
            // name, is not an exception and passes through.
            scenarioSpecificationNode = scenarioRootElement.elementsForName("specification").get(0);
            scenarioSpecification = parseSpecificationElement(scenarioSpecificationNode);
        } catch (Exception e) {
            logger.error("Could not create ScenarioSpecification from element: " + scenarioSpecificationNode, e);
            return null;
        }

        // Missing requirements without force return the already persisted specification and skip
        // the definition subtree.
        if (!hasAllRequiredEBooksInstalled && !forceScenarioDefinitionImport) {
            return scenarioSpecification;
        }

        // Covers a blank id or name, which yields null. A specification marked deleted is returned
        // without touching its definition.
        if (scenarioSpecification == null || scenarioSpecification.isDeleted()) {
            return scenarioSpecification;
        }

        // parse definition
        boolean autocreateScenario = scenarioSpecification.getAutoCreate();
        // autoCreate defaults to true in parseSpecificationElement. With no autoCreate attribute,
        // the definition is parsed even when createScenarioDefinition is false; only an explicit
        // false combined with a false argument skips it.
        if (autocreateScenario || createScenarioDefinition) {
            GDataXMLElement scenarioDefinitionNode = null;
            try {
                // A specification without a definition child is returned unchanged. Only the first
                // definition child is used.
                if (scenarioSpecificationNode.elementsForName("definition").size() > 0) {
                    scenarioDefinitionNode = scenarioSpecificationNode.elementsForName("definition")
                            .get(0);
                    parseDefinitionAndElementsOrRule(scenarioDefinitionNode, scenarioSpecification);
                }
            } catch (SQLException e) {
                logger.error("Could not create scenario definition for element: " + scenarioDefinitionNode, e);
                return null;
            }
        }
        return scenarioSpecification;

    }

    /**
     * Unpacks the archive into a fresh temp directory, imports the user topics and then the
     * scenario, and always deletes the directory afterwards. Missing requirements are reported
     * through ILPScenarioImportRequirementsException. IO, persistence and SQL failures are wrapped
     * in ILPScenarioImportException.
     */
    public ILPScenarioSpecification importScenarioZipFile(File scenarioZipFileToImport)
            throws ILPScenarioImportRequirementsException, ILPScenarioImportException {

        File zipTmpDir = null;
        try {
            zipTmpDir = Files.createTempDirectory("~scenario-import").toFile();
            UnZip.unzip(scenarioZipFileToImport, zipTmpDir);

            // Only top-level names are inspected. If several entries start with scenario_, the
            // last one in the order File.list returns wins.
            String[] zipFiles = zipTmpDir.list();
            File scenarioFileToImport = null;
            List<File> userTopicsToImport = new ArrayList<File>();
            for (String name : zipFiles) {
                if (name.startsWith("scenario_")) {
                    scenarioFileToImport = new File(zipTmpDir, name);
                } else if (name.startsWith("userTopic_")) {
                    userTopicsToImport.add(new File(zipTmpDir, name));
                } else {
                    // Entries that are neither scenario_ nor userTopic_ are ignored and only
                    // logged.
                    logger.warn("File to import currently not supported: " + name);
                }
            }

            // Null when no scenario_ entry exists, because loadScenarioRootElement returns null
            // for a null file.
            GDataXMLElement scenarioRootElement = loadScenarioRootElement(scenarioFileToImport);
            if (scenarioRootElement == null) {
                // FileNotFoundException is an IOException, so the catch below wraps it in
                // ILPScenarioImportException.
                throw new FileNotFoundException("No readable scenario file in: " + scenarioZipFileToImport);
            }
            // Checked before any user topic is imported, so an archive with missing requirements
            // writes nothing.
            boolean hasRequirementsInstalled = requirementsInstalled(scenarioRootElement);
            if (!hasRequirementsInstalled) {
                List<ILPScenarioRequirement> requirements = getRequirements(scenarioRootElement);
                logger.warn("User has not all required ebooks for the scenario installed. Skip installation.");
                // Not caught by the multi-catch below, so it reaches the caller unwrapped; the
                // finally block still removes the temp directory.
                throw new ILPScenarioImportRequirementsException(requirements);
            }

            // Each userTopic_ entry is treated as a folder holding an XML file named after the
            // folder and an optional UserData subfolder.
            ILPUserTopicImporter userTopicImporter = new ILPUserTopicImporter();
            for (File userTopicFile : userTopicsToImport) {
                File userTopicXmlFile = new File(userTopicFile, userTopicFile.getName() + ".xml");

                File userDataFile = new File(userTopicFile, "UserData");
                // UserData is copied into the workspace user data folder before the topic XML is
                // imported.
                if (userDataFile.exists()) {
                    FileHelper.copyItemAtPath_targetPath(userDataFile.getAbsolutePath(),
                            ILPBaseTypes.getWorkspaceUserDataFolder().getAbsolutePath());
                }
                userTopicImporter.importSingleUserTopic(userTopicXmlFile.getAbsolutePath());
            }
            // Requirements already passed, so with createScenarioDefinition true the definition
            // subtree is always parsed if present.
            return importScenarioSpecification(scenarioRootElement, true, false);

        } catch (IOException | PersistenceException | SQLException e) {
            throw new ILPScenarioImportException(e);
        } finally {
            // Runs on success and on every exception path. The null check covers a failure in
            // createTempDirectory itself.
            if (zipTmpDir != null) {
                FileHelper.deleteDirectory(zipTmpDir);
            }
        }
    }

    /**
     * Parse failures are logged and give null, which every caller treats as "no scenario".
     */
    private GDataXMLElement loadScenarioRootElement(byte[] data) {
        GDataXMLDocument doc;
        try {
            doc = new GDataXMLDocument(new String(data, StandardCharsets.UTF_8));
            return doc.getRootElement();
        } catch (GDataXMLException e) {
            logger.error("Could not load root elemenet for scenarioSpecification from data: ", e);
        }
        return null;
    }

    /**
     * Null is returned, and only a warning logged, for a null or missing file. Zip import depends
     * on this when the archive has no scenario_ entry.
     */
    private GDataXMLElement loadScenarioRootElement(File scenarioFile) {
        if (scenarioFile == null || !scenarioFile.exists()) {
            logger.warn("Load scenarioRootElement failed. FilePath is null or file does not exist. ");
            return null;
        }

        // Lazy fetch. Once assigned, the encrypter stays in the field and is reused for every
        // later file load on this instance.
        if (desEncrypter == null && !skipCloudEncryption) {
            desEncrypter = ILPBookSettingsHelper.instance().cloudDESEncrypter();
        }

        // The base importer's null result, for a load failure, is passed on as a null root.
        GDataXMLDocument xmlDocument = super.loadDocumentFromPath(scenarioFile.getAbsolutePath(), desEncrypter);
        if (xmlDocument == null) {
            return null;
        }
        return xmlDocument.getRootElement();
    }

    /**
     * Uses the first requirements child of the root and returns its requirement children. The root
     * must contain a requirements element.
     */
    private List<GDataXMLElement> getRequirmentsElementsFromRootElement(GDataXMLElement scenarioRootElement) {
        GDataXMLElement requirementsElement = scenarioRootElement.elementsForName("requirements")
                .get(0);
        return requirementsElement.elementsForName("requirement");
    }

    /**
     * Builds one requirement per requirement element and returns an empty list only for a null
     * root. Missing attributes become empty strings, not null.
     */
    private List<ILPScenarioRequirement> getRequirements(GDataXMLElement scenarioRootElement) {
        List<ILPScenarioRequirement> scenarioRequirements = new ArrayList<ILPScenarioRequirement>();
        if (scenarioRootElement == null) {
            return scenarioRequirements;
        }
        List<GDataXMLElement> reqirmentsElements = getRequirmentsElementsFromRootElement(scenarioRootElement);
        for (GDataXMLElement item : reqirmentsElements) {
            String type = item.attributeForName_defaultValue("type", "");
            String mandantId = item.attributeForName_defaultValue("mandantIdentifier", "");
            String courseId = item.attributeForName_defaultValue("courseId", "");
            String courseTitle = item.attributeForName_defaultValue("courseTitle", "");
            String courseReference = item.attributeForName_defaultValue("courseReference", "");
            String issueId = item.attributeForName_defaultValue("issueId", "");
            String issueReference = item.attributeForName_defaultValue("issueReference", "");
            String issueTitle = item.attributeForName_defaultValue("issueTitle", "");
            // The constructor takes courseReference before courseTitle, which differs from the
            // order the attributes are read above.
            ILPScenarioRequirement scenarioRequirement = new ILPScenarioRequirement(type, mandantId, courseId,
                    courseReference, courseTitle, issueId, issueReference, issueTitle);
            scenarioRequirements.add(scenarioRequirement);
        }
        return scenarioRequirements;
    }

    /**
     * Reads the specification attributes, finds or creates the specification by id, overwrites its
     * fields and persists it. deleted defaults to false, while autoCreate and active default to
     * true.
     */
    private ILPScenarioSpecification parseSpecificationElement(GDataXMLElement specElement) throws SQLException {
        String id = specElement.attributeForName_defaultValue("id", null);
        boolean deleted = specElement.attributeBooleanNumberForName_defaultValue("deleted", false);
        String name = specElement.attributeForName_defaultValue("name", null);
        String description = specElement.attributeForName_defaultValue("description", null);
        String property = specElement.attributeForName_defaultValue("property", null);
        // Returns null before any lookup or write, so nothing is persisted for a specification
        // with no id or name.
        if (StringHelper.isBlank(id) || StringHelper.isBlank(name)) {
            logger.error("Could not create scenarioSpecification id or name empty.");
            return null;
        }
        boolean autoCreate = specElement.attributeBooleanNumberForName_defaultValue("autoCreate", true);
        boolean active = specElement.attributeBooleanNumberForName_defaultValue("active", true);

        Date creationDate = specElement.attributeDateForName_defaultValue("creationDate", null);

        // An existing specification is updated in place and keeps its original owner; the owner
        // choice below applies only to new ones.
        ILPScenarioSpecification scenarioSpecification = ILPCourseManager.instance()
                .fetchScenarioSpecificationById(id);
        if (scenarioSpecification == null) {
            // Owner precedence is user, then course, then the current profile's user. That last
            // one is stored in the user field, so later imports on this instance use it directly.
            if (user != null) {
                scenarioSpecification = new ILPScenarioSpecification(id, user);
            } else if (course != null) {
                scenarioSpecification = new ILPScenarioSpecification(id, course);
            } else {
                user = ILPProfileManager.instance().getCurrentProfile().getCurrentUser();
                scenarioSpecification = new ILPScenarioSpecification(id, user);
            }
        }

        scenarioSpecification.setDeleted(deleted);
        scenarioSpecification.setName(name);
        scenarioSpecification.setDescription(description);
        scenarioSpecification.setAutoCreate(autoCreate);
        scenarioSpecification.setActive(active);
        scenarioSpecification.setCreationDate(creationDate);
        scenarioSpecification.setProperty(property);
        // lastSync is set to the current time on every import, even when the other values are
        // unchanged.
        scenarioSpecification.setLastSync(new DateTime());
        ILPPersistenceManager.instance().getScenarioSpecificationDao().createOrUpdate(scenarioSpecification);
        return scenarioSpecification;
    }

    /**
     * Reads the definition attributes with defaults: active true, type undefined, modelContent 0,
     * play mode undefined, playModeChangeable true, maxDuration null, annotatable false,
     * loadsaveanswers true. It then persists the definition, links it to the specification and
     * parses the child nodes.
     */
    private void parseDefinitionAndElementsOrRule(GDataXMLElement scenarioDefinitionNode,
            ILPScenarioSpecification scenarioSpecification) throws SQLException {

        Boolean active = true;
        active = scenarioDefinitionNode.attributeBooleanNumberForName_defaultValue("active", active);

        int typeCode = ScenarioType.SCENARIO_TYPE_UNDEFINED.getCode();
        typeCode = scenarioDefinitionNode.attributeIntegerNumberForName_defaultValue("type", typeCode);

        int modelContent = 0;
        modelContent = scenarioDefinitionNode.attributeIntForName_defaultValue("modelContent", modelContent);

        int playModeCode = ScenarioPlayMode.SCENARIO_PLAYMODE_UNDEFINED.getCode();
        playModeCode = scenarioDefinitionNode.attributeIntegerNumberForName_defaultValue("playMode", playModeCode);

        boolean playModeChangeable = true;
        playModeChangeable = scenarioDefinitionNode.attributeBooleanNumberForName_defaultValue("playModeChangeable", playModeChangeable);

        Float maxDuration = scenarioDefinitionNode.attributeFloatForName_defaultValue("maxDuration", null);

        boolean annotatble = false;
        annotatble = scenarioDefinitionNode.attributeBooleanNumberForName_defaultValue("annotatable", annotatble);

        boolean loadSaveAnswersOnScenario = true;
        loadSaveAnswersOnScenario = scenarioDefinitionNode.attributeBooleanNumberForName_defaultValue("loadsaveanswers", loadSaveAnswersOnScenario);

        // The specification's existing definition is reused, so a reimport overwrites its fields
        // instead of creating a second one.
        ILPScenarioDefinition scenarioDefinition = scenarioSpecification.getScenarioDefinition();
        if (scenarioDefinition == null) {
            scenarioDefinition = new ILPScenarioDefinition();
        }
        // Codes map to enum values through get. A missing type attribute gives
        // SCENARIO_TYPE_UNDEFINED, so no rule is parsed for it.
        ScenarioType type = ScenarioType.get(typeCode);
        ScenarioPlayMode playMode = ScenarioPlayMode.get(playModeCode);

        scenarioDefinition.setActive(active);
        scenarioDefinition.setType(type);
        scenarioDefinition.setModelContent(modelContent);
        scenarioDefinition.setPlayMode(playMode);
        scenarioDefinition.setPlayModeChangeable(playModeChangeable);
        scenarioDefinition.setMaxDuration(maxDuration);
        scenarioDefinition.setAnnotatable(annotatble);
        scenarioDefinition.setLoadSaveAnswersOnScenario(loadSaveAnswersOnScenario);
        // The definition is persisted before it is assigned to the specification, so the
        // specification update below refers to a stored definition.
        ILPPersistenceManager.instance().getScenarioDefinitionDao().createOrUpdate(scenarioDefinition);

        scenarioSpecification.setScenarioDefinition(scenarioDefinition);
        ILPPersistenceManager.instance().getScenarioSpecificationDao().update(scenarioSpecification);

        // Parse rule for dynamic scenario
        if (type == ScenarioType.SCENARIO_TYPE_DYNAMIC) {
            parseRuleOfDynamicScenario(scenarioDefinitionNode, scenarioDefinition);
        }
        parseElementsOfScenarioDefinition(scenarioDefinitionNode, scenarioDefinition);
        parseScenarioOfScenarioDefinition(scenarioDefinitionNode, scenarioDefinition);

        // Runs last, after elements and scenarios for this definition have been written.
        ILPScenarioManager.getInstance().rebuildDependentRelation(scenarioDefinition);
    }

    /**
     * Imports each scenario child of the definition. A failure in one scenario is logged and the
     * loop moves on to the next.
     */
    private void parseScenarioOfScenarioDefinition(GDataXMLElement scenarioDefinitionNode,
            ILPScenarioDefinition scenarioDefinition) {
        List<GDataXMLElement> scenarios = scenarioDefinitionNode.elementsForName("scenario");
        if (scenarios == null || scenarios.isEmpty()) {
            return;
        }

        for (GDataXMLElement scenarioNode : scenarios) {
            try {
                String id = scenarioNode.attributeForName_defaultValue("id", null);
                // A scenario without an id is skipped silently, with no log entry.
                if (StringHelper.isBlank(id)) {
                    continue;
                }
                String name = scenarioNode.attributeForName_defaultValue("name", "");
                Date startDate = scenarioNode.attributeDateForName_defaultValue("startDate", null);
                Date creationDate = scenarioNode.attributeDateForName_defaultValue("creationDate", null);
                Date completionDate = scenarioNode.attributeDateForName_defaultValue("completionDate", null);
                Float duration = scenarioNode.attributeFloatForName_defaultValue("duration", null);
                // Missing playMode and status fall back to code 0 and are mapped through the
                // enums' get methods.
                Integer playMode = scenarioNode.attributeIntegerNumberForName_defaultValue("playMode", 0);
                Integer status = scenarioNode.attributeIntegerNumberForName_defaultValue("status", 0);
                boolean loadSaveAnswersOnScenario = scenarioNode.attributeBooleanNumberForName_defaultValue("loadsaveanswers", true);

                // Found by id and updated, or created if absent.
                ILPScenario scenario = ILPCourseManager.instance().fetchScenarioById(id);
                if (scenario == null) {
                    scenario = new ILPScenario(id);
                }
                scenario.setName(name);
                scenario.setStartDate(startDate);
                scenario.setCreationDate(creationDate);
                scenario.setCompletionDate(completionDate);
                scenario.setDuration(duration);
                scenario.setPlayMode(ScenarioPlayMode.get(playMode));
                scenario.setStatus(ScenarioStatus.get(status));
                scenario.setLoadSaveAnswersOnScenario(loadSaveAnswersOnScenario);

                // The scenario is linked and persisted first, because prolog, epilog and results
                // each update or reference it.
                scenario.setScenarioDefinition(scenarioDefinition);
                ILPPersistenceManager.instance().getScenarioDao().createOrUpdate(scenario);

                parsePrologOfScenarioElement(scenarioNode, scenario);
                parseEpilogOfScenarioElement(scenarioNode, scenario);
                parseElementResultsOfScenarioElement(scenarioNode, scenario);

            } catch (Exception e) {
                logger.error("Could not create scenario from scenarioElement: " + scenarioNode, e);
            }
        }
    }

    /**
     * Sets the scenario's prolog from the first prolog child's id. Extra prolog children are only
     * warned about, and any failure is logged rather than thrown.
     */
    private void parsePrologOfScenarioElement(GDataXMLElement scenarioNode, ILPScenario scenario) {
        List<GDataXMLElement> prologElements = scenarioNode.elementsForName("prolog");
        if (prologElements == null || prologElements.isEmpty()) {
            return;
        }
        if (prologElements.size() > 1) {
            logger.warn("More than 1 prolog element found for scenario: " + scenario + ". scenarioXMLElement: "
                    + scenarioNode);
        }

        try {
            GDataXMLElement prologXMLElement = prologElements.get(0);
            String prologId = prologXMLElement.attributeForName_defaultValue("id", null);
            // A prolog without an id leaves the scenario's current prolog untouched.
            if (StringUtils.isBlank(prologId)) {
                logger.warn("Prolog scenario element does not have an id: " + prologXMLElement);
                return;
            }
            // The id refers to a scenario element from elements/element, which
            // parseElementsOfScenarioDefinition has already stored.
            ILPScenarioElement prolog = ILPCourseManager.instance().fetchScenarioElementById(prologId);
            scenario.setProlog(prolog);
            ILPPersistenceManager.instance().getScenarioDao().update(scenario);
        } catch (Exception e) {
            logger.error("Could not parse prolog ScenarioElement from xmlElement: " + scenarioNode, e);
        }
    }

    /**
     * Mirrors the prolog handling: first epilog child only, a blank id leaves the epilog as it is,
     * errors are logged.
     */
    private void parseEpilogOfScenarioElement(GDataXMLElement scenarioNode, ILPScenario scenario) {
        List<GDataXMLElement> epilogElements = scenarioNode.elementsForName("epilog");
        if (epilogElements == null || epilogElements.isEmpty()) {
            return;
        }
        if (epilogElements.size() > 1) {
            logger.warn("More than 1 epilog element found for scenario: " + scenario + ". scenarioXMLElement: "
                    + scenarioNode);
        }

        try {
            GDataXMLElement epilogXMLElement = epilogElements.get(0);
            String prologId = epilogXMLElement.attributeForName_defaultValue("id", null);
            if (StringUtils.isBlank(prologId)) {
                logger.warn("Epilog scenario element does not have an id: " + epilogXMLElement);
                return;
            }
            ILPScenarioElement epilog = ILPCourseManager.instance().fetchScenarioElementById(prologId);
            scenario.setEpilog(epilog);
            ILPPersistenceManager.instance().getScenarioDao().update(scenario);
        } catch (Exception e) {
            logger.error("Could not parse epilog ScenarioElement from xmlElement: " + scenarioNode, e);
        }
    }

    /**
     * Creates or updates one result per result child of the scenario node. The result text comes
     * from the element's CDATA content. A result is skipped with a warning when its own id or its
     * scenarioElementId is blank, or when that scenario element does not exist.
     */
    private void parseElementResultsOfScenarioElement(GDataXMLElement neededByElement, ILPScenario scenario) {
        List<GDataXMLElement> elementResultElements = neededByElement.elementsForName("result");
        if (elementResultElements == null || elementResultElements.isEmpty()) {
            return;
        }

        for (GDataXMLElement element : elementResultElements) {
            try {
                String id = element.attributeForName_defaultValue("id", null);
                if (StringHelper.isBlank(id)) {
                    logger.warn("ScenarioElement result does not have an id. " + neededByElement);
                    continue;
                }
                String result = element.getCDATAContentString();
                // order defaults to null, not 0, so a result without it stores no order. current
                // and processed default to false.
                Integer order = element.attributeIntegerNumberForName_defaultValue("order", null);
                Boolean current = element.attributeBooleanNumberForName_defaultValue("current", false);
                Boolean processed = element.attributeBooleanNumberForName_defaultValue("processed", false);
                Date entryTime = element.attributeDateForName_defaultValue("entryTime", null);
                Float duration = element.attributeFloatForName_defaultValue("duaration", null);

                String scnearioElementId = element.attributeForName_defaultValue("scenarioElementId", null);
                if (StringHelper.isBlank(scnearioElementId)) {
                    logger.warn("ScenarioELementResult does not have a scenarioElement id specified: "
                            + neededByElement);
                    continue;
                }

                ILPScenarioElement scenarioElement = ILPCourseManager.instance().fetchScenarioElementById(
                        scnearioElementId);
                // Results never refer to a missing element; the lookup must succeed before
                // anything is written.
                if (scenarioElement == null) {
                    logger.warn("Coudld not create realtion between scenarioElement and scenarioElementResult. "
                            + "Could not find a scenarioElement with id: " + scnearioElementId);
                    continue;
                }

                // Found by id and updated, or created; the scenario link is always set to the
                // scenario being parsed.
                ILPScenarioElementResult scenarioElementResult = ILPCourseManager.instance()
                        .fetchScenarioElementResultById(id);
                if (scenarioElementResult == null) {
                    scenarioElementResult = new ILPScenarioElementResult(id);
                }
                scenarioElementResult.setScenarioElement(scenarioElement);
                scenarioElementResult.setScenario(scenario);
                scenarioElementResult.setResult(result);
                scenarioElementResult.setOrder(order);
                scenarioElementResult.setCurrent(current);
                scenarioElementResult.setProcessed(processed);
                scenarioElementResult.setEntryTime(entryTime);
                scenarioElementResult.setDuration(duration);
                ILPPersistenceManager.instance().getScenarioElementResultDao().createOrUpdate(scenarioElementResult);

            } catch (SQLException e) {
                logger.error("Could not create ScenarioElementResult from xmlElement: " + element, e);
            }
        }
    }

    /**
     * Only for dynamic definitions. The first rule node's string value becomes the rule; a missing
     * rule is only logged and leaves the previous rule in place.
     */
    private void parseRuleOfDynamicScenario(GDataXMLElement definitionNode, ILPScenarioDefinition scenarioDefinition) {
        List<GDataXMLElement> ruleElements = definitionNode.nodesForXPath("rule");
        if (ruleElements == null || ruleElements.isEmpty()) {
            logger.warn("ScenarioDefinition element does not have a rule.");
        } else {
            GDataXMLElement ruleNode = ruleElements.get(0);
            scenarioDefinition.setRule(ruleNode.stringValue());
        }
    }

    /**
     * Creates or updates one scenario element per elements/element node. Each element needs a
     * target issue and a resolvable target model; otherwise it is skipped with a warning.
     */
    private void parseElementsOfScenarioDefinition(GDataXMLElement definitionNode,
            ILPScenarioDefinition scenarioDefinition) {
        List<GDataXMLElement> scenarioElementElements = definitionNode.nodesForXPath("elements/element");
        // With no element nodes the method returns, and no elements are written.
        if (scenarioElementElements != null && scenarioElementElements.isEmpty()) {
            return;
        }

        List<GDataXMLElement> parsedElements = new ArrayList<GDataXMLElement>();

        for (GDataXMLElement element : scenarioElementElements) {
            try {
                AbstractCoreDataModel modelTarget = null;
                String id = element.attributeForName_defaultValue("id", null);
                boolean deleted = element.attributeBooleanNumberForName_defaultValue("deleted", false);
                Integer typeCode = ScenarioElementType.SCENARIO_ELEMENT_TYPE_UNDEFINED.getCode();
                typeCode = element.attributeIntegerNumberForName_defaultValue("type", typeCode);
                String configuration = element.attributeForName_defaultValue("configuration", "");
                Integer order = element.attributeIntegerNumberForName_defaultValue("order", 0);
                ILPIssueDef targetIssue = null;

                String courseId = element.attributeForName_defaultValue("courseId", null);
                String courseReference = element.attributeForName_defaultValue("courseReference", null);
                String issueId = element.attributeForName_defaultValue("issueId", null);
                String issueReference = element.attributeForName_defaultValue("issueReference", null);
                // The issue is found from the course and issue ids and references. A persistence
                // error becomes null through fetchIssue and skips this element.
                targetIssue = fetchIssue(courseId, courseReference, issueId, issueReference);

                if (targetIssue == null) {
                    logger.warn("Target issue for scenarioElement not found: " + element);
                    continue;
                }

                // The three reference kinds are checked in a fixed order, and each match
                // overwrites modelTarget. With topicRef and resourceRef both present, the element
                // points at the resource. Only the first node of each kind counts.
                List<GDataXMLElement> topicRefNodes = element.nodesForXPath("topicRef");
                if (topicRefNodes != null && !topicRefNodes.isEmpty()) {
                    GDataXMLElement topicRefNode = topicRefNodes.get(0);
                    modelTarget = super.fetchTopicUsingNoteElement_issue(topicRefNode, targetIssue);
                }

                List<GDataXMLElement> exerRefNodes = element.nodesForXPath("exerciseRef");
                if (exerRefNodes != null && !exerRefNodes.isEmpty()) {
                    GDataXMLElement exerciseRefNode = exerRefNodes.get(0);
                    modelTarget = super.fetchExerciseUsingNoteElement_issue(exerciseRefNode, targetIssue);
                }

                List<GDataXMLElement> resourceRefNodes = element.nodesForXPath("resourceRef");
                if (resourceRefNodes != null && !resourceRefNodes.isEmpty()) {
                    GDataXMLElement resourceRefNode = resourceRefNodes.get(0);
                    modelTarget = createOrUpdateResoruce(resourceRefNode, targetIssue);
                }

                // Also reached when a reference exists but its lookup returned null.
                if (modelTarget == null) {
                    logger.warn("Target model for scenarioElement not found: " + element);
                    continue;
                }

                // Found by id and updated, or created. The type code defaults to
                // SCENARIO_ELEMENT_TYPE_UNDEFINED and order to 0.
                ILPScenarioElement scenarioElement = ILPCourseManager.instance().fetchScenarioElementById(id);
                if (scenarioElement == null) {
                    scenarioElement = new ILPScenarioElement(id);
                }
                scenarioElement.setDeleted(deleted);
                scenarioElement.setModel(modelTarget);
                scenarioElement.setConfiguration(configuration);
                scenarioElement.setOrder(order);
                scenarioElement.setType(ScenarioElementType.get(typeCode));
                scenarioElement.setScenarioDefinition(scenarioDefinition);
                ILPPersistenceManager.instance().getScenarioElementDao().createOrUpdate(scenarioElement);

            } catch (Exception e) {
                logger.error("Could not parse scenarioElement: " + parsedElements, e);
            }
        }
    }

    /**
     * Looks up or creates the resource for the href within the target issue. A missing href
     * attribute is passed on as null.
     */
    private ILPResource createOrUpdateResoruce(GDataXMLElement resourceRefNode, ILPIssueDef targetIssue)
            throws PersistenceException {
        String href = resourceRefNode.attributeForName_defaultValue("href", null);
        return ILPCourseManager.instance().fetchResourceIncrementallyWithHRef_issue(href, targetIssue);
    }

    /**
     * Check if requirements defined in the scenario specification are fulfilled.
     * 
     * @param scenarioRootElement
     *            the scenarioSpecification root element
     * @return true if all requirements are fulfilled.
     */
    private boolean requirementsInstalled(GDataXMLElement scenarioRootElement) {
        // A null root counts as not installed, so a scenario that failed to load never passes the
        // check.
        if (scenarioRootElement == null) {
            return false;
        }
        List<GDataXMLElement> reqirmentsElements = getRequirmentsElementsFromRootElement(scenarioRootElement);
        for (GDataXMLElement item : reqirmentsElements) {
            String type = item.attributeForName_defaultValue("type", "");
            String courseId = item.attributeForName_defaultValue("courseId", "");
            String courseReference = item.attributeForName_defaultValue("courseReference", "");
            String issueId = item.attributeForName_defaultValue("issueId", "");
            String issueReference = item.attributeForName_defaultValue("issueReference", "");

            // Only the exact strings COURSE and ISSUE are checked. Any other type is ignored and
            // counts as fulfilled, and an empty list returns true. For example, a fully loaded
            // COURSE plus an OTHER type gives true.
            if (type.equals("COURSE")) {
                if (!checkForCourse(courseId, courseReference))
                    return false;
            } else if (type.equals("ISSUE")) {
                if (!checkForIssue(courseId, courseReference, issueId, issueReference))
                    return false;
            }
        }
        return true;
    }

    /**
     * True only when the course product exists and its product content state is fully loaded. A
     * found but partly loaded product fails.
     */
    private boolean checkForCourse(String courseId, String courseReference) {
        ILPCourseProduct ebook = ILPCourseManager.instance().fetchCourseProductByCourseIdReference(courseId,
                courseReference);
        return (ebook != null && ebook.getEProduct().getContentStateEnum() == ContentState.CONTENT_STATE_FULLY_LOADED);
    }

    /**
     * Same rule as checkForCourse, applied to the product of the issue that fetchIssue finds.
     */
    private boolean checkForIssue(String courseId, String courseReference, String issueId, String issueReference) {
        ILPIssueDef issue = fetchIssue(courseId, courseReference, issueId, issueReference);
        return issue != null && (issue.getEProduct().getContentStateEnum() == ContentState.CONTENT_STATE_FULLY_LOADED);
    }

    /**
     * Shared by the requirement check and element parsing. A PersistenceException is logged and
     * turned into null, which callers read as "not found".
     */
    private ILPIssueDef fetchIssue(String courseId, String courseReference, String issueId, String issueReference) {
        try {
            return ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(issueId,
                    issueReference, courseId, courseReference);
        } catch (PersistenceException e) {
            logger.error("Coudl not fetch issue by " + "courseId: " + courseId + ", " + "courseReference: "
                    + courseReference + ", " + "issueId: " + issueId + ", and " + "issueReference: " + issueReference,
                    e);
            return null;
        }
    }

    /**
     * Takes effect for file loads that follow. Setting a non-null value also stops the lazy cloud
     * encrypter fetch.
     */
    public void setDesEncrypter(DESEncrypter desEncrypter) {
        this.desEncrypter = desEncrypter;
    }

    /**
     * Must be set before an import to decide the owner of new specifications; existing
     * specifications keep their owner.
     */
    public void setUser(ILPUser user) {
        this.user = user;
    }

    /**
     * Used as owner only while user is null.
     */
    public void setCourse(ILPCourseDef course) {
        this.course = course;
    }

    /**
     * Sets skipCloudEncryption. It only stops the lazy fetch, so an encrypter that is already set
     * is still used.
     */
    public void setSkipDecryption(boolean skip) {
        this.skipCloudEncryption = skip;
    }

    // ---------------------------------------------------------------------------------
    // ------------------------------ Exceptions ---------------------------------------

    public class ILPScenarioImportException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Wraps the IO, persistence and SQL failures of the zip import. As a non-static inner
         * class, each instance belongs to an importer.
         */
        public ILPScenarioImportException(Exception cause) {
            super(cause);
        }
    }

    /**
     * Thrown by importScenarioZipFile when requirements are not met, before anything is written.
     */
    public class ILPScenarioImportRequirementsException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Holds every requirement read from the scenario, not only the unmet ones.
         */
        private List<ILPScenarioRequirement> requiredEbooks = null;

        public ILPScenarioImportRequirementsException(List<ILPScenarioRequirement> requiredEbooks) {
            this.requiredEbooks = requiredEbooks;
        }

        /**
         * The full list from getRequirements, so callers must check each entry themselves to find
         * what is missing.
         */
        public List<ILPScenarioRequirement> getRequiredEbooks() {
            return requiredEbooks;
        }

    }

}
