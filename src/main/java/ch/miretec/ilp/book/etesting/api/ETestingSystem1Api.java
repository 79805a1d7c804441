package ch.miretec.ilp.book.etesting.api;

import ch.miretec.ilp.book.etesting.ApiClient;
import ch.miretec.ilp.book.etesting.ApiException;
import ch.miretec.ilp.book.etesting.Pair;
import ch.miretec.ilp.book.etesting.model.ETestingAuthorizationRequest1;
import ch.miretec.ilp.book.etesting.model.ETestingAuthorizationResponse1;
import ch.miretec.ilp.book.etesting.model.ETestingRatingRequest1;
import ch.miretec.ilp.book.etesting.model.ETestingRatingResponse1;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of version 1 of the e-testing system endpoints: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class ETestingSystem1Api {
	private ApiClient apiClient = new ApiClient();

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public ETestingAuthorizationResponse1 etestingAuthorization(ETestingAuthorizationRequest1 request) throws ApiException {
		return apiClient.<ETestingAuthorizationResponse1>execute(call("POST", "/system/1/etestingAuthorization", request, null, null, null), ETestingAuthorizationResponse1.class).getData();
	}

	public ETestingRatingResponse1 etestingRating(ETestingRatingRequest1 request) throws ApiException {
		return apiClient.<ETestingRatingResponse1>execute(call("POST", "/system/1/etestingRating", request, null, null, null), ETestingRatingResponse1.class).getData();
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
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] {});
	}
}
