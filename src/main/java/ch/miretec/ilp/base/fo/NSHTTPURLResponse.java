/*
 * Holds an HTTP status code and a header map that starts empty. allHeaderFields and
 * getHttpHeaderFields return the same map object, so changes made through either are shared.
 */
package ch.miretec.ilp.base.fo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NSHTTPURLResponse extends NSURLResponse {

	/**
	 * Stays 0 until setStatusCode is called.
	 */
	private int							statusCode;
	private Map<String, List<String>>	httpHeaderFields;

	public NSHTTPURLResponse() {
		this.httpHeaderFields = new HashMap<String, List<String>>();
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public int statusCode() {
		return getStatusCode();
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Map<String, List<String>> allHeaderFields() {
		return this.httpHeaderFields;
	}
	

	public Map<String, List<String>> getHttpHeaderFields() {
		return httpHeaderFields;
	}

	public void setHttpHeaderFields(Map<String, List<String>> httpHeaderFields) {
		this.httpHeaderFields = httpHeaderFields;
	}

}
