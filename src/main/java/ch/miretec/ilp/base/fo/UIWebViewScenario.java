/*
 * Combines the V2, search-web and resource views and adds scenario result-count and JSON
 * injection.
 */
package ch.miretec.ilp.base.fo;

public interface UIWebViewScenario extends UIWebViewV2, UIWebViewSearchWeb, UIWebViewResource {
    void injectNumberOfResults(int numberOfResults);

    void injectScenarioStartData(String json);

    void injectScenarioEndData(String json);

}
