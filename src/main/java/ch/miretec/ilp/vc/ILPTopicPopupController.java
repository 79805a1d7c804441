/*
 * Shows one topic's page in a popup web view. loadTopic saves the registry's current issue in
 * globalIssue and switches the profile to the topic's issue. It then checks access and either
 * shows a not-authorized page or builds the page through preparePage and loads it into the web
 * view. webViewDidFinishLoad later writes the saved issue back to the profile. Link clicks are
 * passed to a navigation handler from the view registry, which also receives the current topic.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebViewSearchWeb;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.view.ILPWebViewNavigationHandler;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.Locale;

import org.apache.commons.lang3.SystemUtils;

/** 
 * Popup View.
 */
public class ILPTopicPopupController extends ILPBaseWebViewNavigationHandler {

	private static ILogger logger = ILPLogManager.getLogger(ILPTopicPopupController.class);

	/**
	 * Issue that was current in the book registry before loadTopic switched the profile, and the
	 * value webViewDidFinishLoad puts back. It stays null until loadTopic runs.
	 */
	private ILPIssueDef globalIssue;
	
	/** The current topic.*/
	private ILPTopic currentTopic;

	
	/**
	 * The topic is only stored here and nothing is displayed. A caller must use loadTopic to show
	 * a page.
	 */
	public ILPTopicPopupController(ILPTopic topic, UIWebViewSearchWeb web) {
		super(web);
		this.currentTopic = topic;
	}
	
	/** 
	 * Load the specified topic (without jump to specified search item).
	 * 
	 * @param topic to load
	 */
	public void loadTopic(ILPTopic topic) {
		
		globalIssue = ILPBookRegistry.instance().getCurrentIssue();
		
		// This switch comes before the authorization check, so it also happens when access is
		// denied and no page is loaded.
		ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(topic.getIssue());
		
		// check authorization
		if (!ILPBookRegistry.instance().authorizationManager().canAccessTopic(topic)) {
			// Both keys are configuration keys that showNotAuthorizedInfo turns into a bundle file
			// name; excerpt issues get their own page.
			if (topic.getIssue().isExcerpt()) {
				showNotAuthorizedInfo("ILPView.excerpt.text.url");
			}
			else {
				showNotAuthorizedInfo("ILPView.unauthorized.text.url");
			}
			return;
		}

		// currentTopic is replaced only after access is granted, so a denied topic leaves the
		// previous one in place for navigation and navigateToTopic.
		currentTopic = topic;
		
		loadCurrentTopic();
	}
	
	private void loadCurrentTopic() {
		try {
			ILPResource resource = currentTopic.getResource();
			
			logger.info(String.format("Loading page of topic: %s, href: %s", currentTopic.getTitle(), resource.getHref()));

			// A resource without data loads nothing, but the topic is still marked as accessed
			// below.
			if (resource.getData() != null) {
				String html = preparePage(resource.getDataString());
				// Link-type topics have their page prepared but never loaded into the web view.
				if (currentTopic.getTopicType() != ILPTopic.TopicType.TOPIC_TYPE_LINK) {
					getWebView().loadHTMLString_baseURL(html, ILPBaseTypes.baseUrl());
				}
			}
			
			logger.info(String.format("Done Loading page of topic: %s, href: %s", currentTopic.getTitle(), resource.getHref()));
			
			ILPCourseManager.instance().markTopicAsAccessed(currentTopic);

		}
		catch(Exception e) {
			// markTopicAsAccessed is inside the try, so after any exception the topic is not
			// marked as accessed.
			Helper.logActionText_withException("Could not load resource", e);
		}
	}
	
	private String preparePage(String body) {
		String fontSizeStyle = "";
		String stylePage = "";
		String zoomPage = "";
		
		// Fixed-layout courses scale the whole body with a CSS transform. Other courses get a
		// relative font size instead, so only one of stylePage and fontSizeStyle is filled.
		boolean fixedLayout = currentTopic.getIssue().getCourse().isFixedLayout();
		String linkPrefix = String.format("http://localhost:%d/", Integer.valueOf(ILPBaseSettingsHelper.instance().jettyPort()));
		if (fixedLayout) {
			// scale the page to fit the width of the web view
			int width = (int)getWebView().getSize().width;
			float scale = ILPSettingsHelper.instance().zoomLevel(currentTopic.getIssue().getCourse(), width);
			// Locale.ENGLISH keeps a decimal point, so a scale of 0.75 is written as "0.750000" in
			// all three transforms.
			stylePage = String.format(Locale.ENGLISH, 
				"-webkit-transform: scale(%f); -webkit-transform-origin: 0 0; " +
				"-moz-transform: scale(%f); -moz-transform-origin: 0 0; " +
				"transform: scale(%f); transform-origin: 0 0;", 
				scale, scale, scale );
			zoomPage = "<meta name='viewport' content='width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=5.0, user-scalable=yes'/>";
		} else {
			float fontSize = ILPSettingsHelper.instance().adjustedFontSize(currentTopic.getIssue());
			// With an adjusted size of 1.25 this gives "font-size: 1.2500em;".
			fontSizeStyle = String.format(Locale.ENGLISH, "font-size: %.4fem;", fontSize);
		}
		
		// Fragments without an html tag are wrapped in a minimal XHTML page so that a head tag
		// exists to anchor the injected resources.
		if (!body.contains("<html")) {
			body = String.format(Locale.ENGLISH, 
					"<?xml version='1.0' encoding='utf-8'?> <html xmlns='http://www.w3.org/1999/xhtml'> <head> </head> <body> %s </body></html>", 
					body);
		}
		
		// The anchor is the first opening head tag, attributes included; the injected links,
		// script, style and viewport meta go directly after it.
		String anchor = StringHelper.firstMatchingString(body, "(<head[^>]*?>)");

		String addStyleLibIUOnlyString = ILPBookHelper.getEmbeddedUrlIfEnabled("http://localhost/assets/ILPBookAdditions.css", currentTopic.getIssue());
		
		String addJSLibIUOnlyString = ILPBookHelper.getEmbeddedUrlIfEnabled("http://localhost/assets/ILPBookAdditions.js", currentTopic.getIssue());

		
		String replacement = anchor + String.format(Locale.ENGLISH, 
					"<link href='http://bundle/webResources/StyleAdditions.css' type='text/css' rel='stylesheet'/>" +
					"<script type=\"text/javascript\" src=\"" + addJSLibIUOnlyString + "\"></script>" +
					"<link  type='text/css' href='http://bundle/webResources/${app.code}.css' rel='stylesheet'/> " +
					"<link  type='text/css' href='http://localhost/stylesheet.css' rel='stylesheet'/> " +
					"<link type=\"text/css\" href=\"" + addStyleLibIUOnlyString + "\" rel=\"stylesheet\"/>" +
					"<style type=\"text/css\">body.%s, body {      %s     %s}"+
					"div.pageNavigationTable { visibility: hidden; }" +
					"</style>%s",
			        ApplicationConfig.instance().getString("ILPView.ILPEBookDetailViewController.cssClassBody"),
			        fontSizeStyle, stylePage, zoomPage);
		
		// The order matters: the head injection runs before the app-code replacement, so the
		// injected ${app.code}.css link is resolved too. Every exact copy of the anchor text is
		// replaced.
		body = body
			.replace("${language.code}", currentTopic.getIssue().getCourse().getLanguageCode().toLowerCase()) // field used in topic html
			.replace(anchor, replacement)
			.replace("${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code"))
			;
		
		if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS) {
			body = body.replace("http://localhost/", linkPrefix);

			if (fixedLayout) {
				// also adapt hrefs using regex
				body = body.replaceAll("href=([\"'])([^:\"']+)[\"']", "href=$1" + linkPrefix + "$2$1");
				
				// also adapt srcs using regex
				body = body.replaceAll("src=([\"'])([^:\"']+)[\"']", "src=$1" + linkPrefix + "$2$1");
			}
		}
		
		body = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(body);
    	
    	return body;
	}

    /**
     * A new handler is requested for each navigation with this controller as delegate, and its
     * decision is returned unchanged.
     */
    public boolean webView_shouldStartLoadWithRequest_navigationType(NSURLRequest request, WebHelper.UIWebViewNavigationType type) {
		ILPWebViewNavigationHandler handler = ILPViewRegistry.instance().getViewControllerFactory().navigationHandlerWithDelegate(this);
    	return handler.webView_shouldStartLoadWithRequest_navigationType_currentTopic(getWebView(), request, type, currentTopic);
	}

	@Override
	public void webViewNavigationHandler_requestedStoreCurrentModel(ILPWebViewNavigationHandler handler) {
		ILPViewRegistry.instance().getViewMediator().saveCurrentModelOfCurrentIssue();
	}

	/**
	 * The search text and highlight item are ignored; every load goes through the
	 * authorization-checked loadTopic.
	 */
	@Override
	protected void loadTopic(ILPTopic topic, String searchText, ILPSearchItem searchItemToHighlight) {
		loadTopic(topic);
	}

	@Override
	protected void loadTopic_disableScroll(ILPTopic topic, boolean disableScroll) {
		loadTopic(topic);
	}

	public void webViewDidFinishLoad() {
		ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(globalIssue);
	}

	public void navigateToTopic() {
		ILPViewRegistry.instance().getViewMediator().selectTopicInTOC(currentTopic, false, null, null);
	}

	/**
	 * Show the info to access the book.
	 */
	private void showNotAuthorizedInfo(String type) {
		// type is a configuration key whose value is the name of a localized bundle HTML file.
		String fileName = ApplicationConfig.instance().stringForKey(type);
		try {
			String html = FileHelper.localizedContentsOfAppConfigBundleResource(fileName);

			html = html.replace("ilp://", "http://localhost/");
   	
	    	html = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(html);

			if (getWebView() != null) {
				getWebView().setText(html, true);
			}
		}
	    catch(Exception e) {
			// If the file can't be read, a short localized access-denied text is shown instead.
			logger.error("Could not read html file: "+fileName);
			if (getWebView() != null) {
				getWebView().setText(LocalizedString.getInstance().lookup("message.access.denied"));
			}
	    }
	}
	
	/**
	 * Script requests from the navigation handler are ignored in the popup.
	 */
	@Override
	public void webViewNavigationHandler_requestExecuteScriptWS(String script, String value) {
	}

}
