/*
 * Gives the application one access point to an SQLite-backed store through ORMLite. A lazily
 * created singleton holds the connection source, a DAO per model and join class, a weak object
 * cache shared by those DAOs, and prepared queries that are cached for many-to-many lookups.
 * Callers use it in this order: instance() registers the date-time persister and makes the cache;
 * configureInstance (or createNewDatabase followed by configureInstance) opens the connection and
 * builds the DAOs; shutdown closes it. Relationship lookups read one column of a join table in a
 * subquery, bind the related entity to that subquery's single argument and run the query on the
 * target DAO. The refresh methods reload a model only when a chosen field is still null, and a
 * pair of methods turns a model into a "Class$pk" string and back.
 */
package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.CoreDataPrimaryKey;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPAssetTypeDefinition;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseDef_Group;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPCourseSeries;
import ch.miretec.ilp.book.mo.ILPDestinationDefinition;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPEProduct_Classification;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPExerciseTypeDefinition;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPIdentityProvider_OrderSystem;
import ch.miretec.ilp.book.mo.ILPImageZipDescriptor;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueDef_Classification;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition_CourseDef;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_User;
import ch.miretec.ilp.book.mo.ILPSkuMapping;
import ch.miretec.ilp.book.mo.ILPSystemProperty;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.mo.ILPTopicTypeDefinition;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.mo.SqliteSequence;
import ch.miretec.ilp.book.pe.dt.CoreDataDateTimePersister;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ReferenceObjectCache;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Every DAO and prepared query is a mutable field with a public setter, so a caller can swap one
 * out. Each lookup reads the field at call time, but a prepared query that is already cached keeps
 * the builder of the DAO it was made from.
 */
@SuppressWarnings("unused")
public class ILPPersistenceManager {
    /**
     * Class-wide logger used by shutdown, getDaoForClass, the health check, the url-string methods
     * and the refresh methods. The write-access probe logs through ILPCourseManager.logger
     * instead.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPPersistenceManager.class);

    /**
     * The single instance, created on the first call to instance(). It stays null until that call.
     */
    static private ILPPersistenceManager instance;
    /**
     * configureNativeInstance sets this only when no source is open, and shutdown clears it. Every
     * DAO is created against whatever value is held at the moment configureInstance runs.
     */
    protected ConnectionSource connectionSource = null;
    /**
     * One weak-reference cache attached to every DAO that configureInstance builds. A row that one
     * DAO loads more than once resolves to the same Java object for as long as something still
     * holds it. init creates the cache; shutdown empties it but never replaces it.
     */
    private ReferenceObjectCache objectCache;

    /**
     * Each DAO field stays null until configureInstance assigns it. A getter called before then
     * returns null, and any lookup that uses that DAO fails with a NullPointerException.
     */
    private Dao<ILPCourseDef, Integer> courseDefDao;
    private Dao<ILPIssueDef, Integer> issueDefDao;
    private Dao<ILPTopic, Integer> topicDao;
    private Dao<ILPResource, Integer> resourceDao;
    private Dao<ILPExercise, Integer> exerciseDao;
    private Dao<ILPQuestion, Integer> questionDao;
    private Dao<ILPAnswer, Integer> answerDao;
    private Dao<ILPNote, Integer> noteDao;
    private Dao<ILPLocalStoreItem, Integer> localStoreItemDao;
    private Dao<ILPClassification, Integer> classificationDao;
    private Dao<ILPLink, Integer> linkDao;
    private Dao<ILPProperty, Integer> propertyDao;
    private Dao<ILPSharing, Integer> sharingDao;
    private Dao<ILPSharingTransaction, Integer> sharingTransactionDao;
    private Dao<ILPGroup, Integer> groupDao;
    private Dao<ILPUser, Integer> userDao;
    private Dao<ILPTopic_Classification, Integer> topicClassificationDao;
    private Dao<ILPExercise_Classification, Integer> exerciseClassificationDao;
    private Dao<ILPEProduct_Classification, Integer> eProductClassificationDao;
    private Dao<ILPCourseDef_Group, Integer> courseDefGroupDao = null;
    private Dao<ILPIssueDef_Classification, Integer> issueDefClassificationDao;
    private Dao<ILPGroup_User, Integer> groupUserDao;
    private Dao<ILPTopic_Resource, Integer> topicResourceDao;
    private Dao<ILPExercise_Resource, Integer> exerciseResourceDao;
    private Dao<ILPSharingTransaction_Group, Integer> sharingTransactionGroupDao;
    private Dao<ILPSharingTransaction_User, Integer> sharingTransactionUserDao;

    private Dao<ILPOrderSystem, Integer> orderSystemDao;
    private Dao<ILPSkuMapping, Integer> skuMappingDao;
    private Dao<ILPEProduct, Integer> eProductDao;
    private Dao<ILPCourseSeries, Integer> courseSeriesDao;
    private Dao<ILPCourseProduct, Integer> courseProductDao;
    private Dao<ILPIssueProduct, Integer> issueProductDao;
    private Dao<ILPTopicProduct, Integer> topicProductDao;
    private Dao<ILPExerciseProduct, Integer> exerciseProductDao;
    private Dao<ILPAssetProduct, Integer> assetProductDao;
    private Dao<ILPPermissionProduct, Integer> permissionProductDao;
    private Dao<ILPTopicDefinition, Integer> topicDefinitionDao;
    private Dao<ILPExerciseDefinition, Integer> exerciseDefinitionDao;
    private Dao<ILPAssetDefinition, Integer> assetDefinitionDao;
    private Dao<ILPPermissionDefinition, Integer> permissionDefinitionDao;
    private Dao<ILPTopicTypeDefinition, Integer> topicTypeDefinitionDao;
    private Dao<ILPExerciseTypeDefinition, Integer> exerciseTypeDefinitionDao;
    private Dao<ILPAssetTypeDefinition, Integer> assetTypeDefinitionDao;
    private Dao<ILPPermissionTypeDefinition, Integer> permissionTypeDefinitionDao;
    private Dao<ILPLicense, Integer> licenseDao;
    private Dao<ILPEnvironment, Integer> environmentDao;
    private Dao<ILPEnvironmentConfig, Integer> environmentConfigDao;
    private Dao<ILPMandant, Integer> mandantDao;
    private Dao<ILPAgent, Integer> agentDao;
    private Dao<ILPMandantConfig, Integer> mandantConfigDao;
    private Dao<ILPAccount, Integer> accountDao;
    private Dao<ILPIdentityProvider, Integer> identityProviderDao;
    private Dao<ILPIdentityProvider_OrderSystem, Integer> identityProviderOrderSystemDao;
    private Dao<ILPImageZipDescriptor, Integer> imageZipDescriptorDao;
    private Dao<ILPDestinationDefinition, Integer> destinationDefDao;
    private Dao<ILPScenarioSpecification, Integer> scenarioSpecificationDao;
    private Dao<ILPScenarioDefinition, Integer> scenarioDefinitionDao;
    private Dao<ILPScenarioElement, Integer> scenarioElementDao;
    private Dao<ILPScenarioElementResult, Integer> scenarioElementResultDao;
    private Dao<ILPScenario, Integer> scenarioDao;
    private Dao<ILPScenarioDefinition_CourseDef, Integer> scenarioDefCourseDao;
    private Dao<ILPSystemProperty, Integer> systemPropertyDao;
    private Dao<IAMessage, Integer> messageDao;

    /**
     * configureNativeInstance creates these two by itself, so they exist after createNewDatabase
     * even if configureInstance has not run. Neither one gets the shared object cache.
     */
    private Dao<SqliteSequence, Integer> sqliteSequenceDao;
    private Dao<CoreDataPrimaryKey, Integer> coreDataPrimaryKeyDao;

    /**
     * The getter of each query below builds it on first use and stores it here; the matching
     * setter can replace it. Each query holds exactly one SelectArg, inside its join subquery, and
     * the paired lookup method binds it before running the query.
     */
    private PreparedQuery<ILPClassification> classificationsForTopicQuery = null;
    private PreparedQuery<ILPClassification> classificationsForExerciseQuery = null;
    private PreparedQuery<ILPClassification> classificationsForEProductQuery = null;
    private PreparedQuery<ILPEProduct> eProductsForClassificationQuery = null;
    private PreparedQuery<ILPGroup> groupsForCourseQuery = null;
    private PreparedQuery<ILPCourseDef> coursesForGroupQuery = null;
    private PreparedQuery<ILPGroup> groupsForUserQuery = null;
    private PreparedQuery<ILPUser> usersForGroupQuery = null;
    private PreparedQuery<ILPTopic> topicsForResourceQuery = null;
    private PreparedQuery<ILPResource> resourcesForTopicQuery = null;
    private PreparedQuery<ILPExercise> exercisesForResourceQuery = null;
    private PreparedQuery<ILPResource> resourcesForExerciseQuery = null;
    private PreparedQuery<ILPSharingTransaction> sharingTransactionsForGroupQuery = null;
    private PreparedQuery<ILPGroup> groupsForSharingTransactionQuery = null;
    private PreparedQuery<ILPSharingTransaction> sharingTransactionsForUserQuery = null;
    private PreparedQuery<ILPUser> usersForSharingTransactionQuery = null;
    private PreparedQuery<ILPIdentityProvider> identityProviderForOrderSystemQuery = null;
    private PreparedQuery<ILPOrderSystem> orderSystemForIdentityProviderQuery = null;
    private PreparedQuery<ILPScenarioDefinition> scenarioDefForCourseQuery = null;
    private PreparedQuery<ILPCourseDef> courseForScenarioDefQuery = null;

    /**
     * URL of the connection this manager opened; only the shutdown log line reads it. It is set
     * together with connectionSource and cleared with it, so it stays null when a source was
     * reused or injected through setConnectionSource.
     */
    private String databaseUrl;

    public final static int MAX_DELETE_SIZE = 50;

    /**
     * Private, so the only way to get an instance is instance(). Running init here means the
     * persister registration and the cache exist before any configure method is called.
     */
    private ILPPersistenceManager() {
        init();
    }

    /**
     * Creates the manager on the first call and returns the same object on every later call.
     * Creating it does not open a database; a configure method must run before any DAO getter
     * returns a value.
     */
    static public ILPPersistenceManager instance() {
        if (instance == null) {
            instance = new ILPPersistenceManager();
        }
        return instance;
    }

    /**
     * Matches the class by exact equality, so a subclass of a listed model finds no DAO. Join
     * tables, system properties, messages, the sqlite sequence type and the core-data key type
     * have no branch here. For any unlisted class the method logs a fatal message and returns
     * null. managedObjectFromUrlString is the caller in this class.
     */
    private Dao<? extends AbstractCoreDataModel, Integer> getDaoForClass(final Class<?> clazz) {
        if (clazz.equals(ILPCourseDef.class)) {
            return courseDefDao;
        }
        if (clazz.equals(ILPIssueDef.class)) {
            return issueDefDao;
        }
        if (clazz.equals(ILPTopic.class)) {
            return topicDao;
        }
        if (clazz.equals(ILPResource.class)) {
            return resourceDao;
        }
        if (clazz.equals(ILPExercise.class)) {
            return exerciseDao;
        }
        if (clazz.equals(ILPQuestion.class)) {
            return questionDao;
        }
        if (clazz.equals(ILPAnswer.class)) {
            return answerDao;
        }
        if (clazz.equals(ILPNote.class)) {
            return noteDao;
        }
        if (clazz.equals(ILPLocalStoreItem.class)) {
            return localStoreItemDao;
        }
        if (clazz.equals(ILPScenarioSpecification.class)) {
            return scenarioSpecificationDao;
        }
        if (clazz.equals(ILPScenarioDefinition.class)) {
            return scenarioDefinitionDao;
        }
        if (clazz.equals(ILPScenario.class)) {
            return scenarioDao;
        }
        if (clazz.equals(ILPScenarioElement.class)) {
            return scenarioElementDao;
        }
        if (clazz.equals(ILPScenarioElementResult.class)) {
            return scenarioElementResultDao;
        }
        if (clazz.equals(ILPClassification.class)) {
            return classificationDao;
        }
        if (clazz.equals(ILPLink.class)) {
            return linkDao;
        }
        if (clazz.equals(ILPProperty.class)) {
            return propertyDao;
        }
        if (clazz.equals(ILPSharing.class)) {
            return sharingDao;
        }
        if (clazz.equals(ILPSharingTransaction.class)) {
            return sharingTransactionDao;
        }
        if (clazz.equals(ILPGroup.class)) {
            return groupDao;
        }
        if (clazz.equals(ILPUser.class)) {
            return userDao;
        }
        if (clazz.equals(ILPOrderSystem.class)) {
            return orderSystemDao;
        }
        if (clazz.equals(ILPSkuMapping.class)) {
            return skuMappingDao;
        }
        if (clazz.equals(ILPEProduct.class)) {
            return eProductDao;
        }
        if (clazz.equals(ILPCourseSeries.class)) {
            return courseSeriesDao;
        }
        if (clazz.equals(ILPCourseProduct.class)) {
            return courseProductDao;
        }
        if (clazz.equals(ILPIssueProduct.class)) {
            return issueProductDao;
        }
        if (clazz.equals(ILPTopicProduct.class)) {
            return topicProductDao;
        }
        if (clazz.equals(ILPExerciseProduct.class)) {
            return exerciseProductDao;
        }
        if (clazz.equals(ILPAssetProduct.class)) {
            return assetProductDao;
        }
        if (clazz.equals(ILPPermissionProduct.class)) {
            return permissionProductDao;
        }
        if (clazz.equals(ILPTopicDefinition.class)) {
            return topicDefinitionDao;
        }
        if (clazz.equals(ILPExerciseDefinition.class)) {
            return exerciseDefinitionDao;
        }
        if (clazz.equals(ILPAssetDefinition.class)) {
            return assetDefinitionDao;
        }
        if (clazz.equals(ILPPermissionDefinition.class)) {
            return permissionDefinitionDao;
        }
        if (clazz.equals(ILPTopicTypeDefinition.class)) {
            return topicTypeDefinitionDao;
        }
        if (clazz.equals(ILPExerciseTypeDefinition.class)) {
            return exerciseTypeDefinitionDao;
        }
        if (clazz.equals(ILPAssetTypeDefinition.class)) {
            return assetTypeDefinitionDao;
        }
        if (clazz.equals(ILPPermissionTypeDefinition.class)) {
            return permissionTypeDefinitionDao;
        }
        if (clazz.equals(ILPLicense.class)) {
            return licenseDao;
        }
        if (clazz.equals(ILPEnvironment.class)) {
            return environmentDao;
        }
        if (clazz.equals(ILPEnvironmentConfig.class)) {
            return environmentConfigDao;
        }
        if (clazz.equals(ILPMandant.class)) {
            return mandantDao;
        }
        if (clazz.equals(ILPAgent.class)) {
            return agentDao;
        }
        if (clazz.equals(ILPMandantConfig.class)) {
            return mandantConfigDao;
        }
        if (clazz.equals(ILPAccount.class)) {
            return accountDao;
        }
        if (clazz.equals(ILPIdentityProvider.class)) {
            return identityProviderDao;
        }
        if (clazz.equals(ILPImageZipDescriptor.class)) {
            return imageZipDescriptorDao;
        }
        if (clazz.equals(ILPDestinationDefinition.class)) {
            return destinationDefDao;
        }

        // Reached for every class that none of the branches above matched. Callers get null and
        // must handle it themselves.
        logger.fatal("Missing mapping to " + clazz + " in ILPPersistenceManager.getDaoForClass");
        return null;
    }

    /**
     * Registers the custom date-time persister with ORMLite before any DAO exists, because field
     * types are resolved when a DAO is created. It then makes the cache that the DAOs will share.
     * The only caller in view is the private constructor, so this runs once for each instance.
     */
    protected void init() {
        DataPersisterManager.registerDataPersisters(CoreDataDateTimePersister.getSingleton());

        logger.info("Created weak reference cache");

        // Weak references let a cached model be garbage collected once the application stops
        // holding it, so the cache does not keep every row ever read in memory.
        objectCache = ReferenceObjectCache.makeWeakCache();
    }

    /**
     * Shutdown database connection
     */
    public void shutdown() {
        // Any exception is logged and swallowed, so shutdown never throws. If closing fails, the
        // cache cleanup after it is skipped for that call.
        try {
            if (connectionSource != null) {
                logger.info("Closing database: " + databaseUrl);
                // The platform factory first closes the handle it owns, then the source held here
                // is closed. Both fields are reset, so the next configureNativeInstance opens a
                // fresh connection instead of reusing the closed one.
                ILPBookRegistry.instance().getPlatformFactory().closeConnectionSource();
                connectionSource.close();
                connectionSource = null;
                databaseUrl = null;
            }

            // These two cache steps run even when no connection was open. Dead weak entries are
            // purged first, then clearAll drops the remaining live ones.
            cleanNullReferencesAll();

            objectCache.clearAll();
        } catch (Exception exc) {
            logger.error("Could not shutdown persistenceManager", exc);
        }

    }

    /**
     * Removes only the cache entries whose objects have been garbage collected; models still in
     * use stay cached. It does nothing when the cache is null.
     */
    public void cleanNullReferencesAll() {
        if (objectCache != null) {
            objectCache.cleanNullReferencesAll();
        }
    }

    /**
     * Configure database connection.
     */
    public void configureNativeInstance(final String databaseDir,
                                        final String databaseFile,
                                        final int databaseFlags) throws SQLException {

        // Reads the database URL template from application config and replaces every occurrence of
        // both placeholders. For example, the template "${databaseDir}/${databaseFile}" with
        // databaseDir "d" and databaseFile "f" becomes "d/f".
        String initialString = ApplicationConfig.instance().getString(ILPBookTypes.kApplicationConfigDatabaseURL);
        // This local variable shadows the field. The field is updated only below, and only when a
        // new connection is actually opened.
        String databaseUrl = initialString.replace("${databaseDir}", databaseDir).replace("${databaseFile}", databaseFile);
        // An already open source is kept as it is. A second call with a different file reuses the
        // first database and drops the newly built URL, so shutdown has to run before switching to
        // another file.
        if (connectionSource == null) {
            logger.info("Opening database: " + databaseUrl);
            // The platform factory decides which concrete connection source to build. The flags
            // are handed to it unchanged.
            connectionSource = ILPBookRegistry.instance().getPlatformFactory().createConnectionSource(databaseUrl, databaseFile, databaseFlags);
            this.databaseUrl = databaseUrl;
        }

        // These two DAOs are recreated on every call, even when the connection was reused. For the
        // same source and class, DaoManager returns the DAO it has already cached.
        sqliteSequenceDao = DaoManager.createDao(connectionSource, SqliteSequence.class);
        coreDataPrimaryKeyDao = DaoManager.createDao(connectionSource, CoreDataPrimaryKey.class);

    }

    /**
     * Configure database connection.
     */
    public void configureInstance(final String databaseDir,
                                  final String databaseFile,
                                  final int databaseFlags) throws Exception {

        logger.info("Configuring persistency manager");

        // Opens or reuses the connection first, because each createDao call below needs a non-null
        // connectionSource.
        configureNativeInstance(databaseDir, databaseFile, databaseFlags);

        // Each DAO is created against the current connection and attached to the shared cache
        // straight away, before any query can run through it. Adding a model to the schema takes a
        // field, a pair of lines here, a createTableIfNotExists line in createNewDatabase, and a
        // getDaoForClass branch if the model must round-trip through a url string.
        courseDefDao = DaoManager.createDao(connectionSource, ILPCourseDef.class);
        courseDefDao.setObjectCache(objectCache);
        issueDefDao = DaoManager.createDao(connectionSource, ILPIssueDef.class);
        issueDefDao.setObjectCache(objectCache);
        topicDao = DaoManager.createDao(connectionSource, ILPTopic.class);
        topicDao.setObjectCache(objectCache);
        resourceDao = DaoManager.createDao(connectionSource, ILPResource.class);
        resourceDao.setObjectCache(objectCache);
        exerciseDao = DaoManager.createDao(connectionSource, ILPExercise.class);
        exerciseDao.setObjectCache(objectCache);
        questionDao = DaoManager.createDao(connectionSource, ILPQuestion.class);
        questionDao.setObjectCache(objectCache);
        answerDao = DaoManager.createDao(connectionSource, ILPAnswer.class);
        answerDao.setObjectCache(objectCache);
        noteDao = DaoManager.createDao(connectionSource, ILPNote.class);
        noteDao.setObjectCache(objectCache);
        localStoreItemDao = DaoManager.createDao(connectionSource, ILPLocalStoreItem.class);
        localStoreItemDao.setObjectCache(objectCache);
        classificationDao = DaoManager.createDao(connectionSource, ILPClassification.class);
        classificationDao.setObjectCache(objectCache);
        linkDao = DaoManager.createDao(connectionSource, ILPLink.class);
        linkDao.setObjectCache(objectCache);
        propertyDao = DaoManager.createDao(connectionSource, ILPProperty.class);
        propertyDao.setObjectCache(objectCache);
        sharingDao = DaoManager.createDao(connectionSource, ILPSharing.class);
        sharingDao.setObjectCache(objectCache);
        sharingTransactionDao = DaoManager.createDao(connectionSource, ILPSharingTransaction.class);
        sharingTransactionDao.setObjectCache(objectCache);
        groupDao = DaoManager.createDao(connectionSource, ILPGroup.class);
        groupDao.setObjectCache(objectCache);
        userDao = DaoManager.createDao(connectionSource, ILPUser.class);
        userDao.setObjectCache(objectCache);
        // Join-table DAOs share the same cache. The make methods below use their query builders to
        // form the subqueries behind every relationship lookup.
        topicClassificationDao = DaoManager.createDao(connectionSource, ILPTopic_Classification.class);
        topicClassificationDao.setObjectCache(objectCache);
        exerciseClassificationDao = DaoManager.createDao(connectionSource, ILPExercise_Classification.class);
        exerciseClassificationDao.setObjectCache(objectCache);
        eProductClassificationDao = DaoManager.createDao(connectionSource, ILPEProduct_Classification.class);
        eProductClassificationDao.setObjectCache(objectCache);
        issueDefClassificationDao = DaoManager.createDao(connectionSource, ILPIssueDef_Classification.class);
        issueDefClassificationDao.setObjectCache(objectCache);
        groupUserDao = DaoManager.createDao(connectionSource, ILPGroup_User.class);
        groupUserDao.setObjectCache(objectCache);
        topicResourceDao = DaoManager.createDao(connectionSource, ILPTopic_Resource.class);
        topicResourceDao.setObjectCache(objectCache);
        exerciseResourceDao = DaoManager.createDao(connectionSource, ILPExercise_Resource.class);
        exerciseResourceDao.setObjectCache(objectCache);
        sharingTransactionGroupDao = DaoManager.createDao(connectionSource, ILPSharingTransaction_Group.class);
        sharingTransactionGroupDao.setObjectCache(objectCache);
        sharingTransactionUserDao = DaoManager.createDao(connectionSource, ILPSharingTransaction_User.class);
        sharingTransactionUserDao.setObjectCache(objectCache);
        courseDefGroupDao = DaoManager.createDao(connectionSource, ILPCourseDef_Group.class);
        courseDefGroupDao.setObjectCache(objectCache);
        orderSystemDao = DaoManager.createDao(connectionSource, ILPOrderSystem.class);
        orderSystemDao.setObjectCache(objectCache);
        skuMappingDao = DaoManager.createDao(connectionSource, ILPSkuMapping.class);
        skuMappingDao.setObjectCache(objectCache);
        eProductDao = DaoManager.createDao(connectionSource, ILPEProduct.class);
        eProductDao.setObjectCache(objectCache);
        courseSeriesDao = DaoManager.createDao(connectionSource, ILPCourseSeries.class);
        courseSeriesDao.setObjectCache(objectCache);
        courseProductDao = DaoManager.createDao(connectionSource, ILPCourseProduct.class);
        courseProductDao.setObjectCache(objectCache);
        issueProductDao = DaoManager.createDao(connectionSource, ILPIssueProduct.class);
        issueProductDao.setObjectCache(objectCache);
        topicProductDao = DaoManager.createDao(connectionSource, ILPTopicProduct.class);
        topicProductDao.setObjectCache(objectCache);
        exerciseProductDao = DaoManager.createDao(connectionSource, ILPExerciseProduct.class);
        exerciseProductDao.setObjectCache(objectCache);
        assetProductDao = DaoManager.createDao(connectionSource, ILPAssetProduct.class);
        assetProductDao.setObjectCache(objectCache);
        permissionProductDao = DaoManager.createDao(connectionSource, ILPPermissionProduct.class);
        permissionProductDao.setObjectCache(objectCache);
        topicDefinitionDao = DaoManager.createDao(connectionSource, ILPTopicDefinition.class);
        topicDefinitionDao.setObjectCache(objectCache);
        exerciseDefinitionDao = DaoManager.createDao(connectionSource, ILPExerciseDefinition.class);
        exerciseDefinitionDao.setObjectCache(objectCache);
        assetDefinitionDao = DaoManager.createDao(connectionSource, ILPAssetDefinition.class);
        assetDefinitionDao.setObjectCache(objectCache);
        permissionDefinitionDao = DaoManager.createDao(connectionSource, ILPPermissionDefinition.class);
        permissionDefinitionDao.setObjectCache(objectCache);
        topicTypeDefinitionDao = DaoManager.createDao(connectionSource, ILPTopicTypeDefinition.class);
        topicTypeDefinitionDao.setObjectCache(objectCache);
        exerciseTypeDefinitionDao = DaoManager.createDao(connectionSource, ILPExerciseTypeDefinition.class);
        exerciseTypeDefinitionDao.setObjectCache(objectCache);
        assetTypeDefinitionDao = DaoManager.createDao(connectionSource, ILPAssetTypeDefinition.class);
        assetTypeDefinitionDao.setObjectCache(objectCache);
        permissionTypeDefinitionDao = DaoManager.createDao(connectionSource, ILPPermissionTypeDefinition.class);
        permissionTypeDefinitionDao.setObjectCache(objectCache);
        licenseDao = DaoManager.createDao(connectionSource, ILPLicense.class);
        licenseDao.setObjectCache(objectCache);
        environmentDao = DaoManager.createDao(connectionSource, ILPEnvironment.class);
        environmentDao.setObjectCache(objectCache);
        environmentConfigDao = DaoManager.createDao(connectionSource, ILPEnvironmentConfig.class);
        environmentConfigDao.setObjectCache(objectCache);
        mandantDao = DaoManager.createDao(connectionSource, ILPMandant.class);
        mandantDao.setObjectCache(objectCache);
        agentDao = DaoManager.createDao(connectionSource, ILPAgent.class);
        agentDao.setObjectCache(objectCache);
        mandantConfigDao = DaoManager.createDao(connectionSource, ILPMandantConfig.class);
        mandantConfigDao.setObjectCache(objectCache);
        accountDao = DaoManager.createDao(connectionSource, ILPAccount.class);
        accountDao.setObjectCache(objectCache);
        identityProviderDao = DaoManager.createDao(connectionSource, ILPIdentityProvider.class);
        identityProviderDao.setObjectCache(objectCache);
        identityProviderOrderSystemDao = DaoManager.createDao(connectionSource, ILPIdentityProvider_OrderSystem.class);
        identityProviderOrderSystemDao.setObjectCache(objectCache);
        imageZipDescriptorDao = DaoManager.createDao(connectionSource, ILPImageZipDescriptor.class);
        imageZipDescriptorDao.setObjectCache(objectCache);
        scenarioSpecificationDao = DaoManager.createDao(connectionSource, ILPScenarioSpecification.class);
        scenarioSpecificationDao.setObjectCache(objectCache);
        scenarioDefinitionDao = DaoManager.createDao(connectionSource, ILPScenarioDefinition.class);
        scenarioDefinitionDao.setObjectCache(objectCache);
        scenarioElementDao = DaoManager.createDao(connectionSource, ILPScenarioElement.class);
        scenarioElementDao.setObjectCache(objectCache);
        scenarioElementResultDao = DaoManager.createDao(connectionSource, ILPScenarioElementResult.class);
        scenarioElementResultDao.setObjectCache(objectCache);
        scenarioDao = DaoManager.createDao(connectionSource, ILPScenario.class);
        scenarioDao.setObjectCache(objectCache);
        scenarioDefCourseDao = DaoManager.createDao(connectionSource, ILPScenarioDefinition_CourseDef.class);
        scenarioDefCourseDao.setObjectCache(objectCache);
        systemPropertyDao = DaoManager.createDao(connectionSource, ILPSystemProperty.class);
        systemPropertyDao.setObjectCache(objectCache);
        messageDao = DaoManager.createDao(connectionSource, IAMessage.class);
        messageDao.setObjectCache(objectCache);
        destinationDefDao = DaoManager.createDao(connectionSource, ILPDestinationDefinition.class);
        destinationDefDao.setObjectCache(objectCache);

    }

    /**
     * Create new database in the specified file
     */
    public void createNewDatabase(final String databaseDir,
                                  final String databaseFile,
                                  final int databaseFlags) throws SQLException {

        // Builds the schema only. After configureNativeInstance the connection and the two
        // sequence DAOs exist, but every model DAO stays null until configureInstance runs.
        // createTableIfNotExists leaves existing tables alone, so running this on an existing file
        // adds the missing tables without touching any data.
        logger.info("Creating new database: " + databaseFile);

        configureNativeInstance(databaseDir, databaseFile, databaseFlags);

        // One table is created per call, for the same model set that configureInstance builds DAOs
        // for. If a call throws partway through, the tables created before it stay in place and
        // the SQLException reaches the caller.
        TableUtils.createTableIfNotExists(connectionSource, ILPCourseDef.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPIssueDef.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopic.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPResource.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExercise.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPQuestion.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAnswer.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPNote.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPLocalStoreItem.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPClassification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPLink.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPProperty.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSharing.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSharingTransaction.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPGroup.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPUser.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopic_Classification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExercise_Classification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPEProduct_Classification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPIssueDef_Classification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPGroup_User.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopic_Resource.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExercise_Resource.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSharingTransaction_Group.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSharingTransaction_User.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPCourseDef_Group.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPOrderSystem.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSkuMapping.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPEProduct.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPCourseSeries.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPCourseProduct.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPIssueProduct.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopicProduct.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExerciseProduct.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAssetProduct.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPPermissionProduct.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopicDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExerciseDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAssetDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPPermissionDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPTopicTypeDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPExerciseTypeDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAssetTypeDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPPermissionTypeDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPLicense.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPEnvironment.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPEnvironmentConfig.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPMandant.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAgent.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPMandantConfig.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPAccount.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPIdentityProvider.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPIdentityProvider_OrderSystem.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPImageZipDescriptor.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPScenarioSpecification.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPScenarioDefinition.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPScenarioElement.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPScenarioElementResult.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPScenario.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPScenarioDefinition_CourseDef.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPSystemProperty.class);
        TableUtils.createTableIfNotExists(connectionSource, IAMessage.class);
        TableUtils.createTableIfNotExists(connectionSource, ILPDestinationDefinition.class);
    }

    /**
     * Test if database is available (=exists) and if it is readable/writable.
     */
    public boolean isDatabaseAvailableForWriteAccess() {

        // First probe: counting the rows proves that the file opens and the sequence table can be
        // read. The call goes through instance(), which is this same object. If the sequence DAO
        // is still null because nothing was configured, the resulting exception is caught here and
        // the method returns false.
        try {
            long rowCount = ILPPersistenceManager.instance().getSqliteSequenceDao().countOf();
            ILPCourseManager.logger.debug("Fetched " + rowCount + " entries in squence table");
        } catch (final Exception exc) {
            ILPCourseManager.logger.error("Could not query for primary key. Database missing or not readable: " + exc.getMessage());
            return false;
        }

        try {
            // make sure, sqlite_squence table is existing: insert and delete value which does not exist before...
            SqliteSequence entry = new SqliteSequence();
            // Second probe: one throwaway row is written and removed again, which proves write
            // access. If create succeeds but delete fails, the row stays in the table and the
            // method still returns false.
            entry.setName("ZZZZ");
            entry.setSeq(Integer.MAX_VALUE);
            ILPPersistenceManager.instance().getSqliteSequenceDao().create(entry);
            ILPPersistenceManager.instance().getSqliteSequenceDao().delete(entry);
        } catch (final Exception exc) {
            ILPCourseManager.logger.error("Could not update sqliteSequence entry for testing database write access: " + exc.getMessage());
            return false;
        }

        // Reached only when both probes succeed.
        ILPCourseManager.logger.info("Database existing and writable");
        return true;
    }

    /**
     * Counts rows in the main tables, runs a create-and-delete cycle on three tables and loads all
     * environments. Any exception at any step is logged and turns the result into false. The
     * boolean therefore reports whether every step ran, not whether the counts look plausible.
     * configureInstance must have run first.
     */
    public boolean isHealthCheckFine() {

        try {

            long courseCount = this.getCourseDefDao().countOf();
            long propertyCount = this.getPropertyDao().countOf();
            long classificationCount = this.getClassificationDao().countOf();
            long issueCount = getIssueDefDao().countOf();
            long noteCount = this.getNoteDao().countOf();
            // Counts only answers whose ZTEXT is not null and whose ZTYPE equals the code of the
            // user answer type. setCountOf turns the builder into a COUNT query, which
            // countOf(PreparedQuery) requires.
            PreparedQuery<ILPAnswer> preparedQuery = this.getAnswerDao().queryBuilder().setCountOf(true).where().isNotNull("ZTEXT").and().eq("ZTYPE", ILPAnswer.AnswerType.ANSWER_TYPE_USER.getCode()).prepare();
            long userAnswerCount = this.getAnswerDao().countOf(preparedQuery);
            // Topic and exercise totals are sums of per-course counts from ILPCourseManager. For
            // three courses with 4, 0 and 2 topics, topicCount ends at 6. Each loop makes one
            // count call per course.
            List<ILPCourseDef> allCourses = ILPCourseManager.instance().fetchAllCourses();
            long topicCount = 0;
            for (ILPCourseDef course : allCourses) {
                topicCount += ILPCourseManager.instance().countTopicsOfCourse(course);
            }
            long exerciseCount = 0;
            for (ILPCourseDef course : allCourses) {
                exerciseCount += ILPCourseManager.instance().countExercisesOfCourse(course);
            }

            // special path to "force" good database access: create and delete some entries
            ILPCourseProduct courseProduct = new ILPCourseProduct();
            courseProduct.setCourseReference("ZZZZZ");
            courseProduct.setCourseIdentifier("UUUUU");

            ILPCourseDef course = new ILPCourseDef("UUUUU", "ZZZZZ");
            course.setCourseProduct(courseProduct);
            instance().getCourseProductDao().create(courseProduct);
            instance().getCourseDefDao().create(course);
            instance().getCourseDefDao().delete(course);
            instance().getCourseProductDao().delete(courseProduct);

            // If creating or deleting any of these throwaway rows throws, the whole check returns
            // false.
            ILPProperty property = new ILPProperty();
            property.setKey("AAAAA");
            instance().getPropertyDao().create(property);
            instance().getPropertyDao().delete(property);

            ILPClassification classification = new ILPClassification();
            classification.setName("CCCC");
            classification.setClassificationType(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_NONE);
            instance().getClassificationDao().create(classification);
            instance().getClassificationDao().delete(classification);

            // Loads every environment row only to count them. The null check turns a null list
            // into a count of 0.
            List<ILPEnvironment> environmentList = instance().getEnvironmentDao().queryForAll();
            long environmentCount = environmentList != null ? environmentList.size() : 0;

            // All counts are logged on one line and compared against nothing. A database with zero
            // rows still passes.
            logger.info("Health check db: " + courseCount + " courses, " + issueCount + " issues, " + topicCount + " topics, " + exerciseCount + " exercises, " + userAnswerCount + " userAnswers, " + noteCount + " notes, " + propertyCount + " properties, " + classificationCount + " classifications, " + environmentCount + " environments");

        } catch (final Exception exc) {
            logger.error("Could not pass database health check", exc);
            return false;
        }
        return true;
    }

    /**
     * Builds the query once and returns the same object afterwards. A value bound by an earlier
     * lookup stays in it until the next bind.
     */
    public PreparedQuery<ILPClassification> getClassificationsForTopicQuery() throws SQLException {
        if (classificationsForTopicQuery == null) {
            classificationsForTopicQuery = makeClassificationsForTopicQuery();
        }
        return classificationsForTopicQuery;

    }

    /**
     * Replaces the cached query. Passing null makes the next getter call build a fresh one.
     */
    public void setClassificationsForTopicQuery(PreparedQuery<ILPClassification> classificationsForTopicQuery) {
        this.classificationsForTopicQuery = classificationsForTopicQuery;
    }

    /**
     * Binds the topic to argument 0, the only SelectArg in the join subquery, and then runs the
     * query on the classification DAO. The bound value lives in the shared query object, so a bind
     * and its query must not interleave with another caller's.
     */
    public List<ILPClassification> lookupClassificationsForTopic(ILPTopic topic) throws SQLException {
        getClassificationsForTopicQuery().setArgumentHolderValue(0, topic);
        return getClassificationDao().query(getClassificationsForTopicQuery());
    }

    /**
     * Never cached: the issue's key is fixed while the query is built, so every call builds a new
     * one.
     */
    public PreparedQuery<ILPTopic> getTopicsForClassificationQuery(ILPIssueDef issueDef) throws SQLException {
        return makeTopicsForClassificationQuery(issueDef);
    }

    /**
     * issue must be non-null, because its key is read while the query is built. classification is
     * bound afterwards. The result is the topics of that issue that carry the classification.
     */
    public List<ILPTopic> lookupTopicsForClassification(ILPClassification classification, ILPIssueDef issue) throws SQLException {
        PreparedQuery<ILPTopic> preparedQuery = getTopicsForClassificationQuery(issue);
        preparedQuery.setArgumentHolderValue(0, classification);
        return getTopicDao().query(preparedQuery);
    }

    /**
     * Same lazy build-once pattern as the topic variant, but over the exercise-classification join
     * table.
     */
    public PreparedQuery<ILPClassification> getClassificationsForExerciseQuery() throws SQLException {
        if (classificationsForExerciseQuery == null) {
            classificationsForExerciseQuery = makeClassificationsForExerciseQuery();
        }
        return classificationsForExerciseQuery;
    }

    /**
     * Overrides the cached exercise-classification query; null forces a rebuild on the next getter
     * call.
     */
    public void setClassificationsForExerciseQuery(PreparedQuery<ILPClassification> classificationsForExerciseQuery) {
        this.classificationsForExerciseQuery = classificationsForExerciseQuery;
    }

    /**
     * Binds the exercise to the subquery's argument 0, which selects its classification keys, and
     * then returns the classifications with those keys.
     */
    public List<ILPClassification> lookupClassificationsForExercise(ILPExercise exercise) throws SQLException {
        getClassificationsForExerciseQuery().setArgumentHolderValue(0, exercise);
        return getClassificationDao().query(getClassificationsForExerciseQuery());
    }

    /**
     * Built fresh on every call, because sort field, group and issue each change the SQL and so
     * cannot share one cached query.
     */
    public PreparedQuery<ILPExercise> getExercisesForClassificationQuery(String sortField, ILPExercise.ExerciseGroup group, ILPIssueDef issue) throws SQLException {
        return makeExercisesForClassificationQuery(sortField, group, issue);
    }

    /**
     * Example: with a group and an issue given, the query returns exercises whose key is in the
     * classification's join rows, whose ZGROUP equals the group code and whose ZISSUE equals the
     * issue key, sorted ascending by sortField. Any of the three optional inputs may be null and
     * is then left out.
     */
    public List<ILPExercise> lookupExercisesForClassification(ILPClassification classification, String sortField, ILPExercise.ExerciseGroup group, ILPIssueDef issue) throws SQLException {
        PreparedQuery<ILPExercise> preparedQuery = getExercisesForClassificationQuery(sortField, group, issue);
        preparedQuery.setArgumentHolderValue(0, classification);
        return getExerciseDao().query(preparedQuery);
    }

    /**
     * Lazily builds the eProduct-classification query once and keeps it for reuse.
     */
    public PreparedQuery<ILPClassification> getClassificationsForEProductQuery() throws SQLException {
        if (classificationsForEProductQuery == null) {
            classificationsForEProductQuery = makeClassificationsForEProductQuery();
        }
        return classificationsForEProductQuery;
    }

    /**
     * Replaces the cached eProduct-classification query.
     */
    public void setClassificationsForEProductQuery(PreparedQuery<ILPClassification> classificationsForEProductQuery) {
        this.classificationsForEProductQuery = classificationsForEProductQuery;
    }

    /**
     * Binds the eProduct as argument 0 of the join subquery and returns the classifications linked
     * to it.
     */
    public List<ILPClassification> lookupClassificationsForEProduct(ILPEProduct eProduct) throws SQLException {
        getClassificationsForEProductQuery().setArgumentHolderValue(0, eProduct);
        return getClassificationDao().query(getClassificationsForEProductQuery());
    }

    /**
     * Builds the reverse query, classification to eProducts, once and caches it.
     */
    public PreparedQuery<ILPEProduct> getEProductsForClassificationQuery() throws SQLException {
        if (eProductsForClassificationQuery == null) {
            eProductsForClassificationQuery = makeEProductsForClassificationQuery();
        }
        return eProductsForClassificationQuery;
    }

    /**
     * Replaces the cached classification-to-eProduct query.
     */
    public void setEProductsForClassificationQuery(PreparedQuery<ILPEProduct> preparedQuery) {
        this.eProductsForClassificationQuery = preparedQuery;
    }

    /**
     * Binds through the getter, which guarantees the field is built, and then passes the field
     * straight to the DAO. Both refer to the same object.
     */
    public List<ILPEProduct> lookupEProductsForClassification(ILPClassification classification) throws SQLException {
        getEProductsForClassificationQuery().setArgumentHolderValue(0, classification);
        return getEProductDao().query(eProductsForClassificationQuery);
    }

    /**
     * Build-once cache for the order-system-to-identity-provider query.
     */
    public PreparedQuery<ILPIdentityProvider> getIdentityProviderForOrderSystemQuery() throws SQLException {
        if (identityProviderForOrderSystemQuery == null) {
            identityProviderForOrderSystemQuery = makeIdentityProviderForOrderSystemQuery();
        }
        return identityProviderForOrderSystemQuery;
    }

    /**
     * Replaces the cached identity-provider query.
     */
    public void setIdentityProviderForOrderSystemQuery(PreparedQuery<ILPIdentityProvider> identityProviderForOrderSystemQuery) {
        this.identityProviderForOrderSystemQuery = identityProviderForOrderSystemQuery;
    }

    /**
     * Unlike most lookups here, this one binds the raw primary key rather than the model, so
     * orderSystem must be non-null or getPk throws.
     */
    public List<ILPIdentityProvider> lookupIdentityProviderForOrderSystem(ILPOrderSystem orderSystem) throws SQLException {
        getIdentityProviderForOrderSystemQuery().setArgumentHolderValue(0, orderSystem.getPk());
        return getIdentityProviderDao().query(getIdentityProviderForOrderSystemQuery());
    }

    /**
     * Build-once cache for the identity-provider-to-order-system query.
     */
    public PreparedQuery<ILPOrderSystem> getOrderSystemForIdentityProviderQuery() throws SQLException {
        if (orderSystemForIdentityProviderQuery == null) {
            orderSystemForIdentityProviderQuery = makeOrderSystemForIdentityProviderQuery();
        }
        return orderSystemForIdentityProviderQuery;
    }

    /**
     * Replaces the cached order-system query.
     */
    public void setOrderSystemForIdentityProviderQuery(PreparedQuery<ILPOrderSystem> orderSystemForIdentityProviderQuery) {
        this.orderSystemForIdentityProviderQuery = orderSystemForIdentityProviderQuery;
    }

    /**
     * Binds the identity provider's primary key directly; a null identityProvider throws before
     * any query runs.
     */
    public List<ILPOrderSystem> lookupOrderSystemForIdentityProvider(ILPIdentityProvider identityProvider) throws SQLException {
        getOrderSystemForIdentityProviderQuery().setArgumentHolderValue(0, identityProvider.getPk());
        return getOrderSystemDao().query(getOrderSystemForIdentityProviderQuery());
    }

    /**
     * A null user returns null, not an empty list. Otherwise the query is built from three nested
     * subqueries: the user's accounts give identity-provider keys, those keys select rows of the
     * identity-provider/order-system join table, and the order-system column of those rows selects
     * the result. A fresh set of builders is made on every call, so nothing here is cached.
     */
    public List<ILPOrderSystem> lookupOrderSystemsForUser(ILPUser user, boolean managedDownloads) throws SQLException {
        if (user == null) {
            return null;
        }
        QueryBuilder<ILPOrderSystem, Integer> queryOrderSystems = getOrderSystemDao().queryBuilder();
        QueryBuilder<ILPIdentityProvider_OrderSystem, Integer> queryJoinTable = getIdentityProviderOrderSystemDao().queryBuilder();
        QueryBuilder<ILPIdentityProvider, Integer> queryIdentityProviders = getIdentityProviderDao().queryBuilder();
        QueryBuilder<ILPAccount, Integer> queryAccounts = getAccountDao().queryBuilder();
        // Innermost subquery: the ZIDENTITYPROVIDER values of every account whose ZUSER equals the
        // user's key.
        queryAccounts.selectColumns("ZIDENTITYPROVIDER");
        Where<ILPAccount, Integer> whereAccount = queryAccounts.where();
        whereAccount.eq("ZUSER", user.getPk());
        // Keeps only identity providers whose Z_PK is in that account set. Selecting Z_PK alone
        // lets this builder serve as the next subquery.
        queryIdentityProviders.selectColumns("Z_PK");
        Where<ILPIdentityProvider, Integer> whereIdentityProvider = queryIdentityProviders.where();
        whereIdentityProvider.in("Z_PK", queryAccounts);
        // Maps the surviving provider keys, through Z_IDENTITYPROVIDERFK, to the order-system keys
        // in Z_4ORDERSYSTEMS2.
        queryJoinTable.selectColumns("Z_4ORDERSYSTEMS2");
        Where<ILPIdentityProvider_OrderSystem, Integer> whereJoinTable = queryJoinTable.where();
        whereJoinTable.in("Z_IDENTITYPROVIDERFK", queryIdentityProviders);
        // The outer query returns full order-system rows sorted ascending by
        // ZORDERSYSTEMIDENTIFIER.
        Where<ILPOrderSystem, Integer> whereOrderSystems = queryOrderSystems.orderBy("ZORDERSYSTEMIDENTIFIER", true).where();
        whereOrderSystems.in("Z_PK", queryJoinTable);
        // Example: a user reaches order systems 10 and 11, and only 11 has ZMANAGECOUPONS set, so
        // the result with managedDownloads true is [11]. If neither has it set, the filtered
        // result is empty and the method falls back to [10, 11].
        if (managedDownloads) {
            whereOrderSystems.and().eq("ZMANAGECOUPONS", managedDownloads);
            // fallback in case no matching orderSystems have been found, take all available for user...
            if (whereOrderSystems.query().isEmpty()) {
                // The recursive call passes false, so it cannot recurse again. It returns every
                // order system linked to the user, with no coupon filter.
                return lookupOrderSystemsForUser(user, false);
            }
        }
        return whereOrderSystems.query();
    }

    /**
     * Build-once cache for the course-to-groups query over the course-group join table.
     */
    public PreparedQuery<ILPGroup> getGroupsForCourseQuery() throws SQLException {
        if (groupsForCourseQuery == null) {
            groupsForCourseQuery = makeGroupsForCourseQuery();
        }
        return groupsForCourseQuery;
    }

    /**
     * Replaces the cached course-to-groups query.
     */
    public void setGroupsForCourseQuery(PreparedQuery<ILPGroup> preparedQuery) {
        this.groupsForCourseQuery = preparedQuery;
    }

    /**
     * Binds the course to argument 0 and returns the groups linked to it through Z_FKCOURSES.
     */
    public List<ILPGroup> lookupGroupsForCourse(ILPCourseDef course) throws SQLException {
        getGroupsForCourseQuery().setArgumentHolderValue(0, course);
        return getGroupDao().query(getGroupsForCourseQuery());
    }

    /**
     * Build-once cache for the reverse, group-to-courses, query.
     */
    public PreparedQuery<ILPCourseDef> getCoursesForGroupQuery() throws SQLException {
        if (coursesForGroupQuery == null) {
            coursesForGroupQuery = makeCoursesForGroupQuery();
        }
        return coursesForGroupQuery;
    }

    /**
     * Replaces the cached group-to-courses query.
     */
    public void setCoursesForGroupQuery(PreparedQuery<ILPCourseDef> preparedQuery) {
        this.coursesForGroupQuery = preparedQuery;
    }

    /**
     * Binds through the getter and then runs the field, which the getter has just made sure is
     * set.
     */
    public List<ILPCourseDef> lookupCoursesForGroup(ILPGroup group) throws SQLException {
        getCoursesForGroupQuery().setArgumentHolderValue(0, group);
        return getCourseDefDao().query(coursesForGroupQuery);
    }

    /**
     * Build-once cache for the group-to-users query over the group-user join table.
     */
    public PreparedQuery<ILPUser> getUsersForGroupQuery() throws SQLException {
        if (usersForGroupQuery == null) {
            usersForGroupQuery = makeUsersForGroupQuery();
        }
        return usersForGroupQuery;
    }

    /**
     * Replaces the cached group-to-users query.
     */
    public void setUsersForGroupQuery(PreparedQuery<ILPUser> usersForGroupQuery) {
        this.usersForGroupQuery = usersForGroupQuery;
    }

    /**
     * Binds the group to argument 0 and returns every user with a join row for it.
     */
    public List<ILPUser> lookupUsersForGroup(ILPGroup group) throws SQLException {
        getUsersForGroupQuery().setArgumentHolderValue(0, group);
        return getUserDao().query(getUsersForGroupQuery());
    }

    /**
     * Stores its query in groupsForUserQuery, the same field that setGroupsForUserQuery writes, so
     * that setter replaces the unclosed-groups query.
     */
    public PreparedQuery<ILPGroup> getUnclosedGroupsForUserQuery() throws SQLException {
        if (groupsForUserQuery == null) {
            groupsForUserQuery = makeUnclosedGroupsForUserQuery();
        }
        return groupsForUserQuery;
    }

    public void setGroupsForUserQuery(PreparedQuery<ILPGroup> preparedQuery) {
        this.groupsForUserQuery = preparedQuery;
    }

    /**
     * The closed-state filter is part of the cached query, so every call of this lookup excludes
     * closed groups.
     */
    public List<ILPGroup> lookupUnclosedGroupsForUser(ILPUser user) throws SQLException {
        getUnclosedGroupsForUserQuery().setArgumentHolderValue(0, user);
        return getGroupDao().query(groupsForUserQuery);
    }

    /**
     * Build-once cache; the query comes from the public builder in
     * getResourcesForTopicQueryBuilder.
     */
    public PreparedQuery<ILPResource> getReferencedResourcesForTopicQuery() throws SQLException {
        if (resourcesForTopicQuery == null) {
            resourcesForTopicQuery = makeResourcesForTopicQuery();
        }
        return resourcesForTopicQuery;
    }

    /**
     * Replaces the cached topic-to-resources query.
     */
    public void setReferencedResourcesForTopicQuery(PreparedQuery<ILPResource> resourcesForTopicQuery) {
        this.resourcesForTopicQuery = resourcesForTopicQuery;
    }

    /**
     * Binds the topic to argument 0 of the topic-resource subquery and returns the resources it
     * references.
     */
    public List<ILPResource> lookupReferencedResourcesForTopic(ILPTopic topic) throws SQLException {
        getReferencedResourcesForTopicQuery().setArgumentHolderValue(0, topic);
        return getResourceDao().query(getReferencedResourcesForTopicQuery());
    }

    /**
     * Build-once cache for the resource-to-topics query.
     */
    public PreparedQuery<ILPTopic> getTopicsForReferencingResourceQuery() throws SQLException {
        if (topicsForResourceQuery == null) {
            topicsForResourceQuery = makeTopicsForResourceQuery();
        }
        return topicsForResourceQuery;
    }

    /**
     * Replaces the cached resource-to-topics query.
     */
    public void setTopicsForReferencingResourceQuery(PreparedQuery<ILPTopic> topicsForResourceQuery) {
        this.topicsForResourceQuery = topicsForResourceQuery;
    }

    /**
     * Returns the topics whose join rows name this resource in Z_RESOURCES.
     */
    public List<ILPTopic> lookupTopicsForReferencingResource(ILPResource resource) throws SQLException {
        getTopicsForReferencingResourceQuery().setArgumentHolderValue(0, resource);
        return getTopicDao().query(topicsForResourceQuery);
    }

    /**
     * Build-once cache for the exercise-to-resources query.
     */
    public PreparedQuery<ILPResource> getReferencedResourcesForExerciseQuery() throws SQLException {
        if (resourcesForExerciseQuery == null) {
            resourcesForExerciseQuery = makeReferencedResourcesForExerciseQuery();
        }
        return resourcesForExerciseQuery;
    }

    /**
     * Replaces the cached exercise-to-resources query.
     */
    public void setReferencedResourcesForExerciseQuery(PreparedQuery<ILPResource> resourcesForExerciseQuery) {
        this.resourcesForExerciseQuery = resourcesForExerciseQuery;
    }

    /**
     * Binds the exercise to argument 0 of the exercise-resource subquery and returns the resources
     * it references.
     */
    public List<ILPResource> lookupReferencedResourcesForExercise(ILPExercise exercise) throws SQLException {
        getReferencedResourcesForExerciseQuery().setArgumentHolderValue(0, exercise);
        return getResourceDao().query(getReferencedResourcesForExerciseQuery());
    }

    /**
     * Build-once cache for the resource-to-exercises query.
     */
    public PreparedQuery<ILPExercise> getExercisesForReferencingResourceQuery() throws SQLException {
        if (exercisesForResourceQuery == null) {
            exercisesForResourceQuery = makeExercisesForReferencingResourceQuery();
        }
        return exercisesForResourceQuery;
    }

    /**
     * Replaces the cached resource-to-exercises query; the getter above reads the same field.
     */
    public void setExercisesForResourceQuery(PreparedQuery<ILPExercise> exercisesForResourceQuery) {
        this.exercisesForResourceQuery = exercisesForResourceQuery;
    }

    /**
     * Returns every exercise whose join row points at this resource.
     */
    public List<ILPExercise> lookupExercisesForReferencingResource(ILPResource resource) throws SQLException {
        getExercisesForReferencingResourceQuery().setArgumentHolderValue(0, resource);
        return getExerciseDao().query(exercisesForResourceQuery);
    }

    /**
     * Build-once cache for the sharing-transaction-to-groups query.
     */
    public PreparedQuery<ILPGroup> getGroupsForSharingTransactionQuery() throws SQLException {
        if (groupsForSharingTransactionQuery == null) {
            groupsForSharingTransactionQuery = makeGroupsForSharingTransactionQuery();
        }
        return groupsForSharingTransactionQuery;
    }

    /**
     * Replaces the cached sharing-transaction-to-groups query.
     */
    public void setGroupsForSharingTransactionQuery(PreparedQuery<ILPGroup> preparedQuery) {
        this.groupsForSharingTransactionQuery = preparedQuery;
    }

    /**
     * Binds the transaction to argument 0 and returns the groups it was shared with.
     */
    public List<ILPGroup> lookupGroupsForSharingTransaction(ILPSharingTransaction sharingTransaction) throws SQLException {
        getGroupsForSharingTransactionQuery().setArgumentHolderValue(0, sharingTransaction);
        return getGroupDao().query(getGroupsForSharingTransactionQuery());
    }

    /**
     * Build-once cache for the group-to-sharing-transactions query.
     */
    public PreparedQuery<ILPSharingTransaction> getSharingTransactionsForGroupQuery() throws SQLException {
        if (sharingTransactionsForGroupQuery == null) {
            sharingTransactionsForGroupQuery = makeSharingTransactionsForGroupQuery();
        }
        return sharingTransactionsForGroupQuery;
    }

    /**
     * Replaces the cached group-to-transactions query.
     */
    public void setSharingTransactionsForGroupQuery(PreparedQuery<ILPSharingTransaction> preparedQuery) {
        this.sharingTransactionsForGroupQuery = preparedQuery;
    }

    /**
     * Runs the field directly after the getter has made sure it is built.
     */
    public List<ILPSharingTransaction> lookupSharingTransactionsForGroup(ILPGroup group) throws SQLException {
        getSharingTransactionsForGroupQuery().setArgumentHolderValue(0, group);
        return getSharingTransactionDao().query(sharingTransactionsForGroupQuery);
    }

    /**
     * Build-once cache for the sharing-transaction-to-users query.
     */
    public PreparedQuery<ILPUser> getUsersForSharingTransactionQuery() throws SQLException {
        if (usersForSharingTransactionQuery == null) {
            usersForSharingTransactionQuery = makeUsersForSharingTransactionQuery();
        }
        return usersForSharingTransactionQuery;
    }

    /**
     * Replaces the cached transaction-to-users query.
     */
    public void setUsersForSharingTransactionQuery(PreparedQuery<ILPUser> preparedQuery) {
        this.usersForSharingTransactionQuery = preparedQuery;
    }

    /**
     * Binds the transaction to argument 0 and returns the users with a join row for it.
     */
    public List<ILPUser> lookupUsersForSharingTransaction(ILPSharingTransaction sharingTransaction) throws SQLException {
        getUsersForSharingTransactionQuery().setArgumentHolderValue(0, sharingTransaction);
        return getUserDao().query(getUsersForSharingTransactionQuery());
    }

    /**
     * Build-once cache for the user-to-sharing-transactions query.
     */
    public PreparedQuery<ILPSharingTransaction> getSharingTransactionsForUserQuery() throws SQLException {
        if (sharingTransactionsForUserQuery == null) {
            sharingTransactionsForUserQuery = makeSharingTransactionsForUserQuery();
        }
        return sharingTransactionsForUserQuery;
    }

    /**
     * Replaces the cached user-to-transactions query.
     */
    public void setSharingTransactionsForUserQuery(PreparedQuery<ILPSharingTransaction> preparedQuery) {
        this.sharingTransactionsForUserQuery = preparedQuery;
    }

    /**
     * Binds the user to argument 0 and returns the transactions linked to it.
     */
    public List<ILPSharingTransaction> lookupSharingTransactionsForUser(ILPUser user) throws SQLException {
        getSharingTransactionsForUserQuery().setArgumentHolderValue(0, user);
        return getSharingTransactionDao().query(sharingTransactionsForUserQuery);
    }

    /**
     * Build-once cache for the scenario-definition-to-courses query.
     */
    public PreparedQuery<ILPCourseDef> getCoursesForScenarioDefQuery() throws SQLException {
        if (courseForScenarioDefQuery == null) {
            courseForScenarioDefQuery = makeCoursesForScenarioDefQuery();
        }
        return courseForScenarioDefQuery;
    }

    /**
     * Replaces the cached scenario-definition-to-courses query.
     */
    public void setCoursesForScenarioDefQuery(PreparedQuery<ILPCourseDef> courseDefPreparedQuery) {
        this.courseForScenarioDefQuery = courseDefPreparedQuery;
    }

    /**
     * Binds the scenario definition to argument 0 and returns the courses linked to it through the
     * scenario-course join table.
     */
    public List<ILPCourseDef> lookupCoursesForScenarioDef(ILPScenarioDefinition scenarioDefinition) throws SQLException {
        getCoursesForScenarioDefQuery().setArgumentHolderValue(0, scenarioDefinition);
        return getCourseDefDao().query(getCoursesForScenarioDefQuery());
    }

    /**
     * Build-once cache for the course-to-scenario-definitions query.
     */
    public PreparedQuery<ILPScenarioDefinition> getScenarioDefsForCourseQuery() throws SQLException {
        if (scenarioDefForCourseQuery == null) {
            scenarioDefForCourseQuery = makeScenarioDefsForCourseQuery();
        }
        return scenarioDefForCourseQuery;
    }

    /**
     * Replaces the cached course-to-scenario-definitions query.
     */
    public void setScenarioDefsForCourseQuery(PreparedQuery<ILPScenarioDefinition> scenarioDefPreparedQuery) {
        this.scenarioDefForCourseQuery = scenarioDefPreparedQuery;
    }

    /**
     * Binds the course to argument 0 and returns its linked scenario definitions.
     */
    public List<ILPScenarioDefinition> lookupScenarioDefsForCourse(ILPCourseDef courseDef) throws SQLException {
        getScenarioDefsForCourseQuery().setArgumentHolderValue(0, courseDef);
        return getScenarioDefinitionDao().query(getScenarioDefsForCourseQuery());
    }

    /**
     * Builds two nested queries. The inner one selects Z_4CLASSIFICATIONS from the
     * topic-classification join where Z_13TOPICS equals an unbound SelectArg; the outer one keeps
     * the classifications whose Z_PK is in that set. The SelectArg is the one the lookup fills
     * through index 0.
     */
    private PreparedQuery<ILPClassification> makeClassificationsForTopicQuery() throws SQLException {

        QueryBuilder<ILPTopic_Classification, Integer> aTbuilder = topicClassificationDao.queryBuilder();
        aTbuilder.selectColumns("Z_4CLASSIFICATIONS");
        SelectArg topic_PK = new SelectArg();
        Where<ILPTopic_Classification, Integer> _where = aTbuilder.where();
        _where.eq("Z_13TOPICS", topic_PK);
        QueryBuilder<ILPClassification, Integer> classificationBuilder = classificationDao.queryBuilder();
        Where<ILPClassification, Integer> classificationWhere = classificationBuilder.where();
        classificationWhere.in("Z_PK", aTbuilder);
        return classificationBuilder.prepare();
    }

    /**
     * The inner query selects Z_13TOPICS from join rows whose Z_4CLASSIFICATIONS equals the
     * unbound argument. The outer query adds ZISSUE equal to the issue key and combines the two
     * conditions with AND.
     */
    private PreparedQuery<ILPTopic> makeTopicsForClassificationQuery(ILPIssueDef issue) throws SQLException {

        QueryBuilder<ILPTopic_Classification, Integer> aTbuilder = topicClassificationDao.queryBuilder();
        aTbuilder.selectColumns("Z_13TOPICS");
        SelectArg classification_PK = new SelectArg();
        Where<ILPTopic_Classification, Integer> _where = aTbuilder.where();
        _where.eq("Z_4CLASSIFICATIONS", classification_PK);
        QueryBuilder<ILPTopic, Integer> topicBuilder = topicDao.queryBuilder();
        Where<ILPTopic, Integer> topicWhere = topicBuilder.where();
        topicWhere.eq("ZISSUE", issue.getPk());
        topicWhere.and();
        topicWhere.in("Z_PK", aTbuilder);
        return topicBuilder.prepare();
    }

    /**
     * Same shape as the topic version, but over the exercise-classification join and its columns
     * Z_CLASSIFICATIONS and Z_EXERCISES.
     */
    private PreparedQuery<ILPClassification> makeClassificationsForExerciseQuery() throws SQLException {

        QueryBuilder<ILPExercise_Classification, Integer> aTbuilder = getExerciseClassificationDao().queryBuilder();
        aTbuilder.selectColumns("Z_CLASSIFICATIONS");
        SelectArg exercise_PK = new SelectArg();
        Where<ILPExercise_Classification, Integer> _where = aTbuilder.where();
        _where.eq("Z_EXERCISES", exercise_PK);
        QueryBuilder<ILPClassification, Integer> classificationBuilder = classificationDao.queryBuilder();
        Where<ILPClassification, Integer> classificationWhere = classificationBuilder.where();
        classificationWhere.in("Z_PK", aTbuilder);
        return classificationBuilder.prepare();
    }

    /**
     * Starts with the required join condition; each optional filter then appends AND plus one more
     * comparison, so the conditions stay correctly chained whichever inputs are null.
     */
    private PreparedQuery<ILPExercise> makeExercisesForClassificationQuery(String sortField, ILPExercise.ExerciseGroup group, ILPIssueDef issueDef) throws SQLException {

        QueryBuilder<ILPExercise_Classification, Integer> aTbuilder = getExerciseClassificationDao().queryBuilder();
        aTbuilder.selectColumns("Z_EXERCISES");
        SelectArg classification_PK = new SelectArg();
        Where<ILPExercise_Classification, Integer> _where = aTbuilder.where();
        _where.eq("Z_CLASSIFICATIONS", classification_PK);
        QueryBuilder<ILPExercise, Integer> exerciseBuilder = exerciseDao.queryBuilder();
        Where<ILPExercise, Integer> exerciseWhere = exerciseBuilder.where();
        exerciseWhere.in("Z_PK", aTbuilder);
        if (group != null) {
            exerciseWhere.and();
            exerciseWhere.eq("ZGROUP", group.getCode());
        }
        if (issueDef != null) {
            exerciseWhere.and();
            exerciseWhere.eq("ZISSUE", issueDef.getPk());
        }
        // sortField is used verbatim as an ascending column name; null leaves the database order.
        if (sortField != null) {
            exerciseBuilder.orderBy(sortField, true);
        }
        return exerciseBuilder.prepare();
    }

    /**
     * Maps an eProduct to its classifications through Z_EPRODUCTFK and Z_4CLASSIFICATIONS2 of the
     * eProduct-classification join.
     */
    private PreparedQuery<ILPClassification> makeClassificationsForEProductQuery() throws SQLException {

        QueryBuilder<ILPEProduct_Classification, Integer> aTbuilder = eProductClassificationDao.queryBuilder();
        aTbuilder.selectColumns("Z_4CLASSIFICATIONS2");
        SelectArg eProduct_PK = new SelectArg();
        Where<ILPEProduct_Classification, Integer> _where = aTbuilder.where();
        _where.eq("Z_EPRODUCTFK", eProduct_PK);
        QueryBuilder<ILPClassification, Integer> classificationBuilder = classificationDao.queryBuilder();
        Where<ILPClassification, Integer> classificationWhere = classificationBuilder.where();
        classificationWhere.in("Z_PK", aTbuilder);
        return classificationBuilder.prepare();
    }

    /**
     * Reverse of the query above: classification key in, eProduct rows out.
     */
    private PreparedQuery<ILPEProduct> makeEProductsForClassificationQuery() throws SQLException {

        QueryBuilder<ILPEProduct_Classification, Integer> aTbuilder = eProductClassificationDao.queryBuilder();
        aTbuilder.selectColumns("Z_EPRODUCTFK");
        SelectArg classification_PK = new SelectArg();
        Where<ILPEProduct_Classification, Integer> _where = aTbuilder.where();
        _where.eq("Z_4CLASSIFICATIONS2", classification_PK);
        QueryBuilder<ILPEProduct, Integer> eProductBuilder = eProductDao.queryBuilder();
        Where<ILPEProduct, Integer> eProductWhere = eProductBuilder.where();
        eProductWhere.in("Z_PK", aTbuilder);
        return eProductBuilder.prepare();
    }

    /**
     * Uses the identity-provider/order-system join: order-system key in Z_4ORDERSYSTEMS2, provider
     * keys out of Z_IDENTITYPROVIDERFK.
     */
    private PreparedQuery<ILPIdentityProvider> makeIdentityProviderForOrderSystemQuery() throws SQLException {

        QueryBuilder<ILPIdentityProvider_OrderSystem, Integer> aTBuilder = identityProviderOrderSystemDao.queryBuilder();
        aTBuilder.selectColumns("Z_IDENTITYPROVIDERFK");
        SelectArg orderSystemPK = new SelectArg();
        Where<ILPIdentityProvider_OrderSystem, Integer> _where = aTBuilder.where();
        _where.eq("Z_4ORDERSYSTEMS2", orderSystemPK);
        QueryBuilder<ILPIdentityProvider, Integer> identityProviderBuilder = identityProviderDao.queryBuilder();
        Where<ILPIdentityProvider, Integer> identityProviderWhere = identityProviderBuilder.where();
        identityProviderWhere.in("Z_PK", aTBuilder);
        return identityProviderBuilder.prepare();
    }

    /**
     * Reverse of the identity-provider query: the provider key selects order-system keys, which
     * pick order-system rows.
     */
    private PreparedQuery<ILPOrderSystem> makeOrderSystemForIdentityProviderQuery() throws SQLException {

        QueryBuilder<ILPIdentityProvider_OrderSystem, Integer> aTBuilder = identityProviderOrderSystemDao.queryBuilder();
        aTBuilder.selectColumns("Z_4ORDERSYSTEMS2");
        SelectArg identityProviderPK = new SelectArg();
        Where<ILPIdentityProvider_OrderSystem, Integer> _where = aTBuilder.where();
        _where.eq("Z_IDENTITYPROVIDERFK", identityProviderPK);
        QueryBuilder<ILPOrderSystem, Integer> orderSystemBuilder = orderSystemDao.queryBuilder();
        Where<ILPOrderSystem, Integer> orderSystemWhere = orderSystemBuilder.where();
        orderSystemWhere.in("Z_PK", aTBuilder);
        return orderSystemBuilder.prepare();
    }

    /**
     * Selects Z_FKGROUPS from course-group join rows whose Z_FKCOURSES matches the bound course,
     * then loads those groups.
     */
    private PreparedQuery<ILPGroup> makeGroupsForCourseQuery() throws SQLException {

        QueryBuilder<ILPCourseDef_Group, Integer> aTbuilder = courseDefGroupDao.queryBuilder();
        aTbuilder.selectColumns("Z_FKGROUPS");
        SelectArg course_PK = new SelectArg();
        Where<ILPCourseDef_Group, Integer> _where = aTbuilder.where();
        _where.eq("Z_FKCOURSES", course_PK);
        QueryBuilder<ILPGroup, Integer> groupsBuilder = groupDao.queryBuilder();
        Where<ILPGroup, Integer> groupsWhere = groupsBuilder.where();
        groupsWhere.in("Z_PK", aTbuilder);
        return groupsBuilder.prepare();
    }

    /**
     * Mirror of the course-to-groups query, reading Z_FKCOURSES for a bound group.
     */
    private PreparedQuery<ILPCourseDef> makeCoursesForGroupQuery() throws SQLException {

        QueryBuilder<ILPCourseDef_Group, Integer> aTbuilder = courseDefGroupDao.queryBuilder();
        aTbuilder.selectColumns("Z_FKCOURSES");
        SelectArg group_PK = new SelectArg();
        Where<ILPCourseDef_Group, Integer> _where = aTbuilder.where();
        _where.eq("Z_FKGROUPS", group_PK);
        QueryBuilder<ILPCourseDef, Integer> coursesBuilder = courseDefDao.queryBuilder();
        Where<ILPCourseDef, Integer> coursesWhere = coursesBuilder.where();
        coursesWhere.in("Z_PK", aTbuilder);
        return coursesBuilder.prepare();
    }

    /**
     * Classifications linked to an issue through Z_7ISSUES and Z_4CLASSIFICATIONS1 of the
     * issue-classification join. No getter in this class caches this query.
     */
    private PreparedQuery<ILPClassification> makeClassificationsForIssueQuery() throws SQLException {

        QueryBuilder<ILPIssueDef_Classification, Integer> aTbuilder = issueDefClassificationDao.queryBuilder();
        aTbuilder.selectColumns("Z_4CLASSIFICATIONS1");
        SelectArg issue_PK = new SelectArg();
        Where<ILPIssueDef_Classification, Integer> _where = aTbuilder.where();
        _where.eq("Z_7ISSUES", issue_PK);
        QueryBuilder<ILPClassification, Integer> classificationBuilder = classificationDao.queryBuilder();
        Where<ILPClassification, Integer> classificationWhere = classificationBuilder.where();
        classificationWhere.in("Z_PK", aTbuilder);
        return classificationBuilder.prepare();
    }

    /**
     * Reverse of the issue-classification query: a bound classification selects issue keys, which
     * pick issue rows.
     */
    private PreparedQuery<ILPIssueDef> makeIssuesForClassificationQuery() throws SQLException {

        QueryBuilder<ILPIssueDef_Classification, Integer> aTbuilder = issueDefClassificationDao.queryBuilder();
        aTbuilder.selectColumns("Z_7ISSUES");
        SelectArg classification_PK = new SelectArg();
        Where<ILPIssueDef_Classification, Integer> _where = aTbuilder.where();
        _where.eq("Z_4CLASSIFICATIONS1", classification_PK);
        QueryBuilder<ILPIssueDef, Integer> issueBuilder = issueDefDao.queryBuilder();
        Where<ILPIssueDef, Integer> issueWhere = issueBuilder.where();
        issueWhere.in("Z_PK", aTbuilder);
        return issueBuilder.prepare();
    }

    /**
     * Users whose keys appear in Z_USERS of group-user join rows for the bound group.
     */
    private PreparedQuery<ILPUser> makeUsersForGroupQuery() throws SQLException {

        QueryBuilder<ILPGroup_User, Integer> aTbuilder = groupUserDao.queryBuilder();
        aTbuilder.selectColumns("Z_USERS");
        SelectArg group_PK = new SelectArg();
        Where<ILPGroup_User, Integer> _where = aTbuilder.where();
        _where.eq("Z_GROUPS", group_PK);
        QueryBuilder<ILPUser, Integer> userBuilder = userDao.queryBuilder();
        Where<ILPUser, Integer> userWhere = userBuilder.where();
        userWhere.in("Z_PK", aTbuilder);
        return userBuilder.prepare();
    }

    /**
     * Group keys come from the user's group-user join rows. The outer query ANDs them with a state
     * filter that excludes the closed admin state.
     */
    private PreparedQuery<ILPGroup> makeUnclosedGroupsForUserQuery() throws SQLException {

        QueryBuilder<ILPGroup_User, Integer> aTbuilder = groupUserDao.queryBuilder();
        aTbuilder.selectColumns("Z_GROUPS");
        SelectArg user_PK = new SelectArg();
        Where<ILPGroup_User, Integer> _where = aTbuilder.where();
        _where.eq("Z_USERS", user_PK);
        QueryBuilder<ILPGroup, Integer> groupBuilder = groupDao.queryBuilder();
        Where<ILPGroup, Integer> groupWhere = groupBuilder.where();
        groupWhere.in("Z_PK", aTbuilder);
        groupWhere.and();
        // A group whose ZGROUPADMINSTATE is NULL is also excluded, because SQL's <> comparison
        // with NULL is never true.
        groupWhere.ne("ZGROUPADMINSTATE", ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_CLOSED.getCode());

        return groupBuilder.prepare();
    }

    private PreparedQuery<ILPResource> makeResourcesForTopicQuery() throws SQLException {

        // Delegates to the public builder, so the prepared query and the open builder share one
        // definition.
        return getResourcesForTopicQueryBuilder().prepare();

    }

    /**
     * Returns the builder unprepared, so a caller can add ordering or further conditions before
     * calling prepare(). The join subquery's SelectArg is still unbound and must be set on the
     * resulting prepared query, as lookupReferencedResourcesForTopic does at index 0. Each call
     * creates new builders.
     */
    public QueryBuilder<ILPResource, Integer> getResourcesForTopicQueryBuilder() throws SQLException {
        QueryBuilder<ILPTopic_Resource, Integer> topicResourcesBuilder = topicResourceDao.queryBuilder();
        topicResourcesBuilder.selectColumns("Z_RESOURCES");
        SelectArg topic_PK = new SelectArg();
        Where<ILPTopic_Resource, Integer> _where = topicResourcesBuilder.where();
        _where.eq("Z_TOPICS", topic_PK);

        QueryBuilder<ILPResource, Integer> resourceBuilder = resourceDao.queryBuilder();
        Where<ILPResource, Integer> resourcesWhere = resourceBuilder.where();
        resourcesWhere.in("Z_PK", topicResourcesBuilder);

        return resourceBuilder;
    }

    /**
     * Reverse of the resource query: a bound resource key selects Z_TOPICS, and those topic rows
     * are returned.
     */
    private PreparedQuery<ILPTopic> makeTopicsForResourceQuery() throws SQLException {

        QueryBuilder<ILPTopic_Resource, Integer> topicResourcesBuilder = topicResourceDao.queryBuilder();
        topicResourcesBuilder.selectColumns("Z_TOPICS");
        SelectArg resource_PK = new SelectArg();
        Where<ILPTopic_Resource, Integer> _where = topicResourcesBuilder.where();
        _where.eq("Z_RESOURCES", resource_PK);

        QueryBuilder<ILPTopic, Integer> topicBuilder = topicDao.queryBuilder();
        Where<ILPTopic, Integer> topicsWhere = topicBuilder.where();
        topicsWhere.in("Z_PK", topicResourcesBuilder);

        return topicBuilder.prepare();
    }

    /**
     * Resources referenced by an exercise, read from Z_RESOURCES of exercise-resource join rows
     * whose Z_EXERCISES matches the bound exercise.
     */
    private PreparedQuery<ILPResource> makeReferencedResourcesForExerciseQuery() throws SQLException {

        QueryBuilder<ILPExercise_Resource, Integer> exerciseResourceBuilder = exerciseResourceDao.queryBuilder();
        exerciseResourceBuilder.selectColumns("Z_RESOURCES");
        SelectArg exercise_PK = new SelectArg();
        Where<ILPExercise_Resource, Integer> _where = exerciseResourceBuilder.where();
        _where.eq("Z_EXERCISES", exercise_PK);

        QueryBuilder<ILPResource, Integer> resourceBuilder = resourceDao.queryBuilder();
        Where<ILPResource, Integer> resourcesWhere = resourceBuilder.where();
        resourcesWhere.in("Z_PK", exerciseResourceBuilder);

        return resourceBuilder.prepare();
    }

    /**
     * Exercises that reference a resource: the bound resource key selects Z_EXERCISES.
     */
    private PreparedQuery<ILPExercise> makeExercisesForReferencingResourceQuery() throws SQLException {

        QueryBuilder<ILPExercise_Resource, Integer> exerciseResourceBuilder = exerciseResourceDao.queryBuilder();
        exerciseResourceBuilder.selectColumns("Z_EXERCISES");
        SelectArg resource_PK = new SelectArg();
        Where<ILPExercise_Resource, Integer> _where = exerciseResourceBuilder.where();
        _where.eq("Z_RESOURCES", resource_PK);

        QueryBuilder<ILPExercise, Integer> exerciseBuilder = exerciseDao.queryBuilder();
        Where<ILPExercise, Integer> exercisesWhere = exerciseBuilder.where();
        exercisesWhere.in("Z_PK", exerciseResourceBuilder);

        return exerciseBuilder.prepare();
    }

    /**
     * Groups of a sharing transaction, through the join columns Z_SHARINGTRANSACTIONS and
     * Z_GROUPS.
     */
    private PreparedQuery<ILPGroup> makeGroupsForSharingTransactionQuery() throws SQLException {

        QueryBuilder<ILPSharingTransaction_Group, Integer> transactionGroupBuilder = sharingTransactionGroupDao.queryBuilder();
        transactionGroupBuilder.selectColumns("Z_GROUPS");
        SelectArg transaction_PK = new SelectArg();
        Where<ILPSharingTransaction_Group, Integer> _where = transactionGroupBuilder.where();
        _where.eq("Z_SHARINGTRANSACTIONS", transaction_PK);

        QueryBuilder<ILPGroup, Integer> groupsBuilder = groupDao.queryBuilder();
        Where<ILPGroup, Integer> groupsWhere = groupsBuilder.where();
        groupsWhere.in("Z_PK", transactionGroupBuilder);

        return groupsBuilder.prepare();
    }

    /**
     * Transactions shared with a bound group, reading Z_SHARINGTRANSACTIONS.
     */
    private PreparedQuery<ILPSharingTransaction> makeSharingTransactionsForGroupQuery() throws SQLException {

        QueryBuilder<ILPSharingTransaction_Group, Integer> transactionGroupBuilder = sharingTransactionGroupDao.queryBuilder();
        transactionGroupBuilder.selectColumns("Z_SHARINGTRANSACTIONS");
        SelectArg group_PK = new SelectArg();
        Where<ILPSharingTransaction_Group, Integer> _where = transactionGroupBuilder.where();
        _where.eq("Z_GROUPS", group_PK);

        QueryBuilder<ILPSharingTransaction, Integer> transactionsBuilder = sharingTransactionDao.queryBuilder();
        Where<ILPSharingTransaction, Integer> transactionsWhere = transactionsBuilder.where();
        transactionsWhere.in("Z_PK", transactionGroupBuilder);

        return transactionsBuilder.prepare();
    }

    /**
     * Users of a sharing transaction, through Z_SHARINGTRANSACTIONS and Z_USERS of the
     * transaction-user join.
     */
    private PreparedQuery<ILPUser> makeUsersForSharingTransactionQuery() throws SQLException {

        QueryBuilder<ILPSharingTransaction_User, Integer> transactionUserBuilder = sharingTransactionUserDao.queryBuilder();
        transactionUserBuilder.selectColumns("Z_USERS");
        SelectArg transaction_PK = new SelectArg();
        Where<ILPSharingTransaction_User, Integer> _where = transactionUserBuilder.where();
        _where.eq("Z_SHARINGTRANSACTIONS", transaction_PK);

        QueryBuilder<ILPUser, Integer> userBuilder = userDao.queryBuilder();
        Where<ILPUser, Integer> usersWhere = userBuilder.where();
        usersWhere.in("Z_PK", transactionUserBuilder);

        return userBuilder.prepare();
    }

    /**
     * Transactions linked to a bound user, through the same join read in the opposite direction.
     */
    private PreparedQuery<ILPSharingTransaction> makeSharingTransactionsForUserQuery() throws SQLException {

        QueryBuilder<ILPSharingTransaction_User, Integer> transactionUserBuilder = sharingTransactionUserDao.queryBuilder();
        transactionUserBuilder.selectColumns("Z_SHARINGTRANSACTIONS");
        SelectArg user_PK = new SelectArg();
        Where<ILPSharingTransaction_User, Integer> _where = transactionUserBuilder.where();
        _where.eq("Z_USERS", user_PK);

        QueryBuilder<ILPSharingTransaction, Integer> transactionsBuilder = sharingTransactionDao.queryBuilder();
        Where<ILPSharingTransaction, Integer> transactionsWhere = transactionsBuilder.where();
        transactionsWhere.in("Z_PK", transactionUserBuilder);

        return transactionsBuilder.prepare();
    }

    /**
     * Scenario definitions of a course: the bound course key in Z_COURSEDEFS selects
     * Z_SCENARIODEFINITIONS.
     */
    private PreparedQuery<ILPScenarioDefinition> makeScenarioDefsForCourseQuery() throws SQLException {

        QueryBuilder<ILPScenarioDefinition_CourseDef, Integer> definitionCourseBuilder = scenarioDefCourseDao.queryBuilder();
        definitionCourseBuilder.selectColumns("Z_SCENARIODEFINITIONS");
        SelectArg courseDef_PK = new SelectArg();
        Where<ILPScenarioDefinition_CourseDef, Integer> _where = definitionCourseBuilder.where();
        _where.eq("Z_COURSEDEFS", courseDef_PK);

        QueryBuilder<ILPScenarioDefinition, Integer> definitionBuilder = scenarioDefinitionDao.queryBuilder();
        Where<ILPScenarioDefinition, Integer> definitionsWhere = definitionBuilder.where();
        definitionsWhere.in("Z_PK", definitionCourseBuilder);

        return definitionBuilder.prepare();
    }

    /**
     * Courses of a scenario definition: the same join table read in the opposite direction.
     */
    private PreparedQuery<ILPCourseDef> makeCoursesForScenarioDefQuery() throws SQLException {

        QueryBuilder<ILPScenarioDefinition_CourseDef, Integer> definitionCourseBuilder = scenarioDefCourseDao.queryBuilder();
        definitionCourseBuilder.selectColumns("Z_COURSEDEFS");
        SelectArg scenarioDefinition_PK = new SelectArg();
        Where<ILPScenarioDefinition_CourseDef, Integer> _where = definitionCourseBuilder.where();
        _where.eq("Z_SCENARIODEFINITIONS", scenarioDefinition_PK);

        QueryBuilder<ILPCourseDef, Integer> courseBuilder = courseDefDao.queryBuilder();
        Where<ILPCourseDef, Integer> coursesWhere = courseBuilder.where();
        coursesWhere.in("Z_PK", definitionCourseBuilder);

        return courseBuilder.prepare();
    }

    /**
     * Exposes the shared cache. Clearing it affects every DAO that configureInstance wired to it.
     */
    public ReferenceObjectCache getObjectCache() {
        return objectCache;
    }

    public Dao<ILPCourseDef, Integer> getCourseDefDao() {
        return courseDefDao;
    }

    /**
     * A DAO passed in here does not get the shared cache unless the caller attaches it. Prepared
     * queries already cached were built from the previous DAO's builder.
     */
    public void setCourseDefDao(Dao<ILPCourseDef, Integer> courseDefDao) {
        this.courseDefDao = courseDefDao;
    }

    public Dao<ILPIssueDef, Integer> getIssueDefDao() {
        return issueDefDao;
    }

    public void setIssueDefDao(Dao<ILPIssueDef, Integer> issueDefDao) {
        this.issueDefDao = issueDefDao;
    }

    public Dao<ILPTopic, Integer> getTopicDao() {
        return topicDao;
    }

    public void setTopicDao(Dao<ILPTopic, Integer> topicDao) {
        this.topicDao = topicDao;
    }

    public Dao<ILPResource, Integer> getResourceDao() {
        return resourceDao;
    }

    public void setResourceDao(Dao<ILPResource, Integer> resourceDao) {
        this.resourceDao = resourceDao;
    }

    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }

    /**
     * Replaces the stored source without rebuilding any DAO; each DAO keeps the source it was
     * created with. shutdown closes whatever source is stored here at that time.
     */
    public void setConnectionSource(ConnectionSource connectionSource) {
        this.connectionSource = connectionSource;
    }

    public Dao<ILPExercise, Integer> getExerciseDao() {
        return exerciseDao;
    }

    public void setExerciseDao(Dao<ILPExercise, Integer> exerciseDao) {
        this.exerciseDao = exerciseDao;
    }

    public Dao<ILPQuestion, Integer> getQuestionDao() {
        return questionDao;
    }

    public void setQuestionDao(Dao<ILPQuestion, Integer> questionDao) {
        this.questionDao = questionDao;
    }

    public Dao<ILPAnswer, Integer> getAnswerDao() {
        return answerDao;
    }

    public void setAnswerDao(Dao<ILPAnswer, Integer> answerDao) {
        this.answerDao = answerDao;
    }

    public Dao<ILPNote, Integer> getNoteDao() {
        return noteDao;
    }

    public void setNoteDao(Dao<ILPNote, Integer> noteDao) {
        this.noteDao = noteDao;
    }

    public Dao<ILPLocalStoreItem, Integer> getLocalStoreItemDao() {
        return localStoreItemDao;
    }

    public void setLocalStoreItemDao(Dao<ILPLocalStoreItem, Integer> localStoreItemDao) {
        this.localStoreItemDao = localStoreItemDao;
    }

    public Dao<ILPClassification, Integer> getClassificationDao() {
        return classificationDao;
    }

    public void setClassificationDao(Dao<ILPClassification, Integer> classificationDao) {
        this.classificationDao = classificationDao;
    }

    public Dao<ILPLink, Integer> getLinkDao() {
        return linkDao;
    }

    public void setLinkDao(Dao<ILPLink, Integer> linkDao) {
        this.linkDao = linkDao;
    }

    public Dao<ILPProperty, Integer> getPropertyDao() {
        return propertyDao;
    }

    public void setPropertyDao(Dao<ILPProperty, Integer> propertyDao) {
        this.propertyDao = propertyDao;
    }

    public Dao<ILPSharing, Integer> getSharingDao() {
        return sharingDao;
    }

    public void setSharingDao(Dao<ILPSharing, Integer> sharingDao) {
        this.sharingDao = sharingDao;
    }

    public Dao<ILPSharingTransaction, Integer> getSharingTransactionDao() {
        return sharingTransactionDao;
    }

    public void setSharingTransactionDao(Dao<ILPSharingTransaction, Integer> sharingTransactionDao) {
        this.sharingTransactionDao = sharingTransactionDao;
    }

    public Dao<ILPGroup, Integer> getGroupDao() {
        return groupDao;
    }

    public void setGroupDao(Dao<ILPGroup, Integer> groupDao) {
        this.groupDao = groupDao;
    }

    public Dao<ILPUser, Integer> getUserDao() {
        return userDao;
    }

    public void setUserDao(Dao<ILPUser, Integer> userDao) {
        this.userDao = userDao;
    }

    public Dao<ILPTopic_Classification, Integer> getTopicClassificationDao() {
        return topicClassificationDao;
    }

    public void setTopicClassificationDao(Dao<ILPTopic_Classification, Integer> topicClassificationDao) {
        this.topicClassificationDao = topicClassificationDao;
    }

    public Dao<ILPExercise_Classification, Integer> getExerciseClassificationDao() {
        return exerciseClassificationDao;
    }

    public void setExerciseClassificationDao(Dao<ILPExercise_Classification, Integer> exerciseClassificationDao) {
        this.exerciseClassificationDao = exerciseClassificationDao;
    }

    public Dao<ILPEProduct_Classification, Integer> geteProductClassificationDao() {
        return eProductClassificationDao;
    }

    public void seteProductClassificationDao(Dao<ILPEProduct_Classification, Integer> eProductClassificationDao) {
        this.eProductClassificationDao = eProductClassificationDao;
    }

    public Dao<ILPCourseDef_Group, Integer> getCourseDefGroupDao() {
        return courseDefGroupDao;
    }

    public void setCourseDefGroupDao(Dao<ILPCourseDef_Group, Integer> courseDefGroupDao) {
        this.courseDefGroupDao = courseDefGroupDao;
    }

    public Dao<ILPIssueDef_Classification, Integer> getIssueDefClassificationDao() {
        return issueDefClassificationDao;
    }

    public void setIssueDefClassificationDao(Dao<ILPIssueDef_Classification, Integer> issueDefClassificationDao) {
        this.issueDefClassificationDao = issueDefClassificationDao;
    }

    public Dao<ILPGroup_User, Integer> getGroupUserDao() {
        return groupUserDao;
    }

    public void setGroupUserDao(Dao<ILPGroup_User, Integer> groupUserDao) {
        this.groupUserDao = groupUserDao;
    }

    public Dao<ILPTopic_Resource, Integer> getTopicResourceDao() {
        return topicResourceDao;
    }

    public void setTopicResourceDao(Dao<ILPTopic_Resource, Integer> topicResourceDao) {
        this.topicResourceDao = topicResourceDao;
    }

    public Dao<ILPExercise_Resource, Integer> getExerciseResourceDao() {
        return exerciseResourceDao;
    }

    public void setExerciseResourceDao(Dao<ILPExercise_Resource, Integer> exerciseResourceDao) {
        this.exerciseResourceDao = exerciseResourceDao;
    }

    /**
     * Available after configureNativeInstance alone; isDatabaseAvailableForWriteAccess reads and
     * writes through it.
     */
    public Dao<SqliteSequence, Integer> getSqliteSequenceDao() {
        return sqliteSequenceDao;
    }

    public void setSqliteSequenceDao(Dao<SqliteSequence, Integer> sqliteSequenceDao) {
        this.sqliteSequenceDao = sqliteSequenceDao;
    }

    /**
     * Also created by configureNativeInstance. Like the sequence DAO, it is not attached to the
     * shared cache.
     */
    public Dao<CoreDataPrimaryKey, Integer> getCoreDataPrimaryKeyDao() {
        return coreDataPrimaryKeyDao;
    }

    public void setCoreDataPrimaryKeyDao(Dao<CoreDataPrimaryKey, Integer> coreDataPrimaryKeyDao) {
        this.coreDataPrimaryKeyDao = coreDataPrimaryKeyDao;
    }

    public Dao<ILPOrderSystem, Integer> getOrderSystemDao() {
        return orderSystemDao;
    }

    public void setOrderSystemDao(Dao<ILPOrderSystem, Integer> orderSystemDao) {
        this.orderSystemDao = orderSystemDao;
    }

    public Dao<ILPSkuMapping, Integer> getSkuMappingDao() {
        return skuMappingDao;
    }

    public void setSkuMappingDao(Dao<ILPSkuMapping, Integer> skuMappingDao) {
        this.skuMappingDao = skuMappingDao;
    }

    public Dao<ILPEProduct, Integer> getEProductDao() {
        return eProductDao;
    }

    public void setEProductDao(Dao<ILPEProduct, Integer> eProductDao) {
        this.eProductDao = eProductDao;
    }

    public Dao<ILPCourseSeries, Integer> getCourseSeriesDao() {
        return courseSeriesDao;
    }

    public void setCourseSeriesDao(Dao<ILPCourseSeries, Integer> courseSeriesDao) {
        this.courseSeriesDao = courseSeriesDao;
    }

    public Dao<ILPCourseProduct, Integer> getCourseProductDao() {
        return courseProductDao;
    }

    public void setCourseProductDao(Dao<ILPCourseProduct, Integer> courseProductDao) {
        this.courseProductDao = courseProductDao;
    }

    public Dao<ILPIssueProduct, Integer> getIssueProductDao() {
        return issueProductDao;
    }

    public void setIssueProductDao(Dao<ILPIssueProduct, Integer> issueProductDao) {
        this.issueProductDao = issueProductDao;
    }

    public Dao<ILPTopicProduct, Integer> getTopicProductDao() {
        return topicProductDao;
    }

    public void setTopicProductDao(Dao<ILPTopicProduct, Integer> topicProductDao) {
        this.topicProductDao = topicProductDao;
    }

    public Dao<ILPExerciseProduct, Integer> getExerciseProductDao() {
        return exerciseProductDao;
    }

    public void setExerciseProductDao(Dao<ILPExerciseProduct, Integer> exerciseProductDao) {
        this.exerciseProductDao = exerciseProductDao;
    }

    public Dao<ILPAssetProduct, Integer> getAssetProductDao() {
        return assetProductDao;
    }

    public void setAssetProductDao(Dao<ILPAssetProduct, Integer> assetProductDao) {
        this.assetProductDao = assetProductDao;
    }

    public Dao<ILPPermissionProduct, Integer> getPermissionProductDao() {
        return permissionProductDao;
    }

    public void setPermissionProductDao(Dao<ILPPermissionProduct, Integer> permissionProductDao) {
        this.permissionProductDao = permissionProductDao;
    }

    public Dao<ILPTopicDefinition, Integer> getTopicDefinitionDao() {
        return topicDefinitionDao;
    }

    public void setTopicDefinitionDao(Dao<ILPTopicDefinition, Integer> topicDefinitionDao) {
        this.topicDefinitionDao = topicDefinitionDao;
    }

    public Dao<ILPExerciseDefinition, Integer> getExerciseDefinitionDao() {
        return exerciseDefinitionDao;
    }

    public void setExerciseDefinitionDao(Dao<ILPExerciseDefinition, Integer> exerciseDefinitionDao) {
        this.exerciseDefinitionDao = exerciseDefinitionDao;
    }

    public Dao<ILPAssetDefinition, Integer> getAssetDefinitionDao() {
        return assetDefinitionDao;
    }

    public void setAssetDefinitionDao(Dao<ILPAssetDefinition, Integer> assetDefinitionDao) {
        this.assetDefinitionDao = assetDefinitionDao;
    }

    public Dao<ILPPermissionDefinition, Integer> getPermissionDefinitionDao() {
        return permissionDefinitionDao;
    }

    public void setPermissionDefinitionDao(Dao<ILPPermissionDefinition, Integer> permissionDefinitionDao) {
        this.permissionDefinitionDao = permissionDefinitionDao;
    }

    public Dao<ILPTopicTypeDefinition, Integer> getTopicTypeDefinitionDao() {
        return topicTypeDefinitionDao;
    }

    public void setTopicTypeDefinitionDao(Dao<ILPTopicTypeDefinition, Integer> topicTypeDefinitionDao) {
        this.topicTypeDefinitionDao = topicTypeDefinitionDao;
    }

    public Dao<ILPExerciseTypeDefinition, Integer> getExerciseTypeDefinitionDao() {
        return exerciseTypeDefinitionDao;
    }

    public void setExerciseTypeDefinitionDao(Dao<ILPExerciseTypeDefinition, Integer> exerciseTypeDefinitionDao) {
        this.exerciseTypeDefinitionDao = exerciseTypeDefinitionDao;
    }

    public Dao<ILPAssetTypeDefinition, Integer> getAssetTypeDefinitionDao() {
        return assetTypeDefinitionDao;
    }

    public void setAssetTypeDefinitionDao(Dao<ILPAssetTypeDefinition, Integer> assetTypeDefinitionDao) {
        this.assetTypeDefinitionDao = assetTypeDefinitionDao;
    }

    public Dao<ILPPermissionTypeDefinition, Integer> getPermissionTypeDefinitionDao() {
        return permissionTypeDefinitionDao;
    }

    public void setPermissionTypeDefinitionDao(Dao<ILPPermissionTypeDefinition, Integer> permissionTypeDefinitionDao) {
        this.permissionTypeDefinitionDao = permissionTypeDefinitionDao;
    }

    public Dao<ILPLicense, Integer> getLicenseDao() {
        return licenseDao;
    }

    public void setLicenseDao(Dao<ILPLicense, Integer> licenseDao) {
        this.licenseDao = licenseDao;
    }

    public Dao<ILPEnvironment, Integer> getEnvironmentDao() {
        return environmentDao;
    }

    public void setEnvironmentDao(Dao<ILPEnvironment, Integer> environmentDao) {
        this.environmentDao = environmentDao;
    }

    public Dao<ILPEnvironmentConfig, Integer> getEnvironmentConfigDao() {
        return environmentConfigDao;
    }

    public void setEnvironmentConfigDao(Dao<ILPEnvironmentConfig, Integer> environmentConfigDao) {
        this.environmentConfigDao = environmentConfigDao;
    }

    public Dao<ILPMandant, Integer> getMandantDao() {
        return mandantDao;
    }

    public void setMandantDao(Dao<ILPMandant, Integer> mandantDao) {
        this.mandantDao = mandantDao;
    }

    public Dao<ILPAgent, Integer> getAgentDao() {
        return agentDao;
    }

    public void setAgentDao(Dao<ILPAgent, Integer> agentDao) {
        this.agentDao = agentDao;
    }

    public Dao<ILPMandantConfig, Integer> getMandantConfigDao() {
        return mandantConfigDao;
    }

    public void setMandantConfigDao(Dao<ILPMandantConfig, Integer> mandantConfigDao) {
        this.mandantConfigDao = mandantConfigDao;
    }

    public Dao<ILPAccount, Integer> getAccountDao() {
        return accountDao;
    }

    public void setAccountDao(Dao<ILPAccount, Integer> accountDao) {
        this.accountDao = accountDao;
    }

    public Dao<ILPIdentityProvider, Integer> getIdentityProviderDao() {
        return identityProviderDao;
    }

    public void setIdentityProviderDao(Dao<ILPIdentityProvider, Integer> identityProviderDao) {
        this.identityProviderDao = identityProviderDao;
    }

    public Dao<ILPIdentityProvider_OrderSystem, Integer> getIdentityProviderOrderSystemDao() {
        return identityProviderOrderSystemDao;
    }

    public void setIdentityProviderOrderSystemDao(Dao<ILPIdentityProvider_OrderSystem, Integer> identityProviderOrderSystemDao) {
        this.identityProviderOrderSystemDao = identityProviderOrderSystemDao;
    }

    public Dao<ILPImageZipDescriptor, Integer> getImageZipDescriptorDao() {
        return imageZipDescriptorDao;
    }

    public void setImageZipDescriptorDao(Dao<ILPImageZipDescriptor, Integer> imageZipDescriptorDao) {
        this.imageZipDescriptorDao = imageZipDescriptorDao;
    }

    public Dao<ILPSystemProperty, Integer> getSystemPropertyDao() {
        return systemPropertyDao;
    }

    public void setSystemPropertyDao(Dao<ILPSystemProperty, Integer> systemPropertyDao) {
        this.systemPropertyDao = systemPropertyDao;
    }

    public Dao<IAMessage, Integer> getMessageDao() {
        return messageDao;
    }

    public void setMessageDao(Dao<IAMessage, Integer> messageDao) {
        this.messageDao = messageDao;
    }

    public Dao<ILPDestinationDefinition, Integer> getDestinationDefDao() {
        return destinationDefDao;
    }

    public void setDestinationDefDao(Dao<ILPDestinationDefinition, Integer> destinationDefDao) {
        this.destinationDefDao = destinationDefDao;
    }

    /**
     * Builds the fully qualified class name, a "$", then the primary key. For example, an ILPTopic
     * with key 42 gives "ch.miretec.ilp.book.mo.ILPTopic$42". managedObjectFromUrlString parses
     * this format back, so both must change together.
     */
    public String urlStringForManagedObject(final AbstractCoreDataModel managedObject) {
        return managedObject.getClass().getName() + "$" + managedObject.getPk();

    }

    /**
     * Reverses urlStringForManagedObject. A null or empty string is logged and returns null
     * without throwing. Otherwise the class name before "$" is loaded by reflection, its DAO is
     * found through getDaoForClass, and the text after "$" is parsed as the primary key.
     */
    public AbstractCoreDataModel managedObjectFromUrlString(final String urlString) {

        if (urlString == null || urlString.length() == 0) {
            logger.error("Invalid urlString for managedObject");
            return null;
        }

        try {
            String className = StringHelper.extractStringFrom_until(urlString, "$");
            String pkString = StringHelper.extractPostfixAfter(urlString, "$");
            Class<?> clazz = Class.forName(className);
            // getDaoForClass returns null for an unmapped class. The NullPointerException this
            // causes on the next line is caught below and becomes a logged null result.
            Dao<? extends AbstractCoreDataModel, Integer> dao = getDaoForClass(clazz);
            // Integer.parseInt rejects a key that is not numeric or does not fit an int.
            // queryForId returns null when no row has that key, so a null result means either a
            // failure or a missing row.
            return (AbstractCoreDataModel) dao.queryForId(Integer.parseInt(pkString));
        } catch (final Exception exc) {
            logger.error("Could not query managedObject from urlString: " + urlString, exc);
        }
        return null;
    }

    public Dao<ILPSharingTransaction_Group, Integer> getSharingTransactionGroupDao() {
        return sharingTransactionGroupDao;
    }

    public void setSharingTransactionGroupDao(Dao<ILPSharingTransaction_Group, Integer> sharingTransactionGroupDao) {
        this.sharingTransactionGroupDao = sharingTransactionGroupDao;
    }

    public Dao<ILPSharingTransaction_User, Integer> getSharingTransactionUserDao() {
        return sharingTransactionUserDao;
    }

    public void setSharingTransactionUserDao(Dao<ILPSharingTransaction_User, Integer> sharingTransactionUserDao) {
        this.sharingTransactionUserDao = sharingTransactionUserDao;
    }

    /**
     * Reloads the environment in place only when its file reference is null, treating that as an
     * unloaded object, such as a foreign reference that carries only its key. A loaded object is
     * left untouched, so repeated calls cost nothing. SQL errors are logged and not rethrown.
     */
    public void refreshEnvironment(final ILPEnvironment environment) {
        if (environment != null) {
            if (environment.getFileReference() == null) {
                try {
                    getEnvironmentDao().refresh(environment);
                } catch (SQLException e) {
                    logger.error("Could not refresh environmnet: " + environment, e);
                }
            }
        }
    }

    /**
     * Same rule as the environment refresh: a null file reference triggers a reload from the
     * config DAO.
     */
    public void refreshEnvironmentConfig(final ILPEnvironmentConfig config) {
        if (config != null) {
            if (config.getFileReference() == null) {
                try {
                    getEnvironmentConfigDao().refresh(config);
                } catch (SQLException e) {
                    logger.error("Could not refresh environmnetConfig: " + config, e);
                }
            }
        }
    }

    /**
     * Uses the image zip file reference as the loaded-marker. A descriptor that legitimately has
     * none is read from the database again on every call.
     */
    public void refreshImageDescriptor(final ILPImageZipDescriptor descriptor) {
        if (descriptor != null) {
            if (descriptor.getImageZipFileReference() == null) {
                try {
                    getImageZipDescriptorDao().refresh(descriptor);
                } catch (SQLException e) {
                    logger.error("Could not refresh imgageZipDescriptor: " + descriptor, e);
                }
            }
        }
    }

    /**
     * A topic with a null title counts as unloaded and is refreshed; one whose title is set is
     * never re-read here.
     */
    public void refreshTopic(final ILPTopic topic) {
        if (topic != null) {
            if (topic.getTitle() == null) {
                try {
                    getTopicDao().refresh(topic);
                } catch (SQLException e) {
                    logger.error("Could not refresh topic: " + topic, e);
                }
            }
        }
    }

    /**
     * The classification name is the loaded-marker, so a classification stored without a name is
     * refreshed every time.
     */
    public void refreshClassification(final ILPClassification classification) {
        if (classification != null) {
            if (classification.getName() == null) {
                try {
                    getClassificationDao().refresh(classification);
                } catch (SQLException e) {
                    logger.error("Could not refresh classification: " + classification, e);
                }
            }
        }
    }

    /**
     * A null product type marks the eProduct as unloaded and triggers a refresh.
     */
    public void refreshEProduct(final ILPEProduct eProduct) {
        if (eProduct != null) {
            if (eProduct.getProductType() == null) {
                try {
                    getEProductDao().refresh(eProduct);
                } catch (SQLException e) {
                    logger.error("Could not refresh eProduct: " + eProduct, e);
                }
            }
        }
    }

    /**
     * getCourseId is the field tested; a course that already has an id is returned untouched.
     */
    public void refreshCourse(final ILPCourseDef courseDef) {
        if (courseDef != null) {
            if (courseDef.getCourseId() == null) {
                try {
                    getCourseDefDao().refresh(courseDef);
                } catch (SQLException e) {
                    logger.error("Could not refresh null course: " + this, e);
                }
            }
        }
    }

    /**
     * Refreshes a course series only when its course identifier is null.
     */
    public void refreshCourseSeries(final ILPCourseSeries courseSeries) {
        if (courseSeries != null) {
            if (courseSeries.getCourseIdentifier() == null) {
                try {
                    getCourseSeriesDao().refresh(courseSeries);
                } catch (SQLException e) {
                    logger.error("Could not refresh null courseSeries: " + this, e);
                }
            }
        }
    }

    /**
     * Catches any Exception, runtime ones included, and logs only the exception text, without a
     * stack trace.
     */
    public void refreshNote(final ILPNote note) {
        if (note != null) {
            if (note.getNoteType() == null) {
                try {
                    getNoteDao().refresh(note);
                } catch (Exception exc) {
                    logger.error("Could not refetch note, reason: " + exc);
                }
            }
        }
    }

    /**
     * The store item's key is the loaded-marker. The same broad catch applies as in refreshNote.
     */
    public void refreshLocalStoreItem(final ILPLocalStoreItem localStoreItem) {
        if (localStoreItem != null) {
            if (localStoreItem.getKey() == null) {
                try {
                    getLocalStoreItemDao().refresh(localStoreItem);
                } catch (Exception exc) {
                    logger.error("Could not refetch localStoreItem, reason: " + exc);
                }
            }
        }
    }

    /**
     * Refreshes a scenario specification whose name is still null; any failure is logged as text
     * only.
     */
    public void refreshScenarioSpecification(final ILPScenarioSpecification scenarioSpecification) {
        if (scenarioSpecification != null) {
            if (scenarioSpecification.getName() == null) {
                try {
                    getScenarioSpecificationDao().refresh(scenarioSpecification);
                } catch (Exception exc) {
                    logger.error("Could not refetch scenarioSpecification, reason: " + exc);
                }
            }
        }
    }

    /**
     * Same name-based rule for scenario definitions.
     */
    public void refreshScenarioDefinition(final ILPScenarioDefinition scenarioDefinition) {
        if (scenarioDefinition != null) {
            if (scenarioDefinition.getName() == null) {
                try {
                    getScenarioDefinitionDao().refresh(scenarioDefinition);
                } catch (Exception exc) {
                    logger.error("Could not refetch scenarioDefinition, reason: " + exc);
                }
            }
        }
    }

    /**
     * A scenario counts as unloaded while its creation date is null.
     */
    public void refreshScenario(final ILPScenario scenario) {
        if (scenario != null) {
            if (scenario.getCreationDate() == null) {
                try {
                    getScenarioDao().refresh(scenario);
                } catch (Exception exc) {
                    logger.error("Could not refetch scenario, reason: " + exc);
                }
            }
        }
    }

    /**
     * Element order is the loaded-marker; a null order triggers a reload.
     */
    public void refreshScenarioElement(final ILPScenarioElement scenarioElement) {
        if (scenarioElement != null) {
            if (scenarioElement.getOrder() == null) {
                try {
                    getScenarioElementDao().refresh(scenarioElement);
                } catch (Exception exc) {
                    logger.error("Could not refetch scenarioElement, reason: " + exc);
                }
            }
        }
    }

    /**
     * Same order-based rule for element results.
     */
    public void refreshScenarioElementResult(final ILPScenarioElementResult scenarioElementResult) {
        if (scenarioElementResult != null) {
            if (scenarioElementResult.getOrder() == null) {
                try {
                    getScenarioElementResultDao().refresh(scenarioElementResult);
                } catch (Exception exc) {
                    logger.error("Could not refetch scenarioElementResult, reason: " + exc);
                }
            }
        }
    }

    /**
     * Refreshes a course product only when its latest config version is null.
     */
    public void refreshCourseProduct(final ILPCourseProduct courseProduct) {
        if (courseProduct != null) {
            if (courseProduct.getConfigLatestVersion() == null) {
                try {
                    getCourseProductDao().refresh(courseProduct);
                } catch (SQLException e) {
                    logger.error("Could not refresh courseProduct of issueProduct: " + this, e);
                }
            }
        }
    }

    /**
     * Convenience overload that refreshes only when the issue id is null.
     */
    public void refreshIssue(final ILPIssueDef issueDef) {
        refreshIssue(issueDef, false);
    }

    /**
     * With force true the issue is re-read even if already loaded, for example to pick up changes
     * another path wrote to its row.
     */
    public void refreshIssue(final ILPIssueDef issueDef, boolean force) {
        if (issueDef != null) {
            if (force || issueDef.getIssueId() == null) {
                try {
                    getIssueDefDao().refresh(issueDef);
                } catch (SQLException e) {
                    logger.error("Could not refresh issue: " + issueDef, e);
                }
            }
        }
    }

    public void refreshAnswer(final ILPAnswer answer) {
        if (answer != null) {
            if (answer.getText() == null) {
                try {
                    getAnswerDao().refresh(answer);
                } catch (SQLException e) {
                    logger.error("Could not refresh answer: " + answer, e);
                }
            }
        }
    }

    public void refreshExercise(final ILPExercise exercise) {
        if (exercise != null) {
            if (exercise.getTitle() == null) {
                try {
                    getExerciseDao().refresh(exercise);
                } catch (SQLException e) {
                    logger.error("Could not refresh exercise: " + exercise, e);
                }
            }
        }
    }

    /**
     * Convenience overload without forcing.
     */
    public void refreshResource(final ILPResource resource) {
        refreshResource(resource, false);
    }

    /**
     * Without force, a refresh happens only when identifier, href, data and plain data are all
     * null. A resource with any one of them set, say only an href, is left as it is.
     */
    public void refreshResource(final ILPResource resource, boolean forceRefresh) {
        if (resource != null) {
            if (forceRefresh || (resource.getIdentifier() == null && resource.getHref() == null && resource.getData() == null && resource.getPlainData() == null)) {
                try {
                    getResourceDao().refresh(resource);
                } catch (SQLException e) {
                    logger.error("Could not refresh resource: " + resource, e);
                }
            }
        }
    }

    /**
     * Both the license code and the last consolidation date must be null before the license is
     * re-read.
     */
    public void refreshLicense(final ILPLicense license) {
        if (license != null) {
            if (license.getLicenseCode() == null && license.getLastConsolidationDate() == null) {
                try {
                    getLicenseDao().refresh(license);
                } catch (SQLException e) {
                    logger.error("Could not refresh license: " + license, e);
                }
            }
        }
    }

    /**
     * A user with a null subject is treated as unloaded and refreshed.
     */
    public void refreshUser(final ILPUser user) {
        if (user != null) {
            if (user.getSubject() == null) {
                try {
                    getUserDao().refresh(user);
                } catch (SQLException e) {
                    logger.error("Could not refresh user: " + user, e);
                }
            }
        }
    }

    /**
     * Refreshes only when both the publish date and the issue identifier are null; either one
     * being set counts as loaded.
     */
    public void refreshIssueProduct(final ILPIssueProduct issueProduct) {
        if (issueProduct != null) {
            if (issueProduct.getPublishDate() == null && issueProduct.getIssueIdentifier() == null) {
                try {
                    getIssueProductDao().refresh(issueProduct);
                } catch (SQLException e) {
                    logger.error("Could not refresh issueProduct: " + issueProduct, e);
                }
            }
        }
    }

    /**
     * Uses the transaction ID as the loaded-marker.
     */
    public void refreshSharingTransaction(final ILPSharingTransaction transaction) {
        if (transaction != null) {
            if (transaction.getTransactionID() == null) {
                try {
                    getSharingTransactionDao().refresh(transaction);
                } catch (SQLException e) {
                    logger.error("Could not refresh sharingTransaction: " + transaction, e);
                }
            }
        }
    }

    /**
     * Uses the sharing ID as the loaded-marker.
     */
    public void refreshSharing(final ILPSharing sharing) {
        if (sharing != null) {
            if (sharing.getSharingID() == null) {
                try {
                    getSharingDao().refresh(sharing);
                } catch (SQLException e) {
                    logger.error("Could not refresh sharing: " + sharing, e);
                }
            }
        }
    }

    /**
     * A group with a null name is reloaded from the group DAO.
     */
    public void refreshGroup(final ILPGroup group) {
        if (group != null) {
            if (group.getName() == null) {
                try {
                    getGroupDao().refresh(group);
                } catch (SQLException e) {
                    logger.error("Could not refresh group: " + group, e);
                }
            }
        }
    }

    /**
     * The order-system identifier is the loaded-marker.
     */
    public void refreshOrderSystem(final ILPOrderSystem orderSystem) {
        if (orderSystem != null) {
            if (orderSystem.getOrderSystemIdentifier() == null) {
                try {
                    getOrderSystemDao().refresh(orderSystem);
                } catch (SQLException e) {
                    logger.error("Could not refresh orderSystem: " + orderSystem, e);
                }
            }
        }
    }

    /**
     * A mandant with a null name is reloaded.
     */
    public void refreshMandant(final ILPMandant mandant) {
        if (mandant != null) {
            if (mandant.getName() == null) {
                try {
                    getMandantDao().refresh(mandant);
                } catch (SQLException e) {
                    logger.error("Could not refresh mandant: " + mandant, e);
                }
            }
        }
    }

    /**
     * Same file-reference rule as the environment configs.
     */
    public void refreshMandantConfig(final ILPMandantConfig mandantConfig) {
        if (mandantConfig != null) {
            if (mandantConfig.getFileReference() == null) {
                try {
                    getMandantConfigDao().refresh(mandantConfig);
                } catch (SQLException e) {
                    logger.error("Could not refresh mandantConfig: " + mandantConfig, e);
                }
            }
        }
    }

    /**
     * Unlike most refreshes, this one reloads when either the text or the exercise reference is
     * null. A question with text but no exercise is therefore refreshed too.
     */
    public void refreshQuestion(final ILPQuestion question) {
        if (question != null) {
            if (question.getText() == null || question.getExercise() == null) {
                try {
                    getQuestionDao().refresh(question);
                } catch (SQLException e) {
                    logger.error("Could not refresh question: " + question, e);
                }
            }
        }
    }

    /**
     * Refreshes an identity provider whose identifier is still null.
     */
    public void refreshIdentityProvider(final ILPIdentityProvider identityProvider) {
        if (identityProvider != null) {
            if (identityProvider.getIdentityProviderIdentifier() == null) {
                try {
                    getIdentityProviderDao().refresh(identityProvider);
                } catch (SQLException e) {
                    logger.error("Could not refresh identityProvider: " + identityProvider, e);
                }
            }
        }
    }

    /**
     * The asset reference is the loaded-marker for asset products.
     */
    public void refreshAssetProduct(final ILPAssetProduct assetProduct) {
        if (assetProduct != null) {
            if (assetProduct.getAssetReference() == null) {
                try {
                    getAssetProductDao().refresh(assetProduct);
                } catch (SQLException e) {
                    logger.error("Could not refresh assetProduct: " + assetProduct, e);
                }
            }
        }
    }

    /**
     * The exercise reference is the loaded-marker for exercise products.
     */
    public void refreshExerciseProduct(final ILPExerciseProduct exerciseProduct) {
        if (exerciseProduct != null) {
            if (exerciseProduct.getExerciseReference() == null) {
                try {
                    getExerciseProductDao().refresh(exerciseProduct);
                } catch (SQLException e) {
                    logger.error("Could not refresh exerciseProduct: " + exerciseProduct, e);
                }
            }
        }
    }

    /**
     * The file reference is the loaded-marker for exercise definitions.
     */
    public void refreshExerciseDefinition(final ILPExerciseDefinition exerciseDefinition) {
        if (exerciseDefinition != null) {
            if (exerciseDefinition.getFileReference() == null) {
                try {
                    getExerciseDefinitionDao().refresh(exerciseDefinition);
                } catch (SQLException e) {
                    logger.error("Could not refresh exerciseDefinition: " + exerciseDefinition, e);
                }
            }
        }
    }

    /**
     * The permission reference is the loaded-marker for permission products.
     */
    public void refreshPermissionProduct(final ILPPermissionProduct permissionProduct) {
        if (permissionProduct != null) {
            if (permissionProduct.getPermissionReference() == null) {
                try {
                    getPermissionProductDao().refresh(permissionProduct);
                } catch (SQLException e) {
                    logger.error("Could not refresh permissionProduct: " + permissionProduct, e);
                }
            }
        }
    }

    /**
     * The topic reference is the loaded-marker for topic products.
     */
    public void refreshTopicProduct(final ILPTopicProduct topicProduct) {
        if (topicProduct != null) {
            if (topicProduct.getTopicReference() == null) {
                try {
                    getTopicProductDao().refresh(topicProduct);
                } catch (SQLException e) {
                    logger.error("Could not refresh topicProduct: " + topicProduct, e);
                }
            }
        }
    }

    /**
     * Topic definitions follow the same file-reference rule as exercise definitions.
     */
    public void refreshTopicDefinition(final ILPTopicDefinition topicDefinition) {
        if (topicDefinition != null) {
            if (topicDefinition.getFileReference() == null) {
                try {
                    getTopicDefinitionDao().refresh(topicDefinition);
                } catch (SQLException e) {
                    logger.error("Could not refresh topicDefinition: " + topicDefinition, e);
                }
            }
        }
    }

    /**
     * Refreshes an exercise type definition only while its identifier is null.
     */
    public void refreshExerciseTypeDefinition(final ILPExerciseTypeDefinition exerciseTypeDefinition) {
        if (exerciseTypeDefinition != null) {
            if (exerciseTypeDefinition.getExerciseTypeDefinitionIdentifier() == null) {
                try {
                    getExerciseTypeDefinitionDao().refresh(exerciseTypeDefinition);
                } catch (SQLException e) {
                    logger.error("Could not refresh exerciseTypeDefinition: " + exerciseTypeDefinition, e);
                }
            }
        }
    }

    /**
     * The scenario DAOs, like the others, are null until configureInstance assigns them.
     */
    public Dao<ILPScenarioSpecification, Integer> getScenarioSpecificationDao() {
        return scenarioSpecificationDao;
    }

    public void setScenarioSpecificationDao(Dao<ILPScenarioSpecification, Integer> scenarioSpecificationDao) {
        this.scenarioSpecificationDao = scenarioSpecificationDao;
    }

    public Dao<ILPScenario, Integer> getScenarioDao() {
        return scenarioDao;
    }

    public void setScenarioDao(Dao<ILPScenario, Integer> scenarioDao) {
        this.scenarioDao = scenarioDao;
    }

    public Dao<ILPScenarioDefinition, Integer> getScenarioDefinitionDao() {
        return scenarioDefinitionDao;
    }

    public void setScenarioDefinitionDao(Dao<ILPScenarioDefinition, Integer> scenarioDefinitionDao) {
        this.scenarioDefinitionDao = scenarioDefinitionDao;
    }

    public Dao<ILPScenarioElement, Integer> getScenarioElementDao() {
        return scenarioElementDao;
    }

    public void setScenarioElementDao(Dao<ILPScenarioElement, Integer> scenarioElementDao) {
        this.scenarioElementDao = scenarioElementDao;
    }

    public Dao<ILPScenarioElementResult, Integer> getScenarioElementResultDao() {
        return scenarioElementResultDao;
    }

    public void setScenarioElementResultDao(Dao<ILPScenarioElementResult, Integer> scenarioElementResultDao) {
        this.scenarioElementResultDao = scenarioElementResultDao;
    }

    /**
     * The DAO for the scenario-course join table. The two scenario-course prepared queries build
     * their subqueries from this DAO.
     */
    public Dao<ILPScenarioDefinition_CourseDef, Integer> getScenarioDefCourseDao() {
        return scenarioDefCourseDao;
    }

    public void setScenarioDefCourseDao(Dao<ILPScenarioDefinition_CourseDef, Integer> scenarioDefCourseDao) {
        this.scenarioDefCourseDao = scenarioDefCourseDao;
    }
}
