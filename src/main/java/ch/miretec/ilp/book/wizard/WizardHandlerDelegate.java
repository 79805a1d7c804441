package ch.miretec.ilp.book.wizard;

import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.book.mo.ILPEProduct;

import java.util.List;
import java.util.Map;

/**
 * Operations the wizard actions call back into. Navigation, overlays, login flow, mail and browser
 * queries all go through this interface.
 */
public interface WizardHandlerDelegate {

	void sendSupportTicket();

	void navigateToPortalLoginView();
	
	void navigateToFeedback();

	void navigateToPortal(boolean sso);

	/**
	 * Activate possible disabled Toolbar and SideMenu
	 */
	void enableSideAndToolbar();
	
	/**
	 * Disable Toolbar and SideMenu
	 */
	void disableSideAndToolbar();
	
	/**
	 * Navigates to Fallback Page. 
	 * @param accessSystemAvailable indicates if Access System is available
	 */
	void navigateToFallbackPage(boolean accessSystemAvailable);

	/**
	 * shows Activation Coupon Page
	 */
	void showActivateCouponView();
	
	/**
	 * show introduction Page
	 */
	void navigateToIntroduction();
	
	/**
	 *	Loads the provided question to the Browser 
	 * @param question the loadable question
	 */
	void loadQuestion(ILPWizardQuestion question);

	/**
	 *	Calls the server endpoint for installing an e-product on the current studentProfile 
	 * @param ep the e-product to install
	 */
	void installEproducts(List<ILPEProduct> ep);

	void navigateToDiagnosticTool();

	/**
	 * Callback if backend successfully called cloud server 
	 */
	void finalizeLogin();

	/**
	 * finalizes callback by renewing licenses.
	 */
	void refreshLicenses();

	void hideOverlay();

	void activateCloud();

	void showLoginForLinkAccountPage();

	void createProfileAndPerformLogin();

	void performLogin();

	void performLogout();

	void showCloudProfileRestorePage();
	
	/**
	 * The data map is handed over as given. Its keys are defined by the implementation.
	 */
	void performLinkAccounts(Map<String, Object> data);

	/**
	 * ILPHasExcerptOnlyInstalled calls this once per loaded course. An exception here skips only
	 * that course.
	 */
	boolean isEProductExcerpt(ILPEProduct eProduct);
	
	/**
	 * ILPGetBrowserTypeAction submits the returned value unchanged as its answer.
	 */
	String getBrowserType();
	
	void sendMail(String subject, String mailBody) throws SendMailException;

	void showManageProfile();
	
	void showOverlay(String message);


}
