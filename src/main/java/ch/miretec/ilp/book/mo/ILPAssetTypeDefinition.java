/*
 * Maps one ZILPASSETTYPEDEFINITION row through ORMLite. It holds the per-type settings of an
 * asset: a required identifier, a name, a local directory, preload and unzip flags, and integer
 * codes for encryption type, format and app storage. It also keeps foreign links to the owning
 * asset definition and to an environment. The class has no logic beyond accessors and toString.
 * The public column-name constants let queries refer to columns without repeating literals.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ZILPASSETTYPEDEFINITION")
public class ILPAssetTypeDefinition extends AbstractCoreDataModel {

	public final static String ASSET_TYPE_DEFINITION_IDENTIFIER_FIELD_NAME = "ZASSETTYPEDEFINITIONIDENTIFIER";
	public final static String NAME_FIELD_NAME = "ZNAME";
	public final static String LOCAL_DIR_FIELD_NAME = "ZLOCALDIR";
	public final static String PRELOAD_FIELD_NAME = "ZPRELOAD";
	public final static String UNZIP_FIELD_NAME = "ZUNZIP";
	public final static String ENCRYPTION_TYPE_FIELD_NAME = "ZENCRYPTIONTYPE";
	public final static String FORMAT_FIELD_NAME = "ZFORMAT";
	public final static String APP_STORAGE_FIELD_NAME = "ZAPPSTORAGE";
	public static final String ASSET_DEFINITION_FK_FIELD_NAME = "ZASSETDEFINITION";
	public static final String ENVIRONMENT_FK_FIELD_NAME = "ZENVIRONMENT";

	public final static String ASSET_TYPE_STRATEGY_SCENARIO = "SCENARIO";
	public final static String ASSET_TYPE_STRATEGY_MEDIA_EDIT = "MEDIA-EDIT";

	/**
	 * This is the only column declared non-null, and it is indexed for lookups by identifier.
	 */
	@DatabaseField(canBeNull = false, columnName = ASSET_TYPE_DEFINITION_IDENTIFIER_FIELD_NAME, index = true)
	private String assetTypeDefinitionIdentifier;

	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String name;

	@DatabaseField(columnName = LOCAL_DIR_FIELD_NAME)
	private String localDir;

	/**
	 * The Boolean and Integer columns here are boxed and nullable, so their getters can return
	 * null. Code that unboxes them must check for null first.
	 */
	@DatabaseField(columnName = PRELOAD_FIELD_NAME)
	private Boolean preload;

	@DatabaseField(columnName = UNZIP_FIELD_NAME)
	private Boolean unzip;

	@DatabaseField(columnName = ENCRYPTION_TYPE_FIELD_NAME)
	private Integer encryptionType;

	/**
	 * Loading this row also loads the referenced asset definition, up to three nested levels deep.
	 * Unlike the foreign keys in ILPAssetProduct, this column is not indexed.
	 */
	@DatabaseField(columnName = ASSET_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPAssetDefinition assetDefinition;

	@DatabaseField(columnName = FORMAT_FIELD_NAME)
	private Integer format;

	@DatabaseField(columnName = APP_STORAGE_FIELD_NAME)
	private Integer appStorage;

	/**
	 * The environment is auto-refreshed on load like the asset definition, and it is likewise not
	 * indexed.
	 */
	@DatabaseField(columnName = ENVIRONMENT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPEnvironment environment;

	private static ILogger logger = ILPLogManager.getLogger(ILPAssetTypeDefinition.class);

	public String getAssetTypeDefinitionIdentifier() {
		return assetTypeDefinitionIdentifier;
	}

	public void setAssetTypeDefinitionIdentifier(String assetTypeDefinitionIdentifier) {
		this.assetTypeDefinitionIdentifier = assetTypeDefinitionIdentifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public Boolean getPreload() {
		return preload;
	}

	public void setPreload(Boolean preload) {
		this.preload = preload;
	}

	public Boolean getUnzip() {
		return unzip;
	}

	public void setUnzip(Boolean unzip) {
		this.unzip = unzip;
	}

	public Integer getEncryptionType() {
		return encryptionType;
	}

	public void setEncryptionType(Integer encryptionType) {
		this.encryptionType = encryptionType;
	}

	public ILPAssetDefinition getAssetDefinition() {
		return assetDefinition;
	}

	public void setAssetDefinition(ILPAssetDefinition assetDefinition) {
		this.assetDefinition = assetDefinition;
	}

	public Integer getFormat() {
		return format;
	}

	public void setFormat(Integer format) {
		this.format = format;
	}

	public Integer getAppStorage() {
		return appStorage;
	}

	public void setAppStorage(Integer appStorage) {
		this.appStorage = appStorage;
	}

	public ILPEnvironment getEnvironment() {
		return environment;
	}

	public void setEnvironment(ILPEnvironment environment) {
		this.environment = environment;
	}

	/**
	 * The output leaves out both foreign references. Printing therefore never walks into the
	 * linked asset definition or environment.
	 */
	@Override
	public String toString() {
		return "ILPAssetTypeDefinition [assetTypeDefinitionIdentifier=" + assetTypeDefinitionIdentifier + ", name=" + name + ", localDir=" + localDir + ", preload=" + preload + ", unzip=" + unzip + ", encryptionType="
				+ encryptionType + ", format=" + format + ", appStorage=" + appStorage + "]";
	}
}
