/*
 * Maps one row of the Z_EXERCISE_RESOURCE join table, which ties one exercise to one resource
 * under its own generated key. Both references are indexed foreign columns that hold only ids.
 * getILPExercise and getResource pass the stored object to ILPPersistenceManager for a refresh
 * before returning it, while the setters and constructors only assign and save nothing.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPExercise_Resource.TABLE_NAME)
public class ILPExercise_Resource {

	public final static String TABLE_NAME = "Z_EXERCISE_RESOURCE";
	public final static String PK_FIELD_NAME = "Z_PK";
	public final static String EXERCISE_FK_FIELD_NAME = "Z_EXERCISES";
	public final static String RESOURCE_FK_FIELD_NAME = "Z_RESOURCES";
	
	private static ILogger logger = ILPLogManager.getLogger(ILPExercise_Resource.class);

	@DatabaseField(generatedId = true, index = true, columnName = PK_FIELD_NAME)
	private Integer pk;
	
	@DatabaseField(columnName = EXERCISE_FK_FIELD_NAME, foreign = true, index = true)
	private ILPExercise exercise;
	
	@DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, foreign = true, index = true)
	private ILPResource resource;

	/**
	 * Public no-argument constructor that ORMLite uses when it builds instances from query rows.
	 */
	public ILPExercise_Resource() {
		
	}

	public ILPExercise_Resource(ILPExercise exercise, ILPResource resource) {
		this.exercise = exercise;
		this.resource = resource;
	}

	/**
	 * Every call refreshes before returning, so each read costs a lookup.
	 */
	public ILPExercise getILPExercise() {
		ILPPersistenceManager.instance().refreshExercise(exercise);
		return exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	public ILPResource getResource() {
		ILPPersistenceManager.instance().refreshResource(resource);
		return resource;
	}

	public void setResource(ILPResource resource) {
		this.resource = resource;
	}

}
