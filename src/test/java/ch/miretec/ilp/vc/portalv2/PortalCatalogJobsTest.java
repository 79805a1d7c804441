package ch.miretec.ilp.vc.portalv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.webkit.WebView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewFragment;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPViewRegistry;

/**
 * The portal's catalog jobs as the user does them (see PortalJobsTest): the catalog refreshed from the portal, and the
 * publisher (mandant) of the "all e-books" catalog selected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalCatalogJobsTest.ShadowShownWebView.class)
public class PortalCatalogJobsTest {

	private static final String MANDANT_SELECTION = "ILPBase.application.mandant.selection";
	@Rule
	public final SampleApp app = new SampleApp();
	private Activity activity;

	/** Keeps what the app gives a web view: the scripts it runs in the page and the pages it loads. */
	@Implements(WebView.class)
	public static class ShadowShownWebView extends ShadowWebView {
		final List<String> shown = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			shown.add(url);
			super.loadUrl(url);
		}

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			shown.add(data);
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		}
	}

	@After
	public void endActivity() {
		System.clearProperty(MANDANT_SELECTION);
		if (activity != null) {
			Instrumentation instrumentation = new Instrumentation();
			instrumentation.callActivityOnPause(activity);
			instrumentation.callActivityOnStop(activity);
			instrumentation.callActivityOnDestroy(activity);
		}
	}

	@Test
	public void refreshFetchesTheNewerMandantConfigIntoTheCatalog() throws Exception {
		start();
		app.importSample();
		String product = find(click("navigationPresentation?navigationType=all"), "data-eproduct=\"(\\d+)\"");
		Path config = app.server.getStore().toPath().resolve("atma/basic/F_MANDANTCONFIG_SAMPLE/mandantConfig.xml");
		Files.writeString(config, Files.readString(config).replace("mandantConfigVersion=\"1\"", "mandantConfigVersion=\"2\"")
				.replace("<title>Sample Course</title>", "<title>Sample Course, revised</title>"));
		follow("refresh?eProducts=" + product + "&keepAnnotation=true"); // the side pop's Refresh: polls until cancelled
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
				&& !"Sample Course, revised".equals(ILPCourseManager.instance().fetchEProductByProductReference(SampleApp.PRODUCT).getTitle());) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(200);
		}
		click("cancelScheduledOperation"); // the Cancel of the box the refresh shows
		assertTrue(click("navigationPresentation?navigationType=all").contains("<h3 class=\"pjs-title\">Sample Course, revised</h3>"));
	}

	@Test
	public void selectedMandantBecomesCurrentAndItsCatalogIsShown() throws Exception {
		System.setProperty(MANDANT_SELECTION, "true"); // an app that offers the choice of publisher
		start();
		String all = click("navigationPresentation?navigationType=all");
		click("loaded");
		String pop = click(find(all, "href=\"(detail/mandantSelection)\""));
		assertFalse("the side pop's labels are found", pop.contains("portalV2."));
		String select = find(pop, "href=\\\\\"(selectMandant\\?mandant=\\w+)\\\\\"><img[^>]*Sample Publisher");
		assertTrue(click(select).contains("<h3 class=\"pjs-title\">Sample Course</h3>"));
		assertEquals("SAMPLE", ILPProfileManager.instance().getCurrentProfile().currentMandant().getMandantIdentifier());
	}

	/** The free courses not loaded yet, injected into the portal's page as its inject link asks: the sample course is among them. */
	@Test
	public void freeCourseNotLoadedYetIsInjected() throws Exception {
		start();
		assertTrue(click("inject/freeAvailableCourses").contains("Sample Course"));
	}

	/** Signed in, the UI started and the portal shown. */
	private void start() throws Exception {
		app.startApp();
		app.signIn();
		activity = app.startUi("");
		ILPViewRegistry.instance().getViewMediator().navigateToPortal();
		app.settle(activity);
	}

	private WebView portal() {
		return activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof PortalV2WebViewFragment && f.getView() != null)
				.findFirst().get().getView().findViewById(R.id.webViewContent);
	}

	private List<String> shown() {
		return ((ShadowShownWebView) Shadow.extract(portal())).shown;
	}

	/** A link or form of the portal page followed: its URL handed to the portal web view's client. */
	private void follow(String command) {
		shown().clear();
		shadowOf(portal()).getWebViewClient().shouldOverrideUrlLoading(portal(), "file:///android_asset/portalV2/" + command);
	}

	/** @return what the portal web view was given after the link was followed and the app settled: pages and scripts */
	private String click(String command) throws Exception {
		follow(command);
		app.settle(activity);
		return String.join("\n", shown());
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex + " in " + text, matcher.find());
		return matcher.group(1);
	}
}
