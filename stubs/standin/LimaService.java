// Stand-in for lima, the licence server: it holds no licences and grants no licence usage (every user has none; obtaining or pruning a usage is refused); it records the devices users report.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * POST /lima/v1/client/1/ licenseGetForUserAndDevice, licenseObtainLicenseUsage, licensePruneLicenseUsage,
 * deviceUpdateForUser. Store: lima/devices/&lt;subject&gt;.json, the last device info each user reported.
 */
public class LimaService implements HttpHandler {

	static final String REFUSED = "LIMA_ERROR_LICENSE_NOT_FOUND";

	private final File devices;

	public LimaService(StandInServer server) {
		devices = new File(server.folder("lima"), "devices");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String operation = exchange.getRequestURI().getPath().replaceFirst("^/lima/v1/client/1/", "");
		JsonElement request = StandInServer.readJson(exchange);
		JsonObject body = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
		JsonObject answer = new JsonObject();
		switch (operation) {
		case "licenseGetForUserAndDevice": {
			// no licence for anyone: the user's licence list is empty
			JsonObject detail = new JsonObject();
			detail.add("detail_result_response", StandInServer.result("OK", "IA_OK", "no licences"));
			detail.add("license_get_for_user_and_device_dto", body.get("license_get_for_user_and_device_dto"));
			detail.add("license_get_for_user_and_device_detail_dtos", new JsonArray());
			answer.add("global_response", StandInServer.result("OK", "IA_OK", "ok"));
			answer.add("license_get_for_user_and_device_detail", detail);
			break;
		}
		case "licenseObtainLicenseUsage":
			answer = refuse(body, "license_obtain_license_usage_dtos", "license_obtain_license_usage_dto", "license_obtain_license_usage_details");
			break;
		case "licensePruneLicenseUsage":
			answer = refuse(body, "license_prune_license_usage_dtos", "license_prune_license_usage_dto", "license_prune_license_usage_details");
			break;
		case "deviceUpdateForUser": {
			JsonArray details = new JsonArray();
			devices.mkdirs();
			for (JsonObject dto : AtmaService.dtos(body, "device_update_for_user_dtos")) {
				String subject = AtmaService.string(dto, "subject");
				boolean valid = subject.matches("[A-Za-z0-9@._-]+") && dto.has("device_info_dto");
				if (valid) {
					Files.writeString(new File(devices, subject + ".json").toPath(), dto.get("device_info_dto").toString());
				}
				JsonObject detail = new JsonObject();
				detail.add("detail_result_response", valid ? StandInServer.result("OK", "IA_OK", "device recorded")
						: StandInServer.result("ERROR", AtmaService.INVALID, "subject or device info missing"));
				detail.add("device_update_for_user_dto", dto);
				details.add(detail);
			}
			answer.add("global_response", StandInServer.result("OK", "IA_OK", "ok"));
			answer.add("device_update_for_user_details", details);
			break;
		}
		default:
			answer.add("global_response", StandInServer.result("ERROR", "SHARED_ERROR_SYSTEM_ERROR", "unknown operation " + operation));
			StandInServer.sendJson(exchange, 404, answer);
			return;
		}
		StandInServer.sendJson(exchange, 200, answer);
	}

	/** A usage is obtained or pruned only for a licence the server holds, and it holds none. */
	private static JsonObject refuse(JsonObject body, String dtosKey, String dtoKey, String detailsKey) {
		JsonArray details = new JsonArray();
		for (JsonObject dto : AtmaService.dtos(body, dtosKey)) {
			JsonObject detail = new JsonObject();
			detail.add("detail_result_response", StandInServer.result("ERROR", REFUSED, "no licence with code " + AtmaService.string(dto, "license_code")));
			detail.add(dtoKey, dto);
			details.add(detail);
		}
		JsonObject answer = new JsonObject();
		answer.add("global_response", StandInServer.result("ERROR", REFUSED, "licence usage refused"));
		answer.add(detailsKey, details);
		return answer;
	}
}
