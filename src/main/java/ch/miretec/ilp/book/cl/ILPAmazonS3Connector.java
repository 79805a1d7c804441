/*
 * Connects the application's cloud layer to one S3 bucket through the shared s3Client. Path
 * fragments are turned into bucket keys under a per-user folder and into local workspace paths,
 * and objects are listed, downloaded, uploaded and deleted with those keys. The constructor reads
 * the bucket and identity settings from the current profile's environment.
 * registerServiceImplementation then creates the action map and cache and, if the user is logged
 * in, sets isLinked from the subclass's initializeS3Client. Summaries gathered by
 * prepareCloudSessionForFolder fill cloudCache, which existence, date and size queries check
 * before asking the bucket. UserData/ files are DES-encrypted on upload and decrypted on download,
 * and failed uploads recorded in cloudActionMap are queued on the cloud service's pending list.
 */
package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.he.ILPProgressInterruptedException;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Subclasses supply the client setup, the session start and the user's cloud id; everything else
 * here works on top of those three.
 */
public abstract class ILPAmazonS3Connector extends AbstractCloudConnector {

    public static ILogger logger = ILPLogManager.getLogger(ILPAmazonS3Connector.class);

    // Service
    protected Map<String, Object> cloudActionMap;
    /**
     * Holds summaries added by prepareCloudSessionForFolder and searched by key in
     * retrieveFromCache. It is created by registerServiceImplementation, so that call must happen
     * before any cache lookup or clearCloudCache, which use the list directly.
     */
    public List<S3ObjectSummary> cloudCache;
    /**
     * Cleared at the start of registration and by unlinkCloudService, and set only from
     * initializeS3Client's result in authenticateUser; isCloudServiceAvailable reports this same
     * flag.
     */
    protected boolean isLinked;

    // Amazon
    public AmazonS3Client s3Client;
    /**
     * Stays null when no user subject is set, and registerServiceImplementation then refuses to
     * register.
     */
    protected String linkedUser; // the current user subject with '@' replaced by '_'
    protected String identityProviderName;
    protected String identityPoolId;
    protected String cognitoRole;
    /**
     * Every request in this class targets this bucket; it and the three settings above stay null
     * when the profile has no environment.
     */
    protected String bucketName;

    // Constructor

    public ILPAmazonS3Connector() {
        // The '@' replacement turns a subject such as name@host into name_host.
        linkedUser = ILPBookSettingsHelper.instance().currentUserSubject();
        if (linkedUser != null)
            linkedUser = linkedUser.replace("@", "_");
        // With no environment all four settings stay null; registration then fails early because
        // identityProviderName is null.
        if (ILPProfileManager.instance().getCurrentProfile().getEnvironment() != null) {
            identityProviderName = ILPProfileManager.instance().getCurrentProfile().getEnvironment()
                    .propertyStringById("AMAZONS3_DEVELOPER_PROVIDER");
            identityPoolId = ILPProfileManager.instance().getCurrentProfile().getEnvironment()
                    .propertyStringById("AWS_COGNITO_IDENTITY_POOL_ID");
            cognitoRole = ILPProfileManager.instance().getCurrentProfile().getEnvironment()
                    .propertyStringById("AMAZON_COGNITO_ROLE");
            bucketName = ILPProfileManager.instance().getCurrentProfile().getEnvironment()
                    .propertyStringById("AMAZONS3_BUCKET_NAME");
        } else
            logger.error("Could not get environment for current profile");
    }

    // Private APIs

    protected boolean isUserDataFile(String pathFragment) {
        // Case-sensitive prefix test including the slash; matching fragments are encrypted before
        // upload and decrypted after download.
        return pathFragment.startsWith("UserData/");
    }

    // Public APIs

    @Override
    public String expandRemotePathFromPathFragment(String pathFragment) {
        // User-owned fragments are placed under users/<cloud id>/, with every "~/" in the fragment
        // removed: ~/imageStack/a.db becomes users/<id>/imageStack/a.db, and UserData/x becomes
        // users/<id>/UserData/x.
        if (pathFragment.startsWith("~") || pathFragment.startsWith("synch") || pathFragment.startsWith("UserData")
                || pathFragment.startsWith("assetExchange") || pathFragment.startsWith("mediaEdit")) { // like ~/imageStack, or ~/fdo_1234
            String cloudPath = String.format("users/%s/%s", getMyCloudId(), pathFragment.replace("~/", ""));
            return cloudPath;
        }
        // ~/imageStack_Unnamed/locations.db -> users/myCloudId/imageStack_Unnamed/locations.db
        else if (pathFragment.startsWith("${bucket}"))
            pathFragment = pathFragment.replace(String.format("%s/", "${bucket}"), "");
        // ${bucket}/locationImagestacks/locations.db -> locationImagestacks/locations.db
            else if (pathFragment.startsWith("${bucket}")) {
            pathFragment = pathFragment.replace(String.format("%s/", "${bucket}"), "");
        }
        else if (pathFragment.startsWith("synch") || (pathFragment.startsWith("UserData")) || pathFragment.startsWith("users/eu-")
                || pathFragment.startsWith(ILPSharingRemotePathHelper.getInvitesDirectory())) {
            // already a remote path
        } else {
            // An unrecognised fragment is only logged; it is still returned unchanged and used as
            // the bucket key.
            logger.warn("Received unknown path: " + pathFragment);
        }
        return pathFragment;
    }

    @Override
    public String expandLocalPathFromPathFragment(String pathFragment) {
        String localPath;
        // Uses the same user prefixes as the remote mapping but roots them at the local workspace
        // user folder, so ~/imageStack/a.db becomes <user folder>/imageStack/a.db.
        if (pathFragment.startsWith("~") || pathFragment.startsWith("synch") || pathFragment.startsWith("UserData")
                || pathFragment.startsWith("assetExchange") || pathFragment.startsWith("mediaEdit")) { // like ~/imageStack, or ~/fdo_1234
            pathFragment = pathFragment.replace("~/", "");
            localPath = String.format("%s/%s", getLocalRootFolder(), pathFragment);
        } else if (pathFragment.startsWith("${fullPath}"))
            localPath = pathFragment.replace(String.format("%s/", "${fullPath}"), "");
        else
            localPath = pathFragment;

        // The test runs on the fragment after "~/" removal: UserData fragments keep colons in
        // their file names, and all other results have colons in the last component turned into
        // underscores.
        if (pathFragment.startsWith("UserData"))
            return localPath;
        else
            return removeColonInLastPathComponent(localPath);
    }

    /**
     * Example: dir/a:b.jpg becomes dir/a_b.jpg, while colons in earlier components stay. The path
     * is rebuilt with '/' only when the last component has a colon; otherwise the input string is
     * returned as is.
     */
    private String removeColonInLastPathComponent(final String localPath) {
        // replace all occurrences of a colon ':' in the last component of the path with '_'
        String[] pathComponents = FileHelper.splitPath(localPath);
        String localPathActual = localPath;
        if (pathComponents[pathComponents.length - 1].contains(":")) {
            pathComponents[pathComponents.length - 1] = pathComponents[pathComponents.length - 1].replace(":", "_");
            localPathActual = StringUtils.join(pathComponents, "/");
        }
        return localPathActual;
    }

    /**
     * Only the two names below are mapped. Any other value, including null, logs an error and
     * returns null, so the caller must cope with a missing region.
     */
    protected final Regions getRegionFromString(String regionString) {
        Regions region = null;
        if (regionString != null && regionString.equals("EU_WEST_1"))
            region = Regions.EU_WEST_1;
        else if (regionString != null && regionString.equals("EU_CENTRAL_1"))
            region = Regions.EU_CENTRAL_1;
        // add more if needed
        else
            logger.error("No region defined in environmentConfig with property AMAZON_COGNITO_REGION: " + regionString);

        return region;
    }

    @Override
    public List<String> listFilesInFolder(String path, boolean recursive) {
        // A null date turns off the date filter. The result holds raw bucket keys, not fragments.
        return listFilesInFolderModifiedSince(path, recursive, null);
    }

    @Override
    public boolean isLinked() {
        return isLinked;
    }

    @Override
    public boolean isCloudServiceAvailable() {
        // Reports only the link flag; no request is made to the bucket.
        return isLinked();
    }

    /**
     * @param pathFragment to delete
     * @return true if successful, false otherwise.
     */
    @Override
    public boolean deleteFileWithPathFragment(String pathFragment) {
        List<String> pathFragments = new ArrayList<String>();
        pathFragments.add(pathFragment);
        return deleteFilesWithPathFragment(pathFragments);
    }

    /**
     * Amazon Connector does support bulk deletion
     */
    @Override
    public boolean deleteFilesWithPathFragment(List<String> pathFragments) {
        // An empty list succeeds without contacting the bucket.
        if (pathFragments.size() == 0)
            return true;

        List<String> cloudPaths = new ArrayList<String>();

        for (String pathFragment : pathFragments)
            cloudPaths.add(expandRemotePathFromPathFragment(pathFragment));

        // All expanded keys go to the bucket in a single bulk delete request.
        return deleteFiles(cloudPaths);
    }

    @Override
    public boolean deleteFolderWithPathFragment(String pathFragment) {
        // The listing is recursive, and its keys are fragments re-rooted at the given folder
        // fragment, so they pass through remote expansion again before deletion. A listing failure
        // returns false, and an empty folder deletes nothing and returns true.
        Map<String, Object> cloudCacheMap = listFilesInFolderFragment(pathFragment, true);
        if (cloudCacheMap == null) {
            return false;
        }

        List<String> keys = new ArrayList<String>();
        keys.addAll(cloudCacheMap.keySet());
        return deleteFilesWithPathFragment(keys);
    }

    @Override
    public Date uploadFileWithPathFragment(String pathFragment) {
        List<String> fragments = new ArrayList<String>();
        fragments.add(pathFragment);
        // Uses no progress indicator. Returns the bucket's modified date for the upload, or null
        // when it was skipped or failed.
        return uploadFilesWithPathFragments(fragments, null);
    }

    /**
     * @param fragment
     * @return success is true, false otherwise
     */
    @Override
    public boolean downloadFileWithPathFragment(String fragment) {
        List<String> pathFragments = new ArrayList<String>();
        pathFragments.add(fragment);
        return downloadFilesWithPathFragments(pathFragments);
    }

    /**
     * Returns null when nothing was downloaded, for example after a failed request or temp-file
     * creation.
     */
    public File downloadFile(String pathFragment) {
        List<File> files = downloadFiles(Arrays.asList(pathFragment));
        if (files.size() > 0)
            return files.get(0);
        else
            return null;
    }

    /**
     * @param remotePaths the paths fragments that should be downloaded (source files)
     * @return destination files of downloaded files
     */
    public List<File> downloadFiles(List<String> remotePaths) {
        List<File> localFiles = new ArrayList<>();

        //convert to local temp files
        File tempFile;
        for (int i = 0; i < remotePaths.size(); i++) {
            try {
                // The temp name keeps the key's last segment: users/x/photo.jpg gives
                // tmpshr<random>_photo.jpg. If one temp file cannot be created, the local list
                // ends up shorter than the remote list, and the two-list downloadFiles rejects the
                // mismatch and returns an empty list.
                tempFile = File.createTempFile("tmpshr", "_" + StringUtils.substringAfterLast(remotePaths.get(i), "/"));
                localFiles.add(tempFile);
            } catch (Exception e) {
                logger.error("Could not download files, reason: " + e);
            }
        }

        return downloadFiles(remotePaths, localFiles);
    }

    /**
     * Keys ending in " {#upload}" or " {#delete}" have that suffix cut off to get the path;
     * "a/b.jpg {#upload}" yields "a/b.jpg". Entries with a null value are ignored. Upload failures
     * store false, which is non-null and so is queued, and each group is appended to the pending
     * list with its action.
     */
    protected void appendFailedActionsToPendingList() {
        Set<String> keys = cloudActionMap.keySet();
        if (keys.size() == 0)
            return;

        List<String> failedUploads = new ArrayList<String>();
        List<String> failedDeletions = new ArrayList<String>();

        for (String key : keys) {
            if (key.endsWith(" {#upload}") && cloudActionMap.get(key) != null)
                failedUploads.add(key.substring(0, key.length() - " {#upload}".length()));
            if (key.endsWith(" {#delete}") && cloudActionMap.get(key) != null)
                failedDeletions.add(key.substring(0, key.length() - " {#delete}".length()));
        }

        if (failedUploads.size() > 0)
            ILPBookRegistry.instance().getCloudService()
                    .appendPathsToPendingCloudActionList_withAction(failedUploads,
                            ILPPendingCloudItem.PendingAction.CLOUD_ACTION_UPLOAD);
        if (failedDeletions.size() > 0)
            ILPBookRegistry.instance().getCloudService()
                    .appendPathsToPendingCloudActionList_withAction(failedDeletions,
                            ILPPendingCloudItem.PendingAction.CLOUD_ACTION_DELETE);
    }

    @Override
    public Date dateModifiedForRemotePath(String remotePath) {
        // Checks cloudCache first and falls back to a metadata request; returns null when neither
        // gives a date.
        return dateModifiedForRemotePath_useCache(remotePath, true);
    }

    @Override
    public long sizeOfFolder(String folderPathFragment) {
        // Returns -1 when the listing fails and 0 for an empty folder. Otherwise it sums the
        // recursive object sizes, so objects of 100 and 250 bytes give 350.
        Map<String, Object> map = listFilesInFolderRecursively(folderPathFragment);
        if (map == null) {
            return -1;
        }

        long calculatedSize = 0;
        for (String key : map.keySet()) {
            Map<String, Object> properties = (Map<String, Object>) map.get(key);
            // The value is the Long that listFilesInFolderFragment stored from the summary size,
            // unboxed here.
            calculatedSize += (long) properties.get("size");
        }
        return calculatedSize;
    }

    public Map<String, Object> listFilesInFolderRecursively(String folderPathFragment) {
        return listFilesInFolderFragment(folderPathFragment, true);
    }

    public Map<String, Object> listFilesInFolder(String folderPathFragment) {
        return listFilesInFolderFragment(folderPathFragment, false);
    }

    /**
     * Download everything from the folder
     *
     * @param folderPathFragment the path fragment of the folder
     * @param recursive          currently unused, the folder is always listed recursively
     * @return false if error
     */
    public boolean getFilesInFolder(String folderPathFragment, boolean recursive) {
        // A null date means every listed file is downloaded.
        return getFilesInFolder(folderPathFragment, null, recursive);
    }

    /**
     * Download everything from the folder
     *
     * @param folderPathFragment the path fragment of the folder
     * @return false if error
     */
    public boolean getFilesInFolder(String folderPathFragment) {
        return getFilesInFolder(folderPathFragment, null);
    }

    /**
     * Get files in folder which were updated after a given date (modifiedAfter)
     *
     * @param folderPathFragment the path fragment of the folder
     * @param modifiedAfter      all files after the given date will be fetched
     * @return false if error
     */
    public boolean getFilesInFolder(String folderPathFragment, Date modifiedAfter) {
        return getFilesInFolder(folderPathFragment, modifiedAfter, false);
    }

    /**
     * Download files in folder which were updated after a given date (modifiedAfter)
     *
     * @param folderPathFragment the path fragment of the folder
     * @param modifiedAfter      all files after the given date will be fetched
     * @param recursive          currently unused, the folder is always listed recursively
     * @return false if error
     */
    public boolean getFilesInFolder(String folderPathFragment, Date modifiedAfter, boolean recursive) {
        // A listing failure returns false; an empty folder returns true without downloading
        // anything.
        Map<String, Object> map = listFilesInFolderFragment(folderPathFragment, true);
        if (map == null) {
            return false;
        }
        Set<String> set = map.keySet();
        List<String> downloadArray = new ArrayList<String>();

        if (set.size() == 0)
            return true;

        //if filter is used
        //filter files by modify-date
        if (modifiedAfter != null) {
            //list files newer than modifiedAfter
            Map<String, Object> currentDetailMap;

            Date currentModifiedDate;
            for (String key : set) {
                currentDetailMap = (Map<String, Object>) map.get(key);
                currentModifiedDate = (Date) currentDetailMap.get("dateModified");
                // With a filter, objects without a date are skipped, and the comparison is strict,
                // so an object dated exactly modifiedAfter is not downloaded.
                if (currentModifiedDate != null)
                    if (currentModifiedDate.after(modifiedAfter)) {
                        downloadArray.add(key);
                    }
            }
        }
        //no filter is used
        //download all files
        else {
            downloadArray = new ArrayList<>(set);
        }

        //remove absolute path
        for (int i = 0; i < downloadArray.size(); i++) {
            downloadArray.set(i, ILPCloudHelper.truncateToPathFragment(downloadArray.get(i)));
        }

        //download remaining files
        if (!downloadFilesWithPathFragments(downloadArray)) {
            // Files that did download stay on disk, but any single failure makes the whole call
            // return false.
            logger.warn("Could not download files in folder " + StringHelper.truncateCIIDsFromString(folderPathFragment));
            return false;
        }
        return true;
    }

    public boolean registerServiceImplementation() {
        logger.info("Register service implementation");
        // The flag is cleared first so that a failed re-registration leaves the connector
        // unlinked.
        isLinked = false;
        if (identityProviderName == null || linkedUser == null) {
            logger.warn("Could not register service-implementation, licenseUsername and/or identityProviderName are empty!");
            return false;
        }

        // A fresh action map and cache replace any previous ones, dropping their entries before
        // authentication is attempted.
        cloudActionMap = new HashMap<String, Object>();
        cloudCache = new ArrayList<S3ObjectSummary>();
        return authenticateUser();
    }

    // cloud service
    private boolean authenticateUser() {
        // The client is only built for a logged-in user; otherwise isLinked keeps the false value
        // set by registration.
        if (!ILPBookSettingsHelper.instance().isLoggedIn()) {
            logger.warn("Could not get identityId and token due to user not logged in.");
            return false;
        }
        isLinked = initializeS3Client();
        return isLinked;
    }

    @Override
    public void unlinkCloudService() {
        logger.info("Unlink cloud service");
        // Only the flag changes; the client and the cache are left as they are.
        isLinked = false;
    }

    @Override
    public boolean prepareCloudSessionForFolder(String folderPathFragment) {
        boolean success = false;
        try {

            ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
            listObjectsRequest.setBucketName(bucketName);
            String cloudPath = expandRemotePathFromPathFragment(folderPathFragment);
            // The trailing slash keeps users/id/stack/ from also matching keys under a sibling
            // such as users/id/stack2/.
            if (!cloudPath.endsWith("/"))
                listObjectsRequest.setPrefix(cloudPath.concat("/"));
            else
                listObjectsRequest.setPrefix(cloudPath);

            // The '/' delimiter limits the summaries to direct children; deeper keys come back
            // only as common prefixes and are not cached.
            listObjectsRequest.setDelimiter("/");
            ObjectListing objectListing;

            objectListing = s3Client.listObjects(listObjectsRequest);

            if (objectListing.getObjectSummaries().size() > 0)
                if (cloudCache != null) {
                    logger.info("List total " + objectListing.getObjectSummaries().size() + " S3 Objects, add to cloud cache map");
                    // Summaries are appended, not replaced, so the cache grows with each prepared
                    // folder until clearCloudCache empties it.
                    cloudCache.addAll(objectListing.getObjectSummaries());
                }
            success = true;
        } catch (AmazonS3Exception amazonS3Exception) {
            logger.warn(String.format(Locale.ENGLISH, "ListObjects for preparing cloud cache failed because of: " + amazonS3Exception.getMessage()));
            // An AccessDenied error code also shows a warning to the user; any other failure is
            // only logged, and both return false.
            if ("AccessDenied".equals(amazonS3Exception.getErrorCode())) {

                ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.synchronize.error"); // You don't have access to this resource
            }
        } catch (Exception e) {
            logger.warn(String.format(Locale.ENGLISH, "ListObjects for preparing cloud cache failed because of: " + e.getMessage()));
        }

        return success;
    }

    /**
     * Download files from a list of pathFragments to the local paths derived from them.
     *
     * @param pathFragments the paths fragments to download
     * @return true if success
     */
    @Override
    public boolean downloadFilesWithPathFragments(List<String> pathFragments) {

        List<String> statusOfDownload = new ArrayList<String>();
        boolean allDownloaded = true;

        try {
            // An empty list succeeds at once; the finally block still runs but logs nothing.
            if (pathFragments.size() == 0)
                return true;

            // The encrypter is fetched once and used to decrypt every UserData file in the batch.
            DESEncrypter userDataEncrypter = ILPBookSettingsHelper.instance().cloudDESEncrypter();

            for (String pathFragment : pathFragments) {
                // create folder if needed
                String localPath = expandLocalPathFromPathFragment(pathFragment);
                File filePathInfo = new File(localPath);
                boolean isUserDataFile = isUserDataFile(pathFragment);
                File containingDirectory = filePathInfo.getParentFile();
                if (!containingDirectory.exists()) {
                    // A failed mkdirs is only logged; the following getObject then fails in the
                    // per-file catch, which marks the batch as not fully downloaded.
                    boolean success = containingDirectory.mkdirs();
                    if (!success)
                        logger.warn(String.format(Locale.ENGLISH, "Could not create folder: " + StringHelper.truncateCIIDsFromString(containingDirectory.getAbsolutePath())));
                }
                String cloudPath = expandRemotePathFromPathFragment(pathFragment);
                GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, cloudPath);

                // skip the download if the file exists locally in the user data or media edit folder
                boolean shouldBeSkipped = false;
                File downloadPath = new File(localPath);
                // Files that already exist under the workspace user-data or media-edit folders are
                // not fetched again and their dates are not touched; existing files elsewhere are
                // overwritten.
                if (downloadPath.exists() &&
                        (localPath.startsWith(ILPBaseTypes.getWorkspaceUserDataFolder().getAbsolutePath()) || localPath.startsWith(ILPBaseTypes.getWorkspaceMediaEdit().getAbsolutePath())))
                    shouldBeSkipped = true;

                if (!shouldBeSkipped) {
                    ObjectMetadata s3Object;
                    try {
                        // getObject writes the object straight to the final local path,
                        // overwriting any existing file.
                        s3Object = s3Client.getObject(getObjectRequest, downloadPath);
                        statusOfDownload.add(StringHelper.truncateUUIDsFromString(pathFragment));

                        // Stored UserData objects are encrypted, so the download is decrypted into
                        // a temp file, copied back over the downloaded path, and the temp file is
                        // deleted.
                        if (isUserDataFile) {
                            File decryptedUserDataFile = File.createTempFile("enc-", "");
                            userDataEncrypter.decrypt(downloadPath, decryptedUserDataFile);
                            FileUtils.copyFile(decryptedUserDataFile, downloadPath);
                            decryptedUserDataFile.delete();
                        }
                    } catch (Exception e) {
                        logger.warn(String.format(Locale.ENGLISH,
                                "Error downloading " + StringHelper.truncateCIIDsFromString(getObjectRequest.getKey()) + ", reason: " + e.getMessage()));
                        // One failed object does not stop the batch; the rest are still tried and
                        // the result becomes false.
                        allDownloaded = false;
                        continue;
                    }

                    // Setting the local modification time to the object's Last-Modified makes
                    // shouldDownload's strict "remote after local" test false until the object
                    // changes again.
                    Date lastModifiedDate = s3Object.getLastModified();
                    String path = expandLocalPathFromPathFragment(pathFragment);
                    File theFile = new File(path);
                    Date fileModifiedDate = new Date(theFile.lastModified());
                    if (!fileModifiedDate.equals(lastModifiedDate)) {
                        logger.debug("Setting new date " + lastModifiedDate + " for downloaded file " + StringHelper.truncateCIIDsFromString(pathFragment));
                        theFile.setLastModified(lastModifiedDate.getTime());
                    }
                }
            }
        } catch (Exception e) {
            // An exception outside the per-file try, such as a failure to get the encrypter, stops
            // the remaining downloads and returns false.
            Helper.logActionText_withException("Could not download pathFragments", e);
            return false;
        } finally {
            StringBuffer sb = new StringBuffer();
            String logPrefix = "{";
            if (statusOfDownload.size() > 0) {
                sb.append(logPrefix);
                for (String fragment : statusOfDownload) {
                    sb.append(StringHelper.truncateUUIDsFromString(fragment));
                    sb.append("\n");
                }
                // Drops the trailing newline, so two entries are logged as "{a\nb}".
                sb.setLength(sb.length() - 1);
                sb.append("}");
                logger.info("Downloaded total " + statusOfDownload.size() + " files: " + sb.toString());
            }
        }
        return allDownloaded;
    }

    /**
     * @param localPathFragments files to be uploaded
     * @return The Date when the file has been modified (after upload) on the cloud
     */
    @Override
    public Date uploadFilesWithPathFragments(List<String> localPathFragments, final ILPProgressIndicator progressIndicator) {

        // Overwritten by each successful upload, so a batch returns the date of the last file that
        // uploaded, or null if none did.
        Date modifiedDate = null;

        List<String> statusOfUpload = new ArrayList<String>();

        try {

            DESEncrypter userDataEncrypter = ILPBookSettingsHelper.instance().cloudDESEncrypter();

            // An empty list returns null, the same value as a failed batch.
            if (localPathFragments.size() == 0)
                return null;

            for (String pathFragment : localPathFragments) {
                // Used to record a failure as false in cloudActionMap, which
                // appendFailedActionsToPendingList later queues.
                String actionKey = ILPCloudHelper.cloudActionMapKeyForFileUpload(pathFragment);

                String remotePath = expandRemotePathFromPathFragment(pathFragment);
                String localPath = expandLocalPathFromPathFragment(pathFragment);

                // skip user data files that already exist remotely
                if (localPath.startsWith(ILPBaseTypes.getWorkspaceUserDataFolder().getAbsolutePath()) && remoteFileFragmentExists(pathFragment))
                    continue;

                File file = new File(localPath);
                // A missing local file is logged and skipped without an action-map entry, so it is
                // not queued for a retry.
                if (!file.exists()) {
                    logger.warn(String.format(Locale.ENGLISH,
                            "Aborting upload: File does not exist locally: %s", localPath));
                    continue;
                }
                boolean isUserDataFile = isUserDataFile(pathFragment);

                // This is the file actually sent: the original, or the encrypted temp copy for
                // UserData files.
                File updatedFile = file;
                File fileToDelete = null;

                try {
                    // encryption
                    if (isUserDataFile) {
                        // The encrypted copy is written to a temp file and deleted in the inner
                        // finally block once the upload succeeds or fails.
                        fileToDelete = File.createTempFile("enc-", "");
                        userDataEncrypter.encrypt(file, fileToDelete);
                        updatedFile = fileToDelete;
                    }

                    try {

                        if (progressIndicator == null) { // no progress monitor
                            s3Client.putObject(bucketName, remotePath, updatedFile);
                        } else {
                            // The size is taken from the file being sent, which is the encrypted
                            // copy for UserData, and the stream wrapper reports progress to the
                            // indicator as bytes are read.
                            long size = FileUtils.sizeOf(updatedFile);
                            InputStream inputStream = null;
                            try {
                                inputStream = new FileInputStreamMonitor(new FileInputStream(updatedFile),
                                        size, progressIndicator);

                                ObjectMetadata metaData = new ObjectMetadata();
                                // amazon client needs to know the length of the stream before the transfer
                                metaData.setContentLength(size);
                                s3Client.putObject(bucketName, remotePath, inputStream, metaData);
                            } finally {
                                // The stream is closed whether or not putObject succeeds.
                                if (inputStream != null)
                                    inputStream.close();
                            }
                        }
                        statusOfUpload.add(StringHelper.truncateUUIDsFromString(pathFragment));

                        // get Last Modified Date from file in cloud service
                        ObjectMetadata objectMetadata = s3Client.getObjectMetadata(bucketName, remotePath);
                        if (objectMetadata != null && objectMetadata.getLastModified() != null) {
                            modifiedDate = objectMetadata.getLastModified();
                            FileHelper.modifyFileAtPath_creationDate(localPath, modifiedDate);
                        }
                    } catch (Exception e) {
                        // A progress interruption is rethrown so that it ends the whole batch; any
                        // other upload error marks this fragment as failed and moves on to the
                        // next.
                        if (e instanceof ILPProgressInterruptedException)
                            throw e;
                        logger.warn("Could not upload file with fragment from " + localPath + " to bucket " + bucketName + " with key " + StringHelper.truncateCIIDsFromString(remotePath) + ", reason: "
                                + e);
                        cloudActionMap.put(actionKey, false);
                        continue;
                    } finally {
                        if (isUserDataFile) {
                            fileToDelete.delete();
                        }
                    }
                } catch (Exception e) {
                    // Reached for encryption or temp-file errors and for the rethrown
                    // interruption; errors other than the interruption get the same failure
                    // marking as an upload error.
                    if (e instanceof ILPProgressInterruptedException)
                        throw e;

                    logger.warn("Could not upload file " + localPath + ", an error occured while encrypting ");
                    cloudActionMap.put(actionKey, false);
                    continue;
                }

                logger.debug("---> Uploaded: " + StringHelper.truncateCIIDsFromString(remotePath));
            }
        } catch (Exception e) {
            // An interruption leaves as a new ILPProgressInterruptedException. Any other error,
            // such as a non-404 error rethrown by remoteFileFragmentExists, returns null and skips
            // queuing the failed actions.
            if (e instanceof ILPProgressInterruptedException)
                throw new ILPProgressInterruptedException();
            logger.error("Could no upload files, reason: " + e);
            return null;
        } finally {
            StringBuffer sb = new StringBuffer();
            String logPrefix = "{";
            if (statusOfUpload.size() > 0) {
                sb.append(logPrefix);
                for (String fragment : statusOfUpload) {
                    sb.append(StringHelper.truncateCIIDsFromString(fragment));
                    sb.append("\n");
                }
                sb.setLength(sb.length() - 1);
                sb.append("}");
                logger.info("Uploaded total " + statusOfUpload.size() + " files: " + sb.toString());
            }
        }

        // Failed actions are queued only when the loop finishes normally.
        appendFailedActionsToPendingList();
        return modifiedDate;
    }

    @Override
    public boolean shouldDownload(String pathFragment) {
        // A missing local file always means download. Otherwise the remote date, from the cache or
        // a metadata request, must be strictly after the local modification time: remote 10:00:05
        // against local 10:00:00 gives true, and equal times give false.
        String remotePath = expandRemotePathFromPathFragment(pathFragment);
        S3ObjectSummary s3Object = retrieveFromCache(remotePath);

        String destination = expandLocalPathFromPathFragment(pathFragment);
        File localFile = new File(destination);
        // if the file does not exist, we should download no matter
        // what the remote date modified is
        if (!localFile.exists())
            return true;

        Date localModifiedDate = new Date(localFile.lastModified());
        if (s3Object == null) {
            try {
                GetObjectMetadataRequest metadataRequest = new GetObjectMetadataRequest(bucketName, remotePath);
                ObjectMetadata objectMetadata = s3Client.getObjectMetadata(metadataRequest);
                if (objectMetadata != null) {
                    boolean shouldDownload = objectMetadata.getLastModified().after(localModifiedDate);
                    return shouldDownload;
                }
                // doesn't exist on remote path. Shouldn't retrieve.
                return false;
            } catch (Exception e) {
                logger.warn("Could not make get request for file " + destination + ", reason: " + e.getMessage());
                // A failed metadata request, including one for an object that does not exist, is
                // logged and answered with false.
                return false;
            }
        } else {
            boolean shouldDownload = s3Object.getLastModified().after(localModifiedDate);
            return shouldDownload;
        }
    }

    @Override
    public boolean remoteFileFragmentExists(String pathFragment) throws AmazonServiceException {

        // A cache hit answers true without a request. Otherwise a metadata request is made: a 404
        // means absent, and any other service error is logged and rethrown to the caller.
        String remotePath = expandRemotePathFromPathFragment(pathFragment);

        // look in cloud cache first
        if (retrieveFromCache(remotePath) != null) {
            return true;
        }

        // check on remote
        ObjectMetadata s3Object = null;
        remotePath = expandRemotePathFromPathFragment(pathFragment);

        GetObjectMetadataRequest metadataRequest = new GetObjectMetadataRequest(bucketName, remotePath);
        try {
            s3Object = s3Client.getObjectMetadata(metadataRequest);
        } catch (AmazonServiceException e) {
            if (!(404 == e.getStatusCode())) {
                logger.warn(String.format(Locale.ENGLISH, "Cannot check if the file " + remotePath + " exists on remote because of " + e.getMessage()));
                throw e;
            } else {
                return false;
            }
        }

        return s3Object != null;
    }

    /**
     * Takes a bucket key, not a fragment. With useCache false a metadata request is always made; a
     * failed request is logged and returns null.
     */
    public Date dateModifiedForRemotePath_useCache(String remotePath, boolean useCache) {
        S3ObjectSummary s3Object = null;
        if (useCache)
            s3Object = retrieveFromCache(remotePath);

        Date modifiedDate = null;
        if (s3Object != null)
            modifiedDate = s3Object.getLastModified();
        else {
            GetObjectMetadataRequest metadataRequest = new GetObjectMetadataRequest(bucketName, remotePath);
            try {
                ObjectMetadata objectMetadata = s3Client.getObjectMetadata(metadataRequest);
                if (objectMetadata != null)
                    modifiedDate = objectMetadata.getLastModified();
            } catch (Exception e) {
                logger.warn(String.format(Locale.ENGLISH, "Cannot check if the file " + remotePath + " exists on remote because of " + e.getMessage()));
            }
        }

        return modifiedDate;
    }

    @Override
    public List<String> getFilePathFragmentsInFolder(String folderPathfragment) {
        return listFilesInFolder(expandRemotePathFromPathFragment(folderPathfragment), false);
    }

    /**
     * This returns a Dictionary (pathFragment->Dictionary of size, dateModified).
     * NOTE: this method is different from prepareCloudSessionForFolder, which lists files in a folder
     * and prepares the cache. This method only returns a list of files, and does not prepare a caches.
     * The good thing about this is that you're returning only the "short-path" portion of a path.
     *
     * @param folderPathFragment rootdirectory of files. "~/test"
     * @param recursive          recursively returns every key-value pair for every object found from
     *                           the root directory.
     * @return a dictionary of file details i.e Dict (~/test/img.png)->{size: 23, dateModified: _}
     */
    public Map<String, Object> listFilesInFolderFragment(String folderPathFragment, boolean recursive) {
        // Keys are re-rooted from the remote prefix to the fragment, so with prefix
        // users/id/stack/ and fragment ~/stack, the key users/id/stack/img.png becomes
        // ~/stack/img.png. Returns null when the listing fails and an empty map for an empty
        // folder.
        Map<String, Object> collector = new HashMap<String, Object>();
        String prefix = expandRemotePathFromPathFragment(folderPathFragment);

        if (!prefix.endsWith("/")) {
            prefix = prefix.concat("/");
        }

        ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
        listObjectsRequest.setBucketName(bucketName);
        listObjectsRequest.setPrefix(prefix);

        // Without the delimiter every key under the prefix is listed, so recursion here means the
        // whole subtree.
        if (!recursive) {
            listObjectsRequest.setDelimiter("/");
        }

        ObjectListing currentObjectList = null;
        List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>();

        try {
            // prepare an object listing of all files present in the prefix folder
            currentObjectList = s3Client.listObjects(listObjectsRequest);
            summaries.addAll(currentObjectList.getObjectSummaries());
            // Further pages are requested until the listing is no longer truncated, so large
            // folders are complete.
            while (currentObjectList.isTruncated()) {
                currentObjectList = s3Client.listNextBatchOfObjects(currentObjectList);
                summaries.addAll(currentObjectList.getObjectSummaries());
            }
        } catch (Exception e) {
            logger.warn("Could not list objects, reason: " + e.getMessage());
            return null;
        }

        // iterate through the object listing to collect additional details about an object
        for (S3ObjectSummary summary : summaries) {
            Map<String, Object> details = new HashMap<String, Object>();
            details.put("size", summary.getSize());
            details.put("dateModified", summary.getLastModified());

            // The slash is added on the first pass, so the prefix and the fragment both end in '/'
            // and the replacement keeps the separators in line.
            if (!folderPathFragment.endsWith("/")) {
                folderPathFragment += "/";
            }

            String key = summary.getKey().replace(prefix,
                    folderPathFragment);

            // A folder-marker object whose key equals the prefix maps to the fragment itself and
            // is left out.
            if (!key.equals(folderPathFragment)) {
                collector.put(key, details);
            }
        }

        return collector;
    }

    @Override
    public long getRemoteFileSize(String pathFragment) {
        // Checks the cache first, then the metadata content length. A failed request or a missing
        // object returns 0, so callers cannot tell these apart from an empty object by the value
        // alone.
        String remotePath = expandRemotePathFromPathFragment(pathFragment);

        // check cache first
        S3ObjectSummary s3Object = retrieveFromCache(remotePath);
        if (s3Object != null)
            return s3Object.getSize();

        ObjectMetadata s3ObjectMetadata = null;
        remotePath = expandRemotePathFromPathFragment(pathFragment);

        GetObjectMetadataRequest metadataRequest = new GetObjectMetadataRequest(bucketName, remotePath);
        try {
            s3ObjectMetadata = s3Client.getObjectMetadata(metadataRequest);
            if (s3ObjectMetadata != null)
                return s3ObjectMetadata.getContentLength();
        } catch (Exception ignored) {
        }

        return 0;
    }

    @Override
    public List<String> listFilesInFolderModifiedSince(String path, boolean recursive, DateTime modifiedAfter) {
        List<String> items = new ArrayList<String>();

        String remotePath = expandRemotePathFromPathFragment(path);

        String prefix = remotePath;
        if (!prefix.endsWith("/"))
            prefix = prefix.concat("/");

        ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
        listObjectsRequest.setBucketName(bucketName);
        listObjectsRequest.setPrefix(prefix);

        if (!recursive)
            listObjectsRequest.setDelimiter("/");

        ObjectListing objectListing = null;
        List<S3ObjectSummary> summaries = new ArrayList<S3ObjectSummary>();
        try {
            objectListing = s3Client.listObjects(listObjectsRequest);
            // Pages are gathered until one reports that it is not truncated.
            while (objectListing != null) {
                summaries.addAll(objectListing.getObjectSummaries());
                objectListing = objectListing.isTruncated() ? s3Client.listNextBatchOfObjects(objectListing) : null;
            }
        } catch (Exception e) {
            logger.warn("Could not list objects, reason: " + e);
            return items;
        }

        for (S3ObjectSummary summary : summaries) {
            if (modifiedAfter != null) {
                Date modifiedDate = summary.getLastModified();
                // A strict comparison against the DateTime's millis: objects modified exactly at
                // modifiedAfter are left out.
                if (!modifiedDate.after(new Date(modifiedAfter.getMillis()))) {
                    continue;
                }
            }

            String pathFragment = summary.getKey();
            items.add(pathFragment);
        }

        return items;
    }

    /**
     * @param cloudPaths files to be deleted
     * @return true if successful, false otherwise.
     */
    public boolean deleteFiles(List<String> cloudPaths) {
        // Takes bucket keys, not fragments; an empty list succeeds without a request.
        int totalDeleteCount = cloudPaths.size();
        if (totalDeleteCount == 0)
            return true;

        List<DeleteObjectsRequest.KeyVersion> deleteRequestList = new ArrayList<DeleteObjectsRequest.KeyVersion>();
        List<String> allPaths = new ArrayList<String>();
        for (String path : cloudPaths) {
            // A copy of the keys, reduced below to the ones the bucket did not report as deleted.
            allPaths.add(path);
            DeleteObjectsRequest.KeyVersion deleteKeyVersion = new DeleteObjectsRequest.KeyVersion(path);
            deleteRequestList.add(deleteKeyVersion);
        }

        DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(bucketName);
        deleteObjectsRequest.setKeys(deleteRequestList);

        DeleteObjectsResult result;
        try {
            result = s3Client.deleteObjects(deleteObjectsRequest);
        } catch (Exception e) {
            logger.warn("Could not delete all files, reason: " + e.getMessage());
            return false;
        }

        // When fewer keys are reported deleted than were sent, the rest are logged; with 3 keys
        // and 2 reported deleted, the remaining key is logged and false is returned.
        if (result.getDeletedObjects().size() != totalDeleteCount) {
            for (DeleteObjectsResult.DeletedObject deletedObject : result.getDeletedObjects()) {
                allPaths.remove(deletedObject.getKey());
            }

            StringBuffer sb = new StringBuffer();
            for (String file : allPaths) {
                sb.append(file);
                sb.append("\n");
            }

            logger.warn("Could not delete following files: " + sb.toString());
            return false;
        }

        return true;
    }

    /**
     * @param localFiles      files to be uploaded
     * @param toCloudFileName corresponding cloud paths
     * @return true if successful, false otherwise.
     */
    public boolean uploadFiles(List<File> localFiles, List<String> toCloudFileName) {
        // Files and keys are paired by index, so both lists must have the same length. These files
        // are sent as they are, without encryption.
        if (localFiles.size() != toCloudFileName.size()) {
            logger.warn("Could not upload files, number of local files doesn't match with number of remote files");
            return false;
        }
        boolean allUploaded = true;

        List<String> statusOfUpload = new ArrayList<String>();

        try {
            if (localFiles.size() == 0)
                return true;

            for (int i = 0; i < localFiles.size(); i++) {
                File file = localFiles.get(i);
                String cloudName = toCloudFileName.get(i);

                // A missing local file ends the whole batch with false, and
                // appendFailedActionsToPendingList is not reached.
                if (!file.exists()) {
                    logger.warn(String.format(Locale.ENGLISH,
                            "Aborting upload: File does not exist locally: %s", file));
                    return false;
                }

                try {
                    s3Client.putObject(bucketName, cloudName, file);
                    statusOfUpload.add(StringHelper.truncateUUIDsFromString(cloudName));
                } catch (Exception e) {
                    logger.warn("Could not upload file in list from " + file + " to bucket " + bucketName + " with key " + StringHelper.truncateCIIDsFromString(cloudName) + ", reason: " + e);
                    // A failed put marks the result false but the remaining files are still tried;
                    // no cloudActionMap entry is added here.
                    allUploaded = false;
                    continue;
                }

                logger.debug("---> Uploaded: " + StringHelper.truncateCIIDsFromString(cloudName));
            }
        } catch (Exception e) {
            logger.error("Could no upload files, reason: " + e);
            return false;
        } finally {
            StringBuffer sb = new StringBuffer();
            String logPrefix = "{";
            if (statusOfUpload.size() > 0) {
                sb.append(logPrefix);
                for (String fragment : statusOfUpload) {
                    sb.append(StringHelper.truncateUUIDsFromString(fragment));
                    sb.append("\n");
                }
                sb.setLength(sb.length() - 1);
                sb.append("}");
                logger.info("Uploaded total " + statusOfUpload.size() + " files: " + sb.toString());
            }
        }
        // Queues any failures already held in cloudActionMap; this method adds none itself.
        appendFailedActionsToPendingList();
        return allUploaded;
    }

    /***
     * @param remoteFileArray corresponding cloud paths
     * @param localFileArray files to be downloaded to
     * @return a new list of destination files of downloaded files
     */
    public List<File> downloadFiles(List<String> remoteFileArray, List<File> localFileArray) {
        // Keys and files are paired by index. The result holds only the files that downloaded, so
        // its positions may not match the inputs; a length mismatch returns an empty list.
        List<File> newDownloadDict = new ArrayList<File>();
        // status of download
        Map<String, File> statusOfDownload = new HashMap<>();

        if (remoteFileArray.size() != localFileArray.size()) {
            logger.error("Could not download files. Number of remote files doesn't match number of local files.");
            return newDownloadDict;
        }

        try {
            if (remoteFileArray.size() == 0)
                return newDownloadDict;

            for (int i = 0; i < remoteFileArray.size(); i++) {
                String cloudPath = remoteFileArray.get(i);
                File localPath = localFileArray.get(i);

                GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, cloudPath);

                try {
                    s3Client.getObject(getObjectRequest, localPath);
                    newDownloadDict.add(localPath);
                    // Keyed by bucket key, so if a key appears twice only its last local file is
                    // logged.
                    statusOfDownload.put(cloudPath, localPath);
                } catch (Exception e) {
                    // Per-file failures are only logged; the caller sees them as missing entries
                    // in the result.
                    logger.warn(String.format(Locale.ENGLISH, "Error downloading " + StringHelper.truncateCIIDsFromString(getObjectRequest.getKey()) + ", reason: " + e));
                }
            }
        } catch (Exception e) {
            Helper.logActionText_withException("Could not download files ", e);
            return newDownloadDict;
        } finally {
            StringBuffer sb = new StringBuffer();
            String cloudToLocalPath = "From: ";
            String logPrefix = "{";
            if (statusOfDownload.size() > 0) {
                sb.append(logPrefix);
                for (String fragment : statusOfDownload.keySet()) {
                    sb.append(cloudToLocalPath);
                    sb.append(StringHelper.truncateUUIDsFromString(fragment));
                    sb.append(" | To: " + statusOfDownload.get(fragment).getAbsolutePath());

                    sb.append("\n");
                }
                sb.setLength(sb.length() - 1);
                sb.append("}");
                logger.info("Downloaded total " + statusOfDownload.size() + " files: " + sb.toString());
            }
        }
        return newDownloadDict;
    }

    @Override
    public void uploadFile(String remotePath, String localPath) {
        // Direct put without encryption; exceptions from the client reach the caller.
        s3Client.putObject(bucketName, remotePath, new File(localPath));

    }

    @Override
    public InputStream donwloadFile(String remotePath) {
        // Returns the live object content stream; the caller must close it to release the
        // connection.
        S3Object object = s3Client.getObject(bucketName, remotePath);
        S3ObjectInputStream stream = object.getObjectContent();
        return stream;
    }

    @Override
    public void clearCloudCache() {
        cloudCache.clear();
    }

    /**
     * Linear search by exact key; the first match wins and null means not cached.
     */
    private S3ObjectSummary retrieveFromCache(String remotePath) {
        S3ObjectSummary summary = null;
        for (S3ObjectSummary o : cloudCache) {
            if (o.getKey().equals(remotePath)) {
                summary = o;
                break;
            }
        }
        return summary;
    }

    /**
     * uploads file to remotePath
     *
     * @param file       - file you want to upload
     * @param remotePath - the remote path to upload to
     * @return success true if upload successful, else false
     */
    public boolean uploadFile(File file, String remotePath) {
        // Goes through uploadFiles, so it also queues any failures pending in cloudActionMap.
        return uploadFiles(Arrays.asList(file), Arrays.asList(remotePath));
    }

    // Cloud implementation of ILPCloudService/Finder
    @Override
    public File getCloudRootDirectory(File sender) {
        // The sender is ignored; the application's working directory is used.
        return new File(ILPBaseRegistry.instance().getWorkingDirectory());
    }

    @Override
    public File getLocalRootFolder() {
        return ILPBaseTypes.getWorkspaceUserFolder();
    }

    /**
     * Only the path is built; the tmp folder is not created here.
     */
    @Override
    public String getLocalSharingTempFolder() {
        // reuse the sharing directory where imports will be unzipped to
        return new File(ILPBaseTypes.getWorkspaceProfileSharingFolder(), "tmp").getAbsolutePath();
    }

    @Override
    public String getCloudContainerDirectory() {
        return null;
    }

    @Override
    public void setCloudRootDirectory(File sender) {
        return;
    }

    @Override
    public boolean ensureConsistentCloudPath() {
        return false;
    }

    @Override
    public abstract boolean startCloudSession(Object sender);

    @Override
    public void uploadFile(String remotePath, File file) {
        // Direct put without encryption; exceptions from the client reach the caller.
        s3Client.putObject(bucketName, remotePath, file);
    }

    @Override
    public void downloadFile(String remotePath, File file) {

        // Writes the object to the given file; exceptions from the client reach the caller.
        GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, remotePath);

        s3Client.getObject(getObjectRequest, file);

    }

    /**
     * Used by expandRemotePathFromPathFragment to build the users/<id>/ folder of the remote keys.
     */
    @Override
    public abstract String getMyCloudId();

    /**
     * Its result becomes isLinked. Every request here goes through s3Client, so the client must be
     * set whenever this returns true.
     */
    protected abstract boolean initializeS3Client();

    @Override
    public boolean createDirectory_atRemotePath(String directoryPath, String directoryName) {
        // amazon doesn't need this
        return true;
    }

    @Override
    public boolean createRemotePath(String pathFragment) {
        // amazon doesn't need this
        return true;
    }

    /**
     * Does nothing; the link flag is set only through registerServiceImplementation.
     */
    @Override
    public void linkCloudService() {
    }
}
