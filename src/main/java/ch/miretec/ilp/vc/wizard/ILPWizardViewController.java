/*
 * Renders a server-driven wizard inside a web view and turns the page's link clicks back into
 * wizard operations. Navigation requests are matched against a command taken from the URL by the
 * current handler. Each command goes to a session operation, coupon activation or account linking,
 * and unmatched URLs go to the portal controller or the handler itself. The controller is also the
 * handler's delegate: the handler calls back to show questions, fallback pages and overlays, and
 * most portal-related callbacks are forwarded to the portal controller. Every page is built as
 * HTML by the wizard HTML builder and set on the web view in the UI thread.
 */
package ch.miretec.ilp.vc.wizard;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.SendMailException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.IALicenseManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.dit.ILPDiagnosticToolHandler;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.onboarding.ILPOnboardingHandler;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.wizard.ILPAbstractWizardHandler;
import ch.miretec.ilp.book.wizard.ILPWizardActionFactory;
import ch.miretec.ilp.book.wizard.ILPWizardAnswer;
import ch.miretec.ilp.book.wizard.ILPWizardQuestion;
import ch.miretec.ilp.book.wizard.WizardApiException;
import ch.miretec.ilp.book.wizard.WizardHandlerDelegate;
import ch.miretec.ilp.book.wizard.action.ILPActivateCouponAction;
import ch.miretec.ilp.book.wizard.action.ILPLinkAccountsAction;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPAbstractWebV2ViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Web view controller and wizard handler delegate; the handler field is the shared state and can
 * be swapped at runtime by initWizardHandler.
 */
public class ILPWizardViewController extends ILPAbstractWebV2ViewController implements WizardHandlerDelegate {

	private static ILogger logger = ILPLogManager.getLogger(ILPWizardViewController.class);

	/**
	 * Current wizard handler, replaced whenever a development URL selects a different one.
	 */
	private ILPAbstractWizardHandler 			handler;
    private ILPPortalV2ViewController			portalV2ViewController;

    public ILPWizardViewController(UIWebViewV2 webView, ILPAbstractDetailViewController.BrowserViewControllerDelegate browserDelegate, ILPAbstractWizardHandler handler, ILPPortalV2ViewController portalV2ViewController) {
        super(webView, browserDelegate);
		// The builder receives this controller, and the getHtmlBuilder override below casts to
		// this type.
		setHtmlBuilder(new ILPWizardHtmlBuilder(this));

		this.portalV2ViewController = portalV2ViewController;

        initWizardHandler(handler);
    }

    /**
     * Registers this controller as the handler's delegate before storing it, so session callbacks
     * such as loadQuestion reach this instance.
     */
    public void initWizardHandler(ILPAbstractWizardHandler handler){
        handler.setHandlerDelegate(this);
        this.handler = handler;
    }

	public ILPAbstractWizardHandler getHandler() {
		return handler;
	}

	/**
	 * The flag is set by navigateToStartingPage and cleared by the navigateToPortal command.
	 */
	public boolean isWizardActive(){
		return getHandler().isActive();
	}

	@Override
	public ILPWizardHtmlBuilder getHtmlBuilder() {
		// The cast relies on the constructor having installed an ILPWizardHtmlBuilder; setting a
		// builder of another type would make this throw ClassCastException.
		return (ILPWizardHtmlBuilder) super.getHtmlBuilder();
	}

    protected String getStructureTemplateName() {
        // Template names come from the handler, so swapping the handler also swaps the page
        // templates.
        return handler.getStructureTemplateName();
    }

	protected String getErrorFallbackTemplateName() {
		return handler.getErrorFallbackPage();
	}

	protected String getTimeoutFallbackTemplateName() {
		return handler.getTimeoutFallbackPage();
	}

	/**
	 * Returning false cancels the web view navigation; every wizard command returns false, and
	 * only the portal and handler fallbacks at the end may let a load proceed.
	 */
	@Override
	public boolean webView_shouldStartLoadWithRequest_navigationType(final UIWebView webView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType) {

		String requestedUrlString = request.getUrl().toExternalForm();
		// The pruned form is used for matching, while answer and coupon parameters are read from
		// the full requested URL.
		String urlString = ILPBaseTypes.pruneURLStringFromFileSubstitutionPath(requestedUrlString);

        // development URLs switch the wizard handler and start a new session
        if (urlString.startsWith("http://development")) {

            String remaining = StringHelper.extractStringFrom_after(urlString, "http://development/");

            if (remaining.startsWith("dev")) {
            	if (remaining.startsWith("dev/dit")) {
					initWizardHandler(new ILPDiagnosticToolHandler());
				}else if (remaining.startsWith("dev/onboarding")){
            		initWizardHandler(new ILPOnboardingHandler());
				}
            	try {
					startWizardSession();
				} catch (Exception e) {
					logger.error("Could not start wizard session", e);
				}
			}

            return false;
        }

		// Checks run in order, and several use startsWith, so a command such as answer followed by
		// parameters still matches.
		String command = handler.getCommandFromUrlString(urlString);

		if (command.startsWith("loaded")) {
			return false;
		}

		if (command.startsWith("answer")) {
			handleAnswer(StringHelper.extractURLParametersFromURL(requestedUrlString));
			return false;
		}

		if (command.equals("exit")) {
			// Ends the session with no result object.
			getHandler().endSession(null);
			return false;
		}

		if (command.equals("abort")) {
			try {
				getHandler().abortSession();
			} catch (Exception e) {
				logger.error("Could not abort session", e);
			}
			return false;
		}

		if (command.equals("restart")) {
			try {
				getHandler().restartSession();
			} catch (Exception e) {
				logger.error("Could not restart session", e);
				// A failed restart shows the timeout page when the exception was caused by a
				// timeout, otherwise the error page.
				navigateToFallbackPage(ExceptionFormatter.causedByTimeout(e));
			}
			return false;
		}

		if (command.equals("reload")) {
			try {
				getHandler().reloadQuestion();
			} catch (Exception e) {
				logger.error("Could not restart session", e);
				navigateToFallbackPage(ExceptionFormatter.causedByTimeout(e));
			}
			return false;
		}

		if (command.equals("sendSupportTicket")) {
			sendSupportTicket();
			return false;
		}

		if (command.equals("navigateToPortal")) {
			// The handler is marked inactive before the portal is asked to load its courses.
			getHandler().setActive(false);
			navigateToPortal(true);
			return false;
		}

		if (command.startsWith("activateCoupon")) {
            // Boolean.valueOf yields true only for the text true (any case); a missing parameter
            // defaults to false.
            boolean showBoxMessageLinkAccounts = Boolean.valueOf(StringHelper.extractURLParametersFromURL(urlString).get("showBoxMessageLinkAccounts", "false"));
			logger.info("Request activate coupon show boxMessageLinkAccounts: "+showBoxMessageLinkAccounts);
            handleRequestActivateCoupon(requestedUrlString, showBoxMessageLinkAccounts);
			return false;
		}

		if (command.startsWith("finishCouponActivation")) {
			// Submits the current factory action as answered with true, which finishes the
			// activation step.
			getHandler().submitAnswerOfAction(ILPWizardActionFactory.instance().getCurrentAction(), true);
			return false;
		}

		if (command.startsWith("linkAccount")) {
			// The cast requires the current wizard action to be an account-link action; any other
			// action throws ClassCastException.
			ILPLinkAccountsAction linkAccountsAction = (ILPLinkAccountsAction) ILPWizardActionFactory.instance().getCurrentAction();
			linkAccountsAction.performLinkAccounts();
			return false;
		}

        // Checked only after all wizard commands, so a command found in a portal URL is still
        // handled here.
        if(urlString.startsWith("http://portalV2")){
            return portalV2ViewController.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);
        }

		return handler.webView_shouldStartLoadWithRequest_navigationType(webView, request, navigationType);
	}

    /**
     * True when external=true is the first or a later query parameter; a null URL gives false.
     */
    private boolean shouldOpenExternally(String url) {
        return (url != null) &&
               (url.contains("?external=true")
                || url.contains("&external=true"));
   }

    /**
     * Runs one activation at a time: a request made while one is running is dropped. The overlay
     * and running state opened here are closed by each callback, or by the catch block if setup
     * throws.
     */
    private void handleRequestActivateCoupon(String url, boolean showBoxMessageLinkAccounts){
        try {
            if (checkForAlreadyRunning()) return;

			startRunning();

            removeAllMessageBoxes();
            showOverlayProcessing(LocalizedString.getInstance().lookup("portalV2.label.processing.activateCoupon"));
            ExtendedHashMap<String, String> pl = StringHelper.extractURLParametersFromURL(url);
            // Example: activationCodes=A,B gives two keys, which selects the plural message keys
            // in the callbacks; a missing parameter throws inside the try.
            String[] activationKeys = pl.get("activationCodes").split(",");
            String orderSystemIdentifier = getOrderSystemIdentifier(pl);
            ILPOrderSystem orderSystem = ILPCourseManager.instance().fetchOrderSystemByIdentifier(orderSystemIdentifier);

            logger.info(
                    "Activating coupons: " + StringHelper.convertArrayToSeparatedString_separator(activationKeys, ",") +
                            " on orderSystem: " + orderSystemIdentifier);

			// The callbacks may run after this method returns; they capture the key array for
			// their messages.
			new IALicenseManager().redeemCouponAndGetLicense(Arrays.asList(activationKeys), orderSystem, false, new IALicenseManager.LicenseManagerCallBack() {

				@Override
				public void onSuccess() {
					injectAndPrepareMessageBox(LocalizedString.getInstance().lookup("portalV2.text.messageBox.activationCodeSuccessful.title"),
							LocalizedString.getInstance().lookup(activationKeys.length == 1 ? "portalV2.message.activationCode.success" : "portalV2.message.activationCodes.success", StringHelper.printStringArray(activationKeys)),
							ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS);
					// On success the current profile is set back to running before the overlay is
					// hidden.
					finalizeRequestActivateCoupon();
					hideOverlayProcessing();
					finishRunning();
				}

				@Override
				public void onFailure(IAAbstractResult result) {
					// An API exception shows a server-error warning; any other failure asks the
					// user to enter valid codes.
					if ("OSC_ERROR_API_EXCEPTION".equals(result.getResultCode())) {
						injectAndPrepareMessageBox(LocalizedString.getInstance().lookup("message.connectionErrorOccurred"),
								LocalizedString.getInstance().lookup("message.license.serverError"),
								ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);

					} else {
						injectCouponWarningMessageBoxWithCommand(LocalizedString.getInstance().lookup("portalV2.text.messageBox.activationFailed.title"),
								LocalizedString.getInstance().lookup(activationKeys.length == 1 ? "portalV2.message.enter.valid.activationKey" : "portalV2.message.enter.valid.activationKeys", StringHelper.printStringArray(activationKeys)));
					}
					hideOverlayProcessing();
					finishRunning();
				}

				@Override
				public void onWarning(List<IADetailResult> results) {
					boolean moreThanOneStatusUnsaved = false;
					// The array is sized by the number of results and codes are packed from the
					// front, so results without a couponCode leave null slots at the end; the
					// singular or plural choice uses that size.
					String[] orderCodes = new String[results.size()];
					int i = 0;
					for (IADetailResult result : results) {
						String orderCode = result.getResultAttribute("couponCode", null);
						// A single partially saved result is enough to switch the message to the
						// product configuration error.
						if ("OSC_WARNING_ORDER_SAVE_PARTIALLY_SAVED".equals(result.getResultCode())) {
							moreThanOneStatusUnsaved = true;
							logger.error("Coupon has been activated, but most likely the products are missing: " + orderCode + ", detailResult: " + result);
						}
						if (orderCode != null) {
							orderCodes[i] = orderCode;
							i++;
						}
					}
					if (moreThanOneStatusUnsaved) {
						injectAndPrepareMessageBox(LocalizedString.getInstance().lookup("portalV2.text.messageBox.activationFailed.title"),
								LocalizedString.getInstance().lookup("portalV2.message.product.configuration.error", StringHelper.printStringArray(orderCodes)),
								ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
					} else {
						String warningMessageKey = orderCodes.length == 1 ? "portalV2.message.enter.valid.activationKey" : "portalV2.message.enter.valid.activationKeys";
						injectCouponWarningMessageBoxWithCommand(LocalizedString.getInstance().lookup("portalV2.text.messageBox.activationFailed.title"),
								LocalizedString.getInstance().lookup(warningMessageKey, StringHelper.printStringArray(orderCodes)));
					}
					hideOverlayProcessing();
					finishRunning();
				}
			});

        } catch (Exception e) {
			hideOverlayProcessing();
			finishRunning();
			logger.error("Could not handleRequestActivateCoupon", e);
        }
    }

    /**
     * Falls back to the current wizard action's order-system parameter when the URL gives none or
     * an empty one; that path requires the current action to be a coupon action.
     */
    private String getOrderSystemIdentifier(ExtendedHashMap<String, String> pl) {
        String orderSystemId = pl.get("orderSystemIdentifier");
		if ((orderSystemId == null) || (orderSystemId.isEmpty())) {
			ILPActivateCouponAction activateCouponAction = (ILPActivateCouponAction) ILPWizardActionFactory.instance().getCurrentAction();
			orderSystemId = activateCouponAction.getOrderSystemParameter();
		}
		return orderSystemId;
    }

    private void finalizeRequestActivateCoupon() {
		ILPProfileManager.instance().getCurrentProfile().setProfileState(ILPProfileManager.ProfileState.PROFILE_STATE_RUNNING);
	}

	private void injectCouponWarningMessageBoxWithCommand(String title, String description) {
		// Warning box aimed at the current page.
		ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(title,
				description,
				ILPWebV2BoxMessage.WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
				ILPWebV2BoxMessage.WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, false);
		injectMessageBox(boxMessage);
	}

	public void startWizardSession() throws WizardApiException {
		getHandler().startSession();
	}

	/**
	 * Called both by the handler and by this class after failed operations; if the fallback page
	 * itself cannot be built, the session is aborted instead.
	 */
	@Override
	public void navigateToFallbackPage(boolean isTimeout) {

		try {

			String fallbackPage = "";

			if (isTimeout) {
				logger.info("Loading wizard timeout fallback page");
				fallbackPage = getHtmlBuilder().getTimeoutFallbackPage();
			} else {
				logger.info("Loading wizard error fallback page");
				fallbackPage = getHtmlBuilder().getErrorFallbackPage();
			}

			final String html = fallbackPage;
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				@Override
				public void run() {
					webView.setText(html);
				}
			});
		} catch (Exception e) {
			logger.error("Could not load error fallback page. abort and navigateToPortal", e);
			getHandler().abortSession();
		}
	}

	/**
	 * Throws before changing any state when the handler has no starting template; otherwise the
	 * wizard is marked active and the sidebar and toolbar are disabled before the page is shown.
	 */
	public void navigateToStartingPage() throws Exception {

		final String startingPageTemplateName = getHandler().getStartingPageTemplateName();

		if (startingPageTemplateName == null || startingPageTemplateName.isEmpty()) {
			throw new Exception("Could not load starting page. starting page template is null");
		}

		getHandler().setActive(true);
		disableSideAndToolbar();
		final String html = getHtmlBuilder().getStartingPage(startingPageTemplateName);
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				webView.setText(html);
			}
		});
	}

	private void handleAnswer(ExtendedHashMap<String, String> parameterList) {

		try {
			String questionId = parameterList.get("questionId");
			// questionId is removed so that it is not submitted as an answer.
			parameterList.remove("questionId");

			List<ILPWizardAnswer> answers = new ArrayList<ILPWizardAnswer>();

			// Each remaining URL parameter becomes one String answer, for example
			// questionId=q1&name=Ann gives one answer with key name and value Ann for question q1.
			for (Map.Entry<String, String> entry : parameterList.entrySet()) {
				String keyDtoId = entry.getKey();
				String value = entry.getValue();

				ILPWizardAnswer wizardAnswer = new ILPWizardAnswer();
				wizardAnswer.setAnswerType("String");
				wizardAnswer.setKeyDtoId(keyDtoId);
				wizardAnswer.setValue(value);

				answers.add(wizardAnswer);
			}


			logger.info("Submit Answer of question: " + questionId + ". answers: " + ArrayUtils.toString(answers));

			getHandler().submitAnswer(questionId, answers);
		} catch (Exception e) {
			logger.error("Could not submit answer of question", e);
			// A submission failure replaces the page with the timeout or error fallback.
			navigateToFallbackPage(ExceptionFormatter.causedByTimeout(e));
		}
	}

	@Override
	public void loadQuestion(ILPWizardQuestion question) {
		try {
			logger.info("Loading question: " + question.getId());
			final String html = getHtmlBuilder().getQuestionAsHtml(question, handler.showAbortButton());

			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				@Override
				public void run() {
					webView.setText(html);
				}
			});
		} catch (Exception e) {
			logger.error("Could not load question: " + question, e);
			navigateToFallbackPage(ExceptionFormatter.causedByTimeout(e));
		}
	}

	/**
	 * Unlike the reload command, exceptions from the handler propagate to the caller here.
	 */
	public void reloadCurrentQuestion() {
		getHandler().reloadQuestion();
	}

	@Override
	public void disableSideAndToolbar() {
		ILPViewRegistry.instance().getPerspectiveHelper().disableSidebar(true);
		getBrowserDelegate().disableToolbar();
	}

	@Override
	public void enableSideAndToolbar() {
		ILPViewRegistry.instance().getPerspectiveHelper().enableSidebar();
		getBrowserDelegate().enableToolbar();
	}

	@Override
	public void showOverlay(String text) {
		showOverlayProcessing(text);
	}

	@Override
	public void hideOverlay() {
		hideOverlayProcessing();
	}

	@Override
	public void createProfileAndPerformLogin() {
		// Login, account and product callbacks below are forwarded unchanged to the portal
		// controller.
		portalV2ViewController.createProfileAndPerformLogin();
	}

	@Override
	public void finalizeLogin() {
		portalV2ViewController.finalizeSuccessfulLogin();
	}

	@Override
	public void showLoginForLinkAccountPage() {

		try{
			logger.info("Loading link account description page for wizard");
			final String html = getHtmlBuilder().getLinkAccountDescriptionPage();

			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				@Override
				public void run() {
					webView.setText(html);
				}
			});
		}catch(Exception e){
			logger.error("Could not load link account description page", e);
		}
	}

	@Override
	public void performLinkAccounts(Map<String, Object> providers) {
		portalV2ViewController.linkAccounts();
	}

	@Override
	public void performLogout() {
		portalV2ViewController.performLogout();
	}

	@Override
	public void navigateToPortal(boolean showOverlay) {
		ILPViewRegistry.instance().getViewMediator().postEvent("portalLoadCourses", new HashMap<String, Object>());
	}

	@Override
	public void refreshLicenses() {
		portalV2ViewController.handleRequestRefreshAccount();
	}

	@Override
	public void activateCloud() {
		portalV2ViewController.doActivateCloud();
	}

	@Override
	public String getBrowserType() {
		return ILPSettingsHelper.instance().getBrowserType();
	}

	@Override
	public void sendSupportTicket() {
		ILPViewRegistry.instance().getViewMediator().sendProblemFeedback();
	}

	@Override
	public void showActivateCouponView() {
		try{
			logger.info("Loading wizard activate coupon view");
			final String html = getHtmlBuilder().getActivateCouponView();

			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				@Override
				public void run() {
					webView.setText(html);
				}
			});
		}catch(Exception e){
			logger.error("Could not load show select provider view", e);
		}
	}

	@Override
	public void sendMail(String subject, String recipientMailAddress) throws SendMailException {
		ILPViewRegistry.instance().getViewMediator().mailHelper().sendMail_subject_toRecipient("", subject, recipientMailAddress);
	}

	@Override
	public void installEproducts(List<ILPEProduct> eProducts) {
		portalV2ViewController.installEProductsFromList(eProducts);
	}

	@Override
	public void showCloudProfileRestorePage() {
		portalV2ViewController.showCloudProfileRestorePage();
	}

	@Override
	public void performLogin() {
		portalV2ViewController.showProcessingPageAndPerformLogin();
	}

	@Override
	public void showManageProfile() {
		portalV2ViewController.showManageProfile(false, false, true);
	}

	@Override
	public void navigateToFeedback() {
		portalV2ViewController.navigateToFeedback(true);
	}

	@Override
	public void navigateToDiagnosticTool() {
		navigateToFeedback();
	}

	@Override
	public void navigateToPortalLoginView() {
		// Restores the sidebar and toolbar that the starting page disabled before the portal login
		// is shown.
		enableSideAndToolbar();
		portalV2ViewController.showLogin();
	}

	@Override
	public void navigateToIntroduction() {
		ILPViewRegistry.instance().getViewMediator().navigateToHelp();
	}

	@Override
	public boolean isEProductExcerpt(ILPEProduct product) {
		return portalV2ViewController.isProductStateExcerpt(product);
	}
}
