package ch.miretec.ilp.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.webkit.WebView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.extensions.SynchronousJavascriptInterface;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.co.ILPViewRegistry;

/**
 * The text-selection menu on the sample's first page, as the user opens it: the web view's action mode started, its
 * Wikipedia and copy items clicked. {@link PageScript} answers the page's selection script as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelectionJobsTest.PageScript.class)
public class SelectionJobsTest {

	@Rule
	public final SampleApp app = new SampleApp();

	private Activity activity;

	/** The page's answer to a script function the app evaluates (by function name); other functions stay unanswered. */
	@Implements(WebView.class)
	public static class PageScript extends ShadowWebView {
		static final Map<String, String> answers = new HashMap<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			if (url.startsWith("javascript:window.SynchJS.setValue("))
				answers.forEach((function, answer) -> {
					if (url.contains(function + "("))
						((SynchronousJavascriptInterface) getJavascriptInterface("SynchJS")).setValue(answer);
				});
		}
	}


	private WebView page() {
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (fragment instanceof EBookDetailViewFragment)
				return ((EBookDetailViewFragment) fragment).getBrowser();
		throw new AssertionError("no e-book page shown\n" + app.screen());
	}

	@Test
	public void selectedWordsAreLookedUpInWikipediaAndCopied() throws Exception {
		PageScript.answers.clear();
		app.startApp();
		app.signIn();
		app.importSample();
		ILPViewRegistry.instance().setActivePerspectiveId(null); // none yet, as in a new process
		activity = app.startUi("");
		PageScript.answers.put("ILP_GetTextSelection", "sea vapour");

		ActionMode menu = page().startActionMode(null);
		assertTrue("the selection menu's Wikipedia item", menu.getMenu().performIdentifierAction(R.id.item_wiki, 0));
		app.settle(activity);
		assertTrue(app.screen(), app.screen().contains("https://en.wikipedia.org/w/index.php?search=sea+vapour"));

		menu = page().startActionMode(null);
		menu.getMenu().performIdentifierAction(R.id.item_kopieren, 0);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("sea vapour", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
