/*
 * Exam play mode switches off annotations and markers, toggling of solution and correction, and
 * the correctness overlay, and sets the scenario to abort at its maximum duration. The JSON
 * constructor sets these defaults before applying the parsed properties.
 */
package ch.miretec.ilp.book.scenario;

public class ILPScenarioExamConfiguration extends ILPAbstractScenarioPlayModeStrategy {
	
	private static final boolean ANNOTATION_DEFAULT_VALUE = false;
	private static final boolean TOGGLE_SOLUTION_VALUE = false;
	private static final boolean TOGGLE_CORRECTION_VALUE = false;
	private static final boolean ABORT_SCENARIO_MAX_DURATION_VALUE = true;
	private static final boolean SHOW_CORRECTNESS_OVERLAY_VALUE = false;
	
	public ILPScenarioExamConfiguration() {
		setAnnotationsAndMarkerAllowed(ANNOTATION_DEFAULT_VALUE);
		setToggleSolutionAllowed(TOGGLE_SOLUTION_VALUE);
		setToggleCorrectionAllowed(TOGGLE_CORRECTION_VALUE);
		setAbortScenarioAtMaxDuration(ABORT_SCENARIO_MAX_DURATION_VALUE);
		setShowCorrectnessInOverlay(SHOW_CORRECTNESS_OVERLAY_VALUE);
	}
	
	public ILPScenarioExamConfiguration(String propertyJson) {
		this();
		parsePropertyJson(propertyJson);
	}

}
