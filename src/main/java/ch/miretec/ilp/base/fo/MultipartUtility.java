package ch.miretec.ilp.base.fo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Sends a multipart/form-data POST: form fields and files are written as parts, finish() sends
 * the request and returns the reply body.
 */
public class MultipartUtility {

	private static final String LINE_FEED = "\r\n";

	private final String boundary = "===" + System.currentTimeMillis() + "===";
	private final String charset;
	private final HttpURLConnection httpConn;
	private final OutputStream outputStream;
	private int responseCode;

	public MultipartUtility(String requestURL, String charset) throws IOException {
		this.charset = charset;
		httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		outputStream = httpConn.getOutputStream();
	}

	private void write(String s) throws IOException {
		outputStream.write(s.getBytes(charset));
	}

	/**
	 * A null value is sent as an empty field.
	 */
	public void addFormField(String name, String value) throws IOException {
		write("--" + boundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
		write("Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED);
		write((value != null ? value : "") + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		write("--" + boundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
		String type = URLConnection.guessContentTypeFromName(fileName);
		write("Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_FEED);
		write("Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED);
		Files.copy(uploadFile.toPath(), outputStream);
		write(LINE_FEED);
	}

	/**
	 * Closes the request, sends it and returns the reply body (of an error reply too); the status
	 * code is then available through getResponseCode.
	 */
	public String finish() throws IOException {
		write("--" + boundary + "--" + LINE_FEED);
		outputStream.close();
		responseCode = httpConn.getResponseCode();
		InputStream in = responseCode >= 400 ? httpConn.getErrorStream() : httpConn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream is = in) {
				is.transferTo(body);
			}
		}
		httpConn.disconnect();
		return body.toString(charset);
	}

	public int getResponseCode() {
		return responseCode;
	}
}
