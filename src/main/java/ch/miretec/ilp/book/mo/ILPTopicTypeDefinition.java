/*
 * Maps one row of the topic type definition table. The row holds a required, indexed identifier, a
 * name, a format, an unzip flag, an app storage number and an encryption type stored as an
 * integer, plus optional links to an environment and a topic definition. getEncryptionTypeEnum
 * turns the stored integer into an ILPBaseTypes.EncryptionType through that type's get lookup,
 * while getEncryptionType and setEncryptionType work on the raw number.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPTopicTypeDefinition.TABLE_NAME)
public class ILPTopicTypeDefinition extends AbstractCoreDataModel{

	private static ILogger logger = ILPLogManager.getLogger(ILPTopicTypeDefinition.class);

	public static final String TABLE_NAME = "ZILPTOPICTYPEDEFINITION";
	public static final String APP_STORAGE_FIELD_NAME = "ZAPPSTORAGE";
	public static final String NAME_FIELD_NAME = "ZNAME";
	public static final String FORMAT_FIELD_NAME = "ZFORMAT";
	public static final String UNZIP_FIELD_NAME = "ZUNZIP";
	public static final String TOPIC_TYPE_DEFINITION_IDENTIFIER_FIELD_NAME = "ZTOPICTYPEDEFINITIONIDENTIFIER";
	public static final String ENCRYPTION_TYPE_FIELD_NAME = "ZENCRYPTIONTYPE";
	public static final String TOPIC_DEFINITION_FK_FIELD_NAME = "ZTOPICDEFINITION";
	public static final String ENVIRONMENT_FK_FIELD_NAME = "ZENVIRONMENT";

	/**
	 * Optional, and auto-refreshed up to three levels deep when the row is read.
	 */
	@DatabaseField(columnName = ENVIRONMENT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPEnvironment environment;

	/**
	 * ORMLite reads and writes this field directly by default, so the spelling differences between
	 * the field, its getter and setTopicTypeDefinitionIdentifier do not change what is stored.
	 */
	@DatabaseField(columnName = TOPIC_TYPE_DEFINITION_IDENTIFIER_FIELD_NAME, index = true, canBeNull = false)
	private String topicTypeDefinitionIDentifier;

	@DatabaseField(columnName = APP_STORAGE_FIELD_NAME)
	private Integer appStorage;

	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String name;

	@DatabaseField(columnName = FORMAT_FIELD_NAME)
	private String format;

	@DatabaseField(columnName = UNZIP_FIELD_NAME)
	private Boolean unzip;

	/**
	 * Defaults to 0, so a new instance stores a value even if the setter is never called, and 0 is
	 * then the value getEncryptionTypeEnum looks up.
	 */
	@DatabaseField(columnName = ENCRYPTION_TYPE_FIELD_NAME)
	private Integer encryptionType = 0;

	/**
	 * A column of its own, separate from ILPTopicDefinition's link to its type definition; the two
	 * can point at different rows, and the level cap bounds the auto refresh that follows them
	 * back and forth.
	 */
	@DatabaseField(columnName = TOPIC_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPTopicDefinition topicDefinition;

	public String getTopicTypeDefinitionIDentifier() {
		return topicTypeDefinitionIDentifier;
	}

	public void setTopicTypeDefinitionIdentifier(final String topicTypeDefinitionIDentifier) {
		this.topicTypeDefinitionIDentifier = topicTypeDefinitionIDentifier;
	}

	public Integer getEncryptionType() {
		return encryptionType;
	}

	public ILPBaseTypes.EncryptionType getEncryptionTypeEnum() {
		return ILPBaseTypes.EncryptionType.get(encryptionType);
	}

	public void setEncryptionType(final Integer encryptionType) {
		this.encryptionType = encryptionType;
	}

	public Integer getAppStorage() {
		return appStorage;
	}

	public void setAppStorage(final Integer appStorage) {
		this.appStorage = appStorage;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(final String format) {
		this.format = format;
	}

	public Boolean getUnzip() {
		return unzip;
	}

	public void setUnzip(final Boolean unzip) {
		this.unzip = unzip;
	}

	public ILPTopicDefinition getTopicDefinition() {
		return topicDefinition;
	}

	public void setTopicDefinition(ILPTopicDefinition topicDefinition) {
		this.topicDefinition = topicDefinition;
	}

	public ILPEnvironment getEnvironment() {
		return environment;
	}

	public void setEnvironment(ILPEnvironment environment) {
		this.environment = environment;
	}

	@Override
	public String toString() {
		return "ILPTopicTypeDefinition [topicTypeDefinitionIDentifier=" + topicTypeDefinitionIDentifier + ", name=" + name + ", format=" + format + ", unzip=" + unzip + ", encryptionType="
				+ encryptionType + ", appStorage=" + appStorage + "]";
	}

}
