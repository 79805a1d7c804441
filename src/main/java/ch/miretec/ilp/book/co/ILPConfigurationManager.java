/*
 * Downloads configuration assets from the asset service and installs them locally. XML
 * configuration files (environment, environment configs, mandant configs and course configs) are
 * parsed into the database inside a transaction. Image zip archives are unzipped next to the
 * downloaded zip, and their descriptor's current version is raised to the latest version.
 * synchronizeConfigurationFiles drives a full run: the environment comes first, and the dependent
 * steps follow only when a profile has an environment. Each step builds a list of file access
 * DTOs, calls downloadAssetsSynch once and handles each result on its own, so one failed download
 * or parse is logged and the remaining results are still processed.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.gdata.AbstractXMLDOMParser;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.atma.ILPAtmaClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaDownloadResult;
import ch.miretec.ilp.book.ia.atma.ILPBasicFileAccessDTO;
import ch.miretec.ilp.book.mo.ILPAgent;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEnvironmentConfig;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.pa.ILPCourseConfigParser;
import ch.miretec.ilp.book.pa.ILPEnvironmentConfigParser;
import ch.miretec.ilp.book.pa.ILPEnvironmentParser;
import ch.miretec.ilp.book.pa.ILPMandantConfigParser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class ILPConfigurationManager {

	private static ILogger logger = ILPLogManager.getLogger(ILPConfigurationManager.class);

    /**
     * Runs the full synchronization. syncCourseProduct is passed on as the "all" flag, so every
     * environment and mandant config is fetched again instead of only the outdated ones, and it
     * also triggers the course config update. synchronizeIncludingAllProducts widens the image
     * steps to all mandants, agents and course products. updateCourseConfigs on its own also
     * triggers the course config update. Any exception is logged and not rethrown.
     */
    public void synchronizeConfigurationFiles(boolean syncCourseProduct,
			final boolean synchronizeIncludingAllProducts, boolean updateCourseConfigs){
		try {
			
			// This return is inside the try, so the finally block still clears the long-operation
			// flag even though it was never set.
			if (UIDevice.currentDevice().networkAvailable(false) == false){
				logger.warn("No network. Could not synchronize environment.");
				return;
			}
			
			// The flag stays set for the whole run. The finally block clears it even when a step
			// throws.
			ILPBookRegistry.instance().setLongDbOperationsIsRunning(true);
	    	logger.info("Synchronizing configuration files");
			synchronizeEnvironment();
			
			
			// The check comes after synchronizeEnvironment, so an environment that was just
			// downloaded already counts.
			if (ILPProfileManager.instance().hasProfileWithEnvironment()){
				synchronizeEnvironmentConfigs(syncCourseProduct);
				synchronizeMandantConfigs(syncCourseProduct, synchronizeIncludingAllProducts);
				synchronizeMandantImages(synchronizeIncludingAllProducts);
				synchronizeAgentImages(synchronizeIncludingAllProducts);
				if (updateCourseConfigs || syncCourseProduct){
					// Passing a null progress indicator means the download reports no progress.
					synchronizeAndUpdateCourseConfigs(null);
				}
			} else {
				logger.error("No Environment after synch.");
			}
		} catch (Exception e) {
			logger.error("Could not synchronize configuration files", e);
		} finally {
			ILPBookRegistry.instance().setLongDbOperationsIsRunning(false);
		}
    }
    
    /**
     * Requests the environment file with version 0 into the workspace environment folder,
     * decrypting it with the catalog encrypter. It then parses each successful result with
     * ILPEnvironmentParser and removes the folder that held the XML.
     */
    public void synchronizeEnvironment(){
    	logger.info("Synchronizing environment");
    	try {
	        ILPAtmaClient atmaClient = new ILPAtmaClient();
			ILPBasicFileAccessDTO fileAccessDTO = new ILPBasicFileAccessDTO();
			fileAccessDTO.setLocalFolder(ILPBaseTypes.getWorkspaceEnvironmentFolder().getAbsolutePath());
	       	fileAccessDTO.setFileReference(ILPBaseRegistry.instance().getEnvironmentFileReference());
			fileAccessDTO.setVersion(0);
			
			List fileAccessDTOs= new ArrayList<>();
			fileAccessDTOs.add(fileAccessDTO);
	       	List<ILPAtmaDownloadResult> downloadResult = atmaClient.downloadAssetsSynch(fileAccessDTOs, null, ILPBaseSettingsHelper.instance().createCatalogEncrypter());
	       	// A null result leaves nothing to process, so the method ends without logging
	       	// anything.
	       	if (downloadResult == null){
	       		return;
	       	}
	       	for (ILPAtmaDownloadResult result : downloadResult) {
	       		if (result.isSucessfullyDownloaded()){
	       			logger.info("Successfully downloaded environment with version: "+result.getFileAccessDTO().getVersion());
	       			AbstractXMLDOMParser parser = new ILPEnvironmentParser();
	       			File xmlFile = result.getLocalFileName();
					try{
						parseConfigurationFileInTransaction(parser, xmlFile);
		       			// The folder is removed only after a successful parse. If the parse fails,
		       			// the file stays on disk and the loop moves on to the next result.
		       			FileHelper.removeDirectory(xmlFile.getParentFile());
		       			logger.info("Successfully parsed environment");
					} catch (Exception e) {
						logger.error("Could not parse environment: "+xmlFile);
					}
	       		} else {
	       			logger.error("Could not download environment: "+result.getFileAccessDTO().getFileReference());
	       		}
			}
    	} catch (Exception e) {
    		logger.error("Could not synchronize environment", e);
		}
    }

	/**
	 * When all is false, only outdated environment configs are fetched, because the flag is passed
	 * negated. Order system and identity provider images are synchronized afterwards unless the
	 * initial profile is active.
	 */
	public void synchronizeEnvironmentConfigs(boolean all){
		logger.info("Synchronizing environment configs");
    	try {
			ILPAtmaClient atmaClient = new ILPAtmaClient();
			//fetch all environment configs, or only the outdated ones unless all is set.
			List<ILPEnvironmentConfig> environmentConfigs = ILPCourseManager.instance().fetchAllEnvironmentConfigs(!all);
			// An empty or null list skips the download but still reaches the image steps below.
			if (environmentConfigs != null && !environmentConfigs.isEmpty()){
				List fileAccessDTOs= new ArrayList<>();
				for (ILPEnvironmentConfig environmentConfig : environmentConfigs) {
					ILPBasicFileAccessDTO fileAccessDTO = new ILPBasicFileAccessDTO(environmentConfig);
					fileAccessDTOs.add(fileAccessDTO);
				}
		    	List<ILPAtmaDownloadResult> downloadResult = atmaClient.downloadAssetsSynch(fileAccessDTOs, null, ILPBaseSettingsHelper.instance().createCatalogEncrypter());
		    	if (downloadResult == null){
		    		// This return leaves the whole method, so a null download result also skips
		    		// the order system and identity provider image steps.
		    		return;
		    	}
		    	for (ILPAtmaDownloadResult result : downloadResult) {
		    		if (result.isSucessfullyDownloaded()){
		    			AbstractXMLDOMParser parser = new ILPEnvironmentConfigParser();
		    			File xmlFile = result.getLocalFileName();
		    			try {
		    				parseConfigurationFileInTransaction(parser, xmlFile);
		    				FileHelper.removeDirectory(xmlFile.getParentFile());
		    			} catch (Exception e) {
		    				logger.error("Could not parse environment config: "+xmlFile);
		    			}
		    		} else {
		    			logger.error("Could not download environment config: "+result.getFileAccessDTO().getFileReference());
		    		}
				}
			} else {
				logger.info("All environment configs are up do date. " );
			}
    	} catch (Exception e) {
    		logger.error("Could not synchronize environment configs", e);
		}
    	// The image steps run after the outer catch block. An exception in the config download is
    	// therefore logged and the image steps still run.
    	if (ILPProfileManager.isInitialProfileActive() == false){
    		synchronizeOrderSystemImages(all);
        	synchronizeIdentityProviderImages(all);
    	}
	}
 
	/**
	 * Fetches identity providers with images (only outdated ones unless all is set) and downloads
	 * their zips without an encrypter. For each success it unzips the archive into the zip's own
	 * folder, sets the descriptor's current version to its latest version, persists the descriptor
	 * and deletes the zip.
	 */
	private void synchronizeIdentityProviderImages(boolean all) {
		logger.info("Synchronizing identity provider images. ");
		try {
			ILPAtmaClient atmaClient = new ILPAtmaClient();
			
			// Maps each image zip file reference to its identity provider, so a result can be
			// matched back through its DTO's file reference.
			Map<String, ILPIdentityProvider> fileRefIdentityProviderMap = new HashMap<>();
			
			//fetch all identity provider who are not up dated.
			List<ILPIdentityProvider> identityProviders = ILPCourseManager.instance().fetchAllIdentityProvidersWithImages(!all);
			if (identityProviders != null && !identityProviders.isEmpty()){
				List accessDTOs = new ArrayList<>();
				for (ILPIdentityProvider identityProvider : identityProviders) {
					accessDTOs.add(new ILPBasicFileAccessDTO(identityProvider));
					// If two providers share a file reference, the later put replaces the earlier
					// one. Only that provider's descriptor then gets its version updated.
					fileRefIdentityProviderMap.put(identityProvider.getImageZipDescriptor().getImageZipFileReference(), identityProvider);
				}
	
				List<ILPAtmaDownloadResult> result = atmaClient.downloadAssetsSynch(accessDTOs, null, null);
		    	if (result == null){
		    		return;
		    	}
	
		    	for (ILPAtmaDownloadResult downloadResult : result) {
		    		if (downloadResult.isSucessfullyDownloaded()){
		    			try {
							UnZip.unzip(downloadResult.getLocalFileName(), downloadResult.getLocalFileName().getParentFile());
							// A file reference that is missing from the map yields null here. The
							// resulting exception is caught below and logged as an unzip failure.
							ILPIdentityProvider identityProvider = fileRefIdentityProviderMap.get(downloadResult.getFileAccessDTO().getFileReference());
							identityProvider.getImageZipDescriptor().setImagesZipCurrentVersion(identityProvider.getImageZipDescriptor().getImagesZipLatestVersion());
							// The descriptor is persisted before the zip is deleted. If the
							// deletion fails, the version is already recorded as current.
							ILPPersistenceManager.instance().getImageZipDescriptorDao().update(identityProvider.getImageZipDescriptor());
							FileUtils.forceDelete(downloadResult.getLocalFileName());
						} catch (Exception e) {
							logger.error("Could not unzip downloaded file:"+downloadResult.getLocalFileName()+" to folder: "+downloadResult.getLocalFileName().getParentFile(), e);
						} 
		    		} else {
		    			logger.warn("Could not download identityProviderImages with fileReference "+downloadResult.getLocalFileName()+" from "+downloadResult.getFileAccessDTO());
		    		}
				}
			} else {
				logger.info("All identityProviders are up do date. " );
			}
		} catch (Exception e) {
			logger.error("Could not synchronize images of identityProvider. ", e);
		}
	}
	
	/**
	 * Follows the same steps as the identity provider images, applied to order systems and their
	 * image zip descriptors.
	 */
	private void synchronizeOrderSystemImages(boolean all) {
		logger.info("Synchronizing order system images. ");
		try {
			ILPAtmaClient atmaClient = new ILPAtmaClient();
			
			Map<String, ILPOrderSystem> fileRefOrdersystemMap = new HashMap<>();
			
			//fetch all order systems who are not up dated.
			List<ILPOrderSystem> orderSystems = ILPCourseManager.instance().fetchAllOrderSystemsWithImages(!all);
			if (orderSystems != null && !orderSystems.isEmpty()){
				List accessDTOs = new ArrayList<>();
				for (ILPOrderSystem orderSystem : orderSystems) {
					accessDTOs.add(new ILPBasicFileAccessDTO(orderSystem));
					fileRefOrdersystemMap.put(orderSystem.getImageZipDescriptor().getImageZipFileReference(), orderSystem);
				}
	
				List<ILPAtmaDownloadResult> result = atmaClient.downloadAssetsSynch(accessDTOs, null, null);
		    	if (result == null){
		    		return;
		    	}
	
		    	for (ILPAtmaDownloadResult downloadResult : result) {
		    		if (downloadResult.isSucessfullyDownloaded()){
		    			try {
							UnZip.unzip(downloadResult.getLocalFileName(), downloadResult.getLocalFileName().getParentFile());
							ILPOrderSystem orderSystem = fileRefOrdersystemMap.get(downloadResult.getFileAccessDTO().getFileReference());
							orderSystem.getImageZipDescriptor().setImagesZipCurrentVersion(orderSystem.getImageZipDescriptor().getImagesZipLatestVersion());
							ILPPersistenceManager.instance().getImageZipDescriptorDao().update(orderSystem.getImageZipDescriptor());
							FileUtils.forceDelete(downloadResult.getLocalFileName());
						} catch (Exception e) {
							logger.error("Could not unzip downloaded file:"+downloadResult.getLocalFileName()+" to folder: "+downloadResult.getLocalFileName().getParentFile(), e);
						} 
		    		} else {
		    			logger.warn("Could not download orderSystemImages with fileReference "+downloadResult.getLocalFileName()+" from "+downloadResult.getFileAccessDTO());
		    		}
				}
			} else {
				logger.info("All orderSystems are up do date. " );
			}
		} catch (Exception e) {
			logger.error("Could not synchronize orderSystems. ", e);
		}
	}

	/**
	 * Follows the same steps as the identity provider images, applied to mandants. With
	 * syncIncludingAllProducts set, every mandant with images is fetched, not only the outdated
	 * ones.
	 */
	private void synchronizeMandantImages(boolean syncIncludingAllProducts){
    	logger.info("Synchronizing mandants");
    	try {
			ILPAtmaClient atmaClient = new ILPAtmaClient();
			
			Map<String, ILPMandant> fileRefPublisherMap = new HashMap<>();
			
			//fetch all mandants who are not up dated.
			List<ILPMandant> mandants = ILPCourseManager.instance().fetchAllMandantsWithImages(!syncIncludingAllProducts);
			if (mandants != null && !mandants.isEmpty()){
				List accessDTOs = new ArrayList<>();
				for (ILPMandant mandant : mandants) {
					accessDTOs.add(new ILPBasicFileAccessDTO(mandant));
					fileRefPublisherMap.put(mandant.getImageZipDescriptor().getImageZipFileReference(), mandant);
				}
	
				List<ILPAtmaDownloadResult> result = atmaClient.downloadAssetsSynch(accessDTOs, null, null);
		    	if (result == null){
		    		return;
		    	}
	
		    	for (ILPAtmaDownloadResult downloadResult : result) {
		    		if (downloadResult.isSucessfullyDownloaded()){
		    			try {
							UnZip.unzip(downloadResult.getLocalFileName(), downloadResult.getLocalFileName().getParentFile());
							ILPMandant mandant = fileRefPublisherMap.get(downloadResult.getFileAccessDTO().getFileReference());
							mandant.getImageZipDescriptor().setImagesZipCurrentVersion(mandant.getImageZipDescriptor().getImagesZipLatestVersion());
							ILPPersistenceManager.instance().getImageZipDescriptorDao().update(mandant.getImageZipDescriptor());
							FileUtils.forceDelete(downloadResult.getLocalFileName());
						} catch (Exception e) {
							logger.error("Could not unzip downloaded file:"+downloadResult.getLocalFileName()+" to folder: "+downloadResult.getLocalFileName().getParentFile(), e);
						} 
		    		} else {
		    			logger.warn("Could not download mandantImages with fileReference "+downloadResult.getLocalFileName()+" from "+downloadResult.getFileAccessDTO());
		    		}
				}
			} else {
				logger.info("All mandants are up do date. " );
			}
    	} catch (Exception e) {
    		logger.error("Could not synchronize mandants", e);
		}
    }
    
    /**
     * Follows the same steps as the mandant images, applied to agents and their image zip
     * descriptors.
     */
    private void synchronizeAgentImages(boolean syncIncludingAllProducts){
    	logger.info("Synchronizing agents");
    	try {
			ILPAtmaClient atmaClient = new ILPAtmaClient();
			
			Map<String, ILPAgent> fileRefAgentMap = new HashMap<>();
			
			//fetch all agents who are not up dated.
			List<ILPAgent> agents = ILPCourseManager.instance().fetchAllAgentsWithImages(!syncIncludingAllProducts);
			if (agents != null && !agents.isEmpty()){
				List accessDTOs = new ArrayList<>();
				for (ILPAgent agent : agents) {
					accessDTOs.add(new ILPBasicFileAccessDTO(agent));
					fileRefAgentMap.put(agent.getImageZipDescriptor().getImageZipFileReference(), agent);
				}
	
				List<ILPAtmaDownloadResult> result = atmaClient.downloadAssetsSynch(accessDTOs, null, null);
		    	if (result == null){
		    		return;
		    	}
	
		    	for (ILPAtmaDownloadResult downloadResult : result) {
		    		if (downloadResult.isSucessfullyDownloaded()){
		    			try {
							UnZip.unzip(downloadResult.getLocalFileName(), downloadResult.getLocalFileName().getParentFile());
							ILPAgent agent = fileRefAgentMap.get(downloadResult.getFileAccessDTO().getFileReference());
							agent.getImageZipDescriptor().setImagesZipCurrentVersion(agent.getImageZipDescriptor().getImagesZipLatestVersion());
							ILPPersistenceManager.instance().getImageZipDescriptorDao().update(agent.getImageZipDescriptor());
							FileUtils.forceDelete(downloadResult.getLocalFileName());
						} catch (Exception e) {
							logger.error("Could not unzip downloaded file:"+downloadResult.getLocalFileName()+" to folder: "+downloadResult.getLocalFileName().getParentFile(), e);
						} 
		    		} else {
		    			logger.warn("Could not download agent images with fileReference "+downloadResult.getLocalFileName()+" from "+downloadResult.getFileAccessDTO());
		    		}
				}
			} else {
				logger.info("All agents are up do date. " );
			}
    	} catch (Exception e) {
    		logger.error("Could not synchronize mandants", e);
		}
    }
    
    /**
     * When updateCoursConfigs is true, every mandant config is fetched instead of only the
     * outdated ones. The actual download, parse and course product image sync happen in
     * downloadAndInstallMandantConfigs.
     */
    private void synchronizeMandantConfigs(final boolean updateCoursConfigs, boolean synchronizeIncludingAllProducts){
    	logger.info("Synchronizing mandant configs");
    	try {
			List<ILPMandantConfig> mandantConfigs = ILPCourseManager.instance().fetchAllMandantConfigs(!updateCoursConfigs, true);
			if (mandantConfigs != null && !mandantConfigs.isEmpty()){
				downloadAndInstallMandantConfigs(mandantConfigs, updateCoursConfigs, synchronizeIncludingAllProducts);
			} else {
				logger.info("All mandant configs are up do date. " );
			}
    	} catch (Exception e) {
    		logger.error("Could not synchronize mandant configs", e);
		}
    }
    
    /**
     * Fetches the course products that are installed but not synchronized and installs their
     * course configs. A null or empty list makes downloadAndInstallCourseConfigs return at once.
     */
    private void synchronizeAndUpdateCourseConfigs(ILPProgressIndicator progressIndicator){
    	List<ILPCourseProduct> courseProducts = ILPCourseManager.instance().fetchAllUnsynchronizedAndInstalledCourseProducts();
		downloadAndInstallCourseConfigs(courseProducts, progressIndicator);
    }
    
	/**
	 * For each mandant config, picks either all of its course products or only the unsynchronized
	 * ones, and downloads the images of each product with a separate request. An exception for one
	 * mandant config is logged and the loop continues with the next.
	 */
	private void synchronizeZipOfCourseProducts(List<ILPMandantConfig> mandantConfigs, boolean synchronizeIncludingAllProducts) {
		logger.info("Synchronize images zip files of courseProduct.");
		for (ILPMandantConfig mandantConfig : mandantConfigs) {
			try {
				List<ILPCourseProduct> courseProducts = null;
				if (synchronizeIncludingAllProducts){
					courseProducts = ILPCourseManager.instance().fetchAllCourseProductsOfMandantConfig(mandantConfig);
				} else {
					courseProducts = ILPCourseManager.instance().fetchAllUnsynchronizedCourseProductsOfMandantConfig(mandantConfig);
				}
				if (courseProducts != null && !courseProducts.isEmpty()){
					for (ILPCourseProduct courseProduct : courseProducts) {
						downloadAndInstallCourseProductImages(courseProduct);
					}
				} else {
					logger.info("All course product images are up do date.");
				}
			} catch (Exception e) {
				logger.error("Could not synchronize image zip files of courseProduct. ",e);
			}
		}
	}

	/**
	 * Downloads the given mandant configs with the catalog encrypter and parses each one in its
	 * own transaction. This method has no outer catch, so anything thrown outside the per-result
	 * try reaches the caller.
	 */
	public void  downloadAndInstallMandantConfigs(List<ILPMandantConfig> mandantConfigs, boolean updateCoursConfigs, boolean synchronizeIncludingAllProducts){
		ILPAtmaClient atmaClient = new ILPAtmaClient();
		List fileAccessDTOs = new ArrayList<>();
		for (ILPMandantConfig mandantConfig : mandantConfigs) {
			fileAccessDTOs.add(new ILPBasicFileAccessDTO(mandantConfig));
		}
        List<ILPAtmaDownloadResult> downloadResult = atmaClient.downloadAssetsSynch(fileAccessDTOs, null, ILPBaseSettingsHelper.instance().createCatalogEncrypter());
        // A null result returns here and also skips the course product image step.
        if (downloadResult == null){
        	return;
        }
		for (ILPAtmaDownloadResult result : downloadResult) {
    		if (result.isSucessfullyDownloaded()){
    			File xmlFile = result.getLocalFileName();
    			ILPMandantConfigParser mandantConfigParser = new ILPMandantConfigParser();
    			try{
	    			parseConfigurationFileInTransaction(mandantConfigParser, xmlFile);
	    			FileHelper.removeDirectory(xmlFile.getParentFile());
    			}catch (Exception e) {
					logger.error("Could not parse mandant config: "+xmlFile, e);
				}
    		} else {
    			logger.error("Could not download mandant config: "+result.getFileAccessDTO().getFileReference());
    		}
		}
		// Runs for every config in the list, including those whose download or parse failed.
		synchronizeZipOfCourseProducts(mandantConfigs, synchronizeIncludingAllProducts);
	}
	
	/**
	 * A null config is a no-op. A single config is wrapped in a list with both flags false, so
	 * only the unsynchronized course products get their images fetched.
	 */
	public void downloadAndInstallMandantConfig(ILPMandantConfig mandantConfig) {
		if (mandantConfig == null){
			return;
		}
		List<ILPMandantConfig> dummyList = new ArrayList<ILPMandantConfig>();
		dummyList.add(mandantConfig);
		downloadAndInstallMandantConfigs(dummyList, false, false);
	}

	public void downloadAndInstallCourseConfig(ILPCourseProduct courseProduct, ILPProgressIndicator progressIndicator) {
		List<ILPCourseProduct> myList = new ArrayList<ILPCourseProduct>();
		myList.add(courseProduct);
		downloadAndInstallCourseConfigs(myList, progressIndicator);
	}
	
	/**
	 * Downloads the course config of each product, reporting progress to the given indicator if
	 * one is passed. The map from course config file reference to product lets each result find
	 * the product whose mandant config the parser needs.
	 */
	public void downloadAndInstallCourseConfigs(List<ILPCourseProduct> courseProducts, ILPProgressIndicator progressIndicator) {
		if (courseProducts == null || courseProducts.isEmpty()){
			return;
		}
		
		List fileAccessDTOs = new ArrayList<>();
		Map<String, ILPCourseProduct> fileReferenceCourseProductMap = new HashMap<>();
		for (ILPCourseProduct courseProduct : courseProducts) {
			fileAccessDTOs.add(new ILPBasicFileAccessDTO(courseProduct));
			fileReferenceCourseProductMap.put(courseProduct.getCourseConfigFileReference(), courseProduct);
		}
		ILPAtmaClient atmaClient = new ILPAtmaClient();
		List<ILPAtmaDownloadResult> atmaDownloadResults = atmaClient.downloadAssetsSynch(fileAccessDTOs, progressIndicator, ILPBaseSettingsHelper.instance().createCatalogEncrypter());
		if (atmaDownloadResults == null){
			return;
		}
		for (ILPAtmaDownloadResult result : atmaDownloadResults) {
			// A failed download is logged and skipped. The other results are still parsed.
			if (!result.isSucessfullyDownloaded()){
				logger.error("Could not download course config: "+result.getFileAccessDTO().getFileReference());
				continue;
			}
			try {
				ILPCourseProduct courseProduct = fileReferenceCourseProductMap.get(result.getFileAccessDTO().getFileReference());
				// The parser is built with the mandant config of the product's EProduct, so course
				// data is read in the context of that mandant config.
				ILPCourseConfigParser courseConfigParser = new ILPCourseConfigParser(courseProduct.getEProduct().getMandantConfig());
				parseConfigurationFileInTransaction(courseConfigParser, result.getLocalFileName());
				FileHelper.removeDirectory(result.getLocalFileName().getParentFile());
			} catch (Exception e) {
				logger.error("Could not parse course config: "+result.getLocalFileName());
			}
		}
	}
	
	/**
	 * Downloads one course product's image zip, at its latest version, into a folder named after
	 * its file reference under the workspace file synch folder. No encrypter is used.
	 */
	private void downloadAndInstallCourseProductImages(ILPCourseProduct courseProduct) {
		ILPAtmaClient atmaClient = new ILPAtmaClient();
		ILPBasicFileAccessDTO accessDTO = new ILPBasicFileAccessDTO();
		accessDTO.setLocalFolder(new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), courseProduct.getImageZipDescriptor().getImageZipFileReference()).getAbsolutePath());
		accessDTO.setFileReference(courseProduct.getImageZipDescriptor().getImageZipFileReference());
		accessDTO.setVersion(courseProduct.getImageZipDescriptor().getImagesZipLatestVersion());
		List<ILPBasicFileAccessDTO> accessDTOs = new ArrayList<ILPBasicFileAccessDTO>();
		accessDTOs.add(accessDTO);
		List<ILPAtmaDownloadResult> downloadResult = atmaClient.downloadAssetsSynch(accessDTO, null, null);
		if (downloadResult != null && downloadResult.isEmpty() == false){
			for (ILPAtmaDownloadResult result : downloadResult) {
	    		if (result.isSucessfullyDownloaded()){
	    			try {
						UnZip.unzip(result.getLocalFileName(), result.getLocalFileName().getParentFile());
						// The zip is deleted before the version update. An IOException from either
						// the unzip or the delete therefore leaves the descriptor's current
						// version unchanged.
						FileUtils.forceDelete(result.getLocalFileName());
						courseProduct.getImageZipDescriptor().setImagesZipCurrentVersion(courseProduct.getImageZipDescriptor().getImagesZipLatestVersion());
						ILPPersistenceManager.instance().getImageZipDescriptorDao().update(courseProduct.getImageZipDescriptor());
						logger.info("Download course product images of courseProduct: "+courseProduct+" successful.");
					} catch (IOException e) {
						// Other runtime exceptions are not caught here. They reach
						// synchronizeZipOfCourseProducts, which logs them and moves on to the next
						// mandant config.
						logger.warn("Could not delete unzip donwloaded cover images.");
					} catch (SQLException e) {
						logger.error("Could not update courseproduct: "+courseProduct, e);
					} 
	    		} else {
	    			logger.warn("Could not download courseProductImages for courseProduct: "+courseProduct+", result: "+result);
	    		}
			}
		}
	
	}
	
	/**
	 * Synchronizes on the shared connection source, so parses started through this method never
	 * overlap. ORMLite's callInTransaction commits when call returns and rolls back if it throws.
	 * The catalog encrypter is set on the parser inside the transaction before reading the file.
	 */
	private void parseConfigurationFileInTransaction(final AbstractXMLDOMParser parser, final File localFileName) throws DataException, SQLException {
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					parser.setDesEncrypter(ILPBaseSettingsHelper.instance().createCatalogEncrypter());
					parser.readAndParse(localFileName);
					return null;
				}
			}); 
		}
	}
	
}
