/*
 * Static helpers for the Android runtime: reading the app version from the package manager,
 * comparing it with the version SystemHelper stores to tell fresh installs from updated ones,
 * logging device details, estimating screen inches and exiting the process. Call setProgramVersion
 * before the version comparisons, or they see "0".
 */
package ch.miretec.ilp.android.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;

import java.util.Locale;

public class AndroidSystemHelper {

	/**
	 * A failed lookup in setProgramVersion leaves the previous value in place.
	 */
	private static String programVersionInBundle = "0";
	private static ILogger logger = ILPLogManager.getLogger(AndroidSystemHelper.class);
	
	public static String programVersionInBundle() {
		return AndroidSystemHelper.programVersionInBundle;
	}

	public static String androidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * sets the program version variable which gets populated from the android
	 * manifest version
	 * 
	 * @param context the current application context
	 */
	public static void setProgramVersion(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			String version = packageInfo.versionName;
			version = StringHelper.extractStringFrom_until(version, " ");
			programVersionInBundle = version;
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("Cannot set program version: " + e.getLocalizedMessage());
		}
	}

	/**
	 * sets the database program version entry to the current program version (synchronizes the both)
	 */
	public static void updateProgramVersion() {
		SystemHelper.updateProgramVersion(programVersionInBundle());
	}	
	
	/**
	 * uses the database program version to determine the first installation date (is set on program change also!)
	 */
	public static void updateInstallationDate() {
		// Passes whether a first-installation date is present while the stored version differs
		// from the bundle version.
		SystemHelper.updateInstallationDate(isUpdatedInstallation());
	}

	public static boolean isFreshInstallation() {
		// True when the stored first-installation date is empty or the stored version differs from
		// the bundle one, so an updated install also counts as fresh here.
		return "".equals(SystemHelper.firstInstallationDateAsString()) || SystemHelper.programVersion().equals(programVersionInBundle()) == false;
	}
	
	public static boolean isUpdatedInstallation() {
		return SystemHelper.firstInstallationDateAsString() != null && programVersionInBundle().equals(SystemHelper.programVersion()) == false;		
	}
			
	public static void setThreadPolicy() {
		// permitAll lifts every StrictMode thread check, so disk and network work on the calling
		// thread is no longer flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
	
	public static void logModel() {
		logger.info(String.format(Locale.ENGLISH, "Android System version: %s", Build.VERSION.RELEASE));
		logger.info(String.format(Locale.ENGLISH, "Manufacturer: %s", Build.MANUFACTURER));
		logger.info(String.format(Locale.ENGLISH, "Brand: %s", Build.BRAND));
		logger.info(String.format(Locale.ENGLISH, "Product: %s", Build.PRODUCT));
		logger.info(String.format(Locale.ENGLISH, "Model: %s", Build.MODEL));
		logger.info(String.format(Locale.ENGLISH, "CPU: %s", Build.CPU_ABI));

	}


	public static double getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display  = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// Pixels divided by dots per inch give inches per axis, and the diagonal follows by
		// Pythagoras. Example: 1080 by 1920 pixels at 400 dpi gives 2.7 and 4.8 inches, about 5.5
		// inches diagonal.
		double scaleFactorX = metrics.widthPixels / metrics.xdpi;
		double scaleFactorY = metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(Math.pow(scaleFactorX, 2) + Math.pow(scaleFactorY, 2));
	}

	public static boolean isPhoneScreenSize(Context context) {
		// Diagonals under 7 inches count as a phone, so the 5.5-inch example above returns true.
		return getScreenSize(context) < 7.0;
	}

    /**
     * Waits one second, flushes buffered logs so nothing is lost, then terminates the JVM with
     * status 0. An interrupted sleep is ignored and the exit still happens.
     */
    public static void restartApp() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }

		SystemHelper.flushAllLogs();
        System.exit(0);
    }

}
