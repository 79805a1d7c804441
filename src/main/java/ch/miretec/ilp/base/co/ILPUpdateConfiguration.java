/*
 * Parses an update descriptor XML into an update decision and a localized HTML notice.
 * handleDocument reads the target version and identifier from the root element and takes the p2
 * repository or installer URL whose target attribute applies to the running system. It also
 * gathers the title, header, items and footer from the info element chosen by language.
 * formatedHtml then wraps these into an HTML fragment and fills a loaded page template, so it
 * relies on handleDocument having set targetVersion.
 */
package ch.miretec.ilp.base.co;

import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.gdata.AbstractXMLDOMParser;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.SystemHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class ILPUpdateConfiguration extends AbstractXMLDOMParser {

	/**
	 * This placeholder in repository and installer URLs is replaced by the targetVersion
	 * attribute, so "repo/${targetVersion}" with targetVersion "2.1" becomes "repo/2.1".
	 */
	private final static String kTargetVersion = "${targetVersion}";
	private static ILogger logger = ILPLogManager.getLogger(ILPUpdateConfiguration.class);
	

	private boolean useP2ForUpdate;
	
	private boolean useInstallerForUpdate;
	
	private URL p2UpdateSiteURL;
	
	private URL installerURL;
	
	private String targetVersion;
	
	private String identifier;
	
	private String languageCode = "DE"; //default language
	
	private String title="";
	
	private String header="";
	
	private String footer = "";
	
	private List<String> items = new ArrayList<String>();
	
	private float currentVersionNumber;
	
	private float targetVersionNumber;
	
	/**
	 * @param languageISOCode of the target
	 */
	public ILPUpdateConfiguration(String languageISOCode) {
		super();
		// Upper-casing matches the language attribute compared by the info XPath, so "de" looks up
		// language 'DE'; a null code throws NullPointerException here.
		this.languageCode = languageISOCode.toUpperCase();
	}


	/**
	 * @param languageISOCode of the target
	 * @param clientXML input to parse
	 */
	public ILPUpdateConfiguration(String languageISOCode, String clientXML){
		super();
		this.languageCode = languageISOCode.toUpperCase();
		// The XML string becomes the inherited xmlData input of the parser.
		xmlData = new NSMutableData(clientXML);
	}
	
	@Override
	public void handleDocument(GDataXMLDocument document) throws DataException {
		GDataXMLElement rootElement = document.getRootElement();
		this.targetVersion = rootElement.attributeForName("targetVersion").stringValue();
		this.identifier = rootElement.attributeForName("identifier").stringValue();
		// A targetVersion that cannot be parsed becomes Float.MAX_VALUE, and a program version
		// that cannot be parsed becomes 0.
		this.targetVersionNumber = ConverterUtil.convertDecimalStringToFloat_defaultValue(targetVersion, Float.MAX_VALUE);
		this.currentVersionNumber = ConverterUtil.convertDecimalStringToFloat_defaultValue(SystemHelper.programVersion(), 0);
		for(GDataXMLElement element : rootElement.nodesForXPath("p2Repo")) {
			if(targetTypeAppliesWithCurrentSystem(element)) {
				URL url;
				try {
					String urlString = element.attributeForName("url").stringValue();
					// The flag follows the last applicable p2Repo element and is set before the
					// URL is parsed. A malformed URL therefore logs a warning while the flag stays
					// true and p2UpdateSiteURL keeps any earlier value.
					this.useP2ForUpdate = StringUtils.isNotBlank(urlString);
					if(useP2ForUpdate) {
						urlString = urlString.replace(kTargetVersion, this.targetVersion);
						url = new URL(urlString);
						p2UpdateSiteURL = url;
					}
				} catch (MalformedURLException e) {
					logger.warn("Could not parse p2Repo url", e);
				}
			}
		}
		for(GDataXMLElement element : rootElement.nodesForXPath("installer")) {
			if(targetTypeAppliesWithCurrentSystem(element)) {
				URL url;
				try {
					String urlString = element.attributeForName("url").stringValue();
					this.useInstallerForUpdate = StringUtils.isNotBlank(urlString);
					if(useInstallerForUpdate) {
						urlString = urlString.replace(kTargetVersion, this.targetVersion);
						url = new URL(urlString);
						installerURL = url;
					}
				} catch (MalformedURLException e) {
					logger.warn("Could not parse installer url", e);
				}
			}
		}
		// When both apply, the installer wins; when neither applies, only an error is logged and
		// both flags stay false.
		if(useInstallerForUpdate && useP2ForUpdate) {
			logger.error("Consistency problem: Both installer and p2Repo are set for the current system. Using installer");
			useP2ForUpdate = false;
		}else if(!useInstallerForUpdate && !useP2ForUpdate) {
			logger.error("Consistency problem: Neither installer nor p2Repo are set for the current system!!");		
		}
		// The info element is chosen in three steps: the configured language, then DE, then the
		// first info element of any language. For example, FR with only DE and EN infos uses DE.
		// With no info element at all, title, header and footer stay empty and no items are added.
		List<GDataXMLElement> infos = rootElement.nodesForXPath(String.format("info[@language = '%s']",this.languageCode));
		if(infos.size() == 0){
			logger.warn("Language " + this.languageCode + " not defined in info element, trying with DE");
			infos = rootElement.nodesForXPath(String.format("info[@language = '%s']","DE"));
		}
		if(infos.size() == 0){
			logger.warn("Language " + this.languageCode + " not defined in info element, trying with first");
			infos = rootElement.nodesForXPath(String.format("info"));
			infos = infos.subList(0, Math.min(1, infos.size()));
		}
		for(GDataXMLElement info: infos){			
			// Title, header and footer keep the last applicable element, while items accumulate
			// across all selected info elements.
			for(GDataXMLElement element : info.nodesForXPath("title")) {
				if(targetTypeAppliesWithCurrentSystem(element)) {
					this.title = element.asContentXMLText();
				}
			}
			for(GDataXMLElement element : info.nodesForXPath("header")) {
				if(targetTypeAppliesWithCurrentSystem(element)) {
					this.header = element.asContentXMLText();
				}
			}
			for(GDataXMLElement element : info.nodesForXPath("items/item")) {
				if(targetTypeAppliesWithCurrentSystem(element) && currentVersionAppliesWithTargetVersion(element)) {
					this.items.add(element.asContentXMLText());
				}
			}
			for(GDataXMLElement element : info.nodesForXPath("footer")) {
				if(targetTypeAppliesWithCurrentSystem(element)) {
					this.footer = element.asContentXMLText();
				}
			}
		}
	}
	
	

	public String formatedHtml() {
		StringBuffer buf = new StringBuffer();
		// The fragment is built in display order: heading, header paragraph, a square-bullet list
		// of items, then the footer paragraph.
		buf.append(String.format("<h2  class='updateInfo'>%s</h2>", title));
		buf.append("<div class='description'>");
		buf.append(String.format("<p  class='updateInfo'>%s</p>", header));
		buf.append("<ol style='list-style-type:square;'>");
		for(String item : items) {
			buf.append(String.format("<li class='description' >%s</li>", item));
		}
		buf.append("</ol>");
		buf.append(String.format("<p  class='updateInfo'>%s</p>", footer));
		buf.append("</div>");
		
		
		String ilpBaseTemplateFileName = "appUpdateResultTemplate.html";
		ILPBaseSettingsHelper templateLoader = ILPBaseSettingsHelper.instance();
		// The template text comes from ILPBaseSettingsHelper, and each placeholder below is
		// replaced at every occurrence.
		String html = templateLoader.loadTemplateWithName(ilpBaseTemplateFileName);
		
		//replace resultText and title and headline
		html = html.replace("${text}", buf.toString());
		html = html.replace("${app.code}", ApplicationConfig.instance().stringForKey("ILPView.app.code"));
		html = html.replace("${language.code}", languageCode);
		// Only targetVersion is HTML-escaped. A null targetVersion, as before handleDocument has
		// run, makes escapeHtml4 return null and the replace call throw NullPointerException.
		html = html.replace("${targetVersion}", StringEscapeUtils.escapeHtml4(this.targetVersion));
		
		
		String pageWithBaseUrl2Userspace = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(html);
		return pageWithBaseUrl2Userspace;
	}
	
	
	public boolean isUseP2ForUpdate() {
		return useP2ForUpdate;
	}


	/**
	 * These setters let callers override what handleDocument decided.
	 */
	public void setUseP2ForUpdate(boolean useP2ForUpdate) {
		this.useP2ForUpdate = useP2ForUpdate;
	}


	public boolean isUseInstallerForUpdate() {
		return useInstallerForUpdate;
	}


	public void setUseInstallerForUpdate(boolean useInstallerForUpdate) {
		this.useInstallerForUpdate = useInstallerForUpdate;
	}


	public URL getP2UpdateSiteURL() {
		return p2UpdateSiteURL;
	}


	public void setP2UpdateSiteURL(URL p2UpdateSiteURL) {
		this.p2UpdateSiteURL = p2UpdateSiteURL;
	}


	public URL getInstallerURL() {
		return installerURL;
	}


	public void setInstallerURL(URL installerURL) {
		this.installerURL = installerURL;
	}


	public String getTargetVersion() {
		return targetVersion;
	}


	public String getIdentifier() {
		return identifier;
	}


	public String getLanguageCode() {
		return languageCode;
	}


	protected String getTitle() {
		return title;
	}


	protected String getHeader() {
		return header;
	}


	protected String getFooter() {
		return footer;
	}


	/**
	 * This returns the live list, so changes a caller makes show up in formatedHtml.
	 */
	protected List<String> getItems() {
		return items;
	}


	private boolean targetTypeAppliesWithCurrentSystem(GDataXMLElement element) {
		// An element without a target attribute passes null to ILPBaseTypes.targetTypeForName.
		String typeString = element.attributeForName_defaultValue("target", null); 
		return ILPBaseTypes.targetTypeForName(typeString).appliesWithCurrentSystem();
	}
	
	private boolean currentVersionAppliesWithTargetVersion(GDataXMLElement element) {
		// This always returns true, so every item that passes the target check is listed.
		return true;
	}

	
}
