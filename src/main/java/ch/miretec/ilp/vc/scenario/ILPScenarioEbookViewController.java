package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.book.mo.ILPIssueDef;

/**
 * 
 * An ILPScenarioEbookViewController instance should be created for all  
 * ILPEBookElements related with a ScenarioLearning context.
 */
public class ILPScenarioEbookViewController extends ILPAdditionalScenarioViewController {

    public ILPScenarioEbookViewController(ILPScenarioViewController controller) {
	super(controller);
    }

    @Override
    public void createToolbar(ILPIssueDef lastIssueDef, boolean hasError) {   
	// Toolbar handling is left entirely to the scenario view controller.
	this.getScenarioViewController().createToolbar(lastIssueDef, hasError);
    }

}
