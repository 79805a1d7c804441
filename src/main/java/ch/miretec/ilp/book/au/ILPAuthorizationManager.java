/*
 * Decides whether courses, issues, topics and exercises may be used, based on licenses attached to
 * e-products and on per-course access policies, and keeps a map of application feature switches
 * that gate catalog properties. Managers come from the static factories, and
 * setDefaultAccessPolicy must be called before
 * registerDefaultAuthorizationAccessPolicyForEProduct, which fails without a default. The topic
 * and exercise checks look for a usable license first, fall back to free courses, and defer to the
 * course's policy for restricted licenses. verifyAllLicenses walks every licensed e-product and,
 * per product, puts its license into grace time, marks it expired or clears an overdue date,
 * depending on device verification, authentication and network state.
 */
package ch.miretec.ilp.book.au;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemConfigurationException;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.book.co.IALicenseManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ILPAuthorizationManager {

    /**
     * Default delimiter and minimum length that initWithDefaults passes to the parameterised
     * factory.
     */
    private static final String LICENSE_CODE_DELIMITER = "-";
    private static final int LICENSE_CODE_MIN_LENGTH = 16;

    private static ILogger logger = ILPLogManager.getLogger(ILPAuthorizationManager.class);

    // set the AuthorizationAccessPolicy depending on the specific licensed product
    private Map<String, AuthorizationAccessPolicy> accessPolicies = new HashMap<>();
    // Instance of interface to be set by application.
    private AuthorizationAccessPolicy defaultAuthorizationPolicy;

    //	features should be stored in Hash Map. then,
    //		 can be easily retrieved and a feature can be easily turned ON or OFF almost whenever
    private Map<ILPAuthorizationManager.FeatureAccess, Boolean> featureAccesses = new HashMap<>();


    /**
     * Combines the two defaults above with the registry's keep-registered-licenses setting.
     */
    public static ILPAuthorizationManager initWithDefaults() {
        return ILPAuthorizationManager.initWithDelimiterChar_licenseMinLength_keepRegisteredLicenses(
                LICENSE_CODE_DELIMITER,
                LICENSE_CODE_MIN_LENGTH,
                ILPBaseRegistry.instance().isAuthorizationKeepRegisteredLicenses());
    }

    /**
     * Creates a fresh manager, with empty policy and feature maps and no default policy, and runs
     * basicInit on it before returning it.
     */
    public static ILPAuthorizationManager initWithDelimiterChar_licenseMinLength_keepRegisteredLicenses(String delimiterChar, int licenseMinLength, boolean keepRegisteredLicenses) {
        ILPAuthorizationManager manager = new ILPAuthorizationManager();
        manager.basicInit();
        return manager;
    }

    /**
     * Keys the policy by the e-product's product reference, so registering a second policy for the
     * same reference replaces the first.
     */
    public void registerAuthorizationAccessPolicy_forEProduct(AuthorizationAccessPolicy policy, ILPEProduct eProduct) {
        accessPolicies.put(eProduct.getProductReference(), policy);
    }

    /**
     * Needs setDefaultAccessPolicy to have been called first; with no default set it throws
     * SystemConfigurationException and nothing is registered.
     */
    public void registerDefaultAuthorizationAccessPolicyForEProduct(ILPEProduct eProduct) {
        AuthorizationAccessPolicy policy = defaultAuthorizationPolicy;
        if (policy == null) {
            throw new SystemConfigurationException("No authorizationPolicy defined");
        }
        registerAuthorizationAccessPolicy_forEProduct(policy, eProduct);
    }

    /**
     * Dereferences the license directly, so callers check hasLicenseInfoForEProduct when the
     * product might carry none.
     */
    public boolean hasBeenLicensedForEProduct(ILPEProduct eProduct) {
        return eProduct.getLicense().isLicenseAuthorized();
    }

    public boolean hasLicenseInfoForEProduct(ILPEProduct eProduct) {
        return eProduct.getLicense() != null;
    }

    /**
     * A null course yields false; otherwise the answer comes entirely from the course's own access
     * policy.
     */
    public boolean hasUnrestrictedAccess(ILPCourseDef course) {
        if (course == null) {
            return false;
        }

        AuthorizationAccessPolicy policy = course.getAuthorizationAccessPolicy();
        return policy.hasUnlimitedAccess();

    }

    /**
     * A null course yields false; otherwise the course product's access-granted flag decides.
     */
    private boolean hasAccessGrantedForCourse(ILPCourseDef course) {
        if (course == null) {
            return false;
        }
        return course.getCourseProduct().hasAccessGranted();
    }

    private boolean hasBeenLicensedForCourse(ILPCourseDef courseDef) {
        if (courseDef == null) {
            return false;
        }
        return this.hasBeenLicensedForEProduct(courseDef.getEProduct());
    }

    public boolean hasLicenseInfoForCourse(ILPCourseDef courseDef) {
        if (courseDef == null) {
            return false;
        }
        return this.hasLicenseInfoForEProduct(courseDef.getEProduct());
    }

    /**
     * Returns at once when the course itself grants access; otherwise ORs the result over all
     * issues, so one granting issue is enough. Example: course denied, issues denied, granted,
     * denied gives true.
     */
    public boolean hasAccessGrantedForCourseOrAnyIssues(ILPCourseDef courseDef) {
        boolean result = this.hasAccessGrantedForCourse(courseDef);
        if (result) {
            return true;
        }
        for (ILPIssueDef issueDef : courseDef.getIssues()) {
            // The |= keeps a true once set, and the loop still runs through the remaining issues.
            result |= this.hasAccessGrantedForIssue(issueDef);
        }
        return result;
    }

    /**
     * Same shape as the access check: a licensed course wins outright, otherwise any single
     * licensed issue makes the result true.
     */
    public boolean hasBeenLicensedForCourseOrAnyIssues(ILPCourseDef courseDef) {
        boolean result = this.hasBeenLicensedForCourse(courseDef);
        if (result) {
            return true;
        }
        for (ILPIssueDef issueDef : courseDef.getIssues()) {
            result |= this.hasBeenLicensedForIssue(issueDef);
        }
        return result;
    }

    private boolean hasAccessGrantedForIssue(ILPIssueDef issueDef) {
        if (issueDef == null) {
            return false;
        }
        return issueDef.getIssueProduct().hasAccessGranted();
    }

    private boolean hasBeenLicensedForIssue(ILPIssueDef issueDef) {
        return this.hasBeenLicensedForEProduct(issueDef.getEProduct());
    }

    /**
     * Resolves access in order: a missing topic, a missing definition or a user topic passes; then
     * a license is chosen; an absent or unusable license passes only for free courses; a
     * restricted license defers to the course's policy; any other usable license passes. Any
     * exception denies access and is logged.
     */
    public boolean canAccessTopic(ILPTopic topic) {
        try {
            if (topic == null) {
                return true;
            }
            if (topic.getTopicDefinition() == null) {
                return true;
            }
            if (topic.isUserTopic()) {
                return true;
            }
            ILPTopicProduct topicProduct = topic.getTopicDefinition().getTopicProduct();
            // The stricter lookup runs first so a fully granted license is preferred when one
            // exists; the plain lookup is the fallback.
            ILPLicense license = topicProduct.determineLicenseWithPolicyGrantedAndUsageGranted();
            if (license == null) {
                license = topicProduct.determineLicense();
            }
            // Example: no license found and the course product is free gives true; the same case
            // with a paid course gives false.
            if (license == null || !license.isLicenseUsageGrantedOrGraceTime()) {
                if (topic.getIssue().getCourse().getCourseProduct().isAvailableForFree()) {
                    return true;
                }
                return false;
            }
            // Restricted licenses give excerpt access only: the course policy decides per topic,
            // and a null policy denies.
            if (license.getLicensePolicyEnum() == ILPLicense.LicensePolicy.LICENSE_POLICY_RESTRICTED) {
                AuthorizationAccessPolicy accessPolicy = topic.getIssue().getCourse().getAuthorizationAccessPolicy();
                if (accessPolicy != null && accessPolicy.canAccessTopic(topic)) {
                    return true;
                }
                logger.warn("Number of pages for excerpt exceeded. Not allowed to display topic: " + topic);
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("Cannot detect access of topic: " + topic, e);
            return false;
        }
    }

    /**
     * Delegates to the course's policy; unlike hasUnrestrictedAccess there is no null guard, so
     * the course and its policy must be present.
     */
    public int numTopicsLeftWithCourse(ILPCourseDef course) {
        AuthorizationAccessPolicy policy = course.getAuthorizationAccessPolicy();
        int result = policy.numTopicsLeft();
        return result;

    }

    /**
     * Follows the same order as canAccessTopic, without the user-content shortcut and without a
     * warning log when a restricted policy denies.
     */
    public boolean canAccessExercise(ILPExercise exercise) {
        try {
            if (exercise == null) {
                return true;
            }
            if (exercise.getExerciseDefinition() == null) {
                return true;
            }
            ILPExerciseProduct exerciseProduct = exercise.getExerciseDefinition().getExerciseProduct();
            ILPLicense license = exerciseProduct.determineLicenseWithPolicyGrantedAndUsageGranted();
            if (license == null) {
                license = exerciseProduct.determineLicense();
            }
            if (license == null || !license.isLicenseUsageGrantedOrGraceTime()) {
                if (exercise.getIssue().getCourse().getCourseProduct().isAvailableForFree()) {
                    return true;
                }
                return false;
            }
            // Restricted license: access hinges on the course policy's canAccessExercise, and a
            // null policy denies.
            if (license.getLicensePolicyEnum() == ILPLicense.LicensePolicy.LICENSE_POLICY_RESTRICTED) {
                AuthorizationAccessPolicy policy = exercise.getIssue().getCourse().getAuthorizationAccessPolicy();
                if (policy != null && policy.canAccessExercise(exercise)) {
                    return true;
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error("Could not determine access to exercise: " + exercise, e);
            return false;
        }
    }

    /**
     * Like numTopicsLeftWithCourse, the course and its policy must be present.
     */
    public int numExercisesLeftWithCourse(ILPCourseDef course) {
        AuthorizationAccessPolicy policy = course.getAuthorizationAccessPolicy();
        int result = policy.numExercisesLeft();
        return result;
    }


    /** Check feature if application or user is allowed to access a specific feature.
     *
     * @param accessFeature Feature of which the access is checked.
     * @return true if feature is granted, false otherwise.
     */
    public boolean hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess accessFeature) {

        // A feature never set, or cleared by removeAllFeatureAccess, is absent from the map and
        // counts as off.
        Boolean value = this.featureAccesses.get(accessFeature);

        if (value != null && value instanceof Boolean) {
            return value.booleanValue();
        }

        return false;
    }

    /**
     * Only absent features fall back to defaultValue; a feature switched off with
     * disallowFeatureAccess still returns false even when defaultValue is true.
     */
    public boolean hasApplicationFeatureAccess(ILPAuthorizationManager.FeatureAccess accessFeature, boolean defaultValue) {

        Boolean value = this.featureAccesses.get(accessFeature);

        if (value != null && value instanceof Boolean) {
            return value.booleanValue();
        }

        return defaultValue;
    }


    /** Allow access to a specific feature.
     *
     * @param accessFeature Feature of which the access is granted for application or user.
     */
    public void allowFeatureAccess(ILPAuthorizationManager.FeatureAccess accessFeature) {
        // Overwrites any earlier setting for the feature; the map holds at most one entry per
        // constant.
        this.featureAccesses.put(accessFeature, true);
    }

    /** Disallow access to a specific feature.
     *
     * @param accessFeature Feature of which the access is NOT granted for application or user.
     */
    public void disallowFeatureAccess(ILPAuthorizationManager.FeatureAccess accessFeature) {
        this.featureAccesses.put(accessFeature, false);
    }

    /** Removes all feature accesses for application or user.
     *
     */
    public void removeAllFeatureAccess() {
        // After this every lookup falls back: false for the one-argument check, the caller's
        // default for the two-argument one.
        this.featureAccesses.clear();
    }


    /**
     * Two-stage gate: with the feature off the caller's default is returned without reading the
     * catalog; with it on, the course property named by the feature decides, falling back to
     * defaultValue when it is missing. Example: feature on, property absent, default true gives
     * true.
     */
    public boolean hasFeatureAccessOrCatalogProperty_forCourse(ILPAuthorizationManager.FeatureAccess accessFeature, ILPCourseDef courseDef, boolean defaultValue) {
        if (!this.hasApplicationFeatureAccess(accessFeature)) {
            // accessFeature is switched off
            return defaultValue;
        }
        return courseDef.propertyBooleanWithName_defaultValue(accessFeature.getCourseProperty(), defaultValue);
    }

    /**
     * Same gate, but the property is read from the issue itself under the feature's course
     * property name.
     */
    public boolean hasFeatureAccessOrCatalogProperty_forIssue(ILPAuthorizationManager.FeatureAccess accessFeature, ILPIssueDef issueDef, boolean defaultValue) {
        if (!this.hasApplicationFeatureAccess(accessFeature)) {
            // accessFeature is switched off
            return defaultValue;
        }
        return issueDef.propertyBooleanWithName_defaultValue(accessFeature.getCourseProperty(), defaultValue);
    }

    /**
     * Here defaultValue only applies when the feature is off; when it is on, the property is read
     * from the issue's course as a string, defaulting to "false", and evaluated against the
     * exercise group.
     */
    public boolean hasFeatureAccessOrCatalogProperty_forIssue_exerciseGroup(ILPAuthorizationManager.FeatureAccess accessFeature, ILPIssueDef issueDef, ILPExercise.ExerciseGroup exerciseGroup, boolean defaultValue) {
        if (!this.hasApplicationFeatureAccess(accessFeature)) {
            // accessFeature is switched off
            return defaultValue;
        }
        String propertyValue = issueDef.getCourse().propertyStringWithName_defaultValue(accessFeature.getCourseProperty(), "false");
        boolean propertyResult = ILPBookHelper.evaluateFeatureValueWithExerciseGroup(propertyValue, exerciseGroup);
        return propertyResult;
    }

    public boolean hasFeatureAccessOrCatalogProperty_forExercise(ILPAuthorizationManager.FeatureAccess accessFeature, ILPExercise exercise, boolean defaultValue) {
        // Derives the issue and exercise group from the exercise and reuses the group-aware check,
        // so the issue's course supplies the property.
        final ILPIssueDef issueDef = exercise.getIssue();
        final ILPExercise.ExerciseGroup exerciseGroup = exercise.getExerciseGroup();
        return hasFeatureAccessOrCatalogProperty_forIssue_exerciseGroup(accessFeature, issueDef, exerciseGroup, defaultValue);
    }

    private String deviceId() {
        return ILPBaseSettingsHelper.instance().uniqueDeviceIdentifier();
    }

    /**
     * Keeps at most the first 12 characters for log messages and always appends an ellipsis: a
     * 20-character id becomes its first 12 plus "...", a 5-character id stays whole plus "...".
     */
    private String deviceIdTruncated() {
        return deviceId().substring(0, Math.min(deviceId().length(), 12)) + "...";
    }

    public ILPLicense.LicenseStrategy licensingStrategyForEProduct(ILPEProduct eProduct) {
        return eProduct.getLicense().getLicenseStrategyType();
    }

    /**
     * The default is only read when registerDefaultAuthorizationAccessPolicyForEProduct runs;
     * changing it later does not touch products already registered.
     */
    public void setDefaultAccessPolicy(AuthorizationAccessPolicy defaultAuthorizationPolicy) {
        this.defaultAuthorizationPolicy = defaultAuthorizationPolicy;
    }

    public boolean setPropertyForUser_password_named_value(String name, String user, String password, String value) {
        logger.error("Not yet implemented");
        // TODO: implement
        return false;
    }

    public String property_forUser_password(String name, String user, String password) {
        // TODO: implement
        logger.error("Not yet implemented");
        return null;
    }

    /**
     * Skipped entirely when the registry asks to skip verification. Otherwise sets the
     * long-database-operation flag for the run and restores its earlier value in finally, so an
     * outer operation that had it set keeps it set. Any exception is logged and swallowed.
     */
    public void verifyAllLicenses() {
        if (ILPBaseRegistry.instance().isSkipLicenseVerification()) {
            logger.info(String.format("Skip license verification. SKIP_LICENSE_VERIFICATION is 'true' in *.sqm file."));
            return;
        }

        // Captured before being set to true so the finally block puts back the caller's state
        // rather than a fixed false.
        boolean longDbOperationIsRunning = ILPBookRegistry.instance().isLongDbOperationsIsRunning();

        try {
            logger.info("Start verifying all licenses.");
            ILPBookRegistry.instance().setLongDbOperationsIsRunning(true);
            // The hash is read before the verify-and-reset call, so pruning receives the value as
            // it stood before that call.
            String deviceIdMd5Hash = ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash();
            // On a device mismatch licences are pruned and re-obtained only when the network is
            // up; offline, the mismatch reaches the per-product check through deviceVerified
            // alone.
            boolean deviceVerified = ILPBaseSettingsHelper.instance().verifyAndResetUniqueDeviceIdWithCurrentDevice();
            if (!deviceVerified) {
                // Device was NOT verified, prune the licences and obtain them again
                if (UIDevice.currentDevice().networkAvailable(true)) {
                    IALicenseManager.pruneAndReObtainLicences(deviceIdMd5Hash);
                } else {
                    logger.warn("Cannot prune and optain licence usages due to no network");
                }
            }
            // Authentication is read once and applied to every product below.
            boolean authenticated = ILPBookRegistry.instance().getAuthenticationService().isAuthenticated();
            if (!authenticated) {
                logger.warn("User is not authenticated, putting licenses into gracetime");
            }
            List<ILPEProduct> eProducts = ILPCourseManager.instance().fetchAllEProductsWithLicense();
            // Null entries are skipped, and a failure on one product is caught inside
            // verifyLicenseForEProduct, so the loop carries on.
            for (ILPEProduct eProduct: eProducts) {
                if (eProduct != null) {
                    this.verifyLicenseForEProduct(eProduct, deviceVerified, authenticated);
                }
            }
            // Floating licenses are obtained after the per-product pass, and only with network
            // available.
            if (UIDevice.currentDevice().networkAvailable(true)) {
                IALicenseManager.obtainAllFloatingLicenses();
            }
        } catch (Exception e) {
            logger.error("verifyAllLicenses failed", e);
        } finally {
            ILPBookRegistry.instance().setLongDbOperationsIsRunning(longDbOperationIsRunning);
        }
    }

    /**
     * Branches are tried in order and the first match wins. Example: device verified, user
     * authenticated, no network, license not in grace time, no anytime verification, not freshly
     * expired: the no-network branch logs and leaves the license unchanged. With network and usage
     * granted, the last branch clears a leftover overdue date.
     */
    protected void verifyLicenseForEProduct(ILPEProduct eProduct, boolean deviceVerified, boolean userAuthenticated) {
        // A missing license only logs a warning; the product is left as it is.
        ILPLicense license = eProduct.determineLicense();
        try {
            if (license == null) {
                logger.warn(String.format("Verification failed due to missing license for eProduct: %s", eProduct));
                return;
            }

            // A device mismatch only counts for licenses that need device verification, while lost
            // authentication counts for every license.
            if ((!deviceVerified && license.needsDeviceVerification()) || (!userAuthenticated)) {
                // Only licenses with usage that are not yet in grace time are moved into it and
                // persisted, so a license already in grace time is not put into it again.
                if ((!license.isInGraceTime(true)) && (license.hasLicenseUsage())) {
                    // put license into gracetime
                    license.putInGraceTime();
                    ILPPersistenceManager.instance().getLicenseDao().update(license);
                }
                // Both warnings can be logged in one call when device and authentication fail
                // together, while the user sees a single message.
                if (!deviceVerified) {
                    logger.warn(String.format(
                            Locale.ENGLISH,
                            "Verification failed due to device changed for eProduct: %s, device: %s, license: %s",
                            eProduct.shortInfo(),
                            this.deviceIdTruncated(),
                            license.toString()));
                }
                if (!userAuthenticated) {
                    logger.warn(String.format(
                            Locale.ENGLISH,
                            "Verification failed due to user is no more authenticated for eProduct: %s, device: %s, license: %s",
                            eProduct.shortInfo(),
                            this.deviceIdTruncated(),
                            license.toString()));
                }
                // license gracetime started or already running for this device, display message
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.license.verificationFailed", license.getEProduct().getTitle(), license.getLocalizedLicenseState());
            } else if (license.isInGraceTime(true)) {
                // license running in gracetime, display message
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.license.verificationFailed", license.getEProduct().getTitle(), license.getLocalizedLicenseState());
            } else if ((license.isVerificationNeededAnytime()) && (!UIDevice.currentDevice().networkAvailable(false))) { // Check if verification is needed but no network is available
                // Reached when the license needs verification on every run but the network is
                // down; unlike the first branch, no license-usage check comes before putting it
                // into grace time.
                if (!license.isInGraceTime(true)) {
                    // put license into gracetime
                    license.putInGraceTime();
                    ILPPersistenceManager.instance().getLicenseDao().update(license);
                }
                logger.warn(
                        String.format(
                                Locale.ENGLISH,
                                "Verification failed due to network unavailable, but required verification. Invalidating eProduct: %s, device: %s, license%s",
                                eProduct.shortInfo(),
                                this.deviceIdTruncated(),
                                license.toString()));
                // As license running in gracetime, display message
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.license.verificationFailed", license.getEProduct().getTitle(), license.getLocalizedLicenseState());
            } else if ((license.isExpiredFreshly()) && (!UIDevice.currentDevice().networkAvailable(false))) {
                // A freshly expired license checked offline is set to expired and persisted so it
                // cannot be used further.
                logger.warn(String.format(
                        Locale.ENGLISH,
                        "Verification failed due to license expired for eProduct: %s, device: %s. %s",
                        eProduct,
                        this.deviceIdTruncated(),
                        license.toString()));
                // Put license into expired state to not allow further usage.
                license.setLicenseState(ILPLicense.LicenseState.LICENSE_STATE_EXPIRED);
                ILPPersistenceManager.instance().getLicenseDao().update(license);
                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.license.verificationFailed", license.getEProduct().getTitle(), license.getLocalizedLicenseState());
            } else if ((deviceVerified) && (userAuthenticated) && (!UIDevice.currentDevice().networkAvailable(false))) {
                // Reached only when none of the earlier offline branches matched: device and user
                // are fine, so the license is left untouched.
                logger.info(String.format("External verification of license skipped due to no network for eProduct: %s", eProduct.shortInfo()));
            } else if ((deviceVerified) && (userAuthenticated) && (license.isLicenseUsageGrantedOrGraceTime())) {
                // A leftover overdue date outside grace time is cleared and persisted once all
                // conditions pass.
                if ((!license.isInGraceTime(true)) && (license.getOverdueDate() != null)) {
                    logger.info("Removing overdue date of gracetime, as conditions meet now");
                    // Erase grace time because verification ok
                    license.setOverdueDate(null);
                    ILPPersistenceManager.instance().getLicenseDao().update(license);
                }
                // license should be valid, as successful verification done, no message display necessary
                logger.info(String.format("Successfully verified license for eProduct: %s", eProduct.shortInfo()));
            }
        } catch (Exception e) {
            // Errors leave the stored license unchanged and are logged, so the caller moves on to
            // the next product.
            logger.error("Could not verify license for eProduct: " + eProduct + ", keeping current license. ", e);
        }
    }

    /**
     * Returns true on the first course with a non-blank product reference whose license is
     * floating. A failure to fetch courses gives false; a failure on one course is logged and the
     * scan continues.
     */
    public boolean hasLicenesForAutoRegister() {
        // Check if any course product has a license of floating type

        List<ILPCourseDef> courses;
        try {
            courses = ILPCourseManager.instance().fetchAllCourses();
        } catch (Exception e) {
            logger.error("Could not fetch courses to register licenses", e);
            return false;
        }
        for (ILPCourseDef course: courses) {
            try {
                if (StringUtils.isNotBlank(course.getProductReference())) {
                    ILPLicense courseLicense = course.getEProduct().getLicense();
                    if (courseLicense != null && courseLicense.isFloatingLicense()) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Helper.logActionText_withException("Could not detect floating licenes with course: " + course.getCourseId(), e);
            }
        }
        return false;
    }

    /**
     * True when either the answer-correction toggle or the answer-solution toggle is permitted for
     * the issue; null is passed as the helper's second argument.
     */
    public boolean hasPermissionToSeeCorrectAnswers(ILPIssueDef issue) {
        return ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerCorrection(issue, null)
                || ILPBookHelper.hasFeatureAccessOrLicensePermissionsToToggleExerciseAnswerSolution(issue, null);
    }

    /**
     * Called by the factory on each new manager before it is returned; the body here does nothing.
     */
    protected void basicInit() {

    }

    /**
     * Each constant pairs a numeric code, used by get for lookup, with the catalog property name
     * that the catalog checks read while the feature is on.
     */
    public enum FeatureAccess {

        // Value (0, 1, 2, etc) is their code, must be unique.
        // Value (toolbarTakePicture, toolbarPickPicture, etc) is their course properties name to check in catalog.
        // Only switch ON or OFF by application. In OFF-status, catalog feature access checks return the default value.
        //    ON-status: return values by catalog

        FEATURE_ACCESS_EXERCISE_TAKE_PICTURE(0, "toolbarTakePicture"),
        FEATURE_ACCESS_EXERCISE_PICK_PICTURE(1, "toolbarPickPicture"),
        FEATURE_ACCESS_EXERCISE_RESET_EDITOR(2, "toolbarResetEditor"),
        FEATURE_ACCESS_EXERCISE_FULLSCREEN_EDITOR(3, "toolbarFullscreenEditor"),
        FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_POPUP(4, "toolbarExerciseAnswerSolutionPopup"),
        FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE(5, "toolbarExerciseAnswerSolutionToggle"),
        FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE(6, "toolbarExerciseAnswerCorrectionToggle"),
        FEATURE_ACCESS_EXERCISE_PRINT(7, "toolbarPrint"),
        FEATURE_ACCESS_EXERCISE_STATISTICS_POPUP(8, "toolbarExerciseStatisticsPopup"),
        FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_BEFORE_COMPLETED(9, "toolbarPreventAnswerToggleBeforeCompleted"),
        FEATURE_ACCESS_EXERCISE_FILTER_DIALOG(10, "toolbarExerciseFilterDialog"),
        FEATURE_ACCESS_EXERCISE_PREVENT_ANSWER_TOGGLE_NOT_GRANTED(11, "toolbarPreventAnswerToggleNotGranted"),

        FEATURE_ACCESS_ANNOTATION_EXTENDED_NOTES(12, "extendedNotes"),

        FEATURE_ACCESS_TOC_SHOW_RESOURCES(13, "tocShowResources"),
        FEATURE_ACCESS_TOOLBAR_SHOW_ADD_NOTES(14, "toolbarShowAddNotes"),
        FEATURE_ACCESS_TOOLBAR_SHOW_MARKER_SETTINGS(15, "toolbarShowMarkerSettings"),

        FEATURE_ACCESS_SIMPLE_UI(16, "simpleUI"),

        FEATURE_ACCESS_TOOLBAR_SHOW_FONT_SIZE(17, "toolbarShowFontSize"),
        FEATURE_ACCESS_TOOLBAR_SHOW_BOOKMARK(18, "toolbarShowBookmark"),
        FEATURE_ACCESS_INTERNAL_BROWSER(19, "internalBrowser");

        /**
         * Filled once when the enum initialises, in declaration order; if two constants shared a
         * code, the later one would replace the earlier here.
         */
        private static final Map<Integer,FeatureAccess> lookup
                = new HashMap<Integer,FeatureAccess>();

        static {
            for (FeatureAccess fa : EnumSet.allOf(FeatureAccess.class))
                lookup.put(fa.getCode(), fa);
        }

        private int code;
        private String courseProperty;

        private FeatureAccess(int code, String courseProperty) {
            this.code = code;
            this.courseProperty = courseProperty;
        }

        /**
         * Unknown codes give null.
         */
        public static FeatureAccess get(int code) {
            return lookup.get(code);
        }

        /**
         * Parses the text as a decimal int first, so non-numeric text throws
         * NumberFormatException, while an unknown number gives null.
         */
        public static FeatureAccess get(String code) {
            int codeNumber = Integer.parseInt(code);
            return lookup.get(codeNumber);
        }

        public int getCode() {
            return this.code;
        }

        public String getCourseProperty() {
            return this.courseProperty;
        }
    };

    /**
     * Per-course policy that this manager consults for restricted licenses, unlimited access and
     * remaining topic and exercise counts.
     */
    public interface AuthorizationAccessPolicy {
        int numTopicsLeft();

        int numExercisesLeft();

        boolean hasUnlimitedAccess();

        boolean canAccessTopic(ILPTopic topic);

        boolean canAccessExercise(ILPExercise exercise);

        boolean canAccessDetailsOfTopic(ILPTopic topic);
    }

}
