/*
 * Maps one row of the Z_4EXERCISES join table, which links one exercise to one classification so
 * that the two form an N:M relation through ORMLite. Each row has a generated key and two indexed
 * foreign columns that hold only the referenced ids. The getters therefore ask
 * ILPPersistenceManager to refresh the referenced object before returning it.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This join-class represents join-table (N:M-relationship) between ExerciseContent and Classification
 *
 */
@DatabaseTable(tableName = ILPExercise_Classification.TABLE_NAME)


public class ILPExercise_Classification {

	public final static String TABLE_NAME = "Z_4EXERCISES";
	public final static String PK_ID_FIELD_NAME = "Z_PK";
	public final static String EXERCISE_FK_FIELD_NAME = "Z_EXERCISES";
	public final static String CLASSIFICATION_FK_FIELD_NAME = "Z_CLASSIFICATIONS";
	
	private static ILogger logger = ILPLogManager.getLogger(ILPExercise_Classification.class);

	@DatabaseField(generatedId = true, index = true, columnName = PK_ID_FIELD_NAME)
	Integer pk;
	
	@DatabaseField(foreign = true, columnName = EXERCISE_FK_FIELD_NAME, index = true)
	ILPExercise exercise;

	@DatabaseField(foreign = true, columnName = CLASSIFICATION_FK_FIELD_NAME, index = true)
	ILPClassification classification;

	/**
	 * Passes the stored exercise to refreshExercise and then returns that same reference. Every
	 * call repeats the refresh.
	 */
	public ILPExercise getExercise() {
		ILPPersistenceManager.instance().refreshExercise(exercise);
		return exercise;
	}

	public void setExercise(ILPExercise exercise) {
		this.exercise = exercise;
	}

	public ILPClassification getClassification() {
		ILPPersistenceManager.instance().refreshClassification(classification);
		return classification;
	}

	public void setClassification(ILPClassification classification) {
		this.classification = classification;
	}

	/**
	 * No-argument constructor that ORMLite uses to build instances when it reads rows.
	 */
	ILPExercise_Classification() {
	
	}
	
	public ILPExercise_Classification(ILPExercise exercise, ILPClassification classification) {
		super();
		this.exercise = exercise;
		this.classification = classification;
	}

}
