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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.auth.AndroidAuthenticationService;
import ch.miretec.ilp.book.co.ILPBookRegistry;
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

	static final String ONBOARDING = "<base href=\"file:///android_asset/onboarding/\">";

	@Rule
	public final SampleApp app = new SampleApp();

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
		send(activity, portal, "firstname=Anna&lastname=Muster&avatarUrlOrColor=a45f87&acceptTermsOfUse=true");
		assertEquals("the onboarding's session ended", 0, new File(app.server.getStore(), "dit/sessions").list().length);
	}

	/** A first start's onboarding answered "Sign in": the sign-in; signed in and the profile form sent, the onboarding's session at the stand-in ends. */
	@Test
	public void onboardingSignInSignsIn() throws Exception {
		Activity activity = app.startUi("");
		WebView portal = answerWelcome(activity, "Sign in");
		signIn(activity, portal);
		send(activity, portal, "firstname=Anna&lastname=Muster&avatarUrlOrColor=a45f87&acceptTermsOfUse=true");
		assertEquals("the onboarding's session ended", 0, new File(app.server.getStore(), "dit/sessions").list().length);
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
