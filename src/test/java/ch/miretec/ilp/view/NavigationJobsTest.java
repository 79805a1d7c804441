package ch.miretec.ilp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.ClipboardManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.dlg.TabBarOrderDialog;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.co.ILPViewRegistry;

/**
 * Navigation jobs on a tablet with the sample course: the tab bar reordered in its dialog; a page's application URL
 * copied from the topic action menu and opened again as a deep link. (A deep link given at the start asks first with a
 * blocking question, a nested Looper.loop() that Robolectric's paused main looper cannot leave; the link's handling
 * after the answer is the one tested here.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class NavigationJobsTest {

	static final String PAGE1 = "Water evaporates from lakes", PAGE3 = "Exercise 1: Where does";

	@Rule
	public final SampleApp app = new SampleApp();

	private Activity activity;


	private ILPIssueDef start() throws Exception {
		app.startApp();
		app.signIn();
		ILPIssueDef issue = app.importSample();
		activity = app.startUi("");
		return issue;
	}

	private void onUi(Runnable action) throws Exception {
		activity.runOnUiThread(action);
		app.settle(activity);
	}

	private String page() {
		return SampleApp.html(SampleApp.fragment(activity.getFragmentManager(), EBookDetailViewFragment.class).getBrowser());
	}

	/** A long press on a course tab opens the tab-order page; its order, sent back, is stored and read back in that order. */
	@Test
	public void tabBarOrderIsStored() throws Exception {
		ILPIssueDef issue = start();
		ILPCourseDef other = new ILPCourseDef(); // a second course in the tab bar
		other.setCourseId("OTHER");
		other.setReference("other-1");
		other.setCourseProduct(issue.getCourse().getCourseProduct());
		other.setTabOrder(2);
		ILPPersistenceManager.instance().getCourseDefDao().create(other);
		AndroidTabBarHolder tab = (AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().holderForCourse(issue.getCourse());
		onUi(() -> tab.getImageView().performLongClick());
		TabBarOrderDialog dialog = (TabBarOrderDialog) activity.getFragmentManager().findFragmentByTag("tabOrderDialog");
		WebView page = dialog.getBrowser();
		assertTrue(SampleApp.html(page), SampleApp.html(page).contains("data-course-id=\"SAMPLE\""));
		onUi(() -> shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"http://localhost/tabBarOrder?1=OTHER%24%23%24other-1&2=SAMPLE%24%23%24sample-course-1"));
		List<String> order = ILPCourseManager.instance().fetchCoursesSelectedOrderedByTab().stream().map(ILPCourseDef::getCourseId).collect(Collectors.toList());
		assertEquals(List.of("OTHER", "SAMPLE"), order);
		onUi(dialog::dismiss);
	}

	/** "Copy application URL" in the topic action menu puts a URL on the clipboard; handled as a deep link, it opens that same page again. */
	@Test
	@SuppressWarnings("unchecked")
	public void copiedApplicationUrlOpensThePage() throws Exception {
		start();
		ListView toc = activity.getWindow().getDecorView().findViewById(R.id.masterViewList);
		onUi(() -> toc.performItemClick(toc.getChildAt(2), 2, 2));
		assertTrue(page().contains(PAGE3));
		onUi(() -> activity.findViewById(R.id.show_ebook_actions).performClick());
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.action_list);
		String copy = LocalizedString.getInstance().lookup("label.toolitem.copy.topic.application.url");
		int row = ((ArrayAdapter<String>) menu.getAdapter()).getPosition(copy);
		onUi(() -> menu.performItemClick(menu.getChildAt(row), row, row));
		String url = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
		onUi(() -> toc.performItemClick(toc.getChildAt(0), 0, 0));
		assertTrue(page().contains(PAGE1));
		onUi(() -> ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(url, false));
		assertTrue(url, page().contains(PAGE3));
	}
}
