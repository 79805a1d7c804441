/*
 * Wraps the version-one client endpoints under /client/1/. Each public method posts its request
 * object as the body to a fixed path and returns only the reply body read into that operation's
 * reply class, so the status code and headers from ApiResponse never reach the caller. Every
 * method goes through the private call helper, which builds the header map and hands it to the
 * ApiClient field. That field starts as a fresh ApiClient and is read again on each operation, so
 * setApiClient affects only calls made after it. Each method passes on the ApiException that
 * building or executing the call can raise.
 */
package ch.miretec.ilp.book.gres.api;

import ch.miretec.ilp.book.gres.ApiClient;
import ch.miretec.ilp.book.gres.ApiException;
import ch.miretec.ilp.book.gres.Pair;
import ch.miretec.ilp.book.gres.model.GroupsAcceptMembershipsRequest1;
import ch.miretec.ilp.book.gres.model.GroupsCreateNewRequest1;
import ch.miretec.ilp.book.gres.model.GroupsDeleteRequest1;
import ch.miretec.ilp.book.gres.model.GroupsGetUpdatedRequest1;
import ch.miretec.ilp.book.gres.model.GroupsInspectRequest1;
import ch.miretec.ilp.book.gres.model.GroupsJoinRequest1;
import ch.miretec.ilp.book.gres.model.GroupsResponseMany1;
import ch.miretec.ilp.book.gres.model.GroupsResponseOne1;
import ch.miretec.ilp.book.gres.model.GroupsRevokeMembershipsRequest1;
import ch.miretec.ilp.book.gres.model.ServiceMigrateGroupsRequest1;
import ch.miretec.ilp.book.gres.model.ServiceResponseMany1;
import ch.miretec.ilp.book.gres.model.TransactionsCreateNewRequest1;
import ch.miretec.ilp.book.gres.model.TransactionsGetAfterIndexRequest1;
import ch.miretec.ilp.book.gres.model.TransactionsResponseMany1;
import ch.miretec.ilp.book.gres.model.UsersResponseOne1;
import ch.miretec.ilp.book.gres.model.UsersUpdateRequest1;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of version 1 of the group and sharing endpoints of gres: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class GresClient1Api {
	/**
	 * Shared by every operation and read again on each call, so replacing it never changes a call
	 * already built.
	 */
	private ApiClient apiClient = new ApiClient();

	/**
	 * A null client makes the next operation throw NullPointerException when call() invokes
	 * buildCall on it.
	 */
	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	/**
	 * The three identity strings become headers only when they are not null, and the parsed body
	 * is all that is returned.
	 */
	public UsersResponseOne1 usersUpdate(String xIaCorrelationId, String xIaSubject, String xIaRoles, UsersUpdateRequest1 request) throws ApiException {
		return apiClient.<UsersResponseOne1>execute(call("POST", "/client/1/usersUpdate", request, xIaCorrelationId, xIaSubject, xIaRoles), UsersResponseOne1.class).getData();
	}

	/**
	 * The reply is read as ServiceResponseMany1, the only operation here with that reply type.
	 */
	public ServiceResponseMany1 serviceMigrateGroups(String xIaCorrelationId, String xIaSubject, String xIaRoles, ServiceMigrateGroupsRequest1 request) throws ApiException {
		return apiClient.<ServiceResponseMany1>execute(call("POST", "/client/1/serviceMigrateGroups", request, xIaCorrelationId, xIaSubject, xIaRoles), ServiceResponseMany1.class).getData();
	}

	/**
	 * Looks a group up by the invite code in the request and reads a single-group reply.
	 */
	public GroupsResponseOne1 groupsInspect(String xIaCorrelationId, String xIaSubject, String xIaRoles, GroupsInspectRequest1 request) throws ApiException {
		return apiClient.<GroupsResponseOne1>execute(call("POST", "/client/1/groupsInspect", request, xIaCorrelationId, xIaSubject, xIaRoles), GroupsResponseOne1.class).getData();
	}

	/**
	 * Creates one group from a name and its required courses, and reads a single-group reply.
	 */
	public GroupsResponseOne1 groupsCreateNew(String xIaCorrelationId, String xIaSubject, String xIaRoles, GroupsCreateNewRequest1 request) throws ApiException {
		return apiClient.<GroupsResponseOne1>execute(call("POST", "/client/1/groupsCreateNew", request, xIaCorrelationId, xIaSubject, xIaRoles), GroupsResponseOne1.class).getData();
	}

	/**
	 * Uses the same invite-code request shape as groupsInspect, but is posted to the join path.
	 */
	public GroupsResponseOne1 groupsJoin(String xIaCorrelationId, String xIaSubject, String xIaRoles, GroupsJoinRequest1 request) throws ApiException {
		return apiClient.<GroupsResponseOne1>execute(call("POST", "/client/1/groupsJoin", request, xIaCorrelationId, xIaSubject, xIaRoles), GroupsResponseOne1.class).getData();
	}

	/**
	 * Accepts the request's subjects into one group and returns that group as a single-group
	 * reply.
	 */
	public GroupsResponseOne1 groupsAcceptMemberships(String xIaCorrelationId, String xIaSubject, String xIaRoles, GroupsAcceptMembershipsRequest1 request) throws ApiException {
		return apiClient.<GroupsResponseOne1>execute(call("POST", "/client/1/groupsAcceptMemberships", request, xIaCorrelationId, xIaSubject, xIaRoles), GroupsResponseOne1.class).getData();
	}

	public GroupsResponseOne1 groupsRevokeMemberships(String xIaCorrelationId, String xIaSubject, String xIaRoles, GroupsRevokeMembershipsRequest1 request) throws ApiException {
		return apiClient.<GroupsResponseOne1>execute(call("POST", "/client/1/groupsRevokeMemberships", request, xIaCorrelationId, xIaSubject, xIaRoles), GroupsResponseOne1.class).getData();
	}

	/**
	 * Returns GroupsResponseMany1, since the request can carry several group ids.
	 */
	public GroupsResponseMany1 groupsDelete(String xIaCorrelationId, String xIaSubject, String xIaRoles, GroupsDeleteRequest1 request) throws ApiException {
		return apiClient.<GroupsResponseMany1>execute(call("POST", "/client/1/groupsDelete", request, xIaCorrelationId, xIaSubject, xIaRoles), GroupsResponseMany1.class).getData();
	}

	/**
	 * The request carries only the last synchronisation time, sent as the string the caller gives.
	 */
	public GroupsResponseMany1 groupsGetUpdated(String xIaCorrelationId, String xIaSubject, String xIaRoles, GroupsGetUpdatedRequest1 request) throws ApiException {
		return apiClient.<GroupsResponseMany1>execute(call("POST", "/client/1/groupsGetUpdated", request, xIaCorrelationId, xIaSubject, xIaRoles), GroupsResponseMany1.class).getData();
	}

	/**
	 * Creates transactions in one batch and reads a reply that pairs an overall result with one
	 * result per transaction.
	 */
	public TransactionsResponseMany1 transactionsCreateNew(String xIaCorrelationId, String xIaSubject, String xIaRoles, TransactionsCreateNewRequest1 request) throws ApiException {
		return apiClient.<TransactionsResponseMany1>execute(call("POST", "/client/1/transactionsCreateNew", request, xIaCorrelationId, xIaSubject, xIaRoles), TransactionsResponseMany1.class).getData();
	}

	/**
	 * Fetches the transactions after the given index and reads the same reply type as
	 * transactionsCreateNew.
	 */
	public TransactionsResponseMany1 transactionsGetAfterIndex(String xIaCorrelationId, String xIaSubject, String xIaRoles, TransactionsGetAfterIndexRequest1 request) throws ApiException {
		return apiClient.<TransactionsResponseMany1>execute(call("POST", "/client/1/transactionsGetAfterIndex", request, xIaCorrelationId, xIaSubject, xIaRoles), TransactionsResponseMany1.class).getData();
	}

	/** Builds the request: the identity headers that are not null, JSON in and out. */
	private Call call(String method, String path, Object body, String correlationId, String subject, String roles) throws ApiException {
		// Built fresh on each call, so the identity headers of one operation never carry over to
		// the next.
		Map<String, String> headers = new HashMap<String, String>();
		// A null value leaves its header out rather than sending it empty. For example,
		// correlationId "c1" with subject and roles null gives a map of three entries:
		// X-Ia-Correlation-Id, Accept and Content-Type.
		if (correlationId != null) {
			headers.put("X-Ia-Correlation-Id", correlationId);
		}
		if (subject != null) {
			headers.put("X-Ia-Subject", subject);
		}
		if (roles != null) {
			headers.put("X-Ia-Roles", roles);
		}
		// Set after the identity headers and unconditionally, so every request asks for and
		// declares JSON.
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		// No query or form parameters are used, so empty lists and an empty map are passed rather
		// than null, and the auth name AuthorizationHeader is handed to the client for it to
		// apply.
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] { "AuthorizationHeader" });
	}
}
