package ch.miretec.ilp.book.oauth2.lms;

import java.util.List;
import java.util.Map;

/**
 * Callback for asynchronous API call.
 *
 * @param <T> The return type
 */
public interface ApiCallback<T> {
  /**
   * Receives the failure together with the status code and response headers.
   */
  void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);
  void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);
  /**
   * Progress reports bytes so far, total length, and whether the transfer finished.
   */
  void onUploadProgress(long bytesWritten, long contentLength, boolean done);
  void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
