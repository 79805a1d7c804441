/*
 * Base fragment for the phone's right-drawer option menus. Subclasses supply the option holders,
 * the two header buttons, the title and the drawing, and onCreateView calls them in a fixed order.
 * The view is inflated, the option holders are filled, the list is bound, broker events are
 * hooked, the buttons are set up and the current issue is resolved before drawOptions first runs.
 * Issue and topic events redraw when the issue changes, "invalidateMenus" rebuilds the holders,
 * and "loadExercises" stores the chosen exercise group in the profile. Nested sub menus are added
 * to menu_container with a 500 ms debounce that removals also restart.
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

public abstract class ILPAbstractPhoneMenu extends Fragment {

    private static ILogger logger = ILPLogManager.getLogger(ILPAbstractPhoneMenu.class);

    /**
     * View, from ebook_phone_menu layout
     */
    protected View view;
    /**
     * Adapter implementation from custom cell
     */
    protected OptionsTocAdapter optionsAdapter;
    protected ListView optionsListView;
    protected ImageButton leftMenuButton, rightMenuButton;
    protected EventBroker eventBroker;
    /**
     * Filled by initOptionsHolder and shown in list order; a click looks its holder up by row
     * position.
     */
    protected List<AndroidOptionMenuHolder> optionsList = new ArrayList<AndroidOptionMenuHolder>();
    /**
     * Issue the options are drawn for; set by getCurrentIssue and replaced by the event handler
     * when a different issue arrives.
     */
    protected ILPIssueDef currentIssue;
    /**
     * Last exercise group received through "loadExercises".
     */
    protected ILPExercise.ExerciseGroup currentExerciseGroup;
    protected EventHandler eventHandler;
    protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();
    /**
     * Newest sub menu added by addSubMenu, or null after removal; removeCurrentSubmenu acts on it.
     */
    private Fragment currentSubmenu;
    /**
     * Shared by addSubMenu and removeSubMenu; addSubMenu uses it to gate adds.
     */
    private long clickTime;


    /**
     * Since API Level 23 onAttach(Context context) must be implemented
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getEventBrokerFromContext(context);
    }

    /**
     * Before API Level 23 onAttach(Context context) does not exist
     * and this one must be implemented
     *
     * @param activity
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If both onAttach overloads run, the second lookup repeats the same assignment.
        getEventBrokerFromContext(activity);
    }

    /**
     * Leaves eventBroker as it was when the context does not implement EventBrokerInterface, and
     * hookToEvents then skips subscribing if it is still null.
     */
    private void getEventBrokerFromContext(Context context) {
        if (context instanceof EventBrokerInterface) {
            eventBroker = ((EventBrokerInterface) context).getEventBroker();
        } else {
            logger.error("Could not get event broker from activity, activity is not instance of EventBrokerInterface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters. initOptionsHolder fills optionsList before the adapter is built over
        // it, hookToEvents needs the broker from onAttach, and getCurrentIssue runs before
        // drawOptions so subclasses draw for the resolved issue.
        view = inflater.inflate(R.layout.ebook_phone_menu, null);
        leftMenuButton = (ImageButton) view.findViewById(R.id.nav_back);
        rightMenuButton = (ImageButton) view.findViewById(R.id.menu_options);

        initOptionsHolder();
        initOptionListView();
        hookToEvents();
        initLeftMenuButton();
        initRightMenuButton();
        getCurrentIssue();
        drawOptions();

        TextView sectionTitleTextView = (TextView) view.findViewById(R.id.menu_title);
        sectionTitleTextView.setText(getTitle());

        return view;
    }

    /**
     * Prefers the registry's current issue and falls back to the one stored in the current
     * profile's settings. If that lookup throws, a warning is logged and null is returned, so
     * callers must accept a null issue.
     */
    protected ILPIssueDef getCurrentIssue() {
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

    /**
     * Sets the ListView and its ClickListener
     */
    protected void initOptionListView() {
        optionsListView = (ListView) view.findViewById(R.id.overview_section_title);
        optionsAdapter = new OptionsTocAdapter(getActivity(), optionsList, "icons/phone/navNext_phone.png");
        optionsListView.setAdapter(optionsAdapter);
        optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AndroidOptionMenuHolder holder = optionsList.get(position);
                if (holder == null) {
                    return;
                } else {
                    if (holder.isEnabled()) {
                        holder.onOptionClick();
                    }
                }
            }
        });
    }

    /**
     * EventHandler for changes
     */
    protected void hookToEvents() {
        eventHandler = new EventHandler() {
            public void handleEvent(Event event) {
                // Both topics are handled alike: the issue comes from the "issue" property or,
                // when that is absent, from the topic's own issue. Options are redrawn only when
                // that issue differs from currentIssue, so receiving the same issue again causes
                // no redraw.
                if (event.getTopic().equals("topicChanged") || event.getTopic().equals("issueChanged")) {
                    ILPTopic changedTopic = (ILPTopic) event.getProperty("topic");
                    ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
                    if ((issue == null) && (changedTopic != null)) {
                        issue = changedTopic.getIssue();
                    }
                    if ((issue != null) && (!issue.equals(currentIssue))) {
                        currentIssue = issue;
                        drawOptions();
                    }
                } else if (event.getTopic().equals("loadExercises")) {

                    // The group is kept in currentExerciseGroup even if saving it fails. Its code
                    // is stored in the current profile as the exercise group for the given course
                    // id, and any failure there, including a missing group, is only logged.
                    ILPExercise.ExerciseGroup exerciseGroup = (ILPExercise.ExerciseGroup) event.getProperty("exerciseGroup");
                    String courseId = (String) event.getProperty("courseId");
                    currentExerciseGroup = exerciseGroup;
                    try {
                        ILPProfileManager.instance().getCurrentProfile().
                                setCurrentExerciseGroupReference_forCourseId(exerciseGroup.getCode(), courseId);
                    } catch (Exception e) {
                        logger.warn("Could not set new exercise group, reason: " + e);
                    }
                } else if (event.getTopic().equals("invalidateMenus")) {
                    // Unlike the issue branch, this rebuilds the holders before drawing again.
                    redrawOptions();
                }

            }
        };
        if (eventBroker != null) {
            eventBroker.subscribe("topicChanged", eventHandler);
            eventBroker.subscribe("issueChanged", eventHandler);
            eventBroker.subscribe("loadExercises", eventHandler);
            eventBroker.subscribe("invalidateMenus", eventHandler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        eventHandlers.add(eventHandler);
    }

    /**
     * Initializes the MenuHolder
     */
    protected abstract void initOptionsHolder();

    /**
     * Initializes the left menu button (with listener)
     */
    protected abstract void initLeftMenuButton();

    /**
     * Initializes the right menu button (with listener)
     */
    protected abstract void initRightMenuButton();

    /**
     * Draw all menu holders
     */
    protected abstract void drawOptions();


    /**
     * Refills the option holders and then redraws them; the event handler calls this on
     * "invalidateMenus".
     */
    public void redrawOptions() {
        initOptionsHolder();
        drawOptions();
    }

    /**
     * Text put into menu_title when the view is created; subclasses override it, and the default
     * is empty.
     */
    protected String getTitle() {
        return "";
    }

    /**
     * Sends "closeRightMenu" through the broker; it must be called while attached, since
     * disposeEvents clears the broker.
     */
    protected final void closeRightNavigationDrawer() {
        eventBroker.send("closeRightMenu");
    }


    /**
     * Adds a fragment to right navigation drawer.
     *
     * @param fragment to add
     */
    protected final void addSubMenu(Fragment fragment) {
        // 500 ms debounce after the last accepted add or remove, via clickTime, which starts at 0
        // so the first call passes. Duplicates are detected by the class-name tag in the fragment
        // manager. A fragment of another class is added on top, and currentSubmenu then tracks
        // only the newest one.
        if (System.currentTimeMillis() - clickTime < 500) {
            //Do nothing
        } else {
            clickTime = System.currentTimeMillis();
            try {
                FragmentManager fragmentManager = getFragmentManager();
                if(fragmentManager.findFragmentByTag(fragment.getClass().getSimpleName()) != null) {
                    logger.debug("Could not add submenu, fragment is already added");
                    return;
                }

                currentSubmenu = fragment;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.menu_container, currentSubmenu, currentSubmenu.getClass().getSimpleName());
                fragmentTransaction.commit();
            } catch (Exception e) {
                logger.warn("Could not add sub menu to right navigation drawer, reason: ", e);
            }
        }
    }

    /**
     * Removes a fragment from right navigation drawer.
     *
     * @param fragment to remove
     */
    protected final void removeSubMenu(Fragment fragment) {
        if(fragment == null){
            return;
        } else {
            // A fragment that is already being removed is skipped. Removal has no debounce of its
            // own but restarts clickTime, so an addSubMenu 200 ms after a removal is ignored.
            if (fragment.isRemoving()) {
                //Do nothing
            } else {
                clickTime = System.currentTimeMillis();
                try {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commit();
                    currentSubmenu = null;
                } catch (Exception e) {
                    logger.warn("Could not remove sub menu to right navigation drawer, reason: ", e);
                }
            }
        }
    }

    public void removeCurrentSubmenu(){
        removeSubMenu(currentSubmenu);
    }


    @Override
    public void onDestroy() {
        // Events are dropped first so no handler runs during teardown. The submenu removal is
        // not debounced.
        disposeEvents();
        removeCurrentSubmenu();
        super.onDestroy();
    }

    /**
     * Unregister events
     */
    public void disposeEvents() {
        // Clearing the broker makes any later call return at once, so onDestroy and other callers
        // can both call this.
        if (eventBroker != null) {
            eventBroker.unregisterAll(eventHandlers);
            eventBroker = null;
        }
    }

    /**
     * Returns the perspective fragment of the view mediator's current ebook holder, which is cast
     * to AndroidTabBarHolder.
     */
    protected Fragment getCurrentVisibleHolderFragment() {
        AndroidTabBarHolder holder = (AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().currentEbookHolder();
        return holder.getPerspectiveFragment();
    }

    /**
     * Only a PhoneFullscreenFragment can report its visible browser fragment; any other
     * perspective fragment gives null.
     */
    protected AbstractBrowserViewFragment getCurrentVisibleFragment() {
        Fragment holderFragment = getCurrentVisibleHolderFragment();
        if (holderFragment instanceof PhoneFullscreenFragment) {
            return ((PhoneFullscreenFragment) holderFragment).getCurrentVisibleFragment();
        } else {
            return null;
        }
    }

    /**
     * Returns the visible fragment's view controller cast to a navigation handler, or null when no
     * browser fragment is visible.
     */
    protected ILPBaseWebViewNavigationHandler getCurrentViewController(){
        if (getCurrentVisibleFragment() != null) {
            return (ILPBaseWebViewNavigationHandler) getCurrentVisibleFragment().getViewController();
        }
        return null;
    }
}
