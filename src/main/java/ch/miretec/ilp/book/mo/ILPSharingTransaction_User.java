/*
 * Maps one join table row that links a sharing transaction to a user;
 * ILPSharingTransaction.addUserObject creates one row per call. The foreign key column names match
 * those of the group link class, but the rows live in their own table.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("serial")
@DatabaseTable(tableName = ILPSharingTransaction_User.TABLE_NAME)
public class ILPSharingTransaction_User {

    private final static ILogger logger = ILPLogManager.getLogger(ILPSharingTransaction_User.class);
    
    public final static String TABLE_NAME = "Z_SHARINGTRANSACTION_USER";
    
    public final static String SHARINGTRANSACTION_FK_FIELD_NAME = "Z_SHARINGTRANSACTIONS";
    public final static String USER_FK_FIELD_NAME = "Z_USERS";

    @DatabaseField(columnName = PK_FIELD_NAME, generatedId = true, index = true)
    private Integer pk;
    
    /**
     * Foreign fields here are loaded with only their key set, so getILPSharingTransaction and
     * getUser fill them through the persistence manager on every call. Returning a field directly
     * would hand back an object holding only its key.
     */
    @DatabaseField(columnName = SHARINGTRANSACTION_FK_FIELD_NAME, foreign = true, index = true)
    private ILPSharingTransaction sharingTransaction;

    @DatabaseField(columnName = USER_FK_FIELD_NAME, foreign = true, index = true)
    private ILPUser user;

    public final static String PK_FIELD_NAME = "Z_PK";
    
    public ILPSharingTransaction_User() {
    }

    public ILPSharingTransaction_User(ILPSharingTransaction transaction, ILPUser user) {
        this.sharingTransaction = transaction;
        this.user = user;
    }

    public ILPSharingTransaction getILPSharingTransaction() {
        ILPPersistenceManager.instance().refreshSharingTransaction(sharingTransaction);
        return sharingTransaction;
    }

    public void setSharingTransaction(ILPSharingTransaction transaction) {
        this.sharingTransaction = transaction;
    }

    public ILPUser getUser() {
        ILPPersistenceManager.instance().refreshUser(user);
        return user;
    }

    public void setUser(ILPUser user) {
        this.user = user;
    }
}
