package ch.miretec.ilp.android.base.dlg;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.co.AndroidWebResourceInterceptor;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.base.extensions.AndroidWebViewAdapter;
import ch.miretec.ilp.android.base.helper.AndroidViewHelper;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.fo.UIWebViewSearchWebImpl;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPExerciseDetailViewController;
import ch.miretec.ilp.vc.ILPQuizInitializer;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that runs a quiz over the given exercises in a web view and acts as the delegate of its
 * exercise view controller; the delegate callbacks it does not need are left empty.
 */
public class QuizExerciseDialog extends DialogFragment
		implements ILPAbstractDetailViewController.ILPAbstractDetailViewControllerDelegate {

	private static ILogger logger = ILPLogManager.getLogger(QuizExerciseDialog.class);

	protected View view;

	/**
	 * The event broker to emit the application wide events
	 */
	protected EventBroker eventBroker;

	/**
	 * Every handler created in hookToEvents is kept here, even if no broker was present to
	 * subscribe it, so that onDestroy can unregister the whole list.
	 */
	protected List<EventHandler> eventHandlers = new ArrayList<EventHandler>();

	/**
	 * The view controller
	 */
	protected ILPExerciseDetailViewController exerciseDetailViewController;

	/**
	 * The web view.
	 */
	private UIWebView webView;

	/**
	 * Adapter of web view
	 */
	private UIWebViewSearchWeb webViewAdapter;

	/**
	 * The quiz initializer
	 */
	protected ILPQuizInitializer quizInitializer;

	/**
	 * The quizzed course
	 */
	protected ILPCourseDef quizzedCourse;

	/**
	 * Constructor
	 * 
	 * @param exercisePks
	 *            the list of exercise pks to quiz
	 * @param quizzedCourse
	 *            the quizzed course
	 */
	public QuizExerciseDialog(List<Integer> exercisePks, ILPCourseDef quizzedCourse) {
		super();

		// The controller and the initializer point at each other, so both must exist before the
		// exercise pks are configured.
		this.exerciseDetailViewController = new ILPExerciseDetailViewController();
		this.quizInitializer = new ILPQuizInitializer(this.exerciseDetailViewController, true);
		this.exerciseDetailViewController.setQuizInitializer(this.quizInitializer);
		this.quizInitializer.configureWithExercisePks(exercisePks);

		this.quizzedCourse = quizzedCourse;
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
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.quiz_exercise_dialog, container, false);

		// onAttach runs before onCreateView, so the event broker is already known when the browser
		// adapter is built here.
		createBrowser((WebView) view.findViewById(R.id.webViewContent));

		hookToEvents();
		// The web view must exist before the controller is initialized, since it is passed in
		// here.
		this.exerciseDetailViewController.initializeViewController(this.getWebView(), null,
				ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode.EXERCISE_ANSWER_USER, this);
		this.exerciseDetailViewController.setDisablePageNavigation(true);

		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The WebViewClient is attached in onStart, after the view exists, and just before the
		// quiz is launched so that its navigation goes through these handlers.
		this.addLocationListener((WebView) view.findViewById(R.id.webViewContent));
		this.quizInitializer.launchQuiz();
	}

	/*
	 * Convenience methods --------------------
	 */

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
				return handleOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				((AndroidViewHelper) ILPBaseRegistry.instance().getViewHelper()).handleOnReceivedSslError(view, handler,
						error);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof EventBrokerInterface) {
			this.eventBroker = ((EventBrokerInterface) activity).getEventBroker();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister
		if (this.eventBroker != null) {
			this.eventBroker.unregisterAll(this.eventHandlers);
			this.eventBroker = null;
		} else {
			logger.warn("Event broker null. Could not unregister. Maybe a dangling object.");
		}
	}

	/**
	 * Hook up the event stuff
	 */
	protected void hookToEvents() {

		// Listen to Events

		EventHandler eventHandler = new EventHandler() {

			@Override
			public void handleEvent(Event event) {

				// Other dialogs share the broker topics, so events for a different controller are
				// ignored.
				if (!event.getProperty("detailViewController").equals(QuizExerciseDialog.this.exerciseDetailViewController)) {
					// The event is not for this view
					return;
				}
				if (event.getTopic().equals("quizFinished")) {
					boolean isMobile = !ApplicationConfig.instance().getBoolean("ILPBase.application.cardsApp", false);
					QuizExerciseDialog.this.exerciseDetailViewController.showQuizStatistics(isMobile);
				} else if (event.getTopic().equals("quizCancelStart")) {
					QuizExerciseDialog.this.close();
				}
			}
		};
		// Without a broker the handler is not subscribed and this dialog receives no quiz events,
		// but it is still recorded for onDestroy.
		if (this.eventBroker != null) {
			this.eventBroker.subscribe("quizFinished", eventHandler);
			this.eventBroker.subscribe("quizCancelStart", eventHandler);
		}
		this.eventHandlers.add(eventHandler);
	}

	/**
	 * Handles the shouldInterceptRequest method call delivered by the
	 * WebViewClient callback
	 * 
	 * @param view
	 *            the web view
	 * @param url
	 *            the request
	 * @return the WebResourceResponse when the response was correctly resolved,
	 *         otherwise null
	 */
	protected WebResourceResponse handleShouldInterceptRequest(WebView view, String url) {
		return new AndroidWebResourceInterceptor(this.getWebView()).shouldInterceptRequest(url);
	}

	/**
	 * Handle the shouldOverrideUrlLoading message.
	 * 
	 * @param view
	 *            the web view
	 * @param url
	 *            the url
	 * @return true if the event was valid and handled, otherwise false
	 */
	protected boolean handleOverrideUrlLoading(WebView view, String url) {
		// The controller answers true when the page may load, while the WebViewClient expects true
		// to cancel the load, so the result is negated at the end. If an exception leaves it
		// false, the load is cancelled.
		boolean result = false;
		try {
			// about: URLs are always cancelled and never loaded by the web view.
			if (url != null && url.startsWith("about:")) {
				return true;
			}

			// URLs in the application scheme go to the view mediator and are never loaded by the
			// web view.
			if (url.startsWith(ILPBookSettingsHelper.instance().applicationUrlSchemeComplete())) {
				// Calls the Course Application Manager to handle the url string

				// Send the url to the course application manager
				ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(url, true);

				// we handle the url, return true meaning we have to handle it
				// ourself
				return true;
			} else {
				NSURLRequest request = new NSURLRequest(url);
				WebHelper.UIWebViewNavigationType navigationType = this.getWebView().detectNavigationTypeUsingRequest(request);
				// Perform a call of the backing bean
				result = this.exerciseDetailViewController.webView_shouldStartLoadWithRequest_navigationType(
						this.getWebView(), request, navigationType);
			}
		} catch (MalformedURLException malformedURLException) {
			logger.error("Invalid URL to change location", malformedURLException);
		} catch (Exception exception) {
			logger.error("Could not retrieve resource", exception);
		}
		// Negates the return value
		return !result;
	}

	/**
	 * Creates the browser control on the view
	 * 
	 * @param parent
	 *            the WebView to wrap
	 */
	public void createBrowser(WebView parent) {

		// The adapter is created even when the WebView is null; that case is only logged.
		this.setWebView(createWebViewAdapter(parent, getActivity(), this.eventBroker));
		if (parent == null) {
			logger.warn("Could not create browser");
		}
	}

	/**
	 * Creates the the browser control adapter
	 * 
	 * @param parent
	 *            the WebView to wrap
	 * 
	 * @return the web view adapter
	 */
	protected UIWebView createWebViewAdapter(WebView parent, Activity activity, EventBroker eventBroker) {
		return new UIWebViewSearchWebImpl(new AndroidWebViewAdapter(parent, activity, eventBroker));
	}

	/**
	 * @return the webView
	 */
	public UIWebViewSearchWeb getWebView() {
		// The cast holds as long as createWebViewAdapter returns a UIWebViewSearchWeb, as the
		// default one does.
		return (UIWebViewSearchWeb) this.webView;
	}

	/**
	 * @param webView
	 *            the webView to set
	 */
	public void setWebView(UIWebView webView) {
		this.webView = webView;
	}

	/**
	 * Returns the quiz initializer
	 * 
	 * @return the quiz initializer
	 */
	public ILPQuizInitializer getQuizInitializer() {
		return quizInitializer;
	}

	/**
	 * Removes the course from the quizzing registry before dismissing, and always reports success.
	 */
	@Override
	public boolean close() {
		// remove the dialog
		ILPViewRegistry.instance().removeQuizzingCourse(quizzedCourse);
		this.getDialog().dismiss();
		return true;
	}

	@Override
	public void takePicture(String imageData) {
		// not used
	}

	@Override
	public void pickPictureAndPopulate(ILPAbstractDetailViewController path, String target) {
		// not used
	}

	@Override
	public void pickPictureUsingCallback(ILPAbstractDetailViewController path, String target) {
		// not used
	}

	@Override
	public void populatePicture(ILPAbstractDetailViewController path, String data, File fileOnScreen,
			boolean clipboardData) {
		// not used
	}

	@Override
	public void callJSFunction(String function, String data) {
		// not used
	}

	@Override
	public void configurePostitToolItem() {
		// not used
	}

	@Override
	public void configureBookmarkToolItem() {
		// not used
	}

	@Override
	public boolean isSocketConnectionOpen() {
		// not used
		return false;
	}

	@Override
	public void enableToolbar() {
		// not used
	}

	@Override
	public void disableToolbar() {
		// not used
	}

	@Override
	public void changeDelegateSize() {
		// not used
	}

	@Override
	public void enableContextMenu(boolean editable) {
		// not used
	}

	@Override
	public void removeAdditionalCommandToolItem(String id) {
		// not used
	}

	@Override
	public void addAdditionalCommandToolItem(String id, UIImage image, String titleId, String callbackId, String data) {
		// not used
	}

	@Override
	public String getBrowserId() {
		// not used
		return null;
	}

	@Override
	public Object changeBrowserType(String newBrowserType) {
		// not used
		return null;
	}

	@Override
	public boolean isFilterDisplayed() {
		// not used
		return false;
	}

	@Override
	public void willStartLoadingPage() {
		// not used
	}

	@Override
	public void displayAnnotationPopoverViewForNote(ILPNote note, boolean presentPopover) {
		// not used

	}

	@Override
	public void updatePlacementCursor() {
		// not used
	}
}
