/*
 * Talks to the lima licensing service and mirrors its answers into the local database. Each public
 * method builds request DTOs carrying a fresh DTO id, the subject and a device identifier. It
 * sends them through the generated LimaClient1Api, either blocking or with an ApiCallback, and
 * turns the global and per-item result responses into IAGlobalResult and IADetailResult objects
 * for the caller. License retrieval and usage obtaining store licenses through
 * handleLicenseResponse and storeLicenseFromDto, which may also push permission properties to the
 * user through ILPAuaClient. Pruning updates existing local licenses, and the retrieval and obtain
 * paths set the registry's long-db-operations flag around their writes and restore its previous
 * value afterwards.
 */
package ch.miretec.ilp.book.ia.lima;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.IALicenseManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.ia.aua.ILPAuaClient;
import ch.miretec.ilp.book.lima.ApiCallback;
import ch.miretec.ilp.book.lima.ApiClient;
import ch.miretec.ilp.book.lima.ApiException;
import ch.miretec.ilp.book.lima.api.LimaClient1Api;
import ch.miretec.ilp.book.lima.auth.ApiKeyAuth;
import ch.miretec.ilp.book.lima.model.DetailResultResponse1;
import ch.miretec.ilp.book.lima.model.DeviceInfoDTO1;
import ch.miretec.ilp.book.lima.model.DeviceUpdateForUserDTO1;
import ch.miretec.ilp.book.lima.model.DeviceUpdateForUserRequest1;
import ch.miretec.ilp.book.lima.model.DeviceUpdateForUserResponse1;
import ch.miretec.ilp.book.lima.model.GlobalResultResponse1;
import ch.miretec.ilp.book.lima.model.LicenseDTO1;
import ch.miretec.ilp.book.lima.model.LicenseGetForUserAndDeviceDTO1;
import ch.miretec.ilp.book.lima.model.LicenseGetForUserAndDeviceDetailDTO1;
import ch.miretec.ilp.book.lima.model.LicenseGetForUserAndDeviceRequest1;
import ch.miretec.ilp.book.lima.model.LicenseGetForUserAndDeviceResponse1;
import ch.miretec.ilp.book.lima.model.LicenseObtainLicenseUsageDTO1;
import ch.miretec.ilp.book.lima.model.LicenseObtainLicenseUsageDetail1;
import ch.miretec.ilp.book.lima.model.LicenseObtainLicenseUsageRequest1;
import ch.miretec.ilp.book.lima.model.LicenseObtainLicenseUsageResponse1;
import ch.miretec.ilp.book.lima.model.LicensePruneLicenseUsageDTO1;
import ch.miretec.ilp.book.lima.model.LicensePruneLicenseUsageDetail1;
import ch.miretec.ilp.book.lima.model.LicensePruneLicenseUsageRequest1;
import ch.miretec.ilp.book.lima.model.LicensePruneLicenseUsageResponse1;
import ch.miretec.ilp.book.lima.model.LicenseUsageDTO1;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * API wrapper for lima
 */
public class ILPLimaClient extends IAAbstractClient {

    // Get licenses for user and device
    public interface GetLicenseForUserAndDeviceCallback {
        /**
         * Receives the global result after the returned licenses were processed; when the global
         * state is not Ok it may also carry a detail result for a failed detail response. Called
         * even if storing the licenses failed, since storage errors on this path are only logged.
         */
        void onSuccess(IAAbstractResult callResult );

        /**
         * Receives a result built either from a global error response or from the ApiException of
         * a failed call, tagged with the request's correlation id.
         */
        void onFailure(IAGlobalResult sluResult );
    }

    // Get prune license usage for license and deviceIdentifier
    public interface PruneLicenseUsageCallback {
        /**
         * Called when the response carries no global error; per-license failures appear as detail
         * results, which are attached only when the global state is not Ok.
         */
        void onSuccess(IAAbstractResult callResult);

        /**
         * Receives either a global error response or the failed call's exception, wrapped as an
         * IAGlobalResult.
         */
        void onFailure(IAAbstractResult callResult);
    }

    // Get obtain license usage for license and deviceIdentifier
    public interface ObtainLicenseUsageCallback {
        /**
         * Called once the response had no global error and every Ok detail was stored; failed
         * details are collected as detail results.
         */
        void onSuccess(IAAbstractResult callResult);

        /**
         * Besides global errors and call exceptions, this also receives a plain IAAbstractResult
         * wrapping any exception raised while storing the returned licenses.
         */
        void onFailure(IAAbstractResult callResult);
    }

    /**
     * Callbacks for updateDeviceForUserSynch, invoked on the calling thread before that method
     * returns.
     */
    public interface UpdateDeviceForUserCallback {
        void onSuccess(IAAbstractResult callResult);

        void onFailure(IAAbstractResult callResult);
    }

    /**
     * One logger shared by all instances, including the anonymous API callbacks and the
     * asynchronous property callback in changePropertyIfDifferent.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPLimaClient.class);

    /**
     * Configured HTTP client for the lima server; assigned only in initializeDefaultClient.
     */
    private ApiClient apiClient;
    /**
     * Generated API stub bound to apiClient; every request method dereferences it, so
     * initializeDefaultClient must have run before any of them is called.
     */
    private LimaClient1Api limaClient;


    /**
     * Builds the HTTP client for the lima server: base path from the registry, the default read
     * timeout, version and agent headers added as defaults for every request, and the id token as
     * API key. The key is whatever getIdToken returns at the time this runs. The proxy is applied
     * to the underlying HTTP client before the stub is created, so every call made through
     * limaClient uses it.
     */
    @Override
    protected void initializeDefaultClient() {
        this.apiClient = new ApiClient();
        apiClient.setBasePath(ILPBaseRegistry.instance().getLimaServerUrl());
        apiClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
        apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
        apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());

        // Add authorization
        ApiKeyAuth apiKeyAuth = (ApiKeyAuth) apiClient.getAuthentication("AuthorizationHeader");
        apiKeyAuth.setApiKey(this.getIdToken());

        initializeProxy(apiClient.getHttpClient());

        // API that allows us to call the lima functions
        limaClient = new LimaClient1Api();
        limaClient.setApiClient(apiClient);
    }


    /**
     * Get my licenses for my devices set, asynchronously; call callback with resulting licenses, if any.
     */
    public void getLicensesForUserAndDeviceAsynch(final GetLicenseForUserAndDeviceCallback callback ) {

        // One DTO names this device and the current subject; the detail DTOs of the response are
        // then stored by handleLicenseGetForUserAndDeviceResponse.
        LicenseGetForUserAndDeviceDTO1 licenseGetForUserAndDeviceDto = new LicenseGetForUserAndDeviceDTO1();
        licenseGetForUserAndDeviceDto.setDtoId(IACommunicationHelper.generateDtoId());
        licenseGetForUserAndDeviceDto.setDeviceIdentifier(getDeviceIdentifier());
        licenseGetForUserAndDeviceDto.setSubject(getSubject());


        LicenseGetForUserAndDeviceRequest1 swaggerRequest = new LicenseGetForUserAndDeviceRequest1();
        swaggerRequest.setLicenseGetForUserAndDeviceDto(licenseGetForUserAndDeviceDto);

        // Generated before the call so that the synchronous exception path and the later
        // asynchronous callbacks report the same id.
        final String correlationId = generateCorrelationId();
        try {
            logger.info("Getting licenses for user and device with correlationId: " + correlationId );
            // Captured on the calling thread and restored in onSuccess, so the thread that
            // delivers the callback carries the caller's thread name while the response is
            // processed and logged.
            String oldThreadName = Thread.currentThread().getName();
            limaClient.licenseGetForUserAndDeviceAsync(correlationId, "", "", swaggerRequest, new ApiCallback<LicenseGetForUserAndDeviceResponse1>() {

                @Override
                public void onSuccess(LicenseGetForUserAndDeviceResponse1 data, int i, Map<String, List<String>> map) {
                    Thread.currentThread().setName(oldThreadName);
                    // Response processing, including the database transaction, runs on the thread
                    // that delivers the callback, not on the caller's thread.
                    handleLicenseGetForUserAndDeviceResponse(data, callback, correlationId);
                }

                @Override
                public void onFailure(final ApiException e, int i, Map<String, List<String>> map) {
                    // Transport or HTTP failures arrive here; no local data is touched on this
                    // path.
                    callback.onFailure( new IAGlobalResult(correlationId, e));
                }

                @Override
                public void onUploadProgress(long l, long l1, boolean b) {
                }

                @Override
                public void onDownloadProgress(long l, long l1, boolean b) {
                }
            });

        } catch (ApiException e) {
            // Reached when the asynchronous call throws before returning; the callback is then
            // informed synchronously on the calling thread.
            logger.error("Could not get licenses for user and device, reason: ", e );
            callback.onFailure( new IAGlobalResult(correlationId, e));
        }

    }

    /**
     * Get my licenses for my devices set; call callback with resulting licenses, if any.
     */
    public void getLicensesForUserAndDeviceSynch(final GetLicenseForUserAndDeviceCallback callback ) {

        // Same request as the asynchronous variant, but the response is processed and the callback
        // invoked on the calling thread before this method returns.
        LicenseGetForUserAndDeviceDTO1 licenseGetForUserAndDeviceDto = new LicenseGetForUserAndDeviceDTO1();
        licenseGetForUserAndDeviceDto.setDtoId(IACommunicationHelper.generateDtoId());
        licenseGetForUserAndDeviceDto.setDeviceIdentifier(getDeviceIdentifier());
        licenseGetForUserAndDeviceDto.setSubject(getSubject());


        LicenseGetForUserAndDeviceRequest1 swaggerRequest = new LicenseGetForUserAndDeviceRequest1();
        swaggerRequest.setLicenseGetForUserAndDeviceDto(licenseGetForUserAndDeviceDto);

        final String correlationId = generateCorrelationId();
        try {
            logger.info("Getting licenses for user and device with correlationId: " + correlationId );
            // Blocks until the server answers or the read timeout configured in
            // initializeDefaultClient elapses.
            LicenseGetForUserAndDeviceResponse1 swaggerResponse = limaClient.licenseGetForUserAndDevice(correlationId, "", "", swaggerRequest);
            // A null response is turned into an internal error result instead of being passed on,
            // because the handler dereferences the response immediately.
            if( swaggerResponse != null) {
                handleLicenseGetForUserAndDeviceResponse(swaggerResponse, callback, correlationId);
            } else {
                logger.error("Got no response from licenseGetForUserAndDevice");
                callback.onFailure( new IAGlobalResult(correlationId, IAAbstractResult.ResultState.ResultStateError, "RESPONSE_ERROR", "message.internalError", "No result received from licenseGetForUserAndDevice",(String) null ) );
            }

        } catch (ApiException e) {
            logger.error("Could not get licenses for user and device, reason: ", e );
            callback.onFailure( new IAGlobalResult(correlationId, e));
        }

    }

    /**
     * A global error goes to onFailure and nothing is stored. Otherwise each detail DTO is stored
     * inside one ORMLite transaction, then onSuccess receives the global result. The single detail
     * response contributes one detail result only when its state is not Ok, and createGlobalResult
     * keeps it only when the global state is not Ok either.
     */
    private void handleLicenseGetForUserAndDeviceResponse(LicenseGetForUserAndDeviceResponse1 swaggerResponse, GetLicenseForUserAndDeviceCallback callback, final String correlationId) {
        if (IACommunicationHelper.isGlobalError(swaggerResponse.getGlobalResponse().getResultState())) {
            callback.onFailure(createGlobalResult(swaggerResponse.getGlobalResponse(), null, correlationId ));
        } else {
            // Analyze each request for failed or ok states..
            try {

                // Run the code in a transaction, to let db handle errors
                synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                    TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(),
                            new Callable<Void>() {
                                public Void call() throws Exception {
                                    // The previous flag value is saved so that a caller which
                                    // already raised the flag still sees it raised after this
                                    // block.
                                    boolean wasInSync = ILPBookRegistry.instance().isLongDbOperationsIsRunning();
                                    try {
                                        ILPBookRegistry.instance().setLongDbOperationsIsRunning(true);
                                        // An exception from one DTO, for example while handling
                                        // its license, ends the loop; because it is caught inside
                                        // call(), the transaction returns normally and the DTOs
                                        // stored before it are committed.
                                        for( LicenseGetForUserAndDeviceDetailDTO1 dto : swaggerResponse.getLicenseGetForUserAndDeviceDetail().getLicenseGetForUserAndDeviceDetailDtos() ) {
                                            handleLicenseResponse(dto.getLicenseDto().getMandantConfigFileReference(), dto.getLicenseDto(), dto.getLicenseUsageDto());
                                            // Logged after storing; logLicenseDto catches its own
                                            // exceptions, so it cannot end the loop.
                                            logLicenseDto(dto);
                                        }
                                    } catch (Exception e) {
                                        logger.error("Could not handleLicenseGetForUserAndDeviceResponse: " + e.getMessage(), e);
                                    } finally {
                                        // Restored in finally so the flag is reset even when
                                        // storing throws.
                                        ILPBookRegistry.instance().setLongDbOperationsIsRunning( wasInSync );
                                    }
                                    return null;
                                }
                            });
                }

            } catch (Exception e) {
                // Locking or transaction failures are only logged; the success callback below
                // still runs with the server's result.
                logger.error("Could not store licences", e);
            }

            List<IADetailResult> detailResults = new ArrayList<>();
            // Example: a failed detail state combined with a global state that is not Ok yields
            // one detail result on the returned result; with a global Ok the detail is dropped by
            // createGlobalResult.
            if (!IACommunicationHelper.isGlobalOk(swaggerResponse.getLicenseGetForUserAndDeviceDetail().getDetailResultResponse().getResultState())) {
                detailResults.add(createDetailResult(swaggerResponse.getLicenseGetForUserAndDeviceDetail().getDetailResultResponse()));
            }
            callback.onSuccess(createGlobalResult(swaggerResponse.getGlobalResponse(), detailResults, correlationId ) );
        }
    }

    /**
     * Best-effort log line per received license, showing mandant, license state and the matching
     * product's short info, or null when no product matches the reference. Any lookup failure is
     * logged and never propagated.
     */
    private void logLicenseDto(LicenseGetForUserAndDeviceDetailDTO1 dto) {
        // Log received licenses.
        LicenseDTO1 licenseDto = dto.getLicenseDto();
        if( licenseDto != null ) {
            try {
                ILPEProduct eProduct = ILPCourseManager.instance().fetchEProductByProductReference(licenseDto.getProductReference());
                logger.info("Got license, mandant: " + licenseDto.getMandantIdentifier() + ", licenseState: " + licenseDto.getLicenseState() + ", " + (eProduct != null ? eProduct.shortInfo() : eProduct));
            } catch (Exception e) {
                logger.error("Could not log licenseDto: " + dto, e);
            }
        }


    }

    /**
     * Call licenseObtainLicenseUsage with given request and handle result synchronously, then call callback.
     *
     * @param callback with obtained license usages, if any
     */
    public void obtainLicenseUsage(List<ILPLicense> licenses, final ObtainLicenseUsageCallback callback ) {

        // One DTO per license, each carrying the license code, the strategy type's string form,
        // the subject and the shared device info.
        List<LicenseObtainLicenseUsageDTO1> obtainLicenseUsageDtos = new ArrayList<>();
        // Compute device info only once..
        DeviceInfoDTO1 deviceInfoDto = new ILPDeviceInfo().getSwaggerDeviceInfoDto();
        // A null entry aborts the whole call before any request is sent, even if earlier licenses
        // in the list were valid.
        for( ILPLicense license : licenses ) {
            if( license != null ) {
                LicenseObtainLicenseUsageDTO1 obtainLicenseUsageDto = new LicenseObtainLicenseUsageDTO1();
                obtainLicenseUsageDto.setDeviceInfoDto(deviceInfoDto);
                obtainLicenseUsageDto.setDtoId(IACommunicationHelper.generateDtoId());
                obtainLicenseUsageDto.setSubject(getSubject());
                obtainLicenseUsageDto.setLicenseCode(license.getLicenseCode());
                obtainLicenseUsageDto.setLicenseStrategy(license.getLicenseStrategyType().toString());
                obtainLicenseUsageDtos.add(obtainLicenseUsageDto);
            }else {
                logger.error("Cannot get licenseUsage for null license");
                return;
            }
        }

        LicenseObtainLicenseUsageRequest1 swaggerRequest = new LicenseObtainLicenseUsageRequest1();
        swaggerRequest.setLicenseObtainLicenseUsageDtos(obtainLicenseUsageDtos);

        // Saved before the flag is raised so the finally block can restore the caller's state,
        // whether or not an outer operation had already set it.
        boolean wasInSilentSync = ILPBookRegistry.instance().isLongDbOperationsIsRunning();
        final String correlationId = IACommunicationHelper.generateCorrelationId();
        try {
            // Mark long db operations as running
            ILPBookRegistry.instance().setLongDbOperationsIsRunning( true );

            logger.info("Obtaining license usages with correlationId: " + correlationId );
            // Blocking call; the flag stays raised during the network round trip and all following
            // stores.
            LicenseObtainLicenseUsageResponse1 swaggerResponse = limaClient.licenseObtainLicenseUsage(correlationId, "", "", swaggerRequest);
            if (IACommunicationHelper.isGlobalError(swaggerResponse.getGlobalResponse().getResultState())) {
                callback.onFailure( createGlobalResult(swaggerResponse.getGlobalResponse(), null, correlationId) );
            } else {
                try {
                    List<IADetailResult> detailResults = new ArrayList<>();

                    // Each Ok detail is stored, with mandant configs downloaded first and then the
                    // license written; each failed detail becomes a detail result. These writes
                    // are not wrapped in a transaction here, unlike the retrieval path.
                    for( LicenseObtainLicenseUsageDetail1 swaggerDetail : swaggerResponse.getLicenseObtainLicenseUsageDetails() ) {
                        if( IACommunicationHelper.isGlobalOk( swaggerDetail.getDetailResultResponse().getResultState() )) {
                            handleLicenseResponse( swaggerDetail.getLicenseDto().getMandantConfigFileReference(), swaggerDetail.getLicenseDto(), swaggerDetail.getLicenseUsageDto() );
                        } else {
                            // Error
                            detailResults.add(createDetailResult( swaggerDetail.getDetailResultResponse() ));
                        }
                    }
                    // Example: three details with one failed give two stored licenses and one
                    // detail result, which is attached only if the global state is not Ok.
                    callback.onSuccess( createGlobalResult(swaggerResponse.getGlobalResponse(), detailResults, correlationId) );
                } catch( Exception e ) {
                    // Runtime failures while storing are reported as a plain IAAbstractResult
                    // built from the exception alone, without the correlation id.
                    callback.onFailure( new IAAbstractResult(e) );
                }
            }

        } catch (ApiException e) {
            logger.error("Could not get licenses for user, reason: ", e );
            callback.onFailure( new IAGlobalResult(correlationId, e));
        } finally {
            // Runs after every path, including the ApiException one, restoring the value saved
            // before the call.
            ILPBookRegistry.instance().setLongDbOperationsIsRunning( wasInSilentSync );
        }
    }

    /**
     * Wraps the single license in a one-element list; as in the list variant, the prune targets
     * this device.
     */
    public void pruneLicenseUsageAsynch(ILPLicense license, final PruneLicenseUsageCallback callback) {
        List<ILPLicense> hm = new ArrayList<>();
        hm.add(license);
        pruneLicenseUsagesAsynch( hm, callback);
    }

    /**
     * Prunes the license usages of the given licenses for the current device and the current user
     * (subject is always taken from the current user).
     *
     * @param callback with success or failure, resp
     */
    public void pruneLicenseUsagesAsynch(List<ILPLicense> licenses, final PruneLicenseUsageCallback callback) {

        // Each DTO targets the current device identifier and subject; pruning another device needs
        // the synchronous variant, which takes an explicit identifier.
        List<LicensePruneLicenseUsageDTO1> swaggerLicensePruneLicenseUsageDtos = new ArrayList<>();
        for( ILPLicense license : licenses ) {
            LicensePruneLicenseUsageDTO1 pruneDto = new LicensePruneLicenseUsageDTO1();
            pruneDto.setDtoId(IACommunicationHelper.generateDtoId());
            pruneDto.setDeviceIdentifier(getDeviceIdentifier());
            pruneDto.setLicenseCode(license.getLicenseCode());
            pruneDto.setSubject(getSubject());
            swaggerLicensePruneLicenseUsageDtos.add(pruneDto);
        }

        LicensePruneLicenseUsageRequest1 swaggerRequest = new LicensePruneLicenseUsageRequest1();
        swaggerRequest.setLicensePruneLicenseUsageDtos(swaggerLicensePruneLicenseUsageDtos);

        try {
            // Declared inside the try, so it is visible to the anonymous callback but not to the
            // catch block.
            final String correlationId = IACommunicationHelper.generateCorrelationId();
            logger.info("Pruning license usages with correlationId: " + correlationId );
            limaClient.licensePruneLicenseUsageAsync(correlationId, "", "", swaggerRequest, new ApiCallback<LicensePruneLicenseUsageResponse1>() {

                @Override
                public void onSuccess(LicensePruneLicenseUsageResponse1 data, int i, Map<String, List<String>> map) {
                    // A global error skips all local updates; otherwise every detail, Ok or not,
                    // is passed to handlePruneLicenseResult before its state is checked.
                    if (IACommunicationHelper.isGlobalError(data.getGlobalResponse().getResultState())) {
                        callback.onFailure( createGlobalResult(data.getGlobalResponse(), null, correlationId ) );
                    } else {
                        List<IADetailResult> detailResults = new ArrayList<>();
                        for( LicensePruneLicenseUsageDetail1 swaggerDetail : data.getLicensePruneLicenseUsageDetails() ) {
                            // Runs on the callback thread and writes to the license DAO outside
                            // any transaction and without touching the long-db-operations flag.
                            handlePruneLicenseResult(swaggerDetail);
                            if (!IACommunicationHelper.isGlobalOk(swaggerDetail.getDetailResultResponse().getResultState()) ) {
                                detailResults.add(createDetailResult( swaggerDetail.getDetailResultResponse() ));
                            }
                        }
                        IAGlobalResult globalResult = createGlobalResult( data.getGlobalResponse(), detailResults, correlationId );
                        callback.onSuccess(globalResult);
                    }
                }

                @Override
                public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                    callback.onFailure( new IAGlobalResult(correlationId, e));
                }

                @Override
                public void onUploadProgress(long l, long l1, boolean b) {
                }

                @Override
                public void onDownloadProgress(long l, long l1, boolean b) {
                }
            });

        } catch (ApiException e) {
            logger.error("Could not prune device for user and device, reason: ", e );
        }

    }

    /** Prune a single license by delegating to pruneLicenseUsagesSynch.
     *
     * @param license
     * @param deviceIdentifierToPrune
     *
     * @return
     */
    public IAAbstractResult pruneLicenseUsageSynch(ILPLicense license, String deviceIdentifierToPrune) {
        // Arrays.asList gives a fixed-size one-element list; the list method only reads it.
        return pruneLicenseUsagesSynch( Arrays.asList(license), deviceIdentifierToPrune);
    }


    /**
     * Returns null without any request while the initial profile is active or when the list is
     * null or empty, so callers must handle null. Otherwise it builds one DTO per license for the
     * given device, blocks on the call, runs handlePruneLicenseResult for every detail and returns
     * the global result. An ApiException becomes an IAGlobalResult carrying the exception.
     */
    public IAAbstractResult pruneLicenseUsagesSynch(List<ILPLicense> licenses, String deviceIdentifierToPrune) {

        // call it ONLY when we *really* have a user available. So NOT in INITIAL mode..
        if( ILPProfileManager.isInitialProfileActive() )
            return null;

        if( licenses == null || licenses.isEmpty() )
            return null;

        List<LicensePruneLicenseUsageDTO1> swaggerLicensePruneLicenseUsageDtos = new ArrayList<>();
        for( ILPLicense license : licenses ) {
            LicensePruneLicenseUsageDTO1 pruneDto = new LicensePruneLicenseUsageDTO1();
            pruneDto.setDtoId(IACommunicationHelper.generateDtoId());
            // Unlike the asynchronous variant, the device comes from the argument, so usages on a
            // device other than this one can be pruned.
            pruneDto.setDeviceIdentifier(deviceIdentifierToPrune);
            pruneDto.setLicenseCode(license.getLicenseCode());
            pruneDto.setSubject(getSubject());
            swaggerLicensePruneLicenseUsageDtos.add(pruneDto);
        }

        LicensePruneLicenseUsageRequest1 swaggerRequest = new LicensePruneLicenseUsageRequest1();
        swaggerRequest.setLicensePruneLicenseUsageDtos(swaggerLicensePruneLicenseUsageDtos);

        final String correlationId = IACommunicationHelper.generateCorrelationId();
        try {
            logger.info("Pruning license usages with correlationId: " + correlationId );
            LicensePruneLicenseUsageResponse1 swaggerResponse = limaClient.licensePruneLicenseUsage(correlationId, "", "", swaggerRequest);
            if (IACommunicationHelper.isGlobalError(swaggerResponse.getGlobalResponse().getResultState())) {
                return createGlobalResult(swaggerResponse.getGlobalResponse(), null, correlationId );
            } else {
                List<IADetailResult> detailResults = new ArrayList<>();
                for( LicensePruneLicenseUsageDetail1 swaggerDetail : swaggerResponse.getLicensePruneLicenseUsageDetails() ) {
                    // Local licenses are updated for each detail regardless of its state; the
                    // state only decides whether a detail result is collected.
                    handlePruneLicenseResult(swaggerDetail);
                    if (!IACommunicationHelper.isGlobalOk(swaggerDetail.getDetailResultResponse().getResultState()) ) {
                        detailResults.add(createDetailResult( swaggerDetail.getDetailResultResponse() ));
                    }
                }
                return createGlobalResult( swaggerResponse.getGlobalResponse(), detailResults, correlationId );
            }

        } catch (ApiException e) {
            logger.error("Could not prune device for user and device, reason: ", e );
            return new IAGlobalResult(correlationId, e);
        }
    }


    /**
     * Downloads any missing mandant configs named by the license DTO before storing, so the
     * license is written only after that download call returns. The reference used is read from
     * licenseDto itself.
     */
    private void handleLicenseResponse(String mandantConfigFileReference, LicenseDTO1 licenseDto, LicenseUsageDTO1 licenseUsageDto) {

        IALicenseManager lm = new IALicenseManager();
        // Preparation of runtime.
        lm.downloadMissingMandantConfigs( licenseDto.getMandantConfigFileReference() );
        storeLicenseFromDto(licenseDto, licenseUsageDto);
    }

    /**
     * Log result of prune and update local storage.
     * @param detail
     */
    private void handlePruneLicenseResult(LicensePruneLicenseUsageDetail1 detail) {
        // Declared outside the try so the error log can include it.
        ILPLicense license = null;
        try {
            String licenseCode = detail.getLicensePruneLicenseUsageDto().getLicenseCode();
            // Only SQLException is caught below; any other exception propagates to the caller's
            // loop over the details.
            license = ILPCourseManager.instance().fetchLicenseByLicenseCode(licenseCode);
            // The used-device list reported with the prune result replaces the local one.
            license.setUsedDevices(detail.getUsedDevices());
            // No more in use on lima, so  also not here
            license.setLicenseUsage(false);
            ILPPersistenceManager.instance().getLicenseDao().update(license);
            logger.info("LicenseUsage pruned for license with licenseCode: " + StringHelper.truncate_toLength( license.getLicenseCode(), 8) + ", and device identifier: " + StringHelper.truncate_toLength( getDeviceIdentifier(), 7 ));
        } catch( SQLException e ) {
            // We failed to prune a license.
            logger.error("Could not update pruned license: " + license, e );
        }
    }

    /**
     * Upserts the local license for the DTO's code. Fields from the license DTO are applied first;
     * a usage DTO, when present, marks the license as in use, clears the overdue date and
     * overrides expiration, policy and strategy. The license is then linked to the current user
     * and its product and saved, and permission properties may be pushed to the user. Every
     * exception is logged here and not rethrown, so one bad DTO does not stop the caller's loop.
     */
    private void storeLicenseFromDto(LicenseDTO1 dto, LicenseUsageDTO1 licenseUsageDto) {
        try {
            ILPLicense license = ILPCourseManager.instance().fetchLicenseByLicenseCode( dto.getLicenseCode() );
            if( license == null ) {
                license = new ILPLicense();
                license.setLicenseCode(dto.getLicenseCode());
            }
            // This old license is inactive..
            license.setLicenseUsage(false);

            // Now set data from the dto
            license.setLastConsolidationDate( IACommunicationHelper.toOffsetTime( dto.getLastConsolidationDate() ));
            license.setMaxDevices(dto.getMaxDevices());
            license.setExpirationDate( IACommunicationHelper.toOffsetDate( dto.getExpirationDate() ));
            license.setUsedDevices(dto.getUsedDevices());
            license.setLicenseStrategy(ILPLicense.LicenseStrategy.getByName(dto.getLicenseStrategy()).getCode());
            license.setLicensePolicy(ILPLicense.LicensePolicy.getByName(dto.getLicensePolicy()).getCode());
            // The new state is applied unless the license is in grace time and the new state is
            // exceeded. Example: in grace time with new state exceeded keeps the old state; in
            // grace time with any other state applies it; not in grace time applies any new state.
            ILPLicense.LicenseState newState = ILPLicense.LicenseState.getByName(dto.getLicenseState());
            // Keep the current state while in grace time if the new state is exceeded.
            if( !license.isInGraceTime( false ) || newState != ILPLicense.LicenseState.LICENSE_STATE_EXCEEDED )
                license.setLicenseState( newState );

            // Only a present usage DTO turns the usage flag back on; without it the license stays
            // inactive from the reset above.
            if( licenseUsageDto != null ) {
                license.setOverdueDate(null);
                license.setLicenseUsage(true);
                license.setExpirationDate( IACommunicationHelper.toOffsetDate( licenseUsageDto.getExpirationDate() ));
                license.setLicensePolicy(ILPLicense.LicensePolicy.getByName(licenseUsageDto.getLicensePolicy()).getCode());
                license.setLicenseStrategy(ILPLicense.LicenseStrategy.getByName(licenseUsageDto.getLicenseStrategy()).getCode());
            }

            // A product is fetched by reference only when the license has none and the DTO names
            // one; otherwise the linked product is reloaded from the database.
            ILPEProduct eProduct = license.getEProduct();
            if( StringHelper.isNotBlank(dto.getProductReference()) && eProduct == null ) {
                eProduct = ILPCourseManager.instance().fetchEProductByProductReference( dto.getProductReference() );
            } else {
                // Reload the eProduct from the database
                ILPPersistenceManager.instance().refreshEProduct(eProduct);
            }

            // Force to session user, will also update user property on the license.
            if( license.notInDatabase() ) {
                // A license not yet in the database always gets the session's current user; an
                // existing one keeps its user unless it has none.
                license.setUser( ILPBookRegistry.instance().getCurrentUser() );
            } else {
                if( license.getUser() == null ) {
                    // Reassign the current user if the license has none.
                    license.setUser( ILPBookRegistry.instance().getCurrentUser() );
                }
            }
            // Without a current user the license is neither saved nor linked to a product, and no
            // permissions are touched.
            if( license.getUser() ==  null ) {
                logger.warn("No user for license, database might be recreated, skipping");
                return;
            }

            // notInDatabase decides between create and update, so a license found by code is
            // updated in place and a new one is inserted.
            if( license.notInDatabase() ) {
                ILPPersistenceManager.instance().getLicenseDao().create(license);
            } else {
                ILPPersistenceManager.instance().getLicenseDao().update(license);
            }


            // The product row is updated to point at this license; a missing product is only
            // warned about, and the license stays saved.
            if( eProduct != null ) {
                eProduct.setLicense(license);
                ILPPersistenceManager.instance().getEProductDao().update(eProduct);
            } else {
                logger.warn("No product found with product reference: " + dto.getProductReference()  + ". License does not have a product yet.");
            }

            // Collect permissions and set appropriately
            try {
                // Permission handling has its own catch, so a failure here leaves the saved
                // license and the product link intact.
                if( eProduct != null ) {
                    if( eProduct.isPermissionProduct()) {
                        // Each permission definition is checked against three keys;
                        // changePropertyIfDifferent acts only where a key equals the definition's
                        // permission key.
                        for( ILPPermissionDefinition permissionDefinition : eProduct.getPermissionProduct().getPermissionsDefinitions() ) {
                            // Set permission properties on the user we got from this license (should be current user)
                            changePropertyIfDifferent( license, permissionDefinition, "permission.access.assetStage.qs" );
                            changePropertyIfDifferent( license, permissionDefinition, "permission.access.assetStage.dev" );
                            changePropertyIfDifferent( license, permissionDefinition, "permission.cloud.disallowed" );
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Could not handle permission products to set permissions on user", e );
                // Not crucial, continue anyhow.
            }
        } catch (Exception e) {
            logger.error("Could not create license from dto: " + dto, e);
        }
    }

    /**
     * For a matching key, compares the license's authorization with the user's boolean property,
     * which defaults to false when unset. Only when they differ is the new value sent as a string
     * for all target types through ILPAuaClient, asynchronously. Example: authorized license with
     * the property unset gives false against true, so "true" is sent. The outcome is only logged;
     * this method does not change the local user property directly.
     */
    private void changePropertyIfDifferent(ILPLicense license, ILPPermissionDefinition permissionDefinition, final String key) {
        if (key.equals(permissionDefinition.getPermissionTypeDefinition().getPermissionKey())) {
            boolean valid = license.isLicenseAuthorized();
            // Comparing this Boolean with the boolean below unboxes it, so the inequality is a
            // value comparison.
            Boolean userEnableOld = license.getUser().propertyBooleanById_defaultValue(key , false );
            //changed
            if (userEnableOld != valid) {
                final List<ILPProperty> properties = new ArrayList<>();
                ILPAuaClient auaClient = new ILPAuaClient();
                ILPProperty property = new ILPProperty();
                property.setKey( key );
                property.setTargetType( ILPBaseTypes.TargetType.TARGET_TYPE_ALL );
                property.setValue(valid + "");
                properties.add(property);
                auaClient.setPropertiesAsynch( properties, new ILPAuaClient.UserPropertiesCallback() {
                    @Override
                    public void onSuccess(List<ILPProperty> properties, IAAbstractResult result) {
                        logger.info("Set permission property: " + key + " from license on user to: " + valid + ". Result: " + result);
                    }

                    @Override
                    public void onFailure(IAGlobalResult result) {
                        logger.warn("Could not set permission property: " + key + " on user to: " + valid + " due to: " + result );
                    }
                });
            }
        }
    }


    /**
     * For the current user, sending device information.
     * @param callback
     */ 
    public void updateDeviceForUserSynch(final UpdateDeviceForUserCallback callback) {
        // Device info is gathered fresh for this call and sent with the subject as a single DTO.
        ILPDeviceInfo deviceInfo = new ILPDeviceInfo();

        DeviceUpdateForUserDTO1 deviceUpdateForUserDto = new DeviceUpdateForUserDTO1();
        deviceUpdateForUserDto.setDeviceInfoDto( deviceInfo.getSwaggerDeviceInfoDto() );
        deviceUpdateForUserDto.setSubject( getSubject() );
        deviceUpdateForUserDto.setDtoId(IACommunicationHelper.generateDtoId());

        List<DeviceUpdateForUserDTO1> deviceUpdateForUserDtos = new ArrayList<>();
        deviceUpdateForUserDtos.add( deviceUpdateForUserDto );

        DeviceUpdateForUserRequest1 swaggerRequest = new DeviceUpdateForUserRequest1();
        swaggerRequest.setDeviceUpdateForUserDtos(deviceUpdateForUserDtos);

        final String correlationId = IACommunicationHelper.generateCorrelationId();
        try {
            logger.info("Update device for user with correlatinId: " + correlationId );
            DeviceUpdateForUserResponse1 swaggerResponse = limaClient.deviceUpdateForUser(correlationId, "", "", swaggerRequest);
            // A null response becomes an internal error result, as in the synchronous license
            // retrieval.
            if( swaggerResponse != null) {
                handleUpdateDeviceForUserResponse(swaggerResponse, callback, correlationId);
            }else {
                logger.error("Got no response from updateDeviceForUser");
                callback.onFailure( new IAGlobalResult(correlationId, IAAbstractResult.ResultState.ResultStateError, "RESPONSE_ERROR", "message.internalError", "No result received from updateDeviceForUser",(String) null ) );
            }
        } catch (ApiException e) {
            logger.error("Could not updateDeviceForUser, reason: ", e );
            callback.onFailure( new IAGlobalResult(correlationId, e));
        }

    }

    /**
     * A global error goes to onFailure. Otherwise only the first detail's result response is
     * considered and added whatever its state; it survives only when the global state is not Ok,
     * because createGlobalResult drops details on Ok.
     */
    private void handleUpdateDeviceForUserResponse(DeviceUpdateForUserResponse1 swaggerResponse, final UpdateDeviceForUserCallback callback, final String correlationId) {

        if( IACommunicationHelper.isGlobalError( swaggerResponse.getGlobalResponse().getResultState() ) ) {
            callback.onFailure( createGlobalResult(swaggerResponse.getGlobalResponse(), null, correlationId ) );
        } else {
            List<IADetailResult> detailResults = new ArrayList<>();
            // Guards against a null or empty detail list and a missing detail result before
            // reading the first element.
            if( swaggerResponse.getDeviceUpdateForUserDetails() != null && !swaggerResponse.getDeviceUpdateForUserDetails().isEmpty() && swaggerResponse.getDeviceUpdateForUserDetails().get( 0 ).getDetailResultResponse() != null ) {
                detailResults.add( createDetailResult( swaggerResponse.getDeviceUpdateForUserDetails().get( 0 ).getDetailResultResponse() ) );
            }
            IAGlobalResult result = createGlobalResult( swaggerResponse.getGlobalResponse(), detailResults, correlationId );
            callback.onSuccess( result );
        }

    }

    /**
     * Maps a response's state, codes, message and attributes into an IAGlobalResult tagged with
     * the correlation id. Detail results are attached only when the mapped state is not
     * ResultStateOk. Example: state Ok with two failed details gives a result without details,
     * while any other state with the same list attaches both. A null list attaches nothing.
     */
    private IAGlobalResult createGlobalResult(GlobalResultResponse1 swaggerResultResponse, List<IADetailResult> detailResults, final String correlationId) {

        IAAbstractResult.ResultState resultState = IAAbstractResult.ResultState.get( swaggerResultResponse.getResultState() );
        IAGlobalResult result = new IAGlobalResult(correlationId, resultState, swaggerResultResponse.getResultCode(), swaggerResultResponse.getLocalizableCode(), swaggerResultResponse.getResultMessage(), swaggerResultResponse.getResultAttributes());
        // Detail results are only added when the state is not Ok..
        if( resultState == IAAbstractResult.ResultState.ResultStateOk )
            return result;
        if( detailResults != null )
            result.addAllDetailResult(detailResults);
        return result;
    }

    /**
     * Copies the detail response's state, codes, message and attributes unchanged; the state is
     * passed as received, not mapped through ResultState.get as in createGlobalResult.
     */
    private IADetailResult createDetailResult(DetailResultResponse1 swaggerDetailResultResponse) { 
        return new IADetailResult(  swaggerDetailResultResponse.getResultState(), swaggerDetailResultResponse.getResultCode(), swaggerDetailResultResponse.getLocalizableCode(), swaggerDetailResultResponse.getResultMessage(), swaggerDetailResultResponse.getResultAttributes());
    }


}
