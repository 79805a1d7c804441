/*
 * Keeps one shared, eagerly built registry that the rest of the program reaches through
 * instance(). It stores start-up flags, default course and issue ids and references, service
 * objects injected through setters, and HTTP basic-auth facades keyed by URL prefix. The current
 * course, issue, user, keychain and license permissions are not stored here; each call reads them
 * from ILPProfileManager's current profile, so they follow profile switches. Only the map and the
 * execution context start with values, so the other service getters return null until their
 * setters run. synchronizeOnIssueChange, when the sync-on-leave setting is enabled, syncs the
 * affected issues, then pending deferred issues, then records the partial cloud sync time.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.HTTPBasicAuthFacade;
import ch.miretec.ilp.base.fo.ILPResourceDescriptor;
import ch.miretec.ilp.base.he.ILPFilePickerContext;
import ch.miretec.ilp.base.he.Keychain;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.cl.ILPCloudService;
import ch.miretec.ilp.book.dto.ILPExecutionContext;
import ch.miretec.ilp.book.ia.IAAuthenticationService;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.scenario.ILPScenarioContext;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILPBookRegistry
{
    /**
     * Not final because initLogger reassigns it with a logger newly fetched from ILPLogManager.
     */
    private static ILogger logger = ILPLogManager.getLogger(ILPBookRegistry.class);
    /**
     * Built during class initialization, so instance() needs no locking and never returns null.
     */
    private static ILPBookRegistry instance = new ILPBookRegistry();
    private boolean freshInstallation;
    private boolean needsIndices;
    private boolean needsImportUserData;
    private boolean showNews;
    private boolean shownSidenoteFirstTime;
    private String defaultCourseId;
    private String defaultCourseReference;
    private String defaultIssueId;
    private String defaultIssueReference;
    /**
     * Looked up by exact key, not by prefix matching; registering a prefix a second time replaces
     * the earlier facade.
     */
    private Map<String, HTTPBasicAuthFacade> httpAuthenticationFacades = new HashMap<String, HTTPBasicAuthFacade>();
    private File databaseDir;
    private boolean isInETestMode;
    private boolean licenseOperationIsRunning;
    private boolean longDbOperationsIsRunning;

    private ILPPlatformFactory platformFactory;
    private ILPCloudService cloudService;
    private IAAuthenticationService authenticationService;
    private ILPFilePickerContext filePickerContext;
    private ILPResourceDescriptor databaseDescriptor;
    private ILPAuthorizationManager authorizationManager;
    private ILPScenarioContext scenarioContext;
    /**
     * The only service-like field that starts with a default, so getExecutionContext returns an
     * object until setExecutionContext replaces it, possibly with null.
     */
    private ILPExecutionContext executionContext = new ILPExecutionContext();
    /**
     * Stays false until setPreAndPostMigrationSuccessful is called.
     */
    private boolean preAndPostMigrationSuccessful = false;

    public static void initLogger() {logger = ILPLogManager.getLogger(ILPBookRegistry.class);}

    public static ILPBookRegistry instance()
    {
        return instance;
    }

    /**
     * Not cached: each call goes through the profile that ILPProfileManager reports as current at
     * that moment.
     */
    public ILPCourseDef getCurrentCourse() {return ILPProfileManager.instance().getCurrentProfile().getCurrentCourse();}

    public ILPIssueDef getCurrentIssue()
    {
        return ILPProfileManager.instance().getCurrentProfile().getCurrentIssue();
    }

    /**
     * Does nothing unless sync-on-leave is enabled. Otherwise the given issue goes first and the
     * current issue second, but only when it exists and is a different object. For example,
     * passing A while B is current syncs [A, B], while passing the current issue itself syncs just
     * [A]. Deferred issues follow in a separate call, and the partial-sync time is written last.
     */
    public void synchronizeOnIssueChange(ILPIssueDef issue)
    {
        ILPIssueDef currentIssue = ILPBookRegistry.instance().getCurrentIssue();
        List<ILPIssueDef> liIssueDefs = new ArrayList<ILPIssueDef>();

        if(ILPBookSettingsHelper.instance().isSynchronizeOnLeave())
        {
            liIssueDefs.add(issue);
            // Identity comparison, not equals: two distinct objects describing the same issue
            // would both be added and synced.
            if (currentIssue != null && currentIssue != issue) liIssueDefs.add(currentIssue);

            ILPSynchronizer.instance().synchronizeIssues(liIssueDefs, false, false, false);

            try                       //Schliesst die verbleibenden de-ferred syncs ab
            {
                // The size check skips the second synchronizer call when nothing is deferred. A
                // PersistenceException in this block is only logged as a warning and does not stop
                // the timestamp update below.
                List<ILPIssueDef> liDeferredSyncIssueDefs = ILPCourseManager.instance().fetchAllDeferredSyncIssues();
                if(liDeferredSyncIssueDefs.size() > 0) ILPSynchronizer.instance().synchronizeIssues(liDeferredSyncIssueDefs, false, false, false);
            }
            catch (PersistenceException e) {logger.warn("Could not synchronize dereffered issues, reason: " + e);}

            // Reached whether or not the deferred step failed, but only inside the enabled branch,
            // so with the setting off no sync time is recorded.
            ILPBaseSettingsHelper.instance().setlastPartialCloudSync(new Date());
        }
    }

    public ILPAuthorizationManager authorizationManager()
    {
        return authorizationManager;
    }

    public void setAuthorizationManager(ILPAuthorizationManager authorizationManager)
    {
        this.authorizationManager = authorizationManager;
    }

    /**
     * HashMap allows a null urlPrefix as a key, and a later call for the same prefix overwrites
     * the stored facade.
     */
    public void registerHttpAuthenticationFacade(HTTPBasicAuthFacade facade, String urlPrefix)
    {
        this.httpAuthenticationFacades.put(urlPrefix, facade);
    }

    /**
     * Returns null when no facade was registered under exactly this prefix.
     */
    public HTTPBasicAuthFacade httpAuthenticationFacadeNamed(String urlPrefix)
    {
        return this.httpAuthenticationFacades.get(urlPrefix);
    }

    public boolean isFreshInstallation()
    {
        return freshInstallation;
    }

    public void setFreshInstallation(boolean freshInstallation)
    {
        this.freshInstallation = freshInstallation;
    }

    public boolean isNeedsIndices()
    {
        return needsIndices;
    }

    public void setNeedsIndices(boolean needsIndices)
    {
        this.needsIndices = needsIndices;
    }

    public boolean isNeedsImportUserData()
    {
        return needsImportUserData;
    }

    public void setNeedsImportUserData(boolean needsImportUserData)
    {
        this.needsImportUserData = needsImportUserData;
    }

    public boolean isShowNews() {return showNews;}

    public void setShowNews(boolean showNews) {this.showNews = showNews;}

    public boolean isShownSidenoteFirstTime()
    {
        return shownSidenoteFirstTime;
    }

    public void setShownSidenoteFirstTime(boolean shownSidenoteFirstTime)
    {
        this.shownSidenoteFirstTime = shownSidenoteFirstTime;
    }

    public String getDefaultCourseId()
    {
        return defaultCourseId;
    }

    public void setDefaultCourseId(String defaultCourseId)
    {
        this.defaultCourseId = defaultCourseId;
    }

    public String getDefaultCourseReference()
    {
        return defaultCourseReference;
    }

    public void setDefaultCourseReference(String defaultCourseReference)
    {
        this.defaultCourseReference = defaultCourseReference;
    }

    public String getDefaultIssueId()
    {
        return defaultIssueId;
    }

    public void setDefaultIssueId(String defaultIssueId)
    {
        this.defaultIssueId = defaultIssueId;
    }

    public String getDefaultIssueReference()
    {
        return defaultIssueReference;
    }

    public void setDefaultIssueReference(String defaultIssueReference)
    {
        this.defaultIssueReference = defaultIssueReference;
    }

    public ILPUser getCurrentUser()
    {
        return ILPProfileManager.instance().getCurrentProfile().getCurrentUser();
    }

    /**
     * Sharing permission is derived from group-admin status in the current profile's license
     * permission manager, not from a separate share right.
     */
    public boolean isAllowedToShare()
    {
        return ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isGroupAdmin();
    }

    public boolean isAllowedToUseCloud()
    {
        return ILPProfileManager.instance().getCurrentProfile().getLicensePermissionManager().isAllowedToUseCloud();
    }

    public File getDatabaseDir()
    {
        return databaseDir;
    }

    public void setDatabaseDir(File databaseDir)
    {
        this.databaseDir = databaseDir;
    }

    public ILPResourceDescriptor getDatabaseDescriptor()
    {
        return databaseDescriptor;
    }

    public ILPExecutionContext getExecutionContext()
    {
        return executionContext;
    }

    public void setExecutionContext(ILPExecutionContext executionContext)
    {
        this.executionContext = executionContext;
    }

    public ILPScenarioContext getScenarioContext()
    {
        return scenarioContext;
    }

    public void setScenarioContext(ILPScenarioContext scenarioContext)
    {
        this.scenarioContext = scenarioContext;
    }

    public void setDatabaseDescriptor(ILPResourceDescriptor databaseDescriptor)
    {
        this.databaseDescriptor = databaseDescriptor;
    }

    public boolean isInETestMode()
    {
        return isInETestMode;
    }

    public void setInETestMode(boolean inETestMode)
    {
        isInETestMode = inETestMode;
    }

    public boolean isLongDbOperationsIsRunning() {return longDbOperationsIsRunning;}

    public void setLongDbOperationsIsRunning(boolean on) {longDbOperationsIsRunning = on;}

    public ILPCloudService getCloudService()
    {
        return cloudService;
    }

    public void setCloudService(ILPCloudService cloudService)
    {
        this.cloudService = cloudService;
    }


    public ILPPlatformFactory getPlatformFactory()
    {
        return platformFactory;
    }

    public void setPlatformFactory(ILPPlatformFactory platformFactory)
    {
        this.platformFactory = platformFactory;
    }

    public IAAuthenticationService getAuthenticationService()
    {
        return authenticationService;
    }

    public void setAuthenticationService(IAAuthenticationService authenticationService)
    {
        this.authenticationService = authenticationService;
    }

    /**
     * Fetched from the current profile on every call, so after a profile switch the caller gets
     * that profile's keychain.
     */
    public Keychain getProfileKeychain()
    {
        return ILPProfileManager.instance().getCurrentProfile().getProfileKeychain();
    }

    public ILPFilePickerContext getFilePickerContext() {return filePickerContext;}

    public void setFilePickerContext(ILPFilePickerContext filePickerContext) {this.filePickerContext = filePickerContext;}

    public boolean isPreAndPostMigrationSuccessful()
    {
        return preAndPostMigrationSuccessful;
    }

    public void setPreAndPostMigrationSuccessful(boolean preAndPostMigrationSuccessful_)
    {
        preAndPostMigrationSuccessful = preAndPostMigrationSuccessful_;
    }
}
