package ch.miretec.ilp.vc.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.config.phone.AndroidOptionMenuHolder;
import ch.miretec.ilp.android.config.phone.ILPSharingPhoneMenu;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewFragment;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.msg.ILPMessageManager;
import ch.miretec.ilp.book.pa.ILPCourseConfigParser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.messaging.ILPNotificationViewController;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2ViewController;

/**
 * Sharing (groups, cloud sync, backups), notifications, the support assistant wizard and the problem report, each
 * driven as the user does: the screen loaded through the program, then its command URLs handed to the
 * web view's client.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

	@Rule
	public final SampleApp app = new SampleApp();

	/** The UI started as the launcher does; destroyed after the test, as leaving the app does, so the next start builds its screens anew. */
	private Activity startUi() throws Exception {
		return app.startUi("");
	}


	private final ILPCourseManager courses = ILPCourseManager.instance();

	/** Hands a link of the page (relative to its base file:///android_asset/&lt;area&gt;/) to the web view's client, as a click does. */
	private String click(Activity activity, WebView view, String url) throws Exception {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/" + url);
		app.settle(activity);
		return SampleApp.html(view);
	}

	private WebView portal() {
		return ((PortalV2WebViewFragment) ((AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().holderForPerspectiveId("Portal")).getPerspectiveFragment()).getBrowser();
	}

	private String read(String storeFile) throws Exception {
		File file = new File(app.server.getStore(), storeFile);
		return file.isFile() ? Files.readString(file.toPath()) : "";
	}

	/** The sharing perspective opened, as its tab does; its web view. */
	private WebView sharing(Activity activity) throws Exception {
		ILPViewRegistry.instance().getViewMediator().runInUIThread(() -> ILPViewRegistry.instance().getViewMediator().navigateToSharing());
		app.settle(activity);
		return app.webViews().stream().filter(w -> SampleApp.html(w).contains("android_asset/sharing/")).findFirst().orElseThrow(() -> new AssertionError(app.screen()));
	}

	/** Signed in, the cloud activated, a group with the sample course created, notes synchronized to S3, backed up and restored. */
	@Test
	public void groupCloudSyncBackupAndRestore() throws Exception {
		SampleApp.onWifi();
		app.startApp();
		app.signIn();
		ILPIssueDef issue = app.importSample();
		Activity activity = startUi();
		WebView sharing = sharing(activity);
		assertTrue(SampleApp.html(sharing).contains("href=\"activateCloud?activate=true"));

		assertTrue(click(activity, sharing, "sharing/activateCloud?activate=true&context=cloud").contains("pCloud connected"));

		int coursePk = courses.fetchCourseWithId(SampleApp.COURSE_ID).getPk();
		click(activity, sharing, "sharing/admin/createGroup?groupName=Class%201&courses=" + coursePk);
		assertEquals("Class 1", courses.fetchOwnedGroups(ILPBookRegistry.instance().getCurrentUser()).get(0).getName());
		assertTrue(read("gres/state.json").contains("\"name\":\"Class 1\""));

		ILPNote note = courses.createNoteForTopic_accessPath_type_key_contentType(courses.fetchAllTopicsOfIssue(issue).get(0), "/html/body/p[1]",
				ILPNote.NoteType.NOTE_TYPE_SIDENOTE, UUID.randomUUID().toString(), null, ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
		note.setText("Ask about moraines");
		note.setLastUpdate(new DateTime());
		ILPPersistenceManager.instance().getNoteDao().update(note);
		click(activity, sharing, "sharing/cloud/synchronize");
		File[] bucket = new File(app.server.getStore(), "s3/beook-local").listFiles((d, n) -> n.endsWith("notes_sidenotes.xml"));
		assertEquals(1, bucket.length);
		assertTrue(Files.readString(bucket[0].toPath()).contains(note.getKey()));

		Matcher backup = Pattern.compile("name=\"backups\" value=\"(\\d+)\"").matcher(click(activity, sharing, "sharing/recoveryManager/createFullBackup"));
		assertTrue(backup.find());
		// deleted after the backup, as the notes tab deletes it, and synchronized; the restore brings it back
		courses.makeNoteDeleted(courses.fetchNoteWithKey(note.getKey()));
		click(activity, sharing, "sharing/cloud/synchronize");
		assertEquals(Boolean.TRUE, courses.fetchNoteWithKey(note.getKey()).getNoteDeleted());
		click(activity, sharing, "sharing/recoveryManager/restoreBackups?backups=" + backup.group(1));
		assertEquals("Ask about moraines", courses.fetchNoteWithKey(note.getKey()).getText());
		assertNotEquals(Boolean.TRUE, courses.fetchNoteWithKey(note.getKey()).getNoteDeleted());
	}

	/** A member leaves a teacher's group from its detail; it is no longer among the user's groups, also after the list is refreshed from gres. */
	@Test
	public void leftGroupIsNoLongerListed() throws Exception {
		Matcher group = Pattern.compile("\"group_id\":\"([^\"]+)\".*\"group_invite_code\":\"([^\"]+)\"").matcher(app.post("/gres/client/1/groupsCreateNew", "teacher", "{\"name\":\"Class 2\"}"));
		assertTrue(group.find());
		app.post("/gres/client/1/groupsJoin", "sample-user", "{\"invite_code\":\"" + group.group(2) + "\"}");
		app.post("/gres/client/1/groupsAcceptMemberships", "teacher", "{\"group_id\":\"" + group.group(1) + "\",\"subjects\":[\"sample-user\"]}");
		SampleApp.onWifi();
		app.startApp();
		app.signIn();
		Activity activity = startUi();
		WebView sharing = sharing(activity);
		click(activity, sharing, "sharing/activateCloud?activate=true&context=cloud");
		assertTrue(click(activity, sharing, "sharing/navigation/groupMember").contains("Class 2"));

		click(activity, sharing, "sharing/member/leaveGroup?groups=" + courses.fetchGroupById(group.group(1)).getPk());
		assertTrue(courses.fetchJoinedGroups(ILPBookRegistry.instance().getCurrentUser()).isEmpty());
		assertTrue("left at gres", read("gres/state.json").contains("\"status\":4"));
		assertFalse(click(activity, sharing, "sharing/refresh/groupMemberView").contains("Class 2"));
	}

	/** On a phone, the sharing menu's dossier entry opens the prepared share, not the transaction overview. */
	@Test
	public void dossierEntryOfThePhoneMenuOpensThePreparedShare() throws Exception {
		app.startApp();
		app.signIn();
		Activity activity = startUi();
		WebView sharing = sharing(activity);
		click(activity, sharing, "sharing/activateCloud?activate=true&context=cloud");
		activity.findViewById(R.id.phone_menu_button).performClick();
		app.settle(activity);
		ListView options = SampleApp.fragment(activity.getFragmentManager(), ILPSharingPhoneMenu.class).getView().findViewById(R.id.overview_section_title);
		for (int i = 0; i < options.getCount(); i++)
			if (((AndroidOptionMenuHolder) options.getItemAtPosition(i)).getDisplayName().equals(LocalizedString.getInstance().lookup("label.sharing.dossier")))
				options.performItemClick(null, i, i);
		app.settle(activity);
		assertTrue(app.screen(), SampleApp.html(sharing).contains("class=\"pPrepared\""));
	}

	private String post(String operation, String json) throws Exception {
		return app.post("/msg/v1/client/1/" + operation, "editor", json);
	}

	/** A newsletter the editor sends to the inbox the environment names reaches the signed-in user, is listed unread, then marked read. */
	@Test
	public void notificationIsListedAndMarkedRead() throws Exception {
		Matcher uid = Pattern.compile("\"destination_uid\":\"([^\"]+)\"").matcher(post("createDestination",
				"{\"destination_create_dtos\":[{\"dto_id\":\"1\",\"domain\":\"standin.msg\",\"alias\":\"news\",\"name\":\"news\",\"join_policy\":\"PUBLIC\",\"dest_type\":\"TOPIC\"}]}"));
		assertTrue(uid.find());
		String payload = "<root><body><messaging/><content type='CONTENT_TYPE_NOTIFICATION_NEWSLETTER' version='1.0'><info title='Glacier week' sender='Editor'>"
				+ "<lead>New pages about glaciers</lead></info></content></body></root>";
		post("sendMessage", "{\"message_create_dtos\":[{\"dto_id\":\"1\",\"destination_uid\":\"" + uid.group(1) + "\",\"payload_type\":\"PAYLOAD_TYPE_XML\",\"payload\":\"" + payload + "\"}]}");
		app.startApp();
		app.signIn();
		Activity activity = startUi();
		// the environment's inbox definition, as its parser stores it, and messaging started as after sign-in
		new ILPCourseConfigParser().parseAndCreateDestinationDefinitionsFromElement(new GDataXMLDocument("<environment><destinationDefinitions><destinationDefinition "
				+ "identifier='DD_NEWS' contentType='CONTENT_TYPE_NOTIFICATION_NEWSLETTER' permission='PERMISSION_READ' joinPolicy='JOIN_POLICY_PUBLIC' destinationType='DESTINATION_TYPE_TOPIC' "
				+ "destDomain='standin.msg' destAlias='news' ownDestination='false' initialPollingInterval='60' minPollingInterval='60' maxPollingInterval='60'/>"
				+ "</destinationDefinitions></environment>").getRootElement(), ILPProfileManager.instance().getCurrentProfile().getEnvironment(), "destinationDefinitions/destinationDefinition");
		try {
			ILPMessageManager.getInstance().initializeMessaging();
			// read, delivered and acknowledged at the stand-in
			for (long end = System.currentTimeMillis() + 20_000; !read("msg/state.json").contains("\"ackedBy\":[\"sample-user\"]") && System.currentTimeMillis() < end;)
				Thread.sleep(100);
		} finally {
			ILPMessageManager.getInstance().stopMessaging();
		}
		Thread.sleep(300);
		String overview = click(activity, portal(), "notification/overview");
		assertTrue(overview.contains("<b>Glacier week</b>"));
		assertTrue(overview.contains("pListItem unread"));

		assertTrue(click(activity, portal(), "notification/markAllNotificationsRead").contains("pListItem read"));
		assertEquals(IAMessage.PresentationStatus.PRESENTATION_STATUS_READ,
				courses.fetchReceivedIAMessagesWithContentTypes(ILPNotificationViewController.supportedNotificationContentTypes).get(0).getPresentationStatus());
	}

	/** The support assistant starts the stand-in's procedure; an answer leads through an action the app runs to the next question. */
	@Test
	public void supportAssistantWalksToTheNextQuestion() throws Exception {
		Activity activity = startUi();
		((ILPPortalV2ViewController) ((PortalV2WebViewFragment) ((AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().holderForPerspectiveId("Portal"))
				.getPerspectiveFragment()).getViewController()).getDitViewController().startWizardSession();
		app.settle(activity);
		assertTrue(SampleApp.html(portal()).contains("What is the problem?"));

		String next = click(activity, portal(), "dit/answer?questionId=problem&problem-books=books&problem-next=next");
		assertTrue(next, next.contains("Do you have a coupon code for your e-books?"));
	}

	/** The assistant's "Contact support" step opens the ticket dialog; the ticket sent, the wizard goes on to its end. */
	@Test
	public void supportAssistantEndsAfterItsTicket() throws Exception {
		Activity activity = startUi();
		((ILPPortalV2ViewController) ((PortalV2WebViewFragment) ((AndroidTabBarHolder) ILPViewRegistry.instance().getViewMediator().holderForPerspectiveId("Portal"))
				.getPerspectiveFragment()).getViewController()).getDitViewController().startWizardSession();
		app.settle(activity);
		click(activity, portal(), "dit/answer?questionId=problem&problem-other=other&problem-next=next");
		click(activity, portal(), "dit/answer?questionId=describe&describe-text=Pages%20stay%20empty&describe-send=send");
		sendTicket(activity);
		assertEquals("the dit session ended", 0, new File(app.server.getStore(), "dit/sessions").list().length);
	}

	/** "Report a problem" opens the ticket dialog; sent, the stand-in holds the ticket and the app says so. */
	@Test
	public void problemReportBecomesATicket() throws Exception {
		Activity activity = startUi();
		click(activity, portal(), "navigation/SupportTicket");
		Dialog dialog = sendTicket(activity);
		assertTrue(new File(app.server.getStore(), "otrs/1/logs.zip").isFile());
		assertEquals("Your problem report was sent.", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertFalse(dialog.isShowing());
	}

	/** The ticket dialog shown last filled in and sent: the stand-in holds the ticket. */
	private Dialog sendTicket(Activity activity) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
		((EditText) dialog.findViewById(R.id.name)).setText("Sam Sample");
		((EditText) dialog.findViewById(R.id.problem)).setText("The glacier page stays empty.");
		dialog.findViewById(R.id.okBtn).performClick();
		app.settle(activity);
		assertTrue(read("otrs/1/ticket.json").contains("The glacier page stays empty."));
		return dialog;
	}
}
