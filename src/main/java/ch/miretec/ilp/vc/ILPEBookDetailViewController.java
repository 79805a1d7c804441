/*
 * Shows one course topic at a time in an embedded web view and turns the page's requests into
 * application actions. loadTopic chooses how to render by topic type: static HTML, a user topic
 * filled into a template, a standalone user page, or a link that is followed. modifyHtml adds the
 * base tag, scripts, styles and body data attributes that each rendered page needs. Scripts in the
 * page call back through pseudo http URLs, which webView_shouldStartLoadWithRequest_navigationType
 * intercepts and turns into saving, sharing, picture, navigation and messaging actions. The
 * currentTopic field is shared state for many methods, so storeCurrentModel has to run before it
 * is replaced, or edits made in the web view are lost.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.CGPoint;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPLocalStoreManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.msg.ILPFullTopicSendStatus;
import ch.miretec.ilp.book.msg.ILPMessageManager;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.co.ILPViewTypes;
import ch.miretec.ilp.uam.ILPAssetExchangeManager;
import ch.miretec.ilp.vc.img.ILPAbstractImageAnnotationStrategy;
import ch.miretec.ilp.vc.img.ILPImageAnnotationHelper;
import ch.miretec.ilp.vc.scenario.ILPScenarioEpilogViewController;
import ch.miretec.ilp.vc.scenario.ILPScenarioPrologViewController;
import ch.miretec.ilp.view.ILPBrowsingSize;
import ch.miretec.ilp.view.ILPViewMediator;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

/**
 * Displays the content of a topic in a web view and allows navigation within
 * the topics.
 * 
 */
public class ILPEBookDetailViewController 
extends ILPAbstractDetailViewController {
	
	/**
	 * Platform independent logger.
	 */
	private static ILogger logger = ILPLogManager.getLogger(
			ILPEBookDetailViewController.class);

	/**
	 * The pageNavigation view controller
	 */
	private ILPPageNavigationViewController pageNavigationController;

	/**
	 * The current topic that is displayed.
	 */
	private ILPTopic currentTopic;
	
	/**
	 * Hint: avoid scrolling to a heading if scrolling to a certain scroll position is requested
	 */
	private boolean disableScrollToHeading;

	/**
	 * Builds the history controller with the maximum size from ILPViewTypes and passes this
	 * instance as its detail view controller. History therefore exists before any topic is loaded,
	 * and addToHistory can be called from the very first loadTopic.
	 */
	public ILPEBookDetailViewController() {	
		pageNavigationController = ILPPageNavigationViewController
				.navigationViewControllerWithHistorySize_courseDetailViewController(
				ILPViewTypes.PAGE_NAVIGATION_HISTORY_MAX_SIZE, this);
	}

	/**
	 * Initializes an I.L.P. content view controller with a web view, a topic and a delegate
	 * 
	 * @param webView Contains the web view that is used to display the content.
	 * @param currentTopic Contains the topic that should be loaded initially.
	 */
	public void initializeViewController(
			UIWebViewSearchWeb webView,
			ILPTopic currentTopic,
			ILPAbstractDetailViewController.ILPAbstractDetailViewControllerDelegate delegate) 
	{
		// The superclass keeps the web view and the delegate. currentTopic is only assigned here
		// and is not rendered; nothing is shown until loadCurrentModel or loadTopic runs.
		super.initializeViewController(webView, delegate);
		this.currentTopic = currentTopic;		
	}
	
	@Override
	public ILPIssueDef currentIssue() {
		// Returns null until a topic has been set. Several helpers in this class call
		// currentIssue() without a null check, such as modifyHtml and
		// getModelSpecificDataAttributes, so they require a loaded topic.
		return currentTopic != null ? currentTopic.getIssue() : null;
	}
	
	public ILPTopic currentTopic() {
		return currentTopic;
	}
	
	@Override
	protected AbstractCoreDataModel getCurrentModel() {
		return currentTopic;
	}

	@Override
	public EBookDetailViewControllerDelegate getViewDelegate() {
		// Unchecked cast: the delegate given to initializeViewController must implement
		// EBookDetailViewControllerDelegate, or this throws ClassCastException. The result can
		// still be null, which is why loadTopic checks it before calling it.
		return (EBookDetailViewControllerDelegate) delegate;
	}
	
	@Override
	protected void loadCurrentModel() {
		reloadCurrentTopic();
	}
	
	private void reloadCurrentTopic() {
		// Passing forceReload as true skips the "same topic already shown" shortcut in loadTopic.
		// The page is then rendered again, and the scroll position is stored first because the
		// topic is unchanged.
		loadTopic(currentTopic, true);
	}

	@Override
	protected void loadTopic(ILPTopic topic, String anchor, ILPSearchItem searchItem) {
		// The search item and the anchor are handed to the superclass before loading, so they are
		// already set when the load and the later scroll run.
		setCurrentSearchItem(searchItem);
		setAnchor(anchor);
		loadTopic(topic, false);
	}
	
	@Override
	protected void loadTopic_disableScroll(ILPTopic topic, boolean disableScroll) {
		// The flag stays set until webViewDidFinishLoad calls scrollToPosition and then resets it
		// to false, so it suppresses the heading scroll for the next finished load only.
		setDisableScrollToHeading(disableScroll);
		loadTopic(topic, false);		
	}

	/**
	 * Loads topic. Does nothing if the provided topic is null.
	 * 
	 * @param topic
	 * @param forceReload Whether the topic should be reloaded even if it's already displayed.
	 */
	public void loadTopic(ILPTopic topic, boolean forceReload) {
		// A null topic is ignored without any side effect; the TOC is neither disabled nor
		// re-enabled.
		if (topic == null){
			return;
		}

		// Every step below runs inside this try. Any exception is logged with the topic and
		// swallowed, so callers never see a load failure.
		try {
			// Refresh the topic on access, thereby the user topics are updated.
			ILPPersistenceManager.instance().refreshTopic(topic);

			// When the TOC is disabled, the method returns right after the refresh, and no page,
			// history or current topic changes.
			if(isTocDisabled()){
				return;
			}
			
			// disable click on the toc for editable fields
			if (topic != null && topic.getIssue().getCourse().hasEditableFields()) {
				// Courses with editable fields disable the TOC here. Several early returns below
				// re-enable it, and a rendered page re-enables it in the finally block of
				// webViewDidFinishLoad.
				disableMasterToc();
			}

			// When the same non-alias topic is requested without force, only the search results
			// are updated and the page stays as is. Alias topics never take this shortcut.
			if (!forceReload && currentTopic != null && currentTopic.equals(topic) && !topic.isAliasTopic()){
				loadSearchItems();
				// enable the toc, otherwise it remains grey/unclickable
				enableMasterToc();
				return;
			}

			// Check if viewer is authorized to see content.
			ILPAuthorizationManager authorizationManager = ILPBookRegistry
					.instance().authorizationManager();
			// A missing authorization manager counts as "no access". Excerpt issues show the
			// excerpt info page and other issues the generic unauthorized page, and in both cases
			// the TOC is re-enabled because no page load will do it.
			if ((authorizationManager == null)
					|| (!authorizationManager.canAccessTopic(topic))) {
				if(topic.getIssue().isExcerpt()) {
					showNotAuthorizedInfo("ILPView.excerpt.text.url");
				}
				else {
					showNotAuthorizedInfo("ILPView.unauthorized.text.url");
				}
				enableMasterToc();
				return;
			}
			
			// Filter has overlayed web view.
			if (!isFilterDisplayed() && currentTopic != null) {
				// Runs only while a topic is already shown and no filter overlays the web view. It
				// persists that topic's edits and video positions before currentTopic is replaced
				// further down.
				storeCurrentModel();
				// Just pause videos 
				storeCurrentVideoPositions();
			}
			
			// Reload of the same topic, store scroll position to restore
			// it, without freezing the webView.
			if (forceReload && currentTopic != null && currentTopic.equals(topic)) {
				// Only on a forced reload of the topic already shown; navigating to another topic
				// keeps that topic's own scroll handling.
				storeScrollPosition();
			}
			
			// The page part of the log line is left out when the topic has no page number.
			logger.info("Loading topic: " + topic.getIssue().getIssueId() + ", " 
							+ topic.getTitle() 
							+ (topic.getPageNumber() != null ? ", page: " + topic.getPageNumber() : ""));

			// Add topic to pageNavigation history.
			if (!topic.equals(currentTopic)) {
				// The history gets the topic being left, together with its scroll position, not
				// the new one. addToHistory ignores null, which is the case on the first load.
				addToHistory(currentTopic);
			}
			
			if(getViewDelegate() != null){
				// The delegate is told about the page change before any content changes.
				getViewDelegate().willStartLoadingPage();
			}

			// Remember topic as current topic.
			ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(
					topic.getIssue());

			// scroll vertically to the reference
			if (!forceReload && currentTopic != null && topic.getResource() != null &&
					topic.getResource().equals(currentTopic.getResource())){
				// When the new topic uses the same resource as the shown one, the HTML is not
				// loaded again. currentTopic is switched, and scrollToPosition jumps to the new
				// topic's anchor inside the page that is already loaded.
				currentTopic = topic;
				scrollToPosition();
                enableMasterToc();
				return;
			}
			
			// From here on currentTopic is the new topic, and modifyHtml and the template loaders
			// read it instead of their parameter.
			currentTopic = topic;

			// Close open popovers and webviews
			configureAdditionalViewController();

			// Set html file, if it is a resource.
			ILPResource resource = topic.getResource();
			// A topic without a resource stops here after becoming current, with no toolbar update
			// and no "accessed" marking.
			if (resource == null){
				return;
			}

			// Display the topic according to its topic type.
			switch (topic.getTopicType()) {
			case TOPIC_TYPE_STATIC_HTML:
				if(getWebView() != null) {
					// preparePage runs the full HTML pipeline. With the user default "dumpHtml"
					// set, a copy of the final HTML is written to a file named after the issue id.
					String htmlData = preparePage(resource);
					if(UserDefaults.globalDefaults().booleanForKey("dumpHtml", false)){
						ILPInitializer.instance().dumpHtml(htmlData, "ebook-" + topic.getIssue().getIssueId() + ".html");
					}

					getWebView().loadHTMLString_baseURL(
						htmlData,
						ILPBaseTypes.baseUrl());
				}
				break;

			case TOPIC_TYPE_EDITABLE_HTML:
				// Force the refresh of the resource, so that the ORM does not keep cached values.
				ILPPersistenceManager.instance().refreshResource(topic.getResource(), true);
				ILPAdditionalViewController viewController = getAdditionalViewController();
				// Template choice: prolog and epilog additional view controllers get the read-only
				// template, received topics get the shared template, scenario mode gets read-only,
				// and everything else gets the editable template. The class checks use equals, so
				// subclasses of the two scenario controllers do not match.
				if (viewController != null &&
						(viewController.getClass().equals(ILPScenarioPrologViewController.class) ||
								viewController.getClass().equals(ILPScenarioEpilogViewController.class))){
					loadReadOnlyUserTopic_htmlTemplateFilenameInBundle(topic, "userTopicPrologEpilogTemplate.html");
				} else {
					if(topic.isReceived()){
						loadSharedUserTopic_htmlTemplateFilenameInBundle(topic, "sharedTopicTemplate.html");
					} else {
						if (isInScenarioMode()){
							loadReadOnlyUserTopic_htmlTemplateFilenameInBundle(topic, "userTopicPrologEpilogTemplate.html");
						} else {
							loadEditableUserTopic_htmlTemplateFilenameInBundle(topic, "userTopicTemplate.html");
						}
					}
				}
				break;

			case TOPIC_TYPE_EDITABLE_STANDALONE_HTML:
				// Force the refresh of the resource, so that the ORM does not keep cached values.
				ILPPersistenceManager.instance().refreshResource(topic.getResource());
				loadEditableStandaloneUserTopic_htmlTemplateFilenameInBundle(topic);
				break;

			case TOPIC_TYPE_LINK:

				// Link topics load nothing into this web view by default. What happens depends on
				// the href checks below, and the TOC is re-enabled at the end because no page
				// finish event follows.
				String stringFromHref = resource.getHref();
				
				ILPBaseSettingsHelper settings = ILPBaseSettingsHelper.instance();
				// In exam mode, navigation to links is refused and only logged.
				if(settings.isExamMode()){
					logger.warn("Navigation to web page: " + stringFromHref + " is disabled in exam mode");
					enableMasterToc();
					return;
				}
				
				if(StringUtils.isEmpty(stringFromHref)) {
					enableMasterToc();
					return;
				}
				
				// Decode the user data and shared data url schemes.
				stringFromHref = ILPBookTypes.decodeSharedDataURLString(ILPBookTypes.decodeUserDataURLString(stringFromHref));

				// The last path component is used only as the text of the confirmation prompt in
				// the final branch.
				final String path = StringHelper.lastPathComponent(stringFromHref);

				// The branches are tried in order: this application's own URL scheme, other
				// application schemes, Android user data links, http and https pages, and then any
				// other target, which is opened externally after confirmation.
				if(stringFromHref.startsWith(ILPBookSettingsHelper.instance().applicationUrlSchemeComplete())) {
					ILPViewRegistry.instance().getViewMediator().handleApplicationUrl(stringFromHref, true);

				} else if(StringHelper.isAnyApplicationUrlScheme(stringFromHref)) {
					// Open urls of other applications externally.
					try {
						// The URI is opened only when askCode returns true, and an encoding result
						// of null is skipped. Any exception falls back to showing the resource
						// inside the application.
						if(ILPBaseRegistry
								.instance()
								.getViewHelper()
								.askCode("message.navigate.resource", stringFromHref)) {
							URI uri = StringHelper.encodeURLStringToURI(stringFromHref);
							if(uri != null) {
								ILPBaseRegistry.instance().getResourceHelper().openURIExternally(uri);
							}
						}
					} catch (Exception e) {
						logger.error("Could not open uri externally: " + stringFromHref, e);
						ILPViewRegistry.instance()
								.getViewMediator()
								.showResourceFromPath(stringFromHref, topic, getWebView());
					}
				}
				else if (SystemHelper.isAndroidSystem() && stringFromHref.contains("UserData")){
					loadUserTopicDetail(topic);

				} else if(stringFromHref.startsWith("http://") || stringFromHref.startsWith("https://")) {
					// Web pages open through the view mediator with this topic and web view as
					// context, not in the system browser.
					ILPViewRegistry.instance()
							.getViewMediator()
							.showResourceFromPath(stringFromHref, topic, getWebView());				
				} else {
					// Show resource externally.
					if(ILPBaseRegistry
							.instance()
							.getViewHelper()
							.askCode("message.navigate.resource", path)) {

						// The full decoded href is opened, while the prompt showed only its last
						// component.
						URI uri = StringHelper.encodeURLStringToURI(stringFromHref);
						ILPBaseRegistry.instance().getResourceHelper().openURIExternally(uri);
					}				
				}

				// Enable the toc to navigate to another topic.
				enableMasterToc();
				break;
			}

			// Allow view controller to modify toolbar.
			getAdditionalViewController().createToolbar(topic.getIssue(), isFixedLayout());
			
			// Allow view delegate to adjust bookmark tool item.
			if (getViewDelegate() != null){
				getViewDelegate().configureBookmarkToolItem();
			}

			// Mark topic as accessed.
			try {
				// A failure here is caught on its own, so a topic that rendered is not reported as
				// a load failure just because the "accessed" mark failed.
				ILPCourseManager.instance().markTopicAsAccessed(topic);
			} catch (Exception e) {
				logger.error("Could not mark topic as accessed: " + topic.getTitle(),
						e);
			}

		} catch (Exception e) {
			logger.error("Could not load topic: " + topic, e);
		}
	}

	private void loadUserTopicDetail(ILPTopic topic) {
		String html;
		try {
			ILPUserTopicDetailHTMLBuilder builder = new ILPUserTopicDetailHTMLBuilder(null, topic);
			html = modifyHtml(builder.userTopicDetail());
			getWebView().loadHTMLString_baseURL(html, new URL("http://bundle/"));
		} catch (Exception e) {    	                	
			logger.error("Could not load userTopicDetail");
		}

	}

	/**
	 * The pipeline order is fixed: first the generic modifyHtml, then the additional view
	 * controller's changes, and last the context menu HTML, which is added on every platform
	 * except Android.
	 */
	private String preparePage(ILPResource resource) {
		String htmlData = resource.getDataString();
		htmlData = modifyHtml(htmlData);
		htmlData = getAdditionalViewController().modifyHtml_withDetailViewController(htmlData);
		if (!SystemHelper.isAndroidSystem()) {
			htmlData = addContextMenuHtml(htmlData);
		}
		return htmlData;
	}
	
	/**
	 * Modifies the html data before displaying it
	 * 
	 * @param htmlData
	 * @return modifiedHtmlString
	 */
	protected String modifyHtml(String htmlData){
		final String javaHost = String.format("http://localhost:%d/", ILPBaseSettingsHelper.instance().jettyPort());
		// The no-cache meta tags are added only when "disableResourceEmbedder" is set on the
		// course or inherited for it.
		boolean disableCache = ILPBookHelper.hasPropertyInherited_forCourse("disableResourceEmbedder", currentIssue().getCourse(), false);

		String baseTag = "";
		String headTagAdditions = "";

		// Base tag and meta tags are produced only on macOS and Windows. Fixed layout pages get
		// the base tag only when the issue property "baseHref" is true.
		if(SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS){
			if(!isFixedLayout() || currentTopic.getIssue().propertyBooleanWithName_defaultValue("baseHref", false)){
				baseTag = String.format("<base href='%s'/>", javaHost);
			}

			if (disableCache) {
				headTagAdditions = headTagAdditions.concat("<meta http-equiv='Cache-Control' content='no-cache, no-store, must-revalidate'/>" +
						"<meta http-equiv='Expires' content='-1'/>" +
						"<meta http-equiv='Pragma' content='no-cache'/>" +
						"<meta http-equiv='expires' content='Thu, 01 Dec 1994 16:00:00 GMT'/>");
			}

			headTagAdditions = headTagAdditions.concat("<meta http-equiv='Content-Type' content='application/xhtml+xml; charset=UTF-8' />");
		}

		// Reflowable pages on Android or Chromium get the course language as lang attribute.
		// replaceOnce needs "<html " with a trailing space, so a bare "<html>" tag gets no lang.
		if (!isFixedLayout() && (SystemHelper.isAndroidSystem() || ILPSettingsHelper.instance().isChromium())) {
			String languageCode = currentTopic.getIssue().getCourse().getLanguageCode();
			htmlData = StringUtils.replaceOnce(htmlData, "<html ", "<html lang='" + languageCode + "' ");
		}
		// Issue specific regex changes and MathML support are applied before anything is injected,
		// so they never see the injected tags.
		htmlData = modifyHtmlRegex(currentIssue(), htmlData);
		htmlData = addMathMLSupport(htmlData);
		
		// The URL may be swapped for an embedded version, while the data-original attribute on the
		// script tag keeps the plain URL.
		String ILPBookAdditionsURL = ILPBookHelper.getEmbeddedUrlIfEnabled("http://localhost/assets/ILPBookAdditions.js", currentIssue()); 
		
		// Captures the first opening head tag including its attributes. Without one, no scripts,
		// base tag or head styles are injected; only the CSS before "</head>" and the body
		// attributes below are applied.
		final String headTagRegex = "(<head[^>]*?>)";
		String headTag = StringHelper.firstMatchingString(htmlData, headTagRegex);
		if(headTag != null) {
			// The whole appendix goes right after the opening head tag, in this order: jQuery
			// first, then jQuery UI and the touch helper, then the application's scripts and
			// stylesheets. The ${app.code} stylesheet name is filled in further down.
			String headTagAppendix = headTagAdditions + 
			"<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-2.2.4.min.js'></script> " + 
			"<script type='text/javascript' src='http://localhost/bundle/webBase/jquery-ui.min.js'></script> " + 
			"<script type='text/javascript' src='http://localhost/bundle/webBase/ui-touch-punch.js'></script> " +
			"<script type='text/javascript' src='http://localhost/bundle/webBase/ILPWebBase.min.js'></script> " + 
			"<script type='text/javascript' src='http://localhost/bundle/webV2/ILPWebV2Private.min.js'></script> " +
			"<script type='text/javascript' src='http://localhost/bundle/search/ILPSearchWeb.min.js'></script> " +
			"<script type='text/javascript' src='http://localhost/bundle/search/ILPWebAdditions.min.js'></script> " + 
			"<script type='text/javascript' src='" + ILPBookAdditionsURL + "' data-original='http://localhost/assets/ILPBookAdditions.js'></script>" +
			"<script type='text/javascript' src='http://localhost/bundle/userContent/ILPAnnotationInline.min.js'></script>" +
			"<link rel='stylesheet' type='text/css' href='http://bundle/webResources/webV2-default.css'/>" +
			"<link type='text/css' href='http://localhost/bundle/webResources/StyleAdditions.css' rel='stylesheet' /> " + 
			"<link type='text/css' href='http://localhost/bundle/webResources/annotationInline-default.css' rel='stylesheet'/> " +
			"<link type='text/css' href='http://localhost/bundle/webBase/jquery-ui.min.css' rel='stylesheet'/>" +

			"<link type='text/css' href='http://bundle/webResources/${app.code}.css' rel='stylesheet'/> ";
			// Add scripts to enable editing of the fields, only for non user topics.
			if (this.hasEditableFields() && !currentTopic.isUserTopic()) {
				// Field editing scripts are added only in courses with editable fields, and never
				// for user topics.
				headTagAppendix = addEditableFieldEditor(headTagAppendix);
			}

			if (!SystemHelper.isAndroidSystem()){
				// Keyboard command and context menu scripts are left out on Android, and the
				// context menu is also left out for user topics.
				headTagAppendix += "<script type='text/javascript' src='http://localhost/bundle/webV2/ILPKeyboardCommands.min.js'></script> ";
			}

			if (!currentTopic.isUserTopic() && !SystemHelper.isAndroidSystem() ) {
				headTagAppendix += "<script type='text/javascript' src='http://localhost/bundle/webV2/ILPContextMenu.min.js'></script> ";
			}
			
			if (isDisablePageNavigation()) {
				// When page navigation is disabled, the stylesheet for an external window is
				// added.
				headTagAppendix = addExternalWindowCss(headTagAppendix);
			}

			// Evaluated from the inside out: read-only tags only in silent mode, then the page
			// number style, then the disable-node-id tag.
			headTagAppendix = addDisableNodeIdTag(addPageInfoTags((isSilentModus() ? addReadOnlyTags(headTagAppendix) : headTagAppendix)));

			if (hasActiveMediaWidgets()) {
				headTagAppendix = addMediaWidgetsTags(headTagAppendix);
			}
			
			// The additional view controller edits the appendix before placeholders are replaced,
			// so its additions may use ${app.code} too.
			headTagAppendix = getAdditionalViewController().modifyMetaTags_withDetailViewController(headTagAppendix);

			headTagAppendix = StringUtils.replace(headTagAppendix, "${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code"));	

			// The base tag is put first in the head, so it comes before every injected element.
			htmlData = StringUtils.replaceOnce(htmlData, headTag, headTag + baseTag + headTagAppendix);
		}
		

		String ILPBookAdditionsCSSURL = ILPBookHelper.getEmbeddedUrlIfEnabled("http://localhost/assets/ILPBookAdditions.css", currentIssue());
		String adcss = "<link  type='text/css' href='" + ILPBookAdditionsCSSURL + "' " +
				"rel='stylesheet' " +
				"data-original='http://localhost/assets/ILPBookAdditions.css'" +
				"/>";

		// The additions stylesheet goes right before the first "</head>", so it comes later in the
		// cascade than the head's own styles.
		htmlData = StringUtils.replaceOnce(htmlData, "</head>", addAdditionalCSS((String.format(Locale.ENGLISH, adcss))) + "</head>");

		String modelSpecificDataAttributes = getModelSpecificDataAttributes();
		// Adds the topic data attributes to the body. Outside Android, the socket id from the view
		// delegate and the server port are added too, so a delegate must be set there.
		htmlData = addAdditionalBodyClassesAndScripts(htmlData, null, (!SystemHelper.isAndroidSystem() 
				? modelSpecificDataAttributes + " data-socket-id='" + getViewDelegate().getBrowserId() + "' data-socket-port='" + ILPBaseSettingsHelper.instance().jettyPort() + "'" 
				: modelSpecificDataAttributes));
		
		if(SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS){
			htmlData = htmlData.replace("http://localhost/", javaHost);
			if(isFixedLayout()) {
				htmlData = htmlData.replaceAll("(href|src)=([\"'])(?!#)([^:\"']+)[\"']", "$1=$2" + javaHost + "$3$2");
			}
		}

		// close self-closing a, div and iframe tags that would break html
		htmlData = htmlData.replaceAll("<(a|div|iframe)([^>]*?)/>", "<$1$2></$1>");

		// Runs last, so the bundle URL encoding sees every URL injected above.
		htmlData = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(htmlData);
		
		// Video detection scans the final HTML that is about to be loaded.
		checkForVideo(htmlData);
		
		return htmlData;
	}
	
	/**
	 * Returns the body attributes, starting with a space. The title is HTML-entity encoded and
	 * double-quoted, and the other values are single-quoted as they are. node-id and author-id are
	 * added only when present; for example, pk 12 gives " data-topic-pk='12' data-course-id='…'
	 * …".
	 */
	private String getModelSpecificDataAttributes(){
		String modelParam = " data-topic-pk='" + currentTopic.getPk() + "'" + " data-course-id='" + currentIssue().getCourse().getCourseId() + "'";
		modelParam = modelParam + " data-course-reference='" + currentIssue().getCourse().getReference() + "'";
		modelParam = modelParam + " data-issue-id='" + currentIssue().getIssueId() + "'";
		modelParam = modelParam + " data-issue-reference='" + currentIssue().getReference() + "'";
		modelParam = modelParam + " data-title=\"" + HTMLUtils.stringByEncodingHTMLEntities(currentTopic.getTitle()) + "\"";
		if (StringHelper.isNotBlank(currentTopic.getNodeId())) {
			modelParam = modelParam + " data-node-id='" + currentTopic.getNodeId() + "'";
		}
		if (currentTopic.getTopicDefinition() != null && currentTopic.getTopicDefinition().getAuthorId() != null) {
			modelParam = modelParam + " data-author-id='" + currentTopic.getTopicDefinition().getAuthorId() + "'";
		}
		modelParam = modelParam + " data-language-code='" + currentIssue().getCourse().getLanguageCode() + "'";
		
		return modelParam;
	}
	
	/**
	 * Hides the page info spans when page numbers are switched off or when the page number parses
	 * to zero or less. A missing or non-numeric page number parses to null and stays visible: "0"
	 * is hidden, while "5" and "iv" are shown.
	 */
	private String addPageInfoTags(String htmlData) {
		boolean isShowPageNumber = ILPSettingsHelper.instance().isShowPageNumber();
		if (!isShowPageNumber) {
			htmlData += "<style type='text/css'> span.pageInfo{display: none;} </style>"; 
			return htmlData;
		}
		Integer pageNumber = ConverterUtil.convertDecimalStringToInteger_defaultValue(currentTopic.getPageNumber(), null);
		if (pageNumber != null && pageNumber <= 0) {
			htmlData += "<style type='text/css'> span.pageInfo{display: none;} </style>"; 
			return htmlData;
		}
		
		htmlData += "<style type='text/css'> span.pageInfo{display: inline;} </style>"; 
		return htmlData;
	}
	
	protected String addMediaWidgetsTags(String htmlData) {
		// The media widget script only becomes active once initializeMediaWidgets runs
		// initMediaWidgets() after the page reports that its app storage has loaded.
		return htmlData + "<script type='text/javascript' src='http://localhost/bundle/webV2/ILPMediaWidget.min.js'></script>";
	}

	/**
	 * Fills ${topic.title}, ${app.code}, ${text} and ${sharedMedia}, with the topic body in a
	 * non-editable div inside the save form. loadTopic sets currentTopic to the same topic before
	 * calling this, so using topic and currentTopic side by side refers to one object.
	 */
	private void loadReadOnlyUserTopic_htmlTemplateFilenameInBundle(ILPTopic topic, String htmlTemplateFilenameInBundle) {
		try {
			// Retrieve the template.
			String htmlTemplate = ILPSettingsHelper.instance().loadTemplateWithName(htmlTemplateFilenameInBundle);
			// A missing template returns silently, so the previous page stays and the TOC is not
			// re-enabled here.
			if (htmlTemplate == null) return;

			// Take a buffer to improve performance.
			StringBuffer readOnlyContentBuffer = new StringBuffer(400);

			readOnlyContentBuffer.append(
					String.format("<form id='form-topic' class='topic' method='post' action='http://localhost/saveTopic'> "
							+ "<div id='content-topic' contenteditable='false' class='userTopicContentArea reset all' spellcheck='false'>%s</div><br/></form>",
							topic.getResource().getDataString(),
							ILPBaseSettingsHelper.instance().appLanguageCode()));

			String htmlData = htmlTemplate.replace("${topic.title}", currentTopic.getTitle());
			htmlData = htmlData.replace("${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code"));
			// String.replace with the buffer replaces every occurrence of ${text}, not just the
			// first.
			htmlData = htmlData.replace("${text}", readOnlyContentBuffer);


			// Linked images are listed only when the topic has links; otherwise the placeholder is
			// cleared so it does not show as text.
			if (topic != null && topic.getLinks().size() > 0){
				StringBuffer sharedDocumentLinksBuffer = new StringBuffer();
				addImageLinks_htmlText_readOnly(topic.getLinks(), sharedDocumentLinksBuffer, true);

				htmlData = htmlData.replace("${sharedMedia}", sharedDocumentLinksBuffer.toString());
			} else {
				htmlData = htmlData.replace("${sharedMedia}", "");
			}
			
			htmlData = modifyHtml(htmlData);
			htmlData = getAdditionalViewController().modifyHtml_withDetailViewController(htmlData);
			if(UserDefaults.globalDefaults().booleanForKey("dumpHtml", false)){
				ILPInitializer.instance().dumpHtml(htmlData, "ebook-userpage-" + currentTopic.getIssue().getIssueId() + ".html");
			}
			getWebView().loadHTMLString_baseURL(
					htmlData,
					new URL("http://bundle/"));

		}
		catch (Exception e) {
			// On failure the error is logged, a warning is shown, and the TOC is re-enabled so the
			// user can choose another topic.
			Helper.logActionText_withException(
					"Could not load user topic: " + currentTopic.getTitle(), 
					e);

			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.userTopic.invalid");
			enableMasterToc();
		}
	}

	/**
	 * Builds the editable page: a toolbar with editor, pick picture (given the current link
	 * count), take picture and share buttons, then the linked images, then a contenteditable form
	 * and a script that sets up the inline editor with autogrow, its contents stylesheet and the
	 * application language.
	 */
	private void loadEditableUserTopic_htmlTemplateFilenameInBundle(ILPTopic topic, String htmlTemplateFilenameInBundle) {
		try {
			// Retrieve the template.
			String htmlTemplate = ILPSettingsHelper.instance().loadTemplateWithName(htmlTemplateFilenameInBundle);
			if (htmlTemplate == null) return;

			// Take a buffer to improve performance.
			StringBuffer editableContentBuffer = new StringBuffer(400);

			String currentText = topic.getResource().getDataString();

			// fill toolbar
			editableContentBuffer.append("<div class='toolbar'>");

			// The icon path comes from the configuration, with the key itself as default.
			editableContentBuffer.append(String.format(
					"<a href=\"javascript:setupEditor('topic')\">" +
							"<img src='http://bundle/%s' alt='%s' class='icon48'/>" +
							"</a>",
							ApplicationConfig.instance().getString("icons/exercises/text_editor@2x.png", "icons/exercises/text_editor@2x.png"),
							LocalizedString.getInstance().lookup("label.tooltip.editor")));

			addToolbarPickPicture(this.currentTopic != null ? this.currentTopic.getLinks().size() : 0,
					editableContentBuffer);

			addToolbarTakePicture(editableContentBuffer);

			addToolbarShareUserTopic(editableContentBuffer);

			editableContentBuffer.append("</div>");

			if (this.currentTopic != null) {
				// Show links on topics.
				addImageLinks_htmlText(this.currentTopic.getLinks(), editableContentBuffer);
			}

			// The stored HTML goes unescaped into the div with id content-topic. storeUserTopic
			// later reads the edited content back through saveEditor and getContent.
			editableContentBuffer.append(
					String.format("<form id='form-topic' class='topic' method='post' action='http://localhost/saveTopic'> "
							+ "<div id='content-topic' contenteditable='true' class='textEntry userTopicContentArea reset all' spellcheck='false'>%s</div><br/></form>"
							+ "<script>CKEDITOR.disableAutoInline = true;"
							+ " CKEDITOR.config.autoGrow_onStartup = true;"
							+ " CKEDITOR.config.contentsCss = 'http://bundle/webResources/annotationCKEditorContents-default.css';"
							+ " CKEDITOR.config.language='%s';</script>",
							currentText,
							ILPBaseSettingsHelper.instance().appLanguageCode()));



			String htmlData = htmlTemplate.replace("${topic.title}", currentTopic.getTitle());
			htmlData = htmlData.replace("${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code"));
			htmlData = htmlData.replace("${text}", editableContentBuffer);
			
			htmlData = modifyHtml(htmlData);
			htmlData = getAdditionalViewController().modifyHtml_withDetailViewController(htmlData);
			if(UserDefaults.globalDefaults().booleanForKey("dumpHtml", false)){
				ILPInitializer.instance().dumpHtml(htmlData, "ebook-userpage-" + currentTopic.getIssue().getIssueId() + ".html");
			}
			getWebView().loadHTMLString_baseURL(
					htmlData,
					new URL("http://bundle/"));

		}
		catch (Exception e) {
			Helper.logActionText_withException(
					"Could not load user topic: " + currentTopic.getTitle(), 
					e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.userTopic.invalid");
			enableMasterToc();
		}

	}

	private void loadEditableStandaloneUserTopic_htmlTemplateFilenameInBundle(ILPTopic topic) {
		try {
			
			String htmlData = modifyHtml(topic.getResource().getDataString()
					.replace("${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code")));
			htmlData = getAdditionalViewController().modifyHtml_withDetailViewController(htmlData);
			if (UserDefaults.globalDefaults().booleanForKey("dumpHtml", false)){
				ILPInitializer.instance().dumpHtml(htmlData, "ebook-standalone-userpage-" + currentTopic.getIssue().getIssueId() + ".html");
			}
			getWebView().loadHTMLString_baseURL(
					htmlData,
					ILPBaseTypes.baseUrl());

		}
		catch (Exception e) {
			Helper.logActionText_withException(
					"Could not load standalone user topic: " + currentTopic.getTitle(), 
					e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.userTopic.invalid");
			enableMasterToc();
		}

	}

	/**
	 * Renders a received topic with sender details: content, title, localized labels, owner name,
	 * avatar color, initials, group or dossier, and the transaction date.
	 */
	private void loadSharedUserTopic_htmlTemplateFilenameInBundle(ILPTopic topic, String htmlTemplateFilenameInBundle) {

		try {
			// Retrieve the template.
			String htmlTemplate = ILPSettingsHelper.instance().loadTemplateWithName(htmlTemplateFilenameInBundle);
			if (htmlTemplate == null) {
				return;
			}
			
			String sharedContentBuffer = topic.getResource().getDataString();

			String htmlData = htmlTemplate.replace("${app.code}", ApplicationConfig.instance().getString("ILPView.app.code"));
			htmlData = htmlData.replace("${topic.title}", topic.getTitle());
			htmlData = htmlData.replace("${topic.content}", sharedContentBuffer);
			htmlData = htmlData.replace("${sharing.label.sentFrom}", LocalizedString.getInstance().lookup("sharing.label.sentFrom"));
			htmlData = htmlData.replace("${label.userTopic.adoptContent}", LocalizedString.getInstance().lookup(
					"label.userTopic.adoptContent"));

			ILPUser user = ILPBookRegistry.instance().getCurrentUser();
			Iterable<ILPSharing> sharings = topic.getSharings();

			ILPSharingTransaction sharingTransaction = null;
			// Looks for the sharing transaction to show. Sharings without a transaction or owner,
			// and those owned by the current user, are skipped, and the loop stops at the first
			// one owned by someone else. If none qualifies, the variable keeps the last
			// transaction looked at.
			for (ILPSharing sharing : sharings) {
				sharingTransaction = sharing.getSharingTransaction();
				if (sharingTransaction == null) {
					logger.warn("Sharing " + sharing + " does not contain a transaction");
					continue;
				}

				ILPUser sharingTransactionOwner = sharingTransaction.getOwner();
				if (sharingTransactionOwner == null) {
					logger.warn("Transaction " + sharingTransaction + " does not contain a owner");
					continue;
				}
				if (sharingTransactionOwner.equals(user)) {
					continue;
				}
				break;
			}


			ILPUser transactionOwner = sharingTransaction.getOwner();
			htmlData = htmlData.replace("${userFullName}", transactionOwner.getFullNameSharing());

			ILPGroup receivedFromGroup = null;
			// Only the first group of the transaction is named. With a group the label reads
			// "group: name, dossier: title"; without one it reads just "dossier: title".
			if (sharingTransaction.getGroups().size() > 0){
				receivedFromGroup = sharingTransaction.getGroups().get(0);
			}

			String receivedFrom =
					receivedFromGroup != null ?
							LocalizedString.getInstance().lookup("label.sharing.group.genitiv") + ": " +
									receivedFromGroup.getName() +
									", " + LocalizedString.getInstance().lookup("label.sharing.dossier") + ": " + sharingTransaction.getTitle() :
										LocalizedString.getInstance().lookup("label.sharing.dossier") + ": " + sharingTransaction.getTitle();

			htmlData = htmlData.replace("${receivedFrom}", receivedFrom);

			htmlData = htmlData.replace("${transaction.title}", sharingTransaction.getTitle());
			// GERMAN is used only if Locale.getDefault throws.
			Locale locale = Locale.GERMAN;
			try {
				locale = Locale.getDefault();
			} catch (Exception e) {
				logger.warn("Could not set Locale, reason: " + e);
			}
			// Joda formats the creation date as weekday, day, month with a dot, year, and a 24
			// hour time, using the locale chosen above.
			String transactionDate = sharingTransaction.getCreationDate()
					.toString("EEE, dd MMM. yyyy - HH:mm", locale);
			htmlData = htmlData.replace("${transaction.date}", transactionDate);

			String avatarColor = transactionOwner.getAvatar();
			// A missing avatar color becomes empty, and ${copy} is always cleared.
			htmlData =	htmlData.replace("${avatarColor}", avatarColor != null ? avatarColor : "");
			htmlData = htmlData.replace("${userInitials}", transactionOwner.userInitials());
			htmlData = htmlData.replace("${copy}", "");

			if (topic != null && topic.getLinks().size() > 0){
				StringBuffer sharedDocumentLinksBuffer = new StringBuffer();
				addImageLinks_htmlText_readOnly(topic.getLinks(), sharedDocumentLinksBuffer, true);

				htmlData = htmlData.replace("${sharedMedia}", sharedDocumentLinksBuffer.toString());
			} else {
				htmlData = htmlData.replace("${sharedMedia}", "");
			}
			
			htmlData = modifyHtml(htmlData);
			htmlData = getAdditionalViewController().modifyHtml_withDetailViewController(htmlData);
			if(UserDefaults.globalDefaults().booleanForKey("dumpHtml", false)){
				ILPInitializer.instance().dumpHtml(htmlData, "ebook-userpage-shared-" + currentTopic.getIssue().getIssueId() + ".html");
			}
			getWebView().loadHTMLString_baseURL(
					htmlData,
					new URL("http://bundle/"));

		}
		catch (Exception e) {
			Helper.logActionText_withException(
					"Could not load shared user topic: " + currentTopic.getTitle(), 
					e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.userTopic.invalid");
			enableMasterToc();
		}
	}
	
	/**
	 * Stores current model before loading another usertopic or a revision
	 */
	
	public void storeCurrentModel(){
		// Runs the three stores in this order. Each one checks for itself whether it applies to
		// the topic, so calling this for a topic without edits only costs the checks.
		if(currentTopic == null){
			return;
		}
		
		storeUserTopic();
		storeLocalStoreItems();		
		storeAllEditableFields();
	}
	
	/**
	 * Stores user topic by querying ckeditor's web view's html data
	 */	
	public void storeUserTopic(){
		// Only user topics of the editable HTML type are saved, and never deleted or received
		// ones.
		if (currentTopic == null) {
			return;
		}

		if(currentTopic == null || !currentTopic.isUserTopic()) {
			return;
		}
		if (currentTopic.getTopicDeleted() != null && currentTopic.getTopicDeleted()){
			return;
		}
		if (currentTopic.getSharingTypeEnum() == SharingModel.SharingType.SHARING_TYPE_RECEIVED){
			return;
		}

		try {
			if (!ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML.equals(currentTopic.getTopicType())){
				return;
			}
			// The editor is first told to save, and the content is read afterwards, so the value
			// returned by getContent includes the latest editing.
			getWebView().execute("saveEditor('topic');");
		} catch (Exception e) {
			Helper.logActionText_withException("Could not save user topic: " + currentTopic.getTitle(), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.store.error");
			return;
		}

		String html;
		try {
			html = (String) (getWebView().evaluate("return getContent('topic')"));
			if (html != null) {
				// remove the port from localhost urls
				html = StringUtils.replacePattern(html, "http://localhost:[0-9]*/", "http://localhost/");
			}

		} catch (Exception e) {
			// catch side effects
			Helper.logActionText_withException("Could not save user topic: " + currentTopic.getTitle(), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.store.error");
			return;
		}

		try {
			// Null or empty content never overwrites the stored text, and unchanged content is
			// skipped, so lastUpdate and the issue stay untouched.
			if(html != null && html.length() > 0) {
				if(!currentTopic.getResource().getDataString().equals(html)) {
					// getBytes uses the platform default charset to encode the new text.
					NSMutableData xdata = NSMutableData.dataWithBytes(html.getBytes());
					currentTopic.getResource().fillData_mediaType_plainText(
							xdata, 
							currentTopic.getResource().getMediaType(), 
							null);
	
					// To mark the user topic as changed.
					currentTopic.setLastUpdate(new Date());
	
					// The topic and its resource are updated separately, and the issue is touched
					// afterwards.
					ILPPersistenceManager.instance().getTopicDao().update(currentTopic);
					ILPPersistenceManager.instance().getResourceDao().update(currentTopic.getResource());
					
					// Change the lastChanged attribute of the issue.
					ILPCourseManager.instance().touchIssue(currentTopic.getIssue());
				}
			}
			

		} catch (Exception e){
			Helper.logActionText_withException("Could not save user topic: " + currentTopic.getTitle(), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.store.error");
		}	
	}
	
	/**
	 * Saves the page's app storage. The body may still carry the pk of another topic than
	 * currentTopic, and then that topic gets the data.
	 */
	private void storeLocalStoreItems() {
		if (currentTopic == null) {
			return;
		}
		ILPTopic topic = currentTopic;

		// Reading the pk fails when the body has no data-topic-pk; the exception is ignored and
		// currentTopic is used.
		try {
			Integer pagePk = getModelPkFromBody();
			if (pagePk != null && topic.getPk() != pagePk) {
				ILPTopic dirtyCurrent = ILPCourseManager.instance().fetchTopicWithPk(pagePk);
				if (dirtyCurrent != null) {
					topic = dirtyCurrent;
				}
			}
		} catch (Exception e) {
			// do nothing, page pk has not been passed to the page
		}

		// Storage is read only for standalone user pages or when the course property "appStorage"
		// is set.
		boolean isAppStorage = currentIssue().getCourse().propertyBooleanWithName_defaultValue("appStorage", false);
		if (ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_STANDALONE_HTML.equals(topic.getTopicType()) || isAppStorage) {

			try {
				// The string returned by retrieveAppStorage() is handed to the local store manager
				// as base64 JSON; null means there is nothing to store.
				String localStoreItem = (String)(getWebView().evaluate("return retrieveAppStorage()"));
				if (localStoreItem != null){
					ILPLocalStoreManager.instance().storeJsonBase64(topic, localStoreItem);
				}
			} catch (Exception e) {
				logger.error("Could not store localStore items for topic: " + topic, e);
				ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.store.error");
				return;
			}
		}
	}

	@Override
	public void updateImageAnnotation(ILPNote note) {
		// Alias topics are compared through the topic they stand for, so notes attached to that
		// topic still update this page.
		ILPTopic topic = currentTopic.isAliasTopic() ? currentTopic.getAliasFor(): currentTopic;
		if(note != null && note.getTopic() != null && topic.equals(note.getTopic())) {
			super.updateImageAnnotation(note);
		}
	}

	@Override
	public void updateNotePresentation(ILPNote note) {
		if(currentTopic == null) {
			return;
		}
		// Only sidenotes and highlights of the shown topic, or of the topic it is an alias for,
		// are updated in the page; other notes are ignored.
		ILPTopic topic = currentTopic.isAliasTopic() ? currentTopic.getAliasFor() : currentTopic;
		if(note != null && (note.getNoteType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE) || note.getNoteType().equals(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT))
				&& note.getTopic() != null && topic.equals(note.getTopic())) {
			super.updateNotePresentation(note);
		}
	}

	/**
	 * Loads the information page of the given issue.
	 * @param currentIssue determines the issue of which the info page should be loaded
	 */
	public void loadInfoPage(ILPIssueDef currentIssue){
		// Unlike loadTopic, the delegate is notified after the info page is requested, and a
		// delegate is required here.
		showIssueInfo(currentIssue);
		getViewDelegate().willStartLoadingPage();
	}
	
	@Override
	public boolean webView_shouldStartLoadWithRequest_navigationType(
			UIWebView webView,
			NSURLRequest request, 
			WebHelper.UIWebViewNavigationType navigationType) {
		// Subsequent calls
		String url = request.getUrl().toExternalForm();
		// Matching uses the pruned URL, while opening externally uses the URL as received.
		final String prunedUrlString = ILPBaseTypes.pruneURLString(url);
		
		if (url.startsWith("about:blank")){
			return false;
		}
		
		if (url.startsWith("mailto:")){
			handleMailToUrl(prunedUrlString);
			return false;
		}

		// Open links externally
		if (shouldOpenExternally(url)){
			try {
				// If the system cannot open the URL, true is returned so the web view tries to
				// load it itself.
				ILPBaseRegistry.instance().getResourceHelper().openURIExternally(new URI(url));
				return false;
			} catch (Exception e) {
				logger.error("Could not open url in default browser: " + prunedUrlString);
				return true;
			}
		}
		
		if (prunedUrlString.startsWith("http://undefined")){
			return false;
		}
		
		// ILPAdditionalViewController handles the request.
		if (getAdditionalViewController().handleRequest_inWebView_navigationType_withDetailViewController(
				request, webView, navigationType, this)){
			return false;
		}
		
		// Cache loads go through to the web view unchanged.
		if (prunedUrlString.startsWith("http://localhost/loadFromCache") || 
			prunedUrlString.startsWith("http://loadFromCache")) {
				return true;
		}

		// The request is consumed at once, and the work runs 200 ms later on the UI thread: the
		// user topic is stored, then a file is picked and uploaded for the localStoreItemKey
		// parameter, which is empty when absent.
		if (prunedUrlString.startsWith("http://usertopic/addFile")){	
			// Delay is needed, other request is overwritten and cut off.
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(
					new Runnable(){
						public void run() {
							storeUserTopic();
							
							ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);
							
							String localStoreItemKey = params.get("localStoreItemKey", StringUtils.EMPTY);
							
							userTopicAddFile(localStoreItemKey);
						}
					},
					200);
			
			return false;			
		}
		
		if (prunedUrlString.startsWith("http://usertopic/downloadAssetExchangeFiles")){
			// Every parameter value is taken as an asset exchange file reference, whatever its
			// name.
			ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);
			userTopicDownloadAssetExchangeFiles(params);
			return false;
		}

		if (prunedUrlString.startsWith("http://usertopic/copyTopic")){
			copyCurrentTopicAndFocusOn();
			return false;
		}
		
		else if (prunedUrlString.startsWith("http://navigation/previousModel")){
			loadPreviousModel();
			return false;
		}
		else if (prunedUrlString.startsWith("http://navigation/nextModel")){
			loadNextModel();
			return false;
		}
		else if (prunedUrlString.startsWith("http://createNote")){			
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
				
				@Override
				public void run() {
					createNoteFromUrl(prunedUrlString, getCurrentModel());
				}
			}, 200);
			
			return false;
		}
		else if (prunedUrlString.startsWith("http://keyboardCommand")) {
			// Only zoomIn and zoomOut act; other commands are consumed without effect. The boolean
			// passed to the zoom step is true for zoomOut.
			String cmd = StringHelper.extractStringFrom_after(prunedUrlString, "http://keyboardCommand/");
			if(cmd.equals("zoomOut") || cmd.equals("zoomIn")){
				applyZoomStepToWebView(cmd.equals("zoomOut"));
			}
			return false;
		}
		else if(prunedUrlString.startsWith("http://topicAction/")){
			// When the page reports its app storage as loaded, media widgets start. On Chromium
			// and Android, webViewDidFinishLoad is also called from here after 200 ms. Any other
			// topicAction is consumed without effect.
			if(prunedUrlString.startsWith("http://topicAction/appStorageLoaded")){
				
				if (hasActiveMediaWidgets()){					
					initializeMediaWidgets();
				}
				
				if(ILPSettingsHelper.instance().isChromium() || SystemHelper.isAndroidSystem()){
					ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {	
						@Override
						public void run() {
							try {
								ILPEBookDetailViewController.this.webViewDidFinishLoad(ILPEBookDetailViewController.this.getWebView(), ILPEBookDetailViewController.this.getCurrentTopic());
							} catch (SystemException e) {
								logger.error("Could not call webViewDidFinishLoad", e );
							}
							
						}
					}, 200);
				}
				
			} 
			return false;
		}	
		else if (prunedUrlString.startsWith("http://storeEditableField")){
			// The JSON follows the prefix, and a storage failure is only logged.
			String jsonString = StringHelper.extractStringFrom_after(prunedUrlString, "http://storeEditableField/");
			
			try {
				storeSingleEditableField(jsonString);
			} catch (Exception e) {
				logger.error("Could not store single editable field, json: " + jsonString, e);
			}
			
			return false;
		}
		else if(prunedUrlString.startsWith("http://saveTopic")){            		
			storeUserTopic();
			return false;
			
		}	else	if (prunedUrlString.startsWith("http://pickEmbeddedPicture")) {
			// The question reference is the last path component. The picker runs on the UI thread
			// without the delay used for editor commands.
			final String questionReference = StringHelper
					.lastPathComponent(prunedUrlString);
			ILPViewRegistry.instance().getViewMediator()
			.runInUIThread(new Runnable() {
				@Override
				public void run() {
					pickEmbeddedPictureWithQuestionReference(questionReference);
				}
			});
			return false;
		} 
		else if (prunedUrlString.startsWith("http://pickPicture")){
			final String questionReference = StringHelper.lastPathComponent(prunedUrlString);
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				
				@Override
				public void run() {
					pickPictureWithQuestionReference(questionReference);
					
				}
			});
			return false;
		}
		else if (prunedUrlString.startsWith("http://takePicture")){
			final String questionReference = StringHelper.lastPathComponent(prunedUrlString);
			ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
				
				@Override
				public void run() {
					takePictureWithQuestionReference(questionReference);
					
				}
			});			
			
			return false;
		}			
		else if (prunedUrlString.startsWith("http://deleteLink")){
			// The segment before "?" is either a managed object URL, when it names the ILPLink
			// class, or a numeric link id. A non-numeric id makes Integer.valueOf throw, which is
			// logged by the catch below.
			String urlString = StringHelper.extractStringFrom_after_until(prunedUrlString, "http://deleteLink/", "?");

			ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(prunedUrlString);
			ILPLink link;
			try {
				if (prunedUrlString.contains("ch.miretec.ilp.book.mo.ILPLink")) {
					link = (ILPLink) ILPPersistenceManager.instance().managedObjectFromUrlString(urlString);
				} else {
					link = ILPPersistenceManager.instance().getLinkDao().queryForId(Integer.valueOf(urlString));
				}

				if (link != null) {
					String linkUrl = link.getUrl();
					// The cloud copy is deleted only for a userData link whose URL appears in
					// exactly one link among the issue's user topics.
					if (linkUrl.startsWith("userData://") &&
							ILPCourseManager.instance().fetchLinksOnUserTopicsWithURL_inIssue(linkUrl, currentTopic.getIssue()).size() == 1){

						// there is only one topic containing a link to this resource (this topic), so it can safely be deleted in the cloud
						deleteCloudLink(linkUrl);
					}

					ILPPersistenceManager.instance().getLinkDao().delete(link);

					// The optional deleteAnnotation parameter names a note key; that note's text
					// is cleared and the note is marked deleted.
					String deleteAnnotation = parameters.get("deleteAnnotation");
					if (!StringHelper.isEmpty(deleteAnnotation)) {
						ILPNote note = ILPCourseManager.instance().fetchNoteWithKey(deleteAnnotation);
						if (note != null) {
							note.setText(StringUtils.EMPTY);
							ILPCourseManager.instance().makeNoteDeleted(note);
						}
					}
				}
			} catch (Exception e) {
				logger.error("Could not query link with urlString: " + urlString, e);
			}

			// refresh=prevent, in any case, skips the reload; otherwise the current topic is
			// reloaded with force so the deleted link disappears from the page.
			if (parameters.get("refresh", StringUtils.EMPTY).compareToIgnoreCase("prevent") == 0) {
				return false;
			}

			reloadCurrentTopic();
			
			return false;
		}
		else if (prunedUrlString.startsWith("http://showResourceFromLink")){
			String urlStringFragment = StringHelper.extractStringFrom_after_until(prunedUrlString, "http://showResourceFromLink/", "?");
			
			Map params = StringHelper.extractURLParametersFromURL(prunedUrlString);
			
			try {
				ILPLink link = (ILPLink) ILPPersistenceManager.instance().managedObjectFromUrlString(urlStringFragment);
				// The image path taken from the link URL is added to the request parameters before
				// the mediator shows the resource.
				params.put("imagePath", ILPImageAnnotationHelper.extractGeneralImagePath(link.getUrl()));
				ILPViewRegistry.instance().getViewMediator().showResourceFromLink(link, params, getWebView());
			} catch (Exception e) {
				logger.error("Could not query link with urlString: " + urlStringFragment, e);
			}
			return false;
		}
		else if(prunedUrlString.startsWith("http://showMediaFromLink")){
			ILPLink link = null;
			
			try {
				Map params = StringHelper.extractURLParametersFromURL(prunedUrlString);
				// The link is found by its pk parameter. Asset exchange files that are missing
				// locally are downloaded first, but only for non-video, non-audio types and only
				// when the network is available.
				String linkPk = (String) params.get("pk");
				
				link = ILPCourseManager.instance().fetchLinkByPk(linkPk);
				if(link != null) {	
					params.put("imagePath", ILPImageAnnotationHelper.extractGeneralImagePath(link.getUrl()));
					
					if (link != null && link.getLinkType() == ILPLink.LinkType.LINK_TYPE_ASSET_EXCHANGE) {
						if (!ILPAssetExchangeManager.doesAssetExistLocally(link) &&
								!SystemHelper.isVideoFormat(link.getMimeType()) &&
								!SystemHelper.isAudioFormat(link.getMimeType())) {
							boolean networkAvailable = UIDevice.currentDevice().networkAvailable(false);
							if (!networkAvailable) {
								ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.network.notAvailable");

								return false;
							}
							
							ILPAssetExchangeManager.instance().downloadAssetExchangeFileByLinks(Arrays.asList(link)); 
							
						} 						
					}
					
					ILPViewRegistry.instance().getViewMediator().showResourceFromLink(link, params, getWebView());
				}
			} catch (Exception e) {
				logger.error("Could not show media from link: " + link, e);
			}
			return false;
		}
		else if (prunedUrlString.startsWith("http://openAssetExchangeMedia")){
			try {
				Map<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);
				String fileReference = params.get("fileReference");
				// A fileReference parameter is required; without it the request is consumed and
				// only logged.
				if (fileReference == null || fileReference.isEmpty()) {
					logger.error("Could not open asset exchange media, fileReference is null or empty, urlString: " + prunedUrlString);
					return false;
				}

				ILPLink link = ILPCourseManager.instance().fetchLinkByFileReference(fileReference);
				if (link != null && link.getLinkType() == ILPLink.LinkType.LINK_TYPE_ASSET_EXCHANGE) {
					if (!ILPAssetExchangeManager.doesAssetExistLocally(link) &&
							!SystemHelper.isVideoFormat(link.getMimeType()) && 
							!SystemHelper.isAudioFormat(link.getMimeType())) {
					
						boolean networkAvailable = UIDevice.currentDevice().networkAvailable(false);
						if (!networkAvailable) {
							ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.network.notAvailable");
							
							return false;
						}
						
						ILPAssetExchangeManager.instance().downloadAssetExchangeFileByLinks(Arrays.asList(link));
           			} 
				
				}
                
                // After any needed download call, the file at the manager's URL for the link is
                // opened with the system handler.
                ILPBaseRegistry.instance().getResourceHelper().openFileExternally(new File(ILPAssetExchangeManager.instance().getUrl(link)));
			} catch (Exception e) {
				logger.error("Could not open assetExchange media from request: " + prunedUrlString, e);
			}
			return false;
		}
		else if(prunedUrlString.startsWith("http://shareUserTopic")) {
			/* Delay is needed, other request is overwritten and cut off.
			 * Store is necessary, otherwise content of last pressed key will be lost due to paging the topic.
			 */

			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
				
				@Override
				public void run() {
					storeUserTopic();
					
					List<ILPTopic> topics = Arrays.asList(currentTopic);
					// Sharing is prepared for a single-item list holding just the current topic,
					// and the mediator then moves to the prepared transaction.
					ILPSharingManagerV2.instance().prepareTopicsSharing(topics, false);
					
					ILPViewRegistry.instance().getViewMediator().navigateAndRefreshToPrepareTransaction();
				}
			}, 200);
			
			return false;			
		}
		
		else if(prunedUrlString.startsWith("http://navigateToScenarios")){
			ILPViewRegistry.instance().getViewMediator().navigateToScenarios();
			return false;
		}
		else if(prunedUrlString.startsWith("http://playVideoFromUrl")){
			try {
				Map<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);
				// The url parameter is required; a malformed value raises an exception that is
				// logged, and the request is still consumed.
				String urlParam = "url"; 
				String videoUrl = params.get(urlParam);
				if (videoUrl == null || videoUrl.isEmpty()) {
					logger.warn("Could not handle videoUrl, " + urlParam +" param is empty");
					return false;
				}

				URL myURL = new URL(videoUrl); 

				ILPViewRegistry.instance().getViewMediator().playMovie(myURL.toURI(), "Video");
			} catch (Exception e) {
				logger.error("Could not play video from playVideoFromUrl-request", e);
			}
			return false;
		}
		else if (prunedUrlString.startsWith("http://navigation/")){
			// Known targets are Login, LinkAccount, SupportAssistant and names starting with
			// SupportTicket. previousModel and nextModel are caught by earlier branches, and any
			// other target falls through to the navigation handler at the end.
			String target = prunedUrlString.replace("http://navigation/", "");
			if(target != null && target.equals("Login")){
				try {
					NSURLRequest request2 = new NSURLRequest("http://portalV2/detail/loginView");
					ILPViewRegistry.instance().getViewMediator().navigateToPortalExecutingRequest(request2);
				} catch (Exception e) {
					logger.warn("Could not navigate to login page, reason: ", e);
				}
				return false;
			}
			else if(target != null && target.equals("LinkAccount")){
				try {
					NSURLRequest request2 = new NSURLRequest("http://portalV2/linkAccount");
					ILPViewRegistry.instance().getViewMediator().navigateToPortalExecutingRequest(request2);
				} catch (Exception e) {
					logger.warn("Could not navigate to link account page, reason: ", e);
				}
				return false;
			}
			else if(target != null && target.equals("SupportAssistant")){
				// The diagnostic tool is opened from a background thread after 100 ms, not from
				// the UI thread.
				ILPViewRegistry.instance().getViewMediator().runInBackgroundThread_afterDelay(new Runnable() {					
					@Override
					public void run() {
						ILPViewRegistry.instance().getViewMediator().navigateToDiagnosticTool();						
					}
				}, 100);
				return false;
			} 
			else if (target != null && target.startsWith("SupportTicket")){
				ILPViewRegistry.instance().getViewMediator().sendProblemFeedback();				
				return false;
			}
		}
		else if(prunedUrlString.startsWith("http://dashboard")){
			// A new dashboard controller is created for each request, and its answer is returned
			// as this method's result.
			ILPDashboardViewController dashController = new ILPDashboardViewController(getWebView());
			return dashController.webView_shouldStartLoadWithRequest_navigationType_currentIssue(getWebView(), request, navigationType, currentIssue());
		}

		else if(prunedUrlString.startsWith("http://annotation")){
			// The command is the part after the prefix; "loaded", "openDocumentInteraction" and
			// unknown commands do nothing except consume the request.
			String command = StringHelper.extractStringFrom_after(prunedUrlString, "http://annotation/");
			if(command.equals("loaded")){

			} else if(command.equals("openDocument")){
				try {
					ILPResource resource = currentTopic.getResource();
					String rootPath = resource.getRootPath().toString();
					String path = resource.getHref().replace("userData://", StringUtils.EMPTY);
					String completePath = rootPath + path;
					ILPBaseRegistry.instance().getResourceHelper().openFileExternally(new File(completePath));
				} catch (Exception e){
					logger.error("Could not open document", e);
				}

			} else if(command.equals("openDocumentInteraction")) {
				logger.info("not implemented yet");
				
			} else if(command.equals("editUserTopic")) {
				// editUserTopic sends the current topic in its event, while deleteUserTopic below
				// sends an empty map.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("topic", currentTopic);
				
				ILPViewRegistry.instance().getViewMediator().postEvent("editUserTopic", params);
				
				return false;
			} else if(command.equals("deleteUserTopic")) {
				Map<String, Object> params = new HashMap<String, Object>();
				
				ILPViewRegistry.instance().getViewMediator().postEvent("deleteUserTopic", params);
				
				return false;
			} else if(command.equals("shareUserTopic")) {
						storeUserTopic();
						
						List<ILPTopic> topics = Arrays.asList(currentTopic);
						ILPSharingManagerV2.instance().prepareTopicsSharing(topics, false);
						
						ILPViewRegistry.instance().getViewMediator().navigateAndRefreshToPrepareTransaction();
			}

			
			return false;			
		}
		else if(prunedUrlString.startsWith("http://readImageFromClipboard")){
			// Delay is needed, other request is overwritten and cut off.
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {

				public void run() {
					readAndStoreImageFromClipboard();
				}
				
			}, 200);	
			
			return false;			
		}
		else if(prunedUrlString.startsWith("http://uploadAndInsertDraggedImage")){

			// get the data of the dragged file
			Map<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);
			// The data parameter is read now and captured for the delayed upload, because the URL
			// is not kept.
			final String data = params.get("data");

			// Delay is needed, other request is overwritten and cut off.
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
				public void run() {
					uploadAndInsertFile(data);
				}
			}, 200);	

			return false;
		}
		else if(prunedUrlString.startsWith("http://convertBase64StringAndInsertImage")){

			// get the mime type of the image
			Map<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);
			// Only the mime type comes with the request, and convertImageAndInsert is given
			// nothing else. Conversion errors are logged inside the delayed task.
			final String mimeType = params.get("mimeType"); 

			// Delay is needed, other request is overwritten and cut off.
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {

				public void run() {
					try {
						convertImageAndInsert(mimeType);
					} catch (Exception e) {
						logger.error("Could not convert base64 string to file", e);
					}
				}

			}, 200);

			return false;			
		}
		else if(prunedUrlString.startsWith("http://exercises/")) {
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {

				public void run() {
					// Exercise requests go to a fresh navigation handler 200 ms later. The
					// handler's return value is ignored, because the request has already been
					// consumed here.
					ILPViewRegistry.instance().getViewControllerFactory().navigationHandlerWithDelegate(
							ILPEBookDetailViewController.this)
							.webView_shouldStartLoadWithRequest_navigationType_currentIssue(
									webView, 
									request, 
									navigationType, 
									currentIssue());
				}
			}, 200);

			return false;
		}
		else if(prunedUrlString.startsWith("http://messaging") && StringHelper.extractStringFrom_after_until(prunedUrlString, "/messaging/", "?").equals("sendfulltopic")){
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {

				public void run() {
					// The model is stored before sending, so the message holds the latest edits.
					// The closed parameter counts as true only when it equals "1" and defaults to
					// "0".
					storeCurrentModel();

					ExtendedHashMap<String, String> params = StringHelper.extractURLParametersFromURL(prunedUrlString);

					String shId = params.get("domain");
					String domainReference = params.get("alias");
					boolean sentAndClosed = params.get("closed", "0").equals("1");
					String callback = params.get("callback");

					sendMessagingFullTopic(currentTopic, shId, domainReference, sentAndClosed, callback);
				}
			}, 200);

			return false;
		}
		
		// Every request not handled above goes to the navigation handler, with the current topic
		// as context.
		boolean shouldDo = ILPViewRegistry.
				instance().
				getViewControllerFactory().
				navigationHandlerWithDelegate(this).
				webView_shouldStartLoadWithRequest_navigationType_currentTopic(
						getWebView(),
						request,
						navigationType,
						currentTopic);
		
		/**
		 * The user topic is stored when the user navigates away from it.
		 */
		if(shouldDo && currentTopic != null && currentTopic.isUserTopic()) {
			// When the handler lets the web view leave a user topic page served from localhost or
			// about:blank, the user topic is saved first.
			String urlString = getWebView().getUrl();
			if(urlString != null && (urlString.startsWith("http://localhost") || urlString.equals("about:blank"))) {
				storeUserTopic();
			}
		}
		
		return shouldDo;
	}
	
	/**
	 * Turns the message status into a status string: delivered becomes closed or sent depending on
	 * sentAndClosed, waiting becomes queued, and aborted or any other status becomes failed, as
	 * does a messaging exception, which also shows a warning. The page callback then receives it,
	 * for example callback "done" gives "done('<status>')".
	 */
	private void sendMessagingFullTopic(ILPTopic topicToSend, String shId, String domainReference, boolean sentAndClosed, String callback) {
		String status;
		try {
			ILPMessageManager messageManager = ILPMessageManager.getInstance();
			IAMessage.MessageStatus messagingStatus = messageManager.persistAndSendFullTopicMessage(topicToSend, shId, domainReference);
			switch (messagingStatus) {
			case MESSAGE_STATUS_OUTBOUND_DELIVERED:
				status = sentAndClosed ? ILPFullTopicSendStatus.FULLTOPIC_STATUS_CLOSED.getStatusString(): 
					ILPFullTopicSendStatus.FULLTOPIC_STATUS_SEND.getStatusString();
				break;
			case MESSAGE_STATUS_OUTBOUND_WAITING:
				status = ILPFullTopicSendStatus.FULLTOPIC_STATUS_QUEUED.getStatusString();
				break;
			case MESSAGE_STATUS_OUTBOUND_ABORTED:
				ILPFullTopicSendStatus.FULLTOPIC_STATUS_FAILED.getStatusString();				
				status = ILPFullTopicSendStatus.FULLTOPIC_STATUS_FAILED.getStatusString();				
				break;
			default:
				status = ILPFullTopicSendStatus.FULLTOPIC_STATUS_FAILED.getStatusString();
			}
		} catch (ILPMessagingException e) {
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.messaging.error.send.fulltopic");
			status = ILPFullTopicSendStatus.FULLTOPIC_STATUS_FAILED.getStatusString();
		}

		String jsFunction = String.format("%s('%s')", callback, status);
		getWebView().execute(jsFunction);
	}

	private void copyCurrentTopicAndFocusOn(){
		CloseableIterator<ILPLink> iter = null;
		try {
			logger.info("Start copy received sharingTopic: " + currentTopic);
			// Copies the received topic as a new user topic. It gets a new UUID reference, the
			// title followed by today's date in DDMMYYYY form, the same parent, level and order,
			// and a doubled sub order, for example 3 becomes 6.
			ILPTopic copy = new ILPTopic();

			// Create reference.
			copy.setReference(SystemHelper.createUUID());

			// Mark topic as user topic.
			copy.setUserTopic(true);
			copy.setTitle(currentTopic.getTitle() + " " + ConverterUtil.dateNowAsDDMMYYYYString());

			// Copy rest of information.
			copy.setAccessPath(currentTopic.getAccessPath());		
			copy.setTag(currentTopic.getTag());
			copy.setType(currentTopic.getType());
			copy.setTopicDefinition(currentTopic.getTopicDefinition());

			// Adjust tree information.
			copy.setLevel(currentTopic.getLevel());
			copy.setParent(currentTopic.getParent());

			copy.setOrder(currentTopic.getOrder());
			copy.setSubOrder(currentTopic.getSubOrder() * 2);

			// Add topic to issue.
			copy.setIssue(currentTopic.getIssue());

			// handle text part
			ILPResource res = 
					new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);

			// Add created resource.
			res.setIssue(currentTopic.getIssue());
			res.setMediaType(currentTopic.getResource().getMediaType());
			res.setHref(currentTopic.getResource().getHref());


			res.setDataString(currentTopic.getResource().getDataString());

			// try to persist
			ILPPersistenceManager.instance().getResourceDao().create(res);

			// add the created resource to the copy
			copy.setResource(res);

			ILPPersistenceManager.instance().getTopicDao().create(copy);

			// also copy links
			iter = currentTopic.getLinks().closeableIterator();
			// Each link is copied with the new topic, a fresh creation date, and the same type,
			// name and URL.
			while(iter.hasNext()){
				ILPLink link = iter.next();
				ILPLink copyLink = new ILPLink();
				copyLink.setTopic(copy);
				copyLink.setCreationDate(DateTime.now());
				copyLink.setType(link.getTypeCode());
				copyLink.setName(link.getName());
				copyLink.setUrl(link.getUrl());
				ILPPersistenceManager.instance().getLinkDao().create(copyLink);
			}

			reloadTocAndFocusOn(copy);

		} catch(Exception e){
			logger.error("Could not copy current topic and focus on: ", e);
		} finally {
			if(iter != null) {
				// The database iterator is closed in every case, including when the copy fails
				// halfway.
				iter.closeQuietly();
			}
		}
	}

	private void reloadTocAndFocusOn(final ILPTopic topic){
		ILPViewRegistry.instance().getViewMediator().reloadTocAndFocusOn(topic);
	}

	/**
	 * Uploading needs both the network and allowed cloud transfers, and each failed check shows
	 * its own message. On success the issue is touched and the link is inserted into the page.
	 */
	private void userTopicAddFile(final String localStoreItemKey){
		boolean networkAvailable = UIDevice.currentDevice().networkAvailable(false);
		if (!networkAvailable) {
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.network.notAvailable");
			return;
		}

		boolean cloudTransfersAllowed = ILPBookRegistry.instance().getCloudService().isAllowCloudTransfers();
		if(!cloudTransfersAllowed) {
			ILPBaseRegistry.instance().getViewHelper().alertWarning("message.cloud.not.connected");
			return;
		}

		ILPAssetExchangeManager.instance().pickAndUploadAssetExchangeFile(currentIssue(),
                currentTopic,
                localStoreItemKey,
                new ILPAssetExchangeManager.FileUploadCallback() {
                    @Override
                    public void onSuccess(ILPLink link) {
                        try {
                            ILPCourseManager.instance().touchIssue(currentIssue());
                        } catch (Exception e) {
                            logger.error("Could not touch issue after link was added, link: " + link, e);
                        }
                        addLinkAsMedia(localStoreItemKey, link);
                    }
                });
	}

	private void addLinkAsMedia(String localStoreItemKey, final ILPLink link) {

		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override
			public void run() {
				// Calls ILP_MediaAddedAsLink with six quoted arguments; only the display name is
				// escaped for ECMAScript, and the other values are put in as they are.
				getWebView().execute(
                        String.format(Locale.ENGLISH, "ILP_MediaAddedAsLink('%s', '%s', '%s', '%s', '%s', '%s')",
								localStoreItemKey,
								link.getAssetExchangeUrl(),
								link.getMimeType(),
								StringEscapeUtils.escapeEcmaScript(link.getDisplayName()),
								String.valueOf(link.getPk()),
								link.getPreviewImage()));
				
			}
		});

	}

	private void userTopicDownloadAssetExchangeFiles(ExtendedHashMap<String, String> params) {
		// The network check here shows the "linked failed" message instead of the plain "network
		// not available" message.
		boolean networkAvailable = UIDevice.currentDevice().networkAvailable(false);
		if (!networkAvailable) {
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.cloud.linked.failed");
			return;
		}

		List<String> assetExchangeReferences = params.values().stream().collect(Collectors.toList());
		ILPAssetExchangeManager.instance().downloadAssetExchangeFileByFileReferences(assetExchangeReferences);
	}

	
	@Override
	public void webViewNavigationHandler_requestedLoadImage(ILPWebViewNavigationHandler handler,
			UIImage image, 
			String originalUrlString, 
			Boolean annotate,
			String imageAnnotationDirectType) {
		// With no explicit value, annotation follows the configuration key
		// "ILPView.image.annotation" (default false), and the direct type falls back to the
		// default code.
		if (annotate == null) {
			annotate = ApplicationConfig.instance().getBoolean("ILPView.image.annotation", false);
		}
		
		if (imageAnnotationDirectType == null) {
			imageAnnotationDirectType = ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.IMAGE_ANNOTATION_DIRECT_DEFAULT.getCode();
		}
		
		// The issue property "supressImageAnnotations" turns off every image display requested
		// through this path.
		boolean suppressImageAnnotations = currentTopic.getIssue().propertyBooleanWithName_defaultValue("supressImageAnnotations", false);
		if (suppressImageAnnotations){
			// Image annotations are suppressed for this issue
			return;
		}
		
		// The title joins the issue and topic titles with an en dash, for example "Math –
		// Fractions".
		String title = currentTopic.getIssue().getTitle() + " \u2013 " + currentTopic.getTitle();
		
		// In silent mode the image is shown without annotation options or topic context.
		if(isSilentModus()) {
			ILPViewRegistry.instance().getViewMediator().showPictureFromImage(image, title);
		} else {
			ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType direct = ILPAbstractImageAnnotationStrategy.ImageAnnotationDirectType.get(imageAnnotationDirectType);
			ILPViewRegistry.instance().getViewMediator().showPictureFromImage(image, title, originalUrlString, currentTopic, annotate, direct);
		}
	}
	

	@Override
	public void webViewNavigationHandler_requestedLoadTopic_aname_searchItem(
			ILPWebViewNavigationHandler handler,
			final ILPTopic topic, 
			final String aref,
			final ILPSearchItem searchItem) {
		// The target topic is refreshed right away. The load request runs 200 ms later and passes
		// currentTopic as it is at that time, as the topic being left.
		final ILPViewMediator viewMediator = ILPViewRegistry.instance().getViewMediator();
		
		ILPPersistenceManager.instance().refreshTopic(topic);
		
		// Wait for 200ms to prevent freezing.
		ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
					public void run() {
						viewMediator.requestLoadTopic(currentTopic, topic, aref, searchItem);
					}
				}, 200);
	}
	
	@Override
	public void webViewNavigationHandler_requestedOpenPopupWithTopic(
			ILPWebViewNavigationHandler handler, 
			ILPTopic topic){
		getViewDelegate().openPopupWithTopic(topic);
	}

	@Override
	public void webViewNavigationHandler_requestedAddUserTopicAfter_title_parameterMap(
			ILPTopic topic,
			String title,
			ExtendedHashMap<String, String> parameterMap){
		// The addUserTopic event carries the issue, the parent topic, the title and the raw
		// parameters under these keys.
		Map<String, Object> map = new HashMap<>();
		map.put("issue", currentIssue());
		map.put("parentTopic", topic);
		map.put("title", title);
		map.put("parameterMap", parameterMap);
		
		ILPViewRegistry.instance().getViewMediator().postEvent("addUserTopic", map);

	}

	@Override
	public void webViewNavigationHandler_requestedStoreCurrentModel(
			ILPWebViewNavigationHandler handler) {
		storeCurrentModel();
	}
	
	/**
	 * Finishing work after a page has loaded. The topic parameter is used only in the log message,
	 * and the finally block always re-enables the TOC, even when no topic is set or a step fails.
	 */
	public void webViewDidFinishLoad(UIWebView webView, ILPTopic topic) throws SystemException {
		super.webViewDidFinishLoad(webView);
		
		try{
			if (currentTopic != null){
				// Double-click image actions are added only to static and editable HTML topics and
				// only while the course property "imageActions" (default true) allows them.
				// Whether SVG images are included is an inherited issue property, also true by
				// default.
				if((currentTopic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML ||
					   currentTopic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML
					) 
					&& currentTopic.getIssue().getCourse().propertyBooleanWithName_defaultValue("imageActions", true)){
				
					boolean isFixedLayout = isFixedLayout();

					// check whether image actions are also enabled on svg images
					boolean imageActionInSVG = ILPBookHelper.hasPropertyInherited_forIssue("imageActionInSVG", currentTopic.getIssue(), true);
					getWebView().installDoubleClickEventOnImages(isFixedLayout, imageActionInSVG);
				}

				if (ILPSettingsHelper.instance().isChromium()) {
					getWebView().installContextMenuHandlerOnBody();
				}

				// typeset mathml
				startMathJax();

				boolean isAndroid = SystemHelper.isAndroidSystem();
				if (!isAndroid) {
					getWebView().enableLogger(true);
				}

				getAdditionalViewController().webViewDidFinishLoad(webView);
				
				// Scrolling happens before the flag is reset, so a suppressed heading scroll
				// applies to this load only.
				scrollToPosition();
				this.disableScrollToHeading = false;

				invokePopulateWebView();	
				
				boolean userChangedZoomLevel = ILPSettingsHelper.instance().isUserZoomLevelSet(currentIssue().getCourse());
				
				// Fixed layout pages get a computed zoom only when the user has not chosen one.
				// Android waits 200 ms, and other systems run on the next UI turn.
				if (isFixedLayout() && !userChangedZoomLevel){
					int miliseconds = SystemHelper.isAndroidSystem() ? 200 : 0;
					ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
						
						public void run() {
							adjustInitialZoomScale();
						}
					}, miliseconds);		
				}				
			
				if (!isFixedLayout()) {
					// Reflowable pages refresh annotation sizes after 300 ms, or 400 ms on
					// Android, except in silent mode. isFixedLayout is checked again at run time
					// because currentTopic may have changed during the delay.
					int miliseconds = SystemHelper.isAndroidSystem() ? 400 : 300;
					ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable(){
						public void run() {
							if(!isSilentModus()) {								
								boolean isFixedLayout = isFixedLayout();
								
								if(!isFixedLayout){
									getWebView().refreshAllAnnotationElementSizes(isFixedLayout);
								}
							}
						}
					}, miliseconds);
				}
				
				// A topic already open in an external window is covered with a freeze overlay and
				// a message.
				if (isExternalWindowOpen()) {
					getWebView().showOverlayFreeze(LocalizedString.getInstance().lookup(
							"message.freeze.topic.already.open"));
				}
			}

		} catch (Exception e){
			logger.error("Could not finish load topic: " + topic, e);
		} finally {
			enableMasterToc();
		}
	}

	private void takePictureWithQuestionReference(String questionReference) {		
		delegate.takePicture(questionReference);
	}

	private void pickPictureWithQuestionReference(String questionReference) {
		delegate.pickPictureUsingCallback(this, questionReference);
	}

	/**
	 * Create a link between the selected topic and the newly added image.
	 * 
	 *
	 * @param sourcePath Path to the source of the file.
	 * @param title The title of the newly created link.
	 * @param isRecursive Whether the current topic should be reloaded afterwards.
	 * @param copyImage
	 * @return the created link, otherwise null
	 */
	@Override
	public ILPLink createImageLink(String sourcePath, String title, boolean isRecursive, boolean copyImage) {
		// Returns null for a null sourcePath or when any step fails. Otherwise the file is copied
		// into user data, the link gets that URL, the topic and link are updated, the issue is
		// touched, and the topic is reloaded when isRecursive is true.
		if (sourcePath != null) {
			try {
				// Create link object & save it.
				ILPLink link = ILPCourseManager.instance().createLink(
						ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL, 
						"");

				link.setTopic(currentTopic);

				String url = ILPViewRegistry.instance().getViewMediator().copyResourceToUserData(sourcePath, currentIssue(), currentTopic.getResource(), copyImage);
				link.setUrl(url);

				link.setCreationDate(new Date());

				currentTopic.setLastUpdate(new Date());
				ILPPersistenceManager.instance().getTopicDao().update(currentTopic);
				ILPPersistenceManager.instance().getLinkDao().update(link);

				ILPCourseManager.instance().touchIssue(currentIssue());

				if (isRecursive){
					reloadCurrentTopic();
				}

				return link;

			} catch (Exception e) {
				logger.warn("Could not create link for topic: " + currentTopic + ". " + e.getMessage() + ", cause: " + e.getCause());
				return null;
			}
		}
		return null; 
	}

	private void adjustInitialZoomScale() {
		// Calculate the optimal zoom factor from the browsing size values.
		ILPBrowsingSize browsingSize = new ILPBrowsingSize(getWebView());
			
		// The zoom is set only when every browsing size value could be measured. The settings
		// helper computes it from the window, scroll, body and page widths for the course.
		if (browsingSize.areValuesComplete(true)){

			float optimalZoomLevel = 
					ILPSettingsHelper.instance().optimalZoomLevel(
							currentIssue().getCourse(), 
							browsingSize.getWindowWidth(), 
							browsingSize.getScrollWidth(), 
							browsingSize.getBodyWidth(), 
							browsingSize.getPageWidth());

			getWebView().setZoom(optimalZoomLevel);

		} else {
			logger.warn("Could not set zoom, missing browsing size values.");
		}
	}


	@Override
	protected void populateWebViewWithEditableFields(boolean isSilentModus) {
		// Runs only for courses with the "editableFields" property. Each note becomes a JSON
		// object with its key, its text escaped for JavaScript, isSilentMode as 1 or 0, and the
		// topic pk.
		if (currentIssue() != null 
				&& currentIssue().getCourse().propertyBooleanWithName_defaultValue("editableFields", false)){
			try {
				List<ILPNote> notes = ILPCourseManager.instance().fetchAllNotesFromTopic_type(
						currentTopic, 
						ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD);

				JSONArray jsonArray = new JSONArray();

				for (ILPNote note : notes) {
					JSONObject jsonNote = new JSONObject();
					jsonNote.put("key", note.getKey());
					
					String text = "";
					if(note.getText() != null){
						text = StringHelper.prepareStringForJavaScriptExecution(note.getText());
					}
					
					jsonNote.put("text", text);
					final int isSilentMode = isSilentModus ? 1 : 0;
					jsonNote.put("isSilentMode", isSilentMode);
					jsonNote.put("topicPk", currentTopic.getPk());
					jsonArray.put(jsonNote);
				}

				String jsonString = jsonArray.toString();

				// Escape the escaped '"' characters once more for the javascript call.
				jsonString = jsonString.replace("\\\"", "\\\\\"");

				getWebView().fillEditableFieldsWithJson(jsonString);
				
				// show editable fields as input fields for android
				if (SystemHelper.isAndroidSystem() && !notes.isEmpty()){
					// Android needs the fields hidden and shown again to display them as inputs,
					// but only when at least one note exists.
					getWebView().hideAndShowTheEditableFields();
				}

			} catch (Exception e) {
				logger.error(ExceptionFormatter.formatMultiLine("Could not populate editable fields", e));
			}
		}
	}
	
	
	/**
	 * Overriding for ILPEBookDetailViewController
	 */
	@Override
	public void scrollToPosition(){
		// After the superclass scroll, the topic's anchor is targeted unless
		// disableScrollToHeading is set. A topic must be loaded, because currentTopic is read
		// without a null check.
		super.scrollToPosition();
		if (StringUtils.isNotEmpty(currentTopic.getAref()) && !this.disableScrollToHeading){
			getWebView().positionAtElementWithId(currentTopic.getAref());
		}
	}

	public void removeSearchResultsInWebView() {
		getWebView().removeAllHighlights();
	}
	
	/**
	 * 
	 * @param jsonString JSON with a "header" object containing the "topic-pk" and a "data" object
	 * mapping the keys of the editable fields to their texts.
	 * @throws JSONException 
	 * @throws PersistenceException 
	 */
	public void storeSingleEditableField (String jsonString) throws PersistenceException, JSONException, SQLException {
		// Stores fields sent by the page, only for static HTML topics in courses with
		// "editableFields". Unlike storeAllEditableFields, this does not run in a transaction, so
		// notes stored before a failure stay stored.
		if (currentTopic == null) {
			return;
		}

		boolean valid = false;
		if (currentTopic != null &&
				currentTopic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML &&
				currentTopic.getIssue().getCourse().propertyBooleanWithName_defaultValue("editableFields", false)) {
			valid = true;
		}

		if (!valid) {
			return;
		}

		if (jsonString != null) {
			
			ILPCourseManager courseManager = ILPCourseManager.instance();
			ILPTopic topic = currentTopic;
			
			JSONObject json = new JSONObject(jsonString);
			JSONObject header = json.getJSONObject("header");
			JSONObject data = json.getJSONObject("data");
			
			// A missing or non-numeric "topic-pk" becomes -1 and keeps the current topic. A
			// different pk with at least one data key, such as "42", stores into topic 42, and an
			// unknown pk stores nothing.
			int pagePk = ConverterUtil.convertDecimalStringToInteger_defaultValue(header.optString("topic-pk", null), -1);
			if (pagePk >= 0 && topic.getPk() != pagePk && data.keys().hasNext()) {
				topic = courseManager.fetchTopicWithPk(pagePk);
				logger.warn("Got editableFields that do not belong to this currentTopic: " + currentTopic + ", storing in other topic got by pk: " + topic);
				if (topic == null){
					return;
				}
			}

			Iterator<String> iter = data.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String text = data.getString(key);

				
				// fetch or create note for the topic
				ILPNote.NoteType type = ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD;
				// The note for each key is fetched or created. The key decides the content type:
				// "editableCheckbox" gives checkbox, "editableTextEntry" or "editableDiv" gives
				// text entry, and other keys keep their previous type.
				ILPNote note = courseManager.fetchNoteFromTopic_key(topic, key);
				if (note == null) {
					note = courseManager.createNoteForTopic_accessPath_type_key_contentType(topic, null, type, key, null, null);
					note.setDate(new Date());
				}

				note.setText(text);
				note.setLastUpdate(new Date());

				// update the content type
				if (key.contains("editableCheckbox")) {
					note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_CHECKBOX);
				} else if (key.contains("editableTextEntry") || key.contains("editableDiv")) {
					note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_TEXT_ENTRY);
				}

				// update the note with the new information
				ILPPersistenceManager.instance().getNoteDao().update(note);

				ILPCourseManager.instance().touchIssue(note.getIssue());

				logger.info("Successfully stored single editable field with key: " + key + " and text: " + text);
			}
		} else {
			logger.warn("Did not store editable field, jsonString is empty");
		}
		
	}
	
	/**
	 * Collects every element with class editableField from the page as JSON and stores all of it
	 * in one transaction, for static HTML topics in courses with "editableFields".
	 */
	public void storeAllEditableFields() {
		if (currentTopic == null) {
			return;
		}

		boolean valid = false;
		if (currentTopic != null &&
				currentTopic.getTopicType() == ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML &&
				currentTopic.getIssue().getCourse().propertyBooleanWithName_defaultValue("editableFields", false)) {
			valid = true;
		}

		if (!valid) {
			return;
		}

		String jsonString = getWebView().contentOfElementsWithClass("editableField");

		try {
			// Synchronizing on the shared connection source keeps other code synchronized on it
			// from interleaving. An exception thrown inside makes ORMLite roll back the whole
			// batch, and an SQLException is logged below.
			synchronized(ILPPersistenceManager.instance().getConnectionSource()){
				TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(),  
						new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							ILPCourseManager courseManager = ILPCourseManager.instance();
							ILPTopic topic = currentTopic;

							// JSON of three characters or fewer, such as "{}", is treated as
							// having no fields.
							if (jsonString != null && jsonString.length() > 3) {

								JSONObject json = new JSONObject(jsonString);
								JSONObject header = json.getJSONObject("header");
								JSONObject data = json.getJSONObject("data");

								int pagePk = ConverterUtil.convertDecimalStringToInteger_defaultValue(header.optString("topic-pk", null), -1);
								if (pagePk >= 0 && topic.getPk() != pagePk && data.keys().hasNext()) {
									topic = courseManager.fetchTopicWithPk(pagePk);
									logger.warn("Got editableFields that do not belong to this currentTopic: " + currentTopic + ", storing in other topic got by pk: " + topic);
									if (topic == null){
										return null;
									}
								}

								Iterator<String> iter = data.keys();
								int keysCount = 0;
								int charCount = 0;
								while (iter.hasNext()) {
									String key = iter.next();
									String text = data.getString(key);

									// Empty text or a lone "<br>" is stored as an empty string, so
									// a cleared field does not keep an editor line break.
									if (StringHelper.isEmpty(text) || text.equalsIgnoreCase("<br>")) {
										text = "";
									}
									
									// fetch or create note for the topic
									ILPNote.NoteType type = ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD;
									ILPNote note = courseManager.fetchNoteFromTopic_key(topic, key);
									if (note == null) {
										note = courseManager.createNoteForTopic_accessPath_type_key_contentType(topic, null, type, key, null, null);
										note.setDate(new Date());
									}

									note.setText(text);
									note.setLastUpdate(new Date());

									// update the content type
									if (key.contains("editableCheckbox")) {
										note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_CHECKBOX);
									} else if (key.contains("editableTextEntry") || key.contains("editableDiv")) {
										note.setContentTypeEnum(ILPNote.ContentType.CONTENT_TYPE_EDITABLE_TEXT_ENTRY);
									}

									// update the note with the new information
									ILPPersistenceManager.instance().getNoteDao().update(note);

									ILPCourseManager.instance().touchIssue(note.getIssue());
									// The counts only feed the summary log line.
									keysCount++;
									charCount += text.length();
								}
								
								logger.info("Updated " + keysCount + " editable fields with total size: " + charCount + " chars in topic: " + topic);
							}

						} catch (Exception e) {
							logger.error("Could not store notes of topic: "+ currentTopic, e);
							throw e;
						}
						return null;
					}
				});
			}
		} catch (SQLException e) {
			logger.error("Could not store notes of topic: "+ this.currentTopic, e);
		}
	}
	
	/**
	 * Only topics the user may access are recorded, together with the current scroll position, and
	 * only while the web view exists and is not disposed.
	 */
	private void addToHistory(ILPTopic topic) {
		ILPAuthorizationManager authorizationManager = ILPBookRegistry.instance().authorizationManager();		
		if(topic != null && authorizationManager.canAccessTopic(topic) && getWebView() != null && !getWebView().isDisposed()) {
			Integer scrollPosition = getWebView().scrollPosition();
			pageNavigationController.addToHistory_scrollPosition(topic, scrollPosition);
		}
	}

	public void navigatePreviousAccessedTopic(){
		// Cursor moved to next position, save current position in history.
		pageNavigationController.clearNavigateBackFlag();
		addToHistory(currentTopic);

		pageNavigationController.navigatePreviousTopic();
	}
	
	public void navigateNextAccessedTopic(){
		// Cursor moved to next position, save current position in history.
		pageNavigationController.clearNavigateBackFlag();
		addToHistory(currentTopic);
		
		pageNavigationController.navigateNextTopic();
	}
	
	public ILPPageNavigationViewController getPageNavigationController() {
		return pageNavigationController;
	}

	public void setPageNavigationController(
			ILPPageNavigationViewController pageNavigationController) {
		this.pageNavigationController = pageNavigationController;
	}
	
	protected void loadNextModel(){
		// Moves to the topic whose order is one higher in the same issue; for example, order 7
		// fetches order 8. A gap in the orders or a persistence error, which is logged, leaves the
		// page unchanged.
		int currentTopicOrder = currentTopic.getOrder();
		
		ILPTopic model = null;
		try {
			model = ILPCourseManager
					.instance()
					.fetchFirstTopicWithOrder_issue(new Integer(currentTopicOrder + 1), currentTopic.getIssue());
		} catch (PersistenceException e) {
			String logMessage = 
					String.format(
							Locale.ENGLISH,
							"Can't fetchTopicWithOrder. Exception: %s", 
							e.getMessage());
			logger.error(logMessage);
		}
		
		if (model != null){
			// Load next topic and synch the TOC to show, which model is selected.
			getViewDelegate().loadTopicAndSynchToc(model);
		}
	}
	
	protected void loadPreviousModel(){
		// Same as loadNextModel but with order minus one; for example, order 7 fetches order 6.
		int currentTopicOrder = currentTopic.getOrder();
		
		ILPTopic model = null;
		try {
			model = ILPCourseManager
					.instance()
					.fetchFirstTopicWithOrder_issue(new Integer(currentTopicOrder - 1), currentTopic.getIssue());
		} catch (PersistenceException e) {
			String logMessage = 
					String.format(
							Locale.ENGLISH,
							"Can't fetchTopicWithOrder. Exception: %s", 
							e.getMessage());
			logger.error(logMessage);
		}
		if (model != null){
			// Load previous topic and synch the TOC to show, which model is selected.
			getViewDelegate().loadTopicAndSynchToc(model);
		}
	}

	/**
	 * Called when toggleAssociate-button in toolbar of scenario prolog/epilog is pressed.
	 * Tries to navigate to associate topic. If no associate topic is found, a notice is displayed.
	 */
	public void toggleAssociate() {
		if (currentTopic == null) {
			return;
		}

		try {
			// With an associate course, the issue with the same issue id is looked up in that
			// course, and the topic is matched by title, access path and tag. If that fails, a
			// notice is shown and the first topic with the same order is tried, keeping the
			// vertical scroll position.
			ILPCourseDef associateCourse = ILPBookHelper.associateCourseForCourse(currentTopic.getIssue().getCourse());
			if (associateCourse != null) {
				ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(
						this.currentTopic.getIssue().getIssueId(),
						associateCourse.getCourseId(),
						associateCourse.getReference());

				if (issue == null) {
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.associate.topic.not.found");
					return;
				}

				ILPTopic associateTopic = ILPCourseManager.instance().fetchTopicWithTitle_accessPath_tag_userTopic_issue(
								this.currentTopic.getTitle(),
								this.currentTopic.getAccessPath(),
								this.currentTopic.getTag(),
								null,
								issue);

				if (associateTopic == null) {
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.associate.topic.not.found");
					associateTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(
							this.currentTopic.getOrder(),
							issue);
				}

				if (associateTopic != null) {

					int scrollPosition = getWebView().scrollPositionY();
					// The current model is stored before navigating, so edits on the topic being
					// left are kept.
					storeCurrentModel();

					ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(associateTopic, null, scrollPosition, null, null);
				} else {
					ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.associate.topic.not.found");
				}

			} else {
				// try for local associate

				ILPIssueDef issue = ILPBookHelper.associateIssueForIssue(this.currentTopic.getIssue());
				if (issue != null) {
					ILPTopic associateTopic = ILPCourseManager.instance().fetchTopicWithTitle_accessPath_tag_userTopic_issue(
							this.currentTopic.getTitle(),
							this.currentTopic.getAccessPath(),
							this.currentTopic.getTag(),
							null,
							issue);
					if (associateTopic != null) {
						storeCurrentModel();
						ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(associateTopic, null, 0, null, null);
					} else {
						ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.associate.topic.not.found");
					}
					
					
				} else {
					logger.error("Wrong configuration of property associateIssueId. Issue not found");
				}
			}

		} catch (Exception e) {
			logger.error("Could not toggle associate", e);
		}
	}

	@Override
	public boolean hasEditableFields(){
		// False when no topic is loaded; otherwise the course setting decides.
		return (this.currentTopic != null) ? this.currentTopic.getIssue().getCourse().hasEditableFields() : false;
	}
	
	@Override
	public boolean isFixedLayout(){
		// User topics are never fixed layout, even in fixed layout courses, and no topic means
		// false.
		return (this.currentTopic != null) 
				? this.currentTopic.getIssue().getCourse().isFixedLayout() && !this.currentTopic.isUserTopic()
						: false;
	}
	
	private boolean hasActiveMediaWidgets(){
		try {
			// The issue property "mediaWidgets" decides. Any exception while reading it counts as
			// false.
			return (this.currentTopic != null) ? this.currentTopic.getIssue().propertyBooleanWithName_defaultValue("mediaWidgets", false) : false;
		} catch (Exception e) {
			logger.error("Could not check if currentTopic has mediaWidgets active. currentTopic: " + currentTopic, e);
			return false;
		}
	}
	
	private void initializeMediaWidgets(){
		try {
			// The try covers only the scheduling; the script runs 200 ms later on the UI thread.
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable(){

				@Override
				public void run() {
					getWebView().execute("initMediaWidgets();");
				}
				
			}, 200);
			

		} catch (Exception e) {
			logger.error("Could not initialize mediaWidgets", e);
		}
	}

	public void windowResized(){
		if (getWebView() != null && !getWebView().isDisposed()) {
			// When the user has set a zoom on a fixed layout page, a new standard zoom is computed
			// for the new width and saved as the course zoom. Annotation sizes are refreshed on
			// every resize while the web view is alive.
			if (isFixedLayout() && ILPSettingsHelper.instance().isUserZoomLevelSet(currentIssue().getCourse())){
				int width = (int) getWebView().getSize().width;
				float standardZoom = ILPSettingsHelper.instance().zoomLevel(currentIssue().getCourse(), width);
				ILPSettingsHelper.instance().setZoomLevel(standardZoom, currentIssue().getCourse());
				getWebView().setZoom(standardZoom);
			}
			// refresh the sizes of the annotation elements
			getWebView().refreshAllAnnotationElementSizes(isFixedLayout());
		}
	}

	public void navigateToTopic() {
		// Selects the current topic in the TOC through the view mediator, without loading it
		// again.
		ILPViewRegistry.instance().getViewMediator().selectTopicInTOC(currentTopic, false, null, null);
	}

	@Override
	protected String getModelTitle() {
		return currentTopic.getTitle();
	}
	
	public boolean isDisableScrollToHeading() {
		return disableScrollToHeading;
	}

	public void setDisableScrollToHeading(boolean disableScrollToHeading) {
		this.disableScrollToHeading = disableScrollToHeading;
	}

	@Override
	protected List<ILPNote> notesFromModelAndType(ILPNote.NoteType noteType) {
		// Returns an empty list when fetching fails, while the next two note queries return null
		// on failure, so their callers must handle null.
		List<ILPNote> notes = new ArrayList<ILPNote>();
		
		try {
			notes = ILPCourseManager.instance().fetchAllNotesFromTopic_type(
					currentTopic, 
					noteType);
		} catch (Exception e) {
			logger.error("Could not fetch note from topic " + currentTopic.getTitle() + ", reason: " + e);
		}
		
		return notes;
	}
	
	@Override
	protected ILPNote noteFromModelAndKey(String key) {
		ILPNote note = null;
		
		try {
			
			note = ILPCourseManager.instance().fetchNoteFromTopic_key(
					currentTopic, 
					key);
		} catch (Exception e) {   			
			logger.error("Could not fetch note ");
		}
		
		return note;
	}
	
	@Override
	protected List<ILPNote> notesFromModelAccessPathAndType(String accessPath, ILPNote.NoteType noteType) {
		// Returns null when the fetch fails; only a short message is logged.
		List<ILPNote> notes = null;
		
		try {
			notes = ILPCourseManager.instance().fetchNotesFromTopic_accessPath_type(
					currentTopic, 
					accessPath,
					noteType);
		} catch (Exception e) {   			
			logger.error("Could not fetch note ");
		}
		
		return notes;
	}
	
	@Override
	protected List<ILPNote> notesFromModelTypeSortBy(ILPNote.NoteType noteType,	String sortBy) {
		// Returns null when the fetch fails, as notesFromModelAccessPathAndType does.
		List<ILPNote> notes = null;
		
		try {
			notes = ILPCourseManager.instance().fetchAllNotesFromTopic_type_sortBy(
					currentTopic, 
					noteType,
					sortBy);
		} catch (Exception e) {   			
			logger.error("Could not fetch note ");
		}
		
		return notes;
	}
	
	public ILPTopic getCurrentTopic() {
		return currentTopic;
	}
	
	@Override
	public ILPEbookManagementStrategy getManagementStrategy() {
		// The strategy is created on first use and kept in the superclass, so later calls return
		// the same instance.
		if (super.getManagementStrategy() == null) {
			super.setManagementStrategy(new ILPEbookManagementStrategy());
		}
		return (ILPEbookManagementStrategy) super.getManagementStrategy();
	}

	@Override
	public void webViewNavigationHandler_requestExecuteScriptWS(String methodName, String params) {
		// The script call is passed through to the view delegate unchanged.
		getViewDelegate().callJSFunction(methodName, params);
	}
	
	@Override
	public Integer getCurrentModelPk() {
		// Requires a loaded topic, because currentTopic is read without a null check.
		return currentTopic.getPk();
	}
	
	@Override
	public Integer getModelPkFromBody() throws SystemException {
		// Reads the data-topic-pk attribute written by getModelSpecificDataAttributes. If the
		// attribute is missing, Integer.valueOf throws NumberFormatException, which
		// storeLocalStoreItems catches.
		Integer modelPk = Integer.valueOf((String) getWebView().evaluate("return document.querySelector('body').dataset.topicPk"));
		return modelPk;
	}
	
	@Override
	public boolean isExerciseLayout() {
		// This controller shows topics, never exercises, so this is always false while
		// isTopicLayout is always true.
		return false;
	}
	
	@Override
	public boolean isTopicLayout() {
		return true;
	}
	
	/**
	 * The view delegate handles actions from the book view controller.
	 */
	public static interface EBookDetailViewControllerDelegate 
	extends ILPAbstractDetailViewController.ILPAbstractDetailViewControllerDelegate{

		public void loadCurrentTopic(boolean disableCache);

		public void configurePageHistoryToolItems();

		public void synchToc(ILPTopic topic);

		/**
		 * Called by loadNextModel and loadPreviousModel to load a neighbouring topic and select it
		 * in the TOC.
		 */
		public void loadTopicAndSynchToc(ILPTopic model);

		public void annotateWebViewWithNoteAtTouchPoint(CGPoint point);
		
		@Override
		public void configureBookmarkToolItem();

		/**
		 * Called when the navigation handler asks for a topic in a popup; the delegate must be
		 * set.
		 */
		public void openPopupWithTopic(ILPTopic topic);
		
	}

	
}
