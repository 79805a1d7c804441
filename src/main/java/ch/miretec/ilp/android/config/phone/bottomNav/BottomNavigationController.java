package ch.miretec.ilp.android.config.phone.bottomNav;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Owns the bottom navigation view and the bottom padding of the split view that makes room for it.
 * It forwards item calls to the menu fragment, and those calls do nothing until the fragment
 * added by setupBottomNavigation has inflated its menu.
 */
public class BottomNavigationController {

    private static ILogger logger = ILPLogManager.getLogger(BottomNavigationController.class);

    /**
     * When set to false the setupBottomNavigation method must be called.
     * After that this flag will be set to true.
     */
    private boolean isInitialized = false;

    private Activity activity;

    private BottomNavigationView navigationView;
    private CoordinatorLayout splitView;
    private BottomNavigationMenuFragment navigationMenuFragment;


    public BottomNavigationController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks the views up in the activity, so the activity's content view must already be set.
     * Only setupBottomNavigation creates and adds the fragment instance.
     */
    private void init() {
        navigationView = activity.findViewById(R.id.bottomNavigationView);
        splitView = activity.findViewById(R.id.splitView);
    }

    /**
     * Call once: each call adds another fragment to the same container, which is why callers check
     * isInitialized first. The commit is asynchronous, so the menu is inflated later, when the
     * fragment's onCreate runs; the item methods get the fragment only after that.
     * commitAllowingStateLoss keeps the commit from throwing if the activity state has already
     * been saved.
     */
    public void setupBottomNavigation() {
        init();
        final BottomNavigationMenuFragment fragment = new BottomNavigationMenuFragment();

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(R.id.bottomNavigationView, fragment);
        ft.commitAllowingStateLoss();
        navigationView.post(new Runnable() {
            @Override
            public void run() {
                navigationMenuFragment = fragment;
            }
        });

        isInitialized = true;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Needs init to have run already, since navigationView is used without a null check. isShown
     * is also false while a parent is hidden, not only when this view is GONE.
     */
    public void showBottomNavigation() {
        if (navigationView.isShown())
            return;

        // Make space for bottom nav
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Converts 75 dp to pixels and rounds to nearest. For example, density 2.0 gives 150.5,
        // stored as 150, and density 1.5 gives 113.
        int spInPixels = (int) (75 * scale + 0.5f);

        splitView.setPadding(0, 0, 0, spInPixels);
        navigationView.setVisibility(View.VISIBLE);
    }

    /**
     * May run before setupBottomNavigation. init only fetches the views, so the padding can still
     * be reset here.
     */
    public void hideBottomNavigation() {
        if (navigationView == null) {
            init();
        }

        if (!navigationView.isShown())
            return;

        // remove space for bottom nav
        splitView.setPadding(0, 0, 0, 0);
        navigationView.setVisibility(View.GONE);
    }

    public void enableFirstItem(boolean enabled) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.enableFirstItem(enabled);
    }
    public void enableSecondItem(boolean enabled) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.enableSecondItem(enabled);
    }
    public void enableThirdItem(boolean enabled) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.enableThirdItem(enabled);
    }
    public void enableFourthItem(boolean enabled) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.enableFourthItem(enabled);
    }
    public void enableFifthItem(boolean enabled) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.enableFifthItem(enabled);
    }

    public void setVisibleFirstItem(boolean isVisible) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setVisibleFirstItem(isVisible);
    }
    public void setVisibleSecondItem(boolean isVisible) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setVisibleSecondItem(isVisible);
    }
    public void setVisibleThirdItem(boolean isVisible) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setVisibleThirdItem(isVisible);
    }
    public void setVisibleFourthItem(boolean isVisible) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setVisibleFourthItem(isVisible);
    }
    public void setVisibleFifthItem(boolean isVisible) {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setVisibleFifthItem(isVisible);
    }

    /**
     * Marks menu position 0 as checked without firing the selection listener's navigation.
     */
    public void setContentMenuItemActive() {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setContentMenuItemActive();
    }

    public void setExerciseMenuItemActive() {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setExerciseMenuItemActive();
    }
    public void setNotesMenuItemActive() {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setNotesMenuItemActive();
    }

    public void setMediaMenuItemActive() {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setMediaMenuItemActive();
    }

    public void setSearchMenuItemActive() {
        if (navigationMenuFragment != null)
            navigationMenuFragment.setSearchMenuItemActive();
    }
}
