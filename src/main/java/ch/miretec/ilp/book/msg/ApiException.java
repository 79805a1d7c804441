package ch.miretec.ilp.book.msg;

import java.util.List;
import java.util.Map;

/**
 * Exception carrying a numeric code and, where available, the response headers and body.
 * Constructors that do not take one of these leave it at 0 or null.
 */
@SuppressWarnings("serial")
public class ApiException extends Exception
{
	/**
	 * Constructors without a code leave this at 0, so a stored 0 can also mean no code was given.
	 */
	private int code = 0;
	private Map<String, List<String>> responseHeaders = null;
	private String responseBody = null;

	/**
	 * Constructor for ApiException.
	 */
	public ApiException()
	{
	}

	/**
	 * Constructor for ApiException.
	 * 
	 * @param message String
	 */
	public ApiException(String message)
	{
		super(message);
	}

	/**
	 * Constructor for ApiException.
	 * 
	 * @param throwable Throwable
	 */
	public ApiException(Throwable throwable)
	{
		super(throwable);
	}

	/**
	 * Constructor for ApiException.
	 * 
	 * @param code int
	 * @param msg  String
	 */
	public ApiException(int code, String msg)
	{
		super(msg);
		this.code = code;
	}

	/**
	 * Constructor for ApiException.
	 * 
	 * @param message         String
	 * @param throwable       Throwable
	 * @param code            int
	 * @param responseHeaders Map<String,List<String>>
	 * @param responseBody    String
	 */
	public ApiException(String message, Throwable throwable, int code, Map<String, List<String>> responseHeaders, String responseBody)
	{
		// Every constructor that takes headers or body ends up here, except the (code, message,
		// headers, body) form.
		super(message, throwable);
		this.code = code;
		this.responseHeaders = responseHeaders;
		this.responseBody = responseBody;
	}

	/**
	 * Constructor for ApiException.
	 * 
	 * @param message         String
	 * @param code            int
	 * @param responseHeaders Map<String,List<String>>
	 * @param responseBody    String
	 */
	public ApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody)
	{
		this(message, (Throwable) null, code, responseHeaders, responseBody);
	}

	/**
	 * Constructor for ApiException.
	 * 
	 * @param message         String
	 * @param throwable       Throwable
	 * @param code            int
	 * @param responseHeaders Map<String,List<String>>
	 */
	public ApiException(String message, Throwable throwable, int code, Map<String, List<String>> responseHeaders)
	{
		this(message, throwable, code, responseHeaders, null);
	}

	/**
	 * Constructor for ApiException.
	 * 
	 * @param code            int
	 * @param responseHeaders Map<String,List<String>>
	 * @param responseBody    String
	 */
	public ApiException(int code, Map<String, List<String>> responseHeaders, String responseBody)
	{
		// This form has no message and no cause, so getMessage() returns null.
		this((String) null, (Throwable) null, code, responseHeaders, responseBody);
	}

	/**
	 * Constructor for ApiException.
	 * 
	 * @param code            int
	 * @param message         String
	 * @param responseHeaders Map<String,List<String>>
	 * @param responseBody    String
	 */
	public ApiException(int code, String message, Map<String, List<String>> responseHeaders, String responseBody)
	{
		// Chains to (code, message), so no cause is set. Headers and body are then assigned
		// directly.
		this(code, message);
		this.responseHeaders = responseHeaders;
		this.responseBody = responseBody;
	}

	/**
	 * Gets the code.
	 * 
	 * @return the code.
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Gets the response headers.
	 * 
	 * @return the response headers.
	 */
	public Map<String, List<String>> getResponseHeaders()
	{
		// May be null. The caller's map is stored by reference, so later changes to it show
		// through here.
		return responseHeaders;
	}

	/**
	 * Gets the response body.
	 * 
	 * @return the response body.
	 */
	public String getResponseBody()
	{
		return responseBody;
	}
}
