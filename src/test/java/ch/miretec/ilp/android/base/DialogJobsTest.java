package ch.miretec.ilp.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.dlg.ImageAnnotationDialog;
import ch.miretec.ilp.android.base.extensions.SynchronousJavascriptInterface;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.ExerciseTocFragment;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;

/**
 * Dialogs of the sample's e-book page as the reader opens them on a phone: the appearance dialog's font size, and an
 * image of the page opened in the image viewer and annotated there; on a tablet, the exercise list's filter dialog.
 * The pages' script does not run here; {@link PageScript} keeps the scripts the app runs and answers the image editor's
 * drawing as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogJobsTest.PageScript.class)
public class DialogJobsTest {

	static final String DRAWING = "<svg xmlns='http://www.w3.org/2000/svg'><path d='M1 1L9 9'/></svg>", IMAGE = "/html/body/p[2]/img";

	@Rule
	public final SampleApp app = new SampleApp();

	private Activity activity;
	private ActivityController<ImageAnnotationDialog> viewer;

	/** A web view's scripts (loadUrl("javascript:...")); the editor's getContent answered with {@link #DRAWING}. */
	@Implements(WebView.class)
	public static class PageScript extends ShadowWebView {
		final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			scripts.add(url);
			if (url.startsWith("javascript:window.SynchJS.setValue(") && url.contains("getContent ("))
				((SynchronousJavascriptInterface) getJavascriptInterface("SynchJS")).setValue(DRAWING);
		}
	}

	/** The UI closed as at the end of the process (the viewer first), for the next test's start. */
	@After
	public void closeUi() throws Exception {
		if (viewer != null)
			viewer.pause().stop().destroy();
	}

	/** The kind of UI (phone or tablet) forgotten, so the next test's screen decides it as on a new device. */
	@After
	public void forgetKindOfUi() {
		ILPSettingsHelper.instance().removeSimpleUISettings();
	}

	private EBookDetailViewFragment openBook() throws Exception {
		app.startApp();
		app.signIn();
		app.importSample();
		ILPViewRegistry.instance().setActivePerspectiveId(null); // none yet, as in a new process
		activity = app.startUi("");
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (fragment instanceof EBookDetailViewFragment)
				return (EBookDetailViewFragment) fragment;
		throw new AssertionError("no e-book shown\n" + app.screen());
	}

	/** A click on a link of the page: the URL handed to the web view's client. */
	private static void click(WebView view, String url) {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	@Test
	public void increaseButtonOfTheAppearanceDialogEnlargesTheFontOfThePage() throws Exception {
		EBookDetailViewFragment ebook = openBook();
		float size = ILPSettingsHelper.instance().webFontSizeEm() + ILPSettingsHelper.WEBVIEW_FONT_SIZE_EM_STEP;
		// the toolbar's appearance button
		ebook.onAppearanceAction(ebook.getDetailViewController().isFixedLayout());
		app.settle(activity);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog_container");
		dialog.getDialog().findViewById(R.id.font_size_increase_button).performClick();

		assertEquals(size, UserDefaults.profileDefaults().floatForKey("web.fontSize.em", 0), 0.001f);
		String applied = String.format(Locale.ENGLISH, "document.body.style.fontSize = %f + 'em';",
				ILPSettingsHelper.instance().adjustedFontSize(((ILPEBookDetailViewController) ebook.getDetailViewController()).currentTopic().getIssue()));
		assertTrue(applied, ((PageScript) Shadow.extract(ebook.getBrowser())).scripts.stream().anyMatch(s -> s.contains(applied)));
	}

	@Test
	public void imageOfThePageOpensInTheViewerAndItsDrawingIsStored() throws Exception {
		EBookDetailViewFragment ebook = openBook();
		click(ebook.getBrowser(), "http://navigation/nextModel");
		app.settle(activity);
		ILPTopic topic = ((ILPEBookDetailViewController) ebook.getDetailViewController()).currentTopic();
		click(ebook.getBrowser(), "http://viewImage/glacier.png?" + IMAGE);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName(activity, ImageAnnotationDialog.class), intent.getComponent());
		viewer = Robolectric.buildActivity(ImageAnnotationDialog.class, intent).setup();
		ImageAnnotationDialog shown = viewer.get();
		assertTrue(SampleApp.html(shown.findViewById(R.id.webView)).contains("glacier.png"));
		shown.findViewById(R.id.edit_btn).performClick();
		assertEquals("save shown in edit mode", View.VISIBLE, shown.findViewById(R.id.save_btn).getVisibility());
		shown.findViewById(R.id.save_btn).performClick();

		ILPNote note = ILPCourseManager.instance().fetchNoteFromTopic_accessPath_type(topic, IMAGE, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
		assertEquals(DRAWING, note.getText());
		assertEquals("2 Glaciers and rivers", topic.getTitle());
		assertTrue("closed", shown.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void exerciseListFollowsAnIssueChangeAfterItsFilterDialogIsCancelled() throws Exception {
		openBook();
		ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(SampleApp.ISSUE_ID, SampleApp.COURSE_ID, SampleApp.COURSE_REF);
		ILPIssueDef second = app.importETestIssue();
		ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercise(ILPCourseManager.instance().fetchExercisesFromIssue(issue).get(0), null);
		app.settle(activity);
		ExerciseTocFragment list = SampleApp.fragment(activity.getFragmentManager(), ExerciseTocFragment.class);
		// the list's filter opened and cancelled, then the reader moves on to the course's other issue
		list.getView().findViewById(R.id.show_exercise_filter).performClick();
		app.settle(activity);
		((DialogFragment) activity.getFragmentManager().findFragmentByTag("FilterDialog")).getDialog().cancel();
		app.settle(activity);

		activity.runOnUiThread(() -> ILPViewRegistry.instance().getViewMediator().changeIssue_fromIssue(second, issue));
		app.settle(activity);
		assertEquals(second.getTitle(), ((TextView) list.getView().findViewById(R.id.currIssue)).getText().toString());
	}
}
