package ch.miretec.ilp.book.osc;

import ch.miretec.ilp.book.osc.auth.ApiKeyAuth;
import ch.miretec.ilp.book.osc.auth.Authentication;

import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends the requests of this package's API classes over one OkHttp client, with the base path,
 * default headers and JSON conversion kept here.
 */
public class ApiClient {
	private String basePath = "http://localhost";
	private final Map<String, String> defaultHeaderMap = new LinkedHashMap<String, String>();
	private final Map<String, Authentication> authentications = new HashMap<String, Authentication>();
	private final OkHttpClient httpClient = new OkHttpClient();
	private final Gson gson = JSON.createGson();

	public ApiClient() {
		// The token goes raw (no prefix) into the Authorization header.
		authentications.put("AuthorizationHeader", new ApiKeyAuth("header", "Authorization"));
	}

	public ApiClient setBasePath(String basePath) {
		this.basePath = basePath;
		return this;
	}

	public OkHttpClient getHttpClient() {
		return httpClient;
	}

	public Authentication getAuthentication(String authName) {
		return authentications.get(authName);
	}

	/**
	 * Sent with every request; a header of the same name given by the operation wins. Adding a key
	 * again replaces its value.
	 */
	public ApiClient addDefaultHeader(String key, String value) {
		defaultHeaderMap.put(key, value);
		return this;
	}

	/** @param readTimeout in milliseconds */
	public ApiClient setReadTimeout(int readTimeout) {
		httpClient.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
		return this;
	}

	/** @param connectTimeout in milliseconds */
	public ApiClient setConnectTimeout(int connectTimeout) {
		httpClient.setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
		return this;
	}

	public String parameterToString(Object param) {
		return param == null ? "" : String.valueOf(param);
	}

	/**
	 * Builds the request: base path plus path and query, the operation's headers over the default
	 * headers, and the body as JSON (form fields for a form content type); GET sends no body.
	 */
	public Call buildCall(String path, String method, List<Pair> queryParams, List<Pair> collectionQueryParams, Object body, Map<String, String> headerParams, Map<String, Object> formParams, String[] authNames) throws ApiException {
		for (String authName : authNames) {
			Authentication auth = authentications.get(authName);
			if (auth == null) {
				throw new ApiException("Authentication undefined: " + authName);
			}
			auth.applyToParams(queryParams, headerParams);
		}
		StringBuilder url = new StringBuilder(basePath).append(path);
		String separator = path.contains("?") ? "&" : "?";
		for (List<Pair> params : Arrays.asList(queryParams, collectionQueryParams)) {
			for (Pair param : params) {
				if (param.getValue() != null) {
					url.append(separator).append(escapeString(param.getName())).append('=').append(escapeString(param.getValue()));
					separator = "&";
				}
			}
		}
		Request.Builder builder = new Request.Builder().url(url.toString());
		for (Map.Entry<String, String> header : headerParams.entrySet()) {
			builder.header(header.getKey(), parameterToString(header.getValue()));
		}
		for (Map.Entry<String, String> header : defaultHeaderMap.entrySet()) {
			if (!headerParams.containsKey(header.getKey())) {
				builder.header(header.getKey(), parameterToString(header.getValue()));
			}
		}
		String contentType = headerParams.get("Content-Type");
		if (contentType == null) {
			contentType = "application/json";
		}
		RequestBody reqBody = null;
		if ("application/x-www-form-urlencoded".equals(contentType) && formParams != null && !formParams.isEmpty() && !"GET".equals(method)) {
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			for (Map.Entry<String, Object> param : formParams.entrySet()) {
				formBuilder.add(param.getKey(), parameterToString(param.getValue()));
			}
			reqBody = formBuilder.build();
		}
		if (reqBody == null && !"GET".equals(method)) {
			reqBody = RequestBody.create(MediaType.parse(contentType), body == null ? "" : gson.toJson(body));
		}
		return httpClient.newCall(builder.method(method, reqBody).build());
	}

	private String escapeString(String str) {
		try {
			return URLEncoder.encode(str, "utf8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	/** Sends the call and reads the reply into returnType (null for no body). */
	public <T> ApiResponse<T> execute(Call call, Type returnType) throws ApiException {
		try {
			Response response = call.execute();
			T data = handleResponse(response, returnType);
			return new ApiResponse<T>(response.code(), response.headers().toMultimap(), data);
		} catch (IOException e) {
			throw new ApiException(e.getMessage(), e, 0, null);
		}
	}

	/** Enqueues the call; the callback gets the reply read into returnType, or the failure. */
	public <T> void executeAsync(Call call, final Type returnType, final ApiCallback<T> callback) {
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				callback.onFailure(new ApiException(e.getMessage(), e, 0, null), 0, null);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				T result;
				try {
					result = handleResponse(response, returnType);
				} catch (ApiException e) {
					callback.onFailure(e, response.code(), response.headers().toMultimap());
					return;
				}
				callback.onSuccess(result, response.code(), response.headers().toMultimap());
			}
		});
	}

	/** A 2xx reply gives its body read as JSON into returnType; any other status throws ApiException. */
	private <T> T handleResponse(Response response, Type returnType) throws ApiException {
		String respBody;
		try {
			respBody = response.body().string();
		} catch (IOException e) {
			throw new ApiException(response.message(), e, response.code(), response.headers().toMultimap());
		}
		if (!response.isSuccessful()) {
			throw new ApiException(response.message(), response.code(), response.headers().toMultimap(), respBody);
		}
		if (returnType == null || respBody.isEmpty()) {
			return null;
		}
		try {
			return gson.fromJson(respBody, returnType);
		} catch (RuntimeException e) {
			throw new ApiException(e.getMessage(), e, response.code(), response.headers().toMultimap());
		}
	}
}
