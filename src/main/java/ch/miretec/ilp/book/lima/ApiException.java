package ch.miretec.ilp.book.lima;

import java.util.List;
import java.util.Map;

/**
 * A failed call: a missing argument, a transport failure (code 0) or an HTTP error status with its
 * headers and body.
 */
@SuppressWarnings("serial")
public class ApiException extends Exception {
	private int code = 0;
	private Map<String, List<String>> responseHeaders = null;
	private String responseBody = null;

	public ApiException(String message) {
		super(message);
	}

	public ApiException(String message, Throwable throwable, int code, Map<String, List<String>> responseHeaders) {
		super(message, throwable);
		this.code = code;
		this.responseHeaders = responseHeaders;
	}

	public ApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody) {
		this(message, null, code, responseHeaders);
		this.responseBody = responseBody;
	}

	/** @return the HTTP status code, 0 when no reply came */
	public int getCode() {
		return code;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
