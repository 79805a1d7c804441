/*
 * Drives the app's REST client wrappers against a MockWebServer. Each test queues canned answers,
 * runs one wrapper call, then checks the request the wrapper sent and what it made of the answer,
 * either as a result object or as rows in the database. The server hands out queued answers first
 * in, first out, and takeRequest returns requests in arrival order, so the enqueue order must
 * match the order in which a job calls the server. The shared setup starts the app, points the
 * service URLs at the server and stores a signed-in user with tokens; take checks the headers
 * these jobs have in common.
 */
package ch.miretec.ilp.book.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.threeten.bp.LocalDate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.squareup.okhttp.OkHttpClient;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import ch.miretec.ilp.android.application.beook.BOSettingsHelper;
import ch.miretec.ilp.android.base.AndroidSystemHelper;
import ch.miretec.ilp.android.config.AndroidAppInitializer;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.dit.ILPDiagnosticToolHandler;
import ch.miretec.ilp.book.etesting.ILPETestingAuthorization;
import ch.miretec.ilp.book.etesting.ILPETestingClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaDownloadResult;
import ch.miretec.ilp.book.ia.atma.ILPBasicFileAccessDTO;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient;
import ch.miretec.ilp.book.ia.gres.ILPGresClient;
import ch.miretec.ilp.book.ia.gres.ILPGresGroupsResult;
import ch.miretec.ilp.book.ia.lima.ILPLimaClient;
import ch.miretec.ilp.book.ia.msg.IAMsgClient;
import ch.miretec.ilp.book.ia.osc.ILPOscClient;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.wizard.ILPWizardAnswer;
import ch.miretec.ilp.book.wizard.ILPWizardQuestion;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;
import ch.miretec.ilp.oauth2.lms.ILPOAuth2LmsClient;
import ch.miretec.ilp.oauth2.lms.ILPOAuthLmsToken;
import ch.miretec.ilp.vc.beook.BOViewControllerFactory;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The wrappers of the generated REST clients against a local server: what each job sends (path, headers, body) and
 * how it maps the answer back. The app is started as the activity starts it and signed in as the login does.
 */
@RunWith(RobolectricTestRunner.class)
public class IAClientsTest {

	/**
	 * SUBJECT is the signed-in user's subject, expected back in the request bodies; OK is one
	 * result-state object written with single quotes, which json turns into valid JSON.
	 */
	static final String SUBJECT = "sub-4711", OK = "{'result_state':'OK','result_code':'IA_OK'}";

	/**
	 * JUnit creates a new instance for each test, so each test gets its own server, started in the
	 * setup and shut down after it.
	 */
	MockWebServer server = new MockWebServer();
	/**
	 * The id token from the setup; take expects it as the whole Authorization header, with no
	 * scheme in front of it.
	 */
	String idToken;

	@Before
	public void startAndSignIn() throws Exception {
		// A Robolectric activity, created and set up, is the activity handed to startApplication.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidAppInitializer.instance().startApplication(activity, BOSettingsHelper.instance(), BOViewControllerFactory.class);
		// Started before server.url is read, so the base below carries the port the server listens
		// on.
		server.start();
		// the service URLs as AbstractAppSettingsHelper.initializeAssetStageAndCluster sets them, on this server
		String base = server.url("").toString().replaceAll("/$", "");
		ILPBaseRegistry registry = ILPBaseRegistry.instance();
		registry.setLimaServerUrl(base + "/lima/v1");
		// The atma, gres and dit URLs carry no version, yet the tests expect requests at
		// /atma/v1/file/accessBasic, /gres/client/1/... and /dit/private/1/..., so those clients
		// add the rest of the path themselves.
		registry.setAtmaServerUrl(base + "/atma");
		registry.setGresServerUrl(base + "/gres");
		registry.setOscServerUrl(base + "/osc/v1");
		registry.setMsgServerUrl(base + "/msg/v1");
		registry.setDitServerUrl(base + "/dit");
		registry.setAuaServerUrl(base + "/aua/v1");
		// the login: a new profile, then the tokens from the token endpoint, then the user of the subject
		ILPProfileManager.instance().createNewProfile();
		// An unsigned JWT whose subject is SUBJECT and which expires one hour (3600_000 ms) from
		// now, so it stays valid while the test runs.
		idToken = new PlainJWT(new JWTClaimsSet.Builder().subject(SUBJECT).expirationTime(new Date(System.currentTimeMillis() + 3600_000)).build()).serialize();
		// The tokens go straight into the service; refresh-1 is the refresh token that the refresh
		// test expects to be sent and kept.
		ILPBookRegistry.instance().getAuthenticationService().setTokens(idToken, "refresh-1");
		// The user row of SUBJECT, which the licence and group tests expect the stored data to be
		// linked to.
		ILPPersistenceManager.instance().getUserDao().createOrUpdate(ILPCourseManager.instance().fetchOrCreateUserWithSubject(SUBJECT));
		// the version the app sends, as finalizeApplicationStartup stores it
		AndroidSystemHelper.updateProgramVersion();
	}

	@After
	public void stopServer() throws Exception {
		// Releases the server's port after each test.
		server.shutdown();
	}

	static MockResponse json(String body) {
		// Every single quote becomes a double quote, so bodies can be written without escapes; a
		// body whose text itself needs an apostrophe cannot be written this way.
		return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.replace('\'', '"'));
	}

	/** The next request: its path, the id token and the app's headers, and its JSON body. */
	JsonElement take(String path) throws Exception {
		// Waits up to five seconds for the next request in arrival order; if none comes,
		// takeRequest gives null and the next line fails the test with a NullPointerException.
		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals(path, request.getPath());
		assertEquals(idToken, request.getHeader("Authorization"));
		// The correlation id differs per request, so only its presence is checked.
		assertNotNull(request.getHeader("X-Ia-Correlation-Id"));
		assertEquals(ILPBaseRegistry.instance().getProgramVersionInBundle(), request.getHeader("X-App-Version"));
		assertEquals(SystemHelper.userAgent(), request.getHeader("X-App-Agent"));
		// The body is parsed as any JSON value; callers cast it to the shape they expect.
		return JsonParser.parseString(request.getBody().readUtf8());
	}

	static JsonObject first(JsonObject body, String list) {
		// The first element of the named array, as an object; an absent or empty array throws and
		// fails the test.
		return body.getAsJsonArray(list).get(0).getAsJsonObject();
	}

	static String text(JsonObject object, String name) {
		// Throws if the member is absent, which fails the test.
		return object.get(name).getAsString();
	}

	@Test
	public void atmaBasicDownloadFetchesTheTokenizedUrl() throws Exception {
		// The first answer is the accessBasic reply, whose token URL points back at this server,
		// so the client's second request, the download, gets the second answer queued below.
		server.enqueue(json("{'global_response':" + OK + ",'file_access_basic_details':[{'detail_result_response':" + OK
			+ ",'file_access_basic_dto':{'file_reference':'F_ENV','version':3},'file_path_token_url':'" + server.url("/files/env.xml?token=t1") + "'}]}"));
		server.enqueue(new MockResponse().setBody("<environment/>"));
		// Both calls run inside this one synchronous call; the target path is F_ENV under the
		// workspace synch folder.
		List<ILPAtmaDownloadResult> results = new ILPAtmaClient().downloadAssetsSynch(new ILPBasicFileAccessDTO("F_ENV", 3, new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), "F_ENV").getPath()), null, null);
		JsonObject body = take("/atma/v1/file/accessBasic").getAsJsonObject();
		// The basic key and secret are sent in the body as the registry holds them.
		assertEquals(ILPBaseRegistry.instance().getAtmaBasicAuthenticationKey(), text(body, "basic_key"));
		assertEquals(ILPBaseRegistry.instance().getAtmaBasicAuthenticationSecret(), text(body, "basic_secret"));
		JsonObject dto = first(body, "file_access_basic_dtos");
		assertEquals("F_ENV", text(dto, "file_reference"));
		assertEquals(3, dto.get("version").getAsInt());
		// The asset stage is sent as the name of the current stage type.
		assertEquals(ILPBaseSettingsHelper.instance().currentAssetStageType().toString(), text(dto, "asset_stage"));
		// The second request is the download of the token URL, with path and query as given in the
		// answer.
		assertEquals("/files/env.xml?token=t1", server.takeRequest().getPath());
		assertTrue(results.get(0).isSucessfullyDownloaded());
		// The downloaded body lands in the file the result names.
		assertEquals("<environment/>", FileUtils.readFileToString(results.get(0).getLocalFileName(), "UTF-8"));
	}

	@Test
	public void limaLicenceGetStoresTheLicenceOfTheCurrentUser() throws Exception {
		// One set of licence fields, shared by license_dto and license_usage_dto below.
		String licence = "'license_code':'LC-1','expiration_date':'2099-12-31','license_strategy':'LICENSE_STRATEGY_DEVICE','license_policy':'LICENSE_POLICY_GRANTED'";
		server.enqueue(json("{'global_response':" + OK + ",'license_get_for_user_and_device_detail':{'detail_result_response':" + OK
			+ ",'license_get_for_user_and_device_detail_dtos':[{'license_dto':{" + licence + ",'license_state':'LICENSE_STATE_VALID','max_devices':3,'used_devices':1,"
			+ "'last_consolidation_date':'2024-05-01T10:00:00Z'},'license_usage_dto':{" + licence + "}}]}}"));
		// Holds whichever result a callback hands over.
		CompletableFuture<IAAbstractResult> result = new CompletableFuture<>();
		new ILPLimaClient().getLicensesForUserAndDeviceSynch(new ILPLimaClient.GetLicenseForUserAndDeviceCallback() {
			public void onSuccess(IAAbstractResult callResult) { result.complete(callResult); }
			public void onFailure(IAGlobalResult sluResult) { result.complete(sluResult); }
		});
		// The request names the current user's subject and the MD5 hash of the device identifier.
		JsonObject dto = take("/lima/v1/client/1/licenseGetForUserAndDevice").getAsJsonObject().getAsJsonObject("license_get_for_user_and_device_dto");
		assertEquals(SUBJECT, text(dto, "subject"));
		assertEquals(ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash(), text(dto, "device_identifier"));
		assertEquals(IAAbstractResult.ResultState.ResultStateOk, result.get().getResultState());
		ILPLicense stored = ILPCourseManager.instance().fetchLicenseByLicenseCode("LC-1");
		// The state is stored as the enum's int type; max devices 3 comes from license_dto, and
		// the usage flag is set because the answer carries a license_usage_dto.
		assertEquals(ILPLicense.LicenseState.LICENSE_STATE_VALID.getType(), (int) stored.getLicenseState());
		assertEquals(3, (int) stored.getMaxDevices());
		assertTrue(stored.getLicenseUsage());
		// The trailing Z is read as UTC, so the stored instant equals the same wall time built in
		// DateTimeZone.UTC.
		assertEquals(new DateTime(2024, 5, 1, 10, 0, org.joda.time.DateTimeZone.UTC).getMillis(), stored.getLastConsolidationDate().getMillis());
		assertEquals(SUBJECT, stored.getUser().getSubject());
	}

	@Test
	public void limaLicenceGetReportsAServerErrorWithItsCorrelationId() throws Exception {
		// A 503 with a plain-text body, not JSON, must reach onFailure.
		server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
		CompletableFuture<IAGlobalResult> failure = new CompletableFuture<>();
		new ILPLimaClient().getLicensesForUserAndDeviceSynch(new ILPLimaClient.GetLicenseForUserAndDeviceCallback() {
			// Success completes the future exceptionally, so failure.get() below throws and fails
			// the test.
			public void onSuccess(IAAbstractResult callResult) { failure.completeExceptionally(new AssertionError("success on 503")); }
			public void onFailure(IAGlobalResult sluResult) { failure.complete(sluResult); }
		});
		RecordedRequest request = server.takeRequest();
		assertEquals(IAAbstractResult.ResultState.ResultStateError, failure.get().getResultState());
		assertEquals("INTERNAL_ERROR", failure.get().getResultCode());
		// The failure keeps the correlation id the client sent in its request header, so an error
		// can be matched to its request.
		assertEquals(request.getHeader("X-Ia-Correlation-Id"), failure.get().getCorrelationId());
	}

	@Test
	public void gresGroupCreateStoresTheGroupAndItsMembership() throws Exception {
		String date = "'2024-05-01T10:00:00.000Z'";
		// A created group with the current user as its only member, role 1 and status 1; the dates
		// carry milliseconds.
		server.enqueue(json("{'global_response':" + OK + ",'groups_response_detail':{'detail_result_response':" + OK
			+ ",'group_dto':{'group_id':'G-1','name':'Klasse 3a','group_invite_code':'INV-9','type':1,'created_at':" + date + ",'last_update':" + date + "},"
			+ "'group_member_info_dto':{'members':[{'group_id':'G-1','user_dto':{'subject':'" + SUBJECT + "'},'role':1,'status':1}]}}}"));
		ILPGresGroupsResult result = new ILPGresClient().createGroup("Klasse 3a", new ArrayList<>(), null);
		JsonObject body = take("/gres/client/1/groupsCreateNew").getAsJsonObject();
		assertEquals("Klasse 3a", text(body, "name"));
		// The empty course list is sent as an empty required_courses array, not left out.
		assertEquals(0, body.getAsJsonArray("required_courses").size());
		// faultless() must hold; if it does not, the result's error message is shown.
		assertTrue(result.getErrorMessage(), result.faultless());
		ILPGroup group = result.getGroups().get(0);
		assertEquals("INV-9", group.getInviteCode());
		// The membership row links the group to the current user, and role 1 from the answer maps
		// to MEMBERSHIP_ROLE_OWNER.
		ILPGroup_User membership = ILPCourseManager.instance().fetchGroupUserByGroupAndUser(group, ILPBookRegistry.instance().getCurrentUser());
		assertEquals(ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_OWNER, membership.getRole());
	}

	@Test
	public void msgSendReturnsTheFailedDetailsOfAWarning() throws Exception {
		IAMessage message = new IAMessage();
		message.setDestinationUid("D-1");
		message.setMaxAttempts(3);
		message.setDeliveryPolicy(IAMessage.DeliveryPolicy.DELIVERY_POLICY_STATIC);
		message.setTtl(60);
		message.setPayloadType("PING");
		message.setVersion("1");
		message.setPayload("hallo");
		// A WARNING at the top with one ERROR detail: sendMessage still returns, and the cast
		// shows it hands back the global result.
		server.enqueue(json("{'global_response':{'result_state':'WARNING','result_code':'MSG_PARTIAL'},'message_create_details':[{'detail_result_response':"
			+ "{'result_state':'ERROR','result_code':'MSG_DESTINATION_UNKNOWN'}}]}"));
		IAGlobalResult result = (IAGlobalResult) new IAMsgClient().sendMessage(message);
		JsonObject dto = first(take("/msg/v1/client/1/sendMessage").getAsJsonObject(), "message_create_dtos");
		assertEquals("D-1", text(dto, "destination_uid"));
		// DELIVERY_POLICY_STATIC is sent as STATIC.
		assertEquals("STATIC", text(dto, "delivery_policy"));
		assertEquals("hallo", text(dto, "payload"));
		// The sender identity names the signed-in subject, which is set nowhere on the message
		// itself.
		assertEquals(SUBJECT, text(dto.getAsJsonObject("sender_identity"), "ia_subject"));
		assertEquals(IAAbstractResult.ResultState.ResultStateWarning, result.getResultState());
		// The detail's code is reached through the first detail result.
		assertEquals("MSG_DESTINATION_UNKNOWN", result.getFirstDetailResult().getResultCode());
	}

	@Test
	public void auaUserGetStoresTheUserData() throws Exception {
		server.enqueue(json("{'global_response':" + OK + ",'user_get_detail_response':[{'detail_result_response':" + OK + ",'user':{'subject':'" + SUBJECT
			+ "','email':'anna@example.org','given_name':'Anna','family_name':'Muster','created_at':'2024-05-01T10:00:00Z'}}]}"));
		CompletableFuture<ILPUser> user = new CompletableFuture<>();
		new ILPAuaClient().getUserInformationSynch(new ILPAuaClient.UserInformationCallback() {
			public void onSuccess(ILPUser u, IAAbstractResult result) { user.complete(u); }
			public void onFailure(IAGlobalResult result) { user.completeExceptionally(new AssertionError(result)); }
		});
		// Checked by hand rather than by take, because this call also sends X-Ia-Subject and its
		// body is a JSON array of users, not an object.
		RecordedRequest request = server.takeRequest();
		assertEquals("/aua/v1/client/getUsers", request.getPath());
		assertEquals(idToken, request.getHeader("Authorization"));
		assertEquals(SUBJECT, request.getHeader("X-Ia-Subject"));
		assertEquals(SUBJECT, text(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonArray().get(0).getAsJsonObject(), "subject"));
		assertEquals("Anna", user.get().getFirstname());
		// Besides handing the user to the callback, the client stores the e-mail on the subject's
		// user row.
		assertEquals("anna@example.org", ILPCourseManager.instance().fetchUserBySubject(SUBJECT).getEmail());
	}

	@Test
	public void oscCouponActivateTagsEachDetailWithItsCoupon() throws Exception {
		ILPOrderSystem orderSystem = new ILPOrderSystem();
		orderSystem.setOrderSystemIdentifier("OS-1");
		orderSystem.setName("Shop");
		server.enqueue(json("{'global_response':{'result_state':'WARNING','result_code':'OSC_PARTIAL'},'coupon_activate_details':[{'detail_result_response':"
			+ "{'result_state':'ERROR','result_code':'OSC_COUPON_USED'},'coupon_activate_dto':{'coupon_dto':{'coupon_code':'C-123'}}}]}"));
		CompletableFuture<IAAbstractResult> result = new CompletableFuture<>();
		// The coupon code is passed with spaces around it.
		new ILPOscClient().activateCoupon(Arrays.asList(" C-123 "), orderSystem, new ILPOscClient.ActivateCouponCallback() {
			public void onSuccess(IAAbstractResult response) { result.complete(response); }
			public void onFailure(IAAbstractResult response) { result.completeExceptionally(new AssertionError(response)); }
		});
		JsonObject dto = first(take("/osc/v1/client/1/couponActivate").getAsJsonObject(), "coupon_activate_dtos");
		// It is sent trimmed, together with the current subject and the order system's identifier.
		assertEquals("C-123", text(dto.getAsJsonObject("coupon_dto"), "coupon_code"));
		assertEquals(SUBJECT, text(dto.getAsJsonObject("coupon_dto"), "subject"));
		assertEquals("OS-1", text(dto.getAsJsonObject("order_system_dto"), "order_system_identifier"));
		// Waits at most five seconds for the callback.
		IADetailResult detail = ((IAGlobalResult) result.get(5, TimeUnit.SECONDS)).getFirstDetailResult();
		assertEquals("OSC_COUPON_USED", detail.getResultCode());
		// The error detail is tagged with the coupon it concerns, read back under couponCode with
		// no default.
		assertEquals("C-123", detail.getResultAttribute("couponCode", null));
	}

	@Test
	public void ditSessionKeepsItsCookieForTheAnswer() throws Exception {
		// A question reply with one submit option; %s is the question id, Q1 for the first answer
		// and Q2 for the second.
		String question = "{'global_response':" + OK + ",'response_detail':[{'response_dto':{'response_type':'QUESTION','question_dtos':[{'dto_id':'%s',"
			+ "'display_title':'Problem?','option_dtos':[{'dto_id':'O1','option_type':'submit','display_text':'Ja','answer_value':'yes'}]}]}}]}";
		// Only the first reply sets the session cookie, so the second request must send it back.
		server.enqueue(json(String.format(question, "Q1")).setHeader("Set-Cookie", "JSESSIONID=abc123; Path=/dit"));
		server.enqueue(json(String.format(question, "Q2")));
		List<String> shown = new ArrayList<>();
		ILPDiagnosticToolHandler handler = new ILPDiagnosticToolHandler();
		// The delegate is a dynamic proxy that records the id of each loaded question and returns
		// null from every method.
		handler.setHandlerDelegate((WizardHandlerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WizardHandlerDelegate.class },
			(proxy, method, args) -> {
				if (method.getName().equals("loadQuestion")) {
					shown.add(((ILPWizardQuestion) args[0]).getId());
				}
				return null;
			}));
		handler.startSession();
		JsonObject start = take("/dit/private/1/sessionStart").getAsJsonObject();
		// sessionStart names the DIT procedure and the ANDROID operating system.
		assertEquals("DIT", text(start, "procedure"));
		assertEquals("ANDROID", text(start, "operating_system"));
		ILPWizardAnswer answer = new ILPWizardAnswer();
		answer.setKeyDtoId("O1");
		answer.setAnswerType("String");
		answer.setValue("yes");
		handler.submitAnswer("Q1", Arrays.asList(answer));
		RecordedRequest submit = server.takeRequest();
		assertEquals("/dit/private/1/answerSubmit", submit.getPath());
		// The cookie from the first reply comes back as name=value only, without its Path.
		assertEquals("JSESSIONID=abc123", submit.getHeader("Cookie"));
		assertEquals("Q1", text(first(JsonParser.parseString(submit.getBody().readUtf8()).getAsJsonObject(), "answer_dtos"), "question_id"));
		// Q1 was shown after the start and Q2 after the answer.
		assertEquals(Arrays.asList("Q1", "Q2"), shown);
	}

	@Test
	public void eTestingAuthorizesWithTheLmsToken() throws Exception {
		// Two answers in call order: first the LMS token, then the authorization reply.
		server.enqueue(json("{'access_token':'AT-1','token_type':'Bearer','expires_in':3600}"));
		server.enqueue(json("{'global_response':" + OK + ",'etesting_authorization_details':[{'detail_result_response':" + OK
			+ ",'etesting_authorized_item_dtos':[{'item_reference':'IT-1','date':'2024-05-02','scenario_reference':'S-1','state':'STATE_RATING_PENDING'}]}]}"));
		String base = server.url("/etest").toString();
		// as ILPVeledesETestingHandler.performRemoteLogin joins them
		ILPOAuthLmsToken token = new ILPOAuth2LmsClient(base).generateToken("client_credentials", "veledes_etesting", "secret-1", "veledes_etesting");
		// Joins the token type and the access token with a space, giving Bearer AT-1.
		List<ILPETestingAuthorization> items = new ILPETestingClient(base).authorize("anna", "pw", token.getTokenType() + " " + token.getAccessToken());
		RecordedRequest tokenRequest = server.takeRequest();
		assertEquals("/etest/public/1/generateToken", tokenRequest.getPath());
		// The token request carries no Authorization header; its form body holds the grant type,
		// client id, client secret and scope in any order.
		assertNull(tokenRequest.getHeader("Authorization"));
		assertTrue(Arrays.asList(tokenRequest.getBody().readUtf8().split("&")).containsAll(
			Arrays.asList("grant_type=client_credentials", "client_id=veledes_etesting", "client_secret=secret-1", "scope=veledes_etesting")));
		RecordedRequest authorize = server.takeRequest();
		assertEquals("/etest/system/1/etestingAuthorization", authorize.getPath());
		assertEquals("Bearer AT-1", authorize.getHeader("Authorization"));
		JsonObject dto = first(JsonParser.parseString(authorize.getBody().readUtf8()).getAsJsonObject(), "etesting_authorization_dtos");
		assertEquals("anna", text(dto, "login"));
		// date_from is today's date in ISO form, so this check follows the test machine's clock.
		assertEquals(LocalDate.now().toString(), text(dto, "date_from"));
		assertEquals("IT-1", items.get(0).getItemReferene());
		assertEquals(LocalDate.of(2024, 5, 2), items.get(0).getDate());
		assertEquals("STATE_RATING_PENDING", items.get(0).getAuthorizationRatingState().toString());
	}

	@Test
	public void tokenRefreshWithoutANewRefreshTokenKeepsTheOldOne() throws Exception {
		String newIdToken = new PlainJWT(new JWTClaimsSet.Builder().subject(SUBJECT).expirationTime(new Date(System.currentTimeMillis() + 7200_000)).build()).serialize();
		// The refresh answer holds a new id token with a two-hour expiry but no refresh_token.
		server.enqueue(json("{'access_token':'AT-2','token_type':'Bearer','expires_in':3600,'id_token':'" + newIdToken + "'}"));
		ILPBaseRegistry.instance().setAuaTokenUrl(server.url("/token").toString());
		IAAuthenticationService service = ILPBookRegistry.instance().getAuthenticationService();
		// initialize runs after the token URL points at this server.
		service.initialize();
		// a network with internet, as a phone has it
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		// The active network gets the internet capability, and the device is marked online, before
		// refreshToken is called.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
		UIDevice.currentDevice().networkAvailable(true);
		assertTrue(service.refreshToken());
		// The refresh request's form body sends the stored refresh token.
		assertTrue(server.takeRequest().getBody().readUtf8().contains("refresh_token=refresh-1"));
		assertEquals(newIdToken, service.getIdToken());
		// With no refresh_token in the answer, the old one stays.
		assertEquals("refresh-1", service.getRefreshToken());
	}

	@Test
	public void atmaDownloadTakesTheUnquotedFileNameOfTheServer() throws Exception {
		server.enqueue(json("{'global_response':" + OK + ",'file_access_basic_details':[{'detail_result_response':" + OK
			+ ",'file_access_basic_dto':{'file_reference':'F_ENV','version':3},'file_path_token_url':'" + server.url("/files/env.xml?token=t1") + "'}]}"));
		// The download answer names its file without quotes in Content-Disposition, and the
		// content must still reach the result's file.
		server.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment; filename=env.xml").setBody("<environment/>"));
		List<ILPAtmaDownloadResult> results = new ILPAtmaClient().downloadAssetsSynch(new ILPBasicFileAccessDTO("F_ENV", 3, new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), "F_ENV").getPath()), null, null);
		assertEquals("<environment/>", FileUtils.readFileToString(results.get(0).getLocalFileName(), "UTF-8"));
	}

	@Test
	public void socksProxyTakesItsOwnHostAndPort() throws Exception {
		ILPBaseSettingsHelper settings = ILPBaseSettingsHelper.instance();
		settings.setProxySocksHost("127.0.0.1");
		// Host and port are stored as strings; the port string becomes the port of the proxy
		// address.
		settings.setProxySocksPort("1080");
		try {
			java.net.Proxy socks = new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080));
			OkHttpClient client = new OkHttpClient();
			// An anonymous client with an empty initializeDefaultClient, so only initializeProxy
			// acts on the given OkHttpClient.
			new IAAbstractClient() { protected void initializeDefaultClient() {} }.initializeProxy(client);
			// java.net.Proxy equality compares type and address, so this checks for a SOCKS proxy
			// at the set host and port.
			assertEquals(socks, client.getProxy());
			HTTPRequest request = new HTTPRequest(HTTPRequest.Method.POST, new URL("https://example.org/token"));
			ILPBookRegistry.instance().getAuthenticationService().configureProxy(request);
			// The authentication service's token request gets the same proxy.
			assertEquals(socks, request.getProxy());
		} finally {
			// The settings are shared across tests, so they are emptied even when an assertion
			// fails.
			settings.setProxySocksHost("");
			settings.setProxySocksPort("");
		}
	}

	/** With SOCKS credentials set, the clients' SOCKS handshake, which asks the default authenticator as the JDK's socket does, gets them. */
	@Test
	public void socksProxyCredentialsReachTheSocksHandshake() throws Exception {
		ILPBaseSettingsHelper settings = ILPBaseSettingsHelper.instance();
		settings.setProxySocksHost("127.0.0.1");
		settings.setProxySocksPort("1080");
		settings.setProxySocksUsername("socksUser");
		settings.setProxySocksPassword("socksPassword");
		try {
			// initializeProxy sets the default authenticator, which answers the SOCKS request
			// below with the set user name.
			new IAAbstractClient() { protected void initializeDefaultClient() {} }.initializeProxy(new OkHttpClient());
			assertEquals("socksUser", java.net.Authenticator.requestPasswordAuthentication("127.0.0.1", null, 1080, "SOCKS5", "SOCKS authentication", null).getUserName());
			// Clearing the default shows that configureProxy also installs the credentials on its
			// own.
			java.net.Authenticator.setDefault(null);
			ILPBookRegistry.instance().getAuthenticationService().configureProxy(new HTTPRequest(HTTPRequest.Method.POST, new URL("https://example.org/token")));
			assertEquals("socksUser", java.net.Authenticator.requestPasswordAuthentication("127.0.0.1", null, 1080, "SOCKS5", "SOCKS authentication", null).getUserName());
		} finally {
			// The default authenticator is global to the JVM, so it is cleared along with the
			// settings.
			java.net.Authenticator.setDefault(null);
			settings.setProxySocksHost("");
			settings.setProxySocksPort("");
			settings.setProxySocksUsername("");
			settings.setProxySocksPassword("");
		}
	}
}
