/*
 * Decides what the current user's license allows: creating groups and their size, sharing and
 * cloud upload limits and quotas, PDF export, and toggling or sending exercise solutions and
 * corrections. Numeric limits come from globalPermissionValueForPermissionKey, which prefers a
 * non-empty current-user property and otherwise takes the first licensed permission definition
 * from ILPCourseManager. Scoped checks filter definitions for a course, issue or exercise through
 * accept and hasLicenseAuthorized, then evaluate values through ConverterUtil or ILPBookHelper.
 * Numeric getters log lookup exceptions and fall back to a fixed value, while boolean checks log
 * and deny. The class holds no instance state, so calls need no order.
 */
package ch.miretec.ilp.book.au;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ILPLicensePermissionManager {
    //========================================================================================
    // CLASS CONSTANTS
    //========================================================================================
    public static final int LICENSE_PERMISSION_DENIED = -1;

    /**
     * Permission keys; globalPermissionValueForPermissionKey first tries a key as a current-user
     * property id, then matches it against permission definitions.
     */
    public static final String kLicensePermissionChangeUserDisallowed         = "permission.change.user.disallowed";
    public static final String kLicensePermissionDisallowInternalBrowser      = "permission.internal.browser.disallowed";
    public static final String kLicensePermissionToggleExerciseSolution       = "permission.toggle.exercise.answer.solution";
    public static final String kLicensePermissionToggleExerciseCorrection     = "permission.toggle.exercise.answer.correction";
    public static final String kLicensePermissionPermissionSharingReceive     = "permission.sharing.receive";
    public static final String kLicensePermissionPermissionSharingSend        = "permission.sharing.send";
    public static final String kLicensePermissionPermissionSharingTarget      = "permission.sharing.target";
    public static final String kLicensePermissionAccessAssetStageQs           = "permission.access.assetStage.qs";
    public static final String kLicensePermissionAccessAssetStageDev          = "permission.access.assetStage.dev";
    public static final String kLicensePermissionActivateCouponDisallowed     = "permission.activate.coupon.disallowed";
    public static final String kLicensePermissionSharingQuotaBytesKey         = "permission.sharing.quotaBytes";
    public static final String kLicensePermissionSharingUploadMaxBytesKey     = "permission.sharing.upload.maxBytes";
    public static final String kLicensePermissionCloudQuotaBytesKey           = "permission.cloud.quotaBytes";
    public static final String kLicensePermissionCloudUploadMaxBytesKey       = "permission.cloud.upload.maxBytes";
    public static final String kLicensePermissionCloudDisallowed              = "permission.cloud.disallowed";
    public static final String kLicensePermissionSharingMaxMembersPerGroupKey = "permission.sharing.group.maxMembers";
    public static final String kLicensePermissionSharingMaxNumberOfGroupsCreateKey = "permission.sharing.group.create.maxGroups";
    public static final String kLicensePermissionPermissionSharingExerciseSolution = "permission.sharing.exercise.solution";
    public static final String kLicensePermissionPermissionSharingExerciseCorrection = "permission.sharing.exercise.correction";
    public static final String kLicensePermissionExportPDF = "permission.export.pdf";


    /**
     * Fallback quotas, returned by quotaSharingBytes and quotaCloudBytes when the licensed value
     * comes back as 0 or the lookup throws.
     */
    private static final long DEFAULT_SHARING_QUOTA_MAX_BYTES = 5368709120L;
    private static final long DEFAULT_CLOUD_QUOTA_MAX_BYTES   = 5368709120L;

    /**
     * Fallback per-file upload limits, used the same way by the two maximum...UploadFileSizeBytes
     * getters.
     */
    private static final long DEFAULT_SHARING_UPLOAD_MAX_BYTES = 7340032L;
    private static final long DEFAULT_CLOUD_UPLOAD_MAX_BYTES   = 7340032L;

    /**
     * What globalPermissionLongForPermissionKey returns when no numeric value is found; the
     * numeric getters treat it as "not set" and substitute their own fallback.
     */
    private static final long LICENSE_PERMISSION_DEFAULT                          = 0L;
    /**
     * Member limit used by maxGroupSize when nothing is licensed, so
     * isAllowedToAddMemberToGroupWithCurrentSize(29) is true and (30) is false.
     */
    private static final long DEFAULT_SHARING_MAX_GROUP_SIZE                      = 30;

    private static ILogger logger = ILPLogManager.getLogger(ILPLicensePermissionManager.class);
    //========================================================================================
    // CLASS METHODS
    //========================================================================================


    public boolean isGroupAdmin()
    {
        // maxNumberOfGroupsToCreate yields either a positive licensed count or -1, so the user is
        // a group admin exactly when a positive limit is licensed.
        return maxNumberOfGroupsToCreate() != LICENSE_PERMISSION_DENIED;
    }

    public boolean hasPermissionForCreateGroupWithCurrentNumberOfGroups(int currentNumberOfGroups)
    {
        // Strict comparison: with a limit of 3, a user owning 2 groups may create one more and a
        // user owning 3 may not; when denied the limit is -1, so no non-negative count passes.
        return (currentNumberOfGroups < maxNumberOfGroupsToCreate());
    }

    public long maxNumberOfGroupsToCreate()
    {
        try
        {
            // Only a positive value grants; 0 (not set or non-numeric), negative values and
            // exceptions all end in LICENSE_PERMISSION_DENIED, unlike the other getters, which
            // fall back to a positive value.
            long result = globalPermissionLongForPermissionKey(kLicensePermissionSharingMaxNumberOfGroupsCreateKey, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE);
            if (result > 0)
                return globalPermissionLongForPermissionKey(kLicensePermissionSharingMaxNumberOfGroupsCreateKey, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE);
        }
        catch (Exception e)
        {
            logger.error("Could not get maxGroupSize from permission product. Returning default");
        }
        return LICENSE_PERMISSION_DENIED;
    }

    public long maxGroupSize()
    {
        try
        {
            // A licensed value such as "12" gives 12; a missing or non-numeric value gives 0,
            // which is replaced by DEFAULT_SHARING_MAX_GROUP_SIZE.
            long result = globalPermissionLongForPermissionKey(kLicensePermissionSharingMaxMembersPerGroupKey, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE);
            if (result != LICENSE_PERMISSION_DEFAULT)
                return result;
        }
        catch (Exception e)
        {
            logger.error("Could not get maxGroupSize permission product. Returning default");
        }
        return DEFAULT_SHARING_MAX_GROUP_SIZE;
    }

    public boolean isAllowedToAddMemberToGroupWithCurrentSize(int currentSize)
    {
        // Strict, so a group whose size already equals the limit takes no more members.
        return currentSize < maxGroupSize();
    }

    public long maximumSharingUploadFileSizeBytes()
    {
        try
        {
            // Any non-zero licensed value, including a negative one, is returned unchanged.
            long result = globalPermissionLongForPermissionKey(kLicensePermissionSharingUploadMaxBytesKey, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE);
            if (result != LICENSE_PERMISSION_DEFAULT)
                return result;
        }
        catch (Exception e)
        {
            logger.error("Could not get maximumSharingUploadFileSizeBytes permission product. Returning default");
        }
        return DEFAULT_SHARING_UPLOAD_MAX_BYTES;
    }


    public boolean hasReachedLimitOfGroups()
    {
        // Owned groups are counted through ILPCourseManager on each call; when creation is denied
        // (-1), any count of 0 or more is reported as at the limit.
        return (ILPCourseManager.instance().fetchNumberOfOwnedGroups() >= maxNumberOfGroupsToCreate());
    }

    public long quotaSharingBytes()
    {
        try
        {
            // Any non-zero licensed value passes through unchanged, so a licensed -1 reaches the
            // sharing upload check and blocks all uploads there.
            long result = globalPermissionLongForPermissionKey(kLicensePermissionSharingQuotaBytesKey, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE);
            if (result != LICENSE_PERMISSION_DEFAULT)
                return result;
        }
        catch (Exception e)
        {
            logger.error("Could not get maximumCloudUploadFileSizeBytes permission product. Returning default");
        }
        return DEFAULT_SHARING_QUOTA_MAX_BYTES;
    }

    public boolean isAllowedToUploadToSharingFileWithSize_currentStorageBytes(long fileSizeBytes, long currentStorageBytes)
    {
        long quotaSharingBytes = quotaSharingBytes();
        if (quotaSharingBytes == LICENSE_PERMISSION_DEFAULT) return true;
        if (quotaSharingBytes == -1) return false; // -1 denies uploads
        // The total after the upload must stay strictly below the quota: with a quota of 100 and
        // 60 bytes stored, a 39-byte file (99) is allowed, while a 40-byte file (100) is refused.
        return !((currentStorageBytes + fileSizeBytes) >= quotaSharingBytes);
    }

    public long maximumCloudUploadFileSizeBytes()
    {
        try
        {
            // Same pattern as the sharing limit: any non-zero licensed value is returned as is.
            long result = globalPermissionLongForPermissionKey(kLicensePermissionCloudUploadMaxBytesKey, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE);
            if (result != LICENSE_PERMISSION_DEFAULT)
                return result;
        }
        catch (Exception e)
        {
            logger.error("Could not get maximumCloudUploadFileSizeBytes permission product. Returning default");
        }
        return DEFAULT_CLOUD_UPLOAD_MAX_BYTES;
    }

    public long quotaCloudBytes()
    {
        try
        {
            // A licensed -1 is returned unchanged and later turns off cloud uploads and cloud use
            // as a whole.
            long result = globalPermissionLongForPermissionKey(kLicensePermissionCloudQuotaBytesKey, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE);
            if (result != LICENSE_PERMISSION_DEFAULT)
                return result;
        }
        catch (Exception e)
        {
            logger.error("Could not get quotaCloudBytes permission product. Returning default");
        }
        return DEFAULT_CLOUD_QUOTA_MAX_BYTES;
    }


    public boolean isAllowedToUploadToCloudFileWithSize_currentStorageBytes(long fileSizeBytes, long currentStorageBytes)
    {
        long quotaCloudBytes = quotaCloudBytes();
        if (quotaCloudBytes == LICENSE_PERMISSION_DEFAULT) return true;
        if (quotaCloudBytes == -1) return false; // -1 denies uploads
        // Same strict rule as for sharing: reaching the quota exactly already refuses the upload.
        boolean result = currentStorageBytes + fileSizeBytes >= quotaCloudBytes;
        return !result;
    }

    public boolean isAllowedToUseCloud()
    {
        // Cloud use needs both a quota other than -1 and book settings that do not disallow the
        // cloud; the quota is read first.
        return ((quotaCloudBytes() != -1) && !ILPBookSettingsHelper.instance().isDisallowedToUseCloud());
    }

    public boolean isAllowedToExportPdfForCourse(ILPCourseDef course)
    {
        try {
            // Course-scoped lookup: only definitions that accept the course and are
            // license-authorized remain.
            List<ILPPermissionDefinition> permissionDefs = fetchLicensedPermissionDefinitions(kLicensePermissionExportPDF, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE, course);
            for (ILPPermissionDefinition def: permissionDefs)
            {
                // A single definition whose value converts to true grants the export; false is the
                // conversion default, and an exception anywhere denies.
                boolean value = ConverterUtil.convertToBoolean_defaultValue(def.getPermissionValue(), false);
                if (value)
                    return true;
            }
        }
        catch (Exception e)
        {
            logger.error("Could not check for property " + kLicensePermissionExportPDF + " on course: " + course, e);
        }
        return false;
    }

    public boolean isAllowedToToggleExerciseForIssue_exerciseGroup(String permissionKey, ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup)
    {
        try {
            // Issue-scoped variant; the exercise group goes to ILPBookHelper, which decides for
            // each definition whether its value grants the toggle for that group.
            List<ILPPermissionDefinition> permissionDefs = fetchLicensedPermissionDefinitions(permissionKey, ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE, issue);
            return hasAccessGrantedForToggleExerciseToggle(permissionDefs, exerciseGroup);
        }
        catch (Exception e)
        {
            logger.error("Could not check for toggle property of permissionKey: " + permissionKey + " on issue: " + issue + ", exerciseGroup: " + exerciseGroup, e);
        }
        return false;
    }

    public boolean isAllowedToToggleExerciseSolutionForExercise(ILPExercise exercise)
    {
        // The solution and correction checks share one routine and differ only in the sharing
        // permission key.
        return isAllowedToggleForExerciseAndPermissionKey(exercise, kLicensePermissionPermissionSharingExerciseSolution);
    }

    public boolean isAllowedToToggleExerciseCorrectionForExercise(ILPExercise exercise)
    {
        return isAllowedToggleForExerciseAndPermissionKey(exercise, kLicensePermissionPermissionSharingExerciseCorrection);
    }

    private boolean isAllowedToggleForExerciseAndPermissionKey(ILPExercise exercise, String permissionKey)
    {
        try
        {


            // Fetches every definition for the key and kind with null scopeType and scopeValue;
            // narrowing to the exercise happens in the loop below.
            List<ILPPermissionDefinition> permissionDefinitions =
                    ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(permissionKey,
                                                                                                                             ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE,
                                                                                                                             null,
                                                                                                                             null);

            // Filter out permission definitions which are not accepted for the exercise or not licensed
            Iterator<ILPPermissionDefinition> iter = permissionDefinitions.iterator();
            // Removal goes through the iterator, because removing through the list during a
            // for-each loop would throw ConcurrentModificationException.
            while (iter.hasNext())
            {
                ILPPermissionDefinition def = iter.next();
                if (!def.accept(exercise) || !def.hasLicenseAuthorized())
                {
                    iter.remove();
                }
            }

            // Sort the remaining definitions: received permissions come before non-received ones,
            // among received ones the later-created sharing comes first
            Collections.sort(permissionDefinitions, new Comparator<ILPPermissionDefinition>()
            {
                public int compare(ILPPermissionDefinition o1, ILPPermissionDefinition o2)
                {
                    // Each comparison asks ILPCourseManager twice for the received sharing, so the
                    // cost of sorting grows with the number of comparisons.
                    ILPSharing permreceiveA = ILPCourseManager.instance().fetchReceivedSharingWithPermissionDefinition(o1);
                    ILPSharing permreceiveB = ILPCourseManager.instance().fetchReceivedSharingWithPermissionDefinition(o2);

                    try {
                        // If neither permission was received, a "true" value comes first
                        if (permreceiveA == null && permreceiveB == null)
                        {
                            // Only the literal "true", in any letter case, counts as true here;
                            // any other value sorts like a non-true one.
                            if (StringHelper.isNotBlank(o1.getPermissionValue()) && o1.getPermissionValue().equalsIgnoreCase("true"))
                            {
                                return -1;
                            }
                            else if (StringHelper.isNotBlank(o2.getPermissionValue()) && o2.getPermissionValue().equalsIgnoreCase("true"))
                            {
                                return 1;
                            }
                            else
                            {
                                return 0;
                            }
                        }
                        // If b is nil
                        else if (permreceiveB == null)
                        {
                            return -1;
                        }
                        // If a is nil
                        else if (permreceiveA == null)
                        {
                            return 1;
                        }
                        // If a creation date is earlier than b creation date, then b comes first
                        else if (permreceiveA.getCreationDate().getMillis() < permreceiveB.getCreationDate().getMillis())
                        {
                            return 1;
                        }

                    }
                    catch (Exception e)
                    {
                        logger.error("Could not compare this permission definitons: " + o1 + " and: " + o2);
                    }

                    // Reached when A's sharing was created at the same time as or later than B's,
                    // or when the comparison threw; A is then placed first.
                    return -1;
                }
            });

            // Now, pick first on the sorted list, and compute. If the list is empty, access is not granted
            if (!permissionDefinitions.isEmpty())
            {
                // Ignores the rest of the permission definition
                return hasAccessGrantedForToggleExerciseToggle(Arrays.asList(new ILPPermissionDefinition[]{permissionDefinitions.get(0)}), null);
            }
        }
        catch (Exception e)
        {
            logger.error("Could not check for received permissions to toggle exercise corrections on exercise: " + exercise, e);
        }
        return false;
    }



    public boolean isAllowedToSendExercisePermission(ILPExercise exercise)
    {
        try
        {
            // No ordering applies here: every licensed definition that accepts the exercise is
            // tried in turn, and the first whose value evaluates true grants sending.
            List<ILPPermissionDefinition> permissionDefinitions =
                    ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(kLicensePermissionPermissionSharingSend,
                                                                                                                             ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE,
                                                                                                                             null,
                                                                                                                             null);
            for (ILPPermissionDefinition def : permissionDefinitions)
            {
                if (def.hasLicenseAuthorized() && def.accept(exercise))
                {
                    if (hasAccessGrantedForToggleExerciseToggle(Arrays.asList(new ILPPermissionDefinition[]{def}),null))
                        return true;
                }
            }

        }
        catch (Exception e)
        {
            logger.error("Could not check for permissions to share exercise corrections: " + exercise, e);
        }

        return false;
    }

    private boolean hasAccessGrantedForToggleExerciseToggle(List<ILPPermissionDefinition> permissionDefinitions, ILPExercise.ExerciseGroup exerciseGroup)
    {
        // A null list denies and an empty list falls through to false; otherwise the first
        // definition whose value ILPBookHelper evaluates true for the group grants access.
        if (permissionDefinitions == null)
            return false;

        for (ILPPermissionDefinition def : permissionDefinitions)
        {
            if (ILPBookHelper.evaluateFeatureValueWithExerciseGroup(def.getPermissionValue(), exerciseGroup))
            {
                return true;
            }
        }

        return false;
    }

    private List<ILPPermissionDefinition> fetchLicensedPermissionDefinitions(String permissionKey, ILPPermissionTypeDefinition.PermissionKind permissionKind, ILPIssueDef issue)
    {
        // Find all possible definitions and keep only the accepted and licensed ones
        List<ILPPermissionDefinition> licensedPermissionDefinitions = new ArrayList<>();
        // All definitions for the key and kind are fetched unscoped; each definition's accept
        // decides whether it applies to the issue.
        List<ILPPermissionDefinition> allPermissionDefinitions = ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(permissionKey, permissionKind, null, null);
        for (ILPPermissionDefinition def: allPermissionDefinitions)
        {
            // The try sits inside the loop, so a definition that throws in accept or
            // hasLicenseAuthorized is logged and skipped while the rest are still checked.
            try
            {
                // accept runs first, so the license is only checked for definitions in scope.
                if (def.accept(issue)  && def.hasLicenseAuthorized())
                    licensedPermissionDefinitions.add(def);
            }
            catch (Exception e)
            {
                logger.error("Could not test for accept of permissionDefinition: " + def + " on issue: " + issue, e);
            }
        }
        return licensedPermissionDefinitions;
    }

    /**
     * Same filtering as the issue overload, scoped to a course; Java chooses the overload from the
     * static type of the third argument.
     */
    private List<ILPPermissionDefinition> fetchLicensedPermissionDefinitions(String permissionKey, ILPPermissionTypeDefinition.PermissionKind permissionKind, ILPCourseDef course)
    {
        // Find all possible definitions and keep only the accepted and licensed ones
        List<ILPPermissionDefinition> licensedPermissionDefinitions = new ArrayList<>();
        List<ILPPermissionDefinition> allPermissionDefinitions = ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(permissionKey, permissionKind, null, null);
        for (ILPPermissionDefinition def: allPermissionDefinitions)
        {
            try
            {
                if (def.accept(course)  && def.hasLicenseAuthorized())
                    licensedPermissionDefinitions.add(def);
            }
            catch (Exception e)
            {
                logger.error("Could not test for accept of permissionDefinition: " + def + " on course: " + course, e);
            }
        }
        return licensedPermissionDefinitions;
    }


    // Global permissions. Returns null if no value can be found for given parameters
    // If there are multiple permission definitions for given parameters, the first will be arbitrary picked!
    public String globalPermissionValueForPermissionKey(String permissionKey, ILPPermissionTypeDefinition.PermissionKind kind)
    {
        // Lookup order is a non-empty current-user property first, then the first licensed
        // definition; if neither yields a value, the result is null or empty.
        String definitionValue = null;

        // Check whether current user has such property
        if (IAUserManager.getCurrentUser() != null)
            definitionValue = IAUserManager.getCurrentUser().propertyStringById_defaultValue(permissionKey, null );
        // A user property overrides any licensed definition for the same key.
        if (StringUtils.isNotEmpty(definitionValue)) return definitionValue;

        ILPPermissionDefinition definition = null;
        // The cast selects the course overload, since a bare null would match both
        // fetchLicensedPermissionDefinitions overloads and not compile; each definition's accept
        // then receives a null course.
        List<ILPPermissionDefinition> definitions = fetchLicensedPermissionDefinitions(permissionKey, kind, (ILPCourseDef)null);
        if (definitions != null && definitions.size() > 0)
        {
            if (definitions.size() > 1)
            {
                logger.warn("Multiple permission definitions found for permissionKey: " + permissionKey + ", permissionKind: " + kind + ". Returning first.");
            }

            // Which definition counts as first follows the list order from ILPCourseManager; a
            // warning is logged when more than one matches.
            definition = definitions.get(0);
        }

        // hasLicenseAuthorized was already required by the filter, so any definition found here
        // supplies the value.
        if (definition != null && definition.hasLicenseAuthorized())
        {
            return definition.getPermissionValue();
        }

        // No value if there is no current user
        if (IAUserManager.getCurrentUser() == null) return null;

        // Here definitionValue is null or empty, because a non-empty user property already
        // returned at the start.
        return definitionValue;
    }

    public long globalPermissionLongForPermissionKey(String permissionKey, ILPPermissionTypeDefinition.PermissionKind kind)
    {
        // For example, "30" parses to 30, while null or "abc" gives LICENSE_PERMISSION_DEFAULT
        // (0), so callers see an explicit "0" the same as a missing value.
        String value = globalPermissionValueForPermissionKey(permissionKey, kind);
        if (StringHelper.isNumericString(value))
        {
            return Long.parseLong(value);
        }

        return LICENSE_PERMISSION_DEFAULT;
    }

    public boolean globalPermissionBooleanForPermissionKey(String permissionKey, ILPPermissionTypeDefinition.PermissionKind kind)
    {
        // False is the default value passed to ConverterUtil, which also covers the null returned
        // when nothing is found.
        return ConverterUtil.convertToBoolean_defaultValue(globalPermissionValueForPermissionKey(permissionKey, kind), false);
    }
}
