/*
 * Binds the shared view-mediator contract to one Android Activity at a time and turns each
 * abstract UI request into an Android action. Navigation requests look up tab-bar holders by
 * perspective id and switch to them, view changes are posted as named events with a small userInfo
 * map through the EventBroker, and image, video, editor and dialer requests start activities
 * through intents or show dialog fragments. The context, the activity and two lazily created
 * navigation controllers are shared state. The constructor or changeActivity must run before
 * anything that touches the activity, and after releaseActivity those calls cannot work until
 * changeActivity binds a new one.
 */
package ch.miretec.ilp.android.config;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import ch.miretec.ilp.android.base.AndroidSystemHelper;
import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.dlg.BrowserPopupDialog;
import ch.miretec.ilp.android.base.dlg.ImageAnnotationDialog;
import ch.miretec.ilp.android.base.dlg.OTRSSendTicketDialog;
import ch.miretec.ilp.android.base.dlg.QuizExerciseDialog;
import ch.miretec.ilp.android.base.dlg.VideoDialog;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.helper.AndroidPerspectiveHelper;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.android.config.phone.PhoneFullscreenFragment;
import ch.miretec.ilp.android.config.phone.bottomNav.BottomNavigationController;
import ch.miretec.ilp.android.config.phone.segmentedControl.SegmentedTabController;
import ch.miretec.ilp.android.detailview.fragments.DetailViewFragmentHolder;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewFragment;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2ViewController;
import ch.miretec.ilp.vc.scenario.ILPExerciseScenarioManagementStrategy;
import ch.miretec.ilp.view.ILPTabBarHolder;
import ch.miretec.ilp.view.ILPViewMediator;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;

/**
 * Android implementation of ILPViewMediator. Many inherited hooks are deliberately empty here
 * because the Android UI reacts to events instead.
 */
public class AndroidViewMediator extends ILPViewMediator {
    /**
     * One logger shared by all instances of this class.
     */
    private static ILogger logger = ILPLogManager.getLogger(AndroidViewMediator.class);
    /**
     * The private startActivity tags each launch it makes with this request code, so activity
     * results can be matched to these launches; the answer editor uses 0 instead.
     */
    public static final int ILP_ACTIVITY_REQUEST_CODE = 8431821;

    /**
     * Holds the application context of the bound activity, not the activity itself, and becomes
     * null after releaseActivity.
     */
    private Context context;
    /**
     * Used to build intents, reach the fragment manager and window, and run code on the UI thread.
     */
    private Activity activity;
    /**
     * Created on first use by its getter and bound to the activity current at that moment;
     * changeActivity resets it when the activity changes.
     */
    private BottomNavigationController bottomNavigationController = null;
    private SegmentedTabController segmentedTabController = null;
    /**
     * Created eagerly, and getEventBroker recreates it if it has been set to null.
     */
    protected EventBroker eventBroker = new EventBroker();


    /**
     * Delegates to changeActivity so that first binding and later rebinding run exactly the same
     * setup.
     */
    public AndroidViewMediator(Activity activity) {
        changeActivity(activity);
    }

    /**
     * Rebinds the mediator to a new activity and reinitialises the registered helpers for it. It
     * can be called repeatedly, for example after the activity is recreated.
     */
    public void changeActivity(Activity activity) {
        // This dereferences the argument first, so a null activity throws here before any state
        // has changed.
        this.context = activity.getApplicationContext();
        // Controllers bound to a previous activity are dropped and recreated on next use.
        if (this.activity != activity) {
            bottomNavigationController = null;
            segmentedTabController = null;
        }
        this.activity = activity;
        // The perspective helper is given the activity together with the splitView container id,
        // which it uses to place perspective fragments.
        getPerspectiveHelper().initializeHelper(activity, R.id.splitView);
        // The registry may not hold a view helper yet, hence the null check; the cast assumes the
        // Android implementation whenever one is registered.
        AndroidViewHelper viewHelper = (AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper();
        if (viewHelper != null) {
            viewHelper.initializeHelper(activity);
        }

        // Configure the thread policy
        AndroidSystemHelper.setThreadPolicy();
    }

    /**
     * Inverse of changeActivity. Intents, dialogs, wake-lock flags and runInUIThread all
     * dereference the activity and cannot work until a new one is bound. The controllers are not
     * cleared here, but the next changeActivity clears them.
     */
    public void releaseActivity() {
        this.activity = null;
        this.context = null;

        getPerspectiveHelper().releaseHelper();
        AndroidViewHelper viewHelper = (AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper();
        if (viewHelper != null) {
            viewHelper.releaseHelper();
        }
    }
    
    /*
     * Events
     */
    @Override
    public boolean postEvent(String sharedEvent, Map<String, Object> userInfo) {
        // Delegates to the broker's post and returns its result unchanged; the getter makes sure a
        // broker exists.
        return getEventBroker().post(sharedEvent, userInfo);
    }

    @Override
    public boolean sendEvent(String sharedEvent, Map<String, Object> userInfo) {
        // Same as postEvent but uses the broker's send method.
        return getEventBroker().send(sharedEvent, userInfo);
    }

    @Override
    public void configureAppTitle() {
        // No implementation necessary
    }

    /*
     * View creation and management
     */
    @Override
    public void configureViewHierarchyShowingPortal(boolean showPortal) {
        logger.debug("Confguring view hierarchy");
        // A true flag opens the portal holder; false goes to the inherited current-eBook
        // navigation.
        if (showPortal) {
            navigateToPortal();
        } else {
            navigateToCurrentEBook();
        }

    }

    /**
     * Lazily creates the controller for the bound activity. If no activity is bound, it is
     * constructed with null.
     */
    public BottomNavigationController getBottomNavigationController() {
        if (bottomNavigationController == null) {
            bottomNavigationController = new BottomNavigationController(activity);
        }
        return bottomNavigationController;
    }

    /**
     * Left empty because the controller is created on demand in getBottomNavigationController.
     */
    @Override
    public void setupBottomNavigationController() {
    }

    @Override
    public void showHideNativeNavigationForPerspective(String perspectiveId, ILPTabBarHolder holder) {
        // A null perspectiveId makes the string switch throw NullPointerException, which the catch
        // below logs instead of propagating.
        try {
            switch (perspectiveId) {
                case "Portal":
                case "Settings":
                case "sharing":
                case "LMS":
                case "GlobalSearch":
                case "WebPage":
                case "Scenario":
                    // These perspectives show neither bottom navigation nor segmented tabs
                    getBottomNavigationController().hideBottomNavigation();
                    // Calling the getters can create the controllers here if they have not been
                    // used yet.
                    getSegmentedTabController().hideSegmentedTabLayout();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error("Could not set bottom navigation for perspective with id: " + perspectiveId, e);
        }
    }

    @Override
    public void hideBottomNavigation() {
    }

    @Override
    public void showBottomNavigation() {
    }

    @Override
    public void setupSegmentedTabMenuController() {
        // Unlike getSegmentedTabController, this always replaces any existing controller with a
        // new one for the current activity.
        segmentedTabController = new SegmentedTabController(activity);
    }

    public SegmentedTabController getSegmentedTabController() {
        if (segmentedTabController == null) {
            segmentedTabController = new SegmentedTabController(activity);
        }
        return segmentedTabController;
    }

    @Override
    public void refreshLabels() {
        // No implementation necessary
    }


    /*
     * Manage Holder
     */
    @Override
    public void clearCourseHolders() {
        // Course holders are collected first and removed in a second loop, because removing them
        // while iterating holders would modify the collection under the iterator.
        List<ILPTabBarHolder> toRemove = new ArrayList<ILPTabBarHolder>();
        for (ILPTabBarHolder holder : holders) {
            if (holder.isCourseHolder()) {
                toRemove.add(holder);
            }
        }
        for (ILPTabBarHolder holder : toRemove) {
            // Toolbar items only exist outside the simple UI
            if (!ILPSettingsHelper.instance().isSimpleUI()) {
                // The toolbar item is addressed by a reference derived from the holder's course,
                // so it must be removed before the holder is dropped.
                String reference = AndroidPerspectiveHelper.courseIdReference(holder);
                getPerspectiveHelper().removeToolbarItem(reference);
            }

            // Holders have to be removed
            holders.remove(holder);
            // The cast assumes that every course holder is an AndroidTabBarHolder.
            getPerspectiveHelper().removeFragmentForHolder((AndroidTabBarHolder) holder);
        }
        // The reload event is sent even when no course holder was found.
        sendEvent("sidebarReload", new HashedMap());
    }

    @Override
    public void addCourseToTabbar(ILPCourseDef course, boolean switchToHolder) {
        if (course == null) {
            logger.warn("Course is null, ignoring");
            return;
        }

        // The cast assumes the registered perspective builder is the Android catalog builder.
        AndroidCatalogPerspectiveBuilder builder = (AndroidCatalogPerspectiveBuilder) getPerspectiveBuilder();
        DetailViewFragmentHolder fragment;
        // The simple UI uses a full-screen phone fragment and every other mode uses the split
        // view; both are DetailViewFragmentHolder, so the builder handles either.
        if (ILPSettingsHelper.instance().isSimpleUI()) {
            fragment = new PhoneFullscreenFragment();
        } else {
            fragment = new SplitViewFragment();
        }
        // The course is set on the fragment before the builder configures the perspective with it.
        fragment.setCurrentCourse(course);
        builder.configurePerspectiveForCourse(course, fragment, activity);

        // Scenario tab visibility depends on the set of loaded courses, so it is recomputed after
        // each add.
        builder.updateScenarioTabVisibility();

        // If a new course was added, request a sidebar refresh
        sendEvent("sidebarReload", new HashedMap());
    }

    @Override
    public void removeCourseFromTabbar(ILPCourseDef course) {
        AndroidCatalogPerspectiveBuilder builder = (AndroidCatalogPerspectiveBuilder) getPerspectiveBuilder();
        // Removal goes through the builder, which owns the course perspectives; afterwards
        // scenario visibility is recomputed in the same way as for additions.
        builder.removeCourse(course, false);
        builder.updateScenarioTabVisibility();
        // Reload the sidebar so it reflects the removed course
        sendEvent("sidebarReload", new HashedMap());
    }

    /*
     * ILPViewMediator
     */
    @Override
    public void navigateToDynamicWebView(NSURLRequest urlRequest) {
        // Switch to the web page perspective
        getPerspectiveHelper().selectPerspectiveWithId("WebPage");

        // The perspective switch above still happens in exam mode; only the page-load request is
        // suppressed and logged.
        if (ILPBaseSettingsHelper.instance().isExamMode()) {
            logger.warn("Navigation to web page: " + urlRequest + " is disabled in exam mode");
        } else {
            // Listeners of loadWebPageRequest read the request from the urlRequest key.
            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("urlRequest", urlRequest);

            postEvent("loadWebPageRequest", userInfo);
        }
    }

    @Override
    public void navigateToPortal() {
        // The plain variant simply passes force as false.
        this.navigateToPortal(false);
    }

    @Override
    public void navigateToPortal(boolean force) {
        // The holder is looked up and navigated through the mediator registered in
        // ILPViewRegistry, not through this instance directly.
        ILPTabBarHolder portalHolder = ILPViewRegistry.instance().getViewMediator().holderWithPerspectiveId("Portal");
        ILPViewRegistry.instance().getViewMediator().navigateToHolder(portalHolder);
    }

    @Override
    public void navigateFromPortalToEBook(boolean force) {
        // On Android, leaving the portal always goes to the current eBook.
        navigateToCurrentEBook();
    }

    @Override
    public void navigateToSettings() {
        // The settings screen is shown by posting changeSelectedView with the fragment name under
        // the view key.
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "settingsFragment");
        eventBroker.post("changeSelectedView", userInfo);
    }

    @Override
    public void navigateToGlobalSearch() {
        // Same registry-based lookup as navigateToPortal, using the GlobalSearch perspective id.
        ILPTabBarHolder portalHolder = ILPViewRegistry.instance().getViewMediator().holderWithPerspectiveId("GlobalSearch");
        ILPViewRegistry.instance().getViewMediator().navigateToHolder(portalHolder);
    }

    @Override
    public void updateScenarioToolItemVisibility() {
        // No implementation needed on Android
    }

    @Override
    public void hideCurrentMasterView() {
        // No implementation needed on Android
    }

    @Override
    public void maximizeCurrentMasterView() {
        // No implementation needed on Android
    }

    @Override
    public void navigateToScenarios() {
        // Same registry-based lookup, using the Scenario perspective id.
        ILPTabBarHolder portalHolder = ILPViewRegistry.instance().getViewMediator().holderWithPerspectiveId("Scenario");
        ILPViewRegistry.instance().getViewMediator().navigateToHolder(portalHolder);
    }

    @Override
    public void navigateToSharing() {
        // Same registry-based lookup, using the lowercase sharing perspective id that also appears
        // in showHideNativeNavigationForPerspective.
        ILPTabBarHolder portalHolder = ILPViewRegistry.instance().getViewMediator().holderWithPerspectiveId("sharing");
        ILPViewRegistry.instance().getViewMediator().navigateToHolder(portalHolder);
    }

    /**
     * Navigates from the portal to the course, or to the current eBook if the course topics are not loaded.
     */
    @Override
    public void navigateFromPortalToCourse(ILPCourseDef course, boolean flag) {
        // The null check comes first, so hasCourseTopicsLoaded is never called with a null course.
        if (course == null || !ILPBookHelper.hasCourseTopicsLoaded(course)) {
            this.navigateFromPortalToEBook(flag);
        } else {
            this.navigateToHolderWithCourse(course);
        }
    }

    /*
     * Helper methods
     */
    @Override
    protected AndroidPerspectiveHelper getPerspectiveHelper() {
        // The cast assumes the registry holds the Android perspective helper.
        return (AndroidPerspectiveHelper) ILPViewRegistry.instance().getPerspectiveHelper();
    }

    /**
     * Loads the topic on the UI thread after a short delay.
     */
    @Override
    public void requestLoadTopic(ILPTopic currentTopic, ILPTopic newTopic, String anchor, ILPSearchItem searchItem) {
        // The work is deferred: a background task waits 200 ms and then hands the load to the UI
        // thread, so the call returns at once.
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // If the sleep is interrupted, the wait simply ends early and the topic
                        // still loads.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // Nothing to do
                    }

                    // loadTopicFromPrevious touches views, so it is posted back to the UI thread
                    // through the bound activity rather than run on the worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadTopicFromPrevious(currentTopic, newTopic, anchor, searchItem);
                        }
                    });

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Do nothing
                }

                @Override
                protected void onPreExecute() {
                    // Do nothing
                }
            }.execute();
        } catch (Exception e) {
            // This catches only failures while the task is created or started; exceptions inside
            // doInBackground happen later on the worker thread and are not caught here.
            logger.error("Could not execute runnable in background ui thread", e);
        }
    }

    /**
     * Looks the holder up on this instance. If nothing matches, no navigation happens and only an
     * error is logged.
     */
    public void navigateToHolderWithPerspectiveId(String perspectiveId) {
        ILPTabBarHolder tabBarHolder = this.holderForPerspectiveId(perspectiveId);

        if (tabBarHolder != null) {
            navigateToHolder(tabBarHolder);
        } else {
            logger.error("No holder found for perspectiveId: " + perspectiveId);
        }
    }

    @Override
    public void refreshMasterViewController() {
        // Does nothing on Android
    }

    @Override
    public void showMasterViewTOC(ILPTabBarHolder tabBarHolder) {
        // The master-view pane is switched by posting masterViewChanged with a view id string; the
        // methods below differ only in that id.
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "MASTER_VIEW_TOC_ID");
        eventBroker.post("masterViewChanged", userInfo);
    }

    @Override
    public void showMasterViewSummary(ILPTabBarHolder tabBarHolder) {
    }

    @Override
    public void showMasterViewRecent() {
    }

    @Override
    public void showMasterViewBookmarks(ILPTabBarHolder tabBarHolder) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "MASTER_VIEW_BOOKMARKS_ID");
        eventBroker.post("masterViewChanged", userInfo);
    }

    @Override
    public void showMasterViewSearch(ILPTabBarHolder tabBarHolder) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "MASTER_VIEW_SEARCH_ID");
        eventBroker.post("masterViewChanged", userInfo);
    }

    @Override
    public void showMasterViewNotes(ILPTabBarHolder tabBarHolder) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "MASTER_VIEW_NOTES_ID");
        eventBroker.post("masterViewChanged", userInfo);
    }

    @Override
    public void showMasterViewExercices(ILPTabBarHolder tabBarHolder) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "MASTER_VIEW_EXERCISES_ID");
        eventBroker.post("masterViewChanged", userInfo);
    }

    @Override
    public void showMasterViewResources(ILPTabBarHolder tabBarHolder) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "MASTER_VIEW_RESOURCES_ID");
        eventBroker.post("masterViewChanged", userInfo);
    }

    @Override
    public void showDetailViewEBook() {
        // The eBook detail view reuses the TOC id, so it posts exactly the same event as
        // showMasterViewTOC.
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "MASTER_VIEW_TOC_ID");
        eventBroker.post("masterViewChanged", userInfo);
    }

    @Override
    public void showDetailViewNotes() {

    }

    @Override
    public void showDetailViewExercises() {
        // Posts the same event as showMasterViewExercices.
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("view", "MASTER_VIEW_EXERCISES_ID");
        eventBroker.post("masterViewChanged", userInfo);
    }

    @Override
    public void showDetailViewResources() {

    }

    @Override
    public void changePresentationStyle_forIssue(ILPIssueDef issue) {

        // Only activities implementing the presentation-style interface react. Any other activity,
        // or a null one, makes this call do nothing.
        if (activity instanceof AndroidV2BaseActivity.ILPPresentationStyleInterface) {
            AndroidV2BaseActivity.ILPPresentationStyleInterface presentationStyleInterface =
                    (AndroidV2BaseActivity.ILPPresentationStyleInterface) activity;
            presentationStyleInterface.changePresentationStyle(issue);
        }

    }

    @Override
    public boolean isOnboardingWizardActive() {
        // Any failure along this chain is logged and the method answers false: a missing portal
        // holder, a fragment of another type, or a failed cast.
        try {
            ILPTabBarHolder holder = ILPViewRegistry.instance().getViewMediator().holderForPerspectiveId("Portal");
            PortalV2WebViewFragment pf = (PortalV2WebViewFragment) ((AndroidTabBarHolder) holder).getPerspectiveFragment();
            // With no view controller attached yet, the method falls through and returns false.
            final ILPPortalV2ViewController portalV2ViewController = (ILPPortalV2ViewController) pf.getViewController();
            if (portalV2ViewController != null) {
                return portalV2ViewController.getOnboardingViewController().isWizardActive();
            }
        } catch (final Exception ex) {
            logger.error("Could not check if Onboarding Wizard is active", ex);
        }
        return false;
    }

    @Override
    public void showPictureFromImage(UIImage myImage, String myImageAnnotationTitle) {
        // A null image is ignored. Every picture variant below sends the same six base extras to
        // ImageAnnotationDialog.
        if (myImage != null) {
            Intent myIntent = new Intent(activity, ImageAnnotationDialog.class);
            myIntent.putExtra("imageResourceHref", myImage.getName());
            myIntent.putExtra("title", myImageAnnotationTitle);
            // The issue and course extras are read from the current issue in the registry, so one
            // must be set before any picture is shown.
            myIntent.putExtra("issueReference", ILPBookRegistry.instance().getCurrentIssue().getReference());
            myIntent.putExtra("issueId", ILPBookRegistry.instance().getCurrentIssue().getIssueId());
            myIntent.putExtra("courseId", ILPBookRegistry.instance().getCurrentIssue().getCourse().getCourseId());
            myIntent.putExtra("courseReference", ILPBookRegistry.instance().getCurrentIssue().getCourse().getReference());
            startActivity(myIntent);
        }
    }

    @Override
    public void showPictureFromImage(UIImage myImage, String myImageAnnotationTitle, String mySVG) {
        // Same as the two-argument variant, plus the annotation SVG string under
        // imageAnnotationSvg.
        if (myImage != null) {
            Intent myIntent = new Intent(activity, ImageAnnotationDialog.class);
            myIntent.putExtra("imageResourceHref", myImage.getName());
            myIntent.putExtra("title", myImageAnnotationTitle);
            myIntent.putExtra("issueReference", ILPBookRegistry.instance().getCurrentIssue().getReference());
            myIntent.putExtra("issueId", ILPBookRegistry.instance().getCurrentIssue().getIssueId());
            myIntent.putExtra("courseId", ILPBookRegistry.instance().getCurrentIssue().getCourse().getCourseId());
            myIntent.putExtra("courseReference", ILPBookRegistry.instance().getCurrentIssue().getCourse().getReference());

            myIntent.putExtra("imageAnnotationSvg", mySVG);
            startActivity(myIntent);
        }
    }
    
    @Override
    public void showPictureFromPath(String myImagePath, String myImageAnnotationTitle) {
        // Both null and empty paths are ignored. The path itself is sent under the same key that
        // the image variants use for the image name.
        if (myImagePath != null && myImagePath.length() > 0) {
            Intent myIntent = new Intent(activity, ImageAnnotationDialog.class);
            myIntent.putExtra("imageResourceHref", myImagePath);
            myIntent.putExtra("title", myImageAnnotationTitle);
            myIntent.putExtra("issueReference", ILPBookRegistry.instance().getCurrentIssue().getReference());
            myIntent.putExtra("issueId", ILPBookRegistry.instance().getCurrentIssue().getIssueId());
            myIntent.putExtra("courseId", ILPBookRegistry.instance().getCurrentIssue().getCourse().getCourseId());
            myIntent.putExtra("courseReference", ILPBookRegistry.instance().getCurrentIssue().getCourse().getReference());
            startActivity(myIntent);
        }        
    }

    @Override
    public void showPictureFromImage(UIImage myImage, String myImageAnnotationTitle, String myImageAnnotationXPath,
            ILPTopic myContext, boolean allowUpdateOfViews) {
        // Topic variant: the base extras plus the annotation xPath and the topic's primary key.
        if (myImage != null) {
            Intent myIntent = new Intent(activity, ImageAnnotationDialog.class);
            myIntent.putExtra("imageResourceHref", myImage.getName());
            myIntent.putExtra("title", myImageAnnotationTitle);
            myIntent.putExtra("issueReference", ILPBookRegistry.instance().getCurrentIssue().getReference());
            myIntent.putExtra("issueId", ILPBookRegistry.instance().getCurrentIssue().getIssueId());
            myIntent.putExtra("courseId", ILPBookRegistry.instance().getCurrentIssue().getCourse().getCourseId());
            myIntent.putExtra("courseReference", ILPBookRegistry.instance().getCurrentIssue().getCourse().getReference());

            myIntent.putExtra("xPath", myImageAnnotationXPath);
            // The topic is dereferenced without a check, so a null context throws here once the
            // image is non-null.
            myIntent.putExtra("topic.pk", myContext.getPk());
            startActivity(myIntent);
        }
    }

    @Override
    public void showPictureFromImage(UIImage myImage, String myImageAnnotationTitle, String myImageAnnotationXPath,
            ILPExercise myContext, boolean allowUpdateOfViews) {
        // Exercise variant: same as the topic version, but the primary key goes under exercise.pk
        // so the dialog can tell which kind of context it received.
        if (myImage != null) {
            Intent myIntent = new Intent(activity, ImageAnnotationDialog.class);
            myIntent.putExtra("imageResourceHref", myImage.getName());
            myIntent.putExtra("title", myImageAnnotationTitle);
            myIntent.putExtra("issueReference", ILPBookRegistry.instance().getCurrentIssue().getReference());
            myIntent.putExtra("issueId", ILPBookRegistry.instance().getCurrentIssue().getIssueId());
            myIntent.putExtra("courseId", ILPBookRegistry.instance().getCurrentIssue().getCourse().getCourseId());
            myIntent.putExtra("courseReference", ILPBookRegistry.instance().getCurrentIssue().getCourse().getReference());

            myIntent.putExtra("xPath", myImageAnnotationXPath);
            myIntent.putExtra("exercise.pk", myContext.getPk());
            startActivity(myIntent);
        }
    }

    @Override
    public void showPictureFromImage(UIImage myImage, String myImageAnnotationTitle, String myImageAnnotationXPath,
            ILPTopic myContext, boolean allowUpdateOfViews,
            ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType myDirectType) {
        // Topic variant that also forwards the direct annotation type under annotationDirectType.
        if (myImage != null) {
            Intent myIntent = new Intent(activity, ImageAnnotationDialog.class);
            myIntent.putExtra("imageResourceHref", myImage.getName());
            myIntent.putExtra("title", myImageAnnotationTitle);
            myIntent.putExtra("issueReference", ILPBookRegistry.instance().getCurrentIssue().getReference());
            myIntent.putExtra("issueId", ILPBookRegistry.instance().getCurrentIssue().getIssueId());
            myIntent.putExtra("courseId", ILPBookRegistry.instance().getCurrentIssue().getCourse().getCourseId());
            myIntent.putExtra("courseReference", ILPBookRegistry.instance().getCurrentIssue().getCourse().getReference());

            myIntent.putExtra("xPath", myImageAnnotationXPath);
            myIntent.putExtra("topic.pk", myContext.getPk());
            myIntent.putExtra("annotationDirectType", myDirectType);
            startActivity(myIntent);
        }
    }

    @Override
    public void showPictureFromImage(UIImage myImage, String myImageAnnotationTitle, String myImageAnnotationXPath,
            ILPExercise myContext, boolean allowUpdateOfViews,
            ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType myDirectType) {
        // Exercise variant that also forwards the direct annotation type.
        if (myImage != null) {
            Intent myIntent = new Intent(activity, ImageAnnotationDialog.class);
            myIntent.putExtra("imageResourceHref", myImage.getName());
            myIntent.putExtra("title", myImageAnnotationTitle);
            myIntent.putExtra("issueReference", ILPBookRegistry.instance().getCurrentIssue().getReference());
            myIntent.putExtra("issueId", ILPBookRegistry.instance().getCurrentIssue().getIssueId());
            myIntent.putExtra("courseId", ILPBookRegistry.instance().getCurrentIssue().getCourse().getCourseId());
            myIntent.putExtra("courseReference", ILPBookRegistry.instance().getCurrentIssue().getCourse().getReference());

            myIntent.putExtra("xPath", myImageAnnotationXPath);
            myIntent.putExtra("exercise.pk", myContext.getPk());
            myIntent.putExtra("annotationDirectType", myDirectType);
            startActivity(myIntent);
        }
    }
    
    /**
     * Recreates the broker if the protected field was set to null, so callers of this getter
     * always receive a broker.
     */
    public EventBroker getEventBroker() {
        if (eventBroker == null) {
            eventBroker = new EventBroker();
        }
        return eventBroker;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void sendProblemFeedback() {
        // Shows the ticket dialog as a fragment on the bound activity, tagged feedback.
        FragmentManager fm = activity.getFragmentManager();
        OTRSSendTicketDialog sendTicketDialog = new OTRSSendTicketDialog();
        sendTicketDialog.show(fm, "feedback");
    }

    @Override
    public void fullscreenEditorWithExercise_QuestionReference(ILPExercise exercise, String questionReference, ILPExerciseDetailViewController delegate)
            throws PersistenceException {
        // A PersistenceException from either lookup propagates to the caller before any intent is
        // built.
        ILPQuestion question = ILPCourseManager.instance().fetchQuestionWithReference_exercise(questionReference, exercise);
        String questionURL = ILPPersistenceManager.instance().urlStringForManagedObject(question);
        // The editor receives the question as a persistence URL string rather than as an object.
        Intent intent = new Intent(context, AnswerEditorDialog.class);
        intent.putExtra("questionUrl", questionURL);

        boolean scenarioManagementStrategy;
        // A null delegate or a failing getter is caught and treated as not in scenario mode.
        try {
            scenarioManagementStrategy = (delegate.getManagementStrategy() instanceof ILPExerciseScenarioManagementStrategy);
        } catch (Exception e) {
            logger.error("Could not check which managementStrategy is set", e);
            scenarioManagementStrategy = false;
        }
        intent.putExtra("isInScenarioMode", scenarioManagementStrategy);

        // This launch uses request code 0 and skips the private startActivity, so synchronisation
        // is not suspended for the editor.
        activity.startActivityForResult(intent, 0);
    }

    public void playMovie(URL url, String title) {
        Intent intent = new Intent(this.activity, VideoDialog.class);
        // The URL travels as a string extra, and url must not be null.
        intent.putExtra("url", url.toString());
        intent.putExtra("title", title);
        this.startActivity(intent);
    }

    @Override
    public void playMovie(URI uri, String title) {
        try {
            // A URI that cannot be converted to a URL is logged and no player is opened.
            playMovie(uri.toURL(), title);
        } catch (MalformedURLException e) {
            logger.warn("Could not play movie uri: " + uri + ". Reason: " + e);
        }
    }

    @Override
    public void openInPopup(String url) {
        BrowserPopupDialog popup = new BrowserPopupDialog();
        // The popup hides its copy-to-clipboard action and is asked to open fullscreen through its
        // arguments bundle.
        popup.setShowCopyToClipboard(false);
        popup.setUrlString(url);

        Bundle bundle = new Bundle();
        bundle.putBoolean("fullscreen", true);
        popup.setArguments(bundle);
        popup.show(activity.getFragmentManager(), "BrowserPopupDialog");
    }

    @Override
    public void openQuizView(List<Integer> questionIds, ILPCourseDef course) {
        // The question ids and course are handed to the dialog's constructor, and it is shown on
        // the bound activity's fragment manager.
        QuizExerciseDialog quizExerciseDialog = new QuizExerciseDialog(questionIds, course);
        FragmentManager fm = activity.getFragmentManager();
        quizExerciseDialog.show(fm, "QuizExerciseDialog");
    }

    @Override
    public void writeReview() {
        // The review URL comes from the book settings. If no app can handle the VIEW intent, the
        // failure is logged instead of crashing.
        Uri uri = Uri.parse(ILPBookSettingsHelper.instance().reviewAppUrl());
        Intent reviewApp = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(reviewApp);
        } catch (ActivityNotFoundException e) {
            logger.error("Could not find market app.", e);
        }
    }

    @Override
    public void callByPhone(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        final String action = Intent.ACTION_DIAL;

        try {
            // The argument is parsed as a URI exactly as given, so any scheme prefix must already
            // be part of it.
            Intent intent = new Intent(action, Uri.parse(phoneNumber));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logger.warn("Could not handle intent for Action: DIAL, reason: " + e);
        }
    }

    private void startActivity(Intent intent) {
        // Synchronisation is switched off before another activity comes to the front; this happens
        // on every launch made through this helper.
        ILPBaseRegistry.instance().setTemporaryDisableSynchronize(true);
        activity.startActivityForResult(intent, ILP_ACTIVITY_REQUEST_CODE);
    }
    
    @Override
    public void runInUIThread(Runnable runnable) {
        // runOnUiThread runs the runnable immediately when called on the UI thread and posts it
        // otherwise.
        getActivity().runOnUiThread(runnable);
    }

    @Override
    public void runInUIThread_afterDelay(Runnable runnable, int delay) {
        try {
            // A Handler on the main looper works from any thread and does not need the bound
            // activity; delay is in milliseconds.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(runnable, delay);
        } catch (Exception e) {
            logger.error("Could not execute runnable deferred in ui thread", e);
        }
    }

    @Override
    public void runInBackgroundThread(Runnable doInBackground, Runnable onPreExecute, Runnable onPostExecute) {
        // Only the background runnable is required. A null one is logged and rejected before any
        // task is created, while the pre and post runnables are optional.
        if (doInBackground == null) {
            logger.error("Could not start background thread, reason: doInBackground Runnable is null");
            throw new IllegalArgumentException("Could not start background thread, reason: doInBackground Runnable is null");
        }

        // Following AsyncTask, the pre and post steps run on the UI thread and the main step runs
        // on a worker thread, in that order.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (onPreExecute != null) {
                    onPreExecute.run();
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                doInBackground.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (onPostExecute != null) {
                    onPostExecute.run();
                }
            }
        }.execute();
    }

    @Override
    public void runInBackgroundThread_afterDelay(final Runnable doInBackground, final int delay) {
        if (doInBackground == null) {
            logger.error("Could not start background thread, reason: doInBackground Runnable is null");
            throw new IllegalArgumentException("Could not start background thread, reason: doInBackground Runnable is null");
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Do nothing
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A delay of zero or less skips the wait, and an interrupted wait still runs
                    // the task. For example, a delay of 500 waits half a second and then runs.
                    if(delay > 0) {
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    // Nothing to do
                }
                doInBackground.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Do nothing
            }
        }.execute();
    }

    /*
     * Update TabBarOrder
     */
    @Override
    public void updateTabBarOrder() {
        // Delegates to the perspective helper, which owns the tab bar.
        getPerspectiveHelper().updateTabBarOrder();
    }

    @Override
    public void refreshPortalIcon() {
        // Only logs a warning; the portal icon is left as it is.
        logger.warn("refresHomeIcon not implemented yet. Should change home icon image");
    }

    @Override
    public void addWakeLockFlag() {
        try {
            // Window flags have to be changed on the UI thread, so the change is posted there and
            // the call may return before it takes effect.
            runInUIThread(new Runnable() {
                @Override
                public void run() {
                    // FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible,
                    // without holding a system wake lock.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        } catch (Exception e) {
            logger.error("Could not add wake lock flag", e);
        }
    }

    @Override
    public void clearWakeLockFlag() {
        try {
            runInUIThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the same flag, so the screen can time out again.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }
            });
        } catch (Exception e) {
            logger.error("Could not clear wake lock flag", e);
        }
    }
}
