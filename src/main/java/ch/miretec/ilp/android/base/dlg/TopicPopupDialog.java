/*
 * Shows one topic in a dimmed, title-less popup whose WebView is wrapped in a search-capable
 * adapter and driven by an ILPTopicPopupController, with a button that navigates to the topic and
 * closes the popup. The topic must be set through setCurrentTopic before the view is created,
 * because onCreateView builds the controller from it and then loads it. A custom WebViewClient
 * sends resource requests through an interceptor and link clicks through a navigation handler. The
 * loadingFinished and redirect flags let webViewDidFinishLoad reach the controller only when a
 * load ends without a redirect. Zoom is turned on for fixed-layout courses.
 */
package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPTopicPopupController;

import java.net.MalformedURLException;

public class TopicPopupDialog extends DialogFragment {

	private static ILogger logger = ILPLogManager.getLogger(TopicPopupDialog.class);

	/**
	 * True while no page load is running; cleared when a load starts or a URL is overridden, and
	 * set again in onPageFinished unless that finish belongs to a redirect.
	 */
	private boolean loadingFinished = true;

	/**
	 * Set when a new URL is requested before the current load has finished, so the next
	 * onPageFinished counts as an intermediate page and only clears this flag.
	 */
	private boolean redirect = false;

	/**
	 * Stays null when the hosting activity does not implement EventBrokerInterface; it is handed
	 * unchanged to the web view adapter.
	 */
	protected EventBroker eventBroker;

	private View view;

	private ILPTopic currentTopic;

	private UIWebViewSearchWeb webViewAdapter;

	private ILPTopicPopupController topicController;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof EventBrokerInterface) {
			this.eventBroker = ((EventBrokerInterface) activity).getEventBroker();
		}
	}

	public ILPTopic getCurrentTopic() {
		return currentTopic;
	}

	public void setCurrentTopic(ILPTopic currentTopic) {
		this.currentTopic = currentTopic;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.DialogFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.topic_popup_dialog, container, false);
		// Registers the popup view as the parent view on the shared view helper, a global side
		// effect.
		ILPBaseRegistry.instance().getViewHelper().setParentView(view);

		final float scale = getResources().getDisplayMetrics().density;

		Window w = getDialog().getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// Offsets and sizes are given in density-independent units; at density 2.0 the window sits
		// 400 pixels across and 100 pixels down.
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
		// the density is applied before truncating to whole pixels
		lp.x = (int) (scale * 200);
		lp.y = (int) (scale * 50);
		// At density 1.5 the window is 750 by 600 pixels. At density 2.0
		// it is 1000 by 800.
		lp.width = (int) (scale * 500);
		lp.height = (int) (scale * 400);
		// Assigning flags replaces any flags the window already had, leaving only dimming, which
		// dimAmount then controls.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = AndroidApplicationConfig.DIALOG_DIM_BEHIND;
		// With top gravity, lp.y is measured from the top edge of the screen.
		w.setGravity(Gravity.TOP);
		w.requestFeature(Window.FEATURE_NO_TITLE);
		w.setAttributes(lp);

		WebView webView = (WebView) view.findViewById(R.id.webViewContent);
		// The adapter is shared by the controller, the interceptor and the navigation handler; the
		// controller captures currentTopic here, so it must already be set.
		webViewAdapter = new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(webView, getActivity(), eventBroker));
		topicController = new ILPTopicPopupController(currentTopic, webViewAdapter);
		// The client is installed before loadTopic so that the very first load already passes
		// through the interceptor and the finish tracking.
		addLocationListener(webView);

		// When no topic is set this dismisses the dialog, but creation still completes and
		// loadTopic then skips the null topic.
		configureView();

		final ImageView navigateButton = (ImageView) view.findViewById(R.id.navigateBtn);
		navigateButton.setImageBitmap((Bitmap) ApplicationConfig.instance()
				.getUIImageForKey("icons/common/action.png").getObject());
		navigateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Navigation is started before dismissal, while the controller and dialog are
				// still live.
				topicController.navigateToTopic();
				getDialog().dismiss();
			}
		});

		loadTopic(currentTopic);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so webViewAdapter exists and setSupportZoom is not skipped.
		setSupportZoom(isFixedLayout());
	}

	protected boolean isFixedLayout() {
		// The topic's own issue wins; the registry's current issue is the fallback, and with
		// neither the layout counts as not fixed.
		ILPIssueDef currentIssue = currentTopic != null ? currentTopic.getIssue() : null;
		if (currentIssue == null) {
			currentIssue = ILPBookRegistry.instance().getCurrentIssue();
		}
		if (currentIssue != null) {
			return currentIssue.getCourse().isFixedLayout();
		}
		return false;
	}

	public void setSupportZoom(boolean supportZoom) {
		// Before onCreateView the adapter is null and this call has no effect.
		if (webViewAdapter != null) {
			WebView webView = getBrowser();
			WebSettings webSettings = webView.getSettings();
			webSettings.setSupportZoom(supportZoom);
			// Enabling zoom also enables the wide viewport and pinch zoom with on-screen buttons
			// hidden; disabling it only switches zoom off and leaves these settings as they were.
			if (supportZoom) {
				webSettings.setUseWideViewPort(true);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setDisplayZoomControls(false);
			}
		}
	}

	protected void loadTopic(ILPTopic topic) {
		this.currentTopic = topic;
		if (currentTopic != null) {
			topicController.loadTopic(topic);
		}
	}

	public void configureView() {
		if (currentTopic == null) {
			super.dismiss();
		}
	}

	protected void addLocationListener(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingFinished = false;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return handleShouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

				// Trace of a redirect: onPageStarted clears loadingFinished, an override arrives
				// while it is still false and sets redirect, the following onPageFinished keeps
				// loadingFinished false and clears redirect, and the final page's finish then
				// calls webViewDidFinishLoad.
				if (!loadingFinished) {
					redirect = true;
				}

				loadingFinished = false;
				return handleOverrideUrlLoading(view, urlNewString);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!redirect) {
					loadingFinished = true;
				}

				if (loadingFinished && !redirect) {
					webViewDidFinishLoad();
				}
				else {
					redirect = false;
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
				((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view,
						handler, err);
			}
		});
	}

	protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {
		// Each request gets a fresh interceptor around the shared adapter, and its response is
		// handed straight back to the WebView.
		return new AndroidWebResourceInterceptor(webViewAdapter).shouldInterceptRequest(url);
	}

	protected boolean handleOverrideUrlLoading(WebView view, String urlNewString) {
		boolean overrideUrlLoading;

		// A navigation handler is created on every call with the controller as its delegate.
		final ILPWebViewNavigationHandler navigationHandler = ILPViewRegistry.instance().getViewControllerFactory()
				.navigationHandlerWithDelegate(topicController);

		try {
			// Returning true makes the WebView skip about: URLs entirely.
			if (urlNewString != null && urlNewString.startsWith("about:")) {
				return true;
			}
			else if (urlNewString.startsWith(ILPBookSettingsHelper.instance().applicationUrlSchemeComplete())) {
				// Application-scheme URLs are passed to the view mediator instead of being loaded
				// in the WebView.
				ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(urlNewString, true);
				return true;
			}
			else {
				// A MalformedURLException raised here is caught below, so the URL is logged and
				// skipped rather than loaded.
				NSURLRequest urlNewRequest = new NSURLRequest(urlNewString);
				WebHelper.UIWebViewNavigationType captureResult = webViewAdapter
						.detectNavigationTypeUsingRequest(urlNewRequest);

				overrideUrlLoading = navigationHandler.webView_shouldStartLoadWithRequest_navigationType_currentTopic(
						webViewAdapter, urlNewRequest, captureResult, currentTopic);
			}
		}
		catch (MalformedURLException e) {
			logger.error("Invalid URL to change location", e);
			overrideUrlLoading = false;
		}
		catch (Exception e1) {
			logger.error("Could not retrieve resource", e1);
			overrideUrlLoading = false;
		}
		// The handler answers whether loading may start, and WebViewClient expects the opposite,
		// so the value is inverted: a handler result of true lets the WebView load the URL, while
		// a handler result of false or any caught exception stops it.
		return !overrideUrlLoading;
	}

	protected void webViewDidFinishLoad() {
		topicController.webViewDidFinishLoad();
	}

	private WebView getBrowser() {
		return (WebView) webViewAdapter.getNativeBrowser();
	}
}
