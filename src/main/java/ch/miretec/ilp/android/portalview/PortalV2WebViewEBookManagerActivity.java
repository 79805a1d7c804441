/*
 * Builds the main screen for either a tablet layout with a sidebar or a phone layout with left and
 * right drawers, then opens the current e-book or the portal. createView loads the course state
 * first, subscribes to events, builds the perspectives for the chosen layout, and finally
 * navigates. Events from the broker drive the phone drawers, the toolbar title and which options
 * menu is chosen, using the shared fields currentView, phoneMenuFragment and
 * previousPhoneMenuFragment. The lifecycle callbacks save user data when the activity stops and
 * route the results of authentication and file picking.
 */
package ch.miretec.ilp.android.portalview;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.auth.AndroidAuthenticationService;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.config.AndroidCatalogPerspectiveBuilder;
import ch.miretec.ilp.android.config.AndroidV2BaseActivity;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.config.SplitViewFragment;
import ch.miretec.ilp.android.config.phone.CourseTocFragment;
import ch.miretec.ilp.android.config.phone.ILPAbstractPhoneMenu;
import ch.miretec.ilp.android.config.phone.ILPEbookPhoneMenu;
import ch.miretec.ilp.android.config.phone.ILPPortalPhoneMenu;
import ch.miretec.ilp.android.config.phone.ILPScenarioPhoneMenu;
import ch.miretec.ilp.android.config.phone.ILPSharingPhoneMenu;
import ch.miretec.ilp.android.config.phone.PhoneFullscreenFragment;
import ch.miretec.ilp.android.detailview.fragments.GlobalSearchViewFragment;
import ch.miretec.ilp.android.detailview.fragments.LMSWebViewFragment;
import ch.miretec.ilp.android.detailview.fragments.ScenarioViewFragment;
import ch.miretec.ilp.android.detailview.fragments.SharingViewFragment;
import ch.miretec.ilp.android.detailview.fragments.WebViewFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.GlobalSearchViewPhoneFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.ScenarioViewPhoneFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.SharingViewPhoneFragment;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewFragment;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewPhoneFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPTabBarHolder;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base activity for the portal and e-book screens; it also acts as its own
 * presentation-style callback, passing this to buildPerspectiveFromCatalog.
 */
public abstract class PortalV2WebViewEBookManagerActivity extends AndroidV2BaseActivity implements AndroidV2BaseActivity.ILPPresentationStyleInterface {

    private static ILogger logger = ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class);

    /**
     * True only when at least one selected course exists and the user is logged in; set in
     * createView and passed to the table-of-contents fragment in the phone layout.
     */
    private boolean hasCoursesLoaded;

    /**
     * Both drawer fields are looked up from the same R.id.drawer_layout view, so the left and
     * right panels are told apart only by the Gravity passed to open and close.
     */
    private DrawerLayout drawerLeft;
    private DrawerLayout drawerRight;

    ImageButton menuLeft;
    ImageButton menuRight;

    /**
     * Last view id reported by a masterViewChanged event; the e-book menu uses it to choose its
     * exercise or resource mode.
     */
    private String currentView;

    /**
     * phoneMenuFragment is the menu chosen for the active perspective, while
     * previousPhoneMenuFragment is the one attached to the right drawer; comparing their classes
     * decides whether to replace or just redraw.
     */
    private ILPAbstractPhoneMenu phoneMenuFragment;
    private ILPAbstractPhoneMenu previousPhoneMenuFragment;


    @Override
    public void createView() {
        logger.info("################################################################################");
        logger.info("--------------------------------------------------------------------------------");
        logger.info("----------------------------- CREATE VIEW --------------------------------------");
        logger.info("--------------------------------------------------------------------------------");
        logger.info("################################################################################");

        ((AndroidResourceHelper) ILPBaseRegistry.instance().getResourceHelper()).setCurrentActivity(this);
        // Remote WebView debugging is enabled only when the app is built with the debuggable flag.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // perspectiveBuilder must be set before hookToEvents and the init methods, because both
        // use it.
        perspectiveBuilder = (AndroidCatalogPerspectiveBuilder) ILPViewRegistry.instance().getViewMediator().getPerspectiveBuilder();
        hasCoursesLoaded = false;
        // If fetching courses throws, hasCoursesLoaded stays false and startup falls back to the
        // portal.
        try {
            List<ILPCourseDef> courses = ILPCourseManager.instance().fetchCoursesSelectedOrderedByTab();
            if (courses != null && courses.size() > 0) {
                if (ILPBookSettingsHelper.instance().isLoggedIn()) {
                    hasCoursesLoaded = true;
                } else {
                    hasCoursesLoaded = false;
                }
            } else {
                hasCoursesLoaded = false;
            }
        } catch (PersistenceException e) {
            ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class).error("Could not detect courses loaded", e);
        }

        // Subscriptions come before building the view, so events raised while the perspectives are
        // built can reach the handler.
        hookToEvents();
        if(ILPSettingsHelper.instance().isSimpleUI())
            initPhoneView();
        else
            initTabletView();

        // When the startup.jump.to.portal config flag is set, the portal opens even if courses are
        // loaded.
        boolean forcePortal = ApplicationConfig.instance().getBoolean("ILPView.startup.jump.to.portal");
        if(hasCoursesLoaded && !forcePortal){
            ILPViewRegistry.instance().getViewMediator().navigateToCurrentEBook();
            //handle application url
            if(getIntent() != null && getIntent().getExtras() != null){
                // An application URL passed in the launch extras is handled only after the current
                // e-book is shown, and only if it starts with the full app URL scheme; any other
                // value is ignored.
                String appUrl = getIntent().getExtras().getString("applicationUrl");
                String appUrlScheme = ILPBookSettingsHelper.instance().applicationUrlSchemeComplete();
                if(appUrl != null && appUrl.startsWith(appUrlScheme)){
                    ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(appUrl, true);
                }

            }
        }
        else
            ILPViewRegistry.instance().getViewMediator().navigateToPortal();

    }

    private void initTabletView() {
        // The sidebar layout is inflated into the sideBarContent container before addSideBarLogo
        // runs, because the logo view is found inside the inflated sidebar.
        setContentView(R.layout.portal_manager);
        LinearLayout content = (LinearLayout) findViewById(R.id.sideBarContent);
        LayoutInflater vi = (LayoutInflater) this.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.sidebar, null);
        content.addView(v);

        addSideBarLogo();

        // Tablet fragment classes are used here; initPhoneView passes the phone variants in the
        // same order.
        perspectiveBuilder.buildPerspectiveFromCatalog(PortalV2WebViewFragment.class, SplitViewFragment.class,
                WebViewFragment.class, GlobalSearchViewFragment.class, SharingViewFragment.class, LMSWebViewFragment.class, ScenarioViewFragment.class, this);
        hideSplashScreen();

        logger.info("################################################################################");
        logger.info("--------------------------------------------------------------------------------");
        logger.info("------------- VIEW CREATED --> HIDE SPLASHSCREEN -------------------------------");
        logger.info("--------------------------------------------------------------------------------");
        logger.info("################################################################################");
    }

    private void addSideBarLogo() {
        ImageView iv = (ImageView) findViewById(R.id.sideBarLogo);
        String imageKey = ApplicationConfig.instance().stringForKey_defaultValue("ILPView.image.sidebar.logo.icon", "");
        Bitmap icon = (Bitmap) ApplicationConfig.instance().getUIImageForKey(imageKey).getObject();
        // The logo is shown only if a config key is set and the image resolves to a bitmap;
        // otherwise the view stays in the layout but is made invisible.
        if (StringUtils.isNotBlank(imageKey) && icon != null) {
            iv.setImageBitmap(icon);
            int iconWidth = icon.getWidth();
            int iconHeight = icon.getHeight();
            //scale the icon size by the display density
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            float dp = displayMetrics.density;
            // Size is scaled by density and rounded by adding 0.5 before truncating; for example a
            // 45 px icon at density 1.5 gives 67.5 + 0.5 = 68.
            int width = (int) (iconWidth * dp + 0.5f);
            int height = (int) (iconHeight * dp + 0.5f);

            // Logo is pinned to the bottom centre of its parent with a 15 px bottom margin.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, 0, 0, 15);
            iv.setLayoutParams(params);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
    }
	
	
	@Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
		
		return super.onPreparePanel(featureId, view, menu);
    }
	
	
	@Override
    public void onPrepareNavigateUpTaskStack(TaskStackBuilder builder) {
		super.onPrepareNavigateUpTaskStack(builder);
		
    }
    
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	    	
    	return super.onMenuOpened(featureId, menu);
    }


    //todo put this in a simple ui specific activity
    private void initPhoneView() {
        // Phone layout built in this order: perspectives, left table-of-contents drawer, drawer
        // and button wiring, then hiding the splash screen.
        setContentView(R.layout.phone_view_drawer);

        perspectiveBuilder.buildPerspectiveFromCatalog(PortalV2WebViewPhoneFragment.class, PhoneFullscreenFragment.class,
                WebViewFragment.class, GlobalSearchViewPhoneFragment.class, SharingViewPhoneFragment.class, LMSWebViewFragment.class, ScenarioViewPhoneFragment.class, this);

        CourseTocFragment tocFragment = CourseTocFragment.getInstance();
        Bundle b = new Bundle();
        // The table-of-contents fragment always gets hasCoursesLoaded, and it gets the course id
        // and reference only when courses are loaded and a current e-book holder exists.
        b.putBoolean("hasCoursesLoaded", hasCoursesLoaded);
        if (hasCoursesLoaded) {
            ILPTabBarHolder holder = ILPViewRegistry.instance().getViewMediator().currentEbookHolder();
            if (holder != null) {
                b.putString("courseId", holder.getCourseId());
                b.putString("courseReference", holder.getCourseReference());
            }

        }
        tocFragment.setArguments(b);
        FragmentManager fm = getFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		tx.add(R.id.navigation_drawer, tocFragment);
		// executePendingTransactions runs the add right away, so the drawer contents are attached
		// before the drawer views are looked up below.
		tx.commitAllowingStateLoss();
		fm.executePendingTransactions();
        drawerLeft = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A transparent scrim stops the content behind an open drawer from being dimmed.
        drawerLeft.setScrimColor(getResources().getColor(android.R.color.transparent));
        drawerRight = (DrawerLayout) findViewById(R.id.drawer_layout);

        menuLeft = (ImageButton) findViewById(R.id.menuLeftButton);
        Bitmap imageMenu = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/mainContent_phone.png").getObject();
        menuLeft.setImageBitmap(imageMenu);
        menuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The left drawer does not open while the onboarding wizard is active.
                if(!ILPViewRegistry.instance().getViewMediator().isOnboardingWizardActive()) {
                    drawerLeft.openDrawer(Gravity.LEFT);
                }
            }
        });

        try {
            // Header icon id comes from the masterview R class; any failure to find or wire it is
            // logged and the phone view still finishes building.
            ImageView headerIcon = (ImageView) findViewById(ch.miretec.ilp.android.masterview.R.id.header_icon);
            if(headerIcon != null){
                headerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(drawerLeft.isDrawerOpen(Gravity.LEFT)){
                                drawerLeft.closeDrawer(Gravity.LEFT);
                            }
                        } catch (Exception e) {
                            ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class).error("Could not close left drawer nav on header icon click", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class).error("Could not get header icon for left drawer nav", e);
        }

        menuRight = (ImageButton) findViewById(R.id.phone_menu_button);
        Bitmap imageMenuRight = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/phone/options_phone.png").getObject();
        menuRight.setImageBitmap(imageMenuRight);

        menuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap picks a fresh menu for the active perspective first, so the right
                // drawer follows perspective changes.
                selectPhoneMenuFragment();
                onPhoneMenuClick();
            }
        });

        hideSplashScreen();
    }

    private void onPhoneMenuClick(){
        // If no menu was chosen yet, it is picked now; perspectives that map to null leave it
        // null, and then the drawer is not opened.
        if(phoneMenuFragment == null){
            selectPhoneMenuFragment();
        }
        if(phoneMenuFragment != null){

            // A new menu is attached only when its class differs from the attached one; otherwise
            // the new instance is discarded and the attached fragment redraws its options.
            if(previousPhoneMenuFragment == null || !previousPhoneMenuFragment.getClass().equals(phoneMenuFragment.getClass())){
                FragmentManager fm = getFragmentManager();
                FragmentTransaction tx = fm.beginTransaction();
                tx.replace(R.id.navigation_drawer_right, phoneMenuFragment);
                tx.commitAllowingStateLoss();
                fm.executePendingTransactions();
                previousPhoneMenuFragment = phoneMenuFragment;
            }
            else{
                previousPhoneMenuFragment.redrawOptions();
            }
            // Right drawer opens in both branches, after the fragment is in place.
            drawerRight.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Maps the active perspective id to a right-hand menu; Settings, WebPage, GlobalSearch and LMS
     * get none, and any id not listed is treated as an e-book.
     */
    private void selectPhoneMenuFragment(){
        String perspectiveId = ILPViewRegistry.instance().getActivePerspectiveId();
        switch (perspectiveId){
            case "Scenario":
                phoneMenuFragment = new ILPScenarioPhoneMenu();
                break;
            case "Portal":
                phoneMenuFragment = new ILPPortalPhoneMenu();
                break;
            case "Settings":
                phoneMenuFragment = null;
                break;
            case "sharing":
                phoneMenuFragment = new ILPSharingPhoneMenu();
                break;
            case "WebPage":
                phoneMenuFragment = null;
                break;
            case "GlobalSearch":
                phoneMenuFragment = null;
                break;
            case "LMS":
                phoneMenuFragment = null;
                break;
            default:
                // With the right menu disabled by config, the button is hidden and
                // phoneMenuFragment keeps whatever value it had before.
                if(ApplicationConfig.instance().getBoolean("ILPView.simpleui.right.menu.disabled", false)){
                    menuRight.setVisibility(View.INVISIBLE);
                }
                else {
                    ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class).debug("No perspective found with " + perspectiveId + ", take ebook menu");
                    phoneMenuFragment = new ILPEbookPhoneMenu();
                    Bundle b = new Bundle();
                    // The e-book menu gets arguments only for the exercises and resources master
                    // views; for any other view, or none yet, it uses its default mode.
                    if(currentView == null){
                        //not managed, use normal menu
                    }
                    else if(currentView.equals("MASTER_VIEW_EXERCISES_ID")){
                        b.putBoolean("loadExercise", true);
                        phoneMenuFragment.setArguments(b);
                    }
                    else if(currentView.equals("MASTER_VIEW_RESOURCES_ID")){
                        b.putBoolean("loadResources", true);
                        phoneMenuFragment.setArguments(b);
                    }
                }
        }

        // Logged for each perspective mapped to null as well as for a missing mapping.
        if(phoneMenuFragment == null){
            ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class).error("Could not determine phone menu fragment!");
        }
    }

    /**
     * Clearing both fields makes the next menu tap build and attach a new fragment, since
     * onPhoneMenuClick then finds no previous class to match.
     */
    private void recreateEbookMenu(){
        if(phoneMenuFragment != null) {
            phoneMenuFragment.removeCurrentSubmenu();
        }
        phoneMenuFragment = null;
        previousPhoneMenuFragment = null;
    }

    private void toggleRightMenu(String newPerspectiveId) {
        boolean disableByDefault = ApplicationConfig.instance().getBoolean("ILPView.simpleui.right.menu.disabled", false);
        // GlobalSearch, WebPage and LMS always hide the button; when the config disables the menu,
        // only Portal, Settings and sharing keep it, so any other id, such as an e-book
        // perspective, hides it.
        if (StringUtils.equalsAny(newPerspectiveId, "GlobalSearch", "WebPage", "LMS")) {
            showRightMenuButton(false);
        }else if(disableByDefault && !StringUtils.equalsAny(newPerspectiveId, "Portal", "Settings", "sharing", "LMS", "GlobalSearch", "WebPage")){
            showRightMenuButton(false);
        }
        else {
            showRightMenuButton(true);
        }
    }

    private void showRightMenuButton(boolean show) {
        ImageButton rightMenuBtn = (ImageButton) findViewById(R.id.phone_menu_button);
        if (show) {
            rightMenuBtn.setVisibility(View.VISIBLE);
        } else {
            rightMenuBtn.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Crash and update checks run once the activity has been fully created.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        checkForCrashes();
        checkForUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        // User data is saved on stop unless e-test mode is on, there is no view mediator, or
        // synchronization was temporarily disabled.
        super.onStop();
        try {
            if (!ILPBookRegistry.instance().isInETestMode() && ILPViewRegistry.instance().getViewMediator() != null) {
                if(ILPBaseRegistry.instance().isTemporaryDisableSynchronize()){
                    //synchronization is temporarily disabled, so user data is not saved
                }
                else {
                    ILPViewRegistry.instance().getViewMediator().saveUserDataOfAllCoursesOnApplicationExit();
                }

            }
        } catch (Exception e) {
            ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class).error("Could not save user data of all courses on application exit, reason: ", e);
        }
        finally {
           // The temporary sync block is cleared in finally, even if saving failed, so it
           // suppresses at most one save on stop.
           try{
               if(ILPBaseRegistry.instance().isTemporaryDisableSynchronize()){
                   ILPBaseRegistry.instance().setTemporaryDisableSynchronize(false);
               }
           } catch (Exception e) {
               ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class).error("Could not reset temporary disable synchronize flag", e);
           }
        }
    }

    /**
     * Rebuilds the perspectives with the tablet fragment classes and then re-marks the active tab
     * bar item as selected.
     */
    protected void rebuildSidebar() {
        perspectiveBuilder.buildPerspectiveFromCatalog(PortalV2WebViewFragment.class, SplitViewFragment.class, WebViewFragment.class, GlobalSearchViewFragment.class, SharingViewFragment.class, LMSWebViewFragment.class, ScenarioViewFragment.class, this);
        //select rerender
        String perspectiveId;
        // Without an active perspective the Portal tab is selected.
        if (ILPViewRegistry.instance().getActivePerspectiveId() != null) {
            perspectiveId = ILPViewRegistry.instance().getActivePerspectiveId();
        } else {
            perspectiveId = "Portal";
        }

        // The holder is cast to AndroidTabBarHolder, so holderWithPerspectiveId must return that
        // type for this id.
        ILPTabBarHolder holder = ILPViewRegistry.instance().getViewMediator().holderWithPerspectiveId(perspectiveId);
        ILPViewRegistry.instance().getPerspectiveHelper().deselectAllTabbarItems();
        ((AndroidTabBarHolder) holder).selectImageView();
    }

    protected void hookToEvents() {


        // One handler serves every subscribed topic and branches on the topic string, so a topic
        // name must match its subscription below exactly, including "toolbarTitleCahnged".
        EventHandler eventHandler = new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                if (event.getTopic().equals("cloudSyncStateChanged")) {
                    ILPCloudTypes.CloudState state = (ILPCloudTypes.CloudState) event.getProperty("state");
                    if (state != null) {
                        perspectiveBuilder.processCloudStateEvent(state);
                    }

                } else if (event.getTopic().equals("courseOrderChanged")) {
                    handleTabBarReOrdering();
                } else if (event.getTopic().equals("issueChanged")) {
                    ILPIssueDef issue = (ILPIssueDef) event.getProperty("issue");
                } else if (event.getTopic().equals("closeRightMenu")) {
                    drawerRight.closeDrawer(Gravity.RIGHT);
                } else if (event.getTopic().equals("closeLeftMenu")) {
                    drawerLeft.closeDrawer(Gravity.LEFT);
                } else if (event.getTopic().equals("menuSearch")) {
                    // The search menu always uses a new e-book menu; clearing the previous
                    // fragment forces it to be attached before the search submenu opens.
                    previousPhoneMenuFragment = null;
                    phoneMenuFragment = new ILPEbookPhoneMenu();
                    onPhoneMenuClick();
                    String performer = (String) event.getProperty("text");
                    ((ILPEbookPhoneMenu) phoneMenuFragment).openSearchSubMenu(performer);
                } else if (event.getTopic().equals("toolbarTitleCahnged")) {
                    String performer = (String) event.getProperty("title");
                    setToolbarTitle(performer);
                } else if (event.getTopic().equals("tabActivated")) {
                    recreateEbookMenu();
                } else if (event.getTopic().equals("perspectiveIdChanged")) {
                    String newPerspectiveId = (String) event.getProperty("id");
                    toggleRightMenu(newPerspectiveId);
                } else if (event.getTopic().equals("masterViewChanged")) {
                    String containedView = (String) event.getProperty("view");
                    // The menu is re-chosen only when the reported view actually changes, so
                    // repeated events for the same view are ignored.
                    if(!containedView.equals(currentView)){
                        currentView = containedView;
                        selectPhoneMenuFragment();
                    }
                }
            }
        };

        // eventBroker comes from the base class; if it is null nothing is subscribed and only a
        // warning is logged.
        if (eventBroker != null) {
            eventBroker.subscribe("cloudSyncStateChanged", eventHandler);
            eventBroker.subscribe("courseOrderChanged", eventHandler);
            eventBroker.subscribe("issueChanged", eventHandler);
            eventBroker.subscribe("masterViewChanged", eventHandler);
            // Drawer, toolbar, tab and perspective topics are subscribed only when simple UI is
            // both set and on, the case in which the drawer fields are initialised.
            if (ILPSettingsHelper.instance().isSimpleUISet() && ILPSettingsHelper.instance().isSimpleUI()) {
                eventBroker.subscribe("closeRightMenu", eventHandler);
                eventBroker.subscribe("closeLeftMenu", eventHandler);
                eventBroker.subscribe("toolbarTitleCahnged", eventHandler);
                eventBroker.subscribe("tabActivated", eventHandler);
                eventBroker.subscribe("perspectiveIdChanged", eventHandler);
                eventBroker.subscribe("menuSearch", eventHandler);
            }
        } else {
            ILPLogManager.getLogger(PortalV2WebViewEBookManagerActivity.class).warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        // The handler is stored in the inherited eventHandlers list even when no subscription
        // happened.
        eventHandlers.add(eventHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are routed by the request code the activity was started with.
        if (requestCode == AndroidAuthenticationService.RequestCode_AUTH) {
            ((AndroidAuthenticationService) ILPBookRegistry.instance().getAuthenticationService()).handleIntent(data);
        } else if (requestCode == AndroidResourceHelper.REQUEST_PICK_FILE) {
            // Every file-pick result reaches the picker callback, whatever the result code.
            handleFilePickIntent(data);
        }
    }

    /**
     * A picked file is copied to external storage and its returned path goes to onSuccess; missing
     * intent or data calls onFailure.
     */
    private void handleFilePickIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            String selectedFile = ((AndroidResourceHelper) ILPBaseRegistry.instance().getResourceHelper()).copyFileToExternalStorage(intent.getData());
            ILPBookRegistry.instance().getFilePickerContext().getCallback().onSuccess(selectedFile);
        } else {
            ILPBookRegistry.instance().getFilePickerContext().getCallback().onFailure();
        }
    }

    /**
     * Does nothing if the layout has no issue_title view.
     */
    private void setToolbarTitle(String title){
        TextView t = (TextView) findViewById(R.id.issue_title);
        if(t != null){
            t.setText(title);
        }
    }
}
