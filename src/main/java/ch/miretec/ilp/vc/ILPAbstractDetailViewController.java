/*
 * Prepares and drives the web view that shows one topic or exercise page, and keeps the user's
 * annotations on that page in step with the note store. Before a page loads, subclasses pass its
 * HTML through the add and modify helpers here, which add MathML, MathJax, style, body classes,
 * scripts, a context menu and configured regex rewrites. After loading, invokePopulateWebView
 * redraws highlights, image annotations and post-its and then moves the view to a pending target
 * such as a search hit, anchor, note key, scroll offset or image. Actions coming from the web view
 * or menus create, move, resize or delete ILPNote rows through the note DAO, recompute node
 * indexes, touch the issue for syncing and post mediator events such as noteUpdated. Subclasses
 * supply the current model, issue, layout flags and note queries, and several web view calls are
 * scheduled on the UI thread, some after a short delay.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILPSessionStorage;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.ex.SystemException;
import ch.miretec.ilp.base.fo.CGPoint;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DateHelper;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.ILPSessionContext;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.cl.ILPCloudHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.search.ILPAnnotationPresentationStyle;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.co.ILPViewTypes;
import ch.miretec.ilp.vc.exs.ILPAbstractExerciseStrategy;
import ch.miretec.ilp.vc.img.ILPImageAnnotationHelper;
import ch.miretec.ilp.vc.portalv2.ILPPortalV2HTMLBuilder;
import ch.miretec.ilp.vc.scenario.ILPAdditionalScenarioViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageState;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageTarget;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessageCommand;
import ch.miretec.ilp.view.ILPHTMLHelper;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

/**
 * Abstract base of the detail view controllers; it is also the box message handler, keeping
 * messages in preparedBoxMessageList until the page builder or caller consumes or clears them.
 */
public abstract class ILPAbstractDetailViewController extends ILPBaseWebViewNavigationHandler implements ILPWebV2BoxMessage.WebV2BoxMessageHandler {

	public ILPAbstractDetailViewController() {
		super();
	}
	
	/**
	 * Hands the search-capable web view to the navigation handler base, which getWebView later
	 * returns.
	 */
	public ILPAbstractDetailViewController(UIWebViewSearchWeb webView) {
		super(webView);
	}

	/**
	 * Callbacks into the hosting view: toolbar items, placement cursor, context menu switch and
	 * the picture pick, take and populate actions that the HTML toolbars here trigger through
	 * JavaScript.
	 */
	public interface ILPAbstractDetailViewControllerDelegate extends BrowserViewControllerDelegate {
		void configurePostitToolItem();
		void configureBookmarkToolItem();
		boolean isFilterDisplayed();
		void updatePlacementCursor();
		void enableContextMenu(boolean enable);
		void pickPictureUsingCallback(ILPAbstractDetailViewController viewController, String questionReference);
		void pickPictureAndPopulate(ILPAbstractDetailViewController viewController, String questionReference);
		void addAdditionalCommandToolItem(String text, UIImage image, String selectedText, String unselectedText, String command);
		void removeAdditionalCommandToolItem(String command);
		void takePicture(String questionReference);
		void populatePicture(ILPAbstractDetailViewController viewController, String questionReference, File importedFile, boolean deleteAfterImport);
	}

	/**
	 * Base callbacks shared with plain browser views; this class only uses
	 * displayAnnotationPopoverViewForNote from them, reaching it through getViewDelegate.
	 */
	public interface BrowserViewControllerDelegate {
		void callJSFunction(String functionName, String parameters);
		Object changeBrowserType(String browserType);
		void changeDelegateSize();
		boolean close();
		void disableToolbar();
		void displayAnnotationPopoverViewForNote(ILPNote note, boolean editMode);
		void enableToolbar();
		String getBrowserId();
		boolean isSocketConnectionOpen();
		void willStartLoadingPage();
	}
	
	private static ILogger logger = ILPLogManager.getLogger(ILPAbstractDetailViewController.class);

	// View constants
	private static final float kNoteFixedLayoutReferenceFontSize = 8.0f;
	/**
	 * Unzoomed width of a post-it pin in fixed layout; callers divide it by the course property
	 * zoomScale, so zoomScale 1.5 gives a pin width of 10.0.
	 */
	private static final float kNoteFixedLayoutWidth = 15.0f;
	
	/**
	 * Set by initializeViewController; the context menu, picture and clipboard paths use this
	 * field directly, while note popovers go through getViewDelegate.
	 */
	protected ILPAbstractDetailViewControllerDelegate delegate;
	
	// Common
	protected Boolean openPostit;
	/**
	 * Navigation target set by positionAtNote for side notes; showSearchItems scrolls to the
	 * element with this id and clearSearchItems leaves it untouched.
	 */
	private String postitKey;
	/**
	 * Navigation target set by positionAtNote for highlights; showSearchItems positions at the
	 * marker with this key if no higher-priority target is set.
	 */
	private String markerKey;
	/**
	 * While true, the next click callback from the web view places a post-it and turns the mode
	 * off again.
	 */
	private boolean postitPlacementMode;
	private boolean continousMarkingMode;
    /**
     * Only ever set through setAdditionalViewController; getAdditionalViewController returns it
     * only when it is a scenario controller.
     */
    private ILPAdditionalViewController _additionalViewController;
    /**
     * Null means no pending scroll target; scrollToPosition applies it once and clears it, and
     * showSearchItems uses it as one of its fallbacks.
     */
    private Integer _scrollPosition;
    private boolean externalWindowOpen = false;
    private boolean disablePageNavigation = false;
    /**
     * When set, invokePopulateWebView draws no markers or notes and disables editable fields
     * unless quiz mode is active.
     */
    private boolean silentModus;
    /**
     * Must be set before invokePopulateWebView runs, which calls it without a null check.
     */
    private ILPAbstractDetailViewManagementStrategy managementStrategy;
    private boolean readOnly = false;
    /**
     * Created lazily by getSessionContext; it holds the quiz mode flag read by isQuizMode.
     */
    private ILPSessionContext sessionContext; 
    /**
     * Pending search hit to highlight and position after load; it wins over every other navigation
     * target in showSearchItems.
     */
    private ILPSearchItem currentSearchItem;
    private String anchor;
    private String resourceHref;
    /**
     * Messages queued for the next page build; addPreparedBoxMessage skips any message already
     * contained according to equals.
     */
    private List<ILPWebV2BoxMessage> preparedBoxMessageList = new ArrayList<ILPWebV2BoxMessage>();
    /**
     * Result of the last checkForVideo call; storeCurrentVideoPositions does nothing while it is
     * false.
     */
    private boolean hasVideos = false;
    /**
     * Set by addMathMLSupport for the page being built and read by startMathJax once that page has
     * loaded.
     */
    private boolean addMathJax;

    /**
     * Compares the subclass's model key with the key read back from the loaded page body; any
     * exception, including a null current key, yields false, which makes invokePopulateWebView
     * skip drawing annotations on a page from another model.
     */
    public boolean isCurrentModelLoadedInWebview() {
    	try {
    		if (getCurrentModelPk().equals(getModelPkFromBody())) {
    			return true;
    		}
    	} catch (Exception e) {
    		logger.error("Could not check if the currentModel is currently loaded in the webview. ");
    	}
    	return false;
    }
    
    /**
     * Forwards activation to the additional controller only while an issue is loaded, since
     * getAdditionalViewController looks the controller up from the issue's course.
     */
    public void activated() {
    	if (currentIssue() != null) {
    		getAdditionalViewController().activated();
    	}
    }
    
    /**
     * Must run before any method that uses the delegate field or the web view, as neither is
     * checked for null in most callers.
     */
    void initializeViewController(UIWebViewSearchWeb webView, ILPAbstractDetailViewControllerDelegate aDelegate) {
		setWebView(webView);
		this.delegate = aDelegate;
	}
	
    /**
     * The resource key is looked up in the application config to get the path of a localized HTML
     * page, which is then shown like any other bundle resource.
     */
    void showNotAuthorizedInfo(String resourceKey) {
		String localizedResourcePath = ApplicationConfig.instance().stringForKey(resourceKey);
		showResourceHtml(localizedResourcePath);
	}

    /**
     * Reads a localized bundle page, points its custom-scheme links at the local server, wraps it
     * for local resource loading and sets it on the UI thread; if reading or encoding fails the
     * localized access-denied text is shown instead.
     */
    protected void showResourceHtml(String localizedResourcePath) {
		try {
			String localizedDataString = FileHelper.localizedContentsOfAppConfigBundleResource(localizedResourcePath);
			
			localizedDataString = localizedDataString.replace("ilp://", "http://localhost/");
			
			String htmlFinal = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(localizedDataString);

			if (getWebView() != null) {
				ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
					public void run() {
						getWebView().setText(htmlFinal, true);
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not read html file: " + localizedResourcePath);
			if (getWebView() != null) {
				ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
					public void run() {
						getWebView().setText(LocalizedString.getInstance().lookup("message.access.denied"));
					}
				});
			}
		}
	}
	/**
	 * Fixed layouts change the stored zoom level by one step derived from the course's minimum and
	 * maximum zoom; reflowable pages change the em font size by a constant step. With bigger true
	 * the value is reduced by the step, with false it is increased. Nothing happens without an
	 * issue, and errors are only logged.
	 */
	public void applyZoomStepToWebView(boolean bigger) {
		try {
			if (currentIssue() == null) {
				// no issue loaded
				return;
			}
			float minZoom = ILPSettingsHelper.instance().minZoomLevelForCourse(currentIssue().getCourse());
			float maxZoom = ILPSettingsHelper.instance().maxZoomLevelForCourse(currentIssue().getCourse());
			ILPSettingsHelper settingsMgr = ILPSettingsHelper.instance();
			
			if (isFixedLayout()) {
				// Adjust zoom level
				float zoomLevel = settingsMgr.zoomLevel(currentIssue().getCourse());
			    // The step size depends on the span between the course's minimum and maximum zoom,
			    // so courses with a wider range move in larger steps.
			    float zoomStep = ILPSettingsHelper.instance().zoomStepForMinLevel_maxLevel(minZoom, maxZoom);
				zoomLevel = bigger ? zoomLevel - zoomStep : zoomLevel + zoomStep;
				ILPSettingsHelper.instance().setAndApplyNewZoomLevel(zoomLevel, currentIssue(), getWebView());				
			} else {
				// Adjust html font size
				float current = settingsMgr.webFontSizeEm();
				float newSize = bigger ? current - ILPSettingsHelper.WEBVIEW_FONT_SIZE_EM_STEP : current + ILPSettingsHelper.WEBVIEW_FONT_SIZE_EM_STEP;
				ILPSettingsHelper.instance().setAndApplyNewFontSize(newSize, currentIssue(), getWebView());
			}
		} catch (Exception e) {
			logger.error("Could not apply zoom step to view. zoomOut: " + bigger, e);
		}
	}

	public void showNoExercisesInChapter() {
		showResourceHtml(ApplicationConfig.instance().stringForKey("ILPView.chapter.no.exercises.text.url"));
	}
	
	/**
	 * Builds the issue description with a portal builder that gets no context, wraps it for local
	 * resource loading and sets it directly, without scheduling on the UI thread.
	 */
	void showIssueInfo(ILPIssueDef anIssue) {
		ILPPortalV2HTMLBuilder htmlBuilder = new ILPPortalV2HTMLBuilder(null);
		String html = htmlBuilder.getIssueInfoDescription(anIssue);
		html = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(html);
		if (getWebView() != null) {
			getWebView().setText(html, true);
		}
	}
    
	/**
	 * These layout flags choose the branches below: fixed layout stores post-its as "x,y" page
	 * coordinates and zooms with CSS transforms, reflowable pages store XPath access paths and
	 * scale with an em font size.
	 */
	public abstract boolean isTopicLayout();
	public abstract boolean isFixedLayout();
	public abstract boolean isExerciseLayout();
    public abstract boolean hasEditableFields();
    
    /**
     * Runs only when the course property useMathJax is set and the platform is Android or
     * Chromium. Namespaced math tags are rewritten to plain MathML tags with the MathML namespace;
     * if any math tag remains, a MathJax script with delayed startup plus its config is built, and
     * the header is inserted after the first head tag. addMathJax records whether startMathJax
     * must start it later.
     */
    public String addMathMLSupport(String html) {
		addMathJax = currentIssue().getCourse().propertyBooleanWithName_defaultValue("useMathJax", false);
		String mathJaxHeader = "";
		if (addMathJax && (SystemHelper.isAndroidSystem() || ILPSettingsHelper.instance().isChromium())) {
			// firstMatchingString returns the first capture group, here the tag prefix; for
			// "<mml:math display='block'>" it returns "mml", the math tag gets the MathML xmlns,
			// and every "<mml:" and "</mml:" becomes "<" and "</".
			String namespacePrefix = StringHelper.firstMatchingString(html, "<([a-zA-Z]*?):math([^>]*?)>");
			if (namespacePrefix != null) {
				html = html.replaceAll(String.format("<%s:math([^>]*?)>", namespacePrefix), "<math xmlns=\"http://www.w3.org/1998/Math/MathML\" $1>")
						   .replace(String.format("<%s:", namespacePrefix), "<")
						   .replace(String.format("</%s:", namespacePrefix), "</");
			} else {	
				// Without a prefix, each plain math start tag gets the MathML xmlns while keeping
				// its own attributes.
				html = html.replaceAll("<math([^>]*?)>", "<math xmlns=\"http://www.w3.org/1998/Math/MathML\" $1>");
			}
			
			// Are there any math nodes?
			if (html.contains("<math")) {
				// delayStartupUntil=configured keeps MathJax idle until startMathJax calls
				// MathJax.Hub.Configured after the page has loaded.
				String scriptStart = "<script type='text/javascript' src='http://localhost/bundle/MathJax/MathJax.js?delayStartupUntil=configured'></script>";
				// With the course property mathJaxFontFamily set, startup hooks put that family
				// first in the HTML-CSS and SVG variant font lists; for the value "Serif1" the
				// bold variant becomes "Serif1-bold" and italic "Serif1-italic".
				String customFontFamily = currentIssue().getCourse().propertyStringWithName_defaultValue("mathJaxFontFamily", null);
				if (customFontFamily != null) {
					mathJaxHeader = scriptStart + "<script type='text/x-mathjax-config'>" +
							"MathJax.Hub.Config({ " +
							"showMathMenu: false, " +
						    "jax: ['input/MathML','output/HTML-CSS'], "+
						    "extensions: ['mml2jax.js'], "+
						    "messageStyle: 'none', "+
						    "}); " +
						    "MathJax.Hub.Queue(function () { " +
						    "document.body.removeChild(document.body.getElementsByTagName('div')[0]); " +
						    "document.body.removeChild(document.body.getElementsByTagName('div')[0]);});" +
						    ("MathJax.Hub.Register.StartupHook('HTML-CSS Jax Ready',function () { "+            
						    " var VARIANT = MathJax.OutputJax['HTML-CSS'].FONTDATA.VARIANT;"+
						    "  VARIANT['normal'].fonts.unshift('${matchJaxFontFamily}');" +
						    "  VARIANT['bold'].fonts.unshift('${matchJaxFontFamily}-bold');" +
						    "  VARIANT['italic'].fonts.unshift('${matchJaxFontFamily}-italic');" +
						    "  VARIANT['-tex-mathit'].fonts.unshift('${matchJaxFontFamily}-italic'); " +
						    "}); " +
						    "MathJax.Hub.Register.StartupHook('SVG Jax Ready',function () { "+            
						    " var VARIANT = MathJax.OutputJax.SVG.FONTDATA.VARIANT;"+
						    "  VARIANT['normal'].fonts.unshift('${matchJaxFontFamily}');" +
						    "  VARIANT['bold'].fonts.unshift('${matchJaxFontFamily}-bold');" +
						    "  VARIANT['italic'].fonts.unshift('${matchJaxFontFamily}-italic');" +
						    "  VARIANT['-tex-mathit'].fonts.unshift('${matchJaxFontFamily}-italic'); " +
						    "}); ").replace("${matchJaxFontFamily}", customFontFamily) +
						    "</script>";
				} else {
					// The same configuration without font hooks; the queued function removes the
					// first div of the body twice once MathJax has processed the page.
					mathJaxHeader = scriptStart + "<script type='text/x-mathjax-config'>" +
							"MathJax.Hub.Config({ " +
							"showMathMenu: false, " +
						    "jax: ['input/MathML','output/HTML-CSS'], "+
						    "extensions: ['mml2jax.js'], "+
						    "messageStyle: 'none', "+
						    "}); " +
						    "MathJax.Hub.Queue(function () { " +
						    "document.body.removeChild(document.body.getElementsByTagName('div')[0]); " +
						    "document.body.removeChild(document.body.getElementsByTagName('div')[0]);});" +
						    "</script>";
				}
			} else {
				// No math tags remain after the rewrite, so startMathJax will not call MathJax for
				// this page.
				addMathJax = false;
			}
		}
		
		// The header goes right after the first head start tag; a page without a head tag is
		// returned with only the tag rewrites applied.
		String htmlHeader = StringHelper.firstMatchingString(html, "(<head[^>]*?>)");
		if (htmlHeader != null) {
			return StringHelper.replaceFirstOccurrenceOfString_withString_inString(htmlHeader, htmlHeader + "\n" + mathJaxHeader, html);
		} 
		return html;
	}
	
    /**
     * Must run after the page built by addMathMLSupport has loaded, since the script only starts
     * once Configured is called; errors from the web view are logged.
     */
    void startMathJax() {
		try {
			if (addMathJax) {
				getWebView().execute("MathJax.Hub.Configured()");
			}
		} catch (Exception e) {
			logger.error("Could not start mathJax", e);
		}
	}
	/**
	 * A case-insensitive search for "<video" anywhere in the HTML; an error counts as no videos,
	 * which turns off saving of video positions.
	 */
	public void checkForVideo(String html) {
        try {
	        Pattern p = Pattern.compile("<video", Pattern.CASE_INSENSITIVE);
	        Matcher m = p.matcher(html);
	        boolean b = m.find();
	        if (b) {
	        	hasVideos = true;
	        } else {
	        	hasVideos = false;
	        }
        } catch (Exception e) {
        	logger.error("Could not check html for video elements: ", e);
        	hasVideos = false;
        }
	}
	/**
	 * Modifies all matches of the search string with the replace string
	 * 
	 * 
	 * 
	 * @param issue
	 * @param html
	 * @return
	 */
    public String modifyHtmlRegex(ILPIssueDef issue, String html) {    				
		try {	 
			// The config is searched on the issue first, then on the mandant of the product, then
			// on its environment; the first non-null value is used. It is a JSON array of objects
			// with search and replace, applied in order with String.replaceAll, so search is a
			// regex and replace may use groups; for [{"search":"<hr/?>","replace":""}] every hr
			// tag is removed. A failing entry is logged and skipped, and a broken array or lookup
			// returns the HTML unchanged.
			String modifyHtmlConfig = issue.propertyStringWithName_defaultValue("modifyHtmlRegex", null);
			if (modifyHtmlConfig == null) {
				modifyHtmlConfig = issue.getCourse().getCourseProduct().getEProduct().getMandantConfig().getMandant().propertyStringById_defaultValue("modifyHtmlRegex", null);
			}
			if (modifyHtmlConfig == null) {
				modifyHtmlConfig = issue.getCourse().getCourseProduct().getEProduct().getMandantConfig().getMandant().getEnvironmentConfig().getEnvironment().propertyStringById_defaultValue("modifyHtmlRegex", null);
			}
			if (StringHelper.isBlank(modifyHtmlConfig)) {
				// No config to overwrite html
				return html;
			}
			JSONArray jsonArray = new JSONArray(modifyHtmlConfig);
			for (int i = 0; i < jsonArray.length(); ++i) {
				String search = "";
				String replace = "";
				try {
				  JSONObject jsonObject = jsonArray.getJSONObject(i);
				  search = jsonObject.getString("search");
				  replace = jsonObject.getString("replace");
				  html = html.replaceAll(search, replace);
				} catch (Exception e) {
					logger.error("Could not search and replace text with regex, search: " + search + ", replace: " + replace, e);
				}
			}
		} catch (Exception e) {
			logger.error("Could not modify html with regex form property " + "modifyHtmlRegex" + ", check config: ", e);
		}
		return html;
	}

	abstract protected void loadCurrentModel();

	abstract protected AbstractCoreDataModel getCurrentModel();
	
	/**
	 * Hook for subclasses that fill editable fields after load; the flag passes isSilentModus
	 * through.
	 */
	protected void populateWebViewWithEditableFields(boolean silentModus) {
	}
	
	/**
	 * Note queries of the current model; populateWebViewWithSideNotes passes "ZLASTUPDATE" as the
	 * sort key.
	 */
	abstract protected List<ILPNote> notesFromModelTypeSortBy(NoteType type, String sortBy);
	
	abstract protected List<ILPNote> notesFromModelAndType(NoteType type);
	
	/**
	 * Used by mergeImageAnnotations to gather every image annotation sharing one access path.
	 */
	abstract protected List<ILPNote> notesFromModelAccessPathAndType(String accessPath, NoteType type);
	
	/**
	 * Callers in this class treat a null result as "no note with this key in the current model".
	 */
	abstract protected ILPNote noteFromModelAndKey(String key);
    
    /**
     * Appends the rich text editor and editable field scripts and stylesheet to the end of the
     * HTML string, after any closing tags.
     */
    String addEditableFieldEditor(String html) {
    	html += "<script type='text/javascript' src='http://bundle/ckeditorEditableILP/ckeditor.js'></script>";
    	html += "<script type='text/javascript' src='http://bundle/exercises/ILPEditableFields.min.js'></script>";
    	html += "<link rel='stylesheet' type='text/css' href='http://bundle/webResources/editableFields.css'/>";
    	return html;
    }
    
	/**
	 * Appends the external window stylesheet to the end of the HTML string.
	 */
	public String addExternalWindowCss(String html) {
		html += "<link type='text/css' href='http://localhost/bundle/search/externalWindow.css' rel='stylesheet'/>";
		return html;
	}
	
	/**
	 * Appends the read-only stylesheet and script to the end of the HTML string.
	 */
	public String addReadOnlyTags(String html) {
		html += "<link type='text/css' href='http://localhost/bundle/search/readonly.css' rel='stylesheet'/>";
		html += "<script type='text/javascript' src='http://bundle/search/ILPReadOnlyView.min.js'></script>";
		return html;
	}

	/**
	 * Node link containers are hidden by a style block unless the issue property toolbarGotoNodeId
	 * is true.
	 */
	public String addDisableNodeIdTag(String html) {
		if (!currentIssue().propertyBooleanWithName_defaultValue("toolbarGotoNodeId", false)) {
			html += "<style type='text/css'> div.nodeLinkContainer { display: none; } </style>";		
		}
		return html;
	}

	/**
	 * Adds a style block before the head end tag and extra classes to the body tag. The body
	 * selector comes from the page's own classes or a configured default; fixed layouts get a
	 * transform origin, topic layouts also a scale, and a viewport tag, while reflowable pages get
	 * an em font size. Body class detection and class insertion each fail quietly with a warning
	 * and leave the HTML as far as it was changed.
	 */
	public String addAdditionalBodyClassesAndScripts(String html, ILPAbstractExerciseStrategy.ExerciseAnswerDisplayMode mode, String ilp2body) {
		boolean isFixedLayout = isFixedLayout();
		// bodyTag holds the attributes of the first body tag; for "<body class=\"page main\"
		// id='x'>" it is " class=\"page main\" id='x'", and bodyTagForExtras rebuilds the exact
		// original tag so it can be found and replaced later.
		String bodyTag = StringHelper.firstMatchingString(html, "<body([^\\>]*)>");
		if (bodyTag == null) {
			bodyTag = "";
		}
		String bodyTagForExtras = String.format("<body%s>", bodyTag);
		String bodyClass = "";
		boolean doubleQuotes = true;
		String zoomLevelHtml = "";
		String fontSizeHtml = "";
		String viewportTag = "";	
		String cssSelector = "";
		try {
			// The class value is read from a double-quoted attribute first, then a single-quoted
			// one; doubleQuotes records the style found, so the same attribute text can be
			// replaced below.
			bodyClass = StringHelper.firstMatchingString(bodyTag, "class=\"([^\\\"]*)");
			if (bodyClass == null) {
				bodyClass = StringHelper.firstMatchingString(bodyTag, "class='([^\\']*)");
				doubleQuotes = false;
				if (bodyClass == null) {
					bodyClass = "";
				}
			}
			// cssSelector will be always a string beginning with "body."
			cssSelector = bodyClass.length() > 0 ? String.format("body.%s", bodyClass) : String.format("body.%s", ApplicationConfig.instance().stringForKey("ILPView.ILPEBookDetailViewController.cssClassBody"));
			
			// Example: class "page ${app.code} main" gives "body.page ${app.code} main", then
			// "body.page  main", then "body.page main", and finally the compound selector
			// "body.page.main".
			cssSelector = cssSelector.replaceAll("(\\$\\{[\\w\\.]*\\})", "")// remove all ${*}
					.replaceAll("([\\s]{2,})", " ")// collapse runs of whitespace into one blank
					.trim();
			cssSelector = cssSelector.replace(" ", ".");
		} catch (Exception e) {
			logger.warn(String.format(Locale.ENGLISH, "Could not detect body class, using application default. %s", e));
		}
		// The transform origin at 0 0 keeps the scaled page anchored at its top left corner; the
		// scale factor is the course zoom level for the current view width.
		if (isFixedLayout) { 
			final int viewWidth = (int)getWebView().getSize().width;
			boolean isTopicLayout = isTopicLayout();
			String compatibilityTransformCSS = "-webkit-transform-origin: 0 0; -moz-transform-origin: 0 0; transform-origin: 0 0;";
			zoomLevelHtml = compatibilityTransformCSS;
			if (isTopicLayout)
				zoomLevelHtml = compatibilityTransformCSS + String.format(Locale.ENGLISH, 
					"-webkit-transform: scale(%f); -moz-transform: scale(%f); transform: scale(%f);", 
					ILPSettingsHelper.instance().zoomLevel(currentIssue().getCourse(), viewWidth), 
					ILPSettingsHelper.instance().zoomLevel(currentIssue().getCourse(), viewWidth), 
					ILPSettingsHelper.instance().zoomLevel(currentIssue().getCourse(), viewWidth));
			viewportTag = "<meta name='viewport' content='width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=5.0, user-scalable=yes'/>";
		} else {
			// Quiz mode uses its own font size; otherwise the issue's adjusted size is used,
			// written with four decimals, so 1.25 becomes "font-size: 1.2500em;".
			float adjustedFontSize = 
					isQuizMode()
					? ILPSettingsHelper.instance().getQuizFontSize()
					: ILPSettingsHelper.instance().adjustedFontSize(currentIssue());
			fontSizeHtml = String.format(Locale.ENGLISH, "font-size: %.4fem;", adjustedFontSize);
		}
			
		// The rule targets the page selector, body with the app code class and plain body; "%%"
		// yields a literal percent so tables keep the body font size. The block ends with a new
		// head end tag because it replaces the first existing one.
		String styleHtmlTemplate = "\n<style type=\"text/css\">  %s, body.%s, body { "
				+ "     %s"
				+ "     %s"
				+ "} "
				+ "table, td, th {font-size:100%%}"
				+ "</style>"
				+ "     %s"
				+ "</head>";
		String appCode = ApplicationConfig.instance().stringForKey("ILPView.app.code");
		String headerExtras = String.format(Locale.ENGLISH, styleHtmlTemplate, cssSelector, appCode, fontSizeHtml, zoomLevelHtml, viewportTag);
		html = StringHelper.replaceFirstOccurrenceOfString_withString_inString("</head>", headerExtras, html);
		// Now add additional css classes to the body tag
		
		try {
			// Environment classes depend on layout, silent mode and the answer display mode, and
			// the additional controller may add its own body class.
			String addedCSSClasses = ILPHTMLHelper.instance().getEnvironmentInfoClassesString(isFixedLayout, isSilentModus(), mode) + getAdditionalViewController().addditionalBodyCSSClass(isFixedLayout);
			String cssAdditionalString = addedCSSClasses;
			boolean hyphenate = SystemHelper.isAndroidSystem();

			// Hyphenation applies only to reflowable pages on Android or Chromium; the issue
			// property hyphenate defaults to true on Android and false elsewhere. The script is
			// only inserted when used, and the body gets the classes "hyphenate text".
			if (!isFixedLayout() && (SystemHelper.isAndroidSystem() || ILPSettingsHelper.instance().isChromium()) && 
					currentIssue().propertyBooleanWithName_defaultValue("hyphenate", hyphenate)) 
			{
				// Load js only in case it is needed
				
				html = StringUtils.replaceOnce(html, "</head>", "<script type='text/javascript' src='http://localhost/bundle/hyphenate/Hyphenator.js'></script> "
						+ "<script type='text/javascript'> Hyphenator.config({ minwordlength : 8, intermediatestate : 'visible' }); Hyphenator.run(); </script> "
						+ "</head>");
				cssAdditionalString += " hyphenate text ";
			}
			
	
			// The new attribute keeps the existing classes first and is always double-quoted; it
			// replaces the old class attribute in the rebuilt tag.
			String classAttributeValueWithNewTags = (bodyClass.length() > 0) ? String.format("class=\"%s %s\"", bodyClass, cssAdditionalString) : String.format("class=\"%s\"", cssAdditionalString);
			String bodyTagNewWithoutOldClasses = bodyTagForExtras.replace((doubleQuotes)? String.format("class=\"%s\"", bodyClass) : String.format("class='%s'", bodyClass), classAttributeValueWithNewTags);
		
			// A tag without a class attribute gets the new one appended; e.g. "<body id='x'>" with
			// added classes "a b" becomes "<body id='x' class=\"a b\">". Any ${app.code}
			// placeholder is then replaced by the app code.
			String bodyTagNew = StringUtils.replace(bodyTagNewWithoutOldClasses.contains("class=") ? bodyTagNewWithoutOldClasses : String.format("<body%s %s>", bodyTag, classAttributeValueWithNewTags), "${app.code}", appCode);
			// The closing ">" is cut so the ilp2body attributes can be appended: the example
			// becomes "<body id='x' class=\"a b\" ilp2body>".
			bodyTagNew = StringHelper.extractLeadingString_beforeLast(bodyTagNew, ">");
			html = StringHelper.replaceFirstOccurrenceOfString_withString_inString(bodyTagForExtras, bodyTagNew + " " + ilp2body +">", html);
		} catch (Exception e) {
			logger.warn(String.format(Locale.ENGLISH, "Could not detect body class to add app and device body, using application default. %s", e));
		}
		return html;
	}

	/**
	 * The issue property additionalCSS is appended as a style block at the end of the HTML when it
	 * is not blank.
	 */
	public String addAdditionalCSS(String html) {
		String addionalCSS = currentIssue().propertyStringWithName_defaultValue("additionalCSS", "");
		 
		if (StringUtils.isNotBlank(addionalCSS)) {
			html += "\n<style type='text/css'> " + addionalCSS + "</style>";
		}
		return html;
	}
	
	/**
	 * Restores saved video positions first; on Android, swipe highlighting is then turned on when
	 * that setting is enabled.
	 */
	public void webViewDidFinishLoad(UIWebView webView) throws SystemException {
		loadCurrentVideoPositions();
		if (SystemHelper.isAndroidSystem()) {
			if (ILPSettingsHelper.instance().isEbookHighlightSwipe() && getWebView() != null) {
				getWebView().activateSlideSelection();
			}
		}
	}

	@Override
	public void webViewNavigationHandler_requestedMarkEncodedRange(ILPWebViewNavigationHandler handler, final String encodedRange) {
		ILPViewRegistry.instance().getViewMediator().runInUIThread(new Runnable() {
			@Override public void run() {
				String text = getWebView().textFromEncodedRange(encodedRange);
				String uniqueId = String.format(Locale.ENGLISH, "%d", DateHelper.timeIntervalSinceReferenceDate());
				getWebView().markEncodedRange_color_uniqueId(encodedRange, ILPSettingsHelper.instance().markerColor(), uniqueId, isFixedLayout());
				markEncodedRange(encodedRange, text, uniqueId, null);
			}
		});
	}

	
	/*
	 * Click callback method
	 */
	@Override
	public void webViewNavigationHandler_requestedClickCallback(ILPWebViewNavigationHandler handler, final int pageX, final int pageY, final int clientX, final int clientY) {
		// Acts only in placement mode, after a 100 ms delay. The mode and the JavaScript click
		// callback are turned off before placing, so one click places one post-it; the viewport
		// coordinates are used, and the toolbar item and placement cursor are refreshed
		// afterwards.
		if (postitPlacementMode) {
			ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
				@Override public void run() {
					setPostitPlacementMode(false);
					setJavaScriptClickCallback(false);
					CGPoint click = new CGPoint(clientX, clientY);
					annotateWebViewWithNoteAtTouchPoint(click);
					getViewDelegate().configurePostitToolItem();
					getViewDelegate().updatePlacementCursor();
				}
			}, 100);
		}
	}
		
	@Override
	public void webViewNavigationHandler_requestedConfigure_command(ILPWebViewNavigationHandler handler, String command) {
		// Only the two context menu commands are known; any other non-blank command is logged and
		// ignored.
		if (StringUtils.isBlank(command)) {
			return; // no command specified
		}
		if (command.equals("disableContextMenu")) {
			delegate.enableContextMenu(false);
		} else if (command.equals("enableContextMenu")) {
			delegate.enableContextMenu(true);
		} else {
			logger.warn("Unknown configure command: " + command);
		}
	}

	@Override
	public void webViewNavigationHandler_requestedLoadNote(ILPWebViewNavigationHandler handler, ILPNote note) {
		getViewDelegate().displayAnnotationPopoverViewForNote(note, false);
	}

	@Override
	public void webViewNavigationHandler_requestedUpdateNoteWithId_accessPath(ILPWebViewNavigationHandler handler, final String key, final String accessPath) {
		// Runs after 200 ms on Chromium or Android and at once elsewhere. The note gets its new
		// access path, node indexes of all notes of its type are recomputed and saved, and then
		// this note is saved with a new update time. In reflowable layout annotation sizes are
		// refreshed; errors are only logged.
		int delay = (ILPSettingsHelper.instance().isChromium() || SystemHelper.isAndroidSystem()) ? 200 : 0;
		ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {
			@Override public void run() {
				try {
					ILPNote note = noteFromModelAndKey(key);
					if (note != null) {
						note.setAccessPath(accessPath);
						updateNodeIndexOnNotes(note.getNoteType());
						note.setLastUpdate(new DateTime());
						
						ILPPersistenceManager.instance().getNoteDao().update(note);
						
						boolean isFixedLayout = isFixedLayout();
						if (isFixedLayout == false) {
							getWebView().refreshAllAnnotationElementSizes(isFixedLayout);
						}
					}
				} catch (Exception e) {
					logger.warn("Could not update note with id: " + key + ", accessPath: " + accessPath + ". Reason: " + e);
				}
			}
		}, delay);
	}

	@Override
	public void webViewNavigationHandler_requestedUpdateNotePinnedPresentation(ILPWebViewNavigationHandler handler, String key, int width, int height) {
		// The size the user gave the pinned note in the page is copied into its presentation
		// style, which is written back through the setter before saving.
		ILPNote note = noteFromModelAndKey(key);
		if (note == null) {
			try {
				// The model lookup is guarded so building the warning cannot raise another
				// exception.
				logger.warn(String.format(Locale.ENGLISH, "Could not resolve note with key: %s in abstract model: %s", key, getCurrentModel().toString()));
			} catch (Exception e) {
				// NOP
			}
			return;
		}
		ILPAnnotationPresentationStyle presentationStyle = note.getAnnotationPresentationStyle();
		presentationStyle.setWidth(width);
		presentationStyle.setHeight(height);

		note.setAnnotationPresentationStyle(presentationStyle);

		// After saving, the whole issue is touched so the change is picked up by syncing; a failed
		// save shows a warning, but the page refresh below still runs.
		try {
			note.setLastUpdate(new DateTime());
			ILPPersistenceManager.instance().getNoteDao().update(note);
			
			// Now touch entire issue for syncing
			ILPIssueDef issue = note.getIssue();
			ILPCourseManager.instance().touchIssue(issue);
		} catch (Exception e) {
			logger.error("Could not store note: " + (note.getTitle() != null ? note.getTitle() : note.getText()));
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.store.error");
		}
		
		// Now refresh in webview
		boolean isFixedLayout = isFixedLayout();
		if (isFixedLayout == false) {
			getWebView().refreshAllAnnotationElementSizes(isFixedLayout);
		}
	}

	
	/**
	 * Runs at most once per stored check flag. The page script reports H.264 support; false
	 * switches on opening resources externally and downloading media. A null result leaves the
	 * flag unset, so the check runs again next time.
	 */
	private void checkForH264Support() {
		if (ILPBaseSettingsHelper.instance().isH264CheckAlreadyDone())
			return;
		try {
			Boolean h264Supported = (Boolean)getWebView().evaluate("return ILP_CanPlayHtml5VideosH264()");
			if (h264Supported != null) {
				if (!h264Supported) {
					logger.warn("Browser does not support H.264 codec. Set \"Open resource externally\" to true.");
					ILPSettingsHelper.instance().setOpenResourcesExternally(true);
					ILPSettingsHelper.instance().setDownloadMedia(true);
				} else {
					logger.info("Browser does support H.264 codec.");
				}
				ILPBaseSettingsHelper.instance().setH264CheckAlreadyDone(true);
			}
		} catch (Exception e) {
			logger.error("Could not check for h264 support. " + e);
		}
	}
	
	public Integer getScrollPosition() {
		return _scrollPosition;
	}

	public void setScrollPosition(Integer scrollPosition) {
		this._scrollPosition = scrollPosition;
	}
	
	/**
	 * Only the vertical offset is kept; it is consumed later by scrollToPosition or
	 * showSearchItems.
	 */
	public void storeScrollPosition() {
		if (getWebView() != null) {
			_scrollPosition = getWebView().scrollPositionY();
		}
	}

	/**
	 * Applies a pending offset once and clears it, so repeated calls do not scroll again.
	 */
	public void scrollToPosition() {
		if (getScrollPosition() != null) {
			getWebView().setScrollPosition(getScrollPosition());
			setScrollPosition(null);
		}
	}
	
	/**
	 * The flag is stored even when no web view exists yet; the view is updated only when present.
	 */
	public void setContinuousMarking(boolean value) {
		setContinousMarkingMode(value);
		if (getWebView() != null) {
			getWebView().setContinuousMarking(value);
		}
	}

	/**
	 * Sends the marker colour as an RGBA string; nothing happens without a web view or model, and
	 * errors are logged.
	 */
	public void updateMarkerColor() {
		try {
			if (getWebView() == null || getCurrentModel() == null) {
				return;
			}
			
			String color = ILPSettingsHelper.instance().markerColorRGBA();
			boolean isFixedLayout = isFixedLayout();
			getWebView().updateMarkerColor(color, isFixedLayout);
		} catch (Exception e) {
			logger.error("Could not update marker color: " + e);
		}
	}
	
	/**
	 * Each highlight of the model is marked deleted through the course manager; an error stops the
	 * loop at that note. The model is reloaded in every case so the page is redrawn, and the table
	 * of contents is asked to refresh its notes.
	 */
	public void deleteAllMarkers() {
		try {
			List<ILPNote> markers = notesFromModelAndType(NoteType.NOTE_TYPE_HIGHLIGHT);
			for (ILPNote note : markers) {
				ILPCourseManager.instance().makeNoteDeleted(note);
			}
		} catch (Exception e) {
			Helper.logActionText_withException("Could not delete markers of model: " + getCurrentModel(), e);				
		}
		loadCurrentModel();
		
		refreshNotesInTOC();
	}

	
	/**
	 * Removal of the markers under the selection is done by menuRemoveMarkAction; the table of
	 * contents is refreshed afterwards.
	 */
	public void deleteSelectedMarker() {
		if (getWebView() == null) {
			return;
		}
		
		menuRemoveMarkAction();
		
		refreshNotesInTOC();
	}

	
	/**
	 * Needs a non-empty selection. With addMarker false and at least one marker under the
	 * selection, only the first marker is recoloured: it is removed from the page, drawn again
	 * with the current colour, saved, the issue touched and noteUpdated posted. In all other cases
	 * a new marker is added.
	 */
	public void updateMarkedSelection(boolean addMarker) {
		try {
			if (getWebView() == null) {
				return;
			}
			String selectedText = getWebView().selectedText();
			if (StringHelper.isEmpty(selectedText)) {
				// We have no text selected
				return;
			}
			List<String> marker = getWebView().markedSelectionKeys();
			if (!addMarker && marker != null && marker.size() > 0) {
				// update marker
				String key = marker.get(0);  // only first marker is editable
				ILPNote note = noteFromModelAndKey(key);
				if (note != null) {
					getWebView().removeMarkedTextWithRange_key(note.getAccessPath(), key);
					
					UIColor updateColor = ILPSettingsHelper.instance().markerColor();
					note.setUiColor(updateColor);
					getWebView().markEncodedRange_color_uniqueId(note.getAccessPath(), updateColor, note.getKey(), isFixedLayout());

					note.setLastUpdate(new DateTime());
					try {
						ILPPersistenceManager.instance().getNoteDao().update(note);
						
						// Now touch entire issue for syncing
						ILPIssueDef issue = note.getIssue();
						ILPCourseManager.instance().touchIssue(issue);
					} catch (Exception e) {
						Helper.logActionText_withException("Could not save marker: " + note.getAccessPath(), e);				
						ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.update.marker.failed");
					}					
					
					noteUpdated(note);
				}
			} else {
				// Add marker
				menuMarkAction(null);
			}
		} catch (Exception e) {
			logger.error(ExceptionFormatter.formatMultiLine("Could not update markers of model: " + getCurrentModel(), e));
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.update.marker.failed");
		}
	}
	
	/**
	 * Posts refreshNotesInTOC with the current issue so views listing notes reload them.
	 */
	private void refreshNotesInTOC() {
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("issue", currentIssue());
		ILPViewRegistry.instance().getViewMediator().postEvent("refreshNotesInTOC", options);
	}

	/**
	 * Resets the search item, anchor, scroll position and image target; postitKey and markerKey
	 * are kept.
	 */
	protected void clearSearchItems() {
		setScrollPosition(null);
		setCurrentSearchItem(null);
		setAnchor(null);
		setResourceHref(null);
	}
	
	protected void deleteCloudLink(String url) {
		// Delete cloud item
		String path = url.replace("userData://", ILPBookRegistry.instance().getCloudService().getUserDataDirectory().getAbsolutePath());
		File file = new File(path);
		if (!file.exists() || !file.delete()) {
			try {
				FileUtils.forceDelete(file);
			} catch (Exception e1) {
				logger.warn("Could not delete " + file.getAbsolutePath());
			}
		}
		path = ILPCloudHelper.truncateToPathFragment(path);
		ILPBookRegistry.instance().getCloudService().deletFile(path);
	}

	/**
	 * Copies the file into user data and creates an editable link; the created link is not
	 * returned.
	 */
	public void createImageLink(String url, String filename) {
	    createImageLink(url, filename, true, false);
	}
	
	public abstract ILPLink createImageLink(String url, String filename, boolean copyToUserData, boolean readOnly);
	
	/**
	 * The badge shows the link count when positive and is rendered hidden for zero, so the page
	 * script can show it when links are added; a negative count adds no badge.
	 */
	public void addToolbarPickPicture(int numberOfExistingLinks, StringBuffer html) {
		html.append("<a href=\"javascript:toggleMedia()\">");
		html.append(String.format("<img src='http://bundle/icons/exercises/pic_photos@2x.png' class='icon48' alt='%s' />", LocalizedString.getInstance().lookup("label.link.file")));
		if (numberOfExistingLinks > 0) {
			html.append(String.format("<span class='badge'>%s</span>", Integer.toString(numberOfExistingLinks)));
		} else if (numberOfExistingLinks == 0) {
			html.append(String.format("<span class='badge' style='display:none;'>%s</span>", Integer.toString(numberOfExistingLinks)));
		}
		html.append("</a>&#160; &#160; ");
	}
	
	/**
	 * Shown only on Android with the take-picture feature; the ${question.reference} placeholder
	 * is left in the HTML for later substitution.
	 */
	public void addToolbarTakePicture(StringBuffer html) {
		if (SystemHelper.isAndroidSystem() && ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_TAKE_PICTURE)) {
			html.append(String.format("<a href=\"javascript:takePicture('%s') \"><img src='http://bundle/icons/exercises/camera@2x.png' class='icon48'  alt='%s'/></a>&#160; &#160; ", "${question.reference}", LocalizedString.getInstance().lookup("label.take.picture")));
		}
	}
	
	/**
	 * The placeholder ${question.reference} is left for the caller to substitute with the question
	 * it belongs to.
	 */
	public void addToolbarCopyPicture(StringBuffer html) {
		html.append(String.format("<a id='copyImage' href=\"javascript:copyBackgroundToClipboard('%s')\"><img src='http://bundle/icons/common/copyToClipboard_1_grau.png' class='icon48'  alt='%s'/></a>&nbsp;&nbsp; ", "${question.reference}", LocalizedString.getInstance().lookup("label.copy")));
	}
	
	/**
	 * Shown only when sharing is allowed, floated to the right of the toolbar.
	 */
	void addToolbarShareUserTopic(StringBuffer html) {
		if (ILPBookRegistry.instance().isAllowedToShare()) {
			html.append(String.format("<a href=\"javascript:shareUserTopic() \" style=\"float:right; margin-right:15px\"><img src='http://bundle/icons/exercises/share@2x.png' class='icon48'  alt='%s'/></a>", LocalizedString.getInstance().lookup("label.share")));
		}
	}
	
	/**
	 * Each link is a draggable list item carrying its type and full URL; the persistence URL key
	 * of the link is used both as data-link-pk and as the argument to the show and delete script
	 * functions. The delete button is left out for read-only lists.
	 */
	public void addToolbarViewOrDeleteLink_htmlText_readOnly(ILPLink link, StringBuffer html, boolean readOnly) {
		html.append(String.format("<li draggable=\"true\" ondragstart='onDragStartImageLink(event)' ondragend='onDragEndImageLink(event)' data-type='%s' data-url='%s'>", link.getHTMLType(), link.getFullUrl()));
		String linkKey = ILPPersistenceManager.instance().urlStringForManagedObject(link);
		html.append(String.format("<img class='preview%s' data-link-pk='%s' src='%s' onclick=\"showResourceFromLink('%s')\" draggable='false' ondragstart='return false;' style='margin:0;padding:0;'>", link.urlPointsToImage() ? " embedded" : " not-embedded", linkKey, link.getPreviewImage(), linkKey));  
		if (!readOnly) {
			html.append(String.format("<a class='btn-remove' href=\"javascript:deleteLink('%s') \" title='%s'></a> ", linkKey, LocalizedString.getInstance().lookup("label.delete")));
		}
		html.append(String.format(Locale.ENGLISH, "<span class='title'>%s</span>", link.getDisplayName()));
		html.append("</li>");
	}
	
	public void addImageLinks_htmlText(ForeignCollection<ILPLink> linkList, StringBuffer html) {
		addImageLinks_htmlText_readOnly(linkList, html, false);
	}

	/**
	 * The list starts hidden when editable, to be toggled by the toolbar's media link, and visible
	 * when read-only. The add tile appears only when editable and the pick-picture feature is
	 * granted, followed by one item per link; a null collection gives an empty list.
	 */
	public void addImageLinks_htmlText_readOnly(ForeignCollection<ILPLink> linksList, StringBuffer html, boolean readOnly) {
		html.append("<ul id='imageLinks' class='imageLinks'" + (readOnly ? "" : "style='display: none;'")+ ">");
		if (!readOnly && ILPBookRegistry.instance().authorizationManager().hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_PICK_PICTURE)) {
			html.append(String.format("<li class=\"add\" onclick=\"pickPicture('%s')\"></li>", "${question.reference}", LocalizedString.getInstance().lookup("label.link.file")));
		}
		if (linksList != null) {
			for (ILPLink link : linksList) {
				addToolbarViewOrDeleteLink_htmlText_readOnly(link, html, readOnly);
			}
		}
		html.append("</ul>");
	}
	
	/**
	 * A note flagged deleted is sent with empty text so its drawing is cleared; a null flag counts
	 * as not deleted. Errors are logged.
	 */
	public void updateImageAnnotation(ILPNote note) {
		try {
			String text = "";
			if (note.getNoteDeleted() == null || !note.getNoteDeleted()) {
				text = note.getText();
			}
			
			getWebView().updateImageAnnotationAtAccessPath_key_text_fixedLayout(note.getAccessPath(), note.getKey(), text, isFixedLayout());
			
			refreshNotesInTOC();
			
		} catch (Exception e) {
			logger.error("Could not update imageAnnotation on notes", e);
		}
	}
	
	public void removeImageAnnotation(ILPNote note) {
		try {
			getWebView().removeImageAnnotationWithKey(note.getKey());			
		} catch (Exception e) {
			logger.error("Could not remove imageAnnotation", e);
		}
	}
	
    /**
     * Registers the controller named by the issue for its course; without an issue nothing is
     * configured.
     */
    protected void configureAdditionalViewController() {
		String additionalViewControllerName = getAdditionalViewControllerName();
		if (currentIssue() != null) {
			 ILPAdditionalViewController.configureAdditionalController_forCourse_forName(currentIssue().getCourse(), additionalViewControllerName);
		}
	}
    
    /**
     * The issue property additionalController names the controller; "defaultController" is used
     * when the property or the issue is missing.
     */
    private String getAdditionalViewControllerName() {
    	if (currentIssue() != null) {
			return currentIssue().propertyStringWithName_defaultValue("additionalController", "defaultController");
		} 
    		return "defaultController";
	}
    
    /**
     * A scenario controller set through the setter takes precedence. Otherwise the named
     * controller is looked up for the course, falling back to configuring the default one; without
     * an issue a new default controller is returned on each call.
     */
    public ILPAdditionalViewController getAdditionalViewController() {
    	
    	if (_additionalViewController instanceof ILPAdditionalScenarioViewController) {
    		// do not overwrite scenario view controller
    		return _additionalViewController;
    	}
    	
		if (currentIssue() != null) {
			String additionalViewControllerName = getAdditionalViewControllerName();
			ILPAdditionalViewController additionalController = ILPAdditionalViewController.getAdditionalController(currentIssue().getCourse(), additionalViewControllerName);
			if (additionalController == null) {
				additionalController = ILPAdditionalViewController.configureAdditionalController_forCourse_forName(currentIssue().getCourse(), "defaultController");
			}
			return additionalController;
		}
		return new ILPDefaultAdditionalViewController();
	}
	
    public void setAdditionalViewController(ILPAdditionalViewController additionalViewController) {
		this._additionalViewController = additionalViewController;
	}
    

	public String getPostitKey() {
		return postitKey;
	}

	public void setPostitKey(String postitKey) {
		this.postitKey = postitKey;
	}

	public String getMarkerKey() {
		return markerKey;
	}

	public void setMarkerKey(String markerKey) {
		this.markerKey = markerKey;
	}

	public boolean isPostitPlacementMode() {
		return postitPlacementMode;
	}

	public boolean isExternalWindowOpen() {
		return externalWindowOpen;
	}

	public void setExternalWindowOpen(boolean externalWindowOpen) {
		this.externalWindowOpen = externalWindowOpen;
	}

	public boolean isDisablePageNavigation() {
		return disablePageNavigation;
	}

	public void setDisablePageNavigation(boolean disablePageNavigation) {
		this.disablePageNavigation = disablePageNavigation;
	}

	
	public void setPostitPlacementMode(boolean postitPlacementMode) {
		this.postitPlacementMode = postitPlacementMode;
	}

	
	public boolean isContinousMarkingMode() {
		return continousMarkingMode;
	}

	public void setContinousMarkingMode(boolean continousMarkingMode) {
		this.continousMarkingMode = continousMarkingMode;
	}

	/**
	 * Requires a web view; it switches the page's click reporting that drives post-it placement.
	 */
	public void setJavaScriptClickCallback(boolean enabled) {
		getWebView().setJavaScriptClickCallback(enabled);
	}
	
	 
	/**
	 * Places a new postit at the given viewport point and stores it as note.
	 * @param currentPoint
	 */
	public void annotateWebViewWithNoteAtTouchPoint(CGPoint currentPoint) {
		// Throughout this method the post-it is drawn first and the note stored afterwards; a
		// database error and other errors show the marker-failed warning, while a bad note URL is
		// only logged.
		try {
		
			NoteType noteType = NoteType.NOTE_TYPE_SIDENOTE;
			ILPCourseManager courseMgr = ILPCourseManager.instance();
			
			CGPoint textPoint = null; 
			
			logger.debug(String.format(Locale.ENGLISH, "tap at viewport %d, %d", (int)currentPoint.x, (int)currentPoint.y));
			
			boolean isFixedLayout = isFixedLayout();
			
			CGPoint pageRelativePoint = null;
			// Get coordinates
			float pageZoomFactor = ILPSettingsHelper.instance().zoomLevel(currentIssue().getCourse());
			String anchor = "";		
			// Fixed layout turns viewport coordinates into unzoomed page coordinates: a tap at
			// (100, 50) with scroll (0, 200) and zoom 2.0 gives (50, 125) and the access path
			// "50.000000,125.000000". Reflowable pages use the XPath of the element under the tap.
			if (isFixedLayout) {
				// Convert viewport coordinates into unzoomed page coordinates
				pageRelativePoint = new CGPoint(0, 0);	
				int scrollPositionX = getWebView().scrollPositionX();				
				int scrollPositionY = getWebView().scrollPositionY();
				double originalX = (currentPoint.x + scrollPositionX) / (double) pageZoomFactor;
				double originalY = (currentPoint.y + scrollPositionY) / (double) pageZoomFactor;
				pageRelativePoint.x = originalX;
				pageRelativePoint.y = originalY;
				textPoint = new CGPoint(originalX, originalY);
				anchor = encodePointToAccessPath(textPoint);
			} else {
				anchor = getWebView().elementXPathAtPoint(currentPoint);
			}
			
			// An empty or null anchor means no place to attach the note, so only a wrong-location
			// warning is shown.
			if (anchor != null && anchor.length() > 0) {
				// The key from the current time serves as note key, element id and suffix of the
				// note link URL.
				String noteKey = "" + DateHelper.timeIntervalSinceReferenceDate();
				
				URL url = buildNoteLinkForKey(noteKey);
				
				String styleClass = AnnotationColor.ANNOTATION_COLOR_1.getCssClass();
				String noteTitle = LocalizedString.getInstance().lookup("label.postit");
				
				if (isFixedLayout) 
				{
					// The pin width shrinks with the course zoomScale, and the reference size
					// comes from getNoteReferenceSize.
					float pinWidth = kNoteFixedLayoutWidth / currentIssue().getCourse().propertyFloatWithName_defaultValue("zoomScale", 1.0f);
					float noteRefSizePDF = getNoteReferenceSize();					
					getWebView().addPostitAtPoint(pageRelativePoint, pageZoomFactor, url, noteKey, "", "", styleClass, "", "", false, pinWidth, noteRefSizePDF, noteTitle);
	
				} 
				else 
				{
					getWebView().addPostitAfterElementWithPosition(currentPoint, url, noteKey, "", "", styleClass, "", "", false, noteTitle);
				}
								
				// Only reflowable pages need annotation sizes recomputed after content is
				// inserted.
				if (isFixedLayout == false) {
					getWebView().refreshAllAnnotationElementSizes(isFixedLayout);
				}
				
				// Create and save new note
				AbstractCoreDataModel model = getCurrentModel();
				ILPNote note = null;
				ILPAnnotationPresentationStyle presentationStyle = new ILPAnnotationPresentationStyle();
				presentationStyle.setPinned(true);
				// Only topic and exercise models yield a note; the note starts pinned with the
				// first annotation colour.
				if (model instanceof ILPTopic) {
					note = courseMgr.createNoteForTopic_accessPath_type_key_contentType((ILPTopic)model, anchor, noteType, noteKey, presentationStyle, null);
				} else if (model instanceof ILPExercise) {
					note = courseMgr.createNoteForExercise_accessPath_type_key_contentType((ILPExercise)model, anchor, noteType, noteKey, presentationStyle, null);
				}				
				note.setDate(new DateTime());
				note.setAnnotationColor(AnnotationColor.ANNOTATION_COLOR_1);
				// The note is saved before node indexes are recomputed, and the popover opens in
				// view mode.
				ILPPersistenceManager.instance().getNoteDao().update(note);
				updateNodeIndexOnNotes(note.getNoteType());
				getViewDelegate().displayAnnotationPopoverViewForNote(note, false);
			} else {
				ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.note.wrongLocation");
			}
		} catch (SQLException e) {
			logger.error("Could not store note: " + e.getLocalizedMessage(), e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.update.marker.failed");
		} catch (MalformedURLException e) {
			logger.error("Invalid url for note link: " + e.getLocalizedMessage(), e);
		} catch (Exception e) {
			logger.error("Could not add note at touch point", e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.update.marker.failed");	
		}
	}
	
	public abstract ILPIssueDef currentIssue();
	
	public abstract boolean webView_shouldStartLoadWithRequest_navigationType(UIWebView webView, NSURLRequest request, WebHelper.UIWebViewNavigationType navigationType);

	/**
	 * "%f" writes six decimals, e.g. (50, 125) becomes "50.000000,125.000000";
	 * decodePointFromAccessPath splits this back at the comma.
	 */
	private String encodePointToAccessPath(CGPoint point) {
		return String.format(Locale.ENGLISH, "%f,%f", point.x, point.y);
	}
		
	/**
	 * The note URL is the configured note URL prefix followed by the note key.
	 */
	private URL buildNoteLinkForKey(String noteKey) throws MalformedURLException {
		return new URL(String.format(Locale.ENGLISH, "%s%s", ILPBaseTypes.noteUrlString(), noteKey));
	}

	/**
	 * Recomputes the node index of every note of the given type. Fixed layout side notes use the y
	 * part of their "x,y" access path, converted to an integer with 0 on failure; others ask the
	 * web view for the index of the XPath before the first "|". An index of 0 or less is logged
	 * and not saved; the update time changes only when a stored index differs. The issue is
	 * touched once at the end.
	 */
	private void updateNodeIndexOnNotes(NoteType noteType) {
		List<ILPNote> notes = notesFromModelAndType(noteType);
		for (ILPNote note : notes) {
			if (note.getAccessPath() == null) {
				continue;
			}
			try {
				int nodeIndex = 0;
				if (isFixedLayout() == true && noteType == NoteType.NOTE_TYPE_SIDENOTE) { 
					// fixed layout side notes store "x,y" as access path
					String[] xy = note.getAccessPath().split(",");					
					nodeIndex = ConverterUtil.convertDecimalStringToInteger_defaultValue(xy[1], 0);				
				} else {
					String xpathExpression = note.getAccessPath().split("\\|")[0];
					nodeIndex = getWebView().nodeIndexForXPath(xpathExpression);
				}
				
				if (nodeIndex > 0) {
					if (note.getNodeIndex() != null && nodeIndex != note.getNodeIndex()) {
						note.setLastUpdate(new DateTime());
					}
					note.setNodeIndex(new Integer(nodeIndex));
				} else {
					logger.warn(String.format(Locale.ENGLISH, "Invalid nodeIndex received for note: %s, %s", note.getAccessPath(), StringHelper.truncate_toLength(note.getText(), 100)));
					continue;
				}
				try {
					ILPPersistenceManager.instance().getNoteDao().update(note);
				} catch (Exception e) {
					logger.error("Could not update nodeIndex on notes", e);
				}
			} catch (Exception e) {
				logger.warn(String.format(Locale.ENGLISH, "Could not update nodeIndex received for note: %s, %s", note.getAccessPath(), StringHelper.truncate_toLength(note.getText(), 100)));				
			}
		}
		
		try {
			ILPIssueDef issue = currentIssue();
			ILPCourseManager.instance().touchIssue(issue);
		} catch (PersistenceException e) {
			logger.error("Could not touch issue for model: " + getModelTitle(), e);
		}		
	}


	/**
	 * Context Menu via Javascript
	 * @param html
	 */
	public String addContextMenuHtml(String html) {
		
		// Items are added in a fixed order: delete marker, copy and citation always, search unless
		// the master view is disabled, lexikon when configured, then two web lookup commands. The
		// filled template is inserted before every "</body>" in the string, since String.replace
		// replaces all occurrences.
		try {
			boolean masterViewDisabled = ApplicationConfig.instance().getBoolean("ILPView.masterview.disabled", false);
			
			String templateBodyContent = ILPSettingsHelper.instance().loadTemplateWithName("contextMenu.html");
			String templateBaseItem = ILPSettingsHelper.instance().loadTemplateWithName("contextMenuItem.html");
			
			// Now build menu items
			StringBuilder menuItemString = new StringBuilder();
			menuItemString.append(templateBaseItem.replace("${command}", "deleteMarker").replace("${label}", LocalizedString.getInstance().lookup("label.marker.delete")));
			menuItemString.append(templateBaseItem.replace("${command}", "copy").replace("${label}", LocalizedString.getInstance().lookup("label.copy")));
			menuItemString.append(templateBaseItem.replace("${command}", "cite").replace("${label}", LocalizedString.getInstance().lookup("label.citation")));
			
			if (!masterViewDisabled) {
				menuItemString.append(templateBaseItem.replace("${command}", "search").replace("${label}", LocalizedString.getInstance().lookup("label.search")));
			}
			if (ApplicationConfig.instance().booleanForKey("ILPView.show.lexikon.search")) {
				menuItemString.append(templateBaseItem.replace("${command}", "lexikon").replace("${label}", LocalizedString.getInstance().lookup("label.lexikon")));
			}
			menuItemString.append(templateBaseItem.replace("${command}", "google").replace("${label}", LocalizedString.getInstance().lookup("label.google")));
			menuItemString.append(templateBaseItem.replace("${command}", "wikipedia").replace("${label}", LocalizedString.getInstance().lookup("label.wikipedia")));
			
			// Now insert into template
			templateBodyContent = templateBodyContent.replace("${menuItems}", menuItemString.toString());
			
			html = html.replace("</body>", templateBodyContent + "</body>");
			
		} catch (Exception e) {
			// Any failure returns the input HTML without a context menu.
			logger.error("Could not create html context menu", e);
		}
		
		return html;
	}
	
	
	
	/**
	 * An empty selection copies nothing; the selection must not be null.
	 */
	public void menuCopyAction() {
		String text = getWebView().selectedText();
		if (text.length() > 0) {
			ILPBaseRegistry.instance().getResourceHelper().copyToClipboard(text);
		}
	}

	
	/**
	 * The selected text, possibly empty, is handed to the book helper to create a citation.
	 */
	public void menuCitationAction() {
		String citationText = getWebView().selectedText();
		ILPBookHelper.createCitationWithSelectedText(citationText);
	}
	
	/**
	 * Does nothing without a selection; a null colour uses the marker colour setting. The web view
	 * returns the encoded range of the drawn marker or a string starting with "ERROR", in which
	 * case nothing is stored and a warning is shown.
	 */
	public void menuMarkAction(UIColor color) {
		String text = getWebView().selectedText();
		if (text == null || text.length() == 0) {
			return;
		}
		String uniqueId = String.format(Locale.ENGLISH, "%d", DateHelper.timeIntervalSinceReferenceDate());
		color = (color != null) ? color : ILPSettingsHelper.instance().markerColor();				
		String encodedRange = getWebView().markSelectedTextWithColor_uniqueId(color, uniqueId, isFixedLayout());
		if (encodedRange == null || encodedRange.startsWith("ERROR")) {
			logger.error(String.format(Locale.ENGLISH, "Could not detect range to save marker: %s", encodedRange));
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.update.marker.failed");
			return;
		}
		markEncodedRange(encodedRange, text, uniqueId, color);
	}
	
	/**
	 * Creates a highlight note on the current topic or exercise and touches its issue, gives it
	 * equal creation and update times, the trimmed text and the colour, saves it, recomputes
	 * highlight node indexes and posts noteUpdated. On any failure the drawn marker stays in the
	 * page and a warning is shown.
	 */
	private void markEncodedRange(String encodedRange, String selectedText, String uniqueId, UIColor color) {
		ILPNote note = null;
		try {
			AbstractCoreDataModel issueModel = getCurrentModel();  		
			if (issueModel instanceof ILPTopic) {
				ILPTopic topic = (ILPTopic)issueModel;
				note = ILPCourseManager.instance().createNoteForTopic_accessPath_type_key_contentType(topic, encodedRange, NoteType.NOTE_TYPE_HIGHLIGHT, uniqueId, null, null);
				ILPCourseManager.instance().touchIssue(topic.getIssue());
			} else if (issueModel instanceof ILPExercise) {
				ILPExercise exercise = (ILPExercise)issueModel;
				note = ILPCourseManager.instance().createNoteForExercise_accessPath_type_key_contentType(exercise, encodedRange, NoteType.NOTE_TYPE_HIGHLIGHT, uniqueId, null, null);
				ILPCourseManager.instance().touchIssue(exercise.getIssue());
			}				
			note.setDate(new DateTime());
			note.setLastUpdate(note.getDate());
			note.setText(StringHelper.trim(selectedText));
			note.setUiColor((color == null) ? ILPSettingsHelper.instance().markerColor() : color);
			ILPPersistenceManager.instance().getNoteDao().update(note);
			updateNodeIndexOnNotes(note.getNoteType());
			noteUpdated(note);
		} catch (Exception e) {
			logger.error("Could not create or store note in database. Note is: " + note + ". Reason: " + e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.update.marker.failed");
		}
	}
	
	
	/**
	 * Every marker key under the selection is removed from the page and its note marked deleted;
	 * keys without a note or note text are skipped. A null key list shows a message and returns.
	 * Node indexes and the noteUpdated event with a null note follow in every other case, and a
	 * message appears when nothing was deleted.
	 */
	public void menuRemoveMarkAction() {
		List<String> uniqueKeys = getWebView().markedSelectionKeys();
		String selectedText = StringHelper.trim(getWebView().selectedText());
		String textToDelete = StringHelper.removeAllWhitespaceAndNewlines(selectedText).toLowerCase();
		if (uniqueKeys == null) {
			logger.warn("Got no keys when removing markers in selectedText: " + selectedText);
			ILPBaseRegistry.instance().getViewHelper().sayCode("message.delete.markers.range");
			return;
		}
		boolean didDeleteNote = false;
		for (String key : uniqueKeys) {
			ILPNote note = null;
			try {
				note = noteFromModelAndKey(key);
				if (note == null || note.getText() == null) {
					logger.warn("Could not delete note with selected text: " + selectedText + ", no matching note found");
					continue;
				}
				getWebView().removeMarkedTextWithRange_key(note.getAccessPath(), key);
				ILPCourseManager.instance().makeNoteDeleted(note);
				didDeleteNote = true;
			} catch (Exception e) {
				logger.error("Could not delete note in database. Note is: " + note + ". Reason: " + e);
				continue;
			}
		}
		updateNodeIndexOnNotes(NoteType.NOTE_TYPE_HIGHLIGHT);
		noteUpdated(null);	
		
		if (didDeleteNote == false) {
			ILPBaseRegistry.instance().getViewHelper().sayCode("message.delete.markers.range");
		}
	}
	
	
	/**
	 * Looks up a glossary topic named by the selected text in the course and opens it in a popup,
	 * or shows a not-found notice with that text.
	 */
	public void menuGlossaryAction() {
		String text = getWebView().selectedText();
		
		ILPTopic topic = ILPBookHelper.instance().glossaryTopicForName_course(text, currentIssue().getCourse());
		if (topic != null) {
			webViewNavigationHandler_requestedOpenPopupWithTopic(null, topic);
		} else {
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.glossary.term.not.found", text);
		}
		
	}
	
	/**
	 * Only an invalid URL is caught here; other failures of the clipboard helper reach the caller.
	 */
	public void copyImageAction(String imageUrl) {
		try {
			URL url = new URL(imageUrl);
			ILPBaseRegistry.instance().getResourceHelper().copyImageToClipboard(url);
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.image.copied.to.pasteboard");
		} catch (MalformedURLException e) {
			logger.error("Could not copy image to clipboard");
			ILPBaseRegistry.instance().getViewHelper().displayWarning("message.image.copied.to.pasteboard.failed");
		}
	}
	
	public void copyImageAction(UIImage image) {
		try {			
			ILPBaseRegistry.instance().getResourceHelper().copyImageToClipboard(image);
			ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.image.copied.to.pasteboard");
		} catch (Exception e) {
			logger.error("Could not copy image to clipboard");
			ILPBaseRegistry.instance().getViewHelper().displayWarning("message.image.copied.to.pasteboard.failed");
		}
	}

	public void printCurrentPage() {
		getWebView().execute("window.print()");
	}

	/**
	 * The note type decides which key becomes the target, then navigation to the note's topic or
	 * exercise is started. openPostit is true only during that navigate call and is reset
	 * afterwards; loadSearchItems copies it when it runs inside that call.
	 */
	public void positionAtNote(ILPNote note, Boolean openPostit) {

		if (note.getNoteType().equals(NoteType.NOTE_TYPE_SIDENOTE)) {
			postitKey = note.getKey();
		}
		if (note.getNoteType().equals(NoteType.NOTE_TYPE_HIGHLIGHT)) {
			markerKey = note.getKey();
		}
		this.openPostit = openPostit;
		
		if (note.getTopic() != null) {
			ILPViewRegistry.instance().getViewMediator().navigateAndLoadTopic(note.getTopic(), null);
		} else if (note.getExercise() != null) {
			ILPViewRegistry.instance().getViewMediator().navigateAndLoadExercise(note.getExercise(), null);
		}
		this.openPostit = false;
	}

	/**
	 * Highlights only react to deletion, by removing the marked range. Side notes that are deleted
	 * are removed by key; otherwise title, content, colour, content type, presentation style and
	 * check state are sent. Fixed layout gets the scaled pin width and reference size, reflowable
	 * pages 0 and the default size. Other note types are logged.
	 */
	public void updateNotePresentation(ILPNote note) {
		if (getWebView() == null) {
			return;
		}
		if (note.getNoteType().equals(NoteType.NOTE_TYPE_HIGHLIGHT)) {
			if (note.getNoteDeleted() != null && note.getNoteDeleted()) {
				getWebView().removeMarkedTextWithRange_key(note.getAccessPath(), note.getKey());
			}
			// Update of marker color is not supported
		} else if (note.getNoteType().equals(NoteType.NOTE_TYPE_SIDENOTE)) {
			boolean isFixedLayout = isFixedLayout();
			if (note.getNoteDeleted() != null && note.getNoteDeleted()) {
				getWebView().removeElement(note.getKey());
				getWebView().refreshAllAnnotationElementSizes(isFixedLayout);
				return;
			}
			String key = note.getKey();
			String text = note.getTitle() != null ? note.getTitle() : "";
			String content = getNoteTextOrLinkUrl(note);
			String styleClass = note.getAnnotationColor().getCssClass();
			String contentType = note.getContentTypeEnum().getCssClass();
			String presentationStyle = note.getPresentationStyle();
			boolean checked = note.isChecked();
			float pinWidth = 0.0f;
			float noteRefSizePDF = kNoteFixedLayoutReferenceFontSize;
			String noteTitle = LocalizedString.getInstance().lookup("label.postit");
			if (isFixedLayout)
			{
				pinWidth = kNoteFixedLayoutWidth / currentIssue().getCourse().propertyFloatWithName_defaultValue("zoomScale", 1.0f);
				noteRefSizePDF = getNoteReferenceSize();
			}
			getWebView().updatePostitPresentation(isFixedLayout, key, text, content, styleClass, contentType, presentationStyle, checked, pinWidth, noteRefSizePDF, noteTitle);
			if (isFixedLayout == false) {
				getWebView().refreshAllAnnotationElementSizes(isFixedLayout);
			}
		} else {
			logger.warn("No updateNotePresentation implemented for this noteType: " + note.getNoteType().name());
		}
	}

	/**
	 * Link notes give a local image URL built as the localhost URL plus "imageresource/" plus the
	 * stored URL; external link notes give the link URL for web images, websites and OneNote
	 * links. Other link types and notes without a link give an empty string, and all other content
	 * types give the note text.
	 */
	private String getNoteTextOrLinkUrl(ILPNote note) {
		switch (note.getContentTypeEnum()) {
		case CONTENT_TYPE_LINK:	{
			ILPLink link = note.getFirstLink();
			if (link != null) {
				switch (link.getLinkType()) {
				case LINK_TYPE_IMAGE_LOCAL: {
					return ILPBaseTypes.localhostUrlString() + "imageresource/" + link.getUrl();
				}
				default:
					logger.error("Undefined LinkType:" + link.getLinkType());
				}
			}
			break;
		}
		case CONTENT_TYPE_EXTERNAL_LINK:
			ILPLink link = note.getFirstLink();
			if (link != null) {
				switch (link.getLinkType()) {
				case LINK_TYPE_IMAGE_WEB:
				case LINK_TYPE_WEBSITE:
				case LINK_TYPE_ONENOTE:
				{
					return link.getUrl();					
				}
				default:
					logger.error("Undefined LinkType:" + link.getLinkType());
				}
			}
			break;
		case CONTENT_TYPE_RICH_TEXT:
			return note.getText();
		default:
			return note.getText();
		}
		return "";
	}

	/**
	 * A negative course property noteReferenceSize, the default -1, means the size is derived from
	 * the zoom: 8.0 at zoom 2.0 gives 4.0. A non-negative property is used as is, and without an
	 * issue the default 8.0 is returned.
	 */
	private float getNoteReferenceSize() {
		if (currentIssue() == null) {
			return kNoteFixedLayoutReferenceFontSize;
		}
		float fontSize = currentIssue().getCourse().propertyFloatWithName_defaultValue("noteReferenceSize", -1.0f);
		float noteRefSizePDF = (fontSize < 0.0f) ? kNoteFixedLayoutReferenceFontSize / ILPSettingsHelper.instance().zoomLevel(currentIssue().getCourse()) : fontSize;
		return noteRefSizePDF;
	}
	
	/**
	 * Does nothing when the loaded page belongs to another model. In silent or quiz mode no
	 * annotations are drawn, and silent mode outside quiz disables editable fields. Otherwise
	 * markers, image annotations and side notes are drawn in that order. Then the strategy
	 * disables its field, editable fields are populated and pending navigation targets are applied
	 * and cleared without opening a popover.
	 */
	protected void invokePopulateWebView() {
		
		if (!isCurrentModelLoadedInWebview()) {
			logger.warn("Current model is not loaded in the current webview. Do not populate annotations or editable fields on the current page. ");
			return;
		}

		if (getManagementStrategy().showMarkersAndAnnotations()) {
			if (isSilentModus() || isQuizMode()) {
				if (!isQuizMode()) {
					// no editable fields in quiz modus
					// hide fields in silent modus
					getWebView().disableEditableFields();
				}
			} else {
				
				populateWebViewWithMarkers();
				populateWebViewWithImageAnnotations();
				populateWebViewWithSideNotes();
			}
		}
		getManagementStrategy().disableEditableField();
		populateWebViewWithEditableFields(isSilentModus());
		showSearchItems(false, true);
	}
		
	
	/**
	 * Only the first set target is used, in the order search item, anchor, post-it key, marker
	 * key, scroll position and image href. A search item highlights its matching word or search
	 * text and positions each of its hits starting at its occurrence number: occurrence 3 with 2
	 * matches positions hits 3 and 4.
	 */
	protected void showSearchItems(boolean openPostit, boolean shouldClearAfter) {
		if (currentSearchItem != null) {
			highlightSearchResultsInWebViewWithSearchString(StringUtils.isNotBlank(currentSearchItem.getMatchingWord()) ? currentSearchItem.getMatchingWord() : currentSearchItem.getSearchText());
			for (int i=0; i<currentSearchItem.getNumberOfMatches(); i++) {
				positionSearchResultsInWebView(currentSearchItem.getOccurrenceNumber() + i);
			}
		} else if (getAnchor() != null && getAnchor().length() > 0) {
			positionInWebViewToAnchor(getAnchor());
		} else if (getPostitKey() != null) {
			getWebView().positionAtElementWithId(getPostitKey());
			if (openPostit) {
				ILPNote note = noteFromModelAndKey(getPostitKey());
				getViewDelegate().displayAnnotationPopoverViewForNote(note, false);
			}
		} else if (getMarkerKey() != null) {
			getWebView().positionAtMarkerWithKey(getMarkerKey());
		} else if (getScrollPosition() != null) {
			getWebView().setScrollPosition(getScrollPosition());
		} else if (getResourceHref() != null) {
			getWebView().scrollToImg(getResourceHref());
		}
		if (shouldClearAfter) {
			clearSearchItems();
		}
	}
	
	/**
	 * Blank text highlights nothing; the highlight style comes from a raw config string.
	 */
	private void highlightSearchResultsInWebViewWithSearchString(String highlightText) {
		
		if (StringUtils.isBlank(highlightText)) {
			return;
		}
		String highlightCSSStyle = ApplicationConfig.instance().stringRawForKey("ILPView.ILPEBookDetailViewController.cssStyleHighlightSearchResultUnpositioned");
		getWebView().highlightAllOccurencesOfString_style(highlightText, highlightCSSStyle);
	}
	
	/**
	 * The positioned hit uses a separate raw config style from the plain highlights.
	 */
	private void positionSearchResultsInWebView(int indexOfSearchResult) {
		String highlightCSSStyle = ApplicationConfig.instance().stringRawForKey("ILPView.ILPEBookDetailViewController.cssStyleHighlightSearchResultPositioned");
		getWebView().positionHighlight_style(indexOfSearchResult, highlightCSSStyle);
	}
	
	/**
	 * Positions both by named anchor and by element id, covering pages that use either form.
	 */
	private void positionInWebViewToAnchor(String anchor) {
		getWebView().positionToAnchor(anchor);
		getWebView().positionAtElementWithId(anchor);
	}
	
	
	/**
	 * Orphaned markers and markers without text are skipped. For each other marker the web view
	 * draws its range again, checking the stored text, and returns an access path: the same path
	 * leaves the note unchanged, a different non-empty path is saved, and an empty one marks the
	 * note orphaned so later loads skip it. Errors per marker are logged and the loop continues.
	 */
	private void populateWebViewWithMarkers() {
		List<ILPNote> markers = notesFromModelAndType(NoteType.NOTE_TYPE_HIGHLIGHT);
		for (ILPNote marker : markers) {
			if (marker.getAnnotationPresentationStyle().isOrphaned() || marker.getText() == null || marker.getText().length() == 0) {
				// skip if orphaned or text is null or empty
				continue;
			}
			UIColor markerColor = marker.uiColor();
			try {
				String markerRange = marker.getAccessPath();
				
				String updateAccessPath = getWebView().markEncodedRangeHavingText(markerRange, marker.getText(), markerColor, marker.getKey(), isFixedLayout());
				
				// An empty access path means the marker text could not be found in the page anymore
				if (markerRange.equals(updateAccessPath)) {
					continue;
				}
				
				if (!StringHelper.isEmpty(updateAccessPath) && !markerRange.equals(updateAccessPath)) {
					marker.setAccessPath(updateAccessPath);
					ILPPersistenceManager.instance().getNoteDao().update(marker);
					logger.info(String.format("Update access path: %s of note with key: %s", updateAccessPath, marker.getKey()));
					continue;
				} 
				
				ILPAnnotationPresentationStyle presentationStyle = marker.getAnnotationPresentationStyle();
				presentationStyle.setOrphaned(true);
				marker.setAnnotationPresentationStyle(presentationStyle);
				ILPPersistenceManager.instance().getNoteDao().update(marker);
				logger.warn(String.format("Got empty updateAccessPath. Set marker note orphaned=true. Note key: %s", marker.getKey()));
				
			} catch (Exception e) {
				logger.error(String.format(Locale.ENGLISH, "Could not update note: %s", marker.getKey()));
			}
		}
	}
	
	/**
	 * Each image annotation is drawn with its cleaned SVG text; the returned access paths are
	 * collected, and a changed non-blank path is saved and the issue touched. Afterwards
	 * annotations sharing a collected path are merged.
	 */
	private void populateWebViewWithImageAnnotations() {
		try {
			List<ILPNote> imageAnnotations = notesFromModelAndType(NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
			Set<String> accessPaths = new HashSet<>();
			for (ILPNote imageAnnotation : imageAnnotations) {
				
				String svgTextString = ILPImageAnnotationHelper.cleanSvgJsonComment(imageAnnotation.getText());
				
				String updateAccessPath = getWebView().updateImageAnnotationAtAccessPath_key_text_fixedLayout(imageAnnotation.getAccessPath(), imageAnnotation.getKey(), svgTextString, isFixedLayout());
				
				accessPaths.add(updateAccessPath);
				
				if (StringUtils.isNotBlank(updateAccessPath) && !imageAnnotation.getAccessPath().equalsIgnoreCase(updateAccessPath)) {
					imageAnnotation.setAccessPath(updateAccessPath);
					
					// A changed access path is stored and the issue touched for syncing
					ILPPersistenceManager.instance().getNoteDao().update(imageAnnotation);
					ILPCourseManager.instance().touchIssue(this.currentIssue());
				}
			}			
			mergeImageAnnotations(accessPaths);			
		} catch (Exception e) {
			logger.error(ExceptionFormatter.formatMultiLine("Could not populate image annotations", e));
		}
	}
	
	public boolean isSilentModus() {
		return silentModus;
	}

	public void setSilentModus(boolean silentModus) {
		this.silentModus = silentModus;
	}
	
	/**
	 * For each access path with two or more annotations, the first note becomes the target and
	 * later notes of a matching kind are merged into the accumulated text, marked deleted, and the
	 * target's new text saved with the issue touched. Pure SVG notes are merged only when the
	 * first note was pure SVG; combined SVG and JSON notes are merged from the second note on.
	 * Example: pure SVG notes A, B and C end with A holding merge(merge(A, B), C) and B and C
	 * deleted.
	 */
	private void mergeImageAnnotations(Set<String> accessPaths)
	{
		try 
		{
			for (String accessPath : accessPaths) {
				
				String maintainText = "";
				List<ILPNote> imageAnnotations = notesFromModelAccessPathAndType(accessPath, NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
				
				if (imageAnnotations.size() < 2) {					
					continue;
				}
				
				ILPNote notePrevious = null;
				int i = 0;
				// set when the first annotation is a pure svg one; the following svgs are merged into it
				boolean didStorePrevious = false;
				
				for (ILPNote imageAnnotation : imageAnnotations) 
				{
					String currentText = imageAnnotation.getText();
					if (ILPImageAnnotationHelper.isOnlyContainingSVGText(currentText) && (i == 0 || didStorePrevious)) 
					{	
						if (i == 0) {
							notePrevious = imageAnnotation;
							didStorePrevious = true;
						} else {
							currentText = ILPImageAnnotationHelper.mergeImageAnnotationsSVG(maintainText, currentText);
							imageAnnotation.setNoteDeleted(true);						
							notePrevious.setText(currentText);
							ILPPersistenceManager.instance().getNoteDao().update(imageAnnotation);
							ILPPersistenceManager.instance().getNoteDao().update(notePrevious);
							ILPCourseManager.instance().touchIssue(this.currentIssue());
						}
					} 
					else if (ILPImageAnnotationHelper.isCombinedSvgJsonText(currentText)) 
					{				
						if (i == 0) {
							notePrevious = imageAnnotation;
						} else {
							currentText = ILPImageAnnotationHelper.mergeImageAnnotationsSvgJson(maintainText, currentText);
							imageAnnotation.setNoteDeleted(true);						
							notePrevious.setText(currentText);
							ILPPersistenceManager.instance().getNoteDao().update(imageAnnotation);
							ILPPersistenceManager.instance().getNoteDao().update(notePrevious);
							ILPCourseManager.instance().touchIssue(this.currentIssue());
						}
					} 
					else 
					{
						// Should never come to this, but in case there is another type we use it for nothing
						logger.warn("No match, no pure svg nor svgJson.");
						continue;
					}
					i++;
					maintainText = currentText;
				}
				if (i>1) {					
					logger.info(i + " svgs merged for accesspath: " + accessPath);
				}
			}
		} catch (Exception e) { 
			logger.error(ExceptionFormatter.formatMultiLine("Could not mergeImageAnnotations for accesspaths", e));			
		}
	}

	/**
	 * Side notes are loaded sorted by last update and added one by one; drag and drop and
	 * annotation setup run once after all are in the page. A bad note URL stops the loop and skips
	 * that setup, and the error is logged.
	 */
	private void populateWebViewWithSideNotes() {
		// Load all side notes
		try {
			List<ILPNote> sidenotes = notesFromModelTypeSortBy(NoteType.NOTE_TYPE_SIDENOTE, "ZLASTUPDATE");
			// Add side notes to current view		
			for (ILPNote note : sidenotes) {
				populateWebViewWithNote(note);
			}
			getWebView().installPostitDragAndDrop(isFixedLayout());
			getWebView().initAnnotations();
		} catch (Exception e) {
			logger.error(ExceptionFormatter.formatMultiLine("Could not populate side notes", e));
		}		
	}
	
	/**
	 * The tooltip title is the localized post-it label, followed by ": " and the note title when
	 * present. Fixed layout places the note at its decoded page point with zoom, pin width and
	 * reference size; a failure there is logged. Reflowable pages attach it at its XPath.
	 */
	private void populateWebViewWithNote(ILPNote note) throws MalformedURLException {
		URL noteUrl = buildNoteLinkForKey(note.getKey());
		String noteTitle = LocalizedString.getInstance().lookup("label.postit") + (note.getTitle() != null ? ": " + note.getTitle() : "");
		String accessPath = note.getAccessPath();
		String text = getNoteTextOrLinkUrl(note);
		// Now render it
		if (isFixedLayout()) {
			float pageZoomFactor = ILPSettingsHelper.instance().zoomLevel(currentIssue().getCourse());
			float pinWidth = kNoteFixedLayoutWidth / currentIssue().getCourse().propertyFloatWithName_defaultValue("zoomScale", 1.0f);
			float noteRefSizePDF = getNoteReferenceSize();
			
			try {
				getWebView().addPostitAtPoint(decodePointFromAccessPath(accessPath), pageZoomFactor, noteUrl, note.getKey(), (note.getTitle() != null) ? note.getTitle() : "", text, note.getAnnotationColor().getCssClass(), note.getContentTypeEnum().getCssClass(), note.getPresentationStyle(), note.isChecked(), pinWidth, noteRefSizePDF, noteTitle);
			} catch (Exception e) {
				logger.warn("Could not populate note " + note + ", reason: " + e);
			}
		} else {
			getWebView().addPostitAtXPath(note.getAccessPath(), noteUrl, note.getKey(), (note.getTitle() != null) ? note.getTitle() : "", text, note.getAnnotationColor().getCssClass(), note.getContentTypeEnum().getCssClass(), note.getPresentationStyle(), note.isChecked(), noteTitle);
		}
	}
	
	/**
	 * "50.000000,125.000000" decodes to (50, 125); a path that cannot be parsed leaves the
	 * remaining coordinates at 0 and is logged.
	 */
	private CGPoint decodePointFromAccessPath(String accessPath) {
		CGPoint point = new CGPoint(0,0);
		try {
			point.x = Float.parseFloat(accessPath.split(",")[0]);
			point.y = Float.parseFloat(accessPath.split(",")[1]);			
		} catch (Exception e) {
			logger.warn("Could not decode accessPath as point: " + accessPath, e);
		}
		return point;
	}
	
	/**
	 * Posts noteUpdated with the current issue and the changed note, which may be null after bulk
	 * removal.
	 */
	private void noteUpdated(SharingModel changedModel) {
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("issue", currentIssue());
		options.put("note", changedModel);
		ILPViewRegistry.instance().getViewMediator().postEvent("noteUpdated", options);
	}
	
	public ILPSessionContext getSessionContext() {
		if (sessionContext == null) {
			sessionContext = new ILPSessionContext();
		}
		return sessionContext;
	}
	
	/**
	 * Quiz mode is the session flag session.quiz.mode, false when unset.
	 */
	public boolean isQuizMode() {
		return getSessionContext().booleanForKey("session.quiz.mode", false);
	}

	/**
	 * The explanation box is queued before the dashboard HTML is built with this controller passed
	 * to the builder; it is skipped in the simple UI or once acknowledged, and its command lets
	 * the user turn it off.
	 */
	public void showDashboard(ILPIssueDef issue) {
		ILPDashboardHTMLBuilder dashboardHTML = new ILPDashboardHTMLBuilder(this, issue);
		List<ILPViewTypes.DashboardWidget> widgetList = ILPDashboardViewController.getDashboardWidgetListForCourse(issue.getCourse());

		if (!SystemHelper.isUseSimpleUI() && !ILPSettingsHelper.instance().isAcknowledgedExplanationForDashboard()) {
			ILPWebV2BoxMessage boxMessage = new ILPWebV2BoxMessage(LocalizedString.nls("dashboard.explanation.title"), LocalizedString.nls("dashboard.explanation.text"), WebV2BoxMessageState.WEBV2_BOX_MESSAGE_STATE_INFO, true);
			ILPWebV2BoxMessageCommand command = new ILPWebV2BoxMessageCommand("acknowledgedExplanation/dashboard", LocalizedString.nls("label.doNotShow"));
			boxMessage.addCommand(command);
			addPreparedBoxMessage(boxMessage);
		}
		
		String html = dashboardHTML.getDashboard(widgetList, true);
		if (getWebView() != null) {
			getWebView().setText(html);
		}
	}
	
	public static boolean shouldOpenExternally(String url) {
		if (url != null && (url.contains("?external=true") || url.contains("&external=true"))) {
			return true;
		}
		return ILPBookSettingsHelper.instance().isOpenUrlsExternally() && ILPBaseTypes.isExternalUrl(url);
	}
	
	// ILPWebV2BoxMessage.WebV2BoxMessageHandler interface methods
	
	@Override
	public void addPreparedBoxMessage(ILPWebV2BoxMessage aMessage) {
		// A message equal to one already queued is neither logged nor added again.
		if (preparedBoxMessageList.contains(aMessage)) {
			return; // exists already!
		}
		logMessageBox(aMessage.getText(), aMessage.getState());
		preparedBoxMessageList.add(aMessage);
	}
	
	@Override
	public List<ILPWebV2BoxMessage> getPreparedBoxMessageList() {
		return this.preparedBoxMessageList;
	}

	@Override
	public void injectMessageBox(ILPWebV2BoxMessage aMessage) {
		logger.info("No implementation yet for injecting message box.");
	}

	@Override
	public void removeAllMessageBoxes() {
		logger.info("No implementation yet for removing all message boxes from current webView.");
	}

	@Override
	public void clearPreparedBoxMessageList() {
		preparedBoxMessageList.clear();
	}
		
	@Override
	public void addPreparedBoxMessageTitleCode_textCode_state(String titleCode, String textCode, WebV2BoxMessageState state) {
		// Title and text are resolved as localization codes before the message is queued.
		addPreparedBoxMessage(LocalizedString.getInstance().lookup(titleCode), LocalizedString.getInstance().lookup(textCode), state);
	}

	@Override
	public void addPreparedBoxMessage(String title, String text, WebV2BoxMessageState state) {
		ILPWebV2BoxMessage message = new ILPWebV2BoxMessage(title, text, state);
		addPreparedBoxMessage(message);
	}

	@Override
	public void injectMessageBox(String title, String text, WebV2BoxMessageState state, WebV2BoxMessageTarget target) {
		logger.info("No implementation yet for injecting message box.");
	}

	@Override
	public void injectAndPrepareMessageBox(String title, String text, WebV2BoxMessageState state,
			WebV2BoxMessageTarget target) {
		logger.info("No implementation yet for injectinging and preparing message box.");
	}

	@Override
	public void showOverlayProcessingMessage(String message) {
		logger.info("No implementation yet for showing overlay processing message.");
	}

	@Override
	public void hideOverlayProcessingMessage() {
		logger.info("No implementation yet for hiding overlay processing message.");
	}
	
	// local helper methods
	private void logMessageBox(String aText, WebV2BoxMessageState state) {
		// Empty text is not logged; HTML is turned into plain text and logged at the level
		// matching the state, with info and success both at info level.
		if (StringUtils.isEmpty(aText)) {
			return;
		}
		
		switch (state) {
		case WEBV2_BOX_MESSAGE_STATE_WARN:
			logger.warn("MessageBox Warn: " + HTMLUtils.stringByConvertingHTMLToPlainText(aText));
			break;
		case WEBV2_BOX_MESSAGE_STATE_ERROR:
			logger.error("MessageBox Error: " + HTMLUtils.stringByConvertingHTMLToPlainText(aText));
			break;
		case WEBV2_BOX_MESSAGE_STATE_INFO:
		case WEBV2_BOX_MESSAGE_STATE_SUCCESS:
			logger.info("MessageBox Info: " + HTMLUtils.stringByConvertingHTMLToPlainText(aText));
			break;
		default:
			break;
		}
	}
	
	public ILPSearchItem getCurrentSearchItem() {
		return currentSearchItem;
	}

	public void setCurrentSearchItem(ILPSearchItem currentSearchItem) {
		this.currentSearchItem = currentSearchItem;
	}

	public String getAnchor() {
		return anchor;
	}

	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}

	public String getResourceHref() {
		return resourceHref;
	}

	public void setResourceHref(String resourceHref) {
		this.resourceHref = resourceHref;
	}

	protected void disableMasterToc() {
		ILPViewRegistry.instance().disableMasterToc(currentIssue());
	}
	
	protected void enableMasterToc() {
		ILPViewRegistry.instance().enableMasterToc(currentIssue());
	}
	
	public boolean isTocDisabled() {
		return ILPViewRegistry.instance().isTocDisabled(currentIssue());
	}
	/**
	 * Copies openPostit at call time, then after 200 ms on Android or at once elsewhere applies
	 * the navigation targets without clearing them and enables the master table of contents again.
	 */
	public void loadSearchItems() {
		int delay = SystemHelper.isAndroidSystem() ? 200 : 0;
		Boolean openPostit = this.openPostit;
		
		final boolean open = (openPostit != null) ? openPostit : false;
		ILPViewRegistry.instance().getViewMediator().runInUIThread_afterDelay(new Runnable() {				
			@Override
			public void run() {
				showSearchItems(open, false);
				enableMasterToc();
			}
		}, delay);
	}
	
	/**
	 * False when there is no view delegate.
	 */
	public boolean isFilterDisplayed() {
		return (getViewDelegate() != null) && getViewDelegate().isFilterDisplayed();
	}

	public ILPAbstractDetailViewManagementStrategy getManagementStrategy() {
		return managementStrategy;
	}

	public void setManagementStrategy(ILPAbstractDetailViewManagementStrategy managementStrategy) {
		this.managementStrategy = managementStrategy;
	}
	
	/**
	 * Uses the delegate field to pick a picture and populate it into the question given by its
	 * reference.
	 */
	protected void pickEmbeddedPictureWithQuestionReference(String questionReference) {
		delegate.pickPictureAndPopulate(this, questionReference);
	}
	
	/**
	 * Runs only when checkForVideo found a video and a model is shown. The page script returns a
	 * JSON object of positions, such as {"intro":42}; each entry is stored as a key and Integer
	 * pair under the model's unique key in session storage. A blank result or "undefined" stores
	 * nothing, and a value that is not an Integer ends the loop with a logged error.
	 */
	protected void storeCurrentVideoPositions() {
		try {
			if (hasVideos == false) {
				return;
			}
			String videoPositionsJson = getCurrentVideoPositions();
			if (StringHelper.isBlank(videoPositionsJson) || videoPositionsJson.equals("undefined") ) {
				return;
			}
			if (getCurrentModel() == null) {
				return;
			}
			JSONObject json = new JSONObject(videoPositionsJson);
			Iterator<String> keyIterator = json.keys();			
			ILPSessionStorage storage = ILPBaseRegistry.instance().getSessionStorage();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				Integer position = (Integer) json.get(key);
				storage.addPropertyToPropertiesForKey(getCurrentModel().getUniqueKey(), Pair.of(key, position));
			}
		} catch (Exception e) {
			logger.error("Could not save video positions for current displayed model: " + getCurrentModel(), e);
		}
	}
	
	/**
	 * Reads the positions saved for the model's unique key, turns the map into a JSON string and
	 * hands it to the page script.
	 */
	protected void loadCurrentVideoPositions() {
		try {
			if (getCurrentModel() == null) {
				return;
			}
			
			Map<String, Object> videoPositionsMap = ILPBaseRegistry.instance().getSessionStorage().getPropertiesForKey(getCurrentModel().getUniqueKey());
			if (videoPositionsMap != null) {
				JSONObject json = new JSONObject(videoPositionsMap);
				setVideoPositions(json.toString());
			}
		} catch (Exception e) {
			logger.error("Could not load video positions from previous session for model: " + getCurrentModel(), e);
		}
	}
	
	private String getCurrentVideoPositions() {
		try {
			Object result = getWebView().evaluate("return ILP_GetVideoPositions()");		
			return (String) result;
		} catch (Exception e) {
			logger.error("Could not get video position of current webview and model: " + getCurrentModel());
			return null;
		}
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
	 * doubled again: {"a":"it's"} becomes {"a":"it\'s"}.
	 */
	private void setVideoPositions(String json) {
		try {
			// escape for a single quoted JavaScript string literal
			String escapedJson = json.replace("\\", "\\\\").replace("'", "\\'");
			getWebView().evaluate("ILP_SetVideoPositions('" + escapedJson + "')");		
		} catch (Exception e) {
			logger.error("Could not set video positions of current webview and model: " + getCurrentModel());
		}
	}
	
	/**
	 * True only while a scenario controller was set through setAdditionalViewController.
	 */
	public boolean isInScenarioMode() {
		return (_additionalViewController instanceof ILPAdditionalScenarioViewController);
	}
	
	/**
	 * Only side notes on a topic or exercise can be created; other cases show a warning and return
	 * null. The URL parameters give content type, title, colour (default "1") and either a
	 * position or the id of an element to place the note after, whose XPath becomes the access
	 * path. The note is created, saved, indexed, drawn and opened for editing; any error shows the
	 * same warning and returns null.
	 */
	protected ILPNote createNoteFromUrl(String url, AbstractCoreDataModel currentModel) {
		try {
			if (currentModel == null || !((currentModel instanceof ILPTopic) || (currentModel instanceof ILPExercise))) {
				logger.warn("Could not create note for url: " + url + ", model is null or not an Topic or Exercise. Model: " + currentModel);
				ILPBaseRegistry.instance().getViewHelper().displayWarning(LocalizedString.getInstance().lookup("annotation.message.cannotCreate"));
				return null;
			}
			if (StringHelper.isBlank(url)) {
				logger.warn("Could not create note from url: " + url);
				ILPBaseRegistry.instance().getViewHelper().displayWarning(LocalizedString.getInstance().lookup("annotation.message.cannotCreate"));
				return null;
			}
			
			ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(url);
			NoteType noteType = NoteType.getForShortName(parameters.get("noteType"));
			if (noteType != NoteType.NOTE_TYPE_SIDENOTE) {
				logger.warn("CreatNote for noteType: " + noteType + " is not yet implemented.");
				ILPBaseRegistry.instance().getViewHelper().displayWarning(LocalizedString.getInstance().lookup("annotation.message.cannotCreate"));
				return null;
			}

			ContentType contentType = ContentType.getForShortName(parameters.get("contentType"));
			String placeAfterElementId = parameters.get("placeAfter");
			String accessPath = parameters.getOrDefault("position", null);
			if (StringHelper.isBlank(accessPath)) {
				accessPath = getXpathFromHtmlElement(placeAfterElementId);
			}
			String title = parameters.get("title");
			AnnotationColor annotationColor = AnnotationColor.get(Integer.valueOf(parameters.getOrDefault("color", "1")));

			// ---------  Create Note ------------
			String noteKey = "" + DateHelper.timeIntervalSinceReferenceDate();
			ILPAnnotationPresentationStyle presentationStyle = new ILPAnnotationPresentationStyle();
			
			ILPNote postit = null;
			presentationStyle.setPinned(true);
			if (currentModel instanceof ILPTopic) {
				postit = ILPCourseManager.instance().createNoteForTopic_accessPath_type_key_contentType((ILPTopic)currentModel, "", noteType, noteKey, presentationStyle, contentType);
			} else if (currentModel instanceof ILPExercise) {
				postit = ILPCourseManager.instance().createNoteForExercise_accessPath_type_key_contentType((ILPExercise)currentModel, "", noteType, noteKey, presentationStyle, contentType);
			}				
			postit.setDate(new DateTime());
			postit.setAnnotationColor(annotationColor);
			postit.setTitle(title);
			postit.setAccessPath(accessPath);
			
			ILPPersistenceManager.instance().getNoteDao().update(postit);
			updateNodeIndexOnNotes(postit.getNoteType());
			populateWebViewWithNote(postit);
			getViewDelegate().displayAnnotationPopoverViewForNote(postit, true);
			// ---------  Done ------------
			return postit;
		} catch (Exception e) {
			logger.error("Could not create note from url: " + url + ", and model: " + currentModel, e);
			ILPBaseRegistry.instance().getViewHelper().displayWarning(LocalizedString.getInstance().lookup("annotation.message.cannotCreate"));
			return null;
		}
	};
	
	/**
	 * The element id is escaped for a single-quoted JavaScript string and used as an id selector;
	 * the page script returns the XPath of the first matching element. A null id ends up as the
	 * text "null" in the selector.
	 */
	protected String getXpathFromHtmlElement(String placeAfterElementId) throws SystemException {
		// escape for a single quoted JavaScript string literal
		String escapedElementId = (placeAfterElementId != null) ? placeAfterElementId.replace("\\", "\\\\").replace("'", "\\'") : null;
		String js = "return ILP_GetXPath($('#"+escapedElementId+"').first()[0])";
		String xpath = (String) getWebView().evaluate(js);
		return xpath;
	}

	/**
	 * The address is the part after "mailto:" up to the first "?", and the subject comes from the
	 * query; without a subject the mail is sent with the address only.
	 */
	protected void handleMailToUrl(String url) {
		try {
			ExtendedHashMap<String, String> parameters = StringHelper.extractURLParametersFromURL(url);
			String subject = parameters.get("subject");
			String email = StringHelper.extractStringFrom_until(url.replace("mailto:", ""), "?");
			if (StringHelper.isNotBlank(subject)) {
				ILPViewRegistry.instance().getViewMediator().sendByMail(email, subject);
			} else {
				ILPViewRegistry.instance().getViewMediator().sendByMail(email);
			}
		} catch (Exception e) {
			logger.error("Could not send email: " + url, e);
		}		
	}

	
	/**
	 * A clipboard image becomes a temporary file that the delegate imports without a question
	 * reference and deletes after import.
	 */
	protected void readAndStoreImageFromClipboard() {
		try {
			File tempFile = ILPBaseRegistry.instance().getResourceHelper().readImageFromClipboard();
			if (tempFile != null) {
				logger.info("Image read from users clipboard");
				delegate.populatePicture(this, null, tempFile, true);;
			}
		} catch (Exception e) {
			logger.error("Could not read and store image from clipboard", e);
		}
	}

	/**
	 * Downloads the URL, derives the file extension from the reported MIME type and stops with a
	 * warning when there is none. The stream is copied into a temporary file named "file" plus
	 * that extension, which the delegate imports and keeps.
	 */
	protected void uploadAndInsertFile(String url) {
		try {
			URL fileURL = new URL(url);
			URLConnection connection = fileURL.openConnection();
			try (InputStream inputStream = connection.getInputStream()) {
				String mimeType = connection.getContentType();
				if (ConverterUtil.getFileExtensionForMimeType(mimeType) == null) {
					logger.warn("Could not upload dropped file, fileExtension not supported. url: " + url);
					return;
				}
				File tempFile = File.createTempFile("file", "." + ConverterUtil.getFileExtensionForMimeType(mimeType));
				
				FileUtils.copyInputStreamToFile(inputStream, tempFile);
				
				if (tempFile != null) {
					logger.info("Dropped file read, inserting file");
					delegate.populatePicture(this, null, tempFile, false);
				}
			}
		} catch (Exception e) {
			logger.error("Could not upload and insert file with url: " + url, e);
		}
	}
	
	/**
	 * The argument is a MIME type used only for the temporary file's extension; the file content
	 * is the page's base64 data from getFileAsBase64, decoded and handed to the delegate, which
	 * keeps the file.
	 */
	protected void convertImageAndInsert(String string) throws IOException {
		try {
			String mimeType = string;
			File tempFile = File.createTempFile("file", "." + ConverterUtil.getFileExtensionForMimeType(mimeType));
	
			String base64DataString = (String) getWebView().evaluate("return getFileAsBase64();");
			
			FileUtils.writeByteArrayToFile(tempFile, java.util.Base64.getDecoder().decode(base64DataString.getBytes()));
			
			if (tempFile != null) {
				logger.info("Created file from base64 string, inserting file");
				delegate.populatePicture(this, null, tempFile, false);
			}
		} catch (Exception e) {
			logger.error("Could not convert image", e);
		}
	}

	public abstract ILPAbstractDetailViewControllerDelegate getViewDelegate();

	/**
	 * Together with getModelPkFromBody, this key decides in isCurrentModelLoadedInWebview whether
	 * the loaded page belongs to the current model.
	 */
	public abstract Integer getCurrentModelPk();

	public abstract Integer getModelPkFromBody() throws SystemException;

	protected abstract String getModelTitle();
	
}
