/*
 * Drives the app's marker, note, own-page, media and print jobs under Robolectric and checks their
 * results in the course database, the rendered HTML or the intents the activity started. Every
 * test calls openBook first, which clears the static state the two shadows share across tests,
 * then starts the app, signs in, imports the sample and opens the UI. Each step hands a URL to a
 * web view's client, posts an event or clicks a view, and then calls app.settle so the work it
 * queued runs before anything is asserted. The After method removes the phone-or-tablet setting so
 * the next test's screen qualifiers choose the layout again.
 */
package ch.miretec.ilp.vc.annotation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.dlg.AddUserTopicDialog;
import ch.miretec.ilp.android.base.dlg.AnnotationDialog;
import ch.miretec.ilp.android.base.dlg.ImageAnnotationDialog;
import ch.miretec.ilp.android.base.dlg.VideoDialog;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.extensions.SynchronousJavascriptInterface;
import ch.miretec.ilp.android.config.AndroidV2BaseActivity;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.config.SplitViewFragment;
import ch.miretec.ilp.android.config.phone.AddUserTopicActionMenu;
import ch.miretec.ilp.android.config.phone.AndroidOptionMenuHolder;
import ch.miretec.ilp.android.config.phone.ILPEbookPhoneMenu;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.NoteDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.ResourceDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.SharingViewFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.CourseNoteV2Fragment;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.uam.ILPAssetExchangeManager;
import ch.miretec.ilp.vc.ILPAddUserTopicViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;
import ch.miretec.ilp.vc.ILPMasterViewController;
import ch.miretec.ilp.vc.ILPResourceDetailViewController;
import standin.AtmaService;

/**
 * Markers, notes, own pages, media and printing on the sample's e-book, as the user does them on a phone: the app
 * started signed in on the sample's first page, then command URLs handed to the web views' clients, menu events
 * posted as the menus post them. The pages' script does not run here; {@link PageScript} answers the few script
 * functions these jobs ask the page, as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AnnotationJobsTest.PageScript.class, AnnotationJobsTest.PrintSpy.class })
public class AnnotationJobsTest {

	@Rule
	public final SampleApp app = new SampleApp();

	// Set only by openBook; fragment(), page(), book() and events() all go through it, so calling
	// them before openBook fails with a NullPointerException.
	private Activity activity;

	/** The page's answer to a script function the app evaluates (by function name); other functions stay unanswered. */
	@Implements(WebView.class)
	public static class PageScript extends ShadowWebView {
		/**
		 * Static, so it lives for the whole JVM and openBook clears it. Keys are matched as text
		 * followed by "(", so "getContent" answers "getContent(" while the key "getContent " with
		 * a trailing space answers only "getContent (".
		 */
		static final Map<String, String> answers = new HashMap<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// Calling super first keeps the shadow's record of the last loaded URL, which tests
			// read back through getLastLoadedUrl.
			super.loadUrl(url);
			// Only loads with this prefix count as evaluations whose result the page hands back to
			// the SynchJS interface; any other URL is only recorded.
			if (url.startsWith("javascript:window.SynchJS.setValue("))
				answers.forEach((function, answer) -> {
					// Each entry whose name and "(" occur in the script calls setValue, so two
					// matching entries both answer, in HashMap order. With no interface registered
					// under "SynchJS", the cast value is null and setValue throws.
					if (url.contains(function + "("))
						((SynchronousJavascriptInterface) getJavascriptInterface("SynchJS")).setValue(answer);
				});
		}
	}

	/** Records the print job the system would be given (Robolectric's device has no print service). */
	@Implements(PrintManager.class)
	public static class PrintSpy {
		/**
		 * The name of the last print job, or null if nothing was printed since openBook reset it.
		 */
		static String job;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			job = name;
			// No print job is returned, so the caller gets null in place of a PrintJob.
			return null;
		}
	}


	/** The kind of UI (phone or tablet) forgotten, so the next test's screen decides it as on a new device. */
	@After
	public void forgetKindOfUi() {
		ILPSettingsHelper.instance().removeSimpleUISettings();
	}

	private ILPTopic openBook() throws Exception {
		// Both shadows keep static state, so values left by an earlier test would otherwise still
		// answer or still count as printed.
		PageScript.answers.clear();
		PrintSpy.job = null;
		app.startApp();
		app.signIn();
		app.importSample();
		ILPViewRegistry.instance().setActivePerspectiveId(null); // none yet, as in a new process
		activity = app.startUi("");
		// The controller's current topic is the page the e-book opened on, which the tests use as
		// the sample page and as the way to its issue.
		return book().currentTopic();
	}

	private <T> T fragment(Class<T> type) {
		// Returns the first fragment in manager order that is an instance of the type, so a
		// subclass also counts.
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		// The message includes the screen dump so a failed lookup shows what was on screen
		// instead.
		throw new AssertionError("no " + type.getSimpleName() + " shown\n" + app.screen());
	}

	private ILPEBookDetailViewController book() {
		// The cast assumes the e-book fragment is driven by an e-book detail view controller; any
		// other controller throws ClassCastException.
		return (ILPEBookDetailViewController) fragment(EBookDetailViewFragment.class).getViewController();
	}

	private WebView page() {
		return fragment(EBookDetailViewFragment.class).getBrowser();
	}

	private EventBroker events() {
		// The activity must be an AndroidV2BaseActivity; the broker it returns is the one the
		// menus post to and the tests subscribe to.
		return ((AndroidV2BaseActivity) activity).getEventBroker();
	}

	/** A click on a link of the page: the URL handed to the web view's client; true if the app handled it. */
	private static boolean click(WebView view, String url) {
		// Does not settle; callers call app.settle whenever the handling queues work before their
		// next assertion.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	private static List<ILPNote> notes(ILPTopic topic, ILPNote.NoteType type) throws Exception {
		return ILPCourseManager.instance().fetchAllNotesFromTopic_type(topic, type);
	}

	@Test
	public void markerIsStoredForTheSelectedTextAndDeletedFromTheSelection() throws Exception {
		ILPTopic topic = openBook();
		PageScript.answers.put("ILP_TextFromEncodedRange", "rain");
		// The path segment after the command is the encoded range; it is stored as the marker's
		// access path, as the assertion below checks with "R1".
		click(page(), "http://markSelectedText/R1");
		app.settle(activity);
		List<ILPNote> markers = notes(topic, ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
		assertEquals(1, markers.size());
		assertEquals("rain", markers.get(0).getText());
		assertEquals("R1", markers.get(0).getAccessPath());

		// the selection menu's delete, on a selection over the marker
		PageScript.answers.put("ILP_GetTextSelection", "rain");
		// The page answers that the selection covers this marker's key, which lets the delete find
		// the stored marker.
		PageScript.answers.put("ILP_MarkedSelectionKeys", markers.get(0).getKey());
		Map<String, Object> selection = new HashMap<>();
		selection.put("text", "rain");
		selection.put("issue", topic.getIssue());
		// The map carries the selected text and its issue, the two properties the delete event is
		// given here.
		events().post("deleteSelectedMarker", selection);
		app.settle(activity);
		assertTrue(notes(topic, ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT).isEmpty());
	}

	@Test
	public void noteWrittenInTheEditorIsListedAndDeleted() throws Exception {
		ILPTopic topic = openBook();
		// Opens the note editor dialog with these query values; the note is stored only when the
		// dialog closes.
		click(page(), "http://createNote?noteType=sidenote&contentType=plain&position=/html/body/p[1]&title=Moraines");
		app.settle(activity);
		// Set before closeDialog, because closing reads the note's title and text from the editor
		// page through this answer.
		PageScript.answers.put("ILP_GetNoteContent", "{\"title\":\"Moraines\",\"text\":\"Ask about moraines\"}");
		click(fragment(AnnotationDialog.class).getBrowser(), "file:///android_asset/annotation/closeDialog");
		app.settle(activity);
		List<ILPNote> notes = notes(topic, ILPNote.NoteType.NOTE_TYPE_SIDENOTE);
		assertEquals(1, notes.size());
		assertEquals("Ask about moraines", notes.get(0).getText());

		// The notes screen renders the note's title, checked below as a div in its HTML.
		activity.findViewById(R.id.nav_notes).performClick();
		app.settle(activity);
		assertTrue(SampleApp.html(fragment(NoteDetailViewFragment.class).getBrowser()).contains("<div>Moraines</div>"));

		// opened again from its post-it on the page, deleted in the editor
		click(page(), "http://note/" + notes.get(0).getKey());
		app.settle(activity);
		// Opening from the page uses the note's key, while the editor's delete takes its pk.
		click(fragment(AnnotationDialog.class).getBrowser(), "file:///android_asset/annotation/deleteNote?note=" + notes.get(0).getPk());
		app.settle(activity);
		assertTrue(notes(topic, ILPNote.NoteType.NOTE_TYPE_SIDENOTE).isEmpty());
	}

	@Test
	public void ownPageIsAddedWithItsTextAndOnlyOwnPagesAreDeleted() throws Exception {
		ILPTopic first = openBook();
		// The own page is created through the form and becomes the e-book's current topic, which
		// the next line reads.
		addOwnPage("Moraines");
		ILPTopic own = book().currentTopic();
		assertEquals("Moraines", own.getTitle());
		assertTrue("listed in the table of contents", app.screen().contains("id=title text=\"Moraines\""));

		// The key without a trailing space answers the page editor's "getContent(" call and not
		// the image editor's "getContent (".
		PageScript.answers.put("getContent", "<p>Heaps of rock a glacier leaves behind.</p>");
		// The content is asserted right after the click without a settle, read back from the
		// stored resource of the own page.
		click(page(), "http://localhost/saveTopic");
		assertEquals("<p>Heaps of rock a glacier leaves behind.</p>", ILPCourseManager.instance().fetchTopicWithPk(own.getPk()).getResource().getDataString());

		// Deleting the sample's first page is also tried; the last assertion only requires that
		// its deleted flag is not TRUE, so null and false both pass.
		new ILPAddUserTopicViewController(first).deletePage(first);
		new ILPAddUserTopicViewController(own).deletePage(own);
		// After both deletions no topic titled "Moraines" is left in the issue.
		assertTrue(ILPCourseManager.instance().fetchTopicsWithTitle_issue("Moraines", first.getIssue()).isEmpty());
		assertNotEquals(Boolean.TRUE, ILPCourseManager.instance().fetchTopicWithPk(first.getPk()).getTopicDeleted());
	}

	/** A row of the phone's right menu clicked, found by its label's key. */
	private void menuOption(String labelKey) throws Exception {
		// The rows of the phone's right menu sit in the ListView with this id, each item an
		// AndroidOptionMenuHolder.
		ListView options = (ListView) fragment(ILPEbookPhoneMenu.class).getView().findViewById(R.id.overview_section_title);
		// Every row whose display name equals the localized label is clicked, so a duplicate label
		// clicks twice and an unknown key clicks nothing and fails later.
		for (int i = 0; i < options.getCount(); i++)
			if (((AndroidOptionMenuHolder) options.getItemAtPosition(i)).getDisplayName().equals(LocalizedString.getInstance().lookup(labelKey)))
				options.performItemClick(null, i, i);
		app.settle(activity);
	}

	@Test
	public void twoOwnPagesAreAddedOneAfterTheOtherFromThePhoneMenu() throws Exception {
		ILPIssueDef issue = openBook().getIssue();
		for (String title : new String[] { "Moraines", "Eskers" }) {
			activity.findViewById(R.id.phone_menu_button).performClick();
			app.settle(activity);
			menuOption("label.tooltip.add.page");
			// The form is the first child of the action menu's container; its child 1 is the title
			// field and its last child holds the buttons.
			ViewGroup form = (ViewGroup) ((ViewGroup) fragment(AddUserTopicActionMenu.class).getView().findViewById(R.id.container)).getChildAt(0);
			EditText titleField = (EditText) form.getChildAt(1);
			// The second round must show an empty form, not the first title left over.
			assertEquals("a new form", "", titleField.getText().toString());
			titleField.setText(title);
			((ViewGroup) form.getChildAt(form.getChildCount() - 1)).getChildAt(1).performClick();
			app.settle(activity);
		}
		// Exactly one topic per title shows that each submit added a single page and the second
		// did not repeat the first.
		assertEquals(1, ILPCourseManager.instance().fetchTopicsWithTitle_issue("Moraines", issue).size());
		assertEquals(1, ILPCourseManager.instance().fetchTopicsWithTitle_issue("Eskers", issue).size());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void notesTabOfATabletListsTheNotesWrittenAndItsSendButtonMailsThem() throws Exception {
		openBook();
		for (String title : new String[] { "Moraines", "Eskers" }) {
			click(page(), "http://createNote?noteType=sidenote&contentType=plain&position=/html/body/p[1]&title=" + title);
			app.settle(activity);
			// the editor answers with its colour select, as the page's own editor does
			PageScript.answers.put("ILP_GetNoteContent", "{\"color\":\"1\",\"title\":\"" + title + "\",\"text\":\"Ask about " + title + "\"}");
			click(fragment(AnnotationDialog.class).getBrowser(), "file:///android_asset/annotation/closeDialog");
			app.settle(activity);
		}
		// The tab is a private field, reached by reflection; renaming the field makes
		// getDeclaredField throw NoSuchFieldException.
		Field notesTab = SplitViewFragment.class.getDeclaredField("noteViewButton");
		notesTab.setAccessible(true);
		((View) notesTab.get(fragment(SplitViewFragment.class))).performClick();
		app.settle(activity);
		View notes = fragment(CourseNoteV2Fragment.class).getView();
		assertEquals("the page and its two notes", 3, ((ListView) notes.findViewById(R.id.masterViewList)).getCount());

		// The note actions button starts the mail activity directly, so the next started activity
		// is read without settling.
		notes.findViewById(R.id.show_note_actions).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("Ask about Moraines") && body.contains("Ask about Eskers"));
	}

	@Test
	public void imageOfAPageIsListedInMediaAndLeadsToItsPage() throws Exception {
		ILPIssueDef issue = openBook().getIssue();
		ResourceDetailViewFragment media = fragment(ResourceDetailViewFragment.class);
		// Loads the page images of the sample issue; the false is passed as the tests of this
		// class do for loading that is not forced.
		media.loadResourcesWithTypeFromIssue(ILPResource.MediaType.IMAGE_TOPIC, issue, false);
		app.settle(activity);
		String html = SampleApp.html(media.getBrowser());
		// Captures the href of the first link that wraps an img, the address the list gives the
		// image's page.
		Matcher image = Pattern.compile("<a href=\"([^\"]*)\"[^>]*><img src=").matcher(html);
		assertTrue(html, image.find());

		List<Object> synched = new ArrayList<>();
		// Subscribed before the click so the synchToc event carrying the image's topic is
		// recorded.
		events().subscribe("synchToc", event -> synched.add(event.getProperty("topic")));
		assertTrue("the click is handled", click(media.getBrowser(), image.group(1)));
		app.settle(activity);
		assertEquals("2 Glaciers and rivers", ((ILPTopic) synched.get(0)).getTitle());
	}

	/** The media list, shown for the sample's issue, follows a change to another issue as the media screen takes it (not forced). */
	@Test
	public void mediaListFollowsTheIssueChangedTo() throws Exception {
		ILPIssueDef issue = openBook().getIssue();
		ResourceDetailViewFragment media = fragment(ResourceDetailViewFragment.class);
		media.loadResourcesWithTypeFromIssue(ILPResource.MediaType.IMAGE_TOPIC, issue, false);
		app.settle(activity);
		// Matches the first resource attribute, for example data-resource="12", whose exact text
		// must vanish after the change.
		Matcher image = Pattern.compile("data-resource=\"\\d+\"").matcher(SampleApp.html(media.getBrowser()));
		assertTrue(SampleApp.html(media.getBrowser()), image.find());
		ILPIssueDef etesting = app.importETestIssue();
		((ILPResourceDetailViewController) media.getViewController()).loadResourcesOfIssue(etesting, false);
		app.settle(activity);
		assertFalse("the sample's page image no longer listed", SampleApp.html(media.getBrowser()).contains(image.group()));
	}

	/** A drawing on the page's image with an apostrophe in its text, saved in the image editor, goes back to the editor as drawn when the image is opened again. */
	@Test
	public void drawingOnAnImageOpensAgainWithItsApostrophe() throws Exception {
		ILPIssueDef issue = openBook().getIssue();
		// Moves the e-book to the second page, where the image opened below is looked up.
		ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(ILPCourseManager.instance().fetchTopicsWithTitle_issue("2 Glaciers and rivers", issue).get(0), null);
		app.settle(activity);
		ILPSettingsHelper.instance().setDirectImageAnnotation(true); // the setting that opens an image ready to draw on
		PageScript.answers.put("getContent ", "<svg width=\"640\" height=\"480\" xmlns=\"http://www.w3.org/2000/svg\"><text x=\"20\" y=\"40\">It's melting</text></svg>"); // the editor's getContent ('...')
		// The first opening saves the drawing answered by getContent; the second opening loads it
		// back into the editor.
		openImage().findViewById(R.id.save_btn).performClick();
		WebView editor = openImage().findViewById(R.id.webView);
		String loaded = shadowOf(editor).getLastLoadedUrl();
		// The apostrophe arrives escaped with a backslash inside the script's string, so the svg
		// text survives the quoted loadSvg call.
		assertTrue(loaded, loaded.contains("loadSvg (") && loaded.contains(">It\\'s melting<"));
	}

	/** Two different files of one name added to an own page, the cloud turned on: each link opens the file it was added with. */
	@Test
	public void twoFilesOfOneNameAddedToAnOwnPageKeepTheirOwnCopies() throws Exception {
		// Wifi is set before the app starts, since the cloud switched on below is turned on over
		// the network state the test provides.
		SampleApp.onWifi();
		ILPIssueDef issue = openBook().getIssue();
		var mediator = ILPViewRegistry.instance().getViewMediator();
		mediator.runInUIThread(mediator::navigateToSharing);
		app.settle(activity);
		// Turns the cloud on from the sharing screen, then the mediator returns to the course.
		click(fragment(SharingViewFragment.class).getBrowser(), "file:///android_asset/sharing/activateCloud?activate=true&context=cloud");
		app.settle(activity);
		mediator.runInUIThread(() -> mediator.navigateFromPortalToCourse(issue.getCourse(), false));
		app.settle(activity);
		addOwnPage("Moraines");
		for (String text : new String[] { "first", "second" }) {
			// Each file gets its own cache folder but the same name moraines.txt, with the text
			// first or second as its only content.
			File picked = new File(activity.getCacheDir(), text + "/moraines.txt");
			picked.getParentFile().mkdirs();
			Files.writeString(picked.toPath(), text);
			click(page(), "http://usertopic/addFile?localStoreItemKey=" + text);
			app.settle(activity);
			// The picker is answered by hand: the started intent gets RESULT_OK with the picked
			// file's Uri, as the system's picker would return it.
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
			app.settle(activity);
		}
		// Each key's first link is resolved to a file; if both links shared one copy, one of the
		// two would read the other's text.
		for (String text : new String[] { "first", "second" })
			assertEquals(text, Files.readString(new File(ILPAssetExchangeManager.instance().getUrl(ILPCourseManager.instance().fetchLinksByLocalStoreItemKey(text).get(0))).toPath()));
	}

	/** An own page added through the page's link and the form it opens, given its title */
	private void addOwnPage(String title) throws Exception {
		// The link opens the add dialog, whose title field and submit button are found by position
		// as in the phone menu's form.
		click(page(), "http://addUserTopic?title=New%20page");
		app.settle(activity);
		ViewGroup form = (ViewGroup) fragment(AddUserTopicDialog.class).getView();
		((EditText) form.getChildAt(1)).setText(title);
		((ViewGroup) form.getChildAt(form.getChildCount() - 1)).getChildAt(1).performClick();
		app.settle(activity);
	}

	/** A click on the page's image as the page's script reports it (its address and its path in the page); @return the image editor it opens, its page loaded */
	private ImageAnnotationDialog openImage() throws Exception {
		while (shadowOf(activity).getNextStartedActivity() != null); // those started before
		// The URL carries the image address and, after the question mark, its path in the page.
		click(page(), "http://localhost/viewImage/http://localhost/glacier.png?/html/body/p[2]/img[1]");
		app.settle(activity);
		// Robolectric does not launch started activities, so the dialog is built from the intent
		// the app started and brought up with setup.
		ImageAnnotationDialog dialog = Robolectric.buildActivity(ImageAnnotationDialog.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		WebView editor = dialog.findViewById(R.id.webView);
		// The shadow never finishes loading pages, so onPageFinished is called by hand to let the
		// editor run what it does once its page is loaded.
		shadowOf(editor).getWebViewClient().onPageFinished(editor, shadowOf(editor).getLastLoadedUrl());
		app.settle(dialog);
		return dialog;
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp-land-mdpi")
	public void mediaListOfATabletShowsThePageImageFromAnAddressTheAppServes() throws Exception {
		openBook();
		// The media tab is a private field of the split view, reached by reflection like the notes
		// tab.
		Field mediaTab = SplitViewFragment.class.getDeclaredField("resourcesTocViewButton");
		mediaTab.setAccessible(true);
		((View) mediaTab.get(fragment(SplitViewFragment.class))).performClick();
		app.settle(activity);
		WebView media = fragment(ResourceDetailViewFragment.class).getBrowser();
		click(media, "file:///android_asset/board/showTopicImages"); // the filter's button for the pages' images
		app.settle(activity);
		String html = SampleApp.html(media);
		Matcher base = Pattern.compile("<base href=\"([^\"]*)\"").matcher(html), image = Pattern.compile("<img src=\"([^\"]*)\"").matcher(html);
		assertTrue(html, base.find() && image.find());
		// The img source is resolved against the page's base href, and each &amp; is turned back
		// into & because attribute text in HTML escapes it.
		String src = URI.create(base.group(1)).resolve(image.group(1).replace("&amp;", "&")).toString();
		// A null response means the app's client does not serve that address.
		WebResourceResponse served = shadowOf(media).getWebViewClient().shouldInterceptRequest(media, src);
		assertNotNull("not served: " + src, served);
		// The bytes served must equal the glacier image inside the sample's EPUB folder.
		assertArrayEquals(Files.readAllBytes(new File(AtmaService.SAMPLE, "licensed/F_EPUB_SAMPLE01/sample01.epub/OEBPS/glacier.png").toPath()), served.getData().readAllBytes());
	}

	@Test
	public void videoAndAudioOfAPageAreListedUnderTheirSegmentsOfTheMediaScreen() throws Exception {
		openBook();
		activity.findViewById(R.id.nav_resources).performClick();
		app.settle(activity);
		WebView media = fragment(ResourceDetailViewFragment.class).getBrowser();
		assertTrue(SampleApp.html(media), SampleApp.html(media).contains("<span class=\"resourceVideo\"></span>") && SampleApp.html(media).contains("glacier.mp4"));
		// The segment buttons are the children of the tab layout's first child: 0 for video, 1 for
		// audio.
		ViewGroup segments = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.segmentedTabLayout)).getChildAt(0);
		segments.getChildAt(1).performClick(); // Audio
		app.settle(activity);
		assertTrue(SampleApp.html(media), SampleApp.html(media).contains("<span class=\"resourceAudio\"></span>") && SampleApp.html(media).contains("meltwater.mp3"));
	}

	/** @return the sample issue's asset resource of the identifier, as stored now */
	private static ILPResource asset(String identifier, ILPIssueDef issue) throws Exception {
		// Fetched again on each call so fields changed by a download or delete are read as stored
		// now.
		return ILPCourseManager.instance().fetchResourceWithIdentifier_issue(identifier, issue);
	}

	/** @return the status class of the resource's row in the media list shown, after the list is shown again (its List view) */
	private String listedStatus(WebView media, ILPResource resource) throws Exception {
		// Switching to the List view reloads the media HTML so the row shows its current status
		// class.
		click(media, "file:///android_asset/resourceDetail/navigationPresentation?presentationType=list");
		app.settle(activity);
		// The status is the first class of the table row whose data-resource matches the pk; with
		// no such row the method returns "not listed".
		Matcher row = Pattern.compile("<tr class=\"(\\w+)\" data-resource=\"" + resource.getPk() + "\"").matcher(SampleApp.html(media));
		return row.find() ? row.group(1) : "not listed";
	}

	@Test
	public void assetVideoAndAudioAreDownloadedFromTheMediaScreenAndTheAudioDeleted() throws Exception {
		ILPIssueDef issue = openBook().getIssue();
		app.importMedia();
		activity.findViewById(R.id.nav_resources).performClick();
		app.settle(activity);
		WebView media = fragment(ResourceDetailViewFragment.class).getBrowser();
		ViewGroup segments = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.segmentedTabLayout)).getChildAt(0);
		for (String identifier : new String[] { "sample-video-1", "sample-audio-1" }) {
			// Chooses the video segment for the video asset and the audio segment for the audio
			// asset.
			segments.getChildAt(identifier.contains("video") ? 0 : 1).performClick();
			app.settle(activity);
			ILPResource resource = asset(identifier, issue);
			assertEquals("statusReadyToDownload", listedStatus(media, resource));
			click(media, "file:///android_asset/resourceDetail/install?resources=" + resource.getPk()); // selected, Download
			app.settle(activity);
			// The path is read from a fresh fetch, since the resource fetched before the download
			// may not hold the saved file.
			File file = asset(identifier, issue).getAbsolutPath();
			// The saved file's length must equal the resource's stored size, with the identifier
			// as the failure message.
			assertEquals(identifier, (long) resource.getSizeBytes(), file.length());
			assertEquals("statusSavedLocally", listedStatus(media, resource));
		}
		// the audio list shown again, both saved: Delete offered; the audio selected, Delete
		assertTrue(SampleApp.html(media), SampleApp.html(media).contains("<button formaction=\"delete\" class=\"\""));
		ILPResource audio = asset("sample-audio-1", issue);
		// The path is taken before deleting, so the file's absence can be checked afterwards.
		File audioFile = audio.getAbsolutPath();
		click(media, "file:///android_asset/resourceDetail/delete?resources=" + audio.getPk());
		app.settle(activity);
		assertFalse(audioFile.exists());
		// After the delete the audio is offered for download again.
		assertEquals("statusReadyToDownload", listedStatus(media, audio));
	}

	@Test
	public void assetVideoOpensInTheVideoDialogAndAssetAudioInAnotherApp() throws Exception {
		ILPIssueDef issue = openBook().getIssue();
		app.importMedia();
		// the media list's Open of each, as the controller hands it on behind the licence check (the sample has no licence)
		ILPViewRegistry.instance().getViewMediator().openResource(asset("sample-video-1", issue), false);
		app.settle(activity);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoDialog.class.getName(), video.getComponent().getClassName());
		// The video dialog gets a url extra; opening it as a URL stream must yield the sample
		// video's bytes.
		assertArrayEquals(Files.readAllBytes(new File(AtmaService.SAMPLE, "licensed/F_VIDEO_SAMPLE01/glacier.mp4").toPath()),
				new URL(video.getStringExtra("url")).openStream().readAllBytes());
		ILPViewRegistry.instance().getViewMediator().openResource(asset("sample-audio-1", issue), false);
		app.settle(activity);
		Intent audio = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("audio/mpeg", audio.getType());
		// The audio is handed on as content the resolver opens, and its bytes must equal the
		// sample's audio file.
		assertArrayEquals(Files.readAllBytes(new File(AtmaService.SAMPLE, "licensed/F_AUDIO_SAMPLE01/meltwater.mp3").toPath()),
				activity.getContentResolver().openInputStream(audio.getData()).readAllBytes());
	}

	@Test
	public void audioOfAPageOpensInAnotherAppFromACopyOfItsFile() throws Exception {
		ILPIssueDef issue = openBook().getIssue();
		// Takes the pk of the first audio/mpeg resource of the issue and fetches the resource
		// again by that pk before opening it.
		int pk = ILPCourseManager.instance().fetchResourcesWithMediaType_issue("audio/mpeg", issue).get(0).getPk();
		while (shadowOf(activity).getNextStartedActivity() != null); // the start's own (permission request)
		// as the media screen's open link does behind its licence check (the sample has no licence)
		ILPViewRegistry.instance().getViewMediator().openResource(ILPCourseManager.instance().fetchResourceWithPk(pk), false);
		app.settle(activity);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no app asked to open it", view);
		assertEquals(Intent.ACTION_VIEW + " audio/mpeg", view.getAction() + " " + view.getType());
		// The bytes read through the content Uri must equal the audio file inside the sample's
		// EPUB.
		assertArrayEquals(Files.readAllBytes(new File(AtmaService.SAMPLE, "licensed/F_EPUB_SAMPLE01/sample01.epub/OEBPS/meltwater.mp3").toPath()),
				activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
	}

	@Test
	public void printOfThePageReachesThePrintService() throws Exception {
		openBook();
		// the print option of the e-book menu
		new ILPMasterViewController().printPage(book().currentTopic());
		app.settle(activity);
		// The job name is the app name followed by " Document", which PrintSpy recorded in place
		// of a real print service.
		assertEquals(activity.getString(R.string.app_name) + " Document", PrintSpy.job);
	}
}
