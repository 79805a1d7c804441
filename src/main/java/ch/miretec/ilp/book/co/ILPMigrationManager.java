/*
 * Translates learner data from an older course edition into a newer one, using XML mapping files
 * stored in each target course's mappings directory. Each mapping file names one source and one
 * target course. Parsed files are cached per target course in mappingCache, and their
 * path-plus-modification-date keys are kept in loadedMappingFiles, so an unchanged file is parsed
 * only once. Every public lookup first loads any new mapping files for the target course and then
 * walks the matching MappingElements to turn a source issue, topic or exercise into its
 * counterpart in the target course. When no mapping applies, the lookups fall back to the source
 * object.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.syn.ILPDummyProgressIndicator;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide singleton whose two collections are shared by every lookup; nothing here
 * synchronizes them, so concurrent callers share the same unguarded HashMap and HashSet.
 */
public class ILPMigrationManager {

    private static ILogger logger = ILPLogManager.getLogger(ILPMigrationManager.class);
    private static ILPMigrationManager instance = new ILPMigrationManager();

    /**
     * Target course to the mapping files parsed for it; equal source/target pairs collapse to one
     * element because of MappingElement's equality.
     */
    private Map<ILPCourseProduct, Set<MappingElement>> mappingCache = new HashMap<ILPCourseProduct, Set<MappingElement>>();
    /**
     * Keys built by buildMappingFileKey; a file whose modification date changes gets a new key and
     * is parsed again on the next load.
     */
    private Set<String> loadedMappingFiles = new HashSet<String>();

    private ILPMigrationManager() {
        super();
    }

    public static ILPMigrationManager instance() {
        return instance;
    }

    /**
     * Returns the source courses named by the target's mapping files that pass
     * isCourseMigratableTo, ordered by ascending edition; a null target or a target without
     * mappings yields an empty list.
     */
    public List<ILPCourseProduct> getMigratableCoursesTo(ILPCourseProduct targetCourse) {
        List<ILPCourseProduct> migratableCourses = new ArrayList<ILPCourseProduct>();
        if (targetCourse == null) {
            return migratableCourses;
        }
        // Must run before the cache read so that mapping files added to the directory since the
        // last call are picked up.
        loadMigrationMappingsForCourse(targetCourse);

        Set<MappingElement> mappingElements = mappingCache.get(targetCourse);
        if (mappingElements == null) {
            return migratableCourses;
        }

        // A source course named by several mapping files for this target is added once per file,
        // because elements differ when their source/target pairs differ.
        for (MappingElement mappingElement : mappingElements) {
            ILPCourseProduct sourceCourse = mappingElement.sourceCourse;
            if (sourceCourse == null) {
                logger.warn("Invalid mapping element, sourceCourse is null: " + mappingElement);
                continue;
            }
            if (isCourseMigratableTo(sourceCourse, targetCourse)) {
                migratableCourses.add(sourceCourse);
            }
        }

        Collections.sort(migratableCourses, new Comparator<ILPCourseProduct>() {

            @Override
            public int compare(ILPCourseProduct o1, ILPCourseProduct o2) {
                // Ascending edition, e.g. editions 3, 1, 2 come out as 1, 2, 3.
                return o1.getEdition().intValue() - o2.getEdition().intValue();
            }

        });

        return migratableCourses;
    }

    /**
     * Forgets every mapping file loaded for this target so the next load parses them again; the
     * keys are rebuilt from the files' current modification dates.
     */
    public void removeMappingsForTargetCourse(ILPCourseProduct targetCourse) {
        Set<MappingElement> mappingElements = this.mappingCache.get(targetCourse);
        if (mappingElements == null) {
            return;
        }
        for (MappingElement mappingElement : mappingElements) {
            String mappingFileKey = buildMappingFileKey(mappingElement.mappingFile);
            this.loadedMappingFiles.remove(mappingFileKey);
        }
        this.mappingCache.remove(targetCourse);

    }

    /**
     * A source qualifies only if it is a different product with a strictly lower edition and has
     * data to carry over, either in the cloud or as sync data on its installed course; e.g.
     * edition 2 to target edition 3 passes the edition check, edition 3 to 3 does not.
     */
    private boolean isCourseMigratableTo(ILPCourseProduct sourceCourse, ILPCourseProduct targetCourse) {
        if (sourceCourse.equals(targetCourse)) {
            return false;
        }
        if (sourceCourse.getEdition().intValue() >= targetCourse.getEdition().intValue()) {
            return false;
        }

        if (sourceCourse.getHasCloudData()) {
            return true;
        }

        if (sourceCourse.getCourse() == null || !sourceCourse.getCourse().hasSyncData()) {
            return false;
        }

        return true;
    }

    /**
     * Loads every not-yet-loaded file in the target's mappings directory; each file is filed under
     * the target course it names itself, which may differ from the course passed in.
     */
    private void loadMigrationMappingsForCourse(ILPCourseProduct courseProduct) {
        String mappingsDirectoryPath = mappingsDirForCourse(courseProduct);
        File mappingDirectory = new File(mappingsDirectoryPath);

        // Accepts names that merely end in "xml", so no dot is required before the suffix.
        File[] mappingFiles = mappingDirectory.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith("xml");
            }

        });

        // listFiles gives null when the directory does not exist or cannot be read, so a course
        // without a mappings directory simply has no mappings.
        if (mappingFiles == null || mappingFiles.length == 0) {

            return;

        }
        for (File mappingFile : mappingFiles) {

            if (!isMappingFileLoaded(mappingFile)) {
                loadMappingFile(mappingFile);
            }

        }

    }

    private boolean isMappingFileLoaded(File mappingFile) {

        String mappingFileKey = buildMappingFileKey(mappingFile);
        return this.loadedMappingFiles.contains(mappingFileKey);

    }

    /**
     * Combines the absolute path with the file's modification date, e.g. "/m/a.xml_" followed by
     * that date's text, so edits to a file invalidate its cached entry.
     */
    private String buildMappingFileKey(File mappingFile) {
        Date modificationDate = FileHelper.getFileModificationDate(mappingFile.getAbsolutePath());
        return mappingFile.getAbsolutePath() + "_" + modificationDate;
    }

    private String mappingsDirForCourse(ILPCourseProduct ilpCourseProduct) {
        return ILPBookSettingsHelper.instance().mappingsDirForCourse(ilpCourseProduct);
    }

    /**
     * Parses one mapping file and stores it as a MappingElement; any failure is logged and the
     * file stays unloaded, so it is retried on the next call.
     */
    private void loadMappingFile(File mappingFile) {

        try {
            logger.info("Loading mapping file: " + mappingFile.getName());
            String mappingFileKey = buildMappingFileKey(mappingFile);
            MappingElement element = new MappingElement();

            GDataXMLDocument document;

            // Files are first read as encrypted assets; the plain-text read happens only when that
            // parse throws.
            DESEncrypter assetEncrypter = ILPBaseTypes.createAssetEncrypter();
            try {
                document = GDataXMLDocument.initWithFile(mappingFile, false, assetEncrypter);
            } catch (Exception exc) {

                logger.warn("Mapping file cannot be parsed, trying without encryption: " + mappingFile + ". Reason: " + exc);
                // A failure of this plain parse reaches the outer catch and aborts loading of this
                // file.
                document = GDataXMLDocument.initWithFile(mappingFile, false, null);

                try {
                    // The file that just parsed as plain text is passed to the asset encrypter;
                    // the document already read in memory is used either way.
                    assetEncrypter.encrypt(mappingFile);
                } catch (Exception encExc) {
                    // ignore, the file is still usable unencrypted
                }
            }

            GDataXMLElement documentRoot = document.getRootElement();
            // A root flagged "delete" removes the file from disk and drops its key instead of
            // caching anything.
            boolean deleteFile = documentRoot.attributeBooleanNumberForName_defaultValue("delete", false);
            if (deleteFile) {
                logger.info("Deleting mappingFile: " + mappingFile);
                FileUtils.deleteQuietly(mappingFile);
                this.loadedMappingFiles.remove(mappingFileKey);
                return;
            }

            ILPCourseProduct targetCourseProduct = parseCourseOnDocument_elementName(document, "//targetCourse");
            ILPCourseProduct sourceCourseProduct = parseCourseOnDocument_elementName(document, "//sourceCourse");

            // Returning here leaves the key out of loadedMappingFiles, so a file whose courses
            // cannot be resolved yet is parsed again on every load.
            if (sourceCourseProduct == null || targetCourseProduct == null) {
                logger.warn("Source course product: " + sourceCourseProduct + ", or target course product: " + targetCourseProduct
                        + " not loaded, might not have a license. Aborting mapping file detection");
                return;
            }

            element.document = document;
            element.targetCourse = targetCourseProduct;
            element.sourceCourse = sourceCourseProduct;
            element.mappingFile = mappingFile;

            // The key is recorded only after both courses resolved, just before the element is
            // cached.
            this.loadedMappingFiles.add(mappingFileKey);
            Set<MappingElement> mappingElements = mappingCache.get(targetCourseProduct);
            if (mappingElements == null) {
                mappingElements = new HashSet<MappingElement>();
                mappingCache.put(targetCourseProduct, mappingElements);
            }

            // An element for the same source and target pair is replaced, so the document
            // loaded last for that pair is used.
            mappingElements.remove(element);
            // HashSet.add keeps an existing equal element, so the remove above is what lets the
            // newer document replace the old one.
            mappingElements.add(element);

        } catch (Exception exc) {
            Helper.logActionText_withException("Could not load mapping file: " + mappingFile, exc);
        }
    }

    /**
     * Resolves the course named by the single element matching the XPath; zero or several matches,
     * or no known course for the courseId/reference pair, give null.
     */
    private ILPCourseProduct parseCourseOnDocument_elementName(GDataXMLDocument document, String elementName) {

        List<GDataXMLElement> couseElements = document.nodesForXPath(elementName);
        if (couseElements.size() != 1) {
            logger.error("Could not find element with xpath: " + elementName + " in mapping file");
            return null;
        }
        GDataXMLElement courseElement = couseElements.get(0);
        String courseId = courseElement.attributeForName_defaultValue("courseId", null);
        String courseReference = courseElement.attributeForName_defaultValue("reference", null);
        // The edition attribute is only compared against the resolved course; a mismatch is logged
        // but the course is still used.
        Integer courseEdition = courseElement.attributeIntForName_defaultValue("edition", null);

        ILPCourseProduct course = ILPCourseManager.instance().fetchCourseProductByCourseIdReference(courseId, courseReference);

        if (course == null) {
            logger.error("Could not find course with courseId: " + courseId + ", courseReference: " + courseReference);
            return course;
        }

        if (!course.getEdition().equals(courseEdition)) {
            logger.warn("Invalid edition specified in mapping file on: " + elementName + ". Specified: " + courseEdition
                    + ", but actually: " + course.getEdition());
        }

        return course;

    }

    /**
     * Maps a source issue into the target course; null inputs and issues already in the target are
     * returned unchanged.
     */
    public ILPIssueDef determineIssueForImportIntoCourse(ILPCourseProduct targetCourse, ILPIssueDef sourceIssueDef) {
        if (targetCourse == null) {
            return sourceIssueDef;
        }
        if (sourceIssueDef == null) {
            return sourceIssueDef;
        }
        if (sourceIssueDef.getCourse().getCourseProduct().equals(targetCourse)) {
            return sourceIssueDef;
        }
        // Mapping elements are tried in set order and the first non-null result wins; if all yield
        // null the source issue is returned.
        for (MappingElement mappingElement : getMappingElementsForTargetCourse_fromSourceCourse(targetCourse, sourceIssueDef
                .getCourse().getCourseProduct())) {

            ILPIssueDef targetIssueDef = fetchTargetIssueFromSourceIssue_inTargetCourse_usingMappingElement(sourceIssueDef, targetCourse,
                    mappingElement);
            if (targetIssueDef != null) {
                return targetIssueDef;
            }

        }

        return sourceIssueDef;

    }

    /**
     * Resolves the target issue id from the mapping document and looks it up in the target course;
     * null means not found there, and an exception returns the source issue, which stops the
     * caller's search.
     */
    private ILPIssueDef fetchTargetIssueFromSourceIssue_inTargetCourse_usingMappingElement(ILPIssueDef sourceIssueDef,
            ILPCourseProduct targetCourse, MappingElement mappingElement) {
        try {
            // Without a matching issue element the source issue's own id is looked up in the
            // target course.
            String targetIssueId = sourceIssueDef.getIssueId();

            List<GDataXMLElement> sourceIssueElements = fetchIssueElementsForSourceIssue_document(sourceIssueDef, mappingElement.document);
            // Every element returned already carries this sourceIssueId, so each one overrides
            // targetIssueId in turn and the last element with the attribute wins.
            for (GDataXMLElement issueElement : sourceIssueElements) {
                String currentSourceIssueId = issueElement.attributeForName_defaultValue("sourceIssueId", null);
                if (sourceIssueDef.getIssueId().equals(currentSourceIssueId)) {
                    targetIssueId = issueElement.attributeForName_defaultValue("targetIssueId", targetIssueId);
                }
            }

            ILPIssueDef targetIssueDef = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(targetIssueId,
                    targetCourse.getCourseIdentifier(), targetCourse.getCourseReference());
            if (targetIssueDef == null) {
                logger.warn("No target issue found from mappings with issueId: " + sourceIssueDef.getIssueId());
            }
            return targetIssueDef;
        } catch (Exception exc) {
            logger.error("Could not detect targetIssue for sourceIssue: " + sourceIssueDef, exc);
            return sourceIssueDef;
        }
    }

    /**
     * Maps a source topic into the target course with the same rules as issues: null inputs and
     * topics already in the target return unchanged, the first non-null mapping result wins,
     * otherwise the source topic.
     */
    public ILPTopic determineTopicForImportIntoCourse(ILPCourseProduct targetCourse, ILPTopic sourceTopic) {
        if (targetCourse == null) {
            return sourceTopic;
        }
        if (sourceTopic == null) {
            return sourceTopic;
        }

        if (sourceTopic.getIssue().getCourse().getCourseProduct().equals(targetCourse)) {
            return sourceTopic;
        }

        for (MappingElement mappingElement : getMappingElementsForTargetCourse_fromSourceCourse(targetCourse, sourceTopic.getIssue()
                .getCourse().getCourseProduct())) {

            ILPTopic targetTopic = fetchTargetTopicFromSourceTopic_inTargetCourse_usingMappingElement(sourceTopic, targetCourse,
                    mappingElement);
            if (targetTopic != null) {
                return targetTopic;
            }

        }

        return sourceTopic;

    }

    /**
     * Maps a source exercise into the target course with the same rules as issues and topics.
     */
    public ILPExercise determineExerciseForImportIntoCourse(ILPCourseProduct targetCourse, ILPExercise sourceExercise) {
        if (targetCourse == null) {
            return sourceExercise;
        }
        if (sourceExercise == null) {
            return sourceExercise;
        }

        if (sourceExercise.getIssue().getCourse().getCourseProduct().equals(targetCourse)) {
            return sourceExercise;
        }

        for (MappingElement mappingElement : getMappingElementsForTargetCourse_fromSourceCourse(targetCourse, sourceExercise.getIssue()
                .getCourse().getCourseProduct())) {

            ILPExercise targetExercise = fetchTargetExerciseFromSourceExercise_inTargetCourse_usingMappingElement(sourceExercise,
                    targetCourse, mappingElement);
            if (targetExercise != null) {
                return targetExercise;
            }

        }

        return sourceExercise;

    }

    /**
     * Makes sure the target's mapping files are loaded, then keeps only the elements whose source
     * and target both equal the given courses; the result can be empty.
     */
    private List<MappingElement> getMappingElementsForTargetCourse_fromSourceCourse(ILPCourseProduct targetCourse,
            ILPCourseProduct sourceCourse) {

        loadMigrationMappingsForCourse(targetCourse);
        List<MappingElement> mappingElements = new ArrayList<MappingElement>();
        Set<MappingElement> mappingElementsForTargetCourse = mappingCache.get(targetCourse);
        if (mappingElementsForTargetCourse == null) {
            return mappingElements;
        }
        for (MappingElement mappingElement : mappingElementsForTargetCourse) {
            if (!mappingElement.sourceCourse.equals(sourceCourse) || !mappingElement.targetCourse.equals(targetCourse)) {
                continue;
            }
            mappingElements.add(mappingElement);
        }
        return mappingElements;

    }

    /**
     * Returns the topic in the target course for a source topic, null when the mapping excludes it
     * or nothing is found, and the source topic if an exception is thrown.
     */
    private ILPTopic fetchTargetTopicFromSourceTopic_inTargetCourse_usingMappingElement(ILPTopic sourceTopic,
            ILPCourseProduct targetCourse, MappingElement mappingElement) {

        try {
            String targetIssueId = sourceTopic.getIssue().getIssueId();
            boolean exclude = false;
            ILPTopic targetTopic = null;
            Integer targetTopicOrder = null;
            // Zero-based index into topics sharing the target title; the file's
            // targetTopicOccurrence is one-based.
            int topicOccurrence = 0;
            String targetTopicId = null;
            String targetTopicTitle = null;

            List<GDataXMLElement> sourceIssueElements = fetchIssueElementsForSourceIssue_document(sourceTopic.getIssue(),
                    mappingElement.document);
            // Issue elements are scanned until one yields a target topic id or title; each element
            // overwrites targetIssueId, with null when it lacks the attribute.
            for (GDataXMLElement issueElement : sourceIssueElements) {
                targetIssueId = issueElement.attributeForName_defaultValue("targetIssueId", null);

                // issue element without topic children: shift the topic ids
                if (issueElement.children().size() == 0) {
                    // A childless issue element maps topics by shifting the numeric prefix of the
                    // access path, e.g. topicIdShift "2" turns "3a" into "5a" when the extracted
                    // prefix is "3".
                    String topicIdShiftString = issueElement.attributeForName_defaultValue("topicIdShift", null);
                    int topicShift = 0;
                    if (StringUtils.isNotEmpty(topicIdShiftString)) {
                        topicShift = ConverterUtil.convertDecimalStringToInteger_defaultValue(topicIdShiftString, 0);
                    }
                    targetTopicId = applyShift(sourceTopic.getAccessPath(), topicShift);
                    exclude = issueElement.attributeBooleanNumberForName_defaultValue("exclude", exclude);
                    // With a non-empty access path the shift always produces an id, so the loop
                    // stops at the first childless issue element.
                    if (StringUtils.isNotBlank(targetTopicTitle) || StringUtils.isNotBlank(targetTopicId)) {
                        break;
                    }
                    continue;
                }

                List<GDataXMLElement> topics = null;
                // Matching by source access path comes first; an empty access path or no match
                // falls back to matching by source title.
                if (StringUtils.isNotEmpty(sourceTopic.getAccessPath())) {
                    topics = issueElement.nodesForXPath(String.format("topic[@sourceTopicId=%s]", xpathLiteral(sourceTopic.getAccessPath())));
                }
                if (topics == null || topics.size() == 0) {
                    topics = issueElement.nodesForXPath(String.format("topic[@sourceTopicTitle=%s]", xpathLiteral(sourceTopic.getTitle())));
                }

                GDataXMLElement topicElement = null;
                if (topics.size() >= 1) {
                    for (GDataXMLElement topicE : topics) {
                        // Among several candidates the one whose sourceTopicOrder equals the
                        // source topic's order is preferred; candidates without an order are
                        // skipped.
                        Integer sourceTopicOrder = topicE.attributeIntegerNumberForName_defaultValue("sourceTopicOrder", null);
                        if (sourceTopicOrder == null) {
                            continue;
                        }
                        if (sourceTopicOrder == sourceTopic.getOrder()) {
                            topicElement = topicE;
                            break;
                        }
                    }

                    // take first by default
                    if (topicElement == null && topics.size() > 1) {
                        logger.warn("More than one topic element is matching the sourceTopic: " + sourceTopic + ". Taking first");
                    }
                    if (topicElement == null) {
                        topicElement = topics.get(0);
                    }
                    // The id read here falls back to any id found earlier; a title is read only
                    // when no id is known.
                    targetTopicId = topicElement.attributeForName_defaultValue("targetTopicId", targetTopicId);
                    if (targetTopicId == null) {
                        targetTopicTitle = topicElement.attributeForName_defaultValue("targetTopicTitle", targetTopicTitle);
                    }
                    // E.g. targetTopicOccurrence 2 gives index 1, the second topic with that
                    // title; absent it gives index 0.
                    topicOccurrence = topicElement.attributeIntForName_defaultValue("targetTopicOccurrence", 1) - 1;
                    Integer targetTopicOrderUint = topicElement.attributeIntegerNumberForName_defaultValue("targetTopicOrder", null);
                    targetTopicOrder = targetTopicOrderUint;
                }

                // Exclusion comes from the matched topic element only; an issue element with
                // children but no matching topic clears any exclusion read earlier.
                exclude = topicElement != null ? topicElement.attributeBooleanNumberForName_defaultValue("exclude", exclude) : false;

                if (StringUtils.isNotBlank(targetTopicTitle) || StringUtils.isNotBlank(targetTopicId)) {
                    break;
                }

            }

            if (exclude) {
                return null;
            }

            // With no issue element at all the source issue id is still in place, so only elements
            // lacking targetIssueId end up here.
            if (StringUtils.isBlank(targetIssueId)) {
                logger.warn("No targetIssueId defined or found with");
                return null;
            }

            ILPIssueDef targetIssueDef = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(targetIssueId,
                    targetCourse.getCourseIdentifier(), targetCourse.getCourseReference());

            // Ids and titles not given by the mapping default to the source topic's, so unmapped
            // topics are looked up by their unchanged access path and title.
            if (StringUtils.isEmpty(targetTopicId)) {
                targetTopicId = sourceTopic.getAccessPath();
            }
            if (StringUtils.isEmpty(targetTopicTitle)) {
                targetTopicTitle = sourceTopic.getTitle();
            }

            // Lookup order: access path, then targetTopicOrder, then title at the source's level,
            // then title at any level.
            if (StringUtils.isNotBlank(targetTopicId)) {
                targetTopic = ILPCourseManager.instance().fetchTopicWithAccessPath_issue(targetTopicId, targetIssueDef);
            }
            if (targetTopic == null && targetTopicOrder != null) {
                // still try to find with same order
                targetTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(targetTopicOrder, targetIssueDef);
            }

            if (targetTopic == null && StringUtils.isNotEmpty(targetTopicTitle)) {

                List<ILPTopic> topicsWithSameTitle = ILPCourseManager.instance().fetchTopicsWithTitle_level_issue(targetTopicTitle,
                        sourceTopic.getLevel(), targetIssueDef);

                // E.g. occurrence index 1 with three same-titled topics picks the second; with a
                // single topic it finds nothing at this level.
                if (topicsWithSameTitle.size() > topicOccurrence) {
                    targetTopic = topicsWithSameTitle.get(topicOccurrence);
                }
                if (targetTopic == null) {
                    topicsWithSameTitle = ILPCourseManager.instance().fetchTopicsWithTitle_issue(targetTopicTitle, targetIssueDef);
                    if (topicsWithSameTitle.size() > topicOccurrence) {
                        targetTopic = topicsWithSameTitle.get(topicOccurrence);
                    }
                }

                // Holds the list from the last title query; when the occurrence index was out of
                // range but several topics share the title, the first is taken.
                if (topicsWithSameTitle.size() > 1) {
                    logger.warn("More than one topic found with same title: " + targetTopicTitle + " and level: " + sourceTopic.getLevel()
                            + " for sourceTopic: " + sourceTopic + ". Taking first");
                    if (targetTopic == null) {
                        targetTopic = topicsWithSameTitle.get(0);
                    }
                }

            }

            // User topics are not expected in the target course, so their misses are not logged.
            if (targetTopic == null && (StringUtils.isNotEmpty(targetTopicTitle) || StringUtils.isNotEmpty(targetTopicId))
                    && !sourceTopic.isUserTopic()) {
                logger.warn("No topic found with same title: " + targetTopicTitle + " or topicId: " + targetTopicId + " with level "
                        + sourceTopic.getLevel() + " for sourceTopic: " + sourceTopic);
            }

            return targetTopic;
        } catch (Exception exc) {
            logger.error("Could not detect targetTopic for sourceTopic: " + sourceTopic, exc);
            return sourceTopic;
        }

    }

    /**
     * Returns the exercise in the target course for a source exercise: null when excluded, not
     * found or of a different exercise type, the source exercise when a group restriction does not
     * match or an exception is thrown.
     */
    private ILPExercise fetchTargetExerciseFromSourceExercise_inTargetCourse_usingMappingElement(ILPExercise sourceExercise,
            ILPCourseProduct targetCourse, MappingElement mappingElement) {

        try {
            String targetIssueId = sourceExercise.getIssue().getIssueId();
            String targetExerciseId = null;
            String targetExerciseReference = null;
            // Group used for the target lookup; it changes only when the mapping redirects the
            // source group to a target group.
            ILPExercise.ExerciseGroup exerciseGroup = sourceExercise.getExerciseGroup();
            Integer exerciseGroupCode = null;

            List<GDataXMLElement> sourceIssueElements = fetchIssueElementsForSourceIssue_document(sourceExercise.getIssue(),
                    mappingElement.document);
            Integer sourceGroupCode = null;
            Integer targetGroupCode = null;
            boolean exclude = false;
            // Issue elements are scanned until one yields a target exercise id or a target group
            // code.
            for (GDataXMLElement issueElement : sourceIssueElements) {
                targetIssueId = issueElement.attributeForName_defaultValue("targetIssueId", null);

                if (issueElement.children().size() == 0) {

                    // A childless issue element shifts the numeric prefix of the exercise id and
                    // may carry the group and exclude attributes for the whole issue.
                    String exerciseIdShiftString = issueElement.attributeForName_defaultValue("exerciseIdShift", null);
                    int exerciseShift = 0;
                    if (StringUtils.isNotEmpty(exerciseIdShiftString)) {
                        exerciseShift = ConverterUtil.convertDecimalStringToInteger_defaultValue(exerciseIdShiftString, 0);
                    }
                    targetExerciseId = applyShift(sourceExercise.getExerciseId(), exerciseShift);
                    exerciseGroupCode = issueElement.attributeIntegerNumberForName_defaultValue("exerciseGroup", null);
                    sourceGroupCode = issueElement.attributeIntegerNumberForName_defaultValue("sourceExerciseGroup", null);
                    targetGroupCode = issueElement.attributeIntegerNumberForName_defaultValue("targetExerciseGroup", null);
                    exclude = issueElement.attributeBooleanNumberForName_defaultValue("exclude", exclude);
                    if (StringUtils.isNotBlank(targetExerciseId) || targetGroupCode != null) {
                        break;
                    }
                    continue;
                }

                // Matching by source exercise id comes first, then by source reference; of several
                // matches the first is used.
                List<GDataXMLElement> exercises = issueElement.nodesForXPath(String.format("exercise[@sourceExerciseId=%s]",
                        xpathLiteral(sourceExercise.getExerciseId())));
                if (exercises.size() == 0) {
                    exercises = issueElement.nodesForXPath(String.format("exercise[@sourceExerciseReference=%s]",
                            xpathLiteral(sourceExercise.getReference())));
                }
                GDataXMLElement exerciseElement = null;
                if (exercises.size() > 1) {
                    logger.warn("More than one exercise element is matching the sourceExercise: " + sourceExercise + ". Taking first");
                }
                if (exercises.size() >= 1) {

                    exerciseElement = exercises.get(0);
                    targetExerciseId = exerciseElement.attributeForName_defaultValue("targetExerciseId", targetExerciseId);
                    if (targetExerciseId == null) {
                        targetExerciseReference = exerciseElement.attributeForName_defaultValue("targetExerciseReference",
                                targetExerciseReference);
                    }

                }
                if (exerciseElement != null) {
                    // Group codes are read again from the matched exercise element, so attributes
                    // missing there become null even if an earlier issue element set them.
                    exerciseGroupCode = exerciseElement.attributeIntegerNumberForName_defaultValue("exerciseGroup", null);
                    sourceGroupCode = exerciseElement.attributeIntegerNumberForName_defaultValue("sourceExerciseGroup", null);
                    targetGroupCode = exerciseElement.attributeIntegerNumberForName_defaultValue("targetExerciseGroup", null);
                    // Unlike topics, exclusion is kept from earlier elements when no exercise
                    // element matched.
                    exclude = exerciseElement.attributeBooleanNumberForName_defaultValue("exclude", exclude);
                }
                if (StringUtils.isNotBlank(targetExerciseId) || targetGroupCode != null) {
                    break;
                }

            }
            if (exclude) {
                return null;
            }

            // exerciseGroup restricts the mapping to one group, e.g. exerciseGroup 2 leaves an
            // exercise of group 1 as it is.
            if (exerciseGroupCode != null && exerciseGroupCode.intValue() != sourceExercise.getExerciseGroup().getCode()) {
                return sourceExercise;
            }
            // E.g. sourceExerciseGroup 1 and targetExerciseGroup 3 make exercises of group 1 be
            // searched in group 3.
            if (sourceGroupCode != null && sourceGroupCode.intValue() == sourceExercise.getExerciseGroup().getCode()) {
                // if we replace on a specific targetGroup, we have to search on this targetExerciseGroup now
                exerciseGroup = ILPExercise.ExerciseGroup.get(targetGroupCode.intValue());
            }

            ILPExercise targetExercise = null;

            ILPIssueDef targetIssueDef = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(targetIssueId,
                    targetCourse.getCourseIdentifier(), targetCourse.getCourseReference());

            // Taken before the fallbacks below, so they record whether the mapping itself supplied
            // a reference or an id.
            boolean referenceMapped = StringUtils.isNotEmpty(targetExerciseReference);
            boolean idMapped = StringUtils.isNotEmpty(targetExerciseId);
            if (StringUtils.isEmpty(targetExerciseId)) {
                targetExerciseId = sourceExercise.getExerciseId();
            }
            if (StringUtils.isEmpty(targetExerciseReference)) {
                targetExerciseReference = sourceExercise.getReference();
            }

            // The id lookup runs after the reference lookup and its result is the one kept
            // whenever the id is not blank, unless the mapping gave a reference that was found but
            // no id.
            // The id falls back to the source exercise's id.
            if (StringUtils.isNotEmpty(targetExerciseReference)) {

                targetExercise = ILPCourseManager.instance().fetchExerciseWithReference_issue_exerciseGroup(targetExerciseReference,
                        targetIssueDef, exerciseGroup);
            }
            if (StringUtils.isNotBlank(targetExerciseId) && (idMapped || !referenceMapped || targetExercise == null)) {
                targetExercise = ILPCourseManager.instance().fetchExerciseWithId_issue_exerciseGroup(targetExerciseId, targetIssueDef,
                        exerciseGroup);
            }
            if (targetExercise == null && (StringUtils.isNotEmpty(targetExerciseReference) || StringUtils.isNotEmpty(targetExerciseId))) {
                logger.warn("No exercise found with same reference: " + targetExerciseReference + " or exerciseId: " + targetExerciseId
                        + " for  for sourceExercise: " + sourceExercise);
                return null;
            }

            // make sure that exerciseType matches
            if (!targetExercise.getExerciseType().equals(sourceExercise.getExerciseType())) {
                logger.warn("Exercise with reference: " + targetExerciseReference + " or exerciseId: " + targetExerciseId
                        + " does not have the same exerciseType(" + targetExercise.getExerciseType() + ") as sourceExercise: "
                        + sourceExercise);
                return null;
            }
            return targetExercise;
        } catch (Exception exc) {
            logger.error("Could not detect targetExercise for sourceExercise: " + sourceExercise, exc);
            return sourceExercise;
        }

    }

    /**
     * Adds shift to the leading integer that StringHelper extracts and swaps it in for its first
     * occurrence, e.g. "12.3" with shift 2 becomes "14.3"; empty ids, zero shifts and ids without
     * such a prefix come back unchanged.
     */
    private String applyShift(String originalId, int shift) {
        if (StringUtils.isEmpty(originalId)) {
            return originalId;
        }
        if (shift != 0) {
            String prefixInt = StringHelper.extractPrefixInteger(originalId);
            if (prefixInt.length() > 0) {
                int oldNum = Integer.parseInt(prefixInt);
                int newNum = oldNum + shift;
                String newId = StringHelper.replaceFirstOccurrenceOfString_withString_inString(prefixInt, "" + newNum, originalId);
                return newId;
            }
        }
        return originalId;
    }

    // quotes a value as an XPath string literal, using concat() when it contains both quote kinds
    private String xpathLiteral(String value) {
        // A null value becomes the text "null". For a'b"c the result is concat('a', "'", 'b"c'),
        // which rebuilds the original through its single-quote pieces.
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        StringBuilder builder = new StringBuilder("concat(");
        String[] parts = text.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(", \"'\", ");
            }
            builder.append('\'').append(parts[i]).append('\'');
        }
        return builder.append(')').toString();
    }

    /**
     * Searches the whole document for issue elements with this sourceIssueId, at any depth.
     */
    private List<GDataXMLElement> fetchIssueElementsForSourceIssue_document(ILPIssueDef sourceIssueDef, GDataXMLDocument document) {

        List<GDataXMLElement> sourceIssueElements = document.nodesForXPath(String.format("//issue[@sourceIssueId=%s]",
                xpathLiteral(sourceIssueDef.getIssueId())));

        return sourceIssueElements;
    }

    /**
     * Ensures the source course is fully installed and then synchronizes it; returns null when
     * installing still gives no course.
     */
    public ILPCourseDef prepareFleetingCourseMigration(ILPCourseProduct migrateFromCourse) {
        ILPCourseDef sourceCourse = migrateFromCourse.getCourse();
        // A course that is missing or not in the fully loaded content state is installed first,
        // with a progress indicator that reports nowhere.
        if (sourceCourse == null
                || sourceCourse.getEProduct().getContentState().intValue() != ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType()) {
            migrateFromCourse.getEProduct().install(new ILPDummyProgressIndicator());
            sourceCourse  = migrateFromCourse.getCourse();
            if (sourceCourse  == null) {
                logger.warn(String.format(Locale.ENGLISH, "Could not install migrateFromCourse for fleeting course migration. courseId: %s, courseReference: %s", migrateFromCourse.getCourseIdentifier(), migrateFromCourse.getCourseReference()));
                return sourceCourse ;
            }
        }
        
        // Runs only once a course is present; the two flags are passed as given.
        ILPSynchronizer.instance().synchronizeCourse(sourceCourse , true, false);
        return sourceCourse;
    }
    /**
     * One parsed mapping file; equality and hash cover the owning manager and the source/target
     * pair only, not the document or the file, so two files for the same pair count as one
     * element.
     */
    private class MappingElement {
        private GDataXMLDocument document;
        private File mappingFile;
        private ILPCourseProduct targetCourse;
        private ILPCourseProduct sourceCourse;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((sourceCourse == null) ? 0 : sourceCourse.hashCode());
            result = prime * result + ((targetCourse == null) ? 0 : targetCourse.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MappingElement other = (MappingElement) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (sourceCourse == null) {
                if (other.sourceCourse != null)
                    return false;
            } else if (!sourceCourse.equals(other.sourceCourse))
                return false;
            if (targetCourse == null) {
                if (other.targetCourse != null)
                    return false;
            } else if (!targetCourse.equals(other.targetCourse))
                return false;
            return true;
        }

        private ILPMigrationManager getOuterType() {
            return ILPMigrationManager.this;
        }

    }

}
