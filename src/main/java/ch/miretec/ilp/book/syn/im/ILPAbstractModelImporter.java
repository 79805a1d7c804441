/*
 * Shared base for importers of exported content. It loads XML documents from a file or URL, trying
 * DES decryption first and falling back to a plain parse. parseHeaderFromDocument copies header
 * attributes into protected fields, and its export timestamp is what isSyncRequiredForIssue
 * compares against the issue's last sync, so the header should be parsed before that check.
 * Further helpers collect group children for the matching course and issue, and resolve the
 * exercise or topic a note element refers to through ordered fallbacks. storeIssue_updateSyncDate
 * persists an issue.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.DateHelper;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Import class for elements. Holds information about importing document. Should not have a state on ILPBookItems.
 */
public class ILPAbstractModelImporter {

    /**
     * Protected and static, so one logger is shared by all instances and used by subclasses unless
     * they declare their own.
     */
    protected static ILogger logger = ILPLogManager.getLogger(ILPAbstractModelImporter.class);

    /**
     * This and the following header fields are set only by parseHeaderFromDocument and stay null
     * (or 0) until it runs.
     */
    protected String contentType;

    protected Float contentVersion;

    protected Integer authorId;

    /**
     * Defaults to the parse time when the header has no timestamp, which makes any issue with a
     * stored last sync compare against "now".
     */
    protected Date contentExportTimestamp;

    protected String deviceSystemName;

    protected String deviceSystemVersion;

    protected String deviceGuid;

    protected String devicePlatform;

    protected String deviceModel;

    protected String deviceName;

    protected String applicationName;

    protected String applicationVersion;

    protected Date applicationLastInstallationDate;

    protected int applicationStartCount;


    /**
     * Try to load a given file with ilp content encryption if an encrypter is given. If that fails or no encrypter is given, will load without encryption.
     */
    public GDataXMLDocument loadDocumentFromPath(String filePath, DESEncrypter desEncrypter) {
        GDataXMLDocument doc = null;
        try {
            File f = new File(filePath);
            if(!f.exists()){
                logger.warn(String.format(Locale.ENGLISH, "No document found for filePath: %s", filePath));
                return null;
            }

            // A decryption or parse failure here is logged without the exception and leaves doc
            // null, so the plain parse below still runs.
            if(desEncrypter != null) {
                try {
                    doc = GDataXMLDocument.initWithFile(f, true, desEncrypter);
                } catch(Exception ex){
                    logger.error(String.format(Locale.ENGLISH, "Error parsing xml data from encrypted file: %s", filePath));
                }
            }

            if(doc == null) {
                doc = GDataXMLDocument.initWithFile(f);
            }
        } catch (Exception e) {
            // Catches a failure of the plain parse (or of file access), logs it with the
            // exception, and leaves doc null for the return.
            Helper.logActionText_withError(String.format(Locale.ENGLISH, "Error parsing xml data from file: %s", filePath), e);
        }
        return doc;
    }

    /**
     * Tries to import with given encrypter and if that won't work, with no encrypter.
     */
    public GDataXMLDocument loadDocumentFromURL(URL url, DESEncrypter desEncrypter) {
        // Not checking for readability towards url
        GDataXMLDocument doc = null;

        // Only GDataXMLException is caught; other exceptions propagate to the caller. When an
        // encrypter is given, a failed encrypted parse is retried with a null encrypter. URLs are
        // logged through StringHelper.removeURLParams.
        if(desEncrypter != null) {
            try {
                doc = GDataXMLDocument.initWithURL(url, desEncrypter);
            } catch(GDataXMLException ex){
                logger.warn("Could not parse xml from url: " + StringHelper.removeURLParams(url) + " with encrypter. Try again without encrypter.");
                try {
                    doc = GDataXMLDocument.initWithURL(url, null);
                } catch(GDataXMLException ex2){
                    Helper.logActionText_withError(String.format(Locale.ENGLISH, "Error parsing xml data from file: %s", StringHelper.removeURLParams(url)), ex2);
                }
            }
        } else {
            try {
                doc = GDataXMLDocument.initWithURL(url, null);
            } catch(GDataXMLException ex){
                Helper.logActionText_withError(String.format(Locale.ENGLISH, "Error parsing xml data from file: %s", StringHelper.removeURLParams(url)), ex);
            }
        }
        return doc;
    }


    /**
     * Returns false only when neither the root element nor a "content" element exists. Device and
     * application fields are assigned only when those child elements are present, so on a reused
     * instance values from an earlier header survive otherwise.
     */
    public boolean parseHeaderFromDocument(GDataXMLDocument importDocument) {
        GDataXMLElement content = importDocument.getRootElement();
        // The root element itself is normally the header carrier; "content" is looked up on the
        // document only when there is no root.
        if (content == null) {
            content = importDocument.elementForName_defaultElement("content", null);
        }

        if (content == null) {
            logger.error(String.format(Locale.ENGLISH, "File has an invald document structure for importing: %s", importDocument));
            return false;
        }

        // Defaults: version 1.0, authorId 1, type null, timestamp now.
        contentVersion = content.attributeFloatForName_defaultValue("version", 1f);
        authorId = content.attributeIntForName_defaultValue("authorId", 1);
        contentType = content.trimmedAttributeForName_defaultValue("type", null);
        contentExportTimestamp = content.attributeDateForName_defaultValue("timestamp", new Date());

        GDataXMLElement device = content.elementForName_defaultElement("device", null);
        if (device != null) {
            deviceSystemName = device.attributeForName_defaultValue("systemName", null);
            deviceSystemVersion = device.attributeForName_defaultValue("systemVersion", "");
            deviceGuid = device.attributeForName_defaultValue("guid", null);
            devicePlatform = device.attributeForName_defaultValue("platform", null);
            deviceModel = device.attributeForName_defaultValue("model", null);
            deviceName = device.attributeForName_defaultValue("name", null);
        }
        GDataXMLElement application = content.elementForName_defaultElement("application", null);
        if (application != null) {
            applicationName = application.attributeForName_defaultValue("name", null);
            applicationVersion = application.attributeForName_defaultValue("version", "");
            applicationLastInstallationDate = application.attributeDateForName_defaultValue("installationDate", null);
            // A missing "starts" attribute records zero starts.
            applicationStartCount = application.attributeIntForName_defaultValue("starts", 0);
        }
        return true;
    }

    public boolean isSyncRequiredForIssue(ILPIssueDef issue) {
        DateTime dateTimeLastSync = issue.getLastSync();
        // An issue that has never been synced always needs a sync; otherwise the export timestamp
        // is compared with the last sync time via DateHelper.isNewer.
        if(dateTimeLastSync == null){
            return true;
        }
        return DateHelper.isNewer(contentExportTimestamp, dateTimeLastSync.toDate());
    }

    public boolean isSyncRequiredForTopic(ILPTopic topic, Date syncWithReceiptDate) {
        DateTime dateTimeLastUpdate = topic.getLastUpdate();
        return isUpdateRequired(dateTimeLastUpdate, syncWithReceiptDate);
    }

    public boolean isSyncRequiredForNote(ILPNote note, Date sinceDate) {
        DateTime dateTimeLastUpdate = note.getLastUpdate();
        return isUpdateRequired(dateTimeLastUpdate, sinceDate);
    }

    public boolean isSyncRequiredForAnswer(ILPAnswer answer, Date sinceDate) {
        DateTime dateTimeLastUpdate = answer.getLastUpdate();
        return isUpdateRequired(dateTimeLastUpdate, sinceDate);
    }

    /**
     * Tries the cloud encrypter first and then a plain parse, swallowing every exception; the file
     * counts as readable when either attempt yields a document.
     */
    public static boolean isFileReadable(File file){

        boolean result = true;
        GDataXMLDocument doc = null;
        try{
            doc = GDataXMLDocument.initWithFile(file, true, ILPBookSettingsHelper.instance().cloudDESEncrypter());
        } catch (Exception ex){
            // ignore
        }
        if (doc == null) {
            try {
                doc = GDataXMLDocument.initWithFile(file);
            } catch (Exception e) {
                // ignore
            }
        }

        if(doc == null){
            result = false;
        }
        return result;
    }

    /**
     * An item with no stored last update always requires an update; otherwise the given date is
     * compared with it via DateHelper.isNewer.
     */
    private boolean isUpdateRequired(DateTime dateTimeLastUpdate, Date sinceDate) {
        if(dateTimeLastUpdate == null){
            return true;
        }
        return DateHelper.isNewer(sinceDate, dateTimeLastUpdate.toDate());
    }

    public List<GDataXMLElement> fetchTopicsFromElement_forIssue(GDataXMLElement element, ILPIssueDef issue) {
        // Each of these four wrappers pairs a plural group name with its singular child name, e.g.
        // "topics" holding "topic" elements.
        return fetchGroup_childElements_fromElement_forIssue("topics", "topic", element, issue);
    }

    public List<GDataXMLElement> fetchNotesFromElement_forIssue(GDataXMLElement element, ILPIssueDef issue) {
        return fetchGroup_childElements_fromElement_forIssue("notes", "note", element, issue);
    }

    public List<GDataXMLElement> fetchAnswersFromElement_forIssue(GDataXMLElement element, ILPIssueDef issue) {
        return fetchGroup_childElements_fromElement_forIssue("answers", "answer", element, issue);
    }

    public List<GDataXMLElement> fetchExercisesFromElement_forIssue(GDataXMLElement element, ILPIssueDef issue) {
        return fetchGroup_childElements_fromElement_forIssue("exercises", "exercise", element, issue);
    }

    public List<GDataXMLElement> fetchLinksFromAnswerElement(GDataXMLElement element) {
        // A null lookup is turned into an empty list so callers can iterate without a null check.
        List<GDataXMLElement> result = element.elementsForName("link");
        if (result == null) {
            return new ArrayList<GDataXMLElement>();
        }
        return result;
    }

    public List<GDataXMLElement> fetchLinksFromNoteElement(GDataXMLElement element) {
        List<GDataXMLElement> result = element.elementsForName("link");
        if (result == null) {
            return new ArrayList<GDataXMLElement>();
        }
        return result;
    }

    public List<GDataXMLElement> fetchLinksFromTopicElement(GDataXMLElement element) {
        List<GDataXMLElement> result = element.elementsForName("link");
        if (result == null) {
            return new ArrayList<GDataXMLElement>();
        }
        return result;
    }

    /**
     * Walks course elements whose courseId matches the issue's course, then their issue elements
     * whose issueId matches, and concatenates the childName elements of each groupName child.
     * Example: course courseId="C1" with issue issueId="I1" containing notes with two note
     * elements gives two elements for an issue C1/I1.
     */
    public List<GDataXMLElement> fetchGroup_childElements_fromElement_forIssue(String groupName, String childName, GDataXMLElement element, ILPIssueDef issue) {
        if (issue == null) {
            logger.error("Undefined issue: null to fetch group: " + groupName + ", child: " + childName);
            return new ArrayList<GDataXMLElement>();
        }
        List<GDataXMLElement> result = new ArrayList<GDataXMLElement>();
        try {
            // Courses are looked up as direct children of the given element; no courses means an
            // empty result.
            List<GDataXMLElement> courses = element.elementsForName("course");
            if (courses == null || courses.isEmpty()) {
                logger.error("Imported document does not have courses");
                return new ArrayList<GDataXMLElement>();
            }
            for (GDataXMLElement course : courses) {
                String courseId = course.attributeForName("courseId").stringValue();
                String courseReference = course.attributeForName("reference").stringValue();

                if (!courseId.equals(issue.getCourse().getCourseId())) {
                    continue;
                }
                // A reference mismatch only logs a warning; matching is decided by ids alone.
                if (!courseReference.equals(issue.getCourse().getReference())) {
                    logger.warn(String.format(Locale.ENGLISH, "imported document does not match expected courseReference, continuing anyway: %s, %s", courseReference, issue.getCourse().getReference()));
                }
                List<GDataXMLElement> issues = course.elementsForName("issue");
                if (issues == null) {
                    continue;
                }
                for (GDataXMLElement theIssue : issues) {
                    String issueId = theIssue.attributeForName("issueId").stringValue();
                    String issueReference = theIssue.attributeForName("reference").stringValue();
                    if (!issueId.equals(issue.getIssueId())) {
                        continue;
                    }
                    // StringUtils.equals tolerates a null reference on either side, unlike the
                    // courseId and course reference comparisons above.
                    if (!StringUtils.equals(issueReference, issue.getReference())) {
                        logger.warn(String.format(Locale.ENGLISH, "imported document does not match expected issueReference, continuing anyway: %s, %s", issueReference, issue.getReference()));
                    }
                    GDataXMLElement groupElement = theIssue.elementForName_defaultElement(groupName, null);
                    if (groupElement == null) {
                        continue;
                    }
                    List<GDataXMLElement> childElements = groupElement.elementsForName(childName);
                    if (childElements == null) {
                        continue;
                    }
                    // Results from every matching course and issue are appended, so duplicates in
                    // the document produce duplicate entries.
                    result.addAll(childElements);
                }
            }
        } catch (Exception e) {
            // Any exception during the walk is logged, and whatever was collected before it is
            // still returned.
            logger.error("Could not fetchGroup: " + groupName + " for issue: " + issue, e);
        }
        return result;
    }

    public void storeIssue_updateSyncDate(ILPIssueDef issueDef, boolean updateSyncDate) {
        //save issue
        if(updateSyncDate) {
            // The sync date is set before the update so it is persisted in the same call.
            issueDef.setLastSync(new DateTime());
        }
        try {
            ILPPersistenceManager.instance().getIssueDefDao().update(issueDef);
        } catch (Exception e) {
            // A failed update is logged and reported to the user through the view helper, but not
            // rethrown, so callers cannot tell it failed.
            Helper.logActionText_withException("Error saving issue for synched data", e);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.synchronize.error");
        }
    }

    private ILPCourseDef targetCourse = null;
    public ILPCourseDef getTargetCourse() {
        return targetCourse;
    }
    public void setTargetCourse(ILPCourseDef targetCourse) {
        this.targetCourse = targetCourse;
    }


    /**
     * Returns null when none of exerciseId, exerciseReference or exerciseGroup is given. Otherwise
     * it looks up the reference in the issue, then the reference in the issue's course, then the
     * id in the issue. A later step runs only while nothing has been found.
     */
    public ILPExercise fetchExerciseUsingNoteElement_issue(GDataXMLElement noteElement, ILPIssueDef issue) {

        ILPExercise ilpExercise = null;
        ILPCourseManager cm = ILPCourseManager.instance();
        String exerciseId = noteElement.attributeForName_defaultValue("exerciseId", null);
        String exerciseReference = noteElement.attributeForName_defaultValue("exerciseReference", null);
        String exerciseGroupName = noteElement.attributeForName_defaultValue("exerciseGroup", null);
        if(exerciseId == null && exerciseReference == null && exerciseGroupName == null){
            return ilpExercise;
        }

        // valueOf throws IllegalArgumentException for a name that is not an ExerciseGroup
        // constant; only PersistenceException is caught below, so that exception reaches the
        // caller.
        ILPExercise.ExerciseGroup exerciseGroup = exerciseGroupName != null ? ILPExercise.ExerciseGroup.valueOf(exerciseGroupName) : null;

        // Try reference
        if(StringUtils.isNotBlank(exerciseReference)) {
            try {
                ilpExercise = cm.fetchExerciseWithReference_issue_exerciseGroup(exerciseReference, issue, exerciseGroup);
                if(ilpExercise == null){
                    // A reference found in the course but not in the issue is still accepted, with
                    // a warning that the exercise moved.
                    ilpExercise = cm.fetchExerciseWithReference_course_exerciseGroup(exerciseReference, issue.getCourse(), exerciseGroup);
                    if(ilpExercise != null){
                        logger.warn("Exercise has been moved to other issue: " + ilpExercise);
                    }
                }
            } catch (PersistenceException ex){
                logger.error("Could not fetch exercise with reference " + exerciseReference + " in issue " + issue + " and group " + exerciseGroupName + ", reason: " + ex);
            }
        }

        // Try id
        if(ilpExercise == null && StringUtils.isNotBlank(exerciseId)) {
            // The id lookup is limited to the issue, with no course-wide retry as for references.
            try {
                ilpExercise = cm.fetchExerciseWithId_issue_exerciseGroup(exerciseId, issue, exerciseGroup);
            } catch (PersistenceException ex){
                logger.error("Could not fetch exercise with id " + exerciseId + " in issue " + issue + " and group " + exerciseGroupName + ", reason: " + ex);
            }
        }
        return ilpExercise;
    }


    /**
     * Resolves a note's topic through a cascade: reference (issue, then course), a topic at the
     * same order, a title/accessPath/tag lookup, a title/level lookup, then fallbacks. Every
     * returned topic passes through fixAlias. PersistenceException from the course manager
     * propagates.
     */
    public ILPTopic fetchTopicUsingNoteElement_issue(GDataXMLElement noteElement, ILPIssueDef issue) throws PersistenceException {
        ILPCourseManager cm = ILPCourseManager.instance();
        String accessPath = noteElement.attributeForName_defaultValue("topicAccessPath", null);
        String reference = noteElement.attributeForName_defaultValue("topicReference", null);
        String title = noteElement.attributeForName_defaultValue("topicTitle", null);
        String tag = noteElement.attributeForName_defaultValue("topicTag", null);
        Integer order = noteElement.attributeIntegerNumberForName_defaultValue("topicOrder", null);
        Integer subOrder = noteElement.attributeIntegerNumberForName_defaultValue("topicSubOrder", 0);
        Integer level = noteElement.attributeIntegerNumberForName_defaultValue("topicLevel", null);
        Boolean userTopic = noteElement.attributeBooleanNumberForName_defaultValue("topicUserTopic", null);
        ILPNote.NoteType noteType = ILPNote.NoteType.get(noteElement.attributeForName_defaultValue("type", null));


        // ====================================================================
        // try reference
        // ====================================================================
        if(StringUtils.isNotBlank(reference)){
            // A reference match wins outright; a course-wide match means the topic moved to
            // another issue and is still used.
            ILPTopic topic = cm.fetchTopicWithReference_issue(reference, issue);
            if(topic == null){
                topic = cm.fetchTopicWithReference_course(reference, issue.getCourse());
                if(topic != null){
                    logger.warn("Topic has been moved to other issue: " + topic);
                }
            }
            if(topic != null){
                return fixAlias(topic);
            }
        }

        // A reference alone does not count here, so a note whose reference found nothing and which
        // carries no other attribute yields null.
        if (accessPath == null && title == null && tag == null && order == null && level == null) {
            // no single distinguish attribute available
            return null;
        }


        // ====================================================================
        // Try with TopicOrder, checking TopicText & AccessPath
        // ====================================================================
        // We have seen topic orders duplicated in data sets, for same orders different
        // acces paths, therefore the title needs to match and the access path needs
        // to match or be empty on both sides

        ILPTopic mightBeTopic = null;
        if(order != null) {
            // subOrder defaults to 0 when the note has no topicSubOrder.
            mightBeTopic = cm.fetchTopicWithOrder_subOrder_issue_preferEmptyReference(order, subOrder, issue, false);
            // The order match is accepted only if titles match and access paths are both blank or
            // equal. Example: order 3 titled "Intro" with path "A", note path "B": the title
            // matches, the path does not, so the candidate is dropped.
            if (mightBeTopic != null && mightBeTopic.getTitle() != null && StringHelper.isEqualIgnoreCaseAndWhitespace_with(mightBeTopic.getTitle(), title)) {
                if ((StringUtils.isBlank(mightBeTopic.getAccessPath()) && StringUtils.isBlank(accessPath))
                        || (mightBeTopic.getAccessPath() != null && mightBeTopic.getAccessPath().equals(accessPath))) {
                    return fixAlias(mightBeTopic);
                }
                // The candidate is discarded only when the title matched but the path did not. A
                // title mismatch keeps it as mightBeTopic, e.g. note title "Intro" against an
                // order-3 topic titled "Summary", for use in the fallbacks below.
                mightBeTopic = null;
            }
        }

        // ====================================================================
        // Try with TopicText, AccessPath & tags
        // ====================================================================
        if (StringUtils.isNotEmpty(title) || StringUtils.isNotEmpty(accessPath) || StringUtils.isNotEmpty(tag)) {
            // Tried only when at least one of title, access path or tag is non-empty; userTopic is
            // passed along as given, possibly null.
            ILPTopic topic = cm.fetchTopicWithTitle_accessPath_tag_userTopic_issue(title, accessPath, tag, userTopic, issue);
            if (topic != null) {
                return fixAlias(topic);
            }
        }


        // ====================================================================
        // Try to find topic with level and text
        // ====================================================================
        List<ILPTopic> topics = cm.fetchTopicsWithTitle_level_issue(title, level, issue);
        // A single title/level match is taken as the exact topic.
        if (topics.size() == 1) {
            return fixAlias(topics.get(0));
        }


        // ====================================================================
        // Might be topic based on order
        // ====================================================================
        if (topics.isEmpty() && mightBeTopic != null && noteType != ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD) {
            // mightBeTopic is order result
            logger.warn(String.format("Exact topic with topicTitle: %s, accessPath: %s, order: %d not found, taking mightBeTopic: %s", title, accessPath, order, mightBeTopic));
            // With no title/level matches, the order candidate is used unless the note is an
            // editable-field note, where a title-mismatched order guess is not accepted.
            return fixAlias(mightBeTopic);
        }

        // ====================================================================
        // Size is not exactly 1
        // ====================================================================
        if (topics.size() > 0) {
            // maybe one is an order/accessPath...
            if (topics.contains(mightBeTopic)) {
                // mightBeTopic in list
                logger.warn(String.format("Exact topic with topicTitle: %s, accessPath: %s, order: %d not found, taking mightBeTopic: %s", title, accessPath, order, mightBeTopic));
                // Among several title/level matches, the order candidate is preferred if it is one
                // of them.
                return fixAlias(mightBeTopic);
            }
            // take first result
            logger.warn(String.format("Exact topic with topicTitle: %s, accessPath: %s, order: %d not found, taking first: %s", title, accessPath, order, topics.get(0)));
            // Otherwise the first of several matches is used, in whatever order the course manager
            // returned them.
            return fixAlias(topics.get(0));
        }

        // ====================================================================
        // invalid result
        // ====================================================================
        logger.warn(String.format(Locale.ENGLISH, "Could not find topic for note. Topic title: %s, accessPath: %s. Ignoring note: %s", title, accessPath, StringHelper.truncate_toLength("" + noteElement, 200)));
        // The note element in the log is cut to 200 characters to keep entries short.
        return null;
    }

    private ILPTopic fixAlias(ILPTopic topic) {
        // Resolves one alias level only; the topic returned by getAliasFor is not checked for
        // being an alias itself.
        return topic.isAliasTopic() ? topic.getAliasFor() : topic;
    }
}
