package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.book.mo.ILPIssueDef;

/**
 * 
 * An instance of ILPAdditionalScenarioViewController related to application 
 * resources should be created for all application resource elements related 
 * with a ScenarioLearning context.
 * 
 */
public class ILPScenarioResourceViewController extends ILPAdditionalScenarioViewController {

    public ILPScenarioResourceViewController(ILPScenarioViewController controller) {
	super(controller);
    }

    @Override
    public void createToolbar(ILPIssueDef lastIssueDef, boolean hasError) {    
	// Resources use a separate resource toolbar from the scenario view controller.
	getScenarioViewController().updateToolbarResource();
    }

    @Override
    public String addditionalBodyCSSClass(boolean simplifyUserInterface) {
	// Always the plain class, so resources are never centered, whatever the UI setting.
	return " ilp-scenario";
    }

}
