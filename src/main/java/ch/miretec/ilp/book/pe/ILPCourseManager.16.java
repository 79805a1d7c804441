package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseDef_Group;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_Group;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_User;
import ch.miretec.ilp.book.mo.ILPUser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Data access for groups, users, sharings and sharing transactions through the ORMLite DAOs of
 * ILPPersistenceManager. Column names are raw table column strings. Most methods log a failure and
 * return null or an empty default. The methods declaring PersistenceException log and rethrow
 * instead.
 */
public class ILPCourseManager {
    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    // //////////////////////////////
    // ===== Fetch Users
    // //////////////////////////////
    
    public List<ILPUser> fetchUsersOfGroup_membershipStatus(ILPGroup group, List<ILPGroup_User.MembershipStatus> statiList) {
        // A missing group or status list gives null, but an empty status list gives an empty list.
        // The early return also keeps an empty IN () clause out of the query.
        if (group == null || statiList == null) {
            return null;
        }
        int size = statiList.size();
        if (size == 0) {
            return new ArrayList<ILPUser>();
        }
        
        // Statuses are stored as their integer codes in ZSTATUS, so the IN clause compares codes.
        // A status listed twice only repeats a value in the IN list.
        List<Integer> codesList = new ArrayList<Integer>(size);
        for (ILPGroup_User.MembershipStatus status : statiList) {
            codesList.add(status.getCode());
        }

        Dao<ILPGroup_User, Integer> dao = persistenceManager.getGroupUserDao();
        QueryBuilder<ILPGroup_User, Integer> queryBuilder = dao.queryBuilder();
        
        Where<ILPGroup_User, Integer> where = queryBuilder.where();
        try {
            where.eq("Z_GROUPS", group.getPk());
            where.and();
            where.in("ZSTATUS", codesList);
            
            // The two conditions are ANDed: rows of this group whose status is one of the codes.
            // One user is added per matching relation row, in database order.
            List<ILPGroup_User> groupUserList = where.query();
            if (groupUserList == null) {
                return null;
            }
            
            List<ILPUser> result = new ArrayList<ILPUser>();
            for (ILPGroup_User groupUser : groupUserList) {
                result.add(groupUser.getUser());
            }
            return result;
        } catch (Exception e) {
            logger.error("Could not fetch GroupUser with status: " + statiList + ", and group: " + group, e);
        }
        
        return null;
    }
    
    public List<ILPGroup> fetchPendingGroups(ILPUser user) {
        if (user == null) {
            return null;
        }
        List<ILPGroup_User> groupUserList = null;
        try {
            Dao<ILPGroup_User, Integer> dao = persistenceManager.getGroupUserDao();
            QueryBuilder<ILPGroup_User, Integer> queryBuilder = dao.queryBuilder();
            // Matches every relation in requested status, across all users and groups.
            queryBuilder.where().eq("ZSTATUS", ILPGroup_User.MembershipStatus.MEMBERSHIP_STATUS_REQUESTED.getCode());
            groupUserList = queryBuilder.query();
        } catch (Exception e) {
            logger.error("Could not fetch pending groups by " + user.getSubject(), e);
        }
        
        List<ILPGroup> result = new ArrayList<ILPGroup>();
        for (ILPGroup_User groupUser : groupUserList) {
            result.add(groupUser.getILPGroup());
        }
        return result;
    }
    
    public List<ILPGroup> fetchAllGroups() {
        // Starts as an empty list, so a failed query returns empty rather than null. Results are
        // sorted by ZNAME ascending.
        List<ILPGroup> list = new ArrayList<ILPGroup>();
        try {
            
            Dao<ILPGroup, Integer> dao = persistenceManager.getGroupDao();
            QueryBuilder<ILPGroup, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy("ZNAME", true);
            list = queryBuilder.query();
        } catch (SQLException e) {
            logger.error("Could not fetch all groups", e);
        }
        return list;
    }
    
    public boolean hasMissingGroupEncryptionKeys() {
        // Defaults to true, so a failed count is reported as keys missing.
        boolean hasMissingGroupEncryptionKeys = true;
        try {
            Dao<ILPGroup, Integer> dao = persistenceManager.getGroupDao();
            QueryBuilder<ILPGroup, Integer> queryBuilder = dao.queryBuilder();
            Where<ILPGroup, Integer> where = queryBuilder.where();
            where.isNull("ZENCRYPTIONKEY").or().eq("ZENCRYPTIONKEY", "");
            long countOf = where.countOf();
            // A single keyless group is enough. For example, a count of 1 gives true and a count
            // of 0 gives false.
            hasMissingGroupEncryptionKeys = countOf > 0;
        } catch (SQLException e1) {
            logger.error("Cold not count records of group with empty (null or empty) groupEncryptinKey, reason: ", e1);
        }
        return hasMissingGroupEncryptionKeys;
    }
    
    public List<ILPCourseDef> fetchGrantedCoursesOfGroup(ILPGroup group) {
        try {
            // Failures are logged through Helper and give null.
            return persistenceManager.lookupCoursesForGroup(group);
        } catch (Exception e) {
            Helper.logActionText_withException("Could not fetch granted courses for group " + group, e);
        }
        return null;
    }
    
    public List<ILPCourseDef> fetchGrantedCoursesOfGroupsOfSharingTransaction(ILPSharingTransaction sharingTrx) {
        // Courses of all groups in the transaction are concatenated without removing duplicates. A
        // course granted to two of the groups appears twice. Any failure drops what was collected
        // and returns null.
        List<ILPCourseDef> courseDefs = new ArrayList<ILPCourseDef>();
        List<ILPGroup> fetchedGroups = null;
        try {
            fetchedGroups = sharingTrx.getGroups();
            for (ILPGroup group : fetchedGroups) {
                courseDefs.addAll(persistenceManager.lookupCoursesForGroup(group));
            }
            return courseDefs;
        } catch (Exception e) {
            logger.error("Could not fetch granted courses for sharingTransaction " + sharingTrx, e);
        }
        return null;
    }
    
    public int fetchNumberOfOwnedGroups() {
        // Counts the current registry user's open or transition groups. It is 0 when there is no
        // current user or the fetch fails.
        List<ILPGroup> ownedGroupList = fetchOwnedGroups(ILPBookRegistry.instance().getCurrentUser());
        return ownedGroupList != null ? ownedGroupList.size() : 0;
    }
    
    /**
     * Takes the user's relation rows with owner role and keeps only groups in admin state OPEN or
     * TRANSITION.
     */
    public List<ILPGroup> fetchOwnedGroups(ILPUser user) {
        if (user == null) {
            return null;
        }
        List<ILPGroup> ownedGroupList = null;
        try {
            ILPPersistenceManager pm = ILPPersistenceManager.instance();
            Dao<ILPGroup_User, Integer> dao = pm.getGroupUserDao();
            QueryBuilder<ILPGroup_User, Integer> queryBuilder = dao.queryBuilder();
            Where<ILPGroup_User, Integer> where = queryBuilder.where();
            where.eq("Z_USERS", user.getPk());
            where.and();
            where.eq("ZROLE", ILPGroup_User.MembershipRole.MEMBERSHIP_ROLE_OWNER.getCode());
            
            List<ILPGroup_User> groupUserList = where.query();
            if (groupUserList == null) {
                return null;
            }
            // The list exists from here on. A failure inside the loop returns the groups added so
            // far, while a failure before this point returns null.
            ownedGroupList = new ArrayList<ILPGroup>();
            for (ILPGroup_User groupUser : groupUserList) {
                ILPGroup group = groupUser.getILPGroup();
                ILPGroup.GroupAdminState adminState = group.getGroupAdminState();
                // A group with a null admin state fails both comparisons and is left out.
                if (adminState == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN
                        || adminState == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_TRANSITION) {
                    ownedGroupList.add(group);
                }
            }
        } catch (Exception e) {
            logger.error("Could not fetch owned groups by user with subject: " + user.getSubject(), e);
        }
        return ownedGroupList;
    }
    
    public List<ILPGroup> fetchJoinedGroups(ILPUser user) {
        List<ILPGroup> memberList = null;
        if (user == null) {
            return null;
        }
        try {
            // Starts from the unclosed groups of the user. The loop below narrows them to those
            // the user has actually joined.
            memberList = persistenceManager.lookupUnclosedGroupsForUser(user);
        } catch (Exception e) {
            logger.error("Could not fetch member groups by user with subject: " + user.getSubject(), e);
        }
        // Iterator.remove filters the list in place without a ConcurrentModificationException. The
        // list returned by lookupUnclosedGroupsForUser is modified directly.
        for (Iterator<ILPGroup> iterator = memberList.iterator(); iterator.hasNext();) {
            ILPGroup group = (ILPGroup) iterator.next();
            ILPGroup.GroupMemberState groupMemberState = group.getGroupMemberStateOfUser(user);
            if (groupMemberState != ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED) {
                iterator.remove();
            }
        }
        return memberList;
    }
    
    public ILPGroup fetchGroupWithPk(String groupPk) {
        try {
            // The key must be a decimal integer string, for example "12" gives 12. A non-numeric
            // key is logged and gives null, as does a pk with no row.
            Integer key = Integer.valueOf(groupPk);
            Dao<ILPGroup, Integer> groupDao = persistenceManager.getGroupDao();
            return groupDao.queryForId(key);
        } catch (NumberFormatException e) {
            logger.error("Could not fetch group by pk, pk is not a valid integer: " + groupPk, e);
        } catch (SQLException e) {
            logger.error("Could not fetch group by pk: " + groupPk, e);
        }
        return null;
    }
    
    public ILPGroup fetchGroupByInviteCode(String inviteCode) {
        if (inviteCode == null) {
            return null;
        }
        try {
            Dao<ILPGroup, Integer> groupDao = persistenceManager.getGroupDao();
            QueryBuilder<ILPGroup, Integer> queryBuilder = groupDao.queryBuilder();
            Where<ILPGroup, Integer> where = queryBuilder.where();
            where.eq("ZINVITECODE", inviteCode);
            
            return firstObjectWithWarning(where.query());
        } catch (Exception e) {
            String errorText = ExceptionFormatter.formatMultiLine("Could not get groups by inviteCode: " + inviteCode, e);
            logger.error(errorText, e);
        }
        return null;
    }
    
    public List<ILPGroup> fetchGroupsWithoutGroupAdminState(ILPUser user) {
        // Returns groups administered by the user whose ZGROUPADMINSTATE is NULL, sorted by name.
        // An SQL failure gives an empty list. Only SQLException is caught, so the user must not be
        // null.
        List<ILPGroup> groupList = new ArrayList<ILPGroup>();
        try {
            Dao<ILPGroup, Integer> dao = persistenceManager.getGroupDao();
            QueryBuilder<ILPGroup, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy("ZNAME", true);
            Where<ILPGroup, Integer> where = queryBuilder.where();
            where.eq("ZADMIN", user.getPk());
            where.and();
            where.isNull("ZGROUPADMINSTATE");
            groupList = where.query();
        } catch (SQLException e) {
            logger.error("Could not fetch groups", e);
        }
        return groupList;
    }

    
    // //////////////////////////////
    // ===== Delete Groups
    // //////////////////////////////
    
    public void deleteGroup(ILPGroup group) {
        // Link rows are removed before the group row: course links, then user links, then
        // transaction links, so no relation row still points at the deleted group. The steps do
        // not run in a database transaction. An exception stops the sequence with earlier
        // deletions already done.
        try {
            // Delete all group-course-relations
            for (ILPCourseDef course : group.getGrantedCourses()) {
                // deleteGroup_fromCourse catches its own SQLException, so one failed unlink does
                // not stop the remaining ones.
                deleteGroup_fromCourse(group, course);
            }
            
            // Delete group-user-relations
            for (ILPUser user : group.getUsers()) {
                deleteGroup_fromUser(group, user);
            }
            deleteTransaction_fromGroup(group.getPk());

            Dao<ILPGroup, Integer> groupDao = persistenceManager.getGroupDao();
            groupDao.delete(group);
        } catch (Exception e) {
            logger.error("Could not delete the group: " + group, e);
        }
    }

    public void deleteGroup_fromCourse(ILPGroup group, ILPCourseDef course) {
        try {
            Dao<ILPCourseDef_Group, Integer> dao = persistenceManager.getCourseDefGroupDao();
            DeleteBuilder<ILPCourseDef_Group, Integer> deleteBuilder = dao.deleteBuilder();
            // Deletes only link rows matching both the group and the course. Zero matching rows is
            // a no-op.
            deleteBuilder.where().eq("Z_FKGROUPS", group.getPk()).and().eq("Z_FKCOURSES", course.getPk()).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Could not unlink group: " + group + " from course: " + course, e);
        }
    }

    private void deleteGroup_fromSubject(String subject) {
        try {
            Dao<ILPGroup_User, Integer> dao = persistenceManager.getGroupUserDao();
            DeleteBuilder<ILPGroup_User, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("Z_USERS", subject).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Could not delete user group relation", e);
        }
    }

    public void deleteTransaction_fromGroup(int groupPk) {
        try {
            Dao<ILPSharingTransaction_Group, Integer> dao = persistenceManager.getSharingTransactionGroupDao();
            DeleteBuilder<ILPSharingTransaction_Group, Integer> deleteBuilder = dao.deleteBuilder();
            // Removes every link between this group pk and any sharing transaction. The
            // transactions themselves are kept.
            deleteBuilder.where().eq("Z_GROUPS", groupPk).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Could not delete transaction group relation", e);
        }
    }

    // //////////////////////////////
    // ===== Update/Delete/Create Users
    // //////////////////////////////
    
    public ILPUser createUserWithSubject(String subject) throws SQLException {
        // A null or empty subject gives null and writes nothing. SQL errors from create propagate
        // to the caller.
        if (StringUtils.isEmpty(subject)) {
            logger.error("Cannot create current license user without subject");
            return null;
        }
        ILPUser currentUser = new ILPUser();
        currentUser.setSubject(subject);
        currentUser.setCreationDate(new DateTime());
        Dao<ILPUser, Integer> userDao = persistenceManager.getUserDao();
        userDao.create(currentUser);
        return currentUser;
    }
    
    public List<ILPUser> fetchAllUsers() {
        try {
            Dao<ILPUser, Integer> dao = persistenceManager.getUserDao();
            QueryBuilder<ILPUser, Integer> queryBuilder = dao.queryBuilder();
            return queryBuilder.query();
        } catch (SQLException e) {
            logger.error("Could not fetch all users", e);
        }
        return null;
    }

    public List<ILPUser> fetchUsersOfGroup(ILPGroup group) {
        try {
            return persistenceManager.lookupUsersForGroup(group);
        } catch (Exception e) {
            logger.error("Could not fetch users for group " + group, e);
        }
        return null;
    }

    public ILPUser fetchUserByPk(String subject) {
        try {
            Dao<ILPUser, Integer> dao = persistenceManager.getUserDao();
            QueryBuilder<ILPUser, Integer> queryBuilder = dao.queryBuilder();
            Where<ILPUser, Integer> where = queryBuilder.where();
            where.eq("Z_PK", subject);
            List<ILPUser> userList = where.query();
            
            return firstObject(userList);
        } catch (Exception e) {
            logger.error("Could not fetch user with pk: " + subject, e);
        }
        return null;
    }

    public ILPUser fetchOrCreateUserWithSubject(String subject) {
        try {
            Dao<ILPUser, Integer> dao = persistenceManager.getUserDao();
            QueryBuilder<ILPUser, Integer> queryBuilder = dao.queryBuilder();
            Where<ILPUser, Integer> where = queryBuilder.where();
            where.eq("ZSUBJECT", subject);
            List<ILPUser> userList = where.query();
            
            ILPUser foundUser = firstObject(userList);
            // A newly built user is not stored by this method. Only a user found by subject comes
            // from the database.
            if (foundUser == null) {
                foundUser = new ILPUser();
                foundUser.setSubject(subject);
                foundUser.setCreationDate(new DateTime());
            }
            return foundUser;
        } catch (Exception e) {
            logger.error("Could not fetch user with subject: " + subject, e);
        }
        return null;
    }

    public List<ILPUser> fetchAllUsersBySubject(String subject) throws PersistenceException {
        // A null or empty subject gives null rather than an empty list. Several users can share a
        // subject, so all are returned.
        if (subject == null || subject.isEmpty()) {
            return null;
        }
        try {
            Dao<ILPUser, Integer> userDao = persistenceManager.getUserDao();
            QueryBuilder<ILPUser, Integer> queryBuilder = userDao.queryBuilder();
            Where<ILPUser, Integer> where = queryBuilder.where();
            where.eq("ZSUBJECT", subject);
            return where.query();
        } catch (SQLException e) {
            String errorText = ExceptionFormatter.formatMultiLine("Could not get users with user subject: " + subject, e);
            logger.error(errorText, e);
            throw new PersistenceException(errorText, e);
        }
    }
    
    
    /**
     * Fetch the first user with the given subject.
     */
    public ILPUser fetchUserBySubject(String subject) throws PersistenceException {
        // Null for an empty subject or when no user has it.
        List<ILPUser> allUsersList = fetchAllUsersBySubject(subject);
        return firstObject(allUsersList);
    }

    public ILPUser fetchUserByCloudId(String cloudId) throws PersistenceException {
        // A null or empty cloud id gives null without a query. SQL errors are logged and rethrown
        // as PersistenceException.
        if (cloudId == null || cloudId.isEmpty()) {
            return null;
        }
        try {
            Dao<ILPUser, Integer> userDao = persistenceManager.getUserDao();
            QueryBuilder<ILPUser, Integer> queryBuilder = userDao.queryBuilder();
            Where<ILPUser, Integer> where = queryBuilder.where();
            where.eq("ZCLOUDID", cloudId);
            List<ILPUser> users = where.query();
            return firstObject(users);
        } catch (SQLException e) {
            String errorText = ExceptionFormatter.formatMultiLine("Could not get user with cloud id: " + cloudId, e);
            logger.error(errorText, e);
            throw new PersistenceException(errorText, e);
        }
    }

    public ILPUser fetchUserByEmail(String email) throws PersistenceException {
        // Same contract as fetchUserByCloudId, with the email matched exactly.
        if (email == null || email.isEmpty()) {
            return null;
        }
        try {
            Dao<ILPUser, Integer> userDao = persistenceManager.getUserDao();
            QueryBuilder<ILPUser, Integer> queryBuilder = userDao.queryBuilder();
            Where<ILPUser, Integer> where = queryBuilder.where();
            where.eq("ZEMAIL", email);
            List<ILPUser> users = where.query();
            return firstObject(users);
        } catch (SQLException e) {
            String errorText = ExceptionFormatter.formatMultiLine("Could not get user with email: " + email, e);
            logger.error(errorText, e);
            throw new PersistenceException(errorText, e);
        }
    }

    public void deleteUserAndRelationsWithId(String userSubject) {
        // Only relation rows are removed here. The user rows are deleted by deleteUsersWithId.
        deleteAllTransactionsFromUser(userSubject);
        deleteGroup_fromSubject(userSubject);
    }

    public void deleteUsersWithId(String userSubject) {
        try {
            Dao<ILPUser, Integer> dao = persistenceManager.getUserDao();
            DeleteBuilder<ILPUser, Integer> deleteBuilder = dao.deleteBuilder();
            // Deletes every user row with this subject and logs how many were removed. Zero is
            // logged as well.
            deleteBuilder.where().eq("ZSUBJECT", userSubject).prepare();
            int deletedUsers = deleteBuilder.delete();
            logger.info("Deleted " + deletedUsers + " user with subject " + userSubject);
        } catch (SQLException e) {
            logger.error("Could not delete users", e);
        }
    }

    private void deleteGroup_fromUser(ILPGroup group, ILPUser user) {
        try {
            Dao<ILPGroup_User, Integer> dao = persistenceManager.getGroupUserDao();
            DeleteBuilder<ILPGroup_User, Integer> deleteBuilder = dao.deleteBuilder();
            // Removes only the relation row for this exact group and user pair.
            deleteBuilder.where().eq("Z_GROUPS", group.getPk()).and().eq("Z_USERS", user.getPk()).prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Could not unlink group: " + group + " from user: " + user, e);
        }
    }
    


    public void updateUsersWithUser(List<ILPUser> oldUserList, ILPUser newUser) {
    
        try {
            // Merges each old user into newUser. Group memberships and sharing-transaction links
            // are repointed before the old user row is deleted, so no relation keeps referring to
            // a removed user.
            for (ILPUser oldUser : oldUserList) {
                // Logged at warn level so each merge stays visible in the logs.
                logger.warn("Merge user " + oldUser + " to " + newUser);
                List<ILPGroup_User> groupUsers = persistenceManager.getGroupUserDao().queryBuilder().where().eq("Z_USERS", oldUser.getPk()).query();
                for (ILPGroup_User groupUser : groupUsers) {
                    groupUser.setUser(newUser);
                    persistenceManager.getGroupUserDao().update(groupUser);
                }
                List<ILPSharingTransaction_User> sharingUsers = persistenceManager.getSharingTransactionUserDao().queryBuilder().where().eq("Z_USERS", oldUser.getPk()).query();
                for (ILPSharingTransaction_User intermediateUser : sharingUsers) {
                    intermediateUser.setUser(newUser);
                    persistenceManager.getSharingTransactionUserDao().update(intermediateUser);
                }
                
                List<ILPGroup> allKnownGroups = fetchOwnedGroups(oldUser);
                if (allKnownGroups != null && !allKnownGroups.isEmpty()) {
                    for (ILPGroup group : allKnownGroups) {
                        group.setAdmin(newUser);
                        persistenceManager.getGroupDao().update(group);
                    }
                }
                
                // Each old user is deleted only after its own relations were moved. An exception
                // ends the whole merge, leaving earlier users fully merged and the current one
                // partly merged.
                persistenceManager.getUserDao().delete(oldUser);
                logger.info("Update user " + oldUser + " with " + newUser);
            }
        } catch (Exception e) {
            logger.error("Could not update old users with new user: " + newUser, e);
        }
    }
    
    // //////////////////////////////
    // ===== Update/Delete/Create Sharings
    // //////////////////////////////
    
    public ILPSharing fetchSharingOfPermissionDefinitionInTransaction(ILPPermissionDefinition permDef, ILPSharingTransaction transaction) {
        try {
            Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
            QueryBuilder<ILPSharing, Integer> queryBuilder = dao.queryBuilder();
            
            Where<ILPSharing, Integer> where = queryBuilder.where();
            where.eq("ZPERMISSIONDEFINITION", permDef.getPk()).and().eq("ZSHARINGTRANSACTION", transaction.getPk());
            return firstObjectWithWarning(where.query());
        } catch (SQLException e) {
            logger.error("Could not fetch sharing of permissionDefinition " + permDef + " ind transaction: " + transaction, e);
        }
        return null;
    }

    public List<ILPSharing> fetchSharingsWithoutTransaction() throws PersistenceException {
        try {
            Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
            QueryBuilder<ILPSharing, Integer> queryBuilder = dao.queryBuilder();
            // Sharings not yet assigned to any transaction. Any error is rethrown as
            // PersistenceException.
            queryBuilder.where().isNull("ZSHARINGTRANSACTION");
            List<ILPSharing> sharingsList = queryBuilder.query();
            return sharingsList;
        } catch (Exception e) {
            String errorText = ExceptionFormatter.formatMultiLine("Could not get sharings without transactions, reason: ", e);
            logger.error(errorText, e);
            throw new PersistenceException(errorText, e);
        }
    }

    public ILPSharing fetchSharingWithPk(String pkString) {
        try {
            // The pk string must be a decimal integer. Only SQLException is caught here.
            int pk = Integer.valueOf(pkString);
            Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
            return dao.queryForId(pk);
        } catch (SQLException e) {
            logger.error("Could not fetch transaction with pk " + pkString, e);
        }
        return null;
    }
    
    // ////////////////////////////////
    // === Create Sharings
    // ////////////////////////////////
    
    public ILPSharing createSharingWithId(String sharingID) throws SQLException {
        ILPSharing sharing = new ILPSharing();
        sharing.setCreationDate(new DateTime());
        // A null or empty id is replaced by a fresh ILPSharing.newSharingID(). The sharing is
        // stored immediately, and SQL errors propagate.
        if (!StringUtils.isEmpty(sharingID)) {
            sharing.setSharingID(sharingID);
        } else {
            sharing.setSharingID(ILPSharing.newSharingID());
        }
        Dao<ILPSharing, Integer> userDao = persistenceManager.getSharingDao();
        userDao.create(sharing);
        return sharing;
    }
    
    
    // ////////////////////////////////
    // === Fetch Transactions
    // ////////////////////////////////
    
    public List<ILPSharingTransaction> fetchAllTransactions() {
        try {
            Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
            return dao.queryForAll();
        } catch (SQLException e) {
            logger.error("Could not fetch all sharing transactions", e);
        }
        return null;
    }
    
    public List<String> fetchAllTransactionIds() {
        List<ILPSharingTransaction> allTransactions = fetchAllTransactions();
        // Never null. A failed fetch gives an empty id list.
        List<String> allTransactionIds = new ArrayList<String>();
        if (allTransactions != null) {
            for (ILPSharingTransaction transaction : allTransactions) {
                allTransactionIds.add(transaction.getTransactionID());
            }
        }
        return allTransactionIds;
    }
    
    public ILPSharingTransaction fetchTransactionWithPk(String pkString) {
        try {
            int pk = Integer.valueOf(pkString);
            Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
            return dao.queryForId(pk);
        } catch (SQLException e) {
            logger.error("Could not fetch transaction with pk " + pkString, e);
        }
        return null;
    }

    public List<ILPSharingTransaction> fetchTransactionsWithSharedPermissionDefinitions() throws SQLException {
    
        Dao<ILPSharing, Integer> sharingDao = persistenceManager.getSharingDao();
        QueryBuilder<ILPSharing, Integer> sharingQueryBuilder = sharingDao.queryBuilder();
        
        // The subquery selects each transaction pk once among sharings that have a permission
        // definition. The outer IN therefore returns each such transaction once.
        sharingQueryBuilder.selectColumns("ZSHARINGTRANSACTION").distinct().where().isNotNull("ZPERMISSIONDEFINITION");
        
        Dao<ILPSharingTransaction, Integer> transactionDao = persistenceManager.getSharingTransactionDao();
        QueryBuilder<ILPSharingTransaction, Integer> transactionQueryBuilder = transactionDao.queryBuilder();
        Where<ILPSharingTransaction, Integer> transactionWhere = transactionQueryBuilder.where();
        transactionWhere.in("Z_PK", sharingQueryBuilder);
        
        // SQL errors propagate to the caller.
        return transactionWhere.query();
    }

    public List<ILPSharingTransaction> fetchAllNonDeletedTransactions(Long limit) {
        List<ILPSharingTransaction> transactionList;
        try {
            Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
            QueryBuilder<ILPSharingTransaction, Integer> preparedQuery = dao.queryBuilder();
            // Newest first. A null or zero limit means no limit, so passing 0 returns every row.
            preparedQuery.orderBy("ZCREATIONDATE", false);
            if (limit != null && limit != 0) {
                preparedQuery.limit(limit);
            }
            // Both DELETED and UNSENT transactions are excluded.
            preparedQuery.where().ne("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_DELETED.getCode()).and().ne("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_UNSENT.getCode());
            transactionList = preparedQuery.query();
        } catch (Exception e) {
            logger.error("Could not fetch all non deleted sharing transactions", e);
            transactionList = null;
        }
        return transactionList;
    }

    public List<ILPSharingTransaction> fetchAllNonDeletedTransactionsOfGroup(ILPGroup group) {
        List<ILPSharingTransaction> transactionList = null;
        try {
            Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
            QueryBuilder<ILPSharingTransaction, Integer> transactionQuery = dao.queryBuilder();
            transactionQuery.where().ne("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_DELETED.getCode()).and().ne("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_UNSENT.getCode())
                    .query();
            
            Dao<ILPSharingTransaction_Group, Integer> groupTransactionDao = persistenceManager.getSharingTransactionGroupDao();
            QueryBuilder<ILPSharingTransaction_Group, Integer> relationQuery = groupTransactionDao.queryBuilder();
            relationQuery.where().eq("Z_GROUPS", group.getPk());
            
            transactionQuery.leftJoin(relationQuery);
            transactionList = dao.query(transactionQuery.distinct().prepare());
        } catch (Exception e) {
            logger.error("Could not fetch all non deleted sharing transactions", e);
            transactionList = null;
        }
        return transactionList;
    }

    public ILPSharing fetchSharingWithId(String sharingID) {
        // Only null is rejected. An empty string is still queried.
        if (sharingID == null) {
            logger.error("Rejecting attempt to fetch sharing with emtpy sharingId");
            return null;
        }
        try {
            Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
            QueryBuilder<ILPSharing, Integer> queryBuilder = dao.queryBuilder();
            Where<ILPSharing, Integer> where = queryBuilder.where();
            where.eq("ZSHARINGID", sharingID);
            List<ILPSharing> sharings = where.query();
            return firstObjectWithWarning(sharings);
        } catch (Exception e) {
            logger.error("Could  not fetch sharing with id " + sharingID, e);
        }
        return null;
    }
    
    public ILPSharing fetchReceivedSharingWithPermissionDefinition(ILPPermissionDefinition definition) {
        try {
            Dao<ILPSharing, Integer> dao = persistenceManager.getSharingDao();
            QueryBuilder<ILPSharing, Integer> queryBuilder = dao.queryBuilder();
            // Newest sharing first by creation date, so firstObject yields the most recent one for
            // the definition.
            queryBuilder.orderBy("ZCREATIONDATE", false);
            Where<ILPSharing, Integer> where = queryBuilder.where();
            where.eq("ZPERMISSIONDEFINITION", definition.getPk());
            return firstObject(where.query());
        } catch (SQLException e) {
            logger.error("Could not fetch sharing with permissionDefiniton: " + definition, e);
        }
        return null;
    }

    public ILPSharingTransaction fetchTransactionWithId(String transactionID) {
        List<ILPSharingTransaction> transactions = new ArrayList<ILPSharingTransaction>();
        try {
            Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
            QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = dao.queryBuilder();
            Where<ILPSharingTransaction, Integer> where = queryBuilder.where();
            where.eq("ZTRANSACTIONID", transactionID);
            transactions = where.query();
            return firstObjectWithWarning(transactions);
        } catch (Exception e) {
            logger.error("Could not fetch sharing transaction with id" + transactionID, e);
        }
        return null;
    }

    public ILPSharingTransaction fetchtMyLastOpenSharingTransaction() {
        try {
            ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
            if (currentUser == null) {
                return null;
            }
            int currentUserPk = currentUser.getPk();
            Dao<ILPSharingTransaction, Integer> dao = persistenceManager.getSharingTransactionDao();
            QueryBuilder<ILPSharingTransaction, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy("ZCREATIONDATE", false);
            Where<ILPSharingTransaction, Integer> where = queryBuilder.where();
            where.eq("ZTRANSACTIONSTATE", ILPSharingTransaction.TransactionState.TRANSACTION_STATE_UNSENT.getCode()).and().eq("ZOWNER", currentUserPk);
            ILPSharingTransaction result = firstObjectWithWarning(where.query());
            return result;
        } catch (SQLException e) {
            logger.error("Could not fetch newest sharing transaction", e);
            return null;
        }
    }

}
