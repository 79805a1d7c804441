package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.book.mo.ILPIssueDef;

/**
 * 
 * An ILPScenarioEpilogViewController instance should be created for all  
 * Epilog elements related with a ScenarioLearning context.
 */
public class ILPScenarioEpilogViewController extends ILPAdditionalScenarioViewController {

    public ILPScenarioEpilogViewController(ILPScenarioViewController controller) {
	super(controller);
    }

    @Override
    public String modifyHtml_withDetailViewController(String modifyHtml) {
	// Uses the epilog navigation instead of the element navigation; meta tags and CSS classes
	// still come from the base class.
	return this.getHTMLBuilder().getEpilogNavigation(modifyHtml);
    }

    @Override
    public void createToolbar(ILPIssueDef lastIssueDef, boolean hasError) {    
    }//OVERRIDE TOOLBAR EMPTY

}
