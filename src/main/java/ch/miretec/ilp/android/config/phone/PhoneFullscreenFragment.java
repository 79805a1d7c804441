package ch.miretec.ilp.android.config.phone;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.config.phone.navigation.controller.PhoneNavigationController;
import ch.miretec.ilp.android.detailview.fragments.AbstractDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.DashboardDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.DetailViewFragmentHolder;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.ExerciseDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.EBookDetailViewPhoneFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.ExerciseDetailViewPhoneFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.NoteDetailViewPhoneFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.ResourceDetailViewPhoneFragment;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;

/**
 * A fragment that manages the phone version of the display.
 */
public class PhoneFullscreenFragment extends DetailViewFragmentHolder {

    private final static ILogger logger = ILPLogManager.getLogger(PhoneFullscreenFragment.class);

    CourseTocFragment courseTocFragment = CourseTocFragment.getInstance();

    private View view;

    private PhoneNavigationController phoneNavigationController;

    // Menu right
    private ImageButton menuRight;

    // Currently active master view
    private String currentMasterView;

    private volatile ILPResource.MediaType currentMediaTypeLoaded = null;

    private final Object mediaLoadLock = new Object();

    private boolean mediaTabAllIssues = false;

    private volatile ILPNote.NoteType currentNoteType = null;

    private final Object notesLoadLock = new Object();

    private boolean notesTabAllIssues = false;

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment is shown again, the bottom navigation comes back and the segmented
        // tabs are set to the last master view. Before any master view has been loaded,
        // currentMasterView is null and the tabs are left as they are.
        if(!hidden) {
            this.phoneNavigationController.getBottomNavigationController().showBottomNavigation();
            if(currentMasterView != null) {
                this.phoneNavigationController.getSegmentedTabController().changedMasterView(currentMasterView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fullscreen_phone_view, container, false);

        view.addOnLayoutChangeListener(this);
        this.fragmentManager = getFragmentManager();

        this.eBookDetailViewFragment = new EBookDetailViewPhoneFragment();
        this.exerciseDetailViewFragment = new ExerciseDetailViewPhoneFragment();
        this.noteDetailViewFragment = new NoteDetailViewPhoneFragment();
        this.resourceDetailViewFragment = new ResourceDetailViewPhoneFragment();
        this.dashboardDetailViewFragment = new DashboardDetailViewFragment();

        addDetailViewFragments();

        // MenuItemRight
        this.menuRight = getActivity().findViewById(R.id.phone_menu_button);

        // hookToEvents runs before the controller is built because it may fill a null eventBroker
        // from the activity. The controller then gets that broker rather than null.
        hookToEvents();

        phoneNavigationController = new PhoneNavigationController(getActivity(), eventBroker, this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Navigation must be set up before loadTopicFragment, which reaches the segmented tab
        // controller through phoneNavigationController.
        phoneNavigationController.setupPhoneNavigation();
        // Clear the current media and note types
        currentNoteType = null;
        // Both types are cleared so the first visit to the notes or media view loads the default
        // tab: sidenotes or video.
        currentMediaTypeLoaded = null;
        // Load the TOC at the beginning
        loadTopicFragment(true,true);

        super.onViewCreated(view, savedInstanceState);
    }

    protected void hookToEvents() {
        eventHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                // The issue and load branches post their work with runOnUiThread, so view changes
                // run on the main thread whichever thread delivers the event. All other branches
                // run directly on the delivering thread.
                if(event.getTopic().equals("issueChanged") || event.getTopic().equals("loadIssue")) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AbstractBrowserViewFragment activeFragment = getCurrentVisibleFragment();
                            PhoneFullscreenFragment.this.loadDetail(activeFragment, false);
                            // If the event carries only a topic, the issue is taken from that
                            // topic. If both are missing, null is passed to configureButtons and
                            // navigateToFirstTopic.
                            ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
                            ILPTopic topic = (ILPTopic) event.getProperty("topic");
                            if(issue == null && topic != null) {
                                issue = topic.getIssue();
                            }
                            phoneNavigationController.configureButtons(issue);
                            // The buttons are configured before the topic is navigated. The notes
                            // and media reloads then start background threads that read
                            // getCurrentIssue themselves.
                            navigateToFirstTopic(issue);

                            reloadNotesWithCurrentNoteType();
                            reloadResourceWithCurrentMediaType();
                        }
                    });
                } else if(event.getTopic().equals("loadTopicWithSearchItem") || event.getTopic().equals("loadTopicNodeId")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ILPTopic topic = (ILPTopic)event.getProperty("topic");
                            ILPSearchItem searchItem = (ILPSearchItem)event.getProperty("searchItem");

                            loadTopic(topic, searchItem, false);
                        }
                    });
                } else if(event.getTopic().equals("loadExerciseWithSearchItem") || event.getTopic().equals("loadExerciseNodeId")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ILPExercise exercise = (ILPExercise)event.getProperty("exercise");
                            ILPSearchItem searchItem = (ILPSearchItem)event.getProperty("searchItem");

                            loadExercise(exercise, searchItem, false);
                        }
                    });
                } else if(event.getTopic().equals("ebookaction")) {
                    AbstractBrowserViewFragment activeFragment = getCurrentVisibleFragment();
                    String action = (String)event.getProperty("action");

                    // The event must carry a non-null "action" string, because equals is called on
                    // it.
                    if(action.equals("bookmark")) {
                        if (activeFragment instanceof EBookDetailViewFragment) {
                            ((EBookDetailViewFragment)activeFragment).onBookmarkAction();
                            // After a bookmark is toggled, the dashboard is shown again so it
                            // reflects the change.
                            dashboardDetailViewFragment.showDashboard();
                        } else if (activeFragment instanceof ExerciseDetailViewFragment) {
                            ((ExerciseDetailViewFragment)activeFragment).onBookmarkAction();
                            dashboardDetailViewFragment.showDashboard();
                        }
                    } else if(action.equals("note")) {
                        if (activeFragment instanceof AbstractDetailViewFragment) {
                            ((AbstractDetailViewFragment)activeFragment).onPostitAction();
                        }
                    } else if(action.equals("silent")) {
                        if (activeFragment instanceof AbstractDetailViewFragment) {
                            ((AbstractDetailViewFragment)activeFragment).onSilentAction();
                        }
                    }
                } else if(event.getTopic().equals("masterViewChanged")) {

                    String view = (String)event.getProperty("view");
                    // These strings must match the names passed to
                    // notifyFragmentsMasterViewChanged. Bookmarks and search only load the ebook
                    // detail and hide the right menu; they do not change the bottom item. The
                    // dashboard view maps to the search menu item and loadSearchFragment.
                    if(view.equals("MASTER_VIEW_TOC_ID")) {
                        phoneNavigationController.getBottomNavigationController().setContentMenuItemActive();
                        loadTopicFragment(false, true);
                    } else if(view.equals("MASTER_VIEW_BOOKMARKS_ID")) {
                        loadEBookDetail(false);
                        setMenuRightVisible(false);
                    } else if(view.equals("MASTER_VIEW_NOTES_ID")) {
                        phoneNavigationController.getBottomNavigationController().setNotesMenuItemActive();
                        loadNotesFragment();
                    } else if(view.equals("MASTER_VIEW_SEARCH_ID")) {
                        loadEBookDetail(false);
                        setMenuRightVisible(false);
                    } else if(view.equals("MASTER_VIEW_EXERCISES_ID")) {
                        phoneNavigationController.getBottomNavigationController().setExerciseMenuItemActive();
                        loadExerciseFragment(true, false);
                    } else if(view.equals("MASTER_VIEW_RESOURCES_ID")) {
                        phoneNavigationController.getBottomNavigationController().setMediaMenuItemActive();
                        loadMediaFragment();
                    } else if(view.equals("MASTER_VIEW_DASHBOARD_ID")) {
                        phoneNavigationController.getBottomNavigationController().setSearchMenuItemActive();
                        loadSearchFragment();
                    }
                } else if(event.getTopic().equals("perspectiveIdChanged")) {
                    // Buttons are reconfigured for the current issue before the left submenu is
                    // adjusted for the new perspective.
                    phoneNavigationController.configureButtons(getCurrentIssue());

                    String perspectiveId = (String)event.getProperty("id");

                    prepareLeftSubmenu(perspectiveId);

                } else if(event.getTopic().equals("mediaSelectAllIssues")) {
                    // Event: We should select all issues in the media tab
                    Boolean selectAll = (Boolean) event.getProperty("selected");
                    // A missing "selected" value ignores the event completely. Nothing is reloaded
                    // and the drawer stays open.
                    if(selectAll == null) {
                        return;
                    }

                    setMediaTabAllIssues(selectAll);
                    reloadResourceWithCurrentMediaType();
                    closeLeftNavigationDrawer();
                } else if(event.getTopic().equals("notesSelectAllIssues")) {
                    // Event: We should select all issues in the notes tab
                    Boolean selectAll = (Boolean) event.getProperty("selected");
                    if(selectAll == null) {
                        return;
                    }

                    setNotesTabAllIssues(selectAll);
                    reloadNotesWithCurrentNoteType();
                    closeLeftNavigationDrawer();
                } else if(event.getTopic().equals("mediaIssueChanged")) {
                    reloadResourceWithCurrentMediaType();

                    closeLeftNavigationDrawer();
                } else if(event.getTopic().equals("notesIssueChanged")) {
                    reloadNotesWithCurrentNoteType();

                    closeLeftNavigationDrawer();
                } else if(event.getTopic().equals("noteUpdated")) {
                    reloadNotesWithCurrentNoteType();
                }
            }
        };

        // The broker can be null when this runs. It is then taken from the activity if the
        // activity implements EventBrokerInterface, and the outcome is logged.
        if (eventBroker == null && getActivity() instanceof EventBrokerInterface) {
            eventBroker = ((EventBrokerInterface)getActivity()).getEventBroker();

            logger.info("Trying to fix null eventBroker on Phone fullscreen fragment: " + (eventBroker != null ? "fixed" : "could not fix"));
        }

        // Subscribe to known events
        if(eventBroker != null) {
            // Every topic tested in handleEvent must be subscribed here. A topic that is handled
            // but not subscribed is never delivered.
            eventBroker.subscribe("masterViewChanged", eventHandler);
            eventBroker.subscribe("perspectiveIdChanged", eventHandler);
            eventBroker.subscribe("issueChanged", eventHandler);
            eventBroker.subscribe("ebookaction", eventHandler);
            eventBroker.subscribe("loadIssue", eventHandler);
            eventBroker.subscribe("mediaSelectAllIssues", eventHandler);
            eventBroker.subscribe("mediaIssueChanged", eventHandler);
            eventBroker.subscribe("notesSelectAllIssues", eventHandler);
            eventBroker.subscribe("notesIssueChanged", eventHandler);
            eventBroker.subscribe("noteUpdated", eventHandler);
            eventBroker.subscribe("loadTopicWithSearchItem", eventHandler);
            eventBroker.subscribe("loadExerciseWithSearchItem", eventHandler);
            eventBroker.subscribe("loadTopicNodeId", eventHandler);
            eventBroker.subscribe("loadExerciseNodeId", eventHandler);

        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }

        // The handler is kept even when subscribing failed, so disposeEvents always has the full
        // list to unregister.
        eventHandlers.add(eventHandler);
    }

    protected final void closeLeftNavigationDrawer() {
        // This requires a non-null eventBroker; it is not checked here.
        this.eventBroker.send("closeLeftMenu");
    }

    private void navigateToFirstTopic(ILPIssueDef issue) {
        try {
            // The topic last selected in the issue is preferred, with the first topic of the issue
            // as the fallback. On a PersistenceException only a warning is logged and the ebook
            // view keeps its topic.
            ILPTopic topic = ILPCourseManager.instance().fetchSelectedTopicFromIssue(issue);
            if(topic == null) {
                topic = ILPCourseManager.instance().fetchFirstTopicInIssue(issue);
            }

            ((ILPEBookDetailViewController)this.eBookDetailViewFragment.getViewController()).loadTopic(topic, false);

        } catch (PersistenceException e) {
            logger.warn("Could not fetch selected topic: " + e.toString());
        }
    }

    private void loadTopic(ILPTopic topic, ILPSearchItem searchItem, boolean scrollToTop) {
        try {
            loadTopicFragment(true, scrollToTop);
            this.eBookDetailViewFragment.loadTopic(topic, false, searchItem);
            phoneNavigationController.getBottomNavigationController().setContentMenuItemActive();
        } catch (Exception e) {
            logger.error("Could not load topic with searchItem", e);
        }
    }

    private void loadExercise(ILPExercise exercise, ILPSearchItem searchItem, boolean scrollToTop) {
        try {
            // The exercise group is stored per course in the current profile before the exercise
            // is shown. A failure here is only logged, and the exercise is still loaded below.
            int exerciseGroupReference = exercise.getExerciseGroup().getCode();
            String courseId = exercise.getIssue().getCourse().getCourseId();
            ILPProfileManager.instance().getCurrentProfile().setCurrentExerciseGroupReference_forCourseId(exerciseGroupReference, courseId);
        } catch (Exception e) {
            logger.error("Could not set Exercise Group from selected exercise in search", e);
        }

        try {
            // The exercise view and submenu are made active before the exercise itself is loaded
            // into it.
            loadExerciseFragment(scrollToTop, true);
            this.exerciseDetailViewFragment.loadExercise(exercise, false, false, searchItem);
            phoneNavigationController.getBottomNavigationController().setExerciseMenuItemActive();
        } catch (Exception e) {
            logger.error("Could not load topic with searchItem", e);
        }
    }

    /**
     * The button is null when the activity layout lacks it. INVISIBLE keeps its space in the
     * layout, so the toolbar does not shift.
     */
    private void setMenuRightVisible(boolean visible) {
        if(this.menuRight == null) {
            return;
        }

        if(visible) {
            this.menuRight.setVisibility(View.VISIBLE);
        } else {
            this.menuRight.setVisibility(View.INVISIBLE);
        }
    }

    private void addDetailViewFragments() {
        // All detail fragments share one container; the holder then shows one of them at a time.
        // commitAllowingStateLoss does not throw if the activity state was already saved, but the
        // adds are not kept in that saved state.
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        transaction.add(R.id.detailViewContent, this.eBookDetailViewFragment);
        transaction.add(R.id.detailViewContent, this.exerciseDetailViewFragment);

        if(this.noteDetailViewFragment != null) {
            transaction.add(R.id.detailViewContent, this.noteDetailViewFragment);
        }

        if(this.resourceDetailViewFragment != null) {
            transaction.add(R.id.detailViewContent, this.resourceDetailViewFragment);
        }

        if(this.dashboardDetailViewFragment != null) {
            transaction.add(R.id.detailViewContent, this.dashboardDetailViewFragment);
        }

        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // Besides this fragment's own handlers, the events of every child detail fragment are
        // released as well.
        super.onDestroy();

        disposeEvents();
    }

    @Override
    public void disposeEvents() {
        if(eventBroker != null) {
            eventBroker.unregisterAll(eventHandlers);
        }

        if(this.eBookDetailViewFragment != null) {
            this.eBookDetailViewFragment.disposeEvents();
        }

        if(this.exerciseDetailViewFragment != null) {
            this.exerciseDetailViewFragment.disposeEvents();
        }

        if(this.noteDetailViewFragment != null) {
            this.noteDetailViewFragment.disposeEvents();
        }

        if(this.resourceDetailViewFragment != null) {
            this.resourceDetailViewFragment.disposeEvents();
        }

        if(this.dashboardDetailViewFragment != null) {
            this.dashboardDetailViewFragment.disposeEvents();
        }
    }

    /**
     * Receive the event when the fullscreen view changed size
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The note detail fragment is not told about size changes; the other four are.
        if(this.eBookDetailViewFragment != null) {
            this.eBookDetailViewFragment.windowResized();
        }

        if(this.exerciseDetailViewFragment != null) {
            this.exerciseDetailViewFragment.windowResized();
        }

        if(this.resourceDetailViewFragment != null) {
            this.resourceDetailViewFragment.windowResized();
        }

        if(this.dashboardDetailViewFragment != null) {
            this.dashboardDetailViewFragment.windowResized();
        }
    }

    /**
     * Load the EBook view and the TOC submenu
     * @param scrollToTop Whether to scroll to top or not
     */
    public void loadTopicFragment(boolean scrollToTop, boolean fromMenu) {
        // This must come first. It records currentMasterView, which onHiddenChanged uses to
        // restore the tabs.
        notifyFragmentsMasterViewChanged("MASTER_VIEW_TOC_ID");

        setMenuRightVisible(true);
        loadEBookDetail(false);

        // Add submenu for TOC
        courseTocFragment.addSubmenuForToc(scrollToTop, fromMenu);
    }

    /**
     * Load the Exercise view and the exercise submenu
     * @param scrollToTop Whether to scroll to top or not
     */
    public void loadExerciseFragment(boolean scrollToTop, boolean fromMenu) {
        notifyFragmentsMasterViewChanged("MASTER_VIEW_EXERCISES_ID");

        setMenuRightVisible(true);
        loadExerciseDetail(false);

        // Add submenu for Exercise
        courseTocFragment.addSubmenuForExercises(fromMenu, scrollToTop);
    }

    public void loadNotesFragment() {
        notifyFragmentsMasterViewChanged("MASTER_VIEW_NOTES_ID");

        setMenuRightVisible(false);
        loadNotesDetail(false);
        courseTocFragment.addSubmenuForNotes(false);

        // Only the first visit loads sidenotes. Later visits keep the type chosen before and do
        // not reload it here.
        if(currentNoteType == null) {
            sidenoteTabSelected();
        }
    }

    public void loadMediaFragment() {
        notifyFragmentsMasterViewChanged("MASTER_VIEW_RESOURCES_ID");

        setMenuRightVisible(false);
        loadResourcesDetail(false);
        courseTocFragment.addSubmenuForMedia(false);

        // Only the first visit loads videos. Later visits keep the type chosen before.
        if(currentMediaTypeLoaded == null) {
            mediaVideoTabSelected();
        }
    }

    public void loadSearchFragment() {
        notifyFragmentsMasterViewChanged("MASTER_VIEW_DASHBOARD_ID");

        setMenuRightVisible(false);
        loadDashboardDetail(false);
        courseTocFragment.addSubmenuForSearch(false);
    }

    /***
     * Notify the left navigation drawer (by the use of the courseTocFragment) and the segmented tab controller that the
     * currently active master view has changed.
     * @param masterViewName String is the master view name.
     */
    private void notifyFragmentsMasterViewChanged(String masterViewName) {
        // currentMasterView always holds the last name passed here, whether or not the view came
        // from the menu.
        currentMasterView = masterViewName;

        // Tell the navigation drawer which master view is active
        courseTocFragment.setActiveMasterView(masterViewName);

        this.phoneNavigationController.getSegmentedTabController().changedMasterView(masterViewName);
    }

    /// Media Tab
    /**
     * User selected a tab controller item - video
     */
    public void mediaVideoTabSelected() {
        loadResourceWithMediaType(ILPResource.MediaType.VIDEO);
    }

    /**
     * User selected a tab controller item - audio
     */
    public void mediaAudioTabSelected() {
        loadResourceWithMediaType(ILPResource.MediaType.AUDIO);
    }

    /**
     * User selected a tab controller item - document
     */
    public void mediaDocumentSelected() {
        loadResourceWithMediaType(ILPResource.MediaType.DOCUMENT);
    }

    /**
     * Reload the resources of the currently active media type.
     */
    private void reloadResourceWithCurrentMediaType() {
        // Video is the default when no media type has been loaded yet.
        if(this.currentMediaTypeLoaded == null) {
            this.currentMediaTypeLoaded = ILPResource.MediaType.VIDEO;
        }

        // Each call starts a new thread. getCurrentIssue and the all-issues flag are read on that
        // thread when it runs, not when the call is made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mediaLoadLock) {
                    PhoneFullscreenFragment.this.resourceDetailViewFragment.loadResourcesWithTypeFromIssue(currentMediaTypeLoaded, getCurrentIssue(), isMediaTabAllIssues());
                }
            }
        }).start();
    }

    /**
     * Helper method used to load resources based on their type. Check if the currently displayed type is
     * the same as the one that is selected. If yes, do nothing.
     * @param type ILPResource.MediaType is the type of the resource to be loaded
     */
    private void loadResourceWithMediaType(final ILPResource.MediaType type) {
        // A tap on the tab already shown does nothing. currentMediaTypeLoaded is set before the
        // worker thread starts, so the check sees the most recently selected type.
        if(this.currentMediaTypeLoaded != null && currentMediaTypeLoaded == type) {
            return;
        }
        this.currentMediaTypeLoaded = type;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loads run one at a time, and a load whose type is no longer selected is skipped.
                synchronized (mediaLoadLock) {
                    if(PhoneFullscreenFragment.this.currentMediaTypeLoaded != type) {
                        return;
                    }
                    PhoneFullscreenFragment.this.resourceDetailViewFragment.loadResourcesWithTypeFromIssue(type, getCurrentIssue(), isMediaTabAllIssues());
                }
            }
        }).start();
    }


    // Notes Tab
    /**
     * User selected a tab controller item - marginal on notes
     */
    public void sidenoteTabSelected() {
        loadNotesWithNoteType(ILPNote.NoteType.NOTE_TYPE_SIDENOTE);
    }

    /**
     * User selected a tab controller item - highlighted on notes
     */
    public void highlightedTabSelected() {
        loadNotesWithNoteType(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
    }

    /**
     * User selected a tab controller item - image annotation on notes
     */
    public void imageAnnotationTabSelected() {
        loadNotesWithNoteType(ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
    }

    /**
     * Reload the notes with the currently active note type
     */
    private void reloadNotesWithCurrentNoteType() {
        // Sidenotes are the default when no note type has been loaded yet.
        if(currentNoteType == null) {
            currentNoteType = ILPNote.NoteType.NOTE_TYPE_SIDENOTE;
        }

        // Each call starts a new thread that reads the current issue and the all-issues flag when
        // it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (notesLoadLock) {
                    PhoneFullscreenFragment.this.noteDetailViewFragment.loadOverviewWithNoteType(getCurrentIssue(), currentNoteType, isNotesTabAllIssues());
                }
            }
        }).start();
    }

    /**
     * Helper method used to load notes based on their type. Check if the currently displayed type is
     * the same as the one that is selected. If yes, do nothing.
     * @param type ILPNote.NoteType is the type of the note to be loaded
     */
    private void loadNotesWithNoteType(final ILPNote.NoteType type) {
        // A tap on the note tab already shown does nothing. currentNoteType is updated before the
        // worker thread starts.
        if(currentNoteType != null && currentNoteType == type) {
            return;
        }
        currentNoteType = type;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loads run one at a time, and a load whose type is no longer selected is skipped.
                synchronized (notesLoadLock) {
                    if(PhoneFullscreenFragment.this.currentNoteType != type) {
                        return;
                    }
                    PhoneFullscreenFragment.this.noteDetailViewFragment.loadOverviewWithNoteType(getCurrentIssue(), type, isNotesTabAllIssues());
                }
            }
        }).start();
    }

    /**
     * Get the variable whether or not the media tab has to fetch for all issues.
     * @return boolean indicating whether all issues has to be fetched.
     */
    public boolean isMediaTabAllIssues() {
        return mediaTabAllIssues;
    }

    /**
     * Set whether or not all media resources have to be fetched or if the fetching has to be done per issue.
     * @param mediaTabAllIssues boolean indicating the state of the 'all issues ' variable
     */
    private void setMediaTabAllIssues(boolean mediaTabAllIssues) {
        this.mediaTabAllIssues = mediaTabAllIssues;
    }

    /**
     * Get the variable whether or not the notes tab has to fetch for all issues.
     * @return boolean indicating whether all issues has to be fetched.
     */
    public boolean isNotesTabAllIssues() {
        return notesTabAllIssues;
    }

    /**
     * Set whether or not all notes resources have to be fetched or if the fetching has to be done per issue.
     * @param notesTabAllIssues boolean indicating the state of the 'all issues ' variable
     */
    private void setNotesTabAllIssues(boolean notesTabAllIssues) {
        this.notesTabAllIssues = notesTabAllIssues;
    }

    /**
     * Prepare the left submenu depending on the selected perspective: remove it for non-issue perspectives,
     * otherwise show the submenu of the active master view.
     * @param perspectiveId the selected perspective id
     */
    private void prepareLeftSubmenu(String perspectiveId) {
        try {
            // A switch on a null string throws a NullPointerException. The catch below logs it,
            // and the submenu is left unchanged.
            switch (perspectiveId) {
                case "Portal":
                case "Settings":
                case "sharing":
                case "LMS":
                case "GlobalSearch":
                case "WebPage":
                case "Scenario":
                    // These perspectives have no issue context, so the left submenu is removed.
                    // Any other id shows the submenu of the active master view.
                    courseTocFragment.removeCurrentSubmenu();
                    break;
                default:
                    courseTocFragment.addSubmenuForActiveMasterView(true);
                    break;
            }
        } catch (Exception e) {
            logger.error("Could not hide left submenu on perspective change. perspecive: " + perspectiveId, e);
        }
    }
}
