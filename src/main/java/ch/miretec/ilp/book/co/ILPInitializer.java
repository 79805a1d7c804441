/*
 * Opens, checks, migrates or rebuilds the local book database, then reshapes content imported from
 * an ePub and builds navigation HTML. configureDatabase probes an existing file through a native
 * connection. It then either migrates that file around a regular ORMLite connection or replaces it
 * with a preloaded copy or a new empty database, and finally connects and creates indices. The
 * organize methods rewrite topics, resources and issues of a freshly read ILPEPubReader; most run
 * inside an ORMLite transaction while holding the lock of the shared connection source from
 * ILPPersistenceManager. Other methods set feature permissions per mandant, start cloud and
 * sharing services, import loose files as resources, and load localized strings and book
 * properties from issue resources. Callers share the single instance returned by instance().
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.ILPResourceDescriptor;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.cl.ILPCloudHelper;
import ch.miretec.ilp.book.cl.ILPCloudService;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.cl.ILPSharingService;
import ch.miretec.ilp.book.ep.ILPEPubReader;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPAbstractProduct;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPEnvironment;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.DBDefaultMigrationHandler;
import ch.miretec.ilp.book.pe.DBMigrator;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPInitializer {

    private static ILogger logger = ILPLogManager.getLogger(ILPInitializer.class);

    /**
     * Created when the class loads, so instance() returns this object from the first call on and
     * never returns null.
     */
    private static ILPInitializer sharedInstance = new ILPInitializer();

    /**
     * These names serve two purposes: they are the hrefs looked up among an issue's resources, and
     * they are the identifiers under which LocalizedString stores the loaded strings.
     * configureForNewCourse removes strings by the same names, so the two uses must stay in step.
     */
    private static String ILPBOOKADDITIONS_STRINGS = "assets/ILPBookAdditions.strings";
    private static String ILPEXERCISEADDITIONS_STRINGS = "xassets/ILPExerciseAdditions.strings";
    /**
     * Public and non-final, so other classes read these resource names. Assigning a new value
     * changes every later lookup that uses it.
     */
    public static String ILPBOOKADDITIONS_PROPERTIES = "assets/ILPBookAdditions.properties";
    public static String ILPEXERCISEADDITIONS_PROPERTIES = "xassets/ILPExerciseAdditions.properties";

    /**
     * Gets the current instance of the class.
     *
     * @return the current instance of the class.
     */
    public static ILPInitializer instance() {
        return sharedInstance;
    }

    /**
     * Reconcile Database States.
     *
     * @param force the force
     */
    public void reconcileDatabaseStates(final boolean force) {
        try {
            // Each transactional method here locks the same connection source object before
            // opening its transaction, so two of them never interleave inside this class. If
            // call() throws, callInTransaction rolls back every course update made so far, and the
            // catch below only logs the failure.
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        ILPCourseManager courseManager = ILPCourseManager.instance();
                        // The number of eProducts that have a license or are loaded tells the
                        // method whether reconciliation already happened. For example, a count of
                        // 3 with force false logs and returns without touching any course. A count
                        // of 0, or force true, walks all courses.
                        int count = courseManager.fetchAllEProductsWithLicenseOrLoaded().size();

                        if (count > 0 && !force) {
                            logger.info(String.format(Locale.ENGLISH, "ContentState migration not needed as %d courses have licenseInfo", count));
                            return null;
                        }

                        logger.info("Starting to reconcile database with states");
                        for (ILPCourseDef courseDef : courseManager.fetchAllCourses()) {
                            // Only course-based courses get a recomputed content state, and each
                            // one is written back through the course DAO inside the same
                            // transaction.
                            if (courseDef.isCourseBased()) {
                                courseDef.updateContentState();
                                ILPPersistenceManager.instance().getCourseDefDao().update(courseDef);
                            }
                        }
                        logger.info("Finished reconciliation");

                        return null;
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Reconciliation failed", e);
        }
    }

    /**
     * Synchronize Resources Of Course product.
     *
     * @param courseProduct the course product
     * @param progressIndicator the progress indicator
     * @param ignoreRecentTime the ignore recent time
     */
    public void syncResourcesOfCourseProduct_progressIndicator(final ILPCourseProduct courseProduct, final ILPProgressIndicator progressIndicator, boolean ignoreRecentTime) {
        // The network check comes first, with false passed to networkAvailable. Without a
        // connection the course identifier is logged and the method returns.
        if (!UIDevice.currentDevice().networkAvailable(false)) {
            logger.info("No network to synch resources of course: " + courseProduct.getCourseIdentifier());
            return;
        }

        ILPResourceManager.instance();
    }

    /**
     * Synchronize Resources Of Issue.
     *
     * @param issue the issue
     * @param progressIndicator the progress indicator
     * @param ignoreRecentTime the ignore recent time
     */
    public void syncResourcesOfIssue_progressIndicator(final ILPIssueDef issue, final ILPProgressIndicator progressIndicator, boolean ignoreRecentTime) {
        if (!UIDevice.currentDevice().networkAvailable(false)) {
            return;
        }
    }

    /**
     * Initialize all permission (Authorization) states and make ready for UI representation.
     *
     * Permissions are stored in the {@link ILPBookRegistry#authorizationManager()}.
     *
     */
    public void initializeApplicationPermissions() {
        try {

            ILPMandant currentMandant = ILPProfileManager.instance().getCurrentProfile().currentMandant();
            ILPEnvironment environment = ILPProfileManager.instance().getCurrentProfile().getEnvironment();

            ILPBookRegistry bookRegistry = ILPBookRegistry.instance();
            // The list holds every FeatureAccess constant, so each feature is decided again on
            // every call. A feature that the environment does not enable ends up disallowed
            // instead of keeping its earlier state.
            List<ILPAuthorizationManager.FeatureAccess> allowedFeatureList = new ArrayList<ILPAuthorizationManager.FeatureAccess>(EnumSet.allOf(ILPAuthorizationManager.FeatureAccess.class));
            for (ILPAuthorizationManager.FeatureAccess access : allowedFeatureList) {
                boolean isAllowedFeatureAccess = false;

                // When there is no environment, isAllowedFeatureAccess stays false and every
                // feature is disallowed. When there is no mandant, the property lookup receives a
                // null mandant id.
                if (environment != null) {
                    // The environment property is looked up by the enum constant's name. For
                    // example, a constant X reads the boolean property "X" for the current mandant
                    // identifier.
                    isAllowedFeatureAccess = environment.propertyBooleanById_mandantId(access.name(), currentMandant != null ? currentMandant.getMandantIdentifier() : null);
                }

                // When no authorization manager is registered, the loop still evaluates every
                // feature but changes nothing.
                if (bookRegistry.authorizationManager() != null) {
                    if (isAllowedFeatureAccess) {
                        bookRegistry.authorizationManager().allowFeatureAccess(access);
                    } else {
                        bookRegistry.authorizationManager().disallowFeatureAccess(access);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, such as a missing current profile, stops the loop. Features handled
            // before the exception keep their new state; the remaining ones keep their old state.
            logger.error("Could not configure application permissions: ", e);
        }
    }

    public void changeMandant(ILPMandant mandant) {
        if (mandant == null) {
            logger.warn("Cannot set null mandant");
            return;
        }

        ILPMandant oldMandant = ILPProfileManager.instance().getCurrentProfile().currentMandant();
        // Reconfiguration happens only when no mandant is set yet or when the given one differs by
        // equals. Passing the current mandant again does not refresh permissions.
        if (oldMandant == null || !mandant.equals(ILPProfileManager.instance().getCurrentProfile().currentMandant())) {
            configureAppForMandant(mandant);
        }
    }

    /**
     * Configure application for mandant.
     *
     * @param mandant
     */
    public void configureAppForMandant(ILPMandant mandant) {
        try {
            if (mandant == null) {
                logger.warn("Cannot set null mandant");
                return;
            }

            // The mandant must be stored before initializeApplicationPermissions runs, because
            // that method reads the current mandant from the profile. In the reverse order,
            // permissions would be computed for the previous mandant.
            ILPProfileManager.instance().getCurrentProfile().setCurrentMandant(mandant);
            initializeApplicationPermissions();

        } catch (Exception e) {
            logger.error("Could not configure for mandant: " + mandant, e);
        }
    }

    /**
     * Control takes one of three paths. An existing file that passes isDatabaseFine is migrated
     * and connected, and the method returns early if the health check passes. Otherwise the file
     * is deleted and either a preloaded copy or a new empty database is created. The last two
     * paths, and a fine file that fails the health check, then reach the shared connect block at
     * the end.
     */
    public void configureDatabase(ILPResourceDescriptor preloadedDatabaseDescriptor, File databaseDirectory) {
        // Becomes true only when the preloaded database was copied. Only in that case is the user
        // later asked about importing synchronized course data.
        boolean freshDatabase = false;

        String databaseFilename = ApplicationConfig.instance().getString(ILPBookTypes.kApplicationConfigDatabaseFile);
        // The schema version defaults to 1 when the application config has no value. It is passed
        // unchanged to every connect, create and migrate call below.
        int databaseVersion = ApplicationConfig.instance().getInt(ILPBookTypes.kApplicationConfigDatabaseVersion, 1);
        String databaseFilesPrefix = ApplicationConfig.instance().getString(ILPBookTypes.kApplicationConfigDatabaseFilesPrefix) ;

        try {
            File databaseFile = new File(databaseDirectory, databaseFilename);
            // forceMkdir creates any missing parent directories and throws if it cannot. The catch
            // below turns that into a copy-failed alert.
            FileUtils.forceMkdir(databaseDirectory);

            SystemHelper.logFreeSpace(databaseFile);

            if (isExistingDatabase(databaseFile)) {
                if (isDatabaseFine(databaseDirectory, databaseFilename, databaseVersion)) {
                    // Existing and fine database
                    boolean migrationSuccessful = true;
                    // The migrator is created before any ORM connection exists.
                    // preMigrateDatabaseNative runs on the raw file first; postMigrateDatabase
                    // runs after connectDatabase and createDatabaseIndices, so it sees the
                    // indexed, connected schema.
                    DBMigrator migrator = new DBMigrator(new DBDefaultMigrationHandler(), databaseDirectory, databaseFilename, ILPBaseRegistry.instance().getProgramVersionInBundle(), databaseVersion);
                    try {
                        migrator.preMigrateDatabaseNative();
                    } catch (Exception e) {
                        migrationSuccessful = false;
                        logger.error("Could not premigrate database: " + databaseFilename, e);
                    }

                    // A failed pre-migration does not stop the connection: migrationSuccessful
                    // only records the failure for later steps.
                    connectDatabase(databaseDirectory, databaseFilename, databaseVersion);
                    createDatabaseIndices();

                    try {
                        migrator.postMigrateDatabase();
                    } catch (Exception e) {
                        migrationSuccessful = false;
                        logger.error("Could not postmigrate database: " + databaseFilename, e);
                    }

                    if (migrationSuccessful) {
                        logger.info("Database migration successful");
                    }
                    // finalizeDBMigration reads this registry flag and records the new database
                    // version only when it is true.
                    ILPBookRegistry.instance().setPreAndPostMigrationSuccessful(migrationSuccessful);

                    if (ILPPersistenceManager.instance().isHealthCheckFine())   {
                        // Returning here leaves the migrated database connected and skips the
                        // shared block at the end, so the program version is not written on this
                        // path. finalizeDBMigration writes it instead.
                        return;
                    }
                }

                // database is unusable or failed the health check, delete it such that the code below can create a new database
                releaseConnectedDatabase();

                // The corrupt-database alert appears only if the file still exists and this is not
                // the very first installation. A fresh install that hits this path shows no alert.
                if (isExistingDatabase(databaseFile) && !SystemHelper.isVeryFirstInstallation()) {
                    ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.database.corrupt");
                }

                logger.info("Deleting corrupt database: " + databaseFile);
                databaseFile.delete();
            }

            // Reached when no database file existed, or after the unusable file above was deleted.
            logger.info("DB did not exist or had to be deleted, trying to recover");
            logger.info("Deleting old database files");
            // Removes every file directly in the directory whose name starts with the configured
            // prefix. Subdirectories are not searched.
            deleteOldDatabaseFiles(databaseDirectory, databaseFilesPrefix);

            // The descriptor is renamed to the configured database file name, so the copied file
            // lands exactly where connectDatabase will look for it.
            preloadedDatabaseDescriptor.setFilename(databaseFilename);
            // A true result means a preloaded database was bundled and copied. A false result
            // falls back to createNewDatabase with the same directory, name and version.
            if (ILPBaseRegistry.instance().getResourceHelper().copyResource_toTargetPath(preloadedDatabaseDescriptor, databaseDirectory)) {
                logger.info("Copied preloaded database: " + databaseFilename);
                freshDatabase = true;
            } else {
                // No preloaded import file, create a new database
                logger.info("Creating a new, empty database");
                ILPPersistenceManager.instance().createNewDatabase(databaseDirectory.getAbsolutePath(), databaseFilename, databaseVersion);
            }

        } catch (Exception e) {
            // A failure while checking, deleting or copying is reported, but control still falls
            // through to the connect block below, which tries to open whatever file is now
            // present.
            logger.error("Could not configure db: "  + e.getMessage(), e);
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.database.copy.failed", databaseDirectory);
        }

        try {
            // connectDatabase logs its own failures instead of throwing. createDatabaseIndices
            // therefore runs even after a failed mount; its script then reports a failure but does
            // not throw.
            connectDatabase(databaseDirectory, databaseFilename, databaseVersion);
            createDatabaseIndices();

            if (freshDatabase) {
                // Only a preloaded copy can contain courses with synchronized data, so the import
                // question is asked on that path alone.
                instance().askAndImportSynchronizedDataForAllCourses();
            }

            DBMigrator updateVersionMigrator = new DBMigrator(ILPBaseRegistry.instance().getProgramVersionInBundle());
            // Writes the bundled program version as the database version in the system property,
            // for the fresh, recreated or health-check-failed database.
            updateVersionMigrator.updateDBVersionInSystemProperty();

        } catch (Exception e) {
            logger.error("Could not configure db: "  + e.getMessage(), e);
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCode("message.database.configure.failed");
        }
    }

    public void finalizeDBMigration() {
        try {
            DBMigrator updateVersionMigrator = new DBMigrator(new DBDefaultMigrationHandler(), ILPBaseRegistry.instance().getProgramVersionInBundle());
            boolean dbMigratorFinalizeSuccessful = updateVersionMigrator.finalizeDbMigration();

            // The stored version changes only when the pre- and post-migration steps of
            // configureDatabase and finalizeDbMigration all succeeded. Otherwise it stays as it
            // was.
            if (ILPBookRegistry.instance().isPreAndPostMigrationSuccessful() && dbMigratorFinalizeSuccessful) {
                updateVersionMigrator.updateDBVersionInSystemProperty();
            }

        } catch (Exception e) {
            logger.error("Could not fianlizeDBMigration: ", e);
        }
    }

    public void startPageNavigationMigration() {
        logger.info("Start pageNavigation migration.");
        // Each issue of every loaded course is reprocessed with doReplaceTable true, so an
        // existing pageNavigationTable div is replaced instead of a second table being appended.
        // Unlike organizePageNavigation, this runs outside a transaction.
        List<ILPCourseDef> coursesLoaded = ILPCourseManager.instance().fetchAllCoursesLoaded();
        for (ILPCourseDef courseDef : coursesLoaded) {
            try {
                if (courseDef.getIssues() == null) {
                    continue;
                }

                for (ILPIssueDef issueDef : courseDef.getIssues()) {
                    // Failures are caught per issue and per course, so one broken issue does not
                    // stop the rest. The closing log line runs either way.
                    try {
                        this.organizePageNavigationOfIssue(issueDef, true);

                    } catch (Exception e) {
                        logger.error("Could not migrate pageNavigation for issue: " + issueDef, e);
                    }
                }
            } catch (Exception e) {
                logger.error("Could not migrate pageNavigation for course: " + courseDef, e);
            }
        }
        logger.info("PageNavigation migration successfully executed.");
    }

    void deleteDatabase(File databaseDirectory, String databaseFilename) {
        File databaseFile = new File(databaseDirectory, databaseFilename);
        // deleteQuietly does not throw when the file is missing or cannot be removed, and the log
        // line follows regardless.
        FileUtils.deleteQuietly(databaseFile);
        logger.info("Database deleted: " + databaseFile);
    }

    /**
     * Returns true only if the file exists and the native connection reports write access.
     * connectNativeDatabase swallows its own errors, so a failed mount is detected here through
     * the write-access check rather than the catch.
     */
    private boolean isDatabaseFine(File databaseDirectory, String filename, int databaseVersion) {
        File databaseFile = new File(databaseDirectory, filename);

        try {
            if (!isExistingDatabase(databaseFile)) {
                return false;
            }

            connectNativeDatabase(databaseDirectory, filename, databaseVersion);
            if (!ILPCourseManager.instance().persistenceManager.isDatabaseAvailableForWriteAccess()) {
                return false;
            }

        } catch (Exception e) {
            logger.error("Could not mount possibly corrupt or unreadable database file " + databaseFile, e);
            return false;

        } finally {
            // The finally block releases the native connection on every path, including the early
            // returns, so callers always start with no connection open.
            releaseConnectedDatabase();
        }

        return true;
    }

    /**
     * Computes the md5 of all eProducts of the given mandant which do not have one yet.
     *
     * @param mandant the mandant
     */
    public void updateMissingMd5ForEProductsOfMandant(final ILPMandant mandant) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Each eProduct of the mandant is handled in two steps. For a course
                        // product, every issue product's eProduct that lacks an md5 is filled
                        // first, then the eProduct itself if it lacks one. For example, a course
                        // with two issue products and no md5 on any of the three logs "Updated 3
                        // eProducts". A null mandant fails on getMandantIdentifier and is only
                        // logged.
                        for (ILPEProduct eProduct : ILPCourseManager.instance().fetchAllEProductsOfMandantId(mandant.getMandantIdentifier())) {
                            // The counter restarts for each eProduct, so each log line reports
                            // only that product and its issues.
                            int updatedProducts = 0;
                            if (eProduct.isCourseProduct()) {
                                for (ILPAbstractProduct issueProduct : eProduct.getCourseProduct().getIssueProducts()) {
                                    if (issueProduct.getEProduct().getMd5() == null) {
                                        issueProduct.getEProduct().updateMd5();
                                        ILPPersistenceManager.instance().getEProductDao().update(issueProduct.getEProduct());
                                        updatedProducts++;
                                    }
                                }
                            }

                            if (eProduct.getMd5() == null) {
                                eProduct.updateMd5();
                                ILPPersistenceManager.instance().getEProductDao().update(eProduct);
                                updatedProducts++;
                            }

                            if (updatedProducts > 0) {
                                logger.info(String.format(Locale.ENGLISH, "Updated %d eProducts after previous import of: %s", updatedProducts, eProduct));
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Could not update missing md5 values of mandant: " + mandant, e);
        }
    }

    private boolean isExistingDatabase(File databaseFile) {
        // What counts as an existing database is decided by the platform factory, not by a plain
        // file existence check here.
        return ILPBookRegistry.instance().getPlatformFactory().isExistingDatabase(databaseFile);
    }

    private void connectNativeDatabase(File databaseDirectory, String filename, int databaseVersion) {
        File databaseFile = new File(databaseDirectory, filename);
        try {
            // Exceptions are only logged, so callers must check the persistence state themselves
            // afterwards; isDatabaseFine does this with its write-access check.
            ILPPersistenceManager.instance().configureNativeInstance(databaseDirectory.getAbsolutePath(), filename, databaseVersion);
        } catch (Exception e) {
            logger.error("Could not mount native sqlite database, possibly corrupt or unreadable database file " + databaseFile + ": " + e);
        }
    }

    private void connectDatabase(File databaseDirectory, String filename, int databaseVersion) {
        File databaseFile = new File(databaseDirectory, filename);
        try {
            // Same contract as connectNativeDatabase, but through the regular connection used by
            // the DAOs and transactions.
            ILPPersistenceManager.instance().configureInstance(databaseDirectory.getAbsolutePath(), filename, databaseVersion);
        } catch (Exception e) {
            logger.error("Could not mount possibly corrupt or unreadable database file " + databaseFile, e);
        }
    }

    private void releaseConnectedDatabase() {
        ILPPersistenceManager.instance().shutdown();
    }

    public void createDatabaseIndices() {
        logger.info("Creating database indices");
        // The script is split on newline characters, so each statement in database_indexes.sql
        // must fit on one line.
        performDBScript("database_indexes.sql", "\n");
    }

    /**
     * Executes the statements of the given bundled database script, separated by the given delimiter.
     *
     * @param scriptName the script name
     * @param statementDelimiter the statement delimiter
     *
     * @return true if all statements could be executed
     */
    private boolean performDBScript(String scriptName, String statementDelimiter) {
        BufferedReader reader = null;
        DatabaseConnection connection = null;
        try {
            // The script is read from "dbscripts/" plus the name inside the "ch.miretec.ilp.book"
            // bundle. A missing resource or no connection ends in the outer catch and a false
            // result.
            String script = ILPBaseRegistry.instance().getResourceHelper().contentOfBundleResource("dbscripts/" + scriptName, "ch.miretec.ilp.book");
            logger.info("Performing script " + scriptName);
            reader = new BufferedReader(new StringReader(script));

            connection = ILPPersistenceManager.instance().getConnectionSource().getReadWriteConnection(null);
            // StringUtils.split treats the delimiter as a set of separator characters, merges
            // adjacent separators and drops empty tokens, so blank lines produce no statements.
            String[] statements = StringUtils.split(script, statementDelimiter);
            boolean successful = true;
            int executedStatements = 0;
            // Statements run one by one on the same connection and outside a transaction, so
            // statements that ran before a failure stay applied.
            for (int i = 0; i < statements.length; i++) {
                String statement = statements[i];
                try {
                    if (statement != null && statement.length() > 0) {
                        // executedStatements counts every non-empty statement that returned from
                        // executeRawStatement, whatever value it returned. successful becomes
                        // false only when an exception escapes that call.
                        executeRawStatement(connection, statement);
                        executedStatements++;
                    }
                } catch (Exception e) {
                    logger.info("Could not perform statement " + i + " in dbScript: " + scriptName + ", reason: " + e);
                    successful = false;
                }
            }

            // For example, 10 statements of which 2 throw gives "Partially successful executed 8
            // database statements. 2 failed".
            logger.info((successful ? "Successfully" : "Partially successful") + " executed " + executedStatements + " database statements. " + (successful ? "" : statements.length - executedStatements + " failed"));
            return successful;

        } catch (Exception e) {
            logger.warn("Could not perform dbScript: " + scriptName + ", reason: " + e);
            return false;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.warn("Could not close buffered stream");
                }
            }
            // The read-write connection goes back to the connection source on every exit path. A
            // failed release is only logged.
            if (connection != null) {
                try {
                    ILPPersistenceManager.instance().getConnectionSource().releaseConnection(connection);
                } catch (SQLException e) {
                    logger.warn("Could not release database connection");
                }
            }
        }
    }

    /**
     * Each ALTER adds one column. executeRawStatement treats "duplicate column name" as success,
     * so running these steps on a schema that already has the columns leaves it unchanged without
     * warnings.
     */
    private void preMigrateFromExistingDatabase(int databaseVersion) throws SQLException {
        try {
            DatabaseConnection connection = ILPPersistenceManager.instance().getConnectionSource().getReadWriteConnection(null);
            executeRawStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPQUESTION", "ZCORRECTIONTYPE"));
            executeRawStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPQUESTION", "ZCORRECTIONARGUMENT"));
            executeRawStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPPERMISSIONDEFINITION", "ZMD5"));
            logger.info("Finished premigrating to version 6.2.0");

            executeRawStatement(connection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPISSUEPRODUCT", "ZEDITION"));
            logger.info("Finished premigrating to version 6.2.1");
        } catch (SQLException e) {
            logger.error("Could not premigrate database schema: " + e.getMessage());
        }
    }

    /**
     * Executes a single raw statement. Already existing columns are not treated as failure.
     *
     * @param connection the connection
     * @param statement the statement
     *
     * @return true if the statement was executed or could be ignored
     */
    private boolean executeRawStatement(DatabaseConnection connection, String statement) {
        // A blank statement is reported as done without touching the connection.
        if (StringUtils.isBlank(statement)) {
            return true;
        }

        try {
            connection.executeStatement(statement, -1);
            return true;
        } catch (SQLException e) {
            // Both the exception's message and its direct cause's message are searched for
            // "duplicate column name", because the text may appear on either level. The
            // non-short-circuit | evaluates both operands, and both are null-guarded.
            boolean isDuplicateColumn = (e.getMessage() != null && e.getMessage().contains("duplicate column name"))
                    | (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("duplicate column name"));
            if (!isDuplicateColumn) {
                logger.warn("Could not execute statement: " + statement + ", reason: ", e);
                return false;
            }
            // For example, adding a column that already exists returns true with no warning. Any
            // other SQL error is logged and returns false instead of being thrown.
            return true;
        }
    }

    private void postMigrateFromExistingDatabase() {
        logger.info("Performing post migration steps");
    }

    private boolean assignPreviousDatabase(String databaseFilename, String databaseFilesPrefix, File databaseDirectory, int databaseVersion) {
        try {
            // Turns any exception from the lookup into a logged false, so callers only see whether
            // a previous file was connected.
            return connectPreviousDatabaseFileWithBasename_prefix_databaseDirectory(databaseFilename, databaseFilesPrefix, databaseDirectory, databaseVersion);
        } catch (Exception e) {
            logger.error("Could not connect to an existing database file", e);
            return false;
        }
    }

    private boolean connectPreviousDatabaseFileWithBasename_prefix_databaseDirectory(String databaseFilename, String databaseFilesPrefix, File databaseDirectory, int databaseVersion) throws Exception {
        // Scans the files directly in the directory that start with the prefix and skips the
        // current database name, ignoring case. If several match, the last one the file listing
        // returns wins; the listing is not sorted. For example, with files db_a and db_b and db_b
        // as the current name, db_a is connected.
        PrefixFileFilter prefixFilter = new PrefixFileFilter(databaseFilesPrefix);
        File previousDatabase = null;
        Iterator<File> fileIterator = FileUtils.iterateFiles(databaseDirectory, prefixFilter, null);
        while (fileIterator.hasNext()) {
            File file = fileIterator.next();
            if (file.getName().equalsIgnoreCase(databaseFilename)) {
                continue;
            }
            previousDatabase = file;
        }

        if (previousDatabase != null) {
            // The persistence manager is pointed at the previous file under its own name, using
            // the current schema version.
            ILPPersistenceManager.instance().configureInstance(databaseDirectory.getAbsolutePath(), previousDatabase.getName(), databaseVersion);
            logger.info("Assigned existing database: " + previousDatabase.getName());
            return true;
        }

        logger.info("No existing database found to assign");
        return false;
    }

    private boolean deleteOldDatabaseFiles(File databaseDirectory, String databaseFilesPrefix) {
        // Returns true when at least one matching file was found. deleteQuietly does not report
        // whether removal worked, so true means "matched", not "deleted".
        Iterator<File> fileIterator = FileUtils.iterateFiles(databaseDirectory, new PrefixFileFilter(databaseFilesPrefix), null);
        boolean deleted = false;
        while (fileIterator.hasNext()) {
            File file = fileIterator.next();
            FileUtils.deleteQuietly(file);
            logger.info("Removing previous database: " + file);
            deleted = true;
        }
        return deleted;
    }

    void postMigrateDatabaseData() {
        fixPermissionDefinitionsMd5();
    }

    protected void fixPermissionDefinitionsMd5() {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Loads every permission definition and computes an md5 only where none is
                        // stored. Existing values are kept, and a second run writes nothing. All
                        // updates commit or roll back together.
                        for (ILPPermissionDefinition permissionDefinition : ILPPersistenceManager.instance().getPermissionDefinitionDao().queryForAll()) {
                            if (permissionDefinition.getMd5() == null) {
                                permissionDefinition.updateMd5();
                                ILPPersistenceManager.instance().getPermissionDefinitionDao().update(permissionDefinition);
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Could not fix permissionDefinition md5 in database", e);
        }
    }

    public void initializeCloudServices() {
        try {
            // The last cloud sync date and the pending cloud action list file are cleared for
            // every cloud type, before the type check below.
            ILPCourseManager.instance().resetLastCloudSyncDate();
            FileHelper.removeFileAtPath(ILPBookRegistry.instance().getCloudService().pendingCloudActionListFilePath());

            // Only the CLOUD_SERVICE_AMAZONS3 type is set up and synchronized here. Other types
            // stop after the reset above.
            if (ILPBookSettingsHelper.instance().getCloudServiceType() == ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_AMAZONS3) {
                if (initializeCloud()) {
                    // A full synchronization of all courses starts only after initializeCloud
                    // reports a linked service.
                    ILPSynchronizer.instance().synchronizeAllCourses(false, true);
                } else {
                    logger.error("SetupCloudService failed.");
                }
            }
        } catch (Exception e) {
            logger.warn("Could not activate cloud, reason: ", e);
        }
    }

    public boolean initializeCloud() {
        ILPCloudService cloudService = ILPBookRegistry.instance().getCloudService();
        // The permission check comes before initialization. A user without cloud rights sees a
        // notice, and the service is never initialized.
        if (!ILPBookRegistry.instance().isAllowedToUseCloud()) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.cloud.user.notAllowed");
            return false;
        }

        cloudService.initializeCloudService();
        if (cloudService.isCloudServiceLinked()) {
            // The local synch folder is backed up with the current time before it is deleted.
            // Swapping these two calls would lose its contents.
            ILPCloudHelper.backupLocalSynchFolder(new Date());
            ILPCloudHelper.deleteLocalSynchFolder();
            return true;
        }
        return false;
    }

    private void installMissingMandantConfigs(Set<String> mandantIds) {
        try {
            // The iterator's remove drops fully installed mandants while walking the list, leaving
            // only those that still need install(). All installs share one try block, so a failing
            // install stops the rest.
            List<ILPMandant> mandants = ILPCourseManager.instance().fetchMandantsByMandantIds(new ArrayList<String>(mandantIds));
            Iterator<ILPMandant> mandantIterator = mandants.iterator();
            while (mandantIterator.hasNext()) {
                if (mandantIterator.next().isFullyInstalled()) {
                    mandantIterator.remove();
                }
            }

            if (mandants != null && !mandants.isEmpty()) {
                for (ILPMandant mandant : mandants) {
                    mandant.install();
                }
            }
        } catch (Exception e) {
            logger.error("Error occured while installing missing mandant configs.", e);
        }
    }

    public void initializeSharingAndSynchronizeGroups() {
        try {
            // With the cloud turned off in the profile, the sharing service is neither reset nor
            // initialized.
            if (!ILPProfileManager.instance().getCurrentProfile().isUseCloud()) {
                logger.info("Cloud is turned off, not initializing sharing. ");
                return;
            }

            // The sharing service is reset and initialized before the network check, so it exists
            // even offline. Only refreshing groups needs the network.
            ILPSharingService.reset();
            ILPSharingService.instance().initializeSharingService();

            if (!UIDevice.currentDevice().networkAvailable(false)) {
                logger.warn("No network. Sharing service initialized but could not refresh sharing.");
                return;
            }

            // Downloading groups and members is gated by the "ILPBase.config.sharing" config flag,
            // which defaults to false. The manager decides whether that download is a full
            // synchronization.
            if (ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", false)) {
                try {
                    boolean fullSynchRequired = ILPSharingManagerV2.instance().isFullSynchRequired();
                    ILPSharingManagerV2.instance().downloadAndImportExistingGroupsAndMembers(fullSynchRequired);
                } catch (Exception e) {
                    logger.error("Could not download existing member groups", e);
                }
            }
        } catch (Throwable t) {
            // Throwable is caught here, so errors, not just exceptions, from sharing setup are
            // logged instead of reaching the caller.
            logger.error("Could not initialize sharing service", t);
        }
    }

    /**
     * Asks the user for each loaded course having synchronized data whether to import or delete that data.
     */
    private void askAndImportSynchronizedDataForAllCourses() {
        ILPCourseManager courseManager = ILPCourseManager.instance();
        List<ILPCourseDef> courses;
        try {
            courses = courseManager.fetchAllCourses();
        } catch (PersistenceException e) {
            logger.error(String.format(Locale.ENGLISH, "Can't fetch all courses! Exception: %s", e.getMessage()));
            return;
        }

        for (ILPCourseDef courseDef : courses) {
            boolean hasSynchronizedData = ILPSynchronizer.instance().hasAnySynchronizedDataForCourse(courseDef);
            boolean hasTopicsLoaded = ILPBookHelper.hasCourseTopicsLoaded(courseDef);
            // The user is asked only for courses that have synchronized data and already have
            // topics loaded.
            if (hasSynchronizedData && hasTopicsLoaded) {
                String message = ILPBaseSettingsHelper.localizedStringWithArgList("message.import.synchronizedData.course", courseDef.getTitle());
                // Option order matters. Index 0 imports the data, index 1 backs it up and deletes
                // it, and any other result, including cancel, leaves it untouched.
                int selectedOption = ILPBaseRegistry.instance().getViewHelper().askOptionCode(courseDef.getTitle(), message, "label.synchronizedData.import", "label.synchronizedData.delete", "label.cancel");
                if (selectedOption == 0) {
                    ILPSynchronizer.instance().importSynchronizedDataForCourse_processFile(courseDef, false);
                } else if (selectedOption == 1) {
                    ILPSynchronizer.instance().backupAndDeleteAllSynchronizedDataForCourse(courseDef);
                }
            }
        }
    }

    /**
     * Fix first topic title.
     *
     * @param ePubReader the ePub reader
     */
    public void fixFirstTopicTitle(final ILPEPubReader ePubReader) {
        try {
            Integer order = new Integer(1);
            // Fetches the topic with order 1 in the reader's issue. With no such topic the method
            // returns without writing.
            ILPTopic firstTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(order, ePubReader.getIssueDef());

            if (firstTopic == null) {
                return;
            }

            // A topic without a title takes its issue's title and level 1. The update below
            // persists the topic whether or not it changed.
            if (firstTopic.getTitle() == null) {
                firstTopic.setTitle(firstTopic.getIssue().getTitle());
                firstTopic.setLevel(1);
            }

            ILPPersistenceManager.instance().getTopicDao().update(firstTopic);

        } catch (PersistenceException pe) {
            logger.error("Could not fetch Issue: " + ePubReader.getIssueDef().getIssueId() + " Exception: " + pe);

        } catch (SQLException e) {
            logger.warn("Could not fix first topic title: " + e, e);
        }
    }

    /**
     * Fix levels of topics without a title.
     *
     * @param ePubReader the ePub reader
     */
    public void fixLevelOfEmptyTitle(final ILPEPubReader ePubReader) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int lastTopicLevelBuffer = 0;
                        int updateCounter = 0;
                        ILPTopic lastTopic = null;
                        // Walks the issue's topics in collection order. A topic with a null or
                        // zero level, a blank title and an earlier anchor becomes a child of that
                        // anchor: its level is the anchor's plus one, it gets the anchor's access
                        // path, and its title is built from a running sibling counter. For
                        // example, after an anchor at level 2, two empty topics get level 3 and
                        // counters 1 and 2.
                        for (ILPTopic topic : ePubReader.getIssueDef().getTopics()) {
                            try {
                                // An empty topic that comes before any anchor fails this test and
                                // becomes the anchor itself.
                                if ((topic.getLevel() == null || topic.getLevel() == 0) && StringUtils.isBlank(topic.getTitle()) && lastTopic != null) {
                                    updateCounter++;
                                    topic.setLevel(lastTopic.getLevel() + 1);
                                    topic.setParent(lastTopic);
                                    lastTopicLevelBuffer += 1;
                                    topic.setTitle(lastTopic.buildTitleForSibling(lastTopicLevelBuffer));
                                    topic.setAccessPath(lastTopic.getAccessPath());
                                    ILPPersistenceManager.instance().getTopicDao().update(topic);

                                } else {
                                    lastTopic = topic;
                                    // Any topic that is not filled becomes the new anchor and
                                    // restarts the sibling counter at zero.
                                    lastTopicLevelBuffer = 0;
                                }

                            } catch (SQLException e) {
                                logger.error("Could not update level on topic: " + topic.getTitle() + ". " + e.getLocalizedMessage());
                            }
                        }

                        logger.debug(String.format(Locale.ENGLISH, "Updated %d empty topics for issue %s", updateCounter, ePubReader.getIssueDef().getIssueId()));
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Could not fixLevelOfEmptyTitle: " + e, e);
        }
    }

    /**
     * Tag topics having the preface marker as preface topics and remove the marker.
     *
     * @param epubReader
     */
    public void organizePrefaceTopics(final ILPEPubReader epubReader) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        List<ILPTopic> topicsList = null;

                        try {
                            // Topics are chosen by the preface marker appearing anywhere in their
                            // title.
                            topicsList = selectTopicsHavingMarker_issue(ILPBookTypes.TOPIC_MARKER_PREFACE, epubReader.getIssueDef());
                        } catch (PersistenceException pe) {
                            logger.error(String.format(Locale.ENGLISH, "Can't selectTopicsHavingMarker ILPBookType: %s , Issue: %s, Exception: %s", ILPBookTypes.TOPIC_MARKER_PREFACE, epubReader.getIssueDef().getIssueId(), pe));
                        }

                        int updatedTopics = 0;
                        for (ILPTopic topic : topicsList) {
                            try {
                                // The counter increases before the update, so it counts topics
                                // attempted, including ones whose update fails.
                                updatedTopics += 1;
                                topic.setTag(ILPBookTypes.TOPIC_PREFACE_TAG);
                                // removeMarker_inTopic already writes the resource and the topic.
                                // The update that follows writes the topic again, with the tag set
                                // before the marker was removed.
                                removeMarker_inTopic(ILPBookTypes.TOPIC_MARKER_PREFACE, topic);
                                ILPPersistenceManager.instance().getTopicDao().update(topic);
                            } catch (SQLException e) {
                                logger.error("Could not update level on topic: " + topic.getTitle() + ". " + e.getLocalizedMessage());
                            }
                        }

                        logger.debug(String.format(Locale.ENGLISH, "Updated %d topics from topics having marker for issue %s", updatedTopics, epubReader.getIssueDef().getIssueId()));
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Cannot do the Transaction while organizePrefaceTopics: " + e, e);
        }
    }

    /**
     * Select topics having the specified string in their title.
     *
     * @param marker the marker
     * @param issueDef the issue def
     *
     * @return the list< ILP topic>
     *
     * @throws PersistenceException the persistence exception
     */
    private List<ILPTopic> selectTopicsHavingMarker_issue(String marker, ILPIssueDef issueDef) throws PersistenceException {

        // Delegates to the course manager's title-contains query, limited to the given issue.
        List<ILPTopic> list = ILPCourseManager.instance().fetchTopicsContainingInTitle_issue(marker, issueDef);
        return list;
    }

    /**
     * Remove marker_in topic.
     *
     * @param marker the marker
     * @param topic the topic
     */
    private void removeMarker_inTopic(String marker, ILPTopic topic) throws SQLException {
        ILPResource resource;
        try {
            resource = topic.getResource();

            // A resource with no data ends the method before anything changes, so the marker stays
            // in the title as well.
            if (resource.getData() == null) {
                return;
            }

            // The marker is removed from the title, from the UTF-8 decoded HTML and, if present,
            // from the plain text. For example, a title "[M] Intro" with marker "[M]" becomes
            // "Intro" after trimAll.
            topic.setTitle(StringHelper.trimAll(topic.getTitle().replace(marker, "")));
            String resourceString = new String(resource.getData(), Charset.forName("UTF-8"));
            resourceString = resourceString.replace(marker, "");
            resource.setDataString(resourceString);

            String plainDataString = resource.getPlainDataString();
            if (plainDataString != null) {
                plainDataString = plainDataString.replace(marker, "");
                resource.setPlainDataString(plainDataString);
            }

            // The resource is saved before the topic. Every exception, including a null title, is
            // caught below, so failures show up only in the log and never reach the caller's
            // SQLException handling.
            ILPPersistenceManager.instance().getResourceDao().update(resource);
            ILPPersistenceManager.instance().getTopicDao().update(topic);
        } catch (Exception e) {
            logger.error("Could not remove marker: " + marker + " on topic: " + topic, e);
        }
    }

    /**
     * Organize no accesspath topics.
     *
     * @param epubReader the ePub reader
     */
    public void organizeNoAccesspathTopics(final ILPEPubReader epubReader) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {

                        List<ILPTopic> topicsList = null;
                        try {
                            topicsList = selectTopicsHavingMarker_issue(ILPBookTypes.TOPIC_MARKER_NO_ACCESSPATH, epubReader.getIssueDef());
                        } catch (PersistenceException pe) {
                            logger.error(String.format(Locale.ENGLISH, "Can't selectTopicsHavingMarker, Marker: %s , Issue: %s , Exception: %s", ILPBookTypes.TOPIC_MARKER_NO_ACCESSPATH, epubReader.getIssueDef().getIssueId(), pe.getMessage()));
                        }

                        for (ILPTopic topic : topicsList) {

                            try {
                                // The access path becomes an empty string, not null, before the
                                // marker is removed.
                                topic.setAccessPath("");
                                removeMarker_inTopic(ILPBookTypes.TOPIC_MARKER_NO_ACCESSPATH, topic);
                                ILPPersistenceManager.instance().getTopicDao().update(topic);
                            } catch (SQLException e) {
                                logger.error("Could not update level on topic: " + topic.getTitle() + ". " + e.getLocalizedMessage());
                            }
                        }

                        return null;
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Could not organizeAccesspath: " + e, e);
        }

    }

    /**
     * Organize level of topics matching with pattern (marker) on issue.
     *
     * @param epubReader the epub reader
     */
    public void organizeLevelTopics(final ILPEPubReader epubReader) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        List<ILPTopic> topicsList = null;

                        try {
                            topicsList = selectTopicsHavingMarker_issue(ILPBookTypes.TOPIC_MARKER_LEVEL_4, epubReader.getIssueDef());
                        } catch (PersistenceException pe) {
                            logger.error(String.format(Locale.ENGLISH, "Can't selectTopicsHavingMarker, Marker: %s , Issue: %s, Exception: %s", ILPBookTypes.TOPIC_MARKER_LEVEL_4, epubReader.getIssueDef().getIssueId(), pe.getMessage()));
                        }

                        int updatedTopics = 0;

                        for (ILPTopic topic : topicsList) {
                            updatedTopics += 1;

                            try {
                                // Level 4 reaches the database only through the topic update
                                // inside removeMarker_inTopic. That update is skipped when the
                                // resource has no data.
                                topic.setLevel(4);
                                removeMarker_inTopic(ILPBookTypes.TOPIC_MARKER_LEVEL_4, topic);
                            } catch (SQLException e) {
                                logger.error("Could not update level on topic: " + topic.getTitle() + ". " + e, e);
                            }
                        }
                        logger.debug(String.format(Locale.ENGLISH, "Updated %d topic levels of Issue %s", updatedTopics, epubReader.getIssueDef().getIssueId()));
                        return null;
                    }
                });
            }

        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Could not OrganizeLevelTopics in Issue %s . Error: ", epubReader.getIssueDef().getIssueId()), e);
        }
    }

    /**
     * Organize subtopics not showing up in TOC.
     *
     * @param ePubReader the epub reader
     */
    public void organizeHiddenTopics(final ILPEPubReader ePubReader) {

        // Both settings come from the reader's issue properties. Their defaults mean "off", so a
        // book that sets neither returns before any transaction is opened.
        final boolean hideDuplicateTopicNames = ePubReader.getIssueDef().propertyBooleanWithName_defaultValue("tocHideDuplicateTopicNames", false);
        final int hideTopicsBelowLevel = ePubReader.getIssueDef().propertyIntWithName_defaultValue("tocHideTopicsBelowLevel", Integer.MAX_VALUE);

        if (!hideDuplicateTopicNames && hideTopicsBelowLevel == Integer.MAX_VALUE) {
            return;
        }

        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Runs over all imported issues, including ones split off by
                        // organizeNewPart, not only the reader's own issue.
                        for (ILPIssueDef issueDef : ePubReader.getImportedIssues()) {

                            int updateCounter = 0;
                            ILPTopic lastTopic = null;
                            for (ILPTopic topic : ILPCourseManager.instance().fetchAllTopicsOfIssue(issueDef)) {
                                // A topic deeper than hideTopicsBelowLevel is always hidden and
                                // never becomes the reference topic. For example, with a threshold
                                // of 2, every level-3 topic is hidden.
                                if (!(topic.getLevel() > hideTopicsBelowLevel)) {

                                    // Within the allowed levels, a topic derived from the last
                                    // kept topic is hidden when duplicate hiding is on. Any other
                                    // topic becomes the new reference for the following topics.
                                    if (hideDuplicateTopicNames
                                            && lastTopic != null
                                            && lastTopic.isDerivedTopic(topic)) {

                                        updateCounter++;
                                        topic.setHidden(true);
                                        ILPPersistenceManager.instance().getTopicDao().update(topic);
                                    } else {
                                        lastTopic = topic;
                                    }

                                } else {

                                    updateCounter++;
                                    topic.setHidden(true);
                                    ILPPersistenceManager.instance().getTopicDao().update(topic);
                                }
                            }

                            logger.debug(String.format(Locale.ENGLISH, "Made %d topics hidden in toc for issue %s", updateCounter, issueDef.getIssueId()));
                        }
                        return null;
                    }
                });
            }

        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Could not organizeHiddenTopics in issue %s . Error: ", ePubReader.getIssueDef().getIssueId()), e);
        } finally {
            // Clearing the topic DAO's object cache makes later queries build fresh topic objects
            // from the database instead of returning cached instances.
            ILPPersistenceManager.instance().getTopicDao().clearObjectCache();
        }
    }

    /**
     * Organize new part.
     *
     * @param epubReader the epub reader
     */
    public void organizeNewPart(final ILPEPubReader epubReader) {

        try {
            // Start with an empty topic cache
            ILPPersistenceManager.instance().getTopicDao().clearObjectCache();

            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        ILPIssueDef currentIssue = epubReader.getIssueDef();
                        ILPCourseDef courseDef = currentIssue.getCourse();
                        // The level forced onto a topic that starts a split issue defaults to 1.
                        int tocContentProviderTopLevel = currentIssue.getCourse().propertyIntWithName_defaultValue("tocContentProviderTopLevel", 1);
                        // The split expression is compiled once, and only when non-blank. A split
                        // level of 0 disables splitting by level.
                        String issueSplitExpression = courseDef.propertyStringWithName_defaultValue("issueSplitExpression", null);
                        Pattern issueSplitExpressionRegEx = null;
                        if (StringUtils.isNotBlank(issueSplitExpression)) {
                            issueSplitExpressionRegEx = Pattern.compile(issueSplitExpression);
                        }
                        int issueSplitTopicLevel = courseDef.propertyIntWithName_defaultValue("issueSplitLevel", 0);


                        try {

                            // All topics of the issue are loaded in ascending ZORDER before the
                            // issue's in-memory collections are detached.
                            List<ILPTopic> allTopics = ILPCourseManager.instance().fetchTopicsFromIssue_sortKey(currentIssue, "ZORDER", 0l);

                            // remove all existing topics and resources from memory
                            currentIssue.setTopics(null);
                            currentIssue.setResources(null);

                            ILPIssueDef targetIssue = currentIssue;
                            boolean foundNewIssue = false;

                            for (ILPTopic topic : allTopics) {
                                // Each topic and its resource are reloaded from the database
                                // before they are inspected or moved.
                                ILPPersistenceManager.instance().refreshTopic(topic);
                                ILPPersistenceManager.instance().refreshResource(topic.getResource());

                                ILPResource resource = topic.getResource();

                                boolean isNewIssue = false;
                                // Four independent triggers can start a new issue: a title that
                                // starts with the part marker, an automatic split, a match of the
                                // split expression, and a topic at the split level.
                                if (topic.getTitle() != null && topic.getTitle().startsWith(ILPBookTypes.TOPIC_MARKER_PART)) {
                                    isNewIssue = true;
                                }

                                if (courseDef.propertyBooleanWithName_defaultValue("issueAutoSplit", false)) {
                                    // With issueAutoSplit on, the topic starts a new issue when
                                    // the next expected issue exists and its title equals the
                                    // topic's full title, ignoring case and whitespace.
                                    String expectedIssueId = incrementIssueId(targetIssue);
                                    ILPIssueDef issue = ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(expectedIssueId, currentIssue.getReference(), courseDef.getCourseId(), courseDef.getReference());
                                    if (issue != null && StringHelper.isEqualIgnoreCaseAndWhitespace_with(issue.getTitle(), topic.getFullTitle())) {
                                        isNewIssue = true;
                                    }
                                }

                                // The expression must match the whole full title. It is tested
                                // only when no earlier trigger fired.
                                if (StringUtils.isNotBlank(issueSplitExpression) && topic.getTitle() != null && !isNewIssue) {
                                    Matcher matcher = issueSplitExpressionRegEx.matcher(topic.getFullTitle());
                                    isNewIssue = matcher.matches();
                                }

                                if (issueSplitTopicLevel > 0 && topic.getLevel() != null && topic.getLevel() == issueSplitTopicLevel) {
                                    isNewIssue = true;
                                }

                                if (isNewIssue) {
                                    foundNewIssue = true;

                                    // The part marker is removed from any topic that starts a new
                                    // issue, whichever trigger fired.
                                    removeMarker_inTopic(ILPBookTypes.TOPIC_MARKER_PART, topic);

                                    // a part starting with the first topic stays in the current issue
                                    int newOrder = 0;
                                    if (!topic.getOrder().equals(1)) {
                                        // find a proper target
                                        if (targetIssue != null) {
                                            // Each split moves to the next consecutive issue id
                                            // after the current target. For example, target
                                            // "ABC01" leads to "ABC02", and newOrder becomes the
                                            // target's order plus one.
                                            String expectedIssueId = incrementIssueId(targetIssue);
                                            newOrder = targetIssue.getOrder() + 1;
                                            ILPIssueDef nextTargetIssue = ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(expectedIssueId, currentIssue.getReference(), courseDef.getCourseId(), courseDef.getReference());
                                            // When the expected issue is missing, continue skips
                                            // the move block below. This topic stays in its
                                            // original issue, and targetIssue keeps pointing at
                                            // the previous target for the topics that follow.
                                            if (nextTargetIssue == null) {
                                                logger.error("No issue predefined to split the ebook into. Expected next issueId: " + expectedIssueId + " .Configuration error on PROS! Continuing without moving topic");
                                                foundNewIssue = true;
                                                continue;
                                            }
                                            targetIssue = nextTargetIssue;
                                        }
                                        // The target joins the reader's imported-issue list, so
                                        // later organize steps and the duplicate cleanup below
                                        // also process it.
                                        epubReader.getImportedIssues().add(targetIssue);
                                        if (StringUtils.isBlank(targetIssue.getTitle())) {
                                            targetIssue.setTitle(topic.getFullTitle());
                                        }

                                        // assign information of old issue that most likely is correct
                                        targetIssue.setLastUpdate(currentIssue.getLastUpdate());

                                        // update missing values on targetIssue
                                        targetIssue.setLastSync((DateTime) null);
                                        // The split issue is renumbered, marked as not available
                                        // for download and gets a recomputed md5 on its eProduct
                                        // before being saved.
                                        targetIssue.setOrder(newOrder);
                                        targetIssue.setAvailableForDownload(false);
                                        targetIssue.getEProduct().updateMd5();
                                        ILPPersistenceManager.instance().getIssueDefDao().update(targetIssue);

                                        // brand topic as base of issue

                                        topic.setParent(null);
                                        // The topic that starts a split issue becomes a root
                                        // topic, and its level is forced to the course's top
                                        // level, with a warning.
                                        if (topic.getLevel() != tocContentProviderTopLevel)   {
                                            logger.warn("Topic: " + topic.getTitle() + " for new issue: " + topic.getIssue().getTitle() + " does not have a correct topLevel. Is: " + topic.getLevel() + ", should be: " + tocContentProviderTopLevel + ". Adjusted");
                                            topic.setLevel(tocContentProviderTopLevel);
                                        }
                                    }
                                }

                                // Once targetIssue differs from the original issue, every
                                // following topic moves with its resource until the next split.
                                // For example, with ten topics and part markers at orders 4 and 8
                                // in "ABC01", topics 1–3 stay, 4–7 move to "ABC02", and 8–10 move
                                // to "ABC03".
                                if (targetIssue != currentIssue) {
                                    topic.setIssue(targetIssue);
                                    ILPPersistenceManager.instance().getTopicDao().update(topic);

                                    resource.setIssue(targetIssue);
                                    resource.setTopic(topic);
                                    ILPPersistenceManager.instance().getResourceDao().update(resource);

                                }
                            }

                            // Reset associated lazy/refresh collections from currentIssue which are needed afterwards from course
                            courseDef.refreshIssuesCollection();

                            // The original issue's collections are reloaded and then detached
                            // again, so no stale in-memory list survives the move.
                            currentIssue.getTopics().refreshCollection();
                            currentIssue.getResources().refreshCollection();
                            // detach internal locally fetched collections again
                            currentIssue.setTopics(null);
                            currentIssue.setResources(null);

                            // Duplicate resources are cleaned in every imported issue, but only
                            // when at least one split happened.
                            if (foundNewIssue) {
                                logger.info("Fixing duplicate resources");
                                for (ILPIssueDef issue : epubReader.getImportedIssues()) {
                                    ILPCourseManager.instance().cleanDuplicateResources(issue);
                                }
                                logger.info("Finished organizePart");
                            }

                        } catch (Exception e) {
                            logger.error(String.format(Locale.ENGLISH, "Could not organizeNewPart with Issue: %s , Exception: %s", currentIssue, e.getMessage()), e);
                        }

                        return null;
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Could not Organize new Part. Message: " + e, e);
        } finally {
            // The cache is cleared again at the end, so callers never read topic objects cached
            // before the move.
            ILPPersistenceManager.instance().getTopicDao().clearObjectCache();
        }
    }

    /**
     * Organize tags.
     *
     * @param epubReader the epub reader
     */
    public void organizeTags(final ILPEPubReader epubReader) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (ILPIssueDef issue : epubReader.getImportedIssues()) {
                            try {
                                // First part -> sets the Tag of an issue if there is a expression.
                                String issueTagExpression = issue.propertyStringWithName_defaultValue("issueTagExpression", null);
                                String topicTagExpression = issue.propertyStringWithName_defaultValue("topicTagExpression", null);
                                // An issue with neither expression is skipped. A blank but
                                // non-null expression passes this check, but the isNotBlank tests
                                // below then do nothing.
                                if (topicTagExpression == null && issueTagExpression == null) {
                                    continue;
                                }

                                Matcher m;
                                if (StringUtils.isNotBlank(issueTagExpression)) {
                                    Pattern p = Pattern.compile(issueTagExpression);
                                    // The issue expression must match the whole issue title, and
                                    // its first group, trimmed, becomes the issue tag. For
                                    // example, "Band (\\d+).*" on "Band 3 Physik" gives "3". An
                                    // expression without a group throws, and the catch below skips
                                    // the rest of that issue.
                                    m = p.matcher(issue.getTitle());
                                    if (m.matches()) {
                                        issue.setTag(m.group(1).trim());
                                        ILPPersistenceManager.instance().getIssueDefDao().update(issue);
                                    }
                                }

                                // Second part -> sets the tag of every topic whose title matches the expression.
                                if (StringUtils.isNotBlank(topicTagExpression)) {
                                    Pattern p = Pattern.compile(topicTagExpression);

                                    int updatedTopics = 0;
                                    int updatedTags = 0;
                                    // Every topic is counted in updatedTopics, and only matches in
                                    // updatedTags. A topic tag takes group 1 untrimmed. A null
                                    // topic title throws and ends processing for that issue.
                                    for (ILPTopic topic : issue.getTopics()) {
                                        updatedTopics++;

                                        m = p.matcher(topic.getTitle());

                                        if (m.matches()) {
                                            topic.setTag(m.group(1));
                                            ILPPersistenceManager.instance().getTopicDao().update(topic);
                                            updatedTags++;
                                        }
                                    }

                                    logger.info(String.format(Locale.ENGLISH, "Updated %d tags in %d topics", updatedTags, updatedTopics));
                                }
                            } catch (Exception e) {
                                logger.error("Could not organize tag expression for issue: " + issue, e);
                            }
                        }

                        return null;
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Could not Organize tag expressions.", e);
        }
    }

    private String incrementIssueId(ILPIssueDef previousIssue) {
        String courseId = previousIssue.getCourse().getCourseId();
        // The course id prefix is stripped from the issue id, and the remainder is parsed,
        // incremented and padded to two digits. For example, course "ABC" and issue "ABC09" give
        // "ABC10", and "ABC99" gives "ABC100". A non-numeric remainder throws
        // NumberFormatException to the caller.
        int counter = Integer.parseInt(StringHelper.extractTrailingString_after(previousIssue.getIssueId(), courseId)) + 1;
        String newIssueId = String.format(Locale.ENGLISH, "%s%02d", courseId, counter);
        return newIssueId;
    }

    /**
     * Organize page navigation.
     *
     * @param epubReader the epub reader
     */
    public void organizePageNavigation(final ILPEPubReader epubReader) {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        logger.debug("Organizing pageNavigation");

                        // Nothing changes unless the reader asks for page navigation.
                        boolean organizePageNavigation = epubReader.isAddPageNavigation();
                        int updatedTopics = 0;
                        if (organizePageNavigation) {
                            for (ILPIssueDef issueDef : epubReader.getImportedIssues()) {
                                // The counter increases once per issue, so the logged number is
                                // the count of issues processed.
                                updatedTopics++;

                                // Insert/Replace the Pagenavigation Table.
                                organizePageNavigationOfIssue(issueDef, false);
                            }
                        }

                        logger.debug(String.format(Locale.ENGLISH, "Organized %d topics for pageNavigation", updatedTopics));

                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            logger.error("Could not save the organized pages! ", e);
        }
    }

    /**
     * Organize page navigation of issue.
     *
     * @param issueDef the issue def
     * @param doReplaceTable should replace the existing navigationTable in the Resource
     */
    private void organizePageNavigationOfIssue(ILPIssueDef issueDef, boolean doReplaceTable) {
        // A null issue or a null topic collection leaves everything unchanged. The closeable
        // iterator is closed in finally even when a topic fails.
        if ( (issueDef != null) && (issueDef.getTopics() != null) ) {
            CloseableIterator<ILPTopic> topicIterator = issueDef.getTopics().closeableIterator();

            try {
                while (topicIterator.hasNext()) {
                    ILPTopic topic = topicIterator.next();
                    // Alias topics get no navigation.
                    if (topic.isAliasTopic()) {
                        continue;
                    }

                    try {
                        // Insert/Replace the Pagenavigation Table.
                        String resourceString = extendedPageStringForTopic_reader(topic, doReplaceTable);

                        ILPResource resource = topic.getResource();

                        if (resource != null) {
                            if (resourceString != null) {
                                resource.setDataString(resourceString);
                            }
                        }

                        // The resource is saved even when the extended HTML is null, in which case
                        // its data stays as it was. Throwable is caught per topic, so one failure
                        // does not stop the others.
                        ILPPersistenceManager.instance().getResourceDao().update(resource);
                    } catch (Throwable t) {
                        logger.error("Could not organizePageNavigation on topic: " + topic.getTitle() + ". " + t, t);
                    }
                }
            } finally {
                if (topicIterator != null) {
                    topicIterator.closeQuietly();
                }
            }
        }
    }

    /**
     * Extended page string for topic_reader.
     *
     * @param topic
     * @param doReplaceTable should replace the existing navigationTable in the Resource
     *
     * @return the extended page html, or null if the topic has no data
     */
    private String extendedPageStringForTopic_reader(ILPTopic topic, boolean doReplaceTable) {

        ILPCourseManager courseManager = ILPCourseManager.instance();

        boolean isFixedLayout = topic.getIssue().getCourse().isFixedLayout();
        ILPTopic previousTopic;
        ILPTopic nextTopic = null;
        String nextTopicPrefix;
        String nextTopicTitle = "";
        String previousTopicPrefix;
        String previousTopicTitle;
        String previousHrefString;
        String nextHrefString = "style='visibility: hidden;'";

        ILPResource resource = topic.getResource();
        // A topic without a resource or without data gets no page string, and its resource is left
        // unchanged.
        if (resource == null || resource.getData() == null) {
            logger.warn("topic has no data: " + topic);
            return null;
        }

        String resourceString = new String(resource.getData(), Charset.forName("UTF-8"));
        String plainResourceString = resource.getPlainDataString();

        // Remove </body> and </html>
        resourceString = resourceString.replace("</body>", "");
        resourceString = resourceString.replace("</html>", "");
        StringBuffer pageStringBuffer = new StringBuffer(resourceString.length() + 200);
        pageStringBuffer.append(resourceString);

        // We remove all special whitespaces to be able to compare stripped strings (Remove special whitespaces, remove regular spaces)
        String strippedArticleString = StringHelper.pruneSpecialCharacters(plainResourceString).replace(" ", "");
        String strippedTopicString = StringHelper.pruneSpecialCharacters(topic.getTitle() != null ? topic.getTitle() : "").replace(" ", "");

        boolean showLabelAccessPath = topic.getIssue().getCourse().propertyBooleanWithName_defaultValue("tocShowLabelAccessPath", false);
        // The access path is prefixed to the title for comparison only when the course enables
        // tocShowLabelAccessPath.
        String accessPath = (topic.getAccessPath() != null && showLabelAccessPath) ? topic.getAccessPath() : "";
        String strippedFullTopicString = String.format(Locale.ENGLISH, "%s%s", accessPath, strippedTopicString);

        // A mini TOC is added only for topics at level 1 or 2 whose plain text is little more than
        // their title. For example, title "Kapitel 1" and plain text "Kapitel 1 Intro" strip to
        // "Kapitel1" (8 characters) and "Kapitel1Intro" (13 characters). The text starts with the
        // title and 13 < 18, so the mini TOC is added. A title at the end of the text is allowed
        // 40 extra characters.
        if (topic.getLevel() != null && (topic.getLevel() <=  2)
                && ( (strippedArticleString.startsWith(strippedTopicString) && strippedArticleString.length() < strippedTopicString.length() + 10)
                || (strippedFullTopicString.startsWith(strippedArticleString) && strippedArticleString.length() < strippedFullTopicString.length() + 10)
                || (strippedArticleString.endsWith(strippedTopicString) && strippedArticleString.length() < strippedTopicString.length() + 40) // Need higher buffer space for topics having a label inside
        )) {

            String miniToc = buildMiniTocForTopic_context_showAccessPath(topic, showLabelAccessPath);
            // Fixed-layout pages fill an empty navigationMiniToc placeholder div and get nothing
            // if it is absent. Other pages append the mini TOC only if the same markup is not
            // already present, so repeated runs do not duplicate it.
            if (isFixedLayout) {
                String newHTML = pageStringBuffer.toString().replace("<div class=\"navigationMiniToc\"></div>", miniToc);
                pageStringBuffer.setLength(0);
                pageStringBuffer.append(newHTML);
            }
            else {
                if (!pageStringBuffer.toString().contains(miniToc)) {
                    pageStringBuffer.append(miniToc);
                }
            }
        }

        int topicOrder = topic.getOrder();
        previousTopic = null;
        try {
            // The neighbours are the topics with order minus one and order plus one in the same
            // issue. If the lookup fails, both stay null and their links are rendered hidden.
            previousTopic = courseManager.fetchFirstTopicWithOrder_issue(new Integer(topicOrder - 1), topic.getIssue());
            nextTopic = courseManager.fetchFirstTopicWithOrder_issue(new Integer(topicOrder + 1), topic.getIssue());
        } catch (PersistenceException pe) {
            logger.error(String.format(Locale.ENGLISH, "Can't fetchTopicWithOrder. Exception: %s", pe.getMessage()));
        }

        // The localized template receives four %s values in order: previous href, previous title,
        // next href, next title. A missing neighbour gets a hidden style attribute instead of an
        // href.
        String pageNavigationTableString = LocalizedString.getInstance().lookup("html.pageNavigation");

        if (previousTopic != null) {
            ILPPersistenceManager.instance().refreshTopic(previousTopic);
            previousHrefString = String.format("href='%s'", ILPBookSettingsHelper.instance().localhostPKUrlForTopic(previousTopic));
            previousTopicPrefix = previousTopic == null || previousTopic.getAccessPath() == null || !showLabelAccessPath ? "" : previousTopic.getAccessPath();
            previousTopicTitle = previousTopic == null || previousTopic.getTitle() == null ? "" : previousTopic.getTitle();
            // The title is the access-path prefix, a space and the topic title, XML-encoded.
            // Without a prefix it starts with a single space.
            previousTopicTitle = StringHelper.stringByEncodingXMLEntitites(String.format(Locale.ENGLISH, "%s %s", previousTopicPrefix, previousTopicTitle));

        } else {
            previousHrefString = "style='visibility: hidden;'";
            previousTopicTitle = "";
        }

        if (nextTopic != null) {
            nextHrefString = String.format("href='%s'", ILPBookSettingsHelper.instance().localhostPKUrlForTopic(nextTopic));
            nextTopicPrefix = nextTopic.getAccessPath() == null || !showLabelAccessPath ? "" : nextTopic.getAccessPath();
            nextTopicTitle = nextTopic.getTitle() == null ? "" : nextTopic.getTitle();

            nextTopicTitle = StringHelper.stringByEncodingXMLEntitites(String.format(Locale.ENGLISH, "%s %s", nextTopicPrefix, nextTopicTitle));
        }

        pageNavigationTableString = String.format(Locale.ENGLISH, pageNavigationTableString, previousHrefString, previousTopicTitle, nextHrefString, nextTopicTitle);
        // Without replacement, fixed-layout pages fill the navigationLink placeholder when the
        // original HTML has one. Other pages append the table unless an identical one is already
        // present.
        if (!doReplaceTable) {
            if (isFixedLayout && resourceString.contains("<div class=\"navigationLink\"></div>")) {
                try {
                    String newHTML = pageStringBuffer.toString().replace("<div class=\"navigationLink\"></div>", pageNavigationTableString);
                    pageStringBuffer.setLength(0);
                    pageStringBuffer.append(newHTML);
                } catch (Throwable t) {
                    logger.error("Could not replace navigationLink of topic " + topic, t);
                }
            } else {
                if (!pageStringBuffer.toString().contains(pageNavigationTableString)) {
                    pageStringBuffer.append(pageNavigationTableString);
                }
            }
        } else {
            // With replacement, each existing pageNavigationTable div is swapped for the new
            // table. The non-greedy pattern ends at the first closing div, so the old table must
            // not contain nested divs. Without such a div nothing is added.
            if (resourceString.contains("<div class='pageNavigationTable'>")) {
                String newHTML = pageStringBuffer.toString().replaceAll("<div class='pageNavigationTable'>[\\s\\S]*?</div>", pageNavigationTableString);
                pageStringBuffer.setLength(0);
                pageStringBuffer.append(newHTML);
            }
        }

        // Both closing tags were removed above, so the page ends with exactly one body/html pair
        // after the appended navigation.
        pageStringBuffer.append("</body>\n</html>");
        String newResourceString = pageStringBuffer.toString();
        return newResourceString;
    }

    /**
     * Builds the html string with related subtopic links for the given topic.
     *
     * @param topic the topic
     *
     * @return the mini toc for the given topic
     */
    private String buildMiniTocForTopic_context_showAccessPath(ILPTopic topic, boolean showLabelAccessPath) {
        StringBuffer bufferString = new StringBuffer(100);
        StringBuffer tocStringBuffer = new StringBuffer(100);

        // Add the Container so we can style it from the outside
        bufferString.append("<div class='pageNavigation-toc-container'>");

        String tocStringFormat = LocalizedString.getInstance().lookup("html.tocNavigation");

        try {
            // Only generate the MiniToc if there is a translation for it
            if (!tocStringFormat.equals("html.tocNavigation")) {
                // Walks the following topics by order while they are deeper than the given topic,
                // and lists only direct children. For example, for a level-1 topic with order 5
                // followed by levels 2, 3, 2 and 1, entries are made for orders 6 and 8, and the
                // walk stops at order 9.
                ILPTopic currentTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(new Integer(topic.getOrder() + 1), topic.getIssue());
                while (currentTopic != null && currentTopic.getLevel() != null && currentTopic.getLevel() > topic.getLevel()) {
                    if (currentTopic.getLevel() == topic.getLevel() + 1) {
                        StringBuffer prefix = new StringBuffer(2 * 3);
                        // Three spaces per level of the child are prepended before encoding; a
                        // level-2 child gets six.
                        for (int i = 0; i < currentTopic.getLevel(); ++i) {
                            prefix.append("   ");
                        }
                        String topicPrefix = currentTopic.getAccessPath() == null || !showLabelAccessPath ? "" : currentTopic.getAccessPath();
                        Object[] args = {
                            ILPBookSettingsHelper.instance().localhostUrlForTopic(currentTopic),
                            StringHelper.stringByEncodingXMLEntitites(prefix.append(topicPrefix + " " + currentTopic.getTitle()).toString())
                        };
                        tocStringBuffer.append(String.format(Locale.ENGLISH, tocStringFormat, args));
                    }

                    // next subtopic (next order)
                    currentTopic = ILPCourseManager.instance().fetchFirstTopicWithOrder_issue(new Integer(currentTopic.getOrder() + 1), topic.getIssue());
                }

                bufferString.append(tocStringBuffer);
                bufferString.append("<br/>");
            }
        } catch (Exception e) {
            logger.error("Could not build miniToc for topic: " + topic, e);
        }
        bufferString.append("</div>");
        return bufferString.toString();
    }

    public String navigationLinksHtmlForExercise(ILPExercise current, ILPExercise previous, ILPExercise next) {
        // The localized navigation template is wrapped in an exerciseNavigation div and filled
        // with the same four values as the topic navigation.
        String pageNavigationTableFormat = String.format("<div class='exerciseNavigation noAnnotationInside'>%s</div>", LocalizedString.getInstance().lookup("html.pageNavigation"));

        String previousHrefString;
        String nextHrefString = "style='visibility: hidden;'";
        String previousExerciseTitle;
        String nextExerciseTitle = "";

        // The exercise id is shown before the title unless the course turns tocShowLabelExerciseId
        // off.
        boolean showLabelExerciseId = current.getIssue().getCourse().propertyBooleanWithName_defaultValue("tocShowLabelExerciseId", true);

        if (previous != null) {
            previousHrefString = buildExerciseNavigationLink(String.format(Locale.ENGLISH, "http://localhost/exercises/type/%s/exerciseReferences/%s", previous.getGroup(), previous.getReference()));
            // A book property label replaces the generated title when one is set. unescapeHtml4
            // returns null for null, so a missing property keeps the fallback, and the chosen text
            // is XML-encoded afterwards.
            String previousExerciseNavigationLabel = current.getIssue().bookPropertyStringForKey_defaultValue("ILPView.exercise.pageNavigation.previous", null);
            previousExerciseNavigationLabel = StringEscapeUtils.unescapeHtml4(previousExerciseNavigationLabel);

            if (previousExerciseNavigationLabel == null) {
                if (showLabelExerciseId)    {
                    // For example, exercise id "1.2" with title "Vectors" gives "1.2 Vectors". A
                    // missing id leaves a leading space.
                    previousExerciseTitle = String.format(Locale.ENGLISH, "%s %s", previous != null && previous.getExerciseId() != null ? previous.getExerciseId() : "", previous != null && previous.getTitle() != null ? previous.getTitle() : "");
                }
                else {
                    previousExerciseTitle = previous != null && previous.getTitle() != null ? previous.getTitle() : "";
                }
            } else {
                previousExerciseTitle = previousExerciseNavigationLabel;
            }

            previousExerciseTitle = StringHelper.stringByEncodingXMLEntitites(previousExerciseTitle);

        } else {
            previousHrefString = "style='visibility: hidden;'";
            previousExerciseTitle = "";
        }

        if (next != null) {
            nextHrefString = buildExerciseNavigationLink(String.format(Locale.ENGLISH, "http://localhost/exercises/type/%s/exerciseReferences/%s", next.getGroup(), next.getReference()));
            String nextExerciseNavigationLabel = current.getIssue().bookPropertyStringForKey_defaultValue("ILPView.exercise.pageNavigation.next", null);
            nextExerciseNavigationLabel = StringEscapeUtils.unescapeHtml4(nextExerciseNavigationLabel);

            if (nextExerciseNavigationLabel == null) {
                if (showLabelExerciseId)    {
                    nextExerciseTitle = String.format(Locale.ENGLISH, "%s %s", next != null && next.getExerciseId() != null ? next.getExerciseId() : "", next != null && next.getTitle() != null ? next.getTitle() : "");
                }
                else {
                    nextExerciseTitle = next != null && next.getTitle() != null ? next.getTitle() : "";
                }

            } else {
                nextExerciseTitle = nextExerciseNavigationLabel;
            }

            nextExerciseTitle = StringHelper.stringByEncodingXMLEntitites(nextExerciseTitle);
        }

        String pageNavigationTableString = String.format(Locale.ENGLISH, pageNavigationTableFormat, previousHrefString, previousExerciseTitle, nextHrefString, nextExerciseTitle);
        return pageNavigationTableString;
    }

    private String buildExerciseNavigationLink(String exerciseUrl) {
        // On Android the link becomes a javascript: URL that calls window.SynchJS.postEvent with
        // the exercise URL. The href uses double quotes because the call contains single quotes.
        // On other systems the plain URL goes into a single-quoted href.
        if (SystemHelper.isAndroidSystem()) {
            String functionCallString = "postEvent('navigateExercise', 'exerciseUrl', '"+ exerciseUrl+ "')";
            functionCallString = this.encodeJSFunctionCall(functionCallString);
            return "href=\"" + functionCallString + "\"";

        } else {
            return "href='" +exerciseUrl+ "'";
        }
    }

    public String genericExerciseNavigationLinks() {

        // Uses the same template as navigationLinksHtmlForExercise, but with fixed previous/next
        // endpoints that do not depend on any exercise. The localized labels are inserted without
        // XML encoding.
        String pageNavigationTableFormat = String.format("<div class='exerciseNavigation noAnnotationInside'>%s</div>", LocalizedString.getInstance().lookup("html.pageNavigation"));

        Object[] formatArgs = new Object[] {
            this.buildExerciseNavigationLink(ILPBaseTypes.localhostUrlString() + "exercises/navigatePreviousExercise"),
            LocalizedString.getInstance().lookup("label.navigate.previous.exercise"),
            this.buildExerciseNavigationLink(ILPBaseTypes.localhostUrlString() + "exercises/navigateNextExercise"),
            LocalizedString.getInstance().lookup("label.navigate.next.exercise")
        };

        String pageNavigationTableString = String.format(Locale.ENGLISH, pageNavigationTableFormat, formatArgs);

        return pageNavigationTableString;
    }

    public void randomizeExercisesIfDefinedOfIssue_exerciseGroup(final ILPIssueDef issue, final ILPExercise.ExerciseGroup exerciseGroup) {
        try {
            // Nothing happens unless the issue enables randomizing for this exercise group.
            if (!issue.shouldRandomizeExercises(exerciseGroup)) {
                return;
            }

            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        List<ILPExercise> exercises = ILPCourseManager.instance().fetchExercisesFromIssue_exerciseGroup(issue, exerciseGroup);
                        Collections.shuffle(exercises);

                        // After shuffling, randomId values run from 0 upward in the shuffled
                        // order. For example, three exercises get 0, 1 and 2 in random assignment,
                        // all committed in one transaction.
                        int randomId = 0;
                        for (ILPExercise exercise : exercises) {
                            exercise.setRandomId(randomId);
                            ILPPersistenceManager.instance().getExerciseDao().update(exercise);
                            randomId++;
                        }

                        return null;
                    }
                });
            }
        } catch (Exception e) {
            logger.error("Could not randomize exercises of issue: " + issue, e);
        }
    }

    /**
     * Encodes the given JS function string with prefix and suffix for postEvent functionality
     */
    private String encodeJSFunctionCall(String jsString) {
        // For example, "postEvent(...)" becomes "javascript:window.SynchJS.postEvent(...);".
        return "javascript:window.SynchJS." + jsString + ";";
    }

    /**
     * Link resources of course.
     *
     * @param courseDef the course def
     * @param progressIndicator the progress indicator
     */
    public void linkResourcesOfCourse(ILPCourseDef courseDef, ILPProgressIndicator progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setActivity(LocalizedString.getInstance().lookup("label.progress.linking.resources"));
        }

        // The progress label is set only when an indicator is given. Linking covers the audio,
        // document, image and video groups, and only the course variant passes the indicator to
        // the linker.
        new ILPResourceReferenceLinker().linkResourcesOfCourse(courseDef, progressIndicator, new ILPResource.ResourceGroup[] {
            ILPResource.ResourceGroup.RESOURCE_GROUP_AUDIO,
            ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT,
            ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE,
            ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO
        });
    }

    /**
     * Link resources of issue.
     *
     * @param issue the issue
     * @param progressIndicator the progress indicator
     */
    public void linkResourcesOfIssue(ILPIssueDef issue, ILPProgressIndicator progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setActivity(LocalizedString.getInstance().lookup("label.progress.linking.resources"));
        }
        // Uses the same four resource groups as linkResourcesOfCourse, but for a single issue.
        new ILPResourceReferenceLinker().linkResourcesOfIssue(issue, new ILPResource.ResourceGroup[] {
                        ILPResource.ResourceGroup.RESOURCE_GROUP_AUDIO,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO
        });
    }

    /**
     * Link resources of topics.
     *
     * @param topics the topics
     * @param progressIndicator the progress indicator
     */
    public void linkResourcesOfTopics(List<ILPTopic> topics, ILPProgressIndicator progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setActivity(LocalizedString.getInstance().lookup("label.progress.linking.resources"));
        }
        // Uses the same four resource groups, applied to the given topics only.
        new ILPResourceReferenceLinker().linkResourcesOfTopics(topics, new ILPResource.ResourceGroup[] {
                        ILPResource.ResourceGroup.RESOURCE_GROUP_AUDIO,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO
        });

    }

    /**
     * Link resources of exercises.
     *
     * @param exercises the exercises
     * @param progressIndicator the progress indicator
     */
    public void linkResourcesOfExercises(List<ILPExercise> exercises, ILPProgressIndicator progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setActivity(LocalizedString.getInstance().lookup("label.progress.linking.resources"));
        }

        // Uses the same four resource groups, applied to the given exercises only.
        new ILPResourceReferenceLinker().linkResourcesOfExercises(exercises, new ILPResource.ResourceGroup[]{
                        ILPResource.ResourceGroup.RESOURCE_GROUP_AUDIO,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_DOCUMENT,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE,
                        ILPResource.ResourceGroup.RESOURCE_GROUP_VIDEO
        });
    }

    /**
     * Embed resources of course.
     *
     * @param courseDef the course def
     * @param progressIndicator the progress indicator
     */
    public void embedResourcesOfCourse(ILPCourseDef courseDef, ILPProgressIndicator progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setActivity(LocalizedString.getInstance().lookup("label.progress.embeding.resources"));
        }

        ILPResourceHtmlEmbedder resourceHrefEmbedder = new ILPResourceHtmlEmbedder();
        // Only the course variant hands the progress indicator to the embedder; the issue, topic
        // and exercise variants use it only for the activity label.
        resourceHrefEmbedder.embedResourcesOfCourse(courseDef, progressIndicator);
    }

    /**
     * Embed resources of issue.
     *
     * @param issue the issue
     * @param progressIndicator the progress indicator
     */
    public void embedResourcesOfIssue(ILPIssueDef issue, ILPProgressIndicator progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setActivity(LocalizedString.getInstance().lookup("label.progress.embeding.resources"));
        }

        ILPResourceHtmlEmbedder resourceHrefEmbedder = new ILPResourceHtmlEmbedder();
        resourceHrefEmbedder.embeddResourcesOfIssue(issue);
    }

    /**
     * Embed resources of topics.
     *
     * @param topics the topics
     * @param progressIndicator the progress indicator
     */
    public void embedResourcesOfTopics(List<ILPTopic> topics, ILPProgressIndicator progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setActivity(LocalizedString.getInstance().lookup("label.progress.embeding.resources"));
        }

        ILPResourceHtmlEmbedder resourceHrefEmbedder = new ILPResourceHtmlEmbedder();
        resourceHrefEmbedder.embeddResourcesOfTopics(topics);
    }

    /**
     * Embed resources of exercises.
     *
     * @param exercises the exercises
     * @param progressIndicator the progress indicator
     */
    public void embedResourcesOfExercises(List<ILPExercise> exercises, ILPProgressIndicator progressIndicator) {
        if (progressIndicator != null) {
            progressIndicator.setActivity(LocalizedString.getInstance().lookup("label.progress.embeding.resources"));
        }

        ILPResourceHtmlEmbedder resourceHrefEmbedder = new ILPResourceHtmlEmbedder();
        resourceHrefEmbedder.embeddResourcesOfExercises(exercises);
    }

    /**
     * Download and import file resources of course.
     *
     * @param url the url
     * @param courseDef the course def
     * @param progressIndicator the progress indicator
     */
    public static void downloadAndImportFileResources_course_progressIndicator(URL url, ILPCourseDef courseDef, ILPProgressIndicator progressIndicator) {
        ILPResourceManager resourceManager = ILPResourceManager.instance();
        String assetPath = url.toString();
        // The archive is unpacked into a temporary directory named after the course id. The
        // directory is removed again at the end of the method.
        File unzippedZipFile = new File(StringHelper.stringByAppendingPathComponent(SystemHelper.tmpDirectory(), courseDef.getCourseId()));
        resourceManager.synchronizeAssetServerFile_course_intoLocalPath_unzip_progressIndicator_encrypter(assetPath, courseDef, unzippedZipFile.toString(), true, false, progressIndicator, null);

        // listFiles returns null when the directory does not exist, for example after a failed
        // download, and the loop is then skipped.
        File[] files = unzippedZipFile.listFiles();
        boolean hasExtraFiles = false;
        if (files != null) {
            for (File file : files) {
                try {
                    // Metadata entries named ".DS_Store" and "__MACOSX" are ignored.
                    if (file.getName().equals(".DS_Store") || file.getName().equals("__MACOSX")) {
                        continue;
                    }

                    String unzippedFilePath = StringHelper.stringByAppendingPathComponent(unzippedZipFile.getAbsolutePath(), file.getName());
                    if (FileHelper.isDirectory(unzippedFilePath)) {
                        String name = file.getName();
                        // A subdirectory named after an issue id is imported into that issue. If
                        // no issue has that id, it goes to the course's first issue.
                        ILPIssueDef relatedIssue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(name, courseDef.getCourseId(), courseDef.getReference());
                        if (relatedIssue == null) {
                            relatedIssue = ILPCourseManager.instance().fetchFirstIssueInCourse_courseReference(courseDef.getCourseId(), courseDef.getReference());
                        }

                        if (relatedIssue != null) {
                            importFileResourcesFromLocalPath_intoIssue(new File(unzippedFilePath), relatedIssue);
                        } else {
                            logger.error("Could not find issue with issueId: " + name + " for file: " + file.getAbsolutePath());
                        }
                    } else {
                        hasExtraFiles = true;
                    }

                } catch (Exception e) {
                    logger.error("Could not import file: " + file, e);
                }
            }
        }

        if (hasExtraFiles) {
            try {
                // If any loose file lies at the top level, the top directory is imported into the
                // first issue. Subdirectories are skipped in that pass, so they are not imported
                // twice.
                importFileResourcesFromLocalPath_intoIssue(unzippedZipFile, ILPCourseManager.instance().fetchFirstIssueInCourse_courseReference(courseDef.getCourseId(), courseDef.getReference()));
            } catch (Exception e) {
                logger.error("Could not import files at: " + unzippedZipFile, e);
            }
        }
        FileHelper.removeDirectory(unzippedZipFile);
    }


    /**
     * Import file resources from local path into issue.
     *
     * @param directory the directory
     * @param issue the issue
     */
    private static void importFileResourcesFromLocalPath_intoIssue(File directory, ILPIssueDef issue) {
        // Only plain files directly in the directory are imported; the import does not recurse.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            try {
                String unzippedFilePath = StringHelper.stringByAppendingPathComponent(directory.getAbsolutePath(), file.getName());
                if (FileHelper.isDirectory(unzippedFilePath)) {
                    continue;
                }

                if (file.getName().equals(".DS_Store") || file.getName().equals("__MACOSX")) {
                    continue;
                }

                String name = file.getName();
                // A resource with the same href in the issue is reused. Otherwise a
                // database-located resource is created first, so the update below always has a
                // stored row.
                ILPResource resource = ILPCourseManager.instance().fetchResourceWithHRef_issue(name, issue);

                if (resource == null) {
                    resource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
                    resource.setIssue(issue);
                    resource.setHref(name);
                    ILPPersistenceManager.instance().getResourceDao().create(resource);
                }

                resource.setIdentifier(name);
                // Identifier and media type come from the file name. The whole file content
                // replaces the resource data. A failure is logged per file, and the remaining
                // files continue.
                resource.setMediaType(ConverterUtil.mimeTypeForFilename(file.getAbsolutePath()));

                resource.setData(NSMutableData.dataWithContentsOfFile(unzippedFilePath));
                ILPPersistenceManager.instance().getResourceDao().update(resource);

            } catch (Exception e) {
                logger.error("Could not import file: " + file, e);
            }
        }
    }

    public boolean checkForUpdates() {
        boolean updateAvailable = false;

        if (ILPProfileManager.instance().getCurrentProfile().getEnvironment() == null) {
            return updateAvailable;
        }

        // Mandants are checked in turn, and the first one with an update ends the loop with true.
        // Without an environment the result is false.
        for (ILPMandant mandant : ILPProfileManager.instance().getCurrentProfile().getEnvironment().getMandants()) {
            if (checkForUpdatesWithMandantConfig(mandant)) {
                return true;
            }
        }
        return updateAvailable;
    }

    private boolean checkForUpdatesWithMandantConfig(ILPMandant mandant) {
        ILPCourseManager courseManager = ILPCourseManager.instance();
        List<ILPEProduct> loadedProducts = new ArrayList<ILPEProduct>();

        try {
            // If the fetch fails, the list stays empty and the mandant counts as having no update.
            // Only whether the list is non-empty matters.
            List<ILPEProduct> allLoadedProducts = courseManager.fetchEProductsLoadedOfMandantId(mandant.getMandantIdentifier());
            for (ILPEProduct product : allLoadedProducts) {
                if (product.isUpdateAvailable()) {
                    loadedProducts.add(product);
                }
            }
        } catch (PersistenceException e) {
            logger.error("Could not fetch courses", e);
        }

        return loadedProducts.size() > 0;
    }

    void configureForNewCourse(ILPCourseDef courseDef) {
        // Strings of the previous course are removed under both identifiers before new ones load,
        // so no entries carry over between courses.
        LocalizedString.getInstance().removeStringsForIdentifier(ILPBOOKADDITIONS_STRINGS);
        LocalizedString.getInstance().removeStringsForIdentifier(ILPEXERCISEADDITIONS_STRINGS);

        // Configure book additions of first issue only which represents course defaults
        try {
            // The first issue supplies course-wide defaults. Without a first issue, the strings
            // stay removed.
            ILPIssueDef firstIssue = ILPCourseManager.instance().fetchFirstIssueInCourse_courseReference(courseDef.getCourseId(), courseDef.getReference());
            if (firstIssue != null) {
                configureLocalizableStringsForResourceNamed_issue(ILPBOOKADDITIONS_STRINGS, firstIssue);
                configureLocalizableStringsForResourceNamed_issue(ILPEXERCISEADDITIONS_STRINGS, firstIssue);
            }
        } catch (PersistenceException e) {
            logger.error("Could not load resource strings " + ILPBOOKADDITIONS_STRINGS + " from course: " + courseDef.getCourseId(), e);
        }
    }

    void configureForNewIssue(ILPIssueDef issueDef) {
        try {
            // Strings load before the book properties are reloaded and null references are cleaned
            // in the persistence layer.
            configureLocalizableStringsForResourceNamed_issue(ILPBOOKADDITIONS_STRINGS, issueDef);
            configureLocalizableStringsForResourceNamed_issue(ILPEXERCISEADDITIONS_STRINGS, issueDef);

            // Configure book additions - configure bookProperties
            issueDef.reloadBookProperties();

            ILPPersistenceManager.instance().cleanNullReferencesAll();

        } catch (PersistenceException e) {
            logger.error("Could not configure book additions for issue: " + issueDef.getIssueId(), e);
        }
    }

    private void configureLocalizableStringsForResourceNamed_issue(String resourceName, ILPIssueDef issueDef) throws PersistenceException {
        // A null issue is a no-op. Otherwise the issue's own resource wins, with the course's
        // first issue as the fallback.
        if (issueDef == null) {
            return;
        }

        try {
            // Hint: Prefer assets of current issue
            ILPResource additionsResource = ILPCourseManager.instance().fetchResourceWithHRef_issue(resourceName, issueDef);

            // ILPBookAdditions are located at the first issue only
            if (additionsResource == null) {
                ILPIssueDef firstIssueInCourse = ILPCourseManager.instance().fetchFirstIssueInCourse_courseReference(issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference());
                additionsResource = ILPCourseManager.instance().fetchResourceWithHRef_issue(resourceName, firstIssueInCourse);
            }

            if (additionsResource != null) {
                Properties props = new Properties();

                // The properties are read from the decoded data string through a Reader, so no
                // ISO-8859-1 decoding is applied. They are registered under resourceName, the
                // identifier that configureForNewCourse removes.
                props.load(new StringReader(additionsResource.getDataString()));

                LocalizedString.getInstance().loadStringsFromDictionary(props, resourceName);
            }

        } catch (IOException e) {
            logger.error("Could not load resource strings " + resourceName + " from issue: " + issueDef.getIssueId(), e);
        }
    }

    public void configureBookPropertiesForResourceNamed_issue(String resourceName, ILPIssueDef issueDef) throws PersistenceException {
        try {
            // Hint: Prefer assets of current issue
            ILPResource additionsResource = ILPCourseManager.instance().fetchResourceWithHRefIgnoreCase_issueOrFirstIssue(resourceName, issueDef);

            if (additionsResource != null) {
                Properties props = new Properties();

                props.load(IOUtils.toInputStream(additionsResource.getDataString(),Charset.forName("ISO-8859-1")));
                // Merge properties
                if (issueDef.getBookProperties() == null)   {
                    issueDef.setBookProperties(props);
                } else {
                    issueDef.getBookProperties().putAll(props);
                }
            }

        } catch (IOException e) {
            logger.error("Could not load book properties " + resourceName + " from issue: " + issueDef.getIssueId(), e);
        }
    }

    public void synchOrderSystem(boolean force) {
        // Three gates apply in order: network, then authentication. Only then does a new
        // ILPOrderSystemManager synchronize orders for the user, and every call creates its own
        // manager.
        if (!UIDevice.currentDevice().networkAvailable(false)) {
            logger.info("Network not available, skipping synchOrderSystems");
            return;

        }

        logger.info("Synchronizing orders");
        try {

            if (!ILPBookRegistry.instance().getAuthenticationService().ensureAuthentication()) {
                logger.warn("Skipping synchronizing orders, not logged in");
                return;
            }

            ILPOrderSystemManager orderSystemManager = new ILPOrderSystemManager();
            orderSystemManager.synchForUser(force);
        } catch (Exception e) {
            logger.error("Could not synchronize order system", e);
        }
    }

    public void dumpHtml(String html, String fileName) {
        // The file is written under the given name in the workspace dump folder. A write failure
        // is only logged.
        File outputFile = new File(ILPBaseTypes.getWorkspaceDumpFolder(), fileName);
        try {
            FileHelper.writeFile(outputFile, html);
        } catch (IOException e) {
            logger.warn("Could not dump html into: " + fileName, e);
        }
    }

}
