/*
 * Wraps the generated AUA REST client so the app can read and write the signed-in user's profile
 * data, central properties and linked identities, fetch an AWS Cognito token, link identities,
 * start a cloud migration and ping the server. initializeDefaultClient must run before any call,
 * because every request goes through the auaClient and apiClient fields it fills. Each public call
 * creates a correlation id, sends its request either blocking or via an ApiCallback, and turns the
 * response's global and detail result objects into an IAGlobalResult through createGlobalResult
 * and createDetailResult before handing it to the caller's callback. User and identity responses
 * are also written into the local database and the current profile before the callback fires.
 */
package ch.miretec.ilp.book.ia.aua;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.aua.ApiCallback;
import ch.miretec.ilp.book.aua.ApiClient;
import ch.miretec.ilp.book.aua.ApiException;
import ch.miretec.ilp.book.aua.api.AuaClientApi;
import ch.miretec.ilp.book.aua.api.DefaultApi;
import ch.miretec.ilp.book.aua.auth.ApiKeyAuth;
import ch.miretec.ilp.book.aua.model.AWSCognitoTokenResponse;
import ch.miretec.ilp.book.aua.model.DetailResultResponse;
import ch.miretec.ilp.book.aua.model.GlobalResultResponse;
import ch.miretec.ilp.book.aua.model.IdentityDTO;
import ch.miretec.ilp.book.aua.model.PropertyCreateDTO;
import ch.miretec.ilp.book.aua.model.PropertyDTO;
import ch.miretec.ilp.book.aua.model.UserDTO;
import ch.miretec.ilp.book.aua.model.UserDetailResponse;
import ch.miretec.ilp.book.aua.model.UserGetIdentitiesResponse;
import ch.miretec.ilp.book.aua.model.UserGetPropertiesResponse;
import ch.miretec.ilp.book.aua.model.UserGetRequest;
import ch.miretec.ilp.book.aua.model.UserGetResponse;
import ch.miretec.ilp.book.aua.model.UserLinkRequest;
import ch.miretec.ilp.book.aua.model.UserLinkResponse;
import ch.miretec.ilp.book.aua.model.UserRefreshIdentitiesResponse;
import ch.miretec.ilp.book.aua.model.UserSetGlobalResponse;
import ch.miretec.ilp.book.aua.model.UserSetPropertiesResponse;
import ch.miretec.ilp.book.aua.model.UserSetPropertyRequest;
import ch.miretec.ilp.book.aua.model.UserSetResponse;
import ch.miretec.ilp.book.co.IAUserManager;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.sh.ILPSharingManagerV2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ILPAuaClient extends IAAbstractClient {

    /**
     * One logger shared by all instances; every log line for a request includes its correlation id
     * so client and server logs can be matched.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPAuaClient.class);


    /**
     * Holds base path, read timeout, API key, default headers and proxy; reachabilityTest reuses
     * it so the ping goes out with the same settings as every other call.
     */
    private ApiClient  apiClient;
    /**
     * Entry point for every AUA endpoint used below; it stays null until initializeDefaultClient
     * has run.
     */
    private AuaClientApi auaClient;

    /**
     * Builds the client in a fixed order: configure apiClient completely, including the proxy on
     * its HTTP client, and only then bind AuaClientApi to it. The ID token is read once here and
     * stored as the API key, so a newer token is only sent after this method runs again.
     */
    protected void initializeDefaultClient() {

        this.apiClient = new ApiClient();

        // Configure environment
        this.apiClient.setBasePath(ILPBaseRegistry.instance().getAuaServerUrl());
        // The read timeout comes from the base class constant, so long server operations fail with
        // an ApiException once it elapses instead of blocking forever.
        this.apiClient.setReadTimeout(IAAbstractClient.DEFAULT_READ_TIMEOUT);

        // Configure API key authorization: AuthorizationHeader
        ApiKeyAuth apiKeyAuth = (ApiKeyAuth) this.apiClient.getAuthentication("AuthorizationHeader");
        apiKeyAuth.setApiKey(getIdToken());

        // Default headers are added to every request this client sends, including the ping in
        // reachabilityTest.
        apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
        apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());
        // The proxy is applied to the underlying HTTP client before any API object is bound to it.
        initializeProxy(this.apiClient.getHttpClient());
        this.auaClient = new AuaClientApi();
        this.auaClient.setApiClient(this.apiClient);
    }

    /*************************************************************************
     * Public API
     */

    public void getUserInformationAsynch(final UserInformationCallback callback) {

        // The user is requested by subject in a one-element list; the subject is also passed as a
        // separate call argument. A success goes through handleUserGetResponse, an HTTP or
        // transport failure reported by the callback and an ApiException thrown while the call is
        // being started both end in callback.onFailure with the same correlation id.
        List<UserGetRequest> userDTO = new ArrayList<>();
        UserGetRequest request = new UserGetRequest();

        // Generated before the request so the log line, the request and every result built for
        // this call share one id.
        final String correlationId = generateCorrelationId();
        request.setSubject(getSubject());
        userDTO.add(request);

        try {
            logger.info("Getting user info asynch with correlationId: " + correlationId);
            // The upload and download progress hooks are required by ApiCallback but do nothing
            // here.
            auaClient.getUsersAsync(correlationId, getSubject(), "",  userDTO, new ApiCallback<UserGetResponse>() {
                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }

                @Override
                public void onSuccess(final UserGetResponse result, int statusCode, Map<String, List<String>> map) {
                    // Parsing, the database update and the caller's callback all run inside this
                    // success handler, so the local user is saved before callback.onSuccess is
                    // reached.
                    handleUserGetResponse(result, callback, correlationId);
                }

                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> map) {
                    callback.onFailure(new IAGlobalResult(correlationId, e));
                }
            });
        } catch (ApiException e) {
            // Reached only when the call cannot be started; the callback still receives a failure,
            // so callers never need their own try block.
            callback.onFailure(new IAGlobalResult(correlationId, e));
        }
    }

    /**
     * Same request as the asynchronous variant, but blocks the calling thread and invokes the
     * callback before returning. A null response is turned into an INTERNAL_ERROR failure with the
     * localized key message.internalError.
     */
    public void getUserInformationSynch(final UserInformationCallback callback) {

        List<UserGetRequest> userDTO = new ArrayList<>();
        UserGetRequest request = new UserGetRequest();
        request.setSubject(getSubject());
        userDTO.add(request);

        final String correlationId = generateCorrelationId();

        try {
            logger.info("Getting user info synch with correlationId: " + correlationId);
            UserGetResponse resp = auaClient.getUsers(correlationId, getSubject(), "",  userDTO);
            if (resp != null) {
                handleUserGetResponse(resp, callback, correlationId);
            } else {
                logger.error("Got no response from getUserInformation");
                // Casting null to String picks the IAGlobalResult constructor whose last parameter
                // takes a String.
                callback.onFailure(new IAGlobalResult(correlationId, IAAbstractResult.ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError", "No result received from getUserInformation", (String) null));
            }
        } catch (ApiException e) {
            callback.onFailure(new IAGlobalResult(correlationId, e));
        }
    }

    /**
     * Reports failure when the global state is an error or when no user detail came back;
     * otherwise only the first detail entry is used, so any further users in the list are ignored.
     * Every exception, including the SQLException from saving and any NullPointerException from
     * missing nested fields, becomes a failure carrying the correlation id. An exception thrown by
     * callback.onSuccess itself also lands in the catch and triggers onFailure.
     */
    private void handleUserGetResponse(final UserGetResponse resp, UserInformationCallback callback, String correlationId) {
        // Create user instance with provided data
        try {
            // Example: a global state of error gives a failure with no detail results; an OK state
            // with a null or empty detail list also gives a failure, built from the global
            // response alone.
            if (IACommunicationHelper.isGlobalError(resp.getGlobalResponse().getResultState()) || (resp.getUserGetDetailResponse() == null || resp.getUserGetDetailResponse().isEmpty())) {
                    callback.onFailure(createGlobalResult(resp.getGlobalResponse(), null, correlationId));
            } else {
                // Calls the three-argument overload, which saves the user locally before the
                // result is assembled.
                ILPUser user = handleUserGetResponse(callback, resp.getUserGetDetailResponse().get(0).getUser(), correlationId);

                List<IADetailResult> list = new ArrayList<>();
                // A detail result is collected only when its state is not OK; createGlobalResult
                // then drops it again if the global state is OK.
                if (!IACommunicationHelper.isGlobalOk(resp.getUserGetDetailResponse().get(0).getDetailResultResponse().getResultState())) {
                    list.add(createDetailResult(resp.getUserGetDetailResponse().get(0).getDetailResultResponse()));
                }
                IAGlobalResult result = createGlobalResult(resp.getGlobalResponse(), list, correlationId);
                callback.onSuccess(user, result);
            }
        } catch (Exception e) {
            callback.onFailure(new IAGlobalResult(correlationId, e));
        }
    }

    /**
     * Fetches or creates the local user for the DTO's subject, overlays the server data through
     * IAUserManager, saves it and, when enabled, pushes it to sharing. The returned instance is
     * the one produced by updateUserWithDTOData.
     */
    private ILPUser handleUserGetResponse(UserInformationCallback callback, UserDTO userDTO, String correlationId) throws SQLException {
        String subject = userDTO.getSubject();

        // get user from db
        ILPUser user = ILPCourseManager.instance().fetchOrCreateUserWithSubject(subject);
        // update it with aua information
        user = IAUserManager.updateUserWithDTOData(user, userDTO);
        // A failed save is logged and rethrown so the caller reports failure and the sharing
        // update below is skipped.
        try {
            // persist it
            ILPPersistenceManager.instance().getUserDao().createOrUpdate(user);
        } catch (SQLException e) {
            logger.error("Could not update user with user information from AUA, reason: ", e);
            throw e;
        }

        // only update sharing with configuration
        if (ApplicationConfig.instance().getBoolean("ILPBase.config.sharing", false)) {
            // Runs only when the application setting ILPBase.config.sharing is true; it defaults
            // to false.
            ILPSharingManagerV2.instance().updateUserInformation(user);
        }
        return user;
    }

    /**
     * On a global error the callback gets a failure; otherwise local accounts and the profile are
     * reconciled with the returned identities, the user is saved again and success carries the
     * global result. Missing nested objects such as the identity detail response throw inside the
     * try and are reported as failures.
     */
    private void handleUserGetIdentitesResponse(UserIdentitiesCallback callback, final UserGetIdentitiesResponse resp, String userSubject, String correlationId) {

        try {
            if (IACommunicationHelper.isGlobalError(resp.getGlobalResponse().getResultState())) {
                callback.onFailure(createGlobalResult(resp.getGlobalResponse(), null, correlationId));
            } else {
                ILPUser user = handleUpdateIdentities(userSubject, resp.getUserGetIdentityDetailResponse().getIdentities());

                List<IADetailResult> list = new ArrayList<>();
                if (!IACommunicationHelper.isGlobalOk(resp.getUserGetIdentityDetailResponse().getDetailResultResponse().getResultState())) {
                    list.add(createDetailResult(resp.getUserGetIdentityDetailResponse().getDetailResultResponse()));
                }

                ILPPersistenceManager.instance().getUserDao().createOrUpdate(user);
                callback.onSuccess(createGlobalResult(resp.getGlobalResponse(), list, correlationId));
            }
        } catch (Exception ex) {
            logger.error("Could not update user's identities from AUA, reason: ", ex);
            callback.onFailure(new IAGlobalResult(correlationId, ex));
        }
    }

    /**
     * Reconciles the user's stored accounts with the AUA identity list and rebuilds the current
     * profile's account list from it. An account matches an identity when both the identity
     * provider identifier and the external id are equal. Example: stored accounts (X, 1) and (Y,
     * 2) with identities (X, 1, mail) and (Z, 3) delete (Y, 2), set the login name of (X, 1) to
     * mail and create (Z, 3) if provider Z is known locally.
     */
    private ILPUser handleUpdateIdentities(String userSubject, List<IdentityDTO> identities) throws SQLException {
        ILPUser user = ILPCourseManager.instance().fetchOrCreateUserWithSubject(userSubject);
        // The profile's accounts are cleared first so the list is rebuilt only from this response;
        // the profile is saved at the end of the method.
        ILPProfileManager.instance().getCurrentProfile().removeAllAccounts();

        // get user's account models from db
        List<ILPAccount> accounts = ILPCourseManager.instance().fetchAccountsOfUser(user);
        List<ILPAccount> accountsToDelete = new ArrayList<>();
        //check if some accounts have to be deleted
        for (ILPAccount account : accounts) {
            // Each stored account is presumed stale until an identity matches it.
            boolean toDelete = true;
            // if there is an update for it, then do not delete it
            for (IdentityDTO identity : identities) {
                // equals is called on the identity's values, so a null provider identifier or
                // external id in the DTO throws a NullPointerException.
                if (identity.getIdentityProviderIdentifier().equals(account.getIdentityProvider().getIdentityProviderIdentifier()) && identity.getExternalId().equals(account.getExternalId())) {
                    toDelete = false;
                }
            }

            // otherwise mark it to delete
            if (toDelete) {
                accountsToDelete.add(account);
            }
        }

        // The DAO is only called when there is something to delete.
        if (!accountsToDelete.isEmpty()) {
            ILPPersistenceManager.instance().getAccountDao().delete(accountsToDelete);
        }

        // go through the aua identities list and update/create identity model
        for (IdentityDTO identity : identities) {

            // get the identity provider model of the aua identity
            ILPIdentityProvider idp = ILPCourseManager.instance().fetchIdentityProviderByIdentifier(identity.getIdentityProviderIdentifier());

            boolean toCreate = true;

            // check if the model exists
            for (ILPAccount account : ILPCourseManager.instance().fetchAccountsOfUser(user)) {
                // Accounts are fetched again for every identity, so deletions above and accounts
                // created in earlier iterations are seen; a duplicate identity therefore updates
                // the account created for its first occurrence instead of creating a second one.
                if (identity.getIdentityProviderIdentifier().equals(account.getIdentityProvider().getIdentityProviderIdentifier()) && identity.getExternalId().equals(account.getExternalId())) {
                    // if exists, update email

                    account.setLoginName(identity.getEmail());
                    // The login name is updated in the database right away and the profile gets an
                    // entry under the provider's name.
                    ILPPersistenceManager.instance().getAccountDao().update(account);
                    ILPProfileManager.instance().getCurrentProfile().addAccount(idp.getName(), identity.getEmail());
                    // There is no break, so every matching stored account is updated.
                    toCreate = false;
                    logger.info(String.format(Locale.ENGLISH, "Updated existing account %s of idp %s", account.getExternalId(), identity.getIdentityProviderIdentifier()));
                }
            }

            // otherwise create it
            if (toCreate) {

                // An identity whose provider is not known locally produces no account and only a
                // warning.
                if (idp != null) {

                    ILPAccount account = new ILPAccount();
                    account.setExternalId(identity.getExternalId());
                    account.setLoginName(identity.getEmail());
                    account.setIdentityProvider(idp);

                    // The user is saved before the new account that references it is created.
                    ILPPersistenceManager.instance().getUserDao().createOrUpdate(user);

                    account.setUser(user);
                    ILPPersistenceManager.instance().getAccountDao().create(account);
                    ILPProfileManager.instance().getCurrentProfile().addAccount(idp.getName(), identity.getEmail());

                    logger.info(String.format(Locale.ENGLISH, "New account added with externalId %s and loginName %s of idp %s for user with subject %s and email %s", account.getExternalId(), account.getLoginName(), identity.getIdentityProviderIdentifier(), user.getSubject(), user.getEmail()));

                } else {
                    logger.warn(String.format(Locale.ENGLISH, "Could not fetch identity provider with identifier %s. No account added to user %s", identity.getIdentityProviderIdentifier(), user.getFullname()));
                }
            }
        }

        // Runs even for an empty identity list; in that case every stored account was deleted
        // above and the profile is saved with no accounts.
        ILPProfileManager.instance().getCurrentProfile().addProvidersToJson();
        ILPProfileManager.instance().saveCurrentProfile();
        return user;
    }

    /**
     * Each argument that is null, empty or whitespace, as judged by StringUtils.isNotBlank, falls
     * back to the current user's stored value, so callers may pass only the fields they change. On
     * success the first returned user is written locally through the same path as a get, so the
     * local copy reflects the server's answer rather than what was sent.
     */
    public void setUserInformationAsynch(String email, String givenName, String familyName, String picture, String gender, final UserInformationCallback callback) {

        final String correlationId = generateCorrelationId();

        // Create user instance with provided data
        try {
            // Requires a current user in the profile; without one no request is sent and an
            // INTERNAL_ERROR failure is reported.
            ILPUser user = ILPProfileManager.instance().getCurrentProfile().getCurrentUser();

            if (user != null) {
                UserDTO userDTO = new UserDTO();
                userDTO.setSubject(getSubject());
                // A null creation date throws here and is reported through the outer catch as a
                // failure.
                userDTO.setCreatedAt(IACommunicationHelper.toOffsetDateTime(user.getCreationDate().toDate()));
                // Example: email "  " is blank, so the user's stored email is sent instead.
                if (StringUtils.isNotBlank(email)) {
                    userDTO.setEmail(email);
                } else {
                    userDTO.setEmail(user.getEmail());
                }

                if (StringUtils.isNotBlank(givenName)) {
                    userDTO.setGivenName(givenName);
                } else {
                    userDTO.setGivenName(user.getFirstname());
                }

                if (StringUtils.isNotBlank(familyName)) {
                    userDTO.setFamilyName(familyName);
                } else {
                    userDTO.setFamilyName(user.getName());
                }

                if (StringUtils.isNotBlank(picture)) {
                    userDTO.setPicture(picture);
                } else {
                    userDTO.setPicture(user.getAvatar());
                }

                if (StringUtils.isNotBlank(gender)) {
                    userDTO.setGender(gender);
                } else {
                    userDTO.setGender(user.getGender());
                }
                // The locale joins the app language code and the user's country code with a
                // hyphen, for example "de" and "CH" give "de-CH".
                userDTO.setLocale(ILPBaseSettingsHelper.instance().appLanguageCode() + "-" + SystemHelper.userCountryCode());

                logger.info("Update user info with correlationId: " + correlationId);
                List<UserDTO> list = new ArrayList<>();
                list.add(userDTO);

                // Unlike the get calls, the subject is passed only inside the DTO; both string
                // arguments before the list are empty.
                auaClient.setUsersAsync(correlationId, "", "", list, new ApiCallback<UserSetResponse>() {
                    @Override
                    public void onSuccess(UserSetResponse resp, int statusCode, Map<String, List<String>> responseHeaders) {
                        // Only an error state fails; an OK or warning state goes on to update the
                        // local user.
                        if (IACommunicationHelper.isGlobalError(resp.getGlobalResponse().getResultState())) {
                            callback.onFailure(createGlobalResult(resp.getGlobalResponse(), null, correlationId));
                        } else {
                            List<IADetailResult> detailResults = new ArrayList<>();
                            ILPUser userModel;
                            try {
                                // Only the first detail entry is used; a missing list or entry
                                // throws and is reported as a failure.
                                UserDetailResponse userDetailResponse = resp.getUserSetDetailResponse().get(0);
                                userModel = handleUserGetResponse(callback, userDetailResponse.getUser(), correlationId);

                                if (!IACommunicationHelper.isGlobalOk(userDetailResponse.getDetailResultResponse().getResultState())) {
                                    detailResults.add(createDetailResult(userDetailResponse.getDetailResultResponse()));
                                }

                            } catch (Exception e) {
                                callback.onFailure(new IAGlobalResult(correlationId, e));
                                // Returning here keeps onSuccess from being called after a failure
                                // was reported.
                                return;
                            }

                            IAGlobalResult result = createGlobalResult(resp.getGlobalResponse(), detailResults, correlationId);
                            callback.onSuccess(userModel, result);
                        }
                    }

                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        callback.onFailure(new IAGlobalResult(correlationId, e));
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                    }
                });
            } else {
                logger.error("Could not update user. No user in profile set. ");
                callback.onFailure(new IAGlobalResult(correlationId, IAAbstractResult.ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError", "No user in profile set", (String) null));
            }
        } catch (Exception ex) {
            // Catches anything thrown before the request is handed to the client, such as a
            // missing profile.
            callback.onFailure(new IAGlobalResult(correlationId, ex));
        }
    }

    /**
     * Sends every given property's key and decrypted value for the current user. Any global state
     * other than OK, including a warning, is treated as failure here, whereas the get handlers
     * only fail on an error state. A failure carries at most one detail result, taken from the
     * first detail entry.
     */
    public void setPropertiesAsynch(final List<ILPProperty> properties, final UserPropertiesCallback callback) {

        final String correlationId = generateCorrelationId();

        try {
            ILPUser user = ILPProfileManager.instance().getCurrentProfile().getCurrentUser();

            if (user != null) {
                logger.info("Update user properties with correlationId: " + correlationId);

                UserSetPropertyRequest userSetPropertyRequest = new UserSetPropertyRequest();
                userSetPropertyRequest.setSubject(user.getSubject());

                // An empty list still sends a request with no properties.
                for (ILPProperty property : properties) {
                    PropertyCreateDTO dto = new PropertyCreateDTO();
                    dto.setKey(property.getKey());
                    dto.setValue(property.getValueDecrypted());
                    userSetPropertyRequest.addPropertiesItem(dto);
                }

                auaClient.setPropertiesAsync(correlationId, "", "", userSetPropertyRequest, new ApiCallback<UserSetPropertiesResponse>() {
                    @Override
                    public void onSuccess(UserSetPropertiesResponse resp, int statusCode, Map<String, List<String>> responseHeaders) {
                        if (IACommunicationHelper.isGlobalOk(resp.getGlobalResponse().getResultState())) {
                            // Success returns the very list the caller passed in, and the result
                            // argument is null.
                            callback.onSuccess(properties, null);
                        } else {
                            List<IADetailResult> list = new ArrayList<>();
                            if (resp.getUserSetPropertyDetailResponse() != null && !resp.getUserSetPropertyDetailResponse().isEmpty()) {
                                if (resp.getUserSetPropertyDetailResponse().get(0).getDetailResultResponse() != null) {
                                    list.add(createDetailResult(resp.getUserSetPropertyDetailResponse().get(0).getDetailResultResponse()));
                                }
                            }
                            callback.onFailure(createGlobalResult(resp.getGlobalResponse(), list, correlationId));
                        }
                    }

                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        callback.onFailure(new IAGlobalResult(correlationId, e));
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                    }
                });
            } else {
                logger.error("Could not update user properties. No user in profile set. ");
                callback.onFailure(new IAGlobalResult(correlationId, IAAbstractResult.ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError", "No user in profile set", (String) null));
            }
        } catch (Exception ex) {
            callback.onFailure(new IAGlobalResult(correlationId, ex));
        }
    }


    /**
     * Requests a Cognito identity id and token for the current subject. Anything but an error
     * state is a success; the callback receives the identity id first and the token second, plus a
     * result with a detail entry when the detail state is not OK.
     */
    public void getAWSCognitoToken(final AwsCognitoTokenCallback callback) {

        final String correlationId = generateCorrelationId();

        try {
            logger.info("Getting aws cognito token with correlationId: " + correlationId);

            auaClient.getAwsCognitoIdentityTokenAsync(correlationId, getSubject(), "", new ApiCallback<AWSCognitoTokenResponse>() {

                @Override
                public void onSuccess(AWSCognitoTokenResponse resp, int statusCode, Map<String, List<String>> responseHeaders) {

                    if (IACommunicationHelper.isGlobalError(resp.getGlobalResponse().getResultState())) {
                        callback.onFailure(createGlobalResult(resp.getGlobalResponse(), null, correlationId));
                    } else {
                        String cognitoToken = resp.getAwsCognitoTokenResponse().getAwsCognitoToken();
                        String cognitoIdentity = resp.getAwsCognitoTokenResponse().getAwsCognitoId();

                        List<IADetailResult> detailResults = new ArrayList<>();

                        // The token response must contain a detail result object; if it is missing
                        // the exception is thrown inside the success handler and is not turned
                        // into a failure callback.
                        if (!IACommunicationHelper.isGlobalOk(resp.getAwsCognitoTokenResponse().getDetailResultResponse().getResultState())) {
                            detailResults.add(createDetailResult(resp.getAwsCognitoTokenResponse().getDetailResultResponse()));
                        }

                        IAGlobalResult result = createGlobalResult(resp.getGlobalResponse(), detailResults, correlationId);
                        callback.onSuccess(cognitoIdentity, cognitoToken, result);
                    }
                }

                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    callback.onFailure(new IAGlobalResult(correlationId, e));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (Exception ex) {
            // Catches every exception, not only ApiException, while the call is being started.
            callback.onFailure(new IAGlobalResult(correlationId, ex));
        }
    }

    /**
     * Get user properties stored in centralized storage. Asynch call.
     *
     * @param callback Will contain a list of ILPProperty objects
     */
    public void getPropertiesAsynch(final UserPropertiesCallback callback) {

        // The subject is sent both in the request body and as a call argument.
        UserGetRequest userGetRequest = new UserGetRequest();
        userGetRequest.setSubject(getSubject());

        final String correlationId = generateCorrelationId();

        try {
            logger.info("Calling get properties for user with correlationId: " + correlationId);
            auaClient.getPropertiesForUserAsync(correlationId, getSubject(), "", userGetRequest, new ApiCallback<UserGetPropertiesResponse>() {

                @Override
                public void onSuccess(UserGetPropertiesResponse resp, int statusCode, Map<String, List<String>> responseHeaders) {
                    // Shared with the blocking variant so both report results the same way.
                    handleUserGetPropertiesResponse(resp, callback, correlationId);
                }

                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    callback.onFailure(new IAGlobalResult(correlationId, e));
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (ApiException e) {
            callback.onFailure(new IAGlobalResult(correlationId, e));
        }
    }

    /**
     * Get user properties stored in centralized storage. Synch call.
     *
     * @param callback Will contain a list of ILPProperty objects
     */
    public void getPropertiesSynch(final UserPropertiesCallback callback) {

        // Blocks the calling thread; a null response becomes an INTERNAL_ERROR failure, and an
        // ApiException is logged with its stack trace before the failure is reported.
        UserGetRequest userGetRequest = new UserGetRequest();
        userGetRequest.setSubject(getSubject());

        final String correlationId = generateCorrelationId();

        try {
            logger.info("Calling get properties for user with correlationId: " + correlationId);
            UserGetPropertiesResponse resp = auaClient.getPropertiesForUser(correlationId, getSubject(), "", userGetRequest);
            if (resp != null) {
                handleUserGetPropertiesResponse(resp, callback, correlationId);
            } else {
                logger.error("Got no response from getProperties");
                callback.onFailure(new IAGlobalResult(correlationId, IAAbstractResult.ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError", "No result received from getProperties", (String) null));
            }
        } catch (ApiException e) {
            logger.error("Could not get Properties", e);
            callback.onFailure(new IAGlobalResult(correlationId, e));
        }
    }

    /**
     * Fails only on a global error. A missing detail response or property list still reports
     * success, with an empty list.
     */
    private void handleUserGetPropertiesResponse(final UserGetPropertiesResponse resp, UserPropertiesCallback callback, String correlationId) {
        if (IACommunicationHelper.isGlobalError(resp.getGlobalResponse().getResultState())) {
            callback.onFailure(createGlobalResult(resp.getGlobalResponse(), null, correlationId));
        } else {
            List<ILPProperty> list = new ArrayList<>();
            if (resp.getUserGetPropertyDetailResponse() != null) {
                if (resp.getUserGetPropertyDetailResponse().getProperties() != null) {
                    list = createTransientPropertiesFromDTOs(resp.getUserGetPropertyDetailResponse().getProperties());
                }
            }

            List<IADetailResult> detailResults = new ArrayList<>();
            // The null check comes first so a missing detail response skips the state lookup; a
            // present detail response must carry a detail result object.
            if (resp.getUserGetPropertyDetailResponse() != null && !IACommunicationHelper.isGlobalOk(resp.getUserGetPropertyDetailResponse().getDetailResultResponse().getResultState())) {
                detailResults.add(createDetailResult(resp.getUserGetPropertyDetailResponse().getDetailResultResponse()));
            }

            IAGlobalResult result = createGlobalResult(resp.getGlobalResponse(), detailResults, correlationId);
            callback.onSuccess(list, result);
        }
    }

    /**
     * Converts server properties into new ILPProperty objects that are not saved here. The server
     * value is stored with setValueEncrypted; every property gets the current profile's asset
     * stage and TARGET_TYPE_ALL. An empty input gives an empty list.
     */
    private List<ILPProperty> createTransientPropertiesFromDTOs(List<PropertyDTO> incomingProperties) {
        // Read once so all properties of one response get the same stage.
        ILPBaseTypes.AssetStageType stageType = ILPProfileManager.instance().getCurrentProfile().getAssetStage();
        List<ILPProperty> list = new ArrayList<>();

        for (PropertyDTO property : incomingProperties) {
            ILPProperty newProperty = new ILPProperty();
            newProperty.setKey(property.getKey());
            newProperty.setValueEncrypted(property.getValue());
            newProperty.setAssetStageType(stageType);
            newProperty.setTargetType(ILPBaseTypes.TargetType.TARGET_TYPE_ALL);
            list.add(newProperty);
        }
        return list;

    }

    /**
     * Blocking call whose response goes through handleUserGetIdentitesResponse, which rewrites
     * local accounts and the current profile before the callback runs.
     */
    public void getIdentitiesSynch(final UserIdentitiesCallback callback) {

        UserGetRequest userGetRequest = new UserGetRequest();
        userGetRequest.setSubject(getSubject());

        final String correlationId = generateCorrelationId();

        try {
            logger.info("Calling get properties for user with correlationId: " + correlationId);
            UserGetIdentitiesResponse resp = auaClient.getIdentitiesForUser(correlationId, getSubject(), "", userGetRequest);
            if (resp != null) {
                // The subject is read again here and passed to the handler, which uses it to look
                // up the local user.
                handleUserGetIdentitesResponse(callback, resp, getSubject(), correlationId);
            } else {
                logger.error("Got no response from getIdentities");
                callback.onFailure(new IAGlobalResult(correlationId, IAAbstractResult.ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError", "No result received from getIdentities", (String) null));
            }
        } catch (ApiException e) {
            logger.error("Could not get identities", e);
            callback.onFailure(new IAGlobalResult(correlationId, e));
        }
    }


    /**
     * Can be used to refresh all identities on AUA.
     *
     * @return list of transient user properties returned by AUA, or null on failure
     */
    public List<ILPProperty> refreshIdentities() {
        // Blocks the calling thread. Returns the user's properties only when the global state is
        // OK; a warning or error state, or any exception, gives null.
        final String correlationId = generateCorrelationId();
        final String subject = getSubject();

        final UserGetRequest request = new UserGetRequest();
        request.setSubject(subject);

        try {
            UserRefreshIdentitiesResponse response = auaClient.refreshIdentitiesForUser(correlationId, "", "", request);

            // Only an OK state counts; a warning state is logged as an error and null is returned.
            if (IACommunicationHelper.isGlobalOk(response.getGlobalResponse().getResultState())) {
                logger.info("Successfully update the identities on aua for current user. ");
                // Identities and properties are taken from the user embedded in the refresh
                // response, not from a separate identity detail as in getIdentitiesSynch.
                ILPUser user = handleUpdateIdentities(subject, response.getUserGetDetailResponse().getUser().getIdentities());
                ILPPersistenceManager.instance().getUserDao().createOrUpdate(user);
                return createTransientPropertiesFromDTOs(response.getUserGetDetailResponse().getUser().getProperties());
            } else {
                logger.error("Could not update identities on aua for subject: " + subject + ", and correlationId: " + correlationId + ", reason: " + response);
            }
        } catch (Exception e) {
            // Example: an ApiException with code 404 is logged as a warning without a stack trace;
            // any other code or exception type is logged as an error with one.
            if(e instanceof ApiException && ((ApiException)e).getCode() == 404) {
                logger.warn("Could not refreshIdentities. Service is unavailable. " + e.getMessage());
            } else {
                logger.error("Could not update identities on aua for subject: " + subject + ", and correlationId: " + correlationId + ", reason: " + e.getMessage(), e);
            }
        }

        // The single exit for every unsuccessful path.
        return null;
    }

    /**
     * Unlike the other calls, the correlation id comes from the caller. forceCreate is sent as the
     * request's migrate flag. Only ApiException is caught, so a runtime exception from the
     * response handler reaches the caller.
     */
    public void userLinkIdentities(String fromToken, String toToken, Boolean forceCreate, final LinkIdentitesCallback callback, final String correlationId) {
        UserLinkRequest request = new UserLinkRequest();
        request.setFromToken(fromToken);
        request.setToToken(toToken);
        request.setMigrate(forceCreate);

        try {
            logger.info("Start linking ids with correlation id: " + correlationId);
            UserLinkResponse resp = auaClient.linkIDs(correlationId, "", "", request);
            if (resp != null) {
                handleUserLinkIdentitiesResponse(resp, callback, correlationId);
            } else {
                logger.error("Got no response from userLinkIdentities");
                callback.onFailure(new IAGlobalResult(correlationId, IAAbstractResult.ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError", "No result received from userLinkIdentities", (String) null));
            }
        } catch (ApiException e) {
            logger.error("Could not link identities, reason: ", e);
            callback.onFailure(new IAGlobalResult(correlationId, e));
        }
    }

    /**
     * Success is decided in this order: the first detail's internal message contains "could not
     * prune relations on" in any letter case; the global state is OK; or the global state is a
     * warning whose first detail code is AUA_WARNING_CLOUD_NOTHING_TO_MIGRATE. Everything else is
     * a failure. Each success path reads the subject from the first link detail.
     */
    private void handleUserLinkIdentitiesResponse(UserLinkResponse resp, LinkIdentitesCallback callback, String correlationId) {
        List<IADetailResult> list = new ArrayList<>();

        if (resp.getUserLinkDetailResponse() != null && !resp.getUserLinkDetailResponse().isEmpty()) {
            if (resp.getUserLinkDetailResponse().get(0).getDetailResultResponse() != null) {
                list.add(createDetailResult(resp.getUserLinkDetailResponse().get(0).getDetailResultResponse()));
            }
        }

        // createGlobalResult drops detail results when the global state is OK, so the first check
        // below only sees a detail result when the state is not OK.
        IAGlobalResult result = createGlobalResult(resp.getGlobalResponse(), list, correlationId);

        // Example: an internal message "Could not prune relations on X" becomes lowercase,
        // contains the phrase, and is reported as success even though the global state is not OK.
        if(!result.getDetailResults().isEmpty() && result.getDetailResults().get(0).getInternalResultMessage().toLowerCase().contains("could not prune relations on")) {
            callback.onSuccess(resp.getUserLinkDetailResponse().get(0).getSubject(), result);
        } else if (IACommunicationHelper.isGlobalOk(resp.getGlobalResponse().getResultState())) {
            callback.onSuccess(resp.getUserLinkDetailResponse().get(0).getSubject(), result);
        } else if (IACommunicationHelper.isGlobalWarning(resp.getGlobalResponse().getResultState()) && result.getFirstDetailResult() != null && result.getFirstDetailResult().getResultCode().equals(AuaResponseCode.AUA_WARNING_CLOUD_NOTHING_TO_MIGRATE.getCode())) {
            callback.onSuccess(resp.getUserLinkDetailResponse().get(0).getSubject(), result);
        } else {
            callback.onFailure(createGlobalResult(resp.getGlobalResponse(), list, correlationId));
        }
    }

    /**
     * Maps the global state string to a ResultState and copies code, localized code, message and
     * attributes. For an OK state the detail results are discarded; otherwise they are attached,
     * and null is treated like an empty list. Example: state OK with one warning detail yields a
     * result with no detail results.
     */
    private IAGlobalResult createGlobalResult(GlobalResultResponse globalResponse, List<IADetailResult> detailResults, String correlationId) {
        IAAbstractResult.ResultState state = IAAbstractResult.ResultState.get(globalResponse.getResultState());

        IAGlobalResult result = new IAGlobalResult(correlationId, state, globalResponse.getResultCode(), globalResponse.getLocalizedCode(), globalResponse.getResultMessage(), globalResponse.getResultAttributes());

        if (state == IAAbstractResult.ResultState.ResultStateOk) {
            return result;
        }

        if (detailResults != null) {
            result.addAllDetailResult(detailResults);
        }

        return result;

    }

    /**
     * A plain field copy; the state is passed on as the raw string from the response.
     */
    private IADetailResult createDetailResult(DetailResultResponse response) {
        return new IADetailResult(response.getResultState(), response.getResultCode(), response.getLocalizedCode(), response.getResultMessage(), response.getResultAttributes());
    }


    /**
     * Starts a server-side migration for the current subject. Only an error state is a failure; OK
     * and warning both report success with the locally cached current user, which is not refreshed
     * from the response.
     */
    public void triggerCloudMigration(final UserInformationCallback callback) {
        UserGetRequest userGetRequest = new UserGetRequest();
        userGetRequest.setSubject(getSubject());

        final String correlationId = generateCorrelationId();

        try {
            logger.info("Calling start swissmem cloud migration async with correlationId: " + correlationId);
            auaClient.startCloudMigrationAsync(correlationId, getSubject(), "", userGetRequest, new ApiCallback<UserSetGlobalResponse>() {

                @Override
                public void onSuccess(UserSetGlobalResponse resp, int statusCode, Map<String, List<String>> responseHeaders) {
                    IAGlobalResult result = createGlobalResult(resp.getGlobalResponse(), null, correlationId);

                    // Compares the raw state string to the error code directly; a null state would
                    // throw a NullPointerException inside the handler.
                    if (resp.getGlobalResponse().getResultState().equals(IAAbstractResult.ResultState.ResultStateError.getCode())) {
                        callback.onFailure(result);
                    } else {
                        callback.onSuccess(IAUserManager.getCurrentUser(), result);
                    }
                }

                @Override
                public void onFailure(ApiException e, int i, Map<String, List<String>> map) {
                    callback.onFailure(new IAGlobalResult(correlationId, e));
                }

                @Override
                public void onUploadProgress(long l, long l1, boolean b) {

                }

                @Override
                public void onDownloadProgress(long l, long l1, boolean b) {

                }
            });
        } catch (ApiException e) {
            callback.onFailure(new IAGlobalResult(correlationId, e));
        }
    }

    /**
     * Pings the server with the same configured apiClient and lets any ApiException reach the
     * caller, so reachability also covers proxy, headers and base path.
     */
    public void reachabilityTest() throws ApiException {
        DefaultApi defaultApi = new DefaultApi();
        defaultApi.setApiClient(apiClient);
        defaultApi.pingGet();
    }

    /**
     * Receives the local user after it was saved, plus the result; a failure carries only the
     * result.
     */
    public interface UserInformationCallback {
        void onSuccess(ILPUser user, IAAbstractResult result);

        void onFailure(IAGlobalResult result);
    }

    /**
     * On success the list holds properties, read or just sent; the result may be null after a set.
     */
    public interface UserPropertiesCallback {
        void onSuccess(List<ILPProperty> properties, IAAbstractResult result);

        void onFailure(IAGlobalResult result);
    }

    /**
     * Success passes the Cognito identity id before the token; failure takes the broader
     * IAAbstractResult type.
     */
    public interface AwsCognitoTokenCallback {
        void onSuccess(String cognitoIdenity, String cognitoToken, IAAbstractResult result);

        void onFailure(IAAbstractResult result);
    }

    /**
     * Success carries the subject from the first link detail.
     */
    public interface LinkIdentitesCallback {
        void onSuccess(String userSubject, IAGlobalResult result);

        void onFailure(IAGlobalResult result);
    }

    /**
     * Success carries a subject and a property list; failure takes an IAAbstractResult.
     */
    public interface RefreshIdentitesCallback {
        void onSuccess(String userSubject, List<ILPProperty> properties);

        void onFailure(IAAbstractResult result);
    }

    /**
     * Success carries only the result; the updated user is saved locally, not passed back.
     */
    public interface UserIdentitiesCallback {
        void onSuccess(IAAbstractResult result);

        void onFailure(IAGlobalResult result);
    }

    /**
     * Pairs each AUA response code string with a localization key and offers lookup by code.
     */
    public enum AuaResponseCode {

        /**
         * RESPONSE_CODE_UNDEFINED is the fallback that get returns for unknown codes.
         */
        RESPONSE_CODE_UNDEFINED("UNDEFINED", "undefined"), AUA_ERROR_SAME_PROVIDER("AUA_ERROR_SAME_PROVIDER", "label.response.code.aua.same.provider"),
        AUA_WARNING_CLOUD_NOTHING_TO_MIGRATE("AUA_WARNING_CLOUD_NOTHING_TO_MIGRATE", "label.response.code.aua.cloud.migration.failed");

        private final String code;
        private final String localizedKey;

        private AuaResponseCode(String code, String localizedKey) {
            this.code = code;
            this.localizedKey = localizedKey;
        }

        public String getCode() {
            return code;
        }

        /**
         * Enum static fields initialize after the constants, and the static block below runs after
         * this map exists, so every constant is registered by its code.
         */
        private static final Map<String, ILPAuaClient.AuaResponseCode> codeLookup = new HashMap<>();

        static {
            for (ILPAuaClient.AuaResponseCode resultState : EnumSet.allOf(ILPAuaClient.AuaResponseCode.class))
                codeLookup.put(resultState.getCode(), resultState);
        }

        /**
         * Unknown codes, and null, which HashMap accepts as a key and finds nothing for, return
         * RESPONSE_CODE_UNDEFINED instead of null.
         */
        public static ILPAuaClient.AuaResponseCode get(String contentTypeCode) {
            ILPAuaClient.AuaResponseCode state = codeLookup.get(contentTypeCode);

            if (state == null) {
                return RESPONSE_CODE_UNDEFINED;
            } else {
                return state;
            }
        }

        /**
         * The key is resolved at call time, so the text follows the current language setting of
         * LocalizedString.
         */
        public String localizedName() {
            return LocalizedString.getInstance().lookup(localizedKey);
        }
    }
}
