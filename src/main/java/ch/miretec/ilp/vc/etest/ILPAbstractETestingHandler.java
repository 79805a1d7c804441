/*
 * Abstract base for eTest handling inside a web view. It logs a user in locally with a secure code
 * or hands the work to a subclass for remote login, builds the scenario context that carries the
 * credentials, and starts eTest scenarios. Login state lives in two flags, isLoggedIn and
 * isRemoteLoggedIn, while credentials and the chosen course and issue live in the registry's
 * shared scenario context, and authList is read as the set of authorized eTests once
 * remote-logged-in. Login and the network status check run on new threads and send web view work
 * back through runInUIThread. Status data and the eTest list reach page JavaScript as JSON
 * strings.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.etesting.ILPETestingAuthorization;
import ch.miretec.ilp.book.etesting.ILPETestingCredentials;
import ch.miretec.ilp.book.etesting.model.ETestingAuthorizedItemDTO1;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioContext;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.oauth2.lms.ILPOAuthLmsToken;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

public abstract class ILPAbstractETestingHandler {

  public static final ILogger logger = ILPLogManager.getLogger(ILPAbstractETestingHandler.class);

  /**
   * Local login flag; together with isRemoteLoggedIn it selects the status label in
   * getStatusDataAsJSON, and resetLoginState clears it.
   */
  protected boolean isLoggedIn = false;
  /**
   * Only while this is true do getEtestsAsJSON and handleRequestStartETest consult authList;
   * setupContextAfterLogin copies its current value into the credentials.
   */
  protected boolean isRemoteLoggedIn;

  /**
   * The ${definitionPk} placeholder is not replaced here; the string is prefixed with the
   * localhost URL and passed to toJSONObject for each eTest.
   */
  protected static final String BASE_START_COMMAND = "etesting/selectETestDef?definitionPk=${definitionPk}";
  /**
   * Appended with an ampersand to the start command of blocked eTests; handleRequestStartETest
   * reads it back as the ratingSubmitted parameter.
   */
  protected static final String START_COMMAND_BLOCK_ETEST = "ratingSubmitted=true";
  /**
   * Consulted only when remote-logged-in, and then it must be non-null, since both loops iterate
   * it directly.
   */
  protected List<ILPETestingAuthorization> authList;


  public abstract boolean handleRequest_inWebView_navigationType_withDetailViewController(
      NSURLRequest request,
      UIWebView aDetailWebView,
      WebHelper.UIWebViewNavigationType navigationType,
      ILPAbstractDetailViewController aUiDetailView
  );

  public abstract void webViewDidFinishLoad(UIWebView webview);

  public void navigateToPortal(final ILPAbstractDetailViewController detailViewController) {

    // Only onYes acts; cancelling or answering no leaves eTest mode and the login untouched.
    ViewHelper.OnResultCallback onResultCallback = new ViewHelper.OnResultCallback() {
      @Override
      public void onCancel() {
      }

      @Override
      public void onYes() {
        // Reload the current lesson when leaving eTest mode
        ILPViewRegistry.instance().getViewMediator().reloadCurrentTopic(detailViewController.currentIssue(), true);

        // After the reload, the profile's current issue is cleared and eTest mode is switched off.
        ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(null);
        ILPBookRegistry.instance().setInETestMode(false);

        // Drops the shared scenario context with its credentials, then both login flags, so the
        // next visit to eTests starts logged out.
        resetContext();
        resetLoginState();
        ILPViewRegistry.instance().getViewMediator().navigateToPortal(true);
      }

      @Override
      public void onNo() {
      }
    };
    ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback("message.etesting.exit.to.portal", onResultCallback);
  }

  /**
   * Shows the processing overlay on the caller's thread and runs performLogin on a new thread;
   * aWebView must be a UIWebViewSearchWebImpl, or the casts throw ClassCastException.
   */
  protected void handleRequestLogin(final ExtendedHashMap<String, String> parameters, final UIWebView aWebView, final ILPAbstractDetailViewController detailViewController) {
    ((UIWebViewSearchWebImpl) aWebView).showOverlayProcessing(LocalizedString.getInstance().lookup("portalV2.label.processing.login"));
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        try {
          String username = parameters.get("username");
          String password = parameters.get("password");
          String secureCode = parameters.get("secureCode");
          ILPIssueDef currentIssue = detailViewController.currentIssue();

          performLogin(username, password, secureCode, currentIssue);
        } catch (Exception e) {
          // Any exception is only logged, and the login state stays wherever performLogin left it.
          logger.error("Could not perform login", e);
        } finally {
          // Placed in finally so the overlay is hidden after success and failure alike, and posted
          // to the UI thread because this code runs on the login thread.
          ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
              ((UIWebViewSearchWebImpl) aWebView).hideOverlayProcessing();
            }
          });
        }
      }
    };

    Thread loginRequestThread = new Thread(runnable);
    loginRequestThread.start();
  }

  /**
   * Picks one of four outcomes in order: an empty username resets and alerts; a secure code valid
   * for the issue logs in locally only; no network or an empty password resets and asks for a
   * secure code; otherwise performRemoteLogin runs. For example, a correct secure code while
   * offline still succeeds locally, because that branch is tested before the network check.
   */
  private void performLogin(String username, String password, String secureCode, ILPIssueDef currentIssue) {
    boolean connectionAvailable = UIDevice.currentDevice().networkAvailable(false);
    boolean validSecureCodeForIssue = ILPETestSecureCodeHelper.isValidSecureCodeForIssue(secureCode, currentIssue);

    if (StringUtils.isEmpty(username)) {
      resetLoginState();
      resetContext();
      ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("message.etesting.login.missingUsername");

    } else if (validSecureCodeForIssue) {
      setLoggedIn(true);
      // Cleared before setupContextAfterLogin because that method copies isRemoteLoggedIn into the
      // credentials at call time.
      setRemoteLoginSuccessful(false);

      // A secure-code login carries no LMS token.
      setupContextAfterLogin(username, password, null);
      // Must come before setUsernameInProfile: deletePersistedETests compares against the
      // previously stored user, so swapping the two calls would always skip the deletion.
      deletePersistedETests(username);
      setUsernameInProfile(username);

    } else if (!connectionAvailable || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
      resetLoginState();
      resetContext();
      ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("message.etesting.login.useSecureCode");

    } else {
      logger.info("Performing login for user: " + username + ", connectionAvailable: " + connectionAvailable + ", usingSecureCode: " + StringUtils.isNotBlank(secureCode));

      // validSecureCodeForIssue is always false here, because the secure code branch above was not
      // taken.
      performRemoteLogin(username, password, secureCode, currentIssue, validSecureCodeForIssue);
    }

    // Runs after every branch, including after performRemoteLogin returns, so the topic is
    // reloaded with the new login state.
    ILPViewRegistry.instance().getViewMediator().reloadCurrentTopic(currentIssue, true);
  }

  /**
   * Reached from performLogin only with a non-empty username and password, an available network
   * and no valid secure code; subclasses perform the remote login.
   */
  protected abstract void performRemoteLogin(String username, String password, String secureCode, ILPIssueDef currentIssue, boolean validSecureCode);

  /**
   * Replaces any existing scenario context in the registry with a fresh one, so a course and issue
   * set earlier are dropped; the remote flag must already hold its final value.
   */
  protected void setupContextAfterLogin(String username, String password, ILPOAuthLmsToken lmsToken) {
    ILPScenarioContext ctx = new ILPScenarioContext();
    ILPETestingCredentials credentials = new ILPETestingCredentials();
    credentials.setUsername(username);
    credentials.setPassword(password);
    credentials.setToken(lmsToken);
    credentials.setRemoteLoggedIn(isRemoteLoggedIn());

    ctx.setCredentials(credentials);
    ILPBookRegistry.instance().setScenarioContext(ctx);
  }

  /**
   * Deletes all stored eTest scenarios only when username differs from the profile's current
   * eTesting user; for example, user B after user A triggers the deletion, while A logging in
   * again keeps the scenarios.
   */
  protected void deletePersistedETests(final String username) {
    try {

      if (username.equals(ILPProfileManager.instance().getCurrentProfile().getCurrentETestingUser())) {
        // No need to delete because same user
        return;
      }

      // Holding the connection source's monitor serializes this transaction with any other code
      // that synchronizes on the same object.
      synchronized (ILPPersistenceManager.instance().getConnectionSource()) {

        TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
          @Override
          public Void call() throws Exception {
            try {
              List<ILPScenario> allETestScenarios = ILPCourseManager.instance().fetchAllETestScenarios();

              if (CollectionUtils.isNotEmpty(allETestScenarios)) {
                logger.info("Delete " + allETestScenarios.size() + " persisted eTests");
                // Element results are removed before the scenarios they belong to.
                ILPCourseManager.instance().deleteElementResultsFromScenarios(allETestScenarios);
                ILPPersistenceManager.instance().getScenarioDao().delete(allETestScenarios);
              }
            } catch (Exception e) {
              logger.error("Could delete eTest scenarios in db", e);
              // Rethrowing makes callInTransaction roll back both deletions; the outer catch then
              // logs and swallows the error, so the login still continues.
              throw e;
            }
            return null;
          }
        });
      }
    } catch (Exception e) {
      logger.error("Could not delete persisted eTests", e);
    }
  }

  /**
   * Prepares the shared scenario context for the chosen definition and asks the mediator to start
   * it; any exception, such as a NumberFormatException from a missing or non-numeric definitionPk,
   * is logged and the start is abandoned.
   */
  protected void handleRequestStartETest(ExtendedHashMap<String, String> parameters) {
    try {
      boolean ratingSubmitted = parameters.get("ratingSubmitted", "false").equalsIgnoreCase("true");
      String definitionPk = parameters.get("definitionPk");

      // A request marked ratingSubmitted, as blocked eTests' start commands are, is refused unless
      // a scenario for that definition is already stored; when the flag is false the lookup is
      // skipped.
      if (ratingSubmitted && ILPCourseManager.instance().fetchLatestScenarioOfDefinitionByPk(Integer.valueOf(definitionPk)) == null) {
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("Dieser eTest wurde bereits abgeschlossen");
        return;
      }

      logger.info("Start eTest scenario from scenarioDefinition with pk: " + definitionPk);

      // Reuses the context built at login so its credentials survive; a new one is created only
      // when no context is set.
      ILPScenarioContext ctx = ILPBookRegistry.instance().getScenarioContext();

      if (ctx == null) {
        ctx = new ILPScenarioContext();
      }

      ctx.setContextCourse(ILPBookRegistry.instance().getCurrentCourse());
      ctx.setContextIssue(ILPBookRegistry.instance().getCurrentIssue());

      // The attached item is null when no authorization references the definition's specification;
      // without credentials the start still proceeds after a warning.
      if (ctx.hasCredentials() && isRemoteLoggedIn()) {
        ILPETestingAuthorization authItem = findMatchingAuthorizationItem(definitionPk);
        ctx.getCredentials().setAuthorizationItem(authItem);
      } else if (!ctx.hasCredentials()) {
        logger.warn("No credentials found in ScenarioContext: " + ctx);
      }

      // Reset for every start, whatever a previous run left in the context.
      ctx.setRatingSubmitSuccessful(false);

      ILPBookRegistry.instance().setScenarioContext(ctx);
      ILPViewRegistry.instance().getViewMediator().navigateAndStartScenario(definitionPk, true);
    } catch (Exception e) {
      logger.error("Could not handle request to start an eTest. params: " + ArrayUtils.toString(parameters), e);
    }
  }

  /**
   * Linear scan in which the first authorization whose scenario reference equals the definition's
   * specification id wins; returns null when none matches.
   */
  private ILPETestingAuthorization findMatchingAuthorizationItem(String definitionPk) {
    ILPScenarioDefinition scenarioDef = ILPCourseManager.instance().fetchScenarioDefByPK(Integer.valueOf(definitionPk));
    ILPETestingAuthorization matchingItem = null;

    for (ILPETestingAuthorization item : authList) {
      if (scenarioDef.getScenarioSpecification().getId().equals(item.getScenarioReference())) {
        matchingItem = item;
        break;
      }
    }
    return matchingItem;
  }

  /**
   * Each character in the bracket class (the ASCII apostrophe, the backtick and the typographic
   * quote marks) becomes backslash plus apostrophe, so the JSON cannot end the single-quoted
   * literal early; for example O'Neil becomes O\'Neil. The Java source "\\\\'" is the regex
   * replacement \\', which emits one literal backslash.
   */
  protected void injectStatusData(final UIWebView aWebView) {
    logger.info("Injecting status data");

    // parameter must be enclosed with single quotes to pass string as single parameter
    aWebView.execute(String.format(Locale.ENGLISH, "ILP_InjectStatusData('%s')", getStatusDataAsJSON().replaceAll("['`´ʹ‘’‛❛❜′ˊˋ]", "\\\\'")));
  }

  /**
   * Returns an empty string on any exception, so the page then receives an empty argument.
   */
  private String getStatusDataAsJSON() {
    try {
      // Defaults to the not-logged-in label; both flags true give the successfully label, and only
      // the local flag gives the locally label.
      String loginStatusStringLoc = ILPETestTypes.vLoginLabelStatusNotLoggedIn;

      if (isLoggedIn() && isRemoteLoggedIn()) {
        loginStatusStringLoc = ILPETestTypes.vLoginLabelStatusLoggedInSuccessfully;

      } else if (isLoggedIn()) {
        loginStatusStringLoc = ILPETestTypes.vLoginLabelStatusLoggedInLocally;
      }

      boolean networkAvailable = UIDevice.currentDevice().networkAvailable(false);
      // Taken from the same device network check as networkAvailable, so networkActive and
      // serverConnActive always match.
      boolean serverNetworkAvailable = UIDevice.currentDevice().networkAvailable(false);
      // Stays empty when there is no context, no credentials or no username.
      String username = "";
      ILPScenarioContext scenarioContext = ILPBookRegistry.instance().getScenarioContext();
      if (scenarioContext != null && scenarioContext.hasCredentials() && scenarioContext.getCredentials().getUsername() != null) {
        username = scenarioContext.getCredentials().getUsername();
      }

      JSONObject data = new JSONObject();
      data.put("isLoggedIn", isLoggedIn());
      data.put("isRemoteLoggedIn", isRemoteLoggedIn());
      data.put("username", username);
      data.put("loginStatusLoc", loginStatusStringLoc);
      data.put("appVersion", SystemHelper.programVersion());
      data.put("lastUpdate", getLastUpdateFromCurrentIssue());
      data.put("networkActive", networkAvailable);
      data.put("serverConnActive", serverNetworkAvailable);

      return data.toString();
    } catch (Exception e) {
      logger.error("Could not format eTest status data to json", e);
      return "";
    }
  }

  /**
   * Empty string when there is no current issue or it has no last update timestamp.
   */
  private String getLastUpdateFromCurrentIssue() {
    ILPIssueDef currentIssue = ILPBookRegistry.instance().getCurrentIssue();
    return (currentIssue != null && currentIssue.getLastUpdate() != null) ? ConverterUtil.formatTimestamp(currentIssue.getLastUpdate().toDate()) : "";
  }

  protected void injectETests(final UIWebView aWebView) {
    try {
      logger.info("Handle request inject eTests");

      // Status data is injected before the list; an exception in either step is logged here and
      // skips what remains.
      injectStatusData(aWebView);
      String etestsAsJSON = getEtestsAsJSON();
      // parameter must be enclosed with single quotes to pass string as single parameter
      aWebView.execute(String.format(Locale.ENGLISH, "ILP_InjectETests('%s')", etestsAsJSON.replaceAll("['`´ʹ‘’‛❛❜′ˊˋ]", "\\\\'")));
    } catch (Exception e) {
      logger.error("Could not inject eTests", e);
    }
  }

  /**
   * Without remote login every eTest of the current course is listed; with it, only specifications
   * whose ids appear in authList, and those whose rating state is RATING_ALREADY_SUBMITTED are
   * also marked blocked.
   */
  private String getEtestsAsJSON() {
    List<ILPScenarioSpecification> allScenarioSpecEtests = null;
    List<String> allowedWithId = new ArrayList<>();
    List<String> blockedWithId = new ArrayList<>();

    if (!isRemoteLoggedIn()) {
      // display all etests
      allScenarioSpecEtests = ILPCourseManager.instance().fetchAllScenarioSpecificationETestsByCourse(ILPBookRegistry.instance().getCurrentCourse());

    } else {
      // check if etest is in list of allowed etests
      for (ILPETestingAuthorization authorization : authList) {
        allowedWithId.add(authorization.getScenarioReference());

        if (authorization.getAuthorizationRatingState() != null
            && authorization.getAuthorizationRatingState() == ETestingAuthorizedItemDTO1.StateEnum.RATING_ALREADY_SUBMITTED) {
          blockedWithId.add(authorization.getScenarioReference());
        }
      }

      allScenarioSpecEtests = ILPCourseManager.instance().fetchAllScenarioSpecificationsWithIdAndCourse(allowedWithId, ILPBookRegistry.instance().getCurrentCourse());
    }

    logger.info("Found " + allScenarioSpecEtests.size() + " matching eTest scenario");

    JSONArray etestList = new JSONArray();
    // An empty result yields the JSON text [].
    if (CollectionUtils.isNotEmpty(allScenarioSpecEtests)) {

      for (ILPScenarioSpecification scenarioSpecification : allScenarioSpecEtests) {
        ILPScenarioDefinition scenarioDefinition = scenarioSpecification.getScenarioDefinition();
        String etestStatus = "";

        if (scenarioDefinition != null) {
          try {
            // The latest stored scenario sets the CSS status: running gives the running class,
            // finished or duration reached gives the finished class, and any other state or no
            // scenario leaves it empty.
            ILPScenario latestScenario = ILPCourseManager.instance().fetchLatestScenarioOfDefinitionByPk(scenarioDefinition.getPk());

            if (latestScenario != null) {
              if (latestScenario.getStatusEnum() == ILPScenario.ScenarioStatus.SCENARIO_STATUS_RUNNING) {
                etestStatus = ILPETestTypes.vRunningETestCss;

              } else if (latestScenario.getStatusEnum() == ILPScenario.ScenarioStatus.SCENARIO_STATUS_FINISHED || latestScenario.getStatusEnum() == ILPScenario.ScenarioStatus.SCENARIO_STATUS_DURATION_REACHED) {
                etestStatus = ILPETestTypes.vFinishedETestCss;
              }
            }
          } catch (Exception e) {
            // A lookup failure is logged and the eTest is still listed with an empty status.
            logger.error("Could not determine state of eTestSpecification: " + scenarioSpecification, e);
          }
        }
        String startCommand = ILPBaseTypes.localhostUrlString() + BASE_START_COMMAND;

        // Being blocked overrides the computed status with the finished class and extends the
        // command, for example to
        // ...selectETestDef?definitionPk=${definitionPk}&ratingSubmitted=true.
        if (blockedWithId.contains(scenarioSpecification.getId())) {
          startCommand += "&" + START_COMMAND_BLOCK_ETEST;
          etestStatus = ILPETestTypes.vFinishedETestCss;
        }
        etestList.put(scenarioSpecification.toJSONObject(startCommand, etestStatus));
      }
    }

    return etestList.toString();
  }

  protected void setUsernameInProfile(final String username) {
    // Stores the user that deletePersistedETests compares against at the next login.
    ILPProfileManager.instance().getCurrentProfile().setCurrentETestingUser(username);
  }

  protected void setLoggedIn(boolean isLoggedIn) {
    this.isLoggedIn = isLoggedIn;
  }

  protected boolean isLoggedIn() {
    return isLoggedIn;
  }

  protected void setRemoteLoginSuccessful(boolean isRemoteLoggedIn) {
    this.isRemoteLoggedIn = isRemoteLoggedIn;
  }

  protected boolean isRemoteLoggedIn() {
    return isRemoteLoggedIn;
  }

  protected void resetContext() {
    ILPBookRegistry.instance().setScenarioContext(null);
  }

  /**
   * Clears both flags; the scenario context is cleared separately by resetContext.
   */
  protected void resetLoginState() {
    setLoggedIn(false);
    setRemoteLoginSuccessful(false);
  }


  /**
   * Checks the network on a new thread, then runs two page functions on the UI thread with the
   * same value: an available network gives setNetworkStatusActive(1); and
   * setIntegrationServerStatusActive(1);, otherwise both get 0.
   */
  protected void performUpdateAppStatusInformation(final UIWebView webView) {

    Runnable preLoadRunnable = new Runnable() {

      @Override
      public void run() {
        // Keeps the unformatted template if the network check throws, so the error log shows that
        // text.
        String activeLoginCommand = "setNetworkStatusActive(%d);";

        try {
          final boolean networkAvailable = UIDevice.currentDevice().networkAvailable(false);
          activeLoginCommand = String.format(Locale.ENGLISH, activeLoginCommand, networkAvailable ? 1 : 0);

          // The server status follows the network status
          final String finalServerStatusScript = String.format(Locale.ENGLISH, "setIntegrationServerStatusActive(%d);", networkAvailable ? 1 : 0);
          // Copied to a final local because activeLoginCommand is reassigned and the anonymous
          // Runnable can only capture effectively final variables.
          final String finalScript = activeLoginCommand;
          ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
            @Override
            public void run() {
              webView.execute(finalScript);
              webView.execute(finalServerStatusScript);
            }
          });
        } catch (Exception e) {
          logger.error("Javascript call error: " + activeLoginCommand, e);
        }
      }
    };
    Thread preloadSrvThread = new Thread(preLoadRunnable);
    preloadSrvThread.start();
  }

}
