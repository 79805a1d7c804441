package ch.miretec.ilp.vc.portalv2;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.au.ILPAuthenticationResult;
import ch.miretec.ilp.book.cl.ILPCloudHelper;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.co.IALicenseManager;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes.ContentState;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.co.ILPProfileManager.ProfileState;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient.UserPropertiesCallback;
import ch.miretec.ilp.book.ia.osc.ILPOscClient.OscResponseCode;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPLicense.LicenseState;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPSkuMapping;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.msg.ILPMessageManager;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.syn.ILPDummyProgressIndicator;
import ch.miretec.ilp.book.syn.ILPProfileSynchronizer;
import ch.miretec.ilp.book.syn.ILPSynchronizer;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.action.ILPCreateProfileAction;
import ch.miretec.ilp.book.wizard.action.ILPInstallEbooksAction;
import ch.miretec.ilp.book.wizard.action.ILPInstallPartiallyInstalledEbooks;
import ch.miretec.ilp.book.wizard.action.ILPLinkAccountsAction;
import ch.miretec.ilp.book.wizard.action.ILPPerformLoginAction;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.OTRSSendTicketViewController;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2HTMLBuilder;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPKeyProgressIndicator;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessageCommand;

import com.j256.ormlite.dao.CloseableIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ILPAbstractPortalV2ViewController
    extends ILPAbstractWebV2ViewController
    implements ILPWebViewNavigationHandler.WebViewNavigationHandler {

  private static ILogger logger = ILPLogManager.getLogger(ILPAbstractPortalV2ViewController.class);

  protected static final int MIN_PASSWORD_LENGTH = 6;
  private static final int MIN_ACTIVATION_CODE_LENGTH = 6;

  /**
   * Set while a login is being prepared on a background thread. A cancelLoginProcess request that
   * arrives while it is true is ignored, so a cancel cannot reset or delete the profile before the
   * login preparation has finished.
   */
  protected boolean preparingLogin = false;

  public ILPAbstractPortalV2ViewController(
      UIWebViewV2 webView,
      ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate) {
    super(webView, delegate);
  }

  public ILPAbstractPortalV2ViewController(
      UIWebViewV2 webView,
      ILPAbstractDetailViewController.BrowserViewControllerDelegate delegate,
      ILPAbstractWebV2HTMLBuilder webHtmlBuilder) {
    super(webView, delegate, webHtmlBuilder);
  }

  /**
   * Returns false when the URL was consumed here, which keeps the web view from loading it, and
   * true to let it load. Every recognised login sub-command, logout, activateCoupon and
   * resetPassword returns false, and unknown portalV2 commands go to the parent handler. An
   * exception while handling a portalV2 URL is logged and returns true. Prefix and command
   * matching uses the pruned URL, but the JS logger, logout and activateCoupon receive the
   * unpruned one.
   */
  @Override
  public boolean webView_shouldStartLoadWithRequest_navigationType(
      UIWebView webView,
      NSURLRequest request,
      WebHelper.UIWebViewNavigationType navigationType) {

    String urlString = request.getUrl().toExternalForm();
    String prunedUrlString = ILPBaseTypes.pruneURLString(urlString);

    // ignore anchors
    if (prunedUrlString.startsWith("http://#")
        || prunedUrlString.startsWith("http://bundle/#")
        || prunedUrlString.startsWith("http://bundle/webResources/#")) {
      // Anchor-only links under the plain, bundle and bundle/webResources prefixes are swallowed,
      // so a jump within the page never starts a navigation.
      return false;

      // JS Logger
    } else if (prunedUrlString.startsWith("http://logger")) {
      // The logger pseudo-host carries log output from the page's scripts; the full URL goes to
      // handleJSLogger and is never loaded.
      handleJSLogger(urlString);
      return false;
    }

    // portalV2
    else if (prunedUrlString.startsWith("http://portalV2")) {
      // Any exception in the portalV2 branch lands in the catch below, which logs it and lets the
      // request load.
      try {
        // commands
        String command =
            StringHelper.extractCommandFromUrl_after(prunedUrlString, "http://portalV2/");

        //////////// -- login -- //////////////
        if (command.equals("login")) {
          // The login sub-command is cut out of the pruned URL with /login/ as start marker and ?
          // as end marker, so query parameters such as scope or id are not part of it.
          String loginCommand =
              StringHelper.extractStringFrom_after_until(
                  prunedUrlString, "/login/", "?");
          // Cancelling works in a fixed order: wizard checks, removal of an incomplete profile,
          // reset to the initial profile and GUI refresh, then exactly one of the create-profile
          // wizard, the login wizard or the plain login page is told of the failure.
          if (loginCommand.equals("cancelLoginProcess")) {
            logger.info("Login process has been cancelled");
            // Returning here keeps createProfileAndPerformLogin, linkAccounts or
            // showProcessingPageAndPerformLogin from having their profile reset while they are
            // still preparing.
            if (preparingLogin) {
              logger.info("Cancel ignored, preparing login not finished");
              return false;
            }
            // An active link-account wizard only gets its failure callback and returns before the
            // profile reset below, so the current profile stays active.
            if (ILPWizardActionFactory.instance().isLinkAccountActionActive()) {
              hideOverlayProcessing();
              ILPLinkAccountsAction linkAccountsAction =
                  (ILPLinkAccountsAction) ILPWizardActionFactory.instance().getCurrentAction();
              linkAccountsAction.handleFailedCallback();
              return false;
            }
            // A profile still in CREATING state never finished registration, so it is deleted
            // before switching back to the initial profile.
            if (ILPProfileManager.instance()
                .getCurrentProfile()
                .getProfileState()
                .equals(ILPProfileManager.ProfileState.PROFILE_STATE_CREATING)) {
              logger.info("Remove incomplete profile in creating state.");
              ILPProfileManager.instance()
                  .deleteProfile(ILPProfileManager.instance().getCurrentProfile().getId());
            }
            // The reset and refresh run before the wizard callbacks below, so those callbacks and
            // showLogin operate on the initial profile.
            ILPProfileManager.instance().resetToInitialProfile();
            ILPViewRegistry.instance().getViewMediator().refreshGUI();
            hideOverlayProcessing();

            if (ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
              final ILPCreateProfileAction createProfileAction =
                  (ILPCreateProfileAction) ILPWizardActionFactory.instance().getCurrentAction();
              createProfileAction.handleFailedCallback();
            } else if (ILPWizardActionFactory.instance().isLoginActionActive()) {
              final ILPPerformLoginAction performLoginAction =
                  (ILPPerformLoginAction) ILPWizardActionFactory.instance().getCurrentAction();
              performLoginAction.handleFailedCallback();
            } else {
              showLogin();
            }

            return false;
          } else if (loginCommand.equals("createProfile")) { // register or automatically login
            logger.info("Request create profile");
            // Starts profile creation and the external login; see createProfileAndPerformLogin for
            // the clock check and threading.
            createProfileAndPerformLogin();
            return false;
          } else if (loginCommand.equals("activateProfile")) { // login activate profile
            logger.info("Request login activate profile");
            // The profile to activate comes from the id parameter of the same URL.
            handleRequestActivateProfile(prunedUrlString);
            return false;
          } else if (loginCommand.equals("updateProfile")) {
            logger.info("Request update profile");
            handleRequestUpdateProfile(prunedUrlString);
            return false;
          } else if (loginCommand.equals("deleteProfile")) {
            logger.info("Request delete profile");
            handleRequestDeleteProfile(prunedUrlString);
            return false;
          } else if (loginCommand.equals("updateUser")) {
            logger.info("Request update user");
            handleRequestUpdateUser(prunedUrlString);
            return false;
          } else if (loginCommand.equals(
              "showLinkAccountDescriptionPage")) { // show description page for link account
            logger.info("Request show link account description page");
            // scope=creating selects the link-account description for a profile still being
            // created; any other value selects the running-profile variant.
            ExtendedHashMap<String, String> extendedMap =
                StringHelper.extractURLParametersFromURL(prunedUrlString);
            String scope = extendedMap.get("scope");

            if (scope.equals("creating")) {
              showLinkAccountDescriptionPage(ProfileState.PROFILE_STATE_CREATING_LINK_ACCOUNT);
            } else {
              showLinkAccountDescriptionPage(ProfileState.PROFILE_STATE_RUNNING_LINK_ACCOUNT);
            }
            return false;
          } else if (loginCommand.equals("linkAccount")) { // login link account
            logger.info("Request link account");
            ExtendedHashMap<String, String> extendedMap =
                StringHelper.extractURLParametersFromURL(prunedUrlString);
            String scope = extendedMap.get("scope");

            // The state is set and saved before handleRequestLogin(true) starts, and the true
            // argument makes handleRequestLogin skip the single-provider filter so another account
            // can be chosen.
            if (scope.equals("creating")) {
              ILPProfileManager.instance()
                  .getCurrentProfile()
                  .setProfileState(ProfileState.PROFILE_STATE_CREATING_LINK_ACCOUNT);
            } else {
              ILPProfileManager.instance()
                  .getCurrentProfile()
                  .setProfileState(ProfileState.PROFILE_STATE_RUNNING_LINK_ACCOUNT);
            }
            ILPProfileManager.instance().saveCurrentProfile();
            handleRequestLogin(true);
            return false;
          } else if (loginCommand.equals("exit")) { // exit from profile
            logger.info("Request exit from running profile");
            handleRequestExitLogin();
            return false;
          } else if (loginCommand.equals("showRegisterNextSteps")) {
            // Only a profile in CREATING_LINK_ACCOUNT moves on to CREATING_NEXT_STEPS; in any
            // other state the profile is left as it is, and the next-steps page is shown either
            // way.
            if (ILPProfileManager.instance().getCurrentProfile().getProfileState()
                == ProfileState.PROFILE_STATE_CREATING_LINK_ACCOUNT) {
              ILPProfileManager.instance()
                  .getCurrentProfile()
                  .setProfileState(ProfileState.PROFILE_STATE_CREATING_NEXT_STEPS);
            }
            showRegisterNextSteps();
            return false;
          } else if (loginCommand.equals("finalizeLogin")) {
            // finalizeLogin runs on its own thread, so this navigation callback returns at once
            // while the overlay is shown and the login result is processed.
            new Thread(
                    new Runnable() {
                      @Override
                      public void run() {
                        finalizeLogin(prunedUrlString);
                      }
                    })
                .start();
            return false;
          } else if (loginCommand.equals("performLinkAccounts")) {
            handleRequestLinkAccounts(prunedUrlString);
            return false;
          } else if (loginCommand.equals("storeCompleteUserAndProfile")) {
            // Runs on its own thread because handleStoreCompleteUserAndProfile blocks for up to 30
            // seconds waiting for two server callbacks.
            new Thread(
                    new Runnable() {
                      @Override
                      public void run() {
                        handleRequestStoreCompleteUserAndProfile(prunedUrlString);
                      }
                    })
                .start();
            return false;
          } else if (loginCommand.equals("showOverlayProcessingForLogin")) {
            ExtendedHashMap<String, String> extendedHashMap =
                StringHelper.extractURLParametersFromURL(prunedUrlString);

            // The overlay text comes from the message parameter and defaults to an empty string
            // when it is missing.
            String text = extendedHashMap.get("message", "");
            showOverlayProcessingMessage(text);
            return false;
          }
        }
        // This is a new if, not an else branch: a login sub-command that matched none of the cases
        // above falls through to here and, as its command is login, ends in the parent handler at
        // the bottom.
        if (command.equals("logout")) { // logout
          logger.info("Request logout");
          handleRequestLogout(urlString);
          return false;
        } else if (command.equals("activateCoupon")) { // activation code
          ExtendedHashMap<String, String> extendedHashMap =
              StringHelper.extractURLParametersFromURL(prunedUrlString);
          // Boolean.valueOf yields true only for the text true in any letter case, so a missing
          // parameter, which defaults to false, or any other value disables the link-accounts
          // suggestion.
          boolean showBoxMessageLinkAccounts =
              Boolean.valueOf(extendedHashMap.get("showBoxMessageLinkAccounts", "false"));
          logger.info("Request activate coupon show boxMessageLinkAccounts: " + showBoxMessageLinkAccounts);
          handleRequestActivateCoupon(urlString, showBoxMessageLinkAccounts);
          return false;
        } else if (command.equals("resetPassword")) {
          // resetPassword is consumed without any further action.
          return false;
        } else {
          return super.webView_shouldStartLoadWithRequest_navigationType(
              webView, request, navigationType);
        }
      } catch (Exception ex) {
        logger.error("URL " + urlString + " could not be handled correctly", ex);
        return true;
      }
    }
    // URLs outside the anchor, logger and portalV2 prefixes load normally.
    return true;
  }

  /**
   * Create profile and perform register/login
   */
  public void createProfileAndPerformLogin() {

    // The clock check comes first: if local time does not match network time, an alert is shown
    // and nothing else happens, not even the login processing page.
    if (!ILPBookHelper.isLocalTimeCorresponding(false)) {

      logger.error(
          "Could not start createProfileAndPerformLogin because the localTime does not match the networkTime.");

      ViewHelper viewHelper = ILPBaseRegistry.instance().getViewHelper();
      viewHelper.showAlertView_titleCode(
          LocalizedString.nls("message.network.time.difference.new.profile"),
          "title.warning",
          false);
      return;
    }

    // A new profile is always prepared from the initial profile, so any other active profile is
    // left first and the GUI refreshed to show that.
    if (!ILPProfileManager.isInitialProfileActive()) {
      ILPProfileManager.instance().resetToInitialProfile();
      ILPViewRegistry.instance().getViewMediator().refreshGUI();
    }

    showLoginProcessingPage();

    // preparingLogin is raised on the calling thread before the worker starts, so a cancel that
    // arrives before the worker runs is already ignored.
    preparingLogin = true;
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                // On the worker, tokens are reset and user data cleared only when the current
                // profile does not stay logged in. The external login is started next, the new
                // profile is created after handleRequestLogin returns, and only then is
                // preparingLogin cleared.
                boolean clearUserData = !ILPProfileManager.instance().getCurrentProfile().isStayLoggedIn();
                ILPBookRegistry.instance().getAuthenticationService().resetTokens(clearUserData);
                handleRequestLogin(false);
                ILPProfileManager.instance().createNewProfile();
                preparingLogin = false;
              }
            })
        .start();
  }

  /**
   * Marks the current profile as creating a link account on the calling thread and shows the
   * processing page. The worker then saves that state and starts a login with linkAccounts true.
   * preparingLogin covers the whole worker run, as in createProfileAndPerformLogin.
   */
  public void linkAccounts() {

    ILPProfileManager.instance()
        .getCurrentProfile()
        .setProfileState(ProfileState.PROFILE_STATE_CREATING_LINK_ACCOUNT);

    showLoginProcessingPage();

    preparingLogin = true;
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                ILPProfileManager.instance().saveCurrentProfile();
                handleRequestLogin(true);
                preparingLogin = false;
              }
            })
        .start();
  }

  /**
   * Links the identity behind the idToken URL parameter, the account identified by oldSubject, to
   * the identity currently authenticated. After the server confirms the link, the local profile of
   * the old subject is deleted and either the active link wizard or finalizeSuccessfulLinkAccounts
   * completes the flow. A failure goes to the wizard's failure callback or to
   * finalizeFailedLinkAccounts. The overlay is hidden at the end of both callbacks.
   */
  private void handleRequestLinkAccounts(final String urlString) {
    try {
      // Both the network and the cloud-link checks must pass before any overlay is shown or the
      // URL is parsed.
      if (!checkForNetwork()) {
        return;
      }
      if (!checkForCloudLinked()) {
        return;
      }

      final ExtendedHashMap<String, String> extendedMap =
          StringHelper.extractURLParametersFromURL(urlString);

      showOverlayProcessing(
          LocalizedString.nls("portalV2.label.processing.link.accounts"));

      // A missing idToken or oldSubject parameter becomes null here rather than failing at once.
      final String fromToken = extendedMap.get("idToken", null);
      final String oldSubject = extendedMap.get("oldSubject", null);
      final String toSubject = ILPBookRegistry.instance().getAuthenticationService().getSubject();
      // One correlation id is generated per link request and passed along with the link call.
      final String correlationId = IACommunicationHelper.generateCorrelationId();

      logger.info("Start linking identities from: " + oldSubject + " to: " + toSubject);

      new Thread(
              new Runnable() {
                @Override
                public void run() {
                  // The wizard action is looked up once on the worker and captured, so both
                  // callbacks report to the same action; without an active link wizard the
                  // controller's own finalize methods run instead.
                  final ILPLinkAccountsAction linkAccountAction =
                      ILPWizardActionFactory.instance().isLinkAccountActionActive() ? (ILPLinkAccountsAction) ILPWizardActionFactory.instance().getCurrentAction() : null;

                  final IAUserManager userManager = new IAUserManager();
                  String toToken = ILPBookRegistry.instance().getAuthenticationService().getIdToken();
                  userManager.linkIdentities(
                      fromToken,
                      toToken,
                      new IAUserManager.LinkProfileCallback() {
                        @Override
                        public void onSuccess() {
                          logger.info(
                              "Successfully linked two identities from: "
                                  + oldSubject
                                  + " to: "
                                  + toSubject);
                          // The old subject's local profile is removed only after the server
                          // confirmed the link, never on failure.
                          ILPProfileManager.instance().deleteProfileBySubject(oldSubject);

                          if (linkAccountAction != null) {
                            linkAccountAction.handleSuccessCompletionCallback();
                          } else {
                            finalizeSuccessfulLinkAccounts();
                          }

                          hideOverlayProcessing();
                        }

                        @Override
                        public void onFailure(IAGlobalResult globalResult) {
                          logger.error(
                              "Could not link identities from: " + oldSubject + " to: " + toSubject);

                          if (linkAccountAction != null) {
                            linkAccountAction.handleFailedCallback();
                          } else {
                            finalizeFailedLinkAccounts(globalResult);
                          }

                          hideOverlayProcessing();
                        }
                      },
                      correlationId);
                }
              })
          .start();
    } catch (final Exception ex) {
      // Only failures before the worker starts land here; exceptions inside the worker or its
      // callbacks are not caught by this block.
      logger.error("Could not link identites: ", ex);
    }
  }

  /**
   * Installs each product in list order after four gates: network, login, no running
   * synchronization and no running database operation. The UI is prepared once for the batch, and
   * the loop stops early when cancelRequested is set. Afterwards the UI is finalized and messaging
   * initialized, even after a cancel. The success callback of an active install-eBooks or
   * partially-installed wizard is then called regardless of the outcome of each product.
   */
  protected void installEProducts(
      final List<ILPEProduct> eProducts,
      final boolean importData,
      final boolean withExcerpt,
      boolean installOrUpdateCourse) {

    if (!checkForNetwork()) {
      logger.warn("No network to install eProducts.");
      return;
    }

    if (!checkForLoggedIn()) {
      logger.warn("User not logged in");
      return;
    }
    // Unlike updateEProducts and deleteEProducts, these two checks are passed the explicit
    // arguments 180 and 10.
    if (!checkForRunningSynchronization(180, 10)) {
      return;
    }
    if (!checkForRunningDBOperations(180, 10)) {
      return;
    }

    // A null or empty list only clears the message boxes and posts a no-item-installed warning on
    // the UI thread; no gate but the four above is involved.
    if (eProducts != null && !eProducts.isEmpty()) {

      logger.info(
          "Installing " + eProducts.size() + " eProducts, import data: " + importData);
      prepareUIForHandleEProducts();

      for (final ILPEProduct eProduct : eProducts) {

        // prepareUIForHandleEProducts has just reset cancelRequested, so only a cancel during this
        // loop stops it.
        if (cancelRequested) {
          logger.info("Cancel requested on installEProducts");
          break;
        }
        // The overlay shows the current product title only while the install-eBooks wizard drives
        // the install.
        if (ILPWizardActionFactory.instance().isInstallEproductsActionActive()) {
          showOverlayProcessing("Installing: " + eProduct.getTitle());
        }
        installEProduct(eProduct, importData, withExcerpt, installOrUpdateCourse);
      }
      finalizeUIAfterDownload();
      ILPMessageManager.getInstance().initializeMessaging();
      if (ILPWizardActionFactory.instance().isInstallEproductsActionActive()) {
        final ILPInstallEbooksAction installEbooksAction =
            (ILPInstallEbooksAction) ILPWizardActionFactory.instance().getCurrentAction();
        installEbooksAction.handleSuccessfulInstallCallback();

      } else if (ILPWizardActionFactory.instance().isInstallPartiallyInstalledEproductsActionActive()) {
        final ILPInstallPartiallyInstalledEbooks installPartiallyInstalledEbooks =
            (ILPInstallPartiallyInstalledEbooks) ILPWizardActionFactory.instance().getCurrentAction();
        installPartiallyInstalledEbooks.handleSuccessfulInstallCallback();
      }

    } else {
      removeAllMessageBoxes();
      ILPViewRegistry.instance()
          .getViewMediator()
          .runInUIThread(
              new Runnable() {

                @Override
                public void run() {
                  injectMessageBoxTitleCode_textCode_state_target(
                      "portalV2.title.noItemInstalled",
                      "portalV2.message.noItemInstalled",
                      ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                      ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                }
              });
    }
  }

  /**
   * Builds a progress indicator whose success callback finalizes the product by type, then starts
   * the install. The key is the product's own unique key, or its course's key when
   * installOrUpdateCourse is true. Failures and warnings show a no-item-installed box. An
   * exception while building or starting shows an internal-error box and hides the overlay.
   */
  protected void installEProduct(
      final ILPEProduct eProduct,
      boolean importData,
      final boolean withExcerpt,
      boolean installOrUpdateCourse) {

    try {
      // for the progress of an ebook, the indicator is the course
      final String indicatorKey =
          installOrUpdateCourse
              ? eProduct.determineCourseProduct().getEProduct().getUniqueKey()
              : eProduct.getUniqueKey();

      final ILPKeyProgressIndicator progressIndicator =
          new ILPKeyProgressIndicator(indicatorKey, getWebView()) {

            @Override
            public void finishWithSuccess() {
              // The listed course entry is refreshed first on every success, whatever the product
              // type.
              updateListedEProductStatus(eProduct.determineCourseProduct().getEProduct());

              // For a course the steps are: offer migration from an older edition, migrate if
              // accepted, then finalize either each issue product, for issue-based courses, or the
              // course itself.
              if (eProduct.isCourseProduct()) {
                ILPCourseProduct courseProduct = eProduct.getCourseProduct();
                final ILPCourseDef course = courseProduct.getCourse();

                scrollUIToProgressIndicatorOf(eProduct);
                ILPCourseProduct previousCourseProduct = null;
                try {
                  // Returns null when there is nothing to migrate or the user declined, and then
                  // the migration block is skipped.
                  previousCourseProduct =
                      detectAndAskForMigratableCourseTo(courseProduct);
                  if (previousCourseProduct != null) {
                    showOverlayProcessingMessage(
                        LocalizedString.nls("portalV2.message.migrateDataPreparation"));

                    // The old edition's course definition is prepared first, its data is imported
                    // into the new course next, and only then is the old edition uninstalled, so
                    // the data is read before the old course is removed.
                    ILPCourseDef previousCourse =
                        ILPMigrationManager.instance()
                            .prepareFleetingCourseMigration(previousCourseProduct);

                    showOverlayProcessingMessage(
                        LocalizedString.nls("portalV2.message.migrateDataProcessing"));
                    logger.info(
                        "Importing migratable data from course: "
                            + previousCourse.getCourseId()
                            + ", edition: "
                            + previousCourse.getEdition()
                            + " into edition: "
                            + courseProduct.getEdition());

                    // The edition label prefers the print code and otherwise falls back to the
                    // course's string form.
                    String prevEdition =
                        StringUtils.isNotBlank(previousCourse.getPrintCode())
                            ? previousCourse.getPrintCode()
                            : previousCourse + "";

                    // Looks the indicator up again by product; this works because
                    // doInstallEProduct registered it before the install began.
                    getKeyProgressIndicatorOf(eProduct).setActivity(
                        LocalizedString.getInstance()
                            .lookup("portalV2.message.migrateDataFromEdition", prevEdition));

                    ILPSynchronizer.instance()
                        .importSynchronizedDataForCourse_migratingFromCourse_processFile(
                            course, previousCourse, false);

                    String migrationSuccessMessage =
                        ILPBaseSettingsHelper.localizedStringWithArgList(
                            "portalV2.message.migrateDataFromEditionToEditionFinished",
                            courseProduct.getTitle(),
                            previousCourse.getPrintCodeOrEdition(),
                            course.getPrintCodeOrEdition());

                    injectMessageBoxTitle_text_state_target(
                        null,
                        migrationSuccessMessage,
                        ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO,
                        ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

                    logger.info(
                        "Deleting migrated course: "
                            + previousCourse.getCourseId()
                            + ", edition: "
                            + previousCourse.getEdition());

                    // The old edition is uninstalled with importData true and a dummy indicator,
                    // which doDeleteEProduct does not register, so no progress bar appears for it.
                    doDeleteEProduct(previousCourse.getCourseProduct().getEProduct(), true,
                                         new ILPDummyProgressIndicator());

                    // remove course from navigation tabbar
                    ILPViewRegistry.instance().getViewMediator().removeCourseFromTabbar(previousCourse);

                  }
                } catch (Exception ex) {
                  // A migration failure is logged and does not stop finalizing the new course; the
                  // finally block hides the overlay on every path.
                  logger.error("Could not migrate from course: " + previousCourseProduct, ex);
                } finally {
                  hideOverlayProcessing();
                }

                // For issue-based courses each issue product is finalized through a closeable
                // iterator that is closed in finally. A failure on one issue is logged and the
                // loop moves on to the next.
                if (courseProduct.isIssueBased()) {
                  CloseableIterator<ILPIssueProduct> issueProducts = null;
                  try {
                    issueProducts = courseProduct.getIssueProducts().closeableIterator();
                    while (issueProducts.hasNext()) {
                      ILPIssueProduct productToFinalize = null;
                      try {
                        productToFinalize = issueProducts.next();
                        finalizeDownloadIssueProduct(productToFinalize);
                        // If the whole course has been downloaded with all the issues or topics, the
                        // icons of the course should be updated
                        if (installOrUpdateCourse) {
                          updateCourseActionButtonStates(eProduct.determineCourseProduct());
                        }
                      } catch (Exception ex) {
                        logger.error(
                            "Could not finalize download of issueProduct: " + productToFinalize,
                            ex);
                      }
                    }
                  } catch (Exception ex) {
                    logger.error(
                        "Could not finalize download of issue based course: " + courseProduct, ex);
                  } finally {
                    if (issueProducts != null) {
                      issueProducts.closeQuietly();
                    }
                  }

                } else {
                  finalizeDownloadCourseProduct(courseProduct);
                }
              }
              // The type checks are independent ifs, not else-ifs, so a product that reports
              // several types is finalized once for each of them.
              if (eProduct.isIssueProduct()) {
                ILPIssueProduct issueProduct = eProduct.getIssueProduct();
                scrollUIToProgressIndicatorOf(eProduct);
                finalizeDownloadIssueProduct(issueProduct);

                // if the whole course was installed, the course should be updated
                if (installOrUpdateCourse) {
                  updateCourseActionButtonStates(eProduct.determineCourseProduct());
                }
              }

              if (eProduct.isTopicProduct()) {
                ILPTopicProduct topicProduct = eProduct.getTopicProduct();
                scrollUIToProgressIndicatorOf(eProduct);
                finalizeDownloadTopicProduct(topicProduct);
              }

              if (eProduct.isExerciseProduct()) {
                ILPExerciseProduct exerciseProduct = eProduct.getExerciseProduct();
                scrollUIToProgressIndicatorOf(eProduct);
                finalizeDownloadExerciseProduct(exerciseProduct);
              }
              if (eProduct.isAssetProduct()) {
                scrollUIToProgressIndicatorOf(eProduct);
                finalizeDownloadAssetProduct(eProduct.getAssetProduct());
              }
              // The scenario view is refreshed after every successful install, whatever the
              // product type.
              refreshScenarioView();
            }

            @Override
            public void finishWithFailure(IAAbstractResult result) {
              // The failure box depends on the OSC response code. An API exception shows the
              // code's localized key. A missing identity for the user shows a box with a
              // link-another-account command for a running profile. Any other code is passed on as
              // the text key of the box.
              OscResponseCode scode = OscResponseCode.get(result.getResultCode());
              if (scode == OscResponseCode.RESPONSE_CODE_OSC_ERROR_API_EXCEPTION) {
                injectMessageBoxTitleCode_textCode_state_target(
                    "portalV2.title.noItemInstalled",
                    scode.getLocalizedKey(),
                    ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                    ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
              } else if (scode
                  == OscResponseCode.RESPONSE_CODE_OSC_WARNING_NO_IDENTITY_FOR_USER) {
                ILPWebV2BoxMessage boxMessage =
                    new ILPWebV2BoxMessage(
                        LocalizedString.getInstance().lookup("portalV2.title.noItemInstalled"),
                        scode.localizedName(),
                        ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                        ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
                        false);
                boxMessage.addCommand(
                    new ILPWebV2BoxMessageCommand(
                        "login/showLinkAccountDescriptionPage?scope=running",
                        LocalizedString.getInstance()
                            .lookup("portalV2.label.profile.linkAnotherAccount")));
                addPreparedBoxMessage(boxMessage);
                // Injects this box together with any boxes prepared earlier.
                injectAllPreparedBoxMessages();
              } else {
                injectMessageBoxTitleCode_textCode_state_target(
                    "portalV2.title.noItemInstalled",
                    result.getResultCode(),
                    ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                    ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
              }
            }

            @Override
            public void finishWithWarning(List<IADetailResult> warningResults) {

              // All warnings are joined into one text; see formatDetailResultWarnings.
              final String text = formatDetailResultWarnings(warningResults);

              injectMessageBoxTitleCode_textCode_state_target(
                  "portalV2.title.noItemInstalled",
                  text,
                  ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                  ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            }
          };

      doInstallEProduct(eProduct, progressIndicator);
    } catch (Exception ex) {
      logger.error("Could not install eProduct: " + eProduct, ex);
      injectMessageBoxTitleCode_textCode_state_target(
          "portalV2.title.noItemInstalled",
          "message.internalError",
          ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
          ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
      hideOverlayProcessing();
    }
  }

  /**
   * Registration comes first, so the indicator is already in the key list when the install starts
   * reporting and when the migration step looks it up through getKeyProgressIndicatorOf.
   */
  private void doInstallEProduct(ILPEProduct eProduct, ILPKeyProgressIndicator progressIndicator) {
    addKeyProgressIndicatorFromKey(progressIndicator);
    eProduct.install(progressIndicator);
  }

  /**
   * Works like installEProducts but without the login check, with the default synchronization and
   * database checks, and without wizard callbacks. There is also no finalizeUIAfterDownload after
   * the loop; each indicator callback calls it instead.
   */
  protected void updateEProducts(
      final List<ILPEProduct> eProducts,
      boolean importData,
      boolean withExcerpt,
      boolean updateWholeCourse) {

    if (!checkForNetwork()) {
      logger.warn("No network to update eProducts.");
      return;
    }
    if (!checkForRunningSynchronization()) {
      return;
    }
    if (!checkForRunningDBOperations()) {
      return;
    }

    // A null or empty list only shows a no-item-updated warning on the UI thread.
    if (eProducts != null && !eProducts.isEmpty()) {

      logger.info(
          "Updating " + eProducts.size() + " eProducts, import data: " + importData);
      prepareUIForHandleEProducts();

      for (final ILPEProduct eProduct : eProducts) {

        // A cancel stops the loop before the next product; products already started still run
        // their callbacks.
        if (cancelRequested) {
          logger.info("Cancel requested on updateEProducts");
          break;
        }

        updateEProduct(eProduct, importData, updateWholeCourse);
      }
      ILPMessageManager.getInstance().initializeMessaging();
    } else {
      removeAllMessageBoxes();
      ILPViewRegistry.instance()
          .getViewMediator()
          .runInUIThread(
              new Runnable() {

                @Override
                public void run() {
                  injectMessageBoxTitleCode_textCode_state_target(
                      "portalV2.title.noItemUpdated",
                      "portalV2.message.noItemUpdated",
                      ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                      ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                }
              });
    }
  }

  /**
   * Same indicator scheme as installEProduct: the key is the course's key when updateWholeCourse
   * is true, otherwise the product's own key. The update receives importData along with the
   * indicator.
   */
  private void updateEProduct(
      final ILPEProduct eProduct, boolean importData, boolean updateWholeCourse) {

    logger.info("Updating eProduct: " + eProduct);

    try {
      // for the progress of an ebook, the indicator is the course
      final String indicatorKey =
          (updateWholeCourse
              ? eProduct.determineCourseProduct().getEProduct().getUniqueKey()
              : eProduct.getUniqueKey());
      final ILPKeyProgressIndicator progressIndicator =
          new ILPKeyProgressIndicator(indicatorKey, getWebView()) {

            @Override
            public void finishWithSuccess() {
              // The listed course entry is refreshed even after a cancel. The per-type
              // finalization, the scenario refresh and finalizeUIAfterDownload are skipped while
              // cancelRequested is set.
              updateListedEProductStatus(eProduct.determineCourseProduct().getEProduct());

              if (!cancelRequested) {
                scrollUIToProgressIndicatorOf(eProduct);
                if (eProduct.isCourseProduct()) {
                  finalizeUpdateCourseProduct(eProduct.getCourseProduct());
                }
                if (eProduct.isIssueProduct()) {
                  ILPIssueProduct issueProduct = eProduct.getIssueProduct();
                  // If the whole course has been updated, the status of an issue product
                  // is updated in the course product,
                  // but the action buttons of the courseProduct should be updated
                  finalizeUpdateIssueProduct(issueProduct);
                  if (updateWholeCourse) {
                    updateCourseActionButtonStates(eProduct.determineCourseProduct());
                  }
                }

                if (eProduct.isTopicProduct()) {
                  finalizeUpdateTopicProduct(eProduct.getTopicProduct());
                }

                if (eProduct.isExerciseProduct()) {
                  finalizeUpdateExerciseProduct(eProduct.getExerciseProduct());
                }
                if (eProduct.isAssetProduct()) {
                  finalizeUpdateAssetProduct(eProduct.getAssetProduct());
                }

                refreshScenarioView();

                finalizeUIAfterDownload();
              }
            }

            @Override
            public void finishWithFailure(IAAbstractResult result) {
              // Failure and warning both finalize the UI as well, so the download UI is torn down
              // on every outcome except a cancelled success.
              injectMessageBoxTitleCode_textCode_state_target(
                  "portalV2.title.noItemUpdated",
                  result.getResultCode(),
                  ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                  ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
              finalizeUIAfterDownload();
            }

            @Override
            public void finishWithWarning(List<IADetailResult> warningResults) {

              String text = formatDetailResultWarnings(warningResults);

              injectMessageBoxTitleCode_textCode_state_target(
                  "portalV2.title.noItemUpdated",
                  text,
                  ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                  ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
              finalizeUIAfterDownload();
            }
          };

      doUpdateEProduct(eProduct, importData, progressIndicator);
    } catch (Exception ex) {
      logger.error("Could not install eProduct: " + eProduct, ex);
    }
  }

  /**
   * Registers the indicator before the update starts, as doInstallEProduct does for installs.
   */
  private void doUpdateEProduct(
      ILPEProduct eProduct, boolean importData, ILPKeyProgressIndicator progressIndicator) {
    addKeyProgressIndicatorFromKey(progressIndicator);
    eProduct.update(importData, progressIndicator);
  }

  /**
   * Needs network, with a delete-specific message key, plus login and no running synchronization
   * or database operation. Unlike updateEProducts, finalizeUIAfterDownload runs once after the
   * loop, following messaging initialization.
   */
  protected void deleteEProducts(
      final List<ILPEProduct> eProducts, final boolean importData) {

    if (!checkForNetwork("portalV2.message.networkNeededForDeleteProduct")) {
      logger.warn("Tried to handleRequestDelete, but no network available.");
      return;
    }

    if (!checkForLoggedIn()) {
      logger.warn("User not logged in");
      return;
    }
    if (!checkForRunningSynchronization()) {
      return;
    }
    if (!checkForRunningDBOperations()) {
      return;
    }

    if (eProducts != null && !eProducts.isEmpty()) {

      logger.info(
          "Deleting " + eProducts.size() + " eProducts, import data: " + importData);
      prepareUIForHandleEProducts();

      for (final ILPEProduct eProduct : eProducts) {

        if (cancelRequested) {
          logger.info("Cancel requested on installEProducts");
          break;
        }

        deleteEProduct(eProduct, importData);
      }
      ILPMessageManager.getInstance().initializeMessaging();
      finalizeUIAfterDownload();
    } else {
      // A null or empty list only shows a no-item-deleted warning on the UI thread.
      removeAllMessageBoxes();
      ILPViewRegistry.instance()
          .getViewMediator()
          .runInUIThread(
              new Runnable() {

                @Override
                public void run() {
                  injectMessageBoxTitleCode_textCode_state_target(
                      "portalV2.title.noItemDeleted",
                      "portalV2.message.noItemDeleted",
                      ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                      ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                }
              });
    }
  }

  /**
   * The indicator is keyed by the product itself, never by its course. The course product is
   * resolved before the uninstall starts and reused in the callback for removing scenario
   * definitions.
   */
  private void deleteEProduct(final ILPEProduct eProduct, boolean importData) {

    logger.info("Deleting eProduct: " + eProduct);
    try {
      final ILPCourseProduct courseProduct = eProduct.determineCourseProduct();

      final ILPKeyProgressIndicator progressIndicator =
          new ILPKeyProgressIndicator(eProduct.getUniqueKey(), getWebView()) {

            @Override
            public void finishWithSuccess() {

              // All finalization is skipped after a cancel, including the scenario cleanup.
              if (!cancelRequested) {
                scrollUIToProgressIndicatorOf(eProduct);
                // A deleted course is finalized first, and then its listed status and action
                // buttons are refreshed.
                if (eProduct.isCourseProduct()) {
                  finalizeDeleteCourseProduct(eProduct.getCourseProduct());
                  updateListedEProductStatus(eProduct.determineCourseProduct().getEProduct());
                  updateCourseActionButtonStates(eProduct.determineCourseProduct());
                }
                if (eProduct.isIssueProduct()) {
                  ILPIssueProduct issueProduct = eProduct.getIssueProduct();
                  finalizeDeleteIssueProduct(issueProduct);
                  ILPCourseProduct courseProduct = eProduct.determineCourseProduct();
                  ILPEProduct courseEProduct = courseProduct.getEProduct();
                  // When the last installed issue of an issue-based course is removed, the whole
                  // course is finalized as deleted. Otherwise only the course's buttons and listed
                  // status are refreshed.
                  if (courseProduct.isIssueBased() && !courseProduct.areAnyIssueProdcutsInstalled()) {
                    finalizeDeleteCourseProduct(courseProduct);
                  } else {
                    updateCourseActionButtonStates(courseProduct);
                    updateListedEProductStatus(courseEProduct);
                  }
                }

                if (eProduct.isTopicProduct()) {
                  finalizeDeleteTopicProduct(eProduct.getTopicProduct());
                }

                if (eProduct.isExerciseProduct()) {
                  finalizeDeleteExerciseProduct(eProduct.getExerciseProduct());
                }
                if (eProduct.isAssetProduct()) {
                  finalizeDeleteAssetProduct(eProduct.getAssetProduct());
                }

                // scenarioSpecification: When uninstalling the whole product through
                // checking all boxes, both ebook and the product should be deleted
                removeScenarioDefinitionsOfCourse(courseProduct);
                refreshScenarioView();
              }
            }

            @Override
            public void finishWithFailure(IAAbstractResult result) {
              // Delete failures and warnings only show a message; the list and scenario view are
              // not refreshed.
              injectMessageBoxTitleCode_textCode_state_target(
                  "portalV2.title.noItemDeleted",
                  result.getResultCode(),
                  ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                  ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            }

            @Override
            public void finishWithWarning(List<IADetailResult> warningResults) {

              String text = formatDetailResultWarnings(warningResults);

              injectMessageBoxTitleCode_textCode_state_target(
                  "portalV2.title.noItemDeleted",
                  text,
                  ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                  ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            }
          };

      doDeleteEProduct(eProduct, importData, progressIndicator);

    } catch (Exception ex) {
      logger.error("Could not delete eProduct: " + eProduct, ex);
    }
  }

  // scenarioSpecification: When uninstalling the whole product through checking all
  // boxes, both ebook and the product should be deleted.
  private void removeScenarioDefinitionsOfCourse(ILPCourseProduct courseProd) {
    try {
      // Without a course definition there is nothing to look up, so only a warning is logged.
      // Otherwise every scenario definition stored for the course is deleted in turn; an exception
      // stops the loop and is logged.
      ILPCourseDef course = courseProd.getCourse();

      if (course == null) {
        logger.warn("Could not check scenarioSpecifications after uninstalling eproduct"
                    + " of course: " + courseProd);
        return;
      }

      for (ILPScenarioDefinition sd : ILPPersistenceManager.instance()
              .lookupScenarioDefsForCourse(course)) {
        ILPScenarioManager.getInstance().deleteScenarioDefinitionFromDatabase(sd);
      }

    } catch (Exception ex) {
      logger.error("Could not check scenarioSpecifications after uninstalling"
                   + " eproduct of course: " + courseProd, ex);
    }
  }

  /**
   * Only key indicators are registered. Other ILPProgressIndicator types, such as the dummy used
   * after a migration, go straight to uninstall.
   */
  private void doDeleteEProduct(
      ILPEProduct eProduct, boolean importData, ILPProgressIndicator progressIndicator) {
    if (progressIndicator instanceof ILPKeyProgressIndicator) {
      addKeyProgressIndicatorFromKey((ILPKeyProgressIndicator) progressIndicator);
    }
    eProduct.uninstall(importData, progressIndicator);
  }

  /**
   * Resets per-batch state before installing, updating or deleting. It clears registered
   * indicators and message boxes, prepares download and progress UI, clears errorAborted and
   * cancelRequested, and adds a wake-lock flag. It must run before any indicator of the batch is
   * registered, because it empties that list.
   */
  protected void prepareUIForHandleEProducts() {
    keyProgressIndicators.clear();
    prepareUIForDownload();
    prepareUIProgressIndicators();
    removeAllMessageBoxes();
    errorAborted = false;
    cancelRequested = false;
    ILPViewRegistry.instance().getViewMediator().addWakeLockFlag();
  }

  // ask for a course under which the items could be automatically migrated
  private ILPCourseProduct detectAndAskForMigratableCourseTo(
      ILPCourseProduct newerCourseProduct) {
    // Only the last course in the returned list is offered; with three candidates, for example,
    // the one at index 2 is proposed. Any answer other than choice 0 returns null.
    List<ILPCourseProduct> courseProducts =
        ILPMigrationManager.instance().getMigratableCoursesTo(newerCourseProduct);

    if (courseProducts.size() > 0) {
      ILPCourseProduct courseProduct = courseProducts.get(courseProducts.size() - 1);
      String text =
          ILPBaseSettingsHelper.localizedStringWithArgList(
              "portalV2.message.migrateDataFromEditionToEdition",
              courseProduct.getTitle(),
              courseProduct.getPrintCodeOrEdition(),
              newerCourseProduct.getPrintCodeOrEdition());

      ViewHelper viewHelper = ILPBaseRegistry.instance().getViewHelper();
      String yes = LocalizedString.getInstance().lookup("label.yes");
      String no = LocalizedString.getInstance().lookup("label.no");
      int choice =
          viewHelper.askOption(
              LocalizedString.getInstance().lookup("portalV2.label.migrate.title"), text, yes, no);

      // first option (yes)
      if (choice == 0) {
        return courseProduct;
      }
    }
    return null;
  }

  /**
   * Uninstalls every course from fetchAllCourses, registering indicators for all of them first and
   * passing importData to each uninstall. Unlike deleteEProducts there are no network, login,
   * synchronization or database checks and no UI reset. The overlay is hidden at the end, also
   * after an error.
   */
  public void deleteAllCoursesKeepingAnnotations(final boolean importData) {
    try {
      List<ILPCourseDef> course = ILPCourseManager.instance().fetchAllCourses();

      this.addKeyProgressIndicatorsFromList(course);
      for (ILPCourseDef courseDef : course) {
        deleteEProduct(courseDef.getEProduct(), importData);
      }
    } catch (Exception ex) {
      logger.error("Could not deinstall all courses", ex);
    } finally {
      hideOverlayProcessing();
    }
  }

  /**
   * Uses the state without the course and item version checks.
   */
  public boolean isProductStateExcerpt(ILPEProduct eProduct) {
    return (PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXCERPT
        .equals(getEProductState(eProduct, false)));
  }

  /**
   * Derives the portal state in a fixed order. Permission products with an authorized license are
   * up to date. Free products without an exceeded or withdrawn license are classified by content
   * state. After that the license state decides, and undefined and valid licenses may consult
   * versions and licensed sub-products. Whatever is left is classified by content in the tail of
   * the method. Any exception gives READY_TO_INSTALL.
   */
  public PortalV2EProductState getEProductState(
      ILPEProduct eProduct, boolean checkCourseAndItemVersion) {

    try {
      // The product is re-read from persistence first, so license and content state reflect the
      // stored values.
      ILPPersistenceManager.instance().refreshEProduct(eProduct);
      if (eProduct == null) {
        return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UNDEFINED;
      }

      if (eProduct.isLicenseAuthorized() && eProduct.isPermissionProduct()) {
        return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UP_TO_DATE;
      }

      // what is our license? directly or indirectly?
      LicenseState licenseState;
      // A direct license wins, and determineLicense is consulted only when none is set. With
      // neither, the state is LICENSE_STATE_UNDEFINED, which the branch further down handles.
      if (eProduct.getLicense() != null) {
        licenseState = eProduct.getLicense().getLicenseStateType();
      } else if (eProduct.determineLicense() != null) {
        licenseState = eProduct.determineLicense().getLicenseStateType();
      } else {
        licenseState = LicenseState.LICENSE_STATE_UNDEFINED;
      }

      // easy case: eProduct is available for free? and no license exceeded or withdrawn?
      if (eProduct.getAvailableForFree() != null
          && eProduct.getAvailableForFree()
          && licenseState != LicenseState.LICENSE_STATE_EXCEEDED
          && licenseState != LicenseState.LICENSE_STATE_WITHDRAWN
      ) {

        // Only the fully, partially and not-loaded content states return here; a free product in
        // any other content state falls through to the license checks below.
        if (eProduct.getContentStateEnum() == ContentState.CONTENT_STATE_FULLY_LOADED) {
          // we are available for free, but also fully loaded? then maybe update?
          // is an update available?
          if (eProduct.isUpdateAvailable()) {
            return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE;
          } else {
            return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UP_TO_DATE;
          }
        } else {
          if (eProduct.getContentStateEnum() == ContentState.CONTENT_STATE_NOT_LOADED) {
            return PortalV2EProductState.PORTAL_EPRODUCT_STATE_READY_TO_INSTALL;
          } else if (eProduct.getContentStateEnum()
              == ContentState.CONTENT_STATE_PARTIALLY_LOADED) {
            return PortalV2EProductState.PORTAL_EPRODUCT_STATE_INSTALL_INCOMPLETE;
          }
        }
      }

      // True for fully and partially loaded content; it feeds both the undefined-license branch
      // and the tail of the method.
      boolean anyContentLoaded =
          eProduct.getContentStateEnum().equals(ContentState.CONTENT_STATE_FULLY_LOADED)
              || eProduct
              .getContentStateEnum()
              .equals(ContentState.CONTENT_STATE_PARTIALLY_LOADED);

      // default: undefined license
      if (licenseState.equals(LicenseState.LICENSE_STATE_UNDEFINED)) {
        // With an undefined license and checkCourseAndItemVersion true, the result is always
        // decided here: a newer course config gives UPDATE_AVAILABLE, and otherwise the licensed
        // sub-products give READY_TO_INSTALL or UP_TO_DATE. With the flag false, loaded content
        // gives EXCERPT, and no content gives EXCERPT_AVAILABLE or UNAVAILABLE depending on
        // hasExcerpt.
        ILPCourseProduct courseProduct = eProduct.getCourseProduct();

        if (checkCourseAndItemVersion
            && eProduct.isCourseProduct()
            && courseProduct.isNewerConfigVersionAvailable()) {
          return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE;
        } else if (checkCourseAndItemVersion && !eProduct.areAllLicensedSubProductsInstalled()) {
          return PortalV2EProductState.PORTAL_EPRODUCT_STATE_READY_TO_INSTALL;
        } else if (checkCourseAndItemVersion && eProduct.areAllLicensedSubProductsInstalled()) {
          return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UP_TO_DATE;
        } else if (anyContentLoaded) {
          return PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXCERPT;
        } else {
          if (eProduct.hasExcerpt()) {
            return PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXCERPT_AVAILABLE;
          } else {
            return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UNAVAILABLE;
          }
        }
      } else if (licenseState.equals(LicenseState.LICENSE_STATE_EXPIRED)) {
        // Expired and withdrawn both map to EXPIRED, exceeded and overdue both to DEVICE_FAILURE,
        // and a license device failure to DEVICE_VERIFICATION_FAILED.
        return PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXPIRED;
      } else if (licenseState.equals(LicenseState.LICENSE_STATE_EXCEEDED)) {
        return PortalV2EProductState.PORTAL_EPRODUCT_STATE_DEVICE_FAILURE;
      } else if (licenseState.equals(LicenseState.LICENSE_STATE_OVERDUE)) {
        return PortalV2EProductState.PORTAL_EPRODUCT_STATE_DEVICE_FAILURE;
      } else if (licenseState.equals(LicenseState.LICENSE_STATE_DEVICE_FAILURE)) {
        return PortalV2EProductState.PORTAL_EPRODUCT_STATE_DEVICE_VERIFICATION_FAILED;
      } else if (licenseState.equals(LicenseState.LICENSE_STATE_WITHDRAWN)) {
        return PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXPIRED;
      } else if (licenseState.equals(LicenseState.LICENSE_STATE_VALID)) {
        // A valid license returns early only for issue-based courses with the version check on.
        // Every other valid case, and any license state not listed, continues to the content-based
        // tail.
        if (checkCourseAndItemVersion) {
          ILPCourseProduct courseProduct = eProduct.getCourseProduct();
          if ((courseProduct.isIssueBased())) {

            if (checkCourseAndItemVersion
                && eProduct.isCourseProduct()
                && courseProduct.isNewerConfigVersionAvailable()) {
              return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE;
            } else if (checkCourseAndItemVersion && !eProduct.areAllLicensedSubProductsInstalled()) {
              return PortalV2EProductState.PORTAL_EPRODUCT_STATE_READY_TO_INSTALL;
            } else if (checkCourseAndItemVersion && eProduct.areAllLicensedSubProductsInstalled()) {
              return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UP_TO_DATE;
            }
          }
        }
      }

      // Tail: no content gives READY_TO_INSTALL, partial content INSTALL_INCOMPLETE, and full
      // content UPDATE_AVAILABLE when an update exists, otherwise UP_TO_DATE at the end of the
      // method.
      if (!anyContentLoaded) {
        return PortalV2EProductState.PORTAL_EPRODUCT_STATE_READY_TO_INSTALL;
      } else {
        if (!eProduct.isFullyLoaded()) {
          return PortalV2EProductState.PORTAL_EPRODUCT_STATE_INSTALL_INCOMPLETE;
        } else {
          if (eProduct.isUpdateAvailable()) {
            return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE;
          }
        }
      }
    } catch (Exception ex) {
      logger.error("Could not determine state of eProduct: " + eProduct, ex);
      return PortalV2EProductState.PORTAL_EPRODUCT_STATE_READY_TO_INSTALL;
    }

    return PortalV2EProductState.PORTAL_EPRODUCT_STATE_UP_TO_DATE;
  }

  /**
   * Active for UPDATE_AVAILABLE, UP_TO_DATE and EXCERPT and hidden for every other state; for
   * example, EXCERPT shows the button while EXCERPT_AVAILABLE hides it.
   */
  public PortalV2ButtonStateType getOpenButtonState(PortalV2EProductState eProductState) {
    if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UP_TO_DATE)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXCERPT)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * READY_TO_INSTALL enables the button. Undefined, unregistered, expired, device-failure and
   * unavailable states show it disabled. All others hide it, including INSTALL_INCOMPLETE, which
   * gets the reinstall button instead.
   */
  public PortalV2ButtonStateType getInstallButtonState(PortalV2EProductState eProductState) {
    if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_READY_TO_INSTALL)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UNDEFINED)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UNREGISTERED)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXPIRED)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_DEVICE_FAILURE)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UNAVAILABLE)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_DISABLED;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Only an incomplete install offers the reinstall button.
   */
  public PortalV2ButtonStateType getReinstallButtonState(PortalV2EProductState eProductState) {
    if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_INSTALL_INCOMPLETE)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Returns HIDDEN whenever availableForFree is false. Otherwise the button is active for
   * EXCERPT_AVAILABLE, EXPIRED, UNDEFINED and UNREGISTERED.
   */
  public PortalV2ButtonStateType getInstallExcerptButtonState(
      PortalV2EProductState eProductState, boolean availableForFree) {

    if (!availableForFree) {
      // excerpts only visible, if the current edition is available online for free
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }

    if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXCERPT_AVAILABLE)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXPIRED)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UNDEFINED)
        || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UNREGISTERED)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Only UPDATE_AVAILABLE offers the update button.
   */
  public PortalV2ButtonStateType getUpdateButtonState(PortalV2EProductState eProductState) {
    if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Shown only for up-to-date products, and only while the current profile uses the development
   * asset stage.
   */
  public PortalV2ButtonStateType getRefreshButtonState(PortalV2EProductState eProductState) {
    if (ILPProfileManager.instance().getCurrentProfile().getAssetStage()
            == ILPBaseTypes.AssetStageType.ASSET_STAGE_DEV
        && eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UP_TO_DATE)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Active when the course's eProduct has any content, fully or partially loaded; any other
   * content state hides delete.
   */
  public PortalV2ButtonStateType getDeleteButtonStateFromCourseProduct(
      ILPCourseProduct courseProduct) {

    if (courseProduct
            .getEProduct()
            .getContentStateEnum()
            .equals(ContentState.CONTENT_STATE_FULLY_LOADED)
        || courseProduct
            .getEProduct()
            .getContentStateEnum()
            .equals(ContentState.CONTENT_STATE_PARTIALLY_LOADED)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Same rule as the course variant, applied to the issue's eProduct.
   */
  protected PortalV2ButtonStateType getDeleteButtonStateFromIssueProduct(
      ILPIssueProduct issueProduct) {

    if (issueProduct
            .getEProduct()
            .getContentStateEnum()
            .equals(ContentState.CONTENT_STATE_FULLY_LOADED)
        || issueProduct
            .getEProduct()
            .getContentStateEnum()
            .equals(ContentState.CONTENT_STATE_PARTIALLY_LOADED)) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Never shown on Android, where getBuyInAppButtonStateFromEProduct applies instead. It is hidden
   * when the product's own license is authorized. Otherwise it is active as soon as one SKU
   * mapping with a vendor URL exists.
   */
  protected PortalV2ButtonStateType getBuyShopButtonStateFromEProduct(ILPEProduct eProduct) {
    if (SystemHelper.isAndroidSystem()) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
    ILPLicense license = eProduct.getLicense();
    // if a license is available and it is valid return no buy button
    if (license != null && license.isLicenseAuthorized()) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
    // sku mappings with vendor url of any order system
    List<ILPSkuMapping> skuMappings = eProduct.getSkuMappingsWithVendorUrl(null);
    if (!skuMappings.isEmpty()) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Active only when the issue property allowDownloadResources, which defaults to true, allows it
   * and at least one resource of the issue can still be downloaded. A missing issue hides the
   * button, and an error during the lookup disables it.
   */
  protected PortalV2ButtonStateType getInstallResourcesButtonStateFromIssueProduct(
      ILPIssueProduct eProduct) {
    try {
      final ILPIssueDef issue = eProduct.getIssue();
      if (issue == null) {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
      }
      final boolean allowDownloadResources =
          issue.propertyBooleanWithName_defaultValue("allowDownloadResources", true);

      final long countResourcesAvailableForDownloadOfIssue =
          ILPCourseManager.instance().countResourcesAvailableForDownloadOfIssue(issue);

      final boolean hasResourcesAvailableForDownload =
          countResourcesAvailableForDownloadOfIssue > 0;
      if (allowDownloadResources && hasResourcesAvailableForDownload) {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
      } else {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
      }
    } catch (Exception e) {
      logger.error("Could not detect getInstallResourcesButtonStateFromIssue: " + eProduct, e);
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_DISABLED;
    }
  }

  /**
   * Same rule as the issue variant, applied to the course definition.
   */
  protected PortalV2ButtonStateType getInstallResourcesButtonStateFromCourseProduct(
      final ILPCourseProduct courseProduct) {
    final ILPCourseDef course = courseProduct.getCourse();

    if (course == null) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }

    try {
      final boolean allowDownloadResources =
          course.propertyBooleanWithName_defaultValue("allowDownloadResources", true);

      final long countResourcesAvailableForDownloadOfCourse =
          ILPCourseManager.instance().countResourcesAvailableForDownloadOfCourse(course);

      final boolean hasResourcesAvailableForDownload =
          countResourcesAvailableForDownloadOfCourse > 0;
      if (allowDownloadResources && hasResourcesAvailableForDownload) {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
      } else {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
      }
    } catch (Exception e) {
      logger.error("Could not detect getInstallResourcesButtonStateFromCourse: " + course, e);
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_DISABLED;
    }
  }

  /**
   * Active as soon as at least one resource of the course has been downloaded, so a count of 1
   * shows it and 0 hides it. A missing course hides it and a lookup error disables it.
   */
  protected PortalV2ButtonStateType getDeleteResourcesButtonStateFromCourseProduct(
      final ILPCourseProduct courseProduct) {
    final ILPCourseDef course = courseProduct.getCourse();
    if (course == null) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }

    try {
      final long countResourcesAlreadyDownloadedOfCourse =
          ILPCourseManager.instance().countResourcesAlreadyDownloadedOfCourse(course);

      final boolean hasResourcesAlreadyDownloaded = countResourcesAlreadyDownloadedOfCourse > 0;
      if (hasResourcesAlreadyDownloaded) {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
      } else {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
      }
    } catch (Exception e) {
      logger.error("Could not detect getDeleteResourcesButtonStateFromCourse: " + course, e);
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_DISABLED;
    }
  }

  /**
   * Same rule as the course variant, counting downloaded resources of the issue.
   */
  protected PortalV2ButtonStateType getDeleteResourcesButtonStateFromIssueProduct(
      final ILPIssueProduct issueProduct) {
    final ILPIssueDef issue = issueProduct.getIssue();

    if (issue == null) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
    try {
      final long countResourcesAlreadyDownloadedOfIssue =
          ILPCourseManager.instance().countResourcesAlreadyDownloadedOfIssue(issue);

      final boolean hasResourcesAlreadyDownloaded = countResourcesAlreadyDownloadedOfIssue > 0;
      if (hasResourcesAlreadyDownloaded) {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
      } else {
        return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
      }
    } catch (Exception e) {
      logger.error("Could not detect getDeleteResourcesButtonStateFromIssue: " + issueProduct, e);
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_DISABLED;
    }
  }

  /**
   * Android counterpart of the shop button. It is hidden off Android and when the product's own
   * license is authorized. It is active only when the order system with the fixed identifier
   * exists and has a SKU mapping with a vendor URL for the product.
   */
  protected PortalV2ButtonStateType getBuyInAppButtonStateFromEProduct(ILPEProduct eProduct) {

    if (!SystemHelper.isAndroidSystem()) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }

    ILPLicense license = eProduct.getLicense();

    if (license != null && license.isLicenseAuthorized()) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }

    ILPOrderSystem os =
            ILPCourseManager.instance().fetchOrderSystemByIdentifier("GOOGLEPLAYSTORE1");
    List<ILPSkuMapping> skuMappings = eProduct.getSkuMappingsWithVendorUrl(os);

    if (os != null && !skuMappings.isEmpty()) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Hidden while the course has no content, meaning not loaded or undefined, and always on
   * Android; elsewhere it follows the export-by-group setting.
   */
  protected PortalV2ButtonStateType getScenarioExportByGroup(ILPCourseProduct courseProd) {

    if (courseProd.getEProduct().getContentStateEnum() == ContentState.CONTENT_STATE_NOT_LOADED ||
        courseProd.getEProduct().getContentStateEnum() == ContentState.CONTENT_STATE_UNDEFINED) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }

    boolean isExport =
            ILPBaseSettingsHelper.instance().getExportScenarioSpecificationByGroup();

    if (SystemHelper.isAndroidSystem()) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    } else if (isExport) {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_ACTIVE;
    } else {
      return PortalV2ButtonStateType.PORTAL_BUTTON_STATE_HIDDEN;
    }
  }

  /**
   * Expands a selection into the products to install, without duplicates and in the order first
   * seen. A product whose state allows installing is taken itself. Otherwise its children are
   * taken: those with an excerpt when withExcerpt is set, else the licensed ones. Children that
   * are already fully loaded are skipped.
   */
  protected List<ILPEProduct> prepareEProductsToInstall(
      List<ILPEProduct> eProducts, boolean withExcerpt) {
    List<ILPEProduct> prepared = new ArrayList<ILPEProduct>();

    for (ILPEProduct product : eProducts) {
      // The skip only works when the parent comes earlier in the input. With [course, issue] and
      // an installable course, only the course is taken; with [issue, course] both can end up in
      // the list.
      if (prepared.contains(product.getProductImpl().getParent())) {
        // if a parent has been added before, it will be handled completely
        continue;
      }
      PortalV2EProductState eProductState = getEProductState(product, false);

      boolean isCourse = product.isCourseProduct();
      // Course products are not taken for EXCERPT_AVAILABLE, only products of other types.
      // UNREGISTERED counts only when withExcerpt is set.
      if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_READY_TO_INSTALL)
          || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_INSTALL_INCOMPLETE)
          || (!isCourse
              && eProductState.equals(
                  PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXCERPT_AVAILABLE))
          || (withExcerpt
              && eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UNREGISTERED))) {

        if (!prepared.contains(product)) {
          prepared.add(product);
        }
      } else {
        if (withExcerpt) { // install the excerpts of the children
          final List<ILPEProduct> children = product.getProductImpl().getChildrenWithExcerpt();
          if (children == null || children.isEmpty()) {
            continue;
          } else {
            for (ILPEProduct child : children) {

              if (child.getContentStateEnum()
                  == ContentState.CONTENT_STATE_FULLY_LOADED) {
                // as the child should be fully installed already, no need to check
                // any further
                continue;
              }
              if (!prepared.contains(child)) {
                prepared.add(child);
              }
            }
          }
        } else { // normal case
          final List<ILPEProduct> children = product.getProductImpl().getLicensedChildren();
          if (children == null || children.isEmpty()) {
            // A product with no licensed children is skipped. When it is EXPIRED, a license
            // warning is prepared for later injection.
            if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXPIRED)) {
              addPreparedBoxMessage(
                  LocalizedString.getInstance().lookup("portalV2.title.ebook.license.error"),
                  LocalizedString.getInstance()
                      .lookup("portalV2.message.ebook.license.error", product.getTitle()),
                  ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
            }
            continue;
          } else {
            for (ILPEProduct child : children) { // prepare all licensed children

              if (child.getContentStateEnum() == ContentState.CONTENT_STATE_FULLY_LOADED) {
                // as the child should be fully installed already, no need to check
                // any further
                continue;
              }
              if (!prepared.contains(child)) {
                prepared.add(child);
              }
            }
          }
        }
      }
    }

    return prepared;
  }

  /**
   * Takes a product whose own state is UPDATE_AVAILABLE, and otherwise each installed child that
   * reports an update. For example, an up-to-date course with two installed issues, one of which
   * has an update, yields just that issue.
   */
  protected List<ILPEProduct> prepareEProductsToUpdate(List<ILPEProduct> eProducts) {
    List<ILPEProduct> prepared = new ArrayList<ILPEProduct>();

    for (ILPEProduct product : eProducts) {
      PortalV2EProductState eProductState = getEProductState(product, false);

      if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE)) {
        if (!prepared.contains(product)) {
          prepared.add(product);
        }
      } else {
        List<ILPEProduct> children = product.getProductImpl().getInstalledChildren();
        if (children == null || children.isEmpty()) {
          // nothing to do here
        } else {
          for (ILPEProduct child : children) {
            if (!child.isUpdateAvailable()) {
              // no update available for this child
              continue;
            }
            if (!prepared.contains(child)) {
              prepared.add(child);
            }
          }
        }
      }
    }
    return prepared;
  }

  /**
   * Takes a product that has local content, meaning up to date, update available, excerpt or
   * install incomplete. Otherwise all of its installed children are taken, without checking their
   * state.
   */
  protected List<ILPEProduct> prepareEProductsToDelete(List<ILPEProduct> eProducts) {
    List<ILPEProduct> prepared = new ArrayList<ILPEProduct>();

    for (ILPEProduct product : eProducts) {
      PortalV2EProductState eProductState = getEProductState(product, false);
      if (eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UP_TO_DATE)
          || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE)
          || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_EXCERPT)
          || eProductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_INSTALL_INCOMPLETE)) {
        if (!prepared.contains(product)) {
          prepared.add(product);
        }
      } else {
        List<ILPEProduct> children = product.getProductImpl().getInstalledChildren();
        if (children == null || children.isEmpty()) {
          // nothing to do here
        } else {
          for (ILPEProduct child : children) {
            if (!prepared.contains(child)) {
              prepared.add(child);
            }
          }
        }
      }
    }
    return prepared;
  }

  void initLanguageCode() {
    // Only the app code is upper-cased; the offered codes are compared exactly as returned.
    String appLanguageCode = ILPBaseSettingsHelper.instance().appLanguageCode().toUpperCase();
    List<String> availableLanguageCodes = getAvailableLanguageCodesOfCurrentMandant();

    // keep the selected language, if it is still available
    if (StringUtils.isNotBlank(getSelectedLanguageCode())
        && availableLanguageCodes.contains(getSelectedLanguageCode())) {
      return;
    }
    // The app language is preferred, then the first offered code. For example, app language de
    // with offered [FR, IT] and no prior selection selects FR. With no offered codes the previous
    // selection stays unchanged.
    if (availableLanguageCodes.contains(appLanguageCode)) {
      setSelectedLanguageCode(appLanguageCode);
    } else if (availableLanguageCodes.size() > 0) {
      setSelectedLanguageCode(availableLanguageCodes.get(0));
    }
  }

  public List<String> getAvailableLanguageCodesOfCurrentMandant() {
    return ILPBookSettingsHelper.instance().availableLanguageCodesOfCurrentMandant();
  }

  /**
   * Collects distinct, non-null language codes in the order they first appear; products without a
   * code are ignored.
   */
  public List<String> getAvailableLanguageCodesOfEProducts(List<ILPEProduct> eProducts) {
    List<String> languageCodes = new ArrayList<>();
    for (ILPEProduct eProduct : eProducts) {
      String languageCode = eProduct.getLanguageCode();
      if (languageCode != null && !languageCodes.contains(languageCode)) {
        languageCodes.add(languageCode);
      }
    }
    return languageCodes;
  }

  public String getSelectedLanguageCode() {
    return selectedLanguageCode;
  }

  public void setSelectedLanguageCode(String selectedLanguageCode) {
    this.selectedLanguageCode = selectedLanguageCode;
  }

  /**
   * Filters by the current profile's mandant id and the selected language code.
   */
  public List<ILPClassification> getAvailableClassificationsOfCurrentMandant(
      ILPClassification.ClassificationType type) {
    return ILPCourseManager.instance()
        .fetchClassificationsOfType_mandantId(
            type,
            ILPProfileManager.instance().getCurrentProfile().currentMandantId(),
            selectedLanguageCode);
  }

  /**
   * Keeps each distinct classification of the given type that has no language, matches the
   * selected language, or, when no language is selected, any classification at all. The result is
   * sorted by the classifications' natural order.
   */
  public List<ILPClassification> getAvailableClassificationsOfEProducts(
      List<ILPEProduct> eProducts, ILPClassification.ClassificationType type) {
    List<ILPClassification> classifications = new ArrayList<>();
    String languageCode = this.selectedLanguageCode;
    for (ILPEProduct eProduct : eProducts) {
      for (ILPClassification classification : eProduct.classificationsForType(type)) {
        // classifications without language or of the selected language
        if (!classifications.contains(classification)
            && (StringUtils.isEmpty(languageCode)
                || StringUtils.isEmpty(classification.getLanguageCode())
                || languageCode.equals(classification.getLanguageCode()))) {
          classifications.add(classification);
        }
      }
    }
    Collections.sort(classifications);
    return classifications;
  }

  public ILPClassification getSelectedCategory() {
    return selectedCategory;
  }

  public void setSelectedCategory(ILPClassification selectedCategory) {
    this.selectedCategory = selectedCategory;
  }

  public ILPClassification getSelectedLocation() {
    return selectedLocation;
  }

  public void setSelectedLocation(ILPClassification selectedLocation) {
    this.selectedLocation = selectedLocation;
  }

  public PortalV2EditionFilter getSelectedEdition() {
    return selectedEdition;
  }

  public void setSelectedEdition(PortalV2EditionFilter selectedEdition) {
    this.selectedEdition = selectedEdition;
  }

  /**
   * Category, location and edition are cleared, while the language is only re-chosen when the
   * current one is no longer offered.
   */
  void initFilters() {
    initLanguageCode();
    setSelectedCategory(null);
    setSelectedLocation(null);
    setSelectedEdition(null);
  }

  public boolean isSupportingMandantSelection() {
    // Reads the application config flag and returns false when it is absent.
    return ApplicationConfig.instance().getBoolean("ILPBase.application.mandant.selection", false);
  }

  /**
   * Maps URL codes to sort criteria and sort directions. get returns null for an unknown code,
   * unlike the other lookups here, which fall back to a default.
   */
  public enum PortalV2SortType {
    PORTAL_SORT_CRITERIA_TITLE("title"),
    PORTAL_SORT_CRITERIA_MANDANT("mandant"),
    PORTAL_SORT_CRITERIA_EDITION("edition"),
    PORTAL_SORT_CRITERIA_STATUS("status"),
    PORTAL_SORT_CRITERIA_AUTHOR("author"),
    PORTAL_SORT_ORDER_ASC("asc"),
    PORTAL_SORT_ORDER_DESC("desc");

    private String code;
    private static final Map<String, PortalV2SortType> lookup =
        new HashMap<String, PortalV2SortType>();

    static {
      // The code map is filled once, when the enum class is initialised.
      for (PortalV2SortType s : EnumSet.allOf(PortalV2SortType.class)) lookup.put(s.getCode(), s);
    }

    private PortalV2SortType(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    public static PortalV2SortType get(String code) {
      return lookup.get(code);
    }
  }

  public enum PortalV2PresentationType {
    PORTAL_PRESENTATION_LIST_VIEW("list"),
    PORTAL_PRESENTATION_COVER_VIEW("cover"),
    PORTAL_PRESENTATION_SLIDESHOW_VIEW("slideshow");

    private String code;
    private static final Map<String, PortalV2PresentationType> lookup =
        new HashMap<String, PortalV2PresentationType>();

    static {
      for (PortalV2PresentationType s : EnumSet.allOf(PortalV2PresentationType.class))
        lookup.put(s.getCode(), s);
    }

    private PortalV2PresentationType(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    /**
     * An unknown or null code falls back to the cover view.
     */
    public static PortalV2PresentationType get(String code) {
      PortalV2PresentationType portalV2PresentationType = lookup.get(code);
      return portalV2PresentationType == null
          ? PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW
          : portalV2PresentationType;
    }
  }

  public enum PortalV2NavigationType {
    PORTAL_NAVIGATION_MY_EBOOKS("my"),
    PORTAL_NAVIGATION_ALL_EBOOKS("all");

    private String code;
    private static final Map<String, PortalV2NavigationType> lookup =
        new HashMap<String, PortalV2NavigationType>();

    static {
      for (PortalV2NavigationType s : EnumSet.allOf(PortalV2NavigationType.class))
        lookup.put(s.getCode(), s);
    }

    private PortalV2NavigationType(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    /**
     * An unknown or null code falls back to the my-eBooks navigation.
     */
    public static PortalV2NavigationType get(String code) {
      PortalV2NavigationType portalV2NavigationType = lookup.get(code);
      return portalV2NavigationType == null
          ? PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS
          : portalV2NavigationType;
    }
  }

  // state of an eProduct with its label key and css class
  public enum PortalV2EProductState {
    PORTAL_EPRODUCT_STATE_READY_TO_INSTALL(
        "portalV2.label.status.readyToInstall", "statusReadyToInstall"),
    PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE(
        "portalV2.label.status.updateAvailable", "statusUpdateAvailable"),
    PORTAL_EPRODUCT_STATE_UP_TO_DATE("portalV2.label.status.upToDate", "statusUpToDate"),
    PORTAL_EPRODUCT_STATE_EXCERPT("portalV2.label.status.excerpt", "statusExcerpt"),
    PORTAL_EPRODUCT_STATE_UNDEFINED("authorizationState.undefined", "statusUndefined"),
    PORTAL_EPRODUCT_STATE_UNREGISTERED("authorizationState.unregistered", "statusUnregistered"),
    PORTAL_EPRODUCT_STATE_EXPIRED("authorizationState.expired", "statusExpired"),
    PORTAL_EPRODUCT_STATE_DEVICE_FAILURE("authorizationState.deviceFailure", "statusDeviceFailure"),
    PORTAL_EPRODUCT_STATE_DEVICE_VERIFICATION_FAILED(
        "authorizationState.verificationFailed", "statusVerificationFailed"),
    PORTAL_EPRODUCT_STATE_INSTALL_INCOMPLETE(
        "portalV2.label.status.installIncomplete", "statusInstallIncomplete"),
    PORTAL_EPRODUCT_STATE_EXCERPT_AVAILABLE(
        "portalV2.label.status.excerptAvailable", "statusExcerptAvailable"),
    PORTAL_EPRODUCT_STATE_UNAVAILABLE("portalV2.label.status.unavailable", "statusUnavailable"),
    /**
     * getEProductState never returns UNREGISTERED, EMPTY or READY_TO_INSTALL_TOUCHED, and it
     * returns UNDEFINED only for a null product.
     */
    PORTAL_EPRODUCT_STATE_EMPTY("portalV2.label.status.empty", "statusTransparent"),
    PORTAL_EPRODUCT_STATE_READY_TO_INSTALL_TOUCHED(
        "portalV2.label.status.readyToInstallTouched", "statusReadyToInstallTouched");

    private String localizable;
    private String cssClass;

    private PortalV2EProductState(String localizable, String cssClass) {
      this.localizable = localizable;
      this.cssClass = cssClass;
    }

    public String getLocalizable() {
      return localizable;
    }

    public String getCssClass() {
      return cssClass;
    }
  }

  public enum PortalV2TabType {
    PORTAL_TAB_UNDEFINED("undefined"),
    PORTAL_TAB_DOWNLOAD("download"),
    PORTAL_TAB_HELP("help"),
    PORTAL_TAB_FEEDBACK("feedback"),
    PORTAL_TAB_ABOUT("about"),
    PORTAL_TAB_NOTIFICATION("notification"),
    PORTAL_TAB_DIAGNOSTIC_TOOL("diagnosticTool");

    private String code;
    private static final Map<String, PortalV2TabType> lookup =
        new HashMap<String, PortalV2TabType>();

    static {
      for (PortalV2TabType s : EnumSet.allOf(PortalV2TabType.class)) lookup.put(s.getCode(), s);
    }

    private PortalV2TabType(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    /**
     * An unknown or null code falls back to the download tab; PORTAL_TAB_UNDEFINED is the value
     * currentPortalTab starts with.
     */
    public static PortalV2TabType get(String code) {
      PortalV2TabType portalV2TabType = lookup.get(code);
      return portalV2TabType == null ? PortalV2TabType.PORTAL_TAB_DOWNLOAD : portalV2TabType;
    }
  }

  /**
   * A blank selectedLanguageCode makes getAvailableClassificationsOfEProducts accept
   * classifications of every language.
   */
  private String selectedLanguageCode;
  private ILPClassification selectedCategory;
  private ILPClassification selectedLocation;

  private PortalV2EditionFilter selectedEdition;

  private PortalV2TabType currentPortalTab = PortalV2TabType.PORTAL_TAB_UNDEFINED;


  /**
   * Each option carries only the label key under which it is shown.
   */
  public static enum PortalV2EditionFilter {
    PORTAL_EDITION_FILTER_ALL("portalV2.label.editionFilter.all"),
    PORTAL_EDITION_FILTER_NEWEST("portalV2.label.editionFilter.newest"),
    PORTAL_EDITION_FILTER_ALLREADY_USED("portalV2.label.editionFilter.allreadyUsed");

    private String localizable;

    private PortalV2EditionFilter(String localizable) {
      this.localizable = localizable;
    }

    public String getLocalizable() {
      return localizable;
    }
  }

  // use this function to perform logout
  public void performLogout() {

    // Order: floating licenses are pruned and tokens reset with user data cleared, then the cloud
    // is unlinked and the profile reset to the initial one before the GUI refresh. The support
    // ticket fields are cleared last.
    logger.info("Performing logout");
    IALicenseManager.pruneAllFloatingLicenses();
    ILPBookRegistry.instance().getAuthenticationService().resetTokens(true);

    ILPBookRegistry.instance().getCloudService().unlinkCloud();
    ILPProfileManager.instance().resetToInitialProfile();
    ILPViewRegistry.instance().getViewMediator().refreshGUI();

    OTRSSendTicketViewController.resetFields();
  }

  /**
   * Logs out only when no synchronization, no database operation and no other handling is running.
   * finishRunning is called only when this call itself started running. The invalidateMenus event
   * is sent in every case, also when nothing was done.
   */
  protected void handleRequestLogout(String urlString) {
    boolean started = false;
    try {
      if (!checkForRunningSynchronization()) {
        logger.warn("Tried to handleRequestLogout, but cloud still synching.");
      } else {
        if (checkForRunningDBOperations()) {
          if (!checkForAlreadyRunning()) {
            startRunning();
            started = true;

            removeAllMessageBoxes();

            performLogout();

            finalizeLogout();
          } else {
            logger.warn("Tried to handleRequestLogout, but already running handling.");
          }
        }
      }
    } catch (Exception ex) {
      logger.error("Could not handleRequestLogout", ex);
    } finally {
      if (started) {
        finishRunning();
      }

      // change logout button for current profile
      ILPViewRegistry.instance().getViewMediator().sendEvent("invalidateMenus", null);
    }
  }

  /**
   * When coupon activation is disallowed, a warning box offering logout is shown instead.
   * Otherwise, given network, an idle controller and a loaded environment config, the
   * comma-separated activationCodes are redeemed on the named order system. Each callback and the
   * catch hide the overlay and call finishRunning, balancing the startRunning below.
   */
  protected void handleRequestActivateCoupon(String urlString, final boolean showBoxMessageLinkAccounts) {
    // no coupon enter or redeemed if setting disallowed to activate coupone
    if (ILPBookSettingsHelper.instance().isDisallowedToActivateCoupon()) {
      // inject logout message box
      removeAllMessageBoxes();
      ILPWebV2BoxMessage boxMessage =
          new ILPWebV2BoxMessage(
              "",
              LocalizedString.getInstance().lookup("portalV2.label.disabled.activateCoupon"),
              ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
              ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
              false);
      boxMessage.addCommand(
          new ILPWebV2BoxMessageCommand(
              "logout", LocalizedString.getInstance().lookup("label.logout")));
      injectMessageBox(boxMessage);
      return;
    }

    try {

      if (!checkForNetwork()
          || checkForAlreadyRunning()
          || !checkEnvironmentConfigLoaded()) {
        logger.warn(
            "Tried to handleRequestActivateCoupon, but no network or already running handling.");
        return;
      }

      startRunning();

      removeAllMessageBoxes();

      showOverlayProcessing(
          LocalizedString.getInstance()
              .lookup("portalV2.label.processing.activateCoupon"));

      final ExtendedHashMap<String, String> extendedMap =
          StringHelper.extractURLParametersFromURL(urlString);
      // The parameter is split on commas, so activationCodes=A1,B2 gives two keys and selects the
      // plural message keys in the callbacks.
      final String[] activationKeys = extendedMap.get("activationCodes").split(",");
      final String orderSystemIdentifier = extendedMap.get("orderSystemIdentifier", "");
      final ILPOrderSystem orderSystem = ILPCourseManager.instance().fetchOrderSystemByIdentifier(orderSystemIdentifier);

      logger.info(
          "Activating coupons: "
          + StringHelper.convertArrayToSeparatedString_separator(activationKeys, ",")
          + " on orderSystem: "
          + orderSystemIdentifier);

      IALicenseManager licenseManager = new IALicenseManager();
      // The link-accounts suggestion is prepared before the redeem call, so it sits in the
      // prepared queue ahead of the success message.
      if (showBoxMessageLinkAccounts) {
        addPreparedBoxMessageForLinkAccounts();
      }
      licenseManager.redeemCouponAndGetLicense(
          Arrays.asList(activationKeys),
          orderSystem,
          false,
          new IALicenseManager.LicenseManagerCallBack() {

            @Override
            public void onSuccess() {
              String title =
                  LocalizedString.getInstance()
                      .lookup("portalV2.text.messageBox.activationCodeSuccessful.title");
              String message =
                  LocalizedString.getInstance()
                      .lookup(
                          activationKeys.length == 1
                              ? "portalV2.message.activationCode.success"
                              : "portalV2.message.activationCodes.success",
                          StringHelper.printStringArray(activationKeys));

              addPreparedBoxMessage(
                  title,
                  message,
                  ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);

              finalizeRequestActivateCoupon();

              hideOverlayProcessing();

              finishRunning();
            }

            @Override
            public void onFailure(IAAbstractResult abstractResult) {
              // A server API exception gets a connection-error box. Any other failure gets the
              // invalid-code box with its link and support commands.
              if ("OSC_ERROR_API_EXCEPTION".equals(abstractResult.getResultCode())) {
                injectAndPrepareMessageBox(
                    LocalizedString.getInstance().lookup("message.connectionErrorOccurred"),
                    LocalizedString.getInstance().lookup("message.license.serverError"),
                    ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
              } else {
                injectCouponWarningMessageBoxWithCommand(
                    LocalizedString.getInstance()
                        .lookup("portalV2.text.messageBox.activationFailed.title"),
                    LocalizedString.getInstance()
                        .lookup(
                            activationKeys.length == 1
                                ? "portalV2.message.enter.valid.activationKey"
                                : "portalV2.message.enter.valid.activationKeys",
                            StringHelper.printStringArray(activationKeys)));
              }

              hideOverlayProcessing();

              finishRunning();
            }

            @Override
            public void onWarning(List<IADetailResult> warningResults) {
              // Collects the coupon codes named in the warnings. If any warning is
              // ORDER_SAVE_PARTIALLY_SAVED, a product configuration error is shown; otherwise the
              // invalid-code box is shown. The singular or plural key follows the number of
              // warnings, not the number of codes found.
              boolean partiallySaved = false;

              int size = warningResults.size();
              String[] activationCodes_failed = new String[size];
              int failureCount = 0;

              for (IADetailResult detailResult : warningResults) {

                String activationCode = detailResult.getResultAttribute("couponCode", null);

                if ("OSC_WARNING_ORDER_SAVE_PARTIALLY_SAVED"
                    .equals(detailResult.getResultCode())) {
                  logger.error(
                      "Coupon has been activated, but most likely the products are missing: "
                          + activationCode
                          + ", detailResult: "
                          + detailResult);
                  partiallySaved = true;
                }
                if (activationCode != null) {
                  activationCodes_failed[failureCount] = activationCode;
                  failureCount++;
                }
              }

              if (partiallySaved) {
                injectAndPrepareMessageBox(
                    LocalizedString.getInstance()
                        .lookup("portalV2.text.messageBox.activationFailed.title"),
                    LocalizedString.getInstance()
                        .lookup(
                            "portalV2.message.product.configuration.error",
                            StringHelper.printStringArray(activationCodes_failed)),
                    ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
              } else {
                String messageKey =
                    size == 1
                        ? "portalV2.message.enter.valid.activationKey"
                        : "portalV2.message.enter.valid.activationKeys";
                injectCouponWarningMessageBoxWithCommand(
                    LocalizedString.getInstance()
                        .lookup("portalV2.text.messageBox.activationFailed.title"),
                    LocalizedString.getInstance()
                        .lookup(messageKey, StringHelper.printStringArray(activationCodes_failed)));
              }
              hideOverlayProcessing();

              finishRunning();
            }
          });

    } catch (Exception ex) {
      hideOverlayProcessing();
      finishRunning();
      logger.error("Could not handleRequestActivateCoupon", ex);
    }
  }

  /**
   * Shows a warning box whose commands depend on context. A link-another-account command is added
   * only when more than one coupon-managing order system exists. A support command is always
   * added.
   */
  private void injectCouponWarningMessageBoxWithCommand(String title, String message) {
    List<ILPOrderSystem> orderSystems = ILPCourseManager.instance().fetchAllOrderSystemsManageCoupons(true);

    ILPWebV2BoxMessage boxMessage =
        new ILPWebV2BoxMessage(
            title,
            message,
            ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
            ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
            false);

    String profileState =
        ILPProfileManager.instance().getCurrentProfile().getProfileState().name().toLowerCase();
    // The scope is creating when the lower-cased profile state name contains creating, as in
    // PROFILE_STATE_CREATING_LINK_ACCOUNT; every other state gives running.
    String scope = (profileState.contains("creating") ? "creating" : "running");

    // With a single coupon-managing order system, the link command is left out.
    if (CollectionUtils.isNotEmpty(orderSystems) && orderSystems.size() > 1) {
      boxMessage.addCommand(
          new ILPWebV2BoxMessageCommand(
              "login/showLinkAccountDescriptionPage?scope=" + scope,
              LocalizedString.getInstance().lookup("portalV2.label.profile.linkAnotherAccount")));
    }

    boxMessage.addCommand(
        new ILPWebV2BoxMessageCommand(
            "navigateToSupport", LocalizedString.getInstance().lookup("label.wizard.dit")));

    injectMessageBox(boxMessage);
  }

  /**
   * Prepares, but does not inject, a yes/no box whose commands return as
   * activateCloud?activate=true or activateCloud?activate=false.
   */
  protected void addPreparedBoxMessageForCloudActivation() {
    String title =
        LocalizedString.getInstance().lookup("portalV2.title.cloud.activation.suggestion");
    String message =
        LocalizedString.getInstance().lookup("portalV2.message.cloud.activation.suggestion");
    ILPWebV2BoxMessage messageBox =
        new ILPWebV2BoxMessage(
            title, message, ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO);
    ILPWebV2BoxMessageCommand yesCommand =
        new ILPWebV2BoxMessageCommand(
            "activateCloud?activate=true",
            LocalizedString.getInstance().lookup("label.yes"));
    ILPWebV2BoxMessageCommand noCommand =
        new ILPWebV2BoxMessageCommand(
            "activateCloud?activate=false",
            LocalizedString.getInstance().lookup("label.no"));
    messageBox.addCommand(yesCommand);
    messageBox.addCommand(noCommand);
    addPreparedBoxMessage(messageBox);
  }

  /**
   * Prepares, but does not inject, a box whose command opens the link-account description for a
   * running profile.
   */
  protected void addPreparedBoxMessageForLinkAccounts() {
    String title =
            LocalizedString.getInstance().lookup("portalV2.label.profile.linkAnotherAccount");
    String message =
            LocalizedString.getInstance().lookup("portalV2.label.nextSteps.addAccount");
    ILPWebV2BoxMessage messageBox =
            new ILPWebV2BoxMessage(
                    title, message, ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO);
    ILPWebV2BoxMessageCommand command =
            new ILPWebV2BoxMessageCommand(
                    "login/showLinkAccountDescriptionPage?scope=running",
                    LocalizedString.getInstance().lookup("portalV2.label.profile.linkAnotherAccount"));
    messageBox.addCommand(command);
    addPreparedBoxMessage(messageBox);
  }

  /**
   * Every condition must hold: some cloud exists, the user is logged in and has accepted the SLA,
   * no cloud service is chosen yet, and the activateCloud message has not been acknowledged.
   */
  protected boolean shouldSuggestCloudActivation() {
    return ILPCloudHelper.hasAnyCloud()
        && ILPBookSettingsHelper.instance().isLoggedIn()
        && ILPBookSettingsHelper.instance().isSlaAccepted()
        && ILPBookSettingsHelper.instance()
            .getCloudServiceType()
            .equals(ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE)
        && !ILPSettingsHelper.instance().isUserMessageWithKeyAcknowledged("activateCloud");
  }

  protected void handleRequestForceNewPassword(String urlString) {
    boolean started = false;
    try {
      if (!checkForAlreadyRunning()) {

        startRunning();
        started = true;

        logger.error("Not implemented (anymore): handleRequestForceNewPassword");

      } else {
        logger.warn("Tried to handleRequestForceNewPassword, but already running handling.");
      }
    } catch (Exception ex) {
      logger.error("Could not handleRequestForceNewPassword", ex);
    } finally {
      if (started) {
        finishRunning();
      }
    }
  }

  /**
   * Runs on the thread started for the finalizeLogin command. wrongSubject=true takes the mismatch
   * path. Otherwise successful=true finalizes a successful login and any other value a failed one.
   */
  public void finalizeLogin(String urlString) {

    showOverlayProcessing(
        LocalizedString.getInstance().lookup("portalV2.label.processing.login"));

    Map parameters = StringHelper.extractURLParametersFromURL(urlString);

    Boolean wrongSubject = Boolean.valueOf((String)parameters.get("wrongSubject"));
    if (wrongSubject != null && wrongSubject) {
      finalizeLoginNotMatchProfile();
      return;
    }

    String success = (String)parameters.get("successful");
    if (success.equals("true")) {
      finalizeSuccessfulLogin();
    } else {
      finalizeFailedLogin(new ILPAuthenticationResult(false, "Login Error"));
    }
  }

  /**
   * Uses the same-provider message when the first detail result carries AUA_ERROR_SAME_PROVIDER,
   * else a generic failure text. The box is injected together with any other prepared boxes.
   */
  private void finalizeFailedLinkAccounts(IAGlobalResult globalResult) {
    String message;
    if (globalResult.getFirstDetailResult() != null && globalResult.getFirstDetailResult().getResultCode().equals(ILPAuaClient.AuaResponseCode.AUA_ERROR_SAME_PROVIDER.getCode())) {
      message = ILPAuaClient.AuaResponseCode.AUA_ERROR_SAME_PROVIDER.localizedName();
    } else {
      message = LocalizedString.nls("portalV2.message.link.accounts.failed");
    }

    addPreparedBoxMessage(
            LocalizedString.nls("portalV2.title.link.accounts.failed"),
            message, ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);
    injectAllPreparedBoxMessages();
  }

  /**
   * The profile returns to RUNNING and is saved before any UI work. On the UI thread the success
   * box is prepared before handleRequestFinalizeLinkAccounts, so the injectAllPreparedBoxMessages
   * call afterwards includes it.
   */
  private void finalizeSuccessfulLinkAccounts() {
    ILPProfileManager.instance().getCurrentProfile().setProfileState(ProfileState.PROFILE_STATE_RUNNING);
    ILPProfileManager.instance().saveCurrentProfile();

    ILPViewRegistry.instance()
        .getViewMediator()
        .runInUIThread(
            new Runnable() {
              @Override
              public void run() {
                addPreparedBoxMessage(
                        LocalizedString.nls("portalV2.title.link.accounts.successful"),
                        LocalizedString.nls("portalV2.message.link.accounts.successful"),
                        ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
                handleRequestFinalizeLinkAccounts();
                injectAllPreparedBoxMessages();
              }
            });
  }

  /**
   * The error box is prepared, not injected, before showLogin is posted to the UI thread. The
   * finally block always invalidates menus, hides the overlay and calls finishRunning.
   */
  protected void finalizeFailedLogin(ILPAuthenticationResult result) {

    try {

      logger.warn(String.format("Could not login user due to: %s", result.getErrorMessage()));

      addPreparedBoxMessage(
          LocalizedString.nls("portalV2.title.externalLogin.fail"),
          ILPBaseSettingsHelper.localizedStringWithArgList(
              "portalV2.text.messageBox.loginFailed.message", result.getErrorMessage()),
          ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);

      ILPViewRegistry.instance()
          .getViewMediator()
          .runInUIThread(
              new Runnable() {

                @Override
                public void run() {
                  showLogin();
                }
              });

    } catch (Exception ex) {
      logger.error("Could not finalize failed login", ex);
    } finally {
      ILPViewRegistry.instance().getViewMediator().sendEvent("invalidateMenus", null);
      hideOverlayProcessingMessage();
      finishRunning();
    }
  }

  /**
   * Unlike finalizeFailedLogin, the box is injected at once and the login page is not shown.
   */
  protected void finalizeSuccessfulLoginFailedUpdate(ILPAuthenticationResult result) {
    // similar to finalizeFailedLogin but different message box

    try {
      logger.warn(String.format("Could not update user: %s", result.getErrorMessage()));
      injectMessageBox(
          "",
          ILPBaseSettingsHelper.localizedStringWithArgList(
              "portalV2.text.messageBox.userUpdate.failed", result.getErrorMessage()),
          ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
          ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
    } catch (Exception ex) {
      logger.error("Could not finalize failed login", ex);
    } finally {
      ILPViewRegistry.instance().getViewMediator().sendEvent("invalidateMenus", null);
      hideOverlayProcessingMessage();
      finishRunning();
    }
  }

  /**
   * Logs the authenticated and profile subjects, prepares an error naming the profile's contact
   * email and posts showLogin. In finally the tokens are reset with user data cleared, whether or
   * not the steps before succeeded.
   */
  private void finalizeLoginNotMatchProfile() {
    try {
      logger.warn(
          String.format(
              Locale.ENGLISH,
        "Authenticated subject does not match profile subject. Abort. Auth subject: %s; Profile subject: %s; Profile contact email: %s",
                      ILPBookRegistry.instance().getAuthenticationService().getSubject(),
              ILPProfileManager.instance().getCurrentProfile().getSubject(),
              ILPProfileManager.instance().getCurrentProfile().getContactEmail()));

      addPreparedBoxMessage(
          LocalizedString.getInstance().lookup("portalV2.message.userLogin.failed"),
          LocalizedString.getInstance()
              .lookup(
                  "portalV2.text.messageBox.userLogin.failed",
                  ILPProfileManager.instance().getCurrentProfile().getContactEmail()),
          ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR);

      ILPViewRegistry.instance()
          .getViewMediator()
          .runInUIThread(
              new Runnable() {

                @Override
                public void run() {
                  showLogin();
                }
              });
    } catch (Exception ex) {
      logger.error("Could not finalize failed login", ex);
    } finally {
      // reset all authentication information if profile and user subject do not match
      ILPBookRegistry.instance().getAuthenticationService().resetTokens(true);
      ILPViewRegistry.instance().getViewMediator().sendEvent("invalidateMenus", null);
      hideOverlayProcessingMessage();
      finishRunning();
    }
  }

  /**
   * Runs on a background thread. It stores the user details, which blocks, then clears course
   * holders and soft-restarts with the current profile. The restart callback, on the UI thread,
   * finalizes registration and then notifies the active wizard or shows the next-steps page.
   */
  private void handleRequestStoreCompleteUserAndProfile(String urlString) {
    showOverlayProcessing(
        LocalizedString.nls("portalV2.message.loading.configurations"));
    handleStoreCompleteUserAndProfile(urlString);
    ILPViewRegistry.instance().getViewMediator().clearCourseHolders();
    ILPProfileManager.instance()
        .softRestartWithCurrentProfile(
            new IAUserManager.OnUpdateUserProfileCallback() {
              @Override
              public void onSuccess() {
                logger.info("Successfully updated user profile");
                ILPViewRegistry.instance()
                    .getViewMediator()
                    .runInUIThread(
                        new Runnable() {
                          @Override
                          public void run() {
                            try {
                              finalizeRegisterCompleteUserAndProfile();

                              // On success the create-profile or login wizard is told of
                              // completion. On failure only the create-profile wizard gets a
                              // failure callback; in every other case, including an active login
                              // wizard, next steps are shown.
                              if (ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
                                final ILPCreateProfileAction createProfileAction =
                                    (ILPCreateProfileAction)
                                        ILPWizardActionFactory.instance().getCurrentAction();
                                createProfileAction.handleSuccessCompletionCallback();
                              } else if (ILPWizardActionFactory.instance().isLoginActionActive()) {
                                ((ILPPerformLoginAction) ILPWizardActionFactory.instance().getCurrentAction()).handleSuccessCompletionCallback();
                              } else {
                                showRegisterNextSteps();
                              }

                            } catch (Exception ex) {
                              logger.error("Could not add courses to tabBar", ex);
                            }
                          }
                        });
              }

              @Override
              public void onFailure(ILPAuthenticationResult authenticationResult) {
                logger.error("Could not update user profile: " + authenticationResult);
                ILPViewRegistry.instance()
                    .getViewMediator()
                    .runInUIThread(
                        new Runnable() {
                          @Override
                          public void run() {
                            finalizeRegisterCompleteUserAndProfile();
                            if (ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
                              final ILPCreateProfileAction createProfileAction =
                                  (ILPCreateProfileAction)
                                      ILPWizardActionFactory.instance().getCurrentAction();
                              createProfileAction.handleFailedCallback();
                            } else {
                              showRegisterNextSteps();
                            }
                          }
                        });
              }
            });
    ILPViewRegistry.instance().getViewMediator().refreshGUI();
  }

  /**
   * Sends two asynchronous requests, user information and user properties, and blocks until both
   * callbacks have counted the latch down from 2, or until 30 seconds pass. After a timeout it
   * goes on anyway and only logs a warning.
   */
  protected void handleStoreCompleteUserAndProfile(String urlString) {
    // update user and profile with details like firstname, lastname and gender
    final CountDownLatch countDownLatch = new CountDownLatch(2);

    // get the user's gender firstname and lasname
    final ExtendedHashMap<String, String> extendedMap =
        StringHelper.extractURLParametersFromURL(urlString);

    final String gender = extendedMap.get("gender");
    final String firstname = extendedMap.get("firstname");
    final String lastname = extendedMap.get("lastname");
    final String subscribeNewsletter = extendedMap.get("subscribeNewsletter", "false");
    final String avatarUrlOrColor = extendedMap.get("avatarUrlOrColor");
    final String preferedProfileName = extendedMap.get("profileName", "");

    // update user on server
    IAUserManager.getCurrentUser().setFirstname(firstname);
    IAUserManager.getCurrentUser().setLastname(lastname);
    IAUserManager.getCurrentUser().setGender(gender);

    ILPAuaClient client = new ILPAuaClient();
    client.setUserInformationAsynch(
        null,
        firstname,
        lastname,
        avatarUrlOrColor,
        gender,
        new ILPAuaClient.UserInformationCallback() {
          @Override
          public void onSuccess(ILPUser user, IAAbstractResult result) {
            // An empty profileName parameter falls back to first and last name joined by a space,
            // so firstname A and lastname B give the profile name "A B".
            String profileName = preferedProfileName;
            if (StringHelper.isEmpty(profileName)) {
              profileName = firstname + " " + lastname;
            }
            ILPProfileManager.instance().updateCurrentProfile(profileName,
                IAUserManager.getCurrentUser().getSubject(),
                firstname,
                lastname,
                IAUserManager.getCurrentUser().getEmail(),
                ILPProfileManager.instance().getCurrentProfile().getAssetStage(),
                avatarUrlOrColor,
                true
                );
            // Success and failure both count down, so a failed request does not make the wait run
            // to its timeout.
            countDownLatch.countDown();
          }

          @Override
          public void onFailure(IAGlobalResult globalResult) {
            countDownLatch.countDown();
            logger.error("Could not update user on aua. Error: " + globalResult);
          }
        });

    // set accepted sla and newsletter properties of the user
    ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
    ILPUser currentUser = currentProfile.getCurrentUser();
    List<ILPProperty> properties = new ArrayList<>();
    final ILPAuaClient auaClient = new ILPAuaClient();

    // The SLA property, today's date as an ISO string, is added only when the SLA is not yet
    // accepted; the newsletter property is always sent.
    if (!ILPBookSettingsHelper.instance().isSlaAccepted()) {
      ILPProperty slaProperty = currentUser.addPropertyInDatabase(
          "user.accepted.sla",
          ConverterUtil.formatDateISODateString(new Date()),
          ILPBaseTypes.TargetType.TARGET_TYPE_ALL);
      properties.add(slaProperty);
      logger.info("Set sla property: " + slaProperty.getValue());
    }
    ILPProperty newsletterProperty = currentUser.addPropertyInDatabase(
        "user.accepted.newsletter",
        subscribeNewsletter,
        ILPBaseTypes.TargetType.TARGET_TYPE_ALL);
    properties.add(newsletterProperty);
    logger.info("Set newsletter property: " + newsletterProperty.getValue());

    auaClient.setPropertiesAsynch(
        properties,
        new UserPropertiesCallback() {
          @Override
          public void onSuccess(List<ILPProperty> properties, IAAbstractResult authenticationResult) {
            countDownLatch.countDown();
            logger.info("Successfully set properties on aua. ");
          }

          @Override
          public void onFailure(IAGlobalResult authenticationResult) {
            countDownLatch.countDown();
            logger.error("Could not set properties on aua. Reason: " + authenticationResult);
          }
        });

    try {
      boolean countReachedZero = countDownLatch.await(30, TimeUnit.SECONDS);
      if (countReachedZero) logger.info("Updated user and profile completed");
      else logger.warn("Timeout awaiting for user and profile complete reponse");
    } catch (Exception ex) {
      logger.error("Could not update user and profile: ", ex);
    }

    // The app title is reconfigured on every platform except Android, as in
    // doHandleRequestActivateProfile.
    if (!SystemHelper.isAndroidSystem()) {
      ILPViewRegistry.instance().getViewMediator().configureAppTitle();
    }
  }

  /**
   * Starts the external-browser login after the clock check. The conn_filter_id extra pins the
   * identity provider. It is set to the profile's provider when the profile has exactly one and no
   * accounts are being linked, and an identity provider parameter from an active create-profile or
   * link-account wizard overrides it. Exceptions are logged, not rethrown.
   */
  public void handleRequestLogin(boolean linkAccounts) {

        removeAllMessageBoxes();

        try {
          if (!ILPBookHelper.isLocalTimeCorresponding(false)) {

            logger.error(
                "Could not start userLogin because the localTime does not match the networkTime.");

            ViewHelper viewHelper = ILPBaseRegistry.instance().getViewHelper();
            viewHelper.showAlertView_titleCode(
                LocalizedString.nls("message.network.time.difference.login"),
                "title.warning",
                false);
            return;
          }

          logger.info("Invoking userLogin in external browser");
          Map<String, String> extras = new HashMap<String, String>();
          // With two or more providers, or while linking, no filter is set unless a wizard
          // supplies one below.
          if (!linkAccounts && ILPProfileManager.instance().getCurrentProfile().getProviders().size()
                  == 1) {
            extras.put("conn_filter_id", ILPProfileManager.instance().getCurrentProfile().getProviders().get(0));
          }

          if (ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
            String identityProviderParameter = ((ILPCreateProfileAction) ILPWizardActionFactory.instance().getCurrentAction()).getIdentityProviderParameter();
            if (identityProviderParameter != null) {
              extras.put("conn_filter_id", identityProviderParameter);
            }
          } else if (ILPWizardActionFactory.instance().isLinkAccountActionActive()) {
            String identityProviderParameter = ((ILPLinkAccountsAction) ILPWizardActionFactory.instance().getCurrentAction()).getIdentityProviderParameter();
            if (identityProviderParameter != null) {
              extras.put("conn_filter_id", identityProviderParameter);
            }
          }

          ILPBookRegistry.instance().getAuthenticationService().userLogin(extras);

        } catch (Exception ex) {
          logger.error("Could not login user, reason: ", ex);
        }
  }

  /**
   * preparingLogin covers only the synchronous start of the login, so cancels are ignored while
   * the processing page is shown and the external login is launched.
   */
  public void showProcessingPageAndPerformLogin() {
    preparingLogin = true;
    showLoginProcessingPage();
    handleRequestLogin(false);
    preparingLogin = false;
  }


  /**
   * An empty id, or one not among the workspace's existing profile ids, is ignored with a warning.
   */
  public void handleRequestActivateProfile(String urlWithProfileId) {
    ExtendedHashMap<String, String> urlParameters =
        StringHelper.extractURLParametersFromURL(urlWithProfileId);
    String profileId = urlParameters.get("id", "");

    if (StringHelper.isEmpty(profileId)
        || !ILPProfileManager.instance()
            .getWorkspace()
            .getExistingProfileIds()
            .contains(profileId)) {
      logger.warn("Cannot activate profile, given profileId does not exist: " + profileId);
      return;
    }

    doHandleRequestActivateProfile(profileId, false);
  }

  /**
   * Refuses while a synchronization, a database operation or other processing is running. On a
   * worker, floating licenses are pruned and all courses synchronized before tokens are reset and
   * the new profile activated. The new profile logs in automatically when it is authenticated and
   * stays logged in; otherwise the login is started from the UI thread.
   */
  public void doHandleRequestActivateProfile(final String profileId, final boolean navigateToCurrentEbook) {
    logger.info("Requested activating profile with id: " + profileId);

    if (!checkForRunningSynchronization()) {
      logger.warn("Tried to changeProfile, but cloud still synching.");
      return;
    }
    if (!checkForRunningDBOperations()) {
      return;
    }

    if (isProcessing()) {
      ILPBaseRegistry.instance()
          .getViewHelper()
          .displayNoticeCode("portalV2.label.progressBar.initialActivity");
      return;
    }

    // show the overlay only when switching from a non initial profile
    if (!ILPProfileManager.isInitialProfileActive()) {
      // The overlay appears only when leaving a profile other than the initial one.
      showOverlayProcessing(
          LocalizedString.getInstance()
              .lookup("label.progress.loading.profile"));
    }


    new Thread(
        new Runnable() {

          @Override
          public void run() {
            try {
              IALicenseManager.pruneAllFloatingLicenses();

              // synch before switching to another profile
              ILPSynchronizer.instance().synchronizeAllCourses(true, false);

              // This reads the stay-logged-in flag of the profile being left, because
              // activateProfile has not run yet.
              boolean clearUserData = !ILPProfileManager.instance().getCurrentProfile().isStayLoggedIn();
              ILPBookRegistry.instance().getAuthenticationService().resetTokens(clearUserData);

              ILPProfileManager.instance().activateProfile(profileId);

              if (!SystemHelper.isAndroidSystem()) {
                ILPViewRegistry.instance().getViewMediator().configureAppTitle();
              }

              // check if the identity is authenticated, then switch directly to the profile; otherwise show login

              boolean isAuthenticated = ILPBookRegistry.instance().getAuthenticationService().isAuthenticated();
              // Read after activation, so this is the new profile's flag.
              boolean isStayLoggedIn = ILPProfileManager.instance().getCurrentProfile().isStayLoggedIn();

              if (isAuthenticated && isStayLoggedIn) {
                logger.info(String.format(Locale.ENGLISH, "For profile activation, autologin possible. isAuthenticated: %b, isStayLoggedIn: %b",
                                          isAuthenticated, isStayLoggedIn));
                showOverlayProcessing(
                    LocalizedString.getInstance()
                        .lookup("label.progress.loading.profile"));
                finalizeSuccessfulLogin(); // perform autologin
                // if the user wants to open ebook directly after start
                if (navigateToCurrentEbook) {
                  ILPViewRegistry.instance().getViewMediator().navigateToCurrentEBook();
                }
              } else {
                logger.info(String.format(Locale.ENGLISH, "For profile activation, login is required. isAuthenticated: %b, isStayLoggedIn: %b",
                                          isAuthenticated, isStayLoggedIn));
                // inject ongoing login page
                ILPViewRegistry.instance()
                    .getViewMediator()
                    .runInUIThread(
                        new Runnable() {
                          @Override
                          public void run() {
                            showProcessingPageAndPerformLogin();
                          }
                        });
              }
              OTRSSendTicketViewController.resetFields();
            } catch (Exception ex) {
              logger.error("Could not process profile activation correctly.", ex);

              hideOverlayProcessing();
            }
          }
        })
        .start();
  }

  /**
   * Refused with a logout box when user information may not be changed. Otherwise a worker reads
   * id, profileName, useCloud and stayLoggedIn and updates the profile. An overlay is shown only
   * when the current profile's cloud use changes; in that case the cloud view is refreshed and the
   * overlay hidden in finally. Updating the current profile also writes it to the cloud.
   */
  public void handleRequestUpdateProfile(String urlWithProfileId) {
    if (ILPBookSettingsHelper.instance().isDisallowedToChangeUserInformation()) {
      // inject logout message box
      removeAllMessageBoxes();
      ILPWebV2BoxMessage boxMessage =
          new ILPWebV2BoxMessage(
              "",
              LocalizedString.getInstance().lookup("portalV2.label.disabled.changeUserInfo"),
              ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
              ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT,
              false);
      boxMessage.addCommand(
          new ILPWebV2BoxMessageCommand(
              "logout", LocalizedString.getInstance().lookup("label.logout")));
      injectMessageBox(boxMessage);
      return;
    }

    new Thread(
            new Runnable() {
              @Override
              public void run() {
                ExtendedHashMap<String, String> p =
                    StringHelper.extractURLParametersFromURL(urlWithProfileId);

                final String profileId = p.get("id", "");
                logger.info("Updating profile with id: " + profileId);

                if (StringHelper.isEmpty(profileId)) {
                  logger.warn("Could not update profile, no profileId given.");
                  return;
                }

                final String newProfileName = p.get("profileName");
                // useCloud and stayLoggedIn become true only for the exact text true.
                final boolean newUseCloud = p.get("useCloud").equals("true");
                final boolean newStayLoggedIn = p.get("stayLoggedIn").equals("true");

                boolean showOverlayProcessing = false;
                if (profileId.equals(ILPProfileManager.instance().getCurrentProfile().getId())) {
                  // cloud usage of the current profile changes
                  if (newUseCloud
                      != ILPProfileManager.instance().getCurrentProfile().isUseCloud()) {
                    showOverlayProcessing = true;
                  }
                }

                try {
                  if (showOverlayProcessing) {
                    showOverlayProcessing(
                        LocalizedString.getInstance()
                            .lookup(
                                newUseCloud
                                    ? "cloud.label.initializing"
                                    : "cloud.label.terminating"));
                  }

                  ILPProfileManager.instance()
                      .updateProfile(
                          profileId, newProfileName, newUseCloud, newStayLoggedIn, showOverlayProcessing);

                  // we also update the profile in synchronizer
                  if (profileId.equals(ILPProfileManager.instance().getCurrentProfile().getId())) {
                    ILPProfileSynchronizer.instance().writeCurrentProfileToCloud();
                  }
                } catch (Exception ex) {
                  logger.error("Could not update profile: " + newProfileName, ex);
                } finally {
                  if (showOverlayProcessing) {
                    sendEventRefreshCloudView();

                    hideOverlayProcessingMessage();
                  }
                }
              }
            })
        .start();
  }

  /**
   * Asks for confirmation with a question naming the profile. Deleting the current profile logs
   * out first, so it is no longer the current one when deleteProfile runs. Declining or cancelling
   * only logs.
   */
  protected void handleRequestDeleteProfile(String urlWithProfileId) {
    ExtendedHashMap<String, String> p = StringHelper.extractURLParametersFromURL(urlWithProfileId);

    final String profileId = p.get("id", "");
    logger.info("Deleting profile with id: " + profileId);

    if (StringHelper.isEmpty(profileId)) {
      logger.warn("Could not update profile, no profileId given.");
      return;
    }

    final ILPProfile profile = ILPProfileManager.instance().fetchProfile(profileId);

    if (ILPProfileManager.instance().getCurrentProfile().getId().equals(profileId)) {

      String question =
          LocalizedString.nls(
              "portalV2.message.delete.profile.logout", profile.getProfileName());

      ViewHelper viewHelper = ILPBaseRegistry.instance().getViewHelper();
      viewHelper.askCodeWithResultCallback(
          question,
          new ViewHelper.OnResultCallback() {

            @Override
            public void onYes() { // current profile, perform logout

              performLogout(); // automatic logout and

              ILPProfileManager.instance().deleteProfile(profileId);

              finalizeDeleteProfile();

              logger.info("Deleted profile:" + profile);
            }

            @Override
            public void onNo() {
              logger.info("Abort deleting profile");
            }

            @Override
            public void onCancel() {
              logger.info("Abort deleting profile");
            }
          });
    } else {

      String question =
          LocalizedString.nls("portalV2.message.delete.profile", profile.getProfileName());

      ViewHelper viewHelper = ILPBaseRegistry.instance().getViewHelper();
      viewHelper.askCodeWithResultCallback(
          question,
          new ViewHelper.OnResultCallback() {

            @Override
            public void onYes() { // additional profile

              ILPProfileManager.instance().deleteProfile(profileId);

              finalizeDeleteProfile();

              logger.info("Deleted profile:" + profile);
            }

            @Override
            public void onNo() {
              logger.info("Abort deleting profile");
            }

            @Override
            public void onCancel() {
              logger.info("Abort deleting profile");
            }
          });
    }
  }

  // handle changes on existing user account after login (userProfileChanged)
  public void handleRequestUpdateUser(String urlWithUserInfos) {

    // Two independent asynchronous updates run here. The newsletter property is sent only when
    // subscribeNewsletter is present. The user fields on the server use the camel-case keys
    // firstName, lastName and contactEmail. Only the second update reports to the page, with a
    // success or error box after clearing existing boxes.
    ExtendedHashMap<String, String> parameters =
        StringHelper.extractURLParametersFromURL(urlWithUserInfos);

    ILPProfileManager instance = ILPProfileManager.instance();
    ILPUser user = instance.getCurrentProfile().getCurrentUser();
    final Boolean newsletter = Boolean.valueOf(parameters.get("subscribeNewsletter"));
    if ((parameters.get("subscribeNewsletter") != null)) {
      ILPProperty userProperty = user.addPropertyInDatabase("user.accepted.newsletter", parameters.get("subscribeNewsletter"),
              ILPBaseTypes.TargetType.TARGET_TYPE_ALL);
      final ILPAuaClient ilpAuaClient = new ILPAuaClient();
      List<ILPProperty> properties = new ArrayList<>();
      properties.add(userProperty);
      ilpAuaClient.setPropertiesAsynch(properties, new UserPropertiesCallback() {
        @Override
        public void onSuccess(List<ILPProperty> properties, IAAbstractResult authenticationResult) {
          logger.info("Newsletter property successfully updated to: " + newsletter);
        }

        @Override
        public void onFailure(IAGlobalResult authenticationResult) {
          logger.error("Could not update newsletter property to: " + newsletter);
        }
      });
    }
    // update user in aua and on instance
    IAUserManager userManager = new IAUserManager();
    userManager.updateUserOnAuaAsynch(parameters.get("gender"),
                                             parameters.get("avatarUrlOrColor"),
                                             parameters.get("lastName"),
                                             parameters.get("firstName"),
                                             parameters.get("contactEmail"),
                                             new ILPAuaClient.UserInformationCallback() {
      @Override
      public void onSuccess(ILPUser user, IAAbstractResult authenticationResult) {
        logger.info("User informations successfully updated. " + parameters);
        // The current user is reloaded from the database so the profile reflects the updated
        // fields.
        ILPProfileManager.instance().getCurrentProfile().loadCurrentUserFromDatabase();
        removeAllMessageBoxes();
        injectMessageBoxTitleCode_textCode_state_target("portalV2.label.profile.edit.success",
                                                        "",
                                                        ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS,
                                                        ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
      }

      @Override
      public void onFailure(IAGlobalResult authenticationResult) {
        logger.error("Could not update user informations: " + authenticationResult);
        removeAllMessageBoxes();
        injectMessageBoxTitleCode_textCode_state_target("portalV2.label.profile.edit.error",
                                                        "",
                                                        ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR,
                                                        ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
      }
    });
  }

  /**
   * A course with a tab order is already in the tab bar and is left alone. Otherwise it gets the
   * highest existing tab order plus one, so 3 becomes 4, and is saved and added to the tab bar.
   * The second argument is false while a login or create-profile wizard is active, true otherwise.
   */
  protected void addCourseProductToTabBar(ILPCourseProduct courseProduct) {
    try {

      // already in the tabbar
      if (courseProduct.getCourse().getTabOrder() != null) {
        return;
      }

      // The order is computed before refreshCourseProduct reloads the course and is then set on
      // the reloaded object, so the refresh cannot overwrite it.
      int newTabOrder = ILPCourseManager.instance().highestTabOrderOfCourses() + 1;

      // force loaded courseDef from persistence
      ILPPersistenceManager.instance().refreshCourseProduct(courseProduct);

      // add tabOrder
      courseProduct.getCourse().setTabOrder(newTabOrder);
      ILPPersistenceManager.instance().getCourseDefDao().update(courseProduct.getCourse());

      if (ILPWizardActionFactory.instance().isLoginActionActive() || ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
        ILPViewRegistry.instance().getViewMediator().addCourseToTabbar(courseProduct.getCourse(), false);
      } else {
        ILPViewRegistry.instance().getViewMediator().addCourseToTabbar(courseProduct.getCourse(), true);
      }

    } catch (Exception ex) {
      logger.error("Could not add course to tabbar. ", ex);
    }
  }

  public PortalV2TabType getCurrentPortalTab() {
    return currentPortalTab;
  }

  public void setCurrentPortalTab(PortalV2TabType currentPortalTab) {
    this.currentPortalTab = currentPortalTab;
  }

  // update the model
  protected abstract void updateIssueActionButtonStates(ILPIssueProduct issueProduct);

  protected abstract void updateCourseActionButtonStates(ILPCourseProduct courseProduct);

  protected abstract void updateListedEProductStatus(ILPEProduct eProduct);

  /**
   * Page hooks used by the login flows above; showLogin and the processing page may be called from
   * worker threads or via runInUIThread, depending on the caller.
   */
  public abstract void showLinkAccountDescriptionPage(ProfileState profileState);
  protected abstract void showLogin();
  protected abstract void showLoginProcessingPage();
  protected abstract void handleRequestExitLogin();
  protected abstract void showRegisterNextSteps();

  protected abstract void handleRequestFinalizeLinkAccounts();

  protected abstract void finalizeUpdateUser();

  /**
   * Called from the update indicator's success callback, once per matching product type, unless a
   * cancel was requested.
   */
  protected abstract void finalizeUpdateIssueProduct(ILPIssueProduct issueProduct);

  protected abstract void finalizeUpdateCourseProduct(ILPCourseProduct courseProduct);

  protected abstract void finalizeUpdateTopicProduct(ILPTopicProduct topicProduct);

  protected abstract void finalizeUpdateExerciseProduct(ILPExerciseProduct exerciseProduct);

  protected abstract void finalizeUpdateAssetProduct(ILPAssetProduct assetProduct);

  /**
   * Called from the install indicator's success callback; for issue-based courses it runs once per
   * issue product instead of finalizeDownloadCourseProduct.
   */
  protected abstract void finalizeDownloadIssueProduct(final ILPIssueProduct issueProduct);

  protected abstract void finalizeDownloadCourseProduct(final ILPCourseProduct courseProduct);

  protected abstract void finalizeDownloadTopicProduct(final ILPTopicProduct topicProduct);

  protected abstract void finalizeDownloadExerciseProduct(final ILPExerciseProduct exerciseProduct);

  protected abstract void finalizeDownloadAssetProduct(final ILPAssetProduct assetProduct);

  /**
   * Called after deleteProfile in both confirmation branches of handleRequestDeleteProfile.
   */
  protected abstract void finalizeDeleteProfile();

  protected abstract void finalizeDeleteCurrentProfile();

  /**
   * Called from the delete indicator's success callback; finalizeDeleteCourseProduct also runs
   * when the last issue of an issue-based course was removed.
   */
  protected abstract void finalizeDeleteIssueProduct(final ILPIssueProduct issueProduct);

  protected abstract void finalizeDeleteCourseProduct(final ILPCourseProduct courseProduct);

  protected abstract void finalizeDeleteTopicProduct(final ILPTopicProduct topicProduct);

  protected abstract void finalizeDeleteExerciseProduct(final ILPExerciseProduct exerciseProduct);

  protected abstract void finalizeDeleteAssetProduct(final ILPAssetProduct assetProduct);

  /**
   * Called on the UI thread after the soft restart, on both success and failure.
   */
  protected abstract void finalizeRegisterCompleteUserAndProfile();

  protected abstract void finalizeRegisterUser();

  protected abstract void finalizeRegisterActivationCode();

  /**
   * Called from finalizeLogin on a successful result, and on a worker thread for automatic login
   * during profile activation.
   */
  protected abstract void finalizeSuccessfulLogin();

  /**
   * Called right after performLogout inside the running bracket of handleRequestLogout.
   */
  protected abstract void finalizeLogout();

  /**
   * Called when redeeming succeeds, after the success box is prepared and before the overlay is
   * hidden.
   */
  protected abstract void finalizeRequestActivateCoupon();



  // ************************************* DEFAULT NAVIGATION HANDLER IMPLEMENTATION ****************************************
  @Override
  public void webViewNavigationHandler_requestedStoreCurrentModel(ILPWebViewNavigationHandler handler) {}

  /**
   * These navigation requests are ignored by the portal: every handler here is empty except script
   * execution and evaluation below.
   */
  @Override
  public void webViewNavigationHandler_requestedLoadTopic_aname_searchItem(
      ILPWebViewNavigationHandler handler,
      ILPTopic topic,
      String topicHref,
      ILPSearchItem searchItem) {}

  @Override
  public void webViewNavigationHandler_requestedLoadTopic_disableScrollToHeading(
      ILPWebViewNavigationHandler handler, ILPTopic topic, boolean disableScrollToHeading) {}

  @Override
  public void webViewNavigationHandler_requestedLoadResource(
      ILPWebViewNavigationHandler handler, ILPResource resource) {}

  @Override
  public void webViewNavigationHandler_requestedLoadImage(
      ILPWebViewNavigationHandler handler,
      UIImage image,
      String imageUrl,
      Boolean windowsMode,
      String scaleFactor) {}

  @Override
  public void webViewNavigationHandler_requestedLoadWebURLRequest(
      ILPWebViewNavigationHandler handler, NSURLRequest request) {}

  @Override
  public void webViewNavigationHandler_requestedLoadExercises(
      ILPWebViewNavigationHandler handler, List<ILPExercise> exercises) {}

  @Override
  public void webViewNavigationHandler_requestedLoadNote(
      ILPWebViewNavigationHandler handler, ILPNote note) {}

  @Override
  public void webViewNavigationHandler_requestedShowResources(
      ILPWebViewNavigationHandler handler,
      ILPIssueDef issueDef,
      ILPResource.ResourceGroup resourceGroup,
      ILPResource.ResourceReference[] resourceReferenceFilters,
      boolean openInPlace) {}

  @Override
  public void webViewNavigationHandler_requestedOpenPopupWithTopic(
      ILPWebViewNavigationHandler handler, ILPTopic topic) {}

  @Override
  public void webViewNavigationHandler_requestedUpdateNotePinnedPresentation(
      ILPWebViewNavigationHandler handler, String annotationId, int pinX, int pinY) {}

  @Override
  public void webViewNavigationHandler_requestedUpdateNoteWithId_accessPath(
      ILPWebViewNavigationHandler handler, String annotationId, String accessPath) {}

  @Override
  public void webViewNavigationHandler_requestedClickCallback(
      ILPWebViewNavigationHandler handler, int x, int y, int hdpi, int vdpi) {}

  @Override
  public void webViewNavigationHandler_requestedMarkEncodedRange(
      ILPWebViewNavigationHandler handler, String encodedRange) {}

  @Override
  public void webViewNavigationHandler_requestedOpenInPopup(
      ILPWebViewNavigationHandler handler, String href) {}

  @Override
  public void webViewNavigationHandler_requestedAddUserTopicAfter_title_parameterMap(
      ILPTopic topic, String title, ExtendedHashMap<String, String> parameterMap) {
  }

  @Override
  public void webViewNavigationHandler_requestedSearchTopicsWithTitle_ebook(
      String bookTitle, boolean allEbooks) {}

  /**
   * Posts the script to the UI thread with the delay value 200 and returns at once; the caller
   * gets no result or error.
   */
  @Override
  public void webViewNavigationHandler_requestedExecuteScriptInWebView(
      ILPWebViewNavigationHandler webViewNavigationHandler, final String script) {

    ILPViewRegistry.instance()
        .getViewMediator()
        .runInUIThread_afterDelay(
            new Runnable() {
              @Override
              public void run() {
                webView.execute(script);
              }
            },
            200);
  }

  /**
   * Evaluates on the UI thread after the same delay and passes the result to the callback, or
   * calls onFailure if evaluation throws; either callback therefore runs on the UI thread.
   */
  @Override
  public void webViewNavigationHandler_requestedEvaluateScriptInWebView_callback(
      ILPWebViewNavigationHandler webViewNavigationHandler,
      final String script,
      final ILPWebViewNavigationHandler.WebViewNavigationHandlerCallback callback) {

    ILPViewRegistry.instance()
        .getViewMediator()
        .runInUIThread_afterDelay(
            new Runnable() {
              @Override
              public void run() {
                try {
                  Object result = webView.evaluate(script);
                  callback.onSuccess(result);
                } catch (Exception ex) {
                  logger.error("Could not evaluate script on webView: " + script, ex);
                  callback.onFailure();
                }

              }
            },
            200);
  }

  /**
   * Appends each internal message followed by a space, so messages a and b give "a b " with a
   * trailing space; an empty list gives an empty string.
   */
  protected String formatDetailResultWarnings(List<IADetailResult> warningResults) {
    String text = "";
    for (IADetailResult result : warningResults) {

      text = text + result.getInternalResultMessage();
      text = text + " ";
    }

    return text;
  }

  /**
   * When no profile has an environment, loading is retried once through synchronizeEnvironment. If
   * it is still missing, a warning box is shown and false is returned, which makes
   * handleRequestActivateCoupon stop.
   */
  protected boolean checkEnvironmentConfigLoaded() {
    if (!ILPProfileManager.instance().hasProfileWithEnvironment()) {

      // try to load environment again
      new ILPConfigurationManager().synchronizeEnvironment();

      // still not available - show error message
      if (!ILPProfileManager.instance().hasProfileWithEnvironment()) {

        logger.warn("!!!!! No environment config could be loaded yet. !!!!!!");
        injectMessageBoxTitleCode_textCode_state_target(
            "title.warning",
            "message.environmentConfig.error",
            ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
            ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);

        return false;
      }
    }
    return true;
  }

  /**
   * Sends a request through the same URL dispatch as a web view navigation, with a null navigation
   * type; a null request is ignored with a warning.
   */
  public void executeRequest(NSURLRequest request) {

    if (request == null) {
      logger.warn("Could not executeRequest, request is null");
      return;
    }

    webView_shouldStartLoadWithRequest_navigationType(
        getWebView(), request, null);
  }

  private void refreshScenarioView() {
    ILPViewRegistry.instance().getViewMediator().refreshScenarioView();
  }
}
