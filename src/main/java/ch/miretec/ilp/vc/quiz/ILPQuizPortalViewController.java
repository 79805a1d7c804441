package ch.miretec.ilp.vc.quiz;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewCards;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.au.ILPAuthenticationResult;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ILPQuizPortalViewController extends ILPAbstractPortalV2ViewController {

    /**
     * One logger shared by every instance; the navigation handler and the login and update flows
     * all log through it.
     */
    public static final ILogger logger = ILPLogManager.getLogger(ILPQuizPortalViewController.class);

    /**
     * The quiz builder is installed at construction, so the getHtmlBuilder override below can cast
     * the builder the superclass returns.
     */
    public ILPQuizPortalViewController(UIWebViewCards webView, ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
        super(webView, delegate);
        setHtmlBuilder(new ILPQuizPortalHTMLBuilder(this));
    }

    /**
     * The cast only holds while the builder set in the constructor is still in place; replacing it
     * with a different builder type would make this throw ClassCastException.
     */
    @Override
    public ILPQuizPortalHTMLBuilder getHtmlBuilder() {
        return (ILPQuizPortalHTMLBuilder) super.getHtmlBuilder();
    }

    /**
     * The constructor accepts only a UIWebViewCards, which is what makes this narrowing cast hold
     * for the view passed in.
     */
    @Override
    public UIWebViewCards getWebView() {
        return (UIWebViewCards) super.getWebView();
    }

    /**
     * Returning false keeps the web view from navigating and marks the request as handled here;
     * anything not matched is passed to the superclass.
     */
    @Override
    public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request,
                                                                     WebHelper.UIWebViewNavigationType navigationType) {
        String requestURL = request.getUrl().toExternalForm();
        // Commands are matched on the pruned form of the URL, while the raw requestURL is kept for
        // the logger and the coupon request.
        String portalRequest = ILPBaseTypes.pruneURLString(requestURL);

        if (portalRequest.startsWith("http://#") || portalRequest.startsWith("http://bundle/#") || portalRequest.startsWith("http://bundle/webResources/#")) {
            // Anchor links are not navigated
            return false;
        } else if (portalRequest.startsWith("http://logger")) {
            // The logger handler receives the full, unpruned URL.
            handleJSLogger(requestURL);
            return false;
        } else if (portalRequest.startsWith("http://cards/")) {
            String command = StringHelper.extractStringFrom_after(portalRequest, "http://cards/");
            if (command.contains("?")) {
                command = StringHelper.extractStringFrom_until(command, "?");
            }
            if (command.contains("/")) {
                command = StringHelper.extractStringFrom_until(command, "/");
            }
            // A handler that throws still blocks navigation; the URL is logged with its parameters
            // removed.
            try {
                if (command.equals("loaded")) {
                    // Marks that the page has reported itself loaded.
                    pageLoaded = true;
                    return false;
                } else if (command.equals("detail") && StringHelper.extractStringFrom_after_until(portalRequest, "/detail/", "?").equals("register")) {
                    showRegister();
                    return false;
                } else if (command.equals("updateCourses")) {
                    // The course update runs on its own thread, so this callback returns at once
                    // while the overlay, install and welcome page proceed in the background.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestUpdateCourses();
                        }
                    }).start();
                    return false;
                } else if (command.equals("launchQuiz")) {
                    handleRequestLaunchQuiz(portalRequest);
                    return false;
                } else if (command.equals("startNow")) {
                    // The start event is posted with an empty parameter map.
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    ILPViewRegistry.instance().getViewMediator().postEvent("quizOpenStart", params);
                    return false;
                } else if (command.equals("sendSupportRequest")) {
                    ILPViewRegistry.instance().getViewMediator().sendProblemFeedback();
                    return false;
                } else if (command.equals("activateCoupon")) {
                    ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(portalRequest);
                    // A missing flag defaults to "false", and Boolean.valueOf yields true only for
                    // the text "true" in any letter case.
                    boolean showBoxMessageLinkAccounts = Boolean.valueOf(params.get("showBoxMessageLinkAccounts", "false"));
                    logger.info("Request activate coupon show boxMessageLinkAccounts: " + showBoxMessageLinkAccounts);
                    // The order system parameter is appended with "&" to the raw, unpruned URL
                    // before it is handed to the coupon handler.
                    handleRequestActivateCoupon(requestURL + "&orderSystemIdentifier=IAPROS1", showBoxMessageLinkAccounts);
                    return false;
                } else if (command.equals("login")) {
                    // While showLogin's background thread is still preparing a profile, a second
                    // login request is dropped instead of starting another preparation.
                    if (preparingLogin) {
                        logger.info("Cancel ignored, preparing login not finished");
                        return false;
                    }
                    showLogin();
                    return false;
                }
            } catch (Exception e) {
                Helper.logActionText_withException(String.format(Locale.ENGLISH, "Could not handle url: %s", StringHelper.removeURLParams(portalRequest)), e);
                return false;
            }
        }
        // Requests outside the handled prefixes, and unknown "cards" commands, fall through to the
        // superclass.
        return super.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);
    }

    /**
     * The show methods below share one pattern: ask the builder for a complete page and replace
     * the web view's content with it through setText.
     */
    public void showWelcome() {
        String html = this.getHtmlBuilder().getWelcomeScreen();
        this.getWebView().setText(html);
    }

    /**
     * Does nothing when two or more profiles exist. Otherwise it switches to the initial profile
     * and prepares a new profile in the background before the login flow starts.
     */
    @Override
    protected void showLogin() {
        // preparingLogin is set before the thread starts, so the "login" command is ignored until
        // profile creation has finished.
        if (ILPProfileManager.instance().countExistingProfiles() < 2) {
            logger.info("Request create profile");
            preparingLogin = true;
            // Resetting to the initial profile and refreshing the GUI happen on the calling
            // thread, before the background work reads the current profile.
            if (!ILPProfileManager.isInitialProfileActive()) {
                ILPProfileManager.instance().resetToInitialProfile();
                ILPViewRegistry.instance().getViewMediator().refreshGUI();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // At this point the current profile is the initial one. If it is set to stay
                    // logged in, resetTokens(false) is called; otherwise the session is cleared
                    // with resetTokens(true).
                    boolean clearSession = !ILPProfileManager.instance().getCurrentProfile().isStayLoggedIn();
                    ILPBookRegistry.instance().getAuthenticationService().resetTokens(clearSession);
                    ILPProfileManager.instance().createNewProfile();
                    // The flag is cleared after the new profile exists and before the login flow
                    // starts, so later login commands are accepted again.
                    preparingLogin = false;
                    handleRequestLogin(false);
                }
            }).start();
        }
    }

    @Override
    public void showLoginProcessingPage() {
        // The builder's login page doubles as the processing page shown while login or logout is
        // in progress.
        String loginProcessingHtml = this.getHtmlBuilder().getLoginPage();
        this.getWebView().setText(loginProcessingHtml);
    }

    @Override
    public void showLinkAccountDescriptionPage(ILPProfileManager.ProfileState profileState) {
        // Not handled
    }

    public void showRegister() {
        String registerPage = this.getHtmlBuilder().getRegisterPage();
        this.getWebView().setText(registerPage);
    }

    public void showAbout() {
        String aboutPageHtml = this.getHtmlBuilder().getAboutPage();
        this.getWebView().setText(aboutPageHtml);
    }

    public void showHelp() {
        String helpPageHtml = this.getHtmlBuilder().getHelpPage();
        this.getWebView().setText(helpPageHtml);
    }

    public void showActivationCodeView() {
        String activationCodeHtml = this.getHtmlBuilder().getActivationCodePage();
        this.getWebView().setText(activationCodeHtml);
    }

    @Override
    protected void showRegisterNextSteps() {

    }

    /**
     * The ready page without a message passes an empty string through the overload below.
     */
    public void showReadyView() {
        this.showReadyView("");
    }

    public void showReadyView(String message) {
        String html = this.getHtmlBuilder().getReadyPage(message);
        this.getWebView().setText(html);
    }

    public void showGlobalCardStatistics() {
        String html = this.getHtmlBuilder().getGlobalCardStatistics();
        this.getWebView().setText(html);
    }

    /**
     * Exercises are loaded by their primary keys before the statistics page is built from them.
     */
    public void showSeriesCardStatistics(List<Integer> exercisePks) {
        List<ILPExercise> exercises = ILPCourseManager.instance().fetchExercisesWithPks(exercisePks);
        String html = this.getHtmlBuilder().getSeriesCardStatistics(exercises, false);
        this.getWebView().setText(html);
    }

    public void showUserRepetitionModeSelection() {
        String html = this.getHtmlBuilder().getUserRepetitionModeSelection();
        this.getWebView().setText(html);
    }

    /**
     * The profile id is read before resetToInitialProfile, because the current profile changes
     * after that call. The id is removed from the workspace, and the workspace is written to JSON,
     * before the profile itself is deleted.
     */
    @Override
    public void performLogout() {
        ILPBookRegistry.instance().getAuthenticationService().resetTokens(true);
        String profileId = ILPProfileManager.instance().getCurrentProfile().getId();
        ILPProfileManager.instance().getWorkspace().removeExistingProfileId(profileId);
        ILPProfileManager.instance().writeWorkspaceToJson(ILPProfileManager.instance().getWorkspace());
        ILPProfileManager.instance().resetToInitialProfile();
        ILPProfileManager.instance().deleteProfile(profileId);
        showLoginProcessingPage();
    }

    @Override
    protected void finalizeLogout() {
        // Posted to the UI thread, so finalizeLogout can be called from a background thread.
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                showLoginProcessingPage();
            }
        });
    }

    /**
     * This portal does nothing in the profile, product download and activation finalize hooks that
     * follow.
     */
    @Override
    protected void finalizeDeleteCurrentProfile() {

    }

    @Override
    protected void finalizeUpdateTopicProduct(ILPTopicProduct topicProduct) {

    }

    @Override
    protected void finalizeDeleteTopicProduct(ILPTopicProduct topicProduct) {

    }

    @Override
    protected void finalizeUpdateCourseProduct(ILPCourseProduct courseProduct) {

    }

    @Override
    protected void finalizeDeleteCourseProduct(ILPCourseProduct courseProduct) {

    }

    @Override
    protected void finalizeUpdateIssueProduct(ILPIssueProduct issueProduct) {

    }

    @Override
    protected void finalizeDeleteIssueProduct(ILPIssueProduct issueProduct) {

    }

    @Override
    protected void finalizeUpdateExerciseProduct(ILPExerciseProduct exerciseProduct) {

    }

    @Override
    protected void finalizeDeleteExerciseProduct(ILPExerciseProduct exerciseProduct) {

    }

    @Override
    protected void finalizeUpdateAssetProduct(ILPAssetProduct assetProduct) {

    }

    @Override
    protected void finalizeDeleteAssetProduct(ILPAssetProduct assetProduct) {

    }

    @Override
    protected void finalizeDeleteProfile() {

    }

    @Override
    protected void finalizeDownloadIssueProduct(ILPIssueProduct issueProduct) {

    }

    @Override
    protected void finalizeDownloadCourseProduct(ILPCourseProduct courseProduct) {

    }

    @Override
    protected void finalizeDownloadTopicProduct(ILPTopicProduct topicProduct) {

    }

    @Override
    protected void finalizeDownloadExerciseProduct(ILPExerciseProduct exerciseProduct) {

    }

    @Override
    protected void finalizeDownloadAssetProduct(ILPAssetProduct assetProduct) {

    }

    @Override
    protected void finalizeRegisterActivationCode() {

    }

    /**
     * Collects the licensed course e-products that are authorized and need work, then updates them
     * behind a processing overlay and returns to the welcome page. When none qualify, only a
     * warning is logged.
     */
    public void handleRequestUpdateCourses() {
        List<ILPCourseProduct> courseProducts = ILPCourseManager.instance().fetchAllCourseProductsHavingLicense();

        // The set keeps the same e-product from being queued twice.
        Set<ILPEProduct> coursesForUpdate = new HashSet<>();
        for (ILPCourseProduct courseProduct : courseProducts) {
            if (courseProduct.getEProduct().isLicenseAuthorized()) {
                if (courseProduct.getEProduct().isUpdateAvailable()) {
                    coursesForUpdate.add(courseProduct.getEProduct());
                } else if (courseProduct.getEProduct().getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED || courseProduct.getEProduct().getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED) {
                    coursesForUpdate.add(courseProduct.getEProduct());
                }
            }
        }

        if (coursesForUpdate.isEmpty()) {
            logger.warn("CoursesForUpdate empty, no update executed.");
        } else {
            showOverlayProcessing(LocalizedString.nls("portalV2.label.update"));
            updateEProducts(new ArrayList<>(coursesForUpdate), true, false, false);
            showWelcome();
            hideOverlayProcessing();
        }
    }

    /**
     * An optional exerciseSubGroup parameter is turned into its code and sent as
     * "userRepetitionModeSelection"; without it, the launch event carries an empty map.
     */
    private void handleRequestLaunchQuiz(String portalRequest) {
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(portalRequest);
        Map<String, Object> eventInfo = new HashMap<String, Object>();
        if (parameters.containsKey("exerciseSubGroup")) {
            eventInfo.put("userRepetitionModeSelection", ILPExercise.ExerciseSubGroup.get(parameters.get("exerciseSubGroup")).getCode());
        }
        ILPViewRegistry.instance().getViewMediator().postEvent("quizLaunch", eventInfo);
    }

    /**
     * Installs every licensed course and shows the ready page, or shows the activation code page
     * when no course is licensed. Both pages are shown on the UI thread, so this method may run
     * off it.
     */
    private void installAvailableCoursesAndShowCodeActivationOrReadyView() {
        List<ILPCourseProduct> courseProducts = ILPCourseManager.instance().fetchAllCourseProductsHavingLicense();

        List<ILPEProduct> eProducts = new ArrayList<>();
        for (ILPCourseProduct courseProduct : courseProducts) {
            eProducts.add(courseProduct.getEProduct());
        }

        // The list size equals courseProducts.size(), since each course adds exactly one
        // e-product.
        if (courseProducts.size() > 0) {
            // The e-products pass through prepareEProductsToInstall before they are installed.
            installEProducts(prepareEProductsToInstall(eProducts, false), true, false, false);
            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    showReadyView();
                }
            });
        } else {
            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    showActivationCodeView();
                }
            });
        }
    }

    @Override
    protected void updateIssueActionButtonStates(ILPIssueProduct issueProduct) {
        // Not required
    }

    @Override
    protected void updateCourseActionButtonStates(ILPCourseProduct courseProduct) {
        // Not required
    }

    @Override
    protected void updateListedEProductStatus(ILPEProduct eProduct) {

    }

    @Override
    protected void finalizeRegisterCompleteUserAndProfile() {

    }

    /**
     * Registration and coupon activation end in the same install-or-activate step.
     */
    @Override
    protected void finalizeRegisterUser() {
        installAvailableCoursesAndShowCodeActivationOrReadyView();
    }

    @Override
    protected void finalizeRequestActivateCoupon() {
        installAvailableCoursesAndShowCodeActivationOrReadyView();
    }

    /**
     * After a user update the portal returns straight to the ready page.
     */
    @Override
    protected void finalizeUpdateUser() {
        showReadyView();
    }

    public void processLogin() {

    }

    @Override
    protected void finalizeSuccessfulLoginFailedUpdate(ILPAuthenticationResult result) {

    }

    @Override
    protected void finalizeFailedLogin(ILPAuthenticationResult result) {

    }

    /**
     * Branches on the current profile's state. A profile being created has its user data fetched
     * before all its products are installed. An existing profile is soft-restarted and ends on the
     * ready page. Any other state is logged, and the login preparation starts again.
     */
    @Override
    protected void finalizeSuccessfulLogin() {
        ILPProfile profile = ILPProfileManager.instance().getCurrentProfile();
        switch (profile.getProfileState()) {
            case PROFILE_STATE_CREATING:
                logger.info("Profile state creating, show complete user and profile: " + profile);
                final ILPAuaClient auaClient = new ILPAuaClient();
                // The properties request is nested inside the user information callback, so
                // properties are fetched only after user information succeeds.
                auaClient.getUserInformationSynch(new ILPAuaClient.UserInformationCallback() {
                    @Override
                    public void onSuccess(ILPUser user, IAAbstractResult result) {
                        auaClient.getPropertiesSynch(new ILPAuaClient.UserPropertiesCallback() {
                            @Override
                            public void onSuccess(List<ILPProperty> properties, IAAbstractResult result) {
                                // Properties are stored and the profile and workspace saved before
                                // products are downloaded. A failure to fetch properties is handled
                                // like a failed user information update.
                                new IAUserManager().storeUserProperties(properties);
                                ILPProfileManager.instance().saveCurrentProfile();
                                ILPProfileManager.instance().writeWorkspaceToJson(ILPProfileManager.instance().getWorkspace());
                                downloadAndInstallAllProducts();
                            }

                            @Override
                            public void onFailure(IAGlobalResult result) {
                                // A failed properties request goes down the same failure path as
                                // failed user information.
                                logger.error("Could not fetch user proprties, reason: " + result);
                                failedUserInformationUpdate(result);
                            }
                        });
                    }

                    @Override
                    public void onFailure(IAGlobalResult result) {
                        failedUserInformationUpdate(result);
                    }
                });
                break;

            case PROFILE_STATE_EXISTING:
                logger.info("Profile state existing, init soft restart with current profile");
                // Course holders are cleared before the soft restart reloads the profile.
                ILPViewRegistry.instance().getViewMediator().clearCourseHolders();
                ILPProfileManager.instance().softRestartWithCurrentProfile(new IAUserManager.OnUpdateUserProfileCallback() {
                    @Override
                    public void onSuccess() {
                        // A failure to start the cloud course update is only logged, so the GUI
                        // refresh and the ready page still happen.
                        try {
                            ILPBookRegistry.instance().getCloudService().updateCoursesProductsWithCloudDataAsynch();
                        } catch (Exception e) {
                            logger.error("Could not updateCoursesProductsWithCloudData", e);
                        }
                        ILPViewRegistry.instance().getViewMediator().refreshGUI();
                        showReadyView();
                    }

                    @Override
                    public void onFailure(ILPAuthenticationResult result) {
                        ILPViewRegistry.instance().getViewMediator().refreshGUI();
                        // On failure the ready page is still shown, posted to the UI thread,
                        // before the failure handling logs the result and hides the overlay.
                        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                showReadyView();
                            }
                        });
                        failedUserAndLicenseUpdate(result);
                    }
                });
                break;

            default:
                // Unhandled states send the user back into showLogin's preparation, which acts
                // only when fewer than two profiles exist.
                logger.error("Profile state not handled: " + ILPProfileManager.instance().getCurrentProfile().getProfileState().name());
                showLogin();
                break;
        }
    }

    /**
     * Configuration files, the user and the licenses are synchronized first, so the following
     * fetch sees every licensed e-product, not only courses. With none licensed, the activation
     * code page is shown; otherwise all are installed and the welcome page follows.
     */
    private void downloadAndInstallAllProducts() {
        new ILPConfigurationManager().synchronizeConfigurationFiles(false, false, true);
        new IAUserManager().updateUserAndLicensesSynch();
        List<ILPEProduct> eProducts = ILPCourseManager.instance().fetchAllEProductsHavingLicense();
        if (eProducts.isEmpty()) {
            showActivationCodeView();
        } else {
            installEProducts(eProducts, true, false, false);
            showWelcome();
        }
    }

    /**
     * Both failure helpers wrap the reason in an unsuccessful ILPAuthenticationResult, call
     * finalizeSuccessfulLoginFailedUpdate, which is empty here, and hide the processing overlay.
     * This one takes the reason's error message.
     */
    private void failedUserAndLicenseUpdate(ILPAuthenticationResult reason) {
        logger.error("Could not update user profile synch in finalize login, reason: " + reason);
        finalizeSuccessfulLoginFailedUpdate(new ILPAuthenticationResult(false, reason.getErrorMessage()));
        hideOverlayProcessing();
    }

    /**
     * Uses the global result's toString as the message, since it is not an authentication result.
     */
    private void failedUserInformationUpdate(IAGlobalResult reason) {
        logger.error("Could not update user profile synch in finalize login, reason: " + reason);
        finalizeSuccessfulLoginFailedUpdate(new ILPAuthenticationResult(false, reason.toString()));
        hideOverlayProcessing();
    }

    @Override
    public void handleRequestLogin(boolean showDialog) {
        // Open message boxes are removed before the login flow starts.
        removeAllMessageBoxes();
        try {
            logger.info("Invoking userLogin in external browser");
            Map<String, String> additionalFlowParameters = new HashMap<>();
            // The login flow is started with an extra flow parameter, conn_filter_id, taken from
            // this map.
            additionalFlowParameters.put("conn_filter_id", "BEOOK_1");
            ILPBookRegistry.instance().getAuthenticationService().userLogin(additionalFlowParameters);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers such as showLogin's background
            // thread carry on.
            logger.error("Could not login user, reason: ", e);
        }
    }

    /**
     * The navigation handler callbacks and the link-account and exit-login hooks below take no
     * action in this portal.
     */
    @Override
    public void webViewNavigationHandler_requestExecuteScriptWS(String script, String param) {

    }

    @Override
    public void webViewNavigationHandler_requestedStoreCurrentModel(ILPWebViewNavigationHandler navigationHandler) {

    }

    @Override
    public void webViewNavigationHandler_requestedConfigure_command(ILPWebViewNavigationHandler navigationHandler, String highlight) {

    }

    @Override
    protected void handleRequestFinalizeLinkAccounts() {

    }

    @Override
    protected void handleRequestExitLogin() {

    }
}
