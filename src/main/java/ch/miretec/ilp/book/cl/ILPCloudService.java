package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * iLearnPrep Cloud Service - A general cloud service abstraction.
 *
 */
public abstract class ILPCloudService {
    /***************************************************************************
     * 
     * Instance Variables
     * 
     **************************************************************************/

    private static ILogger logger = ILPLogManager.getLogger(ILPCloudService.class);
    
    /**
     * Many methods here call the connector with no null check; clearCloudConnector puts in a
     * DefaultCloudConnector rather than null.
     */
    protected AbstractCloudConnector connector;
    
    /**
     * Track files that need to get uploaded 
     */
    protected List<ILPPendingCloudItem> pendingCloudActionList = new ArrayList<ILPPendingCloudItem>();


    /** link the service **/
    public void linkService() {
        // Any failure while linking, checking folders or loading the pending list ends in
        // clearCloudConnector, which also resets the stored service type to none.
        try {
            
            if (connector != null) {
                connector.linkCloudService();
                // Bootstrap the pendingCloudActionList from cache
                if (connector.isLinked()) {
                    // These steps run only after a successful link, because isAllowCloudTransfers
                    // requires isLinked(). Without a link, the folder check would return false and
                    // nothing would be created.
                    verifyRemoteFolderStructure();
                    loadPendingCloudActionListFromFile();    
                }
            }
        } catch (Throwable t) {
            logger.error("Could not link cloud service", t);
            clearCloudConnector();
        }
    }
    /**
     * Clear Cloud connector if present, reset service connector type
     */
    public void clearCloudConnector() {
        // Order is unlink, then store CLOUD_SERVICE_NONE, then put in the default connector. If
        // unlink throws (also when connector is null), settings and connector stay unchanged and
        // the error is only logged.
        try {
            connector.unlinkCloudService();
            logger.info("Unplug cloud connector");
            
            ILPBookSettingsHelper.instance().setCloudServiceType(ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE);
    
            // set to default
            connector = new DefaultCloudConnector();

        } catch (Throwable t) {
            logger.error("Could not clear cloud connector", t);
        }
    }
    /**
     * Unlink the service
     */
    public void unlinkCloud() {
        // Unlike clearCloudConnector, this keeps the connector object and the stored service type.
        connector.unlinkCloudService();
    }
    /** 
     * Ask theService if it is linked.
     */
    public boolean isCloudServiceLinked() {
        // Returns false both when there is no connector and when the connector throws.
        boolean success = false;

        try {
            if (connector != null) {
                success = connector.isLinked();                  
            }
        } catch (Throwable t) {
            logger.error("Could not ask cloud connector for linked", t);
            return false;
        }
        
        return success;
    }
    /**
     * Query the machine if it can access the cloud service
     */
    public boolean isCloudServiceAvailable() {
        // A reachable service is not enough; the current profile must also have cloud use turned
        // on.
        boolean available = false;
        // TODO: Check here also the linked status?
        if (connector != null) {
            available = connector.isCloudServiceAvailable();
            return (available && isUseCloud());
        }
        return false;
    }
    /**
     * Query the config file and the state of the machine if iLearnPrep is allowed to use the instantiated cloud service.
     */
    public boolean isAllowCloudTransfers() {
        if (connector == null) {
            return false;
        }
        // This is the gate for nearly every transfer. The non-short-circuit & means isLinked() and
        // the profile lookup still run when the network check has already failed.
        return (UIDevice.currentDevice().networkAvailable(false)) & connector.isLinked() & isUseCloud();
    }
    /**
     * Configuration of iLearnPrep for Cloud use
     */
    public boolean  isUseCloud() {
        ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
        // When there is no current profile, cloud use counts as off.
        return ((currentProfile != null) && (currentProfile.isUseCloud()));
    }
    /**
     * Ensures the remote root directory exists, creating it if needed.
     */
    public boolean verifyRemoteFolderStructure() {
        if (!isAllowCloudTransfers()) {
            return false;
        }
        
        // Amazon S3 sessions skip the root check and report success.
        if (ILPBookSettingsHelper.instance().getCloudServiceType()== ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_AMAZONS3) {
            return true;
        }
        
        
        // Path doees not exist ... we try to create
        boolean success = true;
        // Only the root "/" is checked. remotePathExists gives false for a missing path and also
        // for a failed lookup, so a lookup error also leads to a create attempt.
        if (!remotePathExists("/"))
        {
            success = this.createRemotePath("/");
            if (success == false) {
                logger.warn("Could not create remote root directory");
                return false;
            }
        }
        
        return true;
    }
    /**
     * Switches Cloud Session to a sub-folder for use by after-the-fact processes
     * i.e. moving a course
     * @param path (remote)
     */
    public boolean prepareCloudSessionForFolder(String path) {
        if (!isAllowCloudTransfers()) {
            return false;
        }
        
        if (connector != null) {
            return connector.prepareCloudSessionForFolder(path);
        }
        else {
            return false;
        }
    }
    /**
     * Determines the root of the file in the local cloud folder tree.  
     * 
     * May be a subfolder of the Local iLearnPrep Cloud Folder if the <code>fileURL</code> is in a subdirectory of it.
     * 
     * A fileURL can be provided not under the ilp-cloud folder, as well, i.e. from a course that is located outside the iLearnPrep folder and not added, yet to the iLP-DB.
     * @param fileURL
     * @return The Folder File-Object that sits directly below the local shared path
     */
    public File getCloudRootDirectory(File fileURL) {
        return connector.getCloudRootDirectory(fileURL);
    }
    /**
     * Expands path fragment to full remote path.
     * @param pathFragment
     */
    public String expandRemotePath(String pathFragment) {
        return connector.expandRemotePathFromPathFragment(pathFragment);
    }
    /**
     * Retrieves the local iLearnPrep cloud folder.
     */
    public File getLocalRootFolder() {
        return connector.getLocalRootFolder();
    }
    /**
     * Upload a local file specified by path fragment
     * @param pathFragment
     * @param progress optional progress indicator
     * @return lastModified date of the remote file in the cloud service
     */
    public Date uploadFile(String pathFragment, ILPProgressIndicator progress) {
        // Always uploads (onlyIfNewer is false), but still only when isAllowCloudTransfers holds.
        return uploadFile_onlyIfNewer(pathFragment, false, progress);
    }
    /**
     * Only uploads if file does not exist in cloud or if <code>onlyIfNewer</code> is true, then only if <code>localFileDate</code> if more recent than the cloud DateModifed property.
     * @param pathFragment
     * @param onlyIfNewer
     * @param progress
     */
    public Date uploadFile_onlyIfNewer(String pathFragment, boolean onlyIfNewer, ILPProgressIndicator progress) {
        List<String> singleton = new ArrayList<String>();
        singleton.add(pathFragment);
        return uploadFiles_onlyIfNewer(singleton, onlyIfNewer, progress);        
    }
    /**
     * Only uploads if file does not exist in cloud or if <code>onlyIfNewer</code> is true, then only if <code>localFileDate</code> if more recent than the cloud DateModifed property.
     * @param pathFragments of the fragment of the local file and remote file if the remote file does not already exist.
     * @param onlyIfNewer false if upload should always take place, true if upload should only happen if newer.     
     * @param progress
     */
    public Date uploadFiles_onlyIfNewer(List<String> pathFragments, boolean onlyIfNewer, ILPProgressIndicator progress) {

        // When transfers are not allowed at entry, this returns null and queues nothing. Files go
        // to the pending list only when permission is lost during the loop.
        if (!isAllowCloudTransfers()) {
            return null;
        }
        
        // Process filtered list, 
        List<String> filteredPathFragments = new ArrayList<String>();
        
        for (String aPathFragment: pathFragments) {
            boolean passesTests = true;
            
            try {
                // Test if needs exclusion, if so continue
                if (onlyIfNewer) {
                    // Only verify file if it already exists in the cloud 
                    if (connector.remoteFileFragmentExists(aPathFragment)) {
                        // call for remote Info is expensive, so avoid it, if we can
                        boolean localSecondsNewer = connector.shouldUpload(aPathFragment);

                        if (localSecondsNewer == false) {
                            passesTests = false;
                            logger.debug(String.format(Locale.ENGLISH, "Excluding from uploads: %s. Because this local is NOT more recent than remote file", aPathFragment));
                        }
                    }
                }                   
            // Checked again for each file, since network or link state can change while iterating.
            // A file that drops out here is queued as a pending upload, so it is not lost.
            if (passesTests && !isAllowCloudTransfers()) 
                {
                    // Not allowed right now, remember it in the pending list
                    logger.info(String.format(Locale.ENGLISH, "Currently not allowed to upload, adding path: %s to pending list", aPathFragment));
                    List<String> folderSingletonList = new ArrayList<String>();
                    folderSingletonList.add(aPathFragment);
                    appendPathsToPendingCloudActionList_withAction(folderSingletonList, ILPPendingCloudItem.PendingAction.CLOUD_ACTION_UPLOAD); 
                    passesTests = false;
                }
            }
            catch (Exception e) {
                // An exception drops only this file; the other files in the batch are still
                // checked.
                logger.error("Could not check remote file to upload: "+ StringHelper.truncateUUIDsFromString(aPathFragment), e);
                passesTests = false;
            }

            if (passesTests)
            {
                filteredPathFragments.add(aPathFragment);    
            }
        }
        if (filteredPathFragments.size() > 0) {
            logger.info("Files to upload: "+filteredPathFragments.size());            
        }
        // Called even when the filtered list is empty. The result is whatever date the connector
        // reports for the batch.
        Date result = connector.uploadFilesWithPathFragments(filteredPathFragments, progress);
        
        

        return result;
    }
    /**
     * Downloads a local file specified by path fragment.  
     * @param pathFragment
     * @return true if file was downloaded
     */
    public boolean downloadFile_onlyIfNewer(String pathFragment, boolean onlyIfNewer) {
        List<String> singleton = new ArrayList<String>();
        singleton.add(pathFragment);
        return downloadFiles_onlyIfNewer(singleton, onlyIfNewer);
    }
    /**
     * Downloads the files that exist remotely, optionally only if the remote copy is newer.
     * @param pathFragments
     * @param onlyIfNewer
     */
    public boolean downloadFiles_onlyIfNewer(List<String> pathFragments, boolean onlyIfNewer) {
        
        // Unlike uploads, nothing is queued to the pending list when transfers are not allowed.
        if (!isAllowCloudTransfers()) {
            return false;
        }
        
        List<String> remainingPathFragments = new ArrayList<String>();
        
        for (String pathFragment: pathFragments) {
            
            // TODO: Where is the record knowing which files we already downloaded?
            // TODO: How do we integrate this notion with the offline_only level?
            boolean needsDownload = true;
            
            try {
                // A file missing remotely is never downloaded, whatever onlyIfNewer says.
                needsDownload = connector.remoteFileFragmentExists(pathFragment);
                if (needsDownload ==false) {                    
                    logger.debug(String.format(Locale.ENGLISH, " File does not exist on remote: %s", pathFragment));
                }
                
                // shouldDownload is inside this branch, so it runs only for files that exist
                // remotely and only when onlyIfNewer is set.
                if (needsDownload&onlyIfNewer) {
                    //TODO: Check what happens if we want to download a file we never had in the cloud
                    if (!connector.shouldDownload(pathFragment)) {
                        needsDownload = false;
                        
                        logger.debug(String.format(Locale.ENGLISH, " Skipping download of %s because remote is not more recent than local file", pathFragment));
                    }
                }
            }
            catch (Exception e) {
                // An exception skips only this file; the rest still go to the connector.
                logger.error("Could not check remote file to download: "+pathFragment, e);
                needsDownload = false;
            }
            
            if (needsDownload) {
                remainingPathFragments.add(pathFragment);                
            }
        }
        
        if (remainingPathFragments.size() > 0) {
            logger.info("Downloading " + remainingPathFragments.size() + " files.");            
        }
        
        return connector.downloadFilesWithPathFragments(remainingPathFragments);
    }
    
    /**
     * Retrieves the size in bytes of the user home folder.
     */
    public long sizeOfUserHome() {
        long size = connector.sizeOfFolder("~/");
        return size;
    }
    /**
     * Formats disk used string
     */
    public String niceSizeOfUserHome() {
        return ConverterUtil.formatBytesNicely(sizeOfUserHome());
    }
    
    /**
     * Sets the hasCloudData flag in coursesProducts
     */
    public void updateCoursesProductsWithCloudDataAsynch() {
        // Authentication is checked on the calling thread before any thread starts. When it fails,
        // nothing runs.
        boolean success = ILPBookRegistry.instance().getAuthenticationService().ensureAuthentication();
        if (!success) {
            logger.warn("Skipping course product cloud data update, not logged in");
            return;
        }
        
        // Runnable for easier handling of the async-ness
        Runnable executeOnAsynchThread = new  Runnable()
        {
            @Override
            public void run() {
                // Updating courses with cloud data
                updateCoursesProductsWithCloudData();
            }
        };
        
        // Start the thread, make it a daemon so it quits on Java shutdown
        Thread fetchThread = new Thread(executeOnAsynchThread);
        // A daemon thread, so an unfinished fetch does not keep the JVM alive at shutdown.
        fetchThread.setDaemon(true);
        fetchThread.start();
    }

    /**
     * Retrieves remote synch folder and updates course products accordingly 
     * 
     */
    public void updateCoursesProductsWithCloudData() {
        // Only the network is checked here. The listing below goes straight to the connector, so
        // it is not gated by isAllowCloudTransfers or the profile's cloud setting.
        if (!UIDevice.currentDevice().networkAvailable(false)) {
            logger.warn("Cannot update cloud data flag on courseProducts due to no network");
            return;
        }
        
        // Extract the courseProductIds
        try {
            // Locks the shared connection source for the whole transaction. All hasCloudData
            // updates commit together or roll back together.
            synchronized(ILPPersistenceManager.instance().getConnectionSource()) {
                // Updating courses with cloud data
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        String myCloudId = getConnector().getMyCloudId();
                        if (myCloudId == null) {
                            logger.warn("Cannot update cloudData flag on courses due to no cloudId (yet)");
                            return null;
                        }
                        
                        logger.info("Updating cloudData flag on courses");
                        
                        String folder = "synch";
                        // For cloud id "abc" this is "users/abc/synch". Files below it are
                        // expected as courseId/courseProductId/fileName.
                        String path = String.format("users/%s/%s", myCloudId, folder);
                        List<String> remoteFiles = listFilesInFolder_recursive(path, true);
                        String lastCourseId = "";
                        String lastCourseProductId = "";
                        
                        for (String aRemoteFile: remoteFiles) {
                            // Scan paths is courseId/courseProductId/fileName
                            // With path "users/abc/synch", the file "users/abc/synch/c1/p1/a.dat"
                            // is meant to give courseId "c1" and productId "p1".
                            String courseId = StringHelper.extractStringFrom_after_until(aRemoteFile, path+"/", "/");                                                    
                            String productId = StringHelper.extractStringFrom_after_until(aRemoteFile, path+"/"+courseId+"/", "/");                                                    
                            
                            if (courseId.equals(lastCourseId) && productId.equals(lastCourseProductId) ) {
                                continue;
                            }
                            
                            ILPCourseProduct courseProduct = ILPCourseManager.instance().fetchCourseProductByCourseIdReference(courseId, productId);                                
                            if (courseProduct != null) {
                                courseProduct.setHasCloudData(true);
                                ILPPersistenceManager.instance().getCourseProductDao().update(courseProduct);
        
                                // Remembered only after a successful update, so files of a product
                                // that is not found are looked up again.
                                lastCourseProductId = productId;
                                lastCourseId = courseId;
                            }
                        }
                        return null;
                    }
                });                
            }

        } catch (Exception e) {
            logger.error("Could not update cloudData flag on courseProducts", e);
        }        
    }
    /**
     * Retrieves file names in remote folder
     * @param path
     * @param recursive
     */
    public List<String> listFilesInFolder_recursive(String path, boolean recursive) {
        // The connector's null result becomes an empty list, so callers can iterate without a
        // check.
        List<String> collector = new ArrayList<String>();
        List<String> fragmentList = connector.listFilesInFolder(path, recursive);
        if (fragmentList != null) {
            collector.addAll(fragmentList);
        }
        return collector;
    }
    /**
     * Retrieves file names in remote folder modified since the given date
     * @param path
     * @param recursive
     * @param date
     */
    public List<String> listFilesInFolder_recursive_modifiedSince(String path, boolean recursive, DateTime date) {
        // The connector result is passed through unchanged, with no null-to-empty conversion.
        return connector.listFilesInFolderModifiedSince(path, recursive, date);
    }

    /**
     * Deletes the file identified by path.
     * @param pathFragment
     * @return true if the file was deleted
     */
    public boolean deletFile(String pathFragment) {
        if (!isAllowCloudTransfers()) {
            return false;
        }
        
        return connector.deleteFileWithPathFragment(pathFragment);
    }    
    /**
     * Deletes multiple files
     * @param pathFragment
     */
    public boolean deleteFiles(List<String> pathFragment) {
        if (!isAllowCloudTransfers()) {
            return false;
        }
        
        return connector.deleteFilesWithPathFragment(pathFragment);

    }
    /**
     * Deletes a remote folder
     * @param pathFragment
     */
    public boolean deleteFolder(String pathFragment) {
        if (!isAllowCloudTransfers()) {
            return false;
        }
        
        return connector.deleteFolderWithPathFragment(pathFragment);
    }
    /**
     * Deletes the content of the user synch folder.
     */
    public boolean deleteUserSynchDirectory() {
        String pathFragment = "synch";
        // Not gated by isAllowCloudTransfers, unlike deleteFolder.
        return connector.deleteFolderWithPathFragment(pathFragment);
    }
    /**
     * Deletes the content of the user data synch folder.
     */
    public boolean deleteUserDataDir() {
        String pathFragment = "UserData";
        // Not gated by isAllowCloudTransfers either.
        return connector.deleteFolderWithPathFragment(pathFragment);
    }
    /** 
     * Creates the abstract path level specified by pathFragment.
     * @param pathFragment
     */
    public boolean createRemotePath(String pathFragment) {
        if (!isAllowCloudTransfers()) {
            return false;
        }
        
        String parentDirectory = "";
        String remoteFolderName = "";
        
        // Example: "a/b/c" gives parent "a/b" and folder "c". For "/" both stay empty. A fragment
        // with no "/", such as "abc", gives parent "abc" and an empty folder name, because
        // substringBeforeLast returns the whole string when there is no separator.
        if (!pathFragment.equals("/")) {
            parentDirectory = StringUtils.substringBeforeLast(pathFragment, "/");
            remoteFolderName = StringUtils.substringAfterLast(pathFragment, "/");
        }
        
        return connector.createDirectory_atRemotePath(remoteFolderName, parentDirectory);
    }
    /**
     * Checks the existence of remote path
     * @param pathFragment
     */
    public boolean remotePathExists(String pathFragment) {
        if (!isAllowCloudTransfers()) {
            return false;
        }
        
        // Not allowed, missing and lookup error all give false; callers cannot tell them apart.
        boolean exists = false;
        try {
            exists = connector.remoteFileFragmentExists(pathFragment);
        }
        catch (Exception e) {
            logger.error("Could not check remote file if it exicsts: "+StringHelper.truncateUUIDsFromString(pathFragment), e);
        }
        return exists;
    }
    /**
     * Retrieves remote file size 
     * @param pathFragment
     */
    public long getRemoteFileSize(String pathFragment) {
        return connector.getRemoteFileSize(pathFragment);
    }
    /**
     * Clears remote cache if any
     */
    public void clearCloudCache() {
        if (!isAllowCloudTransfers()) {
            return;
        }
        
        connector.clearCloudCache();
    }
    /** 
     * Expands local path from send path Fragment <br/>
     * @param pathFragment
     * @return remote fs local path
     */
    public String expandLocalPathFromPathFragment(String pathFragment) {
        if (pathFragment.startsWith(ILPCloudTypes.CLOUD_PATH_FULLPATH_PREFIX)) {
            // replace removes every occurrence of the prefix, not only the leading one.
            return pathFragment.replace(ILPCloudTypes.CLOUD_PATH_FULLPATH_PREFIX, "");
        }
        else {
            // Example: local root "/x" and fragment "a/b" give "/x/a/b".
            String localRootPath = getLocalRootFolder()+"/";                        
            return localRootPath + pathFragment;
        }
    }
    /**
     * Appends pathFragment to local PendingUploadList and writes it to file.<br/>
     * @param pathFragments
     * @return true if the list was written successfully
     */
    public boolean appendPathsToPendingCloudActionList_withAction(List<String> pathFragments, ILPPendingCloudItem.PendingAction action) {

        // Null or empty input counts as success and leaves the file untouched.
        if ((pathFragments == null) || (pathFragments.size() == 0))  { 
            return true; 
        }

        logger.info("CloudService() appending to pending-list: ");
        for (String pathFragment: pathFragments) {
            // check if in list and create things inplace
            ILPPendingCloudItem item = new ILPPendingCloudItem(pathFragment, action);
            if (!pendingCloudActionList.contains(item)) {
                logger.info(pathFragment + "-"+ item.getPendingActionName());
                pendingCloudActionList.add(item);
            }
        }
        
        // Write changes to file, as well
        boolean success = writePendingCloudActionsToFile();
        return success;
    } 
    /**
     * Writes the pending list to file
     * @return false if write failed
     */
    public boolean writePendingCloudActionsToFile() {
        String listFilePath = pendingCloudActionListFilePath();
        
        List<String> tmpList = new ArrayList<String>();
        for (Iterator<ILPPendingCloudItem> it = pendingCloudActionList.iterator(); it.hasNext(); ) {
            ILPPendingCloudItem item = it.next();
            // Entries whose path contains "conflicted copy" are removed from the in-memory list as
            // well as left out of the file.
            if (!item.getPathFragment().contains("conflicted copy")) {
                
                String suffix = ILPCloudHelper.cloudActionSuffixFromType(item.getAction());
                
                // Each line is the path followed by its action suffix, e.g. "a/b.txt {#upload}".
                String elementToWrite = String.format("%s" + "%s", item.getPathFragment(), suffix);
                tmpList.add(elementToWrite);                
            }
            else {
                // Filter for 'conflicted copy' at write-back
                it.remove();
            }
        }
        
        boolean writeSuccess = true;
        // When nothing is left to write, the file is removed so no earlier content stays on disk.
        if (tmpList.size() > 0) {
            String stringToWrite = StringUtils.join(tmpList, "\n");
            File pendingListFile = new File(listFilePath);
            try {
                // Overwrites the file (append is false).
                FileUtils.write(pendingListFile, stringToWrite, "UTF-8", false);
            }
            catch (Exception e) {
                writeSuccess = false;
            }
            
            if (!writeSuccess) {
                logger.error("Could not writing pending-cloud-actions-list file with items \""+stringToWrite+"\" at path: " + listFilePath);
            }
            else {
                logger.info(String.format(Locale.ENGLISH, "Wrote pending list to file with content: %s", stringToWrite));
            }
        }
        else {
            File pendingListFile = new File(listFilePath);
            writeSuccess = FileUtils.deleteQuietly(pendingListFile) || !pendingListFile.exists();
        }
        return writeSuccess;
    }    
    /**
     * Reads the pending list from file if no list is present.
     */
    public void loadPendingCloudActionListFromFile() {
        // The file is read only while the list is null or empty, as at start or after a failed
        // earlier load. A non-empty list is kept as it is.
        if ((pendingCloudActionList == null) || (pendingCloudActionList.size() == 0)) {
            pendingCloudActionList = new ArrayList<ILPPendingCloudItem>();
            
            // Reading the list from file and appending, then update file.
            String listFilePath = null;
            try {
                listFilePath = pendingCloudActionListFilePath();
                
                File pendingListFile = new File(listFilePath);
                if (pendingListFile.exists()) {                    

                    String content = null;
                    try {
                        content = FileUtils.readFileToString(pendingListFile,  "UTF-8");
                    }
                    catch (Exception e) {
                        logger.warn(String.format(Locale.ENGLISH, "C.loudService() Could not read pendingList file at path: %s.", listFilePath));
                        content = null;
                    }
                    
                    if (content != null) { 
                        // Decode block
                        if (content.length() > 0) {
                            // One entry per line, in the format written by
                            // writePendingCloudActionsToFile.
                            List<String> elements = Arrays.asList(content.split("\n"));
                            List<ILPPendingCloudItem> items = new ArrayList<ILPPendingCloudItem>();
                            for (String aPathFragment : elements) {
                                // filter for 'conflicted copy' at append time
                                if (!aPathFragment.contains("conflicted copy")) {
                                    // Strip of proper action
                                    ILPPendingCloudItem.PendingAction action = ILPCloudHelper.cloudActionFromPathFragmentWithAction(aPathFragment);
                                    String cloudActionSuffix = ILPCloudHelper.cloudActionSuffixFromType(action);
                                    if (aPathFragment.contains(cloudActionSuffix)) {
                                        aPathFragment = aPathFragment.replace(cloudActionSuffix, "");
                                    }
                                    ILPPendingCloudItem item = new ILPPendingCloudItem(aPathFragment, action);
                                    items.add(item);
                                }
                            }
                            
                            // In theory, we should never have something in our list if we have read something from the file
                            // Maybe a good safety-net to have, if we reuse the service instance.
                            if (pendingCloudActionList.size() > 0) {
                                for (ILPPendingCloudItem pathFragment: items) {
                                    if (pendingCloudActionList.contains(pathFragment)) {
                                        pendingCloudActionList.add(pathFragment);
                                    }
                                }
                            }
                            // We just read the list from file
                            else {
                                pendingCloudActionList = items;
                            }                            
                        }
                    } 
                }
            } catch (Exception e) {
                logger.warn("CloudService() Could not read pendingCloudActionList list from file because of: " + e);
                // On any error the list is left null, so a later call tries the load again.
                pendingCloudActionList = null;
            }            
        }
    }
    /**
     * Attempts uploads from pending Upload List and removes them from the list if they went out OK
     */
    public void processPendingActionList() {
        if ((pendingCloudActionList == null) || (pendingCloudActionList.size() == 0)) {
            return;
        }
        
        logger.info(">> Starting processing pending upload list");
        
        for (Iterator<ILPPendingCloudItem> it = pendingCloudActionList.iterator(); it.hasNext(); ) {
            ILPPendingCloudItem item = it.next();
            String pathFragment = item.getPathFragment();
            // Each item is removed and the file rewritten before its action runs. A failed delete
            // or upload is only logged here and not put back by this loop.
            it.remove();            
            writePendingCloudActionsToFile();
            
            //Execute cloud action
            ILPPendingCloudItem.PendingAction action = item.getAction();
            switch (action) {
                case CLOUD_ACTION_DELETE:
                    boolean success = deletFile(pathFragment);
                    if (success == false) {
                        logger.warn(String.format(Locale.ENGLISH, "Could not delete object %s while proccessing pending list", pathFragment));
                    }
                    break;

                case CLOUD_ACTION_UPLOAD:
                    // Pending uploads use onlyIfNewer, so a remote copy that is not older than the
                    // local file is not overwritten.
                    Date remoteDate = uploadFile_onlyIfNewer(pathFragment, true, null);
                    if (remoteDate == null) {
                        logger.warn(String.format(Locale.ENGLISH, "Did not upload while proccessing pending list: %s", pathFragment));
                    }
                    break;

                // CLOUD_ACTION_DOWNLOAD and CLOUD_ACTION_UNDEFINED items end up here and are
                // dropped.
                default:
                    logger.warn("Could not process pending cloud item, bad action " + action.name());
                    break;
                }            
        }
        logger.info(">> Finished processing pending upload list");        
    }
    
    public String pendingCloudActionListFilePath() {
        // The file name is added with no separator, so this relies on libraryDirectory() ending in
        // one.
        return SystemHelper.libraryDirectory()+ILPCloudTypes.CLOUD_PENDING_ACTION_LIST_FILE_NAME;
    }

    /** 
     * @param pathFragment remote folder
     */
    public List<String> getFilePathFragmentsInRemoteFolder(String pathFragment) {
        return connector.getFilePathFragmentsInFolder(pathFragment);
    }

    public String getMyCloudID() {
        if (connector != null) {
            return connector.getMyCloudId();
        }
        else {
            return null;
        }
    }

    public String getMyCloudIDTruncated() {
        if (connector != null) {
            return StringHelper.truncateCIIDsFromString(connector.getMyCloudId());
        }
        else {
            return null;
        }        
    }

    public AbstractCloudConnector getConnector() {
        return connector;
    }

    public void setConnector(AbstractCloudConnector connector) {
        this.connector = connector;
    }

    public String getRemoteRootFolder() {
        // With no connector the id is null and this gives "users/null/".
        return String.format("users/%s/", getMyCloudID());
    }

    public abstract void initializeCloudService();
    /**
     * Sets the root directory for the 'shared' iLearnPrep directory
     * @param localRootFolder
     */
    public abstract void setCloudRootDirectory(File localRootFolder);
    /**
     * Retrieve private synch folder.
     */
    public abstract File getSynchDirectory();

    public abstract File getUserDataDirectory();

    public abstract File getSharedDataDirectory();
    /**
     * Set cloud service state from connectorStatusChangedListener
     * @param state
     */
    public abstract void setCloudState(ILPCloudTypes.CloudState state);
}
