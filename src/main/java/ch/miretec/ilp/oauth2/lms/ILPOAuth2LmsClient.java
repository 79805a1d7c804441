/*
 * Wraps a generated OAuth API client to request access tokens from a configured base URL. The
 * constructor rejects a blank URL, stores it, then calls initializeDefaultClient. That method
 * builds the ApiClient with the base path, a read timeout and two default headers, binds the
 * IaoauthPublic1Api to it and passes its HTTP client to initializeProxy. generateToken calls the
 * bound API and copies the token type, expiry and access token into an ILPOAuthLmsToken.
 */
package ch.miretec.ilp.oauth2.lms;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.oauth2.lms.ApiClient;
import ch.miretec.ilp.book.oauth2.lms.api.IaoauthPublic1Api;
import ch.miretec.ilp.book.oauth2.lms.model.GenerateTokenResponse1;

public class ILPOAuth2LmsClient extends IAAbstractClient {
	
	
	private static ILogger logger = ILPLogManager.getLogger(ILPOAuth2LmsClient.class);
	
	
	// MEMBERS
	
	private static int CONNECT_TIMEOUT_OAUTH = 10 * 1000;
	
	private ApiClient apiClient;
	private IaoauthPublic1Api oauthClient;
	
	private String oauthBaseUrl = "";
	
	
	
	// ###
	// ### CONSTRUCTORS
	// ###
	
	public ILPOAuth2LmsClient(String oauthBaseUrl) {
		if( StringHelper.isBlank(oauthBaseUrl) ) {
			throw new IllegalArgumentException("Could not set basePath of OAuth client,"
					 + " because property: eTestOAuthBaseUrl is not set.");
		}
		// The URL must be stored before initializeDefaultClient runs, because that method reads it
		// as the base path.
		this.oauthBaseUrl  = oauthBaseUrl;
		
		// Init default client
		initializeDefaultClient();
	}
	
	
	// ###
	// ### INIT
	// ###
	
	@Override
	protected void initializeDefaultClient() {
		// Basic Setup
		this.apiClient = new ApiClient();
		apiClient.setBasePath(oauthBaseUrl);
		// 10 * 1000 gives 10000 ms, and it is applied as the read timeout.
		apiClient.setReadTimeout(CONNECT_TIMEOUT_OAUTH);
		
		// ILP Header set's basic data which are required to addDefaultApiVersionHeaders();
		apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
		apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());
		
		// Instanciate client api
		this.oauthClient = new IaoauthPublic1Api();
		oauthClient.setApiClient(apiClient);
		
		// Setup proxy
		initializeProxy(apiClient.getHttpClient());
	}
	
	
	// ###
	// ### LOGIC
	// ###
	
	public ILPOAuthLmsToken generateToken(String grantType, String clientId, String clientSecret, String scope) throws ILPOAuth2LmsException {
		try {
			GenerateTokenResponse1 result = oauthClient.generateToken(grantType, clientId, clientSecret, scope);
			// Only the type and expiry are logged, so the access token does not appear in the log.
			logger.info("oauth generateToken response: tokenType: " + result.getTokenType()
					 + ", expiresIn: " + result.getExpiresIn());
			
			ILPOAuthLmsToken token = new ILPOAuthLmsToken();
			token.setTokenType(result.getTokenType());
			token.setExpiresIn(result.getExpiresIn());
			token.setAccessToken(result.getAccessToken());
			
			return token;
		} catch( Exception e ) {
			// Any failure, including a null response that fails on getTokenType, becomes an
			// ILPOAuth2LmsException. The client secret is kept out of the message.
			throw new ILPOAuth2LmsException("Could not generateToken with grantType: " + grantType
					 + ". clientId: " + clientId
					 + ". scope: " + scope, e);
		}
	}
	
	
	public void checkToken(String token) {
	}
	
}
