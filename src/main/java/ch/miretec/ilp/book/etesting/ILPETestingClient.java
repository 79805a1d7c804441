/*
 * Calls the eTesting REST service through a generated ETestingSystem1Api bound to one ApiClient,
 * which the constructor builds once with the base URL, a read timeout, app version and agent
 * headers, and proxy settings. authorize sends a one-day authorization request for a login and
 * flattens the returned details into ILPETestingAuthorization objects, throwing
 * ILPETestingException on any failure. sendRating submits one rating and reports the outcome as a
 * boolean, logging instead of throwing. Both calls set the Authorization header on the shared
 * ApiClient before their request.
 */
package ch.miretec.ilp.book.etesting;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.etesting.api.ETestingSystem1Api;
import ch.miretec.ilp.book.etesting.model.DetailResultResponse1;
import ch.miretec.ilp.book.etesting.model.ETestingAuthorizationDTO1;
import ch.miretec.ilp.book.etesting.model.ETestingAuthorizationDetail1;
import ch.miretec.ilp.book.etesting.model.ETestingAuthorizationRequest1;
import ch.miretec.ilp.book.etesting.model.ETestingAuthorizationResponse1;
import ch.miretec.ilp.book.etesting.model.ETestingAuthorizedItemDTO1;
import ch.miretec.ilp.book.etesting.model.ETestingRatingDTO1;
import ch.miretec.ilp.book.etesting.model.ETestingRatingRequest1;
import ch.miretec.ilp.book.etesting.model.ETestingRatingResponse1;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IADetailResult;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDate;

public class ILPETestingClient extends IAAbstractClient
{
  private static ILogger        logger                   = ILPLogManager.getLogger(ILPETestingClient.class);

  /**
   * 10 * 1000 = 10000, passed in initializeDefaultClient as the ApiClient read timeout.
   */
  private static int            CONNECT_TIMEOUT_ETESTING = 10 * 1000;
  private ApiClient             apiClient;
  private ETestingSystem1Api    eTestingClient;
  private String                eTestingBaseUrl          = "";

  /**
   * A blank base URL is rejected before anything is built, so apiClient and eTestingClient are set
   * once construction returns.
   */
  public ILPETestingClient(String eTestingBaseUrl)
  {
    if ( StringHelper.isBlank(eTestingBaseUrl) ) {
      throw new IllegalArgumentException("Could not set basePath of ETesting client, because property: eTestBaseUrl is not set.");
    }

    this.eTestingBaseUrl = eTestingBaseUrl;
    initializeDefaultClient();
  }

  /**
   * Runs from the constructor after eTestingBaseUrl is assigned, because setBasePath reads that
   * field; the proxy is applied to the ApiClient's HTTP client last.
   */
  @Override
  protected void initializeDefaultClient()
  {
    apiClient = new ApiClient();
    apiClient.setBasePath(this.eTestingBaseUrl);
    apiClient.setReadTimeout(CONNECT_TIMEOUT_ETESTING);
    apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
    apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());

    eTestingClient = new ETestingSystem1Api();
    eTestingClient.setApiClient(apiClient);
    initializeProxy(apiClient.getHttpClient());
  }

  public List<ILPETestingAuthorization> authorize(String login, String password, String authorizationHeader) throws ILPETestingException
  {
    ETestingAuthorizationDTO1 authorizationRequest = new ETestingAuthorizationDTO1();
    authorizationRequest.setLogin(login);
    authorizationRequest.setPassword(password);
    // Both date bounds are today, so the request covers only the current date.
    authorizationRequest.setDateFrom(LocalDate.now());
    authorizationRequest.setDateUntil(LocalDate.now());

    ETestingAuthorizationRequest1 authorizationRequest1 = new ETestingAuthorizationRequest1();
    authorizationRequest1.addEtestingAuthorizationDtosItem(authorizationRequest);

    try {
      // The header goes into the ApiClient that sendRating also uses, so each call sets it again
      // right before its own request.
      apiClient.addDefaultHeader("Authorization", authorizationHeader);
      ETestingAuthorizationResponse1 response = eTestingClient.etestingAuthorization(authorizationRequest1);

      // An ILPETestingException thrown here is caught by the catch below and wrapped once more, so
      // callers find it as the cause; a warning state is only logged and processing goes on.
      if ( IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState()) ) {
        throw new ILPETestingException("Global response from authorizeRequest returned an error. " + response.getGlobalResponse());
      }
      if ( IACommunicationHelper.isGlobalWarning(response.getGlobalResponse().getResultState()) ) {
        logger.info("AuthorizationRequest returned a warning: " + response.getGlobalResponse());
      }

      List<ILPETestingAuthorization> authorizationItems = new ArrayList<ILPETestingAuthorization>();
      // Null details and details without an item list are skipped, so an empty list comes back
      // when nothing qualifies.
      for (ETestingAuthorizationDetail1 detail : response.getEtestingAuthorizationDetails()) {
        if ( detail == null || detail.getEtestingAuthorizedItemDtos() == null ) {
          continue;
        }
        for (ETestingAuthorizedItemDTO1 authorizedItemDto : detail.getEtestingAuthorizedItemDtos()) {
          // The result is built from the enclosing detail, not the item, so a detail whose state
          // is not ResultStateOk drops every one of its items: three items under a failed detail
          // give three error log lines and nothing added.
          IADetailResult detailResult = createDetailResult(detail.getDetailResultResponse());
          if ( detailResult.getResultState() != IAAbstractResult.ResultState.ResultStateOk ) {
            logger.error("Detail response from authorizeRequest returned an error: " + detailResult);
            continue;
          }

          // Copies all four fields from the DTO; getItemReference maps to setItemReferene.
          ILPETestingAuthorization itemToSend = new ILPETestingAuthorization();
          itemToSend.setDate(authorizedItemDto.getDate());
          itemToSend.setItemReferene(authorizedItemDto.getItemReference());
          itemToSend.setScenarioReference(authorizedItemDto.getScenarioReference());
          itemToSend.setAuthorizationRatingState(authorizedItemDto.getState());
          authorizationItems.add(itemToSend);
        }
      }
      return authorizationItems;
    }
    catch (Exception e) {
      throw new ILPETestingException("Could authorize user " + login, e);
    }
  }

  /**
   * Unlike authorize, a warning counts as failure here, and no exception leaves the method: each
   * problem is logged and gives false.
   */
  public boolean sendRating(String itemReference, String login, String password, String rating, String scenarioSyncFile, String authorizationHeader)
  {
    ETestingRatingDTO1 ratingRequest = new ETestingRatingDTO1();
    ratingRequest.setItemReference(itemReference);
    ratingRequest.setLogin(login);
    ratingRequest.setPassword(password);
    ratingRequest.setRating(rating);
    ratingRequest.setScenarioSyncFile(scenarioSyncFile);

    ETestingRatingRequest1 ratingRequest1 = new ETestingRatingRequest1();
    ratingRequest1.addEtestingRatingDtosItem(ratingRequest);
    try {
      apiClient.addDefaultHeader("Authorization", authorizationHeader);
      ETestingRatingResponse1 response = eTestingClient.etestingRating(ratingRequest1);

      if ( IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState()) || IACommunicationHelper.isGlobalWarning(response.getGlobalResponse().getResultState()) ) {
        logger.error("Could not submit rating, resultResponse: " + response.getGlobalResponse());
        return false;
      }

      return true;
    }
    catch (Exception e) {
      logger.error("Could not send Rating. itemReference: " + itemReference + ". login: " + login + ". rating: " + rating, e);
      return false;
    }
  }

  /**
   * Copies state, code, localizable code, message and attributes into an IADetailResult; a null
   * argument throws NullPointerException, which authorize wraps.
   */
  private IADetailResult createDetailResult(DetailResultResponse1 detailResultResponse1)
  {
    IADetailResult detailResult = new IADetailResult(detailResultResponse1.getResultState(), detailResultResponse1.getResultCode(), detailResultResponse1.getLocalizableCode(), detailResultResponse1.getResultMessage(), detailResultResponse1.getResultAttributes());
    return detailResult;
  }

}
