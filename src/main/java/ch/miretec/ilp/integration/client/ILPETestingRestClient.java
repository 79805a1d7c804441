/*
 * Acts as the client for an integration server that checks reachability, logs users in, fetches
 * eTest assignments and uploads eTest results. The constructor reads the server base URL once from
 * the current course's product settings. Each service call builds a key/value map, and doPost
 * sends it as one JSON object by POST. doPost turns HTTP status codes into exceptions and returns
 * the parsed JSON response, or an empty object if the body is blank. retrieveETests resolves each
 * returned entry against the local course and issue store. It keeps its last non-empty result in
 * an in-memory cache keyed by user, origin and the current day.
 */
package ch.miretec.ilp.integration.client;

import static ch.miretec.ilp.integration.client.ILPServerCommunicationException.ServerCommunicationState.SERVER_COMMUNICATION_STATE_INVALID_PARAMETER;
import static ch.miretec.ilp.integration.client.ILPServerCommunicationException.ServerCommunicationState.SERVER_COMMUNICATION_STATE_INVALID_SERVICE;
import static ch.miretec.ilp.integration.client.ILPServerCommunicationException.ServerCommunicationState.SERVER_COMMUNICATION_STATE_NO_CONNECTION;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConnectionHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.dto.ILPETestDescription;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

public class ILPETestingRestClient implements ILPETestingCommunicationService {

    // api services
    private static final String CHECK_SERVICE = "check";
    /**
     * Path segments appended to the base URL. All calls except the check service also append the
     * lower-cased mandant id, e.g. base + "/login/" + mandant id.
     */
    private static final String LOGIN_SERVICE = "login";
    private static final String RETRIEVE_ETESTS_SERVICE = "retrieveETest";
    private static final String TRANSMIT_ETEST_RESULTS_SERVICE = "transmitETest";

    // member variables
    private String integrationServerUrl;

    // etests cache
    private Map<String, List<ILPETestDescription>> cachedEtests;

    private static final ILogger logger = ILPLogManager.getLogger(ILPETestingRestClient.class);

    public ILPETestingRestClient() {
        // The cache never holds more than one entry, because cacheEtests clears the map before
        // each put.
        cachedEtests = new HashMap<>();

        // read server url from configuration
        this.integrationServerUrl = ILPBookRegistry.instance().getCurrentCourse().getEProduct()
                .propertyStringWithName_defaultValue("INTEGRATION_SERVER_URL", null);

        logger.info("beook integration Server URL is: '" + this.integrationServerUrl + "'");
        // A missing URL is only logged here; isServiceAvailable then reports false instead of
        // contacting anything.
        if (this.integrationServerUrl == null) {
            logger.error("beook integration server url is not configured.");
        }
    }

    /**
     * Check whether the server is available or not.
     *
     * @throws ILPServerCommunicationException     Communication to the server failed
     */
    @Override
    public boolean isServiceAvailable() throws ILPServerCommunicationException {
        // no server url is configured, in that case we don't check anything
        if (integrationServerUrl == null) {
            // Without a configured URL this returns false rather than throwing, so callers can
            // tell "not configured" apart from "unreachable".
            return false;
        }

        // The empty map is sent as an empty JSON object; only the HTTP status matters for this
        // check.
        HashMap<String, Object> postParameters = new HashMap<String, Object>();
        String checkServiceUrl = String.format("%s/%s", integrationServerUrl, CHECK_SERVICE);
        try {
            // The response body is discarded; doPost returning at all means status 200 or 204.
            doPost(checkServiceUrl, postParameters);
        } catch (ILPServerCommunicationException | ILPAuthenticationException | IllegalArgumentException e) {
            // Every failure, including 401, 400, 404 and I/O errors already wrapped by doPost,
            // collapses to NO_CONNECTION, so callers see one failure state for the check.
            throw new ILPServerCommunicationException(SERVER_COMMUNICATION_STATE_NO_CONNECTION);
        }
        return true;
    }

    /**
     * Login to the server with the given credentials.
     *
     * @param eTestCredentials           Credentials to log in to the server
     * @throws ILPAuthenticationException          Authentication failed at the server
     * @throws ILPServerCommunicationException     Communication to the server failed
     */
    @Override
    public String login(ILPETestCredentials eTestCredentials)
            throws ILPAuthenticationException, ILPServerCommunicationException {
        Map<String, Object> postParameters = new HashMap<String, Object>();
        postParameters.put("username", eTestCredentials.getUsername());
        postParameters.put("password", eTestCredentials.getPassword());
        postParameters.put("secureCode", eTestCredentials.getSecureCode());

        // prepare login service
        String loginServiceUrl = String.format("%s/%s/%s", integrationServerUrl, LOGIN_SERVICE, getCurrentMandantId());
        // A 401 reaches the caller as ILPAuthenticationException, and a 400 as the unchecked
        // IllegalArgumentException, since login catches neither.
        JSONObject received = doPost(loginServiceUrl, postParameters);
        // A blank response makes doPost return an empty JSONObject, so the origin falls back to ""
        // rather than failing.
        String origin = received.optString("origin", "");
        logger.info("Received login from: " + origin);
        return origin;
    }

    /**
     * Retrieve eTests from the server with the given credentials.
     *
     * @param eTestCredentials           Credentials to log in to the server
     * @throws ILPAuthenticationException          Authentication failed at the server
     * @throws ILPServerCommunicationException     Communication to the server failed
     */
    @Override
    public List<ILPETestDescription> retrieveETests(ILPETestCredentials eTestCredentials)
            throws ILPAuthenticationException, ILPServerCommunicationException {
        Map<String, Object> postParameters = new HashMap<String, Object>();
        postParameters.put("username", eTestCredentials.getUsername());
        postParameters.put("password", eTestCredentials.getPassword());
        postParameters.put("secureCode", eTestCredentials.getSecureCode());
        postParameters.put("origin", eTestCredentials.getOrigin());

        // eTests available in cache?
        List<ILPETestDescription> cachedEtests = getCachedETests(eTestCredentials.getUsername(), eTestCredentials.getOrigin());
        if (cachedEtests != null) {
            logger.info("Found " + cachedEtests.size() + " for user " + eTestCredentials.getUsername());
            return cachedEtests;
        }

        // prepare retrieve eTests service
        String retrieveETestsServiceUrl = String.format("%s/%s/%s", integrationServerUrl, RETRIEVE_ETESTS_SERVICE, getCurrentMandantId());
        List<ILPETestDescription> eTests = new ArrayList<ILPETestDescription>();
        JSONObject received;
        try {
            // A 400 is read as "nothing assigned": an empty list comes back and is not cached.
            received = doPost(retrieveETestsServiceUrl, postParameters);
        } catch (IllegalArgumentException e) {
            logger.warn("No eTests found for given parameters");
            return eTests;
        }
        JSONArray eTestsArray;
        try {
            // A missing or non-array "eTests" member, including the empty object from a blank
            // reply, yields an empty list.
            eTestsArray = received.getJSONArray("eTests");
        } catch (JSONException e) {
            logger.error("Could not get any eTests for " + eTestCredentials.getUsername() + ", reason: " + e);
            return eTests;
        }
        for (int i = 0; i < eTestsArray.length(); i++) {
            JSONObject jsonObject;
            try {
                // A non-object element ends parsing early; the entries gathered so far are
                // returned and are not cached.
                jsonObject = eTestsArray.getJSONObject(i);
            } catch (JSONException e) {
                logger.error("Could not get any eTests for " + eTestCredentials.getUsername() + ", reason: " + e);
                return eTests;
            }
            // optString gives "" for absent keys, so the course and issue lookups below may run
            // with empty ids.
            String issueId = jsonObject.optString("issueId");
            String exerciseGroup = jsonObject.optString("exerciseGroup");
            String courseId = jsonObject.optString("courseId");
            String courseReference = jsonObject.optString("courseReference");
            String event = jsonObject.optString("event");

            ILPIssueDef issue = null;
            ILPCourseDef course = null;

            try {
                // Both lookups share one try block, so if the course lookup throws, issue also
                // stays null.
                course = ILPCourseManager.instance().fetchCourseWithId_reference(courseId, courseReference);
                issue = ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference(issueId, courseId, courseReference);
            } catch (PersistenceException e) {
                logger.error("Could not fetch issue or course with issueId: " + issueId + " in course: " + courseId + " for eTest");
            }

            // A missing course is only logged; the entry is still added, with a null course and
            // possibly a null issue.
            if (course == null) {
                logger.error("Could not fetch course for eTest with courseId: " + courseId + " and reference: " + courseReference);
            }

            // finally prepare ilp etest description
            ILPExercise.ExerciseGroup group = ILPExercise.ExerciseGroup.get(Integer.valueOf(exerciseGroup));
            ILPETestDescription eTest = new ILPETestDescription(course, issue, group, event);
            eTests.add(eTest);
        }

        // cache the result
        if (!eTests.isEmpty()) {
            // Only non-empty results are cached. Caching replaces whatever list was cached for any
            // other user or origin.
            cacheEtests(eTestCredentials.getUsername(), eTestCredentials.getOrigin(), eTests);
        }
        return eTests;
    }

    /**
     * Transmit the ETest results to server.
     *
     * @param eTestCredentials           Credentials to log in to the server
     * @param eTestDescription           ETest descriptor object
     * @param eTestLog                   ETest log file (as xml string)
     * @throws ILPAuthenticationException          Authentication failed at the server
     * @throws ILPServerCommunicationException     Communication to the server failed
     */
    @Override
    public void transmitETestResult(ILPETestCredentials eTestCredentials, ILPETestDescription eTestDescription,
            String eTestLog, String points, String mark) throws ILPAuthenticationException, ILPServerCommunicationException {
        Map<String, Object> postParameters = new HashMap<String, Object>();
        postParameters.put("username", eTestCredentials.getUsername());
        postParameters.put("password", eTestCredentials.getPassword());
        postParameters.put("secureCode", eTestCredentials.getSecureCode());

        // Stays "" when neither the issue's last update nor the product release date is set.
        String eBookDate = "";
        // Concatenating with "" sends every value as a string; a null id or event becomes the text
        // "null".
        postParameters.put("courseId", eTestDescription.getIssue().getCourse().getCourseId() + "");
        postParameters.put("issueId", eTestDescription.getIssue().getIssueId() + "");
        // Sends the numeric group code, the same form retrieveETests parses back with
        // ExerciseGroup.get.
        postParameters.put("exerciseGroup", String.valueOf(eTestDescription.getExerciseGroup().getCode()));
        postParameters.put("event", eTestDescription.getEvent() + "");

        // Points and mark go out exactly as the caller passes them, without parsing.
        postParameters.put("achievedPoints", points);
        postParameters.put("achievedMark", mark);

        postParameters.put("eTestXmlData", eTestLog);

        // read through license
        String userAgent = SystemHelper.userAgent();

        postParameters.put("licenceUser", ILPBookSettingsHelper.instance().currentUserSubject());

        // The issue's last-update date is preferred, and the product release date is the fallback.
        if (Objects.nonNull(eTestDescription.getIssue().getLastUpdate())) {
            eBookDate = eTestDescription.getIssue().getLastUpdate().toString();
        } else if (Objects.nonNull(eTestDescription.getIssue().getEProduct().getReleaseDate())) {
            eBookDate = eTestDescription.getIssue().getEProduct().getReleaseDate().toString();
        }

        postParameters.put("userAgent", userAgent);
        postParameters.put("eBookDate", eBookDate);
        postParameters.put("origin", eTestCredentials.getOrigin());

        // submit the etest resuls
        String submitServiceUrl = String.format("%s/%s/%s", integrationServerUrl, TRANSMIT_ETEST_RESULTS_SERVICE,
                getCurrentMandantId());
        // The response body is ignored. A 400 escapes as IllegalArgumentException because this
        // method does not catch it.
        doPost(submitServiceUrl, postParameters);
    }

    /**
     * Status mapping: 401 gives ILPAuthenticationException; 404 gives INVALID_SERVICE; 400 gives
     * an unchecked IllegalArgumentException, which callers use to mean "no result". 500 and any
     * other code besides 200 and 204 give INVALID_PARAMETER.
     */
    private JSONObject doPost(String urlString, Map<String, Object> postParameters)
            throws ILPAuthenticationException, ILPServerCommunicationException {
        JSONObject returnObject = new JSONObject();

        // create the connection object
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Limits only the connect phase to 30 seconds.
            connection.setConnectTimeout(30000);
            ConnectionHelper.installHostnameVerifier(connection);

            // create the request object
            JSONObject requestObject = new JSONObject(postParameters);

            // send post parameters
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            // The body is fully written and the writer closed before getResponseCode, which
            // completes the request and waits for the status.
            writer.write(requestObject.toString());
            writer.flush();
            writer.close();

            // get response code
            int responseCode = connection.getResponseCode();

            // handle http error codes as exceptions
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new ILPAuthenticationException();
            } else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new ILPServerCommunicationException(SERVER_COMMUNICATION_STATE_INVALID_PARAMETER);
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ILPServerCommunicationException(SERVER_COMMUNICATION_STATE_INVALID_SERVICE);
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                // Unchecked, so it stays out of the throws clause; retrieveETests and
                // isServiceAvailable catch it explicitly.
                throw new IllegalArgumentException();
            } else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new ILPServerCommunicationException(SERVER_COMMUNICATION_STATE_INVALID_PARAMETER);
            }

            // read received data
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            // readLine drops line breaks and the lines are joined directly. JSON treats newlines
            // outside strings as whitespace, so parsing is unaffected.
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            // A blank body, as with 204, keeps the empty object created at the start.
            if (StringUtils.isNotBlank(sb.toString())) {
                try {
                    returnObject = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    logger.error("Could not create JSON object, reason: " + e);
                    throw new ILPServerCommunicationException(SERVER_COMMUNICATION_STATE_INVALID_PARAMETER);
                }
            }
        } catch (IOException e) {
            // Reached for a malformed URL (MalformedURLException is an IOException), refused
            // connections, timeouts and stream errors, all reported as INVALID_SERVICE. The status
            // exceptions thrown above are not IOExceptions and pass straight through.
            logger.error("Could not send HTTP request to integration server, reason: " + e);
            throw new ILPServerCommunicationException(SERVER_COMMUNICATION_STATE_INVALID_SERVICE);
        } finally {
            if (connection != null) {
                // Runs on every path, including the status-code exceptions, so each call releases
                // its connection.
                connection.disconnect();
            }
        }

        return returnObject;
    }

    private String getCurrentMandantId() {
        // Lower-cases the course's mandant id for the URL path using the default locale, e.g.
        // "ABC" becomes "abc".
        return ILPBookRegistry.instance().getCurrentCourse().getMandantId().toLowerCase();
    }

    private List<ILPETestDescription> getCachedETests(String userName, String origin) {
        String cacheKey = createCacheKey(userName, origin);
        // Returns null when nothing is cached for this user and origin today, which makes
        // retrieveETests call the server.
        return cachedEtests.get(cacheKey);
    }

    private void cacheEtests(String userName, String origin, List<ILPETestDescription> eTests) {
        // Clearing first keeps the map at a single entry, so only the most recent user, origin and
        // day is served from cache.
        cachedEtests.clear(); // important, clear old cache
        String cacheKey = createCacheKey(userName, origin);
        cachedEtests.put(cacheKey, eTests);
    }

    private String createCacheKey(String userName, String origin) {
        // Joins user name, origin and the day as dd-MM-yyyy with no separator, e.g. user "u1" and
        // origin "x" give "u1x" followed by that day's date. A new day therefore yields a new key.
        return userName + origin + new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

}
