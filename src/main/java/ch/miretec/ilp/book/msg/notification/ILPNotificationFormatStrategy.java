/*
 * Turns notification payloads into HTML and decides whether a notification is shown at all,
 * filtering content by the app's database version. The payload root holds a messaging element,
 * whose version attributes gate showMessageInNotifications, and a content element with info blocks
 * per language. The info block for the app language, or else the first one, supplies title,
 * sender, lead and body. getContentAsHtml walks that block's children into HTML, dropping elements
 * whose minAppVersion/maxAppVersion range excludes the current version, and turns command elements
 * into links or buttons carrying a command URI. The current version comes from the DB_VERSION
 * system property and is cached per instance once found.
 */
package ch.miretec.ilp.book.msg.notification;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPSystemProperty;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ILPNotificationFormatStrategy extends ILPAbstractNotificationFormatStrategy {

    private static ILogger logger = ILPLogManager.getLogger(ILPAppUpdateNotificationFormatStrategy.class);

    /**
     * Cached DB_VERSION; stays null until a numeric value has been read, see getCurrentAppVersion.
     */
    private Integer currentAppVersion = null;

    private static final String XML_ELEMENT_MESSAGING                            = "messaging";
    private static final String XML_ELEMENT_CONTENT                              = "content";
    private static final String XML_ELEMENT_TITLE                                = "title";
    private static final String XML_ELEMENT_LEAD                                 = "lead";
    private static final String XML_ELEMENT_PARAGRAPH                            = "paragraph";
    private static final String XML_ELEMENT_LIST                                 = "list";
    private static final String XML_ELEMENT_ITEM                                 = "item";
    private static final String XML_ELEMENT_COMMAND                              = "command";

    private static final String XML_ATTRIBUTE_SENDER                             = "sender";
    private static final String XML_ATTRIBUTE_TITLE                              = "title";
    private static final String XML_ATTRIBUTE_COMMAND_HREF                      = "href";
    private static final String XML_ATTRIBUTE_COMMAND_TYPE                       = "type";
    private static final String XML_ATTRIBUTE_COMMAND_ACTION                     = "action";
    private static final String XML_ATTRIBUTE_COMMAND_LABEL                      = "label";
    private static final String XML_ATTRIBUTE_BOOK_UPDATE_COMMAND_COURSE_ID      = "courseId";
    private static final String XML_ATTRIBUTE_BOOK_UPDATE_COMMAND_COURSE_REFERENCE = "courseReference";
    private static final String XML_ATTRIBUTE_COMMAND_DISPLAY                    = "display";
    private static final String XML_ATTRIBUTE_MIN_APP_VERSION                    = "minAppVersion";
    private static final String XML_ATTRIBUTE_MAX_APP_VERSION                    = "maxAppVersion";
    private static final String XML_ATTRIBUTE_TYPE                               = "type";

    /**
     * Values of a list's type attribute; only the ordered value selects ol, and any other value,
     * including the one in LIST_TYPE_UNORDERED, gives ul.
     */
    private static final String LIST_TYPE_ORDERED                                = "ordered";
    private static final String LIST_TYPE_UNORDERED                              = "numbered";

    @Override
    public boolean showMessageInNotifications(IAMessage message) {
        try{
            GDataXMLElement rootElement = getRootElement(message.getPayload());
            if(rootElement == null) return false;
            GDataXMLElement messagingElement = rootElement.elementForName_defaultElement(XML_ELEMENT_MESSAGING, null);
            if(messagingElement == null) return false;
            // Only the messaging element's own version attributes decide; with DB_VERSION unknown
            // the message is shown, while a missing root or messaging element or any exception
            // hides it.
            return matchAppVersionAttributes(messagingElement);
        }catch (Exception e){
            logger.error("Could not check if message is properly formatted", e);
            return false;
        }
    }

    @Override
    public String getTitle(IAMessage message) throws ILPMessagingException {
        // Throws ILPMessagingException when no info block exists or the chosen one has no title
        // attribute.
        GDataXMLElement messagingInfoElem = getContentWithCurrentLanguage(getContentElement(message));
        return getMainTitleFromXMLElement(messagingInfoElem);
    }

    @Override
    public String getSender(IAMessage message) throws ILPMessagingException {
        GDataXMLElement messagingInfoElem = getContentWithCurrentLanguage(getContentElement(message));
        return messagingInfoElem.attributeForName(XML_ATTRIBUTE_SENDER).stringValue();
    }

    @Override
    public String getLead(IAMessage message) {
        
        // Failures while resolving the info block or lead are logged and give an empty string, as
        // does an info block without a lead element.
        GDataXMLElement messagingElement = getContentElement(message);
        
        try {
            GDataXMLElement messagingInfoElem = getContentWithCurrentLanguage(messagingElement);
            GDataXMLElement leadTag = messagingInfoElem.elementForName_defaultElement(XML_ELEMENT_LEAD, null);
            if (leadTag != null) {
                return leadTag.asContentXMLText();
            }
        } catch (Exception e) {
            logger.error("Could not get lead text from xml");
        }

        return "";
    }

    @Override
    public String getContentAsHtml(IAMessage message) {
        try {
            GDataXMLElement messagingElement = getContentElement(message);
            if (messagingElement == null) throw new Exception("No content xml element found");

            GDataXMLElement messagingInfoElem = getContentWithCurrentLanguage(messagingElement);

            // Must run before serialization: every command element gets the body %s, and after
            // parseChildren turns the tree into HTML, replaceAllCommandsFromHtml reduces each
            // serialized command to one %s slot that parseCommands fills.
            setPlaceholdersForCommands(messagingInfoElem);

            StringBuilder stringBuilder = new StringBuilder();
            // The escaped main title comes first; children follow in document order, each rendered
            // by its element name.
            parseMainTitle(messagingInfoElem, stringBuilder);
            parseChildren(messagingInfoElem, stringBuilder);
            String htmlWithCommandPlaceholders = stringBuilder.toString();
            String htmlWithReplacedCommands = replaceAllCommandsFromHtml(htmlWithCommandPlaceholders);
            // Read after parseChildren so that command elements it removed for a non-matching
            // version range are no longer listed.
            List<GDataXMLElement> commandElementList = messagingInfoElem.elementsForName(XML_ELEMENT_COMMAND);
            String finalHtml = parseCommands(commandElementList, htmlWithReplacedCommands);

            return finalHtml;

        } catch (Exception e) {
            logger.error("Could not get message content as html. message: " + message, e);
            // Any failure yields a localized error paragraph rather than partial HTML.
            return "<p>" + LocalizedString.getInstance().lookup("notification.html.error.base") + "</p>";
        }
    }

    /**
     * Returns null if the payload does not parse or its root has no content element.
     */
    private GDataXMLElement getContentElement(IAMessage message) {
        GDataXMLElement rootElement = getRootElement(message.getPayload());
        if(rootElement == null) return null;

        GDataXMLElement messagingElement = rootElement.elementForName_defaultElement(XML_ELEMENT_CONTENT, null);
        return messagingElement;
    }

    /**
     * Lazy load; a missing or non-numeric DB_VERSION leaves the cache null, so the database lookup
     * runs again on the next call.
     */
    private Integer getCurrentAppVersion() {
        if(currentAppVersion == null){
            setCurrentAppVersion(getCurrentAppVersionFromDB());
        }

        return currentAppVersion;
    }

    private void setCurrentAppVersion(Integer currentAppVersion) {
        this.currentAppVersion = currentAppVersion;
    }

    private Integer getCurrentAppVersionFromDB(){
        ILPSystemProperty property = ILPCourseManager.instance().fetchSystemPropertyByKey("DB_VERSION");

        // isParsable also accepts decimals such as 1.5, for which Integer.valueOf throws
        // NumberFormatException; the callers catch and log it.
        if(property != null && NumberUtils.isParsable(property.getValue())){
            return Integer.valueOf(property.getValue());
        }

        return null;
    }

    /**
     * Picks the first info child whose language attribute equals the app language code, else the
     * first info child of any language; with no info child at all it throws ILPMessagingException.
     */
    private GDataXMLElement getContentWithCurrentLanguage(GDataXMLElement contentElement) throws ILPMessagingException {
        List<GDataXMLElement> contentList = contentElement.nodesForXPath(String.format("info[@language = '%s']", ILPBaseSettingsHelper.instance().appLanguageCode()));
        if(contentList != null && !contentList.isEmpty()) return contentList.get(0);

        List<GDataXMLElement> fallBackContentList = contentElement.elementsForName("info");
        if(fallBackContentList != null && !fallBackContentList.isEmpty()) return fallBackContentList.get(0);

        throw new ILPMessagingException("Could not find info elements");
    }

    private void setPlaceholdersForCommands(GDataXMLElement messagingInfoElem) {
        List<GDataXMLElement> commandTagList = messagingInfoElem.elementsForName(XML_ELEMENT_COMMAND);

        if (commandTagList != null && !commandTagList.isEmpty()) {
            for (GDataXMLElement elem : commandTagList) {
                elem.setStringValue("%s");
            }
        }
    }

    // replaces each serialized command element by a %s format placeholder
    private String replaceAllCommandsFromHtml(String htmlWithCommandPlaceholders) {
        // The lazy .*? stops at the nearest closing tag, so <command a='x'>%s</command> text
        // <command b='y'>%s</command> becomes %s text %s.
        return htmlWithCommandPlaceholders.replaceAll("(<command)(.*?)(<\\/command>)", "%s");
    }

    /**
     * Renders each child by element name and recurses through lists; children not named title,
     * lead, paragraph, list or item add nothing here. A child whose version range excludes the
     * current app version is removed from xmlParent and skipped, and a failure on one child is
     * logged without stopping its siblings.
     */
    private void parseChildren(GDataXMLElement xmlParent, StringBuilder stringBuilder) {

        if(xmlParent.hasChildren() == false) return;

        List<GDataXMLElement> elementList = xmlParent.children();

        for(GDataXMLElement element: elementList){
            try {
                String xmlElemName = element.getName();

                // Example: with DB_VERSION 120, a paragraph with minAppVersion='100' and
                // maxAppVersion='110' passes the min check but fails the max check, so it is
                // dropped.
                boolean matchAppVersion = matchAppVersionAttributes(element);

                if(!matchAppVersion){
                    xmlParent.removeElement(element);
                    continue; //skip
                }

                switch (xmlElemName) {
                    case ILPNotificationFormatStrategy.XML_ELEMENT_TITLE:
                        parseTitle(element, stringBuilder);
                        break;
                    case ILPNotificationFormatStrategy.XML_ELEMENT_LEAD:
                        parseParagraph(element, stringBuilder);
                        break;
                    case ILPNotificationFormatStrategy.XML_ELEMENT_PARAGRAPH:
                        parseParagraph(element, stringBuilder);
                        break;
                    case ILPNotificationFormatStrategy.XML_ELEMENT_LIST:
                        parseList(element, stringBuilder);
                        break;
                    case ILPNotificationFormatStrategy.XML_ELEMENT_ITEM:
                        parseItem(element, stringBuilder);
                        break;
                }
            }catch (Exception e){
                logger.error("Could not parse children element: " + element, e);
            }
        }
    }

    /**
     * When DB_VERSION is unknown every element counts as matching, so nothing is filtered.
     */
    private boolean matchAppVersionAttributes(GDataXMLElement element){

        if(getCurrentAppVersion() == null){
            logger.error("Could not DB_VERSION property from database");
            return true; //return true and show message with possible unwanted content.
        }

        return matchMinAppVersion(element) && matchMaxAppVersion(element);
    }

    /**
     * The lower bound is inclusive: minAppVersion='120' matches version 120; a blank or
     * non-numeric value sets no bound.
     */
    private boolean matchMinAppVersion(GDataXMLElement element ){

        //return true if no min version is provided
        String minAppVersionStr = element.attributeForName_defaultValue(XML_ATTRIBUTE_MIN_APP_VERSION,null);

        if( minAppVersionStr == null ||
            StringUtils.isBlank(minAppVersionStr) ||
            !NumberUtils.isParsable(minAppVersionStr)){
                return true; //skip
        }

        int minAppVersion= Integer.valueOf(minAppVersionStr);

        return getCurrentAppVersion() >= minAppVersion;

    }

    /**
     * Mirror of matchMinAppVersion for an inclusive upper bound: maxAppVersion='120' still matches
     * version 120.
     */
    private boolean matchMaxAppVersion(GDataXMLElement element ){

        //return true if no max version is provided
        String maxAppVersionStr = element.attributeForName_defaultValue(XML_ATTRIBUTE_MAX_APP_VERSION,null);

        if( maxAppVersionStr == null ||
            StringUtils.isBlank(maxAppVersionStr) ||
            !NumberUtils.isParsable(maxAppVersionStr)){
            return true; //skip
        }

        int maxAppVersion= Integer.valueOf(maxAppVersionStr);

        return getCurrentAppVersion() <= maxAppVersion;

    }

    /**
     * Only the main title is escaped here; child elements are inserted through asContentXMLText
     * without escaping. A missing title attribute is logged and the heading is left out.
     */
    private void parseMainTitle(GDataXMLElement messagingInfoElem, StringBuilder stringBuilder) {
        try {
            String mainTitle = getMainTitleFromXMLElement(messagingInfoElem);
            stringBuilder.append(String.format("<h2>%s</h2>", escapeHtmlText(mainTitle)));
        } catch (Exception e) {
            logger.error("Could not parse mainTitle from messaging xml tag", e);
        }
    }

    /**
     * Reads the info block's title attribute and throws instead of returning null when it is
     * absent.
     */
    private String getMainTitleFromXMLElement(GDataXMLElement messagingInfoElem) throws ILPMessagingException {
        String maintTitle = messagingInfoElem.attributeForName_defaultValue(XML_ATTRIBUTE_TITLE, null);
        if(maintTitle == null) throw new ILPMessagingException("Could not get main title text from info tag");
        return maintTitle;
    }

    /**
     * title, lead or paragraph, and item map to h2, div and li around the element's unescaped
     * content.
     */
    private void parseTitle(GDataXMLElement contentWithCurrentLanguage, StringBuilder stringBuilder) {
        stringBuilder.append(String.format("<h2>%s</h2>", contentWithCurrentLanguage.asContentXMLText()));
    }

    private void parseParagraph(GDataXMLElement contentWithCurrentLanguage, StringBuilder stringBuilder) {
        stringBuilder.append(String.format("<div>%s</div>", contentWithCurrentLanguage.asContentXMLText()));
    }

    /**
     * Wraps the recursively rendered children in ol or ul, so nested items also pass through
     * parseChildren and its version filter.
     */
    private void parseList(GDataXMLElement contentWithCurrentLanguage, StringBuilder stringBuilder) {
        boolean isOrdered = isListOrdered(contentWithCurrentLanguage);
        String closeListTag = isOrdered ? "</ol>" : "</ul>";
        stringBuilder.append(isOrdered ? "<ol>" : "<ul>");
        parseChildren(contentWithCurrentLanguage, stringBuilder);
        stringBuilder.append(closeListTag);
    }

    /**
     * A missing type attribute defaults to ordered; an exception while reading it is logged and
     * also treated as ordered.
     */
    private boolean isListOrdered(GDataXMLElement listElement) {
        try {
            String typeAttribute = listElement.attributeForName_defaultValue(XML_ATTRIBUTE_TYPE, LIST_TYPE_ORDERED);
            if (typeAttribute.equals(LIST_TYPE_ORDERED)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("Could not check attribut type from listElement: " + listElement, e);
            return true;
        }
    }

    private void parseItem(GDataXMLElement contentWithCurrentLanguage, StringBuilder stringBuilder) {
        stringBuilder.append(String.format("<li>%s</li>", contentWithCurrentLanguage.asContentXMLText()));
    }

    /**
     * Builds one HTML snippet per command element in list order and substitutes them into the %s
     * slots with String.format; with no command elements, or no snippets, the HTML is returned
     * unchanged.
     */
    private String parseCommands(List<GDataXMLElement> commandTagList, String htmlWithReplacedCommands) {
        LinkedList<String> commandHtmlList = new LinkedList<>();
        String htmlWithInjectedCommands = htmlWithReplacedCommands;

        if (commandTagList != null && !commandTagList.isEmpty()) {
            String commandHtml = "";

            for (GDataXMLElement commandElem : commandTagList) {
                try {
                    commandHtml = parseCommandByType(commandElem);
                    // A command that cannot be built becomes an empty string, so it still fills
                    // its slot and later snippets keep their positions.
                    if(commandHtml == null) commandHtml = "";
                    commandHtmlList.add(commandHtml);
                } catch (Exception e) {
                    logger.error("Could not parse command from xml: " + commandElem, e);
                }
            }

            // fill the %s placeholders in the order of the command elements; any other % is text
            if (!commandHtmlList.isEmpty()) {
                // Example: 50% off %s becomes 50%% off %s before formatting, so the literal
                // percent survives while %s receives the command HTML.
                htmlWithInjectedCommands = String.format(htmlWithInjectedCommands.replaceAll("%(?!s)", "%%"), commandHtmlList.toArray());
            }

        }

        return htmlWithInjectedCommands;
    }

    /**
     * A missing or unknown display attribute falls back to a label-style link.
     */
    private String parseCommandByType(GDataXMLElement commandElem) {
        String commandDisplayType = commandElem.attributeForName_defaultValue(XML_ATTRIBUTE_COMMAND_DISPLAY, null);
        ILPNotificationDisplayType ilpNotificationDisplayType = ILPNotificationDisplayType.getByName(commandDisplayType);

        if(ilpNotificationDisplayType == ILPNotificationDisplayType.DISPLAY_TYPE_UNDEFINED){
            logger.warn("Attribute display is UNDEFINED, using default DISPLAY_TYPE_LABEL");
            ilpNotificationDisplayType = ILPNotificationDisplayType.DISPLAY_TYPE_LABEL;
        }

        return parseActionCommand(commandElem, ilpNotificationDisplayType);
    }

    /**
     * Returns null when the action is missing or unknown or reading the command fails; the URI
     * goes into a single-quoted attribute and the label into element text, hence both are
     * HTML-escaped.
     */
    private String parseActionCommand(GDataXMLElement commandElem, ILPNotificationDisplayType ilpNotificationDisplayType) {
        try {
            String commandLabel = commandElem.attributeForName(ILPNotificationFormatStrategy.XML_ATTRIBUTE_COMMAND_LABEL).getValue();
            String commandAction = commandElem.attributeForName_defaultValue(XML_ATTRIBUTE_COMMAND_ACTION, null);
            ILPNotificationCommandAction ilpNotificationCommandAction = ILPNotificationCommandAction.getByName(commandAction);

            if(ilpNotificationCommandAction != ILPNotificationCommandAction.COMMAND_ACTION_UNDEFINED){
                //build html to inject the command URI
                return String.format(getCommandHtmlFromDisplayType(ilpNotificationDisplayType),
                        escapeHtmlText(formatCommandRequestWithCommandAction(commandElem, ilpNotificationCommandAction)),
                        escapeHtmlText(commandLabel));
            }
        } catch (Exception e) {
            logger.error("Could not parse internal command: " + commandElem, e);
        }

        return null;
    }

    /**
     * Navigation and license actions need only the action name, book updates need course
     * attributes, and link actions need href; the fallback after the switch is reached only for
     * COMMAND_ACTION_UNDEFINED, which parseActionCommand never passes.
     */
    private String formatCommandRequestWithCommandAction(GDataXMLElement commandElem, ILPNotificationCommandAction ilpNotificationCommandAction) throws Exception {
        switch (ilpNotificationCommandAction) {
            case COMMAND_ACTION_REFRESH_LICENSES:
            case COMMAND_ACTION_NAV_HELP:
            case COMMAND_ACTION_NAV_FEEDBACK:
            case COMMAND_ACTION_NAV_ABOUT:
            case COMMAND_ACTION_NAV_MY_EBOOKS:
                return formatNoParamCommand(ilpNotificationCommandAction);
            case COMMAND_ACTION_UPDATE_BOOK:
                return formatBookUpdateCommandRequest(commandElem, ilpNotificationCommandAction);
            case COMMAND_ACTION_INTERNAL_LINK:
            case COMMAND_ACTION_APPLICATION_URL:
                return formatHrefCommand(commandElem, ilpNotificationCommandAction);
        }

        return formatNoParamCommand(ilpNotificationCommandAction);
    }

    /**
     * Both attributes must be non-blank, otherwise it throws and parseActionCommand yields null.
     * Example: courseId 42 and courseReference abc give
     * command/COMMAND_ACTION_UPDATE_BOOK?courseId=42&courseReference=abc, whose & escapeHtmlText
     * later turns into &amp;.
     */
    private String formatBookUpdateCommandRequest(GDataXMLElement commandElem, ILPNotificationCommandAction ilpNotificationCommandAction) throws Exception {
        String courseIdStr = commandElem.attributeForName(XML_ATTRIBUTE_BOOK_UPDATE_COMMAND_COURSE_ID).getValue();
        String courseReference = commandElem.attributeForName(XML_ATTRIBUTE_BOOK_UPDATE_COMMAND_COURSE_REFERENCE).getValue();

        if(!StringUtils.isNotBlank(courseIdStr) || !StringUtils.isNotBlank(courseReference)){
            throw new Exception("Could not format book update command. attributes " + XML_ATTRIBUTE_BOOK_UPDATE_COMMAND_COURSE_ID + " or " + XML_ATTRIBUTE_BOOK_UPDATE_COMMAND_COURSE_REFERENCE + " missing");
        }

        return String.format("command/%s?courseId=%s&courseReference=%s", ilpNotificationCommandAction.name(), courseIdStr, courseReference);
    }

    /**
     * A blank href throws; otherwise it is appended as it stands, e.g. href x gives
     * command/COMMAND_ACTION_INTERNAL_LINK?href=x.
     */
    private String formatHrefCommand(GDataXMLElement commandElem, ILPNotificationCommandAction ilpNotificationCommandAction) throws Exception {
        String href = commandElem.attributeForName(XML_ATTRIBUTE_COMMAND_HREF).getValue();

        if(!StringUtils.isNotBlank(href)){
            throw new Exception("Could not format internal link command. attribute " + XML_ATTRIBUTE_COMMAND_HREF + " missing");
        }

        return String.format("command/%s?href=%s", ilpNotificationCommandAction.name(), href);

    }

    private String formatNoParamCommand(ILPNotificationCommandAction ilpNotificationCommandAction){
        return String.format("command/%s", ilpNotificationCommandAction.name());
    }

    /**
     * escapeHtml4 leaves apostrophes alone, so they become &#39; to keep values from closing the
     * single-quoted attributes. Example: Tom's <b> becomes Tom&#39;s &lt;b&gt;.
     */
    private String escapeHtmlText(String value) {
        if (value == null) return null;
        return StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
    }

    /**
     * Labels render as a brand link and buttons as a reduced button; DISPLAY_TYPE_ICON falls to
     * the default full button, and UNDEFINED never arrives because parseCommandByType replaces it.
     */
    private String getCommandHtmlFromDisplayType(ILPNotificationDisplayType ilpNotificationDisplayType) {
        switch (ilpNotificationDisplayType) {
            case DISPLAY_TYPE_LABEL:
                return "<a class='pjsCommand pBrandLink' data-command='%s'>%s</a>";
            case DISPLAY_TYPE_BUTTON:
                return "<a class='pButton active reduced pjsCommand' data-command='%s'><div class='centerTotally'>%s</div></a>";
        }
        return "<a class='pButton active pjsCommand' data-command='%s'><div class='centerTotally'>%s</div></a>";
    }

    /**
     * Display styles for command elements, chosen by exact constant name in the display attribute,
     * e.g. display='DISPLAY_TYPE_BUTTON'.
     */
    public enum ILPNotificationDisplayType {
        DISPLAY_TYPE_UNDEFINED(0x00),
        DISPLAY_TYPE_LABEL(0x01),
        DISPLAY_TYPE_BUTTON(0x02),
        DISPLAY_TYPE_ICON(0x03);

        private static ILogger logger = ILPLogManager.getLogger(ILPNotificationDisplayType.class);

        /**
         * Reverse index from numeric code to constant, filled once when the enum initializes; get
         * returns null for an unknown code.
         */
        private static final Map<Integer, ILPNotificationDisplayType> codeLookup = new HashMap<>();

        static {
            for (ILPNotificationDisplayType requestType : EnumSet.allOf(ILPNotificationDisplayType.class))
                codeLookup.put(requestType.getCode(), requestType);
        }

        private final int code;

        ILPNotificationDisplayType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static ILPNotificationDisplayType get(int code) {
            return codeLookup.get(code);
        }


        /**
         * valueOf is case-sensitive and throws for a null or unmatched name; that is logged and
         * mapped to DISPLAY_TYPE_UNDEFINED.
         */
        public static ILPNotificationDisplayType getByName(String name){
            try {
                ILPNotificationDisplayType requestType = ILPNotificationDisplayType.valueOf(name);
                return requestType == null ? DISPLAY_TYPE_UNDEFINED : requestType;
            }catch (Exception e){
                logger.error("ILPNotificationDisplayType not found: " + name + " return default. UNDEFINED", e);
            }

            return DISPLAY_TYPE_UNDEFINED;
        }
    }

    /**
     * Actions a command can trigger, named by exact constant name in the action attribute; the
     * name also forms the command URI path, as in command/COMMAND_ACTION_NAV_HELP.
     */
    public enum ILPNotificationCommandAction {
        COMMAND_ACTION_UNDEFINED(0x00),
        COMMAND_ACTION_REFRESH_LICENSES(0x01),
        COMMAND_ACTION_UPDATE_BOOK(0x02),
        COMMAND_ACTION_INTERNAL_LINK(0x03),
        COMMAND_ACTION_NAV_MY_EBOOKS(0x04),
        COMMAND_ACTION_NAV_HELP(0x05),
        COMMAND_ACTION_NAV_FEEDBACK(0x06),
        COMMAND_ACTION_NAV_ABOUT(0x07),
        COMMAND_ACTION_APPLICATION_URL(0x08);

        private static ILogger logger = ILPLogManager.getLogger(ILPNotificationCommandAction.class);

        /**
         * Same code-to-constant index as in ILPNotificationDisplayType.
         */
        private static final Map<Integer, ILPNotificationCommandAction> codeLookup = new HashMap<>();

        static {
            for (ILPNotificationCommandAction requestType : EnumSet.allOf(ILPNotificationCommandAction.class))
                codeLookup.put(requestType.getCode(), requestType);
        }

        private final int code;

        ILPNotificationCommandAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static ILPNotificationCommandAction get(int code) {
            return codeLookup.get(code);
        }


        /**
         * Null or unknown names are logged and become COMMAND_ACTION_UNDEFINED, which
         * parseActionCommand treats as no command.
         */
        public static ILPNotificationCommandAction getByName(String name){
            try {
                ILPNotificationCommandAction requestType = ILPNotificationCommandAction.valueOf(name);
                return requestType == null ? COMMAND_ACTION_UNDEFINED : requestType;
            }catch (Exception e){
                logger.error("ILPNotificationCommandAction not found: " + name + " return default. UNDEFINED", e);
            }

            return COMMAND_ACTION_UNDEFINED;
        }
    }
}
