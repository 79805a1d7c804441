/*
 * Swaps the phone segmented tab menu fragment in and out of the segmentedControl container as the
 * master view changes. On construction it takes the activity's event broker, if the activity
 * offers one, and subscribes to the masterViewChanged topic. In simple UI mode a received event's
 * view id goes to changedMasterView. That installs a fresh notes or media menu, or hides the
 * container for other known views. currentTabMenu tracks the installed menu and decides between
 * adding and replacing.
 */
package ch.miretec.ilp.android.config.phone.segmentedControl;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.co.ILPSettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class SegmentedTabController {

    private static ILogger logger = ILPLogManager.getLogger(SegmentedTabController.class);

    protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();
    protected EventBroker eventBroker;

    private CoordinatorLayout segmentMenuContainer;
    private Activity activity;

    /**
     * Last menu installed by setSegmentedTabLayout. It is null before the first install and after
     * removeCurrentTabLayout.
     */
    private AbstractSegmentedTabMenuFragment currentTabMenu = null;

    public SegmentedTabController(Activity activity) {
        init(activity);
    }

    private void init(Activity activity) {
        this.activity = activity;
        // If the activity does not implement EventBrokerInterface, eventBroker stays null and
        // hookToEvents subscribes nothing. The menu then changes only through direct calls to
        // changedMasterView.
        if (activity instanceof EventBrokerInterface) {
            this.eventBroker = ( (EventBrokerInterface) activity).getEventBroker();
        }
        // Serves only as a presence check: if the layout lacks this container, show and hide do
        // nothing.
        this.segmentMenuContainer = activity.findViewById(R.id.segmentedControl);

        hookToEvents();
    }

    private void setSegmentedTabLayout(AbstractSegmentedTabMenuFragment abstractSegmentedTabLayout) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Flushing pending transactions before and after the commit applies the swap
        // synchronously, so the new menu is in place when the container is made visible.
        fragmentManager.executePendingTransactions();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The first menu is added; later ones replace whatever fragment sits in the container.
        if (currentTabMenu != null) {
            fragmentTransaction.replace(R.id.segmentedControl, abstractSegmentedTabLayout);
        } else {
            fragmentTransaction.add(R.id.segmentedControl, abstractSegmentedTabLayout);
        }
        // commitAllowingStateLoss lets the swap go through even after the activity has saved its
        // state, but then the change is not kept in that saved state.
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        showSegmentedTabLayout();
        currentTabMenu = abstractSegmentedTabLayout;
    }

    public void showSegmentedTabLayout() {
        if (segmentMenuContainer != null) {
            View widget = activity.findViewById(R.id.segmentedControl);
            widget.setVisibility(View.VISIBLE);
        }
    }

    public void hideSegmentedTabLayout() {
        if (segmentMenuContainer != null) {
            View widget = activity.findViewById(R.id.segmentedControl);
            widget.setVisibility(View.GONE);
        }
    }

    /**
     * Uses a plain commit without flushing, so the removal is applied later while currentTabMenu
     * is cleared at once.
     */
    private void removeCurrentTabLayout() {
        if (currentTabMenu != null) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.remove(currentTabMenu);
            fragmentTransaction.commit();
            currentTabMenu = null;
        }
    }

    private void hookToEvents() {
        EventHandler masterViewEventHandler = new EventHandler() {

            @Override
            public void handleEvent(Event event) {
                // Events without a topic are dropped before any string comparison.
                if (event.getTopic() == null) {
                    return;
                }

                // Outside simple UI mode the handler returns early, so events never change the
                // segmented menu.
                if (!ILPSettingsHelper.instance().isSimpleUI()) {
                    return;
                }

                if (event.getTopic().equals("masterViewChanged")) {
                    String masterViewId = (String) event.getProperty("view");
                    changedMasterView(masterViewId);
                }
            }
        };

        if (this.eventBroker != null) {
            this.eventBroker.subscribe("masterViewChanged", masterViewEventHandler);
        }
    }

    /**
     * Notes and resources each get a new menu fragment on every call. TOC, bookmarks, search,
     * exercises and dashboard hide the container but leave the installed fragment in place. Any
     * other id changes nothing, and a null id throws NullPointerException at the first equals.
     */
    public void changedMasterView(String id) {
        if (id.equals("MASTER_VIEW_TOC_ID")) {
            hideSegmentedTabLayout();
        } else if (id.equals("MASTER_VIEW_BOOKMARKS_ID")) {
            hideSegmentedTabLayout();
        } else if (id.equals("MASTER_VIEW_NOTES_ID")) {
            AbstractSegmentedTabMenuFragment abstractSegmentedTabLayout = new NotesTabMenuFragment();
            setSegmentedTabLayout(abstractSegmentedTabLayout);
        } else if (id.equals("MASTER_VIEW_SEARCH_ID")) {
            hideSegmentedTabLayout();
        } else if (id.equals("MASTER_VIEW_EXERCISES_ID")) {
            hideSegmentedTabLayout();
        } else if (id.equals("MASTER_VIEW_RESOURCES_ID")) {
            AbstractSegmentedTabMenuFragment abstractSegmentedTabLayout = new MediaTabMenuFragment();
            setSegmentedTabLayout(abstractSegmentedTabLayout);
        } else if (id.equals("MASTER_VIEW_DASHBOARD_ID")) {
            hideSegmentedTabLayout();
        }
    }
}
