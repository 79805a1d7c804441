/*
 * Wraps an input stream and, after every read call, passes the bytes read so far as a fraction of
 * the fileSize given at construction to the progress indicator. FilterInputStream.read(byte[])
 * routes through the three-argument overload, so it is counted too.
 */
package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.book.he.ILPProgressIndicator;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileInputStreamMonitor extends FilterInputStream {
	private ILPProgressIndicator progressIndicator;
	private long fileSize;
	private long progress = 0;

	public FileInputStreamMonitor(InputStream wrappedInputStream, long fileSize, ILPProgressIndicator progressIndicator) {
		super(wrappedInputStream);
		this.fileSize = fileSize;
		this.progressIndicator = progressIndicator;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int result = super.read(b, off, len);
		if (result > 0) {
			progress += result;
		}
		// Progress is reported even when the read hits end of stream and returns -1.
		progressIndicator.setProgress(getPercentage() / 100f);
		return result;
	}

	@Override
	public int read() throws IOException {
		int result = super.read();
		// a single byte was read unless the end of the stream was reached
		if (result != -1) {
			progress++;
		}
		progressIndicator.setProgress(getPercentage() / 100f);
		return result;
	}

	private int getPercentage() {
		// Integer math truncates to whole percent before the caller divides by 100, e.g. 250 of
		// 1000 bytes gives 25 and then 0.25; fileSize must be non-zero.
		return (int) (progress * 100 / fileSize);
	}
}
