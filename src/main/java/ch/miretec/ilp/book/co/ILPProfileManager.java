/*
 * Keeps one shared manager that owns the current profile and the workspace record, which lists the
 * stored profile ids and the id of the active one. init loads or creates the workspace, picks the
 * active profile and then brings up the authorization, database, authentication, user-default and
 * keystore services for it. Switching profiles (create, reset, activate, soft restart) always goes
 * through setCurrentProfile, which publishes the profile id and asset stage to ILPBaseRegistry and
 * saves. The workspace is stored as root-wrapped JSON with Jackson, and each profile in its own
 * profile JSON file.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.UserDefaults;
import ch.miretec.ilp.base.fo.ILPResourceDescriptor;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.au.ILPAuthenticationResult;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.cl.ILPCloudTypes;
import ch.miretec.ilp.book.cl.ILPSharingService;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.msg.ILPMessageManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.syn.ILPProfileSynchronizer;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.nimbusds.oauth2.sdk.client.ClientInformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ILPProfileManager {

    /**
     * Static so the static logProfileStatus and logAccountStatus methods can use it as well.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPProfileManager.class);

    /**
     * Created lazily by instance() and then reused for the life of the process.
     */
    private static ILPProfileManager profileManager;

    /**
     * Each constant carries a fixed int code, and get(int) turns a stored code back into a
     * constant.
     */
    public enum ProfileState {
        PROFILE_STATE_UNDEFINED(0), // Just fallback, should not be set.
        PROFILE_STATE_INITIAL(1), // Initial profile, start state
        PROFILE_STATE_CREATING(2), // Account with mail and logged in
        PROFILE_STATE_CREATING_LINK_ACCOUNT(3), // User clicked on link account
        PROFILE_STATE_EXISTING(4), // used from outside
        PROFILE_STATE_RUNNING(5), // Normally running
        PROFILE_STATE_RUNNING_LINK_ACCOUNT(6), // User clicked on link account
        PROFILE_STATE_CREATING_NEXT_STEPS(7); // Registration is finished and user may click through profile choice

        private int type;

        ProfileState(int i) {
            type = i;
        }

        public int getType() {
            return type;
        }

        /**
         * Filled once in the static block from every constant; the codes 0 to 7 are distinct, so
         * each code maps to exactly one state.
         */
        private static final Map<Integer, ProfileState> lookupType = new HashMap<>();

        static {
            for (ProfileState s : EnumSet.allOf(ProfileState.class))
                lookupType.put(s.getType(), s);
        }

        /**
         * Unknown codes fall back to UNDEFINED instead of returning null, e.g. get(5) gives
         * PROFILE_STATE_RUNNING while get(9) gives PROFILE_STATE_UNDEFINED.
         */
        public static ProfileState get(int type) {
            ProfileState pt = lookupType.get(type);
            if (pt == null)
                pt = ProfileState.PROFILE_STATE_UNDEFINED;
            return pt;
        }

        @Override
        public String toString() {
            // Produces for example "ProfileState PROFILE_STATE_RUNNING".
            return "ProfileState " + this.name();
        }
    }


    /**
     * Assigned only through setCurrentProfile. Most methods dereference it without a null check,
     * so init or another profile switch must run before them.
     */
    private ILPProfile currentProfile;

    /**
     * Holds the current profile id, the list of existing profile ids and a verification token. It
     * is set in init and written by writeWorkspaceToJson.
     */
    private ILPWorkspace workspace;


    /**
     * Synchronized so that concurrent first calls cannot create two managers. Creating the manager
     * loads nothing; init has to be called separately.
     */
    public static synchronized ILPProfileManager instance() {
        if (profileManager == null)
            profileManager = new ILPProfileManager();
        return profileManager;
    }

    /**
     * The workspace must be loaded first, because detectCurrentProfile reads the current id and
     * the existing ids from it.
     */
    public void init()
    {
        // A missing workspace.json gives an empty workspace. An unreadable one gives an empty
        // workspace as well, because loadWorkspaceFromJson logs the error and returns a fresh
        // object.
        if (!FileHelper.fileExistsAtPath(ILPBaseTypes.getWorkspaceJson().getAbsolutePath())) {
			setWorkspace(new ILPWorkspace());
        } else {
			setWorkspace(loadWorkspaceFromJson());
        }

        // setCurrentProfile also saves, so the chosen profile id is written back into
        // workspace.json right away.
        this.setCurrentProfile(this.detectCurrentProfile());

        initializeCurrentProfile();

        String message = String.format(Locale.ENGLISH, "Current Profile has AssetStage: %s",ILPBaseSettingsHelper.instance().currentAssetStageType());
        logger.info(message);

    }

    /**
     * Chooses the initial profile when no profile ids are stored or the stored current id is "0".
     * Otherwise it loads that profile and marks it RUNNING. A profile that does not stay logged in
     * is replaced by the initial profile. For example, with ids [1, 2] and current id "2", a
     * profile 2 whose stayLoggedIn is false yields the initial profile with id 0.
     */
    private ILPProfile detectCurrentProfile()
    {
        // First, check if we have a number of profiles

        // Fall back check, if not stay logged in, is sometimes not set. Normally the
        // current profile is set and in the workspace.json.
        ILPProfile profile;

        int i = this.countExistingProfiles();

        if (i == 0 || getWorkspace().getCurrentProfileId().equals("0")) {

            profile = this.getInitialProfile();

        } else  {

            // If the profile file is missing, loadProfileFromJson also removes this id from the
            // workspace and rewrites workspace.json.
            profile =  loadProfileFromJson(getWorkspace().getCurrentProfileId());

            if (profile != null)
                profile.setProfileState(ProfileState.PROFILE_STATE_RUNNING);

        }

        if(profile == null || !profile.isStayLoggedIn()){

            logger.warn("Current profile did not allow to stay logged in, resetting to initial profile");
            profile = this.getInitialProfile();

        }

        return profile;

    }

    /**
     * The authorization manager is replaced first, so the later verifyAllLicenses call runs
     * against the new instance. The folder checks at the end run after the database has been
     * pointed at the workspace data folder.
     */
    private void initializeCurrentProfile()
    {
        logger.info("Initializing profile: " + this.currentProfile.getId() + " with subject: " + this.currentProfile.getSubject() + ", contact email: " + this.currentProfile.getContactEmail());

        initializeAuthorizationManager();

        reconnectDatabase();

        initializeAuthenticationService();

        initializeProperties();

        initializeKeystore();

        // Verify all available licenses in the business logic
        ILPBookRegistry.instance().authorizationManager().verifyAllLicenses();

        // Make sure the required workspace directory structures for synchronized and image resources exist
        FileHelper.assureDirectoryExistsForPath(ILPBaseTypes.getWorkspaceResourceSynchFolder());
        FileHelper.assureDirectoryExistsForPath(ILPBaseTypes.getWorkspaceImageResourcesFolder());

    }


    /**
     * Initializes the cloud according to the current profile and then the sharing service
     */
    public void initializeCloudAndSharingService()
    {
        // Uses the useCloud flag stored in the profile itself, unlike initializeCloud, which
        // callers may give a different value.
        initializeCloud(currentProfile.isUseCloud());

        // Runs only after initializeCloud has chosen the cloud service type and initialized the
        // cloud services.
        ILPInitializer.instance().initializeSharingAndSynchronizeGroups();
    }

    /**
     * Unlinks any existing cloud, stores the flag and writes the profile file directly, then
     * selects the service type and initializes the cloud services. If the service ends up linked,
     * it refreshes course data and checks migration; otherwise it shows a warning. The file write
     * here does not apply the subject check that saveCurrentProfile uses.
     */
    public void initializeCloud(boolean useCloud) {
        ILPBookRegistry.instance().getCloudService().unlinkCloud();
        currentProfile.setUseCloud(useCloud);
        writeProfileToJson(currentProfile);

        // The initial profile always gets CLOUD_SERVICE_NONE. For example, an initial profile with
        // useCloud true still gets NONE, and then takes the else branch below and logs the error.
        if(!currentProfile.isInitialProfile() && useCloud){
            ILPBookSettingsHelper.instance().setCloudServiceType(ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_AMAZONS3);

        } else {
            ILPBookSettingsHelper.instance().setCloudServiceType(ILPCloudTypes.CloudServiceType.CLOUD_SERVICE_NONE);
        }

        logger.info("Initializing cloud to: " + ILPBookSettingsHelper.instance().getCloudServiceType());

        ILPInitializer.instance().initializeCloudServices();

        if(ILPBookRegistry.instance().getCloudService().isCloudServiceLinked()){
            //cloud linked, ready to sync

            try{


                //update the local course data with some information from the cloud
                ILPBookRegistry.instance().getCloudService().updateCoursesProductsWithCloudDataAsynch();
            } catch (Exception e) {
                logger.error("Could not updateCoursesProductsWithCloudData", e);
            }


            IAUserManager.checkCloudMigration();

        } else {
            // The error is logged only when the cloud was requested. The warning below is shown in
            // both cases.
            if(currentProfile.isUseCloud()){
                logger.error("Could not update course product cloud data and check cloud migration");
            }

            ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.cloud.not.connected");
        }
    }

    /** Relinking the AuthorizationService causes re-authentication of the client application */
    private void initializeAuthenticationService()
    {
        ILPBookRegistry.instance().getAuthenticationService().initialize();
    }

    private void initializeAuthorizationManager()
    {
        // A fresh manager with default settings replaces the one in the registry on every call.
        ILPAuthorizationManager am = ILPAuthorizationManager.initWithDefaults();
        ILPBookRegistry.instance().setAuthorizationManager(am);
    }

    /**
     * Builds a new object on each call. Its id "0" is what detectCurrentProfile treats as the
     * initial profile and what persistWorkspace leaves out of the existing id list.
     */
    private ILPProfile getInitialProfile(){

        ILPProfile profile = new ILPProfile();

        // The initial profile id is always 0
        profile.setId("0");
        profile.setProfileState(ProfileState.PROFILE_STATE_INITIAL);
        profile.setAssetStage(ILPBaseTypes.AssetStageType.ASSET_STAGE_PROD);
        return profile;
    }

    /**
     * Gives the profile a fresh numeric id and a random UUID reference, puts it in CREATING state
     * and resets the profile synchronizer. It then switches to it through reconnectProfile.
     */
    public void createNewProfile(){

        ILPProfile profile = new ILPProfile(new Date());

        // getNewProfileId also stores the chosen number as the next profile number in the book
        // settings.
        profile.setId(getNewProfileId());
        profile.setReference(UUID.randomUUID().toString());
        profile.setProfileState(ProfileState.PROFILE_STATE_CREATING);

        ILPProfileSynchronizer.instance().reset();

        logger.info("Creating new profile: " + profile);

        profile.setStayLoggedIn(true);

        // The workspace is saved during the switch, but the profile file is written only once a
        // subject is set.
        reconnectProfile(profile);

    }

    /**
     * Closes external shells, stops messaging and resets sharing before switching. The previous
     * profile's files and its workspace entry are left in place.
     */
    public void resetToInitialProfile(){

        logger.info("Reset to initial profile");

        ILPBaseRegistry.instance().getViewHelper().closeAllExternalShells();

        ILPMessageManager.getInstance().stopMessaging();

        ILPSharingService.reset();

        this.reconnectProfile(this.getInitialProfile());

    }

    private void reconnectProfile(ILPProfile profile){

        // Runs first so that the new id and asset stage are in ILPBaseRegistry before the user
        // defaults, keystore and database are re-initialized for it.
        this.setCurrentProfile(profile);

        this.initializeProperties();

        this.initializeKeystore();

        reconnectDatabase();

    }

    /**
     * Writes the workspace on every call, even when the profile file is skipped below.
     */
    public void saveCurrentProfile() {

        persistWorkspace();

        // We only persist the profile, if we have at least a subject, otherwise
        // we could end up having many subject less profile files.
        if (StringHelper.isBlank(currentProfile.getSubject())) {
            logger.info("Did not save current profile, no subject set (yet).");
            return;
        }

        persistCurrentProfile();

    }

    /** After a profile settings update there is often a need to make sure that
     * all services which depend on specific profile/user data are re-initialized
     * and refreshed with the (changed) information. This method is used to
     *  do this for the current profile. For example, after a user registered for
     * an account, the current profile data is changed with the account information.
     * This now also requires reconfiguring the services so that they deal with the
     * new user information. */
    public void softRestartWithCurrentProfile(IAUserManager.OnUpdateUserProfileCallback callback){

        // Messaging is stopped here and only started again near the end, after the authentication,
        // database, configuration and cloud steps have run.
        ILPMessageManager.getInstance().stopMessaging();

        ILPBaseRegistry.instance().getViewHelper().closeAllExternalShells();

        initializeProperties();

        initializeKeystore();

        // Relink the authorizationService, which also causes reauthentication
        initializeAuthenticationService();

        reconnectDatabase();

        // Verify all available licenses in the business logic.
        ILPBookRegistry.instance().authorizationManager().verifyAllLicenses();

        ILPConfigurationManager confManager = new ILPConfigurationManager();
        // This local variable shadows the field; instance() returns this same manager, so it
        // refers to the same profile object.
        ILPProfile currentProfile = ILPProfileManager.instance().getCurrentProfile();
        // When resynch is requested, a full synchronization runs with all three flags true. The
        // flag is then cleared and saved, so the full run happens only once. Otherwise only the
        // third flag is set.
        if (!currentProfile.isResynchConfig()) {
            confManager.synchronizeConfigurationFiles(false, false, true);
        } else {
            confManager.synchronizeConfigurationFiles(true, true, true);
            currentProfile.setResynchConfig(false);
            ILPProfileManager profileManager = ILPProfileManager.instance();
            profileManager.saveCurrentProfile();

        }


        // Runs after configuration synchronization and before the database migration is finalized.
        initializeCloudAndSharingService();

        ILPInitializer.instance().finalizeDBMigration();

        IAUserManager userManager = new IAUserManager();
        // The caller's callback is handed through to the user and license update.
        userManager.updateUserAndLicensesSynch(false, callback);


        ILPInitializer.instance().initializeApplicationPermissions();

        // Make sure the TopbarMenu gets the update
        HashMap<String, Object> map = new HashMap<>();
        // Passed as false, so the topbar is told to update without forcing a portal icon check.
        map.put("forcePortalIconCheck", false);
        ILPBookRegistry.instance().getPlatformFactory().postEvent("updateNotificationIcon",map);

        ILPMessageManager.getInstance().initializeMessaging();

        ILPScenarioManager.reset();

    }

    /**
     * Make sure that the current profile is persisted in the profile json
     */
    private void persistCurrentProfile(){

        // Creates the profile folder on first save, then writes the file.
        File file = ILPBaseTypes.getProfileJson(currentProfile.getId());
        String directoryPath = file.getParent();

        if (!FileHelper.fileExistsAtPath(directoryPath)) {

            FileHelper.createDirectory(ILPBaseTypes.getProfileJson(currentProfile.getId()).getParent());

        }

        writeProfileToJson(currentProfile);

    }

    /**
     * Store the workspace with the profile id and the ordered array of existing profile ids
     */
    private void persistWorkspace(){
        // The initial profile id "0" can become the current id but is never added to the existing
        // ids. That is why detectCurrentProfile checks both conditions.
        if (this.currentProfile != null) {
            if (!this.currentProfile.getId().equals("0"))
                getWorkspace().addExistingProfileId(currentProfile.getId());
            getWorkspace().setCurrentProfileId(currentProfile.getId());
        }

        // We do not want to store the token in the workspace
        getWorkspace().setVerificationToken("");

        // The token is cleared on the in-memory workspace too, not just in the file, so it is gone
        // after any save.
        writeWorkspaceToJson(getWorkspace());
    }

    /**
     * Shuts down the database and reconfigures it for the current workspace data folder
     */
    private void reconnectDatabase(){

        // The old database is shut down before being reconfigured for the data folder. The object
        // cache is cleared at the end so objects from the previous database are not served.
        logger.info("Disconnect database");
        ILPPersistenceManager.instance().shutdown();

        File dir = ILPBaseTypes.getWorkspaceDataFolder();

        ILPBaseRegistry.instance().setDatabaseDirectory(dir.getAbsolutePath());

        ILPResourceDescriptor rd = ILPBookRegistry.instance().getDatabaseDescriptor();

        ILPBookRegistry.instance().setDatabaseDir(dir);

        ILPInitializer.instance().configureDatabase(rd, dir);

        // Cached objects may belong to the previous profile's database, so they are dropped after
        // reconfiguring.
        ILPPersistenceManager.instance().getObjectCache().clearAll();

        logger.info("Reconfigured database to dir: "+dir.getAbsolutePath());

    }


    /**
     * Make sure the user defaults are clear for a new profile
     */
    private void initializeProperties(){
        // Both the global and the profile-level user defaults are cleared.
        UserDefaults.resetGlobalDefaults();
        UserDefaults.resetProfileDefaults();

    }

    /**
     * Configures the keychain for every profile, including the initial one. Authentication is
     * stored in the keystore only for other profiles. Failures are logged and not rethrown, so the
     * callers' later steps still run.
     */
    private void initializeKeystore(){

        try {

            // Do this with the current profile, also for initial profile
            getCurrentProfile().configureProfileKeychain();

            if (!isInitialProfileActive())
                ILPBookRegistry.instance().getAuthenticationService().persistAuthenticationInKeystore();

        }catch (Exception e){

            logger.error("Could not configure keychain", e);
        }
    }

    public List<ILPProfile> getAllProfiles(){

        List<ILPProfile> profiles = new ArrayList<>();

        List<String> ids = new ArrayList<>();
        // The ids are copied first because loadProfileFromJson can remove a missing id from the
        // workspace list while this loop runs.
        ids.addAll(getWorkspace().getExistingProfileIds());

        for(String profileId : ids){

            ILPProfile p = loadProfileFromJson(profileId);
            if(p!= null)
                profiles.add(p);

        }

        return profiles;

    }

    /**
     * For the current id, this returns the live in-memory object, so unsaved edits are visible.
     * Any other id is loaded from its file.
     */
    public ILPProfile fetchProfile(String id){

        if (currentProfile.getId().equals(id))
            return currentProfile;

        return loadProfileFromJson(id);

    }

    public int countExistingProfiles(){

        return getWorkspace().getExistingProfileIds().size();
    }

    /**
     * Returns true as soon as any stored profile uses the DEV or QS stage. For example, stages
     * [PROD, QS, DEV] stop at QS and return true, while [PROD] returns false.
     */
    public boolean shallDisplayAssetStageForProfiles(){

        List<ILPProfile> profiles = getAllProfiles();

        boolean dev = false;

        for (ILPProfile profile : profiles) {

            if (profile == null)
                continue;

            if (profile.getAssetStage().equals(ILPBaseTypes.AssetStageType.ASSET_STAGE_DEV) || profile.getAssetStage().equals(ILPBaseTypes.AssetStageType.ASSET_STAGE_QS)) {
                dev = true;
                break;

            }

        }

        return dev;

    }

    /**
     * Blank or null text arguments leave the matching field unchanged, while stayLoggedIn is
     * always applied. The asset stage is pushed to ILPBaseRegistry only while the profile is in
     * CREATING state.
     */
    public void updateCurrentProfile(String profileName, String subject, String firstname, String lastname, String contactEmail, ILPBaseTypes.AssetStageType assetStage, String colorSelected, boolean stayLoggedIn)
    {
        if (StringHelper.isNotBlank(profileName))
            instance().getCurrentProfile().setProfileName(profileName);

        if (StringHelper.isNotBlank(subject))
            instance().getCurrentProfile().setSubject(subject);

        if (StringHelper.isNotBlank(firstname))
            instance().getCurrentProfile().setFirstname(firstname);

        if (StringHelper.isNotBlank(lastname))
            instance().getCurrentProfile().setLastname(lastname);

        if (StringHelper.isNotBlank(contactEmail))
            instance().getCurrentProfile().setContactEmail(contactEmail);

        if (StringHelper.isNotBlank(colorSelected))
            instance().getCurrentProfile().setColorIndex(colorSelected);

        if (assetStage != null) {

            instance().getCurrentProfile().setAssetStage(assetStage);

            if (instance().getCurrentProfile().getProfileState().equals(ProfileState.PROFILE_STATE_CREATING)) {

                ILPBaseRegistry.instance().setCurrentAssetStage(currentProfile.getAssetStage());
            }

            else if (!instance().getCurrentProfile().getAssetStage().equals(assetStage)) {

                logger.error("Could not updatechange current asset stage. Possible only in profile state creating.");
            }

        }

        instance().getCurrentProfile().setStayLoggedIn(stayLoggedIn);

        try {

            // Save failures are logged, not thrown, so the caller sees no error.
            instance().saveCurrentProfile();

        } catch (Exception e) {

            logger.error("Could not save current profile and update workspace.", e);
        }

    }


    /**
     * The profile may be the current one or one loaded from disk, and it is written straight to
     * its file. The optional soft restart always works on the current profile with a callback that
     * does nothing, whichever profileId was updated.
     */
    public void updateProfile(String profileId, String profileName, boolean useCloud, boolean stayLoggedIn, boolean restart)
    {
        ILPProfile profile = fetchProfile(profileId);

        // Set profile base data
        if (StringHelper.isNotBlank(profileName))
            profile.setProfileName(profileName);

        logger.info(String.format("Updating profile %s, %s with useCloud: %b, stayLoggedIn: %b, softRestartRequired: %b", profileId, profileName, useCloud, stayLoggedIn, restart));

        profile.setUseCloud(useCloud);
        profile.setStayLoggedIn(stayLoggedIn);

        try {

            writeProfileToJson(profile);

            String message = String.format(Locale.ENGLISH, "Profile %s, with name %s updated", profileId, profileName);
            logger.info(message);

            if(restart) {

                softRestartWithCurrentProfile(new IAUserManager.OnUpdateUserProfileCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(ILPAuthenticationResult authenticationResult) {
                    }
                });

            }

        } catch (Exception e){

            logger.error("Could not update profile", e);

        }

    }

    /**
     * Clears the cached client information and loads the profile, marking it EXISTING.
     * setCurrentProfile saves it, and then authentication is re-initialized. The database is not
     * reconnected here.
     */
    public void activateProfile(final String profileId){

        logger.info("Activating profile: " + profileId);

        clearClientInformation();

        final ILPProfile profile = loadProfileFromJson(profileId);

        profile.setProfileState(ProfileState.PROFILE_STATE_EXISTING);

        this.setCurrentProfile(profile);

        this.initializeAuthenticationService();

    }

    /**
     * When the current profile is deleted, its courses are first synchronized to the cloud. The id
     * is then removed from the workspace and its folder is deleted, but the current profile is not
     * switched.
     */
    public void deleteProfile(String profileId) {

        if (instance().getCurrentProfile().getId().equals(profileId))
            synchronizeCloud();

        try {

            getWorkspace().removeExistingProfileId(profileId);
            writeWorkspaceToJson(getWorkspace());
            File dir = ILPBaseTypes.getWorkspaceProfileFolder(profileId);
            FileHelper.removeDirectory(dir);

            String message = String.format(Locale.ENGLISH, "Deleted profile directory %s", dir.getAbsolutePath());
            logger.info(message);

        } catch (Exception e) {

            String message = String.format(Locale.ENGLISH, "Could not delete profile with id %s", profileId);
            logger.error(message, e);
        }

    }

    private void synchronizeCloud(){

        logger.info("Synchronizing cloud");

        try{

            ILPBookRegistry registry = ILPBookRegistry.instance();
            // Synchronization runs only when the cloud service reports itself available. Its
            // errors are logged, so deletion still goes ahead.
            boolean usecloud = registry.getCloudService().isCloudServiceAvailable();

            if (usecloud)
                ILPSynchronizer.instance().synchronizeAllCourses(true, false);

        } catch (Exception e) {

            logger.error("Could not synchronize cloud", e);
        }

    }

    public ILPProfile getCurrentProfile() {
        return currentProfile;
    }


    /**
     * Updates ILPBaseRegistry before saving, so code reading the registry during the save already
     * sees the new profile id and asset stage.
     */
    private void setCurrentProfile(ILPProfile profile) {

        logger.info("Setting profile to "+profile);

        currentProfile = profile;

        ILPBaseRegistry.instance().setCurrentProfileId(currentProfile.getId());
        ILPBaseRegistry.instance().setCurrentAssetStage(currentProfile.getAssetStage());

        saveCurrentProfile();

    }

    /**
     * Uses the stored next number unless it is missing or its folder already exists. In that case
     * it takes one more than the highest numeric id and skips any existing folders. For example,
     * stored 3 with folder 3 present and ids ["1", "4"] start at 1, become 2, then 5, and if
     * folder 5 is absent the result is "5". Non-numeric ids count as 0.
     */
    public String getNewProfileId() {

        int profileNumber;

        try {
            ILPBookSettingsHelper helper = ILPBookSettingsHelper.instance();
            profileNumber = helper.getNextProfileNumber();

        } catch (Exception e) {
            logger.warn("Could not get highest profile number from workspace properties. May not be set yet. (First start or backup restore)");
            // -1 forces the scan below.
            profileNumber = -1;
        }

        // If the stored number is missing or its profile folder already exists,
        // determine a free number from the existing profiles and folders
        if (profileNumber < 0 || FileHelper.fileExistsAtPath(ILPBaseTypes.getProfileJson("" + profileNumber).getParent())) {
            logger.info("Try to determine the profile number by counting the folders. ");
            profileNumber = 1;

            // Run through existing profiles and select the max +1
            for (String id : getWorkspace().getExistingProfileIds()) {
                int value = ConverterUtil.convertDecimalStringToInteger_defaultValue(id, 0);
                if (profileNumber <= value)
                    profileNumber = value + 1;
            }

            // Run, until the folder does not exist anymore
            while (FileHelper.fileExistsAtPath(ILPBaseTypes.getProfileJson("" + profileNumber).getParent())) {
                profileNumber++;

            }

        }

        // The chosen number is stored again and returned as text.
        ILPBookSettingsHelper.instance().setNextProfileNumber(profileNumber);

        return String.valueOf(profileNumber);

    }

    /**
     * Reading with UNWRAP_ROOT_VALUE matches the WRAP_ROOT_VALUE used by writeWorkspaceToJson. On
     * any failure the error is logged and an empty workspace is returned.
     */
    private ILPWorkspace loadWorkspaceFromJson(){

        ILPWorkspace workspace = new ILPWorkspace();

        try {

            byte[] jsonData = FileHelper.readFile(ILPBaseTypes.getWorkspaceJson());

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);

            workspace = mapper.readValue(jsonData, ILPWorkspace.class);

        } catch (Exception e) {

            logger.error("Could not load workspace.json: " + ILPBaseTypes.getWorkspaceJson().getAbsolutePath(), e);
        }

        return workspace;
    }

    public void writeWorkspaceToJson(ILPWorkspace workspace) {

        try {

            // The cluster folder is created first, so the write does not fail on a fresh install.
            // IOExceptions are only logged.
            File dir = ILPBaseTypes.getWorkspaceClusterFolder();
            if (!dir.exists())
                FileHelper.createDirectory(dir);

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
            mapper.writeValue(ILPBaseTypes.getWorkspaceJson(), workspace);

        } catch (IOException e) {

            logger.error("Could not write workspace.json to " + ILPBaseTypes.getWorkspaceJson(), e);
        }

    }

    public ILPWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(ILPWorkspace workspace) {
        this.workspace = workspace;
    }

    public boolean hasProfileWithEnvironment() {

        // False both when there is no current profile and when the current profile has no
        // environment.
        return getCurrentProfile() != null && getCurrentProfile().hasEnvironment();
    }


    /**
     * Starts from a new empty ILPProfile, which is returned when the file is missing or reading
     * throws. A missing file also removes the id from the workspace and saves the workspace.
     */
    private ILPProfile loadProfileFromJson(String profileId) {

        ILPProfile profile = new ILPProfile();

        try {

            File file = ILPBaseTypes.getProfileJson(profileId);

            if (file.exists()) {

                String jsonData = FileHelper.contentsOfFile(file);
                profile = ILPProfile.parse(jsonData);

            } else {

                logger.warn("Could not find .profile.json for profile ID " + profileId + ", remove profile entry from .workspace.json");
                getWorkspace().removeExistingProfileId(profileId);
                persistWorkspace();
            }

        } catch (Exception e) {

            logger.error("Could not find .profile.json: " + ILPBaseTypes.getProfileJson(profileId).getAbsolutePath() + ", " + e );
        }

        return profile;
    }


    private void writeProfileToJson(ILPProfile profile) {

        try {

            // Write errors are logged, not propagated, so callers carry on as if the write
            // succeeded.
            profile.serializeIntoFile(ILPBaseTypes.getProfileJson(profile.getId()));

        } catch (Exception e) {

            String message = "Could not write .profile.json to "+ ILPBaseTypes.getProfileJson(profile.getId()).getAbsolutePath();
            logger.error(message, e);
        }

    }

    public static boolean isInitialProfileActive(){

        // Static shortcut through the singleton's current profile.
        return instance().getCurrentProfile().isInitialProfile();

    }

    /**
     * Clear the client information, change of profile requires new client information
     */
    private void clearClientInformation(){

        this.clientInformation = null;

    }

    /**
     * Set back to null by clearClientInformation whenever a profile is activated.
     */
    private ClientInformation clientInformation = null;

    /**
     * Logs either a single line for the initial profile or the stored fields of any other profile,
     * followed by the workspace profile count. Any exception is logged.
     */
    public static void logProfileStatus(){

        logger.info("Profile Status - - - - - - - - - - - - - - - - - - - - - - - - - - - -");

        try {

            ILPProfile profile = instance().getCurrentProfile();

            if(profile != null && isInitialProfileActive()){

                logger.info("Current profile is initial profile");

            } else if(profile != null){

                logger.info("Current profile id: "+ profile.getId());
                logger.info("Current profile name: "+ profile.getProfileName());
                logger.info("Current profile subject: "+ profile.getSubject());
                logger.info("Current profile assetStage: "+ profile.getAssetStage().getShortName());
                logger.info("Current profile stayLoggedIn: " + (profile.isStayLoggedIn() ? "true" : "false"));
                logger.info("Current profile creationDate: "+profile.getCreationDate());
                logger.info("Current profile useCloud: "+ (profile.isUseCloud() ? "true" : "false"));
                // Only the first two characters of the key are logged.
                logger.info("Current profile cloudEncryptionKey: " + StringHelper.truncate_toLength(profile.getCloudEncryptionKey(), 2));
                logger.info("Current profile deleted: " + (!profile.isDeleted() ? "false" : "true"));

            } else {
                logger.warn("Current profile is null");
            }

            logger.info("Total number of existing profiles noted in workspace: " + instance().countExistingProfiles());

        } catch (Exception e) {

            logger.error("Could not log profile status", e);
        }


    }

    /**
     * Logs the hashed device id, the user's name fields and each linked account's identity
     * provider and login name. The user is read before the try block.
     */
    public static void logAccountStatus(){

        logger.info("Account Status - - - - - - - - - - - - - - - - - - - - - - - - - - - -");

        ILPUser user = ILPBookRegistry.instance().getCurrentUser();

        try{

            if(user == null){

                logger.info("No user logged in");

            } else {

                String deviceId = ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash();
                String deviceString = String.format(Locale.ENGLISH, "Current deviceId: %s", deviceId);
                logger.info(deviceString);

                logger.info("Current user subject: " + user.getSubject());
                logger.info("Current user firstname: " + user.getFirstname());
                logger.info("Current user lastname: " + user.getLastname());
                logger.info("Current user contactEmail: " + user.getEmail());
                logger.info("Current user accounts: ");

                for(ILPAccount acc : user.getAccounts()){

                    String accountString = String.format("  identity provider: %s, login name: %s", acc.getIdentityProvider().getIdentityProviderIdentifier(), acc.getLoginNameOrExternalId()) ;
                    logger.info(accountString);

                }
            }

        } catch (Exception e) {

            logger.error("Could not log account status", e);

        }

    }

    /**
     * Deletes every stored profile whose subject equals the given one. Each deletion of the
     * current profile synchronizes the cloud first.
     */
    public void deleteProfileBySubject(String subject) {

        List<ILPProfile> profiles = this.getAllProfiles();

        for (ILPProfile p: profiles) {
            if (p.getSubject().equals(subject)) {
                deleteProfile(p.getId());
            }
        }

    }
}
