package ch.miretec.ilp.book.aua.api;

import ch.miretec.ilp.book.aua.ApiClient;
import ch.miretec.ilp.book.aua.ApiException;
import ch.miretec.ilp.book.aua.Pair;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of the reachability test of aua: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class DefaultApi {
	private ApiClient apiClient = new ApiClient();

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public void pingGet() throws ApiException {
		apiClient.execute(call("GET", "/ping", null, null, null, null), null);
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
