/*
 * Base for a container that holds up to five detail fragments (ebook, exercise, resource, note,
 * dashboard) and shows one of them at a time. Each load method creates its fragment on first use
 * and passes it to loadDetail, which hides every fragment created so far and shows the requested
 * one in a single transaction. fragmentManager is not assigned here, so it must be set before any
 * load call. The current course, set through setCurrentCourse, drives the feature checks and the
 * issue lookup. The event broker comes from the host activity in onAttach, and onDestroy releases
 * this holder's handlers and those of each created fragment.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.base.helper.AndroidPerspectiveHelper;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailViewFragmentHolder extends Fragment implements View.OnLayoutChangeListener, AndroidPerspectiveHelper.EbookPerspective {

    /**
     * Public string ids; each value is the same as its constant name.
     */
    public static final String MASTER_VIEW_TOC_ID = "MASTER_VIEW_TOC_ID";
    public static final String MASTER_VIEW_EXERCISES_ID = "MASTER_VIEW_EXERCISES_ID";
    public static final String MASTER_VIEW_RESOURCES_ID = "MASTER_VIEW_RESOURCES_ID";
    public static final String MASTER_VIEW_NOTES_ID = "MASTER_VIEW_NOTES_ID";
    public static final String MASTER_VIEW_BOOKMARKS_ID = "MASTER_VIEW_BOOKMARKS_ID";
    public static final String MASTER_VIEW_SEARCH_ID = "MASTER_VIEW_SEARCH_ID";
    public static final String MASTER_VIEW_DASHBOARD_ID = "MASTER_VIEW_DASHBOARD_ID";
    private static final ILogger logger = ILPLogManager.getLogger(DetailViewFragmentHolder.class);

    /**
     * loadDetail uses this without a null check, so it must be set before the first load.
     */
    protected FragmentManager fragmentManager;
    protected EBookDetailViewFragment eBookDetailViewFragment;
    protected ResourceDetailViewFragment resourceDetailViewFragment;
    protected ExerciseDetailViewFragment exerciseDetailViewFragment;
    protected NoteDetailViewFragment noteDetailViewFragment;
    protected DashboardDetailViewFragment dashboardDetailViewFragment;
    /**
     * Null until setCurrentCourse is called. hasShowBookmarks and hasShowSearch read it whenever
     * their config flag is true, so they need a course at that point.
     */
    protected ILPCourseDef currentCourse;

    // events
    protected EventBroker eventBroker;
    protected EventHandler eventHandler;
    /**
     * These handlers are kept in a list so that disposeEvents can unregister all of them on the
     * broker in one call.
     */
    protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();

    public DetailViewFragmentHolder() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements EventBrokerInterface supplies a broker. Otherwise
        // eventBroker stays null and disposeEvents skips the unregister step.
        if (activity instanceof EventBrokerInterface) {
            this.eventBroker = ((EventBrokerInterface) activity).getEventBroker();
        }
    }

    public boolean hasShowResources() {
       // False when no course is set. Otherwise ILPBookHelper decides whether the course grants
       // the TOC resources feature, with false as the final argument.
       return (currentCourse != null && ILPBookHelper.hasFeatureAccess_forCourse(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_TOC_SHOW_RESOURCES, currentCourse, false));
    }

    public boolean hasShowExercises() {
    	// False without a course. With a course it reads the property tocShowExercises, which
    	// defaults to false when it is absent.
    	return (currentCourse != null && currentCourse.propertyBooleanWithName_defaultValue("tocShowExercises", false));
    }

    public boolean hasShowBookmarks() {
        // Both the application flag and the course property must be true, and each defaults to
        // true. Bookmarks are therefore shown unless one of the two is switched off.
        return (ApplicationConfig.instance().getBoolean("ILPView.toc.show.bookmark", true) && currentCourse.propertyBooleanWithName_defaultValue("tocShowBookmark", true));
    }
    
    public boolean hasShowSearch() {
        // Same rule as for bookmarks: the application flag and the course property tocShowSearch
        // must both be true, and each defaults to true.
        return (ApplicationConfig.instance().getBoolean("ILPView.toc.show.search", true) && currentCourse.propertyBooleanWithName_defaultValue("tocShowSearch", true));
    }    

    protected void loadEBookDetail(boolean forceReverse) {
        // The fragment is created once and reused, so later calls show the same instance with its
        // state kept.
        if (this.eBookDetailViewFragment == null) {
            this.eBookDetailViewFragment = new EBookDetailViewFragment();
        }

        loadDetail(this.eBookDetailViewFragment, forceReverse);
    }

    protected void loadExerciseDetail(boolean forceReverse) {
        if (this.exerciseDetailViewFragment == null) {
            this.exerciseDetailViewFragment = new ExerciseDetailViewFragment();
        }

        loadDetail(this.exerciseDetailViewFragment, forceReverse);
    }

    protected void loadResourcesDetail(boolean forceReverse) {
        if (this.resourceDetailViewFragment == null) {
            this.resourceDetailViewFragment = new ResourceDetailViewFragment();
        }

        loadDetail(this.resourceDetailViewFragment, forceReverse);
    }

    /**
     * Gives the same result as loadResourcesDetail(false): the resource fragment is shared.
     */
    protected void loadResourcesPhoneDetail() {
        if (this.resourceDetailViewFragment == null) {
            this.resourceDetailViewFragment = new ResourceDetailViewFragment();
        }

        loadDetail(this.resourceDetailViewFragment, false);
    }

    protected void loadNotesDetail(boolean forceReverse) {
        if (this.noteDetailViewFragment == null) {
            this.noteDetailViewFragment = new NoteDetailViewFragment();
        }

        loadDetail(this.noteDetailViewFragment, forceReverse);
    }

    /**
     * Annotations share the note fragment with loadNotesDetail, so both methods show the same
     * instance.
     */
    protected void loadAnnotationDetail(boolean forceReverse) {
        if (this.noteDetailViewFragment == null) {
            this.noteDetailViewFragment = new NoteDetailViewFragment();
        }

        loadDetail(this.noteDetailViewFragment, forceReverse);
    }

    protected void loadDashboardDetail(boolean forceReverse) {
        if (this.dashboardDetailViewFragment == null) {
            this.dashboardDetailViewFragment = new DashboardDetailViewFragment();
        }

        loadDetail(this.dashboardDetailViewFragment, forceReverse);
    }

    /**
     * Every created fragment is hidden, the target included, and then the target is shown. For
     * example, if the ebook and note fragments exist and the note is requested, the steps are hide
     * ebook, hide note, show note, which leaves only the note visible.
     */
    protected void loadDetail(Fragment fragment, boolean forceReverse) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (exerciseDetailViewFragment != null) {
            fragmentTransaction.hide(exerciseDetailViewFragment);
        }
        if (eBookDetailViewFragment != null) {
            fragmentTransaction.hide(eBookDetailViewFragment);
        }
        if (resourceDetailViewFragment != null) {
            fragmentTransaction.hide(resourceDetailViewFragment);
        }
        if (noteDetailViewFragment != null) {
            fragmentTransaction.hide(noteDetailViewFragment);
        }
        if (dashboardDetailViewFragment != null) {
            fragmentTransaction.hide(dashboardDetailViewFragment);
        }

        fragmentTransaction.show(fragment);
        // commit throws IllegalStateException if it runs after the activity has saved its state.
        // The error is logged together with the course, and the switch does not happen.
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            logger.error("Could not load detailViewFragment. currentCourse: " + currentCourse, e);
        }
    }

    /**
     * The check runs in a fixed order: ebook, exercise, resource, note, dashboard. If several are
     * visible, the earlier one wins. When none is visible it logs a warning and returns null.
     */
    public AbstractBrowserViewFragment getCurrentVisibleFragment() {
        if (eBookDetailViewFragment != null && eBookDetailViewFragment.isVisible()) {
            return eBookDetailViewFragment;
        } else if (exerciseDetailViewFragment != null && exerciseDetailViewFragment.isVisible()) {
            return exerciseDetailViewFragment;
        } else if (resourceDetailViewFragment != null && resourceDetailViewFragment.isVisible()) {
            return resourceDetailViewFragment;
        } else if (noteDetailViewFragment != null && noteDetailViewFragment.isVisible()) {
            return noteDetailViewFragment;
        } else if (dashboardDetailViewFragment != null && dashboardDetailViewFragment.isVisible()) {
            return dashboardDetailViewFragment;
        }

        logger.warn("Could not find current visible detail fragment");
        return null;
    }

    public ILPIssueDef getCurrentIssue() {
        // With a course set, the current profile looks up that course's current issue by id and
        // reference. Without a course it falls back to the registry's global current issue.
        if (currentCourse != null) {
            return ILPProfileManager.instance().getCurrentProfile().currentIssueForCourseId_courseReference(currentCourse.getCourseId(), currentCourse.getReference(), false);
        }

        return ILPBookRegistry.instance().getCurrentIssue();
    }

    public void setCurrentCourse(ILPCourseDef currentCourse) {
        this.currentCourse = currentCourse;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy, so the child fragments release their events when the
        // holder is destroyed.
        disposeEvents();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void disposeEvents() {
        // Removes only this holder's own handlers. The fragments' subscriptions are released by
        // the calls below.
        if (eventBroker != null) {
            eventBroker.unregisterAll(eventHandlers);
        }

        // EBookDetailViewFragment
        if (eBookDetailViewFragment != null) {
            // Fragments that were never loaded are still null here and are skipped.
            eBookDetailViewFragment.disposeEvents();
        }

        // ExerciseDetailViewFragment
        if (exerciseDetailViewFragment != null) {
            exerciseDetailViewFragment.disposeEvents();
        }

        // ResourceDetailViewFragment
        if (resourceDetailViewFragment != null) {
            resourceDetailViewFragment.disposeEvents();
        }

        // NoteDetailViewFragment
        if (noteDetailViewFragment != null) {
            noteDetailViewFragment.disposeEvents();
        }

        // DashboardDetailViewFragment
        if (dashboardDetailViewFragment != null) {
            dashboardDetailViewFragment.disposeEvents();
        }
    }
}
