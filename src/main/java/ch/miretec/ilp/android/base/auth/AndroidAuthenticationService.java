/*
 * Runs an OAuth authorization-code login with the AppAuth library on Android. initialize builds
 * the endpoint configuration from inherited fields, replaces the AuthorizationService, prepares a
 * default request and loads stored tokens. It must run before userLogin, which pauses
 * synchronization and opens the login page in a custom tab for a result. The hosting activity
 * hands the returned intent to handleIntent, which resumes synchronization, exchanges the code for
 * tokens, and routes the outcome either to the active wizard action or to the local portal via
 * notifyPortal.
 */
package ch.miretec.ilp.android.base.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import ch.miretec.ilp.android.base.BuildConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.ia.IAAuthenticationService;
import ch.miretec.ilp.book.ia.WrongSubjectException;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.action.ILPCreateProfileAction;
import ch.miretec.ilp.book.wizard.action.ILPLinkAccountsAction;
import ch.miretec.ilp.book.wizard.action.ILPPerformLoginAction;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class AndroidAuthenticationService extends IAAuthenticationService {

	/**
	 * Request code for startActivityForResult, so the hosting activity can tell this result apart
	 * before passing its intent on.
	 */
	public static final int RequestCode_AUTH = 84398;
	private static ILogger logger = ILPLogManager.getLogger(AndroidAuthenticationService.class.getSimpleName());
	private Activity activity;
	private AuthorizationServiceConfiguration serviceConfiguration;
	private AuthorizationService authService;
	private AuthorizationRequest authRequest;

	public AndroidAuthenticationService(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Order matters: createAuthConfig needs the service configuration built just before it, and
	 * this first request is built without extra parameters.
	 */
	public void initialize() {
		super.initialize();
		this.createServiceConfiguration();
		this.createAuthorizationService();
		this.createAuthConfig(null);
		this.loadTokensFromStore();
	}

	private void createServiceConfiguration() {
		Uri oauthAuthorizationEndpoint = Uri.parse(authEndpoint);
		Uri credencialsAuthorizationEndpoint = Uri.parse(tokenEndpoint);
		Uri registrationUri = Uri.parse(registrationEndpoint);
		this.serviceConfiguration = new AuthorizationServiceConfiguration(oauthAuthorizationEndpoint, credencialsAuthorizationEndpoint, registrationUri);
	}

	/**
	 * Always requests an authorization code with scopes openid and offline_access. A null or empty
	 * map builds a request without extra parameters. Since userLogin rebuilds only for a non-empty
	 * map, extra parameters from one login stay on the stored request for later logins that pass
	 * none.
	 */
	private void createAuthConfig(Map<String, String> additionalParameter) {
		Uri redirect = Uri.parse(this.getRedirectUrl());
		if (additionalParameter != null && additionalParameter.isEmpty() == false) {
            this.authRequest = new AuthorizationRequest.Builder(this.serviceConfiguration, this.clientId, ResponseTypeValues.CODE, redirect)
                    .setAdditionalParameters(additionalParameter).setScope("openid offline_access").build();
        } else {
            this.authRequest = new AuthorizationRequest.Builder(this.serviceConfiguration, this.clientId, ResponseTypeValues.CODE, redirect)
                    .setScope("openid offline_access").build();
        }
	}

	private void createAuthorizationService() {
		logger.info("Creating authorization service");
		AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
		builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
		// The previous service is disposed before being replaced, so it does not keep holding its
		// resources.
		if (this.authService != null) {
			this.authService.dispose();
		}
		this.authService = new AuthorizationService(this.activity, builder.build());
	}

	public void userLogin(Map<String, String> additionalParameter) throws Exception {
		logger.info("Starting userLogin");
		// Synchronization stays disabled until handleIntent runs and turns it back on.
		ILPBaseRegistry.instance().setTemporaryDisableSynchronize(true);
		if (additionalParameter != null && additionalParameter.isEmpty() == false) {
			this.createAuthConfig(additionalParameter);
		}
		Uri requestUri = this.authRequest.toUri();
		CustomTabsIntent.Builder customTabsIntentBuilder = this.authService.createCustomTabsIntentBuilder(requestUri);
		Intent authIntent = this.authService.getAuthorizationRequestIntent(this.authRequest, customTabsIntentBuilder.build());
		this.activity.startActivityForResult(authIntent, AndroidAuthenticationService.RequestCode_AUTH);
	}

	@Override
	public String getRedirectUrl() {
		// For an application named "Demo" this gives
		// "ch.miretec.ilp.android.application.demo:/oauth2redirect".
		return BuildConfig.APP_AUTH_REDIRECT_SCHEMA.replace("${appName}", ILPBaseRegistry.instance().getApplicationName().toLowerCase());
	}

	public void handleIntent(Intent intent) {
		ILPBaseRegistry.instance().setTemporaryDisableSynchronize(false);
		ILPPerformLoginAction loginAction = null;
		ILPCreateProfileAction createProfileAction = null;
		ILPLinkAccountsAction linkAccountAction = null;
		boolean isActionActive = false;
		// The active wizard action is captured now, before the asynchronous token exchange; at
		// most one of the three branches applies.
		if (ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
			isActionActive = true;
			createProfileAction = (ILPCreateProfileAction) ILPWizardActionFactory.instance().getCurrentAction();
		} else if (ILPWizardActionFactory.instance().isLoginActionActive()) {
			isActionActive = true;
			loginAction = (ILPPerformLoginAction) ILPWizardActionFactory.instance().getCurrentAction();
		} else if (ILPWizardActionFactory.instance().isLinkAccountActionActive()) {
			isActionActive = true;
			linkAccountAction = (ILPLinkAccountsAction) ILPWizardActionFactory.instance().getCurrentAction();
		}

		// With no intent nothing happens unless a wizard action is waiting, which then gets its
		// failure callback.
		if (intent == null) {
			if (isActionActive == false) {
				return;
			} else {
				this.handleFailedCallbackForAction();
				return;
			}
		}
		// AppAuth returns null from each fromIntent when the intent lacks that part. An exception
		// present means the authorization step itself failed.
		AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
		AuthorizationException ex = AuthorizationException.fromIntent(intent);
		// Shared by every outcome. Its successful and wrongSubject entries become the query of the
		// portal request, or on success go to the create-profile action.
		Map<String, Object> options = new HashMap<>();
		if (ex != null) {
			logger.error("Could not complete token request from intent, reason: " + ex.errorDescription);
			options.put("successful", false);
			options.put("wrongSubject", false);
			if (isActionActive == true) {
				this.handleFailedCallbackForAction();
			} else {
				this.notifyPortal("finalizeLogin", options);
			}
			return;
		}
		// TRADE AUTH_ID FOR THE ACCESS_TOKEN
		try {
			// A null response throws here and lands in the outer catch, which reports failure like
			// any other error.
			TokenRequest tokenExchangeRequest = resp.createTokenExchangeRequest();
			// Final copies are needed because the anonymous callback may only capture effectively
			// final locals, and the originals are reassigned above.
			final boolean finalIsActionActive = isActionActive;
			final ILPCreateProfileAction finalCreateProfileAction = createProfileAction;
			final ILPPerformLoginAction finalLoginAction = loginAction;
			// The callback runs later, when the token request finishes, so failures inside it are
			// handled here, not by the outer catch.
			AuthorizationService.TokenResponseCallback responseCallback = new AuthorizationService.TokenResponseCallback() {
				@Override
				public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
					if (ex != null) {
						logger.error("Could not complete token request, reason: " + ex.errorDescription);
						options.put("successful", false);
						options.put("wrongSubject", false);
						if (finalIsActionActive == true) {
							AndroidAuthenticationService.this.handleFailedCallbackForAction();
						} else {
							AndroidAuthenticationService.this.notifyPortal("finalizeLogin", options);
						}
					} else {
						logger.info("received id token");
						try {
							// While a link-account flow runs, tokens are not stored. Instead, the
							// new id token and the subject read from it go to the portal's
							// performLinkAccounts command.
							if (ILPProfileManager.instance().getCurrentProfile().getProfileState() == ILPProfileManager.ProfileState.PROFILE_STATE_RUNNING_LINK_ACCOUNT
									|| ILPProfileManager.instance().getCurrentProfile().getProfileState() == ILPProfileManager.ProfileState.PROFILE_STATE_CREATING_LINK_ACCOUNT) {
								IAAuthenticationService authenticationService = ILPBookRegistry.instance().getAuthenticationService();
								String idToken = response.idToken;
								String oldSubject = authenticationService.getSubjectFromIdToken(idToken);
								options.put("idToken", idToken);
								options.put("oldSubject", oldSubject);
								AndroidAuthenticationService.this.notifyPortal("performLinkAccounts", options);
							} else {
								// Otherwise the tokens are stored. Then the captured
								// create-profile action gets the options, a login action gets a
								// plain success call, and with neither the portal gets
								// finalizeLogin.
								AndroidAuthenticationService.this.setTokens(response.idToken, response.refreshToken);
								options.put("successful", true);
								options.put("wrongSubject", false);
								if (finalCreateProfileAction != null) {
									finalCreateProfileAction.handleSuccessLoginCallback(options);
								} else if (finalLoginAction != null) {
									finalLoginAction.handleSuccessLoginCallback();
								} else {
									AndroidAuthenticationService.this.notifyPortal("finalizeLogin", options);
								}
							}
						} catch (WrongSubjectException e) {
							logger.warn("Subject does not match the profiles subject: " + e);
							options.put("successful", false);
							options.put("wrongSubject", true);
							if (finalIsActionActive == true) {
								AndroidAuthenticationService.this.handleFailedCallbackForAction();
							} else {
								AndroidAuthenticationService.this.notifyPortal("finalizeLogin", options);
							}
						} catch (Exception e) {
							logger.error("Could not set tokens, reason: ", e);
							options.put("successful", false);
							options.put("wrongSubject", false);
							if (finalIsActionActive == true) {
								AndroidAuthenticationService.this.handleFailedCallbackForAction();
							} else {
								AndroidAuthenticationService.this.notifyPortal("finalizeLogin", options);
							}
						}
					}
				}
			};
			// The client secret is sent with HTTP Basic authentication on the token request.
			ClientSecretBasic secret = new ClientSecretBasic(this.clientSecret);
			this.authService.performTokenRequest(tokenExchangeRequest, secret, responseCallback);
		} catch (Exception e) {
			logger.error("Could not authenticate user. reason: ", e);
			options.put("successful", false);
			options.put("wrongSubject", false);
			if (isActionActive == true) {
				this.handleFailedCallbackForAction();
			} else {
				this.notifyPortal("finalizeLogin", options);
			}
		}
	}

	/**
	 * Looks up the active action again at call time instead of using a captured one; if no action
	 * is active, nothing is called.
	 */
	private void handleFailedCallbackForAction() {
		if (ILPWizardActionFactory.instance().isCreateProfileActionActive()) {
			ILPCreateProfileAction action = (ILPCreateProfileAction) ILPWizardActionFactory.instance().getCurrentAction();
			action.handleFailedCallback();
		} else if (ILPWizardActionFactory.instance().isLoginActionActive()) {
			ILPPerformLoginAction action = (ILPPerformLoginAction) ILPWizardActionFactory.instance().getCurrentAction();
			action.handleFailedCallback();
		} else if (ILPWizardActionFactory.instance().isLinkAccountActionActive()) {
			ILPLinkAccountsAction action = (ILPLinkAccountsAction) ILPWizardActionFactory.instance().getCurrentAction();
			action.handleFailedCallback();
		}
	}

	/**
	 * Runs on the UI thread because it navigates the view. For command finalizeLogin it requests
	 * the local portal path portalV2/login/finalizeLogin followed by the query string built from
	 * options. A malformed URL is only logged.
	 */
	private void notifyPortal(final String command, final Map<String, Object> options) {
		this.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					String queryString = StringHelper.createQueryString(options);
					String targetUrlString = StringHelper.stringByAppendingPathComponent(ILPBaseTypes.localhostUrlString(), "portalV2/login/" + command + queryString);
					NSURLRequest request = NSURLRequest.requestWithURL(new URL(targetUrlString));
					ILPViewRegistry.instance().getViewMediator().navigateToPortalExecutingRequest(request);
				} catch (Exception e) {
					logger.error("Could not build url for notify portal about oauth callback, reason: " + e);
				}
			}
		});
	}

}
