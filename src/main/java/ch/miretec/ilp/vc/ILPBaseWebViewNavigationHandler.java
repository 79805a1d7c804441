/*
 * Base delegate that carries out requests raised by a web view navigation handler when a page
 * follows a link or calls into the app. Most requests are passed to the shared view mediator.
 * Subclasses decide how a topic is loaded through the two abstract loadTopic methods, and several
 * callbacks are left empty for them to override. Topic and exercise loads are posted to the UI
 * thread, with a 200 ms delay on Chromium or Android. Script calls are always delayed by 200 ms.
 * Resources may be downloaded on a background thread while a processing overlay covers the web
 * view. The web view, given by constructor or setter, is needed by the overlay and script
 * callbacks.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPViewMediator;

import java.util.List;

public abstract class ILPBaseWebViewNavigationHandler implements ILPWebViewNavigationHandler.WebViewNavigationHandler {
	protected final static ILogger logger = ILPLogManager.getLogger(ILPBaseWebViewNavigationHandler.class);
	/**
	 * Stays null when the no-argument constructor is used until setWebView is called; the resource
	 * download and script callbacks read it.
	 */
	private UIWebViewSearchWeb webView;

	public ILPBaseWebViewNavigationHandler(UIWebViewSearchWeb webView) {
		setWebView(webView);
	}

	public ILPBaseWebViewNavigationHandler() {
	}

	protected abstract void loadTopic(ILPTopic topic, String anName, ILPSearchItem searchItem);

	@Override
	public void webViewNavigationHandler_requestedLoadTopic_aname_searchItem(ILPWebViewNavigationHandler navigationHandler, ILPTopic topic, String anName, ILPSearchItem searchItem) {
		loadTopic(topic, anName, searchItem);
	}

	/**
	 * Final copies let the anonymous Runnable below capture the arguments.
	 */
	@Override
	public void webViewNavigationHandler_requestedLoadTopic_disableScrollToHeading(ILPWebViewNavigationHandler navigationHandler, ILPTopic topic, boolean disableScrollToHeading) {
		final ILPTopic topic_ = topic;
		final boolean scroll = disableScrollToHeading;
		int delay = 0;
		// The delay is 0 ms on other platforms. On Chromium or Android the topic loads about 200
		// ms after the request, once the current request has been handled.
		if (ILPSettingsHelper.instance().isChromium() || SystemHelper.isAndroidSystem()) {
			delay = 200;
		}
		ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
			@Override
			public void run() {
				// Loads the topic through the subclass first, then selects the same topic in the
				// table of contents.
				loadTopic_disableScroll(topic_, scroll);
				ILPViewRegistry.instance().getViewMediator().selectTopicInTOC(topic_, true, null, null);
			}
		}, delay);
	}

	protected abstract void loadTopic_disableScroll(ILPTopic topic, boolean disableScroll);

	/**
	 * Left empty so subclasses can opt in; the same applies to the other empty callbacks below.
	 */
	@Override
	public void webViewNavigationHandler_requestedAddUserTopicAfter_title_parameterMap(ILPTopic topic, String title, ExtendedHashMap<String, String> parameterMap) {

	}

	@Override
	public void webViewNavigationHandler_requestedLoadNote(ILPWebViewNavigationHandler navigationHandler, ILPNote note) {

	}

	@Override
	public void webViewNavigationHandler_requestedLoadExercises(ILPWebViewNavigationHandler navigationHandler, final List<ILPExercise> exercises) {
		// Uses the same delay rule as for topics: 200 ms on Chromium or Android, otherwise 0.
		int delay = 0;
		if (ILPSettingsHelper.instance().isChromium() || SystemHelper.isAndroidSystem()) {
			delay = 200;
		}
		ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
			@Override
			public void run() {
				ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercises(exercises, null);
			}
		}, delay);
	}

	@Override
	public void webViewNavigationHandler_requestedOpenPopupWithTopic(ILPWebViewNavigationHandler navigationHandler, ILPTopic popupTopic) {
		// Popup topics are handled like ordinary topic links, with no anchor or search item, so
		// the subclass's loadTopic decides where they appear.
		webViewNavigationHandler_requestedLoadTopic_aname_searchItem(navigationHandler, popupTopic, null, null);
	}

	@Override
	public void webViewNavigationHandler_requestedSearchTopicsWithTitle_ebook(String searchText, boolean ebook) {
		// A failing search is logged and swallowed, so the web view's request never fails.
		try {
			ILPViewRegistry.instance().getViewMediator().searchWithSearchView(searchText, ebook);
		} catch (Exception e) {
			logger.error("Could not search with searchText: " + searchText, e);
		}
	}

	@Override
	public void webViewNavigationHandler_requestedLoadWebURLRequest(ILPWebViewNavigationHandler navigationHandler, NSURLRequest webUrl) {
		ILPViewRegistry.instance().getViewMediator().navigateToDynamicWebView(webUrl);
	}

	@Override
	public void webViewNavigationHandler_requestedStoreCurrentModel(ILPWebViewNavigationHandler navigationHandler) {
		ILPViewRegistry.instance().getViewMediator().saveCurrentModelOfCurrentIssue();
	}

	@Override
	public void webViewNavigationHandler_requestedLoadResource(ILPWebViewNavigationHandler navigationHandler, final ILPResource resource) {
		try {
			// Blocks only when there is no network and the asset is not yet downloaded. A resource
			// that was downloaded earlier still opens offline.
			if (!UIDevice.currentDevice().networkAvailable(false) && !resource.isAssetDownloaded()) {
				logger.warn("Cant load resource because of no network. Inform user.");
				ILPBaseRegistry.instance().getViewHelper().displayNotice(LocalizedString.getInstance().lookup("needs.internet.title"));
				return;
			}
			final ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
			// Downloads first when the location allows downloading and either media downloads are
			// enabled or the resource is a document. This means documents are downloaded
			// regardless of the media setting.
			if (resource.getResourceLocation().isSupportsDownload() && (ILPSettingsHelper.instance().isDownloadMedia() || resource.getResourceGroup() == ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT)) {
				// The download runs off the UI thread; showing and hiding the overlay and opening
				// the resource are posted back with runInUIThread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Becomes true only if the download returns without an exception; the
						// finally block uses it to choose between opening the resource and showing
						// a warning.
						boolean downloaded = false;
						try {
							viewMediator.runInUIThread(new Runnable() {
								@Override
								public void run() {
									getWebView().showOverlayProcessing(LocalizedString.getInstance().lookup("label.progress.loading.resources"));
								}
							});
							ILPResourceManager.instance().downloadResource_progressIndicator(resource, null);
							downloaded = true;
						} catch (Exception e) {
							logger.error("Could not download requested resource: " + resource.getHref(), e);
						} finally {
							final boolean openResource = downloaded;
							// Runs in the finally block, so the overlay is hidden after both
							// success and failure.
							viewMediator.runInUIThread(new Runnable() {
								@Override
								public void run() {
									getWebView().hideOverlayProcessing();
									if (!openResource) {
										ILPBaseRegistry.instance().getViewHelper().alertWarning("message.asset.resourceNotFound");
										return;
									}
									// Videos open externally when that setting is on; every other
									// case opens inside the app. The same rule is used below when
									// no download is needed.
									if (resource.getResourceGroup() == ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO && ILPSettingsHelper.instance().isOpenResourcesExternally()) {
										viewMediator.openResource(resource, true);
									} else {
										viewMediator.openResource(resource, false);
									}
								}
							});
						}
					}
				});
				t.start();
			} else if (resource.getResourceGroup() == ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO && ILPSettingsHelper.instance().isOpenResourcesExternally()) {
				viewMediator.openResource(resource, true);
			} else {
				viewMediator.openResource(resource, false);
			}
		} catch (Exception e) {
			logger.error("Could not load requested resource: " + resource.getHref(), e);
			ILPBaseRegistry.instance().getViewHelper().alertWarning("message.asset.resourceNotFound");
		}
	}

	@Override
	public void webViewNavigationHandler_requestedShowResources(ILPWebViewNavigationHandler navigationHandler, ILPIssueDef issue, ILPResource.ResourceGroup resourceGroup, ILPResource.ResourceReference[] answerResources, boolean loadFromAnswer) {
		ILPViewRegistry.instance().getViewMediator().navigateAndLoadResourcesOfGroup(issue, resourceGroup, answerResources, loadFromAnswer);
	}

	@Override
	public void webViewNavigationHandler_requestedLoadImage(ILPWebViewNavigationHandler navigationHandler, UIImage uiImage, String markedText, Boolean isItem, String callingIssue) {
		// The marked text, item flag and calling issue are ignored; only the image is shown, with
		// an empty string as the second argument.
		ILPViewRegistry.instance().getViewMediator().showPictureFromImage(uiImage, "");
	}

	@Override
	public void webViewNavigationHandler_requestedOpenInPopup(ILPWebViewNavigationHandler navigationHandler, String url) {
		ILPViewRegistry.instance().getViewMediator().openInPopup(url);
	}

	@Override
	public void webViewNavigationHandler_requestedExecuteScriptInWebView(ILPWebViewNavigationHandler navigationHandler, final String script) {
		// Always runs on the UI thread after 200 ms, on every platform, unlike the
		// platform-dependent delay used for topics.
		ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
			@Override
			public void run() {
				getWebView().execute(script);
			}
		}, 200);
	}

	@Override
	public void webViewNavigationHandler_requestedClickCallback(ILPWebViewNavigationHandler navigationHandler, int x, int y, int width, int height) {

	}

	@Override
	public void webViewNavigationHandler_requestedConfigure_command(ILPWebViewNavigationHandler navigationHandler, String command) {

	}

	@Override
	public void webViewNavigationHandler_requestedMarkEncodedRange(ILPWebViewNavigationHandler navigationHandler, String encodedRange) {

	}

	@Override
	public void webViewNavigationHandler_requestedUpdateNotePinnedPresentation(ILPWebViewNavigationHandler navigationHandler, final String elementId, final int position, final int theViewState) {
	}

	@Override
	public void webViewNavigationHandler_requestedUpdateNoteWithId_accessPath(ILPWebViewNavigationHandler navigationHandler, String elementId, final String asciiPath) {

	}

	@Override
	public void webViewNavigationHandler_requestedEvaluateScriptInWebView_callback(ILPWebViewNavigationHandler navigationHandler, final String script, final ILPWebViewNavigationHandler.WebViewNavigationHandlerCallback callback) {
		// Runs after 200 ms on the UI thread. The result goes to onSuccess. Any exception,
		// including one from an unset web view or from onSuccess itself, is logged and reported
		// through onFailure.
		ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
			@Override
			public void run() {
				try {
					Object result = getWebView().evaluate(script);
					callback.onSuccess(result);
				} catch (Exception e) {
					logger.error("Could not evaluate script on webView: " + script, e);
					callback.onFailure();
				}
			}
		}, 200);
	}

	public UIWebViewSearchWeb getWebView() {
		return webView;
	}

	public void setWebView(UIWebViewSearchWeb webView) {
		this.webView = webView;
	}

}
