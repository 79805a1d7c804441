// Stand-in for atma, the asset server: tokenized URLs for the files of its store (configs by basic key; content only with a licence in use, which lima never grants), the files behind them, and the file exchange configs.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * POST /atma/v1|v2/ file/accessBasic, file/access, fileConfigExchange/save, fileConfigExchange/delete,
 * fileExchange/access; GET /atma/files/&lt;token&gt;/&lt;name&gt; serves a token's file. Store: atma/basic/&lt;fileReference&gt;/&lt;file&gt;
 * (environment, mandant and course configs, image zips; the sample's, copied in on each start, each folder zipped),
 * atma/licensed/&lt;fileReference&gt;/&lt;file&gt; (e-books, exercises), atma/exchange/&lt;fileReference&gt;.json (exchange configs,
 * whose file is the S3 object at file_path), atma/tokens/&lt;token&gt; (the store path of the token's file).
 */
public class AtmaService implements HttpHandler {

	public static final File SAMPLE = new File("stubs/standin/sample");

	static final String OK = "IA_OK", INVALID = "SHARED_ERROR_INVALID_DTO", NOT_FOUND = "ATMA_ERROR_FILE_CONFIGURATION_NOT_FOUND",
			NOT_AUTHORIZED = "ATMA_ERROR_FILE_ACCESS_NOT_AUTHORIZED";

	private final StandInServer server;
	private final File atma;

	public AtmaService(StandInServer server) throws IOException {
		this.server = server;
		atma = server.folder("atma");
		// the sample is the catalogue: copied in on every start, so the store holds the current one
		for (String area : new String[] { "basic", "licensed" }) {
			for (File reference : new File(SAMPLE, area).listFiles()) {
				for (File file : reference.listFiles()) {
					File target = new File(atma, area + "/" + reference.getName() + "/" + file.getName());
					target.getParentFile().mkdirs();
					if (file.isDirectory()) {
						zip(file, target);
					} else {
						Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/atma/files/")) {
			serve(exchange, path.substring("/atma/files/".length()).split("/")[0]);
			return;
		}
		JsonElement request = StandInServer.readJson(exchange);
		JsonObject body = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
		JsonObject answer = new JsonObject();
		JsonArray details = new JsonArray();
		String detailsKey;
		switch (path.replaceFirst("^/atma/v[12]/", "")) {
		case "file/accessBasic":
			detailsKey = "file_access_basic_details";
			if (!StandInServer.setting("ATMA_BASIC_AUTH_KEY").equals(string(body, "basic_key"))
					|| !StandInServer.setting("ATMA_BASIC_AUTH_SECRET").equals(string(body, "basic_secret"))) {
				answer.add("global_response", StandInServer.result("ERROR", NOT_AUTHORIZED, "basic key or secret not accepted"));
				answer.add(detailsKey, details);
				StandInServer.sendJson(exchange, 200, answer);
				return;
			}
			for (JsonObject dto : dtos(body, "file_access_basic_dtos")) {
				File file = stored("basic", string(dto, "file_reference"));
				details.add(detail(dto, "file_access_basic_dto", file, file == null ? NOT_FOUND : OK));
			}
			break;
		case "file/access":
			detailsKey = "file_access_details";
			for (JsonObject dto : dtos(body, "file_access_dtos")) {
				// a licensed file needs a licence usage of this device, and the licence server grants none
				details.add(detail(dto, "file_access_dto", null, stored("licensed", string(dto, "file_reference")) == null ? NOT_FOUND : NOT_AUTHORIZED));
			}
			break;
		case "fileConfigExchange/save":
			detailsKey = "file_config_exchange_save_details";
			for (JsonObject dto : dtos(body, "file_config_exchange_save_dtos")) {
				String reference = string(dto, "file_reference");
				boolean valid = safe(reference) && !string(dto, "file_path").isBlank();
				if (valid) {
					new File(atma, "exchange").mkdirs();
					Files.writeString(new File(atma, "exchange/" + reference + ".json").toPath(), dto.toString());
				}
				details.add(detail(dto, "file_config_exchange_save_dto", null, valid ? OK : INVALID));
			}
			break;
		case "fileConfigExchange/delete":
			detailsKey = "file_config_exchange_delete_details";
			for (JsonObject dto : dtos(body, "file_config_exchange_delete_dtos")) {
				String reference = string(dto, "file_reference");
				boolean deleted = safe(reference) && new File(atma, "exchange/" + reference + ".json").delete();
				details.add(detail(dto, null, null, deleted ? OK : NOT_FOUND));
			}
			break;
		case "fileExchange/access":
			detailsKey = "file_exchange_access_details";
			for (JsonObject dto : dtos(body, "file_exchange_access_basic_dtos")) {
				String reference = string(dto, "file_reference");
				File config = new File(atma, "exchange/" + reference + ".json");
				File file = safe(reference) && config.isFile()
						? s3Object(string(StandInServer.GSON.fromJson(Files.readString(config.toPath()), JsonObject.class), "file_path")) : null;
				details.add(detail(dto, "file_access_dto", file, file == null ? NOT_FOUND : OK));
			}
			break;
		default:
			answer.add("global_response", StandInServer.result("ERROR", "SHARED_ERROR_SYSTEM_ERROR", "unknown operation " + path));
			StandInServer.sendJson(exchange, 404, answer);
			return;
		}
		answer.add("global_response", StandInServer.global(details));
		answer.add(detailsKey, details);
		StandInServer.sendJson(exchange, 200, answer);
	}

	/** @see StandInServer#fileUrl(String) */
	String fileUrl(String fileReference) throws IOException {
		File file = stored("licensed", fileReference);
		file = file != null ? file : stored("basic", fileReference);
		if (file == null) {
			throw new IOException("No file with reference " + fileReference);
		}
		return tokenUrl(file);
	}

	private JsonObject detail(JsonObject dto, String dtoKey, File file, String code) throws IOException {
		JsonObject detail = new JsonObject();
		String message = OK.equals(code) ? "ok" : INVALID.equals(code) ? "file reference or path missing"
				: NOT_FOUND.equals(code) ? "no file with reference " + string(dto, "file_reference") : "no licence usage for this file on this device";
		detail.add("detail_result_response", StandInServer.result(OK.equals(code) ? "OK" : "ERROR", code, message));
		if (dtoKey != null) {
			detail.add(dtoKey, dto);
		}
		if (file != null) {
			detail.addProperty("file_path_token_url", tokenUrl(file));
		}
		return detail;
	}

	private String tokenUrl(File file) throws IOException {
		String token = UUID.randomUUID().toString();
		new File(atma, "tokens").mkdirs();
		Files.writeString(new File(atma, "tokens/" + token).toPath(), server.getStore().toPath().relativize(file.toPath()).toString());
		// the URL ends in the file's name (for an S3 object, the last part of its key)
		String name = URLDecoder.decode(file.getName(), StandardCharsets.UTF_8);
		return server.baseUrl() + "/atma/files/" + token + "/" + URLEncoder.encode(name.substring(name.lastIndexOf('/') + 1), StandardCharsets.UTF_8).replace("+", "%20");
	}

	private void serve(HttpExchange exchange, String token) throws IOException {
		File tokenFile = new File(atma, "tokens/" + token);
		File file = safe(token) && tokenFile.isFile() ? new File(server.getStore(), Files.readString(tokenFile.toPath())) : null;
		if (file == null || !file.isFile()) {
			StandInServer.send(exchange, 404, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = Files.probeContentType(file.toPath());
		exchange.getResponseHeaders().set("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
		StandInServer.send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	/** @return the one file held under the reference in the area, or null */
	private File stored(String area, String reference) {
		File[] files = safe(reference) ? new File(atma, area + "/" + reference).listFiles(File::isFile) : null;
		return files == null || files.length == 0 ? null : files[0];
	}

	/** @return the file of the S3 object with the key (named as S3Service names it), in whichever bucket holds it, or null */
	private File s3Object(String key) {
		String name = URLEncoder.encode(key, StandardCharsets.UTF_8);
		name = name.startsWith(".") ? "%2E" + name.substring(1) : name;
		File[] buckets = key.isBlank() ? null : server.folder("s3").listFiles(File::isDirectory);
		for (File bucket : buckets == null ? new File[0] : buckets) {
			if (new File(bucket, name).isFile()) {
				return new File(bucket, name);
			}
		}
		return null;
	}

	private static boolean safe(String name) {
		return name.matches("[A-Za-z0-9._-]+") && !name.contains("..");
	}

	static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	static List<JsonObject> dtos(JsonObject body, String key) {
		JsonArray dtos = body.has(key) && body.get(key).isJsonArray() ? body.getAsJsonArray(key) : new JsonArray();
		return dtos.asList().stream().filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).collect(Collectors.toList());
	}

	/** Zips the folder as an EPUB container: "mimetype" first and stored, the rest deflated. */
	private static void zip(File folder, File zipFile) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)); Stream<Path> walk = Files.walk(folder.toPath())) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted(Comparator.comparing((Path p) -> !p.endsWith("mimetype")).thenComparing(Path::toString))
					.collect(Collectors.toList());
			for (Path file : files) {
				byte[] data = Files.readAllBytes(file);
				ZipEntry entry = new ZipEntry(folder.toPath().relativize(file).toString().replace(File.separatorChar, '/'));
				if (file.endsWith("mimetype")) {
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(data.length);
					entry.setCrc(crc.getValue());
				}
				out.putNextEntry(entry);
				out.write(data);
				out.closeEntry();
			}
		}
	}
}
