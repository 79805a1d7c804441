/*
 * Handles the phase after a test has ended. modifyHtml fills the result page from the controller's
 * current test: points and mark, solved and unsolved counts, elapsed time, username, the
 * transmission-status blocks, the server URL and an optional per-exercise list. Once the page
 * loads, it refreshes app status. Action URLs lead to topics, the portal, the entry point,
 * correction or the evaluation page, or send results and then update the page's transmission
 * status after a short delay.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.dto.ILPETestDescription;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;

import java.util.List;
import java.util.Locale;

public class ILPETestFinishedState extends ILPAbstractETestingState {

    public static final String STATE_NAME = "eTestFinished";

    public ILPETestFinishedState(ILPETestingAdditionalDetailViewController eTestingController) {
        this.eTestingController = eTestingController;
    }

    @Override
    public String getStateName() {
        return STATE_NAME;
    }

    /**
     * The values are computed before any replacement; a failure during computation returns the
     * HTML unchanged, while a later failure returns it partly replaced. Any exception is logged,
     * never thrown.
     */
    public String modifyHtml(String html, ILPAbstractDetailViewController detailViewController) {
        try {
            ILPETestDescription eTest = eTestingController.getETest();
            // The exercise list is fetched on every call, sorted by the field for this issue and
            // group, with no level filter, even when the template has no list placeholder.
            String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(eTest.getIssue(), eTest.getExerciseGroup());
            List<ILPExercise> fetchedExercises = ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_exerciseGroup_level_sortBy(eTestingController.getETest().getIssue(), eTestingController.getETest().getExerciseGroup(), null, sortField);
            // Points and mark are shown as trimmed fractions of at most 4 digits.
            String totalMaxPoints = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(eTest.getMaxPoints(), 4);
            String reachedPoints = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(eTest.getAchievedPoints(), 4);
            String mark = ConverterUtil.convertFloatToTrimmedFraction_maxDigits(eTest.getAchievedMark(), 4);
            String solvedExercises = ConverterUtil.convertNumberToString_defaultValue(eTest.getSolvedExercises(), "0");
            String unsolvedExercises = ConverterUtil.convertNumberToString_defaultValue(eTest.getUnsolvedExercises(), "0");
            String passedTimeKey = eTestingController.getPastTimeKeyForCurrentETest();
            // The elapsed time is read from settings under the key the controller derives for the
            // current test.
            String timeElapsed = ConverterUtil.formatSeconds2TimeString(ILPSettingsHelper.instance().getETestPastTimeInSecForKey(passedTimeKey));
            boolean resultTransmissionSuccess = eTestingController.isResultsSendToServerSuccessful();
            // Exactly one of the two result blocks gets the hide CSS: on success the success block
            // gets "" and the fail block gets vHideCss, and on failure the reverse.
            String resultSuccessDiv = resultTransmissionSuccess ? "" : ILPETestTypes.vHideCss;
            String resultFailDiv = resultTransmissionSuccess ? ILPETestTypes.vHideCss : "";

            html = modifyHtmlAppStatusInformation(html, detailViewController);
            html = modifyHtmlETestTitle(html, eTestingController.getETest(), detailViewController);

            html = html.replace(ILPETestTypes.kUsername, eTestingController.getCredentials().getUsername());
            html = html.replace(ILPETestTypes.kTotalMaxPoints, totalMaxPoints);
            html = html.replace(ILPETestTypes.kTotalReachedPoints, reachedPoints);
            html = html.replace(ILPETestTypes.kMark, mark);
            html = html.replace(ILPETestTypes.kSolvedExercises, solvedExercises);
            html = html.replace(ILPETestTypes.kUnsolvedExercises, unsolvedExercises);
            html = html.replace(ILPETestTypes.kTimePast, timeElapsed);
            html = html.replace(ILPETestTypes.kResultTransmissionSuccessDivCss, resultSuccessDiv);
            html = html.replace(ILPETestTypes.kResultTransmissionFailDivCss, resultFailDiv);

            // When the mandant has no INTEGRATION_SERVER_URL, the placeholder is replaced by an
            // empty string.
            String integrationServerUrl = ILPProfileManager.instance().getCurrentProfile().currentMandant().propertyStringById_defaultValue("INTEGRATION_SERVER_URL", "");
            html = html.replace(ILPETestTypes.kServerAddress, integrationServerUrl);

            // make substitution of the exercise list with results
            if (html.contains(ILPETestTypes.kResultDetailListItems)) {
                StringBuilder results = new StringBuilder();
                // Reached points are rounded with the book's precision, which is 0.01 when the
                // property is absent.
                float pointsPrecision = eTest.getIssue().bookPropertyFloatForKey_defaultValue("ILPETest.pointsPrecision", 0.01f);
                for (ILPExercise exercise : fetchedExercises) {
                    float reached = exercise.getReachedPointsWithPrecision(pointsPrecision);
                    float maxPoints = exercise.getMaxPoints().floatValue();
                    results.append(eTestingController.getHtmlElementResultDetailItem(exercise.getExerciseId(), exercise.getTitle(), reached, maxPoints));
                }
                html = html.replace(ILPETestTypes.kResultDetailListItems, results.toString());
            }

        } catch (Exception e) {
            logger.error("Could not get statistics to replace them correctly in html.", e);
        }

        return html;
    }

    @Override
    public void webViewDidFinishLoad(UIWebView webView) {
        updateAppStatusInformation(webView);
    }

    @Override
    public boolean handleRequest_inWebView_navigationType_withDetailViewController_withParameters(String url, UIWebView webView, WebHelper.UIWebViewNavigationType navigationType, ILPAbstractDetailViewController detailViewController, ExtendedHashMap<String, String> parameters) {
        // Prefixes are tested in this order and the first match wins, so a URL that starts with
        // two of these prefixes goes to the earlier branch.
        if (url.startsWith(ILPETestTypes.urlLoadTopic)) {
            ILPTopic topic = getTopicFromParameter(parameters);
            eTestingController.loadTopicAsync(topic);
            return true;
        }
        if (url.startsWith(ILPETestTypes.urlNavigateToPortal)) {
            eTestingController.navigateToPortal();
            return true;
        }
        if (url.startsWith(ILPETestTypes.urlNavigateToEntryPoint)) {
            eTestingController.navigateToEntryPoint();
            return true;
        }
        if (url.startsWith(ILPETestTypes.urlShowCorrection)) {
            // An absent exerciseId is passed on as an empty string.
            final String exerciseId = parameters.get("exerciseId", "");
            eTestingController.navigateToCorrectionMode(exerciseId);
            return true;
        }
        if (url.startsWith(ILPETestTypes.urlEvaluationPageETest)) {
            eTestingController.navigateToEvaluationPage();
            return true;
        }
        // The send is started first, and the transmission status on the page is set afterwards
        // from the controller's success flag.
        if (url.startsWith(ILPETestTypes.urlSendResult)) {
            eTestingController.createAndSendETestResults();
            updateTransmissionStatusInformation(webView);
            return true;
        }

        // Unmatched URLs go to the base handler, which consumes and logs other e-testing action
        // URLs.
        return super.handleRequest_inWebView_navigationType_withDetailViewController_withParameters(url, webView, navigationType, detailViewController, parameters);
    }

    /**
     * The status is read after a delay of 200 on the UI thread, not immediately after the send
     * call.
     */
    protected void updateTransmissionStatusInformation(final UIWebView webView) {
        ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {

            @Override
            public void run() {
                performUpdateTransmissionStatusInformation(webView);
            }

        }, 200);
    }

    /**
     * Sets the page's transmission flag to 1 or 0 from the controller; errors are logged with the
     * script text.
     */
    protected void performUpdateTransmissionStatusInformation(final UIWebView webView) {
        String resultTransmissionSuccessScript = "setResultTransmissionSuccess(%d)";
        try {
            resultTransmissionSuccessScript = String.format(Locale.ENGLISH, resultTransmissionSuccessScript, eTestingController.isResultsSendToServerSuccessful() ? 1 : 0);
            webView.execute(resultTransmissionSuccessScript);
        } catch (Exception e) {
            logger.error("Javascript call error: " + resultTransmissionSuccessScript, e);
        }
    }


}
