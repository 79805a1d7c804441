/*
 * Builds the base of the phone table-of-contents menu: onCreateView inflates the course_phone_menu
 * layout, lets subclasses fill the option holders and buttons, resolves the current issue, then
 * draws. The event broker is taken from the hosting context in onAttach, which Android calls
 * before onCreateView, so hookToEvents can subscribe. Topic, issue, exercise and invalidate events
 * then keep currentIssue and the list in step. Submenu fragments are stacked into
 * menu_toc_container under their class name, with a shared 500 ms guard against double taps.
 * onDestroy unsubscribes and removes the open submenu.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPBaseWebViewNavigationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the option holders, both header buttons and the drawing of options. This class
 * owns the list view, the event wiring and the submenu stack.
 */
public abstract class ILPAbstractTocPhoneMenu extends Fragment
{


    private static ILogger logger = ILPLogManager.getLogger(ILPAbstractTocPhoneMenu.class);

    /**
     * Backs optionsAdapter by reference, so initOptionsHolder must refill this same list for the
     * adapter to see new options.
     */
    protected List<AndroidOptionMenuHolder> optionsList = new ArrayList<AndroidOptionMenuHolder>();
    protected ListView optionsListView;
    protected View view;
    protected EventBroker eventBroker;
    protected EventHandler eventHandler;
    protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();
    protected ILPIssueDef currentIssue;
    protected OptionsTocAdapter optionsAdapter;
    protected ILPExercise.ExerciseGroup currentExerciseGroup;
    protected ImageButton leftMenuButton;
    protected ImageButton rightMenuButton;
    /**
     * Time in milliseconds of the last accepted add or remove. Starting at 0 lets the first add
     * through.
     */
    private long clickTime;
    /**
     * The one submenu this menu tracks. Cleared by removeSubMenu and removed again in onDestroy.
     */
    private Fragment currentSubmenu;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        getEventBrokerFromContext(activity);
    }

    public void onAttach(Context context)
    {
        super.onAttach(context);

        getEventBrokerFromContext(context);
    }

    /**
     * Leaves eventBroker null when the context does not provide one. hookToEvents then skips
     * subscribing, and disposeEvents does nothing.
     */
    private void getEventBrokerFromContext(Context activity)
    {
        if (activity instanceof EventBrokerInterface) {
            eventBroker = ((EventBrokerInterface) activity).getEventBroker();
        } else {
            logger.error("Could not get event broker from activity, activity is not instance of EventBrokerInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.course_phone_menu, null);
        leftMenuButton = (ImageButton) this.view.findViewById(R.id.nav_toc_back);
        rightMenuButton = (ImageButton) this.view.findViewById(R.id.menu_toc_options);

        // Holders are filled before the adapter is built around optionsList. currentIssue is
        // loaded just before drawOptions so subclasses can draw against it.
        initOptionsHolder();
        initOptionListView();
        hookToEvents();
        initLeftMenuButton();
        initRightMenuButton();
        getCurrentIssue();
        drawOptions();

        TextView menuTitle = (TextView) view.findViewById(R.id.menu_toc_title);
        menuTitle.setText(getTitle());
        return view;
    }

    /**
     * Prefers the registry's issue and falls back to the one stored in the current profile. If
     * reading the profile throws PersistenceException, the warning is logged and null is returned.
     */
    protected ILPIssueDef getCurrentIssue()
    {
        currentIssue = ILPBookRegistry.instance().getCurrentIssue();
        if (currentIssue == null) {
            try {
                currentIssue = ILPProfileManager.instance().getCurrentProfile().currentIssueFromSettings();
            } catch (PersistenceException e) {
                logger.warn("Could not set current issue on Master Options Menu, reason: " + e);
            }
        }
        return currentIssue;
    }

    protected abstract void initLeftMenuButton();

    protected void initOptionListView()
    {
        this.optionsListView = (ListView) view.findViewById(R.id.courseTocList);
        // The adapter gets the navNext_phone.png icon key along with the shared optionsList.
        this.optionsAdapter = new OptionsTocAdapter(getActivity(), optionsList, "icons/phone/navNext_phone.png");

        this.optionsListView.setAdapter(optionsAdapter);
        this.optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The click position indexes optionsList directly. Null or disabled holders ignore
                // the click.
                AndroidOptionMenuHolder holder = optionsList.get(position);
                if (holder != null && holder.isEnabled()) {
                    holder.onOptionClick();
                }
            }
        });
    }

    protected void hookToEvents()
    {
        // One handler serves all four topics, dispatched by the event's topic string.
        this.eventHandler = new EventHandler() {

            @Override
            public void handleEvent(Event event)
            {
                if (event.getTopic().equals("topicChanged") || event.getTopic().equals("issueChanged")) {
                    ILPTopic topic = (ILPTopic) event.getProperty("topic");
                    ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
                    // A topicChanged event that carries only a topic takes its issue from the
                    // topic. The options are redrawn only when the resulting issue differs from
                    // currentIssue, so a repeated event for the same issue costs nothing.
                    if (issue == null && topic != null) {
                        issue = topic.getIssue();
                    }
                    if (issue != null && !issue.equals(currentIssue)) {
                        currentIssue = issue;
                        drawOptions();
                    }
                } else if (event.getTopic().equals("loadExercises")) {
                    ILPExercise.ExerciseGroup exerciseGroup = (ILPExercise.ExerciseGroup) event.getProperty("exerciseGroup");
                    String courseId = (String) event.getProperty("courseId");
                    // The group is stored before the profile update. If the update throws (a null
                    // group fails at getCode, for example), currentExerciseGroup still holds the
                    // new value and only a warning is logged.
                    currentExerciseGroup = exerciseGroup;
                    try {
                        ILPProfileManager.instance().getCurrentProfile().setCurrentExerciseGroupReference_forCourseId(exerciseGroup.getCode(), courseId);
                    } catch (Exception e) {
                        logger.warn("Could not set new exercise group, reason: " + e);
                    }
                } else if (event.getTopic().equals("invalidateMenus")) {
                    redrawOptions();
                }
            }
        };
        if (eventBroker != null) {
            this.eventBroker.subscribe("topicChanged", eventHandler);
            this.eventBroker.subscribe("issueChanged", eventHandler);
            this.eventBroker.subscribe("loadExercises", eventHandler);
            this.eventBroker.subscribe("invalidateMenus", eventHandler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        // Each call adds a new handler to eventHandlers, whether or not it subscribed, and
        // disposeEvents unregisters the whole list at once.
        this.eventHandlers.add(eventHandler);
    }

    /**
     * Rebuilds the holders first, then redraws, so the drawing uses the refreshed optionsList.
     */
    public void redrawOptions()
    {
        initOptionsHolder();
        drawOptions();
    }

    protected abstract void initOptionsHolder();

    protected abstract void initRightMenuButton();

    protected abstract void drawOptions();

    protected String getTitle()
    {
        return "";
    }

    /**
     * Needs eventBroker to be set. After disposeEvents it is null and this call would throw.
     */
    protected final void closeLeftNavigationDrawer()
    {
        eventBroker.send("closeLeftMenu");
    }

    protected final void addSubMenu(Fragment subMenu)
    {
        // Add and remove share clickTime, so an add within 500 ms of the last accepted add or
        // remove is dropped. For example, an add at 1000 ms followed by another add at 1300 ms
        // ignores the second add.
        if ( (System.currentTimeMillis() - clickTime) < 500 ) {
            // double click, do nothing
            return;
        }
        clickTime = System.currentTimeMillis();
        try {
            FragmentManager fragmentManager = getFragmentManager();
            // The tag is the submenu's simple class name, so only one submenu of a given class can
            // be open. A second ILPBookmarkPhoneMenu, for example, is found by tag and not added.
            Fragment fragment = fragmentManager.findFragmentByTag(subMenu.getClass().getSimpleName());
            if (fragment != null) {
                logger.debug("Could not add submenu, fragment is already added");
                return;
            }
            currentSubmenu = subMenu;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.menu_toc_container, currentSubmenu, currentSubmenu.getClass().getSimpleName());
            fragmentTransaction.commit();
        } catch (Exception e)
        {
            logger.warn("Could not add sub menu to right navigation drawer, reason: ", e);
        }
    }

    protected final void removeSubMenu(Fragment subMenu)
    {
        if (subMenu == null) {
            return;
        }
        if ( subMenu.isRemoving() ) {
            // already being removed, do nothing
            return;
        }
        // Stamping the time here blocks an addSubMenu call within 500 ms of this removal.
        clickTime = System.currentTimeMillis();

        try {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(subMenu);
            fragmentTransaction.commit();
            // currentSubmenu is cleared after any successful removal, including one for a fragment
            // other than the tracked one.
            currentSubmenu = null;
        } catch (Exception e)
        {
            logger.warn("Could not remove sub menu to right navigation drawer, reason: ", e);
        }
    }

    public void removeCurrentSubmenu()
    {
        removeSubMenu(currentSubmenu);
    }

    @Override
    public void onDestroy()
    {
        // Unsubscribes first, so no event can redraw a fragment being destroyed. The submenu
        // removal is not subject to the 500 ms debounce.
        disposeEvents();
        removeCurrentSubmenu();
        super.onDestroy();
    }

    public void disposeEvents()
    {
        // Nulling the broker makes a second call a no-op and stops later sends through this
        // fragment.
        if (eventBroker != null) {
            eventBroker.unregisterAll(eventHandlers);
            eventBroker = null;
        }
    }

    protected Fragment getCurrentVisibleHolderFragment()
    {
        // Assumes the view mediator's current ebook holder is an AndroidTabBarHolder. Any other
        // type fails the cast with ClassCastException.
        AndroidTabBarHolder workspace = (AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().currentEbookHolder();
        return workspace.getPerspectiveFragment();
    }

    protected AbstractBrowserViewFragment getCurrentVisibleFragment()
    {
        Fragment workspaceFragment = getCurrentVisibleHolderFragment();
        // Only the phone fullscreen perspective exposes a visible browser fragment. Any other
        // perspective yields null.
        if (workspaceFragment instanceof PhoneFullscreenFragment) {
            return ((PhoneFullscreenFragment)workspaceFragment).getCurrentVisibleFragment();
        }

        return null;
    }


    protected ILPBaseWebViewNavigationHandler getCurrentViewController()
    {
        if (getCurrentVisibleFragment() != null) {
            // Looks the visible fragment up again rather than reusing the first result, then casts
            // its controller to the navigation handler type.
            return (ILPBaseWebViewNavigationHandler) getCurrentVisibleFragment().getViewController();
        }
        return null;
    }

}
