/*
 * Connects the local book model to the GReS REST service for users, groups and sharing
 * transactions. initializeDefaultClient builds the HTTP client and the generated API stub, and
 * every public call goes through that stub. Each public call makes a correlation id, sends one
 * request, and turns an ApiException or a rejected global result state into a failure result.
 * Otherwise it translates the response. Group responses pass through groupForResponseDetail and
 * transaction responses through transactionForResponseDetail. Both store the entity and its links
 * inside a database transaction, then hand course or sharing info to an optional callback.
 * Exceptions are caught, logged and reported as failure results rather than thrown to callers.
 */
package ch.miretec.ilp.book.ia.gres;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.SystemHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.gres.ApiClient;
import ch.miretec.ilp.book.gres.ApiException;
import ch.miretec.ilp.book.gres.api.GresClient1Api;
import ch.miretec.ilp.book.gres.auth.ApiKeyAuth;
import ch.miretec.ilp.book.gres.model.CourseDTO1;
import ch.miretec.ilp.book.gres.model.FullGroupInfoDTO1;
import ch.miretec.ilp.book.gres.model.GroupDTO1;
import ch.miretec.ilp.book.gres.model.GroupsAcceptMembershipsRequest1;
import ch.miretec.ilp.book.gres.model.GroupsCreateNewRequest1;
import ch.miretec.ilp.book.gres.model.GroupsDeleteRequest1;
import ch.miretec.ilp.book.gres.model.GroupsGetUpdatedRequest1;
import ch.miretec.ilp.book.gres.model.GroupsInspectRequest1;
import ch.miretec.ilp.book.gres.model.GroupsJoinRequest1;
import ch.miretec.ilp.book.gres.model.GroupsResponseDetail1;
import ch.miretec.ilp.book.gres.model.GroupsResponseMany1;
import ch.miretec.ilp.book.gres.model.GroupsResponseOne1;
import ch.miretec.ilp.book.gres.model.GroupsRevokeMembershipsRequest1;
import ch.miretec.ilp.book.gres.model.MembershipDTO1;
import ch.miretec.ilp.book.gres.model.ServiceMigrateGroupsRequest1;
import ch.miretec.ilp.book.gres.model.ServiceResponseMany1;
import ch.miretec.ilp.book.gres.model.SharingDTO1;
import ch.miretec.ilp.book.gres.model.TransactionCreateDTO1;
import ch.miretec.ilp.book.gres.model.TransactionDTO1;
import ch.miretec.ilp.book.gres.model.TransactionSharingsCompoundDTO1;
import ch.miretec.ilp.book.gres.model.TransactionsCreateNewRequest1;
import ch.miretec.ilp.book.gres.model.TransactionsGetAfterIndexRequest1;
import ch.miretec.ilp.book.gres.model.TransactionsResponseDetail1;
import ch.miretec.ilp.book.gres.model.TransactionsResponseMany1;
import ch.miretec.ilp.book.gres.model.TransactionsSharingInfoDTO1;
import ch.miretec.ilp.book.gres.model.UserDTO1;
import ch.miretec.ilp.book.gres.model.UsersResponseOne1;
import ch.miretec.ilp.book.gres.model.UsersUpdateRequest1;
import ch.miretec.ilp.book.ia.IAAbstractClient;
import ch.miretec.ilp.book.ia.IACommunicationHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class ILPGresClient extends IAAbstractClient {

    private static ILogger logger = ILPLogManager.getLogger(ILPGresClient.class);

    /**
     * Receives a group after it and its memberships have been written, together with the courses
     * the server lists for it. groupForResponseDetail calls it inside the database transaction, so
     * an exception thrown here rolls that write back.
     */
    public interface CourseIntegrationCallback {

        void handle(ILPGroup group, List<CourseDTO1> requiredCourses);

    }

    /**
     * Receives a stored transaction and the sharing struct built from its sharing DTOs.
     * transactionForResponseDetail calls it only after the transaction's database write has
     * committed.
     */
    public interface ImportTransactionCallback {

        void handle(
            ILPSharingTransaction transaction,
            ILPGresObjectTranslator.S3SharingsInfoStruct
                gresSharings);
    }

    /**
     * Assigned only in initializeDefaultClient; holds the base path, timeout, default headers and
     * API key that every request uses.
     */
    private ApiClient apiClient;

    /**
     * Generated API stub bound to apiClient; every public method sends its request through it, so
     * those methods need initializeDefaultClient to have run first.
     */
    private GresClient1Api gresClient;

    /**
     * Order matters: the base path, timeout, headers and API key are set on apiClient before the
     * stub is bound to it, so all of them reach every request. The id token is read at this point
     * and stored as the API key.
     */
    @Override
    protected void initializeDefaultClient() {
        apiClient = new ApiClient();
        apiClient.setBasePath(ILPBaseRegistry.instance().getGresServerUrl());
        apiClient.setReadTimeout(DEFAULT_READ_TIMEOUT);
        apiClient.addDefaultHeader("X-App-Version", SystemHelper.programVersion());
        apiClient.addDefaultHeader("X-App-Agent", SystemHelper.userAgent());

        // The cast expects the client to have an authentication registered under this name as an
        // ApiKeyAuth; any other type throws ClassCastException, and a missing entry makes
        // setApiKey throw NullPointerException.
        ApiKeyAuth auth = (ApiKeyAuth) apiClient.getAuthentication("AuthorizationHeader");
        auth.setApiKey(getIdToken());

        gresClient = new GresClient1Api();
        gresClient.setApiClient(apiClient);
        // The proxy is installed on the same HTTP client the stub uses, so it applies to all GReS
        // calls.
        initializeProxy(apiClient.getHttpClient());
    }

    /**
     * Returns true only when the request went through and the global result state is OK. An
     * ApiException, a rejected state, or any other exception (for example a null response detail)
     * gives false after logging.
     */
    public boolean updateUser(ILPUser ilpUser) {
        try {
            UserDTO1 user = ILPGresObjectTranslator.userDTO(ilpUser);
            UsersUpdateRequest1 request = new UsersUpdateRequest1();
            request.setUserDto(user);
            String correlationId = generateCorrelationId();
            UsersResponseOne1 response = null;
            try {
                response = gresClient.usersUpdate(correlationId, "", "", request);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured. CorrelationId: " + correlationId, ex);
                return false;
            }
            // A null global response would throw here and end up in the outer catch, which returns
            // false.
            if (!IACommunicationHelper.isGlobalOk(response.getGlobalResponse().getResultState())) {
                return false;
            }
            // The log shows the user values the server sent back, not the values that were sent.
            UserDTO1 resultUser = response.getUsersResponseDetail().getUserDto();
            logger.info(String.format("Succefully updated user on gres. Subject: %s, Firstname: %s, Lastname: %s, Email: %s",
                    resultUser.getSubject(), resultUser.getFirstname(), resultUser.getLastname(), resultUser.getEmail()));
            return true;
        } catch (Exception e) {
            logger.error("Error occured while updating user in GReS", e);
            return false;
        }
    }

    /**
     * Sends one FullGroupInfoDTO1 per input group, carrying its granted courses, its memberships
     * and its transactions with their sharings. The sharings map is keyed first by group id and
     * then by transaction id. A group with no entry makes get return null and the loop throw,
     * which fails the whole migration. On success only the input groups whose ids the server
     * echoed back are returned.
     */
    public ILPGresGroupsResult migrateGroups(
        List<ILPGroup> groups,
        Map<String, Map<String, ILPGresObjectTranslator.S3SharingsInfoStruct>> sharings) {
        try {
            ServiceMigrateGroupsRequest1 req = new ServiceMigrateGroupsRequest1();
            List<FullGroupInfoDTO1> groupInfos = new ArrayList<>();
            for (ILPGroup group : groups) {

                FullGroupInfoDTO1 dto = new FullGroupInfoDTO1();
                dto.setGroupDto(ILPGresObjectTranslator.groupInMigrationAsDTO(group));
                List<CourseDTO1> courseDtOs = new ArrayList<>();
                // A null granted-course list is sent as an empty list, not as null.
                if (group.getGrantedCourses() != null) {
                    for (ILPCourseDef courseDef : group.getGrantedCourses()) {
                        courseDtOs.add(ILPGresObjectTranslator.courseDTO(courseDef));
                    }
                }
                dto.setRequiredCourses(courseDtOs);
                // Joining users are appended to the member list, so pending joiners are sent as
                // memberships too; the translator gives each one its status for this group.
                List<ILPUser> grpMembers = group.getMembers();
                grpMembers.addAll(group.getJoiningUsers());
                List<MembershipDTO1> membershipDtOs = new ArrayList<>();
                for (ILPUser usr : grpMembers) {
                    membershipDtOs.add(ILPGresObjectTranslator.membershipDTO(
                        group,
                        usr));
                }

                dto.setMemberships(membershipDtOs);

                List<TransactionSharingsCompoundDTO1> transactions = new ArrayList<>();
                // Each key is a transaction id looked up locally; an id with no local transaction
                // gives null, and the next call throws, failing the migration.
                for (Map.Entry<String, ILPGresObjectTranslator.S3SharingsInfoStruct> entry : sharings.get(group.getGroupID()).entrySet()) {
                    TransactionSharingsCompoundDTO1 cDto = new TransactionSharingsCompoundDTO1();
                    ILPSharingTransaction transaction =
                        ILPCourseManager.instance().fetchTransactionWithId(entry.getKey());

                    TransactionDTO1 transactionDto = new TransactionDTO1();
                    transactionDto.setTransactionId(transaction.getTransactionID());
                    transactionDto.setTitle(transaction.getTitle());
                    transactionDto.setText(transaction.getText() != null ? transaction.getText() : "");
                    // Migrated transactions are sent with index 0 and with the group admin as
                    // creator, whoever created them locally.
                    transactionDto.setTransactionIndex(0);
                    // ISODateTimeFormat.dateTime prints the full ISO 8601 form with milliseconds
                    // and zone offset; the same format is used for every timestamp this client
                    // sends.
                    transactionDto.setCreatedAt(ISODateTimeFormat.dateTime().print(transaction.getCreationDate()));
                    transactionDto.setCreatorSubject(group.getAdmin().getSubject());

                    cDto.setTransactionDto(transactionDto);

                    // S3 -> GReS
                    List<SharingDTO1> gresSharings = ILPGresObjectTranslator.sharingDTOs(entry.getValue());
                    cDto.setTransactionSharingInfoDto(new TransactionsSharingInfoDTO1().sharings(
                        gresSharings));
                    transactions.add(cDto);
                }

                dto.setTransactionInfos(transactions);
                groupInfos.add(dto);
            }

            req.setFullGroupInfos(groupInfos);
            String correlationId = generateCorrelationId();
            ServiceResponseMany1 response = null;
            try {
                response = gresClient.serviceMigrateGroups(correlationId, "", "", req);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured. CorrelationId: " + correlationId, ex);
                return ILPGresGroupsResult.failure(ex.toString());
            }
            if (!IACommunicationHelper.isGlobalOk(response.getGlobalResponse().getResultState())) {
                return ILPGresGroupsResult.failure(response.getGlobalResponse().getResultMessage());
            }
            // The result attributes of each detail response are collected and nulls dropped.
            // Matching uses equals against the group id, so only attributes equal to an id count.
            // Example: input groups A, B, C with attributes "A", null, "C" give a success result
            // with A and C.
            List<?> groupIds =
                response.getDetailResponses().stream().map(r -> r.getResultAttributes())
                    .filter(o -> Objects.nonNull(o)).collect(
                        Collectors.toList());
            return ILPGresGroupsResult.success(
                groups.stream().filter(
                    group -> groupIds.contains(
                        group.getGroupID())).collect(
                    Collectors.toList()));
        } catch (Exception e) {
            ILPGresClient.logger.error("Could not migrate groups", e);
            return ILPGresGroupsResult.failure(e.toString());
        }
    }

    /**
     * Looking up an invite code also stores the returned group and its memberships locally and may
     * run the course callback. Inspecting therefore has the same local side effects as joining.
     */
    public ILPGresGroupsResult inspectGroup(String inviteCode, CourseIntegrationCallback callback) {
        try {
            GroupsInspectRequest1 req = new GroupsInspectRequest1();
            req.setInviteCode(inviteCode);
            String correlationId = generateCorrelationId();
            GroupsResponseOne1 response = null;
            try {
                response = gresClient.groupsInspect(correlationId, "", "", req);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured. CorrelationId: " + correlationId, ex);
                return ILPGresGroupsResult.failure(ex.toString());
            }
            if (!IACommunicationHelper.isGlobalOk(response.getGlobalResponse().getResultState())) {
                return ILPGresGroupsResult.failure(response.getGlobalResponse().getResultMessage());
            }

            ILPGroup group = groupForResponseDetail(response.getGroupsResponseDetail(), callback);
            // Copying into an ArrayList gives the caller a resizable one-element list instead of
            // the fixed-size view from Arrays.asList.
            return ILPGresGroupsResult.success(new ArrayList<>(Arrays.asList(group)));
        } catch (Exception ex) {
            ILPGresClient.logger.error("Could not inspect group on gres with invite code: " +
                    inviteCode, ex);
            return ILPGresGroupsResult.failure(ex.toString());
        }
    }

    /**
     * Courses are translated in the given order. A null lecturesToPresent throws at size() and is
     * reported as a failure. The created group is stored locally through groupForResponseDetail
     * like any other group response.
     */
    public ILPGresGroupsResult createGroup(
        String groupName,
        List<ILPCourseDef> lecturesToPresent,
        CourseIntegrationCallback callback) {
        try {
            GroupsCreateNewRequest1 req = new GroupsCreateNewRequest1();
            req.setName(groupName);
            List<CourseDTO1> requiredCourses = new ArrayList<>(lecturesToPresent.size());
            for (ILPCourseDef cDef : lecturesToPresent) {
                requiredCourses.add(ILPGresObjectTranslator.courseDTO(cDef));
            }

            req.setRequiredCourses(requiredCourses);

            String correlationId = generateCorrelationId();
            GroupsResponseOne1 response = null;
            try {
                response = gresClient.groupsCreateNew(correlationId, "", "", req);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured. CorrelationId: " + correlationId, ex);
                return ILPGresGroupsResult.failure(ex.toString());
            }
            if (!IACommunicationHelper.isGlobalOk(response.getGlobalResponse().getResultState())) {
                return ILPGresGroupsResult.failure(response.getGlobalResponse().getResultMessage());
            }

            ILPGroup group = groupForResponseDetail(response.getGroupsResponseDetail(), callback);
            return ILPGresGroupsResult.success(new ArrayList<>(Arrays.asList(group)));
        } catch (Exception ex) {
            ILPGresClient.logger.error("Could not create group on gres.", ex);
            return ILPGresGroupsResult.failure(ex.toString());
        }
    }

    /**
     * Each returned detail goes through groupForResponseDetail without a callback. The groups in
     * the response are therefore created or updated locally from their DTOs, not removed, and any
     * course info they carry only produces a warning. A null detail list gives an empty success.
     */
    public ILPGresGroupsResult deleteGroups(List<String> groupIds) {
        try {
            GroupsDeleteRequest1 req = new GroupsDeleteRequest1();
            req.setGroupIds(groupIds);

            String correlationId = generateCorrelationId();
            GroupsResponseMany1 response = null;
            try {
                response = gresClient.groupsDelete(correlationId, "", "", req);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured. CorrelationId: " + correlationId, ex);
                return ILPGresGroupsResult.failure(ex.toString());
            }
            if (!IACommunicationHelper.isGlobalOk(response.getGlobalResponse().getResultState())) {
                return ILPGresGroupsResult.failure(response.getGlobalResponse().getResultMessage());
            }

            List<ILPGroup> groups = new ArrayList<>();
            if (response.getGroupsResponseDetails() != null) {
                for (GroupsResponseDetail1 detail : response.getGroupsResponseDetails()) {
                    groups.add(groupForResponseDetail(detail));
                }
            }

            return ILPGresGroupsResult.success(groups);
        } catch (Exception ex) {
            ILPGresClient.logger.error("Could not delete groups on gres.", ex);
            return ILPGresGroupsResult.failure(ex.toString());
        }
    }

    /**
     * Only the group's invite code is sent. The group in the result is the one read or built from
     * the server response, which for a known id is the locally fetched object, not necessarily the
     * argument.
     */
    public ILPGresGroupsResult joinGroup(ILPGroup group, CourseIntegrationCallback callback) {
        try {
            GroupsJoinRequest1 req = new GroupsJoinRequest1();
            req.setInviteCode(group.getInviteCode());

            String correlationId = generateCorrelationId();
            GroupsResponseOne1 response = null;
            try {
                response = gresClient.groupsJoin(correlationId, "", "", req);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured. CorrelationId: " + correlationId, ex);
                return ILPGresGroupsResult.failure(ex.toString());
            }
            if (!IACommunicationHelper.isGlobalOk(response.getGlobalResponse().getResultState())) {
                return ILPGresGroupsResult.failure(response.getGlobalResponse().getResultMessage());
            }

            ILPGroup group2 = groupForResponseDetail(response.getGroupsResponseDetail(), callback);
            return ILPGresGroupsResult.success(new ArrayList<>(Arrays.asList(group2)));
        } catch (Exception ex) {
            ILPGresClient.logger.error("Could not join group on gres.", ex);
            return ILPGresGroupsResult.failure(ex.toString());
        }
    }

    /**
     * The user hashes are sent as the subjects whose memberships are accepted. Both error and
     * warning states are failures here. A state that is neither passes, and the returned group is
     * stored without a course callback.
     */
    public ILPGresGroupsResult acceptUsers_toGroup(List<String> userHashes, String groupId) {
        try {
            GroupsAcceptMembershipsRequest1 req = new GroupsAcceptMembershipsRequest1();
            req.setGroupId(groupId);
            req.setSubjects(userHashes);
            String correlationId = generateCorrelationId();
            GroupsResponseOne1 resp = null;
            try {
                resp = gresClient.groupsAcceptMemberships(correlationId, "", "", req);
            } catch (ApiException e) {
                logger.error("GReS ApiException occured", e);
                return ILPGresGroupsResult.failure(e.toString());
            }

            String resultState = resp.getGlobalResponse().getResultState();
            if (IACommunicationHelper.isGlobalError(resultState)) {
                return ILPGresGroupsResult.failure(resp.getGlobalResponse().getResultMessage());
            } else if (IACommunicationHelper.isGlobalWarning(resultState)) {
                return ILPGresGroupsResult.failure(resp.getGlobalResponse().getResultMessage());
            }

            GroupsResponseDetail1 groupsResponseDetail = resp.getGroupsResponseDetail();
            ILPGroup group = groupForResponseDetail(groupsResponseDetail);
            return ILPGresGroupsResult.success(new ArrayList<>(Arrays.asList(group)));
        } catch (Exception ex) {
            ILPGresClient.logger.error(
                "Could not accept users join request to group with id:" + groupId,
                ex);
            return ILPGresGroupsResult.failure(ex.toString());
        }
    }

    /**
     * Mirrors acceptUsers_toGroup but revokes the subjects' memberships. The group the server
     * returns afterwards is written back locally with its remaining membership data.
     */
    public ILPGresGroupsResult rejectUsers_toGroup(List<String> userHashes, String groupId) {
        try {
            GroupsRevokeMembershipsRequest1 req = new GroupsRevokeMembershipsRequest1();
            req.setGroupId(groupId);
            req.setSubjects(userHashes);
            String correlationId = generateCorrelationId();
            GroupsResponseOne1 resp = null;
            try {
                resp = gresClient.groupsRevokeMemberships(correlationId, "", "", req);
            } catch (ApiException e) {
                logger.error("GReS ApiException occured", e);
                return ILPGresGroupsResult.failure(e.toString());
            }

            String resultState = resp.getGlobalResponse().getResultState();
            if (IACommunicationHelper.isGlobalError(resultState)) {
                return ILPGresGroupsResult.failure(resp.getGlobalResponse().getResultMessage());
            } else if (IACommunicationHelper.isGlobalWarning(resultState)) {
                return ILPGresGroupsResult.failure(resp.getGlobalResponse().getResultMessage());
            }

            ILPGroup group = groupForResponseDetail(resp.getGroupsResponseDetail());
            return ILPGresGroupsResult.success(new ArrayList<>(Arrays.asList(group)));
        } catch (Exception ex) {
            ILPGresClient.logger.error(
                "Could not accept users join request to group with id:" + groupId,
                ex);
            return ILPGresGroupsResult.failure(ex.toString());
        }
    }

    /**
     * Asks for groups changed since the given time and stores each one with the callback. One
     * failing detail aborts the loop and the call returns a failure, even though groups already
     * processed have been committed locally.
     */
    public ILPGresGroupsResult updatedGroups(DateTime lastLokalSynch, CourseIntegrationCallback callback) {
        try {
            GroupsGetUpdatedRequest1 req = new GroupsGetUpdatedRequest1();
            req.setLastSynch(ISODateTimeFormat.dateTime().print(lastLokalSynch));
            String correlationId = generateCorrelationId();
            GroupsResponseMany1 response = null;
            try {
                response = gresClient.groupsGetUpdated(correlationId, "", "", req);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured", ex);
                return ILPGresGroupsResult.failure(ex.toString());
            }

            if (!IACommunicationHelper.isGlobalOk(response.getGlobalResponse().getResultState())) {
                return ILPGresGroupsResult.failure(response.getGlobalResponse().getResultMessage());
            }

            List<ILPGroup> groups = new ArrayList<>();
            if (response.getGroupsResponseDetails() != null) {
                for (GroupsResponseDetail1 detail : response.getGroupsResponseDetails()) {
                    groups.add(groupForResponseDetail(detail, callback));
                }
            }

            return ILPGresGroupsResult.success(groups);
        } catch (Exception ex) {
            ILPGresClient.logger.error("Could not get updated groups on gres.", ex);
            return ILPGresGroupsResult.failure(ex.toString());
        }
    }

    /**
     * Overload with no course handler; when a detail carries course info, only a warning is logged
     * and the courses are ignored.
     */
    private ILPGroup groupForResponseDetail(GroupsResponseDetail1 responseDetail) throws Exception {
        return groupForResponseDetail(responseDetail, null);
    }

    /**
     * The group is looked up by id and then either built from the DTO or updated in memory before
     * any database work. The group row, each member's user row and each group-user link are then
     * written in a single ORMLite transaction. Any exception inside it, including a rethrown
     * PersistenceException or one from the callback, rolls all of these writes back and propagates
     * to the caller's catch. The in-memory changes from the translator are not reverted.
     */
    private ILPGroup groupForResponseDetail(
        GroupsResponseDetail1 responseDetail,
        CourseIntegrationCallback callback) throws Exception {
        GroupDTO1 groupDto = responseDetail.getGroupDto();
        ILPGroup group = ILPCourseManager.instance().fetchGroupById(groupDto.getGroupId());

        // Decided before the transaction so the anonymous Callable can read it; it picks update
        // versus create for the group row.
        boolean update = group != null;
        if (!update) {
            group = ILPGresObjectTranslator.createGroup(groupDto);
        } else {
            ILPGresObjectTranslator.updateGroup_withDTO(group, groupDto);
        }

        // The anonymous class can only capture an effectively final local, and group is reassigned
        // above, hence this copy.
        final ILPGroup transactionGroup = group;
        TransactionManager.callInTransaction(
            ILPPersistenceManager.instance().getConnectionSource(),
            new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (update) {
                        ILPPersistenceManager.instance().getGroupDao().update(transactionGroup);
                    } else {
                        logger.info(
                            "Importing group with id: " +
                                    transactionGroup.getGroupID());
                        ILPPersistenceManager.instance().getGroupDao().create(transactionGroup);
                    }

                    // The current user's own name and email are never overwritten from server
                    // data. A null current user would throw on getSubject and roll back the
                    // transaction. A null member-info DTO also throws and rolls back.
                    ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
                    for (MembershipDTO1 memberDto : responseDetail.getGroupMemberInfoDto().getMembers()) {
                        try {
                            UserDTO1 userDto = memberDto.getUserDto();
                            String subject = userDto.getSubject();
                            ILPUser user =
                                ILPCourseManager.instance().fetchUserBySubject(subject);
                            // A subject with no local user gets a new user created from the
                            // subject alone; for other users the names and email are filled in
                            // just below.
                            if (user == null) {
                                user = ILPCourseManager.instance().createUserWithSubject(subject);
                            }
                            if (!subject.equals(currentUser.getSubject())) {
                                user.setFirstname(userDto.getFirstname());
                                user.setLastname(userDto.getLastname());
                                user.setEmail(userDto.getEmail());
                                ILPPersistenceManager.instance().getUserDao().update(user);
                            }

                            ILPGroup_User instance =
                                ILPCourseManager.instance().fetchGroupUserByGroupAndUser(
                                    transactionGroup,
                                    user);
                            ILPGroup_User.MembershipStatus mbrIsPresent =
                                ILPGresObjectTranslator.memberStatusForMembershipDTO(memberDto);
                            ILPGroup_User.MembershipRole mbrIsAdmin =
                                ILPGresObjectTranslator.memberRoleForMembershipDTO(memberDto);
                            // A missing link is created first and then updated, so both new and
                            // existing links end up with the status and role from this DTO.
                            if (instance == null) {
                                instance = new ILPGroup_User(transactionGroup, user);
                                ILPPersistenceManager.instance().getGroupUserDao().create(instance);
                            }

                            instance.setStatus(mbrIsPresent);
                            instance.setRole(mbrIsAdmin);

                            ILPPersistenceManager.instance().getGroupUserDao().update(instance);
                        } catch (PersistenceException ex) {
                            logger.error(
                                "Could not add user to group with id: " +
                                    transactionGroup.getGroupID(),
                                ex);
                            throw ex;
                        }
                    }

                    // Course info is passed on only when the response carries it and a callback
                    // was given; course info without a callback only produces a warning.
                    boolean presentLectures = false;
                    if (responseDetail.getGroupCourseInfoDto() != null) {
                        if (callback == null) {
                            logger.warn("No course info handler found for group: " + transactionGroup);
                        } else {
                            presentLectures = true;
                        }
                    }

                    // The group is written a second time after the memberships, whether it was
                    // created or updated above.
                    ILPPersistenceManager.instance().getGroupDao().update(transactionGroup);

                    // The callback runs inside the transaction, after all writes, so whatever it
                    // stores commits or rolls back together with the group.
                    if (presentLectures) {
                        callback.handle(transactionGroup, responseDetail.getGroupCourseInfoDto().getRequiredCourses());
                    }

                    return null;
                }
            });

        return group;
    }

    /**
     * Sends one create DTO per group in gresSharings. Each DTO carries that group's sharings but
     * the same title, text, creation time and transaction id. Only an error state fails the call;
     * warnings go on to process the returned details. Details whose group is unknown locally are
     * skipped. The result carries the highest transaction index seen, or 0 when none.
     */
    public ILPGresTransactionsResult addTransaction(
        ILPSharingTransaction transaction,
        List<ILPGresObjectTranslator.S3SharingsInfoStruct> gresSharings) {
        try {
            TransactionsCreateNewRequest1 req = new TransactionsCreateNewRequest1();
            // One create DTO per group in gresSharings
            for (ILPGresObjectTranslator.S3SharingsInfoStruct struct : gresSharings) {
                TransactionCreateDTO1 dto = new TransactionCreateDTO1();
                dto.setGroupId(struct.getGroup().getGroupID());
                dto.setSharings(ILPGresObjectTranslator.sharingDTOs(struct));
                dto.setTitle(transaction.getTitle());
                dto.setText(transaction.getText());
                dto.setCreatedAt(ISODateTimeFormat.dateTime().print(transaction.getCreationDate()));
                dto.setTransactionId(transaction.getTransactionID());

                req.addTransactionCreateDtosItem(dto);
            }

            String correlationId = generateCorrelationId();
            TransactionsResponseMany1 response = null;
            try {
                response = gresClient.transactionsCreateNew(correlationId, "", "", req);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured, correlationId: " + correlationId, ex);
                return ILPGresTransactionsResult.failure(ex.toString());
            }

            if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
                return ILPGresTransactionsResult.failure(response.getGlobalResponse().getResultMessage());
            }

            List<ILPSharingTransaction> ilpTransactions = new ArrayList<>();
            // Tracks the largest returned index. Example: details with indices 5, 7 and 6 leave 7.
            // A null index would fail unboxing at the comparison and turn the whole call into a
            // failure.
            Integer transIndex = 0;
            if (response.getTransactionsResponseDetails() != null) {
                for (TransactionsResponseDetail1 detail : response.getTransactionsResponseDetails()) {
                    ILPSharingTransaction detailTransaction =
                        transactionForResponseDetail(detail, null);
                    if (detailTransaction != null) {
                        ilpTransactions.add(detailTransaction);
                        Integer respTransIndex =
                            detail.getTransactionInfos().getTransactionDto().getTransactionIndex();
                        if (respTransIndex > transIndex) {
                            transIndex = respTransIndex;
                        }
                    }
                }
            }

            return ILPGresTransactionsResult.success(ilpTransactions, transIndex);
        } catch (Exception ex) {
            ILPGresClient.logger.error("Could not create new transaction on gres.", ex);
            return ILPGresTransactionsResult.failure(ex.toString());
        }
    }

    /**
     * Fetches transactions after the given index and imports each through the callback. The
     * returned maximum index is 0 when nothing was imported, not the index that was passed in. An
     * exception on one detail makes the result a failure, even though the details before it are
     * already committed.
     */
    public ILPGresTransactionsResult getTransactionsAfterTransactionIndex(
        Integer transactionIndex,
        ImportTransactionCallback callback) {
        try {
            TransactionsGetAfterIndexRequest1 req = new TransactionsGetAfterIndexRequest1();
            req.setTransactionIndex(transactionIndex);

            String correlationId = generateCorrelationId();
            TransactionsResponseMany1 response = null;
            try {
                response = gresClient.transactionsGetAfterIndex(correlationId, "", "", req);
            } catch (ApiException ex) {
                logger.error("GReS ApiException occured", ex);
                return ILPGresTransactionsResult.failure(ex.toString());
            }
            if (IACommunicationHelper.isGlobalError(response.getGlobalResponse().getResultState())) {
                return ILPGresTransactionsResult.failure(response.getGlobalResponse().getResultMessage());
            }

            List<ILPSharingTransaction> transactions = new ArrayList<>();
            Integer maxTransIndex = 0;
            if (response.getTransactionsResponseDetails() != null) {
                for (TransactionsResponseDetail1 detail : response.getTransactionsResponseDetails()) {
                    ILPSharingTransaction transaction =
                        transactionForResponseDetail(detail, callback);
                    if (transaction != null) {
                        transactions.add(transaction);
                        Integer transIndex =
                            detail.getTransactionInfos().getTransactionDto().getTransactionIndex();
                        if (transIndex > maxTransIndex) {
                            maxTransIndex = transIndex;
                        }
                    }
                }
            }

            return ILPGresTransactionsResult.success(transactions, maxTransIndex);
        } catch (Exception ex) {
            ILPGresClient.logger.error("Could not get transactions on gres.", ex);
            return ILPGresTransactionsResult.failure(ex.toString());
        }
    }

    /**
     * Returns null without storing anything when the transaction's group is not known locally.
     * Otherwise it creates or updates the transaction, links it to the group in a database
     * transaction, and then builds the sharing struct. The callback runs after the commit, so its
     * failure leaves the stored transaction in place while the caller reports a failure.
     */
    private ILPSharingTransaction transactionForResponseDetail(
        TransactionsResponseDetail1 detail,
        ImportTransactionCallback callback) throws Exception {
        TransactionSharingsCompoundDTO1 compound = detail.getTransactionInfos();
        TransactionDTO1 transactionDto = compound.getTransactionDto();

        String groupId = detail.getGroupId();
        ILPGroup group = ILPCourseManager.instance().fetchGroupById(groupId);

        // Returning null lets the callers skip this detail and leave it out of the maximum index.
        if (group == null) {
            logger.warn("Group for transaction with id: " + transactionDto.getTransactionId() +
                    " does not exist - import halted");
            return null;
        }

        ILPSharingTransaction transaction =
            ILPCourseManager.instance().fetchTransactionWithId(transactionDto.getTransactionId());

        boolean update = transaction != null;
        if (!update) {
            transaction = ILPGresObjectTranslator.createTransaction(transactionDto);
        } else {
            ILPGresObjectTranslator.updateTransaction_withDTO(transaction, transactionDto);
        }

        final ILPSharingTransaction sharingTransaction = transaction;
        TransactionManager.callInTransaction(
            ILPPersistenceManager.instance().getConnectionSource(),
            new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    if (update) {
                        ILPPersistenceManager.instance().getSharingTransactionDao().update(sharingTransaction);
                    } else {
                        logger.info("Received transaction with id: " + sharingTransaction.getTransactionID());
                        ILPPersistenceManager.instance().getSharingTransactionDao().create(sharingTransaction);
                    }
                    // The group link is added and written for both new and existing transactions,
                    // inside the same database transaction as the create or update.
                    sharingTransaction.addGroupObject(group);
                    ILPPersistenceManager.instance().getSharingTransactionDao().update(sharingTransaction);
                    return null;
                }

            });

        boolean hasObjectInfo = false;
        // The callback is used only when sharing info is present and a callback was given; sharing
        // info with no callback only produces a warning.
        if (compound.getTransactionSharingInfoDto() != null) {
            if (callback == null) {
                logger.warn("No sharing info handler found for transaction: " + transaction);
            } else {
                hasObjectInfo = true;
            }
        }

        if (compound.getTransactionSharingInfoDto() != null) {
            List<SharingDTO1> sharingDTOs =
                compound.getTransactionSharingInfoDto().getSharings();
            // The struct is built and the leftover check runs even without a callback. Sharing
            // DTOs still in the list after the constructor has run are treated as entries the
            // struct did not take up, and only produce a warning.
            ILPGresObjectTranslator.S3SharingsInfoStruct struct =
                new ILPGresObjectTranslator.S3SharingsInfoStruct(sharingDTOs);
            if (!sharingDTOs.isEmpty()) {
                logger.warn("Left over sharing DTOs detected. Unknown storage type or sharing type might be the cause");
            }

            if (hasObjectInfo) {
                callback.handle(transaction, struct);
            }
        }

        return transaction;
    }

}
