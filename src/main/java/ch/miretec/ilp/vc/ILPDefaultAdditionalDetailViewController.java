/*
 * Provides a do-nothing additional detail view controller named "defaultController": it declines
 * every web view request, returns HTML as passed in, and ignores activation, deactivation and page
 * load.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.WebHelper;

/**
 * Default additional detail view controller that handles no requests and leaves the HTML unchanged.
 */
public class ILPDefaultAdditionalDetailViewController extends ILPAdditionalDetailViewController {

    //****************************************************************************************************************
    // GETTER & SETTER

    private static final String controllerName = "defaultController";

    /**
     * Each instance reports the same constant name, "defaultController".
     */
    @Override
    public String getControllerName() {
        return controllerName;
    }

    @Override
    public void activated() {}

    @Override
    public void deactivate() {}

    /**
     * Returns false for every request, whatever its URL or navigation type, and never reads its
     * arguments.
     */
    @Override
    public boolean handleRequest_inWebView_navigationType_withDetailViewController(NSURLRequest request, UIWebView webView, WebHelper.UIWebViewNavigationType navigationType, ILPAbstractDetailViewController detailViewController) {
        return false;
    }

    @Override
    public String modifyHtml_withDetailViewController(String html, ILPAbstractDetailViewController controller) {
        return html;
    }

    @Override
    public void webViewDidFinishLoad(UIWebView webView) { }
}
