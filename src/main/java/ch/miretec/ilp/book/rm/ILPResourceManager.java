/*
 * Decides how a book resource is opened, downloaded, stored and removed, based on its
 * ResourceLocation, its asset definition and the settings of its course. urlForOpeningResource
 * tries local file access first, then web links, then database content, and falls back to a
 * tokenized asset-server URL from ILPAtmaClient. Downloads go either straight over HTTP or through
 * that tokenized URL into the workspace. A successful asset download switches the resource to a
 * local location, and deleting the local file switches it back to the server location. Each such
 * change is written through the resource DAO of ILPPersistenceManager.
 */
package ch.miretec.ilp.book.rm;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPResourceHtmlEmbedder;
import ch.miretec.ilp.book.he.HttpDownloadUtility;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.atma.ILPAtmaClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaDownloadResult;
import ch.miretec.ilp.book.ia.atma.ILPFileAccessDTO;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceLocation;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ILPResourceManager {

	private static ILogger logger = ILPLogManager.getLogger(ILPResourceManager.class);
	private static ILPResourceManager sharedInstance = null;
	
	/**
	 * Lazily creates one shared manager on the first call and returns that same object on every
	 * later call.
	 */
	public static ILPResourceManager instance(){
		if (sharedInstance == null){
			sharedInstance = new ILPResourceManager();
		}
		return sharedInstance;
	}

	public boolean isReadableLocally(ILPResource resource) {
		return resource.getResourceLocation().isSupportsFileAccess();
	}

	/**
	 * A location that does not support download always wins; without an issue or course there is
	 * nothing to forbid it, so true; otherwise the course property "allowDownloadResources"
	 * decides, defaulting to true.
	 */
	public boolean isDownloadable(ILPResource resource) {
		if (!resource.getResourceLocation().isSupportsDownload()){
			return false;
		}
		
		if (resource.getIssue()==null || resource.getIssue().getCourse()==null){
			return true;
		}
		return resource.getIssue().getCourse().propertyBooleanWithName_defaultValue("allowDownloadResources", true);
	}
	
	/**
	 * Returns null when the resource has no absolute path or the path cannot be turned into a file
	 * URL.
	 */
	public URL urlForOpeningLocalResource(ILPResource resource) {
		File path = resource.getAbsolutPath();
		if (path != null){
			try {
				return path.toURI().toURL();
			} catch (MalformedURLException e) {
				logger.error("Could not convert file path to url: " + path, e);
			}
		}

		return null;
	}

	public String requestToLoadResourse(ILPResource resource) {
		// Any failure, including a missing absolute path, is logged and answered with null instead
		// of being thrown.
		try {
			String ss = ILPBaseTypes.localResourceUrlString() + resource.getAbsolutPath().toString();
			return ss;
		} catch (Exception e) {
			logger.error("Could not format request to load local resource: " + resource, e);
		}
		return null;
	}

	public URL urlForOpeningResource(ILPResource resource) {
		// File access is tried first, and a bad path returns null at once instead of falling
		// through to the other location types.
		if (resource.getResourceLocation().isSupportsFileAccess()){
			try {
				return resource.getAbsolutPath().toURI().toURL();
			} catch (MalformedURLException e) {
				logger.error("Could not parse absolut path to URL: " + resource.getAbsolutPath(), e);
				return null;
			}
		}
		
		// A malformed href is only logged, so control continues to the later checks and usually
		// ends at getAssetServerUrl.
		if (resource.getResourceLocation() == ResourceLocation.RESOURCE_LOCATION_WEB 
		|| 	resource.getResourceLocation() == ResourceLocation.RESOURCE_LOCATION_WEB_MEDIA){
			try {
				return new URL(resource.getHref());
			} catch (MalformedURLException e) {
				logger.error("Could not convert href to url: " + resource.getHref()  , e);
			}
		}
		
		if (resource.getResourceLocation() == ResourceLocation.RESOURCE_LOCATION_DATABASE){
			try {
				// Database content is not a file or link, so the resource's primary-key URL is
				// wrapped into the app's local resource-loading page address.
				String ss = ILPBaseTypes.encodePageWithBundleUrl2LocalResourceLoadingPage(ILPResourceHtmlEmbedder.formatResourcePkUrl(resource));
				return new URL(ss);
			} catch (Exception e) {
				logger.error("Could not convert resource.data to url: " + resource.getHref(), e);
			}
		}
		
		
		// For any other location this yields a tokenized asset-server URL, or null when the
		// resource is not on an asset or media-edit server.
		return getAssetServerUrl(resource);
	}

	/**
	 * Asks the asset server for a tokenized download URL for one asset, using the license with
	 * valid usage from the asset's product; this is a blocking call.
	 */
	public URL getAssetServerUrl(ILPResource resource) {
		if (resource.getResourceLocation() == ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER ||
			resource.getResourceLocation() == ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_SERVER){
			//try to tokenize..
	        try {
	        	List<ILPFileAccessDTO> dtos = new ArrayList<ILPFileAccessDTO>();
	        	ILPFileAccessDTO dto = new ILPFileAccessDTO(resource.getAssetDefinition(), resource.getAssetDefinition().getAssetProduct().determineLicenseWithValidUsage());
	        	dtos.add(dto);
				
				//do it synchron....
				List<ILPAtmaDownloadResult> results = new ILPAtmaClient().getTokenizedUrls(dtos);

				// Only the first result is used, because exactly one DTO was sent; an empty or
				// null result gives null.
				if (results != null && !results.isEmpty()){
					return new URL(results.get(0).getTokenizedUrl());
				}
	        } catch (MalformedURLException e) {
	        	logger.error("Could not get tokenized url for resoruce: " + resource, e);
	        }
		}
        return null;
	}

	public boolean needsDownloadResource(ILPResource resource) {
		return !isResourceDownloadedLocal(resource);
	}

	/**
	 * True only if the resource is marked as local asset or local media-edit, is externally
	 * downloadable, is an asset resource, and its file really exists on disk.
	 */
	public boolean isResourceDownloadedLocal(ILPResource resource) {
		if (!resource.getResourceLocation().equals(ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL) &&
			!resource.getResourceLocation().equals(ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_LOCAL)){
			return false;
		}

		if (!resource.isExternalDownloadable()){
			return false;
		}
		
		if (!resource.isAssetResource()){
			return false;
		}
		
		File file = resource.getAbsolutPath();
		if (file == null){
			return false;
		}
		return FileHelper.fileExistsAtPath(file.getAbsolutePath());
	}

	public boolean downloadResource_progressIndicator(ILPResource resource, ILPProgressIndicator progressIndicator){
		// The timeout scales with the file size, with 30 as the value passed in when the size
		// gives no better figure.
		int seconds = ILPBaseSettingsHelper.instance().calculateDownloadTimeoutSecsForFileSize(resource.getSizeBytes(), 30);
		return downloadResource_progressIndicator(resource, progressIndicator, seconds);
	}
	
	public boolean downloadResource_progressIndicator(ILPResource resource, ILPProgressIndicator progressIndicator, int timeoutInSec) {
		// Asset resources need login, network and a tokenized URL; everything else is fetched
		// directly from its href into its absolute path.
		if (resource.isAssetResource()){
			return downloadAssetResourceFromAssetServer_progressIndicator(resource, progressIndicator, timeoutInSec, null);
		} else {
			//plain http file....
			HttpDownloadUtility downloader = new HttpDownloadUtility();
			File file = resource.getAbsolutPath();

			try {
				return downloader.downloadFile(new URL(resource.getHref()), file.getAbsolutePath(), progressIndicator, timeoutInSec);
			} catch (Exception e) {
				logger.error("Could not download resource: " + resource.getHref(), e);
			}
			return false;
		}
	}
	
	private boolean downloadAssetResourceFromAssetServer_progressIndicator(final ILPResource resource, final ILPProgressIndicator progressIndicator, final int timeoutInSec, final DESEncrypter encrypter){
		// These checks run before any server call, so the user gets a message and nothing is
		// touched when offline or logged out.
		if (!UIDevice.currentDevice().networkAvailable(false)){
			ILPBaseRegistry.instance().getViewHelper().sayCode("message.network.notAvailable");
			return false;
		}
		
		if (!ILPBookSettingsHelper.instance().isLoggedIn()){
			ILPBaseRegistry.instance().getViewHelper().sayCode("message.asset.login.required");
			return false;
		}
		
		//need to fetch tokenizedUrl......
		URL url = this.getAssetServerUrl(resource);
		if (url == null){
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.asset.resourceNotFound");
			logger.error("Could not create assetServer url for resource: " + resource);
			return false;
		}
		
		boolean downloadNeeded = true;
		File destFile = null;
		try {
			// Media-edit files go to the media-edit workspace and are reused if already present;
			// plain assets go to the assets folder and are always downloaded again.
			if (resource.getAssetDefinition().isMediaEdit()){
				destFile = new File(ILPBaseTypes.getWorkspaceMediaEdit(), resource.getAssetDefinition().getRelativeFilePath());
				if (destFile.exists()){
					downloadNeeded = false;
				}
			} else {
				destFile = new File(ILPBaseTypes.getWorkspaceAssetsFolder(), resource.getAssetDefinition().getRelativeFilePath());
			}
			
			if (downloadNeeded){
				HttpDownloadUtility downloader = new HttpDownloadUtility();
				// When an encrypter is given, the downloader uses it while writing the file; with
				// null the file is written unchanged.
				if (encrypter != null){
					downloader.setDesEncrypter(encrypter);
				}
				if (!downloader.downloadFile(url, destFile.getAbsolutePath(), progressIndicator, timeoutInSec)){
					ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.asset.resourceNotFound");
					logger.error("Could not create assetServer url for resource: " + resource);
					return false;
				}
			}
			
			//update the resource.....
			if (resource.getAssetDefinition().isMediaEdit()){
				resource.setResourceLocation(ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_LOCAL);
			} else {
				resource.setResourceLocation(ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL);
			}
			resource.setHref(resource.getAssetDefinition().getRelativeFilePath());
			ILPPersistenceManager.instance().getResourceDao().update(resource);
			
			return true;
		} catch (IOException e) {
			logger.error("Could not download resource: " + resource, e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internal.error");
		} catch (SQLException e) {
			logger.error("Could not update resource: " + resource, e);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internal.error");
		}
		
		return false;
	}
	
	public void synchronizeAssetServerFile_course_intoLocalPath_unzip_progressIndicator_encrypter(String relativePath, ILPCourseDef course, String localLog, boolean onlyIfNew, boolean unzip, ILPProgressIndicator progressIndicator, Object encrypter){
		
	}

	public void synchronizeAssetServerFile_issue_intoLocalPath_unzip_progressIndicator(String relativePath, ILPIssueDef issue, String localPath, boolean onlyIfNew, boolean unzip, ILPProgressIndicator progressIndicator, Object desEncrypter){
		
	}

	public void updateResourcesFromAssetServerForIssue_subFolder(ILPIssueDef issue, String media, ILPProgressIndicator progressIndicator) {
		
		
	}

	/**
	 * Only local asset resources are changed; for any other location nothing happens and true is
	 * returned.
	 */
	public boolean deleteLocalAssetServerResource(ILPResource resource){
		//only delete the file.... no meta or resources.......
		//remove cached item.....
		if (resource.getResourceLocation() == ResourceLocation.RESOURCE_LOCATION_ASSET_LOCAL){
			File file = resource.getAbsolutPath();
			if (file != null && file.exists()){
				FileHelper.removeFileAtPath(file.getAbsolutePath());
				logger.info("Delete asset resource: " + file.getAbsolutePath());
			}
			// the file is gone, so the resource has to be fetched from the asset server again
			resource.setResourceLocation(ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER);
			// The href is cleared because the relative file path no longer points to an existing
			// file.
			resource.setHref(null);

			try {
				ILPPersistenceManager.instance().getResourceDao().update(resource);
			} catch (SQLException e) {
				logger.error("Could not update resource: " + resource, e);
				return false;
			}

		}
		
		return true;
	}

	/**
	 * The resource is saved by deleteLocalAssetServerResource and then saved again by store, whose
	 * failure is only logged.
	 */
	public void deleteAndUpdateLocalAssetResource(ILPResource resource){
		deleteLocalAssetServerResource(resource);
		store(resource);
	}

	private void store(ILPResource resource){
        // store resource
		try {
			ILPPersistenceManager.instance().getResourceDao().update(resource);
		} catch (SQLException e) {
			// URL parameters are removed from the exception message before logging.
			logger.error("Failed to save Resource: " + resource + " Exception: " + StringHelper.removeURLParams(e.getMessage()));
		}
	}
	
	public URL decodeBookDownloadURLWithToken_issue(String token, ILPIssueDef issue){
		return null;
	}
	
	public URL decodeBookDownloadURLWithToken_course(String token, ILPCourseDef course){
		return null;
	}
	
	
	public String formatResourceQuestion_withResources_toBeDownloaded(String message, List<ILPResource> resources, boolean toDownLoad){
		float size = 0;
		for (ILPResource resource : resources){
			if (instance().isResourceDownloadedLocal(resource) != toDownLoad){
				size += resource.getSizeBytes() / 1024.0 / 1024.0;
			}
		}
		if (size == 0){
			return null;
		}
		
		//convert to MB only!
		String question = LocalizedString.getInstance().lookup(message, String.format("%.2f", size));
		// For a negative total, the text after the question mark is cut off by
		// StringHelper.removePostfixAfter and a single "?" is put back.
		if (size < 0){
			question = StringHelper.removePostfixAfter(question,"?") + "?";
		}
		return question;
	}
		
	/**
	 * Fills in a missing media type, from the file name first and then from the URL. It then sets
	 * the location from the href prefix; an href that matches none of the prefixes keeps its
	 * current location.
	 */
	public void configureResource(ILPResource resource) {
		String url = resource.getHref();
		
		if (resource.getMediaType() == null){
			String mimetype = ConverterUtil.mimeTypeForFilename(url);
			if (StringUtils.isEmpty(mimetype)){
				mimetype = detectUrlMimetype(url);
			}
			resource.setMediaType(mimetype);
		}
		
		// With no configured scheme this becomes "://"; the http and https checks come first, so
		// they win over any configured scheme.
		String scheme = ApplicationConfig.instance().getString("ILPBase.application.url.scheme", "") + "://";
		
		// Audio, video, document and zip links count as web media; all other http or https links
		// are plain web pages.
		if (url.startsWith("http://") || url.startsWith("https://")){
			if (resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_AUDIO ||
				resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO ||
				resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_DOCUMENT ||
				resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_ZIP
				){
				resource.setResourceLocation(ResourceLocation.RESOURCE_LOCATION_WEB_MEDIA);
			} else {
				resource.setResourceLocation(ResourceLocation.RESOURCE_LOCATION_WEB);	
			}
		} else if (url.startsWith("file:/")){
			resource.setResourceLocation(ResourceLocation.RESOURCE_LOCATION_FILE_SYSTEM);
		} else if (url.startsWith("userData://")){
			resource.setResourceLocation(ResourceLocation.RESOURCE_LOCATION_CLOUD_DATA);
			
		} else if (url.startsWith(scheme)) {
			resource.setResourceLocation(ResourceLocation.RESOURCE_LOCATION_INTERNAL_LINK);
		}
	}

	/**
	 * Only http or https links containing "youtube" or "vimeo" are treated as video; every other
	 * URL gives an empty string.
	 */
	private String detectUrlMimetype(String url) {
		if (url.startsWith("http://") || url.startsWith("https://")){
			if (url.contains("youtube") || url.contains("vimeo")){
				return "video/mpeg";
			}
		}
			
		return "";
	}
}
