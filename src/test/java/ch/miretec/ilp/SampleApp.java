package ch.miretec.ilp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import ch.miretec.ilp.android.application.beook.BOMainV2Activity;
import ch.miretec.ilp.android.application.beook.BOSettingsHelper;
import ch.miretec.ilp.android.base.AndroidLoggerFactory;
import ch.miretec.ilp.android.base.auth.AndroidAuthenticationService;
import ch.miretec.ilp.android.config.AndroidAppInitializer;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPAbstractAssetProcessStrategy;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPInstallationManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.pa.ILPAbstractExerciseDefinitionStrategy;
import ch.miretec.ilp.book.pa.ILPAbstractTopicDefinitionStrategy;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.syn.ILPDummyProgressIndicator;
import ch.miretec.ilp.book.view.ILPTabBarManager;
import ch.miretec.ilp.vc.beook.BOViewControllerFactory;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import standin.StandInServer;

/**
 * The shared fixture of job tests (a JUnit rule): a device as a phone has it (network with internet, a browser, its
 * HTTP agent, Android's BKS key store type, trust in the stand-in's TLS key, the AWS SDK's regions at the stand-in),
 * the stand-in server up on its port, and the app
 * started as the program starts it, signed in through its own login path and given the stand-in's sample course
 * through its own import path.
 */
public class SampleApp extends ExternalResource {

	public static final String COURSE_ID = "SAMPLE", COURSE_REF = "sample-course-1", PRODUCT = "P_COURSE_SAMPLE", ISSUE_ID = "SAMPLE01",
			EPUB = "F_EPUB_SAMPLE01", EXERCISES = "F_EXERCISES_SAMPLE01", MEDIA = "sample-media-1", ETEST_ISSUE_ID = "SAMPLE02", ETEST_EPUB = "F_EPUB_SAMPLE02", ETEST = "F_ETEST_SAMPLE02";

	public StandInServer server;
	private ActivityController<BOMainV2Activity> ui;
	private final List<WebView> webViews = new ArrayList<>();
	private String screen = "";
	private String keyStoreType;
	private SSLSocketFactory socketFactory;

	/** The device set up and the stand-in started on its port with a new store; the app's database of a previous test closed. */
	@Override
	protected void before() throws Exception {
		server = new StandInServer(StandInServer.DEFAULT_PORT, Files.createTempDirectory("standin-store").toFile()).start();
		System.setProperty("ilp.s3.endpoint", server.baseUrl());
		System.setProperty("ilp.time.host", "127.0.0.1");
		System.setProperty("ilp.externalip.url", server.baseUrl() + "/ip");
		// the HTTP agent a phone's runtime sets, and the AWS SDK's regions setting with Cognito at the stand-in
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
		System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", server.awsRegionsFile().getPath());
		keyStoreType = Security.getProperty("keystore.type");
		Security.addProvider(new BouncyCastleProvider());
		Security.setProperty("keystore.type", "BKS");
		System.setProperty("javax.net.ssl.trustStoreType", "pkcs12");
		socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
		// a browser, which AppAuth looks for before it hands the sign-in page on
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = browser.activityInfo.name = "com.example.browser";
		browser.filter = new IntentFilter(Intent.ACTION_VIEW);
		browser.filter.addCategory(Intent.CATEGORY_BROWSABLE);
		browser.filter.addDataScheme("http");
		browser.filter.addDataScheme("https");
		PackageInfo browserPackage = new PackageInfo();
		browserPackage.packageName = "com.example.browser";
		browserPackage.signatures = new Signature[] { new Signature("00") };
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packages).installPackage(browserPackage);
		shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), browser);
		// one process, a new files dir per test: the start opens its database there, not the previous test's
		ILPPersistenceManager persistence = ILPPersistenceManager.instance();
		if (persistence.getConnectionSource() != null)
			persistence.getConnectionSource().closeQuietly();
		persistence.setConnectionSource(null);
	}

	@Override
	protected void after() {
		// the UI ended as the system ends it, so the next test's start finds the app's shared fragments free
		if (ui != null && !ui.get().isDestroyed())
			ui.pause().stop().destroy();
		System.clearProperty("http.agent");
		System.clearProperty("com.amazonaws.regions.RegionUtils.fileOverride");
		Security.setProperty("keystore.type", keyStoreType);
		HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory);
		setStatic(ILPResourceManager.class, "sharedInstance", null);
		// androidx's FileProvider keeps the folders of the first device it served (its files' content URIs) for the JVM
		setStatic(androidx.core.content.FileProvider.class, "sCache", new HashMap<>());
		server.stop();
		FileUtils.deleteQuietly(server.getStore());
	}

	/** Starts the app without UI as the activity and its start task do (logger, registry, helpers, profile, database, services) on a plain activity. */
	public Activity startApp() throws Exception {
		ILPLogManager.setLoggerFactory(new AndroidLoggerFactory());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidAppInitializer.instance().startApplication(activity, BOSettingsHelper.instance(), BOViewControllerFactory.class);
		return activity;
	}

	/**
	 * Starts the app as the launcher does: BOMainV2Activity (with the applicationUrl extra unless empty) to RESUMED, its
	 * permission request granted, then {@link #settle}.
	 */
	public BOMainV2Activity startUi(String applicationUrl) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BOMainV2Activity.class);
		if (!applicationUrl.isEmpty())
			intent.putExtra("applicationUrl", applicationUrl);
		ui = Robolectric.buildActivity(BOMainV2Activity.class, intent).setup();
		BOMainV2Activity activity = ui.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		settle(activity);
		return activity;
	}

	/**
	 * Runs the main looper along with real time until no other thread runs the app's code (messaging's timers sleeping
	 * between their passes do not) and the screen stays the same for 2 s (at most 3 min).
	 *
	 * @return the screen: the view tree, each view's id name, visibility and text, each web view's URL and base URL;
	 *         its web views are then in {@link #webViews()}
	 */
	public String settle(Activity activity) throws InterruptedException {
		String last = "";
		long stableSince = System.currentTimeMillis(), end = stableSince + 180_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			webViews.clear();
			StringBuilder dump = new StringBuilder();
			dump(activity.getWindow().getDecorView(), "", dump);
			boolean busy = Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
					&& Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().startsWith("ch.miretec.ilp.")) && !betweenPolls(e.getValue()));
			if (busy || !dump.toString().equals(last)) {
				last = dump.toString();
				stableSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stableSince > 2000) {
				return screen = last;
			}
		}
		throw new AssertionError("the app did not settle in 3 minutes; screen so far:\n" + last);
	}

	/** @return whether the stack is one of messaging's timers (ILPMessageReadTimer, ILPMessageSendTimer) sleeping between its passes, which is no work */
	private static boolean betweenPolls(StackTraceElement[] stack) {
		int i = 0;
		while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread") && stack[i].getMethodName().startsWith("sleep"))
			i++;
		return i > 0 && i < stack.length && stack[i].getClassName().matches("ch\\.miretec\\.ilp\\.book\\.msg\\.ILPMessage(Read|Send)Timer") && stack[i].getMethodName().equals("run");
	}

	/** @return the screen {@link #settle} saw last */
	public String screen() {
		return screen;
	}

	/** @return the web views of the screen {@link #settle} saw last, in view tree order */
	public List<WebView> webViews() {
		return webViews;
	}

	/** @return the HTML a web view was given last ("" if none) */
	public static String html(WebView view) {
		ShadowWebView web = shadowOf(view);
		return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
				: web.getLastLoadData() != null ? web.getLastLoadData().data : "";
	}

	/** @return the first fragment of the type, searched through the manager's fragments and their children (null if none) */
	public static <T> T fragment(FragmentManager fragments, Class<T> type) {
		for (Fragment f : fragments.getFragments()) {
			T found = type.isInstance(f) ? type.cast(f) : fragment(f.getChildFragmentManager(), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private void dump(View view, String indent, StringBuilder out) {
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
				dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
	}

	/**
	 * Signs in as the wizard does: a new profile, the app's login request (which AppAuth hands to the browser), the
	 * stand-in's /authorize answer to it given back to AndroidAuthenticationService.handleIntent, which exchanges the
	 * code for tokens; then what the portal does after sign-in: the profile saved, the configs synchronized, the user,
	 * order systems and licences updated (IAUserManager). Needs {@link #startApp} or {@link #startUi} first.
	 */
	public void signIn() throws Exception {
		ILPProfileManager.instance().createNewProfile();
		AndroidAuthenticationService auth = (AndroidAuthenticationService) ILPBookRegistry.instance().getAuthenticationService();
		auth.userLogin(null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(started.getStringExtra("authRequest"));
		HttpURLConnection page = (HttpURLConnection) new URL(request.toUri().toString()).openConnection();
		page.setInstanceFollowRedirects(false);
		Uri redirect = Uri.parse(page.getHeaderField("Location"));
		auth.handleIntent(new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent());
		for (long end = System.currentTimeMillis() + 20_000; !auth.isAuthenticated() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue("signed in", auth.isAuthenticated());
		ILPProfileManager.instance().saveCurrentProfile();
		new ILPConfigurationManager().synchronizeConfigurationFiles(false, false, false);
		new IAUserManager().updateUserAndLicensesSynch();
	}

	/**
	 * Puts the sample course into the app's database through the app's own import path, behind the licence check (the
	 * stand-in's file URLs instead of atma's licensed ones): the configs synchronized, the course config installed,
	 * the EPUB and the exercises imported by their definitions' strategies, the course put first in the tab bar (so a
	 * signed-in UI start lands on its e-book); then as an installation ends: the issue's resources linked and the
	 * content states rebuilt.
	 *
	 * @return the sample's issue
	 */
	public ILPIssueDef importSample() throws Exception {
		ILPDummyProgressIndicator indicator = new ILPDummyProgressIndicator();
		ILPCourseManager courses = ILPCourseManager.instance();
		new ILPConfigurationManager().synchronizeConfigurationFiles(false, true, false);
		courses.fetchEProductByProductReference(PRODUCT).installCourseConfig(indicator);
		ILPAbstractTopicDefinitionStrategy.createStrategyFrom(courses.fetchTopicDefinitionByFileReference(EPUB)).process(new URL(server.fileUrl(EPUB)), indicator);
		ILPAbstractExerciseDefinitionStrategy.createStrategyFrom(courses.fetchExerciseDefinitionByFileReference(EXERCISES)).process(new URL(server.fileUrl(EXERCISES)), indicator);
		ExtendedHashMap<String, String> tabs = new ExtendedHashMap<>();
		tabs.put("1", COURSE_ID + "$#$" + COURSE_REF);
		ILPTabBarManager.storeTabBarOrderFromParameters(tabs);
		ILPIssueDef issue = courses.fetchIssueWithId_courseId_courseReference(ISSUE_ID, COURSE_ID, COURSE_REF);
		ILPInitializer.instance().linkResourcesOfIssue(issue, indicator);
		new ILPInstallationManager().rebuildContentStates(issue.getEProduct());
		return issue;
	}

	/**
	 * Puts the sample issue's media in (a video and an audio asset, whose type is not preloaded) as an installation
	 * does behind its licence check: ILPInstallationManager.installAssetProduct, which gives each a resource at the
	 * asset server, to be downloaded or streamed from the media screen; their asset server URLs are the stand-in's file
	 * URLs (as {@link #importSample} takes them). Needs {@link #importSample} first.
	 */
	public void importMedia() throws Exception {
		Method install = ILPInstallationManager.class.getDeclaredMethod("installAssetProduct", ILPAssetProduct.class, ILPProgressIndicator.class);
		install.setAccessible(true);
		install.invoke(new ILPInstallationManager(), ILPCourseManager.instance().fetchAssetProductByAssetReference(MEDIA), new ILPDummyProgressIndicator());
		// atma hands an asset's file out only with a licence in use, which the sample lacks: its URL is the stand-in's file URL
		setStatic(ILPResourceManager.class, "sharedInstance", new ILPResourceManager() {
			@Override
			public URL getAssetServerUrl(ILPResource resource) {
				try {
					return new URL(server.fileUrl(resource.getAssetDefinition().getFileReference()));
				} catch (IOException e) {
					return null;
				}
			}
		});
	}

	/** Sets a static field that outlives a test (ILPResourceManager's shared instance: null, a new one at the next use). */
	private static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A phone on Wi-Fi. */
	public static void onWifi() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** @return the stand-in's answer to the JSON posted to its path as the subject (a user of its services) does */
	public String post(String path, String subject, String json) throws IOException {
		HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		post.setRequestProperty("X-Ia-Subject", subject);
		post.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Puts the sample course's e-testing issue in as {@link #importSample} (called first) puts the sample's issue: its
	 * one-page EPUB (the e-testing page) imported, its resources linked, its content states rebuilt; then its e-test
	 * asset (a scenario) given its resource and file and processed by its type's strategy, as an installation does with
	 * a preloaded asset.
	 *
	 * @return the e-testing issue
	 */
	public ILPIssueDef importETestIssue() throws Exception {
		ILPDummyProgressIndicator indicator = new ILPDummyProgressIndicator();
		ILPCourseManager courses = ILPCourseManager.instance();
		ILPAbstractTopicDefinitionStrategy.createStrategyFrom(courses.fetchTopicDefinitionByFileReference(ETEST_EPUB)).process(new URL(server.fileUrl(ETEST_EPUB)), indicator);
		ILPIssueDef issue = courses.fetchIssueWithId_courseId_courseReference(ETEST_ISSUE_ID, COURSE_ID, COURSE_REF);
		ILPInitializer.instance().linkResourcesOfIssue(issue, indicator);
		new ILPInstallationManager().rebuildContentStates(issue.getEProduct());
		ILPAssetDefinition etest = courses.fetchAssetDefinitionByFileReference(ETEST);
		ILPResource resource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL);
		resource.setIssue(issue);
		resource.setAssetDefinition(etest);
		resource.setHref(etest.getRelativeFilePath());
		ILPPersistenceManager.instance().getResourceDao().create(resource);
		FileUtils.copyURLToFile(new URL(server.fileUrl(ETEST)), resource.getAbsolutPath());
		ILPAbstractAssetProcessStrategy.getStrategy(etest.getAssetTypeDefinition()).processAssetDefinition(etest, resource);
		return issue;
	}
}
