/*
 * Keeps one in-memory java.net.CookieManager behind a static instance, so every caller of
 * sharedHTTPCookieStorage reads and writes the same cookies. Response headers are stored, and
 * cookies looked up and removed, by the given URL converted to a URI.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class NSHTTPCookieStorage {

	/**
	 * Default CookieManager: an in-memory store that accepts only cookies from the original
	 * server.
	 */
	private CookieManager					cookieHandler;
	private static NSHTTPCookieStorage		instance	= new NSHTTPCookieStorage();

	private static ILogger					logger		= ILPLogManager.getLogger(NSHTTPCookieStorage.class);

	public static NSHTTPCookieStorage sharedHTTPCookieStorage() {
		return instance;
	}

	private NSHTTPCookieStorage() {
		this.cookieHandler = new CookieManager();
	}

	/**
	 * Parses the Set-Cookie headers in the map; any failure, including a null url or a URI
	 * conversion error, is logged and dropped.
	 */
	public void setResponseHeaders_forURL(Map<String, List<String>> responseHeaders, URL url) {
		try {
			this.cookieHandler.put(url.toURI(), responseHeaders);
		} catch (Exception e) {
			logger.error("Could not set responseHeaders for URL: " + url);
		}
	}

	/**
	 * Unlike the other methods, lets URISyntaxException reach the caller.
	 */
	public List<HttpCookie> getCookiesForURL(URL url)
			throws URISyntaxException
	{
		List<HttpCookie> cookies = this.cookieHandler.getCookieStore().get(url.toURI());
		return cookies;
	}

	/**
	 * Removes each cookie the store returns for this URI; errors are only logged.
	 */
	public void removeCookiesForURL(URL url) {
		try {
			URI uri = url.toURI();
			List<HttpCookie> cookies = this.cookieHandler.getCookieStore().get(uri);
			for (HttpCookie httpCookie : cookies) {
				this.cookieHandler.getCookieStore().remove(uri, httpCookie);
			}
		} catch (Exception e) {
			logger.warn("Could not remove cookies for url " + url + ", reason: " + e);
		}
	}
}
