package ch.miretec.ilp.vc.exs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.dlg.FilterDialog;
import ch.miretec.ilp.android.base.extensions.SynchronousJavascriptInterface;
import ch.miretec.ilp.android.masterview.fragments.toc.ExerciseTocFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.dlg.ScenarioActionDialog;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPAnswer.AnswerType;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPScenario.ScenarioStatus;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition.ScenarioModelContent;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPFilterExercisesViewController;
import ch.miretec.ilp.vc.ILPQuizHelper;
import ch.miretec.ilp.vc.ILPQuizInitializer.QuizRepetitionModeType;

/**
 * Exercise jobs on the sample's short-answer exercise (answer "glacier"): answering, storing,
 * correcting and filtering it, the quiz, e-testing against the stand-in, and a static scenario, each driven through the
 * app's screens and the command URLs their pages send; and the reader's tools the phone offers with the sample.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExerciseJobsTest.PageScript.class)
public class ExerciseJobsTest {

	@Rule
	public final SampleApp app = new SampleApp();

	/**
	 * The pages' script as far as the app talks to it: the scripts the app runs are kept; of the values it asks
	 * through SynchJS, getContent gives what the user typed in the answer field and getBodyExercisePk the page's pk.
	 */
	@Implements(WebView.class)
	public static class PageScript extends ShadowWebView {
		static String typed;
		static final List<String> scripts = new ArrayList<>();
		private static final Pattern ASK = Pattern.compile("^javascript:window\\.SynchJS\\.setValue\\(\\(function\\(\\)\\{try\\{return\\s*([\\w.]+)");

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			if (url.startsWith("javascript:"))
				scripts.add(url);
			Matcher ask = ASK.matcher(url);
			if (ask.find()) {
				Matcher pk = Pattern.compile("data-exercise-pk='(\\d+)'").matcher(SampleApp.html((WebView) realView));
				((SynchronousJavascriptInterface) getJavascriptInterface("SynchJS")).setValue(
						ask.group(1).equals("getContent") ? typed : ask.group(1).equals("getBodyExercisePk") && pk.find() ? pk.group(1) : null);
			}
		}
	}

	private Activity activity;


	/** The app started, signed in and given the sample; returns its issue. */
	private ILPIssueDef sample() throws Exception {
		app.startApp();
		app.signIn();
		PageScript.typed = null;
		return app.importSample();
	}

	/** The UI started as the launcher does, with no perspective active yet as in a new process. */
	private Activity ui() throws Exception {
		ILPViewRegistry.instance().setActivePerspectiveId(null);
		return app.startUi("");
	}

	private ILPExercise exercise(ILPIssueDef issue) throws Exception {
		return ILPCourseManager.instance().fetchExercisesFromIssue(issue).get(0);
	}

	private WebView view(String htmlPart) {
		return app.webViews().stream().filter(w -> SampleApp.html(w).contains(htmlPart)).findFirst().orElseThrow();
	}

	/** Clicks a link of a page as its web view client gets it; returns the page then shown. */
	private String click(WebView view, String url) throws Exception {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		app.settle(activity);
		return SampleApp.html(view);
	}

	@Test
	public void shortAnswerIsStoredCorrectedAndFiltered() throws Exception {
		ILPExercise exercise = exercise(sample());
		activity = ui();
		ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercise(exercise, null);
		app.settle(activity);
		WebView page = view("class=\"exercise shortAnswer");
		assertTrue("the answer field", SampleApp.html(page).contains("id='content-sample-question-1' contenteditable='true'"));
		PageScript.typed = "glacier";
		click(page, "http://localhost/storeCurrentExerciseOnFocusOut");
		assertEquals("stored on focus-out", "glacier", storedAnswer(exercise));
		assertTrue("marked correct", click(page, "http://localhost/quiz/showCorrection").contains("exercise_correct.png"));
		click(page, "http://localhost/quiz/showUserAnswer");
		PageScript.typed = "lake";
		String corrected = click(page, "http://localhost/quiz/showCorrection");
		assertEquals("lake", storedAnswer(exercise));
		assertTrue("marked wrong", corrected.contains("exercise_wrong.png") && !corrected.contains("exercise_correct.png"));
		// the exercise list's filter, opened on the list as its filter button opens it: unsolved, solved, correct, wrong
		ExerciseTocFragment list = SampleApp.fragment(activity.getFragmentManager(), ExerciseTocFragment.class);
		FilterDialog filter = new FilterDialog(new ILPFilterExercisesViewController(exercise.getIssue(), exercise.getExerciseGroup(), list));
		filter.show(list.getFragmentManager(), "FilterDialog");
		app.settle(activity);
		StringBuilder counts = new StringBuilder();
		for (int button : new int[] { R.id.btnUngelost, R.id.btnGelost, R.id.btnRichtig, R.id.btnFalsch }) {
			filter.getView().findViewById(button).performClick();
			counts.append(((TextView) filter.getView().findViewById(R.id.titleTwo)).getText());
		}
		assertEquals("exercises selected: unsolved, solved, correct, wrong", "0101", counts.toString());
		filter.getView().findViewById(R.id.btnRichtig).performClick(); // the answer is wrong: no correct exercise
		assertEquals("the list shows none left by the filter", 0, ((ListView) list.getView().findViewById(R.id.masterViewList)).getAdapter().getCount());
	}

	/** A thin line drawn with an arrow at its end gets an arrow head of at least the smallest size. */
	@Test
	public void sketchArrowOfAThinLineHasTheSmallestHead() throws Exception {
		String svg = ILPSketchpadExerciseStrategy.convertAnswerTextToSvg_scaledWidth_scaledHeight_originalWidth_originalHeight("{\"shapes\":[{\"className\":\"Line\",\"id\":\"a\",\"data\":"
				+ "{\"x1\":10,\"y1\":50,\"x2\":90,\"y2\":50,\"strokeWidth\":1,\"color\":\"#000\",\"capStyle\":\"round\",\"dash\":null,\"endCapShapes\":[null,\"arrow\"]}}]}", 100, 100, 100, 100);
		assertTrue(svg, svg.contains("<path d=\"M90.000000,52.500000 L95.000000,50.000000 L90.000000,47.500000 Z\""));
	}

	private String storedAnswer(ILPExercise exercise) throws Exception {
		return ILPCourseManager.instance().fetchAnswerWithType_question(AnswerType.ANSWER_TYPE_USER, exercise.getFirstQuestion()).getText();
	}

	/**
	 * On a phone, as a user meets the sample: the e-book's menu offers font size, marker colours, post-it and bookmark;
	 * the exercises and media tabs show; the exercise offers neither solution nor correction (the licence refuses them).
	 */
	@Test
	public void phoneOffersTheReadersToolsButNoSolution() throws Exception {
		sample();
		activity = ui();
		activity.findViewById(R.id.phone_menu_button).performClick();
		app.settle(activity);
		for (String option : new String[] { "label.appearance.setup", "label.phone.ebook.menu.markerColors", "label.tooltip.postit", "label.tooltip.bookmark" })
			assertTrue(option, app.screen().contains("id=optionTitle text=\"" + LocalizedString.getInstance().lookup(option) + "\""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_exercises).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_resources).getVisibility());
		activity.findViewById(R.id.nav_exercises).performClick();
		app.settle(activity);
		String page = SampleApp.html(view("class=\"exercise shortAnswer"));
		assertFalse(page, page.contains("toggleAnswerDisplayMode/"));
	}

	@Test
	public void quizRunsTheSampleExercise() throws Exception {
		ILPIssueDef issue = sample();
		activity = ui();
		ILPViewRegistry.instance().getViewMediator().navigateToDashboard(issue.getCourse(), true);
		app.settle(activity);
		click(view("android_asset/dashboard/"), "file:///android_asset/dashboard/startQuiz?issues=" + issue.getPk() + "&exerciseGroup=1");
		WebView quiz = activity.getFragmentManager().findFragmentByTag("QuizExerciseDialog").getView().findViewById(R.id.webViewContent);
		assertTrue("the reset warning first", SampleApp.html(quiz).contains("href=\"startNow\""));
		assertTrue("the exercise as a quiz", click(quiz, "file:///android_asset/cards/startNow").contains("class=\"exercise shortAnswer quizMode"));
		PageScript.typed = "glacier";
		assertTrue("marked correct", click(quiz, "http://localhost/quiz/showCorrection").contains("exercise_correct.png"));
		String statistics = click(quiz, "http://localhost/quiz/navigateToNext");
		assertTrue("the series' statistics at its end", statistics.contains("class=\"cStatistics\""));
		assertTrue("its last exercise counted: " + statistics, statistics.contains("<p>100% 0% 0%</p>"));
		assertTrue("the quickest answer in English: " + statistics, Pattern.compile("Quickest answer.*\\d\\.\\d\\d seconds", Pattern.DOTALL).matcher(statistics).find());
		assertEquals("correct answers counted", 1, ILPSettingsHelper.instance().getQuizTotalCorrectExercises());
		assertEquals(1.0f, exercise(issue).getRating(), 0.001f);
		String exerciseStatistics = ILPAbstractExerciseStrategy.formatStatisticsForIssue_exercises(issue, List.of(exercise(issue)));
		assertTrue("its row in the exercises' statistics in percent: " + exerciseStatistics, exerciseStatistics.contains("<td>100</td><td>"));
	}

	/** The quiz's mode line in the due-date (supermemo) mode before any exercise is due: no date of the next ones known yet. */
	@Test
	public void quizModeLineOfTheDueDateModeWithNoExerciseDue() throws Exception {
		sample();
		ILPSettingsHelper.instance().setQuizRepetitionMode(QuizRepetitionModeType.QUIZ_REPETITION_MODE_TYPE_SUPERMEMO);
		String line = ILPQuizHelper.getModeIndicationInformation(true);
		assertTrue(line, line.contains(LocalizedString.nls("quiz.label.nextExercisesDue")));
	}

	/**
	 * The sample course's e-testing issue opened as the portal's open link opens it (the issue names the e-testing
	 * controller, its course the stand-in's e-testing hosts): its page's login form refuses an empty user; the stand-in's
	 * user logs in, the e-test assigned to that user is listed to the page, and its link starts it.
	 */
	@Test
	public void eTestIsListedToItsUserAndStarts() throws Exception {
		ILPSettingsHelper.instance().setDashboardBeShownForCourse(sample().getCourse()); // seen before (a first start on a phone shows the course's dashboard)
		ILPIssueDef etesting = app.importETestIssue();
		activity = ui();
		activity.runOnUiThread(() -> ILPViewRegistry.instance().getViewMediator().navigateFromPortalToIssue(etesting, false));
		app.settle(activity);
		WebView page = view("<form action=\"http://localhost/etesting/login\" method=\"get\">");
		click(page, "http://localhost/etesting/login?username=&password=secret");
		assertEquals("an empty user is refused", LocalizedString.getInstance().lookup("message.etesting.login.missingUsername"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		String shown = loaded(page, "http://localhost/etesting/login?username=sample-student&password=secret");
		assertTrue(shown, shown.contains("ILP_InjectStatusData('{\"isLoggedIn\":true,\"isRemoteLoggedIn\":true,\"username\":\"sample-student\""));
		Matcher start = Pattern.compile("ILP_InjectETests\\('\\[\\{[^]]*\"name\":\"Water on its way \\(e-test\\)\"[^]]*\"startCommand\":\"([^\"]+definitionPk=(\\d+))\"").matcher(shown);
		assertTrue("the e-test listed with its start link: " + shown, start.find());
		click(page, start.group(1).replace("\\/", "/")); // the link as the page's JSON.parse gives it
		assertEquals(ScenarioStatus.SCENARIO_STATUS_RUNNING, ILPCourseManager.instance().fetchLatestScenarioOfDefinitionByPk(Integer.valueOf(start.group(2))).getStatusEnum());
		assertTrue("its exercise shown", app.webViews().stream().anyMatch(w -> SampleApp.html(w).contains("id='content-sample-question-1'")));
	}

	/** Sends the page's request, lets the page the app then shows finish loading as the web view tells its client; returns the scripts the app ran on it. */
	private String loaded(WebView page, String url) throws Exception {
		PageScript.scripts.clear();
		click(page, url);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		app.settle(activity);
		return PageScript.scripts.toString();
	}

	@Test
	public void staticScenarioRunsToItsEnd() throws Exception {
		ILPIssueDef issue = sample();
		activity = ui();
		ILPViewRegistry.instance().getViewMediator().navigateToScenarios();
		app.settle(activity);
		WebView page = view("android_asset/scenario/");
		click(page, "file:///android_asset/scenario/create/static");
		assertTrue("created", click(page, "file:///android_asset/scenario/save/static?pk=&name=Water&duration=&description=&mode=1").contains(">Water</a>"));
		addToScenario(ILPCourseManager.instance().fetchAllTopicsOfIssue(issue).get(0), ScenarioModelContent.SCENARIO_MODELCONTENT_TOPIC);
		addToScenario(exercise(issue), ScenarioModelContent.SCENARIO_MODELCONTENT_EXERCISE);
		ILPScenarioDefinition definition = ILPScenarioManager.getInstance().getStaticDefinitionsWithModelContent(ScenarioModelContent.SCENARIO_MODELCONTENT_EXERCISE).get(0);
		assertTrue("the topic first", click(page, "file:///android_asset/scenario/start/static?pk=" + definition.getPk() + "&launch_mode=1").contains("Rain and snow"));
		assertTrue("then the exercise", click(page, "http://localhost/scenario/scenario/next").contains("id='content-sample-question-1'"));
		PageScript.typed = "glacier";
		assertTrue("its end", click(page, "http://localhost/scenario/scenario/finish").contains("2 / 2"));
		assertEquals(ScenarioStatus.SCENARIO_STATUS_FINISHED, ILPCourseManager.instance().fetchLatestScenarioOfDefinitionByPk(definition.getPk()).getStatusEnum());
		assertTrue("committed, no transaction left open", ILPPersistenceManager.instance().getConnectionSource().getReadWriteConnection(null).isAutoCommit());
	}

	/** A picked file that holds no scenario, as the scenario page's import offers to pick one, is refused with its "import failed" box. */
	@Test
	public void pickedFileWithoutAScenarioIsRefusedAsImportFailed() throws Exception {
		sample();
		activity = ui();
		ILPViewRegistry.instance().getViewMediator().navigateToScenarios();
		app.settle(activity);
		WebView page = view("android_asset/scenario/");
		click(page, "file:///android_asset/scenario/create/import");
		File picked = File.createTempFile("notes", ".dat");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(picked))) {
			zip.putNextEntry(new ZipEntry("notes.txt"));
			zip.write("Ask about moraines".getBytes(StandardCharsets.UTF_8));
		}
		PageScript.scripts.clear();
		ILPBookRegistry.instance().getFilePickerContext().getCallback().onSuccess(picked.getAbsolutePath());
		app.settle(activity);
		assertTrue(PageScript.scripts.toString(), PageScript.scripts.toString().contains(LocalizedString.getInstance().lookup("message.scenario.import.failed.title")));
	}

	/** Adds a model to the scenario being edited as the content's "add to scenario" action does: its dialog, first item. */
	private void addToScenario(Object model, ScenarioModelContent content) throws Exception {
		new ScenarioActionDialog(activity, model, content).showDialog();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		app.settle(activity);
	}
}
