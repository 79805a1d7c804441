/*
 * Edit-only play mode keeps external links unblocked, and the JSON constructor sets that default
 * before applying parsed properties.
 */
package ch.miretec.ilp.book.scenario;

public class ILPScenarioEditOnlyConfiguration extends ILPAbstractScenarioPlayModeStrategy {
	
	private static final boolean BLOCK_LINKS_VALUE = false;
	
	public ILPScenarioEditOnlyConfiguration() {
		setBlockExternalLinks(BLOCK_LINKS_VALUE);
	}
	
	public ILPScenarioEditOnlyConfiguration(String propertyJson) {
		this();
		parsePropertyJson(propertyJson);
	}
	
}
