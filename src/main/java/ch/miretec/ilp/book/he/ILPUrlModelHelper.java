/*
 * Reads and writes course-model coordinates as slash-separated key/value segments in URL paths,
 * such as "topicId/<value>", where each value runs from just after its key up to the next "/" or
 * "?". The extract methods return those raw values, mostly percent-decoded and trimmed. The fetch
 * methods feed them into ILPCourseManager lookups to resolve an issue, exercises, a topic or an
 * asset resource; they log failures and return null, a default or an empty list instead of
 * throwing. The append methods write issue, exercise and topic keys back onto a URL so the extract
 * methods can read them again.
 */
package ch.miretec.ilp.book.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ILPUrlModelHelper {

    /**
     * Path segment names joined by getPKBaseUrl and the getXxxPKBaseURL methods into local
     * primary-key base URLs.
     */
    public static final String MODEL_CONSTANT_EXERCISE = "exercise";
    public static final String MODEL_CONSTANT_ISSUE = "issue";
    public static final String MODEL_CONSTANT_TOPIC = "topic";
    public static final String MODEL_CONSTANT_PK = "pk";

    private static ILogger logger = ILPLogManager.getLogger(ILPUrlModelHelper.class);

    // pragma -mark extract model fields from urls

    public static ILPExercise.ExerciseGroup extractExerciseGroup(final String urlString) {
        // Three keys are tried in order and the first non-blank value wins, e.g. ".../group/2/..."
        // yields "2" when no "exerciseGroup/" segment is present.
        String value = StringHelper.extractStringFrom_after_untilAny(urlString, "exerciseGroup/", "/?");
        if (StringUtils.isBlank(value)) value = StringHelper.extractStringFrom_after_untilAny(urlString, "group/", "/?");
        if (StringUtils.isBlank(value)) value = StringHelper.extractStringFrom_after_untilAny(urlString, "type/", "/?");

        // A missing group becomes EXERCISE_GROUP_ANY, which fetchExercises_issue treats as no
        // group for its last fallback.
        ILPExercise.ExerciseGroup group = ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY;
        return (StringUtils.isNotBlank(value)) ? ILPExercise.ExerciseGroup.get(value) : group;
    }

    public static ILPExercise.ExerciseType extractExerciseType(final String urlString) {
        String value = StringHelper.extractStringFrom_after_untilAny(urlString, "exerciseType/", "/?");

        // Without an "exerciseType/" segment the type is EXERCISE_TYPE_UNDEFINED rather than null.
        ILPExercise.ExerciseType type = ILPExercise.ExerciseType.EXERCISE_TYPE_UNDEFINED;
        return (StringUtils.isNotBlank(value)) ? ILPExercise.ExerciseType.get(value) : type;
    }

    public static String[] extractExerciseIds(final String urlString) {
        // The plural key takes precedence over the singular one.
        String value = StringHelper.extractStringFrom_after_untilAny(urlString, "exerciseIds/", "/?");
        value = StringUtils.isBlank(value) ? StringHelper.extractStringFrom_after_untilAny(urlString, "exerciseId/", "/?") : value;
        // The value is decoded before splitting, so "exerciseIds/12%2C13" becomes "12,13" and then
        // ["12", "13"]; elements are not trimmed here, fetchExercises_issue trims each one.
        value = StringHelper.decodeFromPercentEscapeString(value).trim();
        if (StringUtils.isNotBlank(value)) {
            return value.split(",");
        }
        // Returns an empty array, never null, so callers can test length directly.
        return new String[0];
    }

    public static String[] extractExerciseReferences(final String urlString) {
        // Same precedence and comma splitting as extractExerciseIds, using the reference keys.
        String value = StringHelper.extractStringFrom_after_untilAny(urlString, "exerciseReferences/", "/?");
        value = StringUtils.isBlank(value) ? StringHelper.extractStringFrom_after_untilAny(urlString, "exerciseReference/", "/?") : value;
        value = StringHelper.decodeFromPercentEscapeString(value).trim();
        if (StringUtils.isNotBlank(value)) {
            return value.split(",");
        }
        return new String[0];
    }

    public static String extractExerciseTitle(final String urlString) {
        final String field = "exerciseTitle";
        return StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after_untilAny(urlString, field + "/", "/?")).trim();
    }

    public static String extractTopicReference(final String urlString) {
        final String field = "topicReference";
        return StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after_untilAny(urlString, field + "/", "/?")).trim();
    }

    public static String extractTopicTitle(final String urlString) {
        final String field = "topicTitle";
        // Unlike the other topic fields, the title also goes through pruneSpecialCharacters and a
        // second trim, so it may differ from the raw URL text.
        return StringHelper.trim(StringHelper.pruneSpecialCharacters(StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after_untilAny(urlString, field + "/", "/?")).trim()));
    }

    public static String extractTopicTag(final String urlString) {
        final String field = "topicTag";
        return StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after_untilAny(urlString, field + "/", "/?")).trim();
    }

    public static String extractTopicId(final String urlString) {
        final String field = "topicId";
        return StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after_untilAny(urlString, field + "/", "/?")).trim();
    }

    public static String extractPageNumber(final String urlString) {
        // The page number is returned as it appears in the URL, with no decoding or trimming.
        return StringHelper.extractStringFrom_after_untilAny(urlString, "pageNumber/", "/?");
    }

    public static String extractAssetIdentifier(final String urlString) {
        return StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after_untilAny(urlString, "asset/", "/?")).trim();
    }

    public static ILPClassification extractExerciseClassification(final String urlString, final String mandantId) {

        try {

            String value = StringHelper.extractStringFrom_after_untilAny(urlString, "exerciseClassification/", "/?");
            String typeString = StringHelper.extractStringFrom_after_untilAny(urlString, "classificationType/", "/?");
            String name = StringHelper.decodeFromPercentEscapeString(value).trim();
            // The type segment is parsed as a decimal integer, with the exercise category code
            // passed as the default value.
            ILPClassification.ClassificationType type = ILPClassification.ClassificationType.get(ConverterUtil.convertDecimalStringToInteger_defaultValue(typeString, ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY.getCode()));

            // The classification is looked up by type, decoded name and mandant; any exception is
            // logged and null is returned, which makes fetchExercises_issue skip its
            // classification step.
            return ILPCourseManager.instance().fetchClassificationOfType_name_mandantId(type, name, mandantId);
        } catch (Exception e) {
            logger.error("Could not extract exercise classifications from the url: " + urlString, e);
            return null;
        }
    }

    // pragma -mark extract model fields from params
    public static ILPIssueDef fetchIssue_defaultCourse_defaultIssue(final String urlQueryString, final ILPCourseDef defaultCourse, final ILPIssueDef defaultIssue) {

        // Resolves an issue from the course, courseReference and issueId path segments, falling
        // back to the given defaults.
        final ILPCourseManager courseManager = ILPCourseManager.instance();

        ILPCourseDef course;
        ILPIssueDef issue = null;
        try {
            final String courseIdString = StringHelper.extractStringFrom_after_untilAny(urlQueryString, "course/", "/?");
            final String courseReferenceString = StringHelper.extractStringFrom_after_untilAny(urlQueryString, "courseReference/", "/?");
            final String issueIdString = StringHelper.extractStringFrom_after_untilAny(urlQueryString, "issueId/", "/?");
            // Only an issueId segment triggers a lookup; without one the method returns
            // defaultIssue unchanged.
            if (StringUtils.isNotBlank(issueIdString)) {

                // Course id plus reference gives an exact lookup, a blank reference looks the
                // course up by id alone, and a reference without an id yields null so
                // defaultCourse is used.
                if (StringUtils.isNotBlank(courseIdString) && StringUtils.isNotBlank(courseReferenceString)) {
                    course = courseManager.fetchCourseWithId_reference(courseIdString, courseReferenceString);
                } else if (StringUtils.isBlank(courseReferenceString)) {
                    course = courseManager.fetchMostAppropriateCourseWithId(courseIdString);
                } else {
                    course = null;
                }
                course = (course != null) ? course : defaultCourse;
                // The issue is searched within the chosen course's id and reference, so an issueId
                // from another course is not found.
                issue = (course != null) ? courseManager.fetchIssueWithId_courseId_courseReference(issueIdString, course.getCourseId(), course.getReference()) : null;
            }
        } catch (Exception e) {
            logger.error("Could not fetch issue from the url: " + urlQueryString, e);
        }
        // A lookup that fails or finds nothing returns defaultIssue, which may itself be null.
        return issue != null ? issue : defaultIssue;
    }

    public static List<ILPExercise> fetchExercises_issue(final String urlQueryString, final ILPIssueDef defaultIssue) {

        // Collects exercises from the first URL source that yields any, tried in the order:
        // references, ids, classification, topic reference, title, then the whole group.
        final ILPCourseManager courseManager = ILPCourseManager.instance();

        List<ILPExercise> exercises = new ArrayList<>();
        final ILPExercise.ExerciseGroup exerciseGroup = extractExerciseGroup(urlQueryString);
        final ILPExercise.ExerciseType exerciseType = extractExerciseType(urlQueryString);
        final String[] exerciseIds = extractExerciseIds(urlQueryString);
        final String[] exerciseReferences = extractExerciseReferences(urlQueryString);
        final String exerciseTitle = extractExerciseTitle(urlQueryString);
        final String topicReference = extractTopicReference(urlQueryString);
        // With no default issue, the issue is resolved from the URL alone and may be null, which
        // ends the method early.
        final ILPIssueDef issue = defaultIssue == null ? fetchIssue_defaultCourse_defaultIssue(urlQueryString, null, null) : defaultIssue;

        if (issue == null) {
            logger.warn("No issue given or found in url: " + urlQueryString);
            return exercises;
        }

        // The classification lookup needs the issue's course mandant id, so it runs only after the
        // null check.
        final ILPClassification exerciseClassification = extractExerciseClassification(urlQueryString, issue.getCourse().getMandantId());
        try {

            // Reference lookups that find nothing are logged and skipped, so a partial match list
            // can be returned.
            if (exerciseReferences.length > 0) {
                for (String reference : exerciseReferences) {

                    ILPExercise exercise = courseManager.fetchExerciseWithReference_issue_exerciseGroup(StringHelper.trim(reference), issue, exerciseGroup);
                    if (exercise == null) {
                        logger.warn(String.format(Locale.ENGLISH, "No exercise found with exerciseReference: %s, issue: %s.", reference, issue.getIssueId()));
                    } else {
                        exercises.add(exercise);
                    }
                }
            }

            // Ids are used only when no reference matched, so a URL carrying both resolves by
            // reference.
            if (exercises.isEmpty() && exerciseIds.length > 0) {

                for (String id : exerciseIds) {

                    ILPExercise exercise = courseManager.fetchExerciseWithId_issue_exerciseGroup(StringHelper.trim(id), issue, exerciseGroup);
                    if (exercise == null) {
                        logger.warn(String.format(Locale.ENGLISH, "No exercise found with exerciseId: %s, issue: %s.", id, issue.getIssueId()));
                    } else {
                        exercises.add(exercise);
                    }
                }
            }

            if (exercises.isEmpty() && exerciseClassification != null) {
                exercises.addAll(exerciseClassification.getRelatedExercises("ZSORTKEY", exerciseGroup, issue));
            }

            if (exercises.isEmpty() && StringUtils.isNotBlank(topicReference)) {

                // The list is replaced by the manager's result for the topic reference.
                exercises = courseManager.fetchExercisesWithTopicReference_issue_exerciseGroup(StringHelper.trim(topicReference), issue, exerciseGroup);
                if (exercises.size() == 0) {
                    logger.warn(String.format(Locale.ENGLISH, "No exercises found with topicReference: %s, issue: %s.", topicReference, issue.getIssueId()));
                }
            }

            if (exercises.isEmpty() && StringUtils.isNotBlank(exerciseTitle)) {

                final ILPExercise exercise = courseManager.fetchExerciseWithTitle_issue_exerciseGroup_exerciseType(exerciseTitle, issue, exerciseGroup, exerciseType);
                if (exercise != null) {
                    exercises.add(exercise);
                }
            }

            // Last fallback: every exercise of the issue in a specific group, sorted by the
            // issue's sort field for that group; EXERCISE_GROUP_ANY never reaches this step.
            if (exercises.isEmpty() && exerciseGroup != null && exerciseGroup != ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY) {
                final String exerciseSortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
                exercises = courseManager.prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(issue, exerciseGroup, null, exerciseSortField);
            }

        } catch (Exception e) {
            // An exception ends the fallback chain and whatever was collected so far is returned.
            logger.error("Could not fetch exercises from the url: " + urlQueryString, e);
        }
        return exercises;
    }

    public static ILPTopic fetchMostLikelyTopic_course(final String urlQueryString, final ILPCourseDef course) {

        // Two passes over the course's issues: first an exact fetchTopic_issue per issue, then,
        // when the URL has "topicTitle", a similar-title search per issue; the first non-null
        // topic ends either pass.
        ILPTopic topic = null;
        CloseableIterator<ILPIssueDef> ir = course.getIssues().closeableIterator();
        try {
            while (ir.hasNext()) {
                ILPIssueDef iss = ir.next();
                topic = fetchTopic_issue(urlQueryString, iss);
                if (topic != null) {
                    break;
                }
            }
        } finally {
            // Closing in finally releases the iterator even when a lookup throws or the loop
            // breaks early.
            ir.closeQuietly();
        }
        if (topic == null) {
            // A fresh iterator is needed because the first one has been consumed and closed.
            ir = course.getIssues().closeableIterator();
            try {
                if (urlQueryString.contains("topicTitle")) {

                    while (ir.hasNext()) {
                        ILPIssueDef iss = ir.next();
                        final String topicTitle = ILPUrlModelHelper.extractTopicTitle(urlQueryString);
                        // A persistence error for one issue is logged and the search continues
                        // with the next issue.
                        try {
                            topic = ILPCourseManager.instance().fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(topicTitle, -2, true, true, iss, iss.getCourse());
                            if (topic != null) {
                                break;
                            }
                        } catch (PersistenceException e) {
                            logger.error("Could find topic by topicTitle: " + topicTitle, e);
                        }
                    }
                }
            } finally {
                ir.closeQuietly();
            }
        }
        return topic;
    }

    public static ILPTopic fetchTopic_issue(final String urlQueryString, final ILPIssueDef issue) {

        ILPTopic topic;
        try {
            // Path-segment variant: every topic key is read from the URL and fetchTopic is called
            // with no preset topic; any exception yields null.
            topic = fetchTopic(issue, null, extractTopicId(urlQueryString), extractTopicReference(urlQueryString), extractTopicTag(urlQueryString), extractTopicTitle(urlQueryString), extractPageNumber(urlQueryString));
        } catch (Exception e) {
            topic = null;
            logger.error("Could not extract topic from url: " + urlQueryString, e);
        }
        return topic;
    }

    public static ILPTopic fetchTopicQueryString_issue(final String urlQueryString) {
        ILPTopic topic;
        try {
            // Query-parameter variant: reads key=value parameters instead of path segments.
            final ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlQueryString);

            final String courseId = parameters.get("courseId");
            final String courseReference = parameters.get("courseReference");
            final String issueId = parameters.get("issueId");
            final String issueReference = parameters.get("issueReference");
            final ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueReference, courseId, courseReference);

            final String mandantId = parameters.get("mandantId");
            final int authorId = ConverterUtil.convertDecimalStringToInteger_defaultValue(parameters.get("authorId"), 0);
            // When authorId is missing or 0 and an issue was found, the issue's detected author id
            // is used for the node id.
            final int authorDefaultId = authorId == 0 && issue != null ? issue.detectAuthorId() : authorId;
            final String nodeId = ILPBookHelper.formatNodeId(mandantId, authorDefaultId, parameters.get("nodeId"));

            // A topic matching the formatted node id takes precedence over every other topic key.
            topic = ILPCourseManager.instance().fetchAnyTopicWithNodeId(nodeId);

            if (topic != null) {
                // a topic with the node id from the url parameters exists
                return topic;
            }

            topic = fetchTopic(issue, topic, parameters.get("topicId"), parameters.get("topicReference"), parameters.get("topicTag"), parameters.get("title"), parameters.get("pageNumber"));
        } catch (Exception e) {
            topic = null;
            logger.error("Could not extract topic from url: " + urlQueryString, e);
        }
        return topic;
    }

    private static ILPTopic fetchTopic(final ILPIssueDef issue, final ILPTopic topic, String topicId, final String topicReference, String topicTag, final String topicTitle, final String pageNumber) throws PersistenceException {

        final ILPCourseManager courseManager = ILPCourseManager.instance();
        // Each step runs only while nothing is found, giving the order: preset topic, reference,
        // tag, title with topicId, topicId as access path, page number, numbered title.
        ILPTopic foundTopic = topic;
        if (foundTopic == null && StringUtils.isNotEmpty(topicReference)) {

            String reference = topicReference;
            foundTopic = courseManager.fetchTopicWithReference_issue(reference, issue);
            if (foundTopic != null) {
                if (StringUtils.isNotEmpty(foundTopic.getTag())) {
                    reference = "topicTag-" + foundTopic.getTag();
                } else {
                    reference = foundTopic.getAccessPath();
                }
            }
        }

        if (foundTopic == null && StringUtils.isNotEmpty(topicTag)) {
            foundTopic = courseManager.fetchTopicWithTag_issue(topicTag, issue);
            topicTag = "topicTag-" + topicTag;
        }

        if (foundTopic == null && StringUtils.isNotEmpty(topicTitle) && StringUtils.isNotEmpty(topicId)) {
            // Here topicId is passed as the access path together with the title; the next step
            // tries the access path alone.
            foundTopic = courseManager.fetchTopicWithTitle_accessPath_tag_userTopic_issue(topicTitle, topicId, null, null, issue);
        }

        if (foundTopic == null && StringUtils.isNotEmpty(topicId)) {
            foundTopic = courseManager.fetchTopicWithAccessPath_issue(topicId, issue);
        }

        if (foundTopic == null && StringUtils.isNotEmpty(pageNumber)) {

            foundTopic = courseManager.detectReferencedTopicFromIssue_pageNumber(issue, pageNumber);
            topicId = "page-" + pageNumber;
        }

        if (foundTopic == null && StringUtils.isNotEmpty(topicTitle)) {
            // The prefix returned by extractPrefixNumber is used as the access path and the
            // trimmed text after it as the title.
            final String accessPath = StringHelper.extractPrefixNumber(topicTitle);
            final String title = StringHelper.trim(StringHelper.extractStringFrom_after(topicTitle, accessPath));
            foundTopic = courseManager.fetchTopicWithTitle_accessPath_tag_userTopic_issue(title, accessPath, null, null, issue);
        }
        return foundTopic;
    }

    public static ILPResource fetchAssetResource_issue(final String urlQueryString, final ILPIssueDef defaultIssue) {

        final ILPCourseManager courseManager = ILPCourseManager.instance();

        // Looks the asset identifier up in the issue first, then in the issue's course; exceptions
        // are logged and null is returned.
        ILPResource resource = null;
        try {
            final String identifier = extractAssetIdentifier(urlQueryString);
            if (StringUtils.isNotBlank(identifier)) {

                resource = courseManager.fetchResourceWithIdentifier_issue(identifier, defaultIssue);
                if (resource == null) resource = courseManager.fetchResourceWithIdentifier_course(identifier, defaultIssue.getCourse());
            }

        } catch (Exception e) {
            logger.error("Could not fetch asset resource from url: " + urlQueryString, e);
        }
        return resource;
    }

    // pragma -mark append model values to urls
    public static String appendIssueAndCourse(final String urlString, final ILPIssueDef issue) {

        if (issue == null) return urlString;
        // Writes the same course, courseReference and issueId keys that
        // fetchIssue_defaultCourse_defaultIssue reads; the values are not percent-encoded.
        return String.format("%s/course/%s/courseReference/%s/issueId/%s", urlString, issue.getCourse().getCourseId(), issue.getCourse().getReference(), issue.getIssueId());
    }

    public static String appendExercise(final String urlString, final ILPExercise exercise) {

        if (exercise == null) return urlString;

        // When the issue property exerciseReferenceStrict is true, exerciseIds is left out so only
        // the reference identifies the exercise; it defaults to false.
        final boolean exerciseReferenceStrict = exercise.getIssue().propertyBooleanWithName_defaultValue("exerciseReferenceStrict", false);

        // E.g. group 2, id 15, reference "A1" in non-strict mode gives
        // "/exerciseGroup/2/exerciseIds/15/exerciseReference/A1".
        String result = String.format("%s/exerciseGroup/%d", urlString, exercise.getGroup());
        if (!exerciseReferenceStrict) {
            result = String.format("%s/exerciseIds/%s", result, exercise.getExerciseId());
        }
        if (StringUtils.isNotBlank(exercise.getReference())) {
            result = String.format("%s/exerciseReference/%s", result, exercise.getReference());
        }
        return result;
    }

    public static String appendTopic(final String urlString, final ILPTopic topic) {
        if (topic == null) return urlString;
        String result = urlString;
        // The access path is written as topicId, matching fetchTopic, which resolves topicId as an
        // access path.
        if (StringUtils.isNotBlank(topic.getAccessPath())) result = String.format("%s/topicId/%s", result, topic.getAccessPath());

        result = StringUtils.isNotBlank(topic.getReference()) ? String.format("%s/topicReference/%s", result, topic.getReference()) : result;
        // The title is always appended and is the only topic value that is percent-encoded.
        result = String.format("%s/topicTitle/%s", result, StringHelper.encodeToPercentEscapeString(topic.getTitle()));
        return result;
    }

    private static String getPKBaseUrl() {
        return "http://localhost/" + ILPUrlModelHelper.MODEL_CONSTANT_PK + "/";
    }

    public static String getIssuePKBaseURL() {
        return getPKBaseUrl() + MODEL_CONSTANT_ISSUE + "/";
    }

    public static String getTopicPKBaseURL() {
        return getPKBaseUrl() + MODEL_CONSTANT_TOPIC + "/";
    }

    public static String getExercisePKBaseURL() {
        return getPKBaseUrl() + MODEL_CONSTANT_EXERCISE + "/";
    }

    public static String encodeUrl(final String urlString) {
        try {
            // Form-encodes the whole string as UTF-8; if encoding fails the input is returned
            // unchanged.
            return URLEncoder.encode(urlString, "UTF-8");
        } catch (Exception e) {
            logger.error("Could not encode urlString: " + urlString, e);
            return urlString;
        }
    }
}
