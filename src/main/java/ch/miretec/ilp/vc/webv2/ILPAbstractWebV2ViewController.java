/*
 * Serves as the base for controllers that drive a PortalV2 web view: it queues and injects HTML
 * box messages, shows and hides processing and freeze overlays, keeps per-item download progress
 * indicators, and shows side pop details once the page counts as loaded. Calls that touch the web
 * view are wrapped in Runnables and posted to the UI thread through the view mediator, while the
 * processing flag is set at once on the calling thread. Prepared messages wait in a list until
 * injectAllPreparedBoxMessages pushes them, and injected texts are remembered so the same text is
 * not injected twice until removeAllMessageBoxes. Guard checks for network, login, cloud link,
 * synchronization and database work inject a warning and return false when they fail, and the last
 * two can poll until a cancel link, caught in the web view delegate method, sets
 * cancelScheduledOperation.
 */
package ch.miretec.ilp.vc.webv2;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPBaseTypes.ClusterType;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILPOverlay;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewV2;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper.UIWebViewNavigationType;
import ch.miretec.ilp.book.au.ILPAuthenticationResult;
import ch.miretec.ilp.book.co.IAUserManager.OnUpdateUserProfileCallback;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.syn.ILPSynchronizer;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController.BrowserViewControllerDelegate;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageHandler;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageState;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageTarget;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This abstract view controller provides methods for the PortalV2 web stuff (render view, inject detail messages
 * side pops, ...).
 */
public abstract class ILPAbstractWebV2ViewController implements WebV2BoxMessageHandler, ILPOverlay {
	public static final ILogger logger = ILPLogManager.getLogger(ILPAbstractWebV2ViewController.class);
	
	protected UIWebViewV2 webView;
	protected BrowserViewControllerDelegate browserDelegate;
	/**
	 * When true, both hide methods return at once, so the overlay stays visible and the processing
	 * flag stays set until enableHideOverlay is called and a hide runs again.
	 */
	private boolean disableHideOverlay = false;
	protected boolean cancelRequested = false;
	protected boolean errorAborted = false;
	/**
	 * waitForPageIsLoaded polls this flag, and the side pop methods only inject when it is true
	 * after the wait.
	 */
	protected boolean pageLoaded = false;
	private boolean processing = false;
	private boolean running = false;
	/**
	 * Upper bound for waitForPageIsLoaded; with the default 3000 ms and 50 ms sleeps, that is
	 * about 60 polls before the side pop methods give up and log a timeout.
	 */
	protected int pageLoadTimeoutInMs = 3000;
	/**
	 * Read and then lowered by initialSidepopDelay, so only the first side pop of this controller
	 * waits the full second.
	 */
	private int sidepopBugInitialDelayMilliSeconds = 1000;
	/**
	 * One indicator per unique key; the add methods check by key before adding, and
	 * finalizeUIAfterDownload empties the list.
	 */
	protected List<ILPKeyProgressIndicator> keyProgressIndicators = new ArrayList<>();
	/**
	 * Volatile because the web view delegate method writes it while a check method may be sleeping
	 * in its polling loop on another thread and must see the change.
	 */
	protected volatile boolean cancelScheduledOperation = false;
	/**
	 * A copy-on-write list lets injectAllPreparedBoxMessages iterate over a stable snapshot while
	 * other callers keep adding messages.
	 */
	private List<ILPWebV2BoxMessage> preparedBoxMessageList = new CopyOnWriteArrayList<>();
	/**
	 * Holds the text of each injected message, not the message object; a second message with the
	 * same text is skipped unless forceNew is passed.
	 */
	private List<String> injectedBoxMessages = new ArrayList<>();

	/**
	 * Returns the delay for the next side pop; only the first call gets the long initial delay.
	 */
	private int initialSidepopDelay() {
		int delay = sidepopBugInitialDelayMilliSeconds;
		// Overwriting the field makes the delay one-shot per instance: the first call returns
		// 1000, every later call returns 100.
		sidepopBugInitialDelayMilliSeconds = 100;
		return delay;
	}

	private ILPAbstractWebV2HTMLBuilder htmlBuilder;
	
	/**
	 * Maps each button state to the code string used by the portal page; get turns such a code
	 * back into the constant.
	 */
	public enum PortalV2ButtonStateType {
		PORTAL_BUTTON_STATE_ACTIVE("active"),
		PORTAL_BUTTON_STATE_DISABLED("disabled"),
		PORTAL_BUTTON_STATE_HIDDEN("pHidden"),
		;
		
		private static final Map<String, PortalV2ButtonStateType> lookup = new HashMap<String, PortalV2ButtonStateType>();
		private String code;
		
		private PortalV2ButtonStateType(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
		
		/**
		 * Returns null for any code that no constant carries, for example a misspelled state
		 * string.
		 */
		public static PortalV2ButtonStateType get(String k) {
			return lookup.get(k);
		}
		
		static{
			// The static block runs after all constants exist, so the map holds active, disabled
			// and pHidden; two constants with one code would leave only the later in the map.
			for(PortalV2ButtonStateType s : EnumSet.allOf(PortalV2ButtonStateType.class))
				lookup.put(s.getCode(), s);
		}	
	}

	/**
	 * The web view and delegate go through the public setters, so a subclass that overrides them
	 * sees these calls; the HTML builder stays null here until setHtmlBuilder or the
	 * three-argument constructor sets it.
	 */
	public ILPAbstractWebV2ViewController(UIWebViewV2 webView,
			BrowserViewControllerDelegate browserDelegate) {
		setWebView(webView);
		setBrowserDelegate(browserDelegate);	
	}
	
	public ILPAbstractWebV2ViewController(UIWebViewV2 webView,
			BrowserViewControllerDelegate browserDelegate,
			ILPAbstractWebV2HTMLBuilder htmlBuilder) {
		this(webView, browserDelegate);
		this.htmlBuilder = htmlBuilder;
	}
	
	@Override
	public List<ILPWebV2BoxMessage> getPreparedBoxMessageList() {
		return preparedBoxMessageList;
	}

	/**
	 * Add a box message to the list.
	 * 
	 * @param title Message title code
	 * @param message Message text code
	 * @param state Message state
	 * @param closeable Is messageBox closeable (adds a close button)
	 */
	public void addPreparedBoxMessageTitleCode_textCode_state_closeable(String title, String message, WebV2BoxMessageState state, boolean closeable) {
		// Both codes are resolved through LocalizedString before the message is built, so the
		// queued message already carries translated text.
		addPreparedBoxMessage(LocalizedString.getInstance().lookup(title), LocalizedString.getInstance().lookup(message), state, closeable); 
	}
	
	/**
	 * Add a web box message to the list.
	 * 
	 * @param title Message title
	 * @param message Message text
	 * @param state Message state
	 * @param closeable Is messageBox closeable (adds a close button)
	 */
	public void addPreparedBoxMessage(String title, String message, WebV2BoxMessageState state, boolean closeable) {
		addPreparedBoxMessage(new ILPWebV2BoxMessage(title, message, state, closeable));
	}
		
	/**
	 * Add a box message to the list.
	 * 
	 * @param titleCode Message title code
	 * @param messageCode Message text code
	 * @param state Message state
	 */
	@Override
	public void addPreparedBoxMessageTitleCode_textCode_state(String titleCode, String messageCode, WebV2BoxMessageState state) {
		addPreparedBoxMessage(LocalizedString.getInstance().lookup(titleCode), LocalizedString.getInstance().lookup(messageCode), state); 
	}
	
	/**
	 * Add a web box message to the list.
	 * 
	 * @param title Message title
	 * @param message Message text
	 * @param state Message state
	 */
	@Override
	public void addPreparedBoxMessage(String title, String message, WebV2BoxMessageState state) {
		addPreparedBoxMessage(new ILPWebV2BoxMessage(title, message, state)); 
	}
	
	/**
	 * Add a web box message to the list.
	 *  
	 * @param boxMessage WebBoxMessage
	 */
	@Override
	public void addPreparedBoxMessage(ILPWebV2BoxMessage boxMessage) {
		// A message equal to one already queued, by its equals method, is dropped without logging,
		// so repeated prepares of the same message queue it only once.
		if(preparedBoxMessageList.contains(boxMessage))
			return;
		// Logged with the prepared suffix before it is stored, so the log shows when a message was
		// queued as well as when it was injected.
		logMessageBox(boxMessage.getText(), boxMessage.getState(), true);
		preparedBoxMessageList.add(boxMessage);
	}
	
	@Override
	public void clearPreparedBoxMessageList() {
		preparedBoxMessageList.clear();
	}

	/**
	 * Inject a web box message.
	 * 
	 * @param titleCode Title code to lookup
	 * @param textKey Text code to lookup
	 * @param state Message state
	 */
	public void injectMessageBox(String titleCode,
			String textKey, WebV2BoxMessageState state,WebV2BoxMessageTarget target, boolean closeable, boolean forceNew, List<ILPWebV2BoxMessageCommand> commands) {
		
		// Title and text are looked up by key; the optional commands are attached before
		// injection, and forceNew decides whether the injected-text check is bypassed.
		ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(LocalizedString.getInstance().lookup(titleCode),
				  LocalizedString.getInstance().lookup(textKey), state, target, closeable);
		if(commands != null) {
			for(ILPWebV2BoxMessageCommand command : commands) {
				boxMessage.addCommand(command);
			}
		}
		
		injectMessageBox(boxMessage, forceNew);
	}

	
	public void injectMessageBoxTitleCode_textCode_state_target(String titleCode, String textCode, WebV2BoxMessageState state, WebV2BoxMessageTarget target) {
		injectMessageBox(LocalizedString.getInstance().lookup(titleCode), LocalizedString.getInstance().lookup(textCode), state, target);
	}
	
	public void injectMessageBoxTitle_text_state_target(String title, String text, WebV2BoxMessageState state, WebV2BoxMessageTarget target) {
		injectMessageBox(title, text, state, target);
	}
	
	/**
	 * Inject a web box message
	 * @param title Message title
	 * @param message Message text
	 * @param state Message state
	 */
	@Override
	public void injectMessageBox(String title, String message, WebV2BoxMessageState state,WebV2BoxMessageTarget target) {
		// Messages injected through this path are always closeable.
		injectMessageBox(new ILPWebV2BoxMessage(title, message, state, target, true)) ;
		
	}
	

	/**
	 * Injects a web box message into the current target.
	 * 
	 * @param title Message title
	 * @param message Message text
	 * @param state Message state
	 */
	public void injectAndPrepareMessageBox(String title, String message, WebV2BoxMessageState state) {
		injectAndPrepareMessageBox(title, message, state, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
	}
	
	/**
	 * Injects and saves a web box message, e.g. for later restore when another page is shown.
	 * 
	 * @param title Message title
	 * @param message Message text
	 * @param state Message state
	 */
	@Override
	public void injectAndPrepareMessageBox(String title, String message, WebV2BoxMessageState state,WebV2BoxMessageTarget target) {
		// Added to the prepared list first and then injected, so the same message can be shown
		// again by injectAllPreparedBoxMessages after the page changes and removeAllMessageBoxes
		// has cleared the remembered texts.
		ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(title, message, state, target, true);
		addPreparedBoxMessage(boxMessage);
		injectMessageBox(boxMessage);
	}

	/**
	 * Injects a web box message with the given commands.
	 * 
	 * @param title Message title
	 * @param message Message text
	 * @param state Message state
	 */
	private void injectMessageBox(String title, String message, WebV2BoxMessageState state, List<ILPWebV2BoxMessageCommand> commands, WebV2BoxMessageTarget target) {
		// The command list is iterated without a null check, so callers must pass a list, possibly
		// empty.
		ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(title, message, state, target, true);
		
		for(ILPWebV2BoxMessageCommand command: commands) {
			boxMessage.addCommand(command);
		}
		
		injectMessageBox(boxMessage); 
	}

	
	/**
	 * Injects a web box message
	 * @param boxMessage web box message
	 */
	@Override
	public void injectMessageBox(ILPWebV2BoxMessage boxMessage) {
		injectMessageBox(boxMessage, false);
	}
	
	/**
	 * Null messages are ignored; otherwise the text is recorded, the HTML built and the message
	 * logged on the calling thread, and only the web view call runs on the UI thread with the
	 * target code.
	 */
	private void injectMessageBox(final ILPWebV2BoxMessage boxMessage, boolean forceNew) {
		if(boxMessage == null) 
			return;
		
		// Example: two injects with the text "No network" show one box; with forceNew true, as the
		// synchronization and DB checks pass, the second box is injected as well.
		if(!forceNew && injectedBoxMessages.contains(boxMessage.getText())) {
			return;
		}
		
		injectedBoxMessages.add(boxMessage.getText());
		final String htmlInjection = generateHtmlBoxMessage(boxMessage);
		logMessageBox(boxMessage.getText(), boxMessage.getState(), false);
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().injectMessageBox(htmlInjection, boxMessage.getTarget().getCode());
			}});
	}

	public void injectAllPreparedBoxMessages() {
		// The messages are injected from a snapshot, and the injected ones are removed from the list afterwards.
		List<ILPWebV2BoxMessage> msgs = new ArrayList<>();
		for(ILPWebV2BoxMessage msg : preparedBoxMessageList){
			msgs.add(msg);
		}
		
		for(ILPWebV2BoxMessage msg : msgs){
			injectMessageBox(msg);
		}	
		
		// removeAll drops only the messages in the snapshot, so any message added while injecting
		// stays queued for the next call; a snapshot message skipped because its text was already
		// injected is removed too.
		preparedBoxMessageList.removeAll(msgs);
	}
	
	private void logMessageBox(String text, WebV2BoxMessageState state, boolean prepared) {
		// Empty text is not logged; a null state would throw a NullPointerException in the switch
		// below.
		if(StringUtils.isEmpty(text))
			return;
		
		String messagePrefix = prepared ? "prepared" : "injected";
		// Info and success share the info level, and the HTML text is turned into plain text so
		// the log holds no markup.
		switch (state) {
		case WEBV2_BOX_MESSAGE_STATE_INFO:
		case WEBV2_BOX_MESSAGE_STATE_SUCCESS:
			logger.info(String.format(Locale.ENGLISH, "MessageBox Info: %s [%s]", 
						HTMLUtils.stringByConvertingHTMLToPlainText(text), messagePrefix));
			break;
		case WEBV2_BOX_MESSAGE_STATE_WARN:
			logger.warn(String.format(Locale.ENGLISH, "MessageBox Warn: %s [%s]", 
						HTMLUtils.stringByConvertingHTMLToPlainText(text), messagePrefix));
			break;
		case WEBV2_BOX_MESSAGE_STATE_ERROR:
			logger.error(String.format(Locale.ENGLISH, "MessageBox Error: %s [%s]", 
						 HTMLUtils.stringByConvertingHTMLToPlainText(text), messagePrefix));
			break;
		default:
			break;
		}
	}
	
	private String generateHtmlBoxMessage(ILPWebV2BoxMessage boxMessage) {
		// Needs the HTML builder to be set, since the box markup comes entirely from it.
		return getHtmlBuilder().getMessageBox(boxMessage);
	}
	
	@Override
	public void removeAllMessageBoxes() {
		// Clearing the remembered texts lets the same messages be injected again after the boxes
		// are removed; the prepared list is left as it is.
		injectedBoxMessages.clear();
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().removeAllMessageBoxes();
			}
		});
	}
	
	@Override
	public void showOverlayProcessingMessage(String message) {
		showOverlayProcessing(message);
	}

	@Override
	public void hideOverlayProcessingMessage() {
		hideOverlayProcessing();
	}

	@Override
	public void showOverlayFreezeMessage(String message) {
		showOverlayFreeze(message);
	}

	@Override
	public void hideOverlayFreezeMessage() {
		hideOverlayFreeze();
	}
	
	protected void showOverlayProcessing(final String message) {
		// The flag is set right away on the calling thread, so isProcessing reports true even
		// before the UI task has shown the overlay.
		setProcessing(true);
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().showOverlayProcessing(message);
			}
		});
	}

	protected void hideOverlayProcessing() {
		// Honors disableHideOverlay so a longer operation can keep its overlay while inner steps
		// call hide.
		if (disableHideOverlay) {
			return;
		}

		setProcessing(false);

		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().hideOverlayProcessing();
			}
		});
	}
	
	private void showOverlayFreeze(final String message) {
		// Freeze overlays share the processing flag with processing overlays, so hiding either one
		// clears it.
		setProcessing(true);
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().showOverlayFreeze(message);
			}
		});
	}

	private void hideOverlayFreeze() {
		if (disableHideOverlay) {
			return;
		}

		setProcessing(false);
		
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().hideOverlayFreeze();
			}
		});
	}

	/**
	 * A null or empty list adds nothing; each item contributes at most one indicator, keyed by its
	 * unique key.
	 */
	protected void addKeyProgressIndicatorsFromList(List<? extends AbstractCoreDataModel> list) {
		if (list == null) {
			return;
		}
		if (list.size() > 0) {
			for (AbstractCoreDataModel item : list) {
				addKeyProgressIndicatorFromKey(item.getUniqueKey());
			}
		}
	}

	private void addKeyProgressIndicatorFromKey(String key) {
		if (getKeyProgressIndicatorWithKey(key) == null) {
			// The new indicator is bound to whatever web view is current when it is created.
			keyProgressIndicators.add(new ILPKeyProgressIndicator(key, getWebView()));
		}
	}

	protected void addKeyProgressIndicatorFromKey(ILPKeyProgressIndicator keyProgressIndicator) {
		if (getKeyProgressIndicatorWithKey(keyProgressIndicator.getKey()) == null) {
			keyProgressIndicators.add(keyProgressIndicator);
		}
	}

	protected ILPKeyProgressIndicator getKeyProgressIndicatorOf(AbstractCoreDataModel item) {
		return getKeyProgressIndicatorWithKey(item.getUniqueKey());
	}

	/**
	 * Linear search by key; the key must not be null since equals is called on it.
	 */
	protected ILPKeyProgressIndicator getKeyProgressIndicatorWithKey(String key) {
		for (ILPKeyProgressIndicator indicator : keyProgressIndicators) {
			if (key.equals(indicator.getKey())) {
				return indicator;
			}
		}
		return null;
	}

	protected void prepareUIProgressIndicators() {
		// Shows each bar on the calling thread, not through the UI thread runner.
		for (ILPKeyProgressIndicator indicator : keyProgressIndicators) {
			indicator.showProgressBar();
		}
	}

	protected void prepareUIForDownload() {
		setProcessing(true);

		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().prepareUIForDownload();
			}});
	}

	protected void setActivityToAllProgressIndicators(final String activity) {
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().setActivityToAllProgressIndicators(activity, true);
			}
		});
	}

	protected void scrollUIToProgressIndicatorOf(final AbstractCoreDataModel item) {
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().scrollUIToProgressIndicatorWithKey(item.getUniqueKey());
			}
		});
	}

	/**
	 * The UI finalize is only posted, so the processing flag and indicator list are cleared on the
	 * calling thread possibly before the web view has finished; after that the wake lock flag is
	 * cleared and the scenario tool items are refreshed.
	 */
	protected void finalizeUIAfterDownload() {

		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().finalizeUIAfterDownload();
			}
		});

		setProcessing(false);

		keyProgressIndicators.clear();

		ILPViewRegistry.instance().getViewMediator().clearWakeLockFlag();
		ILPViewRegistry.instance().getViewMediator().updateScenarioToolItemVisibility();
	}
	
	
	protected void setAndShowDetail(final String htmlInjection) {
		// Blocks the calling thread for up to pageLoadTimeoutInMs; if the page is still not loaded
		// after that, the detail is not shown and only an error is logged.
		waitForPageIsLoaded();
		
		if(pageLoaded) {
			// The delay comes from initialSidepopDelay, so the first side pop waits 1000 ms and
			// later ones 100 ms; errors thrown by the web view are caught inside the task and
			// logged.
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
				@Override
				public void run() {
					try {
						getWebView().setAndShowDetail(htmlInjection);
					} catch (Throwable th) {
						logger.error("Could not inject side pop, reason: ", th);
					}
				}
			}, initialSidepopDelay());
		} else {
			logger.error("Could not setAndShowDetail, timeout occured after " + pageLoadTimeoutInMs + " ms");
		}
		
	}
	
	protected void setAndShowDetail_noDelay(final String htmlInjection) {
		// Same wait and timeout rule as setAndShowDetail, but the detail is posted to the UI
		// thread without any delay.
		waitForPageIsLoaded();
		
		if(pageLoaded) {
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						getWebView().setAndShowDetail(htmlInjection);
					} catch (Throwable th) {
						logger.error("Could not inject side pop, reason: ", th);
					}
				}
			});
		} else {
			logger.error("Could not setAndShowDetail, timeout occured after " + pageLoadTimeoutInMs + " ms");
		}
		
	}	
	
	/**
	 * Sets and show detail view after a delay. After this delay, the box message is injected into the same view.
	 * 
	 * @param htmlInjection Side pop HTML code
	 * @param boxMessage box message
	 */
	protected void setAndShowDetailWithMessage(final String htmlInjection, final ILPWebV2BoxMessage boxMessage) {
		// Detail and message are handled in one UI task, so the message is injected after the side
		// pop exists; this path bypasses injectedBoxMessages and the message log, so the duplicate
		// check does not apply.
		waitForPageIsLoaded();
		
		if(pageLoaded) {
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
				@Override
				public void run() {
					try {
						getWebView().setAndShowDetail(htmlInjection);
						if(boxMessage != null) 
							getWebView().injectMessageBox(generateHtmlBoxMessage(boxMessage), boxMessage.getTarget().getCode());
						
					} catch (Throwable th) {
						logger.error("Could not inject side pop, reason: ", th);
					}
				}
			}, initialSidepopDelay());
		}else {
			logger.error("Could not setAndShowDetail, timeout occured after " + pageLoadTimeoutInMs + " ms");
		}
	}
	
	/**
	 * Show a simple html page with a message. Replaces the current portalV2 website content.
	 * 
	 * @param text Text to show
	 */
	public void showOverlayPageWithMessage(String text) {
		// The overlay page HTML is built on the calling thread, then setText replaces the whole
		// page content on the UI thread.
		final String html = getHtmlBuilder().getOverlayPage(text);
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				getWebView().setText(html);
			}});
	}

	/**
	 * Polls every 50 ms until pageLoaded turns true or the deadline passes; it returns nothing, so
	 * callers read pageLoaded afterwards to know which case ended the wait.
	 */
	protected void waitForPageIsLoaded() {
		
		long now =System.currentTimeMillis();
		long endTime = pageLoadTimeoutInMs + now;
		while(!pageLoaded && endTime > now) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				logger.error("Thread, sleep when waiting page to be loaded failed.", e);
			}
			now =System.currentTimeMillis();
		}
		
	}

	public ILPAbstractWebV2HTMLBuilder getHtmlBuilder() {
		return htmlBuilder;
	}
	
	public void setHtmlBuilder(ILPAbstractWebV2HTMLBuilder htmlBuilder) {
		this.htmlBuilder = htmlBuilder;
	}

	public UIWebViewV2 getWebView() {
		return webView;
	}
	
	public void setWebView(UIWebViewV2 webView) {
		this.webView = webView;
	}

	public boolean isProcessing() {
		return processing;
	}

	public void setProcessing(boolean processing) {
		this.processing = processing;
	}
	
	public BrowserViewControllerDelegate getBrowserDelegate() {
		return browserDelegate;
	}

	public void setBrowserDelegate(BrowserViewControllerDelegate browserDelegate) {
		this.browserDelegate = browserDelegate;
	}
	
	/**
	 * Strips the file substitution path first and then decodes percent escapes, so an escaped path
	 * segment is compared in plain form.
	 */
	public String pruneURLString(String urlString) {
		urlString = ILPBaseTypes.pruneURLStringFromFileSubstitutionPath(urlString);
		urlString = StringHelper.decodeFromPercentEscapeString(urlString);
		return urlString;
	}
	
	/**
	 * Generate URL to jump into the portal.
	 * 
	 * @param product Product to render URL for
	 * @param withDetail Value of the portal query parameter
	 * @return Generated URL
	 */
	public String generatePortalLink(ILPCourseProduct product, boolean withDetail) {
		// e.g. <scheme>://course/<course identifier>/courseReference/<course reference>/mandantConfigReference/<mandant config reference>?portal=<withDetail>
		try {
			// The scheme comes from configuration; any exception while reading the product chain,
			// such as a missing product or mandant config, is logged and the method returns an
			// empty string.
			String root = ApplicationConfig.instance().getString("ILPBase.application.url.scheme", "") + "://";			
			String urlPart = root + "course/" + product.getCourseIdentifier()
					+ "/courseReference/" + product.getCourseReference() 
					+ "/mandantConfigReference/" + product.getEProduct().getMandantConfig().getFileReference();
			// The boolean is appended as text, giving portal=true or portal=false.
			return urlPart + "?portal=" + withDetail;
		} catch (Exception e) {
			logger.error("Could not generate portal link for courseProduct: " + product);
		}
		return "";
	}
	
	protected boolean checkForNetwork() {
		return checkForNetwork("message.network.notAvailable");
	}
	
	protected boolean checkForNetwork(String messageKey) {
		// When no network is found, a warning is injected into the current target and the caller
		// gets false so it can stop.
		if(!UIDevice.currentDevice().networkAvailable(false)) {
			injectMessageBoxTitleCode_textCode_state_target("title.warning", messageKey, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
			return false;
		} 
		return true;
	}
	
	
	protected boolean checkForLoggedIn() {
		// ensureAuthentication decides; a failed result injects an expired-login warning and
		// returns false.
		if(!ILPBookRegistry.instance().getAuthenticationService().ensureAuthentication()) {
			injectMessageBoxTitleCode_textCode_state_target("title.warning", "portalV2.message.externalLogin.token.expired", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);		
			return false;
		} 
		return true;
		
	}
	
	protected boolean checkForCloudLinked() {
		// An unlinked cloud service yields a warning asking to link accounts, and false.
		if(!ILPBookRegistry.instance().getCloudService().isCloudServiceLinked()) {
			injectMessageBoxTitleCode_textCode_state_target("title.warning", "portalV2.message.cloud.activation.link.accounts", WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN, WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);											
			return false;
		}
		return true;
	}

	protected boolean checkForRunningSynchronization() {
		return checkForRunningSynchronization(null, null);
	}
	
	/**
	 * Without waitSeconds, a running synchronization injects a plain wait message and returns
	 * false at once; with waitSeconds, it also adds a cancel command, uses the waiting message key
	 * and polls until the run ends, the time runs out or the user cancels.
	 */
	protected boolean checkForRunningSynchronization(Integer waitSeconds, Integer checkInterval) {
		try {
			if(ILPSynchronizer.instance().isSynchronizingAllCoursesRunning()) {
				// Reset before waiting so that a cancel from an earlier wait does not end this one
				// at once.
				cancelScheduledOperation = false;

				String msgKey = "message.cloud.synch.running";
				List<ILPWebV2BoxMessageCommand> commands = null;				
				if(waitSeconds != null) {
					commands = new ArrayList<>();
					// The command name must match the string the web view delegate method checks,
					// otherwise clicking cancel would not set the flag.
					commands.add(new ILPWebV2BoxMessageCommand("cancelScheduledOperation", LocalizedString.getInstance().lookup("label.cancel")));
					msgKey += ".waiting";
				}
				// Not closeable and forced new, so the wait notice appears on every call even if
				// the same text was injected before.
				injectMessageBox("title.please.wait", msgKey, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,  WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, false, true, commands);

				
				if(waitSeconds != null) {
					if(checkInterval == null)
						checkInterval = 10;
					
					// Worked example: with waitSeconds 30 and checkInterval 10, the loop runs for
					// 20 and 10, sleeping 10 s each time, and exits at 0. So the call waits at
					// most waitSeconds minus one interval. If waitSeconds is not larger than
					// checkInterval, the loop never runs and the state is checked once more.
					while( (waitSeconds -= checkInterval) > 0) {
						if(cancelScheduledOperation)
							return false;
						
						if(ILPSynchronizer.instance().isSynchronizingAllCoursesRunning()) {
							Thread.sleep(checkInterval * 1000);
							continue;
						}
						return true;
					}
					// After the countdown one last check runs: true only if nobody cancelled and
					// the synchronization has finished.
					return !cancelScheduledOperation && !ILPSynchronizer.instance().isSynchronizingAllCoursesRunning();
				}
				return false;
			}
			return true;
			
		} catch (InterruptedException  e) {
			// An interrupted sleep ends the wait and reports the operation as not ready.
			return false;
		}
		
	}	
	
	protected boolean checkForRunningDBOperations() {
		return checkForRunningDBOperations(null, null);
	}
	
	/**
	 * Same flow as the synchronization check, but it watches long database operations and uses the
	 * system initializing message key.
	 */
	protected boolean checkForRunningDBOperations(Integer waitSeconds, Integer checkInterval) {
		try {
			if(ILPBookRegistry.instance().isLongDbOperationsIsRunning()) {
				cancelScheduledOperation = false;

				String msgKey = "message.system.initializing";
				List<ILPWebV2BoxMessageCommand> commands = null;				
				if(waitSeconds != null) {
					commands = new ArrayList<>();
					commands.add(new ILPWebV2BoxMessageCommand("cancelScheduledOperation", LocalizedString.getInstance().lookup("label.cancel")));
					msgKey += ".waiting";
				}
				injectMessageBox("title.please.wait", msgKey, WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_WARN,  WebV2BoxMessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT, false, true, commands);

				
				if(waitSeconds != null) {
					if(checkInterval == null)
						checkInterval = 10;
					
					// Same countdown as the synchronization check: with 30 s and a 10 s interval,
					// the DB state is polled twice with 10 s sleeps before a final check.
					while( (waitSeconds -= checkInterval) > 0) {
						if(cancelScheduledOperation)
							return false;
						
						if(ILPBookRegistry.instance().isLongDbOperationsIsRunning()) {
							Thread.sleep(checkInterval * 1000);
							continue;
						}
						return true;
					}
					return !cancelScheduledOperation && !ILPBookRegistry.instance().isLongDbOperationsIsRunning();
				}
				return false;
			}
			return true;
			
		} catch (InterruptedException  e) {
			return false;
		}
		
	}	
	
	protected boolean checkForAlreadyRunning() {
		// Only startRunning and finishRunning change this flag; this method just reports it, and
		// checking then starting are two separate calls.
		return running;
	}
	
	protected void startRunning() {
		running = true;
	}
	
	protected void finishRunning() {
		running = false;
	}
	
	protected void handleJSLogger(String url) {
		String level = StringHelper.extractStringFrom_after_until(url, "http://logger/", "?message=");
		String message = StringHelper.extractStringFrom_after(url, "?message=");
		message = StringHelper.decodeFromPercentEscapeString(message);

		// Info messages are logged at info level only on a test cluster; elsewhere they, and any
		// unknown level, fall through to debug.
		if (level.contentEquals("info")
				&& ILPBaseSettingsHelper.instance().currentClusterType() == ClusterType.CLUSTER_TYPE_TEST) {
			logger.info(String.format(Locale.ENGLISH, "JavaScript Info: %s", message));
		} else if (level.equals("warn")) {
			logger.warn(String.format(Locale.ENGLISH, "JS: %s", message));
		} else if (level.contentEquals("error")) {
			logger.error(String.format(Locale.ENGLISH, "JavaScript Error: %s", message));
		} else {
			logger.debug(String.format(Locale.ENGLISH, "JavaScript Debug: %s", message));
		}
	}
	
	public boolean doActivateCloud() {
		try {
			// The overlay is shown first and hidden in the finally block, so it is removed whether
			// activation succeeds or throws, unless hiding is disabled.
			showOverlayProcessing(LocalizedString.getInstance().lookup("cloud.label.initializing"));
			ILPProfileManager.instance().getCurrentProfile().setUseCloud(true);
			ILPProfileManager.instance().saveCurrentProfile();
			// Both callbacks are empty, so the result of the restart does not affect the return
			// value; true means only that no exception was thrown up to here.
			ILPProfileManager.instance().softRestartWithCurrentProfile(new OnUpdateUserProfileCallback() {
				@Override
				public void onSuccess() {
				}
				@Override
				public void onFailure(ILPAuthenticationResult result) {
				}
			});
		} catch (Exception e) {
			logger.warn("Could not activate cloud, reason: " + e);
			return false;
		} finally {
			hideOverlayProcessingMessage();
		}
		return true;
	}
	
	protected void sendEventRefreshCloudView() {
		Map<String, Object> info = new HashMap<String, Object>();
		// The event carries an empty info map; listeners react to the event name alone.
		ILPViewRegistry.instance().getViewMediator().postEvent("sharingNavigateToCloud", info);
	}
	
	protected void handleRequestNavigateToCourse(ExtendedHashMap<String, String> params) {
		try {
			// Builds an internal portalV2 URL carrying the coursePk parameter and hands it to the
			// mediator as a request; any failure is logged with the params.
			String call = "http://portalV2/detail/courseView?course=" + params.get("coursePk"); 
			NSURLRequest request = new NSURLRequest(call);
			ILPViewRegistry.instance().getViewMediator().navigateToPortalExecutingRequest(request);
		} catch (Exception e) {
			logger.error("Could not navigate to course in portal with params: " + ArrayUtils.toString(params), e);
		}
	}
	
	/* delegate methods */
	public boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request, UIWebViewNavigationType navigationType) {
		// The URL is pruned before the prefix test; only the portalV2 cancel command is consumed
		// here by setting the cancel flag and returning false to stop the load, and every other
		// URL returns true.
		String urlString = request.getUrl().toExternalForm();
		urlString = ILPBaseTypes.pruneURLString(urlString);
		if(urlString.startsWith("http://portalV2")) {
			String command = StringHelper.extractCommandFromUrl_after(urlString, "http://portalV2/");
			if(command.equals("cancelScheduledOperation")) {
				cancelScheduledOperation = true;
				return false;
			}
		}
		return true;
	}
	
	protected void disableHideOverlay() {
		// Pair with enableHideOverlay; while disabled, both hide methods leave overlay and
		// processing flag untouched.
		disableHideOverlay = true;
	}
	
	protected void enableHideOverlay() {
		disableHideOverlay = false;
	}
}
