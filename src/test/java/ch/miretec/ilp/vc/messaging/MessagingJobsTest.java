package ch.miretec.ilp.vc.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.android.config.phone.AndroidOptionMenuHolder;
import ch.miretec.ilp.android.config.phone.ILPPortalPhoneMenu;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPDestination;
import ch.miretec.ilp.book.msg.notification.ILPNotificationFormatStrategy;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;

/**
 * The messaging jobs with the sample's destinations at the stand-in's msg service (the teacher's board, which the sample
 * environment's inbox joins, and the teacher's hand-in queue), driven through the app's screens and the commands their
 * pages send.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

	/** The sample's board and hand-in queue at the stand-in (stubs/standin/sample/msg). */
	private static final String BOARD = "5a3b0a7e-0000-4000-8000-00000000b0a2", HANDIN = "5a3b0a7e-0000-4000-8000-0000000041d1";

	@Rule
	public final SampleApp app = new SampleApp();

	private Activity activity;


	private WebView view(String htmlPart) {
		return app.webViews().stream().filter(w -> SampleApp.html(w).contains(htmlPart)).findFirst().orElseThrow(() -> new AssertionError(app.screen()));
	}

	/** A link of a page followed: its URL handed to the web view's client as the web view does. */
	private void follow(WebView page, String url) throws Exception {
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		app.settle(activity);
	}

	private static String find(String html, String regex) {
		Matcher m = Pattern.compile(regex).matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	/** An operation of the stand-in's msg service called by the teacher. */
	private String msg(String operation, String json) throws Exception {
		return app.post("/msg/v1/client/1/" + operation, "teacher", json);
	}

	/** A teacher's post to the sample's board is listed under the phone menu's "My messages"; one opened is marked read. */
	@Test
	public void boardPostIsListedAndOpenedAsRead() throws Exception {
		app.startApp();
		app.signIn();
		msg("sendMessage", "{\"message_create_dtos\":[{\"dto_id\":\"1\",\"destination_uid\":\"" + BOARD + "\",\"payload_type\":\"PAYLOAD_TYPE_XML\",\"payload\":"
				+ "\"<root><messaging/><content type='CONTENT_TYPE_NOTIFICATION_NEWSLETTER'><info title='Field trip' sender='Ms Keller'><lead>We visit the glacier on Friday.</lead></info></content></root>\"}]}");
		activity = app.startUi("");
		activity.findViewById(R.id.phone_menu_button).performClick();
		app.settle(activity);
		ListView options = SampleApp.fragment(activity.getFragmentManager(), ILPPortalPhoneMenu.class).getView().findViewById(R.id.overview_section_title);
		String myMessages = LocalizedString.getInstance().lookup("notification.overview.header");
		for (int i = 0; i < options.getCount(); i++)
			if (((AndroidOptionMenuHolder) options.getItemAtPosition(i)).getDisplayName().equals(myMessages))
				options.performItemClick(null, i, i);
		app.settle(activity);

		WebView portal = view("We visit the glacier on Friday.");
		assertTrue(SampleApp.html(portal).contains("Field trip"));
		follow(portal, "file:///android_asset/notification/" + find(SampleApp.html(portal), "href=\"(viewDetail\\?pk=\\d+)\""));
		List<IAMessage> received = ILPCourseManager.instance().fetchReceivedIAMessagesWithContentTypes(ILPNotificationViewController.supportedNotificationContentTypes);
		assertEquals(1, received.size());
		assertEquals(IAMessage.PresentationStatus.PRESENTATION_STATUS_READ, received.get(0).getPresentationStatus());
	}

	/** A notification whose text holds a percent sign shows that text with its command link. */
	@Test
	public void notificationWithPercentAndCommandIsShown() throws Exception {
		app.startApp();
		IAMessage message = new IAMessage();
		message.setPayload("<root><messaging/><content type='CONTENT_TYPE_NOTIFICATION_NEWSLETTER'><info title='Sale' sender='Shop'><paragraph>All books 20% off: "
				+ "<command action='COMMAND_ACTION_NAV_MY_EBOOKS' label='My e-books'/></paragraph></info></content></root>");
		String html = new ILPNotificationFormatStrategy().getContentAsHtml(message);
		assertTrue(html, html.contains("All books 20% off") && html.contains("data-command='command/COMMAND_ACTION_NAV_MY_EBOOKS'>My e-books</a>"));
	}

	/** A destination known by uid, alias and domain is found in a hash set by its alias and domain alone. */
	@Test
	public void destinationIsFoundByAliasOnceItsUidIsKnown() {
		ILPDestination discovered = new ILPDestination("board", "standin.msg");
		discovered.setUid(BOARD);
		assertTrue(new HashSet<>(List.of(discovered)).contains(new ILPDestination("board", "standin.msg")));
	}

	/** The sample page's hand-in link hands the page in to the teacher's queue; the page is told it was sent and closed. */
	@Test
	public void pageIsHandedInByItsLink() throws Exception {
		app.startApp();
		app.signIn();
		ILPSettingsHelper.instance().setDashboardBeShownForCourse(app.importSample().getCourse()); // seen before (a first start on a phone shows the course's dashboard)
		activity = app.startUi("");
		WebView page = view("Rain and snow");
		follow(page, "http://navigation/nextModel");
		follow(page, "http://navigation/nextModel");
		String link = find(SampleApp.html(page), "href=\"(http://messaging/sendfulltopic[^\"]+)\"").replace("&amp;", "&");
		follow(page, link);

		assertEquals("javascript:(function () { handedIn('CLOSED')})()", shadowOf(page).getLastLoadedUrl());
		String queue = msg("getMessages", "{\"message_read_dtos\":[{\"dto_id\":\"1\",\"destination_uid\":\"" + HANDIN + "\"}]}");
		assertTrue(queue, queue.contains("\"sender\":\"sample-user\"") && queue.contains("PRACTICE_JOB_HAND_IN") && queue.contains("Exercise 1: Where does"));
	}
}
