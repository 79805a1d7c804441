/*
 * Reads and writes the e-book settings that are spread across several stores and exposes them
 * through one shared instance obtained with instance(). The stores are profile and workspace
 * UserDefaults, installation and application config, database system properties, environment,
 * agent and user properties, and the profile keychain. instance() must run before any text
 * encryption, because it builds the database DES encrypter that every prefix-tagged
 * encrypt/decrypt pair uses. The cloud and global-sharing encrypters are built on demand from keys
 * and IVs held in memory, and those must first be set through their setters. The class also
 * derives file-system paths and application URLs for courses, issues, topics, notes and exercises,
 * and writes license and installation diagnostics to the log.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.InstallationConfig;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.ILPLogHelper;
import ch.miretec.ilp.base.he.Keychain;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.dto.ILPETestDescription;
import ch.miretec.ilp.book.he.ILPUrlModelHelper;
import ch.miretec.ilp.book.ia.lima.ILPDeviceInfo;
import ch.miretec.ilp.book.mo.ILPAbstractProduct;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSystemProperty;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

/**
 * Helper class for settings stored in {@link UserDefaults} or in the database.
 */
public class ILPBookSettingsHelper {

    /**
     * Static so that the static logging methods can use it; initLogger replaces it with a fresh
     * lookup from ILPLogManager.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPBookSettingsHelper.class);
    /**
     * Created lazily by the first instance() call and returned unchanged by every later call.
     */
    private static ILPBookSettingsHelper sharedInstance = null;
    public static final String DEVICE_INFO = "device.info";
    /**
     * Assigned once inside instance(); every encrypt…/decrypt… pair below calls it. It stays null
     * when its construction in instance() throws.
     */
    private DESEncrypter databaseDESEncrypter;


    public static void initLogger() {
        logger = ILPLogManager.getLogger(ILPBookSettingsHelper.class);
    }

    /**
     * Creates the singleton on the first call and builds the database encrypter right away from
     * databaseEncryptionKey and databaseEncryptionIV. A construction failure is only logged, and
     * the instance is still returned and cached, so instance() never retries to build the
     * encrypter later.
     */
    public static ILPBookSettingsHelper instance() {
        if (sharedInstance == null) {
            sharedInstance = new ILPBookSettingsHelper();
            try {
                sharedInstance.databaseDESEncrypter = new DESEncrypter(sharedInstance.databaseEncryptionKey(), sharedInstance.databaseEncryptionIV());
            } catch (Exception e) {
                logger.error("Could not create databaseDESEncrypter: " + e);
            }
        }
        return sharedInstance;
    }

    /**
     * Builds a snapshot of the current device and stores its hash, so that later
     * hasDeviceInfoChanged calls compare against this moment.
     */
    public void updateDeviceInfo() {
        setDeviceInfo(new ILPDeviceInfo());
        logger.info("Successfully updated device info in user profile.");
    }

    public void setDeviceInfo(ILPDeviceInfo deviceInfo) {
        // Only the hashCode of the ILPDeviceInfo is persisted, not the object, and it is flushed
        // at once with synchronizeUserDefaults.
        UserDefaults.profileDefaults().setObject(DEVICE_INFO, deviceInfo.hashCode());
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public int getDeviceInfoHash() {
        try {
            // Any exception while reading the stored value is swallowed and 0 is returned in its
            // place.
            return UserDefaults.profileDefaults().integerForKey(DEVICE_INFO);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean hasDeviceInfoChanged() {
        // Builds a new ILPDeviceInfo and compares its hash with the stored one. A device that
        // never ran updateDeviceInfo reports a change whenever the lookup yields 0 and the fresh
        // hash is non-zero.
        return new ILPDeviceInfo().hashCode() != getDeviceInfoHash();
    }

    /**
     * UserDefaults key under which isAutoUnregisterLicenses and setAutoUnregisterLicenses keep
     * their flag, per profile.
     */
    private static final String kApplicationConfigAutoRegisterLicenses = "license.autoregister";
    /**
     * Key read by isExternalEmailClientHintDisabled and written by setExternalEmailClientHint.
     */
    private static final String kExternalEmailClientHint = "email.hint.disabled";

    /**
     * Kept in workspaceDefaults rather than profileDefaults, so a single counter is shared by all
     * profiles of the workspace.
     */
    public static final String kApplicationConfigHighestProfileNumber = "highest.profile.number";

    /**
     * Key for the image-shrinking flag; getAlwaysShrinkImagesExtendedUserTopic reads it with false
     * as default.
     */
    public static final String kApplicationConfigAlwaysShrinkImages = "always.shrink.images.extended.usertopic";

    /*eBook-Synchronize*/
    public static final String kApplicationConfigEbookSynchronizeStrategy = "ebook.synchronize";
    /**
     * The strategy values stored under kApplicationConfigEbookSynchronizeStrategy.
     * getSynchronizeStrategy falls back to EBOOK_SYNCHRONIZE_ON_LEAVE when nothing is stored.
     */
    public static final String EBOOK_SYNCHRONIZE_MANUALLY = "EBOOK_SYNCHRONIZE_MANUALLY";
    public static final String EBOOK_SYNCHRONIZE_NEVER = "EBOOK_SYNCHRONIZE_NEVER";
    public static final String EBOOK_SYNCHRONIZE_ON_LEAVE = "EBOOK_SYNCHRONIZE_ON_LEAVE";
    public static final String EBOOK_SYNCHRONIZE_HOURLY = "EBOOK_SYNCHRONIZE_HOURLY";

    /**
     * Stores the user's wish under kApplicationConfigOpenUrlsExternally and flushes immediately.
     * isOpenUrlsExternally may still override it.
     */
    public void setOpenUrlsExternally(boolean openExternally) {
        UserDefaults.profileDefaults().setObject(ILPBookSettingsHelper.kApplicationConfigOpenUrlsExternally, openExternally);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * The stored user preference is consulted only last. Each earlier condition forces external
     * opening whatever the user chose, so the checks run from license feature access, to
     * installation config, to per-user restriction, to preference.
     */
    public boolean isOpenUrlsExternally() {

        ILPAuthorizationManager authManager = ILPBookRegistry.instance().authorizationManager();

        // Missing feature access to the internal browser means links must open outside the app.
        if (!authManager.hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess.FEATURE_ACCESS_INTERNAL_BROWSER, true)) {
            return true;
        } else if (InstallationConfig.instance().getBoolean("disableInternalBrowser", false)) {
            return true;
        } else if (IAUserManager.isBrowserDisallowedForCurrentUser()) {
            return true;
        } else {
            // Only reached when nothing forces external opening; an unset preference means false,
            // so the internal browser is used.
            return UserDefaults.profileDefaults().booleanForKey(ILPBookSettingsHelper.kApplicationConfigOpenUrlsExternally, false);
        }

    }

    /**
     * Declared after its first use; being a static final String constant, it is still available to
     * the methods above.
     */
    public static final String kApplicationConfigOpenUrlsExternally = "open.urls.externally";

    /**
     * Returns a string that lists all licensed products, each with its title, licensing strategy
     * and license state, to be printed out on manuals or similar use cases.
     */
    public String formattedLicenseInfo() {
        // Builds a localized header line, then one line per licensed product such as "- <title> –
        // <course title>, <strategy short name>, <license state>", and ends with two blank lines.
        // The course-title part appears only for issue products, and "-" stands in for a missing
        // license.
        StringBuffer licenseInfoLines = new StringBuffer();

        licenseInfoLines.append(LocalizedString.getInstance().lookup("message.license.product.info"));
        licenseInfoLines.append("\n");

        ILPAuthorizationManager authorizationManager = ILPBookRegistry.instance().authorizationManager();
        // Without an authorization manager the result holds only the header and trailing line
        // breaks.
        if (authorizationManager != null) {
            List<ILPEProduct> allEProducts;
            try {
                // The query returns products that have a license; each one is filtered again by
                // hasLicenseInfoForEProduct before a line is written.
                allEProducts = ILPCourseManager.instance().fetchAllEProductsHavingLicense();

                for (ILPEProduct product : allEProducts) {

                    if (authorizationManager.hasLicenseInfoForEProduct(product)) {

                        licenseInfoLines.append("\n");
                        licenseInfoLines.append("- ");

                        licenseInfoLines.append(product.getTitle());

                        // The course title lookup is wrapped on its own, so any exception there
                        // only drops the " – course" suffix and logs a warning; the rest of the
                        // line is still written.
                        try {
                            if (product.isIssueProduct()) {
                                licenseInfoLines.append(" – " + product.getIssueProduct().getCourseProduct().getTitle());
                            }
                        } catch (Exception e) {
                            logger.warn("Could not get courseProduct: " + product);
                        }

                        licenseInfoLines.append(", " + authorizationManager.licensingStrategyForEProduct(product).getShortName());

                        // determineLicense may yield null, in which case "-" is written in place
                        // of the localized state.
                        ILPLicense licenseForEProduct = product.determineLicense();
                        licenseInfoLines.append(", " + (licenseForEProduct != null ? licenseForEProduct.getLocalizedLicenseState() : "-"));

                    }
                }
            } catch (Exception e) {
                // A failure while fetching or iterating stops the list. The localized failure
                // message is appended after the lines already written, and the trailing line
                // breaks still follow.
                logger.error("Could not get EProducts with licenseInfo", e);
                licenseInfoLines.append(LocalizedString.getInstance().lookup("message.import.failure"));
            }
        }

        licenseInfoLines.append("\n");
        licenseInfoLines.append("\n");

        return licenseInfoLines.toString();

    }

    /**
     * Writes a diagnostic block to the log in a fixed order: header, database health, the full
     * license detail, then the current course and issue. Any exception is logged as a warning and
     * skips the remaining steps; nothing is thrown to the caller.
     */
    public static void logInstallationStatus() {

        try {

            Locale locale = Locale.ENGLISH;

            logger.info(String.format(locale, "Installation status  - - - - - - - - - - - - - - - - - - - - - - - -"));

            boolean healthCheckFine = ILPPersistenceManager.instance().isHealthCheckFine();
            // A false health check is logged as "unknown" rather than as a failure.
            logger.info("Database health check is: " + (healthCheckFine ? "fine" : "unknown"));

            ILPBookSettingsHelper.logCompleteLicenseInfo();

            // Both id and reference of the current course must be present, because the issue
            // lookup below needs the pair.
            String currentCourseId = ILPProfileManager.instance().getCurrentProfile().currentCourseId();
            String currentCourseReference = ILPProfileManager.instance().getCurrentProfile().currentCourseReference();
            if (currentCourseId != null && currentCourseReference != null) {
                logger.info(String.format(locale, "Current course id: %s, reference: %s", currentCourseId, currentCourseReference));

                ILPIssueDef currentIssueForCurrentCourse = ILPProfileManager.instance().getCurrentProfile().currentIssueForCourseId_courseReference(currentCourseId, currentCourseReference, false);

                if (currentIssueForCurrentCourse != null) {
                    logger.info(String.format(locale, "Current issue id: %s (for mentioned course above)", (currentIssueForCurrentCourse != null ? currentIssueForCurrentCourse.getIssueId() : "-")));
                } else {
                    logger.info("No current issue set.");
                }

            } else {
                logger.info("No current course set.");
            }

        } catch (Exception e) {
            logger.warn("Could not properly log installation status.", e);
        }

    }

    /**
     * Collects one detail block per license into an ILPLogHelper and emits the whole block as a
     * single log entry at the end. Each license is wrapped in its own try, so one broken license
     * is logged and the loop moves on to the next.
     */
    private static void logCompleteLicenseInfo() {

        ILPLogHelper logHelper;

        try {

            logHelper = new ILPLogHelper();

            List<ILPLicense> allLicenses = ILPCourseManager.instance().fetchAllLicenses();
            // A null or empty license list gives a single warning and no detail block at all.
            if (allLicenses == null || allLicenses.isEmpty()) {

                logger.warn("User does not have any licenses. ");

            } else {

                for (ILPLicense lic : allLicenses) {
                    try {

                        ILPEProduct eProduct = lic.getEProduct();
                        // A license without an eProduct is reported and skipped, because every
                        // following line reads from the product.
                        if (eProduct == null) {
                            logger.error("Invalid license, has no eProduct: " + lic);
                            continue;
                        }
                        // Reloads the product through the persistence manager before its type,
                        // state and counts are read.
                        ILPPersistenceManager.instance().refreshEProduct(eProduct);

                        // Course products are labelled by their course identifier, and all other
                        // products, or course products without a course product, by their product
                        // reference. An example line is "<identifier> – <title>".
                        String courseIdentifierProductRef = eProduct.isCourseProduct() && eProduct.getCourseProduct() != null
                                ? eProduct.getCourseProduct().getCourseIdentifier() : eProduct.getProductReference();
                        logHelper.add("" + courseIdentifierProductRef + " – " + eProduct.getTitle());
                        // The single-argument fli uses attention type NONE and one level of
                        // indent, so this detail line sits under the header line.
                        logHelper.add(fli(String.format("[Detail] eProduct productReference: %s, productType: %s, releaseDate: %s, detailInfo: %s",
                                        eProduct.getProductReference(),
                                        eProduct.getProductTypeEnum().getCode(),
                                        (eProduct.getReleaseDate() != null ? eProduct.getReleaseDate().toDate() : null),
                                        (eProduct.getProductImpl() != null ? eProduct.getProductImpl().getDetailInfo() : null)
                                )
                        ));

                        // A valid license is logged plainly, while any other state is tagged with
                        // the HINT attention type so it stands out in the block.
                        if (lic.getLicenseStateType() == ILPLicense.LicenseState.LICENSE_STATE_VALID) {
                            logHelper.add(fli(String.format("LicenseState: %s",
                                            lic.getLicenseStateType().getCode()),
                                    ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                        } else {
                            logHelper.add(fli(String.format("LicenseState: %s",
                                            lic.getLicenseStateType().getCode()),
                                    ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_HINT));
                        }

                        logHelper.add(fli(String.format("LicenseStrategy: %s",
                                        lic.getLicenseStrategyType().getShortName()),
                                ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));

                        // Topic and exercise counts come from the course for course products and
                        // from the issue for issue products. Either is skipped when the definition
                        // is missing.
                        if (eProduct.isCourseProduct()) {

                            ILPCourseDef courseDef = eProduct.getCourseProduct().getCourse();
                            if (courseDef != null) {
                                long topicCount = ILPCourseManager.instance().countTopicsOfCourse(courseDef);
                                logHelper.add(fli(String.format("Num Topics: %s", topicCount),
                                        ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                                long exerciseCount = ILPCourseManager.instance().countExercisesOfCourse(courseDef);
                                logHelper.add(fli(String.format("Num Exercises: %s", exerciseCount),
                                        ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                            }
                        } else if (eProduct.isIssueProduct()) {

                            ILPIssueDef issueDef = eProduct.getIssueProduct().getIssue();
                            if (issueDef != null) {
                                long topicCount = ILPCourseManager.instance().countTopicsOfIssue(issueDef);
                                logHelper.add(fli(String.format("Num Topics: %s", topicCount),
                                        ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                                long exerciseCount = ILPCourseManager.instance().countExercisesOfIssue_exerciseGroup(issueDef, null);
                                logHelper.add(fli(String.format("Num Exercises: %s", exerciseCount),
                                        ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                            }

                        }

                        // The content-state branches are checked in order: fully loaded first,
                        // then partially loaded (marked as a hint), not loaded, and any other
                        // state as undefined.
                        if (eProduct.isFullyLoaded()) {
                            logHelper.add(fli(String.format("All issues installed."),
                                    ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                        } else if (eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED) {
                            logHelper.add(fli(String.format("Issues partially installed."),
                                    ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_HINT));
                        } else if (eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED) {
                            logHelper.add(fli(String.format("No issues installed."),
                                    ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                        } else {
                            logHelper.add(fli(String.format("Undefined courseState."),
                                    ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                        }

                        // An available update is tagged as a hint; its absence is logged plainly.
                        if (eProduct.isUpdateAvailable()) {
                            logHelper.add(fli(String.format("Update available."),
                                    ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_HINT));
                        } else {
                            logHelper.add(fli(String.format("No update available."),
                                    ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE));
                        }

                    } catch (Exception e) {
                        // Catches per license, so exceptions thrown after the header line leave a
                        // partial entry for that license in the block.
                        logger.error("Invalid license, could not be logged: " + lic, e);
                    }
                }

                // Emitted once after the loop, including the entries of licenses that failed
                // halfway.
                logger.error(logHelper.getContent());

            }
        } catch (Exception e) {
            logger.error("Could not properly log complete license info", e);
        }


    }

    /**
     * The four fli overloads all end in the three-argument version, defaulting to attention type
     * NONE and an indent of 1.
     */
    private static String fli(String logStatement) {
        return fli(logStatement, ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE);
    }

    private static String fli(String logStatement, ILPLogHelper.LogAttentionType logAttentionType) {
        return fli(logStatement, logAttentionType, 1);
    }

    private static String fli(String logStatement, int indentCount) {
        return fli(logStatement, ILPLogHelper.LogAttentionType.LOG_ATTENTION_TYPE_NONE, indentCount);
    }

    /**
     * Formatting of indent and attention marker is left entirely to
     * ILPLogHelper.logStatementForLicenseInfo.
     */
    private static String fli(String logStatement, ILPLogHelper.LogAttentionType logAttentionType, int indentCount) {
        return ILPLogHelper.logStatementForLicenseInfo(logStatement, logAttentionType, indentCount);
    }


    /**
     * Returns the latest release date among the course and all its issue products, formatted by
     * ConverterUtil, or "-" when none has a date. With course date D1 and issue dates D0 < D1 and
     * D2 > D1, the result is D2.
     */
    public static String collectAndFormatEbookConversionDatesOfCourse(ILPCourseProduct courseProduct) {

        ForeignCollection<ILPIssueProduct> issueProducts = courseProduct.getIssueProducts();

        Date releaseDateOfCourse = courseProduct.getReleaseDate() != null ? courseProduct.getReleaseDate().toDate() : null;

        // latest of the course release date and all issue release dates
        Date latestDate = releaseDateOfCourse;

        for (ILPAbstractProduct issueProduct : issueProducts) {

            DateTime issueProductReleaseDate = issueProduct.getReleaseDate();

            if (issueProductReleaseDate != null) {
                // A null latestDate is replaced by the first non-null issue date. Because before
                // is strict, an equal date leaves latestDate unchanged.
                if (latestDate == null || latestDate.before(issueProductReleaseDate.toDate())) {
                    latestDate = issueProductReleaseDate.toDate();
                }
            }

        }

        // "-" is returned only when neither the course nor any issue has a release date.
        return latestDate != null ? ConverterUtil.formatTimestampNicely(latestDate) : "-";

    }

    /**
     * Keychain entries are named by getKeychainKeyForGroupId from this prefix plus the group id,
     * and all share this service name.
     */
    private static final String KEYCHAIN_GROUP_ENCRYPTION_KEY = "GroupEncryptionKey";
    private static final String KEYCHAIN_GROUP_ENCRYPTION_SERVICE = "GroupEncryptionService";

    private String availibilityStatusCodeForCourse(ILPCourseDef courseDef) {

        boolean isLicensed = false;
        boolean isExcerpt = false;

        // loaded and licensed: full version
        // loaded and not licensed: excerpt
        // not loaded and licensed: only license loaded
        // not loaded and not licensed: not loaded

        isLicensed = ILPBookHelper.hasCourseBeenGranted(courseDef);
        // isExcerpt actually holds whether the course topics are loaded. Its pairing with
        // isLicensed decides the code: licensed and loaded gives fullVersion, loaded only gives
        // excerpt, licensed only gives licensed.
        isExcerpt = ILPBookHelper.hasCourseTopicsLoaded(courseDef);

        // The "?" start value is never returned, because the four branches below cover every pair
        // of booleans.
        String statusCode = "?";
        if (!isLicensed && !isExcerpt) {
            statusCode = "notLoaded";
        } else if (!isLicensed && isExcerpt) {
            statusCode = "excerpt";
        } else if (isLicensed && isExcerpt) {
            statusCode = "fullVersion";
        } else if (isLicensed && !isExcerpt) {
            statusCode = "licensed";
        }

        return statusCode;
    }

    private String availibilityStatusCodeForIssue(ILPIssueDef issueDef) {

        boolean isLicensed = false;
        boolean isExcerpt = false;

        // loaded and licensed: full version
        // loaded and not licensed: excerpt
        // not loaded and licensed: only license loaded
        // not loaded and not licensed: not loaded

        isLicensed = ILPBookHelper.hasIssueBeenGranted(issueDef);
        // Same mapping as the course variant, but ILPBookHelper is asked about the issue's grant
        // and loaded topics.
        isExcerpt = ILPBookHelper.hasIssueTopicsLoaded(issueDef);

        String statusCode = "?";
        if (!isLicensed && !isExcerpt) {
            statusCode = "notLoaded";
        } else if (!isLicensed && isExcerpt) {
            statusCode = "excerpt";
        } else if (isLicensed && isExcerpt) {
            statusCode = "fullVersion";
        } else if (isLicensed && !isExcerpt) {
            statusCode = "licensed";
        }

        return statusCode;
    }

    public String localizedAvailibilityStatusCodeForCourse(ILPCourseDef courseDef) {
        // Passes the prefix "label.availability." and the code, for example fullVersion, to
        // ILPBaseSettingsHelper to obtain the localized label.
        return ILPBaseSettingsHelper.localizedStringForKey_appendedKey("label.availability.", availibilityStatusCodeForCourse(courseDef));
    }

    public String localizedAvailibilityStatusCodeForIssue(ILPIssueDef issueDef) {
        return ILPBaseSettingsHelper.localizedStringForKey_appendedKey("label.availability.", availibilityStatusCodeForIssue(issueDef));
    }

    /**
     * Returns a new empty list both when the current profile has no mandant and when the lookup
     * throws, so callers never receive null from this method.
     */
    public List<String> availableLanguageCodesOfCurrentMandant() {
        try {
            if (ILPProfileManager.instance().getCurrentProfile().currentMandant() != null) {
                return ILPCourseManager.instance().fetchLanguageCodesOfMandant(ILPProfileManager.instance().getCurrentProfile().currentMandant().getMandantIdentifier());
            }
        } catch (Exception e) {
            logger.error("Could not get availableLanguageCodes, reason: " + e);
            return new ArrayList<String>();
        }
        return new ArrayList<String>();
    }

    public String resourceSynchDirForCourse(ILPCourseDef courseDef) {
        // Resolves through the course's product, so the course must have one.
        return resourceSynchDirForCourse(courseDef.getCourseProduct());
    }

    public String resourceSynchDirForCourse(ILPCourseProduct courseProduct) {
        // Builds "<workspace synch folder>/<courseIdentifier>/<courseReference>". A course C12
        // with reference R3 gives "<synch folder>/C12/R3".
        return String.format("%s/%s/%s", ILPBaseTypes.getWorkspaceResourceSynchFolder(), courseProduct.getCourseIdentifier(), courseProduct.getCourseReference());
    }

    /*base assets folder for issueDef/courseDef*/
    public String assetsDirForCourse(ILPCourseDef courseDef) {
        // Delegates through the course product, like resourceSynchDirForCourse.
        return assetsDirForCourse(courseDef.getCourseProduct());
    }

    public String assetsDirForCourse(ILPCourseProduct courseProduct) {
        // Builds "<workspace assets>/<application base
        // name>/mandants/<mandantId>/courses/<courseIdentifier>/<courseReference>/assets", so each
        // application, mandant and course reference keeps separate asset trees.
        return String.format("%s/%s/mandants/%s/courses/%s/%s/assets", ILPBaseTypes.getWorkspaceAssetsFolder(), SystemHelper.applicationBaseName(), courseProduct.getMandantId(), courseProduct.getCourseIdentifier(), courseProduct.getCourseReference());
    }

    public String topicTemplatesDirForCourse(ILPCourseDef courseDef) {
        // Topic templates live inside the resource synch folder, not under assets: "<synch
        // dir>/topicTemplates".
        return String.format("%s/%s", resourceSynchDirForCourse(courseDef), "topicTemplates");
    }

    String mappingsDirForCourse(ILPCourseDef courseDef) {
        return mappingsDirForCourse(courseDef.getCourseProduct());
    }

    String mappingsDirForCourse(ILPCourseProduct courseProduct) {
        // Mapping files sit one level below the assets directory: "<assets dir>/mappings".
        return String.format("%s/%s", assetsDirForCourse(courseProduct), "mappings");
    }

    public String blobsDirForIssue(ILPIssueDef issueDef) {
        // Builds "<blobs cache>/<courseId>/<course reference>/<issueId>/<issue reference>". The
        // issue must have a course, which is dereferenced twice.
        return String.format("%s/%s/%s/%s/%s", SystemHelper.blobsCachesDirectory(), issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference(), issueDef.getIssueId(), issueDef.getReference());
    }

    public File blobFilepathForResourceData(ILPResource resource) {
        return blobFilepathForResourceData(resource.getIssue(), resource.getHref());
    }

    public File blobFilepathForResourceData(ILPIssueDef issueDef, String resourceHref) {
        // The href is appended unchanged, so an href with sub-folders such as "img/a.png" places
        // the file in a matching sub-path under the issue's blob directory.
        String filePath = blobsDirForIssue(issueDef) + "/" + resourceHref;
        return new File(filePath);
    }

    public File blobFilepathForResourcePlainData(ILPResource resource) {
        return blobFilepathForResourcePlainData(resource.getIssue(), resource.getHref());
    }

    public File blobFilepathForResourcePlainData(ILPIssueDef issueDef, String resourceHref) {
        // The plain variant is a sibling file with ".plain" appended to the full name, for example
        // "img/a.png.plain".
        String filePath = blobsDirForIssue(issueDef) + "/" + resourceHref + ".plain";
        return new File(filePath);
    }

    /**
     * Returns an empty string for a null issue. Otherwise it appends the primary key to the issue
     * base URL from ILPUrlModelHelper.
     */
    public String localhostPKUrlForIssue(ILPIssueDef issueDef) {

        if (issueDef == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(ILPUrlModelHelper.getIssuePKBaseURL());
        buffer.append(issueDef.getPk());
        return buffer.toString();
    }

    /**
     * Same pattern as the issue variant, using the topic base URL and the topic's primary key.
     */
    public String localhostPKUrlForTopic(ILPTopic topic) {
        if (topic == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(ILPUrlModelHelper.getTopicPKBaseURL());
        buffer.append(topic.getPk());
        return buffer.toString();
    }

    /**
     * Same pattern, using the exercise base URL and the exercise's primary key.
     */
    public String localhostPKUrlForExercise(ILPExercise exercise) {
        if (exercise == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(ILPUrlModelHelper.getExercisePKBaseURL());
        buffer.append(exercise.getPk());
        return buffer.toString();
    }

    public String localhostUrlForTopic(ILPTopic topic) {
        String topicUrl = ILPUrlModelHelper.appendIssueAndCourse("http://localhost", topic.getIssue());
        topicUrl = ILPUrlModelHelper.appendTopic(topicUrl, topic);
        return topicUrl;
    }

    public String applicationUrlForTopic(ILPTopic topic) {
        // The base is the configured scheme followed by ":/", so scheme "abc" gives "abc:/" before
        // the issue, course and topic parts are appended. applicationUrlSchemeComplete instead
        // appends "://".
        String topicUrl = ILPUrlModelHelper.appendIssueAndCourse(String.format("%s:/", ApplicationConfig.instance().stringForKey("ILPBase.application.url.scheme")), topic.getIssue());
        topicUrl = ILPUrlModelHelper.appendTopic(topicUrl, topic);
        return topicUrl;
    }

    public String applicationUrlFormattedForTopic(ILPTopic topic) {
        // Wraps the URL in an HTML anchor with class applicationUrl-topic. The full title is
        // inserted as given.
        return String.format("<a href='%s' class='applicationUrl-topic'>%s</a>", applicationUrlForTopic(topic), topic.getFullTitle());
    }

    /**
     * A note on a topic gets the topic part; otherwise a note on an exercise gets the exercise
     * part. Either way, "/noteKey/<key>" is appended last so that the specific note can be found.
     */
    private String applicationUrlForNote(ILPNote note) {
        String noteUrl = ILPUrlModelHelper.appendIssueAndCourse(String.format("%s:/", ApplicationConfig.instance().stringForKey("ILPBase.application.url.scheme")), note.getIssue());

        ILPTopic topic = note.getTopic();
        ILPExercise exercise = note.getExercise();

        if (topic != null) {
            noteUrl = ILPUrlModelHelper.appendTopic(noteUrl, topic);
        } else if (exercise != null) {
            noteUrl = ILPUrlModelHelper.appendExercise(noteUrl, exercise);
        }

        noteUrl = String.format("%s/noteKey/%s", noteUrl, note.getKey());

        return noteUrl;
    }

    private String applicationUrlFormattedForNote(ILPNote note) {
        return String.format("<a href='%s' class='applicationUrl-note'>%s</a>", applicationUrlForNote(note), note.getAnyTitle());
    }

    /**
     * Returns null for a null exercise, while the other URL builders for topics and notes have no
     * such guard.
     */
    public String applicationUrlForExercise(ILPExercise exercise) {
        if (exercise == null) {
            return null;
        }
        String exerciseUrl = ILPUrlModelHelper.appendIssueAndCourse(String.format("%s:/", ApplicationConfig.instance().stringForKey("ILPBase.application.url.scheme")), exercise.getIssue());
        exerciseUrl = ILPUrlModelHelper.appendExercise(exerciseUrl, exercise);
        return exerciseUrl;
    }

    public String applicationUrlFormattedForExercise(ILPExercise exercise) {
        // The exercise is dereferenced for its title, so a null exercise cannot be formatted.
        return String.format("<a href='%s' class='applicationUrl-exercise'>%s</a>", applicationUrlForExercise(exercise), exercise.getTitle());
    }

    /**
     * These overloads let callers pass a topic, note or exercise through one method name; the
     * target is chosen by the argument's compile-time type.
     */
    public String applicationUrlForModel(ILPTopic topic) {
        return applicationUrlForTopic(topic);
    }

    public String applicationUrlForModel(ILPNote note) {
        return applicationUrlForNote(note);
    }

    public String applicationUrlForModel(ILPExercise exercise) {
        return applicationUrlForExercise(exercise);
    }

    public String applicationUrlFormattedForModel(ILPTopic topic) {
        return applicationUrlFormattedForTopic(topic);
    }

    public String applicationUrlFormattedForModel(ILPNote note) {
        return applicationUrlFormattedForNote(note);
    }

    public String applicationUrlFormattedForModel(ILPExercise exercise) {
        return applicationUrlFormattedForExercise(exercise);
    }

    /**
     * These keys are not 'secure'. They just provide enough encryption to perform simple
     * security measures.
     */
    private String databaseEncryptionKey() {
        return String.format("%s%c%s%c%c%s", "fd\u00E4K?s^d", 'w', "-+\u00E7", ',', 'W', "!El");
    }

    private String databaseEncryptionIV() {
        return String.format("%c%s%s%c%c%s", '/', "D}", "$2", 'a', 'l', "!");
    }

    /**
     * Each prefix marks a stored value as already encrypted, and it is both prepended on
     * encryption and required for decryption. Exercise text and exercise explanation share ET$,
     * and group ids and group strings share GT$.
     */
    private static final String ANSWER_ENCRYPTION_PREFIX = "AT$";
    private static final String QUESTION_ENCRYPTION_PREFIX = "QT$";
    private static final String EXERCISE_ENCRYPTION_PREFIX = "ET$";
    private static final String USER_ENCRYPTION_PREFIX = "UT$";
    private static final String GROUP_ENCRYPTION_PREFIX = "GT$";
    private static final String PROPERTY_ENCRYPTION_PREFIX = "PR$";

    public String encryptAnswerText_forAnswer(String answerText, ILPAnswer answer) {
        // The id string is "<exerciseId>-<answer number>", so exercise 42, answer 3 gives "42-3".
        // Decryption must be called with the same answer for the "42-3:" marker to be stripped
        // exactly.
        return encryptText_withEncryptedPrefix_withIdString(answerText, ANSWER_ENCRYPTION_PREFIX, String.format(Locale.ENGLISH, "%s-%d", answer.getQuestion().getExercise().getExerciseId() + "", answer.getNumber()));
    }

    public String decryptAnswerText_forAnswer(String answerText, ILPAnswer answer) {
        return decryptText_withEncryptedPrefix_withIdString(answerText, ANSWER_ENCRYPTION_PREFIX, String.format(Locale.ENGLISH, "%s-%d", answer.getQuestion().getExercise().getExerciseId() + "", answer.getNumber()));
    }

    public String encryptQuestionText_forQuestion(String questionText, ILPQuestion question) {
        // Questions use the same "<exerciseId>-<question number>" id format as answers but their
        // own QT$ prefix.
        return encryptText_withEncryptedPrefix_withIdString(questionText, QUESTION_ENCRYPTION_PREFIX, String.format(Locale.ENGLISH, "%s-%d", question.getExercise().getExerciseId() + "", question.getNumber()));
    }

    public String decryptQuestionText_forQuestion(String questionText, ILPQuestion question) {
        return decryptText_withEncryptedPrefix_withIdString(questionText, QUESTION_ENCRYPTION_PREFIX, String.format(Locale.ENGLISH, "%s-%d", question.getExercise().getExerciseId() + "", question.getNumber()));
    }

    public String encryptExerciseText_forExercise(String exerciseText, ILPExercise exercise) {
        // The id is the exercise id alone. Because explanation text uses the same prefix and id, a
        // value encrypted by either pair decrypts with the other.
        return encryptText_withEncryptedPrefix_withIdString(exerciseText, EXERCISE_ENCRYPTION_PREFIX, String.format(Locale.ENGLISH, "%s", exercise.getExerciseId() + ""));
    }

    public String decryptExerciseText_forExercise(String exerciseText, ILPExercise exercise) {
        return decryptText_withEncryptedPrefix_withIdString(exerciseText, EXERCISE_ENCRYPTION_PREFIX, String.format(Locale.ENGLISH, "%s", exercise.getExerciseId() + ""));
    }

    public String encryptExerciseExplanationText_forExercise(String text, ILPExercise exercise) {
        return encryptText_withEncryptedPrefix_withIdString(text, EXERCISE_ENCRYPTION_PREFIX, String.format(Locale.ENGLISH, "%s", exercise.getExerciseId() + ""));
    }

    public String decryptExerciseExplanationText_forExercise(String text, ILPExercise exercise) {
        return decryptText_withEncryptedPrefix_withIdString(text, EXERCISE_ENCRYPTION_PREFIX, String.format(Locale.ENGLISH, "%s", exercise.getExerciseId() + ""));
    }

    public String encryptCloudID_forUser(String cloudID, ILPUser user) {
        // The user's subject is the id string, so decrypting with a user of a different subject
        // falls back to the text after a colon.
        return encryptText_withEncryptedPrefix_withIdString(cloudID, USER_ENCRYPTION_PREFIX, user.getSubject());
    }

    public String decryptCloudID_forUser(String cloudID, ILPUser user) {
        return decryptText_withEncryptedPrefix_withIdString(cloudID, USER_ENCRYPTION_PREFIX, user.getSubject());
    }

    public String encryptGroupID_forGroup(String groupID, ILPGroup group) {
        // The id string is the constant GRID, so the result depends only on the given text and not
        // on the group argument.
        return encryptText_withEncryptedPrefix_withIdString(groupID, GROUP_ENCRYPTION_PREFIX, "GRID");
    }

    public String decryptGroupID_forGroup(String groupID, ILPGroup group) {
        return decryptText_withEncryptedPrefix_withIdString(groupID, GROUP_ENCRYPTION_PREFIX, "GRID");
    }

    public String encryptGroupString(String groupString) {
        // Uses the same GT$ prefix as group ids but the id string GRSP.
        return encryptText_withEncryptedPrefix_withIdString(groupString, GROUP_ENCRYPTION_PREFIX, "GRSP");
    }

    public String decryptGroupString(String groupString) {
        return decryptText_withEncryptedPrefix_withIdString(groupString, GROUP_ENCRYPTION_PREFIX, "GRSP");
    }

    public String encryptPropertyValue_forProperty(String propertyValue, ILPProperty property) {
        // The property key serves as id string, tying each encrypted value to its key.
        return encryptText_withEncryptedPrefix_withIdString(propertyValue, PROPERTY_ENCRYPTION_PREFIX, property.getKey());
    }

    public String decryptPropertyValue_forProperty(String propertyValue, ILPProperty property) {
        return decryptText_withEncryptedPrefix_withIdString(propertyValue, PROPERTY_ENCRYPTION_PREFIX, property.getKey());
    }

    /**
     * A null input gives null, and an empty input is returned as is. Text that already starts with
     * the prefix is returned unchanged, so encrypting twice is harmless; plain text that happens
     * to start with the prefix is therefore stored unencrypted. Otherwise "<id>:<text>" is
     * DES-encrypted and prefixed, for example "AT$" plus the ciphertext of "42-3:Yes".
     */
    private String encryptText_withEncryptedPrefix_withIdString(String text, String encryptedPrefix, String idString) {
        if (text == null) {
            return null;
        }
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        if (text.startsWith(encryptedPrefix)) {
            return text;
        }
        return String.format("%s%s", encryptedPrefix, databaseDESEncrypter.encryptString(String.format("%s:%s", idString, text)));
    }

    /**
     * Null, empty and unprefixed values are returned as they are, so plain text stored before
     * encryption still reads back correctly.
     */
    private String decryptText_withEncryptedPrefix_withIdString(String text, String encryptedPrefix, String idString) {
        if (text == null) {
            return null;
        }
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        if (!text.startsWith(encryptedPrefix)) {
            return text;
        }
        // Removes the prefix, then decrypts the rest with the shared database encrypter set up in
        // instance().
        String encryptedText = StringHelper.extractString_after(text, encryptedPrefix);
        String decryptedText = databaseDESEncrypter.decryptString(encryptedText);
        // Strips the expected "<id>:" marker, so "42-3:Yes" becomes "Yes".
        String finalDecryptedString = StringHelper.extractString_after(decryptedText, String.format(Locale.ENGLISH, "%s:", idString));
        // If the expected id marker yields null, which happens when the value was encrypted with
        // another id, the text after a colon is taken instead.
        if (finalDecryptedString == null) {
            finalDecryptedString = StringHelper.extractString_after(decryptedText, ":");
        }
        return finalDecryptedString;
    }

    public String getCoursesIdRefString(List<ILPCourseDef> courseDefs) {
        // Joins entries as "<courseId>:<reference>" separated by commas, for example
        // "C1:R1,C2:R2"; an empty list gives "". The separator test uses indexOf, which finds the
        // first equal element, so a last entry equal to an earlier one is followed by a trailing
        // comma.
        StringBuilder courseString = new StringBuilder(120);
        for (ILPCourseDef courseDef : courseDefs) {
            courseString.append(courseDef.getCourseId() + ":" + courseDef.getReference());
            if (courseDefs.indexOf(courseDef) != courseDefs.size() - 1) {
                courseString.append(",");
            }
        }
        return courseString.toString();
    }

    public String getIssuesIdString(List<ILPIssueDef> issueDefs) {
        // Joins issue ids with commas, for example "5,7". The same indexOf rule applies to
        // duplicates as in getCoursesIdRefString.
        StringBuilder string = new StringBuilder(120);
        for (ILPIssueDef issueDef : issueDefs) {
            string.append(issueDef.getIssueId());
            if (issueDefs.indexOf(issueDef) != issueDefs.size() - 1) {
                string.append(",");
            }
        }
        return string.toString();
    }

    /**
     * The annotation color code is one-based, so code 3 picks index 2 of the configured marker
     * color list. Only the upper bound is checked: an index past the end falls back to the first
     * entry.
     */
    public String markerColorHtmlNameForIndex(ILPNote.AnnotationColor annotationColor) {

        String[] colorNames = ApplicationConfig.instance().stringsForKey("ILPBook.marker.html.colorNames");
        int colorNameIndex = annotationColor.getCode() - 1;
        if (colorNameIndex >= colorNames.length) {
            colorNameIndex = 0;
        }

        return colorNames[colorNameIndex];
    }

    public String noteColorHtmlNameForIndex(ILPNote.AnnotationColor annotationColor) {
        // Same lookup as for markers, using the configured note color list.
        String[] colorNames = ApplicationConfig.instance().stringsForKey("ILPBook.note.html.colorNames");
        int colorNameIndex = annotationColor.getCode() - 1;
        if (colorNameIndex >= colorNames.length) {
            colorNameIndex = 0;
        }
        return colorNames[colorNameIndex];
    }

    public boolean isIssueETest(ILPIssueDef issueDef) {
        // False for a null issue, and also when additionalController is missing, since the default
        // "" does not equal eTestingController.
        return issueDef != null && StringUtils.equals(issueDef.propertyStringWithName_defaultValue("additionalController", ""), "eTestingController");
    }

    /**
     * Any non-blank CLOUD_AVAILABLE_SERVICES value counts as support, even when none of its names
     * is a known service type. The current profile must have an environment here.
     */
    public boolean supportsAnyCloud() {
        String availableCloudServices = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("CLOUD_AVAILABLE_SERVICES");
        return StringUtils.isNotBlank(availableCloudServices);
    }

    public List<ILPCloudTypes.CloudServiceType> supportedCloudServices(boolean includesNone) {
        // A missing environment gives an empty string rather than a null value.
        String cloudServices = ILPProfileManager.instance().getCurrentProfile().getEnvironment() != null ? ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("CLOUD_AVAILABLE_SERVICES") : "";
        // Splitting "" yields one empty element, so the length check below always passes. With
        // includesNone the list then holds only CLOUD_SERVICE_NONE, and the empty name fails
        // valueOf and is logged.
        String[] cloudServicesArray = cloudServices.split(",");
        int cloudServicesArrayLength = cloudServicesArray.length;

        List<ILPCloudTypes.CloudServiceType> cloudServicesList = new ArrayList<ILPCloudTypes.CloudServiceType>();
        if (cloudServicesArrayLength > 0) {
            if (includesNone) {
                cloudServicesList.add(ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE);
            }

            for (String serviceString : cloudServicesArray) {
                try {
                    // Names are trimmed, so "A, B" resolves both entries. Unknown names are logged
                    // and skipped without aborting the loop.
                    ILPCloudTypes.CloudServiceType service = ILPCloudTypes.CloudServiceType.valueOf(serviceString.trim());
                    cloudServicesList.add(service);

                } catch (Exception e) {
                    logger.warn("Could not add cloud service " + serviceString + " to supported service types, reason: " + e);
                }
            }
        }

        // On Android CLOUD_SERVICE_OTHER is removed even when it was configured.
        if (SystemHelper.isAndroidSystem()) {
            cloudServicesList.remove(ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_OTHER);
        }

        return cloudServicesList;
    }

    public static final String kApplicationConfigCloudService = "cloud.service.linked";
    public static final String kApplicationConfigCloudRootDirectory = "cloud.root.directory";
    private static final String kApplicationConfigCloudSync3G = "cloud.sync.3g";
    public static final String kApplicationConfigCloudSyncMedia = "cloud.sync.media";
    public static final String kApplicationConfigCloudSyncMediaAutomatically = "cloud.sync.media.automatically";
    public static final String kApplicationConfigCloudEncryptMedia = "cloud.encrypt.media";

    public void setCloudServiceType(ILPCloudTypes.CloudServiceType cloudServiceType) {
        // Stores the enum constant's name, which getCloudServiceType turns back with valueOf.
        UserDefaults.profileDefaults().setObject_forKey(cloudServiceType.name(), kApplicationConfigCloudService);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public ILPCloudTypes.CloudServiceType getCloudServiceType() {
        // Defaults to CLOUD_SERVICE_NONE when unset. A stored name that matches no constant makes
        // valueOf throw.
        return ILPCloudTypes.CloudServiceType.valueOf(UserDefaults.profileDefaults().stringForKey(kApplicationConfigCloudService, ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE.name()));
    }

    public String getCloudRootDirectory() {
        return UserDefaults.profileDefaults().stringForKey(kApplicationConfigCloudRootDirectory, null);
    }

    public void setCloudRootDirectory(String cloudRootDirectory) {
        UserDefaults.profileDefaults().setObject_forKey(cloudRootDirectory, kApplicationConfigCloudRootDirectory);
        UserDefaults.profileDefaults().synchronizeUserDefaults();

        // Logs the value read back through the shared instance, which shows what was actually
        // stored.
        logger.info("Setting Cloud Root Dir to: " + ILPBookSettingsHelper.instance().getCloudRootDirectory());
    }

    public void setSynchronizeStrategy(String synchronizeStrategy) {
        UserDefaults.profileDefaults().setObject_forKey(synchronizeStrategy, kApplicationConfigEbookSynchronizeStrategy);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public String getSynchronizeStrategy() {
        // Returns EBOOK_SYNCHRONIZE_ON_LEAVE when no strategy has been stored.
        return UserDefaults.profileDefaults().stringForKey(kApplicationConfigEbookSynchronizeStrategy, EBOOK_SYNCHRONIZE_ON_LEAVE);
    }

    public boolean isSynchronizeOnLeave() {
        String synchronizeStrategy = getSynchronizeStrategy();
        // The value EBOOK_SYNCHRONIZE_ON_EDIT has no constant here but is treated exactly like
        // on-leave.
        return EBOOK_SYNCHRONIZE_ON_LEAVE.equals(synchronizeStrategy) || "EBOOK_SYNCHRONIZE_ON_EDIT".equals(synchronizeStrategy);
    }

    public boolean isSynchronizeManually() {
        String synchronizeStrategy = getSynchronizeStrategy();
        return EBOOK_SYNCHRONIZE_MANUALLY.equals(synchronizeStrategy);
    }

    public boolean isSynchronizeNever() {
        String synchronizeStrategy = getSynchronizeStrategy();
        return EBOOK_SYNCHRONIZE_NEVER.equals(synchronizeStrategy);
    }

    public void setCloudSyncMedia(boolean syncMedia) {
        UserDefaults.profileDefaults().setBoolean(kApplicationConfigCloudSyncMedia, syncMedia);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public boolean isCloudSyncMedia() {
        // Media synchronisation is on unless switched off.
        return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigCloudSyncMedia, Boolean.valueOf(true));
    }

    public void setCloudSyncMediaAutomatically(boolean syncMediaAutomatically) {
        UserDefaults.profileDefaults().setBoolean(kApplicationConfigCloudSyncMediaAutomatically, syncMediaAutomatically);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public boolean isCloudSyncMediaAutomatically() {
        // Automatic media synchronisation requires media synchronisation itself, so turning the
        // latter off disables both, whatever is stored here.
        return isCloudSyncMedia() && UserDefaults.profileDefaults().booleanForKey(kApplicationConfigCloudSyncMediaAutomatically, Boolean.valueOf(false));
    }

    public void setCloudEncryptMedia(boolean encryptMedia) {
        UserDefaults.profileDefaults().setBoolean(kApplicationConfigCloudEncryptMedia, encryptMedia);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public boolean isCloudEncryptMedia() {
        // Media encryption defaults to on.
        return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigCloudEncryptMedia, Boolean.valueOf(true));
    }

    /**
     * These keys name database system properties handled through ILPCourseManager, not
     * UserDefaults entries.
     */
    public static final String kSystemPropertyGroupServerLastSynch = "GROUPSERVER_GROUPS_LASTSYNCH_ISODATETIME_STRING";
    public static final String kSystemPropertyGroupServerHighestTransactionIndex = "GROUPSERVER_GROUPS_HIGHEST_TRANSACTION_INDEX_STRING";

    /*global sharing encryption data*/
    private String globalSharingEncryptionKey;

    /**
     * Held only in memory on the shared instance. It must be set before globalSharingDESEncrypter
     * is called, which otherwise returns null.
     */
    public String getGlobalSharingEncryptionKey() {
        return this.globalSharingEncryptionKey;
    }

    public void setGlobalSharingEncryptionKey(String globalSharingEncryptionKey) {
        this.globalSharingEncryptionKey = globalSharingEncryptionKey;
    }

    public void setGroupServerLastSynchDate(DateTime lastSynch) {
        // The date is stored as an ISO date-time string. A null result from the database update is
        // only logged.
        ILPSystemProperty property = ILPCourseManager.instance().updateOrCreateSystemProperty(kSystemPropertyGroupServerLastSynch, ISODateTimeFormat.dateTime().print(lastSynch));
        if (property == null) {
            logger.error("Setting last synch date with group server to database failed.");
        }
    }

    /**
     * When the property does not exist yet, it is created with the Unix epoch (millisecond 0) and
     * that value is returned.
     */
    public DateTime getGroupServerLastSynchDate() {

        ILPCourseManager courseManager = ILPCourseManager.instance();
        ILPSystemProperty groupServerLastSynch = courseManager.fetchSystemPropertyByKey(kSystemPropertyGroupServerLastSynch);
        if (groupServerLastSynch == null) {
            ILPSystemProperty property = courseManager.updateOrCreateSystemProperty(kSystemPropertyGroupServerLastSynch, ISODateTimeFormat.dateTime().print(new DateTime(0L)));
            groupServerLastSynch = property != null ? property : groupServerLastSynch;
        }

        // If creating the property also returned null, the variable is still null and this
        // dereference throws. Otherwise the stored ISO string is parsed back.
        return ISODateTimeFormat.dateTime().parseDateTime(groupServerLastSynch.getValue());
    }

    public void setGroupServerHighestTransactionIndex(Integer highestTransactionIndex) {
        // The index is stored as its decimal string. A null Integer is stored as the text "null",
        // which groupServerHighestTransactionIndex cannot parse.
        ILPSystemProperty property = ILPCourseManager.instance().updateOrCreateSystemProperty(kSystemPropertyGroupServerHighestTransactionIndex, String.valueOf(highestTransactionIndex));
        if (property == null) {
            logger.error("Setting last synch date with group server to database failed.");
        }
    }

    /**
     * When the property is missing it is created with "0", so a first call returns 0.
     */
    public Integer groupServerHighestTransactionIndex() {

        ILPCourseManager courseManager = ILPCourseManager.instance();
        ILPSystemProperty groupServerHighestTransactionIndex = courseManager.fetchSystemPropertyByKey(kSystemPropertyGroupServerHighestTransactionIndex);
        if (groupServerHighestTransactionIndex == null) {
            ILPSystemProperty property = courseManager.updateOrCreateSystemProperty(kSystemPropertyGroupServerHighestTransactionIndex, "0");
            groupServerHighestTransactionIndex = property != null ? property : groupServerHighestTransactionIndex;
        }

        // parseInt throws NumberFormatException for any non-numeric stored value.
        return Integer.parseInt(groupServerHighestTransactionIndex.getValue());
    }

    /**
     * DES encrypter for cloud data, using the current profile's cloud encryption key.
     */
    public DESEncrypter cloudDESEncrypter() {
        // Builds a new encrypter on every call from the current profile's cloud key and the IV
        // held in cloudEncryptionIV. It returns null when there is no profile or key, or when
        // construction throws, so callers must handle null.
        String encryptionKey = null;
        String encryptionIV = getCloudEncryptionIV();
        DESEncrypter cloudDESEncrypter = null;
        try {
            if (ILPProfileManager.instance().getCurrentProfile() != null) {
                encryptionKey = ILPProfileManager.instance().getCurrentProfile().getCloudEncryptionKey();
            }
            if (encryptionKey != null) {
                cloudDESEncrypter = new DESEncrypter(encryptionKey, encryptionIV);
            } else {
                logger.error("Cannot create des encryptor. Empty key");
            }
        } catch (Exception e) {
            logger.error("Could not create DESEncrypter for cloud", e);
        }
        return cloudDESEncrypter;
    }


    /**
     * Cloud sharing encryption data
     */
    private String cloudEncryptionIV;

    /**
     * Builds a new encrypter per call from the in-memory global sharing key and IV. It returns
     * null when the key was never set or construction fails.
     */
    public DESEncrypter globalSharingDESEncrypter() {
        String encryptionKey = getGlobalSharingEncryptionKey();
        DESEncrypter globalSharingDESEncrypter = null;
        try {
            if (encryptionKey != null) {
                globalSharingDESEncrypter = new DESEncrypter(encryptionKey, getGlobalSharingEncryptionIV());
            } else {
                logger.error("Cannot create global sharing DES encryptor. Empty key");
            }
        } catch (Exception e) {
            logger.error("Could not create DESEncrypter for global sharing: " + e);
        }
        return globalSharingDESEncrypter;
    }

    /**
     * The IV must be set through setCloudEncryptionIV before cloudDESEncrypter is called.
     */
    public String getCloudEncryptionIV() {
        return this.cloudEncryptionIV;
    }

    public void setCloudEncryptionIV(String cloudEncryptionIV) {
        this.cloudEncryptionIV = cloudEncryptionIV;
    }

    /**
     * Read only when globalSharingDESEncrypter builds its encrypter.
     */
    private String globalSharingEncryptionIV;

    public String getGlobalSharingEncryptionIV() {
        return this.globalSharingEncryptionIV;
    }

    public void setGlobalSharingEncryptionIV(String globalSharingEncryptionIV) {
        this.globalSharingEncryptionIV = globalSharingEncryptionIV;
    }

    private String veledesEtestingClientSecret;

    public String getVeledesEtestingClientSecret() {
        return veledesEtestingClientSecret;
    }

    public void setVeledesEtestingClientSecret(String veledesEtestingClientSecret) {
        this.veledesEtestingClientSecret = veledesEtestingClientSecret;
    }

    private String mmtsEtestingApiKey;

    public String getMmtsEtestingApiKey() {
        return mmtsEtestingApiKey;
    }

    public void setMmtsEtestingApiKey(String mmtsEtestingApiKey) {
        this.mmtsEtestingApiKey = mmtsEtestingApiKey;
    }

    /**
     * Parses the user property user.accepted.sla as an ISO date. A missing profile or user, or a
     * parse failure, is logged and yields null.
     */
    public Date getSlaAcceptedDate() {
        Date slaAcceptedDate = null;
        String slaAcceptedDateString = null;
        try {
            slaAcceptedDateString = ILPProfileManager.instance().getCurrentProfile().getCurrentUser().propertyStringById_defaultValue("user.accepted.sla", null);
            slaAcceptedDate = ConverterUtil.parseDateISO(slaAcceptedDateString);
        } catch (Exception e) {
            logger.error("Could not parse slaAcceptedDate: " + slaAcceptedDateString, e);
        }
        return slaAcceptedDate;
    }

    /**
     * Accepted only if the user's acceptance is strictly later than the environment's
     * LAST_SLA_UPDATE. Acceptance at T with an update at T+1 requires accepting again. Without an
     * environment or value, the epoch is the threshold, so any recorded acceptance counts.
     */
    public boolean isSlaAccepted() {
        try {
            Date lastSlaUpdate = new Date(0L);
            if (ILPProfileManager.instance().getCurrentProfile().getEnvironment() != null) {
                String lastSlaUpdateString = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("LAST_SLA_UPDATE");
                if (StringUtils.isNotBlank(lastSlaUpdateString)) {
                    lastSlaUpdate = ConverterUtil.parseDateISO(lastSlaUpdateString);
                }
            }

            Date slaAcceptedDate = getSlaAcceptedDate();

            // No recorded acceptance always means not accepted.
            if (slaAcceptedDate == null) {
                return false;
            }

            return slaAcceptedDate.after(lastSlaUpdate);

        } catch (Exception e) {
            logger.error("Could not compare sla accepted date with environment property: " + e);

        }

        // Also reached when comparing or parsing throws, so errors count as not accepted.
        return false;
    }


    /**
     * Converts the user property user.accepted.newsletter; missing values and errors both give
     * false.
     */
    public boolean isNewsletterAccepted() {
        boolean newsletterAccepted = false;
        String newsletterAcceptedString = null;
        try {
            newsletterAcceptedString = ILPProfileManager.instance().getCurrentProfile().getCurrentUser().propertyStringById_defaultValue("user.accepted.newsletter", null);
            newsletterAccepted = ConverterUtil.convertToBoolean_defaultValue(newsletterAcceptedString, false);
        } catch (Exception e) {
            logger.error("Could not parse newsletterAccepted: " + newsletterAcceptedString, e);
        }
        return newsletterAccepted;
    }

    /**
     * Starts as disallowed, so a missing user or an exception denies cloud use. Only a present
     * user whose permission property is absent or false is allowed.
     */
    public boolean isDisallowedToUseCloud() {
        boolean isDisallowedToUseCloud = true;
        try {
            ILPUser currentUser = ILPProfileManager.instance().getCurrentProfile().getCurrentUser();
            if (currentUser != null) {
                isDisallowedToUseCloud = currentUser.propertyBooleanById_defaultValue("permission.cloud.disallowed", false);
            }
        } catch (Exception e) {
            logger.error("Could not check isDisallowedToUseCloud", e);
        }
        return isDisallowedToUseCloud;
    }

    /**
     * Same rule as isDisallowedToUseCloud: denied by default, allowed only for a present user
     * without the permission.activate.coupon.disallowed flag.
     */
    public boolean isDisallowedToActivateCoupon() {
        boolean isDisallowedToActivateCoupon = true;
        try {
            ILPUser currentUser = ILPProfileManager.instance().getCurrentProfile().getCurrentUser();
            if (currentUser != null) {
                isDisallowedToActivateCoupon = currentUser.propertyBooleanById_defaultValue("permission.activate.coupon.disallowed", false);
            }
        } catch (Exception e) {
            logger.error("Could not check isDisallowedToActivateCoupon", e);
        }
        return isDisallowedToActivateCoupon;
    }

    /**
     * Same rule, read from permission.change.user.disallowed.
     */
    public boolean isDisallowedToChangeUserInformation() {
        boolean isDisallowedToChangeUserInformation = true;
        try {
            ILPUser currentUser = ILPProfileManager.instance().getCurrentProfile().getCurrentUser();
            if (currentUser != null) {
                isDisallowedToChangeUserInformation = currentUser.propertyBooleanById_defaultValue("permission.change.user.disallowed", false);
            }
        } catch (Exception e) {
            logger.error("Could not check isDisallowedToChangeUserInformation", e);
        }

        return isDisallowedToChangeUserInformation;
    }

    private String applicationUrlSchemePrefix() {
        // An unconfigured scheme yields "", which applicationUrlSchemeComplete turns into "://".
        return ApplicationConfig.instance().stringForKey_defaultValue("ILPBase.application.url.scheme", "");
    }

    public String applicationUrlSchemeComplete() {
        return applicationUrlSchemePrefix() + "://";
    }

    /**
     * Splits the agent-mandant environment value on commas without trimming, so "first, second"
     * keeps a leading space on the second entry. A missing value gives an empty array. The current
     * profile must have an environment.
     */
    public String[] recipientsContactTo() {

        String recipientsString = ILPProfileManager.instance().getCurrentProfile().getEnvironment().currentAgentMandantEnvironmentPropertyStringById("RECIPIENTS_FEEDBACK_CONTACT_TO");
        if (recipientsString != null) {

            return recipientsString.split(",");

        }

        return new String[0];
    }

    /**
     * Same pattern as recipientsContactTo, for general feedback recipients.
     */
    public String[] recipientsGeneralFeedbackTo() {

        String recipientsString = ILPProfileManager.instance().getCurrentProfile().getEnvironment().currentAgentMandantEnvironmentPropertyStringById("RECIPIENTS_FEEDBACK_GENERAL_TO");
        if (recipientsString != null) {

            return recipientsString.split(",");

        }

        return new String[0];
    }

    /**
     * Same pattern, for copy recipients of general feedback.
     */
    public String[] recipientsGeneralFeedbackCC() {

        String recipientsString = ILPProfileManager.instance().getCurrentProfile().getEnvironment().currentAgentMandantEnvironmentPropertyStringById("RECIPIENTS_FEEDBACK_GENERAL_CC");
        if (recipientsString != null) {

            return recipientsString.split(",");

        }

        return new String[0];
    }

    /**
     * Same pattern, for technical feedback recipients.
     */
    public String[] recipientsTechnicalFeedbackTo() {

        String recipientsString = ILPProfileManager.instance().getCurrentProfile().getEnvironment().currentAgentMandantEnvironmentPropertyStringById("RECIPIENTS_FEEDBACK_TECHNICAL_TO");
        if (recipientsString != null) {

            return recipientsString.split(",");

        }

        return new String[0];
    }

    /**
     * Same pattern, for copy recipients of technical feedback.
     */
    public String[] recipientsTechnicalFeedbackCC() {

        String recipientsString = ILPProfileManager.instance().getCurrentProfile().getEnvironment().currentAgentMandantEnvironmentPropertyStringById("RECIPIENTS_FEEDBACK_TECHNICAL_CC");
        if (recipientsString != null) {

            return recipientsString.split(",");

        }

        return new String[0];
    }

    /**
     * Raw environment value, which may be null when it is not configured; the same holds for the
     * two URLs below.
     */
    public String reviewAppUrl() {

        String reviewAppUrl = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("REVIEW_APP_URL");
        return reviewAppUrl;
    }

    public String downloadAppUrl() {

        String downloadAppUrl = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("DOWNLOAD_APP_URL");
        return downloadAppUrl;
    }

    public String appWebsiteUrl() {

        String appWebsiteUrl = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("APP_WEBSITE_URL");
        return appWebsiteUrl;
    }

    /**
     * Looks up the alert for the app language by appending the upper-cased code, so "de" reads
     * APP_ALERT_MESSAGE_DE. A missing environment gives null plus a warning.
     */
    public String getLocalizedAppAlertMessage() {

        String localizedAppAlertMessage = null;

        if (ILPProfileManager.instance().getCurrentProfile().getEnvironment() != null) {

            localizedAppAlertMessage = ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("APP_ALERT_MESSAGE_" + ILPBaseSettingsHelper.instance().appLanguageCode().toUpperCase());

        } else {
            logger.warn("No environment config available to show app allert message");
        }

        return localizedAppAlertMessage;
    }

    /**
     * Null when the registry has no current user.
     */
    public String currentUserSubject() {
        String currentUserSubject = null;

        ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
        if (currentUser != null) {
            currentUserSubject = currentUser.getSubject();
        }

        return currentUserSubject;
    }

    public String licensePassword() {
        logger.error("No licensePassword stored anymore, change implementation");
        return null;
    }

    /**
     * Returns whatever ensureAuthentication of the registry's authentication service returns.
     */
    public boolean isLoggedIn() {
        return ILPBookRegistry.instance().getAuthenticationService().ensureAuthentication();
    }

    /**
     * Defaults to true when unset. A non-blank licensePrincipal in the installation config forces
     * true regardless of the stored value.
     */
    public boolean isAutoUnregisterLicenses() {
        boolean autoUnregisterLicenses = UserDefaults.profileDefaults().booleanForKey(kApplicationConfigAutoRegisterLicenses, true);

        if (StringUtils.isNotBlank(InstallationConfig.instance().getString("licensePrincipal", "").trim())) {
            autoUnregisterLicenses = true;
        }

        return autoUnregisterLicenses;
    }

    /**
     * While licensePrincipal is set in the installation config, the value stored here has no
     * effect on isAutoUnregisterLicenses.
     */
    public void setAutoUnregisterLicenses(boolean autoUnregisterLicenses) {
        UserDefaults.profileDefaults().setBoolean_forKey(autoUnregisterLicenses, kApplicationConfigAutoRegisterLicenses);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * The installation value is DES-decrypted with the base registry key, then parsed as a JSON
     * object whose "ip" array lists entries. An empty setting, a decrypt or parse failure, or a
     * missing array all yield an empty list.
     */
    public List<String> getForceLicenseTypeFloatingWithIPFromInstallationConfig() {

        List<String> forceLicenseTypeFloatingWithIP = new ArrayList<String>();
        try {
            String ipEncryptionKey = ILPBaseRegistry.instance().getDesEncryptionKey();
            String forceFloatingWithIPEncrypted = InstallationConfig.instance().getString("forceLicenseTypeFloatingWithIP", "").trim();
            if (forceFloatingWithIPEncrypted.length() > 0) {
                logger.info("Got ip addresses to force floating license from installation");
                try {
                    DESEncrypter desEncryptor = new DESEncrypter(ipEncryptionKey);
                    String forceLicenseTypeFloatingWithIPDecrypted = desEncryptor.decryptString(forceFloatingWithIPEncrypted);
                    JSONObject forceLicenseTypeFloatingWithIPObject = new JSONObject(forceLicenseTypeFloatingWithIPDecrypted);
                    JSONArray forceLicenseTypeFloatingWithIPArray = forceLicenseTypeFloatingWithIPObject.optJSONArray("ip");
                    if (forceLicenseTypeFloatingWithIPArray != null) {
                        for (int i = 0; i < forceLicenseTypeFloatingWithIPArray.length(); i++) {
                            String ipAddress = forceLicenseTypeFloatingWithIPArray.getString(i);
                            forceLicenseTypeFloatingWithIP.add(ipAddress);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Could not read forceLicenseTypeFloatingWithIP from installation.properties: " + e);
                }
            }
        } catch (Exception e) {
            logger.error("Could not parse forceLicenseTypeFloatingWithIP: " + InstallationConfig.instance().getString("forceLicenseTypeFloatingWithIP", ""));
        }

        return forceLicenseTypeFloatingWithIP;
    }

    /**
     * Checks the device's external IP against the installation list first, exact matches before
     * ranges. If the IP list is empty or gives no match, the answer comes from the email-domain
     * list. Without either list, the answer is false.
     */
    public boolean isAllowedToSwitchForFloatingDevice() {
        List<String> forceLicenseTypeFloatingWithIP = getForceLicenseTypeFloatingWithIPFromInstallationConfig();
        List<String> forceLicenseTypeFloatingWithEmailDomains = getForceLicenseTypeFloatingWithEmailDomainFromInstallationConfig();

        // Check IP address
        if (forceLicenseTypeFloatingWithIP.size() > 0) {
            // An unknown external IP skips the match and leads straight to the warning below.
            String externalIPAddress = UIDevice.currentDevice().externalIPAddress();
            if (externalIPAddress != null) {
                if (forceLicenseTypeFloatingWithIP.contains(externalIPAddress)) {
                    return true;
                } else {
                    //if the allowed IP list does not contain the external IP, check for IP-Ranges
                    for (String allowedIPRange : forceLicenseTypeFloatingWithIP) {
                        // Only entries containing "/" are treated as CIDR ranges and tested with
                        // commons-net SubnetUtils. A malformed range is logged and skipped.
                        if (allowedIPRange.contains("/")) {
                            try {
                                SubnetUtils range = new SubnetUtils(allowedIPRange);
                                if (range.getInfo().isInRange(externalIPAddress)) {
                                    return true;
                                }
                            } catch (Exception exc) {
                                logger.warn("IP address does not match the correct format: " + allowedIPRange);
                            }

                        }
                    }
                }
            }
            // Reached when the IP list is non-empty but nothing matched. The email-domain check
            // can still allow the switch.
            logger.warn("External IP not allowed to force floating licenses: " + externalIPAddress);
        }

        // Check eMail
        if (forceLicenseTypeFloatingWithEmailDomains.size() > 0) {
            // When domains are configured, their result is final, so a failed IP check can still
            // be overridden here.
            return isEmailAllowedToSwitchForFloatingDevice(ILPBookRegistry.instance().getCurrentUser());
        }

        return false;
    }

    /**
     * Decrypts the installation value with the base registry key and reads the "emailDomain" array
     * of the JSON object. Any failure gives an empty list.
     */
    public List<String> getForceLicenseTypeFloatingWithEmailDomainFromInstallationConfig() {
        String forceLicenseTypeFloatingWithEmailDomainEncryptionKey = ILPBaseRegistry.instance().getDesEncryptionKey();
        String forceFloatingWithEmailDomainEncrypted = InstallationConfig.instance().getString("forceLicenseTypeFloatingWithEmailDomain", "").trim();

        List<String> forceLicenseTypeFloatingWithEmailDomains = new ArrayList<String>();
        if (forceFloatingWithEmailDomainEncrypted.length() > 0) {
            logger.info("Got email domains to force floating license from installation");
            try {
                DESEncrypter desEncryptorMail = new DESEncrypter(forceLicenseTypeFloatingWithEmailDomainEncryptionKey);
                String forceLicenseTypeFloatingWithEmailDomainDecrypted = desEncryptorMail.decryptString(forceFloatingWithEmailDomainEncrypted);
                JSONObject forceLicenseTypeFloatingWithEmailDomainObject = new JSONObject(forceLicenseTypeFloatingWithEmailDomainDecrypted);
                JSONArray forceLicenseTypeFloatingWithEmailDomainArray = forceLicenseTypeFloatingWithEmailDomainObject.optJSONArray("emailDomain");
                if (forceLicenseTypeFloatingWithEmailDomainArray != null) {
                    for (int i = 0; i < forceLicenseTypeFloatingWithEmailDomainArray.length(); i++) {
                        String emailDomain = forceLicenseTypeFloatingWithEmailDomainArray.getString(i);
                        forceLicenseTypeFloatingWithEmailDomains.add(emailDomain);
                    }
                }
            } catch (Exception e) {
                logger.error("Could not read forceLicenseTypeFloatingWithEmailDomain from installation.properties: " + e);
            }
        }
        return forceLicenseTypeFloatingWithEmailDomains;
    }

    /**
     * Allowed when any account login name or external id of the user has, after "@", text exactly
     * equal to a configured domain; the comparison is case-sensitive. A null user is never
     * allowed. The domain list is read and decrypted again on each call.
     */
    private boolean isEmailAllowedToSwitchForFloatingDevice(ILPUser user) {
        boolean allowed = false;
        if (user == null) {
            return false;
        }

        List<String> forceLicenseTypeFloatingWithEmailDomains = getForceLicenseTypeFloatingWithEmailDomainFromInstallationConfig();
        for (String forceDomain : forceLicenseTypeFloatingWithEmailDomains) {
            for (ILPAccount oneAccount : user.getAccounts()) {
                String accountEmail = oneAccount.getLoginNameOrExternalId();
                if (StringHelper.isNotBlank(accountEmail)) {
                    // Takes the part after "@", which must equal a configured domain as a whole.
                    String postfixAfter = StringHelper.extractPostfixAfter(accountEmail, "@");
                    if (postfixAfter.equals(forceDomain)) {
                        allowed = true;
                    }
                }
            }
        }
        return allowed;
    }


    /**
     * LMS settings are properties of the current agent, which must exist for this and the next two
     * calls.
     */
    public String getUrlForLmsLogin() {

        return ILPProfileManager.instance().getCurrentProfile().currentAgent().propertyStringById("LMS_LOGIN_URL");
    }

    public String getLmsName() {

        return ILPProfileManager.instance().getCurrentProfile().currentAgent().propertyStringById("LMS_NAME");
    }

    public URL urlForLms() {
        return urlForLmsOfAgent(ILPProfileManager.instance().getCurrentProfile().currentAgent());
    }

    /**
     * A malformed LMS_URL is logged and yields null rather than throwing.
     */
    private URL urlForLmsOfAgent(ILPAgent agent) {
        String lmsUrlString = agent.propertyStringById("LMS_URL");

        URL nsurl = null;
        try {
            nsurl = new URL(lmsUrlString);
        } catch (MalformedURLException e) {
            logger.warn("Cold not get LMS URL");
        }

        return nsurl;
    }

    /**
     * Checks LMS_LOGIN_URL, not LMS_URL, so it reports whether a login URL is configured.
     */
    public boolean hasUrlValueForLmsOfAgent(ILPAgent agent) {
        String lmsUrlString = agent.propertyStringById("LMS_LOGIN_URL");

        return StringHelper.isNotBlank(lmsUrlString);
    }

    /**
     * Returns null when there is no agent, when the login URL is empty, or when it is malformed.
     */
    public URL urlForLmsLogin() {
        ILPAgent agent = ILPProfileManager.instance().getCurrentProfile().currentAgent();
        if (agent == null) {
            return null;
        }

        String lmsLoginUrlString = agent.propertyStringById("LMS_LOGIN_URL");

        if (lmsLoginUrlString == null || lmsLoginUrlString.isEmpty()) {
            return null;
        }

        URL nsurl = null;
        try {
            nsurl = new URL(lmsLoginUrlString);
        } catch (MalformedURLException e) {
            logger.warn("Cold not get LMS URL Login");
        }

        return nsurl;
    }

    /**
     * A malformed logout URL is logged and yields null.
     */
    public URL urlForLmsLogout() {
        String lmsLogoutUrlString = ILPProfileManager.instance().getCurrentProfile().currentAgent().propertyStringById("LMS_LOGOUT_URL");

        URL nsurl = null;
        try {
            nsurl = new URL(lmsLogoutUrlString);
        } catch (MalformedURLException e) {
            logger.warn("Cold not get LMS URL Logout");
        }

        return nsurl;
    }

    /**
     * Returns the agent property LMS_COOKIE unchanged.
     */
    public String lmsSuccessfullLoginCookie() {
        return ILPProfileManager.instance().getCurrentProfile().currentAgent().propertyStringById("LMS_COOKIE");
    }

    /**
     * The mandant image is used when there is no agent or the agent is the default one; any other
     * agent shows its own image.
     */
    public UIImage logoImage() {
        ILPAgent agent = ILPProfileManager.instance().getCurrentProfile().currentAgent();
        if (agent == null || agent.isDefaultAgent()) {
            return ILPProfileManager.instance().getCurrentProfile().getImageForCurrentMandant();
        } else {
            return ILPProfileManager.instance().getCurrentProfile().getImageForCurrentAgent();
        }
    }

    private boolean askedForLogin;

    public void setAskedFirstTimeForLogin(boolean askedForLogin) {
        this.askedForLogin = askedForLogin;
    }

    public boolean isExternalEmailClientHintDisabled() {
        return UserDefaults.profileDefaults().booleanForKey(kExternalEmailClientHint);
    }

    public void setExternalEmailClientHint(boolean disabled) {
        UserDefaults.profileDefaults().setBoolean_forKey(disabled, kExternalEmailClientHint);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    /**
     * Mobile-network synchronisation defaults to off.
     */
    public boolean isSyncWith3G() {
        return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigCloudSync3G, Boolean.valueOf(false));
    }

    /**
     * Sets the value without a synchronizeUserDefaults call in this method.
     */
    public void setSyncWith3G(boolean syncWith3G) {
        UserDefaults.profileDefaults().setBoolean(kApplicationConfigCloudSync3G, syncWith3G);
    }

    /**
     * Removes any existing entry, adds the new key, and stores the keychain, so each group has one
     * entry at most. Any failure is logged, not thrown.
     */
    public void setGroupEncryptionKey_forGroup(String groupEncryptionKey, String groupId) {
        String keyChainKey = getKeychainKeyForGroupId(groupId);
        try {
            Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
            profileKeychain.removePassword(keyChainKey, KEYCHAIN_GROUP_ENCRYPTION_SERVICE);
            profileKeychain.addPassword(keyChainKey, KEYCHAIN_GROUP_ENCRYPTION_SERVICE, groupEncryptionKey.toCharArray());
            profileKeychain.store();
        } catch (Exception e) {
            logger.error("Could not store group encryption key in keychain", e);
        }
    }

    /**
     * A blank group id gives null without touching the keychain.
     */
    public String getGroupEncryptionKey_forGroup(String groupId) {
        String groupEncryptionKey = null;

        if (StringUtils.isNotBlank(groupId)) {
            Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
            groupEncryptionKey = profileKeychain.getPassword(getKeychainKeyForGroupId(groupId), KEYCHAIN_GROUP_ENCRYPTION_SERVICE);
        }

        return groupEncryptionKey;
    }

    public void removeGroupEncryptionKeyForGroupId(String groupId) {
        // Overwrites the group's entry with an empty key instead of deleting it.
        this.setGroupEncryptionKey_forGroup("", groupId);
    }

    /**
     * Group id "g7" maps to "GroupEncryptionKey_g7".
     */
    private String getKeychainKeyForGroupId(String groupId) {
        return KEYCHAIN_GROUP_ENCRYPTION_KEY + "_" + groupId;
    }


    /**
     * Read from workspaceDefaults, so the number is shared across profiles.
     */
    public int getNextProfileNumber() {
        return UserDefaults.workspaceDefaults().integerForKey(kApplicationConfigHighestProfileNumber);
    }

    public void setNextProfileNumber(Integer nextProfileNumber) {
        UserDefaults.workspaceDefaults().setInteger(kApplicationConfigHighestProfileNumber, nextProfileNumber);
        UserDefaults.workspaceDefaults().synchronizeUserDefaults();
    }

    public void setAlwaysShrinkImagesExtendedUserTopic(Boolean shrink) {
        UserDefaults.profileDefaults().setBoolean(kApplicationConfigAlwaysShrinkImages, shrink);
        UserDefaults.profileDefaults().synchronizeUserDefaults();
    }

    public boolean getAlwaysShrinkImagesExtendedUserTopic() {
        return UserDefaults.profileDefaults().booleanForKey(kApplicationConfigAlwaysShrinkImages, Boolean.valueOf(false));
    }

    /**
     * Clears the current-issue setting, all eTest keys of every issue, and the device width and
     * zoom keys of the course, then flushes once. Any exception is logged and stops the remaining
     * removals.
     */
    public void removeSettingsForCourse(ILPCourseDef courseDef) {

        try {

            ILPProfileManager.instance().getCurrentProfile()
                    .removeCurrentIssueForCourseId_courseReference(courseDef.getCourseId(), courseDef.getReference());

            for (ILPIssueDef issueDef : courseDef.getIssues()) {

                removeETestSettingsForIssue(issueDef);
            }

            // Keys follow "deviceWidth.course.<courseId>.reference.<reference>", for example
            // "deviceWidth.course.C1.reference.R2".
            UserDefaults.profileDefaults().removeObjectForKey(String.format("deviceWidth.course.%s.reference.%s", courseDef.getCourseId(), courseDef.getReference()));
            UserDefaults.profileDefaults().removeObjectForKey(String.format("web.zoomLevel.course.%s.reference.%s", courseDef.getCourseId(), courseDef.getReference()));

            // This single flush also persists the eTest removals, which do not flush by
            // themselves.
            UserDefaults.profileDefaults().synchronizeUserDefaults();

        } catch (Exception e) {
            logger.error("Remove settings for course failed.", e);
        }
    }

    /**
     * The eTest must have an issue and an exercise group; the group's code selects the keys to
     * remove.
     */
    public void removeETestSettingsForETest(ILPETestDescription eTest) {
        removeETestSettingsForIssue_exerciseGroupCode(eTest.getIssue(), eTest.getExerciseGroup().getCode());
    }

    /**
     * Removes the eTest keys for every exercise group of the issue. It does not flush UserDefaults
     * itself; a failure in fetching groups is logged.
     */
    public void removeETestSettingsForIssue(ILPIssueDef issueDef) {

        try {

            List<ILPExercise.ExerciseGroup> exerciseGroups = ILPCourseManager.instance().fetchExerciseGroupsOfIssue(issueDef);

            for (ILPExercise.ExerciseGroup exerciseGroup : exerciseGroups) {

                removeETestSettingsForIssue_exerciseGroupCode(issueDef, exerciseGroup.getCode());

            }

        } catch (Exception e) {
            logger.error("Remove etest settings for issue failed.", e);
        }
    }

    /**
     * Each exercise group has three keys: past time, username and state.
     */
    private void removeETestSettingsForIssue_exerciseGroupCode(ILPIssueDef issueDef, int exerciseGroupCode) {

        removeETestSettingsPastTimeForIssue_exerciseGroupCode(issueDef, exerciseGroupCode);
        removeETestSettingsUsernameForIssue_exerciseGroupCode(issueDef, exerciseGroupCode);
        removeETestSettingsStateForIssue_exerciseGroupCode(issueDef, exerciseGroupCode);
    }

    private void removeETestSettingsPastTimeForIssue_exerciseGroupCode(ILPIssueDef issueDef, int exerciseGroupCode) {

        // Key example: "etest.course.C1.reference.R1.issueId.I5.exerciseGroupCode.2.pastTime";
        // Locale.ENGLISH keeps the group number in ASCII digits.
        String key = (String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.pastTime", issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference(), issueDef.getIssueId(), exerciseGroupCode));
        UserDefaults.profileDefaults().removeObjectForKey(key);

    }

    private void removeETestSettingsUsernameForIssue_exerciseGroupCode(ILPIssueDef issueDef, int exerciseGroupCode) {

        // Same key layout, ending in ".username".
        String key = (String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.username", issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference(), issueDef.getIssueId(), exerciseGroupCode));
        UserDefaults.profileDefaults().removeObjectForKey(key);

    }

    private void removeETestSettingsStateForIssue_exerciseGroupCode(ILPIssueDef issueDef, int exerciseGroupCode) {

        // Same key layout, ending in ".state".
        String key = (String.format(Locale.ENGLISH, "etest.course.%s.reference.%s.issueId.%s.exerciseGroupCode.%d.state", issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference(), issueDef.getIssueId(), exerciseGroupCode));
        UserDefaults.profileDefaults().removeObjectForKey(key);
    }

    void environmentConfigChanged() {


    }


}
