/*
 * Keeps the LMS login and logout URLs taken from the book settings. It logs in through a web view
 * with the current profile's LMS credentials, and logs out when that web view navigates to the
 * logout URL. configureLMSUrl must succeed first; until then loginUrl is null and hasLMSUrl
 * returns false. Logging out blanks the stored credentials and removes cookies for the LMS URL.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.HTTPBasicAuthFacade;
import ch.miretec.ilp.base.fo.NSHTTPCookieStorage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles authentication with the lms system.
 */
public class ILPLmsController {

    private static ILogger logger = ILPLogManager.getLogger(ILPLmsController.class);

    private String loginUrl;
    private String logoutUrl;

    public ILPLmsController() {
        super();
    }

    public boolean hasLMSUrl() {
        return loginUrl != null;
    }

    /**
     * Both URLs must be present. If either is missing, neither field is changed and false is
     * returned.
     */
    public boolean configureLMSUrl() {
        if ((ILPBookSettingsHelper.instance().urlForLmsLogout() != null) && (ILPBookSettingsHelper.instance().urlForLmsLogin() != null)) {
            logoutUrl = ILPBookSettingsHelper.instance().urlForLmsLogout().toExternalForm();
            loginUrl = ILPBookSettingsHelper.instance().urlForLmsLogin().toExternalForm();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the facade reports a successful login. Missing credentials or any
     * exception give false, logged as a warning.
     */
    public boolean loginToLMS(final UIWebView webview) {
        try {
            logger.info("Performing loging to LMS: " + loginUrl);
            final String username = ILPProfileManager.instance().getCurrentProfile().lmsUsernameForCurrentAgent();
            final String password = ILPProfileManager.instance().getCurrentProfile().lmsPasswordForCurrentAgent();
            final String cookiePattern = ILPProfileManager.instance().getCurrentProfile().lmsSuccessfullLoginCookie();
            if (StringUtils.isNotBlank(username) || StringUtils.isNotBlank(password)) {
                // The facade is built on the given web view and receives the login URL, the
                // credentials, the form field names and the profile's success-cookie pattern
                // before login runs.
                HTTPBasicAuthFacade httpBasicAuthFacade = new HTTPBasicAuthFacade(webview, 60);
                httpBasicAuthFacade.setLoginURL(new URL(loginUrl));
                httpBasicAuthFacade.setPassword(password);
                httpBasicAuthFacade.setUsername(username);
                httpBasicAuthFacade.setUsernameParam("username");
                httpBasicAuthFacade.setPasswordParam("password");
                httpBasicAuthFacade.setSuccesfulLoginCookie(cookiePattern);
                return httpBasicAuthFacade.login();
            } else {
                logger.warn("Could not login into lms, not password or username set!");
            }
        } catch (Exception e) {
            logger.warn("Could not login into lms, reason: ", e);
        }
        return false;
    }

    public void logoutFromLMS() {

        // Credentials are set to empty strings, so a later loginToLMS finds both blank and returns
        // false without contacting the LMS.
        ILPProfileManager.instance().getCurrentProfile().setLmsUsernameForCurrentAgent("");
        ILPProfileManager.instance().getCurrentProfile().setLmsPasswordForCurrentAgent("");
        URL lmsURL = ILPBookSettingsHelper.instance().urlForLms();
        NSHTTPCookieStorage.sharedHTTPCookieStorage().removeCookiesForURL(lmsURL);
    }

    /**
     * Navigation hook. It returns false to stop loading when the URL starts with the configured
     * logout URL, and logs out locally instead. Every other URL loads normally, as does any URL
     * before configureLMSUrl has set logoutUrl.
     */
    public boolean webView_shouldStartLoadWithRequest_navigationType(String url) {
        if ((logoutUrl != null) && (url != null) && url.startsWith(logoutUrl)) {
            logoutFromLMS();
            return false;
        }
        return true;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

}
