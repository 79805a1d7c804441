/*
 * Keeps the current profile in step with profile XML files stored in the cloud under
 * synch/profiles/<asset stage short name>/, one file per profile reference. Uploads send the
 * exporter's temporary XML file. Reads download every file in that folder into temporary files,
 * parse them with the importer and cache the result in transientProfiles. Any upload or delete
 * clears that cache so the next read fetches again, and reset() clears it from outside. The class
 * is a lazily created singleton, so all callers of instance() share the cache.
 */
package ch.miretec.ilp.book.syn;

import ch.miretec.ilp.base.co.ApplicationConfig;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.cl.ILPCloudService;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPProfile;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPTransientProfile;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.syn.ex.ILPProfileExporter;
import ch.miretec.ilp.book.syn.im.ILPProfileImporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ILPProfileSynchronizer {

    private static ILogger logger = ILPLogManager.getLogger(ILPProfileSynchronizer.class);
    private static ILPProfileSynchronizer instance = null;
    private final String FOLDER_PROFILES = "profiles";

    /**
     * Parsed cloud profiles. Null means not loaded yet or invalidated, and getProfilesFromCloud()
     * refills it.
     */
    private List<ILPTransientProfile> transientProfiles = null;

    private ILPProfileSynchronizer() {

    }

    /**
     * Forces the next getProfilesFromCloud() or getTransientProfileForReference() call to download
     * again.
     */
    public void reset(){
        transientProfiles = null;
    }

    public static ILPProfileSynchronizer instance() {
        if (instance == null) {
            instance = new ILPProfileSynchronizer();
        }
        return instance;
    }

    /**
     * Checks whether the cloud holds at least one profile for the current asset stage.
     *
     * @return true if at least one profile is found, false otherwise (also if cloud profiles or cloud transfers are
     * disabled or the check fails).
     */
    public boolean hasProfilesInCloud() {
        try {
            // The cloud-profile setting counts as off when it is not configured.
            if (!ApplicationConfig.instance().getBoolean(ILPBookTypes.kApplicationConfigCloudProfile, false)) {
                return false;
            }

            ILPCloudService cloudService = ILPBookRegistry.instance().getCloudService();
            if (!cloudService.isAllowCloudTransfers()) {
                return false;
            }

            String profileRootKey = getProfileRootKey();
            List<String> fileResultList = cloudService.getConnector().listFilesInFolder(profileRootKey, false);
            // A null listing counts as no profiles, the same as an empty one.
            return fileResultList != null && (!fileResultList.isEmpty());
        } catch (Exception ex) {
            logger.error("Could not check if there are any profiles in cloud: ", ex);
            return false;
        }
    }

    /**
     * Returns the cached list when present without checking whether transfers are still allowed.
     * Otherwise it returns null when transfers are disallowed.
     */
    public List<ILPTransientProfile> getProfilesFromCloud() throws GDataXMLException, IOException {
        if (transientProfiles != null) {
            return transientProfiles;
        }

        ILPCloudService cloudService = ILPBookRegistry.instance().getCloudService();

        if(!cloudService.isAllowCloudTransfers()) {
            return null;
        }

        String profileRootKey = getProfileRootKey();
        List<String> fileResultList = cloudService.getConnector().listFilesInFolder(profileRootKey, false);
        List<File> getProfileResults = new ArrayList<>();
        try {
            for (String fileResult: fileResultList) {
                // Each remote file gets its own randomly named temp file. The file is added to the
                // list before downloading, so the finally block deletes it even if the download
                // throws.
                File tempFile = File.createTempFile(UUID.randomUUID().toString(), null);
                getProfileResults.add(tempFile);
                cloudService.getConnector().downloadFile(fileResult, tempFile);
            }


            // Assigns and returns the parsed list in one step. If parsing throws, the cache keeps
            // its previous value.
            return transientProfiles = new ILPProfileImporter().parseProfileFiles(getProfileResults);
        } finally {
            // Temp files are removed whether parsing succeeds or fails. The result of delete() is
            // not checked.
            for (File tempFile : getProfileResults) {
                tempFile.delete();
            }
        }
    }

    /**
     * Writes the current Profile to the cloud (overwrites the stored profile with the same reference).
     */
    public void writeCurrentProfileToCloud() throws IOException, PersistenceException {
        if (!ApplicationConfig.instance().getBoolean(ILPBookTypes.kApplicationConfigCloudProfile, false)) {
            return;
        }

        logger.info("Request to write currentProfile to the cloud. ");
        ILPCloudService cloudService = ILPBookRegistry.instance().getCloudService();
        // A missing cloud service or disallowed transfers end the call without an upload or an
        // error.
        if(cloudService == null || !cloudService.isAllowCloudTransfers()) {
            return;
        }

        ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
        // Only a profile in the running state is uploaded. Any other state is logged and skipped.
        if (!currentProfile.getProfileState().equals(ILPProfileManager.ProfileState.PROFILE_STATE_RUNNING)) {
            logger.info("Skip synch profile to cloud because of profile state: " + currentProfile.getProfileState().name());
            return;
        }

        String currentProfileKey = getCurrentProfileKey();
        File tempFile = new ILPProfileExporter().writeProfileXmlToFile(currentProfile);

        // The key is expanded to the connector's full remote path. Uploading under the same
        // reference key replaces that profile's earlier file.
        String remotePath = cloudService.getConnector().expandRemotePathFromPathFragment(currentProfileKey);
        cloudService.getConnector().uploadFile(remotePath, tempFile);

        // The cloud folder has changed, so the cached list is stale.
        transientProfiles = null;

        logger.info("Successfully wrote profile " + currentProfile + " to the cloud: " + getCurrentProfileKey());
    }

    /**
     * Removes the given profile from the cloud.
     */
    public void removeProfileFromCloud(ILPTransientProfile transientProfile) {

        ILPCloudService cloudService = ILPBookRegistry.instance().getCloudService();
        if(!cloudService.isAllowCloudTransfers()) {
            return;
        }

        if(transientProfile == null) {
            return;
        }

        // The delete key is built from the given profile's reference, not the current profile's.
        String currentProfileKey = getCurrentProfileKey(transientProfile);
        cloudService.getConnector().deleteFileWithPathFragment(currentProfileKey);

        transientProfiles = null;
    }

    /**
     * Copies the reference, creation date, name and colour index from the cloud profile onto the
     * current profile and takes the contact data from the current user. It then saves and returns
     * true whenever no exception is thrown.
     */
    public boolean overrideCurrentProfileWithCloudProfile(ILPTransientProfile transientProfile) throws GDataXMLException, IOException {
        ILPProfile lpProfile = ILPProfileManager.instance().getCurrentProfile();
        lpProfile.setReference(transientProfile.getReference());
        lpProfile.setCreationDate(transientProfile.getCreationDate());
        lpProfile.setProfileName(transientProfile.getName());
        lpProfile.setColorIndex(transientProfile.getColorIndex());
        lpProfile.setFirstname(ILPBookRegistry.instance().getCurrentUser().getFirstname());
        lpProfile.setLastname(ILPBookRegistry.instance().getCurrentUser().getLastname());
        lpProfile.setContactEmail(ILPBookRegistry.instance().getCurrentUser().getEmail());
        ILPProfileManager.instance().saveCurrentProfile();
        return true;
    }

    public ILPTransientProfile getTransientProfileForReference(String profileReference) throws GDataXMLException, IOException {
        if (StringHelper.isBlank(profileReference)) {
            throw new IllegalArgumentException("ProfileReference could not be null or empty. ");
        }

        // An empty cached list also triggers a fresh download. If transfers are disallowed, the
        // cache stays null or empty, and either way null is returned.
        if (transientProfiles == null || transientProfiles.isEmpty()) {
            getProfilesFromCloud();
        }
        if (transientProfiles == null) {
            return null;
        }

        for (ILPTransientProfile profile : transientProfiles) {
            // The reference must match exactly, case included, and the first match wins.
            if (profile.getReference().equals(profileReference)) {
                return profile;
            }
        }

        return null;
    }

    private String getCurrentProfileKey() {
        // For a stage short name P and reference abc, the key is synch/profiles/P/abc.xml.
        return getProfileRootKey() + ILPProfileManager.instance().getCurrentProfile().getReference() + ".xml";
    }

    private String getCurrentProfileKey(ILPTransientProfile transientProfile) {
        return getProfileRootKey() + transientProfile.getReference() + ".xml";
    }

    private String getProfileRootKey() {
        // The root ends with a slash, so a reference plus ".xml" can be appended directly.
        return "synch/" + this.FOLDER_PROFILES + "/" + ILPBaseRegistry.instance().getCurrentAssetStage().getShortName() + "/";
    }


}
