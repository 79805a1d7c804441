/*
 * Handles the phase while a test is running. The page HTML is passed through unchanged, and
 * nothing happens when it loads. A topic URL loads the requested topic; an evaluate URL asks the
 * user to confirm, and only a yes shows a processing overlay and starts evaluation on the UI
 * thread. Other URLs go to the base handler.
 */
package ch.miretec.ilp.vc.etest;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewWebV2Impl;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;

public class ILPETestRunningState extends ILPAbstractETestingState {

    public static final String STATE_NAME = "eTestRunning";

    public ILPETestRunningState(ILPETestingAdditionalDetailViewController eTestingController) {
        this.eTestingController = eTestingController;
    }

    @Override
    public String getStateName() {
        return STATE_NAME;
    }

    /**
     * The running page needs no placeholder substitution.
     */
    public String modifyHtml(String html, ILPAbstractDetailViewController detailViewController) {

        return html;
    }

    /**
     * Unlike the finished state, no app-status refresh is triggered.
     */
    public void webViewDidFinishLoad(UIWebView webView) {
    }

    @Override
    public boolean handleRequest_inWebView_navigationType_withDetailViewController_withParameters(String url, final UIWebView webView, WebHelper.UIWebViewNavigationType navigationType, final ILPAbstractDetailViewController detailViewController, ExtendedHashMap<String, String> parameters) {
        if (url.startsWith(ILPETestTypes.urlLoadTopic)) {
            ILPTopic topic = getTopicFromParameter(parameters);
            eTestingController.loadTopicAsync(topic);
            return true;
        }
        // Returns true at once; the question is answered later through the callback, and cancel or
        // no leaves the test running.
        if (url.startsWith(ILPETestTypes.urlEvaluateETest)) {
            ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback("message.etesting.exit.testing", new ViewHelper.OnResultCallback() {

                public void onYes() {
                    ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {

                        public void run() {
                            ((UIWebViewWebV2Impl) webView).showOverlayProcessing(LocalizedString.getInstance().lookup("message.etesting.evaluating"));
                            // Called with null as its first argument, after the overlay is shown
                            // so the user sees progress during evaluation.
                            eTestingController.evaluateETest(null, detailViewController);
                        }

                    });
                }

                public void onCancel() {
                }

                public void onNo() {
                }

            });
            return true;
        }

        return super.handleRequest_inWebView_navigationType_withDetailViewController_withParameters(url, webView, navigationType, detailViewController, parameters);
    }
}
