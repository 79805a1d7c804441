/*
 * Correction play mode keeps external links unblocked and allows the solution before navigation.
 * The JSON constructor sets these defaults before applying the parsed properties.
 */
package ch.miretec.ilp.book.scenario;

public class ILPScenarioCorrectionConfiguration extends ILPAbstractScenarioPlayModeStrategy {
	
	private static final boolean BLOCK_LINKS_VALUE = false;
	private static final boolean SHOW_SOLUTION_BEFORE_NAV_VALUE = true;
	
	public ILPScenarioCorrectionConfiguration() {
		setBlockExternalLinks(BLOCK_LINKS_VALUE);
		setShowSolutionBeforeNavigation(SHOW_SOLUTION_BEFORE_NAV_VALUE);
	}
	
	public ILPScenarioCorrectionConfiguration(String propertyJson) {
		this();
		parsePropertyJson(propertyJson);
	}
	
}
