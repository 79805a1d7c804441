package ch.miretec.ilp.base.fo;

/**
 * Simple specification for accessing procedures
 */
public interface UIWebViewSharing extends UIWebViewV2 {

}
