/*
 * Builds the bottom navigation menu inside the activity's bottom navigation view and sends taps on
 * its five items to the phone navigation delegate. onCreate looks up the five localized titles
 * first and then inflates the menu, because inflateMenu copies those titles onto items 0 to 4, and
 * onMenuItemClick later identifies a tapped item by comparing its title with the same strings. The
 * other public methods enable, check or hide an item by fixed position, so they need the menu to
 * be inflated and to hold at least five items.
 */
package ch.miretec.ilp.android.config.phone.bottomNav;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.config.phone.navigation.controller.PhoneNavigationRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.co.ILPViewRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;

public class BottomNavigationMenuFragment extends Fragment {

    private static ILogger logger = ILPLogManager.getLogger(BottomNavigationMenuFragment.class);

    private BottomNavigationView bottomNavigationView;

    /**
     * Titles of items 0 to 4, in order; they are also the keys that onMenuItemClick matches a
     * tapped item against.
     */
    private String contentLocTitle;
    private String exercisesLocTitle;
    private String notesLocTitle;
    private String mediaLocTitle;
    private String searchLocTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These lookups must run before inflateMenu, which sets these strings as the item titles;
        // mediaLocTitle comes from the resources key and searchLocTitle from the dashboard key.
        contentLocTitle = LocalizedString.getInstance().lookup("label.tabBar.content");
        exercisesLocTitle = LocalizedString.getInstance().lookup("label.tabBar.exercises");
        notesLocTitle = LocalizedString.getInstance().lookup("label.tabBar.notes");
        mediaLocTitle = LocalizedString.getInstance().lookup("label.tabBar.resources");
        searchLocTitle = LocalizedString.getInstance().lookup("label.tabBar.dashboard");

        inflateMenu();

        super.onCreate(savedInstanceState);
    }

    public void inflateMenu() {
        // The view is looked up in the activity, not in this fragment's own layout, so the
        // activity's content view must already contain a view with this id.
        bottomNavigationView = getActivity().findViewById(R.id.bottomNavigationView);

        String packageName = getActivity().getApplicationContext().getPackageName();
        // The menu resource is resolved by name at runtime; getIdentifier returns 0 when the
        // package has no menu named bottom_nav_menu.
        int myMenuId = getActivity().getApplicationContext().getResources().getIdentifier("bottom_nav_menu", "menu", packageName);
        bottomNavigationView.inflateMenu(myMenuId);

        Menu menu = bottomNavigationView.getMenu();
        // Index order fixes what each position means: 0 content, 1 exercises, 2 notes, 3 media, 4
        // search; every item method below relies on the same order.
        menu.getItem(0).setTitle(contentLocTitle);
        menu.getItem(1).setTitle(exercisesLocTitle);
        menu.getItem(2).setTitle(notesLocTitle);
        menu.getItem(3).setTitle(mediaLocTitle);
        menu.getItem(4).setTitle(searchLocTitle);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // set item as selected to persist highlight
                item.setChecked(true);

                BottomNavigationMenuFragment.this.onMenuItemClick(item);
                // Returning false tells the view not to mark the item as selected by itself; the
                // highlight comes from the setChecked call above.
                return false;
            }
        });
    }

    public void onMenuItemClick(MenuItem item) {
        // Items are told apart by title text, not by menu id, so two items sharing a localized
        // title both take the first matching branch, and a title that matches none of the five
        // does nothing.
        if (item.getTitle().equals(contentLocTitle)) {
            PhoneNavigationRegistry.instance().getNavigationDelegate().topicTabSelected();
            closeMenuDrawers();
        }
        else if (item.getTitle().equals(exercisesLocTitle)) {
            PhoneNavigationRegistry.instance().getNavigationDelegate().exerciseTabSelected();

            // Besides switching the shown fragment, the exercise tab also posts this event with an
            // empty parameter map through the view mediator.
            ILPViewRegistry.instance().getViewMediator().postEvent("loadExerciseFromTab", new HashMap<>());
            closeMenuDrawers();
        }
        else if (item.getTitle().equals(notesLocTitle)) {
            PhoneNavigationRegistry.instance().getNavigationDelegate().notesTabSelected();
            closeMenuDrawers();
        }
        else if (item.getTitle().equals(mediaLocTitle)) {
            PhoneNavigationRegistry.instance().getNavigationDelegate().mediaTabSelected();
            closeMenuDrawers();
        }
        else if (item.getTitle().equals(searchLocTitle)) {
            PhoneNavigationRegistry.instance().getNavigationDelegate().searchTabSelected();
            closeMenuDrawers();
        }
    }

    /**
     * Runs after every tab switch and posts a close event for each side menu, both with empty
     * parameter maps.
     */
    private void closeMenuDrawers() {
        ILPViewRegistry.instance().getViewMediator().postEvent("closeLeftMenu", new HashMap<>());
        ILPViewRegistry.instance().getViewMediator().postEvent("closeRightMenu", new HashMap<>());
    }

    /**
     * All item methods here work by position: bottomNavigationView is null until inflateMenu has
     * run, and getItem throws IndexOutOfBoundsException if the menu has fewer items than the
     * index.
     */
    public void enableFirstItem(boolean enabled) {
        bottomNavigationView.getMenu().getItem(0).setEnabled(enabled);
    }
    public void enableSecondItem(boolean enabled) {
        bottomNavigationView.getMenu().getItem(1).setEnabled(enabled);
    }
    public void enableThirdItem(boolean enabled) {
        bottomNavigationView.getMenu().getItem(2).setEnabled(enabled);
    }
    public void enableFourthItem(boolean enabled) {
        bottomNavigationView.getMenu().getItem(3).setEnabled(enabled);
    }
    public void enableFifthItem(boolean enabled) {
        bottomNavigationView.getMenu().getItem(4).setEnabled(enabled);
    }

    /**
     * Checking an item only moves the highlight; it does not go through the item-selected
     * listener, so no navigation happens.
     */
    public void setContentMenuItemActive() {
        bottomNavigationView.getMenu().getItem(0).setChecked(true);
    }

    public void setExerciseMenuItemActive() {
        bottomNavigationView.getMenu().getItem(1).setChecked(true);
    }

    public void setNotesMenuItemActive() {
        bottomNavigationView.getMenu().getItem(2).setChecked(true);
    }

    public void setMediaMenuItemActive() {
        bottomNavigationView.getMenu().getItem(3).setChecked(true);
    }

    public void setSearchMenuItemActive() {
        bottomNavigationView.getMenu().getItem(4).setChecked(true);
    }

    /**
     * A hidden item stays in the menu, so getItem indexes do not shift and the other methods still
     * address the same positions.
     */
    public void setVisibleFirstItem(boolean isVisible) {
        bottomNavigationView.getMenu().getItem(0).setVisible(isVisible);
    }
    public void setVisibleSecondItem(boolean isVisible) {
        bottomNavigationView.getMenu().getItem(1).setVisible(isVisible);
    }
    public void setVisibleThirdItem(boolean isVisible) {
        bottomNavigationView.getMenu().getItem(2).setVisible(isVisible);
    }
    public void setVisibleFourthItem(boolean isVisible) {
        bottomNavigationView.getMenu().getItem(3).setVisible(isVisible);
    }
    public void setVisibleFifthItem(boolean isVisible) {
        bottomNavigationView.getMenu().getItem(4).setVisible(isVisible);
    }

}
