/*
 * Copies the app's database file, named by the application config, to the external storage root as
 * "backup_" followed by that name. The copy runs through file channels and happens only when
 * external storage is writable and the database file exists; otherwise a warning is logged and
 * nothing is written. Exceptions are caught and logged rather than passed to the caller.
 */
package ch.miretec.ilp.android.base.helper;

import android.content.Context;
import android.os.Environment;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class DatabaseBackupHelper {

    private static ILogger logger = ILPLogManager.getLogger(DatabaseBackupHelper.class);

    /**
     * Static state that is reset at the start of each copy. success is read only at the end to
     * decide whether to log completion.
     */
    private static File dbFile;
    private static boolean success;

    public static void copyDatabaseToExternalStorage(Context context) {
        success = false;
        String dbFileName = ApplicationConfig.instance().getString(ILPBookTypes.kApplicationConfigDatabaseFile);
        // The path is resolved through the given context, so passing a DatabaseContext yields a
        // path in the workspace data folder.
        dbFile = context.getDatabasePath(dbFileName);

        logger.info("Backup Database");

        try {

            File sdDir = Environment.getExternalStorageDirectory();

            if (sdDir.canWrite()) {
                final String backupDbFileName = "backup_" + dbFileName;
                File backupDBFile = new File(sdDir, backupDbFileName);

                if (dbFile.exists()) {

                    // The nested finally closes the source even if opening the destination fails,
                    // and closes the destination whenever it was opened.
                    FileChannel src = new FileInputStream(dbFile).getChannel();
                    FileChannel dst = null;
                    try {
                        dst = new FileOutputStream(backupDBFile).getChannel();
                        // Requests the whole source, from position 0 for src.size() bytes, in one
                        // transfer.
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        try {
                            src.close();
                        } finally {
                            if (dst != null) {
                                dst.close();
                            }
                        }
                    }

                    // Reached only when the transfer and both closes finished without throwing.
                    success = true;

                } else {

                    logger.warn("Could not copy database, no database found");

                }
            } else {

                logger.warn("Could not write to external storage");

            }

        } catch (Exception e) {

            logger.error("Could not copy Database to external storage");

        }

        if (success) {
            logger.info("Backup complete");
        }
    }
}
