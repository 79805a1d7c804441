/*
 * A no-op implementation of the additional view controller hooks. It has a fixed name and builds
 * no toolbar. Activation and deactivation do nothing, and no web view request is claimed. HTML and
 * meta tags come back untouched, no extra body CSS class is added, and load completion is ignored.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.mo.ILPIssueDef;

/* ----------------------------------------------------------
 * ILPDefaultAdditionalViewController
 *
 *  Default implementation which adds no additional behavior.
 * ----------------------------------------------------------
 *
 */ 
public class ILPDefaultAdditionalViewController extends ILPAdditionalViewController {

	/* ----------------------------------------------------------
	 * getControllerName
	 * ---------------------------------------------------------- */ 

	@Override
	public String getControllerName() {
		// Fixed identifier, the same for every instance; nothing else in this class depends on it.
		return "defaultController";
	}
	

	/* ----------------------------------------------------------
	 * createToolbar
	 * ---------------------------------------------------------- */ 

	@Override
	public void createToolbar(ILPIssueDef issue, boolean hasExercises) {
	}


	/* ----------------------------------------------------------
	 * activated
	 * ---------------------------------------------------------- */ 
	
	@Override
	public void activated() {
	}


	/* ----------------------------------------------------------
	 * deactivate
	 * ---------------------------------------------------------- */ 
	
	@Override
	public void deactivate() {
	}
	
	
	/* ----------------------------------------------------------
	 * handle request
	 * ---------------------------------------------------------- */ 
	
	@Override
	public boolean handleRequest_inWebView_navigationType_withDetailViewController(NSURLRequest request, 
										 UIWebView webView, 
										 WebHelper.UIWebViewNavigationType navigationType,
										 ILPAbstractDetailViewController strategyAdapter) {
		// The request, web view, navigation type and detail view controller are all ignored, and
		// the answer is false in every case.
		return false;
	}

	
	/* ----------------------------------------------------------
	 * html modifications
	 * ---------------------------------------------------------- */ 

	@Override
	public String modifyHtml_withDetailViewController(String htmlContent) {
		// Pass-through: the caller's HTML comes back as the very same reference, null included.
		return htmlContent;
	}


	/* ----------------------------------------------------------
	 * meta tag modifications
	 * ---------------------------------------------------------- */ 

	@Override
	public String modifyMetaTags_withDetailViewController(String htmlContent) {
		// Same pass-through as the HTML hook, applied to the content given for meta tag changes.
		return htmlContent;
	}


	/* ----------------------------------------------------------
	 * body CSS class
	 * ---------------------------------------------------------- */ 

	@Override
	public String addditionalBodyCSSClass(boolean hasExercises) {
		// An empty string rather than null, whether or not the issue has exercises.
		return "";
	}


	/* ----------------------------------------------------------
	 * webViewDidFinishLoad
	 * ---------------------------------------------------------- */ 

	@Override
	public void webViewDidFinishLoad(UIWebView webView) {
	}
}
