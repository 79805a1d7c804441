/*
 * Additional view controller for eTesting. It hides the current master view when it is created and
 * sends web-view requests and load completion to a handler it builds itself. It also switches the
 * book registry into eTest mode on every request it receives.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPDefaultAdditionalViewController;

public class ILPETestingV2AdditionalViewController extends ILPDefaultAdditionalViewController {

	public static final ILogger logger = ILPLogManager.getLogger(ILPETestingV2AdditionalViewController.class);
	public static final String CONTROLLER_NAME = "eTestingController";

	// Attributes

	private ILPAbstractETestingHandler handler;

	// Initialization

	public ILPETestingV2AdditionalViewController() {
		super();
		logger.info("eTestingAdditionalViewController initialized");
		// The concrete handler is fixed here, and all request and load handling goes through it.
		handler = new ILPVeledesETestingHandler();
		ILPViewRegistry.instance().getViewMediator().hideCurrentMasterView();
	}
	
	@Override
	public boolean handleRequest_inWebView_navigationType_withDetailViewController(NSURLRequest request, UIWebView webView, WebHelper.UIWebViewNavigationType navigationType, ILPAbstractDetailViewController detailViewController) {
		// The mode flag is set before delegating, so the handler already sees eTest mode while it
		// processes the request.
		ILPBookRegistry.instance().setInETestMode(true);
		return handler.handleRequest_inWebView_navigationType_withDetailViewController(request, webView, navigationType, detailViewController);
	}

	@Override
	public void webViewDidFinishLoad(UIWebView webView) {
		handler.webViewDidFinishLoad(webView);
	}
	
	@Override
	public void activated() {
		// Runs only when a course is selected, so activating with no current course does nothing
		// except log.
		if (ILPBookRegistry.instance().getCurrentCourse() != null) {
			ILPBookRegistry.instance().getCurrentCourse().getForceLoadIssue();
		}
		logger.info("eTestingViewController activated");
	}

	@Override
	public void deactivate() {
		logger.info("eTestingViewController deactivated");
	}

	@Override
	public String getControllerName() {
		return CONTROLLER_NAME;
	}

}
