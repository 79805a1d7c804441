/*
 * Finds the media and documents that HTML content points to and links them, as ILPResource
 * records, to the topic or exercise that holds the content. The public entry points refresh the
 * issue and copy its image-size thresholds and excluded file names into instance fields. They then
 * run the topic and exercise link methods inside ORMLite transactions, synchronized on the shared
 * connection source. Each link method passes its HTML to
 * findReferencingResourcesInHtml_regex_issue_resourceGroups, marks the returned resources with a
 * reference type, gives newly attached ones the next value of the shared order counter and updates
 * them through the resource DAO. External web links become new resources, while other links are
 * looked up among stored resources and filtered with isArtefactResource.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceLocation;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.rm.ILPResourceManager;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPResourceReferenceLinker {

    private static final ILogger logger = ILPLogManager.getLogger(ILPResourceReferenceLinker.class);

    /**
     * Defaults used when the issue has no matching property: an image smaller than 200 bytes is
     * decoded and dropped as an artefact if it is under 30 pixels high or wide.
     */
    private static final int DEFAULT_THRESHOLD_IMAGE_SIZE_BYTES = 200;
    private static final int DEFAULT_MIN_IMAGE_WIDTH = 30;
    private static final int DEFAULT_MIN_IMAGE_HEIGHT = 30;

    /**
     * Group 1 is the tag name, group 2 the attribute name and group 3 the quoted value, e.g. <img
     * src="pics/a.png"> gives img, src and pics/a.png. Matching is case-sensitive and the value
     * cannot contain '>'. The opening and closing quotes need not be the same character. Because
     * '.' does not cross line breaks here, the tag must close on the same line as the value.
     * Within one tag, the first listed attribute name found wins, so a data-src before an href is
     * taken instead.
     */
    private static final String REFERENCE_REGEX = "<(iframe|image|img|source|a)[^>]*?(xlink:href|href|src)=['\"]([^>]*?)['\"].*?>";
    /**
     * Captures the value of a data-title attribute, used as the title of external web resources.
     */
    private static final String REFERENCE_DATA_TITLE_REGEX = "data-title=['\"]([^>]*?)['\"]";

    /**
     * Overwritten from issue properties by every public entry point and read only by
     * isArtefactResource, so one call's settings carry into later direct calls of the protected
     * link methods.
     */
    private int thresholdImageSizeBytes;
    private float minImageWidth;
    private float minImageHeight;

    /**
     * Empty means no file name is excluded. Entries are compared with the resource href or with
     * its last path component, exactly and without trimming.
     */
    private String[] excludeFilenameList = new String[0];

    /**
     * Running order given to each resource newly attached to a topic or exercise. Only
     * linkResourcesOfCourse resets it to zero. The other entry points continue from whatever value
     * this instance last reached.
     */
    private long order;

    // ---------------------------------------------------------------------------------
    // API - Course

    public void linkResourcesOfCourse(ILPCourseDef course, ILPProgressIndicator indicator, ResourceGroup[] resourceGroups) {
        // A null course is ignored without logging.
        if (course == null) {
            return;
        }

        logger.info("Starting to link referenced resources of course: " + course.getCourseId());

        // Progress is float so the division is fractional: with 4 issues the indicator gets 0.25,
        // 0.5, 0.75 and 1.0, each set before that issue is processed.
        float progressTotal = course.getIssues().size();
        int i = 1;

        // Reset once per course, so numbering runs on across all its issues instead of restarting
        // per issue.
        this.order = 0;

        // Any exception that escapes an issue stops the remaining issues. Per-item errors and
        // SQLExceptions are already caught inside linkResourcesOfIssue, though.
        try {
            for (ILPIssueDef issue : course.getIssues()) {
                if (indicator != null) {
                    indicator.setProgress(i++ / progressTotal);
                }

                linkResourcesOfIssue(issue, resourceGroups);
            }

            logger.info("Finished linking referenced resources of course: " + course.getCourseId());

        } catch (Exception e) {
            logger.error("Could not link referenced resources of course: " + course, e);
        }
    }

    // ---------------------------------------------------------------------------------
    // API - Issue

    /**
     * Links the resources referenced in all topics and exercises of the issue.
     *
     * @param issue
     * @param resourceGroups - resource groups which may be linked
     */
    public void linkResourcesOfIssue(final ILPIssueDef issue, final ResourceGroup[] resourceGroups) {

        // The issue is refreshed before its properties, topics and exercises are read.
        ILPPersistenceManager.instance().refreshIssue(issue);

        // Each property falls back to its default when absent. The width and height ints are
        // widened to float.
        this.thresholdImageSizeBytes = issue.propertyIntWithName_defaultValue("resourceLinkerThresholdSizeBytes", DEFAULT_THRESHOLD_IMAGE_SIZE_BYTES);
        this.minImageWidth = issue.propertyIntWithName_defaultValue("resourceLinkerMinImageWidth", DEFAULT_MIN_IMAGE_WIDTH);
        this.minImageHeight = issue.propertyIntWithName_defaultValue("resourceLinkerMinImageHeight", DEFAULT_MIN_IMAGE_HEIGHT);

        // StringUtils.split drops empty tokens and does not trim, so "a.png, b.png" keeps a
        // leading space on " b.png", and an empty property yields an empty array.
        this.excludeFilenameList = StringUtils.split(issue.propertyStringWithName_defaultValue("resourceLinkerExcludeFilenames", ""), ",");


        // Topics and exercises run in two separate transactions, so a failure of the first is
        // logged and the exercises are still processed.
        try {
            // Synchronizing on the connection source serializes these transactions with any other
            // code that locks the same object.
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        for (ILPTopic topic : issue.getTopics()) {
                            // Each topic's Throwable is caught inside the transaction, so the
                            // callable still returns normally and updates made before the failure
                            // are committed.
                            try {

                                // Alias topics are skipped, so their content is never scanned
                                // here.
                                if (topic.isAliasTopic()) {
                                    continue;
                                }

                                linkTopic_regex_issue_resourceGroups(topic, REFERENCE_REGEX, issue, resourceGroups);
                            } catch (Throwable e) {
                                logger.warn("Could not link referenced resources of topic: " + topic, e);
                            }
                        }

                        return null;
                    }

                });
            }
        } catch (SQLException e) {
            // Only errors from the transaction itself reach this handler, because every per-item
            // exception is caught inside the callable.
            logger.error("Error linking referenced resources of topics in issue: " + issue, e);
        }


        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Exercise text comes first, then each question, then each answer.
                        // Separate try blocks let a failing exercise still have its questions and
                        // answers linked.
                        for (ILPExercise exercise : issue.getExercises()) {
                            try {

                                linkExercise_regex_issue_resourceGroups(exercise, REFERENCE_REGEX, issue, resourceGroups);

                            } catch (Throwable e) {
                                logger.warn("Could not link referenced resources of exercise: " + exercise, e);
                            }

                            // Resources found in questions and answers are attached to the owning
                            // exercise, not to the question or answer.
                            for (ILPQuestion question : exercise.getQuestions()) {
                                try {
                                    linkQuestion_regex_issue_resourceGroups(question, REFERENCE_REGEX, issue, resourceGroups);
                                } catch (Throwable e) {
                                    logger.warn("Could not link referenced resources of question: " + question, e);
                                }

                                for (ILPAnswer answer : question.getAnswers()) {
                                    try {
                                        linkAnswer_regex_issue_resourceGroups(answer, REFERENCE_REGEX, issue, resourceGroups);
                                    } catch (Throwable e) {
                                        logger.warn("Could not link referenced resources of answer: " + answer, e);
                                    }
                                }
                            }
                        }

                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Error linking referenced resources of exercises in issue: " + issue, e);
        }


    }

    // ---------------------------------------------------------------------------------
    // API - Part

    public void linkResourcesOfTopics(final List<ILPTopic> topics, final ResourceGroup[] resourceGroups) {
        // Null or empty input returns before any refresh or property read.
        if ((topics == null) || topics.isEmpty()) {
            return;
        }

        // The issue comes from the first topic only. Every topic in the list is searched against,
        // and its new web resources are stored under, that issue.
        final ILPIssueDef issue = topics.get(0).getIssue();

        ILPPersistenceManager.instance().refreshIssue(issue);

        this.thresholdImageSizeBytes = issue.propertyIntWithName_defaultValue("resourceLinkerThresholdSizeBytes", DEFAULT_THRESHOLD_IMAGE_SIZE_BYTES);
        this.minImageWidth = issue.propertyIntWithName_defaultValue("resourceLinkerMinImageWidth", DEFAULT_MIN_IMAGE_WIDTH);
        this.minImageHeight = issue.propertyIntWithName_defaultValue("resourceLinkerMinImageHeight", DEFAULT_MIN_IMAGE_HEIGHT);

        this.excludeFilenameList = StringUtils.split(issue.propertyStringWithName_defaultValue("resourceLinkerExcludeFilenames", ""), ",");

        // Unlike the course path, order is not reset here, so new links continue numbering from
        // the instance's previous value.
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        for (ILPTopic topic : topics) {
                            try {
                                if (topic.isAliasTopic()) {
                                    continue;
                                }

                                linkTopic_regex_issue_resourceGroups(topic, REFERENCE_REGEX, issue, resourceGroups);

                            } catch (Throwable e) {
                                logger.warn("Could not link referenced resources of topic: " + topic, e);
                            }
                        }

                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Error linking referenced resources of topics in issue: " + issue, e);
        }

    }

    public void linkResourcesOfExercises(final List<ILPExercise> exercises, final ResourceGroup[] resourceGroups) {
        if ((exercises == null) || exercises.isEmpty()) {
            return;
        }

        // The issue comes from the first exercise and is used for every exercise in the list.
        final ILPIssueDef issue = exercises.get(0).getIssue();

        ILPPersistenceManager.instance().refreshIssue(issue);

        this.thresholdImageSizeBytes = issue.propertyIntWithName_defaultValue("resourceLinkerThresholdSizeBytes", DEFAULT_THRESHOLD_IMAGE_SIZE_BYTES);
        this.minImageWidth = issue.propertyIntWithName_defaultValue("resourceLinkerMinImageWidth", DEFAULT_MIN_IMAGE_WIDTH);
        this.minImageHeight = issue.propertyIntWithName_defaultValue("resourceLinkerMinImageHeight", DEFAULT_MIN_IMAGE_HEIGHT);

        this.excludeFilenameList = StringUtils.split(issue.propertyStringWithName_defaultValue("resourceLinkerExcludeFilenames", ""), ",");


        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Each exercise's text, questions and answers are linked in the same order
                        // as in linkResourcesOfIssue.
                        for (ILPExercise exercise : exercises) {
                            try {
                                linkExercise_regex_issue_resourceGroups(exercise, REFERENCE_REGEX, issue, resourceGroups);
                            } catch (Throwable e) {
                                logger.warn("Could not link referenced resources of exercise: " + exercise, e);
                            }

                            for (ILPQuestion question : exercise.getQuestions()) {
                                try {
                                    linkQuestion_regex_issue_resourceGroups(question, REFERENCE_REGEX, issue, resourceGroups);
                                } catch (Throwable e) {
                                    logger.warn("Could not link referenced resources of question: " + question, e);
                                }

                                for (ILPAnswer answer : question.getAnswers()) {
                                    try {
                                        linkAnswer_regex_issue_resourceGroups(answer, REFERENCE_REGEX, issue, resourceGroups);
                                    } catch (Throwable e) {
                                        logger.warn("Could not link referenced resources of answer: " + answer, e);
                                    }
                                }
                            }
                        }

                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Error linking referenced resources of exercises in issue: " + issue, e);
        }

    }

    // ---------------------------------------------------------------------------------
    // Topic

    protected void linkTopic_regex_issue_resourceGroups(ILPTopic topic, String pattern, ILPIssueDef issue, ResourceGroup[] resourceGroups) throws SQLException, PersistenceException {
        // A topic without a backing resource has no HTML to scan and is skipped with a warning.
        if (topic.getResource() == null) {
            logger.warn("Could not link topic without having a resource: " + topic);
            return;
        }

        List<ILPResource> resources = findReferencingResourcesInHtml_regex_issue_resourceGroups(topic.getResource().getDataString(), pattern, issue, resourceGroups);

        for (ILPResource resource : resources) {
            // User topics get a different reference type. The type is set on every found resource,
            // even one that is already linked.
            resource.setResourceReference(topic.isUserTopic() ? ResourceReference.RESOURCE_REFERENCE_USER_TOPIC : ResourceReference.RESOURCE_REFERENCE_TOPIC);

            // Only a newly attached resource takes an order value: with order at 5 it gets 5 and
            // the counter becomes 6. A resource that is already linked keeps its old order, so a
            // resource found twice in one HTML string is attached only once.
            if (!topic.hasReferencedResource(resource)) {
                topic.addReferencedResourceObject(resource);
                resource.setOrder(this.order++);
            }

            // The update is issued for every found resource, so a changed reference type is saved
            // even when nothing new was attached.
            ILPPersistenceManager.instance().getResourceDao().update(resource);

            logger.debug("Linked resource " + resource.getHref() + " to topic " + topic);
        }
    }

    // ---------------------------------------------------------------------------------
    // Exercise

    protected void linkExercise_regex_issue_resourceGroups(ILPExercise exercise, String pattern, ILPIssueDef issue, ResourceGroup[] resourceGroups) throws SQLException, PersistenceException {
        ResourceReference resourceReference = ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT;

        String html = exercise.getText();
        // StringUtils.isEmpty covers both null and "" text.
        if (StringUtils.isEmpty(html)) {
            return;
        }

        for (ILPResource resource : findReferencingResourcesInHtml_regex_issue_resourceGroups(html, pattern, issue, resourceGroups)) {
            resource.setResourceReference(resourceReference);

            // This check includes the reference type, so the exercise is queried for the resource
            // together with the text-reference kind.
            if (!exercise.hasReferencedResource(resource, resourceReference)) {
                exercise.addReferencedResourceObject(resource);
                resource.setOrder(this.order++);
            }

            ILPPersistenceManager.instance().getResourceDao().update(resource);

            logger.debug("Linked resource " + resource.getHref() + " to exercise " + ((exercise.getTitle() != null) ? exercise.getTitle() : exercise.getExerciseId()));
        }

    }

    // ---------------------------------------------------------------------------------
    // Question

    protected void linkQuestion_regex_issue_resourceGroups(ILPQuestion question, String pattern, ILPIssueDef issue, ResourceGroup[] resourceGroups) throws SQLException, PersistenceException {
        // Question resources belong to the question's exercise. The exercise's
        // hasReferencedResource and addReferencedResourceObject are used with the question-text
        // reference type.
        ILPExercise exercise = question.getExercise();
        ResourceReference resourceReference = ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT;

        String text = question.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }

        for (ILPResource resource : findReferencingResourcesInHtml_regex_issue_resourceGroups(text, pattern, issue, resourceGroups)) {
            resource.setResourceReference(resourceReference);

            if (!exercise.hasReferencedResource(resource, resourceReference)) {
                exercise.addReferencedResourceObject(resource);
                resource.setOrder(this.order++);
            }

            ILPPersistenceManager.instance().getResourceDao().update(resource);

            logger.debug("Linked resource " + resource.getHref() + " to question of exercise " + ((exercise.getTitle() != null) ? exercise.getTitle() : exercise.getExerciseId()));
        }
    }

    // ---------------------------------------------------------------------------------
    // Answer

    protected void linkAnswer_regex_issue_resourceGroups(ILPAnswer answer, String pattern, ILPIssueDef issue, ResourceGroup[] resourceGroups) throws SQLException, PersistenceException {
        ILPExercise exercise = answer.getQuestion().getExercise();
        ResourceReference resourceReference;
        // The reference type is chosen before the empty-text check, so an answer without a type
        // logs an error even when it has no text.
        if (AnswerType.ANSWER_TYPE_TEMPLATE.equals(answer.getAnswerType())) {
            resourceReference = ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE;
        } else if (AnswerType.ANSWER_TYPE_CORRECT.equals(answer.getAnswerType())) {
            resourceReference = ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT;
        } else if (AnswerType.ANSWER_TYPE_USER.equals(answer.getAnswerType())) {
            resourceReference = ResourceReference.RESOURCE_REFERENCE_ANSWER_USER;
        } else {
            logger.error("Answer has no answer type");
            resourceReference = ResourceReference.RESOURCE_REFERENCE_UNDEFINED;
        }

        String text = answer.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }

        for (ILPResource resource : findReferencingResourcesInHtml_regex_issue_resourceGroups(text, pattern, issue, resourceGroups)) {
            resource.setResourceReference(resourceReference);

            if (!exercise.hasReferencedResource(resource, resourceReference)) {
                exercise.addReferencedResourceObject(resource);
                resource.setOrder(this.order++);
            }

            ILPPersistenceManager.instance().getResourceDao().update(resource);

            logger.debug("Linked resource " + resource.getHref() + " to answer of exercise " + ((exercise.getTitle() != null) ? exercise.getTitle() : exercise.getExerciseId()));
        }
    }

    // ---------------------------------------------------------------------------------
    // Other

    protected List<ILPResource> findReferencingResourcesInHtml_regex_issue_resourceGroups(String html, String pattern, ILPIssueDef issue, ResourceGroup[] resourceGroups) throws SQLException, PersistenceException {
        // The result can hold the same stored resource more than once when it is referenced
        // repeatedly. Only external URLs are de-duplicated.
        List<ILPResource> resources = new ArrayList<ILPResource>();

        Pattern r = Pattern.compile(pattern);
        Matcher matcher = r.matcher(html);

        // resourceGroups must be non-null, since Arrays.asList of a null array throws
        // NullPointerException. It is the whitelist that every returned stored resource must
        // match.
        List<ResourceGroup> resourceGroupList = Arrays.asList(resourceGroups);

        // Holds external URLs already turned into resources during this one call, so each distinct
        // URL is created once per HTML string.
        List<String> handledLinks = new ArrayList<String>();

        String tag;
        String attr;
        String link;
        while (matcher.find()) {
            // The whole matched tag is kept so its data-title can be read later.
            String linkStr = StringHelper.substringWithRange(html, matcher.start(0), matcher.end(0));

            tag = StringHelper.substringWithRange(html, matcher.start(1), matcher.end(1));
            attr = StringHelper.substringWithRange(html, matcher.start(2), matcher.end(2));
            // The value is percent-decoded and then trimmed, e.g. "my%20pic.png" becomes "my
            // pic.png".
            link = StringHelper.decodeFromPercentEscapeString(StringHelper.substringWithRange(html, matcher.start(3), matcher.end(3)));

            link = link.trim();

            if (StringUtils.isEmpty(link)) {
                continue;
            }

            // skip data:image (baked images)
            if (link.startsWith("data:image/png")) {
                continue;
            }

            // Only these exact lowercase tag and attribute pairs are classified. Anything else,
            // such as image with xlink:href, keeps searchResourceGroups null.
            boolean isImage = "img".equals(tag) && "src".equals(attr);
            boolean isSource = "source".equals(tag) && "src".equals(attr);
            boolean isLink = ("a".equals(tag) && "href".equals(attr)) || (("iframe".equals(tag) && "src".equals(attr)));

            String filePathOrExternalUrl = null;
            boolean isExternalUrl = false;
            boolean isIndentifier = false;
            String indentifier = null;
            ResourceGroup[] searchResourceGroups = null;

            // When the image group is not allowed, an img falls through to an unrestricted lookup
            // whose image results are then dropped by the whitelist filter.
            if (isImage && resourceGroupList.contains(ResourceGroup.RESOURCE_GROUP_IMAGE)) {
                // <img src="http://localhost/image/ffd61b0d-1cbe-4c19-8eb2-e851b27ec92f.jpeg".../>

                if (link.startsWith("http://localhost/")) {
                    // get rid of localhost
                    link = StringHelper.extractString_after(link, "http://localhost/");
                }

                searchResourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_IMAGE};
            } else if (isSource && (resourceGroupList.contains(ResourceGroup.RESOURCE_GROUP_VIDEO) || resourceGroupList.contains(ResourceGroup.RESOURCE_GROUP_AUDIO))) {
                // <source src="" type="audio/mp3; codecs=mp3"/>

                searchResourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_AUDIO, ResourceGroup.RESOURCE_GROUP_VIDEO};

                if (link.startsWith("http://localhost/asset")) {
                    // get rid of /asset/ use the asset id
                    indentifier = StringHelper.extractString_after(link, "http://localhost/asset/");
                    isIndentifier = true;
                }
            } else if (isLink) {
                // do we have an asset?

                if (link.startsWith("http://localhost/asset")) {
                    // get rid of /asset/ use the asset id
                    indentifier = StringHelper.extractString_after(link, "http://localhost/asset/");
                    isIndentifier = true;

                    // The external check below runs after this and can replace these groups, but
                    // only for links that are not on localhost.
                    searchResourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_AUDIO, ResourceGroup.RESOURCE_GROUP_VIDEO, ResourceGroup.RESOURCE_GROUP_DOCUMENT};
                }

                // anything linked, or out the box
                if ((link.startsWith("http")) && (!link.startsWith("http://localhost"))) {
                    // Also true for https, since both start with "http". External links skip every
                    // stored-resource lookup.
                    isExternalUrl = true;

                    // All resourceGroups need to be checked
                    searchResourceGroups = new ResourceGroup[]{ResourceGroup.RESOURCE_GROUP_AUDIO, ResourceGroup.RESOURCE_GROUP_VIDEO, ResourceGroup.RESOURCE_GROUP_DOCUMENT, ResourceGroup.RESOURCE_GROUP_HTML, ResourceGroup.RESOURCE_GROUP_IMAGE};
                }

            }
            // any other reference is searched without restricting the resource groups

            filePathOrExternalUrl = link.replace("\\", "/");

            if (indentifier != null) {
                indentifier = indentifier.replace("\\", "/");
            }

            // Every distinct external URL in one string creates a new resource row each time this
            // runs; nothing checks for an existing row.
            if (isExternalUrl) {

                if (!handledLinks.contains(filePathOrExternalUrl)) {
                    // simply set the href and skip heavy operations

                    ILPResource externalResource = new ILPResource(ResourceLocation.RESOURCE_LOCATION_WEB);
                    externalResource.setHref(filePathOrExternalUrl);

                    // The media type is read right after configureResource, and a resource left
                    // without one is neither saved nor returned.
                    ILPResourceManager.instance().configureResource(externalResource);


                    // only resources with a detected media type are stored
                    if (!StringUtils.isEmpty(externalResource.getMediaType())) {

                        String title = null;

                        // The loop keeps overwriting, so the last data-title in the tag wins.
                        Matcher m = Pattern.compile(REFERENCE_DATA_TITLE_REGEX).matcher(linkStr);
                        while (m.find()) {
                            title = StringHelper.substringWithRange(linkStr, m.start(1), m.end(1));
                        }

                        // fall back to the last path component as title
                        if (StringHelper.isBlank(title)) {
                            // Without a usable data-title, the last path component of the URL
                            // becomes the title.
                            title = StringHelper.lastPathComponent(filePathOrExternalUrl);
                        }


                        if (StringUtils.isNotBlank(title)) {
                            externalResource.setTitle(title);
                        }

                        // The full URL is stored as both href and identifier.
                        externalResource.setIdentifier(filePathOrExternalUrl);

                        externalResource.setIssue(issue);

                        // save resource
                        ILPPersistenceManager.instance().getResourceDao().create(externalResource);

                        // store
                        resources.add(externalResource);

                        // Only stored URLs are remembered, so a repeated URL with no media type is
                        // configured again each time it appears.
                        handledLinks.add(filePathOrExternalUrl);

                    } else if ((!filePathOrExternalUrl.contains("?external=")) && StringHelper.extractString_after_ifNotFound(filePathOrExternalUrl, "://", "").contains("/")
                            && (!filePathOrExternalUrl.startsWith("#")) && (!filePathOrExternalUrl.startsWith("http://")) && (!filePathOrExternalUrl.startsWith("https://"))) {
                        logger.warn("Could not detect mediaType from link: " + filePathOrExternalUrl + ". Add known patterns to ILPResourceTopicLinker.detectUrlMimetype");
                    }
                }

                // External links never reach the stored-resource lookups below.
                continue;
            }

            List<ILPResource> resourcesRaw = null;

            // An identifier lookup is a single try. An href lookup retries with the path pruned to
            // its relative part when the full path finds nothing.
            if (isIndentifier) {
                resourcesRaw = ILPCourseManager.instance().fetchResourcesWithIdentifier_issue_resourceGroups(indentifier, issue, searchResourceGroups);
            } else {
                String relativePath = filePathOrExternalUrl;
                resourcesRaw = ILPCourseManager.instance().fetchResourcesWithHRef_issue_resourceGroups(filePathOrExternalUrl, issue, searchResourceGroups);

                if (resourcesRaw == null || resourcesRaw.isEmpty()) {
                    // try just relative part
                    relativePath = StringHelper.pruneRelativePath(relativePath);
                    resourcesRaw = ILPCourseManager.instance().fetchResourcesWithHRef_issue_resourceGroups(relativePath, issue, searchResourceGroups);
                }
            }


            // if nothing found in the issue, check in the first
            if (resourcesRaw == null || resourcesRaw.size() == 0) {

                // The first issue is fetched whenever nothing is found, even for issue-based
                // courses where it is then unused.
                ILPIssueDef firstIssue = issue.getCourse().firstIssue();

                // only for non issue based courses and if this is not already the first issue
                if (!issue.getCourse().isIssueBased() && !firstIssue.equals(issue)) {
                    if (isIndentifier) {
                        resourcesRaw = ILPCourseManager.instance().fetchResourcesWithIdentifier_issue_resourceGroups(indentifier, firstIssue, searchResourceGroups);
                    } else {
                        String relativePath = filePathOrExternalUrl;

                        resourcesRaw = ILPCourseManager.instance().fetchResourcesWithHRef_issue_resourceGroups(filePathOrExternalUrl, firstIssue, searchResourceGroups);

                        if (resourcesRaw == null || resourcesRaw.isEmpty()) {
                            // try just relative part
                            relativePath = StringHelper.pruneRelativePath(relativePath);
                            resourcesRaw = ILPCourseManager.instance().fetchResourcesWithHRef_issue_resourceGroups(relativePath, firstIssue, searchResourceGroups);
                        }

                    }
                }
            }

            // This is where the caller's resource groups finally restrict results, because lookups
            // may have run with null, unrestricted groups.
            if (resourcesRaw != null && resourcesRaw.size() > 0) {

                // ensure that this is a white listed resourceGroup - some content may have images e.g. on cover - artifacts
                for (ILPResource value : resourcesRaw) {
                    if (resourceGroupList.contains(value.getResourceGroup())) {
                        // Small or excluded images are dropped here, so they are never linked.
                        if (isArtefactResource(value)) {
                            continue;
                        }

                        resources.add(value); // collected
                    }
                }
            } else {

                // The application URL scheme read from configuration is used only to keep
                // app-scheme links out of the warning.
                String scheme = ApplicationConfig.instance().stringForKey("ILPBase.application.url.scheme");

                // no warning for anchors, app scheme links and database links
                if ((!filePathOrExternalUrl.contains(".html")) && (!filePathOrExternalUrl.contains(".xhtml")) && (!filePathOrExternalUrl.startsWith("http://localhost")) && (!filePathOrExternalUrl.startsWith("data:image/")) && (!filePathOrExternalUrl.startsWith("#")) && (!filePathOrExternalUrl.startsWith("“"))
                        && (!filePathOrExternalUrl.startsWith("mailto:")) && (!filePathOrExternalUrl.startsWith("database/resource/pk")) && (!filePathOrExternalUrl.startsWith(scheme + "://"))) {
                    logger.warn("No resource found for link: " + filePathOrExternalUrl + " in issue: " + issue);
                }
            }

        }

        return resources;
    }

    /**
     * Returns true only for an image resource that is either on the exclusion list or, when its
     * data is loaded, smaller than the byte threshold and under the minimum height or width.
     * Example with the defaults: a 150-byte 20x40 image passes the height check (40 is at least
     * 30) but fails width (20 is under 30), so it is an artefact. An image at or above the byte
     * threshold is never decoded and is kept whatever its size.
     */
    private boolean isArtefactResource(ILPResource resource) {

        // candidate for filtering only
        if (!ResourceGroup.RESOURCE_GROUP_IMAGE.equals(resource.getResourceGroup())) {
            return false;
        }

        // explicitly excluded file names
        if (ArrayUtils.contains(this.excludeFilenameList, resource.getHref()) || ArrayUtils.contains(this.excludeFilenameList, StringHelper.lastPathComponent(resource.getHref()))) {
            return true;
        }

        // Without loaded data, only the exclusion list can mark an image as an artefact.
        if (resource.getData() != null) // may be null on non cached externals or WEB not downloaded
        {
            // An unknown byte size is treated as small, so the image is decoded.
            if ((resource.getSizeBytes() == null) || (resource.getSizeBytes() < this.thresholdImageSizeBytes)) {

                UIImage img = null;

                try {

                    img = UIImage.imageWithData(resource.getData());

                    // ignore small images
                    if (null != img) {
                        CGSize size = img.size();

                        // A zero or missing dimension is only logged, and the resource is kept.
                        if ((null != size) && (size.height > 0) && (size.width > 0)) {

                            // height too small
                            if (size.height < this.minImageHeight) {
                                logger.debug("Ignoring resource " + resource.getHref() + " with size: " + size);
                                return true;
                            } else if (size.width < this.minImageWidth) {
                                // width too small
                                logger.debug("Ignoring resource " + resource.getHref() + " with size: " + size);
                                return true;
                            }

                        } else {
                            // null size also if its not an image at all - word documents
                            logger.warn("Could not detect size on: " + resource.getHref() + ",  in: " + resource.getIssue() + " for determining artefact");
                        }
                    } else {
                        logger.warn("Could not detect size on: " + resource.getHref() + ",  in: " + resource.getIssue());
                    }
                } catch (Throwable t) {
                    // Decoding failures are logged and the resource is kept, since control falls
                    // through to return false.
                    logger.error("Could not detect size on: " + resource.getHref() + ",  in: " + resource.getIssue() + " for determining artefact, reason: " + t, t);
                } finally {
                    if (img != null) {
                        // This runs in finally, so the native image is released even on the early
                        // returns above.
                        img.disposeImage(); // release native memory
                    }
                }
            }
        }

        return false;
    }
}
