/*
 * Wraps three POST operations of a wizard session: start, answer submit and end. Each is built by
 * the private call helper and sent through the ApiClient held at the time of the call. Start and
 * answer submit both read the reply as AnswerSubmitResponse1. Start returns the whole ApiResponse,
 * while answer submit returns only its data. End passes no body and no reply type.
 */
package ch.miretec.ilp.book.dit.api;

import ch.miretec.ilp.book.dit.ApiClient;
import ch.miretec.ilp.book.dit.ApiException;
import ch.miretec.ilp.book.dit.ApiResponse;
import ch.miretec.ilp.book.dit.Pair;
import ch.miretec.ilp.book.dit.model.AnswerSubmitRequest1;
import ch.miretec.ilp.book.dit.model.AnswerSubmitResponse1;
import ch.miretec.ilp.book.dit.model.SessionStartRequest1;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of version 1 of the private wizard session endpoints of dit: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class DitPrivate1Api {
	/**
	 * Each instance makes its own default client. Calls made after setApiClient use the
	 * replacement instead.
	 */
	private ApiClient apiClient = new ApiClient();

	public ApiClient getApiClient() {
		return apiClient;
	}

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public ApiResponse<AnswerSubmitResponse1> sessionStartWithHttpInfo(SessionStartRequest1 request, String xIaCorrelationId, String xIaSubject, String xIaRoles) throws ApiException {
		// Unlike answerSubmit, this returns the whole ApiResponse, so the caller also sees the
		// status code and the reply headers.
		return apiClient.execute(call("POST", "/private/1/sessionStart", request, xIaCorrelationId, xIaSubject, xIaRoles), AnswerSubmitResponse1.class);
	}

	public AnswerSubmitResponse1 answerSubmit(AnswerSubmitRequest1 request, String xIaCorrelationId, String xIaSubject, String xIaRoles) throws ApiException {
		return apiClient.<AnswerSubmitResponse1>execute(call("POST", "/private/1/answerSubmit", request, xIaCorrelationId, xIaSubject, xIaRoles), AnswerSubmitResponse1.class).getData();
	}

	public void sessionEnd(String xIaCorrelationId, String xIaSubject, String xIaRoles) throws ApiException {
		// Both the request body and the return type are null here, so no request object is given
		// and no reply type is asked for.
		apiClient.execute(call("POST", "/private/1/sessionEnd", null, xIaCorrelationId, xIaSubject, xIaRoles), null);
	}

	/** Builds the request: the identity headers that are not null, JSON in and out. */
	private Call call(String method, String path, Object body, String correlationId, String subject, String roles) throws ApiException {
		// Each identity header is put only when its argument is not null. Passing null leaves that
		// header out entirely instead of sending it empty.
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
		// Accept and Content-Type are set on every call, whatever identity arguments are given.
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		// New mutable lists and maps are passed because an authentication such as ApiKeyAuth may
		// add a query pair or a header to them. "AuthorizationHeader" names the scheme the client
		// looks up for this request.
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] { "AuthorizationHeader" });
	}
}
