/*
 * Imports message records from an XML document that arrives either as UTF-8 bytes or as a file.
 * Both entry points reduce the input to a root element, and a file is loaded through the inherited
 * loadDocumentFromPath with a DES encrypter. The element-based importMessages walks the children
 * of the first "messages" element and maps each child's attributes onto an IAMessage. That message
 * is fetched by uid or newly created, then saved with createOrUpdate. A failure in one message is
 * logged and the loop moves on, so one bad entry does not stop the rest.
 */
package ch.miretec.ilp.book.syn.im;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class IAMessageImporter extends ILPAbstractModelImporter {

    /**
     * Hides the superclass's protected static logger of the same name, so log output from this
     * class is attributed to IAMessageImporter.
     */
    private static ILogger logger = ILPLogManager.getLogger(IAMessageImporter.class);
    /**
     * Filled lazily on the first file import and then reused for every later file loaded by the
     * same instance.
     */
    private DESEncrypter desEncrypter;

    public void importMessages(byte[] data){
        importMessages(loadMessageRootElement(data));
    }

    public void importMessages(File file) {
        importMessages(loadMessageRootElement(file));
    }

    private GDataXMLElement loadMessageRootElement(byte[] data) {
        try{
            // A parse failure is logged and null is returned, which the element-based
            // importMessages treats as nothing to import.
            return new GDataXMLDocument(new String(data, StandardCharsets.UTF_8)).getRootElement();
        }catch  (GDataXMLException ex){
            logger.error("Could not load root elemenet for scenarioSpecification from data: ", ex);
        }
        return null;
    }

    private GDataXMLElement loadMessageRootElement(File filePath) {
        // A null or missing file yields null, so importMessages(File) becomes a no-op instead of
        // throwing.
        if(filePath == null || !filePath.exists()){
            logger.warn("Load scenarioRootElement failed. FilePath is null or file does not exist. ");
            return null;
        }
        // The cloud encrypter is fetched only once; loadDocumentFromPath falls back to a plain
        // parse if decryption fails.
        if (this.desEncrypter == null) {
            this.desEncrypter = ILPBookSettingsHelper.instance().cloudDESEncrypter();
        }
        GDataXMLDocument scenarioDocument = loadDocumentFromPath(filePath.getAbsolutePath(), desEncrypter);
        return scenarioDocument == null ? null : scenarioDocument.getRootElement();
    }

    /**
     * Will import messages from scenario description document
     */
    public void importMessages(GDataXMLElement rootElement){

        if (rootElement == null) {
            return;
        }
        GDataXMLElement messagesElement;
        try {
            // Only the first "messages" element is used; a missing or empty lookup result makes
            // get(0) throw, which is caught here and ends the import.
            messagesElement = rootElement.elementsForName("messages").get(0);
        } catch (Exception e) {
            logger.error("Could not get messages base element", e);
            return;
        }
        if(messagesElement == null){
            return;
        }

        // Every child is processed regardless of its element name; identity comes solely from the
        // uid attribute.
        for( GDataXMLElement messageElement : messagesElement.children()){
            try{

            String uid = messageElement.attributeForName_defaultValue("uid",null);
            // Entries without a usable uid are skipped because uid is the lookup and storage key.
            if(StringUtils.isBlank(uid)){
                continue;
            }
            Integer maxAttempts = messageElement.attributeIntegerNumberForName_defaultValue("maxAttempts",null);
            String deliveryPolicyCode = messageElement.attributeForName_defaultValue("deliveryPolicy",null);
            Integer ttl = messageElement.attributeIntegerNumberForName_defaultValue("ttl",null);
            String payloadType = messageElement.attributeForName_defaultValue("payloadType",null);
            String contentTypeCode = messageElement.attributeForName_defaultValue("contentType",null);
            String version = messageElement.attributeForName_defaultValue("version",null);
            String propertiesJSON = messageElement.attributeForName_defaultValue("properties",null);
            String payload = messageElement.attributeForName_defaultValue("payload",null);
            String status = messageElement.attributeForName_defaultValue("status",null);
            Date receivedAt = messageElement.attributeDateForName_defaultValue("receivedAt",null);
            String presentationState = messageElement.attributeForName_defaultValue("presentationState",null);
            String destinationUid = messageElement.attributeForName_defaultValue("destinationUid",null);
            String destinationAlias = messageElement.attributeForName_defaultValue("alias",null);
            String destinationDomain = messageElement.attributeForName_defaultValue("domain",null);

            // An existing message with this uid is updated in place rather than creating a second
            // record.
            IAMessage message = ILPCourseManager.instance().fetchIAMessageByUid(uid);
            if(message == null){
                message = new IAMessage();
                message.setMessageUid(uid);
            }
            // maxAttempts, ttl, contentType, properties and receivedAt keep their stored values
            // when the attribute is absent. The other fields are always overwritten, with null or
            // whatever getByStringCode yields for null.
            if(maxAttempts != null){
                message.setMaxAttempts(maxAttempts);
            }
            message.setDeliveryPolicy(IAMessage.DeliveryPolicy.getByStringCode(deliveryPolicyCode));
            if(ttl != null){
                message.setTtl(ttl);
            }
            message.setPayloadType(payloadType);
            if(contentTypeCode != null){
                message.setContentTypeEnum(ILPMessageContentType.getByStringCode(contentTypeCode));
            }
            message.setVersion(version);
            if(propertiesJSON != null){
                message.setPropertiesJSON(propertiesJSON);
            }
            message.setPayload(payload);
            message.setMessageStatus(IAMessage.MessageStatus.getByStringCode(status));
            if(receivedAt != null) {
                message.setReceivedAt(new DateTime(receivedAt));
            }
            message.setPresentationStatus(IAMessage.PresentationStatus.getByStringCode(presentationState));
            message.setDestinationUid(destinationUid);
            message.setAlias(destinationAlias);
            message.setDomain(destinationDomain);

            // createOrUpdate covers both the fetched and the newly built message.
            ILPPersistenceManager.instance().getMessageDao().createOrUpdate(message);

            }catch(Exception ex){
                // Logs the element itself so the failing entry can be identified; the loop then
                // continues with the next child.
                logger.error("Could not import message: " + messageElement, ex);
            }
        }
    }
}
