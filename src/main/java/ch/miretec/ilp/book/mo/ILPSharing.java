/*
 * Maps one ZILPSHARING row through ORMLite to a sharing that refers to a shared object through
 * nullable foreign keys to a note, topic, answer, scenario specification or permission definition.
 * Each sharing also carries a sharing transaction and an upper-case UUID string that defines its
 * identity. Most readers walk those references in the fixed order note, topic, answer, then
 * scenario specification or permission definition, so the first reference set in that order
 * decides the reported type, model, issue and course. getTitle departs from that order by checking
 * the topic before the note. Titles for product-scoped permission definitions are resolved through
 * ILPCourseManager, and both title methods log failures and fall back to an empty string.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

import org.joda.time.DateTime;

@DatabaseTable(tableName = ILPSharing.TABLE_NAME)
public class ILPSharing extends AbstractCoreDataModel {

    private static ILogger logger = ILPLogManager.getLogger(ILPSharing.class);

    public static final String TABLE_NAME = "ZILPSHARING";
    public static final String ANSWER_FK_FIELD_NAME = "ZANSWER";
    public static final String CREATION_DATE_FIELD_NAME = "ZCREATIONDATE";
    public static final String LASTUPDATE_NAME = "ZLASTUPDATE";
    public static final String NOTE_FK_FIELD_NAME = "ZNOTE";
    public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";
    public static final String SCENARIO_SPECIFICATION_FK_FIELD_NAME = "ZSCENARIOSPECIFICATION";
    public static final String PERMISSION_DEFINITION_FK_FIELD_NAME = "ZPERMISSIONDEFINITION";
    public static final String COURSE_PRODUCT_FK_FIELD_NAME = "ZCOURSEPRODUCT";
    public static final String SHARING_DELETED_NAME = "ZSHARINGDELETED";
    /**
     * This column holds the UUID from newSharingID, which equals and hashCode use as identity on
     * top of the superclass checks.
     */
    public static final String SHARING_ID_NAME = "ZSHARINGID";
    public static final String GROUP_FK_FIELD_NAME = "ZGROUP";
    public static final String USER_FK_FIELD_NAME = "ZUSER";
    public static final String SHARING_TRANSACTION_FK_FIELD_NAME = "ZSHARINGTRANSACTION";

    /**
     * the creation time of this sharing
     */
    @DatabaseField(columnName = CREATION_DATE_FIELD_NAME, canBeNull = false)
    private DateTime creationDate;

    /**
     * the last update time of this sharing
     */
    @DatabaseField(columnName = LASTUPDATE_NAME, canBeNull = true)
    private DateTime lastUpdate;

    /**
     * the sharingDeleted flag shows if this sharing was deleted or not
     */
    @DatabaseField(columnName = SHARING_DELETED_NAME, canBeNull = true)
    private boolean sharingDeleted;

    /**
     * the uuid of this sharing
     */
    @DatabaseField(columnName = SHARING_ID_NAME, canBeNull = false, index = true)
    private String sharingID;

    /**
     * the answer of this sharing
     */
    @DatabaseField(columnName = ANSWER_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
    private ILPAnswer answer;

    /**
     * the note of this sharing
     */
    @DatabaseField(columnName = NOTE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
    private ILPNote note;

    /**
     * the topic of this sharing
     */
    @DatabaseField(columnName = TOPIC_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
    private ILPTopic topic;

    /**
     * the scenarioSpecification of this sharing
     */
    @DatabaseField(columnName = SCENARIO_SPECIFICATION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
    private ILPScenarioSpecification scenarioSpecification;

    /**
     * the permissionDefinition of this sharing
     */
    @DatabaseField(columnName = PERMISSION_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
    private ILPPermissionDefinition permissionDefinition;

    /**
     * the reference to the given sharing transaction
     */
    @DatabaseField(columnName = SHARING_TRANSACTION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
    private ILPSharingTransaction sharingTransaction;

    // ################################################################################################

    public DateTime getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(DateTime creationDate) {
        this.creationDate = creationDate;
    }

    public DateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(DateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean getSharingDeleted() {
        return sharingDeleted;
    }

    public void setSharingDeleted(boolean sharingDeleted) {
        this.sharingDeleted = sharingDeleted;
    }

    public String getSharingID() {
        return sharingID;
    }

    public void setSharingID(String sharingID) {
        this.sharingID = sharingID;
    }

    public ILPAnswer getAnswer() {
        return answer;
    }

    public void setAnswer(ILPAnswer answer) {
        this.answer = answer;
    }

    public ILPNote getNote() {
        return note;
    }

    public void setNote(ILPNote note) {
        this.note = note;
    }

    public ILPTopic getTopic() {
        return topic;
    }

    public void setTopic(ILPTopic topic) {
        this.topic = topic;
    }

    public ILPScenarioSpecification getScenarioSpecification() {
        return scenarioSpecification;
    }

    public void setScenarioSpecification(ILPScenarioSpecification scenarioSpecification) {
        this.scenarioSpecification = scenarioSpecification;
    }

    public ILPPermissionDefinition getPermissionDefinition() {
        return permissionDefinition;
    }

    public void setPermissionDefinition(ILPPermissionDefinition permissionDefinition) {
        this.permissionDefinition = permissionDefinition;
    }

    // ################################################################################################

    @Override
    public int hashCode() {
        // Combines the superclass hash with the hash of the sharing UUID, using the same fields
        // that equals compares. Two sharings with the same sharingID and equal superclass state
        // therefore hash alike.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((sharingID == null) ? 0 : sharingID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Because the superclass check runs first, two sharings are equal only if the superclass
        // considers them equal and their sharingIDs also match.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        ILPSharing other = (ILPSharing) obj;
        // The comparison handles nulls: two null IDs count as equal, but a null ID against a
        // non-null one does not.
        if (sharingID == null) {
            if (other.sharingID != null) return false;
        } else if (!sharingID.equals(other.sharingID)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "ILPSharing [sharingID=" + sharingID + "]";
    }

    /**
     * create a new sharing uuid
     *
     * @return newly generated uuid
     */
    public static String newSharingID() {
        // Produces a random UUID in its canonical 36-character hyphenated form, grouped
        // 8-4-4-4-12, with its hex letters upper-cased.
        return UUID.randomUUID()
                .toString()
                .toUpperCase();
    }

    public ILPSharingTransaction getSharingTransaction() {
        return sharingTransaction;
    }

    public void setSharingTransaction(ILPSharingTransaction sharingTransaction) {
        this.sharingTransaction = sharingTransaction;
    }

    /**
     * Prefers the title of the e-product named by a product-reference permission scope, taking the
     * course product's title or the issue product's title. It falls back to the title of the
     * course reached through getIssue when the permission is absent, has another scope, or names a
     * product of neither kind. It returns "" when nothing is found or when any lookup throws.
     */
    public String getCourseTitle() {
        String courseTitle = "";
        try {
            // get the course from the course product if possible
            if ((getPermissionDefinition() != null) && (getPermissionDefinition().getPermissionTypeDefinition()
                    .getScopeTypeEnum() == ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE)) {
                String productReference = getPermissionDefinition()
                        .getPermissionScopeValue();
                // The ILPCourseManager singleton is queried by the stored product reference on
                // every call. A null result skips both branches and continues to the course
                // fallback.
                ILPEProduct eProduct = ILPCourseManager.instance()
                        .fetchEProductByProductReference(productReference);

                if (eProduct != null && eProduct.isCourseProduct()) {
                    return eProduct.getCourseProduct()
                            .getTitle();
                } else if (eProduct != null && eProduct.isIssueProduct()) {
                    return eProduct.getIssueProduct()
                            .getTitle();
                }
            }

            if (getCourse() != null) {
                courseTitle = getCourse().getTitle();
            }
        } catch (Exception e) {
            logger.error("Could not get courseTitle from sharing. " + this, e);
            courseTitle = "";
        }

        return courseTitle;
    }

    /**
     * Returns the course of the issue that getIssue derives, or null when no issue can be derived;
     * getCourseTitle depends on that null.
     */
    public ILPCourseDef getCourse() {
        if (getIssue() != null) {
            return getIssue().getCourse();
        }
        return null;
    }

    /**
     * Follows the first non-null reference in the order note, topic, answer, permission
     * definition. An answer is resolved through its question and exercise to the issue. A
     * permission definition counts only when it has an exercise. A sharing that holds only a
     * scenario specification, or nothing at all, yields null.
     */
    public ILPIssueDef getIssue() {
        if (getNote() != null) {
            return getNote().getIssue();
        } else if (getTopic() != null) {
            return getTopic().getIssue();
        } else if (getAnswer() != null) {
            // There are no null checks along this chain, so a missing question or exercise throws
            // NullPointerException. getCourseTitle catches it, but other callers receive it.
            return getAnswer().getQuestion()
                    .getExercise()
                    .getIssue();
        } else if ((getPermissionDefinition() != null) && (getPermissionDefinition().getExercise() != null)) {
            return getPermissionDefinition().getExercise()
                    .getIssue();
        }

        return null;
    }

    /**
     * Title of the sharing
     *
     * @return the title or "" if not found
     */
    public String getTitle() {
        // Checks the topic before the note, unlike the other readers, so a sharing holding both is
        // titled by its topic but typed as a note. Any exception is logged, and the method then
        // falls through to "".
        try {
            if (getTopic() != null) {
                return getTopic().getTitle();
            } else if (getNote() != null) {
                return getNote().getAnyTitle();
            } else if (getAnswer() != null) {
                // Puts the localized answer label in front of the exercise title, giving "<label>:
                // <exercise title>". The answer field is read directly once the getter check has
                // passed.
                return LocalizedString.getInstance()
                        .lookup("sharing.label.answer") + ": "
                        + answer.getQuestion()
                        .getExercise()
                        .getTitle();
            } else if (getScenarioSpecification() != null) {
                return getScenarioSpecification().getName();
            } else if (getPermissionDefinition() != null) {
                if (getPermissionDefinition().getExercise() != null) {
                    if (getPermissionDefinition().getExercise()
                            .getNodeId() != null) {
                        String title = getPermissionDefinition().getExercise()
                                .getTitle();
                        // A blank exercise title falls back to the exercise id, and the result is
                        // passed to StringHelper.truncate_toLength with a limit of 25. For
                        // example, a blank title, id E1 and node 7 give "E1, <node label>: 7" when
                        // the id fits within the limit.
                        title = StringHelper.isBlank(title) ? getPermissionDefinition().getExercise()
                                .getExerciseId() : title;
                        return StringHelper.truncate_toLength(title, 25) + ", "
                                + LocalizedString.getInstance()
                                .lookup("label.toolitem.node") + ": "
                                + getPermissionDefinition().getExercise()
                                .getNodeId();
                    } else {
                        // Without a node id, the title and reference are joined untruncated, and a
                        // blank title has no fallback.
                        return getPermissionDefinition().getExercise()
                                .getTitle() + ", " + getPermissionDefinition().getExercise()
                                .getReference();
                    }
                } else if (getPermissionDefinition().getPermissionTypeDefinition()
                        .getScopeTypeEnum() == ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE) {

                    // Reached only when the permission definition has no exercise and its scope is
                    // a product reference. Any other scope leaves this branch and ends at the
                    // final empty string.
                    ILPEProduct eProduct = ILPCourseManager.instance()
                            .fetchEProductByProductReference(getPermissionDefinition().getPermissionScopeValue());

                    if (eProduct == null) {
                        logger.warn("No eProduct found with productReference in permissionScopeValue: "
                                + getPermissionDefinition());
                        return "";
                    }

                    // A course product gets a fixed localized whole-ebook label with no product
                    // name. An issue product gets the localized whole-issue label followed by the
                    // issue title. Any other product uses the e-product's own title.
                    if (eProduct.isCourseProduct()) {
                        return LocalizedString.getInstance()
                                .lookup("label.sharing.whole.ebook");
                    } else if (eProduct.isIssueProduct()) {
                        return LocalizedString.getInstance()
                                .lookup("label.sharing.whole.issue") + " " + eProduct.getIssueProduct()
                                .getTitle();
                    }

                    return eProduct.getTitle();
                }
            }
        } catch (Exception e) {
            logger.error("Could not determine title of sharing: " + this, e);
        }

        return "";
    }

    /**
     * gets the shared model identified by the sharing. Sharing may have only one of the shared models
     * 
     * @return SHARED_MODEL_TYPE_UNKNOWN if nothing found, SHARED_MODEL_TYPE_XXX if found
     */
    public SharedModelType getSharedModelType() {
        // Uses the same precedence as getSharedModel, so the reported type always describes the
        // object that getSharedModel returns. With no reference set, the result is
        // SHARED_MODEL_TYPE_UNKNOWN.
        if (getNote() != null) {
            return SharedModelType.SHARED_MODEL_TYPE_NOTE;
        } else if (getTopic() != null) {
            return SharedModelType.SHARED_MODEL_TYPE_USER_TOPIC;
        } else if (getAnswer() != null) {
            return SharedModelType.SHARED_MODEL_TYPE_ANSWER;
        } else if (getScenarioSpecification() != null) {
            return SharedModelType.SHARED_MODEL_TYPE_SCENARIO;
        } else if (getPermissionDefinition() != null) {
            return SharedModelType.SHARED_MODEL_TYPE_PERMISSION_DEFINITION;
        }

        return SharedModelType.SHARED_MODEL_TYPE_UNKNOWN;
    }

    /**
     * get the shared model of this sharing
     * 
     * @return the shared model found or null if not
     */
    public SharingModel getSharedModel() {
        if (getNote() != null) {
            return getNote();
        } else if (getTopic() != null) {
            return getTopic();
        } else if (getAnswer() != null) {
            return getAnswer();
        } else if (getScenarioSpecification() != null) {
            return getScenarioSpecification();
        } else if (getPermissionDefinition() != null) {
            return getPermissionDefinition();
        }

        return null;
    }

    /**
     * Sets only the field matching the runtime class and clears none of the others. Giving a topic
     * to a sharing that already references a note leaves both set, and the readers still report
     * the note. A null argument matches no instanceof test and reaches the warning, where
     * getClass() throws NullPointerException.
     */
    public void setSharedModel(SharingModel anySharingModel) {
        if (anySharingModel instanceof ILPTopic) {
            setTopic((ILPTopic) anySharingModel);
        } else if (anySharingModel instanceof ILPAnswer) {
            setAnswer((ILPAnswer) anySharingModel);
        } else if (anySharingModel instanceof ILPNote) {
            setNote((ILPNote) anySharingModel);
        } else if (anySharingModel instanceof ILPScenarioSpecification) {
            setScenarioSpecification((ILPScenarioSpecification) anySharingModel);
        } else if (anySharingModel instanceof ILPPermissionDefinition) {
            setPermissionDefinition((ILPPermissionDefinition) anySharingModel);
        } else {
            logger.warn("Unsupported sharing model class found: " + anySharingModel.getClass()
                    .getSimpleName());
        }
    }

    // ################################################################################################

    public enum SharedModelType {

        /**
         * The first value is a localization key, resolved on each getLocalizable call. The second
         * is returned unchanged by getCssClass. The answer type uses the class "exercise" rather
         * than "answer", and UNKNOWN has an empty class.
         */
        SHARED_MODEL_TYPE_UNKNOWN("unknown", ""),
        SHARED_MODEL_TYPE_USER_TOPIC("userTopic", "userTopic"), // topic
        SHARED_MODEL_TYPE_NOTE("note", "note"), // note
        SHARED_MODEL_TYPE_ANSWER("answer", "exercise"), // answer
        SHARED_MODEL_TYPE_SCENARIO("scenario", "scenario"), // scenario
        SHARED_MODEL_TYPE_PERMISSION_DEFINITION("permissionDefinition", "permissionDefinition"); // permissionDefinition

        private String localizable;
        private String cssClass;

        private SharedModelType(String localizable, String cssClass) {
            this.localizable = localizable;
            this.cssClass = cssClass;
        }

        public String getLocalizable() {
            // The stored key is looked up again on every call rather than cached; UNKNOWN looks up
            // the key "unknown".
            return LocalizedString.getInstance()
                    .lookup(localizable);
        }

        public String getCssClass() {
            return cssClass;
        }
    }
}
