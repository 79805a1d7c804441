/*
 * Logged-in step of the eTesting states, driven by the shared eTestingController. modifyHtml fills
 * the page template: when the remote login succeeded it lists eTests fetched from the server,
 * otherwise it lists one item per exercise group of each locally loaded issue. It then adds
 * credentials, login status, the server address and the details of the selected eTest. Requests
 * are matched by URL prefix, and login, selection, start and portal navigation run on new threads,
 * so the web view is never blocked.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.dto.ILPETestDescription;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;

import java.util.List;
import java.util.Locale;

public class ILPLoggedInState extends ILPAbstractETestingState {

	// Constants

	public static final String STATE_NAME = "loggedIn";

	// Initialization

	public ILPLoggedInState(ILPETestingAdditionalDetailViewController eTestingAdditionalDetailViewController) {
		// Stores the controller in the inherited field. Every method below reads it without a null
		// check.
		super();
		this.eTestingController = eTestingAdditionalDetailViewController;
	}

	// Methods

	@Override
	public String modifyHtml(String html, ILPAbstractDetailViewController detailViewController) {
		StringBuilder eTestListItems = new StringBuilder();
		// Counts the items listed, and only decides whether the heading label is singular or
		// plural.
		int sizeETests = 0;
		try {
			if (eTestingController.isRemoteLoginSuccessful()) {
				List<ILPETestDescription> eTests = eTestingController.retrieveETests();
				if (eTests == null || eTests.isEmpty()) {
					logger.warn("Could not retrieve any eTests.");
					String noETestMessage = LocalizedString.getInstance().lookup("message.etesting.noETestRetrieved");
					eTestListItems.append(eTestingController.getHtmlElementETestMessage(noETestMessage));
				}
				// Counts every retrieved eTest, including those of other courses that only add a
				// message line. For example, two eTests where one belongs to another course still
				// give a count of 2 and the plural label.
				sizeETests = eTests.size();
				for (ILPETestDescription eTest : eTests) {
					if (eTest.getCourse().equals(ILPBookRegistry.instance().getCurrentCourse())) {
						ILPIssueDef issue = eTest.getIssue();
						ILPExercise.ExerciseGroup exerciseGroup = eTest.getExerciseGroup();
						String event = eTest.getEvent();
						// Each item links to this topic, taken from the issue's book property, or
						// topic "2" when the property is not set.
						String topicId = issue.bookPropertyStringForKey_defaultValue(ILPETestTypes.PAGE_SELECTED_ETEST_TOPIC_ID, "2");
						ETestingState eTestState = eTestingController.getETestingStateForLoggedUserWithIssue_andExerciseGroup(issue, exerciseGroup);
						eTestListItems.append(eTestingController.getHtmlElementETestItem(topicId, issue.getIssueId(), exerciseGroup.getCode(), event, issue.getTitle(), 
								exerciseGroup.localizedPluralName(), eTestState));
					} else {
						logger.info(String.format(Locale.ENGLISH, "Retreived an eTest of another course than the current. eTestCourseRef: %s; eTestCourseId: %s; currentCourseRef: %s; currentCourseId: %s",
								eTest.getCourse().getReference(), eTest.getCourse().getCourseId(), ILPBookRegistry.instance().getCurrentCourse().getReference(),
								ILPBookRegistry.instance().getCurrentCourse().getCourseId()));
						String otherCourse = LocalizedString.getInstance().lookup("message.etesting.availableInOtherCourse", eTest.getCourse().getReference());
						eTestListItems.append(eTestingController.getHtmlElementETestMessage(otherCourse));
					}
				}
			} else {
				// Fallback when there is no remote login. Only issues whose exercises are already
				// loaded are listed, one item per exercise group with the event "-". For example,
				// two loaded issues with three groups each give six items.
				ILPCourseDef currentCourse = ILPBookRegistry.instance().getCurrentCourse();
				List<ILPIssueDef> issues = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(currentCourse.getCourseId(),
						currentCourse.getReference());
				for (ILPIssueDef issue : issues){
					if (ILPBookHelper.hasIssueExercisesLoaded(issue)) {
						String topicId = issue.bookPropertyStringForKey_defaultValue(ILPETestTypes.PAGE_SELECTED_ETEST_TOPIC_ID, "2");
						List<ILPExercise.ExerciseGroup> exerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(issue);
						for (ILPExercise.ExerciseGroup exerciseGroup : exerciseGroups) {
							ETestingState eTestState = eTestingController.getETestingStateForLoggedUserWithIssue_andExerciseGroup(issue, exerciseGroup);
							eTestListItems.append(eTestingController.getHtmlElementETestItem(topicId, issue.getIssueId(), exerciseGroup.getCode(),"-", issue.getTitle(), 
									exerciseGroup.localizedPluralName(), eTestState));
							sizeETests++;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Creation of HTML list with eTest items failed: " + e.getMessage());
		}
		
		// Set "eTests" to singular or plural
		String yourETest = null;
		// Counts of 0 and 1 both use the singular label.
		if (sizeETests > 1) {
			yourETest = ILPETestTypes.vLabelYourETestPlural;
		} else {
			yourETest = ILPETestTypes.vLabelYourETestSingular;
		}
		
		// Status tokens are filled first, by the inherited method, and the tokens below are
		// replaced in the string it returns.
		String result = modifyHtmlAppStatusInformation(html, detailViewController);

		// Credentials are HTML-escaped, so "a<b" becomes "a&lt;b". They must be non-null, because
		// String.replace rejects a null replacement.
		result = result.replace(ILPETestTypes.kUsername, escapeHtml(eTestingController.getCredentials().getUsername()));
		result = result.replace(ILPETestTypes.kPassword, escapeHtml(eTestingController.getCredentials().getPassword()));
		result = result.replace(ILPETestTypes.kSecureCode, escapeHtml(eTestingController.getCredentials().getSecureCode()));

		if (eTestingController.isRemoteLoginSuccessful()) {
			result = result.replace(ILPETestTypes.kLoginStatusLabel, ILPETestTypes.vLoginLabelStatusLoggedInSuccessfully);
			result = result.replace(ILPETestTypes.kLoginStatusCss, ILPETestTypes.vStatusSuccessCss);
		} else {
			result = result.replace(ILPETestTypes.kLoginStatusLabel, ILPETestTypes.vLoginLabelStatusLoggedInLocally);
			result = result.replace(ILPETestTypes.kLoginStatusCss, ILPETestTypes.vStatusWarnCss);
		}

		result = result.replace(ILPETestTypes.kYourETestLabel, yourETest);
		result = result.replace(ILPETestTypes.kETestListItems, eTestListItems.toString());
		// The server address comes from the current mandant's INTEGRATION_SERVER_URL property, or
		// an empty string if it has none.
		String iscInformation = ILPProfileManager.instance().getCurrentProfile().currentMandant().propertyStringById_defaultValue("INTEGRATION_SERVER_URL", "");
		result = result.replace(ILPETestTypes.kServerAddress, iscInformation);

		// Runs only when an eTest is selected. Otherwise the time, params, button-label and title
		// tokens are left in the page unchanged.
		if (eTestingController.getETest() != null) {
			String issueId = eTestingController.getETest().getIssue().getIssueId();
			String exerciseGroupCode = String.valueOf(eTestingController.getETest().getExerciseGroup().getCode());
			String event = eTestingController.getETest().getEvent();
			String eTestUsernameKey = eTestingController.formatUsernameKeyForETest(eTestingController.getETest());
			String eTestUsername = ILPSettingsHelper.instance().getETestUsernameForKey(eTestUsernameKey);

			int pastTime = 0;
			// Stored elapsed time counts only when the username saved for this eTest matches the
			// logged-in user (ignoring case). Any other user starts from 0.
			if (eTestUsername != null && eTestUsername.equalsIgnoreCase(eTestingController.getCredentials().getUsername())) {
				pastTime = ILPSettingsHelper.instance().getETestPastTimeInSecForKey(eTestingController.getPastTimeKeyForCurrentETest());
			}

			ETestingState eTestState = eTestingController.getETestingStateForLoggedUser_eTest(eTestingController.getETest());
			String startETestButtonLabel = ILPETestTypes.vLabelStartETestButton;
			if (eTestState != null && eTestState == ETestingState.RUNNING) {
				startETestButtonLabel = ILPETestTypes.vLabelContinueETestButton;
			} else if (eTestState != null && eTestState == ETestingState.FINISHED) {
				startETestButtonLabel = ILPETestTypes.vLabelResultETestButton;
			}

			// The duration is converted to seconds and truncated to an int before elapsed time is
			// subtracted. For example, 45.5 minutes is 2730 s, and with 600 s elapsed this leaves
			// 2130 s.
			String timeLeft = ConverterUtil.formatSeconds2CalmTimeString((int)(eTestingController.getETestDurationInMinutes()*60.0F) - pastTime);
			result = result.replace(ILPETestTypes.kTimeLeft, timeLeft);
			// Values are joined as they are, so issue "7", group code 1 and event "X" give
			// "issueId=7&exerciseGroup=1&event=X".
			String params = "issueId=" + issueId + "&exerciseGroup=" + exerciseGroupCode + "&event=" + event;
			result = result.replace(ILPETestTypes.keTestParams, params);

			result = result.replace(ILPETestTypes.kStartETestButtonLabel, startETestButtonLabel);
			result = modifyHtmlETestTitle(result, eTestingController.getETest(), detailViewController);
		}
		return result;
	}

	@Override
	public boolean handleRequest_inWebView_navigationType_withDetailViewController_withParameters(String urlString,
			final UIWebView webView, WebHelper.UIWebViewNavigationType navigationType, final ILPAbstractDetailViewController detailViewController,
			final ExtendedHashMap<String, String> parameters) {

		// Checks run in order and the first matching prefix wins. Comparing with startsWith lets
		// URLs that carry query strings still match.
		if (urlString.startsWith(ILPETestTypes.urlLogin)) {
			((UIWebViewSearchWebImpl)webView).showOverlayProcessing(LocalizedString.getInstance().lookup("portalV2.label.processing.login"));
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						ILPIssueDef issue = detailViewController.currentIssue();
						eTestingController.login(parameters.get("username"), parameters.get("password"), parameters.get("secureCode"), issue);
					} finally {
						ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
							
							@Override
							public void run() {
								((UIWebViewSearchWebImpl)webView).hideOverlayProcessing();
								
							}});
					}
				}}).start();
			// Returning true right away marks the request as handled while login is still running
			// on its own thread.
			return true;
		}
		// urlSelectETestDef starts with this prefix, so its requests are also handled here.
		if (urlString.startsWith(ILPETestTypes.urlSelectETest)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					ILPETestDescription selectedETest = extractETestFromParameter(parameters);
					ILPTopic eTestTopic = getTopicFromCurrentIssue(parameters);
					eTestingController.selectETest(selectedETest, eTestTopic);
				}}).start();
			return true;
		}
		if (urlString.startsWith(ILPETestTypes.urlStartETest)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					ILPETestDescription selectedETest = extractETestFromParameter(parameters);
					eTestingController.startETest(selectedETest, detailViewController);
				}}).start();
			return true;
		}
		// Unlike the branches around it, this branch calls the controller on the calling thread
		// without starting a new thread.
		if (urlString.startsWith(ILPETestTypes.urlLoadTopic)) {
			ILPTopic topic = getTopicFromParameter(parameters);
			eTestingController.loadTopicAsync(topic);
			return true;
		}
		if (urlString.startsWith(ILPETestTypes.urlNavigateToPortal)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					eTestingController.navigateToPortal();
				}}).start();
			return true;
		}
		// Any URL not matched above is passed on to the superclass.
		return super.handleRequest_inWebView_navigationType_withDetailViewController_withParameters(urlString, webView, navigationType, detailViewController, parameters);
	}

	@Override
	public void webViewDidFinishLoad(UIWebView webView) {
		// Status information in the page is refreshed after every completed load.
		updateAppStatusInformation(webView);
	}

	@Override
	public String getStateName() {
		return STATE_NAME;
	}

	/**
	 * Escapes the five HTML-special characters one by one, so existing entities are escaped again:
	 * "&amp;" becomes "&amp;amp;". Null comes back as null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// The single quote is written as a numeric entity.
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
