/*
 * Static helpers that answer questions about the host, the app and its stored state. They cover
 * directory paths built from the registry's working directory and environment variables, version
 * comparison and packing, install dates and a start count kept in UserDefaults, device and
 * settings logging, MIME type checks, an HTML view of the newest log file, and a network-corrected
 * clock. Persisted values are read through UserDefaults.globalDefaults(), and each write here is
 * followed by synchronizeUserDefaults(). Two pieces of class state are shared by all callers: a
 * startup log buffer that addToLogBuffer fills and flushStartupLogBuffer empties, and a cached
 * offset to network time that currentNetworkTime reuses for five minutes after each successful
 * query, read and written under the class lock.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.NSComparisonResult;
import ch.miretec.ilp.base.fo.UIDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.net.time.TimeUDPClient;

public class SystemHelper {

    /**
     * Pattern that getISODateNow uses to write install dates; firstInstallationDate and
     * lastInstallationDate try a time-with-zone parser first and fall back to a plain ISO parser
     * for values in an older form.
     */
    private static final String ISO_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss zzz";
    private static final String WORKSPACE_DIR = "WORKSPACE_DIR";

    /**
     * Keys looked up in ApplicationConfig: the name is used by applicationName and userAgent, and
     * the base name by applicationBaseName, which tmpDirectory uses as the temp subfolder.
     */
    public final static String kApplicationConfigApplicationName="ILPBase.system.application.name";
    public final static String kApplicationConfigBundleIdentifier="ILPBase.system.application.bundleIdentifier";
    public final static String kApplicationConfigApplicationBaseName="ILPView.app.basename";
    public final static String kApplicationConfigLog4JConfigFile="log4j.config.file";


    /**
     * Folder names below the working directory: cachesDirectory appends "Caches", and the image
     * and blob cache paths append their names below that, e.g. a working directory "/w" gives
     * "/w/Caches/blobs".
     */
    public static final String kCacheDir = "Caches";
    public static final String kImageCacheDir = "imageCache";
    public static final String kBlobsCacheDir = "blobs";


    /**
     * Created at class load; initLogger replaces it with a fresh instance from ILPLogManager, and
     * every method here logs through whichever instance is current at the time of the call.
     */
    private static ILogger logger = ILPLogManager.getLogger(SystemHelper.class);

    // Collects some log statements which will be written later to the log file for better debugging
    private static StringBuffer logBuffer= new StringBuffer();

    // Check network server time not more than once in this period (in millisec)
    private static long NETWORK_TIME_CHECK_PERIOD_MS = (60 * 1000) * 5;
    /**
     * Local time of the last successful network time query, null until one succeeds, which keeps
     * hasValidLastNetworkTimeCheck false. The period above is 5 × 60,000 = 300,000 ms. This field
     * and the offset are written only together in updateLastNetworkTimeCheck, under the class
     * lock.
     */
    private static Date lastNetworkTimeCheck;
    // The difference between the server time and the system time.
    // Positive value means --> ServerTime is ahead of the current systemTime
    private static long timeDifferenceMs = 0L;

    public static void initLogger() {
        logger = ILPLogManager.getLogger(SystemHelper.class);
    }

    /**
     * The library, private documents, document and preferences directories all resolve to the
     * registry's working directory; only the cache paths add subfolders.
     */
    public static String libraryPrivateDocumentsDirectory() {
        return SystemHelper.libraryDirectory();
    }

    public static String libraryDirectory() {
        return ILPBaseRegistry.instance().getWorkingDirectory();
    }

    /**
     * Joins with "/" whatever the platform separator, and nothing is created on disk.
     */
    public static String cachesDirectory() {
        return SystemHelper.libraryDirectory() + "/" + SystemHelper.kCacheDir;
    }

    public static String imageCachesDirectory() {
        return SystemHelper.cachesDirectory() + "/" + SystemHelper.kImageCacheDir;
    }

    public static String blobsCachesDirectory() {
        return SystemHelper.cachesDirectory() + "/" + SystemHelper.kBlobsCacheDir;
    }

    public static String documentDirectory() {
        return ILPBaseRegistry.instance().getWorkingDirectory();
    }

    public static String appDataDirectory() {
        // A missing variable gives "" instead of null, so replaceEnvironmentPlaceholders can
        // substitute it; userProfileDirectory follows the same rule.
        String appData = System.getenv("APPDATA");
        if (appData == null)
            appData = "";
        return appData;
    }

    public static String userProfileDirectory() {
        var directory = System.getenv("USERPROFILE");
        if (directory == null)
            directory = "";
        return directory;
    }

    public static String homeDirectory() {
        // Tries HOMEDRIVE, then Java's user.home property, then "". On Windows HOMEDRIVE holds
        // only a drive such as "C:", so there the result is a drive root rather than a user
        // folder.
        String directory = System.getenv("HOMEDRIVE");
        if (directory == null) {
            directory = SystemHelper.userHomeDirectory();
        }
        if (directory == null)
            directory = "";
        return directory;
    }

    public static String userHomeDirectory() {
        return System.getProperty("user.home");
    }

    public static String applicationName() {
        return ApplicationConfig.instance().getString(SystemHelper.kApplicationConfigApplicationName);
    }

    public static String applicationBaseName() {
        return ApplicationConfig.instance().getString(SystemHelper.kApplicationConfigApplicationBaseName);
    }

    public static String hostname() {
        String hostName;
        try {
            // The fallback runs only when the local host lookup throws UnknownHostException:
            // Windows reads COMPUTERNAME, which is null if unset, and other systems run the scutil
            // command in getComputerName.
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            if (SystemUtils.IS_OS_WINDOWS) {
                hostName = System.getenv("COMPUTERNAME");
            } else {
               hostName = getComputerName();
            }
        }


        return hostName;
    }

    /**
     * Reads the command's standard output one byte at a time until end of stream, appending each
     * byte as a char, then trims the result. If starting or reading fails, the error is logged and
     * whatever was read so far, often "", is returned trimmed.
     */
    private static String getComputerName()
    {
        String  commandName = "scutil --get ComputerName";
        String hostIP = "";
        try
        {
            Process process = Runtime.getRuntime().exec(commandName);
            InputStream stdin = process.getInputStream();

            int c = 0;
            while (true) {
                c = stdin.read();
                if (c < 0) {
                    break;
                }
                hostIP += (char)c;
            }
            stdin.close();
        }
        catch(java.io.IOException e)
        {
            logger.error("Could not get computerName: "+ e.getLocalizedMessage());
        }

        return StringHelper.trimAll(hostIP);
    }
    /**
     * Each token is replaced literally in every occurrence, in the order shown, so text inserted
     * by an earlier step is scanned by the later ones. Unset environment variables become "", e.g.
     * "${APPDATA}/cfg" with APPDATA unset gives "/cfg". A null input is returned as null.
     */
    public static String replaceEnvironmentPlaceholders(String text) {
        if (text == null)
            return text;

        var newText = text;
        newText = newText.replace("${APPDATA}", SystemHelper.appDataDirectory());
        newText = newText.replace("${USERPROFILE}", SystemHelper.userProfileDirectory());
        newText = newText.replace("${HOMEDRIVE}", SystemHelper.homeDirectory());
        newText = newText.replace("${hostname}", SystemHelper.hostname());
        newText = newText.replace("${username}", SystemHelper.userName());


        // ${appDir} comes from the registry's application directory, not from the environment.
        newText= newText.replace("${appDir}", ILPBaseRegistry.instance().getApplicationDirectory());  // replace the APP_DIR name
        return newText;
        
    }

    public static String tmpDirectory()
    {      
        // Joins java.io.tmpdir with the configured base name and appends "/"; nothing is created
        // on disk.
        return StringHelper.stringByAppendingPathComponent(System.getProperty("java.io.tmpdir"), applicationBaseName()) + "/";
    }

    public static String tmpDirectoryURLString() throws IOException
    {
        // getCanonicalPath resolves "." and ".." and links and drops the trailing "/"; it throws
        // IOException when the path cannot be resolved.
        return new File(tmpDirectory()).getCanonicalPath();
    }

    public static String workspaceTmpDirectory() {
        // Sits under the working directory rather than the system temp folder, and unlike
        // tmpDirectory no "/" is appended after the join.
        return StringHelper.stringByAppendingPathComponent(ILPBaseRegistry.instance().getWorkingDirectory(), "tmp");
    } 


    public static String userLanguageCode() {
        return System.getProperty("user.language");
    }

    public static String userCountryCode() {
        return System.getProperty("user.country");
    }


    public static String userName() {
        return System.getProperty("user.name");
    }


    /**
     * Last version written by updateProgramVersion, or "" when none was ever stored;
     * comparePreviousProgramVersionWithVersion treats a blank value as older than any version.
     */
    public static String programVersion() {
        return UserDefaults.globalDefaults().stringForKey("program.version", "");
    }

    /**
     * Comes from ApplicationConfig, not from UserDefaults like programVersion, so it is never
     * changed by updateProgramVersion.
     */
    public static String programBuild() {
        return ApplicationConfig.instance().getString("ILPBase.application.build.version");
    }

    /**
     * Writes and synchronizes at once, so comparePreviousProgramVersionWithVersion must be called
     * before this with the same new version; afterwards it would compare the new version with
     * itself and return same.
     */
    public static void updateProgramVersion(String newVersion) {
        logger.info(String.format(Locale.ENGLISH, "Program version: %s", newVersion));
        UserDefaults.globalDefaults().setObject_forKey(newVersion, "program.version");
        UserDefaults.globalDefaults().synchronizeUserDefaults();
    }

    
    public static boolean isUseSimpleUI() {
        return UserDefaults.globalDefaults().booleanForKey("system.simple.ui",false);
    }

    /**
     * Compares the stored version with newVersion part by part on "." separators; a part missing
     * from the shorter version counts as 0, and each part is converted with 0 passed as the
     * fallback. Ascending means the stored version is older (upgrade), descending newer, same
     * equal. E.g. stored "1.2", new "1.2.1": 1=1, 2=2, then 0<1 gives ascending; "2.0" against
     * "1.9" gives descending at the first part.
     */
    public static NSComparisonResult comparePreviousProgramVersionWithVersion(String newVersion) {
        NSComparisonResult result;
        try {
            // No stored version, as on a first run or after the defaults were cleared, counts as
            // an upgrade.
            if (StringUtils.isBlank(SystemHelper.programVersion()))
                return NSComparisonResult.NSOrderedAscending;
            var arrayOldVersion = StringUtils.split(SystemHelper.programVersion(), ".");
            var arrayNewVersion = StringUtils.split(newVersion, ".");
            // Wenn wir nicht den gleichen index in beiden versionen haben, dann gilt diese als 0
            int index = 0;
            // Stays same only if the loop walks every part without finding a difference, including
            // when both versions split into no parts.
            result= NSComparisonResult.NSOrderedSame;

            while (index < arrayOldVersion.length || index < arrayNewVersion.length) {
                int oldVal;
                int newVal;
                if (index < arrayOldVersion.length)
                    oldVal = ConverterUtil.convertToInteger_defaultValue(arrayOldVersion[index],0);
                else
                    oldVal = 0;
                if (index < arrayNewVersion.length)
                    newVal = ConverterUtil.convertToInteger_defaultValue(arrayNewVersion[index],0);
                else
                    newVal = 0;

                if (oldVal == newVal) {
                    // do nothing continue
                    index++;
                    continue;
                } else if (oldVal > newVal) {
                    // old version ist NEUER, als die neue Version, this suggests a down-migration
                    return NSComparisonResult.NSOrderedDescending;
                } else  {
                    // oldVal < newVall, old version is OLDER than the new version, that's ok, suggests an upgrade
                    return NSComparisonResult.NSOrderedAscending;
                } 
            }
        } catch (Exception e) {
            // Any failure is reported as ascending, so callers run their migration; e.g. a null
            // newVersion makes StringUtils.split return null and the length access throw.
            logger.error("Could not compare programVersion: " + SystemHelper.programVersion() + " with new version: " + newVersion + ". Assuming migration is needed", e);
            result= NSComparisonResult.NSOrderedAscending;
        }
        
        return result;
    }

    
    /**
     * True for a real upgrade, and also when no version is stored or the comparison failed.
     */
    public static boolean isCurrentProgramVersionBehindVersion(String newVersion) {
        return SystemHelper.comparePreviousProgramVersionWithVersion(newVersion) == NSComparisonResult.NSOrderedAscending;
    }

    /**
     * Packs a two- or three-part version into an integer with two decimal digits per part, using
     * "00" for a missing third part: "1.2.3" becomes "010203", i.e. 10203, and "12.5" becomes
     * 120500. Every failure, including a null version, ends in an Exception whose cause holds the
     * original error.
     */
    public static Integer checkAndFormatVersionNumber(String version) throws Exception {
        try {
            // Check format
            var arrayVersion = version.split("\\.");

            if( !(arrayVersion.length == 2 || arrayVersion.length == 3) )
            {
                throw new Exception("Wrong length for db_version: " + arrayVersion.length);
            }

            // Leading zeros of the first part vanish in the integer; with every part below 100,
            // the integers sort in the same order as the versions.
            return Integer.valueOf(formatNumberTwoDigit(arrayVersion[0]) + formatNumberTwoDigit(arrayVersion[1]) + (arrayVersion.length >= 3 ? formatNumberTwoDigit(arrayVersion[2]) : "00"));
           
        }
        catch (Exception e) {
            String message = "Could not format version: " + version;
            logger.error(message);
            throw new Exception(message, e);    
        }        
    }

    /**
     * Accepts only one or two digits; StringUtils.isNumeric is false for "" and for signs, so ""
     * and "-1" both throw, while "7" becomes "07".
     */
    private static String formatNumberTwoDigit(String number) throws Exception {
        if (!StringUtils.isNumeric(number) || number.length() > 2) {
            String message = "Could not format number. wrong format: " + number;
            logger.error(message);
            throw new Exception(message);
        }
        return String.format("%02d", Integer.valueOf(number));
    }

    /**
     * Parses the device's system version as a float; any failure, such as a null value or
     * "10.15.7" with two dots, logs a warning and returns the fixed fallback 5.1.
     */
    public static float systemVersion() {
        String sysVers = UIDevice.currentDevice().systemVersion();
        try {
            return Float.valueOf(sysVers);
        }
        catch(Exception ex) {
            logger.warn(String.format(Locale.ENGLISH, "Could not detect systemVersion: %s", ex.getMessage()));
            return 5.1f;
        }
    }

    public static String firstInstallationDateAsString() {
        return UserDefaults.globalDefaults().stringForKey("program.firstInstallationDate");
    }

    /**
     * Returns null when both parsers fail and logs only the first parser's message. Unlike
     * lastInstallationDate, there is no empty check, so a missing or empty value goes straight to
     * the parsers.
     */
    public static Date firstInstallationDate() {
        String value = firstInstallationDateAsString();
        Date res = null;

        try {
            res = ConverterUtil.parseDateISO_timeHHMMSS_zzz(value);
        }
        catch (ParseException e1) {
            // Old format is used if ISO_TIMESTAMP_FORMAT does not fit
            try {
                res = ConverterUtil.parseDateISO(value);
            } catch (ParseException e2) {
                logger.warn("Could not parse firstInstallationDate: " + e1.getMessage());
            }
        }
        return res;
    }

    /**
     * Overwrites unconditionally; updateInstallationDate is the path that writes the first date
     * only once.
     */
    public static void setFirstInstallationDateNow() {
        String isFormat = SystemHelper.getISODateNow();
        UserDefaults.globalDefaults().setObject_forKey(isFormat,"program.firstInstallationDate");
        UserDefaults.globalDefaults().synchronizeUserDefaults();
    }

    public static String getISODateNow() {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared; it
        // uses the default locale and time zone, so the "zzz" zone name follows the JVM's default
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern(ISO_TIMESTAMP_FORMAT);
        return formatter.format(new Date());
    }

    /**
     * True while no first date is stored or it is empty, i.e. until updateInstallationDate or
     * setFirstInstallationDateNow has run.
     */
    public static boolean isVeryFirstInstallation() {
        return (firstInstallationDateAsString()==null) || (firstInstallationDateAsString().length()==0);
    }


    public static String lastInstallationDateAsString() {
        return UserDefaults.globalDefaults().stringForKey("program.lastInstallationDate");
    }

    public static Date lastInstallationDate() {
        String value = lastInstallationDateAsString();
        Date res = null;


        // A missing or empty value skips parsing and returns null without a warning.
        if (value != null && value.length()!=0) { 
            try {
                res = ConverterUtil.parseDateISO_timeHHMMSS_zzz(value);
            }
            catch (ParseException e1) {
                // Old format is used if ISO_TIMESTAMP_FORMAT does not fit
                try {
                    res = ConverterUtil.parseDateISO(value);
                } catch (ParseException e2) {
                    logger.warn("Could not parse lastInstallationDate: " + e1.getMessage());
                }                
            }
        }

        return res;
    }

    public static void setLastInstallationDateNow() {
        String isFormat = SystemHelper.getISODateNow();
        UserDefaults.globalDefaults().setObject_forKey(isFormat,"program.lastInstallationDate");
        UserDefaults.globalDefaults().synchronizeUserDefaults();
    }

    /**
     * The first date is written only on the very first installation, so later calls leave it
     * fixed; the last date is overwritten every time updateLast is true.
     */
    public static void updateInstallationDate(boolean updateLast) {
        if (isVeryFirstInstallation())
            setFirstInstallationDateNow();
        
        if (updateLast)
            setLastInstallationDateNow();
    }    


    public static int startCount() {
        return UserDefaults.globalDefaults().integerForKey("program.startCount", 0);
    }

    /**
     * Reads the stored count (0 if absent), adds c, writes and synchronizes; a negative c lowers
     * the count. logApplicationStart adds 1 per start.
     */
    public static void addToStartCount(int c) {
        int count = startCount();
        count+=c;
        UserDefaults.globalDefaults().setInteger("program.startCount",count);
        UserDefaults.globalDefaults().synchronizeUserDefaults();
    }


    public static String createUUID() {
        return UUID.randomUUID().toString();
    }


    /**
     * Produces "name/versionbbuild (model; platform; systemName; systemVersion)
     * deviceName/javaVersion", e.g. version "3.1" and build "42" give "App/3.1b42 (...)". The
     * version is the stored one, so it is empty until updateProgramVersion has run.
     */
    public static String userAgent() {
        String name = UIDevice.currentDevice().name();
        String model = UIDevice.currentDevice().model();
        String system_name = UIDevice.currentDevice().systemName();
        String system_version = UIDevice.currentDevice().systemVersion();
        String platform = UIDevice.currentDevice().platform();
        String javaVersion = UIDevice.currentDevice().javaVersion();

        return String.format(Locale.ENGLISH, "%s/%sb%s (%s; %s; %s; %s) %s/%s", applicationName(), programVersion(),programBuild(), model, platform, system_name, system_version, name, javaVersion);
    }




    /**
     * formatCurrentLogfileAsHtml calls this first so that buffered entries reach the file before
     * it is read.
     */
    public static void flushAllLogs() {
        ILPLogManager.getLoggerFactory().flushAllLogs();
    }

    /**
     * Each entry goes three ways: appended with a newline to the buffer kept until
     * flushStartupLogBuffer, printed to standard output, and logged at warn with the full
     * exception. Only the buffered and printed copies carry the exception text, with URL
     * parameters stripped by StringHelper.removeURLParams. StringBuffer is synchronized, so a
     * single append is not interleaved with another thread's append.
     */
    public static void addToLogBuffer(String msg, Exception ex)
    {
        String errorMessage = "";
        if (ex != null)
            errorMessage = ": " + StringHelper.removeURLParams(ex.toString());
        logBuffer.append(msg + errorMessage + "\n");
        System.out.println(msg + errorMessage);

        logger.warn(msg, ex);
    }


    public static void addToLogBuffer(String msg) {
        SystemHelper.addToLogBuffer(msg, null);
    }

    /**
     * Writes the whole buffer as one info entry, then empties it with setLength(0), so a later
     * flush logs only newer entries; an empty buffer still logs the header and an empty line.
     */
    public static void flushStartupLogBuffer()
    {
        logger.info("Log-Buffer: ");
        logger.info(logBuffer.toString());
        logBuffer.setLength(0);
    }


    /**
     * The counter is incremented before logApplicationSettings runs, so the logged "Application
     * starts" value already includes this start.
     */
    public static void logApplicationStart()
    {
        logger.info("");
        logger.info("*********************************************************");
        logger.info("App start");
        logger.info("*********************************************************");
        SystemHelper.addToStartCount(1);
        SystemHelper.logDeviceSettings();

        SystemHelper.logApplicationSettings();

    }
    public static void logDeviceSettings() {
        logger.info("Device Settings:");
        logger.info(String.format(Locale.ENGLISH, "System Name: %s", UIDevice.currentDevice().systemName()));
        logger.info(String.format(Locale.ENGLISH, "System Version: %s",UIDevice.currentDevice().systemVersion()));
        logger.info(String.format(Locale.ENGLISH, "Model: %s",UIDevice.currentDevice().model()));
        logger.info(String.format(Locale.ENGLISH, "Name: %s",UIDevice.currentDevice().name()));
        logger.info(String.format(Locale.ENGLISH, "Java Version: %s", UIDevice.currentDevice().javaVersion()));
        // Says "64bit" whenever is32BitSystem is false, including a data model that names neither
        // width.
        logger.info(String.format(Locale.ENGLISH, "Platform: %s %s", UIDevice.currentDevice().platform(), SystemHelper.is32BitSystem() ? "32bit" : "64bit"));
        logger.info(String.format(Locale.ENGLISH, "Total Memory: %d", UIDevice.currentDevice().totalMemory()));
        logger.info(String.format(Locale.ENGLISH, "User Memory: %d", UIDevice.currentDevice().userMemory()));


        logger.info(String.format(Locale.ENGLISH, "Locale: %s", Locale.getDefault().toString()));

        // isAndroidSystem is true on any OS other than macOS and Windows, so the rooted check also
        // runs on those systems.
        if (SystemHelper.isAndroidSystem())
            logger.info(String.format(Locale.ENGLISH, "Device rooted: %s", UIDevice.currentDevice().isAndroidDeviceRooted()));
    }

    /**
     * All lines share one try block, so the first exception, e.g. from the settings helper, skips
     * every remaining line and logs a single error instead.
     */
    public static void logApplicationSettings() {
        logger.info("Application Settings: ");

        try
        {
            logger.info(String.format(Locale.ENGLISH, "Application name: %s",SystemHelper.applicationName()));
            logger.info(String.format(Locale.ENGLISH, "Application version: %s",ILPBaseRegistry.instance().getProgramVersionInBundle()));
            logger.info(String.format(Locale.ENGLISH, "Application build: %s",SystemHelper.programBuild()));
            logger.info(String.format(Locale.ENGLISH, "Application directory: %s",ILPBaseRegistry.instance().getApplicationDirectory()));
            logger.info(String.format(Locale.ENGLISH, "Workspace directory: %s",ILPBaseRegistry.instance().getWorkingDirectory()));
            logger.info(String.format(Locale.ENGLISH, "First installation date: %s",SystemHelper.firstInstallationDateAsString()));
            logger.info(String.format(Locale.ENGLISH, "Last installation date: %s",SystemHelper.lastInstallationDateAsString()));
            logger.info(String.format(Locale.ENGLISH, "Application starts: %d",SystemHelper.startCount()));
            logger.info(String.format(Locale.ENGLISH, "ClusterType: %s",ILPBaseSettingsHelper.instance().currentClusterType()));
            logger.info(String.format(Locale.ENGLISH, "AssetStage: %s",ILPBaseSettingsHelper.instance().currentAssetStageType()));

            logger.info(String.format(Locale.ENGLISH, "Exam mode: %s",ILPBaseSettingsHelper.instance().isExamMode() ? "ON" : "OFF"));

        }
        catch (Exception ex) {
            logger.error("Could not log applicationSettings: ", ex);
        }
    }

    /**
     * Sizes are bytes divided by 1024*1024 with integer division, so they are whole mebibytes
     * rounded down. testFile need not exist, but it must have a parent path, because
     * getParentFile() is dereferenced directly; a missing parent directory reports 0 free and 0
     * total.
     */
    public static void logFreeSpace(File testFile) {
        logger.info(String.format(Locale.ENGLISH, "Diskspace on: %s is %d mb free out of %d mb", testFile.getParent(), testFile.getParentFile().getFreeSpace() / (1024*1024), testFile.getParentFile().getTotalSpace() / (1024 * 1024)));
    }

    /**
     * Reads the JVM data model property; a missing property counts as 32-bit here and as not
     * 64-bit in is64BitSystem, so the two agree on that case.
     */
    public static boolean is32BitSystem() {
        String prop = System.getProperty("sun.arch.data.model");
        if (prop != null)
            return prop.contains("32");
        else
            return true;
    }

    public static boolean is64BitSystem() {
        String prop = System.getProperty("sun.arch.data.model");
        if (prop != null)
            return prop.contains("64");
        else
            return false;
    }

    public static boolean isAndroidSystem() {
        return !SystemUtils.IS_OS_MAC && !SystemUtils.IS_OS_WINDOWS;
    }

    /**
     * The "video/" prefix test is case-sensitive, while the three application types match ignoring
     * case; null gives false, as in every format check below.
     */
    public static boolean isVideoFormat(String mimeType)
    {
        if( mimeType == null) {
            return false;
        }

        // check the video mime types.
        if( mimeType.startsWith("video/")) {
            return true;
        }

        if( mimeType.equalsIgnoreCase("application/x-mpegURL")) {
            return true;
        }

        if( mimeType.equalsIgnoreCase("application/mp4")) {
            return true;
        }

        if( mimeType.equalsIgnoreCase("application/mpeg")) {
            return true;
        }

        return false;
    }


    public static boolean isAudioFormat(String mimeType)
    {
        if (mimeType == null) {
            return false;
        }
        if( mimeType.startsWith("audio/")) {
            return true;
        }
        return false;
    }

    public static boolean isPictureFormat(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        if( mimeType.startsWith("image/")) {
            return true;
        }
        return false;
    }
    public static boolean isPDFFormat(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // A prefix match, so a type followed by parameters, e.g. "application/pdf; name=x", still
        // counts.
        if( mimeType.startsWith("application/pdf")) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the older binary Word type as well as the OOXML document and template types; the
     * Excel and PowerPoint checks below follow the same scheme, with PowerPoint adding the
     * slideshow type.
     */
    public static boolean isDocxFormat(String mimeType) {
        if (mimeType ==  null) {
            return false;
        }

        if (mimeType.equalsIgnoreCase("application/msword")) {
            return true;
        }

        if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
            return true;
        }

        if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.template")) {
            return true;
        } 

        return false;       


    }

    public static boolean isExcelFormat(String mimeType) {
        if (mimeType ==  null) {
            return false;
        }

        if (mimeType.equalsIgnoreCase("application/vnd.ms-excel")) {
            return true;
        }

        if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            return true;
        }

        if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.template")) {
            return true;
        }        

        return false;       


    }

    public static boolean isPowerpointFormat(String mimeType) {
        if (mimeType ==  null) {
            return false;
        }

        if (mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint")) {
            return true;
        }

        if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
            return true;
        }

        if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.template")) {
            return true;
        }
        
        if (mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.slideshow")) {
            return true;
        }             

        return false;       


    }

    public static String preferencesDirectory() {
        return SystemHelper.libraryDirectory();
    }

    /**
     * Logs are flushed first so that the latest entries are on disk before reading. Only the most
     * recently modified file is shown, as HTML, and only its last 1000 lines.
     */
    public static String formatCurrentLogfileAsHtml() {
        SystemHelper.flushAllLogs();

        // Lists, without recursion, every file in the global logs folder with no extension filter,
        // so any file there can be picked as the newest.
        Collection<File> logFiles = FileUtils.listFiles(ILPBaseTypes.getGlobalLogsFolder(), (String[]) null, false);
        if (!(logFiles == null || logFiles.size() == 0)) {
            List<File> logFilesList = new ArrayList<>(logFiles);
            File latestLog = Collections.max(logFilesList, Comparator.comparingLong(File::lastModified));

            List<String> tailLines = new ArrayList<>();
            try {
                // A read failure is logged and leaves the list empty, which leads to "Empty log
                // file" rather than an exception.
                tailLines.addAll(FileUtils.readLines(latestLog, "UTF-8"));
            } catch (IOException e) {
                logger.warn("Could not read logfile, reason: " + e);
            }

            if (tailLines.size() > 0) {
                int MAX_MAXLINE_LENGTH = 1000;
                int endPos = tailLines.size();
                if (tailLines.size() > MAX_MAXLINE_LENGTH) {
                    // E.g. 1500 lines give subList(500, 1500), the last 1000; subList is a view
                    // onto the full list.
                    tailLines = tailLines.subList(endPos - MAX_MAXLINE_LENGTH, endPos);
                }

                StringBuffer logTextBufferJava = new StringBuffer();
                // The header embeds the file's path through File.toString, unescaped.
                String logText= String.format("<html><head></head><body><br/>Log file: %s</br/>", latestLog);

                // Declared outside the loop, so a line with none of the level words keeps the
                // previous line's color; e.g. a stack trace line after an ERROR line stays red,
                // and lines before the first match are black.
                String color="black";
                for(String line: tailLines) {

                    var htmlTemplate = "<br><font color=\"${color}\">${text}</font></br>";
                    // Text is escaped before it goes into the template, so log content cannot
                    // break the markup, and the level test runs on the escaped line; INFO is
                    // checked first, so a line holding both INFO and ERROR turns green.
                    var formatedLine = htmlTemplate.replace("${text}", escapeHtmlText(line));

                    if(formatedLine.contains("INFO")) {
                        color = "#006400";
                    } else if(formatedLine.contains("WARN")){
                        color = "#ffa500";
                    } else if(formatedLine.contains("ERROR")) {
                        color = "red";
                    }

                    // The color placeholder is filled last because its value depends on the checks
                    // just above.
                    formatedLine = formatedLine.replace("${color}", color);
                    logTextBufferJava.append(formatedLine);
                }


                logText += logTextBufferJava.toString();
                logText += "</body></html>";

                return logText;


            } else
                return "Empty log file";
        } else
            return "No logfiles available";
    }


    /**
     * "&" must be replaced first; replacing it later would turn the "&" of "&lt;" into "&amp;lt;".
     * Single quotes are left as they are.
     */
    private static String escapeHtmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Falls back to the local clock whenever currentNetworkTime returns null: no network, both
     * servers failing, or any other error.
     */
    public static Date currentNetworkOrClockTime()
    {
        Date time= SystemHelper.currentNetworkTime();
        if (time == null) {
            return new Date();
        }
        return time;

    }

    public static Date currentNetworkTime()
    {
        Date currentTime = null;

        // The check uses the class lock that updateLastNetworkTimeCheck also holds, so check time
        // and offset are read as a pair. Within 300,000 ms of the last success, the offset is
        // applied to the local clock and no query is sent.
        synchronized (SystemHelper.class) {
            if(hasValidLastNetworkTimeCheck()) {
                currentTime = timeByApplyingNetworkDifference();
                return currentTime;
            }
        }


        // Offline returns null without touching the cache, so the next call checks again.
        if(!UIDevice.currentDevice().networkAvailable(false)) {
            return null;
        }

        // The server queries run outside the lock, so several callers that miss the cache at the
        // same time may each query a server, and the last update to finish is the one kept.
        TimeUDPClient client = null;
        try {
            client = new TimeUDPClient();
            // The timeout applies to each query, so with the fallback a call can wait about 4
            // seconds before giving up.
            client.setDefaultTimeout(2000); // just 2 seconds

            client.open();


            try {
                // The second server is asked only when this call throws. The offset and check time
                // are updated only after a successful answer, so a failure leaves the previous
                // cache state unchanged.
                // The system property "ilp.time.host" replaces both time servers (e.g. a local stand-in).
                Date nistTime = client.getDate(InetAddress.getByName(System.getProperty("ilp.time.host", "time-c-wwv.nist.gov")));
                updateLastNetworkTimeCheck(nistTime);
                currentTime = nistTime;
            } catch (Exception e) {
                // try another time server
                Date coloradoTime = client.getDate(InetAddress.getByName(System.getProperty("ilp.time.host", "utcnist.colorado.edu")));
                updateLastNetworkTimeCheck(coloradoTime);
                currentTime = coloradoTime;
            }
        }
        catch (Exception ex) {
            // Covers a failure of the fallback query as well as of open or the host lookup; the
            // result is null and the cache stays as it was.
            logger.warn("Could not get network time: " + ex);
            currentTime = null;
        } finally {
            // Errors from close are ignored so they cannot replace the result already chosen.
            if (client != null) try {
                client.close();
            } catch (Exception e) {
                // never mind
            }
        }

        return currentTime;
    }

    private static boolean hasValidLastNetworkTimeCheck()
    {
        final Date now = new Date();
        // Strict less-than, so exactly 300,000 ms after the last check the cache counts as stale.
        // Only called inside the synchronized block of currentNetworkTime.
        return ((lastNetworkTimeCheck != null) && (now.getTime()< lastNetworkTimeCheck.getTime()+ NETWORK_TIME_CHECK_PERIOD_MS));
    }

    /**
     * The offset is network time minus local time at the moment the answer is handled, e.g. server
     * 10:00:03 and local 10:00:00 give +3000 ms, and a negative value means the local clock is
     * ahead. The static synchronized modifier takes the same class lock as the block in
     * currentNetworkTime.
     */
    synchronized private static void updateLastNetworkTimeCheck(Date networkTime)
    {
        lastNetworkTimeCheck = new Date();
        timeDifferenceMs= networkTime.getTime()- lastNetworkTimeCheck.getTime();
    }

    /**
     * Adds the stored offset to the current local time, so with +3000 ms a local 10:05:00 becomes
     * 10:05:03; it is only called once a check is valid, so the initial 0 is never applied.
     */
    private static Date timeByApplyingNetworkDifference()
    {
        final Date now = new Date();
        final Date correctTime = new Date(now.getTime() + timeDifferenceMs);
        return correctTime;
    }



    /**
     * The given type is kept unless it is empty or exactly "application/octet-stream"
     * (case-sensitive), in which case the filename decides through
     * ConverterUtil.mimeTypeForFilename.
     */
    public static String detectMediaType(String mediaTypeOriginal, String filename)
    {
        if (StringHelper.isEmpty(mediaTypeOriginal) || mediaTypeOriginal.equals("application/octet-stream")) {
            return ConverterUtil.mimeTypeForFilename(filename);
        }
        return mediaTypeOriginal;
    }

    public static void callApplicationURL_installMessageCode_installURL(String url, String messageCode, String installURL) {
        // nop
    }

}
