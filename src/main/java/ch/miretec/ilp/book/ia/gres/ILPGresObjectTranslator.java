/*
 * Converts between the book's model objects and the DTOs exchanged with the gres service, and its
 * top-level methods are all static. Groups and transactions come in through create methods that
 * fill a new object and update methods that refill an existing one, each pair sharing one private
 * apply step. Courses, users, memberships and migrating groups go out as DTOs. The nested
 * S3SharingsInfoStruct records which S3 sharing kinds exist and where they live: one constructor
 * builds it from sharing DTOs and consumes them, and sharingDTOs turns it back into DTOs under one
 * remote path. Timestamps travel as ISO date-time strings through Joda formatters.
 */
package ch.miretec.ilp.book.ia.gres;

import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.gres.model.CourseDTO1;
import ch.miretec.ilp.book.gres.model.GroupDTO1;
import ch.miretec.ilp.book.gres.model.MembershipDTO1;
import ch.miretec.ilp.book.gres.model.SharingDTO1;
import ch.miretec.ilp.book.gres.model.TransactionDTO1;
import ch.miretec.ilp.book.gres.model.UserDTO1;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPGroup_User;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.joda.time.format.ISODateTimeFormat;

public class ILPGresObjectTranslator {

    /**
     * Copies only the id, reference and mandant id, and no other course data goes out.
     */
    public static CourseDTO1 courseDTO(ILPCourseDef pCourse) {
        CourseDTO1 courseDTO = new CourseDTO1();
        courseDTO.setCourseId(pCourse.getCourseId());
        courseDTO.setCourseReference(pCourse.getReference());
        courseDTO.setMandantId(pCourse.getMandantId());
        return courseDTO;
    }


    /**
     * pre condition: all shared locations are located in the same parent
     */
    public static List<SharingDTO1> sharingDTOs(S3SharingsInfoStruct sharingsInfoStruct) {

        // DTOs are added in a fixed order: user topics, notes, answers, one per shared link,
        // scenarios, permissions. A struct with no flags set and no links gives an empty list.
        List<SharingDTO1> dtos = new ArrayList<>();
        SharingDTO1.StorageTypeEnum s3 = SharingDTO1.StorageTypeEnum.S3;
        // File names are appended with no separator added, so remotePath must already end in one:
        // a path of g/1/ gives g/1/notes.xml, while g/1 would give g/1notes.xml.
        String remotePath = sharingsInfoStruct.getRemotePath();

        // user topics

        if (sharingsInfoStruct.isContainingTopics()) {
            SharingDTO1 dto = new SharingDTO1();
            dto.setStorageType(s3);
            dto.setSharingType(SharingDTO1.SharingTypeEnum.USERTOPICS);
            dto.setLocation(remotePath + "userTopics.xml");

            dtos.add(dto);
        }


        // notes
        if (sharingsInfoStruct.isContainingNotes()) {
            SharingDTO1 dto = new SharingDTO1();
            dto.setStorageType(s3);
            dto.setSharingType(SharingDTO1.SharingTypeEnum.NOTES);
            dto.setLocation(remotePath + "notes.xml");

            dtos.add(dto);
        }


        // answers
        if (sharingsInfoStruct.isContainingAnswers()) {
            SharingDTO1 dto = new SharingDTO1();
            dto.setStorageType(s3);
            dto.setSharingType(SharingDTO1.SharingTypeEnum.ANSWERS);
            dto.setLocation(remotePath + "answers.xml");

            dtos.add(dto);
        }


        // sharedLinks
        if (sharingsInfoStruct.getSharedLinks() != null) {
            for (ILPLink link : sharingsInfoStruct.getSharedLinks()) {
                SharingDTO1 dto = new SharingDTO1();
                dto.setStorageType(s3);
                dto.setSharingType(SharingDTO1.SharingTypeEnum.MEDIA);
                // Only the last segment of the link URL is kept, so a URL ending in media/clip.mp4
                // is placed at remotePath plus clip.mp4. Two links with the same file name
                // therefore map to the same location.
                dto.setLocation(remotePath + new File(link.getUrl()).getName());

                dtos.add(dto);
            }
        }


        // scenario specs
        if (sharingsInfoStruct.isContainingScenarioSpecifications()) {
            SharingDTO1 dto = new SharingDTO1();
            dto.setStorageType(s3);
            dto.setSharingType(SharingDTO1.SharingTypeEnum.SCENARIOS);
            dto.setLocation(remotePath + "scenarios.xml");

            dtos.add(dto);
        }

        // permissions
        if (sharingsInfoStruct.isContainingPermissions()) {
            SharingDTO1 dto = new SharingDTO1();
            dto.setStorageType(s3);
            dto.setSharingType(SharingDTO1.SharingTypeEnum.PERMISSIONS);
            dto.setLocation(remotePath + "permissions.xml");

            dtos.add(dto);
        }


        return dtos;
    }

    public static ILPGroup createGroup(GroupDTO1 pGroupDTO) {
        ILPGroup group = new ILPGroup();
        ILPGresObjectTranslator.applyDTO_toGroup(pGroupDTO, group);

        return group;
    }


    /**
     * Overwrites every mapped field of an existing group with the DTO's values.
     */
    public static void updateGroup_withDTO(ILPGroup pGroup, GroupDTO1 pGroupDTO) {
        ILPGresObjectTranslator.applyDTO_toGroup(pGroupDTO, pGroup);
    }


    private static void applyDTO_toGroup(GroupDTO1 pGroupDTO, ILPGroup pGroup) {
        // The group id is set first and passes the target group as it is before any field here
        // changes; for createGroup that is a fresh, empty group.
        pGroup.setGroupID(
                ILPBookSettingsHelper.instance().encryptGroupID_forGroup(
                        pGroupDTO.getGroupId(), pGroup));
        pGroup.setGroupEncryptionKey(pGroupDTO.getEncryptionKey());
        pGroup.setName(pGroupDTO.getName());
        // A malformed timestamp makes Joda throw here, after id, key and name were already
        // written, so an update can leave the group half changed.
        pGroup.setCreationDate(ISODateTimeFormat.dateTime().parseDateTime(pGroupDTO.getCreatedAt()));
        pGroup.setLastUpdate(ISODateTimeFormat.dateTime().parseDateTime(pGroupDTO.getLastUpdate()));
        pGroup.setInviteCode(pGroupDTO.getGroupInviteCode());
        pGroup.setGroupAdminState(adminStateForGroupDTO(pGroupDTO));
    }

    public static GroupDTO1 groupInMigrationAsDTO(ILPGroup pGroup) {
        GroupDTO1 groupDTO = new GroupDTO1();

        groupDTO.setGroupId(pGroup.getGroupID());
        groupDTO.setGroupInviteCode(pGroup.getInviteCode());
        groupDTO.setName(pGroup.getName());
        groupDTO.setCreatedAt(ISODateTimeFormat.dateTime().print(pGroup.getCreationDate()));
        groupDTO.setLastUpdate(ISODateTimeFormat.dateTime().print(pGroup.getLastUpdate()));
        // Type, encryption type and the deleted flag are fixed values, not read from the group;
        // only id, invite code, name, both dates and the key come from it.
        groupDTO.setType(1);
        groupDTO.setEncryptionType("DES");
        groupDTO.setEncryptionKey(pGroup.getGroupEncryptionKey());
        groupDTO.setDeleted(false);

        return groupDTO;
    }

    /***********************************************************************************************
     * helper functions
     */

    private static ILPGroup.GroupAdminState adminStateForGroupDTO(GroupDTO1 pGroupDTO) {
        // A null deleted flag counts as not deleted, which also keeps the unboxing from throwing,
        // so only an explicit true gives the closed state.
        return pGroupDTO.isDeleted() != null && pGroupDTO.isDeleted() ?
                ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_CLOSED : ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN;
    }


    /***********************************************************************************************
     * transactions
     */

    public static ILPSharingTransaction createTransaction(TransactionDTO1 pTransactionDTO) {
        ILPSharingTransaction transaction = new ILPSharingTransaction();
        ILPGresObjectTranslator.applyDTO_toTransaction(pTransactionDTO, transaction);
        // The received state is set after the apply step and only on creation, so
        // updateTransaction_withDTO leaves an existing transaction's state as it was.
        transaction.setTransactionState(
                ILPSharingTransaction.TransactionState.TRANSACTION_STATE_RECEIVED);

        return transaction;
    }

    public static void updateTransaction_withDTO(
            ILPSharingTransaction pTransaction, TransactionDTO1 pTransactionDTO) {
        ILPGresObjectTranslator.applyDTO_toTransaction(pTransactionDTO, pTransaction);
    }


    private static void applyDTO_toTransaction(
            TransactionDTO1 pTransactionDTO, ILPSharingTransaction pTransaction) {
        // The owner is resolved through the course manager from the creator subject on every
        // create and update, before the other fields are copied.
        pTransaction.setOwner(
                ILPCourseManager.instance().fetchOrCreateUserWithSubject(
                        pTransactionDTO.getCreatorSubject()));
        pTransaction.setTransactionID(pTransactionDTO.getTransactionId());
        pTransaction.setCreationDate(
                ISODateTimeFormat.dateTime().parseDateTime(pTransactionDTO.getCreatedAt()));
        pTransaction.setTitle(pTransactionDTO.getTitle());
        pTransaction.setText(pTransactionDTO.getText());
    }

    /***********************************************************************************************
     * s3 helper functions
     */
    public static class S3SharingsInfoStruct {

        /**
         * Must be set by client code.
         */
        private ILPGroup group = null;
        /**
         * Flags and links are fixed at construction, and only group and remotePath can change
         * afterwards through their setters.
         */
        private final boolean containingTopics;
        private final boolean containingNotes;
        private final boolean containingAnswers;
        private final List<ILPLink> sharedLinks;
        private final boolean containingScenarioSpecifications;
        private final boolean containingPermissions;
        /**
         * Set by client code or taken from the first S3 sharing location.
         */
        private String remotePath = null;

        public S3SharingsInfoStruct(
                boolean containingTopics,
                boolean containingNotes,
                boolean containingAnswers,
                List<ILPLink> sharedLinks,
                boolean containingScenarioSpecifications,
                boolean containingPermissions
        ) {
            this.containingTopics = containingTopics;
            this.containingNotes = containingNotes;
            this.containingAnswers = containingAnswers;
            // A null link list throws here, so this constructor always ends with a non-null
            // read-only view over the caller's list.
            this.sharedLinks = Collections.unmodifiableList(sharedLinks);
            this.containingScenarioSpecifications = containingScenarioSpecifications;
            this.containingPermissions = containingPermissions;
        }

        /**
         * Fills this class with useful information according to the data contained in the sharings
         * list. Especially note that the first parent location found in the sharings list is assumed
         * to be the right remote path.
         */
        public S3SharingsInfoStruct(List<SharingDTO1> sharings) {

            // The passed list must support removal through its iterator, since consumed entries
            // are removed below; a read-only list makes the first removal throw.
            Iterator<SharingDTO1> iter = sharings.iterator();
            List<ILPLink> sharedLinks = new ArrayList<>();
            boolean containingTopics = false;
            boolean containingNotes = false;
            boolean containingAnswers = false;
            boolean containingScenarioSpecifications = false;
            boolean containingPermissions = false;

            while (iter.hasNext()) {
                SharingDTO1 dto = iter.next();
                // Entries with another storage type are skipped and stay in the caller's list.
                if (dto.getStorageType() != SharingDTO1.StorageTypeEnum.S3) {
                    continue;
                }

                // The path comes from the first S3 entry, even one whose type the switch ignores,
                // and is the parent directory of its location, so g/1/notes.xml yields g/1 before
                // normalising.
                if (this.remotePath == null) {
                    this.remotePath =
                        StringHelper.normalizeForFilePath(
                            new File(dto.getLocation()).getParent());
                }

                switch (dto.getSharingType()) {
                    case ANSWERS:
                        containingAnswers = true;
                        break;
                    case NOTES:
                        containingNotes = true;
                        break;
                    case SCENARIOS:
                        containingScenarioSpecifications = true;
                        break;
                    case PERMISSIONS:
                        containingPermissions = true;
                        break;
                    case USERTOPICS:
                        containingTopics = true;
                        break;
                    case MEDIA: {
                        // Each media entry becomes one link that keeps its full location as file
                        // reference, in list order.
                        ILPLink link = new ILPLink();
                        link.setFileReference(dto.getLocation());
                        sharedLinks.add(link);
                    }
                    break;

                    default:
                        // This continue skips the removal below, so an S3 entry of an unhandled
                        // type stays in the caller's list, though it may already have set
                        // remotePath.
                        continue;
                }

                // Consumed S3 sharings are removed from the passed list, so the caller is left
                // with the sharings this object did not take over.
                iter.remove();
            }

            // For example, S3 notes at g/1/notes.xml, one non-S3 entry and S3 media at g/1/a.png
            // give notes true, one link for g/1/a.png and a path from g/1. Only the non-S3 entry
            // is left in the list.
            this.containingTopics = containingTopics;
            this.containingNotes = containingNotes;
            this.containingAnswers = containingAnswers;
            this.sharedLinks = Collections.unmodifiableList(sharedLinks);
            this.containingScenarioSpecifications = containingScenarioSpecifications;
            this.containingPermissions = containingPermissions;
        }

        /**
         * The copy gets a new list holding the same link objects, but its group and remotePath
         * start null and must be set again on the copy.
         */
        public S3SharingsInfoStruct copy() {
            return new S3SharingsInfoStruct(
                    containingTopics,
                    containingNotes,
                    containingAnswers,
                    new ArrayList<>(sharedLinks),
                    containingScenarioSpecifications,
                    containingPermissions
            );
        }

        public boolean isContainingTopics() {
            return containingTopics;
        }

        public boolean isContainingNotes() {
            return containingNotes;
        }

        public boolean isContainingAnswers() {
            return containingAnswers;
        }

        /**
         * Never null and read-only, so adding through it throws.
         */
        public List<ILPLink> getSharedLinks() {
            return sharedLinks;
        }

        public boolean isContainingScenarioSpecifications() {
            return containingScenarioSpecifications;
        }

        public boolean isContainingPermissions() {
            return containingPermissions;
        }

        public ILPGroup getGroup() {
            return group;
        }

        public void setGroup(ILPGroup group) {
            this.group = group;
        }

        public String getRemotePath() {
            return remotePath;
        }

        /**
         * Overrides any path taken from the sharings, and sharingDTOs uses it as a plain prefix.
         */
        public void setRemotePath(String remotePath) {
            this.remotePath = remotePath;
        }
    }

    /***********************************************************************************************
     * user
     */
    public static UserDTO1 userDTO(ILPUser pUser) {
        // Copies subject, first name, last name and email only.
        UserDTO1 dto = new UserDTO1();

        dto.setSubject(pUser.getSubject());
        dto.setFirstname(pUser.getFirstname());
        dto.setLastname(pUser.getLastname());
        dto.setEmail(pUser.getEmail());

        return dto;
    }

    /***********************************************************************************************
     * membership
     */
    public static MembershipDTO1 membershipDTO(ILPGroup pGroup, ILPUser pUser) {
        MembershipDTO1 dto = new MembershipDTO1();

        dto.setGroupId(pGroup.getGroupID());
        dto.setUserDto(userDTO(pUser));
        // createdAt is taken from the group and lastUpdate from the user, and neither is read from
        // the group-user link fetched below.
        dto.setCreatedAt(ISODateTimeFormat.dateTime().print(pGroup.getCreationDate()));
        dto.setLastUpdate(ISODateTimeFormat.dateTime().print(pUser.getLastUpdate()));

        // get the group_user or crash to find the error
        ILPGroup_User g_user =
                ILPCourseManager.instance().fetchGroupUserByGroupAndUser(pGroup, pUser);
        // Role and status go out as their codes, and memberRoleForMembershipDTO and
        // memberStatusForMembershipDTO turn such codes back through get.
        dto.setRole(g_user.getRole().getCode());
        dto.setStatus(g_user.getStatus().getCode());

        return dto;
    }

    public static ILPGroup_User.MembershipStatus memberStatusForMembershipDTO(MembershipDTO1 pDTO) {
        return ILPGroup_User.MembershipStatus.get(pDTO.getStatus());
    }

    public static ILPGroup_User.MembershipRole memberRoleForMembershipDTO(MembershipDTO1 pDTO) {
        return ILPGroup_User.MembershipRole.get(pDTO.getRole());
    }
}
