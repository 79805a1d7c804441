/*
 * Keeps the signed-in user's profile, properties and licenses in step with the remote services,
 * and answers account and permission questions about the current user. The main update is a chain
 * of callbacks. It checks the network, loads identities and user information from AUA and stores
 * the user, then stores the refreshed identities as properties. Next it runs the order sync and
 * finally retrieves licenses and properties before it reports to the caller. The static helpers
 * read the current user from the profile manager, and the account checks set the user's accounts
 * to null before reading getAccounts(). The no-argument update sets the registry's
 * long-DB-operation flag while it runs.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.book.au.ILPAuthenticationResult;
import ch.miretec.ilp.book.aua.model.UserDTO;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient;
import ch.miretec.ilp.book.ia.lima.ILPLimaClient;
import ch.miretec.ilp.book.ia.osc.ILPOscClient;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class IAUserManager {

    /**
     * Identifiers compared with each account's identity-provider identifier in the account checks
     * below.
     */
    private static final String BEOOK_IDENTITY_PROVIDER_IDENTIFIER = "BEOOK_1";
    private static final String HEP_IDENTITY_PROVIDER_IDENTIFIER = "HEP_MAGENTO_1";
    private static final String SWISSMEM_IDENTITY_PROVIDER_IDENTIFIER = "SWISSMEM_1";
    private static final int USER_PROFILE_RESPONSE_TIMEOUT = 300;
    private static ILogger logger = ILPLogManager.getLogger(IAUserManager.class);

    /**
     * Runs the full update without forcing the order sync, and only logs the outcome, so callers
     * get no result back.
     */
    public void updateUserAndLicensesSynch() {
        // The previous flag value is saved so a nested call, such as the one from linkIdentities,
        // puts back an outer caller's setting instead of clearing it.
        boolean longDbOperationsIsRunning = ILPBookRegistry.instance().isLongDbOperationsIsRunning();
        try {
            ILPBookRegistry.instance().setLongDbOperationsIsRunning(true);
            updateUserAndLicensesSynch(false, new OnUpdateUserProfileCallback() {
                @Override
                public void onSuccess() {
                    logger.info("Successfully updated user profile");
                }

                @Override
                public void onFailure(ILPAuthenticationResult authenticationResult) {
                    logger.error("Could not update user profile: " + authenticationResult);
                }
            });
        } finally {
            // Runs in finally, so the saved value is restored even when the update throws.
            ILPBookRegistry.instance().setLongDbOperationsIsRunning(longDbOperationsIsRunning);
        }
    }

    /**
     * Each failure branch turns its error into an ILPAuthenticationResult with success false and
     * passes it to callback.onFailure. Success is reported only at the end of the license and
     * property step.
     */
    public void updateUserAndLicensesSynch(final boolean forceSynch, final OnUpdateUserProfileCallback callback) {
        // Without a network the method reports failure at once and creates no clients.
        if (!UIDevice.currentDevice().networkAvailable(false)) {
            logger.warn("No network. Could not do update user and licenses synch.");
            callback.onFailure(new ILPAuthenticationResult(false, "No network. Could not do update user and licenses synch."));
            return;
        }
        logger.info("Get user information synchronously");

        final ILPAuaClient auaClient = new ILPAuaClient();
        final ILPOscClient oscClient = new ILPOscClient();

        auaClient.getIdentitiesSynch(new ILPAuaClient.UserIdentitiesCallback() {
            @Override
            public void onSuccess(IAAbstractResult response) {
                logger.info("Get identities from AUA successful");
                auaClient.getUserInformationSynch(new ILPAuaClient.UserInformationCallback() {
                    @Override
                    public void onSuccess(ILPUser user, IAAbstractResult response) {
                        try {
                            logger.info("Received user info successfully");

                            // The user is stored before the properties, because
                            // storeUserProperties looks the user up by the authentication subject
                            // and skips everything if no user is found.
                            ILPPersistenceManager.instance().getUserDao().createOrUpdate(user);

                            List<ILPProperty> userProperties = auaClient.refreshIdentities();
                            storeUserProperties(userProperties);
                            // forceSynch is passed straight to the order sync. Both outcomes of
                            // the sync continue with license and property retrieval, so a failed
                            // order sync does not fail the update.
                            oscClient.syncForUser(forceSynch, new ILPOscClient.OrderSyncForUserCallback() {
                                @Override
                                public void onSuccess(IAAbstractResult response) {
                                    retrieveLicensesAndPropertiesSynch(new IAUserManager.OnUpdateUserProfileCallback() {
                                        @Override
                                        public void onSuccess() {
                                            callback.onSuccess();
                                        }

                                        @Override
                                        public void onFailure(ILPAuthenticationResult authenticationResult) {
                                            logger.error("Could not update user and license: " + authenticationResult);
                                            callback.onFailure(authenticationResult);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(IAAbstractResult response) {
                                    // On the order-sync failure path, a successful retrieval also
                                    // saves the current profile before reporting success. The
                                    // success path above does not save it.
                                    retrieveLicensesAndPropertiesSynch(new IAUserManager.OnUpdateUserProfileCallback() {
                                        @Override
                                        public void onSuccess() {
                                            ILPProfileManager.instance().saveCurrentProfile();
                                            callback.onSuccess();
                                        }

                                        @Override
                                        public void onFailure(ILPAuthenticationResult authenticationResult) {
                                            logger.error("Could not update user and license: " + authenticationResult);
                                            callback.onFailure(authenticationResult);
                                        }
                                    });
                                }
                            });
                        } catch (SQLException e) {
                            logger.error("Could not update user with user information from AUA, reason: ", e);
                            callback.onFailure(new ILPAuthenticationResult(false, "Could not update user with user information from AUA."));
                        }

                    }

                    @Override
                    public void onFailure(IAGlobalResult globalResult) {
                        logger.error("Could not fetch user information, reason: " + globalResult);
                        // The caller receives the result's internal message, not the whole result.
                        callback.onFailure(new ILPAuthenticationResult(false, globalResult.getInternalResultMessage()));
                    }
                });
            }

            @Override
            public void onFailure(IAGlobalResult globalResult) {
                logger.error("Could not fetch user proprties, reason: " + globalResult);
                callback.onFailure(new ILPAuthenticationResult(false, globalResult.getInternalResultMessage()));
            }
        });
    }

    /**
     * Note the argument order: the client takes picture, mail address, given name, family name and
     * gender, which is the reverse of this method's parameter list.
     */
    public void updateUserOnAuaAsynch(final String gender, final String familyName, final String givenName, final String mailAddress, final String picture, ILPAuaClient.UserInformationCallback callback) {
        final ILPAuaClient auaClient = new ILPAuaClient();

        auaClient.setUserInformationAsynch(picture, mailAddress, givenName, familyName, gender, callback);
    }


    /**
     * The license request only logs its outcome and never reaches callback. The callback is
     * decided solely by the property fetch that follows.
     */
    protected void retrieveLicensesAndPropertiesSynch(final OnUpdateUserProfileCallback callback) {
        final ILPAuaClient auaClient = new ILPAuaClient();
        final ILPLimaClient limaClient = new ILPLimaClient();

        // Sollte bei passiver auth auf eigenen profilen, deaktiviert werden.
        if (!ILPProfileManager.isInitialProfileActive()) {
            // On success, licenses for installed eProducts that have not yet been obtained are
            // requested. Any exception from that step is logged and swallowed.
            limaClient.getLicensesForUserAndDeviceSynch(new ILPLimaClient.GetLicenseForUserAndDeviceCallback() {
                @Override
                public void onSuccess(IAAbstractResult response) {
                    logger.info("Got licenses successfully");
                    try {
                        obtainAllLicensesFromInstalledEProducts(limaClient);
                    } catch (Exception e) {
                        logger.error("Could not obtain licenses from installed eproducts. " + e);
                    }
                }

                @Override
                public void onFailure(IAGlobalResult globalResult) {
                    logger.error("Could not refresh licenses for user profile, reason: " + globalResult);
                }
            });
        }

        auaClient.getPropertiesSynch(new ILPAuaClient.UserPropertiesCallback() {
            @Override
            public void onSuccess(List<ILPProperty> userProperties, IAAbstractResult response) {
                storeUserProperties(userProperties);
                callback.onSuccess();
            }

            @Override
            public void onFailure(IAGlobalResult globalResult) {
                logger.error("Could not fetch user proprties, reason: " + globalResult);
                // Every property-fetch failure is reported as "Timeout", whatever the actual
                // reason in globalResult.
                callback.onFailure(new ILPAuthenticationResult(false, "Timeout"));
            }
        });
    }

    /**
     * Returns the current profile's user. The helpers below treat a null result as "no user" and
     * return false.
     */
    public static ILPUser getCurrentUser() {
        return ILPProfileManager.instance().getCurrentProfile().getCurrentUser();
    }

    /**
     * Merges incoming properties into the stored ones for the user found by authentication
     * subject. A null or empty list does nothing. An unknown key is attached to that user and
     * saved. For a known key, the value and target type are overwritten only if the incoming
     * property is more specific than, or equal to, the stored one in both target type and asset
     * stage type. Otherwise the stored value is kept.
     */
    public void storeUserProperties(List<ILPProperty> properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        logger.info("Received user properties successfully");
        // The owner is taken from the authentication service's subject, not from the properties,
        // so every property is assigned to the authenticated user.
        final String subject = ILPBookRegistry.instance().getAuthenticationService().getSubject();
        final ILPUser user;
        try {
            user = ILPCourseManager.instance().fetchUserBySubject(subject);
        } catch (PersistenceException e) {
            logger.error("Could not fetch user with subject " + subject + ", reason: ", e);
            return;
        }
        if (user == null) {
            logger.error("Could not find user with subject " + subject);
            return;
        }
        for (ILPProperty property : properties) {
            final ILPProperty existingProperty = ILPCourseManager.instance().fetchPropertyByUserAndPropertyKey(user, property.getKey());
            if (existingProperty == null) {
                property.setUser(user);
            } else {
                // Both conditions must hold. If the incoming property is less specific in either
                // dimension, the stored value is left as it is.
                if (property.getTargetType().isMoreSpecificOrEqual(existingProperty.getTargetType()) &&
                        property.getAssetStageType().isMoreSpecificOrEqual(existingProperty.getAssetStageType())) {
                    existingProperty.setValueEncrypted(property.getValueDecrypted());
                    existingProperty.setTargetType(property.getTargetType());
                }
                // Switching to the existing row makes the save below update it rather than insert
                // a second property with the same key.
                property = existingProperty;
            }


            // A failed save is logged and the loop goes on with the next property.
            try {
                ILPPersistenceManager.instance().getPropertyDao().createOrUpdate(property);
            } catch (Exception e) {
                logger.error("Could not create or update property, reason: ", e);
            }
        }
        // Important. remove users properties from cache to prevent outofsyc situations
        user.setProperties(null);
    }


    public static boolean hasCurrentUserSwissmemAccount() {
        return hasCurrentUserSpecificIdentityProvider(SWISSMEM_IDENTITY_PROVIDER_IDENTIFIER);
    }
    public static boolean hasCurrentUserHepAccount() {
        return hasCurrentUserSpecificIdentityProvider(HEP_IDENTITY_PROVIDER_IDENTIFIER);
    }

    /**
     * Returns true if any account's provider identifier equals the argument exactly. The loop does
     * not stop at the first match, but the result is the same.
     */
    public static boolean hasCurrentUserSpecificIdentityProvider(String identityProviderIdentifier)
    {
        // Accounts are set to null before getAccounts() is read below.
        getCurrentUser().setAccounts(null);

        boolean result = false;
        for (ILPAccount account : IAUserManager.getCurrentUser().getAccounts()) {
            if (account.getIdentityProvider().getIdentityProviderIdentifier().equals(identityProviderIdentifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same check as hasCurrentUserSpecificIdentityProvider with the Beook identifier.
     */
    public static boolean hasCurrentUserBeookAccount() {


        getCurrentUser().setAccounts(null);

        boolean result = false;
        for (ILPAccount account : IAUserManager.getCurrentUser().getAccounts()) {
            if (account.getIdentityProvider().getIdentityProviderIdentifier().equals(BEOOK_IDENTITY_PROVIDER_IDENTIFIER)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same logic as hasCurrentUserSpecificIdentityProvider, taking the identifier as a parameter.
     */
    public static boolean hasCurrentUserIdentityProvider(String identityProvider) {
        getCurrentUser().setAccounts(null);

        boolean result = false;
        for (ILPAccount account : IAUserManager.getCurrentUser().getAccounts()) {
            if (account.getIdentityProvider().getIdentityProviderIdentifier().equals(identityProvider)) {
                result = true;
            }
        }

        return result;
    }

    public static boolean hasCurrentUserCloudSwissmemMigrated() {
        ILPUser currentUser = getCurrentUser();
        if (currentUser == null){
            logger.info("Could not check if current user has cloud hep migrated. Current user is null.");
            return false;
        }
        // This property is written by checkCloudMigration once the migration has started. If it is
        // missing, the method returns false.
        return currentUser.propertyBooleanById_defaultValue("cloud.swissmem.migrated", false);
    }

    public static boolean hasCurrentUserAccessToAssetStageQs() {
        ILPUser currentUser = getCurrentUser();
        if (currentUser == null) {
            return false;
        }
        // Access is granted if either the permission key or the older asset stage key is true. For
        // example, "assetStage.qs"=true alone is enough.
        return getCurrentUser().propertyBooleanById_defaultValue("permission.access.assetStage.qs", false) ||
                getCurrentUser().propertyBooleanById_defaultValue("assetStage.qs", false);
    }

    public static boolean hasCurrentUserAccessToAssetStageDev() {
        ILPUser currentUser = getCurrentUser();
        if (currentUser == null) {
            return false;
        }
        // Same two-key rule as for QS, using the dev keys.
        return getCurrentUser().propertyBooleanById_defaultValue("permission.access.assetStage.dev", false) ||
                getCurrentUser().propertyBooleanById_defaultValue("assetStage.dev", false);
    }

    public static boolean isBrowserDisallowedForCurrentUser() {
        if (getCurrentUser() == null) {
            return false;
        }
        return getCurrentUser().propertyBooleanById_defaultValue("permission.internal.browser.disallowed", false);
    }

    /**
     * A persistence error is logged and an empty list is returned, so callers can always iterate
     * over the result.
     */
    public static List<ILPOrderSystem> getCurrentUserOrderSystems(boolean considerAllRelevantProfileAccounts) {
        List<ILPOrderSystem> orderSystems;
        try {
            orderSystems = ILPCourseManager.instance().fetchOrderSystemsOfUser(getCurrentUser(), considerAllRelevantProfileAccounts);
        } catch (PersistenceException e) {
            logger.error("Could not get order systems for current user", e);
            orderSystems = new ArrayList<ILPOrderSystem>();
        }
        return orderSystems;
    }

    /**
     * Copies the DTO fields into the given user, converting the creation date with toOffsetTime,
     * and returns that same user instance.
     */
    public static ILPUser updateUserWithDTOData(ILPUser user, UserDTO userDTO) {
        user.setEmail(userDTO.getEmail());
        user.setFirstname(userDTO.getGivenName());
        user.setLastname(userDTO.getFamilyName());
        user.setAvatar(userDTO.getPicture());
        user.setGender(userDTO.getGender());
        user.setSubject(userDTO.getSubject());
        user.setCreationDate(IACommunicationHelper.toOffsetTime(userDTO.getCreatedAt()));
        return user;
    }

    /**
     * Copies in the opposite direction, except the creation date. It returns the user argument,
     * not the DTO.
     */
    public static ILPUser updateUserDTOWithUserData(UserDTO userDTO, ILPUser user) {
        userDTO.setEmail(user.getEmail());
        userDTO.setGivenName(user.getFirstname());
        userDTO.setFamilyName(user.getLastname());
        userDTO.setPicture(user.getAvatar());
        userDTO.setGender(user.getGender());
        userDTO.setSubject(user.getSubject());
        return user;
    }


    /**
     * Starts the Swissmem cloud migration only when there is a current user, that user has a
     * Swissmem account, and the migrated flag is not yet set.
     */
    public static void checkCloudMigration() {
        if (getCurrentUser() == null) {
            logger.warn("Tried to check swissmem cloud migration. CurrentUser is null.");
            return;
        }
        
        // User has no swissmem account -> return
        if (hasCurrentUserSwissmemAccount() == false) {
            logger.info("No swissmem cloud migration needed - User has no swissmem account");
            return;
        }

        // User already migrated -> return
        if (hasCurrentUserCloudSwissmemMigrated()) {
            logger.info("Skipping swissmem cloud migration, already done.");
            return;
        }


        // Most likely already done -> return - or currently running
        if (hasCurrentUserSwissmemAccount() == false && getCurrentUser().getAccounts().size() > 1){
            logger.info("No swissmem cloud migration needed - Most likely already done, or currently running. ");
            return;
        }

        // The notice is shown before the request is sent. The user sees it even if the migration
        // later fails.
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("sharing.swissmem.cloud.migration");
        new ILPAuaClient().triggerCloudMigration(new ILPAuaClient.UserInformationCallback() {
            @Override
            public void onSuccess(ILPUser user, IAAbstractResult response) {
                logger.info("Swissmem cloud migration successful started.");
                // The flag is stored with TARGET_TYPE_ALL, so later calls stop at the migrated
                // check. On failure nothing is stored, so the next call tries again.
                ILPProfileManager.instance().getCurrentProfile().getCurrentUser().addPropertyInDatabase("cloud.swissmem.migrated", "true", ILPBaseTypes.TargetType.TARGET_TYPE_ALL);
            }

            @Override
            public void onFailure(IAGlobalResult globalResult) {
                logger.error("Could not migrate swissmem cloud, reason: " + globalResult);
            }
        });
    }

        /**
         * Links the identity through AUA, then forces an order sync and runs the full user and
         * license update. The result reaches the caller only through callback, and the return
         * value is always null.
         */
        public String linkIdentities(String identityProviderAccessToken, String identityProviderIdentifier, final LinkProfileCallback callback, String subject) {
        new ILPAuaClient().userLinkIdentities(identityProviderAccessToken,
                identityProviderIdentifier,
                true, new ILPAuaClient.LinkIdentitesCallback() {
                    @Override
                    public void onSuccess(String linkedSubject, IAGlobalResult globalResult) {
                        final ILPOscClient oscClient = new ILPOscClient();
                        oscClient.syncForUser(true, new ILPOscClient.OrderSyncForUserCallback() {
                            @Override
                            public void onSuccess(IAAbstractResult response) {
                                // we have to sync properties here as well.
                                updateUserAndLicensesSynch();

                                // Success is reported no matter how updateUserAndLicensesSynch
                                // ended, because that method only logs its outcome.
                                callback.onSuccess();
                            }

                            @Override
                            public void onFailure(IAAbstractResult response) {
                                logger.error("Could not synch orderSystems for user: " + response);
                                callback.onFailure((IAGlobalResult) response);
                            }
                        });
                    }

                    @Override
                    public void onFailure(IAGlobalResult globalResult) {
                        logger.error("Could not link identites: " + globalResult);
                        callback.onFailure(globalResult);
                    }
                }, subject);


        return null;
    }

    public interface OnUpdateUserProfileCallback {
        void onSuccess();
        void onFailure(ILPAuthenticationResult authenticationResult);
    }

    public interface LinkProfileCallback {
        void onSuccess();
        void onFailure(IAGlobalResult globalResult);
    }


    /**
     * Call this in order to initiate reobtain licences call
     */
    public void obtainAllLicensesFromInstalledEProducts(final ILPLimaClient limaClient) {
        // Loads licenses that have not been obtained yet. A null or empty result returns without
        // any network call. Otherwise each one is logged and all are sent in a single
        // obtainLicenseUsage request, whose outcome is only logged.
        final List<ILPLicense> installedEProductsInDatabase = ILPCourseManager.instance().fetchAllUnobtainedLicenses();
        if(installedEProductsInDatabase == null || installedEProductsInDatabase.isEmpty()) {return;}

        for(ILPLicense license: installedEProductsInDatabase) {
            logger.info("Installed eproduct with no license usage found: " + license.getEProduct());
        }

        limaClient.obtainLicenseUsage(installedEProductsInDatabase, new ILPLimaClient.ObtainLicenseUsageCallback() {
            @Override
            public void onSuccess(IAAbstractResult response) {
                logger.info("Successfully obtained licenses for installed eProducts.");
            }

            @Override
            public void onFailure(IAAbstractResult response) {
                logger.error("Could not reobtain licensec usages from installed products.");
            }
        });
    }

    /**
     * Prunes the license usages of all obtained device licenses
     */
    public void pruneAllLicensesFromInstalledEProducts(final ILPLimaClient limaClient, final String recentUsedDeviceId) {
        // There is no empty check here: the whole list of obtained device licenses is passed,
        // together with recentUsedDeviceId, to the synchronous prune call.
        final List<ILPLicense> installedEProductsInDatabase = ILPCourseManager.instance().fetchAllObtainedDeviceLicenses();

        limaClient.pruneLicenseUsagesSynch(installedEProductsInDatabase, recentUsedDeviceId);
    }


}
