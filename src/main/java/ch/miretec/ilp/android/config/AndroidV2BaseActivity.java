/*
 * Base activity that runs app startup and then switches the screen layout for the current issue.
 * onCreate installs the splash screen, a crash handler and a thread pool, then asks for
 * permissions. The permission result calls initializeApp, which runs AndroidAppInitializer on an
 * AsyncTask. On the UI thread it takes the event broker from the view mediator, and onPostExecute
 * calls finalizeAppInitialization, which runs the subclass's createView. changePresentationStyle
 * picks a style per issue and rebuilds the layout through the protected perspectiveBuilder, which
 * this class never assigns. getEventBroker recovers a lost broker or schedules a relaunch.
 */
package ch.miretec.ilp.android.config;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.splashscreen.SplashScreen;

import ch.miretec.ilp.android.base.AndroidLoggerFactory;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.config.phone.PhoneFullscreenFragment;
import ch.miretec.ilp.android.detailview.fragments.EbookFullScreenFragment;
import ch.miretec.ilp.android.detailview.fragments.GlobalSearchViewFragment;
import ch.miretec.ilp.android.detailview.fragments.LMSWebViewFragment;
import ch.miretec.ilp.android.detailview.fragments.ScenarioViewFragment;
import ch.miretec.ilp.android.detailview.fragments.SharingViewFragment;
import ch.miretec.ilp.android.detailview.fragments.WebViewFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.ScenarioViewPhoneFragment;
import ch.miretec.ilp.android.detailview.fragments.phone.SharingViewPhoneFragment;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewFragment;
import ch.miretec.ilp.android.portal.fragments.PortalV2WebViewPhoneFragment;
import ch.miretec.ilp.android.portalview.PortalV2WebViewEBookManagerActivity;
import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.ex.ApplicationException;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.ia.IAAuthenticationService;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewControllerFactory;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.co.ILPViewTypes;
import ch.miretec.ilp.view.ILPViewMediator;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.ConfigurationException;

public abstract class AndroidV2BaseActivity extends Activity implements EventBrokerInterface {

	/**
	 * Epoch milliseconds of the latest onCreate; it is static, so each new instance of any
	 * subclass overwrites it.
	 */
	public static long APP_STARTUP_TIME;

	protected EventBroker eventBroker;
	/**
	 * Handlers listed here are unregistered from the broker as a group in disposeEvents.
	 */
	protected java.util.List<EventHandler> eventHandlers = new ArrayList<EventHandler>();

	private ThreadPoolExecutor executor;

	/**
	 * Last applied layout style; it is compared in changePresentationStyle so the views are
	 * rebuilt only when the style really changes.
	 */
	protected ILPViewTypes.PresentationStyle currentPresentationStyle;
	protected boolean isPresentationStyleInitialized = false;

	/**
	 * While false, dispatchTouchEvent consumes every touch without passing it on, so the screen
	 * ignores input.
	 */
	protected boolean isActivityEnabled = true;

	/**
	 * Read by the splash keep-on-screen condition; hideSplashScreen clears it to let the splash
	 * close.
	 */
	private boolean showSplashScreen = true;

	public AndroidV2BaseActivity() {
		super();
	}

	@Override
	public void onBackPressed() {
		// no implementation --> disable back button
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The androidx splash screen has to be installed before super.onCreate, so this order must
		// be kept.
		SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
		super.onCreate(savedInstanceState);
		splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
			@Override
			public boolean shouldKeepOnScreen() {
				// The condition is polled repeatedly: it keeps the splash while the flag is true,
				// and on the first poll after hideSplashScreen it returns false once and sets the
				// flag back to true.
				if (showSplashScreen) {
					return true;
				} else {
					showSplashScreen = true;
					return false;
				}
			}
		});
		setSplashScreenExitAnimation();
		setupThreadPoolExecutor();
		disableStatusBar();
		ILPLogManager.setLoggerFactory(new AndroidLoggerFactory());
		APP_STARTUP_TIME = System.currentTimeMillis();
		// Replaces the default handler for every thread: a crash sets the crash flag, logs and
		// flushes, then ends the process with status 2.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ILPSettingsHelper.instance().setCrashAppeared(true);
				ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("Uncaught Exception, application will terminate: " + ex.getMessage(), ex);
				SystemHelper.flushAllLogs();
				System.exit(2);
			}
		});
		// The result arrives in onRequestPermissionsResult, and that callback is what starts app
		// initialization.
		requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
	}

	private void setupThreadPoolExecutor() {
		int numCores = Runtime.getRuntime().availableProcessors();
		// Core and maximum sizes are equal, for example 8 threads on 4 cores; the queue is
		// unbounded, so extra tasks wait rather than adding threads.
		executor = new ThreadPoolExecutor(2* numCores, 2* numCores, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());

	}

	private static final int PERMISSION_REQUEST_CODE = 8431813;

	private void setSplashScreenExitAnimation() {
		// getSplashScreen exists only from Android 12 (API S), so older versions get no exit
		// animation.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			getSplashScreen().setOnExitAnimationListener(splashScreenView -> {
						// Slides the splash view from 0 to minus its height, for example from 0 to
						// -1920 for a 1920 px view, so it leaves through the top.
						final ObjectAnimator slideUp = ObjectAnimator.ofFloat(
								splashScreenView,
								View.TRANSLATION_Y,
								0f,
								-splashScreenView.getHeight()
						);
						// AnticipateInterpolator first moves the view slightly the other way
						// before it slides out, over 300 ms.
						slideUp.setInterpolator(new AnticipateInterpolator());
						slideUp.setDuration(300L);

						slideUp.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// Call SplashScreenView.remove at the end of your custom animation.
								splashScreenView.remove();
							}
						});

						slideUp.start();
					}
			);
		}
	}

	/**
	 * Subclasses call this when their content is ready; the next poll of the keep-on-screen
	 * condition then lets the splash close.
	 */
	protected void hideSplashScreen() {
		this.showSplashScreen = false;
	}

	private void initializeApp() {
		// The task runs startApplication off the UI thread, and its onPostExecute then calls
		// finalizeAppInitialization.
		new InitialisingAppAsyncTask().execute();
		this.getInitializer().toString();
	}
	
	/**
	 * Runs on the UI thread after the background start, even when that start failed and only
	 * logged its exception. It checks the clock, builds the view through the subclass, then starts
	 * token refresh if an auth service exists.
	 */
	protected void finalizeAppInitialization() {
		ILPBookHelper.checkClockTime();
		createView();
		IAAuthenticationService authService = ILPBookRegistry.instance().getAuthenticationService();
		if (authService != null) {
			authService.startPeriodicallyRefresh();
		}
	}

	protected void disableStatusBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void startSelectedActivity(Class<?> activity, Bundle bundle) {
		this.startSelectedActivity(activity, bundle, null);
	}

	/**
	 * Data and action are copied from the optional intent so the target can handle the same link.
	 * Request code 1 means the result comes back through onActivityResult.
	 */
	public void startSelectedActivity(Class<?> activity, Bundle bundle, Intent intent) {
		Intent toStartIntent = new Intent(this, activity);
		toStartIntent.setFlags(toStartIntent.getFlags());
		toStartIntent.putExtras(bundle);
		if (intent != null) {
			toStartIntent.setData(intent.getData());
			toStartIntent.setAction(intent.getAction());
		}
		ILPLogManager.getLogger(AndroidV2BaseActivity.class).info("Starting activity " + this.getClass().getSimpleName());
		this.startActivityForResult(toStartIntent, 1);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent motionEvent) {
		// Returning true reports the event as handled, so disabled activities swallow touches
		// instead of passing them to views.
		return isActivityEnabled ? super.dispatchTouchEvent(motionEvent) : true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start turns synchronization back on, whatever was paused earlier.
		ILPBaseRegistry.instance().setTemporaryDisableSynchronize(false);
	}
	
	/**
	 * With a current course, the layout is matched to the current issue and that issue is opened.
	 * Without one, the configured app website opens in a web view. A malformed URL is only logged,
	 * so nothing is navigated.
	 */
	protected void handleTabBarReOrdering() {
		ILPLogManager.getLogger(AndroidV2BaseActivity.class).info("Reorder tab bar");
		this.perspectiveBuilder.reOrderSidebar();
		ILPIssueDef currentIssueDef = ILPBookRegistry.instance().getCurrentIssue();
		if (ILPBookRegistry.instance().getCurrentCourse() != null) {
			changePresentationStyle(currentIssueDef);
			ILPViewRegistry.instance().getViewMediator().navigateToHolderWithIssue(currentIssueDef);
		} else {
		    String urlStr = ILPBookSettingsHelper.instance().appWebsiteUrl();
			try {
				NSURLRequest url = new NSURLRequest(urlStr);
				ILPViewRegistry.instance().getViewMediator().navigateToDynamicWebView(url);
			} catch (MalformedURLException urlEx) {
				ILPLogManager.getLogger(AndroidV2BaseActivity.class).warn("Could not create app website url, reason: "+urlEx);
			}
		}
	}

	/**
	 * In simple UI it returns before touching any state, so currentPresentationStyle and the
	 * initialized flag stay unchanged.
	 */
	public void changePresentationStyle(ILPIssueDef currentIssueDef) {
		if (ILPSettingsHelper.instance().isSimpleUI())
			return;
		ILPViewTypes.PresentationStyle usedPresentationStyle = null;
		// A null issue always maps to TABBAR_MASTER_DETAIL, so the fullscreen path below is only
		// reached with a non-null issue.
		if (currentIssueDef == null) {
			usedPresentationStyle = ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL;
		} else {
			if (isPresentationStyleInitialized) {
			// After the first call, the registry reports a style change; null means no change and
			// keeps the current style.
			usedPresentationStyle = ILPViewRegistry.instance().detectPresentationStyleChangeForIssue(currentIssueDef);
				if (usedPresentationStyle == null) {
					usedPresentationStyle = this.currentPresentationStyle;
				}
			} else {
				// First call: e-test courses are forced to fullscreen. Other issues read their
				// "presentationStyle" property and default to the TABBAR_MASTER_DETAIL code.
				if (currentIssueDef.getCourse().isETest()) {
					usedPresentationStyle = ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_FULLSCREEN;
				} else {
					String presentationStyleString = currentIssueDef.propertyStringWithName_defaultValue("presentationStyle", ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL.getCode());
					usedPresentationStyle = ILPViewTypes.PresentationStyle.get(presentationStyleString);
				}
			}
		}

		// Rebuilds only on a real change. Example: current MASTER_DETAIL, new TABBAR_MASTER_DETAIL
		// clears the toolbar, resets the active perspective, and builds a split view with the
		// sidebar shown.
		if (usedPresentationStyle != null && usedPresentationStyle != currentPresentationStyle) {
			this.perspectiveBuilder.clearToolbar();
			ILPViewRegistry.instance().setActivePerspectiveId(null);
			if (usedPresentationStyle == ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_FULLSCREEN) {
				this.initializeAppWithFullScreen(currentIssueDef);
			} else if (usedPresentationStyle == ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_TABBAR_MASTER_DETAIL
					|| usedPresentationStyle == ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_DETAIL) {
				this.initializeAppWithSplitView(true);
			} else if (usedPresentationStyle == ILPViewTypes.PresentationStyle.PRESENTATION_STYLE_MASTER_DETAIL) {
				this.initializeAppWithSplitView(false);
			}
		}
		// Both fields are set even when nothing was rebuilt; if the style lookup gave null, the
		// current style becomes null.
		this.isPresentationStyleInitialized = true;
		this.currentPresentationStyle = usedPresentationStyle;
	}
	
	protected void initializeAppWithSplitView(boolean showSideBar) {
		// Builds the layout from the catalog with the tablet fragment classes, including
		// SplitViewFragment, as the main container.
		this.perspectiveBuilder.buildPerspectiveFromCatalog(PortalV2WebViewFragment.class, SplitViewFragment.class, WebViewFragment.class, GlobalSearchViewFragment.class, SharingViewFragment.class, LMSWebViewFragment.class, ScenarioViewFragment.class, this);

		// Assumes the layout holds a view with id sideBar; the cast and the visibility calls need
		// it to be present.
		ViewGroup sideBar = (ViewGroup) this.findViewById(R.id.sideBar);
		if (showSideBar) {
			sideBar.setVisibility(View.VISIBLE);
			if (ILPBaseSettingsHelper.instance().isExamMode()) {
				configureSideBarInExamMode();
			}
		} else {
			sideBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Either container may be missing, so each is null-checked. A wrong view type throws
	 * ClassCastException, which is caught and only logged.
	 */
	private void configureSideBarInExamMode() {
		try {
			RelativeLayout sidbarMainContainer = (RelativeLayout) this.findViewById(R.id.sideBarMainContainer);
			LinearLayout homeContainer = (LinearLayout) this.findViewById(R.id.home);
			if (sidbarMainContainer != null) {
				sidbarMainContainer.setBackgroundResource(R.color.splitview_exam_mode_sidebar);
			}
			if (homeContainer != null) {
				homeContainer.setBackgroundResource(R.color.splitview_exam_mode_sidebar);
			}
		} catch (Exception ex) {
			ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("Could not set background color for sidebar in ExamMode");
		}
	}

	protected void initializeAppWithFullScreen(ILPIssueDef currentIssueDef) {
		try {
			// A failure to create or configure the portal is logged, and the course and scenario
			// setup still goes on.
			this.perspectiveBuilder.configurePerspectiveForPortal(PortalV2WebViewFragment.class.newInstance());
		} catch (Exception ex) {
			ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("Could not configure portal", ex);
		}
		// Needs currentIssueDef to have a course; changePresentationStyle reaches this method only
		// with a non-null issue.
		this.perspectiveBuilder.configurePerspectiveForCourse(currentIssueDef.getCourse(), new EbookFullScreenFragment(),this);
		try {
			// Scenario views are added only when the "ILPView.scenarios" config flag is true; it
			// defaults to false.
			if (ApplicationConfig.instance().getBoolean("ILPView.scenarios", false)) {
				this.perspectiveBuilder.configurePerspectiveForScenarioView(ScenarioViewFragment.class.newInstance());
			}
		} catch (Exception ex) {
			ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("Could not configure scenario view in fullscreen mode: ", ex);
		}

		//hide sidebar
		ViewGroup sideBar = (ViewGroup) this.findViewById(R.id.sideBar);
		sideBar.setVisibility(View.GONE);
	}

	protected void initializeAppWithFullScreenForPhone() {
		// Phone variant of the catalog build; it swaps in the phone fragments and leaves the
		// sidebar alone.
		this.perspectiveBuilder.buildPerspectiveFromCatalog(PortalV2WebViewPhoneFragment.class, PhoneFullscreenFragment.class, WebViewFragment.class, GlobalSearchViewFragment.class, SharingViewPhoneFragment.class, LMSWebViewFragment.class, ScenarioViewPhoneFragment.class, this);
	}

    protected class InitialisingAppAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void...args) {
			try {
				// Runs on the background thread; configuration, application and system exceptions
				// are caught below and only logged, so onPostExecute still runs.
				AndroidAppInitializer.instance().startApplication(AndroidV2BaseActivity.this, AndroidV2BaseActivity.this.getSettingsHelper(), getViewControllerFactory());
				// The start configures the views (and sets the view mediator) on the UI thread, so the
				// mediator is taken there, after them.
				runOnUiThread(new Runnable() {
					public void run() {
						AndroidViewMediator viewMediator = (AndroidViewMediator) ILPViewRegistry.instance().getViewMediator();
						if (viewMediator != null) {
							eventBroker = viewMediator.getEventBroker();
							viewMediator.changeActivity(AndroidV2BaseActivity.this);
						} else {
							ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("Could not get event broker, view mediator is null");
						}
					}
				});
				// Runs right after the UI runnable is posted, on this thread, so it does not wait
				// for that runnable to finish.
				AndroidAppInitializer.instance().finalizeStartupAfterUIShown();
			} catch (ConfigurationException cex) {
				ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("ConfigurationException: " + cex);
			} catch (ApplicationException applicationException) {
				ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("ApplicationException: " + applicationException);
			} catch (SystemException systemException) {
				ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("SystemException: " + systemException);
			}
			return null;
		}

		/**
		 * Runs on the main thread; the mediator runnable was posted there earlier, so eventBroker
		 * is normally set before finalizeAppInitialization runs.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			ILPLogManager.getLogger(AndroidV2BaseActivity.class).info("Start post execution");
			finalizeAppInitialization();
		}
	}
	
	protected void checkForUpdates() {
		try {
			// The registry flag limits the check to once per run. It is set only after
			// checkForUpdates returns, so a thrown exception leaves it false and a later call
			// tries again.
			if (!ILPViewRegistry.instance().didShowUpdateMessage()) {
				AndroidAppInitializer.instance().checkForUpdates(AndroidV2BaseActivity.this);
				ILPViewRegistry.instance().setDidShowUpdateMessage(true);
			}
		} catch (Exception ex) {
			ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("Could not check for updates", ex);
		}
	}
	
	protected void checkForCrashes() {
	}

	public abstract AndroidAppSettingsHelper getSettingsHelper();
	public abstract Object getInitializer();
	public abstract Class<? extends ILPViewControllerFactory> getViewControllerFactory();
	public abstract void createView();
	/**
	 * Used by every layout method in this class but never assigned here; it must be set before
	 * changePresentationStyle or handleTabBarReOrdering run.
	 */
	protected AndroidCatalogPerspectiveBuilder perspectiveBuilder;

	@Override
	public EventBroker getEventBroker() {
		// A null broker is fetched again from the view mediator, for example after disposeEvents
		// or before startup has finished.
		if (eventBroker == null) {
			ILPLogManager.getLogger(AndroidV2BaseActivity.class).warn("Event broker in activity is null, reinitializing event broker");
			ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
			if (viewMediator != null) {
				eventBroker = ((AndroidViewMediator) viewMediator).getEventBroker();
			} else {
				// No mediator means app state is gone. A relaunch of the launch activity is
				// scheduled 500 ms ahead, and this process then finishes and exits so the alarm
				// starts it fresh.
				System.out.println("App is not initialized (Perhaps application was killed by Android OS). Try to restart and reinitializing application");
				Intent i = this.getPackageManager().getLaunchIntentForPackage(getPackageName());
				// The clear-task flags make the relaunch start a new task instead of returning to
				// stale activities.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// FLAG_IMMUTABLE is required for pending intents from Android 12 on; FLAG_ONE_SHOT
				// lets the intent be used only once.
				PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
				AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
				finish();
				System.exit(2);
			}
		}
		return eventBroker;
	}

	protected void disposeEvents() {
		// After unregistering, the field is nulled so a later getEventBroker fetches the broker
		// again from the mediator.
		if (eventBroker != null) {
			this.eventBroker.unregisterAll(eventHandlers);
			eventBroker = null;
		}
	}
	
	public interface ILPPresentationStyleInterface {
		/**
		 * Same signature as changePresentationStyle in this class.
		 */
		public void changePresentationStyle(ILPIssueDef currentIssueDef);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Logs are flushed at every stop so entries are kept if the process is later killed.
		SystemHelper.flushAllLogs();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Handlers are unregistered before the perspective helper is released; a failed release is
		// logged as a warning and does not stop destruction.
		disposeEvents();
		ILPLogManager.getLogger(AndroidV2BaseActivity.class).info("<<< Application will be destroyed >>>");
		try {
			ILPViewRegistry.instance().getPerspectiveHelper().releaseHelper();
		} catch (Exception ex) {
			ILPLogManager.getLogger(AndroidV2BaseActivity.class).warn("Could not release helpers, reason: ", ex);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only this class's request code is checked, but initializeApp below runs after any
		// permission result, granted or not.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (grantResults.length < 1) {
				ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("No permissions granted! App is almost useless");
			} else {
				// Indexes grantResults with the same i as permissions, so it relies on both arrays
				// having equal length.
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						ILPLogManager.getLogger(AndroidV2BaseActivity.class).error("Permission "+permissions[i]+" is not granted!!! This can cause heavy side effects");
					}
				}
			}
		}
		initializeApp();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ILPLogManager.getLogger(AndroidV2BaseActivity.class).info("Activity finished: requestCode: " + requestCode + ", resultCode: " +resultCode);
		// A returned "activity" extra is passed on as "item" to the e-book manager activity, which
		// opens it.
		if (data != null && data.getExtras() != null && data.getExtras().containsKey("activity")) {
			String item = data.getStringExtra("activity");

			Bundle bundle = new Bundle();
			bundle.putString("item", item);
			startSelectedActivity(PortalV2WebViewEBookManagerActivity.class, bundle);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Token refresh runs only while the activity is in the foreground and stops again in
		// onPause.
		IAAuthenticationService authService = ILPBookRegistry.instance().getAuthenticationService();
		if (authService != null) {
			authService.startPeriodicallyRefresh();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		IAAuthenticationService authService = ILPBookRegistry.instance().getAuthenticationService();
		if (authService != null){
			authService.stopPeriodicallyRefresh();
		}
	}

}
