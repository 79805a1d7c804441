/*
 * Portal web view that can also insert a card given as HTML.
 */
package ch.miretec.ilp.base.fo;

// ILP_InjectCard
public interface UIWebViewCards extends UIWebViewPortalV2 {

    void injectCard(String theInjectionHtml);
}
