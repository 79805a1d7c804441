// Stand-in for S3's object calls, path-style /<bucket>/<key>: list, get, put, head, delete and multi-delete on bucket folders of the store (s3/<bucket>/).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * An object is the file s3/&lt;bucket&gt;/&lt;URL-encoded key&gt;; its ETag is the MD5 of its bytes and its
 * Last-Modified the file's time. A bucket folder is made by the first upload. Signatures are not checked; an
 * aws-chunked (streaming SigV4) upload is decoded.
 */
public class S3Service implements HttpHandler {

	private static final String XMLNS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private static final Set<String> LIST_PARAMETERS = Set.of("prefix", "delimiter", "marker", "max-keys", "encoding-type");

	private final File root;

	public S3Service(StandInServer server) {
		root = server.folder("s3");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int slash = path.indexOf('/', 1);
		String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
		String key = slash < 0 ? "" : path.substring(slash + 1);
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String method = exchange.getRequestMethod();
		// Any bucket whose name matches is treated as existing, even before its first upload, so
		// listing it gives an empty result; S3 instead answers NoSuchBucket for a bucket that was
		// never created.
		if (!bucket.matches("[a-z0-9][a-z0-9.-]{1,62}")) {
			error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist", bucket);
			return;
		}
		File dir = new File(root, bucket);
		File file = new File(dir, name(key));
		synchronized (this) {
			if (key.isEmpty() && method.equals("GET") && LIST_PARAMETERS.containsAll(query.keySet())) {
				list(exchange, bucket, dir, query);
			} else if (key.isEmpty() && method.equals("POST") && query.containsKey("delete")) {
				deleteObjects(exchange, dir);
			} else if (key.isEmpty()) {
				// Every other bucket-level call lands here with 404, including ListObjectsV2,
				// because list-type=2 is not among the list parameters; S3 serves ListObjectsV2
				// and answers NotImplemented with status 501.
				error(exchange, 404, "NotImplemented", "Only the object calls, ListObjects and DeleteObjects are served", "/" + bucket);
			} else if (method.equals("PUT")) {
				byte[] body = StandInServer.readBody(exchange);
				String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
				String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
				if (sha != null && sha.startsWith("STREAMING-") || encoding != null && encoding.contains("aws-chunked")) {
					body = unchunk(body);
				}
				dir.mkdirs();
				File tmp = new File(dir, ".tmp-" + UUID.randomUUID());
				Files.write(tmp.toPath(), body);
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				exchange.getResponseHeaders().set("ETag", etag(body));
				StandInServer.send(exchange, 200, "application/xml", new byte[0]);
			} else if (method.equals("DELETE")) {
				file.delete();
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			} else if (!file.isFile()) {
				error(exchange, 404, "NoSuchKey", "The specified key does not exist.", "/" + bucket + "/" + key);
			} else if (method.equals("GET") || method.equals("HEAD")) {
				// Range and conditional headers such as If-None-Match are ignored, so this branch
				// sends the whole object with 200 where S3 would answer 206, 304 or 412.
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("ETag", etag(body));
				exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
				// The Content-Type given at upload is not stored, so each object comes back as
				// application/octet-stream; S3 returns the type that was stored with the object.
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				if (method.equals("HEAD")) {
					exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
				} else {
					StandInServer.send(exchange, 200, "application/octet-stream", body);
				}
			} else {
				error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", "/" + bucket + "/" + key);
			}
		}
	}

	/** ListObjects (version 1): prefix, delimiter, marker, max-keys; keys in order, URL-encoded if encoding-type=url. */
	private void list(HttpExchange exchange, String bucket, File dir, Map<String, String> query) throws IOException {
		String prefix = query.getOrDefault("prefix", ""), delimiter = query.getOrDefault("delimiter", ""), marker = query.getOrDefault("marker", "");
		// A max-keys above 1000 is not capped here, whereas S3 returns at most 1000 keys per page.
		int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
		boolean url = "url".equals(query.get("encoding-type"));
		TreeMap<String, File> objects = new TreeMap<>();
		for (File f : dir.isDirectory() ? dir.listFiles((d, n) -> !n.startsWith(".tmp-")) : new File[0]) {
			objects.put(URLDecoder.decode(f.getName(), StandardCharsets.UTF_8), f);
		}
		StringBuilder contents = new StringBuilder();
		Set<String> prefixes = new LinkedHashSet<>();
		String last = null;
		boolean truncated = false;
		int count = 0;
		for (Map.Entry<String, File> o : objects.tailMap(marker, false).entrySet()) {
			String k = o.getKey();
			int d = delimiter.isEmpty() || !k.startsWith(prefix) ? -1 : k.indexOf(delimiter, prefix.length());
			if (!k.startsWith(prefix) || d >= 0 && prefixes.contains(k.substring(0, d + delimiter.length()))) {
				continue;
			}
			if (count++ >= maxKeys) {
				truncated = true;
				break;
			}
			if (d >= 0) {
				last = k.substring(0, d + delimiter.length());
				prefixes.add(last);
			} else {
				byte[] body = Files.readAllBytes(o.getValue().toPath());
				contents.append("<Contents><Key>").append(xml(k, url)).append("</Key><LastModified>").append(ISO.format(Instant.ofEpochMilli(o.getValue().lastModified())))
						.append("</LastModified><ETag>").append(xml(etag(body), false)).append("</ETag><Size>").append(body.length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
				last = k;
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult").append(XMLNS).append("><Name>").append(bucket).append("</Name><Prefix>")
				.append(xml(prefix, url)).append("</Prefix><Marker>").append(xml(marker, url)).append("</Marker><MaxKeys>").append(maxKeys).append("</MaxKeys>");
		if (!delimiter.isEmpty()) {
			xml.append("<Delimiter>").append(xml(delimiter, url)).append("</Delimiter>");
		}
		if (url) {
			xml.append("<EncodingType>url</EncodingType>");
		}
		xml.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
		if (truncated) {
			// NextMarker is written whenever the page is truncated, even without a delimiter; S3
			// sends it only when a delimiter was given.
			xml.append("<NextMarker>").append(xml(last, url)).append("</NextMarker>");
		}
		xml.append(contents);
		prefixes.forEach(p -> xml.append("<CommonPrefixes><Prefix>").append(xml(p, url)).append("</Prefix></CommonPrefixes>"));
		StandInServer.send(exchange, 200, "application/xml", xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** DeleteObjects: the keys of the posted Delete XML are removed (absent ones count as deleted); quiet mode lists none. */
	private void deleteObjects(HttpExchange exchange, File dir) throws IOException {
		NodeList keys;
		boolean quiet;
		try {
			org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.readBody(exchange)));
			keys = doc.getElementsByTagName("Key");
			quiet = doc.getElementsByTagName("Quiet").getLength() > 0 && "true".equals(doc.getElementsByTagName("Quiet").item(0).getTextContent().trim());
		} catch (Exception e) {
			error(exchange, 400, "MalformedXML", "The XML you provided was not well-formed", "");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeleteResult").append(XMLNS).append(">");
		for (int i = 0; i < keys.getLength(); i++) {
			String key = keys.item(i).getTextContent();
			new File(dir, name(key)).delete();
			if (!quiet) {
				xml.append("<Deleted><Key>").append(xml(key, false)).append("</Key></Deleted>");
			}
		}
		StandInServer.send(exchange, 200, "application/xml", xml.append("</DeleteResult>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange exchange, int status, String code, String message, String resource) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message + "</Message><Resource>" + xml(resource, false)
				+ "</Resource><RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
		StandInServer.send(exchange, status, "application/xml", exchange.getRequestMethod().equals("HEAD") ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The file name of a key: URL-encoded, a leading dot escaped so that "." and ".." stay plain files. */
	private static String name(String key) {
		String name = URLEncoder.encode(key, StandardCharsets.UTF_8);
		return name.startsWith(".") ? "%2E" + name.substring(1) : name;
	}

	/** Decodes an aws-chunked body: chunks of "&lt;hex size&gt;;chunk-signature=...\r\n&lt;bytes&gt;\r\n" up to a 0-size chunk. */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int eol = pos;
			while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
				eol++;
			}
			int size = Integer.parseInt(new String(body, pos, eol - pos, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
			if (size == 0) {
				break;
			}
			out.write(body, eol + 2, size);
			pos = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static String etag(byte[] body) {
		try {
			StringBuilder hex = new StringBuilder("\"");
			for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
				hex.append(String.format("%02x", b));
			}
			return hex.append('"').toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String xml(String text, boolean urlEncode) {
		String value = urlEncode ? URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/") : text;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The parameters of a URL query or form body, decoded. */
	static Map<String, String> query(String raw) {
		Map<String, String> query = new TreeMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}
}
