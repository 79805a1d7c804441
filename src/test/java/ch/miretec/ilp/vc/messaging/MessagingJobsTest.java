package ch.miretec.ilp.vc.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.webkit.WebView;
import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.co.ILPSettingsHelper;

/**
 * A page of the imported sample sent as a message to the stand-in's msg service, driven through the app's screen and the
 * command its page sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

	@Rule
	public final SampleApp app = new SampleApp();

	private Activity activity;


	private WebView view(String htmlPart) {
		return app.webViews().stream().filter(w -> SampleApp.html(w).contains(htmlPart)).findFirst().orElseThrow(() -> new AssertionError(app.screen()));
	}

	/** An operation of the stand-in's msg service called by the teacher ("editor"). */
	private String msg(String operation, String json) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(app.server.baseUrl() + "/msg/v1/client/1/" + operation).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		post.setRequestProperty("X-Ia-Subject", "editor");
		post.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Job 19: the page's "send" command hands the page in to the teacher's queue; the page is told it was sent and closed. */
	@Test
	public void pageIsSentAsMessage() throws Exception {
		app.startApp();
		app.signIn();
		ILPSettingsHelper.instance().setDashboardBeShownForCourse(app.importSample().getCourse()); // seen before (a first start on a phone shows the course's dashboard)
		// the teacher's hand-in queue, the student allowed to write to it
		Matcher uid = Pattern.compile("\"destination_uid\":\"([^\"]+)\"").matcher(msg("createDestination",
				"{\"destination_create_dtos\":[{\"dto_id\":\"1\",\"domain\":\"standin.msg\",\"alias\":\"handin\",\"name\":\"handin\",\"join_policy\":\"PUBLIC\",\"dest_type\":\"QUEUE\"}]}"));
		assertTrue(uid.find());
		msg("joinDestination", "{\"destination_join_dtos\":[{\"destination_uid\":\"" + uid.group(1) + "\",\"permissions\":\"WRITE\",\"member_identity\":{\"ia_subject\":\"sample-user\"}}]}");
		activity = app.startUi("");
		WebView page = view("Rain and snow");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://messaging/sendfulltopic?domain=standin.msg&alias=handin&closed=1&callback=ILP_FullTopicSent");
		app.settle(activity);

		assertEquals("javascript:(function () { ILP_FullTopicSent('CLOSED')})()", shadowOf(page).getLastLoadedUrl());
		String received = Files.readString(new File(app.server.getStore(), "msg/state.json").toPath());
		assertTrue(received, received.contains("\"sender\":\"sample-user\"") && received.contains("PRACTICE_JOB_HAND_IN") && received.contains("Water evaporates from lakes"));
		List<IAMessage> stored = ILPCourseManager.instance().fetchMessagesByStatus(IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_DELIVERED);
		assertEquals(1, stored.size());
		assertEquals(uid.group(1), stored.get(0).getDestinationUid());
	}
}
