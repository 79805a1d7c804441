/*
 * Puts files and data where other apps can open them, and launches a viewer for them. Copies go
 * either to a folder on the external storage root or to the app-specific external files directory.
 * The folder is named by the "resourcePath" preference, falling back to the application name when
 * that is empty; the input stream variant always uses the application name. Sharing turns a file
 * into a content URI through the androidx FileProvider and starts an ACTION_VIEW intent with read
 * permission granted. The copy methods log failures and return null instead of throwing.
 */
package ch.miretec.ilp.android.base.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class FileProvider {

    private static ILogger logger = ILPLogManager.getLogger(FileProvider.class);

	/**
	 * Used for permission checks, preferences, storage folders and starting the viewer intent.
	 */
	private Activity activity;

	public FileProvider(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the file at the path of the provided URL with the given type in an external application.
	 *
	 * @param url location of the file
	 * @param type MIME type of the file
	 */
	public void provideFileAndOpenExternally(final URL url, final String type) {
        // Only the URL's path is used, so scheme, host and query are ignored, and the path must
        // name a local file.
        File externalFile = new File(url.getPath());

        shareProvidedFileWithApplication(externalFile, type);
    }

	public void provideDataAndOpenExternally(@NonNull final byte[] data, @NonNull final String fileName, @NonNull final String type) {
		// Opening is skipped when the copy returned null. The file URI's path maps back to the
		// file that was written.
		Uri fileURI = copyDataToExternalStorage(data, fileName);

		if (fileURI != null) {
			shareProvidedFileWithApplication(new File(fileURI.getPath()), type);
		}
	}

    private void shareProvidedFileWithApplication(@NonNull final File externalFile, @NonNull final String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String packageName = activity.getPackageName();
        // The authority must match the provider declared for this package, e.g. package "x.y"
        // gives "ch.miretec.ilp.x.y.fileprovider". getUriForFile throws if the file is outside
        // the provider's configured paths.
        String authorityName = "ch.miretec.ilp." + packageName + ".fileprovider";

        Uri fileURI = androidx.core.content.FileProvider.getUriForFile(activity, authorityName, externalFile);

        intent.setDataAndType(fileURI, type);
        // CLEAR_TOP is set first with setFlags and read permission is added afterwards, so the
        // receiving app can read the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(intent);
    }

	/**
	 * Creates a local copy of the file behind the provided url and places it in external storage.
	 *
	 * @param url to the file to copy.
	 */
	public Uri copyFileToExternalStorage(final URL url) {
		FileInputStream src = null;
		FileOutputStream dst = null;
		Uri fileURI = null;

        // Both permissions are checked before any file work; a missing one ends the method with
        // null and only a log entry.
        int grantedRead = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (grantedRead != PackageManager.PERMISSION_GRANTED) {
            logger.error("Could not copy file to external storage, missing permission for READ");
            return null;
        }


        int grantedWrite = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (grantedWrite != PackageManager.PERMISSION_GRANTED) {
            logger.error("Could not copy file to external storage, missing permission for WRITE");
            return null;
        }

		try {
			// This destination folder sits directly under the external storage root, unlike the
			// other copy methods, which use the app-specific external files directory.
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();

			if (Environment.getExternalStorageDirectory().canWrite()) {
				Uri uri = Uri.parse(url.toString());
				String path = uri.getPath();

				// The file name is the last path segment: /a/b/c.pdf gives c.pdf, and /a/b/ gives
				// b because split drops trailing empty strings.
				String str[] = path.split("/");
				String filename = str[str.length - 1];

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String resourcePath = sharedPreferences.getString("resourcePath", "");

                // resourcePath is appended to the storage path as a plain string, so it must start
                // with a separator, as the fallback does.
                if (resourcePath == null || resourcePath.length() <= 0) {
                    resourcePath = File.separator + ILPBaseRegistry.instance().getApplicationName();
                }

                File folder = new File(SDPath + resourcePath);
                if (!folder.exists()) {
                    // mkdir creates only the last level, so the folder is created only when its
                    // parent already exists.
                    folder.mkdir();
                }

				File workspacePath = ILPBaseTypes.getWorkspaceAssetsFolder();
				// The source is the URL path resolved inside the workspace assets folder, not the
				// URL itself. When that file is missing, nothing is copied and fileURI stays null.
				File assetURL = new File(workspacePath, uri.getPath());
				File dstFile = new File(folder, filename);

				if (assetURL.exists()) {
					src = new FileInputStream(assetURL);
					dst = new FileOutputStream(dstFile);
					dst.getChannel().transferFrom(src.getChannel(), 0, src.getChannel().size());

					String packageName = activity.getPackageName();
					String authorityName = "ch.miretec.ilp." + packageName + ".fileprovider";
					fileURI = androidx.core.content.FileProvider.getUriForFile(activity, authorityName, dstFile);
				}
			}
			logger.info("Saving file to external storage complete, stored under: " + fileURI);
		} catch (Exception e) {
			logger.error("Could not save file to external storage: " + StringHelper.removeURLParams(url), e);
		} finally {
			// Either stream may still be null here if the copy never started.
			try {
				if (src != null) {
					src.close();
				}
				if (dst != null) {
					dst.close();
				}
			} catch (Exception e2) {
				logger.warn("Could not close File I/O Streams");
			}
		}
		return fileURI;
	}

	/**
	 * Saves the data in InputStream to external storage
	 *
	 * @param is stream with the data to save
	 * @param fileName name of the target file
	 */
    public String copyFileToExternalStorage(@NonNull final InputStream is, @NonNull final String fileName) {
        // Both permissions are checked before deciding, so each missing one is logged. The user is
        // alerted only in the denied branch.
        boolean grantedStorage = true;

        int grantedRead = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (grantedRead != PackageManager.PERMISSION_GRANTED) {
            logger.error("Could not copy file to external storage, missing permission for READ");
            grantedStorage = false;
        }

        int grantedWrite = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantedWrite != PackageManager.PERMISSION_GRANTED) {
            logger.error("Could not copy file to external storage, missing permission for WRITE");
            grantedStorage = false;
        }

        File targetFile = null;

        if (grantedStorage) {
            try {

                // Writes to a folder named after the application under the app-specific external
                // files directory; mkdirs also creates any missing parent folders.
                if (activity.getExternalFilesDir(null).canWrite()) {

                    String appName = ILPBaseRegistry.instance().getApplicationName();
                    File rootDirectory = new File(activity.getExternalFilesDir(null), appName);

                    if (!rootDirectory.exists()) {
                        rootDirectory.mkdirs();
                    }
                    targetFile = new File(rootDirectory, fileName);

                    OutputStream os = null;

                    try {
                        os = new FileOutputStream(targetFile);

                        int read = 0;
                        // Copies in 1024-byte chunks. The loop stops when read returns -1 at the
                        // end of the stream, or 0.
                        byte[] bytes = new byte[1024];

                        while ((read = is.read(bytes)) > 0) {
                            os.write(bytes, 0, read);
                        }

                        logger.info("Saving file to external storage complete, stored under: " + targetFile.getPath());
                    } catch (IOException e) {
                        logger.warn("Could not copy file to: " + targetFile.getPath(), e);
                        // Clearing targetFile makes the method return null, even though a partial
                        // file may remain on disk.
                        targetFile = null;
                    } finally {
                        try {
                            // The input stream is closed here in every outcome, so the caller gets
                            // it back closed.
                            is.close();
                        } catch (Exception e) {
                            /* no-op */
                        }
                        try {
                            os.close();
                        } catch (Exception e) {
                            /* no-op */
                        }
                    }
                } else {
                    logger.warn("App does not have permission to write on external storage. ");
                }
            } catch (Exception e) {
                logger.error("Could not save file to external storage: " + fileName, e);
            }

            // targetFile is null when nothing was started or when the copy failed partway.
            return targetFile != null ? targetFile.getAbsolutePath() : null;
        } else {
            // Alerts the user with that label key and returns null.
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("label.storage.notGranted");
            return null;
        }
	}

	/**
	 * Saves the data provided to external storage with the provided fileName.
	 *
	 * @param data bytes to save
	 * @param fileName name of the target file
	 */
	public Uri copyDataToExternalStorage(@NonNull final byte[] data, @NonNull final String fileName) {
		logger.info("Saving data to external storage");
		Uri fileURI = null;

        try {

            // No runtime permission is checked here, only whether the app-specific external files
            // directory is writable.
            if (activity.getExternalFilesDir(null).canWrite()) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

                String resourcePath = sharedPreferences.getString("resourcePath", "");

                if (resourcePath == null || resourcePath.length() <= 0) {
                    resourcePath = File.separator + ILPBaseRegistry.instance().getApplicationName();
                }

                // Here resourcePath is resolved as a child of the app-specific external files
                // directory.
                File folder = new File(activity.getExternalFilesDir(null), resourcePath);

                if (!folder.exists()) {
                    folder.mkdir();
                }
                File dstFile = new File(folder, fileName);

                // FileUtils.writeByteArrayToFile creates missing parent directories and overwrites
                // an existing file of the same name.
                FileUtils.writeByteArrayToFile(dstFile, data);
                // Returns a file URI, which provideDataAndOpenExternally turns back into a File
                // before sharing.
                fileURI = Uri.fromFile(dstFile);
                logger.info("Saving data to external storage complete, stored under: " + fileURI.toString());
            } else {
                logger.warn("App does not have permission to write on external storage. ");
            }
        } catch (final Exception e) {
            logger.error("Could not save data to external storage", e);
        }
		return fileURI;
	}
}
