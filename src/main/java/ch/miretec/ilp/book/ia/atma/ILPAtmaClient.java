/*
 * Talks to the atma server through the generated AtmaClient1Api. It turns local inputs into
 * request DTOs, sends each request with a fresh correlation id, and maps the global and per-item
 * result states into IAGlobalResult and IADetailResult objects. Every request method goes through
 * atmaClient, which initializeDefaultClient builds on top of the shared apiClient. Downloads run
 * in two steps: first tokenized URLs are fetched through either the basic or the license
 * file-access request, chosen by the type of the first target; then each valid result is fetched
 * with HttpDownloadUtility into its local folder and flagged as downloaded. The save and delete
 * calls report through callbacks, and the nested enum maps server response codes to localized
 * labels.
 */
package ch.miretec.ilp.book.ia.atma;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.atma.ApiClient;
import ch.miretec.ilp.book.atma.ApiException;
import ch.miretec.ilp.book.atma.api.AtmaClient1Api;
import ch.miretec.ilp.book.atma.auth.ApiKeyAuth;
import ch.miretec.ilp.book.atma.model.DetailResultResponse1;
import ch.miretec.ilp.book.atma.model.FileAccessBasicDTO1;
import ch.miretec.ilp.book.atma.model.FileAccessBasicDetail1;
import ch.miretec.ilp.book.atma.model.FileAccessBasicRequest1;
import ch.miretec.ilp.book.atma.model.FileAccessBasicResponse1;
import ch.miretec.ilp.book.atma.model.FileAccessDTO1;
import ch.miretec.ilp.book.atma.model.FileAccessDetail1;
import ch.miretec.ilp.book.atma.model.FileAccessRequest1;
import ch.miretec.ilp.book.atma.model.FileAccessResponse1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeDeleteDTO1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeDeleteDetail1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeDeleteRequest1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeDeleteResponse1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeSaveDTO1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeSaveDetail1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeSaveRequest1;
import ch.miretec.ilp.book.atma.model.FileConfigExchangeSaveResponse1;
import ch.miretec.ilp.book.atma.model.FileExchangeAccessDTO1;
import ch.miretec.ilp.book.atma.model.FileExchangeAccessDetail1;
import ch.miretec.ilp.book.atma.model.FileExchangeAccessRequest1;
import ch.miretec.ilp.book.atma.model.FileExchangeAccessResponse1;
import ch.miretec.ilp.book.atma.model.GlobalResultResponse1;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.he.HttpDownloadUtility;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Client for communication with the atma server.
 */
public class ILPAtmaClient extends IAAbstractClient {

  /**
   * Shared by all instances; every failure path below only logs through it and then returns null
   * or a failure result rather than throwing.
   */
  private static ILogger logger = ILPLogManager.getLogger(ILPAtmaClient.class);

  /**
   * Configured once in initializeDefaultClient. The atmaClient below sends every request through
   * it, so the base path, read timeout, version and agent headers, API key and proxy set there
   * apply to all calls.
   */
  private ApiClient apiClient;
  private AtmaClient1Api atmaClient;

  /**
   * The order matters: apiClient is fully configured (base path, timeout, headers, auth, proxy)
   * before it is handed to the new AtmaClient1Api, so the API wrapper sees the finished setup.
   */
  @Override
  protected void initializeDefaultClient() {
    apiClient = new ApiClient();
    apiClient.setBasePath(ILPBaseRegistry.instance().getAtmaServerUrl());
    apiClient.setReadTimeout(DEFAULT_READ_TIMEOUT);    
    apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
    apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());
    // Configure API key authorization: AuthorizationHeader
    ApiKeyAuth apiKeyAuth = (ApiKeyAuth) apiClient.getAuthentication("AuthorizationHeader");
    // The ID token is put into the AuthorizationHeader key only when the initial profile is not
    // active; otherwise the key stays as the new ApiClient created it.
    if (!ILPProfileManager.isInitialProfileActive()) {
      apiKeyAuth.setApiKey(getIdToken());
    }     
    // Applies the base class proxy settings directly to the HTTP client underneath the generated
    // client.
    initializeProxy(apiClient.getHttpClient());
    
    atmaClient = new AtmaClient1Api();
    atmaClient.setApiClient(apiClient);
  }

  /*******************************************************************************
   * Callbacks for user interface
   *******************************************************************************/

  public interface AssetManagerUICallback extends AssetManagerCallback {

  }

  /**
   * Receives the outcome of downloadAssetsAsynch. Implementations that also implement the empty
   * AssetManagerUICallback marker have the work passed to the resource helper's synchExecute
   * instead of a new thread.
   */
  public interface AssetManagerCallback {

    /**
     * Gets the whole result list, including entries skipped as invalid or failed during transfer,
     * so callers must check each result's downloaded flag.
     */
    void downloadFinished(List<ILPAtmaDownloadResult> assetResults);

    /**
     * Called only when no tokenized URLs were obtained; the list passed in may be null or empty,
     * and downloadFinished is not called in that case.
     */
    void downloadFailed(List<ILPAtmaDownloadResult> assetResults);
  }

  /**
   * onSuccess is called whenever the server's global state is not an error, even if some entries
   * failed; those failed details are attached to the result.
   */
  public interface FileConfigExchangeSaveCallback {

    void onSuccess(IAAbstractResult globalResponse);

    /**
     * Receives an empty IAAbstractResult when no entry was valid, an IAGlobalResult wrapping the
     * ApiException on transport failure, or the server's error global response without details.
     */
    void onFailure(IAAbstractResult globalResponse);

  }

  /**
   * Follows the same success and failure rules as FileConfigExchangeSaveCallback, for
   * fileConfigExchangeDeleteSynch.
   */
  public interface FileConfigExchangeDeleteCallback {

    void onSuccess(IAAbstractResult globalResponse);

    void onFailure(IAAbstractResult globalResponse);

  }
  
  public interface VideoConvertCreateCallback {
    
    void onSuccess(IAAbstractResult globalResponse);

    void onFailure(IAAbstractResult globalResponse);

  }
  

  /**
   * Inner, non-static result holder that pairs the global outcome with the tokenized URLs. Only
   * fileExchangeAccessSynch creates it.
   */
  public class FileExchangeAccessResult extends Object {

    private IAAbstractResult abstractResult;
    /**
     * Maps each file reference echoed by the server to its tokenized URL. Only details whose state
     * is OK are put in, and the map stays null when the one-argument constructor is used.
     */
    private Map<String, String> tokenizedUrls;

    public FileExchangeAccessResult(IAAbstractResult abstractResult, Map<String, String> tokenizedUrls) {
      super();
      this.abstractResult = abstractResult;
      this.tokenizedUrls = tokenizedUrls;
    }

    /**
     * Used for ApiExceptions and global errors, so getTokenizedUrls returns null for these
     * results.
     */
    public FileExchangeAccessResult(IAAbstractResult abstractResult) {
      super();
      this.abstractResult = abstractResult;
    }

    public Map<String, String> getTokenizedUrls() {
      return tokenizedUrls;
    }

    public IAAbstractResult getAbstractResult() {
      return abstractResult;
    }

  }

  /**
   * Requests the tokenized exchange url for each file reference. If the global result is an error, only the global response is set.
   ***/
  public FileExchangeAccessResult fileExchangeAccessSynch(List<String> pathNames) {

    logger.info("Get tokenized urls for file references: " + pathNames);

    // A null or empty list throws, but blank entries are only skipped. If every entry is blank,
    // the request is still sent with an empty DTO list, unlike the save and delete methods, which
    // report failure without calling the server.
    if (pathNames == null || pathNames.isEmpty())
      throw new IllegalArgumentException("FileReference cannot be null.");

    List<FileExchangeAccessDTO1> fileExchangeAccess = new ArrayList<FileExchangeAccessDTO1>();

    for (String pathName : pathNames) {
      if (StringHelper.isBlank(pathName)) {
        logger.warn("Skip file reference, fileReference cannot be null or empty.");
        continue;
      }
      FileExchangeAccessDTO1 dto = new FileExchangeAccessDTO1();
      // Each DTO gets its own generated id, separate from the correlation id of the whole request.
      dto.setDtoId(IACommunicationHelper.generateDtoId());
      dto.setFileReference(pathName);
      fileExchangeAccess.add(dto);
    }

    FileExchangeAccessRequest1 request = new FileExchangeAccessRequest1();
    request.setFileExchangeAccessBasicDtos(fileExchangeAccess);

    // One correlation id per call is passed to the server and stored in every returned result, so
    // log lines and server responses can be matched.
    String correlationId = IACommunicationHelper.generateCorrelationId();
    FileExchangeAccessResponse1 response = null;
    try {
      response = atmaClient.fileExchangeAccess(correlationId, "", "", request);
    } catch (ApiException e) {
      logger.error("Could not get tokenized exchange urls from atma: ", e);
      // On transport failure no map is built, and the result carries only the correlation id and
      // the exception.
      return new FileExchangeAccessResult(new IAGlobalResult(correlationId, e));
    }

    // Any state that isGlobalError does not treat as an error continues here, so a partly failed
    // request still yields URLs for the entries that succeeded.
    if (!IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {

      Map<String, String> assetDownloadUrlsByPathName = new HashMap<String, String>();

      List<IADetailResult> detailResults = new ArrayList<IADetailResult>();

      for (FileExchangeAccessDetail1 detail : response.getFileExchangeAccessDetails()) {
        // A detail that is not OK becomes an IADetailResult and its URL is dropped; an OK detail
        // adds only its URL.
        if (!IACommunicationHelper.isGlobalOk(detail.getDetailResultResponse().getResultState())) {
          detailResults.add(createDetailResult(detail.getDetailResultResponse()));
        } else {
          // Keyed by the file reference the server returns. If two details carry the same
          // reference, the later URL replaces the earlier one.
          assetDownloadUrlsByPathName.put(detail.getFileAccessDto().getFileReference(), detail.getFilePathTokenUrl());
        }
      }

      // createGlobalResponse attaches the failed details only when the global state does not map
      // to ResultStateOk. For example, a global OK with one failed detail returns a plain OK
      // result, and that detail's file is simply missing from the map.
      IAAbstractResult globalResponse = createGlobalResponse(response.getGlobalResponse(), detailResults, correlationId);
      return new FileExchangeAccessResult(globalResponse, assetDownloadUrlsByPathName);
    } else {
      return new FileExchangeAccessResult(createGlobalResponse(response.getGlobalResponse(), null, correlationId));
    }
  }

  /**
   * Saves the given list of file configurations on atma and returns the global response and all failed detail responses in the callback.
   * 
   * @param fileConfigs
   */
  public void fileConfigExchangeSaveSynch(List<ILPAtmaModels.ATMAFileConfigExchangeSave> fileConfigs, FileConfigExchangeSaveCallback pathNames) {
    if (fileConfigs == null || fileConfigs.isEmpty())
      throw new IllegalArgumentException("FileConfigs are null or empty.");

    List<FileConfigExchangeSaveDTO1> fileExchangeConfigs = new ArrayList<FileConfigExchangeSaveDTO1>();

    for (ILPAtmaModels.ATMAFileConfigExchangeSave fileConfig : fileConfigs) {

      // An entry needs both a path and a reference. Title, size and MIME type are copied as they
      // are and may be null.
      if (StringHelper.isBlank(fileConfig.getFilePath()) || StringHelper.isBlank(fileConfig.getFileReference())) {
        logger.warn("Skip entry, either filePath or fileReference is empty.");
        continue;
      }

      FileConfigExchangeSaveDTO1 dto = new FileConfigExchangeSaveDTO1();
      dto.setDtoId(IACommunicationHelper.generateDtoId());
      dto.setFileReference(fileConfig.getFileReference());
      dto.setFilePath(fileConfig.getFilePath());
      dto.setFileTitle(fileConfig.getTitle());
      dto.setFileSize(fileConfig.getFileSize());
      dto.setMimeType(fileConfig.getMimeType());
      fileExchangeConfigs.add(dto);
      // The path is logged with UUIDs truncated by StringHelper.
      logger.info("Start fileConfig exchange save with file: " + StringHelper.truncateUUIDsFromString(fileConfig.getFilePath()));
    }

    // If every entry was skipped, failure is reported with an empty IAAbstractResult. No server
    // call is made and no correlation id exists.
    if (fileExchangeConfigs.isEmpty()) {
      pathNames.onFailure(new IAAbstractResult());
      return;
    }

    FileConfigExchangeSaveRequest1 request = new FileConfigExchangeSaveRequest1();
    request.setFileConfigExchangeSaveDtos(fileExchangeConfigs);

    String correlationId = IACommunicationHelper.generateCorrelationId();
    FileConfigExchangeSaveResponse1 response = null;
    try {
      response = atmaClient.fileConfigExchangeSave(correlationId, "", "", request);
    } catch (ApiException e) {
      logger.error("Could not save file config exchange on atma: ", e);
      // The ApiException is wrapped together with the correlation id generated just above.
      pathNames.onFailure(new IAGlobalResult(correlationId, e));
      return;
    }

    // Non-error global states go to onSuccess. Only details that are not OK are collected, and
    // they are attached only if the global state is not ResultStateOk.
    if (!IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
      List<IADetailResult> detailResults = new ArrayList<IADetailResult>();
      for (FileConfigExchangeSaveDetail1 detail : response.getFileConfigExchangeSaveDetails()) {
        if (!IACommunicationHelper.isGlobalOk(detail.getDetailResultResponse().getResultState())) {
          detailResults.add(createDetailResult(detail.getDetailResultResponse()));
        }
      }

      IAAbstractResult globalResponse = createGlobalResponse(response.getGlobalResponse(), detailResults, correlationId);
      pathNames.onSuccess(globalResponse);
    } else {
      // For a global error, the failed details are not inspected; the callback gets only the
      // global part.
      pathNames.onFailure(createGlobalResponse(response.getGlobalResponse(), null, correlationId));
    }
  }

  /**
   * Deletes the file config exchange for each file reference and returns the result in the callback.
   * 
   * @param fileReferences
   ***/
  public void fileConfigExchangeDeleteSynch(List<String> fileReferences, FileConfigExchangeDeleteCallback pathNames) {

    logger.info("Start fileConfigExchange delete with fileReferences. " + fileReferences);

    // Null or empty input throws; blank references are skipped one by one below.
    if (fileReferences == null || fileReferences.isEmpty())
      throw new IllegalArgumentException("FileReferences are null or empty. ");

    List<FileConfigExchangeDeleteDTO1> fileConfigExchangeDeleteDtos = new ArrayList<FileConfigExchangeDeleteDTO1>();

    for (String fileReference : fileReferences) {
      if (StringHelper.isBlank(fileReference)) {
        logger.warn("Skip entry fileReference is null or empty.");
        continue;
      }
      FileConfigExchangeDeleteDTO1 dto = new FileConfigExchangeDeleteDTO1();
      dto.dtoId(IACommunicationHelper.generateDtoId());
      dto.setFileReference(fileReference);
      fileConfigExchangeDeleteDtos.add(dto);
    }

    // If every reference was blank, failure is reported with an empty result before any server
    // call.
    if (fileConfigExchangeDeleteDtos.isEmpty()) {
      pathNames.onFailure(new IAAbstractResult());
      return;
    }

    FileConfigExchangeDeleteRequest1 request = new FileConfigExchangeDeleteRequest1();
    request.setFileConfigExchangeDeleteDtos(fileConfigExchangeDeleteDtos);

    String correlationId = IACommunicationHelper.generateCorrelationId();
    FileConfigExchangeDeleteResponse1 response;
    try {
      response = atmaClient.fileConfigExchangeDelete(correlationId, "", "", request);
    } catch (ApiException e) {
      logger.error("Could not delete file config exchange on atma: ", e);
      pathNames.onFailure(new IAGlobalResult(correlationId, e));
      return;
    }

    // Same mapping as in the save method: non-error states call onSuccess with the failed details
    // attached, and an error state calls onFailure with the global response only.
    if (!IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {

      List<IADetailResult> detailResults = new ArrayList<IADetailResult>();
      for (FileConfigExchangeDeleteDetail1 detail : response.getFileConfigExchangeDeleteDetails()) {
        if (!IACommunicationHelper.isGlobalOk(detail.getDetailResultResponse().getResultState())) {
          detailResults.add(createDetailResult(detail.getDetailResultResponse()));
        }
      }

      IAAbstractResult globalResponse = createGlobalResponse(response.getGlobalResponse(), detailResults, correlationId);
      pathNames.onSuccess(globalResponse);

    } else {
      pathNames.onFailure(createGlobalResponse(response.getGlobalResponse(), null, correlationId));
    }
  }

  public void videoConvertCreateSynch(Map<String, String> videoReferences,  VideoConvertCreateCallback pathNames){
    throw new NotImplementedException();
  }
  
  /*******************************************************************************
   * Get Tokenized Urls
   *******************************************************************************/

  /**
   * Get tokenized urls for the given list of download targets.
   * 
   * @param downloadTargets
   * @return result, an empty list for empty input
   */
  public List<ILPAtmaDownloadResult> getTokenizedUrls(List<? extends ILPBasicFileAccessDTO> downloadTargets) {
    // Null or empty input gives a new empty list (logged as an error), but for non-empty input the
    // private helpers return null when the request or parsing fails, so callers must handle both.
    if (downloadTargets == null || downloadTargets.isEmpty()) {
      logger.error("Empty file access dtos.");
      return new ArrayList<ILPAtmaDownloadResult>();
    } else if (isBasicDto(downloadTargets)) {
      return getTokenizedBasicUrls(downloadTargets);
    } else {
      return getTokenizedLicenseUrls(downloadTargets);
    }
  }

  /*******************************************************************************
   * Download assets
   *******************************************************************************/

  /**
   * Download assets for the given list of download targets. For implementations of {@link AssetManagerUICallback}, the downloads are executed through the resource helper,
   * otherwise on a new thread.
   * 
   * @param basicFileAccessDTOs
   * @param progressIndicator
   * @param delegate
   * @param desEncrypter
   */
  public void downloadAssetsAsynch(final List<? extends ILPBasicFileAccessDTO> basicFileAccessDTOs, final ILPProgressIndicator progressIndicator, final AssetManagerCallback delegate, final DESEncrypter desEncrypter) {
    // UI callbacks have the download passed to the resource helper's synchExecute. The callback is
    // then invoked from wherever that helper runs the Runnable.
    if (delegate instanceof AssetManagerUICallback) {
      ILPBaseRegistry.instance().getResourceHelper().synchExecute(new Runnable() {
        @Override
        public void run() {
          downloadTargetsDelegate(basicFileAccessDTOs, progressIndicator, delegate, desEncrypter);
        }
      });
    } else {
      // Other callbacks get an unnamed new thread, and both callback methods are invoked on that
      // thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          downloadTargetsDelegate(basicFileAccessDTOs, progressIndicator, delegate, desEncrypter);
        }
      }).start();
    }
  }

  /**
   * Synchronous download of the given targets.
   * 
   * @param targets
   * @return the download results, or null if no tokens could be obtained
   */
  public List<ILPAtmaDownloadResult> downloadAssetsSynch(List<? extends ILPBasicFileAccessDTO> targets, ILPProgressIndicator progressIndicatorListener, DESEncrypter desEncrypter) {
    // Blocks the calling thread for the token request and every download. It returns null when no
    // tokens were obtained; otherwise it returns all results with their downloaded flags set.
    return downloadTargets(targets, progressIndicatorListener, desEncrypter);
  }

  /**
   * Wraps the single target in a list, so downloadTargets passes the progress listener straight to
   * the downloader.
   */
  public List<ILPAtmaDownloadResult> downloadAssetsSynch(ILPBasicFileAccessDTO target, ILPProgressIndicator progressIndicatorListener, DESEncrypter desEncrypter) {
    List<ILPBasicFileAccessDTO> targets = new ArrayList<ILPBasicFileAccessDTO>();
    targets.add(target);
    return downloadTargets(targets, progressIndicatorListener, desEncrypter);
  }

  /**
   * Unlike downloadTargets, it gives the listener to every download, does not remove a file that
   * blocks the folder, and catches only IOException. Runtime exceptions thrown here reach the
   * thread or the resource helper, and no callback is invoked for them.
   */
  private void downloadTargetsDelegate(List<? extends ILPBasicFileAccessDTO> targets, ILPProgressIndicator progressIndicatorListener, AssetManagerCallback callback, DESEncrypter desEncrypter) {
    List<ILPAtmaDownloadResult> assets = isBasicDto(targets)
      ? getTokenizedBasicUrls(targets)
      : getTokenizedLicenseUrls(targets);
      // No tokens means failure reported once; no file is attempted.
      if (assets == null || assets.isEmpty()) {
        callback.downloadFailed(assets);
        return;
      }
      for (ILPAtmaDownloadResult asset : assets) {
        // Invalid responses are skipped but stay in the list handed to downloadFinished, with the
        // downloaded flag unset.
        if (!IACommunicationHelper.isValidAtmaResponse(asset))
          continue;
        try {
          HttpDownloadUtility downloader = new HttpDownloadUtility();
          downloader.setDesEncrypter(desEncrypter);
          // forceMkdir creates the folder and any missing parents. It throws an IOException if a
          // plain file occupies the path; that is caught below and logged, and the asset stays not
          // downloaded.
          FileUtils.forceMkdir(new File(asset.getFileAccessDTO().getLocalFolder()));
          URL targetUrl = new URL(asset.getTokenizedUrl());
          if (downloader.downloadFile(targetUrl, asset.getFileAccessDTO().getLocalFolder(), progressIndicatorListener, 30)) {
            asset.setSucessfullyDownloaded(true);
          } else {
            logger.error("Could not download file: " + asset.getFileAccessDTO().getFileReference());
          }
        } catch (IOException e) {
          logger.error("Could not download file: " + asset.getFileAccessDTO().getFileReference(), e);
        }
      }
      // Reached after every asset was tried, whatever the individual outcomes were.
      callback.downloadFinished(assets);

  }

  private List<ILPAtmaDownloadResult> downloadTargets(List<? extends ILPBasicFileAccessDTO> targets, ILPProgressIndicator progressIndicatorListener, DESEncrypter desEncrypter) {
    List<ILPAtmaDownloadResult> assets = isBasicDto(targets)
      ? getTokenizedBasicUrls(targets)
      : getTokenizedLicenseUrls(targets);

    // Also covers null from the token helpers after a transport, global or parsing failure; the
    // null return is what downloadAssetsSynch documents.
    if (assets == null || assets.isEmpty()) {
      logger.warn("Could not get tokens for n files: " + (targets != null
        ? targets.size()
        : "null"));
      return null;
    }
    // a single target reports its progress directly, several targets report per finished file
    ILPProgressIndicator passInProgressIndicator = null;
    // Example: with 4 targets each download gets a null indicator, and after each valid asset is
    // tried, setProgress(0.25f) is called on the listener. Assets skipped by the validity check do
    // not trigger that call, because the check happens before it.
    if (targets.size() == 1)
      passInProgressIndicator = progressIndicatorListener;

    for (ILPAtmaDownloadResult asset : assets) {
      if (!IACommunicationHelper.isValidAtmaResponse(asset))
        continue;
      try {
        HttpDownloadUtility downloader = new HttpDownloadUtility();
        downloader.setDesEncrypter(desEncrypter);
        // if within the local folder there is a file with the same name, avoid the exception: java.io.IOException: Mkdirs failed to create as file already exists
        File localFolder = new File(asset.getFileAccessDTO().getLocalFolder());
        // The return value of delete is ignored. If the file cannot be removed, forceMkdir throws
        // and the generic catch below logs the failure for this asset only.
        if (localFolder.exists() && !localFolder.isDirectory())
          localFolder.delete();
        FileUtils.forceMkdir(localFolder);
        URL targetUrl = new URL(asset.getTokenizedUrl());
        if (downloader.downloadFile(targetUrl, asset.getFileAccessDTO().getLocalFolder(), passInProgressIndicator, 30)) {
          asset.setSucessfullyDownloaded(true);
        } else {
          // A false return leaves the asset not downloaded; the downloader's last error code and
          // message are logged to explain why.
          logger.warn("Could not download file: " + asset.getFileAccessDTO().getFileReference() + ", status: " + downloader.getLastErrorCode() + ", error: " + downloader.getLastErrorMessage());
        }
      } catch (Exception e) {
        // Catches any exception, including a malformed URL, so one bad asset does not stop the
        // remaining downloads.
        logger.error("Could not download file: " + asset.getFileAccessDTO().getFileReference(), e);
      }
      if (passInProgressIndicator == null && progressIndicatorListener != null)
        progressIndicatorListener.setProgress(1f / targets.size());
    }
    // Contains every result from the token request, including skipped and failed ones; check the
    // downloaded flag.
    return assets;
  }

  /*******************************************************************************
   * Get tokenized download urls
   *******************************************************************************/

  private List<ILPAtmaDownloadResult> getTokenizedBasicUrls(List<? extends ILPBasicFileAccessDTO> targets) {
    // Basic DTO ids are positional rather than generated. For example, 3 targets get the ids i0,
    // i1 and i2 in list order.
    FileAccessBasicRequest1 atmaRequest = new FileAccessBasicRequest1();
    List<FileAccessBasicDTO1> fileAccessDtos = new ArrayList<FileAccessBasicDTO1>();

    int sequenceNo = 0;
    for (ILPBasicFileAccessDTO target : targets) {
      fileAccessDtos.add(target.asSwaggerBasicDTO("i" + sequenceNo));
      sequenceNo++;
    }

    atmaRequest.setFileAccessBasicDtos(fileAccessDtos);
    // The basic key and secret from the registry travel inside the request body; this call takes
    // only the correlation id, not the extra arguments the other endpoints receive.
    atmaRequest.setBasicKey(ILPBaseRegistry.instance().getAtmaBasicAuthenticationKey());
    atmaRequest.setBasicSecret(ILPBaseRegistry.instance().getAtmaBasicAuthenticationSecret());

    FileAccessBasicResponse1 atmaResponse = null;
    String correlationId = IACommunicationHelper.generateCorrelationId();
    try {
      atmaResponse = atmaClient.fileAccessBasic(correlationId, atmaRequest);
    } catch (ApiException e) {
      logger.error("Could not get tokenized urls from atma: " + fileAccessDtos + " with correlationid: " + correlationId, e);
      // ApiException and any other exception both give null, which the callers treat as "no
      // tokens".
      return null;
    } catch (Exception e) {
      logger.error("Could not get tokenized urls from atma: " + fileAccessDtos + " with correlationid: " + correlationId, e);
      return null;
    }

    // A global error is only logged. Processing continues, and any details the server still
    // returned are used.
    if (IACommunicationHelper.isGlobalError(atmaResponse.getGlobalResponse().getResultState())) {
      logger.error("Could not get tokenized urls from atma: " + fileAccessDtos + " with correlationid: " + correlationId + ". GlobalResult: " + atmaResponse.getGlobalResponse());
    }

    // A missing or empty detail list gives null, not an empty list.
    if (atmaResponse.getFileAccessBasicDetails() == null || atmaResponse.getFileAccessBasicDetails().isEmpty()) {
      return null;
    }

    try {
      List<ILPAtmaDownloadResult> assets = new ArrayList<ILPAtmaDownloadResult>();
      for (FileAccessBasicDetail1 baseAsset : atmaResponse.getFileAccessBasicDetails()) {
        // If building any one result throws, the whole list is discarded and null is returned.
        ILPAtmaDownloadResult asset = new ILPAtmaDownloadResult(baseAsset);
        assets.add(asset);
      }
      return assets;
    } catch (Exception e) {
      logger.error("Could not parse access result from atma. " + atmaResponse + " reason: ", e);
      return null;
    }
  }

  private List<ILPAtmaDownloadResult> getTokenizedLicenseUrls(List<? extends ILPBasicFileAccessDTO> targets) {
    FileAccessRequest1 request = new FileAccessRequest1();
    List<FileAccessDTO1> fileAccessDtos = new ArrayList<FileAccessDTO1>();
    for (ILPBasicFileAccessDTO target : targets) {
      // Precondition: every target must be an ILPFileAccessDTO. This cast is outside any try
      // block, so a ClassCastException reaches the caller. Each DTO gets a generated id, unlike
      // the positional ids in the basic request.
      ILPFileAccessDTO fileAccessTarget = (ILPFileAccessDTO) target;
      fileAccessDtos.add(fileAccessTarget.asSwaggerDTO(IACommunicationHelper.generateDtoId()));
    }

    request.setFileAccessDtos(fileAccessDtos);

    FileAccessResponse1 response = null;
    String correlationId = IACommunicationHelper.generateCorrelationId();
    try {
      response = atmaClient.fileAccess(correlationId, "", "", request);
    } catch (ApiException e) {
      logger.error("Could not get tokenized urls from atma with correlationid: " + correlationId + ", responseCode: " + e.getCode() + ", responseBody: " + e.getResponseBody() + ", fileAccessDtos: " + fileAccessDtos, e);
      // A read timeout, seen as the ApiException's cause, also shows a warning to the user through
      // the view helper before null is returned.
      if (e.getCause() instanceof SocketTimeoutException) {
        ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.course.download.timeout");
      }
      return null;
    } catch (Exception e) {
      logger.error("Could not get tokenized urls from atma with correlationid: " + correlationId + ", fileAccessDtos: " + fileAccessDtos, e);
      return null;
    }

    // As in the basic request, a global error is only logged, and the details are still read
    // below.
    if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
      logger.error("Could not get tokenized urls from atma: " + fileAccessDtos + " with correlationid: " + correlationId + ". GlobalResult: " + response.getGlobalResponse());
    }

    // A missing or empty detail list gives null here too.
    if (response.getFileAccessDetails() == null || response.getFileAccessDetails().isEmpty()) {
      return null;
    }

    try {
      List<ILPAtmaDownloadResult> assets = new ArrayList<ILPAtmaDownloadResult>();
      for (FileAccessDetail1 baseAsset : response.getFileAccessDetails()) {
        ILPAtmaDownloadResult asset = new ILPAtmaDownloadResult(baseAsset);
        assets.add(asset);
      }
      return assets;
    } catch (Exception e) {
      logger.error("Could not parse access result from atma. " + response + " reason: ", e);
      return null;
    }
  }

  /*******************************************************************************
   * Helpers
   *******************************************************************************/

  private boolean isBasicDto(List<? extends ILPBasicFileAccessDTO> downloadTargets) {
    // Null or empty gives false, which sends such input to the license path in the download
    // methods.
    if ((downloadTargets == null) || downloadTargets.isEmpty()) {
      return false;
    }
    // Only the first element is inspected. Any target that is not an ILPFileAccessDTO there
    // selects the basic request for the whole list.
    return !(downloadTargets.get(0) instanceof ILPFileAccessDTO);
  }

  /**
   * Converts the server's state string through ResultState.get and copies the code, localizable
   * code, message and attributes into an IAGlobalResult. Detail results are added only for non-OK
   * states, and a null list is skipped.
   */
  private IAAbstractResult createGlobalResponse(GlobalResultResponse1 response, List<IADetailResult> detailResults, String correlationId) {

    IAAbstractResult.ResultState resultState = IAAbstractResult.ResultState.get(response.getResultState());

    IAGlobalResult globalError = new IAGlobalResult(correlationId, resultState, response.getResultCode(), response.getLocalizableCode(), response.getResultMessage(), response.getResultAttributes());

    globalError.setCorrelationId(correlationId);

    if (resultState == IAAbstractResult.ResultState.ResultStateOk)
      return globalError;
    else {
      if (detailResults != null)
        globalError.addAllDetailResult(detailResults);
      return globalError;
    }

  }

  /**
   * Copies the five fields as they are; the result state stays the raw value from the response.
   */
  private IADetailResult createDetailResult(DetailResultResponse1 detailResultInfos) {
    return new IADetailResult(detailResultInfos.getResultState(), detailResultInfos.getResultCode(), detailResultInfos.getLocalizableCode(), detailResultInfos.getResultMessage(),
        detailResultInfos.getResultAttributes());
  }

  /*******************************************************************************
   * Atma Response Codes
   *******************************************************************************/

  public enum AtmaResponseCode {
    /**
     * Fallback returned by get for any code not in the table. Its key "undefined" does not follow
     * the 'label.response.code.' prefix rule.
     */
    RESPONSE_CODE_UNDEFINED("UNDEFINED", "undefined"),
    // download failed backend errors
    RESPONSE_CODE_ATMA_ERROR_ASSET_SERVER_ACTION_FAILED("ATMA_ERROR_ASSET_SERVER_ACTION_FAILED", "label.response.code.atma.error.asset.server.action.failed"),
    RESPONSE_CODE_ATMA_ERROR_FILE_CONFIGURATION_NOT_FOUND("ATMA_ERROR_FILE_CONFIGURATION_NOT_FOUND", "label.response.code.atma.error.file.configuration.not.found"),
    RESPONSE_CODE_ATMA_ERROR_TARGET_ASSET_SERVICE_NOT_FOUND("ATMA_ERROR_TARGET_ASSET_SERVICE_NOT_FOUND", "label.response.code.atma.error.target.asset.service.not.found"),
    RESPONSE_CODE_ATMA_ERROR_FILE_ACCESS_NOT_AUTHORIZED("ATMA_ERROR_FILE_ACCESS_NOT_AUTHORIZED", "label.response.code.atma.error.file.access.not.authorized");

    /**
     * Filled once in the static block from every constant's code. If two constants shared a code,
     * the later one would replace the earlier in the lookup.
     */
    private final static Map<String, AtmaResponseCode> codeLookup = new HashMap<String, AtmaResponseCode>();
    static {
      for (AtmaResponseCode t : EnumSet.allOf(AtmaResponseCode.class))
        codeLookup.put(t.getCode(), t);
    }

    /**
     * Server-side code string matched exactly by get; the lookup is case-sensitive.
     */
    private final String code;
    /**
     * The localizedKey is a key in the localized strings to retrieve a localized message. In order to avoid duplicate keys, always give a label name starting with 'label.response.code.'
     */
    private final String localizedKey;

    private AtmaResponseCode(String code, String localizedKey) {
      this.code = code;
      this.localizedKey = localizedKey;
    }

    public String getCode() {
      return this.code;
    }

    /**
     * An unknown code, or null (HashMap allows a null key lookup), gives RESPONSE_CODE_UNDEFINED
     * instead of null, so callers never need a null check.
     */
    public static AtmaResponseCode get(String code) {
      AtmaResponseCode responseCode = codeLookup.get(code);
      return responseCode != null
        ? responseCode
        : AtmaResponseCode.RESPONSE_CODE_UNDEFINED;
    }

    // The localized name. The localized keys have to be found in the localized strings files. See localizedKey.
    public String localizedName() {
      // Resolves the key on each call through LocalizedString, so the text follows the current
      // localization rather than being cached in the constant.
      return LocalizedString.getInstance().lookup(localizedKey);
    }
  }

}
