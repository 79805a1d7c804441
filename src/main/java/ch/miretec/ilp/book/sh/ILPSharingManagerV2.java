/*
 * Drives the sharing of learning content between the local database, a remote group service
 * reached through ILPGresClient, and remote file storage reached through ILPSharingService.
 * Outgoing work collects topics, notes, answers, scenarios and permission definitions as
 * ILPSharing rows in one unsent ILPSharingTransaction. sendOpenTransaction then writes that
 * transaction to outbox files, uploads it once per group, registers it with the group service and
 * marks it as sent. Incoming work asks the group service for transactions after a stored index,
 * downloads the files for each joined group and hands them to ILPSharingFileReader by file name.
 * Group calls create, delete, join, accept, reject and migrate groups, and reopen the groups the
 * service returns. Stored settings keep the last group sync date and the highest imported
 * transaction index between runs.
 */
package ch.miretec.ilp.book.sh;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIDevice;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.ViewHelper;
import ch.miretec.ilp.book.cl.ILPSharingRemotePathHelper;
import ch.miretec.ilp.book.cl.ILPSharingService;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.gres.model.CourseDTO1;
import ch.miretec.ilp.book.ia.gres.ILPGresClient;
import ch.miretec.ilp.book.ia.gres.ILPGresGroupsResult;
import ch.miretec.ilp.book.ia.gres.ILPGresObjectTranslator;
import ch.miretec.ilp.book.ia.gres.ILPGresObjectTranslator.S3SharingsInfoStruct;
import ch.miretec.ilp.book.ia.gres.ILPGresTransactionsResult;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioElement;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * This class manages all sharing related transaction and is the default interface
 * to other clients of the sharing framework. Uses the GResS3Sharing API.
 */
public class ILPSharingManagerV2 {

    private static ILogger logger = ILPLogManager.getLogger(ILPSharingManagerV2.class);
    /**
     * Holds the lazily created single instance. It is package-private and not final, so code in
     * the same package can read or replace it.
     */
    static ILPSharingManagerV2 sharedInstance = null;

    /**
     * Returns the stored instance, creating and storing one on the first call.
     */
    public static ILPSharingManagerV2 instance() {
        ILPSharingManagerV2 retInstance = sharedInstance;
        if (retInstance == null) {
            retInstance = new ILPSharingManagerV2();
            sharedInstance = retInstance;
        }
        return retInstance;
    }

    public interface InstallMandantsCallback {
        void handle(Set<String> mandantIds);
    }

    /**
     * Each call builds a new ILPGresClient, so this class keeps no client state between requests.
     */
    private ILPGresClient gresClient() {
        return new ILPGresClient();
    }

    /**
     * Callback handed to group-service calls that return groups with courses. It maps the received
     * course DTOs onto local course definitions of each group through updateGroup_withCourses.
     */
    private ILPGresClient.CourseIntegrationCallback callbackForMandantInstallation() {
        return new ILPGresClient.CourseIntegrationCallback() {
            @Override
            public void handle(ILPGroup group, List<CourseDTO1> courseDTO1s) {
                updateGroup_withCourses(group, courseDTO1s);
            }
        };
    }

    /**
     * Rebuilds a group's granted course list from DTOs. Each course ID and reference is first
     * looked up as an existing ILPCourseDef. Failing that, a new one is built from the matching
     * installed ILPCourseProduct and persisted. DTOs with no product, or whose new definition
     * cannot be stored, are left out, so the result can be shorter than the input. The list only
     * replaces the field on the group object; the group row itself is not saved here.
     */
    private void updateGroup_withCourses(ILPGroup group, List<CourseDTO1> courseDTO1s) {

        ILPCourseManager manager = ILPCourseManager.instance();

        List<ILPCourseDef> courseDefs = new ArrayList<>();

        for (CourseDTO1 courseDTO1 : courseDTO1s) {
            String courseId = courseDTO1.getCourseId();
            String courseReference = courseDTO1.getCourseReference();

            ILPCourseDef courseDef = null;

            // A fetch error is only logged. courseDef stays null, and the code falls through to
            // building a new definition from the product.
            try {
                courseDef = manager.fetchCourseWithId_reference(courseId, courseReference);
            }
            catch (PersistenceException e) {
                logger.error("Could not fetch courseDef of course with id: " + courseId, e);
            }

            if (courseDef == null) {
                ILPCourseProduct courseProduct = manager.fetchCourseProductByCourseIdReference(courseId, courseReference);

                // With no installed product for this ID and reference, no definition can be built,
                // so this DTO is skipped.
                if (courseProduct == null) {
                    logger.warn("Missing course product after installing required mandant configs");
                    continue;
                }

                courseDef = new ILPCourseDef();
                courseDef.setCourseProduct(courseProduct);
                courseDef.setCourseId(courseId);
                courseDef.setReference(courseReference);
                try {
                    ILPPersistenceManager.instance().getCourseDefDao().create(courseDef);
                }
                catch (SQLException e) {
                    logger.error("Could not persist course def with id: " + courseId, e);
                    continue;
                }
            }
            courseDefs.add(courseDef);
        }
        // Replaces rather than merges: courses granted before but absent from courseDTO1s are
        // dropped from the group object. An empty DTO list yields an empty grant list.
        group.setGrantedCourses(courseDefs);
    }

    /**
     * Pulls groups changed on the group server since a point in time and reopens them locally.
     * With downloadFromScratch the point is epoch zero, so every group is requested; otherwise it
     * is the stored last sync date. On a faulty result nothing is imported and the stored date is
     * kept, so the next run asks for the same range again.
     */
    public void downloadAndImportExistingGroupsAndMembers(boolean downloadFromScratch) {

        DateTime lastModifiedGroupsSince = null;
        if (downloadFromScratch)
            lastModifiedGroupsSince = new DateTime(0); // 1970
        else
            lastModifiedGroupsSince = ILPBookSettingsHelper.instance().getGroupServerLastSynchDate();

        logger.info("Start download and import existing groups and members" + (downloadFromScratch ? "." : "since: " + lastModifiedGroupsSince));

        // Captured before the request starts. Changes the server records while the download and
        // import are running therefore fall after this stamp and are requested again on the next
        // run.
        DateTime requestDate = DateTime.now();
        // The callback lets the client attach local course definitions to the returned groups
        // through updateGroup_withCourses.
        ILPGresGroupsResult gresGroupsResult = gresClient().updatedGroups(lastModifiedGroupsSince, callbackForMandantInstallation());
        if (!gresGroupsResult.faultless()) {
            logger.error(gresGroupsResult.getErrorMessage());
            return;
        }
        else if (gresGroupsResult.getGroups() == null || gresGroupsResult.getGroups().size() == 0) {
            logger.info("GroupsResult does not contain any updated groups");
        }

        // Closed groups are skipped there; every other returned group is set to open and saved.
        updateMigratedGroups(gresGroupsResult.getGroups()); //this method takes care of updating the migrated groups
        // The sync date is the time the request was sent, not when the import has finished.
        // It is only stamped when GReS answered without fault.
        ILPBookSettingsHelper.instance().setGroupServerLastSynchDate(requestDate);

        logger.info("Finished download and import existing groups and members.");
    }

    /**
     * The answer comes entirely from the course manager's check for groups lacking encryption
     * keys.
     */
    public boolean isFullSynchRequired() {
        return ILPCourseManager.instance().hasMissingGroupEncryptionKeys();
    }


    // transactions -- import
    // ----------------

    public void importTransactions(boolean fromScratch) {
        // Imports every transaction after the stored highest index, or all of them when
        // fromScratch is true (index 0). The callback runs once per transaction. For each group of
        // the transaction that the current user has joined, it lists the transaction's remote
        // folder, downloads the files and imports them, with both reader flags false. The user is
        // read once up front and captured as final for use inside the anonymous callback.
        final ILPUser user = ILPBookRegistry.instance().getCurrentUser();

        Integer transactionIndex = fromScratch ? 0 : ILPBookSettingsHelper.instance().groupServerHighestTransactionIndex();

        ILPGresTransactionsResult gresTransactionResult = gresClient().getTransactionsAfterTransactionIndex(transactionIndex, new ILPGresClient.ImportTransactionCallback() {
            @Override
            public void handle(ILPSharingTransaction transaction, ILPGresObjectTranslator.S3SharingsInfoStruct s3SharingsInfoStruct) {

                List<ILPGroup> groups = transaction.getGroups();

                for (ILPGroup group : groups) {
                    // Any state other than joined, including null, skips the group, because the
                    // constant sits on the left of equals. Content therefore only reaches groups
                    // the user is a joined member of.
                    if (!ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED.equals(group.getGroupMemberStateOfUser(user)))
                        continue;

                    // The remote path comes from the per-transaction struct, not from the group,
                    // so every joined group of the transaction reads the same folder.
                    String rootURL = s3SharingsInfoStruct.getRemotePath();

                    // This return leaves the whole callback for this transaction, so remaining
                    // groups of the same transaction are not processed either. The next
                    // transaction still gets its own call.
                    if (rootURL == null) {
                        logger.warn("No group folder defined on sharing - import is not possible");
                        return;
                    }

                    // The true flag is passed through to the recursive listing. An empty listing
                    // means the folder holds nothing to import for this group.
                    List<String> files = ILPSharingService.instance().listFilesInFolder_recursive(rootURL, true);

                    if (files.isEmpty()) {
                        logger.info("No new transaction to download and import for group " + group.toString());
                        continue;
                    }

                    // Downloads yield local files. Null or empty is treated as a failed download,
                    // and this group is skipped without stopping the loop.
                    List<File> transactionFiles = ILPSharingService.instance().downloadTransactions(files);

                    if (transactionFiles == null || transactionFiles.isEmpty()) {
                        logger.error("Could not download transaction files");
                        continue;
                    }
                    else {
                        processTransactionFiles(transactionFiles, group, false, false);
                    }
                }
            }
        });

        // The stored index advances only when the result is faultless and holds at least one
        // transaction. For example, a result with transactions up to index 57 stores 57, so the
        // next incremental call starts after it. An empty result leaves the old index in place.
        if (!gresTransactionResult.faultless()) {
            logger.error(gresTransactionResult.getErrorMessage());
        }
        else if (gresTransactionResult.getTransactions().size() > 0) {
            Integer highestTransactionIndex = gresTransactionResult.getHighestIndex();
            ILPBookSettingsHelper.instance().setGroupServerHighestTransactionIndex(highestTransactionIndex);
        }
    }

    /**
     * Replays transactions from index 0 without touching the stored highest index. With
     * specificTransaction set, only the transaction equal to it is imported and every other
     * callback returns at once; with null, all transactions are replayed. The two flags are passed
     * unchanged to each reader import call that takes them.
     */
    public void reImportTransaction(final ILPSharingTransaction specificTransaction, final boolean forceImportMissingAccept, final boolean addNonGrantedCoursesToGroup) {
        final ILPUser user = ILPBookRegistry.instance().getCurrentUser();

        Integer transactionIndex = 0;

        ILPGresTransactionsResult gresTransactionResult = gresClient().getTransactionsAfterTransactionIndex(transactionIndex, new ILPGresClient.ImportTransactionCallback() {
            @Override
            public void handle(ILPSharingTransaction transaction, ILPGresObjectTranslator.S3SharingsInfoStruct s3SharingsInfoStruct) {
                // Matching uses ILPSharingTransaction.equals against each transaction the client
                // delivers.
                if (specificTransaction != null && !transaction.equals(specificTransaction))
                    return;

                List<ILPGroup> groups = transaction.getGroups();

                for (ILPGroup group : groups) {
                    if (!ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED.equals(group.getGroupMemberStateOfUser(user)))
                        continue;

                    String rootURL = s3SharingsInfoStruct.getRemotePath();

                    if (rootURL == null) {
                        logger.warn("No group folder defined on sharing - import is not possible");
                        return;
                    }

                    List<String> files = ILPSharingService.instance().listFilesInFolder_recursive(rootURL, true);

                    if (files.isEmpty()) {
                        logger.info("No new transaction to download and import for group " + group.toString());
                        continue;
                    }

                    List<File> transactionFiles = ILPSharingService.instance().downloadTransactions(files);

                    if (transactionFiles == null || transactionFiles.isEmpty()) {
                        logger.error("Could not download transaction files");
                        continue;
                    }
                    else {
                        processTransactionFiles(transactionFiles, group, forceImportMissingAccept, addNonGrantedCoursesToGroup);
                    }
                }
            }
        });

        // Only the error is logged. Unlike importTransactions, no index is stored on success.
        if (!gresTransactionResult.faultless()) {
            logger.error(gresTransactionResult.getErrorMessage());
        }
    }

    /**
     * Imports downloaded files by file-name suffix, counts the successes, and finally deletes
     * every downloaded file whether or not its import worked. A name is tested against
     * userTopics.xml, notes.xml, answers.xml, scenarios.xml and permissions.xml in turn, and
     * anything else goes to the media importer. A failure in one file is logged and does not stop
     * the rest.
     */
    private void processTransactionFiles(List<File> transactionFiles, ILPGroup group, boolean forceImportMissingAccepted, boolean addNonGrantedCoursesToGroup) {

        logger.info("Start processing " + transactionFiles.size() + " transactions");

        // One reader instance serves every file of the batch, including the deferred scenario
        // pass.
        ILPSharingFileReader sharingFileReader = new ILPSharingFileReader();

        // Scenario files are held back and imported in a second pass, after all topic, note,
        // answer, permission and media files of the same batch.
        List<File> scenarioFiles = new ArrayList<>();
        int importCount = 0;

        for (File transactionFile : transactionFiles) {
            try {
                String filename = transactionFile.getName();

                if (filename.endsWith("userTopics.xml")) {
                    sharingFileReader.importTopicsFromSharedTopicFile(transactionFile.getAbsolutePath(), group, forceImportMissingAccepted, addNonGrantedCoursesToGroup);
                } else if (filename.endsWith("notes.xml")) {
                    sharingFileReader.importNotesFromSharedNotesFile(transactionFile.getAbsolutePath(), group, forceImportMissingAccepted, addNonGrantedCoursesToGroup);
                } else if (filename.endsWith("answers.xml")) {
                    sharingFileReader.importAnswersFromSharedAnswersFile(transactionFile.getAbsolutePath(), group, forceImportMissingAccepted, addNonGrantedCoursesToGroup);
                } else if (filename.endsWith("scenarios.xml")) {
                    scenarioFiles.add(transactionFile);
                    // continue skips the counter here. Scenario files are counted in the second
                    // pass, and only when their import reports success.
                    continue;
                } else if (filename.endsWith("permissions.xml")) {
                    // The File is rebuilt from the absolute path. A false result skips the counter
                    // without logging, whereas exceptions are logged below.
                    boolean successful = sharingFileReader.importPermissionDefinitions(new File(transactionFile.getAbsolutePath()), group);
                    if (!successful) {
                        continue;
                    }
                } else { // presumably media
                    // Every file not matching a known suffix is passed here. Any other file type
                    // therefore ends up in the media importer and counts as imported unless it
                    // throws.
                    sharingFileReader.importMediaFromSharedTopicsFile(transactionFile.getAbsolutePath(), group);
                }

                // Reached for topic, note, answer and media files that did not throw, and for
                // permission files that returned true. Example: three such files of which one
                // throws give importCount 2 before scenarios are counted.
                importCount++;
            }
            catch (Exception e) {
                logger.warn("Could not import transactionFile: " + transactionFile, e);
            }
        }

        // scenarios
        if (!scenarioFiles.isEmpty()) {
            for (File scenarioFile : scenarioFiles) {
                try {
                    boolean successful = sharingFileReader.importScenarioSpecification(new File(scenarioFile.getAbsolutePath()), group);
                    if (successful) {
                        importCount++;
                    }
                }
                catch (Exception e) {
                    logger.warn("Could not import transactionFile: " + scenarioFile, e);
                }
            }
        }

        // cleanup imported transactions
        for (File transactionFile : transactionFiles) {
            FileUtils.deleteQuietly(transactionFile);
        }

        logger.info("Imported totally imported " + importCount + " sharing files.");
    }

    // group -- create / delete / join / fetch
    // ----------------

    public ILPGroup createGroupWithName_andIntegratedCourses(String groupName, List<ILPCourseDef> courseDefsToIntegrate) throws Exception {

        // Returns a group named groupName. If a group of that name exists and is not closed, this
        // throws IllegalArgumentException. An existing closed group is returned as is, with no
        // server call. Only when no group of that name exists is one created on the server with
        // the given courses; server errors or an empty answer give null. A failed local name
        // lookup is only logged and treated as no existing group.
        logger.info("Create group with name " + groupName);
        ILPGroup existingGroup = null;
        try {
            existingGroup = ILPCourseManager.instance().fetchGroupByName(groupName);
        }
        catch (Exception e) {
            logger.warn("Could not fetch group with name: " + groupName, e);
        }


        if (existingGroup != null && !existingGroup.getGroupAdminState().equals(ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_CLOSED)) {
            String message = "Could not create group. Group with name " + groupName + " already exists.";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        ILPGroup createdGroup;

        if (existingGroup != null) {
            createdGroup = existingGroup;
        } else {
            ILPGresGroupsResult gresGroupsResult = gresClient().createGroup(groupName, courseDefsToIntegrate, callbackForMandantInstallation());

            if (!gresGroupsResult.faultless()) {
                logger.error(gresGroupsResult.getErrorMessage());
                return null;
            }
            else if (gresGroupsResult.getGroups() == null || gresGroupsResult.getGroups().size() == 0) {
                logger.warn("GroupsResult does not contain any groups");
                return null;
            }

            // Only the first returned group is used and logged with its invite code.
            createdGroup = gresGroupsResult.getGroups().get(0);
            logger.info(String.format("Created group with name: %s and inviteCode: %s", groupName, createdGroup.getInviteCode()));

        }

        return createdGroup;
    }

    /**
     * The method differentiates according to the group admin state between normal deletion (via GReS API)
     * <p/>
     * or just changing the state to closed - for groups in a transition state. If the closing was successful,
     * the group is added to the deletedGroups list.
     *
     * @param groups The groups to delete or close
     * @return the deleted or closed groups, or null if the deletion via GReS failed
     */
    public List<ILPGroup> deleteGroups(List<ILPGroup> groups) {
        // Splits groups by admin state. Groups in transition are closed locally by saving the
        // closed state; all others are deleted through one server call with their IDs. A server
        // failure or empty server answer returns null before any transition group is touched. The
        // returned list holds the groups the server reported plus each transition group whose
        // update changed exactly one row, so it can be shorter than the input.
        List<ILPGroup> deletedGroups = new ArrayList<>(groups.size());

        List<String> groupIDs = new ArrayList<>(); // these groups are deleted via GReS
        List<ILPGroup> transitionGroups = new ArrayList<>(); // these groups are just closed locally

        for (ILPGroup group : groups) {
            // Identity comparison on the enum constant. A null state falls into the
            // server-deletion branch.
            if (group.getGroupAdminState() == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_TRANSITION)
                transitionGroups.add(group);
            else
                groupIDs.add(group.getGroupID());
        }

        if (groupIDs.size() > 0) {
            ILPGresGroupsResult result = gresClient().deleteGroups(groupIDs);

            if (!result.faultless()) {
                logger.error(result.getErrorMessage());
                return null;
            }
            else if (result.getGroups() == null || result.getGroups().size() == 0) {
                logger.warn("GroupsResult does not contain any groups");
                return null;
            }

            deletedGroups.addAll(result.getGroups());
        }

        if (transitionGroups.size() > 0) {
            ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();
            for (ILPGroup group : transitionGroups) {
                // The state is set on the object before the update. A failed update therefore
                // still leaves the in-memory group marked closed, while it is left out of the
                // result.
                group.setGroupAdminState(ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_CLOSED);
                try {
                    int rowsUpdated = persistenceManager.getGroupDao().update(group);
                    if (rowsUpdated == 1) {
                        deletedGroups.add(group);
                    }
                }
                catch (SQLException e) {
                    logger.error("Could not update group: " + group, e);
                }
            }
        }
        return deletedGroups;
    }

    /**
     * Accept the selected users to join the group
     *
     * @param acceptedUsers - member of the group, that must be accepted
     * @param group         - the group
     * @return true if the users were accepted or there were none to accept, false otherwise
     */
    public boolean acceptJoinRequests_toGroup(List<ILPUser> acceptedUsers, ILPGroup group) {
        // Null arguments give false, while an empty user list succeeds without a server call.
        // Users are sent by subject, and success needs a faultless result that names at least one
        // group.
        if (acceptedUsers == null || group == null)
            return false;

        if (acceptedUsers.size() == 0)
            return true;

        // Presized to the user count, since exactly one subject is added per user.
        List<String> subjects = new ArrayList<>(acceptedUsers.size());

        for (ILPUser user : acceptedUsers) {
            subjects.add(user.getSubject());
        }

        ILPGresGroupsResult result = gresClient().acceptUsers_toGroup(subjects, group.getGroupID());

        if (!result.faultless()) {
            logger.error(result.getErrorMessage());
            return false;
        }
        else if (result.getGroups() == null || result.getGroups().size() == 0) {
            logger.warn("GroupsResult does not contain any groups");
            return false;
        }

        return true;
    }

    /**
     * Reject the selected users to join the group
     *
     * @param rejectedUsers selected user to reject
     * @param group         - the group
     */
    public void rejectUsers_inGroup(List<ILPUser> rejectedUsers, ILPGroup group) {
        // Same input rules and server pattern as accepting, but nothing is returned; failures
        // appear only in the log.
        if (rejectedUsers == null || group == null)
            return;

        if (rejectedUsers.size() == 0)
            return;

        List<String> subjects = new ArrayList<>(rejectedUsers.size());

        for (ILPUser user : rejectedUsers) {
            subjects.add(user.getSubject());
        }

        ILPGresGroupsResult result = gresClient().rejectUsers_toGroup(subjects, group.getGroupID());

        if (!result.faultless()) {
            logger.error(result.getErrorMessage());
            return;
        }
        else if (result.getGroups() == null || result.getGroups().size() == 0) {
            logger.warn("GroupsResult does not contain any groups");
            return;
        }
    }

    /**
     * Moves local groups to the server in five steps. It requires a network, removes duplicate
     * member rows, and builds for each group a map from transaction ID to S3SharingsInfoStruct. It
     * then asks the user to confirm, sends everything, and reopens the returned groups. null means
     * no network, a failed duplicate cleanup or a faulty server result. An empty list means the
     * user stopped at one of the two questions.
     */
    public List<ILPGroup> migrateGroups(List<ILPGroup> groupsToMigrate) {

        UIDevice uiDevice = UIDevice.currentDevice();
        if (!uiDevice.networkAvailable(false)) {
            return null;
        }

        //delete duplicate users in group entries (group_user) in order to migrate group
        if (!prepareGroupsForMigration(groupsToMigrate)) {
            return null;
        }

        //prepare the transactions
        Map<String, Map<String, S3SharingsInfoStruct>> transactionS3SharingInfoForGroupIDAndTransactionID = new HashMap<>();

        // Shared across all groups. Once the user accepts ignoring transactions without sharings,
        // the question is not asked again for later transactions or groups.
        boolean ignoreEmptyTransactions = false;

        for (ILPGroup group : groupsToMigrate) {

            List<ILPSharingTransaction> allGroupTransactions = ILPCourseManager.instance().fetchAllNonDeletedTransactionsOfGroup(group);

            Map<String, S3SharingsInfoStruct> transactionS3SharingInfoForTransactionID = new HashMap<>();

            for (ILPSharingTransaction transaction : allGroupTransactions) {
                // Transactions without sharings never get a struct, so they are absent from the
                // map sent to the server whether or not the question was asked.
                if (transaction.getSharings() == null || transaction.getSharings().size() == 0) {
                    if (!ignoreEmptyTransactions) {
                        logger.info("Group has transactions without sharings");

                        // The list only carries the yes answer out of the anonymous callback. The
                        // check below sees it only if askCodeWithResultCallback ran onYes before
                        // returning. No, cancel or a later answer all count as stopping the
                        // migration.
                        final ArrayList<Boolean> ignore = new ArrayList<>();
                        ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback("sharing.question.unimported.transactions.ignore.migrate", new ViewHelper.OnResultCallback() {
                            @Override
                            public void onYes() {
                                ignore.add(true);
                            }

                            @Override
                            public void onNo() {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        if (ignore.contains(true)) {
                            logger.info("User has chosen to ignore empty transactions");
                            ignoreEmptyTransactions = true;
                        } else {
                            logger.info("User has chosen to stop the migration when asked about ignoring empty transactions");
                            // Returning here stops before the server call, but member rows deleted
                            // by prepareGroupsForMigration stay deleted.
                            return new ArrayList<>();
                        }
                    }
                    continue;
                }

                // Builds the flags and remote transaction folder for this group without writing
                // any files.
                S3SharingsInfoStruct s3SharingsInfoStruct = sharingInfoStructForTransaction_ofGroup(transaction, group);
                transactionS3SharingInfoForTransactionID.put(transaction.getTransactionID(), s3SharingsInfoStruct);
            }

            // Keyed by group ID, then by transaction ID. For example, group G with transactions T1
            // and T2 maps G to a map of T1 and T2 to their structs.
            transactionS3SharingInfoForGroupIDAndTransactionID.put(group.getGroupID(), transactionS3SharingInfoForTransactionID);
        }

        // Same one-element holder pattern as above, here for the final confirmation. Anything but
        // an immediate yes ends the migration with an empty list.
        final ArrayList<Boolean> doit = new ArrayList<>();
        ILPBaseRegistry.instance().getViewHelper().askCodeWithResultCallback("sharing.question.group.migrate", new ViewHelper.OnResultCallback() {
            @Override
            public void onYes() {
                doit.add(true);
            }

            @Override
            public void onNo() {

            }

            @Override
            public void onCancel() {

            }
        });

        if (!doit.contains(true)) {
            logger.info("User has chosen to stop the migration");
            return new ArrayList<>();
        }

        ILPGresGroupsResult result = gresClient().migrateGroups(groupsToMigrate, transactionS3SharingInfoForGroupIDAndTransactionID);
        if (!result.faultless()) {
            return null;
        }

        // Of the groups the server returns, closed ones and ones that fail to save are left out;
        // the rest are set open, saved and returned.
        return updateMigratedGroups(result.getGroups());
    }

    /**
     * For each group, finds users appearing more than once by primary key and collects group-user
     * rows to delete; the role-code comparison below decides which row is collected. All collected
     * rows of a group are deleted in one DAO call. A SQL error stops the whole run with false, and
     * groups processed earlier stay cleaned.
     */
    private boolean prepareGroupsForMigration(List<ILPGroup> groups) {

        for (ILPGroup group : groups) {

            List<ILPUser> usersOfGroup = ILPCourseManager.instance().fetchUsersOfGroup(group);

            // Maps each primary key to the user currently kept for it, so a repeated key marks a
            // duplicate membership.
            HashMap<Integer, ILPUser> pkUserMap = new HashMap<>();
            ArrayList<ILPGroup_User> duplicateEntriesOfGroup = new ArrayList<>();

            for (ILPUser member : usersOfGroup) {
                Integer pk = member.getPk();
                if (pkUserMap.containsKey(pk)) {
                    ILPUser existingUser = pkUserMap.get(pk);
                    ILPGroup_User existingUsersEntry = ILPCourseManager.instance().fetchGroupUserByGroupAndUser(group, existingUser);
                    ILPGroup_User newUsersEntry = ILPCourseManager.instance().fetchGroupUserByGroupAndUser(group, existingUser);

                    if (existingUsersEntry.getRole().getCode() > newUsersEntry.getRole().getCode()) {
                        // When the fetched existing entry has the higher role code, the map
                        // switches to this member and that entry's row is marked for deletion;
                        // otherwise the other fetched row is marked.
                        pkUserMap.put(pk, member);
                        duplicateEntriesOfGroup.add(existingUsersEntry);
                    } else
                        duplicateEntriesOfGroup.add(newUsersEntry);
                } else {
                    pkUserMap.put(pk, member);
                }
            }

            // Groups without duplicates cause no database write.
            if (duplicateEntriesOfGroup.size() > 0) {
                logger.info("Deleting member duplicates in group: " + group + " to migrate");
                try {
                    ILPPersistenceManager.instance().getGroupUserDao().delete(duplicateEntriesOfGroup);
                }
                catch (SQLException e) {
                    logger.error("Could not delete member duplicates in groups", e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reopens groups returned by the server. Closed ones are skipped, every other group is set
     * open and saved, and only groups saved without a SQL error are returned.
     */
    private List<ILPGroup> updateMigratedGroups(List<ILPGroup> migratedGroups) {
        List<ILPGroup> updatedGroups = new ArrayList<>();
        for (ILPGroup group : migratedGroups) {
            if (group.getGroupAdminState() == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_CLOSED)
                continue;

            try {
                group.setGroupAdminState(ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN);
                ILPPersistenceManager.instance().getGroupDao().update(group);
            }
            catch (SQLException e) {
                logger.error("Could not update group: " + group, e);
                continue;
            }
            updatedGroups.add(group);
        }

        return updatedGroups;
    }


    //sharing_files -- export to cloud
//    ----------------

    // send current open transaction and set its state to SENT
    public boolean sendOpenTransaction() throws ConnectException {
        // Sends the open transaction, step by step. It needs a network, else ConnectException is
        // thrown. It gets a placeholder text if it has none, and the current time as creation
        // date. It is then written to outbox files, uploaded once per group and registered on the
        // server with the structs of all uploads. Only then is it marked sent. Any false return
        // leaves it unsent, although groups uploaded before a failure have already received their
        // files.
        if (!UIDevice.currentDevice().networkAvailable(false)) {
            throw new ConnectException();
        }

        // May create and persist a new empty transaction if none is open; the export below then
        // has no sharings to write.
        ILPSharingTransaction openTransaction = getCurrentOpenTransaction();

        //in case user has not inserted any text, set a blank one

        if (openTransaction.getText() == null || openTransaction.getText().isEmpty()) {
            logger.info("No description text set in transaction. setting blank as text");
            openTransaction.setText(" "); //" " - blank is when nothing has been set
        }

        //set the creation date to now
        openTransaction.setCreationDate(new DateTime());

        // A failed save is logged and sending continues. The new text and date then exist only on
        // the object used for export.
        try {
            ILPPersistenceManager.instance().getSharingTransactionDao().update(openTransaction);
        }
        catch (SQLException e) {
            logger.error("Could not update transaction: " + openTransaction + " with new date", e);
        }

        // Null if any file writer failed for any group. One struct describes the content for all
        // groups.
        S3SharingsInfoStruct s3SharingsInfoStruct = this.exportTransaction(openTransaction);
        if (s3SharingsInfoStruct == null) {
            logger.warn("Could not export transaction " + openTransaction);
            return false;
        }

        List<S3SharingsInfoStruct> s3SharingStructsCreated = new ArrayList<>();
        for (ILPGroup group : openTransaction.getGroups()) {
            // Each group gets its own copy, so setGroup on one does not change a struct already
            // collected for another group.
            S3SharingsInfoStruct groupSpecificS3SharingsInfoStruct = s3SharingsInfoStruct.copy();
            groupSpecificS3SharingsInfoStruct.setGroup(group);

            // Uploads under the group admin's cloud ID, the group ID and the transaction ID.
            if (ILPSharingService.instance().uploadTransactionsFromOutboxDeleteOnSuccess(
                    group.getAdmin().getCloudID(),
                    group.getGroupID(),
                    openTransaction.getTransactionID(),
                    groupSpecificS3SharingsInfoStruct)) {

                logger.info("Transaction " + openTransaction + " uploaded successfully for group " + group);

                s3SharingStructsCreated.add(groupSpecificS3SharingsInfoStruct);
            } else {
                logger.warn("Could not upload transaction: " + openTransaction + " for group: " + group);
                // The first failed group stops the loop, and the server is told about no upload of
                // this transaction.
                return false;
            }
        }

        // All per-group structs go to the server in one call, so registration happens once per
        // transaction.
        ILPGresTransactionsResult gresTransactionsResult = gresClient().addTransaction(openTransaction, s3SharingStructsCreated);
        if (!gresTransactionsResult.faultless()) {
            logger.error("Could not send open transaction: " + openTransaction + " due to error: " + gresTransactionsResult.getErrorMessage());
            return false;
        }

        // Re-reads the open transaction and stores the sent state. Once
        // fetchtMyLastOpenSharingTransaction returns this sent transaction,
        // getCurrentOpenTransaction builds a new one.
        closeCurrentOpenTransactionWithState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT);
        return true;
    }

    /**
     * Overrides the permission products of the sharingTransaction in the cloud
     *
     * @param sharingTransaction the transaction whose permission products are overridden
     * @return returns a boolean indicating success or failure
     * @throws SQLException
     */
    public boolean overridePermissionPrductForTransation(ILPSharingTransaction sharingTransaction) throws SQLException {
        // Writes the transaction's permission definitions into outbox files for each group. It
        // uploads them with a struct whose media list is empty and whose only true flag is the
        // permissions flag. groupIndex counts groups whose export and upload both worked, and true
        // is returned only when it equals the group count. Example: three groups with one failed
        // upload give 2 against 3, so false. A transaction with no groups gives 0 against 0 and
        // returns true. Exceptions are logged per group and the loop goes on.
        boolean allExportsSuccessful = false;

        if (sharingTransaction == null) {
            logger.warn("Could not override permissionProducts in cloud. SharingTransaction is null.");
            return allExportsSuccessful;
        }


        List<ILPGroup> groups = sharingTransaction.getGroups();
        int groupIndex = 0;
        for (ILPGroup group : groups) {
            try {
                // Fetched anew for each group inside the try, so a failure while fetching counts
                // against that group only.
                List<ILPPermissionDefinition> permissionDefinitions = sharingTransaction.getAllPermissionDefinitions();
                if (ILPSharingFileWriter.exportSharedPermissionDefinitions_forGroup_inTransaction(permissionDefinitions, group, sharingTransaction)) {
                    // Argument order matches the other calls in this class: topics, notes,
                    // answers, media links, scenarios, permissions.
                    S3SharingsInfoStruct s3SharingsInfoStruct = new S3SharingsInfoStruct(false, false, false, new ArrayList<ILPLink>(), false, true);

                    if (ILPSharingService.instance().uploadTransactionsFromOutboxDeleteOnSuccess(
                            group.getAdmin().getCloudID(),
                            group.getGroupID(),
                            sharingTransaction.getTransactionID(),
                            s3SharingsInfoStruct)) {
                        groupIndex++;
                        logger.info("Successfully overwrote permissionProducts in cloud for transaction: " + sharingTransaction + ", and group: " + group);
                    } else {
                        logger.error("Could not override permissionProdcuts in cloud for transaction: " + sharingTransaction + ", and group: " + group);
                    }
                } else {
                    logger.error("Could not export permissionProducts for overriding them in the cloud for transaction: " + sharingTransaction + ", and group: " + group);
                }
            } catch (Exception e) {
                logger.error("Could not override permissionProducts for transation: " + sharingTransaction + ", and group: " + group + " in cloud.", e);
            }
        }
        return groupIndex == groups.size() ? true : allExportsSuccessful;
    }

    // transaction -- copy
    // ----------------

    public boolean copyTransaction(ILPSharingTransaction transactionToCopy) {

        // Fills the open transaction with new sharings that point to the same note, topic, answer,
        // scenario specification or permission definition objects as the sharings of
        // transactionToCopy. It returns false when the argument is null or when an open
        // transaction already holds sharings, so unsent work is not mixed with a copy. A failing
        // sharing insert is only logged; only a failing update of the transaction returns false.
        if (transactionToCopy == null
                || hasOpenTransaction())
            return false;

        ILPSharingTransaction openTransaction = getCurrentOpenTransaction();

        logger.info("Copy transaction " + transactionToCopy);

        openTransaction.setCreationDate(new DateTime());
        // A fresh timestamp-based ID replaces the open transaction's ID, keeping the copy apart
        // from the source transaction.
        openTransaction.setTransactionID(ConverterUtil.formatCurrentTimestampAsFileBasename());

        String copyPrefix = LocalizedString.getInstance().lookup("label.copy.noun");
        // The text is carried over unchanged. The title is the localized copy noun, a space and
        // the original title.
        openTransaction.setTitle(copyPrefix + " " + transactionToCopy.getTitle());
        openTransaction.setText(transactionToCopy.getText());

        for (ILPSharing sharingToCopy : transactionToCopy.getSharings()) {
            ILPSharing sharingCopy = new ILPSharing();

            // Each sharing carries one content reference, checked in the order note, topic,
            // answer, scenario, permission; the first non-null one wins.
            if (sharingToCopy.getNote() != null) {
                sharingCopy.setNote(sharingToCopy.getNote());
            } else if (sharingToCopy.getTopic() != null) {
                sharingCopy.setTopic(sharingToCopy.getTopic());
            } else if (sharingToCopy.getAnswer() != null) {
                sharingCopy.setAnswer(sharingToCopy.getAnswer());
            } else if (sharingToCopy.getScenarioSpecification() != null) {
                ILPScenarioSpecification scenarioSpecification = sharingToCopy.getScenarioSpecification();

                // An unloaded scenario is imported first when its requirements are installed.
                // Otherwise the user is warned with the scenario name, and the copy gets no
                // scenario.
                if (scenarioSpecification.isLoaded()) {
                    sharingCopy.setScenarioSpecification(sharingToCopy.getScenarioSpecification());
                } else {
                    if (scenarioSpecification.hasRequirementsInstalled()) {
                        // load
                        scenarioSpecification.importScenarioSpecification();
                        sharingCopy.setScenarioSpecification(sharingToCopy.getScenarioSpecification());
                    } else {
                        ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.sharing.copy.scenario.failed", scenarioSpecification.getName());
                        logger.warn("Could not copy scenarioSpecification: " + scenarioSpecification + " to the target sharing: " + sharingCopy);
                    }
                }
            } else if (sharingToCopy.getPermissionDefinition() != null) {
                sharingCopy.setPermissionDefinition(sharingToCopy.getPermissionDefinition());
            } else {
                logger.error("Unsupported sharing type!");
            }
            // Each copy gets a new upper-case random UUID as sharing ID and the current time, so
            // its ID is distinct from the source sharings.
            sharingCopy.setSharingID(UUID.randomUUID().toString().toUpperCase());
            sharingCopy.setCreationDate(new DateTime());
            sharingCopy.setSharingTransaction(openTransaction);

            try {
                ILPPersistenceManager.instance().getSharingDao().create(sharingCopy);
            }
            catch (SQLException e) {
                logger.error("Could not create new sharing: " + sharingCopy + " while copying transaction: " + openTransaction, e);
            }
        }

        try {
            ILPPersistenceManager.instance().getSharingTransactionDao().update(openTransaction);
        }
        catch (SQLException e) {
            logger.error("Could not create copy of sharing transaction: " + openTransaction, e);
            return false;
        }
        return true;
    }

    /**
     * The outcome of the server update is only logged; callers get no result.
     */
    public void updateUserInformation(ILPUser user) {
        if (this.gresClient().updateUser(user)) {
            logger.info("Updated user on GReS");
        } else {
            logger.warn("Updating user on GReS was not successful");
        }
    }

    /**
     * Tries to join a group with a GReS request.
     *
     * @param group the group to join
     * @return true if the request to join the group was a success, false otherwise
     */
    public boolean requestToJoinGroup(ILPGroup group) {

        // Sends a join request for the group; true needs a faultless result with at least one
        // group. The callback lets the client attach local course definitions to the returned
        // groups.
        ILPGresGroupsResult gresGroupsResult = gresClient().joinGroup(group, callbackForMandantInstallation());

        if (!gresGroupsResult.faultless()) {
            logger.error(gresGroupsResult.getErrorMessage());
            return false;
        }
        else if (gresGroupsResult.getGroups() == null || gresGroupsResult.getGroups().size() == 0) {
            logger.warn("GroupsResult does not contain any groups");
            return false;
        }

        return true;
    }

    /**
     * Looks up a group by invite code and returns the first group in the answer, or null on a
     * faulty or empty result. The inline callback does the same as callbackForMandantInstallation,
     * mapping the returned course DTOs to local course definitions.
     */
    public ILPGroup getGroupInfoFromInviteCode(String inviteCode) throws ConnectException {

        ILPGresClient.CourseIntegrationCallback callback = new ILPGresClient.CourseIntegrationCallback() {
            @Override
            public void handle(ILPGroup group, List<CourseDTO1> courseDTO1s) {
                updateGroup_withCourses(group, courseDTO1s);
            }
        };

        ILPGresGroupsResult gresGroupsResult = gresClient().inspectGroup(inviteCode, callback);

        if (!gresGroupsResult.faultless()) {
            logger.error(gresGroupsResult.getErrorMessage());
            return null;
        }
        else if (gresGroupsResult.getGroups() == null || gresGroupsResult.getGroups().size() == 0) {
            logger.warn("GroupsResult does not contain any groups");
            return null;
        }

        ILPGroup inspectedGroup = gresGroupsResult.getGroups().get(0);
        logger.info(String.format("Inspected group with inviteCode: %s", inviteCode));

        return inspectedGroup;
    }


    //transaction -- prepareFor ModelItems
    //----------------

    public void prepareTopicsSharing(final List<ILPTopic> topics, final boolean skipNotice) {
        // Adds topics to the open transaction, with one new sharing per topic. Users without
        // sharing permission get a notice and nothing changes. Topics already in the open
        // transaction are skipped, so calling twice does not add them twice. Each topic is marked
        // as sent and both rows are saved. skipNotice suppresses the per-topic notice, which
        // prepareScenarioSharings uses when adding topics itself. A failure on one topic is logged
        // and the next topic is tried.
        if (!ILPBookRegistry.instance().isAllowedToShare()) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("sharing.text.missing.permission");
            return;
        }

        // Fetched once before the loop, so every new sharing in this call joins the same
        // transaction.
        ILPSharingTransaction currentTransaction = getCurrentOpenTransaction();

        for (ILPTopic topic : topics) {
            if (isTransactionInCurrentTransaction(topic)) continue;
            try {
                topic.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_SENT);
                // The sharing comes from createSharingWithId(null) and is saved with update, not
                // create, after it is linked.
                ILPSharing sharing = ILPCourseManager.instance().createSharingWithId(null);
                sharing.setTopic(topic);
                sharing.setSharingTransaction(currentTransaction);
                ILPPersistenceManager.instance().getSharingDao().update(sharing);
                ILPPersistenceManager.instance().getTopicDao().update(topic);

                if (!skipNotice) {
                    String noticeFormat_localized = ILPBaseSettingsHelper.localizedStringWithArgList("sharing.text.notice.item.added",
                            ILPBaseSettingsHelper.localizedStringForKey("sharing.label.userTopic"),
                            topic.getTitle());
                    ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(noticeFormat_localized);
                }
            }
            catch (Exception e) {
                logger.warn("Could not share topic %s: " + topic, e);
            }
        }
    }

    /**
     * Same flow as for topics, but a notice is always shown. A note without a title gets an empty
     * string in the notice.
     */
    public void prepareNoteSharings(List<ILPNote> noteList) {
        if (!ILPBookRegistry.instance().isAllowedToShare()) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("sharing.text.missing.permission");
            return;
        }

        ILPSharingTransaction currentTransaction = getCurrentOpenTransaction();

        for (ILPNote note : noteList) {
            if (isTransactionInCurrentTransaction(note)) continue;
            try {
                note.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_SENT);

                ILPSharing sharing = ILPCourseManager.instance().createSharingWithId(null);
                sharing.setNote(note);
                sharing.setSharingTransaction(currentTransaction);
                ILPPersistenceManager.instance().getSharingDao().update(sharing);
                ILPPersistenceManager.instance().getNoteDao().update(note);

                String noticeFormat_localized;
                if (note.getTitle() != null) {
                    noticeFormat_localized = ILPBaseSettingsHelper.localizedStringWithArgList("sharing.text.notice.item.added",
                            ILPBaseSettingsHelper.localizedStringForKey("sharing.label.note"),
                            note.getTitle());
                } else {
                    noticeFormat_localized = ILPBaseSettingsHelper.localizedStringWithArgList("sharing.text.notice.item.added",
                            ILPBaseSettingsHelper.localizedStringForKey("sharing.label.note"),
                            "");
                }
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(noticeFormat_localized);
            }
            catch (Exception e) {
                logger.warn(String.format(Locale.ENGLISH, "Could not share note: " + note, e));
            }
        }
    }

    /**
     * Shares the user answers of short-answer and essay exercises in one database transaction on
     * the shared connection source. Other exercise types are skipped, as are answers already in
     * the open transaction. Per-answer and per-exercise errors are caught and logged inside the
     * callback, so they do not roll back the rest. A SQLException from the transaction as a whole
     * shows an internal-error notice.
     */
    public void prepareAnswersSharingsForExercises(final List<ILPExercise> exercises) {

        if (!ILPBookRegistry.instance().isAllowedToShare()) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("sharing.text.missing.permission");
            return;
        }

        // Fetched before the database transaction starts, so creating a new open transaction, if
        // one is needed, happens outside it.
        final ILPSharingTransaction lastOpenSharingTransaction = getCurrentOpenTransaction();

        try {
            //share the answers of all exercises within a single database transaction
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                for (ILPExercise exercise : exercises) {

                                    if (exercise.getExerciseType() != ILPExercise.ExerciseType.EXERCISE_TYPE_SHORTANSWER && exercise.getExerciseType() != ILPExercise.ExerciseType.EXERCISE_TYPE_ESSAY) {
                                        continue;
                                    }

                                    try {
                                        List<ILPAnswer> answers = ILPCourseManager.instance().fetchAnswersWithType_exercise(ILPAnswer.AnswerType.ANSWER_TYPE_USER, exercise);

                                        for (ILPAnswer answer : answers) {

                                            if (isTransactionInCurrentTransaction(answer)) continue;

                                            // isBlank is true for null, empty and whitespace-only
                                            // strings. Answers whose converted plain text is any
                                            // of these are left out.
                                            if (StringUtils.isBlank(HTMLUtils.stringByConvertingHTMLToPlainText(answer.getText()))) continue;

                                            try {
                                                answer.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_SENT);

                                                ILPSharing sharing = ILPCourseManager.instance().createSharingWithId(null);
                                                sharing.setAnswer(answer);
                                                sharing.setSharingTransaction(lastOpenSharingTransaction);
                                                ILPPersistenceManager.instance().getSharingDao().update(sharing);
                                                ILPPersistenceManager.instance().getAnswerDao().update(answer);
                                            }
                                            catch (Exception e) {
                                                logger.warn("Could not share exercise answer: " + answer, e);
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        logger.warn("Could not fetch user answers for exercise: " + exercise, e);
                                    }
                                }

                                // The notice is shown once per call, even when no answer was
                                // added, and it is shown from inside the database transaction.
                                String exerciseNoticeFormat = ILPBaseSettingsHelper.localizedStringForKey("sharing.text.notice.answersofexercises.added");

                                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(exerciseNoticeFormat);
                                return null;
                            }
                        });
            }
        }
        catch (SQLException e) {
            ILPBaseRegistry.instance().getViewHelper().alertNoticeCodeAsync("message.internalError");
            logger.warn("Could not share exercise answers", e);
        }
    }

    /**
     * Adds scenario specifications to the open transaction. Before each scenario's own sharing,
     * the user topics referenced by its scenario elements are added through prepareTopicsSharing
     * without notices, so they join the same transaction. Scenarios already in the open
     * transaction are skipped, and errors are logged per scenario.
     */
    public void prepareScenarioSharings(List<ILPScenarioSpecification> scenarioSpecList) {
        if (!ILPBookRegistry.instance().isAllowedToShare()) {
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("sharing.text.missing.permission");
            return;
        }

        for (ILPScenarioSpecification scenarioSpecification : scenarioSpecList) {
            if (isTransactionInCurrentTransaction(scenarioSpecification)) continue;

            try {
                // Fetched per scenario; prepareTopicsSharing below fetches the same open
                // transaction itself.
                ILPSharingTransaction currentTransaction = getCurrentOpenTransaction();

                scenarioSpecification.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_SENT);

                ForeignCollection<ILPScenarioElement> scenarioElementsCollection = scenarioSpecification.getScenarioDefinition().getScenarioElements();
                List<ILPTopic> userTopicsToShare = new ArrayList<>();
                for (ILPScenarioElement scenarioElement : scenarioElementsCollection) {
                    ILPTopic topic = scenarioElement.getTopic();
                    // Only elements whose topic is flagged as a user topic are gathered; elements
                    // without a topic are ignored.
                    if (topic != null && topic.isUserTopic()) {
                        userTopicsToShare.add(topic);
                    }
                }
                // automatically add eligible topics
                if (!userTopicsToShare.isEmpty()) {
                    prepareTopicsSharing(userTopicsToShare, true); //dont show dialog with info about shared topics
                }

                ILPSharing sharing = ILPCourseManager.instance().createSharingWithId(null);
                sharing.setScenarioSpecification(scenarioSpecification);
                sharing.setSharingTransaction(currentTransaction);
                ILPPersistenceManager.instance().getSharingDao().update(sharing);
                ILPPersistenceManager.instance().getScenarioSpecificationDao().update(scenarioSpecification);

                String noticeFormat_localized = null;

                noticeFormat_localized = ILPBaseSettingsHelper.localizedStringWithArgList("sharing.text.notice.item.added",
                        ILPBaseSettingsHelper.localizedStringForKey("label.scenario"),
                        scenarioSpecification.getName());

                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(noticeFormat_localized);
            }
            catch (Exception e) {
                logger.error("Could not share scenario:" + scenarioSpecification, e);
            }
        }
    }


    //creation of permission sharings
    //----------------


    public void createSharingsPermissionDefinitionsToToggleExerciseSolution(List<ILPExercise> exercises, String permissionValue) {
        // Creates one solution-toggle permission sharing per exercise, then shows a single notice
        // with the number that succeeded. For example, four exercises with one failure show 3. A
        // null list only logs; an empty list shows a notice with 0.
        if (exercises == null) {
            logger.warn("Could not share exerciseSolution, no exercises selected.");
            return;
        }

        Integer count = 0;
        for (ILPExercise exercise : exercises) {
            if (createSharingsPermissionDefinitionsToToggleExerciseSolution(exercise, permissionValue))
                count++;
        }

        String noticeFormat_localized = ILPBaseSettingsHelper.localizedStringWithArgList("sharing.text.permission.item.added", count);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(noticeFormat_localized);
    }

    /**
     * Product variant: on success it shows a notice with a count of 1 and returns true.
     */
    public boolean createSharingsPermissionDefinitionsToToggleExerciseSolution(ILPEProduct e_product, String permissionValue) {
        boolean success = createSharingsPermissionDefinitions(e_product, permissionValue, "permission.sharing.exercise.solution");
        if (success) {
            String noticeFormat_localized = ILPBaseSettingsHelper.localizedStringWithArgList("sharing.text.permission.item.added", 1);
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(noticeFormat_localized);
        }
        return success;
    }

    /**
     * Exercise overload used by the list method. It shows no notice, so the list method can show
     * one total.
     */
    private boolean createSharingsPermissionDefinitionsToToggleExerciseSolution(ILPExercise exercise, String permissionValue) {
        return createSharingsPermissionDefinitions(exercise, permissionValue, "permission.sharing.exercise.solution");
    }

    /**
     * Toggles the correction permission for an exercise group of an issue. The base permission
     * definition is found from the selected or first exercise of that group, searching the
     * exercise product, then the issue product, then the course. The scope value is the issue's
     * product reference, a hyphen and the group code; for example, reference R7 and code B give
     * R7-B. Any exception, including a lookup that finds nothing, is logged and yields false.
     */
    public boolean createSharingsPermissionDefinitionsToToggleExerciseCorrection(ILPIssueDef issueDef, ILPExercise.ExerciseGroup exerciseGroup, String permissionValue) {
        try {
            if (exerciseGroup == null) {
                logger.warn("Could not share exerciseCorrection permission, exerciseGroup is null.");
                return false;
            }

            ILPPermissionDefinition permissionDefinitionToBeTogged = determineMatchingPermissionDefinition(issueDef, exerciseGroup);
            ILPPermissionProduct permissionProduct = permissionDefinitionToBeTogged.getPermissionProduct();

            doCreatSharingsPermissionDefinitions(
                    ILPCourseManager.instance().fetchPermissionTypeDefinitonByScopeType_permissionKey
                            (ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_EXERCISEGROUP, "permission.sharing.exercise.correction"),
                    permissionProduct,
                    permissionValue,
                    issueDef.getProductReference() + "-" + exerciseGroup.getCode());
            return true;
        }
        catch (Exception e) {
            logger.error("Could not create permissionDefinition for exerciseGroup: " + exerciseGroup + ", and issue: " + issueDef, e);
            return false;
        }
    }

    /**
     * Same counting and notice as the solution list method, but with the correction permission
     * key.
     */
    public void createSharingsPermissionDefinitionsToToggleExerciseCorrection(List<ILPExercise> exercises, String permissionValue) {
        if (exercises == null) {
            logger.warn("Could not share exerciseCorrection, no exercises selected.");
            return;
        }

        Integer count = 0;
        for (ILPExercise exercise : exercises) {
            if (createSharingsPermissionDefinitionsToToggleExerciseCorrection(exercise, permissionValue))
                count++;
        }

        String noticeFormat_localized = ILPBaseSettingsHelper.localizedStringWithArgList("sharing.text.permission.item.added", count);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(noticeFormat_localized);
    }

    /**
     * Product variant for corrections; it shows a count of 1 on success.
     */
    public boolean createSharingsPermissionDefinitionsToToggleExerciseCorrection(ILPEProduct e_product, String permissionValue) {
        boolean success = createSharingsPermissionDefinitions(e_product, permissionValue, "permission.sharing.exercise.correction");
        if (success) {
            String noticeFormat_localized = ILPBaseSettingsHelper.localizedStringWithArgList("sharing.text.permission.item.added", 1);
            ILPBaseRegistry.instance().getViewHelper().displayNoticeCode(noticeFormat_localized);
        }
        return success;
    }

    /**
     * Exercise overload for corrections, without a notice.
     */
    private boolean createSharingsPermissionDefinitionsToToggleExerciseCorrection(ILPExercise exercise, String permissionValue) {
        return createSharingsPermissionDefinitions(exercise, permissionValue, "permission.sharing.exercise.correction");
    }

    /**
     * creates a permission definition to toogle a permission.
     * If the use is not allow to share permission definitions, nothing will happen.
     *
     * @param exercise        - specific to the exercise under which the permission to toogle will be created
     * @param permissionValue - the permission Value that should be set
     * @return a boolean indicating the success of the creation
     */
    private boolean createSharingsPermissionDefinitions(ILPExercise exercise, String permissionValue, String permissionKey) {

        // Chooses the scope from the exercise. A non-blank node ID gives node-ID scope, with the
        // node ID as value. Otherwise it uses exercise-reference scope, with the issue product
        // reference, exercise group code and exercise reference joined by hyphens; for example P1,
        // A and 3 give P1-A-3. The base definition comes from the course search only
        // (searchOnLevel false). Any exception, including no matching base definition, is logged
        // and returns false.
        try {
            if (exercise == null) {
                logger.warn("Could not share permission to toogle exercise correction. Exercise is null.");
                return false;
            }

            ILPPermissionTypeDefinition permTypeDef = null;
            String permissionScopeValue = null;
            if (StringUtils.isNotBlank(exercise.getNodeId())) {
                permissionScopeValue = exercise.getNodeId();
                permTypeDef = ILPCourseManager.instance().fetchPermissionTypeDefinitonByScopeType_permissionKey
                        (ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_NODEID, permissionKey);
            } else {
                permissionScopeValue = exercise.getIssue().getIssueProduct().getProductReference()
                        + "-" + exercise.getExerciseGroup().getCode() + "-" + exercise.getReference();
                permTypeDef = ILPCourseManager.instance().fetchPermissionTypeDefinitonByScopeType_permissionKey
                        (ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE, permissionKey);
            }

            ILPPermissionDefinition permissionDefinitionToBeTogged = determineMatchingPermissionDefinition(exercise, false);
            ILPPermissionProduct permissionProduct = permissionDefinitionToBeTogged.getPermissionProduct();

            doCreatSharingsPermissionDefinitions(permTypeDef, permissionProduct, permissionValue, permissionScopeValue);
            return true;
        }
        catch (Exception e) {
            logger.error("Could not create permissionDefinition for exercise: " + exercise, e);
            return false;
        }
    }


    /**
     * Uses product-reference scope with the product's reference as value. The base definition is
     * searched up the product tree, and a null result returns false before any write.
     */
    private boolean createSharingsPermissionDefinitions(ILPEProduct e_product, String permissionValue, String permissionKey) {

        try {
            if (e_product == null) {
                logger.warn("Could not share permission to toogle exercise correction. eProduct is null.");
                return false;
            }

            ILPPermissionTypeDefinition permTypeDef = ILPCourseManager.instance()
                    .fetchPermissionTypeDefinitonByScopeType_permissionKey
                            (ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE, permissionKey);
            String permissionScopeValue = e_product.getProductReference();

            ILPPermissionDefinition permissionDefinitionToBeTogged = determineMatchingPermissionDefinition(e_product);
            if (permissionDefinitionToBeTogged == null) {
                return false;
            }

            ILPPermissionProduct permissionProduct = permissionDefinitionToBeTogged.getPermissionProduct();

            doCreatSharingsPermissionDefinitions(permTypeDef, permissionProduct, permissionValue, permissionScopeValue);
            return true;
        }
        catch (Exception e) {
            logger.error("Could not create permissionDefinition for eProduct: " + e_product, e);
            return false;
        }

    }

    /**
     * Reuses a stored definition with the same product, scope value, type and value, or builds a
     * new one with the given type. Either way it sets product, value and scope value, creates or
     * updates the row, and adds it to the open transaction as a sharing. SQL errors propagate to
     * the callers, which turn them into false.
     */
    private void doCreatSharingsPermissionDefinitions(ILPPermissionTypeDefinition permTypeDef, ILPPermissionProduct permissionProduct, String permissionValue, String permissionScopeValue) throws SQLException {

        //at first check if similar/equal PermissionDefinition already exist
        ILPPermissionDefinition permDef =
                ILPCourseManager.instance().fetchPermissionDefinitionsOfPermissionProductByScopeValue_typeDefinition_value(permissionProduct, permissionScopeValue, permTypeDef, permissionValue);

        if (permDef == null) {
            permDef = new ILPPermissionDefinition();
            permDef.setPermissionTypeDefinition(permTypeDef);
        }

        permDef.setPermissionProduct(permissionProduct);
        permDef.setPermissionValue(permissionValue);
        permDef.setPermissionScopeValue(permissionScopeValue);
        // Both version fields are set to 1 here, also for a reused definition.
        permDef.setCurrentVersion(1);
        permDef.setLatestVersion(1);
        ILPPersistenceManager.instance().getPermissionDefinitionDao().createOrUpdate(permDef);
        doCreateSharingsPermissionDefinitions(Arrays.asList(permDef));
    }

    /**
     * Each definition is marked as sent and linked through a new sharing to the open transaction,
     * which is fetched once per definition.
     */
    private void doCreateSharingsPermissionDefinitions(List<ILPPermissionDefinition> permDefs) throws SQLException {

        for (ILPPermissionDefinition permissionDefinition : permDefs) {

            ILPSharingTransaction currentOpenTransaction = getCurrentOpenTransaction();
            permissionDefinition.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_SENT);

            ILPSharing sharing = ILPCourseManager.instance().createSharingWithId(null);
            sharing.setPermissionDefinition(permissionDefinition);
            sharing.setSharingTransaction(currentOpenTransaction);

            ILPPersistenceManager.instance().getSharingDao().update(sharing);
            ILPPersistenceManager.instance().getPermissionDefinitionDao().update(permissionDefinition);

            logger.info("Successfully added permissionDefinition: " + permissionDefinition + " to transaction: " + currentOpenTransaction);
        }
    }

    /**
     * Returns the matching permissionDefinition to allow user to toogle solutions from the issue and exercise group
     *
     * @param issueDef      - the issue, from which the selected exercise can be fetched
     * @param exerciseGroup - The exercise group
     * @return the matching permissionDefinition or null if none was found
     */
    private ILPPermissionDefinition determineMatchingPermissionDefinition(ILPIssueDef issueDef, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
        // Picks the selected or first exercise of the issue's group and searches from the exercise
        // level up.
        ILPExercise selectedExercise = ILPCourseManager.instance().fetchSelectedOrFirstExerciseFromIssue_exerciseGroup(issueDef, exerciseGroup);
        return determineMatchingPermissionDefinition(selectedExercise, true);
    }

    /**
     * Given a eProduct it traverse up the product tree until it reaches the course definition and finds a matching permissionDefiniton
     *
     * @param e_Product
     * @return null if no matching permissionDefinition could be found
     */
    private ILPPermissionDefinition determineMatchingPermissionDefinition(ILPEProduct e_Product) {
        // Course products search the course's product, course ID and mandant scopes. Issue
        // products first try the issue's product reference, then the same course search. Any other
        // product kind, or no match, logs a warning and returns null.
        if (e_Product.isCourseProduct()) {
            ILPCourseProduct course_product = e_Product.getCourseProduct();
            ILPCourseDef courseDef = course_product.getCourse();

            ILPPermissionDefinition retPermissionDefinitionBasedOnCourse = determineMatchingPermissionDefinition(courseDef);
            if (retPermissionDefinitionBasedOnCourse != null) {
                return retPermissionDefinitionBasedOnCourse;
            }
        }
        else if (e_Product.isIssueProduct()) {
            ILPIssueProduct issueProduct = e_Product.getIssueProduct();

            // check permission for value on issueDef and if no product has been found, on the courseDef
            List<ILPPermissionDefinition> permissionDefinitionsBasedOnIssue = determineMatchingPermissionDefinition(issueProduct.getIssue());
            ILPPermissionDefinition retPermissionDefinitionBasedOnIssue = checkPermissionDefinitionForValue(permissionDefinitionsBasedOnIssue);
            if (retPermissionDefinitionBasedOnIssue != null) {
                return retPermissionDefinitionBasedOnIssue;
            }

            ILPCourseDef courseDef = issueProduct.getIssue().getCourse();
            ILPPermissionDefinition retPermissionDefinitionBasedOnCourse = determineMatchingPermissionDefinition(courseDef);
            if (retPermissionDefinitionBasedOnCourse != null) {
                return retPermissionDefinitionBasedOnCourse;
            }
        }
        logger.warn("Could not find matching permissionDefinition to allow user to share permissionDefinitions for eProduct: " + e_Product);
        return null;
    }

    /**
     * Checks for some valid permission definition for a given exercise or the course definition, which is fetched through the exercise
     *
     * @param exercise      - the exercise on which the search is performed
     * @param searchOnLevel - should a matching permission definition on the exercise level be searched
     * @return if a matching permissionDefiniton is found, it is returned, otherwise null
     */
    public ILPPermissionDefinition determineMatchingPermissionDefinition(ILPExercise exercise, boolean searchOnLevel) {
        // With searchOnLevel, tries the exercise product's reference, then the issue product's
        // reference, each through checkPermissionDefinitionForValue. In every case it ends with
        // the course search. Example: no match on exercise or issue but a mandant-level match
        // returns the mandant definition. Without searchOnLevel only the course search runs.
        if (searchOnLevel) {

            String productRefernce = exercise.getExerciseDefinition().getExerciseProduct().getProductReference();

            // check permission for value on exercise

            List<ILPPermissionDefinition> permissionDefinitionsBasedOnExercise = ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(
                    "permission.sharing.send"
                    , ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE
                    , ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE
                    , productRefernce);
            ILPPermissionDefinition retPermissionDefinitionBasedOnExercise = checkPermissionDefinitionForValue(permissionDefinitionsBasedOnExercise);
            if (retPermissionDefinitionBasedOnExercise != null) {
                return retPermissionDefinitionBasedOnExercise;
            }

            // check permission for value on issueDef and if no product has been found, on the courseDef
            List<ILPPermissionDefinition> permissionDefinitionsBasedOnIssue = determineMatchingPermissionDefinition(exercise.getIssue());
            ILPPermissionDefinition retPermissionDefinitionBasedOnIssue = checkPermissionDefinitionForValue(permissionDefinitionsBasedOnIssue);
            if (retPermissionDefinitionBasedOnIssue != null) {
                return retPermissionDefinitionBasedOnIssue;
            }
        }

        ILPCourseDef courseDef = exercise.getIssue().getCourse();
        ILPPermissionDefinition permissionDefinitionsBasedOnCourse = determineMatchingPermissionDefinition(courseDef);
        if (permissionDefinitionsBasedOnCourse != null) {
            return permissionDefinitionsBasedOnCourse;
        }

        logger.warn("Could not find matching permissionDefinition to allow user to share permissionDefinitions: " + exercise);
        return null;
    }


    /**
     * Fetches the permission definitions for "permission.sharing.send" on the product of an issue
     *
     * @param issueDef defines the product key for "permission.sharing.send"
     * @return the permission definitions found for the issue's product reference
     */
    private List<ILPPermissionDefinition> determineMatchingPermissionDefinition(ILPIssueDef issueDef) {
        // Returns the unfiltered list for the issue product's reference; callers filter it with
        // checkPermissionDefinitionForValue.
        ILPIssueProduct issueProduct = issueDef.getIssueProduct();
        String productRefernce = issueProduct.getProductReference();

        return ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(
                "permission.sharing.send"
                , ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE
                , ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE
                , productRefernce);
    }

    /**
     * Up to three queries run, one per scope. A later query runs only when the earlier ones yield
     * no usable definition, so a product-level hit saves the other two.
     */
    private ILPPermissionDefinition determineMatchingPermissionDefinition(ILPCourseDef courseDef) {


        /**
         * searching for macthing permissions goes from specific to general and from top to bottom (product > courseID > mandant)
         * the first one that is found is returned
         */

        // check permission for value on course / scope product, then course Id and last mandant id
        ILPCourseProduct courseProduct = courseDef.getCourseProduct();


        String productRefernce = courseProduct.getCourseReference();
        ILPPermissionDefinition permissionDefinitionsBasedOnProduct = checkPermissionDefinitionForValue(ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(
                "permission.sharing.send"
                , ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE
                , ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE
                , productRefernce));

        if (permissionDefinitionsBasedOnProduct != null) {
            return permissionDefinitionsBasedOnProduct;
        }
        else {
            String courseId = courseDef.getCourseId();
            ILPPermissionDefinition permissionDefinitionBasedOnCourseId = checkPermissionDefinitionForValue(ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(
                    "permission.sharing.send"
                    , ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE
                    , ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_COURSEID
                    , courseId));

            if (permissionDefinitionBasedOnCourseId != null)
                return permissionDefinitionBasedOnCourseId;
            else {
                String mandantId = courseDef.getMandantId();
                ILPPermissionDefinition permissionDefinitionBasedOnMandantId = checkPermissionDefinitionForValue(ILPCourseManager.instance().fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(
                        "permission.sharing.send"
                        , ILPPermissionTypeDefinition.PermissionKind.PERMISSION_TYPE_APP_FEATURE
                        , ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_MANDANTID
                        , mandantId));

                if (permissionDefinitionBasedOnMandantId != null) {
                    return permissionDefinitionBasedOnMandantId;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first entry in list order that is non-null, has a true permission value and an
     * authorized license. Null or empty input, or no such entry, gives null.
     */
    private ILPPermissionDefinition checkPermissionDefinitionForValue(List<ILPPermissionDefinition> definitions) {
        if (definitions == null || definitions.isEmpty()) {
            return null;
        }

        for (ILPPermissionDefinition definition : definitions) {
            if (definition != null && definition.isPermissionValueTrue() && definition.hasLicenseAuthorized()) {
                return definition;
            }
        }
        return null;
    }


    //transaction -- open/ closed / update
    // ----------------

    public boolean hasOpenTransaction() {
        // True only when the last open transaction exists, holds at least one sharing and is
        // unsent. An empty unsent transaction counts as not open, which lets copyTransaction fill
        // it.
        ILPSharingTransaction firstTransaction = ILPCourseManager.instance().fetchtMyLastOpenSharingTransaction();
        return firstTransaction != null && firstTransaction.getSharings().size() > 0 && firstTransaction.getTransactionState() == ILPSharingTransaction.TransactionState.TRANSACTION_STATE_UNSENT;
    }

    /**
     * Returns the last open transaction. When none exists or the last one was sent, it creates one
     * with a timestamp ID, the current time, the unsent state and the current user as owner. A
     * failed insert is logged and the unsaved object is still returned. Repeated calls yield the
     * same stored transaction as long as fetchtMyLastOpenSharingTransaction keeps returning it
     * unsent.
     */
    public ILPSharingTransaction getCurrentOpenTransaction() {
        ILPSharingTransaction openTransaction = ILPCourseManager.instance().fetchtMyLastOpenSharingTransaction();
        ILPUser user = ILPBookRegistry.instance().getCurrentUser();

        if (openTransaction == null ||
                openTransaction.getTransactionState() == ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT) {
            logger.info("No open sharing transaction found, create a new one");
            openTransaction = new ILPSharingTransaction(ConverterUtil.formatCurrentTimestampAsFileBasename(), new DateTime());
            openTransaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_UNSENT);
            openTransaction.setOwner(user);

            try {
                ILPPersistenceManager.instance().getSharingTransactionDao().create(openTransaction);
            }
            catch (SQLException e) {
                logger.error("Could not create new sharing transaction: " + openTransaction, e);
            }
        }

        return openTransaction;
    }

    /**
     * Deletes every sharing of the last open transaction and clears its text and title, keeping
     * the transaction row itself. Any exception, including none being found, is logged and returns
     * false. Sharings deleted before a failure stay deleted.
     */
    public boolean resetCurrentOpenTransaction() {
        ILPSharingTransaction transaction = null;
        try {
            transaction = ILPCourseManager.instance().fetchtMyLastOpenSharingTransaction();

            for (ILPSharing sharing : transaction.getSharings()) {
                ILPPersistenceManager.instance().getSharingDao().delete(sharing);
            }

            transaction.setSharings(null);
            transaction.setText("");
            transaction.setTitle("");

            ILPPersistenceManager.instance().getSharingTransactionDao().update(transaction);
            return true;
        }
        catch (Exception e) {
            logger.warn("Could not clear current transaction: " + transaction, e);
        }
        return false;
    }

    /**
     * Tells whether any sharing of the model is already among the open transaction's sharings. The
     * open transaction is fetched once per sharing checked. The iterator is closed in finally, so
     * its database cursor is released even on an early return or exception.
     */
    private boolean isTransactionInCurrentTransaction(SharingModel model) {
        CloseableIterator<ILPSharing> sharingIterator = model.getSharings().closeableIterator();

        try {
            while (sharingIterator.hasNext()) {
                ILPSharing sharing = sharingIterator.next();
                if (getCurrentOpenTransaction().getSharings().contains(sharing))
                    return true;
            }
        }
        finally {
            sharingIterator.closeQuietly();
        }
        return false;
    }

    /**
     * Stores the given state on the open transaction; a failed update is only logged.
     */
    public void closeCurrentOpenTransactionWithState(ILPSharingTransaction.TransactionState transactionState) {
        ILPSharingTransaction openTransaction = getCurrentOpenTransaction();
        openTransaction.setTransactionState(transactionState);
        try {
            ILPPersistenceManager.instance().getSharingTransactionDao().update(openTransaction);
        }
        catch (SQLException e) {
            logger.error("Could not update transaction: " + openTransaction + " with transaction state: " + transactionState, e);
        }
    }


    //transaction -- export transaction to cloud
    //----------------

    /**
     * Export all topics, notes, answers and related media of the transaction to the local "outbox"
     *
     * @param transactionToExport
     * @return S3SharingsInfoStruct, that contains metadata about the all sharing elements of the transaction
     */
    public ILPGresObjectTranslator.S3SharingsInfoStruct exportTransaction(ILPSharingTransaction transactionToExport) {

        // Sorts the transaction's sharings into topics, answers, notes, scenarios and permission
        // definitions, and collects the links of topics, answers and notes as media.
        // ILPSharingFileWriter writes each non-empty category for every group. The returned struct
        // flags which categories exist and carries the media list; the result is null when any
        // write failed for any group.
        List<ILPTopic> topicsList = new ArrayList<>();
        List<ILPNote> notesList = new ArrayList<>();
        List<ILPAnswer> answersList = new ArrayList<>();
        List<ILPLink> mediaLinks = new ArrayList<>();
        List<ILPScenarioSpecification> scenarioSpecificationList = new ArrayList<>();
        List<ILPPermissionDefinition> permissionDefinitionsList = new ArrayList<>();

        //collect all sharingElements and their related media from the transactionToExport
        for (ILPSharing sharing : transactionToExport.getSharings()) {

            if (sharing.getTopic() != null) {
                topicsList.add(sharing.getTopic());

                ForeignCollection<ILPLink> topicLinks = sharing.getTopic().getLinks();
                if (topicLinks != null && !topicLinks.isEmpty()) {
                    for (ILPLink link : topicLinks) {
                        mediaLinks.add(link);
                    }
                }
            } else if (sharing.getAnswer() != null) {
                answersList.add(sharing.getAnswer());

                ForeignCollection<ILPLink> answerLinks = sharing.getAnswer().getLinks();
                if (answerLinks != null && !answerLinks.isEmpty()) {
                    for (ILPLink link : answerLinks) {
                        mediaLinks.add(link);
                    }
                }

            } else if (sharing.getNote() != null) {
                notesList.add(sharing.getNote());

                ForeignCollection<ILPLink> noteLinks = sharing.getNote().getLinks();
                if (noteLinks != null && !noteLinks.isEmpty()) {
                    for (ILPLink link : noteLinks) {
                        mediaLinks.add(link);
                    }
                }

            } else if (sharing.getScenarioSpecification() != null) {
                scenarioSpecificationList.add(sharing.getScenarioSpecification());
            } else if (sharing.getPermissionDefinition() != null) {
                permissionDefinitionsList.add(sharing.getPermissionDefinition());
            } else {
                logger.warn("Could not export sharing " + sharing);
            }
        }

        boolean successfulExports = true;
        // Built before writing, from the category lists, so it describes the content rather than
        // the write results.
        S3SharingsInfoStruct s3SharingsInfoStruct = new S3SharingsInfoStruct(!topicsList.isEmpty(), !notesList.isEmpty(), !answersList.isEmpty(), mediaLinks, !scenarioSpecificationList.isEmpty(), !permissionDefinitionsList.isEmpty());
        // &= on booleans always evaluates the right side, so all writers still run for all groups
        // after a failure. For example, a failed note export for group A still lets the media
        // export and group B's exports run, but the result is null.
        for (ILPGroup group : transactionToExport.getGroups()) {
            if (!topicsList.isEmpty())
                successfulExports &= ILPSharingFileWriter.exportSharedTopics_forGroup_inTransaction(topicsList, group, transactionToExport);
            if (!answersList.isEmpty())
                successfulExports &= ILPSharingFileWriter.exportSharedAnswers_forGroup_inTransaction(answersList, group, transactionToExport);
            if (!notesList.isEmpty())
                successfulExports &= ILPSharingFileWriter.exportSharedNotes_forGroup_inTransaction(notesList, group, transactionToExport);
            if (!mediaLinks.isEmpty())
                successfulExports &= ILPSharingFileWriter.exportSharedMediaFromLinks_forGroup_inTransaction(mediaLinks, group, transactionToExport);
            if (!scenarioSpecificationList.isEmpty())
                successfulExports &= ILPSharingFileWriter.exportSharedScenarioSpecifications_forGroup_inTransaction(scenarioSpecificationList, group, transactionToExport);
            if (!permissionDefinitionsList.isEmpty())
                successfulExports &= ILPSharingFileWriter.exportSharedPermissionDefinitions_forGroup_inTransaction(permissionDefinitionsList, group, transactionToExport);
        }

        if (successfulExports) {
            logger.info("Exported " + topicsList.size() + " user topics, " + notesList.size() + " notes, " + answersList.size() + " answers and " + mediaLinks.size() + " media files for transaction " + transactionToExport);
            return s3SharingsInfoStruct;
        } else {
            logger.error("Could not export sharings");
        }

        return null;
    }

    /**
     * Builds the same category flags and media list as exportTransaction without writing any
     * files. It then sets the group and the remote directory derived from the group admin's cloud
     * ID, the group ID and the transaction ID. migrateGroups uses it to fill the per-transaction
     * map sent to the server.
     */
    private S3SharingsInfoStruct sharingInfoStructForTransaction_ofGroup(ILPSharingTransaction transactionToExport, ILPGroup group) {
        List<ILPLink> mediaLinks = new ArrayList<>();
        boolean scenariosWereUpdated = false;
        boolean topicsWereUpdated = false;
        boolean answersWereUpdated = false;
        boolean notesWereUpdated = false;
        boolean permissionsWereUpdated = false;

        //collect all sharingElements and their related media from the transactionToExport
        for (ILPSharing sharing : transactionToExport.getSharings()) {

            if (sharing.getTopic() != null) {
                topicsWereUpdated = true;

                ForeignCollection<ILPLink> topicLinks = sharing.getTopic().getLinks();
                if (topicLinks != null && !topicLinks.isEmpty()) {
                    for (ILPLink link : topicLinks) {
                        mediaLinks.add(link);
                    }
                }
            } else if (sharing.getAnswer() != null) {
                answersWereUpdated = true;

                ForeignCollection<ILPLink> answerLinks = sharing.getAnswer().getLinks();
                if (answerLinks != null && !answerLinks.isEmpty()) {
                    for (ILPLink link : answerLinks) {
                        mediaLinks.add(link);
                    }
                }

            } else if (sharing.getNote() != null) {
                notesWereUpdated = true;

                ForeignCollection<ILPLink> noteLinks = sharing.getNote().getLinks();
                if (noteLinks != null && !noteLinks.isEmpty()) {
                    for (ILPLink link : noteLinks) {
                        mediaLinks.add(link);
                    }
                }

            } else if (sharing.getScenarioSpecification() != null) {
                scenariosWereUpdated = true;
            } else if (sharing.getPermissionDefinition() != null) {
                permissionsWereUpdated = true;
            } else {
                logger.warn("Could not export sharing " + sharing);
            }
        }

        S3SharingsInfoStruct s3SharingsInfoStruct = new S3SharingsInfoStruct(
                topicsWereUpdated,
                notesWereUpdated,
                answersWereUpdated,
                mediaLinks,
                scenariosWereUpdated,
                permissionsWereUpdated);

        //remote location of the transaction for the group admin and group
        String transactionDirectoryForAdminId_groupId_transactionId =
                ILPSharingRemotePathHelper.getTransactionDirectoryForAdminId_groupId_transactionId(
                        group.getAdmin().getCloudID(),
                        group.getGroupID(),
                        transactionToExport.getTransactionID());

        s3SharingsInfoStruct.setGroup(group);
        s3SharingsInfoStruct.setRemotePath(transactionDirectoryForAdminId_groupId_transactionId);

        return s3SharingsInfoStruct;
    }
}
