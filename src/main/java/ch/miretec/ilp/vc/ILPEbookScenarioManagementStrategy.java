/*
 * The scenario variant of the ebook strategy: it turns the additional toolbar back on and disables
 * editable fields, while markers and annotations are left to the scenario manager.
 */
package ch.miretec.ilp.vc;

import ch.miretec.ilp.book.scenario.ILPScenarioManager;

/* ----------------------------------------------------------
 * ILPEbookScenarioManagementStrategy
 * ----------------------------------------------------------
 *
 */ 
public class ILPEbookScenarioManagementStrategy extends ILPEbookManagementStrategy {

	
	/* ----------------------------------------------------------
	 * showMarkersAndAnnotations 
	 * ----------------------------------------------------------
	 */ 

	@Override
	public boolean showMarkersAndAnnotations() {
		// Not fixed here: the scenario manager singleton is asked anew on every call.
		return ILPScenarioManager.getInstance().markersAndAnnotationsAllowed();
	}

	
	/* ----------------------------------------------------------
	 * disableEditableField 
	 * ----------------------------------------------------------
	 */ 

	@Override
	public boolean disableEditableField() {
		// Unconditional, so editable fields are disabled in every scenario.
		return true;
	}
	
	
	/* ----------------------------------------------------------
	 * showAdditionalToobar 
	 * ----------------------------------------------------------
	 */ 

	@Override
	public boolean showAdditionalToobar() {
		// Overrides the parent's false, so scenario ebooks show the additional toolbar.
		return true;
	}
}
