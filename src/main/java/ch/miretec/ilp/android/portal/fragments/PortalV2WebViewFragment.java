/*
 * Hosts the portal web view behind a toolbar of image buttons for download, notifications, help,
 * feedback, about and settings, and drives two view controllers, portal and notification, that
 * share one web view. onAttach keeps the activity and onCreateView builds the toolbar, browser and
 * controllers, in that order, before the event handler or any click can reach them. Toolbar clicks
 * and broker events first reset every button to its off image and unselected state, then highlight
 * one button and call the portal controller, mostly on a freshly started thread. Every page load
 * must be approved by both controllers. Settings is not a controller page but a child fragment
 * laid over the web view and removed again on every tab switch.
 */
package ch.miretec.ilp.android.portal.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewPortalV2;
import ch.miretec.ilp.base.fo.UIWebViewPortalV2Impl;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.messaging.ILPNotificationDelegate;
import ch.miretec.ilp.vc.messaging.ILPNotificationViewController;
import ch.miretec.ilp.vc.messaging.ILPUpdateCommand;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class PortalV2WebViewFragment extends AbstractBrowserViewFragment implements ILPNotificationDelegate {


    /**
     * One logger shared by all instances of this fragment.
     */
    private static ILogger logger = ILPLogManager.getLogger(PortalV2WebViewFragment.class);
    /**
     * Created in onCreateView; the event handler, click listeners and load checks all dereference
     * it, so they rely on onCreateView having run first.
     */
    private ILPPortalV2ViewController portalViewController;
    /**
     * Bound to the same web view as the portal controller and consulted second when deciding
     * whether a page may load.
     */
    private ILPNotificationViewController notificationViewController;
    /**
     * Captured in onAttach; the settings fragment transactions and the UI-thread fallback in
     * handleUserNotLoggedInNavigation need it.
     */
    protected Activity activity ;
    /**
     * A new instance is made on each onCreateView; it is added into R.id.webViewFrame and taken
     * out again by deselectItems.
     */
    protected PortalSettingsFragment settingFragment;
    private ImageButton downloadButton;
    /**
     * Set to null in createToolbar when notifications are disabled in the config, which is why the
     * image and visibility helpers check for null.
     */
    private ImageButton notificationButton;
    private ImageButton helpButton;
    private ImageButton feedbackButton;
    private ImageButton aboutButton;
    private ImageButton settingsButton;

    /**
     * Written by checkForUnreadNotifications and read by configureNotificationItemImage to pick
     * the "new" icon pair over the plain one.
     */
    private boolean notificationsShowUnreadIcon = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    protected void hookToEvents() {
        // A single handler serves every subscribed topic and dispatches on the topic string; a
        // topic that matches no branch below, such as refreshNotifications or handleCommand, ends
        // without any action.
        EventHandler eventHandler = new EventHandler(){

            @Override
            public void handleEvent(Event ev) {
               if(ev.getTopic() == null) {
                   return;
               }
               if(ev.getTopic().equals("handleCommand")) {
                   return;
			   }
               // Only acts when the "view" property is "settingsFragment": a "hide" of true
               // removes the panel, while a missing or false "hide" adds it. No return follows,
               // but none of the later topic checks can match this topic.
               if(ev.getTopic().equals("changeSelectedView")){
                   if (ev.getProperties().containsKey("view") && "settingsFragment".equals(ev.getProperty("view"))) {
                       Boolean hide = (Boolean) ev.getProperty("hide");

                       if (hide != null && hide.booleanValue()) {
                           removeSettingsFragment();
                       } else {
                           addSettingsFragment();
                       }
                   }
               }
               // The "request" property is parsed as a URL string and handed to the portal
               // controller as a request; a string that cannot be parsed is logged and dropped.
               if(ev.getTopic().equals("executeRequest")){
                   try {
                       String urlString = (String) ev.getProperty("request");
                       URL url = new URL(urlString);
                       NSURLRequest request =  NSURLRequest.requestWithURL(url);
                       portalViewController.executeRequest(request);
                   }catch(MalformedURLException ex){
                       logger.error("Could not parse URL to execute portal request: "+ev.getTopic(), ex);
                   }
                   return;
				}
				if("portalLoadCourses".equals(ev.getTopic())){
                    navigateToDownload();
                    return;
				}
                if("navigateToHelp".equals(ev.getTopic())){
                    navigateToHelp();
                    return;
                }
                if("navigateToFeedback".equals(ev.getTopic())){
                    navigateToFeedback();
                    return;
                }
               if("navigateToDiagnosticTool".equals(ev.getTopic())){
                   navigateToDiagnosticTool();
                   return;
               }
               // Redrawing the icon touches views, so the work is posted to the UI thread through
               // the view mediator rather than done on the thread delivering the event.
               if("updateNotificationIcon".equals(ev.getTopic())){
                   ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                       @Override
                       public void run() {
                           PortalV2WebViewFragment.this.updateNotificationIcons(false);
                       }
                   });

                   return;
               }
            }
        };
        // eventBroker comes from the base class; when it is null nothing is subscribed, so none of
        // the topic branches above will ever fire for this instance.
        if(eventBroker != null) {
            eventBroker.subscribe("handleCommand", eventHandler);
            eventBroker.subscribe("changeSelectedView", eventHandler);
            eventBroker.subscribe("portalLoadCourses", eventHandler);
            eventBroker.subscribe("executeRequest", eventHandler);
            eventBroker.subscribe("navigateToHelp", eventHandler);
            eventBroker.subscribe("navigateToFeedback", eventHandler);
            eventBroker.subscribe("updateNotificationIcon", eventHandler);
            eventBroker.subscribe("refreshNotifications", eventHandler);
            eventBroker.subscribe("navigateToDiagnosticTool", eventHandler);

        }
        else{
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
	}

    @Override
    public void updateNotificationIcons(boolean refresh) {

        // Recounts unread messages from the database and then draws the unselected image; the
        // refresh argument is not used, and the icon is drawn as unselected even if the
        // notification tab is the current one.
        checkForUnreadNotifications();
        configureNotificationItemImage(false);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order of these steps matters: createToolbar looks up buttons in the inflated view,
        // createBrowser must run before getWebView is handed to the controllers, and the
        // controllers must exist before the event hooks and location listener can forward to them.
        view =  inflater.inflate(getLayoutResourceId(), container, false);
        this.settingFragment = new PortalSettingsFragment();
        createToolbar();
        ExtendedWebView webView = (ExtendedWebView)view.findViewById(R.id.webViewContent);
        createBrowser(webView);
        // Both controllers receive the same UIWebViewPortalV2 wrapper; the notification controller
        // also gets this fragment twice, as its host and as its delegate.
        portalViewController = ILPViewRegistry.instance().getViewControllerFactory().createPortalV2ViewController(getWebView(),this);
        notificationViewController = ILPViewRegistry.instance().getViewControllerFactory().createNotificationViewController(getWebView(), this, this);
        addLocationListener(webView);
        hookToEvents();
        addContextMenu(view, webView );
        configureForCurrentModel();
        getWebView().setText("", true);

        return view;
    }

    /**
     * Subclasses can supply another layout, which must still contain every id looked up in this
     * class, such as the toolbar buttons, mandantLogo, webViewContent and webViewFrame.
     */
    protected int getLayoutResourceId(){
        return R.layout.portalv2;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first page is chosen off the UI thread: a logged-in user goes straight to the
        // download tab, otherwise handleUserNotLoggedInNavigation picks between login and
        // onboarding.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if(ILPBookSettingsHelper.instance().isLoggedIn()) {
                    portalViewController.navigateToDownload();
                }else{
                    handleUserNotLoggedInNavigation();
                }

            }
        };
        new Thread(run).start();

    }

    /**
     * With the onboarding flag off, login is shown. With it on, a null or empty profile list
     * starts the onboarding wizard and any other list shows login; for example, flag true with
     * zero profiles opens the wizard start page.
     */
    protected void handleUserNotLoggedInNavigation(){
        try{
            boolean onboardingEnabled = ApplicationConfig.instance().getBoolean("ILPView.wizard.onboarding", false);
            if(!onboardingEnabled) {
                portalViewController.showLogin();
                return;
            }
            List<ILPProfile> profiles = ILPProfileManager.instance().getAllProfiles();
            if(profiles == null || profiles.isEmpty()){
                logger.info("Starting onboarding wizard");
                portalViewController.getOnboardingViewController().navigateToStartingPage();
            }else {
                portalViewController.showLogin();
            }

        }catch(Exception e){
            logger.error("Could not handle userLoggedInNavigation, calling showLogin on portalViewController", e);
            // On any failure the onboarding handler is switched off and the sidebar and toolbar
            // are re-enabled before login is shown; the view changes are posted to the UI thread
            // because this method runs on the thread started in onViewCreated.
            portalViewController.getOnboardingViewController().getHandler().setActive(false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ILPViewRegistry.instance().getPerspectiveHelper().enableSidebar();
                    enableToolbar();
                }
            });
            portalViewController.showLogin();

        }

    }


    /**
     * Looks up all six buttons, shows download as the selected tab, and wires each button's click;
     * the notification button is only wired when its config flag is set.
     */
    protected void createToolbar(){

        downloadButton = (ImageButton)view.findViewById(R.id.downloadBtn);
        notificationButton = (ImageButton)view.findViewById(R.id.notificationBtn);
        helpButton = (ImageButton)view.findViewById(R.id.helpBtn);
        feedbackButton = (ImageButton)view.findViewById(R.id.feedbackBtn);
        aboutButton = (ImageButton)view.findViewById(R.id.aboutBtn);
        settingsButton = (ImageButton) view.findViewById(R.id.settingsBtn);

        configureDownloadItemImage(true);

        // While the onboarding wizard is active the download button reloads the current wizard
        // question instead of opening the download page; navigateToDownload applies its own
        // processing check.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(portalViewController.getOnboardingViewController().isWizardActive()){
                    navigateToOnboarding();
                }else {
                    navigateToDownload();
                }
            }
        });


        // With the flag off the button is hidden and its field is nulled, so every later helper
        // that checks for null skips notifications entirely.
        if(ApplicationConfig.instance().getBoolean("ILPView.portal.notification", false)) {
            checkForUnreadNotifications();
            configureNotificationItemImage(false);
            notificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Taps are ignored while the controller is busy or when the button is already
                    // selected, so tapping the current tab does not reload it; help, feedback,
                    // about and settings use the same guard.
                    if (portalViewController.isProcessing() || notificationButton.isSelected()) {
                        return;
                    }
                    deselectItems();
                    configureNotificationItemImage(true);
                    notificationButton.setSelected(true);
                    // Unlike the navigateTo methods, these click handlers call the controller
                    // directly on the UI thread rather than on a new thread.
                    notificationViewController.navigateToOverview(false);
                }
            });
        }else{
            notificationButton.setVisibility(View.GONE);
            notificationButton = null;
        }


        configureHelpItemImage(false);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (portalViewController.isProcessing() || helpButton.isSelected()) {
                    return;
                }
                deselectItems();
                configureHelpItemImage(true);
                helpButton.setSelected(true);
                portalViewController.navigateToHelp();
            }
        });

        configureFeedbackItemImage(false);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (portalViewController.isProcessing() || feedbackButton.isSelected()) {
                    return;
                }
                deselectItems();
                configureFeedbackItemImage(true);
                feedbackButton.setSelected(true);
                // The click passes true here, while the event and delegate path through
                // navigateToFeedback passes false to the same controller method.
                portalViewController.navigateToFeedback(true);
            }
        });

        configureAboutItemImage(false);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (portalViewController.isProcessing() || aboutButton.isSelected()) {
                    return;
                }
                deselectItems();
                configureAboutItemImage(true);
                aboutButton.setSelected(true);
                portalViewController.navigateToAbout();
            }
        });

        configureSettingsItemImage(false);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (portalViewController.isProcessing() || settingsButton.isSelected() || settingsButton.isSelected()) {
                    return;
                }
                deselectItems();
                configureSettingsItemImage(true);
                settingsButton.setSelected(true);
                // Settings does not change the controller page; it only lays the settings fragment
                // over the web view, and the next deselectItems removes it again.
                addSettingsFragment();
            }
        });
        changeAgentLogo();

    }


    /**
     * With the logo flag on and a logo present, the view is made visible and given the bitmap;
     * with the flag off it is hidden; with the flag on but no logo the layout's own visibility
     * stays. Any exception, including a failed Bitmap cast, is only logged.
     */
    protected void changeAgentLogo()
    {
        try {
            ImageView mandantLogo = (ImageView)view.findViewById(R.id.mandantLogo);

            if (ApplicationConfig.instance().getBoolean("ILPView.image.toolbar.mandant.logo", false)) {

                UIImage logoImage = ILPBookSettingsHelper.instance().logoImage();
                if (logoImage != null) {
                    mandantLogo.setVisibility(View.VISIBLE);
                    Bitmap logoBitmap = (Bitmap) logoImage.getObject();
                    if (mandantLogo != null && logoBitmap != null) {
                        mandantLogo.setImageBitmap(logoBitmap);
                    }
                }
            }
            else {
                mandantLogo.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            logger.error("Could not change agent logo", e);
        }
    }
	/**
	 * Counts incoming messages that are unread and of a content type the notification controller
	 * supports; one or more sets the flag, zero clears it, and a database error leaves the
	 * previous value in place.
	 */
	private void checkForUnreadNotifications(){
		try{

            ILPCourseManager cm = ILPCourseManager.instance();
            long numMessages = cm.countIncomingMessagesWithPresentationStateAndContentTypes(IAMessage.PresentationStatus.PRESENTATION_STATUS_UNREAD,
                    ILPNotificationViewController.supportedNotificationContentTypes);
            if(numMessages > 0L){
                notificationsShowUnreadIcon = true;
            }else{
                notificationsShowUnreadIcon = false;
            }

        }catch(Exception ex){
			logger.error("Could not check number of unread notifications in db", ex);
		}
	}

    /**
     * Returns early while the controller is busy; otherwise the toolbar is updated on the calling
     * thread and the controller call runs on a new thread. The button may be null here when this
     * is reached through an event.
     */
    protected void navigateToDownload(){
        if (portalViewController.isProcessing()) {
            return;
        }

        deselectItems();
        configureDownloadItemImage(true);
        if(downloadButton != null) downloadButton.setSelected(true);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                portalViewController.navigateToDownload();
            }
        };
        new Thread(run).start();
    }

    /**
     * Marks the download tab as current on the controller, so the tab state matches the
     * highlighted icon, and reloads the wizard question on the calling thread without the
     * processing guard.
     */
    private void navigateToOnboarding(){

        deselectItems();
        configureDownloadItemImage(true);
        portalViewController.setCurrentPortalTab(ILPAbstractPortalV2ViewController.PortalV2TabType.PORTAL_TAB_DOWNLOAD);
        portalViewController.getOnboardingViewController().reloadCurrentQuestion();
    }

    /**
     * Reached from refreshLicenses: a logged-in user sees the account overview, anyone else the
     * login page, both on a new thread.
     */
    private void navigateToMyUser(){
        if (portalViewController.isProcessing()) {
            return;
        }

        deselectItems();
        configureDownloadItemImage(true);
        downloadButton.setSelected(true);
        Runnable run = null;
        if(ILPBookSettingsHelper.instance().isLoggedIn()){
            run = new Runnable() {
                @Override
                public void run() {
                    portalViewController.showUserAccountOverview();
                }
            };
        }else{
            run = new Runnable() {
                @Override
                public void run() {
                    portalViewController.showLogin();
                }
            };
        }

        new Thread(run).start();
    }

    protected void navigateToHelp(){
        if(portalViewController.isProcessing()){
            return;
        }

        deselectItems();
        configureHelpItemImage(true);
        if(helpButton != null) helpButton.setSelected(true);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                portalViewController.navigateToHelp();
            }
        };
        new Thread(run).start();
    }

    protected void navigateToFeedback(){
        if(portalViewController.isProcessing()){
            return;
        }
        deselectItems();
        configureFeedbackItemImage(true);
        if(feedbackButton != null) feedbackButton.setSelected(true);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // If the diagnostic wizard is running, feedback means its current question; if
                // reloading that question fails, a new diagnostic session is started from this
                // background thread.
                if(portalViewController.getDitViewController().isWizardActive()){
                    try{
                        portalViewController.getDitViewController().reloadCurrentQuestion();
                    }catch(Exception e){
                        logger.error("Could not reload current question of dit. try to restart dit session", e);
                        navigateToDiagnosticTool();
                    }
                }else {
                    portalViewController.navigateToFeedback(false);
                }
            }
        };
        new Thread(run).start();
    }

    private void navigateToAbout(){
        if(portalViewController.isProcessing()){
            return;
        }
        deselectItems();
        configureAboutItemImage(true);
        aboutButton.setSelected(true);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                portalViewController.navigateToAbout();
            }
        };
        new Thread(run).start();
    }

    /**
     * Does nothing while the controller is busy or the diagnostic tab is already current. With
     * onboarding disabled it sends problem feedback through the view mediator instead; otherwise
     * it highlights the feedback icon and starts a wizard session. Any failure shows the
     * "message.dit.error.start" warning code.
     */
    private void navigateToDiagnosticTool(){
        try{
            if(portalViewController.isProcessing()){
                return;
            }
            if(portalViewController.getCurrentPortalTab().equals(ILPAbstractPortalV2ViewController.PortalV2TabType.PORTAL_TAB_DIAGNOSTIC_TOOL)){
                return;
            }
            boolean onboardingEnabled = ApplicationConfig.instance().getBoolean("ILPView.wizard.onboarding", false);
            if(!onboardingEnabled) {
                ILPViewRegistry.instance().getViewMediator().sendProblemFeedback();
                return;
            }

            deselectItems();
            configureFeedbackItemImage(true);
            portalViewController.getDitViewController().startWizardSession();

        }catch(Exception e){
            logger.error("Could not start wizard session", e);
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.dit.error.start");
        }

    }

    /**
     * Each of these image helpers loads both the on and the off bitmap from the application config
     * on every call, then shows one of them; a null button makes the call a no-op.
     */
    private void configureDownloadItemImage(boolean selected){
        if(downloadButton != null ) {
            Bitmap selectedOnImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_download_on.png").getObject();
            Bitmap selectedOffImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_download_off.png").getObject();
            Bitmap selectedImage = null;
            if (selected) {
                selectedImage = selectedOnImage;
            } else {
                selectedImage = selectedOffImage;
            }
            downloadButton.setImageBitmap(selectedImage);
        }

    }

    /**
     * Four images are possible: the unread flag selects the "new" pair and the argument selects on
     * or off, so a true flag with selected false shows portal_notifcations_new_off.png.
     */
    private void configureNotificationItemImage(boolean selected){
        if(notificationButton != null ) {
            Bitmap selectedOnImage = null;
            Bitmap selectedOffImage = null;
            if(notificationsShowUnreadIcon) {
                selectedOnImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_notifcations_new_on.png").getObject();
                selectedOffImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_notifcations_new_off.png").getObject();
            }else {
                selectedOnImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_notifcations_on.png").getObject();
                selectedOffImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_notifcations_off.png").getObject();
            }
            Bitmap selectedImage = null;
            if (selected) {
                selectedImage = selectedOnImage;
            } else {
                selectedImage = selectedOffImage;
            }
            notificationButton.setImageBitmap(selectedImage);
        }

    }


    private void configureHelpItemImage(boolean selected){
        if(helpButton != null ) {
            Bitmap selectedOnImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_help_on.png").getObject();
            Bitmap selectedOffImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_help_off.png").getObject();
            Bitmap selectedImage = null;
            if (selected) {
                selectedImage = selectedOnImage;
            } else {
                selectedImage = selectedOffImage;
            }
            helpButton.setImageBitmap(selectedImage);
        }

    }

    private void configureFeedbackItemImage(boolean selected){
        if(feedbackButton != null ) {
            Bitmap selectedOnImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_feedback_on.png").getObject();
            Bitmap selectedOffImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_feedback_off.png").getObject();
            Bitmap selectedImage = null;
            if (selected) {
                selectedImage = selectedOnImage;
            } else {
                selectedImage = selectedOffImage;
            }
            feedbackButton.setImageBitmap(selectedImage);
        }

    }

    private void configureAboutItemImage(boolean selected){
        if(aboutButton != null ) {
            Bitmap selectedOnImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_about_on.png").getObject();
            Bitmap selectedOffImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_about_off.png").getObject();
            Bitmap selectedImage = null;
            if (selected) {
                selectedImage = selectedOnImage;
            } else {
                selectedImage = selectedOffImage;
            }
            aboutButton.setImageBitmap(selectedImage);
        }

    }

    private void configureSettingsItemImage(boolean selected){
        if(settingsButton != null ) {
            Bitmap selectedOnImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_settings_on.png").getObject();
            Bitmap selectedOffImage = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/portalV2/portal_settings_off.png").getObject();
            Bitmap selectedImage = null;
            if (selected) {
                selectedImage = selectedOnImage;
            } else {
                selectedImage = selectedOffImage;
            }
            settingsButton.setImageBitmap(selectedImage);
        }

    }


    /**
     * Every tab switch goes through here so that at most one button is highlighted afterwards; it
     * also takes down the settings panel, which is why leaving settings needs no separate step.
     */
    private void deselectItems(){
        configureDownloadItemImage(false);
        configureNotificationItemImage(false);
        configureHelpItemImage(false);
        configureFeedbackItemImage(false);
        configureAboutItemImage(false);
        configureSettingsItemImage(false);
        if(downloadButton != null) downloadButton.setSelected(false);
        if(notificationButton != null) notificationButton.setSelected(false);
        if(downloadButton != null) helpButton.setSelected(false);
        if(feedbackButton != null) feedbackButton.setSelected(false);
        if(aboutButton != null) aboutButton.setSelected(false);
        if(settingsButton != null) settingsButton.setSelected(false);
        removeSettingsFragment();
    }

    @Override
    protected boolean doShouldStartLoadWithRequest(NSURLRequest request){
        boolean result = true;
        result = portalViewController.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, null);
        if(result) {
            result = notificationViewController.webView_shouldStartLoadWithRequest_navigationType(getWebView(), request, null);
        }
        return result;
    }

    @Override
    public void changeDelegateSize() {

    }

    @Override
    public UIWebViewPortalV2 getWebView(){
        // The cast holds because createWebViewAdapter below always produces a
        // UIWebViewPortalV2Impl.
        return (UIWebViewPortalV2) super.getWebView();
    }
    @Override
    protected void webViewDidFinishLoad() throws SystemException {
        super.webViewDidFinishLoad();
    }

    @Override
    protected UIWebView createWebViewAdapter(WebView webView, Activity activity, EventBroker eventBroker){
        // Wraps the Android WebView in the app's adapter together with the event broker, so
        // controller calls on the UIWebView reach the real view.
        UIWebView delegate = new UIWebViewPortalV2Impl(new AndroidWebViewAdapter(webView, getActivity(), eventBroker));
        return delegate;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    protected void configureForCurrentModel() {

    }

    @Override
    protected void addLocationListener(WebView webView){
        // URL overrides and resource interception are forwarded to the base-class handlers, which
        // end in doShouldStartLoadWithRequest; SSL errors go to the application's view helper,
        // which must be an AndroidViewHelper for the cast to succeed.
        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return handleOverrideUrlLoading( view, url );
                    }
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String resource){
                        return handleShouldInterceptRequest(view, resource);
                    }

                    @Override
                    public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){
                        AndroidViewHelper helper = (AndroidViewHelper)ILPBaseRegistry.instance().getViewHelper();
                        helper.handleOnReceivedSslError(view, handler, error);
                    }

                }
        );
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void displayAnnotationPopoverViewForNote(ILPNote note, boolean fromNewNote) {
    }

    @Override
    public void disposeEvents() {
        // Unregisters the handlers held in the inherited eventHandlers collection and clears the
        // broker, so a second call does nothing.
        if(eventBroker != null) {
            this.eventBroker.unregisterAll(eventHandlers);
            eventBroker = null;
        }
    }

    @Override
    public void disableToolbar() {
        // In the simple UI the menus are rebuilt through an invalidateMenus event with an empty
        // property map; otherwise the notification, feedback and about buttons are hidden, while
        // download, help and settings stay visible.
        if(ILPSettingsHelper.instance().isSimpleUI()){
            ILPViewRegistry.instance().getViewMediator().postEvent("invalidateMenus", new HashMap<String, Object>());
        }else {

            hideToolItem(notificationButton);
            hideToolItem(feedbackButton);
            hideToolItem(aboutButton);
        }
    }

    @Override
    public void enableToolbar() {

        if(ILPSettingsHelper.instance().isSimpleUI()){
            ILPViewRegistry.instance().getViewMediator().postEvent("invalidateMenus", new HashMap<String, Object>());
        }else {
            // Mirrors disableToolbar; a null notification button, left by a disabled notification
            // feature, is skipped by showToolItem.
            showToolItem(notificationButton);
            showToolItem(feedbackButton);
            showToolItem(aboutButton);
        }

    }
    /**
     * Null-tolerant because the notification button may have been cleared in createToolbar.
     */
    private void hideToolItem(ImageButton item){
        if(item != null){
            item.setVisibility(View.GONE);
        }
    }
    private void showToolItem(ImageButton item){
        if(item != null ){
            item.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ILPAbstractWebV2ViewController getViewController(){
        // Returns the portal controller only; the notification controller is exposed separately
        // below.
        return portalViewController;
    }
    public ILPAbstractWebV2ViewController getNotificationViewController(){
        return notificationViewController;
    }

    @Override
    public void refreshLicenses() {
        // Shows the account overview or the login page, then after a 1000 ms delay asks the
        // controller on a background thread to refresh the account.
        navigateToMyUser();
        configureDownloadItemImage(true);
        ILPViewRegistry.instance().getViewMediator().runInBackgroundThread_afterDelay(new Runnable() {
            @Override
            public void run() {
                portalViewController.handleRequestRefreshAccount();
            }
        }, 1000);
    }

    @Override
    public void updateEproduct(ILPUpdateCommand updateCommand) {
        // The command is stored on the controller before the download tab is opened, so the
        // navigation started next can see it.
        portalViewController.setUpdateCommand(updateCommand);
        navigateToDownload();
    }

    @Override
    public void navigateToMyEbooks(){
        navigateToDownload();
    }

    @Override
    public void navigateToHelpTab() {
        navigateToHelp();
    }

    @Override
    public void navigateToFeedbackTab() {
        navigateToFeedback();
    }

    @Override
    public void navigateToAboutTab() {
        navigateToAbout();
    }

    private boolean isShowUnreadIcon() {
        return notificationsShowUnreadIcon;
    }

    private void setShowUnreadIcon(boolean showUnreadIcon) {
        this.notificationsShowUnreadIcon = showUnreadIcon;
    }


    /**
     * Adds the panel only when it is not yet attached; executePendingTransactions runs the commit
     * at once, so isAdded is already true if another add request follows straight away, and the
     * panel is not added twice.
     */
    protected void addSettingsFragment(){
        FragmentManager fragmentManager = activity.getFragmentManager();
        if(fragmentManager != null){
            if(settingFragment == null || !settingFragment.isAdded()){

                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.webViewFrame, settingFragment);
                transaction.commit();
                fragmentManager.executePendingTransactions();
            }
        }

    }

    private void removeSettingsFragment(){
        // Needs the activity from onAttach and the fragment from onCreateView. The commit is not
        // executed at once here, so isAdded can still report true until the manager runs it; when
        // the panel is not attached, an empty transaction is committed.
        FragmentManager fragmentManager = activity.getFragmentManager();
        if(fragmentManager == null){
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(settingFragment.isAdded()) {
            transaction.remove(settingFragment);
        }
        transaction.commit();

    }


}
