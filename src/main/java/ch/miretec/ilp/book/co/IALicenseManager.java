/*
 * Manages licenses for this device: it computes a license's state, obtains and prunes license
 * usages through the Lima client, activates coupons through the OSC client and reports device
 * changes. The instance methods report asynchronous outcomes to a LicenseManagerCallBack, while
 * the static maintenance methods only log. redeemCouponAndGetLicense chains three calls: coupon
 * activation, then syncForUser, then getLicensesForUserAndDeviceAsynch, each started only from the
 * previous success callback. The static couponActivateDelay is shared by all instances and slows
 * every later redemption once activations start returning non-ok results.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.ia.lima.ILPLimaClient;
import ch.miretec.ilp.book.ia.osc.ILPOscClient;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.ArrayList;
import java.util.List;

public class IALicenseManager {
    private static ILogger logger = ILPLogManager.getLogger(IALicenseManager.class);

    /**
     * Seconds to sleep before each coupon activation. It starts at 0, grows by one on every
     * activation result that is not globally ok, and is never reset here, so after three such
     * results every redemption waits 3 seconds.
     */
    private static int couponActivateDelay = 0;

    /**
     * Returns the authorization state of the license, depending on the availability of free slots <i>or</i> the license expiration date.
     *
     * @return license state
     */
    public static ILPLicense.LicenseState getAuthStateForLicense(ILPLicense license) {
        // Expiry is checked first, so an expired license counts as EXPIRED even with free slots; a
        // null expiration date skips this check.
        if (license.getExpirationDate() != null && license.getExpirationDate().isBeforeNow()) {
            return ILPLicense.LicenseState.LICENSE_STATE_EXPIRED;
        }
        // Free slots need max strictly above used: max 5 and used 4 gives VALID, while max 5 and
        // used 5 gives EXCEEDED.
        if (license.getMaxDevices() > license.getUsedDevices()) {
            return ILPLicense.LicenseState.LICENSE_STATE_VALID;
        }
        return ILPLicense.LicenseState.LICENSE_STATE_EXCEEDED;
    }

    /**
     * Obtains a license usage for a passed license
     */
    public void obtainLicenseUsage(ILPLicense license, final LicenseManagerCallBack callBack) {
        final ILPLimaClient client = new ILPLimaClient();
        // The Lima client takes a list, so the single license is wrapped in a one-element list.
        List<ILPLicense> list = new ArrayList<>();
        list.add(license);
        client.obtainLicenseUsage(list, new ILPLimaClient.ObtainLicenseUsageCallback() {
            @Override
            public void onSuccess(IAAbstractResult result) {
                logger.info("Licenses successfully obtained.");
                // This path only ever reports success or failure; onWarning is not used here.
                callBack.onSuccess();
            }

            @Override
            public void onFailure(IAAbstractResult result) {
                logger.error("Could not obtain license usage, reason: " + result);
                callBack.onFailure(result);
            }
        });
    }

    /**
     * activates the coupons and after this gets all the LimaLicenses
     */
    public void redeemCouponAndGetLicense(final List<String> coupons, ILPOrderSystem system, final boolean forceSynch, final LicenseManagerCallBack callback) {
        final ILPOscClient oscClient = new ILPOscClient();
        // Created outside the callbacks so that the final license-fetch callback can choose
        // between onWarning and onSuccess from what activation left behind.
        final List<IADetailResult> badActivationDetailResults = new ArrayList<>();
        //Sleep thread if we had failure
        try {
            // Blocks the calling thread before the request, e.g. 2000 ms when the delay is 2; an
            // interrupt just ends the wait early and activation still runs.
            Thread.sleep(couponActivateDelay * 1000);
        } catch (InterruptedException e) {
            //ignore
        }
        oscClient.activateCoupon(coupons, system, new ILPOscClient.ActivateCouponCallback() {

            @Override
            public void onSuccess(IAAbstractResult activateResult) {
                if (!IACommunicationHelper.isGlobalOk(activateResult.getResultState())) {
                    couponActivateDelay++;
                    // A non-ok activation result is treated as a global result holding one detail
                    // result per coupon.
                    IAGlobalResult globalResult = (IAGlobalResult) activateResult;
                    // Partial success: at least one coupon detail is Ok, or the warning check for
                    // the partially-saved order code passes; either way the flow continues to the
                    // sync.
                    if (globalResult.hasAtLeastOneDetailResultsWithResultState(IAAbstractResult.ResultState.ResultStateOk)
                            || globalResult.hasNothingWorseAsWarningWithResultCode("OSC_WARNING_ORDER_SAVE_PARTIALLY_SAVED")) {
                        //we have at least one coupon (out of several) successfully activated
                        List<IADetailResult> badResults = globalResult.filterDetailResultsNotHavingResultState(IAAbstractResult.ResultState.ResultStateOk);
                        // Non-Ok details are kept for the later onWarning call instead of failing
                        // the whole redemption.
                        badActivationDetailResults.addAll(badResults);
                        // The list is new for each redemption, so this logs only the current
                        // call's bad coupons.
                        for (IADetailResult badDetailResult : badActivationDetailResults) {
                            logger.warn("Could not activate coupon: " + badDetailResult);
                        }
                    } else {
                        //we have all bad global result
                        IAAbstractResult failureResult = activateResult;
                        // With exactly one coupon detail, that detail is passed to onFailure so
                        // the caller gets the specific reason rather than the global wrapper.
                        if (globalResult.getDetailResults().size() == 1) {
                            failureResult = globalResult.getDetailResults().get(0);
                        }
                        for (IADetailResult badDetailResult : globalResult.getDetailResults())
                            logger.warn("Could not activate coupon: " + badDetailResult);

                        callback.onFailure(failureResult);
                        // Stops here so no sync or license fetch runs when no coupon was
                        // activated.
                        return;
                    }
                } else {
                    //everything is ok
                    logger.info("Activated " + coupons.size() + " coupon(s) successfully");
                }

                //coupons were activated with Ok or warnings --> synch
                oscClient.syncForUser(forceSynch, new ILPOscClient.OrderSyncForUserCallback() {
                    @Override
                    public void onSuccess(IAAbstractResult syncResult) {

                        logger.info("Synchronized order systmems successfully");
                        ILPLimaClient limaClient = new ILPLimaClient();
                        limaClient.getLicensesForUserAndDeviceAsynch(new ILPLimaClient.GetLicenseForUserAndDeviceCallback() {

                            @Override
                            public void onSuccess(IAAbstractResult getResult) {
                                // Any non-ok license fetch is reported as failure, even when every
                                // coupon was activated.
                                if (!IACommunicationHelper.isGlobalOk(getResult.getResultState().getCode())) {
                                    logger.warn("Got licenses for user and device but having warning. Code: " + getResult.getResultCode() + ", reason: " + getResult.getInternalResultMessage());
                                    callback.onFailure(getResult);

                                } else {
                                    // Coupon warnings surface only once sync and license fetch
                                    // both succeeded, otherwise onFailure has already been called.
                                    if (badActivationDetailResults.size() > 0) {
                                        callback.onWarning(badActivationDetailResults);
                                        return;
                                    } else {
                                        callback.onSuccess();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(IAGlobalResult globalResult) {
                                logger.error("Could not get licenses for user, reason: " + globalResult);
                                callback.onFailure(globalResult);
                            }
                        });
                    }

                    @Override
                    public void onFailure(IAAbstractResult failureResult) {
                        logger.error("Could not synch order system on coupon activation, reason: " + failureResult);
                        // A failed sync ends the chain, so no licenses are fetched.
                        callback.onFailure(failureResult);
                    }
                });
            }

            @Override
            public void onFailure(IAAbstractResult result) {
                logger.error("Could not activate coupons, reason: " + result);
                // A transport-level activation failure does not raise couponActivateDelay; only a
                // non-ok result received through onSuccess does.
                callback.onFailure(result);
            }
        });
    }


    /**
     * Looks up the mandant config by file reference and installs it only if it is not installed
     * yet. A missing config is logged as a warning, and any exception is logged and swallowed, so
     * the caller never learns of a failure.
     */
    public void downloadMissingMandantConfigs(String fileReference) {
        try {
            ILPMandantConfig mandantConfig = ILPCourseManager.instance().fetchMandantConfigByFileReference(fileReference);
            if (mandantConfig == null) {
                logger.warn("MandantConfig with fileReference: " + fileReference + " not found.");
                return;
            }
            if (!mandantConfig.isInstalled()) {
                mandantConfig.install();
            }
        } catch (Exception e) {
            logger.error("Could not download and install mandantConfig with fileReference: " + fileReference, e);
        }

    }

    /**
     * This is the client callback.
     */
    public interface LicenseManagerCallBack {
        /**
         * Every branch of redeemCouponAndGetLicense's shown callbacks ends in exactly one of these
         * three calls.
         */
        void onFailure(IAAbstractResult abstractResult);

        void onWarning(List<IADetailResult> detailResults);

        void onSuccess();
    }


    /**
     * Prunes ALL the floating licenses. If it's allowed to prune device licenses, then the device licenses are included
     */
    public static void pruneAllFloatingLicenses() {
        logger.info("Start pruning all floating licenses. ");
        try {

            // When switching is allowed, device-strategy licenses are pruned along with the
            // floating ones.
            boolean isSwitchAllowed = ILPBookSettingsHelper.instance().isAllowedToSwitchForFloatingDevice();
            List<ILPLicense> licenses = new ArrayList<>();

            if (isSwitchAllowed) {
                logger.info("Device is allowed to unregister device licenses. ");
                licenses.addAll(ILPCourseManager.instance().fetchAllLicensesWithLicenseStrategies(ILPLicense.LicenseStrategy.LICENSE_STRATEGY_DEVICE, ILPLicense.LicenseStrategy.LICENSE_STRATEGY_FLOATING));
            } else {
                licenses.addAll(ILPCourseManager.instance().fetchAllLicensesWithLicenseStrategies(ILPLicense.LicenseStrategy.LICENSE_STRATEGY_FLOATING));
            }

            // Returns early so the server is not contacted for an empty list.
            if (licenses.isEmpty()) {
                logger.info("No floating licenses to prune.");
                return;
            }
            // Synchronous call that blocks until Lima answers; the device is identified by the MD5
            // hash of its unique identifier.
            IAAbstractResult result = new ILPLimaClient().pruneLicenseUsagesSynch(licenses, ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash());

            // Any state other than Ok, warnings included, goes to the error log.
            if (result.getResultState() == IAAbstractResult.ResultState.ResultStateOk) {
                logger.info("Licenses succefully pruned. : " + result);
            } else {
                logger.error("Licenses succefully pruned. : " + result);
            }
        } catch (Exception e) {
            // Exceptions from settings, lookup or the Lima call are logged and swallowed, so
            // callers cannot detect a failed prune.
            logger.error("Could not prune licenses", e);
        }

    }

    /**
     * Obtains a license usage for ALL the floating licenses. If it's allowed to obtain device licenses, then the device licenses are included
     */
    public static void obtainAllFloatingLicenses() {
        // Returns quietly without network, before any license lookup runs.
        if (!UIDevice.currentDevice().networkAvailable(false)) {
            logger.info("Cannot obtain floating licenses due to no network.");
            return;
        }
        logger.info("Start obtaining license usages for floating licenses.");

        // Uses the same rule as pruneAllFloatingLicenses to decide whether device licenses are
        // included.
        boolean isSwitchAllowed = ILPBookSettingsHelper.instance().isAllowedToSwitchForFloatingDevice();
        List<ILPLicense> licenses = new ArrayList<>();

        if (isSwitchAllowed) {
            logger.info("Device is allowed to register device licenses. ");
            licenses.addAll(ILPCourseManager.instance().fetchAllLicensesWithLicenseStrategies(ILPLicense.LicenseStrategy.LICENSE_STRATEGY_DEVICE, ILPLicense.LicenseStrategy.LICENSE_STRATEGY_FLOATING));
        } else {
            licenses.addAll(ILPCourseManager.instance().fetchAllLicensesWithLicenseStrategies(ILPLicense.LicenseStrategy.LICENSE_STRATEGY_FLOATING));
        }

        if (licenses.isEmpty()) {
            logger.info("No floating licenses to obtain. ");
            return;
        }

        // Asynchronous: the method returns before the result arrives, and the outcome is only
        // logged. The callback reads the licenses list when it reports the count.
        new ILPLimaClient().obtainLicenseUsage(licenses, new ILPLimaClient.ObtainLicenseUsageCallback() {
            @Override
            public void onSuccess(IAAbstractResult result) {
                logger.info("Floating licenses successfully obtained for " + licenses.size() + " licenses: " + result);
            }

            @Override
            public void onFailure(IAAbstractResult result) {
                logger.error("Could not obtain license usage for floating licenses: " + result);
            }
        });
    }

    /**
     * Checks if the device information changed.
     * <br/> If the device information changed, then the new device information is submitted to Lima and if
     * successful the new device information is stored locally.
     */
    public static void checkForDeviceChanged() {
        try {
            // Without network, or when the device info is unchanged, nothing is sent.
            if (!UIDevice.currentDevice().networkAvailable(false))
                return;

            if (!ILPBookSettingsHelper.instance().hasDeviceInfoChanged())
                return;

            logger.info("The device specifications has changed.");

            ILPLimaClient limaClient = new ILPLimaClient();
            // The locally stored device info is replaced only after Lima accepts the update, so a
            // failed update leaves the old info in place.
            limaClient.updateDeviceForUserSynch(new ILPLimaClient.UpdateDeviceForUserCallback() {
                @Override
                public void onSuccess(IAAbstractResult result) {
                    logger.info("Device info successfully updated on lima: " + result);
                    //We've successfully updated the device on lima, so store the current device info
                    ILPBookSettingsHelper.instance().updateDeviceInfo();
                }

                @Override
                public void onFailure(IAAbstractResult result) {
                    logger.error("Could not update device info: " + result);
                }
            });
        } catch (Exception e) {
            logger.error("Could not check for device update, reason: ", e);
        }
    }

    /**
     * Prunes the licenses of the installed e-products for the given device identifier and obtains them again.
     */
    public static void pruneAndReObtainLicences(String deviceIdentifier) {
        // Prunes the installed e-products' licenses for the given identifier first, then obtains
        // them again with the same client. An exception in either step skips what remains and is
        // logged without its details.
        try {
            ILPLimaClient limaClient = new ILPLimaClient();
            IAUserManager manager = new IAUserManager();
            manager.pruneAllLicensesFromInstalledEProducts(limaClient, deviceIdentifier);
            manager.obtainAllLicensesFromInstalledEProducts(limaClient);
        } catch (Exception e) {
            logger.error("Could not prune device");
        }
    }

}
