/*
 * Receives the outcome and transfer progress of an asynchronous API call. Success carries the
 * typed result and failure the exception, each with the status code and response headers; the
 * progress methods report bytes moved against the total length.
 */
package ch.miretec.ilp.book.gres;

import java.util.List;
import java.util.Map;

public interface ApiCallback<T> {
    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);
    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);
    void onUploadProgress(long bytesWritten, long contentLength, boolean done);
    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
