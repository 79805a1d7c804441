/*
 * Connects the phone screen's tab navigation to the fragment that shows each section. The
 * constructor registers the new instance as the delegate in PhoneNavigationRegistry, which is
 * where the bottom menu fragment sends tab taps, and each delegate method forwards to a load or
 * select method on the held PhoneFullscreenFragment. setupPhoneNavigation fetches the bottom
 * navigation and segmented tab controllers from the view mediator, and configureButtons then shows
 * or hides the five bottom items from the course's properties and feature access.
 */
package ch.miretec.ilp.android.config.phone.navigation.controller;

import android.app.Activity;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.config.AndroidViewMediator;
import ch.miretec.ilp.android.config.phone.PhoneFullscreenFragment;
import ch.miretec.ilp.android.config.phone.bottomNav.BottomNavigationController;
import ch.miretec.ilp.android.config.phone.navigation.controller.delegates.PhoneNavigationDelegate;
import ch.miretec.ilp.android.config.phone.segmentedControl.SegmentedTabController;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.ArrayList;
import java.util.List;

public class PhoneNavigationController implements PhoneNavigationDelegate {

    private static ILogger logger = ILPLogManager.getLogger(PhoneNavigationController.class);

    private Activity activity;

    protected EventHandler eventHandler;
    protected List<EventHandler> eventHandlers = new ArrayList<>();

    protected EventBroker eventBroker;

    private BottomNavigationController bottomNavigationController;
    private SegmentedTabController segmentedTabController;

    PhoneFullscreenFragment viewHolder;

    public PhoneNavigationController(Activity activity, EventBroker eventBroker, PhoneFullscreenFragment viewHolder) {
        this.setActivity(activity);
        this.eventBroker = eventBroker;
        this.viewHolder = viewHolder;

        // Registering here means the most recently constructed controller receives all later tab
        // callbacks, replacing any earlier one.
        PhoneNavigationRegistry.instance().setNavigationDelegate(this);
    }

    /**
     * Must run before configureButtons, which returns early while bottomNavigationController is
     * still null.
     */
    public void setupPhoneNavigation() {
        initBottomNavigation();
        initSegmentedControl();
    }

    private void initBottomNavigation() {
        // The cast requires the registered view mediator to be an AndroidViewMediator; any other
        // mediator throws ClassCastException here.
        bottomNavigationController = ((AndroidViewMediator) ILPViewRegistry.instance().getViewMediator()).getBottomNavigationController();

        // The menu fragment is added only on the first setup; later setups reuse the existing menu
        // and just move the highlight back to the first item, the content tab.
        if (!bottomNavigationController.isInitialized()) {
            bottomNavigationController.setupBottomNavigation();
        }
        else {
            bottomNavigationController.setContentMenuItemActive();
        }

        // showBottomNavigation returns early when the view is already shown, so repeating it on
        // each setup changes nothing.
        bottomNavigationController.showBottomNavigation();
    }

    private void initSegmentedControl() {
        segmentedTabController = ((AndroidViewMediator) ILPViewRegistry.instance().getViewMediator()).getSegmentedTabController();
    }

    @Override
    public void topicTabSelected() {
        viewHolder.loadTopicFragment(false, true);
    }

    @Override
    public void exerciseTabSelected() {
        viewHolder.loadExerciseFragment(true, false);
    }

    @Override
    public void notesTabSelected() {
        viewHolder.loadNotesFragment();
    }

    @Override
    public void mediaTabSelected() {
        viewHolder.loadMediaFragment();
    }

    @Override
    public void searchTabSelected() {
        viewHolder.loadSearchFragment();
    }

    @Override
    public void mediaVideoSegmentSelected() {
        viewHolder.mediaVideoTabSelected();
    }

    @Override
    public void mediaAudioSegmentSelected() {
        viewHolder.mediaAudioTabSelected();
    }

    @Override
    public void mediaDocumentSegmentSelected() {
        viewHolder.mediaDocumentSelected();
    }

    @Override
    public void sidenoteSegmentSelected() {
        viewHolder.sidenoteTabSelected();
    }

    @Override
    public void highlightSegmentSelected() {
        viewHolder.highlightedTabSelected();
    }

    @Override
    public void imageAnnotationSelected() {
        viewHolder.imageAnnotationTabSelected();
    }

    @Override
    public boolean isNotesAllIssuesSelected() {
        return viewHolder.isNotesTabAllIssues();
    }

    @Override
    public boolean isMediaAllIssuesSelected() {
        return viewHolder.isMediaTabAllIssues();
    }

    /**
     * Does nothing before setupPhoneNavigation or for a missing course or course object. The five
     * flags map in order to positions 0 to 4: content, exercises, notes, resources, search. The
     * item calls are dropped until the menu fragment has inflated its menu, so calling this right
     * after the first setup may leave the menu's default visibility.
     */
    public void configureButtons(ILPIssueDef course) {
        if (bottomNavigationController == null) {
            return;
        }

        if (course == null || course.getCourse() == null) {
            return;
        }

        // Course properties default to showing an item, except exercises, which default to hidden.
        boolean showContent = course.propertyBooleanWithName_defaultValue("tocShowContent", true);

        boolean showExercises = course.propertyBooleanWithName_defaultValue("tocShowExercises", false);
        // Exercises need both the property and loaded exercises; for example, tocShowExercises
        // true with no exercises loaded still hides item 1.
        if (showExercises)
            showExercises = ILPBookHelper.hasCourseExercisesLoaded(course.getCourse());

        boolean showNotes = course.propertyBooleanWithName_defaultValue("tocShowNotes", true);

        // Resources visibility comes from feature access for this issue, not from a course
        // property.
        boolean showResources = ILPBookHelper.hasFeatureAccess_forIssue(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOC_SHOW_RESOURCES, course, false);

        boolean showSearch = course.propertyBooleanWithName_defaultValue("tocShowSearch", true);

        bottomNavigationController.setVisibleFirstItem(showContent);
        bottomNavigationController.setVisibleSecondItem(showExercises);
        bottomNavigationController.setVisibleThirdItem(showNotes);
        bottomNavigationController.setVisibleFourthItem(showResources);
        bottomNavigationController.setVisibleFifthItem(showSearch);
    }

    private Activity getActivity() {
        return activity;
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Null until setupPhoneNavigation has run.
     */
    public BottomNavigationController getBottomNavigationController() {
        return bottomNavigationController;
    }

    public SegmentedTabController getSegmentedTabController() {
        return segmentedTabController;
    }
}
