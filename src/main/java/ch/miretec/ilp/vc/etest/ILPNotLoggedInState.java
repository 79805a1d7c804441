/*
 * Handles the e-testing page before login: it fills the page's placeholders with blank or
 * not-logged-in values and handles the login, topic-loading and portal requests, passing every
 * other URL to the base state. Login runs on a new background thread through the controller given
 * to the constructor, while a processing overlay covers the web view. The overlay is removed on
 * the UI thread whatever the login outcome.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPEBookDetailViewController;

public class ILPNotLoggedInState extends ILPAbstractETestingState {

	/**
	 * Returned by getStateName to identify this state.
	 */
	public static final String STATE_NAME = "notLoggedIn";
	
	public ILPNotLoggedInState(ILPETestingAdditionalDetailViewController microController) {
		this.eTestingController = microController; 
	}

	@Override
	public String getStateName() {
		return STATE_NAME;
	}
	
	@Override
	public String modifyHtml(String html, ILPAbstractDetailViewController detailViewController) {
		
		// Works only for ebook !!!
		if (!(detailViewController instanceof ILPEBookDetailViewController)) {
			return html;
		}

		// App status placeholders are filled first; then credentials, the test label and list are
		// blanked and the status label and CSS get the not-logged-in error values.
		String innerHtml = modifyHtmlAppStatusInformation(html, detailViewController);
		
		innerHtml = innerHtml.replace(ILPETestTypes.kUsername, "");
		innerHtml = innerHtml.replace(ILPETestTypes.kPassword, "");
		innerHtml = innerHtml.replace(ILPETestTypes.kSecureCode, "");
		innerHtml = innerHtml.replace(ILPETestTypes.kLoginStatusLabel, ILPETestTypes.vLoginLabelStatusNotLoggedIn);
		innerHtml = innerHtml.replace(ILPETestTypes.kLoginStatusCss, ILPETestTypes.vStatusErrorCss);
		innerHtml = innerHtml.replace(ILPETestTypes.kYourETestLabel, "");
		innerHtml = innerHtml.replace(ILPETestTypes.kETestListItems, "");

		// The server address comes from the current profile's mandant property
		// INTEGRATION_SERVER_URL, or empty if it is absent.
		String serverAddress = ILPProfileManager.instance().getCurrentProfile().currentMandant().propertyStringById_defaultValue("INTEGRATION_SERVER_URL", "");
		innerHtml = innerHtml.replace(ILPETestTypes.kServerAddress, serverAddress);
		
		return innerHtml;
	}
	
	@Override
	public boolean handleRequest_inWebView_navigationType_withDetailViewController_withParameters(String urlStringPruned, final UIWebView aWebView,
			WebHelper.UIWebViewNavigationType navigationType, final ILPAbstractDetailViewController detailViewController, final ExtendedHashMap<String, String> params) {

		// The web view is cast to UIWebViewSearchWebImpl for the overlay, so this path needs that
		// implementation.
		if (urlStringPruned.startsWith(ILPETestTypes.urlLogin)) {
			((UIWebViewSearchWebImpl) aWebView).showOverlayProcessing(LocalizedString.getInstance().lookup("portalV2.label.processing.login"));

			// Login runs off the calling thread so this method can return true at once; the
			// finally hides the overlay even if login throws, posting that to the UI thread
			// because it runs on the worker thread.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						ILPIssueDef def = detailViewController.currentIssue();
						eTestingController.login(params.get("username"), params.get("password"), params.get("secureCode"), def);
					} finally {
						ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable(){
							@Override
							public void run() {
								((UIWebViewSearchWebImpl) aWebView).hideOverlayProcessing();
							}
						});
					}
				}}
			).start();

			return true;
		} else if (urlStringPruned.startsWith(ILPETestTypes.urlLoadTopic)) {
			// The topic is resolved from the request parameters by the inherited helper and loaded
			// asynchronously by the controller.
			ILPTopic topic = getTopicFromParameter(params);
			eTestingController.loadTopicAsync(topic);
			return true;
		} else if (urlStringPruned.startsWith(ILPETestTypes.urlNavigateToPortal)) {
			eTestingController.navigateToPortal();
			return true;
		} else {
			return super.handleRequest_inWebView_navigationType_withDetailViewController_withParameters(urlStringPruned, aWebView, navigationType, detailViewController, params);
		}
	}

	@Override
	public void webViewDidFinishLoad(UIWebView aWebView) {
		// In this state only the app status area is refreshed after a load; no status data or test
		// list is injected.
		updateAppStatusInformation(aWebView);
	}
	
}
