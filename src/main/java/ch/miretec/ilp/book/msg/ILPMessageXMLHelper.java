package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;

/**
 * ILPMessageXMLHelper
 * 
 *
 */
public class ILPMessageXMLHelper {

	private static ILogger logger = ILPLogManager.getLogger(ILPMessageXMLHelper.class);

	/**
	 * Parses the xml string and returns its root element, or null if it cannot be parsed
	 * 
	 * @param xml
	 */
	private static GDataXMLElement getRootElement(String xml) {

		GDataXMLElement result;

		GDataXMLDocument xmlDoc = null;
		// init a GDataXMLDocument
		try {
			xmlDoc = new GDataXMLDocument(xml);
		} catch (GDataXMLException e) {
			// Convert to GDataXMLDocument failed. Log it.
			logger.error("Could not convert the xml String to a GDataXMLDocument ", e);
		}

		// Getting the root element from the document
		if (xmlDoc != null && (result = xmlDoc.getRootElement()) != null) {
			return result;
		}

		// Root not found: Return null
		return null;
	}

	/**
	 * A parse failure leaves rootEle null, and this throws NullPointerException instead of
	 * returning a fallback title. The same holds for getSenderFromXML.
	 */
	public static String getTitleFromXML(String xml) {
		GDataXMLElement rootEle = getRootElement(xml);
		GDataXMLElement messagingElement = rootEle.elementForName_defaultElement("messaging", null);
		String ret = messagingElement.attributeForName("title").stringValue();
		return ret;
	}

	public static String getSenderFromXML(String xml) {
		GDataXMLElement rootEle = getRootElement(xml);
		GDataXMLElement messagingElement = rootEle.elementForName_defaultElement("messaging", null);
		return messagingElement.attributeForName("sender").stringValue();
	}

	/**
	 * A missing lead element or unparsable XML yields "".
	 */
	public static String getLeadFromXML(String xml) {
		GDataXMLElement rootEle = getRootElement(xml);
		if (rootEle == null) {
			return "";
		}
		GDataXMLElement leadElement = rootEle.elementForName_defaultElement("lead", null);

		if (leadElement != null) {
			String lead = leadElement.asContentXMLText();
			return lead;
		}

		return "";
	}
}
