/*
 * Talks to an MMTS REST service through one OkHttp client and a base URL fixed at construction.
 * login posts form-encoded credentials and reads a success flag from the JSON reply;
 * getAuthorizedEtests posts a JSON search for the user's registrations in currently running events
 * and turns each linked content identifier plus the current course language into an
 * ILPETestingAuthorization holding only a scenario reference. Request failures become
 * ILPETestingException, while an unreadable search reply is logged and yields an empty list.
 */
package ch.miretec.ilp.book.etesting;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;

import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

public class ILPMMTSEtestingClient
{
  private static final String GET_ETEST_ROUTE = "/rest/entities/2.0/Registration/search?_omitLinks=true";
  private static final String LOGIN_ROUTE = "/login";
  private static ILogger logger = ILPLogManager.getLogger(ILPMMTSEtestingClient.class);

  private final OkHttpClient client;
  private final String baseUrl;


  /**
   * A blank URL throws IllegalArgumentException; the value is the base that both the login and the
   * search route are appended to.
   */
  public ILPMMTSEtestingClient(String authenticationUrl)
  {
    if ( StringHelper.isBlank(authenticationUrl) )
    {
      throw new IllegalArgumentException("Could not set basePath of MMTS eTesting client, because property: eTestBaseUrl is not set.");
    }

    client = new OkHttpClient();
    this.baseUrl = authenticationUrl;
  }

  public boolean login (final String username, final String password) throws ILPETestingException
  {
    FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
    formEncodingBuilder.add("username", username);
    formEncodingBuilder.add("password", password);
    RequestBody requestBody = formEncodingBuilder.build();

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.addHeader("Content-Type", "application/x-www-form-urlencoded");
    Request request = requestBuilder.url(this.baseUrl + LOGIN_ROUTE)
            .post(requestBody)
            .build();
    try
    {
      Response response = client.newCall(request).execute();
      // The HTTP status is not checked; only the JSON body decides, and a network error or a
      // non-JSON body ends in the catch below as ILPETestingException.
      return handleLoginResponse(response);
    }
    catch (Exception e)
    {
      throw new ILPETestingException("Could not perform login request: " + request, e);
    }

  }

  private boolean handleLoginResponse (Response response) throws IOException, JSONException
  {
    JSONObject responseJson = new JSONObject(response.body().string());
    // A reply without a success key gives false rather than an error.
    return responseJson.optBoolean("success", false);
  }


  public List<ILPETestingAuthorization> getAuthorizedEtests (final String username, final String password) throws ILPETestingException
  {
    String jsonBody = prepareGetETestsBody(username);
    MediaType mediaType = MediaType.parse("application/json");
    RequestBody requestBody = RequestBody.create(mediaType, jsonBody);
    Request.Builder requestBuilder = new Request.Builder();
    // The username goes only into the search body; the request authenticates with basic
    // credentials built from the fixed user name and the caller's password.
    requestBuilder.addHeader("Authorization", Credentials.basic("beook_rest_api", password));
    requestBuilder.addHeader("Content-Type", "application/json");
    requestBuilder.addHeader("X-Business-Unit", "mmtsbbz");
    Request request = requestBuilder.url(this.baseUrl + GET_ETEST_ROUTE)
            .post(requestBody)
            .build();

    try
    {
      Response response = client.newCall(request).execute();
      return handleGetAuthorizedEtestsResponseNew(response);
    }
    catch (Exception e)
    {
      throw new ILPETestingException("Could not perform getEtests request: " + request, e);
    }
  }


  private String prepareGetETestsBody (String username)
  {
    // the username sits in a quoted query literal inside a JSON string, so it is escaped for both levels
    String escapedUsername = escapeQuoted(escapeQuoted(username));
    // Selects event, content and user paths of registrations whose principal username matches and
    // whose event has first_course_date on or before today and last_course_date on or after today;
    // %s receives the doubly escaped username.
    return String.format("{\r\n" + "  \"paths\": [\"relEvent(event_nr,abbreviation,label,first_course_date,last_course_date)\",\r\n"
            + "            \"relBeook_content(unique_id,label_de)\",\r\n" + "            \"relUser(firstname,lastname)\"],\r\n"
            + "  \"where\": \"relUser.relPrincipal.username==\\\"%s\\\""
            + " and exists(relEvent where first_course_date <= date:\\\"today\\\" and last_course_date >= date:\\\"today\\\")\"\r\n" + "}", escapedUsername);
  }

  /**
   * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are not
   * doubled in the same pass; applied twice, a"b becomes a\"b and then a\\\"b. A null value is
   * returned unchanged.
   */
  private static String escapeQuoted (String value)
  {
    if (value == null)
    {
      return null;
    }
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Reads data[i].paths.relBeook_content.value.paths.unique_id.value for each entry; a reply that
   * is not JSON or has no data array is logged and gives an empty list instead of an exception.
   */
  private List<ILPETestingAuthorization> handleGetAuthorizedEtestsResponseNew (Response response) throws IOException
  {
    try
    {
      List<ILPETestingAuthorization> result = new ArrayList<>();
      JSONObject responseJson = new JSONObject(response.body().string());
      JSONArray dataArray = responseJson.getJSONArray("data");
      JSONObject singleDataObject;
      ILPETestingAuthorization singleObject;
      for(int i = 0; i < dataArray.length(); i++)
      {
        try
        {
          singleDataObject = dataArray.getJSONObject(i);
          JSONObject beookContent = singleDataObject.getJSONObject("paths");
          JSONObject beookContent2 = beookContent.getJSONObject("relBeook_content");
          // optJSONObject returns null when the content has no value object, and such
          // registrations are skipped without a log line.
          JSONObject eTestData = beookContent2.optJSONObject("value");
          if (eTestData != null)
          {
            String eTestIdentifier = eTestData.getJSONObject("paths").getJSONObject("unique_id").getString("value");
            logger.info("Found eTest identifier: " + eTestIdentifier);
            // The language is read from the current course at parse time, so identifier X1 with
            // language de gives scenario reference X1_de.
            String languageCode = ILPBookRegistry.instance().getCurrentCourse().getLanguageCode();
            String scenarioReference = String.format("%s_%s", eTestIdentifier, languageCode);
            singleObject = new ILPETestingAuthorization();
            singleObject.setScenarioReference(scenarioReference);
            result.add(singleObject);
          }
        } catch (Exception e)
        {
          // A failing entry, including one hit by a missing course, is logged with its index and
          // skipped while later entries are still read.
          logger.error("Could not get eTest identifer from dataArray with index: " + i, e);
        }

      }
      return result;
    }
    catch (Exception e)
    {
      logger.error("Could not parse getETests response", e);
      List<ILPETestingAuthorization> emptyResult = new ArrayList<>();
      return emptyResult;
    }
  }


}
