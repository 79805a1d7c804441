// Stand-in for aua's OAuth 2 / OpenID Connect sign-in: authorization code flow with PKCE, refresh tokens and client registration, signing in one local user whose id token is an unsigned JWT.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * GET /authorize (client_id, redirect_uri, state, nonce, code_challenge[_method], optional login_hint as the subject,
 * else {@link #DEFAULT_SUBJECT}) redirects to redirect_uri with code and state; POST /token (grant_type
 * authorization_code or refresh_token, client by Basic header or client_id/client_secret) answers an OIDC token
 * response; POST /register/client registers a client (RFC 7591). The client of the shipped settings is known.
 * Store: signin/codes/&lt;code&gt;.json, signin/refresh/&lt;token&gt;.json, signin/clients/&lt;client_id&gt;.json; the user's
 * account is made in aua on first sign-in.
 */
public class SignInService implements HttpHandler {

	public static final String DEFAULT_SUBJECT = "sample-user";

	static final long TOKEN_SECONDS = 3600;

	private final StandInServer server;
	private final File folder;

	public SignInService(StandInServer server) {
		this.server = server;
		folder = server.folder("signin");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		if (path.equals("/authorize")) {
			authorize(exchange, params);
		} else if (path.equals("/token") && "POST".equals(exchange.getRequestMethod())) {
			params.putAll(form(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8)));
			token(exchange, params);
		} else if (path.equals("/register/client") && "POST".equals(exchange.getRequestMethod())) {
			JsonElement request = StandInServer.readJson(exchange);
			register(exchange, request.isJsonObject() ? request.getAsJsonObject() : null);
		} else {
			StandInServer.send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		String clientId = params.getOrDefault("client_id", ""), redirect = params.getOrDefault("redirect_uri", "");
		// The login_hint becomes the signed-in subject outright, where in OpenID Connect it only
		// pre-fills the user's login.
		String subject = params.getOrDefault("login_hint", DEFAULT_SUBJECT);
		// The redirect_uri is not compared with the client's registered redirect_uris, and no
		// sign-in page is shown, so a code is issued at once; an OAuth 2 server rejects an
		// unregistered redirect_uri and authenticates the user first.
		if (secretOf(clientId) == null || redirect.isEmpty() || !"code".equals(params.get("response_type")) || !subject.matches("[A-Za-z0-9@._-]+")) {
			StandInServer.send(exchange, 400, "text/plain", "invalid_request: unknown client, no redirect_uri or response_type not code".getBytes(StandardCharsets.UTF_8));
			return;
		}
		AuaService.account(server, subject);
		JsonObject grant = new JsonObject();
		grant.addProperty("client_id", clientId);
		grant.addProperty("redirect_uri", redirect);
		grant.addProperty("subject", subject);
		for (String key : new String[] { "nonce", "code_challenge", "code_challenge_method", "scope" }) {
			if (params.containsKey(key)) {
				grant.addProperty(key, params.get(key));
			}
		}
		String code = UUID.randomUUID().toString();
		write("codes", code, grant);
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
				+ (params.containsKey("state") ? "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8) : "");
		exchange.getResponseHeaders().set("Location", location);
		StandInServer.send(exchange, 302, "text/plain", new byte[0]);
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
		String clientId = params.get("client_id"), secret = params.get("client_secret");
		String basic = exchange.getRequestHeaders().getFirst("Authorization");
		if (basic != null && basic.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			clientId = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
			secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
		}
		if (clientId == null || secretOf(clientId) == null || !secretOf(clientId).equals(secret)) {
			error(exchange, 401, "invalid_client", "client unknown or secret wrong");
			return;
		}
		String grantType = params.getOrDefault("grant_type", "");
		JsonObject grant;
		if (grantType.equals("authorization_code")) {
			// A code here has no lifetime and stays valid until it is used, whereas OAuth 2
			// expects authorization codes to expire shortly after they are issued.
			grant = take("codes", params.getOrDefault("code", ""));
			if (grant == null || !clientId.equals(AtmaService.string(grant, "client_id"))
					|| !AtmaService.string(grant, "redirect_uri").equals(params.getOrDefault("redirect_uri", ""))
					|| !verifierMatches(grant, params.getOrDefault("code_verifier", ""))) {
				error(exchange, 400, "invalid_grant", "code unknown, used, or not issued for this client, redirect_uri and verifier");
				return;
			}
		} else if (grantType.equals("refresh_token")) {
			grant = take("refresh", params.getOrDefault("refresh_token", ""));
			if (grant == null || !clientId.equals(AtmaService.string(grant, "client_id"))) {
				error(exchange, 400, "invalid_grant", "refresh token unknown or not issued for this client");
				return;
			}
			grant.remove("nonce");
		} else {
			error(exchange, 400, "unsupported_grant_type", grantType);
			return;
		}
		String subject = AtmaService.string(grant, "subject");
		long now = System.currentTimeMillis();
		JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(issuer()).subject(subject).audience(clientId)
				.issueTime(new Date(now)).expirationTime(new Date(now + TOKEN_SECONDS * 1000))
				.claim("email", AtmaService.string(AuaService.account(server, subject), "email"));
		if (grant.has("nonce")) {
			claims.claim("nonce", AtmaService.string(grant, "nonce"));
		}
		String refreshToken = UUID.randomUUID().toString();
		write("refresh", refreshToken, grant);
		Map<String, Object> answer = new HashMap<>();
		answer.put("access_token", UUID.randomUUID().toString());
		answer.put("token_type", "Bearer");
		answer.put("expires_in", TOKEN_SECONDS);
		answer.put("refresh_token", refreshToken);
		answer.put("id_token", new PlainJWT(claims.build()).serialize());
		answer.put("scope", grant.has("scope") ? AtmaService.string(grant, "scope") : "openid offline_access");
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		StandInServer.sendJson(exchange, 200, answer);
	}

	private void register(HttpExchange exchange, JsonObject request) throws IOException {
		if (request == null || !request.has("redirect_uris")) {
			error(exchange, 400, "invalid_client_metadata", "redirect_uris missing");
			return;
		}
		String clientId = UUID.randomUUID().toString();
		request.addProperty("client_id", clientId);
		request.addProperty("client_secret", UUID.randomUUID().toString());
		request.addProperty("client_id_issued_at", System.currentTimeMillis() / 1000);
		request.addProperty("client_secret_expires_at", 0);
		write("clients", clientId, request);
		StandInServer.sendJson(exchange, 201, request);
	}

	/** @return the subject of the unexpired id token in the Authorization header (raw or Bearer), else the X-Ia-Subject header, else null */
	static String subject(HttpExchange exchange) {
		String token = exchange.getRequestHeaders().getFirst("Authorization");
		try {
			JWTClaimsSet claims = token == null || token.isBlank() ? null : JWTParser.parse(token.replaceFirst("^Bearer ", "").trim()).getJWTClaimsSet();
			if (claims != null && claims.getSubject() != null && claims.getExpirationTime() != null && claims.getExpirationTime().after(new Date())) {
				return claims.getSubject();
			}
		} catch (ParseException e) {
			// not a JWT: the header below decides
		}
		String subject = exchange.getRequestHeaders().getFirst("X-Ia-Subject");
		return subject == null || subject.isBlank() ? null : subject;
	}

	/** @return the subject of an unexpired id token, or null */
	static String subjectOfToken(String token) {
		try {
			JWTClaimsSet claims = JWTParser.parse(token).getJWTClaimsSet();
			return claims.getExpirationTime() != null && claims.getExpirationTime().after(new Date()) ? claims.getSubject() : null;
		} catch (ParseException | RuntimeException e) {
			return null;
		}
	}

	private String issuer() {
		return server.tlsBaseUrl();
	}

	private String secretOf(String clientId) throws IOException {
		if (clientId.equals(StandInServer.setting("AUA_CLIENT_ID"))) {
			return StandInServer.setting("AUA_CLIENT_SECRET");
		}
		File client = new File(folder, "clients/" + clientId + ".json");
		return clientId.matches("[A-Za-z0-9-]+") && client.isFile() ? AtmaService.string(read(client), "client_secret") : null;
	}

	private static boolean verifierMatches(JsonObject grant, String verifier) {
		String challenge = AtmaService.string(grant, "code_challenge");
		if (challenge.isEmpty()) {
			return true;
		}
		if ("plain".equals(AtmaService.string(grant, "code_challenge_method"))) {
			return challenge.equals(verifier);
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void write(String kind, String name, JsonObject value) throws IOException {
		new File(folder, kind).mkdirs();
		Files.writeString(new File(folder, kind + "/" + name + ".json").toPath(), value.toString());
	}

	/** @return the stored grant, removed from the store (codes and refresh tokens are used once), or null */
	private JsonObject take(String kind, String name) throws IOException {
		File file = new File(folder, kind + "/" + name + ".json");
		if (!name.matches("[A-Za-z0-9-]+") || !file.isFile()) {
			return null;
		}
		JsonObject value = read(file);
		file.delete();
		return value;
	}

	private static JsonObject read(File file) throws IOException {
		return StandInServer.GSON.fromJson(Files.readString(file.toPath()), JsonObject.class);
	}

	private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
		StandInServer.sendJson(exchange, status, Map.of("error", error, "error_description", description));
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			String[] parts = pair.split("=", 2);
			params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return params;
	}
}
