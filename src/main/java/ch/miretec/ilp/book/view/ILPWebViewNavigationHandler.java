package ch.miretec.ilp.book.view;

import static ch.miretec.ilp.book.msg.ILPFullTopicSendStatus.FULLTOPIC_STATUS_CLOSED;
import static ch.miretec.ilp.book.msg.ILPFullTopicSendStatus.FULLTOPIC_STATUS_FAILED;
import static ch.miretec.ilp.book.msg.ILPFullTopicSendStatus.FULLTOPIC_STATUS_QUEUED;
import static ch.miretec.ilp.book.msg.ILPFullTopicSendStatus.FULLTOPIC_STATUS_SEND;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper.UIWebViewNavigationType;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPLocalStoreManager;
import ch.miretec.ilp.book.co.ILPResourceHtmlEmbedder;
import ch.miretec.ilp.book.he.ILPUrlModelHelper;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.IAMessage.MessageStatus;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic.TopicType;
import ch.miretec.ilp.book.msg.ILPFullTopicSendStatus;
import ch.miretec.ilp.book.msg.ILPMessageManager;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPTopicContentSearchManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class ILPWebViewNavigationHandler {

	private static ILogger logger = ILPLogManager.getLogger(ILPWebViewNavigationHandler.class);

	/**
	 * Matches a plain or dotted script identifier such as "done" or "app.store.done", and rejects
	 * anything with brackets, quotes, spaces or a trailing dot, so "alert(1)" or "a.b." never
	 * match.
	 */
	private static final Pattern SCRIPT_FUNCTION_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	/**
	 * Null gives false, and matches() must cover the whole string, so a valid name followed by
	 * extra text is rejected. Every callback or function name that reaches generated script goes
	 * through this check first.
	 */
	private static boolean isScriptFunctionName(String name) {
		return name != null && SCRIPT_FUNCTION_NAME.matcher(name).matches();
	}

	/**
	 * Receives every request this handler produces; it must be non-null before any navigation is
	 * handled, because every intercepted URL calls it without a check.
	 */
	private WebViewNavigationHandler delegate;

	public ILPWebViewNavigationHandler(WebViewNavigationHandler delegate) {
		this.delegate = delegate;
	}

	/**
	 * Callbacks through which the handler asks its owner to act; most pass the handler itself so
	 * one implementation can tell several handlers apart.
	 */
	static public interface WebViewNavigationHandler {

		void webViewNavigationHandler_requestedConfigure_command(ILPWebViewNavigationHandler webViewNavigationHandler, String command);

		/**
		 * The anchor is null when the URL names none, or "page-N" for page-number links; every
		 * call in this class passes a null searchItem.
		 */
		void webViewNavigationHandler_requestedLoadTopic_aname_searchItem(ILPWebViewNavigationHandler webViewNavigationHandler, ILPTopic topic, String anchor, ILPSearchItem searchItem);

		void webViewNavigationHandler_requestedExecuteScriptInWebView(ILPWebViewNavigationHandler webViewNavigationHandler, String script);

		/**
		 * Takes a script and a callback name but no handler argument; no code shown here calls it.
		 */
		void webViewNavigationHandler_requestExecuteScriptWS(String script, String callback);

		void webViewNavigationHandler_requestedOpenPopupWithTopic(ILPWebViewNavigationHandler webViewNavigationHandler, ILPTopic topic);

		void webViewNavigationHandler_requestedSearchTopicsWithTitle_ebook(String title, boolean ebook);

		void webViewNavigationHandler_requestedOpenInPopup(ILPWebViewNavigationHandler webViewNavigationHandler, String urlString);

		void webViewNavigationHandler_requestedLoadNote(ILPWebViewNavigationHandler webViewNavigationHandler, ILPNote note);

		void webViewNavigationHandler_requestedUpdateNoteWithId_accessPath(ILPWebViewNavigationHandler webViewNavigationHandler, String noteId, String accessPath);

		/**
		 * The width and height reaching this method are always at least 1, since updatePinnedNote
		 * rejects smaller values.
		 */
		void webViewNavigationHandler_requestedUpdateNotePinnedPresentation(ILPWebViewNavigationHandler webViewNavigationHandler, String abstractNoteId, int width, int height);

		void webViewNavigationHandler_requestedShowResources(ILPWebViewNavigationHandler webViewNavigationHandler, ILPIssueDef issueDef, ResourceGroup resourceGroup, ResourceReference[] resourceReferences, boolean allIssues);

		void webViewNavigationHandler_requestedLoadTopic_disableScrollToHeading(ILPWebViewNavigationHandler webViewNavigationHandler, ILPTopic topic, boolean disableScrollToHeading);

		void webViewNavigationHandler_requestedLoadWebURLRequest(ILPWebViewNavigationHandler webViewNavigationHandler, NSURLRequest webRequest);

		void webViewNavigationHandler_requestedLoadExercises(ILPWebViewNavigationHandler webViewNavigationHandler, List<ILPExercise> exercises);

		/**
		 * notPreview is null when the image URL carries no directEdit parameter, and directEdit is
		 * then "default".
		 */
		void webViewNavigationHandler_requestedLoadImage(ILPWebViewNavigationHandler webViewNavigationHandler, UIImage image, String actionParams, Boolean notPreview, String directEdit);

		void webViewNavigationHandler_requestedLoadResource(ILPWebViewNavigationHandler webViewNavigationHandler, ILPResource resource);

		void webViewNavigationHandler_requestedMarkEncodedRange(ILPWebViewNavigationHandler webViewNavigationHandler, String encodedRange);

		/**
		 * The topic passed is the one after which the new user topic goes: the named parent when
		 * it is found, otherwise the page's current topic.
		 */
		void webViewNavigationHandler_requestedAddUserTopicAfter_title_parameterMap(ILPTopic currentTopic, String topicTitle, ExtendedHashMap<String, String> parameterMap);

		/**
		 * Called just before the topic handler lets the view leave the page, so pending edits of
		 * the current model are stored first.
		 */
		void webViewNavigationHandler_requestedStoreCurrentModel(ILPWebViewNavigationHandler webViewNavigationHandler);

		/**
		 * The callback is how a script's return value comes back; fetchData relies on onSuccess
		 * receiving a String.
		 */
		void webViewNavigationHandler_requestedEvaluateScriptInWebView_callback(ILPWebViewNavigationHandler webViewNavigationHandler, String script, WebViewNavigationHandlerCallback callback);

		/**
		 * All four coordinates are zero or greater; invalid ones are logged and never forwarded.
		 */
		void webViewNavigationHandler_requestedClickCallback(ILPWebViewNavigationHandler webViewNavigationHandler, int pageX, int pageY, int clientX, int clientY);
	}

	/**
	 * Carries the outcome of a script evaluated by the delegate; onSuccess gets the script's
	 * return value and onFailure nothing.
	 */
	static public interface WebViewNavigationHandlerCallback {

		void onSuccess(Object result);

		void onFailure();
	}

	/**
	 * Shared first filter for all three entry points. Embedded video and learningapps URLs are
	 * allowed in the view unless exam mode blocks http or settings send them to the external
	 * browser; if opening externally throws, they fall back to the view. Every other URL is
	 * allowed only when the navigation type is neither a link click nor Other, so link clicks and
	 * script-driven loads continue to the app-specific handling.
	 */
	public boolean shouldStartLoadWithNavigationType_prunedURLString(UIWebViewNavigationType navigationType, String prunedURLString) {
		if (prunedURLString.contains("youtube.com/embed") || prunedURLString.contains("youtu.be") || prunedURLString.contains("learningapps.org")) {
			if (ILPBaseSettingsHelper.instance().isExamMode() && prunedURLString.startsWith("http")) {
				logger.warn("Navigation to web page: " + prunedURLString + " is disabled in exam mode");
				return false;
			}
			if (ILPBookSettingsHelper.instance().isOpenUrlsExternally()) {
				try {
					ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(prunedURLString));
					return false;
				} catch (Exception e) {
					logger.error("Could not open url in default browser: " + prunedURLString);
					return true;
				}
			}
			return true;
		}
		return navigationType != UIWebViewNavigationType.UIWebViewNavigationTypeLinkClicked
				&& navigationType != UIWebViewNavigationType.UIWebViewNavigationTypeOther;
	}

	/**
	 * Entry point for a page showing a topic. After the shared anchor and basic checks it handles
	 * topic-level pseudo-hosts itself, hands issue-level ones to the issue handler, treats bundle,
	 * board and action URLs, then decides on external pages. Anything unmatched is allowed only
	 * after the current model has been stored and exam mode has been checked. Any exception,
	 * including one from a null currentTopic on a branch that needs it, is logged and blocks the
	 * load.
	 */
	public boolean webView_shouldStartLoadWithRequest_navigationType_currentTopic(UIWebView view, NSURLRequest request, UIWebViewNavigationType navigationType,
			ILPTopic currentTopic) {
		try {
			ILPCourseManager courseManager = ILPCourseManager.instance();
			String urlString = request.getUrl().toExternalForm();
			// The parameters come from the full URL before pruning; only the action branch further
			// down reads them.
			ExtendedHashMap<String, String> parameterMap = StringHelper.extractURLParametersFromURL(urlString);

			// Most tests below use this pruned form, but about:blank, bundle and localhost are
			// tested on the raw urlString.
			String prunedURLString = ILPBaseTypes.pruneURLString(urlString);

			// Fix old Exercises with wrong URLs for links...
			if (prunedURLString.startsWith("file:/www.")) {
				prunedURLString = prunedURLString.replace("file:/www.", "http://www.");
				urlString = urlString.replace("file:/www.", "http://www.");
				request.setUrl(new URL(urlString));
			}
			if (prunedURLString.startsWith("file://www.")) {
				prunedURLString = prunedURLString.replace("file://www.", "http://www.");
				urlString = urlString.replace("file://www.", "http://www.");
				request.setUrl(new URL(urlString));
			}

			if (urlString.startsWith("about:blank")) {
				return false;
			}
			// in anchor
			if (handledAnchor(view, prunedURLString)) {
				return false;
			}
			// basics
			if (shouldStartLoadWithNavigationType_prunedURLString(navigationType, prunedURLString)) {
				if (ILPBaseSettingsHelper.instance().isExamMode()) {
					logger.warn("Navigation to web page: " + prunedURLString + " is disabled in exam mode");
					return false;
				}
				return true;
			}

			// Application specific handler
			if (prunedURLString.startsWith("http://logger")) {
				String command = StringHelper.extractStringFrom_after_until(prunedURLString, "http://logger/", "?message=");
				String message = StringHelper.extractStringFrom_after(prunedURLString, "?message=");
				message = StringHelper.decodeFromPercentEscapeString(message);

				if (command.contentEquals("info") && ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_TEST) {
					// loglevel info only for debug!!
					logger.info(String.format(Locale.ENGLISH, "JavaScript Info: %s", message));
				} else if (command.contentEquals("error")) {
					logger.error(String.format(Locale.ENGLISH, "JavaScript Error: %s", message));
				}
				return false;
			} else if (prunedURLString.startsWith("http://configure/disableContextMenu")) {
				return false;
			} else if (prunedURLString.startsWith("http://configure/enableContextMenu")) {
				return false;
			} else if (prunedURLString.startsWith("http://appStorage/")) {
				return handleAppStorage(currentTopic, prunedURLString);
			} else if (prunedURLString.startsWith("http://pk/topic")) {
				// Only a numeric trailing part is looked up; a non-numeric one or an unknown pk
				// leaves loadTopic null and shows the "no topic found" notice.
				String path = StringHelper.trailingInteger(prunedURLString);
				ILPTopic loadTopic = null;
				if (StringHelper.isNumericString(path)) {
					Integer pk = Integer.valueOf(path);
					loadTopic = ILPCourseManager.instance().fetchTopicWithPk(pk);
				}
				if (loadTopic != null) {
					delegate.webViewNavigationHandler_requestedLoadTopic_aname_searchItem(this, loadTopic, null, null);
				} else {
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.topic.found");
				}
				return false;
			} else if (prunedURLString.startsWith("http://topicTitle/")) {
				String title = StringHelper.extractStringFrom_after(prunedURLString, "http://topicTitle/");
				// HTML entities are decoded and soft hyphens removed, so "Photo&shy;synthesis"
				// matches the title "Photosynthesis".
				title = StringEscapeUtils.unescapeHtml4(title);
				title = title.replace("\u00ad", "");
				// The title is matched relative to the current topic; a miss only logs a warning
				// and shows the user nothing.
				ILPTopic loadTopic = courseManager.detectReferencedTopicFrom_matchingTitle(currentTopic, title);
				if (loadTopic != null) {
					delegate.webViewNavigationHandler_requestedLoadTopic_aname_searchItem(this, loadTopic, null, null);
				} else {
					logger.warn(String.format(Locale.ENGLISH, "Could not resolve reference to next topic named: %s in topic: %s",
							title, currentTopic.getTitle()));
				}
				return false;
			} else if (prunedURLString.startsWith("http://topicTag/")) {
				// Tag references are HTML-unescaped but, unlike titles, keep soft hyphens.
				String topicTag = StringHelper.extractStringFrom_after(prunedURLString, "http://topicTag/");
				topicTag = StringEscapeUtils.unescapeHtml4(topicTag);
				ILPTopic loadTopic = courseManager.detectReferencedTopicFrom_matchingTag(currentTopic, topicTag);
				if (loadTopic != null) {
					delegate.webViewNavigationHandler_requestedLoadTopic_aname_searchItem(this, loadTopic, null, null);
				} else {
					logger.warn(String.format(Locale.ENGLISH, "Could not resolve referenced topic with tag: %s in topic: %s",
							topicTag, currentTopic.getTitle()));
				}
				return false;
			} else if (prunedURLString.startsWith("http://exercises/") && (prunedURLString.endsWith("/topicReference/") || prunedURLString.endsWith("/topicReference"))) {
				String href = currentTopic.getAccessPath();

				String destUrlString = urlString;
				// The slash test looks at the pruned string but the suffix is added to the raw
				// urlString, so both inputs must end alike.
				if (!prunedURLString.endsWith("/")) {
					destUrlString = destUrlString + "/";
				}
				destUrlString = destUrlString + href;

				NSURLRequest destRequest = NSURLRequest.requestWithURL(new URL(destUrlString));
				if (!webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, destRequest, navigationType, currentTopic.getIssue())) {
					return false;
				}
			}

			// Page links jump to the topic holding that page and scroll to an anchor built from
			// the number, so page "12" scrolls to "page-12".
			if (prunedURLString.startsWith("http://pageNumber/")) {
				String pageNumber = StringHelper.extractStringFrom_after(prunedURLString, "http://pageNumber/");
				pageNumber = StringEscapeUtils.unescapeHtml4(pageNumber);
				ILPTopic loadTopic = ILPCourseManager.instance().detectReferencedTopicFromIssue_pageNumber(currentTopic.getIssue(), pageNumber);
				if (loadTopic != null) {
					String anchor = "page-" + pageNumber;
					delegate.webViewNavigationHandler_requestedLoadTopic_aname_searchItem(this, loadTopic, anchor, null);
				} else {
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.topic.found");
				}
				return false;
			} else if (prunedURLString.startsWith("http://searchTopics/")) {
				// The title runs up to "?ebook="; ebook search is on only when the value is
				// exactly "true", and blank or missing means false.
				String searchTitle = StringHelper.extractStringFrom_after_until(prunedURLString, "http://searchTopics/", "?ebook=");
				searchTitle = StringEscapeUtils.unescapeHtml4(searchTitle);
				searchTitle = searchTitle.replace("\u00ad", "");
				String ebook = StringHelper.extractStringFrom_after(prunedURLString, "?ebook=");
				boolean ebookBoolean = false;
				if (StringUtils.isNotBlank(ebook)) {
					ebookBoolean = ebook.equals("true");
				}
				delegate.webViewNavigationHandler_requestedSearchTopicsWithTitle_ebook(searchTitle, ebookBoolean);
				return false;
			} else if (prunedURLString.startsWith("http://note/")) {
				return loadNote(currentTopic, prunedURLString);
			} else if (prunedURLString.startsWith("http://noteUpdate")) {
				return updateNote(prunedURLString);
			} else if (prunedURLString.startsWith("http://notePinnedUpdate?")) {
				return updatePinnedNote(prunedURLString);
			} else if (prunedURLString.startsWith("http://addUserTopic")) {
				// Parameters are read from the pruned string; a missing title becomes empty, and
				// the whole map is passed on so the delegate can read further fields.
				ExtendedHashMap<String, String> userTopicParamMap = StringHelper.extractURLParametersFromURL(prunedURLString);
				String title = userTopicParamMap.get("title", "");
				String parentTitle = userTopicParamMap.get("parentTopicTitle", null);
				ILPTopic parentTopic = null;
				if (parentTitle != null) {
					parentTopic = ILPCourseManager.instance().fetchTopicWithTitle_issue(parentTitle, currentTopic.getIssue());
				}
				// When the parent title is absent or not found in the current issue, the new topic
				// goes after the current topic.
				ILPTopic addAfterTopic = (parentTopic == null) ? currentTopic : parentTopic;
				delegate.webViewNavigationHandler_requestedAddUserTopicAfter_title_parameterMap(addAfterTopic, title, userTopicParamMap);
				return false;
			}

			// pass to issue also...
			if (prunedURLString.startsWith("http://resource/")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentTopic.getIssue());
			} else if (prunedURLString.startsWith("http://asset/")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentTopic.getIssue());
			} else if (prunedURLString.startsWith("http://exercises/")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentTopic.getIssue());
			} else if (prunedURLString.startsWith("http://viewImage/")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentTopic.getIssue());
			} else if (prunedURLString.startsWith("http://tabBarOrder?")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentTopic.getIssue());
			} else if (prunedURLString.startsWith("http://markSelectedText")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentTopic.getIssue());
			}

			// resources
			else if (prunedURLString.startsWith("http://board")) {
				return true;
			}

			else if (urlString.startsWith("http://bundle/")) {
				// Only the bare bundle root loads; every deeper bundle path is blocked on topic
				// pages.
				if (urlString.equals("http://bundle/")) {
					return true;
				}
				return false;
			} else if (parameterMap.containsKey("action") && parameterMap.containsKey("action")) {

				String action = parameterMap.get("action");

				// java interface function
				if (action.equals("topicLink")) {
					// The param value is base64-decoded into a model query string, which is
					// resolved to a topic and loaded in the main view, never in a popup.
					String param = parameterMap.get("param");
					if (StringHelper.isNotBlank(param)) {
						String decodedUrl = new String(ILPBaseRegistry.instance().getResourceHelper().base64Decode(param));
						ILPTopic loadTopic = ILPUrlModelHelper.fetchTopicQueryString_issue(decodedUrl);
						if (loadTopic != null) {
							requestLoadTopic(false, null, loadTopic);
						} else {
							logger.warn("Could not loud topic with beook-web url. No topic found with url: " + prunedURLString);
						}
					}
					return false;
				} else if (action.equals("exerciseLink")) {
					String param = parameterMap.get("param");
					if (StringHelper.isNotBlank(param)) {
						new String(ILPBaseRegistry.instance().getResourceHelper().base64Decode(param));
					}
					return false;
				}
			}

			// A localhost URL is first offered to the issue handler; if it is not consumed there,
			// the external-page rules below still apply to it.
			if (urlString.startsWith("http://localhost")) {
				if (currentTopic != null && !webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentTopic.getIssue())) {
					return false;
				}
			}

			// External web page
			if (StringHelper.extractString_after(prunedURLString, "http://").length() > 0 || StringHelper.extractString_after(prunedURLString, "https://").length() > 0) {

				// The new request keeps the original cache policy and timeout.
				NSURLRequest webRequest = NSURLRequest.requestWithURL_cachePolicy_timeoutInterval(new URL(prunedURLString),
						request.cachePolicy(), request.getRequestTimeout());

				// On Windows, zip downloads go to the system handler instead of the view.
				if (SystemUtils.IS_OS_WINDOWS && prunedURLString.endsWith(".zip")) {
					ILPBaseRegistry.instance().getResourceHelper().openURLStringExternally(prunedURLString);
					return false;
				}

				// On ordinary topics, meaning not link-type and not user topics, web pages never
				// load in the topic view: they open externally or through the delegate as a
				// separate web request. Localhost URLs are exempt because they are app content.
				if (currentTopic != null && currentTopic.getTopicType() != TopicType.TOPIC_TYPE_LINK && !currentTopic.isUserTopic() && !urlString.startsWith("http://localhost")) {
					if (ILPBookSettingsHelper.instance().isOpenUrlsExternally()) {
						ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(webRequest.toString()));

					} else {
						delegate.webViewNavigationHandler_requestedLoadWebURLRequest(this, webRequest);
					}
					return false;
				} else if (currentTopic != null && currentTopic.getTopicType() == TopicType.TOPIC_TYPE_LINK && currentTopic.isUserTopic() && !urlString.startsWith("http://localhost")) {
					if (ILPBaseSettingsHelper.instance().isExamMode()) {
						logger.warn("Navigation to userTopic: " + currentTopic + " with linked web page: " + prunedURLString + " is disabled in exam mode");
						return false;
					}
					return true;
				}
			}
			// store before changing current model
			delegate.webViewNavigationHandler_requestedStoreCurrentModel(this);

			// Final exam-mode gate: anything still heading to an http(s) address is refused, while
			// other schemes may load.
			if (ILPBaseSettingsHelper.instance().isExamMode() && prunedURLString.startsWith("http")) {
				logger.warn("Navigation to web page: " + prunedURLString + " is disabled in exam mode");
				return false;
			}
			return true;
		} catch (Exception exception) {
			logger.error("Could not handle url request: " + request + ". Error: " + exception.getMessage());
			return false;
		}
	}

	/**
	 * Parses a URL of the form .../messaging/<type>?domain=&alias=&closed=&callback=; only the
	 * sendfulltopic type triggers anything, and closed=1 sets the sent state. It always returns
	 * false, so the view never loads such URLs.
	 */
	@SuppressWarnings("unused")
	private boolean handleMessagingRequestWithTopic(UIWebView view, String urlString, ILPTopic topic) {
		ExtendedHashMap<String, String> parameterMap = StringHelper.extractURLParametersFromURL(urlString);
		String messageType = StringHelper.extractStringFrom_after_until(urlString, "/messaging/", "?");
		String domain = parameterMap.get("domain");
		String alias = parameterMap.get("alias");

		boolean sentState = parameterMap.get("closed", "0").equals("1");
		String sentStatusCallback = parameterMap.get("callback");

		if (messageType.equals("sendfulltopic")) {
			sendMessagingFullTopic(topic, domain, alias, sentState, sentStatusCallback);
		}
		return false;
	}

	/**
	 * Persists and sends the topic as a message first and only then reports the outcome to the
	 * page. Delivered maps to SEND, or CLOSED when sentState is set; waiting maps to QUEUED;
	 * aborted, any other status or a messaging exception maps to FAILED, and the exception also
	 * shows a warning.
	 */
	private void sendMessagingFullTopic(ILPTopic topic, String domain, String alias, boolean sentState, String sentStatusCallback) {
		String javaCallbackString;
		try {
			MessageStatus messageStatus = ILPMessageManager.getInstance().persistAndSendFullTopicMessage(topic, domain, alias);
			switch (messageStatus) {
			case MESSAGE_STATUS_OUTBOUND_DELIVERED:
				javaCallbackString = (sentState == false) ? FULLTOPIC_STATUS_SEND.getStatusString() : FULLTOPIC_STATUS_CLOSED.getStatusString();
				break;
			case MESSAGE_STATUS_OUTBOUND_WAITING:
				javaCallbackString = FULLTOPIC_STATUS_QUEUED.getStatusString();
				break;
			case MESSAGE_STATUS_OUTBOUND_ABORTED:
				FULLTOPIC_STATUS_FAILED.getStatusString();
				javaCallbackString = FULLTOPIC_STATUS_FAILED.getStatusString();
				break;
			default:
				javaCallbackString = ILPFullTopicSendStatus.FULLTOPIC_STATUS_FAILED.getStatusString();
				break;
			}
		} catch (ILPMessagingException e) {
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.messaging.error.send.fulltopic");
			javaCallbackString = ILPFullTopicSendStatus.FULLTOPIC_STATUS_FAILED.getStatusString();
		}
		// The callback is validated only after sending, so an invalid name still sends the message
		// but tells the page nothing.
		if (!isScriptFunctionName(sentStatusCallback)) {
			logger.warn("Invalid callback name for full topic send status: " + sentStatusCallback);
			return;
		}
		// For example, callback "onSent" with status text S becomes onSent('S'), with S escaped
		// for a single-quoted script string.
		String evaluateJavaScript = String.format("%s('%s')", sentStatusCallback, StringEscapeUtils.escapeEcmaScript(javaCallbackString));
		delegate.webViewNavigationHandler_requestedExecuteScriptInWebView(this, evaluateJavaScript);
	}

	/**
	 * Entry point for a page showing an exercise. It resolves a smaller set of pseudo-hosts than
	 * the topic handler, passes issue-level ones to the issue handler with the exercise's issue,
	 * and treats web links according to navigation type. A URL passing the basic test loads here
	 * without the exam-mode check that the topic handler adds. Exceptions are logged and block the
	 * load.
	 */
	public boolean webView_shouldStartLoadWithRequest_navigationType_currentExercise(UIWebView view, NSURLRequest request, UIWebViewNavigationType navigationType,
			ILPExercise currentExercise) {
		try {
			String urlString = request.getUrl().toExternalForm();
			String prunedURLString = ILPBaseTypes.pruneURLString(urlString);

			if (handledAnchor(view, prunedURLString)) {
				return false;
			}
			if (shouldStartLoadWithNavigationType_prunedURLString(navigationType, prunedURLString)) {
				return true;
			}

			if (prunedURLString.startsWith("http://exercises/")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentExercise.getIssue());
			} else if (prunedURLString.startsWith("http://viewImage/")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentExercise.getIssue());
			} else if (prunedURLString.startsWith("http://tabBarOrder?")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentExercise.getIssue());
			} else if (prunedURLString.startsWith("http://markSelectedText")) {
				return webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentExercise.getIssue());
			} else if (prunedURLString.startsWith("http://pk/exercise")) {
				ILPExercise loadExercise = null;
				// Same numeric pk rule as for topics; the found exercise is delegated as a
				// one-element fixed-size list.
				String pkStr = StringHelper.trailingInteger(prunedURLString);
				if (StringHelper.isNumericString(pkStr)) {
					Integer pk = Integer.valueOf(pkStr);
					loadExercise = ILPCourseManager.instance().fetchExerciseWithPk(pk);
				}
				if (loadExercise != null) {
					delegate.webViewNavigationHandler_requestedLoadExercises(this, Arrays.asList(loadExercise));
				} else {
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.exercise.found");
				}
				return false;
			} else if (prunedURLString.startsWith("http://appStorage/")) {
				return handleAppStorage(currentExercise, prunedURLString);
			} else if (prunedURLString.startsWith("http://pageNumber/")) {
				String pageNumber = StringHelper.extractStringFrom_after(prunedURLString, "http://pageNumber/");
				pageNumber = StringEscapeUtils.unescapeHtml4(pageNumber);
				ILPTopic loadTopic = ILPCourseManager.instance().detectReferencedTopicFromIssue_pageNumber(currentExercise.getIssue(), pageNumber);
				if (loadTopic != null) {
					String anchor = "page-" + pageNumber;
					delegate.webViewNavigationHandler_requestedLoadTopic_aname_searchItem(this, loadTopic, anchor, null);
				} else {
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.topic.found");
				}
				return false;
			} else if (prunedURLString.startsWith("http://note/")) {
				return loadNote(currentExercise, prunedURLString);
			} else if (prunedURLString.startsWith("http://noteUpdate")) {
				return updateNote(prunedURLString);
			} else if (prunedURLString.startsWith("http://notePinnedUpdate?")) {
				return updatePinnedNote(prunedURLString);
			} else // resources
			if (prunedURLString.startsWith("http://bundle/")) {
				return true;
			}
			else if (urlString.startsWith("http://localhost")) {
				// Loads of type Other skip issue-level resolution of localhost URLs and go on to
				// the remaining checks; other types are blocked when the issue handler consumes
				// them.
				if (navigationType != UIWebViewNavigationType.UIWebViewNavigationTypeOther
						&& !webView_shouldStartLoadWithRequest_navigationType_currentIssue(view, request, navigationType, currentExercise.getIssue())) {
					return false;
				}
			}
			// Same logging channel as on topic pages, but checked only after the localhost
			// handling.
			if (prunedURLString.startsWith("http://logger")) {
				String command = StringHelper.extractStringFrom_after_until(prunedURLString, "http://logger/", "?message=");
				String message = StringHelper.extractStringFrom_after(prunedURLString, "?message=");
				message = StringHelper.decodeFromPercentEscapeString(message);

				if (command.contentEquals("info") && ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_TEST) {
					// loglevel info only for debug!!
					logger.info(String.format(Locale.ENGLISH, "JavaScript Info: %s", message));
				} else if (command.contentEquals("error")) {
					logger.error(String.format(Locale.ENGLISH, "JavaScript Error: %s", message));
				}
				return false;
			} else if (urlString.startsWith("about:blank")) {
				return false;
			}

			// External web page

			if (StringHelper.extractString_after(prunedURLString, "http://").length() > 0 || StringHelper.extractString_after(prunedURLString, "https://").length() > 0) {
				try {
					// Percent escapes are added before building the URL, so characters invalid in
					// a URL do not cause a MalformedURLException.
					prunedURLString = StringHelper.stringByAddingPercentEscapesUsingEncoding(prunedURLString);
					NSURLRequest webRequest = NSURLRequest.requestWithURL_cachePolicy_timeoutInterval(new URL(prunedURLString),
							request.cachePolicy(), request.getRequestTimeout());

					// User-triggered web navigation goes to the delegate as a separate request;
					// type Other, or a URL that fails to parse, continues to the exam-mode check.
					if (navigationType != UIWebViewNavigationType.UIWebViewNavigationTypeOther) {
						delegate.webViewNavigationHandler_requestedLoadWebURLRequest(this, webRequest);
						return false;
					}
				} catch (MalformedURLException exception) {
					logger.warn("Could not navigate to internal webPage: " + prunedURLString, exception);
				}
			}

			if (ILPBaseSettingsHelper.instance().isExamMode() && prunedURLString.startsWith("http")) {
				logger.warn("Navigation to web page: " + prunedURLString + " is disabled in exam mode");
				return false;
			}
			return true;

		} catch (Exception exception) {
			logger.error("Could not handle url request: " + request + ". Error: " + exception.getMessage());
			return false;
		}
	}

	/**
	 * Entry point for a page bound to an issue and the target of the other two handlers. It
	 * resolves app links, printing, highlights, resources, images, exercises, course links and
	 * click reports, nearly all consumed with false. URLs it does not recognise, and a few
	 * branches that resolve nothing, return true so the view loads them. Exceptions are logged
	 * with their stack trace and block the load.
	 */
	public boolean webView_shouldStartLoadWithRequest_navigationType_currentIssue(UIWebView view, NSURLRequest request, UIWebViewNavigationType navigationType,
			ILPIssueDef currentIssue) {
		try {
			ILPCourseManager courseManager = ILPCourseManager.instance();

			String urlString = request.getUrl().toExternalForm();
			String prunedURLString = ILPBaseTypes.pruneURLString(urlString);

			if (handledAnchor(view, prunedURLString)) {
				return false;
			}
			if (shouldStartLoadWithNavigationType_prunedURLString(navigationType, prunedURLString)) {
				return true;
			}

			// Expects parameters such as ?android=<app uri>&playstore=<store url>. Without an
			// android parameter the text between the first "?" and "&" is taken as the app URI.
			// The Play Store URL is opened only when no app URI exists or opening it reports
			// failure, and any error is logged. The request is always consumed.
			if (prunedURLString.startsWith("http://applicationUrl")) {

				try {
					ExtendedHashMap<String, String> parameterMap = StringHelper.extractURLParametersFromURL(prunedURLString);
					String externalAppUrlString;
					if (!parameterMap.isEmpty() && parameterMap.get("android") != null) {
						externalAppUrlString = parameterMap.get("android");
					} else {
						externalAppUrlString = StringHelper.extractStringFrom_after_until(prunedURLString, "?", "&");
					}
					// fall back to the play store when no app could be opened
					boolean appNotOpened = true;
					if (StringUtils.isNotEmpty(externalAppUrlString)) {
						appNotOpened = !ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(externalAppUrlString));
					}
					if (appNotOpened) {
						String playStoreUrl = parameterMap.get("playstore");
						if (StringUtils.isNotBlank(playStoreUrl)) {
							ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(playStoreUrl));
						}
					}
				} catch (Exception exception) {
					logger.error("Could not open applicationUrl externally: " + prunedURLString, exception);
				}
				return false;
			} else if (prunedURLString.startsWith("http://printPage")) {
				delegate.webViewNavigationHandler_requestedExecuteScriptInWebView(this, "window.print()");
				return false;
			}
			// highlight
			else if (prunedURLString.startsWith("http://markSelectedText")) {
				// Each highlight runs on a new thread, so the delegate method is invoked off the
				// calling thread and must handle that itself.
				final String encodedRange = StringHelper.extractStringFrom_after(prunedURLString, "http://markSelectedText/");
				new Thread(new Runnable() {
					public void run() {
						delegate.webViewNavigationHandler_requestedMarkEncodedRange(ILPWebViewNavigationHandler.this, encodedRange);
					};
				}).start();
				return false;
			}

			else if (prunedURLString.startsWith("http://resource/")) {
				String href = StringHelper.extractStringFrom_after(prunedURLString, "http://resource/");
				// A missing resource is only logged; the user sees nothing.
				ILPResource resource = courseManager.fetchResourceIncrementallyWithHRef_issue(href, currentIssue);
				if (resource != null) {
					delegate.webViewNavigationHandler_requestedLoadResource(this, resource);
				} else {
					logger.warn(String.format(Locale.ENGLISH, "Could not resolve resource with href: %s in issue: %s",
							href, currentIssue.getTitle()));
				}
				return false;
			} else if (prunedURLString.startsWith("http://bundle/resourceSynch")) {
				// Popup takes precedence over opening externally; both flags default to false.
				// With neither set, control reaches the end of this method and the view loads the
				// URL itself.
				ExtendedHashMap<String, String> parameterMap = StringHelper.extractURLParametersFromURL(prunedURLString);
				boolean openInPopup = ConverterUtil.convertToBoolean_defaultValue(parameterMap.get("openInPopup", "false"), false);
				if (openInPopup) {
					delegate.webViewNavigationHandler_requestedOpenInPopup(this, urlString);
					return false;
				}
				boolean openExternally = ConverterUtil.convertToBoolean_defaultValue(parameterMap.get("openExternally", "false"), false);
				if (openExternally) {
					ILPBaseRegistry.instance().getResourceHelper().openURLExternally(new URL(urlString));
					return false;
				}
			} else if (prunedURLString.startsWith("http://resources/")) {

				// The group and resource reference each run to the next "/" or "?".
				String courseId = StringHelper.extractStringFrom_after(prunedURLString, "http://resources/");
				String groupString = StringHelper.extractStringFrom_after_untilAny(prunedURLString, "group/", "/?");
				String resourceReferenceString = StringHelper.extractStringFrom_after_untilAny(prunedURLString, "resourceReference/", "/?");

				List<ResourceReference> resourceReferenceList = new ArrayList<>();
				// Reference "exercise" selects the five exercise-related references; any other
				// value, including empty, selects the topic and user-topic references.
				if (resourceReferenceString.equals("exercise")) {
					resourceReferenceList.add(ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT);
					resourceReferenceList.add(ResourceReference.RESOURCE_REFERENCE_QUESTION_TEXT);
					resourceReferenceList.add(ResourceReference.RESOURCE_REFERENCE_ANSWER_TEMPLATE);
					resourceReferenceList.add(ResourceReference.RESOURCE_REFERENCE_ANSWER_USER);
					resourceReferenceList.add(ResourceReference.RESOURCE_REFERENCE_ANSWER_CORRECT);
				} else {
					resourceReferenceList.add(ResourceReference.RESOURCE_REFERENCE_TOPIC);
					resourceReferenceList.add(ResourceReference.RESOURCE_REFERENCE_USER_TOPIC);
				}
				// allIssues is true only for the exact value "true".
				String allIssuesString = StringHelper.extractStringFrom_after(prunedURLString, "?allIssues=");
				boolean allIssues = false;
				if (StringUtils.isNotBlank(allIssuesString)) {
					allIssues = allIssuesString.equals("true");
				}

				// Issue
				ILPIssueDef destIssue = ILPUrlModelHelper.fetchIssue_defaultCourse_defaultIssue(courseId, currentIssue.getCourse(), currentIssue);

				ResourceGroup resourceGroup = ResourceGroup.getByKey(groupString);
				// A missing or undefined group is only logged; the resources request is still sent
				// with that group.
				if (resourceGroup == null || resourceGroup.equals(ResourceGroup.RESOURCE_GROUP_UNDEFINED)) {
					logger.warn("No resourceGroup specified in url: " + prunedURLString);
				}

				delegate.webViewNavigationHandler_requestedShowResources(this, destIssue, resourceGroup, resourceReferenceList.toArray(new ResourceReference[] {}), allIssues);
				return false;
			} else if (prunedURLString.startsWith("http://externalUrl")) {
				// The target is whatever follows "externalUrl/". If it is not a valid URI the
				// error is logged and the method later returns true, so the view loads the URL.
				String externalUrl = StringHelper.extractString_after(prunedURLString, "externalUrl/");
				try {
					ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(externalUrl));
					return false;
				} catch (URISyntaxException e) {
					logger.error("External url: " + externalUrl + " could not be handled correctly", e);
				}
			} else if (prunedURLString.startsWith("http://nodeId/")) {
				String nodeId = StringHelper.extractStringFrom_after(prunedURLString, "http://nodeId/");
				nodeId = StringEscapeUtils.unescapeHtml4(nodeId);

				// The author id comes from the registry's current issue and defaults to 1 when
				// there is none, while the mandant id comes from the course of the issue passed
				// in.
				int authorId = 1;
				if (ILPBookRegistry.instance().getCurrentIssue() != null) {
					authorId = ILPBookRegistry.instance().getCurrentIssue().detectAuthorId();
				}
				String formattedNodeId = ILPBookHelper.formatNodeId(currentIssue.getCourse().getMandantId(), authorId, nodeId);
				// Lookup order is a topic in this course, a topic in any course, an exercise in
				// this course, an exercise in any course; if all miss, a "no node found" notice
				// appears.
				ILPTopic loadTopic = ILPCourseManager.instance().fetchTopicWithNodeId(formattedNodeId, currentIssue.getCourse());
				if (loadTopic == null) {
					// Node could be referenced from another course
					loadTopic = ILPCourseManager.instance().fetchAnyTopicWithNodeId(formattedNodeId);
				}

				if (loadTopic != null) {
					// Topics reached by node id load with heading scrolling left enabled.
					delegate.webViewNavigationHandler_requestedLoadTopic_disableScrollToHeading(this, loadTopic, false);
				} else {

					ILPExercise loadExercise = ILPCourseManager.instance().fetchExerciseWithNodeId(formattedNodeId, currentIssue.getCourse());
					if (loadExercise == null) {
						// Node could be referenced from another course
						loadExercise = ILPCourseManager.instance().fetchAnyExerciseWithNodeId(formattedNodeId);
					}
					if (loadExercise != null) {
						List<ILPExercise> exerciseList = new ArrayList<ILPExercise>();
						exerciseList.add(loadExercise);
						delegate.webViewNavigationHandler_requestedLoadExercises(this, exerciseList);
					} else {
						ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.no.node.found");
					}
				}
				return false;

			} else if (prunedURLString.startsWith("http://asset/")) {
				String identifier = StringHelper.extractStringFrom_after(prunedURLString, "http://asset/");

				// The asset is looked up in the issue first and then in its whole course.
				ILPResource resource = courseManager.fetchResourceWithIdentifier_issue(identifier, currentIssue);
				if (resource == null) {
					resource = courseManager.fetchResourceWithIdentifier_course(identifier, currentIssue.getCourse());
				}
				if (resource != null) {
					delegate.webViewNavigationHandler_requestedLoadResource(this, resource);
				} else {
					logger.warn(String.format(Locale.ENGLISH, "Could not resolve resource with identifier: %s in issue: %s",
							identifier, currentIssue.getTitle()));
				}

				return false;
			} else if (prunedURLString.startsWith("http://database/resource/pk")) {
				// Only asset resources found through a pk URL are consumed. Other resources, a
				// non-pk URL or a lookup error fall through, and the view loads the URL.
				ILPResourceHtmlEmbedder resourceEmbedder = new ILPResourceHtmlEmbedder();
				if (resourceEmbedder.isEmbeddedPkUrl(prunedURLString)) {
					try {
						ILPResource resource = resourceEmbedder.fetchResourceByPkUrl(prunedURLString);
						if (resource != null && resource.isAssetResource()) {
							delegate.webViewNavigationHandler_requestedLoadResource(this, resource);
							return false;
						}
					} catch (Exception e) {
						logger.warn(String.format(Locale.ENGLISH, "Could not resolve resource with href: %s in issue: %s",
								prunedURLString, currentIssue.getTitle()));
					}
				}
			}

			else if (prunedURLString.startsWith("http://viewImage/")) {
				// The image path lies between "viewImage/" and "?". Localhost prefixes are removed
				// so the rest can be matched as a resource href, then HTML entities and percent
				// escapes are decoded.
				String imageURLString = StringEscapeUtils.unescapeHtml4(StringHelper.extractStringFrom_after_until(prunedURLString, "http://viewImage/", "?").replace("http://localhost/", "").replace(ILPBaseTypes.localhostUrlString(), ""));
				imageURLString = StringHelper.decodeFromPercentEscapeString(imageURLString);
				String imageParams = StringEscapeUtils.unescapeHtml4(StringHelper.decodeFromPercentEscapeString(StringHelper.extractStringFrom_after(prunedURLString, "?")));

				String directEditMode = "default";
				Boolean notPreview = null;
				// Everything from "&directEdit=" to the end is cut from the parameters. For
				// "w=10&directEdit=preview" the params become "w=10", the mode "preview" and
				// notPreview false; any other mode sets notPreview true. Without the parameter the
				// mode stays "default" and notPreview stays null.
				int directEditIndex = imageParams.indexOf("&directEdit=");
				if (directEditIndex > -1) {
					String directEditURLString = imageParams.substring(directEditIndex);
					imageParams = imageParams.replace(directEditURLString, "");
					directEditMode = StringHelper.extractStringFrom_after(directEditURLString, "=");
					notPreview = (directEditURLString.indexOf("&directEdit=preview") == 0) ? false : true;
				}

				// File images are not shown in the app but handed to the system to open.
				if (imageURLString.startsWith("file:")) {
					try {
						ILPBaseRegistry.instance().getResourceHelper().openURLExternally(new URL(imageURLString));
					} catch (Exception exception) {
						logger.error("Could not open file externally: " + imageURLString, exception);
					}
				} else {
					// The animatedGif flag is read from the whole pruned URL up to the next "&";
					// absent means false.
					String animatedString = StringHelper.extractStringFrom_after_until(prunedURLString, "animatedGif=", "&");
					boolean animatedGIF = (animatedString.length() > 0) ? Boolean.parseBoolean(animatedString) : false;

					ILPResourceHtmlEmbedder resourceEmbedder = new ILPResourceHtmlEmbedder();
					ILPResource resource = null;
					// Lookup order is a pk URL first, then the href in the first issue of the
					// course reference, then the href anywhere in the course. Each fallback logs a
					// warning even when it also finds nothing.
					if (resourceEmbedder.isEmbeddedPkUrl(imageURLString)) {
						resource = resourceEmbedder.fetchResourceByPkUrl(imageURLString);
					}
					if (resource == null) {
						ILPIssueDef referencedIssue = courseManager.fetchFirstIssueInCourse_courseReference(currentIssue.getCourse().getCourseId(), currentIssue.getCourse().getReference());
						resource = courseManager.fetchResourceWithHRef_issue(imageURLString, referencedIssue);
						logger.warn("Resource was fetched with the old URL: " + imageURLString);
					}
					if (resource == null) {
						resource = courseManager.fetchResourceWithHRef_course(imageURLString, currentIssue.getCourse());
						logger.warn("Resource was fetched with the old URL: " + imageURLString);
					}

					if (resource != null) {
						UIImage image = null;
						// Animated GIFs are decoded frame by frame; other images are built from
						// the bytes using the href.
						if (animatedGIF) {
							image = UIImage.animatedImageWithAnimatedGIFData(resource.getData());
						} else {
							image = UIImage.imageWithData(resource.getData(), resource.getHref());
						}
						image.setName(resource.getHref());
						delegate.webViewNavigationHandler_requestedLoadImage(this, image, imageParams, notPreview, directEditMode);
					} else {
						logger.warn(String.format(Locale.ENGLISH, "Could not resolve image with href: %s in issue: %s", imageURLString, currentIssue.getIssueId()));
					}
				}
				return false;
			} else if (prunedURLString.startsWith("http://exercises/")) {
				String reference = StringHelper.extractStringFrom_after(prunedURLString, "http://exercises/");
				// Next and previous navigation requests are consumed without action.
				boolean navigateNextExercise = reference.equals("navigateNextExercise");
				boolean navigatePreviousExercise = reference.equals("navigatePreviousExercise");

				if (navigateNextExercise || navigatePreviousExercise) {
					// ignore
					return false;
				} else {
					List<ILPExercise> loadExercises = new ArrayList<ILPExercise>(10);
					// The rest of the URL serves as the course id for picking the target issue,
					// which falls back to the current issue and course; the exercises are then
					// read from the full URL in that issue.
					String courseId = reference;
					ILPIssueDef destIssue = ILPUrlModelHelper.fetchIssue_defaultCourse_defaultIssue(courseId, currentIssue.getCourse(), currentIssue);

					loadExercises = ILPUrlModelHelper.fetchExercises_issue(prunedURLString, destIssue);
					delegate.webViewNavigationHandler_requestedLoadExercises(this, loadExercises);
					return false;
				}
			} else if (prunedURLString.startsWith("http://tabBarOrder?")) {
				// The new tab order is read from the query parameters and stored.
				ExtendedHashMap<String, String> parameterMap = StringHelper.extractURLParametersFromURL(prunedURLString);
				ILPTabBarManager.storeTabBarOrderFromParameters(parameterMap);
				return false;
			}
			else if (prunedURLString.startsWith("http://course/")) {

				// Course links carry marked segments such as courseReference/, issueId/,
				// issueReference/, issueTag/, noteKey/, anchor/ and topicFind/, plus an optional
				// openInPopup=true. A missing segment yields an empty string, and the popup flag
				// is true only when its value parses as true.
				String destCourseId = StringHelper.extractStringFrom_after_until(prunedURLString, "http://course/", "/");
				String destCourseReference = StringHelper.extractStringFrom_after_until(prunedURLString, "courseReference/", "/");
				String destIssueId = StringHelper.extractStringFrom_after_until(prunedURLString, "issueId/", "/");
				String destIssueReference = StringHelper.extractStringFrom_after_until(prunedURLString, "issueReference/", "/");
				String destIssueTag = StringHelper.extractStringFrom_after_until(prunedURLString, "issueTag/", "/");
				String destNoteKey = StringHelper.extractStringFrom_after_untilAny(prunedURLString, "noteKey/", "/?");
				String anchor = StringHelper.extractStringFrom_after_untilAny(prunedURLString, "anchor/", "/?");
				String findString = StringHelper.extractStringFrom_after_untilAny(prunedURLString, "topicFind/", "/?");
				String openInPopupString = StringHelper.extractStringFrom_after_until(prunedURLString, "openInPopup=", "&");
				boolean openInPopup = false;
				if (openInPopupString.length() > 0) {
					openInPopup = Boolean.parseBoolean(openInPopupString);
				}

				// Course
				List<ILPIssueDef> destIssues = new ArrayList<ILPIssueDef>();
				List<ILPExercise> destExercises = new ArrayList<ILPExercise>();
				ILPCourseDef destCourse = null;
				// With a reference the exact course is fetched; otherwise, or when the exact fetch
				// fails, the most appropriate course with that id is used, and the substitution is
				// logged.
				if (destCourseReference.length() > 0) {
					destCourse = courseManager.fetchCourseWithId_reference(destCourseId, destCourseReference);
				} else {
					destCourse = courseManager.fetchMostAppropriateCourseWithId(destCourseId);
				}

				// Could be a different reference
				if (destCourse == null) {
					destCourse = courseManager.fetchMostAppropriateCourseWithId(destCourseId);
					if (destCourse != null) {
						logger.info("Requested navigation, course not loaded with courseId: " + destCourseId + ", courseReference: " + destCourseReference
								+ ", but found alternative course: " + destCourse);
					}
				}
				// Only courses whose topics are loaded are searched; otherwise the user sees
				// "course not loaded".
				if (destCourse != null && ILPBookHelper.hasCourseTopicsLoaded(destCourse)) {

					// For issue-based courses with an issue id, at least one matching issue must
					// belong to a fully loaded product; otherwise navigation stops with a notice
					// naming the issue id.
					if (destCourse != null && destCourse.isIssueBased() && (destIssueId != null && destIssueId.length() > 0)) {
						ILPIssueDef foundIssue = null;
						List<ILPIssueDef> possibleIssues = courseManager.fetchIssuesWithId_courseId_courseReference(destIssueId, destCourse.getCourseId(), destCourse.getReference(),
								"ZREFERENCE", false);
						if (possibleIssues != null) {
							for (ILPIssueDef possibleIssue : possibleIssues) {
								if (possibleIssue.getIssueProduct().getEProduct().isFullyLoaded()) {
									foundIssue = possibleIssue;
									break;
								}
							}
						}
						if (foundIssue == null) {
							logger.warn(
									"Could not resolve reference to topic having anchor: " + anchor + ", topicFind: " + findString + ", courseId: " + destCourseId + ", issueId: " + destIssueId
											+ ", issueTag: " + destIssueTag);
							ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.course.not.loaded", destIssueId);
							return false;
						}
					}

					// Topic
					ILPTopic topicReference = null;
					ILPNote noteReference = null;
					ILPResource assetReference = null;

					// Without an anchor or find text, the link is resolved by model lookup over
					// the candidate issues. Otherwise the topic is found by searching content.
					if (anchor.length() <= 0 && findString.length() <= 0) {

						// An issue id selects that installed issue, otherwise the tag selects
						// issues. If neither gives any, all course issues are tried, with the
						// current issue first when it belongs to the same course.
						if (destIssueId.length() > 0) {
							ILPIssueDef issue = courseManager.fetchInstalledIssue(destCourse, destIssueId, destIssueReference);
							if (issue != null) {
								destIssues.add(issue);
							}
						} else {
							destIssues.addAll(courseManager.fetchIssuesWithTag_courseId_courseReference(destIssueTag, destCourse.getCourseId(), destCourse.getReference()));
						}
						if (destIssues.isEmpty()) {
							destIssues = new ArrayList<ILPIssueDef>(destCourse.getIssues());
							if (currentIssue.getCourse().equals(destCourse)) {
								destIssues.add(0, currentIssue);
							}
						}

						// Each issue is tried for a topic, exercises (only when the URL contains
						// "/exercise"), an asset and, given a note key, a note of the topic or
						// first exercise. The loop stops at the first issue that yields any of
						// them.
						for (ILPIssueDef destIssue : destIssues) {
							topicReference = ILPUrlModelHelper.fetchTopic_issue(prunedURLString, destIssue);
							if (prunedURLString.contains("/exercise")) {
								destExercises = ILPUrlModelHelper.fetchExercises_issue(prunedURLString, destIssue);
							}
							assetReference = ILPUrlModelHelper.fetchAssetResource_issue(prunedURLString, destIssue);
							if (StringUtils.isNotBlank(destNoteKey)) {

								if (topicReference != null) {
									noteReference = ILPCourseManager.instance().fetchNoteFromTopic_key(topicReference, destNoteKey);
								}

								else if (!destExercises.isEmpty()) {
									noteReference = ILPCourseManager.instance().fetchNoteFromExercise_key(destExercises.get(0), destNoteKey);
								}
							}
							if (topicReference != null || !destExercises.isEmpty() || noteReference != null || assetReference != null) {
								break;
							}
						}

						// No anchor applies to model lookups, so the topic opens without scrolling
						// to one.
						anchor = null;

					} else {

						// An anchor wins over topicFind: "#sec2" becomes sec2, and the search
						// looks for the text id="sec2". With only topicFind, its raw text is
						// searched and anchor becomes null.
						if (anchor.startsWith("#")) {
							anchor = anchor.substring(1);
						}
						if (anchor.length() > 0) {
							findString = String.format("id=\"%s\"", anchor);
						} else {
							anchor = null;
						}

						// Find pattern
						ILPTopicContentSearchManager searchManager = new ILPTopicContentSearchManager();

						// Search scope is the named issue; otherwise the app's current issue if it
						// is in the target course, then the whole course.
						if (destIssueId.length() > 0) {
							ILPIssueDef issue = courseManager.fetchInstalledIssue(destCourse, destIssueId, destIssueReference);
							if (issue != null) {
								topicReference = searchManager.searchTopicByPattern_issue(findString, issue);
							}
						} else {
							ILPIssueDef registryCurrentIssue = ILPBookRegistry.instance().getCurrentIssue();
							if (registryCurrentIssue != null && registryCurrentIssue.getCourse().equals(destCourse)) {
								topicReference = searchManager.searchTopicByPattern_issue(findString, registryCurrentIssue);
							}
							if (topicReference == null) {
								topicReference = searchManager.searchTopicByPattern_course(findString, destCourse);
							}
						}
					}

					// nothing found yet: fall back to the most likely topic of the course
					if (topicReference == null && destExercises.isEmpty() && noteReference == null && assetReference == null) {
						topicReference = ILPUrlModelHelper.fetchMostLikelyTopic_course(prunedURLString, destCourse);
					}

					// Results are used in priority order: note, topic, exercises, asset, then the
					// first topic of the first candidate issue. The last choice exists only after
					// a model lookup, since the search path leaves destIssues empty.
					if (noteReference != null) {

						delegate.webViewNavigationHandler_requestedLoadNote(this, noteReference);

					} else if (topicReference != null) {
						requestLoadTopic(openInPopup, anchor, topicReference);
					}

					else if (!destExercises.isEmpty()) {
						delegate.webViewNavigationHandler_requestedLoadExercises(this, destExercises);
					}

					else if (assetReference != null) {
						delegate.webViewNavigationHandler_requestedLoadResource(this, assetReference);
					}

					else if (!destIssues.isEmpty()) {
						ILPTopic firstTopic = ILPCourseManager.instance().fetchFirstTopicInIssue(destIssues.get(0));
						if (firstTopic != null) {
							requestLoadTopic(openInPopup, anchor, firstTopic);
						}
					} else {
						logger.warn("Could not resolve reference to a topic, exercise, note or resource from url: " + urlString);
						// The "not loaded" notice appears only when the course has neither topics
						// nor exercises; otherwise only the warning is logged.
						if (!ILPBookHelper.hasCourseTopicsOrExercisesLoaded(destCourse)) {
							ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.course.not.loaded", destCourse.getTitle());
						}
					}
				} else {
					logger.warn(String.format(Locale.ENGLISH, "No course found with courseId: %s, courseReference: %s, Url: %s", destCourseId,
							destCourseReference, prunedURLString));
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.course.not.loaded", destCourseId);
				}
				return false;
			} else if (prunedURLString.startsWith("http://clickCallback")) {
				ExtendedHashMap<String, String> parameterMap = StringHelper.extractURLParametersFromURL(prunedURLString);
				// A missing coordinate defaults to "undefined", which fails integer conversion and
				// becomes -1, so the click is rejected and logged.
				String pageX = parameterMap.get("pageX", "undefined");
				String pageY = parameterMap.get("pageY", "undefined");
				String clientX = parameterMap.get("clientX", "undefined");
				String clientY = parameterMap.get("clientY", "undefined");

				int pageXValue = ConverterUtil.convertToInteger_defaultValue(pageX, -1);
				int pageYValue = ConverterUtil.convertToInteger_defaultValue(pageY, -1);

				int clientXValue = ConverterUtil.convertToInteger_defaultValue(clientX, -1);
				int clientYValue = ConverterUtil.convertToInteger_defaultValue(clientY, -1);
				if (pageXValue < 0 || pageYValue < 0 || clientXValue < 0 || clientYValue < 0) {
					logger.error(String.format(Locale.ENGLISH, "Could not get valid x and y coordinates on clickCallback. pageX: %s, pageY: %s, clientX: %s, clientY: %s",
							pageX, pageY, clientX, clientY));
				} else {
					delegate.webViewNavigationHandler_requestedClickCallback(this, pageXValue, pageYValue, clientXValue, clientYValue);
				}
				return false;
			}
			// Fallback for localhost content links: the href is the text after the scheme up to
			// "#", and the anchor runs from "#" to "?". The resource is found by pk URL or by href
			// in this issue.
			if (urlString.startsWith("http://localhost")) {
				String href = StringHelper.extractStringFrom_after_until(prunedURLString, "http://", "#");
				String anchor = StringHelper.extractStringFrom_after_until(prunedURLString, "#", "?");
				ILPResourceHtmlEmbedder resourceEmbedder = new ILPResourceHtmlEmbedder();
				ILPResource resource = null;
				if (resourceEmbedder.isEmbeddedPkUrl(urlString)) {
					resource = resourceEmbedder.fetchResourceByPkUrl(urlString);
				}
				if (resource == null) {
					resource = courseManager.fetchResourceIncrementallyWithHRef_issue(href, currentIssue);
				}
				if (resource != null) {
					// A resource belonging to a topic opens that topic, scrolled to the anchor if
					// one is given and otherwise without scrolling to a heading. Resources without
					// a topic, and unresolved URLs, load in the view.
					if (resource.getTopic() != null) {
						if (StringUtils.isNotEmpty(anchor)) {
							delegate.webViewNavigationHandler_requestedLoadTopic_aname_searchItem(this, resource.getTopic(), anchor, null);
						} else {
							delegate.webViewNavigationHandler_requestedLoadTopic_disableScrollToHeading(this, resource.getTopic(), true);
						}
						return false;
					}
					return true;
				}
			}
			return true;

		} catch (Exception exception) {
			logger.error("Could not handle url request: " + request + ". Error: " + exception.getMessage(), exception);
			return false;
		}
	}

	/**
	 * The popup path takes no anchor, so an anchor given with openInPopup is dropped.
	 */
	private void requestLoadTopic(boolean openInPopup, String anchor, ILPTopic topicReference) {
		if (!openInPopup) {
			delegate.webViewNavigationHandler_requestedLoadTopic_aname_searchItem(this, topicReference, anchor, null);
		} else {
			delegate.webViewNavigationHandler_requestedOpenPopupWithTopic(this, topicReference);
		}
	}

	/**
	 * Reads notePk, width and height from the query. A missing value, or a size that is not a
	 * positive integer (e.g. width "abc" converts to 0), is logged and ignored. Always returns
	 * false so the view never loads the URL.
	 */
	private boolean updatePinnedNote(String urlString) {
		ExtendedHashMap<String, String> parameterMap = StringHelper.extractURLParametersFromURL(urlString);
		String notePkString = parameterMap.get("notePk", "");
		String widthString = parameterMap.get("width", "");
		String heightString = parameterMap.get("height", "");

		if (StringHelper.isEmpty(notePkString)) {
			logger.warn("Could not update pinned note attributes, no key received.");
			return false;
		}
		if (StringHelper.isEmpty(widthString) || StringHelper.isEmpty(heightString)) {
			logger.warn("Could not update pinned note attributes, no width or height received.");
			return false;
		}

		int width = ConverterUtil.convertToInteger_defaultValue(widthString, 0);
		int height = ConverterUtil.convertToInteger_defaultValue(heightString, 0);

		if (width < 1 || height < 1) {
			logger.warn(String.format(Locale.ENGLISH, "Could not update pinned note attributes, invalid width (%d) or height (%d) received.", width, height));
			return false;
		}

		delegate.webViewNavigationHandler_requestedUpdateNotePinnedPresentation(this, notePkString, width, height);

		return false;
	}

	private boolean updateNote(String urlString) {

		String paramsString = StringHelper.extractStringFrom_after(urlString, "http://noteUpdate");
		String noteIdString = StringHelper.extractStringFrom_after_until(paramsString, "id=", "&");
		String xpath = StringHelper.extractStringFrom_after_until(paramsString, "xpath=", "&");
		String pointPath = StringHelper.extractStringFrom_after_until(paramsString, "point=", "&");
		// An xpath takes precedence over a point path; each is read up to the next "&", and both
		// may be empty.
		String accessPathString = (StringUtils.isNotBlank(xpath)) ? xpath : pointPath;

		delegate.webViewNavigationHandler_requestedUpdateNoteWithId_accessPath(this, noteIdString, accessPathString);

		return false;
	}

	private boolean loadNote(AbstractCoreDataModel currentAbstractModel, String prunedURLString) throws PersistenceException {
		String destNoteKey = StringHelper.extractStringFrom_after(prunedURLString, "http://note/");
		ILPNote destNote = null;
		if (currentAbstractModel instanceof ILPTopic) {
			destNote = ILPCourseManager.instance().fetchNoteFromTopic_key((ILPTopic) currentAbstractModel, destNoteKey);
		} else if (currentAbstractModel instanceof ILPExercise) {
			destNote = ILPCourseManager.instance().fetchNoteFromExercise_key((ILPExercise) currentAbstractModel, destNoteKey);
		}

		if (destNote != null) {
			delegate.webViewNavigationHandler_requestedLoadNote(this, destNote);
		} else {
			logger.warn(String.format(Locale.ENGLISH, "Could not resolve note with key: %s in abstract core model: %s", destNoteKey, currentAbstractModel.toString()));
		}
		return false;
	}

	protected boolean handledAnchor(UIWebView view, String urlString) {
		// In anchor
		if (urlString.startsWith("http://#")) {
			String anchor = StringHelper.extractString_after(urlString, "http://#");
			view.positionAtElementWithId(anchor);
			return true;
		}
		return false;
	}

	/**
	 * Bridges page script to the local store. The operation is the path segment after
	 * "appStorage/"; callback and segment come from the query. Every outcome returns false, so the
	 * view never loads these URLs.
	 */
	protected boolean handleAppStorage(final AbstractCoreDataModel currentModel, String urlString) {
		String preferredOperation = StringHelper.extractStringFrom_after_until(urlString, "http://appStorage/", "?");

		ExtendedHashMap<String, String> parameterMap = StringHelper.extractURLParametersFromURL(urlString);
		final String normalizedCallback = parameterMap.get("callback");
		final String segment = parameterMap.get("segment", null);

		if (preferredOperation.equals("initData")) {
			final String key = parameterMap.get("key", null);
			final String modelType = parameterMap.get("modelType", null);
			// The scope defaults to "currentModel" when the URL gives none.
			final String scope = parameterMap.get("scope", "currentModel");

			if (!isScriptFunctionName(normalizedCallback)) {
				logger.warn("Invalid callback name in appStorage Url, ignoring: " + urlString);
				return false;
			}
			// Stored items are returned as base64 JSON to the page callback, e.g. cb('<data>');
			// when nothing is stored (null), the callback is not called at all.
			String jsonString = ILPLocalStoreManager.instance().retrieveItemsAsJsonBase64(currentModel, scope, segment, key);
			if (jsonString != null) {
				String evaluateJavaScript = String.format("%s('%s')", normalizedCallback, StringEscapeUtils.escapeEcmaScript(jsonString));
				delegate.webViewNavigationHandler_requestedExecuteScriptInWebView(this, evaluateJavaScript);
			}
			return false;
		} else if (preferredOperation.equals("updateData")) {
			final String key = parameterMap.get("key", null);
			final String modelType = parameterMap.get("modelType", null);
			final String scope = parameterMap.get("scope", "currentModel");

			if (!isScriptFunctionName(normalizedCallback)) {
				logger.warn("Invalid callback name in appStorage Url, ignoring: " + urlString);
				return false;
			}
			// updateData also answers by reading the stored items back for the scope, segment and
			// key; it does not store anything from the URL.
			String jsonString = ILPLocalStoreManager.instance().retrieveItemsAsJsonBase64(currentModel, scope, segment, key);
			if (jsonString != null) {
				String evaluateJavaScript = String.format("%s('%s')", normalizedCallback, StringEscapeUtils.escapeEcmaScript(jsonString));
				delegate.webViewNavigationHandler_requestedExecuteScriptInWebView(this, evaluateJavaScript);
			}
			return false;
		} else if (preferredOperation.equals("fetchData")) {
			String evalFunction = parameterMap.get("evaluateFunction", null);
			if (!isScriptFunctionName(evalFunction)) {
				logger.warn("Invalid evaluate function name in appStorage Url, ignoring: " + urlString);
				return false;
			}
			// The page's function is evaluated with the segment as its argument and its return
			// value is awaited. If segment is missing, escapeEcmaScript returns null and the
			// script passes the text 'null'.
			String evaluateJavaScript = String.format("return %s('%s')", evalFunction, StringEscapeUtils.escapeEcmaScript(segment));
			WebViewNavigationHandlerCallback callback = new WebViewNavigationHandlerCallback() {
				@Override
				public void onSuccess(Object base64String) {
					// The script result is expected to be a base64 JSON String and is stored for
					// the model captured when the request arrived; a failed evaluation stores
					// nothing.
					ILPLocalStoreManager.instance().storeJsonBase64(currentModel, (String) base64String);
				}

				@Override
				public void onFailure() {
				}
			};
			delegate.webViewNavigationHandler_requestedEvaluateScriptInWebView_callback(this, evaluateJavaScript, callback);

			return false;
		}
		// Unknown operations are logged and consumed.
		logger.warn("Undefined command in appStorage Url, ignoring: " + urlString);
		return false;
	}
}
