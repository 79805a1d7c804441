package ch.miretec.ilp.android.application.beook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.webkit.WebView;
import ch.miretec.ilp.SampleApp;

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
}
