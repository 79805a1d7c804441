/*
 * Maps one join table row that links a sharing transaction to a group, with a generated key.
 * ILPSharingTransaction writes these rows in addGroupObject and setGroupObjects, and
 * setGroupObjects deletes them by matching the two foreign key column names defined here.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("serial")
@DatabaseTable(tableName = ILPSharingTransaction_Group.TABLE_NAME)
public class ILPSharingTransaction_Group {

    private final static ILogger logger = ILPLogManager.getLogger(ILPSharingTransaction_Group.class);
    
    public final static String TABLE_NAME = "Z_SHARINGTRANSACTION_GROUP";
    
    public final static String SHARINGTRANSACTION_FK_FIELD_NAME = "Z_SHARINGTRANSACTIONS";
    public final static String GROUP_FK_FIELD_NAME = "Z_GROUPS";
    
    @DatabaseField(columnName = PK_FIELD_NAME, generatedId = true, index = true)
    private Integer pk;
    
    /**
     * Without foreignAutoRefresh, only the key of each foreign object is loaded. That is why both
     * getters refresh the object through the persistence manager before returning it.
     */
    @DatabaseField(columnName = GROUP_FK_FIELD_NAME, foreign = true, index = true)
    private ILPGroup group;

    @DatabaseField(columnName = SHARINGTRANSACTION_FK_FIELD_NAME, foreign = true, index = true)
    private ILPSharingTransaction sharingTransaction;

    public final static String PK_FIELD_NAME = "Z_PK";
    
    public ILPSharingTransaction_Group() {
    }

    public ILPSharingTransaction_Group(ILPSharingTransaction transaction, ILPGroup group) {
        this.group = group;
        this.sharingTransaction = transaction;
    }

    public ILPSharingTransaction getSharingTransaction() {
        ILPPersistenceManager.instance().refreshSharingTransaction(sharingTransaction);
        return sharingTransaction;
    }

    public void setSharingTransaction(ILPSharingTransaction sharingTransaction) {
        this.sharingTransaction = sharingTransaction;
    }

    /**
     * The refresh runs on every call, so each read goes back to the database.
     */
    public ILPGroup getILPGroup() {
        ILPPersistenceManager.instance().refreshGroup(group);
        return group;
    }

    public void setGroup(ILPGroup group) {
        this.group = group;
    }
}
