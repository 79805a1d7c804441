package ch.miretec.ilp.vc.scenario;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.UIWebView;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;

import java.util.Locale;

import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

/**
 * 
 * An ILPScenarioPrologViewController instance should be created for all Prolog elements 
 * related with a ScenarioLearning context. If the underlying Scenario is an e-Test,
 * the e-Test data is injected into the page.
 */
public class ILPScenarioPrologViewController extends ILPAdditionalScenarioViewController {

    public static final ILogger logger = ILPLogManager.getLogger(ILPScenarioPrologViewController.class);
    
    /**
     * Fixed at construction; decides whether the page keeps its own HTML and receives e-Test data
     * after loading.
     */
    private boolean isEtestCourse;

    public ILPScenarioPrologViewController(ILPScenarioViewController controller, boolean scenarioIsEtestCourse) {
	super(controller);
	this.isEtestCourse = scenarioIsEtestCourse;
    }

    @Override
    public String modifyHtml_withDetailViewController(String modifyHtml) {
	// e-Test prologs keep their HTML and meta tags unchanged; their content comes from the data
	// injected in webViewDidFinishLoad.
	if(isEtestCourse) {
	    return modifyHtml;
	}
	return this.getHTMLBuilder().getPrologNavigation(modifyHtml);
    }

    @Override
    public String modifyMetaTags_withDetailViewController(String metaTags) {
	if(isEtestCourse) {
	    return metaTags;
	}
	return super.modifyMetaTags_withDetailViewController(metaTags);
    }

    @Override
    public void createToolbar(ILPIssueDef lastIssueDef, boolean hasError) {    
	//returns without setting a toolbar  in the WebView
    }

    @Override
    public void webViewDidFinishLoad(UIWebView webView) {
	// Injection runs only after the page has loaded, so the page script it calls is already
	// defined.
	if(isEtestCourse) {	    
	    injectETestData(webView);
	}
    }

    /**
     * Failures are only logged; the prolog page stays as loaded without e-Test data.
     */
    private void injectETestData(UIWebView webView) {
	try{
	    // escape the JSON so it stays intact inside the single-quoted script string
	    String json = getETestDataJSON().replace("\\", "\\\\").replace("'", "\\'");
	    webView.execute(String.format(Locale.ENGLISH, "ILP_InjectPrologData('%s')", json));

	} catch (Exception e) {
	    logger.error("Could not inject eTest data", e);
	}

    }

    /**
     * Returns the etest data which has to be injected in the webView
     * 
     * @return a JSON string containing all data injected into the template
     * @throws JSONException in case something went wrong while serializing ETest data into JSON
     */
    protected String getETestDataJSON() throws JSONException {
	
	String username = ILPBookRegistry.instance().getScenarioContext().getCredentials().getUsername();
	
	// The fractional part is dropped before minutes are computed: 1259.9 s becomes 1259, and
	// 1259/60 gives "20 min.".
	int timeLeftSeconds = (int)ILPScenarioManager.getInstance().getCurrentScenario().getTimeLeftSeconds().floatValue();
	String timeLeftText = timeLeftSeconds/60 + " min.";//expected format: "20 min."
	
	JSONObject json = new JSONObject();
	json.put("username", username);
	json.put("timeLeftMin", timeLeftText);
	json.put("startButtonLoc", LocalizedString.getInstance().lookup("label.etesting.eTest.start"));
	return json.toString();
	
    }


    @Override
    public String addditionalBodyCSSClass(boolean simplifyUserInterface) {
	// e-Test prologs always get the plain class, ignoring the simplified UI setting.
	if(isEtestCourse) {
	    return " ilp-scenario";
	}
	return super.addditionalBodyCSSClass(simplifyUserInterface);
    }

}
