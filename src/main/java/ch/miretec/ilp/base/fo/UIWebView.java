package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.he.WebHelper;

import java.net.URL;

/**
 * Platform-neutral contract for an embedded browser. Most operations report success as a boolean
 * instead of throwing; only evaluate and stringByEvaluatingJavaScriptFromString declare
 * SystemException.
 */
public interface UIWebView {
	/**
	 * Simplest form. The overloads below add a base URL for resources and extra parameters.
	 */
	boolean setUrl(final String urlString);

	/**
	 * 
	 * @param urlString
	 *            path to entering data
	 * @param baseUrlString
	 *            base path of resources e.g. css and js files
	 * @param parameters
	 *            e.g. ["categorystyle": "NULL", ...]
	 */
	boolean setUrl(final String urlString, String baseUrlString, final String[] parameters);

	/**
	 * 
	 * @param urlString
	 *            path to entering data
	 * @param parameters
	 *            e.g. ["categorystyle": "NULL", ...]
	 */
	boolean setUrl(final String urlString, final String[] parameters);

	boolean setText(final String text);

	boolean setText(final String htmlText, final boolean javaFxQuirk);

	void setVisible(boolean visible);

	boolean isVisible();

	boolean isActivated();

	WebHelper.UIWebViewNavigationType detectNavigationTypeUsingRequest(NSURLRequest wurlrequest);

	/**
	 * The result type is left open. UIWebViewAnnotationImpl passes a script with a return
	 * statement and casts the result to String.
	 */
	Object evaluate(String js) throws SystemException;

	/**
	 * Returns Object, so callers must cast it to the platform's own browser type.
	 */
	Object getNativeBrowser();

	/**
	 * Load HTML to the web view
	 * 
	 * @param htmlString
	 * @param baseURL
	 */
	boolean loadHTMLString_baseURL(String htmlString, URL baseURL);

	
	
	/**
	 * Load an url request
	 * 
	 * @param request
	 * @return success
	 */
	boolean loadRequest(NSURLRequest request);
	
	/**
	 * Get the UI web view size.
	 * 
	 * @return CGSize the size of the web view.
	 */
	CGSize getSize();
	
	/**
	 * Get the scroll position of the web view.
	 * 
	 * @return int representing the scroll position
	 */
	int scrollPosition();

	/**
	 * Scroll to the specified absolute scroll position.
	 * 
	 * @param scrollPosition
	 *            to set (scroll)
	 */
	void setScrollPosition(int scrollPosition);
	

	/**
	 * jump to a certain page offset inside the html page
	 * @param page	number of pages (screen heights) above the actual position
	 */
	void scrollPage(int page);
	
	/**
	 * Execute java script string, synchron but ignoring return value, suitable
	 * to single or multiline script like [script1;script2;script3;false];
	 * 
	 * @param html
	 * @return success
	 */
	boolean execute(String html);

	/**
	 * Execute java script string synchronously, return value as string, handles
	 * single but not multiline scripts. Suitable for single statements like
	 * [js]'mystring';[/js] or [js]'mystring1';[/js][js]'mystring2';[/js] or
	 * script or script code inside function
	 * [js]function(){'mystring1';'mystring2';}();[/js]. Can be used for reading
	 * browser properties or executing function. Otherwise prefer execute(String
	 * script)
	 * 
	 * @param script
	 * @return String string result of script operation
	 * @throws SystemException
	 */
	String stringByEvaluatingJavaScriptFromString(String script) throws SystemException;

	/**
	 * Clear content of a web view, loading an empty string
	 */
	void clear();

	/**
	 * Try to position at element with ID
	 * 
	 * @param id
	 *            ID of the element e.g. ni_propertychangelisteners
	 */
	void positionAtElementWithId(String id);

	/**
	 * Reload the web View content
	 */
	void refresh();

	/**
	 * Get the web view page URL
	 * 
	 * @return String Web view URL.
	 */
	String getUrl();

	/**
	 * Set a cookie.
	 * 
	 * @param key
	 * @param value
	 * @return boolean True if cookie was set without exception.
	 */
	boolean setCookie(String key, String value);

	/**
	 * Get a cookie.
	 * 
	 * @param key
	 * @param baseURL
	 * @return String containing key-value pair e.g 'name=value' or
	 *         String(0) if no cookie exists .
	 */
	String getCookie(String key, String baseURL);

	/**
	 * Dispose the web view.
	 */
	void dispose();

	/**
	 * Get whether web view is disposed.
	 * 
	 * @return boolean True if web view is disposed (not necessarily dead). False
	 *         otherwise.
	 */
	boolean isDisposed();

	/**
	 * Returns true if the document has been loaded
	 * 
	 * @return
	 */
	boolean isDocumentLoaded();

	/**
	 * Tells the page the URL its local resources and commands start with.
	 */
	void setLocalhostUrl(String localhostUrl);

	/**
	 * Stop any active task.
	 */
	void stop();

	/**
	 * Returns true if the forward button can navigate
	 * 
	 * @return
	 */
	boolean isForwardEnabled();

	/**
	 * Returns true if the back button can navigate
	 * 
	 * @return
	 */
	boolean isBackEnabled();

	/**
	 * Forward/next in web session and returns true if operation success.
	 * 
	 * @return boolean . True if navigation sucessfull.
	 */
	boolean forward();

	/**
	 * Position in the exact position on the screen
	 * 
	 * @return
	 */
	boolean isScreenPositionOnTop();

	/**
	 * Position at the very bottom of the screen
	 * 
	 * @return
	 */
	boolean isScreenPositionAtBottom();

	/**
	 * Returns the inner height of the html page
	 * 
	 * @return
	 */
	int innerHeight();

	/**
	 * Returns the inner width of the html page
	 * 
	 * @return
	 */
	int innerWidth();

	/**
	 * Get the scroll width
	 * 
	 * @return
	 */
	int getScrollWidth();
	
	/**
	 * Get the fixed layout getPageWidth
	 * 
	 * @return
	 */
	int getFixedLayoutPageWidth();
	
	/**
	 * Get the body offset width
	 * 
	 * @return
	 */
	int getBodyWidth();

	/**
	 * Get the Web view url x scroll position
	 * 
	 * @return int value representing the x scroll position. See also JS attribute documentElement.scrollLeft
	 */
	int scrollPositionX();

	/**
	 * Get the Web view url y scroll position
	 * 
	 * @return int value representing the y scroll position
	 */
	int scrollPositionY();
}
