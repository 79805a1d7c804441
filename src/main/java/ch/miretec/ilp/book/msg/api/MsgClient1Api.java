/*
 * Each synchronous operation builds a POST through the private call helper, using its fixed path
 * and the three optional identity headers. It runs that request through the apiClient's execute
 * with the reply class and returns only getData. sendMessageAsync builds the same call, passes it
 * to executeAsync and returns it. All operations share the one apiClient field.
 */
package ch.miretec.ilp.book.msg.api;

import ch.miretec.ilp.book.msg.ApiCallback;
import ch.miretec.ilp.book.msg.ApiClient;
import ch.miretec.ilp.book.msg.ApiException;
import ch.miretec.ilp.book.msg.Pair;
import ch.miretec.ilp.book.msg.model.DestinationCreateRequest1;
import ch.miretec.ilp.book.msg.model.DestinationCreateResponse1;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverRequest1;
import ch.miretec.ilp.book.msg.model.DestinationDiscoverResponse1;
import ch.miretec.ilp.book.msg.model.DestinationJoinRequest1;
import ch.miretec.ilp.book.msg.model.DestinationJoinResponse1;
import ch.miretec.ilp.book.msg.model.DestinationMembersRequest1;
import ch.miretec.ilp.book.msg.model.DestinationMembersResponse1;
import ch.miretec.ilp.book.msg.model.MessageAckRequest1;
import ch.miretec.ilp.book.msg.model.MessageAckResponse1;
import ch.miretec.ilp.book.msg.model.MessageCreateRequest1;
import ch.miretec.ilp.book.msg.model.MessageCreateResponse1;
import ch.miretec.ilp.book.msg.model.MessageReadRequest1;
import ch.miretec.ilp.book.msg.model.MessageReadResponse1;

import com.squareup.okhttp.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of version 1 of the messaging endpoints of msg: each sends its request as JSON
 * (or no body) to a path under the base path and reads the JSON reply.
 */
public class MsgClient1Api {
	/**
	 * Each instance starts with its own ApiClient. setApiClient changes the client for calls built
	 * afterwards, not for a Call that already exists.
	 */
	private ApiClient apiClient = new ApiClient();

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	public MessageCreateResponse1 sendMessage(String xIaCorrelationId, String xIaSubject, String xIaRoles, MessageCreateRequest1 request) throws ApiException {
		// Only getData of the execute result is returned. Any ApiException from building or
		// sending the call propagates to the caller.
		return apiClient.<MessageCreateResponse1>execute(call("POST", "/client/1/sendMessage", request, xIaCorrelationId, xIaSubject, xIaRoles), MessageCreateResponse1.class).getData();
	}

	public Call sendMessageAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, MessageCreateRequest1 request, ApiCallback<MessageCreateResponse1> callback) throws ApiException {
		// Building can throw ApiException here, before executeAsync runs.
		Call call = call("POST", "/client/1/sendMessage", request, xIaCorrelationId, xIaSubject, xIaRoles);
		apiClient.executeAsync(call, MessageCreateResponse1.class, callback);
		// The Call returned is the one handed to executeAsync, so the caller can cancel it through
		// OkHttp.
		return call;
	}

	/**
	 * Follows the same pattern as sendMessage with its own path and reply type. Every operation
	 * here uses POST, including the ones that only read.
	 */
	public MessageReadResponse1 getMessages(String xIaCorrelationId, String xIaSubject, String xIaRoles, MessageReadRequest1 request) throws ApiException {
		return apiClient.<MessageReadResponse1>execute(call("POST", "/client/1/getMessages", request, xIaCorrelationId, xIaSubject, xIaRoles), MessageReadResponse1.class).getData();
	}

	public MessageAckResponse1 ackMessage(String xIaCorrelationId, String xIaSubject, String xIaRoles, MessageAckRequest1 request) throws ApiException {
		return apiClient.<MessageAckResponse1>execute(call("POST", "/client/1/ackMessage", request, xIaCorrelationId, xIaSubject, xIaRoles), MessageAckResponse1.class).getData();
	}

	public DestinationCreateResponse1 createDestination(String xIaCorrelationId, String xIaSubject, String xIaRoles, DestinationCreateRequest1 request) throws ApiException {
		return apiClient.<DestinationCreateResponse1>execute(call("POST", "/client/1/createDestination", request, xIaCorrelationId, xIaSubject, xIaRoles), DestinationCreateResponse1.class).getData();
	}

	public DestinationJoinResponse1 joinDestination(String xIaCorrelationId, String xIaSubject, String xIaRoles, DestinationJoinRequest1 request) throws ApiException {
		return apiClient.<DestinationJoinResponse1>execute(call("POST", "/client/1/joinDestination", request, xIaCorrelationId, xIaSubject, xIaRoles), DestinationJoinResponse1.class).getData();
	}

	public DestinationDiscoverResponse1 discoverDestination(String xIaCorrelationId, String xIaSubject, String xIaRoles, DestinationDiscoverRequest1 request) throws ApiException {
		return apiClient.<DestinationDiscoverResponse1>execute(call("POST", "/client/1/discoverDestination", request, xIaCorrelationId, xIaSubject, xIaRoles), DestinationDiscoverResponse1.class).getData();
	}

	public DestinationMembersResponse1 getDestinationMembers(String xIaCorrelationId, String xIaSubject, String xIaRoles, DestinationMembersRequest1 request) throws ApiException {
		return apiClient.<DestinationMembersResponse1>execute(call("POST", "/client/1/getDestinationMembers", request, xIaCorrelationId, xIaSubject, xIaRoles), DestinationMembersResponse1.class).getData();
	}

	/** Builds the request: the identity headers that are not null, JSON in and out. */
	private Call call(String method, String path, Object body, String correlationId, String subject, String roles) throws ApiException {
		// A new map for each request keeps one call's identity headers out of the next call.
		Map<String, String> headers = new HashMap<String, String>();
		// A null identity value leaves its header out entirely; it is not sent as an empty header.
		if (correlationId != null) {
			headers.put("X-Ia-Correlation-Id", correlationId);
		}
		if (subject != null) {
			headers.put("X-Ia-Subject", subject);
		}
		if (roles != null) {
			headers.put("X-Ia-Roles", roles);
		}
		// Accept and Content-Type are set the same way for every operation; only the body object
		// differs between them.
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");
		// The query, collection-query and form lists are new and empty for each call. Every
		// operation passes the auth name AuthorizationHeader.
		return apiClient.buildCall(path, method, new ArrayList<Pair>(), new ArrayList<Pair>(), body, headers, new HashMap<String, Object>(), new String[] { "AuthorizationHeader" });
	}
}
