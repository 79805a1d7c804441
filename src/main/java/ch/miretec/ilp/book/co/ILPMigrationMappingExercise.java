/*
 * Models one exercise mapping in a migration and turns it into an "exercise" XML element. The
 * constructor fixes the source exercise, its issue and an exercise group. A target exercise may be
 * attached later through setTargetExercise. createMappingXMLElement reads all three to write the
 * element: source attributes appear only when their values are non-blank, while the target
 * attributes and the group code are always written.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPExercise;

public class ILPMigrationMappingExercise extends ILPMigrationMapping
{
	public static final String MIGRATION_ELEMENT_NAME_EXERCISE = "exercise";
	public static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_EXERCISE_ID = "sourceExerciseId";
	public static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_EXERCISE_REFERENCE = "sourceExerciseReference";
	public static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_EXERCISE_TITLE = "sourceExerciseTitle";
	public static final String MIGRATION_ATTRIBUTE_NAME_SOURCE_EXERCISE_GROUP = "sourceExerciseGroup";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_EXERCISE_ID = "targetExerciseId";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_EXERCISE_REFERENCE = "targetExerciseReference";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_EXERCISE_TITLE = "targetExerciseTitle";
	public static final String MIGRATION_ATTRIBUTE_NAME_TARGET_EXERCISE_GROUP = "targetExerciseGroup";
	public static final String MIGRATION_ATTRIBUTE_NAME_EXERCISE_GROUP = "exerciseGroup";

	/**
	 * Non-null after construction, since the constructor reads its issue; createMappingXMLElement
	 * also dereferences it without a check.
	 */
	private ILPExercise sourceExercise;
	/**
	 * Stays null until setTargetExercise is called; until then the XML carries empty target
	 * attributes.
	 */
	private ILPExercise targetExercise;
	private ILPExercise.ExerciseGroup group;

	/**
	 * A null sourceExercise fails here with a NullPointerException because its issue is read at
	 * once; the issue goes to the inherited setSourceIssue.
	 */
	public ILPMigrationMappingExercise(ILPExercise sourceExercise, ILPExercise.ExerciseGroup exerciseGroup)
	{
		setSourceExercise(sourceExercise);
		setSourceIssue(sourceExercise.getIssue());
		setExerciseGroup(exerciseGroup);
	}

	@Override
	public GDataXMLElement createMappingXMLElement()
	{
		GDataXMLElement exerciseElement = new GDataXMLElement(MIGRATION_ELEMENT_NAME_EXERCISE);
		String sourceExerciseId = getSourceExercise().getExerciseId();
		// Blank source values are left out entirely, unlike the target values below, which fall
		// back to an empty string.
		if(StringHelper.isNotBlank(sourceExerciseId))
		{
			exerciseElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_EXERCISE_ID, sourceExerciseId));
		}
		String sourceExerciseReference = getSourceExercise().getReference();
		if(StringHelper.isNotBlank(sourceExerciseReference))
		{
			exerciseElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_EXERCISE_REFERENCE, sourceExerciseReference));
		}
		String sourceExerciseTitle = getSourceExercise().getTitle();
		if(StringHelper.isNotBlank(sourceExerciseTitle))
		{
			exerciseElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_SOURCE_EXERCISE_TITLE, sourceExerciseTitle));
		}
		// Each target attribute is written even when there is no target, using an empty string
		// when the target or its field is null; for example, an unmapped exercise yields
		// targetExerciseId="".
		exerciseElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_EXERCISE_ID, this.targetExercise != null && this.targetExercise.getExerciseId() != null ? this.targetExercise.getExerciseId() : ""));
		exerciseElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_EXERCISE_REFERENCE, this.targetExercise != null && this.targetExercise.getReference() != null ? this.targetExercise.getReference() : ""));
		exerciseElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_TARGET_EXERCISE_TITLE, this.targetExercise != null && this.targetExercise.getTitle() != null ? this.targetExercise.getTitle() : ""));
		// The group's code is read without a null check, so a group must be set before
		// serializing; string concatenation turns the code into attribute text.
		exerciseElement.addAttribute(new GDataXMLAttribute(MIGRATION_ATTRIBUTE_NAME_EXERCISE_GROUP, "" + group.getCode()));
		return exerciseElement;
	}

	public ILPExercise getSourceExercise()
	{
		return sourceExercise;
	}

	public void setSourceExercise(ILPExercise sourceExercise)
	{
		this.sourceExercise = sourceExercise;
	}

	public ILPExercise getTargetExercise()
	{
		return targetExercise;
	}

	public void setTargetExercise(ILPExercise targetExercise)
	{
		this.targetExercise = targetExercise;
	}

	public ILPExercise.ExerciseGroup getGroup() {
		return this.group;
	}
	
	public void setExerciseGroup(ILPExercise.ExerciseGroup group) {
		this.group = group;
	}

	@Override
	public String toString()
	{
		// isRelevantMapping is inherited; both exercises print through their own toString, and
		// null prints as "null".
		return "exerciseMapping[RELEVANT: "
				+ isRelevantMapping()
				+ ", sourceExercise:"
				+ this.sourceExercise
				+ ", targetExercise: "
				+ this.targetExercise
				+ "]";
	}
}
