/*
 * Upgrades a stored database from an older recorded version to the current layout and data, as a
 * DBMigrator.DBMigrationHandler in three phases. preMigrateToLatestVersion sends raw ALTER TABLE
 * statements over the DatabaseConnection it is given. postMigrateToLatestVersion creates or
 * recreates tables through ILPPersistenceManager's connection source and rewrites records through
 * ILPCourseManager queries and ILPPersistenceManager DAOs. finalizeMigrateToLatestVersion
 * re-uploads shared permission data when the cloud service is reachable. Every step is guarded by
 * comparing the incoming version with a threshold, so a database runs exactly the steps above its
 * version, in ascending order, and the steps catch and log their own failures.
 */
package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.mo.IAMessage;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPDestinationDefinition;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPScenario;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition_CourseDef;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioElementResult;
import ch.miretec.ilp.book.mo.ILPScenarioItem;
import ch.miretec.ilp.book.mo.ILPScenarioRule;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

/**
 * Holds no per-run state beyond its constants and the shared logger; each entry point gets the
 * stored version that the thresholds are compared against.
 */
public class DBDefaultMigrationHandler implements DBMigrator.DBMigrationHandler {

    /**
     * A guarded step runs only when the incoming version is strictly below the value stored here,
     * so a database already at that value skips it.
     */
    static final long VERSION_80200                 = 80200;
    static final long VERSION_80203                 = 80003;
    static final long VERSION_80303                 = 80304;

    /**
     * Shared by every step; failures are reported here as error or warn entries and are not passed
     * back to the migrator.
     */
    private static ILogger logger                   = ILPLogManager.getLogger(DBDefaultMigrationHandler.class);

    /**
     * Author id put into node ids when an exercise or topic definition has no authorId;
     * migrateNodeIds also writes it back into such definitions.
     */
    final int DEFAULT_AUTHOR_ID                     = 1;

    /**
     * Each block adds columns through executeSQLStatement, which counts a "duplicate column name"
     * failure as success, so running a block on a table that already has the column is harmless.
     * The blocks are independent if statements, not else-if, so an old database runs every block
     * above its version from top to bottom. Return values only decide whether an info line is
     * logged; nothing here aborts the migration or throws on a failed ALTER.
     */
    @Override
    public void preMigrateToLatestVersion(long dbVersion, DatabaseConnection databaseConnection) {
        // Version 0 means the version is unknown; since 0 is below every threshold it runs each
        // unconditional block, but not the ZOBSERVER block nor the blocks that also require at
        // least 60304.
        if(dbVersion == 0) {
            logger.info("Undefined db version, starting initial migration");
        }


        // Example: a database at 60150 skips this block but runs the 60200, 60203 and every later
        // block, so it picks up each column added after its version.
        if (dbVersion < 60100) {
            this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPQUESTION", "ZCORRECTIONTYPE"));
            this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPQUESTION", "ZCORRECTIONARGUMENT"));
            this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPPERMISSIONDEFINITION", "ZMD5"));

            logger.info("Finished premigrating to version 60100");
        }

        if(dbVersion < 60200) {
            this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPISSUEPRODUCT", "ZEDITION"));
            logger.info("Finished premigrating to version 60200");
        }

        if(dbVersion < 60203) {
            this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPTOPIC", "ZNODEID"));
            this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPEXERCISE", "ZNODEID"));

            logger.info("Finished premigrating to version 60203");
        }

        // Unlike its neighbours this block also requires a known version; with dbVersion 0 the
        // ZOBSERVER column is not added here.
        if(dbVersion != 0 && dbVersion < 60204) {
            //OBSERVER
            this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZIAMESSAGE", "ZOBSERVER"));
        }

        if(dbVersion < 60401) {
            // executeSQLStatement returns true when the column was added or already existed, so
            // the info line is written only then; a false result has already been logged as a
            // warning inside the helper.
            boolean exograhpNewError = false;

            exograhpNewError = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s BOOLEAN", "ZILPCOURSEPRODUCT", "ZEXCERPT"));
            if(exograhpNewError) logger.info("Finished premigrating to version 60401. Excerpt boolean field successfully added to ILPCourseProduct.");
        }

        //Only premigrate databases that are already at version 60304 or later
        if(dbVersion < 60401) {
            boolean scenarioNewError = false;

            // Scenario columns are altered only for versions from 60304 to 60400: at 60350 these
            // statements run, at 60200 they are skipped, because postMigrateToLatestVersion drops
            // and recreates the scenario tables for any version below 60304.
            if (dbVersion >= 60304) {
                scenarioNewError = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPSCENARIOELEMENT", "ZID"));
                if(scenarioNewError) logger.info("Finished premigrating to version 60401. ID string field successfully added to ILPScenarioElement.");

                scenarioNewError = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s DATE", "ZILPSCENARIOSPECIFICATION", "ZLASTSYNC"));
                if(scenarioNewError) logger.info("Finished premigrating to version 60401. LastSynch date field successfully added to ILPScenarioSpecification.");

                scenarioNewError = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s DATE", "ZILPSCENARIOSPECIFICATION", "ZCREATIONDATE"));
                if(scenarioNewError) logger.info("Finished premigrating to version 60401. CreationDate date field successfully added to ILPScenarioSpecification.");

                scenarioNewError = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s DATE", "ZILPSCENARIOSPECIFICATION", "ZTOUCHDATE"));
                if(scenarioNewError) logger.info("Finished premigrating to version 60401. TouchDate date field successfully added to ILPScenarioSpecification.");

                scenarioNewError = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s BOOLEAN", "ZILPSCENARIOSPECIFICATION", "ZDELETED"));
                if(scenarioNewError) logger.info("Finished premigrating to version 60401. Deleted boolean field successfully added to ILPScenarioSpecification.");

                scenarioNewError = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s BOOLEAN", "ZILPSCENARIOELEMENT", "ZDELETED"));
                if(scenarioNewError) logger.info("Finished premigrating to version 60401. Deleted boolean field successfully added to ILPScenarioElement.");

                scenarioNewError = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPSCENARIOSPECIFICATION", "ZSHARINGTYPE"));
                if(scenarioNewError) logger.info("Finished premigrating to version 60401. SharingType integer field successfully added to ILPScenarioSpecification.");
            }
        }

        // Same 60401 threshold as the two blocks above but without the 60304 floor, so ZILPSHARING
        // gets its ZSCENARIOSPECIFICATION column even when the version is 0.
        if(dbVersion < 60401) {
            //Sharing Migration
            boolean error = false;
            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPSHARING", "ZSCENARIOSPECIFICATION"));
            if(error) logger.info("Finished premigrating to version 60401. Sharing relation to ScenarioSpecification successfully added to ILPSharing.");
        }

        // Same floor as the earlier scenario block: versions below 60304 get their scenario tables
        // recreated in the post step, so only 60304 to 60499 alter ZILPSCENARIOSPECIFICATION,
        // ZILPSCENARIO and ZILPSCENARIOELEMENTRESULT here.
        if(dbVersion < 60500 && dbVersion >= 60304) { //Only for databases at version 60304 or later

            boolean error = false;
            // The flag is reused for each ALTER; a failing statement only suppresses its own info
            // line and the following statements still run.
            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPSCENARIOSPECIFICATION", "ZPROPERTY"));
            if (error) logger.info("Finished premigrating to version 60500. Property string field successfully added to ILPScenarioSpecification.");

            //add scenario status field
            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPSCENARIO", "ZSTATUS"));
            if (error)
                logger.info("Finished premigrating to version 60500. Status Integer field successfully added to ILPScenario.");

            //add ID field to scenario and scenario result
            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPSCENARIO", "ZID"));
            if (error)
                logger.info("Finished premigrating to version 60500. ID field added to ILPScenario table.");

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPSCENARIOELEMENTRESULT", "ZID"));
            if (error)
                logger.info("Finished premigrating to version 60500. ID field added to ILPScenarioElementResult table.");

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPSCENARIO", "ZPROLOG"));
            if (error)
                logger.info("Finished premigrating to version 60500. PROLOG field added to ILPScenario table.");

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPSCENARIO", "ZEPILOG"));
            if (error)
                logger.info("Finished premigrating to version 60500. EPILOG field added to ILPScenario table.");
        }

        // ZILPLINK gains three VARCHAR columns for every database below 60500, including version
        // 0, independent of the scenario floor above.
        if(dbVersion < 60500) {
            
            boolean error = false;

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPLINK", "ZFILEREFERENCE"));
            if(error) logger.info("Finished premigrating to version 60500. File Reference string field successfully added to ILPLink.");

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPLINK", "ZMIMETYPE"));
            if(error) logger.info("Finished premigrating to version 60500. MimeType string field successfully added to ILPLink.");

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPLINK", "ZLOCALSTOREITEMKEY"));
            if(error) logger.info("Finished premigrating to version 60500. ParagraphId string field successfully added to ILPLink.");
        }

        if(dbVersion < 60503) {
            // Both the 60503 and the 60601 block touch ZIAMESSAGE; a database at 60502 runs both,
            // adding ZCONTENTTYPE before ZPRESENTATIONSTATE.
            boolean error = this.executeSQLStatement(databaseConnection, String.format("ALTER table %s add column %s INTEGER", "ZIAMESSAGE", "ZCONTENTTYPE"));
            if(error) logger.info("Finished premigrating to version 60503. ContentType integer field successfully added to IAMessage");
        }

        if(dbVersion < 60601) {
            boolean error = this.executeSQLStatement(databaseConnection, String.format("ALTER table %s add column %s INTEGER", "ZIAMESSAGE", "ZPRESENTATIONSTATE"));
            if(error) logger.info("Finished premigrating to version 60601. PresentationStatus integer field successfully added to IAMessage");

            // The remaining 60601 statements add a relation column to ZILPSHARING, a sharing type
            // to ZILPPERMISSIONDEFINITION and a load-save flag to both scenario tables, each
            // tolerated if already present.
            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPSHARING", "ZPERMISSIONDEFINITION"));
            if(error) logger.info("Finished premigrating to version 60601. Sharing relation to ILPPermissionDefinition successfully added to ILPSharing.");

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPPERMISSIONDEFINITION", "ZSHARINGTYPE"));
            if(error) logger.info("Finished premigrating to version 60601. SharingType integer field successfully added to ILPPermissionDefinition.");

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s BOOLEAN", "ZILPSCENARIODEFINITION", "ZLOADSAVEANSWERS"));
            if(error) logger.info("Finished premigrating to version 60601. LoadSaveAnswers boolean field successfully added to ILPScenarioDefinition.");

            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s BOOLEAN", "ZILPSCENARIO", "ZLOADSAVEANSWERS"));
            if(error) logger.info("Finished premigrating to version 60601. LoadSaveAnswers boolean field successfully added to ILPScenario.");
        }

        if(dbVersion < 70301) {
            // The single & evaluates both ALTER calls whatever the first one returns, so both
            // definition tables get ZAUTHORID; the info line needs both calls to return true.
            boolean error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPTOPICDEFINITION", "ZAUTHORID")) &
                            this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "ZILPEXERCISEDEFINITION", "ZAUTHORID"));
            if(error) logger.info("Finished premigrating to version 73001. authorId successfully added to ILPTopicDefinition and ILPExerciseDefinition.");
        }

        if(dbVersion < 80000) {
            // Status and role columns on the group-user join table; migrateGroupUserRelation fills
            // them in the post step for the same versions below 80000, writing them through the
            // group-user DAO.
            boolean error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "Z_GROUP_USER", "ZSTATUS"));
            if(error) logger.info("Finished premigrating to version 80000. Added Membership status field to ILPGroup_User table");
            error = this.executeSQLStatement(databaseConnection, String.format(Locale.ENGLISH, "Alter table %s add column %s INTEGER", "Z_GROUP_USER", "ZROLE"));
            if(error) logger.info("Finished premigrating to version 80000. Added Membership role field to ILPGroup_User table");
        }

        if (dbVersion < 80004) {
            boolean error = this.executeSQLStatement(databaseConnection,
                    String.format(Locale.ENGLISH, "Alter table %s add column %s VARCHAR", "ZILPGROUP", "ZENCRYPTIONKEY"));
            if (error) logger.info("Finished premigrating to version 80004. Added encryption key field to ILPGroup table");
        }
    }

    /**
     * Runs record-level steps through ILPPersistenceManager's connection source, each gated by a
     * threshold. Order matters: tables are created or recreated (60203, 60304, 70000) before later
     * steps read or write those models, and the 80200 node id pass runs before the 80304 one. Each
     * step catches its own exceptions, so a failing step is logged and the later ones still run.
     */
    @Override
    public void postMigrateToLatestVersion(long dbVersion) {
        // createTableIfNotExists leaves an existing IAMessage table alone; any failure is logged
        // and the finished message is written in either case.
        if(dbVersion < 60203) {
            try {
                TableUtils.createTableIfNotExists(ILPPersistenceManager.instance().connectionSource, IAMessage.class);
            }
            catch(Exception e) {
                logger.error("Could not create IAMessage table", e);
            }

            logger.info("Finished postmigrating to version 60203");
        }

        if(dbVersion < 60304) {
            // The true flag makes dropTable ignore errors, so a missing table does not stop the
            // sequence; every row of the four dropped tables is lost.
            try {
                //Created ScenarioTables, recreate them
                TableUtils.dropTable(ILPPersistenceManager.instance().connectionSource, ILPScenarioSpecification.class, true);
                TableUtils.dropTable(ILPPersistenceManager.instance().connectionSource, ILPScenarioItem.class, true);
                TableUtils.dropTable(ILPPersistenceManager.instance().connectionSource, ILPScenarioRule.class, true);
                TableUtils.dropTable(ILPPersistenceManager.instance().connectionSource, ILPScenario.class, true);

                // Six tables are created but only four were dropped: ILPScenarioItem and
                // ILPScenarioRule are not recreated, while the definition, element, element result
                // and definition-course tables are created only when missing and keep any rows
                // they hold.
                TableUtils.createTableIfNotExists(ILPPersistenceManager.instance().connectionSource, ILPScenarioSpecification.class);
                TableUtils.createTableIfNotExists(ILPPersistenceManager.instance().connectionSource, ILPScenarioDefinition.class);
                TableUtils.createTableIfNotExists(ILPPersistenceManager.instance().connectionSource, ILPScenario.class);
                TableUtils.createTableIfNotExists(ILPPersistenceManager.instance().connectionSource, ILPScenarioElement.class);
                TableUtils.createTableIfNotExists(ILPPersistenceManager.instance().connectionSource, ILPScenarioElementResult.class);
                TableUtils.createTableIfNotExists(ILPPersistenceManager.instance().connectionSource, ILPScenarioDefinition_CourseDef.class);
            }
            catch (SQLException e) {
                logger.error("Could not create ILPScenario models", e);
            }

            logger.info("Finished postmigrating to version 60304");
        }

        // Asks the course manager to give ILPScenarioElement rows with an empty id a value; an
        // SQLException is logged and the remaining steps continue.
        if(dbVersion < 60401) {
            try {
                ILPCourseManager.instance().fixAllScenarioElementsWithEmptyId();
            } catch (SQLException e) {
                logger.error("Could not migrate empty ids on ILPScenarioElement.", e);
            }
        }

        // Both steps work on scenario data: first result JSON keys are rewritten from question pk
        // to question reference, then scenarios and element results without an id receive random
        // UUIDs.
        if(dbVersion < 60404) {
            this.migrateScenarioResultJSON60404();
            this.migrateScenarioIDs60404();
        }

        if(dbVersion < 60405) {
            // Fills the status of scenarios that have none from each scenario's finished flag.
            this.migrateScenarioStatus60405();
        }

        if(dbVersion < 60600) {
            // Marks drawing-exercise questions answered where a user answer with text exists.
            this.migrateImageQuestionAnswered60600();
        }

        // Drops ILPDestinationDefinition with errors ignored and creates it again, so all its rows
        // are removed for databases below 70000; a failure is logged and the next steps continue.
        if(dbVersion < 70000) {
            try {
                TableUtils.dropTable(ILPPersistenceManager.instance().connectionSource, ILPDestinationDefinition.class, true);
                TableUtils.createTableIfNotExists(ILPPersistenceManager.instance().connectionSource, ILPDestinationDefinition.class);
            }
            catch(Exception e) {
                logger.error("Could not create ILPDestinationDefinition table", e);
            }

            logger.info("Finished postmigrating to version 60601");
        }

        // Delegates to ILPInitializer; any exception is logged and the later steps still run.
        if(dbVersion < 70104) {
            try {
                ILPInitializer.instance().startPageNavigationMigration();
            } catch (Exception e) {
                logger.error("Could not migrate pageNavigation.", e);
            }
        }

        if(dbVersion < 70105) {
            // Removes destination definitions whose course product has no fully loaded course.
            this.migrateCourseDefDestinationDefinitions();

            logger.info("Finished postmigrating to version 70105");
        }

        if(dbVersion < 70300) {
            // Deletes classifications that no exercise, topic, issue or product join row refers
            // to.
            this.removeOrphanedClassifications();
            logger.info("Finished postmigrating to version 70300");
        }

        if(dbVersion < 70301) {
            // Reads and writes the definition authorId that preMigrateToLatestVersion adds as
            // ZAUTHORID for the same versions below 70301.
            this.migrateNodeIds();
            logger.info("Finished postmigrating to version 70301");
        }

        if(dbVersion < 80000) {
            // Fills the membership status and role columns added by the pre step for versions
            // below 80000.
            this.migrateGroupUserRelation();
            logger.info("Finished postmigrating to version 80000");
        }

        if (dbVersion < 80004) {
            // Resets the presentation style of highlight notes and touches their chapters.
            this.migrateOrphanedNotes();
            logger.info("Finished postmigrating to version 80004");
        }

        if (dbVersion < VERSION_80200) {
            // Node ids are corrected first because that pass also repoints permission definitions
            // from old to new node ids; migrateSentPermissionDefinitions then relinks the sent
            // definitions to send products.
            this.migrateIncorrectNodeIds();
            this.migrateSentPermissionDefinitions();
            logger.info("Finished postmigrating to version 80200");
        }

        if (dbVersion < VERSION_80203) {
            // Clears the current version of every installed mandant config; the threshold is the
            // value stored in VERSION_80203.
            this.migrateInstalledMandantConfigs();
            logger.info("Finished postmigrating to version 80003");
        }

        if (dbVersion < VERSION_80303) {
            // Rebuilds every non-introduction exercise node id from its reference; when both this
            // and the 80200 threshold apply, this pass runs later, so its node ids are the ones
            // that remain.
            this.migrateIncorrectNodeIds2();
            logger.info("Finished postmigrating to version 80003");
        }
    }

    /**
     * The course manager clears currentVersion on all mandant configs and returns how many rows it
     * changed; a failure is logged at info level and the step ends without retrying.
     */
    private void migrateInstalledMandantConfigs() {
        try {
            logger.info("Start migrate installed mandant config and set all curentVersions to null.");
            Integer successfullUpdates = ILPCourseManager.instance().updateAllMandantConfigsCurrentVersionToNull();
            logger.info("Successfully set version from " + successfullUpdates + " mandantConfigs to null.");
        }
        catch(Exception e) {
            logger.info("Could not migrateInstalledMandantConfigs: ", e);
        }
    }

    /**
     * Returns true unless the version is below 80200 and the permission upload does not succeed.
     * Example: version 80100 with no network gives false, while version 80300 gives true without
     * touching the network.
     */
    @Override
    public boolean finalizeMigrateToLatestVersion(long version) {
        boolean success = true;

        logger.info("Start finalize db migration. ");

        if (version < VERSION_80200) {

            success = this.uploadUpdatedSharedPermissinDefinitons();
            logger.info("Finish finalize db migration to version 80200");
        }
        
        return success;
    }

    /**
     * Re-exports the permission products of every sharing transaction that has shared permission
     * definitions, one transaction at a time through ILPSharingManagerV2. Nothing runs, and false
     * is returned, when the network or the cloud service is unavailable.
     */
    private boolean uploadUpdatedSharedPermissinDefinitons() {

        boolean success = false;

        boolean networkAvailable = UIDevice.currentDevice().networkAvailable(false);
        // The && skips the cloud service check when there is no network.
        boolean cloudIsReachable = networkAvailable && ILPBookRegistry.instance().getCloudService().isCloudServiceAvailable();

        if (networkAvailable && cloudIsReachable) {
            logger.info("Start reuploading permissionDefinitons in the groups. ");
            try {
                // Failures for one transaction, whether a false result or an exception, are logged
                // and the loop moves on to the next transaction.
                List<ILPSharingTransaction> sentTransactions = ILPCourseManager.instance().fetchTransactionsWithSharedPermissionDefinitions();
                for(ILPSharingTransaction transaction : sentTransactions) {
                    try {
                        if (!ILPSharingManagerV2.instance().overridePermissionPrductForTransation(transaction)) {
                            logger.error("Could not export and override permissionProducts for sharingTransaction: " + transaction);
                        }
                    } catch (Exception ex) {
                        logger.error("Could not export and override permissionProducts for sharingTransaction: " + transaction, ex);
                    }
                }
                // success becomes true once the list was fetched and iterated, even when every
                // override failed; only a failed fetch or an unavailable network leaves it false.
                success = true;

            } catch (Exception e) {
                logger.error("Could not upload updadted permissionDefinitions. ", e);
            }

        }

        return success;
    }

    /**
     * Clears the presentation style of every highlight note and stamps it with a new last-update
     * time, then touches each chapter that owns such a note. Each update is a separate DAO call
     * with no transaction, so a failure part way leaves earlier notes changed; the error is logged
     * and the remaining notes are not processed.
     */
    private void migrateOrphanedNotes() {
        try {

            List<ILPNote> highlightNotes = ILPCourseManager.instance().fetchAllNotesFromType(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT);
            Set<ILPIssueDef> affectedChapters = new HashSet<>();
            // One timestamp is taken for the whole run so every changed note and chapter carries
            // the same date.
            DateTime date = DateTime.now();

            for(ILPNote highlightNote : highlightNotes) {
                highlightNote.setPresentationStyle(null);
                highlightNote.setLastUpdate(date);
                ILPPersistenceManager.instance().getNoteDao().update(highlightNote);
                ILPIssueDef chapterOfNote = highlightNote.getIssue();
                if (chapterOfNote != null) {
                    affectedChapters.add(chapterOfNote);
                }
            }
            // The set holds each chapter once, so a chapter with ten highlight notes is updated a
            // single time; notes without a chapter touch nothing.
            for(ILPIssueDef chapter : affectedChapters) {
                chapter.setTouchDate(date);
                ILPPersistenceManager.instance().getIssueDefDao().update(chapter);
            }
            logger.info("Successfully set the orphaned property back to false on the highlight notes.");
        }
        catch(Exception e) {
            logger.error("Could not migrateOrphanedNotes: " + e);
        }
    }

    /**
     * Converts old group state into group-user membership rows, seen from the current user. Open
     * groups move to the transition admin state. If the current user is not the group admin, only
     * the current user's membership gets a status and role, and the admin is added as joined
     * owner. If the current user is the admin, every member's row is rewritten as member and a new
     * owner row is created for the current user.
     */
    private void migrateGroupUserRelation() {
        try {
            ILPCourseManager courseManager = ILPCourseManager.instance();
            ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
            List<ILPGroup> groups = courseManager.fetchAllGroups();
            int groupsMigrated = 0;
            for(ILPGroup group : groups) {
                // Only open groups change admin state; groups in any other state keep theirs.
                if (group.getGroupAdminState() == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN) {
                    //Move open groups to the transition state
                    group.setGroupAdminState(ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_TRANSITION);
                    ILPPersistenceManager.instance().getGroupDao().update(group);
                }

                ILPUser admin = group.getAdmin();
                // Ownership is decided by equals between the stored admin and the current user; a
                // group without an admin counts as not owned.
                boolean isOwner = admin != null && admin.equals(currentUser);
                ILPGroup_User group_user = courseManager.fetchGroupUserByGroupAndUser(group, currentUser);
                // For a non-owner the status comes from the group's old member state with the
                // owner flag false; a joined status gives the member role, any other status the
                // undefined role.
                if (!isOwner) {
                    ILPGroup_User.MembershipStatus membershipStatus = ILPGroup_User.statusForOldGroupMemberState(group.getGroupMemberState(), false);
                    group_user.setStatus(membershipStatus);
                    if (membershipStatus == ILPGroup_User.MembershipStatus.MEMBERSHIP_STATUS_JOINED) {
                        group_user.setRole(ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_MEMBER);
                    }
                    else {
                        group_user.setRole(ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_UNDEFINED);
                    }
                    // The admin row is built as joined owner and written with createIfNotExists,
                    // so an existing matching row is not duplicated; a group without an admin gets
                    // no owner row in this branch.
                    if (admin != null) {
                        //If there is an admin user we will add him to ILPGroup_Users
                        ILPGroup_User adminUser = new ILPGroup_User();
                        adminUser.setUser(admin);
                        adminUser.setGroup(group);
                        adminUser.setRole(ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_OWNER);
                        adminUser.setStatus(ILPGroup_User.MembershipStatus.MEMBERSHIP_STATUS_JOINED);

                        //Creates the relation if it doesn't exist yet
                        ILPPersistenceManager.instance().getGroupUserDao().createIfNotExists(adminUser);
                    }
                    ILPPersistenceManager.instance().getGroupUserDao().update(group_user);
                }
                else {
                    // Every user of the group receives the status derived from the group's member
                    // state and the member role, before the owner row below is created.
                    Collection<ILPUser> users = courseManager.fetchUsersOfGroup(group);
                    for (ILPUser user : users) {
                        ILPGroup_User groupMember = courseManager.fetchGroupUserByGroupAndUser(group, user);

                        ILPGroup_User.MembershipStatus membershipStatus = ILPGroup_User.statusForOldGroupMemberState(group.getGroupMemberState(), false);
                        groupMember.setStatus(membershipStatus);
                        groupMember.setRole(ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_MEMBER);
                        ILPPersistenceManager.instance().getGroupUserDao().update(groupMember);
                    }
                    // The owner row takes its status from the same member state with the owner
                    // flag true and is inserted with create.
                    ILPGroup_User newOwner = new ILPGroup_User();
                    newOwner.setGroup(group);
                    newOwner.setUser(currentUser);
                    newOwner.setStatus(ILPGroup_User.statusForOldGroupMemberState(group.getGroupMemberState(), true));
                    newOwner.setRole(ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_OWNER);

                    ILPPersistenceManager.instance().getGroupUserDao().create(newOwner);
                }
                groupsMigrated++;
            }
            // Example: 1 migrated group logs "1 group", 3 log "3 groups" and 0 logs "0 groups".
            String infoString = String.valueOf("");
            infoString += groupsMigrated;
            infoString += groupsMigrated == 1 ? " group" : " groups";
            logger.info("Successfully migrated " + infoString);
        }
        catch(Exception e) {
            logger.error("Could not migrate groups", e);
        }
    }

    /**
     * Rewrites exercise and topic node ids so they carry the mandant id and an author id, as
     * produced by ILPBookHelper.formatNodeId. All work runs in one database transaction over every
     * loaded course, chapter by chapter.
     */
    private void migrateNodeIds() {
        try {
            logger.info("Migrating nodeIds to contain the default authorId");

            // callInTransaction commits only when call returns; the inner catch rethrows, so any
            // failure rolls back every node id and authorId change of this step, and the outer
            // catch logs it.
            TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int exercisesMigrated = 0;
                    int topicsMigrated = 0;
                    String mandantId = null;

                    try {
                        //Migrate exercisesNodeIds
                        List<ILPCourseDef> courseDefs = ILPCourseManager.instance().fetchAllCoursesLoaded();
                        for (ILPCourseDef courseDef : courseDefs) {
                            // Counters restart for each course so the info line reports the
                            // changes of that course only.
                            exercisesMigrated = 0;
                            topicsMigrated = 0;

                            mandantId = courseDef.getMandantId();

                            Collection<ILPIssueDef> chapters = courseDef.getIssues();
                            for (ILPIssueDef chapter : chapters) {
                                List<ILPExercise> exercisesWithNodeIds = ILPCourseManager.instance().fetchAllExercisesHavingNodeIdsFromIssue(chapter);
                                for (ILPExercise exercise : exercisesWithNodeIds) {
                                    // The default author id applies when the exercise definition
                                    // has no authorId; otherwise the stored one is used.
                                    int authorId = DEFAULT_AUTHOR_ID;

                                    if (exercise.getExerciseDefinition().getAuthorId() != null) {
                                        authorId = exercise.getExerciseDefinition().getAuthorId();
                                    }

                                    String oldNodeId = exercise.getNodeId();
                                    String newNodeId = ILPBookHelper.formatNodeId(mandantId, authorId, oldNodeId);

                                    // Node ids for which formatNodeId returns the stored value are
                                    // left untouched and not counted.
                                    if (!oldNodeId.equals(newNodeId)) {
                                        exercise.setNodeId(newNodeId);
                                        exercisesMigrated++;
                                        ILPPersistenceManager.instance().getExerciseDao().update(exercise);

                                        // Save authorId in Definition
                                        if (exercise.getExerciseDefinition().getAuthorId() == null) {
                                            // Reached only when the node id changed; afterwards
                                            // the definition holds the same author id that
                                            // formatNodeId received, for example 1 when none was
                                            // set.
                                            exercise.getExerciseDefinition().setAuthorId(authorId);
                                            ILPPersistenceManager.instance().getExerciseDefinitionDao().update(exercise.getExerciseDefinition());
                                        }
                                    }
                                }

                                // Topics follow the same rule as exercises, reading the author id
                                // from the topic definition.
                                List<ILPTopic> topicsWithNodeIds = ILPCourseManager.instance().fetchAllTopicsHavingNodeIdsFromIssue(chapter);
                                for (ILPTopic topic : topicsWithNodeIds) {
                                    int authorId = DEFAULT_AUTHOR_ID;
                                    if (topic.getTopicDefinition().getAuthorId() != null) {
                                        authorId = topic.getTopicDefinition().getAuthorId();
                                    }

                                    String oldNodeId = topic.getNodeId();

                                    String newNodeId = ILPBookHelper.formatNodeId(mandantId, authorId, oldNodeId);
                                    if (!oldNodeId.equals(newNodeId)) {
                                        //Set newNodeId having authorId
                                        topic.setNodeId(newNodeId);
                                        topicsMigrated++;
                                        ILPPersistenceManager.instance().getTopicDao().update(topic);

                                        // Save authorId in Definition
                                        if (topic.getTopicDefinition().getAuthorId() == null) {
                                            topic.getTopicDefinition().setAuthorId(authorId);
                                            ILPPersistenceManager.instance().getTopicDefinitionDao().update(topic.getTopicDefinition());
                                        }
                                    }
                                }
                            }
                            if (exercisesMigrated > 0 || topicsMigrated > 0) {
                                logger.info("Successfully migrated " + exercisesMigrated + " exercises and " + topicsMigrated + " topics in " + courseDef + " to nodeId having authorId");
                            }
                        }
                    }
                    catch(Exception e) {
                        logger.error("Could not update db answered flags on drawing exercises", e);
                        throw e;
                    }

                    return null;
                }
            });

        }
        catch(Exception e) {
            logger.error("Could not migrate nodeIds to integrate authorId", e);
        }
    }

    /**
     * Rebuilds node ids from the reference for exercises and topics whose node id does not contain
     * their reference, then moves permission definitions scoped to the old exercise node ids onto
     * the new ones. Everything runs in one transaction, but failures of a single exercise, topic
     * or permission are caught and logged, so only an error outside those loops rolls the step
     * back.
     */
    private void migrateIncorrectNodeIds() {
        try {
            logger.info("Migrating incorrect nodeIds. ");

            TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int exercisesMigrated = 0;
                    int topicsMigrated = 0;
                    String mandantId = null;

                    try {
                        // Maps old to new node id for exercises only; an old id seen twice keeps
                        // the last new id put.
                        Map<String, String> notMatchingIds = new HashMap<>();

                        //Migrate exercisesNodeIds
                        List<ILPCourseDef> courseDefs = ILPCourseManager.instance().fetchAllCoursesLoaded();
                        for (ILPCourseDef courseDef : courseDefs) {
                            exercisesMigrated = 0;
                            topicsMigrated = 0;

                            mandantId = courseDef.getMandantId();

                            Collection<ILPIssueDef> chapters = courseDef.getIssues();
                            for (ILPIssueDef chapter : chapters) {

                                List<ILPExercise> exercisesWithNodeIds = ILPCourseManager.instance().fetchAllExercisesHavingNodeIdsFromIssue(chapter);
                                for (ILPExercise exercise : exercisesWithNodeIds) {
                                    try {
                                        int authorId = DEFAULT_AUTHOR_ID;

                                        if (exercise.getExerciseDefinition().getAuthorId() != null) {
                                            authorId = exercise.getExerciseDefinition().getAuthorId();
                                        }

                                        String oldNodeId = exercise.getNodeId();
                                        String reference = exercise.getReference();

                                        // Example: a reference "R_2" with a stored node id lacking
                                        // the substring "R_2" is rebuilt from the reference; a
                                        // node id already containing "R_2", or a reference without
                                        // "_", is kept.
                                        if (reference != null && reference.contains("_") && !oldNodeId.contains(reference)) {

                                            String newNodeId = ILPBookHelper.formatNodeId(mandantId, authorId, reference);
                                            // A blank formatted id is logged and neither stored
                                            // nor counted.
                                            if (StringHelper.isNotBlank(newNodeId)) {
                                                notMatchingIds.put(oldNodeId, newNodeId);
                                                exercise.setNodeId(newNodeId);
                                                ILPPersistenceManager.instance().getExerciseDao().update(exercise);
                                                exercisesMigrated++;
                                            } else {
                                                logger.error("Could not update nodeId of exericse: " + exercise);
                                            }
                                        }
                                    } catch (Exception e) {
                                        logger.error("Could not migrate inccorect exerciseNodeId from exercise: " + exercise, e);
                                    }
                                }

                                // Topics are corrected the same way, but their old ids are not
                                // recorded, so no permission definitions follow them.
                                List<ILPTopic> topicsWithNodeIds = ILPCourseManager.instance().fetchAllTopicsHavingNodeIdsFromIssue(chapter);
                                for (ILPTopic topic : topicsWithNodeIds) {

                                    try {
                                        int authorId = DEFAULT_AUTHOR_ID;
                                        if (topic.getTopicDefinition().getAuthorId() != null) {
                                            authorId = topic.getTopicDefinition().getAuthorId();
                                        }

                                        String oldNodeId = topic.getNodeId();
                                        String reference = topic.getReference();
                                        if (reference != null && reference.contains("_") && !oldNodeId.contains(reference)) {
                                            //Set newNodeId having authorId
                                            String newNodeId = ILPBookHelper.formatNodeId(mandantId, authorId, reference);
                                            if (StringHelper.isNotBlank(newNodeId)) {
                                                topic.setNodeId(newNodeId);
                                                ILPPersistenceManager.instance().getTopicDao().update(topic);
                                                topicsMigrated++;
                                            } else {
                                                logger.error("Could not update nodeId of topic: " + topic);
                                            }
                                        }
                                    } catch (Exception e) {
                                        logger.error("Could not migrate inccorect topicNodeId from topic: " + topic, e);
                                    }
                                }
                            }
                            if (exercisesMigrated > 0 || topicsMigrated > 0) {
                                logger.info("Successfully migrated " + exercisesMigrated + " exercises and " + topicsMigrated + " topic in " + courseDef + " with correct nodeId.");
                            }
                        }

                        // For each changed exercise id, node-id-scoped app-feature permissions
                        // with the correction or the solution key and the old id as scope value
                        // get the new id.
                        if (!notMatchingIds.isEmpty()) {
                            logger.info("Start migrating sent permissionDefinitons.");
                            for(Map.Entry<String, String> entry : notMatchingIds.entrySet()) {
                                String oldNodeId = entry.getKey();
                                String newNodeId = entry.getValue();
                                try {
                                    List<ILPPermissionDefinition> permissionDefinitions = ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(
                                            "permission.sharing.exercise.correction",
                                            ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE,
                                            ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_NODEID,
                                            oldNodeId);

                                    permissionDefinitions.addAll(ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(
                                            "permission.sharing.exercise.solution",
                                            ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE,
                                            ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_NODEID,
                                            oldNodeId));

                                    if (permissionDefinitions != null && !permissionDefinitions.isEmpty()) {
                                        for (ILPPermissionDefinition permissionDefinition : permissionDefinitions) {
                                            permissionDefinition.setPermissionScopeValue(newNodeId);
                                            ILPPersistenceManager.instance().getPermissionDefinitionDao().update(permissionDefinition);
                                            logger.info("Successfully update permissionDefintion: " + permissionDefinition + " with new scopeValue: " + newNodeId);
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.error("Could not migrate inccorect exerciseNodeIds old:" + oldNodeId + ", new: " + newNodeId, e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Could not update exerciseNodeId with correct value. ", e);
                        throw e;
                    }
                    return null;
                }
            });

        }
        catch(Exception e) {
            logger.error("Could not migrate incorrect nodeIds.", e);
        }
    }

    /**
     * Recomputes the node id of every exercise from its reference, whatever it held before, inside
     * one transaction. Introduction exercises are skipped; each written exercise is counted even
     * when its node id does not change. Per-exercise failures are logged and do not roll back the
     * others; topics are not touched.
     */
    private void migrateIncorrectNodeIds2() {
        try {
            logger.info("Migrating incorrect nodeIds.. again.. ");

            TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int exercisesMigrated = 0;
                    String mandantId = null;

                    try {

                        //Migrate exercisesNodeIds
                        List<ILPCourseDef> courseDefs = ILPCourseManager.instance().fetchAllCoursesLoaded();
                        for (ILPCourseDef courseDef : courseDefs) {
                            exercisesMigrated = 0;

                            mandantId = courseDef.getMandantId();

                            Collection<ILPIssueDef> chapters = courseDef.getIssues();
                            for (ILPIssueDef chapter : chapters) {

                                List<ILPExercise> exercisesWithNodeIds = ILPCourseManager.instance().fetchAllExercisesHavingNodeIdsFromIssue(chapter);
                                for (ILPExercise exercise : exercisesWithNodeIds) {
                                    try {
                                        // A missing authorId falls back to DEFAULT_AUTHOR_ID.
                                        int authorId = exercise.getExerciseDefinition().getAuthorId() != null? exercise.getExerciseDefinition().getAuthorId() : DEFAULT_AUTHOR_ID;
                                        String reference = exercise.getReference();

                                        if (exercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_INTRODUCTION) {
                                            continue;
                                        }

                                        // Exercises without a parent use the part of the reference
                                        // that StringHelper.extractStringFrom_until yields for
                                        // "_", while child exercises use the full reference.
                                        if (exercise.getParent() == null) {
                                            reference = StringHelper.extractStringFrom_until(reference, "_");
                                        }

                                        String newNodeId = ILPBookHelper.formatNodeId(mandantId, authorId, reference);

                                        // A blank formatted id is logged and the stored node id
                                        // stays as it was.
                                        if (StringHelper.isNotBlank(newNodeId)) {
                                            exercise.setNodeId(newNodeId);
                                            ILPPersistenceManager.instance().getExerciseDao().update(exercise);
                                            exercisesMigrated++;
                                        } else {
                                            logger.error("Could not update nodeId of exericse: " + exercise);
                                        }

                                    } catch (Exception e) {
                                        logger.error("Could not migrate inccorect exerciseNodeId from exercise: " + exercise, e);
                                    }
                                }
                            }

                            if (exercisesMigrated > 0) {
                                logger.info("Successfully migrated " + exercisesMigrated + " exercises in course: " + courseDef + " with correct nodeId.");
                            }

                        }
                    } catch (Exception e) {
                        logger.error("Could not update exerciseNodeId with correct value. ", e);
                        throw e;
                    }
                    return null;
                }
            });

        }
        catch(Exception e) {
            logger.error("Could not migrate incorrect nodeIds.", e);
        }
    }

    /**
     * For every sharing transaction in the sent state, marks each of its permission definitions as
     * sent and links it to a send permission product. The product comes from the definition
     * matched by ILPSharingManagerV2 for the definition's exercise, or, without one, from a fixed
     * receive-to-send product mapping. All of it runs in one transaction; failures per transaction
     * or per definition are logged and skipped.
     */
    private void migrateSentPermissionDefinitions() {

        try {
            TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {

                @Override
                public Void call() throws Exception {

                    List<ILPSharingTransaction> sharingTransactions = ILPCourseManager.instance().fetchTransactionsWithSharedPermissionDefinitions();
                    // No transactions means nothing to change, and the transaction commits empty.
                    if (sharingTransactions == null || sharingTransactions.isEmpty()) {
                        return null;
                    }

                    for (ILPSharingTransaction transaction : sharingTransactions) {

                        try {
                            // Transactions in any state other than sent are left as they are.
                            if (transaction.getTransactionState() != ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT) {
                                continue;
                            }

                            for (ILPPermissionDefinition definition : transaction.getAllPermissionDefinitions()) {
                                ILPPermissionProduct permissionProduct = definition.getPermissionProduct();

                                try {

                                    definition.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_SENT);
                                    // The sent type is saved before the product is looked up, so a
                                    // definition skipped further down keeps the sent type with its
                                    // old product.
                                    ILPPersistenceManager.instance().getPermissionDefinitionDao().update(definition);

                                    ILPPermissionProduct productToSetSender = null;

                                    // Determine the correct permissionProduct
                                    // when the exercise is currently in an issue
                                    ILPExercise correspondingExercise = definition.getExercise();
                                    // With an exercise, the permission definition matched for it
                                    // supplies the product; without one, the fallback mapping
                                    // below is tried.
                                    if (correspondingExercise != null) {
                                        ILPPermissionDefinition permissionDefinition = ILPSharingManagerV2.instance().determineMatchingPermissionDefinition(correspondingExercise, false);
                                        if (permissionDefinition != null) {
                                            productToSetSender = permissionDefinition.getPermissionProduct();
                                        }
                                    // if Exercise is removed from the issue -> fallback migration logic
                                    } else {
                                        logger.warn("No exercise found for: " + definition + " fetch the permissionProdcut the 'static way'. ");
                                    }

                                    // The fallback maps each of the two known receive product
                                    // references to its send counterpart, fetched by reference;
                                    // any other reference leaves the product unset.
                                    if (productToSetSender == null) {
                                        if (permissionProduct.getPermissionReference().equals("PERMISSION_SHARING_RECEIVE_MANDANTID_SVBA")) {
                                            //Set send SVBA permissionProduct
                                            productToSetSender = ILPCourseManager.instance().fetchPermissionProductByPermissionProductReference("PERMISSION_SHARING_SEND_MANDANTID_SVBA");
                                        } else if (permissionProduct.getPermissionReference().equals("PERMISSION_SHARING_RECEIVE_MANDANTID_FOMA")) {
                                            //Set send FOMA permissionProduct
                                            productToSetSender = ILPCourseManager.instance().fetchPermissionProductByPermissionProductReference("PERMISSION_SHARING_SEND_MANDANTID_FOMA");
                                        }
                                    }


                                    // Without a send product the definition keeps its current
                                    // product and the loop moves on.
                                    if (productToSetSender == null) {
                                        logger.error("Could not find the 'sendPermissionProduct' for permissionDefiniton: " + definition + ", skip it.");
                                        continue;
                                    }
                                    // Link the received permission to an existing sent permission product
                                    definition.setPermissionProduct(productToSetSender);
                                    ILPPersistenceManager.instance().getPermissionDefinitionDao().update(definition);
                                } catch(Exception e) {
                                    logger.error("Could not migrate permissionDefinition: " + definition + ", of sharingTransaction: " + sharingTransactions, e);
                                }
                            }
                        } catch(Exception ex) {
                            logger.error("Could not migrate permissionDefinitions and sharings of sharingTransaction: " + transaction, ex);
                        }
                    }
                    return null;
                }
            });
        }
        catch(SQLException se) {
            logger.error("Could not migrate sent permissionDefinitions.", se);
        }
    }

    /**
     * Collects every classification id referenced by the exercise, topic, issue and product join
     * tables, then deletes each classification whose Z_PK is not among them. The delete happens
     * only after all four scans succeed, so a failing query deletes nothing.
     */
    private void removeOrphanedClassifications() {
        try {
            Set<Integer> linkedClassificationIds = new HashSet<>();
            // Each raw row has one column; Integer.valueOf throws on a NULL or non-numeric value,
            // which ends the step in the catch below before anything is deleted.
            for(String[] linkedClassification : ILPPersistenceManager.instance().getExerciseClassificationDao().queryRaw("SELECT DISTINCT Z_CLASSIFICATIONS FROM Z_4EXERCISES;")) {
                linkedClassificationIds.add(Integer.valueOf(linkedClassification[0]));
            }
            for(String[] linkedClassification : ILPPersistenceManager.instance().getTopicClassificationDao().queryRaw("SELECT DISTINCT Z_4CLASSIFICATIONS FROM Z_4TOPICS;")) {
                linkedClassificationIds.add(Integer.valueOf(linkedClassification[0]));
            }
            for(String[] linkedClassification : ILPPersistenceManager.instance().getIssueDefClassificationDao().queryRaw("SELECT DISTINCT Z_4CLASSIFICATIONS1 FROM Z_4ISSUES;")) {
                linkedClassificationIds.add(Integer.valueOf(linkedClassification[0]));
            }
            for(String[] linkedClassification : ILPPersistenceManager.instance().geteProductClassificationDao().queryRaw("SELECT DISTINCT Z_4CLASSIFICATIONS2 FROM Z_EPRODUCT_CLASSIFICATION;")) {
                linkedClassificationIds.add(Integer.valueOf(linkedClassification[0]));
            }

            QueryBuilder<ILPClassification, Integer> classificationQueryBuilder = ILPPersistenceManager.instance().getClassificationDao().queryBuilder();
            Where<ILPClassification, Integer> query = classificationQueryBuilder.where();
            // The NOT IN filter keeps every referenced classification; only unreferenced rows are
            // fetched and passed to delete.
            query.not().in("Z_PK", linkedClassificationIds);
            List<ILPClassification> classificationsToDelete = query.query();

            ILPPersistenceManager.instance().getClassificationDao().delete(classificationsToDelete);
        }
        catch(Exception e) {
            logger.error("Could not delete orphand classifications.", e);
        }
    }

    /**
     * Deletes destination definitions that belong to a course product whose course is missing or
     * not fully loaded. Definitions without a course product and those of fully loaded courses are
     * kept; a failure on one definition is logged and the rest continue.
     */
    private void migrateCourseDefDestinationDefinitions() {
        try {
            logger.info("Migrating destination definitions");

            List<ILPDestinationDefinition> courseDefDestinationDefinitions = ILPCourseManager.instance().fetchAllDestinationDefinitionsHavingCourse();
            if (courseDefDestinationDefinitions != null && !courseDefDestinationDefinitions.isEmpty()) {
                for (ILPDestinationDefinition destinationDefinition : courseDefDestinationDefinitions) {
                    try {
                        ILPCourseProduct courseProduct = destinationDefinition.getCourseProduct();
                        if (courseProduct != null && (courseProduct.getCourse() == null || !courseProduct.getCourse().isFullyLoaded())) {

                            // The definition's id is passed as the node id to delete for that
                            // course product.
                            String nodeId = destinationDefinition.getId();
                            ILPCourseManager.instance().deleteDestinationDefinitionWithIdForCourseProduct(nodeId, courseProduct);

                            logger.info("Deleted destinationDefinitions with id: " + nodeId + " from courseProd: " + courseProduct);
                        }
                    }
                    catch(Exception e) {
                        logger.error("Could not migrate destination defintion: " + destinationDefinition, e);
                    }
                }
            }
        }
        catch(Exception e) {
            logger.error("Could not migrate destinationDefinitions", e);
        }
    }

    /**
     * Marks drawing questions answered where a user answer has text, for sketchpad and SVG-edit
     * exercises of every loaded course. The question's exercise becomes processed with the
     * answer's last update as processed date, and answer, question and exercise are saved. The
     * whole step is one transaction; any error is rethrown inside it, so all changes roll back
     * together.
     */
    private void migrateImageQuestionAnswered60600() {
        try {
            TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int answersMigrated = 0;

                    try {
                        List<ILPCourseDef> courseDefs = ILPCourseManager.instance().fetchAllCoursesLoaded();
                        for (ILPCourseDef courseDef : courseDefs) {

                            List<ILPExercise> drawingExercises = ILPCourseManager.instance().fetchAllExercisesFromCourse_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter_restrictTofavorites(
                                    courseDef, ILPExercise.ExerciseType.EXERCISE_TYPE_SKETCHPAD, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY, ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY, null, false);

                            // Sketchpad and SVG-edit exercises are fetched separately with no
                            // group, subgroup, due date or favourites filter, and the second list
                            // is appended to the first.
                            drawingExercises.addAll(ILPCourseManager.instance().fetchAllExercisesFromCourse_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter_restrictTofavorites(
                                    courseDef, ILPExercise.ExerciseType.EXERCISE_TYPE_SVG_EDIT, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY, ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY, null, false));

                            for (ILPExercise drawingExercise : drawingExercises) {

                                List<ILPAnswer> answers = ILPCourseManager.instance().fetchAnswersWithType_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, drawingExercise);
                                for (ILPAnswer answer : answers) {
                                    // Questions already answered and answers with empty text are
                                    // skipped, so running the step twice changes nothing further.
                                    if (!answer.getQuestion().isAnswered()) {
                                        if (StringUtils.isNotEmpty(answer.getText())) {
                                            answer.getQuestion().setAnswered(true);

                                            answer.getQuestion().getExercise().setProcessed(true);
                                            answer.getQuestion().getExercise().setProcessedDate(answer.getLastUpdate());
                                            answersMigrated++;

                                            ILPPersistenceManager.instance().getAnswerDao().update(answer);
                                            ILPPersistenceManager.instance().getQuestionDao().update(answer.getQuestion());
                                            ILPPersistenceManager.instance().getExerciseDao().update(answer.getQuestion().getExercise());
                                        }
                                    }
                                }
                            }
                        }
                        if (answersMigrated > 0) {
                            logger.info("Successfully migrated drawing exercises to have an answered flag on " + answersMigrated + " exercises");
                        }
                    } catch (Exception e) {
                        logger.error("Could not update db answered flags on drawing exercises", e);
                        throw e;
                    }

                    return null;
                }
            });

        }
        catch(Exception e) {
            logger.error("Could not migrate image questions answered", e);
        }
    }

    /**
     * Gives every scenario without a status one derived from its finished flag: finished scenarios
     * become finished, all others running. Each scenario is saved on its own without a
     * transaction; a failure on one is logged and the loop continues.
     */
    private void migrateScenarioStatus60405() {
        try {
            List<ILPScenario> scenarios = ILPCourseManager.instance().fetchAllScenariosWithoutStatus();

            // A null or empty result ends the step without logging.
            if(CollectionUtils.isEmpty(scenarios)) return;

            int migratedElements = 0;
            for(ILPScenario scenario : scenarios) {
                if (scenario == null) continue;

                try {
                    // A scenario that already has a status is left unchanged even if the query
                    // returned it.
                    if (scenario.getStatus() != null) continue;

                    if (scenario.isFinished())
                        scenario.setStatus(ILPScenario.ScenarioStatus.SCENARIO_STATUS_FINISHED);
                    else
                        scenario.setStatus(ILPScenario.ScenarioStatus.SCENARIO_STATUS_RUNNING);

                    ILPPersistenceManager.instance().getScenarioDao().update(scenario);
                    migratedElements++;

                } catch (Exception e) {
                    logger.error("Could not migrate ScenarioStatus for scenario: " + scenario, e);
                }
            }

            if(migratedElements > 0) {
                logger.info("Successfully migrated ScenarioStatus from " + migratedElements + " Scenarios");
            }
        }
        catch(Exception e) {
            logger.error("Could not migrate Status of ILPScenarios", e);
        }
    }

    /**
     * Gives scenarios and scenario element results that have no id a new random UUID. The two
     * parts are separate try blocks, so a failing scenario query still lets the element results
     * run.
     */
    private void migrateScenarioIDs60404() {
        try {
            List<ILPScenario> scenarios = ILPCourseManager.instance().fetchAllScenarioWhereIdIsNull();

            if(scenarios != null && !scenarios.isEmpty()) {
                for (ILPScenario scenario : scenarios) {
                    // Only an SQLException is caught per item; any other exception ends the loop
                    // through the outer catch.
                    try {
                        scenario.setId(UUID.randomUUID().toString());
                        ILPPersistenceManager.instance().getScenarioDao().update(scenario);
                    }
                    catch(SQLException e) {
                        logger.error("Could not generate missing id of migrated scenario: " + scenario, e);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("Could not generate missing ids of migrated scenarios. ", e);
        }

        try {
            List<ILPScenarioElementResult> scenarioElementResults = ILPCourseManager.instance().fetchAllScenarioResultsWhereIdIsNull();

            if(scenarioElementResults != null && !scenarioElementResults.isEmpty()) {
                for (ILPScenarioElementResult scenarioElementResult : scenarioElementResults) {
                    try {
                        scenarioElementResult.setId(UUID.randomUUID().toString());
                        ILPPersistenceManager.instance().getScenarioElementResultDao().update(scenarioElementResult);
                    }
                    catch(SQLException e) {
                        logger.error("COuld not generate missing id of migrated scenarioElementResult: " + scenarioElementResult, e);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.error("Could not generate missing ids of migrated scenariosElementResults. ", e);
        }
    }

    /**
     * Rewrites each scenario element result's JSON so that answer arrays are keyed by question
     * reference instead of question pk. Example: {"42":["a"],"note":"x"} with question 42 having
     * reference "Q1" becomes {"Q1":["a"]}; keys that do not map to a question with an array are
     * dropped. A result where no key maps stays unchanged.
     */
    private void migrateScenarioResultJSON60404() {
        try {
            final List<ILPScenarioElementResult> elemResList = ILPCourseManager.instance().fetchAllScenarioElementResults();

            // Nothing to rewrite means no transaction is opened.
            if(CollectionUtils.isEmpty(elemResList)) return;

            // The lock on the connection source object keeps this transaction from overlapping
            // with other code that locks the same object.
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {

                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        int migrationCount = 0;

                        try {
                            for (ILPScenarioElementResult scenarioElemRes : elemResList) {
                                if (scenarioElemRes == null) continue;

                                try {
                                    // Null and empty results are skipped; a result that is not
                                    // valid JSON throws and is logged by the per-result catch.
                                    if (scenarioElemRes.getResult() == null || scenarioElemRes.getResult().isEmpty()) continue;

                                    JSONObject resultJSON = new JSONObject(scenarioElemRes.getResult());
                                    JSONObject newResultJSON = new JSONObject();

                                    //iterate through all keys -> check if they are a valid questionId -> lookup question -> get textInputAnswers from resultJSON -> add into resultJSON again with question Reference as key
                                    for (Iterator<?> iterator = resultJSON.keys(); iterator.hasNext(); ) {
                                        Object keyObj = iterator.next();

                                        // Only keys that NumberUtils reports as parsable numbers
                                        // are treated as question pks; a decimal key such as "4.2"
                                        // passes here, makes Integer.parseInt throw, and the whole
                                        // result is skipped by the catch.
                                        if (!(keyObj instanceof String) || !NumberUtils.isParsable(((String) keyObj))) continue;

                                        String key = (String) keyObj;

                                        ILPQuestion question = ILPCourseManager.instance().fetchQuestionFromPk(Integer.parseInt(key));

                                        if (question == null) continue;

                                        //Now question exists checked with result key

                                        JSONArray userAnswers = resultJSON.optJSONArray(String.valueOf(question.getPk()));

                                        // The array is read back under the question's pk as a
                                        // string, so a key "042" finds question 42 but no array
                                        // under "42" and is skipped.
                                        if (userAnswers == null) continue;

                                        //Write info into new data format
                                        newResultJSON.put(question.getReference(), userAnswers);
                                    }

                                    // Only results that produced at least one rekeyed entry are
                                    // saved and counted.
                                    if (newResultJSON.length() > 0) {
                                        scenarioElemRes.setResult(newResultJSON.toString());
                                        ILPPersistenceManager.instance().getScenarioElementResultDao().update(scenarioElemRes);
                                        migrationCount++;
                                    }
                                } catch (Exception e) {
                                    logger.error("Could not migrate scenarioElemRes Result json: " + scenarioElemRes, e);
                                }
                            }

                            if (migrationCount > 0) {
                                logger.info("Successfully migrated results JSON from " + migrationCount + " ScenarioElementResults");
                            }
                        }
                        catch(Exception e) {
                            logger.error("Could not update db with migrated scenarioElementResults JSON", e);
                            throw e;
                        }

                        return null;
                    }
                });
            }
        }
        catch (Exception e) {
            logger.error("Could not migrate results JSON from ScenarioElementResults", e);
        }
    }

    /**
     * Runs one statement and reports whether the intended column is now present: blank input
     * returns true without running anything, success returns true, and an SQLException mentioning
     * "duplicate column name" in its message or its cause's message also returns true. Any other
     * SQLException is logged as a warning and gives false; exceptions of other types propagate to
     * the caller.
     */
    private boolean executeSQLStatement(DatabaseConnection databaseConnection, String sqlStatement) {
        if(StringUtils.isBlank(sqlStatement)) return true;
        try {
            databaseConnection.executeStatement(sqlStatement, DatabaseConnection.DEFAULT_RESULT_FLAGS);
            return true;
        }
        catch (SQLException sqlEx) {
            // Both message checks are null-guarded and joined with a single &, so both are
            // evaluated; the warning is logged only when neither message mentions a duplicate
            // column.
            if(!(sqlEx.getMessage() != null && sqlEx.getMessage().contains("duplicate column name")) & !(sqlEx.getCause() != null && sqlEx.getCause().getMessage() != null && sqlEx.getCause().getMessage().contains("duplicate column name"))) {
                logger.warn("Could not execute statement: " + sqlStatement + ", reason: ", sqlEx);
            }
            else {
                return true;
            }
            return false;
        }
    }
}
