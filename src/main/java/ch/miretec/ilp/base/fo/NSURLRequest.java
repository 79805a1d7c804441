package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.he.StringHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class NSURLRequest {

    /**
     * Seconds, not milliseconds. Every request starts at 30 unless setRequestTimeout or the
     * three-argument factory replaces it.
     */
    private final static float DEFAULT_REQUEST_TIMEOUT_SECS = 30;

    private URL url;

    private float requestTimeout = DEFAULT_REQUEST_TIMEOUT_SECS;

    private String httpMethod;

    /**
     * Keys match case-sensitively, so "Content-Type" and "content-type" stay separate entries.
     * Setting a key again replaces its value, and header order is not kept.
     */
    private Map<String, String> httpHeaderFields = new HashMap<>();

    private NSMutableData httpBody;

    /**
     * Stays null until the setter or the three-argument factory assigns it.
     */
    private NSURLRequestCachePolicy cachePolicy;

    /**
     * Constructor.
     */
    public NSURLRequest() {
    }

    /**
     * Constructor.
     *
     * @param url the url.
     */
    public NSURLRequest(final URL url) {
        this.setUrl(url);
    }

    /**
     * Constructor.
     *
     * @param url the url.
     */
    public NSURLRequest(final String url) throws MalformedURLException {
        // Text without a known protocol throws MalformedURLException, so no request is built.
        this(new URL(url));
    }

    public static enum NSURLRequestCachePolicy {
        NSURLRequestUseProtocolCachePolicy,
        NSURLRequestReloadIgnoringLocalCacheData,
        NSURLRequestReloadIgnoringLocalAndRemoteCacheData,
        NSURLRequestReloadIgnoringCacheData,
        NSURLRequestReturnCacheDataElseLoad,
        NSURLRequestReturnCacheDataDontLoad,
        NSURLRequestReloadRevalidatingCacheData
    }

    ;

    /**
     * @param url the url.
     * @return the new NSURLRequest.
     */
    public static NSURLRequest requestWithURL(final URL url) {
        return new NSURLRequest(url);
    }

    /**
     * @param url the url.
     * @param cachePolicy the cache-policy.
     * @param timeoutInterval the timeout interval.
     * @return the new NSURLRequest.
     */
    public static NSURLRequest requestWithURL_cachePolicy_timeoutInterval(final URL url, final NSURLRequestCachePolicy cachePolicy,
                                                                          final float timeoutInterval) {

        final NSURLRequest request = new NSURLRequest(url);
        request.setCachePolicy(cachePolicy);
        request.setRequestTimeout(timeoutInterval);
        return request;
    }

    /**
     * @return the url.
     */
    public URL getUrl() {
        return this.url;
    }

    /**
     * Sets the url.
     *
     * @param url the url.
     */
    public void setUrl(final URL url) {
        this.url = url;
    }

    public String toExternalForm() {
        if (this.url != null) {
            return this.url.toExternalForm();
        }
        // Gives an empty string when no url is set, while toString gives a placeholder instead.
        return "";
    }

    public String toString() {
        if (this.url != null) {
            return this.url.toExternalForm();
        }
        return "URLRequest";
    }

    public void appendPostData(final NSMutableData data) {
        // The body is created on the first append, and later appends grow the same buffer.
        // setHTTPBody replaces it entirely.
        if (this.httpBody == null) {
            this.httpBody = NSMutableData.data();
        }
        this.httpBody.appendData(data);
    }

    public File getFile() throws URISyntaxException {
        // Escapes in the path are decoded and the query is dropped, so "/a/b.txt?x=1" becomes a file named "b.txt".
        return this.url != null ? new File(StringHelper.decodeFromPercentEscapeString(this.url.getPath())) : null;
    }

    /**
     * @param requestTimeout the requestTimeout to set.
     */
    public void setRequestTimeout(final float requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /**
     * @return the requestTimeout.
     */
    public float getRequestTimeout() {
        return this.requestTimeout;
    }

    /**
     * @param httpMethod sets the http-method.
     */
    public void setHTTPMethod(final String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * @return the http-method.
     */
    public String getHTTPMethod() {
        return this.httpMethod;
    }

    /**
     * Adds a header-field.
     *
     * @param key   the header-field-key.
     * @param value the header-field-value.
     */
    public void setHTTPHeaderField(final String key, final String value) {
        this.httpHeaderFields.put(key, value);
    }

    /**
     * Adds a header-field.
     *
     * @param value the header-field-value.
     * @param key   the header-field-key.
     */
    public void setValue_forHTTPHeaderField(final String value, final String key) {
        // Takes value before key, the reverse of setHTTPHeaderField.
        this.setHTTPHeaderField(key, value);
    }

    /**
     * @return the httpHeaderFields.
     */
    public Map<String, String> getHttpHeaderFields() {
        // Returns the live map, so changes made by the caller alter this request's headers.
        return this.httpHeaderFields;
    }

    /**
     * @param httpHeaderFields the httpHeaderFields to set.
     */
    public void setHttpHeaderFields(final Map<String, String> httpHeaderFields) {
        // Keeps the given map itself, and later header writes go into it. Passing null makes
        // setHTTPHeaderField throw NullPointerException.
        this.httpHeaderFields = httpHeaderFields;
    }


    /**
     * Sets the http-body.
     *
     * @param httpBody the http-body.
     */
    public void setHTTPBody(final NSMutableData httpBody) {
        this.httpBody = httpBody;
    }

    public NSMutableData getHTTPBody() {
        return this.httpBody;
    }

    /**
     * @return the cachePolicy.
     */
    public NSURLRequestCachePolicy cachePolicy() {
        return this.cachePolicy;
    }

    /**
     * @param cachePolicy the cachePolicy to set.
     */
    public void setCachePolicy(final NSURLRequestCachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
    }
}
