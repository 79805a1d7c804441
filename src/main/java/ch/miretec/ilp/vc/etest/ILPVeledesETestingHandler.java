/*
 * Routes e-testing requests from an embedded web view and logs users in with the help of an OAuth2
 * client-credentials token. The routing method consumes URLs that match known prefixes and
 * dispatches them to inherited helpers; after each load, status and, when logged in, the test list
 * are injected on the UI thread. performRemoteLogin fetches a token, uses it to authorize the user
 * and receive the authorized tests, and on success keeps the token in the login context.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.etesting.ILPETestingClient;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.oauth2.lms.ILPOAuth2LmsClient;
import ch.miretec.ilp.oauth2.lms.ILPOAuthLmsToken;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;

public class ILPVeledesETestingHandler extends ILPAbstractETestingHandler {

	public static final ILogger logger = ILPLogManager.getLogger(ILPVeledesETestingHandler.class);

	@Override
	public boolean handleRequest_inWebView_navigationType_withDetailViewController(NSURLRequest request, final UIWebView aWebView,
			WebHelper.UIWebViewNavigationType navigationType, final ILPAbstractDetailViewController detailViewController) {
		
		String urlString = request.getUrl().toExternalForm();
		String urlStringPruned = ILPBaseTypes.pruneURLString(urlString);
		// Parameters come from the full URL; prefix matching uses only the pruned form.
		ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(urlString);

		// The first matching prefix decides the action; the loaded notice is consumed without
		// doing anything.
		if (urlStringPruned.startsWith(ILPETestTypes.urlLoaded)) {
			return true;
		} else if (urlStringPruned.startsWith(ILPETestTypes.urlLogin)) {
			handleRequestLogin(params, aWebView, detailViewController);
			return true;
		} else if (urlStringPruned.startsWith(ILPETestTypes.urlGetEtests)) {
			injectETests(aWebView);
			return true;
		} else if (urlStringPruned.startsWith(ILPETestTypes.urlGetStatus)) {
			injectStatusData(aWebView);
			return true;
		} else if (urlStringPruned.startsWith(ILPETestTypes.urlSelectETestDef)) {
			handleRequestStartETest(params);
			return true;
		} else if (urlStringPruned.startsWith(ILPETestTypes.urlNavigateToPortal)) {
			navigateToPortal(detailViewController);
			return true;
		}
		
		// Unrecognized URLs are left unconsumed.
		return false;
	}

	@Override
	public void webViewDidFinishLoad(final UIWebView aWebView) {
		try {
			// Because isLoggedIn is read when the delayed task runs, a login that completes before
			// then already gets its test list injected.
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
				@Override
				public void run() {
					injectStatusData(aWebView);
					if (isLoggedIn) { injectETests(aWebView); }
					performUpdateAppStatusInformation(aWebView);
				}
			}, 100);			
			
		} catch (Exception e) {
			logger.error("Could not execute logic for event webViewDidFinishLoad", e);
		}
	}

	@Override
	protected void performRemoteLogin(String username, String password, String secureCode, ILPIssueDef def, boolean hasLoginFallback) {
		try {
			// Both URLs default to empty when the course lacks the property; everything from here
			// on, including a null course or a failed token request, lands in the catch below.
			String baseUrl = def.getCourse().propertyStringWithName_defaultValue("eTestOAuthBaseUrl", "");
			ILPOAuth2LmsClient oAuthClient = new ILPOAuth2LmsClient(baseUrl);
			// The token is requested with the client_credentials grant, the fixed veledes_etesting
			// values and the secret from the book settings.
			ILPOAuthLmsToken token = oAuthClient.generateToken("client_credentials", "veledes_etesting", ILPBookSettingsHelper.instance().getVeledesEtestingClientSecret(), "veledes_etesting");
			
			String etestServerUrl = def.getCourse().propertyStringWithName_defaultValue("eTestBaseUrl", "");
			// The header value joins token type and access token with a space, e.g. type Bearer
			// and token abc give "Bearer abc".
			ILPETestingClient baseClient = new ILPETestingClient(etestServerUrl);
			// Get the authorized etests
			this.authList = baseClient.authorize(username, password, token.getTokenType() + " " + token.getAccessToken());
			
			setLoggedIn(true);
			setRemoteLoginSuccessful(true);
			
			// Only this success path keeps the token in the context; the fallback below passes
			// null.
			setupContextAfterLogin(username, password, token);
			
			deletePersistedETests(username);
			setUsernameInProfile(username);
			
		} catch (Exception e) {
			// There is no separate branch for a rejected login, so a rejection reaches this
			// handler only if the client throws; with a fallback the user is logged in locally and
			// marked remote-unsuccessful.
			if (hasLoginFallback) {
				setLoggedIn(true);
				setRemoteLoginSuccessful(false);
				
				setupContextAfterLogin(username, password, null);
				
				deletePersistedETests(username);
				setUsernameInProfile(username);
			
			} else {

				// Without a fallback, state and context are cleared, the error is logged and the
				// invalid-password notice is shown asynchronously.
				resetLoginState();
				resetContext();
				
				logger.error("Authentification failed, could not log in with user: " + username, e);
				
				ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("message.invalid.password");
			}
		}
	}
	
}
