package ch.miretec.ilp.book.oauth2.lms.api;

import ch.miretec.ilp.book.oauth2.lms.ApiClient;
import ch.miretec.ilp.book.oauth2.lms.ApiException;
import ch.miretec.ilp.book.oauth2.lms.Pair;
import ch.miretec.ilp.book.oauth2.lms.model.GenerateTokenResponse1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Version 1 of the public OAuth2 endpoint: a token for the client credentials.
 */
public class IaoauthPublic1Api {
	private ApiClient apiClient = new ApiClient();

	public void setApiClient(ApiClient apiClient) {
		this.apiClient = apiClient;
	}

	/**
	 * POSTs the OAuth2 form fields grant_type, client_id, client_secret and scope, and reads the JSON
	 * token reply.
	 */
	public GenerateTokenResponse1 generateToken(String grantType, String clientId, String clientSecret, String scope) throws ApiException {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("grant_type", grantType);
		form.put("client_id", clientId);
		form.put("client_secret", clientSecret);
		form.put("scope", scope);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		return apiClient.<GenerateTokenResponse1>execute(apiClient.buildCall("/public/1/generateToken", "POST", new ArrayList<Pair>(), new ArrayList<Pair>(), null, headers, form, new String[] {}), GenerateTokenResponse1.class).getData();
	}
}
