/*
 * Coordinates navigation between the app's views. It finds the tab holder for a course, updates
 * the current course and issue on the active profile, and selects the matching perspective. It
 * then tells the views what to show by posting named events with argument maps through the
 * abstract sendEvent and postEvent. Platform subclasses implement those events and the view-level
 * operations: master and detail views, media playback and threading. The shared holders list is
 * the table for matching courses to tabs, so most navigation methods must find a holder for the
 * course before they post anything. Other paths open resources and links, send mails, handle
 * course application URLs and save user state on exit.
 */
package ch.miretec.ilp.view;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURL;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.MailHelper;
import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.cl.ILPCloudService;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.co.IALicenseManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPInstallationManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.he.CatalogPerspectiveBuilder;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.he.ILPUrlModelHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.book.syn.ILPSynchronizer;
import ch.miretec.ilp.co.AbstractPerspectiveHelper;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.uam.ILPAssetExchangeManager;
import ch.miretec.ilp.vc.ILPDashboardViewController;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Many methods reach the mediator through ILPViewRegistry.instance().getViewMediator() rather than
 * through this. Nested calls such as showDetailViewEBook, holderForCourse or clearCourseHolders
 * therefore run on whichever mediator is registered, which need not be the instance the outer call
 * started on.
 */
public abstract class ILPViewMediator {
    private static ILogger logger = ILPLogManager.getLogger(ILPViewMediator.class);

    /**
     * Tab holders, each pairing a course id and course reference with a perspective id. Lookups
     * scan the list in order and return the first match. currentEbookHolder falls back to the
     * entry at index 1. getHolders exposes the live list, and clearAllHolders and
     * clearCourseHolders change it.
     */
    protected List<ILPTabBarHolder> holders = new ArrayList<ILPTabBarHolder>();
    /**
     * Set from outside through setPerspectiveBuilder. clearCourseHolders uses the registered
     * mediator's builder to remove course perspectives, so it has to be set before course holders
     * are cleared.
     */
    private CatalogPerspectiveBuilder perspectiveBuilder;

    public abstract void refreshLabels();

    /**
     * Reads the helper from the view registry on every call, so a helper replaced in the registry
     * is used at once.
     */
    protected AbstractPerspectiveHelper getPerspectiveHelper() {
        return ILPViewRegistry.instance().getPerspectiveHelper();
    }

    /**
     * Switches to the portal first and then posts executeRequest. The event carries the request in
     * its external-form string, not the request object, so receivers rebuild the request from that
     * string.
     */
    public void navigateToPortalExecutingRequest(NSURLRequest request) {
        navigateToPortal();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("request", request.toExternalForm());

        postEvent("executeRequest", args);
    }

    public void navigateToHelp() {
        Map<String, Object> args = new HashMap<String, Object>();

        postEvent("navigateToHelp", args);
    }

    public void navigateToFeedback() {
        Map<String, Object> args = new HashMap<String, Object>();

        postEvent("navigateToFeedback", args);
    }

    /**
     * The portal is shown before the event, so the diagnostic tool opens in the portal's context.
     */
    public void navigateToDiagnosticTool() {
        navigateToPortal();

        Map<String, Object> args = new HashMap<String, Object>();

        postEvent("navigateToDiagnosticTool", args);
    }

    /**
     * The profile id is sent with the flag under the key navigateToCurrentEbook, after the portal
     * has been shown.
     */
    public void navigateToPortalAndChangeProfile(String profileId, boolean toCurrentEBook) {
        navigateToPortal();

        Map<String, Object> args = new HashMap<String, Object>();

        args.put("profileId", profileId);
        args.put("navigateToCurrentEbook", toCurrentEBook);

        postEvent("changeProfile", args);
    }

    /**
     * Reads SUPPORT_WEBSITE_URL from the current profile's environment. A missing value logs an
     * error and returns. A malformed URL or a failure while opening is caught and logged as a
     * warning instead of being rethrown.
     */
    public void navigateToSupportWebPage() {
        try {
            String website = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("SUPPORT_WEBSITE_URL");
            if (website == null) {
                logger.error("No Support Website URL found");
                return;
            }

            openFileExternal(new URL(website));
        } catch (Exception e) {
            logger.warn("Could not navigate to support website: " + e, e);
        }
    }

    public void navigateAndLoadTopicWithImageHref(ILPTopic topic, String imageHref) {
        navigateAndLoadTopic(topic, null, 0, null, imageHref);
    }

    public void navigateAndLoadTopic(ILPTopic topic, ILPSearchItem searchItem) {
        navigateAndLoadTopic(topic, null, 0, searchItem, null);
    }

    /**
     * Returns silently when the topic is null or no holder is registered for the topic's course.
     * Otherwise it activates the holder, shows its TOC and posts issueChanged, synchToc and
     * topicChanged in that order, all with the same map. Optional values go into the map only when
     * given. A scrollPosition of 0 counts as absent, so the key is left out and the receiver uses
     * its own default.
     */
    public void navigateAndLoadTopic(ILPTopic topic, String anchorName, int scrollPosition, ILPSearchItem searchItem, String imageHref) {
        if (topic == null) {
            return;
        }

        ILPTabBarHolder tabHolder = this.holderForCourse(topic.getIssue().getCourse());
        if(tabHolder == null) {
            return;
        }
        this.navigateToHolder(tabHolder);

        showMasterViewTOC(tabHolder);

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("topic", topic);
        args.put("courseId", tabHolder.getCourseId());
        args.put("courseReference", tabHolder.getCourseReference());
        args.put("issue", topic.getIssue());
        args.put("markPreviousAsProcessed", true);

        if (anchorName != null) {
            args.put("anchor", anchorName);
        }

        if (scrollPosition != 0) {
            args.put("scrollPosition", scrollPosition);
        }

        if (searchItem != null) {
            args.put("searchItem", searchItem);
        }

        if (imageHref != null) {
            args.put("href", imageHref);
        }

        this.postEvent("issueChanged", args);
        this.postEvent("synchToc", args);
        this.postEvent("topicChanged", args);

        // The registered mediator switches the detail view to the ebook and makes the topic's
        // issue current after the events are posted.
        ILPViewRegistry.instance().getViewMediator().showDetailViewEBook(topic.getIssue());
    }

    /**
     * Posts only synchToc and topicChanged, without switching holder or issue. The caller must
     * already have made the topic's issue current, as navigateToTopicOnPageNumber does with
     * changeIssue_fromIssue. The anchor key is always put, even when its value is null.
     */
    private void navigateAndLoadTopicOnSameCourse(ILPTopic topic, String anchorName) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("topic", topic);
        args.put("courseId", topic.getIssue().getCourse().getCourseId());
        args.put("courseReference", topic.getIssue().getCourse().getReference());
        args.put("markPreviousAsProcessed", true);
        args.put("anchor", anchorName);
        args.put("issue", topic.getIssue());
        this.postEvent("synchToc", args);
        this.postEvent("topicChanged", args);
    }

    /**
     * A null exercise is ignored. Otherwise the exercise and its issue go out in one event, which
     * loads the exercise and syncs the TOC.
     */
    public void loadExerciseAndSynchToc(ILPExercise exercise) {
        if(exercise != null) {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("exercise", exercise);
            args.put("issue", exercise.getIssue());
            this.postEvent("loadExerciseAndSynchToc", args);
        }
    }

    /**
     * The course manager resolves the topic that holds the page in the given issue. The anchor is
     * "page-" followed by the raw page number, so page "42" is requested as anchor "page-42". When
     * no topic is found the user gets a notice. Any exception is logged and not rethrown.
     */
    public void navigateToTopicOnPageNumber(ILPIssueDef currentIssue, String pageNumber) {
        try {
            ILPTopic topic = ILPCourseManager.instance().detectReferencedTopicFromIssue_pageNumber(currentIssue, pageNumber);
            if(topic != null) {
                // The topic's issue is made current first, because the topic events sent next do
                // not switch issue themselves.
                this.changeIssue_fromIssue(topic.getIssue(), currentIssue);
                String anchorName = "page-" + pageNumber;
                ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopicOnSameCourse(topic, anchorName);
            } else {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.topic.found");
            }
        } catch (Exception e) {
            logger.error("Could not ask and navigate to page", e);
        }
    }

    /**
     * Both arguments must be non-null, because their issues and courses are compared directly. The
     * previous topic is not marked as processed here: selectTopicInTOC receives false.
     */
    public void navigateFromCurrentIssueAndLoadTopic_aname_searchItem(ILPIssueDef currentMasterIssue, ILPTopic linkedTopic, String anchorName, ILPSearchItem searchItem) {
        // change only if the Issues aren't equal
        if(!currentMasterIssue.equals(linkedTopic.getIssue())) {
            // The holder is switched only when the course changes. An issue change inside the same
            // course is left to changeIssue_fromIssue.
            if(!currentMasterIssue.getCourse().equals(linkedTopic.getIssue().getCourse())) {
                this.navigateToHolderWithIssue(linkedTopic.getIssue());
            }
            this.changeIssue_fromIssue(linkedTopic.getIssue(), currentMasterIssue);
        }

        // Whatever the branch above did, the ebook is brought forward, its TOC shown and the
        // linked issue set as the detail view before the topic is selected.
        this.navigateToCurrentEBook();
        this.showMasterViewTOC(this.currentEbookHolder());
        this.showDetailViewEBook(linkedTopic.getIssue());
        this.selectTopicInTOC(linkedTopic, false, anchorName, searchItem);
    }

    /**
     * When the linked topic is in another issue, the holder is switched and the topic selected
     * without marking. Within the same issue, marking follows the user setting
     * isMarkTopicNavigationAsProcessed.
     */
    protected void loadTopicFromPrevious(ILPTopic currentTopic, ILPTopic linkedTopic, String anchorName, ILPSearchItem searchItem) {
        if(!currentTopic.getIssue().equals(linkedTopic.getIssue())) {
            this.navigateToHolderWithIssue(linkedTopic.getIssue());
            this.selectTopicInTOC(linkedTopic, false, anchorName, searchItem);
        } else {
            this.selectTopicInTOC(linkedTopic, ILPSettingsHelper.instance().isMarkTopicNavigationAsProcessed(), anchorName, searchItem);
        }
    }

    /**
     * Wraps the exercise in a one-element list and calls the two-argument list variant. That
     * variant sets no markPreviousAsProcessed and posts no exerciseChanged event.
     */
    public void navigateAndLoadExercise(ILPExercise exercise, ILPSharingTransaction transaction) {
        List<ILPExercise> list = new ArrayList<ILPExercise>();
        list.add(exercise);

        this.navigateAndLoadExercises(list, transaction);
    }

    /**
     * A null list is ignored. A non-empty list takes the course and holder from the first
     * exercise's issue, refreshed from persistence first, so the first exercise alone decides the
     * course. An empty list falls back to the current ebook holder and the registry's current
     * course.
     */
    public void navigateAndLoadExercises(List<ILPExercise> exercises, ILPSharingTransaction transaction) {
        if (exercises == null) {
            return;
        }

        ILPCourseDef course;
        ILPTabBarHolder tabHolder;
        if(exercises.size() > 0) {
            ILPIssueDef issue = exercises.get(0).getIssue();
            ILPPersistenceManager.instance().refreshIssue(issue);

            course = issue.getCourse();
            tabHolder = ILPViewRegistry.instance().getViewMediator().holderForCourse(course);
        } else {
            tabHolder = ILPViewRegistry.instance().getViewMediator().currentEbookHolder();
            course = ILPBookRegistry.instance().getCurrentCourse();
        }

        this.navigateToHolder(tabHolder);

        this.showMasterViewExercices(tabHolder);
        this.showDetailViewExercises();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exercises", exercises);
        args.put("courseId", course.getCourseId());
        args.put("courseReference", course.getReference());

        if(transaction != null) {
            args.put("transaction", transaction);
        }

        // Simple UI loads the exercise detail view directly. The full UI instead focuses the
        // exercises in the list.
        if(ILPSettingsHelper.instance().isSimpleUI()) {
            this.postEvent("loadExerciseDetailview", args);
        } else {
            this.postEvent("focusOnExercises", args);
        }
    }

    /**
     * Passes neither a transaction nor a search item.
     */
    public void navigateAndLoadExercisesWithImageHref(List<ILPExercise> exercises, String imageHref) {
        this.navigateAndLoadExercises(exercises, null, null, imageHref);
    }

    /**
     * Resolves course and holder in the same way as the two-argument variant. In addition it sets
     * markPreviousAsProcessed, adds searchItem and href when present, and always posts
     * exerciseChanged after the view event.
     */
    public void navigateAndLoadExercises(List<ILPExercise> exercises, ILPSharingTransaction transaction, ILPSearchItem searchItem, String imageHref) {
        if (exercises == null) {
            return;
        }

        ILPCourseDef course;
        ILPTabBarHolder tabHolder;
        if(exercises.size() > 0) {
            ILPIssueDef issue = exercises.get(0).getIssue();
            ILPPersistenceManager.instance().refreshIssue(issue);

            course = issue.getCourse();
            tabHolder = ILPViewRegistry.instance().getViewMediator().holderForCourse(course);
        } else {
            tabHolder = ILPViewRegistry.instance().getViewMediator().currentEbookHolder();
            course = ILPBookRegistry.instance().getCurrentCourse();
        }

        this.navigateToHolder(tabHolder);

        this.showMasterViewExercices(tabHolder);
        this.showDetailViewExercises();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exercises", exercises);
        args.put("courseId", course.getCourseId());
        args.put("courseReference", course.getReference());
        args.put("markPreviousAsProcessed", true);

        if(transaction != null) {
            args.put("transaction", transaction);
        }

        if (searchItem != null) {
            args.put("searchItem", searchItem);
        }

        if (imageHref != null) {
            args.put("href", imageHref);
        }

        if(ILPSettingsHelper.instance().isSimpleUI()) {
            this.postEvent("loadExerciseDetailview", args);
        } else {
            this.postEvent("focusOnExercises", args);
        }

        this.postEvent("exerciseChanged", args);
    }

    /**
     * Shows the notes master and detail views in the holder of the current ebook, as resolved by
     * the registered mediator.
     */
    public void navigateAndLoadCurrentNote() {
        ILPTabBarHolder courseHolder = ILPViewRegistry.instance().getViewMediator().currentEbookHolder();
        this.navigateToHolder(courseHolder);
        this.showMasterViewNotes(courseHolder);
        this.showDetailViewNotes();
    }

    /**
     * changeIssue switches holder and posts loadIssue before the exercises view is shown, so
     * loadExercises arrives after loadIssue. The overload below also passes the exercise to focus.
     */
    public void navigateAndLoadExercisesOfGroup(ILPIssueDef issueDef, ILPExercise.ExerciseGroup exerciseGroup) {
        this.changeIssue(issueDef);
        this.showMasterViewExercices(holderForCourse(issueDef.getCourse()));

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exerciseGroup", exerciseGroup);
        args.put("courseId", issueDef.getCourse().getCourseId());
        args.put("courseReference", issueDef.getCourse().getReference());

        this.postEvent("loadExercises", args);
    }

    public void navigateAndLoadExercisesOfGroup(ILPIssueDef issueDef, ILPExercise.ExerciseGroup exerciseGroup, ILPExercise exercise) {
        this.changeIssue(issueDef);
        this.showMasterViewExercices(holderForCourse(issueDef.getCourse()));

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exerciseGroup", exerciseGroup);
        args.put("courseId", issueDef.getCourse().getCourseId());
        args.put("courseReference", issueDef.getCourse().getReference());
        args.put("exercise", exercise);

        this.postEvent("loadExercises", args);
    }

    /**
     * The issue is made current and the resources master and detail views are shown before the
     * filter event. A null group becomes an empty array, never an array holding null. The all flag
     * is forwarded under the key allIssues.
     */
    public void navigateAndLoadResourcesOfGroup(ILPIssueDef issueDef, ILPResource.ResourceGroup resourceGroup, ILPResource.ResourceReference[] resourceReferences, boolean all) {
        this.changeIssue(issueDef);

        this.showMasterViewResources(holderForCourse(issueDef.getCourse()));
        this.showDetailViewResources(issueDef);

        ILPResource.ResourceGroup[] resourceGroups = (resourceGroup != null ? new ILPResource.ResourceGroup[] {resourceGroup} : new ILPResource.ResourceGroup[] {});

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", issueDef);
        args.put("resourceGroups", resourceGroups);
        args.put("resourceReferences", resourceReferences);
        args.put("allIssues", all);

        this.postEvent("filterResources", args);
    }

    /**
     * Treated as a non-portal request, so no portalLoadCourses event is sent.
     */
    public void navigateToHolder(ILPTabBarHolder tabBarHolder) {
        this.navigateToHolder(tabBarHolder, false);
    }

    /**
     * Main course switch. It resolves the holder's course, updates the profile and mandant, picks
     * the issue to show, selects the perspective and emits tab events. A holder without a course
     * id, or a persistence failure while fetching the course, gives a null course. A null course
     * clears the current course on the profile and resets the presentation style with null.
     */
    public void navigateToHolder(ILPTabBarHolder tabBarHolder, boolean portalRequest) {
        if (tabBarHolder == null) {
            logger.warn("Empty holder, ignoring");
            return;
        }

        ILPCourseDef oldCourse = ILPBookRegistry.instance().getCurrentCourse();

        ILPIssueDef currentIssue = null;
        ILPCourseDef nextCourse;
        try {
            String courseId = tabBarHolder.getCourseId();
            String courseReference = tabBarHolder.getCourseReference();

            if(courseId != null && courseId.length() > 0) {
                nextCourse = ILPCourseManager.instance().fetchCourseWithId_reference(courseId, courseReference);
            } else {
                nextCourse = null;
            }
        } catch (PersistenceException e) {
            logger.error("Could not retrieve course with courseId: " + tabBarHolder.getCourseId() + ", courseReference: " + tabBarHolder.getCourseReference(), e);
            nextCourse = null;
        }

        boolean sameCourse = false;

        // sameCourse needs a resolved course equal to the current one. Going from no course to no
        // course therefore still counts as a change and sends tabActivated below.
        if (nextCourse != null && nextCourse.equals(oldCourse)) {
            sameCourse = true;
        }

        // The deactivation event for the old course is emitted before the profile's current course
        // is replaced.
        if (oldCourse != null && !sameCourse) {
            this.sendEbookDeactivatedEvent(oldCourse.getCourseId(), oldCourse.getReference());
        }

        ILPProfileManager.instance().getCurrentProfile().setCurrentCourse(nextCourse);

        if (nextCourse != null) {
            // The course product's mandant is looked up in the current environment and activated
            // before any issue is chosen.
            ILPMandant target = ILPProfileManager.instance().getCurrentProfile().getEnvironment().mandantWithId(nextCourse.getCourseProduct().getMandantId());
            ILPInitializer.instance().changeMandant(target);

            // Only a forced issue is taken directly. Without one, whether or not the course
            // changed, currentIssue stays null and is read from the settings below.
            if (!sameCourse || nextCourse.getForceLoadIssue() != null) {
                currentIssue = nextCourse.getForceLoadIssue();
            }

            if (currentIssue == null) {
                try {
                    // An empty string is passed as the default issue id. A persistence failure
                    // leaves currentIssue null, and the issue-dependent steps below are then
                    // skipped.
                    currentIssue = ILPProfileManager.instance().getCurrentProfile().currentIssueFromSettingsForCourseId_courseReference_defaultIssueId(nextCourse.getCourseId(), nextCourse.getReference(), "");
                } catch (PersistenceException e) {
                    logger.warn("Could not fetch currentIssue from settings", e);
                }
            }

            // With a forced issue, its topic whose order is 1 is marked as the selected topic, so
            // the issue opens at that topic. The loop stops at the first match. A failure to mark
            // is logged only.
            if(nextCourse.getForceLoadIssue() != null) {
                for(ILPTopic topic : currentIssue.getTopics()) {
                    if(topic.getOrder() == 1) {
                        try {
                            ILPCourseManager.instance().markAsSelectedTopic(topic);
                        } catch (PersistenceException e) {
                            logger.error("Could not mark selected topic: " + topic.getTitle());
                        }
                        break;
                    }
                }
            }

            // The chosen issue drives the presentation style. Its course then overwrites the
            // course set earlier on the profile.
            if (currentIssue != null) {
                this.changePresentationStyle_forIssue(currentIssue);

                ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(currentIssue);
                ILPProfileManager.instance().getCurrentProfile().setCurrentCourse(currentIssue.getCourse());
            }
        } else {
            this.changePresentationStyle_forIssue(null);
        }

        // Goes through determinePerspectiveIdForHolder, so subclasses can map a holder to a
        // different perspective.
        String perspectiveId = this.determinePerspectiveIdForHolder(tabBarHolder);

        ILPViewRegistry.instance().getPerspectiveHelper().selectPerspectiveWithId(perspectiveId);

        // tabActivated goes out only on an actual course change. In simple UI the left menu is
        // closed as well.
        if(!sameCourse) {
            this.sendEbookOpenedEvent(tabBarHolder.getCourseId(), tabBarHolder.getCourseReference());

            if (ILPSettingsHelper.instance().isSimpleUI()) {
                this.sendEvent("closeLeftMenu", new HashMap<String, Object>());
            }
        }

        // portalLoadCourses is sent only for the portal holder and only when the caller flagged
        // the call as a portal request.
        if(tabBarHolder.isPortalHolder()) {
            if(portalRequest) {
                this.sendPortalClickedEvent();
            }
        }
    }

    /**
     * Skipped only when both the id and the reference are null. A single null value is still sent.
     */
    private void sendEbookOpenedEvent(String courseId, String courseReference) {
        if(courseId == null && courseReference == null) {
            return;
        }

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("courseId", courseId);
        args.put("courseReference", courseReference);

        this.sendEvent("tabActivated", args);
    }

    /**
     * Same rule as the opened event: the event is dropped only when both values are null.
     */
    private void sendEbookDeactivatedEvent(String oldCourseId, String oldCourseReference) {
        if(oldCourseId == null && oldCourseReference == null) {
            return;
        }

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("courseId", oldCourseId);
        args.put("courseReference", oldCourseReference);

        this.sendEvent("tabDeactivating", args);
    }

    public void sendPortalClickedEvent() {
        this.sendEvent("portalLoadCourses", new HashMap<String, Object>());
    }

    /**
     * The course must be non-null, because its id and reference are used for both the lookup and
     * the error message.
     */
    public void navigateToHolderWithCourse(ILPCourseDef course) {
        ILPTabBarHolder tabBarHolder = this.holderForCourse(course);
        if (tabBarHolder != null) {
            this.navigateToHolder(tabBarHolder);
        } else {
            logger.error("No holder found for course: " + course.getCourseId() + ", reference: " + course.getReference());
        }
    }

    /**
     * Refreshes the issue from persistence before reading its course for the holder lookup. Unlike
     * navigateToHolder, it sends no tab events and does not change the mandant or current course.
     * It only sets the presentation style, the current issue and the perspective. Any exception is
     * caught and logged.
     */
    public void navigateToHolderWithIssue(ILPIssueDef issue) {
        try {
            ILPPersistenceManager.instance().refreshIssue(issue);
            ILPTabBarHolder tabBarHolder = this.holderWithCourseId_reference(issue.getCourse().getCourseId(), issue.getCourse().getReference());
            if (tabBarHolder != null) {
                this.changePresentationStyle_forIssue(issue);
                ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(issue);

                tabBarHolder = this.holderWithCourseId_reference(issue.getCourse().getCourseId(), issue.getCourse().getReference());

                String perspectiveId = tabBarHolder.getPerspectiveId();
                this.getPerspectiveHelper().selectPerspectiveWithId(perspectiveId);
            } else {
                logger.warn("No holder found for issue: " + issue.getIssueId());
            }
        } catch (Exception e) {
            logger.error("Could not navigate to Holder with issue: " + issue, e);
        }
    }

    /**
     * Falls back to the portal when no current ebook holder can be resolved.
     */
    public void navigateToCurrentEBook() {
        ILPTabBarHolder tabBarHolder = this.currentEbookHolder();
        if (tabBarHolder != null) {
            this.navigateToHolder(tabBarHolder);
        } else {
            this.navigateToPortal();
        }
    }

    /**
     * The course is set on the profile before its most suitable issue is read and before
     * navigating. currentEbookHolder then resolves the holder from this course. The issue is
     * changed afterwards only when one was found, and any failure is logged.
     */
    public void navigateFromPortalToCourse(ILPCourseDef nextCourse, boolean animated) {
        if (nextCourse == null) {
            logger.warn("navigateFromPortalToIssue with null course called");
            return;
        }

        try {
            ILPProfileManager.instance().getCurrentProfile().setCurrentCourse(nextCourse);
            ILPIssueDef nextMostAppropriateIssue = ILPProfileManager.instance().getCurrentProfile().currentIssueForCourseId_courseReference(nextCourse.getCourseId(), nextCourse.getReference(), true);

            // Navigate to the current created holder
            this.navigateFromPortalToEBook(animated);

            if(nextMostAppropriateIssue != null) {
                // change to the most appropriate Issue
                this.changeIssue(nextMostAppropriateIssue);
            }
        } catch (Exception e) {
            logger.error("Could not navigate to course: " + nextCourse, e);
        }
    }

    /**
     * The previous issue is read from settings before navigating, because the course navigation
     * may already change the current issue. changeIssue_fromIssue then compares with that earlier
     * issue and does nothing when they are equal.
     */
    public void navigateFromPortalToIssue(ILPIssueDef nextIssue, boolean animated) {
        if (nextIssue == null) {
            logger.warn("navigateFromPortalToIssue with null issue called");
            return;
        }

        try {
            ILPIssueDef oldIssue = ILPProfileManager.instance().getCurrentProfile().currentIssueFromSettings();

            this.navigateFromPortalToCourse(nextIssue.getCourse(), animated);

            // and show the requested Issue
            this.changeIssue_fromIssue(nextIssue, oldIssue);
        } catch (Exception e) {
            logger.error("Could not navigate to issue: " + nextIssue, e);
        }
    }

    /**
     * Navigates by topic when the note has one and otherwise by exercise. It then posts
     * noteSelected with all of the note's references. openPostit is forwarded unchanged.
     */
    public void navigateToNote(ILPNote note, boolean openPostit) {
        if (note.getTopic() != null) {
            this.navigateAndLoadTopic(note.getTopic(), null);
        } else {
            this.navigateAndLoadExercise(note.getExercise(), null);
        }

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("note", note);
        args.put("topic", note.getTopic());
        args.put("exercise", note.getExercise());
        args.put("issue", note.getIssue());
        args.put("openPostit", openPostit);

        this.postEvent("noteSelected", args);
    }

    /**
     * Delegates to navigateToCurrentEBook, which falls back to the portal when no ebook holder
     * exists.
     */
    public void navigateFromPortalToEBook(boolean animated) {
        this.navigateToCurrentEBook();
    }

    /**
     * Shows the scenarios view first. The start event uses the key scenarioDefPk, while the resume
     * event below uses scenarioPk and goes out through sendEvent.
     */
    public void navigateAndStartScenario(String scenarioPk, boolean randomElementOrder) {
        this.navigateToScenarios();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("scenarioDefPk", scenarioPk);
        args.put("randomElementOrder", randomElementOrder);

        this.postEvent("startScenario", args);
    }

    public void navigateAndResumeScenario(String scenarioPk) {
        this.navigateToScenarios();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("scenarioPk", scenarioPk);

        this.sendEvent("resumeScenario", args);
    }

    /**
     * Takes the current course from the registry, or else from the profile settings. A course with
     * loaded topics but no holder yet is added to the tab bar here, so callers get a holder even
     * for a course opened elsewhere. Without any current course the result is null.
     */
    public ILPTabBarHolder currentEbookHolder() {
        ILPCourseDef currentCourse = ILPBookRegistry.instance().getCurrentCourse();

        if(currentCourse == null) {
            currentCourse = ILPProfileManager.instance().getCurrentProfile().currentCourseFromSettings();
        }

        if(currentCourse != null) {
            // A course without a tab order gets one above the highest existing order, so a highest
            // order of 4 gives 5. The order is persisted before the course is added to the tab
            // bar. A database failure only logs, and the course is still added.
            if (this.holderWithCourseId_reference(currentCourse.getCourseId(), currentCourse.getReference()) == null) {
                if(ILPBookHelper.hasCourseTopicsLoaded(currentCourse)) {
                    try {
                        if(currentCourse.getTabOrder() == null) {
                            currentCourse.setTabOrder(ILPCourseManager.instance().highestTabOrderOfCourses()+1);
                            ILPPersistenceManager.instance().getCourseDefDao().update(currentCourse);
                        }
                    } catch (SQLException e) {
                        logger.warn("Could not update course for tabOrder: " + currentCourse, e);
                    }

                    this.addCourseToTabbar(currentCourse, true);
                }
            }

            ILPTabBarHolder currentTabHolder = this.holderWithCourseId_reference(currentCourse.getCourseId(), currentCourse.getReference());
            // If the lookup still finds nothing, the holder at index 1 is returned when the list
            // has at least two entries. Otherwise the result is null.
            currentTabHolder = (currentTabHolder == null && this.holders.size() > 1 ? this.holders.get(1) : currentTabHolder);

            return currentTabHolder;
        }

        return null;
    }

    /**
     * Returns the first holder whose perspective id equals the argument, or null when none does.
     * Unlike holderWithPerspectiveId, it logs nothing on a miss.
     */
    public ILPTabBarHolder holderForPerspectiveId(String perspectiveId) {
        for (ILPTabBarHolder ph : getHolders()) {
            if ((ph instanceof ILPTabBarHolder) && ph.getPerspectiveId().equals(perspectiveId)) {
                return ph;
            }
        }

        return null;
    }

    public String determinePerspectiveIdForHolder(ILPTabBarHolder holder) {
        return holder.getPerspectiveId();
    }

    /**
     * The course must be non-null. Matching is delegated to the id-and-reference lookup.
     */
    public ILPTabBarHolder holderForCourse(ILPCourseDef course) {
        return this.holderWithCourseId_reference(course.getCourseId(), course.getReference());
    }

    /**
     * Matches on both course id and course reference. Both arguments must be non-null, because
     * equals is called on them, while null values inside a holder simply do not match. A miss logs
     * a warning and returns null.
     */
    public ILPTabBarHolder holderWithCourseId_reference(String courseId, String courseReference) {
        for (ILPTabBarHolder tabHolder : holders) {
            if (courseId.equals(tabHolder.getCourseId()) && courseReference.equals(tabHolder.getCourseReference())) {
                return tabHolder;
            }
        }

        logger.warn(String.format(Locale.ENGLISH, "Could not find matching holder for courseId: %s, courseReference: %s", courseId, courseReference));
        return null;
    }

    /**
     * The perspective id must be non-null, because equals is called on it. A miss logs a warning
     * and returns null.
     */
    public ILPTabBarHolder holderWithPerspectiveId(String perspectiveId) {
        for (ILPTabBarHolder tabHolder : holders) {
            if (perspectiveId.equals(tabHolder.getPerspectiveId())) {
                return tabHolder;
            }
        }

        logger.warn(String.format(Locale.ENGLISH, "Could not find matching holder for perspectiveId: %s", perspectiveId));
        return null;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect every later lookup.
     */
    public List<ILPTabBarHolder> getHolders() {
        return this.holders;
    }

    public void clearAllHolders() {
        this.holders.clear();
    }

    /**
     * Runs on the UI thread. Course holders are collected first and removed after the loop,
     * because removing them while iterating the list would throw ConcurrentModificationException.
     * Each course is fetched again and its perspective removed through the registered mediator's
     * builder. A course that is not found or fails to load is skipped, but its holder is still
     * removed.
     */
    public void clearCourseHolders() {
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();

        viewMediator.runInUIThread(new Runnable() {
            @Override
            public void run() {
                List<ILPTabBarHolder> holderToBeRemoved = new ArrayList<ILPTabBarHolder>();

                for (ILPTabBarHolder tabBarHolder : holders) {
                    if(tabBarHolder.isCourseHolder()) {
                        holderToBeRemoved.add(tabBarHolder);
                    }
                }

                for(ILPTabBarHolder tabHolder : holderToBeRemoved) {
                    try {
                        ILPCourseDef course = ILPCourseManager.instance().fetchCourseWithId_reference(tabHolder.getCourseId(), tabHolder.getCourseReference());
                        if(course != null) {
                            ILPViewRegistry.instance().getViewMediator().getPerspectiveBuilder().removeCourse(course, true);
                        }
                    } catch (PersistenceException e) {
                        logger.error("Could not fetch course to remove persepective: " + tabHolder, e);
                    }
                }

                holders.removeAll(holderToBeRemoved);
            }
        });
    }

    /**
     * Always switches holder and posts loadIssue, even when the issue is already current.
     * changeIssue_fromIssue is the variant that skips equal issues and synchronizes first.
     */
    public void changeIssue(ILPIssueDef issue) {
        this.navigateToHolderWithIssue(issue);
        this.loadIssue(issue);
    }

    /**
     * loadIssue carries only the issue. Receivers read the course from it.
     */
    private void loadIssue(ILPIssueDef issue) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", issue);

        this.postEvent("loadIssue", args);
    }

    public void reloadIssue(ILPIssueDef currentIssue) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", currentIssue);

        this.postEvent("reloadIssue", args);
    }

    /**
     * A null topic is ignored. The markProcessed flag is sent under the key force.
     */
    public void reloadTopic(ILPTopic currentTopic, boolean markProcessed) {
        if(currentTopic == null) {
            return;
        }

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", currentTopic.getIssue());
        args.put("topic", currentTopic);
        args.put("force", markProcessed);

        this.postEvent("topicChanged", args);
    }

    /**
     * Reloads whichever topic the views hold for the issue. The flag is sent under the key force.
     */
    public void reloadCurrentTopic(ILPIssueDef currentIssue, boolean markProcessed) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", currentIssue);
        args.put("force", markProcessed);

        this.postEvent("reloadCurrentTopic", args);
    }

    public void reloadCurrentExercise(ILPIssueDef currentIssue) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", currentIssue);

        this.postEvent("reloadCurrentExercise", args);
    }

    /**
     * A null exercise is ignored. Otherwise the exercise goes out with its own issue.
     */
    public void reloadExercise(ILPExercise currentExercise) {
        if(currentExercise == null) {
            return;
        }

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", currentExercise.getIssue());
        args.put("exercise", currentExercise);

        this.postEvent("reloadExercise", args);
    }

    /**
     * Uses the registered mediator's current ebook holder, which must be non-null because
     * searchWithHolder reads its course id.
     */
    public void searchWithSearchView(String searchString, boolean fullBookScope) {
        this.searchWithHolder(searchString, fullBookScope, ILPViewRegistry.instance().getViewMediator().currentEbookHolder());
    }

    /**
     * The holder comes from an exact id-and-reference lookup, and a miss gives null, which
     * searchWithHolder cannot handle.
     */
    public void searchWithSearchView_courseId_courseReference(String searchString, boolean fullBookScope, String courseId, String courseReference) {
        this.searchWithHolder(searchString, fullBookScope, this.holderWithCourseId_reference(courseId, courseReference));
    }

    /**
     * Shows the holder's search master view before posting search. fullBookScope is sent under the
     * key ebook.
     */
    private void searchWithHolder(String searchString, boolean fullBookScope, ILPTabBarHolder tabHolder) {
        this.showMasterViewSearch(tabHolder);

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("searchText", searchString);
        args.put("ebook", fullBookScope);
        args.put("courseId", tabHolder.getCourseId());
        args.put("courseReference", tabHolder.getCourseReference());

        this.postEvent("search", args);
    }

    /**
     * Looks up the course with id LABU. If the course or its holder is missing, a notice naming
     * Lexikon ABU is shown. A topic with a similar title opens in the TOC. Otherwise a search for
     * the text is posted in that course. Exceptions are logged and not rethrown.
     */
    public void searchWithLexikon(String searchString) {
        try {
            ILPCourseDef abu = ILPCourseManager.instance().fetchMostAppropriateCourseWithId("LABU");
            if(abu == null) {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.course.not.loaded", "Lexikon ABU");
                return;
            }

            String perspectiveId = AbstractPerspectiveHelper.perspectiveIdForCourse(abu);
            ILPTabBarHolder abuHolder = this.holderForPerspectiveId(perspectiveId);
            if(abuHolder == null) {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.course.not.loaded", "Lexikon ABU");
                return;
            }

            this.navigateToHolder(abuHolder);

            ILPTopic topic = ILPCourseManager.instance().fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(searchString, -2, true, true, null, abu);
            if(topic != null) {
                this.showMasterViewTOC(abuHolder);
                this.selectTopicInTOC(topic, false, null, null);
            } else {
                this.showMasterViewSearch(abuHolder);

                Map<String, Object> args = new HashMap<String, Object>();
                args.put("searchText", searchString);
                args.put("courseId", holderForPerspectiveId(perspectiveId).getCourseId());
                args.put("courseReference", holderForPerspectiveId(perspectiveId).getCourseReference());

                this.postEvent("search", args);
            }
        } catch (Exception e) {
            logger.error("Could not fetch course for LABU", e);
        }
    }

    /**
     * Creates a new mail helper from the platform factory on every call.
     */
    public MailHelper mailHelper() {
        return ILPBookRegistry.instance().getPlatformFactory().createMailHelper();
    }

    /**
     * Sends an empty body. The subject is the localized about-app subject, filled with the
     * application name and the program version.
     */
    public void sendByMail(String to) throws SendMailException {
        MailHelper helper = mailHelper();
        helper.sendMail_subject_toRecipient("", LocalizedString.getInstance().lookup("label.aboutApp.sendMail.subject", SystemHelper.applicationName(), SystemHelper.programVersion()), to);
    }

    public void sendByMail(String to, String subject) throws SendMailException {
        MailHelper helper = mailHelper();
        helper.sendMail_subject_toRecipient("", subject, to);
    }

    /**
     * The subject is built as the feedbackFor text, the application title, then ", Version" and
     * the program version. It is sent with the localized feedback body to the configured To and CC
     * lists. A send failure is logged and shown as a warning, not rethrown.
     */
    public void sendGeneralFeedback() {
        String subject = LocalizedString.getInstance().lookup("label.mail.feedbackFor");
        String body = LocalizedString.getInstance().lookup("label.mail.feedbackText");
        String messageText = String.format("%s %s, Version %s", subject, ILPBaseRegistry.instance().getApplicationTitle(), SystemHelper.programVersion());

        String[] toRecipients = ILPBookSettingsHelper.instance().recipientsGeneralFeedbackTo();
        String[] ccRecipients = ILPBookSettingsHelper.instance().recipientsGeneralFeedbackCC();

        try {
            mailHelper().sendMail_subject_toRecipients_ccRecipients(body, messageText, toRecipients, ccRecipients);
            logger.info("Sending feedback mail");
        } catch (SendMailException e) {
            logger.warn("Error sending feedback mail: ", e);
            ILPBaseRegistry.instance().getViewHelper().alertWarning("message.email.failed");
        }
    }

    /**
     * Works like sendGeneralFeedback but has no CC list and no version in the subject.
     */
    public void sendContactMessage() {
        String subject = LocalizedString.getInstance().lookup("label.mail.contact.subject");
        String body = LocalizedString.getInstance().lookup("label.mail.contact.body");
        String messageText = String.format("%s %s", subject, ILPBaseRegistry.instance().getApplicationTitle());

        String[] toRecipients = ILPBookSettingsHelper.instance().recipientsContactTo();
        try {
            mailHelper().sendMail_subject_toRecipients_ccRecipients(body, messageText, toRecipients, null);
            logger.info("Sending contact mail");
        } catch (SendMailException e) {
            logger.warn("Error sending contact mail: ", e);
            ILPBaseRegistry.instance().getViewHelper().alertWarning("message.email.failed");
        }
    }

    /**
     * The localized recommendText is used as a format string. Its four arguments are, in order,
     * the app title, the owner in genitive, the download URL and the app name. No recipients are
     * passed.
     */
    public void sendRecommendation() {
        String messageSubject = String.format("%s %s", LocalizedString.getInstance().lookup("label.mail.recommend"), ILPBaseRegistry.instance().getApplicationTitle());
        String messageText = String.format(LocalizedString.getInstance().lookup("label.mail.recommendText"), ILPBaseRegistry.instance().getApplicationTitle(), ILPBaseSettingsHelper.localizedStringForKey("label.app.owner.genitiv"), ILPBookSettingsHelper.instance().downloadAppUrl(), ILPBaseRegistry.instance().getApplicationName());

        try {
            mailHelper().sendMail_subject(messageText, messageSubject);
            logger.info("Sending recommendation mail");
        } catch (SendMailException e) {
            logger.warn("Error sending recommendation mail: ", e);
            ILPBaseRegistry.instance().getViewHelper().alertWarning("message.email.failed");
        }
    }

    /**
     * Zips every file directly inside the global logs folder into logs.zip in the temp directory:
     * listFiles with null extensions takes all files and does not recurse. A failed zip is only
     * logged, and the mail is still sent with that attachment path.
     */
    public void sendProblemFeedback() {
        File zipFile = new File(SystemHelper.tmpDirectory(), "logs.zip");

        Collection<File> files = FileUtils.listFiles(ILPBaseTypes.getGlobalLogsFolder(), null, false);
        try {
            FileHelper.zipFiles(files, zipFile);
        } catch (IOException e) {
            logger.error("Could not generate zipFile of logs. " + e);
        }

        String subject = String.format("%s %s", LocalizedString.getInstance().lookup("label.mail.problemWith"), ILPBaseRegistry.instance().getApplicationTitle());
        // The problem text is a format string with four arguments: app name, owner genitive,
        // download URL, app name.
        String messageText = String.format(LocalizedString.getInstance().lookup("label.mail.problemText"),
                ILPBaseRegistry.instance().getApplicationName(),
                ILPBaseSettingsHelper.localizedStringForKey("label.app.owner.genitiv"),
                ILPBookSettingsHelper.instance().downloadAppUrl(),
                ILPBaseRegistry.instance().getApplicationName());

        String[] toRecipients = ILPBookSettingsHelper.instance().recipientsTechnicalFeedbackTo();
        String[] ccRecipients = ILPBookSettingsHelper.instance().recipientsTechnicalFeedbackCC();

        String attachmentPath = zipFile.getAbsolutePath();

        try {
            mailHelper().sendMail_subject_toRecipients_ccRecipients_attachmentPath(messageText, subject, toRecipients, ccRecipients, attachmentPath);
            logger.info("Sending problem mail");
        } catch (SendMailException e) {
            logger.warn("Error sending problem mail: ", e);
            ILPBaseRegistry.instance().getViewHelper().alertWarning("message.email.failed");
        }
    }

    /**
     * Ignored with a warning when the issue or its course is null. Otherwise the view switches
     * first and the issue becomes current afterwards.
     */
    public void showDetailViewEBook(ILPIssueDef issue) {
        if (issue == null || issue.getCourse() == null) {
            logger.warn("Issue or course is null for showDetailViewEBook");
            return;
        }

        this.showDetailViewEBook();

        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(issue);
    }

    /**
     * Same guard and order as showDetailViewEBook, for the exercises view.
     */
    public void showDetailViewExercises(ILPIssueDef issue) {
        if (issue == null || issue.getCourse() == null) {
            logger.warn("Issue or course is null for showDetailViewExercises");
            return;
        }

        this.showDetailViewExercises();

        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(issue);
    }

    /**
     * Same guard and order as showDetailViewEBook, for the resources view.
     */
    public void showDetailViewResources(ILPIssueDef issue) {
        if (issue == null || issue.getCourse() == null) {
            logger.warn("Issue or course is null for showDetailViewResources");
            return;
        }

        this.showDetailViewResources();

        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(issue);
    }

    public void showResourceFromLink(ILPLink link, Map<String, String> othmlImageParams, UIWebView webView) {
        if (link == null || link.getUrl() == null) {
            logger.warn("Cannot show empty link");
            return;
        }

        String path = link.getUrl();
        if (path.startsWith("userData://")) {
            path = ILPBookTypes.decodeUserDataURLString(path);
        } else if(path.startsWith("sharedData://")) {
            path = StringHelper.normalizeForFilePath(path);
            path = ILPBookTypes.decodeSharedDataURLString(path);
        } else if(path.startsWith("assetExchange/")) {
            path = ILPBookTypes.decodeAssetExchangeURLString(path);

            if(!ILPAssetExchangeManager.doesAssetExistLocally(link)) {
                path = ILPAssetExchangeManager.instance().getTokenizedAssetExchangeUrl(link.getFileReference());
            }
        }

        path = StringHelper.decodeFromPercentEscapeString(path);

        // An answer link is shown under its exercise's title. A topic link is shown under its
        // topic's title. Any other link gets an empty title and no image parameters.
        if (link.getAnswer() != null) {
            this.showResourceFromPath(path, link.getMimeType(), link.getAnswer().getQuestion().getExercise(), othmlImageParams, webView);
        } else if (link.getTopic() != null) {
            this.showResourceFromPath(path, link.getMimeType(), link.getTopic(), othmlImageParams, webView);
        } else {
            this.showResourceFromPath(path, link.getMimeType(), (ILPTopic) null, null, "", othmlImageParams, webView);
        }
    }

    /**
     * Title example: group singular name "Exercise", exercise id "3" and title "Intro" give
     * "Exercise 3: Intro".
     */
    private void showResourceFromPath(String path, String mimeType, ILPExercise exercise, Map<String, String> othmlImageParams, UIWebView webView) {
        String initialTitle = exercise.getExerciseGroup().localizedSingularName() + " " + exercise.getExerciseId();
        String title = initialTitle + ": " + exercise.getTitle();

        this.showResourceFromPath(path, mimeType, (ILPTopic) null, exercise, title, othmlImageParams, webView);
    }

    public void showResourceFromPath(String path, ILPTopic topic, UIWebView webView) {
        this.showResourceFromPath(path, null, topic, null, webView);
    }

    /**
     * The title is the issue title, a colon, then the topic title. The topic must therefore be
     * non-null.
     */
    private void showResourceFromPath(String path, String mimeType, ILPTopic topic, Map<String, String> othmlImageParams, UIWebView webView) {
        String title = topic.getIssue().getTitle() + ": " + topic.getTitle();

        this.showResourceFromPath(path, mimeType, topic, null, title, othmlImageParams, webView);
    }

    private void showResourceFromPath(String path, String mimeType, ILPTopic topic, ILPExercise exercise, String title, Map<String, String> othmlImageParams, UIWebView webView) {
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = ConverterUtil.mimeTypeForFilename(path);
        }

        try {
            if (SystemHelper.isPictureFormat(mimeType)) {
                UIImage image;
                // Image loading tries, in order: a local file, a valid URL, the path with
                // backslashes turned into slashes, and the path with slashes turned into
                // backslashes. The first non-null image is kept.
                if (new File(path).exists()) {
                    image = UIImage.imageFromPath(path);
                } else if (StringHelper.isValidUrl(path)) {
                    image = UIImage.imageFromURL(new URL(path));
                } else {
                    image = null;
                }

                if (image == null) {
                    image = UIImage.imageFromPath(path.replace("\\", "/"));
                }

                if (image == null) {
                    image = UIImage.imageFromPath(path.replace("/", "\\"));
                }

                if(othmlImageParams != null) {
                    // The xPath value comes first without a key. For example, xPath "/a",
                    // imagePath "p.png", width "100" and height "50" give
                    // "/a&imagePath=p.png&imageWidth=100&imageHeight=50". A missing map entry is
                    // formatted as "null".
                    String othmlImageParamString = String.format("%s&imagePath=%s&imageWidth=%s&imageHeight=%s",
                            othmlImageParams.get("xPath"),
                            othmlImageParams.get("imagePath"),
                            othmlImageParams.get("imageWidth"),
                            othmlImageParams.get("imageHeight"));
                    // With image parameters, the topic variant opens without image buttons and the
                    // exercise variant with them. When both are null no viewer is opened.
                    if(topic != null) {
                        this.showPictureFromImage(image, title, othmlImageParamString, topic, false);
                    } else if(exercise != null) {
                        this.showPictureFromImage(image, title, othmlImageParamString, exercise, true);
                    }
                } else {
                    this.showPictureFromPath(path, title);
                }
            } else if (SystemHelper.isVideoFormat(mimeType)) {
                // Video and audio open in an external app when the setting asks for it. Otherwise
                // the path is encoded to a URI for the built-in player.
                if(ILPSettingsHelper.instance().isOpenResourcesExternally()) {
                    ILPBaseRegistry.instance().getResourceHelper().openURLStringExternally(path);
                } else {
                    URI url = StringHelper.encodeURLStringToURI(path);
                    this.playMovie(url, title);
                }
            } else if (SystemHelper.isAudioFormat(mimeType)) {
                if(ILPSettingsHelper.instance().isOpenResourcesExternally()) {
                    ILPBaseRegistry.instance().getResourceHelper().openURLStringExternally(path);
                } else {
                    URI url = StringHelper.encodeURLStringToURI(path);
                    this.playAudio(url, title);
                }
            } else if(path.startsWith("content://")) {
                this.showPictureFromPath(path, title);
            } else {
                this.openLink(path, webView);
            }
        } catch (Exception e) {
            logger.warn("Could not show resource: " + StringHelper.removeURLParams(path) + ", " + e);
        }
    }

    /**
     * Copies a picked file into the cloud's local user-data folder for the issue, and may ask the
     * user first. This happens only when a cloud is supported, a cloud type is configured, media
     * syncing is on and the cloud is in use. In every other case the original link is returned
     * unchanged.
     */
    public String copyResourceToUserData(String link, ILPIssueDef issue, ILPResource href, boolean andOk) throws IOException {
        File sourceFile = new File(link);

        String resultLink = link;
        // A value of 0 means copy. It stays 0 when andOk is true, so the file is then copied
        // without asking and automatic syncing is not enabled.
        int returnValue = 0;

        ILPBookSettingsHelper bookSettingsHelper = ILPBookSettingsHelper.instance();
        boolean checkForFileSize = bookSettingsHelper.supportsAnyCloud();
        boolean cloudTypeConfigured = ILPBookSettingsHelper.instance().getCloudServiceType() != ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE;

        if(checkForFileSize && cloudTypeConfigured && bookSettingsHelper.isCloudSyncMedia()) {
            long maxFileSizeForCloudUsage = ILPBaseSettingsHelper.instance().getMaxCloudFileSize();
            ILPCloudService cloudService = ILPBookRegistry.instance().getCloudService();

            String questionCode;

            if(cloudTypeConfigured) {
                questionCode = "question.uploadImageToCloud";
            } else {
                questionCode = "question.prepare.uploadImageToCloud";
            }

            // The file must be strictly smaller than the limit, so a file exactly at the limit
            // counts as too large.
            if(cloudService.isUseCloud() && sourceFile.length() < maxFileSizeForCloudUsage) {
                if(!ILPBookSettingsHelper.instance().isCloudSyncMediaAutomatically()) {

                    if(!andOk) {
                        if(!SystemHelper.isAndroidSystem()) {
                            // The code below treats 0 and 1 as the two copying answers, with 1
                            // also enabling automatic syncing, and 2 as keeping the file on the
                            // file system. Android skips the question and behaves as 1.
                            returnValue = ILPBaseRegistry.instance().getViewHelper().askOptionCode("", questionCode, "label.yes", "label.yes.always", "label.no");
                        } else {
                            returnValue = 1;
                        }
                    }

                } else {
                    returnValue = 1;
                }

                if(returnValue == 0 || returnValue == 1) {
                    String endPath = ILPBookHelper.pathFragmentForUserDataInIssue(issue);
                    File resultDirectory = new File(cloudService.getLocalRootFolder(), endPath);
                    // Spaces and percent signs are removed from the name uniqueFileName returns. A
                    // name "my file%.png" would become "myfile.png".
                    String fileName = FileHelper.uniqueFileName(link).replace(" ", "").replace("%", "");
                    File resultFile = new File(resultDirectory, fileName);

                    FileUtils.copyFile(sourceFile, resultFile);
                    resultLink = resultFile.getAbsolutePath();

                    // Results inside the user-data directory are stored as a userData URL, with
                    // backslashes replaced by slashes.
                    if (resultLink.startsWith(cloudService.getUserDataDirectory().toString())) {
                        resultLink = ILPBookTypes.encodeUserDataURLString(resultLink).replace("\\", "/");
                    }

                    if (href != null) {
                        href.setResourceLocation(ILPResource.ResourceLocation.RESOURCE_LOCATION_CLOUD_DATA);
                    }

                    if (returnValue == 1) {
                        ILPBookSettingsHelper.instance().setCloudSyncMediaAutomatically(true);
                    }
                } else if(returnValue == 2) {
                    if(href != null) {
                        href.setResourceLocation(ILPResource.ResourceLocation.RESOURCE_LOCATION_FILE_SYSTEM);
                    }
                } else {
                    logger.warn("Undefined option: " + returnValue + " in copyResourceToUserData");
                }
            } else if (cloudService.isUseCloud()) {
                // The limit is shown in whole megabytes by integer division. 15728640 bytes gives
                // "15", and one byte more still gives "15".
                String msg = "" + (maxFileSizeForCloudUsage / 1024 / 1024);
                Object[] locale = {msg, "label.ok"};

                ILPBaseRegistry.instance().getViewHelper().sayCode("message.cloud.synch.media.sizeExceeded", locale);
            }
        }

        return resultLink;
    }

    /**
     * External document links are opened by the platform, with file URLs converted to local files
     * first. Other strings load in the web view. Any failure that escapes ends in a logged warning
     * and a user-visible error notice.
     */
    public void openLink(String url, UIWebView webView) {
        try {
            if(ILPBaseRegistry.instance().getResourceHelper().isExternalDocumentLink(url)) {
                try {
                    URI imageUri = StringHelper.encodeURLStringToURI(url);
                    if (imageUri.toURL().getProtocol().equals("file")) {
                        File file = FileHelper.convertToLocalFile(url);
                        ILPBaseRegistry.instance().getResourceHelper().openFileExternally(file);
                    } else {
                        ILPBaseRegistry.instance().getResourceHelper().openURIExternally(imageUri);
                    }
                } catch (Exception e) {
                    logger.error("Could not open file: " + url + ": " + e.getMessage());
                    URL directURL = new URL(url);
                    webView.loadRequest(NSURLRequest.requestWithURL(directURL));
                }
            } else {
                // Strings that do not parse as URLs are treated as file paths and turned into file
                // URLs.
                URL page;
                try {
                    page = new URL(url);
                } catch (Exception e) {
                    page = NSURL.fileURLWithPath(url);
                }

                webView.loadRequest(NSURLRequest.requestWithURL(page));
            }
        } catch (Exception e1) {
            logger.warn("Invalid url: " + url + ". " + e1.getLocalizedMessage());
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.open.url.error");
        }
    }

    /**
     * The image is built from the resource's data and href and shown under the title of the
     * resource's issue.
     */
    public void showPictureFromResource(ILPResource resource, String imageParameters) {
        UIImage image = UIImage.imageWithData(resource.getData(), resource.getHref());
        this.showPictureFromImage(image, resource.getIssue().getTitle(), imageParameters);
    }

    public abstract void refreshMasterViewController();

    /**
     * nextIssue must be non-null. Equal issues return early, before any synchronization. Otherwise
     * the issue is synchronized, made current and loaded. The holder is switched only when there
     * is no old issue or the course differs.
     */
    public void changeIssue_fromIssue(ILPIssueDef nextIssue, ILPIssueDef oldIssue) {
        if(nextIssue.equals(oldIssue)) {
            return;
        }

        ILPBookRegistry.instance().synchronizeOnIssueChange(nextIssue);
        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(nextIssue);

        if (oldIssue == null || !nextIssue.getCourse().equals(oldIssue.getCourse())) {
            this.navigateToHolderWithIssue(nextIssue);
        }

        this.loadIssue(nextIssue);
    }

    /**
     * Builds the search request for the app's language and shows it in the dynamic web view. A
     * build failure is logged.
     */
    public void searchWithGoogle(String searchString) {
        try {
            NSURLRequest googleURLRequest = WebHelper.buildGoogleURLRequestForSearchText_language(searchString, ILPBaseSettingsHelper.instance().appLanguageCode());
            this.navigateToDynamicWebView(googleURLRequest);
        } catch (Exception e) {
            logger.error("Could not build request for google, using searchText: " + searchString, e);
        }
    }

    public void searchWithWiki(String searchString) {
        try {
            NSURLRequest googleURLRequest = WebHelper.buildWikipediaURLRequestForSearchText_language(searchString, ILPBaseSettingsHelper.instance().appLanguageCode());
            this.navigateToDynamicWebView(googleURLRequest);
        } catch (Exception e) {
            logger.error("Could not build request for wiki, using searchText: " + searchString, e);
        }
    }

    /**
     * Every event in this class reaches the views through these two calls, each with an event name
     * and an argument map built fresh per call.
     */
    public abstract boolean sendEvent(String name, Map<String, Object> dict);
    public abstract boolean postEvent(String name, Map<String, Object> dict);

    public abstract void showDetailViewEBook();

    public abstract void showDetailViewExercises();

    public abstract void showDetailViewNotes();

    public abstract void showDetailViewResources();

    public abstract void navigateToGlobalSearch();

    public abstract void navigateToSettings();

    public abstract void navigateToDynamicWebView(NSURLRequest request);

    public abstract void navigateToPortal();

    public abstract void navigateToPortal(boolean animated);

    public abstract void navigateToSharing();

    public abstract void navigateToScenarios();

    public abstract void changePresentationStyle_forIssue(ILPIssueDef aIssue);

    public abstract void writeReview();

    public abstract void runInUIThread_afterDelay(Runnable runnable, int milliseconds);

    public abstract void runInUIThread(Runnable runnable);

    public abstract void runInBackgroundThread(Runnable backgroundRunnable, Runnable uiThreadRunnable, Runnable finishRunnable);

    public abstract void runInBackgroundThread_afterDelay(Runnable runnable, int milliseconds);

    public abstract void addCourseToTabbar(ILPCourseDef course, boolean added);

    public abstract void removeCourseFromTabbar(ILPCourseDef course);

    public abstract void updateTabBarOrder();

    public abstract void configureAppTitle();

    public abstract void setupSegmentedTabMenuController();

    public abstract void showPictureFromPath(String path, String title);

    public abstract void showPictureFromImage(UIImage image, String title);

    public abstract void showPictureFromImage(UIImage image, String title, String othmlImageParameters);

    public abstract void showPictureFromImage(UIImage image, String title, String othmlImageParameters, ILPTopic topic, boolean hasImageButtons);

    public abstract void showPictureFromImage(UIImage image, String title, String othmlImageParameters, ILPTopic topic, boolean hasImageButtons, ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType directType);

    public abstract void showPictureFromImage(UIImage image, String title, String imageParameters, ILPExercise exercise, boolean hasImageButtons);

    public abstract void showPictureFromImage(UIImage image, String title, String imageParameters, ILPExercise exercise, boolean hasImageButtons, ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType directType);

    public abstract void playMovie(URI imageUri, String title);

    /**
     * Converts the URI to a URL and hands it to the platform resource helper for external
     * playback. An invalid URI is only logged.
     */
    public void playAudio(URI audioUri, String title) {
        try {
            this.playAudio(audioUri.toURL(), title);
        } catch (MalformedURLException e) {
            logger.warn("Could not play audio uri: " + audioUri + ". Reason: " + e);
        }
    }

    private void playAudio(URL audioURL, String title) {
        ILPBaseRegistry.instance().getResourceHelper().openURLExternally(audioURL);
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    public void callByPhone(String phoneNumber) {}

    public void openFileExternal(URL fileURL) {
        ILPBaseRegistry.instance().getResourceHelper().openURLExternally(fileURL);
    }

    public abstract void openInPopup(String url);

    public abstract void openQuizView(List<Integer> questionIds, ILPCourseDef course) ;

    public abstract void refreshPortalIcon();

    public abstract void configureViewHierarchyShowingPortal(boolean showPortal);

    public abstract void maximizeCurrentMasterView();

    public abstract void hideCurrentMasterView();

    public abstract void hideBottomNavigation();

    public abstract void showBottomNavigation();

    public abstract void setupBottomNavigationController();

    public abstract boolean isOnboardingWizardActive();

    /**
     * Unless external opening is forced, asset videos go to the movie player. Audio goes to the
     * audio path when it is an asset or stored in the database. Everything else opens externally.
     * Any exception is logged with the resource href.
     */
    public void openResource(ILPResource resource, boolean forceExternal) {
        try {
            if (!forceExternal && SystemHelper.isVideoFormat(resource.getMediaType()) && resource.isAssetResource()) {
                this.playMovie(resource);
            } else if (!forceExternal && SystemHelper.isAudioFormat(resource.getMediaType()) && (resource.isAssetResource() || resource.getResourceLocation().equals(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE))) {
                this.playAudio(resource);
            } else {
                this.openResourceExternal(resource);
            }
        } catch (Exception e) {
            logger.error("Could not open requested resource: " + resource.getHref(), e);
        }
    }

    /**
     * Resolves the URL for opening through the resource manager. A null URL or any failure shows
     * the resourceNotFound notice.
     */
    private void playMovie(ILPResource resource) {
        try {
            URL url = ILPResourceManager.instance().urlForOpeningResource(resource);
            if (url != null) {
                this.playMovie(StringHelper.encodeURLStringToURI(url.toString()), resource.getTitle());
            } else {
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.asset.resourceNotFound");
            }
        } catch (Exception e) {
            logger.warn("Could not open resource for playing movie: " + resource.getHref(), e);
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.asset.resourceNotFound");
        }
    }

    /**
     * On Android, a locally readable file is opened by its absolute path. Otherwise it is
     * downloaded and opened when a network is available, and a no-network warning is shown when
     * not. Other platforms resolve a URL and pass it to the URI-based playAudio.
     */
    private void playAudio(ILPResource resource) {
        if (SystemHelper.isAndroidSystem()) {
            if (ILPResourceManager.instance().isReadableLocally(resource)) {
                File absoluteFile = resource.getAbsolutPath();
                ILPBaseRegistry.instance().getResourceHelper().openURLStringExternally(absoluteFile.getAbsolutePath());
            } else {
                if(UIDevice.currentDevice().networkAvailable(false)) {
                    ILPBaseRegistry.instance().getResourceHelper().downloadAndOpenUrlOfResource(resource);
                } else {
                    ILPBaseRegistry.instance().getViewHelper().alertWarningCode("message.license.noNetwork");
                }
            }
        } else {
            try {
                URL url = ILPResourceManager.instance().urlForOpeningResource(resource);
                if (url != null) {
                    this.playAudio(url.toURI(), resource.getTitle());
                } else {
                    ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.asset.resourceNotFound");
                }
            } catch (Exception e) {
                logger.warn("Could not open resource for playing audio: " + resource.getHref(), e);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.asset.resourceNotFound");
            }
        }
    }

    /**
     * A locally readable file opens by path. Otherwise the location decides: asset-server
     * resources use the server URL, other URL-capable locations use the href, and download-capable
     * locations show a progress notice and download. Locations that support neither are left as
     * they are.
     */
    private void openResourceExternal(ILPResource resource) {
        if (ILPResourceManager.instance().isReadableLocally(resource)) {
            File absoluteFile = resource.getAbsolutPath();
            ILPBaseRegistry.instance().getResourceHelper().openURLStringExternally(absoluteFile.getAbsolutePath());
        } else {
            if (resource.getResourceLocation().isSupportsUrlAccess()) {
                if (resource.getResourceLocation() == ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER) {
                    URL url = ILPResourceManager.instance().getAssetServerUrl(resource);
                    ILPBaseRegistry.instance().getResourceHelper().openURLExternally(url);
                } else {
                    ILPBaseRegistry.instance().getResourceHelper().openURLStringExternally(resource.getHref());
                }
            } else if (resource.getResourceLocation().isSupportsDownload()) {

                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("portal.download.resource.progress", resource.getIdentifier());

                ILPBaseRegistry.instance().getResourceHelper().downloadAndOpenUrlOfResource(resource);
            }
        }
    }

    /**
     * Public entry point that passes no progress indicator.
     */
    public void handleApplicationUrl(String url, boolean showQuestion) {
        this.handleApplicationUrl(url, null, showQuestion);
    }

    /**
     * Strips the configured complete application scheme from the URL and falls back to the text
     * after "://" when nothing remains. Only data starting with "course/" is handled. Anything
     * else, and any exception, is logged.
     */
    private void handleApplicationUrl(String url, ILPProgressIndicator progressIndicator, boolean showQuestion) {
        try {
            String data = StringHelper.extractString_after(url, ILPBookSettingsHelper.instance().applicationUrlSchemeComplete());
            if(StringUtils.isEmpty(data)) {
                data = StringHelper.extractString_after(url, "://");
            }

            logger.info("Handling applicationUrl: " + url);

            if (data.startsWith("course/")) {
                handleCourseRequest(data, showQuestion);
            } else {
                logger.warn("Undefined applicationURL: " + url);
            }
        } catch (Exception e) {
            logger.warn("Could not open application url: " + url, e);
        }
    }

    /**
     * Parses a course request from the URL data, resolves the course or product, can reinstall
     * content, finds the requested topic, exercise, note or resource, and navigates to it. The
     * result can also be a search, a portal page or a warning.
     */
    private void handleCourseRequest(String data, boolean showQuestion) throws PersistenceException {
        // Each value is taken from the text after its marker, up to the given delimiter. In
        // "course/C1/courseReference/R1/issueId/I2/" this gives C1, R1 and I2. noteKey stops at
        // "?", while topicFind, searchTopics and mandantConfigReference stop at "/" or "?".
        String courseId = StringHelper.extractStringFrom_after_until(data, "course/", "/");
        String courseReference = StringHelper.extractStringFrom_after_until(data, "courseReference/", "/");
        String issueId = StringHelper.extractStringFrom_after_until(data, "issueId/", "/");

        String noteKey = StringHelper.extractStringFrom_after_untilAny(data, "noteKey/", "?");
        String topicFind = StringHelper.extractStringFrom_after_untilAny(data, "topicFind/", "/?");
        String searchTopics = StringHelper.extractStringFrom_after_untilAny(data, "searchTopics/", "/?");
        String mandantConfigReference = StringHelper.extractStringFrom_after_untilAny(data, "mandantConfigReference/", "/?");

        // A mandant config reference makes the license manager download missing mandant configs
        // before the course is looked up.
        if (StringUtils.isNotBlank(mandantConfigReference)) {
            IALicenseManager licenseManager = new IALicenseManager();
            licenseManager.downloadMissingMandantConfigs(mandantConfigReference);
        }

        // The URL parameters have these defaults when absent: ebook false, reinstall false, synch
        // true, portal false.
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(data);
        String ebookString = parameters.get("ebook", "false");
        String reinstallString = parameters.get("reinstall", "false");
        String synchronizeString = parameters.get("synch", "true");
        String portalString = parameters.get("portal", "false");

        String trimmedSearchTopicsString = StringHelper.decodeFromPercentEscapeString(searchTopics).trim();
        StringHelper.decodeFromPercentEscapeString(topicFind).trim();
        String trimmedEbookString = StringHelper.decodeFromPercentEscapeString(ebookString).trim();

        // Boolean.parseBoolean ignores case and accepts only "true". "TRUE" parses as true, while
        // "yes" or "1" parse as false.
        boolean ebook = Boolean.parseBoolean(trimmedEbookString);
        boolean reinstall = Boolean.parseBoolean(reinstallString.trim());
        boolean synchronize = Boolean.parseBoolean(synchronizeString.trim());
        boolean portal = Boolean.parseBoolean(portalString.trim());

        ILPCourseProduct courseProduct = null;

        ILPCourseDef realCourse = null;
        ILPCourseManager courseManager = ILPCourseManager.instance();

        // Resolution order: the exact id-and-reference match first, then the most suitable course
        // with the id. A course that is not loaded is dropped at either step.
        if (StringUtils.isNotBlank(courseReference)) {
            realCourse = courseManager.fetchCourseWithId_reference(courseId, courseReference);
            if(realCourse != null && realCourse.isNotLoaded()) {
                realCourse = null;
            }
        }

        if(realCourse == null && StringUtils.isNotBlank(courseId)) {
            realCourse = courseManager.fetchMostAppropriateCourseWithId(courseId);
            if (realCourse != null && realCourse.isNotLoaded()) {
                // product should be fetched
                realCourse = null;
            }
        }

        // Without a usable course, the course product is looked up so the portal branch can still
        // show it.
        if (realCourse == null) {
            courseProduct = courseManager.fetchCourseProductByCourseIdReference(courseId, courseReference);
        }

        // Without a course or a product, only a portal request goes on. The portal branch fetches
        // the product again itself.
        if (realCourse == null && courseProduct == null && !portal) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.product.not.loaded");
            return;
        }

        // The URL parameters are registered with the execution context for the resolved course.
        if (realCourse != null) {
            ILPBookRegistry.instance().getExecutionContext().addParametersForCourse_withArgs(realCourse, parameters);
        }

        List<ILPIssueDef> foundIssues = new ArrayList<ILPIssueDef>();

        // Only issues with loaded topics or exercises are kept from the issue-id lookup.
        if (StringUtils.isNotBlank(issueId) && realCourse != null) {
            for(ILPIssueDef currentIssue : courseManager.fetchIssuesWithId_courseId_courseReference(issueId, realCourse.getCourseId(), realCourse.getReference(), null, true)) {
                if(ILPBookHelper.hasIssueTopicsOrExercisesLoaded(currentIssue)) {
                    foundIssues.add(currentIssue);
                }
            }
        }

        // Reinstall works per found issue. When no issue was found it works on the whole course.
        if (reinstall) {
            ILPInstallationManager installationManager = new ILPInstallationManager();

            if (foundIssues.size() > 0) {
                // One timestamp is shared by all backups in this reinstall run.
                Date newDate = new Date();

                for (ILPIssueDef issue : foundIssues) {
                    logger.info("Reinstalling issue: " + issue);

                    if (synchronize) {
                        ILPSynchronizer.instance().synchronizeIssue(issue, true, false);
                        ILPBaseSettingsHelper.instance().setlastPartialCloudSync(new Date());
                    } else {
                        // only backup when course is already loaded
                        if(ILPBookHelper.hasIssueTopicsOrExercisesLoaded(issue)) {
                            ILPSynchronizer.instance().backupAndDeleteAllSynchronizedDataForIssue(issue, newDate);
                        }
                    }

                    // Order per issue: sync or back up the user data, remove the issue locally,
                    // then uninstall and reinstall its e-product.
                    ILPCourseManager.instance().deinstallIssue(issue);
                    installationManager.uninstallEProduct(issue.getEProduct(), false, null);
                    installationManager.installEProduct(issue.getEProduct(), null);
                }
            } else if (realCourse != null) {
                logger.info("Reinstalling course: " + realCourse);

                if (synchronize) {
                    ILPSynchronizer.instance().synchronizeCourse(realCourse, true, false);
                } else {
                    ILPSynchronizer.instance().backupAndDeleteAllSynchronizedDataForCourse(realCourse);
                }

                installationManager.uninstallEProduct(realCourse.getEProduct(), false, null);
                installationManager.installEProduct(realCourse.getEProduct(), null);
            }
        }

        ILPTopic foundTopic = null;
        List<ILPExercise> foundExercises = new ArrayList<ILPExercise>();
        ILPNote foundNote = null;
        ILPResource foundResource = null;

        // When no issue id matched, every issue of the course is searched, in the course's order.
        List<ILPIssueDef> issuesToCheck;
        if(foundIssues.size() == 0 && realCourse != null) {
            issuesToCheck = new ArrayList<ILPIssueDef>(realCourse.getIssues());
        } else {
            issuesToCheck = foundIssues;
        }

        // The loop stops at the first issue that yields any match. Each pass overwrites earlier
        // values, so results never come from mixed issues. Exercises are looked up only when the
        // data contains "/exercise". The note key is looked up against the topic found in the same
        // issue, which may be null.
        for(ILPIssueDef currentIssue : issuesToCheck) {
            foundTopic = ILPUrlModelHelper.fetchTopic_issue(data, currentIssue);

            if (data.contains("/exercise")) {
                foundExercises = ILPUrlModelHelper.fetchExercises_issue(data, currentIssue);
            }

            foundResource = ILPUrlModelHelper.fetchAssetResource_issue(data, currentIssue);

            if (StringUtils.isNotBlank(noteKey)) {
                foundNote = ILPCourseManager.instance().fetchNoteFromTopic_key(foundTopic, noteKey);
            }

            if(foundTopic != null || !foundExercises.isEmpty() || foundNote != null || foundResource != null) {
                break;
            }
        }

        // With no match at all, the most likely topic of the whole course is used.
        if(foundTopic == null && foundExercises.isEmpty() && foundNote == null && foundResource == null) {
            if(realCourse != null) {
                foundTopic = ILPUrlModelHelper.fetchMostLikelyTopic_course(data, realCourse);
            }
        }

        ILPIssueDef foundIssue = null;
        if(foundTopic != null) {
            foundIssue = foundTopic.getIssue();
        }

        // Content is opened only when the course has topics or exercises loaded. Otherwise the
        // portal or a not-loaded warning is used.
        if(ILPBookHelper.hasCourseTopicsOrExercisesLoaded(realCourse)) {
            if(foundTopic != null || !foundExercises.isEmpty() || foundNote != null) {
                String title;
                String subtitle;
                String restrictionCode;

                // The question names the topic first, then the exercise, then the note. Navigation
                // below prefers the note, then the exercise, then the topic. When a topic and a
                // note are both found, the question names the topic while the note is opened.
                if(foundTopic != null) {
                    title = foundTopic.getTitle();
                    subtitle = foundTopic.getIssue().getTitle();
                    restrictionCode = "message.navigate.topic";
                } else if(foundExercises.size() > 0) {
                    ILPExercise exercise = foundExercises.get(0);
                    title = exercise.getTitle();
                    subtitle = exercise.getIssue().getTitle();
                    restrictionCode = "message.navigate.exercise";
                } else if(foundNote != null) {
                    title = foundNote.getAnyTitle();
                    subtitle = foundNote.getIssue().getTitle();
                    restrictionCode = "message.navigate.note";
                } else {
                    title = "";
                    subtitle = "";
                    restrictionCode = "";
                }

                // When showQuestion is false, navigation happens without asking.
                if(!showQuestion || ILPBaseRegistry.instance().getViewHelper().askCode(LocalizedString.getInstance().lookup(restrictionCode, title, subtitle))) {
                    if(foundNote != null) {
                        this.navigateToNote(foundNote, false);
                    } else if(foundExercises.size() > 0) {
                        this.navigateAndLoadExercise(foundExercises.get(0), null);
                        bringToFront();
                    } else {
                        // The anchor is taken from the URL data.
                        this.navigateAndLoadTopic(foundTopic, ILPUrlModelHelper.extractTopicTag(data), 0, null, null);
                        bringToFront();
                    }
                }
            } else {
                // A searchTopics value opens the course and issue and then runs a search. The
                // ebook parameter sets the search scope.
                if (StringUtils.isNotBlank(trimmedSearchTopicsString)) {
                    this.navigateToCourse_andIssue(realCourse, foundIssue);
                    this.searchWithSearchView(trimmedSearchTopicsString, ebook);
                    bringToFront();
                }

                // A found resource opens after an optional confirmation. When it is declined or
                // absent, the course itself is opened.
                if(foundResource != null && (!showQuestion || ILPBaseRegistry.instance().getViewHelper().askCode(LocalizedString.getInstance().lookup("message.navigate.resource", foundResource.getTitle())))) {
                    this.navigateToCourse_andIssue(realCourse, foundIssue);
                    this.openResource(foundResource, false);
                } else if(realCourse != null) {
                    this.navigateFromPortalToCourse(realCourse, false);
                }
            }
        } else {
            if (portal) {
                ILPCourseProduct cp = ILPCourseManager.instance().fetchCourseProductByCourseIdReference(courseId, courseReference);

                if (cp != null) {
                    try {
                        logger.info("Navigating to portal to show course product: " + cp);
                        // The portal's course detail page is requested with the product's pk as
                        // the course parameter.
                        this.navigateToPortalExecutingRequest(new NSURLRequest("http://portalV2/detail/courseView?course=" + cp.getPk()));
                    } catch (MalformedURLException e) {
                    }
                } else {
                    ILPBaseRegistry.instance().getViewHelper().alertWarning("message.course.not.loaded", courseId);
                }
            } else {
                // The warning names the course title when the course exists, otherwise the raw
                // course id, and otherwise the generic product message.
                if (realCourse != null) {
                    ILPBaseRegistry.instance().getViewHelper().alertWarning("message.course.not.loaded", realCourse.getTitle());
                } else {
                    if(StringHelper.isNotBlank(courseId)) {
                        ILPBaseRegistry.instance().getViewHelper().alertWarning("message.course.not.loaded", courseId);
                    } else {
                        ILPBaseRegistry.instance().getViewHelper().alertWarning("message.product.not.loaded");
                    }
                }
            }
        }
    }

    /**
     * Does nothing here; subclasses can override it to raise the window after URL navigation.
     */
    protected void bringToFront() {

    }

    /**
     * Navigates to the course only when it differs from the one in settings. The issue is then
     * changed with no previous issue, which always switches holder and posts loadIssue.
     */
    private void navigateToCourse_andIssue(ILPCourseDef realCourse, ILPIssueDef foundIssue) {
        ILPCourseDef oldCourse = ILPProfileManager.instance().getCurrentProfile().currentCourseFromSettings();
        if (oldCourse == null || (!oldCourse.equals(realCourse))) {
            this.navigateFromPortalToCourse(realCourse, false);
        }

        if (foundIssue != null) {
            this.changeIssue_fromIssue(foundIssue, null);
        }
    }

    /**
     * Order matters. Periodic refresh stops first. User data is saved and synchronized next, which
     * reads courses and issues through the persistence layer, so this runs before the database
     * shutdown. Servers shut down afterwards, and the logs are flushed last.
     */
    public void handleApplicationExit() {
        logger.info("Application is stopping ...");

        ILPBookRegistry.instance().getAuthenticationService().stopPeriodicallyRefresh();

        this.saveUserDataOfAllCoursesOnApplicationExit();

        IALicenseManager.pruneAllFloatingLicenses();

        logger.info("Shuting down database");
        ILPPersistenceManager.instance().shutdown();

        this.shutdownServers();

        SystemHelper.flushAllLogs();
    }

    protected void shutdownServers() {

    }

    /**
     * Synchronizes unless synchronization is set to manual or never. The sync call waits until it
     * is done.
     */
    public void saveUserDataOfAllCoursesOnApplicationExit() {
        // always save current models
        this.saveCurrentModels(true);

        // Synchronize on application leave
        if(!ILPBookSettingsHelper.instance().isSynchronizeManually() && !ILPBookSettingsHelper.instance().isSynchronizeNever()) {
            logger.info("Synchronizing all courses on application leave, wait until done: " + true);
            ILPSynchronizer.instance().synchronizeCurrentIssueOfAllCourses(true, false);
            ILPBaseSettingsHelper.instance().setlastPartialCloudSync(new Date());
        }
    }

    /**
     * For each loaded course whose current issue has content, posts store events for the current
     * topic and exercise. The active perspective is switched to that course's perspective before
     * its events and restored to the original id after the loop, also after an exception.
     */
    public void saveCurrentModels(boolean afterDelay) {
        logger.info("Saving current models of all issues");

        String activePerspectiveId = ILPViewRegistry.instance().getActivePerspectiveId();
        try {
            for (ILPCourseDef course : ILPCourseManager.instance().fetchAllCoursesLoaded()) {
                if(course == null) {
                    continue;
                }

                ILPIssueDef issue = ILPProfileManager.instance().getCurrentProfile().currentIssueFromSettingsForCourseId_courseReference_defaultIssueId(course.getCourseId(), course.getReference(), null);

                if(issue == null || !ILPBookHelper.hasIssueTopicsOrExercisesLoaded(issue)) {
                    continue;
                }

                Map<String, Object> args = new HashMap<String, Object>();
                args.put("issue", issue);
                args.put("afterDelay", afterDelay);

                ILPViewRegistry.instance().setActivePerspectiveId(AbstractPerspectiveHelper.perspectiveIdForCourse(issue.getCourse()));
                sendEvent("storeCurrentTopic", args);
                sendEvent("storeCurrentExercise", args);
            }
        } catch (Exception e) {
            logger.error("Could not synchronize current issues, reason: " + e);
        }
        ILPViewRegistry.instance().setActivePerspectiveId(activePerspectiveId);
    }

    /**
     * Same as saveCurrentModels, but only for the current issue and without the afterDelay flag.
     */
    public void saveCurrentModelOfCurrentIssue() {
        logger.info("Saving current models of current issue");

        String activePerspectiveId = ILPViewRegistry.instance().getActivePerspectiveId();
        try {
            ILPIssueDef currentIssue = ILPBookRegistry.instance().getCurrentIssue();
            if(currentIssue != null && ILPBookHelper.hasIssueTopicsOrExercisesLoaded(currentIssue)) {
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("issue", currentIssue);

                ILPViewRegistry.instance().setActivePerspectiveId(AbstractPerspectiveHelper.perspectiveIdForCourse(currentIssue.getCourse()));
                sendEvent("storeCurrentTopic", args);
                sendEvent("storeCurrentExercise", args);
            }
        } catch (Exception e) {
            logger.error("Could not synchronize current issue, reason: " + e);
        }
        ILPViewRegistry.instance().setActivePerspectiveId(activePerspectiveId);
    }

    /**
     * The topic must be non-null. In simple UI the topic is persisted as selected before the
     * events. A failure there only logs, and the events are still posted.
     */
    public void selectTopicInTOC(ILPTopic topic, boolean markAsProcessed, String anchorName, ILPSearchItem searchItem) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("topic", topic);
        args.put("issue", topic.getIssue());
        args.put("markPreviousAsProcessed", markAsProcessed);

        if (anchorName != null) {
            args.put("anchor", anchorName);
        }

        if (searchItem != null) {
            args.put("searchItem", searchItem);
        }

        if (ILPSettingsHelper.instance().isSimpleUI()) {
            try {
                ILPCourseManager.instance().markAsSelectedTopic(topic);
            } catch (PersistenceException e) {
                logger.warn("Could not mark topic as selected, reason: " + e);
            }
        }

        this.postEvent("synchToc", args);
        this.postEvent("topicChanged", args);
    }

    public void selectExerciseInTOC(ILPExercise exercise) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exercise", exercise);

        this.postEvent("selectExercise", args);
    }

    /**
     * A topic takes precedence over an exercise. When both are null, only the issue and additive
     * go out.
     */
    public void updateMarkedSelection(boolean additive, ILPTopic topic, ILPExercise exercise) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", ILPBookRegistry.instance().getCurrentIssue());
        args.put("additive", additive);

        if (topic != null) {
            args.put("topic", topic);
        } else if (exercise != null) {
            args.put("exercise", exercise);
        }

        this.postEvent("updateMarkedSelection", args);
    }

    public void notifyDeleteAllMarkers() {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", ILPBookRegistry.instance().getCurrentIssue());

        this.postEvent("deleteAllMarkers", args);
    }

    /**
     * The caller's map is posted as it is, so it must already hold what the receiver needs.
     */
    public void notifyDeleteSelectedMarker(Map<String, Object> params) {
        this.postEvent("deleteSelectedMarker", params);
    }

    public void updateMarkerColor() {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", ILPBookRegistry.instance().getCurrentIssue());

        this.postEvent("updateMarkerColor", args);
    }

    public void notifyContinuousMarking(boolean enableEvent) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", ILPBookRegistry.instance().getCurrentIssue());
        args.put("continuousMarking", enableEvent);

        this.postEvent("continuousMarking", args);
    }

    public abstract void addWakeLockFlag();

    public abstract void clearWakeLockFlag();

    public abstract void showMasterViewRecent();

    public abstract void showMasterViewTOC(ILPTabBarHolder tabHolder);

    public abstract void showMasterViewSummary(ILPTabBarHolder tabHolder);

    public abstract void showMasterViewBookmarks(ILPTabBarHolder tabHolder);

    public abstract void showMasterViewNotes(ILPTabBarHolder tabBarHolder);

    public abstract void showMasterViewResources(ILPTabBarHolder tabBarHolder);

    public abstract void showMasterViewExercices(ILPTabBarHolder tabBarHolder);

    public abstract void showMasterViewSearch(ILPTabBarHolder tabBarHolder);

    public abstract void showHideNativeNavigationForPerspective(String perspectiveId, ILPTabBarHolder tabBarHolder);

    public void showDetailViewExercises(ILPExercise.ExerciseGroup exerciseGroup) {
        // Ignore exerciseGroup
        logger.warn("ignoring exerciseGroup: " + exerciseGroup + " please implement.");
        this.showDetailViewExercises();
    }

    public abstract void fullscreenEditorWithExercise_QuestionReference(final ILPExercise exercise, final String questionReference, ILPExerciseDetailViewController detailViewController) throws PersistenceException;

    /**
     * When the user agrees to report a recorded crash, the portal is shown and the problem mail
     * with zipped logs is sent.
     */
    public void checkForCrashes() {
        if(this.isCrashAppeared()) {
            ILPViewRegistry.instance().getViewMediator().navigateToPortal();
            ILPViewRegistry.instance().getViewMediator().sendProblemFeedback();
        }
    }

    /**
     * The stored crash flag is reset whether or not a crash was recorded, so the user is asked at
     * most once per recorded crash.
     */
    public boolean isCrashAppeared() {
        logger.info("Checking for crashes.");
        boolean ask = false;
        if(ILPSettingsHelper.instance().isCrashAppeared()) {
            logger.warn("Crash has appeared before, asking the user to send a problem report");
            ask = ILPBaseRegistry.instance().getViewHelper().askTitle("", "message.crash.occured");
        } else {
            logger.info("No crashes occured.");
        }

        ILPSettingsHelper.instance().setCrashAppeared(false);

        return ask;
    }

    public CatalogPerspectiveBuilder getPerspectiveBuilder() {
        return perspectiveBuilder;
    }

    public void setPerspectiveBuilder(CatalogPerspectiveBuilder perspectiveBuilder) {
        this.perspectiveBuilder = perspectiveBuilder;
    }

    /**
     * Shown once per course unless forced, and only when the dashboard controller allows it for
     * the course. The course is marked as shown before the event is posted.
     */
    public void navigateToDashboard(ILPCourseDef course, boolean forceShow) {
        boolean showDashboard = false;
        if(forceShow || !ILPSettingsHelper.instance().hasDashboardAlreadyBeShownForCourse(course)){
            showDashboard = true;
        }

        if(showDashboard) {
            if(ILPDashboardViewController.shallShowDashboardForCourse(course)) {
                Map<String, Object> arguments = new HashMap<String, Object>();
                ILPIssueDef issue = ILPProfileManager.instance().getCurrentProfile().currentIssueForCourseId_courseReference(course.getCourseId(), course.getReference(), false);
                arguments.put("issue", issue);
                arguments.put("target", "topic");

                ILPSettingsHelper.instance().setDashboardBeShownForCourse(course);
                ILPViewRegistry.instance().getViewMediator().postEvent("showDashboard", arguments);
            }
        }
    }

    public void displayCurrentNote(ILPNote note) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("note", note);

        this.postEvent("displayOpenNote", args);
    }

    public void exerciseSettingsFilterChanged(ILPIssueDef issue, ILPSearchItemAggregator searchItemAggregator) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", ILPBookRegistry.instance().getCurrentIssue());
        args.put("searchItemAggregator", searchItemAggregator);

        ILPViewRegistry.instance().getViewMediator().postEvent("exerciseFilterChanged", args);
    }

    public void resetExerciseSettingsFilter(ILPIssueDef issue) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", ILPBookRegistry.instance().getCurrentIssue());

        ILPViewRegistry.instance().getViewMediator().postEvent("exerciseFilterReset", args);
    }

    public void resetTopicSettingsFilter(ILPIssueDef issue) {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("issue", ILPBookRegistry.instance().getCurrentIssue());

        ILPViewRegistry.instance().getViewMediator().postEvent("topicFilterReset", args);
    }

    public abstract void updateScenarioToolItemVisibility();

    public void refreshScenarioView() {
        HashMap<String, Object> args = new HashMap<String, Object>();

        ILPViewRegistry.instance().getViewMediator().postEvent("reloadElements", args);
    }

    public void navigateAndRefreshToPrepareTransaction() {
        HashMap<String, Object> args = new HashMap<String, Object>();

        ILPViewRegistry.instance().getViewMediator().postEvent("sharingNavigateToPrepareTransaction", args);
    }

    /**
     * All steps run on the UI thread in order: course holders are cleared, then tab order, portal
     * icon and labels are refreshed, then the sharing, search and scenario views are reset, and
     * finally the scenario tool visibility is updated.
     */
    public void refreshGUI() {
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                ILPViewRegistry.instance().getViewMediator().clearCourseHolders();
                ILPViewRegistry.instance().getViewMediator().updateTabBarOrder();
                ILPViewRegistry.instance().getViewMediator().refreshPortalIcon();
                ILPViewRegistry.instance().getViewMediator().refreshLabels();

                ILPViewRegistry.instance().getViewMediator().resetSharingViewContent();
                ILPViewRegistry.instance().getViewMediator().resetGlobalSearchViewContent();
                ILPViewRegistry.instance().getViewMediator().resetScenarioViewContent();

                ILPViewRegistry.instance().getViewMediator().updateScenarioToolItemVisibility();
            }
        });
    }

    public void resetGlobalSearchViewContent() {
        HashMap<String, Object> args = new HashMap<String, Object>();

        ILPViewRegistry.instance().getViewMediator().postEvent("globalSearchResetViewContent", args);
    }

    public void resetSharingViewContent() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        ILPViewRegistry.instance().getViewMediator().postEvent("sharingResetViewContent", params);
    }

    public void resetScenarioViewContent() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        ILPViewRegistry.instance().getViewMediator().postEvent("scenarioResetViewContent", params);
    }

    /**
     * reloadTopics and topicChanged are posted in that order with the same map. force is false.
     */
    public void reloadTocAndFocusOn(ILPTopic topic) {
        Map<String, Object> args = new HashMap<String, Object>();

        args.put("topic", topic);
        args.put("force", false);
        args.put("issue", topic.getIssue());

        ILPViewRegistry.instance().getViewMediator().postEvent("reloadTopics", args);
        ILPViewRegistry.instance().getViewMediator().postEvent("topicChanged", args);
    }

    public void toggleAssociate(ILPIssueDef issue) {
        Map<String, Object> args = new HashMap<String, Object>();

        args.put("issue", issue);

        ILPViewRegistry.instance().getViewMediator().postEvent("toggleAssociate", args);
    }

    /**
     * Subclasses load the next topic and receive the current topic, anchor and search item.
     */
    public abstract void requestLoadTopic(ILPTopic nextTopic, ILPTopic currentTopic, String anchorName, ILPSearchItem searchItem);
}
