package ch.miretec.ilp.uam;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.ILPFilePickerContext;
import ch.miretec.ilp.base.he.ResourceHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.IAGlobalResult;
import ch.miretec.ilp.book.ia.atma.ILPAtmaClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaModels;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * The asset exchange manager provides all assets realted 
 * features over the asset exchange.
 * 
 */
public class ILPAssetExchangeManager implements ResourceHelper.Abortable {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPAssetExchangeManager.class);
	
	
	// MEMBERS
	
	private final String[] FILE_EXTENSIONS = { "*.*" };
	
	/**
	 * This is the upload limit in MB when the course has no "assetExchangeMaxUploadSizeMB"
	 * property. Sizes are counted in decimal megabytes, where 1 MB is 1 000 000 bytes.
	 */
	private final int MAX_UPLOAD_FILE_SIZE_MB_DEFAULT = 1000;
	/**
	 * Images at or above this size in MB trigger the shrink prompt. The course property
	 * "assetExchangeImageResizeThresholdMB" overrides it.
	 */
	private final int MAX_IMAGE_FILE_SIZE_MB_DEFAULT = 4;
	
	/**
	 * Both factors are passed to the resource helper on every shrink pass, so each recursive pass
	 * applies them again to the already shrunk file.
	 */
	private static final float IMAGE_PIXEL_PERCENTAGE = 0.75f;
	private static final float IMAGE_COMPRESS_QUALITY = 0.8f;
	
	/**
	 * Created on the first instance() call, without locking.
	 */
	private static ILPAssetExchangeManager userAssetManager;
	
	/**
	 * Download state, fed back by ResourceHelper through the Abortable callbacks. reset() clears
	 * aborted and failed before each batch, but successful is only ever incremented.
	 */
	private boolean aborted = false;
	private int failed = 0;
	private int successful = 0;
	
	
	/**
	 * Receives the created link once both the upload and the server-side file config have
	 * succeeded.
	 */
	public interface FileUploadCallback {
		public void onSuccess(ILPLink link);
	}
	
	
	private ILPAssetExchangeManager() {
	}
	
	
	public static ILPAssetExchangeManager instance() {
		if( userAssetManager == null ) {
			userAssetManager = new ILPAssetExchangeManager();
		}
		return userAssetManager;
	}
	
	
	// ###
	// ### ASSET EXCHNAGE
	// ###
	
	
	/**
	 * Gets the tokenized asset exchange url for provided file reference.
	 * 
	 * @param fileReference
	 * @return
	 */
	public String getTokenizedAssetExchangeUrl(String fileReference) {
		
		Map<String, String> urls = getTokenizedAssetExchangeUrl(Arrays.asList(fileReference));
		return urls.get(fileReference);
	}
	
	
	/**
	 * Gets an remote tokenized file exchange url, for the selected fileLink.
	 * To get the url from the LMS you will need a tokenized url. This method
	 * calls the atma server to get one.
	 * 
	 * @param fileReferences references to get tokens for.
	 * @return
	 */
	public Map<String, String> getTokenizedAssetExchangeUrl(List<String> fileReferences) {
		// Returns null when the call throws, yields no result, or the global result reports an
		// error.
		try {
			ILPAtmaClient client = new ILPAtmaClient();
			ILPAtmaClient.FileExchangeAccessResult resultSynch = client.fileExchangeAccessSynch(fileReferences);
			if( resultSynch != null ) {
				// Check globalResult for success.
				if( resultSynch.getAbstractResult().getResultState() == IAAbstractResult.ResultState.ResultStateError ) {
					logger.error("Could not get tiokenized urls for assetExchnageFileReference : "
							 + StringHelper.truncateUUIDsFromString(fileReferences.toString())
							 + ", globalResult: " + resultSynch.getAbstractResult());
					IAGlobalResult globalResult = (IAGlobalResult) resultSynch.getAbstractResult();
					
					// Log the detail results.
					List<IADetailResult> detailResults = globalResult.getDetailResults();
					for( IADetailResult detailResult : detailResults ) {
						logger.warn("Could not get tokenizedUrl: " + StringHelper.truncateUUIDsFromString(detailResult.toString()));
					}
					return null;
				}
				Map<String, String> tokenizedUrls = resultSynch.getTokenizedUrls();
				return tokenizedUrls;
			}
		} catch (Exception e) {
			// UUIDs in the references are truncated before they are logged.
			logger.error("Could not get tokenized urls for file reference: "
					 + StringHelper.truncateUUIDsFromString(fileReferences.toString()));
		}
		return null;
	}
	
	
	/**
	 * Old default upload method, with some additional file shrink.
	 * 
	 * @param currentIssue The course def to the corresponding video file.
	 * @param currentTopic The topic onto which the video will be added.
	 * @param localStoreItemKey The lsik of the video which will be uploaded.
	 * @param callback The callback hanlder to apply after upload ist finished.
	 */
	public void pickAndUploadAssetExchangeFile(ILPIssueDef currentIssue, ILPTopic currentTopic, String localStoreItemKey, FileUploadCallback callback) {
		// All checks and the upload run in the callback below, after the user picks a file.
		ILPFilePickerContext filePickerContext = new ILPFilePickerContext();
		filePickerContext.putObjectToContext("currentIssue", currentIssue);
		filePickerContext.putObjectToContext("currentTopic", currentTopic);
		filePickerContext.putObjectToContext("localStoreItemKey", localStoreItemKey);
		filePickerContext.setCallback(new ILPFilePickerContext.ILPFilePickerCallback() {
			
			@Override
			public void onSuccess(String filePath) {
				try {
					ILPBookRegistry bookRegistry = ILPBookRegistry.instance();
					// The registry's picker context is cleared first, so it does not outlive this
					// pick even when a check below stops the flow.
					bookRegistry.setFilePickerContext(null);
					
					// Check picked file
					File file = new File(filePath);
					ILPCourseDef course = currentIssue.getCourse();
					// The checks run in this order: existence, blocked extension, cloud quota,
					// upload size. The first failing check alerts the user and returns before
					// anything is copied.
					if( !file.exists() ) {
						logger.warn("User selected a file that does not exist in the fileSystem: " + file.getAbsolutePath());
						ILPBaseRegistry.instance().getViewHelper().alertWarning("message.userTopic.upload.file.notfound");
						return;
					}
					
					// Check for blocked file extensions.
					if(ConverterUtil.containsBlockedExtensions(file.getAbsolutePath())) {
						logger.warn("User selected file with illegal file extension: " + file.getAbsolutePath());
						ILPBaseRegistry.instance().getViewHelper().alertWarning("message.userTopic.upload.file.forbidden.fileextension",
								 StringHelper.pathExtension(file.getAbsolutePath()));
						return;
					}
					
					// Check cloud storage limit first.
					boolean isAllowed_freeCloudStorage = ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager()
							 .isAllowedToUploadToCloudFileWithSize_currentStorageBytes(
							 file.length(), bookRegistry.getCloudService().sizeOfUserHome());
					if( !isAllowed_freeCloudStorage ) {
						ILPBaseRegistry.instance().getViewHelper().alertWarning("message.userTopic.upload.file.exceeded.cloud.storage");
						return;
					}
					
					// Check file size next
					int propertyIntWithName_max_upload_file_size = course
							 .propertyIntWithName_defaultValue("assetExchangeMaxUploadSizeMB",
							 		MAX_UPLOAD_FILE_SIZE_MB_DEFAULT); // property is in mb
					boolean isWithinUploadLimit = checkFileSize(file, propertyIntWithName_max_upload_file_size);
					if( !isWithinUploadLimit ) {
						logger.warn("File is to big for upload: " + file.getAbsolutePath()
								 + ", fileSize: " + (file.length() / 1000000L) + "mb.");
						ILPBaseRegistry.instance().getViewHelper().alertWarning("message.userTopic.upload.file.too.big",
								 propertyIntWithName_max_upload_file_size);
						return;
					}
					
					// The copy is made before any resizing, so shrinking works on the workspace
					// copy and the user's original file is left untouched.
					File relativeFilePathAssetExchange = copyMediaFileToExchangeFolder(file, "assetExchange", currentIssue);
					
					// Resize if needed.
					int propertyIntWithName_max_image_file_size = course
							 .propertyIntWithName_defaultValue("assetExchangeImageResizeThresholdMB",
							 		MAX_IMAGE_FILE_SIZE_MB_DEFAULT); // property is in mb
					// The threshold is checked against the original file; the copy has the same
					// size at this point.
					if( FileHelper.isImageFilename(file.getName()) ) {
						boolean isImageWithinImageLimit = checkFileSize(file, propertyIntWithName_max_image_file_size);
						if( !isImageWithinImageLimit ) {
							// A false return means the user declined, so nothing is uploaded. If
							// the shrink throws, the method still returns true and the unshrunk
							// copy is uploaded.
							if( !askUserAndShrinkImage(relativeFilePathAssetExchange, propertyIntWithName_max_image_file_size) ) {
								// If user selected not to shrink from askUserAndShrinkImage, than abort!
								return; 
							}
						}
					}
					
					// The original file is used only for the cancel log. The workspace copy is
					// what gets uploaded.
					uploadAssetExchangeFile(currentTopic, file, relativeFilePathAssetExchange, localStoreItemKey, callback);
					
				} catch( Exception e ) {
					// Any exception ends the flow here with only a log entry and no alert.
					logger.error("Could not select file for upload.", e);
				}
			}
			
			
			@Override
			public void onFailure() {
				logger.error("Could not select file for media upload.");
			}
			
		});
		
		// The picker accepts every extension. Blocked extensions are rejected after picking.
		ILPBaseRegistry.instance().getResourceHelper().pickFileWithFilePickerContext(FILE_EXTENSIONS, filePickerContext);
	}
	
	
	/**
	 * If user selected to shrink image, display another
	 * option dialog which will let choose if the user want'ed to shrink even
	 * for this one upload (only this or always).
	 * 
	 * @param relativeFilePathAssetExchange The image as a relative file path.
	 * @param thresholdMB
	 */
	private boolean askUserAndShrinkImage(File relativeFilePathAssetExchange, final int thresholdMB) {
		// Returns false only when the user answers No or closes the dialog. Any other answer, or
		// an exception, returns true.
		try {
			// Image to large -> Ask user for resize to fit or abort upload attempt.
			int response;
			if (!ILPBookSettingsHelper.instance().getAlwaysShrinkImagesExtendedUserTopic()){
				// show the dialog only if the 'always shrink images'-option is not set
				response = ILPBaseRegistry.instance().getViewHelper().askOptionCode(
								"title.userTopic.upload.file.image.too.big",
								"message.userTopic.upload.file.image.too.big", "label.yes", "label.yes.always",
								"label.no");
			}else{
				// 0 is the index of "label.yes", so once "always shrink" is stored the dialog is
				// skipped and the image is shrunk directly.
				response = 0; // simulate 'yes'-response, will shrink the image
			}
			if( response == 0 ) {
				// YES, ONCE -> Shrink image.
				resizeImage(
						 new File(ILPBaseTypes.getWorkspaceUserFolder(), relativeFilePathAssetExchange.toString()), thresholdMB);
			} else
			if( response == 1 ) {
				// YES, ALWAYS -> Set persist setting, then shrink image.
				ILPBookSettingsHelper.instance().setAlwaysShrinkImagesExtendedUserTopic(true);
				// The copy is resolved against the workspace user folder, because it was stored
				// there under its relative path.
				resizeImage(
						 new File(ILPBaseTypes.getWorkspaceUserFolder(), relativeFilePathAssetExchange.toString()), thresholdMB);
			} else
			if( response == 2 || response == -1 ) {
				// NO or CANCEL -> Abort upload
				logger.warn("User dont want to shrink the image.");
				ILPBaseRegistry.instance().getViewHelper().alertWarning("message.userTopic.upload.file.too.big");
				return false;
			}
		} catch (Exception e) {
			logger.error("Could not shrink image: " + relativeFilePathAssetExchange + ", be kind and upload the image in full size.");
		}
		return true;
	}
	
	
	/**
	 * Default upload method, with some additional file shrink. This method will
	 * execute the upload to the users asset exchnage.
	 * 
	 * @param currentTopic The topic onto which the video will be added.
	 * @param file The picked file (full) which will be uploaded.
	 * @param relativeFilePathAssetExchange The file which has been copied to asset exchange folder, with user-shrink applied.
	 * @param localStoreItemKey The lsik of the video which will be uploaded.
	 * @param callback The callback handler to apply after upload ist finished.
	 */
	public void uploadAssetExchangeFile(ILPTopic currentTopic, final File file, final File relativeFilePathAssetExchange, final String localStoreItemKey, final FileUploadCallback callback) {
		// The upload works on the workspace copy. The server-side file config and the topic link
		// are created only once the upload finishes.
		ILPBaseRegistry.instance().getResourceHelper().uploadExchangeFileToUserCloud(relativeFilePathAssetExchange,
				new ResourceHelper.ILPFileExchangeUploadCallback() {

					@Override
					public void finished() {
						createFileConfigExchange(relativeFilePathAssetExchange, currentTopic, localStoreItemKey, callback);
					}

					@Override
					public void canceled() {
						logger.warn("User has aborted video file upload: " + file.getAbsolutePath());
						// Cancel only notifies the user. Nothing is removed here.
						ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("Erfolgreich abgebrochen! ");
					}

				});
	}
	
	
	/**
	 * Downloads the asset exchange file to local store and if successfully synchronizes it with local exchange folder configuration.
	 * @param links The asset exchange links.
	 * @return True if succeeded without failure.
	 */
	public boolean downloadAssetExchangeFileByLinks(List<ILPLink> links) {
		// Returns false for a null or empty list and on any exception.
		boolean result = false;
		try {
			// Checks that the link is an asset exchange link.
			if( links != null && !links.isEmpty() ) {
				List<String> fileReferences = new ArrayList<>();
				for (ILPLink link : links) {
					// Each link's reference is collected as it is, without checking the link type.
					fileReferences.add(link.getFileReference());
				}
				result = downloadAssetExchangeFileByFileReferences(fileReferences);
			} else {
				logger.error("Link is not a AssetExchange link: " + links);
			}
		} catch( Exception e ) {
			logger.error("Could not download files form s3: " + links);
		}
		return result;
	}
	
	
	/**
	 * Downloads the asset exchange file and if successfully synchronizes it with local exchange folder configuration.
	 * 
	 * @param fileReferences
	 * 	- some file references to download.
	 * @return true if succeeded without failure.
	 */
	public boolean downloadAssetExchangeFileByFileReferences(List<String> fileReferences) {
		boolean result = false;
		if( fileReferences != null && !fileReferences.isEmpty() ) {
			// The counters live on the shared singleton, so they are cleared per batch before
			// downloading.
			reset();
			
			// Get the tokenized uls.
			Map<String, String> assetExchnageFileReference_url_map =
					 getTokenizedAssetExchangeUrl(fileReferences);

			// A null or empty URL map downloads nothing, so the result is false.
			if( assetExchnageFileReference_url_map != null && !assetExchnageFileReference_url_map.isEmpty() ) {
				// Download each file.
				for( Map.Entry<String, String> entry : assetExchnageFileReference_url_map.entrySet() ) {
					// Checked between files, so an abort stops the loop before the next file.
					if( this.aborted) break;
					
					String tokenizedUrl = entry.getValue();
					String fileReference = entry.getKey();
					try {
						// Build filePath.
						File absoluteFilePath = ILPAssetExchangeManager.buildAbsoluteFilePath(ILPCourseManager.instance().fetchLinkByFileReference(fileReference));
						// This manager is passed as the Abortable, so the helper reports aborts
						// and failures back through abort() and failed().
						ILPBaseRegistry.instance().getResourceHelper().downloadExchangeFile(
								 new URL(tokenizedUrl), absoluteFilePath, this);
					} catch (MalformedURLException e) {
						// A malformed URL is only logged and does not increase failed, so it does
						// not make the result false.
						logger.error("Could not download assetExchnage file from tokenized url: "
								 + StringHelper.truncateUUIDsFromString(StringHelper.removeURLParams(tokenizedUrl)));
					}
				}
				// Download was successful if no failur occured and not cancelled.
				result = this.failed == 0 && !this.aborted;
			}
		} else {
			logger.error("Could not download assetExchange files from references. Provides references list ar null or empty.");
		}
		return result;
	}
	
	
	/**
	 * Creates the file config onto the atma server, so user can access the file store asset.
	 * 
	 * @param relativeFilePathExchange The file which was uploaded.
	 * @param currentTopic On which topic the file will be added.
	 * @param localStoreItemKey The corresponding lsik.
	 * @param callback
	 */
	private void createFileConfigExchange(final File relativeFilePathExchange, final ILPTopic currentTopic, final String localStoreItemKey, final FileUploadCallback callback) {
		// Basic data.
		File file = new File(ILPBaseTypes.getWorkspaceUserFolder(), relativeFilePathExchange.toString());
		String mimeType = FileHelper.getMimeTypeOfFile(file);
		// The remote key is the user's S3 base path followed by the relative workspace path, so it
		// mirrors the local layout.
		String filePath = FileHelper.stringToValidS3Key(getUserRemoteBasePath() + relativeFilePathExchange.toString());
		
		// Config
		ILPAtmaModels.ATMAFileConfigExchangeSave dto = new ILPAtmaModels().new ATMAFileConfigExchangeSave();
		dto.setFilePath(filePath);
		// A new random UUID is generated for each upload. The same reference goes into the remote
		// config and into the local link, and later downloads look the link up by it.
		final String fileReference = generateExchangeFileReference();
		dto.setFileReference(fileReference);
		dto.setTitle(relativeFilePathExchange.getName());
		// The length is narrowed to int. Lengths above 2 147 483 647 bytes do not fit; the default
		// 1000 MB limit stays below that.
		dto.setFileSize(Long.valueOf(file.length()).intValue());
		dto.setMimeType(mimeType);
		
		// Save asset exchnage file on atma.
		List<ILPAtmaModels.ATMAFileConfigExchangeSave> fileConfig_saves = new ArrayList<>();
		fileConfig_saves.add(dto);
		ILPAtmaClient client = new ILPAtmaClient();
		client.fileConfigExchangeSaveSynch(fileConfig_saves, new ILPAtmaClient.FileConfigExchangeSaveCallback() {

			@Override
			public void onSuccess(IAAbstractResult abstractResult) {
				// Logging errors, if any...
				IAGlobalResult globalResult = (IAGlobalResult) abstractResult;
				final List<IADetailResult> detailResults = globalResult.getDetailResults();
				// Any detail result counts as failure. In that case no link is added and the
				// callback is not called.
				if( detailResults != null && !detailResults.isEmpty() ) {
					logger.warn("One or more file conifgs could not be saved on atma.");
					for (IADetailResult anResult : detailResults) {
						logger.error(anResult);
					}
					
				} else {
					// Save file config for atma was success.
					logger.info("Successfully create file config on atma.");
					
					ILPLink link = addLinkToTopic(currentTopic, fileReference,
							 relativeFilePathExchange.toString(), localStoreItemKey, mimeType);
					if( link != null ) {
						callback.onSuccess(link);
					}
				}
			}


			@Override
			public void onFailure(IAAbstractResult abstractResult) {
				logger.error("Could not create file config on atma: " + abstractResult);
				
			}
			
		});
	}
	
	
	private ILPLink addLinkToTopic(ILPTopic currentTopic, String fileReference,
			String relativeFilePath, String localStoreItemKey, String mimeType) {
		// Add link to topic.
		ILPLink link = null;
		// On a database error the link is logged and null is returned.
		try {
			// Generate link
			link = new ILPLink();
			link.setFileReference(fileReference);
			link.setName(new File(relativeFilePath).getName());
			// The stored URL is the relative workspace path. doesAssetExistLocally and
			// buildAbsoluteFilePath resolve it against the workspace user folder.
			link.setUrl(StringHelper.normalizeForFilePath(relativeFilePath));
			link.setType(ILPLink.LinkType.LINK_TYPE_ASSET_EXCHANGE.getCode());
			link.setLocalStoreItemKey(localStoreItemKey);
			link.setMimeType(mimeType);
			
			// Save
			link.setTopic(currentTopic);
			ILPPersistenceManager.instance().getLinkDao().create(link);
			
		} catch( SQLException e ) {
			logger.error("Could not create link: " + link + ", for userTopic: " + currentTopic, e);
			link = null;
		}
		return link;
	}
	
	
	private void startVideoConversionOnAtma(File sourceFile, File targetFile) {
		// Map the source path to the output path.
		String userRemoteBasePath = getUserRemoteBasePath();
		String remoteSourcePath = FileHelper.stringToValidS3Key(userRemoteBasePath + sourceFile.toString());
		// Only the parent folder of targetFile is sent as the output path.
		String remoteOutputPath = FileHelper.stringToValidS3Key(userRemoteBasePath + targetFile.getParent());
		Map<String, String> sourcePath_targetPath_map = new HashMap<>();
		sourcePath_targetPath_map.put(remoteSourcePath, remoteOutputPath);
		
		ILPAtmaClient client = new ILPAtmaClient();
		client.videoConvertCreateSynch(sourcePath_targetPath_map, new ILPAtmaClient.VideoConvertCreateCallback() {
			
			@Override
			public void onSuccess(IAAbstractResult abstractResult) {
				// Analyse results
				final IAGlobalResult globalResult = (IAGlobalResult) abstractResult;
				final List<IADetailResult> detailResults = globalResult.getDetailResults();
				if( detailResults != null && !detailResults.isEmpty() ) {
					logger.warn("One or more video converison jobs could not be created.");
					for (IADetailResult detailResult : detailResults) {
						logger.error(detailResult);
					}
				} else {
					logger.info("Successfully create converison job/s.");
				}
			}
			
			
			@Override
			public void onFailure(IAAbstractResult abstractResult) {
				logger.error("Could not start video conversion: " + abstractResult);
			}
			
		});
	}
	
	
	// ### RESIZE MEDIA FILE
	
	/**
	 * The provided image will be
	 * proportionally shrunken and saved again.
	 * If the shrunken image is STILL too big, this method
	 * will recursively continue to safe the target again.
	 * 
	 * @param file
	 * @param thresholdMB
	 * @return
	 */
	private File resizeImage(File file, int thresholdMB) {
		try {
			// Create file to use as temporary file.
			String fileExtension = StringHelper.pathExtension(file.getAbsolutePath());
			// The image is copied to "<path>_tmp.<ext>" and re-encoded back to its own path, so
			// the file keeps its name for the later upload.
			File sourceFile = new File(file + "_tmp." + fileExtension);
			FileUtils.copyFile(file, sourceFile);
			
			// Delete original image.
			if( sourceFile.exists() ) {
				// The original is deleted only after the temp copy exists.
				FileUtils.forceDelete(file);
			}
			
			// Shrink and write image to file again.
			try {
				ILPBaseRegistry.instance().getResourceHelper().resizeImage(sourceFile, file,
						 IMAGE_PIXEL_PERCENTAGE, IMAGE_COMPRESS_QUALITY);
			} catch (IOException e) {
				// Put the original image back from the temp copy.
				FileUtils.deleteQuietly(file);
				FileUtils.moveFile(sourceFile, file);
				throw e;
			}
			
			// Delete temp (source) file.
			if( sourceFile.exists() ) {
				FileUtils.forceDelete(sourceFile);
			}
			
			// If after one shrink attempt, the shrunken file is still to big,
			// try it again, recursively.
			if( !checkFileSize(file, thresholdMB) ) {
				// Each pass shrinks the file again by the same factors while it is still at or
				// above the threshold.
				resizeImage(file, thresholdMB);
			}
		} catch (IOException e) {
			logger.error("Could not resize image: " + file, e);
		}
		
		return null;
	}
	
	
	// ###
	// ### HELPER
	// ###
	
	private String getUserRemoteBasePath() {
		return "s3://" + ILPProfileManager.instance().getCurrentProfile().getEnvironment().propertyStringById("AMAZONS3_BUCKET_NAME")
				 + "/" + ILPBookRegistry.instance().getCloudService().getRemoteRootFolder();
	}
	
	
	/**
	 * Returns the path relative to the workspace user folder, or null if the file is null or does
	 * not exist.
	 */
	private File copyMediaFileToExchangeFolder(File file, String subFolder, ILPIssueDef currentIssue) throws IOException {
		File result = null;
		if( file != null && file.exists() ) {
			result = buildRelativeFilePath(file, subFolder, currentIssue);
			
			File target = new File(ILPBaseTypes.getWorkspaceUserFolder(), result.toString());
			if( !target .getParentFile().exists() ) {
				target.getParentFile().mkdirs();
			}
			FileUtils.copyFile(file, target);
			logger.info("Successfully copied file from file: " + file + " to: " + target);
		}
		return result;
	}
	
	
	private File buildRelativeFilePath(File file, String subFolder, ILPIssueDef currentIssue) {
		// Build friendly file name	
		String friendlyFilename = StringHelper.makeFileSystemFriendlyFilename(file.getName());
		// The layout is "<subFolder>/<issue path fragment>/<random UUID>/<friendly name>", so files
		// with the same friendly name in one issue still get paths of their own.
		return new File(subFolder + "/" + ILPSynchronizer.instance()
					.relativePathFragmentForIssue(currentIssue) + "/" + generateExchangeFileReference() + "/" + friendlyFilename);
	}
	
	
	
	private String generateExchangeFileReference() {
		return UUID.randomUUID().toString();
	}
	
	
	private boolean checkFileSize(File file, long maxSizeInMegaByte) {
		// Uses decimal megabytes and a strict less-than. With 4 MB, 3 999 999 bytes passes and 4
		// 000 000 fails. The long parameter keeps the product in long arithmetic.
		return file.length() < maxSizeInMegaByte * 1000000;
	}
	
	
	public String getUrl(ILPLink link) {
		// Returns "" for a null link, and also when the lookup throws.
		if( link == null ) {
			logger.warn("Could not get url from link, link object is null.");
			return "";
		}
		
		String url = "";
		try {
			// A local copy takes precedence and yields an absolute file path. Otherwise a
			// tokenized remote URL is fetched.
			if( doesAssetExistLocally(link) ) {
				url = buildAbsoluteFilePath(link).getAbsolutePath();
			} else {
				// File is only on atma			
				
				String assetExchangeFileReference = link.getFileReference();
				Map<String, String> assetExchangeFileReferenceUrlMap = getTokenizedAssetExchangeUrl(Arrays.asList(assetExchangeFileReference));
				url = assetExchangeFileReferenceUrlMap.get(assetExchangeFileReference);
			}
		} catch (Exception e) {
			logger.error("Could not get Url from link: " + link);
		}
		return url;
	}
	
	
	public static boolean doesAssetExistLocally(ILPLink link) {
		if( link != null ) {
			// link.getUrl() holds the relative workspace path written by addLinkToTopic.
			File assetExchangeFile = new File(ILPBaseTypes.getWorkspaceUserFolder(), link.getUrl());
			return assetExchangeFile.exists();
		}
		return false;
	}
	
	
	/**
	 * Unlike doesAssetExistLocally, this has no null check, so link must not be null.
	 */
	public static File buildAbsoluteFilePath(ILPLink link) {
		return new File(ILPBaseTypes.getWorkspaceUserFolder(), link.getUrl());
	}


	@Override
	public void abort() {
		// Stays set until reset(), which downloadAssetExchangeFileByFileReferences calls before
		// each batch.
		this.aborted = true;
	}


	@Override
	public void failed() {
		this.failed++;
		
	}


	@Override
	public void successful() {
		this.successful++;
		
	}


	@Override
	public void reset() {
		this.aborted = false;
		this.failed = 0;
		
	}
		
}
