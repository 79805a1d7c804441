/*
 * Runs the eTest workflow inside the web-view detail area by handing URL requests, HTML rewriting
 * and load notifications to a replaceable state object, and switching that object through login,
 * start, evaluation and reset. Login stores credentials and tries the remote server, falling back
 * to a secure code. Selecting and starting a test are deferred on the UI thread. A running test
 * drives timers whose events refresh the toolbar and persist elapsed seconds. Evaluation runs on a
 * background thread: it computes points and a mark, exports the answers as Base64, transmits them,
 * then returns to the UI thread to open a configured evaluation page. Per-user progress lives in
 * settings under keys built from course id, course reference, issue id and exercise group code, so
 * credentials and the selected eTest must be set before start or evaluation.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILPTimer;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.dto.ILPETestDescription;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.syn.ILPSynchronizer;
import ch.miretec.ilp.book.syn.ex.ILPAnswerExporter;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.integration.client.ILPAuthenticationException;
import ch.miretec.ilp.integration.client.ILPETestCredentials;
import ch.miretec.ilp.integration.client.ILPETestingCommunicationService;
import ch.miretec.ilp.integration.client.ILPETestingRestClient;
import ch.miretec.ilp.integration.client.ILPServerCommunicationException;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPAdditionalDetailViewController;
import ch.miretec.ilp.vc.ILPBaseWebViewNavigationHandler;
import ch.miretec.ilp.vc.exs.ILPExercisesStatisticsManager;
import ch.miretec.ilp.view.ILPViewMediator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the timer delegate so the ILPTimer created in startTimerTasks calls back here for
 * forced-end, clock and countdown events.
 */
public class ILPETestingAdditionalDetailViewController extends ILPAdditionalDetailViewController implements ILPTimer.ILPTimerDelegate {

    /**
     * Returned by getControllerName to identify this controller.
     */
    public static final String CONTROLLER_NAME = "eTestingController";
    /**
     * Delay in milliseconds applied to the runnables queued by selectETest, startETest and
     * loadTopicAsync, instead of running them at once.
     */
    public static final int DELAY_WEBVIEW_TERMINATE_MS = 200;
    public final static ILogger logger = ILPLogManager.getLogger(ILPETestingAdditionalDetailViewController.class);
    /**
     * Currently selected eTest; null until a select or start runnable runs, and cleared by
     * resetController; the settings-key helpers return an empty key while it is null.
     */
    private ILPETestDescription eTest;
    /**
     * Replaced on every login attempt, even one that fails validation and returns early; start,
     * evaluation and retrieval read the username from it, so a login must come first.
     */
    private ILPETestCredentials credentials;
    /**
     * True only when the server accepted the credentials; false when access was granted through
     * the secure-code fallback.
     */
    private boolean remoteLoginSuccessful;
    /**
     * Written only by createAndSendETestResults; true only after the transmit call returns without
     * an exception.
     */
    private boolean resultsSendToServerSuccessful;
    /**
     * Created by startTimerTasks; its tasks are cancelled on evaluation and on reset.
     */
    private ILPTimer timer;
    /**
     * Every web-view callback is forwarded to this object, so replacing it through changeState
     * changes how requests and pages are handled; it starts in the not-logged-in state.
     */
    private ILPAbstractETestingState state = new ILPNotLoggedInState(this);
    /**
     * Single remote endpoint used for the availability check, login, eTest retrieval and result
     * transmission.
     */
    private ILPETestingCommunicationService communicationIntegrationServer = new ILPETestingRestClient();

    /**
     * Only when the current course defines a force-load issue, activation puts the controller back
     * into the not-logged-in state; eTest, credentials and timer are left as they were.
     */
    @Override
    public void activated() {
        if (ILPBookRegistry.instance().getCurrentCourse() != null && ILPBookRegistry.instance().getCurrentCourse().getForceLoadIssue() != null) {
            changeState(new ILPNotLoggedInState(this));
        }
    }

    /**
     * Leaving the view during a running test fully resets the controller; in any other state
     * nothing changes. Elapsed time already written to settings by updateTimeLabel stays stored.
     */
    @Override
    public void deactivate() {
        if (state instanceof ILPETestRunningState) {
            resetController();
        }
    }

    public boolean hasETest() {
        return eTest != null;
    }

    /**
     * Clears the selected test, the credentials and the login flag, cancels the timer before
     * dropping it, and returns to the not-logged-in state.
     */
    public void resetController() {
        eTest = null;
        credentials = null;
        if (timer != null) {
            timer.cancelAllTasks();
        }
        timer = null;
        remoteLoginSuccessful = false;
        changeState(new ILPNotLoggedInState(this));
    }

    /**
     * Every request routed here switches the book into eTest mode before the state decides whether
     * it consumes the request.
     */
    @Override
    public boolean handleRequest_inWebView_navigationType_withDetailViewController(NSURLRequest request, UIWebView uiWebView, WebHelper.UIWebViewNavigationType navigationType, ILPAbstractDetailViewController detailViewController) {
        ILPBookRegistry.instance().setInETestMode(true);
        String urlString = request.getUrl().toExternalForm();
        // The pruned URL is what the state matches on, while the parameters are extracted from the
        // full URL string, query included.
        String parsedURL = ILPBaseTypes.pruneURLString(urlString);
        ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(urlString);
        // A true result from the state means the request was handled here and the caller should
        // not process it further.
        if(state.handleRequest_inWebView_navigationType_withDetailViewController_withParameters(parsedURL,
                uiWebView, navigationType, detailViewController, parameters)){
            return true;
        }
        return false;
    }

    /**
     * Substitutes the language placeholder first, then lets the current state rewrite the page.
     */
    @Override
    public String modifyHtml_withDetailViewController(String html, ILPAbstractDetailViewController detailViewController) {
        // Starting from the raw HTML means an exception in either step returns the last value
        // assigned, for example the language-substituted page when only the state call fails.
        String result = html;
        try {
            result = html.replace("${language.code}", ILPBaseSettingsHelper.instance().appLanguageCode());
            result = state.modifyHtml(result, detailViewController);
        } catch (Exception e) {
            logger.error("Modify html failed: " + e.getMessage() + e);
        }
        return result;
    }


    @Override
    public void webViewDidFinishLoad(UIWebView webView) {
        // Exceptions from the state are logged and swallowed so a failing state never propagates
        // out of the load notification.
        try {
            state.webViewDidFinishLoad(webView);

        } catch (Exception e) {
            logger.error("Web View did finish load call error." + e);
        }
    }

    /*** eTesting Main **/

    @Override
    public void handleTimerEvent(String eventName, Map<String, Object> userInfo) {
        // Only the forceEndETest task acts; its userInfo map is the one built in startTimerTasks,
        // which carries the eTest and the detail view controller.
        if (eventName.equals("forceEndETest")) {
            logger.info("Timer task forced end eTest");
            evaluateETest((ILPETestDescription) userInfo.get("eTest"), (ILPBaseWebViewNavigationHandler) userInfo.get("detailViewController"));
        }

    }

    /**
     * Clock mode counts up; the elapsed seconds and the settings key are passed on so
     * updateTimeLabel can persist progress.
     */
    @Override
    public void handleClockEvent(Map<String, Object> userInfo) {
        updateTimeLabel((String) userInfo.get("clockTimePassedAsString"), (Integer) userInfo.get("clockTimePassedInSec"), (String) userInfo.get("pastTimeKey"), (ILPBaseWebViewNavigationHandler) userInfo.get("detailViewController"));
    }

    /**
     * Countdown mode shows the remaining time as the label but still stores clockTimePassedInSec,
     * so the persisted value is the elapsed time in both modes.
     */
    @Override
    public void handleCountdownEvent(Map<String, Object> userInfo) {
        updateTimeLabel((String) userInfo.get("countdownTimeLeftAsString"), (Integer) userInfo.get("clockTimePassedInSec"), (String) userInfo.get("pastTimeKey"), (ILPBaseWebViewNavigationHandler) userInfo.get("detailViewController"));
    }

    /**
     * A communication failure is logged and reported as unavailable, so callers only ever get a
     * boolean.
     */
    public boolean isETestServiceAvailable() {
        boolean isAvailable = false;
        try {
            isAvailable = communicationIntegrationServer.isServiceAvailable();
        } catch (ILPServerCommunicationException e) {
            logger.error("Could not connect to eTesting service, reason: currently not available.");
        }
        return isAvailable;
    }

    /**
     * Public entry point; the work is in performLogin so subclasses can override it.
     */
    public void login(String username, String password, String secureCode, ILPIssueDef issue) {
        performLogin(username, password, secureCode, issue);
    }

    /**
     * Checks run in order: missing username, missing password while online, offline access by
     * secure code, then server login. Example: offline, username "anna", valid secure code gives
     * the logged-in state with remoteLoginSuccessful false. Online with a wrong password and an
     * invalid code shows the invalid-password alert and stays logged out.
     */
    protected void performLogin(String username, String password, String secureCode, ILPIssueDef issue) {
        ILPETestCredentials eTestCredentialsTmp = new ILPETestCredentials(username, password, secureCode);
        // Credentials are stored before validation, so a rejected attempt still replaces the
        // previous credentials.
        setCredentials(eTestCredentialsTmp);

        // Network availability is read once and used for every branch below.
        boolean connectionAvailable = UIDevice.currentDevice().networkAvailable(false);
        // Computed up front because it is the fallback in the offline branch and in both exception
        // handlers.
        boolean secureCodeValid = ILPETestSecureCodeHelper.isValidSecureCodeForIssue(secureCode, issue);

        // eTesting server login validation
        if (StringUtils.isEmpty(username)) {
            // missing username
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("message.etesting.login.missingUsername");
            return;
        } else if (connectionAvailable && StringUtils.isBlank(password)) { // either password or secure code
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("message.etesting.login.missingPassword");
            return;
        } else if (!connectionAvailable || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            if(!secureCodeValid){
                ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("message.etesting.login.useSecureCode");
                return;
            } else {
                setRemoteLoginSuccessful(false);
            }
        } else {
            logger.info("Performing login for user: " + username + ", connectionAvailable: " + connectionAvailable + ", usingSecureCode: " + StringUtils.isNotBlank(secureCode));
            try {
                // The origin returned by the server is kept on the credentials object that was
                // stored above.
                String origin = communicationIntegrationServer.login(eTestCredentialsTmp);
                eTestCredentialsTmp.setOrigin(origin);
                setRemoteLoginSuccessful(true);
            } catch (ILPAuthenticationException e) {
                // failed to authenticate (either wrong password, username, or other application error
                if(!secureCodeValid) {
                    logger.warn("Authentification failed, could not log in with user: " + username, e);
                    ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("message.invalid.password");
                    return;
                } else {
                    setRemoteLoginSuccessful(false);
                }
            } catch (ILPServerCommunicationException e) {
                // failed to authenticate (server unavailable)
                if(!secureCodeValid) {
                    logger.warn("Server down, could not log in with user: " + username, e);
                    return;
                } else {
                    setRemoteLoginSuccessful(false);
                }
            }
        }

        // Reached only by the paths that did not return; the topic is reloaded so the page is
        // rendered by the logged-in state.
        changeState(new ILPLoggedInState(this));
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        viewMediator.reloadCurrentTopic(issue, false);
    }

    /**
     * Returns an empty list when the server call throws, and whatever the service returned
     * otherwise, which is only logged when null or empty; credentials must be set because the
     * username is logged first.
     */
    protected List<ILPETestDescription> retrieveETests() {
        logger.info("Retrieving eTests for user: " + credentials.getUsername());
        List<ILPETestDescription> eTests = new ArrayList<>();
        try {
            eTests = communicationIntegrationServer.retrieveETests(getCredentials());
            if (eTests == null || eTests.isEmpty()) {
                logger.error("Could not retrieve etests for user: " + credentials.getUsername());
            } else {
                logger.info("Retrieved " + eTests.size() + " eTests");
            }
        } catch (ILPAuthenticationException e) {
            logger.error("Could not retrieve eTest, invalid user credentials");
        } catch (ILPServerCommunicationException e) {
            logger.error("Could not retrieve eTest, server error: " + e.getMessage());
        }
        return eTests;
    }

    /**
     * The eTest field is set only when the delayed runnable runs, so hasETest stays false until
     * then.
     */
    public void selectETest(ILPETestDescription eTest, ILPTopic actualTopic) {
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        viewMediator.runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
                performSelectETest(eTest, actualTopic);
            }
        }, DELAY_WEBVIEW_TERMINATE_MS);
    }

    /**
     * Stores the selection, then reloads the given topic so the current state renders it with the
     * selected test.
     */
    protected void performSelectETest(ILPETestDescription eTestTemp, ILPTopic actualTopic) {
        eTest = eTestTemp;
        logger.info("Selected eTest: " + eTest);
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        viewMediator.reloadTopic(actualTopic, true);
    }


    /*** eTesting Evaluation **/

    public void startETest(ILPETestDescription eTest, ILPBaseWebViewNavigationHandler detailViewController) {
        // Start is deferred on the UI thread by the same delay as selection; all the work happens
        // in performStartETest.
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();

        viewMediator.runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
                performStartETest(eTest, detailViewController);
            }
        }, DELAY_WEBVIEW_TERMINATE_MS);
    }

    /**
     * A null argument keeps the previously selected eTest, so the field must already hold one in
     * that case.
     */
    protected void performStartETest(ILPETestDescription eTestTemp, ILPBaseWebViewNavigationHandler detailViewController) {
        if (eTestTemp != null) {
            eTest = eTestTemp;
        }
        logger.info("Starting eTest: " + eTest);

        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        String keyUsername = formatUsernameKeyForETest(eTest);
        String keyState = formatStateKeyForETest(eTest);
        String keyPastTime = formatPastTimeKeyForETest(eTest);

        // A missing stored username, or one differing ignoring case, means another user used this
        // test on the device: answers, eTest settings and elapsed time are wiped. Example: stored
        // "Anna" and login "anna" count as the same user, so nothing is wiped.
        if (StringHelper.isEmpty(ILPSettingsHelper.instance().getETestUsernameForKey(keyUsername)) || !ILPSettingsHelper.instance().getETestUsernameForKey(keyUsername).equalsIgnoreCase(credentials.getUsername())) {
            // a new user has logged in, clean all previous records!
            cleanCurrentETest();
            ILPBookSettingsHelper.instance().removeETestSettingsForETest(eTest);
            ILPSettingsHelper.instance().setETestPastTime(keyPastTime, 0);
        } else if (ILPSettingsHelper.instance().getETestUsernameForKey(keyUsername).equalsIgnoreCase(credentials.getUsername()) && ILPSettingsHelper.instance().getETestingStateCodeForKey(keyState) == ILPAbstractETestingState.ETestingState.FINISHED.getCode()) {
            // the eTest has already been finished by this user
            evaluateETest(eTest, detailViewController);
            return;
        }
        // The state must change first because the stored state code is derived from the current
        // state's class on the next line.
        changeState(new ILPETestRunningState(this));
        ILPSettingsHelper.instance().setETestUsernameWithStateCode(keyUsername, credentials.getUsername(), keyState, ILPAbstractETestingState.ETestingState.codeFromState(state.getClass()));
        // Navigation happens before the timers start; the toolbar items are posted last with a
        // placeholder label that timer ticks overwrite.
        viewMediator.navigateAndLoadExercisesOfGroup(eTest.getIssue(), eTest.getExerciseGroup());
        startTimerTasks(eTest, detailViewController);
        configureAdditionalCommandToolItems(detailViewController);
    }

    /**
     * Cleans whatever test is currently selected, doing nothing when none is.
     */
    public void cleanCurrentETest() {
        ILPETestDescription eTestToClean = getETest();
        cleanETest(eTestToClean);
    }

    /**
     * With no eTest or no issue nothing is cleaned. Otherwise user answers of the exercise group
     * are deleted, exercises unmarked (a failure there is only logged), exercises re-randomized if
     * the issue defines it, and synchronized data for the whole course removed.
     */
    public void cleanETest(ILPETestDescription eTest) {
        if (eTest == null)
            return;

        ILPIssueDef issue = eTest.getIssue();
        if (issue != null) {
            logger.info("Cleaning eTest from course: " + eTest.getCourse());
            ILPCourseManager.instance().deleteAllAnswersOfIssue_answerType_exerciseGroup(issue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, eTest.getExerciseGroup());
            try {
                ILPCourseManager.instance().markAllExercisesAsUnselected(issue, eTest.getExerciseGroup());
            } catch (PersistenceException e) {
                logger.warn("Could not unmark exercises from eTest issue " + issue);
            }
            ILPInitializer.instance().randomizeExercisesIfDefinedOfIssue_exerciseGroup(issue, eTest.getExerciseGroup());
            ILPSynchronizer.instance().deleteAllSynchronizedDataForCourse(eTest.getCourse());
        }
    }

    /**
     * No-op when no eTest is selected.
     */
    public void evaluateETest(ILPBaseWebViewNavigationHandler detailViewController) {
        if (eTest != null) {
            evaluateETest(eTest, detailViewController);
        }
    }

    /**
     * Hops to the UI thread first; doPerformEvaluateETest then moves the heavy work to a
     * background thread.
     */
    public void evaluateETest(ILPETestDescription eTest, ILPBaseWebViewNavigationHandler detailViewController) {
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        viewMediator.runInUIThread(new Runnable() {
            @Override
            public void run() {
                doPerformEvaluateETest(eTest, detailViewController);
            }
        });
    }

    /**
     * A null argument keeps the currently selected eTest, which must then be set.
     */
    protected void doPerformEvaluateETest(ILPETestDescription eTestTemp, final ILPBaseWebViewNavigationHandler detailViewController) {
        if (eTestTemp != null) {
            eTest = eTestTemp;
        }
        logger.info("Evaluating eTest: " + eTest);

        // Sent on the UI thread before the background thread is started, so it is issued ahead of
        // the export that reads the answers.
        storeCurrentExercise(eTest.getIssue());
        Thread evaluationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Switching to the finished state first makes the code stored below the finished
                // code, which performStartETest checks to skip a restart for the same user.
                changeState(new ILPETestFinishedState(ILPETestingAdditionalDetailViewController.this));

                String keyUsername = getUsernameKeyForCurrentETest();
                String keyState = getStateKeyForCurrentETest();
                // The local variable named state hides the field, so the field is read through the
                // outer instance.
                int state = ILPAbstractETestingState.ETestingState.codeFromState(ILPETestingAdditionalDetailViewController.this.state.getClass());
                ILPSettingsHelper.instance().setETestUsernameWithStateCode(keyUsername, credentials.getUsername(), keyState, state);

                // Cancels the timer's tasks so the countdown and the forced-end task are no longer
                // meant to fire after evaluation has begun.
                if (timer != null) {
                    timer.cancelAllTasks();
                }

                // Statistics, export and the network call run on this background thread rather
                // than the UI thread.
                createAndSendETestResults();

                ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
                // Navigation to the evaluation page is posted back to the UI thread once sending
                // has finished, whether or not it succeeded.
                viewMediator.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        logger.info("eTest evaluation complete, go to evaluation page");
                        navigateToEvaluationPage();
                    }
                });
            }
        });

        evaluationThread.start();
    }

    /**
     * Resets the success flag, loads the exercises of the group, computes points and mark, writes
     * them into the eTest, exports the answers as Base64 and sends everything when the network is
     * up. A persistence failure anywhere aborts the rest with the flag false.
     */
    protected void createAndSendETestResults() {
        try {
            resultsSendToServerSuccessful = false;
            ILPExercise.ExerciseGroup exerciseGroup = getETest().getExerciseGroup();
            ILPIssueDef issue = getETest().getIssue();
            String sortExercisesBy = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
            List<ILPExercise> exercisesToExport = ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(issue, exerciseGroup, null, sortExercisesBy);

            // calculate rating and points
            ILPExercisesStatisticsManager resultsStatisticsManager = new ILPExercisesStatisticsManager();
            resultsStatisticsManager.setCurrentIssue(issue);
            resultsStatisticsManager.setCurrentExercises(exercisesToExport);
            // Both rating thresholds are fixed at 0.95; the points precision comes from the book
            // property, defaulting to 0.01.
            resultsStatisticsManager.calculateStatisticsUsingRatingCorrectThreshold_ratingIncorrectThreshold_precision(0.95f, 0.95f, issue.bookPropertyFloatForKey_defaultValue("ILPETest.pointsPrecision", 0.01f));
            // The mark precision is read from the book property, defaulting to 0.5.
            float rating = resultsStatisticsManager.getSwissLinearScaleMarkWithPrecision(issue.bookPropertyFloatForKey_defaultValue("ILPETest.ratingPrecision", 0.5f));
            float achievedPoints = resultsStatisticsManager.getTotalReachedPoints();
            float totalPoints = resultsStatisticsManager.getTotalMaxPoints();
            eTest.setAchievedPoints(achievedPoints);
            eTest.setMaxPoints(totalPoints);
            eTest.setAchievedMark(rating);
            eTest.setSolvedExercises(resultsStatisticsManager.getTotalSolved());
            eTest.setUnsolvedExercises(resultsStatisticsManager.getTotalUnsolved());
            // Points and mark are sent as strings with at most four fraction digits.
            String achievedPointsString = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(achievedPoints, 4);
            String ratingString = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(rating, 4);

           // data in tmp file
            String contentType = ILPSynchronizer.contentTypeForExerciseGroup(exerciseGroup);
            // Sent instead of the export when writing or reading the temporary file throws.
            String base64EncodedExportString = "<Test>No Data</Test>";
            try {
                // The exporter writes into this temporary path; the file is read back as bytes,
                // Base64-encoded and deleted. The exercise count passed along is 0 when the
                // fetched list is null.
                File resultFile = File.createTempFile("eTest", null);
                String exportFilePath = resultFile.getAbsolutePath();
                new ILPAnswerExporter().exportAnswersOfIssue_exerciseGroup_contentType_intoFilePath(issue, exerciseGroup, contentType, exportFilePath, exercisesToExport != null ? exercisesToExport.size() : 0L);
                File xmlFile = new File(exportFilePath);
                byte[] xmlDataBytes = NSMutableData.dataWithContentsOfFile(xmlFile).getData();
                base64EncodedExportString = ILPBaseRegistry.instance().getResourceHelper().base64EncodeAsString(xmlDataBytes);
                xmlFile.delete();
            } catch (IOException e) {
                logger.error("Could not dump eTest results, reason: " + e);
            }

            // send to server
            try {
                // Without network the results are not sent and the flag stays false; nothing here
                // retries later.
                if (UIDevice.currentDevice().networkAvailable(false)) {
                    communicationIntegrationServer.transmitETestResult(getCredentials(), eTest, base64EncodedExportString, achievedPointsString, ratingString);
                    resultsSendToServerSuccessful = true;
                    logger.info("eTest is stored successful");
                } else {
                   logger.warn("Could not store eTest, no network available");
                }
            } catch (ILPAuthenticationException e) {
                // invalid user name password
                resultsSendToServerSuccessful = false;
                logger.warn("Could not store eTest, wrong user credentials");
            } catch (ILPServerCommunicationException e) {
                // invalid service response (e.g. no connection)
                resultsSendToServerSuccessful = false;
                logger.error("Could not store eTest, server error" + e);
            }
        } catch (PersistenceException e) {
            resultsSendToServerSuccessful = false;
            logger.error("Could not store eTest, reason: " + e);
        }
    }

    /**
     * All timer callbacks share one userInfo map holding the controller, the eTest and the
     * settings key. Timing resumes from the stored elapsed seconds, so a restarted test continues
     * where it stopped.
     */
    public void startTimerTasks(ILPETestDescription eTest, ILPBaseWebViewNavigationHandler detailViewController) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("detailViewController", detailViewController);
        userInfo.put("eTest", eTest);

        // Read from the eTest field, which performStartETest has already set; a positive duration
        // selects countdown mode with a forced end, zero or less a clock counting up.
        float durationOfETest = getETestDurationInMinutes();

        boolean useCountdown = durationOfETest > 0;
        String pastTimeKey = formatPastTimeKeyForETest(eTest);
        int pastTimeInSec = ILPSettingsHelper.instance().getETestPastTimeInSecForKey(pastTimeKey);
        userInfo.put("pastTimeKey", pastTimeKey);

        timer = new ILPTimer(this);
        if (useCountdown) {
            int timeInSec = ConverterUtil.formatMinutesFloat2SecondsInteger(durationOfETest);
            timer.startTimerCountdown("updateTime", pastTimeInSec, timeInSec, userInfo);
            // Remaining milliseconds until the forced end. Example: 45 minutes gives 2700 s; with
            // 600 s already stored the task fires after 2,100,000 ms. With 3000 s stored the value
            // is negative, is clamped to 0 and the task is scheduled at once.
            int rest = (timeInSec - pastTimeInSec) * 1000;
            rest = rest <= 0 ? 0 : rest; // safety check
            timer.startTask("forceEndETest", userInfo, rest, 0);
        } else {
            timer.startTimerClock("updateTime", pastTimeInSec, userInfo);
        }
    }

    /**
     * Called on every clock or countdown tick. Reposts the time label and the exit item, then
     * stores the elapsed seconds so a later start resumes from them.
     */
    public void updateTimeLabel(String newTimeLabel, int pastTimeInSeconds, String pastTimeKey, ILPBaseWebViewNavigationHandler detailViewController) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("itemId", "timeLeft");
        userInfo.put("label", newTimeLabel);
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        viewMediator.postEvent("addCommandToolItem", userInfo);
        userInfo.clear();

        // exit item
        String exitETestCommand = ILPBaseTypes.localhostUrlString() + StringHelper.extractString_after(ILPETestTypes.urlEvaluateETest, ILPETestTypes.protocolUrl);
        Map<String, Object> exitItem = new HashMap<>();
        exitItem.put("itemId", "endETest");
        exitItem.put("image", "icons/common/exit.png");
        exitItem.put("command", exitETestCommand);
        exitItem.put("tooltip", "label.etesting.exit.etest");
        viewMediator.postEvent("addCommandToolItem", exitItem);

        ILPSettingsHelper.instance().setETestPastTime(pastTimeKey, pastTimeInSeconds);
    }

    /**
     * Reloads the given topic so the current state re-renders it.
     */
    public void loadTopic(ILPTopic actualTopic) {
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        viewMediator.reloadTopic(actualTopic, true);
    }

    /**
     * Same as loadTopic, deferred on the UI thread by the shared delay.
     */
    public void loadTopicAsync(final ILPTopic actualTopic) {
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        viewMediator.runInUIThread_afterDelay(new Runnable() {
            @Override
            public void run() {
                loadTopic(actualTopic);
            }
        }, DELAY_WEBVIEW_TERMINATE_MS);
    }

    /**
     * Asks for confirmation; only a yes leaves the test. Cleaning must come before resetController
     * because the reset nulls the eTest that cleanCurrentETest reads.
     */
    public void navigateToPortal() {
        ViewHelper.OnResultCallback navigateToPortalCallback = new ViewHelper.OnResultCallback() {
            @Override
            public void onYes() {
                cleanCurrentETest();
                ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(null);
                ILPBookRegistry.instance().setInETestMode(false);
                resetController();
                ILPViewRegistry.instance().getViewMediator().navigateToPortal(true);
            }
            @Override
            public void onCancel() {
            }
            @Override
            public void onNo() {
            }
        };
        ViewHelper viewHelper = ILPBaseRegistry.instance().getViewHelper();
        viewHelper.askCodeWithResultCallback("message.etesting.exit.to.portal", navigateToPortalCallback);
    }

    /**
     * Does nothing without a selected eTest. On a yes, the entry issue and topic are resolved from
     * book properties, and the controller is reset and navigates only when both were found.
     */
    public void navigateToEntryPoint() {
        if (eTest == null)
            return;

        ViewHelper.OnResultCallback navigateToPrologCallback = new ViewHelper.OnResultCallback() {
            @Override
            public void onYes() {
                ILPIssueDef eTestIssue = eTest.getIssue();
                String keyPrologIssueName = "ILPETest.page.entryPoint.issueId";
                // Defaults to the eTest's own issue id, so a missing property leads to the branch
                // that uses the force-load or default issue.
                String prologIssueName = eTestIssue.bookPropertyStringForKey_defaultValue(keyPrologIssueName, eTest.getIssue().getIssueId());
                String keyPrologTopicName = "ILPETest.page.entryPoint.topicId";
                String prologTopicName = eTestIssue.bookPropertyStringForKey_defaultValue(keyPrologTopicName, null);
                ILPIssueDef prologIssue = eTestIssue;
                ILPTopic prologTopic = null;

                // first get prolog issue
                if (!eTestIssue.getIssueId().equals(prologIssueName)) {
                    ILPCourseDef course = eTestIssue.getCourse();
                    // Cleared before the fetch so a failed lookup leaves it null, which blocks
                    // navigation at the end.
                    prologIssue = null;
                    try {
                        prologIssue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(prologIssueName, course.getCourseId(), course.getReference());
                        logger.warn("No prologIssue with bookProperty " + keyPrologIssueName + "=" + prologIssueName + " has been found");
                    } catch (Exception e) {
                        logger.warn("Could not fetch prolog issue " + prologIssue + ", reason: " + e);
                    }
                } else {
                    // When the entry issue is the eTest's own issue, the course's force-load issue
                    // wins, then the course default issue.
                    ILPIssueDef forceLoadIssue = eTestIssue.getCourse().getForceLoadIssue();
                    if(forceLoadIssue == null){
                        logger.warn("No issue has been defined as forceLoadIssueId in course. Taking the defaultIssue to navigate.");
                        try {
                            prologIssue = ILPCourseManager.instance().fetchDefaultIssueWithCourseId_courseReference(eTestIssue.getCourse().getCourseId(), eTestIssue.getCourse().getReference());
                        } catch (PersistenceException e) {
                            logger.warn("Could not fetch default issue for course: " + eTestIssue.getCourse(), e);
                        }
                    } else {
                        prologIssue = forceLoadIssue;
                    }
                }

                // A configured topic is looked up first, and the first topic of the issue is the
                // fallback; any exception in either lookup leaves the topic null.
                try {
                    if (prologTopicName != null) {
                        prologTopic = ILPCourseManager.instance().fetchTopicWithAccessPath_issue(prologTopicName, prologIssue);
                        if(prologTopic == null) {
                            logger.warn("No topic found with bookProperty " + keyPrologTopicName + "=" + prologTopicName);
                        }
                    }
                    if(prologTopic == null){
                        logger.error("Could not find property to navigate for entry point. Specify in ILPBookAdditions.properties the following property: "+keyPrologTopicName+". Navigating to first topic.");
                        prologTopic = ILPCourseManager.instance().fetchFirstTopicInIssue(prologIssue);
                    }
                } catch (Exception e) {
                    prologTopic = null;
                    logger.warn("Could not fetch topic " + prologTopicName + " for prolog issue " + prologIssue + ", reason: " + e);
                }

                // navigate
                if (prologIssue != null && prologTopic != null) {
                    resetController();
                    ILPViewRegistry.instance().getViewMediator().navigateToHolderWithIssue(prologIssue);
                    if (prologTopic != null) {
                        ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(prologTopic, null, 0, null, null);
                    }
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onNo() {
            }
        };
        ViewHelper viewHelper = ILPBaseRegistry.instance().getViewHelper();
        viewHelper.askCodeWithResultCallback("message.etesting.exit.results", navigateToPrologCallback);
    }

    /**
     * Requires a selected eTest. The evaluation issue id is mandatory and missing or unknown ids
     * stop with an error, while a missing topic falls back to the issue's first topic.
     */
    public void navigateToEvaluationPage() {
        ILPIssueDef eTestIssue = eTest.getIssue();
        // Book properties are reloaded before the two evaluation keys are read.
        eTestIssue.reloadBookProperties();
        String keyEpilogIssueName = "ILPETest.page.evaluateETest.issueId";
        String epilogIssueName = eTestIssue.bookPropertyStringForKey_defaultValue(keyEpilogIssueName, null);
        String keyEpilogTopicName = "ILPETest.page.evaluateETest.topicId";
        String epilogTopicName = eTestIssue.bookPropertyStringForKey_defaultValue(keyEpilogTopicName, null);
        ILPIssueDef epilogIssue = null;
        ILPTopic epilogTopic = null;

        // id issueid not found
        if(StringUtils.isBlank(epilogIssueName)){
            logger.error("Could not find property to navigate issue for etest evaluation. Specify in ILPBookAdditions.properties the following property: "+keyEpilogIssueName);
            return;
        }

        ILPCourseDef course = eTestIssue.getCourse();
        try {
            epilogIssue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(epilogIssueName, course.getCourseId(), course.getReference());
        } catch (Exception e) {
            epilogIssue = null;
            logger.warn("Could not fetch epliog issue " + epilogIssue + ", reason: " + e);
        }
        // fetched issue does not exist
        if(epilogIssue == null){
            logger.error("Could not find issue with Id " + epilogIssueName + " to navigate for etest  evaluation. Specify a valid property in ILPBookAdditions.properties the following property: " + keyEpilogIssueName);
            return;
        }

        // find epilog topic
        try {
            epilogTopic = ILPCourseManager.instance().fetchTopicWithAccessPath_issue(epilogTopicName, epilogIssue);
        } catch (Exception e) {
            epilogTopic = null;
            logger.warn("Could not fetch topic " + epilogTopicName + " for epliog issue " + epilogIssue + ", reason: " + e);
        }
        if(epilogTopic == null) {
            logger.warn("Could not find topic for etest evaluation. Specify in ILPBookAdditions.properties the following property: "+ keyEpilogTopicName+". Taking first topic");
            epilogTopic = epilogIssue.getFirstTopic();
        }

        ILPViewRegistry.instance().getViewMediator().navigateToHolderWithIssue(epilogIssue);
        ILPViewRegistry.instance().getViewMediator().reloadTopic(epilogTopic, true);
    }

    /**
     * A blank id or a failed lookup loads the whole exercise group without a focused exercise; a
     * found exercise is passed as the one to focus.
     */
    public void navigateToCorrectionMode(String focusedExerciseId) {
        ILPExercise focusedExercise = null;
        if (!StringUtils.isBlank(focusedExerciseId)) {
            try {
                focusedExercise = ILPCourseManager.instance().fetchExerciseWithId_issue_exerciseGroup(focusedExerciseId, eTest.getIssue(), eTest.getExerciseGroup());
            } catch (PersistenceException e) {
                logger.error("Could not fetch exercise by id: " + focusedExerciseId + ", issue: " + eTest.getIssue() + ", and exercisegroup: " + eTest.getExerciseGroup());
            }
        }
        if (focusedExercise != null) {
            ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercisesOfGroup(eTest.getIssue(), eTest.getExerciseGroup(), focusedExercise);
        } else {
            ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercisesOfGroup(eTest.getIssue(), eTest.getExerciseGroup());
        }
        // The same map first carries the course identifiers for the corrected-mode event, and is
        // then extended with the exit item keys, so that event also carries courseId.
        Map<String, Object> userInfo = new HashMap<>();
        ILPCourseDef course = eTest.getIssue().getCourse();
        userInfo.put("courseId", course.getCourseId());
        userInfo.put("courseReference", course.getReference());
        ILPViewRegistry.instance().getViewMediator().postEvent("toggleCorrectedMode", userInfo);

        // exit item
        String exitETestCommand = ILPBaseTypes.localhostUrlString() + StringHelper.extractString_after(ILPETestTypes.urlEvaluationPageETest, ILPETestTypes.protocolUrl);
        userInfo.put("itemId", "endETest");
        userInfo.put("image", "icons/common/exit.png");
        userInfo.put("command", exitETestCommand);
        userInfo.put("courseReference", course.getReference());
        ILPViewRegistry.instance().getViewMediator().postEvent("addCommandToolItem", userInfo);
    }

    /**
     * Posts the initial toolbar items for a running test: a time label starting at 00:00 and an
     * exit item pointing at the evaluate URL.
     */
    protected void configureAdditionalCommandToolItems(ILPBaseWebViewNavigationHandler detailViewController) {
        Map<String, Object> userInfo = new HashMap<>();

        // time left item
        userInfo.put("itemId", "timeLeft");
        userInfo.put("label", "00:00");
        userInfo.put("tooltip", "label.etesting.time.left");
        ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
        viewMediator.postEvent("addCommandToolItem", userInfo);

        // exit item
        String exitETestCommand = ILPBaseTypes.localhostUrlString() + StringHelper.extractString_after(ILPETestTypes.urlEvaluateETest, ILPETestTypes.protocolUrl);
        Map<String, Object> exitItem = new HashMap<>();
        exitItem.put("itemId", "endETest");
        exitItem.put("image", "icons/common/exit.png");
        exitItem.put("command", exitETestCommand);
        exitItem.put("tooltip", "label.etesting.exit.etest");
        viewMediator.postEvent("addCommandToolItem", exitItem);
    }

    /**
     * The three getters build their keys from the current eTest and return an empty key while none
     * is selected.
     */
    protected String getPastTimeKeyForCurrentETest() {
        return formatPastTimeKeyForETest(eTest);
    }

    protected String getUsernameKeyForCurrentETest() {
        return formatUsernameKeyForETest(eTest);
    }

    protected String getStateKeyForCurrentETest() {
        return formatStateKeyForETest(eTest);
    }

    /**
     * Returns an empty key for a null eTest; otherwise delegates to the course, reference, issue
     * and group form.
     */
    protected String formatPastTimeKeyForETest(ILPETestDescription theETest) {
        return theETest == null ? "" : formatPastTimeKeyForCourseId_courseReference_issueId_exerciseGroupCode(theETest.getIssue().getCourse().getCourseId(), theETest.getIssue().getCourse().getReference(), theETest.getIssue().getIssueId(), theETest.getExerciseGroup().getCode());
    }

    protected String formatUsernameKeyForETest(ILPETestDescription theETest) {
        return theETest == null ? "" : formatUsernameKeyForCourseId_courseReference_issueId_exerciseGroupCode(theETest.getIssue().getCourse().getCourseId(), theETest.getIssue().getCourse().getReference(), theETest.getIssue().getIssueId(), theETest.getExerciseGroup().getCode());
    }

    protected String formatStateKeyForETest(ILPETestDescription theETest) {
        return theETest == null ? "" : formatStateKeyForCourseId_courseReference_issueId_exerciseGroupCode(theETest.getIssue().getCourse().getCourseId(), theETest.getIssue().getCourse().getReference(), theETest.getIssue().getIssueId(), theETest.getExerciseGroup().getCode());
    }

    /**
     * Example: course "c1", reference "r", issue "i7", group code 2 give
     * "etest.course.c1.reference.r.issueId.i7.exerciseGroupCode.2.pastTime". The English locale
     * keeps %d in ASCII digits whatever the default locale is.
     */
    protected String formatPastTimeKeyForCourseId_courseReference_issueId_exerciseGroupCode(String courseId, String courseReference, String issueId, int exerciseGroupCode) {
        return String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.pastTime", courseId, courseReference, issueId, exerciseGroupCode);
    }

    /**
     * Same layout as the elapsed-time key, ending in username; it records which user last used the
     * test.
     */
    protected String formatUsernameKeyForCourseId_courseReference_issueId_exerciseGroupCode(String courseId, String courseReference, String issueId, int exerciseGroupCode) {
        return String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.username", courseId, courseReference, issueId, exerciseGroupCode);
    }

    /**
     * Same layout again, ending in state; it holds the numeric state code written on start and on
     * evaluation.
     */
    protected String formatStateKeyForCourseId_courseReference_issueId_exerciseGroupCode(String courseId, String courseReference, String issueId, int exerciseGroupCode) {
        return String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.state", courseId, courseReference, issueId, exerciseGroupCode);
    }

    /**
     * Builds a list entry linking to the etesting selectETest path with topic, issue, group and
     * click event as query parameters; a running or finished state adds the matching CSS class,
     * and null or any other state adds none.
     */
    protected String getHtmlElementETestItem(String topicId, String issueId, int exerciseGroupCode, String clickEvent, String title, String description, ILPAbstractETestingState.ETestingState usingState) {
        String localHostUrl = ILPBaseTypes.localhostUrlString();
        String selectItemETestCss = "";
        if (usingState != null) {
            if (usingState == ILPAbstractETestingState.ETestingState.RUNNING) {
                selectItemETestCss = ILPETestTypes.vRunningETestCss;
            } else if (usingState == ILPAbstractETestingState.ETestingState.FINISHED) {
                selectItemETestCss = ILPETestTypes.vFinishedETestCss;
            }
        }
        String htmlElement = String.format("<a class=\"eTest-list list-item vertical-element %s\" href=\"%setesting/selectETest?topicId=%s&issueId=%s&exerciseGroup=%d&event=%s\"><p>%s</p><p class=\"small\">%s</p></a>", selectItemETestCss, localHostUrl, topicId, issueId, exerciseGroupCode, clickEvent, title, description);
        return htmlElement;
    }

    /**
     * Builds a result row linking to showCorrection for the exercise, with points formatted to at
     * most four fraction digits.
     */
    protected String getHtmlElementResultDetailItem(String exerciseId, String title, float achievedPoints, float totalPoints) {
        String resultPointsLabel = ILPETestTypes.vLabelResultETestPoints;
        String ofLabel = ILPETestTypes.vLabelResultETestOf;
        String achievedPointsString = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(achievedPoints, 4);
        String totalPointsString = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(totalPoints, 4);
        String localHostUrl = ILPBaseTypes.localhostUrlString();
        String htmlElement = String.format(Locale.ENGLISH, "<a class=\"list-item detail-list vertical-element\" href=\"%setesting/showCorrection?exerciseId=%s\"><p class=\"col_9_l col_8_m\">%s</p><p class=\"col_3_l col_4_m align-right important\">%s: %s %s %s</p></a>", localHostUrl, exerciseId, title, resultPointsLabel, achievedPointsString, ofLabel, totalPointsString);
        return htmlElement;
    }

    /**
     * Builds a plain message entry using the same list styling with the message class.
     */
    protected String getHtmlElementETestMessage(String message) {
        String selectItemETestCss = "message";
        String htmlElement = String.format(Locale.ENGLISH, "<div class=\"eTest-list list-item vertical-element %s\"><p>%s</p></div>", selectItemETestCss, message);
        return htmlElement;
    }

    /**
     * Sends the issue with a storeCurrentExercise event to the view mediator.
     */
    protected void storeCurrentExercise(ILPIssueDef issue) {
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("issue", issue);
        ILPViewRegistry.instance().getViewMediator().sendEvent("storeCurrentExercise", userInfo);
    }

    /**
     * Returns the constant name defined at the top of the class.
     */
    @Override
    public String getControllerName() {
        return CONTROLLER_NAME;
    }

    /**
     * getter setter management
     **/

    protected void changeState(ILPAbstractETestingState newState) {
        // Only swaps the reference; the old state gets no exit call and the new one no enter call
        // here.
        logger.info("Changing state of etesting controller to: " + newState.getStateName());
        state = newState;
    }

    public ILPAbstractETestingState getCurrentETestState() {
        return state;
    }

    public boolean isRemoteLoginSuccessful() {
        return remoteLoginSuccessful;
    }

    public void setRemoteLoginSuccessful(boolean remoteLoginSuccessful) {
        this.remoteLoginSuccessful = remoteLoginSuccessful;
    }

    public void setETest(ILPETestDescription eTest) {
        this.eTest = eTest;
    }

    public ILPETestDescription getETest() {
        return eTest;
    }

    /**
     * Shortcut that takes the issue and exercise group from the given eTest.
     */
    public ILPAbstractETestingState.ETestingState getETestingStateForLoggedUser_eTest(ILPETestDescription eTest) {
        return getETestingStateForLoggedUserWithIssue_andExerciseGroup(eTest.getIssue(), eTest.getExerciseGroup());
    }

    /**
     * Returns null when not logged in, when the username is empty, or when the stored username
     * differs ignoring case; otherwise maps the stored state code. The state check comes first, so
     * credentials are only read when the state is not the not-logged-in one.
     */
    public ILPAbstractETestingState.ETestingState getETestingStateForLoggedUserWithIssue_andExerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) {
        if (state instanceof ILPNotLoggedInState || StringHelper.isEmpty(credentials.getUsername())) {
            return null;
        }
        String keyUsername = formatUsernameKeyForCourseId_courseReference_issueId_exerciseGroupCode(issue.getCourse().getCourseId(), issue.getCourse().getReference(), issue.getIssueId(), exerciseGroup.getCode());
        String username = ILPSettingsHelper.instance().getETestUsernameForKey(keyUsername);
        if (username == null || !username.equalsIgnoreCase(credentials.getUsername())) {
            return null;
        }
        String keyState = formatStateKeyForCourseId_courseReference_issueId_exerciseGroupCode(issue.getCourse().getCourseId(), issue.getCourse().getReference(), issue.getIssueId(), exerciseGroup.getCode());
        int stateCode = ILPSettingsHelper.instance().getETestingStateCodeForKey(keyState);
        return ILPAbstractETestingState.ETestingState.get(stateCode);
    }

    /**
     * Reads eTestDurationMin from the eTest's issue, defaulting to 0, which selects clock mode in
     * startTimerTasks; also 0 when no eTest is selected.
     */
    public float getETestDurationInMinutes() {
        float n = 0;
        if(eTest!= null) {
            String keyMaxTime = "eTestDurationMin";
            n = eTest.getIssue().propertyFloatWithName_defaultValue(keyMaxTime, 0f);
        }
        return n;
    }

    // config issue
    public float checkForIssueSpecificDuration(String issueId){
        // Looks up the per-issue duration in the current eTest issue's book properties; -1 means
        // not configured. Requires a selected eTest.
        String bookPropertyKey = String.format(Locale.ENGLISH, "ILPETest.issueId.%s.durationMin", issueId);
        float duration = eTest.getIssue().bookPropertyFloatForKey_defaultValue(bookPropertyKey, -1f);
        return duration;
    }

    public ILPETestCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(ILPETestCredentials credentials) {
        this.credentials = credentials;
    }

    public boolean isResultsSendToServerSuccessful() {
        return resultsSendToServerSuccessful;
    }

    /**
     * Compares stored elapsed seconds against the duration. Example: 30 minutes and 1800 s stored
     * give 30.0, which is not below 30, so expired. With a duration of 0 any stored value, even 0,
     * reports expired.
     */
    public boolean isETestTimeExpired(){
        float durationOfETest = getETestDurationInMinutes();
        String pastTimeKey = getPastTimeKeyForCurrentETest();
        int pastTimeInSec = ILPSettingsHelper.instance().getETestPastTimeInSecForKey(pastTimeKey);
        float passedTimeInMinutes = pastTimeInSec / 60.0f;
        boolean isTimeExpired = !(passedTimeInMinutes < durationOfETest);
        return isTimeExpired;
    }
}
