/*
 * Wraps another response body and counts the bytes read from it, calling the listener after each
 * read with the running total and the body's length.
 */
package ch.miretec.ilp.book.atma;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * A response body that reports the bytes read to its listener.
 */
public class ProgressResponseBody extends ResponseBody {

	public interface ProgressListener {
		void update(long bytesRead, long contentLength, boolean done);
	}

	private final ResponseBody responseBody;
	private final ProgressListener progressListener;
	private BufferedSource bufferedSource;

	public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
		this.responseBody = responseBody;
		this.progressListener = progressListener;
	}

	@Override
	public MediaType contentType() {
		return responseBody.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return responseBody.contentLength();
	}

	@Override
	public BufferedSource source() throws IOException {
		// Created once and cached, so repeated source() calls share one buffer and one running
		// count.
		if (bufferedSource == null) {
			bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
				long totalBytesRead = 0L;

				@Override
				public long read(Buffer sink, long byteCount) throws IOException {
					long bytesRead = super.read(sink, byteCount);
					// End of stream reads -1, which adds nothing to the total but sets done to
					// true; the length is asked of the wrapped body on every read.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
					return bytesRead;
				}
			});
		}
		return bufferedSource;
	}
}
