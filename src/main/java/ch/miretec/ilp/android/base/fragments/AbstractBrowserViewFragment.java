/*
 * Wraps the native WebView from the fragment's layout in a UIWebView adapter and sends its
 * navigation callbacks through one WebViewClient. When the view is created, the fragment builds
 * the adapter, sets file access, installs the client and context menu, fetches the event broker
 * from the activity, and then calls the subclass hooks hookToEvents and configureForCurrentModel.
 * The flags loadingFinished and redirect are shared by willStartLoadingPage and the client
 * callbacks, so webViewDidFinishLoad runs once per top-level load and not once for each redirect
 * hop. handleOverrideUrlLoading sorts URLs by scheme, and the subclass's
 * doShouldStartLoadWithRequest decides the remaining valid URLs.
 */
package ch.miretec.ilp.android.base.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.co.ILPDebugHandler;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Base Fragment for integration with our ILP WebView
 * 
 */
public abstract class AbstractBrowserViewFragment extends Fragment implements ILPAbstractDetailViewController.BrowserViewControllerDelegate {

	private static ILogger logger = ILPLogManager.getLogger(AbstractBrowserViewFragment.class);

	private UIWebView webView;
	private AndroidWebResourceInterceptor webResourceInterceptor;

	/**
	 * True while no load is running; it is cleared when a load starts and set again in
	 * onPageFinished unless a redirect was seen.
	 */
	private boolean loadingFinished = true;
	/**
	 * Set when a URL override arrives while a load is still running, which marks the next
	 * onPageFinished as an intermediate hop.
	 */
	private boolean redirect = false;
	protected int softkeyboardHeight;

	protected View view;
	protected EventBroker eventBroker;
	protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();
	protected AndroidResourceHelper resourceHelper;

	public abstract Object getViewController();

	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The broker comes only from an activity implementing EventBrokerInterface; otherwise it
        // stays null and disposeEvents skips unregistering.
        if (activity instanceof EventBrokerInterface) {
            this.eventBroker = ((EventBrokerInterface) activity).getEventBroker();
        }
        
        this.resourceHelper = new AndroidResourceHelper(ILPBaseRegistry.instance().getApplicationId(), this.getActivity());
    }
	
	
	@Override
	public String getBrowserId() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceStateyle) {
		super.onCreate(savedInstanceStateyle);
		// Runs before any view exists, so subclasses must not touch the web view here.
		this.initControllers();
	}

	protected void initControllers() {

	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The layout must contain R.id.webViewContent as an ExtendedWebView, or this cast fails.
		ExtendedWebView wv = (ExtendedWebView) view.findViewById(R.id.webViewContent);
		this.createBrowser(wv);

		// Built after createBrowser so the interceptor receives the adapter rather than null.
		this.webResourceInterceptor = new AndroidWebResourceInterceptor(this.getWebView(), this.getActivity());

		this.addContextMenu(view, wv);

		if (this.getActivity() instanceof EventBrokerInterface) {
			this.eventBroker = ((EventBrokerInterface) getActivity()).getEventBroker();
		}
		this.hookToEvents();
		this.configureForCurrentModel();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.getBrowser() != null) {
			this.getBrowser().resumeTimers();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Failures while pausing are only logged, so onPause itself never throws.
			if (this.getBrowser() != null && this.getBrowser().isActivated()) {
				this.getBrowser().pauseTimers();
			}
		} catch (Exception e) {
			logger.warn("Exception on pausTimers, ignoring: " + e);
		}
	}

	protected abstract void configureForCurrentModel();

	protected void hookToEvents() {

	}

	/**
	 * Reached only from onPageFinished, once the final page of a load has finished; a
	 * SystemException is logged there.
	 */
	protected void webViewDidFinishLoad() throws SystemException {
		// implement in subclasses
	}

	/**
	 * Wraps the given native WebView and installs the listeners on it.
	 * 
	 * @param view
	 */
	public void createBrowser(WebView view) {

		// The adapter is stored before the null check, so it is set even when no native view was
		// found.
		this.setWebView(this.createWebViewAdapter(view, this.getActivity(), this.eventBroker));

		if (view == null) {
			logger.warn("Could not create browser");
			return;
		}

		view.setLongClickable(true);

		view.getSettings().setAllowFileAccess(true);
		view.getSettings().setAllowFileAccessFromFileURLs(true);
		// File pages may read other file URLs but are not granted access to content from every
		// origin.
		view.getSettings().setAllowUniversalAccessFromFileURLs(false);

		this.addLocationListener(view);
		this.addKeyboardListener(view);
	}

	protected UIWebView createWebViewAdapter(WebView view, Activity activity, EventBroker eventBroker) {
		return new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(view, activity, eventBroker));
	}

	public UIWebView getWebView() {
		return webView;
	}

	public void setWebView(UIWebView webView) {
		this.webView = webView;
	}

	/**
	 * @return the Android native version of the WebView
	 */
	public WebView getBrowser() {
		return (WebView) (this.webView != null ? this.webView.getNativeBrowser() : null);
	}

	@Override
	public void willStartLoadingPage() {
		// Resets both flags before a load the code starts itself, so stale redirect state cannot
		// suppress the finish callback.
		loadingFinished = false;
		redirect = false;

	}

	protected void addLocationListener(WebView view) {
		view.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingFinished = false;
			}

			@Override
			public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {

				return AbstractBrowserViewFragment.this.handleShouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Example: page A starts loading and a redirect to B arrives, so redirect is set;
				// onPageFinished(A) leaves loadingFinished false and clears redirect;
				// onPageFinished(B) then sets loadingFinished and calls webViewDidFinishLoad once.
				if (!loadingFinished) {
					redirect = true;
				}

				loadingFinished = false;

				// Returning true stops the WebView from loading the URL itself.
				return AbstractBrowserViewFragment.this.handleOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				if (!redirect) {
					loadingFinished = true;
				}

				if (loadingFinished && !redirect) {
					try {
						AbstractBrowserViewFragment.this.webViewDidFinishLoad();
					} catch (SystemException e) {
						logger.warn("Could not finish loading webView: " + e.toString());
					}
				} else {
					redirect = false;
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

				((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler, error);
			}
		});
	}

	protected boolean handleOverrideUrlLoading(WebView view, String url) {

		try {

			// The ilp scheme is treated as http for every check below.
			url = url.replace("ilp://", "http://");

			// Returning false lets the WebView handle blank pages and javascript: URLs itself.
			if ("about:blank".equals(url) || "about:blank#".equals(url) || url.startsWith("javascript:")) {
				return false;
			} else if (url.startsWith(ILPBookSettingsHelper.instance().applicationUrlSchemeComplete())) {
				// Application URLs are passed to the view mediator and never loaded; whether to
				// confirm comes from shouldConfirmHandleApplicationUrl.
				ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(url, shouldConfirmHandleApplicationUrl());

				return true; // do not load
			} else if (url.startsWith("file://www.")) {
				url = url.replace("file://www.", "http://www.");
				if (!handleOverrideUrlLoading(view, url)) {
					view.loadUrl(url);
				}

				return true;
			} else if (url.startsWith("mailto:")) {

				try {

					String sub = StringHelper.extractURLParametersFromURL(url).get("subject");
					String extractEMail = StringHelper.extractStringFrom_until(url.replace("mailto:", ""), "?");
					if (StringHelper.isNotBlank(sub)) {
						ILPViewRegistry.instance().getViewMediator().sendByMail(extractEMail, sub);
					} else {
						ILPViewRegistry.instance().getViewMediator().sendByMail(extractEMail);
					}
				} catch (Exception e) {
					logger.error("Could not send email: " + url, e);
				}
				return true;
			} else if (url.startsWith("tel:")) {
				
				// Everything after tel: is passed on unchanged as the number.
				String phoneNumber = url.replace("tel:", "");
				ILPViewRegistry.instance().getViewMediator().callByPhone(phoneNumber);

				return true;
			} else if (url.startsWith(ILPDebugHandler.DEBUG_URL_SCHEME) || url.startsWith(ILPDebugHandler.debugLocalHostUrlString())) {
				// debug commands (migration template and file, PDF export) answer in this web view
				new ILPDebugHandler().handleUrlUsingWebView(url, webView);

				return true;
			}

			try {
				// The URL constructor serves only as a validity check. Unknown schemes throw, and
				// the URL is then offered to an external app or answered with a localized notice.
				new URL(url).toString();
			} catch (MalformedURLException e) {
				// not a url: hand it over to an external app if possible
				if (((AndroidResourceHelper) ILPBaseRegistry.instance().getResourceHelper()).canExternalAppOpenURL(url)) {
					// new URI can throw URISyntaxException, which the outer catch turns into
					// false.
					ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(url));
				}
				else {
					ILPBaseRegistry.instance().getViewHelper().alertNoticeAsync(LocalizedString.getInstance().lookup("message.external.app.notAvailable"));
				}

				return true;
			}

			NSURLRequest request = new NSURLRequest(url);

			// doShouldStartLoadWithRequest returns true to allow loading, so it is inverted: false
			// lets the WebView proceed.
			return !this.doShouldStartLoadWithRequest(request) ? true : false;
		} catch (MalformedURLException excUrl) {
			logger.error("Invalid URL to change location: " + url, excUrl);
			// On a failure, false hands the URL back to the WebView to load normally.
			return false;
		} catch (Exception e) {
			logger.error("Could not handle url: " + url, e);
			return false;
		}
	}

	/**
	 * Subclasses override this to open application URLs without confirmation.
	 */
	protected boolean shouldConfirmHandleApplicationUrl() {
		return true;
	};

	protected abstract boolean doShouldStartLoadWithRequest(NSURLRequest request);

	protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {

		// A new interceptor is created for each request and replaces the field. A null response
		// makes the WebView fetch the resource normally.
		this.webResourceInterceptor = new AndroidWebResourceInterceptor(this.getWebView(), this.getActivity());
		WebResourceResponse resourceResponse = this.webResourceInterceptor.shouldInterceptRequest(url);

		return resourceResponse;
	}

	@Override
	public boolean isSocketConnectionOpen() {

		return false;
	}

	@Override
	public void callJSFunction(String javaScript, String param) {}

	protected void addSoftkeyboardListener() {}

	protected void addKeyboardListener(WebView view) {}

	protected void addMouseListener(WebView view) {

	}

	protected void removeMouseListener() {}

	protected void addContextMenu(View view, WebView contentView) {

		// Requires an attached activity; the context menu is registered on the web view, not on
		// the fragment root.
		this.getActivity().registerForContextMenu(contentView);
	}

	@Override
	public Object changeBrowserType(String browserType) {
		return null;
	}

	public void setSupportZoom() {

		if (this.getWebView() != null) {
			boolean isFixedLayout;
			try {
				// Pinch zoom is enabled only for fixed-layout courses; if the profile or course
				// lookup fails, the course counts as not fixed.
				isFixedLayout = ILPProfileManager.instance().getCurrentProfile().getCurrentCourse().isFixedLayout();
			} catch (Exception e) {
				logger.error("Could not check if current course is fixedLayout to enable/disable pinch zoom", e);
				isFixedLayout = false;
			}

			// Assumes getBrowser is non-null whenever the adapter exists.
			WebSettings webSettings = this.getBrowser().getSettings();
			webSettings.setSupportZoom(isFixedLayout);

			if (isFixedLayout) {
				webSettings.setBuiltInZoomControls(true);
				// Gesture zoom stays on while the on-screen zoom buttons are hidden.
				webSettings.setDisplayZoomControls(false);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases broker handlers and the web view after the framework's own teardown.
		disposeEvents();
	}

	/**
	 * Unregisters every handler collected in eventHandlers, then detaches and disposes the web
	 * view. Because both fields are nulled, a second call does nothing.
	 */
	public void disposeEvents() {
		if (this.eventBroker != null) {
			this.eventBroker.unregisterAll(this.eventHandlers);
			this.eventBroker = null;
		}

		// The native view must still have a ViewGroup parent at this point for the removal cast to
		// work.
		if (this.webView != null) {
			((ViewGroup) ((WebView) this.webView.getNativeBrowser()).getParent()).removeView((View) this.webView.getNativeBrowser());
			this.webView.dispose();
			this.webView = null;
		}
	}

}
