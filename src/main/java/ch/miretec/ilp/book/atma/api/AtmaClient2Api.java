/*
 * Wraps five POST endpoints under /v2 of a remote HTTP service as Java methods built on one
 * ApiClient. Each operation follows the same path. The blocking method unwraps the data from its
 * WithHttpInfo variant. That variant and the Async variant both go through a private validator,
 * which rejects null required arguments with ApiException and then delegates to the public *Call
 * builder. The builder assembles identity headers, JSON Accept and Content-Type, an optional
 * response-progress interceptor and the auth name, and asks ApiClient for an OkHttp Call, which is
 * executed synchronously or handed to ApiClient.executeAsync with a Gson TypeToken of the response
 * model. The only shared state is the ApiClient field, whose HTTP client's network interceptor
 * list is changed briefly while a progress-tracking call is built.
 */
package ch.miretec.ilp.book.atma.api;

import ch.miretec.ilp.book.atma.ApiCallback;
import ch.miretec.ilp.book.atma.ApiClient;
import ch.miretec.ilp.book.atma.ApiException;
import ch.miretec.ilp.book.atma.ApiResponse;
import ch.miretec.ilp.book.atma.Configuration;
import ch.miretec.ilp.book.atma.Pair;
import ch.miretec.ilp.book.atma.ProgressRequestBody;
import ch.miretec.ilp.book.atma.ProgressResponseBody;
import ch.miretec.ilp.book.atma.model.FileAccessBasicRequest2;
import ch.miretec.ilp.book.atma.model.FileAccessBasicResponse2;
import ch.miretec.ilp.book.atma.model.FileAccessRequest2;
import ch.miretec.ilp.book.atma.model.FileAccessResponse2;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeDeleteRequest2;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeDeleteResponse2;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeSaveRequest2;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeSaveResponse2;
import ch.miretec.ilp.book.atma.model.FileExchangeAccessRequest2;
import ch.miretec.ilp.book.atma.model.FileExchangeAccessResponse2;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps no per-request state beyond the client reference. For each operation the caller picks the
 * blocking method, the WithHttpInfo method (which returns the ApiResponse wrapper instead of only
 * its data), the Async method, or the raw *Call builder, which skips the null checks.
 */
public class AtmaClient2Api {
  /**
   * Every operation reads this field when it runs rather than capturing it at construction, so a
   * setApiClient call affects operations started afterwards.
   */
  private ApiClient apiClient;

  /**
   * Delegates with the client from Configuration.getDefaultApiClient(), so instances created this
   * way share that client, its settings and its HTTP client's interceptor list.
   */
  public AtmaClient2Api() {
    this(Configuration.getDefaultApiClient());
  }

  /**
   * The client is stored as given. A null one is not rejected here and only fails, as a
   * NullPointerException, once an operation that passes validation first touches the client.
   */
  public AtmaClient2Api(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  public ApiClient getApiClient() {
    return apiClient;
  }

  /**
   * Operations started after this build and execute through the new client; Call objects already
   * returned are separate objects and are not changed by the swap.
   */
  public void setApiClient(ApiClient apiClient) {
    this.apiClient = apiClient;
  }

  /**
   * Builds, but does not execute, the POST to /v2/file/access. Being public and unvalidated, it
   * leaves null header arguments out of the request instead of raising ApiException; callers
   * wanting the required-parameter checks use fileAccess, fileAccessWithHttpInfo or
   * fileAccessAsync. A non-null progressListener is attached to the response body, while
   * uploadListener is passed to buildCall unchanged.
   */
  public Call fileAccessCall(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileAccessRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    // The request model goes to ApiClient.buildCall as the body object, together with the JSON
    // content type chosen below.
    Object localVarPostBody = request;
    
    String localVarPath = "/v2/file/access";

    // The endpoint takes no query parameters, so both lists stay empty; they are still passed
    // because buildCall takes them positionally.
    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    List<Pair> collectionQueryParams = new ArrayList<Pair>();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();

    // Each identity header is added only when its argument is non-null, after conversion by
    // parameterToString. For example, correlation id "c-1", subject null and roles "admin" give
    // X-Ia-Correlation-Id and X-Ia-Roles entries and no X-Ia-Subject entry.
    if (xIaCorrelationId != null)
      localVarHeaderParams.put("X-Ia-Correlation-Id", apiClient.parameterToString(xIaCorrelationId));
    if (xIaSubject != null)
      localVarHeaderParams.put("X-Ia-Subject", apiClient.parameterToString(xIaSubject));
    if (xIaRoles != null)
      localVarHeaderParams.put("X-Ia-Roles", apiClient.parameterToString(xIaRoles));

    // Stays empty, because the body is sent as JSON rather than as form fields.
    Map<String, Object> localVarFormParams = new HashMap<String, Object>();

    
    final String[] localVarAccepts = {
      "application/json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    // Accept is set only when selection yields a value, whereas Content-Type below is put without
    // a check.
    if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

    final String[] localVarContentTypes = {
      "application/json"
    };
    final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
    localVarHeaderParams.put("Content-Type", localVarContentType);

    // Stays null when no download listener is given, and the finally block uses that to decide
    // whether there is anything to remove.
    Interceptor progressInterceptor = null;
    if(progressListener != null) {
      progressInterceptor = new Interceptor() {
          @Override
          public Response intercept(Interceptor.Chain chain) throws IOException {
              // Runs around the network exchange: it proceeds with the unchanged request, then
              // rebuilds the response with its body wrapped in a ProgressResponseBody, so reading
              // the body reports bytes read to progressListener.
              Response originalResponse = chain.proceed(chain.request());
              return originalResponse.newBuilder()
                  .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                  .build();
          }
       };
      // Registered on the client's HTTP client just before buildCall, so the interceptor is in
      // place while the call is built.
      apiClient.getHttpClient().networkInterceptors().add(progressInterceptor);
    }

    // Names the authentication scheme buildCall is asked to apply; how it is applied is up to
    // ApiClient.
    String[] localVarAuthNames = new String[] { "AuthorizationHeader" };
    try {
      // The finally block runs whether buildCall returns or throws, so a failed build does not
      // leave this listener's interceptor registered on the HTTP client used by later operations.
      return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, collectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, uploadListener);
    } finally {
      // The built Call keeps its own copy of the interceptor list, so the shared client drops it.
      if (progressInterceptor != null) apiClient.getHttpClient().networkInterceptors().remove(progressInterceptor);
    }
  }
  
  /**
   * Checks the four required arguments in the order correlation id, subject, roles, request,
   * before any header map or interceptor exists, and reports only the first null one. Empty
   * strings pass, since only null is tested. The listeners are passed on untouched.
   */
  private Call fileAccessValidateBeforeCall(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileAccessRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    
    // verify the required parameter 'xIaCorrelationId' is set
    if (xIaCorrelationId == null) {
      throw new ApiException("Missing the required parameter 'xIaCorrelationId' when calling fileAccess(Async)");
    }
    
    // verify the required parameter 'xIaSubject' is set
    if (xIaSubject == null) {
      throw new ApiException("Missing the required parameter 'xIaSubject' when calling fileAccess(Async)");
    }
    
    // verify the required parameter 'xIaRoles' is set
    if (xIaRoles == null) {
      throw new ApiException("Missing the required parameter 'xIaRoles' when calling fileAccess(Async)");
    }
    
    // verify the required parameter 'fileAccessRequest2' is set
    if (request == null) {
      throw new ApiException("Missing the required parameter 'fileAccessRequest2' when calling fileAccess(Async)");
    }
    
    
    // Reached only when all four arguments are non-null, so the built request carries all three
    // identity headers and a body.
    Call call = fileAccessCall(xIaCorrelationId, xIaSubject, xIaRoles, request, progressListener, uploadListener);
    return call;

  }

  
  /**
   * Blocking form: returns only the deserialized body from fileAccessWithHttpInfo; an ApiException
   * from validation or execution propagates to the caller.
   */
  public FileAccessResponse2 fileAccess(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileAccessRequest2 request) throws ApiException {
    ApiResponse<FileAccessResponse2> resp = fileAccessWithHttpInfo(xIaCorrelationId, xIaSubject, xIaRoles, request);
    return resp.getData();
  }

  
  public ApiResponse<FileAccessResponse2> fileAccessWithHttpInfo(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileAccessRequest2 request) throws ApiException {
    // Passes null for both listeners, so synchronous calls never register a progress interceptor.
    Call call = fileAccessValidateBeforeCall(xIaCorrelationId, xIaSubject, xIaRoles, request, null, null);
    // The anonymous TypeToken subclass yields the Type that ApiClient.execute uses to deserialize
    // the response into FileAccessResponse2.
    Type localVarReturnType = new TypeToken<FileAccessResponse2>(){}.getType();
    return apiClient.execute(call, localVarReturnType);
  }

  
  /**
   * Validation errors are thrown from this method directly, not reported to the callback; the
   * returned Call is the one already handed to executeAsync.
   */
  public Call fileAccessAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileAccessRequest2 request, final ApiCallback<FileAccessResponse2> callback) throws ApiException {

    ProgressResponseBody.ProgressListener progressListener = null;
    ProgressRequestBody.ProgressRequestListener uploadListener = null;

    // With a null callback both listeners stay null, so no interceptor is added and no progress is
    // forwarded.
    if (callback != null) {
      progressListener = new ProgressResponseBody.ProgressListener() {
        @Override
        public void update(long bytesRead, long contentLength, boolean done) {
          // Adapts the response-body listener interface to the callback's download hook, passing
          // the three values through unchanged.
          callback.onDownloadProgress(bytesRead, contentLength, done);
        }
      };

      uploadListener = new ProgressRequestBody.ProgressRequestListener() {
        @Override
        public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
          // Adapts the request-body listener given to buildCall to the callback's upload hook.
          callback.onUploadProgress(bytesWritten, contentLength, done);
        }
      };
    }

    // The listeners are created before validation, so when validation throws they are simply
    // discarded.
    Call call = fileAccessValidateBeforeCall(xIaCorrelationId, xIaSubject, xIaRoles, request, progressListener, uploadListener);
    Type localVarReturnType = new TypeToken<FileAccessResponse2>(){}.getType();
    // The result or failure of the request reaches the callback through ApiClient; this method
    // does not wait for it.
    apiClient.executeAsync(call, localVarReturnType, callback);
    return call;
  }
  /**
   * Builds the POST to /v2/file/accessBasic. Unlike the other four builders it sends only
   * X-Ia-Correlation-Id, with no subject or roles headers; for correlation id "c-1" the map holds
   * that header, Accept when selected, and Content-Type.
   */
  public Call fileAccessBasicCall(String xIaCorrelationId, FileAccessBasicRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    Object localVarPostBody = request;
    
    String localVarPath = "/v2/file/accessBasic";

    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    List<Pair> collectionQueryParams = new ArrayList<Pair>();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();

    // The only identity header here; it is omitted when null, which only a direct caller of this
    // builder can cause, since the validator rejects null.
    if (xIaCorrelationId != null)
      localVarHeaderParams.put("X-Ia-Correlation-Id", apiClient.parameterToString(xIaCorrelationId));

    Map<String, Object> localVarFormParams = new HashMap<String, Object>();

    
    final String[] localVarAccepts = {
      "application/json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

    final String[] localVarContentTypes = {
      "application/json"
    };
    final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
    localVarHeaderParams.put("Content-Type", localVarContentType);

    // Same response-progress wrapping as in fileAccessCall, attached to the HTTP client only while
    // buildCall runs.
    Interceptor progressInterceptor = null;
    if(progressListener != null) {
      progressInterceptor = new Interceptor() {
          @Override
          public Response intercept(Interceptor.Chain chain) throws IOException {
              Response originalResponse = chain.proceed(chain.request());
              return originalResponse.newBuilder()
                  .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                  .build();
          }
       };
      apiClient.getHttpClient().networkInterceptors().add(progressInterceptor);
    }

    String[] localVarAuthNames = new String[] { "AuthorizationHeader" };
    try {
      // The finally block below removes the interceptor whether buildCall returns or throws.
      return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, collectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, uploadListener);
    } finally {
      if (progressInterceptor != null) apiClient.getHttpClient().networkInterceptors().remove(progressInterceptor);
    }
  }
  
  /**
   * Checks just two arguments, correlation id and then request, matching the two values this
   * endpoint's builder uses.
   */
  private Call fileAccessBasicValidateBeforeCall(String xIaCorrelationId, FileAccessBasicRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    
    // verify the required parameter 'xIaCorrelationId' is set
    if (xIaCorrelationId == null) {
      throw new ApiException("Missing the required parameter 'xIaCorrelationId' when calling fileAccessBasic(Async)");
    }
    
    // verify the required parameter 'fileAccessBasicRequest2' is set
    if (request == null) {
      throw new ApiException("Missing the required parameter 'fileAccessBasicRequest2' when calling fileAccessBasic(Async)");
    }
    
    
    // Both checked arguments are non-null here, so the request always carries the correlation
    // header and a body.
    Call call = fileAccessBasicCall(xIaCorrelationId, request, progressListener, uploadListener);
    return call;

  }

  
  /**
   * Returns only the data part of fileAccessBasicWithHttpInfo's ApiResponse.
   */
  public FileAccessBasicResponse2 fileAccessBasic(String xIaCorrelationId, FileAccessBasicRequest2 request) throws ApiException {
    ApiResponse<FileAccessBasicResponse2> resp = fileAccessBasicWithHttpInfo(xIaCorrelationId, request);
    return resp.getData();
  }

  
  public ApiResponse<FileAccessBasicResponse2> fileAccessBasicWithHttpInfo(String xIaCorrelationId, FileAccessBasicRequest2 request) throws ApiException {
    // No listeners for the synchronous path, so no interceptor is registered.
    Call call = fileAccessBasicValidateBeforeCall(xIaCorrelationId, request, null, null);
    // Target type used by ApiClient.execute to deserialize the body into FileAccessBasicResponse2.
    Type localVarReturnType = new TypeToken<FileAccessBasicResponse2>(){}.getType();
    return apiClient.execute(call, localVarReturnType);
  }

  
  public Call fileAccessBasicAsync(String xIaCorrelationId, FileAccessBasicRequest2 request, final ApiCallback<FileAccessBasicResponse2> callback) throws ApiException {

    ProgressResponseBody.ProgressListener progressListener = null;
    ProgressRequestBody.ProgressRequestListener uploadListener = null;

    // A null callback leaves both listeners null, so no progress is tracked.
    if (callback != null) {
      progressListener = new ProgressResponseBody.ProgressListener() {
        @Override
        public void update(long bytesRead, long contentLength, boolean done) {
          callback.onDownloadProgress(bytesRead, contentLength, done);
        }
      };

      uploadListener = new ProgressRequestBody.ProgressRequestListener() {
        @Override
        public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
          callback.onUploadProgress(bytesWritten, contentLength, done);
        }
      };
    }

    // As in fileAccessAsync, a null required argument throws here before anything is queued.
    Call call = fileAccessBasicValidateBeforeCall(xIaCorrelationId, request, progressListener, uploadListener);
    Type localVarReturnType = new TypeToken<FileAccessBasicResponse2>(){}.getType();
    // Completion is reported through callback by ApiClient, not by the return value.
    apiClient.executeAsync(call, localVarReturnType, callback);
    return call;
  }
  /**
   * Builds the POST to /v2/fileConfigExchange/delete with the same three identity headers as
   * fileAccessCall; the deletion is requested by a POST body, not by the HTTP DELETE method.
   */
  public Call fileConfigExchangeDeleteCall(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeDeleteRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    Object localVarPostBody = request;
    
    String localVarPath = "/v2/fileConfigExchange/delete";

    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    List<Pair> collectionQueryParams = new ArrayList<Pair>();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();

    // Headers with null arguments are skipped, which the validator prevents on the checked entry
    // points.
    if (xIaCorrelationId != null)
      localVarHeaderParams.put("X-Ia-Correlation-Id", apiClient.parameterToString(xIaCorrelationId));
    if (xIaSubject != null)
      localVarHeaderParams.put("X-Ia-Subject", apiClient.parameterToString(xIaSubject));
    if (xIaRoles != null)
      localVarHeaderParams.put("X-Ia-Roles", apiClient.parameterToString(xIaRoles));

    Map<String, Object> localVarFormParams = new HashMap<String, Object>();

    
    final String[] localVarAccepts = {
      "application/json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

    final String[] localVarContentTypes = {
      "application/json"
    };
    final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
    localVarHeaderParams.put("Content-Type", localVarContentType);

    // Non-null only when a download listener was given; the finally block relies on that.
    Interceptor progressInterceptor = null;
    if(progressListener != null) {
      progressInterceptor = new Interceptor() {
          @Override
          public Response intercept(Interceptor.Chain chain) throws IOException {
              Response originalResponse = chain.proceed(chain.request());
              return originalResponse.newBuilder()
                  .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                  .build();
          }
       };
      apiClient.getHttpClient().networkInterceptors().add(progressInterceptor);
    }

    String[] localVarAuthNames = new String[] { "AuthorizationHeader" };
    try {
      // The interceptor is removed in the finally block even when buildCall throws.
      return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, collectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, uploadListener);
    } finally {
      if (progressInterceptor != null) apiClient.getHttpClient().networkInterceptors().remove(progressInterceptor);
    }
  }
  
  /**
   * Rejects nulls in the order correlation id, subject, roles, request; the message names the
   * first missing one.
   */
  private Call fileConfigExchangeDeleteValidateBeforeCall(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeDeleteRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    
    // verify the required parameter 'xIaCorrelationId' is set
    if (xIaCorrelationId == null) {
      throw new ApiException("Missing the required parameter 'xIaCorrelationId' when calling fileConfigExchangeDelete(Async)");
    }
    
    // verify the required parameter 'xIaSubject' is set
    if (xIaSubject == null) {
      throw new ApiException("Missing the required parameter 'xIaSubject' when calling fileConfigExchangeDelete(Async)");
    }
    
    // verify the required parameter 'xIaRoles' is set
    if (xIaRoles == null) {
      throw new ApiException("Missing the required parameter 'xIaRoles' when calling fileConfigExchangeDelete(Async)");
    }
    
    // verify the required parameter 'fileConfigExchangeDeleteRequest2' is set
    if (request == null) {
      throw new ApiException("Missing the required parameter 'fileConfigExchangeDeleteRequest2' when calling fileConfigExchangeDelete(Async)");
    }
    
    
    Call call = fileConfigExchangeDeleteCall(xIaCorrelationId, xIaSubject, xIaRoles, request, progressListener, uploadListener);
    return call;

  }

  
  /**
   * Blocking form that returns only the data of fileConfigExchangeDeleteWithHttpInfo.
   */
  public FileConfigExchangeDeleteResponse2 fileConfigExchangeDelete(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeDeleteRequest2 request) throws ApiException {
    ApiResponse<FileConfigExchangeDeleteResponse2> resp = fileConfigExchangeDeleteWithHttpInfo(xIaCorrelationId, xIaSubject, xIaRoles, request);
    return resp.getData();
  }

  
  public ApiResponse<FileConfigExchangeDeleteResponse2> fileConfigExchangeDeleteWithHttpInfo(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeDeleteRequest2 request) throws ApiException {
    // Null listeners, so no progress interceptor for synchronous execution.
    Call call = fileConfigExchangeDeleteValidateBeforeCall(xIaCorrelationId, xIaSubject, xIaRoles, request, null, null);
    // Type that ApiClient.execute deserializes the body into.
    Type localVarReturnType = new TypeToken<FileConfigExchangeDeleteResponse2>(){}.getType();
    return apiClient.execute(call, localVarReturnType);
  }

  
  public Call fileConfigExchangeDeleteAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeDeleteRequest2 request, final ApiCallback<FileConfigExchangeDeleteResponse2> callback) throws ApiException {

    ProgressResponseBody.ProgressListener progressListener = null;
    ProgressRequestBody.ProgressRequestListener uploadListener = null;

    // Listeners exist only when there is a callback to forward progress to.
    if (callback != null) {
      progressListener = new ProgressResponseBody.ProgressListener() {
        @Override
        public void update(long bytesRead, long contentLength, boolean done) {
          callback.onDownloadProgress(bytesRead, contentLength, done);
        }
      };

      uploadListener = new ProgressRequestBody.ProgressRequestListener() {
        @Override
        public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
          callback.onUploadProgress(bytesWritten, contentLength, done);
        }
      };
    }

    // Validation runs after the listeners are built; on failure it throws here and nothing is
    // queued.
    Call call = fileConfigExchangeDeleteValidateBeforeCall(xIaCorrelationId, xIaSubject, xIaRoles, request, progressListener, uploadListener);
    Type localVarReturnType = new TypeToken<FileConfigExchangeDeleteResponse2>(){}.getType();
    // Outcome goes to callback via ApiClient; the call runs without this method waiting.
    apiClient.executeAsync(call, localVarReturnType, callback);
    return call;
  }
  /**
   * Builds the POST to /v2/fileConfigExchange/save; headers, JSON negotiation, progress wrapping
   * and auth name match the delete builder, only the path and body type differ.
   */
  public Call fileConfigExchangeSaveCall(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeSaveRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    Object localVarPostBody = request;
    
    String localVarPath = "/v2/fileConfigExchange/save";

    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    List<Pair> collectionQueryParams = new ArrayList<Pair>();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();

    // Null arguments produce no header entry, so direct callers of this builder can send an
    // incomplete set.
    if (xIaCorrelationId != null)
      localVarHeaderParams.put("X-Ia-Correlation-Id", apiClient.parameterToString(xIaCorrelationId));
    if (xIaSubject != null)
      localVarHeaderParams.put("X-Ia-Subject", apiClient.parameterToString(xIaSubject));
    if (xIaRoles != null)
      localVarHeaderParams.put("X-Ia-Roles", apiClient.parameterToString(xIaRoles));

    Map<String, Object> localVarFormParams = new HashMap<String, Object>();

    
    final String[] localVarAccepts = {
      "application/json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

    final String[] localVarContentTypes = {
      "application/json"
    };
    final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
    localVarHeaderParams.put("Content-Type", localVarContentType);

    // Stays null without a download listener, leaving the HTTP client's interceptor list
    // untouched.
    Interceptor progressInterceptor = null;
    if(progressListener != null) {
      progressInterceptor = new Interceptor() {
          @Override
          public Response intercept(Interceptor.Chain chain) throws IOException {
              Response originalResponse = chain.proceed(chain.request());
              return originalResponse.newBuilder()
                  .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                  .build();
          }
       };
      apiClient.getHttpClient().networkInterceptors().add(progressInterceptor);
    }

    String[] localVarAuthNames = new String[] { "AuthorizationHeader" };
    try {
      // The finally block removes the interceptor whether the build succeeds or throws.
      return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, collectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, uploadListener);
    } finally {
      if (progressInterceptor != null) apiClient.getHttpClient().networkInterceptors().remove(progressInterceptor);
    }
  }
  
  /**
   * Same four null checks and order as the other three-header validators, with messages naming
   * fileConfigExchangeSave.
   */
  private Call fileConfigExchangeSaveValidateBeforeCall(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeSaveRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    
    // verify the required parameter 'xIaCorrelationId' is set
    if (xIaCorrelationId == null) {
      throw new ApiException("Missing the required parameter 'xIaCorrelationId' when calling fileConfigExchangeSave(Async)");
    }
    
    // verify the required parameter 'xIaSubject' is set
    if (xIaSubject == null) {
      throw new ApiException("Missing the required parameter 'xIaSubject' when calling fileConfigExchangeSave(Async)");
    }
    
    // verify the required parameter 'xIaRoles' is set
    if (xIaRoles == null) {
      throw new ApiException("Missing the required parameter 'xIaRoles' when calling fileConfigExchangeSave(Async)");
    }
    
    // verify the required parameter 'fileConfigExchangeSaveRequest2' is set
    if (request == null) {
      throw new ApiException("Missing the required parameter 'fileConfigExchangeSaveRequest2' when calling fileConfigExchangeSave(Async)");
    }
    
    
    Call call = fileConfigExchangeSaveCall(xIaCorrelationId, xIaSubject, xIaRoles, request, progressListener, uploadListener);
    return call;

  }

  
  /**
   * Returns only the data of fileConfigExchangeSaveWithHttpInfo's ApiResponse.
   */
  public FileConfigExchangeSaveResponse2 fileConfigExchangeSave(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeSaveRequest2 request) throws ApiException {
    ApiResponse<FileConfigExchangeSaveResponse2> resp = fileConfigExchangeSaveWithHttpInfo(xIaCorrelationId, xIaSubject, xIaRoles, request);
    return resp.getData();
  }

  
  public ApiResponse<FileConfigExchangeSaveResponse2> fileConfigExchangeSaveWithHttpInfo(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeSaveRequest2 request) throws ApiException {
    // Synchronous path without listeners, so no interceptor is added.
    Call call = fileConfigExchangeSaveValidateBeforeCall(xIaCorrelationId, xIaSubject, xIaRoles, request, null, null);
    // Tells ApiClient.execute to deserialize into FileConfigExchangeSaveResponse2.
    Type localVarReturnType = new TypeToken<FileConfigExchangeSaveResponse2>(){}.getType();
    return apiClient.execute(call, localVarReturnType);
  }

  
  public Call fileConfigExchangeSaveAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileConfigExchangeSaveRequest2 request, final ApiCallback<FileConfigExchangeSaveResponse2> callback) throws ApiException {

    ProgressResponseBody.ProgressListener progressListener = null;
    ProgressRequestBody.ProgressRequestListener uploadListener = null;

    // Progress adapters are built only for a non-null callback.
    if (callback != null) {
      progressListener = new ProgressResponseBody.ProgressListener() {
        @Override
        public void update(long bytesRead, long contentLength, boolean done) {
          callback.onDownloadProgress(bytesRead, contentLength, done);
        }
      };

      uploadListener = new ProgressRequestBody.ProgressRequestListener() {
        @Override
        public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
          callback.onUploadProgress(bytesWritten, contentLength, done);
        }
      };
    }

    // A null required argument throws from here before executeAsync is reached.
    Call call = fileConfigExchangeSaveValidateBeforeCall(xIaCorrelationId, xIaSubject, xIaRoles, request, progressListener, uploadListener);
    Type localVarReturnType = new TypeToken<FileConfigExchangeSaveResponse2>(){}.getType();
    // The response or error is delivered to callback by ApiClient.
    apiClient.executeAsync(call, localVarReturnType, callback);
    return call;
  }
  /**
   * Builds the POST to /v2/fileExchange/access, with the same three optional identity headers,
   * JSON negotiation and progress handling as fileAccessCall.
   */
  public Call fileExchangeAccessCall(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileExchangeAccessRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    Object localVarPostBody = request;
    
    String localVarPath = "/v2/fileExchange/access";

    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    List<Pair> collectionQueryParams = new ArrayList<Pair>();
    Map<String, String> localVarHeaderParams = new HashMap<String, String>();

    // Each header appears only for a non-null argument; the validator below guarantees all three
    // on the checked entry points.
    if (xIaCorrelationId != null)
      localVarHeaderParams.put("X-Ia-Correlation-Id", apiClient.parameterToString(xIaCorrelationId));
    if (xIaSubject != null)
      localVarHeaderParams.put("X-Ia-Subject", apiClient.parameterToString(xIaSubject));
    if (xIaRoles != null)
      localVarHeaderParams.put("X-Ia-Roles", apiClient.parameterToString(xIaRoles));

    Map<String, Object> localVarFormParams = new HashMap<String, Object>();

    
    final String[] localVarAccepts = {
      "application/json"
    };
    final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
    if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

    final String[] localVarContentTypes = {
      "application/json"
    };
    final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
    localVarHeaderParams.put("Content-Type", localVarContentType);

    // Non-null only with a download listener, and removed again in the finally block.
    Interceptor progressInterceptor = null;
    if(progressListener != null) {
      progressInterceptor = new Interceptor() {
          @Override
          public Response intercept(Interceptor.Chain chain) throws IOException {
              Response originalResponse = chain.proceed(chain.request());
              return originalResponse.newBuilder()
                  .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                  .build();
          }
       };
      apiClient.getHttpClient().networkInterceptors().add(progressInterceptor);
    }

    String[] localVarAuthNames = new String[] { "AuthorizationHeader" };
    try {
      // The finally block keeps the interceptor from outliving this build, including when
      // buildCall throws.
      return apiClient.buildCall(localVarPath, "POST", localVarQueryParams, collectionQueryParams, localVarPostBody, localVarHeaderParams, localVarFormParams, localVarAuthNames, uploadListener);
    } finally {
      if (progressInterceptor != null) apiClient.getHttpClient().networkInterceptors().remove(progressInterceptor);
    }
  }
  
  /**
   * Checks correlation id, subject, roles and request in that order, throwing ApiException for the
   * first null.
   */
  private Call fileExchangeAccessValidateBeforeCall(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileExchangeAccessRequest2 request, final ProgressResponseBody.ProgressListener progressListener, final ProgressRequestBody.ProgressRequestListener uploadListener) throws ApiException {
    
    // verify the required parameter 'xIaCorrelationId' is set
    if (xIaCorrelationId == null) {
      throw new ApiException("Missing the required parameter 'xIaCorrelationId' when calling fileExchangeAccess(Async)");
    }
    
    // verify the required parameter 'xIaSubject' is set
    if (xIaSubject == null) {
      throw new ApiException("Missing the required parameter 'xIaSubject' when calling fileExchangeAccess(Async)");
    }
    
    // verify the required parameter 'xIaRoles' is set
    if (xIaRoles == null) {
      throw new ApiException("Missing the required parameter 'xIaRoles' when calling fileExchangeAccess(Async)");
    }
    
    // verify the required parameter 'fileExchangeAccessRequest2' is set
    if (request == null) {
      throw new ApiException("Missing the required parameter 'fileExchangeAccessRequest2' when calling fileExchangeAccess(Async)");
    }
    
    
    Call call = fileExchangeAccessCall(xIaCorrelationId, xIaSubject, xIaRoles, request, progressListener, uploadListener);
    return call;

  }

  
  /**
   * Blocking form returning only the data of fileExchangeAccessWithHttpInfo.
   */
  public FileExchangeAccessResponse2 fileExchangeAccess(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileExchangeAccessRequest2 request) throws ApiException {
    ApiResponse<FileExchangeAccessResponse2> resp = fileExchangeAccessWithHttpInfo(xIaCorrelationId, xIaSubject, xIaRoles, request);
    return resp.getData();
  }

  
  public ApiResponse<FileExchangeAccessResponse2> fileExchangeAccessWithHttpInfo(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileExchangeAccessRequest2 request) throws ApiException {
    // No listeners on the synchronous path, so no progress interceptor is registered.
    Call call = fileExchangeAccessValidateBeforeCall(xIaCorrelationId, xIaSubject, xIaRoles, request, null, null);
    // Type used by ApiClient.execute to deserialize the body into FileExchangeAccessResponse2.
    Type localVarReturnType = new TypeToken<FileExchangeAccessResponse2>(){}.getType();
    return apiClient.execute(call, localVarReturnType);
  }

  
  public Call fileExchangeAccessAsync(String xIaCorrelationId, String xIaSubject, String xIaRoles, FileExchangeAccessRequest2 request, final ApiCallback<FileExchangeAccessResponse2> callback) throws ApiException {

    ProgressResponseBody.ProgressListener progressListener = null;
    ProgressRequestBody.ProgressRequestListener uploadListener = null;

    // Without a callback no listeners are created and no progress is forwarded.
    if (callback != null) {
      progressListener = new ProgressResponseBody.ProgressListener() {
        @Override
        public void update(long bytesRead, long contentLength, boolean done) {
          callback.onDownloadProgress(bytesRead, contentLength, done);
        }
      };

      uploadListener = new ProgressRequestBody.ProgressRequestListener() {
        @Override
        public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
          callback.onUploadProgress(bytesWritten, contentLength, done);
        }
      };
    }

    // Validation failures throw here, before the call is queued.
    Call call = fileExchangeAccessValidateBeforeCall(xIaCorrelationId, xIaSubject, xIaRoles, request, progressListener, uploadListener);
    Type localVarReturnType = new TypeToken<FileExchangeAccessResponse2>(){}.getType();
    // The result reaches callback through ApiClient; the returned Call is the same one that was
    // queued.
    apiClient.executeAsync(call, localVarReturnType, callback);
    return call;
  }
}
