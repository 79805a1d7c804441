package ch.miretec.ilp.android.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.VideoView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.dlg.VideoDialog;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.GlobalSearchViewFragment;
import ch.miretec.ilp.android.detailview.fragments.WebViewFragment;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

/**
 * Leaving the sample's e-book page for media and the web, as the reader does on a phone: a video the page plays in the
 * video player, a web page shown inside the app and handed from there to the external browser, and on a tablet the
 * global search's button back to the e-book search.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAndVideoJobsTest {

	@Rule
	public final SampleApp app = new SampleApp();

	private Activity activity;
	private ActivityController<VideoDialog> player;

	/** The UI closed as at the end of the process (the player first), for the next test's start. */
	@After
	public void closeUi() throws Exception {
		if (player != null)
			player.pause().stop().destroy();
	}

	/** The kind of UI (phone or tablet) forgotten, so the next test's screen decides it as on a new device. */
	@After
	public void forgetKindOfUi() {
		ILPSettingsHelper.instance().removeSimpleUISettings();
	}

	private void openBook() throws Exception {
		app.startApp();
		app.signIn();
		app.importSample();
		ILPViewRegistry.instance().setActivePerspectiveId(null); // none yet, as in a new process
		activity = app.startUi("");
	}

	private <T> T fragment(Class<T> type) {
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		throw new AssertionError("no " + type.getSimpleName() + " shown\n" + app.screen());
	}

	@Test
	public void videoOfThePagePlaysInTheVideoPlayer() throws Exception {
		openBook();
		String video = new File(activity.getFilesDir(), "glacier.mp4").toURI().toURL().toString();
		WebView page = fragment(EBookDetailViewFragment.class).getBrowser();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://playVideoFromUrl?url=" + URLEncoder.encode(video, "UTF-8"));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(activity, VideoDialog.class), intent.getComponent());
		player = Robolectric.buildActivity(VideoDialog.class, intent).setup();
		ShadowVideoView shown = shadowOf((VideoView) player.get().findViewById(R.id.videoview));
		assertEquals(video, shown.getVideoURIString());
		assertEquals(ShadowVideoView.START, shown.getCurrentVideoState());
	}

	@Test
	public void webPageShowsInTheAppAndOpensInTheExternalBrowser() throws Exception {
		String url = app.server.baseUrl() + "/ip";
		openBook();
		ILPViewRegistry.instance().getViewMediator().navigateToDynamicWebView(new NSURLRequest(url));
		app.settle(activity);
		WebViewFragment web = fragment(WebViewFragment.class);
		assertEquals(url, shadowOf((WebView) web.getView().findViewById(R.id.webViewContent)).getLastLoadedUrl());

		web.getView().findViewById(R.id.goAction).performClick();
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
		// an address typed with an uppercase scheme opens as typed
		((EditText) web.getView().findViewById(R.id.urlField)).setText(url.replace("http://", "HTTP://"));
		web.getView().findViewById(R.id.goAction).performClick();
		assertEquals(url.replace("http://", "HTTP://"), shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void ebookSearchButtonOfTheGlobalSearchShowsTheSearchIcon() throws Exception {
		openBook();
		activity.runOnUiThread(() -> ILPViewRegistry.instance().getViewMediator().navigateToGlobalSearch());
		app.settle(activity);
		ImageButton button = fragment(GlobalSearchViewFragment.class).getView().findViewById(R.id.ebookSearchBtn);
		Bitmap search = (Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/content/search_on.png").getObject();
		assertTrue(((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(search));
	}
}
