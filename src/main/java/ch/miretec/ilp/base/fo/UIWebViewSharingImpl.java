/*
 * Adds no behaviour of its own; every UIWebViewSharing call runs the inherited UIWebViewWebV2Impl
 * code.
 */
package ch.miretec.ilp.base.fo;

public class UIWebViewSharingImpl extends UIWebViewWebV2Impl implements UIWebViewSharing {

    public UIWebViewSharingImpl(UIWebView jsWebView) {
        super(jsWebView);
    }

}
