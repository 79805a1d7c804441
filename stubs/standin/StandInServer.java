// Stand-in for the maker's services on loopback (atma, lima, osc, aua with sign-in and Cognito, gres, msg, dit, S3, e-testing, OTRS, the sample agent's LMS login page), working on a store folder.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import ch.miretec.ilp.base.he.PropertyHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * One HTTP server on 127.0.0.1 with a context per service; each service keeps its state in its own folder
 * of the store. The sign-in endpoints are served over TLS too, on the next port (AppAuth exchanges codes over https
 * only), with a key pair made on first start. Start: {@code java standin.StandInServer [port] [store folder]}.
 */
public class StandInServer {

	public static final int DEFAULT_PORT = 18080;

	public static final Gson GSON = new GsonBuilder().create();

	/** The shipped settings the app reads (client ids and secrets the services accept). */
	public static final File SETTINGS = new File("src/main/assets/beook-and-release.sqm");

	private static Map<Object, Object> settings;

	private static final String TLS_PASSWORD = "standin";

	private final HttpServer server;
	private final HttpsServer tls;
	private final File store;
	private final AtmaService atma;

	public StandInServer(int port, File store) throws IOException {
		this.store = store;
		store.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/atma", atma = new AtmaService(this));
		server.createContext("/lima/v1", new LimaService(this));
		server.createContext("/osc/v1", new OscService(this));
		AuaService aua = new AuaService(this);
		server.createContext("/aua/v1", aua);
		SignInService signIn = new SignInService(this);
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(tlsContext(true)));
		for (String path : new String[] { "/authorize", "/token", "/register/client" }) {
			server.createContext(path, signIn);
			tls.createContext(path, signIn);
		}
		// Cognito's calls come over TLS on the root, to the endpoint awsRegionsFile names
		tls.createContext("/", aua::cognito);
		server.createContext("/gres", new GresService(this));
		server.createContext("/msg/v1", new MsgService(this));
		server.createContext("/dit", new DitService(this));
		server.createContext("/etesting", new ETestingService(this));
		server.createContext("/otrs", new OtrsService(this));
		server.createContext("/lms", StandInServer::lms);
		// S3's object calls come path-style (/<bucket>/<key>) on the root
		server.createContext("/", new S3Service(this));
	}

	public File getStore() {
		return store;
	}

	/** @return the folder of one service in the store, made on first use */
	public File folder(String service) {
		File folder = new File(store, service);
		folder.mkdirs();
		return folder;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String tlsBaseUrl() {
		return "https://127.0.0.1:" + tls.getAddress().getPort();
	}

	/**
	 * @return a socket factory trusting the stand-in's certificate, as a device set up for it has, e.g. for
	 *         {@code HttpsURLConnection.setDefaultSSLSocketFactory}
	 */
	public SSLSocketFactory trustingSocketFactory() throws IOException {
		return tlsContext(false).getSocketFactory();
	}

	/** @return the TLS context of the listener (with its key) or of a client (trusting its certificate); the key pair is made by the JDK's keytool */
	private SSLContext tlsContext(boolean listener) throws IOException {
		File keyStoreFile = new File(store, "tls.p12");
		try {
			if (!keyStoreFile.isFile() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", keyStoreFile.getPath(), "-storepass", TLS_PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
				throw new IOException("keytool could not make " + keyStoreFile);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStoreFile)) {
				keys.load(in, TLS_PASSWORD.toCharArray());
			}
			SSLContext context = SSLContext.getInstance("TLS");
			if (listener) {
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, TLS_PASSWORD.toCharArray());
				context.init(keyManagers.getKeyManagers(), null, null);
			} else {
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(keys);
				context.init(null, trustManagers.getTrustManagers(), null);
			}
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException("Cannot set up TLS", e);
		}
	}

	/**
	 * A tokenized URL of a file atma holds (configs and content alike), for tests that import the sample through
	 * the app's parsers and readers; over HTTP, content is only handed out with a licence in use.
	 */
	public String fileUrl(String fileReference) throws IOException {
		return atma.fileUrl(fileReference);
	}

	/**
	 * Writes the AWS SDK's regions file for the setting com.amazonaws.regions.RegionUtils.fileOverride: the regions the
	 * app uses (eu-west-1 for Cognito, eu-central-1 for S3), Cognito's endpoint being the stand-in's TLS port.
	 *
	 * @return the file in the store
	 */
	public File awsRegionsFile() throws IOException {
		File file = new File(store, "aws-regions.xml");
		String region = "<Region><Name>%s</Name><Domain>amazonaws.com</Domain>%s</Region>";
		String cognito = "<Endpoint><ServiceName>cognito-identity</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:" + tls.getAddress().getPort()
				+ "</Hostname></Endpoint>";
		Files.writeString(file.toPath(), "<XmlFile><Regions>" + String.format(region, "eu-west-1", cognito) + String.format(region, "eu-central-1", "") + "</Regions></XmlFile>");
		return file;
	}

	public StandInServer start() {
		server.start();
		tls.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		tls.stop(0);
	}

	public static byte[] readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	/** @return the request body as JSON (JsonNull when empty) */
	public static JsonElement readJson(HttpExchange exchange) throws IOException {
		String body = new String(readBody(exchange), StandardCharsets.UTF_8);
		return body.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(body);
	}

	/** @return a global or detail result of the services' envelope, state OK, WARNING or ERROR */
	public static JsonObject result(String state, String code, String message) {
		JsonObject result = new JsonObject();
		result.addProperty("result_state", state);
		result.addProperty("result_code", code);
		result.addProperty("result_message", message);
		return result;
	}

	/**
	 * @return the global result over detail results (each holding "detail_result_response"): OK when all are OK,
	 *         ERROR when all failed, else WARNING, with the first code that is not OK
	 */
	public static JsonObject global(Iterable<JsonElement> details) {
		int all = 0, errors = 0, notOk = 0;
		String code = null;
		for (JsonElement detail : details) {
			JsonObject result = detail.getAsJsonObject().getAsJsonObject("detail_result_response");
			String state = result.get("result_state").getAsString();
			all++;
			errors += "ERROR".equals(state) ? 1 : 0;
			notOk += "OK".equals(state) ? 0 : 1;
			code = code == null && !"OK".equals(state) ? result.get("result_code").getAsString() : code;
		}
		return code == null ? result("OK", "IA_OK", "ok") : result(errors == all ? "ERROR" : "WARNING", code, notOk + " of " + all + " not OK");
	}

	/** @return a value of the shipped settings file, read as the app reads it ("" when absent) */
	public static synchronized String setting(String key) {
		if (settings == null) {
			try (InputStream in = new FileInputStream(SETTINGS)) {
				settings = new PropertyHelper().loadFromStream(in);
			} catch (IOException e) {
				settings = null;
			}
			if (settings == null) {
				throw new IllegalStateException("Cannot read " + SETTINGS.getAbsolutePath());
			}
		}
		Object value = settings.get(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * The sample agent's LMS (its LMS_URL, LMS_LOGIN_URL under /lms): a plain login form; posted with a user name, the
	 * session cookie LMS_SESSION (its LMS_COOKIE) is set and the page says so.
	 */
	static void lms(HttpExchange exchange) throws IOException {
		String user = S3Service.query(new String(readBody(exchange), StandardCharsets.UTF_8)).getOrDefault("username", "");
		String page = "<form method=\"post\" action=\"/lms/login\"><input name=\"username\"> <input type=\"password\" name=\"password\"> <button>Sign in</button></form>";
		if (exchange.getRequestMethod().equals("POST") && !user.isBlank()) {
			exchange.getResponseHeaders().add("Set-Cookie", "LMS_SESSION=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "; Path=/");
			page = "<p>Signed in.</p>";
		}
		send(exchange, 200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body><h1>Sample LMS</h1>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void sendJson(HttpExchange exchange, int status, Object answer) throws IOException {
		send(exchange, status, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File store = new File(args.length > 1 ? args[1] : "target/standin-store");
		StandInServer server = new StandInServer(port, store).start();
		System.out.println("Stand-in server on " + server.baseUrl() + " and " + server.tlsBaseUrl() + ", store " + store.getAbsolutePath());
	}
}
