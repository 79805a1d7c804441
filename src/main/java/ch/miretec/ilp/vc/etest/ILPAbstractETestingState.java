/*
 * Drives what an e-testing web page shows and does for one phase of a test. Each subclass supplies
 * a state name, its own HTML placeholder substitution and a page-load callback, and overrides URL
 * handling for the action URLs it accepts, falling back to the catch-all here. The shared helpers
 * turn request parameters into an issue, topic, exercise group or test description, and fill in
 * the app-status placeholders. After a page loads, they push network and server status into it
 * through a background thread. The nested enum maps numeric codes to the state classes and back.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.dto.ILPETestDescription;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPBaseWebViewNavigationHandler;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ILPAbstractETestingState {
    /**
     * Public and static, so every subclass logs through this one logger.
     */
    public static ILogger logger = ILPLogManager.getLogger(ILPAbstractETestingState.class);
    /**
     * Assigned by each subclass constructor; performUpdateAppStatusInformation dereferences it on
     * a background thread, so it must be set before any page finishes loading.
     */
    protected ILPETestingAdditionalDetailViewController eTestingController;

    /**
     * @return the name of the state, e.g. "eTestRunning", "eTestFinished" etc.
     */
    public abstract String getStateName();

    /**
     * Returns the page HTML with this state's placeholders replaced; the caller uses the returned
     * string, not the argument.
     */
    public abstract String modifyHtml(String html, ILPAbstractDetailViewController detailViewController);

    public abstract void webViewDidFinishLoad(UIWebView webView);

    /**
     * Fallback for URLs a subclass did not match: an e-testing action URL that is not valid in the
     * current state is logged and reported as handled (true); any other URL returns false.
     */
    public boolean handleRequest_inWebView_navigationType_withDetailViewController_withParameters(String url, UIWebView webView, WebHelper.UIWebViewNavigationType navigationType, ILPAbstractDetailViewController detailViewController, ExtendedHashMap<String, String> parameters) {
        if (url.startsWith(ILPETestTypes.prunedHttpETesting)) {
            invalidUrlLog(url);
            return true;
        }

        return false;
    }

    public void invalidUrlLog(String url) {
        logger.info(String.format("Invalid action url: %s with state %s", url, getStateName()));
    }

    /**
     * courseId and courseReference fall back to the current profile, but issueId has no fallback,
     * so a request without issueId looks up a null id. A PersistenceException is logged as a
     * warning and then, because issue stays null, logged again as an error.
     */
    protected ILPIssueDef extractIssueFromParameter(ExtendedHashMap<String, String> parameters) {
        ILPIssueDef issue = null;
        try {
            String courseId = parameters.get("courseId", ILPProfileManager.instance().getCurrentProfile().currentCourseId());
            String courseReference = parameters.get("courseReference", ILPProfileManager.instance().getCurrentProfile().currentCourseReference());
            String issueId = parameters.get("issueId");
            issue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issueId, courseId, courseReference);
        } catch (PersistenceException e) {
            logger.warn("Could not fetch issue, reason: " + e);
        }

        if (issue == null) {
            logger.error("Could not extract issue from parameters: " + parameters.toString());
        }
        return issue;
    }

    /**
     * Ignores any course or issue parameters: the issue is always the current profile's current
     * issue, and only topicId comes from the request and is used as the topic's access path within
     * that issue.
     */
    protected ILPTopic getTopicFromCurrentIssue(ExtendedHashMap<String, String> parameters) {
        ILPTopic topic = null;
        try {
            String courseId = ILPProfileManager.instance().getCurrentProfile().currentCourseId();
            String courseReference = ILPProfileManager.instance().getCurrentProfile().currentCourseReference();
            String issueId = ILPProfileManager.instance().getCurrentProfile().currentIssueIdForCourseId_courseReference(courseId, courseReference);
            ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issueId, courseId, courseReference);

            String topicId = parameters.get("topicId");
            topic = ILPCourseManager.instance().fetchTopicWithAccessPath_issue(topicId, issue);

        } catch (PersistenceException e) {
            logger.warn("Could not fetch issue, reason: " + e);
        }

        if (topic == null) {
            logger.error("Could not extract topic from ILPBookSettingsHelper and parameters: " + parameters.toString());
        }
        return topic;
    }

    /**
     * Unlike extractIssueFromParameter, issueId also falls back, to the current issue of the
     * course chosen just above. The defaults are computed before the lookup, so the profile is
     * read even when all three parameters are present.
     */
    protected ILPTopic getTopicFromParameter(ExtendedHashMap<String, String> parameters) {
        ILPTopic topic = null;
        try {
            String courseId = parameters.get("courseId", ILPProfileManager.instance().getCurrentProfile().currentCourseId());
            String courseReference = parameters.get("courseReference", ILPProfileManager.instance().getCurrentProfile().currentCourseReference());
            String issueId = parameters.get("issueId", ILPProfileManager.instance().getCurrentProfile().currentIssueIdForCourseId_courseReference(courseId, courseReference));
            ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issueId, courseId, courseReference);

            String topicId = parameters.get("topicId");
            topic = ILPCourseManager.instance().fetchTopicWithAccessPath_issue(topicId, issue);

        } catch (PersistenceException e) {
            logger.warn("Could not fetch issue, reason: " + e);
        }

        if (topic == null) {
            logger.error("Could not extract topic from ILPBookSettingsHelper and parameters: " + parameters.toString());
        }
        return topic;
    }

    /**
     * Any exception from parsing the group name is caught and logged, and the method returns null;
     * a missing parameter passes null to ExerciseGroup.get.
     */
    protected ILPExercise.ExerciseGroup extractExerciseGroupFromParameter(ExtendedHashMap<String, String> parameters) {
        ILPExercise.ExerciseGroup exerciseGroup = null;
        try {
            exerciseGroup = ILPExercise.ExerciseGroup.get(parameters.get("exerciseGroup"));
        } catch (Exception e) {
            logger.error("Parse error when getting valueOf: " + parameters.get("exerciseGroup"));
        }
        return exerciseGroup;
    }

    /**
     * Never null: an absent event parameter yields "?".
     */
    protected String extractEventFromParameter(ExtendedHashMap<String, String> parameters) {
        return parameters.get("event", "?");
    }


    /**
     * All three extractions run even if an earlier one fails, so each may log. The result is null
     * when the issue or the exercise group is missing. The course comes from the book registry,
     * not from the courseId parameter.
     */
    protected ILPETestDescription extractETestFromParameter(ExtendedHashMap<String, String> parameters) {
        ILPIssueDef issue = extractIssueFromParameter(parameters);
        ILPExercise.ExerciseGroup exerciseGroup = extractExerciseGroupFromParameter(parameters);
        String event = extractEventFromParameter(parameters);

        return issue != null && exerciseGroup != null ? new ILPETestDescription(ILPBookRegistry.instance().getCurrentCourse(), issue, exerciseGroup, event) : null;
    }

    /**
     * lastUpdate is empty when there is no current issue or it has no timestamp. If anything
     * throws, the error is logged and the HTML is returned with whatever replacements had already
     * been made.
     */
    protected String modifyHtmlAppStatusInformation(String html, ILPAbstractDetailViewController detailViewController) {
        try {
            String lastUpdate = (detailViewController.currentIssue() != null && detailViewController.currentIssue().getLastUpdate() != null) ? ConverterUtil.formatTimestamp(detailViewController.currentIssue().getLastUpdate().toDate()) : "";
            html = html.replace(ILPETestTypes.kAppVersion, SystemHelper.programVersion());
            html = html.replace(ILPETestTypes.kLastUpdate, lastUpdate);
        } catch (Exception e) {
            logger.error("Could not format status info", e);
        }

        return html;
    }

    /**
     * String.replace swaps every literal occurrence of the title placeholder, not just the first.
     */
    protected String modifyHtmlETestTitle(String html, ILPETestDescription eTest, ILPBaseWebViewNavigationHandler webViewController) {
        String eTestTitle = eTest.getFullTitle();
        return html.replace(ILPETestTypes.kETestTitle, eTestTitle);
    }

    /**
     * Kept separate from the perform method so subclasses can change when the update runs without
     * changing how.
     */
    protected void updateAppStatusInformation(UIWebView webView) {
        performUpdateAppStatusInformation(webView);
    }

    /**
     * Each call starts a new, unjoined thread. The server check runs only when the network is up;
     * otherwise the server is reported as 0. Locale.ENGLISH keeps the digits ASCII in the scripts.
     * Example: network up, server down gives "setNetworkStatusActive(1);" and
     * "setIntegrationServerStatusActive(0);".
     */
    protected void performUpdateAppStatusInformation(final UIWebView webView) {
        // the availability checks run in the background, the scripts are executed in the UI thread
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                String activeNetworkScript = "setNetworkStatusActive(%d);";
                String activeTestingServerScript = "setIntegrationServerStatusActive(%d);";

                try {
                    int networkAvailable = UIDevice.currentDevice().networkAvailable(false) ? 1 : 0;
                    activeNetworkScript = String.format(Locale.ENGLISH, activeNetworkScript, networkAvailable);
                    int activeServer = networkAvailable == 1 ? (eTestingController.isETestServiceAvailable() ? 1 : 0) : 0;
                    activeTestingServerScript = String.format(Locale.ENGLISH, activeTestingServerScript, activeServer);
                    // The two script variables are reassigned above, so the inner Runnable needs
                    // these effectively final copies.
                    String finalScript = activeNetworkScript;
                    String finalServerStatusScript = activeTestingServerScript;
                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.execute(finalScript);
                            webView.execute(finalServerStatusScript);
                        }
                    });
                } catch (Exception e) {
                    // If the failure happens before formatting, the log shows the unformatted
                    // template with %d.
                    logger.error("Javascript call error: " + activeNetworkScript, e);
                }
            }
        });

        th.start();
    }



    /**
     * Codes 0 to 3 identify the four states; each constant holds the class to use for that phase.
     */
    public static enum ETestingState {

        NOT_LOGGED(0, ILPNotLoggedInState.class),
        LOGGED_IN(1, ILPLoggedInState.class),
        RUNNING(2, ILPETestRunningState.class),
        FINISHED(3, ILPETestFinishedState.class);

        /**
         * Both maps are filled once in the static block, after all constants exist.
         */
        private static final Map<Integer, ETestingState> lookupCode = new HashMap<Integer, ETestingState>();
        private static final Map<Class, Integer> lookupState = new HashMap<Class, Integer>();
        static {
            for (ETestingState s : EnumSet.allOf(ETestingState.class)) {
                lookupCode.put(s.getCode(), s);
                lookupState.put(s.getClazz(), s.getCode());
            }
        }


        /**
         * An unknown code makes lookupCode return null, so this call throws a
         * NullPointerException.
         */
        public static Class stateFromCode(int code) {
            return lookupCode.get(code).getClazz();
        }

        /**
         * A class not listed in the enum unboxes a null Integer and throws a NullPointerException.
         */
        public static int codeFromState(Class clazz) {
            return lookupState.get(clazz);
        }

        /**
         * Returns null for an unknown code.
         */
        public static ETestingState get(int code) {
            return lookupCode.get(code);
        }

        private int code;
        private Class<ILPAbstractETestingState> clazz;

        ETestingState(int code, Class clazz) {
            this.code = code;
            this.clazz = clazz;
        }

        public int getCode() {
            return code;
        }

        /**
         * The lookup maps are not rebuilt, so after setCode or setClazz, get, stateFromCode and
         * codeFromState still use the old values.
         */
        public void setCode(int code) {
            this.code = code;
        }

        public Class getClazz() {
            return clazz;
        }

        public void setClazz(Class<ILPAbstractETestingState> clazz) {
            this.clazz = clazz;
        }
    }

}
