/*
 * Renders app-update notifications into a fixed HTML layout; their XML payload holds an updateInfo
 * element with per-language info blocks. getContentAsHtml selects the German info blocks and pulls
 * title, header, list items and footer from each through the parse helpers. It then hands these
 * parts to createHtmlFromParsedContent. Title and sender come from ILPMessageXMLHelper, there is
 * no lead, and these messages are kept out of the notification center.
 */
package ch.miretec.ilp.book.msg.notification;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPMessageXMLHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ILPAppUpdateNotificationFormatStrategy extends ILPAbstractNotificationFormatStrategy {

    private static ILogger logger = ILPLogManager.getLogger(ILPAppUpdateNotificationFormatStrategy.class);




    @Override
    public String getTitle(IAMessage message) {
        return ILPMessageXMLHelper.getTitleFromXML(message.getPayload());
    }

    @Override
    public String getSender(IAMessage message) {
        return ILPMessageXMLHelper.getSenderFromXML(message.getPayload());
    }

    @Override
    public String getLead(IAMessage message) {
        return null; //no lead in app update messages
    }

    @Override
    public String getContentAsHtml(IAMessage message) {

        // Any failure, including unparsable XML or a missing root element, is logged and yields an
        // empty string.
        try {
            GDataXMLDocument xmlDocument = new GDataXMLDocument(message.getPayload());
            GDataXMLElement updateInfoElem = xmlDocument.getRootElement().elementForName_defaultElement("updateInfo", null);
            List<GDataXMLElement> infoElems = null;

            if(updateInfoElem == null){
                logger.warn("No update elem found");
                return "";
            }

            // The language is fixed to de; if no info element matches, the loop below does nothing
            // and the layout is still rendered with empty parts.
            infoElems = updateInfoElem.nodesForXPath(String.format("info[@language = '%s']", "de"));

            List<String> contentItems = new ArrayList<>();
            String title = "";
            String header = "";
            String footer = "";

            // With several matching info blocks, title, header and footer are overwritten so the
            // last block wins, while items accumulate: blocks with 2 and 3 items give 5 list
            // entries under the second block's title.
            for (GDataXMLElement infoElem : infoElems) {
                title = parseTitle(infoElem);
                header = parseHeader(infoElem);
                contentItems.addAll(parseItems(infoElem));
                footer = parseFooter(infoElem);
            }

            return createHtmlFromParsedContent(title, header, contentItems, footer);

        }catch (Exception e){
            logger.error("Could not get message content as html. message: " + message, e);
        }

        return "";
    }

    /**
     * Returns the XML text of the first title child, or an empty string if there is none;
     * parseHeader and parseFooter do the same for header and footer.
     */
    private String parseTitle(GDataXMLElement infoElem) {
        Iterator iterator = infoElem.nodesForXPath("title").iterator();
        GDataXMLElement titleXML;
        if (iterator.hasNext()) {
            titleXML = (GDataXMLElement)iterator.next();
            return titleXML.asContentXMLText();
        }
        return "";
    }

    private String parseHeader(GDataXMLElement infoElem){
        Iterator iterator = infoElem.nodesForXPath("header").iterator();
        GDataXMLElement titleXML;
        if (iterator.hasNext()) {
            titleXML = (GDataXMLElement)iterator.next();
            return titleXML.asContentXMLText();
        }
        return "";
    }

    /**
     * Collects the text of every item under items, in document order.
     */
    private List<String> parseItems(GDataXMLElement infoElem){
        List<String> contentItems = new ArrayList<>();
        for (GDataXMLElement itemXML : infoElem.nodesForXPath("items/item")) {
            contentItems.add(itemXML.asContentXMLText());
        }
        return contentItems;
    }

    private String parseFooter(GDataXMLElement infoElem){
        Iterator iterator = infoElem.nodesForXPath("footer").iterator();
        GDataXMLElement titleXML;
        if (iterator.hasNext()) {
            titleXML = (GDataXMLElement)iterator.next();
            return titleXML.asContentXMLText();
        }
        return "";
    }

    /**
     * Inserts the parsed strings as they are, without HTML escaping; the items go into an ordered
     * list styled with square bullets.
     */
    private String createHtmlFromParsedContent(String title, String header, List<String> contentItems, String footer) {

        StringBuffer sb = new StringBuffer();
        sb.append(String.format("<h2  class='updateInfo'>%s</h2>", title));
        sb.append("<div class='description'>");
        sb.append(String.format("<p  class='updateInfo'>%s</p>", header));
        sb.append("<ol style='list-style-type:square;'>");

        for (String contentItem : contentItems) {
            sb.append(String.format("<li class='description' >%s</li>", contentItem));
        }

        sb.append("</ol>");
        sb.append(String.format("<p  class='updateInfo'>%s</p>", footer));
        sb.append("</div>");

        return sb.toString();

    }

    @Override
    public boolean showMessageInNotifications(IAMessage message) {
        return false; //don't show in notification message center
    }
}
