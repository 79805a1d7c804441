/*
 * Maps one exercise file record to the ZILPEXERCISEDEFINITION table through ORMLite annotations.
 * Each record holds the file's unique reference, its relative path, size and date, whether its
 * content is loaded and an optional author id. Each row must point to an owning exercise product
 * and an exercise type definition, and ORMLite fills the reverse collections of exercises and
 * resources from rows that point back here. The type definition getter asks the persistence
 * manager to refresh the linked object before handing it out. Two derived getters build file
 * locations: one puts the reference under the workspace synch folder, the other keeps the last
 * element of the relative path.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import org.joda.time.DateTime;

/**
 * Exercise definition, i.e. exercise file reference, relative file path, date, size,
 * exercise type definition and reference to the product.
 */
@DatabaseTable(tableName = ILPExerciseDefinition.TABLE_NAME)
public class ILPExerciseDefinition extends ILPAbstractDefinition {

	/**
	 * Column names used by the annotations below; being public static, they can also be referenced
	 * outside this class.
	 */
	public static final String TABLE_NAME = "ZILPEXERCISEDEFINITION";
	public static final String FILE_REFERENCE_FIELD_NAME = "ZFILEREFERENCE";
	public static final String RELATIVE_FILEPATH_FIELD_NAME = "ZRELATIVEFILEPATH";
	public static final String FILE_SIZE_BYTES_FIELD_NAME = "ZFILESIZEBYTES";
	public static final String FILE_DATE_FIELD_NAME = "ZFILEDATE";
	public static final String CONTENT_LOADED_FIELD_NAME = "ZCONTENTLOADED";
	public static final String AUTHORID_FIELD_NAME = "ZAUTHORID";
	public static final String EXERCISE_PRODUCT_FK_FIELD_NAME = "ZEXERCISEPRODUCT";
	public static final String EXERCISE_TYPE_DEFINITION_FK_FIELD_NAME = "ZTOPICTYPEDEFINITION";

	private static ILogger logger=ILPLogManager.getLogger(ILPExerciseDefinition.class);

	/**
	 * Filled by ORMLite from exercise rows whose foreign key refers to this definition; it is not
	 * a column of this table.
	 */
	@ForeignCollectionField()
	private ForeignCollection<ILPExercise> exercises; // Reverse foreign collection

	@ForeignCollectionField()
	private ForeignCollection<ILPResource> resources;

	/**
	 * Unique and indexed, so two rows cannot share a reference, and getLocalFilePath uses this
	 * value as the path below the workspace synch folder.
	 */
	@DatabaseField(columnName = FILE_REFERENCE_FIELD_NAME, canBeNull = false, index=true, unique=true)
	private String fileReference;

	@DatabaseField(columnName = RELATIVE_FILEPATH_FIELD_NAME, canBeNull = false)
	private String relativeFilePath;

	@DatabaseField(columnName = FILE_SIZE_BYTES_FIELD_NAME)
	private Long fileSizeBytes;

	@DatabaseField(columnName = FILE_DATE_FIELD_NAME, canBeNull = true)
	private DateTime fileDate;

	/**
	 * Starts as false for new objects, and the column is non-null, so each row records whether its
	 * content was loaded.
	 */
	@DatabaseField(columnName = CONTENT_LOADED_FIELD_NAME, canBeNull = false)
	private Boolean contentLoaded=false;

	/**
	 * Required link to the owning product; auto-refresh loads it when this row is read, following
	 * at most three nested foreign levels.
	 */
	@DatabaseField(columnName=EXERCISE_PRODUCT_FK_FIELD_NAME, foreign=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=3, canBeNull=false, index=true)
	private ILPExerciseProduct exerciseProduct;
	
	@DatabaseField(columnName = EXERCISE_TYPE_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, canBeNull=false)
	private ILPExerciseTypeDefinition exerciseTypeDefinition;

	@DatabaseField(columnName = AUTHORID_FIELD_NAME)
	private Integer authorId;

	public String getRelativeFilePath() {
		return relativeFilePath;
	}
	public void setRelativeFilePath(String relativeFilePath) {
		this.relativeFilePath=relativeFilePath;
	}
	public Boolean getContentLoaded() {
		return contentLoaded;
	}
	public void setContentLoaded(Boolean contentLoaded) {
		this.contentLoaded=contentLoaded;
	}

	public ILPExerciseProduct getExerciseProduct() {
		return exerciseProduct;
	}
	public void setExerciseProduct(ILPExerciseProduct exerciseProduct) {
		this.exerciseProduct=exerciseProduct;
	}
	public ForeignCollection<ILPExercise> getExercises() {
		return exercises;
	}
	public void setExercises(ForeignCollection<ILPExercise> exercises) {
		this.exercises=exercises;
	}
	public ForeignCollection<ILPResource> getResources() {
		return resources;
	}
	public void setResources(ForeignCollection<ILPResource> resources) {
		this.resources=resources;
	}
	
	/**
	 * Exercise type definition is always refreshed before it is returned
	 */
	public ILPExerciseTypeDefinition getExerciseTypeDefinition() {
		// Asks the persistence manager to refresh the type definition on every call before
		// returning it.
		ILPPersistenceManager.instance().refreshExerciseTypeDefinition(exerciseTypeDefinition);
		return exerciseTypeDefinition;
	}
	public void setExerciseTypeDefinition(ILPExerciseTypeDefinition exerciseTypeDefinition) {
		this.exerciseTypeDefinition=exerciseTypeDefinition;
	}
	public String getFileReference() {
		return fileReference;
	}
	public void setFileReference(String fileReference) {
		this.fileReference=fileReference;
	}
	public Long getFileSizeBytes() {
		return fileSizeBytes;
	}
	public void setFileSizeBytes(Long fileSizeBytes) {
		this.fileSizeBytes=fileSizeBytes;
	}	
	public DateTime getFileDate() {
		return fileDate;
	}
	public void setFileDate(DateTime fileDate) {
		this.fileDate=fileDate;
	}
	public File getLocalFilePath() {
		// Resolves against the file reference, not the relative path; for example, a reference
		// "a/b.pdf" becomes that path beneath the synch folder.
		return new File(ILPBaseTypes.getWorkspaceFileSynchFolder(), getFileReference());
	}
	public String getFilename() {
		// Keeps only the last path element, so "exercises/unit1/quiz.xml" gives "quiz.xml".
		return new File(getRelativeFilePath()).getName();
	}
	public Integer getAuthorId() {
		return authorId;
	}
	public void setAuthorId(Integer authorId) {
		this.authorId=authorId;
	}
	@Override
	public String toString() {
		// getCurrentVersion and getLatestVersion come from the inherited definition base class.
		return "ILPExerciseDefinition [fileReference=" + fileReference + ", relativeFilePath=" + relativeFilePath + ", getCurrentVersion()=" + getCurrentVersion() + ", latestVersion=" + getLatestVersion() + ", fileSizeBytes=" + fileSizeBytes + ", fileDate=" + fileDate + "]";
	}

}
