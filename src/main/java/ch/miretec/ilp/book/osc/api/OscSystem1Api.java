package ch.miretec.ilp.book.osc.api;

import ch.miretec.ilp.book.osc.ApiCallback;
import ch.miretec.ilp.book.osc.ApiClient;
import ch.miretec.ilp.book.osc.ApiException;
import ch.miretec.ilp.book.osc.Pair;
import ch.miretec.ilp.book.osc.model.OrderSystemRegisterRequest1;
import ch.miretec.ilp.book.osc.model.OrderSystemRegisterResponse1;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of version 1 of the order system endpoints of osc: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class OscSystem1Api {
	private ApiClient apiClient = new ApiClient();

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public Call orderSystemRegisterAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, OrderSystemRegisterRequest1 request, ApiCallback<OrderSystemRegisterResponse1> callback) throws ApiException {
		Call call = call("POST", "/system/1/orderSystemRegister", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, OrderSystemRegisterResponse1.class, callback);
		return call;
	}

	/** Builds the request: the identity headers that are not null, JSON in and out. */
	private Call call(String method, String path, Object body, String correlationId, String subject, String roles) throws ApiException {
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
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] { "AuthorizationHeader" });
	}
}
