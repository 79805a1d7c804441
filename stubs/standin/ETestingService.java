// Stand-in for the e-testing hosts (integration server, MMTS, Veledes with its OAuth token): accounts, assigned eTests and posted results in the store (etesting/).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Routes under /etesting: check, login/&lt;mandant&gt;, retrieveETest/&lt;mandant&gt;, transmitETest/&lt;mandant&gt; (integration
 * server, JSON); login (MMTS form) and rest/entities/2.0/Registration/search (Basic beook_rest_api:MMTS_ETESTING_API_KEY);
 * public/1/generateToken (client veledes_etesting with VELEDES_ETESTING_CLIENT_SECRET) and system/1/etestingAuthorization,
 * system/1/etestingRating (with that token). A user name is registered with the password of its first login; later
 * logins must repeat it. The eTests come from etesting/etests.json (the sample's on first start), a list of {username?, mandantId?, courseId,
 * courseReference, issueId, exerciseGroup, event, uniqueId?, itemReference?, scenarioReference?, date?}; an eTest a user
 * has transmitted or rated is no longer open to that user.
 */
public class ETestingService implements HttpHandler {

	private static final Pattern MANDANT = Pattern.compile("(login|retrieveETest|transmitETest)/([^/]+)");
	private static final Pattern USER = Pattern.compile("username==\"((?:[^\"\\\\]|\\\\.)*)\"");

	static class State {
		Map<String, String> accounts = new LinkedHashMap<>();
		Map<String, Long> tokens = new LinkedHashMap<>();
		List<JsonObject> results = new ArrayList<>();
	}

	private final File folder;

	public ETestingService(StandInServer server) throws IOException {
		folder = server.folder("etesting");
		File sample = new File(AtmaService.SAMPLE, "etesting/etests.json"), etests = new File(folder, "etests.json");
		if (!etests.exists() && sample.exists())
			Files.copy(sample.toPath(), etests.toPath());
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Matcher path = MANDANT.matcher(exchange.getRequestURI().getPath().replaceFirst("^/etesting/?", ""));
		String route = path.matches() ? path.group(1) : exchange.getRequestURI().getPath().replaceFirst("^/etesting/?", "");
		String mandant = path.matches() ? path.group(2) : null;
		String body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
		File stateFile = new File(folder, "state.json");
		State s = stateFile.exists() ? StandInServer.GSON.fromJson(Files.readString(stateFile.toPath()), State.class) : new State();
		JsonObject json = body.startsWith("{") ? StandInServer.GSON.fromJson(body, JsonObject.class) : new JsonObject();
		Map<String, String> form = body.startsWith("{") ? Map.of() : S3Service.query(body);
		int status = 200;
		Object answer;
		switch (route) {
		case "check":
			answer = new JsonObject();
			break;
		case "login":
			if (mandant == null) {
				answer = Map.of("success", login(s, form.get("username"), form.get("password")));
				break;
			}
			// fall through: the integration server's login/<mandant>
		case "retrieveETest":
		case "transmitETest":
			if (!login(s, string(json, "username"), string(json, "password"))) {
				status = 401;
				answer = Map.of("error", "invalid credentials");
			} else if (route.equals("login")) {
				answer = Map.of("origin", mandant);
			} else if (route.equals("transmitETest")) {
				json.remove("password");
				json.addProperty("mandantId", mandant);
				s.results.add(json);
				answer = new JsonObject();
			} else {
				List<JsonObject> open = open(s, string(json, "username"), mandant, "issueId");
				status = open.isEmpty() ? 400 : 200;
				answer = Map.of("eTests", open);
			}
			break;
		case "rest/entities/2.0/Registration/search": {
			Matcher user = USER.matcher(string(json, "where"));
			if (!("Basic " + Base64.getEncoder().encodeToString(("beook_rest_api:" + StandInServer.setting("MMTS_ETESTING_API_KEY")).getBytes(StandardCharsets.UTF_8)))
					.equals(exchange.getRequestHeaders().getFirst("Authorization")) || !user.find()) {
				status = 401;
				answer = Map.of("error", "unauthorized");
				break;
			}
			List<Object> data = new ArrayList<>();
			for (JsonObject e : all(user.group(1).replaceAll("\\\\(.)", "$1"), null, "uniqueId")) {
				data.add(Map.of("paths", Map.of("relBeook_content", Map.of("value", Map.of("paths", Map.of("unique_id", Map.of("value", string(e, "uniqueId"))))))));
			}
			answer = Map.of("data", data);
			break;
		}
		case "public/1/generateToken":
			if (!"veledes_etesting".equals(form.get("client_id")) || !StandInServer.setting("VELEDES_ETESTING_CLIENT_SECRET").equals(form.get("client_secret"))) {
				status = 401;
				answer = Map.of("error", "invalid_client");
				break;
			}
			String token = UUID.randomUUID().toString();
			s.tokens.put(token, System.currentTimeMillis() + 3600_000L);
			answer = Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600);
			break;
		case "system/1/etestingAuthorization":
		case "system/1/etestingRating": {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			Long expiry = auth == null ? null : s.tokens.get(auth.replaceFirst("^Bearer ", ""));
			if (expiry == null || expiry < System.currentTimeMillis()) {
				status = 401;
				answer = Map.of("global_response", GresService.result("ERROR", "no valid token"));
				break;
			}
			boolean rating = route.endsWith("Rating");
			JsonArray details = new JsonArray();
			for (JsonElement e : json.getAsJsonArray(rating ? "etesting_rating_dtos" : "etesting_authorization_dtos")) {
				JsonObject dto = e.getAsJsonObject();
				boolean ok = login(s, string(dto, "login"), string(dto, "password"));
				dto.remove("password");
				JsonObject detail = new JsonObject();
				detail.add("detail_result_response", GresService.result(ok ? "OK" : "ERROR", ok ? null : "invalid credentials"));
				detail.add(rating ? "etesting_rating_dto" : "etesting_authorization_dto", dto);
				if (ok && rating) {
					JsonObject result = dto.deepCopy();
					result.addProperty("username", string(dto, "login"));
					result.addProperty("itemReference", string(dto, "item_reference"));
					s.results.add(result);
				} else if (ok) {
					JsonArray items = new JsonArray();
					for (JsonObject item : all(string(dto, "login"), null, "itemReference")) {
						String date = string(item, "date");
						String from = string(dto, "date_from"), until = string(dto, "date_until");
						if (date.isEmpty() || (from.isEmpty() || date.compareTo(from) >= 0) && (until.isEmpty() || date.compareTo(until) <= 0)) {
							boolean rated = s.results.stream().anyMatch(r -> string(dto, "login").equals(string(r, "username")) && string(item, "itemReference").equals(string(r, "itemReference")));
							items.add(StandInServer.GSON.toJsonTree(GresService.map("item_reference", string(item, "itemReference"), "scenario_reference", string(item, "scenarioReference"),
									"date", date.isEmpty() ? null : date, "state", rated ? "STATE_RATING_ALREADY_SUBMITTED" : "STATE_RATING_PENDING")));
						}
					}
					detail.add("etesting_authorized_item_dtos", items);
				}
				details.add(detail);
			}
			answer = Map.of("global_response", StandInServer.global(details), rating ? "etesting_rating_details" : "etesting_authorization_details", details);
			break;
		}
		default:
			StandInServer.sendJson(exchange, 404, Map.of("error", "unknown route " + route));
			return;
		}
		Files.writeString(stateFile.toPath(), StandInServer.GSON.toJson(s));
		StandInServer.sendJson(exchange, status, answer);
	}

	/** Registers a new user name with its password; true when the password is the registered one. */
	private static boolean login(State s, String username, String password) {
		if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
			return false;
		}
		return s.accounts.computeIfAbsent(username, k -> password).equals(password);
	}

	/** The eTests of the store for the user and mandant that hold the field, without those the user has transmitted. */
	private List<JsonObject> open(State s, String username, String mandant, String field) throws IOException {
		List<JsonObject> open = all(username, mandant, field);
		open.removeIf(e -> s.results.stream().anyMatch(r -> username.equals(string(r, "username")) && string(e, "issueId").equals(string(r, "issueId"))
				&& string(e, "exerciseGroup").equals(string(r, "exerciseGroup")) && string(e, "event").equals(string(r, "event"))));
		return open;
	}

	private List<JsonObject> all(String username, String mandant, String field) throws IOException {
		File file = new File(folder, "etests.json");
		List<JsonObject> all = new ArrayList<>();
		for (JsonElement e : file.exists() ? StandInServer.GSON.fromJson(Files.readString(file.toPath()), JsonArray.class) : new JsonArray()) {
			JsonObject o = e.getAsJsonObject();
			if ((!o.has("username") || string(o, "username").equals(username)) && (mandant == null || !o.has("mandantId") || string(o, "mandantId").equalsIgnoreCase(mandant)) && o.has(field)) {
				all.add(o);
			}
		}
		return all;
	}

	private static String string(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
	}
}
