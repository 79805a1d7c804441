/*
 * Global-search view that takes all its behaviour from UIWebViewWebV2Impl, built around the given
 * wrapped view.
 */
package ch.miretec.ilp.base.fo;

public class UIWebViewGlobalSearchImpl extends UIWebViewWebV2Impl implements UIWebViewGlobalSearch {

    public UIWebViewGlobalSearchImpl(UIWebView webView) {
        super(webView);
    }
}
