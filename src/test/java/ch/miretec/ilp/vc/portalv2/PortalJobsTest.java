package ch.miretec.ilp.vc.portalv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.android.portal.fragments.PortalSettingsFragment;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewFragment;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.portalv2.ILPAbstractPortalV2ViewController.PortalV2SortType;
import ch.miretec.ilp.vc.sh.ILPSharingHTMLBuilder;

/**
 * The portal's jobs as the user does them: a link or form of the portal page is a navigation to a command URL relative to
 * the page's base (file:///android_asset/portalV2/), handed to the portal web view's client; then the HTML shown, the
 * scripts the controller runs in the page and the stored state are checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalJobsTest.ShadowScriptedWebView.class)
public class PortalJobsTest {

	@Rule
	public final SampleApp app = new SampleApp();
	private Activity activity;

	/** Keeps the scripts the app runs in a web view (loadUrl("javascript:...")): they change parts of the page shown. */
	@Implements(WebView.class)
	public static class ShadowScriptedWebView extends ShadowWebView {
		final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			scripts.add(url);
			super.loadUrl(url);
		}
	}

	/**
	 * The activity ended as the system ends it, so the next test's start finds the app's shared fragments (such as
	 * CourseTocFragment.getInstance()) free to join its own activity.
	 */
	@After
	public void endActivity() {
		if (activity != null) {
			Instrumentation instrumentation = new Instrumentation();
			instrumentation.callActivityOnPause(activity);
			instrumentation.callActivityOnStop(activity);
			instrumentation.callActivityOnDestroy(activity);
		}
	}

	@Test
	public void bookshelfShowsTheSampleInAllEBooksAsCoverAndListFiltersAndSorts() throws Exception {
		start(true);
		assertFalse("my e-books list no course without a licence", html().contains("Sample Course"));
		String all = click("navigationPresentation?navigationType=all");
		assertTrue(all.matches("(?s).*<li class=\"pCoverItem[^>]*>.*<h3 class=\"pjs-title\">Sample Course</h3>.*"));
		click("loaded"); // what the page's onload does
		click("detail/eProductView?eProduct=" + find(all, "detail/eProductView\\?eProduct=(\\d+)"));
		assertTrue("the product's side pop", scripts().matches("(?s).*ILP_SetDetail\\('.*Sample Course.*"));
		assertTrue(click("navigationPresentation?navigationType=all&presentationType=list").matches("(?s).*<li class=\"pListItem.*>Sample Course</a>.*"));
		click("filter/language?value=FR");
		assertTrue(scripts().contains("ILP_InjectListItems") && !scripts().contains("Sample Course"));
		click("filter/language?value=DE");
		assertTrue(scripts().contains("Sample Course"));
		click(find(html(), "href=\"(userProperty\\?propertyType=sort&amp;navigationType=all&amp;criteria=author&amp;order=asc)\" onclick=\"ILP_SortItems\\('author','asc'\\)\"").replace("&amp;", "&")); // the page sorts, the app keeps the order
		assertEquals(PortalV2SortType.PORTAL_SORT_CRITERIA_AUTHOR, ILPSettingsHelper.instance().getPortalV2AllEBooksSortCriteria());
		assertEquals(PortalV2SortType.PORTAL_SORT_ORDER_ASC, ILPSettingsHelper.instance().getPortalV2AllEBooksSortOrder());
	}

	@Test
	public void portalShowsTheSignedInAccountAndLogoutLogsOut() throws Exception {
		start(false);
		assertTrue(html().contains("<a href=\"detail/userAccountOverview\""));
		String account = click("detail/userAccountOverview");
		assertTrue(account, account.matches("(?s).*<h2>sample-user@standin.local</h2><ul><li data-account=.*"));
		click("logout");
		assertFalse(ILPBookSettingsHelper.instance().isLoggedIn());
		assertTrue(html().contains("href=\"login/createProfile\""));
	}

	@Test
	public void unknownCouponIsRefusedInABox() throws Exception {
		start(false);
		String orderSystem = find(click("detail/activationCodeView"), "name=\"orderSystemIdentifier\"><option value=\"([^\"]+)\"");
		click("activateCoupon?orderSystemIdentifier=" + orderSystem + "&activationCodes=UNKNOWN-1");
		String box = LocalizedString.getInstance().lookup("portalV2.text.messageBox.activationFailed.title");
		assertTrue(scripts(), scripts().matches("(?s).*ILP_InjectMessageBox\\('<div class=\\\\\"pMessageBox warn\\\\\".*<h4>" + box + "</h4>.*UNKNOWN-1.*"));
	}

	@Test
	public void deleteRemovesTheCourseContentFromTheDatabase() throws Exception {
		ILPCourseDef course = start(true).getCourse();
		click("refreshAccount"); // reconciles the content states: the imported sample counts as installed
		String product = find(click("navigationPresentation?navigationType=all"), "data-eproduct=\"(\\d+)\"");
		assertTrue(loaded(course));
		click("delete?eProducts=" + product + "&keepAnnotation=false");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.settle(activity);
		assertFalse(loaded(course));
	}

	/** Opening a course from the shelf shows the course's dashboard; its contents link leads to the issue's first page. */
	@Test
	public void openCourseShowsItsDashboard() throws Exception {
		start(true);
		String open = find(click("navigationPresentation?navigationType=all"), "href=\"(open\\?course=\\d+)\"");
		assertFalse(shownHtml().contains("class=\"pWidget toc\""));
		click(open);
		assertFalse(portal().isShown());
		assertTrue(shownHtml(), shownHtml().contains("class=\"pWidget toc\"") && shownHtml().contains(">Sample Course, Part 1</a>"));
		WebView dashboard = app.webViews().stream().filter(w -> w.isShown() && SampleApp.html(w).contains("class=\"pWidget toc\"")).findFirst().get();
		shadowOf(dashboard).getWebViewClient().shouldOverrideUrlLoading(dashboard, "file:///android_asset/dashboard/" + find(SampleApp.html(dashboard), "href=\"(gotoIssue\\?issue=\\d+)\""));
		app.settle(activity);
		assertTrue(shownHtml(), shownHtml().contains("Water evaporates") && !shownHtml().contains("class=\"pWidget toc\""));
	}

	/** A deep link asking to reinstall a course not installed here shows the course in the portal. */
	@Test
	public void reinstallLinkToACourseNotInstalledShowsItInThePortal() throws Exception {
		start(false);
		assertFalse(html().contains("Sample Course"));
		activity.runOnUiThread(() -> ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(
				"beook://course/" + SampleApp.COURSE_ID + "/courseReference/" + SampleApp.COURSE_REF + "/?portal=true&reinstall=true", false));
		app.settle(activity);
		assertTrue(html(), html().contains("<h3 class=\"pjs-title\">Sample Course</h3>"));
	}

	@Test
	public void settingsScreenChangeReachesTheSettingsHelper() throws Exception {
		activity = app.startUi("");
		ILPViewRegistry.instance().getViewMediator().navigateToSettings();
		app.settle(activity);
		PortalSettingsFragment settings = (PortalSettingsFragment) activity.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof PortalSettingsFragment).findFirst().get();
		assertTrue(settings.getView().isShown());
		SwitchPreference pageNumbers = (SwitchPreference) settings.findPreference("showPageNumber");
		boolean shown = ILPSettingsHelper.instance().isShowPageNumber();
		assertEquals(shown, pageNumbers.isChecked());
		pageNumbers.setChecked(!shown); // what a tap on the switch does
		assertEquals(!shown, ILPSettingsHelper.instance().isShowPageNumber());
	}

	@Test
	public void helpAndAboutShowTheirPages() throws Exception {
		activity = app.startUi("");
		ILPPortalV2ViewController portal = (ILPPortalV2ViewController) fragment().getViewController();
		portal.navigateToHelp(); // as the portal menu's entries do
		app.settle(activity);
		assertTrue(html().contains("<h1>Help</h1>"));
		portal.navigateToAbout();
		app.settle(activity);
		assertTrue(html().contains("<h1>About</h1>"));
	}

	@Test
	public void footerHelpAndSupportLinksShowTheirPagesOnAPhone() throws Exception {
		start(false);
		assertTrue(html().matches("(?s).*<footer><div class=\"pFooter \">.*<a href=\"navigateToHelp\">Help</a> <a href=\"navigateToSupport\">Support</a>.*"));
		assertTrue(click("navigateToHelp").contains("<h1>Help</h1>"));
		assertTrue(click("navigateToSupport").contains("<h1>Support</h1>"));
	}

	/** The portal's pages and the sharing pages, as their builders make them, show words, no string key (a.b.c). */
	@Test
	public void portalAndSharingPagesShowNoStringKeys() throws Exception {
		start(true);
		List<String> keys = keysIn(html());
		String all = click("navigationPresentation?navigationType=all");
		keys.addAll(keysIn(all));
		click("loaded");
		click("detail/eProductView?eProduct=" + find(all, "detail/eProductView\\?eProduct=(\\d+)"));
		String sidePop = scriptList().stream().filter(script -> script.contains("ILP_SetDetail('")).findFirst().get();
		keys.addAll(keysIn(sidePop.substring(sidePop.indexOf("ILP_SetDetail('"), sidePop.lastIndexOf("')")))); // the product's side pop
		ILPViewRegistry.instance().getViewMediator().runInUIThread(() -> ILPViewRegistry.instance().getViewMediator().navigateToSharing());
		app.settle(activity);
		keys.addAll(keysIn(app.webViews().stream().map(SampleApp::html).filter(h -> h.contains("android_asset/sharing/")).findFirst().get()));
		ILPGroup group = new ILPGroup("ABC123", "Class 1", ILPBookRegistry.instance().getCurrentUser());
		group.setGroupAdminState(ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN);
		ILPSharingTransaction received = new ILPSharingTransaction();
		received.setTitle("Glacier notes");
		received.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_RECEIVED);
		ILPSharingHTMLBuilder sharing = new ILPSharingHTMLBuilder(null);
		keys.addAll(keysIn(sharing.getOwnedGroupsOverviewForGroups(List.of(group))));
		keys.addAll(keysIn(sharing.getTransactionOverviewForTransactions(List.of(received), false)));
		assertEquals(List.of(), keys);
	}

	/** @return the string keys (a.b.c) in the text a page shows: scripts, attribute values, web and mail addresses left out */
	private static List<String> keysIn(String html) {
		Document page = Jsoup.parse(html.replace("\\\"", "\"").replace("\\'", "'").replace("\\/", "/"));
		page.select("script, style").remove();
		Matcher key = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9]*(\\.[a-zA-Z][a-zA-Z0-9]*){2,}\\b").matcher(page.text().replaceAll("\\S*(://|@|www\\.)\\S*", ""));
		List<String> keys = new ArrayList<>();
		while (key.find())
			keys.add(key.group());
		return keys;
	}

	/** The portal's Support page: its mail to the support has the support's address; its support assistant starts the wizard at its first question. */
	@Test
	public void supportPageMailsTheSupportAndStartsTheAssistant() throws Exception {
		start(false);
		((ILPPortalV2ViewController) fragment().getViewController()).navigateToFeedback(true); // as the portal menu's entry does
		app.settle(activity);
		String support = html();
		shadowOf(activity).clearNextStartedActivities();
		URI base = URI.create(shadowOf(portal()).getLastLoadDataWithBaseURL().baseUrl); // the page's links as the web view resolves them
		shadowOf(portal()).getWebViewClient().shouldOverrideUrlLoading(portal(), base.resolve(find(support, "href=\"([^\"]*/FeedbackGeneral)\"")).toString());
		app.settle(activity);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(new String[] { "support@standin.local" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		shadowOf(portal()).getWebViewClient().shouldOverrideUrlLoading(portal(), base.resolve(find(support, "href=\"([^\"]*/SupportAssistant)\"")).toString());
		app.settle(activity);
		assertTrue(html(), html().contains("What is the problem?"));
	}

	/** A mail with a file to attach hands the file to the mail app, readable through the app's file provider. */
	@Test
	public void mailWithAnAttachmentHandsTheFileToTheMailApp() throws Exception {
		start(false);
		File logs = new File(activity.getFilesDir(), "logs.zip");
		Files.writeString(logs.toPath(), "the logs");
		shadowOf(activity).clearNextStartedActivities();
		ILPViewRegistry.instance().getViewMediator().mailHelper().sendMail_subject_toRecipients_ccRecipients_attachmentPath("Logs attached", "Problem",
				new String[] { "support@standin.local" }, new String[0], logs.getPath());
		Uri attachment = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(attachment);
		assertEquals("the logs", new String(activity.getContentResolver().openInputStream(attachment).readAllBytes()));
	}

	/** The account's LMS page shows without an agent (its form disabled); with the sample's agent chosen there, the form is enabled. */
	@Test
	public void lmsPageShowsAndTheSampleAgentEnablesItsForm() throws Exception {
		start(false);
		String lms = click("detail/lmsView");
		assertTrue(lms, lms.contains("<form class=\"pLms\"") && lms.contains("disabled"));
		click("saveLmsCredentials?agent=" + find(lms, "value=\"(SAMPLE_SCHOOL)\"") + "&lmsUsername=anna&lmsPassword=secret");
		lms = click("detail/lmsView");
		assertTrue(lms, lms.contains("value=\"anna\"") && !lms.contains("disabled"));
	}

	/** Signed in (with the sample imported if asked), the UI started and the portal shown. */
	private ILPIssueDef start(boolean sample) throws Exception {
		app.startApp();
		app.signIn();
		ILPIssueDef issue = sample ? app.importSample() : null;
		activity = app.startUi("");
		ILPViewRegistry.instance().getViewMediator().navigateToPortal();
		app.settle(activity);
		return issue;
	}

	private PortalV2WebViewFragment fragment() {
		return (PortalV2WebViewFragment) activity.getFragmentManager().getFragments().stream()
				.filter(f -> f instanceof PortalV2WebViewFragment && f.getView() != null).findFirst().get();
	}

	private WebView portal() {
		return fragment().getView().findViewById(R.id.webViewContent);
	}

	private String html() {
		return SampleApp.html(portal());
	}

	private List<String> scriptList() {
		return ((ShadowScriptedWebView) Shadow.extract(portal())).scripts;
	}

	private String scripts() {
		return String.join("\n", scriptList());
	}

	/** A link or form of the portal page followed: its URL handed to the portal web view's client; @return the HTML shown then */
	private String click(String command) throws Exception {
		scriptList().clear();
		shadowOf(portal()).getWebViewClient().shouldOverrideUrlLoading(portal(), "file:///android_asset/portalV2/" + command);
		app.settle(activity);
		return html();
	}

	private String shownHtml() {
		StringBuilder shown = new StringBuilder();
		app.webViews().stream().filter(WebView::isShown).forEach(w -> shown.append(SampleApp.html(w)));
		return shown.toString();
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}

	/** Read on another thread and given up after 30 s: a transaction left open elsewhere blocks any other thread's read. */
	private boolean loaded(ILPCourseDef course) throws Exception {
		try {
			return CompletableFuture.supplyAsync(() -> ILPBookHelper.hasCourseTopicsOrExercisesLoaded(course)).get(30, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			activity = null; // its end would wait on the database too
			throw new AssertionError("the database stays blocked: a transaction was left open", e);
		}
	}
}
