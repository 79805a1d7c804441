/*
 * Opens a connection to a URL only to print its reported content type, then releases it: HTTP
 * connections are disconnected, other kinds have their input stream opened and closed.
 */
package ch.miretec.ilp.book.au;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DummyForStringer {

	public void dummyOpenStream(URL fileUrl) throws IOException {
		URLConnection connection = fileUrl.openConnection();
		try {
			String appMimeType = connection.getContentType();
			System.out.println(appMimeType);
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			} else {
				try {
					connection.getInputStream().close();
				} catch (IOException e) {
					// the connection has no open stream to release
				}
			}
		}
	}
	
}
