/*
 * Turns a list of messages into an XML tree and writes it to a file through the inherited writer.
 * The tree is a content root holding one messages element, with one message element per entry.
 * Each message's fields become attributes of its element, and optional fields are added only when
 * they are set. A message whose conversion throws is logged and left out, so the rest are still
 * exported. Unless encryption is skipped, the inherited writer attaches a DES encrypter and zips
 * the output whenever one can be obtained from the book settings.
 */
package ch.miretec.ilp.book.syn.ex;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.msg.ILPMessageContentType;

import java.io.File;
import java.util.List;

public class IAMessageExporter extends ILPAbstractModelExporter {
	/**
	 * Shared by all instances; it records each message that fails to convert.
	 */
	private static ILogger logger = ILPLogManager.getLogger(IAMessageExporter.class);

	public static final String XML_ELEMENT_CONTENT = "content";
	public static final String XML_ELEMENT_MESSAGE = "message";
	public static final String XML_ELEMENT_MESSAGES = "messages";
	public static final String XML_ATTRIBUTE_MESSAGE_UID = "uid";
	public static final String XML_ATTRIBUTE_MESSAGE_VERSION = "version";
	public static final String XML_ATTRIBUTE_MESSAGE_PROPERTIES = "properties";
	public static final String XML_ATTRIBUTE_MESSAGE_PAYLOAD = "payload";
	public static final String XML_ATTRIBUTE_MESSAGE_STATUS = "status";
	public static final String XML_ATTRIBUTE_MESSAGE_RECEIVED_AT = "receivedAt";
	public static final String XML_ATTRIBUTE_MESSAGE_PRESENTATION_STATUS = "presentationState";
	public static final String XML_ATTRIBUTE_MESSAGE_PAYLOAD_TYPE = "payloadType";
	public static final String XML_ATTRIBUTE_MESSAGE_CONTENT_TYPE = "contentType";
	public static final String XML_ATTRIBUTE_MESSAGE_DELIVERY_POLICY = "deliveryPolicy";
	public static final String XML_ATTRIBUTE_MESSAGE_MAX_ATTEMPTS = "maxAttempts";
	public static final String XML_ATTRIBUTE_MESSAGE_TTL = "ttl";
	public static final String XML_ATTRIBUTE_MESSAGE_DESTINATION_UID = "destinationUid";
	public static final String XML_ATTRIBUTE_MESSAGE_DESTINATION_ALIAS = "alias";
	public static final String XML_ATTRIBUTE_MESSAGE_DESTINATION_DOMAIN = "domain";
	/**
	 * Passed to the writer as its type argument, which appears only in its debug and error log
	 * text.
	 */
	public static final String CONTENT_TYPE = "message";

	/**
	 * If the inherited writer's output call reports failure, the writer only logs it, so this
	 * method returns normally either way.
	 */
	public void exportIAMessage(List<IAMessage> iaMessageList, File file) {
		GDataXMLDocument document = GDataXMLDocument.initWithRootElement(buildIAMessagesXMLDocument(iaMessageList));
		writeXMLDocumentToFile(file.getAbsolutePath(), document, CONTENT_TYPE);
	}

	/**
	 * This content root gets no timestamp, type or version attributes and no device or application
	 * elements, unlike the one from buildContentElements. An empty list yields a root holding an
	 * empty messages element, and a null list throws at the loop.
	 */
	public GDataXMLElement buildIAMessagesXMLDocument(List<IAMessage> iaMessageList) {
		GDataXMLElement root = new GDataXMLElement(XML_ELEMENT_CONTENT);
		GDataXMLElement messages = new GDataXMLElement(XML_ELEMENT_MESSAGES);
		for (IAMessage iaMessage : iaMessageList) {
			// Each conversion is caught separately, so one bad message is skipped rather than
			// aborting the whole export.
			try {
				GDataXMLElement element = buildIAMessageXMLElement(iaMessage, null);
				messages.addChild(element);
			} catch (Exception e) {
				logger.error("Could not export IAMessage: " + iaMessage, e);
			}
		}
		root.addChild(messages);
		return root;
	}

	/**
	 * Attributes are added in a fixed order. The uid, delivery policy, payload type, version,
	 * payload, status and presentation state are always written. Max attempts, ttl, content type,
	 * properties, receivedAt and the destination fields appear only when present.
	 */
	public GDataXMLElement buildIAMessageXMLElement(IAMessage message, ILPSharingTransaction transaction) {
		GDataXMLElement result = new GDataXMLElement(XML_ELEMENT_MESSAGE);
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_UID, message.getMessageUid()));
		if (message.hasMaxAttempts()) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_MAX_ATTEMPTS, String.valueOf(message.getMaxAttempts())));
		}
		// Enum-like values are stored as their numeric codes turned into strings. A null policy,
		// status or presentation status throws here, which the list loop catches.
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_DELIVERY_POLICY, String.valueOf(message.getDeliveryPolicy().getCode())));
		if (message.hasTtl()) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_TTL, String.valueOf(message.getTtl())));
		}
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_PAYLOAD_TYPE, String.valueOf(message.getPayloadType())));
		// An undefined content type is left out entirely instead of being written.
		if (message.getContentTypeEnum() != ILPMessageContentType.CONTENT_TYPE_UNDEFINED) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_CONTENT_TYPE, String.valueOf(message.getContentType())));
		}
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_VERSION, message.getVersion()));
		if (message.getPropertiesAsJSON() != null) {
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_PROPERTIES, message.getPropertiesAsJSON()));
		}
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_PAYLOAD, message.getPayload()));
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_STATUS, String.valueOf(message.getMessageStatus().getCode())));
		if (message.getReceivedAt() != null) {
			// The timestamp is written in ISO form through ConverterUtil.
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_RECEIVED_AT, ConverterUtil.formatISOTimestamp(message.getReceivedAt())));
		}
		result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_PRESENTATION_STATUS, String.valueOf(message.getPresentationStatus().getCode())));

		// Each of the three destination attributes is checked on its own, so any subset of them
		// can appear.
		if (message.getDestinationUid() != null)
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_DESTINATION_UID, message.getDestinationUid()));

		if (message.getAlias() != null)
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_DESTINATION_ALIAS, message.getAlias()));
		if (message.getDomain() != null)
			result.addAttribute(GDataXMLNode.attributeWithName_stringValue(XML_ATTRIBUTE_MESSAGE_DESTINATION_DOMAIN, message.getDomain()));

		return result;
	}

}
