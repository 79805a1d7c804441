/*
 * Shows the phone's left-drawer list of active tab-bar holders and, below it, one sub menu
 * fragment chosen by the active master view. The list is refilled from the view mediator's holders
 * in onStart and on "sidebarReload" events. The highlighted row comes from the fragment arguments
 * or from "tabActivated" events, matched by course id and course reference. A row click navigates
 * to that holder on a worker thread and posts title and close-drawer events. Sub menus go into
 * menu_toc_container through addSubMenu, which shares one 500 ms debounce window with
 * removeSubMenu, and the broker handlers are unregistered in onDestroy.
 */
package ch.miretec.ilp.android.config.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPTabBarHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseTocFragment extends Fragment {

    private static final ILogger logger = ILPLogManager.getLogger(CourseTocFragment.class);
    /**
     * Created lazily by getInstance and returned on every later call, so all callers share one
     * fragment and its state.
     */
    private static CourseTocFragment instance;
    private ListView courseListView;
    private CourseTocAdapter courseTocAdapter;
    protected EventBroker eventBroker;
    /**
     * Each handler registered by hookToEvents is kept here so onDestroy can unregister them
     * together.
     */
    protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();
    /**
     * The sub menu last put into menu_toc_container, or null after removal; addSubMenu uses it to
     * choose replace over add and to skip re-adding the same class.
     */
    private Fragment currentSubmenu;
    /**
     * Holders shown in the list; click and selection code treat list positions as indexes into
     * this list.
     */
    private List<AndroidTabBarHolder> androidTabBarHolders;
    private View view;
    /**
     * Time of the last accepted add or remove of a sub menu; starting at 0 lets the first call
     * pass the 500 ms check.
     */
    private long clickTime = 0;
    /**
     * Key of the master view whose sub menu addSubmenuForActiveMasterView builds; the TOC key is
     * used until a "masterViewChanged" event or setActiveMasterView replaces it.
     */
    private String activeMasterView = "MASTER_VIEW_TOC_ID";

    public static CourseTocFragment getInstance() {
        if (instance == null) {
            instance = new CourseTocFragment();
        }
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the broker is known by the time hookToEvents
        // subscribes; a host without EventBrokerInterface leaves it null and subscription is
        // skipped with a warning.
        if (activity instanceof EventBrokerInterface) {
            eventBroker = ((EventBrokerInterface) activity).getEventBroker();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first because initCourseList and initHeaderIcon look up their
        // widgets in it.
        view = inflater.inflate(R.layout.course_phone_menu, null);
        hookToEvents();
        initCourseList();
        initHeaderIcon();
        return view;
    }

    @Override
    public void onStart() {
        // The list is refilled before selection, because selectHolderFromArgs searches
        // androidTabBarHolders for the row to highlight.
        updateCourseList();
        selectHolderFromArgs();
        super.onStart();
    }

    /**
     * Highlights one row from the fragment arguments. With "hasCoursesLoaded" true, it picks the
     * first holder whose course id and course reference both equal the arguments; otherwise it
     * picks the first holder with perspective "Portal". In the course case, holders with a null id
     * or reference are skipped. If nothing matches, the previous selection stays.
     */
    private void selectHolderFromArgs() {
        final Bundle args = getArguments();
        boolean hasCoursesLoaded = args.getBoolean("hasCoursesLoaded");
        if (hasCoursesLoaded) {
            final String courseId = args.getString("courseId");
            final String courseReference = args.getString("courseReference");
            for (AndroidTabBarHolder holder : androidTabBarHolders) {
                if (holder.getCourseReference() != null && holder.getCourseId() != null) {
                    if (holder.getCourseReference().equals(courseReference) && holder.getCourseId().equals(courseId)) {
                        int position = androidTabBarHolders.indexOf(holder);
                        courseTocAdapter.setSelectedItem(position);
                        courseListView.invalidateViews();
                        return;
                    }
                }
            }
        } else {
            for (AndroidTabBarHolder holder : androidTabBarHolders) {
                if(holder.getPerspectiveId().equals("Portal")){
                    int position = androidTabBarHolders.indexOf(holder);
                    courseTocAdapter.setSelectedItem(position);
                    courseListView.invalidateViews();
                    break;
                }
            }

        }
    }

    private void hookToEvents() {
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                // The handler runs on the broker's thread; the list reload and the tabActivated
                // selection are moved to the UI thread here.
                if (event.getTopic().equals("sidebarReload")) {
                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCourseList();
                        }
                    });
                } else if (event.getTopic().equals("tabActivated")) {
                    // The properties are read before the hop to the UI thread, and the loop then
                    // selects the first holder whose id and reference both match.
                    final String courseId = (String) event.getProperty("courseId");
                    final String courseReference = (String) event.getProperty("courseReference");
                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            for (AndroidTabBarHolder tabBarHolder : androidTabBarHolders) {
                                if (tabBarHolder.getCourseReference() != null && tabBarHolder.getCourseId() != null) {
                                    if (tabBarHolder.getCourseId().equals(courseId) && tabBarHolder.getCourseReference().equals(courseReference)) {
                                        int position = androidTabBarHolders.indexOf(tabBarHolder);
                                        courseTocAdapter.setSelectedItem(position);
                                        courseListView.invalidateViews();
                                        break;
                                    }
                                }
                            }
                        }
                    });
                } else if(event.getTopic().equals("masterViewChanged")){
                    // This branch rebuilds the sub menu without force, so it does nothing if a sub
                    // menu of the same class is already shown.
                    String view = (String)event.getProperty("view");
                    setActiveMasterView(view);
                    addSubmenuForActiveMasterView(false);
                }
            }
        };
        if (eventBroker != null) {
            eventBroker.subscribe("tabActivated", eventHandler);
            eventBroker.subscribe("sidebarReload", eventHandler);
            eventBroker.subscribe("search", eventHandler);
            eventBroker.subscribe("masterViewChanged", eventHandler);
        } else {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        eventHandlers.add(eventHandler);
    }

    /**
     * Creates the holder list, binds a new adapter to courseTocList and installs the click
     * handling. It must run after the view is inflated and before updateCourseList, which clears
     * this list.
     */
    private void initCourseList() {
        androidTabBarHolders = new ArrayList<AndroidTabBarHolder>();
        courseListView = (ListView) view.findViewById(R.id.courseTocList);
        courseTocAdapter = new CourseTocAdapter(getActivity(), androidTabBarHolders);
        courseListView.setAdapter(courseTocAdapter);
        courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on the position the ListView reports as selected is ignored.
                final int itemSize = courseListView.getSelectedItemPosition();
                if(position == itemSize){
                    return;
                }
                final AndroidTabBarHolder holder = androidTabBarHolders.get(position);
                // The "Debug" row opens the log dialog instead of navigating, and the highlighted
                // row does not change.
                if(holder.getPerspectiveId().equals("Debug")){
                    showLogfileDialog();
                    return;
                }
                eventBroker.post("closeLeftMenu");

                // Navigation runs on a new thread so the click returns at once; the highlight and
                // title below are updated without waiting for it.
                Thread tabActivateThread = new Thread(new Runnable() {
                    public void run() {
                        ILPViewRegistry.instance().getViewMediator().navigateToHolder(holder);
                    }
                });
                tabActivateThread.start();
                courseTocAdapter.setSelectedItem(position);
                courseListView.invalidateViews();

                //update title
                Map<String,Object> titleMap = new HashMap<String, Object>();
                titleMap.put("title",holder.getDisplayName());
                eventBroker.post("toolbarTitleCahnged",titleMap);

                // In the simple UI, a course row forces the sub menu to be rebuilt for the current
                // master view, even when one of the same class is shown.
                if (ILPSettingsHelper.instance().isSimpleUI() && holder.isCourseHolder()) {
                    addSubmenuForActiveMasterView(true);
                }
            }
        });
    }

    public void setActiveMasterView(String activeMasterView){
        this.activeMasterView = activeMasterView;
    }

    /**
     * Maps the master view key to a sub menu: TOC, notes, exercises, resources to media and
     * dashboard to search; any other key removes the current sub menu. force is passed on to
     * addSubMenu.
     */
    public void addSubmenuForActiveMasterView(boolean force){

        if(activeMasterView.equals("MASTER_VIEW_TOC_ID")){
            addSubmenuForToc(force,true);
        } else if (activeMasterView.equals("MASTER_VIEW_NOTES_ID")){
            addSubmenuForNotes(force);
        } else if (activeMasterView.equals("MASTER_VIEW_EXERCISES_ID")){
            addSubmenuForExercises(force,true);
        } else if (activeMasterView.equals("MASTER_VIEW_RESOURCES_ID")){
            addSubmenuForMedia(force);
        } else if (activeMasterView.equals("MASTER_VIEW_DASHBOARD_ID")){
            addSubmenuForSearch(force);

        } else {
            removeCurrentSubmenu();
        }

    }

    /**
     * The "doSelectRecent" flag reaches the new menu fragment through its arguments bundle; a new
     * fragment is built on every call, even if addSubMenu then drops it.
     */
    public void addSubmenuForToc(boolean force,boolean selectRecent){
        ILPTopicTocPhoneMenu topicTocPhoneMenu = new ILPTopicTocPhoneMenu();
        final Bundle args = new Bundle();
        args.putBoolean("doSelectRecent", selectRecent);
        topicTocPhoneMenu.setArguments(args);
        addSubMenu(topicTocPhoneMenu, force);
    }

    public void addSubmenuForExercises(boolean force,boolean selectRecent){
        ILPExerciseTocPhoneMenu exerciseTocPhoneMenu = new ILPExerciseTocPhoneMenu();
        final Bundle args = new Bundle();
        args.putBoolean("doSelectRecent", selectRecent);
        exerciseTocPhoneMenu.setArguments(args);
        addSubMenu(exerciseTocPhoneMenu, force);
    }

    public void addSubmenuForMedia(boolean force){
        ILPMediaTocPhoneMenu mediaTocPhoneMenu = new ILPMediaTocPhoneMenu();
        addSubMenu(mediaTocPhoneMenu, force);
    }

    public void addSubmenuForNotes(boolean force){
        ILPNoteTocPhoneMenu noteTocPhoneMenu = new ILPNoteTocPhoneMenu();
        addSubMenu(noteTocPhoneMenu, force);
    }

    public void addSubmenuForSearch(boolean force){
        ILPSearchTocPhoneMenu searchTocPhoneMenu = new ILPSearchTocPhoneMenu();
        addSubMenu(searchTocPhoneMenu, force);
    }


    /**
     * Calls within 500 ms of the last accepted add or remove are dropped: with the last at 10,000
     * ms, a call at 10,300 ms is ignored while one at 10,600 ms passes. The timestamp is set
     * before the class check, so a call rejected as a duplicate still restarts the window. Without
     * force, a fragment of the same class as the shown one is not added again.
     */
    protected final void addSubMenu(Fragment fragment, boolean force) {
        if (System.currentTimeMillis() - clickTime < 500) {
            return;
        } else {
            clickTime = System.currentTimeMillis();
            try {
                FragmentManager fragmentManager = getFragmentManager();

                //Check if fragment already added to the view
                if(!force && currentSubmenu != null &&  currentSubmenu.getClass().equals(fragment.getClass())){
                    logger.debug("Could not add submenu, fragment is already added");
                    return;
                }

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // With a sub menu present, the container content is replaced; otherwise the
                // fragment is added. The class name is the tag in both cases.
                if(currentSubmenu != null){
                    fragmentTransaction.replace(R.id.menu_toc_container, fragment, fragment.getClass().getSimpleName());
                } else {
                    fragmentTransaction.add(R.id.menu_toc_container, fragment, fragment.getClass().getSimpleName());
                }
                fragmentTransaction.commit();
                // Recorded only after commit returns, so if the transaction throws, the previous
                // sub menu stays current.
                currentSubmenu = fragment;
            } catch (Exception e) {
                logger.warn("Could not add sub menu to right navigation drawer, reason: ", e);
            }
        }
    }

    /**
     * A null fragment does nothing. Otherwise removal is held to the same 500 ms window as
     * addSubMenu, so a remove shortly after an add is dropped and currentSubmenu keeps its value.
     */
    protected final void removeSubMenu(Fragment fragment) {
        if (fragment == null) {
            return;
        } else {
            if (System.currentTimeMillis() - clickTime < 500) {
                return;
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

    private void showLogfileDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // The current log file is rendered as HTML text in the dialog message.
        dialogBuilder.setMessage(Html.fromHtml(SystemHelper.formatCurrentLogfileAsHtml()));
        dialogBuilder.setTitle("Log");

        final Dialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Posting delays the scroll until after show has finished, so getBottom reads the
                // laid-out message view and the end of the log is visible.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        final TextView messageView = (TextView) ((Dialog) dialog).findViewById(android.R.id.message);
                        messageView.scrollTo(0, messageView.getBottom());
                    }
                });
            }
        });
        dialog.show();

        //modify textview size
        final TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTextSize(10);

        //Set dialog size
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    }

    /**
     * Rebuilds the list from the view mediator's holders, keeping only active ones in mediator
     * order; each holder is cast to AndroidTabBarHolder. The adapter is notified through
     * runOnUiThread, which runs the notification at once when already on the UI thread and posts
     * it otherwise.
     */
    public void updateCourseList() {
        androidTabBarHolders.clear();
        for (ILPTabBarHolder holder : ILPViewRegistry.instance().getViewMediator().getHolders()) {
            AndroidTabBarHolder androidTabBarHolder = (AndroidTabBarHolder) holder;
            if (androidTabBarHolder.isActive()) {
                androidTabBarHolders.add(androidTabBarHolder);
            }
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                courseTocAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initHeaderIcon() {
        ImageView closeMenuIcon = (ImageView) view.findViewById(R.id.menu_toc_options);
        // The header icon bitmap is loaded from the application config by its image key, and a
        // click on it closes the left drawer.
        closeMenuIcon.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/mainContent_phone.png").getObject());
        closeMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLeftNavigationDrawer();
            }
        });
    }

    protected final void closeLeftNavigationDrawer() {
        eventBroker.send("closeLeftMenu");
    }

    @Override
    public void onDestroy() {

        // The debounce window is reset so removal is not skipped here.
        // Nulling the broker makes a second unregister a no-op.
        clickTime = 0;
        removeCurrentSubmenu();

        super.onDestroy();
        if (eventBroker != null) {
            eventBroker.unregisterAll(eventHandlers);
            eventBroker = null;
        }


    }
}
