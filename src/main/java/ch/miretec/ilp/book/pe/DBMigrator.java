/*
 * Runs a database migration in phases and leaves the actual work to a DBMigrationHandler, giving
 * it the version stored under DB_VERSION in the system-property table, or 0 when none is stored.
 * preMigrateDatabaseNative opens a native connection through ILPPersistenceManager and creates
 * ZILPSYSTEMPROPERTY if it is missing. It then reads the version with raw SQL, calls the handler
 * and shuts the manager down. postMigrateDatabase and finalizeDbMigration read the version through
 * ILPCourseManager instead. updateDBVersionInSystemProperty stores the bundle version as the new
 * DB version and never lowers it.
 */
package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.mo.ILPSystemProperty;

import com.j256.ormlite.support.DatabaseConnection;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;

public class DBMigrator {
	/* ====================================================================================================
	 * CONSTANTS
	 * ====================================================================================================
	 */
	public static final String DB_VERSION_KEY = "DB_VERSION";
	
	/**
	 * Each phase method receives the stored version. The pre phase also gets the open connection,
	 * which is closed as soon as the handler returns.
	 */
	public interface DBMigrationHandler {
    	public void preMigrateToLatestVersion(long version, DatabaseConnection dbConn);
		public void postMigrateToLatestVersion(long version);
		public boolean finalizeMigrateToLatestVersion(long version);
	}
	
	/* ====================================================================================================
	 * STATICS
	 * ====================================================================================================
	 */
    private static ILogger logger = ILPLogManager.getLogger(DBMigrator.class);

	/* ====================================================================================================
	 * INSTANCE VARIABLES
	 * ====================================================================================================
	 */
    private DBMigrationHandler handler;
	private File databaseDir;
	private String databaseFilename;
	private String currentBundleVersion;
	/**
	 * Passed to configureNativeInstance when connecting; separate from the DB_VERSION value kept
	 * in the system-property table.
	 */
	private int databaseVersion;
	
    /**
     * Set by connectNativeDatabase and used by the raw SQL helpers; valid only until
     * closeNativeDatabaseConnection shuts the manager down.
     */
    private DatabaseConnection dbConn;
    
    
	/* ====================================================================================================
	 * INSTANTIATION
	 * ====================================================================================================
	 */
	public DBMigrator(String currentBundleVersion){
		this.currentBundleVersion = currentBundleVersion;
	}
	
	/**
	 * Leaves handler, bundle version and database location null, which is enough only for
	 * _regex_checkAndFormatVersionNumber.
	 */
	public DBMigrator(){
		
	}
	
	/**
	 * The only constructor that sets databaseDir, databaseFilename and databaseVersion, which
	 * preMigrateDatabaseNative needs to connect.
	 */
	public DBMigrator(DBMigrationHandler handler, File databaseDir, String databaseFilename, String currentBundleVersion,  int databaseVersion){
		this.handler = handler;
		this.databaseDir = databaseDir;
		this.databaseFilename = databaseFilename;
		this.currentBundleVersion = currentBundleVersion;
		this.databaseVersion = databaseVersion;
	}
	
	/**
	 * Enough for the post, finalize and update phases; preMigrateDatabaseNative would fail on the
	 * null databaseDir and throw its wrapped exception.
	 */
	public DBMigrator(DBMigrationHandler handler,  String currentBundleVersion){
		this.currentBundleVersion = currentBundleVersion;
		this.handler = handler;
	}
	
	
	/* ====================================================================================================
	 * DATABASE ACCESS
	 * ====================================================================================================
	 */
	
	public void preMigrateDatabaseNative() throws Exception {
		
		try {
			logger.info("Premigrating Database with native connection");
			connectNativeDatabase();
				
			Long currentDbVersion = null;
			// A newly created table has no rows, so the version stays null and becomes 0 below.
			if (!checkIfSystemTableExists()) {
				createSystemTable();
			} else {
				currentDbVersion = getVersionFromSystemPropertyTable();
			}
			
			if (currentDbVersion == null) {
				currentDbVersion = 0L;
			}
			
			logger.info("Current db_version: " + currentDbVersion);
			
			// The handler runs while dbConn is open; the finally block closes it right after, on
			// success as well as on failure.
			handler.preMigrateToLatestVersion(currentDbVersion, dbConn);
			
			
		} catch (Exception e) { 
			// Every failure, including one thrown by the handler, is rethrown as a single checked
			// exception with the original as its cause.
			throw new Exception("Could not premigrate database", e);
		} finally {
			closeNativeDatabaseConnection();
		}
	}
	
	public void postMigrateDatabase() throws Exception{
		logger.info("Postmigrating database");
		try {
			
			// Reads through the course manager instead of the native connection, which the pre
			// phase has already shut down.
			ILPSystemProperty dbVersionProperty = ILPCourseManager.instance().fetchSystemPropertyByKey(DB_VERSION_KEY);
			Integer currentDbVersion = null;
			if (dbVersionProperty != null) {
				currentDbVersion = dbVersionProperty.intValue();
			}
			
			if (currentDbVersion == null) {
				currentDbVersion = 0;
			}
			
			logger.info("Current db_version: " + currentDbVersion);
			
			handler.postMigrateToLatestVersion(currentDbVersion);
			
		} catch (Exception e) { 
			throw new Exception("Could not postmigrate database", e);
		}
		
	}

	public boolean finalizeDbMigration() {
		logger.info("Finalize database migration");
		ILPSystemProperty dbVersionProperty = ILPCourseManager.instance().fetchSystemPropertyByKey(DB_VERSION_KEY);
		Integer currentDbVersion = null;
		if (dbVersionProperty != null) {
			currentDbVersion = dbVersionProperty.intValue();
		}
		
		if (currentDbVersion == null) {
			currentDbVersion = 0;
		}
		
		// Returns the handler's verdict directly; unlike the other phases, nothing here wraps
		// exceptions.
		return handler.finalizeMigrateToLatestVersion(currentDbVersion);
	}

	public void updateDBVersionInSystemProperty() throws Exception{
		logger.info("Update db_version to current bundle version: "+ currentBundleVersion);
		try {
			 ILPSystemProperty dbVersionProperty = ILPCourseManager.instance().fetchSystemPropertyByKey(DB_VERSION_KEY);
			 // The bundle version string is turned into the integer form that is compared with the
			 // stored value below.
			 Integer newDbVersion = SystemHelper.checkAndFormatVersionNumber(currentBundleVersion);
			 
			 
			 // Equal or lower targets are skipped: a stored 10200 against a new 10100 or 10200
			 // leaves the row unchanged. A stored value that is not numeric makes parseInt throw,
			 // which is wrapped below.
			 if (dbVersionProperty != null && Integer.parseInt(dbVersionProperty.getValue()) >= newDbVersion.intValue()) {
					logger.info("Prevented updating current db version because target version is not higher than the current");
			 } else {
				 String dbVersionString = String.valueOf(newDbVersion);
				 ILPCourseManager.instance().updateOrCreateSystemProperty(DB_VERSION_KEY, dbVersionString);
			 }		
		} catch (Exception e) {
			throw new Exception("Could not update/create DB_Version in ILPSystemProperty with bundleVersion: " + currentBundleVersion, e);
		}
	}
	
	
	private void connectNativeDatabase() throws SQLException {
		ILPPersistenceManager.instance().configureNativeInstance(databaseDir.getAbsolutePath(), databaseFilename, databaseVersion);		
		// Opens a read-write connection from the ORMLite connection source that
		// configureNativeInstance has just set up.
		dbConn = ILPPersistenceManager.instance().getConnectionSource().getReadWriteConnection(null);
	}
	
	private void closeNativeDatabaseConnection() {
		// Shuts down the whole persistence manager instance, not just this connection.
		ILPPersistenceManager.instance().shutdown();
	}
	
	private boolean checkIfSystemTableExists() throws SQLException {
		return dbConn.isTableExists("ZILPSYSTEMPROPERTY");
	}
	
	private void createSystemTable() throws SQLException {
		// %S upper-cases its argument, which leaves the already upper-case column names ZKEY and
		// ZVALUE as they are.
		String createSystemTableSQL = String.format(Locale.ENGLISH, "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %S VARCHAR NOT NULL , %S VARCHAR)", "ZILPSYSTEMPROPERTY", "Z_PK", "ZKEY", "ZVALUE");
		dbConn.executeStatement(createSystemTableSQL, DatabaseConnection.DEFAULT_RESULT_FLAGS);
	}
	
	
	private Long getVersionFromSystemPropertyTable() throws SQLException {
		String countVersionSQL = String.format(Locale.ENGLISH, "SELECT COUNT(*) FROM %s WHERE %s = '%s'", "ZILPSYSTEMPROPERTY", "ZKEY", DB_VERSION_KEY);
		// Counting first lets a missing DB_VERSION row give null, which the caller turns into 0.
		if (dbConn.queryForLong(countVersionSQL) == 0) {
			return null;
		}
		String selectVersionSQL = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s = '%s'", "ZVALUE", "ZILPSYSTEMPROPERTY", "ZKEY", DB_VERSION_KEY);
		return dbConn.queryForLong(selectVersionSQL);
	}
	
	
	/**
	 * Turns a version of two or three dot-separated parts of one or two digits each into a
	 * six-digit number. For example, "1.2.3" becomes "01.02.03", then "010203", then 10203; "1.2"
	 * becomes "0102", is padded to "010200" and gives 10200; "12.34.56" gives 123456. Any failure,
	 * including a null version, is logged and rethrown as "Could not format db_version".
	 */
	public Integer _regex_checkAndFormatVersionNumber(String version) throws Exception {
		// Matches 1.2, 01.2, 12.34 or 1.2.3, but not a single part, a fourth part, or parts longer
		// than two digits.
		String versionRegex = "(?:[0-9])?[0-9]\\.(?:[0-9])?[0-9](?:\\.(?:[0-9])?[0-9])?";
		
		try {
			if (!version.matches(versionRegex)) {
				String errorMessage = "DB_Version does not match required format. db_version: " + version;
				logger.error(errorMessage);
				// This exception is caught by the catch below, so callers receive the "Could not
				// format" exception with this one as its cause.
				throw new Exception(errorMessage);
			}
			
			// pad single digits to two, drop the dots and right-pad with zeros to six digits
			return Integer.valueOf(String.format("%1$-6s", version.replaceAll("(\\b\\d\\b)", "0$1").replaceAll("\\.", "")).replace(" ", "0"));
			
		} catch (Exception e) {
			String errorMessage = "Could not format db_version: " + version;
			logger.error(errorMessage);
			throw new Exception(errorMessage, e);
		}
	}
}
