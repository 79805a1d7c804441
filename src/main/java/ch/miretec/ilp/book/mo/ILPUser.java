/*
 * Maps a user to the ZILPUSER table through ORMLite annotations and adds display helpers over the
 * stored name, email and subject. The cloud ID is kept encrypted in its column and passes through
 * ILPBookSettingsHelper on each get and set. The lazy collection getters assign an empty foreign
 * collection through the user DAO on first use and refresh it from the database. Group membership,
 * sharing participation and per-user properties are written through ILPPersistenceManager DAOs,
 * and properties are read back through ILPCourseManager. Equality rests on the unique subject
 * column together with the superclass comparison.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPAbstractPropertyModel;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@DatabaseTable(tableName = "ZILPUSER")
public class ILPUser extends ILPAbstractPropertyModel {
    private static final String AVATAR_DEFAULT_VALUE = "a4c844";

    public static final String AVATAR_FIELD_NAME = "ZAVATAR";
    public static final String CLOUD_ID_FIELD_NAME = "ZCLOUDID";
    public static final String CREATION_DATE_FIELD_NAME = "ZCREATIONDATE";
    public static final String EMAIL_FIELD_NAME = "ZEMAIL";
    public static final String FIRSTNAME_FIELD_NAME = "ZFIRSTNAME";
    public static final String GENDER_FIELD_NAME = "ZGENDER";
    public static final String LASTNAME_FIELD_NAME = "ZLASTNAME";
    public static final String LASTUPDATE_FIELD_NAME = "ZLASTUPDATE";
    public static final String PRIVILEGE_FIELD_NAME = "ZPRIVILEGE";
    public static final String PUBLIC_KEY_FIELD_NAME = "ZPUBLICKEY";
    public static final String SUBJECT_FIELD_NAME = "ZSUBJECT";

    private static ILogger logger = ILPLogManager.getLogger(ILPUser.class);

    @DatabaseField(canBeNull = true, columnName = AVATAR_FIELD_NAME)
    private String avatar;
    @DatabaseField(canBeNull = true, columnName = CLOUD_ID_FIELD_NAME)
    private String cloudID;
    @DatabaseField(canBeNull = false, columnName = CREATION_DATE_FIELD_NAME)
    private DateTime creationDate;
    @DatabaseField(canBeNull = true, columnName = EMAIL_FIELD_NAME)
    private String email;
    @DatabaseField(canBeNull = true, columnName = FIRSTNAME_FIELD_NAME)
    private String firstname;
    @DatabaseField(canBeNull = true, columnName = GENDER_FIELD_NAME)
    private String gender;
    @DatabaseField(canBeNull = true, columnName = LASTNAME_FIELD_NAME)
    private String lastname;
    @DatabaseField(canBeNull = true, columnName = LASTUPDATE_FIELD_NAME)
    private DateTime lastUpdate;
    @DatabaseField(canBeNull = true, columnName = PUBLIC_KEY_FIELD_NAME)
    private String publicKey;
    /**
     * The subject is required, unique and indexed, and equals and hashCode compare users by it.
     */
    @DatabaseField(canBeNull = false, columnName = SUBJECT_FIELD_NAME, unique = true, index = true)
    private String subject;
    /**
     * The column is nullable, but because it is unique each non-null privilege code can belong to
     * only one row.
     */
    @DatabaseField(columnName = PRIVILEGE_FIELD_NAME, canBeNull = true, unique = true)
    private Integer privilege;

    /**
     * ORMLite fills these collections when a user is read from the database. On a user built in
     * memory they stay null until the lazy getters below assign them; licenseUsages has no such
     * getter.
     */
    @ForeignCollectionField(orderColumnName = "ZADMIN")
    private ForeignCollection<ILPGroup> adminGroups;

    @ForeignCollectionField
    private ForeignCollection<ILPProperty> properties;

    @ForeignCollectionField
    private ForeignCollection<ILPAccount> accounts;

    @ForeignCollectionField
    private ForeignCollection<ILPLicense> licenseUsages;

    @ForeignCollectionField(orderColumnName = "ZOWNER")
    private ForeignCollection<ILPSharingTransaction> ownedTransactions;

    @ForeignCollectionField(orderColumnName = "ZUSER")
    private ForeignCollection<ILPScenarioSpecification> scenarioSpecifications;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        // A null value does not overwrite an avatar that is already set.
        if (avatar != null) {
            this.avatar = avatar;
        }
        // if no avatar was set at all, set it to default
        else if (this.avatar == null) {
            this.avatar = AVATAR_DEFAULT_VALUE;
        }
    }

    public String getCloudID() {
        // The column holds the encrypted form, and the helper decrypts it for this user on every
        // call. getEncryptedCloudID returns the column as stored.
        return ILPBookSettingsHelper.instance().decryptCloudID_forUser(cloudID, this);

    }

    public void setCloudID(String cloudID) {
        // The value is encrypted for this user before it is stored, so the field holds the
        // encrypted form of the value passed in.
        this.cloudID = ILPBookSettingsHelper.instance().encryptCloudID_forUser(cloudID, this);
    }

    public String getEncryptedCloudID() {
        return this.cloudID;
    }

    public String getCloudIDTruncated() {
        return StringHelper.truncateCIIDsFromString(getCloudID());
    }

    public DateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    public String getEmail() {
        // The name and email getters turn a null column into an empty string.
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailOrSubject() {
        // Reads the raw fields, so an empty but non-null email is returned as is. For example, a
        // null email with subject "s" gives "s", and both null give "".
        return email != null ? email : (subject != null ? subject : "");
    }

    public String getFirstname() {
        return firstname == null ? "" : firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname == null ? "" : lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getName() {
        // Joins first name, a space and last name, then trims the result. For example, first name
        // "A" with no last name gives "A ", trimmed to "A". When both names are empty the buffer
        // holds only a space, the email is appended, and the trimmed email is returned.
        StringBuffer buffer = new StringBuffer();
        if (this.getFirstname() != null) {
            buffer.append(this.getFirstname());
            buffer.append(" ");
        }
        if (this.getLastname() != null) {
            buffer.append(this.getLastname());
        }
        if (buffer.toString().trim().length() == 0) {
            buffer.append(getEmail());
        }

        return buffer.toString().trim();
    }

    public ForeignCollection<ILPLicense> getLicenseUsages() {
        return licenseUsages;
    }

    public void setLicenseUsages(
        ForeignCollection<ILPLicense> licenseUsages) {
        this.licenseUsages = licenseUsages;
    }

    public String getFullname() {
        // Both names must be non-blank and must not be the pair "unkonwn"/"unknown" or the pair
        // "null"/"null". Otherwise the email, which may be empty, stands in for the name.
        if (StringUtils.isNotBlank(this.getFirstname())
            && StringUtils.isNotBlank(this.getLastname())
            && !(this.getFirstname().equals("unkonwn")
            && this.getLastname().equals("unknown"))
            && !(this.getFirstname().equals("null")
            && this.getLastname().equals("null"))) {
            return this.getFirstname() + " " + this.getLastname();
        } else {
            return this.getEmail();
        }
    }

    public String getFullNameSharing() {
        // Uses the same test as getFullname, but a real name is followed by ", " and the email.
        if (StringUtils.isNotBlank(this.getFirstname())
            && StringUtils.isNotBlank(this.getLastname())
            && !(this.getFirstname().equals("unkonwn")
            && this.getLastname().equals("unknown"))
            && !(this.getFirstname().equals("null")
            && this.getLastname().equals("null"))) {
            return this.getFirstname() + " " + this.getLastname() + ", " + this.getEmail();
        } else {
            return this.getEmail();
        }
    }

    public String userInitials() {
        // Takes the upper-cased first letter of each non-blank raw name field. Only when neither
        // gives a letter is the first character of the email or subject used. For example, first
        // name "ab" with no last name gives "A", and no names, no email and subject "xy" give "X".
        String initials = "";
        if (!StringHelper.isBlank(firstname)) {
            initials += firstname.substring(0, 1).toUpperCase();
        }
        if (!StringHelper.isBlank(lastname)) {
            initials += lastname.substring(0, 1).toUpperCase();
        }
        if (initials.length() == 0 && !StringHelper
            .isBlank(this.getEmailOrSubject())) {
            initials += this.getEmailOrSubject().substring(0, 1).toUpperCase();
        }
        return initials;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public DateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(DateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Integer getPrivilege() {
        return privilege;
    }

    public UserPrivilege getPrivilegeEnum() {
        // A null column gives null, and so does a code that has no UserPrivilege constant.
        return privilege == null ? null : UserPrivilege.get(privilege);
    }

    public void setPrivilege(Integer privilege) {
        this.privilege = privilege;
    }

    public ForeignCollection<ILPGroup> getAdminGroups() {
        // On first use, the DAO assigns an empty foreign collection to the field named by the
        // string, which must match the field name. refreshCollection then reloads its contents
        // from the database. If this throws, the error is logged, an internal-error notice is
        // shown and the field stays null, so the caller receives null.
        if (adminGroups == null) {
            try {
                ILPPersistenceManager.instance().getUserDao().assignEmptyForeignCollection(this, "adminGroups");
                adminGroups.refreshCollection();
            }
            catch (SQLException e) {
                logger.error("Could not create empty foreign collection for user.adminGroups", e);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
            }
        }
        return adminGroups;
    }

    public void setAdminGroups(ForeignCollection<ILPGroup> adminGroups) {
        this.adminGroups = adminGroups;
    }


    public ForeignCollection<ILPAccount> getAccounts() {
        // Uses the same lazy assignment and failure handling as getAdminGroups.
        if (accounts == null) {
            try {
                ILPPersistenceManager.instance().getUserDao().assignEmptyForeignCollection(this, "accounts");
                accounts.refreshCollection();
            }
            catch (SQLException e) {
                logger.error("Could not create empty foreign collection for user.accounts", e);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
            }
        }
        return accounts;
    }

    public void setAccounts(ForeignCollection<ILPAccount> accounts) {
        this.accounts = accounts;
    }

    public ForeignCollection<ILPProperty> getProperties() {
        if (properties == null) {
            try {
                ILPPersistenceManager.instance().getUserDao().assignEmptyForeignCollection(this, "properties");
                properties.refreshCollection();
            }
            catch (SQLException e) {
                logger.error("Could not create empty foreign collection for user.properties", e);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
            }
        }
        return properties;
    }

    public void setProperties(ForeignCollection<ILPProperty> properties) {
        this.properties = properties;
    }

    public List<ILPGroup> getJoinedGroups() {
        // Queried through ILPCourseManager on every call rather than held in a field.
        return ILPCourseManager.instance().fetchJoinedGroups(this);
    }

    public List<ILPGroup> getPendingGroups() {
        return ILPCourseManager.instance().fetchPendingGroups(this);
    }



    public ForeignCollection<ILPSharingTransaction> getOwnedTransactions() {
        if (ownedTransactions == null) {
            try {
                // Uses the same lazy assignment as getAdminGroups.
                ILPPersistenceManager.instance().getUserDao().assignEmptyForeignCollection(this, "ownedTransactions");
                ownedTransactions.refreshCollection();
            }
            catch (SQLException e) {
                logger.error("Could not create empty foreign collection for user.ownedSharingTransactions", e);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
            }
        }
        return ownedTransactions;
    }

    public void setOwnedTransactions(ForeignCollection<ILPSharingTransaction> transactions) {
        this.ownedTransactions = transactions;
    }

    public ForeignCollection<ILPScenarioSpecification> getScenarioSpecifications() {
        // Uses the same lazy assignment as getAdminGroups, except that a failure is only logged
        // and no notice is shown.
        if (scenarioSpecifications == null) {
            try {
                ILPPersistenceManager.instance().getUserDao().assignEmptyForeignCollection(this, "scenarioSpecifications");
                scenarioSpecifications.refreshCollection();
            }
            catch (SQLException e) {
                logger.error("Could not create empty foreign collection for user.scenarioSpecifications", e);
            }
        }
        return scenarioSpecifications;
    }

    public void setScenarioSpecifications(ForeignCollection<ILPScenarioSpecification> scenarioSpecifications) {
        this.scenarioSpecifications = scenarioSpecifications;
    }

    public void addGroupObject(ILPGroup group) throws SQLException {
        // Membership is written as a new ILPGroup_User join row, and a database failure propagates
        // as SQLException.
        ILPGroup_User groupUser = new ILPGroup_User(group, this);
        ILPPersistenceManager.instance().getGroupUserDao().create(groupUser);
    }

    public void addParticipatedSharingTransactionObject(ILPSharingTransaction transaction) throws SQLException {
        // Participation is written the same way, as a new ILPSharingTransaction_User join row.
        ILPSharingTransaction_User stUser = new ILPSharingTransaction_User(transaction, this);
        ILPPersistenceManager.instance().getSharingTransactionUserDao().create(stUser);
    }

    @Override
    public String propertyStringById_defaultValue(String key, String defaultValue) {
        // Looks up this user's property for the key and returns its decrypted value, or the
        // default when there is none.
        ILPProperty prop = ILPCourseManager.instance().fetchPropertyByUserAndPropertyKey(this, key);
        if (prop != null) {
            return prop.getValueDecrypted();
        }
        return defaultValue;
    }

    public ILPProperty addPropertyInDatabase(String strKey, String strValue, ILPBaseTypes.TargetType targetType) {
        try {
            // Creates the property if this user has none for the key, or changes it when the
            // stored value differs. The asset stage used in both cases comes from the current
            // profile.
            ILPProperty property = ILPCourseManager.instance().fetchPropertyByUserAndPropertyKey(this, strKey);
            ILPBaseTypes.AssetStageType assetStageType = ILPProfileManager.instance().getCurrentProfile().getAssetStage();
            if (property == null) {
                property = new ILPProperty();
                property.setTargetType(targetType);
                property.setAssetStageType(assetStageType);
                property.setKey(strKey);
                property.setValue(strValue);
                property.setUser(this);
            } else if (!property.getValue().equals(strValue)) {
                property.setValue(strValue);
                // When the value changes, target type and asset stage are replaced only where
                // isMoreSpecificOrEqual holds for the new one against the stored one.
                if (targetType.isMoreSpecificOrEqual(property.getTargetType()))
                    property.setTargetType(targetType);
                if (assetStageType.isMoreSpecificOrEqual(property.getAssetStageType()))
                    property.setAssetStageType(assetStageType);
            }
            // An existing property whose value is unchanged still reaches update here.
            if (property.notInDatabase()) {
                ILPPersistenceManager.instance().getPropertyDao().create(property);
            } else {
                ILPPersistenceManager.instance().getPropertyDao().update(property);
            }
            return property;
        } catch (Exception exception) {
            logger.error("Could not add property: " + strKey, exception);
        }
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the subject into the superclass hash with the multiplier 31, so equal subjects and
        // equal superclass state give equal hashes.
        int result = super.hashCode();
        result = prime * result + ((subject == null) ? 0 : subject.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass comparison runs first, so two users with the same subject are equal only
        // if it also holds. The class check then rejects subclasses and other types.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ILPUser other = (ILPUser) obj;
        if (subject == null) {
            if (other.subject != null)
                return false;
        } else if (!subject.equals(other.subject))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ILPUser [Subject=" + subject + ", firstname=" + firstname + ", lastname=" + lastname + "]";
    }

    public enum UserPrivilege {
        USER_PRIVILEGE_APP(0),
        USER_PRIVILEGE_SYSTEM(1);

        /**
         * Built once when the enum loads, mapping each code (0 for app, 1 for system) to its
         * constant.
         */
        private static final Map<Integer, UserPrivilege> codeLookup = new HashMap<>();

        static {
            for (UserPrivilege type : EnumSet.allOf(UserPrivilege.class)) {
                codeLookup.put(type.getCode(), type);
            }
        }

        public static UserPrivilege get(int code) {
            // Returns null for a code with no constant, for example 2.
            return codeLookup.get(code);
        }

        private int code;

        UserPrivilege(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }
}
