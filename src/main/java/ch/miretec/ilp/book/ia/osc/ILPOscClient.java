/*
 * Sends order-system requests to a remote service on behalf of the current user: registering order
 * systems, activating coupons, syncing orders and creating an order for a product. Each operation
 * builds request DTOs from local user and order-system data and sends them through one of two
 * generated API stubs. It then turns the returned result states into IAGlobalResult or
 * IADetailResult objects, which it hands to a caller-supplied callback instead of returning them.
 * initializeDefaultClient must run first, because both stubs are wired to the single ApiClient it
 * creates. registerOrderSystem and activateCoupon send asynchronously, while syncForUser and
 * createOrderForProduct block and call the callback before they return.
 */
package ch.miretec.ilp.book.ia.osc;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IAAbstractResult.ResultState;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.osc.ApiCallback;
import ch.miretec.ilp.book.osc.ApiClient;
import ch.miretec.ilp.book.osc.ApiException;
import ch.miretec.ilp.book.osc.api.OscClient1Api;
import ch.miretec.ilp.book.osc.api.OscSystem1Api;
import ch.miretec.ilp.book.osc.auth.ApiKeyAuth;
import ch.miretec.ilp.book.osc.model.CouponActivateDTO1;
import ch.miretec.ilp.book.osc.model.CouponActivateDetail1;
import ch.miretec.ilp.book.osc.model.CouponActivateRequest1;
import ch.miretec.ilp.book.osc.model.CouponActivateResponse1;
import ch.miretec.ilp.book.osc.model.CouponDTO1;
import ch.miretec.ilp.book.osc.model.DetailResultResponse1;
import ch.miretec.ilp.book.osc.model.GlobalResultResponse1;
import ch.miretec.ilp.book.osc.model.OrderCreateForProductDTO1;
import ch.miretec.ilp.book.osc.model.OrderCreateForProductRequest1;
import ch.miretec.ilp.book.osc.model.OrderCreateForProductResponse1;
import ch.miretec.ilp.book.osc.model.OrderSyncForUserDTO1;
import ch.miretec.ilp.book.osc.model.OrderSyncForUserDetail1;
import ch.miretec.ilp.book.osc.model.OrderSyncForUserRequest1;
import ch.miretec.ilp.book.osc.model.OrderSyncForUserResponse1;
import ch.miretec.ilp.book.osc.model.OrderSystemDTO1;
import ch.miretec.ilp.book.osc.model.OrderSystemRegisterDTO1;
import ch.miretec.ilp.book.osc.model.OrderSystemRegisterRequest1;
import ch.miretec.ilp.book.osc.model.OrderSystemRegisterResponse1;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.ForeignCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class ILPOscClient extends IAAbstractClient {

	private static ILogger logger = ILPLogManager.getLogger(ILPOscClient.class);

	/**
	 * Per-operation timeouts written onto the shared client just before a coupon activation or a
	 * user sync; nothing here sets them back, so every later call made through that client, by
	 * either stub, keeps them until initializeDefaultClient runs again (and that resets only the
	 * read timeout).
	 */
	private static int READ_TIMEOUT_COUPON_ACTIVATE = 90000;
	private static int READ_TIMEOUT_SYNC_USER = 90000;
	private static int CONNECT_TIMEOUT_COUPON_ACTIVATE = 90000;
	private static int CONNECT_TIMEOUT_SYNC_USER = 90000;

	/**
	 * Stub for the user-facing operations (coupons, order sync, product orders); it shares
	 * apiClient with oscSystemClient.
	 */
	private OscClient1Api oscClient;

	/**
	 * Stub used only for order-system registration.
	 */
	private OscSystem1Api oscSystemClient;

	/**
	 * Holds the base path, default headers, API key and timeouts used by both stubs.
	 */
	private ApiClient apiClient;

	@Override
	protected void initializeDefaultClient() {

		apiClient = new ApiClient();
		apiClient.setBasePath(ILPBaseRegistry.instance().getOscServerUrl());
		apiClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
		apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
		apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());
		((ApiKeyAuth) apiClient.getAuthentication("AuthorizationHeader")).setApiKey(getIdToken());

		oscClient = new OscClient1Api();
		oscClient.setApiClient(apiClient);

		initializeProxy(apiClient.getHttpClient());

		oscSystemClient = new OscSystem1Api();
		oscSystemClient.setApiClient(apiClient);
	}

	/**
	 * Four callback interfaces share the same shape; each operation calls exactly one of the two
	 * methods per attempt, and registerOrderSystem can pass null to onSuccess.
	 */
	public interface OrderSyncForUserCallback {

		void onFailure(IAAbstractResult response);

		void onSuccess(IAAbstractResult response);
	}

	public interface ActivateCouponCallback {

		void onFailure(IAAbstractResult response);

		void onSuccess(IAAbstractResult response);
	}

	public interface OrderRegisterCallback {

		void onFailure(IAAbstractResult response);

		void onSuccess(IAAbstractResult response);
	}

	public interface CreateForProductCallback {

		void onFailure(IAAbstractResult response);

		void onSuccess(IAAbstractResult response);
	}

	/**
	 * Walks from the current user's accounts to their identity providers and then to their order
	 * systems. It sends one register DTO per order system, each tagged with the user's subject,
	 * and reports through callback on the stub's callback thread.
	 */
	public void registerOrderSystem(final OrderRegisterCallback callback) {

		logger.info("Register order system called. ");

		final ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
		// Clearing the accounts and then refreshing the collection makes the loop below read the
		// accounts from the database instead of a cached set. If the refresh fails, it is only
		// logged and iteration continues with whatever the collection holds.
		currentUser.setAccounts(null);

		ForeignCollection<ILPAccount> accounts = currentUser.getAccounts();
		try {
			accounts.refreshCollection();
		} catch (SQLException e1) {
			logger.error("Could not refresh collection. ", e1);
		}

		// Null accounts, providers and order systems are skipped at each level. Providers are not
		// de-duplicated, so two accounts that share a provider add its order systems twice.
		List<ILPIdentityProvider> identityProvider = new ArrayList<ILPIdentityProvider>();
		for (ILPAccount ilpAccount : accounts) {
			if (ilpAccount == null) {
				continue;
			}
			identityProvider.add(ilpAccount.getIdentityProvider());
		}

		final List<ILPOrderSystem> orderSystems = new ArrayList<ILPOrderSystem>();
		for (ILPIdentityProvider ilpIdentityProvider : identityProvider) {
			if (ilpIdentityProvider == null) {
				continue;
			}
			orderSystems.addAll(ilpIdentityProvider.getOrderSystems());
		}

		List<OrderSystemRegisterDTO1> orderSystemRegisterDtos = new ArrayList<OrderSystemRegisterDTO1>();
		for (ILPOrderSystem orderSystem : orderSystems) {
			if (orderSystem == null) {
				continue;
			}
			OrderSystemRegisterDTO1 orderSystemRegisterDto = new OrderSystemRegisterDTO1();
			orderSystemRegisterDto.setDtoId(IACommunicationHelper.generateDtoId());
			orderSystemRegisterDto.setOrderSystemIdentifier(orderSystem.getOrderSystemIdentifier());
			orderSystemRegisterDto.setSubject(currentUser.getSubject());
			orderSystemRegisterDtos.add(orderSystemRegisterDto);
		}

		// With nothing to register, no request is sent and onSuccess gets a null result, so
		// callers must handle null here.
		if (orderSystemRegisterDtos.isEmpty()) {
			IAGlobalResult response = null;
			callback.onSuccess(response);
			return;
		}

		OrderSystemRegisterRequest1 request = new OrderSystemRegisterRequest1();
		request.setOrderSystemRegisterDtos(orderSystemRegisterDtos);

		final String correlationId = generateCorrelationId();

		try {
			oscSystemClient.orderSystemRegisterAsync(correlationId, "", "", request,
					new ApiCallback<OrderSystemRegisterResponse1>() {

						@Override
						public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
						}

						@Override
						public void onFailure(ApiException e, int statusCode,
								Map<String, List<String>> responseHeaders) {
							IAGlobalResult globalResult = new IAGlobalResult(e);
							callback.onFailure(globalResult);
						}

						@Override
						public void onSuccess(OrderSystemRegisterResponse1 response, int statusCode,
								Map<String, List<String>> responseHeaders) {

							// A global error produces a failure result with no detail entries.
							if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
								callback.onFailure(createGlobalResponse(response.getGlobalResponse(), null,
										correlationId));
							} else {

								List<IADetailResult> detailResults = new ArrayList<IADetailResult>();
								// The register response carries a single detail block, so
								// detailResults always holds one entry; createGlobalResponse drops
								// it again when the global state is OK.
								DetailResultResponse1 detailResultResponses = response.getOrderSystemRegisterDetail()
										.getDetailResultResponse();
								detailResults.add(createDetailResult(detailResultResponses));
								IAAbstractResult createGlobalResponse = createGlobalResponse(
										response.getGlobalResponse(), detailResults, correlationId);

								logger.info("Successfully registred order systems: " + orderSystems);

								callback.onSuccess(createGlobalResponse);
							}
						}

						@Override
						public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
						}
					});

		} catch (ApiException ex) {
			// This catch covers exceptions thrown while the call is being submitted, before any
			// callback runs.
			IAGlobalResult globalResult = new IAGlobalResult(ex);
			callback.onFailure(globalResult);
		}
	}

	/**
	 * Sends one activation DTO per non-null coupon code. All of them target the same order system
	 * and each gets fresh DTO ids; the outcome arrives asynchronously through callback.
	 */
	public void activateCoupon(final List<String> couponCodes, final ILPOrderSystem orderSystem,
			final ActivateCouponCallback callback) {

		final String correlationId = generateCorrelationId();

		try {
			// Logging sits inside the try block, so a null orderSystem or couponCodes ends in the
			// generic catch below and reaches callback.onFailure.
			logger.info("Activate coupon called for order system id " + orderSystem.getOrderSystemIdentifier()
			+ " and coupons: " + Arrays.toString(couponCodes.toArray()));

			List<CouponActivateDTO1> dtos = new ArrayList<CouponActivateDTO1>();
			for (String couponCode : couponCodes) {
				if (couponCode == null) {
					continue;
				}
				// Codes are trimmed but not filtered, so an empty or blank code still produces a
				// DTO carrying an empty code.
				couponCode = couponCode.trim();
				CouponActivateDTO1 dto = new CouponActivateDTO1();
				CouponDTO1 couponDTO = new CouponDTO1();
				couponDTO.setCouponCode(couponCode);
				couponDTO.setSubject(getSubject());
				couponDTO.setDtoId(IACommunicationHelper.generateDtoId());
				dto.setCouponDto(couponDTO);

				dto.setDtoId(IACommunicationHelper.generateDtoId());

				OrderSystemDTO1 orderSystemDTO = new OrderSystemDTO1();
				orderSystemDTO.dtoId(IACommunicationHelper.generateDtoId());
				orderSystemDTO.setOrderSystemIdentifier(orderSystem.getOrderSystemIdentifier());
				orderSystemDTO.setOrderSystemName(orderSystem.getName());
				dto.setOrderSystemDto(orderSystemDTO);

				dtos.add(dto);
			}

			CouponActivateRequest1 request = new CouponActivateRequest1();
			request.setCouponActivateDtos(dtos);

			// The caller's thread name is captured here and written onto whichever thread runs
			// onSuccess; onFailure leaves the callback thread's name unchanged.
			final String oldThreadName = Thread.currentThread().getName();
			oscClient.getApiClient().setReadTimeout(READ_TIMEOUT_COUPON_ACTIVATE);
			oscClient.getApiClient().setConnectTimeout(CONNECT_TIMEOUT_COUPON_ACTIVATE);

			oscClient.couponActivateAsync(correlationId, "", "",
					request, new ApiCallback<CouponActivateResponse1>() {
				@Override
				public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
					IAGlobalResult globalResult = new IAGlobalResult(e);
					callback.onFailure(globalResult);
				}

				@Override
				public void onSuccess(CouponActivateResponse1 response, int statusCode,
						Map<String, List<String>> responseHeaders) {
					Thread.currentThread().setName(oldThreadName);
					if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
						callback.onFailure(createGlobalResponse(response.getGlobalResponse(), null, correlationId));
					} else {
						List<IADetailResult> detailResults = new ArrayList<IADetailResult>();
						List<CouponActivateDetail1> couponActivateDetails = response.getCouponActivateDetails();
						// Each returned detail becomes one IADetailResult, with its coupon code
						// copied into resultAttributes so callers can match results to codes. If
						// any nested object is missing or the map cannot be written to, only a
						// warning is logged and the detail is kept without the code.
						for (CouponActivateDetail1 item : couponActivateDetails) {
							IADetailResult createDetailResult = createDetailResult(item.getDetailResultResponse());
							detailResults.add(createDetailResult);
							try {
								createDetailResult.getResultAttributes().put("couponCode", item
										.getCouponActivateDto().getCouponDto().getCouponCode());
							} catch (Exception e1) {
								logger.warn("Could not fill couponCode into resultAttributes");
							}
						}
						// Detail results only survive into the global result when its state is not
						// OK.
						IAAbstractResult createGlobalResponse = createGlobalResponse(response.getGlobalResponse(), detailResults, correlationId);
						callback.onSuccess(createGlobalResponse);
					}
				}

				@Override
				public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
				}

				@Override
				public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
				}
			});
		} catch (Exception ex) {
			// Unlike registerOrderSystem, this path catches every exception type and keeps the
			// correlation id on the failure result.
			logger.error("Could not activate coupons: " + ArrayUtils.toString(couponCodes), ex);
			IAGlobalResult globalResult = new IAGlobalResult(correlationId, ex);
			callback.onFailure(globalResult);
		}
	}

	/**
	 * Syncs every order system linked to the current user in one blocking request, with the same
	 * forceSync flag on all of them. callback runs on the calling thread before this method
	 * returns.
	 */
	public void syncForUser(final boolean forceSync, final OrderSyncForUserCallback callback) {

		final String correlationId = generateCorrelationId();
		logger.info("Sync user called, for all connected order systems of current user with correlationId: " + correlationId);

		oscClient.getApiClient().setReadTimeout(READ_TIMEOUT_SYNC_USER);
		oscClient.getApiClient().setConnectTimeout(CONNECT_TIMEOUT_SYNC_USER);

		OrderSyncForUserRequest1 request = new OrderSyncForUserRequest1();

		List<OrderSyncForUserDTO1> dtos = new ArrayList<OrderSyncForUserDTO1>();
		List<ILPOrderSystem> syncedOrderSystems = new ArrayList<ILPOrderSystem>();
		try {
			List<ILPOrderSystem> connectedOrderSystems = ILPCourseManager.instance()
					.fetchOrderSystemsOfUser(ILPBookRegistry.instance().getCurrentUser(), false);
			// Having no linked order system counts as a failure with an error state and code
			// INTERNAL_ERROR, and no request is sent.
			if (connectedOrderSystems == null || connectedOrderSystems.isEmpty()) {
				callback.onFailure(new IAGlobalResult(correlationId, ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError",
						"User does not have any order systems. No synch possible for user: " + ILPBookRegistry.instance().getCurrentUser(), (String) null));
				return;
			}
			syncedOrderSystems.addAll(connectedOrderSystems);
		} catch (PersistenceException e) {
			logger.error("Could not fetch order system of user: " + ILPBookRegistry.instance().getCurrentUser(), e);
			callback.onFailure(new IAGlobalResult(correlationId, e));
			return;
		}

		for (ILPOrderSystem orderSystem : syncedOrderSystems) {
			OrderSyncForUserDTO1 dto = new OrderSyncForUserDTO1();
			dto.setDtoId(IACommunicationHelper.generateDtoId());
			dto.setSubject(getSubject());
			dto.setForceSync(forceSync);

			OrderSystemDTO1 orderSystemDto = new OrderSystemDTO1();
			orderSystemDto.setDtoId(IACommunicationHelper.generateDtoId());
			orderSystemDto.setOrderSystemIdentifier(orderSystem.getOrderSystemIdentifier());
			orderSystemDto.setOrderSystemName(orderSystem.getName());
			dto.setOrderSystemDto(orderSystemDto);

			dtos.add(dto);
		}

		request.setOrderSyncForUserDtos(dtos);

		try {
			// Blocking call: the caller's thread waits for the response, bounded by the timeouts
			// set above.
			OrderSyncForUserResponse1 response = oscClient.orderSyncForUser(correlationId, "", "", request);

			if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
				callback.onFailure(createGlobalResponse(response.getGlobalResponse(), null, correlationId));
			} else {
				List<IADetailResult> detailResults = new ArrayList<IADetailResult>();
				List<OrderSyncForUserDetail1> detailResultResponses = response
						.getOrderSyncForUserDetails();

				// Only details whose state is not OK are collected. If all three order systems
				// sync fine, detailResults stays empty; if one reports a warning, that single
				// entry is kept.
				for (OrderSyncForUserDetail1 item : detailResultResponses) {
					if (!IACommunicationHelper
							.isGlobalOk(item.getDetailResultResponse().getResultState())) {
						detailResults.add(createDetailResult(item.getDetailResultResponse()));
					}
				}

				IAAbstractResult createGlobalResponse = createGlobalResponse(response.getGlobalResponse(), detailResults, correlationId);

				logger.info("Successfully called synch order system for order systems: " + syncedOrderSystems);
				callback.onSuccess(createGlobalResponse);
			}
		} catch (Exception e) {
			logger.error("Could not sync for user, reason: ", e);
			IAGlobalResult globalResult = new IAGlobalResult(correlationId, e);
			callback.onFailure(globalResult);
		}
	}

	/**
	 * Creates one order for one product against the locally configured order system, using a
	 * blocking call, and reports through callback before returning.
	 */
	public void createOrderForProduct(final ILPEProduct eProduct, final CreateForProductCallback callback) {

		logger.info("Create order called for eProduct: " + eProduct);
		ILPOrderSystem orderSystem = ILPCourseManager.instance().fetchLocalOrderSystem();
		if (orderSystem == null) {
			logger.error("No local order system found. ");
			// This early failure uses a plain IAAbstractResult with a warning state and no
			// correlation id, because no request has been made yet.
			callback.onFailure(new IAAbstractResult(ResultState.ResultStateWarning, "NO_LOCAL_ORDERSYSTEM", "message.no.local.ordersystem",
					null, null));
			return;
		}

		OrderCreateForProductRequest1 request = new OrderCreateForProductRequest1();

		OrderCreateForProductDTO1 orderCreateForProductDTO = new OrderCreateForProductDTO1();
		orderCreateForProductDTO.setDtoId(IACommunicationHelper.generateDtoId());
		orderCreateForProductDTO.setSubject(getSubject());
		orderCreateForProductDTO.setProductReference(eProduct.getProductReference());
		// getProductType returns null for types it does not map, and that null is then sent as the
		// product type.
		orderCreateForProductDTO.setProductType(getProductType(eProduct));
		OrderSystemDTO1 orderSystemDto = new OrderSystemDTO1();
		orderSystemDto.setDtoId(IACommunicationHelper.generateDtoId());
		orderSystemDto.setOrderSystemIdentifier(orderSystem.getOrderSystemIdentifier());
		orderSystemDto.setOrderSystemName(orderSystem.getName());
		orderCreateForProductDTO.setOrderSystemDto(orderSystemDto);

		List<OrderCreateForProductDTO1> orderCreateForProductDtos = new ArrayList<OrderCreateForProductDTO1>();
		orderCreateForProductDtos.add(orderCreateForProductDTO);
		request.setOrderCreateForProductDtos(orderCreateForProductDtos);

		final String correlationId = generateCorrelationId();
		try {
			OrderCreateForProductResponse1 orderCreateForProduct = oscClient.orderCreateForProduct(correlationId,
					"", "", request);

			IAAbstractResult createGlobalResponse = createGlobalResponse(orderCreateForProduct.getGlobalResponse(), null,
					correlationId);

			// OK goes to onSuccess and error goes to onFailure. A warning counts as success only
			// when its result code is not listed in OscResponseCode: a code "SOME_NEW_WARNING"
			// looks up as RESPONSE_CODE_UNDEFINED and succeeds, while
			// "OSC_WARNING_NO_IDENTITY_FOR_USER" maps to a listed constant and fails.
			if (IACommunicationHelper.isGlobalOk(orderCreateForProduct.getGlobalResponse()
					.getResultState())) {
				callback.onSuccess(createGlobalResponse);
			} else if (IACommunicationHelper.isGlobalWarning(orderCreateForProduct.getGlobalResponse().getResultState())) {
				if (OscResponseCode.get(createGlobalResponse.getResultCode()) == OscResponseCode.RESPONSE_CODE_UNDEFINED ) {
					callback.onSuccess(createGlobalResponse);
				} else {
					callback.onFailure(createGlobalResponse);
				}
			} else if (IACommunicationHelper.isGlobalError(orderCreateForProduct.getGlobalResponse().getResultState())) {
				callback.onFailure(createGlobalResponse);
			}
		} catch (ApiException ex) {
			logger.error("Could not create license order for eProduct: "
					+ eProduct + ". correlationId: " + correlationId, ex);
			IAGlobalResult globalResult = new IAGlobalResult(correlationId, ex);
			callback.onFailure(globalResult);
		}
	}

	/**
	 * Maps the product-type enum to the string the service expects. Switching on a null enum
	 * throws NullPointerException, so the product must have a type set.
	 */
	private String getProductType(ILPEProduct eProduct) {

		switch (eProduct.getProductTypeEnum()) {
		case PRODUCT_TYPE_COURSE_PRODUCT:
			return "EPRODUCT_TYPE_COURSE";
		case PRODUCT_TYPE_TOPIC_PRODUCT:
			return "EPRODUCT_TYPE_TOPIC";
		case PRODUCT_TYPE_EXERCISE_PRODUCT:
			return "EPRODUCT_TYPE_EXERCISE";
		case PRODUCT_TYPE_ASSET_PRODUCT:
			return "EPRODUCT_TYPE_ASSET";
		case PRODUCT_TYPE_ISSUE_PRODUCT:
			return "EPRODUCT_TYPE_ISSUE";
		case PRODUCT_TYPE_PERMISSION_PRODUCT:
			return "EPRODUCT_TYPE_PERMISSION";
		}
		return null;
	}

	/**
	 * Converts the wire result into an IAGlobalResult that carries the given correlation id. It
	 * attaches detailResults only when the converted state is not OK, so for OK responses the
	 * details built by the callers are discarded.
	 */
	private IAAbstractResult createGlobalResponse(GlobalResultResponse1 response, List<IADetailResult> detailResults, String correlationId) {

		// The wire state is converted through ResultState.get, and that converted value, not the
		// raw string, decides the OK shortcut below.
		ResultState resultState = ResultState.get(response.getResultState());
		IAGlobalResult globalResponse = new IAGlobalResult(correlationId, resultState, response.getResultCode(),
				response.getLocalizableCode(), response.getResultMessage(), response.getResultAttributes());
		globalResponse.setCorrelationId(correlationId);

		if (resultState == ResultState.ResultStateOk) {
			return globalResponse;
		}

		// just fill in detailed information if global result is not OK
		if (detailResults != null) {
			globalResponse.addAllDetailResult(detailResults);
		}

		return globalResponse;
	}

	/**
	 * Copies the five result fields one to one; response must be non-null, since every field is
	 * read from it.
	 */
	private IADetailResult createDetailResult(DetailResultResponse1 response) {
		return new IADetailResult(response.getResultState(), response.getResultCode(),
				response.getLocalizableCode(), response.getResultMessage(), response.getResultAttributes());
	}

	/**
	 * Known service result codes, each paired with a localization key. Lookups of any other code
	 * fall back to RESPONSE_CODE_UNDEFINED, which createOrderForProduct treats as a warning that
	 * still counts as success.
	 */
	public enum OscResponseCode {

		RESPONSE_CODE_UNDEFINED("UNDEFINED", "undefined"),
		RESPONSE_CODE_OSC_ERROR_API_EXCEPTION("OSC_ERROR_API_EXCEPTION", "portalV2.ioneaccess.notAvailable"),
		RESPONSE_CODE_OSC_WARNING_NO_IDENTITY_FOR_USER("OSC_WARNING_NO_IDENTITY_FOR_USER", "portalV2.ioneaccess.osc.no.identity.for.user");

		private final String code;

		private final String localizedKey;

		private OscResponseCode(final String code, final String localizedKey) {
			this.code = code;
			this.localizedKey = localizedKey;
		}

		public String getCode() {
			return code;
		}

		/**
		 * The map is declared before the static block, so it already exists when the block fills
		 * it. Java runs an enum's static initializers in textual order, after all constants are
		 * created.
		 */
		private static final Map<String, OscResponseCode> codeLookup = new HashMap<String, ILPOscClient.OscResponseCode>();

		static {
			for (OscResponseCode s : EnumSet.allOf(OscResponseCode.class)) {
				codeLookup.put(s.getCode(), s);
			}
		}

		/**
		 * Returns RESPONSE_CODE_UNDEFINED for unknown or null codes instead of null. A null code
		 * is allowed because HashMap accepts a null key and simply finds nothing for it.
		 */
		public static OscResponseCode get(String code) {
			OscResponseCode responseCode = codeLookup.get(code);
			return responseCode == null ? RESPONSE_CODE_UNDEFINED : responseCode;
		}

		public String getLocalizedKey() {
			return localizedKey;
		}

		/**
		 * Resolves the key through LocalizedString on every call, so the text follows the current
		 * localization rather than a value fixed when the enum was created.
		 */
		public String localizedName() {
			return LocalizedString.getInstance().lookup(localizedKey);
		}
	}
}
