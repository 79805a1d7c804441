/*
 * Every public method hands its path and request to the private call helper, which fills the
 * identity headers and asks ApiClient.buildCall for an OkHttp Call. The blocking methods run that
 * Call through ApiClient.execute and return only the parsed body. The Async methods enqueue it
 * instead and return it at once. The base path, token and default headers all live in the one
 * shared ApiClient, so they must be set on it before calls are made.
 */
package ch.miretec.ilp.book.lima.api;

import ch.miretec.ilp.book.lima.ApiCallback;
import ch.miretec.ilp.book.lima.ApiClient;
import ch.miretec.ilp.book.lima.ApiException;
import ch.miretec.ilp.book.lima.Pair;
import ch.miretec.ilp.book.lima.model.DeviceUpdateForUserRequest1;
import ch.miretec.ilp.book.lima.model.DeviceUpdateForUserResponse1;
import ch.miretec.ilp.book.lima.model.LicenseGetForUserAndDeviceRequest1;
import ch.miretec.ilp.book.lima.model.LicenseGetForUserAndDeviceResponse1;
import ch.miretec.ilp.book.lima.model.LicenseObtainLicenseUsageRequest1;
import ch.miretec.ilp.book.lima.model.LicenseObtainLicenseUsageResponse1;
import ch.miretec.ilp.book.lima.model.LicensePruneLicenseUsageRequest1;
import ch.miretec.ilp.book.lima.model.LicensePruneLicenseUsageResponse1;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of version 1 of the licence endpoints of lima: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class LimaClient1Api {
	/**
	 * Each instance starts with its own ApiClient; use setApiClient to share one configured client
	 * with its base path, token and headers.
	 */
	private ApiClient apiClient = new ApiClient();

	/**
	 * Affects only Calls built after this point.
	 */
	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public LicenseGetForUserAndDeviceResponse1 licenseGetForUserAndDevice(String xIaCorrelationId, String xIaSubject, String xIaRoles, LicenseGetForUserAndDeviceRequest1 request) throws ApiException {
		// Blocks until the reply comes; a non-2xx status or a transport failure throws
		// ApiException, and a 2xx reply with an empty body returns null.
		return apiClient.<LicenseGetForUserAndDeviceResponse1>execute(call("POST", "/client/1/licenseGetForUserAndDevice", request, xIaCorrelationId, xIaSubject, xIaRoles), LicenseGetForUserAndDeviceResponse1.class).getData();
	}

	public Call licenseGetForUserAndDeviceAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, LicenseGetForUserAndDeviceRequest1 request, ApiCallback<LicenseGetForUserAndDeviceResponse1> callback) throws ApiException {
		// The Call is built on the caller's thread, so build errors throw here; the reply and any
		// HTTP failure arrive only through the callback.
		Call call = call("POST", "/client/1/licenseGetForUserAndDevice", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, LicenseGetForUserAndDeviceResponse1.class, callback);
		// Returning the Call lets the caller cancel it.
		return call;
	}

	public LicenseObtainLicenseUsageResponse1 licenseObtainLicenseUsage(String xIaCorrelationId, String xIaSubject, String xIaRoles, LicenseObtainLicenseUsageRequest1 request) throws ApiException {
		// Same flow as licenseGetForUserAndDevice, sent to the licenseObtainLicenseUsage path.
		return apiClient.<LicenseObtainLicenseUsageResponse1>execute(call("POST", "/client/1/licenseObtainLicenseUsage", request, xIaCorrelationId, xIaSubject, xIaRoles), LicenseObtainLicenseUsageResponse1.class).getData();
	}

	public LicensePruneLicenseUsageResponse1 licensePruneLicenseUsage(String xIaCorrelationId, String xIaSubject, String xIaRoles, LicensePruneLicenseUsageRequest1 request) throws ApiException {
		// Same flow as licenseGetForUserAndDevice, sent to the licensePruneLicenseUsage path.
		return apiClient.<LicensePruneLicenseUsageResponse1>execute(call("POST", "/client/1/licensePruneLicenseUsage", request, xIaCorrelationId, xIaSubject, xIaRoles), LicensePruneLicenseUsageResponse1.class).getData();
	}

	public Call licensePruneLicenseUsageAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, LicensePruneLicenseUsageRequest1 request, ApiCallback<LicensePruneLicenseUsageResponse1> callback) throws ApiException {
		Call call = call("POST", "/client/1/licensePruneLicenseUsage", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, LicensePruneLicenseUsageResponse1.class, callback);
		return call;
	}

	public DeviceUpdateForUserResponse1 deviceUpdateForUser(String xIaCorrelationId, String xIaSubject, String xIaRoles, DeviceUpdateForUserRequest1 request) throws ApiException {
		// Same flow as licenseGetForUserAndDevice, sent to the deviceUpdateForUser path.
		return apiClient.<DeviceUpdateForUserResponse1>execute(call("POST", "/client/1/deviceUpdateForUser", request, xIaCorrelationId, xIaSubject, xIaRoles), DeviceUpdateForUserResponse1.class).getData();
	}

	/** Builds the request: the identity headers that are not null, JSON in and out. */
	private Call call(String method, String path, Object body, String correlationId, String subject, String roles) throws ApiException {
		// A new map for each call, because buildCall lets the authentication write the
		// Authorization header into it.
		Map<String, String> headers = new HashMap<String, String>();
		// A null identity argument is left out rather than sent as an empty header.
		if (correlationId != null) {
			headers.put("X-Ia-Correlation-Id", correlationId);
		}
		if (subject != null) {
			headers.put("X-Ia-Subject", subject);
		}
		if (roles != null) {
			headers.put("X-Ia-Roles", roles);
		}
		// These are operation headers, so they win over any default header of the same name added
		// to ApiClient.
		headers.put("Accept", "application/json");
		// This content type makes buildCall write the body as JSON through Gson; a null request
		// sends an empty POST body.
		headers.put("Content-Type", "application/json");
		// No query or form parameters; the single auth name adds the Authorization header only
		// when a key has been set on the client's ApiKeyAuth.
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] { "AuthorizationHeader" });
	}
}
