package ch.miretec.ilp.vc.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.Fragment;
import android.webkit.WebView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.dlg.AnnotationDialog;
import ch.miretec.ilp.android.detailview.fragments.EBookDetailViewFragment;
import ch.miretec.ilp.android.detailview.fragments.SharingViewFragment;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPViewRegistry;

/** A note shared with a group the user owns: shared from the note editor, prepared on the sharing page, sent from there. */
@RunWith(RobolectricTestRunner.class)
public class ShareNoteJobsTest {

	@Rule public final SampleApp app = new SampleApp();
	private final ILPCourseManager courses = ILPCourseManager.instance();
	private Activity activity;


	private <T> T fragment(Class<T> type) {
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		throw new AssertionError("no " + type.getSimpleName() + " shown\n" + app.screen());
	}

	/** A click on a link of a page: the URL handed to the web view's client. */
	private void click(WebView view, String url) throws Exception {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		app.settle(activity);
	}

	@Test
	public void noteSharedFromItsEditorIsSentToTheGroup() throws Exception {
		SampleApp.onWifi();
		app.startApp();
		app.signIn();
		// the account made a teacher's at the stand-in (group permission as a user property, as aua grants it), read as an account refresh does
		app.post("/aua/v1/client/setProperties", "sample-user", "{\"properties\":[{\"key\":\"permission.sharing.group.create.maxGroups\",\"value\":\"3\"}]}");
		new IAUserManager().updateUserAndLicensesSynch();
		var issue = app.importSample();
		ILPViewRegistry.instance().setActivePerspectiveId(null); // none yet, as in a new process
		activity = app.startUi("");
		var mediator = ILPViewRegistry.instance().getViewMediator();
		var course = courses.fetchCourseWithId(SampleApp.COURSE_ID);

		// the cloud activated and a group with the sample course created on the sharing page
		mediator.runInUIThread(mediator::navigateToSharing);
		app.settle(activity);
		var sharing = fragment(SharingViewFragment.class).getBrowser();
		click(sharing, "file:///android_asset/sharing/activateCloud?activate=true&context=cloud");
		click(sharing, "file:///android_asset/sharing/admin/createGroup?groupName=Class%201&courses=" + course.getPk());
		var group = courses.fetchOwnedGroups(ILPBookRegistry.instance().getCurrentUser()).get(0);

		// back in the book: a note made on page 1 by the page's note command, shared from the editor it opens
		mediator.runInUIThread(() -> mediator.navigateFromPortalToCourse(course, false));
		app.settle(activity);
		click(fragment(EBookDetailViewFragment.class).getBrowser(), "http://createNote?noteType=sidenote&contentType=plain&position=/html/body/p[1]&title=Moraines");
		var note = courses.fetchAllNotesFromTopic_type(courses.fetchAllTopicsOfIssue(issue).get(0), ILPNote.NoteType.NOTE_TYPE_SIDENOTE).get(0);
		click(fragment(AnnotationDialog.class).getBrowser(), "file:///android_asset/annotation/shareNote?note=" + note.getPk());

		// the sharing page shows the prepared transaction with the note and the group to choose
		assertEquals("sharing", ILPViewRegistry.instance().getActivePerspectiveId());
		String prepared = SampleApp.html(sharing);
		Matcher transaction = Pattern.compile("data-transaction=\"(\\d+)\"").matcher(prepared);
		assertTrue(prepared, transaction.find());
		assertTrue(prepared, prepared.contains("<a href=\"navigate?notePk=" + note.getPk() + "\">Moraines</a>") && prepared.contains("value=\"" + group.getPk() + "\" > Class 1"));

		// sent: the app marks it sent; gres holds it with the place of its notes file in the group's folder, where S3 holds the file
		click(sharing, "file:///android_asset/sharing/admin/sendTransaction?title=Glaciers&message=Please%20read&groups=" + group.getPk());
		var sent = courses.fetchTransactionWithPk(transaction.group(1));
		assertEquals(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT, sent.getTransactionState());
		String gres = Files.readString(new File(app.server.getStore(), "gres/state.json").toPath());
		Matcher location = Pattern.compile("\"title\":\"Glaciers\".*\"sharing_type\":\"NOTES\",\"storage_type\":\"S3\",\"location\":\"([^\"]*/groups/"
				+ group.getGroupID() + "/transactions/" + sent.getTransactionID() + "/[^\"]+)\"").matcher(gres);
		assertTrue(gres, location.find());
		assertTrue(new File(app.server.getStore(), "s3/beook-local/" + URLEncoder.encode(location.group(1), StandardCharsets.UTF_8)).isFile());
	}
}
