/*
 * Keeps an OpenID Connect login session for the current profile: the ID token, refresh token,
 * subject and expiry. It loads them from the profile store, renews them with a refresh-token grant
 * against the configured token endpoint, and writes them back while persistence is on. initialize
 * must run before any refresh so that the endpoint and client credentials are set. tokenLogin,
 * ensureAuthentication, loadTokensFromStore and the periodic task all lead into the synchronized
 * refreshToken. refreshToken passes a successful response to setTokens, which checks the subject
 * and expiry before storing. Subclasses supply the interactive login and the redirect URL.
 */
package ch.miretec.ilp.book.ia;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.ProxyConfigurator;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.token.OIDCTokens;
import com.squareup.okhttp.Credentials;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public abstract class IAAuthenticationService
{
	private static ILogger logger = ILPLogManager.getLogger(IAAuthenticationService.class);
	private static final String TOKEN_REFRESH_FAILED = "TOKEN_REFRESH_FAILED";

	/**
	 * Session state shared by every method. isAuthenticated counts a session only when
	 * expirationDate, idToken and refreshToken are all non-null. resetTokens sets all four fields
	 * to null.
	 */
	private String subject = "";
	private String idToken = "";
	private String refreshToken;
	private Date expirationDate;

	// OpenID parameters
	protected final String scope = "openid offline_access";

	/**
	 * Filled from the base registry by initialize. refreshToken builds its request from
	 * tokenEndpoint, clientId and clientSecret, and returns false early when either credential is
	 * null.
	 */
	protected String authEndpoint;
	protected String tokenEndpoint;
	protected String registrationEndpoint;

	protected String clientId = "";
	protected String clientSecret = "";
	protected JSONObject jsonMetaData;
	protected State state;

	/**
	 * persistAuthenticationInKeystore and setTokens check this flag before writing to the profile
	 * store.
	 */
	protected boolean persistsTokens = true;

	/**
	 * Each startPeriodicallyRefresh call creates a new executor and stores it here, and
	 * stopPeriodicallyRefresh shuts down whichever executor is stored at that moment.
	 */
	ScheduledExecutorService exec;

	/**
	 * Callback for the outcome of a login; a failure carries the result that describes it.
	 */
	public interface OnLoginResult
	{
		void onLoginFailed(IAAbstractResult loginResult);

		void onLoginSuccessful();
	}

	/**
	 * Looked up on every call, so after a profile switch all later loads and stores go to the new
	 * profile.
	 */
	private ILPProfile currentProfile()
	{
		return ILPProfileManager.instance().getCurrentProfile();
	}

	public IAAuthenticationService()
	{

	}

	/**
	 * handleAutoLogin calls this with a null map as its fallback when token login fails.
	 */
	public abstract void userLogin(Map<String, String> redirectParameter) throws Exception;

	/**
	 * Must run before refreshToken, because new URI(tokenEndpoint) throws on a null endpoint and
	 * the refresh then ends as false. The credentials start as empty strings and take whatever the
	 * registry yields here.
	 */
	public void initialize()
	{
		authEndpoint = ILPBaseRegistry.instance().getAuaAuthUrl();
		tokenEndpoint = ILPBaseRegistry.instance().getAuaTokenUrl();
		registrationEndpoint = ILPBaseRegistry.instance().getAuaRegUrl();
		clientId = ILPBaseRegistry.instance().getAuaClientId();
		clientSecret = ILPBaseRegistry.instance().getAuaClientSecret();
	}

	public void loadConfigurations()
	{
		loadTokensFromStore();
	}

	public boolean tokenLogin()
	{
		// ensureAuthentication has already tried one refresh if the token was expired, so the
		// branch below is a second attempt.
		if (ensureAuthentication())
		{
			return true;
		}

		logger.warn("User is not logged in with profile: " + ILPProfileManager.instance().getCurrentProfile());
		// This reads the field; the call inside is the method of the same name.
		if (refreshToken != null)
		{
			logger.info("Trying to login with refresh token");
			try
			{
				return refreshToken();
			}
			catch (final Exception exception)
			{
				logger.error("Login with refresh token failed, reason: " + exception);
				return false;
			}
		}

		logger.error("No refresh token found, user must login via browser first");
		return false;
	}

	/**
	 * Loads the tokens and the subject of the current profile and refreshes the token if it is expired.
	 */
	public void loadTokensFromStore()
	{
		// A null ID token ends the load early and leaves expirationDate at its previous value.
		idToken = currentProfile().loadIdToken();
		refreshToken = currentProfile().loadRefreshToken();
		subject = currentProfile().loadSubject();

		if (idToken == null)
		{
			logger.info("No ID token stored, user is not logged in");
			return;
		}
		try
		{
			// Expiry comes from the JWT exp claim as parsed; the signature is not checked here. An
			// expired token starts a refresh, and a failed refresh is only logged.
			expirationDate = JWTParser.parse(idToken).getJWTClaimsSet().getExpirationTime();
			if (expirationDate.before(new Date()))
			{
				logger.warn("Id token from key keychain is expired");
				refreshToken();
			}
			else
			{
				logger.info("Load tokens from keychain successfully, id token will expire on: " + expirationDate.toString());
			}
		}
		catch (final ParseException exception)
		{
			logger.error("Could not load JWT token, reason: ", exception);
		}
	}

	/**
	 * Try to refresh IAAuthenticationService token. This method is executed synchron and takes a few
	 * seconds
	 * 
	 * @return true if token was successfully refreshed, false otherwise
	 */

	protected synchronized boolean refreshToken()
	{
		// Synchronized, so the periodic task and foreground callers can't send overlapping grants
		// with the same refresh token on one instance. Every failure path, including thrown
		// exceptions, reaches the final return false; only a success response returns true.
		try
		{
			// Get refresh token
			if (getRefreshToken() == null)
			{
				logger.error("Could not refresh token, reason: No refresh token found");
				return false;
			}

			// check if network is available
			if (!UIDevice.currentDevice().networkAvailable(false))
			{
				return false;
			}

			// Create new token request
			final RefreshTokenGrant refreshTokenGrant = new RefreshTokenGrant(new RefreshToken(getRefreshToken()));

			if (clientId == null)
			{
				logger.error("Could not refresh token, reason: client id is null");
				return false;
			}

			final ClientID clientID = new ClientID(clientId);

			if (clientSecret == null)
			{
				logger.error("Could not refresh token, reason: client secret is null");
				return false;
			}

			// ClientSecretBasic sends the client id and secret in an HTTP Basic Authorization
			// header.
			final ClientSecretBasic clientSecretBasic = new ClientSecretBasic(clientID, new Secret(clientSecret));

			final Scope tokenScope = new Scope(scope);

			final TokenRequest tokenRequest = new TokenRequest(new URI(tokenEndpoint), clientSecretBasic, refreshTokenGrant, tokenScope);

			// Send the token request to the server and obtain the
			// response
			final HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
			// A five-second connect limit and a five-second read limit bound how long this call
			// can hold the lock.
			httpRequest.setConnectTimeout(5000);
			httpRequest.setReadTimeout(5000);

			// Configure the proxy if defined
			configureProxy(httpRequest);

			final HTTPResponse httpResponse = httpRequest.send();
			// The OIDC parser yields either a success response that carries an ID token or an
			// error response.
			final TokenResponse tokenResponse = OIDCTokenResponseParser.parse(httpResponse);

			if (tokenResponse.indicatesSuccess())
			{
				// Extract the ID token
				final OIDCTokenResponse successResponse = (OIDCTokenResponse) tokenResponse.toSuccessResponse();
				// When the server returns no new refresh token, the current one is kept. setTokens
				// may throw for a different subject or an already expired token; the outer catch
				// then returns false with the old fields unchanged.
				final OIDCTokens oidcTokens = successResponse.getOIDCTokens();

				// Set new access tokens
				setTokens(oidcTokens.getIDTokenString(), oidcTokens.getRefreshToken() != null ? oidcTokens.getRefreshToken().getValue() : getRefreshToken());

				return true;
			}
			else
			{
				final TokenErrorResponse errorResponse = tokenResponse.toErrorResponse();

				if (errorResponse.getErrorObject() != null)
				{
					logger.error("Could not refresh token, reason: " + errorResponse.getErrorObject().getDescription()
					        + " jsonObject: " + errorResponse.getErrorObject().toJSONObject().toJSONString());

					// invalid_grant means the refresh token itself was rejected, so the session is
					// dropped. Any other error code leaves the tokens in place for a later retry.
					if ("invalid_grant".equals(errorResponse.getErrorObject().getCode()))
					{
						// when the refresh token is invalid we have to reset the tokens.
						logger.error("Resetting tokens to enforce a new login");
						resetTokens(true);
					}
				}

			}
		}
		catch (final Exception exception)
		{
			logger.error("Could not refresh token, reason: " + exception);
		}
		return false;
	}

	/**
	 * Reset all fields and delete keychain items
	 */
	public void resetTokens(boolean alsoFromKeychain)
	{
		// The fields are cleared whatever the flag says. Stored copies are deleted only when asked
		// and when the initial profile is not active.
		idToken = null;
		refreshToken = null;
		expirationDate = null;
		subject = null;
		logger.info("Tokens reset");
		if (alsoFromKeychain && !ILPProfileManager.isInitialProfileActive())
		{
			ILPProfileManager.instance().getCurrentProfile().deleteTokensFromStore();
			logger.info("User tokens deleted from store of profile: " + ILPProfileManager.instance().getCurrentProfile());
		}
	}

	/**
	 * Set new tokens and stores them in the keychain
	 */

	protected void setTokens(String idTokenString, String refreshTokenString) throws Exception
	{
		// Both tokens must be non-blank; otherwise a SystemException is thrown before any state
		// changes.
		if (StringUtils.isBlank(refreshTokenString) || StringUtils.isBlank(idTokenString))
		{
			logger.error("ID token or refresh token not set");
			throw new SystemException("ID token is empty");
		}

		try
		{
			// Parse id token and check if subject is still the same as in the current profile
			final JWT jwtToken = JWTParser.parse(idTokenString);
			final String loginSubject = jwtToken.getJWTClaimsSet().getSubject();

			// The subject check runs only when the profile already has a subject; a blank one
			// accepts any login and is filled in below. Example: profile subject "a" and token
			// subject "b" throws WrongSubjectException, and the old tokens stay.
			if (StringUtils.isNotBlank(ILPProfileManager.instance().getCurrentProfile().getSubject())
			        && !ILPProfileManager.instance().getCurrentProfile().getSubject().equals(loginSubject))
			{
				throw new WrongSubjectException("Profile: " + ILPProfileManager.instance().getCurrentProfile().getSubject()
				        + ", login: " + loginSubject);
			}
			final Date expirationDate = jwtToken.getJWTClaimsSet().getExpirationTime();
			// A token that is already expired on arrival triggers a clock check before the
			// exception is thrown.
			if (expirationDate.before(new Date()))
			{
				logger.error("Invalid JWT token, expiration date is before current date!");
				ILPBookHelper.checkClockTime();
				throw new SystemException("Invalid JWT token, expiration date is before current date!");
			}

			// The four fields change together, and only after both checks have passed.
			this.subject = loginSubject;
			this.idToken = idTokenString;
			this.refreshToken = refreshTokenString;
			this.expirationDate = expirationDate;

			// The profile's in-memory subject is always updated; the store is written only while
			// persistence is on.
			currentProfile().setSubject(subject);
			if (persistsTokens)
			{
				currentProfile().storeSubject(subject);
				currentProfile().storeIdToken(idTokenString);
				currentProfile().storeRefreshToken(refreshTokenString);
			}
		}
		catch (final ParseException exception)
		{
			logger.error("Could not parse JWT token, reason: " + exception);
			throw new SystemException("Invalid token, could not parse");
		}

	}

	public boolean isAuthenticated()
	{
		// When the registry says to skip verification, this method and ensureAuthentication both
		// report success without looking at any token.
		if (ILPBaseRegistry.instance().isSkipTokenVerification())
		{
			return true;
		}
		// Checks presence only; hasValidToken adds the expiry test.
		return (expirationDate != null && idToken != null && refreshToken != null);

	}

	public boolean ensureAuthentication()
	{
		try
		{
			if (ILPBaseRegistry.instance().isSkipTokenVerification())
			{
				return true;
			}

			// The result of refreshToken is ignored here. The second hasValidToken call decides
			// the outcome, and it also sees the null fields left by a reset after invalid_grant.
			if (!hasValidToken())
			{
				logger.warn("IA token is expired, expiration date: " + expirationDate + ", trying to refresh token");
				refreshToken();
				if (!hasValidToken())
				{
					logger.warn("Could not refresh token");
					return false;
				}
				else
				{
					logger.info("Successfully refreshed token");
				}
			}
			return true;
		}
		catch (final Exception exception)
		{
			logger.error("Could not ensure authentication", exception);
		}

		return false;
	}

	/**
	 * Checks if the currently used token is valid or expired.
	 * 
	 * @return true if the token is still valid
	 *         false if the user is not authenticated OR
	 *         the expiration date is expired
	 */
	public boolean hasValidToken()
	{
		if (!isAuthenticated())
		{
			logger.info("User is not authenticated, cannot ensure authentication");
			return false;
		}

		final Date currentDate = new Date();

		// Compares exactly, with no margin: a token that expires one second from now still counts
		// as valid.
		if (expirationDate.before(currentDate))
		{
			return false;
		}

		return true;
	}

	public void startPeriodicallyRefresh()
	{
		// Sixty minutes by default; test clusters use 2.
		int refreshIntervalMin = 60;

		if (ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_TEST)
		{
			logger.info("Detected Cluster Type TEST, override refresh time");
			refreshIntervalMin = 2;

		}

		if (ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_TEST)
		{
			logger.info("Cluster type: TEST, override token refresh interval");
			refreshIntervalMin = 2;
		}
		logger.info("Start periodically IA token refresh (every " + refreshIntervalMin + "min)");
		exec = Executors.newSingleThreadScheduledExecutor();
		// With fixed delay, the first run comes one interval after start, and each later run comes
		// one interval after the previous run ends. Example: with 60, the first refresh is at 60
		// minutes and the second is 60 minutes after the first finishes.
		exec.scheduleWithFixedDelay(new Runnable()
		{
			public void run()
			{
				// Catching every exception keeps the task scheduled, because an exception escaping
				// run would cancel all later executions.
				try
				{
					if (getRefreshToken() != null)
					{
						// check if network is available
						if (UIDevice.currentDevice().networkAvailable(false)
						        && StringUtils.isNotBlank(IAAuthenticationService.this.refreshToken))
						{
							logger.info("Periodically refreshing token");
							refreshToken();
						}
					}
				}
				catch (final Exception exception)
				{

					logger.error("Could not refresh token, reason: ", exception);
				}

			}
		}, refreshIntervalMin, refreshIntervalMin, TimeUnit.MINUTES);
	}

	public void stopPeriodicallyRefresh()
	{
		try
		{
			if (exec != null)
			{
				logger.info("Stop periodically IA token refresh");
				// shutdown lets a refresh that is already running finish and stops any future
				// runs.
				exec.shutdown();
			}
		}
		catch (final Exception exception)
		{
			logger.error("Could not stop periodically token refresh: ", exception);
		}
	}

	public void persistTokens(boolean persists)
	{
		// Switching persistence off deletes the stored tokens but keeps the in-memory session.
		// Switching it on writes the current fields back to the store.
		persistsTokens = persists;

		if (!persistsTokens)
		{
			currentProfile().deleteTokensFromStore();
		}
		else
		{
			persistAuthenticationInKeystore();
		}
	}

	public void handleAutoLogin()
	{
		// The guards run in order: initial profile, then network, then local clock against network
		// time. Any failed guard skips the login without an error.
		if (currentProfile().isInitialProfile())
		{
			logger.info("Skipping auto login, initial profile active");
			return;
		}
		if (!UIDevice.currentDevice().networkAvailable(false))
		{
			logger.info("Skipping auto login, network not available");
			return;
		}

		if (!ILPBookHelper.isLocalTimeCorresponding(false))
		{
			logger.info("Skipping auto login because the localTime does not match the networkTime.");
			return;
		}

		logger.info("Handle auto login");
		try
		{

			// On success the user and licences are updated synchronously. Otherwise the
			// interactive login is started through the service held by the book registry, which
			// need not be this instance.
			if (tokenLogin())
			{
				logger.info("User with subject " + getSubject() + " is already logged in, start updating user and licenses");
				new IAUserManager().updateUserAndLicensesSynch();
			}
			else
			{
				logger.error("Could not perform token login");
				try
				{
					if (!currentProfile().isInitialProfile())
					{
						ILPBookRegistry.instance().getAuthenticationService().userLogin(null);
					}
				}
				catch (final Exception exception)
				{
					logger.error("Could not login user. ", exception);
				}

			}

		}
		catch (final Exception exception)
		{
			logger.error("Could not auto login", exception);
		}

	}

	/**
	 * Saves the tokens and subject in the keychain.
	 */
	public void persistAuthenticationInKeystore()
	{
		// if persistence is disabled skip this action
		if (persistsTokens)
		{
			// Each value is written only when non-null, so a null field leaves the value already
			// in the store in place.
			if (idToken != null)
			{
				currentProfile().storeIdToken(idToken);
			}
			if (refreshToken != null)
			{
				currentProfile().storeRefreshToken(refreshToken);
			}
			if (subject != null)
			{
				currentProfile().storeSubject(subject);
			}
		}
		else
		{
			logger.warn("Tokens will not be stored, user will be logged out after shutdown");
		}
	}

	public String getSubject()
	{
		return subject;
	}

	public String getIdToken()
	{
		return idToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public String getSubjectFromIdToken(String idToken) throws Exception
	{
		// Parses without checking the signature; a malformed token throws ParseException to the
		// caller.
		final JWT jwtToken = JWTParser.parse(idToken);
		return jwtToken.getJWTClaimsSet().getSubject();
	}

	public abstract String getRedirectUrl();

	protected String getProviderIdentitfier()
	{
		// Returns the profile's provider only when it has exactly one, and null when it has none
		// or several.
		return ILPProfileManager.instance().getCurrentProfile().getProviders().size() == 1 ? ILPProfileManager.instance().getCurrentProfile().getProviders().get(0) : null;
	}

	public void configureProxy(HTTPRequest httpRequest)
	{
		final ProxyConfigurator proxyConfigurator = new ProxyConfigurator();

		String proxyUsername = null;
		String proxyPassword = null;
		String proxyHost = null;
		Integer proxyPort = null;
		Proxy.Type proxyType = null;

		// An HTTP proxy wins when both kinds are enabled. When neither is enabled, the request is
		// left untouched.
		if (ILPBaseSettingsHelper.instance().isUseHttpProxy())
		{
			proxyType = Proxy.Type.HTTP;
			proxyHost = ILPBaseSettingsHelper.instance().getProxyHttpHost();
			// parseInt throws NumberFormatException for a non-numeric port. That exception reaches
			// the caller, and in refreshToken it becomes a false result.
			proxyPort = Integer.parseInt(ILPBaseSettingsHelper.instance().getProxyHttpPort());

			if (ILPBaseSettingsHelper.instance().isUseHttpAuth())
			{
				proxyUsername = proxyConfigurator.getProxyHttpUsername();
				proxyPassword = proxyConfigurator.getProxyHttpPassword();
			}
		}
		else if (ILPBaseSettingsHelper.instance().isUseSOCKSProxy())
		{
			proxyType = Proxy.Type.SOCKS;
			proxyHost = ILPBaseSettingsHelper.instance().getProxySocksHost();
			proxyPort = Integer.parseInt(ILPBaseSettingsHelper.instance().getProxySocksPort());

			if (ILPBaseSettingsHelper.instance().isUseSocksAuth())
			{
				// Authenticator.setDefault replaces the authenticator for the whole JVM, not only
				// for this request.
				proxyUsername = proxyConfigurator.getProxySocksUsername();
				proxyPassword = proxyConfigurator.getProxySocksPassword();
				// the SOCKS handshake takes the credentials from the default authenticator
				java.net.Authenticator.setDefault(proxyConfigurator.new ProxyAuth(proxyUsername, proxyPassword));
			}
		}
		else
		{
			logger.info("No proxy configured for aua client.");
			return;
		}

		// The header is set only for an HTTP proxy and when both the user name and the password are
		// non-blank.
		if (proxyType == Proxy.Type.HTTP && StringUtils.isNotBlank(proxyUsername) && StringUtils.isNotBlank(proxyPassword))
		{
			// Credentials.basic encodes user:password in Base64 behind the "Basic " prefix.
			httpRequest.setHeader("Proxy-Authorization", Credentials.basic(proxyUsername, proxyPassword));
		}

		// A branch that is taken always sets the type and the port, so this case comes down to a
		// null host.
		if (proxyType == null || proxyHost == null || proxyPort == null)
		{
			logger.warn("Proxy is not configured correctly. Host: " + proxyHost + ", port: " + proxyPort
			        + ", password is set: " + StringHelper.isNotBlank(proxyPassword));
		}
		else
		{
			logger.info("Proxy configured with proxyType: " + proxyType + ", host: " + proxyHost + " and port: "
			        + proxyPort);
			// InetSocketAddress tries to resolve the host name when it is built.
			httpRequest.setProxy(new Proxy(proxyType, new InetSocketAddress(proxyHost, proxyPort)));
		}
	}

}
