/*
 * Maps an exercise type record to the ZILPEXERCISETYPEDEFINITION table. It stores an identifier, a
 * name, a format, an unzip flag and integer codes for encryption type and app storage, with
 * optional links to an environment and an exercise definition. It is a data holder with getters
 * and setters and two convenience reads: one turns the nullable unzip flag into a plain boolean,
 * the other maps the encryption code to ILPBaseTypes.EncryptionType. Exercise definitions refer to
 * it through their required type foreign key.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Exercise type definition, contains information about how to use the exercise, e.g. where to store, how to encrypt,
 * if it needs to be unzipped or not.
 */
@DatabaseTable(tableName = "ZILPEXERCISETYPEDEFINITION")
public class ILPExerciseTypeDefinition extends AbstractCoreDataModel {

	/**
	 * Column names used by the annotations below, kept public static so they can be referenced
	 * outside this class.
	 */
	public static final String EXERCISE_TYPE_DEFINITION_IDENTIFIER_FIELD_NAME = "ZEXERCISETYPEDEFINITIONIDENTIFIER";
	public static final String NAME_FIELD_NAME = "ZNAME";
	public static final String FORMAT_FIELD_NAME = "ZFORMAT";
	public static final String UNZIP_FIELD_NAME = "ZUNZIP";
	public static final String ENCRYPTION_TYPE_FIELD_NAME = "ZENCRYPTIONTYPE";
	public static final String APP_STORAGE_FIELD_NAME = "ZAPPSTORAGE";
	public static final String ENVIRONMENT_FK_FIELD_NAME = "ZENVIRONMENT";
	public static final String EXERCISE_DEFINITION_FK_FIELD_NAME = "ZEXERCISEDEFINITION";
	
	@SuppressWarnings("unused")
	private static ILogger logger=ILPLogManager.getLogger(ILPExerciseTypeDefinition.class);

	/**
	 * Required and indexed, but unlike the exercise definition's file reference it is not declared
	 * unique.
	 */
	@DatabaseField(columnName = EXERCISE_TYPE_DEFINITION_IDENTIFIER_FIELD_NAME, canBeNull = false, index=true)
	private String exerciseTypeDefinitionIdentifier;
	
	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String name;

	@DatabaseField(columnName = FORMAT_FIELD_NAME)
	private String format;

	@DatabaseField(columnName = UNZIP_FIELD_NAME)
	private Boolean unzip;

	/**
	 * Stored as a raw integer; getEncryptionTypeEnum maps it to the enum.
	 */
	@DatabaseField(columnName = ENCRYPTION_TYPE_FIELD_NAME)
	private Integer encryptionType;

	/**
	 * Raw integer code, which this class returns unchanged and never maps.
	 */
	@DatabaseField(columnName = APP_STORAGE_FIELD_NAME)
	private Integer appStorage;

	/**
	 * Both foreign links are nullable and are auto-refreshed up to three nested levels when this
	 * row is read.
	 */
	@DatabaseField(columnName = ENVIRONMENT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPEnvironment environment;

	@DatabaseField(columnName = EXERCISE_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPExerciseDefinition exerciseDefinition;

	public String getExerciseTypeDefinitionIdentifier() {
		return exerciseTypeDefinitionIdentifier;
	}
	public void setExerciseTypeDefinitionIdentifier(String exerciseTypeDefinitionIdentifier) {
		this.exerciseTypeDefinitionIdentifier=exerciseTypeDefinitionIdentifier;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name=name;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format=format;
	}
	public Boolean getUnzip() {
		return unzip;
	}
	/**
	 * Treats an unset flag as false, so null and false behave the same for callers that need a
	 * primitive.
	 */
	public boolean isUnzip() {
		// default: false
		return unzip != null ? unzip : false;
	}
	public void setUnzip(Boolean unzip) {
		this.unzip=unzip;
	}

	public ILPBaseTypes.EncryptionType getEncryptionTypeEnum() {
		// Passes the raw code, null included, to EncryptionType.get, and whatever that method
		// returns for the code is returned here.
		return ILPBaseTypes.EncryptionType.get(encryptionType);
	}
	public Integer getEncryptionType() {
		return encryptionType;
	}
	public void setEncryptionType(Integer encryptionType) {
		this.encryptionType=encryptionType;
	}
	public Integer getAppStorage() {
		return appStorage;
	}
	public void setAppStorage(Integer appStorage) {
		this.appStorage=appStorage;
	}
	public ILPExerciseDefinition getExerciseDefinition() {
		return exerciseDefinition;
	}
	public void setExerciseDefinition(ILPExerciseDefinition exerciseDefinition) {
		this.exerciseDefinition=exerciseDefinition;
	}
	
	public ILPEnvironment getEnvironment() {
		return environment;
	}
	public void setEnvironment(ILPEnvironment environment) {
		this.environment=environment;
	}
	
	@Override
	public String toString() {
		// Prints the raw integer codes rather than enum names and leaves out both foreign links.
		return "ILPExerciseTypeDefinition [exerciseTypeDefinitionIdentifier=" + exerciseTypeDefinitionIdentifier + ", name=" + name + ", format=" + format + ", unzip=" + unzip + ", encryptionType=" + encryptionType + ", appStorage=" + appStorage + "]";
	}
	

}
