package ch.miretec.ilp.book.wizard;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.wizard.action.ILPActivateCloudAction;
import ch.miretec.ilp.book.wizard.action.ILPActivateCouponAction;
import ch.miretec.ilp.book.wizard.action.ILPCreateProfileAction;
import ch.miretec.ilp.book.wizard.action.ILPDummyAction;
import ch.miretec.ilp.book.wizard.action.ILPEndSessionAction;
import ch.miretec.ilp.book.wizard.action.ILPGetBrowserTypeAction;
import ch.miretec.ilp.book.wizard.action.ILPGetNumberOfProfilesAction;
import ch.miretec.ilp.book.wizard.action.ILPGetProvider;
import ch.miretec.ilp.book.wizard.action.ILPGetWorkspacePathAction;
import ch.miretec.ilp.book.wizard.action.ILPHasCloudActivatedAction;
import ch.miretec.ilp.book.wizard.action.ILPHasExcerptOnlyInstalled;
import ch.miretec.ilp.book.wizard.action.ILPHasExpiredLicenses;
import ch.miretec.ilp.book.wizard.action.ILPHasInvalidLicenses;
import ch.miretec.ilp.book.wizard.action.ILPHasLicensesAction;
import ch.miretec.ilp.book.wizard.action.ILPHasLicensesWithDevicesExceeded;
import ch.miretec.ilp.book.wizard.action.ILPHasOverdueLicenses;
import ch.miretec.ilp.book.wizard.action.ILPHasPartiallyInstalledEbooks;
import ch.miretec.ilp.book.wizard.action.ILPHasProviderHep;
import ch.miretec.ilp.book.wizard.action.ILPHasValidTokenAction;
import ch.miretec.ilp.book.wizard.action.ILPHasWithdrawnLicenses;
import ch.miretec.ilp.book.wizard.action.ILPInstallEbooksAction;
import ch.miretec.ilp.book.wizard.action.ILPInstallPartiallyInstalledEbooks;
import ch.miretec.ilp.book.wizard.action.ILPLinkAccountsAction;
import ch.miretec.ilp.book.wizard.action.ILPNavigateToPortalAction;
import ch.miretec.ilp.book.wizard.action.ILPNavigateToPortalManageProfiles;
import ch.miretec.ilp.book.wizard.action.ILPPerformLoginAction;
import ch.miretec.ilp.book.wizard.action.ILPPerformLogoutAction;
import ch.miretec.ilp.book.wizard.action.ILPRefreshLicensesAction;
import ch.miretec.ilp.book.wizard.action.ILPRestoreProfileFromCloudAction;
import ch.miretec.ilp.book.wizard.action.ILPSendMailAction;
import ch.miretec.ilp.book.wizard.action.ILPSendSupportTicketAction;

/**
 * Singleton factory to map the string identifier of a wizard action to an instance of the corresponding wizard
 * action object.
 * 
 */
public class ILPWizardActionFactory {

	private static ILogger logger = ILPLogManager.getLogger(ILPWizardActionFactory.class);

	/**
	 * Created on the first call to instance(). All callers share this one object and therefore the
	 * same currentAction.
	 */
	private static ILPWizardActionFactory singleton = null;

	/** Names of the wizard actions. **/
	private static final String NAVIGATE_TO_DIT = "executeNavigateToDit";
	/**
	 * Action names are compared with equals, so the wizard must send them with exactly this
	 * spelling and case.
	 */
	public static final String CREATE_PROFILE = "executeCreateProfile";
	private static final String CREATE_PROFILE_OR_LINK = "executeCreateProfileWithLinkCheck";
	private static final String REFRESH_LICENSES = "executeRefreshLicenses";
	private static final String NAVIGATE_TO_PORTAL = "executeNavigateToPortal";
	private static final String NAVIGATE_TO_MANAGE_PROFILES = "executeNavigateToManageProfiles";
	private static final String END_SESSION = "executeEndSession";
	private static final String SEND_SUPPORT_TICKET = "executeSendSupportTicket";
	private static final String ACTIVATE_COUPON = "executeActivateCoupon";
	private static final String SEND_MAIL = "executeSendMail";
	public static final String LINK_ACCOUNT = "executeLinkAccount";
	private static final String INSTALL_EBOOKS = "executeInstallEbooks";
	private static final String INSTALL_PARTIALLY_INSTALLED_EBOOKS = "executeInstallPartiallyInstalledEbooks";
	private static final String ACTIVATE_CLOUD = "executeActivateCloud";
	private static final String LOGOUT = "executeLogout";
	private static final String LOGIN = "executeLogin";

	private static final String HAS_VALID_TOKEN = "hasValidToken";
	private static final String HAS_PROVIDER_HEP = "hasProviderHep";
	
	private static final String HAS_LICENSES = "hasLicenses";
	private static final String HAS_LICENSES_EXCEEDED = "hasLicensesExceeded";
	private static final String HAS_OVERDUE_LICENSES = "hasOverdueLicenses";
	private static final String HAS_EXPIRED_LICENSES = "hasExpiredLicenses";
	private static final String HAS_WITHDRAWN_LICENSES = "hasWithdrawnLicenses";
	private static final String HAS_INVALID_LICENSES = "hasInvalidLicenses";
	private static final String HAS_PARTIALLY_INSTALLED_EBOOKS = "hasPartiallyInstalledEbooks";
	
	private static final String HAS_CLOUD_ACTIVATED = "hasCloudActivated";
	private static final String HAS_EXCERPT_ONLY_INSTALLED = "hasExcerptOnlyInstalled";
	
	private static final String GET_BROWSER_TYPE = "getBrowserType";
	private static final String GET_WORKSPACE_PATH = "getWorkspacePath";
	private static final String GET_PROVIDER = "getProvider";
	private static final String GET_NUMBER_OF_PROFILES = "getNumberOfProfiles";

	/**
	 * Holds the action most recently built by createWizardAction until resetCurrentAction clears
	 * it; all the is...Active checks read this field.
	 */
	private ILPAbstractWizardAction currentAction = null;

	/**
	 * Private constructor - Singleton pattern.
	 */
	private ILPWizardActionFactory() {

	}

	public static ILPWizardActionFactory instance() {
		if (singleton == null) {
			singleton = new ILPWizardActionFactory();
		}
		return singleton;
	}

	/**
	 * Map the given actionName string to the corresponding wizard action object.
	 * 
	 * @param actionName String
	 * @return ILPWizardAction corresponding to the given actionName string.
	 */
	public ILPAbstractWizardAction createWizardAction(String actionName) {
		// A null or unknown name yields an ILPDummyAction rather than null, so callers always get
		// an action to execute.
		if (actionName == null) {
			logger.error("Could not map actionName. actionName is null. returning dummyAction");
			currentAction = new ILPDummyAction();
			return currentAction;
		}

		// Both create-profile names build the same class, differing only in the constructor flag:
		// true here, false for CREATE_PROFILE_OR_LINK. isCreateProfileActionActive is true for
		// both.
		if (actionName.equals(CREATE_PROFILE)) {
			currentAction = new ILPCreateProfileAction(true);
			return currentAction;
		}
		if(actionName.equals(CREATE_PROFILE_OR_LINK)) {
			currentAction = new ILPCreateProfileAction(false);
			return currentAction;
		}
		if (actionName.equals(REFRESH_LICENSES)) {
			currentAction = new ILPRefreshLicensesAction();
			return currentAction;
		}
		if (actionName.equals(NAVIGATE_TO_PORTAL)) {
			currentAction = new ILPNavigateToPortalAction();
			return currentAction;
		}
		if (actionName.equals(NAVIGATE_TO_MANAGE_PROFILES)) {
			currentAction = new ILPNavigateToPortalManageProfiles();
			return currentAction;
		}
		if (actionName.equals(SEND_SUPPORT_TICKET)) {
			currentAction = new ILPSendSupportTicketAction();
			return currentAction;
		}
		if (actionName.equals(END_SESSION)) {
			currentAction = new ILPEndSessionAction();
			return currentAction;
		}
		if (actionName.equals(ACTIVATE_COUPON)) {
			currentAction = new ILPActivateCouponAction();
			return currentAction;
		}
		if (actionName.equals(SEND_MAIL)) {
			currentAction = new ILPSendMailAction();
			return currentAction;
		}
		if (actionName.equals(LINK_ACCOUNT)) {
			currentAction = new ILPLinkAccountsAction();
			return currentAction;
		}
		if (actionName.equals(INSTALL_EBOOKS)) {
			currentAction = new ILPInstallEbooksAction();
			return currentAction;
		}
		if(actionName.equals(INSTALL_PARTIALLY_INSTALLED_EBOOKS)) {
			currentAction = new ILPInstallPartiallyInstalledEbooks();
			return currentAction;
		}
		if (actionName.equals(ACTIVATE_CLOUD)) {
			currentAction = new ILPActivateCloudAction();
			return currentAction;
		}
		if (actionName.equals(LOGOUT)) {
			currentAction = new ILPPerformLogoutAction();
			return currentAction;
		}
		if (actionName.equals(LOGIN)) {
			currentAction = new ILPPerformLoginAction();
			return currentAction;
		}

		// Each name maps to exactly one class, so the order of these checks does not change the
		// result.
		if (actionName.equals(HAS_VALID_TOKEN)) {
			currentAction = new ILPHasValidTokenAction();
			return currentAction;
		}
		if(actionName.equals(HAS_PROVIDER_HEP)) {
			currentAction = new ILPHasProviderHep();
			return currentAction;
		}
		
		if (actionName.equals(HAS_LICENSES)) {
			currentAction = new ILPHasLicensesAction();
			return currentAction;
		}
		if(actionName.equals(HAS_LICENSES_EXCEEDED)) {
			currentAction = new ILPHasLicensesWithDevicesExceeded();
			return currentAction;
		}
		if(actionName.equals(HAS_OVERDUE_LICENSES)) {
			currentAction = new ILPHasOverdueLicenses();
			return currentAction;
		}
		if(actionName.equals(HAS_EXPIRED_LICENSES)) {
			currentAction = new ILPHasExpiredLicenses();
			return currentAction;
		}
		if(actionName.equals(HAS_WITHDRAWN_LICENSES)) {
			currentAction = new ILPHasWithdrawnLicenses();
			return currentAction;
		}
		if(actionName.equals(HAS_INVALID_LICENSES)) {
			currentAction = new ILPHasInvalidLicenses();
			return currentAction;
		}
		if(actionName.equals(HAS_PARTIALLY_INSTALLED_EBOOKS)) {
			currentAction = new ILPHasPartiallyInstalledEbooks();
			return currentAction;
		}
		
		if (actionName.equals(HAS_CLOUD_ACTIVATED)) {
			currentAction = new ILPHasCloudActivatedAction();
			return currentAction;
		}
		if (actionName.equals(HAS_EXCERPT_ONLY_INSTALLED)) {
			currentAction = new ILPHasExcerptOnlyInstalled();
			return currentAction;
		}
		
		if(actionName.equals(GET_BROWSER_TYPE)) {
			currentAction = new ILPGetBrowserTypeAction();
			return currentAction;
		}
		if(actionName.equals(GET_WORKSPACE_PATH)) {
			currentAction = new ILPGetWorkspacePathAction();
			return currentAction;
		}
		if(actionName.equals(GET_PROVIDER)) {
			currentAction = new ILPGetProvider();
			return currentAction;
		}
		if(actionName.equals(GET_NUMBER_OF_PROFILES)) {
			currentAction = new ILPGetNumberOfProfilesAction();
			return currentAction;
		}

		// After this fallback, isWizardActive returns true, because the dummy action is a non-null
		// current action.
		logger.error("Could not map actionName: " + actionName + ". returning dummyAction");
		currentAction = new ILPDummyAction();
		return currentAction;
	}

	public ILPAbstractWizardAction getCurrentAction() {
		return currentAction;
	}

	/**
	 * submitAnswerOfAction calls this before sending an action's answer, so isWizardActive turns
	 * false once an action has answered.
	 */
	public void resetCurrentAction() {
		currentAction = null;
	}
	
	/**
	 * Checks if there is an wizard action which is currently active.
	 * 
	 * @return boolean True if there is an wizard action which is currently active. False if the current action is null.
	 */
	public boolean isWizardActive() {
		// This is true for any non-null action, including the dummy action built for a null or
		// unknown name.
		if (currentAction != null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the current wizard actions is the create profile wizard action.
	 * 
	 * @return boolean True if the profile action is the current wizard action. False if not.
	 */
	public boolean isCreateProfileActionActive() {
		// instanceof is false for null, so this returns false after resetCurrentAction.
		if (currentAction instanceof ILPCreateProfileAction) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the current wizard action is the login wizard action.
	 * 
	 * @return boolean True if the login action is the current wizard action. False if not.
	 */
	public boolean isLoginActionActive() {
		if (currentAction instanceof ILPPerformLoginAction) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the current wizard action is the refresh licenses wizard action.
	 * 
	 * @return boolean True if the refresh licenses action is the current wizard action. False if not.
	 */
	public boolean isRefreshLicensesActionActive() {
		if (currentAction instanceof ILPRefreshLicensesAction) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the current wizard action is the send support ticket wizard action.
	 * 
	 * @return boolean True if the send support ticket action is the current wizard action. False if not.
	 */
	public boolean isSendSupportTicketActionActive() {
		if (currentAction instanceof ILPSendSupportTicketAction) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the current wizard action is the activate coupon wizard action.
	 * 
	 * @return boolean True if the activate coupon action is the current wizard action. False if not.
	 */
	public boolean isActivateCouponActionActive() {
		if (currentAction instanceof ILPActivateCouponAction) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the current wizard action is the link account wizard action.
	 * 
	 * @return boolean True if the link account action is the current wizard action. False if not.
	 */
	public boolean isLinkAccountActionActive() {
		if (currentAction instanceof ILPLinkAccountsAction) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the current wizard action is the install e-products wizard action.
	 * 
	 * @return boolean True if the install e-products action is the current wizard action. False if not.
	 */
	public boolean isInstallEproductsActionActive() {
		if (currentAction instanceof ILPInstallEbooksAction) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if the current wizard action is the install partially installed e-products wizard action.
	 * 
	 * @return boolean True if the install partially installed e-products action is the current wizard action. False if not.
	 */
	public boolean isInstallPartiallyInstalledEproductsActionActive() {
		if (currentAction instanceof ILPInstallPartiallyInstalledEbooks) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the current wizard action is the restore profile from cloud wizard action.
	 * 
	 * @return boolean True if the perform restore profile from cloud action is the current wizard action. False if not.
	 */
	public boolean isPerformRestoreProfileFromCloudActionActive() {
		if (currentAction instanceof ILPRestoreProfileFromCloudAction) {
			return true;
		}
		return false;
	}

}
