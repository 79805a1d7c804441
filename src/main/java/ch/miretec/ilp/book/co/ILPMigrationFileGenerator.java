/*
 * Builds an XML mapping file that pairs each topic and exercise of a source course with its
 * counterpart in a target course, issue by issue, or, in template mode, lists the source course's
 * content with no targets. Each public entry point checks that the course has content, fetches
 * issues through the ILPCourseManager singleton, builds all topic mappings and then all exercise
 * mappings, groups them by a source/target issue key and writes the XML under a base directory.
 * Matching runs through cascades: strict criteria first, then looser ones that attach warning
 * statuses, and an error status when nothing matches. The createTemplate flag, set at the start of
 * each run, decides course attributes, comment output and the file name. HTML progress text builds
 * up in a shared builder that callers read afterwards.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLComment;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLText;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPMigrationMapping.MappingStatus;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

/**
 * Instances carry state between calls: the template flag is overwritten on every run, but the HTML
 * builder is only ever appended to. A second run on the same instance therefore adds its messages
 * after those of the first.
 */
public class ILPMigrationFileGenerator {

    /**
     * Writes a template containing only source-course content. No target list is passed, so every
     * issue lookup yields null and every mapping gets the no-matching-target status. Failures are
     * not thrown to the caller. They are logged and appended to the HTML response.
     */
    public void generateTemplateMappingFile(ILPCourseDef sourceCourse, File baseDir) {

        // The flag must be set before anything else runs, because the file name, the course
        // attributes and the comment handling in the writer all read it.
        setCreateTemplate(true);

        // A null course also fails this check, so the catch blocks below can call getReference on
        // sourceCourse without a null guard.
        if (!courseHasTopicsOrExercises(sourceCourse)) {
            String message = "Could not generate migration file. Source course is null or has no topics and exercises. Source course is: " + sourceCourse;
            logger.error(message);
            HTMLResponseBuilder.append("<p>" + message + "</p>");
            return;
        }

        try {
            List<ILPIssueDef> sourceIssues = ILPCourseManager
                    .instance()
                    .fetchAllIssuesOfCourse_courseReference(sourceCourse.getCourseId(),
                            sourceCourse.getReference());

            // A null target list makes retrieveEquivalentIssue return null for each source issue,
            // so every topic takes the unmatched branch with a null target issue.
            List<ILPMigrationMappingTopic> topicMappings = createTopicMappings(sourceIssues, null);

            List<ILPMigrationMappingExercise> exerciseMappings = createExerciseMappings(sourceIssues, null);

            // Topic mappings are added before exercise mappings. Because grouping keeps first-seen
            // order, each issue group lists its topics ahead of its exercises, and groups appear
            // in the order their first topic was seen.
            List<ILPMigrationMapping> migrationMappings = new ArrayList<>();
            migrationMappings.addAll(topicMappings);
            migrationMappings.addAll(exerciseMappings);

            // When the document cannot be written, this call throws IllegalStateException, and the
            // generic catch below reports it.
            File outputFile = writeMigrationMappingFile(migrationMappings, sourceCourse, null, baseDir);
            // The path is reported only once the file has been written.
            HTMLResponseBuilder.append("<p>Output to: " + outputFile + ".</p>");
            HTMLResponseBuilder.append("<p>Finished.</p>");

        } catch (PersistenceException e) {
            String message = "Could not generate template migration mapping file for source course with reference '"
                    + sourceCourse.getReference() + "'. Probably problem fetching topics.";
            logger.error(message, e);

            HTMLResponseBuilder.append("<p>Finished with error(s): </p><p>" + message + "</p>");
        } catch (Exception e) {
            String message = "Could not generate migration mapping file for source course with reference '"
                    + sourceCourse.getReference() + "'.";
            logger.error(message, e);

            HTMLResponseBuilder.append("Finished with error(s): </p><p>" + message + "</p>");
        }
    }

    /**
     * Compares two courses and writes a mapping file for them. Only the exact string "true" in
     * isOrderNeedsStyling makes topic order differences appear as relevant mappings. Every failure
     * after the content checks is caught, logged and appended to the HTML response.
     */
    public void generateMigrationFileForCourses(ILPCourseDef sourceCourse, ILPCourseDef targetCourse, File baseDir, String isOrderNeedsStyling) throws IOException {

        // False here means comparison mode. Course attributes are filled in, notification comments
        // are written, and the file name names both courses.
        Boolean showTopicsWithDifferentOrder = false;
        setCreateTemplate(showTopicsWithDifferentOrder);

        if (!courseHasTopicsOrExercises(sourceCourse)) {
            String message = "Could not generate migration file. Source course is null or has no topics and exercises. Source course is: " + sourceCourse;
            logger.error(message);
            HTMLResponseBuilder.append("<p>" + message + "</p>");
            return;
        }

        // The target course must have content too. If it has none, no file is written, even when
        // the source course has content.
        if (!courseHasTopicsOrExercises(targetCourse)) {
            String message = "Could not generate migration file. Target course is null or has no topics and exercises. Target course is: " + targetCourse;
            logger.error(message);
            HTMLResponseBuilder.append("<p>" + message + "</p>");
            return;
        }

        // The relevance switch lives on a shared enum constant, so a value set by an earlier run
        // would persist. It is reset to false first and turned on only on request.
        MappingStatus.TOPIC_MAPPING_STATUS_WARNING_DIFFERENT_ORDER.setRelevantMapping(showTopicsWithDifferentOrder);
        // The check is case-sensitive: "true" enables it, while "TRUE", "yes" or a blank value
        // leave it false.
        if (StringHelper.isNotBlank(isOrderNeedsStyling)) {
            if (isOrderNeedsStyling.equals("true")) {
                logger.info("Different order is relevant mapping, will be shown in mapping file.");
                MappingStatus.TOPIC_MAPPING_STATUS_WARNING_DIFFERENT_ORDER.setRelevantMapping(true);
            }
        }

        try {
            List<ILPIssueDef> sourceIssues = ILPCourseManager
                    .instance()
                    .fetchAllIssuesOfCourse_courseReference(sourceCourse.getCourseId(),
                            sourceCourse.getReference());

            List<ILPIssueDef> targetIssues = ILPCourseManager
                    .instance()
                    .fetchAllIssuesOfCourse_courseReference(targetCourse.getCourseId(),
                            targetCourse.getReference());

            // Both issue lists come from persistence. A failed fetch stops the run before any
            // mapping is built.
            List<ILPMigrationMappingTopic> topicMappings = createTopicMappings(sourceIssues, targetIssues);

            List<ILPMigrationMappingExercise> exerciseMappings = createExerciseMappings(sourceIssues, targetIssues);

            List<ILPMigrationMapping> migrationMappings = new ArrayList<>();
            migrationMappings.addAll(topicMappings);
            migrationMappings.addAll(exerciseMappings);

            // The target course is passed here, so the writer fills in target course attributes
            // and picks one of the two comparison file names.
            File outputFile = writeMigrationMappingFile(migrationMappings, sourceCourse, targetCourse, baseDir);
            HTMLResponseBuilder.append("<p>Output to: " + outputFile + ".</p>");
            HTMLResponseBuilder.append("<p>Finished.</p>");

        } catch (PersistenceException e) {
            String message = "Could not generate migration mapping file for source course with reference '"
                    + sourceCourse.getReference()
                    + "' and target course with reference '"
                    + targetCourse.getReference()
                    + "'. Probably problem fetching topics.";
            logger.error(message, e);

            HTMLResponseBuilder.append("<p>Finished with error(s): </p><p>" + message + "</p>");
        } catch (Exception e) {
            String message = "Could not generate migration mapping file for source course with reference '"
                    + sourceCourse.getReference()
                    + "' and target course with reference '"
                    + targetCourse.getReference()
                    + "'.";
            logger.error(message, e);

            HTMLResponseBuilder.append("Finished with error(s): </p><p>" + message + "</p>");
        }
    }

    /**
     * A course counts as having content when at least one of its issues yields a topic or an
     * exercise. Both helpers log persistence errors and return what they have gathered, so a
     * course whose fetch fails can look empty and cause the run to stop early.
     */
    public boolean courseHasTopicsOrExercises(ILPCourseDef course) {

        if (course == null) {
            return false;
        }

        // Issues are fetched twice, once inside each helper. Each helper collects its own list
        // independently.
        List<ILPTopic> topics = fetchAllTopicsOfCourse(course);
        List<ILPExercise> exercises = fetchAllExercisesOfCourse(course);

        return course != null && (!topics.isEmpty() || !exercises.isEmpty());
    }

    /**
     * Collects the topics of every issue of the course into one list. When a fetch throws, the
     * topics gathered so far are returned, so the result can be partial or empty.
     */
    private List<ILPTopic> fetchAllTopicsOfCourse(ILPCourseDef course) {

        List<ILPTopic> topics = new ArrayList<>();

        try {
            List<ILPIssueDef> sourceIssues = ILPCourseManager
                    .instance()
                    .fetchAllIssuesOfCourse_courseReference(course.getCourseId(),
                            course.getReference());

            for (ILPIssueDef issue : sourceIssues) {
                topics.addAll(ILPCourseManager.instance().fetchAllTopicsOfIssue(issue));
            }

            return topics;
        } catch (PersistenceException e) {
            logger.error("Could not fetch all topics of course: " + course);
        }
        return topics;
    }

    /**
     * Collects exercises by walking each issue's exercise groups and asking for the exercises of
     * each issue and group pair. Like the topic variant, it returns a partial list after a
     * persistence error.
     */
    private List<ILPExercise> fetchAllExercisesOfCourse(ILPCourseDef course) {

        List<ILPExercise> exercises = new ArrayList<>();

        try {
            List<ILPIssueDef> sourceIssues = ILPCourseManager
                    .instance()
                    .fetchAllIssuesOfCourse_courseReference(course.getCourseId(),
                            course.getReference());

            for (ILPIssueDef issue : sourceIssues) {
                List<ExerciseGroup> fetchExerciseGroupsOfIssue = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(issue);
                for (ExerciseGroup exerciseGroup : fetchExerciseGroupsOfIssue) {
                    exercises.addAll(ILPCourseManager.instance().fetchExercisesFromIssue_exerciseGroup(issue, exerciseGroup));
                }

            }

            return exercises;
        } catch (PersistenceException e) {
            logger.error("Could not fetch all exercises of course: " + course);
        }
        return exercises;
    }

    /**
     * Produces one topic mapping per source topic, in issue order. The equivalent target issue is
     * resolved once per source issue. All topics of an unresolved issue get the no-matching-target
     * status with no target issue.
     */
    private List<ILPMigrationMappingTopic> createTopicMappings(List<ILPIssueDef> sourceIssues,
                                                               List<ILPIssueDef> targetIssues) throws PersistenceException {

        List<ILPMigrationMappingTopic> topicMappings = new ArrayList<>();

        for (ILPIssueDef sourceIssue : sourceIssues) {
            List<ILPTopic> sourceTopics = ILPCourseManager.instance().fetchAllTopicsOfIssue(sourceIssue);

            ILPIssueDef targetIssue = retrieveEquivalentIssue(sourceIssue, targetIssues);
            if (targetIssue != null) {
                for (ILPTopic sourceTopic : sourceTopics) {
                    ILPMigrationMappingTopic topicMapping = determineAndAddTargetTopicForSourceTopicInIssues(sourceTopic, targetIssue);
                    topicMappings.add(topicMapping);
                }
            } else {
                for (ILPTopic sourceTopic : sourceTopics) {
                    // Uniqueness is computed for unmatched topics as well, because the mapping
                    // constructor needs it in both branches.
                    ILPMigrationMappingTopic topicMapping = new ILPMigrationMappingTopic(sourceTopic, checkIfIsUnique(sourceTopic));
                    topicMapping.updateStatusOfMappingWith(MappingStatus.MAPPING_STATUS_ERROR_NO_MATCHING_TARGET, "");
                    topicMapping.setTargetIssue(null);

                    topicMappings.add(topicMapping);
                }
            }
        }

        return topicMappings;
    }

    /**
     * Returns false when more than one topic in the same issue shares this topic's title, or when
     * more than one shares its access path. A blank title or a blank access path skips that check.
     * A persistence error also yields false. For example, if two topics of the issue both have
     * access path "a/b", the access-path list holds two entries and the result is false.
     */
    private boolean checkIfIsUnique(ILPTopic sourceTopic) {
        // uniqueness is done to check if it is a unique topic or if multiple
        // topics in the issue have the same title or access path

        ILPIssueDef sourceIssue = sourceTopic.getIssue();

        try {
            String sourceTopicTitle = sourceTopic.getTitle();
            if (StringHelper.isNotBlank(sourceTopicTitle)) {
                List<ILPTopic> topicsWithTopicTitle = ILPCourseManager.instance().fetchTopicsWithTitle_issue(sourceTopicTitle, sourceIssue);
                if (topicsWithTopicTitle != null & topicsWithTopicTitle.size() > 1) {
                    return false;
                }
            }

            // The title lookup uses a persistence query, while the access-path lookup below
            // filters all topics of the issue in memory.
            String sourceAccessPath = sourceTopic.getAccessPath();
            if (StringHelper.isNotBlank(sourceAccessPath)) {
                List<ILPTopic> topicsWithActsessPath = fetchTopicsWithAccessPath(sourceAccessPath, sourceIssue);
                if (topicsWithActsessPath != null & topicsWithActsessPath.size() > 1) {
                    return false;
                }
            }
        } catch (PersistenceException e) {
            logger.error("Could not determine if topic is unique.", e);
            return false;
        }
        return true;
    }

    /**
     * Returns the topics of the issue whose access path equals the given one exactly
     * (case-sensitive). Topics with a blank path never match. A fetch error is logged as a warning
     * and yields an empty list, because the fetch happens before any topic is added.
     */
    private List<ILPTopic> fetchTopicsWithAccessPath(String sourceAccessPath, ILPIssueDef sourceIssue) {
        List<ILPTopic> targetTopics = new ArrayList<>();
        try {
            List<ILPTopic> allTopicsOfIssue = ILPCourseManager.instance().fetchAllTopicsOfIssue(sourceIssue);
            for (ILPTopic topic : allTopicsOfIssue) {
                String topicAccessPath = topic.getAccessPath();
                if (StringHelper.isNotBlank(topicAccessPath) && topicAccessPath.equals(sourceAccessPath)) {
                    targetTopics.add(topic);
                }
            }
        } catch (PersistenceException e) {
            logger.warn("Could not fetch topics with access path: " + sourceAccessPath);
        }
        return targetTopics;
    }

    /**
     * Produces one exercise mapping per source exercise, walking each source issue's exercise
     * groups. Target exercises are searched only inside the same group of the equivalent target
     * issue. Exercises of an unresolved issue get the no-matching-target status.
     */
    private List<ILPMigrationMappingExercise> createExerciseMappings(List<ILPIssueDef> sourceIssues,
                                                                     List<ILPIssueDef> targetIssues) throws PersistenceException {

        List<ILPMigrationMappingExercise> exerciseMappings = new ArrayList<>();

        for (ILPIssueDef sourceIssue : sourceIssues) {

            // Resolved once per source issue, before the group loop, so every group of the issue
            // shares the same target issue or the same null.
            ILPIssueDef targetIssue = retrieveEquivalentIssue(sourceIssue, targetIssues);

            // The group comes from the source issue and is reused to fetch the target exercises. A
            // target exercise in a different group can therefore never be matched.
            List<ExerciseGroup> exerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(sourceIssue);
            for (ExerciseGroup exerciseGroup : exerciseGroups) {
                List<ILPExercise> sourceExercises = ILPCourseManager.instance()
                        .fetchExercisesFromIssue_exerciseGroup(sourceIssue, exerciseGroup);

                if (targetIssue != null) {
                    for (ILPExercise sourceExercise : sourceExercises) {
                        ILPMigrationMappingExercise exerciseMapping = determineAndAddTargetExerciseForSourceExerciseInIssues(
                                sourceExercise, targetIssue, exerciseGroup);
                        exerciseMappings.add(exerciseMapping);
                    }
                } else {
                    for (ILPExercise sourceExercise : sourceExercises) {
                        // Unlike topics, exercise mappings take no uniqueness flag. They take the
                        // exercise group instead.
                        ILPMigrationMappingExercise exerciseMapping = new ILPMigrationMappingExercise(sourceExercise, exerciseGroup);
                        exerciseMapping.setTargetIssue(null);
                        exerciseMapping.updateStatusOfMappingWith(
                                MappingStatus.MAPPING_STATUS_ERROR_NO_MATCHING_TARGET, "");

                        exerciseMappings.add(exerciseMapping);
                    }
                }
            }
        }

        return exerciseMappings;
    }

    /**
     * Builds the document: a "mappings" root holding the target and source course elements, then
     * one issue element per source/target group. Within a group, each relevant mapping gets a
     * layout newline, an optional notification comment and then its element, either as a child or
     * as comment text. Groups with an empty target are written as a commented-out block in
     * comparison mode. Returns the written file, or throws IllegalStateException.
     */
    private File writeMigrationMappingFile(List<ILPMigrationMapping> migrationMappings, ILPCourseDef sourceCourse, ILPCourseDef targetCourse, File baseDir) {

        GDataXMLElement root = new GDataXMLElement("mappings");

        addMappingCourseElements(sourceCourse, targetCourse, root);

        HTMLResponseBuilder.append("<p>Added mappings:</p>");

        // Groups come back in the order their key first appeared, so the file follows source issue
        // order, with topics first in each group.
        LinkedHashMap<String, List<ILPMigrationMapping>> sortedIssues = sortMappingsBySourceAndTargetIssue(migrationMappings);

        for (Entry<String, List<ILPMigrationMapping>> sortedIssue : sortedIssues.entrySet()) {
            GDataXMLElement issue = createMappingIssueElement(sortedIssue);

            // Identical ids mean the issue maps onto itself. Such a group is dropped below if
            // nothing was added to its element.
            boolean isUnchangedSame = extractSourceIssueIdFromMapEntry(sortedIssue)
                    .equals(extractTargetIssueIdFromMapEntry(sortedIssue));
            // Blank when no mapping in the group has a target issue, or when that target issue has
            // a null id. Template runs always land here.
            boolean issueHasEmptyTarget = StringHelper.isBlank(extractTargetIssueIdFromMapEntry(sortedIssue));

            int mappingCounter = 0;
            for (ILPMigrationMapping mapping : sortedIssue.getValue()) {
                // Mappings that are not relevant are skipped entirely. They add no text, no
                // comment and no count.
                if (!mapping.isRelevantMapping()) {
                    continue;
                }

                // Counts only relevant mappings. It feeds the HTML report, where "%02d" renders 7
                // as "07" and 123 as "123".
                mappingCounter++;

                // new line
                GDataXMLText newLine = new GDataXMLText("\n\t   \t\n");
                issue.addContentChild(newLine);

                // The note is added before the mapping so that it sits directly above it. Template
                // files never carry these notes.
                GDataXMLComment reminderComment = createNotificationComment(mapping);
                if (reminderComment != null) {
                    if (!getCreateTemplate()) {

                        issue.addCommentChild(reminderComment);
                    }
                }

                GDataXMLElement mappingElement = mapping.createMappingXMLElement();

                // In template mode, mappings marked write-as-comment fall through to the else
                // branch and are written as ordinary elements.
                if (mapping.isWriteAsComment() && !getCreateTemplate()) {
                    String mappingElementText = mappingElement.asXMLText();
                    // XML forbids "--" inside a comment, so every pair of hyphens is replaced
                    // before the element text becomes comment text. For example, "a--b" becomes
                    // "a&#45&#45b".
                    mappingElementText = mappingElementText.replaceAll("--", "&#45&#45");

                    // When a note exists, the commented mapping is appended to the note's text, so
                    // the note and the mapping form one comment block instead of two.
                    if (reminderComment != null) {
                        reminderComment.appendText("\n\t\t" + mappingElementText + "\n\t");
                    } else {
                        if (!getCreateTemplate()) {
                            GDataXMLComment commentedMapping = new GDataXMLComment(mappingElementText);
                            issue.addCommentChild(commentedMapping);
                        }
                    }
                } else {
                    issue.addChild(mappingElement);
                }
            }

            // Groups with no relevant mapping are not reported. Such a group may still be written
            // below if its ids differ.
            if (mappingCounter != 0) {
                HTMLResponseBuilder.append("<p>Mappings: "
                        + String.format(Locale.ENGLISH, "%02d", mappingCounter)
                        + " | Source issue: '"
                        + extractSourceIssueIdFromMapEntry(sortedIssue)
                        + "' | Target issue: '"
                        + extractTargetIssueIdFromMapEntry(sortedIssue) + "'</p>");
            }

            // An issue is dropped only when nothing was added to its element and its source and
            // target ids are equal. This happens, for example, when none of its mappings is
            // relevant.
            if (!issue.hasChildren() && !issue.hasContentChildren() && isUnchangedSame) {
                // source and target same issues do not need to be printed
                continue;
            }

            // In comparison mode, a group without a target issue is written as an error comment
            // followed by the whole issue commented out. In template mode the issue element is
            // added normally, because templates never have targets.
            if (issueHasEmptyTarget && !getCreateTemplate()) {
                root.addCommentChild(new GDataXMLComment(ERROR_MSG_EMPTY_TARGET_ISSUE_ID));

                // create entire element, but comment it out
                String issueWithoutComments = issue.asXMLText();
                // XML comments cannot nest, so inner comment markers are replaced by spaces.
                // "<!--" becomes four spaces and "-->" becomes three, which keeps the text the
                // same length.
                issueWithoutComments = issueWithoutComments.replaceAll("<!--", "    ");
                issueWithoutComments = issueWithoutComments.replaceAll("-->", "   ");
                root.addCommentChild(new GDataXMLComment("\n\t" + issueWithoutComments + "\n"));

            } else {
                root.addChild(issue);
            }

        }

        GDataXMLDocument doc = GDataXMLDocument.initWithRootElement(root);
        // The file name depends on the template flag and on both courses; see
        // createMigrationMappingFilename.
        File outputFile = new File(baseDir, createMigrationMappingFilename(sourceCourse, targetCourse));
        if (!outputFile.getParentFile().exists()) {
            // A failed mkdirs is only logged. If the directory is really missing, the write below
            // then reports failure and the method throws.
            if (!outputFile.getParentFile().mkdirs()) {
                logger.warn("Could not create dir: " + outputFile.getParentFile());
            }
        }
        boolean ok = doc.outputTo(outputFile, true);
        if (!ok) {
            logger.error(String.format(Locale.ENGLISH, "Could not write %s", outputFile.getAbsolutePath()));
            // Thrown after logging so that the callers' generic catch reports the path in the HTML
            // response as well.
            throw new IllegalStateException(String.format(Locale.ENGLISH, "Could not write %s", outputFile.getAbsolutePath()));
        } else {
            logger.info("Writing migration mapping file to :" + outputFile);
        }
        // The file is returned only when it was written, so callers report it as output only then.
        return outputFile;
    }

    /**
     * Returns the source issue of the first mapping in the group that has one, or null. All
     * mappings in a group share the same source issue id through the grouping key.
     */
    private ILPIssueDef extractSourceIssueFromMapEntry(Map.Entry<String, List<ILPMigrationMapping>> sortedIssue) {

        for (ILPMigrationMapping mapping : sortedIssue.getValue()) {
            if (mapping.getSourceIssue() != null) {
                return mapping.getSourceIssue();
            }
        }
        return null;
    }

    /**
     * Returns the first non-null target issue in the group, or null when none of its mappings has
     * one, as for template runs and unmatched issues.
     */
    private ILPIssueDef extractTargetIssueFromMapEntry(Map.Entry<String, List<ILPMigrationMapping>> sortedIssue) {
        for (ILPMigrationMapping mapping : sortedIssue.getValue()) {
            if (mapping.getTargetIssue() != null) {
                return mapping.getTargetIssue();
            }
        }
        return null;
    }

    /**
     * Joins the mapping's non-blank notifications into one comment. The first gets a leading space
     * and later ones are separated by ", ". For example, ["a", "", "b"] gives " a, b". Returns
     * null when the list is empty or every entry is blank, so callers must check for null.
     */
    private GDataXMLComment createNotificationComment(ILPMigrationMapping mapping) {

        List<String> notifications = mapping.getNotifications();

        StringBuilder builder = new StringBuilder();
        for (String notification : notifications) {
            if (StringHelper.isNotBlank(notification)) {
                if (!builder.toString().isEmpty()) {
                    builder.append(", ");
                } else {
                    builder.append(" ");
                }
                builder.append(notification);
            }
        }

        String commentString = builder.toString();

        if (StringHelper.isNotBlank(commentString)) {
            return new GDataXMLComment(commentString);
        }

        return null;
    }

    /**
     * Builds the issue element with five attributes. The source id and title are read without a
     * null check, so the group must contain a mapping with a source issue. The target id and title
     * become "" when missing, and "map" is always "all".
     */
    private GDataXMLElement createMappingIssueElement(Map.Entry<String, List<ILPMigrationMapping>> sortedIssue) {

        ILPIssueDef sourceIssue = extractSourceIssueFromMapEntry(sortedIssue);
        ILPIssueDef targetIssue = extractTargetIssueFromMapEntry(sortedIssue);

        GDataXMLElement issue = new GDataXMLElement(MIGRATION_ELEMENT_NAME_ISSUE);
        issue.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_ISSUE_ID, sourceIssue.getIssueId()));
        issue.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_ISSUE_TITLE, sourceIssue.getTitle()));
        issue.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_ISSUE_ID,
                targetIssue == null || targetIssue.getIssueId() == null ? "" : targetIssue.getIssueId()));
        issue.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_ISSUE_TITLE,
                targetIssue == null || targetIssue.getTitle() == null ? "" : targetIssue.getTitle()));
        issue.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_MAP, MIGRATION_ATTRIBUTE_VALUE_MAP_ALL));

        return issue;
    }

    /**
     * Has no null guard, so it relies on the group having a mapping with a source issue, as
     * createMappingIssueElement does.
     */
    private String extractSourceIssueIdFromMapEntry(Map.Entry<String, List<ILPMigrationMapping>> sortedIssue) {
        return extractSourceIssueFromMapEntry(sortedIssue).getIssueId();
    }

    /**
     * Returns "" rather than null for a missing target, so the equality check and the blank check
     * in the writer both work without null handling.
     */
    private String extractTargetIssueIdFromMapEntry(Map.Entry<String, List<ILPMigrationMapping>> sortedIssue) {
        ILPIssueDef targetIssue = extractTargetIssueFromMapEntry(sortedIssue);
        return targetIssue == null || targetIssue.getIssueId() == null ? "" : targetIssue.getIssueId();
    }

    /**
     * Groups mappings under a "source-target" key while keeping first-seen order. Re-putting an
     * existing key in a LinkedHashMap does not move it. For example, keys A-X, B-Y, A-X give two
     * groups: A-X with two mappings first, then B-Y.
     */
    private LinkedHashMap<String, List<ILPMigrationMapping>> sortMappingsBySourceAndTargetIssue(
            List<ILPMigrationMapping> migrationMappings) {

        LinkedHashMap<String, List<ILPMigrationMapping>> sortedIssues = new LinkedHashMap<>();

        for (ILPMigrationMapping mapping : migrationMappings) {

            String sourceIssueId = mapping.getSourceIssueId();
            String targetIssueId = mapping.getTargetIssueId();

            String key = createIssueMappingKey(sourceIssueId, targetIssueId);

            List<ILPMigrationMapping> mappingsOfIssue = sortedIssues.get(key);
            if (mappingsOfIssue == null) {
                mappingsOfIssue = new ArrayList<>();
            }

            mappingsOfIssue.add(mapping);
            sortedIssues.put(key, mappingsOfIssue);
        }

        return sortedIssues;
    }

    /**
     * String concatenation turns a null target id into the text "null". Template mappings of
     * source issue I1 therefore share the key "I1-null".
     */
    private String createIssueMappingKey(String sourceIssueId, String targetIssueId) {
        return sourceIssueId + "-" + targetIssueId;
    }

    @SuppressWarnings("unused")
    private String extractTargetIssueIdFromMapKey(String key) {
        return StringHelper.extractString_after(key, "-");
    }

    @SuppressWarnings("unused")
    private String extractSourceIssueIdFromMapKey(String key) {
        return StringHelper.extractStringFrom_until(key, "-");
    }

    /**
     * The target course element is written before the source course element. The root passed in is
     * returned unchanged apart from these two children.
     */
    private GDataXMLElement addMappingCourseElements(ILPCourseDef sourceCourse, ILPCourseDef targetCourse,
                                                     GDataXMLElement root) {

        GDataXMLElement targetCourseElem = new GDataXMLElement("targetCourse");
        addCourseAttributesToElem(targetCourseElem, targetCourse);

        root.addChild(targetCourseElem);

        GDataXMLElement sourceCourseElem = new GDataXMLElement("sourceCourse");
        addCourseAttributesToElem(sourceCourseElem, sourceCourse);

        root.addChild(sourceCourseElem);

        return root;
    }

    /**
     * Comparison runs for the same course id yield, for example,
     * "mapping_C1_R_edition_2_from_1.xml" for edition 2 built from edition 1. Different ids yield
     * "mapping_C2_R2_from_C1_R1.xml". Template runs, or a null target, yield
     * "mapping_C1_R1_template.xml", named after the source course.
     */
    private String createMigrationMappingFilename(ILPCourseDef sourceCourse, ILPCourseDef targetCourse) {

        if (!getCreateTemplate() && targetCourse != null) {

            if (sourceCourse.getCourseId().equals(targetCourse.getCourseId())) {
                return "mapping_" + targetCourse.getCourseId() + "_" + targetCourse.getReference() + "_edition_"
                        + targetCourse.getEdition() + "_from_" + sourceCourse.getEdition() + ".xml";
            }

            return "mapping_" + targetCourse.getCourseId() + "_" + targetCourse.getReference() + "_from_"
                    + sourceCourse.getCourseId() + "_" + sourceCourse.getReference() + ".xml";
        }

        return "mapping_" + sourceCourse.getCourseId() + "_" + sourceCourse.getReference() + "_template.xml";
    }

    /**
     * In template mode, or for a null course, all five attributes are written as empty strings, so
     * both course elements of a template are blank. Otherwise the values come from the course,
     * with the edition turned into a string by concatenation.
     */
    private void addCourseAttributesToElem(GDataXMLElement sourceCourseElem, ILPCourseDef course) {

        String mandantId = "";
        String courseId = "";
        String reference = "";
        String language = "";
        String edition = "";

        if (course == null || getCreateTemplate()) {
            attachAttributesToElement(sourceCourseElem, mandantId, courseId, reference, language, edition);
            return;
        }

        mandantId = course.getMandantId();
        courseId = course.getCourseId();
        reference = course.getReference();
        language = course.getLanguageCode();
        edition = "" + course.getEdition();

        attachAttributesToElement(sourceCourseElem, mandantId, courseId, reference, language, edition);
    }

    /**
     * Writes the five attributes in a fixed order: mandantId, courseId, reference, language,
     * edition. Despite the parameter name, it serves both the source and the target course
     * element.
     */
    private void attachAttributesToElement(GDataXMLElement sourceCourseElem, String mandantId, String courseId,
                                           String reference, String language, String edition) {

        sourceCourseElem.addAttribute(new GDataXMLAttribute("mandantId", mandantId));
        sourceCourseElem.addAttribute(new GDataXMLAttribute("courseId", courseId));
        sourceCourseElem.addAttribute(new GDataXMLAttribute("reference", reference));
        sourceCourseElem.addAttribute(new GDataXMLAttribute("language", language));
        sourceCourseElem.addAttribute(new GDataXMLAttribute("edition", edition));
    }

    /**
     * The target topic is found in three steps, each used only when the previous one is empty.
     * Step 1 matches by reference, or else by access path plus exact title plus order, and counts
     * as a match. Step 2 matches by access path plus title ignoring whitespace, and warns when the
     * order differs. Step 3 matches by title alone, and warns when the order or the access path
     * differs. If none match, the mapping is returned with an error and no target topic.
     */
    private ILPMigrationMappingTopic determineAndAddTargetTopicForSourceTopicInIssues(ILPTopic sourceTopic,
                                                                                      ILPIssueDef targetIssue) throws PersistenceException {

        // Uniqueness and the target issue are set before matching, so they appear in the mapping
        // even when no target topic is found.
        ILPMigrationMappingTopic topicMapping = new ILPMigrationMappingTopic(sourceTopic, checkIfIsUnique(sourceTopic));
        topicMapping.setTargetIssue(targetIssue);
        // All topics of the target issue are fetched again for every source topic. Every step
        // below filters this same list.
        List<ILPTopic> targetTopics = ILPCourseManager.instance().fetchAllTopicsOfIssue(targetIssue);
        List<ILPTopic> equivalentTopics = retrieveMatchingTopics(sourceTopic, targetTopics);
        ILPTopic finalTargetTopic;

        if (!equivalentTopics.isEmpty()) {
            // Only this first step sets the match status. Later steps leave the status alone
            // unless a warning applies.
            topicMapping.updateStatusOfMappingWith(MappingStatus.MAPPING_STATUS_MATCH, "");
            finalTargetTopic = equivalentTopics.get(0);
        } else {
            equivalentTopics = retrieveTopicsWithTitleAndId(sourceTopic.getTitle(),sourceTopic.getAccessPath(), targetTopics);

            if (!equivalentTopics.isEmpty()) {
                finalTargetTopic = equivalentTopics.get(0);

                // Objects.equals treats two null orders as equal, so a topic with no order on
                // either side raises no order warning.
                if (!Objects.equals(sourceTopic.getOrder(), finalTargetTopic.getOrder())) {
                    topicMapping.updateStatusOfMappingWith(
                            MappingStatus.TOPIC_MAPPING_STATUS_WARNING_DIFFERENT_ORDER,
                            "source: " + sourceTopic.getOrder() + " | target: " + finalTargetTopic.getOrder());
                }
            } else {
                equivalentTopics = retrieveTopicsWithTitle(sourceTopic.getTitle(), targetTopics);
                if (!equivalentTopics.isEmpty()) {
                    finalTargetTopic = equivalentTopics.get(0);

                    if (!Objects.equals(sourceTopic.getOrder(), finalTargetTopic.getOrder())) {
                        topicMapping.updateStatusOfMappingWith(
                                MappingStatus.TOPIC_MAPPING_STATUS_WARNING_DIFFERENT_ORDER,
                                "source: " + sourceTopic.getOrder() + " | target: " + finalTargetTopic.getOrder());
                    }

                    // The access paths are compared with null-aware equality: null against null
                    // counts as equal, and null against a value does not.
                    if (!topicIdIsEquivalent(sourceTopic.getAccessPath(), finalTargetTopic.getAccessPath())) {
                        topicMapping.updateStatusOfMappingWith(
                                MappingStatus.TOPIC_MAPPING_STATUS_WARNING_DIFFERENT_ID, "");
                    }

                } else {
                    topicMapping.updateStatusOfMappingWith(
                            MappingStatus.MAPPING_STATUS_ERROR_NO_MATCHING_TARGET, "");
                    // Returns early, so the mapping has no target topic and the multiple-match
                    // check below does not apply.
                    return topicMapping;
                }
            }
        }

        // With several candidates, the first is kept and the warning lists every candidate's
        // toString, each followed by ", ". For example, two topics give "T1, T2, ".
        if (equivalentTopics.size() > 1) {
            StringBuilder builder = new StringBuilder();
            for (ILPTopic topic : equivalentTopics) {
                builder.append(topic.toString() + ", ");
            }

            topicMapping.updateStatusOfMappingWith(MappingStatus.MAPPING_STATUS_WARNING_MULTIPLE_MATCHING_TARGETS,
                    builder.toString());
        }

        topicMapping.setTargetTopic(finalTargetTopic);
        return topicMapping;
    }

    /**
     * Finds the target exercise in the same group of the target issue in four steps, each used
     * only when the one before finds nothing. Step 1 needs the same reference, id and
     * whitespace-insensitive title, and gives a match. Step 2 drops the id and warns about a
     * different id. Step 3 drops the reference, requires an exact title and warns about a
     * different reference. Step 4 needs only an exact title. With no hit, the mapping returns with
     * an error and no target exercise.
     */
    private ILPMigrationMappingExercise determineAndAddTargetExerciseForSourceExerciseInIssues(
            ILPExercise sourceExercise, ILPIssueDef targetIssue, ExerciseGroup exerciseGroup)
            throws PersistenceException {

        ILPMigrationMappingExercise exerciseMapping = new ILPMigrationMappingExercise(sourceExercise, exerciseGroup);
        exerciseMapping.setTargetIssue(targetIssue);

        List<ILPExercise> targetExercisesFromIssue_exerciseGroup = ILPCourseManager.instance().fetchExercisesFromIssue_exerciseGroup(targetIssue, exerciseGroup);

        List<ILPExercise> equivalentExercises;
        equivalentExercises = retrieveExercisesWithReferenceIdAndTitle(sourceExercise.getReference(),
                sourceExercise.getExerciseId(), sourceExercise.getTitle(), targetExercisesFromIssue_exerciseGroup);
        ILPExercise targetExercise;

        if (!equivalentExercises.isEmpty()) {
            targetExercise = equivalentExercises.get(0);
            exerciseMapping.updateStatusOfMappingWith(MappingStatus.MAPPING_STATUS_MATCH, "");
        } else {
            equivalentExercises = retrieveExercisesWithReferenceAndTitle(sourceExercise.getReference(),
                    sourceExercise.getTitle(), targetExercisesFromIssue_exerciseGroup);
            if (!equivalentExercises.isEmpty()) {
                targetExercise = equivalentExercises.get(0);
                exerciseMapping.updateStatusOfMappingWith(
                        MappingStatus.EXERCISE_MAPPING_STATUS_WARNING_DIFFERENT_ID,
                        "source: " + sourceExercise.getExerciseId() + " | target: " + targetExercise.getExerciseId());
            } else {
                equivalentExercises = retrieveExercisesWithIdAndTitle(sourceExercise.getExerciseId(),
                        sourceExercise.getTitle(), targetExercisesFromIssue_exerciseGroup);
                if (!equivalentExercises.isEmpty()) {
                    targetExercise = equivalentExercises.get(0);
                    exerciseMapping.updateStatusOfMappingWith(
                            MappingStatus.EXERCISE_MAPPING_STATUS_WARNING_DIFFERENT_REFERENCE,
                            "source: " + sourceExercise.getReference() + " | target: " + targetExercise.getReference());
                } else {
                    equivalentExercises = retrieveExercisesWithTitle(sourceExercise.getTitle(),
                            targetExercisesFromIssue_exerciseGroup);
                    if (!equivalentExercises.isEmpty()) {
                        targetExercise = equivalentExercises.get(0);
                        exerciseMapping.updateStatusOfMappingWith(
                                MappingStatus.EXERCISE_MAPPING_STATUS_WARNING_MATCHING_TITLE_BUT_DIFFERENT_REFERENCE_AND_OR_ID,
                                "source reference: " + sourceExercise.getReference() + " | target reference: "
                                        + targetExercise.getReference());
                    } else {
                        exerciseMapping.updateStatusOfMappingWith(
                                MappingStatus.MAPPING_STATUS_ERROR_NO_MATCHING_TARGET, "");
                        return exerciseMapping;
                    }
                }
            }
        }

        // The candidate ids are concatenated with no separator. For example, E1 and E2 become
        // "E1E2".
        if (equivalentExercises.size() > 1) {
            StringBuilder builder = new StringBuilder();
            for (ILPExercise exercise : equivalentExercises) {
                builder.append(exercise.getExerciseId());
            }

            exerciseMapping.updateStatusOfMappingWith(MappingStatus.MAPPING_STATUS_WARNING_MULTIPLE_MATCHING_TARGETS,
                    builder.toString());
        }

        exerciseMapping.setTargetExercise(targetExercise);

        // The first two steps compare titles ignoring whitespace, so a chosen target can still
        // differ from the source in spacing. For example, "Intro  1" against "Intro 1" matches in
        // step 1 and then gets this warning.
        if (!sourceExercise.getTitle().equals(targetExercise.getTitle())) {
            exerciseMapping.updateStatusOfMappingWith(
                    MappingStatus.EXERCISE_MAPPING_STATUS_WARNING_DIFFERENT_TITLE,
                    "source: " + sourceExercise.getTitle() + " | target: " + targetExercise.getTitle());
        }

        return exerciseMapping;
    }

    /**
     * Returns null at once for a null list, which is how template runs mark every issue as
     * unmatched. Otherwise it tries three steps, keeping the first non-empty result. When several
     * issues match, the first is returned and an error is logged. When none match, an error is
     * logged and null is returned.
     */
    private ILPIssueDef retrieveEquivalentIssue(ILPIssueDef sourceIssue, List<ILPIssueDef> targetIssues) {

        if (targetIssues == null) {
            return null;
        }

        // Step 1: find issue using both title and ILP-ID
        List<ILPIssueDef> equivalentIssue = retrieveIssuesWithIdAndTitle(sourceIssue.getIssueId(),
                sourceIssue.getTitle(), targetIssues);

        // Step 2: if nothing found use just the title
        if (equivalentIssue.isEmpty()) {
            // Here the titles are compared ignoring all whitespace, so "Chapter 1" and "Chapter1"
            // match, while case still has to agree.
            equivalentIssue = retrieveIssuesWithTitle(sourceIssue.getTitle(), targetIssues);
        }

        // Step 3: compare titles and omit numbers at the beginning
        if (equivalentIssue.isEmpty()) {
            equivalentIssue = retrieveIssuesWithTitleWithoutLeadingNumber(sourceIssue.getTitle(), targetIssues);
        }

        if (!equivalentIssue.isEmpty()) {
            if (equivalentIssue.size() > 1) {
                logger.error("Multiple equivalent target issues found. Returning first.");
            }

            return equivalentIssue.get(0);
        } else {
            logger.error("No equivalent target issue found.");
        }

        return null;
    }

    /**
     * Both titles go through the same prefix-number removal and whitespace pruning before being
     * compared, so only the remaining text must agree.
     */
    private List<ILPIssueDef> retrieveIssuesWithTitleWithoutLeadingNumber(String sourceIssueTitle,
                                                                           List<ILPIssueDef> targetIssues) {

        String sourceIssueWithoutLeadingNumber = StringHelper.removePrefixNumber(sourceIssueTitle);
        List<ILPIssueDef> equivalentIssues = new ArrayList<>();
        String titleWithoutNumber;
        for (ILPIssueDef targetIssue : targetIssues) {
            titleWithoutNumber = StringHelper.removePrefixNumber(targetIssue.getTitle());
            if (pruneSpaces(titleWithoutNumber).equals(pruneSpaces(sourceIssueWithoutLeadingNumber))) {
                equivalentIssues.add(targetIssue);
            }
        }

        return equivalentIssues;
    }

    /**
     * Narrows the title matches to issues whose id equals the given id exactly. Titles are
     * compared whitespace-insensitively and ids as plain strings.
     */
    private List<ILPIssueDef> retrieveIssuesWithIdAndTitle(String id, String title, List<ILPIssueDef> targetIssues) {

        List<ILPIssueDef> equivalentIssues = new ArrayList<>();

        List<ILPIssueDef> issuesWithSameTitle = retrieveIssuesWithTitle(title, targetIssues);
        for (ILPIssueDef targetIssue : issuesWithSameTitle) {
            if (targetIssue.getIssueId().equals(id)) {
                equivalentIssues.add(targetIssue);
            }
        }

        return equivalentIssues;
    }

    /**
     * Keeps every target issue whose title equals the given one after all whitespace and newlines
     * are removed. The comparison stays case-sensitive.
     */
    private List<ILPIssueDef> retrieveIssuesWithTitle(String title, List<ILPIssueDef> targetIssues) {

        List<ILPIssueDef> equivalentIssues = new ArrayList<>();

        for (ILPIssueDef targetIssue : targetIssues) {

            if (pruneSpaces(targetIssue.getTitle()).equals(pruneSpaces(title))) {
                equivalentIssues.add(targetIssue);
            }
        }

        return equivalentIssues;

    }

    /**
     * All three conditions must hold. Reference and id are compared exactly, and the title
     * ignoring whitespace. Target exercises with a null field never match, and a null source
     * reference cannot equal any reference, so such exercises skip to the later steps.
     */
    private List<ILPExercise> retrieveExercisesWithReferenceIdAndTitle(String masterReference, String exerciseId,
                                                                        String titel, List<ILPExercise> targetExercisesFromIssue_exerciseGroup) {

        List<ILPExercise> equivalentExercises = new ArrayList<>();

        for (ILPExercise targetExercise : targetExercisesFromIssue_exerciseGroup) {
            if (targetExercise.getReference() != null && targetExercise.getReference().equals(masterReference)
                    && targetExercise.getExerciseId() != null && targetExercise.getExerciseId().equals(exerciseId)
                    && targetExercise.getTitle() != null && pruneSpaces(targetExercise.getTitle()).equals(pruneSpaces(titel))) {
                equivalentExercises.add(targetExercise);
            }
        }

        return equivalentExercises;
    }

    /**
     * Like the three-field check, but without the exercise id. A hit here means only the id
     * differs, which the caller reports as a warning.
     */
    private List<ILPExercise> retrieveExercisesWithReferenceAndTitle(String masterReference, String titel,
                                                                      List<ILPExercise> targetExercisesFromIssue_exerciseGroup) {
        List<ILPExercise> equivalentExercises = new ArrayList<>();

        for (ILPExercise targetExercise : targetExercisesFromIssue_exerciseGroup) {
            if (targetExercise.getReference() != null && targetExercise.getReference().equals(masterReference)
                    && targetExercise.getTitle() != null && pruneSpaces(targetExercise.getTitle()).equals(pruneSpaces(titel))) {
                equivalentExercises.add(targetExercise);
            }
        }

        return equivalentExercises;
    }

    /**
     * Unlike the two steps before it, this one compares titles exactly, so differences in spacing
     * prevent a match.
     */
    private List<ILPExercise> retrieveExercisesWithIdAndTitle(String exerciseId, String titel,
                                                               List<ILPExercise> targetExercisesFromIssue_exerciseGroup) {
        List<ILPExercise> equivalentExercises = new ArrayList<>();

        for (ILPExercise targetExercise : targetExercisesFromIssue_exerciseGroup) {
            if (targetExercise.getExerciseId() != null && targetExercise.getExerciseId().equals(exerciseId)
                    && targetExercise.getTitle() != null && targetExercise.getTitle().equals(titel)) {
                equivalentExercises.add(targetExercise);
            }
        }

        return equivalentExercises;
    }

    /**
     * Exact title only. A null source title matches nothing, because the non-null target title is
     * compared against it.
     */
    private List<ILPExercise> retrieveExercisesWithTitle(String titel,
                                                          List<ILPExercise> targetExercisesFromIssue_exerciseGroup) {
        List<ILPExercise> equivalentExercises = new ArrayList<>();

        for (ILPExercise targetExercise : targetExercisesFromIssue_exerciseGroup) {
            if (targetExercise.getTitle() != null && targetExercise.getTitle().equals(titel)) {
                equivalentExercises.add(targetExercise);
            }
        }

        return equivalentExercises;
    }

    /**
     * Tries the reference first. A blank reference yields null rather than a list, and both null
     * and an empty list fall through to the access-path, title and order check.
     */
    private List<ILPTopic> retrieveMatchingTopics(ILPTopic sourceTopic, List<ILPTopic> targetTopics) {

        List<ILPTopic> equivalentTopics = retrieveTopicsWithReference(sourceTopic.getReference(), targetTopics);
        if (equivalentTopics == null || equivalentTopics.isEmpty()) {
            equivalentTopics = retrieveTopicsWithTitleIdAndOrder(sourceTopic.getTitle(), sourceTopic.getAccessPath(),
                    sourceTopic.getOrder(), targetTopics);
        }

        return equivalentTopics;
    }

    /**
     * Returns null for a blank reference, which retrieveMatchingTopics handles like an empty list.
     * Otherwise it keeps the topics whose reference equals the given one.
     */
    private List<ILPTopic> retrieveTopicsWithReference(String reference, List<ILPTopic> targetTopics) {

        if (StringHelper.isBlank(reference)) {
            return null;
        }

        List<ILPTopic> equivalentTopics = new ArrayList<>();

        for (ILPTopic targetTopic : targetTopics) {
            if (topicIdIsEquivalent(targetTopic.getReference(), reference)) {
                equivalentTopics.add(targetTopic);
            }
        }

        return equivalentTopics;
    }

    /**
     * Keeps a topic only if its access path matches (null-aware), its title equals the given one
     * exactly and its order is non-null and equal. A target topic with a null order never matches,
     * even when the source order is null too.
     */
    private List<ILPTopic> retrieveTopicsWithTitleIdAndOrder(String titel, String accessPath, Integer order,
                                                              List<ILPTopic> targetTopics) {
        List<ILPTopic> equivalentTopics = new ArrayList<>();

        for (ILPTopic targetTopic : targetTopics) {
            if (!topicIdIsEquivalent(targetTopic.getAccessPath(), accessPath) || targetTopic.getTitle() == null
                    || (!targetTopic.getTitle().equals(titel) || targetTopic.getOrder() == null)
                    || !targetTopic.getOrder().equals(order)) {
                continue;
            }

            equivalentTopics.add(targetTopic);
        }

        return equivalentTopics;
    }

    /**
     * Requires a null-aware access-path match and a title that is equal once whitespace is
     * removed. Order is ignored here, and the caller compares it afterwards.
     */
    private List<ILPTopic> retrieveTopicsWithTitleAndId(String title, String accessPath, List<ILPTopic> targetTopics) {
        List<ILPTopic> equivalentTopics = new ArrayList<>();

        for (ILPTopic targetTopic : targetTopics) {
            if (!topicIdIsEquivalent(targetTopic.getAccessPath(), accessPath) || targetTopic.getTitle() == null) {
                continue;
            }

            if (pruneSpaces(targetTopic.getTitle()).equals(pruneSpaces(title))) {
                equivalentTopics.add(targetTopic);
            }
        }

        return equivalentTopics;
    }

    /**
     * Title-only fallback, ignoring whitespace. Target topics with a null title are skipped, so
     * the pruning never receives null from the target side.
     */
    private List<ILPTopic> retrieveTopicsWithTitle(String title, List<ILPTopic> targetTopics) {
        List<ILPTopic> equivalentTopics = new ArrayList<>();

        for (ILPTopic targetTopic : targetTopics) {

            if (targetTopic.getTitle() == null) {
                continue;
            }

            if (pruneSpaces(targetTopic.getTitle()).equals(pruneSpaces(title))) {
                equivalentTopics.add(targetTopic);
            }
        }

        return equivalentTopics;
    }

    /**
     * Null-aware string equality. Two nulls are equivalent, null against "x" is not, and two
     * non-null values are compared with equals, so "a" matches "a" but not "A".
     */
    private boolean topicIdIsEquivalent(String id1, String id2) {

        boolean isEquivalent = true;

        if (id1 == null) {
            isEquivalent = id2 == null ? true : false;
        } else {
            if (id2 == null) {
                isEquivalent = id1 == null ? true : false;
            } else {
                isEquivalent = id1.equals(id2);
            }
        }

        return isEquivalent;
    }

    /**
     * All whitespace and newlines are removed before titles are compared. For example, "Intro to
     * X" and "IntrotoX" compare equal.
     */
    private String pruneSpaces(String in) {
        return StringHelper.removeAllWhitespaceAndNewlines(in);
    }

    /**
     * Collects HTML fragments from every run on this instance and is never cleared.
     * getHtmlResponse returns the whole accumulated text.
     */
    private StringBuilder HTMLResponseBuilder = new StringBuilder();
    /**
     * Written as a comment directly before each commented-out issue whose target issue id is
     * empty.
     */
    private static final String ERROR_MSG_EMPTY_TARGET_ISSUE_ID = "E - EMTY TARGET ISSUE ID";
    private static final String MIGRATION_ATTRIBUTE_VALUE_MAP_ALL = "all";
    private static final String MIGRATION_ATTRIBUTE_NAME_MAP = "map";
    private static final String MIGRATION_ATTRIBUTE_NAME_TARGET_ISSUE_TITLE = "targetIssueTitle";
    private static final String MIGRATION_ATTRIBUTE_NAME_TARGET_ISSUE_ID = "targetIssueId";
    private static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_ISSUE_TITLE = "sourceIssueTitle";
    private static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_ISSUE_ID = "sourceIssueId";
    private static final String MIGRATION_ELEMENT_NAME_ISSUE = "issue";
    private static ILogger logger = ILPLogManager.getLogger(ILPMigrationFileGenerator.class);
    /**
     * Null until a run sets it. The private helpers unbox it, so it must be set before any of them
     * run, as both entry points do first.
     */
    private Boolean createTemplate;

    /**
     * Returns every HTML message appended so far, including those from earlier runs on this
     * instance.
     */
    public String getHtmlResponse() {
        return HTMLResponseBuilder.toString();
    }

    public Boolean getCreateTemplate() {
        return createTemplate;
    }

    /**
     * Each entry point overwrites this flag when it starts, so a value set from outside has no
     * effect on the next run.
     */
    public void setCreateTemplate(Boolean createTemplate) {
        this.createTemplate = createTemplate;
    }

}
