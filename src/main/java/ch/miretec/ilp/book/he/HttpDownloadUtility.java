/*
 * Downloads one HTTP resource into a file or a directory. It follows one redirect and takes the
 * file name from Content-Disposition or from the last URL path segment. It can encrypt the bytes
 * on their way to disk and can report progress through a monitored input stream. downloadFile
 * resets the error fields, then sets them on failure, so callers read getLastErrorCode and
 * getLastErrorMessage after a false return or an exception. stopDownloading sets a flag that the
 * copy loop checks after each buffer read, which lets another thread cancel the transfer and
 * delete the partial file. configureUrlConnections prepares each connection with a timeout, proxy
 * settings and certificate handling before the request is sent.
 */
package ch.miretec.ilp.book.he;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.InstallationConfig;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.ConnectionHelper;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.ProxyConfigurator;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.cl.FileInputStreamMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * A utility that downloads a file from a URL.
 */

public class HttpDownloadUtility {
	private static final int BUFFER_SIZE = 4096;
	private static ILogger logger = ILPLogManager.getLogger(HttpDownloadUtility.class);
	private DESEncrypter desEncrypter;
	/**
	 * Volatile so a stopDownloading call from another thread is seen by the copy loop without
	 * further locking.
	 */
	private volatile boolean cancelRequested = false;
	private String lastErrorMessage;
	private int lastErrorCode;

	public HttpDownloadUtility() {

	}

	public HttpDownloadUtility(DESEncrypter desEncrypter) {
		this.desEncrypter = desEncrypter;
	}

	/**
	 * Downloads a file from a URL
	 * 
	 * @param url  HTTP URL of the file to be downloaded
	 * @param saveDir  path of the directory or file to save to
	 * @param indicator
	 * @param timeoutInSeconds  read timeout in seconds
	 * @throws IOException
	 */
	public boolean downloadFile(URL url, String saveDir, ILPProgressIndicator indicator,
			int timeoutInSeconds) throws IOException {
		lastErrorMessage = "";
		lastErrorCode = 0;
		// Resetting this at the start keeps a cancel from an earlier download from ending this
		// one, but a stop called before this line runs is lost.
		cancelRequested = false;
		InputStream inputStream= null;
		OutputStream outputStream =null;
		boolean bDownloadOK = false;
		int responseCode = 0;
		HttpURLConnection httpConn = null;

		Date lastModification = null;
		String saveFilePath = saveDir;
		// opens input stream from the HTTP connection
		try {


			httpConn = (HttpURLConnection) url.openConnection();
			configureUrlConnections(httpConn, timeoutInSeconds);

			// Asking for the response code sends the request, so the connection must be configured
			// before this line.
			responseCode = httpConn.getResponseCode();

			// always check HTTP response code first
			if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
				// Only one redirect is followed: if the new location redirects again, that 3xx
				// code is not 200, so the method returns false with that code. The cookie set by
				// the first response is sent on to the second request.
				String location = httpConn.getHeaderField("Location");
				String cookies = httpConn.getHeaderField("Set-Cookie");

				httpConn.disconnect();
				httpConn = (HttpURLConnection) new URL(location).openConnection();
				configureUrlConnections(httpConn, timeoutInSeconds);
				httpConn.setRequestProperty("Cookie", cookies);
				responseCode = httpConn.getResponseCode();
				logger.info("Redirect to URL : " + location);

			}

			// A non-200 status returns false without an exception, for example lastErrorCode 404,
			// and the finally block still disconnects.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				lastErrorCode = responseCode;
				lastErrorMessage = StringHelper.removeURLParams(httpConn.getResponseMessage());
				return false;
			}

			String disposition = httpConn.getHeaderField("Content-Disposition");
			String fileName = null;
			// This is -1 when the server sends no length, and it goes to the progress monitor as
			// it is.
			int contentLength = httpConn.getContentLength();

			// getLastModified gives 0 when the header is absent, so the file date becomes the
			// epoch rather than being skipped.
			lastModification = new Date(httpConn.getLastModified());
			if (disposition != null) {
				// extracts file name from header field
				int index = disposition.indexOf("filename=");
				// Requiring an index above 0 ignores a header that starts with "filename="; for
				// example, attachment; filename="r.pdf"; size=9 yields "r.pdf"; size=9, then
				// "r.pdf" after the cut at ';', then r.pdf once the quotes are stripped.
				if (index > 0) {
					fileName = disposition.substring(index + 9);
					int end = fileName.indexOf(';');
					if (end >= 0) {
						fileName = fileName.substring(0, end);
					}
					fileName = fileName.trim();
					if (fileName.length() >= 2 && fileName.startsWith("\"") && fileName.endsWith("\"")) {
						fileName = fileName.substring(1, fileName.length() - 1);
					}
				}
			}
			if (fileName == null) {
				// Falls back to the last path segment, for example /files/a.zip gives a.zip; a
				// path ending in "/" gives an empty name.
				fileName = StringHelper.removeURLParams( url.getPath().substring(url.getPath().lastIndexOf("/") + 1,
						url.getPath().length()));
			}

			if (indicator != null) {
				inputStream = new FileInputStreamMonitor(httpConn.getInputStream(), contentLength, indicator);
			} else {
				inputStream = httpConn.getInputStream();
			}
			// If saveDir is a directory, the name from the server goes inside it, and the
			// canonical path check rejects names such as ../x that resolve outside; that
			// IOException is caught below and reported as a failed download with code 500.
			if ( new File(saveDir).isDirectory() ) {
				saveFilePath = saveDir + "/" + fileName;
				String baseCanonical = new File(saveDir).getCanonicalPath();
				String targetCanonical = new File(saveFilePath).getCanonicalPath();
				if (!targetCanonical.startsWith(baseCanonical + File.separator)) {
					throw new IOException("Invalid file name: " + fileName);
				}
			} else {
				// If saveDir is not an existing directory, it is taken as the full target file
				// path, and its parent directories are created first.
				FileUtils.forceMkdir(new File (saveDir).getParentFile());
				saveFilePath=saveDir;
			}


			// opens an output stream to save into file
			outputStream = new FileOutputStream(saveFilePath);
			int bytesRead = -1;
			int totalBytes = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			// The wrapper sits between the loop and the file, so the disk holds encrypted bytes
			// while totalBytes counts the bytes received from the network.
			if (desEncrypter != null) {
				outputStream = desEncrypter.wrapOutputStreamEncrypt(outputStream);
			}
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				// The cancel is seen only after a read returns, so the buffer just read is
				// dropped; the file is deleted and totalBytes is zeroed so the result is false.
				if (cancelRequested) {
					outputStream.close();
					// already closed; no date update for a cancelled download
					outputStream = null;
					deleteLocalFile(saveFilePath);
					totalBytes = 0;
					break;
				}
				outputStream.write(buffer, 0, bytesRead);
				totalBytes += bytesRead;

			}

			// A 200 response with an empty body also returns false, and lastErrorCode stays 0 in
			// that case.
			if (totalBytes > 0) {
				bDownloadOK = true;
			}

		} catch (Exception e) {

			// Read timeouts also log the signal strength before the common failure handling.
			if (e instanceof SocketTimeoutException) {
				ILPBaseRegistry.instance().getResourceHelper().logSignalStrength();
			}
			// Setting the stream to null after deleting the partial file stops the finally block
			// from closing it again or stamping a date on it.
			if (outputStream != null) {
				outputStream.close();
				// already closed; no date update for a failed download
				outputStream = null;
				deleteLocalFile(saveFilePath);
			}
			// A progress interruption passes out unchanged, without being wrapped and without
			// setting the error fields.
			if (e instanceof ILPProgressInterruptedException) {
				throw e;
			}
			logger.error(ExceptionFormatter.formatOneLine("Could not download file", e));
			// 500 marks local or I/O failures here, as opposed to real HTTP status codes, which
			// are recorded above.
			lastErrorCode = 500;
			lastErrorMessage = StringHelper.removeURLParams(e.toString());

			throw new IOException("Could not download: " + StringHelper.removeURLParams(url.getPath()) + ". Reason: " + e.getMessage());
		} finally {

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			// On the success path the file stream is still open here; closing it completes the
			// file, and a failure to close turns the result to false.
			if (outputStream != null) {
				try {
					outputStream.close();

					// update file date
					if (lastModification != null) {
						FileHelper.modifyFileAtPath_creationDate(saveFilePath, lastModification);
					}

				} catch (IOException e) {
					bDownloadOK = false;
					lastErrorMessage = StringHelper.removeURLParams(e.toString());
				}
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return bDownloadOK;
	}

	public void configureUrlConnections(HttpURLConnection conn, int timeoutInSeconds) {
		// Seconds are turned into milliseconds, so 30 becomes 30000; 0 means no read timeout, and
		// the connect timeout keeps its default.
		conn.setReadTimeout(timeoutInSeconds * 1000);
		ProxyConfigurator proxyConfigurator = new ProxyConfigurator();
		proxyConfigurator.setProxy(conn);
		ConnectionHelper.installHostnameVerifier(conn);
		// The configuration key skipSSLValidation, which defaults to false, decides whether the
		// all-trust manager is installed on the connection.
		boolean bIgnoreSSLValidation = InstallationConfig.instance().getBoolean("skipSSLValidation", false);
		if (bIgnoreSSLValidation) {
			ConnectionHelper.installAllTrustManager(conn);
		}
	}

	protected void deleteLocalFile(String outputFile) {

		File file = new File(outputFile);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * This only raises the flag; a running download stops at its next loop pass, and a download
	 * started afterwards clears the flag again.
	 */
	public void stopDownloading() throws IOException {
		cancelRequested = true;
	}

	public DESEncrypter getDesEncrypter() {
		return desEncrypter;
	}

	public void setDesEncrypter(DESEncrypter desEncrypter) {
		this.desEncrypter = desEncrypter;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public int getLastErrorCode() {
		return lastErrorCode;
	}

	public void setLastErrorCode(int lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}
}
