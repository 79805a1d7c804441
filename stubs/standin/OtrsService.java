// Stand-in for the OTRS ticket form: each posted multipart ticket is kept with its files in the store (otrs/<ticket number>/).
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * POST /otrs, multipart/form-data: the form fields go to otrs/&lt;n&gt;/ticket.json, each file part to otrs/&lt;n&gt;/&lt;file
 * name&gt;. The field credentials must be the settings' OTRS_CREDENTIALS, else the answer is "Request Password was
 * incorrect", else "TICKET STATUS = OK" with the ticket's number.
 */
public class OtrsService implements HttpHandler {

	private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

	private final File folder;

	public OtrsService(StandInServer server) {
		folder = server.folder("otrs");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!exchange.getRequestMethod().equals("POST") || type == null || !type.contains("boundary=")) {
			StandInServer.send(exchange, 400, "text/plain", "TICKET STATUS = FAIL (multipart POST expected)".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// ISO-8859-1 keeps each byte as one char, so file parts come out unchanged
		String body = new String(StandInServer.readBody(exchange), StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		Map<String, String> fields = new LinkedHashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (String part : body.split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher m = DISPOSITION.matcher(end < 0 ? "" : part.substring(0, end));
			if (m.find()) {
				String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				if (m.group(2) != null) {
					files.put(new File(m.group(2)).getName(), content.getBytes(StandardCharsets.ISO_8859_1));
				} else {
					fields.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}
		String answer;
		if (!StandInServer.setting("OTRS_CREDENTIALS").equals(fields.get("credentials"))) {
			answer = "Request Password was incorrect";
		} else {
			fields.remove("credentials");
			int number = 1;
			while (new File(folder, String.valueOf(number)).exists()) {
				number++;
			}
			File ticket = new File(folder, String.valueOf(number));
			ticket.mkdirs();
			Files.writeString(new File(ticket, "ticket.json").toPath(), StandInServer.GSON.toJson(fields));
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				Files.write(new File(ticket, file.getKey()).toPath(), file.getValue());
			}
			answer = "TICKET STATUS = OK\nTICKET NUMBER = " + number + "\nFILES = " + files.size();
		}
		StandInServer.send(exchange, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
	}
}
