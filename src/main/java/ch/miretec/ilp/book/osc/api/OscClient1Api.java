/*
 * Sends version 1 client operations as POST requests through one ApiClient. Each public method
 * asks the private call helper for an okhttp Call that carries the optional identity headers, JSON
 * Accept and Content-Type, and the named auth scheme. The call is then either run on the calling
 * thread, returning only the decoded body, or handed to executeAsync with a callback. A client set
 * with setApiClient is used by every call built afterwards.
 */
package ch.miretec.ilp.book.osc.api;

import ch.miretec.ilp.book.osc.ApiCallback;
import ch.miretec.ilp.book.osc.ApiClient;
import ch.miretec.ilp.book.osc.ApiException;
import ch.miretec.ilp.book.osc.Pair;
import ch.miretec.ilp.book.osc.model.CouponActivateRequest1;
import ch.miretec.ilp.book.osc.model.CouponActivateResponse1;
import ch.miretec.ilp.book.osc.model.OrderCreateForProductRequest1;
import ch.miretec.ilp.book.osc.model.OrderCreateForProductResponse1;
import ch.miretec.ilp.book.osc.model.OrderSyncForUserRequest1;
import ch.miretec.ilp.book.osc.model.OrderSyncForUserResponse1;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of version 1 of the order and coupon endpoints of osc: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class OscClient1Api {
	/**
	 * Each instance starts with its own default ApiClient; setApiClient replaces it, so several
	 * Api classes can share one configured client.
	 */
	private ApiClient apiClient = new ApiClient();

	public ApiClient getApiClient() {
		return apiClient;
	}

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public OrderSyncForUserResponse1 orderSyncForUser(String xIaCorrelationId, String xIaSubject, String xIaRoles, OrderSyncForUserRequest1 request) throws ApiException {
		// execute yields an ApiResponse; only its data is returned, so the status code and headers
		// are dropped, and an ApiException from the call reaches the caller unchanged.
		return apiClient.<OrderSyncForUserResponse1>execute(call("POST", "/client/1/orderSyncForUser", request, xIaCorrelationId, xIaSubject, xIaRoles), OrderSyncForUserResponse1.class).getData();
	}

	public OrderCreateForProductResponse1 orderCreateForProduct(String xIaCorrelationId, String xIaSubject, String xIaRoles, OrderCreateForProductRequest1 request) throws ApiException {
		return apiClient.<OrderCreateForProductResponse1>execute(call("POST", "/client/1/orderCreateForProduct", request, xIaCorrelationId, xIaSubject, xIaRoles), OrderCreateForProductResponse1.class).getData();
	}

	public Call couponActivateAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, CouponActivateRequest1 request, ApiCallback<CouponActivateResponse1> callback) throws ApiException {
		// The Call is returned after it was handed to executeAsync, so the caller can still cancel
		// it; the result or the error goes to the callback.
		Call call = call("POST", "/client/1/couponActivate", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, CouponActivateResponse1.class, callback);
		return call;
	}

	/** Builds the request: the identity headers that are not null, JSON in and out. */
	private Call call(String method, String path, Object body, String correlationId, String subject, String roles) throws ApiException {
		// A null identity value leaves its header out instead of sending it empty.
		Map<String, String> headers = new HashMap<String, String>();
		if (correlationId != null) {
			headers.put("X-Ia-Correlation-Id", correlationId);
		}
		if (subject != null) {
			headers.put("X-Ia-Subject", subject);
		}
		if (roles != null) {
			headers.put("X-Ia-Roles", roles);
		}
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		// Query and form parameter lists and the form map are always empty: these operations send
		// only the JSON body and headers. "AuthorizationHeader" names the auth scheme the request
		// asks for.
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] { "AuthorizationHeader" });
	}
}
