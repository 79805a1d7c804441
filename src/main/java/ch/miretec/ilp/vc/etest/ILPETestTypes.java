/*
 * Shared string constants for the eTest screens. These are page-property and settings keys,
 * toolbar and timer ids, `${...}` tokens that page code replaces in HTML templates, the CSS class
 * names and localized labels put in their place, and URL prefixes that incoming web-view requests
 * are compared against. Every field is static and is set once, in textual order, when the class is
 * initialized. Fields not marked final can be reassigned, but values built from them, such as the
 * URLs below, keep what they held at initialization.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.LocalizedString;

public class ILPETestTypes {

	// Constants

	public static final String PAGE_ENTRY_POINT_ISSUE_ID = "ILPETest.page.entryPoint.issueId";
	public static final String PAGE_ENTRY_POINT_TOPIC_ID = "ILPETest.page.entryPoint.topicId";
	public static final String PAGE_SELECTED_ETEST_TOPIC_ID = "ILPETest.page.selectedETest.topicId";
	public static final String PAGE_EVALUATE_ETEST_ISSUE_ID = "ILPETest.page.evaluateETest.issueId";
	public static final String PAGE_EVALUATE_ETEST_TOPIC_ID = "ILPETest.page.evaluateETest.topicId";

	/**
	 * Keys for eTest settings. They are used only by code outside these files.
	 */
	public static final String SECURE_CODES = "ILPETest.secureCodes";
	public static final String RATING_PRECISION = "ILPETest.ratingPrecision";
	public static final String POINTS_PRECISION = "ILPETest.pointsPrecision";

	/**
	 * Identifiers for a toolbar item and for timer tasks. These ids are separate from the HTML
	 * tokens below.
	 */
	public static final String TOOL_ITEM_ID_TIME = "timeLeft";
	public static final String TOOL_ITEM_ID_END_ETEST = "endETest";
	public static final String TIMER_TASK_UPDATE_TIME = "updateTime";
	public static final String TIMER_TASK_FORCE_END_ETEST = "forceEndETest";

	/**
	 * Literal tokens inside HTML templates. String.replace swaps every occurrence of a token, so
	 * one token may appear several times in a page. A token with no matching replace call stays in
	 * the page as written.
	 */
	public static String kAppVersion = "${appVersion}";
	public static String kUsername = "${username}";
	public static String kPassword = "${password}";
	public static String kSecureCode = "${secureCode}";
	public static String kServerAddress = "${integrationServerAddress}";
	public static String kNetworkStatusCss = "${networkStatusCss}";
	public static String kIntegrationServerStatusCss = "${integrationServerStatusCss}";
	public static String kLoginStatusCss = "${loginStatusCss}";
	public static String kLoginStatusLabel = "${loginStatusLabel}";
	public static String kYourETestLabel = "${yourETestsLabel}";
	public static String kETestTitle = "${eTestTitle}";
	public static String keTestParams = "${eTestParams}";
	public static String kStartETestButtonLabel = "${startETestButtonLabel}";
	public static String kTimeLeft = "${timeLeft}";
	public static String kTimePast = "${timePast}";
	public static String kETestListItems = "${eTestListItems}"; // list of elements: ETestDescription
	public static String kResultTransmissionSuccessDivCss = "${resultTransmissionSuccessDivCss}";
	public static String kResultTransmissionFailDivCss = "${resultTransmissionFailDivCss}";
	public static String kTransmissionStatusCss = "${transmissionStatusCss}";
	public static String kSolvedExercises = "${numberSolvedExercises}";
	public static String kUnsolvedExercises = "${numberUnsolvedExercises}";
	public static String kMark = "${mark}";
	public static String kTotalMaxPoints = "${totalMaxPoints}";
	public static String kTotalReachedPoints = "${totalReachedPoints}";
	public static String kResultDetailListItems = "${resultDetailListItems}";
	public static String kETestExerciseGroup = "${exerciseGroup}";
	public static String kIssueId = "${issueId}";
	public static String kLastUpdate = "${lastUpdate}";

	/**
	 * CSS class names and label text that page code writes in place of the tokens above, for
	 * example vStatusWarnCss for kLoginStatusCss after a login that worked only locally.
	 */
	public static String vStatusSuccessCss = "status-success";
	public static String vRunningETestCss = "running-etest";
	public static String vFinishedETestCss = "finished-etest";
	public static String vHideCss = "hide";
	public static String vStatusErrorCss = "status-error";
	public static String vStatusWarnCss = "status-warn";
	/**
	 * Each label is looked up once, during class initialization. It keeps the text of the locale
	 * that was active at that moment.
	 */
	public static String vLoginLabelStatusNotLoggedIn = LocalizedString.getInstance().lookup("label.etesting.login.status.notLoggedIn");
	public static String vLoginLabelStatusLoggedInLocally = LocalizedString.getInstance().lookup("label.etesting.login.status.loggedInLocally");
	public static String vLoginLabelStatusLoggedInSuccessfully = LocalizedString.getInstance().lookup("label.etesting.login.status.loggedInSuccessfully");
	public static String vLabelYourETestSingular = LocalizedString.getInstance().lookup("label.etesting.yourETest.singular");
	public static String vLabelYourETestPlural = LocalizedString.getInstance().lookup("label.etesting.yourETest.plural");
	public static String vLabelStartETestButton = LocalizedString.getInstance().lookup("label.etesting.eTest.start");
	public static String vLabelContinueETestButton = LocalizedString.getInstance().lookup("label.etesting.eTest.continue");
	public static String vLabelResultETestButton = LocalizedString.getInstance().lookup("label.etesting.eTest.result");
	public static String vLabelResultETestPoints = LocalizedString.getInstance().lookup("label.etesting.eTest.result.points");
	public static String vLabelResultETestOf = LocalizedString.getInstance().lookup("label.etesting.eTest.result.of");

	public static String protocolUrl = "http://";
	public static String prefixUrl = "etesting/";
	public static String prunedHttpETesting = protocolUrl + prefixUrl;
	public static String urlLogin = prunedHttpETesting + "login";
	public static String urlSelectETest = prunedHttpETesting + "selectETest";
	public static String urlSelectETestDef = prunedHttpETesting + "selectETestDef";
	public static String urlStartETest = prunedHttpETesting + "startETest";
	public static String urlLoadTopic = prunedHttpETesting + "loadTopic";
	public static String urlEvaluateETest = prunedHttpETesting + "evaluateETest";
	public static String urlEvaluationPageETest = prunedHttpETesting + "evaluationPageETest";
	public static String urlShowCorrection = prunedHttpETesting + "showCorrection";
	public static String urlShowDetailScores = prunedHttpETesting + "showDetailScores";
	public static String urlSendResult = prunedHttpETesting + "sendResult";
	public static String urlNavigateToPortal = prunedHttpETesting + "navigateToPortal";
	public static String urlNavigateToEntryPoint = prunedHttpETesting + "navigateToEntryPoint";
	public static String urlGetEtests = prunedHttpETesting + "getEtests";
	public static String urlGetStatus = prunedHttpETesting + "getStatus";
	public static String urlLoaded = prunedHttpETesting + "loaded";
	
}
