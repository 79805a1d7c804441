/*
 * Opens the database through SQLiteOpenHelper and exposes an OrmLite AndroidConnectionSource built
 * on this helper. In onCreate and onUpgrade, the raw SQLiteDatabase handed in is registered as the
 * connection source's special connection unless one is already registered. It is cleared
 * afterwards only if that callback registered it. The constructor takes a DatabaseContext, so the
 * given name resolves to a file in the workspace data folder.
 */
package ch.miretec.ilp.android.base.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.support.DatabaseConnection;

import java.io.File;
import java.sql.SQLException;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static ILogger logger = ILPLogManager.getLogger(DatabaseHelper.class);

    private Context context;

    /**
     * Static, and read only for the constructor's log line; doesDatabaseExist resolves its own
     * local path.
     */
    private static File dbFile;

    /**
     * Created during field initialization, before the constructor body runs, with this helper as
     * the source of its databases.
     */
    private AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);

    public DatabaseHelper(final DatabaseContext context, final String dbName, final int dbVersion) {
        super(context, dbName, null, dbVersion);

        this.context = context;
        dbFile = context.getDatabasePath(dbName);

        logger.info("Database location at: " + dbFile.getAbsolutePath());
    }

    /**
     * @return true if database exists, false if not
     */
    public boolean doesDatabaseExist() {
        // Checks for the file rather than opening the database, so this call does not create it
        // the way getWritableDatabase would.
        File dbFile = context.getDatabasePath(getDatabaseName());

        return dbFile.exists() ? true : false;
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		/*
		 * the android database code does not have a java
		 * SQLiteDatabase.onUpgrade(...) but instead relies on one or more
		 * _calls_ to SQLiteDatabase.execSQL. So we have to have a connection
		 * which is tied to the database argument.
		 */
        DatabaseConnection connection = this.getConnectionSource().getSpecialConnection(getDatabaseName());
        // Records whether this call installed the special connection. The finally block then
        // clears only a connection this call owns and leaves one set by an outer caller in place.
        boolean clearSpecial = false;

        if (connection == null) {
            clearSpecial = true;
            // Wraps the database passed in by SQLiteOpenHelper; the true argument marks the
            // connection as read-write.
            connection = new AndroidDatabaseConnection(database, true);
            try {
                getConnectionSource().saveSpecialConnection(connection);
            } catch (final SQLException e) {
                // The save failure is rethrown unchecked because this override cannot declare
                // SQLException.
                throw new IllegalStateException("Could not save special connection", e);
            }
        }

        try {
            // Runs the private overload while the special connection is in place; the finally
            // block clears it even if the upgrade throws.
            onUpgrade(oldVersion, newVersion);
        } finally {
            if (clearSpecial) {
                getConnectionSource().clearSpecialConnection(connection);
            }
        }
    }

    private void onUpgrade(final int oldVersion, final int newVersion) {
    }

    @Override
    public void close() {
        super.close();
    }

    public AndroidConnectionSource getConnectionSource() {
        return connectionSource;
    }

    public void setConnectionSource(final AndroidConnectionSource connectionSource) {
        this.connectionSource = connectionSource;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        DatabaseConnection connection = this.getConnectionSource().getSpecialConnection(getDatabaseName());
        boolean clearSpecial = false;

        if (connection == null) {
            clearSpecial = true;
            final AndroidDatabaseConnection underlyingConnection = new AndroidDatabaseConnection(database, true);
            connection = underlyingConnection;
            try {
                getConnectionSource().saveSpecialConnection(connection);
            } catch (final SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }

        if (clearSpecial) {
            getConnectionSource().clearSpecialConnection(connection);
        }
    }
}
