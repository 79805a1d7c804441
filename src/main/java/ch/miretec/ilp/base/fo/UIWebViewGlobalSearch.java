/*
 * Marker type for global-search web views, adding nothing to UIWebViewV2.
 */
package ch.miretec.ilp.base.fo;

public interface UIWebViewGlobalSearch extends UIWebViewV2 {

}
