/*
 * Serializes a scenario specification and its definition into a GData XML tree, then either writes
 * it as one export file or packs it into a zipped .dat archive along with user-created topics and
 * their local images. exportScenarioSpecification and exportScenarioZipFile are the entry points,
 * and both go through buildScenarioSpecificationXMLDocument. That method pairs a requirements
 * element, listing the courses and issues the scenario depends on, with a specification element.
 * The specification nests a definition with one entry per scenario element, each referencing a
 * topic, exercise or resource, and optionally the recorded scenarios with their prolog, epilog and
 * per-element results. Database-backed collections are walked with ORMLite closeable iterators
 * closed in finally blocks, and entries that lack data or fail to serialize are logged and skipped
 * rather than aborting the export.
 */
package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.Zip;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ILPScenarioExporter extends ILPAbstractModelExporter {
    /**
     * Content type tag passed both to the superclass wrapper in
     * buildScenarioSpecificationXMLDocument and to writeXMLDocumentToFile, so the written file and
     * its root content element carry the same label.
     */
    public static final String CONTENT_TYPE = "scenario";

    /* Attributes for REQUIREMENT elements */
    public static final String XML_ATTRIBUTE_REQUIREMENT_MANDANT_IDENTIFIER = "mandantIdentifier";
    public static final String XML_ATTRIBUTE_REQUIREMENT_COURSE_ID = "courseId";
    public static final String XML_ATTRIBUTE_REQUIREMENT_COURSE_REFERENCE = "courseReference";
    public static final String XML_ATTRIBUTE_REQUIREMENT_COURSE_TITLE = "courseTitle";
    public static final String XML_ATTRIBUTE_REQUIREMENT_ISSUE_ID = "issueId";
    public static final String XML_ATTRIBUTE_REQUIREMENT_ISSUE_REFERENCE = "issueReference";
    public static final String XML_ATTRIBUTE_REQUIREMENT_ISSUE_TITLE = "issueTitle";
    public static final String XML_ATTRIBUTE_REQUIREMENT_TYPE = "type";

    /* Attributes for SPECIFICATION elements */
    public static final String XML_ATTRIBUTE_SPECIFICATION_PROPERTY = "property";
    /* Attributes for DEFINITION elements */
    public static final String XML_ATTRIBUTE_DEFINITION_ACTIVE = "active";
    public static final String XML_ATTRIBUTE_DEFINITION_TYPE = "type";
    public static final String XML_ATTRIBUTE_DEFINITION_MODEL_CONTENT = "modelContent";
    public static final String XML_ATTRIBUTE_DEFINITION_PLAY_MODE = "playMode";
    public static final String XML_ATTRIBUTE_DEFINITION_PLAY_MODE_CHANGEABLE = "playModeChangeable";
    public static final String XML_ATTRIBUTE_DEFINITION_ANNOTATABLE = "annotatable";
    public static final String XML_ATTRIBUTE_DEFINITION_MAX_DURATION = "maxDuration";
    public static final String XML_ATTRIBUTE_DEFINITION_LOADSAVEANSWERS = "loadsaveanswers";

    /* Attributes for resource references in the scenario */
    public static final String XML_ATTRIBUTE_RESOURCE_REF_RESOURCE_HREF = "href";
    public static final String XML_ATTRIBUTE_RESOURCE_REF_RESOURCE_ID = "resourceId";

    /* Attributes for topic references in the scenario */
    public static final String XML_ATTRIBUTE_TOPIC_REF_ACCESS_PATH = "topicAccessPath";
    public static final String XML_ATTRIBUTE_TOPIC_REF_REFERENCE = "topicReference";
    public static final String XML_ATTRIBUTE_TOPIC_REF_TITLE = "topicTitle";
    public static final String XML_ATTRIBUTE_TOPIC_REF_TAG = "topicTag";
    public static final String XML_ATTRIBUTE_TOPIC_REF_ORDER = "topicOrder";
    public static final String XML_ATTRIBUTE_TOPIC_REF_SUB_ORDER = "topicSubOrder";
    public static final String XML_ATTRIBUTE_TOPIC_REF_LEVEL = "topicLevel";

    /* Attributes for exercise Refs*/
    public static final String XML_ATTRIBUTE_EXERCISE_REF_EXERCISE_ID = "exerciseId";
    public static final String XML_ATTRIBUTE_EXERCISE_REF_EXERCISE_REFERENCE = "exerciseReference";
    public static final String XML_ATTRIBUTE_EXERCISE_REF_EXERCISE_GROUP = "exerciseGroup";

    /* Attributes and Elements for elements (scenarioelements) */
    public static final String XML_ATTRIBUTE_ELEMENT_ID = "id";
    public static final String XML_ATTRIBUTE_ELEMENT_DELETED = "deleted";
    public static final String XML_ATTRIBUTE_ELEMENT_TYPE = "type";
    public static final String XML_ATTRIBUTE_ELEMENT_ORDER = "order";
    public static final String XML_ATTRIBUTE_ELEMENT_CONFIGURATION = "configuration";
    public static final String XML_ATTRIBUTE_ELEMENT_COURSE_ID = "courseId";
    public static final String XML_ATTRIBUTE_ELEMENT_COURSE_REFERENCE = "courseReference";
    public static final String XML_ATTRIBUTE_ELEMENT_ISSUE_ID = "issueId";
    public static final String XML_ATTRIBUTE_ELEMENT_ISSUE_REFERENCE = "issueReference";
    public static final String XML_ATTRIBUTE_ELEMENT_MODEL_TYPE = "modelType";

    /* Attributes for SCENARIO elements */
    public static final String XML_ATTRIBUTE_SCENARIO_ID = "id";
    public static final String XML_ATTRIBUTE_SCENARIO_NAME = "name";
    public static final String XML_ATTRIBUTE_SCENARIO_START_DATE = "startDate";
    public static final String XML_ATTRIBUTE_SCENARIO_CREATION_DATE = "creationDate";
    public static final String XML_ATTRIBUTE_SCENARIO_COMPLETION_DATE = "completionDate";
    public static final String XML_ATTRIBUTE_SCENARIO_DURATION = "duration";
    public static final String XML_ATTRIBUTE_SCENARIO_STATUS = "status";
    public static final String XML_ATTRIBUTE_SCENARIO_PLAY_MODE = "playMode";
    public static final String XML_ATTRIBUTE_SCENARIO_LOADSAVEANSWERS = "loadsaveanswers";
    /* Attributes for SCENARIO RESULT elements */
    public static final String XML_ATTRIBUTE_RESULT_ELEMENT_ID = "id";
    public static final String XML_ATTRIBUTE_RESULT_ELEMENT_ORDER = "order";
    public static final String XML_ATTRIBUTE_RESULT_ELEMENT_ELEMENT_FOREIGN_ID = "scenarioElementId";
    public static final String XML_ATTRIBUTE_RESULT_ELEMENT_CURRENT = "current";
    public static final String XML_ATTRIBUTE_RESULT_ELEMENT_PROCESSED = "processed";
    public static final String XML_ATTRIBUTE_RESULT_ELEMENT_RATING = "rating";
    public static final String XML_ATTRIBUTE_RESULT_ELEMENT_ENTRY_TIME = "entryTime";
    /**
     * Written on a result element only when the result's duration is non-null; readers must treat
     * its absence as no recorded duration.
     */
    public static final String XML_ATTRIBUTE_RESULT_ELEMENT_DURATION = "duaration";

    /*
     * Attributes for Scenario Specification elements
     */
    public static final String XML_ATTRIBUTE_SPECIFICATION_ACTIVE = "active";
    public static final String XML_ATTRIBUTE_SPECIFICATION_AUTO_CREATE = "autoCreate";
    public static final String XML_ATTRIBUTE_SPECIFICATION_DELETED = "deleted";
    public static final String XML_ATTRIBUTE_SPECIFICATION_DESCRIPTION = "description";
    public static final String XML_ATTRIBUTE_SPECIFICATION_ID = "id";
    public static final String XML_ATTRIBUTE_SPECIFICATION_NAME = "name";
    public static final String XML_ATTRIBUTE_SPECIFICATION_CREATION_DATE = "creationDate";

    /* REQUIREMENT elements */
    public static final String XML_ELEMENT_REQUIREMENTS = "requirements";
    public static final String XML_ELEMENT_REQUIREMENT = "requirement";

    /* SCENARIO DEFINITION elements */
    public static final String XML_ELEMENT_SPECIFICATION = "specification";
    public static final String XML_ELEMENT_DEFINITION = "definition";
    public static final String XML_ELEMENT_RULE = "rule";

    /* RESOURCE REF elements */
    public static final String XML_ELEMENT_RESOURCE_REF = "resurceRef";

    /* TOPIC REF elements */
    public static final String XML_ELEMENT_TOPIC_REF = "topicRef";

    /* EXERCISE REF elements */
    public static final String XML_ELEMENT_EXERCISE_REF = "exerciseRef";

    /* Elements for elements (scenarioElements) */
    public static final String XML_ELEMENT_ELEMENTS = "elements";
    public static final String XML_ELEMENT_ELEMENT = "element";
    public static final String XML_ELEMENT_SCENARIO = "scenario";
    public static final String XML_ELEMENT_SCENARIO_PROLOG = "prolog";
    public static final String XML_ELEMENT_SCENARIO_EPILOG = "epilog";
    public static final String XML_ELEMENT_ELEMENT_RESULT = "result";

    public static final String XML_ELEMENT_SCENARIOS = "scenarios";

    /**
     * Values of the requirement "type" attribute: COURSE marks a requirement for a whole
     * course-based course with no issue attributes, ISSUE marks one for a single issue of a course
     * that is not course-based.
     */
    public static final String REQUIREMENT_TYPE_COURSE = "COURSE";
    public static final String REQUIREMENT_TYPE_ISSUE = "ISSUE";

    /**
     * Shared by all instances; receives the warnings for skipped scenario elements or missing
     * sharings and the errors for scenarios or results that failed to serialize.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPScenarioExporter.class);

    /**
     * Builds without a sharing transaction, so no sharingId attribute is written. justModel=true
     * leaves out the recorded scenarios and their results, keeping only the definition and its
     * elements.
     */
    public void exportScenarioSpecification(final ILPScenarioSpecification scenarioSpecification, final File exportDataFile, final boolean justModel) {
        final GDataXMLElement element = this.buildScenarioSpecificationXMLDocument(scenarioSpecification, null, justModel);
        final GDataXMLDocument xmlDocument = GDataXMLDocument.initWithRootElement(element);
        this.writeXMLDocumentToFile(exportDataFile.getAbsolutePath(), xmlDocument, CONTENT_TYPE);
    }

    /**
     * Requirements are added before the specification, so a reader meets the course and issue
     * dependencies first. A null transaction simply skips the sharingId lookup in
     * buildSpecificationElement; justModel is passed through unchanged.
     */
    public GDataXMLElement buildScenarioSpecificationXMLDocument(final ILPScenarioSpecification scenarioSpecification, final ILPSharingTransaction transaction, final boolean justModel) {
        final List<GDataXMLElement> contentList = new ArrayList<>();
        contentList.add(buildRequirementsElement(scenarioSpecification));
        contentList.add(buildSpecificationElement(scenarioSpecification,transaction, justModel));
        return super.buildContentElements(CONTENT_TYPE, contentList);
    }

    /**
     * Stages everything in a fresh temporary directory, zips that directory into the target, and
     * removes the temporary directory in the outer finally, whether the export succeeds or throws.
     * Failures surface as exceptions, never as a false return.
     */
    public boolean exportScenarioZipFile(final File targetDocumentDirectory, final ILPScenarioDefinition definition) throws IOException {
        // Each call gets its own uniquely named temp directory, so concurrent exports do not write
        // into each other's staging area.
        final File workingDir = Files.createTempDirectory("~scenario-export").toFile();
        try {

        final ILPScenarioSpecification scenarioSpecification = definition.getScenarioSpecification();
        List<ILPTopic> topicsForUserData;
        CloseableIterator<ILPScenarioElement> iterator = null;
        try {
            // The elements are read through the specification's own definition rather than the
            // definition argument. The iterator is a database cursor, so it is closed in the
            // finally below even if reading a topic throws.
            iterator = scenarioSpecification.getScenarioDefinition().getScenarioElements().closeableIterator();
            topicsForUserData = new ArrayList<>();

            while (iterator.hasNext()) {
                final ILPTopic topic = iterator.next().getTopic();
                // Only topics flagged as user topics are collected; topics that belong to regular
                // course content are referenced by the XML and not copied into the archive.
                if (topic != null && topic.isUserTopic()) {
                    topicsForUserData.add(topic);
                }
            }
        } finally {
            if (iterator != null) {
                iterator.closeQuietly();
            }
        }

        ILPUserTopicExporter exporter = new ILPUserTopicExporter();
        for (ILPTopic topic : topicsForUserData) {
            final String issuePath = ILPBookHelper.pathFragmentForUserDataInIssue(topic.getIssue());
            // A random UUID names each user topic folder and file, so two user topics in the same
            // scenario never collide, even when their titles match.
            final String createdUserTopicName = "userTopic_" + UUID.randomUUID().toString();
            final File createdUserTopicDestination = new File(workingDir + "/" + createdUserTopicName);

            final File userTopicFile = new File(createdUserTopicDestination, createdUserTopicName + ".xml");
            // User data is laid out under the issue-specific path fragment inside the topic's
            // folder, mirroring where the topic's local files live for that issue.
            final File userTopicUserDataDir = new File(createdUserTopicDestination, issuePath);

            exporter.exportSingleUserTopic(topic, userTopicFile.getAbsolutePath());

            final CloseableIterator<ILPLink> linkIter = topic.getLinks().closeableIterator();
            try {
                while (linkIter.hasNext()) {
                    // The data directory is created on the first link of any type, so a topic with
                    // only non-image links still gets an empty data directory; a topic with no
                    // links gets none.
                    if (!userTopicUserDataDir.exists())
                        userTopicUserDataDir.mkdirs();

                    final ILPLink link = linkIter.next();
                    // Only links to locally stored images are copied. Other link types point
                    // elsewhere and are not staged in the archive.
                    if (link.getLinkType() == ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL) {
                        final String linkURL = link.getUrl();
                        // The link URL is decoded into a local file path before copying; the copy
                        // places the file inside the topic's user data directory.
                        final String urlpath = ILPBookTypes.decodeUserDataURLString(linkURL);
                        FileHelper.copyItemAtPath_targetPath(urlpath, userTopicUserDataDir.getAbsolutePath());
                    }
                }
            } finally {
                linkIter.closeQuietly();
            }
        }

        // A separate exporter instance is used so that turning off encryption for the archived
        // specification does not change the encryption setting of this instance.
        final ILPScenarioExporter scenarioExporter = new ILPScenarioExporter();
        scenarioExporter.setSkipEncryption(true);
        // justModel=true, so the archive carries only the specification, definition and element
        // references, not the recorded scenarios or results. The XML file name comes from the
        // specification itself.
        scenarioExporter.exportScenarioSpecification(scenarioSpecification, new File(workingDir, scenarioSpecification.getFileName()), true);

        final Zip zipper = new Zip();
        // The whole working directory, including the specification XML and every userTopic_
        // folder, is zipped into a file named after the specification with a .dat suffix, e.g.
        // "Intro" becomes Intro.dat in the target directory.
        zipper.zipFolder(workingDir, new File(targetDocumentDirectory, scenarioSpecification.getName() + ".dat"));

        return true;
        } finally {
            // delete working dir
            FileHelper.deleteDirectory(workingDir);
        }
    }

    /**
     * An empty requirements element is still returned when there is no definition, so the content
     * list always has both of its children.
     */
    private GDataXMLElement buildRequirementsElement(final ILPScenarioSpecification scenarioSpecification) {
        final GDataXMLElement requirementsElement = new GDataXMLElement(XML_ELEMENT_REQUIREMENTS);
        if (scenarioSpecification.getScenarioDefinition() == null) {
            return requirementsElement;
        }

        // For each referenced course: a course-based course gives one COURSE requirement; any
        // other course gives one ISSUE requirement per related issue. For example, a course with
        // three related issues yields three requirement elements, each repeating the course
        // attributes, and a course with no related issues yields none.
        for (final ILPCourseDef course : scenarioSpecification.getScenarioDefinition().getReferencedCourses()) {
            if (course.isCourseBased()) {
                requirementsElement.addChild(buildRequirementElement(REQUIREMENT_TYPE_COURSE, course, null));
            } else {
                // issue based courses: one requirement per related issue
                final List<ILPIssueDef> issues = scenarioSpecification.getScenarioDefinition().getRelatedIssuesOfElements(course);
                for (final ILPIssueDef issue : issues) {
                    requirementsElement.addChild(buildRequirementElement(REQUIREMENT_TYPE_ISSUE, course, issue));
                }
            }
        }

        return requirementsElement;
    }

    /**
     * The issue attributes are added only when an issue is given, so COURSE requirements carry
     * course fields alone and ISSUE requirements carry both.
     */
    private GDataXMLElement buildRequirementElement(final String type, final ILPCourseDef course, final ILPIssueDef issue) {
        final GDataXMLElement requirementElement = new GDataXMLElement(XML_ELEMENT_REQUIREMENT);
        requirementElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_REQUIREMENT_TYPE, type));
        requirementElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_REQUIREMENT_MANDANT_IDENTIFIER, course.getMandantId()));

        requirementElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_REQUIREMENT_COURSE_ID, course.getCourseId()));
        requirementElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_REQUIREMENT_COURSE_REFERENCE, course.getReference()));
        requirementElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_REQUIREMENT_COURSE_TITLE, course.getTitle()));

        if (issue != null) {
            requirementElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_REQUIREMENT_ISSUE_ID, issue.getIssueId()));
            requirementElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_REQUIREMENT_ISSUE_REFERENCE, issue.getReference()));
            requirementElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_REQUIREMENT_ISSUE_TITLE, issue.getTitle()));
        }

        return requirementElement;
    }

    /**
     * Writes the specification attributes first, then nests a definition holding the element
     * entries, an optional rule and optionally the scenarios. A sharingId is added last when a
     * transaction is supplied.
     */
    private GDataXMLElement buildSpecificationElement(final ILPScenarioSpecification scenarioSpecification, final ILPSharingTransaction transaction, final boolean justModel) {
        final GDataXMLElement specificationElement = new GDataXMLElement(XML_ELEMENT_SPECIFICATION);

        // Null flags become "false" and null text becomes an empty string, so these attributes are
        // always present with a parseable value; e.g. a null autoCreate is written as
        // autoCreate="false".
        String autoCreateTx = scenarioSpecification.getAutoCreate() != null ? scenarioSpecification.getAutoCreate().toString() : Boolean.FALSE.toString();
        String activeTx = scenarioSpecification.getActive() != null ? scenarioSpecification.getActive().toString() : Boolean.FALSE.toString();
        String description = scenarioSpecification.getDescription() != null ? scenarioSpecification.getDescription() : "";
        String property = scenarioSpecification.getProperty() != null ? scenarioSpecification.getProperty() : "";

        specificationElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SPECIFICATION_ID, scenarioSpecification.getId()));
        specificationElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SPECIFICATION_DELETED, String.valueOf(scenarioSpecification.isDeleted())));
        specificationElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SPECIFICATION_NAME, scenarioSpecification.getName()));
        specificationElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SPECIFICATION_DESCRIPTION, description));
        specificationElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SPECIFICATION_AUTO_CREATE, autoCreateTx));
        specificationElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SPECIFICATION_ACTIVE, activeTx));
        specificationElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SPECIFICATION_CREATION_DATE, ConverterUtil.formatISOTimestamp(scenarioSpecification.getCreationDate())));
        specificationElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SPECIFICATION_PROPERTY, property));

        final ILPScenarioDefinition scenarioDefinition = scenarioSpecification.getScenarioDefinition();
        // Without a definition the specification element carries only its own attributes, with no
        // definition child and no sharingId, because this return comes before the sharing lookup.
        if (scenarioDefinition == null) {
            return specificationElement;
        }

        GDataXMLElement definitionElement = GDataXMLNode.elementWithName(XML_ELEMENT_DEFINITION);
        definitionElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_DEFINITION_ACTIVE, Boolean.toString(scenarioDefinition.isActive())));
        // The type, and further down the play mode, is written as its numeric code through
        // String.valueOf, not as the enum name.
        definitionElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_DEFINITION_TYPE, String.valueOf(scenarioDefinition.getType().getCode())));
        definitionElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_DEFINITION_MODEL_CONTENT, scenarioDefinition.getModelContent().toString()));
        definitionElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_DEFINITION_PLAY_MODE, String.valueOf(scenarioDefinition.getPlayMode().getCode())));
        definitionElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_DEFINITION_PLAY_MODE_CHANGEABLE, Boolean.toString(scenarioDefinition.isPlayModeChangeable())));
        definitionElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_DEFINITION_ANNOTATABLE, Boolean.toString(scenarioDefinition.isAnnotatable())));
        Float maxDuration = scenarioDefinition.getMaxDuration();
        // A max duration of 1.5 is written as "1.5"; a missing value is written as an empty
        // attribute rather than being left out.
        definitionElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_DEFINITION_MAX_DURATION, maxDuration != null ? maxDuration.toString() : ""));
        // This attribute is omitted entirely when the flag is null, so absence means unset,
        // distinct from an explicit "false".
        if (scenarioDefinition.isLoadSaveAnswersOnScenario() != null) {
            definitionElement.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_DEFINITION_LOADSAVEANSWERS, Boolean.toString(scenarioDefinition.isLoadSaveAnswersOnScenario())));
        }

        // Only dynamic scenarios get a rule child; a blank or null rule is written as empty CDATA
        // so the rule element is still present.
        if (scenarioDefinition.isDynamicScenario()) {
            final GDataXMLElement ruleElement = GDataXMLNode.elementWithName(XML_ELEMENT_RULE);
            ruleElement.addTextAsCData(StringHelper.isNotBlank(scenarioDefinition.getRule()) ? scenarioDefinition.getRule() : "");
            definitionElement.addChild(ruleElement);
        }

        final GDataXMLElement elementsElement = GDataXMLNode.elementWithName(XML_ELEMENT_ELEMENTS);
        // Entries for which the builder returns null, such as those lacking a course, an issue or
        // a model, are left out, so the element count in the XML can be lower than in the
        // definition.
        for (ILPScenarioElement scenarioElement : scenarioDefinition.getScenarioElements()) {
            GDataXMLElement elementXml = this.buildElementFromScenarioElement(scenarioElement);
            if (elementXml != null) {
                elementsElement.addChild(elementXml);
            }
        }
        definitionElement.addChild(elementsElement);
        // The definition is attached before the scenarios are appended below; appending to the
        // same definition object afterwards still places the scenarios inside the attached
        // element.
        specificationElement.addChild(definitionElement);

        // Add scenarios and scenario elements to the dump
        if (!justModel) {
            // The scenarios element follows the elements element inside the definition, so result
            // entries come after the entries their scenarioElementId attributes refer to.
            definitionElement.addChild(buildScenarioElement(scenarioDefinition));
        }

        if (transaction != null) {
            // Add sharing ID to the export
            ILPSharing sharing = scenarioSpecification.sharingInTransaction(transaction);
            // A missing sharing does not stop the export; the specification is written without a
            // sharingId and a warning is logged.
            if (sharing != null) {
                specificationElement.addAttribute(GDataXMLAttribute.attributeWithName_stringValue("sharingId", sharing.getSharingID()));
            } else {
                logger.warn("Could not find any sharings for scenarioSpecification " + scenarioSpecification);
            }
        }

        return specificationElement;

    }

    /**
     * Serializes every recorded scenario of the definition. Each scenario has its own try, so one
     * that throws is logged and skipped while the rest are still exported.
     */
    private GDataXMLElement buildScenarioElement(final ILPScenarioDefinition scenarioDefinition) {
        GDataXMLElement element = new GDataXMLElement(XML_ELEMENT_SCENARIOS);
        final CloseableIterator<ILPScenario> iterator = scenarioDefinition.getScenarios().closeableIterator();
        try {
            while (iterator.hasNext()) {
                // Declared outside the inner try so the error log can name the scenario; it is
                // still null there if fetching it from the cursor was what failed.
                ILPScenario scenario = null;
                try {
                    scenario = iterator.next();
                    GDataXMLElement scenarioXml = new GDataXMLElement(XML_ELEMENT_SCENARIO);
                    scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_ID, scenario.getId()));
                    scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_NAME, scenario.getName()));
                    scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_START_DATE, ConverterUtil.formatISOTimestamp(scenario.getStartDate())));
                    scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_CREATION_DATE, ConverterUtil.formatISOTimestamp(scenario.getCreationDate())));
                    scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_COMPLETION_DATE, ConverterUtil.formatISOTimestamp(scenario.getCompletionDate())));
                    // Duration is written only when the scenario reports one, unlike the dates,
                    // which are always formatted.
                    if (scenario.hasDuration()) {
                        scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_DURATION, String.valueOf(scenario.getDuration())));
                    }
                    scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_STATUS, String.valueOf(scenario.getStatusEnum().getCode())));
                    scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_PLAY_MODE, String.valueOf(scenario.getPlayMode().getCode())));
                    if (scenario.isLoadSaveAnswersOnScenario() != null) {
                        scenarioXml.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_SCENARIO_LOADSAVEANSWERS, Boolean.toString(scenario.isLoadSaveAnswersOnScenario())));
                    }

                    // Prolog and epilog are written as child elements carrying only the id of
                    // their scenario element, not the page content.
                    if (scenario.hasPrologPage()) {
                        final GDataXMLElement prolog = buildScenarioPrologXMLElement(scenario.getProlog());
                        scenarioXml.addChild(prolog);
                    }
                    if (scenario.hasEpilogPage()) {
                        final GDataXMLElement epilog = buildScenarioEpilogXMLElement(scenario.getEpilog());
                        scenarioXml.addChild(epilog);
                    }

                    // Result elements follow the optional prolog and epilog. The scenario is
                    // attached to the list only after all of its parts are built, so a failure
                    // never leaves a half-built scenario in the output.
                    scenarioXml.addChildren(buildScenarioElementResults(scenario));
                    element.addChild(scenarioXml);
                } catch (Exception ex) {
                    logger.error("Could not export scenario " + scenario + " of scenarioDefinition: " + scenarioDefinition, ex);
                }
            }
        } finally {
            iterator.closeQuietly();
        }

        return element;
    }

    /**
     * Exceptions while reading the id are logged, and the prolog element is still returned, just
     * without its id attribute.
     */
    private GDataXMLElement buildScenarioPrologXMLElement(final ILPScenarioElement scenarioElement) {
        GDataXMLElement prolog = new GDataXMLElement(XML_ELEMENT_SCENARIO_PROLOG);
        try {
            prolog.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_ID, scenarioElement.getId()));
        } catch (Exception ex) {
            logger.error("Could not create prolog xml element for prolog: " + scenarioElement, ex);
        }
        return prolog;
    }

    /**
     * Mirrors the prolog builder: on failure the epilog element is returned without an id, and the
     * error is logged.
     */
    private GDataXMLElement buildScenarioEpilogXMLElement(final ILPScenarioElement scenarioElement) {
        GDataXMLElement prolog = new GDataXMLElement(XML_ELEMENT_SCENARIO_EPILOG);
        try {
            prolog.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_ID, scenarioElement.getId()));
        } catch (Exception ex) {
            logger.error("Could not create epilog xml element for epilog: " + scenarioElement, ex);
        }
        return prolog;
    }

    /**
     * Results are collected into a list for addChildren. A result that fails to serialize is
     * logged and dropped; the cursor is closed in the finally even if iteration itself throws.
     */
    private List<GDataXMLElement> buildScenarioElementResults(final ILPScenario scenario) {
        final List<GDataXMLElement> elements = new ArrayList<>();
        final CloseableIterator<ILPScenarioElementResult> iterator = scenario.getScenarioElementResults().closeableIterator();
        try {
            while (iterator.hasNext()) {
                ILPScenarioElementResult result = iterator.next();
                try {
                    elements.add(buildScenarioElementResult(result));
                } catch (Exception ex) {
                    logger.error("Could not create an xml element from scenarioElementResult: " + result, ex);
                }
            }
        } finally {
            iterator.closeQuietly();
        }

        return elements;
    }

    /**
     * Any exception thrown here, for example while resolving the linked scenario element,
     * propagates to buildScenarioElementResults, which logs it and skips this result.
     */
    private GDataXMLElement buildScenarioElementResult(final ILPScenarioElementResult result) {
        GDataXMLElement el = GDataXMLNode.elementWithName(XML_ELEMENT_ELEMENT_RESULT);

        String resultContent = result.getResult();
        // The result payload is written as CDATA only when it is not blank, so an empty result
        // produces an element with attributes and no text.
        if (StringHelper.isNotBlank(resultContent)) {
            el.addTextAsCData(resultContent);
        }

        el.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESULT_ELEMENT_ID, result.getId()));
        el.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESULT_ELEMENT_ORDER, String.valueOf(result.getOrder())));
        el.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESULT_ELEMENT_CURRENT, String.valueOf(result.isCurrent())));
        el.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESULT_ELEMENT_PROCESSED, String.valueOf(result.isProcessed())));
        el.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESULT_ELEMENT_RATING, String.valueOf(result.getRating())));
        el.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESULT_ELEMENT_ENTRY_TIME, ConverterUtil.formatISOTimestamp(result.getEntryTime())));
        if (result.getDuration() != null) {
            el.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESULT_ELEMENT_DURATION, String.valueOf(result.getDuration())));
        }
        // Links the result to its entry in the elements list through that scenario element's id.
        el.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESULT_ELEMENT_ELEMENT_FOREIGN_ID, result.getScenarioElement().getId()));

        return el;
    }

    /**
     * Returns null, which the caller drops, when the scenario element lacks a course or an issue,
     * or has no topic, exercise or resource. The model is chosen in that order, so an element with
     * both a topic and an exercise gets only a topicRef.
     */
    private GDataXMLElement buildElementFromScenarioElement(final ILPScenarioElement scenarioElement) {
        GDataXMLElement element = GDataXMLNode.elementWithName(XML_ELEMENT_ELEMENT);
        ILPCourseDef course = scenarioElement.getCourseOfModel();
        ILPIssueDef issue = scenarioElement.getIssue();

        if (course == null || issue == null) {
            logger.warn("Skip scenario element. Element does not have a course or an issue.");
            return null;
        }

        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_ID, scenarioElement.getId()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_DELETED, String.valueOf(scenarioElement.getDeleted())));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_TYPE, String.valueOf(scenarioElement.getType().getCode())));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_CONFIGURATION, scenarioElement.getConfiguration()));
        // Order is written with toString, so a null order would make this call throw before the
        // element is finished.
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_ORDER, scenarioElement.getOrder().toString()));

        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_COURSE_ID, course.getCourseId()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_COURSE_REFERENCE, course.getReference()));

        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_ISSUE_ID, issue.getIssueId()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_ELEMENT_ISSUE_REFERENCE, issue.getReference()));

        if (scenarioElement.hasTopic()) {
            element.addChild(buildTopicRefElement(scenarioElement));
        } else if (scenarioElement.hasExercise()) {
            element.addChild(buildExerciseRefElement(scenarioElement));
        } else if (scenarioElement.hasResource()) {
            element.addChild(buildResourceRefElement(scenarioElement));
        } else {
            logger.warn("ScenarioElement has no model set: " + scenarioElement);
            return null;
        }

        // The configuration appears both as the configuration attribute and as the element's CDATA
        // text.
        element.addTextAsCData(scenarioElement.getConfiguration());

        return element;
    }

    /**
     * Returns null with a warning when the element has no topic. Otherwise it writes the topic's
     * identifying fields, plus the element configuration as CDATA, so the topic can be located on
     * import.
     */
    private GDataXMLElement buildTopicRefElement(final ILPScenarioElement scenarioElement) {
        final GDataXMLElement element = GDataXMLNode.elementWithName(XML_ELEMENT_TOPIC_REF);
        ILPTopic topic = scenarioElement.getTopic();
        if (topic == null) {
            logger.warn("ScenarioElement has no topic set: " + scenarioElement);
            return null;
        }

        Integer order = topic.getOrder();
        // A null order or sub-order is written as an empty string rather than omitted; e.g. order
        // 3 becomes "3", and null becomes "".
        String orderAsString = order != null ? String.valueOf(order) : "";

        Integer subOrder = topic.getSubOrder();
        String subOrderAsString = subOrder != null ? String.valueOf(subOrder) : "";

        element.addTextAsCData(scenarioElement.getConfiguration());
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_TOPIC_REF_ACCESS_PATH, topic.getAccessPath()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_TOPIC_REF_REFERENCE, topic.getReference()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_TOPIC_REF_TITLE, topic.getTitle()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_TOPIC_REF_TAG, topic.getTag()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_TOPIC_REF_ORDER, orderAsString));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_TOPIC_REF_SUB_ORDER, subOrderAsString));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_TOPIC_REF_LEVEL, String.valueOf(topic.getLevel())));

        return element;
    }

    /**
     * Returns null with a warning when no exercise is attached. Otherwise it writes the exercise
     * id, reference and group, the group converted through String.valueOf.
     */
    private GDataXMLElement buildExerciseRefElement(final ILPScenarioElement scenarioElement) {
        final GDataXMLElement element = GDataXMLNode.elementWithName(XML_ELEMENT_EXERCISE_REF);
        ILPExercise exercise = scenarioElement.getExercise();
        if (exercise == null) {
            logger.warn("ScenarioElement has no exercise set: " + scenarioElement);
            return null;
        }

        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_EXERCISE_REF_EXERCISE_ID, exercise.getExerciseId()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_EXERCISE_REF_EXERCISE_REFERENCE, exercise.getReference()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_EXERCISE_REF_EXERCISE_GROUP, String.valueOf(exercise.getGroup())));

        return element;
    }

    /**
     * Returns null with a warning when no resource is attached. Otherwise it writes the resource's
     * href and its identifier, which is stored under the resourceId attribute.
     */
    private GDataXMLElement buildResourceRefElement(final ILPScenarioElement scenarioElement) {
        final GDataXMLElement element = GDataXMLNode.elementWithName(XML_ELEMENT_RESOURCE_REF);
        ILPResource resource = scenarioElement.getResource();
        if (resource == null) {
            logger.warn("ScenarioElement has no resource set: " + scenarioElement);
            return null;
        }

        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESOURCE_REF_RESOURCE_HREF, resource.getHref()));
        element.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_RESOURCE_REF_RESOURCE_ID, resource.getIdentifier()));

        return element;
    }
}
