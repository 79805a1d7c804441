/*
 * Wraps the aua user endpoints in typed methods, each of which builds its request through the
 * private call helper and ApiClient.buildCall with the "AuthorizationHeader" scheme. Blocking
 * methods run ApiClient.execute and return the reply body read into their response type. The Async
 * ones enqueue the call and return that Call. Every path is a POST with a JSON body except the
 * Cognito token request, a GET with no body. Failures are thrown as ApiException or passed to the
 * callback's onFailure.
 */
package ch.miretec.ilp.book.aua.api;

import ch.miretec.ilp.book.aua.ApiCallback;
import ch.miretec.ilp.book.aua.ApiClient;
import ch.miretec.ilp.book.aua.ApiException;
import ch.miretec.ilp.book.aua.Pair;
import ch.miretec.ilp.book.aua.model.AWSCognitoTokenResponse;
import ch.miretec.ilp.book.aua.model.UserDTO;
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

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Operations of the user and account endpoints of aua: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class AuaClientApi {
	/**
	 * Starts as a default ApiClient with that class's default base path and no API key set, so
	 * requests carry no Authorization header until this is replaced or configured.
	 */
	private ApiClient apiClient = new ApiClient();

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	/**
	 * Sends the list as a JSON array; execute throws ApiException on a status outside 2xx, and
	 * getData is null when the reply body is empty.
	 */
	public UserGetResponse getUsers(String xIaCorrelationId, String xIaSubject, String xIaRoles, List<UserGetRequest> request) throws ApiException {
		return apiClient.<UserGetResponse>execute(call("POST", "/client/getUsers", request, xIaCorrelationId, xIaSubject, xIaRoles), UserGetResponse.class).getData();
	}

	/**
	 * The Call is already enqueued when returned; the result reaches the callback on OkHttp's
	 * worker thread.
	 */
	public Call getUsersAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, List<UserGetRequest> request, ApiCallback<UserGetResponse> callback) throws ApiException {
		Call call = call("POST", "/client/getUsers", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, UserGetResponse.class, callback);
		return call;
	}

	/**
	 * Follows the flow of getUsersAsync with UserDTO entries; a reply that cannot be read as
	 * UserSetResponse reaches onFailure with its status code.
	 */
	public Call setUsersAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, List<UserDTO> request, ApiCallback<UserSetResponse> callback) throws ApiException {
		Call call = call("POST", "/client/setUsers", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, UserSetResponse.class, callback);
		return call;
	}

	/**
	 * The body is a single UserSetPropertyRequest, not a list.
	 */
	public Call setPropertiesAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, UserSetPropertyRequest request, ApiCallback<UserSetPropertiesResponse> callback) throws ApiException {
		Call call = call("POST", "/client/setProperties", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, UserSetPropertiesResponse.class, callback);
		return call;
	}

	/**
	 * Blocking counterpart of getPropertiesForUserAsync; both post one UserGetRequest to the same
	 * path.
	 */
	public UserGetPropertiesResponse getPropertiesForUser(String xIaCorrelationId, String xIaSubject, String xIaRoles, UserGetRequest request) throws ApiException {
		return apiClient.<UserGetPropertiesResponse>execute(call("POST", "/client/getPropertiesForUser", request, xIaCorrelationId, xIaSubject, xIaRoles), UserGetPropertiesResponse.class).getData();
	}

	public Call getPropertiesForUserAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, UserGetRequest request, ApiCallback<UserGetPropertiesResponse> callback) throws ApiException {
		Call call = call("POST", "/client/getPropertiesForUser", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, UserGetPropertiesResponse.class, callback);
		return call;
	}

	/**
	 * Sends the same body as getPropertiesForUser but reads the reply as
	 * UserGetIdentitiesResponse.
	 */
	public UserGetIdentitiesResponse getIdentitiesForUser(String xIaCorrelationId, String xIaSubject, String xIaRoles, UserGetRequest request) throws ApiException {
		return apiClient.<UserGetIdentitiesResponse>execute(call("POST", "/client/getIdentitiesForUser", request, xIaCorrelationId, xIaSubject, xIaRoles), UserGetIdentitiesResponse.class).getData();
	}

	public UserRefreshIdentitiesResponse refreshIdentitiesForUser(String xIaCorrelationId, String xIaSubject, String xIaRoles, UserGetRequest request) throws ApiException {
		return apiClient.<UserRefreshIdentitiesResponse>execute(call("POST", "/client/refreshIdentitiesForUser", request, xIaCorrelationId, xIaSubject, xIaRoles), UserRefreshIdentitiesResponse.class).getData();
	}

	public UserLinkResponse linkIDs(String xIaCorrelationId, String xIaSubject, String xIaRoles, UserLinkRequest request) throws ApiException {
		return apiClient.<UserLinkResponse>execute(call("POST", "/client/linkIDs", request, xIaCorrelationId, xIaSubject, xIaRoles), UserLinkResponse.class).getData();
	}

	/**
	 * The only GET here: the body is null, and buildCall attaches no request body for GET even
	 * though a Content-Type header is still set.
	 */
	public Call getAwsCognitoIdentityTokenAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, ApiCallback<AWSCognitoTokenResponse> callback) throws ApiException {
		Call call = call("GET", "/client/getAwsCognitoIdentityToken", null, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, AWSCognitoTokenResponse.class, callback);
		return call;
	}

	public Call startCloudMigrationAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, UserGetRequest request, ApiCallback<UserSetGlobalResponse> callback) throws ApiException {
		Call call = call("POST", "/client/startCloudMigration", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, UserSetGlobalResponse.class, callback);
		return call;
	}

	/** Builds the request: the identity headers that are not null, JSON in and out. */
	private Call call(String method, String path, Object body, String correlationId, String subject, String roles) throws ApiException {
		// A new map per call, since buildCall has the auth scheme put the Authorization header
		// into this same map.
		Map<String, String> headers = new HashMap<String, String>();
		// A null identity value leaves its header out rather than sending it empty.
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
		// buildCall also takes the body's media type from this header and would fall back to
		// "application/json" without it.
		headers.put("Content-Type", "application/json");
		// The empty query lists mean no query string is appended to the path.
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] { "AuthorizationHeader" });
	}
}
