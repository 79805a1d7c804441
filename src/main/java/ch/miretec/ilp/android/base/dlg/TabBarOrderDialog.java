/*
 * Shows a tab-bar ordering page in a WebView inside a dialog placed from the screen's top-left
 * corner, which dims what is behind it and closes on a touch outside it. onAttach takes the event
 * broker from the activity, onCreateView wraps the WebView in an adapter and places the window,
 * and onViewCreated installs the WebViewClient before loading the page HTML. Link navigations are
 * passed to the view controller factory's navigation handler. Dismissing the dialog posts
 * "courseOrderChanged" with an empty property map through the broker.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPTabBarPopupViewController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TabBarOrderDialog extends DialogFragment {

	private static ILogger logger = ILPLogManager.getLogger(TabBarOrderDialog.class);

	/**
	 * The event broker to emit the application wide events
	 */
	private EventBroker eventBroker;

	private View view;

	/**
	 * The web view
	 */
	private UIWebViewSearchWeb webViewAdapter;

	public TabBarOrderDialog() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// When the activity does not implement EventBrokerInterface the broker stays null, and the
		// adapter built in onCreateView then receives null.
		if (activity instanceof EventBrokerInterface) {
			this.eventBroker = ((EventBrokerInterface) activity).getEventBroker();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.DialogFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ILPDialog);
		// Lets the back key dismiss the dialog, which also ends in onDismiss.
		setCancelable(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.browser_popup_dialog, container, false);

		WebView webView = (WebView) view.findViewById(R.id.webViewContent);
		// getBrowser, the request interceptor and the navigation handler all reach the WebView
		// through this adapter, so it must exist before onViewCreated runs.
		this.webViewAdapter = new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(webView, getActivity(),
				this.eventBroker));

		Window window = this.getDialog().getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		// wmlp is changed here and applied by setAttributes further down.
		WindowManager.LayoutParams wmlp = window.getAttributes();
		// Asks for the soft keyboard to be shown whenever this window gets focus.
		wmlp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		// Set the position of the Dialog
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Offsets are scaled by the screen density. With density 2.0: x = 200, y = 160,
		// width = 1000 pixels; a density of 1.5 gives x = 150, y = 120, width = 750.
		wmlp.x = (int) (100 * metrics.density); // x position
		wmlp.y = (int) (80 * metrics.density); // y position
		wmlp.width = (int) (500 * metrics.density); // dialog width
		wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Assigning flags replaces all flags read from the window with dim-behind alone; dimAmount
		// then sets how dark the background becomes.
		wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wmlp.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// With TOP | LEFT gravity, wmlp.x and wmlp.y are offsets from the top-left corner of the
		// screen.
		window.setGravity(Gravity.TOP | Gravity.LEFT);

		window.setAttributes(wmlp);

		// Dismiss the dialog when touching outside of it
		this.getDialog().setCanceledOnTouchOutside(true);

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.DialogFragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		this.addLocationListener(this.getBrowser());
		this.setHtmlContent();
	}

	/**
	 * The html content displayed
	 */
	protected void setHtmlContent() {

		// The popup controller's tab bar HTML is wrapped by ILPBaseTypes into a loading page
		// before it is shown.
		String loadingPage = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(ILPTabBarPopupViewController
				.getTabBarManagerHtml());

		try {
			this.webViewAdapter.loadHTMLString_baseURL(loadingPage, new URL("http://bundle/"));
		} catch (MalformedURLException malformedURLException) {
			logger.warn("Could not load url http://bundle/, reason: " + malformedURLException);
		}
	}

	/**
	 * Adds the location listener to the WebView.
	 * 
	 * @param webView
	 *            the WebView
	 */
	public void addLocationListener(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return handleShouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean result = false;

				NSURLRequest request;
				try {
					request = new NSURLRequest(url);
				} catch (MalformedURLException e) {
					logger.warn("Could not create NSURL request for reorderin tab bar");
					// If the URL cannot be turned into a request, false lets the WebView load it
					// itself.
					return false;

				}
				// The handler is built with a null delegate and gets a null current issue and
				// always the navigation type Other. Its result is negated: a true from the handler
				// returns false so the WebView loads the URL, and a false returns true so the
				// WebView skips it.
				result = ILPViewRegistry.instance().getViewControllerFactory().navigationHandlerWithDelegate(null)
						.webView_shouldStartLoadWithRequest_navigationType_currentIssue(webViewAdapter, request,
								WebHelper.UIWebViewNavigationType.UIWebViewNavigationTypeOther, null);

				// Negates the return value
				return !result;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler,
						error);
			}
		});
	}

	/**
	 * Handles the shouldInterceptRequest method call delivered by the
	 * WebViewClient callback
	 * 
	 * @param view
	 *            the web view
	 * @param url
	 *            the request
	 * @return the delivered data when request was correctly resolved, otherwise
	 *         null
	 */
	protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {
		// A new interceptor is made for each request. A null result lets the WebView fetch the
		// resource itself.
		return new AndroidWebResourceInterceptor(this.webViewAdapter).shouldInterceptRequest(url);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Map<String, Object> properties = new HashMap<String, Object>();
		// Each dismissal posts this event, whether it came from the back key or from a touch
		// outside the dialog.
		this.eventBroker.post("courseOrderChanged", properties);
		super.onDismiss(dialog);
	}

	/**
	 * @return the browser
	 */
	public WebView getBrowser() {
		// The cast relies on the adapter wrapping the android WebView that onCreateView passed to
		// it.
		return (WebView) this.webViewAdapter.getNativeBrowser();
	}

}
