package ch.miretec.ilp.book.etesting;

import java.util.List;
import java.util.Map;

/**
 * API client exception handling
 */
public class ApiException extends Exception {
  /**
   * Stays 0 when a constructor takes no code, so 0 means no status was given.
   */
  private int code = 0;
  /**
   * Stays null unless a constructor takes headers; callers must allow for null.
   */
  private Map<String, List<String>> responseHeaders = null;
  private String responseBody = null;

  public ApiException() {}

  public ApiException(String message) {
    super(message);
  }
  
  public ApiException(Throwable throwable) {
    super(throwable);
  }

  /**
   * The full constructor; every other constructor that takes headers and a body ends up here or
   * sets the same fields.
   */
  public ApiException(String message, Throwable throwable, int code, Map<String, List<String>> responseHeaders, String responseBody) {
    super(message, throwable);
    this.code = code;
    this.responseHeaders = responseHeaders;
    this.responseBody = responseBody;
  }

  public ApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody) {
    this(message, (Throwable) null, code, responseHeaders, responseBody);
  }

  public ApiException(String message, Throwable throwable, int code, Map<String, List<String>> responseHeaders) {
    this(message, throwable, code, responseHeaders, null);
  }

  /**
   * The message is null here, so getMessage() returns null unless a cause was given elsewhere.
   */
  public ApiException(int code, Map<String, List<String>> responseHeaders, String responseBody) {
    this((String) null, (Throwable) null, code, responseHeaders, responseBody);
  }

  public ApiException(int code, String message) {
    super(message);
    this.code = code;
  }

  /**
   * Sets the code through the two-argument constructor, then the headers and body on top.
   */
  public ApiException(int code, String message, Map<String, List<String>> responseHeaders, String responseBody) {
    this(code, message);
    this.responseHeaders = responseHeaders;
    this.responseBody = responseBody;
  }

  /**
   * Get the HTTP status code.
   *
   * @return HTTP status code
   */
  public int getCode() {
    return code;
  }

  /**
   * Get the HTTP response headers.
   *
   * @return A map of list of string
   */
  public Map<String, List<String>> getResponseHeaders() {
    return responseHeaders;
  }

  /**
   * Get the HTTP response body.
   *
   * @return Response body in the form of string
   */
  public String getResponseBody() {
    return responseBody;
  }
}
