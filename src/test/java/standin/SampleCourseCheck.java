package standin;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import ch.miretec.ilp.android.application.beook.BOMainV2Activity;
import ch.miretec.ilp.android.base.auth.AndroidAuthenticationService;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.pa.ILPAbstractExerciseDefinitionStrategy;
import ch.miretec.ilp.book.pa.ILPAbstractTopicDefinitionStrategy;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.syn.ILPDummyProgressIndicator;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

/** THROWAWAY check of the stand-in with the app's own clients (to be deleted). */
@RunWith(RobolectricTestRunner.class)
public class SampleCourseCheck {

	static void log(Object o) {
		System.out.println("CHECK: " + o);
	}

	@Test
	public void check() throws Exception {
		File target = new File(System.getProperty("build.dir", "target"));
		File store = new File(target, "check-store");
		FileUtils.deleteDirectory(store);
		StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT, store).start();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		try {
			javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
			System.setProperty("ilp.s3.endpoint", server.baseUrl());
			System.setProperty("ilp.time.host", "127.0.0.1");
			System.setProperty("ilp.externalip.url", server.baseUrl() + "/ip");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), BOMainV2Activity.class);
			BOMainV2Activity activity = Robolectric.buildActivity(BOMainV2Activity.class, intent).setup().get();
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			if (request != null) {
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
				int[] granted = new int[request.requestedPermissions.length];
				java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
			}
			settle(20);
			log("after start: course product = " + ILPCourseManager.instance().fetchEProductByProductReference("P_COURSE_SAMPLE"));

			AndroidAuthenticationService auth = (AndroidAuthenticationService) ILPBookRegistry.instance().getAuthenticationService();
			ch.miretec.ilp.base.co.ILPBaseRegistry reg = ch.miretec.ilp.base.co.ILPBaseRegistry.instance();
			net.openid.appauth.AuthorizationServiceConfiguration cfg = new net.openid.appauth.AuthorizationServiceConfiguration(Uri.parse(server.tlsBaseUrl() + "/authorize"), Uri.parse(server.tlsBaseUrl() + "/token"));
			AuthorizationRequest authRequest = new AuthorizationRequest.Builder(cfg, reg.getAuaClientId(), "code", Uri.parse(auth.getRedirectUrl())).setScope("openid offline_access").build();
			log("authorize " + authRequest.toUri());
			HttpURLConnection c = (HttpURLConnection) new URL(authRequest.toUri().toString()).openConnection();
			c.setInstanceFollowRedirects(false);
			String location = c.getHeaderField("Location");
			log("redirect " + c.getResponseCode() + " " + location);
			AuthorizationResponse response = new AuthorizationResponse.Builder(authRequest).fromUri(Uri.parse(location)).build();
			ch.miretec.ilp.book.co.ILPProfileManager.instance().createNewProfile();
			auth.handleIntent(response.toIntent());
			for (int i = 0; i < 100 && !auth.isAuthenticated(); i++) {
				settle(1);
			}
			log("authenticated " + auth.isAuthenticated() + " subject " + auth.getSubject());
			settle(40);
			android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
			shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
			shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
			log("network " + ch.miretec.ilp.base.co.ILPBaseRegistry.instance().getResourceHelper().networkAvailable(true));

			ILPEProduct course = ILPCourseManager.instance().fetchEProductByProductReference("P_COURSE_SAMPLE");
			log("after login: course product = " + course);
			if (course == null) {
				new ILPConfigurationManager().synchronizeConfigurationFiles(true, true, false);
				course = ILPCourseManager.instance().fetchEProductByProductReference("P_COURSE_SAMPLE");
				log("after sync: course product = " + course);
			}
			course.install(new ILPDummyProgressIndicator());
			settle(10);
			ILPEProduct issue = ILPCourseManager.instance().fetchEProductByProductReference("P_ISSUE_SAMPLE01");
			log("after install: course licence " + course.determineLicense() + " issue " + issue + " content state " + course.getContentState());
			ILPIssueProduct issueProduct = issue.getIssueProduct();
			for (ILPTopicProduct tp : issueProduct.getTopicProducts()) {
				for (ILPTopicDefinition def : tp.getTopicDefinitions()) {
					log("topic def " + def.getFileReference() + " loaded " + def.getContentLoaded());
					ILPAbstractTopicDefinitionStrategy.createStrategyFrom(def).process(new URL(server.fileUrl(def.getFileReference())), new ILPDummyProgressIndicator());
					log("topic def after import loaded " + def.getContentLoaded());
				}
			}
			for (ILPExerciseProduct ep : issueProduct.getExerciseProducts()) {
				for (ILPExerciseDefinition def : ep.getExerciseDefinitions()) {
					ILPAbstractExerciseDefinitionStrategy.createStrategyFrom(def).process(new URL(server.fileUrl(def.getFileReference())), new ILPDummyProgressIndicator());
				}
			}
			List<ILPTopic> topics = ILPCourseManager.instance().fetchAllTopicsOfIssue(issueProduct.getIssue());
			for (ILPTopic t : topics) {
				log("topic " + t.getTitle() + " access " + ILPBookRegistry.instance().authorizationManager().canAccessTopic(t));
			}
			log("exercises " + ILPCourseManager.instance().fetchAllExercisesOfIssue(issueProduct.getIssue()));
		} finally {
			server.stop();
		}
	}

	static void settle(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
