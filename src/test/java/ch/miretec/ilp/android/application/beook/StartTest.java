package ch.miretec.ilp.android.application.beook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.auth.AndroidAuthenticationService;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPTabBarHolder;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

/**
 * The start: the stand-in server up, BOMainV2Activity run to RESUMED in Robolectric, start-up let finish, and what the
 * first screen holds written to target/screen (views.txt, webview-N.html, log.txt). -DapplicationUrl=beook://... goes to the
 * activity as its applicationUrl extra.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static final String ONBOARDING = "<base href=\"file:///android_asset/onboarding/\">", PROFILE = "firstname=Anna&lastname=Muster&avatarUrlOrColor=a45f87&acceptTermsOfUse=true";

	@Rule
	public final SampleApp app = new SampleApp();

	/** The kind of UI (phone or tablet) forgotten, so the next test's screen decides it as on a new device. */
	@After
	public void forgetKindOfUi() {
		ILPSettingsHelper.instance().removeSimpleUISettings();
	}

	@Test
	public void startShowsThePortal() throws Exception {
		File folder = new File(System.getProperty("build.dir", "target"), "screen");
		folder.mkdirs();
		ShadowLog.stream = new PrintStream(new FileOutputStream(new File(folder, "log.txt")), true, "UTF-8");
		String applicationUrl = System.getProperty("applicationUrl", "");
		assertTrue("applicationUrl must start with beook://", applicationUrl.isEmpty() || applicationUrl.startsWith("beook://"));
		app.startUi(applicationUrl);
		Files.write(new File(folder, "views.txt").toPath(), app.screen().getBytes(StandardCharsets.UTF_8));
		String portalHtml = "";
		for (int i = 0; i < app.webViews().size(); i++) {
			String html = SampleApp.html(app.webViews().get(i));
			Files.write(new File(folder, "webview-" + i + ".html").toPath(), html.getBytes(StandardCharsets.UTF_8));
			if (html.contains("data-area=\"portalV2\"") || html.contains(ONBOARDING))
				portalHtml = html;
		}
		System.out.println("Start: first screen and log written to " + folder.getAbsolutePath());
		assertTrue("the portal web view shows the portal's page (the onboarding at a first start, login or bookshelf)", !portalHtml.isEmpty());
	}

	/** A first start (no profile yet) shows the onboarding; its Start leads to the stand-in's first question. */
	@Test
	public void firstStartRunsTheOnboarding() throws Exception {
		Activity activity = app.startUi("");
		WebView portal = app.webViews().stream().filter(w -> SampleApp.html(w).contains(ONBOARDING)).findFirst().orElseThrow(() -> new AssertionError(app.screen()));
		shadowOf(portal).getWebViewClient().shouldOverrideUrlLoading(portal, "file:///android_asset/onboarding/reload");
		app.settle(activity);
		assertTrue(SampleApp.html(portal), SampleApp.html(portal).contains("Sign in with your account to get your e-books"));
	}

	/** A first start's onboarding answered "New profile": after the sign-in, the profile form; sent, the onboarding's session at the stand-in ends. */
	@Test
	public void onboardingNewProfileLeadsToTheProfileForm() throws Exception {
		Activity activity = app.startUi("");
		WebView portal = answerWelcome(activity, "New profile");
		String form = signIn(activity, portal);
		assertTrue(form, form.contains("<form class=\"pRegister\" action=\"login/storeCompleteUserAndProfile\">"));
		send(activity, portal, PROFILE);
		assertEquals("the onboarding's session ended", 0, new File(app.server.getStore(), "dit/sessions").list().length);
	}

	/** A first start's onboarding answered "Sign in": the sign-in; signed in and the profile form sent, the onboarding's session at the stand-in ends. */
	@Test
	public void onboardingSignInSignsIn() throws Exception {
		Activity activity = app.startUi("");
		WebView portal = answerWelcome(activity, "Sign in");
		signIn(activity, portal);
		send(activity, portal, PROFILE);
		assertEquals("the onboarding's session ended", 0, new File(app.server.getStore(), "dit/sessions").list().length);
	}

	/** On a tablet, the onboarding answered "New profile" and ended shows the side bar's icons and the Notifications, Feedback and About buttons again. */
	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void onboardingNewProfileOnATabletShowsTheSideBarAgain() throws Exception {
		Activity activity = app.startUi("");
		WebView portal = answerWelcome(activity, "New profile");
		signIn(activity, portal);
		send(activity, portal, PROFILE);
		for (ILPTabBarHolder holder : ILPViewRegistry.instance().getViewMediator().getHolders())
			assertEquals(holder.getPerspectiveId(), View.VISIBLE, ((AndroidTabBarHolder) holder).getImageView().getVisibility());
		for (int button : new int[] { R.id.notificationBtn, R.id.feedbackBtn, R.id.aboutBtn })
			assertEquals(View.VISIBLE, activity.findViewById(button).getVisibility());
	}

	/** A closed browser sign-in brings the welcome question back; "Sign in" again signs in, and the sent profile form ends the onboarding with the phone's menu whole. */
	@Test
	public void onboardingSignInAgainAfterAClosedSignInSignsIn() throws Exception {
		Activity activity = app.startUi("");
		WebView portal = answerWelcome(activity, "Sign in");
		// AppAuth's answer to a sign-in closed in the browser: the cancelled result of its login request
		shadowOf(activity).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_CANCELED,
				AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW, null).toIntent());
		app.settle(activity);
		answerWelcome(activity, "Sign in");
		signIn(activity, portal);
		send(activity, portal, PROFILE);
		assertEquals("the onboarding's session ended", 0, new File(app.server.getStore(), "dit/sessions").list().length);
		activity.findViewById(R.id.phone_menu_button).performClick();
		app.settle(activity);
		assertEquals("the phone's menu offers all its entries", 8, ((ListView) activity.findViewById(R.id.overview_section_title)).getCount());
	}

	/** The first start's onboarding started and its welcome question answered by its button of that label; returns the portal's web view. */
	private WebView answerWelcome(Activity activity, String label) throws Exception {
		WebView portal = app.webViews().stream().filter(w -> SampleApp.html(w).contains(ONBOARDING)).findFirst().orElseThrow(() -> new AssertionError(app.screen()));
		shadowOf(portal).getWebViewClient().shouldOverrideUrlLoading(portal, "file:///android_asset/onboarding/reload");
		app.settle(activity);
		Element form = Jsoup.parse(SampleApp.html(portal)).selectFirst("form"), button = form.selectFirst("button:containsOwn(" + label + ")");
		send(activity, portal, "questionId=" + form.selectFirst("[name=questionId]").val() + "&" + button.attr("name") + "=" + button.val());
		return portal;
	}

	/** Sends the page's form as its web view does: its action, resolved against the page's base, with the query; returns the page then shown. */
	private String send(Activity activity, WebView view, String query) throws Exception {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Jsoup.parse(SampleApp.html(view)).selectFirst("form").absUrl("action") + "?" + query);
		app.settle(activity);
		return SampleApp.html(view);
	}

	/** The app's login request, which AppAuth hands to the browser, answered there: the stand-in's /authorize answer handed back to the app; returns the page then shown. */
	private String signIn(Activity activity, WebView view) throws Exception {
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("the app's login request", new ComponentName(activity, AuthorizationManagementActivity.class), login.getComponent());
		AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(login.getStringExtra("authRequest"));
		HttpURLConnection page = (HttpURLConnection) new URL(request.toUri().toString()).openConnection();
		page.setInstanceFollowRedirects(false);
		((AndroidAuthenticationService) ILPBookRegistry.instance().getAuthenticationService())
				.handleIntent(new AuthorizationResponse.Builder(request).fromUri(Uri.parse(page.getHeaderField("Location"))).build().toIntent());
		app.settle(activity);
		return SampleApp.html(view);
	}
}
