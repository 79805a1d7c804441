/*
 * Redirects database file lookup and opening to the workspace data folder. Code that opens a
 * database by name through this context therefore works on a file there instead of in the app's
 * default database directory. Both openOrCreateDatabase overloads end in
 * SQLiteDatabase.openOrCreateDatabase on the path from getDatabasePath.
 */
package ch.miretec.ilp.android.base.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import ch.miretec.ilp.base.co.ILPBaseTypes;

import java.io.File;

/**
 * A context wrapper that places the databases in the workspace data folder.
 */
public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(final Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(final String name) {
        return new File(ILPBaseTypes.getWorkspaceDataFolder(), name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(final String name, final int mode, final SQLiteDatabase.CursorFactory factory, final DatabaseErrorHandler errorHandler) {
        // The error handler is dropped, and the call goes to the three-argument overload.
        return openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(final String name, final int mode, final SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
    }

}
