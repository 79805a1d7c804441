/*
 * Translates between ILPFullTopicMessage and the IAMessage transfer object. Reading parses the XML
 * payload into a topic with ILPTopicMessageImporter and takes the local store items and notes from
 * that topic's own collections. Writing copies the version, payload type name and properties, then
 * sets the payload that formatPayload produces through ILPTopicMessageExporter. Read failures
 * become ILPMessageReadException with a conversion error delivery state. Write failures become
 * ILPMessagingException. The display-related methods return null or false.
 */
package ch.miretec.ilp.book.msg.fulltopic;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.msg.ILPDeliveryState;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageFormatStrategy;
import ch.miretec.ilp.book.msg.ILPMessagePayloadType;
import ch.miretec.ilp.book.msg.ILPMessageReadException;
import ch.miretec.ilp.book.msg.ILPMessagingException;
import ch.miretec.ilp.book.msg.ex.ILPTopicMessageExporter;
import ch.miretec.ilp.book.msg.im.ILPTopicMessageImporter;

import java.util.Map;

/**
 * Message formating and reading for full topic messages i.e. including local
 * store items and notes.
 */
public class ILPFullTopicMessageFormatStrategy extends ILPMessageFormatStrategy {

	private static ILogger logger = ILPLogManager.getLogger(ILPFullTopicMessageFormatStrategy.class);

	/**
	 * Added as tenths to the content type's major version in formatPayload; dividing by 10f rather
	 * than 10 stops integer division from turning 1/10 into 0.
	 */
	public static final int MINOR_VERSION = 1;
	
	@Override
	public ILPMessage convertFromDTO(IAMessage other) throws ILPMessageReadException {
		ILPMessage result;
		try {
			ILPFullTopicMessage message = new ILPFullTopicMessage();
			message.setProperties(other.getProperties());
			// Only the payload type comes from the transfer object; the content type stays the
			// full topic default set by the constructor.
			message.setPayloadType(ILPMessagePayloadType.getByName(other.getPayloadType()));

			ILPTopic topic = new ILPTopicMessageImporter().createILPTopicFromXML(other.getPayload());
			message.setTopic(topic);
			// The lists are derived from the parsed topic rather than from separate payload parts,
			// so they hold whatever the importer attached to it.
			message.setLocalStoreList(ConverterUtil.convertForeignCollectionToList(topic.getLocalStoreItems()));
			message.setNoteList(ConverterUtil.convertForeignCollectionToList(topic.getNotes()));

			result = message;
		} catch (Exception e) {
			// The catch also covers a null "other". The error text includes the payload only when
			// both the message and its payload exist.
			String errorMsg;
			if (other != null && other.getPayload() != null) {
				errorMsg = "Could not convert data from IAMessage to ILPFullTopicMessage. Payload: " + other.getPayload();
			} else {
				errorMsg = "Could not convert data from IAMessage to ILPFullTopicMessage. Payload is null";
			}
			throw new ILPMessageReadException(errorMsg, e, ILPDeliveryState.DELIVERY_STATE_CONVERSION_ERROR);
		}
		
		return result;
	}

	@Override
	protected IAMessage convertMessageData(ILPMessage from, IAMessage to) throws ILPMessagingException {
		IAMessage result;
		try {
			Map<String, String> props = from.getProperties();

			// The float version becomes text through String.valueOf, so a version of 1f is stored
			// as "1.0".
			to.setVersion(String.valueOf(from.getVersion()));
			to.setPayloadType(from.getPayloadType().name());
			to.setProperties(props);
			// formatPayload throws its own ILPMessagingException on failure, which this catch then
			// wraps a second time.
			String payload = formatPayload(from);
			to.setPayload(payload);
			result = to;
		} catch (Exception e) {
			throw new ILPMessagingException(
					"Could not map data from ILPFullTopicMessage to IAMessage. ILPMessage: " + from + ". IAMessage: " + to, e);
		}
		return result;
	}

	@Override
	protected String formatPayload(ILPMessage toFormat) throws ILPMessagingException {

		try {
			// A message of another class fails this cast, and the resulting ClassCastException is
			// wrapped like any other error.
			ILPFullTopicMessage message = (ILPFullTopicMessage) toFormat;
			// With a major version of 1, this gives 1 + 1/10f = 1.1f, which becomes the content
			// version attribute.
			float contentVersion = message.getContentType().getMajorVersion() + (MINOR_VERSION / 10f);
			String result = new ILPTopicMessageExporter().convertTopicToXml(message.getTopic(), message.getLocalStoreList(),
				message.getNoteList(), message.getContentType(), contentVersion);

			return result;
		} catch (Exception e) {
			throw new ILPMessagingException("Could not convert the ILPFullTopicMessage to XML. " + toFormat, e);
		}
	}

	/**
	 * Left empty; incoming payloads are parsed in convertFromDTO instead.
	 */
	@Override
	protected void convertFromPayload(String payload, ILPMessage message) {

	}

	/**
	 * Title, sender, HTML content and lead all return null, and showMessageInNotifications returns
	 * false, so this strategy supplies no display data for these messages.
	 */
	@Override
	public String getTitle(IAMessage message) throws ILPMessagingException {
		return null;
	}

	@Override
	public String getSender(IAMessage message) throws ILPMessagingException {
		return null;
	}

	@Override
	public String getContentAsHtml(IAMessage message) {
		return null;
	}

	@Override
	public boolean showMessageInNotifications(IAMessage message) {
		return false;
	}

	@Override
	public String getLead(IAMessage message) {
		return null;
	}
}
