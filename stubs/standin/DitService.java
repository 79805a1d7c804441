// Stand-in for dit, the wizard service (support assistant, onboarding): sessions walk the question and action steps its store holds.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * POST /dit/private/1/{sessionStart,answerSubmit,sessionEnd}. A procedure (store dit/procedures/&lt;DIT|ONBOARDING&gt;.json,
 * seeded from sample/dit on first use) is {"start": id, "steps": {id: {"question": question DTO | "action": action DTO,
 * "next": {answer value or "*": id}}}}; a session (dit/sessions/&lt;JSESSIONID&gt;.json) keeps its current step and answers.
 * An answer to the current step moves to the step its value leads to; otherwise the current step is asked again.
 */
public class DitService implements HttpHandler {

	private final File procedures;
	private final File sessions;

	public DitService(StandInServer server) {
		procedures = new File(server.folder("dit"), "procedures");
		sessions = new File(server.folder("dit"), "sessions");
		sessions.mkdirs();
		procedures.mkdirs();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String op = exchange.getRequestURI().getPath().replaceFirst("^/dit/private/1/", "");
		JsonObject request = StandInServer.GSON.fromJson(new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8), JsonObject.class);
		File sessionFile = new File(sessions, sessionId(exchange) + ".json");
		JsonObject session = sessionFile.exists() ? read(sessionFile) : null;
		switch (op) {
		case "sessionStart": {
			File procedure = procedure(request.get("procedure").getAsString());
			if (procedure == null) {
				StandInServer.sendJson(exchange, 200, Map.of("global_response", GresService.result("ERROR", "unknown procedure")));
				return;
			}
			session = new JsonObject();
			session.addProperty("procedure", request.get("procedure").getAsString());
			session.add("request", request);
			session.addProperty("step", read(procedure).get("start").getAsString());
			session.add("answers", new JsonArray());
			sessionFile = new File(sessions, UUID.randomUUID().toString().replace("-", "") + ".json");
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionFile.getName().replace(".json", "") + "; Path=/dit");
			break;
		}
		case "answerSubmit": {
			if (session == null) {
				StandInServer.sendJson(exchange, 200, Map.of("global_response", GresService.result("ERROR", "no session")));
				return;
			}
			JsonObject step = step(session, session.get("step").getAsString());
			for (JsonElement answer : request.getAsJsonArray("answer_dtos")) {
				session.getAsJsonArray("answers").add(answer);
				if (!answer.getAsJsonObject().get("question_id").getAsString().equals(session.get("step").getAsString()) || !step.has("next")) {
					continue;
				}
				JsonObject next = step.getAsJsonObject("next");
				String to = next.has("*") ? next.get("*").getAsString() : null;
				for (JsonElement detail : answer.getAsJsonObject().getAsJsonArray("answers")) {
					JsonElement value = detail.getAsJsonObject().get("value");
					if (value != null && next.has(value.getAsString())) {
						to = next.get(value.getAsString()).getAsString();
					}
				}
				if (to != null) {
					session.addProperty("step", to);
				}
			}
			break;
		}
		case "sessionEnd":
			sessionFile.delete();
			StandInServer.send(exchange, 200, "application/json", new byte[0]);
			return;
		default:
			StandInServer.sendJson(exchange, 404, Map.of("global_response", GresService.result("ERROR", "unknown operation " + op)));
			return;
		}
		Files.writeString(sessionFile.toPath(), StandInServer.GSON.toJson(session));
		String id = session.get("step").getAsString();
		JsonObject step = step(session, id);
		boolean question = step.has("question");
		JsonObject dto = step.getAsJsonObject(question ? "question" : "action").deepCopy();
		dto.addProperty("dto_id", id);
		Map<String, Object> response = GresService.map("response_type", question ? "QUESTION" : "ACTION", question ? "question_dtos" : "action_dtos", List.of(dto));
		StandInServer.sendJson(exchange, 200, Map.of("global_response", GresService.result("OK", null),
				"response_detail", List.of(Map.of("detail_result_response", GresService.result("OK", null), "response_dto", response))));
	}

	/** The procedure's file in the store, copied from the sample folder (system property standin.sample) on first use; null if neither holds it. */
	private File procedure(String name) throws IOException {
		File file = new File(procedures, name + ".json");
		File sample = new File(System.getProperty("standin.sample", "stubs/standin/sample"), "dit/" + name + ".json");
		if (!file.exists() && sample.exists()) {
			Files.copy(sample.toPath(), file.toPath());
		}
		return file.exists() ? file : null;
	}

	private JsonObject step(JsonObject session, String id) throws IOException {
		return read(procedure(session.get("procedure").getAsString())).getAsJsonObject("steps").getAsJsonObject(id);
	}

	private static JsonObject read(File file) throws IOException {
		return StandInServer.GSON.fromJson(Files.readString(file.toPath()), JsonObject.class);
	}

	private static String sessionId(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		for (String header : cookies != null ? cookies : List.<String>of()) {
			for (String cookie : header.split(";")) {
				List<HttpCookie> parsed = HttpCookie.parse(cookie.trim());
				if (parsed.get(0).getName().equals("JSESSIONID") && parsed.get(0).getValue().matches("[0-9a-f]+")) {
					return parsed.get(0).getValue();
				}
			}
		}
		return "none";
	}
}
