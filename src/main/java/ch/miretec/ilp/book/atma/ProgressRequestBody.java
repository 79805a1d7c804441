/*
 * Wraps another request body, passes its type and length through, and counts the bytes it writes,
 * calling the listener after each chunk with the running total.
 */
package ch.miretec.ilp.book.atma;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * A request body that reports the bytes written to its listener.
 */
public class ProgressRequestBody extends RequestBody {

	public interface ProgressRequestListener {
		void onRequestProgress(long bytesWritten, long contentLength, boolean done);
	}

	private final RequestBody requestBody;
	private final ProgressRequestListener progressListener;

	public ProgressRequestBody(RequestBody requestBody, ProgressRequestListener progressListener) {
		this.requestBody = requestBody;
		this.progressListener = progressListener;
	}

	@Override
	public MediaType contentType() {
		return requestBody.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return requestBody.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// The length is read once before writing; done becomes true when the total reaches it, so
		// with an unknown length of -1 it never does.
		final long contentLength = contentLength();
		BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
			long bytesWritten = 0L;

			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				bytesWritten += byteCount;
				progressListener.onRequestProgress(bytesWritten, contentLength, bytesWritten == contentLength);
			}
		});
		requestBody.writeTo(bufferedSink);
		// Flushing pushes the last buffered bytes through the counting sink, so the final progress
		// call happens before writeTo returns.
		bufferedSink.flush();
	}
}
