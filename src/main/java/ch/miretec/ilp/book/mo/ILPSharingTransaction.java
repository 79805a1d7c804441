/*
 * Persists a sharing transaction: an ID without colons, a creation date, a title and text, a
 * numeric state code, an owning user, and an ORMLite collection of ILPSharing items that is
 * created lazily. Links to recipient users and groups are kept in separate join tables, written as
 * ILPSharingTransaction_User and ILPSharingTransaction_Group rows through the persistence
 * manager's DAOs. The two nested enums turn data into display text and CSS classes. The state
 * comes from the stored code, while the direction is computed against the current user on each
 * call. The count and lookup methods walk the sharings field directly, so that collection has to
 * be loaded or assigned first.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@SuppressWarnings("serial")
@DatabaseTable(tableName = ILPSharingTransaction.TABLE_NAME)
public class ILPSharingTransaction extends AbstractCoreDataModel {

	private final static ILogger logger = ILPLogManager.getLogger(ILPSharingTransaction.class);
	
	public final static String TABLE_NAME = "ZILPSHARINGTRANSACTION";
	public final static String TRANSACTION_ID_NAME = "ZTRANSACTIONID";
	public final static String OWNER_FK_FIELD_NAME = "ZOWNER";
	public final static String CREATION_DATE_NAME = "ZCREATIONDATE";
	public final static String TEXT_NAME = "ZTEXT";
	public final static String TITLE_NAME = "ZTITLE";
	public final static String TRANSACTION_STATE_NAME = "ZTRANSACTIONSTATE";
	
	public enum TransactionState {
		TRANSACTION_STATE_UNKNOWN(0, "sharing.label.transaction.state.unknown", "statusSharingUnknown"),
		TRANSACTION_STATE_UNSENT (1, "sharing.label.transaction.state.unsent",  "statusSharingUnknown"),
		TRANSACTION_STATE_SENT(2, "sharing.label.transaction.state.sent",  "statusSharingAccepted"),
		TRANSACTION_STATE_DENIED(3, "sharing.label.transaction.state.denied", "statusSharingRejected"),
		TRANSACTION_STATE_IMPORTED(4, "sharing.label.transaction.state.imported",  "statusSharingAccepted"),
		TRANSACTION_STATE_MISSING_ACCEPT(5, "sharing.label.transaction.state.missingAccept",  "statusSharingPartiallyAccepted"),
		TRANSACTION_STATE_MISSING_COURSE(6, "sharing.label.transaction.state.missingCourse",  "statusSharingPartiallyAccepted"),
		TRANSACTION_STATE_DELETED(7, "sharing.label.transaction.state.deleted", "statusSharingUnknown"),
		TRANSACTION_STATE_RECEIVED(8, "sharing.label.transaction.state.received", "statusSharingPartiallyAccepted");
		
		/**
		 * This map is filled in the static block below and not in the constructor. Enum constants
		 * are created before the enum's other static fields are initialized, so the map would
		 * still be null inside the constructor.
		 */
		private static final Map<Integer, TransactionState> lookup = new HashMap<Integer, TransactionState>();
		
		static {
	        for (TransactionState t : EnumSet.allOf(TransactionState.class)) {
	            lookup.put(t.getCode(), t );	        
	        }
	    }
		
		private int code;
		private String localizable;
		private String cssClass;
		
		private TransactionState(int code, String localizable, String cssClass) {
			this.code = code;
			this.localizable = localizable;
			this.cssClass = cssClass;
		}
		
		/**
		 * The key is resolved through LocalizedString on every call, so the constant holds only
		 * the key and the text follows the current lookup.
		 */
		public String getLocalizable() {
			return LocalizedString.getInstance().lookup(localizable);
		}
		
		public String getCssClass() {
		    return cssClass;
        }
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Returns null for a code with no constant. For example, get(9) gives null and get(4)
		 * gives TRANSACTION_STATE_IMPORTED.
		 */
		public static TransactionState get(int code) {
			return lookup.get(code);
		}
		
		/**
		 * Parses the text as a decimal int, so "6" gives TRANSACTION_STATE_MISSING_COURSE.
		 * Non-numeric text or null throws NumberFormatException before the lookup.
		 */
		public static TransactionState get(String code) {		    
			int codeInt = Integer.parseInt(code);
			return lookup.get(codeInt);
        }
	}
	
	/**
	 * The direction is never stored; getTransactionType picks one of these constants by comparing
	 * the owner with the current user.
	 */
	public enum TransactionDirectionType {
		TRANSACTION_DIRECTION_UNKNOWN("unknown", ""),
		TRANSACTION_DIRECTION_IN ("in", "transactionIn"),
		TRANSACTION_DIRECTION_OUT("out", "transactionOut");
		
		private String localizable;
		private String cssClass;
		
		private TransactionDirectionType(String localizable, String cssClass) {
			this.localizable = localizable;
			this.cssClass = cssClass;
		}
		
		public String getLocalizable() {
			return LocalizedString.getInstance().lookup(localizable);
		}
		
		public String getCssClass() {
		    return cssClass;
		}
	}
	
	@DatabaseField(columnName = TRANSACTION_ID_NAME, canBeNull = false, index = true)
	private String transactionID;
	
	@DatabaseField(columnName = CREATION_DATE_NAME, canBeNull = false)
	private DateTime creationDate;
	
	@DatabaseField(columnName = TITLE_NAME, canBeNull = true)
	private String title;
	
	@DatabaseField(columnName = TEXT_NAME, canBeNull = true)
	private String text;
	
	/**
	 * Holds the TransactionState code rather than the enum, so the column keeps plain integers
	 * from 0 to 8. setTransactionState writes the code and getTransactionState maps it back.
	 */
	@DatabaseField(columnName = TRANSACTION_STATE_NAME, canBeNull = true)
	private Integer transactionStateType;
	
	/**
	 * Loaded sharings are ordered by the ZCREATIONDATE column of their table. The field name is
	 * also passed as the string "sharings" in getSharings, so renaming the field breaks that call.
	 */
	@ForeignCollectionField(orderColumnName = ILPSharingTransaction.CREATION_DATE_NAME)
	private ForeignCollection<ILPSharing> sharings;

	/**
	 * Auto refresh fills in the owner's fields whenever the transaction is read, following nested
	 * foreign objects up to three levels deep.
	 */
	@DatabaseField(columnName = OWNER_FK_FIELD_NAME, foreign = true, index = true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=3)
	private ILPUser owner;
	
	/**
	 * ORMLite builds the rows it reads through this constructor, and it skips the colon check.
	 */
	public ILPSharingTransaction() {
	}
	
	public ILPSharingTransaction(String id, DateTime creationDate) throws IllegalArgumentException {
	    // A null id fails here with a NullPointerException. The same colon rule is repeated in
	    // setTransactionID, so both ways of setting the ID enforce it.
	    if (id.contains(":")) {
	        throw new IllegalArgumentException("Invalid character \":\" in transaction id: " + id);
	    }
		this.transactionID = id;
		this.creationDate = creationDate;
	}

	public ForeignCollection<ILPSharing> getSharings() {
	    // A transaction built in code has no collection yet, so an empty one is assigned to the
	    // "sharings" field on first access and refreshed from the database. On SQLException the
	    // error is logged, a notice code is shown and the field is returned as it stands.
	    if (sharings == null) {
	        try {
	            ILPPersistenceManager.instance().getSharingTransactionDao().assignEmptyForeignCollection(this, "sharings");
	            sharings.refreshCollection();
	        } catch (SQLException f) {
	            logger.error("Could not create empty foreign collection for sharings", f);
	            ILPBaseRegistry.instance().getViewHelper().
	                displayNoticeCode("message.internalError");
	        }
	    }
		return sharings;
	}

	public void setSharings(ForeignCollection<ILPSharing> sharings) {
		this.sharings = sharings;
	}

    /**
     * Add a sharing object
     * 
     * @param ilpSharing
     *            the sharing object to add
     */
    public void addSharingsObject(ILPSharing ilpSharing) {
        // This goes through getSharings so that the collection exists before the add.
        getSharings().add(ilpSharing);
    }

    /**
     * Remove a sharing object
     * 
     * @param ilpSharing
     *            the sharing object to remove
     */
    public void removeSharingsObject(ILPSharing ilpSharing) {
        getSharings().remove(ilpSharing);
    }

    /**
     * Writes one join row with a plain create. The transaction and the user should already be
     * stored, so that their keys can fill the foreign columns.
     */
    public void addUserObject(ILPUser user) throws SQLException {
        ILPSharingTransaction_User stu = new ILPSharingTransaction_User(this, user);
        ILPPersistenceManager.instance().getSharingTransactionUserDao().create(stu);
    }

    public void addGroupObject(ILPGroup group) throws SQLException {
        ILPSharingTransaction_Group stg = new ILPSharingTransaction_Group(this, group);
        // Unlike addUserObject, the group link is written with createIfNotExists.
        ILPPersistenceManager.instance().getSharingTransactionGroupDao().createIfNotExists(stg);
    }

    /**
     * Makes the stored group links follow the given list. A link row is written for each given
     * group, and that group is struck from the list of currently linked groups. Each group left
     * over is unlinked by deleting rows that match both its key and this transaction's key.
     * Example: linked {A, B} and given {B, C} writes links for B and C, leaves A in existingGroups
     * and deletes A's row. Removal relies on ILPGroup.equals, and an empty list deletes every
     * link.
     */
    public void setGroupObjects(List<ILPGroup> groups) throws SQLException {
        List<ILPGroup> existingGroups = ILPCourseManager.instance().fetchGroups_fromTransaction(this);
        for (ILPGroup group : groups) {
            ILPSharingTransaction_Group stg = new ILPSharingTransaction_Group(this, group);
            ILPPersistenceManager.instance().getSharingTransactionGroupDao().createIfNotExists(stg);
            existingGroups.remove(group);
        }
        for (ILPGroup group : existingGroups) {
            DeleteBuilder<ILPSharingTransaction_Group, Integer> deleteBuilder = ILPPersistenceManager.instance().getSharingTransactionGroupDao().deleteBuilder();
            deleteBuilder.where().eq(ILPSharingTransaction_Group.GROUP_FK_FIELD_NAME, group.getPk()).and().eq(ILPSharingTransaction_Group.SHARINGTRANSACTION_FK_FIELD_NAME, getPk());
            deleteBuilder.delete();
        }
    }

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
        if (transactionID.contains(":")) {
            throw new IllegalArgumentException("Invalid character \":\" in transaction id: " + transactionID);
        }
		this.transactionID = transactionID;
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public ILPUser getOwner() {
		return owner;
	}

	public void setOwner(ILPUser owner) {
		this.owner = owner;
	}
	
	public List<ILPGroup> getGroups() {
	    return ILPCourseManager.instance().fetchGroups_fromTransaction(this);
	}
	
	public List<ILPCourseDef> getGrantedCourses() {
	    return ILPCourseManager.instance().fetchGrantedCoursesOfGroupsOfSharingTransaction(this);
	}
	
	/**
	 * Counts the sharings that carry a topic. The counting methods below follow the same pattern
	 * for other references, so one sharing can add to several totals if more than one of its
	 * references is set.
	 */
	public Integer getNumberOfUserTopics() {
	    int i = 0;
	    for (ILPSharing ilpSharing : sharings) {
            if (ilpSharing.getTopic() != null)
                i++;
        }
	    return i;
	}
	
	public Integer getNumberOfNotes() {
	    int i = 0;
        for (ILPSharing ilpSharing : sharings) {
            if (ilpSharing.getNote() != null)
                i++;
        }
        return i;
    }
	
	public Integer getNumberOfAnswers() {
	    int i = 0;
        for (ILPSharing ilpSharing : sharings) {
            if (ilpSharing.getAnswer() != null)
                i++;
        }
        return i;
    }

	public Integer getNumberOfScenarios() {
	    int i = 0;
        for (ILPSharing ilpSharing : sharings) {
            if (ilpSharing.getScenarioSpecification() != null)
                i++;
        }
        return i;
    }
	
	public Integer getNumberOfPermissionDefinitions() {
	    int i = 0;
        for (ILPSharing ilpSharing : sharings) {
            if (ilpSharing.getPermissionDefinition() != null)
                i++;
        }
        return i;
    }
	
	public Integer getDataSize() {
	    return -1;
	}
	
    /**
     * The local owner is the current user and shadows the field, which is read as this.owner.
     * Example: with current user U, an owner U gives OUT and an owner V gives IN. With no current
     * user the result is UNKNOWN, whatever the owner is.
     */
    public TransactionDirectionType getTransactionType() {
        ILPUser owner = ILPBookRegistry.instance().getCurrentUser();
        if (owner == null) {
            return TransactionDirectionType.TRANSACTION_DIRECTION_UNKNOWN;
        }
        if (owner.equals(this.owner)) {
            return TransactionDirectionType.TRANSACTION_DIRECTION_OUT;
        }
        else
            return TransactionDirectionType.TRANSACTION_DIRECTION_IN;
    };

    public TransactionState getTransactionState() {
        // The stored Integer is unboxed to pick the int overload, and a code with no constant
        // yields null.
        return TransactionState.get(transactionStateType);
    }

    public Integer getTransactionStateType() {
        return transactionStateType;
    }

    public void setTransactionState(TransactionState transactionState) {
        this.transactionStateType = transactionState.getCode();
    }
    
    /**
     * For a sharing transaction get all shared answers related to a given exercise
     * 
     * @param exercise The exercise that the answers belong to
     * @return List of answers 
     */
    public List<ILPAnswer> getSharedAnswers(ILPExercise exercise) {
        // Keeps answers whose question belongs to the given exercise. Sharings without an answer
        // and answers without a question are skipped. The result is an empty list, not null, when
        // nothing matches. The exercise must not be null, since equals is called on it.
        List<ILPAnswer> answerList = new ArrayList<ILPAnswer>();
        for (ILPSharing sh : sharings) {
            ILPAnswer answer = sh.getAnswer();
            if (answer != null) {
                if (answer.getQuestion() != null) {
                    if (exercise.equals(answer.getQuestion().getExercise())) {
                        answerList.add(answer);
                    }
                }
            }
        }
        return answerList;
    }
    
    /**
     * For a sharing transaction get a shared answer related to a given question,
     * if available. If not this method will return null.
     * 
     * @param question The question that the answer belongs to
     * @return the answer or null, if no shared answer for this 
     * question has been found in the sharing transaction
     */
    public ILPAnswer getSharedAnswerForQuestion(ILPQuestion question) {
        // A closeable iterator is used so that the database cursor behind the collection is closed
        // in the finally block, even when the loop returns early with a match.
        CloseableIterator<ILPSharing> iterator = sharings.closeableIterator();
        try {
            while (iterator.hasNext()) {
                ILPSharing sh = iterator.next();
                ILPAnswer answer = sh.getAnswer();
                if (answer != null) {
                    // Only answers of type ANSWER_TYPE_SHARED count, and the first one whose
                    // question equals the argument is returned.
                    if (ILPAnswer.AnswerType.ANSWER_TYPE_SHARED == answer.getAnswerType()) {
                        if (question.equals(answer.getQuestion())) {
                            return answer;
                        }
                    }
                }
            }
        } finally {
            iterator.closeQuietly();
        }
        return null;
    }
    
    public String displayName() {
        // A null title prints as "null". The creation date column is non-null, and ConverterUtil
        // decides how the date is formatted.
        return title + " | " + ConverterUtil.formatShortDate(creationDate.toDate());
    }

    @Override
    public int hashCode() {
        // Combines the base class hash with the transaction ID hash, so objects that are equal
        // under equals also hash alike. A null ID adds 0.
        return super.hashCode() * 31 +
            (getTransactionID() == null ? 0 : getTransactionID().hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base class check runs first. Only if it passes are the class and transaction ID
        // compared, with two null IDs counting as equal.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ILPSharingTransaction other = (ILPSharingTransaction) obj;
        if (getTransactionID() == null) {
            if (other.getTransactionID() != null)
                return false;
        } else if (!getTransactionID().equals(other.getTransactionID()))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ILPSharingTransaction [title=" + getTitle() + ", transactionID=" + getTransactionID() + "]";
    }

    public List<ILPPermissionDefinition> getAllPermissionDefinitions() throws SQLException {
        return ILPCourseManager.instance().fetchPermissionDefinitionsOfTransaction(this);
    }
}
