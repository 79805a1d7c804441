/*
 * Runs a messaging subsystem: it turns product properties and stored destination definitions into
 * remote destinations, registers observers for them, and drives a send timer and a read timer.
 * Outgoing messages are first stored as outbound-waiting rows. sendPersistedMessages then sends
 * every waiting row and marks each one delivered, postponed with a growing delay, or aborted.
 * Incoming messages are read per awake observer config and stored. deliverMessagesToObservers then
 * hands stored inbound-waiting messages to the config's observers, confirms them, and acknowledges
 * them when the config consumes messages. sendLock serialises sending, and readLock guards
 * initialization, the observer map, reading and delivery.
 */
package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.msg.IADestinationJoin;
import ch.miretec.ilp.book.ia.msg.IADestinationJoinResolve;
import ch.miretec.ilp.book.ia.msg.IADestinationMembers;
import ch.miretec.ilp.book.ia.msg.IADestinationMembersResult;
import ch.miretec.ilp.book.ia.msg.IAMessageAck;
import ch.miretec.ilp.book.ia.msg.IAMessageRead;
import ch.miretec.ilp.book.ia.msg.IAMsgClient;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPDestinationDefinition;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.msg.fulltopic.ILPFullTopicMessage;
import ch.miretec.ilp.book.msg.model.DestinationJoinDTO1;
import ch.miretec.ilp.book.msg.model.DestinationJoinResolveDTO1;
import ch.miretec.ilp.book.msg.ob.ILPFullTopicObserver;
import ch.miretec.ilp.book.msg.ob.ILPNotificationObserver;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.threeten.bp.OffsetDateTime;

/**
 * Singleton reached through getInstance. Its state is the observer map, the initialization flag
 * and the two timers, all shared by the send path and the read path.
 */
public class ILPMessageManager {

    /**
     * Created on the first call to getInstance and returned on every later call.
     */
    private static ILPMessageManager instance;
    private static ILogger logger = ILPLogManager.getLogger(ILPMessageManager.class);

    /**
     * Fallback polling intervals in seconds, used by startMessagingThreads when the collected
     * value is 0: 3600 for min, 3600 for initial and 7200 for max. They are converted to
     * milliseconds before they reach the read timer.
     */
    private static final int MIN_POLLING_INTERVAL_SEC_DEFAULT_VALUE = 60 * 60;
    private static final int INITIAL_POLLING_INTERVAL_SEC_DEFAULT_VALUE = 60 * 60;
    private static final int MAX_POLLING_INTERVAL_SEC_DEFAULT_VALUE = 60 * 60 * 2;
    /**
     * Observer sleep interval used when a destination definition gives no sleep interval of its
     * own.
     */
    private static final int OBSERVER_CONFIG_SLEEP_INTERVAL_SEC_DEFAULT_VALUE = 30;
    /**
     * Used by createDestinationWithDefinition when the definition's receive or send interval is
     * null or outside 1..5 seconds.
     */
    private static final int DESTINATION_RECEIVE_INTERVAL_SEC_DEFAULT_VALUE = 5;
    private static final int DESTINATION_SEND_INTERVAL_SEC_DEFAULT_VALUE = 5;

    /**
     * Property keys read per product in generateDestinationDefsFromEProductProperties.
     * defineMessagingProperties collects all eleven into propertyKeys so they can be fetched in
     * one query.
     */
    private static final String MESSAGING_PROPERTY_ACTIVE = "messagingActive";
    private static final String MESSAGING_PROPERTY_INBOX_NAME = "messagingInboxName";
    private static final String MESSAGING_PROPERTY_INBOX_DOMAIN = "messagingInboxDomain";
    private static final String MESSAGING_PROPERTY_INBOX_ALIAS = "messagingInboxAlias";
    private static final String MESSAGING_PROPERTY_INBOX_SEND_INTERVAL = "messagingInboxSendInterval";
    private static final String MESSAGING_PROPERTY_INBOX_RECEIVE_INTERVAL = "messagingInboxReceiveInterval";
    private static final String MESSAGING_PROPERTY_POLLING_INITIAL = "messagingPollingInitial";
    private static final String MESSAGING_PROPERTY_POLLING_MIN = "messagingPollingMin";
    private static final String MESSAGING_PROPERTY_POLLING_MAX = "messagingPollingMax";
    private static final String MESSAGING_PROPERTY_SELECTOR = "messagingSelector";
    private static final String MESSAGING_PROPERTY_CONTENT_TYPE = "messagingContentType";

    /**
     * Milliseconds. It is handed to the send timer, and postponeMessage also uses it as 30 seconds
     * of delay per delivery attempt.
     */
    private static final int SEND_INTERVAL = 30000;

    /**
     * Upper bound in seconds for a postponement delay. At 30 seconds per attempt the cap of 900
     * seconds is reached at attempt 30.
     */
    private static final int SEND_MESSAGE_MAX_WAIT_TIME_NEXT_DELIVERY_SEC = 60 * 15;
    /**
     * A warning result or a send timeout aborts the message once its stored attempt counter is
     * above 200. Because the counter starts at 0 and only postponeMessage raises it, the abort
     * happens on the pass after the 201st postponement.
     */
    private static final int SEND_MESSAGE_MAX_DELIVERY_ATTEMPS = 200;

    /**
     * Set to true only at the end of a successful startMessaging, or by
     * startMessagingForNotifications. init and stopMessaging reset it, and readAndStoreMessages
     * uses it to decide whether to start messaging first.
     */
    private boolean isInitialized;

    /**
     * Each observer config maps to the observers fed with its messages, so lookups depend on the
     * config's equals and hashCode. The config's hashCode is also sent as the observer hash when
     * reading and is used to query stored inbound messages.
     */
    private Map<ILPMessageObserverConfig, List<ILPMessageObserver>> observerConfigMap;
    private ILPMessageFactory messageFactory;
    /**
     * Keys fetched in fetchMessagingProperties. The list is filled once by
     * defineMessagingProperties during init.
     */
    private List<String> propertyKeys;

    /**
     * sendLock serialises persisting and sending outbound messages. readLock guards
     * startMessaging, the observer map, reading and delivery, so the map is not replaced while it
     * is being iterated.
     */
    private final Object sendLock = new Object();
    private final Object readLock = new Object();

    /**
     * Both timers stay null until startMessagingThreads. A timer is replaced only when it is null
     * or its isRunning returns false.
     */
    private ILPMessageReadTimer readTimer;
    private ILPMessageSendTimer sendTimer;

    private ILPMessageManager() {

        // The constructor is private, so instances come only from getInstance.
        init();
    }

    private void init() {

        messageFactory = new ILPMessageFactory();
        observerConfigMap = new HashMap<>();
        propertyKeys = new ArrayList<>();

        // Must run after propertyKeys has been created in the line above, because it appends to
        // that list.
        defineMessagingProperties();

        sendTimer = null;
        readTimer = null;

        setInitialized(false);
    }

    /**
     * Lazily creates the single instance on first use. Every caller shares its observer map and
     * timers.
     */
    public static ILPMessageManager getInstance() {

        if (instance == null) {
            instance = new ILPMessageManager();
        }

        return instance;
    }

    /**
     * Restarts messaging. Because it holds readLock, a read or delivery pass that is running
     * finishes before the restart. stopMessaging clears the initialized flag first so that
     * startMessaging rebuilds everything instead of returning early.
     */
    public synchronized void initializeMessaging() {

        try {

            synchronized (readLock) {

                stopMessaging();

                startMessaging();
            }

        } catch (Exception e) {
            logger.error("Could not initialize messaging", e);
        }
    }

    public void stopMessaging() {

        try {
            logger.info("Stopping messaging");

            // Only running timers are interrupted. The fields keep the old timer objects, and
            // startMessagingThreads replaces each one when its isRunning reports false.
            if (sendTimer != null && sendTimer.isRunning()) {
                sendTimer.interrupt();
            }

            if (readTimer != null && readTimer.isRunning()) {
                readTimer.interrupt();
            }

            // Clearing the flag makes the next startMessaging, or the next readAndStoreMessages,
            // rebuild observers and timers.
            setInitialized(false);

        } catch (Exception e) {
            logger.error("Could not stop messaging", e);
        }
    }

    /**
     * Builds the receive setup. It collects definitions, checks the cloud service, joins or
     * creates each destination, registers an observer for each valid one and starts the timers if
     * at least one observer was registered. It returns the initialized flag: false on failure, or
     * when no definition produced a valid destination.
     */
    public boolean startMessaging() {

        try {

            synchronized (readLock) {

                // Makes repeated calls cheap. Once initialized, nothing is rebuilt until
                // stopMessaging clears the flag.
                if (isInitialized()) {
                    return true;
                }

                logger.info("Initializing messaging");

                // The observer map is cleared before registration so that a restart does not keep
                // configs from the previous run next to the new ones.
                detachAll();

                List<ILPDestinationDefinition> destinationDefinitionList = new ArrayList<>();

                // A failure while reading product properties is only logged, so the stored
                // definitions fetched next are still used.
                try {
                    destinationDefinitionList.addAll(generateDestinationDefsFromEProductProperties());
                } catch (Exception e) {
                    logger.error("Could not get destination definitions from eproduct properties", e);
                }

                destinationDefinitionList.addAll(ILPCourseManager.instance().fetchAllDestinationDefinitions());

                int initInterval = 0;
                int minInterval = 0;
                int maxInterval = 0;
                boolean doRegisterObserver = false;

                // Messaging is refused only when there is at least one definition and the cloud
                // service is off. With no definitions at all, the method carries on and ends
                // uninitialized because no observer gets registered.
                if (!destinationDefinitionList.isEmpty() &&
                        !ILPBookRegistry.instance().getCloudService().isUseCloud()) {

                    logger.error("Could not initialize messaging due to cloud deactivated");

                    ILPBaseRegistry.instance()
                            .getViewHelper()
                            .displayNoticeCode("messaging.service.no.cloud");

                    return false;
                }

                for (ILPDestinationDefinition destinationDefinition : destinationDefinitionList) {

                    try {

                        logger.info("Analyzing destination definition: " +
                                destinationDefinition + " for polling interval");

                        // A definition without a content type throws here. The per-definition
                        // catch below logs it and moves on, so only this definition is skipped.
                        if (destinationDefinition.getMessageContentType() ==
                                ILPMessageContentType.CONTENT_TYPE_UNDEFINED) {

                            throw new ILPMessagingException(
                                    "Could not initialize destination from destinationDefintion. " +
                                            "MessageContentType from destinationDefintion is UNDEFINED");
                        }

                        // Update polling intervals
                        if (destinationDefinition.getIniPollingIntervalSec() < initInterval ||
                                initInterval == 0) {
                            // Each interval keeps the smallest value seen, and a current value of
                            // 0 is always replaced; the max interval follows the same
                            // smallest-value rule. Example with initial values 600, 300 and 900:
                            // the first gives 600, the second 300, and the third stays 300. A
                            // definition that gives 0 sets the current value to 0, and the next
                            // definition's value then replaces it.
                            initInterval = destinationDefinition.getIniPollingIntervalSec();
                        }
                        if (destinationDefinition.getMinPollingIntervalSec() < minInterval ||
                                minInterval == 0) {
                            minInterval = destinationDefinition.getMinPollingIntervalSec();
                        }
                        if (destinationDefinition.getMaxPollingIntervalSec() < maxInterval ||
                                maxInterval == 0) {
                            maxInterval = destinationDefinition.getMaxPollingIntervalSec();
                        }

                        ILPDestination destination;
                        // When the network is unavailable, the destination is built locally from
                        // the definition and no remote join or create is attempted. It still gets
                        // an observer if it is valid.
                        if (UIDevice.currentDevice().networkAvailable(true)) {
                            // Join is checked before create, so a definition that asks for both is
                            // joined.
                            if (destinationDefinition.shouldJoinDestination()) {

                                destination = joinDestinationWithDefinition(destinationDefinition);

                                logger.info("Successfully joined destination: " + destination);

                                // Records the successful join on the stored definition.
                                // Definitions with a blank id, such as those built from product
                                // properties, are left untouched.
                                checkUpdateDefinitionJoin(destinationDefinition, destination);

                            } else if (destinationDefinition.shouldCreateDestination()) {

                                destination = createDestinationWithDefinition(destinationDefinition);

                                logger.info("Successfully created destination: " + destination);

                                checkUpdateDefintionCreate(destinationDefinition, destination);

                            } else {
                                destination = new ILPDestination(destinationDefinition);
                            }
                        } else {
                            destination = new ILPDestination(destinationDefinition);
                        }

                        // A blank selector is normalised to the empty string before it goes into
                        // the observer config.
                        String selector = "";
                        if (StringUtils.isNotBlank(destinationDefinition.getSelector())) {
                            selector = destinationDefinition.getSelector();
                        }

                        // Sleep interval and consume flag use the definition's values when they
                        // are set, and otherwise fall back to 30 seconds and true.
                        int sleepIntervalSec = OBSERVER_CONFIG_SLEEP_INTERVAL_SEC_DEFAULT_VALUE;
                        if(destinationDefinition.getSleepIntervalSec() != null) {
                            sleepIntervalSec = destinationDefinition.getSleepIntervalSec();
                        }

                        boolean consumeMessages = true;
                        if (destinationDefinition.getConsumeMessages() != null) {
                            consumeMessages = destinationDefinition.getConsumeMessages();
                        }

                        // Only valid destinations get an observer. doRegisterObserver records that
                        // at least one did, which decides whether the timers start.
                        if (destination.isValid()) {

                            registerObserverByContentType(destination,
                                    destinationDefinition.getMessageContentType(),
                                    selector,
                                    sleepIntervalSec,
                                    consumeMessages);

                            doRegisterObserver = true;
                        }

                    } catch (Exception e) {
                        logger.error("Could not initialize destination / observer from definition: " +
                                destinationDefinition, e);
                    }
                }

                // When no observer was registered, no timer is started and the flag stays false,
                // so the next readAndStoreMessages will try again.
                if (doRegisterObserver) {

                    logger.info("Starting polling threads for messaging." +
                            " ini: " + initInterval +
                            ". min: " + minInterval +
                            ". max: " + maxInterval);

                    // Throws when the combined intervals break min <= initial <= max. The outer
                    // catch logs it, and the flag stays false even though observers are already in
                    // the map.
                    startMessagingThreads(initInterval, minInterval, maxInterval);

                    setInitialized(true);
                }
            }

        } catch(Exception e) {
            logger.error("Could not initialize messaging", e);
        }

        // The result is logged and returned after readLock has been released.
        if (isInitialized) {
            logger.info("Messaging successfully started");
        } else {
            logger.info("Messaging is not initialized. No observers registered");
        }

        return isInitialized();
    }

    /**
     * Marks a stored definition as successfully joined and writes the destination data back into
     * it. A definition with a blank id has no stored row and is skipped. Errors are only logged,
     * so startup continues.
     */
    private void checkUpdateDefinitionJoin(ILPDestinationDefinition definition, ILPDestination destination) {

        try {

            if (StringUtils.isBlank(definition.getId())) {
                return;
            }

            definition.setStatus(ILPDestinationDefinition.
                    ILPDestinationDefinitionStatus.
                    DESTINATION_DEFINITION_STATUS_JOIN_SUCCESSFUL);

            updateDefinitionWithDestination(definition, destination);

        } catch (Exception e) {
            logger.error("Could not check destinationDefinition used for join needs to be updated", e);
        }
    }

    /**
     * Marks a stored definition as successfully created, but only when it does not hold a
     * destination uid yet. A definition that already carries a uid keeps its status. Blank ids are
     * skipped and errors are only logged.
     */
    private void checkUpdateDefintionCreate(ILPDestinationDefinition definition,
                                            ILPDestination destination) {

        try {

            if (StringUtils.isBlank(definition.getId())) {
                return;
            }

            if (StringUtils.isBlank(definition.getDestinationUid())) {

                definition.setStatus(ILPDestinationDefinition.
                        ILPDestinationDefinitionStatus.
                        DESTINATION_DEFINITION_STATUS_CREATE_SUCCESSFUL);

                updateDefinitionWithDestination(definition, destination);
            }

        } catch (Exception e) {
            logger.error("Could not check destinationDefinition used for create needs to be updated", e);
        }
    }

    /**
     * Copies the destination's data into the definition, then updates its row through the
     * definition DAO. Any failure is logged and swallowed.
     */
    private void updateDefinitionWithDestination(ILPDestinationDefinition definition, ILPDestination destination) {

        try {

            definition.updateDefintionWithDestination(destination);

            ILPPersistenceManager.instance()
                    .getDestinationDefDao()
                    .update(definition);

        } catch (Exception e) {
            logger.error("Could not update DestinationDefinition with ILPDestination", e);
        }
    }

    /**
     * Builds one destination definition for each product that has messaging properties. Products
     * are skipped when they are not course products, are not loaded far enough, or have messaging
     * switched off. The status is set to create-waiting or join-waiting depending on whether an
     * alias was given.
     */
    private List<ILPDestinationDefinition> generateDestinationDefsFromEProductProperties() {

        Map<ILPEProduct, List<ILPProperty>> propertyMap = fetchMessagingProperties();

        if (propertyMap == null || propertyMap.isEmpty()) {
            return new ArrayList<>();
        }

        List<ILPDestinationDefinition> destinationDefinitionList = new ArrayList<>();

        Iterator<Map.Entry<ILPEProduct, List<ILPProperty>>> it = propertyMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ILPEProduct, List<ILPProperty>> pair = it.next();

            try {

                ILPDestinationDefinition destinationDefinition = new ILPDestinationDefinition();

                // Defaults are set before the properties are applied, so any matching property
                // overrides them: read permission, public join, queue type, full-topic content and
                // consume messages.
                setDefaultValuesForPropertyGeneratedDefinition(destinationDefinition);

                ILPEProduct eProduct = pair.getKey();
                // The product is refreshed first so that its course and content-state checks use
                // current data.
                ILPPersistenceManager.instance().refreshEProduct(eProduct);

                if (!eProduct.isCourseProduct()) {
                    continue;
                }

                boolean courseBased = eProduct.getCourseProduct().getCourseSeries().isCourseBased();

                // A product passes only when it is fully loaded, or when it is partially loaded
                // and its course series is not course-based. Example: partially loaded and
                // course-based is skipped; partially loaded and not course-based is kept.
                if (eProduct.getContentStateEnum() != ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED && (
                        courseBased || eProduct.getContentStateEnum() != ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED)) {

                    continue;
                }

                // Messaging counts as active unless an active property is present. Boolean.valueOf
                // yields true only for "true" in any case, so any other value switches it off.
                boolean isMessagingActive = true;
                for (ILPProperty property : pair.getValue()) {

                    if (property.getKey().equals(MESSAGING_PROPERTY_ACTIVE)) {
                        isMessagingActive = Boolean.valueOf(property.getValue());
                    }

                    if (property.getKey().equals(MESSAGING_PROPERTY_INBOX_NAME)) {
                        destinationDefinition.setDestinationName(property.getValue());
                    }

                    if (property.getKey().equals(MESSAGING_PROPERTY_INBOX_ALIAS)) {
                        destinationDefinition.setDestinationAlias(property.getValue());
                    }

                    if (property.getKey().equals(MESSAGING_PROPERTY_INBOX_DOMAIN)) {
                        destinationDefinition.setDestinationDomain(property.getValue());
                    }

                    // Integer.valueOf throws on a non-numeric value. The per-product catch then
                    // skips the whole product.
                    if (property.getKey().equals(MESSAGING_PROPERTY_INBOX_SEND_INTERVAL)) {
                        destinationDefinition.setDestinationSendIntervalSec(
                                Integer.valueOf(property.getValue()));
                    }

                    if (property.getKey().equals(MESSAGING_PROPERTY_INBOX_RECEIVE_INTERVAL)) {
                        destinationDefinition.setDestinationReceiveIntervalSec(
                                Integer.valueOf(property.getValue()));
                    }

                    if (property.getKey().equals(MESSAGING_PROPERTY_POLLING_INITIAL)) {
                        destinationDefinition.setIniPollingIntervalSec(
                                Integer.valueOf(property.getValue()));
                    }

                    if (property.getKey().equals(MESSAGING_PROPERTY_POLLING_MIN)) {
                        destinationDefinition.setMinPollingIntervalSec(
                                Integer.valueOf(property.getValue()));
                    }

                    if (property.getKey().equals(MESSAGING_PROPERTY_POLLING_MAX)) {
                        destinationDefinition.setMaxPollingIntervalSec(
                                Integer.valueOf(property.getValue()));
                    }

                    // An empty or null selector is ignored, so the definition keeps no selector.
                    if (property.getKey().equals(MESSAGING_PROPERTY_SELECTOR)) {

                        String selector = property.getValue();
                        if (selector != null && !selector.isEmpty()) {

                            selector = replaceSelectorPlaceholders(selector, eProduct);
                            destinationDefinition.setSelector(selector);
                        }
                    }

                    // The content type comes from the property value. If it resolves to the
                    // undefined type, startMessaging later skips this definition.
                    if (property.getKey().equals(MESSAGING_PROPERTY_CONTENT_TYPE)) {

                        ILPMessageContentType contentType = ILPMessageContentType
                                .getByName(property.getValue());
                        destinationDefinition.setMessageContentType(contentType);
                    }
                }

                // An inactive product is dropped only after all its properties have been read.
                if (!isMessagingActive) {
                    continue;
                }

                // Without an alias there is nothing to join, so the definition waits to create a
                // destination. With an alias it waits to join one.
                if (StringUtils.isBlank(destinationDefinition.getDestinationAlias())) {

                    destinationDefinition.setStatus(ILPDestinationDefinition.
                            ILPDestinationDefinitionStatus.
                            DESTINATION_DEFINITION_STATUS_CREATE_WAITING);
                } else {

                    destinationDefinition.setStatus(ILPDestinationDefinition.
                            ILPDestinationDefinitionStatus.
                            DESTINATION_DEFINITION_STATUS_JOIN_WAITING);
                }

                destinationDefinitionList.add(destinationDefinition);

            } catch (Exception e) {

                // Timeouts are logged with their cause only. Either way the product is skipped and
                // the loop continues.
                if (!ExceptionFormatter.causedByTimeout(e)) {
                    logger.error("Could not initialize Inbox and ObserverConfig for eproduct.", e);
                } else {
                    logger.error("Could not initialize Inbox and ObserverConfig. Request timeout", e.getCause());
                }
            }
        }

        return destinationDefinitionList;
    }

    private void setDefaultValuesForPropertyGeneratedDefinition(ILPDestinationDefinition destinationDefinition) {

        destinationDefinition.setPermission(ILPDestinationDefinition.ILPDestinationPermission.PERMISSION_READ);
        destinationDefinition.setJoinPolicy(ILPDestination.ILPDestinationJoinPolicy.JOIN_POLICY_PUBLIC);
        destinationDefinition.setDestinationType(ILPDestination.ILPDestinationType.DESTINATION_TYPE_QUEUE);
        destinationDefinition.setMessageContentType(ILPMessageContentType.CONTENT_TYPE_FULLTOPIC);
        destinationDefinition.setConsumeMessages(true);
    }

    /**
     * Replaces the literal placeholders ${courseId} and ${courseReference} with the course's
     * identifier and reference. Example: "course=${courseId}" with identifier "X1" becomes
     * "course=X1". A null replacement value makes String.replace throw, and the caller then skips
     * the product.
     */
    private String replaceSelectorPlaceholders(String selector, ILPEProduct eProduct) {

        return selector.replace("${courseId}",
                eProduct.getCourseProduct().getCourseIdentifier())
                .replace("${courseReference}",
                        eProduct.getCourseProduct().getCourseReference());
    }

    /**
     * Fills the key list used for the single property query. If an exception occurs, the list is
     * reset to empty so that no partial key set is used.
     */
    private void defineMessagingProperties() {

        try {

            propertyKeys.add(MESSAGING_PROPERTY_ACTIVE);
            propertyKeys.add(MESSAGING_PROPERTY_INBOX_NAME);
            propertyKeys.add(MESSAGING_PROPERTY_INBOX_DOMAIN);
            propertyKeys.add(MESSAGING_PROPERTY_INBOX_ALIAS);
            propertyKeys.add(MESSAGING_PROPERTY_INBOX_SEND_INTERVAL);
            propertyKeys.add(MESSAGING_PROPERTY_INBOX_RECEIVE_INTERVAL);
            propertyKeys.add(MESSAGING_PROPERTY_POLLING_INITIAL);
            propertyKeys.add(MESSAGING_PROPERTY_POLLING_MIN);
            propertyKeys.add(MESSAGING_PROPERTY_POLLING_MAX);
            propertyKeys.add(MESSAGING_PROPERTY_SELECTOR);
            propertyKeys.add(MESSAGING_PROPERTY_CONTENT_TYPE);

        } catch (Exception e) {
            logger.error("Could not define messaging properties in propertyKeys List", e);
            propertyKeys = new ArrayList<>();
        }
    }

    /**
     * Groups the fetched properties by their product. The grouping relies on the product's equals
     * and hashCode. With no matching properties the map is empty.
     */
    private Map<ILPEProduct, List<ILPProperty>> fetchMessagingProperties() {

        Map<ILPEProduct, List<ILPProperty>> propertyMap = new HashMap<>();

        List<ILPProperty> fetchedPropertyList = ILPCourseManager.instance().fetchPropertiesByKeys(propertyKeys);

        ILPEProduct eProduct;
        for (ILPProperty property : fetchedPropertyList) {

            eProduct = property.geteProduct();

            if (propertyMap.containsKey(eProduct)) {

                propertyMap.get(eProduct).add(property);

            } else {

                List<ILPProperty> propertyList = new ArrayList<>();
                propertyList.add(property);

                propertyMap.put(eProduct, propertyList);
            }
        }

        return propertyMap;
    }

    /**
     * A timer counts as running only when it exists and its isRunning returns true.
     */
    private boolean isSendTimerThreadRunning() {

        return sendTimer != null && sendTimer.isRunning();
    }

    private boolean isReadTimerThreadRunning() {

        return readTimer != null && readTimer.isRunning();
    }

    /**
     * Replaces zero intervals with the defaults, checks min <= initial <= max, and starts any
     * timer that is not running. Example: initial 600, min 0 and max 0 become 600, 3600 and 7200;
     * since 3600 <= 600 is false, this throws and no timer starts.
     */
    private void startMessagingThreads(int initInterval, int minInterval, int maxInterval) throws ILPMessagingException {

        if (initInterval == 0) {
            initInterval = INITIAL_POLLING_INTERVAL_SEC_DEFAULT_VALUE;
        }
        if (minInterval == 0) {
            minInterval = MIN_POLLING_INTERVAL_SEC_DEFAULT_VALUE;
        }
        if (maxInterval == 0) {
            maxInterval = MAX_POLLING_INTERVAL_SEC_DEFAULT_VALUE;
        }

        if (!(minInterval <= initInterval && initInterval <= maxInterval)) {
            throw new ILPMessagingException("Could not start polling thread. defined invervals not valid." +
                    " minInterval: " + minInterval +
                    ". initialInterval: " + initInterval +
                    ". maxInterval: " + maxInterval);
        }

        // A running timer is left as it is, so new intervals only take effect after stopMessaging
        // has stopped it.
        if (!isSendTimerThreadRunning()) {

            sendTimer = new ILPMessageSendTimer(SEND_INTERVAL);
            sendTimer.start();
        }

        if (!isReadTimerThreadRunning()) {

            // Intervals are passed in milliseconds, for example 3600 seconds become 3600000.
            readTimer = new ILPMessageReadTimer(initInterval * 1000, minInterval * 1000,
                    maxInterval * 1000);
            readTimer.start();
        }
    }

    /**
     * Creates a destination on the server from the definition and returns the server's version.
     * The title falls back to the name plus "Destination", so the name "Inbox" gives
     * "InboxDestination". Send and receive intervals are accepted only within 1..5 seconds: a
     * value of 3 is kept, while 10 or null becomes 5.
     */
    private ILPDestination createDestinationWithDefinition(ILPDestinationDefinition definition) throws ILPMessagingException {

        ILPDestination destinationFromDefinition = new ILPDestination();

        String title;
        if (StringUtils.isBlank(definition.getDestinationTitle())) {
            title = definition.getDestinationName() + "Destination";
        } else {
            title = definition.getDestinationTitle();
        }

        destinationFromDefinition.setTitle(title);
        destinationFromDefinition.setName(definition.getDestinationName());
        destinationFromDefinition.setDomain(definition.getDestinationDomain());
        destinationFromDefinition.setType(definition.getDestinationType());
        destinationFromDefinition.setJoinPolicy(definition.getJoinPolicy());

        int sendIntervalSec = DESTINATION_SEND_INTERVAL_SEC_DEFAULT_VALUE;
        if (definition.getDestinationSendIntervalSec() != null &&
                definition.getDestinationSendIntervalSec() >= 1 &&
                definition.getDestinationSendIntervalSec() <= 5) {

            sendIntervalSec = definition.getDestinationSendIntervalSec();
        }

        int receiveIntervalSec = DESTINATION_RECEIVE_INTERVAL_SEC_DEFAULT_VALUE;
        if (definition.getDestinationReceiveIntervalSec() != null &&
                definition.getDestinationReceiveIntervalSec() >= 1 &&
                definition.getDestinationReceiveIntervalSec() <= 5) {

            receiveIntervalSec = definition.getDestinationReceiveIntervalSec();
        }

        destinationFromDefinition.setSendInterval(sendIntervalSec);
        destinationFromDefinition.setReceiveInterval(receiveIntervalSec);

        IAMsgClient msgClient = new IAMsgClient();

        return msgClient.createDestination(destinationFromDefinition);
    }

    /**
     * Joins an existing destination. A destination without a uid is discovered first by its
     * definition data. It throws when no uid is found or the join is refused, and otherwise
     * returns the destination with its uid.
     */
    private ILPDestination joinDestinationWithDefinition(ILPDestinationDefinition definition)
            throws ILPMessagingException {

        ILPDestination destinationFromDefinition = new ILPDestination(definition);

        if (!destinationFromDefinition.hasUid()) {
            destinationFromDefinition = discoverDestination(destinationFromDefinition);
        }

        if (!destinationFromDefinition.hasUid()) {
            throw new ILPMessagingException("Could not discover destination. " + destinationFromDefinition);
        }

        // The definition's permission is mapped through its IA value to the join request's
        // permission enum.
        DestinationJoinDTO1.PermissionsEnum permissionEnum = DestinationJoinDTO1
                .PermissionsEnum.fromValue(definition.getPermission().getIaValue());

        boolean joined = joinDestination(destinationFromDefinition, permissionEnum);

        if (!joined) {
            throw new ILPMessagingException("Could not join destination: " + destinationFromDefinition);
        }

        return destinationFromDefinition;
    }

    /**
     * Picks the observer class for a content type. Full-topic content gets a full-topic observer,
     * and the six notification types share the notification observer. Any other type throws, and
     * startMessaging catches that for the definition.
     */
    private void registerObserverByContentType(ILPDestination destination,
                                               ILPMessageContentType contentType,
                                               String selector,
                                               int sleepIntervalSec,
                                               boolean consumeMessages) throws ILPMessagingException {

        ILPMessageObserver observer;

        switch (contentType) {

            case CONTENT_TYPE_FULLTOPIC:

                observer = new ILPFullTopicObserver();

                break;

            case CONTENT_TYPE_NOTIFICATION_APP_UPDATE:
            case CONTENT_TYPE_NOTIFICATION_NEWSLETTER:
            case CONTENT_TYPE_NOTIFICATION_TIPP:
            case CONTENT_TYPE_NOTIFICATION_SUPPORT_RESPONSE:
            case CONTENT_TYPE_NOTIFICATION_BOOK_UPDATE:
            case CONTENT_TYPE_NOTIFICATION_MAINTENANCE:

                observer = new ILPNotificationObserver();

                break;

            default:

                throw new ILPMessagingException(
                        "Could not create MessageObserver for MessageContentType: " + contentType);
        }

        createAndRegisterObserver(destination, contentType, selector, sleepIntervalSec, consumeMessages, observer);
    }

    /**
     * Wraps the destination, content type, selector, sleep interval and consume flag in a new
     * observer config and registers the observer under it.
     */
    private void createAndRegisterObserver(ILPDestination destination,
                                           ILPMessageContentType contentType,
                                           String selector,
                                           int sleepIntervalSec,
                                           boolean consumeMessages,
                                           ILPMessageObserver observer) {

        logger.info("Registering observer with contentType " + contentType +
                " for destination: " + destination +
                ". with selector: " + selector);

        ILPMessageObserverConfig observerConfig = new ILPMessageObserverConfig();
        observerConfig.setIntervalSeconds(sleepIntervalSec);
        observerConfig.setMessageContentType(contentType);
        observerConfig.setDestination(destination);
        observerConfig.setSelector(selector);
        observerConfig.setConsumeMessages(consumeMessages);

        attach(observer, observerConfig);
    }

    /**
     * Single-observer form of attach. A null observer is ignored. readLock is reentrant, so the
     * nested attach call does not block.
     */
    public void attach(ILPMessageObserver observer, ILPMessageObserverConfig observerConfig) {

        synchronized (readLock) {

            try {

                if (observer == null) {
                    return;
                }

                List<ILPMessageObserver> observerList = new ArrayList<>();
                observerList.add(observer);

                attach(observerList, observerConfig);

            } catch (Exception e) {
                logger.error("Could not register ILPMessageObserver: " +
                        observer + ". observerConfig: " + observerConfig, e);
            }
        }
    }

    /**
     * Adds observers under a config. When an equal config is already present, the observers are
     * appended to its list. Otherwise the caller's list object itself is stored, so later appends
     * for that config go into that same list. Null or empty lists and null or invalid configs are
     * ignored.
     */
    public void attach(List<ILPMessageObserver> observerList, ILPMessageObserverConfig observerConfig) {

        synchronized (readLock) {

            try {

                if (observerList == null || observerList.isEmpty()) {
                    return;
                }

                if (observerConfig == null || !observerConfig.isValid()) {
                    return;
                }

                if (observerConfigMap.containsKey(observerConfig)) {

                    observerConfigMap.get(observerConfig).addAll(observerList);

                } else {

                    observerConfigMap.put(observerConfig, observerList);
                }

            } catch (Exception e) {
                logger.error("Could not register List of observer: " +
                        ArrayUtils.toString(observerList) + ". observerConfig: " +
                        observerConfig, e);
            }
        }
    }

    /**
     * Registers a config with an empty observer list so that it is polled even before any observer
     * is added. A config that is already present is left unchanged.
     */
    public void attachConfig(ILPMessageObserverConfig observerConfig) {

        synchronized (readLock) {

            try {

                if (observerConfig != null && observerConfig.isValid()) {

                    if (!observerConfigMap.containsKey(observerConfig)) {

                        List<ILPMessageObserver> observerList = new ArrayList<>();

                        observerConfigMap.put(observerConfig, observerList);
                    }
                }

            } catch (Exception e) {
                logger.error("Could not register observerConfig: " + observerConfig, e);
            }
        }
    }

    /**
     * Removes a config together with all its observers. Null, invalid or unknown configs are
     * ignored.
     */
    public void detach(ILPMessageObserverConfig observerConfig) {

        synchronized (readLock) {

            try {

                if (observerConfig != null && observerConfig.isValid()) {

                    if (observerConfigMap.containsKey(observerConfig)) {

                        observerConfigMap.remove(observerConfig);
                    }
                }

            } catch (Exception e) {
                logger.error("Could not detach observerConfig: " + observerConfig, e);
            }
        }
    }

    /**
     * Replaces the map rather than clearing it. Any list obtained from the old map no longer
     * affects registration.
     */
    private void detachAll() {

        synchronized (readLock) {

            try {

                observerConfigMap = new HashMap<>();

            } catch (Exception e1) {

                logger.error("Could not detach all observerConfig", e1);
            }
        }
    }

    /**
     * Builds a full-topic message from the topic with its local store items, notes and course
     * properties, and stores it as outbound waiting for the destination given by alias and domain.
     * It then tries to send all waiting messages. The returned status is the one held by the
     * message object stored here. Every failure is rethrown as ILPMessagingException.
     */
    public IAMessage.MessageStatus persistAndSendFullTopicMessage(ILPTopic topic, String domain, String alias)
            throws ILPMessagingException {

        IAMessage.MessageStatus status;

        synchronized (sendLock) {

            try {

                ILPFullTopicMessage fullTopicMessage = new ILPFullTopicMessage();

                // set general message information
                fullTopicMessage.setContentType(ILPMessageContentType.CONTENT_TYPE_FULLTOPIC);
                fullTopicMessage.setPayloadType(ILPMessagePayloadType.PAYLOAD_TYPE_XML);
                fullTopicMessage.setTopic(topic);
                fullTopicMessage.setLocalStoreList(
                        ConverterUtil.convertForeignCollectionToList(topic.getLocalStoreItems()));
                fullTopicMessage.setNoteList(
                        ConverterUtil.convertForeignCollectionToList(topic.getNotes()));

                Map<String, String> propertiesMap = new HashMap<>();
                // The topic must have an issue with a course. A null along that chain throws and
                // is wrapped by the catch below.
                propertiesMap.put("courseId",
                        topic.getIssue().getCourse().getCourseId());
                propertiesMap.put("courseReference",
                        topic.getIssue().getCourse().getReference());
                propertiesMap.put("messagePurpose",
                        "PRACTICE_JOB_HAND_IN");

                fullTopicMessage.setProperties(propertiesMap);

                ILPDestination destination = new ILPDestination();
                destination.setAlias(alias);
                destination.setDomain(domain);

                if (!destination.isValid()) {
                    throw new ILPMessagingException("ILPDestination not valid: " + destination);
                }

                IAMessage iaMessage = persistMessage(fullTopicMessage, new ILPMessageDeliveryConfig(destination));

                // Sends every waiting message, not just this one, with timeouts left waiting.
                // Offline, only a warning is shown and the message stays stored for the send
                // timer.
                checkNetworkAndSendMessage("message.messaging.noInternet.send.fulltopic");

                status = iaMessage.getMessageStatus();

            } catch (Exception e) {

                String message = "Could not send ILPFullTopicMessage. topic: " + topic +
                        ". domain: " + domain + ". alias: " + alias;

                logger.error(message, e);

                throw new ILPMessagingException(message, e);
            }
        }

        return status;
    }

    /**
     * Stores an arbitrary message for later sending and then tries to send. A non-empty uid takes
     * precedence, in which case alias and domain are not set on the destination.
     */
    public IAMessage.MessageStatus persistAndSendBaseMessage(ILPBaseMessage message, String alias, String domain, String uid)
            throws ILPMessagingException {

        IAMessage.MessageStatus status;

        synchronized (sendLock) {

            try {

                ILPDestination destination = new ILPDestination();

                if (uid != null && !uid.isEmpty()) {
                    destination.setUid(uid);
                } else {
                    destination.setAlias(alias);
                    destination.setDomain(domain);
                }

                if (!destination.isValid()) {
                    throw new ILPMessagingException("ILPDestination not valid: " + destination);
                }

                IAMessage iaMessage = persistMessage(message, new ILPMessageDeliveryConfig(destination));

                checkNetworkAndSendMessage("message.messaging.noInternet.send.fulltopic");

                status = iaMessage.getMessageStatus();

            } catch (Exception e) {

                String errMessage = "Could not send ILPBaseMessage: " + message;

                logger.error(errMessage, e);

                throw new ILPMessagingException(errMessage, e);
            }
        }

        return status;
    }

    /**
     * Checks the message and the delivery config, converts the message into a stored IAMessage
     * with zero attempts and inserts it as outbound waiting. Every failure, including a failed
     * insert, is rethrown as ILPMessagingException.
     */
    private IAMessage persistMessage(ILPMessage message, ILPMessageDeliveryConfig deliveryConfig)
            throws ILPMessagingException {

        try {

            if (message == null || !message.isValid()) {

                String errMessage = "Could not persist message. ILPMessage invalid." + message;
                throw new ILPMessagingException(errMessage);
            }

            if (deliveryConfig == null || !deliveryConfig.isValid()) {

                String errMessage = "Could not persist message. ILPDeliveryConfig invalid. " + deliveryConfig;
                throw new ILPMessagingException(errMessage);
            }

            IAMessage iaMessage = messageFactory
                    .createIAMessage(message, deliveryConfig);

            iaMessage.setDeliveryAttempts(0);

            persistMessageInDB(iaMessage, IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_WAITING);

            return iaMessage;

        } catch (Exception e) {

            String errMessage = "Could not persist message: " + message;

            throw new ILPMessagingException(errMessage, e);
        }
    }

    /**
     * Sends every outbound-waiting message and sorts each into success, postpone, abort or
     * timeout. Delivered messages are confirmed, warnings are postponed until the attempt limit
     * and then aborted, and errors are aborted. With stopOnTimeoutException, a timed-out message
     * stays waiting without any attempt being counted. Finally the user is shown a summary.
     */
    public void sendPersistedMessages(boolean stopOnTimeoutException) {

        synchronized (sendLock) {
            try {

                List<IAMessage> messageList = ILPCourseManager.instance()
                        .fetchMessagesByStatus(IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_WAITING);

                if (messageList == null || messageList.isEmpty()) {
                    return;
                }

                logger.info("Sending " + messageList.size() + " persisted message(s)");

                int success = 0;
                int postpone = 0;
                int timeout = 0;
                int abort = 0;

                for (IAMessage iaMessage : messageList) {

                    try {

                        // A message whose next attempt lies in the future is skipped and counted
                        // in no tally.
                        if (iaMessage.getNextDeliveryAttempt() != null) {

                            if (iaMessage.getNextDeliveryAttempt().isAfter(DateTime.now())) {

                                logger.info("Skipped sending postponed message, nextDeliveryAttempt is at: " +
                                        iaMessage.getNextDeliveryAttempt());
                                continue;
                            }
                        }

                        // Messages stored with only alias and domain get their uid discovered
                        // here. A failed discovery throws and ends in the non-timeout abort below.
                        if (!iaMessage.hasDestinationUid()) {

                            iaMessage.setDestinationUid(discoverDestinationForUid(
                                    new ILPDestination(iaMessage.getAlias(), iaMessage.getDomain())));
                        }

                        IAMsgClient msgClient = new IAMsgClient();

                        IAAbstractResult detailResultResponse = msgClient.sendMessage(iaMessage);

                        // Exactly one case applies to each result state. Success and abort use
                        // continue; only the postponed warning falls through to postpone++ after
                        // the switch.
                        switch (detailResultResponse.getResultState()) {

                            case ResultStateOk:

                                // message sending successful
                                confirmMessage(iaMessage, IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_DELIVERED);
                                success++;
                                continue;

                            case ResultStateWarning:

                                // The counter is checked before postponeMessage raises it. A
                                // counter of 201 therefore aborts, while 200 is postponed once
                                // more.
                                if (iaMessage.getDeliveryAttempts() > SEND_MESSAGE_MAX_DELIVERY_ATTEMPS) {

                                    abortMessage(iaMessage,
                                            IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_ABORTED,
                                            "Max delivery attempts(" + SEND_MESSAGE_MAX_DELIVERY_ATTEMPS + ") reached");
                                    abort++;
                                    continue;
                                }

                                postponeMessage(iaMessage);
                                break;

                            case ResultStateError:

                                abortMessage(iaMessage,
                                        IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_ABORTED,
                                        detailResultResponse.getInternalResultMessage());
                                abort++;
                                continue;

                            default:

                                throw new ILPMessagingException(
                                        "Could not read resultState from detailResultResponse. result: " + detailResultResponse);
                        }

                        // Reached only through the warning branch that postponed the message.
                        postpone++;
                        continue;

                    } catch (Exception e) {

                        // A non-timeout exception aborts the message outright. A timeout is only
                        // counted when stopOnTimeoutException is set, leaving the message waiting
                        // with its counter unchanged. Otherwise it is treated like a warning:
                        // postponed, or aborted above the attempt limit.
                        if (!ExceptionFormatter.causedByTimeout(e)) {

                            logger.error("Could not send persisted message: " + iaMessage, e);

                            abortMessage(iaMessage,
                                    IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_ABORTED,
                                    "Internal Exception. ExceptionMessage: " + e.getMessage());
                            abort++;
                            continue;

                        } else if (stopOnTimeoutException) {

                            timeout++;
                            continue;
                        }

                        logger.warn("Timeout during send message");

                        if (iaMessage.getDeliveryAttempts() > SEND_MESSAGE_MAX_DELIVERY_ATTEMPS) {

                            abortMessage(iaMessage,
                                    IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_ABORTED,
                                    "Max delivery attempty(" + SEND_MESSAGE_MAX_DELIVERY_ATTEMPS + ") reached");
                            abort++;
                            continue;
                        }

                        postponeMessage(iaMessage);
                        postpone++;
                    }
                }

                // A summary is shown only when the loop completes. The early return for an empty
                // list shows nothing.
                displayUIFeedbackSendProcess(success, postpone, abort, timeout);

            } catch (Exception e) {

                logger.error("Could not send persisted messages", e);

                // Reached only when fetching the waiting list fails or something outside the
                // per-message handling throws.
                ILPBaseRegistry.instance()
                        .getViewHelper()
                        .displayWarningCode("message.messaging.error.send.fulltopic");
            }
        }
    }

    /**
     * The caller already holds sendLock, and that lock is reentrant, so the nested
     * sendPersistedMessages runs immediately on the same singleton.
     */
    private void checkNetworkAndSendMessage(String messageCodeNoNetwork) {

        if (UIDevice.currentDevice().networkAvailable(true)) {
            getInstance().sendPersistedMessages(true);

        } else {

            ILPBaseRegistry.instance()
                    .getViewHelper()
                    .displayWarningCode(messageCodeNoNetwork);
        }
    }

    /**
     * Postponed and aborted messages are both reported as failed. Example: 2 successes, 1
     * postponed and 1 aborted show the plural notice with 2 and the plural warning with 2. Any
     * timeout adds the no-internet warning.
     */
    private void displayUIFeedbackSendProcess(int success, int postpone, int abort, int timeout) {

        int failed = postpone + abort;

        if (timeout > 0) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode(
                    "message.messaging.noInternet.send.fulltopic");
        }

        if (success == 1) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(
                    "message.messaging.send.fulltopic");
        } else if (success > 1) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(
                    "message.messaging.send.fulltopics",
                    success);
        }

        if (failed == 1) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode(
                    "message.messaging.error.send.fulltopic");
        } else if (failed > 1) {
            ILPBaseRegistry.instance().getViewHelper().displayWarningCode(
                    "message.messaging.error.send.fulltopics",
                    failed);
        }
    }

    /**
     * Reads new messages for every awake observer config and stores each one. It returns the
     * number of messages whose content type matched their config, or 0 when none matched,
     * messaging could not start, or an error occurred. Messaging is started here when it is not
     * yet initialized.
     */
    public int readAndStoreMessages() {

        synchronized (readLock) {

            try {

                if (!isInitialized()) {
                    if (!startMessaging()) {

                        // if messaging could not be started. return
                        return 0;
                    }
                }

                Iterator<Map.Entry<ILPMessageObserverConfig, List<ILPMessageObserver>>> it = observerConfigMap.entrySet().iterator();

                int amountReceivedMessages = 0;

                while (it.hasNext()) {

                    Map.Entry<ILPMessageObserverConfig, List<ILPMessageObserver>> pair = it.next();

                    try {

                        ILPMessageObserverConfig observerConfig = pair.getKey();

                        // Configs that are not awake are skipped in this pass, so their
                        // destinations are not polled.
                        if (!observerConfig.isObserverAwake()) {
                            continue;
                        }

                        ILPDestination destination = observerConfig.getDestination();

                        // The discovered uid is written onto the destination held by the config,
                        // so later passes skip discovery.
                        if (!destination.hasUid()) {

                            destination.setUid(discoverDestinationForUid(destination));
                        }

                        List<IAMessage> iaMessageList = readMessagesFromDestination(observerConfig);

                        if (iaMessageList != null && !iaMessageList.isEmpty()) {

                            for (IAMessage message : iaMessageList) {

                                ILPMessageContentType messageContentType =
                                        messageFactory.getContentTypeFromIAMessage(message);
                                // The content type derived from the message is stored on it before
                                // persisting, so delivery can match it later.
                                message.setContentType(messageContentType.getCode());

                                if (!observerConfig.match(messageContentType)) {

                                    logger.warn("Received message with no matching observer." +
                                            " messageContentType: " + messageContentType.name());

                                } else {

                                    logger.info("Received message with matching contentType: " + message);

                                    amountReceivedMessages += 1;
                                }

                                // Every received message is stored, including those that matched
                                // no observer. Only matches are counted.
                                persistMessageInDB(message);
                            }
                        }

                    } catch (Exception e) {

                        // Timeouts are ignored silently. Either way the loop moves on to the next
                        // config.
                        if (!ExceptionFormatter.causedByTimeout(e)) {
                            logger.error("Could not read and process message", e);
                        }
                    }
                }

                if (amountReceivedMessages > 0) {
                    return amountReceivedMessages;
                }

            } catch (Exception e) {
                logger.error("Could not read and store messages", e);
            }
        }

        return 0;
    }

    /**
     * For each config with a uid, fetches the stored inbound-waiting messages for that config's
     * hash and passes each matching one, converted, to all of its observers. A message is
     * confirmed delivered only if every observer returns true, which also refreshes the config's
     * awake timestamp. Conversion or observer errors abort the message. Delivered messages are
     * acknowledged to the server when the config consumes messages.
     */
    public void deliverMessagesToObservers() {

        synchronized (readLock) {

            try {

                for (Map.Entry<ILPMessageObserverConfig, List<ILPMessageObserver>> pair : observerConfigMap.entrySet()) {

                    try {

                        final ILPMessageObserverConfig observerConfig = pair.getKey();

                        if (!observerConfig.getDestination().hasUid()) {
                            continue;
                        }

                        String destinationUid = observerConfig.getDestination().getUid();

                        List<IAMessage> iaMessageList = ILPCourseManager.instance()
                                .fetchMessagesByDestinationUidAndStatusAndObserver(
                                        destinationUid,
                                        IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_WAITING,
                                        observerConfig.hashCode());

                        if (iaMessageList == null || iaMessageList.isEmpty()) {
                            continue;
                        }

                        for (IAMessage iaMessage : iaMessageList) {

                            try {
                                ILPMessageContentType messageContentType =
                                        messageFactory.getContentTypeFromIAMessage(iaMessage);

                                // Messages of another content type stay waiting and are not
                                // aborted.
                                if (!observerConfig.match(messageContentType)) {
                                    continue;
                                }

                                ILPMessage message = messageFactory.createILPMessage(iaMessage);

                                if (message == null) {
                                    throw new ILPMessagingException(
                                          "Could not deliver message. converted ILPMessage is null");
                                }

                                boolean isDelivered = true;
                               for (ILPMessageObserver observer : pair.getValue()) {
                                    // &= does not short-circuit, so every observer receives the
                                    // message even after one has returned false.
                                    isDelivered &= observer.onMessage(message);
                                }

                            if (isDelivered) {
                                confirmMessage(iaMessage, IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED);
                                observerConfig.setAwakeTimestamp();
                            }

                            } catch (Exception e) {

                                logger.error("Could not convert and deliver IAMessage." +
                                        " IAMessage " + iaMessage, e);

                                abortMessage(iaMessage,
                                        IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_ABORTED,
                                        "Error during delivery");
                            }

                            // Checks the in-memory status set by confirmMessage. If the ack
                            // throws, the per-config catch below ends the remaining messages of
                            // this config for this pass.
                            if(iaMessage.getMessageStatus() ==
                                    IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED &&
                                    observerConfig.isConsumeMessages()) {

                                ackMessage(iaMessage, ILPDeliveryState.DELIVERY_STATE_OK);
                            }
                        }

                    } catch (Exception e) {

                        logger.error("Could not read messages." +
                                " observerConfig: " + pair, e);
                    }
                }

            } catch (Exception e) {
                logger.error("Could not deliver messages to the corresponding observers", e);
            }
        }
    }

    /**
     * Asks the server to look up the destination by the data it carries. Null or invalid input and
     * any client failure become ILPMessagingException.
     */
    private ILPDestination discoverDestination(ILPDestination destination) throws ILPMessagingException {

        try {

            if (destination == null || !destination.isValid()) {

                String errMessage = "Could not discover destination: " + destination;
                throw new ILPMessagingException(errMessage);
            }

            IAMsgClient msgClient = new IAMsgClient();
            return msgClient.destinationDiscover(destination);

        } catch (Exception e) {

            throw new ILPMessagingException("Could not discover destination." +
                    " ILPDestination: " + destination, e);
        }
    }

    /**
     * Inserts the message with whatever status it already has. readAndStoreMessages relies on this
     * to keep the status set by the read.
     */
    private void persistMessageInDB(IAMessage message) throws SQLException {

        ILPPersistenceManager.instance()
                .getMessageDao()
                .create(message);
    }

    /**
     * Sets the status before inserting, so the stored row carries it.
     */
    private void persistMessageInDB(IAMessage message, IAMessage.MessageStatus messageStatus) throws SQLException {
        message.setMessageStatus(messageStatus);

        ILPPersistenceManager.instance()
                .getMessageDao()
                .create(message);
    }

    /**
     * Inserts all messages in one DAO call. It returns false when the DAO throws SQLException, and
     * the error is logged without the exception.
     */
    private boolean persistMessagesInDB(List<IAMessage> messageList) {

        try {

            ILPPersistenceManager.instance()
                    .getMessageDao()
                    .create(messageList);

            return true;

        } catch (SQLException e) {

            logger.error("Could not persist List of IAMessages: " + ArrayUtils.toString(messageList));
        }

        return false;
    }

    /**
     * The status is changed in memory before the update. If the update fails, the object keeps the
     * new status even though the row does not, and the failure is only logged.
     */
    private void confirmMessage(IAMessage message, IAMessage.MessageStatus messageStatus) {

        try {

            message.setMessageStatus(messageStatus);

            ILPPersistenceManager.instance()
                    .getMessageDao()
                    .update(message);

        } catch (Exception e) {

            logger.error("Could not update message status: " + messageStatus +
                    " from message " + message, e);
        }
    }

    /**
     * Raises the attempt counter and sets the next attempt after a delay of 30 seconds per
     * attempt, capped at 900 seconds. Example: counter 0 becomes 1 with a 30 s delay; counter 9
     * becomes 10 with 300 s; counter 30 becomes 31, where 930 s is capped to 900. The status is
     * left as outbound waiting.
     */
    private void postponeMessage(IAMessage message) {

        try {

            int attempts = message.getDeliveryAttempts() + 1;

            int postponeTime = attempts * SEND_INTERVAL / 1000;
            if (postponeTime > SEND_MESSAGE_MAX_WAIT_TIME_NEXT_DELIVERY_SEC) {
                postponeTime = SEND_MESSAGE_MAX_WAIT_TIME_NEXT_DELIVERY_SEC;
            }

            DateTime nextDeliveryAt = DateTime.now().plusSeconds(postponeTime);
            message.setDeliveryAttempts(attempts);
            message.setNextDeliveryAttempt(nextDeliveryAt);

            logger.info("Postpone message: " + message + ", nextDeliveryAt: " + nextDeliveryAt +
                    ", currentAttempts: " + attempts);

            ILPPersistenceManager.instance()
                    .getMessageDao()
                    .update(message);

        } catch (Exception e) {

            logger.error("Could not postpone message: " + message, e);
        }
    }

    /**
     * Sets the given aborted status and updates the row. The cause is only logged, not stored. A
     * failed update is logged and swallowed.
     */
    private void abortMessage(IAMessage message, IAMessage.MessageStatus messageStatus, String cause) {

        try {

            logger.info("Abort message: " + message + ". reason: " + cause);

            message.setMessageStatus(messageStatus);

            ILPPersistenceManager.instance()
                    .getMessageDao()
                    .update(message);

        } catch (Exception e) {
            logger.error("Could not abort IAMessage in db. " + message, e);
        }
    }

    /**
     * Reads from the config's destination uid with its selector and passes the config's hashCode
     * as the observer hash. The destination must already have a uid.
     */
    private List<IAMessage> readMessagesFromDestination(ILPMessageObserverConfig observerConfig)
            throws ILPMessageReadException {

        IAMessageRead params = new IAMessageRead();
        params.setDestinationUid(observerConfig.getDestination().getUid());
        params.setSelector(observerConfig.getSelector());
        params.setObserverHashCode(observerConfig.hashCode());

        IAMsgClient msgClient = new IAMsgClient();
        return msgClient.readMessages(params);
    }

    /**
     * Acknowledges each message as delivered OK and returns only those whose acknowledgement
     * succeeded. Failures are logged and skipped.
     */
    private List<IAMessage> ackMessagesList(List<IAMessage> messagesList) {

        List<IAMessage> ackedMessageList = new ArrayList<>();

        for (IAMessage message : messagesList) {

            try {

                ackMessage(message, ILPDeliveryState.DELIVERY_STATE_OK);
                ackedMessageList.add(message);

            } catch (ILPMessagingException e) {

                if (!ExceptionFormatter.causedByTimeout(e)) {
                    logger.error("Could not acknowledge message: " + message, e);
                } else {
                    logger.error("Could not acknowledge message. " +
                            "Timeout during request. message: " + message);
                }
            }
        }

        return ackedMessageList;
    }


    /**
     * Sends an acknowledgement with the message uid, the current time and the state and reason
     * from deliveryState. A null state or any client failure is rethrown as ILPMessagingException.
     */
    private void ackMessage(IAMessage message, ILPDeliveryState deliveryState) throws ILPMessagingException {

        try {

            if (deliveryState == null) {

                logger.error("ILPDeliveryState is null");
                throw new ILPMessagingException("ILPDeliveryState is null");
            }

            IAMessageAck confirm = new IAMessageAck(message.getMessageUid(),
                    OffsetDateTime.now(),
                    deliveryState.getDeliveryState(),
                    deliveryState.getDeliveryReason());

            IAMsgClient msgClient = new IAMsgClient();
            msgClient.ackMessage(confirm);

        } catch (Exception e) {

            String errMessage = "Could not acknowledge message. " +
                    "IAMessage: " + message + ". deliveryState: " + deliveryState;

            throw new ILPMessagingException(errMessage, e);
        }
    }

    /**
     * Returns the uid of the destination found by discovery. It throws when the result is null,
     * not marked discovered or invalid.
     */
    private String discoverDestinationForUid(ILPDestination destination) throws ILPMessagingException {

        ILPDestination discoveredDest = discoverDestination(destination);

        if (discoveredDest == null ||
                !discoveredDest.isDiscovered() ||
                !discoveredDest.isValid()) {

            String message = "No valid destination found." +
                    " searched destination: " + destination +
                    ". received destination: " + discoveredDest;

            throw new ILPMessagingException(message);
        }

        return discoveredDest.getUid();
    }

    /**
     * Requests a join for the destination uid with the given permission and returns the client's
     * answer.
     */
    private boolean joinDestination(ILPDestination destination,
                                    DestinationJoinDTO1.PermissionsEnum permissionEnum) throws ILPMessagingException {

        IADestinationJoin iaDestinationJoin = new IADestinationJoin();
        iaDestinationJoin.setDestinationUid(destination.getUid());
        iaDestinationJoin.setPermission(permissionEnum);

        IAMsgClient msgClient = new IAMsgClient();
        return msgClient.joinDestination(iaDestinationJoin);
    }

    /**
     * Asks the server for the members of a destination that match the selector.
     */
    private List<IADestinationMembersResult> getDestinationMembers(String destinationUid, String selector) {

        IADestinationMembers iaDestinationMembers = new IADestinationMembers(destinationUid, selector);

        IAMsgClient msgClient = new IAMsgClient();
        return msgClient.getDestinationMembers(iaDestinationMembers);
    }

    private void resolveDestinationJoin(String destinationUid,
                                        String joinUid,
                                        String memberUid,
                                        DestinationJoinResolveDTO1.ResultEnum result) {

        new IADestinationJoinResolve(destinationUid, joinUid, memberUid, result);
    }

    private boolean isInitialized() {
        return isInitialized;
    }

    private void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    /**
     * Creates a topic destination on the server with fixed title, name and domain and intervals of
     * 1 second. It logs the response and returns the alias assigned by the server. Client failures
     * propagate to the caller.
     */
    public String createNotificationDestination() throws ILPMessagingException {

        ILPDestination requestDest = new ILPDestination();
        requestDest.setTitle("environment destination 2");
        requestDest.setName("environment destination 2");
        requestDest.setDomain("it.msg.beook");
        requestDest.setType(ILPDestination.ILPDestinationType.DESTINATION_TYPE_TOPIC);
        requestDest.setJoinPolicy(ILPDestination.ILPDestinationJoinPolicy.JOIN_POLICY_PUBLIC);

        Integer receiveInterval = 1;
        Integer sendInterval = 1;

        requestDest.setReceiveInterval(receiveInterval);
        requestDest.setSendInterval(sendInterval);

        IAMsgClient msgClient = new IAMsgClient();

        ILPDestination respDest = msgClient.createDestination(requestDest);

        logger.info("_Create Server Inbox: " + respDest);

        logger.info("_YOUR DESTINATION UID: " + respDest.getUid());

        return respDest.getAlias();
    }

    /**
     * Registers four notification observers, for app update, newsletter, support response and book
     * update, on one destination given by alias and domain, each config waking every second. It
     * then starts the timers and marks messaging initialized. Existing configs are not cleared
     * first, and tip and maintenance notifications get no observer here.
     */
    public void startMessagingForNotifications(String destinationAlias) {

        try {

            synchronized (readLock) {

                ILPDestination destination = new ILPDestination();
                destination.setAlias(destinationAlias);
                destination.setDomain("beook.debug");

                ILPMessageObserverConfig observerConfigAppUpdate = new ILPMessageObserverConfig();
                observerConfigAppUpdate.setIntervalSeconds(1);
                observerConfigAppUpdate.setMessageContentType(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_APP_UPDATE);
                observerConfigAppUpdate.setDestination(destination);

                attach(new ILPNotificationObserver(), observerConfigAppUpdate);

                ILPMessageObserverConfig observerConfigNewsletter = new ILPMessageObserverConfig();
                observerConfigNewsletter.setIntervalSeconds(1);
                observerConfigNewsletter.setMessageContentType(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_NEWSLETTER);
                observerConfigNewsletter.setDestination(destination);

                attach(new ILPNotificationObserver(), observerConfigNewsletter);

                ILPMessageObserverConfig observerConfigSupport = new ILPMessageObserverConfig();
                observerConfigSupport.setIntervalSeconds(1);
                observerConfigSupport.setMessageContentType(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_SUPPORT_RESPONSE);
                observerConfigSupport.setDestination(destination);

                attach(new ILPNotificationObserver(), observerConfigSupport);

                ILPMessageObserverConfig observerConfigBookUpdate = new ILPMessageObserverConfig();
                observerConfigBookUpdate.setIntervalSeconds(1);
                observerConfigBookUpdate.setMessageContentType(ILPMessageContentType.CONTENT_TYPE_NOTIFICATION_BOOK_UPDATE);
                observerConfigBookUpdate.setDestination(destination);

                attach(new ILPNotificationObserver(), observerConfigBookUpdate);

                // Initial 30, min 10 and max 60 seconds satisfy min <= initial <= max, so the
                // check in startMessagingThreads passes.
                startMessagingThreads(30, 10, 60);

                setInitialized(true);

                logger.info("_Messaging for notifications started");
            }

        } catch(Exception e) {
            logger.error("Could not start messaging for notifications", e);
        }
    }
}
