/*
 * Maps notification messages between the in-memory ILPBaseMessage form and the IAMessage data
 * object, and parses XML payloads for the concrete notification strategies. Outbound,
 * convertMessageData copies version, payload type, properties and the message content into the
 * DTO. Inbound, convertFromDTO rebuilds an ILPBaseMessage whose content is the DTO payload, so the
 * base strategy's payload hooks are left empty. Subclasses call getRootElement to reach the
 * payload's XML root.
 */
package ch.miretec.ilp.book.msg.notification;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPBaseMessage;
import ch.miretec.ilp.book.msg.ILPMessage;
import ch.miretec.ilp.book.msg.ILPMessageFormatStrategy;
import ch.miretec.ilp.book.msg.ILPMessageReadException;
import ch.miretec.ilp.book.msg.ILPMessagingException;

import java.util.Map;

abstract public class ILPAbstractNotificationFormatStrategy extends ILPMessageFormatStrategy{

    private static ILogger logger = ILPLogManager.getLogger(ILPAbstractNotificationFormatStrategy.class);



    @Override
    protected IAMessage convertMessageData(ILPMessage message, IAMessage iaMessage) throws ILPMessagingException {
        try {
            Map<String, String> properties = message.getProperties();

            iaMessage.setVersion(String.valueOf(message.getVersion()));
            iaMessage.setPayloadType(message.getPayloadType().name());
            iaMessage.setProperties(properties);
            // The cast requires an ILPBaseMessage; any other type raises ClassCastException, which
            // the catch below wraps like every other mapping failure.
            iaMessage.setPayload(((ILPBaseMessage) message).getContent());

            return iaMessage;
        } catch (Exception e) {
            throw new ILPMessagingException("Could not map data from ILPNotification to IAMessage. ILPMessage: " + message + ". iaMessage: " + iaMessage, e);
        }
    }


    /**
     * No-op: the payload is copied straight to and from the message content by the two conversion
     * methods.
     */
    @Override
    protected void convertFromPayload(String payload, ILPMessage message) {
    }

    @Override
    public ILPMessage convertFromDTO(IAMessage dto) throws ILPMessageReadException {
        ILPBaseMessage sMessage = new ILPBaseMessage(dto.getPayloadTypeEnum(), dto.getContentTypeEnum());

        sMessage.setProperties(dto.getProperties());
        sMessage.setContent(dto.getPayload());

        return sMessage;
    }


    /**
     * The DTO payload comes from the message content in convertMessageData, so nothing is
     * formatted here.
     */
    @Override
    protected String formatPayload(ILPMessage message) throws ILPMessagingException {
        return "";
    }


    /**
     * Returns null when parsing throws GDataXMLException (logged) or the document has no root;
     * callers must check for null.
     */
    protected GDataXMLElement getRootElement(String xmlString){
        GDataXMLDocument xmlDocument = null;
        GDataXMLElement rootElement = null;

        try {
            xmlDocument = new GDataXMLDocument(xmlString);
        } catch (GDataXMLException e) {
            logger.error("Could not convert the xml String to a GDataXMLDocument ", e);
        }

        if(xmlDocument != null){
            rootElement = xmlDocument.getRootElement();
        } else{
            return null;
        }

        if(rootElement != null){
            return rootElement;
        }

        return null;
    }


}
