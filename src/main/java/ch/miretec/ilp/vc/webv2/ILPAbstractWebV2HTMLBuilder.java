/*
 * Turns bundled HTML templates with ${name} placeholders into finished pages for a web view.
 * Subclasses supply the page skeleton; finalizeHtml runs a fixed pipeline: global values,
 * localized strings found by key, queued box messages from the box message handler, socket
 * identifier and port, removal of any placeholder still left, then encoding bundle URLs for local
 * loading. The builder holds a web view controller or a settings view controller, which supplies
 * the browser id for the socket placeholders. Templates are looked up app-specific first, then in
 * the app config bundle, then in the config bundle.
 */
package ch.miretec.ilp.vc.webv2;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.vc.ILPAbstractSettingsViewController;
import ch.miretec.ilp.vc.webv2.ILPWebV2BoxMessage.WebV2BoxMessageHandler;
import ch.miretec.ilp.view.ILPHTMLHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public abstract class ILPAbstractWebV2HTMLBuilder {
	private static final ILogger	logger	= ILPLogManager.getLogger(ILPAbstractWebV2HTMLBuilder.class);

	private ILPAbstractSettingsViewController settingsViewController;
	private ILPAbstractWebV2ViewController viewController;
	private WebV2BoxMessageHandler		boxMessageHandler;

	public ILPAbstractWebV2HTMLBuilder(ILPAbstractWebV2ViewController viewController, WebV2BoxMessageHandler boxMessageDelegate) {
		this.viewController = viewController;
		this.boxMessageHandler = boxMessageDelegate;
	}

	/**
	 * The view controller also serves as the box message handler, so its queued messages are drawn
	 * into every finalized page.
	 */
	public ILPAbstractWebV2HTMLBuilder(ILPAbstractWebV2ViewController viewController) {
		this(viewController, viewController);
	}

	/**
	 * With only a settings controller, the box message handler stays null, so ${messageBox} is
	 * never filled and is later removed as a leftover placeholder.
	 */
	public ILPAbstractWebV2HTMLBuilder(ILPAbstractSettingsViewController settingsViewController) {
		this.settingsViewController = settingsViewController;
	}

	/**
	 * With an empty target, fillMessageBox returns the bare box markup, which is then finalized as
	 * a page of its own.
	 */
	String getMessageBox(ILPWebV2BoxMessage message) {
		return finalizeHtml(fillMessageBox("", message));
	}

	/**
	 * The page id is a config key whose value names a localized bundle resource; only global
	 * placeholders and URL encoding are applied, not the full finalizeHtml pipeline.
	 */
	public String getInternalPage(String pageId) {
		String html = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(replaceGlobalPlaceholders(FileHelper.localizedContentsOfAppConfigBundleResource(ApplicationConfig.instance().getString(pageId))));

		if (UserDefaults.globalDefaults().booleanForKey("dumpHtml", false)) {
			ILPInitializer.instance().dumpHtml(html, "internal-" + this.getClass().getSimpleName().toLowerCase() + ".html");
		}

		return html;
	}

	/**
	 * The subclass skeleton must contain ${content}, which receives the auto-start overlay
	 * carrying the message.
	 */
	String getOverlayPage(String message) {
		return finalizeHtml(fillContentOverlayAutoStart(getStructureHtml(), message));
	}

	public String finalizeHtml(String html) {
		String htmlCode = fillPreparedBoxMessages
				(replaceSimpleLocalizedStrings
				(replaceGlobalPlaceholders
						(html)));

		// Leftovers are stripped only after the socket values are in, so any placeholder no
		// earlier step filled disappears from the page.
		htmlCode = removeLeftOverPlaceholders(replaceWebSocketPlaceholders(htmlCode));
		htmlCode = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(htmlCode);

		if (UserDefaults.globalDefaults().booleanForKey("dumpHtml", false)) {
			// the debugging tag only goes into the dumped file, not into the returned page
			String debugHtml = addDebuggingTag(htmlCode);

			ILPInitializer.instance().dumpHtml(debugHtml, this.getClass().getSimpleName().toLowerCase() + ".html");
		}

		return htmlCode;
	}

	private String replaceWebSocketPlaceholders(String html) {
		try {
			// On Android the socket placeholders stay in the page and are later stripped as
			// leftovers.
			if (SystemHelper.isAndroidSystem()) return html;

			// replace placeholders
			String browserId = "";

			// The web view controller takes precedence; with neither controller the identifier is
			// filled with an empty string.
			if (getViewController() != null) {
				browserId = getViewController().getBrowserDelegate().getBrowserId();
			} else if (getSettingsViewController() != null) {
				browserId = getSettingsViewController().getBrowserDelegate().getBrowserId();
			}

			// Only the first occurrence of each socket placeholder is replaced. If looking up the
			// browser id throws, the page is returned without these replacements.
			html = rfo("${socketIdentifier}", browserId, html);
			html = rfo("${socketPort}", String.valueOf(ILPBaseSettingsHelper.instance().jettyPort()), html);

		} catch (Exception e) {
			logger.error("Could not replace body tag placeholder", e);
		}

		return html;
	}

	/**
	 * The matcher scans the unchanged original text while html is rewritten, so every placeholder
	 * is still found. A key is replaced only when the lookup returns something other than the key
	 * itself and non-empty, and String.replace then changes every copy of that placeholder at
	 * once.
	 */
	private String replaceSimpleLocalizedStrings(String html) {
		// search for simple localized strings
		Pattern pattern	= Pattern.compile("\\$\\{([a-zA-Z0-9_.-]*)\\}");

		Matcher matcher = pattern.matcher(html);

		// find values for keys
		while (matcher.find())
		{
			String key = matcher.group(1);
			String value = nls(key);

			if (!value.equals(key) && (!value.isEmpty())) {
				html = html.replace(matcher.group(), value);
			}
		}

		return html;
	}

	/**
	 * Prepends the class pDev to the body's class attribute; Jsoup re-serializes the whole
	 * document, so the dumped file may be formatted differently from the returned page.
	 */
	private String addDebuggingTag(String html) {
		if (!StringUtils.contains(html, "<body")) return html;

		Document document = Jsoup.parse(html);
		Elements body = document.select("body");

		if ((body != null) && (!body.isEmpty())) {
			String classesString = "pDev " + body.attr("class");

			body.attr("class", classesString);
		}

		return document.toString();
	}

	protected String replaceOrReturn(String originalString, String searchString, String replaceString) {
		// An empty original yields the replacement itself rather than an empty result.
		if (StringHelper.isEmpty(originalString)) return replaceString;

		return originalString.replace(searchString, replaceString);
	}

	/**
	 * All queued messages are rendered, concatenated into the first ${messageBox}, and the queue
	 * is cleared so each message appears on only one page. An empty queue fills the slot with an
	 * empty string.
	 */
	private String fillPreparedBoxMessages(String html) {
		if (boxMessageHandler == null) return html;

		String complete = "";

		for (ILPWebV2BoxMessage message : boxMessageHandler.getPreparedBoxMessageList()) {
			complete += fillMessageBox("", message);
		}

		boxMessageHandler.clearPreparedBoxMessageList();

		return rfo("${messageBox}", complete, html);
	}

	/**
	 * Drops every ${messageBox} and renames ${inlineMessageBox} to ${messageBox}, so queued
	 * messages land in the inline slot instead.
	 */
	public String replaceMessageBoxToInlineMessageBox(String html) {
		return html.replace("${messageBox}", "").replace("${inlineMessageBox}",  "${messageBox}");
	}

	public ILPAbstractWebV2ViewController getViewController() {
		return viewController;
	}

	public void setViewController(ILPAbstractWebV2ViewController viewController) {
		this.viewController = viewController;
	}

	public ILPAbstractSettingsViewController getSettingsViewController() {
		return settingsViewController;
	}

	public void setSettingsViewController(ILPAbstractSettingsViewController settingsViewController) {
		this.settingsViewController = settingsViewController;
	}

	/**
	 * For name "templates/portalV2/a.html" and app code "abc", the first try is
	 * "templates/portalV2/abc_a.html". If no source has the file, null is logged and returned.
	 */
	public String loadTemplateWithName(String name) {

		// first we check for a app specific file
		String directory = StringHelper.extractLeadingString_beforeLast(name, "/");
		String file = StringHelper.extractTrailingString_after(name, "/");
		String applicationCode = ApplicationConfig.instance().getString("ILPView.app.code");
		String appSpecificPath = directory + "/" + applicationCode + "_" + file;

		String html = FileHelper.contentsOfAppConfigBundleResource(appSpecificPath);

		// if not found, we chack the normal path
		if (html == null) {
			html = FileHelper.contentsOfAppConfigBundleResource(name);
		}

		if (html == null) {
			html = FileHelper.contentsOfConfigBundleResource(name);
		}

		if (html == null) {
			logger.error("Could not load template named: " + name);
		}

		return html;
	}

	public String nls(String key, Object... arguments) {
		return LocalizedString.getInstance().lookup(key, arguments);
	}

	public String nls(String key) {
		return LocalizedString.getInstance().lookup(key);
	}

	//* replaceFirstOccurrenceOfString_withString_inString
	// rfo("replace", "by", "stringToChange");
	public String rfo(String search, String replace, String stringToChange) {
		return StringHelper.replaceFirstOccurrenceOfString_withString_inString(search, replace, stringToChange);
	}

	//* replaceAllOccurrencesOfString_withString_inString
	// rao("replace", "by", "stringToChange");
	public String rao(String search, String replace, String stringToChange) {
		return stringToChange.replace(search, replace);
	}

	//* replaceFirstOccurrenceOfLocalizedKey_inString
	// rfol("keyOfString", "stringToChange");
	public String rfol(String key, String stringToChange) {
		return rfo("${" + key + "}", nls(key), stringToChange);
	}

	//* replaceAllOccurrencesOfLocalizedKey_inString
	// raol("keyOfString", "stringToChange");
	public String raol(String key, String stringToChange) {
		return rao("${" + key + "}", nls(key), stringToChange);
	}

	/**
	 * A 6-character index such as "00ff00" gains a leading hash ("#00ff00"), a 7-character one is
	 * returned as is, and null or any other length falls back to the default colour.
	 */
	public String hexColorCodeForColorIndex(String colorIndex) {
		if (colorIndex == null) return "#a45f87";

		if (colorIndex.length() == 6) {
			return "#" + colorIndex;
		} else if (colorIndex.length() == 7) {
			logger.debug("Color Index has already lenght 7 - it should be saved without the hash at the begining");
			return colorIndex;
		}

		return "#a45f87";
	}

	//* Spacers
	public String addSpacerAboveElement(String element, String theSize) {
		// The spacer template's first ${size} receives the given size, and the spacer is placed on
		// the line before the element.
		String spacer = loadTemplateWithName("templates/portalV2/portalV2SpacerTemplate.html");

		spacer = rfo("${size}", theSize, spacer);

		return spacer + "\n" + element;
	}

	public String addSpacerBelowElement(String element, String theSize) {
		String spacer = loadTemplateWithName("templates/portalV2/portalV2SpacerTemplate.html");

		spacer = rfo("${size}", theSize, spacer);

		return element + "\n" + spacer;
	}

	/**
	 * Every occurrence of each global placeholder is replaced, and the theme suffix is fixed to
	 * "default".
	 */
	private String replaceGlobalPlaceholders(String html) {
		String appCode = ApplicationConfig.instance().stringForKey("ILPView.app.code");
		String envInfoClasses = ILPHTMLHelper.instance().getEnvironmentInfoClassesString(false, false, null);

		html = html.replace("${language.code}", ILPBaseSettingsHelper.instance().appLanguageCode());
		html = html.replace("${app.code}", appCode);
		html = html.replace("${environmentInfoClasses}", envInfoClasses);
		html = html.replace("${cssThemeSuffix}", "default");

		return html;
	}

	private String removeLeftOverPlaceholders(String html) {
		// Matches names of word characters, dots and hyphens, so "${portalV2.missing}" is removed
		// entirely.
		return html.replaceAll("\\$\\{[\\w\\d\\.-]*\\}", "");
	}

	protected String fillMessageBox(String html, ILPWebV2BoxMessage message) {
		return fillMessageBox(html, message.getTitle(), message.getText(), message.getState().getCode(), message.isCloseable(), message.getCommands());
	}

	/**
	 * The close button's label is localized, and a box that is not closeable gets the pHidden
	 * class. With an empty target the filled box is returned alone; otherwise it goes into the
	 * target's first ${messageBox}.
	 */
	protected String fillMessageBox(String html, String title, String message, String state, boolean isCloseable, List<ILPWebV2BoxMessageCommand> commands) {
		String messageBox = loadTemplateWithName("templates/portalV2/portalV2MessageBoxTemplate.html");

		// Apostrophes become &apos; so the title cannot end a single-quoted attribute in the
		// template.
		title = (title == null) ? "" : title.replace("'", "&apos;");

		String cssHidden = (!isCloseable) ? "pHidden" : "";

		messageBox = rfol("portalV2.aria.messageBox.close", messageBox);
		messageBox = rfo("${portalV2.text.messageBox.mainTitle}", title, messageBox);
		messageBox = rfo("${message}", message, messageBox);
		messageBox = rfo("${status}", state, messageBox);
		messageBox = rfo("${cssHidden}", cssHidden, messageBox);

		messageBox = fillMessageBoxCommands(messageBox, commands);

		if (StringHelper.isEmpty(html)) return messageBox;

		html = rfo("${messageBox}", messageBox, html);

		return html;
	}

	/**
	 * With one command the button gets the "reduced" class; with several, none does. A null list
	 * returns html unchanged, leaving ${commands} for leftover removal, while an empty list fills
	 * it with an empty string.
	 */
	private String fillMessageBoxCommands(String html, List<ILPWebV2BoxMessageCommand> commands) {
		String messageBoxCommand = loadTemplateWithName("templates/portalV2/portalV2MessageBoxCommandTemplate.html");

		StringBuffer messageBoxCommands = new StringBuffer(500);

		if (commands == null) return html;

		int buttonWidthReduction = (commands.size() == 1) ? 1 : 0;

		for (ILPWebV2BoxMessageCommand command : commands) {
			String temp = rfo("${command}", command.getCommand(), messageBoxCommand);
			temp = rfo("${label}", command.getLabel(), temp);
			temp = rfo("${reduced}", (buttonWidthReduction != 0) ? "reduced" : "", temp);

			messageBoxCommands.append(temp);
		}

		// An empty target returns just the concatenated command buttons.
		if (StringHelper.isEmpty(html)) return messageBoxCommands.toString();

		return rfo("${commands}", messageBoxCommands.toString(), html);
	}

	private String fillContentOverlayAutoStart(String html, String message) {
		String contentOverlayAutoStart = loadTemplateWithName("templates/webV2/webV2ContentOverlayAutoStartTemplate.html");
		contentOverlayAutoStart = rfo("${message}", message, contentOverlayAutoStart);

		return html.replace("${content}", contentOverlayAutoStart);
	}

	/**
	 * The third flag picks the "active" or "disabled" marker inserted into the template.
	 */
	protected String getButton(String label, String command, boolean active) {
		String button = loadTemplateWithName("templates/webV2/webV2ButtonTemplate.html");

		button = rfo("${label}", label, button);
		button = rfo("${command}", command, button);
		button = rfo("${active}", (active) ? "active" : "disabled", button);

		return button;
	}

	/**
	 * Subclasses return the page skeleton; getOverlayPage relies on it containing ${content}.
	 */
	protected abstract String getStructureHtml();
}
