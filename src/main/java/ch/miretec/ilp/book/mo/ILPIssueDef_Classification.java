/*
 * Maps the Z_4ISSUES join table through ORMLite, pairing one issue definition with one
 * classification under a generated key. Its getters refresh each side through the persistence
 * manager before returning it.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPIssueDef_Classification.TABLE_NAME)
public class ILPIssueDef_Classification {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPIssueDef_Classification.class);

	public static final String TABLE_NAME             				= "Z_4ISSUES";

	public static final String PK_FIELD_NAME                     	= "Z_PK";
	public static final String ISSUEDEF_FK_FIELD_NAME               = "Z_7ISSUES";
	public static final String CLASSIFICATION_FK_FIELD_NAME         = "Z_4CLASSIFICATIONS1";
	
	/**
	 * Left unset by the constructors; the database generates it on insert.
	 */
	@DatabaseField(columnName = PK_FIELD_NAME, generatedId=true, index=true)
	private Integer pk;

	/**
	 * Without foreignAutoRefresh, ORMLite fills only the id of this object when reading a row,
	 * which is why the getters refresh it.
	 */
	@DatabaseField(columnName = ISSUEDEF_FK_FIELD_NAME, foreign=true, index=true)
	private ILPIssueDef issueDef;
	
	@DatabaseField(columnName = CLASSIFICATION_FK_FIELD_NAME, foreign=true, index=true)
	private ILPClassification classification;

	public ILPIssueDef_Classification() {
	}
	
	public ILPIssueDef_Classification(ILPIssueDef issueDef, ILPClassification classification) {
		this.issueDef = issueDef;
		this.classification = classification;
	}

	/**
	 * Refreshes the issue through the persistence manager on every call before returning it.
	 */
	public ILPIssueDef getILPIssueDef() {
		ILPPersistenceManager.instance().refreshIssue(issueDef);
		return issueDef;
	}

	public void setIssueDef(ILPIssueDef issueDef) {
		this.issueDef = issueDef;
	}

	public ILPClassification getClassification() {
		ILPPersistenceManager.instance().refreshClassification(classification);
		return classification;
	}

	public void setClassification(ILPClassification classification) {
		this.classification = classification;
	}
	
	
}
