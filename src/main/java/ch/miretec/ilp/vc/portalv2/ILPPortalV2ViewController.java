package ch.miretec.ilp.vc.portalv2;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewPortalV2;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.au.ILPAuthenticationResult;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPAnnotationImporter;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPMigrationManager;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.co.ILPProfileManager.ProfileState;
import ch.miretec.ilp.book.dit.ILPDiagnosticToolHandler;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSkuMapping;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.mo.ILPTransientProfile;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.onboarding.ILPOnboardingHandler;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.syn.ILPProfileSynchronizer;
import ch.miretec.ilp.book.syn.ILPSynchronizer;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.action.ILPActivateCouponAction;
import ch.miretec.ilp.book.wizard.action.ILPCreateProfileAction;
import ch.miretec.ilp.book.wizard.action.ILPInstallEbooksAction;
import ch.miretec.ilp.book.wizard.action.ILPInstallPartiallyInstalledEbooks;
import ch.miretec.ilp.book.wizard.action.ILPLinkAccountsAction;
import ch.miretec.ilp.book.wizard.action.ILPPerformLoginAction;
import ch.miretec.ilp.book.wizard.action.ILPRefreshLicensesAction;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.messaging.ILPUpdateCommand;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageState;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageTarget;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessageCommand;
import ch.miretec.ilp.vc.wizard.ILPWizardViewController;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Portal controller built on the abstract portal controller. The constructor installs a
 * portal-specific HTML builder and two wizard controllers that share this controller's web view
 * and browser delegate. Most handlers read filter, tab and processing state that lives in the
 * superclass.
 */
public class ILPPortalV2ViewController extends ILPAbstractPortalV2ViewController {

    static ILogger logger = ILPLogManager.getLogger(ILPPortalV2ViewController.class);
    /**
     * Wizard controller for the diagnostic handler. The request callback asks it, after the
     * onboarding controller, whether it wants a URL.
     */
    private final ILPWizardViewController ditViewController;
    /**
     * Wizard controller for onboarding. It is asked first about each request, so when both wizards
     * claim the same URL, onboarding wins.
     */
    private final ILPWizardViewController onboardingViewController;

    /**
     * Pending command supplied through setUpdateCommand. It is consumed once the page reports
     * "loaded" and then reset to null, so each command is processed at most once.
     */
    ILPUpdateCommand updateCommand = null;
    /**
     * Set by the filter reload command from its showDemoEProducts parameter and exposed through
     * getAlsoShowFreeEProductsInMyEbooks.
     */
    protected boolean                       alsoShowFreeEProductsInMyEbooks = false;

    /**
     * The HTML builder is set before anything else because getHtmlBuilder casts to
     * ILPPortalV2HTMLBuilder. The wizard controllers are created with getWebView() and
     * getBrowserDelegate(), which by then hold the values passed to super.
     */
    public ILPPortalV2ViewController(UIWebViewPortalV2 webView, ILPAbstractDetailViewController.BrowserViewControllerDelegate browserViewControllerDelegate) {
        super(webView, browserViewControllerDelegate);
        super.setHtmlBuilder(new ILPPortalV2HTMLBuilder(this));

        ditViewController = ILPViewRegistry.instance().getViewControllerFactory().createWizardViewController(getWebView(), getBrowserDelegate(), new ILPDiagnosticToolHandler(), this);
        onboardingViewController = ILPViewRegistry.instance().getViewControllerFactory().createWizardViewController(getWebView(), getBrowserDelegate(), new ILPOnboardingHandler(), this);
    }

    @Override
    public ILPPortalV2HTMLBuilder getHtmlBuilder() {
        // The cast holds because the constructor installs an ILPPortalV2HTMLBuilder. Setting a
        // different builder type later would make this throw ClassCastException.
        return (ILPPortalV2HTMLBuilder) super.getHtmlBuilder();
    }

    public ILPWizardViewController getDitViewController() {
        return ditViewController;
    }

    public ILPWizardViewController getOnboardingViewController() {
        return onboardingViewController;
    }

    @Override
    public UIWebViewPortalV2 getWebView() {
        // The cast relies on the constructor only accepting a UIWebViewPortalV2.
        return (UIWebViewPortalV2) super.getWebView();
    }

    public boolean getAlsoShowFreeEProductsInMyEbooks() {
        return alsoShowFreeEProductsInMyEbooks;
    }

    // WebView Delegate
    @Override
    public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {
        // The raw URL is used for the about:blank, external and mailto checks. The pruned form,
        // with the file substitution path removed, is used for wizard matching, command parsing
        // and the parameters every handler re-reads. Returning false cancels the web view's own
        // load; returning true lets it proceed.
        String inUrlString = request.getUrl().toExternalForm();
        final String prunedUrlString = ILPBaseTypes.pruneURLStringFromFileSubstitutionPath(inUrlString);

        // Blank pages are never loaded.
        if (inUrlString.startsWith("about:blank")) {
            return false;
        }

        // A URL carrying external=true as its first or a later query parameter is opened in the
        // system browser. If that fails, true is returned so the web view loads it itself instead
        // of dropping it.
        if (shouldOpenExternally(inUrlString)) {
            try {
                ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(inUrlString));
                return false;
            } catch (Exception e) {
                logger.error("Could not open url in default browser: " + prunedUrlString);
                return true;
            }
        }

        // Wizard URLs are delegated, and the wizard's answer becomes this method's answer.
        // Onboarding is checked before the diagnostic tool.
        if (onboardingViewController.getHandler().shouldHandleRequest(prunedUrlString)) {
            return onboardingViewController.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);
        }

        if (ditViewController.getHandler().shouldHandleRequest(prunedUrlString)) {
            return ditViewController.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);
        }

        if (prunedUrlString.startsWith("http://portalV2")) {
            try {
                String command = StringHelper.extractCommandFromUrl_after(prunedUrlString, "http://portalV2/");
                if (command.equals("login")) {
                    // For login URLs the sub command is the text between "/login/" and the first
                    // "?".
                    String subCommand = StringHelper.extractStringFrom_after_until(prunedUrlString, "/login/", "?");
                    if (subCommand.equals("selectAssetStage")) {

                        // Parameters are parsed on the new thread. A missing assetStage defaults
                        // to "1" and a missing activateCloud to "true", and the stage integer is
                        // mapped through AssetStageType.get. A login URL with any other sub
                        // command falls through and ends at the superclass.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
                                Integer assetStageInt = Integer.valueOf(parameters.get("assetStage", "1"));
                                boolean activateCloud = Boolean.valueOf(parameters.get("activateCloud", "true"));

                                handleLoginAfterAssetStageSelection(ILPBaseTypes.AssetStageType.get(assetStageInt), activateCloud);
                            }
                        }).start();
                        return false;
                    }
                }
                // The page reports it finished loading. Setting pageLoaded releases code that
                // waits in waitForPageIsLoaded, and a pending update command is handled now
                // because the page can display its progress. This branch runs on the calling
                // thread.
                if (command.equals("loaded")) {
                    pageLoaded = true;
                    if (getUpdateCommand()!=null){
                        handleUpdateCommand();
                    }
                    return false;
                }
                if (command.equals("open")) {
                    // Long handlers each get their own thread so this callback returns at once.
                    // Install, update, refresh, delete and resource handlers then compete for the
                    // shared running flag, and a second request is refused with a warning while
                    // one is active.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestOpen(prunedUrlString);
                        }
                    }).start();
                    return false;
                }
                if (command.equals("install")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The second argument marks an excerpt install; plain install passes
                            // false and installExcerpt below passes true.
                            handleRequestInstall(prunedUrlString,false);
                        }
                    }).start();
                    return false;
                }
                if (command.equals("installAll")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestInstallAll(prunedUrlString);
                        }
                    }).start();
                    return false;
                }
                if (command.equals("installExcerpt")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestInstall(prunedUrlString,true);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("update")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestUpdate(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("updateAll")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestUpdateAll(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("refresh")) {
                    // Refresh can poll for several minutes (see handleRequestRefresh), so it must
                    // not run on this thread.
                    logger.info("Request refresh eproduct(s)");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestRefresh(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("delete")) {

                    // Parameters are parsed here only to choose the confirmation text. If
                    // keepAnnotation is missing, equalsIgnoreCase throws; the outer catch logs it
                    // and no dialog appears.
                    final ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
                    List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));
                    boolean keepAnnotation = parameters.get("keepAnnotation").equalsIgnoreCase("true");

                    // The four texts are: keepAnnotation true with a selection gives
                    // deleteAllSelectedCourses, true without one gives deleteCourse, false with a
                    // selection gives deleteAllSelectedComplete, and false without one gives
                    // deleteComplete.
                    boolean selected = eProducts.size() > 0;
                    String keyToLocalize;

                    if (keepAnnotation) {
                        keyToLocalize = selected ? "portalV2.message.confirm.deleteAllSelectedCourses" : "portalV2.message.confirm.deleteCourse";
                    } else {
                        keyToLocalize = selected ? "portalV2.message.confirm.deleteAllSelectedComplete" : "portalV2.message.confirm.deleteComplete";
                    }

                    // The dialog is asynchronous, so false is returned before the user answers.
                    // Index 0 is the first button title, "label.yes", and only that starts the
                    // delete. handleRequestDelete re-parses the same URL on its own thread.
                    ILPBaseRegistry.instance().getViewHelper().askOptionCodeDialogAsync(new ViewHelper.AsyncViewCallback() {
                        @Override
                        public void handleResult(int selectedIndex) {
                            // selectedIndex == index of titles below
                            if (selectedIndex == 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleRequestDelete(prunedUrlString);
                                    }
                                }).start();
                            }
                        }
                    }, keyToLocalize, "portalV2.label.delete", "label.yes", "label.no");
                    return false;
                }

                if (command.equals("cancel")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Cancelling only sets cancelRequested and relabels progress bars. The
                            // running operation notices the flag at its next check, for example in
                            // the resource download loop or when handleRequestUpdateAll and
                            // displayMessage build their result message.
                            handleRequestCancelProcessing();
                        }
                    }).start();
                    return false;
                }

                if (command.equals("buyShop")) {
                    logger.info("Buy Shop requested");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestBuyShop(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("buyInApp")) {
                    logger.info("Buy InApp requested");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestBuyInApp(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("exportScenarioSpecification")) {
                    logger.info("Export scenario specifications requested");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestExportScenarioSpecificationByGroup(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("migrateToAll")) {
                    // This command is accepted and swallowed with a warning, so it never reaches
                    // the superclass.
                    logger.warn("migrateToAll not handled yet");
                    return false;
                }

                if (command.equals("migrate")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestMigrateCourse(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("takeoverAnnotations")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestTakeoverAnnotationsToCourse(prunedUrlString);
                        }
                    }).start();

                    return false;
                }

                if (command.equals("installResources")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestInstallResources(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("deleteResources")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestDeleteResources(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("selectMandant")) {
                    logger.info("Request select mandant");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestSelectMandant(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("updateUser")) {
                    logger.info("Request update user");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestUpdateUser(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("refreshAccount")) {
                    logger.info("Request refresh account");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestRefreshAccount();
                        }
                    }).start();
                    return false;
                }

                if (command.equals("linkAccount")) {
                    logger.info("Request link account");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The link-account page is rendered through the UI thread, even though
                            // the request first hops to a background thread.
                            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLinkAccountDescriptionPage(ProfileState.PROFILE_STATE_RUNNING_LINK_ACCOUNT);
                                }
                            });
                        }
                    }).start();
                    return false;
                }

                if (command.equals("activateCloud")) {
                    logger.info("Request activate cloud");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestActivateCloud(prunedUrlString);
                        }
                    }).start();

                    return false;
                }

                if (command.equals("forceNewPassword")) {

                    // This handler is posted straight to the UI thread without a background
                    // thread, because it only shows a page.
                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestForceNewPassword(prunedUrlString);
                        }
                    });

                    return false;
                }

                if (command.equals("goBackTo")) {
                    logger.info("Request go back to");
                    // These navigation commands are cheap and run synchronously on the calling
                    // thread.
                    handleRequestGoBackTo();
                    return false;
                }

                if (command.equals("navigateToHelp")) {
                    logger.info("Request navigate to help");
                    ILPViewRegistry.instance().getViewMediator().navigateToHelp();
                    return false;
                }

                if (command.equals("navigateToSupport")) {
                    logger.info("Request navigate to support");
                    ILPViewRegistry.instance().getViewMediator().navigateToFeedback();
                    return false;
                }

                if (command.equals("navigateToCompleteUserAndProfile")) {
                    showCompleteUserAndProfile();
                    return false;
                }

                if (command.equals("detail")) {
                    // The detail object is the text between "/detail/" and the first "?". An
                    // unknown detail object falls through to the later checks and finally to the
                    // superclass.
                    String detailObject = StringHelper.extractStringFrom_after_until(prunedUrlString, "/detail/", "?");

                    if (detailObject.equals("userAccountOverview")) {
                        showUserAccountOverview();
                        return false;
                    }

                    if (detailObject.equals("eProductView")) {
                        logger.info("Request detail eProduct view");
                        handleRequestDetailEProduct(prunedUrlString);
                        return false;
                    }

                    if (detailObject.equals("courseView")) {
                        logger.info("Request detail course view");
                        handleRequestDetailCourse(prunedUrlString);
                        return false;
                    }

                    if (detailObject.equals("mandantSelection")) {
                        logger.info("Request detail mandant selection");
                        handleRequestDetailMandantSelection();
                        return false;
                    }

                    if (detailObject.equals("lmsView")) {
                        logger.info("Request detail lms view");
                        handleRequestDetailLms();
                        return false;
                    }

                    if (detailObject.equals("activationCodeView")) {
                        logger.info("Request activation code view");
                        handleRequestDetailActivationCode();
                        return false;
                    }

                    if (detailObject.equals("editUser")) {
                        showEditUser();
                        return false;
                    }

                    if (detailObject.equals("manageProfile")) {
                        // TODO handle existing overlays
                        showManageProfile(true, false, false);
                        return false;
                    }

                    if (detailObject.equals("editProfile")) {
                        handleRequestDetailEditProfile(prunedUrlString);
                        return false;
                    }
                }

                // Any URL whose command starts with wizardAction is consumed. Only
                // finishCouponActivation does anything, and only while the coupon action is the
                // current wizard action; otherwise a warning is logged.
                if (command.startsWith("wizardAction")) {
                    String subCommand = StringHelper.extractCommandFromUrl_after(prunedUrlString, "http://portalV2/wizardAction/");
                    if (subCommand.startsWith("finishCouponActivation")) {
                        if (ILPWizardActionFactory.instance().isActivateCouponActionActive()) {
                            ILPActivateCouponAction action = (ILPActivateCouponAction) ILPWizardActionFactory.instance().getCurrentAction();
                            action.handleCouponActivationSuccessful();
                        } else {
                            logger.warn("Could not finish activateCouponAction, no activateCouponAction active");
                        }
                    }

                    return false;
                }

                if (command.equals("inject")) {
                    // The only inject target handled is freeAvailableCourses. Others fall through.
                    String injectObject = StringHelper.extractStringFrom_after_until(prunedUrlString, "/inject/", "?");

                    if (injectObject.equals("freeAvailableCourses")) {
                        handleRequestInjectFreeAvailableCourses();
                        return false;
                    }
                }

                if (command.equals("filter")) {
                    // The filter kind is the text between "/filter/" and the first "?". Category
                    // and location share one handler, which is told which classification type to
                    // change.
                    String filterType = StringHelper.extractStringFrom_after_until(prunedUrlString, "/filter/", "?");

                    if (filterType.equals("language")) {
                        handleRequestFilterLanguage(prunedUrlString);
                        return false;
                    }

                    if (filterType.equals("category")) {
                        handleRequestFilterClassification(prunedUrlString, ClassificationType.CLASSIFICATION_TYPE_CATEGORY);
                        return false;
                    }

                    if (filterType.equals("location")) {
                        handleRequestFilterClassification(prunedUrlString, ClassificationType.CLASSIFICATION_TYPE_LOCATION);
                        return false;
                    }

                    if (filterType.equals("edition")) {
                        handleRequestFilterEdition(prunedUrlString);
                        return false;
                    }

                    if (filterType.equals("reload")) {
                        handleRequestFilterReload(prunedUrlString);
                        return false;
                    }
                }

                // Switching between my and all eBooks rebuilds a whole page list, so it runs on
                // its own thread.
                if (command.equals("navigationPresentation")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleRequestView(prunedUrlString);
                        }
                    }).start();
                    return false;
                }

                if (command.equals("userProperty")) {
                    handleRequestUserProperty(prunedUrlString);
                    return false;
                }

                if (command.equals("saveLmsCredentials")) {
                    handleRequestSaveLmsCredentials(prunedUrlString);
                    return false;
                }

                if (command.equals("externalUrl")) {
                    // With this prefix, everything after "externalUrl?" in the pruned URL is
                    // treated as the target URI and opened externally.
                    handleOpenExternalUrl(prunedUrlString, "externalUrl?");
                    return false;
                }

                if (command.equals("profileRestore")) {
                    // Only the restore sub command acts. It reads the cloud profile reference from
                    // the "reference" parameter; other sub commands are consumed without effect.
                    String subCommand = StringHelper.extractStringFrom_after_until(prunedUrlString, "/profileRestore/", "?");
                    ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
                    if (subCommand.equals("restore")) {
                        String cloudProfileReference = parameters.get("reference");
                        handleRequestRestoreProfile(cloudProfileReference);
                    }

                    return false;
                }

                // If not handled, call superclass
                boolean result = super.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);
                if (result) {
                    logger.warn("Could not handle command \"" + command + "\"");
                }

                return result;
            } catch (Exception e) {
                // After an exception the method does not return. It continues to the externalUrl,
                // navigation and mailto checks below and finally asks the superclass.
                logger.error("URL " + prunedUrlString + " could not be handled correctly", e);
            }
        }

        // ext url
        if (prunedUrlString.startsWith("http://externalUrl")) {
            // The host form uses "externalUrl/" as prefix, so the target URI is the rest of the
            // URL after that slash.
            handleOpenExternalUrl(prunedUrlString, "externalUrl/");
            return false;
        }

        // navigation urls
        if (prunedUrlString.startsWith("http://navigation")) {

            // Target names are matched by prefix, so the more specific SupportAssistant and
            // SupportTicket must be tested before plain Support, which would otherwise match them
            // too. Unknown targets fall through to the superclass.
            String navigationTarget = StringHelper.extractString_after(prunedUrlString, "navigation/");

            if (navigationTarget.startsWith("SupportAssistant")) {
                // The diagnostic tool is opened from a background thread after a 100 ms delay
                // rather than inside this callback.
                ILPViewRegistry.instance().getViewMediator().runInBackgroundThread_afterDelay(new Runnable() {
                    @Override
                    public void run() {
                        ILPViewRegistry.instance().getViewMediator().navigateToDiagnosticTool();
                    }
                }, 100);
                return false;
            }

            if (navigationTarget.startsWith("SupportTicket")) {
                ILPViewRegistry.instance().getViewMediator().sendProblemFeedback();
                return false;
            }

            if (navigationTarget.startsWith("Support")) {
                ILPViewRegistry.instance().getViewMediator().navigateToSupportWebPage();
                return false;
            }

            if (navigationTarget.startsWith("FeedbackGeneral")) {
                ILPViewRegistry.instance().getViewMediator().sendGeneralFeedback();
                return false;
            }

            if (navigationTarget.startsWith("Recommend")) {
                ILPViewRegistry.instance().getViewMediator().sendRecommendation();
                return false;
            }

            if (navigationTarget.startsWith("RateAppStore")) {
                ILPViewRegistry.instance().getViewMediator().writeReview();
                return false;
            }

        } else {
            if (inUrlString.startsWith("mailto:")) {
                // Only the "mailto:" scheme text is removed. Anything after the address, such as a
                // query, is passed on as is. A send failure is logged and the load is still
                // cancelled.
                String adr = inUrlString.replace("mailto:", "");
                try {
                    ILPViewRegistry.instance().getViewMediator().sendByMail(adr);
                } catch (SendMailException e) {
                    logger.error("Could not send email to " + adr, e);
                }
                return false;
            }
        }
        
        // If not handled, call superclass
        return super.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);
    }

    private boolean shouldOpenExternally(String inUrlString) {
        // Null never opens externally. The check is a plain substring match on the raw URL for
        // external=true directly after "?" or "&".
        return inUrlString != null && (inUrlString.contains("?external=true") || inUrlString.contains("&external=true"));
    }

    /**
     * Restores a cloud profile on a new thread. It loads the transient profile, overwrites the
     * current profile with it, then installs every product the cloud profile lists as installed.
     * Afterwards it completes whichever wizard action is active, or leaves the login flow. The
     * overlay cannot be hidden by nested steps until the finally block re-enables hiding.
     */
    private void handleRequestRestoreProfile(final String cloudProfileReference) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    disableHideOverlay();
                    showOverlayProcessing(LocalizedString.getInstance().lookup("portalV2.message.loading.configurations"));
                    ILPTransientProfile transientProfile = ILPProfileSynchronizer.instance().getTransientProfileForReference(cloudProfileReference);
                    ILPProfileSynchronizer.instance().overrideCurrentProfileWithCloudProfile(transientProfile);

                    // fetch installed products
                    List<ILPEProduct> eProductsToInstall = new ArrayList<ILPEProduct>();
                    // All products are resolved before any install starts, so a lookup failure
                    // aborts the restore before anything is installed.
                    for (ILPTransientProfile.ILPTransientProduct onlineProduct : transientProfile.getInstalledEproductsTransient()) {
                        String productRef = onlineProduct.getReference();
                        ILPEProduct eProductToInstall = ILPCourseManager.instance().fetchEProductByProductReference(productRef);
                        eProductsToInstall.add(eProductToInstall);
                    }
                    for (ILPEProduct eProductToInstall : eProductsToInstall) {
                        // The overlay text is replaced for each product, so the user sees which
                        // title is installing.
                        showOverlayProcessing(LocalizedString.getInstance().lookup("portalV2.label.restoreProfile.installaton.in.progress", new Object[]{eProductToInstall.getTitle()}));
                        installEProduct(eProductToInstall, true, false, false);
                    }

                    // initialize services
                    ILPInitializer.instance().initializeSharingAndSynchronizeGroups();

                    if (ILPWizardActionFactory.instance().isLoginActionActive()) {
                        ILPPerformLoginAction action = (ILPPerformLoginAction) ILPWizardActionFactory.instance().getCurrentAction();
                        action.handleSuccessCompletionCallback();
                    } else if (ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
                        // Signal finishing if success
                        ILPCreateProfileAction action = (ILPCreateProfileAction) ILPWizardActionFactory.instance().getCurrentAction();
                        action.handleSuccessCompletionCallback();
                    } else {
                        handleRequestExitLogin();
                    }
                } catch (Exception e) {
                    logger.error("Could not handle request to restore profile from cloud: " + cloudProfileReference, e);

                    // On failure a warning is queued, and the same completion chain as the success
                    // path still runs, so an active login or create-profile wizard continues
                    // rather than hanging.
                    addPreparedBoxMessage(LocalizedString.getInstance().lookup("message.scenario.update.error.save"), LocalizedString.getInstance().lookup("portalV2.label.restoreProfile.installaton.error"), WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);

                    if (ILPWizardActionFactory.instance().isLoginActionActive()) {
                        ILPPerformLoginAction action = (ILPPerformLoginAction) ILPWizardActionFactory.instance().getCurrentAction();
                        action.handleSuccessCompletionCallback();
                    } else if (ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
                        // Signal finishing if success
                        ILPCreateProfileAction action = (ILPCreateProfileAction) ILPWizardActionFactory.instance().getCurrentAction();
                        action.handleSuccessCompletionCallback();
                    } else {
                        handleRequestExitLogin();
                    }
                } finally {
                    enableHideOverlay();
                    hideOverlayProcessing();
                }
            }
        }).start();
    }

    /**
     * Called from the "loaded" command once a page is shown. If the command asks for an update
     * after page load, the update runs 500 ms later on a background thread through the list-based
     * handleRequestUpdate, which takes the running flag itself.
     */
    private void handleUpdateCommand() {
        try {
            // This local shadows the field. The delayed runnable captures the local, so it still
            // sees the command after the field is cleared below.
            ILPUpdateCommand updateCommand = getUpdateCommand();

            boolean updateEProductAfterPageLoad = updateCommand.doUpdateEproductAfterPageLoad();
            if (updateEProductAfterPageLoad) {

                ILPViewRegistry.instance().getViewMediator().runInBackgroundThread_afterDelay(new Runnable() {
                    @Override
                    public void run() {
                        handleRequestUpdate(Arrays.asList(updateCommand.getEproduct()));

                    }
                }, 500);
            }

        }catch ( Exception e){
            // Inside the catch the local is out of scope, so this logs the field, which has not
            // been reset yet.
            logger.error("Could not handle UpdateCommand: " + updateCommand, e);
        }

        // Cleared whether or not handling succeeded, so a failing command is not retried on the
        // next page load.
        this.updateCommand = null;
    }

    /**
     * Returns false on both paths, and callers ignore the result. Only a URI syntax error is
     * caught and logged.
     */
    private boolean handleOpenExternalUrl(String prunedUrlString, String externalPrefix) {
        String inUrlString = prunedUrlString;
        inUrlString = StringHelper.extractString_after(inUrlString, externalPrefix);
        try {
            ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(inUrlString));
        } catch (URISyntaxException e) {
            logger.error("External url: " + inUrlString + " could not be handled correctly", e);
            return false;
        }
        return false;
    }

    private void handleRequestOpen(String prunedUrlString) {
        // Both an issue and a course may be given, and each one found is opened. The issue
        // navigation is posted first, so the course navigation and dashboard come after it. Blank
        // keys are ignored.
        Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
        String coursePk = parameters.get("course");
        String issuePk = parameters.get("issue");

        // The web view is captured in a final local for the delayed runnables posted to the UI
        // thread.
        final UIWebViewPortalV2 finalWebView = getWebView(); // Necessary for inner class

        try {
            if (StringUtils.isNotBlank(issuePk)) {
                // Show Issue
                final ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithIssueProductPk(StringHelper.parseInt(issuePk));
                if (issue != null) {
                    ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                        @Override
                        public void run() {
                            finalWebView.hideDetail();
                            ILPViewRegistry.instance().getViewMediator().navigateFromPortalToIssue(issue, false);
                        }
                    }, 0);
                }
            }
            
            if (StringUtils.isNotBlank(coursePk)) {
                // Show Course & Issues selection
                final ILPCourseDef course = ILPCourseManager.instance().fetchCourseWithCourseProductPk(StringHelper.parseInt(coursePk));
                if (course != null) {
                    ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
                        @Override
                        public void run() {
                            finalWebView.hideDetail();
                            ILPViewRegistry.instance().getViewMediator().navigateFromPortalToCourse(course, false);
                            // After switching to the course, the dashboard for the same course is
                            // opened too.
                            ILPViewRegistry.instance().getViewMediator().navigateToDashboard(course, true);
                        }
                    }, 0);
                }
            }
        } catch (PersistenceException e) {
            logger.error("Could not fetch course with given pk: " + coursePk, e);
        }
    }

    /**
     * Public entry that installs a given list with annotations kept. The processing overlay is
     * shown before the thread starts. The running flag is taken inside the thread, and if it is
     * already held the thread just logs and returns. On failure, whichever install wizard action
     * is active gets its failure callback.
     */
    public void installEProductsFromList(final List<ILPEProduct> eProducts) {

        showOverlayProcessing("Produkte werden installiert...");

        new Thread(new Runnable() {
            public void run() {
                if (!aquireLockForRunning()) {
                    logger.warn("Tried to handleRequestInstall, but already running handling.");
                    return;
                }
                try {

                    // Blocks here
                    List<ILPEProduct> eProductsToInstall = prepareEProductsToInstall(eProducts, false);
                    checkAppMinVersionFromEProductList(eProductsToInstall);
                    installEProducts(eProductsToInstall, true, false,false);
                } catch (Exception e) {
                    logger.error("Could not install eProducts", e);
                    if (ILPWizardActionFactory.instance().isInstallEproductsActionActive()) {
                        ((ILPInstallEbooksAction) ILPWizardActionFactory.instance().getCurrentAction()).handleFailedInstallCallback();
                    } else if (ILPWizardActionFactory.instance().isInstallPartiallyInstalledEproductsActionActive()) {
                        ILPInstallPartiallyInstalledEbooks action = (ILPInstallPartiallyInstalledEbooks) ILPWizardActionFactory.instance().getCurrentAction();
                        action.handleFailedInstallCallback();
                    }
                } finally {
                    finishRunning();
                }
            }
        }).start();
    }

    /**
     * Runs on its own thread under the running flag. It reads keepAnnotation and the selected
     * eProducts from the URL; a missing keepAnnotation throws, which the catch logs. For excerpts
     * it first resets each course product's configuration, then installs, queues a summary for
     * multi-product installs and flushes all prepared box messages.
     */
    private void handleRequestInstall(String prunedUrlString, boolean excerpt) {
        if (!aquireLockForRunning()) {
            logger.warn("Tried to handleRequestInstall, but already running handling.");
            return;
        }
        try {

            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            boolean keepAnnotation = parameters.get("keepAnnotation").equalsIgnoreCase("true");
            List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));

            if (excerpt) {
                // Reset course configurations on excerpt installation
                for (ILPEProduct ep : eProducts) {
                    if (ep.isCourseProduct()) {
                        ep.installCourseConfig(null);
                    }
                }
            }

            // override installEProduct signal if coverView and size == 1
            PortalV2PresentationType presentationType = ILPSettingsHelper.instance().getPortalV2EBooksPresentationType();     
            // showFullCover is true only when exactly one product is selected, the cover view is
            // active and that product is a course product. For example, one course in cover view
            // gives true, while two products or list view give false.
            boolean showFullCover = eProducts.size() == 1 && presentationType == PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW ? eProducts.get(0).isCourseProduct() : false;

            List<ILPEProduct> eProductsToInstall = prepareEProductsToInstall(eProducts, excerpt);
            // Products that need a newer app version are removed from eProductsToInstall in place
            // and reported through a queued error message.
            checkAppMinVersionFromEProductList(eProductsToInstall);
            
            // Blocks here
            installEProducts(eProductsToInstall, keepAnnotation, excerpt, showFullCover);
            displayMessage(eProductsToInstall);
            // Flushes everything queued so far, including the version messages and the summary
            // from displayMessage.
            injectAllPreparedBoxMessages();

        } catch (Exception e) {
            logger.error("Could not handleRequestInstall", e);
        } finally {
            finishRunning();
        }
    }

    /**
     * Bulk install triggered by the "Install all" box message commands. It waits for the current
     * page to report loaded and clears any earlier cancel request before starting. Unlike
     * handleRequestInstall it skips prepareEProductsToInstall and always keeps annotations.
     */
    private void handleRequestInstallAll(String prunedUrlString) {

        if (!aquireLockForRunning()) {
            logger.warn("Tried to handleRequestInstallAll, but already running handling.");
            return;
        }

        try {

            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            waitForPageIsLoaded();
            // Reset after waiting, so a cancel from an earlier run cannot stop this one. A cancel
            // during the install is reported by displayMessage.
            cancelRequested = false;

            List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));

            checkAppMinVersionFromEProductList(eProducts);

            // Blocks here
            installEProducts(eProducts,true,false,false);

            // Handle partial install
            displayMessage(eProducts);

            injectAllPreparedBoxMessages();

        } catch (Exception e) {
            logger.error("Could not handleRequestInstallAll", e);
        } finally {
            finishRunning();
        }

    }

    /**
     * URL-driven update of the selected products. Annotation handling comes from the URL and full
     * cover follows the same single-course, cover-view rule as install. Unlike updateAll there is
     * no summary message; only the prepared messages are flushed.
     */
    private void handleRequestUpdate(String prunedUrlString) {
        if (!aquireLockForRunning()) {
            logger.warn("Tried to handleRequestUpdate, but already running handling.");
            return;
        }
        try {

            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            boolean keepAnnotation = parameters.get("keepAnnotation").equalsIgnoreCase("true");
            List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));

            // override installEProduct signal if coverView and size == 1
            PortalV2PresentationType presentationType = ILPSettingsHelper.instance().getPortalV2EBooksPresentationType();
            boolean showFullCover = eProducts.size() == 1 && presentationType == PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW ? eProducts.get(0).isCourseProduct() : false;

            List<ILPEProduct> prepareEProductsToUpdate = prepareEProductsToUpdate(eProducts);

            checkAppMinVersionFromEProductList(prepareEProductsToUpdate);

            // Blocks here
            updateEProducts(prepareEProductsToUpdate, keepAnnotation, false, showFullCover);
            injectAllPreparedBoxMessages();

        } catch (Exception e) {
            logger.error("Could not handleRequestUpdate", e);
        } finally {
            finishRunning();
        }
    }

    /**
     * List-based update used by the post-page-load update command. It keeps annotations and never
     * shows the full cover. It takes the running flag like the URL variant, so it is skipped if
     * another operation holds it.
     */
    public void handleRequestUpdate(List<ILPEProduct> eProducts) {
        if (!aquireLockForRunning()) {
            logger.warn("Tried to handleRequestUpdate, but already running handling.");
            return;
        }
        try {

            final List<ILPEProduct> prepared = prepareEProductsToUpdate(eProducts);

            checkAppMinVersionFromEProductList(prepared);

            // Blocks here
            updateEProducts(prepared, true, false,false);
            injectAllPreparedBoxMessages();

        } catch (Exception e) {
            logger.error("Could not handleRequestUpdate", e);
        } finally {
            finishRunning();
        }
    }

    /**
     * Bulk update from the updateAll box command. It waits for the page and resets cancelRequested
     * first. Full cover is requested whenever the cover view is active, whatever the count. A
     * summary is injected at once, and any prepared messages are flushed afterwards.
     */
    private void handleRequestUpdateAll(String prunedUrlString) {

        if (!aquireLockForRunning()) {
            logger.warn("Tried to handleRequestUpdateAll, but already running handling.");
            return;
        }
        try {

            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            waitForPageIsLoaded();
            cancelRequested = false;

            List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));

            checkAppMinVersionFromEProductList(eProducts);

            // Blocks here
            updateEProducts(eProducts, true, false, (ILPSettingsHelper.instance().getPortalV2EBooksPresentationType() == PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW));

            // Handle Partial update
            ILPWebV2BoxMessage boxMessage = null;
            // The summary is an error titled "failed" if a cancel arrived during the update, and a
            // success otherwise.
            if (cancelRequested) {
                String title = LocalizedString.getInstance().lookup("portalV2.message.updateAll.failed.title");
                boxMessage = new ILPWebV2BoxMessage(title, "", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
            } else {
                String title = LocalizedString.getInstance().lookup("portalV2.message.updateAll.success.title");
                boxMessage = new ILPWebV2BoxMessage(title, "", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
            }
            injectMessageBox(boxMessage);
            injectAllPreparedBoxMessages();
        } catch (Exception e) {
            logger.error("Could not handleRequestUpdateAll", e);
        } finally {
            finishRunning();
        }
    }

    /**
     * Polls for new content under the running flag. It shows a waiting box whose cancel button
     * sends cancelScheduledOperation, then repeatedly synchronizes configuration files and updates
     * any selected product that now has an update. It stops after the first successful update, on
     * cancel, or on timeout.
     */
    private void handleRequestRefresh(String prunedUrlString) {
        if (!aquireLockForRunning()) {
            logger.warn("Tried to handleRequestRefresh, but already running handling.");
            return;
        }
        try {

            cancelScheduledOperation = false;

            List<ILPWebV2BoxMessageCommand> commands = new ArrayList<ILPWebV2BoxMessageCommand>();
            commands.add(new ILPWebV2BoxMessageCommand("cancelScheduledOperation", LocalizedString.getInstance().lookup("label.cancel")));

            injectMessageBox("title.please.wait", "message.running.newContent.check", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, false, true, commands);

            Integer secondTillTimeout = 300;
            Integer repeatedSeconds = 5;

            // The counter is decreased before each test, so 300 and 5 give 295, 290, ... down to
            // 5: 59 passes, each followed by a 5 second sleep, about 295 seconds in total. The
            // running flag stays held the whole time.
            while ((secondTillTimeout -= repeatedSeconds) > 0) {
                if (cancelScheduledOperation) {
                    removeAllMessageBoxes();
                    break;
                }

                // Check if other long operation is running i.e. update of course
                if (!ILPBookRegistry.instance().isLongDbOperationsIsRunning()) {

                    Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
                    boolean keepAnnotation = parameters.get("keepAnnotation").equalsIgnoreCase("true");

                    // Configuration files are synchronized before each selection is re-read, so
                    // isUpdateAvailable reflects freshly fetched catalog data.
                    new ILPConfigurationManager().synchronizeConfigurationFiles(true, false, true);
                    List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));
                    List<ILPEProduct> newEProducts = new ArrayList<ILPEProduct>();
                    for (ILPEProduct eProduct : eProducts) {
                        if (eProduct.isUpdateAvailable()) {
                            newEProducts.add(eProduct);
                        }
                    }

                    if (!newEProducts.isEmpty()) {
                        updateEProducts(newEProducts, keepAnnotation, false, false);

                        removeAllMessageBoxes();
                        injectMessageBox("portalV2.text.messageBox.userRefresh.success.title", "", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true, true, null);
                        break;
                    }
                }

                Thread.sleep(repeatedSeconds * 1000);
            }
        } catch (Exception e) {
            logger.error("Could not handleRequestRefresh", e);
        } finally {
            finishRunning();
        }
    }

    /**
     * Runs after the user confirmed the delete dialog. It re-parses the URL, prepares and deletes
     * the products, then hides any processing overlay and releases the running flag whatever
     * happened.
     */
    private void handleRequestDelete(String prunedUrlString) {
        if (!aquireLockForRunning()) {
            logger.warn("Tried to handleRequestDelete, but already running handling.");
            return;
        }
        try {

            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            boolean keepAnnotation = parameters.get("keepAnnotation").equalsIgnoreCase("true");
            List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));

            List<ILPEProduct> prepareEProductsToDelete = prepareEProductsToDelete(eProducts);
            deleteEProducts(prepareEProductsToDelete, keepAnnotation);
        } catch (Exception e) {
            logger.error("Could not handleRequestDelete", e);
        } finally {
            hideOverlayProcessing();
            finishRunning();
        }
    }

    /**
     * Opens a shop page for every non-empty SKU mapping URL of every selected product, so several
     * products can open several pages. It takes no running flag. A malformed URL throws, which
     * ends the loop for the remaining mappings and is logged.
     */
    private void handleRequestBuyShop(String prunedUrlString) {
        try {
            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));

            for (ILPEProduct eProduct : eProducts) {
                List<ILPSkuMapping> skuMappings = eProduct.getSkuMappingsWithVendorUrl(null); // let determine webshop
                for (ILPSkuMapping skuMapping : skuMappings) {
                    String urlString = skuMapping.getUrl();
                    if (StringUtils.isNotEmpty(urlString)) {
                        logger.info("Opening web shop url externally: " + urlString);
                        ILPViewRegistry.instance().getViewMediator().openFileExternal(new URL(urlString));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Could not handleRequestBuyShop with prunedUrlString: " + prunedUrlString, e);
        }
    }


    private void handleRequestBuyInApp(String prunedUrlString) {
        try {

            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            List<ILPEProduct> eProducts = getSelectedEProductsFromURLParameter(parameters.get("eProducts"));

            for (ILPEProduct eProduct : eProducts) {

                // Mappings are restricted to the order system looked up by this identifier.
                List<ILPSkuMapping> skuMappings = eProduct.getSkuMappingsWithVendorUrl(ILPCourseManager.instance().fetchOrderSystemByIdentifier("GOOGLEPLAYSTORE1"));
                for (ILPSkuMapping skuMapping : skuMappings) {
                    String urlString = skuMapping.getUrl();

                    if (StringUtils.isNotEmpty(urlString)) {
                        logger.info("Opening in-app purchase on google play store: " + urlString);
                    }
                }
            }

        } catch (Exception e) {
            logger.error("Could not handleRequestBuyInApp with prunedUrlString: " + prunedUrlString, e);
        }
    }

    /**
     * Here the eProducts parameter must hold a single numeric pk; a list or empty value fails in
     * Integer.valueOf and is logged with a null course. Scenario specifications are generated for
     * that product's course product.
     */
    private void handleRequestExportScenarioSpecificationByGroup(String prunedUrlString) {
        ILPCourseProduct course = null;
        try {
            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            ILPEProduct eProduct = ILPCourseManager.instance().fetchEProductWithPk(Integer.valueOf(parameters.get("eProducts")));
            course = eProduct.getCourseProduct();
            ILPScenarioManager.getInstance().generateScenarioSpecificationsByGroupAndCourse(course);
        } catch (Exception e) {
            logger.error("Could not generate scenario specifications for course: " + course, e);
        }
    }

    /**
     * Downloads all downloadable resources of exactly one course after asking the user. Every
     * early return sits inside the try, so the finally still releases the running flag. No
     * question text means nothing to confirm, and nothing happens.
     */
    private void handleRequestInstallResources(String prunedUrlString) {
        if (!aquireLockForRunning()) {
            logger.warn("Tried to handleRequestInstallResources, but already running handling.");
            return;
        }
        try {

            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            List<ILPCourseProduct> courseProducts = getSelectedCoursesFromURLParameter(parameters.get("course"));

            if (courseProducts.size() != 1) {
                logger.error(String.format(Locale.ENGLISH, "Expected one course for handleRequestInstallResources: %s", prunedUrlString));
                return;
            }

            ILPCourseDef course = courseProducts.get(0).getCourse();
            List<ILPResource> resources = ILPCourseManager.instance().prepareFetchedResultsControllerWithDownloadableResourcesOfCourse(course);

            String question = ILPResourceManager.instance().formatResourceQuestion_withResources_toBeDownloaded("message.downloadAllResources", resources, true);
            if (question != null) {
                // ask returns the user's answer. Only a positive answer shows the overlay and
                // starts the download loop on this thread.
                if (ILPBaseRegistry.instance().getViewHelper().ask(question)) {
                    showOverlayProcessing(ILPBaseSettingsHelper.localizedStringForKey("portalV2.label.installingAllResources"));
                    performHandleRequestInstallResourcesOfCourse(course, resources);
                }
            }
        } catch (Exception e) {
            Helper.logActionText_withException("Could not install resources", e);
        } finally {
            finishRunning();
        }
    }
    

    /**
     * The check and the start happen together in one synchronized call, so two threads calling
     * this cannot both get true. The caller must release the flag with finishRunning, which every
     * handler here does in a finally block.
     */
    synchronized protected boolean aquireLockForRunning() {
        if (checkForAlreadyRunning())
            return false;
        else
            startRunning();
        return true;
    }

    /**
     * Summarises a multi-product install; with zero or one product nothing is shown. A cancel
     * takes precedence over the loaded state. All loaded and not cancelled gives success;
     * cancelled gives a warning even if everything finished; otherwise the result is an error. For
     * example, three products with one not fully loaded and no cancel give the failed error box.
     */
    private void displayMessage(List<ILPEProduct> eproducts) {
        if (eproducts.size() <= 1) {
            return;
        }

        // All eproducts fully loaded
        boolean allLoaded = true;

        for (ILPEProduct eProduct : eproducts) {
            if (eProduct.getContentStateEnum() != ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
                allLoaded = false;
                break;
            }
        }

        ILPWebV2BoxMessage boxMessage = null;

        if (allLoaded && !cancelRequested) {
            String title = LocalizedString.getInstance().lookup("portalV2.message.installAll.success.title");
            boxMessage = new ILPWebV2BoxMessage(title, "", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
        } else {
            if (cancelRequested) {
                String title = LocalizedString.getInstance().lookup("portalV2.message.installAll.cancelled.title");
                boxMessage = new ILPWebV2BoxMessage(title, "", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);

            } else {
                String title = LocalizedString.getInstance().lookup("portalV2.message.installAll.failed.title");
                boxMessage = new ILPWebV2BoxMessage(title, "", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
            }
        }

        injectMessageBox(boxMessage);
    }

    /**
     * Moves synchronized data from one course edition into another. The source's current issue is
     * synchronized first so its latest data is available, and the partial sync time is recorded.
     * After the import an info box names the target title and both editions, and the target's
     * master view is reloaded. It takes no running flag, and the finally always finalizes the
     * download UI and hides the overlay.
     */
    private void handleRequestMigrateCourse(String prunedUrlString) {
        String htmlString = null;
        removeAllMessageBoxes();
        showOverlayProcessing(ILPBaseSettingsHelper.localizedStringForKey("label.progress.synchronizing"));

        try {
            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            // Only the first entry of each pk list is used. An empty list throws, which is logged
            // as a parse failure.
            ILPCourseProduct fromCourseProduct = getSelectedCoursesFromURLParameter(parameters.get("fromCourse")).get(0);
            ILPCourseProduct toCourseProduct = getSelectedCoursesFromURLParameter(parameters.get("toCourse")).get(0);

            ILPCourseDef fromCourse = fromCourseProduct.getCourse();
            ILPCourseDef toCourse = toCourseProduct.getCourse();

            logger.info("Importing data from course: " + fromCourse.getCourseId() + ", edition: " + fromCourse.getEdition() + " into edition: " + toCourse.getEdition());
            
            ILPIssueDef currentIssueForCourseId_courseReference = ILPProfileManager.instance().getCurrentProfile().currentIssueForCourseId_courseReference(fromCourse.getCourseId(), fromCourse.getReference(), false);
            ILPSynchronizer.instance().synchronizeIssue(currentIssueForCourseId_courseReference, true, false);
            ILPBaseSettingsHelper.instance().setlastPartialCloudSync(new Date());
            
            
            // Do the migration
            ILPSynchronizer.instance().importSynchronizedDataForCourse_migratingFromCourse_processFile(toCourse, fromCourse, false);
            htmlString = ILPBaseSettingsHelper.localizedStringWithArgList("portalV2.message.migrateDataFromEditionToEditionFinished", new Object[]{toCourse.getTitle(), fromCourse.getPrintCodeOrEdition(), toCourse.getPrintCodeOrEdition()});
            
            injectMessageBoxTitle_text_state_target(null, htmlString, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            refreshCourseMasterView(toCourse);
        } catch (Exception e) {
            logger.error("Could not parse migrate command: " + prunedUrlString, e);
        } finally {
            finalizeUIAfterDownload();
            hideOverlayProcessing();
        }
    }

    /**
     * Asks, through a yes, no or cancel dialog, whether to keep a backup, then takes over
     * annotations from any matching nodes into the target course, resynchronizes it and shows the
     * importer's result text.
     */
    private void handleRequestTakeoverAnnotationsToCourse(String prunedUrlString) {
        removeAllMessageBoxes();

        try {
            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);

            // We need only one
            ILPCourseProduct toCourseProduct = getSelectedCoursesFromURLParameter(parameters.get("toCourse")).get(0);
            final ILPCourseDef toCourse = toCourseProduct.getCourse();

            final ILPAnnotationImporter annotationImporter = new ILPAnnotationImporter();
            ILPBaseRegistry.instance().getViewHelper().askOptionCodeAsync(new ViewHelper.AsyncViewCallback() {
                @Override
                public void handleResult(int selectedResultCode) {
                    boolean createBackup = true;

                    // Yes maps to createBackup true and No to false. Any other code, such as
                    // Cancel, leaves the callback before anything is changed.
                    switch (selectedResultCode) {
                        case 0:
                            createBackup = true;
                            break;
                        case 1:
                            createBackup = false;
                            break;
                        default:
                            return;
                    }

                    // Create zip file with all synchronized data of target course before takeover of annotations
                    showOverlayProcessing(ILPBaseSettingsHelper.localizedStringForKey("backup.label.processing.createFullBackup"));
                    // This full backup runs for both the yes and no answers. createBackup is only
                    // passed on to the takeover call below.
                    ILPSynchronizer.instance().backupAllSynchronizedDataForCourse(toCourse);

                    showOverlayProcessing(ILPBaseSettingsHelper.localizedStringForKey("portalV2.label.takeoverAnnotationsFromSameNodes"));
                    // Takeover annotations for updated issues
                    annotationImporter.takeoverAnnotationsFromAnyNodesIntoCourse(toCourse, true, createBackup);

                    // Refresh Synch of updated discipline
                    showOverlayProcessing(LocalizedString.getInstance().lookup("label.progress.synchronizing"));
                    ILPSynchronizer.instance().synchronizeCourse(toCourse, true, false);

                    String htmlString = annotationImporter.formatResultString();

                    injectMessageBoxTitle_text_state_target(null, htmlString, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                    hideOverlayProcessing();
                }
            }, "portalV2.message.takeoverAnnotationsFromSameNodes.description", "portalV2.label.takeoverAnnotationsFromSameNodes", "label.yes", "label.no", "label.cancel");
        } catch (Exception e) {
            logger.error("Could not parse takeover command: " + prunedUrlString, e);
        } finally {
            // The dialog is asynchronous, so this finally runs as soon as the question is posted,
            // before the callback does its work. The callback hides the overlay itself when it
            // finishes.
            finalizeUIAfterDownload();
            hideOverlayProcessing();
        }

    }

    /**
     * Only flags the cancel and relabels progress indicators; the running operation decides when
     * to stop.
     */
    private void handleRequestCancelProcessing() {
        cancelRequested = true;
        setActivityToAllProgressIndicators(LocalizedString.getInstance().lookup("portalV2.label.progressBar.cancelProcessing"));
    }

    /**
     * Loop body for installing resources. Cancel is checked before each resource, non-downloadable
     * resources are skipped with a warning, and a resource is fetched only if the resource manager
     * says it needs a download. Losing the network sets cancelRequested, so the next pass stops
     * and tells the user. The finally refreshes the course's action buttons and UI even after an
     * exception.
     */
    private void performHandleRequestInstallResourcesOfCourse(ILPCourseDef course, List<ILPResource> resources) {
        try {
            cancelRequested = false;
            logger.info("Downloading all resources....");
            prepareUIForDownload();
            for (ILPResource resource : resources) {
                if (cancelRequested) {
                    logger.info("User requested to cancel downloads of resources. Stopping");
                    // Notify user
                    ILPBaseRegistry.instance().getViewHelper().sayCode("message.downloadedAllResources");
                    break;
                }

                if (!ILPResourceManager.instance().isDownloadable(resource)) {
                    logger.warn("Skipped install of resource: " + resource + ". resource is not downloadable");
                    continue;
                }

                if (ILPResourceManager.instance().needsDownloadResource(resource)) {
                    downloadResource(resource);
                }

                // Cancel if network stopped
                if (!UIDevice.currentDevice().networkAvailable(false)) {
                    cancelRequested = true;
                }
            }
        } catch (Exception e) {
            Helper.logActionText_withException("Could not download resources", e);
        } finally {
            updateCourseActionButtonStates(course.getCourseProduct());
            finalizeUIAfterDownload();
            hideOverlayProcessing();
        }
    }

    private boolean downloadResource(ILPResource resource) {
        // The download timeout is derived from the resource's byte size. The boolean result is not
        // used by the caller.
        return ILPResourceManager.instance().downloadResource_progressIndicator(resource, null, ILPBaseSettingsHelper.instance().calculateDownloadTimeoutSecsForFileSize(resource.getSizeBytes().longValue(),30));
    }

    /**
     * Mirror of the resource install handler for deletion, with a delete confirmation. The same
     * single-course rule applies, and the running flag is released in the finally.
     */
    private void handleRequestDeleteResources(String prunedUrlString) {
        if (!aquireLockForRunning())
            return;
        try {

            Map<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            List<ILPCourseProduct> courseProducts = getSelectedCoursesFromURLParameter(parameters.get("course"));

            if (courseProducts.size() != 1) {
                logger.error(String.format(Locale.ENGLISH, "Expected one course for handleRequestInstallResources: %s", prunedUrlString));
                return;
            }

            ILPCourseDef course = courseProducts.get(0).getCourse();

            List<ILPResource> resources = ILPCourseManager.instance().prepareFetchedResultsControllerWithDownloadableResourcesOfCourse(course);

            String question = ILPResourceManager.instance().formatResourceQuestion_withResources_toBeDownloaded("message.confirm.delete.all.resources", resources, false);
            if (question != null) {
                if (ILPBaseRegistry.instance().getViewHelper().ask(question)) {
                    showOverlayProcessing(ILPBaseSettingsHelper.localizedStringForKey("portalV2.label.deletingsAllResources"));
                    performHandleRequestDeleteResourcesOfCourse(course, resources);

                }
            }
        } catch (Exception e) {
            Helper.logActionText_withException("Could not delete resources", e);
        } finally {
            finishRunning();
        }
    }

    /**
     * Reloads the issue that the current profile marks as current for this course, so an open
     * course view shows the changed content.
     */
    private void refreshCourseMasterView(ILPCourseDef course) {
        ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
        ILPIssueDef currentIssueForCourse = currentProfile.currentIssueForCourseId_courseReference(course.getCourseId(), course.getReference(), false);
        ILPViewRegistry.instance().getViewMediator().reloadIssue(currentIssueForCourse);
    }

    /**
     * Deletes every listed resource locally. An exception stops the remaining deletions but still
     * refreshes the buttons and hides the overlay.
     */
    private void performHandleRequestDeleteResourcesOfCourse(ILPCourseDef course, List<ILPResource> resources) {
        try {
            logger.info("Deleting all resources....");
            prepareUIForDownload();

            ILPResourceManager resourceManager = ILPResourceManager.instance();
            for (ILPResource resource : resources) {
                resourceManager.deleteAndUpdateLocalAssetResource(resource);
            }
        } catch (Exception e) {
            Helper.logActionText_withException("Could not delete resources", e);
        } finally {
            updateCourseActionButtonStates(course.getCourseProduct());
            finalizeUIAfterDownload();
            hideOverlayProcessing();
        }
    }

    /**
     * Continues after a successful login according to the current profile state. The remote user,
     * license and restart calls report through callbacks, so the page shown next is decided inside
     * those callbacks. An active wizard action, read before the call, takes precedence over the
     * portal's own page.
     */
    @Override
    public void finalizeSuccessfulLogin() {

        ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
        switch (currentProfile.getProfileState()) {

            case PROFILE_STATE_CREATING:

                // Fetch user info
                logger.info("Profile state creating, show complete user and profile: " + currentProfile);

                // Creating a profile needs user information and then user properties. Only when
                // both succeed are the properties stored and the asset stage step started on a new
                // thread. A properties failure is only logged and the flow stops there.
                final ILPAuaClient auaClient = new ILPAuaClient();
                auaClient.getUserInformationSynch(new ILPAuaClient.UserInformationCallback() {

                    @Override
                    public void onSuccess(ILPUser pUser, IAAbstractResult result) {
                        auaClient.getPropertiesSynch(new ILPAuaClient.UserPropertiesCallback() {

                            @Override
                            public void onSuccess(List<ILPProperty> pProperties, IAAbstractResult result) {
                                new IAUserManager().storeUserProperties(pProperties);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleAfterSuccessulLogin();
                                    }
                                }).start();
                            }

                            @Override
                            public void onFailure(IAGlobalResult result) {
                                logger.error("Could not fetch user proprties, reason: " + result);
                            }
                        });
                    }

                    @Override
                    public void onFailure(IAGlobalResult result) {
                        failedUserInformationUpdate(result);
                    }
                });

                break;

            case PROFILE_STATE_CREATING_LINK_ACCOUNT: {
                // Account addition
                logger.info("Profile state creating_add_account, show directly register next steps/activation code");

                // The link wizard action is read before the asynchronous update, so the callback
                // reports to the action that was active when linking started.
                final ILPLinkAccountsAction linkAccountAction = ILPWizardActionFactory.instance().isLinkAccountActionActive() ? (ILPLinkAccountsAction) ILPWizardActionFactory.instance().getCurrentAction() : null;
                // Read current user and license info
                IAUserManager userManager = new IAUserManager();
                userManager.updateUserAndLicensesSynch(false, new IAUserManager.OnUpdateUserProfileCallback() {
                    @Override
                    public void onSuccess() {
                        if (linkAccountAction != null) {
                            linkAccountAction.handleSuccessCompletionCallback();
                        } else {
                            showRegisterNextSteps();
                        }
                    }

                    public void onFailure(ILPAuthenticationResult result) {
                        if (linkAccountAction != null) {
                            linkAccountAction.handleFailedCallback();
                        } else {
                            failedUserAndLicenseUpdate(result);
                        }
                    }
                });
            }
            break;

            case PROFILE_STATE_EXISTING: {
                // Login
                logger.info("Profile state existing, init soft restart with current profile");
                final ILPPerformLoginAction loginAction = ILPWizardActionFactory.instance().isLoginActionActive() ? (ILPPerformLoginAction) ILPWizardActionFactory.instance().getCurrentAction() : null;
                // Course holders are cleared before the soft restart so views from the previous
                // session are not reused.
                ILPViewRegistry.instance().getViewMediator().clearCourseHolders();
                // Soft restart with the current profile
                ILPProfileManager.instance().softRestartWithCurrentProfile(new IAUserManager.OnUpdateUserProfileCallback() {
                    @Override
                    public void onSuccess() {

                        try {
                            ILPBookRegistry.instance().getCloudService().updateCoursesProductsWithCloudDataAsynch();
                        } catch (Exception e) {
                            logger.error("Could not updateCoursesProductsWithCloudData", e);
                        }

                        ILPViewRegistry.instance().getViewMediator().refreshGUI();

                        if (loginAction != null) {
                            loginAction.handleSuccessCompletionCallback();
                        } else {
                            showMyEProducts();
                        }
                    }

                    public void onFailure(ILPAuthenticationResult result) {

                        ILPViewRegistry.instance().getViewMediator().refreshGUI();

                        if (loginAction != null) {
                            loginAction.handleFailedCallback();
                        } else {
                            // Without a wizard action the portal list is shown on the UI thread.
                            // The failure is then reported in both cases by
                            // failedUserAndLicenseUpdate.
                            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMyEProducts();
                                }
                            });
                        }
                        failedUserAndLicenseUpdate(result);
                    }
                });
            }
            break;

            case PROFILE_STATE_RUNNING_LINK_ACCOUNT:
                // end of account addition
                logger.info("Profile state running add account, complete user account and show last view");
                IAUserManager userManager = new IAUserManager();
                userManager.updateUserAndLicensesSynch(false, new IAUserManager.OnUpdateUserProfileCallback() {
                    @Override
                    public void onSuccess() {
                        showMyEProducts();
                    }

                    public void onFailure(ILPAuthenticationResult result) {
                        failedUserAndLicenseUpdate(result);
                    }
                });
                break;

            case PROFILE_STATE_INITIAL:
                // A profile still marked initial means no real account was set up, so it logs out
                // and returns to login instead of showing products.
                if (ILPProfileManager.instance().getCurrentProfile().isInitialProfile()) {
                    logger.warn("Still in initial profile. Performing logout and show login.");
                    performLogout();
                    showLogin();
                } else {
                    showMyEProducts();
                }
                break;

            default:
                logger.error("Profile state not handled: " + ILPProfileManager.instance().getCurrentProfile().getProfileState().name());
                showMyEProducts();
                break;
        }
    }

    /**
     * Wraps the global result text in a failed authentication result so both failure paths end in
     * finalizeSuccessfulLoginFailedUpdate, then hides the overlay.
     */
    private void failedUserInformationUpdate(IAGlobalResult result) {
        logger.error("Could not update user profile synch in finalize login, reason: " + result);

        finalizeSuccessfulLoginFailedUpdate(new ILPAuthenticationResult(false, result.toString()));
        hideOverlayProcessing();
    }

    /**
     * Same as above for license updates, reusing the failed result's error message.
     */
    private void failedUserAndLicenseUpdate(ILPAuthenticationResult result) {
        logger.error("Could not update user profile synch in finalize login, reason: " + result);

        finalizeSuccessfulLoginFailedUpdate(new ILPAuthenticationResult(false, result.getErrorMessage()));
        hideOverlayProcessing();
    }

    public void showEditUser() {
        logger.info("Show edit user html");

        // The HTML is built on the calling thread and only setText runs on the UI thread.
        final String html = getHtmlBuilder().getMainEditUser();

        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setText(html);
            }
        });

    }

    public void showUserAccountOverview() {
        logger.info("Show user account overview html");

        // Opening the overview ends a running link-account session by moving the profile back to
        // the plain running state.
        if (ILPProfileManager.instance().getCurrentProfile().getProfileState() == ProfileState.PROFILE_STATE_RUNNING_LINK_ACCOUNT) {
            ILPProfileManager.instance().getCurrentProfile().setProfileState(ProfileState.PROFILE_STATE_RUNNING);
        }

        final String html = getHtmlBuilder().getMainUserAccountOverview();

        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setText(html);
            }
        });
    }

    private void handleAfterSuccessulLogin() {

        // Users with access to the development or QS stage choose a stage on a page that answers
        // with the login/selectAssetStage command. Everyone else logs in against production with
        // the cloud activated.
        if (IAUserManager.hasCurrentUserAccessToAssetStageDev() || IAUserManager.hasCurrentUserAccessToAssetStageQs()) {
            showAssetStageSelectionPage();
        } else {
            handleLoginAfterAssetStageSelection(ILPBaseTypes.AssetStageType.ASSET_STAGE_PROD, true);
        }
    }

    private void showAssetStageSelectionPage() {
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                String assetStageSelectorPage = getHtmlBuilder().getAssetStageSelectorPage();
                getWebView().setText(assetStageSelectorPage);
            }
        });
    }
    
    /**
     * Saves the chosen asset stage on the profile before anything else uses it. With the SLA
     * accepted, it synchronizes configuration, initializes the cloud and refreshes user and
     * licenses. Success and failure both lead to the cloud restore page if cloud profiles exist,
     * and otherwise to completing user and profile. Without an accepted SLA the completion page is
     * shown directly.
     */
    private void handleLoginAfterAssetStageSelection(ILPBaseTypes.AssetStageType assetStage, final boolean activateCloud) {
        logger.info("Setting assetStage to: " + assetStage);
        showOverlayProcessing(LocalizedString.getInstance().lookup("portalV2.label.processing.login"));

        ILPProfileManager.instance().getCurrentProfile().setAssetStage(assetStage);
        ILPProfileManager.instance().saveCurrentProfile();

        if (ILPBookSettingsHelper.instance().isSlaAccepted()) {
            // Sync configuration files
            new ILPConfigurationManager().synchronizeConfigurationFiles(false, false, false);

            ILPProfileManager.instance().initializeCloud(activateCloud);
            IAUserManager userManager = new IAUserManager();
            userManager.updateUserAndLicensesSynch(false, new IAUserManager.OnUpdateUserProfileCallback() {
                @Override
                public void onSuccess() {
                    if (ILPProfileSynchronizer.instance().hasProfilesInCloud()) {
                        showCloudProfileRestorePage();
                    } else {
                        showCompleteUserAndProfile();
                    }
                }

                @Override
                public void onFailure(ILPAuthenticationResult result) {
                    if (ILPProfileSynchronizer.instance().hasProfilesInCloud()) {
                        showCloudProfileRestorePage();
                    } else {
                        showCompleteUserAndProfile();
                    }
                }
            });

        } else {
            showCompleteUserAndProfile();
        }
    }

    // Detail Loading

    protected void handleRequestDetailEProduct(String urlString) {
        // Shows the side pop for one eProduct given by the "eProduct" parameter. A blank value
        // only logs a warning; a fetch error is logged with the pk.
        Map<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String eProductPkStr = parameters.get("eProduct");
        ILPEProduct eProduct;

        try {
            removeAllMessageBoxes();
            if (StringUtils.isNotBlank(eProductPkStr)) {
                eProduct = ILPCourseManager.instance().fetchEProductWithPk(StringHelper.parseInt(eProductPkStr));
                injectSidePopEProduct(eProduct);
            } else
                logger.warn("Given eProductPk is empty. Cannot show detail.");
        } catch (PersistenceException e) {
            logger.error(String.format(Locale.ENGLISH, "No eProduct found to display detail for eProductPk: %s", eProductPkStr), e);
        }
    }

    protected void handleRequestDetailCourse(String urlString) {
        // Shows the side pop for a course or an issue product. If both are given, the course wins.
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String coursePkStr = parameters.get("course");
        String issuePkStr = parameters.get("issue");

        // Fall back to the value parameter if neither course nor issue is given
        if (StringUtils.isEmpty(issuePkStr) && StringUtils.isEmpty(coursePkStr) && parameters.containsKey("value")) {
            String valueStr = parameters.get("value", "");

            if (StringUtils.isNotBlank(valueStr) && valueStr.startsWith("ebook")) {
                coursePkStr = parameters.get("value", "").replace("ebook", "");
            } else if (StringUtils.isNotBlank(valueStr)) {
                issuePkStr = valueStr;
            } else {
                logger.warn("No course, issue or value received in urlString: " + urlString);
                return;
            }
        }

        removeAllMessageBoxes();
        try {

            if (StringUtils.isNotBlank(coursePkStr)) {
                final ILPCourseProduct courseProduct = ILPCourseManager.instance().fetchCourseProductWithPk(StringHelper.parseInt(coursePkStr));
                if (courseProduct == null) {
                    logger.warn("No course product found to display detail for coursePk: " + coursePkStr);
                    return;
                }
                ILPBookTypes.ContentState contentState = courseProduct.getEProduct().getContentStateEnum();

                // A course whose content is not loaded or is undefined can only appear in the
                // all-eBooks list. The profile is therefore switched to the product's mandant and
                // that list is shown; loaded content shows my eBooks. The side pop then opens on
                // its own thread.
                if (contentState == ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED || contentState == ILPBookTypes.ContentState.CONTENT_STATE_UNDEFINED) {
                    ILPMandant mandant = courseProduct.getEProduct().getMandantConfig().getMandant();
                    ILPProfileManager.instance().getCurrentProfile().setCurrentMandant(mandant);
                    showAllEProducts();
                } else {
                    showMyEProducts();
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        injectSidePopCourseProduct(courseProduct);
                    }
                }).start();
            } else if (StringUtils.isNotBlank(issuePkStr)) {
                // The issue product is fetched on this thread; only building and showing the side
                // pop move to a new thread.
                final ILPIssueProduct issueProduct = ILPCourseManager.instance().fetchIssueProductWithPk(StringHelper.parseInt(issuePkStr));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        injectSidePopIssueProduct(issueProduct);
                    }
                }).start();
            }
        } catch (PersistenceException e) {
            logger.error(String.format(Locale.ENGLISH, "No course found to display detail for coursePk: %s or issuePk: %s", coursePkStr, issuePkStr), e);
        }
    }

    public void loadAndSyncCatalog(ILPCourseProduct product) {
        ILPInitializer.instance().syncResourcesOfCourseProduct_progressIndicator(product, null, true);
    }

    /**
     * Thin wrapper so the detail dispatcher and showAllEProducts share one mandant side pop.
     */
    private void handleRequestDetailMandantSelection() {
        injectSidePopMandantSelection();
    }

    private void handleRequestDetailLms() {
        removeAllMessageBoxes();
        // Message boxes from the previous page are removed before the LMS page replaces the
        // content.
        final String html = getMainLmsHtml();

        getWebView().setText(html);
    }

    /**
     * Public entry for the activation code page.
     */
    public void showActivateCouponView() {
        handleRequestDetailActivationCode();
    }

    private void handleRequestDetailActivationCode() {
        String html;

        removeAllMessageBoxes();
        html = getHtmlBuilder().getMainActivationCode();

        getWebView().setText(html);
    }

    /**
     * Switches the current mandant named by the "mandant" parameter. A mandant that is not fully
     * installed is installed first, which needs the network; without a network the method returns
     * and nothing changes. An install exception is logged and the switch still happens, then
     * filters are reset and all eBooks are shown.
     */
    private void handleRequestSelectMandant(String urlString) {

        Map<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String mandantId = parameters.get("mandant");
        ILPMandant mandant = ILPProfileManager.instance().getCurrentProfile().getMandantWithId(mandantId);

        if (!mandant.isFullyInstalled()) {
            try {
                if (checkForNetwork()) {
                    showOverlayProcessing(LocalizedString.getInstance().lookup("portalV2.label.processing.installMandant"));

                    mandant.install();
                } else {
                    return;
                }
            } catch (Exception e) {
                logger.error("Could not install mandand: " + mandantId, e);
            } finally {
                hideOverlayProcessing();
            }
        }

        ILPInitializer.instance().changeMandant(mandant);
        initFilters();
        showAllEProducts();

    }

    /**
     * Renders the profile management page with the given tab and confirmation flags straight into
     * the web view.
     */
    public void showManageProfile(Boolean isProfileTab, Boolean confirmDeleteProfile, Boolean overrideProfile) {

        logger.info("Show manage profile html");

        String html = getHtmlBuilder().getMainManageProfile(isProfileTab, confirmDeleteProfile, overrideProfile);

        getWebView().setText(html);
    }

    private void handleRequestDetailEditProfile(String urlString) {
        // A missing id becomes an empty string before the profile lookup.
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String profileId = parameters.get("id", "");
        ILPProfile profile = ILPProfileManager.instance().fetchProfile(profileId);

        logger.info("Show edit profile html for profileId: " + profileId);
        String html = getHtmlBuilder().getMainEditProfile(profile);
        getWebView().setText(html);
    }

    /**
     * Full account refresh. It waits for running synchronization and database work to finish; if
     * either wait fails, it aborts and notifies an active refresh-licenses wizard action. It then
     * rebuilds database indices, reconciles states, forces a configuration sync and refreshes user
     * and licenses. The outcome goes either to the wizard action or to a portal message box, never
     * both.
     */
    public void handleRequestRefreshAccount() {
        logger.info("Refresh user account started");

        ILPRefreshLicensesAction refreshAction = null;
        if (ILPWizardActionFactory.instance().isRefreshLicensesActionActive()) {
            refreshAction = (ILPRefreshLicensesAction) ILPWizardActionFactory.instance().getCurrentAction();
        }

        try {

            // Same waiting arguments for synchronization and database operations; a false result
            // means the wait did not end.
            if (!checkForRunningSynchronization(180, 10)) {
                if (refreshAction != null) {
                    refreshAction.handleFailedLicenseRefresh();
                }
                return;
            }

            if (!checkForRunningDBOperations(180, 10)) {
                if (refreshAction != null) {
                    refreshAction.handleFailedLicenseRefresh();
                }
                return;
            }

            removeAllMessageBoxes();

            showOverlayProcessing(LocalizedString.getInstance().lookup("label.diagnosis.database"));
            ILPInitializer.instance().createDatabaseIndices();
            ILPInitializer.instance().reconcileDatabaseStates(true);

            showOverlayProcessing(LocalizedString.getInstance().lookup("label.diagnosis.catalog.update"));
            new ILPConfigurationManager().synchronizeConfigurationFiles(true, true, true);

            showOverlayProcessing(LocalizedString.getInstance().lookup("label.diagnosis.userLicense.update"));

            // Effectively final copy for the callback
            final ILPRefreshLicensesAction wizardRefreshLicensesAction = refreshAction;
            new IAUserManager().updateUserAndLicensesSynch(true, new IAUserManager.OnUpdateUserProfileCallback() {
                @Override
                public void onSuccess() {
                    showOverlayProcessing(LocalizedString.getInstance().lookup("label.progress.synchronizing"));

                    // Init cloud and services
                    ILPInitializer.instance().initializeCloudServices();
                    ILPInitializer.instance().initializeSharingAndSynchronizeGroups();

                    try {
                        ILPBookRegistry.instance().getCloudService().updateCoursesProductsWithCloudDataAsynch();
                    } catch (Exception e) {
                        logger.error("Could not updateCoursesProductsWithCloudData", e);
                    }

                    // The success box is shown only outside the wizard, which reports success
                    // through its own callback below.
                    if (wizardRefreshLicensesAction == null) {
                        // Show sucess message
                        injectMessageBoxTitleCode_textCode_state_target("portalV2.text.messageBox.userRefresh.success.title", "portalV2.text.messageBox.userRefresh.success", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                    }

                    hideOverlayProcessing();
                    logger.info("Refresh user account finished");

                    if (wizardRefreshLicensesAction != null) {
                        wizardRefreshLicensesAction.handleSucessfulLicenseRefresh();
                    }

                }

                @Override
                public void onFailure(ILPAuthenticationResult result) {
                    if (wizardRefreshLicensesAction == null) {
                        injectMessageBoxTitleCode_textCode_state_target("portalV2.text.messageBox.userUpdate.failed.title", "portalV2.text.messageBox.userUpdate.failed", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
                    }

                    hideOverlayProcessing();

                    if (wizardRefreshLicensesAction != null) {
                        wizardRefreshLicensesAction.handleFailedLicenseRefresh();
                    }

                }
            });
        } catch (Exception e) {
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.internalError");
            Helper.logActionText_withException("Could not handleRequestRefreshAccount", e);
            hideOverlayProcessing();

            if (refreshAction != null) {
                refreshAction.handleFailedLicenseRefresh();
            }

        }

    }

    @Override
    protected void finalizeRequestActivateCoupon() {
        // The state change is not saved here, unlike handleRequestExitLogin.
        ILPProfileManager.instance().getCurrentProfile().setProfileState(ProfileState.PROFILE_STATE_RUNNING);

        showMyEProducts();
    }

    /**
     * Answers the cloud activation prompt. It needs a network and a free running flag, then marks
     * itself running. activate=true activates the cloud and shows my eBooks; any other value
     * records the "activateCloud" message as acknowledged, so the prompt is treated as dismissed.
     */
    private void handleRequestActivateCloud(String prunedUrlString) {
        try {
            if (!checkForNetwork() || checkForAlreadyRunning()) {
                logger.warn("Tried to handleRequestActivateCloud, but no network or already running handling.");
                return;
            }

            startRunning();

            ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
            String cloudActive = parameters.get("activate", "false");

            if (ConverterUtil.convertToBoolean_defaultValue(cloudActive, false)) {
                doActivateCloud();

                showMyEProducts();
                return;
            }

            // Memorize hide forever
            if (!ConverterUtil.convertToBoolean_defaultValue(cloudActive, false)) {
                ILPSettingsHelper.instance().setUserMessageWithKeyAcknowledged("activateCloud", true);
            }
        } catch (Exception e) {
            logger.error("Could not handleRequestActivateCloud", e);
        } finally {
            hideOverlayProcessing();
            finishRunning();
        }
    }

    private void handleRequestInjectFreeAvailableCourses() {
        try {
            // No free, not-yet-loaded products gives a warning box targeted at the main area
            // instead of injecting items.
            List<ILPEProduct> availableEProducts = ILPCourseManager.instance().fetchAllEProductsForFreeAndNotLoaded(null);

            if (availableEProducts.size() < 1) {
                injectMessageBox(new ILPWebV2BoxMessage(LocalizedString.getInstance().lookup("portalV2.message.noFreeAvailableCoursesFound.title"), LocalizedString.getInstance().lookup("portalV2.message.noFreeAvailableCoursesFound"), WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_MAIN, true));
                return;
            }

            // List view injects list rows and any other presentation injects cover items, both
            // into the "freeAvailableCourses" container, on the UI thread.
            if (ILPSettingsHelper.instance().getPortalV2EBooksPresentationType().equals(PortalV2PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
                final String htmlInjection = getHtmlBuilder().getListItemsForMyEProducts(availableEProducts);
                ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        getWebView().injectListItems(htmlInjection, "freeAvailableCourses");
                    }
                });
            } else {
                final String htmlInjection = getHtmlBuilder().getCoverItemsForEProducts(availableEProducts);
                ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        getWebView().injectCoverItems(htmlInjection, "freeAvailableCourses");
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Could not get courses for injectFreeAvailableCourses", e);
        }
    }

    private void handleRequestView(String urlString) {
        // The navigation type is always stored. The presentation type is stored only when given,
        // so an empty value keeps the current view. Only my eBooks and all eBooks render a page;
        // other types just update the setting.
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String navigationType = parameters.get("navigationType", "");
        String presentationType = parameters.get("presentationType", "");

        PortalV2NavigationType navType = PortalV2NavigationType.get(navigationType);
        ILPSettingsHelper.instance().setPortalV2NavigationType(navType);
        
        if (!StringHelper.isEmpty(presentationType)) {
            ILPSettingsHelper.instance().setPortalV2EBooksPresentationType(PortalV2PresentationType.get(presentationType));
        }

        if (navType.equals(PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS)) {
            showMyEProducts();
        } else if (PortalV2NavigationType.get(navigationType).equals(PortalV2NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS)) {
            showAllEProducts();
        }
    }

    // Filter
    protected void handleRequestFilterClassification(String urlString, ClassificationType classificationType) {
        // An empty value clears the category or location selection; otherwise the classification
        // is looked up by key. The product list and filter dropdowns are then re-injected with the
        // new selection.
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String classificationKey = parameters.get("value");

        try {
            if (StringHelper.isEmpty(classificationKey)) {
                if (classificationType == ClassificationType.CLASSIFICATION_TYPE_CATEGORY) {
                    setSelectedCategory(null);
                } else if (classificationType == ClassificationType.CLASSIFICATION_TYPE_LOCATION) {
                    setSelectedLocation(null);
                }
            } else {
                ILPClassification classification = ILPCourseManager.instance().fetchClassificationWithKey(classificationKey);
                if (classificationType == ClassificationType.CLASSIFICATION_TYPE_CATEGORY) {
                    setSelectedCategory(classification);
                } else if (classificationType == ClassificationType.CLASSIFICATION_TYPE_LOCATION) {
                    setSelectedLocation(classification);
                }
            }
            injectReplaceEProducts();
        } catch (PersistenceException e) {
            logger.error("Could not fetch classification with key: " + classificationKey, e);
        }
    }

    protected void handleRequestFilterEdition(String urlString) {
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String editionFilterKey = parameters.get("value");

        // An empty value clears the edition filter. An unknown key makes valueOf throw
        // IllegalArgumentException, which the request callback's catch logs.
        if (StringHelper.isEmpty(editionFilterKey)) {
            setSelectedEdition(null);
        } else {
            setSelectedEdition(PortalV2EditionFilter.valueOf(editionFilterKey));
        }

        injectReplaceEProducts();
    }

    protected void handleRequestFilterReload(String urlString) {
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String showDemoEProducts = parameters.get("showDemoEProducts");
        // Demo products are included only for a showDemoEProducts value of "true" in any letter
        // case; anything else, including absence, turns them off.
        alsoShowFreeEProductsInMyEbooks = !StringHelper.isEmpty(showDemoEProducts) && showDemoEProducts.toLowerCase().equals("true"); 
        showMyEProducts();
    }

    /**
     * A blank language resets everything through showMyEProducts, which also clears the language.
     * A real language clears category and location, because those options depend on the language,
     * and re-injects the list.
     */
    private void handleRequestFilterLanguage(String urlString) {
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        String languageCode = parameters.get("value");
        setSelectedLanguageCode(languageCode);

        if (StringHelper.isBlank(languageCode)) {
            showMyEProducts();
        } else {
            setSelectedCategory(null);
            setSelectedLocation(null);
            injectReplaceEProducts();
        }
    }

    private void handleRequestGoBackTo() {
        showMyEProducts();
    }

    /**
     * Ends a login or registration flow: the profile becomes running, is saved, and my eBooks are
     * shown.
     */
    @Override
    protected void handleRequestExitLogin() {
        ILPProfileManager.instance().getCurrentProfile().setProfileState(ProfileState.PROFILE_STATE_RUNNING);
        ILPProfileManager.instance().saveCurrentProfile();

        showMyEProducts();
    }

    private void handleRequestUserProperty(String navigationURLString) {
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(navigationURLString);
        String propertyType = parameters.get("propertyType", "");
        // Only sort properties are handled; other or missing property types are ignored.
        if (StringHelper.isEmpty(propertyType) || !propertyType.equalsIgnoreCase("sort")) {
            return;
        }

        PortalV2NavigationType navigationType = PortalV2NavigationType.get(parameters.get("navigationType", ""));
        String sortCriteriaCode = parameters.get("criteria", "");
        PortalV2SortType selectedCriteria = PortalV2SortType.get(sortCriteriaCode);
        // The order defaults to "desc". Both criteria and order are stored for the named list, and
        // only when a criteria code is present. Other navigation types store nothing.
        String sortOrderCode = parameters.get("order", "desc");
        PortalV2SortType selectedOrder = PortalV2SortType.get(sortOrderCode);
        if (!StringHelper.isEmpty(sortCriteriaCode) && navigationType == PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS) {
            ILPSettingsHelper.instance().setPortalV2MyEBooksSortCriteria(selectedCriteria);
            ILPSettingsHelper.instance().setPortalV2MyEBooksSortOrder(selectedOrder);
        } else if (!StringHelper.isEmpty(sortCriteriaCode) && navigationType == PortalV2NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS) {
            ILPSettingsHelper.instance().setPortalV2AllEBooksSortCriteria(selectedCriteria);
            ILPSettingsHelper.instance().setPortalV2AllEBooksSortOrder(PortalV2SortType.get(sortOrderCode));
        }
    }

    /**
     * Stores LMS credentials for the agent named in the URL. Without an agent id a failure box is
     * shown and the page stays. Otherwise username and password are stored on the profile, the
     * keychain is persisted, that agent becomes current and a success message is queued. An
     * IOException injects a failure box instead. Both of those paths finish on the account
     * overview.
     */
    protected void handleRequestSaveLmsCredentials(String navigationURLString) {
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(navigationURLString);
        String username = parameters.get("lmsUsername", "");
        String password = parameters.get("lmsPassword", "");
        String agentId = parameters.get("agent", "");
        
        if (StringHelper.isEmpty(agentId)) {
            injectMessageBoxTitleCode_textCode_state_target("webV2.save.fail", "portalV2.message.saveLmsCredentials.fail", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            return;
        } else {
            try {
                ILPProfileManager.instance().getCurrentProfile().setLmsUsernameForAgentId(username, agentId);
                ILPProfileManager.instance().getCurrentProfile().setLmsPasswordForAgentId(password, agentId);
                ILPBookRegistry.instance().getProfileKeychain().store();
                
                ILPAgent currentAgent = ILPProfileManager.instance().getCurrentProfile().currentMandant().agentWithId(agentId);
                ILPProfileManager.instance().getCurrentProfile().setCurrentAgent(currentAgent);
                
                addPreparedBoxMessageTitleCode_textCode_state("webV2.save.success", "portalV2.message.saveLmsCredentials.success", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
            } catch (IOException e) {
                logger.error("Could not save LMSCredentials. ", e);
                injectMessageBoxTitleCode_textCode_state_target("webV2.save.fail", "portalV2.message.saveLmsCredentials.fail", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            }
        }
        
        showUserAccountOverview();
    }

    private String getMainLmsHtml() {
        // Builds the LMS page from the current mandant's agents and the profile's current agent.
        ForeignCollection<ILPAgent> agents = ILPProfileManager.instance().getCurrentProfile().currentMandant().getAgents();
        ILPAgent currentAgent = ILPProfileManager.instance().getCurrentProfile().currentAgent();

        String html = getHtmlBuilder().getMainLms(agents, currentAgent);
        return html;
    }

    // Select eProducts
    public void showMyEProducts() {
        // Without valid authentication the login page is shown. A login failure message with a
        // logout command is queued first, unless the profile is still the initial one.
        if (!ILPBookRegistry.instance().getAuthenticationService().ensureAuthentication()) {
            if (!ILPProfileManager.isInitialProfileActive()) {
                ILPWebV2BoxMessage message = new ILPWebV2BoxMessage("", LocalizedString.getInstance().lookup("portalV2.label.welcome.loginFailure"), WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, false);
                message.addCommand(new ILPWebV2BoxMessageCommand("logout", LocalizedString.getInstance().lookup("label.logout")));
                addPreparedBoxMessage(message);
            }
            showLogin();
            return;
        }

        // Reset only on manual search
        setSelectedLanguageCode(null);

        ILPBaseRegistry.instance().getViewHelper().showNativeLoadingOverlay("loading.overlay.my.ebooks");
        setSelectedCategory(null);
        setSelectedEdition(null);

        showMyEProducts(true, true, true);
    }

    /**
     * Builds the my-eBooks page. Licensed products are sorted into install and update candidates,
     * which feed the install and update box messages. The list is bundled by edition and
     * presentation, and child products are replaced by their parent course. pageLoaded is reset
     * before the new HTML is set, so waiters wait for the next "loaded" signal.
     */
    private void showMyEProducts(boolean showInstall, boolean showUpdate, boolean showOther) {
        List<ILPEProduct> eProductsForInstall = new ArrayList<ILPEProduct>();
        List<ILPEProduct> eProductsForUpdate = new ArrayList<ILPEProduct>();
        List<ILPEProduct> eProductsWithMigratables = new ArrayList<ILPEProduct>();

        PortalV2PresentationType presentationType = ILPSettingsHelper.instance().getPortalV2EBooksPresentationType();

        // Fetch and determine correct content form
        List<ILPEProduct> eProducts = getMyLicensedEProducts();
        for (ILPEProduct eProduct : eProducts) {
            try {
                // An exception for one product is logged and only that product is skipped from the
                // message candidates.
                PortalV2EProductState eproductState = getEProductState(eProduct, false);

                // Skip eProducts without license
                if (eProduct.determineLicense() == null) {
                    continue;
                }

                // Products ready to install or incompletely installed become install candidates,
                // except when migratable data exists, in which case they are collected separately.
                // A restricted license policy also keeps them out of the automatic install offer.
                if (eproductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_READY_TO_INSTALL) || eproductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_INSTALL_INCOMPLETE)) {

                    // Collect migratable
                    if (canBeInstalledWithMigratableData(eProduct)) {
                        eProductsWithMigratables.add(eProduct);
                    } else {
                        // If the eProducts can't be installed automatically then continue
                        if (eProduct.determineLicense().getLicensePolicyEnum() == ILPLicense.LicensePolicy.LICENSE_POLICY_RESTRICTED) {
                            continue;
                        }

                        eProductsForInstall.add(eProduct);
                    }
                } else if (eproductState.equals(PortalV2EProductState.PORTAL_EPRODUCT_STATE_UPDATE_AVAILABLE)) {
                    // Only provide automatic install and update for listed eProducts
                    eProductsForUpdate.add(eProduct);
                }
            } catch (Exception e) {
                logger.error("Could not add eProduct: " + eProduct, e);
            }
        }

        // Display messages
        prepareMessageEProductsToInstall(eProductsForInstall, showInstall);
        prepareMessageEProductsToUpdate(eProductsForUpdate, showUpdate);

        List<ILPEProduct> bundleEProducts = filterEProductsToBundle(eProducts, PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS, presentationType);

        // Create Parents
        Set<ILPEProduct> parentEProducts = new HashSet<ILPEProduct>();

        // Non-course products of courses that are not issue based are removed. Their course's own
        // eProduct is added back once, and only if that course has topics or exercises loaded. For
        // example, two topic products of one such course with loaded topics become a single entry
        // for the course.
        for (Iterator<ILPEProduct> iterator = bundleEProducts.iterator(); iterator.hasNext(); ) {
            ILPEProduct eProduct = iterator.next();
            if (eProduct.isCourseProduct()) {
                // Do nothing
                continue;
            }

            if (eProduct.determineCourseProduct() == null || eProduct.determineCourseProduct().isIssueBased()) {
                continue;
            }

            // Replace by the parent course if its content is installed
            iterator.remove();

            ILPCourseProduct courseProduct = eProduct.determineCourseProduct();
            if (ILPBookHelper.hasCourseTopicsOrExercisesLoaded(courseProduct.getCourse()))
                parentEProducts.add(courseProduct.getEProduct());
        }
        bundleEProducts.addAll(parentEProducts);

        // Always show eproducts with license
        final String html = getHtmlBuilder().getMyEProducts(bundleEProducts, presentationType);
        // Cleared before the new page is set so callers of waitForPageIsLoaded see this page's
        // "loaded" and not the previous one's.
        pageLoaded = false;
        setProcessing(false);

        browserDelegate.willStartLoadingPage();

        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setText(html);
                ILPBaseRegistry.instance().getViewHelper().hideNativeLoadingOverlay();
            }
        });
    }

    /**
     * Queues the install offer for my eBooks. The title uses the single or plural key with the
     * count. Up to three commands call installAll with comma-joined pks: the newest editions,
     * products touched in the cloud, and all. A subset command is added only when non-empty and
     * smaller than the full set. For example, 5 candidates with 2 newest and 5 touched give
     * "newest (2)" and "all (5)".
     */
    private void prepareMessageEProductsToInstall(List<ILPEProduct> eProductsForInstall, boolean showInstall) {
        if (showInstall && eProductsForInstall.size() > 0) {

            int size = eProductsForInstall.size();
            String title = "";
            if (size == 1) {
                title += LocalizedString.getInstance().lookup("portalV2.message.readyTo.course");
            } else if (eProductsForInstall.size() > 1) {
                title += LocalizedString.getInstance().lookup("portalV2.message.readyTo.courses", eProductsForInstall.size());
            }

            List<ILPEProduct> eProductsMoreRecent = ILPCourseManager.instance().filterEProductsByLastEdition(eProductsForInstall);
            List<ILPEProduct> eProductsCloudActive = ILPCourseManager.instance().filterEProductsByCloudData(eProductsForInstall);

            String pkList = getEProductPksString(eProductsForInstall);
            String pkListMoreRecent = getEProductPksString(eProductsMoreRecent);
            String pkListCloudActive = getEProductPksString(eProductsCloudActive);

            String commandInstallAll = String.format(Locale.ENGLISH, "installAll?eProducts=%s", pkList);
            String commandInstallMoreRecent = String.format(Locale.ENGLISH, "installAll?eProducts=%s", pkListMoreRecent);
            String commandInstallCloudActive = String.format(Locale.ENGLISH, "installAll?eProducts=%s", pkListCloudActive);

            ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(title, "", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);

            if (eProductsMoreRecent.size() > 0 && eProductsMoreRecent.size() != eProductsForInstall.size()) {
                boxMessage.addCommand(new ILPWebV2BoxMessageCommand(commandInstallMoreRecent, LocalizedString.getInstance().lookup("portalV2.label.installNewest") + " (" + eProductsMoreRecent.size() + ")"));
            }

            if (eProductsCloudActive.size() > 0 && eProductsCloudActive.size() != eProductsForInstall.size()) {
                boxMessage.addCommand(new ILPWebV2BoxMessageCommand(commandInstallCloudActive, LocalizedString.getInstance().lookup("portalV2.label.installTouched") + " (" + eProductsCloudActive.size() + ")"));
            }

            if (eProductsForInstall.size() > 0) {
                boxMessage.addCommand(new ILPWebV2BoxMessageCommand(commandInstallAll, LocalizedString.getInstance().lookup("portalV2.label.installAll") + " (" + eProductsForInstall.size() + ")"));
            }

            addPreparedBoxMessage(boxMessage);
        }
    }

    /**
     * Queues one info box whose command runs updateAll with the pks of every product that has an
     * update.
     */
    private void prepareMessageEProductsToUpdate(List<ILPEProduct> eProductsForUpdate, boolean showUpdate) {
        if (showUpdate && eProductsForUpdate.size() > 0) {
            int size = eProductsForUpdate.size();
            String title = "";
            if (size == 1) {
                title += LocalizedString.getInstance().lookup("portalV2.message.readyTo.course");
            } else if (eProductsForUpdate.size() > 1) {
                title += LocalizedString.getInstance().lookup("portalV2.message.readyTo.courses", eProductsForUpdate.size());
            }

            String pkList = getEProductPksString(eProductsForUpdate);
            String commandUpdateAll = String.format(Locale.ENGLISH, "updateAll?eProducts=%s", pkList);

            ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(title, "", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
            boxMessage.addCommand(new ILPWebV2BoxMessageCommand(commandUpdateAll, LocalizedString.getInstance().lookup("portalV2.label.updateAll")));
            addPreparedBoxMessage(boxMessage);
        }
    }

    private void prepareMessageEProductsWithMigratables(List<ILPEProduct> eProductsWithMigratables, boolean showOther) {
        if (showOther && eProductsWithMigratables.size() > 0) {
            int size = eProductsWithMigratables.size();
            String title = "";
            if (size == 1) {
                title += LocalizedString.getInstance().lookup("portalV2.message.readyTo.course");
            } else if (eProductsWithMigratables.size() > 1) {
                title += LocalizedString.getInstance().lookup("portalV2.message.readyTo.courses", eProductsWithMigratables.size());
            }

            StringBuffer text = new StringBuffer(50);

            for (ILPEProduct eProduct : eProductsWithMigratables) {
                text.append(eProduct.getTitle());

                if (eProduct.isCourseProduct()) {
                    text.append(", " + eProduct.getCourseProduct().getCourse().getPrintCodeOrEdition());
                }

                text.append("<br>");
            }

            ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(title, text.toString(), WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
            addPreparedBoxMessage(boxMessage);
        }
    }

    /**
     * Fetches eProducts having a license
     */
    protected List<ILPEProduct> getMyLicensedEProducts() {
        // Errors yield an empty list, so callers render an empty page rather than failing.
        List<ILPEProduct> eProducts = new ArrayList<ILPEProduct>();
        try {
            eProducts = ILPCourseManager.instance().fetchAllEProductsHavingLicense();
        } catch (Exception e) {
            logger.error("Could not fetch eProducts with license.", e);
        }

        return eProducts;
    }

    /**
     * Creates a string formated list of eProduct pks
     */
    private String getEProductPksString(List<ILPEProduct> eProducts) {
        // Joins pks with a trailing comma and then cuts before the last comma, so products with
        // pks 3, 5 and 9 become "3,5,9".
        Iterator<ILPEProduct> productIterator = eProducts.iterator();
        String string = "";
        while (productIterator.hasNext()) {
            ILPEProduct eProduct = productIterator.next();
            string += eProduct.getPk() + ",";
        }
        return StringHelper.extractLeadingString_beforeLast(string, ",");
    }

    /**
     * Builds the all-eBooks page for the current mandant, using the current category and language
     * selection with the edition filter reset. With no products and mandant selection supported,
     * the mandant side pop is shown instead. A mandant that is not fully installed is installed
     * first and the list fetched again.
     */
    public void showAllEProducts() {
        if (!ILPBookRegistry.instance().getAuthenticationService().ensureAuthentication()) {
            showLogin();
            return;
        }

        try {
            setSelectedEdition(null);

            ILPMandant mandantConfig = ILPProfileManager.instance().getCurrentProfile().currentMandant();

            PortalV2PresentationType presentationType = ILPSettingsHelper.instance().getPortalV2EBooksPresentationType();
            // No mandant configuration means nothing can be listed; the user gets a notice and no
            // page is set.
            if (mandantConfig == null) {
                logger.error("No mandant config configured");
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.environmentConfig.error");
            } else {
                ILPBaseRegistry.instance().getViewHelper().showNativeLoadingOverlay("loading.overlay.all.ebooks");

                if (StringUtils.isEmpty(getSelectedLanguageCode()))
                    initLanguageCode();

                List<ILPEProduct> fetchedEProducts = getEProductsForShowAllProducts(mandantConfig, presentationType);

                if (fetchedEProducts.size() == 0 && isSupportingMandantSelection()) {
                    // All Ebooks empty and support mandant selection - show selection screen
                    injectSidePopMandantSelection();
                } else {

                    if (!mandantConfig.isFullyInstalled()) {
                        showOverlayProcessing(LocalizedString.getInstance().lookup("label.product.catalog.update"));

                        try {
                            mandantConfig.install();
                        } catch (Exception e) {
                            logger.error("Could not install mandant: " + mandantConfig.getMandantIdentifier(), e);
                        } finally {
                            hideOverlayProcessing();
                        }

                        // Refresh content
                        fetchedEProducts = getEProductsForShowAllProducts(mandantConfig, presentationType);

                        hideOverlayProcessing();
                    }

                    final String html = getHtmlBuilder().getAllEProducts(fetchedEProducts, mandantConfig, presentationType);

                    pageLoaded = false;

                    browserDelegate.willStartLoadingPage();

                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getWebView().setText(html);
                            ILPBaseRegistry.instance().getViewHelper().hideNativeLoadingOverlay();
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.error("Could not load courses for allEBooks", e);
        } finally {
            ILPBaseRegistry.instance().getViewHelper().hideNativeLoadingOverlay();
        }

    }

    /**
     * Fetches by selected category, selected language and mandant, then applies the all-eBooks
     * edition bundling.
     */
    protected List<ILPEProduct> getEProductsForShowAllProducts(ILPMandant mandantConfig, PortalV2PresentationType presentationType) throws PersistenceException {
        return filterEProductsToBundle(doFetchEProductsWithSpecificOrder(getSelectedCategory(), getSelectedLanguageCode(), mandantConfig.getMandantIdentifier()), PortalV2NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS, presentationType);
    }

    /**
     * Picks which editions to show. An explicit ALL edition filter returns the input unchanged,
     * and ALLREADY_USED keeps products with cloud data. Otherwise my eBooks keeps the last edition
     * per course with the loaded flag false for cover and true for list view, and all eBooks keeps
     * the last edition. Any other navigation type returns the input as is.
     */
    private List<ILPEProduct> filterEProductsToBundle(List<ILPEProduct> eProductsToBundle, PortalV2NavigationType navigationType, PortalV2PresentationType presentationType) {
        List<ILPEProduct> eProductsForListAndCover = eProductsToBundle;

        PortalV2EditionFilter selectedEdition = getSelectedEdition();
        // Filter by edition
        if (selectedEdition != null) {
            if (selectedEdition == PortalV2EditionFilter.PORTAL_EDITION_FILTER_ALL) {
                return eProductsToBundle;
            } else if (selectedEdition == PortalV2EditionFilter.PORTAL_EDITION_FILTER_ALLREADY_USED) {
                return ILPCourseManager.instance().filterEProductsByCloudData(eProductsToBundle);
            }
        }

        // Otherwise filter by latest edition, only one edition of each course is shown
        if (navigationType == PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS) {
            if (presentationType == PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW) {
                eProductsForListAndCover = ILPCourseManager.instance().filterEProductsByLastEdition_andAllLoaded(eProductsToBundle, false);
            } else if (presentationType == PortalV2PresentationType.PORTAL_PRESENTATION_LIST_VIEW) {
                eProductsForListAndCover = ILPCourseManager.instance().filterEProductsByLastEdition_andAllLoaded(eProductsToBundle, true);
            }
        } else if (navigationType == PortalV2NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS) {
            eProductsForListAndCover = ILPCourseManager.instance().filterEProductsByLastEdition(eProductsToBundle);
        }
        return eProductsForListAndCover;
    }

    public List<ILPEProduct> filterEProductsWithCriteria(List<ILPEProduct> result) {
        return filterEProductsWithCriteria(result, true, true, true);
    }

    /**
     * Keeps a product only if it passes every enabled test. otherLanguage is true when the product
     * passes the language test: no language selected, no language on the product, or equal codes.
     * For example, with category X selected, a product without X is dropped. If an exception
     * interrupts the checks, the flags not yet set stay false and the product is dropped.
     */
    public List<ILPEProduct> filterEProductsWithCriteria(List<ILPEProduct> result, boolean considerCategory, boolean considerLocation, boolean considerLanguage) {
        List<ILPEProduct> filteredEProducts = new ArrayList<ILPEProduct>();
        for (ILPEProduct eProduct : result) {
            boolean otherLanguage = false;
            boolean hasCategory = false;
            boolean hasLocation = false;
            try {
                if (considerCategory && getSelectedCategory() != null && !eProduct.hasClassification(getSelectedCategory())) {
                    hasCategory = false;
                } else {
                    hasCategory = true;
                }

                if (considerLocation && getSelectedLocation() != null && !eProduct.hasClassification(getSelectedLocation())) {
                    hasLocation = false;
                } else {
                    hasLocation = true;
                }

                if (considerLanguage && !StringHelper.isEmpty(getSelectedLanguageCode()) && !StringHelper.isEmpty(eProduct.getLanguageCode()) && !eProduct.getLanguageCode().equals(getSelectedLanguageCode())) {
                    otherLanguage = false;
                } else {
                    otherLanguage = true;
                }
            } catch (Exception e) {
                logger.error("Could not determine language code of eProduct: " + eProduct, e);
            }
            if (hasCategory && hasLocation && otherLanguage) {
                filteredEProducts.add(eProduct);
            }
        }
        return filteredEProducts;
    }

    public void webViewDidFinishLoad(UIWebViewPortalV2 loadedWebView) {

        // Logging is enabled on the controller's own web view field, not on the passed view, and
        // never on Android.
        if (!SystemHelper.isAndroidSystem()) {
            webView.enableLogger(true);
        }
    }

    /**
     * Parses a comma-separated pk list through the course manager; the initial empty list is
     * replaced by that result.
     */
    private List<ILPIssueProduct> getSelectedIssuesFromURLParameter(String eProductPks) {
        List<ILPIssueProduct> issueProducts = new ArrayList<ILPIssueProduct>();
        issueProducts = ILPCourseManager.instance().issueProductsFromPKList(eProductPks);

        return issueProducts;
    }

    private List<ILPCourseProduct> getSelectedCoursesFromURLParameter(String eProductPks) {
        List<ILPCourseProduct> courseProducts = new ArrayList<ILPCourseProduct>();
        courseProducts = ILPCourseManager.instance().courseProductsFromPKList(eProductPks);

        return courseProducts;
    }

    private List<ILPEProduct> getSelectedEProductsFromURLParameter(String eProductPks) {
        List<ILPEProduct> eProducts = new ArrayList<ILPEProduct>();
        eProducts = ILPCourseManager.instance().eProductsFromPKList(eProductPks);
        // Sorted by the products' natural ordering, so every handler processes a selection in a
        // stable order regardless of the order in the URL.
        Collections.sort(eProducts);
        return eProducts;
    }

    private void showCompleteUserAndProfile() {
        removeAllMessageBoxes();

        final String html = getHtmlBuilder().getMainRegisterCompleteUserAndProfile();

        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setText(html);
            }
        });
    }

    /**
     * Entry for the download tab. Without an environment configuration a notice page is shown. A
     * logged-in profile still being created or linked completes user and profile, one in the
     * next-steps state sees the register next steps, and everyone else gets my eBooks.
     */
    public void navigateToDownload() {
        if (!getCurrentPortalTab().equals(PortalV2TabType.PORTAL_TAB_DOWNLOAD)) {
            setCurrentPortalTab(PortalV2TabType.PORTAL_TAB_DOWNLOAD);
        }

        if (!checkEnvironmentConfigLoaded()) {
            navigateToNoEnvironmentConfig();
            return;
        }

        // Required to avoid empty languages filter
        if (StringUtils.isBlank(getSelectedLanguageCode())) {
            initLanguageCode();
        }

        boolean loggedIn = ILPBookSettingsHelper.instance().isLoggedIn();
        if (loggedIn && (ILPProfileManager.instance().getCurrentProfile().getProfileState().equals(ProfileState.PROFILE_STATE_CREATING) || ILPProfileManager.instance().getCurrentProfile().getProfileState().equals(ProfileState.PROFILE_STATE_CREATING_LINK_ACCOUNT))) {
            showCompleteUserAndProfile();
        } else if (loggedIn && ILPProfileManager.instance().getCurrentProfile().getProfileState().equals(ProfileState.PROFILE_STATE_CREATING_NEXT_STEPS)) {
            showRegisterNextSteps();
        } else {
            showMyEProducts();
        }
    }

    // html injection of the course list

    protected void injectReplaceEProducts() {
        // Replaces the visible list in place after a filter change instead of reloading the page.
        // The product list honours every filter. The category and location dropdowns are rebuilt
        // from the language-only result, so they still offer options that the current category or
        // location would hide.
        List<ILPEProduct> eProductsForInjection = null;

        try {
            if (ILPSettingsHelper.instance().getPortalV2NavigationType().equals(PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS)) {
                eProductsForInjection = getMyLicensedEProducts();

                List<ILPEProduct> eProductsWithLanguage = filterEProductsWithCriteria(eProductsForInjection, false, false, true);

                List<ILPEProduct> eProductsForListAndCover = filterEProductsToBundle(filterEProductsWithCriteria(eProductsForInjection), PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS, ILPSettingsHelper.instance().getPortalV2EBooksPresentationType());

                if (ILPSettingsHelper.instance().getPortalV2EBooksPresentationType().equals(PortalV2PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
                    final String html = getHtmlBuilder().getListItemsForMyEProducts(eProductsForListAndCover);
                    getWebView().injectListItems(html, "replaceCourses");
                } else if (ILPSettingsHelper.instance().getPortalV2EBooksPresentationType().equals(PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
                    final String html = getHtmlBuilder().getCoverItemsForEProducts(eProductsForListAndCover);
                    getWebView().injectCoverItems(html, "replaceCourses");
                }
                eProductsForInjection = eProductsWithLanguage;

            } else if (ILPSettingsHelper.instance().getPortalV2NavigationType().equals(PortalV2NavigationType.PORTAL_NAVIGATION_ALL_EBOOKS)) {

                // For all eBooks the selected category and location are passed to the fetch as
                // classifications. The lists are injected on the calling thread.
                List<ILPClassification> classifications = new ArrayList<ILPClassification>(0);
                if (getSelectedCategory() != null) {
                    classifications.add(getSelectedCategory());
                }
                if (getSelectedLocation() != null) {
                    classifications.add(getSelectedLocation());
                }

                eProductsForInjection = ILPCourseManager.instance().fetchAllEProductsOfClassifications_languageCode_mandantId(classifications, getSelectedLanguageCode(), ILPProfileManager.instance().getCurrentProfile().currentMandantId());
                List<ILPEProduct> eProductsWithLanguage = filterEProductsWithCriteria(eProductsForInjection, false, false, true);

                if (ILPSettingsHelper.instance().getPortalV2EBooksPresentationType().equals(PortalV2PresentationType.PORTAL_PRESENTATION_LIST_VIEW)) {
                    final String html = getHtmlBuilder().getListItemsForAllEProducts(eProductsForInjection);
                    getWebView().injectListItems(html, "replaceCourses");
                } else if (ILPSettingsHelper.instance().getPortalV2EBooksPresentationType().equals(PortalV2PresentationType.PORTAL_PRESENTATION_COVER_VIEW)) {
                    final String html = getHtmlBuilder().getCoverItemsForEProducts(eProductsForInjection, false);
                    getWebView().injectCoverItems(html, "replaceCourses");
                }

                eProductsForInjection = eProductsWithLanguage;
            }

            injectReplaceCategoryFilter(eProductsForInjection);
            injectReplaceLocationFilter(eProductsForInjection);

        } catch (PersistenceException e) {
            logger.error("Could not fetch courses for inject replace courses.", e);
        }
    }

    /**
     * My eBooks offers only the categories present in the given products; all eBooks offers every
     * category of the current mandant. The dropdown element matched by the CSS class selector is
     * replaced.
     */
    protected void injectReplaceCategoryFilter(List<ILPEProduct> eProductsForInjection) {
        List<ILPClassification> classificationToFilter;

        if (ILPSettingsHelper.instance().getPortalV2NavigationType().equals(PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS)) {
            classificationToFilter = getAvailableClassificationsOfEProducts(eProductsForInjection, ClassificationType.CLASSIFICATION_TYPE_CATEGORY);
        } else {
            classificationToFilter = getAvailableClassificationsOfCurrentMandant(ClassificationType.CLASSIFICATION_TYPE_CATEGORY);
        }

        String html = getHtmlBuilder().getFilterDropdownCategory(classificationToFilter);
        getWebView().injectHtmlReplace(html, ".pjsDropdownCategory");
    }

    /**
     * Same as the category filter, for locations.
     */
    protected void injectReplaceLocationFilter(List<ILPEProduct> eProductsForInjection) {
        List<ILPClassification> classificationToFilter;

        if (ILPSettingsHelper.instance().getPortalV2NavigationType().equals(PortalV2NavigationType.PORTAL_NAVIGATION_MY_EBOOKS)) {
            classificationToFilter = getAvailableClassificationsOfEProducts(eProductsForInjection, ClassificationType.CLASSIFICATION_TYPE_LOCATION);
        } else {
            classificationToFilter = getAvailableClassificationsOfCurrentMandant(ClassificationType.CLASSIFICATION_TYPE_LOCATION);
        }

        String html = getHtmlBuilder().getFilterDropdownLocation(classificationToFilter);
        getWebView().injectHtmlReplace(html, ".pjsDropdownLocation");
    }

    // SidePops

    private void injectSidePopMandantSelection() {
        // The mandant list is read on the calling thread; building and showing the side pop happen
        // on a new thread.
        final List<ILPMandant> mandants = ILPProfileManager.instance().getCurrentProfile().getEnvironment().getMandants();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String html = getHtmlBuilder().getSidePopMandantSelection(mandants);
                setAndShowDetail(html);
            }
        }).start();
    }

    // CourseView

    protected void injectSidePopCourseProduct(ILPCourseProduct courseProduct) {
        // Builds the course side pop and shows it as the detail pane.
        String html = getHtmlBuilder().getSidePopCourseProduct(courseProduct, false);
        setAndShowDetail(html);
    }

    protected void injectSidePopIssueProduct(ILPIssueProduct issueProduct) {
        String html = getHtmlBuilder().getSidePopIssueProduct(issueProduct, false);
        setAndShowDetail(html);
    }

    /**
     * Shows an eProduct's side pop with any version message. A required version beyond this app
     * marks the pop as an error; a failed check is logged and the pop is shown without a message.
     * A blank HTML result shows nothing.
     */
    protected void injectSidePopEProduct(ILPEProduct eProduct) {
        ILPWebV2BoxMessage message = null;
        boolean error = false;
        try {
            message = checkAppMinVersionFromEProduct(eProduct);
            if (message != null && message.getState() == WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR) {
                error = true;
            }
        } catch (Exception e) {
            logger.warn("Could not check recommended / required version from eproduct: " + eProduct);
        }

        String html = getHtmlBuilder().getSidePopEProduct(eProduct, error);
        if (StringHelper.isNotBlank(html)) {
            setAndShowDetailWithMessage(html, message);
        }
    }

    /**
     * Removes, in place, every product that needs a newer app and queues an error box listing
     * them. It also queues a warning for products that only recommend a newer version, without
     * removing them. Callers depend on this mutation before installing or updating. A formatted
     * app version of 0 skips all checks.
     */
    private void checkAppMinVersionFromEProductList(List<ILPEProduct> eProducts) {
        if (eProducts == null)
            return;

        try {
            if (eProducts.isEmpty())
                return;

            int majorMinor = SystemHelper.checkAndFormatVersionNumber(ILPBaseRegistry.instance().getProgramVersionInBundle());

            if (majorMinor == 0)
                return;

            // Check required and avoid install of eProducts
            String requiredTitle = LocalizedString.getInstance().lookup("portalV2.message.versionControl.title");
            String requiredVersionText = LocalizedString.getInstance().lookup("portalV2.message.versionControl.requiredVersion");
            String recommendedVersionText = LocalizedString.getInstance().lookup("portalV2.message.versionControl.recommendedVersion");

            String requiredDetailedText = "";
            String recommendedDetailedText = "";

            List<ILPEProduct> requiredEProducts = new ArrayList<ILPEProduct>();
            for (ILPEProduct eProduct : eProducts) {
                try {
                    String requiredVersion = getRequiredVersionFromEProduct(eProduct, majorMinor);
                    String recommendedVersion = getRecommendedVersionFromEProduct(eProduct, majorMinor);

                    // Required beats recommended: a product with both produces only the required
                    // line and is removed.
                    if (requiredVersion != null) {
                        requiredEProducts.add(eProduct);
                        requiredDetailedText += requiredTitle + "&nbsp;" + eProduct.getTitle() + ".&nbsp;" + requiredVersionText + "&nbsp;" + requiredVersion + "<br />";
                    } else if (recommendedVersion != null) {
                        recommendedDetailedText += requiredTitle + "&nbsp;" + eProduct.getTitle() + ".&nbsp;" + recommendedVersionText + "&nbsp;" + recommendedVersion + "<br />";
                    }
                } catch (Exception e) {
                    logger.error("Could not check min required / recommended version for eproduct: " + eProduct, e);
                }
            }

            if (!requiredEProducts.isEmpty()) {
                eProducts.removeAll(requiredEProducts);
            }

            if (!requiredDetailedText.isEmpty()) {
                ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(LocalizedString.getInstance().lookup("portalV2.message.versionControl.required.multiple"), requiredDetailedText, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
                addPreparedBoxMessage(boxMessage);
            }

            if (!recommendedDetailedText.isEmpty()) {
                ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(LocalizedString.getInstance().lookup("portalV2.message.versionControl.recommended.multiple"), recommendedDetailedText, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, true);
                addPreparedBoxMessage(boxMessage);
            }

        } catch (Exception e) {
            logger.error("Could not check min required / recommended version for eproduct list : " + ArrayUtils.toString(eProducts), e);
        }
    }

    /**
     * Single-product variant for the side pop. It returns an error or warning message targeted at
     * the detail pane, or null when no newer version is needed, when the app version formats to 0,
     * or on failure.
     */
    private ILPWebV2BoxMessage checkAppMinVersionFromEProduct(ILPEProduct eProduct) {
        try {
            ILPWebV2BoxMessage boxMessage = null;

            int majorMinor = SystemHelper.checkAndFormatVersionNumber(ILPBaseRegistry.instance().getProgramVersionInBundle());
            if (majorMinor == 0)
                return boxMessage;

            String requiredVersionText = LocalizedString.getInstance().lookup("portalV2.message.versionControl.requiredVersion");
            String recommendedVersionText = LocalizedString.getInstance().lookup("portalV2.message.versionControl.recommendedVersion");

            String requiredVersion = getRequiredVersionFromEProduct(eProduct, majorMinor);
            String recommendedVersion = getRecommendedVersionFromEProduct(eProduct, majorMinor);

            if (requiredVersion != null) {
                boxMessage = new ILPWebV2BoxMessage(LocalizedString.getInstance().lookup("portalV2.message.versionControl.required.single"), requiredVersionText + "&nbsp;" + requiredVersion, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_ERROR, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_DETAIL, true);
            } else if (recommendedVersion != null) {
                boxMessage = new ILPWebV2BoxMessage(LocalizedString.getInstance().lookup("portalV2.message.versionControl.recommended.single"), recommendedVersionText + "&nbsp;" + recommendedVersion, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_DETAIL, true);
            }

            return boxMessage;
        } catch (Exception e) {
            logger.error("Could not check min required / recommended version for eproduct: " + eProduct, e);
        }

        return null;
    }

    /**
     * Reads appMinRecommendedVersion, falling back to the older key. The raw value is returned
     * only when its formatted number is greater than the app's; an equal or lower value, a missing
     * property or a failure gives null.
     */
    private String getRecommendedVersionFromEProduct(ILPEProduct eProduct, int majorMinor) {
        try {
            ILPProperty recommended = ILPCourseManager.instance().fetchPropertyByEProductAndPropertyKey(eProduct, "appMinRecommendedVersion");

            // Fallback to old propery
            if (recommended == null) {
                recommended = ILPCourseManager.instance().fetchPropertyByEProductAndPropertyKey(eProduct, "APP_MIN_RECOMMENDET_VERSION");
            }

            // Only if the property version is higher than the app version
            if (recommended != null && SystemHelper.checkAndFormatVersionNumber(recommended.getValue()) > majorMinor) {
                return recommended.getValue();
            }
        } catch (Exception e) {
            logger.error("Could not get recommended version property for eproduct: " + eProduct, e);
        }
        return null;
    }

    /**
     * Same rule as the recommended check, for appMinRequiredVersion and its fallback key.
     */
    private String getRequiredVersionFromEProduct(ILPEProduct eProduct, int majorMinor) {
        try {
            ILPProperty required = ILPCourseManager.instance().fetchPropertyByEProductAndPropertyKey(eProduct, "appMinRequiredVersion");

            if (required == null) {
                required = ILPCourseManager.instance().fetchPropertyByEProductAndPropertyKey(eProduct, "APP_MIN_REQUIRED_VERSION");
            }

            // Only if the property version is higher than the app version
            if (required != null && SystemHelper.checkAndFormatVersionNumber(required.getValue()) > majorMinor) {
                return required.getValue();
            }
        } catch (Exception e) {
            logger.error("Could not get required version property for eproduct: " + eProduct, e);
        }
        return null;
    }

    private void toggleTarget(final String toggleTargetId) {
        waitForPageIsLoaded();
        if (pageLoaded) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().toggleTarget(toggleTargetId);
                }
            });
        } else {
            logger.error("Could not toggleTarget, timeout occured after " + pageLoadTimeoutInMs + " ms");
        }
    }

    private void sortMyEBooksCourseList() {
        final String sortCriteria = ILPSettingsHelper.instance().getPortalV2MyEBooksSortCriteria().getCode();
        final String sortOrder = ILPSettingsHelper.instance().getPortalV2MyEBooksSortOrder().getCode();
        waitForPageIsLoaded();
        if (pageLoaded) {
            ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().sortItems(sortCriteria, sortOrder);
                }
            });
        } else {
            logger.error("Could not setAndShowDetail, timeout occured after " + pageLoadTimeoutInMs + " ms");
        }
    }

    /**
     * True only for course products whose course product has at least one course it can migrate
     * data from.
     */
    private boolean canBeInstalledWithMigratableData(ILPEProduct eProduct) {
        if (eProduct.isCourseProduct() && eProduct.getCourseProduct() != null && ILPMigrationManager.instance().getMigratableCoursesTo(eProduct.getCourseProduct()).size() > 0) {
            return true;
        }

        return false;
    }

    public void navigateToHelp() {
        // Re-selecting the active tab does nothing, so the page is not reloaded.
        if (getCurrentPortalTab().equals(PortalV2TabType.PORTAL_TAB_HELP)) {
            return;
        }
        setCurrentPortalTab(PortalV2TabType.PORTAL_TAB_HELP);

        logger.info("Show help html");
        String html = getHtmlBuilder().getInternalPage("ILPView.help.url");
        getWebView().setText(html);
    }

    public void navigateToFeedback(boolean force) {
        // force reloads the feedback page even when its tab is already active.
        if (!force && getCurrentPortalTab().equals(PortalV2TabType.PORTAL_TAB_FEEDBACK)) {
            return;
        }
        setCurrentPortalTab(PortalV2TabType.PORTAL_TAB_FEEDBACK);

        logger.info("Show feedback html");
        String html = getHtmlBuilder().getInternalPage("ILPView.feedback.url");
        getWebView().setText(html);
    }

    public void navigateToAbout() {
        if (getCurrentPortalTab().equals(PortalV2TabType.PORTAL_TAB_ABOUT)) {
            return;
        }
        setCurrentPortalTab(PortalV2TabType.PORTAL_TAB_ABOUT);

        logger.info("Show about html");
        String html = getHtmlBuilder().getInternalPage("ILPView.about.url");
        getWebView().setText(html);
    }

    /**
     * Shown whenever no environment configuration is loaded.
     */
    public void navigateToNoEnvironmentConfig() {
        logger.warn("Show no environment config loaded html");
        String html = getHtmlBuilder().getInternalPage("ILPView.no.environmentConfig.text.url");
        getWebView().setText(html);
    }

    public void navigateToSettings() {
        ILPViewRegistry.instance().getViewMediator().navigateToSettings();
    }

    @Override
    public void executeRequest(NSURLRequest r) {
        // Runs a request through the same dispatcher as page navigation, with a null navigation
        // type; null requests are only logged.
        if (r == null) {
            logger.warn("Could not executeRequest, request is null");
            return;
        }

        webView_shouldStartLoadWithRequest_navigationType(getWebView(), r, null);
    }

    public String getLabelShortForCategory(ILPClassification category) {
        return category.localizedName();
    }

    // Localized images

    public String getMandantCoverImageSrc(ILPMandant mandant) {
        return ILPSettingsHelper.instance().mandantCoverImageBundleUrlForMandant(mandant);
    }

    public boolean shouldCompleteRegistration() {
        // True for a logged-in user who has not accepted the SLA.
        return !ILPBookSettingsHelper.instance().isSlaAccepted() && ILPBookSettingsHelper.instance().isLoggedIn();
    }

    boolean showEditRegistrationSupplementaryFields() {

        // Supplementary fields are shown when there is no current user or when the first or last
        // name is empty.
        ILPUser user = ILPBookRegistry.instance().getCurrentUser();

        if (user == null) {
            return true;
        } else {
            return StringHelper.isEmpty(user.getFirstname()) || StringHelper.isEmpty(user.getLastname());
        }
    }

    @Override
    protected void updateCourseActionButtonStates(ILPCourseProduct courseProduct) {

        // Computes every button state from the product state and the course's extra facts on the
        // calling thread, then applies all CSS codes in one UI-thread call.
        PortalV2EProductState eProductState = getEProductState(courseProduct.getEProduct(), courseProduct.hasLicensedIssueProducts());

        final String cssOpen = getOpenButtonState(eProductState).getCode();
        final String cssInstall = getInstallButtonState(eProductState).getCode();
        final String cssReinstall = getReinstallButtonState(eProductState).getCode();
        final String cssInstallExcerpt = getInstallExcerptButtonState(eProductState, courseProduct.hasExcerpt()).getCode();
        final String cssUpdate = getUpdateButtonState(eProductState).getCode();
        final String cssRefresh = getRefreshButtonState(eProductState).getCode();
        final String cssDelete = getDeleteButtonStateFromCourseProduct(courseProduct).getCode();
        final String cssBuyShop = getBuyShopButtonStateFromEProduct(courseProduct.getEProduct()).getCode();
        final String cssBuyInApp = getBuyInAppButtonStateFromEProduct(courseProduct.getEProduct()).getCode();

        final String cssInstallMedia = getInstallResourcesButtonStateFromCourseProduct(courseProduct).getCode();
        final String cssDeleteMedia = getDeleteResourcesButtonStateFromCourseProduct(courseProduct).getCode();

        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().updateCourseActionButtonStates(cssOpen, cssInstall, cssReinstall, cssInstallExcerpt, cssUpdate, cssRefresh, cssDelete, cssBuyShop, cssBuyInApp, cssInstallMedia, cssDeleteMedia);
            }
        });
    }

    @Override
    protected void updateIssueActionButtonStates(ILPIssueProduct issueProduct) {

        // Issues use the same web view call as courses, with the issue's excerpt flag and delete
        // and resource states.
        PortalV2EProductState eProductState = getEProductState(issueProduct.getEProduct(), false);

        final String cssOpen = getOpenButtonState(eProductState).getCode();
        final String cssInstall = getInstallButtonState(eProductState).getCode();
        final String cssReinstall = getReinstallButtonState(eProductState).getCode();
        final String cssInstallExcerpt = getInstallExcerptButtonState(eProductState, issueProduct.isExcerpt()).getCode();
        final String cssUpdate = getUpdateButtonState(eProductState).getCode();
        final String cssRefresh = getRefreshButtonState(eProductState).getCode();
        final String cssDelete = getDeleteButtonStateFromIssueProduct(issueProduct).getCode();
        final String cssBuyShop = getBuyShopButtonStateFromEProduct(issueProduct.getEProduct()).getCode();
        final String cssBuyInApp = getBuyInAppButtonStateFromEProduct(issueProduct.getEProduct()).getCode();

        final String cssInstallMedia = getInstallResourcesButtonStateFromIssueProduct(issueProduct).getCode();
        final String cssDeleteMedia = getDeleteResourcesButtonStateFromIssueProduct(issueProduct).getCode();

        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().updateCourseActionButtonStates(cssOpen, cssInstall, cssReinstall, cssInstallExcerpt, cssUpdate, cssRefresh, cssDelete, cssBuyShop, cssBuyInApp, cssInstallMedia, cssDeleteMedia);
            }
        });
    }

    @Override
    protected void updateListedEProductStatus(final ILPEProduct eProduct) {
        // Updates the status label of one listed product. For a course product with licensed issue
        // products whose course is issue based, each of its issue products' labels is updated too.
        boolean hasLicensedIssueProducts = eProduct.isCourseProduct() && eProduct.getCourseProduct().hasLicensedIssueProducts();
        final PortalV2EProductState productStatus = getEProductState(eProduct, hasLicensedIssueProducts);
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setEProductStatus(eProduct.getPk(), productStatus.getCssClass(), LocalizedString.getInstance().lookup(productStatus.getLocalizable()));
            }
        });

        // Do the same for issues
        if (hasLicensedIssueProducts) {
            ILPCourseProduct courseProduct = eProduct.getCourseProduct();
            if (courseProduct.isIssueBased()) {
                for (ILPIssueProduct issueProduct : courseProduct.getIssueProducts()) {
                    final ILPEProduct issueEProduct = issueProduct.getEProduct();
                    final PortalV2EProductState issueEProductStatus = getEProductState(issueEProduct, false);
                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            getWebView().setEProductStatus(issueEProduct.getPk(), issueEProductStatus.getCssClass(), LocalizedString.getInstance().lookup(issueEProductStatus.getLocalizable()));
                        }
                    });
                }
            }
        }
    }

    // Fetching eProducts

    private List<ILPEProduct> doFetchEProductsWithSpecificOrder(ILPClassification classification, String languageCode, String mandandIdentifier) throws PersistenceException {
        // Thin wrapper over the classification, language and mandant query used by the all-eBooks
        // page.
        return ILPCourseManager.instance().fetchAllEProductsOfClassification_languageCode_mandantId(classification, languageCode, mandandIdentifier);
    }

    // All abstract methods

    @Override
    protected void finalizeLogout() {
        // The finalize methods below are the superclass's hooks after each operation; here they
        // refresh list labels, buttons, tab bar and views.
        showLogin();
    }

    @Override
    protected void finalizeRegisterCompleteUserAndProfile() {
        hideOverlayProcessing();
        // This state makes navigateToDownload show the register next steps page.
        ILPProfileManager.instance().getCurrentProfile().setProfileState(ProfileState.PROFILE_STATE_CREATING_NEXT_STEPS);
    }

    @Override
    protected void finalizeRegisterActivationCode() {
        showMyEProducts();
    }

    @Override
    protected void finalizeRegisterUser() {
        showMyEProducts();
    }

    @Override
    protected void finalizeUpdateUser() {
        showUserAccountOverview();
    }

    @Override
    protected void finalizeDeleteCurrentProfile() {
        showLogin();
    }

    @Override
    protected void finalizeDeleteProfile() {
        showManageProfile(true, false, false);
    }

    @Override
    protected void finalizeDownloadCourseProduct(ILPCourseProduct courseProduct) {
        // After a course download the course is added to the tab bar as well as refreshed in the
        // list.
        updateListedEProductStatus(courseProduct.getEProduct());
        updateCourseActionButtonStates(courseProduct);
        addCourseProductToTabBar(courseProduct);
    }

    @Override
    protected void finalizeDownloadIssueProduct(ILPIssueProduct issueProduct) {
        updateListedEProductStatus(issueProduct.getEProduct());
        updateIssueActionButtonStates(issueProduct);
        addCourseProductToTabBar(issueProduct.getCourseProduct());
    }

    @Override
    protected void finalizeDownloadTopicProduct(ILPTopicProduct topicProduct) {
        updateListedEProductStatus(topicProduct.getEProduct());
        addCourseProductToTabBar(topicProduct.getEProduct().determineCourseProduct());
    }

    @Override
    protected void finalizeDownloadExerciseProduct(ILPExerciseProduct exerciseProduct) {
        updateListedEProductStatus(exerciseProduct.getEProduct());
        addCourseProductToTabBar(exerciseProduct.getEProduct().determineCourseProduct());
    }

    @Override
    protected void finalizeDownloadAssetProduct(ILPAssetProduct assetProduct) {
        // Assets only update their label; they add nothing to the tab bar.
        updateListedEProductStatus(assetProduct.getEProduct());
    }

    @Override
    protected void finalizeUpdateCourseProduct(ILPCourseProduct courseProductToUpdate) {
        updateListedEProductStatus(courseProductToUpdate.getEProduct());
        updateCourseActionButtonStates(courseProductToUpdate);
        // Updated content is reloaded in an open course view through the current issue.
        refreshCourseMasterView(courseProductToUpdate.getCourse());
    }

    @Override
    protected void finalizeUpdateIssueProduct(ILPIssueProduct updatedIssueProduct) {
        updateListedEProductStatus(updatedIssueProduct.getEProduct());
        updateIssueActionButtonStates(updatedIssueProduct);
        refreshCourseMasterView(updatedIssueProduct.getCourseProduct().getCourse());
    }

    @Override
    protected void finalizeUpdateTopicProduct(ILPTopicProduct topicProduct) {
        updateListedEProductStatus(topicProduct.getEProduct());
    }

    @Override
    protected void finalizeUpdateExerciseProduct(ILPExerciseProduct exerciseProduct) {
        updateListedEProductStatus(exerciseProduct.getEProduct());
    }

    @Override
    protected void finalizeUpdateAssetProduct(ILPAssetProduct assetProduct) {
        updateListedEProductStatus(assetProduct.getEProduct());
    }

    @Override
    protected void finalizeDeleteCourseProduct(ILPCourseProduct courseProduct) {
        updateListedEProductStatus(courseProduct.getEProduct());
        updateCourseActionButtonStates(courseProduct);
        ILPViewRegistry.instance().getViewMediator().removeCourseFromTabbar(courseProduct.getCourse());
    }

    @Override
    protected void finalizeDeleteIssueProduct(ILPIssueProduct issueProduct) {
        updateListedEProductStatus(issueProduct.getEProduct());
        updateIssueActionButtonStates(issueProduct);

        // The course leaves the tab bar after an issue delete only when it has no topics loaded.
        if (!ILPBookHelper.hasCourseTopicsLoaded(issueProduct.getCourseProduct().getCourse())) {
            ILPViewRegistry.instance().getViewMediator().removeCourseFromTabbar(issueProduct.getCourseProduct().getCourse());
        }
    }

    @Override
    protected void finalizeDeleteTopicProduct(ILPTopicProduct topicProduct) {
        updateListedEProductStatus(topicProduct.getEProduct());

        ILPCourseProduct cp = topicProduct.getEProduct().determineCourseProduct();
        // The course leaves the tab bar only when it has neither topics nor exercises loaded.
        if (!ILPBookHelper.hasCourseTopicsLoaded(cp.getCourse()) && !ILPBookHelper.hasCourseExercisesLoaded(cp.getCourse())) {
            ILPViewRegistry.instance().getViewMediator().removeCourseFromTabbar(cp.getCourse());
        }
    }

    @Override
    protected void finalizeDeleteExerciseProduct(ILPExerciseProduct exerciseProduct) {
        updateListedEProductStatus(exerciseProduct.getEProduct());

        ILPCourseProduct cp = exerciseProduct.getEProduct().determineCourseProduct();
        if (!ILPBookHelper.hasCourseTopicsLoaded(cp.getCourse()) && !ILPBookHelper.hasCourseExercisesLoaded(cp.getCourse())) {
            ILPViewRegistry.instance().getViewMediator().removeCourseFromTabbar(cp.getCourse());
        }
    }

    @Override
    protected void finalizeDeleteAssetProduct(ILPAssetProduct assetProduct) {
        // Same tab bar rule for asset deletion, based on the asset's course product.
        ILPCourseProduct cp = assetProduct.getEProduct().determineCourseProduct();
        updateListedEProductStatus(assetProduct.getEProduct());

        if (!ILPBookHelper.hasCourseTopicsLoaded(cp.getCourse()) && !ILPBookHelper.hasCourseExercisesLoaded(cp.getCourse())) {
            ILPViewRegistry.instance().getViewMediator().removeCourseFromTabbar(cp.getCourse());
        }
    }

    @Override
    public void showLogin() {
        logger.info("Show main login html");
        // Without an environment configuration the login page cannot be built, so the notice page
        // is shown instead.
        if (!checkEnvironmentConfigLoaded()) {
            navigateToNoEnvironmentConfig();
            return;
        }

        final String html = getHtmlBuilder().getMainLogin();
        getWebView().setText(html);
    }

    @Override
    public void showLoginProcessingPage() {
        logger.info("Show login processing page html");
        final String html = getHtmlBuilder().getMainLoginProcessingPage();
        getWebView().setText(html);
    }

    @Override
    public void showRegisterNextSteps() {
        logger.info("Show main register next steps html");

        final String html = getHtmlBuilder().getMainRegisterNextSteps();
        getWebView().setText(html);
    }

    @Override
    public void showLinkAccountDescriptionPage(ProfileState state) {
        logger.info("Show link account description page html");

        final String html = getHtmlBuilder().getLinkAccountDescriptionPage(state);
        getWebView().setText(html);
    }

    @Override
    protected void handleRequestFinalizeLinkAccounts() {
        navigateToDownload();
    }

    public boolean isDownloadSelected() {
        return PortalV2TabType.PORTAL_TAB_DOWNLOAD.equals(getCurrentPortalTab());
    }

    private ILPUpdateCommand getUpdateCommand() {
        return updateCommand;
    }

    /**
     * The command is stored and acted on when the next page reports "loaded".
     */
    public void setUpdateCommand(ILPUpdateCommand updateCommand) {
        this.updateCommand = updateCommand;
    }
	
	public List<PortalV2EditionFilter> getAvailableEditionsToFilter(){
		// All edition filter values are offered, in declaration order.
		return Arrays.asList(PortalV2EditionFilter.values());
	}

	@Override
	public PortalV2EditionFilter getSelectedEdition(){
		return super.getSelectedEdition();
	}

    public void showCloudProfileRestorePage() {
        removeAllMessageBoxes();

        // Unlike most pages, the HTML here is built inside the UI-thread runnable, and setText
        // goes to the web view field.
        ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
                ILPPortalV2HTMLBuilder htmlBuilder = getHtmlBuilder();
                final String htmlString = htmlBuilder.getMainCloudProfileRestorePage();
                webView.setText(htmlString);
            }
        });

    }

    /**
     * Script execution requests from the navigation handler are ignored by this controller.
     */
    @Override
    public void webViewNavigationHandler_requestExecuteScriptWS(String script, String callback) {
    }

    /**
     * Configure commands from the navigation handler are ignored as well.
     */
    @Override
    public void webViewNavigationHandler_requestedConfigure_command(ILPWebViewNavigationHandler handler, String command) {
    }
}
