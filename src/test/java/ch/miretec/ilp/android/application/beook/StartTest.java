package ch.miretec.ilp.android.application.beook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import standin.StandInServer;

/**
 * The start: the stand-in server up, BOMainV2Activity run to RESUMED in Robolectric, start-up let finish, and what the
 * first screen holds written to target/screen (views.txt, webview-N.html, log.txt). -DapplicationUrl=beook://... goes to the
 * activity as its applicationUrl extra.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsThePortal() throws Exception {
		File target = new File(System.getProperty("build.dir", "target")), folder = new File(target, "screen");
		folder.mkdirs();
		ShadowLog.stream = new PrintStream(new FileOutputStream(new File(folder, "log.txt")), true, "UTF-8");
		StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT, new File(target, "standin-store")).start();
		String keyStoreType = KeyStore.getDefaultType();
		try {
			System.setProperty("ilp.s3.endpoint", server.baseUrl());
			System.setProperty("ilp.time.host", "127.0.0.1");
			System.setProperty("ilp.externalip.url", server.baseUrl() + "/ip");
			// the device: Android's default key store type (BKS) and a network with internet access
			Security.addProvider(new BouncyCastleProvider());
			Security.setProperty("keystore.type", "BKS");
			System.setProperty("javax.net.ssl.trustStoreType", "pkcs12");
			ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
			NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
			shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), BOMainV2Activity.class);
			String applicationUrl = System.getProperty("applicationUrl", "");
			if (!applicationUrl.isEmpty()) {
				assertTrue("applicationUrl must start with beook://", applicationUrl.startsWith("beook://"));
				intent.putExtra("applicationUrl", applicationUrl);
			}
			BOMainV2Activity activity = Robolectric.buildActivity(BOMainV2Activity.class, intent).setup().get();
			// the system's answer to the permission request that start-up waits for
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

			List<WebView> webViews = new ArrayList<>();
			String screen = settle(activity, webViews);
			Files.write(new File(folder, "views.txt").toPath(), screen.getBytes(StandardCharsets.UTF_8));
			String portalHtml = "";
			for (int i = 0; i < webViews.size(); i++) {
				ShadowWebView web = shadowOf(webViews.get(i));
				String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
						: web.getLastLoadData() != null ? web.getLastLoadData().data : "";
				Files.write(new File(folder, "webview-" + i + ".html").toPath(), html.getBytes(StandardCharsets.UTF_8));
				if (html.contains("data-area=\"portalV2\""))
					portalHtml = html;
			}
			System.out.println("Start: first screen and log written to " + folder.getAbsolutePath());
			assertTrue("the portal web view shows the portal's page (login or bookshelf)", !portalHtml.isEmpty());
		} finally {
			Security.setProperty("keystore.type", keyStoreType);
			server.stop();
		}
	}

	/** Runs the main looper along with real time until no other thread runs the app's code and the screen stays the same for 2 s (at most 3 min). */
	private static String settle(BOMainV2Activity activity, List<WebView> webViews) throws InterruptedException {
		String last = "";
		long stableSince = System.currentTimeMillis(), end = stableSince + 180_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			webViews.clear();
			StringBuilder dump = new StringBuilder();
			dump(activity.getWindow().getDecorView(), "", dump, webViews);
			boolean busy = Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
					&& Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().startsWith("ch.miretec.ilp.")));
			if (busy || !dump.toString().equals(last)) {
				last = dump.toString();
				stableSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stableSince > 2000) {
				return last;
			}
		}
		throw new AssertionError("start-up did not settle in 3 minutes; screen so far:\n" + last);
	}

	private static void dump(View view, String indent, StringBuilder out, List<WebView> webViews) {
		out.append(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				out.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (Exception e) {
				out.append(" id=").append(view.getId());
			}
		}
		if (view.getVisibility() != View.VISIBLE)
			out.append(view.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(" text=\"").append(((TextView) view).getText()).append('"');
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			out.append(" webview-").append(webViews.size()).append(" url=").append(web.getLastLoadedUrl());
			if (web.getLastLoadDataWithBaseURL() != null)
				out.append(" baseUrl=").append(web.getLastLoadDataWithBaseURL().baseUrl);
			webViews.add((WebView) view);
		}
		out.append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i), indent + "  ", out, webViews);
	}
}
