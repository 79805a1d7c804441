package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.InstallationConfig;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.ConnectionHelper;
import ch.miretec.ilp.base.he.ProxyConfigurator;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

/**
 * The class NSURLConnection is used to perform URL requests.
 */
public class NSURLConnection {

    /** The logger. */
    private static ILogger logger = ILPLogManager.getLogger(NSURLConnection.class);

    /**
     * Delegate
     */
    public static interface NSURLConnectionDelegate {

        /**
         * Notifies the delegate that the connection finished loading.
         * 
         * @throws DataException
         *             if could not retrieve the response data from the server
         */
        void connectionDidFinishLoading(NSURLConnection connection) throws DataException;

        /**
         * Sets the connection to receive new data.
         * 
         * @param connection
         *            the connection
         * @param incrementalData
         *            the incremental data
         */
        void connectionDidReceiveData(NSURLConnection connection, NSMutableData incrementalData);

        /**
         * Notifies the delegate that the connection could not be loaded.
         * 
         * @param connection
         *            the connection
         * @param error
         *            the error
         */
        void connectionDidFailWithError(NSURLConnection connection, NSError error);

        /**
         * Notifies the delegate that the connection received a response.
         * 
         * @param connection
         *            the connection
         * @param response
         *            the response
         */
        void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response);
    }

    /**
     * Invokes url using HTTP GET method.
     * 
     * @param request
     *            the request
     * @return the data
     */
    public static NSMutableData invokeGet(NSURLRequest request, NSURLResponseHolder urlResponseHolder, NSErrorHolder errorHolder) {
        return invokeURL(request, "GET", null, request.getRequestTimeout(), urlResponseHolder, errorHolder);
    }

    /**
     * Invokes a DELETE.
     * 
     * @param request
     *            the request
     * @return the data, null if an error occurred calling the service
     */
    public static NSMutableData invokeDelete(final NSURLRequest request, NSURLResponseHolder urlResponseHolderList, NSErrorHolder errorHolder) {
        return invokeURL(request, "DELETE", null, request.getRequestTimeout(), urlResponseHolderList, errorHolder);
    }

    /**
     * Invokes a Post.
     * 
     * @param parameters
     *            the parameters
     * @param request
     *            the url
     * @return the data
     */
    public static NSMutableData invokePost(final Map<String, Object> parameters, final NSURLRequest request, NSURLResponseHolder urlResponseHolderList, NSErrorHolder errorHolder) {
        return invokeURL(request, "POST", parameters, request.getRequestTimeout(), urlResponseHolderList, errorHolder);
    }

    /**
     * Invokes a URL.
     * 
     * @param request
     *            the url
     * @param method
     *            the method
     * @param parameters
     *            the parameters
     * @param requestTimeout
     *            the request timeout
     * @return the data
     */
    public static NSMutableData invokeURL(final NSURLRequest request, String method, Map<String, Object> parameters, float requestTimeout, NSURLResponseHolder urlResponseHolderList, NSErrorHolder errorHolder) {

        URL url = request.getUrl();
        HttpURLConnection httpConnection = null;
        NSMutableData urlData = null;
        InputStream inputStream = null;

        try {
            httpConnection = (HttpURLConnection) url.openConnection();

            // Set proxy configuration
            new ProxyConfigurator().setProxy(httpConnection);

            // Install hostname verifier
            ConnectionHelper.installHostnameVerifier(httpConnection);
            
            // Skip SSL validation if configured
            if (InstallationConfig.instance().getBoolean("skipSSLValidation", false)) {
                ConnectionHelper.installAllTrustManager(httpConnection);
            }

            httpConnection.setReadTimeout((int) (requestTimeout * 1000));

            httpConnection.setRequestMethod(method);
            for (Map.Entry<String, String> e : request.getHttpHeaderFields().entrySet()) {
                httpConnection.setRequestProperty(e.getKey(), e.getValue());
            }
            if (method.equals("POST") && parameters != null) {
                httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                byte[] postData = encodePostData(parameters);
                httpConnection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                httpConnection.setDoOutput(true);
                httpConnection.getOutputStream().write(postData);
            }

            int statusCode = httpConnection.getResponseCode();

            NSHTTPURLResponse urlResponse = new NSHTTPURLResponse();
            urlResponse.setHttpHeaderFields(httpConnection.getHeaderFields());
            urlResponse.setStatusCode(statusCode);

            if (statusCode == 200) {
                inputStream = httpConnection.getInputStream();
                urlData = new NSMutableData(inputStream);
                urlResponseHolderList.setUrlResponse(urlResponse);
            } else {
                logger.warn("Server replied HTTP code: " + statusCode + " with url: " + StringHelper.removeURLParams(url));
                urlResponseHolderList.setUrlResponse(urlResponse);
            }
        } catch (IOException main) {
            String msg = ExceptionFormatter.formatOneLine("Could not invoke url: " + StringHelper.removeURLParams(url), main);
            logger.error(msg, main);
            Map<String, String> errorMap = new HashMap<String, String>();
            errorMap.put("localizedDescription", msg);
            errorHolder.error = new NSError("NSURLConnection", 1, errorMap);
            
            urlResponseHolderList.getUrlResponse().setStatusCode(511); // Network Authentication Required
        } catch (Exception e) {
            String msg = ExceptionFormatter.formatOneLine("Could not invoke url: " + StringHelper.removeURLParams(url), e);
            logger.error(msg);
            Map<String, String> errorMap = new HashMap<String, String>();
            errorMap.put("localizedDescription", msg);
            errorHolder.error = new NSError("NSURLConnection", 1, errorMap);
            
            urlResponseHolderList.getUrlResponse().setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // who cares
                }
            }
        }
        return urlData;
    }

    /**
     * Encode post data.
     * 
     * @param data
     *            the data
     * @return the byte[]
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     */
    protected static byte[] encodePostData(final Map<String, Object> data) throws UnsupportedEncodingException {
        StringBuilder sbParams = new StringBuilder();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (sbParams.length() != 0) {
                sbParams.append('&');
            }
            sbParams.append(URLEncoder.encode(e.getKey(), "UTF-8"));
            sbParams.append('=');
            sbParams.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sbParams.toString().getBytes("UTF-8");
    }

    /**
     * Sends a synchronous request. This should be run from a thread, as otherwise it would block the UI thread.
     * 
     * @param request
     *            the request
     * @param responseList
     *            holder receiving the response
     * @param errorHolder
     *            holder receiving the error
     * @param logErrors
     *            whether errors are logged
     * @return the data
     */
    public static NSMutableData sendSynchronousRequest(NSURLRequest request, NSURLResponseHolder responseList, NSErrorHolder errorHolder, boolean logErrors) {
        return sendSynchronousRequest(request, responseList, errorHolder, logErrors, true);
    }

    /**
     * Sends a synchronous request. This should be run from a thread, as otherwise it would block the UI thread.
     * 
     * @param request
     *            the request
     * @param responseList
     *            holder receiving the response
     * @param errorHolder
     *            holder receiving the error
     * @param logErrors
     *            whether errors are logged
     * @param followRedirect
     *            whether redirects are followed
     * @return the data
     */
    public static NSMutableData sendSynchronousRequest(NSURLRequest request, NSURLResponseHolder responseList, NSErrorHolder errorHolder, boolean logErrors, boolean followRedirect) {

        InputStream is = null;
        NSMutableData data = null;
        URL url = request.getUrl();
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) url.openConnection();

            // Follow redirects only if requested
            httpConnection.setInstanceFollowRedirects(followRedirect);

            httpConnection.setReadTimeout((int) (request.getRequestTimeout() * 1000));

            // Set proxy configuration
            new ProxyConfigurator().setProxy(httpConnection);

            // Install hostname verifier
            ConnectionHelper.installHostnameVerifier(httpConnection);
            
            // Skip SSL validation if configured
            if (InstallationConfig.instance().getBoolean("skipSSLValidation", false)) {
                ConnectionHelper.installAllTrustManager(httpConnection);
            }

            for (Map.Entry<String, String> e : request.getHttpHeaderFields().entrySet()) {
                httpConnection.setRequestProperty(e.getKey(), e.getValue());
            }

            if (!request.getHTTPMethod().equals("GET")) {
                httpConnection.setDoOutput(true); // Triggers POST.
            }

            httpConnection.setDoInput(true);

            if (httpConnection instanceof HttpURLConnection) {
                if (request.getHTTPMethod() != null) {
                    httpConnection.setRequestMethod(request.getHTTPMethod());
                }

                httpConnection.setUseCaches(false);
            }
            
            if (request.getHTTPBody() != null && request.getHTTPBody().getData() != null) {
                httpConnection.setRequestProperty("Content-Length","" + Integer.toString(request.getHTTPBody().byteCount()));
                DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
                wr.writeBytes(request.getHTTPBody().toString());
                wr.flush();
                wr.close();
            }
            
            is = httpConnection.getInputStream();
            data = new NSMutableData(is);

            if (httpConnection instanceof HttpURLConnection) {
                NSHTTPURLResponse urlResponse = new NSHTTPURLResponse();
                urlResponse.setHttpHeaderFields(httpConnection.getHeaderFields());
                urlResponse.setStatusCode(httpConnection.getResponseCode());
                responseList.setUrlResponse(urlResponse);

                // Store the cookies of the response
                NSHTTPCookieStorage.sharedHTTPCookieStorage().setResponseHeaders_forURL(urlResponse.allHeaderFields(), url);
            } else {
                responseList.setUrlResponse(new NSHTTPURLResponse());
            }
        } catch (FileNotFoundException e) {
            int responseCode = -1;
            String responseMessage = "";
            try {
                responseCode = httpConnection.getResponseCode();
                responseMessage = httpConnection.getResponseMessage();
            } catch (IOException e1) {
                logger.debug("Could not read response code");
            }
            String strUrl = StringHelper.removeURLParams(url.toString());
            if (logErrors) {
                logger.warn("File not found at url: " + strUrl + ". Response: " + responseCode + " " + responseMessage);
            }
            Map<String, String> errorMap = new HashMap<String, String>();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                errorMap.put("localizedDescription", "Unauthorized");
                errorHolder.error = new NSError("NSURLConnection", 1, errorMap);
                responseList.getUrlResponse().setStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            } else {
                errorMap.put("localizedDescription", "File not found");
                errorHolder.error = new NSError("NSURLConnection", 1, errorMap);
                responseList.getUrlResponse().setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
            }
        } catch (SocketTimeoutException e) {
            String message = "Timout calling url: " + StringHelper.removeURLParams(url.toString()) + ". Reason: " + e.getClass() + " " + StringHelper.removeURLParams(e.getLocalizedMessage());
            if (e.getCause() != null) {
                message += ", Cause: " + e.getCause().getClass() + " " + StringHelper.removeURLParams(e.getCause().getLocalizedMessage());
            }
            if (logErrors) {
                logger.warn(message);
            }
            Map<String, String> errorMap = new HashMap<String, String>();
            errorMap.put("localizedDescription", "Request timeout");
            errorHolder.error = new NSError("NSURLConnection", 1, errorMap);
            
            responseList.getUrlResponse().setStatusCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        } catch (IOException e) {
            String message = "Error calling url: " + StringHelper.removeURLParams(url.toString()) + ". Reason: " + e.getClass() + " " + StringHelper.removeURLParams(e.getLocalizedMessage());
            if (e.getCause() != null) {
                message += ", Cause: " + e.getCause().getClass() + " " + StringHelper.removeURLParams(e.getCause().getLocalizedMessage());
            }
            if (logErrors) {
                logger.warn(message);
            }
            Map<String, String> errorMap = new HashMap<String, String>();
            errorMap.put("localizedDescription", message);
            errorHolder.error = new NSError("NSURLConnection", 1, errorMap);

            if (httpConnection != null && httpConnection instanceof HttpURLConnection) {
                int responseCode = 0;
                try {
                    responseCode = httpConnection.getResponseCode();
                } catch (IOException ex) {
                }

                // No response code available: map to an internal code
                if (responseCode == 0) {
                    // Specific code for SSL errors
                    if (e instanceof SSLHandshakeException) {
                        responseCode = 511; // Network Authentication Required
                    }
                    // Network disconnected
                    else if (!UIDevice.currentDevice().networkAvailable(false)) {
                        responseCode = 511; // Network Authentication Required
                    } else {
                        responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                    }
                }
                
                responseList.getUrlResponse().setStatusCode(responseCode);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return data;
    }
}
