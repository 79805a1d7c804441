/*
 * Shows the dashboard inside a browser fragment. onCreateView inflates the layout, turns its web
 * view into the browser, builds a dashboard view controller around the wrapped view, clears the
 * page and asks that controller to render the dashboard. Page loads are then decided by the same
 * controller through doShouldStartLoadWithRequest. The toolbar, resize, close and note popover
 * hooks are left empty.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.fragments.AbstractBrowserViewFragment;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPDashboardViewController;

public class DashboardDetailViewFragment extends AbstractBrowserViewFragment {

    private static ILogger logger = ILPLogManager.getLogger(DashboardDetailViewFragment.class);

    private ILPDashboardViewController viewController;

    public DashboardDetailViewFragment() {
        super();        
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view to the container itself.
        view = inflater.inflate(getLayoutResourceId(), container, false);

        WebView webView = (WebView) view.findViewById(R.id.webViewContent);

        createBrowser(webView);
        // Built around getWebView(), the base class web view narrowed to UIWebViewSearchWeb, so it
        // comes after createBrowser(webView).
        viewController = ILPViewRegistry.instance().getViewControllerFactory().createDashboardViewController(getWebView());

        addLocationListener(webView);
        hookToEvents();
        configureForCurrentModel();
        // The content is cleared before showDashboard renders into the same web view.
        getWebView().setText("", true);
        showDashboard();

        return view;
    }

    @Override
    protected void hookToEvents() {
        // the dashboard subscribes to no events
        new EventHandler() {

            @Override
            public void handleEvent(Event event) {
                event.getTopic();
            }
        };

        // A missing broker is only logged; no subscription is made in either case.
        if (eventBroker == null) {
            logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
    }

    @Override
    protected void configureForCurrentModel() {
    }


    @Override
    public UIWebViewSearchWeb getWebView() {
        // The cast holds only if the base class web view is a UIWebViewSearchWeb; otherwise it
        // throws ClassCastException.
        return (UIWebViewSearchWeb) super.getWebView();
    }

    protected int getLayoutResourceId() {
        return R.layout.general_phone_view;
    }

    @Override
    public void enableToolbar() {

    }

    @Override
    public void disableToolbar() {

    }

    public void windowResized() {

    }

    @Override
    public void changeDelegateSize() {

    }

    @Override
    public boolean close() {
        return false;
    }

    public void showDashboard() {
        viewController.showDashboard();
    }

    @Override
    public void displayAnnotationPopoverViewForNote(ILPNote note, boolean animated) {

    }

    @Override
    public Object getViewController() {
        // Null until onCreateView has run, since viewController is only assigned there.
        return viewController;
    }

    @Override
    protected boolean doShouldStartLoadWithRequest(NSURLRequest request) {
        // The wrapper derives the navigation type from the request itself, and no current issue is
        // passed (null). The controller's boolean result decides whether the load goes ahead.
        WebHelper.UIWebViewNavigationType navigationType = getWebView().detectNavigationTypeUsingRequest(request);
        return viewController.webView_shouldStartLoadWithRequest_navigationType_currentIssue(getWebView(), request, navigationType, null);
    }
}
