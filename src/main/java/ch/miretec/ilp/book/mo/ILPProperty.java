/*
 * Maps a key/value setting row that can be attached to an agent, eProduct, environment, mandant or
 * user through optional foreign keys. Each row also carries integer target and asset-stage codes,
 * which default to 0. Values pass through ILPBookSettingsHelper: setValueEncrypted encrypts before
 * storing, getValue always decrypts, and the typed accessors parse the decrypted text. setValue
 * stores its argument unchanged, yet reads still go through decryption.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPProperty.TABLE_NAME)
public class ILPProperty extends AbstractCoreDataModel {// NO_UCD
	private static ILogger logger = ILPLogManager.getLogger(ILPProperty.class);

	public static final String TABLE_NAME = "ZILPPROPERTY";
	public static final String KEY_FIELD_NAME = "ZKEY";
	public static final String VALUE_FIELD_NAME = "ZVALUE";
	public static final String AGENT_FK_FIELD_NAME = "ZAGENT";
	public static final String E_PRODUCT_FK_FIELD_NAME = "ZEPRODUCT";
	public static final String ENVIRONMENT_FK_FIELD_NAME = "ZENVIRONMENT";
	public static final String MANDANT_FK_FIELD_NAME = "ZMANDANT";
	public static final String USER_FK_FIELD_NAME = "ZUSER";
	public static final String TARGET_FIELD_NAME = "ZTARGET";
	public static final String ASSET_STAGE_FIELD_NAME = "ZASSETSTAGE"; 

	@DatabaseField(columnName = ILPProperty.AGENT_FK_FIELD_NAME, index = true, foreign = true)//NO_UCD
	private ILPAgent agent;

	@DatabaseField(columnName = ILPProperty.E_PRODUCT_FK_FIELD_NAME, index = true, foreign = true)//NO_UCD
	private ILPEProduct eProduct;

	@DatabaseField(columnName = ILPProperty.ENVIRONMENT_FK_FIELD_NAME, index = true, foreign = true)//NO_UCD
	private ILPEnvironment environment;

	/**
	 * The key is NOT NULL and indexed; the value column may be null, and the typed accessors then
	 * return null.
	 */
	@DatabaseField(canBeNull = false, columnName = ILPProperty.KEY_FIELD_NAME, index = true)//NO_UCD
	private String key;

	@DatabaseField(canBeNull = true, columnName = ILPProperty.VALUE_FIELD_NAME)//NO_UCD
	private String value;

	@DatabaseField(columnName = ILPProperty.MANDANT_FK_FIELD_NAME, index = true, foreign = true)//NO_UCD
	private ILPMandant mandant;

	@DatabaseField(columnName = ILPProperty.USER_FK_FIELD_NAME, index = true, foreign = true)//NO_UCD
	private ILPUser user;

	@DatabaseField(columnName = ILPProperty.TARGET_FIELD_NAME, index = true)//NO_UCD
	private Integer target = 0;

	@DatabaseField(columnName = ILPProperty.ASSET_STAGE_FIELD_NAME, index = true)//NO_UCD
	private Integer assetStage = 0;

	public ILPProperty() {
		super();
	}

    public boolean isEProductProperty() {
        return this.geteProduct() != null;
    }

    public ILPIssueDef getIssueDef() {
        // eProduct is dereferenced without a check, so this needs an eProduct-bound property; it
        // returns null when that eProduct has no issue product or the issue product has no issue.
        if (this.eProduct.getIssueProduct() != null && this.eProduct.getIssueProduct().getIssue() != null) {
            return this.eProduct.getIssueProduct().getIssue();
        }
        return null;
    }

	public Integer getTarget() {
		return target;
	}

	public void setTarget(Integer target) {
		this.target = target;
	}

	public ILPBaseTypes.TargetType getTargetType() {
		// Converts the stored code through TargetType.get; a new property starts at code 0.
		return ILPBaseTypes.TargetType.get(this.target.intValue());
	}

	public void setTargetType(ILPBaseTypes.TargetType targetType) {
		this.target = targetType.getCode();
	}

	public Integer getAssetStage() {
		return assetStage;
	}

	public void setAssetStage(Integer assetStage) {
		this.assetStage = assetStage;
	}

	public ILPBaseTypes.AssetStageType getAssetStageType() {
		return ILPBaseTypes.AssetStageType.get(this.assetStage);
	}

	public void setAssetStageType(ILPBaseTypes.AssetStageType assetStageType) {
		this.assetStage = assetStageType.getCode();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		// Every read decrypts, passing the property itself to the helper along with the stored
		// text.
		return this.getValueDecrypted();
	}

	public String getValueDecrypted() {
		return ILPBookSettingsHelper.instance().decryptPropertyValue_forProperty(this.value, this);
	}

	public void setValue(String value) {
		// Stores the text without encrypting; setValueEncrypted is the encrypting counterpart.
		this.value = value;
	}

	public void setValueEncrypted(String value) {
		this.value = ILPBookSettingsHelper.instance().encryptPropertyValue_forProperty(value, this);
	}

	public Boolean boolValue() {
		// The null test reads the raw field while parsing uses the decrypted text;
		// Boolean.parseBoolean gives true only for "true" in any letter case and false for any
		// other text.
		if (this.value != null) {
			return Boolean.parseBoolean(getValue());
		}

		return null;
	}

	public Integer intValue() {
		// Integer.parseInt throws NumberFormatException when the decrypted text is not a whole
		// number, for example "12.5".
		if (this.value != null) {
			return Integer.parseInt(getValue());
		}

		return null;
	}

	public Float floatValue() {
		// Float.parseFloat likewise throws NumberFormatException on text it cannot parse.
		if (this.value != null) {
			return Float.parseFloat(getValue());
		}

		return null;
	}

	public String stringValue() {
		return this.getValue();
	}

	public ILPEProduct geteProduct() {
		return eProduct;
	}

	public void setEProduct(ILPEProduct eProduct) {
		this.eProduct = eProduct;
	}

	public ILPEnvironment getEnvironment() {
		return environment;
	}

	public void setEnvironment(ILPEnvironment environment) {
		this.environment = environment;
	}

	public ILPMandant getMandant() {
		return mandant;
	}

	public void setMandant(ILPMandant mandant) {
		this.mandant = mandant;
	}

	public ILPUser getUser() {
		return user;
	}

	public void setUser(ILPUser user) {
		this.user = user;
	}

	/**
	 * Writes the same field as setEProduct.
	 */
	public void seteProduct(ILPEProduct eProduct) {
		this.eProduct = eProduct;
	}

	public ILPAgent getAgent() {
		return agent;
	}

	public void setAgent(ILPAgent agent) {
		this.agent = agent;
	}

}
