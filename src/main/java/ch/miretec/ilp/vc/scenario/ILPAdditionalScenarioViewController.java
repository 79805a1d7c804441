package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.base.fo.NSURLRequest;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.base.he.WebHelper;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.vc.ILPAbstractDetailViewController;
import ch.miretec.ilp.vc.ILPAdditionalViewController;

/**
 * The ILPAdditionalScenarioViewController class provides an abstract implementation
 * of the ILPAdditionalViewController for Scenario relevant additional 
 * view controllers which provide further elements and/or toolbar management 
 * to standard ILPDetailViewControllers. 
 * An instance of a subclass can be created for a given ScenarioElement. 
 * 
 */
public abstract class ILPAdditionalScenarioViewController extends
	ILPAdditionalViewController {

    /**
     * Always set by the constructor; every subclass's toolbar and navigation calls go through this
     * controller.
     */
    private ILPScenarioViewController scenarioViewController;
    /**
     * Created from the same controller in the constructor; subclasses may swap it through
     * setHTMLBuilder.
     */
    private ILPScenarioHTMLBuilder htmlBuilder;

    /**
     * The default constructor which should be used to instantiate all related 
     * instances of this class or a subclass of it.
     * 
     * @param  controller
     *         ILPScenarioViewController - 
     *         the scenario view controller relevant for the additional scenario 
     *         view controller instances to be created
     */
    public ILPAdditionalScenarioViewController(ILPScenarioViewController controller) {
	super();
	this.scenarioViewController = controller;
	// Every instance gets a builder before use, so getHTMLBuilder() is non-null unless a subclass
	// sets null.
	setHTMLBuilder(new ILPScenarioHTMLBuilder(controller));
    }

    /**
     * Sets the ILPScenarioHTMLBuilder related with this additional view controller.
     * 
     * @param  builder
     *         - the ILPScenarioHTMLBuilder related with this additional view 
     *         controller
     */
    protected void setHTMLBuilder(ILPScenarioHTMLBuilder builder) {
	htmlBuilder = builder;
    }

    /**
     * Returns the ILPScenarioHTMLBuilder related with this additional view 
     * controller.
     * 
     * @return ILPScenarioHTMLBuilder
     */
    protected ILPScenarioHTMLBuilder getHTMLBuilder() {
	return htmlBuilder;
    }

    /**
     * Returns the ILPScenarioViewController related with this additional 
     * view controller.
     * 
     * @return ILPScenarioViewController
     */
    public ILPScenarioViewController getScenarioViewController() {
	return scenarioViewController;
    }
    
    /*
     * ###################### overridden methods ##############################
     * ################## @see ILPAdditionalViewController ####################
     */

    public String getControllerName() {
	return "ScenarioController";
    }

    public void deactivate() {}

    public void activated() {}

    public boolean handleRequest_inWebView_navigationType_withDetailViewController(
	    NSURLRequest request, UIWebView webView,
	    WebHelper.UIWebViewNavigationType navigatioTye, ILPAbstractDetailViewController controller) {
	return false;
    }

    /**
     * Adds the scenario element navigation to the page; Epilog and Prolog controllers replace this
     * with their own navigation.
     */
    public String modifyHtml_withDetailViewController(String modifyHtml) {
	return this.getHTMLBuilder().getScenarioElementNavigation(modifyHtml);
    }

    public String modifyMetaTags_withDetailViewController(String metaTags) {
	return this.getHTMLBuilder().getStylesheetsAndScripts(metaTags);
    }

    /**
     * The returned classes begin with a space so they can be appended to an existing class list.
     * Simplified UI, requested here or set in ILPSettingsHelper, gives " ilp-scenario"; otherwise
     * " ilp-scenario ilp-scenario-centered".
     */
    public String addditionalBodyCSSClass(boolean simplifyUserInterface) {
	return (simplifyUserInterface || ILPSettingsHelper.instance().isSimpleUI()) 
		? " ilp-scenario" : (" ilp-scenario") + (" ilp-scenario-centered");
    }

    public void webViewDidFinishLoad(UIWebView webView) {}

}
