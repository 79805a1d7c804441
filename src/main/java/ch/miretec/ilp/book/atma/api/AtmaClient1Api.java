/*
 * Posts each request model as JSON to its fixed path and returns the reply read into the matching
 * response model. Every operation goes through call, which fills the identity headers, JSON Accept
 * and Content-Type and the AuthorizationHeader credential, then through ApiClient.execute. An
 * error status or transport failure surfaces as ApiException, and an empty reply body gives null.
 */
package ch.miretec.ilp.book.atma.api;

import ch.miretec.ilp.book.atma.ApiClient;
import ch.miretec.ilp.book.atma.ApiException;
import ch.miretec.ilp.book.atma.Pair;
import ch.miretec.ilp.book.atma.model.FileAccessBasicRequest1;
import ch.miretec.ilp.book.atma.model.FileAccessBasicResponse1;
import ch.miretec.ilp.book.atma.model.FileAccessRequest1;
import ch.miretec.ilp.book.atma.model.FileAccessResponse1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeDeleteRequest1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeDeleteResponse1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeSaveRequest1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeSaveResponse1;
import ch.miretec.ilp.book.atma.model.FileExchangeAccessRequest1;
import ch.miretec.ilp.book.atma.model.FileExchangeAccessResponse1;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of version 1 of the file access and file exchange endpoints of atma: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class AtmaClient1Api {
	/**
	 * Each instance starts with its own new ApiClient, not the one held by Configuration, so
	 * unless setApiClient is used, base path and key are those of a fresh client.
	 */
	private ApiClient apiClient = new ApiClient();

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public FileAccessResponse1 fileAccess(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileAccessRequest1 request) throws ApiException {
		// A null request is sent as an empty body, since buildCall skips the body only for GET.
		return apiClient.<FileAccessResponse1>execute(call("POST", "/v1/file/access", request, xIaCorrelationId, xIaSubject, xIaRoles), FileAccessResponse1.class).getData();
	}

	/**
	 * Sends only the correlation id; the subject and roles headers are left out.
	 */
	public FileAccessBasicResponse1 fileAccessBasic(String xIaCorrelationId, FileAccessBasicRequest1 request) throws ApiException {
		return apiClient.<FileAccessBasicResponse1>execute(call("POST", "/v1/file/accessBasic", request, xIaCorrelationId, null, null), FileAccessBasicResponse1.class).getData();
	}

	public FileConfigExchangeSaveResponse1 fileConfigExchangeSave(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeSaveRequest1 request) throws ApiException {
		return apiClient.<FileConfigExchangeSaveResponse1>execute(call("POST", "/v1/fileConfigExchange/save", request, xIaCorrelationId, xIaSubject, xIaRoles), FileConfigExchangeSaveResponse1.class).getData();
	}

	public FileConfigExchangeDeleteResponse1 fileConfigExchangeDelete(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeDeleteRequest1 request) throws ApiException {
		return apiClient.<FileConfigExchangeDeleteResponse1>execute(call("POST", "/v1/fileConfigExchange/delete", request, xIaCorrelationId, xIaSubject, xIaRoles), FileConfigExchangeDeleteResponse1.class).getData();
	}

	public FileExchangeAccessResponse1 fileExchangeAccess(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileExchangeAccessRequest1 request) throws ApiException {
		return apiClient.<FileExchangeAccessResponse1>execute(call("POST", "/v1/fileExchange/access", request, xIaCorrelationId, xIaSubject, xIaRoles), FileExchangeAccessResponse1.class).getData();
	}

	/** Builds the request: the identity headers that are not null, JSON in and out. */
	private Call call(String method, String path, Object body, String correlationId, String subject, String roles) throws ApiException {
		// A new map per call; buildCall also puts the Authorization header into it when a key is
		// set.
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
		// Content-Type is set explicitly so buildCall takes its JSON path and not the form
		// branches.
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		// No query parameters, form fields or progress listener; "AuthorizationHeader" must match
		// the name registered by ApiClient's constructor, or buildCall throws.
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] { "AuthorizationHeader" }, null);
	}
}
