/*
 * Maps one row of a link table that pairs an ILPEProduct with an ILPClassification through two
 * foreign-key columns. Neither reference is auto-refreshed on load, so each getter asks
 * ILPPersistenceManager to refresh the referenced object before returning it. Setters only assign
 * the field and write nothing to the database.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPEProduct_Classification.TABLE_NAME)
public class ILPEProduct_Classification {
	/**
	 * The annotations below use these constants, so a column is renamed by changing its string
	 * here.
	 */
	public static final String TABLE_NAME = "Z_EPRODUCT_CLASSIFICATION";
	public static final String PK_ID_FIELD_NAME = "Z_PK";
	public static final String EPRODUCT_FK_FIELD_NAME = "Z_EPRODUCTFK";
	public static final String CLASSIFICATION_FK_FIELD_NAME = "Z_4CLASSIFICATIONS2";

	private static ILogger logger = ILPLogManager.getLogger(ILPEProduct_Classification.class);

	/**
	 * Generated on insert, so this stays null on objects built with either constructor until they
	 * are saved.
	 */
	@DatabaseField(generatedId = true, columnName = PK_ID_FIELD_NAME, index=true)
	private Integer pk;

	/**
	 * With foreignAutoRefresh off, a loaded row holds an ILPEProduct with only its id filled until
	 * getEProduct refreshes it.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = false, columnName = EPRODUCT_FK_FIELD_NAME, index=true)
	private ILPEProduct eProduct;

	@DatabaseField(foreign = true, foreignAutoRefresh = false, columnName = CLASSIFICATION_FK_FIELD_NAME, index=true)
	private ILPClassification classification;

	/**
	 * ORMLite uses this no-argument constructor to build instances when reading rows.
	 */
	public ILPEProduct_Classification() {
	}

	public ILPEProduct_Classification(ILPEProduct eProduct, ILPClassification classification) {
		this.eProduct = eProduct;
		this.classification = classification;
	}

	/**
	 * Get the value of eProduct
	 * 
	 * @return the eProduct
	 */
	public ILPEProduct getEProduct() {
		// The refresh runs on every call, not only the first, so repeated reads repeat the work.
		ILPPersistenceManager.instance().refreshEProduct(eProduct);
		return eProduct;
	}

	/**
	 * Set the value of eProduct
	 * 
	 * @param eProduct
	 *            the eProduct to set
	 */
	public void setEProduct(ILPEProduct eProduct) {
		this.eProduct = eProduct;
	}

	/**
	 * Get the value of classification
	 * 
	 * @return the classification
	 */
	public ILPClassification getClassification() {
		ILPPersistenceManager.instance().refreshClassification(classification);
		return classification;
	}

	/**
	 * Set the value of classification
	 * 
	 * @param classification
	 *            the classification to set
	 */
	public void setClassification(ILPClassification classification) {
		this.classification = classification;
	}

}
