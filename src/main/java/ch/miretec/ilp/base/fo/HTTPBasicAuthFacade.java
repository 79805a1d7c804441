/*
 * Drives a form-based login for a web view. Credentials are POSTed as a URL-encoded form to the
 * login URL, and the response cookies go into the shared cookie store. Success is decided either
 * by a named cookie or by a text in the response body. Login state is kept as two timestamps:
 * lastLoginStart marks a login in flight for up to maxLoginDurationSecs, and lastRequest keeps the
 * session valid for expirationTimeMinutes and is refreshed by each finished page load. Page loads
 * check the network, log in again when the session has lapsed, copy the host's cookies into the
 * web view and load the page, while a failed load logs out and retries the login, bounded by
 * retryLoginCount against MAX_LOGIN_RETRY.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class HTTPBasicAuthFacade {

	private String				username;
	private String				password;
	private String				usernameParam;
	private String				passwordParam;
	/**
	 * Raw extra form fields in key=value&key=value form, appended after the password without
	 * form-encoding.
	 */
	protected String			additionalParam;
	private URL					loginURL;
	protected URL				logoutURL;

	/**
	 * Session lifetime in minutes, counted from lastRequest by isLoggedIn.
	 */
	protected int				expirationTimeMinutes;
	/**
	 * Non-null only while a login is in flight; set by didLoginStart and cleared by the success,
	 * failure, logout and credentials-changed callbacks.
	 */
	protected Date				lastLoginStart;
	/**
	 * Time of the last successful login or finished page load; null means logged out.
	 */
	protected Date				lastRequest;

	protected UIWebView			webView;

	private URL					noConnectionURL;

	private String				notConnectedMessage;
	private String				invalidUserMessage;
	private String				noUserMessage;
	private String				technicalErrorMessage;
	private String				successfulLoginText;
	/**
	 * Name of the cookie whose presence for the login host counts as a successful login.
	 */
	protected String			succesfulLoginCookie;

	/**
	 * How long a started login counts as ongoing, and how many one-second waits isLoginRequired
	 * makes; the constructor sets it to 10.
	 */
	protected int				maxLoginDurationSecs;

	/**
	 * Relogins allowed after a failed page load; with 1, a second consecutive failure shows the
	 * no-connection page.
	 */
	public static int			MAX_LOGIN_RETRY	= 1;

	/**
	 * Reset to 0 on network loss, missing credentials, an issued load and a finished load; raised
	 * by one on each successful relogin.
	 */
	protected int				retryLoginCount;

	private static ILogger		logger			= ILPLogManager.getLogger(HTTPBasicAuthFacade.class);
	/**
	 * Set by didLoginFailed and cleared by success, logout and credential change.
	 */
	protected boolean			loginFailed;

	public static HTTPBasicAuthFacade facadeWithWebView_expirationTime(UIWebView webView, int expirationTimeMinutes) {
		return new HTTPBasicAuthFacade(webView, expirationTimeMinutes);
	}

	public HTTPBasicAuthFacade(UIWebView webView, int expirationTimeMinutes) {
		super();
		this.webView = webView;
		this.expirationTimeMinutes = expirationTimeMinutes;
		this.maxLoginDurationSecs = 10;
	}

	public void showIdentificationError() {
		ILPBaseRegistry.instance().getViewHelper().displayWarningCode(this.getInvalidUserMessage());
	}

	public void showTechnicalError() {
		ILPBaseRegistry.instance().getViewHelper().displayWarningCode(this.getTechnicalErrorMessage());
	}

	public URL hostnameURL()
			throws MalformedURLException
	{
		URL url = getLoginURL();
		if (url != null) {
			return new URL(String.format(Locale.ENGLISH, "%s://%s/", url.getProtocol(), url.getHost()));
		}
		return null;
	}

	public void didLoginStart() {
		this.lastLoginStart = new Date();
	}

	public void didLoginFailed() {
		this.loginFailed = true;
		this.lastRequest = null;
		this.lastLoginStart = null;

	}

	public void didLoginSuccess() {
		this.lastRequest = new Date();
		this.lastLoginStart = null;
		this.loginFailed = false;
	}

	public void didLogout() {
		this.loginFailed = false;
		this.lastRequest = null;
		this.lastLoginStart = null;
	}

	public void didCredentialsChanged() {
		this.loginFailed = false;
		this.lastRequest = null;
		this.lastLoginStart = null;
	}

	public void didRequest() {
		this.lastRequest = new Date();
	}

	/**
	 * Blocks while another login is in flight, polling once a second for at most
	 * maxLoginDurationSecs rounds, then reports whether the session has lapsed. The wait ends
	 * early when the other login finishes, so the caller sees its result instead of starting a
	 * second login.
	 */
	public boolean isLoginRequired() {
		if (isLoginOngoing()) {
			int current = this.maxLoginDurationSecs;
			while (isLoginOngoing() && (current > 0)) {
				logger.info("Waiting for current login to be finished");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				current--;
			}
		}
		boolean result = !isLoggedIn();
		return result;
	}

	/**
	 * Returns isLoggedIn() after evaluating the response. A null or empty username or password
	 * shows the identification error. loginIfRequired checks this first.
	 */
	public boolean login() {
		logger.info(String.format(Locale.ENGLISH, "HTTPBasicAuthFacade Login for %s", StringHelper.removeURLParams(getLoginURL())));
		if (!UIDevice.currentDevice().networkAvailable(false)) {
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode(this.getNotConnectedMessage());
			this.retryLoginCount = 0;
			logger.info("Could not login, no network connection available");
			return false;
		}

		// Remembers whether the activity indicator was already on, so it is switched off below
		// only if this call switched it on.
		boolean networkActivity = UIApplication.sharedApplication().isNetworkActivityIndicatorVisible();
		if (!networkActivity) {
			UIApplication.sharedApplication().setNetworkActivityIndicatorVisible(true);
		}
		if ((this.username != null) && (this.password != null) && (this.username.length() != 0) && (this.password.length() != 0)) {
			// Marks the login as in flight so concurrent isLoginRequired callers wait for it.
			didLoginStart();
			NSURLRequest loginRequest = NSURLRequest.requestWithURL(getLoginURL());
			loginRequest.setHTTPMethod("POST");

			URL hostnameURL = null;
			try {
				hostnameURL = hostnameURL();
				// Only the first stored cookie for the host is sent with the POST; a failure here
				// is logged and the login goes on without it.
				List<HttpCookie> cookiesForHostStrings = NSHTTPCookieStorage.sharedHTTPCookieStorage().getCookiesForURL(hostnameURL);
				if (cookiesForHostStrings.size() > 0) {
					loginRequest.getHttpHeaderFields().put("Cookie", cookiesForHostStrings.get(0).toString());
				}
			} catch (Exception e) {
				logger.warn("Could not set cookie for lms login, reason: " + e);
			}
			loginRequest.setValue_forHTTPHeaderField("application/x-www-form-urlencoded", "content-type");
			// The body is user=...&pass=... with an optional &additionalParam. Values are form-encoded.
			// The whole body then has HTML entities unescaped, so "&amp;" becomes "&".
			String dataString = String.format(Locale.ENGLISH, "%s=%s&%s=%s%s", getUsernameParam(), formEncode(this.username), getPasswordParam(), formEncode(this.password),
					this.additionalParam != null ? String.format(Locale.ENGLISH, "&%s", this.additionalParam) : "");
			dataString = StringEscapeUtils.unescapeHtml4(dataString);
			byte[] data = dataString.getBytes();
			NSMutableData payload = NSMutableData.dataWithBytes(data);
			loginRequest.setHTTPBody(payload);
			NSErrorHolder loginErrorHolder = new NSErrorHolder();
			NSURLResponseHolder loginResponseHolder = new NSURLResponseHolder();
			// Blocks the calling thread until the POST completes; the response and the error come
			// back through the two holders.
			NSMutableData loginData = NSURLConnection.sendSynchronousRequest(loginRequest, loginResponseHolder, loginErrorHolder, true, false);
			NSHTTPURLResponse loginResponse = loginResponseHolder.getUrlResponse();
			if (loginResponse != null) {
				// Stores the Set-Cookie headers under the host URL so the success check and later
				// loads find the session cookie.
				NSHTTPCookieStorage.sharedHTTPCookieStorage().setResponseHeaders_forURL(loginResponse.allHeaderFields(), hostnameURL);
			}
			// A transport error counts as a failed login without inspecting the response.
			if (loginErrorHolder.error == null) {
				this.evaluateLoginResponse_data(loginResponse, loginData);
			} else {
				this.didLoginFailed();
				this.showIdentificationError();
			}
			if (!networkActivity) {
				UIApplication.sharedApplication().setNetworkActivityIndicatorVisible(false);
			}
			// Runs after the success check, so a 301, 302 or 303 redirect is loaded whether or not
			// the login counted as successful.
			if ((loginResponse != null) && ((loginResponse.getStatusCode() == 301) || (loginResponse.getStatusCode() == 302) || (loginResponse.getStatusCode() == 303))) {
				// load the redirect target in the web view, passing the session cookie along
				List<String> strings = loginResponse.allHeaderFields().get("Location");
				if ((strings != null) && (!strings.isEmpty())) {
					String redirectUrl = strings.get(0);
					if (redirectUrl != null) {
						try {
							NSURLRequest request = new NSURLRequest(redirectUrl);
							List<HttpCookie> cookiesForHostStrings = NSHTTPCookieStorage.sharedHTTPCookieStorage().getCookiesForURL(hostnameURL);
							if (cookiesForHostStrings.size() > 0) {
								request.getHttpHeaderFields().put("Cookie", cookiesForHostStrings.get(0).toString());
								this.webView.setCookie(cookiesForHostStrings.get(0).toString(), hostnameURL.toExternalForm());
							}
							this.webView.loadRequest(request);
						} catch (Exception e) {
							logger.warn("Could not load new location " + redirectUrl + ", reason: " + e);
						}
					}
				}

			}
			// Reports the state left by evaluateLoginResponse_data or didLoginFailed, not the HTTP
			// status.
			return this.isLoggedIn();
		} else {
			// Missing credentials also log out, which clears the session timestamps and calls the
			// logout URL if one is set.
			showIdentificationError();
			this.retryLoginCount = 0;
			logout();
			return false;
		}
	}

	/**
	 * URL-encodes as UTF-8 with spaces as '+', e.g. "a b&c" becomes "a+b%26c". Java requires every
	 * runtime to support UTF-8, so the raw-value fallback is not reached in practice.
	 */
	private static String formEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * True while less than maxLoginDurationSecs have passed since lastLoginStart; a login started
	 * at t stops counting as ongoing at t+10000 ms with 10 seconds, even if its request still
	 * runs.
	 */
	public boolean isLoginOngoing() {
		if (this.lastLoginStart == null) {
			return false;
		}
		long timeout = this.lastLoginStart.getTime() + (this.maxLoginDurationSecs * 1000);
		if (timeout > (new Date()).getTime()) {
			return true;
		}
		return false;
	}

	/**
	 * True while lastRequest is younger than expirationTimeMinutes; with 30 minutes the window is
	 * 30*60*1000 = 1,800,000 ms, and each finished load slides it forward.
	 */
	public boolean isLoggedIn() {
		if (this.lastRequest == null) {
			return false;
		}
		long timeout = this.lastRequest.getTime() + (this.expirationTimeMinutes * 60 * 1000);
		if (timeout > (new Date()).getTime()) {
			return true;
		}
		return false;
	}

	/**
	 * Tries two success tests in order: a cookie named succesfulLoginCookie stored for the host,
	 * then successfulLoginText inside the string form of the response data. With null data neither
	 * test runs, and any result other than success marks the login failed and shows the
	 * identification error.
	 */
	public void evaluateLoginResponse_data(NSHTTPURLResponse loginResponse, NSMutableData loginData) {

		// check for invalid user or password
		if (loginData != null) {
			logger.debug(String.format(Locale.ENGLISH, "Response headerfields: %s", loginResponse.allHeaderFields()));
			try {
				List<HttpCookie> cookies = NSHTTPCookieStorage.sharedHTTPCookieStorage().getCookiesForURL(hostnameURL());
				if (cookies.size() > 0) {
					for (HttpCookie httpCookie : cookies) {
						if (httpCookie.getName().equals(this.succesfulLoginCookie)) {
							logger.info(String.format(Locale.ENGLISH, "Logged into %s", StringHelper.removeURLParams(getLoginURL())));
							this.didLoginSuccess();
							break;
						}
					}
				}

			} catch (Exception e) {
				logger.error("Could not evaluate cookies for login", e);
			}

			if (!this.isLoggedIn()) {
				String result = loginData.toString();
				if ((this.getSuccessfulLoginText() != null) && result.contains(this.getSuccessfulLoginText())) {
					this.didLoginSuccess();
				}
			}
		}
		if (!this.isLoggedIn()) {
			this.didLoginFailed();
			logger.info(String.format(Locale.ENGLISH, "Could not log into %s", StringHelper.removeURLParams(getLoginURL())));
			this.showIdentificationError();
		}
	}

	/**
	 * Unlike login(), missing credentials show the no-user message through displayWarning and do
	 * not log out. A still-valid session returns true without a request.
	 */
	public boolean loginIfRequired() {
		if ((getUsername() == null) || (getUsername().length() == 0) || (getPassword() == null) || (getPassword().length() == 0)) {
			ILPBaseRegistry.instance().getViewHelper().displayWarning(this.getNoUserMessage());
			logger.info("Could not login, no user or password");
			return false;
		}
		if (!isLoggedIn()) {
			return login();
		}
		return true;
	}

	/**
	 * Calls the logout URL synchronously when one is set, ignoring its response and error, then
	 * clears the local session state; this method removes no cookies from the shared store.
	 */
	public void logout() {
		logger.info(String.format(Locale.ENGLISH, "Logout from %s", StringHelper.removeURLParams(getLoginURL())));
		if (this.logoutURL != null) {
			NSURLRequest req = NSURLRequest.requestWithURL(this.logoutURL);
			NSErrorHolder errorHolder = new NSErrorHolder();
			NSURLResponseHolder responseHolder = new NSURLResponseHolder();
			NSURLConnection.sendSynchronousRequest(req, responseHolder, errorHolder, true);
		}
		didLogout();

	}

	public void logoutIfRequired() {
		if (isLoggedIn()) {
			logout();
		}
	}

	public void loadURL(URL url, boolean expectsValidResult) {
		loadURL_usingWebView(url, this.webView, expectsValidResult);
	}

	/**
	 * When a needed relogin fails, the no-connection page and a technical error are shown. With
	 * expectsValidResult false the method stops there; with true it still copies cookies and loads
	 * url. The counter raised by a successful relogin is set back to 0 once the load is issued.
	 */
	public void loadURL_usingWebView(URL url, UIWebView webView, boolean expectsValidResult) {
		if (!UIDevice.currentDevice().networkAvailable(false)) {
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode(this.getNotConnectedMessage());
			this.retryLoginCount = 0;
			return;
		}
		if (this.isLoginRequired()) {
			boolean relog = this.login();
			if (relog) {
				this.retryLoginCount++;
			} else {
				logger.warn("Could not relog, presenting error");
				webView.setUrl(this.getNoConnectionURL().toString());
				this.showTechnicalError();
				if (!expectsValidResult) {
					return;
				}
			}
		}

		try {
			List<HttpCookie> cookiesForHostStrings = NSHTTPCookieStorage.sharedHTTPCookieStorage().getCookiesForURL(hostnameURL());
			for (HttpCookie cookie : cookiesForHostStrings) {
				// Adds explicit path and domain attributes to each cookie, e.g.
				// SID=x;path=/;domain=host.example; so the web view scopes it like the stored
				// cookie.
				String cookieString = cookie.toString() + ";path=" + cookie.getPath() + ";domain=" + cookie.getDomain() + ";";
				if (webView.setCookie(cookieString, hostnameURL().toString())) {
					logger.debug("Setting cookie: " + cookieString + " for url: " + hostnameURL().toString());
				} else {
					logger.warn("Could not set cookie: " + cookieString + " for url: " + hostnameURL().toString());
				}
			}
		} catch (Exception e) {
			logger.error("Could not get cookies", e);
		}

		webView.setUrl(url.toString());
		this.retryLoginCount = 0;
	}

	/**
	 * Each finished load extends the session window and clears the retry counter.
	 */
	public void webViewDidFinishLoad(UIWebView webView) {
		this.didRequest();
		this.retryLoginCount = 0;
	}

	/**
	 * Treats any load failure as a lost session. It logs out, then either shows the no-connection
	 * page, when offline or when retryLoginCount has reached MAX_LOGIN_RETRY, or logs in again and
	 * reloads the failed URL. With MAX_LOGIN_RETRY at 1, the first failure retries once, and a
	 * failure of that reload shows the no-connection page.
	 */
	public void webView_didFailLoadWithError(UIWebView webView, NSError error) {
		logger.warn(String.format(Locale.ENGLISH, "Failed download %s with error; %s, relogging", webView.getUrl(), error));
		this.logout();
		if (!UIDevice.currentDevice().networkAvailable(false) || (this.retryLoginCount >= MAX_LOGIN_RETRY)) {
			logger.warn(String.format(Locale.ENGLISH, "Device is offline, presenting noConnectionURL"));
			this.logout();
			this.webView.setUrl(this.getNoConnectionURL().toString());
			return;
		} else {
			logger.warn(String.format(Locale.ENGLISH, "Trying to relog and invoke the request once more"));
			boolean relog = this.login();
			if (relog) {
				this.retryLoginCount++;
				try {
					URL url = new URL(webView.getUrl());
					// loadURL resets the counter to 0, so it is saved and restored here; without
					// this a failing reload would retry again and again.
					int retries = this.retryLoginCount;
					this.loadURL(url, true);
					this.retryLoginCount = retries;
				} catch (MalformedURLException e) {
				}
			} else {
				logger.warn("Could not relog, presenting error");
				this.webView.setUrl(this.getNoConnectionURL().toString());
				this.showTechnicalError();
			}
		}
	}

	/**
	 * Joins the entries as key=value pairs separated by '&' in the map's iteration order, e.g.
	 * {a=1, b=2} gives a=1&b=2, with nothing encoded. Needs at least one entry: with an empty map,
	 * substring(0, -1) throws.
	 */
	public void setAdditionalParamsFromMap(Map<String, String> additionalParams) {
		String paramString = "";
		Iterator<String> iterator = additionalParams.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = additionalParams.get(key);
			paramString += String.format(Locale.ENGLISH, "%s=%s&", key, value);
		}
		this.setAdditionalParam(paramString.substring(0, paramString.length() - 1));
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsernameParam() {
		return this.usernameParam;
	}

	public void setUsernameParam(String usernameParam) {
		this.usernameParam = usernameParam;
	}

	public String getPasswordParam() {
		return this.passwordParam;
	}

	public void setPasswordParam(String passwordParam) {
		this.passwordParam = passwordParam;
	}

	public URL getLoginURL() {
		return this.loginURL;
	}

	public void setLoginURL(URL loginURL) {
		this.loginURL = loginURL;
	}

	public void setLogoutURL(URL logoutURL) {
		this.logoutURL = logoutURL;
	}

	public String getAdditionalParam() {
		return this.additionalParam;
	}

	public void setAdditionalParam(String additionalParam) {
		this.additionalParam = additionalParam;
	}

	public URL getNoConnectionURL() {
		return this.noConnectionURL;
	}

	public void setNoConnectionURL(URL noConnectionURL) {
		this.noConnectionURL = noConnectionURL;
	}

	public String getNotConnectedMessage() {
		return this.notConnectedMessage;
	}

	public void setNotConnectedMessage(String notConnectedMessage) {
		this.notConnectedMessage = notConnectedMessage;
	}

	public String getInvalidUserMessage() {
		return this.invalidUserMessage;
	}

	public void setInvalidUserMessage(String invalidUserMessage) {
		this.invalidUserMessage = invalidUserMessage;
	}

	public String getNoUserMessage() {
		return this.noUserMessage;
	}

	public void setNoUserMessage(String noUserMessage) {
		this.noUserMessage = noUserMessage;
	}

	public String getTechnicalErrorMessage() {
		return this.technicalErrorMessage;
	}

	public void setTechnicalErrorMessage(String technicalErrorMessage) {
		this.technicalErrorMessage = technicalErrorMessage;
	}

	public String getSuccessfulLoginText() {
		return this.successfulLoginText;
	}

	public void setSuccessfulLoginText(String successfulLoginText) {
		this.successfulLoginText = successfulLoginText;
	}

	public String getSuccesfulLoginCookie() {
		return this.succesfulLoginCookie;
	}

	public void setSuccesfulLoginCookie(String succesfulLoginCookie) {
		this.succesfulLoginCookie = succesfulLoginCookie;
	}

	public UIWebView getWebView() {
		return this.webView;
	}

	public void setWebView(UIWebView webView) {
		this.webView = webView;
	}
}
