package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPDestinationDefinition;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPImageZipDescriptor;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPSkuMapping;
import ch.miretec.ilp.book.mo.ILPSystemProperty;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.msg.ILPMessageContentType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.joda.time.DateTime;

public class ILPCourseManager {

    static ILogger logger = ILPLogManager.getLogger( ILPCourseManager.class );

    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    /**
     * Any exception from the lookup is wrapped in PersistenceException. Most other fetches in this
     * class instead log the error and return null or an empty list.
     */
    public List<ILPOrderSystem> fetchOrderSystemsByIdentityProvider( ILPIdentityProvider identityProvider ) throws PersistenceException {
        try {
            return this.persistenceManager.lookupOrderSystemForIdentityProvider( identityProvider );
        } catch ( Exception e ) {
            throw new PersistenceException( e );
        }
    }

    /**
     * Same wrapping as above; includeInactive is passed through to the lookup as given.
     */
    public List<ILPOrderSystem> fetchOrderSystemsOfUser( ILPUser user, boolean includeInactive ) throws PersistenceException {
        try {
            return this.persistenceManager.lookupOrderSystemsForUser( user, includeInactive );
        } catch ( Exception e ) {
            throw new PersistenceException( e );
        }
    }

    /**
     * A null user fails inside the try block, so the method logs the error and returns null
     * instead of throwing.
     */
    public List<ILPAccount> fetchAccountsOfUser(ILPUser user) {
        try {
			Dao<ILPAccount, Integer> accountDao = this.persistenceManager.getAccountDao();
			QueryBuilder<ILPAccount, Integer> qb = accountDao.queryBuilder();
			Where<ILPAccount, Integer> where = qb.where();
			where.eq("ZUSER", user.getPk());
			return where.query();
        } catch (Exception e) {
        	logger.error("Could not get all accounts from user: " + user, e);
        }
        return null;
    }

    /**
     * Returns null on any failure, so callers must check for null before iterating.
     */
    public List<ILPLicense> fetchAllLicenses() {
        try {
            QueryBuilder<ILPLicense, Integer> licenseBuilder = this.persistenceManager.getLicenseDao().queryBuilder();
            return licenseBuilder.query();
        } catch (Exception e) {
            logger.error("Could not fetch all licenses. ", e);
        }
        return null;
    }

    /**
     * Each strategy is matched by its code, and a license qualifies if it has any one of them. On
     * failure this returns an empty list, whereas fetchAllLicenses returns null.
     */
    public List<ILPLicense> fetchAllLicensesWithLicenseStrategies( ILPLicense.LicenseStrategy ... specifications) {
        try {
            final List<Object> strategies = new ArrayList<>();
            for (ILPLicense.LicenseStrategy specification : specifications) {
                strategies.add(specification.getCode());
            }
            QueryBuilder<ILPLicense, Integer> licenseBuilder = this.persistenceManager.getLicenseDao().queryBuilder();
            Where<ILPLicense, Integer> where = licenseBuilder.where();
            where.in("ZLICENSESTRATEGY", strategies);
            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch all licenses by strategy: " + specifications, e);
        }
        return new ArrayList<>();
    }

    public List<ILPOrderSystem> fetchAllOrderSystemsWithImages( boolean publishedImageListsOnly ) {
        try {
            QueryBuilder<ILPOrderSystem, Integer> orderSystemBuilder = this.persistenceManager.getOrderSystemDao().queryBuilder();
            Where<ILPOrderSystem, Integer> where = orderSystemBuilder.where();
            QueryBuilder<ILPImageZipDescriptor, Integer> zipDescriptorBuilder = this.persistenceManager.getImageZipDescriptorDao().queryBuilder();
            Where<ILPImageZipDescriptor, Integer> descriptorWhere = zipDescriptorBuilder.where();
            if ( publishedImageListsOnly ) {
                // The published-lists-only case matches descriptors whose current version is
                // missing or differs from the latest version. In SQL, ne() against a NULL latest
                // version is never true, so a descriptor with a current version but no latest
                // version is excluded here.
                descriptorWhere.isNull( "ZIMAGESZIPCURRENTVERSION" ).or().ne( "ZIMAGESZIPCURRENTVERSION", new ColumnArg( "ZIMAGESZIPLATESTVERSION" ));
            } else {
                // Otherwise any descriptor that has a current version qualifies, whether or not it
                // matches the latest.
                descriptorWhere.isNotNull( "ZIMAGESZIPCURRENTVERSION" );
            }
            where.in("ZIMAGEZIPDESCRIPTOR", descriptorWhere.query());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch all unsynchronized orderSystems. ", e);
        }
        return null;
    }

    /**
     * With false, no condition is added and every order system is returned. Rows with
     * ZMANAGECOUPONS false are never selected on their own.
     */
    public List<ILPOrderSystem> fetchAllOrderSystemsManageCoupons( boolean manageCouponsOnly ) {
        try {
            QueryBuilder<ILPOrderSystem, Integer> orderSystemBuilder = this.persistenceManager.getOrderSystemDao().queryBuilder();
            Where<ILPOrderSystem, Integer> where = orderSystemBuilder.where();
            if (manageCouponsOnly) {
                where.eq("ZMANAGECOUPONS", manageCouponsOnly);
            }
            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch all orderSystems with manageCouponsOnly: " + manageCouponsOnly, e);
        }
        return null;
    }

    public List<ILPIdentityProvider> fetchAllIdentityProvidersWithImages( boolean publishedImageListsOnly ) {
        try {
            QueryBuilder<ILPIdentityProvider, Integer> orderSystemBuilder = this.persistenceManager.getIdentityProviderDao().queryBuilder();
            Where<ILPIdentityProvider, Integer> where = orderSystemBuilder.where();
            QueryBuilder<ILPImageZipDescriptor, Integer> zipDescriptorBuilder = this.persistenceManager.getImageZipDescriptorDao().queryBuilder();
            Where<ILPImageZipDescriptor, Integer> descriptorWhere = zipDescriptorBuilder.where();
            if ( publishedImageListsOnly ) {
                descriptorWhere.isNull( "ZIMAGESZIPCURRENTVERSION" ).or().ne( "ZIMAGESZIPCURRENTVERSION", new ColumnArg( "ZIMAGESZIPLATESTVERSION" ));
            } else {
                descriptorWhere.isNotNull( "ZIMAGESZIPCURRENTVERSION" );
            }
            where.in("ZIMAGEZIPDESCRIPTOR", descriptorWhere.query());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch all unsynchroized identityProvider. ", e);
        }
        return null;
    }

    /**
     * A newly built item is not saved here; the caller has to persist it. A lookup failure returns
     * null rather than a new item, so callers must tell null apart from an unsaved new item.
     */
    public ILPLocalStoreItem fetchOrCreateLocalStoreItem(ILPTopic topic, String segment, String key) {
        ILPLocalStoreItem localStoreItem = null;
        try {
            Dao<ILPLocalStoreItem, Integer> localStoreItemDao = this.persistenceManager.getLocalStoreItemDao();
            QueryBuilder<ILPLocalStoreItem, Integer> qb = localStoreItemDao.queryBuilder();
            Where<ILPLocalStoreItem, Integer> where = qb.where();
            where.eq("ZTOPIC", topic).and().eq("ZSEGMENT", segment).and().eq("ZKEY", key);

            // A null result from firstObject is what triggers creating the item. The topic entity
            // is compared as a whole object, not by getPk().
            localStoreItem = firstObject(where.query());
            if (localStoreItem == null) {
                localStoreItem = new ILPLocalStoreItem();
                localStoreItem.setTopic(topic);
                localStoreItem.setSegment(segment);
                localStoreItem.setKey(key);
            }
            return localStoreItem;
        } catch (Exception e) {
            logger.error("Could not fetch localStoreItem with topic: " + topic + ", segment: " + segment + ", key: " + key, e);
            return null;
        }
    }

    /**
     * Exercise-keyed twin of the topic variant, with the same rules: a new item is not persisted,
     * and null is returned on failure.
     */
    public ILPLocalStoreItem fetchOrCreateLocalStoreItem(ILPExercise exercise, String segment, String key) {
        ILPLocalStoreItem localStoreItem = null;
        try {
            Dao<ILPLocalStoreItem, Integer> localStoreItemDao = this.persistenceManager.getLocalStoreItemDao();
            QueryBuilder<ILPLocalStoreItem, Integer> qb = localStoreItemDao.queryBuilder();
            Where<ILPLocalStoreItem, Integer> where = qb.where();
            where.eq("ZEXERCISE", exercise).and().eq("ZSEGMENT", segment).and().eq("ZKEY", key);

            localStoreItem = firstObject(where.query());
            if (localStoreItem == null) {
                localStoreItem = new ILPLocalStoreItem();
                localStoreItem.setExercise(exercise);
                localStoreItem.setSegment(segment);
                localStoreItem.setKey(key);
            }
            return localStoreItem;
        } catch (Exception e) {
            logger.error("Could not fetch localStoreItem with exercise: " + exercise + ", segment: " + segment + ", key: " + key, e);
            return null;
        }
    }


    /**
     * firstObjectWithWarning is used wherever one row per key is expected. Null is returned both
     * when nothing matches and when the query fails.
     */
    public ILPAgent fetchAgentByIdentifier(String agentIdentifier) {
        try {
            Dao<ILPAgent, Integer> agentDao = this.persistenceManager.getAgentDao();
            QueryBuilder<ILPAgent, Integer> qb = agentDao.queryBuilder();
            Where<ILPAgent, Integer> where = qb.where();
            where.eq("ZAGENTIDENTIFIER", agentIdentifier);
            return firstObjectWithWarning(where.query());
        } catch (Exception e) {
            logger.error("Could not fetch agent by identifier: " + agentIdentifier, e);
            return null;
        }
    }

    public List<ILPLicense> fetchAllUnobtainedLicenses() {
        try {
            // Fetch all unobtained licenses, which are having an EProduct fully or partially loaded.
            QueryBuilder<ILPLicense, Integer> licenseBuilder = this.persistenceManager.getLicenseDao().queryBuilder();
            Where<ILPLicense, Integer> licenseWhere = licenseBuilder.where();
            // "Unobtained" means valid state and a ZLICENSEUSAGE flag of false.
            licenseWhere.eq( "ZLICENSESTATE", ILPLicense.LicenseState.LICENSE_STATE_VALID.getType()).and().eq( "ZLICENSEUSAGE", false );
            QueryBuilder<ILPEProduct, Integer> eProductBuilder = this.persistenceManager.getEProductDao().queryBuilder();
            Where<ILPEProduct, Integer> eProductWhere = eProductBuilder.where();
            // Only licenses from the valid and unused query are accepted here, and that query is
            // executed before this one.
            eProductWhere.in( "ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType(), ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()).and().in( "ZLICENSE", licenseWhere.query() );
            List<ILPEProduct> productList = eProductWhere.query();

            List<ILPLicense> licenseList = new ArrayList<>();
            // The result is built from the matching e-products, not from the license query. A
            // license is listed once per matching e-product, so it can appear more than once, and
            // a license without a loaded e-product is left out.
            for ( ILPEProduct eProduct : productList ) {
                licenseList.add( eProduct.getLicense() );
            }
            return licenseList;
        } catch (Exception e) {
            logger.error("Could not fetch all unobtained licenses, reason:", e);
        }
        return null;
    }

    /**
     * Selects licenses that are in use and bound to the device strategy.
     */
    public List<ILPLicense> fetchAllObtainedDeviceLicenses() {
        try {
            QueryBuilder<ILPLicense, Integer> licenseBuilder = this.persistenceManager.getLicenseDao().queryBuilder();
            Where<ILPLicense, Integer> licenseWhere = licenseBuilder.where();
            licenseWhere.eq( "ZLICENSEUSAGE", true ).and().eq( "ZLICENSESTRATEGY", ILPLicense.LicenseStrategy.LICENSE_STRATEGY_DEVICE.getCode() );
            return licenseWhere.query();
        } catch (Exception e) {
            logger.error("Could not fetch all unobtained licenses, reason:", e);
        }
        return null;
    }

    /**
     * A row must match one of the names, the given type code and the mandant id all at once.
     */
    public List<ILPClassification> fetchClassificationOfClassificationType_names_mandantId( ILPClassification.ClassificationType classificationType, List<String> names, String mandantId) {
        try {
            Dao<ILPClassification, Integer> classificationDao = this.persistenceManager.getClassificationDao();
            QueryBuilder<ILPClassification, Integer> qb = classificationDao.queryBuilder();
            Where<ILPClassification, Integer> where = qb.where();
            where.in("ZNAME", names).and().eq("ZTYPE", classificationType.getCode()).and().eq("ZMANDANTID", mandantId);
            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch classifications with type: " + classificationType + " names: " + names + " and mandantid: " + mandantId, e);
        }
        return null;
    }

    /**
     * Fetch and write are separate steps with no lock, so two concurrent callers for a new key can
     * both take the create path. A failed lookup also returns null and is handled as a missing
     * key, so it creates a row.
     */
    public ILPSystemProperty updateOrCreateSystemProperty(String key, String value) {
        ILPSystemProperty systemProperty = fetchSystemPropertyByKey( key );
        if (systemProperty != null) {
            // The value is set on the in-memory object before the update. If the update fails, the
            // caller gets null, but this object already holds the new value.
            systemProperty.setValue(value);
            try {
                Dao<ILPSystemProperty, Integer> iLPSystemPropertyDao = this.persistenceManager.getSystemPropertyDao();
                iLPSystemPropertyDao.update(systemProperty);
            } catch (SQLException e) {
                logger.error("Could not update ILPSystemProperty ZVALUE = "+ value + " where ZKEY = " + key, e);
                return null;
            }
        } else {
            systemProperty = new ILPSystemProperty();
            systemProperty.setKey(key);
            systemProperty.setValue(value);
            try {
                Dao<ILPSystemProperty, Integer> iLPSystemPropertyDao = this.persistenceManager.getSystemPropertyDao();
                iLPSystemPropertyDao.create(systemProperty);
            } catch (SQLException e) {
                logger.error("Could not create ILPSystemProperty with ZVALUE = "+ value + " and ZKEY = " + key, e);
                return null;
            }
        }
        return systemProperty;
    }

    public ILPSystemProperty fetchSystemPropertyByKey(String key) {
        try {
            Dao<ILPSystemProperty, Integer> iLPSystemPropertyDao = this.persistenceManager.getSystemPropertyDao();
            QueryBuilder<ILPSystemProperty, Integer> qb = iLPSystemPropertyDao.queryBuilder();
            Where<ILPSystemProperty, Integer> where = qb.where();
            where.eq("ZKEY", key);
            return firstObjectWithWarning(where.query());
        } catch (Exception e) {
            logger.error("Could not get ILPSystemProperty with ZKEY = "+ key, e);
            return null;
        }
    }

    public IAMessage fetchIAMessageByUid(String uid) {
        try {
            Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
            QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
            Where<IAMessage, Integer> where = qb.where();
            where.eq("ZMESSAGEUID", uid);
            return firstObjectWithWarning(where.query());
        } catch (Exception e) {
            logger.error("Could not fetch IAMessage with uid: " + uid, e);
        }
        return null;
    }

    /**
     * A failure yields an empty list, so it cannot be told apart from having no messages with that
     * status.
     */
    public List<IAMessage> fetchMessagesByStatus(IAMessage.MessageStatus status) {
        try {
            Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
            QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
            Where<IAMessage, Integer> where = qb.where();
            where.eq("ZMESSAGESTATUS", status.getCode());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get List of IAMessages with ZMESSAGESTATUS = " + status, e);
            return new ArrayList<>();
        }
    }

    /**
     * Selects outbound messages whose next delivery time is now or earlier. DateTime.now() is read
     * when the query is built. A message with a NULL ZNEXTDELIVERYAT never satisfies le() in SQL,
     * so it is never returned.
     */
    public List<IAMessage> fetchReadyToSendMessages() {
        try {
            Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
            QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
            Where<IAMessage, Integer> where = qb.where();
            where.eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_WAITING.getCode()).and().le("ZNEXTDELIVERYAT", DateTime.now());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get List of IAMessages with ZMESSAGESTATUS = " + IAMessage.MessageStatus.MESSAGE_STATUS_OUTBOUND_WAITING + " and next delivery <= " + DateTime.now(), e);
            return new ArrayList<>();
        }
    }

    /**
     * All three values must match, and the status is compared by its code.
     */
    public List<IAMessage> fetchMessagesByDestinationUidAndStatusAndObserver(String destinationUid, IAMessage.MessageStatus status, int observer) {
        try {
            Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
            QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
            Where<IAMessage, Integer> where = qb.where();
            where.eq("ZDESTINATIONUID", destinationUid).and().eq("ZMESSAGESTATUS", status.getCode()).and().eq("ZOBSERVER", observer);
            return where.query();
        } catch (Exception e) {
            logger.error("Could not get IAMessage with ZDESTINATIONUID = " + destinationUid, e);
            return new ArrayList<>();
        }
    }

    /**
     * The lookup uses the Z_PK column and returns null if no row has that pk or if the query
     * fails.
     */
    public IAMessage fetchIAMessageByPk( int pk ) {
        try {
            Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
            QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
            Where<IAMessage, Integer> where = qb.where();
            where.eq("Z_PK", pk);
            return firstObjectWithWarning(where.query());
        } catch (Exception e) {
            logger.error("Could not fetch IAMessage with pk: " + pk, e);
        }
        return null;
    }

    public List<IAMessage> fetchReceivedIAMessages() {
        try {
            Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
            QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
            // orderBy with ascending set to false returns the most recently received messages
            // first.
            Where<IAMessage, Integer> where = qb.orderBy("ZRECEIVEDAT", false).where();
            where.eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED.getCode());
            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch received IAMessages", e);
            return new ArrayList<>();
        }
    }

    public List<IAMessage> fetchReceivedIAMessagesWithContentTypes(List<Integer> msgTypes) {
        try {
            Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
            QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
            // Sorted by receive time with the newest first. All listed content types must belong
            // to delivered inbound messages.
            Where<IAMessage, Integer> where = qb.orderBy("ZRECEIVEDAT", false).where();
            where.eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED.getCode()).and().in("ZCONTENTTYPE", msgTypes);
            return where.query();
        } catch (Exception e) {
            logger.error("Could not fetch received IAMessages with contentTypes", e);
            return new ArrayList<>();
        }
    }

    /**
     * Unlike the neighbouring fetches, SQL errors are thrown to the caller rather than logged.
     */
    public List<IAMessage> fetchReceivedIAMessagesWithFilterContentType( ILPMessageContentType filterContentType, List<Integer> msgTypes) throws SQLException {
        Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
        QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
        Where<IAMessage, Integer> where = qb.orderBy("ZRECEIVEDAT", false).where();
        where.eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED.getCode());
        // A concrete filter type replaces the msgTypes list entirely. Only a null or
        // CONTENT_TYPE_UNDEFINED filter falls back to the list.
        if ( filterContentType != null && filterContentType != ILPMessageContentType.CONTENT_TYPE_UNDEFINED ) {
            where.and().eq( "ZCONTENTTYPE", filterContentType.getCode());
        } else {
            where.and().in("ZCONTENTTYPE", msgTypes);
        }
        return where.query();
    }

    /**
     * countOf only accepts a prepared query built as a count query, so setCountOf(true) must be
     * set before prepare(). Without it countOf throws, the catch swallows the error, and the
     * method returns 0. Any failure also returns 0, which looks the same as having no matching
     * messages.
     */
    public long countIncomingMessagesWithPresentationStateAndContentTypes( IAMessage.PresentationStatus presentationStatus, List<Integer> contentTypes ) {
        try {
            Dao<IAMessage, Integer> iAMessageDao = this.persistenceManager.getMessageDao();
            QueryBuilder<IAMessage, Integer> qb = iAMessageDao.queryBuilder();
            qb.setCountOf( true );
            Where<IAMessage, Integer> where = qb.where();
            where.eq("ZPRESENTATIONSTATE", presentationStatus.getCode()).and().eq("ZMESSAGESTATUS", IAMessage.MessageStatus.MESSAGE_STATUS_INBOUND_DELIVERED.getCode()).and().in("ZCONTENTTYPE", contentTypes);
            PreparedQuery<IAMessage> query = where.prepare();
            return iAMessageDao.countOf(query);
        } catch (Exception e) {
            logger.error("Could not count number of IAMessage with presentation status: " + presentationStatus, e);
        }
        return 0;
    }

    /**
     * Returns an empty list, not null, when the query fails.
     */
    public List<ILPDestinationDefinition> fetchAllDestinationDefinitions() {
        try {
            QueryBuilder<ILPDestinationDefinition, Integer> defBuilder = this.persistenceManager.getDestinationDefDao().queryBuilder();
            return defBuilder.query();
        } catch (Exception e) {
            logger.error( "Could not fetch all ILPDestinationDefinition", e );
        }
        return new ArrayList<>();
    }

    /**
     * Keeps only definitions that reference a course product.
     */
    public List<ILPDestinationDefinition> fetchAllDestinationDefinitionsHavingCourse() {
        try {
            QueryBuilder<ILPDestinationDefinition, Integer> defBuilder = this.persistenceManager.getDestinationDefDao().queryBuilder();
            Where<ILPDestinationDefinition, Integer> where = defBuilder.where();
            where.isNotNull( "ZCOURSEPRODUCT" );
            return where.query();
        } catch (Exception e) {
            logger.error( "Could not fetch all ILPDestinationDefinition having courseDef", e );
        }
        return new ArrayList<>();
    }

    /**
     * Looks up by ZID, which is expected to be unique, and returns null if none matches or the
     * query fails.
     */
    public ILPDestinationDefinition fetchDestinationDefinitionWithIdentifier(String identifier) {
        try {
            QueryBuilder<ILPDestinationDefinition, Integer> defBuilder = this.persistenceManager.getDestinationDefDao().queryBuilder();
            Where<ILPDestinationDefinition, Integer> where = defBuilder.where();
            where.eq( "ZID", identifier );
            return firstObjectWithWarning(where.query());
        } catch (Exception e) {
            logger.error("Could not fetch destinationDefinition with id: " + identifier, e);
            return null;
        }
    }

    /**
     * Deletes every definition of the environment whose ZID is not in identifiers, so the list
     * works as a keep-list. The return value is the number of rows deleted, or 0 on failure, and
     * failures are logged only at info level.
     */
    public int deleteUnusedDestinationDefinitionsForEnvironment( List<String> identifiers, ILPEnvironment environment) {
        try {
            DeleteBuilder<ILPDestinationDefinition, Integer> destinationDef = this.persistenceManager.getDestinationDefDao().deleteBuilder();
            destinationDef.where().eq( "ZENVIRONMENT", environment.getPk() ).and().not().in( "ZID", identifiers).prepare();
            return destinationDef.delete();
        } catch (Exception e) {
            logger.info("Could not delete unused destination definitions for environment", e);
        }
        return 0;
    }

    /**
     * Same keep-list delete, scoped to the mandant's pk.
     */
    public int deleteUnusedDestinationDefinitionsForMandant( List<String> identifiers, ILPMandant mandant) {
        try {
            DeleteBuilder<ILPDestinationDefinition, Integer> destinationDefinition = this.persistenceManager.getDestinationDefDao().deleteBuilder();
            destinationDefinition.where().eq( "ZMANDANT", mandant.getPk() ).and().not().in( "ZID", identifiers).prepare();
            return destinationDefinition.delete();
        } catch (Exception e) {
            logger.info("Could not delete unused destination definitions for mandant", e);
        }
        return 0;
    }

    /**
     * Same keep-list delete, scoped to the course product's pk.
     */
    public int deleteUnusedDestinationDefinitionsForCourseProduct( List<String> identifiers, ILPCourseProduct courseProduct) {
        try {
            DeleteBuilder<ILPDestinationDefinition, Integer> destinationDef = this.persistenceManager.getDestinationDefDao().deleteBuilder();
            destinationDef.where().eq( "ZCOURSEPRODUCT", courseProduct.getPk() ).and().not().in( "ZID", identifiers).prepare();
            return destinationDef.delete();
        } catch (Exception e) {
            logger.info("Could not delete unused destination definitions for courseProduct", e);
        }
        return 0;
    }

    /**
     * Deletes only the one definition with this ZID under the course product, and returns the
     * number of rows removed.
     */
    public int deleteDestinationDefinitionWithIdForCourseProduct( String identifier, ILPCourseProduct courseProduct) {
        try {
            DeleteBuilder<ILPDestinationDefinition, Integer> destinationDef = this.persistenceManager.getDestinationDefDao().deleteBuilder();
            destinationDef.where().eq( "ZCOURSEPRODUCT", courseProduct.getPk() ).and().eq( "ZID", identifier).prepare();
            return destinationDef.delete();
        } catch (Exception e) {
            logger.info( "Could not delete destination definitions for courseProduct: " + courseProduct + ". with id: " + identifier, e);
        }
        return 0;
    }

    /**
     * The e-product is matched by pk, while the order system is passed as an entity. All three
     * values must match.
     */
    public ILPSkuMapping fetchSkuMappingByEProduct_orderSystem_externalSKu(ILPEProduct eProduct, ILPOrderSystem orderSystem, String externalSku) {
        try {
			Dao<ILPSkuMapping, Integer> skuMappingDao = this.persistenceManager.getSkuMappingDao();
			QueryBuilder<ILPSkuMapping, Integer> qb = skuMappingDao.queryBuilder();
			Where<ILPSkuMapping, Integer> where = qb.where();
			where.eq("ZEPRODUCT", eProduct.getPk()).and().eq("ZEXTERNALSKU", externalSku).and().eq("ZORDERSYSTEM", orderSystem);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch skuMapping from eProduct by eProduct: " + eProduct + " and externalSku: " + externalSku + ", orderSystemIdentifier: " + orderSystem);
		}
	    return null;
    }

    /**
     * The boolean is compared against ZCURRENT, so passing true looks up the scenario flagged as
     * current.
     */
    public ILPScenario fetchScenarioByCurrentKey( boolean key ) {
        try {
            Dao<ILPScenario, Integer> iLPScenarioDao = this.persistenceManager.getScenarioDao();
            QueryBuilder<ILPScenario, Integer> qb = iLPScenarioDao.queryBuilder();
            Where<ILPScenario, Integer> where = qb.where();
            where.eq("ZCURRENT", key);
            return firstObjectWithWarning(where.query());
        } catch (Exception e) {
            logger.error("Could not get ILPScenario with ZCURRENT = "+ key, e);
            return null;
        }
    }

    /**
     * Only SQLException is caught here; other runtime exceptions reach the caller.
     */
    public ILPScenario fetchScenarioById(String identifier) {
        try {
			QueryBuilder<ILPScenario, Integer> scenarioBuilder = this.persistenceManager.getScenarioDao().queryBuilder();
			Where<ILPScenario, Integer> where = scenarioBuilder.where();
			where.eq("ZID", identifier);
			return firstObjectWithWarning(where.query());
		} catch (SQLException e) {
			logger.error("Could not fetch scenario by id: " + identifier, e);
		}
    	return null;
    }

    /**
     * Selects specifications that are not soft-deleted and have no definition loaded yet. A
     * failure yields an empty list.
     */
    public List<ILPScenarioSpecification> fetchAllUnloadedScenarioSpecifications() {
        try {
            Dao<ILPScenarioSpecification, Integer> iLPScenarioSpecificationDao = this.persistenceManager.getScenarioSpecificationDao();
            QueryBuilder<ILPScenarioSpecification, Integer> qb = iLPScenarioSpecificationDao.queryBuilder();
            Where<ILPScenarioSpecification, Integer> where = qb.where();
            where.eq("ZDELETED", false).and().isNull("ZDEFINITION");
            return where.query();
        } catch (SQLException e) {
            logger.error("Could not get all ILPScenarioDefinitions",e);
            return new ArrayList<>();
        }
    }

    /**
     * Soft-deleted rows are excluded even for a direct pk lookup, so a deleted specification
     * returns null.
     */
    public ILPScenarioSpecification fetchScenarioSpecificationByPk( int pk ) {
        try {
            QueryBuilder<ILPScenarioSpecification, Integer> qb = this.persistenceManager.getScenarioSpecificationDao().queryBuilder();
            Where<ILPScenarioSpecification, Integer> where = qb.where();
            where.eq("ZDELETED", false).and().eq("Z_PK", pk);
            return (ILPScenarioSpecification) firstObjectWithWarning(where.query());
        } catch (Exception e) {
            logger.error("Could not fetch specification with pk: " + pk, e);
        }
        return null;
    }

    /**
     * Leaves out soft-deleted specifications. A failure yields an empty list rather than null.
     */
    public List<ILPScenarioSpecification> fetchAllScenarioSpecifications() {
        try {
            Dao<ILPScenarioSpecification, Integer> iLPScenarioSpecificationDao = this.persistenceManager.getScenarioSpecificationDao();
            QueryBuilder<ILPScenarioSpecification, Integer> qb = iLPScenarioSpecificationDao.queryBuilder();
            Where<ILPScenarioSpecification, Integer> where = qb.where();
            where.eq("ZDELETED", false);
            return where.query();
        } catch (SQLException e) {
            logger.error("Could not get all ILPScenarioDefinitions",e);
            return new ArrayList<>();
        }
    }
}
