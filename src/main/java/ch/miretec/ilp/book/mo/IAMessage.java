/*
 * ORMLite entity for the ZIAMESSAGE table. Each row holds one message: its addressing fields
 * (destination uid, alias, domain), its payload, its delivery bookkeeping and free-form
 * properties. State that has an enum type is stored as an Integer code and converted through the
 * nested enums, whose static lookup maps turn a code back into a constant; a null column reads as
 * that enum's UNDEFINED constant. Most String getters replace a stored null with "" and keep it in
 * the field. Properties are held as one JSON object string. Static helpers give the messages.xml
 * name and paths and record the last-touch time in settings.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import ch.miretec.ilp.book.msg.ILPMessagePayloadType;
import ch.miretec.ilp.book.msg.model.MessageCreateDTO1;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONObject;

@DatabaseTable(tableName = IAMessage.TABLE_NAME)
public class IAMessage {

    private static ILogger         logger                      =
                                                                 ILPLogManager.getLogger(IAMessage.class);

    public static final String     TABLE_NAME                  = "ZIAMESSAGE";
    public static final String     PK_FIELD_NAME               = "Z_PK";
    public static final String     MESSAGEUID_FIELD_NAME       = "ZMESSAGEUID";
    public static final String     ALIAS_FIELD_NAME            = "ZALIAS";
    public static final String     DOMAIN_FIELD_NAME           = "ZDOMAIN";
    public static final String     VERSION_FIELD_NAME          = "ZVERSION";
    public static final String     PAYLOADTYPE_FIELD_NAME      = "ZPAYLOADTYPE";
    public static final String     CONTENTTYPE_FIELD_NAME      = "ZCONTENTTYPE";
    public static final String     PAYLOAD_FIELD_NAME          = "ZPAYLOAD";
    public static final String     PROPERTIES_FIELD_NAME       = "ZPROPERTIES";
    public static final String     MESSAGESTATUS_FIELD_NAME    = "ZMESSAGESTATUS";
    public static final String     PRESENTATION_STATE_FIELD_NAME = "ZPRESENTATIONSTATE";
    public static final String     TTL_FIELD_NAME              = "ZTTL";
    public static final String     DELIVERY_ATTEMPTS_FIELD_NAME = "ZDELIVERYATTEMPTS";
    public static final String     DELIVERYPOLICY_FIELD_NAME   = "ZDELIVERYPOLICY";
    public static final String     RECEIVED_AT_FIELD_NAME      = "ZRECEIVEDAT";
    public static final String     NEXT_DELIVERY_AT_FIELD_NAME = "ZNEXTDELIVERYAT";

    public static final String     DESTINATIONUID_FIELD_NAME   = "ZDESTINATIONUID";
    public static final String     MAXATTEMPTS_FIELD_NAME      = "ZMAXATTEMPTS";
    public static final String     OBSERVER_FIELD_NAME         = "ZOBSERVER";

    /**
     * Integer rather than int, so an unsaved row holds null here until ORMLite inserts it and
     * writes back the generated key.
     */
    @DatabaseField(columnName = IAMessage.PK_FIELD_NAME, generatedId = true)
    private Integer                pk;

    @DatabaseField(columnName = IAMessage.MESSAGEUID_FIELD_NAME)
    private String                 messageUid;

    @DatabaseField(columnName = IAMessage.DESTINATIONUID_FIELD_NAME)
    private String                 destinationUid;

    @DatabaseField(columnName = IAMessage.ALIAS_FIELD_NAME)
    private String                 alias;

    @DatabaseField(columnName = IAMessage.DOMAIN_FIELD_NAME)
    private String                 domain;

    @DatabaseField(columnName = IAMessage.VERSION_FIELD_NAME)
    private String                 version;

    @DatabaseField(columnName = IAMessage.PAYLOADTYPE_FIELD_NAME)
    private String                 payloadType;

    /**
     * Holds an ILPMessageContentType code; getContentTypeEnum reads it safely when it is null.
     */
    @DatabaseField(columnName = IAMessage.CONTENTTYPE_FIELD_NAME)
    private Integer                contentType;

    @DatabaseField(columnName = IAMessage.PAYLOAD_FIELD_NAME)
    private String                 payload;

    /**
     * Holds a MessageStatus code from 0 to 6; null means it was never set and reads as
     * MESSAGE_STATUS_UNDEFINED.
     */
    @DatabaseField(columnName = IAMessage.MESSAGESTATUS_FIELD_NAME)
    private Integer                messageStatus;

    @DatabaseField(columnName = IAMessage.PRESENTATION_STATE_FIELD_NAME)
    private Integer                presentationState;

    /**
     * ttl and maxAttempts are nullable; hasTtl and hasMaxAttempts report whether a value is
     * present.
     */
    @DatabaseField(columnName = IAMessage.TTL_FIELD_NAME)
    private Integer                ttl;

    @DatabaseField(columnName = IAMessage.DELIVERY_ATTEMPTS_FIELD_NAME)
    private Integer                deliveryAttempts;

    @DatabaseField(columnName = IAMessage.MAXATTEMPTS_FIELD_NAME)
    private Integer                maxAttempts;

    @DatabaseField(columnName = IAMessage.DELIVERYPOLICY_FIELD_NAME)
    private Integer                deliveryPolicy;

    @DatabaseField(columnName = IAMessage.RECEIVED_AT_FIELD_NAME)
    private DateTime               receivedAt;

    @DatabaseField(columnName = IAMessage.NEXT_DELIVERY_AT_FIELD_NAME)
    private DateTime               nextDeliveryAttempt;

    @DatabaseField(columnName = IAMessage.OBSERVER_FIELD_NAME)
    private Integer                observer;

    /**
     * JSON object text with string values, written by setProperties or setPropertiesJSON and
     * parsed afresh on each call to getProperties.
     */
    @DatabaseField(columnName = IAMessage.PROPERTIES_FIELD_NAME)
    private String                 properties;

    public IAMessage() {

    }

    public Integer getPk() {
        return this.pk;
    }

    /**
     * Counts as present only when it is neither null nor empty, so a destination uid that
     * getDestinationUid has set to "" still reads as absent.
     */
    public boolean hasDestinationUid() {
        if (this.destinationUid != null && !this.destinationUid.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Both parts must be non-null and non-empty; one without the other gives false.
     */
    public boolean hasAliasAndDomain() {
        if (this.alias != null && this.domain != null && !this.alias.isEmpty() && !this.domain
                .isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * On the first read of a null, this writes "" into the field, so a later save stores "" rather
     * than NULL. The other String getters that default to "" behave the same way.
     */
    public String getMessageUid() {
        if (this.messageUid == null) {
            this.messageUid = "";
        }
        return this.messageUid;
    }

    public void setMessageUid(final String messageUid) {
        this.messageUid = messageUid;
    }

    public String getDestinationUid() {
        if (this.destinationUid == null) {
            this.destinationUid = "";
        }
        return this.destinationUid;
    }

    public void setDestinationUid(final String destinationUid) {
        this.destinationUid = destinationUid;
    }

    public String getAlias() {
        if (this.alias == null) {
            this.alias = "";
        }
        return this.alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    public String getDomain() {
        if (this.domain == null) {
            this.domain = "";
        }
        return this.domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    public boolean hasMaxAttempts() {
        if (this.maxAttempts == null) {
            return false;
        }
        return true;
    }

    /**
     * Unboxes the field, so call hasMaxAttempts first: a null value throws NullPointerException.
     */
    public int getMaxAttempts() {
        return this.maxAttempts;
    }

    public void setMaxAttempts(final int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * A null column maps to DELIVERY_POLICY_UNDEFINED, while a stored code missing from the lookup
     * makes DeliveryPolicy.get return null.
     */
    public DeliveryPolicy getDeliveryPolicy() {
        if (this.deliveryPolicy != null) {
            return DeliveryPolicy.get(this.deliveryPolicy);
        }
        return DeliveryPolicy.DELIVERY_POLICY_UNDEFINED;
    }

    /**
     * deliveryPolicy must not be null, since its code is read directly; the other enum setters
     * have the same rule.
     */
    public void setDeliveryPolicy(final DeliveryPolicy deliveryPolicy) {
        this.deliveryPolicy = deliveryPolicy.getCode();
    }

    public boolean hasTtl() {
        if (this.ttl == null) {
            return false;
        }
        return true;
    }

    /**
     * Same unboxing rule as getMaxAttempts: check hasTtl before calling this.
     */
    public int getTtl() {
        return this.ttl;
    }

    public void setTtl(final int ttl) {
        this.ttl = ttl;
    }

    public String getPayloadType() {
        if (this.payloadType == null) {
            this.payloadType = "";
        }
        return this.payloadType;
    }

    /**
     * Reads the raw field rather than getPayloadType, so an unset payload type reaches getByName
     * as null, not "".
     */
    public ILPMessagePayloadType getPayloadTypeEnum() {
        return ILPMessagePayloadType.getByName(this.payloadType);
    }

    public void setPayloadType(final String payloadType) {
        this.payloadType = payloadType;
    }

    public String getVersion() {
        if (this.version == null) {
            this.version = "";
        }
        return this.version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * Builds a new HashMap from the JSON on every call, so changes to the returned map are not
     * kept unless passed to setProperties. A null field gives an empty map. Any exception while
     * parsing or reading a value is logged as a warning and also gives an empty map.
     */
    public Map<String, String> getProperties() {
        try {
            if (this.properties == null) {
                return new HashMap<>();
            }
            final Map<String, String> map = new HashMap<>();
            final JSONObject jObject = new JSONObject(this.properties);
            final Iterator<?> keys = jObject.keys();

            while (keys.hasNext()) {
                final String key = (String) keys.next();
                final String value = jObject.getString(key);
                map.put(key, value);
            }

            return map;
        } catch (final Exception e) {
            IAMessage.logger
                    .warn("Could not return HashMap<String, String> pased on json: " + this.properties);
            return new HashMap<>();
        }
    }

    /**
     * If conversion fails, the exception is logged and the previous JSON text stays as it was. On
     * success, a map with key a and value 1 is stored as {"a":"1"}.
     */
    public void setProperties(final Map<String, String> properties) {
        try {
            final JSONObject jsonPropertiesObj = new JSONObject(properties);
            this.properties = jsonPropertiesObj.toString();
        } catch (final Exception e) {
            IAMessage.logger
                    .error("Could parse properties map to json string. properties: " + ArrayUtils
                            .toString(properties));
        }
    }

    public String getPropertiesAsJSON() {
        return this.properties;
    }

    /**
     * Stores the text as given without checking it; malformed JSON only shows up later as an empty
     * map from getProperties.
     */
    public void setPropertiesJSON(final String properties) {
        this.properties = properties;
    }

    public String getPayload() {
        if (this.payload == null) {
            this.payload = "";
        }
        return this.payload;
    }

    public void setPayload(final String payload) {
        this.payload = payload;
    }

    public Integer getContentType() {
        return this.contentType;
    }

    /**
     * Goes through getContentType, so null maps to CONTENT_TYPE_UNDEFINED; a non-null code is
     * resolved by ILPMessageContentType.get.
     */
    public ILPMessageContentType getContentTypeEnum() {
        if (getContentType() != null) {
            return ILPMessageContentType.get(getContentType());
        }
        return ILPMessageContentType.CONTENT_TYPE_UNDEFINED;
    }

    public void setContentType(final Integer contentType) {
        this.contentType = contentType;
    }

    public void setContentTypeEnum(final ILPMessageContentType contentType) {
        this.contentType = contentType.getCode();
    }

    /**
     * Same rule as getDeliveryPolicy: a null column gives MESSAGE_STATUS_UNDEFINED, and an unknown
     * code gives null from the lookup.
     */
    public MessageStatus getMessageStatus() {
        if (this.messageStatus != null) {
            return MessageStatus.get(this.messageStatus);
        }
        return MessageStatus.MESSAGE_STATUS_UNDEFINED;
    }

    /**
     * Stores only the code, e.g. MESSAGE_STATUS_OUTBOUND_DELIVERED becomes 2.
     */
    public void setMessageStatus(final MessageStatus messageStatus) {
        this.messageStatus = messageStatus.getCode();
    }

    /**
     * Same null handling as getMessageStatus.
     */
    public PresentationStatus getPresentationStatus() {
        if (this.presentationState != null) {
            return PresentationStatus.get(this.presentationState);
        }
        return PresentationStatus.PRESENTATION_STATUS_UNDEFINED;
    }

    public void setPresentationStatus(final PresentationStatus presentationStatus) {
        this.presentationState = presentationStatus.getCode();
    }

    /**
     * May return null; unlike getDeliveryAttempts, no default is applied.
     */
    public DateTime getNextDeliveryAttempt() {
        return this.nextDeliveryAttempt;
    }

    public void setNextDeliveryAttempt(final DateTime nextDeliveryAttempt) {
        this.nextDeliveryAttempt = nextDeliveryAttempt;
    }

    /**
     * Never returns null, because an unset count reads as 0; reading an unset count and adding one
     * gives 1.
     */
    public Integer getDeliveryAttempts() {
        return this.deliveryAttempts == null ? 0 : this.deliveryAttempts;
    }

    public void setDeliveryAttempts(final Integer deliveryAttempts) {
        this.deliveryAttempts = deliveryAttempts;
    }

    public DateTime getReceivedAt() {
        return this.receivedAt;
    }

    public void setReceivedAt(final DateTime receivedAt) {
        this.receivedAt = receivedAt;
    }

    public Integer getObserver() {
        return this.observer;
    }

    public void setObserver(final Integer observerId) {
        this.observer = observerId;
    }

    public static String getFileName() {
        return "messages.xml";
    }

    /**
     * Built from getFileName, giving "synch/messages/messages.xml".
     */
    public static String getRelativeFilePath() {
        return "synch/messages/" + IAMessage.getFileName();
    }

    /**
     * Resolves the same file name against the workspace message folder and returns its absolute
     * path, so it follows any change to getFileName.
     */
    public static String getLocalFilePath() {
        return new File(ILPBaseTypes.getWorkspaceMessageSynchFolder(), IAMessage
                .getFileName()).getAbsolutePath();
    }

    /**
     * Writes the current time as the last notification touch into the shared settings instance; no
     * field of this class changes.
     */
    public static void touch() {
        ILPBaseSettingsHelper.instance().setLastTouchNotifications(new DateTime());
    }

    /**
     * Pairs each stored code with the matching MessageCreateDTO1 delivery policy value. UNDEFINED
     * has none, so its getDeliveryPolicyEnum returns null.
     */
    public enum DeliveryPolicy {
        DELIVERY_POLICY_UNDEFINED(0, null), DELIVERY_POLICY_STATIC(1,
                MessageCreateDTO1.DeliveryPolicyEnum.STATIC), DELIVERY_POLICY_DYNAMIC(2,
                        MessageCreateDTO1.DeliveryPolicyEnum.DYNAMIC);

        private int                       code;
        /**
         * Filled by the static block below, which runs after all constants exist. Codes must stay
         * unique, or a later constant would replace an earlier one in the map.
         */
        private static final Map<Integer, DeliveryPolicy> lookup                                     =
                new HashMap<Integer, DeliveryPolicy>();
        private MessageCreateDTO1.DeliveryPolicyEnum deliveryPolicyEnum;

        DeliveryPolicy(final int code, final MessageCreateDTO1.DeliveryPolicyEnum deliveryPolicy) {
            this.code = code;
            this.deliveryPolicyEnum = deliveryPolicy;
        }

        public int getCode() {
            return this.code;
        }

        public MessageCreateDTO1.DeliveryPolicyEnum getDeliveryPolicyEnum() {
            return this.deliveryPolicyEnum;
        }

        /**
         * Unlike getByStringCode, this throws NumberFormatException on non-numeric text and
         * returns null for an unknown code such as "7".
         */
        public static DeliveryPolicy get(final String stringCode) {
            final int code = Integer.parseInt(stringCode);
            return lookup.get(code);
        }

        public static DeliveryPolicy get(final int code) {
            return lookup.get(code);
        }

        /**
         * Never returns null: "2" gives DELIVERY_POLICY_DYNAMIC, while "9", "abc" or null all give
         * DELIVERY_POLICY_UNDEFINED.
         */
        public static DeliveryPolicy getByStringCode(final String stringCode) {
            try {
                final int code = Integer.parseInt(stringCode);
                final DeliveryPolicy deliveryPolicy = lookup.get(code);
                return deliveryPolicy == null ? DELIVERY_POLICY_UNDEFINED : deliveryPolicy;
            } catch (final Exception e) {
                return DELIVERY_POLICY_UNDEFINED;
            }
        }

        /**
         * Matches the exact constant name, such as "DELIVERY_POLICY_STATIC". valueOf throws for
         * any other name, including null, and the catch turns that into DELIVERY_POLICY_UNDEFINED.
         */
        public static DeliveryPolicy getByName(final String name) {
            try {
                final DeliveryPolicy deliveryPolicy = DeliveryPolicy.valueOf(name);
                return deliveryPolicy == null ? DELIVERY_POLICY_UNDEFINED : deliveryPolicy;
            } catch (final Exception e) {
                return DELIVERY_POLICY_UNDEFINED;
            }
        }

        static {
            for (final DeliveryPolicy s : EnumSet.allOf(DeliveryPolicy.class)) {
                lookup.put(s.getCode(), s);
            }
        }
    }

    /**
     * The codes 0 to 6 are the values held in the ZMESSAGESTATUS column, so renumbering a constant
     * changes how rows already stored are read. The codes do not group by direction; for example,
     * OUTBOUND_ABORTED is 4.
     */
    public enum MessageStatus {
        MESSAGE_STATUS_UNDEFINED(0), MESSAGE_STATUS_OUTBOUND_WAITING(
                1), MESSAGE_STATUS_OUTBOUND_DELIVERED(
                        2), MESSAGE_STATUS_INBOUND_WAITING(
                                3), MESSAGE_STATUS_OUTBOUND_ABORTED(
                                        4), MESSAGE_STATUS_INBOUND_ABORTED(
                                                5), MESSAGE_STATUS_INBOUND_DELIVERED(6);

        private int                       code;
        private static final Map<Integer, MessageStatus> lookup = new HashMap<Integer, MessageStatus>();

        MessageStatus(final int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Returns null for a code with no constant, such as 7; getByStringCode is the variant that
         * never returns null.
         */
        public static MessageStatus get(final int code) {
            return lookup.get(code);
        }

        /**
         * Falls back to MESSAGE_STATUS_UNDEFINED on non-numeric, null or unmapped input; "3" gives
         * MESSAGE_STATUS_INBOUND_WAITING.
         */
        public static MessageStatus getByStringCode(final String stringCode) {
            try {
                final int code = Integer.parseInt(stringCode);
                final MessageStatus messagestatus = lookup.get(code);
                return messagestatus == null ? MESSAGE_STATUS_UNDEFINED : messagestatus;
            } catch (final Exception e) {
                return MESSAGE_STATUS_UNDEFINED;
            }
        }

        /**
         * Same fallback as DeliveryPolicy.getByName, with MESSAGE_STATUS_UNDEFINED as the default.
         */
        public static MessageStatus getByName(final String name) {
            try {
                final MessageStatus messageStatus = MessageStatus.valueOf(name);
                return messageStatus == null ? MESSAGE_STATUS_UNDEFINED : messageStatus;
            } catch (final Exception e) {
                return MESSAGE_STATUS_UNDEFINED;
            }
        }

        static {
            for (final MessageStatus s : EnumSet.allOf(MessageStatus.class)) {
                lookup.put(s.getCode(), s);
            }
        }
    }

    /**
     * Codes 0 to 3 are stored in ZPRESENTATIONSTATE. The lookups follow the same pattern as
     * DeliveryPolicy, including a get(String) that throws on non-numeric text.
     */
    public enum PresentationStatus {
        PRESENTATION_STATUS_UNDEFINED(0), PRESENTATION_STATUS_READ(
                1), PRESENTATION_STATUS_UNREAD(
                        2), PRESENTATION_STATUS_HIDDEN(3);

        private int                       code;
        private static final Map<Integer, PresentationStatus> lookup = new HashMap<Integer, PresentationStatus>();

        PresentationStatus(final int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static PresentationStatus get(final String stringCode) {
            final int code = Integer.parseInt(stringCode);
            return lookup.get(code);
        }

        public static PresentationStatus get(final int code) {
            return lookup.get(code);
        }

        public static PresentationStatus getByStringCode(final String stringCode) {
            try {
                final int code = Integer.parseInt(stringCode);
                final PresentationStatus presentationStatus = lookup.get(code);
                return presentationStatus == null ? PRESENTATION_STATUS_UNDEFINED : presentationStatus;
            } catch (final Exception e) {
                return PRESENTATION_STATUS_UNDEFINED;
            }
        }

        public static PresentationStatus getByName(final String name) {
            try {
                final PresentationStatus presentationStatus = PresentationStatus.valueOf(name);
                return presentationStatus == null ? PRESENTATION_STATUS_UNDEFINED : presentationStatus;
            } catch (final Exception e) {
                return PRESENTATION_STATUS_UNDEFINED;
            }
        }

        static {
            for (final PresentationStatus s : EnumSet.allOf(PresentationStatus.class)) {
                lookup.put(s.getCode(), s);
            }
        }

    }

    /**
     * Prints the raw fields, so an unset String shows as null unless a getter has already replaced
     * it with "". pk, the statuses, the counters and the dates are left out.
     */
    @Override
    public String toString() {
        return "IAMessage [messageUid=" + this.messageUid + ", destinationUid=" + this.destinationUid +
                ", alias=" + this.alias + ", domain=" +
                this.domain + ", ttl=" + this.ttl + ", payloadType=" +
                this.payloadType + ", contentType=" + this.contentType + ", properties=" + this.properties + "]";
    }

}
