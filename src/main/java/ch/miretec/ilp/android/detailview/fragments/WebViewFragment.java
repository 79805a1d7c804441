/*
 * Runs an in-app web browser with a URL bar, navigation and external-browser buttons, and a logo
 * shown only in landscape. onAttach takes the event broker and activity, onCreate inflates the
 * layout and wraps its WebView in an adapter, and onCreateView wires the controls, subscribes to
 * page events and loads a start page. Every navigation goes through loadRequest, which picks a
 * loading path by URL prefix or suffix, or shows a localized no-connection page when the device
 * reports no network. Other components can open pages by publishing "loadWebPageRequest" events,
 * and onDestroy unregisters the handler again.
 */
package ch.miretec.ilp.android.detailview.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.android.detailview.R;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebViewFragment extends Fragment {
	private static ILogger logger = ILPLogManager.getLogger(WebViewFragment.class);

	/**
	 * Written by loadRequest and onPageStarted; read by goAction and the external-browser button.
	 */
	private EditText urlEditText;
	/**
	 * Created in onCreate together with rootView; onCreateView and loadRequest use it without a
	 * null check.
	 */
	private AndroidWebViewAdapter webViewAdapter;
	private View rootView;
	/**
	 * Set only when the host activity implements EventBrokerInterface, otherwise null; onDestroy
	 * clears it.
	 */
	protected EventBroker eventBroker;
	/**
	 * Handlers registered by hookToEvents, kept so onDestroy can unregister them; a non-empty list
	 * means this instance has already subscribed.
	 */
	protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();
	/**
	 * Set only together with eventBroker; openExternalBrowser does nothing while it is null.
	 */
	private Activity activity;
	
	private NSURLRequest currentRequest;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof EventBrokerInterface) {
			eventBroker = ((EventBrokerInterface) activity).getEventBroker();
			this.activity = activity;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		ImageView logo = ((ImageView) rootView.findViewById(R.id.logoWebView));

		int mNewOrientation = getActivity().getResources().getConfiguration().orientation;

		if (logo != null && logo.getBackground() != null) {
			// Landscape oder Portrait
			if (mNewOrientation == Configuration.ORIENTATION_PORTRAIT || mNewOrientation == Configuration.ORIENTATION_SQUARE) {
				logo.setVisibility(View.GONE);

			} else {
				logo.setVisibility(View.VISIBLE);
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			rootView = inflater.inflate(R.layout.web_view, null, false);
			WebView webView = (WebView) rootView.findViewById(R.id.webViewContent);
			// The adapter gets eventBroker as it is now, which is null when the activity has no
			// broker.
			webViewAdapter = new AndroidWebViewAdapter(webView, getActivity(), eventBroker);
			changeAgentLogo();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Converts 5 density-independent pixels to pixels, e.g. density 2.0 gives 10 px padding
		// above and below the URL bar.
		float sc = getResources().getDisplayMetrics().density;
		RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.urlBar);

		layout.setPadding(0, (int) (5 * sc), 0, (int) (5 * sc));

		urlEditText = (EditText) rootView.findViewById(R.id.urlField);
		urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Done, Go and Next all navigate; returning false leaves the action unconsumed so
				// the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
					goAction();
				}
				return false;
			}
		});

		webViewAdapter.getBrowser().getSettings().setJavaScriptEnabled(true);

		// With this literal the http branch below is taken, not the bundle-resource lookup.
		String initalURLString = "http://www.google.com";

		// The client is set before the first load, so onPageStarted already updates the URL bar
		// for the start page.
		addLocationListener(webViewAdapter.getBrowser());

		// The variable is reused for each toolbar image in turn; this one is the stop button.
		ImageView goButton = (ImageView) rootView.findViewById(R.id.stopButton);
		goButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/webpage/stop_off.png").getObject());
		goButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				webViewAdapter.stop();
				// Stopping also leaves the browser and returns to the current e-book.
				ILPViewRegistry.instance().getViewMediator().navigateToCurrentEBook();
			}
		});

		goButton = (ImageView) rootView.findViewById(R.id.goBack);
		goButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/webpage/arrow_backwards_off.png").getObject());
		goButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				if (webViewAdapter.isBackEnabled()) {
					webViewAdapter.back();
				}
			}
		});

		goButton = (ImageView) rootView.findViewById(R.id.goForward);
		goButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/webpage/arrow_forwards_off.png").getObject());
		goButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				if (webViewAdapter.isForwardEnabled()) {
					webViewAdapter.forward();
				}
			}
		});


		goButton = (ImageView) rootView.findViewById(R.id.goAction);
		goButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/webpage/action_off.png").getObject());
		goButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// Uses the text in the URL bar, which may have been edited and differ from the
				// loaded page.
				String urlString = urlEditText.getText().toString();
				openExternalBrowser(urlString);
			}
		});


		goButton = (ImageView)rootView.findViewById(R.id.goButton);
		goButton.setImageBitmap((Bitmap) ApplicationConfig.instance().getUIImageForKey("icons/common/reload_off.png").getObject());
		goButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				goAction();
			}
		});
		
		// onCreateView can run again for the same instance; this guard keeps the handler from
		// being subscribed twice.
		if (eventHandlers.isEmpty()) {
			hookToEvents();
		}

		try {
			URL initalURL;
				if (initalURLString.startsWith("http://") || initalURLString.startsWith("https://")) {
					initalURL = new URL(initalURLString);
				}
				else {		
					// A relative name is resolved as a bundle resource, and the string is replaced
					// so the warning below shows the resolved form.
					initalURL = FileHelper.urlForBundleResource(initalURLString);
					initalURLString = initalURL.toExternalForm();
				}		
			loadRequest(new NSURLRequest(initalURL));
		} catch (Exception error) {
			// Query parameters are stripped before the URL is logged.
			logger.warn("Could not navigate to initalURLString: " + StringHelper.removeURLParams(initalURLString));
		}

		return rootView;
	}
	
	protected void goAction() {
		URL tempUrl;
		String urlString = urlEditText.getText().toString();
		try {
			if (urlString.toLowerCase().startsWith("http://") || urlString.toLowerCase().startsWith("https://")) {
				tempUrl = new URL(urlString);
				currentRequest = new NSURLRequest(tempUrl);
			}
			else {
				// looks like a host name: prepend the scheme, otherwise search for the text
				if (urlString.contains(".") && !urlString.contains(" ")) {
					urlString = "http://" + urlString;	
					tempUrl = new URL(urlString);
					currentRequest = new NSURLRequest(tempUrl);
				}
				else {				
					// The search request uses the app's language code.
					currentRequest = WebHelper.buildGoogleURLRequestForSearchText_language(urlString, ILPBaseSettingsHelper.instance().appLanguageCode());
				}
			}
			loadRequest(currentRequest);
		} catch (Exception error) {
			logger.warn("Invalid url entered: " + urlString);
		}
		// Runs even when the URL could not be built, so the keyboard always closes.
		hideSoftKeyboard(getActivity(), rootView);

	}

	/**
	 * Uses the view's window token to close the soft keyboard; nothing happens if the input
	 * service is unavailable.
	 */
	public static void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
	}

	protected void addLocationListener(WebView browser) {
		WebViewClient wvClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Mirrors every started page, including links followed inside it, into the URL
				// bar; data:text URLs are skipped so the bar keeps the address loadRequest wrote.
				if (!url.startsWith("data:text")) {
					urlEditText.setText(url);
				}
			}
			
			// SSL errors are decided by the app's view helper, which must be an AndroidViewHelper.
			@Override
			public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
				((AndroidViewHelper)ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(webView, sslErrorHandler, sslError);
			}
		};
		browser.setWebViewClient(wvClient);
	}
	
	
	/**
	 * The handler checks the topic again and loads the NSURLRequest stored under "urlRequest"; it
	 * is recorded even when the broker is null, so no second subscription is tried later.
	 */
	private void hookToEvents() {
		EventHandler eventHandler = new EventHandler() {
			@Override
			public void handleEvent(Event event) {
				if (event.getTopic().equals("loadWebPageRequest")) {
					NSURLRequest urlRequest = (NSURLRequest)event.getProperty("urlRequest");
					loadRequest(urlRequest);
				}
			}
		};
		if (eventBroker != null) {
			eventBroker.subscribe("loadWebPageRequest", eventHandler);
		}
		else {
			logger.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		eventHandlers.add(eventHandler);	
	}

	/**
	 * The parameter shadows the field; storing it and setting the URL bar happen before the
	 * network check, so the bar shows the requested address even when the no-connection page is
	 * displayed.
	 */
	protected void loadRequest(NSURLRequest currentRequest) {
		this.currentRequest = currentRequest;
		urlEditText.setText(currentRequest.getUrl().toString());
		if (!UIDevice.currentDevice().networkAvailable(false)) {
			loadNoConnectionPage();
		}
		else {
			try {
				// Local bundle and file pages are read via getFile, platform pages via getUrl;
				// both are rewritten for local resource loading and injected as HTML.
				if (currentRequest.getUrl().toString().startsWith("http://bundle/")
				|| currentRequest.getUrl().toString().startsWith("file:/")
					) {
						String htmlString = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(FileHelper.contentsOfFile(currentRequest.getFile()));
						webViewAdapter.setText(htmlString, true);
				}
				else if (currentRequest.getUrl().toString().startsWith("platform:/")) {
					String htmlString = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(FileHelper.contentsOfFile(currentRequest.getUrl()));
					webViewAdapter.setText(htmlString, true);
				}
				else if (currentRequest.getUrl().toString().endsWith(".pdf")) {
					// The suffix check is case-sensitive; a matching URL is appended as the url
					// parameter of an embedded online viewer.
					webViewAdapter.setUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + currentRequest.getUrl().toString());
				} else {
					// Only non-PDF URLs reach this check; in exam mode any URL starting with
					// "http" is logged and nothing is loaded.
					if (ILPBaseSettingsHelper.instance().isExamMode() && (currentRequest.getUrl().toString().startsWith("http"))) {
						// web pages are not loaded in exam mode
						logger.warn("Navigation to web page: " + currentRequest + " is disabled in exam mode");
					} else {
						webViewAdapter.setUrl(currentRequest.getUrl().toString());
					}
				}
			} catch (Exception e) {
				// Any failure in reading or loading is only logged; the view keeps its previous
				// content.
				logger.error("Could not load urlRequest: " + currentRequest);
			}
		}
	}
	
	protected void loadNoConnectionPage() {
		// The page file name comes from settings and its localized contents are used; nothing is
		// shown if the adapter was never created.
		String htmlString = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(FileHelper.localizedContentsOfAppConfigBundleResource(ILPSettingsHelper.instance().noConnectionFilename()));
		if (webViewAdapter != null) {
			webViewAdapter.setText(htmlString, true);
		}
	}
	
	/**
	 * Replaces the logo image only when the settings image, its bitmap and the image view all
	 * exist; otherwise the layout's image stays, and any exception is logged.
	 */
	protected void changeAgentLogo() {
		try {
			ImageView imageView = (ImageView) rootView.findViewById(R.id.logoWebView);
			UIImage logoImage = ILPBookSettingsHelper.instance().logoImage();
			if (logoImage != null) {
				Bitmap logoBitmap = (Bitmap)logoImage.getObject();
				if (imageView != null) {
					if (logoBitmap != null) {
						imageView.setImageBitmap(logoBitmap);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not change agent logo", e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ImageView logo = (ImageView) rootView.findViewById(R.id.logoWebView);
		
		if (logo != null) {
			// Landscape oder Portrait
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_SQUARE) {
				logo.setVisibility(View.GONE);
	
			} else {
				logo.setVisibility(View.VISIBLE);
			}		
		}

	}	
	

	protected void openExternalBrowser(String urlString) {
		
		// An empty URL bar opens nothing.
		if (urlString.isEmpty()) {
			return;
		}
		
		// Like goAction, this prefix check ignores case.
		if (!urlString.toLowerCase().startsWith("http://") &&
			!urlString.toLowerCase().startsWith("https://")) {
			urlString =  "http://" + urlString;
		}
		
		Uri uri = Uri.parse(urlString);
		Intent browser = new Intent(Intent.ACTION_VIEW, uri);
		if (activity != null) {
			// The intent starts from the application context, which requires
			// FLAG_ACTIVITY_NEW_TASK.
			browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.getApplication().startActivity(browser);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (eventBroker != null) {
			eventBroker.unregisterAll(eventHandlers);			
			eventBroker = null;
		}
		eventHandlers.clear();
	}	
}
