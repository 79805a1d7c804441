/*
 * Exercise controller for scenarios that hands toolbar creation to the scenario view controller.
 * It adds highlighting CSS to the meta tags only when setHighlightCorrection(true) was called
 * before the page was built.
 */
package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.book.mo.ILPIssueDef;

/**
 * 
 * An instance of ILPAdditionalScenarioViewController related to exercises should be 
 * created for all Exercise Elements related with a ScenarioLearning context.
 */
public class ILPScenarioExerciseViewController extends ILPAdditionalScenarioViewController {

    private boolean highlightCorrection = false;

    public ILPScenarioExerciseViewController(ILPScenarioViewController controller) {
	super(controller);
    }

    @Override
    public void createToolbar(ILPIssueDef lastIssueDef, boolean hasError) {   
	this.getScenarioViewController().createToolbar(lastIssueDef, hasError);
    }

    @Override
    public String modifyMetaTags_withDetailViewController(String metaTags) {
	String metaTagsModified = super.modifyMetaTags_withDetailViewController(metaTags);
	// The flag is reset before use, so the highlighting applies to a single meta-tag pass. Each
	// later render needs setHighlightCorrection(true) again.
	if(this.highlightCorrection) {
	    this.highlightCorrection = false;
	    metaTagsModified = getHTMLBuilder().getCssForHighlighting(metaTagsModified);
	}
	return metaTagsModified;
    }

    public void setHighlightCorrection(boolean hightlight) {
	this.highlightCorrection = hightlight;
    }
}
