package ch.miretec.ilp.book.dit.auth;

import ch.miretec.ilp.book.dit.Pair;

import java.util.List;
import java.util.Map;

/**
 * Sends an API key in a header or a query parameter; a null key sends nothing.
 */
public class ApiKeyAuth implements Authentication {
	private final String location;
	private final String paramName;
	private String apiKey;

	/** @param location "header" or "query" */
	public ApiKeyAuth(String location, String paramName) {
		this.location = location;
		this.paramName = paramName;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public void applyToParams(List<Pair> queryParams, Map<String, String> headerParams) {
		if (apiKey == null) {
			return;
		}
		if ("query".equals(location)) {
			queryParams.add(new Pair(paramName, apiKey));
		} else if ("header".equals(location)) {
			headerParams.put(paramName, apiKey);
		}
	}
}
