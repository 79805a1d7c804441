package ch.miretec.ilp.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.GlobalSearchViewFragment;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.AbstractMasterContentFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.CourseBookmarksFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.CourseSearchFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.TopicTocFragment;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPViewRegistry;

/**
 * Reading jobs on a tablet (split view) with the sample course: an e-book page and its page turning, the table of
 * contents and bookmarks, the in-book search, the global search, the course dashboard and the issue info page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi", shadows = ReadingJobsTest.ScriptsWebView.class)
public class ReadingJobsTest {

	static final String PAGE1 = "Water evaporates from lakes", PAGE2 = "A glacier is a large body of ice", PAGE3 = "Exercise 1: Where does";

	@Rule
	public SampleApp app = new SampleApp();

	/** The web view shadow, which also keeps the scripts the app runs in web views (loadUrl("javascript:...")). */
	@Implements(WebView.class)
	public static class ScriptsWebView extends ShadowWebView {
		static final List<String> scripts = new CopyOnWriteArrayList<>();

		@Implementation @Override
		protected void loadUrl(String url) {
			scripts.add(url);
			super.loadUrl(url);
		}
	}

	private Activity activity;
	private ILPIssueDef issue;

	@After
	public void clearScripts() {
		ScriptsWebView.scripts.clear();
	}

	/** The sample imported and the app started on its e-book. */
	private void start() throws Exception {
		app.startApp();
		app.signIn();
		issue = app.importSample();
		activity = app.startUi("");
	}

	private <T> T fragment(Class<T> type) {
		return SampleApp.fragment(activity.getFragmentManager(), type);
	}

	/** Hands a URL to the fragment web view's client as the web view does when its page navigates. */
	private void navigate(AbstractBrowserViewFragment fragment, String url) throws Exception {
		WebView view = fragment.getBrowser();
		onUi(() -> shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
	}

	private void onUi(Runnable action) throws Exception {
		activity.runOnUiThread(action);
		app.settle(activity);
	}

	private void clickRow(ListView list, int row) throws Exception {
		onUi(() -> list.performItemClick(list.getChildAt(row), row, row));
	}

	private ListView list(AbstractMasterContentFragment master) {
		return master.getView().findViewById(R.id.masterViewList);
	}

	/** The tab of the master view (table of contents 0, bookmarks 1, notes 2, search 3) clicked. */
	private void masterTab(int index) throws Exception {
		ViewGroup tabs = activity.getWindow().getDecorView().findViewWithTag("MasterViewToolbar");
		onUi(() -> tabs.getChildAt(index).performClick());
	}

	private EBookDetailViewFragment ebook() {
		return fragment(EBookDetailViewFragment.class);
	}

	private String page() {
		return SampleApp.html(ebook().getBrowser());
	}

	private static String titles(ListView list) {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()).append('|');
		return titles.toString();
	}

	/** The e-book shows the page's HTML from the database; the page links turn pages, the history goes back and forth. */
	@Test
	public void pageIsShownAndTurned() throws Exception {
		start();
		assertTrue(page(), page().contains(PAGE1) && page().contains("data-course-id='SAMPLE'"));
		navigate(ebook(), "http://navigation/previousModel");
		assertTrue("no page before the first", page().contains(PAGE1));
		navigate(ebook(), "http://navigation/nextModel");
		assertTrue(page().contains(PAGE2));
		ViewGroup history = (ViewGroup) ((ViewGroup) activity.getWindow().getDecorView().findViewWithTag("DetailViewToolbar")).getChildAt(0);
		onUi(() -> history.getChildAt(0).performClick());
		assertTrue("history back", page().contains(PAGE1));
		onUi(() -> history.getChildAt(1).performClick());
		assertTrue("history forward", page().contains(PAGE2));
		navigate(ebook(), "http://navigation/previousModel");
		assertTrue(page().contains(PAGE1));
	}

	/** The table of contents lists the pages and opens the one clicked; a bookmarked page is listed under bookmarks and opens from there. */
	@Test
	public void tableOfContentsAndBookmarksOpenPages() throws Exception {
		start();
		ListView toc = list(fragment(TopicTocFragment.class));
		assertEquals("1 Rain and snow|2 Glaciers and rivers|3 Exercise|", titles(toc));
		clickRow(toc, 2);
		assertTrue(page().contains(PAGE3));
		assertEquals("3 Exercise", ILPCourseManager.instance().fetchSelectedTopicFromIssue(issue).getTitle());
		onUi(() -> ebook().onBookmarkAction());
		assertTrue(ILPCourseManager.instance().fetchSelectedTopicFromIssue(issue).isBookmarked());
		clickRow(toc, 0);
		assertTrue(page().contains(PAGE1));
		masterTab(1);
		ListView bookmarks = list(fragment(CourseBookmarksFragment.class));
		assertEquals("3 Exercise|", titles(bookmarks));
		clickRow(bookmarks, 0);
		assertTrue(page().contains(PAGE3));
	}

	/** The search tab finds a word of the e-book as the user types it; a hit opens its page. */
	@Test
	public void searchInBookOpensHit() throws Exception {
		start();
		masterTab(3);
		CourseSearchFragment search = fragment(CourseSearchFragment.class);
		EditText box = search.getView().findViewById(R.id.search_box);
		onUi(() -> box.setText("gl"));
		assertEquals("two letters search nothing", 0, list(search).getChildCount());
		onUi(() -> box.setText("glacier"));
		ListView hits = list(search);
		assertTrue(hits.getChildCount() > 0);
		assertTrue(titles(hits), titles(hits).startsWith("2 Glaciers and rivers|"));
		clickRow(hits, 0);
		assertTrue(page().contains(PAGE2));
	}

	/** The global search lists the hits of the courses in the sidebar; a hit opens its page in the e-book. */
	@Test
	public void globalSearchShowsHitAndOpensIt() throws Exception {
		start();
		onUi(() -> ILPViewRegistry.instance().getViewMediator().navigateToGlobalSearch());
		GlobalSearchViewFragment global = fragment(GlobalSearchViewFragment.class);
		assertTrue(SampleApp.html(global.getBrowser()).contains("name=\"searchText\""));
		String form = "file:///android_asset/globalSearch/search?searchDataType=text&searchInBooks=true&searchInExercises=true&classification=&selection=or&display=text&searchText=";
		navigate(global, form + "gl");
		assertTrue("too short", ScriptsWebView.scripts.stream().anyMatch(s -> s.contains("ILP_InjectMessageBox") && s.contains("too short")));
		ScriptsWebView.scripts.clear();
		navigate(global, form + "glacier");
		String results = ScriptsWebView.scripts.stream().filter(s -> s.contains("ILP_InjectListItems")).findFirst().orElse("");
		assertTrue(results, results.contains("jumpToSearchItem?searchItemIndex=0") && results.contains("Glaciers and rivers"));
		navigate(global, "file:///android_asset/globalSearch/jumpToSearchItem?searchItemIndex=0");
		assertTrue(page().contains(PAGE2));
	}

	/** The course's dashboard shows its table of contents and quiz widgets; the first's link goes back to the page read last. */
	@Test
	public void dashboardShowsTableOfContents() throws Exception {
		start();
		navigate(ebook(), "http://navigation/nextModel");
		View button = fragment(TopicTocFragment.class).getView().findViewById(R.id.show_ebook_dashboard);
		assertEquals(View.VISIBLE, button.getVisibility());
		onUi(button::performClick);
		assertTrue(page(), page().contains("class=\"pWidget toc\"") && page().contains(">Sample Course, Part 1</a>") && page().contains("class=\"pWidget quiz\""));
		assertFalse(page().contains(PAGE2));
		navigate(ebook(), "file:///android_asset/dashboard/gotoLastTopic");
		assertTrue(page().contains(PAGE2));
	}

	/** The issue info button, shown when the issue asks for it, shows the issue's info page with its author and publish year. */
	@Test
	public void issueInfoPageIsShown() throws Exception {
		start();
		View button = fragment(TopicTocFragment.class).getView().findViewById(R.id.issueInfoButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		onUi(button::performClick);
		assertTrue(page(), page().contains("<div class=\"issueInfo\"><p>Anna Muster</p><p>2024</p></div>"));
	}

	/** A debug URL followed in the e-book's web view: the debug handler writes the sample's migration template and reports it there. */
	@Test
	public void debugUrlWritesTheMigrationTemplate() throws Exception {
		start();
		File dir = new File(app.server.getStore(), "migration");
		navigate(ebook(), "http://localhost/debug/migrate/sourceCourseId/SAMPLE/sourceCourseReference/sample-course-1/createTemplate/true/destinationDir=" + dir);
		File[] written = dir.listFiles();
		assertEquals(1, written.length);
		assertTrue(page(), page().contains("<p>Output to: " + written[0] + ".</p>"));
		assertTrue(Files.readString(written[0].toPath()).contains("<topic sourceTopicTitle=\"2 Glaciers and rivers\""));
	}
}
